/*
 * Moderation as the moderated guest meets it (RoomSig with ModCtl's keys, the numeric ID): the
 * owner's mute turns the seated guest's mic off and keeps it off; the owner's "#@OFF" takes the
 * guest off the seat.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModeratedGuestTest extends RoomSocialBase {
    @Test
    public void theOwnerMutesAndUnseatsTheGuest() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        joinAs(b, h);
        seat("No.3").performClick();
        until("Bina on seat 3", () -> act.mySeatNow() == 3, 5000);
        if (!act.myMicNow()) press(act.roomBar, "bar:mic");
        until("the mic on", () -> act.myMicNow(), 4000);

        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("mute", b.uid), h.u.token);
        say(h, h.own, "#@ST|||" + b.uid);
        until("muted by the owner", () -> toasted("The owner muted your mic") && !act.myMicNow(), 6000);
        press(act.roomBar, "bar:mic");
        assertTrue(toasted("The owner muted you"));
        assertFalse(act.myMicNow());

        say(h, h.own, "#@OFF|" + b.uid + "|");
        until("off the seat", () -> toasted("You were removed from the seat") && act.mySeatNow() == 0, 6000);
        until("the host's phone sees it", () -> h.presence() != null && h.member(myMemberId()).getInt("seat") == 0, 4000);
    }
}
