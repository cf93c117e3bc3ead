/*
 * Job 2: a finger on "Sign in with Google" on NLogin's landing page (the touch goes through the
 * window, so nothing above the sign-in screen may take it) asks the stand-in for the client id
 * (/api/acct/gcfg), hands it to GoogleAuth.pick, and the sign-in service (the device has no Google
 * account) answers with an error: the app shows that message and opens the browser sign-in page
 * (openGoogle, <base>/google), which the stand-in answers as not set up. The app stays signed out.
 */
package com.lannodor.app;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleSignInTest extends AcctSteps {
    @Test
    public void withNoGoogleAccountTheMessageShowsAndTheBrowserPageOpens() throws Exception {
        launch();
        NLogin login = loginShown();
        touch(login, "Sign in with Google");
        until("the browser page", () -> shadowOf(act).peekNextStartedActivity() != null, 5000);

        String msg = ShadowToast.getTextOfLatestToast();
        assertNotNull(msg);
        assertTrue(msg, msg.startsWith("Google: GetCredentialException") && msg.contains("No Google account"));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(server.base() + "/google", i.getDataString());
        Object[] page = raw("GET", "/google", null, null);
        assertEquals(200, page[0]);
        assertTrue(((String) page[1]).contains("not set up"));

        assertFalse(Account.loggedIn());
        assertTrue(shown(login));
    }
}
