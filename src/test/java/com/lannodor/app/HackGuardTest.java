/*
 * Hack Guard from Room Settings: an outside caller (no app User-Agent) reads a wallet and tries an
 * Official's support action; the owner's Hack Guard row shows the server's refusal until the owner
 * is an admin, then lists the caught IP, the account it used and the refused Official action, and not
 * the pictures the app itself fetched.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.TestSide;

import static org.junit.Assert.assertEquals;

public class HackGuardTest extends RoomSocialBase {
    @Test
    public void theOwnerSeesWhatTheServerCaughtOnceAnAdmin() throws Exception {
        User b = user("Bina");
        http("GET", "/api/wallet", null, b.token);
        JSONObject take = new JSONObject().put("by", b.sid).put("id", b.sid).put("seat", 5);
        assertEquals(403, raw("POST", "/api/support101/accept", take, b.token)[0]);
        User a = user("Asha");
        hostMyRoom(a);
        SignCtl.open();
        until("the daily card's frame picture", () -> {
            ImageView iv = image(act.signin, server.base() + "/api/store/img/signin_frame.png");
            return iv != null && iv.getDrawable() != null;
        }, 8000);
        SignCtl.tap("x", "");
        press(act.roomTop, "settings");
        until("the settings sheet", () -> shown(act.roomSet) && shows(act.roomSet, "Hack Guard"), 3000);

        tap(act.roomSet, "Hack Guard");
        View page = sheet();
        until("the refusal", () -> shows(page, "Not allowed"), 5000);
        tap(page, "\u2190");

        TestSide.admin(server, a.uid);
        tap(act.roomSet, "Hack Guard");
        View list = sheet();
        until("the caught IP", () -> shows(list, "IP  127.0.0.1"), 5000);
        assertEquals(true, shows(list, "Bina") && shows(list, "tried Official actions (stopped)"));
        assertEquals("the app's picture fetch (the sign-in card's frame) is not caught", false, shows(list, "/api/store/img/"));
    }

    private View sheet() {
        idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(true, d != null && d.isShowing());
        return d.getWindow().getDecorView();
    }
}
