/*
 * Checks which screen SplashActivity opens for each stored session state: no session, a valid
 * token, a token the server rejects, and a server that can't be reached. nextScreen starts the
 * splash and moves the looper clock 500 ms on each poll until another activity is started. The
 * splash depends on timers as well as on server replies.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import app.support.UserSession;

import org.junit.Test;

/** The launcher screen picks the next screen from the stored session. */
public class StartTest extends MeetTestBase {
    private SplashActivity splash;

    private String nextScreen() {
        splash = start(SplashActivity.class, new Intent());
        Intent[] next = new Intent[1];
        waitFor(() -> {
            advance(500);
            return (next[0] = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity()) != null;
        });
        return next[0].getComponent().getClassName();
    }

    @Test
    public void freshInstallLeadsToLogin() {
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void validTokenLeadsToMain() throws Exception {
        loggedIn("13800000001", "abc123");
        assertEquals(MainFragActivity.class.getName(), nextScreen());
    }

    @Test
    public void unknownTokenLeadsToLoginAfterRetries() throws Exception {
        UserSession session = loggedIn("13800000002", "abc123");
        session.editor.putString("token", "stale").commit();
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void unreachableServerLeadsToMainOnce() throws Exception {
        loggedIn("13800000003", "abc123");
        server.shutdown();
        assertEquals(MainFragActivity.class.getName(), nextScreen());
        // More real and clock time passes after the first move to the main screen, and nothing
        // else may start. This shows the splash moves on only once even when the server is down.
        Thread.sleep(300);
        advance(3000);
        assertNull(org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity());
    }
}
