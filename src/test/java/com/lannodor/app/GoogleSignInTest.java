/*
 * A finger on "Sign in with Google" on NLogin's landing page (the touch goes through the
 * window, so nothing above the sign-in screen may take it) asks the stand-in for the client id
 * (/api/acct/gcfg) and hands it to GoogleAuth.pick; the device's Google account answers with an ID
 * token, which /api/acct/gtoken turns into a new account: the shell shows and onboarding opens, as
 * after a phone sign-up. After log-out, the same tap signs the same account in again, with no
 * onboarding this time.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class GoogleSignInTest extends AcctSteps {
    @Test
    public void googleSignsANewAccountInAndTheSameOneAgainAfterLogOut() throws Exception {
        launch();
        NLogin login = loginShown();
        touch(login, "Sign in with Google");
        untilShell(login);
        String uid = Account.profile().optString("uid");

        NOnboard onb = find(act.root, NOnboard.class);
        until("onboarding", () -> shown(onb) && shows(onb, "Add your photo"), 8000);
        touchPast(onb, "Skip");
        touchPast(onb, "Next");
        touchPast(onb, "Next");
        touchPast(onb, "Female");
        touchPast(onb, "Next");
        touchPast(onb, "Done");
        until("the answers saved", () -> "Female".equals(http("POST", "/api/acct/me",
                new JSONObject().put("token", Account.token()), null).getJSONObject("user").optString("gender")), 5000);

        SetCtl.logout();
        loginShown();
        touch(login, "Sign in with Google");
        untilShell(login);
        assertEquals(uid, Account.profile().optString("uid"));
        idle(4000);
        assertFalse(shown(onb));
    }
}
