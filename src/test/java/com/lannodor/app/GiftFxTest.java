/*
 * Watching gift effects: the host's phone sends the guest a Gift Star (a video gift, framed)
 * and, half a second later, a Lion King (an SVGA gift), each with its chat line, then posts a lucky
 * hit. The guest's screen shows the gift ribbons, plays the video on the gift stage and queues the
 * Lion behind it; when the video ends the Lion starts on the SVGA player, whose stand-in cannot
 * parse it, so the play ends and the stage is free again. The lucky hit shows its pill; the guest's
 * diamonds went up by both gifts. A small gift of another sender comes as the "#@GS" seat relay
 * and flies to the guest's seat.
 */
package com.lannodor.app;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GiftFxTest extends GiftBase {
    @Test
    public void theGuestSeesTheVideoThenTheQueuedSvgaAndALuckyHit() throws Exception {
        Phone h = phone("Hari").host();
        String key = star(h.u, "Hari Star");
        User b = user("Bina");
        joinAs(b, h);

        give(h, h.own, key, "Hari Star", 1, b);
        until("the video gift on the stage", () -> shown(act.giftVid), 8000);
        assertTrue(shows(act.roomFx, "Hari \u00D7 1"));
        assertTrue("a Gift Star plays in its frame", shown(find(act.giftVid, RoyalFrameView.class)));
        sleep(600);
        give(h, h.own, "lion", "Lion King", 1, b);
        until("the Lion's line", () -> shows(act.roomChat, "sent Lion King to Bina \u00D71"), 6000);
        idle(500);
        assertTrue(shown(act.giftVid));
        assertFalse("the Lion waits for the stage", shown(act.giftSvga));

        act.giftVid.stopNow();
        until("the Lion on the SVGA player", () -> shown(act.giftSvga), 3000);
        until("the SVGA play over", () -> !shown(act.giftSvga) && !shown(act.giftVid), 3000);

        say(h, h.own, "#@LK|" + h.did + "|Hari|10|100000");
        until("the lucky pill", () -> shows(act.roomFx, "x10") && shows(act.roomFx, "Hari won"), 4000);
        assertEquals(3000000, wallet(b).getLong("gems"));

        // another sender's small gift arrives as the seat relay: three Roses fly from the host's
        // seat to the guest's
        seat("No.1").performClick();
        until("Bina on seat 1", () -> seat("Bina") != null, 4000);
        say(h, h.own, "#@GS|ab12|rose|\uD83C\uDF39|3|h|1");
        until("the Roses flying", () -> shows(act.roomFx, "\u00D73") && shows(act.roomFx, "\uD83C\uDF39"), 4000);
    }
}
