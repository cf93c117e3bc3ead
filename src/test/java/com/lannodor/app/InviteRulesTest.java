/*
 * The rules under invites: an empty code is refused with the app's own toast, my own code and an
 * unknown one with the server's reason, and nothing is bound; with nothing earned there is nothing
 * to withdraw; an invite link opened later binds its code quietly.
 */
package com.lannodor.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class InviteRulesTest extends AppTest {
    @Test
    public void badCodesAreRefusedAndALinkBindsQuietly() throws Exception {
        User u = user("Uma");
        User inviter = user("Arun");
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Invite Friends");
        NInvPage p = act.invPage;
        until("the invite page", () -> shown(p) && shows(p, "Got an invite code?"), 10000);
        EditText code = find(p, EditText.class);

        code.setText("");
        tap(p, "Submit");
        idle(100);
        assertEquals("Enter the invite code", ShadowToast.getTextOfLatestToast());
        code.setText(u.uid);
        tap(p, "Submit");
        until("own code", () -> "You cannot use your own invite code".equals(ShadowToast.getTextOfLatestToast()), 10000);
        code.setText("99999999");
        tap(p, "Submit");
        until("unknown code", () -> "This invite code is not valid".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("", http("GET", "/api/invite", null, u.token).getString("by"));

        tap(p, "My Invites");
        idle(100);
        tap(p, "Withdraw");
        idle(100);
        assertEquals("Nothing to withdraw yet", ShadowToast.getTextOfLatestToast());

        act.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(InvCtl.link(inviter.uid))));
        until("quiet bind", () -> "Invite reward activated! Invited by Arun".equals(ShadowToast.getTextOfLatestToast()), 10000);
        tap(p, "Get Coins");
        until("the inviter note", () -> shows(p, "You were invited by Arun"), 10000);
        assertEquals("Arun", http("GET", "/api/invite", null, u.token).getString("by"));
    }
}
