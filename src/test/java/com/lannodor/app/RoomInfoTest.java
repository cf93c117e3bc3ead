/*
 * The room info sheet and reporting a room: a guest taps the room's name on the top bar
 * and gets the Room Profile sheet: the host's room, its ID, its members count from the stand-in
 * (/api/rs/profile) and the owner. Report asks for a reason and the stand-in takes the report,
 * which comes back to the guest as a system note.
 */
package com.lannodor.app;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomInfoTest extends RoomSocialBase {
    @Test
    public void aGuestOpensTheRoomProfileAndReportsTheRoom() throws Exception {
        Phone h = phone("Hari").host();
        User g = user("Gita");
        String gt = http("POST", "/api/game/join", new JSONObject(), g.token).getString("token");
        assertTrue(http2(gt, g, new JSONObject().put("room", h.own).put("rid", g.sid)));
        User b = user("Bina");
        joinAs(b, h);

        press(act.roomTop, "info");
        until("the room profile", () -> shows(act.roomSheets, "Room Profile"), 3000);
        assertTrue(shows(act.roomSheets, "ID: " + h.u.uid));
        assertTrue(shows(act.roomSheets, "Owner"));
        until("the members count", () -> shows(act.roomSheets, "\u2764 1 members"), 4000);

        tap(act.roomSheets, "Report");
        idle(200);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        shadowOf(d).clickOnItem(6);
        until("reported", () -> toasted("Report submitted"), 4000);
        String feed = http("GET", "/api/sys/feed?id=" + b.sid, null, b.token).toString();
        assertTrue(feed, feed.contains("Thanks for your report about Hari"));
    }

    /** Gita joins the room's membership (a flag-1 call, with her game token). */
    private static boolean http2(String gameTok, User u, JSONObject body) throws Exception {
        return (Integer) raw("POST", "/api/rs/join", body, u.token, gameTok)[0] == 200;
    }
}
