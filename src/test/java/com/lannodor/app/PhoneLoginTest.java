/*
 * Log-in: an account made on the stand-in (as on another phone) logs in through NLogin's
 * phone and password pages; Account.login and the sid binding run and the shell shows, its Me tab
 * with the account's name. The account already has a gender and an age, so no onboarding opens.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhoneLoginTest extends AcctSteps {
    @Test
    public void aKnownNumberLogsInAndTheShellShows() throws Exception {
        User u = returning("Meera");
        launch();
        logIn(u);

        assertTrue(Account.loggedIn());
        assertEquals(u.sid, Api.sid());
        press(act.shell, "Me");
        until("the Me tab with the name", () -> shows(act.shell, "Meera"), 3000);
        idle(2500);
        assertFalse(shown(find(act.root, NOnboard.class)));
    }
}
