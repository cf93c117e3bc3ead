/*
 * Lucky 777: in the own room the user opens Lucky 777 from the room menu, steps the bet
 * up once and spins. The reels stop on the stand-in's draw; the win on screen is what the five
 * paylines the sheet draws pay by its paytable on the symbols the reels show, and the balance on
 * screen is the stand-in's: the start less the bet plus that win. Auto-spin then keeps spinning
 * on its own until it is switched off, every spin settled on the stand-in's balance; the records
 * page lists the spins and the jackpot page ranks the coins played today. Back closes the page,
 * then the slot.
 */
package com.lannodor.app;

import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class Lucky777Test extends GameBase {
    /** The paytable the sheet shows, per symbol 0..6, times the bet; two cherries and any 0.6x. */
    static final double[] PAYS = {200, 60, 20, 10, 6, 3, 1};

    /** What the five drawn paylines pay on the symbols the reels show ([row][column]). */
    static long linesPay(int[][] g, long bet) {
        long w = 0;
        for (int[] l : L7NatSheet.LINES) {
            int a = g[l[0]][l[1]], b = g[l[2]][l[3]], c = g[l[4]][l[5]];
            if (a == b && b == c) w += Math.round(bet * PAYS[a]);
            else if (a == 6 && b == 6) w += Math.round(bet * 0.6);
        }
        return w;
    }

    /** The user's spins on the stand-in, newest first. */
    static JSONArray spins(User u) throws Exception {
        return http("GET", "/api/l777/records", null, u.token).getJSONArray("list");
    }

    /** A check that holds once each time the reels come to a stop (the sheet's spin settles). */
    static Check stops(final L7NatSheet l7) {
        final boolean[] was = {l7.spinning};
        return () -> {
            boolean now = l7.spinning, stop = was[0] && !now;
            was[0] = now;
            return stop;
        };
    }

    /** The bet row's minus (0) or plus (1) button. */
    static void betStep(L7NatSheet l7, int i) {
        ((ViewGroup) l7.tvAuto.getParent()).getChildAt(i).performClick();
    }

    @Test
    public void aSpinPaysWhatTheDrawnLinesShow() throws Exception {
        User u = inMyRoom("Asha", 2);
        long start = coins(u);
        openFromMenu("lucky777");
        L7NatSheet l7 = find(act.root, L7NatSheet.class);
        until("the slot with the balance", () -> shown(l7) && l7.tvBal.getText().toString().equals(L7NatSheet.fmt(start)), 6000);
        assertEquals(1000, l7.currentBet());
        for (String k : L7Art.KEYS) assertNotNull("art " + k, L7Art.get(act, k));   // the placeholders load
        betStep(l7, 1);
        assertEquals(5000, l7.currentBet());
        assertEquals("0005000", l7.tvTotBet.getText().toString());

        l7.tvSpin.performClick();
        assertTrue(l7.spinning);
        until("the reels stopped", () -> !l7.spinning, 6000);
        JSONObject s = spins(u).getJSONObject(0);
        long win = s.getLong("win");
        assertEquals(5000, s.getLong("bet"));
        assertEquals("the drawn lines pay the win", linesPay(l7.slotView.grid, 5000), win);
        assertEquals(win > 0 ? L7NatSheet.fmt(win) : "", l7.tvWin.getText().toString());
        assertEquals(L7NatSheet.fmt(start - 5000 + win), l7.tvBal.getText().toString());
        assertEquals(start - 5000 + win, coins(u));

        Check stopped = stops(l7);
        l7.tvAuto.performClick();
        for (int n = 2; n <= 4; n++) until("spin " + n + ", on its own", stopped, 8000);
        l7.tvAuto.performClick();
        until("the last reels stopped", () -> !l7.spinning && !l7.autoSpin, 6000);
        idle(600);
        assertEquals(4, spins(u).length());
        long now = coins(u);
        JSONArray all = spins(u);
        assertEquals(all.getJSONObject(0).getLong("new_bal"), now);
        assertEquals(L7NatSheet.fmt(now), l7.tvBal.getText().toString());
        assertEquals(linesPay(l7.slotView.grid, 5000), all.getJSONObject(0).getLong("win"));

        // the records page lists the spins, the jackpot page ranks today's 20,000 played
        l7.openSub("records");
        until("the spins on the records page", () -> shows(l7.subBody, String.valueOf(all.getJSONObject(0).getLong("rid")))
                && shows(l7.subBody, String.valueOf(all.getJSONObject(3).getLong("rid"))), 5000);
        l7.openSub("jackpot");
        until("me on today's jackpot ranking", () -> shows(l7.subBody, "Asha") && shows(l7.subBody, "20,000"), 5000);
        act.onBackPressed();
        assertEquals("", l7.subMode);
        act.onBackPressed();
        until("the slot closed", () -> !shown(l7), 3000);
    }
}
