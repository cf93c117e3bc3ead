/*
 * Contribution ranking: two phones send gifts in the host's room and a third sends one
 * outside any room; the trophy on the room's top bar opens the Contribution sheet, whose daily and
 * weekly rankings list the room's senders by the coins they sent there (the biggest on the podium),
 * with the host's own row at the bottom; tapping a sender opens that person's card.
 */
package com.lannodor.app;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContributionTest extends FunRoom {
    /** The index of the first shown text equal to s among all texts under the sheet. */
    static int at(android.view.View v, String s) {
        List<TextView> all = texts(v, "");
        for (int i = 0; i < all.size(); i++) if (all.get(i).getText().toString().equals(s)) return i;
        return -1;
    }

    @Test
    public void theTrophyRanksTheRoomsSenders() throws Exception {
        User a = user("Asha");
        String room = hostOwn(a);
        User g = user("Gita"), h = user("Hema"), r = user("Ravi");
        Funds.coins(g, 2);
        Funds.coins(h, 2);
        Funds.coins(r, 2);
        gift(g, a.sid, "rose", 3, room, "");
        gift(h, a.sid, "rose", 5, room, "");
        gift(r, a.sid, "rose", 9, "", "");

        press(act.roomTop, "trophy");
        until("the daily ranking", () -> ContribCtl.isOpen() && shows(act.roomSheets, "Contribution") && shows(act.roomSheets, "Gita"), 6000);
        assertTrue(at(act.roomSheets, "Hema") < at(act.roomSheets, "Gita"));
        assertTrue(shows(act.roomSheets, "🪙 5K") && shows(act.roomSheets, "🪙 3K"));
        assertFalse("a gift outside the room does not count", shows(act.roomSheets, "Ravi"));
        assertTrue(at(act.roomSheets, "Asha") > at(act.roomSheets, "Gita"));

        tap(act.roomSheets, "Weekly");
        until("the weekly ranking", () -> shows(act.roomSheets, "Time period") && shows(act.roomSheets, "Gita") && shows(act.roomSheets, "🪙 5K"), 6000);

        tap(act.roomSheets, "Gita");
        until("Gita's card", () -> !ContribCtl.isOpen() && shows(act.root, "ID:" + g.uid), 6000);
    }
}
