/*
 * The number of mics: from the room settings the owner opens the Number of Mic page and
 * chooses 12; the seat grid grows to 12 seats, the stand-in's room config says 12, and a guest's
 * phone may now take seat 10 but not seat 13.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MicNumTest extends RoomTest {
    @Test
    public void theOwnerSwitchesTo12Mics() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
        String code = RoomSend.room();
        assertTrue(seat("No.8") != null && seat("No.9") == null);

        press(act.roomTop, "settings");
        until("room settings", () -> shows(act.roomSet, "Number of Mic"), 3000);
        tap(act.roomSet, "Number of Mic");
        NMicNum page = find(act.root, NMicNum.class);
        until("the mic page", () -> shown(page), 3000);
        tap(page, "12 people");
        tap(page, "Use 12 mics");
        idle(300);
        assertTrue(toasted("12 mics in use"));
        assertFalse(shown(page));
        until("12 seats", () -> seat("No.12") != null, 3000);
        until("the stand-in's config", () -> http("GET", "/api/rooms/config?room=" + code, null, null).getInt("seats") == 12, 4000);

        Phone g = phone("Gita").join(code, null);
        g.seat = 10;
        assertFalse(g.presence().has("seat_err"));
        g.seat = 13;
        assertEquals("cap:13", g.presence().getString("seat_err"));
    }
}
