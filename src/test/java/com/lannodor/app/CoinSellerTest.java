/*
 * The Coin Seller job: a seller (an account of stubs/server/data/sellers.json) has a "Coin
 * Seller" row on the Me page showing the stock; its page (SellerCtl) sends coins from the stock to
 * a user ID after a confirmation (/api/seller/send); the coins reach that user's balance, the
 * stock goes down, and the seller's badge (NSellerTag) shows on the seller's profile.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CoinSellerTest extends SocialBase {
    @Test
    public void aSellerSendsCoinsFromTheStock() throws Exception {
        User seller = withPhone("1000000201", "Coin Shop");
        User buyer = person("Asha");
        NMe page = meTab(seller);
        until("Coin Seller row", () -> shows(page, "Coin Seller") && shows(page, " 5M"), 10000);

        tapExact(page, "Coin Seller");
        NPage pg = act.npage;
        until("seller page", () -> pg.showing() && shows(pg, "🪙 5,000,000") && shows(pg, "Coins in your seller stock"), 10000);
        java.util.List<EditText> fields = edits(pg);
        fields.get(0).setText(buyer.uid);
        fields.get(1).setText("2500");
        tapExact(pg, "Send");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("sent", () -> ("Sent 2,500 coins to ID " + buyer.uid).equals(toast()), 10000);
        until("stock shown", () -> shows(pg, "🪙 4,997,500"), 10000);
        assertEquals(2500, http("GET", "/api/wallet", null, buyer.token).getLong("diamonds"));
        assertEquals(4997500, http("GET", "/api/seller/list", null, seller.token).getJSONObject("me").getLong("stock"));
        assertEquals("", edits(pg).get(1).getText().toString());

        act.onBackPressed();
        until("seller page closed", () -> !pg.showing(), 10000);
        NUserProf up = openBySearch(seller);
        assertNotNull("seller badge on the seller's profile", find(up, NSellerTag.class));
    }
}
