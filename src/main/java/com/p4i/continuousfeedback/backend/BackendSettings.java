/*
 * Static string constants for the backend application ID, Android key, API version and sender ID.
 */
package com.p4i.continuousfeedback.backend;

public class BackendSettings {
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
    public static final String ANDROID_SECRET_KEY = "YOUR_ANDROID_SECRET_KEY";
    public static final String VERSION = "v1";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
}
