/*
 * Base of the room-activity tests (music, video, lucky bag, PK, rocket, magic ball, contribution,
 * room support, effects): RoomTest plus opening the signed-in user's own room from its Home card,
 * the room's bottom menu, the dialog on top and the room's menu rows as the user taps them.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

public abstract class FunRoom extends RoomTest {
    /** Starts the app, signs u in and opens u's own room from the Home card, as its host. */
    protected String hostOwn(User u) throws Exception {
        launch();
        signIn(u);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 8000);
        tap(act.shell, "WELCOME");
        untilConnected();
        return RoomSend.room();
    }

    /** Opens the room's bottom menu (the bar's packet button) and taps the row with this key. */
    protected void menu(String key) {
        press(act.roomBar, "bar:packet");
        assertTrue("the room menu is up", PmenuCtl.isOpen());
        press(act.roomSheets, "pm:" + key);
    }

    /** The dialog shown last, while it is showing; null without one. */
    protected static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** A gift from another phone to the user with this sid, sent in room (pk side "r", "b" or ""). */
    protected static JSONObject gift(User from, String toSid, String gift, int qty, String room, String pk) throws Exception {
        return http("POST", "/api/gifts/send", new JSONObject().put("gift", gift).put("qty", qty).put("to", toSid)
                .put("name", from.name).put("room", room).put("pk", pk), from.token);
    }

    /** Every chat line of the room on the server, one body per line. */
    protected static String said(String room, User as) throws Exception {
        org.json.JSONArray c = http("GET", "/api/comments?room=" + room + "&after=0", null, as.token).getJSONArray("comments");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.length(); i++) b.append(c.getJSONObject(i).optString("body")).append('\n');
        return b.toString();
    }

    /** The coins in u's wallet on the server. */
    protected static long coins(User u) throws Exception {
        return http("GET", "/api/wallet", null, u.token).optLong("diamonds");
    }
}
