/*
 * The chat's other tools, in a new match's empty thread: the quick replies show only while the
 * thread is empty and send their text as it is; a bubble's Copy puts its text on the clipboard;
 * the Following pill unfollows the peer on the server.
 */
package com.lannodor.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DmChatExtrasTest extends MsgAreaTest {
    @Test
    public void quickReplyCopyAndFollowInAMatchThread() throws Exception {
        User a = user("Asha"), b = user("Bina");
        // Bina is made a mutual follow before the app starts, so the inbox's first load already
        // lists her as a new match with no messages, the case in which the quick reply chips show.
        mutual(a, b);
        launch();
        signIn(a);
        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("the new match", () -> shown(inbox) && shows(inbox, "Bina") && shows(inbox, "Say hi"), 8000);
        assertTrue(showsExact(inbox, "New"));
        tapExact(inbox, "Bina");
        NChat chat = find(act.shell, NChat.class);
        until("the empty chat with its quick replies", () -> shown(chat) && shows(chat, "ID " + b.uid) && shows(chat, "हाय"), 5000);

        tapExact(chat, "हाय");
        until("the quick reply sent", () -> {
            // Bina's side is read with since=0, so the whole thread counts; exactly one message
            // with the chip's text shows that the tap sent one line, word for word.
            JSONArray m = http("GET", "/api/dm/sync?since=0", null, b.token).getJSONArray("msgs");
            return m.length() == 1 && m.getJSONObject(0).getString("text").equals("हाय");
        }, 5000);
        // A different chip is checked for being gone, because the tapped chip's text now also
        // shows as the sent bubble.
        until("the chips gone", () -> !shows(chat, "हेलो"), 3000);
        assertTrue(showsExact(chat, "हाय"));

        // With the chips gone, the only view showing exactly this text is the bubble, so the tap
        // opens its popup menu.
        tapExact(chat, "हाय");
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called through the shadow because the popup is not drawn; the
        // title check that follows confirms that item 0 was Copy.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(0));
        assertEquals("Copy", pm.getMenu().getItem(0).getTitle().toString());
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("हाय", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The pill first reads Following; after the tap it must read Follow and Asha's following
        // list must come back empty.
        tapExact(chat, "Following");
        until("Follow on the pill", () -> showsExact(chat, "Follow"), 3000);
        until("unfollowed on the server", () ->
                http("GET", "/api/follow/list?kind=following", null, a.token).getJSONArray("users").length() == 0, 5000);
        assertFalse(showsExact(chat, "Following"));
    }
}
