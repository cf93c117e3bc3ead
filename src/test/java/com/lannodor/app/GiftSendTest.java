/*
 * Send a gift: a guest with coins opens the gift sheet from the room bar, picks Rose, sets
 * the quantity to 7 in the quantity popup and sends it to the host. The room shows the gift line,
 * the sheet's balance drops by 7 × 1,000, and on the stand-in the guest's coins go down and the
 * host's diamonds (gems) go up by the same 7,000. A Rose is a small gift: it flies to the host's
 * seat, and the room gets the "#@GS" relay that shows the same flight on the other phones. Two
 * quick taps of 7 Hearts (35,000 each) then go out together: the second tap counts only itself
 * against the balance left after the first, so it is not refused.
 */
package com.lannodor.app;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiftSendTest extends GiftBase {
    @Test
    public void aGuestSendsSevenRosesToTheHost() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        long coins = Funds.coins(b, 1);
        joinAs(b, h);
        openGifts();
        assertTrue(shows(act.roomSheets, " " + coins));
        tap(act.roomSheets, "Rose");
        quantity(7);
        assertTrue(shows(act.roomSheets, "\u00D77  \u25B4"));
        tap(act.roomSheets, "Send");

        until("the gift line in the room", () -> shows(act.roomChat, "sent Rose to Hari \u00D77"), 6000);
        until("the sheet's balance", () -> shows(act.roomSheets, " " + (coins - 7000)), 4000);
        assertEquals(coins - 7000, wallet(b).getLong("diamonds"));
        assertEquals(7000, wallet(h.u).getLong("gems"));
        // a small gift flies to the seats: the room gets the relay for the other phones
        String[] gs = line(h.own, "#@GS|").getString("body").split("\\|", -1);
        assertEquals("rose", gs[2]);
        assertEquals("7", gs[4]);
        assertEquals("h", gs[6]);

        tap(act.roomSheets, "Heart");
        quantity(7);
        tap(act.roomSheets, "Send");
        // past the double-tap filter (320 ms), within the batch's 600 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        tap(act.roomSheets, "Send");
        until("both taps on the stand-in", () -> wallet(h.u).getLong("gems") == 7000 + 70000, 6000);
        assertFalse(toasted("Not enough coins"));
        assertEquals(coins - 77000, wallet(b).getLong("diamonds"));
    }
}
