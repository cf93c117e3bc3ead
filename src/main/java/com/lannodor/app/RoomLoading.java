/*
 * Shows and hides a full-screen loading cover on the main thread. show and hide only set the
 * volatile want flag and post a task. Each task rechecks want when it runs, so the last call wins
 * even when calls from other threads interleave. The cover is built once per activity and stays
 * attached to its root; after that it is only made visible, or faded out and set to GONE.
 */
package com.lannodor.app;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The shared full-screen "Room loading" cover over the activity root. Built once per activity, attached
 *  on first use, then only shown (brought to front) or faded out and hidden, so any
 *  show/hide interleaving stays idempotent. */
final class RoomLoading {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest request. The posted tasks read it, and RoomLook skips entry effects while it is
     * true.
     */
    private static volatile boolean want;
    private static FrameLayout cover;

    private RoomLoading() {}

    /** whether the loader is currently requested. */
    static boolean shown() { return want; }

    static void show(final MainActivity act) {
        if (act == null) return;
        want = true;
        mainHandler.post(new Show(act));
    }

    static void hide() {
        want = false;
        mainHandler.post(new Hide());
    }

    private static FrameLayout make(MainActivity act) {
        FrameLayout cov = new FrameLayout(act);
        cov.setBackgroundColor(Color.argb(200, 12, 6, 30));
        cov.setClickable(true);                    // eat taps mid-load
        cov.setFocusable(true);
        LinearLayout pw = new LinearLayout(act);
        pw.setOrientation(LinearLayout.VERTICAL);
        pw.setGravity(Gravity.CENTER_HORIZONTAL);
        pw.addView(new ProgressBar(act), new LinearLayout.LayoutParams(NUi.dp(46f), NUi.dp(46f)));
        TextView tv = NUi.center(act, "Room loading\u2026", 15f, 0xFFFFFFFF);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = NUi.dp(12f);
        pw.addView(tv, tp);
        cov.addView(pw, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        cov.setVisibility(View.GONE);
        return cov;
    }

    /** runs on the UI thread; build/attach the cover once, then only toggle visibility. */
    private static final class Show implements Runnable {
        final MainActivity act;
        Show(MainActivity act) { this.act = act; }
        @Override public void run() {
            try {
                if (!want || act.root == null) return;   // a hide already won the race
                if (cover == null || cover.getContext() != act) cover = make(act);
                // The cover is attached only when it has no parent, so repeated shows never add it
                // twice. bringToFront keeps it above views added since.
                if (cover.getParent() == null) act.root.addView(cover, new FrameLayout.LayoutParams(-1, -1));
                cover.animate().cancel();                // cancel a pending fade-out
                // Alpha is reset because an earlier hide may have faded it toward 0 before this
                // show cancelled the fade.
                cover.setAlpha(1f);
                cover.setVisibility(View.VISIBLE);
                cover.bringToFront();
            } catch (Throwable t) { /* never crash the UI queue */ }
        }
    }

    /** fade out then GONE (the cover stays parented and is reused by the next show). */
    private static final class Hide implements Runnable {
        @Override public void run() {
            try {
                if (want || cover == null || cover.getVisibility() != View.VISIBLE) return;  // re-shown, or nothing up
                cover.animate().cancel();
                // The cover goes GONE only after the 200 ms fade, and Gone rechecks want, so a
                // show during the fade keeps it up.
                cover.animate().alpha(0f).setDuration(200L).withEndAction(new Gone()).start();
            } catch (Throwable t) {
                new Gone().run();   // never leave the cover stuck up on an animation failure
            }
        }
    }

    private static final class Gone implements Runnable {
        @Override public void run() {
            try { if (!want && cover != null) cover.setVisibility(View.GONE); } catch (Throwable t) { }
        }
    }
}
