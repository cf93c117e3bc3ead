/*
 * Browse Moments: the Following tab lists my own moments and those of people I follow,
 * Featured lists everyone's; a picture loads from the server and a tap opens it in the viewer;
 * going back to Following shows Following's list again.
 */
package com.lannodor.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MomentsBrowseTest extends MomentsBase {
    @Test
    public void followingShowsMineAndFollowedFeaturedShowsAllAndAPhotoOpens() throws Exception {
        User a = user("Asha"), b = user("Bina"), c = user("Chand");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        post(a, "Asha's first moment");
        post(b, "Bina at the lake", jpeg(60, 40), jpeg(30, 90));
        post(c, "Chand's tea");

        openMoments(a);
        until("Following list", () -> card("Bina at the lake") != null, 8000);
        assertTrue(shows(moments(), "Asha's first moment"));
        assertFalse(shows(moments(), "Chand's tea"));
        View bina = card("Bina at the lake");
        assertTrue(shows(bina, "Bina"));
        assertTrue(shows(bina, "Following"));          // the pill on a followed author

        tap(moments(), "Featured");
        until("Featured list", () -> card("Chand's tea") != null, 8000);
        assertNotNull(card("Bina at the lake"));
        assertNotNull(card("Asha's first moment"));
        assertTrue(shows(card("Chand's tea"), "Follow"));

        // Bina's two pictures load into the grid; the second opens in the viewer.
        ViewGroup grid = (ViewGroup) ((ViewGroup) card("Bina at the lake")).getChildAt(2);
        ImageView second = (ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1);
        until("pictures", () -> second.getDrawable() != null, 8000);
        second.performClick();
        NPhotoView viewer = find(act.shell, NPhotoView.class);
        assertTrue(shown(viewer));
        ImageView big = find(viewer, ImageView.class);
        until("viewer picture", () -> big.getDrawable() != null, 8000);
        Drawable d = big.getDrawable();
        assertEquals(30, d.getIntrinsicWidth());
        assertEquals(90, d.getIntrinsicHeight());
        big.performClick();
        assertFalse(shown(viewer));

        // Back on Following, the list is Following's again at once, from what is already loaded.
        tap(moments(), "Following");
        idle(200);
        assertFalse(shows(moments(), "Chand's tea"));
        assertNotNull(card("Bina at the lake"));
    }
}
