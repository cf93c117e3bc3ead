/*
 * The global gift banner: a guest in another room sends its host a Castle, and the guest's
 * phone posts the banner to the global lanes (the "__gbn__" comment room and /api/gb) as GiftCtl
 * does. The app, hosting its own room, gets it through the global channel MainActivity started,
 * shows the banner with that room's name, and a tap on it asks to enter the room; "Enter" takes the
 * user there.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GlobalBannerTest extends GiftBase {
    @Test
    public void aBannerFromAnotherRoomLeadsThere() throws Exception {
        Phone g = phone("Gita").host();
        Phone d = phone("Dev");
        d.join(g.own, null);
        Funds.coins(d.u, 4);
        User b = user("Bina");
        hostMyRoom(b);
        String mine = RoomSend.room();

        http("POST", "/api/gifts/send", new JSONObject().put("id", d.did).put("gift", "castle").put("qty", 1)
                .put("name", "Dev").put("room", g.own).put("to", g.u.uid).put("to_name", "Gita"), d.u.token);
        String tok = "#@GB|n0nce1|" + d.did + "|Dev|Castle|\uD83C\uDFF0|castle|1|5000000|" + g.did + "|Gita|" + g.own + "|Gita";
        http("POST", "/api/comments", new JSONObject().put("id", "gb-" + d.did).put("name", "Dev").put("room", "__gbn__")
                .put("own", 0).put("body", tok), d.u.token);
        http("POST", "/api/gb", new JSONObject().put("body", tok), d.u.token);

        // the Castle also launches Gita's room rocket, whose card may take the banner lane first
        // (10.3 s) when its flash is polled before the gift's banner arrives
        until("the global banner", () -> shows(act.roomFx, "Dev") && shows(act.roomFx, "\uD83E\uDE99 5000000"), 15000);
        assertEquals(mine, RoomSend.room());
        tap(act.roomFx, "Dev");
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the enter-room question", dlg != null && dlg.isShowing());
        assertEquals("Enter Gita where Dev sent this gift?", shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("Gita's room", () -> g.own.equals(RoomSend.room()), 8000);
        untilConnected();
        until("Bina among Gita's members", () -> g.presence() != null && g.member(myMemberId()) != null, 6000);
    }
}
