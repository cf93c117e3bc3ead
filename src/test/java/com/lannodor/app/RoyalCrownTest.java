/*
 * The rule under the Royal Crown: when a week is over, the owner of its TOP 1 room holds the crown
 * for the next week. The page shows last week's champion and my crown, the crown badge gives my
 * medal, and the TOP 1 reward frame is mine and worn. (The week passes by moving last week's gift
 * back in the stand-in's ledger; the phone kept its device id from an earlier sign-in.)
 */
package com.lannodor.app;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoyalCrownTest extends AppTest {
    @Test
    public void lastWeeksTopRoomOwnerHoldsTheCrown() throws Exception {
        User fan = user("Fan");
        User u = user("Raja");
        String room = http("POST", "/api/acct/me", new JSONObject().put("token", u.token), u.token).getJSONObject("user").getString("rk");
        Funds.coins(fan, 2);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "car").put("qty", 1).put("to", u.sid)
                .put("room", room).put("name", fan.name), fan.token);
        TestSide.giftsLastWeek(server);
        ctx().getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE).edit()
                .putString("dev", "0123456789abcdef0123456789abcdef").commit();

        launch();
        signIn(u);
        until("my crown badge", () -> RoyalData.rank(u.uid) == 1, 10000);
        RoyalCtl.open();
        NPage p = act.npage;
        until("last week's champion", () -> shown(p) && shows(p, "You hold the TOP 1 Royal Crown until"), 10000);
        assertTrue(shows(p, "ID: " + u.uid + "\n" + StoreCtl.num(1000000)));
        assertEquals(2, texts(p, "Win this crown").size());
        assertTrue(shows(p, "No room has points yet this week."));
        RoyalCtl.close();

        act.shell.refill();
        assertEquals(server.base() + "/api/royal/medal/1.png", act.shell.snap.getJSONObject("me").getString("medalImg"));
        assertEquals("royal_fr_1", http("GET", "/api/store", null, u.token).getJSONObject("eq").getString("frame"));
        until("the crown frame", () -> StoreCtl.owned("royal_fr_1") && StoreCtl.equipped("frame") != null
                && "royal_fr_1".equals(StoreCtl.equipped("frame").optString("id")), 10000);
    }
}
