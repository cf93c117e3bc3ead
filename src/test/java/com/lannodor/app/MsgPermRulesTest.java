/*
 * The message-permission rules. A phone that keeps "People I follow" publishes it with its first
 * sync and drops the waiting message of someone the user does not follow, while the messages of
 * people the user follows show. "Friends" (mutual follows) lets only mutual follows through, and
 * the user's own message to someone whose setting is "Friends" and who is not a mutual follow is
 * blocked with that setting's toast.
 */
package com.lannodor.app;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MsgPermRulesTest extends MsgAreaTest {
    @Test
    public void incomingMessagesFollowMySettingAndMineFollowTheirs() throws Exception {
        User a = user("Asha"), f = user("Farah"), m = user("Mira"), x = user("Xavi"), y = user("Yusuf");
        http("POST", "/api/follow", new JSONObject().put("target", f.sid).put("on", true), a.token);
        mutual(a, m);
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), y.token);
        http("POST", "/api/msgperm", new JSONObject().put("id", y.sid).put("p", 2), y.token);
        dm(f, a, "From Farah");
        dm(x, a, "From Xavi");
        dm(m, a, "From Mira");
        // Asha's phone: her session, and "People I follow" chosen there before.
        ctx().getSharedPreferences("lannodor_acct", 0).edit().putString("tok", a.token).putString("ph", a.phone).commit();
        ctx().getSharedPreferences("lannodor_api", 0).edit().putString("sid", a.sid).commit();
        ctx().getSharedPreferences("lannodor_set", 0).edit().putInt("perm", 1).commit();

        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The follow lists the app loads at start land before its first message sync is due.
        long end = System.currentTimeMillis() + 8000;
        while ((UsersData.inList("following", f.sid) == null || UsersData.inList("followers", y.sid) == null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue(UsersData.inList("following", f.sid));

        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("the allowed messages", () -> shown(inbox) && shows(inbox, "From Farah") && shows(inbox, "From Mira"), 8000);
        until("the setting published", () -> http("GET", "/api/msgperm?u=" + a.sid, null, x.token).optInt("p") == 1, 5000);
        assertFalse(shows(inbox, "From Xavi"));
        assertFalse(shows(inbox, "Xavi"));
        assertTrue(MsgPerm.allowFrom(f.sid));
        assertFalse(MsgPerm.allowFrom(x.sid));

        SetCtl.setPerm(2);
        until("Friends published", () -> http("GET", "/api/msgperm?u=" + a.sid, null, x.token).optInt("p") == 2, 5000);
        assertFalse(MsgPerm.allowFrom(f.sid));
        assertTrue(MsgPerm.allowFrom(m.sid));
        assertFalse(MsgPerm.allowFrom(y.sid));
        assertTrue(MsgPerm.allowFrom("sys"));

        DmStore.sendTo("m:" + y.sid, "Hi Yusuf");
        until("the refusal", () -> "Only people who follow each other can message this user".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(0, http("GET", "/api/dm/sync?since=0", null, y.token).getJSONArray("msgs").length());
    }
}
