/*
 * Block a user: the ••• menu's Block on another user's profile puts them on my block list
 * (SetCtl.block); their messages are dropped (MsgPerm.allowFrom) while another user's arrive; the
 * Settings page's Blocked List shows them, and after UnBlock their new messages arrive again.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BlockUserTest extends SocialBase {
    @Test
    public void aBlockedUsersMessagesAreDroppedUntilUnblocked() throws Exception {
        User me = person("Asha");
        User bad = person("Kabir");
        User good = person("Mira");
        NMe page = meTab(me);
        // Kabir's profile is reached through search, and its ••• menu holds Block.
        NUserProf up = openBySearch(bad);
        tapExact(up, "•••");
        tapExact(up, "Block");
        idle(200);
        assertEquals("Blocked Kabir", toast());
        up.onBack();

        dm(bad, me, "buy cheap coins");
        dm(good, me, "hi from Mira");
        tapExact(act.shell, "Message");
        NMessage msgs = find(act.shell, NMessage.class);
        until("Mira's message", () -> shown(msgs) && shows(msgs, "hi from Mira"), 10000);
        // Extra looper time after Mira's message lands gives Kabir's earlier message the same
        // chance to appear before checking it stayed out.
        idle(500);
        assertFalse(shows(msgs, "buy cheap coins"));
        assertFalse(shows(msgs, "Kabir"));

        tapExact(act.shell, "Me");
        until("Me page", () -> shown(page), 10000);
        tapExact(page, "Settings");
        until("settings", () -> act.npage.showing() && shows(act.npage, "Blocked List"), 10000);
        // The Blocked List row's value is the count of blocked users, one after blocking Kabir.
        assertEquals("1", rowValue(act.npage, "Blocked List"));
        tapExact(act.npage, "Blocked List");
        until("blocked list", () -> shows(act.npage, "Kabir") && shows(act.npage, "ID " + bad.uid), 10000);
        tapExact(act.npage, "UnBlock");
        until("unblocked", () -> shows(act.npage, "No blocked users"), 10000);
        // Two backs are needed: the first leaves the blocked list for Settings, the second closes
        // Settings so the shell's Message tab is reachable again.
        act.onBackPressed();
        until("settings again", () -> shows(act.npage, "Push Notification"), 10000);
        act.onBackPressed();
        until("settings closed", () -> !act.npage.showing(), 10000);

        dm(bad, me, "sorry, friends?");
        tapExact(act.shell, "Message");
        // Only the message sent after UnBlock is awaited.
        until("Kabir's new message", () -> shows(msgs, "sorry, friends?"), 10000);
    }

    /**
     * Sends a direct message from one user to another's sid on the server, failing the test on a
     * non-2xx answer.
     */
    private static void dm(User from, User to, String text) throws Exception {
        http("POST", "/api/dm/send", new JSONObject().put("to", to.sid).put("text", text), from.token);
    }
}
