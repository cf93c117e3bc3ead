/*
 * Join and leave a room's membership: a guest in another user's room touches the orange
 * plus on the room header, which lies over the seat board; the stand-in records the membership
 * (/api/rs/joined) and the plus turns into the joined tick; a touch on the tick leaves again. The
 * Owner seat under the header still takes the touches on its own middle. Text is measured for
 * real (native graphics), so the long room name puts the plus over the Owner seat, as on a phone.
 */
package com.lannodor.app;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomMembershipTest extends RoomTest {
    @Test
    public void theJoinPillJoinsAndLeaves() throws Exception {
        Phone h = phone("Harishchandra Rao").host();
        User b = returning("Bina");   // no onboarding wizard lies over the room
        launch();
        signIn(b);
        enterFromHome("Harishchandra Rao");
        untilConnected();
        String rid = HomeData.myRid();
        assertTrue(shows(keyed(act.roomTop, "join"), "+"));

        finger(keyed(act.roomTop, "join"));
        until("joined", () -> toasted("You joined this room"), 8000);
        until("the joined tick", () -> shows(keyed(act.roomTop, "join"), "\u2713"), 4000);
        assertEquals("[\"" + h.own + "\"]", game(b, "/api/rs/joined?rid=" + rid).getJSONArray("rooms").toString());
        assertEquals(1, game(b, "/api/rs/profile?room=" + h.own).getInt("members"));

        finger(seat("Owner"));
        assertTrue(toasted("Only the room owner can sit on the Host seat"));

        finger(keyed(act.roomTop, "join"));
        until("left", () -> toasted("You left this room"), 8000);
        until("the plus again", () -> shows(keyed(act.roomTop, "join"), "+"), 4000);
        assertEquals(0, game(b, "/api/rs/joined?rid=" + rid).getJSONArray("rooms").length());
    }
}
