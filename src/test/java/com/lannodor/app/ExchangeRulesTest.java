/*
 * The rules under the diamond exchange: a custom amount converts at the tier rate (33 coins per
 * 100 diamonds, rounded down) on screen and on the server; less than 100 diamonds, or more than
 * are held, is refused without touching the balances.
 */
package com.lannodor.app;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExchangeRulesTest extends AppTest {
    @Test
    public void customAmountsFollowTheRateAndRefusalsMoveNothing() throws Exception {
        User u = user("Kiran");
        // Seeds 20,000 diamonds: the server keeps the diamond balance under "gems", and coins
        // under "diamonds", as the wallet checks below show.
        Funds.gems(u, 20);
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Wallet");
        NWallet w = find(act.shell, NWallet.class);
        until("the diamonds", () -> ExchangeTest.exact(w, "20,000"), 10000);
        EditText dia = find(w, EditText.class);
        TextView go = null;
        // Only the clickable "Exchange" text is the button; labels sharing that text are skipped,
        // and the last clickable match is kept.
        for (TextView t : texts(w, "Exchange")) if (t.hasOnClickListeners()) go = t;

        // The 100,000 tier is above the 20,000 held, so it is refused with a toast and no confirm
        // dialog opens.
        tap(w, "💎 " + RcPacks.n(100000));
        idle(100);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals("Not enough diamonds", ShadowToast.getTextOfLatestToast());

        // 50 is under the 100-diamond minimum.
        dia.setText("50");
        go.performClick();
        idle(100);
        assertEquals("Minimum 100 diamonds", ShadowToast.getTextOfLatestToast());

        dia.setText("30000");
        go.performClick();
        idle(300);
        assertEquals("Not enough diamonds", ShadowToast.getTextOfLatestToast());
        // The refused 30,000 left the server balances as seeded: no coins, 20,000 diamonds.
        JSONObject s = http("GET", "/api/wallet", null, u.token);
        assertEquals(0, s.getLong("diamonds"));
        assertEquals(20000, s.getLong("gems"));

        dia.setText("150");
        // 150 diamonds at 33 coins per 100 gives 49.5, rounded down to 49.
        assertTrue(shows(w, "= 49 🪙"));
        go.performClick();
        until("the exchange", () -> "+49 coins added".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // 20,000 minus the 150 spent leaves 19,850 diamonds beside the 49 new coins.
        until("the new balances", () -> ExchangeTest.exact(w, "49") && ExchangeTest.exact(w, "19,850"), 10000);
        s = http("GET", "/api/wallet", null, u.token);
        assertEquals(49, s.getLong("diamonds"));
        assertEquals(19850, s.getLong("gems"));
    }
}
