/*
 * The wallet: the Me tab's Wallet row shows the coins, and it opens NWallet with the coins and diamonds the server holds, and a
 * gift another phone sends while the page is open reaches it through the live wallet frames.
 */
package com.lannodor.app;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class WalletTest extends AppTest {
    @Test
    public void theWalletShowsTheServersBalanceAndFollowsItLive() throws Exception {
        User u = user("Asha");
        Funds.coins(u, 1);
        Funds.gems(u, 20);
        launch();
        signIn(u);
        act.shell.select(3);
        until("the Me row's balance", () -> shows(act.shell, " 100000"), 10000);
        tap(act.shell, "Wallet");
        NWallet w = find(act.shell, NWallet.class);
        until("the balance", () -> shown(w) && shows(w, RcPacks.n(100000)) && shows(w, "20,000"), 10000);
        assertTrue(shows(w, "Coins") && shows(w, "Diamonds"));

        until("the live channel", () -> LiveDm.up, 10000);
        Funds.gems(u, 5);
        until("the new diamonds", () -> shows(w, "25,000"), 10000);
        assertTrue(shows(w, RcPacks.n(100000)));
        assertTrue(w.getVisibility() == View.VISIBLE);
    }
}
