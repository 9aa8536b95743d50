/*
 * Starts LoginActivity from a launcher intent under Robolectric, with the backend and Google
 * packages prepared by TestBackend.start. It checks that the email, password and login fields are
 * visible and that a service intent addressed to the com.google.android.gsf package was started.
 */
package com.p4i.continuousfeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @Test
    public void launcherShowsTheLoginFormAndRegistersForPush() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.emailField).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordField).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
        // Service starts can come after setup returns, so the main looper is run until at least
        // one is queued. getNextStartedService then drains them in order and skips those for other
        // packages. It ends at null if none matched.
        TestBackend.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (register != null && !"com.google.android.gsf".equals(register.getPackage()))
            register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("push registration reached Google's service", register);
    }
}
