/*
 * Follow and unfollow: the Follow button of another user's profile (PeopleCtl.follow ->
 * /api/follow) moves their follower count up by one on the server and on the page and makes my
 * Following count 1; tapping Following takes both back.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FollowTest extends SocialBase {
    @Test
    public void followingMovesTheirCountByOneAndBack() throws Exception {
        User me = person("Asha");
        User other = person("Kabir");
        NMe page = meTab(me);
        NUserProf up = openBySearch(other);
        assertEquals("0", stat(up, "Followers"));

        button(up, "Follow").performClick();
        until("followed", () -> button(up, "Following") != null && stat(up, "Followers").equals("1"), 10000);
        until("on the server", () -> followers(other) == 1, 10000);

        button(up, "Following").performClick();
        until("unfollowed", () -> button(up, "Follow") != null && stat(up, "Followers").equals("0"), 10000);
        until("off the server", () -> followers(other) == 0, 10000);

        button(up, "Follow").performClick();
        until("followed again", () -> followers(other) == 1, 10000);
        up.onBack();
        tapExact(act.shell, "Me");
        until("my following count", () -> shown(page) && stat(page, "Following").equals("1"), 10000);
    }

    private static int followers(User u) throws Exception {
        return http("GET", "/api/follow/counts?id=" + u.sid, null, null).getInt("followers");
    }
}
