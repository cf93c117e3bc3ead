/*
 * A photo in room chat: a guest at level 20 opens the chat input, taps the photo button
 * and picks a picture; the preview's Send uploads it to the stand-in under a generated id and the
 * "[img] <id>" line shows the picture in the room chat. The host's phone reads the same line and
 * the stand-in serves the picture under that id, until the guest leaves the room.
 */
package com.lannodor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomPhotoTest extends RoomSocialBase {
    private Uri photoFile(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(ctx().getCacheDir(), name);
        FileOutputStream o = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        o.close();
        return Uri.fromFile(f);
    }

    @Test
    public void aGuestSendsAPhotoToTheRoomChat() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        castles(b, 322);
        joinAs(b, h);
        until("level 20 known", () -> GiftCtl.myLv() >= 20, 8000);

        press(act.roomBar, "bar:chat");
        RcImg.Icon icon = shownOf(act.root, RcImg.Icon.class);
        assertTrue(shown(icon));
        ((android.view.View) icon.getParent()).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photoFile("sky.jpg")));
        until("the preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 6000);
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d.getWindow().getDecorView(), "Send");
        until("the photo line stored", () -> line(h.own, "[img] ") != null, 8000);
        String id = line(h.own, "[img] ").getString("body").substring(6);
        assertEquals("Bina", line(h.own, "[img] ").getString("name"));

        until("the picture in the chat", () -> {
            ImageView iv = shownOf(act.roomChat, ImageView.class);
            return iv != null && iv.getDrawable() != null && shadowOf(iv).getOnClickListener() instanceof RcImg.Open;
        }, 8000);
        Bitmap got = BitmapFactory.decodeStream(new URL(server.base() + "/api/profile/photo/" + id + ".jpg").openStream());
        assertEquals(400, got.getWidth());
        assertEquals(300, got.getHeight());

        press(act.roomTop, "exit");
        tap(act.roomSheets, "Exit");
        until("the photo blanked when the guest leaves", () -> (Integer) raw("GET", "/api/profile/photo/" + id + ".jpg", null, null)[0] == 404, 5000);
    }
}
