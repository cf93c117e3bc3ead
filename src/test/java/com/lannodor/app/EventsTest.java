/*
 * The Event Center. In a room, the side column's recharge card opens the Recharge Event on
 * its Monthly tab: a guest who recharged 5,500,000 coins today claims the 1,000,000 tier (50,000
 * coins), which then reads "Claimed"; on the Daily tab the 100,000 tier pays 10,000 coins and the
 * 1,000,000 tier 100,000 coins and a Recharge Star frame; the Weekly tab ranks the guest second,
 * after the host who recharged for a Gift Star. The Gift Star page lists today's and
 * this week's customized gifts by the coins they were sent for, and "Recharge now" opens the
 * wallet.
 */
package com.lannodor.app;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventsTest extends GiftBase {
    @Test
    public void claimsRankingsAndTheWallet() throws Exception {
        Phone h = phone("Hari").host();
        String key = star(h.u, "Hari Star");
        Phone d = phone("Dev");
        d.join(h.own, null);
        Funds.coins(d.u, 2);
        http("POST", "/api/gifts/send", new JSONObject().put("id", d.did).put("gift", key).put("qty", 1)
                .put("name", "Dev").put("room", h.own).put("to", h.u.uid), d.u.token);
        // The rocket that gift launched is a minute old when Bina comes in, so she grabs no share of it.
        TestSide.roomFunAge(server, 61000);
        User b = user("Bina");
        long coins = Funds.coins(b, 3);
        joinAs(b, h);

        java.lang.reflect.Field cv = NRoomSide.class.getDeclaredField("cardView");
        cv.setAccessible(true);
        View card = (View) cv.get(act.roomSide);
        until("the recharge card", () -> shown(card) && act.roomSide.cardIdx == 2, 12000);
        touch(card);
        until("the Recharge Event", () -> shows(act.root, "Monthly recharge rewards") && shows(act.root, "Claim"), 6000);
        assertTrue(shows(act.root, "Recharged today: \uD83E\uDE99 5,500,000"));
        exact(act.root, "Claim").performClick();
        until("the monthly reward", () -> toasted("\uD83C\uDF81 Reward received!") && shows(act.root, "Claimed \u2713"), 6000);
        assertEquals(coins + 50000, wallet(b).getLong("diamonds"));

        tap(act.root, "Daily");
        until("the daily tiers", () -> shows(act.root, "Daily recharge rewards"), 3000);
        exact(act.root, "Claim").performClick();
        until("the first daily tier claimed", () -> wallet(b).getLong("diamonds") == coins + 60000 && shows(act.root, "Claimed \u2713"), 6000);
        exact(act.root, "Claim").performClick();
        until("the 1,000,000 tier claimed", () -> wallet(b).getLong("diamonds") == coins + 160000, 6000);
        assertTrue(http("GET", "/api/store?id=" + b.sid, null, b.token).getJSONObject("owned").has("rce_frame"));

        tap(act.root, "Weekly");
        // Hari recharged 200,000,000 for the Gift Star, Dev 1,050,000
        until("the week's ranking", () -> shows(act.root, "My rank: No.2"), 3000);

        tap(act.root, "Customized Gift Star");
        until("today's stars", () -> shows(act.root, "Hari Star") && shows(act.root, "by Hari") && shows(act.root, "\uD83E\uDE99 1,000,000"), 6000);
        tap(act.root, "Weekly Star");
        until("this week's stars", () -> shows(act.root, "Hari Star"), 3000);

        tap(act.root, "Recharge Event");
        until("the recharge page again", () -> shows(act.root, "Recharge now"), 3000);
        tap(act.root, "Recharge now");
        NWallet w = find(act.shell, NWallet.class);
        until("the wallet", () -> shown(w), 8000);
    }
}
