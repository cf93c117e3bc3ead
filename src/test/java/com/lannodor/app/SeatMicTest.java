/*
 * Sit, leave a seat, mic and speaker: a guest taps an empty seat; both the guest's screen
 * and the host's phone (through presence) see the guest on it with the mic on; the bar's mic and
 * speaker buttons switch them; tapping the own seat and choosing to leave frees it.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SeatMicTest extends RoomTest {
    @Test
    public void aGuestSitsTogglesMicAndSpeakerAndLeaves() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        seat("No.2").performClick();
        until("Bina on seat 2", () -> seat("Bina") != null && seat("No.2") == null, 4000);
        assertEquals(2, act.mySeatNow());
        until("the host's phone sees seat 2, mic on", () -> {
            JSONObject m = h.presence() == null ? null : h.member(myMemberId());
            return m != null && m.getInt("seat") == 2 && m.getInt("mic") == 1;
        }, 4000);
        NIcon mic = (NIcon) ((android.view.ViewGroup) keyed(act.roomBar, "bar:mic")).getChildAt(0);

        assertEquals(0xFFFFFFFF, color(mic));

        press(act.roomBar, "bar:mic");
        assertTrue(toasted("Mic muted"));
        assertEquals(0xFFFF6A6A, color(mic));
        until("the host's phone sees the mic off", () -> h.presence().toString().contains("\"mic\":0") && h.member(myMemberId()).getInt("mic") == 0, 4000);
        press(act.roomBar, "bar:mic");
        assertTrue(toasted("Mic on"));

        press(act.roomBar, "bar:spk");
        assertTrue(toasted("Speaker off"));
        NIcon spk = (NIcon) ((android.view.ViewGroup) keyed(act.roomBar, "bar:spk")).getChildAt(0);
        assertEquals(0xFFFF6A6A, color(spk));

        // the own seat's card offers to leave it
        seat("Bina").performClick();
        idle(500);
        tap(act.root, "Leave the seat");
        until("seat 2 free again", () -> seat("No.2") != null && act.mySeatNow() == 0, 4000);
        assertTrue(toasted("You left seat 2"));
        until("the host's phone sees the guest off the seat", () -> h.presence() != null && h.member(myMemberId()).getInt("seat") == 0, 4000);
    }
}
