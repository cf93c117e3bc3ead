/*
 * Invited to the mic: the host's phone invites the guest (the app) to seat 4 with
 * "#@INV"; the guest is asked, Accept takes seat 4 and the host's phone sees the guest there. An
 * invite sent by another guest, not the host, asks nothing.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class InviteAcceptTest extends RoomSocialBase {
    @Test
    public void theHostInvitesAndTheGuestAccepts() throws Exception {
        Phone h = phone("Hari").host();
        Phone g = phone("Gita").join(h.own, null);
        User b = user("Bina");
        joinAs(b, h);
        String me = myMemberId();
        idle(1500);

        say(g, h.own, "#@INV|" + me + "|5|Gita");
        idle(2500);
        assertNull("a guest's invite asks nothing", ShadowAlertDialog.getLatestAlertDialog());

        say(h, h.own, "#@INV|" + me + "|4|Hari");
        until("the invite", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 6000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hari invited you to mic No.4", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("Bina on seat 4", () -> act.mySeatNow() == 4 && seat("Bina") != null, 5000);
        until("the host's phone sees seat 4", () -> h.presence() != null && h.member(me).getInt("seat") == 4, 4000);
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}
