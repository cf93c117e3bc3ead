/*
 * Room themes: a theme bought in the store is worn at once, and when its owner opens their
 * own room (the own-room card on the Home tab) the room carries it: another phone
 * asking for the room's theme gets it.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoomThemeTest extends AppTest {
    @Test
    public void aBoughtThemeDressesMyRoomForOthers() throws Exception {
        User u = user("Tara");
        Funds.coins(u, 2);
        launch();
        signIn(u);
        String room = http("POST", "/api/acct/me", new JSONObject().put("token", u.token), u.token).getJSONObject("user").getString("rk");
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Store");
        NStore st = act.roomStore;
        until("the store", () -> shown(st) && shows(st, "Theme"), 10000);
        tap(st, "Theme");
        tap(st, "Ocean Blue");
        idle(100);
        tap(st, "Buy");
        until("bought", () -> "Bought!".equals(ShadowToast.getTextOfLatestToast()) && shows(st, "In use"), 10000);
        until("worn", () -> "th_ocean".equals(http("GET", "/api/store", null, u.token).getJSONObject("eq").optString("theme")), 10000);
        assertTrue(http("GET", "/api/store/room-theme?room=" + room, null, null).isNull("theme"));
        StoreCtl.tap("sto:back");

        act.shell.select(0);
        idle(300);
        tap(act.shell, "WELCOME");
        until("my room", () -> RoomNet.inRoom() && room.equals(RoomSend.room()), 10000);
        User other = user("Guest");
        until("the room's theme", () -> !http("GET", "/api/store/room-theme?room=" + room, null, other.token).isNull("theme"), 10000);
        JSONObject t = http("GET", "/api/store/room-theme?room=" + room, null, other.token).getJSONObject("theme");
        assertEquals("Ocean Blue", t.getString("name"));
    }
}
