/*
 * While the user's room is live MainActivity starts KeepAliveService: its ongoing notification
 * shows, and its DmPoller turns a message that arrives while the app is in the background (here the
 * first message the account ever gets) into a tray notification named after the sender; tapping
 * it brings MainActivity back on that chat.
 */
package com.lannodor.app;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepAliveDmNotifyTest extends MsgAreaTest {
    @Test
    public void aMessageInTheBackgroundIsNotifiedAndTheTapOpensTheChat() throws Exception {
        User a = user("Asha"), b = user("Bina");
        mutual(a, b);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        idle(300);
        signIn(a);

        RoomOpen.go("mine", null);
        until("my room open", RoomState::open, 5000);
        Intent svc = shadowOf(act.getApplication()).getNextStartedService();
        assertNotNull(svc);
        assertEquals(KeepAliveService.class.getName(), svc.getComponent().getClassName());
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class, svc).create().startCommand(0, 1);
        Notification live = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Room is live - tap to return", live.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        until("the poller's first pass", MsgAreaTest::pollerAsleep, 8000);

        c.pause().stop();
        dm(b, a, "See you in the room");
        idle(1000);                 // the app's own loops run on in the background
        DmPoller.pass();            // one pass of the service's poll thread

        StatusBarNotification dm = tray("m:" + b.sid);
        assertNotNull("no tray notification for the message", dm);
        assertEquals("Bina", dm.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you in the room", dm.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(dm.getNotification().contentIntent).getSavedIntent();
        c.restart();
        c.newIntent(tap);
        c.resume();
        NChat chat = find(act.shell, NChat.class);
        until("the chat with Bina", () -> shown(chat) && shows(chat, "See you in the room"), 15000);
        assertNull(tray("m:" + b.sid));
        assertTrue(shown(act.shell));
        sc.destroy();
    }
}
