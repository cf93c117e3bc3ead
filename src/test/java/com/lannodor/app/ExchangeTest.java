/*
 * Diamonds to coins: on the wallet page a tier tile, once confirmed, exchanges 10,000
 * diamonds for 3,300 coins on the server, and both balances on screen move by that rate.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ExchangeTest extends AppTest {
    @Test
    public void aTierExchangesDiamondsForCoinsAtTheRate() throws Exception {
        User u = user("Meera");
        Funds.gems(u, 20);
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Wallet");
        NWallet w = find(act.shell, NWallet.class);
        until("the diamonds", () -> shows(w, "20,000"), 10000);

        tap(w, "💎 10,000");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exchange 10,000 diamonds for 3,300 coins?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the exchange", () -> "+3300 coins added".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("the new balances", () -> exact(w, "3,300") && exact(w, "10,000"), 10000);

        JSONObject s = http("GET", "/api/wallet", null, u.token);
        assertEquals(3300, s.getLong("diamonds"));
        assertEquals(10000, s.getLong("gems"));
    }

    /** A shown text that is exactly s (a balance figure, not a tier tile). */
    static boolean exact(android.view.View v, String s) {
        for (android.widget.TextView t : texts(v, s)) if (t.getText().toString().equals(s)) return true;
        return false;
    }
}
