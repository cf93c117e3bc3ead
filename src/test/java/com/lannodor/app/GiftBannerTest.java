/*
 * A big gift: a Sports Car (1,000,000 coins) is worth a gift banner. The sender's screen
 * shows the banner (sender, receiver, count and coins); the room gets the "#@GB" signal, which also
 * goes to the global lanes (the "__gbn__" comment room and /api/gb) for every other room; the
 * send lifts the sender from Lv.0 to Lv.1, so the room gets "#@LV" with the new level.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GiftBannerTest extends GiftBase {
    @Test
    public void aSportsCarShowsTheBannerAndGoesGlobal() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        Funds.coins(b, 2);
        joinAs(b, h);
        openGifts();
        tap(act.roomSheets, "Sports Car");
        tap(act.roomSheets, "Send");

        // the car also launches the room's rocket, whose card may take the banner lane first (10.3 s)
        until("the banner", () -> shows(act.roomFx, "Bina") && shows(act.roomFx, "Hari") && shows(act.roomFx, "\uD83E\uDE99 1000000"), 15000);
        until("the room's banner signal", () -> line(h.own, "#@GB|") != null, 4000);
        String[] p = line(h.own, "#@GB|").getString("body").split("\\|", -1);
        assertEquals("Bina", p[3]);
        assertEquals("Sports Car", p[4]);
        assertEquals("car", p[6]);
        assertEquals("1", p[7]);
        assertEquals("1000000", p[8]);
        assertEquals("Hari", p[10]);
        assertEquals(h.own, p[11]);
        String body = line(h.own, "#@GB|").getString("body");
        until("the global comment lane", () -> line("__gbn__", "#@GB|") != null, 4000);
        assertEquals(body, line("__gbn__", "#@GB|").getString("body"));
        JSONArray gb = http("GET", "/api/gb?after=0", null, null).getJSONArray("items");
        assertEquals(body, gb.getJSONObject(gb.length() - 1).getString("body"));

        JSONObject lv = line(h.own, "#@LV|");
        assertNotNull("the level signal", lv);
        assertEquals("#@LV|" + b.uid + "|1", lv.getString("body"));
        // the coins went as EXP (the room rocket this gift fills pays its top sender back, so the
        // coin balance is not the plain difference here)
        assertEquals(1000000, wallet(b).getLong("xp"));
        assertEquals(1000000, wallet(h.u).getLong("gems"));
        assertTrue(shows(act.roomChat, "sent Sports Car to Hari \u00D71"));
    }
}
