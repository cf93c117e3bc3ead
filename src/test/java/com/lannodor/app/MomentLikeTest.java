/*
 * Like a moment: the heart turns blue and its count moves at once, the server keeps the
 * like and the author gets a like notification; a second tap takes the like and the notification
 * back.
 */
package com.lannodor.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MomentLikeTest extends MomentsBase {
    /**
     * Counts the like notifications in to's list whose "by" field equals from's sid. optString
     * yields an empty value for a missing field, so such entries are not counted. The test expects
     * 1 after the like and 0 after the unlike.
     */
    static int likeNotifs(User to, User from) throws Exception {
        JSONArray a = http("GET", "/api/notifs?kind=like", null, to.token).getJSONArray("items");
        int n = 0;
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("by").equals(from.sid)) n++;
        return n;
    }

    @Test
    public void aLikeCountsOnScreenAndOnTheServerAndTellsTheAuthor() throws Exception {
        User a = user("Asha"), b = user("Bina");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        long id = post(b, "Sunset from the roof");

        openMoments(a);
        until("the moment", () -> card("Sunset from the roof") != null, 8000);
        // actions(...)[0] is the heart, and a freshly posted moment starts at zero likes.
        assertEquals(0, count(actions(card("Sunset from the roof"))[0]));

        actions(card("Sunset from the roof"))[0].performClick();
        until("the heart counts one", () -> count(actions(card("Sunset from the roof"))[0]) == 1, 4000);
        LinearLayout heart = actions(card("Sunset from the roof"))[0];
        // The heart's count text (child 1) takes the opaque 0xFF2357BC colour, which is the
        // on-screen sign of a like.
        assertEquals(0xFF2357BC, ((TextView) heart.getChildAt(1)).getCurrentTextColor());
        // The count is read as the author sees it. The liked flag is read with Asha's token,
        // because she is the one who tapped.
        until("like stored", () -> stored(b, id).getInt("likes") == 1, 8000);
        assertTrue(stored(a, id).getBoolean("liked"));
        until("like notification", () -> likeNotifs(b, a) == 1, 8000);

        // A second tap on a liked heart undoes the like. The screen count, the server count and
        // the notification all go back to zero.
        actions(card("Sunset from the roof"))[0].performClick();
        until("the heart counts none", () -> count(actions(card("Sunset from the roof"))[0]) == 0, 4000);
        until("like taken back", () -> stored(b, id).getInt("likes") == 0, 8000);
        until("notification taken back", () -> likeNotifs(b, a) == 0, 8000);
        assertEquals(0, count(actions(card("Sunset from the roof"))[0]));
    }
}
