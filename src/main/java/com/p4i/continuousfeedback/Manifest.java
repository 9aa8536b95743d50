package com.p4i.continuousfeedback;

/**
 * Permission name used for Backendless push notifications.
 */

public final class Manifest {
    public static final class permission {
        /**
         * Named under the app package, as C2D_MESSAGE permissions are declared per app.
         */
        public static final String C2D_MESSAGE="com.p4i.continuousfeedback.permission.C2D_MESSAGE";
    }
}
