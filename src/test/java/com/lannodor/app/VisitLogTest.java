/*
 * The owner's visitor log: a link carrying the user's own room code opens the own room as its
 * host (CtxCtl.ownCode); a guest's phone comes in and goes again; the Visit Log row of Room
 * Settings opens the log, which lists the visit with how long the guest stayed.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VisitLogTest extends RoomTest {
    @Test
    public void aLinkToMyRoomOpensItAndTheVisitIsLogged() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        String own = CtxCtl.ownCode(HomeData.myRid());
        assertEquals(code(HomeData.myRid()), own);
        act.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.base() + "/invite?room=" + own)));
        untilConnected();
        assertTrue(VoiceCtl.host());
        assertEquals(own, RoomSend.room());

        Phone g = phone("Gita").join(own, null);
        until("Gita in the room", () -> shows(act.roomTop, "\uD83D\uDC64 2"), 5000);
        idle(1200);
        g.quiet();
        http("POST", "/api/rooms/presence", new JSONObject().put("id", g.did).put("room", own).put("leave", 1), g.u.token);
        until("Gita gone", () -> shows(act.roomTop, "\uD83D\uDC64 1"), 5000);

        press(act.roomTop, "settings");
        until("the settings sheet", () -> shown(act.roomSet) && shows(act.roomSet, "Visit Log"), 3000);
        tap(act.roomSet, "Visit Log");
        idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        android.view.View page = d.getWindow().getDecorView();
        assertTrue(shows(page, "Visit Log"));
        assertTrue(shows(page, "Gita"));
        assertTrue(shows(page, "Stayed "));
        assertTrue(shows(page, "1 visitors"));
    }
}
