/*
 * PK battle: the host starts a 10-minute PK from the room menu; the PK bar counts down and
 * scores the gifts other phones send to the red and the blue side; the bar's crown opens PK King,
 * where this week's supporters and rooms are ranked by their PK coins; the host ends the PK from the
 * bar and the result card names the winner with the final scores.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PkTest extends FunRoom {
    @Test
    public void aPkScoresGiftsEndsWithTheWinnerAndRanksInPkKing() throws Exception {
        User a = user("Asha");
        String room = hostOwn(a);
        User g = user("Gita"), h = user("Hema");
        Funds.coins(g, 2);
        Funds.coins(h, 2);

        menu("pg:pk");
        assertTrue(shows(dialog(), "Group PK"));
        tap(dialog(), "10 min");
        tap(dialog(), "Send");
        until("the PK bar", () -> shown(act.pkView) && shows(act.pkView, "PK 09:"), 6000);
        assertTrue(PkCtl.on());
        assertTrue(shows(act.pkView, "★ 0"));

        gift(g, a.sid, "rose", 3, room, "r");
        gift(h, a.sid, "rose", 1, room, "b");
        until("the scores on the bar", () -> shows(act.pkView, "★ 3000") && shows(act.pkView, "1000 ★"), 8000);

        tap(act.pkView, "👑");
        until("PK King's supporter ranking", () -> act.pkKing.showing() && shows(act.pkKing, "This Week Supporter") && shows(act.pkKing, "Gita"), 6000);
        assertTrue(shows(act.pkKing, "Hema") && shows(act.pkKing, "⭐ 3000") && shows(act.pkKing, "⭐ 1000"));
        tap(act.pkKing, "PK Room");
        until("PK King's room ranking", () -> shows(act.pkKing, "This Week Room") && shows(act.pkKing, "Asha") && shows(act.pkKing, "⭐ 4000"), 6000);
        tap(act.pkKing, "←");
        assertFalse(act.pkKing.showing());

        tap(act.pkView, "⏻");
        idle(200);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask != null && ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the result card", () -> shows(dialog(), "PK Result"), 6000);
        assertTrue(shows(dialog(), "Red group wins!"));
        assertTrue(shows(dialog(), "★ 3000") && shows(dialog(), "1000 ★"));
        tap(dialog(), "OK");
        until("the PK bar gone", () -> !shown(act.pkView), 6000);
        assertFalse(PkCtl.on());
    }
}
