/*
 * Job 1, log-in: an account made on the stand-in (as on another phone) logs in through NLogin's
 * phone and password pages; Account.login and the sid binding run and the shell shows, its Me tab
 * with the account's name.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhoneLoginTest extends AcctSteps {
    @Test
    public void aKnownNumberLogsInAndTheShellShows() throws Exception {
        User u = user("Meera");
        launch();
        NLogin login = loginShown();
        toPasswordPage(login, u.phone);
        type(login, "Your password", u.pass);
        press(login, "Log in");
        untilShell(login);

        assertTrue(Account.loggedIn());
        assertEquals(u.sid, Api.sid());
        press(act.shell, "Me");
        until("the Me tab with the name", () -> shows(act.shell, "Meera"), 3000);
    }
}
