/*
 * The seat manager: the owner taps an empty seat and gets its menu. Lock closes that seat
 * (on screen, on the stand-in's /api/rooms/st, and a guest's phone asking for it is refused);
 * Lock All closes every empty seat but the one a guest holds; Invite opens the invite list with
 * the room's audience, and a row sends the invite.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SeatManagerTest extends RoomTest {
    @Test
    public void theOwnerLocksASeatLocksAllAndInvites() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
        String code = RoomSend.room();
        Phone g = phone("Gita").join(code, null);

        seat("No.3").performClick();
        idle(300);
        assertTrue(shows(act.roomSheets, "Lock All"));
        assertTrue(shows(act.roomSheets, "Invite"));
        tap(act.roomSheets, "Lock");
        idle(300);
        assertTrue(toasted("Seat 3 locked"));
        until("seat 3 shows the lock", () -> "lock".equals(seatIcon("No.3")), 3000);
        until("the stand-in keeps the lock", () -> "3".equals(http("GET", "/api/rooms/st?room=" + code, null, null).getString("lk")), 4000);
        g.seat = 3;
        assertEquals("cap:3", g.presence().getString("seat_err"));
        g.seat = 1;
        assertFalse(g.presence().has("seat_err"));
        until("Gita on seat 1", () -> seat("Gita") != null, 4000);

        seat("No.5").performClick();
        idle(300);
        tap(act.roomSheets, "Lock All");
        idle(300);
        assertTrue(toasted("All empty seats locked"));
        until("the stand-in keeps every empty seat locked",
                () -> "2,3,4,5,6,7,8".equals(http("GET", "/api/rooms/st?room=" + code, null, null).getString("lk")), 4000);
        assertEquals("lock", seatIcon("No.8"));
        assertEquals("", seatIcon("Gita"));

        // Gita stands up: the audience is who can be invited
        g.seat = 0;
        until("Gita off seat 1", () -> seat("Gita") == null, 5000);
        seat("No.6").performClick();
        idle(300);
        assertTrue(shows(act.roomSheets, "Unlock All"));
        tap(act.roomSheets, "Invite");
        until("the invite list with Gita", () -> shows(act.roomSheets, "Gita"), 5000);
        assertTrue(shows(act.roomSheets, "Invite to No.6"));
        for (android.widget.TextView t : texts(act.roomSheets, "Invite")) if (t.getText().toString().equals("Invite")) t.performClick();
        idle(300);
        assertTrue(toasted("Invite sent to Gita"));
        assertTrue(shows(act.roomSheets, "Invited"));
    }
}
