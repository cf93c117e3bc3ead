/*
 * The pinned system thread: what the server adds to the account's feed (here the thanks for a
 * report the user sent from another phone) shows when the "Lannodor" thread is opened, under the
 * welcome line, as a read-only official chat, and becomes the thread's preview in the Message tab.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SysThreadTest extends MsgAreaTest {
    @Test
    public void theServerFeedShowsInTheSystemThread() throws Exception {
        User a = user("Asha"), x = user("Xavi");
        launch();
        signIn(a);
        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("the system thread", () -> shown(inbox) && showsExact(inbox, "Lannodor") && shows(inbox, "Welcome to Lannodor!"), 8000);

        assertFalse(shows(inbox, "Thanks for your report"));
        report(a, x, "Spam messages");
        String thanks = "Thanks for your report about Xavi (ID " + x.uid + "). We will review it.";

        tapExact(inbox, "Lannodor");
        NChat chat = find(act.shell, NChat.class);
        until("the feed in the thread", () -> shown(chat) && shows(chat, thanks), 8000);
        assertTrue(shows(chat, "Welcome to Lannodor!"));
        assertTrue(showsExact(chat, "Official"));
        assertTrue(shows(chat, "You can't reply to this account."));
        assertFalse(find(chat, EditText.class).isShown());

        chat.onBack();
        until("the thanks as the preview", () -> shown(inbox) && shows(inbox, thanks), 5000);
    }
}
