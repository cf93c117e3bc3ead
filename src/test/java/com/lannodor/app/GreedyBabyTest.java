/*
 * Greedy Baby: in the own room the user opens Greedy Baby from the room menu, waits for
 * the betting time and taps a food card with the 500K chip. The stake leaves the balance on the
 * stage and on the stand-in at once; the round spins to the server's draw, and in the show the
 * stage's balance is the server's settled one: the stake back at the card's multiplier when the
 * draw hit that card (or its group), nothing when it did not. Rounds run on the stand-in with
 * shortened phases (5 s bet, 2 s spin, 2 s show).
 */
package com.lannodor.app;

import org.json.JSONObject;
import server.GameSide;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GreedyBabyTest extends GameBase {
    @Test
    public void aStakeOnACardIsSettledByTheRoundsDraw() throws Exception {
        GameSide.set(server, "greedy", new JSONObject().put("bet", 5).put("spin", 2).put("show", 2));
        User u = inMyRoom("Asha", 2);
        long start = coins(u);
        openFromMenu("greedy");
        GbNatSheet gb = find(act.root, GbNatSheet.class);
        until("the Greedy sheet, joined to the game", () -> shown(gb) && gb.ctl.connected, 6000);
        GbStageView st = gb.stage;
        for (String k : GbArt.KEYS) assertNotNull("art " + k, GbArt.get(act, k));   // the placeholders load
        until("the start balance on the stage", () -> st.balText.equals(GbNatCtl.fmtComma(start)), 4000);

        until("betting time", () -> "bet".equals(gb.ctl.phase) && gb.ctl.left >= 3 && "Bet Time".equals(st.hubTop), 14000);
        int tile = 0;   // the apple, x5; the fruit group (8) pays it too
        touchAt(st, GbStageView.TILE_POS[tile][0] + 40, GbStageView.TILE_POS[tile][1] + 40, st.scale, st.offsetX, st.offsetY);
        long chip = GbStageView.CHIP_VAL[st.chipIdx];
        assertEquals(500000, chip);
        assertEquals(GbNatCtl.fmtComma(start - chip), st.balText);
        assertEquals(chip, st.myBets[tile]);
        until("the stake on the stand-in", () -> coins(u) == start - chip, 4000);

        until("the show", () -> "show".equals(gb.ctl.phase) && "Show Time".equals(st.hubTop), 12000);
        int win = st.winTile;
        assertTrue("a drawn outcome", win >= 0 && win <= 9);
        boolean hit = win == tile || win == 8;
        long expect = start - chip + (hit ? chip * GbStageView.FOOD_MULT[tile] : 0);
        until("the settled balance", () -> coins(u) == expect && st.balText.equals(GbNatCtl.fmtComma(expect)), 6000);
        assertTrue(gb.popup.showing);
        assertEquals(hit ? chip * GbStageView.FOOD_MULT[tile] : 0, gb.popup.myWin);
        if (hit) assertTrue(shows(gb.popup, "Asha"));
    }
}
