/*
 * The people lists: the Me page's Followers cell opens my lists (NUsers + UsersData), whose
 * Followers, Following and Visitors tabs show who follows me, whom I follow and who opened my
 * profile; a row opens that user, and their Followers count opens their own followers list.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PeopleListsTest extends SocialBase {
    @Test
    public void myListsAndTheirsShowTheRightPeople() throws Exception {
        User me = person("Asha");
        User b = person("Kabir");
        User c = person("Mira");
        http("POST", "/api/follow", new JSONObject().put("target", me.sid), b.token);
        http("POST", "/api/follow", new JSONObject().put("target", me.sid), c.token);
        http("POST", "/api/follow", new JSONObject().put("target", b.sid), me.token);
        http("POST", "/api/visit", new JSONObject().put("target", me.sid), c.token);
        NMe page = meTab(me);
        until("my counts", () -> stat(page, "Followers").equals("2") && stat(page, "Following").equals("1")
                && stat(page, "Visitors").equals("1"), 10000);

        tapExact(page, "Followers");
        NUsers list = find(act.shell, NUsers.class);
        until("my followers", () -> shown(list) && shows(list, "Kabir") && shows(list, "Mira"), 10000);
        tapExact(list, "Following");
        until("whom I follow", () -> shows(list, "Kabir") && !shows(list, "Mira"), 10000);
        tapExact(list, "Visitors");
        until("my visitors", () -> shows(list, "Mira") && !shows(list, "Kabir"), 10000);

        tapExact(list, "Following");
        until("whom I follow again", () -> shows(list, "Kabir"), 10000);
        tapExact(list, "Kabir");
        NUserProf up = find(act.shell, NUserProf.class);
        until("Kabir's profile", () -> shown(up) && shows(up, "About Me") && shows(up, "Kabir"), 10000);
        assertEquals("1", stat(up, "Followers"));
        tapExact(up, "Followers");
        until("Kabir's followers", () -> shown(list) && shows(list, "Asha") && !shows(list, "Mira"), 10000);
        assertFalse("another user's lists have no Visitors tab", shows(list, "Visitors"));
        assertTrue(shows(list, "Following"));
    }
}
