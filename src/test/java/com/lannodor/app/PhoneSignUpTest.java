/*
 * Sign-up: a new number goes through NLogin's landing, phone and password pages in
 * create-account mode; Account.signup and the sid binding run against the stand-in and the shell
 * shows. The stand-in then holds the account: the same number and password log in there.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhoneSignUpTest extends AcctSteps {
    @Test
    public void aNewNumberSignsUpAndTheShellShows() throws Exception {
        launch();
        NLogin login = loginShown();
        toPasswordPage(login, "9123456780");
        press(login, "New here? Create account");
        type(login, "Display name", "Ravi");
        type(login, "At least 6 characters", "secret1");
        press(login, "Create account");
        untilShell(login);

        assertTrue(Account.loggedIn());
        assertEquals("9123456780", Account.phone());
        JSONObject r = http("POST", "/api/acct/login", new JSONObject().put("phone", Account.phone()).put("password", "secret1"), null);
        assertEquals("Ravi", r.getJSONObject("user").getString("name"));
        assertEquals(Api.sid(), r.getJSONObject("user").getString("sid"));
    }
}
