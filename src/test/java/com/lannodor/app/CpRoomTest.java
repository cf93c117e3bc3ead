/*
 * CP in the room: Bina (the app) and Cara are a CP. In Hari's room Cara's phone sits on
 * seat 2; when Bina takes seat 1, next to her, the app draws the pair's CP mark (the level icon the
 * stand-in serves) on the lower seat of the two, hers (SeatsData from /api/cp/room and CpCtl.myRoomPair).
 */
package com.lannodor.app;

import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertNull;

public class CpRoomTest extends RoomTest {
    @Test
    public void partnersSideBySideShowTheCpMark() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        Phone c = phone("Cara");
        http("POST", "/api/cp/invite", new JSONObject().put("to", b.uid), c.u.token);
        http("POST", "/api/cp/accept", new JSONObject().put("uid", c.u.uid), b.token);
        c.join(h.own, null);
        c.seat = 2;
        c.mic = 1;
        c.presence();

        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        until("Cara on seat 2", () -> seat("Cara") != null, 4000);
        String mark = server.base() + "/api/cp/img/1/icon";
        assertNull(image(act.roomSeats, mark));

        seat("No.1").performClick();
        until("Bina on seat 1", () -> seat("Bina") != null && act.mySeatNow() == 1, 4000);
        until("the CP mark on the pair's seats", () -> {
            ImageView iv = image(seat("Bina"), mark);
            return iv != null && iv.getDrawable() != null;
        }, 8000);
    }
}
