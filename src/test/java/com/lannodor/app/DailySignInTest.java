/*
 * Daily sign-in reward: the Home tasks button opens the seven-day card, the claim gives
 * today's coins on the server, the result shows, and back on the card the balance and the day
 * count have moved.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DailySignInTest extends HomeBase {
    @Test
    public void claimTodaysReward() throws Exception {
        User asha = person("Asha", "devAsha00001");
        signInApp(asha);
        peekClosed();

        click(icon(act.shell, "tasks"));
        until("seven-day card", () -> shown(act.signin) && shows(act.signin, "Sign in and get reward"), 10000);
        assertTrue(shows(act.signin, "You have signed in for 0 days continuously"));
        assertTrue(shows(act.signin, "Golden Star"));

        tap(act.signin, "Sign in and get reward");
        until("reward", () -> shows(act.signin, "Day 1 reward") && shows(act.signin, "+10000"), 10000);
        assertTrue(shows(act.signin, "Coins added to your wallet."));
        assertEquals(10000, http("GET", "/api/wallet", null, asha.token).getLong("diamonds"));

        tap(act.signin, "Great!");
        until("card again", () -> shows(act.signin, "You have signed in for 1 day continuously"), 10000);
        assertTrue(shows(act.signin, "Come back tomorrow"));
        assertTrue(shows(around(act.signin, "My Coins", 1), "10000"));
    }
}
