/*
 * NtCtl's alert rules on the lists the server returns: the first reading of a kind only records
 * its newest id; several new items of one kind make one alert naming the newest and counting the
 * rest; a comment alert quotes a single new comment; a reading with nothing new posts nothing.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotifAlertRulesTest extends MsgAreaTest {
    @Test
    public void oneAlertPerKindForWhatIsNew() throws Exception {
        User a = user("Asha"), b = user("Bina"), c = user("Chandra"), d = user("Dev");
        String mid = String.valueOf(http("POST", "/api/moments", new JSONObject().put("text", "Sunset"), a.token).getLong("id"));
        like(d, a, mid);
        NtCtl.initForTest(ctx().getSharedPreferences("ntctl_rules", 0));
        NtCtl.postForTest = true;

        read(a);
        assertTrue(NtCtl.SENT.isEmpty());
        assertEquals(NtCtl.seen().getLong("likes"), http("GET", "/api/notifs?kind=like", null, a.token)
                .getJSONArray("items").getJSONObject(0).getLong("id"));

        like(b, a, mid);
        like(c, a, mid);
        read(a);
        assertEquals(1, NtCtl.SENT.size());
        assertEquals("New like|Chandra and 1 more liked your photo|nt:likes", NtCtl.SENT.get(0));

        read(a);
        assertEquals(1, NtCtl.SENT.size());

        http("POST", "/api/mcomments", new JSONObject().put("moment", mid).put("text", "Lovely colours"), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "comment").put("to", a.sid).put("moment", mid)
                .put("text", "Lovely colours"), b.token);
        read(a);
        assertEquals(2, NtCtl.SENT.size());
        assertEquals("New comment|Bina commented on your photo: Lovely colours|nt:comments", NtCtl.SENT.get(1));
    }

    static void like(User by, User owner, String mid) throws Exception {
        http("POST", "/api/moments/" + mid + "/like", new JSONObject().put("on", true), by.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "like").put("to", owner.sid).put("moment", mid), by.token);
    }

    /** One reading of the three lists, as NotifData hands them to NtCtl. */
    static void read(User u) throws Exception {
        NtCtl.fresh(http("GET", "/api/notifs?kind=comment", null, u.token), http("GET", "/api/notifs?kind=like", null, u.token),
                http("GET", "/api/notifs?kind=follow", null, u.token));
    }
}
