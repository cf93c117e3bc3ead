/*
 * The rules Lucky 777 rests on: a spin above the balance is refused on the phone (and by the
 * stand-in), as is a bet off the sheet's bet ladder; every spin pays exactly what the five drawn
 * paylines pay by the sheet's paytable on the symbols the reels show, and the sheet marks exactly
 * the paying cells (here the reels draw only 7s and cherries, so lines pay often and a crossed row
 * and column would show); and a chest opens once today's stakes reach it, pays once, and is
 * refused a second time. The first chest here needs 4,000 coins played.
 */
package com.lannodor.app;

import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import server.GameSide;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Lucky777RulesTest extends GameBase {
    @Test
    public void spinsPayTheDrawnLinesWithinTheBalanceAndAChestPaysOnce() throws Exception {
        JSONArray chests = new JSONArray().put(new JSONObject().put("tier", 1).put("label", "4K").put("need", 4000).put("reward", 500000));
        GameSide.set(server, "l777", new JSONObject().put("weights", new JSONArray("[1,0,0,0,0,0,1]")).put("chests", chests));
        User u = inMyRoom("Asha", 1);
        openFromMenu("lucky777");
        L7NatSheet l7 = find(act.root, L7NatSheet.class);
        until("the slot with the balance", () -> shown(l7) && l7.tvBal.getText().toString().equals("100,000"), 6000);

        // one step down from the first bet wraps to the top of the ladder, 10,000,000
        Lucky777Test.betStep(l7, 0);
        assertEquals(10000000, l7.currentBet());
        l7.tvSpin.performClick();
        assertTrue(toasted("Not enough coins"));
        assertFalse(l7.spinning);
        assertEquals(0, Lucky777Test.spins(u).length());
        assertEquals(402, raw("POST", "/api/l777/spin", new JSONObject().put("id", u.sid).put("bet", 10000000), u.token)[0]);
        assertEquals(400, raw("POST", "/api/l777/spin", new JSONObject().put("id", u.sid).put("bet", 1234), u.token)[0]);
        Lucky777Test.betStep(l7, 1);
        assertEquals(1000, l7.currentBet());

        // four spins on auto, each one checked against the reels it shows once they stop
        Check stopped = Lucky777Test.stops(l7);
        l7.tvAuto.performClick();
        for (int n = 1; n <= 4; n++) {
            until("spin " + n + " settled", stopped, 8000);
            JSONArray all = Lucky777Test.spins(u);
            assertEquals(n, all.length());
            JSONObject s = all.getJSONObject(0);
            assertEquals("spin " + n + ": the drawn lines pay the win", Lucky777Test.linesPay(l7.slotView.grid, 1000), s.getLong("win"));
            assertEquals(L7NatSheet.fmt(s.getLong("new_bal")), l7.tvBal.getText().toString());
            // the sheet marks exactly the paying cells of the paying lines, each holding the line's symbol
            boolean[][] paying = new boolean[3][3];
            JSONArray wins = s.getJSONArray("wins");
            for (int i = 0; i < wins.length(); i++) {
                int[] l = L7NatSheet.LINES[wins.getJSONObject(i).getInt("line")];
                for (int c = 0; c < wins.getJSONObject(i).getInt("cnt"); c++) {
                    paying[l[2 * c]][l[2 * c + 1]] = true;
                    assertEquals(wins.getJSONObject(i).getInt("sym"), l7.slotView.grid[l[2 * c]][l[2 * c + 1]]);
                }
            }
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++) assertEquals("cell " + r + "," + c, paying[r][c], l7.slotView.winCell(r, c));
            if (n == 4) l7.tvAuto.performClick();
        }
        idle(600);
        assertEquals(4, Lucky777Test.spins(u).length());

        // 4,000 played today: the first chest opens, pays 500,000 once
        ViewGroup row = l7.chestRow;
        until("the chest open", () -> row.getChildCount() == 1 && shows(row, "4K") && row.getChildAt(0).hasOnClickListeners()
                && l7.chests.optJSONObject(0).optBoolean("unlocked"), 6000);
        long before = coins(u);
        row.getChildAt(0).performClick();
        until("the reward", () -> toasted("+500,000 coins claimed!") && shows(row, "\u2713 4K"), 5000);
        assertEquals(before + 500000, coins(u));
        assertEquals(L7NatSheet.fmt(before + 500000), l7.tvBal.getText().toString());
        assertFalse(row.getChildAt(0).hasOnClickListeners());
        assertEquals(409, raw("POST", "/api/l777/chest", new JSONObject().put("id", u.sid).put("tier", 1), u.token)[0]);
        assertEquals(before + 500000, coins(u));
    }
}
