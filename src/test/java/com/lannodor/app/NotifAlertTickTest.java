/*
 * NtCtl's notification tick: the app started again from a saved session asks for the notification
 * permission once it is signed in with the push switch on; granted, and with the app in the
 * background, its poll finds the follow that came in meanwhile and posts one tray notification for
 * it; tapping it brings MainActivity back on the Followers list. A sign-in with the switch off asks
 * nothing.
 */
package com.lannodor.app;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotifAlertTickTest extends MsgAreaTest {
    @Test
    public void aNewFollowerIsNotifiedFromTheBackgroundTick() throws Exception {
        User a = user("Asha"), b = user("Bina");
        // What the last session left: the account, its session, its cached notification lists and
        // the newest notification ids already announced (none yet).
        Context c0 = ctx();
        c0.getSharedPreferences("lannodor_acct", 0).edit().putString("tok", a.token).putString("ph", a.phone).commit();
        c0.getSharedPreferences("lannodor_api", 0).edit().putString("sid", a.sid).commit();
        c0.getSharedPreferences("lannodor_notif", 0).edit().putString("sid", a.sid)
                .putString("ids", "{\"comment\":[],\"like\":[],\"follow\":[]}").putString("ms", "[]").commit();
        c0.getSharedPreferences("lannodor_ntpush", 0).edit()
                .putString("s_" + a.sid, "{\"comments\":0,\"likes\":0,\"followers\":0}").commit();
        shadowOf((Application) c0).denyPermissions("android.permission.POST_NOTIFICATIONS");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        until("the permission asked", () -> shadowOf(act).getLastRequestedPermission() != null, 5000);
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals("[android.permission.POST_NOTIFICATIONS]", Arrays.toString(asked.requestedPermissions));
        shadowOf((Application) c0).grantPermissions("android.permission.POST_NOTIFICATIONS");
        c.pause().stop();
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "follow").put("to", a.sid), b.token);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NtCtl.FIRST + 100));

        until("the follower notification", () -> tray("nt:followers") != null, 8000);
        Notification n = tray("nt:followers").getNotification();
        assertEquals("New follower", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bina started following you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        c.restart();
        c.newIntent(tap);
        c.resume();
        NNotifs list = find(act.shell, NNotifs.class);
        until("the Followers list", () -> shown(list) && shows(list, "Bina started following you"), 5000);
        assertTrue(showsExact(list, "Follow back"));
        assertNull(tray("nt:followers"));

        // Signed in again with the switch off and no permission: nothing is asked.
        shadowOf((Application) c0).denyPermissions("android.permission.POST_NOTIFICATIONS");
        c0.getSharedPreferences("lannodor_set", 0).edit().putBoolean("push", false).commit();
        signIn(a);
        idle(500);
        assertSame(asked, shadowOf(act).getLastRequestedPermission());
    }
}
