/*
 * Make and send a Customized Gift Star. A guest who has recharged 200,000,000 coins opens
 * the gift sheet's Custom tab, whose maker tile reads "Create yours", and taps it: the Event
 * Center's Gift Star page opens, its "Go to unlock" opens the maker, the video picker hands back a
 * video, the gift gets a name and Submit sends it (/api/gstar/create). The page then tells it waits
 * for approval; once the review approves it, the page offers "Send it", which opens the gift sheet
 * on that gift, and it goes to the host for its 1,000,000 coins.
 */
package com.lannodor.app;


import org.json.JSONArray;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;

public class GiftStarTest extends GiftBase {
    @Test
    public void aGuestMakesAGiftStarAndSendsIt() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        for (int i = 0; i < 4; i++) Funds.coins(b, 5);
        joinAs(b, h);
        openGifts();
        tap(act.roomSheets, "Custom");
        until("the unlocked maker tile", () -> shows(act.roomSheets, "Create yours"), 5000);
        tap(act.roomSheets, "Custom Gift");
        until("the Gift Star page", () -> shows(act.root, "You have no customized gifts yet"), 5000);
        tap(act.root, "Go to unlock");
        until("the maker", () -> shows(act.root, "Create your Customized Gift"), 3000);

        pickVideo("star.mp4", "a short video of Bina".getBytes("UTF-8"));
        field(act.root, "Gift name").setText("Bina Star");
        tap(act.root, "Submit");
        until("sent for approval", () -> toasted("Done! Your gift goes live after approval"), 8000);
        until("the page says it waits", () -> shows(act.root, "Your gift \u201CBina Star\u201D is waiting for approval"), 6000);
        JSONArray mine = http("GET", "/api/gstar/mine", null, b.token).getJSONArray("list");
        assertEquals(1, mine.length());
        assertEquals("Bina Star", mine.getJSONObject(0).getString("t"));
        String key = mine.getJSONObject(0).getString("key");
        // the picked video itself went up
        assertEquals("a short video of Bina", raw("GET", "/api/gstar/vid/" + key + ".mp4", null, b.token)[1]);

        TestSide.approve(server, key);
        tap(act.root, "Customized Gift Star");
        until("the live gift on the page", () -> shows(act.root, "Your gift \u201CBina Star\u201D \u00B7 30 days left"), 6000);
        tap(act.root, "Send it");
        until("the sheet on the Gift Star", () -> GiftCtl.isOpen() && shows(act.roomSheets, "Bina Star"), 6000);
        tap(act.roomSheets, "Send");
        until("the Gift Star's line", () -> shows(act.roomChat, "sent Bina Star to Hari \u00D71"), 6000);
        assertEquals(1000000, wallet(h.u).getLong("gems"));
    }
}
