/*
 * The owner's side of the room password: Room settings › Room Password opens the lock
 * card; the owner sets 4321 and the room header shows the lock. The stand-in then reports the room locked, the lobby marks it, and a
 * guest's phone is let in only with that password.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoomPasswordOwnerTest extends RoomTest {
    @Test
    public void theOwnerLocksTheRoomWithAPin() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
        String code = RoomSend.room();
        assertFalse(headerLocked());

        press(act.roomTop, "settings");
        until("room settings", () -> shows(act.roomSet, "Room Password"), 3000);
        tap(act.roomSet, "Room Password");
        until("the lock card", () -> shows(act.roomDlg, "Lock your room"), 3000);
        find(act.roomDlg, EditText.class).setText("4321");
        tap(act.roomDlg, "Lock room");
        until("locked", () -> toasted("Room locked"), 4000);
        until("the lock on the room header", () -> headerLocked(), 3000);
        assertFalse(shown(act.roomDlg));
        assertTrue(http("GET", "/api/rooms/lock?room=" + code, null, null).getBoolean("locked"));

        User b = user("Bina");
        assertTrue(HostRoomTest.listed(http("GET", "/api/rooms", null, b.token), code).getBoolean("locked"));
        Phone g = phone("Gita");
        Object[] r = raw("POST", "/api/rooms/presence", new JSONObject().put("id", g.did).put("room", code), g.u.token);
        assertEquals(403, r[0]);
        g.join(code, "4321");
        assertTrue(g.last.getJSONArray("members").length() == 2);
    }
}
