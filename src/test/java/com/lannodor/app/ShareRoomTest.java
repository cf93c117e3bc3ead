/*
 * Sharing the room: the top bar's share button hands Android a share chooser for the
 * invite text with the invite picture, which the app's ShareProvider serves to the app the user
 * picks.
 */
package com.lannodor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareRoomTest extends RoomSocialBase {
    @Test
    public void theShareButtonSharesTheInviteWithItsPicture() throws Exception {
        Phone h = phone("Hari").host();
        joinAs(user("Bina"), h);

        press(act.roomTop, "share");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join my voice room on Lannodor"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri img = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lannodor.app.share/invite_share.png", img.toString());

        // the provider names and sizes the picture it serves (its bytes: the asset, copied to cache/share)
        assertEquals("image/png", act.getContentResolver().getType(img));
        Cursor c = act.getContentResolver().query(img, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("invite_share.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        InputStream in = act.getAssets().open("invite_share.png");
        byte[] asset = new byte[1 << 20];
        int n = 0, r;
        while ((r = in.read(asset, n, asset.length - n)) > 0) n += r;
        in.close();
        assertEquals(n, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        Bitmap b = BitmapFactory.decodeFile(new File(new File(act.getCacheDir(), "share"), "invite_share.png").getPath());
        assertNotNull(b);
    }
}
