/*
 * NImg on data it makes: a JPEG data URL decodes, sampled down toward the asked size; a string
 * with no base64 part decodes to nothing.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NImgTest {
    @Test
    public void aDataUrlDecodesSampledDownAndJunkDecodesToNothing() {
        Bitmap b = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, bo);
        String url = "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);

        Bitmap full = NImg.decodeData(url, 1000);
        assertEquals(800, full.getWidth());
        Bitmap small = NImg.decodeData(url, 100);
        assertEquals(200, small.getWidth());
        assertEquals(100, small.getHeight());
        assertNull(NImg.decodeData("data:image/jpeg,not-base64", 100));
    }
}
