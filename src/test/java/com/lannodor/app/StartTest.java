/*
 * The app's start with no saved account: the sign-in screen (NLogin's landing page) shows.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void withNoAccountTheSignInScreenShows() throws Exception {
        launch();
        NLogin login = find(act.root, NLogin.class);
        until("sign-in screen", () -> shown(login), 5000);
        assertTrue(shows(login, "Sign in with Google"));
        assertFalse(shown(act.shell));
    }
}
