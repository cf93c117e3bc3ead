/*
 * The seat rules a guest meets in another user's room: a seat the owner locked shows the lock and
 * refuses a tap; a seat the guest holds is given up when the owner locks it (by the owner's lock
 * signal, or by the stand-in refusing the seat, whichever comes first); a seat someone took a
 * moment ago is refused by the stand-in with the taken toast; and when the owner switches to 12
 * mics the guest's grid grows and the new seats can be taken.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SeatRulesTest extends RoomTest {
    @Test
    public void lockedTakenAndNewSeatsAsAGuestSeesThem() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        // the owner's app saves its locks and signals them to the room
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("lk", "4"), h.u.token);
        http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", h.did).put("name", "Hari")
                .put("body", "#@LCK|4"), h.u.token);
        until("seat 4 locked on the guest's screen", () -> "lock".equals(seatIcon("No.4")), 9000);
        seat("No.4").performClick();
        idle(300);
        assertTrue(toasted("This seat is locked"));
        assertEquals(0, act.mySeatNow());

        seat("No.6").performClick();
        until("Bina on seat 6", () -> act.mySeatNow() == 6 && seat("Bina") != null, 4000);
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("lk", "4,6"), h.u.token);
        http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", h.did).put("name", "Hari")
                .put("body", "#@LCK|4,6"), h.u.token);
        until("put off the locked seat", () -> act.mySeatNow() == 0
                && (toasted("This seat was locked by the owner") || toasted("This seat is closed")), 9000);
        until("seat 6 locked and free", () -> "lock".equals(seatIcon("No.6")), 4000);
        until("the host's phone sees the guest stand", () -> h.presence() != null && h.member(myMemberId()).getInt("seat") == 0, 4000);

        // Hari takes seat 5 just before the guest's seat goes out
        h.seat = 5;
        h.presence();
        act.seatSit(5);
        until("refused", () -> toasted("Seat taken by someone else"), 4000);
        until("not seated", () -> act.mySeatNow() == 0, 4000);
        assertEquals(5, h.presence().getJSONArray("members").getJSONObject(0).getInt("seat"));

        http("POST", "/api/rooms/config", new JSONObject().put("id", h.did).put("seats", 12), h.u.token);
        LockCtl.cfgNow();
        until("12 seats on the guest's screen", () -> seat("No.12") != null, 6000);
        seat("No.10").performClick();
        until("Bina on seat 10", () -> act.mySeatNow() == 10 && seat("Bina") != null, 4000);
        until("the host's phone sees seat 10", () -> h.presence() != null && h.member(myMemberId()).getInt("seat") == 10, 4000);
    }
}
