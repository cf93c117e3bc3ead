/*
 * Shared steps of the profile, people and settings tests: people made on the stand-in with a
 * gender and an age (so the onboarding wizard stays away), taps on views whose whole text matches,
 * and the way to the Me tab.
 */
package com.lannodor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public abstract class SocialBase extends AppTest {
    /** A user made on the server whose profile already answers the onboarding questions. */
    protected static User person(String name) throws Exception {
        return returning(name);
    }

    /** A user signed up on the server with this phone number (as the data files name accounts). */
    protected static User withPhone(String phone, String name) throws Exception {
        User u = new User();
        u.phone = phone;
        u.pass = "secret" + phone;
        u.name = name;
        JSONObject r = http("POST", "/api/acct/signup", new JSONObject().put("phone", phone).put("password", u.pass).put("name", name), null);
        u.token = r.getString("token");
        u.uid = r.getJSONObject("user").optString("uid");
        u.sid = http("POST", "/api/acct/sid", new JSONObject().put("token", u.token)
                .put("sid", "0123456789abcdef0123456789abcdef-" + r.getJSONObject("user").optString("id")), null).getString("sid");
        http("POST", "/api/acct/save", new JSONObject().put("token", u.token)
                .put("profile", new JSONObject().put("gender", "Male").put("age", 30)), null);
        return u;
    }

    /** The shown TextViews under v, other than text inputs, whose whole text is s. */
    protected static List<TextView> exact(View v, String s) {
        List<TextView> all = texts(v, s);
        all.removeIf(t -> t instanceof android.widget.EditText || !t.getText().toString().equals(s));
        return all;
    }

    /** Clicks the first shown view whose whole text is s and that takes clicks itself or through a parent. */
    protected static void tapExact(View root, String s) {
        List<TextView> t = exact(root, s);
        assertTrue("no view shows exactly \"" + s + "\"", !t.isEmpty());
        for (TextView x : t) {
            View v = x;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) { v.performClick(); return; }
        }
        assertTrue("nothing clickable around \"" + s + "\"", false);
    }

    /** Clicks v or its nearest parent that takes clicks. */
    protected static void click(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue("nothing clickable there", v != null);
        v.performClick();
    }

    /**
     * Launches the app, signs u in and opens the Me tab. AppTest.signIn signs in under the sign-in
     * screen, so it is closed here as its own sign-in button does after a login.
     */
    protected NMe meTab(User u) throws Exception {
        launch();
        signIn(u);
        find(act.root, NLogin.class).close();
        idle(500);
        tapExact(act.shell, "Me");
        NMe me = find(act.shell, NMe.class);
        until("Me page", () -> shown(me) && shows(me, u.name), 10000);
        return me;
    }

    /** Answers the picker the app started last with a w x h JPEG of one colour, as a gallery would. */
    protected void pickImage(int w, int h, int color) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull("no picker was started", asked);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(act.getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        FileOutputStream os = new FileOutputStream(f);
        try { b.compress(Bitmap.CompressFormat.JPEG, 90, os); } finally { os.close(); }
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Waits for the cropper, then saves the framed part. */
    protected void cropSave() throws Exception {
        until("cropper", () -> act.crop.showing() && act.crop.getWidth() > 0, 10000);
        idle(300);
        tapExact(act.crop, "Save");
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The shown NIcon under v drawing the icon called name, or null. */
    protected static NIcon icon(View v, String name) throws Exception {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof NIcon) {
            java.lang.reflect.Field f = NIcon.class.getDeclaredField("name");
            f.setAccessible(true);
            return name.equals(f.get(v)) ? (NIcon) v : null;
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                NIcon n = icon(((android.view.ViewGroup) v).getChildAt(i), name);
                if (n != null) return n;
            }
        return null;
    }

    /** From the Home tab's search icon, finds who by name and opens their profile. */
    protected NUserProf openBySearch(User who) throws Exception {
        tapExact(act.shell, "Home");
        idle(300);
        click(icon(act.shell, "search"));
        until("search page", () -> act.npage.showing() && find(act.npage, android.widget.EditText.class) != null, 10000);
        find(act.npage, android.widget.EditText.class).setText(who.name);
        until("search result", () -> !exact(act.npage, who.name).isEmpty(), 10000);
        tapExact(act.npage, who.name);
        NUserProf up = find(act.shell, NUserProf.class);
        until("their profile", () -> shown(up) && shows(up, "About Me") && shows(up, who.name), 10000);
        return up;
    }

    /** The number shown over a stats label of a profile page. */
    protected static String stat(View page, String label) {
        android.view.ViewGroup cell = (android.view.ViewGroup) exact(page, label).get(0).getParent();
        return ((TextView) cell.getChildAt(0)).getText().toString();
    }

    /** The shown TextView under v whose whole text is s and that takes clicks itself, or null. */
    protected static TextView button(View v, String s) {
        for (TextView t : exact(v, s)) if (t.hasOnClickListeners()) return t;
        return null;
    }

    /** The value shown at the right of an npage row, "" when it has none. */
    protected static String rowValue(View page, String row) {
        android.view.ViewGroup mid = (android.view.ViewGroup) exact(page, row).get(0).getParent();
        android.view.ViewGroup r = (android.view.ViewGroup) mid.getParent();
        View v = r.getChildAt(r.indexOfChild(mid) + 1);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The shown text inputs under v, in order. */
    protected static List<android.widget.EditText> edits(View v) {
        List<android.widget.EditText> out = new java.util.ArrayList<android.widget.EditText>();
        collectEdits(v, out);
        return out;
    }

    private static void collectEdits(View v, List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText && v.isShown()) out.add((android.widget.EditText) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectEdits(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
