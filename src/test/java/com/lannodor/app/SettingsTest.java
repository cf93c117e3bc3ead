/*
 * The Settings page (SetCtl.open("settings") from the Me row): the push switch starts on
 * and turns the background alerts off; "Messages Permission" publishes who may message me, which
 * the server then enforces on another user; Clean Cache empties the media cache; Log out signs
 * the account out and shows the sign-in screen.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends SocialBase {
    @Test
    public void pushMessagePermissionCacheAndLogOut() throws Exception {
        User me = person("Asha");
        User other = person("Kabir");
        NMe page = meTab(me);
        tapExact(page, "Settings");
        NPage set = act.npage;
        until("settings", () -> set.showing() && shows(set, "Push Notification") && button(set, "On") != null, 10000);
        // The push row's button reads "On" at first; tapping it must flip the label to "Off" and
        // turn off both SetCtl.pushOn and PushNotif.want.
        assertTrue(PushNotif.want());

        button(set, "On").performClick();
        until("push off", () -> button(set, "Off") != null, 10000);
        assertFalse(SetCtl.pushOn());
        assertFalse(PushNotif.want());

        tapExact(set, "Messages Permission");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until("permission shown", () -> shows(set, "People I follow"), 10000);
        until("permission published", () -> http("GET", "/api/msgperm?u=" + me.sid, null, null).getInt("p") == 1, 10000);
        // raw returns the status and body without failing on errors, so Kabir's message to Asha
        // can be checked for the server's 403 under her new setting.
        Object[] refused = raw("POST", "/api/dm/send", new JSONObject().put("to", me.sid).put("text", "hi"), other.token);
        assertEquals(403, refused[0]);

        // A 4096-byte file under vrcache/photos gives the cache something to count, so the later
        // total of 0 shows that Clean Cache removed it.
        java.io.File photos = new java.io.File(act.getFilesDir(), "vrcache/photos");
        photos.mkdirs();
        java.nio.file.Files.write(new java.io.File(photos, "kept.jpg").toPath(), new byte[4096]);
        assertTrue(act.cache.totalBytes() >= 4096);
        tapExact(set, "Clean Cache");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("cache cleared", () -> "Cache cleared".equals(toast()), 10000);
        assertEquals(0, act.cache.totalBytes());

        tapExact(set, "Log out");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-in view is looked up at once, while the wait below holds until it is shown with
        // its Google button.
        NLogin login = find(act.root, NLogin.class);
        until("sign-in screen", () -> shown(login) && shows(login, "Sign in with Google"), 10000);
        // After logging out, the account is signed out, the shell is hidden and the Settings page
        // is closed.
        assertFalse(Account.loggedIn());
        assertFalse(shown(act.shell));
        assertFalse(set.showing());
    }
}
