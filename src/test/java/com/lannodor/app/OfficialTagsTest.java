/*
 * Background, official tags: the app loads /api/official/tags after start; signed in as the
 * stand-in's official account (data/officials.json), the Me page shows its custom ID and the
 * Official badge.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfficialTagsTest extends HomeBase {
    @Test
    public void theOfficialAccountShowsItsBadgeAndId() throws Exception {
        JSONObject r = http("POST", "/api/acct/signup", new JSONObject().put("phone", "1000000001")
                .put("password", "secret01").put("name", "Team Lannodor"), null);
        User team = new User();
        team.phone = "1000000001";
        team.pass = "secret01";
        team.token = r.getString("token");
        http("POST", "/api/acct/save", new JSONObject().put("token", team.token)
                .put("profile", new JSONObject().put("gender", "male").put("age", 30)), null);
        signInApp(team);
        closeSignIn();

        tapLabel(act.shell, "Me");
        until("custom ID and badge", () -> shows(find(act.shell, NMe.class), "10000")
                && shown(find(find(act.shell, NMe.class), NOfficialTag.class)), 10000);
        assertFalse(shows(find(act.shell, NMe.class), r.getJSONObject("user").getString("uid")));
        assertTrue(OfficialCtl.tagOf(r.getJSONObject("user").getString("sid")).equals("official"));
    }
}
