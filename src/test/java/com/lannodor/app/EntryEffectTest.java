/*
 * The room entry effect: a guest who owns and wears an entry vehicle (bought with coins from a
 * recharge the test marks paid) opens a room from Home; a moment after the room opens the app
 * announces the entry to the room (the "#@ENT" line with the vehicle and the guest's name), which
 * the host's phone reads from the room's chat on the stand-in.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;

public class EntryEffectTest extends RoomTest {
    @Test
    public void theWornEntryIsAnnouncedWhenTheGuestComesIn() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        String ref = http("POST", "/api/recharge/create", new JSONObject().put("pack", 2), b.token).getString("ref");
        TestSide.pay(ref);
        assertEquals(1050000, http("GET", "/api/recharge/status?ref=" + ref, null, b.token).getLong("coins"));
        http("POST", "/api/store/buy", new JSONObject().put("item", "en_dragon"), b.token);
        http("POST", "/api/store/equip", new JSONObject().put("type", "entry").put("item", "en_dragon"), b.token);

        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        until("the entry announced in the room", () -> {
            JSONArray cs = http("GET", "/api/comments?room=" + h.own, null, h.u.token).getJSONArray("comments");
            for (int i = 0; i < cs.length(); i++)
                if (cs.getJSONObject(i).getString("body").startsWith("#@ENT|en_dragon|Bina|")) return true;
            return false;
        }, 8000);
    }
}
