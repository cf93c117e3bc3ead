/*
 * The lucky bag's rules, seen by a guest's app: the badge refuses to open before the bag's 60 s
 * wait, a second bag in the same room is refused while one is live, each person takes one share
 * only (a second tap shows the same coins and moves none), and when the bag ends the unclaimed
 * share goes back to the sender, so the shares and the return add up to the bag.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LuckyBagRulesTest extends FunRoom {
    static long grab(User u, int bag) throws Exception {
        return http("POST", "/api/lb/grab", new JSONObject().put("bag", bag).put("name", u.name), u.token).getLong("got");
    }

    @Test
    public void oneShareEachAndTheRestGoesBack() throws Exception {
        Phone h = phone("Hari").host();
        long hari = Funds.coins(h.u, 4);
        User b = user("Bina");
        long bina = Funds.coins(b, 4);
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        int bag = http("POST", "/api/lb/send", new JSONObject().put("room", h.own).put("rname", "Hari").put("name", "Hari")
                .put("coins", 1050000).put("n", 4), h.u.token).getInt("id");
        assertEquals(hari - 1050000, coins(h.u));

        until("the badge counts down", () -> texts(act.lbFx, "s").size() > 0 && texts(act.lbFx, "s").get(0).getText().toString().matches("\\d+s"), 8000);
        tap(act.lbFx, "s");
        idle(300);
        assertTrue(toasted("The Lucky Bag opens in"));
        assertEquals(bina, coins(b));

        menu("pg:luckybag");
        tap(dialog(), "Send");
        idle(500);
        assertTrue(toasted("Only one Lucky Bag at a time in a room"));
        assertEquals(bina, coins(b));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();   // the sheet stays up; back closes it

        TestSide.roomFunAge(server, 60000);
        until("the badge open", () -> shows(act.lbFx, "Open"), 6000);
        tap(act.lbFx, "Open");
        until("the result card", () -> shows(dialog(), "Coins added to your wallet!"), 6000);
        long mine = coins(b) - bina;
        assertTrue(mine > 0);
        tap(dialog(), "OK");
        until("the badge shows it opened", () -> shows(act.lbFx, "Opened"), 6000);
        tap(act.lbFx, "Opened");
        until("the same coins again", () -> shows(dialog(), "You already got these coins"), 6000);
        assertTrue(toasted("You already opened this Lucky Bag"));
        assertTrue(shows(dialog(), "🪙 " + mine));
        assertEquals(bina + mine, coins(b));

        User g = user("Gita"), r = user("Ravi");
        long rr = grab(r, bag), sum = mine + grab(g, bag) + rr;
        assertEquals("a second grab gives the same share", rr, grab(r, bag));
        assertEquals(rr, coins(r));
        TestSide.roomFunAge(server, 180000);
        until("the badge gone with the bag", () -> !shows(act.lbFx, "Opened"), 6000);
        long back = coins(h.u) - (hari - 1050000);
        assertTrue("one share was left", back > 0);
        assertEquals(1050000, sum + back);
        Object[] late = raw("POST", "/api/lb/grab", new JSONObject().put("bag", bag).put("name", "Late"), user("Late").token);
        assertEquals(410, late[0]);
        assertFalse(shows(act.lbFx, "Open"));
    }
}
