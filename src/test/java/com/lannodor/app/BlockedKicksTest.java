/*
 * The blocked list and kick history of the owner's settings: the owner blocks one guest
 * and kicks another from their cards. Settings counts one blocked and two kicked; Kick History
 * lists both from the stand-in (/api/rooms/kicks) with who removed them; Blocked List lists the
 * blocked guest, and Unblock takes them off it.
 */
package com.lannodor.app;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BlockedKicksTest extends RoomSocialBase {
    private void remove(String name, String uid, String how, String told) throws Exception {
        seat(name).performClick();
        until(name + "'s card", () -> shows(act.roomSheets, "ID:" + uid), 5000);
        tap(act.roomSheets, how);
        until(name + " " + how, () -> toasted(told), 3000);
        until(name + " off the seats", () -> seat(name) == null, 6000);
    }

    /** The settings row whose title is title, as a view. */
    private View row(String title) {
        View v = texts(act.roomSet, title).get(0);
        return (View) v.getParent();
    }

    @Test
    public void theOwnerBlocksKicksAndUnblocks() throws Exception {
        User a = user("Asha");
        hostMyRoom(a);
        String code = RoomSend.room();
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(code, null);
        Phone k = phone("Kiran");
        k.seat = 3;
        k.join(code, null);
        until("both seated", () -> seat("Gita") != null && seat("Kiran") != null, 6000);
        remove("Gita", g.u.uid, "Block", "Gita was blocked from the room");
        g.quiet();
        remove("Kiran", k.u.uid, "Kick", "Kiran was removed from the room for 3 hours");
        k.quiet();

        press(act.roomTop, "settings");
        until("the counts on the settings sheet", () -> shown(act.roomSet) && shows(row("Blocked List"), "1")
                && shows(row("Kick History"), "2"), 6000);

        tap(act.roomSet, "Kick History");
        until("the kick history", () -> shows(act.roomSet, "Gita") && shows(act.roomSet, "Kiran"), 3000);
        assertTrue(shows(act.roomSet, "ID: " + g.u.uid));
        assertTrue(texts(act.roomSet, "Kicked by Owner (Asha)").size() == 2);
        press(act.roomSet, "rs:back");
        until("back on the settings", () -> shows(act.roomSet, "Blocked List"), 2000);

        tap(act.roomSet, "Blocked List");
        until("the blocked list", () -> shows(act.roomSet, "Gita") && shows(act.roomSet, "Unblock"), 3000);
        assertFalse(shows(act.roomSet, "Kiran"));
        tap(act.roomSet, "Unblock");
        idle(300);
        assertTrue(toasted("Unblocked - can join the room again"));
        until("nobody blocked", () -> shows(act.roomSet, "No one is blocked"), 2000);
    }
}
