/*
 * The rules the Gift Star maker rests on. For a user who has not recharged enough, the
 * gift sheet's maker tile stays locked and tells how much to recharge. The maker refuses a submit
 * without a video, a video over 5 MB (it is never sent) and a name under two letters; a complete
 * submit goes to the stand-in, which refuses it for the missing recharge, and the maker shows the
 * server's reason and can be submitted again.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GiftStarRulesTest extends GiftBase {
    @Test
    public void theMakersRefusals() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        Funds.coins(b, 1);
        joinAs(b, h);
        openGifts();
        tap(act.roomSheets, "Custom");
        until("the locked maker tile", () -> shows(act.roomSheets, "\uD83D\uDD12 Recharge 200.0M"), 5000);
        tap(act.roomSheets, "Custom Gift");
        until("the Gift Star page", () -> shows(act.root, "Go to unlock"), 5000);
        tap(act.root, "Go to unlock");
        until("the maker", () -> shows(act.root, "Create your Customized Gift"), 3000);

        field(act.root, "Gift name").setText("Big Star");
        tap(act.root, "Submit");
        assertTrue(toasted("Choose a video first (max 5 MB, 10s)"));

        pickVideo("big.mp4", new byte[5 * 1024 * 1024 + 1]);
        tap(act.root, "Submit");
        until("the big video refused", () -> toasted("Could not read video (max 5 MB)"), 4000);
        assertEquals(0, http("GET", "/api/gstar/mine", null, b.token).getJSONArray("list").length());

        pickVideo("small.mp4", "a short video".getBytes("UTF-8"));
        field(act.root, "Gift name").setText("A");
        tap(act.root, "Submit");
        assertTrue(toasted("Give your gift a name"));

        field(act.root, "Gift name").setText("Ok Star");
        tap(act.root, "Submit");
        until("the server's refusal", () -> toasted("Recharge 200000000 coins to unlock customized gifts"), 6000);
        until("the maker ready again", () -> shows(act.root, "Submit") && shows(act.root, "Create your Customized Gift"), 3000);
        assertEquals(0, http("GET", "/api/gstar/mine", null, b.token).getJSONArray("list").length());
    }
}
