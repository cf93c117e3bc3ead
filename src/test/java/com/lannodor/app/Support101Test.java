/*
 * The support room 101 as a guest meets it: seats 1 to 4 are the Officials', the guest seats only
 * on an Official's call. The guest joins the queue with the Join Support pill, an Official accepts
 * them to seat 6, the pill offers that seat and takes it; the stand-in refuses any other seat, and
 * when the Official ends the turn the guest leaves the seat.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Support101Test extends RoomTest {
    @Test
    public void aGuestQueuesIsAcceptedSitsAndTheTurnEnds() throws Exception {
        User o = user("Olu", "1000000001");
        User b = user("Bina");
        launch();
        signIn(b);
        enterSupport();
        untilConnected();
        assertEquals("101", RoomState.key());
        NSupport101Bar bar = find(act.root, NSupport101Bar.class);
        until("the Join Support pill", () -> shown(bar) && shows(bar, "Join Support"), 6000);
        String name = supportName();
        until("the support room's name on the header", () -> shows(act.roomTop, name), 4000);

        seat("No.2").performClick();
        idle(200);
        assertTrue(toasted("Seats 1-4 are reserved for Official / V-Official"));
        seat("No.6").performClick();
        idle(200);
        assertTrue(toasted("Tap Join Support and wait for Official to accept you"));
        assertEquals(0, act.mySeatNow());

        tap(bar, "Join Support");
        until("queued", () -> shows(bar, "Waiting #1"), 6000);
        assertTrue(toasted("You joined the support queue"));
        assertEquals(b.sid, http("GET", "/api/support101/queue", null, null).getJSONArray("queue").getJSONObject(0).getString("id"));

        http("POST", "/api/support101/accept", new JSONObject().put("id", b.sid).put("by", o.sid).put("seat", 6), null);
        until("called to seat 6", () -> shows(bar, "Your turn - take seat 6"), 6000);
        act.seatSit(7);
        until("another seat refused by the stand-in", () -> toasted("This seat is closed") && act.mySeatNow() == 0, 5000);
        tap(bar, "Your turn - take seat 6");
        until("Bina on seat 6", () -> act.mySeatNow() == 6 && seat("Bina") != null, 5000);
        until("the pill offers to leave", () -> shows(bar, "Leave support"), 4000);
        String mid = myMemberId();
        until("the stand-in holds Bina on seat 6", () -> { JSONArray s = SeatsData.snapshot();
            for (int i = 0; s != null && i < s.length(); i++)
                if (mid.equals(s.getJSONObject(i).optString("id"))) return s.getJSONObject(i).optInt("seat") == 6;
            return false; }, 5000);

        http("POST", "/api/support101/done", new JSONObject().put("id", b.sid).put("by", o.sid), null);
        until("the turn ends", () -> toasted("Your support turn has ended") && act.mySeatNow() == 0, 6000);
        until("seat 6 free", () -> seat("No.6") != null, 4000);
    }
}
