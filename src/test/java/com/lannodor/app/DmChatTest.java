/*
 * The DM inbox and chat: a message from a mutual follow shows in the Message tab with its unread
 * count and the tab badge; tapping the row opens the chat, which clears them; a reply typed with
 * an emoji from the panel is sent and reaches the other phone through /api/dm/sync?since=.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DmChatTest extends MsgAreaTest {
    @Test
    public void aMessageShowsInTheInboxAndTheReplyReachesTheOtherPhone() throws Exception {
        User a = user("Asha"), b = user("Bina");
        mutual(a, b);
        launch();
        signIn(a);
        long first = dm(b, a, "Hello Asha");

        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("Bina's row", () -> shown(inbox) && shows(inbox, "Bina") && shows(inbox, "Hello Asha"), 8000);
        assertTrue(showsExact(inbox, "1"));
        assertEquals("1", tabBadge().getText().toString());
        assertTrue(shown(tabBadge()));

        tap(inbox, "Hello Asha");
        NChat chat = find(act.shell, NChat.class);
        until("the chat", () -> shown(chat) && shows(chat, "Hello Asha"), 5000);
        until("the badge cleared", () -> !shown(tabBadge()), 3000);

        EditText et = find(chat, EditText.class);
        et.setText("Hi Bina ");
        et.setSelection(et.length());
        tapExact(chat, "😊");
        tapExact(chat, "🌹");
        assertEquals("Hi Bina 🌹", et.getText().toString());
        sendButton(et).performClick();
        assertEquals("", et.getText().toString());
        until("the reply in the chat", () -> shows(chat, "Hi Bina 🌹"), 3000);

        final JSONArray[] got = {null};
        until("the reply on Bina's phone", () -> {
            got[0] = http("GET", "/api/dm/sync?since=" + first, null, b.token).getJSONArray("msgs");
            return got[0].length() > 0;
        }, 5000);
        JSONObject m = got[0].getJSONObject(0);
        assertEquals(1, got[0].length());
        assertEquals("Hi Bina 🌹", m.getString("text"));
        assertEquals(a.sid, m.getString("from"));
        assertFalse(act.shell.snap.toString().contains("\"pend\""));
    }
}
