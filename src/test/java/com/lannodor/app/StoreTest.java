/*
 * The store and My Items: Me › Store lists the server's items; a frame bought there costs
 * its price on the server, is worn at once and shows round the avatar on my profile; My Items lists
 * it, and taking it off there takes it off on the server.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoreTest extends AppTest {
    @Test
    public void aBoughtFrameIsWornShowsOnTheProfileAndComesOffInMyItems() throws Exception {
        User u = user("Asha");
        Funds.coins(u, 2);
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Store");
        NStore st = act.roomStore;
        until("the store", () -> shown(st) && shows(st, "Golden Ring") && shows(st, "🪙 1050000"), 10000);

        tap(st, "Golden Ring");
        idle(100);
        assertTrue(shows(st, "🪙 3 Lakh") && shows(st, "Buy"));
        tap(st, "Buy");
        until("bought", () -> "Bought!".equals(ShadowToast.getTextOfLatestToast()) && shows(st, "Take off"), 10000);
        until("the new balance", () -> shows(st, "In use") && shows(st, "🪙 750000"), 10000);
        JSONObject s = http("GET", "/api/store", null, u.token);
        assertTrue(s.getJSONObject("owned").has("fr_gold"));
        assertEquals("fr_gold", s.getJSONObject("eq").optString("frame"));
        assertEquals(750000, http("GET", "/api/wallet", null, u.token).getLong("diamonds"));

        // the frame round my avatar on my profile
        StoreCtl.tap("sto:back");
        idle(300);
        assertFalse(shown(st));
        tap(act.shell, "View or edit your profile");
        NProfile pf = find(act.shell, NProfile.class);
        until("my profile", () -> shown(pf) && shown(find(pf, NFrameFit.class)), 10000);
        JSONArray fr = act.shell.snap.getJSONObject("pf").getJSONArray("fr");
        assertEquals(server.base() + "/api/store/img/fr_gold.png", fr.getString(fr.length() - 1));
        act.shell.onBack();
        idle(300);

        // My Items: take it off
        tap(act.shell, "My Items");
        until("my items", () -> shown(st) && shows(st, "Golden Ring") && shows(st, "Frame 1"), 10000);
        assertFalse(shows(st, "Rose Garden"));
        tap(st, "Golden Ring");
        idle(100);
        tap(st, "Take off");
        until("taken off", () -> shows(st, "Use"), 10000);
        until("off on the server", () -> !http("GET", "/api/store", null, u.token).getJSONObject("eq").has("frame"), 10000);
    }
}
