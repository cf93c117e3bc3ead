/*
 * The message-permission rules. When the user switches to "People I follow", a message already
 * waiting on the server from someone the user does not follow is dropped by the phone, while the
 * messages of people the user follows show. "Friends" (mutual follows) lets only mutual follows
 * through, and the user's own message to someone whose setting is "Friends" and who is not a
 * mutual follow is blocked with that setting's toast.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MsgPermRulesTest extends MsgAreaTest {
    @Test
    public void incomingMessagesFollowMySettingAndMineFollowTheirs() throws Exception {
        User a = user("Asha"), f = user("Farah"), m = user("Mira"), x = user("Xavi"), y = user("Yusuf");
        http("POST", "/api/follow", new JSONObject().put("target", f.sid).put("on", true), a.token);
        mutual(a, m);
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), y.token);
        http("POST", "/api/msgperm", new JSONObject().put("id", y.sid).put("p", 2), y.token);
        launch();
        signIn(a);
        until("the follow lists", () -> UsersData.inList("following", f.sid) != null
                && UsersData.inList("followers", y.sid) != null, 8000);

        // Xavi's message reaches the server before the switch; the phone has not synced it yet.
        dm(x, a, "From Xavi");
        SetCtl.setPerm(1);
        dm(f, a, "From Farah");
        dm(m, a, "From Mira");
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
