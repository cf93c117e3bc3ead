/*
 * The other ways to pick who gets a gift. The person card's Gift opens the sheet on that
 * person alone: with the host and a seated guest in the room, a Rose goes to the host only. The
 * sheet's "+ID" asks for a user ID, finds the user on the stand-in and picks them, although they
 * are not in the room: a Kiss goes to that user only.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GiftToPersonTest extends GiftBase {
    @Test
    public void theCardsGiftAndAGiftByUserId() throws Exception {
        Phone h = phone("Hari").host();
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(h.own, null);
        User c = user("Chen");
        User b = user("Bina");
        long coins = Funds.coins(b, 1);
        joinAs(b, h);
        until("Gita on seat 2", () -> seat("Gita") != null, 6000);

        seat("Gita").performClick();
        until("Gita's card", () -> shows(act.roomSheets, "ID:" + g.u.uid), 5000);
        tap(act.roomSheets, "Gift");
        until("the gift sheet", () -> shows(act.roomSheets, "Send") && !shows(act.roomSheets, "\u2026"), 5000);
        tap(act.roomSheets, "Rose");
        tap(act.roomSheets, "Send");
        until("the gift line to Gita", () -> shows(act.roomChat, "sent Rose to Gita \u00D71"), 6000);
        assertEquals(1000, wallet(g.u).getLong("gems"));
        assertEquals(0, wallet(h.u).getLong("gems"));

        tap(act.roomSheets, "+ID");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the ID dialog", d != null && d.isShowing());
        find(d.getWindow().getDecorView(), EditText.class).setText(c.uid);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("Chen picked", () -> toasted("Gift to Chen (ID " + c.uid + ")"), 5000);
        assertTrue(shows(act.roomSheets, "ID"));
        tap(act.roomSheets, "Kiss");
        tap(act.roomSheets, "Send");
        until("the gift line to Chen", () -> shows(act.roomChat, "sent Kiss to Chen \u00D71"), 6000);
        assertEquals(10000, wallet(c).getLong("gems"));
        assertEquals(1000, wallet(g.u).getLong("gems"));
        assertEquals(coins - 11000, wallet(b).getLong("diamonds"));
    }
}
