/*
 * Minimise and leave: in the owner's room the power button opens the exit sheet. Keep
 * shrinks the room to the floating bubble over the shell while the voice leg stays in the roster
 * and the room stays open on the server; a tap on the bubble brings the room back. Exit stops the voice leg (the audio routing and the keep-alive
 * service end with it) and closes the owner's room: the lobby drops it and a guest still in it is
 * refused.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MinimiseLeaveTest extends RoomTest {
    @Test
    public void keepShowsTheBubbleAndExitClosesTheRoom() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
        String code = RoomSend.room();
        Intent svc = shadowOf(act).getNextStartedService();
        assertNotNull("the room keeps the app alive", svc);
        assertEquals(KeepAliveService.class.getName(), svc.getComponent().getClassName());
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("the voice leg routes the audio", AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        Phone g = phone("Gita").join(code, null);

        press(act.roomTop, "exit");
        assertTrue(shows(act.roomSheets, "Keep"));
        tap(act.roomSheets, "Keep");
        idle(600);
        assertTrue(shown(act.roomBubble));
        assertTrue("the shell over the kept room", shown(act.shell));
        assertTrue(RoomState.open() && RoomState.kept());
        idle(5000);   // past the own-room keeper's 10 s step
        assertNotNull("still in the room while kept", g.presence() == null ? null : g.member(myMemberId()));
        assertNotNull("the kept room stays in the lobby", HostRoomTest.listed(http("GET", "/api/rooms", null, g.u.token), code));

        touch(act.roomBubble);

        until("the room back", () -> shown(act.roomTop), 3000);
        assertFalse(shown(act.roomBubble));

        press(act.roomTop, "exit");
        tap(act.roomSheets, "Exit");
        until("the room left", () -> !RoomState.open() && !shown(act.roomTop), 3000);
        assertFalse(act.nv.isActive());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        until("the room off the lobby", () -> HostRoomTest.listed(http("GET", "/api/rooms", null, g.u.token), code) == null, 4000);
        Object[] r = raw("POST", "/api/rooms/presence", new JSONObject().put("id", g.did).put("room", code), g.u.token);
        assertEquals(410, r[0]);
        assertNull(HostRoomTest.listed(http("GET", "/api/rooms", null, g.u.token), code));
        assertEquals(KeepAliveService.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
    }
}
