/*
 * Room chat: a guest in another user's room taps "Say hi...", writes and sends; the line
 * shows in the room chat and the stand-in stores it. The host's phone writes back and sends a gift
 * line; both reach the guest's chat through the room's comment feed, the gift line drawn as a gift.
 * "Clean Chat" in the plus menu clears the guest's own chat only.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoomChatTest extends RoomSocialBase {
    @Test
    public void aGuestChatsWithTheHost() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        joinAs(b, h);

        press(act.roomBar, "bar:chat");
        EditText et = field(act.root, "Say hi");
        assertTrue(shown(et));
        et.setText("Hello Hari");
        tap(act.root, "Send");
        until("my line in the chat", () -> shows(act.roomChat, "Hello Hari"), 4000);
        assertFalse(shown(et));
        assertEquals("Bina", line(h.own, "Hello Hari").getString("name"));

        say(h, h.own, "Welcome Bina");
        until("the host's line", () -> shows(act.roomChat, "Welcome Bina"), 5000);
        say(h, h.own, "\uD83C\uDF81 sent Rose to Bina \u00D7 3 |g=rose");
        until("the gift line", () -> shows(act.roomChat, "sent Rose to Bina \u00D73"), 5000);
        assertEquals(1, texts(act.roomChat, "Hello Hari").size());

        press(act.roomBar, "bar:packet");
        tap(act.roomSheets, "Clean Chat");
        idle(300);
        assertTrue(toasted("Chat cleaned on your phone"));
        assertFalse(shows(act.roomChat, "Welcome Bina"));
        assertFalse(shows(act.roomChat, "Hello Hari"));
        assertTrue("the room keeps its chat", line(h.own, "Welcome Bina") != null);
    }
}
