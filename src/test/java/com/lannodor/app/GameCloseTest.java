/*
 * Back, close and the balance feed of the game sheets, as a guest in another phone's room: while
 * Greedy Baby is open, coins bought elsewhere reach its balance through the live wallet feed
 * (GameWeb.bal); its ranking lists the day's players by coins played with the day's prize pool;
 * back closes the ranking first and then the game. Teen Patti opened again during its closing
 * slide stays up with its rounds running. With Teen Patti open, the host removing the
 * guest closes the room, and with it the game (GameWeb.roomClosed), its rounds stopped.
 */
package com.lannodor.app;

import org.json.JSONObject;
import server.GameSide;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameCloseTest extends GameBase {
    @Test
    public void backClosesTheRankingThenTheGameAndTheRoomClosingClosesIt() throws Exception {
        GameSide.set(server, "greedy", new JSONObject().put("bet", 4).put("spin", 2).put("show", 2));
        Phone h = phone("Hari").host();
        Funds.coins(h.u, 1);
        // Hari stakes 5,000 in a betting time
        long end = System.currentTimeMillis() + 9000;
        while ((Integer) play("POST", "/api/greedy/bets", new JSONObject().put("bets", new JSONObject().put("2", 5000)), h.u)[0] != 200) {
            assertTrue("a betting time for Hari's stake", System.currentTimeMillis() < end);
            sleep(200);
        }
        User b = player("Bina", 1);
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        openFromMenu("greedy");
        GbNatSheet gb = find(act.root, GbNatSheet.class);
        GbStageView st = gb.stage;
        until("Greedy with the balance", () -> shown(gb) && gb.ctl.connected && st.balText.equals("100,000"), 6000);
        until("the live wallet feed", () -> LiveDm.up, 10000);
        Funds.coins(b, 1);
        until("the coins bought elsewhere on the stage", () -> st.balText.equals("200,000"), 10000);

        touchAt(st, 28, 74, st.scale, st.offsetX, st.offsetY);   // the trophy
        until("the ranking with Hari", () -> "rank".equals(gb.subMode) && shows(gb.subLayer, "Hari"), 5000);
        assertTrue(shows(gb.subLayer, "Coins Play"));
        assertTrue(shows(gb.subLayer, "5K"));
        assertTrue("the pool, 1% of the coins played", shows(gb.subLayer, "50"));
        assertTrue(shows(gb.subLayer, "Bina"));   // my row, unranked

        act.onBackPressed();
        assertEquals("", gb.subMode);
        assertTrue(shown(gb) && gb.ctl.running);
        act.onBackPressed();
        until("Greedy closed", () -> !shown(gb), 3000);
        assertFalse(gb.ctl.running);
        assertTrue(RoomState.open());

        openFromMenu("teenpatti");
        TpNatSheet tp = find(act.root, TpNatSheet.class);
        until("Teen Patti joined", () -> shown(tp) && tp.ctl.connected, 6000);
        act.onBackPressed();
        idle(100);
        GameWeb.open("tp");
        idle(800);
        assertTrue("Teen Patti opened during its closing slide", shown(tp) && tp.open && tp.ctl.running);
        until("Teen Patti joined again", () -> tp.ctl.connected, 6000);
        String mid = myMemberId();
        http("POST", "/api/rooms/kick", new JSONObject().put("room", "").put("key", mid).put("name", "Bina"), h.u.token);
        http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", h.did).put("name", "Hari")
                .put("body", "#@KCK|" + mid + "|" + (System.currentTimeMillis() + 3 * 3600_000L) + "|"), h.u.token);
        until("out of the room", () -> !RoomState.open(), 10000);
        assertFalse(shown(tp));
        assertFalse(tp.open || tp.ctl.running);
    }
}
