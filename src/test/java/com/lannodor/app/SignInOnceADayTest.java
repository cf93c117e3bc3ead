/*
 * The once-a-day rule of the sign-in reward: when today was already claimed (here from the same
 * account on another phone) while the card still offers it, the claim comes back as already
 * claimed, which the card shows with the server's message and its claimed state; a second tap while
 * the first claim is out sends nothing, and no coins are added twice.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInOnceADayTest extends HomeBase {
    @Test
    public void aSecondClaimTheSameDayIsAlreadyClaimed() throws Exception {
        User asha = person("Asha", "devAsha00001");
        signInApp(asha);
        peekClosed();
        click(icon(act.shell, "tasks"));
        until("seven-day card", () -> shows(act.signin, "Sign in and get reward"), 10000);

        http("POST", "/api/signin/claim", new JSONObject(), asha.token);
        assertEquals(10000, http("GET", "/api/wallet", null, asha.token).getLong("diamonds"));

        SignCtl.tap("go", "");
        SignCtl.tap("go", "");
        until("already claimed", () -> "You have already signed in today".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("claimed card", () -> shows(act.signin, "Come back tomorrow")
                && shows(act.signin, "You have signed in for 1 day continuously"), 10000);
        assertFalse(shows(act.signin, "Day 1 reward"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(10000, http("GET", "/api/wallet", null, asha.token).getLong("diamonds"));

        SignCtl.tap("x", "");
        idle(800);
        click(icon(act.shell, "tasks"));
        until("card reopened claimed", () -> shown(act.signin) && shows(act.signin, "Come back tomorrow"), 10000);
        assertTrue(!shows(act.signin, "Sign in and get reward"));
    }

}
