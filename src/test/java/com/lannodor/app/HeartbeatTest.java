/*
 * The account heartbeat: once a saved session is resumed, Account's beat posts the presence body
 * to /api/me (the stand-in then lists the user online) and checks the session with /api/acct/me.
 * When the stand-in restarts and no longer knows the session, the next beat's check gets a 401:
 * the app logs out, says so and shows NLogin. The 60 s interval is shortened for the test.
 */
package com.lannodor.app;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeartbeatTest extends AcctSteps {
    @Test
    public void theBeatMarksMeOnlineAndASessionTheServerDroppedLogsOut() throws Exception {
        final User u = user("Dev");
        Context c = ctx();
        c.getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE).edit()
                .putString("tok", u.token).putString("ph", u.phone).commit();
        c.getSharedPreferences("lannodor_api", Context.MODE_PRIVATE).edit().putString("sid", u.sid).commit();
        assertFalse(http("GET", "/api/users/" + u.sid, null, null).getJSONObject("user").optBoolean("online"));
        Account.BEAT_MS = 600;
        launch();
        until("the shell", () -> shown(act.shell), 5000);
        until("online on the server", () -> http("GET", "/api/users/" + u.sid, null, null).getJSONObject("user").optBoolean("online"), 5000);
        assertTrue(Account.loggedIn());

        int port = server.port();
        server.stop();
        server = StandIn.start(port);
        NLogin login = loginShown();
        assertEquals("Please log in again.", ShadowToast.getTextOfLatestToast());
        assertFalse(Account.loggedIn());
        assertFalse(shown(act.shell));
    }
}
