/*
 * View another user: found through the Home search, the other user's profile (NUserProf
 * + UserFeed) shows their name, ID, bio, follower count, couple card and gift wall; the visit is
 * recorded on the server, and the ID copies.
 */
package com.lannodor.app;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewUserTest extends SocialBase {
    @Test
    public void theirProfileShowsAndTheVisitCounts() throws Exception {
        User me = person("Asha");
        User other = person("Kabir");
        User fan = person("Mira");
        // Kabir's bio is saved with his token in the request body rather than as the bearer token,
        // so the profile has a bio to show.
        http("POST", "/api/acct/save", new JSONObject().put("token", other.token)
                .put("profile", new JSONObject().put("bio", "Drummer from Pune")), null);
        // Mira's follow, gift and accepted couple invite give Kabir one follower, one Hello on the
        // gift wall and a couple card.
        http("POST", "/api/follow", new JSONObject().put("target", other.sid), fan.token);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "fr_hello").put("to", other.sid), fan.token);
        http("POST", "/api/cp/invite", new JSONObject().put("to", other.uid), fan.token);
        // Kabir accepts by naming the inviter's uid, so the couple exists before Asha looks.
        http("POST", "/api/cp/accept", new JSONObject().put("uid", fan.uid), other.token);
        meTab(me);

        NUserProf up = openBySearch(other);
        assertTrue(shows(up, "Drummer from Pune"));
        assertTrue(shows(up, "Id: " + other.uid));
        // The couple card and gift wall fill in after the profile opens, so they are polled rather
        // than asserted at once.
        until("couple card", () -> shows(up, "Mira") && shows(up, "1Days"), 10000);
        until("gift wall", () -> shows(up, "Hello x1"), 10000);
        assertEquals("1", stat(up, "Followers"));

        // Opening the profile through search is the visit; only one visitor is expected, and it is
        // Asha's sid under "pub".
        JSONArray visitors = http("GET", "/api/visit/list?id=" + other.sid, null, other.token).getJSONArray("users");
        assertEquals(1, visitors.length());
        assertEquals(me.sid, visitors.getJSONObject(0).getString("pub"));

        // The copy icon puts the plain uid, without the "Id: " prefix, on the clipboard.
        click(icon(up, "copy"));
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(other.uid, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ID copied", toast());
    }
}
