/*
 * The notification lists: a like, a comment and a follow from another user show as unread counts
 * on the Message tab's three tiles; the Followers tile opens the list, where Follow back follows
 * the user on the server; the list is then read (on the phone and on the server) and its tile's
 * count is gone while the others stay.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotifListTest extends MsgAreaTest {
    @Test
    public void theTilesCountAndFollowBackFromTheList() throws Exception {
        User a = user("Asha"), b = user("Bina");
        String mid = String.valueOf(http("POST", "/api/moments", new JSONObject().put("text", "My garden"), a.token).getLong("id"));
        http("POST", "/api/moments/" + mid + "/like", new JSONObject().put("on", true), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "like").put("to", a.sid).put("moment", mid), b.token);
        http("POST", "/api/mcomments", new JSONObject().put("moment", mid).put("text", "Lovely roses"), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "comment").put("to", a.sid).put("moment", mid).put("text", "Lovely roses"), b.token);
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), b.token);
        long follow = http("POST", "/api/notifs/event", new JSONObject().put("kind", "follow").put("to", a.sid), b.token).getLong("id");
        launch();
        signIn(a);

        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("three counts", () -> shown(inbox) && texts(inbox, "1").stream().filter(t -> t.getText().toString().equals("1")).count() == 3, 8000);

        tapExact(inbox, "Followers");
        NNotifs list = find(act.shell, NNotifs.class);
        until("the follower", () -> shown(list) && shows(list, "Bina started following you"), 5000);
        tapExact(list, "Follow back");
        until("Following on the row", () -> showsExact(list, "Following"), 3000);
        until("followed on the server", () -> {
            JSONArray f = http("GET", "/api/follow/list?kind=following", null, a.token).getJSONArray("users");
            return f.length() == 1 && f.getJSONObject(0).getString("by").equals(b.sid);
        }, 5000);
        assertEquals(follow, http("GET", "/api/notifs?kind=follow", null, a.token).getLong("read"));

        list.onBack();
        until("the Followers count gone", () -> shown(inbox)
                && texts(inbox, "1").stream().filter(t -> t.getText().toString().equals("1")).count() == 2, 5000);
        assertTrue(showsExact(inbox, "Comments"));
        assertFalse(shown(list));
    }
}
