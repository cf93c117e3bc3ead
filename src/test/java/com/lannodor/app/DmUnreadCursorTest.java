/*
 * The DM store's rules: each thread counts the peer's messages above its read mark and the tab
 * badge sums them; opening a thread reads it; the sync cursor moves to the newest message id, so
 * later syncs bring each message once; a message the server refuses is taken back with the
 * server's reason.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DmUnreadCursorTest extends MsgAreaTest {
    @Test
    public void unreadCountsReadMarksCursorAndARefusedSend() throws Exception {
        User a = user("Asha"), b = user("Bina"), c = user("Chandra");
        mutual(a, b);
        mutual(a, c);
        dm(b, a, "b one");
        dm(b, a, "b two");
        long last = dm(c, a, "c one");
        launch();
        signIn(a);
        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("both threads", () -> shown(inbox) && shows(inbox, "b two") && shows(inbox, "c one"), 8000);
        until("the badge", () -> "3".equals(tabBadge().getText().toString()) && shown(tabBadge()), 3000);
        assertTrue(showsExact(inbox, "2"));
        assertTrue(showsExact(inbox, "3"));
        assertEquals(last, cursor(a));

        tap(inbox, "b two");
        NChat chat = find(act.shell, NChat.class);
        until("Bina's chat", () -> shown(chat) && shows(chat, "b one") && shows(chat, "b two"), 5000);
        EditText et = find(chat, EditText.class);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 2001; i++) longText.append('x');
        et.setText(longText);
        sendButton(et).performClick();
        until("the refusal", () -> "The message is too long.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        until("the bubble taken back", () -> !shows(chat, "xxxxxxxxxx"), 3000);
        chat.onBack();
        until("Bina's thread read", () -> shown(inbox) && "1".equals(tabBadge().getText().toString()), 3000);
        assertFalse(showsExact(inbox, "2"));

        long next = dm(c, a, "c two");
        until("the new message", () -> shows(inbox, "c two") && "2".equals(tabBadge().getText().toString()), 8000);
        assertEquals(next, cursor(a));
        assertTrue(showsExact(inbox, "2"));             // Chandra's thread: c one and c two, once each
        assertEquals(0, http("GET", "/api/dm/sync?since=" + next, null, b.token).getJSONArray("msgs").length());
    }

    /** The DM store's saved sync cursor for this account. */
    long cursor(User u) {
        return ctx().getSharedPreferences("lannodor_dm", 0).getLong("since:" + u.sid, 0);
    }
}
