/*
 * Teen Patti: in the own room the user opens Teen Patti from the room menu, waits for the
 * betting time and taps chair A with the 50K chip. The stake leaves the balance on the stage and
 * on the stand-in at once; the deal turns the three hands over with their names, the best hand
 * by the rules the game shows wins, and in the show the stage's balance is the server's settled
 * one: 2.9x the stake when chair A won, nothing when it lost. The rank then lists the user among
 * today's players. Rounds run on the stand-in with shortened phases (5 s bet, 2 s deal, 2 s show).
 */
package com.lannodor.app;

import org.json.JSONObject;
import server.GameSide;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TeenPattiTest extends GameBase {
    @Test
    public void aStakeOnAChairIsSettledByTheDeal() throws Exception {
        GameSide.set(server, "tp", new JSONObject().put("bet", 5).put("deal", 2).put("show", 2));
        User u = inMyRoom("Asha", 2);
        long start = coins(u);
        openFromMenu("teenpatti");
        TpNatSheet tp = find(act.root, TpNatSheet.class);
        until("the Teen Patti sheet, joined to the game", () -> shown(tp) && tp.ctl.connected, 6000);
        TpStageView st = tp.stage;
        for (String k : new String[]{"chair_a", "chair_b", "chair_c", "trophy", "coin", "crown1", "crown2", "crown3", "speaker", "card_back"})
            assertNotNull("art " + k, TpArt.get(act, k));   // the placeholders load
        until("the start balance on the stage", () -> st.balText.equals(TpNatCtl.fmtIndian(start)), 4000);

        until("betting time", () -> "bet".equals(tp.ctl.phase) && tp.ctl.left >= 3, 14000);
        int chair = 0;
        touchAt(st, TpStageView.SEAT_CX[chair], 250, st.unit, st.ox, st.oy);
        long chip = TpStageView.CHIP_VAL[st.chipIdx];
        assertEquals(50000, chip);
        assertEquals(TpNatCtl.fmtIndian(start - chip), st.balText);
        assertEquals(chip, st.myBets[chair]);
        until("the stake on the stand-in", () -> coins(u) == start - chip, 4000);

        until("the show", () -> "show".equals(tp.ctl.phase) && st.winSeat >= 0, 12000);
        int win = st.winSeat;
        for (int s = 0; s < 3; s++) assertTrue("hand " + s + " named", st.handLabels[s].length() > 0);
        long expect = start - chip + (win == chair ? Math.round(chip * 2.9) : 0);
        until("the settled balance", () -> coins(u) == expect && st.balText.equals(TpNatCtl.fmtIndian(expect)), 6000);
        if (win == chair) assertTrue(toasted("You won +" + TpNatCtl.fmtIndian(Math.round(chip * 2.9))));

        touchAt(st, 27, 41, st.unit, st.ox, st.oy);   // the trophy: today's rank by coins played
        until("me on the rank", () -> "rank".equals(tp.subMode) && texts(tp.subLayer, "Asha").size() == 2, 5000);
    }
}
