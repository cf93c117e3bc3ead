/*
 * Video / live TV: the host picks Video/Music in the room menu and Live TV in the video
 * menu; the Live TV sheet lists the stand-in's Indian channels, a search narrows them, and Watch
 * plays the channel in the room's video panel for everyone (the room gets the video signal). A
 * YouTube video chosen while the failed stream waits for a retry shows without a spinner.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.ProgressBar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveTvTest extends FunRoom {
    @Test
    public void theHostPlaysALiveTvChannelForTheRoom() throws Exception {
        User a = user("Asha");
        String room = hostOwn(a);
        menu("pg:video");
        AlertDialog m = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(m != null && m.isShowing());
        shadowOf(m).clickOnItem(0);   // Live TV
        until("the Live TV sheet", () -> shows(dialog(), "Live Channels • India") && shows(dialog(), "Desh News 24"), 8000);

        find(dialog(), EditText.class).setText("bangla");
        until("the search", () -> shows(dialog(), "Bangla Khobor") && !shows(dialog(), "Desh News 24"), 6000);
        tap(dialog(), "Watch");
        until("the channel in the room's video panel", () -> VrCtl.on() && shown(act.vrPanel) && shows(act.vrPanel, "Bangla Khobor"), 6000);
        assertEquals(VrCtl.K_TV, VrCtl.kind());
        until("the room told", () -> said(room, a).contains("#@VR|1|tv|https://live.example.com/bangla-khobor/index.m3u8|Bangla Khobor"), 6000);

        // the stream fails as the panel's texture comes (no media here), and a quiet retry waits;
        // a YouTube video chosen meanwhile is not covered by the retry's spinner
        TextureView tex = find(act.vrPanel, TextureView.class);
        tex.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        VrCtl.playYt("abcdefghijk", "Song");
        idle(3000);
        assertEquals(VrCtl.K_YT, VrCtl.kind());
        assertFalse("no spinner over the video", shown(find(act.vrPanel, ProgressBar.class)));
    }
}
