/*
 * The person card: the owner taps the seat a guest holds and gets the guest's card, looked
 * up on the stand-in (/api/users/<code>): name, ID, the owner's moderation row. Follow follows the
 * guest on the stand-in and the button turns to Following; Mention opens the chat input with
 * "@name "; Chat opens the in-room inbox on a chat with the guest; the card reopened from the
 * guest's chat line shows the same person; Lock locks the guest's seat and Remove tells the room
 * to take the guest off it ("#@OFF").
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PersonCardTest extends RoomSocialBase {
    @Test
    public void theOwnerOpensAGuestsCardFollowsAndMentions() throws Exception {
        User a = user("Asha");
        hostMyRoom(a);
        String code = RoomSend.room();
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(code, null);
        until("Gita on seat 2", () -> seat("Gita") != null, 6000);

        seat("Gita").performClick();
        until("Gita's card from the stand-in", () -> shows(act.roomSheets, "ID:" + g.u.uid) && shows(act.roomSheets, "+ Follow"), 5000);
        assertTrue(shows(act.roomSheets, "No.2"));
        assertTrue(shows(act.roomSheets, "Kick"));
        assertTrue(shows(act.roomSheets, "Make Admin"));

        tap(act.roomSheets, "+ Follow");
        until("following on screen", () -> shows(act.roomSheets, "Following"), 3000);
        until("following on the stand-in", () -> http("GET", "/api/users/" + g.u.sid, null, a.token)
                .getJSONObject("user").optBoolean("followed"), 4000);

        tap(act.roomSheets, "Mention");
        idle(300);
        assertEquals("@Gita ", field(act.root, "Say hi").getText().toString());
        act.back();

        say(g, code, "hello from Gita");
        until("Gita's line", () -> shows(act.roomChat, "hello from Gita"), 5000);
        tap(act.roomChat, "Gita");
        until("Gita's card again", () -> shows(act.roomSheets, "ID:" + g.u.uid), 4000);
        tap(act.roomSheets, "Chat");
        until("a chat with Gita in the room inbox", () -> shown(act.roomInbox) && shows(act.roomInbox, "Gita"), 4000);
        act.back();
        idle(300);

        seat("Gita").performClick();
        until("Gita's card", () -> shows(act.roomSheets, "ID:" + g.u.uid), 4000);
        tap(act.roomSheets, "Lock");
        until("seat 2 locked", () -> toasted("Seat 2 locked") && shows(act.roomSheets, "Unlock"), 3000);
        until("the lock kept on the stand-in", () -> "2".equals(http("GET", "/api/rooms/st?room=" + code, null, null).getString("lk")), 4000);
        tap(act.roomSheets, "Remove");
        idle(300);
        assertTrue(toasted("Gita was removed from the seat"));
        until("the room told", () -> line(code, "#@OFF|") != null, 3000);
        assertEquals("#@OFF|" + g.u.uid + "|", line(code, "#@OFF|").getString("body"));
    }
}
