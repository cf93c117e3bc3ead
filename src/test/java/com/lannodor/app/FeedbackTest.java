/*
 * Help and feedback: Me › Feedback opens the FAQ of assets/faq.json (search, a question's
 * answer), and Customer Service sends a feedback with a photo picked from the gallery; it then
 * shows under My Feedback as pending, with its photo, and the server holds it. Settings, opened
 * in the same panel over the FAQ, shows none of the FAQ's foot.
 */
package com.lannodor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {
    @Test
    public void theFaqAnswersAndAFeedbackWithAPhotoIsSent() throws Exception {
        User u = user("Sita");
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Feedback");
        NPage p = act.npage;
        until("the FAQ", () -> shown(p) && shows(p, "Help and feedback") && shows(p, "Account & Sign in"), 10000);
        tap(act.shell, "Settings");
        until("settings in the same panel", () -> shows(p, "Push Notification"), 10000);
        assertFalse("the FAQ's foot on Settings", shows(p, "No matching questions found?"));
        tap(act.shell, "Feedback");
        until("the FAQ again", () -> shows(p, "Account & Sign in") && shows(p, "No matching questions found?"), 10000);

        field(p, "Search keywords to find answers").setText("password");
        idle(200);
        assertFalse(shows(p, "Voice Rooms"));
        tap(p, "How do I sign in?");
        idle(200);
        assertTrue(shows(p, "enter your phone number, tap Next and then enter your password"));
        FbCtl.npAct("back", "", "{}");
        idle(200);

        tap(p, "Customer Service");
        idle(200);
        field(p, "Enter your problem").setText("The gift panel closes by itself");
        tap(p, "+ Add a screenshot");
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        until("the screenshot", () -> shows(p, "Screenshot added"), 10000);
        tap(p, "Submit");
        until("sent", () -> "Feedback submitted!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        until("my feedback", () -> shows(p, "The gift panel closes by itself") && shows(p, "Pending"), 10000);

        JSONObject f = http("GET", "/api/feedback/my", null, u.token).getJSONArray("list").getJSONObject(0);
        assertEquals("The gift panel closes by itself", f.getString("msg"));
        assertEquals("APP Problems", f.getString("cat"));
        assertTrue(f.getBoolean("has_img"));
        assertEquals(200, (int) (Integer) raw("GET", "/api/feedback/img/" + f.getLong("id"), null, u.token)[0]);

        tap(p, "The gift panel closes by itself");
        until("the details", () -> shows(p, "Feedback Details") && shows(p, "Waiting for support review..."), 10000);
    }

    /** The text input whose hint is h. */
    static EditText field(View v, String h) {
        if (v instanceof EditText && h.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((android.view.ViewGroup) v).getChildAt(i), h);
                if (e != null) return e;
            }
        return null;
    }

    /** A small JPEG in the app's cache, as a gallery would hand one over. */
    private File photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(act.getCacheDir(), "shot.jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }
}
