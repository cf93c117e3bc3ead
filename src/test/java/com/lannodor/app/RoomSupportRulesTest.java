/*
 * Room Support's rules, seen by the owner's app: last week's Lv.1 allows two partners, named on
 * Monday-Tuesday only (a third is refused); from Wednesday the window is closed, and the first look
 * at Room Support pays last week's rewards once: the owner's and each partner's share of the level.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoomSupportRulesTest extends FunRoom {
    void add(User u) {
        find(act.roomSheets, EditText.class).setText(u.uid);
        tap(act.roomSheets, "Add");
    }

    @Test
    public void twoPartnersOnMondayAndOnePayoutFromWednesday() throws Exception {
        User a = user("Asha"), g = user("Gita"), h = user("Hema"), r = user("Ravi");
        Funds.coins(r, 2);
        launch();
        signIn(a);
        String room = RoomTest.code(http("POST", "/api/acct/me", new org.json.JSONObject().put("token", a.token), null).getJSONObject("user").getString("did"));
        gift(r, a.sid, "rose", 100, room, "");
        TestSide.giftsLastWeek(server);
        TestSide.roomSupportDay(server, 1);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 8000);
        tap(act.shell, "WELCOME");
        untilConnected();
        long asha = coins(a);

        press(act.roomSide, "rsp");
        until("the partners", () -> shows(act.roomSheets, "No partners yet"), 8000);
        add(g);
        until("Gita a partner", () -> shows(act.roomSheets, "Room Partners (1)"), 8000);
        add(h);
        until("Hema a partner", () -> shows(act.roomSheets, "Room Partners (2)"), 8000);
        add(r);
        until("a third refused", () -> toasted("At most 2 partners"), 8000);
        assertTrue(shows(act.roomSheets, "Room Partners (2)"));

        TestSide.roomSupportDay(server, 4);
        add(r);
        until("the window closed", () -> toasted("Partners can be set from Monday 00:00 to Tuesday 24:00"), 8000);
        assertEquals(asha + 11000, coins(a));
        assertEquals(2000, coins(g));
        assertEquals(2000, coins(h));
        press(act.roomSheets, "rsp:back");
        press(act.roomSide, "rsp");
        until("the sheet again", () -> shows(act.roomSheets, "This week's Room Coins"), 8000);
        idle(1000);
        assertEquals("paid once", asha + 11000, coins(a));
        assertEquals(2000, coins(g));
    }
}
