/*
 * The rules under the store: an item costs its price and one frame is worn at a time (a second
 * frame bought is worn, the first stays owned); an item dearer than the coins held, or one that is
 * only won, is refused with the server's reason and nothing changes hands; an entry effect
 * previews only inside a room. A CP ring is bought through the CP ring endpoint and worn with Use.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoreRulesTest extends AppTest {
    @Test
    public void priceOwnershipAndRefusals() throws Exception {
        User u = user("Dev");
        Funds.coins(u, 3);
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Store");
        NStore st = act.roomStore;
        until("the store", () -> shown(st) && shows(st, "🪙 5500000"), 10000);

        buy(st, "Golden Ring");
        buy(st, "Rose Garden");
        until("both frames", () -> shows(st, "🪙 4400000") && shows(st, "Owned") && shows(st, "In use"), 10000);
        JSONObject s = http("GET", "/api/store", null, u.token);
        assertTrue(s.getJSONObject("owned").has("fr_gold") && s.getJSONObject("owned").has("fr_rose"));
        assertEquals("fr_rose", s.getJSONObject("eq").getString("frame"));

        tap(st, "King Crown");
        idle(100);
        tap(st, "Buy");
        until("the refusal", () -> "Not enough coins".equals(ShadowToast.getTextOfLatestToast()), 10000);
        StoreCtl.tap("sto:close");
        tap(st, "Lv.10 Frame");
        idle(100);
        tap(st, "Buy");
        until("the reward refusal", () -> "This item cannot be bought. A level gift.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        s = http("GET", "/api/store", null, u.token);
        assertFalse(s.getJSONObject("owned").has("fr_king") || s.getJSONObject("owned").has("lv_frame_10"));
        assertEquals(4400000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));

        StoreCtl.tap("sto:close");
        tap(st, "Entry");
        tap(st, "Dragon Fire");
        idle(100);
        tap(st, "Preview");
        idle(100);
        assertEquals("This effect shows inside a room", ShadowToast.getTextOfLatestToast());

        StoreCtl.tap("sto:close");
        tap(st, "CP Ring");
        until("the rings", () -> shows(st, "Silver Ring"), 10000);
        tap(st, "Silver Ring");
        idle(100);
        tap(st, "Buy");
        until("the ring", () -> "💍 Ring bought! It shows when you have a CP".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("owned", () -> shows(st, "Use"), 10000);
        tap(st, "Use");
        until("worn", () -> "💍 Ring in use".equals(ShadowToast.getTextOfLatestToast()) && shows(st, "Take off"), 10000);
        JSONObject cp = http("GET", "/api/cp/me", null, u.token);
        assertTrue(cp.getJSONObject("ring_own").has("1"));
        assertEquals(1, cp.getLong("ring_on"));
        assertEquals(3900000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));
    }

    private void buy(NStore st, String name) throws Exception {
        tap(st, name);
        idle(100);
        tap(st, "Buy");
        until(name + " bought", () -> "Bought!".equals(ShadowToast.getTextOfLatestToast()) && shows(st, "Take off"), 10000);
        ShadowToast.reset();
        StoreCtl.tap("sto:close");
        idle(100);
    }
}
