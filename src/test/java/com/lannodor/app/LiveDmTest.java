/*
 * LiveDm's stream: with a saved session the app opens /api/live/dm at once; while it is up DmStore
 * polls only once a minute, so a new message that shows within seconds came through the stream's
 * nudge.
 */
package com.lannodor.app;

import android.content.Context;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LiveDmTest extends MsgAreaTest {
    @Test
    public void aNewMessageArrivesThroughTheStream() throws Exception {
        User a = user("Asha"), b = user("Bina");
        mutual(a, b);
        dm(b, a, "Morning!");
        Context c = ctx();
        c.getSharedPreferences("lannodor_acct", 0).edit().putString("tok", a.token).putString("ph", a.phone).commit();
        c.getSharedPreferences("lannodor_api", 0).edit().putString("sid", a.sid).commit();
        launch();
        until("the stream up", () -> LiveDm.up, 8000);
        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("the old message", () -> shown(inbox) && shows(inbox, "Morning!"), 8000);
        idle(500);
        assertTrue(LiveDm.up);

        dm(b, a, "Are you up?");
        until("the new message, well before the next poll", () -> shows(inbox, "Are you up?"), 8000);
        assertTrue(LiveDm.up);
    }
}
