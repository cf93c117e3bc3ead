/*
 * Phone log-in's refusals: NLogin's own check turns away an empty or short number and a short sign-up
 * password before any request; the stand-in turns away an unknown number, a wrong password and a
 * second sign-up with a registered number, and NLogin shows each answer on the password page
 * while the app stays signed out.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhoneLoginRefusalsTest extends AcctSteps {
    @Test
    public void badNumbersPasswordsAndARegisteredNumberAreRefusedOnScreen() throws Exception {
        User u = user("Kiran");
        launch();
        NLogin login = loginShown();

        // NLogin's own check: no number, then a short one; the phone page stays.
        toPhonePage(login);
        press(login, "Next");
        assertTrue(shows(login, "Enter a 10-digit phone number."));
        type(login, "Phone Number", "98765");
        press(login, "Next");
        assertTrue(shows(login, "Enter a 10-digit phone number."));
        assertFalse(shows(login, "Enter password"));
        press(login, "\u2039");

        // An unknown number.
        toPasswordPage(login, "9000000001");
        type(login, "Your password", "whatever");
        press(login, "Log in");
        until("unknown number", () -> shows(login, "No account with this number. Sign up first."), 5000);

        // A known number with a wrong password.
        press(login, "\u2039");
        toPasswordPage(login, u.phone);
        type(login, "Your password", u.pass + "x");
        press(login, "Log in");
        until("wrong password", () -> shows(login, "Wrong password."), 5000);

        // Sign-up: a short password is NLogin's own refusal; the registered number is the server's.
        press(login, "New here? Create account");
        type(login, "Display name", "Kiran Two");
        type(login, "At least 6 characters", "abc");
        press(login, "Create account");
        assertTrue(shows(login, "Password must be at least 6 characters."));
        type(login, "At least 6 characters", "abcdef");
        press(login, "Create account");
        until("registered number", () -> shows(login, "This number is already registered. Log in instead."), 5000);

        assertFalse(Account.loggedIn());
        assertFalse(shown(act.shell));
        assertTrue(shown(login));
        // The first account is untouched: its own password still logs in, under its own name.
        JSONObject r = http("POST", "/api/acct/login", new JSONObject().put("phone", u.phone).put("password", u.pass), null);
        assertEquals("Kiran", r.getJSONObject("user").getString("name"));
    }
}
