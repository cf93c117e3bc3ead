/*
 * The room's audience list: a guest taps the members count on the top bar and gets the
 * Room Member sheet from the stand-in's roster (/api/rooms/audience): the owner first, the seated
 * by seat, then the listeners with their IDs and the guest marked You. A listener's row opens
 * that person's card.
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AudienceTest extends RoomSocialBase {
    /** The row (clickable parent) that shows s in the sheet. */
    private View row(String s) {
        View v = texts(act.roomSheets, s).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    @Test
    public void aGuestListsTheAudienceAndOpensAListenersCard() throws Exception {
        Phone h = phone("Hari").host();
        Phone k = phone("Kiran");
        k.seat = 2;
        k.join(h.own, null);
        Phone g = phone("Gita").join(h.own, null);
        User b = user("Bina");
        joinAs(b, h);
        until("four in the room", () -> shows(act.roomTop, "\uD83D\uDC64 4"), 5000);

        press(act.roomTop, "people");
        until("the member list", () -> shows(act.roomSheets, "Room Member") && shows(act.roomSheets, "Gita")
                && shows(act.roomSheets, "ID " + g.u.uid), 6000);
        assertTrue(shows(row("Hari"), "Owner"));
        assertTrue(shows(row("Kiran"), "No.2"));
        assertTrue(shows(row("Bina"), "You"));
        ViewGroup list = (ViewGroup) row("Hari").getParent();
        assertTrue(list.indexOfChild(row("Hari")) < list.indexOfChild(row("Kiran")));
        assertTrue(list.indexOfChild(row("Kiran")) < list.indexOfChild(row("Gita")));

        row("Gita").performClick();
        idle(400);
        until("Gita's card", () -> shows(act.roomSheets, "ID:" + g.u.uid) && shows(act.roomSheets, "+ Follow"), 5000);
    }
}
