/*
 * Room support: last week a phone sent 100,000 coins of gifts in the host's room (Lv.1:
 * up to 2 partners) and this week another sent 3,000. On Monday the host opens Room Support from
 * the room's side: the sheet shows this week's room coins and what is left to Lv.1, the weekly
 * report of both weeks, and the ranking of rooms; the host names a partner by ID and removes them
 * again (the game token the app joins with carries these calls).
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoomSupportTest extends FunRoom {
    @Test
    public void theHostSeesTheRoomsWeeksAndNamesAPartner() throws Exception {
        User a = user("Asha"), g = user("Gita"), h = user("Hema");
        Funds.coins(g, 2);
        Funds.coins(h, 2);
        launch();
        signIn(a);
        String room = RoomTest.code(http("POST", "/api/acct/me", new org.json.JSONObject().put("token", a.token), null).getJSONObject("user").getString("did"));
        gift(g, a.sid, "rose", 100, room, "");
        TestSide.giftsLastWeek(server);
        gift(h, a.sid, "rose", 3, room, "");
        TestSide.roomSupportDay(server, 1);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 8000);
        tap(act.shell, "WELCOME");
        untilConnected();

        press(act.roomSide, "rsp");
        until("this week's room coins", () -> RspCtl.isOpen() && shows(act.roomSheets, "This week's Room Coins") && shows(act.roomSheets, "(97K to go)"), 8000);
        assertTrue(shows(act.roomSheets, "🪙 3K"));
        until("this week's report", () -> shows(act.roomSheets, "Hema"), 6000);
        tap(act.roomSheets, "Last week");
        until("last week's report", () -> shows(act.roomSheets, "Gita") && shows(act.roomSheets, "100K"), 6000);

        find(act.roomSheets, EditText.class).setText(g.uid);
        tap(act.roomSheets, "Add");
        until("the partner added", () -> toasted("Partner added") && shows(act.roomSheets, "Room Partners (1)"), 8000);
        assertTrue(shows(act.roomSheets, "Gita"));
        tap(act.roomSheets, "Remove");
        until("the partner removed", () -> toasted("Partner removed") && shows(act.roomSheets, "No partners yet"), 8000);

        tap(act.roomSheets, "Ranking");
        until("the room in the daily ranking", () -> shows(act.roomSheets, "Asha") && shows(act.roomSheets, "3K"), 6000);
        press(act.roomSheets, "rsp:back");
        assertFalse(RspCtl.isOpen());
    }
}
