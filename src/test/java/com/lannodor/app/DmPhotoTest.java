/*
 * A photo in a DM: the chat's photo button asks for a picture (again after a preview left with
 * Back), the preview's Send uploads it under a generated id and sends the "[img] <id>" line, which
 * shows as a picture in the chat and reaches the other phone, where the picture can be fetched. A
 * picture line the other phone sends shows as a picture too.
 */
package com.lannodor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DmPhotoTest extends MsgAreaTest {
    @Test
    public void aPickedPhotoIsSentAsAPictureLine() throws Exception {
        User a = user("Asha"), b = user("Bina");
        mutual(a, b);
        // Bina's message gives the inbox a row to open the chat from.
        dm(b, a, "Send me the garden");
        // The bytes are a real JPEG, so anything that decodes the picked file or the uploaded
        // photo gets a valid picture.
        byte[] jpeg = jpeg(Color.GREEN);
        Uri picked = Uri.parse("content://media.test/garden.jpg");
        // Reads of this content URI through the shadow content resolver return these bytes, as if
        // the user had picked a file in a gallery.
        shadowOf(ctx().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
        launch();
        signIn(a);
        tapExact(act.shell, "Message");
        NMessage inbox = find(act.shell, NMessage.class);
        until("Bina's row", () -> shown(inbox) && shows(inbox, "Send me the garden"), 8000);
        tap(inbox, "Send me the garden");
        NChat chat = find(act.shell, NChat.class);
        until("the chat", () -> shown(chat) && shows(chat, "Send me the garden"), 5000);

        // The photo button is the parent of its RcImg.Icon, the clickable view around the icon.
        android.view.View photo = (android.view.View) find(chat, RcImg.Icon.class).getParent();
        photo.performClick();
        // The picker's answer is handed back with receiveResult, the way the chooser would return
        // it.
        Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        assertEquals("image/*", ask.getType());
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
        until("the preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog first = ShadowDialog.getLatestDialog();
        first.onBackPressed();   // left with Back: the next pick asks for a picture again
        idle(100);
        photo.performClick();
        // The first ask intent is reused for the result below, since receiveResult only has to
        // match the request that was started.
        assertNotNull("a new pick after Back", shadowOf(act).getNextStartedActivityForResult());
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
        // The preview must be a dialog other than the first one, so the dismissed preview cannot
        // satisfy this wait.
        until("the preview", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog preview = ShadowDialog.getLatestDialog();
        tapExact(preview.getWindow().getDecorView(), "Send");

        final String[] line = {""};
        until("the picture line on Bina's phone", () -> {
            JSONArray m = http("GET", "/api/dm/sync?since=0", null, b.token).getJSONArray("msgs");
            // The last message is taken because Bina's thread also holds the earlier text line.
            line[0] = m.getJSONObject(m.length() - 1).getString("text");
            return line[0].startsWith("[img] ");
        }, 8000);
        // Dropping 6 characters removes the "[img] " prefix and leaves the upload id.
        String id = line[0].substring(6);
        assertTrue(id, id.contains("-rcimg"));
        // Fetching the photo under that id shows that the upload is stored where the line points.
        Object[] pic = raw("GET", "/api/profile/photo/" + id + ".jpg", null, b.token);
        assertEquals(200, pic[0]);
        // Exactly one picture and no "[img]" text show that the line was drawn as a picture and
        // not as text.
        until("the picture in the chat", () -> pictures(chat).size() == 1 && !shows(chat, "[img]"), 5000);
        until("the picture loaded", () -> pictures(chat).get(0).getDrawable() != null, 8000);

        // The id follows the same pattern as the app's own ids: the uid, then "-rcimg", then the
        // current time in base 36.
        String theirs = b.uid + "-rcimg" + Long.toString(System.currentTimeMillis(), 36);
        // The photo goes up as a data URL; NO_WRAP keeps the base64 on one line.
        http("POST", "/api/profile/photo", new JSONObject().put("id", theirs).put("photo",
                "data:image/jpeg;base64," + Base64.encodeToString(jpeg(Color.BLUE), Base64.NO_WRAP)), b.token);
        dm(b, a, "[img] " + theirs);
        // A second picture shows that an incoming picture line is drawn the same way as a sent
        // one.
        until("Bina's picture in the chat", () -> pictures(chat).size() == 2, 8000);
        assertTrue(shows(chat, "Send me the garden"));
    }

    /** The picture bubbles of the chat. */
    static List<ImageView> pictures(NChat chat) {
        List<ImageView> out = new ArrayList<ImageView>();
        collect(chat, out);
        return out;
    }

    private static void collect(android.view.View v, List<ImageView> out) {
        // A view that is not visible is skipped along with its whole subtree.
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        // A picture bubble is recognised as a clickable ImageView sitting directly inside a
        // LinearLayout.
        if (v instanceof ImageView && v.getParent() instanceof LinearLayout && v.hasOnClickListeners()) out.add((ImageView) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    static byte[] jpeg(int color) {
        // Each call makes a 320 by 240 bitmap of one color, compressed at quality 90, so the two
        // pictures in the test differ.
        Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, bo);
        return bo.toByteArray();
    }
}
