/*
 * When a room's video may run, seen by a guest's app: a guest may not start one (the menu row is
 * refused), the owner's video signal starts it on the guest's screen, and while it runs the menu
 * offers no PK; in the Support room the menu offers no video at all.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VideoRulesTest extends FunRoom {
    @Test
    public void onlyTheOwnerStartsAVideoAndNeverInPkOrTheSupportRoom() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        menu("pg:video");
        assertTrue(toasted("Only the room owner or an admin can start a video"));
        assertFalse(VrCtl.on());

        http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", h.did).put("name", "Hari")
                .put("body", "#@VR|1|tv|https://live.example.com/desh-news-24/index.m3u8|Desh News 24||News"), h.u.token);
        until("the owner's video on the guest's screen", () -> VrCtl.on() && shows(act.vrPanel, "Desh News 24"), 8000);
        press(act.roomBar, "bar:packet");
        assertTrue(shows(act.roomSheets, "Video/Music"));
        assertFalse("no PK while the video runs", shows(act.roomSheets, "PK"));
        press(act.roomSheets, "sheet:close");

        press(act.roomTop, "exit");
        tap(act.roomSheets, "Exit");
        until("the room left", () -> !RoomState.open() && !VrCtl.on(), 4000);
        enterSupport();
        untilConnected();
        assertTrue(NSupport101Bar.isSupportRoom());
        press(act.roomBar, "bar:packet");
        assertTrue(shows(act.roomSheets, "Lucky Bag"));
        assertFalse("no video in the Support room", shows(act.roomSheets, "Video/Music"));
    }
}
