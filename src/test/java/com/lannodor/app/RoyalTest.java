/*
 * The Royal Crown ranking: RoyalCtl.open (the page has no row on the Me tab; this is the
 * entry point its callers use) draws /api/royal on the native page: the countdown to the next
 * crowns, this week's race where a gift received in my room puts it first, my room's standing and
 * the rewards per rank.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoyalTest extends AppTest {
    @Test
    public void aGiftInMyRoomPutsItFirstInThisWeeksRace() throws Exception {
        User u = user("Raja");
        launch();
        signIn(u);
        String room = http("POST", "/api/acct/me", new JSONObject().put("token", u.token), u.token).getJSONObject("user").getString("rk");
        assertTrue(room.startsWith("u-"));
        User fan = user("Fan");
        Funds.coins(fan, 2);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "car").put("qty", 1).put("to", u.sid)
                .put("room", room).put("name", fan.name), fan.token);

        RoyalCtl.open();
        NPage p = act.npage;
        until("the race", () -> shown(p) && shows(p, "Royal Crown") && shows(p, "#1  🙂 Raja"), 10000);
        assertTrue(shows(p, "Next crowns in "));
        assertTrue(shows(p, "ID: " + u.uid));
        assertTrue(shows(p, "10 Lakh  ⭐"));
        assertTrue(shows(p, "Rank #1"));
        assertTrue(shows(p, "🎁 Rewards") && shows(p, "TOP 3"));
        assertEquals(1, texts(p, "Rank #").size());

        RoyalCtl.npAct("close");
        idle(300);
        assertTrue(!shown(p));
    }
}
