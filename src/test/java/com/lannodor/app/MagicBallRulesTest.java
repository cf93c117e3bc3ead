/*
 * The Magic Ball's rules: it is the owner's alone (a guest's room shows no mini-orb and the
 * stand-in refuses the ball of a room that is not the caller's), a task pays only once finished
 * and only once a day, and an empty pool cannot be collected. Five users entering the owner's room
 * finish the two-day entry task only on the second day.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MagicBallRulesTest extends FunRoom {
    @Test
    public void theOwnersAloneOnceADayWhenFinished() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina"), f = user("Fan");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        idle(1000);
        assertNull("no mini-orb for a guest", MagicBallTest.orb(act.roomTop));
        MbCtl.open();
        idle(500);
        assertEquals("no Magic Ball for a guest", 0, texts(act.root, "Cumulatively obtained coin bonus").size());
        String bina = http("POST", "/api/acct/me", new JSONObject().put("token", b.token), null).getJSONObject("user").getString("did");
        assertEquals(403, raw("POST", "/api/mb/hello", new JSONObject().put("did", h.did), b.token)[0]);
        assertEquals(200, raw("POST", "/api/mb/hello", new JSONObject().put("did", bina), b.token)[0]);

        http("POST", "/api/mb/hello", new JSONObject().put("did", h.did), h.u.token);
        http("POST", "/api/follow", new JSONObject().put("target", h.u.sid), f.token);
        assertEquals(400, raw("POST", "/api/mb/claim", new JSONObject().put("task", "f10").put("cur", 1), h.u.token)[0]);
        long got = http("POST", "/api/mb/claim", new JSONObject().put("task", "f1").put("cur", 1), h.u.token).getLong("got");
        assertEquals("the first day's x5", 150000, got);
        assertEquals(409, raw("POST", "/api/mb/claim", new JSONObject().put("task", "f1").put("cur", 1), h.u.token)[0]);
        assertEquals(150000, coins(h.u));
        assertEquals(400, raw("POST", "/api/mb/collect", new JSONObject(), h.u.token)[0]);
    }

    @Test
    public void theTwoDayEntryTaskWaitsForTheSecondDay() throws Exception {
        hostOwn(user("Asha"));
        for (String n : new String[] {"Bina", "Chitra", "Dev", "Esha", "Farah"}) phone(n).join(RoomSend.room(), null);
        until("five users entered today", () -> MagicBallTest.task("e10") == 5, 30000);
        assertEquals("not on the first day", 0, MagicBallTest.task("e5d2"));
        MbCtl.nowForTest = System.currentTimeMillis() + MbCtl.DAY;
        try {
            until("five users entered on the second day", () -> MagicBallTest.task("e5d2") == 5, 30000);
        } finally { MbCtl.nowForTest = 0; }
    }
}
