/*
 * Post a moment: the pencil button opens New Moment, the text is typed and photos come back
 * from the picker into the grid (one of three taken out again); Post sends the two left, and the
 * moment shows at the top of my Following feed with its photos, and for a follower under Following.
 */
package com.lannodor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MomentPostTest extends MomentsBase {
    /**
     * Writes a solid green w x h JPEG into the app's cache directory and returns a file Uri to it,
     * the kind of Uri the picker hands back. The chosen sizes let the test check scaling on
     * upload.
     */
    Uri photoFile(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        File f = new File(ctx().getCacheDir(), name);
        FileOutputStream o = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        o.close();
        return Uri.fromFile(f);
    }

    @Test
    public void aPostedMomentShowsOnTopForMeAndMyFollower() throws Exception {
        User a = user("Asha"), b = user("Bina");
        // Bina follows Asha, so Asha's new moment should also reach Bina's Following feed.
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), b.token);
        // An older moment already in the feed lets the test show that the new one lands above it,
        // not merely somewhere in the list.
        post(a, "An older moment");

        openMoments(a);
        until("the feed", () -> card("An older moment") != null, 8000);
        assertTrue(shown(pencil()));
        pencil().performClick();
        NPage page = act.npage;
        until("New Moment", () -> shows(page, "New Moment"), 3000);

        find(page, EditText.class).setText("Kites over the river");
        // The "0/9" counter is used to reach the grid. Its parent's first child is the grid, and
        // the grid's first child is the add tile.
        TextView n = texts(page, "0/9").get(0);
        ((ViewGroup) ((ViewGroup) n.getParent()).getChildAt(0)).getChildAt(0).performClick();   // the add tile
        // Robolectric records the picker intent instead of starting an activity.
        // ACTION_GET_CONTENT shows that a content picker was asked for.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent got = new Intent();
        // Three photos go into one ClipData, as a multi-select picker returns them: 1600x800,
        // 500x200 and 300x300.
        ClipData cd = ClipData.newRawUri("", photoFile("p1.jpg", 1600, 800));
        cd.addItem(new ClipData.Item(photoFile("p2.jpg", 500, 200)));
        cd.addItem(new ClipData.Item(photoFile("p3.jpg", 300, 300)));
        got.setClipData(cd);
        // Handing the result back must add all three photos to the grid, and the counter then
        // reads 3/9.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, got);
        until("three photos in the grid", () -> shows(page, "3/9"), 8000);
        // Index 1 of the × buttons removes p2, the 500x200 photo. The second stored image being
        // 300 px wide confirms that p1 and p3 were the ones posted.
        texts(page, "\u00d7").get(1).performClick();          // the second one goes again
        until("two photos in the grid", () -> shows(page, "2/9"), 8000);

        tap(page, "Post");
        until("posted", () -> "Posted".equals(ShadowToast.getTextOfLatestToast()), 8000);
        idle(100);
        assertTrue(!shown(page));
        until("my moment on top", () -> card("Kites over the river") != null, 8000);
        // The feed list is child 0 of the Moments page's second child, and its child 0 is the top
        // card.
        ViewGroup list = (ViewGroup) ((ViewGroup) moments().getChildAt(1)).getChildAt(0);
        assertTrue(shows(list.getChildAt(0), "Kites over the river"));
        assertNotNull(card("An older moment"));
        // Child 2 of the card holds the photo grid. Its first row has one image per posted photo,
        // two here.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) card("Kites over the river")).getChildAt(2)).getChildAt(0);
        assertEquals(2, row.getChildCount());
        // The images load after the card is built, so the test waits until both drawables are set.
        until("its photos", () -> ((ImageView) row.getChildAt(0)).getDrawable() != null && ((ImageView) row.getChildAt(1)).getDrawable() != null, 8000);

        // The check is made as Bina, the follower, through the server. Her Following feed must
        // start with Asha's moment carrying two images.
        JSONArray fol = http("GET", "/api/moments?tab=following", null, b.token).getJSONArray("moments");
        JSONObject top = fol.getJSONObject(0);
        assertEquals("Kites over the river", top.getString("text"));
        assertEquals(a.sid, top.getString("by"));
        assertEquals(2, top.getInt("imgs"));
        Bitmap first = BitmapFactory.decodeStream(new URL(server.base() + "/api/moments/img/" + top.getLong("id") + "/0.jpg").openStream());
        // p1 at 1600x800 is scaled to the 720 px limit and keeps its 2:1 ratio, so 1600 → 720 and
        // 800 → 360.
        assertEquals(720, first.getWidth());       // sent at 720 px at most
        assertEquals(360, first.getHeight());
        Bitmap second = BitmapFactory.decodeStream(new URL(server.base() + "/api/moments/img/" + top.getLong("id") + "/1.jpg").openStream());
        // p3 at 300x300 is already within the limit, so it keeps its 300 px width.
        assertEquals(300, second.getWidth());
    }
}
