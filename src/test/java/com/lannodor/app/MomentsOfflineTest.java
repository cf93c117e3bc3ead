/*
 * Moments without a connection: a feed that could not load says so with a Retry link, which loads
 * it at once when the server is back (the background refresh waits its 15 s gap); a moment with
 * nothing in it is not sent; a post that fails keeps the page, its text and an enabled Post
 * button, so it can be sent again.
 */
package com.lannodor.app;

import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MomentsOfflineTest extends MomentsBase {
    void offline(boolean off) throws Exception {
        String to = server.base();
        if (off) { ServerSocket s = new ServerSocket(0); to = "http://127.0.0.1:" + s.getLocalPort(); s.close(); }
        System.setProperty(Api.BASE_PROP, to);
        Api.init(ctx());
    }

    @Test
    public void retryLoadsAFailedFeedAndAFailedPostCanBeSentAgain() throws Exception {
        User a = user("Asha"), b = user("Bina");
        post(b, "Bina's first moment");
        openMoments(a);
        until("empty Following", () -> shows(moments(), "Moments you and your follows post will show up here."), 8000);

        offline(true);
        tap(moments(), "Featured");
        until("load error", () -> shows(moments(), "Could not load moments."), 8000);
        offline(false);
        tap(moments(), "Retry");
        until("Featured after retry", () -> card("Bina's first moment") != null, 8000);

        pencil().performClick();
        NPage page = act.npage;
        until("New Moment", () -> shows(page, "New Moment"), 3000);
        tap(page, "Post");
        idle(100);
        assertEquals("Write something or add a photo", ShadowToast.getTextOfLatestToast());

        EditText text = find(page, EditText.class);
        text.setText("Written on the train");
        offline(true);
        tap(page, "Post");
        until("post failed", () -> "No internet / server not reachable".equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertTrue(shown(page));
        assertEquals("Written on the train", find(page, EditText.class).getText().toString());
        offline(false);
        tap(page, "Post");
        until("posted", () -> "Posted".equals(ShadowToast.getTextOfLatestToast()), 8000);
        until("on Following", () -> card("Written on the train") != null, 8000);
        assertFalse(shown(page));
        assertEquals(1, http("GET", "/api/moments?tab=following", null, a.token).getJSONArray("moments").length());
    }
}
