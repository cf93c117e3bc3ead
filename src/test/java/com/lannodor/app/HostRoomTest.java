/*
 * Host my own room: the own-room card on Home opens the user's room as its host. The
 * owner's saved seat locks come back from /api/rooms/st, the room is listed in another user's
 * lobby, and a guest joining raises the member count on the host's screen and in the lobby.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HostRoomTest extends RoomTest {
    static JSONObject listed(JSONObject rooms, String code) {
        JSONArray a = rooms.optJSONArray("rooms");
        for (int i = 0; a != null && i < a.length(); i++)
            if (code.equals(a.optJSONObject(i).optString("room"))) return a.optJSONObject(i);
        return null;
    }

    @Test
    public void theOwnRoomCardOpensMyRoomAsHost() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        String did = http("POST", "/api/acct/me", new JSONObject().put("token", a.token), null).getJSONObject("user").getString("did");
        String code = code(did);
        // the seat locks saved with the room last time
        http("POST", "/api/rooms/st", new JSONObject().put("id", did).put("lk", "2"), a.token);

        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
        assertTrue(VoiceCtl.host());
        assertTrue(shows(act.roomTop, "Asha"));
        assertEquals(code, RoomSend.room());
        until("the saved lock on seat 2", () -> "lock".equals(seatIcon("No.2")), 6000);
        assertEquals("mic", seatIcon("No.1"));

        User b = user("Bina");
        JSONObject row = listed(http("GET", "/api/rooms", null, b.token), code);
        assertNotNull("Asha's room is in Bina's lobby", row);
        assertEquals("Asha", row.getString("name"));
        assertEquals(1, row.getInt("count"));

        phone("Gita").join(code, null);
        until("the guest counted on the host's screen", () -> shows(act.roomTop, "\uD83D\uDC64 2"), 4000);
        assertEquals(2, listed(http("GET", "/api/rooms", null, b.token), code).getInt("count"));
    }
}
