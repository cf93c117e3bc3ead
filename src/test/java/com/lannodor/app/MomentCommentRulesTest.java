/*
 * Comments on a moment its author deleted meanwhile: the sheet says the comments could not load,
 * and a comment sent anyway is refused with the server's reason and stays in the bar.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MomentCommentRulesTest extends MomentsBase {
    @Test
    public void aDeletedMomentTakesNoComment() throws Exception {
        User a = user("Asha"), b = user("Bina");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        long id = post(b, "Posted by mistake");

        openMoments(a);
        until("the moment", () -> card("Posted by mistake") != null, 8000);
        http("POST", "/api/moments/" + id + "/delete", new JSONObject(), b.token);
        actions(card("Posted by mistake"))[1].performClick();
        NPage page = act.npage;
        until("load error", () -> shows(page, "Could not load comments."), 8000);

        EditText bar = find(page, EditText.class);
        bar.setText("Too late?");
        tap(page, "Send");
        until("refused", () -> "This moment was deleted.".equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertEquals("Too late?", bar.getText().toString());
        assertTrue(shows(page, "Could not load comments."));
    }
}
