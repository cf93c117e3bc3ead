/*
 * Join a room from Home: another phone hosts its room; the app, signed in, opens it from
 * the Popular list. The room screen shows the host's room, the voice leg joins the socket, the
 * stand-in's roster lists the app under the member id the client computes, and the visit is
 * recorded for the host's room.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class JoinRoomTest extends RoomTest {
    @Test
    public void aGuestJoinsAHostedRoomFromHome() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        assertFalse(shown(act.shell));
        assertTrue(shows(act.roomTop, "Hari"));
        until("two people in the room", () -> shows(act.roomTop, "\uD83D\uDC64 2"), 4000);
        assertEquals(h.own, RoomSend.room());

        JSONObject me = h.presence() == null ? null : h.member(myMemberId());
        assertNotNull("the host's phone sees the guest", me);
        assertEquals("Bina", me.getString("name"));
        assertEquals(0, me.getInt("seat"));
        // the visit (/api/rs/visit) counts for the host's room in the weekly Royal race
        until("the visit recorded", () -> http("GET", "/api/royal?rid=" + h.did, null, h.u.token).getJSONObject("me").getLong("pts") == 1000, 8000);
    }
}
