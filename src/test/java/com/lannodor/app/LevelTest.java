/*
 * Level rewards and privileges: Me › Level opens NLevel with the privileges and level gifts
 * of /api/level/priv and the EXP bar's progress; at level 2 the level-2 gift is ready, and
 * claiming it pays its coins on the server and shows it as received.
 */
package com.lannodor.app;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelTest extends AppTest {
    @Test
    public void aReadyLevelGiftIsClaimedOnceAndShowsReceived() throws Exception {
        User u = user("Lata");
        Funds.exp(u, 2);
        long before = http("GET", "/api/wallet", null, u.token).getLong("diamonds");
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Level");
        NLevel lv = find(act.shell, NLevel.class);
        until("the level gifts", () -> shown(lv) && shows(lv, "Level Gifts") && shows(lv, "2 level gifts"), 10000);
        assertTrue(shows(lv, "Level Privileges"));
        assertTrue("the EXP bar shows progress", find(lv, NLevel.Bar.class).pct > 0);

        tap(lv, "Claim");
        until("the claim", () -> "Received: 50000 coins".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("received", () -> shows(lv, "✔ Received"), 10000);
        assertEquals(before + 50000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));
    }
}
