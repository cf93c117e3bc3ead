/*
 * What the family and CP tests share on top of AppTest: people made on the stand-in whose profile
 * already answers the onboarding questions, the same people acting through the game-token (flag 1)
 * family endpoints as another phone would, taps on views whose whole text matches, the dialogs the
 * pages open, the latest toast, and a paid recharge (as only test code may mark one).
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.TestSide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

abstract class ClubBase extends AppTest {
    /** A user made on the server with a gender and an age, so the onboarding wizard stays away. */
    protected static User person(String name) throws Exception {
        return returning(name);
    }

    /** u's game token, as /api/game/join hands it out. */
    /** One flag-1 request with game token g; fails on a non-2xx. */
    protected static JSONObject fam(String g, String method, String path, JSONObject body) throws Exception {
        Object[] r = raw(method, path, body, null, g);
        int st = (Integer) r[0];
        assertTrue(method + " " + path + " -> " + st + " " + r[1], st >= 200 && st < 300);
        return new JSONObject((String) r[1]);
    }

    /** Starts the app and signs u in; the sign-in page, bypassed by signIn, closes as NLogin does. */
    protected void start(User u) throws Exception {
        launch();
        signIn(u);
        find(act.root, NLogin.class).close();
        idle(300);
    }

    /**
     * Clicks the first shown view whose whole text is s, through its nearest clickable parent. The
     * app clock first moves on past the shell's tap debounce (NClick drops a navigation tap within
     * 420 ms of the last one).
     */
    protected static void tapExact(View root, String s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        for (TextView t : texts(root, s)) {
            if (t instanceof EditText || !t.getText().toString().equals(s)) continue;
            View v = t;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) { v.performClick(); return; }
        }
        throw new AssertionError("nothing clickable shows exactly \"" + s + "\"");
    }

    /** The dialog shown last. */
    protected static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", d != null && d.isShowing());
        return d;
    }

    /** Types text into the dialog's first field and presses its positive button. */
    protected static void answer(String text) {
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The message of the dialog shown last. */
    protected static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /** The items of the list dialog shown last, one text. */
    protected static String items() {
        StringBuilder b = new StringBuilder();
        for (CharSequence c : shadowOf(dialog()).getItems()) b.append('[').append(c).append(']');
        return b.toString();
    }

    /** Picks item i of the list dialog shown last. */
    protected static void pick(int i) { shadowOf(dialog()).clickOnItem(i); }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Waits until the latest toast is s. */
    protected void toastIs(String s) throws Exception { until("toast \"" + s + "\" (last: " + toast() + ")", () -> s.equals(toast()), 8000); }

    /** Gives u coins the way a recharge does: a payment opened for the pack, marked paid by test code, then checked. */
    protected static void recharge(User u, int pack) throws Exception {
        String ref = http("POST", "/api/recharge/create", new JSONObject().put("pack", pack), u.token).getString("ref");
        TestSide.pay(ref);
        http("GET", "/api/recharge/status?ref=" + ref, null, u.token);
    }
}
