/*
 * Job 35, join and leave a room's membership: a guest in another user's room taps the orange plus
 * on the room header; the stand-in records the membership (/api/rs/joined) and the plus turns into
 * the joined tick; a tap on the tick leaves again.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoomMembershipTest extends RoomTest {
    @Test
    public void theJoinPillJoinsAndLeaves() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        String rid = HomeData.myRid();
        assertTrue(shows(keyed(act.roomTop, "join"), "+"));

        press(act.roomTop, "join");
        until("joined", () -> toasted("You joined this room"), 8000);
        until("the joined tick", () -> shows(keyed(act.roomTop, "join"), "\u2713"), 4000);
        assertEquals("[\"" + h.own + "\"]", game(b, "/api/rs/joined?rid=" + rid).getJSONArray("rooms").toString());
        assertEquals(1, game(b, "/api/rs/profile?room=" + h.own).getInt("members"));

        press(act.roomTop, "join");
        until("left", () -> toasted("You left this room"), 8000);
        until("the plus again", () -> shows(keyed(act.roomTop, "join"), "+"), 4000);
        assertEquals(0, game(b, "/api/rs/joined?rid=" + rid).getJSONArray("rooms").length());
    }
}
