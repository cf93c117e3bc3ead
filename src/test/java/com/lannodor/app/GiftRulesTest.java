/*
 * The rules sending a gift rests on. A gift to "All" costs price × quantity × recipients: 7 Hearts (5,000
 * each) to the host and a seated guest take 70,000 coins and give each 35,000 diamonds. With the
 * 30,000 left, the same send is refused with the code's message, Send is dimmed and nothing reaches
 * the stand-in. The sheet's "Recharge>" closes it and opens the wallet.
 */
package com.lannodor.app;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GiftRulesTest extends GiftBase {
    @Test
    public void priceTimesQuantityTimesRecipientsThenTooFewCoins() throws Exception {
        Phone h = phone("Hari").host();
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(h.own, null);
        User b = user("Bina");
        Funds.coins(b, 1);
        joinAs(b, h);
        until("Gita on seat 2", () -> seat("Gita") != null, 6000);

        openGifts();
        tap(act.roomSheets, "Heart");
        quantity(7);
        tap(act.roomSheets, "Send");
        // one line to both, shown as a line per recipient
        until("the gift lines", () -> shows(act.roomChat, "sent Heart to Hari \u00D77") && shows(act.roomChat, "sent Heart to Gita \u00D77"), 6000);
        until("the sheet's balance", () -> shows(act.roomSheets, " 30000"), 4000);
        assertEquals(30000, wallet(b).getLong("diamonds"));
        assertEquals(35000, wallet(h.u).getLong("gems"));
        assertEquals(35000, wallet(g.u).getLong("gems"));

        assertEquals(0.45f, exact(act.roomSheets, "Send").getAlpha(), 0.001f);
        tap(act.roomSheets, "Send");
        assertTrue(toasted("Not enough coins \u2014 please recharge"));
        idle(1500);
        assertEquals(30000, wallet(b).getLong("diamonds"));
        assertEquals(35000, wallet(h.u).getLong("gems"));

        tap(act.roomSheets, "Recharge>");
        idle(300);
        assertFalse(GiftCtl.isOpen());
        NWallet w = find(act.shell, NWallet.class);
        until("the wallet", () -> shown(w) && shows(w, RcPacks.n(30000)), 8000);
        assertEquals(View.VISIBLE, act.shell.getVisibility());
    }
}
