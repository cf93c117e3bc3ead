/*
 * My profile page: signed in, the Me tab's profile tile opens NProfile, which shows my
 * name, my bio under About Me, my CP card (no CP yet) and, on the gift wall, the gifts a second
 * user sent me; its Moment tab lists my own moments; a new cover picked, cropped and saved
 * reaches the server.
 */
package com.lannodor.app;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyProfileTest extends SocialBase {
    @Test
    public void theMeTileOpensMyProfileWithMyGiftWall() throws Exception {
        User me = person("Asha");
        User other = person("Ravi");
        http("POST", "/api/acct/save", new JSONObject().put("token", me.token)
                .put("profile", new JSONObject().put("bio", "Singing at night")), null);
        http("POST", "/api/moments", new JSONObject().put("text", "Sunset at the lake"), me.token);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "fr_hello").put("qty", 2).put("to", me.sid), other.token);
        NMe page = meTab(me);
        tapExact(page, "Asha");
        NProfile p = find(act.shell, NProfile.class);
        until("my profile", () -> shown(p) && shows(p, "About Me"), 10000);
        assertTrue(shows(p, "Singing at night"));
        assertTrue(shows(p, "No CP yet"));
        until("gift wall", () -> shows(p, "Hello x2"), 10000);

        assertEquals(404, raw("GET", "/api/gallery/bg/" + me.sid + ".jpg", null, null)[0]);
        tapExact(p, "Cover");
        pickImage(900, 600, Color.BLUE);
        cropSave();
        until("cover saved", () -> "Background saved".equals(toast()), 10000);
        assertEquals(200, raw("GET", "/api/gallery/bg/" + me.sid + ".jpg", null, null)[0]);
        assertTrue(shown(p) && !act.crop.showing());

        tapExact(p, "Moment");
        until("my moments", () -> shows(p, "Sunset at the lake"), 10000);
    }
}
