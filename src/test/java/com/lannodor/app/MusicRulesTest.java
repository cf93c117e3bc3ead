/*
 * Who may bring music to a room, and the empty library: a guest's Music row is refused; once the
 * owner makes the guest an admin the page opens, and on a phone without audio files it shows the
 * library's empty state.
 */
package com.lannodor.app;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicRulesTest extends FunRoom {
    @Test
    public void onlyTheOwnerOrAnAdminAndAnEmptyLibrary() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        Phone h = phone("Hari").host();
        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();

        menu("music");
        assertTrue(toasted("Only the room owner or admin can play music"));
        assertFalse(MusicCtl.isOpen());

        http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", h.did).put("name", "Hari")
                .put("body", "#@ST|" + myMemberId() + "||"), h.u.token);
        until("Bina an admin", () -> RoomSig.amAdmin(), 8000);
        menu("music");
        until("the empty library", () -> MusicCtl.isOpen() && shows(act.roomMusic, "No songs found on this phone."), 6000);
        assertTrue(shows(act.roomMusic, "0 songs"));
    }
}
