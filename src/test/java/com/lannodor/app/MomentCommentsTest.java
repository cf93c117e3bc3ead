/*
 * Comments: the comment icon opens the sheet with what others wrote (no Delete on their
 * comments), an empty comment is not sent, a written one is added and tells the author, and my own
 * comment can be deleted; the card's count follows.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MomentCommentsTest extends MomentsBase {
    /**
     * Reads the comment list the server holds for moment id, using u's token, so the test can
     * compare what was stored with what the sheet shows.
     */
    static JSONArray comments(User u, long id) throws Exception {
        return http("GET", "/api/mcomments?moment=" + id, null, u.token).getJSONArray("comments");
    }

    @Test
    public void readAddAndDeleteOwnComment() throws Exception {
        User a = user("Asha"), b = user("Bina");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        long id = post(b, "New plants on the balcony");
        // Bina comments on her own moment before Asha opens the feed. The card therefore starts at
        // a count of one, and the sheet holds a comment Asha did not write.
        http("POST", "/api/mcomments", new JSONObject().put("moment", id).put("text", "They came today"), b.token);

        openMoments(a);
        // actions(...)[1] is the comments action. The test waits for both the card and its count
        // of one, so the later click hits a card whose count has already arrived.
        until("the moment and its count", () -> card("New plants") != null && count(actions(card("New plants"))[1]) == 1, 8000);
        actions(card("New plants"))[1].performClick();
        NPage page = act.npage;
        until("comments", () -> shows(page, "Comments (1)"), 8000);
        assertTrue(shown(page));
        assertTrue(shows(page, "They came today"));
        assertTrue(shows(page, "Bina"));
        assertFalse(shows(page, "Delete"));

        // With the field empty, Send must not reach the server. The short idle gives any stray
        // request time to land before the server count is checked, still at one.
        tap(page, "Send");                           // nothing written: nothing sent
        idle(300);
        assertEquals(1, comments(b, id).length());

        EditText bar = find(page, EditText.class);
        bar.setText("So green!");
        tap(page, "Send");
        until("my comment", () -> shows(page, "Comments (2)") && shows(page, "So green!"), 8000);
        // Once the comment is accepted, the field is emptied.
        assertEquals("", bar.getText().toString());
        assertEquals(2, comments(b, id).length());
        // Bina is the moment's author, and the expected count is one. Her own earlier comment must
        // add no notification, so the one found is Asha's.
        until("comment notification", () -> http("GET", "/api/notifs?kind=comment", null, b.token).getJSONArray("items").length() == 1, 8000);
        until("card count", () -> count(actions(card("New plants"))[1]) == 2, 2000);

        // Exactly one Delete shows: Asha's new comment has one, Bina's comment has none.
        assertEquals(1, texts(page, "Delete").size());   // only on my own comment
        tap(page, "Delete");
        until("deleted", () -> shows(page, "Comments (1)"), 8000);
        assertFalse(shows(page, "So green!"));
        assertEquals(1, comments(b, id).length());
        assertEquals("They came today", comments(b, id).getJSONObject(0).getString("text"));

        // Back closes the sheet, and the card keeps the count the delete brought back to one.
        act.onBackPressed();
        idle(300);
        assertFalse(shown(page));
        assertEquals(1, count(actions(card("New plants"))[1]));
    }
}
