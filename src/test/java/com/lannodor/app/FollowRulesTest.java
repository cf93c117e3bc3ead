/*
 * The follow rule when the server can't be reached: an unfollow shows at once (their follower
 * count and my Following count go down) and is taken back when the request fails, with the
 * code's "Could not unfollow" message.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FollowRulesTest extends SocialBase {
    @Test
    public void aFailedUnfollowIsTakenBack() throws Exception {
        User me = person("Asha");
        User other = person("Kabir");
        http("POST", "/api/follow", new JSONObject().put("target", other.sid), me.token);
        NMe page = meTab(me);
        until("my Following count", () -> stat(page, "Following").equals("1"), 10000);
        NUserProf up = openBySearch(other);
        until("followed", () -> button(up, "Following") != null && stat(up, "Followers").equals("1"), 10000);

        server.stop();
        button(up, "Following").performClick();
        until("taken back", () -> "Could not unfollow".equals(toast()), 10000);
        until("shown as followed again", () -> button(up, "Following") != null && stat(up, "Followers").equals("1"), 10000);
        assertEquals(1, UsersData.count("following"));
    }
}
