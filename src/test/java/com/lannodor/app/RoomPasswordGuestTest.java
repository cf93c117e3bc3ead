/*
 * The guest's side of the room password: another phone hosts a room locked with 4321. The
 * lobby row shows the lock; opening it asks for the password; a wrong one is refused on the card
 * and the room stays shut; the right one lets the guest in and the voice leg joins with it. The
 * accepted password is remembered for that room: entering again needs no card, until the owner
 * changes it.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoomPasswordGuestTest extends RoomTest {
    @Test
    public void aWrongPinIsRefusedAndTheRightOneLetsIn() throws Exception {
        Phone h = phone("Hari").host();
        http("POST", "/api/rooms/lock", new JSONObject().put("id", h.did).put("pw", "4321"), h.u.token);
        User b = user("Bina");
        launch();
        signIn(b);
        tap(act.shell, "Popular");
        until("the locked room on Home", () -> shows(act.shell, "Hari") && shows(act.shell, "Locked"), 8000);
        tap(act.shell, "Hari");
        until("the password card", () -> shows(act.roomDlg, "This room is locked"), 5000);
        EditText pin = find(act.roomDlg, EditText.class);
        pin.setText("1111");
        tap(act.roomDlg, "Join room");
        until("refused", () -> shows(act.roomDlg, "Wrong password. Try again."), 4000);
        assertFalse(RoomState.open());

        pin.setText("4321");
        tap(act.roomDlg, "Join room");
        untilConnected();
        assertFalse(shown(act.roomDlg));
        until("the lock on the room header", () -> headerLocked(), 3000);
        assertTrue(h.presence().toString().contains(myMemberId()));

        // remembered: out and in again without the card
        RoomState.exit();
        until("out", () -> !RoomState.open() && shown(act.shell), 4000);
        enterFromHome("Hari");
        untilConnected();

        // the owner changes it: the remembered one no longer opens the room
        RoomState.exit();
        http("POST", "/api/rooms/lock", new JSONObject().put("id", h.did).put("pw", "9999"), h.u.token);
        until("out", () -> !RoomState.open() && shown(act.shell), 4000);
        enterFromHome("Hari");
        until("asked again", () -> shows(act.roomDlg, "Wrong password. Try again."), 5000);
        assertFalse(RoomState.open());
    }
}
