/*
 * After a first sign-up, OnbCtl's check finds the new profile without gender and age and
 * opens NOnboard. The user picks a photo (MainActivity.pickPhotos → the picker's answer → OnbCtl.photo),
 * writes a name, picks a region, a gender and an age; OnbCtl.done saves them with Account.saveProfile
 * (/api/acct/save) and uploads the photo with PmCtl.upload (/api/profile/photo). The Me tab then shows
 * the saved name and the photo, and the stand-in holds both.
 */
package com.lannodor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.NumberPicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AcctSteps {
    @Test
    public void aFirstSignUpIsOnboardedAndTheMeTabShowsTheNameAndPhoto() throws Exception {
        launch();
        NLogin login = loginShown();
        toPasswordPage(login, "9345678901");
        press(login, "New here? Create account");
        type(login, "Display name", "asha");
        type(login, "At least 6 characters", "secret1");
        press(login, "Create account");
        untilShell(login);

        final NOnboard onb = find(act.root, NOnboard.class);
        until("onboarding", () -> shown(onb) && shows(onb, "Add your photo"), 8000);

        // The photo: the picker answers with a green picture.
        Bitmap green = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(30, 160, 60));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.JPEG, 95, bo);
        final byte[] jpg = bo.toByteArray();
        Uri pic = Uri.parse("content://media/external/images/media/7");
        shadowOf(act.getContentResolver()).registerInputStreamSupplier(pic, () -> new ByteArrayInputStream(jpg));
        touchPast(onb, "Upload photo");
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(pic));
        until("the picked photo", () -> shows(onb, "Change photo"), 5000);

        touchPast(onb, "Next");
        assertTrue(shows(onb, "What's your name?"));
        type(onb, "Your name", "Asha Rao");
        touchPast(onb, "Next");
        assertTrue(shows(onb, "Where are you from?"));
        touchPast(onb, "Nepal");
        touchPast(onb, "Next");
        assertTrue(shows(onb, "Your gender"));
        touchPast(onb, "Female");
        touchPast(onb, "Next");
        assertTrue(shows(onb, "How old are you?"));
        find(onb, NumberPicker.class).setValue(27);
        touchPast(onb, "Done");
        assertTrue("the wizard is still open (daily card: " + shown(act.signin) + ")", !shown(onb));

        // On the stand-in: the answers and the photo.
        until("the saved profile", () -> {
            JSONObject me = http("POST", "/api/acct/me", new JSONObject().put("token", Account.token()), null).getJSONObject("user");
            return me.optString("name").equals("Asha Rao") && me.optInt("ph") > 0;
        }, 5000);
        JSONObject me = http("POST", "/api/acct/me", new JSONObject().put("token", Account.token()), null).getJSONObject("user");
        assertEquals("Female", me.getString("gender"));
        assertEquals(27, me.getInt("age"));
        assertEquals("NP", me.getString("country"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api/profile/photo/" + Api.sid() + ".jpg").openConnection();
        assertEquals(200, c.getResponseCode());
        assertGreen(BitmapFactory.decodeStream(c.getInputStream()));

        // On screen: the Me tab's tile.
        touchPast(act.shell, "Me");
        final NMe meTab = find(act.shell, NMe.class);
        until("the name on Me", () -> shows(meTab, "Asha Rao"), 3000);
        final ImageView av = find(find(meTab, NAvatar.class), ImageView.class);
        until("the photo on Me", () -> av.getDrawable() instanceof BitmapDrawable, 3000);
        assertGreen(((BitmapDrawable) av.getDrawable()).getBitmap());
    }

    private static void assertGreen(Bitmap b) {
        assertNotNull(b);
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Integer.toHexString(p), Color.green(p) > 120 && Color.red(p) < 80 && Color.blue(p) < 100);
    }
}
