/*
 * The background poller's cursor rules: a message the user already saw in the app is never
 * notified, while several new messages from one sender make one notification with their count and
 * the newest text; a pass after that finds nothing new, so nothing is notified twice; coming back
 * to the app clears the tray.
 */
package com.lannodor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DmPollerRulesTest extends MsgAreaTest {
    @Test
    public void seenMessagesStayQuietAndNewOnesAreNotifiedOnce() throws Exception {
        User a = user("Asha"), b = user("Bina");
        mutual(a, b);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        idle(300);
        signIn(a);
        dm(b, a, "Seen in the app");
        until("the message in the app", () -> act.shell.snap.toString().contains("Seen in the app"), 8000);
        RoomOpen.go("mine", null);
        until("my room", RoomState::open, 8000);
        Intent svc = shadowOf(act.getApplication()).getNextStartedService();

        c.pause().stop();
        dm(b, a, "One");
        dm(b, a, "Two");
        idle(500);
        // The service comes up with the app in the background: its poller's first pass tells.
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class, svc).create().startCommand(0, 1);
        until("the notification", () -> tray("m:" + b.sid) != null, 8000);
        StatusBarNotification n = tray("m:" + b.sid);
        assertEquals("Bina (2)", n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Two", n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("m:" + b.sid, PushNotif.ID);
        DmPoller.pass();
        assertNull(tray("m:" + b.sid));

        dm(b, a, "Three");
        DmPoller.pass();
        assertEquals("Bina", tray("m:" + b.sid).getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        c.restart().resume();
        assertNull(tray("m:" + b.sid));
        sc.destroy();
    }
}
