/*
 * The rules a like rests on: the count moves once per user, even for a quick double tap that sends
 * the like twice, and on top of other people's likes; a like the server refuses (the moment was
 * deleted meanwhile) is rolled back on screen with a message.
 */
package com.lannodor.app;

import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class MomentLikeRulesTest extends MomentsBase {
    @Test
    public void aDoubleTapCountsOnceAndARefusedLikeRollsBack() throws Exception {
        User a = user("Asha"), b = user("Bina"), c = user("Chand");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        long id = post(b, "Morning run");
        long gone = post(b, "Soon deleted");
        http("POST", "/api/moments/" + id + "/like", new JSONObject().put("on", true), c.token);

        openMoments(a);
        until("the moments", () -> card("Morning run") != null && card("Soon deleted") != null, 8000);
        LinearLayout heart = actions(card("Morning run"))[0];
        assertEquals(1, count(heart));
        heart.performClick();
        heart.performClick();
        until("both likes answered", () -> stored(a, id).getBoolean("liked"), 8000);
        idle(500);
        assertEquals(2, stored(a, id).getInt("likes"));
        assertEquals(2, count(actions(card("Morning run"))[0]));

        http("POST", "/api/moments/" + gone + "/delete", new JSONObject(), b.token);
        actions(card("Soon deleted"))[0].performClick();
        idle(50);
        until("refused", () -> "Could not like".equals(ShadowToast.getTextOfLatestToast()), 8000);
        until("rolled back", () -> count(actions(card("Soon deleted"))[0]) == 0, 2000);
    }
}
