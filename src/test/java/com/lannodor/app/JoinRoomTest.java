/*
 * Job 31, join a room from Home: another phone hosts its room; the app, signed in, opens it from
 * the Popular list. The room screen shows the host's room, the voice leg joins the socket, and
 * the stand-in's roster lists the app under the member id the client computes.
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
    }
}
