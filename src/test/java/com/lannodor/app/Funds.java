/*
 * Money for the tests, the way a real account comes by it: coins through a recharge whose payment
 * the test marks paid (server.TestSide), diamonds (gems) as gift income from another phone.
 */
package com.lannodor.app;

import org.json.JSONObject;

final class Funds {
    private Funds() {}

    /** Buys recharge pack id for u and has the payment marked paid; returns the coins credited. */
    static long coins(AppTest.User u, int pack) throws Exception {
        JSONObject c = AppTest.http("POST", "/api/recharge/create", new JSONObject().put("pack", pack), u.token);
        server.TestSide.pay(c.getString("ref"));
        return AppTest.http("GET", "/api/recharge/status?ref=" + c.getString("ref"), null, u.token).getLong("coins");
    }

    /** u recharges and sends Castles (5,000,000 coins each) to a new user: u gains that much EXP
     *  (two Castles reach level 2). */
    static void exp(AppTest.User u, int castles) throws Exception {
        AppTest.User to = AppTest.user("Fan" + castles);
        coins(u, castles <= 2 ? 4 : 5);
        AppTest.http("POST", "/api/gifts/send", new JSONObject().put("gift", "castle").put("qty", castles)
                .put("to", to.sid).put("name", u.name), u.token);
    }

    /** A second phone recharges and sends `qty` Roses (1,000 coins each) to u: u gains qty*1,000 diamonds. */
    static void gems(AppTest.User u, int qty) throws Exception {
        AppTest.User g = AppTest.user("Giver" + qty);
        coins(g, qty * 1000L <= 100000 ? 1 : 2);
        AppTest.http("POST", "/api/gifts/send", new JSONObject().put("gift", "rose").put("qty", qty)
                .put("to", u.sid).put("name", g.name), g.token);
    }
}
