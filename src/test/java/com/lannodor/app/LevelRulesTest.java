/*
 * The rules under level rewards: each pays once. A level gift or milestone already claimed from
 * another phone is refused by the server and then shows as claimed (the milestone's "already"
 * answer counts as claimed, its coins are not paid twice); a milestone above the user's level is
 * refused before any request.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelRulesTest extends AppTest {
    @Test
    public void aRewardPaysOnceAndLockedOnesAreRefused() throws Exception {
        User u = user("Gopal");
        Funds.exp(u, 2);
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Level");
        NLevel lv = find(act.shell, NLevel.class);
        until("the level gifts", () -> shown(lv) && shows(lv, "2 level gifts") && shows(lv, "Claim"), 10000);
        assertTrue(shows(lv, "🔒 Not unlocked"));
        idle(300);
        assertFalse(LevelData.has(2));

        // claimed meanwhile on another phone
        http("POST", "/api/level/claim2", new JSONObject().put("n", 2), u.token);
        http("POST", "/api/level/claim", new JSONObject().put("n", 2), u.token);
        long coins = http("GET", "/api/wallet", null, u.token).getLong("diamonds");

        tap(lv, "Claim");
        until("the refusal", () -> "Already received".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("received", () -> shows(lv, "✔ Received"), 10000);

        lv.claim(2);
        until("the milestone claimed", () -> LevelData.has(2), 10000);
        idle(200);
        JSONArray rw = act.shell.snap.getJSONObject("lvp").getJSONArray("rw");
        assertEquals(2, rw.getJSONObject(0).getInt("n"));
        assertEquals("done", rw.getJSONObject(0).getString("st"));
        assertEquals("Already received", ShadowToast.getTextOfLatestToast());
        assertEquals(coins, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));

        lv.claim(4);
        idle(100);
        assertEquals("Not unlocked yet.", ShadowToast.getTextOfLatestToast());
        assertFalse(LevelData.has(4));
    }
}
