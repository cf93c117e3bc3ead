/*
 * The rocket's rules, seen by a guest's app: coins carry over from level to level (one 5,000,000
 * coin gift launches Lv.1 and Lv.2 and leaves 1,000,000 in Lv.3), a lucky gift fills a fifth of its
 * coins, the TOP 1 sender of each level is paid at once, the records list both launches, and each
 * person grabs one In Room share of a launch: a second grab gives the same coins and moves none.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RocketRulesTest extends FunRoom {
    @Test
    public void levelsCarryOverAndEachGrabsOnce() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina"), g = user("Gita");
        long gita = Funds.coins(g, 4);
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        gift(g, h.u.sid, "castle", 1, h.own, "");
        JSONObject lucky = gift(g, h.u.sid, "lk_star", 1, h.own, "").optJSONObject("lucky");
        long win = lucky == null ? 0 : lucky.optLong("win");
        until("the rocket at Lv.3 on the guest's app", () -> RocketCtl.state() != null && RocketCtl.state().getInt("lv") == 3, 8000);
        assertEquals(1000000 + 2000, RocketCtl.state().getLong("pts"));
        assertEquals(8000000, RocketCtl.state().getLong("need"));
        assertEquals("TOP 1 of Lv.1 and Lv.2", gita - 5000000 - 10000 + win + 100000 + 300000, coins(g));

        RocketCtl.open();
        until("the rocket page", () -> act.rocketPage.showing(), 4000);
        act.rocketPage.onTap("record");
        until("both launches recorded", () -> shows(act.rocketPage, "Round 1 · Lv.2 launched") && shows(act.rocketPage, "Round 1 · Lv.1 launched"), 6000);
        assertTrue(shows(act.rocketPage, "TOP 1: Gita"));

        TestSide.roomFunAge(server, 20000);
        JSONObject st = http("GET", "/api/rocket/state?room=" + h.own, null, h.u.token);
        String lid = st.getJSONObject("launch").getString("id");
        JSONObject body = new JSONObject().put("room", h.own).put("lid", lid).put("name", "Hari");
        long got = http("POST", "/api/rocket/grab", body, h.u.token).getLong("coins");
        long hari = coins(h.u);
        assertTrue(got > 0);
        assertEquals("a second grab gives the same share", got, http("POST", "/api/rocket/grab", body, h.u.token).getLong("coins"));
        assertEquals(hari, coins(h.u));
    }
}
