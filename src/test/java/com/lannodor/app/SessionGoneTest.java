/*
 * The refused branch: the app starts with a saved account whose session the stand-in does
 * not know (a token from before its restart). The saved shell paints at once, LoginCtl.gate's
 * Account.restore gets a 401 from /api/acct/me, the account is logged out and NLogin shows.
 */
package com.lannodor.app;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SessionGoneTest extends AcctSteps {
    @Test
    public void aSessionTheServerNoLongerKnowsLogsOutToSignIn() throws Exception {
        String unknown = "0123456789abcdef0123456789abcdef0123456789abcdef";
        Context c = ctx();
        c.getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE).edit()
                .putString("tok", unknown).putString("ph", "9811122233").commit();
        c.getSharedPreferences("lannodor_shell", 0).edit()
                .putString("snap", new JSONObject().put("acct", true).put("tab", "Home").toString()).commit();
        launch();
        NLogin login = loginShown();

        assertFalse(Account.loggedIn());
        assertFalse(shown(act.shell));
        assertTrue(shows(login, "Sign in with Google"));
        assertEquals("", c.getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE).getString("tok", "x"));
    }
}
