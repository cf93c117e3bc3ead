/*
 * The PK's rules, seen by a guest's app: only the owner may start one (the guest's Send is
 * refused), the menu offers no video while a PK runs, only gifts sent for a side during the PK
 * score (a lucky gift a fifth of its coins, a gift without a side nothing), and when the time is
 * up the PK ends by itself with its result on the guest's screen; later gifts score nothing.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PkRulesTest extends FunRoom {
    @Test
    public void onlySidedGiftsDuringThePkScoreAndItEndsOnTime() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina"), g = user("Gita");
        Funds.coins(g, 3);
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        menu("pg:pk");
        tap(dialog(), "Send");
        idle(300);
        assertTrue(toasted("Only the room owner can start a PK"));
        assertFalse(http("GET", "/api/pk/state?room=" + h.own, null, b.token).getBoolean("on"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        http("POST", "/api/pk/start", new JSONObject().put("room", h.own).put("mins", 5).put("did", h.did), h.u.token);
        until("the PK bar on the guest's screen", () -> shown(act.pkView) && shows(act.pkView, "PK 04:"), 8000);
        press(act.roomBar, "bar:packet");
        assertTrue(shows(act.roomSheets, "Lucky Bag"));
        assertFalse("no video while a PK runs", shows(act.roomSheets, "Video/Music"));
        press(act.roomSheets, "sheet:close");

        gift(g, h.u.sid, "rose", 2, h.own, "r");
        gift(g, h.u.sid, "lk_star", 1, h.own, "b");
        gift(g, h.u.sid, "rose", 5, h.own, "");
        until("the scores on the bar", () -> shows(act.pkView, "★ 2000") && shows(act.pkView, "2000 ★"), 8000);

        TestSide.roomFunAge(server, 5 * 60000);
        until("the result on the guest's screen", () -> shows(dialog(), "PK Result"), 8000);
        assertTrue(shows(dialog(), "It's a draw!"));
        until("the PK bar gone", () -> !shown(act.pkView), 6000);
        gift(g, h.u.sid, "rose", 1, h.own, "r");
        JSONObject st = http("GET", "/api/pk/state?room=" + h.own, null, b.token);
        assertFalse(st.getBoolean("on"));
        assertEquals(2000, st.getJSONObject("res").getLong("red"));
        assertEquals(2000, st.getJSONObject("res").getLong("blue"));
    }
}
