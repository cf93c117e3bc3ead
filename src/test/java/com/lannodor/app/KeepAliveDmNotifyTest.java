/*
 * While the user's room is live MainActivity starts KeepAliveService: its ongoing notification
 * shows, and its DmPoller turns a message that arrives while the app is in the background into a
 * tray notification named after the sender; tapping it brings MainActivity back on that chat.
 */
package com.lannodor.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepAliveDmNotifyTest extends AppTest {
    @Test
    public void aMessageInTheBackgroundIsNotifiedAndTheTapOpensTheChat() throws Exception {
        User a = user("Asha"), b = user("Bina");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), b.token);
        http("POST", "/api/dm/send", new JSONObject().put("to", a.sid).put("text", "Hi from yesterday"), b.token);
        shadowOf((Application) ctx()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        idle(300);
        signIn(a);
        until("the old message in the app", () -> act.shell.snap.toString().contains("Hi from yesterday"), 8000);

        RoomOpen.go("mine", null);
        until("my room open", RoomState::open, 5000);
        Intent svc = shadowOf(act.getApplication()).getNextStartedService();
        assertNotNull(svc);
        assertEquals(KeepAliveService.class.getName(), svc.getComponent().getClassName());
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class, svc).create().startCommand(0, 1);
        Notification live = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Room is live - tap to return", live.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        c.pause().stop();
        http("POST", "/api/dm/send", new JSONObject().put("to", a.sid).put("text", "See you in the room"), b.token);
        idle(1000);                 // the app's own loops run on in the background
        DmPoller.pass();            // one pass of the service's poll thread

        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification dm = null;
        for (StatusBarNotification n : nm.getActiveNotifications()) if (("m:" + b.sid).equals(n.getTag())) dm = n;
        assertNotNull("no tray notification for the message", dm);
        assertEquals("Bina", dm.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you in the room", dm.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(dm.getNotification().contentIntent).getSavedIntent();
        c.restart();
        c.newIntent(tap);
        c.resume();
        NChat chat = find(act.shell, NChat.class);
        until("the chat with Bina", () -> shown(chat) && shows(chat, "See you in the room") && shows(chat, "Hi from yesterday"), 5000);
        for (StatusBarNotification n : nm.getActiveNotifications()) assertTrue(n.getTag() == null);   // only the room's is left
        assertTrue(shown(act.shell));
        sc.destroy();
    }
}
