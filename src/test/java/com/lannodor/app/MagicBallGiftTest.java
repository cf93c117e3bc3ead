/*
 * A gift sent from the Magic Ball: the owner opens the room header's mini-orb, and the daily task "Send
 * gift once." leads to the gift sheet ("Go finish"); a Rose from there reaches the guest on seat 2.
 * A second Rose to her counts as a gift sent, not as a new recipient or a new gifting user.
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagicBallGiftTest extends GiftBase {
    /** The first shown view under v whose click listener is of type c. */
    static View clicking(View v, Class<?> c) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (c.isInstance(shadowOf(v).getOnClickListener())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View x = clicking(((ViewGroup) v).getChildAt(i), c);
                if (x != null) return x;
            }
        return null;
    }

    @Test
    public void theGiftTaskOpensTheGiftSheet() throws Exception {
        User a = user("Asha");
        Funds.coins(a, 1);
        hostMyRoom(a);
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(RoomSend.room(), null);
        until("Gita on seat 2", () -> seat("Gita") != null, 6000);

        until("the mini-orb", () -> clicking(act.roomTop, NRoomTop.MbTap.class) != null, 5000);
        clicking(act.roomTop, NRoomTop.MbTap.class).performClick();
        until("the Magic Ball's tasks", () -> shows(act.root, "Send gift once."), 6000);
        View row = (View) exact(act.root, "Send gift once.").getParent().getParent();
        TextView go = texts(row, "Go finish").get(0);
        go.performClick();
        until("the gift sheet", () -> GiftCtl.isOpen() && shows(act.roomSheets, "Send") && !shows(act.roomSheets, "\u2026"), 5000);
        tap(act.roomSheets, "Rose");
        tap(act.roomSheets, "Send");
        until("the gift line to Gita", () -> shows(act.roomChat, "sent Rose to Gita \u00D71"), 6000);
        assertEquals(1000, wallet(g.u).getLong("gems"));
        assertTrue(shows(act.roomSheets, " 99000"));

        // a second Rose to Gita is one more gift, but no new recipient and no new gifting user
        tap(act.roomSheets, "Send");
        until("the second Rose", () -> MagicBallTest.task("g10") == 2, 6000);
        assertEquals(1, MagicBallTest.task("g3n"));
        assertEquals(1, MagicBallTest.task("g5u"));
    }
}
