/*
 * Invite friends: Me › Invite Friends shows my invite code (copied to the clipboard, shared
 * with the invite card), binds the code of the friend who invited me, and under My Invites shows
 * what a friend who used my code earned me, which Withdraw moves to my wallet.
 */
package com.lannodor.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends AppTest {
    @Test
    public void myCodeIsSharedAnInviterIsBoundAndEarningsAreWithdrawn() throws Exception {
        User u = user("Nila");
        User inviter = user("Arun");
        User friend = user("Bala");
        // Bala binds my code before the app starts, so My Invites already has earnings to show and
        // withdraw.
        http("POST", "/api/invite/bind", new org.json.JSONObject().put("code", u.uid), friend.token);
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Invite Friends");
        NInvPage p = act.invPage;
        // The code on the page is my uid.
        until("the invite page", () -> shown(p) && shows(p, "My invite code") && shows(p, u.uid), 10000);

        tap(p, "Copy");
        assertEquals("Invite code copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts that same uid on the clipboard.
        assertEquals(u.uid, cm.getPrimaryClip().getItemAt(0).getText().toString());
        tap(p, "Invite friends to get coins");
        // The share goes through a chooser, so the started activity's intent carries the real
        // share intent in EXTRA_INTENT.
        Intent ch = shadowOf(act).getNextStartedActivity();
        Intent share = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("(Invite Code: " + u.uid + ")"));
        Uri card = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The invite card travels as a content URI under the app's share authority, not as a file
        // path.
        assertEquals(Uri.parse("content://" + MainActivity.SHARE_AUTH + "/invite_share.png"), card);

        // An inviter's code is their uid, just as mine is.
        find(p, EditText.class).setText(inviter.uid);
        tap(p, "Submit");
        until("bound", () -> "Done! You were invited by Arun".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("the inviter note", () -> shows(p, "You were invited by Arun"), 10000);
        // Right after binding, the wallet reads 1,000,000 diamonds, the base for the sum checked
        // after Withdraw.
        assertEquals(1000000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));

        tap(p, "My Invites");
        until("my invites", () -> shows(p, "🪙 1500000") && shows(p, "Bala"), 10000);
        tap(p, "Withdraw");
        until("withdrawn", () -> "+1500000 coins added to your wallet".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Once Withdraw succeeds, the shown earnings drop to zero.
        until("nothing left", () -> shows(p, "🪙 0"), 10000);
        // 1,000,000 before plus the 1,500,000 withdrawn gives 2,500,000.
        assertEquals(2500000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));
    }
}
