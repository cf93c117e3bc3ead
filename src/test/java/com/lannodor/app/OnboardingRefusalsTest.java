/*
 * Onboarding's refusals: NOnboard will not leave the name step with an empty name, nor the gender step
 * with no gender chosen (each says why), and nothing is saved while it refuses. The wizard opens
 * here for an account signed in without gender and age.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OnboardingRefusalsTest extends AcctSteps {
    @Test
    public void anEmptyNameAndNoGenderAreRefused() throws Exception {
        User u = user("Neel");
        launch();
        signIn(u);
        final NOnboard onb = find(act.root, NOnboard.class);
        until("onboarding", () -> shown(onb) && shows(onb, "Add your photo"), 8000);

        press(onb, "Skip");
        assertTrue(shows(onb, "What's your name?"));
        type(onb, "Your name", "   ");
        press(onb, "Next");
        idle(100);
        assertEquals("Please write your name", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(onb, "What's your name?"));

        type(onb, "Your name", "Neel S");
        press(onb, "Next");
        press(onb, "Next");
        assertTrue(shows(onb, "Your gender"));
        press(onb, "Next");
        idle(100);
        assertEquals("Please choose Male or Female", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(onb, "Your gender"));
        assertTrue(shown(onb));

        JSONObject me = http("POST", "/api/acct/me", new JSONObject().put("token", u.token), null).getJSONObject("user");
        assertEquals("Neel", me.getString("name"));
        assertEquals("", me.getString("gender"));
        assertEquals(0, me.getInt("age"));
    }
}
