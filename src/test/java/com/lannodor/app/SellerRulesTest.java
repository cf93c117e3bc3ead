/*
 * The Coin Seller page's refusals: a short user ID and more coins than the stock are refused on
 * the phone, an ID nobody has is refused by the server, and none of them changes the stock. After
 * the seller logs out, a user who is not a seller has no Coin Seller row.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SellerRulesTest extends SocialBase {
    @Test
    public void refusalsKeepTheStockAndOnlySellersSeeTheRow() throws Exception {
        User seller = withPhone("1000000201", "Coin Shop");
        User buyer = person("Asha");
        NMe page = meTab(seller);
        until("Coin Seller row", () -> shows(page, "Coin Seller"), 10000);
        tapExact(page, "Coin Seller");
        NPage pg = act.npage;
        until("seller page", () -> pg.showing() && shows(pg, "🪙 5,000,000"), 10000);

        send(pg, "1234", "10");
        assertEquals("Enter the user's ID", toast());
        send(pg, buyer.uid, "5000001");
        assertEquals("Not enough coins in your stock", toast());
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(before != null && before.isShowing());

        send(pg, "999999", "10");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("refused by the server", () -> "No user has this ID".equals(toast()), 10000);
        assertEquals(5000000, http("GET", "/api/seller/list", null, seller.token).getJSONObject("me").getLong("stock"));
        assertEquals(0, http("GET", "/api/wallet", null, buyer.token).getLong("diamonds"));

        act.onBackPressed();
        until("seller page closed", () -> !pg.showing(), 10000);
        SetCtl.logout();
        signIn(buyer);
        find(act.root, NLogin.class).close();
        tapExact(act.shell, "Me");
        until("buyer's Me page", () -> shown(page) && shows(page, "Asha"), 10000);
        idle(1000);
        assertFalse(shows(page, "Coin Seller"));
    }

    private void send(NPage pg, String to, String amt) {
        java.util.List<EditText> f = edits(pg);
        f.get(0).setText(to);
        f.get(1).setText(amt);
        tapExact(pg, "Send");
        idle(100);
    }
}
