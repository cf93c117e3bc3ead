/*
 * Recharge: a pack on the wallet page opens the payment gateway (https) in the browser and
 * the app polls the payment. The stand-in's billing never takes a payment, so while the payment is
 * unpaid no coins arrive and a second purchase waits; once test code marks it paid, coming back
 * to the app polls at once and the coins show in the wallet.
 */
package com.lannodor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends AppTest {
    @Test
    public void aPackOpensTheGatewayAndOnlyAPaidPaymentAddsCoins() throws Exception {
        User u = user("Ravi");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        idle(300);
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Wallet");
        NWallet w = find(act.shell, NWallet.class);
        until("the packs", () -> shows(w, "₹10") && shows(w, "₹100"), 10000);

        tap(w, "₹10");
        until("the gateway", () -> shadowOf(act).peekNextStartedActivity() != null, 10000);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        Uri gw = i.getData();
        assertEquals("https", gw.getScheme());
        String ref = gw.getLastPathSegment();
        assertEquals(server.base().replace("http:", "https:") + "/pay/" + ref, gw.toString());

        // unpaid: the poll (4 s after the gateway opened) finds it pending, nothing is added
        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle(500);
        assertEquals("pending", http("GET", "/api/recharge/status?ref=" + ref, null, u.token).getString("status"));
        c.resume();
        idle(800);
        assertEquals(0, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));
        tap(w, "₹100");
        idle(200);
        assertEquals("Please finish the last payment first", ShadowToast.getTextOfLatestToast());

        // paid (test code only): back in the app the coins arrive
        c.pause();
        TestSide.pay(ref);
        c.resume();
        String added = "✅ " + RcPacks.n(100000) + " coins added";
        until("the paid toast", () -> added.equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("the new coins", () -> shows(w, RcPacks.n(100000)), 10000);
        assertEquals(100000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));
    }
}
