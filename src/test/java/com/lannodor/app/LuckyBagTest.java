/*
 * Lucky bag: the host sends a bag from the room menu (500,000 coins for 10 people); the
 * coins leave the wallet, the room gets the chat line and the bag badge counts down to its
 * opening. Once it is open a guest grabs a share on the server and the host opens the badge: the
 * card shows the coins that came out, and the record lists the bag with both grabs.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LuckyBagTest extends FunRoom {
    @Test
    public void theHostSendsABagAndItsSharesAreGrabbed() throws Exception {
        User a = user("Asha");
        long start = Funds.coins(a, 4);
        String room = hostOwn(a);
        Phone g = phone("Gita").join(room, null);

        menu("pg:luckybag");
        assertTrue(shows(dialog(), "Number of Users: 10"));
        tap(dialog(), "Send");
        until("the bag sent", () -> toasted("Lucky Bag sent!"), 6000);
        assertEquals(start - 500000, coins(a));
        until("the badge counts down", () -> shows(act.lbFx, "s") && texts(act.lbFx, "s").get(0).getText().toString().matches("\\d+s"), 6000);
        until("the chat line on the server", () -> said(room, a).contains("I just sent out a Lucky Bag worth 500000 coins."), 6000);

        TestSide.roomFunAge(server, 60000);
        JSONObject bag = http("GET", "/api/lb/live", null, g.u.token).getJSONArray("bags").getJSONObject(0);
        long got = http("POST", "/api/lb/grab", new JSONObject().put("bag", bag.getInt("id")).put("name", "Gita"), g.u.token).getLong("got");
        until("the badge open", () -> shows(act.lbFx, "Open"), 6000);
        tap(act.lbFx, "Open");
        until("the result card", () -> shows(dialog(), "Coins added to your wallet!"), 6000);
        String mine = texts(dialog(), "🪙").get(0).getText().toString().replace("🪙 ", "");
        assertTrue(shows(dialog(), "Gita"));
        assertEquals(start - 500000 + Long.parseLong(mine), coins(a));
        assertTrue(got > 0);
        tap(dialog(), "OK");
        until("the badge shows it opened", () -> shows(act.lbFx, "Opened"), 6000);

        menu("pg:luckybag");
        tap(dialog(), "Record >");
        until("the record page", () -> act.fxPage.showing() && shows(act.fxPage, "Lucky Bags I sent"), 6000);
        assertTrue(shows(act.fxPage, "500000 coins, 2/10 opened"));
        assertTrue(shows(act.fxPage, "+" + mine + " coins from Asha"));
    }
}
