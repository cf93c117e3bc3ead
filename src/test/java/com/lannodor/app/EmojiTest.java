/*
 * Emoji reactions: a seated guest opens the emoji sheet from the bar and picks one; it
 * plays over the guest's own seat and goes to the room as "#@EMO|seat|key|sender". An emoji the
 * host's phone sends from its seat plays over that seat on the guest's screen.
 */
package com.lannodor.app;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EmojiTest extends RoomSocialBase {
    /** The emoji overlay running over seat n, or null. */
    private View emo(int n) throws Exception {
        java.lang.reflect.Field f = NRoomSeats.class.getDeclaredField("emoV");
        f.setAccessible(true);
        View v = ((View[]) f.get(act.roomSeats))[n];
        return v != null && v.getParent() != null ? v : null;
    }

    @Test
    public void aSeatedGuestSendsAndSeesEmoji() throws Exception {
        Phone h = phone("Hari");
        h.seat = 2;
        h.host();
        User b = user("Bina");
        joinAs(b, h);
        seat("No.3").performClick();
        until("Bina on seat 3", () -> act.mySeatNow() == 3 && seat("Bina") != null, 5000);

        press(act.roomBar, "bar:emoji");
        until("the emoji sheet", () -> keyed(act.roomSheets, "emo:pick:laugh") != null, 3000);
        press(act.roomSheets, "emo:pick:laugh");
        until("laugh over my seat", () -> emo(3) != null, 3000);
        until("the emoji sent", () -> line(h.own, "#@EMO|") != null, 3000);
        assertEquals("#@EMO|3|laugh|" + RoomSend.rid(), line(h.own, "#@EMO|").getString("body"));
        assertNull(emo(2));

        until("Hari on seat 2", () -> seat("Hari") != null, 5000);
        say(h, h.own, "#@EMO|2|love|" + h.did);
        until("love over Hari's seat", () -> emo(2) != null, 5000);
        assertTrue(emo(2).isShown());
    }
}
