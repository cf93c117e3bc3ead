/*
 * The rule under the CP mark in a room: a pair's mark is drawn only when the partners sit side by
 * side in one row of seats. In Hari's room (two rows of four seats) the pair Cara and Dev on seats
 * 2 and 3 gets the mark on Cara's seat; the pair Eve and Fay on seats 4 and 5 sit next to each
 * other by number but in two rows, and get none. Both pairs come from /api/cp/room (RoomNet), as
 * the app watching the room is in neither.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CpRoomRulesTest extends RoomTest {
    @Test
    public void onlyPartnersSideBySideInOneRowGetTheMark() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        Phone[] p = {phone("Cara"), phone("Dev"), phone("Eve"), phone("Fay")};
        int[] seats = {2, 3, 4, 5};
        for (int i = 0; i < 4; i += 2) {
            http("POST", "/api/cp/invite", new JSONObject().put("to", p[i + 1].u.uid), p[i].u.token);
            http("POST", "/api/cp/accept", new JSONObject().put("uid", p[i].u.uid), p[i + 1].u.token);
        }
        for (int i = 0; i < 4; i++) {
            p[i].join(h.own, null);
            p[i].seat = seats[i];
            p[i].presence();
        }
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        until("all four seated", () -> seat("Cara") != null && seat("Fay") != null, 4000);
        assertEquals(8, SeatCtl.seats());

        String mark = server.base() + "/api/cp/img/1/icon";
        until("the mark on Cara's seat", () -> image(seat("Cara"), mark) != null, 10000);
        assertEquals(2, RoomNet.pairs().length());
        for (String n : new String[]{"Dev", "Eve", "Fay"}) assertNull(n, image(seat(n), mark));
    }
}
