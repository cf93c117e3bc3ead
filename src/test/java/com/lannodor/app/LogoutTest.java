/*
 * Log out: signed in through NLogin, the user taps (through the window, so the shell must be on
 * top) Me → Settings (SetCtl's page in NPage), then "Log out", and confirms; SetCtl.logout runs Account.logout, drops the saved account and shell, and NLogin shows.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends AcctSteps {
    @Test
    public void logOutFromSettingsShowsSignInAgain() throws Exception {
        User u = returning("Tara");
        launch();
        logIn(u);
        touchPast(act.shell, "Me");
        until("Me tab", () -> shows(act.shell, "Settings"), 3000);
        touchPast(act.shell, "Settings");
        until("Settings page", () -> shown(act.npage) && shows(act.npage, "Log out"), 3000);
        touchPast(act.npage, "Log out");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        NLogin login = loginShown();
        assertTrue(shows(login, "Sign in with Google"));
        assertFalse(shown(act.shell));
        assertFalse(shown(act.npage));
        assertFalse(Account.loggedIn());
        assertEquals("", Api.sid());
        assertEquals("", ctx().getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE).getString("tok", "x"));
    }
}
