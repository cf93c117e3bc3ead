/*
 * The rules Greedy Baby's bets rest on: a stake above the balance is refused before it leaves the
 * phone; the chip chosen on the tray is the stake; the hub counts down the stand-in's betting
 * time, and stakes are taken only in it (the app refuses a tap in the show, the stand-in a bet
 * outside it or above the balance); and a group outcome (the fruit bowl, 8) pays every fruit card
 * at its multiplier. The rounds run with short phases and a draw that is always the fruit bowl.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import server.GameSide;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GreedyRulesTest extends GameBase {
    @Test
    public void stakesFollowTheBalanceTheChipAndTheBettingTime() throws Exception {
        GameSide.set(server, "greedy", new JSONObject().put("bet", 5).put("spin", 2).put("show", 2)
                .put("weights", new JSONArray("[0,0,0,0,0,0,0,0,1,0]")));
        User u = inMyRoom("Asha", 1);
        assertEquals(100000, coins(u));
        openFromMenu("greedy");
        GbNatSheet gb = find(act.root, GbNatSheet.class);
        GbStageView st = gb.stage;
        until("the Greedy sheet with the balance", () -> shown(gb) && gb.ctl.connected && st.balText.equals("100,000"), 6000);
        until("betting time", () -> "bet".equals(gb.ctl.phase) && gb.ctl.left >= 3, 14000);
        // the hub counts down the stand-in's betting time, 5 s here
        assertTrue(gb.ctl.left <= 5);
        assertEquals("Bet Time", st.hubTop);
        assertEquals(gb.ctl.left + "s", st.hubBot);

        // 500K, the chip the tray starts on, is more than the 100,000 held
        touchAt(st, GbStageView.TILE_POS[0][0] + 40, GbStageView.TILE_POS[0][1] + 40, st.scale, st.offsetX, st.offsetY);
        assertTrue(toasted("Not enough coins"));
        assertEquals("100,000", st.balText);
        assertEquals(0, st.myBets[0]);

        // the 50K chip, then the apple and the mango
        touchAt(st, 46 + 63 - st.chipScrollG, 478, st.scale, st.offsetX, st.offsetY);
        assertEquals(50000, GbStageView.CHIP_VAL[st.chipIdx]);
        touchAt(st, GbStageView.TILE_POS[0][0] + 40, GbStageView.TILE_POS[0][1] + 40, st.scale, st.offsetX, st.offsetY);
        touchAt(st, GbStageView.TILE_POS[3][0] + 40, GbStageView.TILE_POS[3][1] + 40, st.scale, st.offsetX, st.offsetY);
        assertEquals("0", st.balText);
        until("both stakes on the stand-in", () -> coins(u) == 0, 4000);
        // the stand-in: more than the balance in the betting time, then any stake once the spin is on
        until("still betting time", () -> "bet".equals(gb.ctl.phase) && gb.ctl.left >= 2, 2000);
        assertEquals(402, play("POST", "/api/greedy/bets", new JSONObject().put("bets", new JSONObject().put("5", 5000)), u)[0]);
        until("the spin", () -> !"bet".equals(gb.ctl.phase), 8000);
        assertEquals(409, play("POST", "/api/greedy/bet", new JSONObject().put("n", 1).put("amt", 5000), u)[0]);

        until("the show", () -> "show".equals(gb.ctl.phase), 8000);
        assertEquals(8, st.winTile);
        touchAt(st, GbStageView.TILE_POS[1][0] + 40, GbStageView.TILE_POS[1][1] + 40, st.scale, st.offsetX, st.offsetY);
        assertTrue(toasted("Betting is closed"));
        // both fruit stakes back at x5
        until("the settled balance", () -> coins(u) == 500000 && st.balText.equals("500,000"), 6000);
        assertEquals(500000, gb.popup.myWin);
    }
}
