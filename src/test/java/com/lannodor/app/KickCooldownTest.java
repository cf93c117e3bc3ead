/*
 * The kick cool-down: the owner's phone removes the guest (the stand-in's kick record and the
 * room's kick signal). The app leaves the room with the 3-hour notice; opening the room again from
 * Home is stopped with the minutes left, and the stand-in refuses the guest's voice token too.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KickCooldownTest extends RoomTest {
    @Test
    public void aKickedGuestCannotComeBackFor3Hours() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        String mid = myMemberId();
        idle(1500);

        http("POST", "/api/rooms/kick", new JSONObject().put("room", "").put("key", mid).put("name", "Bina"), h.u.token);
        http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", h.did).put("name", "Hari")
                .put("body", "#@KCK|" + mid + "|" + (System.currentTimeMillis() + 3 * 3600_000L) + "|"), h.u.token);
        until("removed", () -> toasted("You were removed from the room for 3 hours"), 10000);
        until("out of the room", () -> !RoomState.open() && shown(act.shell), 4000);

        enterFromHome("Hari");
        idle(500);
        assertTrue(toasted("You were removed from this room. Try again in 180 min"));
        assertFalse(RoomState.open());
        Object[] r = raw("POST", "/api/token", new JSONObject().put("id", HomeData.myRid()).put("room", h.own), b.token);
        assertEquals(403, r[0]);
    }
}
