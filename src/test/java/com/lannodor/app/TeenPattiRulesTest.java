/*
 * The rules Teen Patti's bets rest on: the chip is taken only while the balance covers it (the
 * third 50K chip of a 100,000 balance is refused on the phone, and the stand-in refuses a stake
 * above the balance); stakes are taken only in the betting time (the app refuses a tap once the
 * deal is on, the stand-in a bet); the hand the rules page ranks highest wins; and only the
 * winning chair's stake comes back, at 2.9x. The rounds run with short phases.
 */
package com.lannodor.app;

import org.json.JSONObject;
import server.GameSide;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TeenPattiRulesTest extends GameBase {
    /** The rules page's order: High Card < Pair < Straight < Flush < Straight Flush < Trail. */
    static final String ORDER = "High Card|Pair|Straight|Flush|Straight Flush|Trail";

    static int rank(String label) {
        String[] o = ORDER.split("\\|");
        for (int i = 0; i < o.length; i++) if (o[i].equals(label)) return i;
        return -1;
    }

    @Test
    public void stakesFollowTheBalanceAndTheBettingTimeAndTheBestHandWins() throws Exception {
        GameSide.set(server, "tp", new JSONObject().put("bet", 5).put("deal", 2).put("show", 2));
        User u = inMyRoom("Asha", 1);
        openFromMenu("teenpatti");
        TpNatSheet tp = find(act.root, TpNatSheet.class);
        TpStageView st = tp.stage;
        until("Teen Patti with the balance", () -> shown(tp) && tp.ctl.connected && st.balText.equals("1,00,000"), 6000);
        until("betting time", () -> "bet".equals(tp.ctl.phase) && tp.ctl.left >= 3, 14000);

        touchAt(st, TpStageView.SEAT_CX[0], 250, st.unit, st.ox, st.oy);
        touchAt(st, TpStageView.SEAT_CX[1], 250, st.unit, st.ox, st.oy);
        assertEquals("0", st.balText);
        touchAt(st, TpStageView.SEAT_CX[2], 250, st.unit, st.ox, st.oy);
        assertTrue(toasted("Not enough coins"));
        assertEquals(0, st.myBets[2]);
        until("both stakes on the stand-in", () -> coins(u) == 0, 4000);
        until("still betting time", () -> "bet".equals(tp.ctl.phase) && tp.ctl.left >= 2, 2000);
        assertEquals(402, play("POST", "/api/tp/bets", new JSONObject().put("bets", new JSONObject().put("2", 50000)), u)[0]);

        until("the deal", () -> !"bet".equals(tp.ctl.phase), 8000);
        assertEquals(409, play("POST", "/api/tp/bet", new JSONObject().put("n", 2).put("amt", 50000), u)[0]);
        touchAt(st, TpStageView.SEAT_CX[2], 250, st.unit, st.ox, st.oy);
        assertTrue(toasted("Betting closed"));

        until("the show", () -> "show".equals(tp.ctl.phase) && st.winSeat >= 0, 8000);
        int win = st.winSeat;
        for (int s = 0; s < 3; s++)
            assertTrue(st.handLabels[win] + " beats " + st.handLabels[s], rank(st.handLabels[win]) >= rank(st.handLabels[s]));
        long expect = win < 2 ? 145000 : 0;
        until("the settled balance", () -> coins(u) == expect && st.balText.equals(TpNatCtl.fmtIndian(expect)), 6000);
    }
}
