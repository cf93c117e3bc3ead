/*
 * Base of the account tests (not a test itself): the steps a user takes on the sign-in screen
 * (NLogin) and in the shell, written once: typing into a field found by its hint, pressing the
 * view whose text is exactly a label, and walking the phone sign-in pages.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public abstract class AcctSteps extends AppTest {

    /** The sign-in screen, once it shows. */
    protected NLogin loginShown() throws Exception {
        final NLogin login = find(act.root, NLogin.class);
        until("sign-in screen", () -> shown(login), 5000);
        return login;
    }

    /** The shown field whose hint is h. */
    protected static EditText field(View v, String h) {
        EditText e = fieldIn(v, h);
        assertNotNull("no field \"" + h + "\"", e);
        return e;
    }

    private static EditText fieldIn(View v, String h) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && ((EditText) v).getHint() != null && h.equals(((EditText) v).getHint().toString())) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = fieldIn(((ViewGroup) v).getChildAt(i), h);
            if (e != null) return e;
        }
        return null;
    }

    protected static void type(View root, String hint, String text) { field(root, hint).setText(text); }

    /** Clicks the shown view whose text is exactly s (one with a listener first, else the nearest clickable parent). */
    protected static void press(View root, String s) {
        View v = null;
        for (TextView t : texts(root, s)) if (t.getText().toString().equals(s) && (v == null || t.hasOnClickListeners() && !v.hasOnClickListeners())) v = t;
        assertNotNull("no view reads \"" + s + "\"", v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue("nothing clickable around \"" + s + "\"", v != null);
        v.performClick();
    }

    /** A finger tap on the middle of the shown view reading s (else the first containing s), scrolled into view,
     *  dispatched through the window as the screen would. */
    protected void touch(View root, String s) throws Exception { touch(root, s, false); }

    /** touch(), first closing the daily sign-in card with its ✕ if it has popped up over the screen. */
    protected void touchPast(View root, String s) throws Exception { touch(root, s, true); }

    private void touch(View root, String s, boolean pastCard) throws Exception {
        View v = null;
        for (TextView t : texts(root, s)) if (v == null && t.getText().toString().trim().equals(s)) v = t;
        if (v == null) v = texts(root, s).isEmpty() ? null : texts(root, s).get(0);
        assertNotNull("no view shows \"" + s + "\"", v);
        // Scrolled into view first, as a user would.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle(100);
        if (pastCard && shown(act.signin)) {
            touch(act.signin, "\u2715", false);
            until("the daily card closed", () -> !shown(act.signin), 3000);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertTrue("\"" + s + "\" is not laid out", v.getWidth() > 0 && v.getHeight() > 0);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View win = act.getWindow().getDecorView();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0);
        win.dispatchTouchEvent(down);
        win.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle(150);
    }

    /** Clicks a view with text s that is laid out but hidden (GONE), as its own listener would run. */
    protected static void pressHidden(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) { v.performClick(); return; }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            if (hasText(c, s)) { pressHidden(c, s); return; }
        }
        throw new AssertionError("no view reads \"" + s + "\"");
    }

    private static boolean hasText(View v, String s) {
        if (v instanceof TextView) return s.equals(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    /** The landing page's phone button (hidden in the first commit: only its listener opens the phone page). */
    protected static final String PHONE_BTN = new String(Character.toChars(128241));

    /** Landing → phone page, with India picked from the country list. */
    protected void toPhonePage(NLogin login) throws Exception {
        pressHidden(login, PHONE_BTN);
        until("phone page", () -> shows(login, "Enter phone number"), 3000);
        tap(login, "\u2304");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no country list", list);
        shadowOf(list).clickOnItem(0);
        assertTrue(shows(login, "+91"));
    }

    /** Landing → phone page (India) → the number → Next: the password page shows. */
    protected void toPasswordPage(NLogin login, String number) throws Exception {
        toPhonePage(login);
        type(login, "Phone Number", number);
        press(login, "Next");
        until("password page", () -> shows(login, "Enter password") || shows(login, "Create account"), 3000);
    }

    /** The shell shows and the sign-in screen is gone. */
    protected void untilShell(NLogin login) throws Exception {
        until("the shell", () -> shown(act.shell) && !shown(login), 8000);
    }

    /** Signs u in through NLogin's phone and password pages; the shell shows. */
    protected void logIn(User u) throws Exception {
        NLogin login = loginShown();
        toPasswordPage(login, u.phone);
        type(login, "Your password", u.pass);
        press(login, "Log in");
        untilShell(login);
    }
}
