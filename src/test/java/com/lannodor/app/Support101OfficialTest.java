/*
 * The support room 101 as an Official runs it: a guest's phone waits in the queue; the header's
 * queue button lists it and the Official accepts the guest to seat 5, after which the stand-in
 * lets that phone sit on 5 and nowhere else; the inspector lists everyone in the room and opens a
 * person's card; the Official may sit on the reserved seats 1 to 4.
 */
package com.lannodor.app;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Support101OfficialTest extends RoomTest {
    @Test
    public void anOfficialAcceptsAGuestInspectsAndSits() throws Exception {
        User o = user("Olu", "1000000001");
        Phone g = phone("Gita");
        launch();
        signIn(o);
        enterSupport();
        untilConnected();
        g.join("101", null);
        http("POST", "/api/support101/join", new JSONObject().put("id", g.u.sid).put("name", "Gita"), null);
        until("an Official", () -> NSupport101Bar.isOfficialOrV(), 6000);

        until("the queue counted", () -> { press(act.roomTop, "queue101"); return ShadowAlertDialog.getLatestAlertDialog() != null; }, 8000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Support queue (1)", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getItems()[0].toString().contains("Gita"));
        shadowOf(d).clickOnItem(0);
        idle(200);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept to seat 5", shadowOf(pick).getItems()[0].toString());
        shadowOf(pick).clickOnItem(0);
        until("Gita's turn on the stand-in", () -> http("GET", "/api/support101/queue", null, null).getJSONArray("turns").length() == 1, 4000);
        g.seat = 6;
        assertEquals("cap:6", g.presence().getString("seat_err"));
        g.seat = 5;
        assertFalse(g.presence().has("seat_err"));
        until("Gita on seat 5", () -> seat("Gita") != null, 5000);

        press(act.roomTop, "inspect101");
        AlertDialog ins = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ins).getTitle().toString().startsWith("Room members"));
        int at = -1;
        CharSequence[] items = shadowOf(ins).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith("No.5 · Gita")) at = i;
        assertTrue(java.util.Arrays.toString(items), at >= 0);
        shadowOf(ins).clickOnItem(at);
        until("Gita's card", () -> shows(act.roomSheets, "Gita"), 4000);
        press(act.roomSheets, "sheet:close");

        seat("No.2").performClick();
        until("Olu on seat 2", () -> act.mySeatNow() == 2 && seat("Olu") != null, 5000);
    }
}
