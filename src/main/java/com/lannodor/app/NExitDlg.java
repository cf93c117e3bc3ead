/*
 * Full-screen exit confirmation overlay, built once and kept hidden until show is called. show
 * fades in the backdrop and pops the card in with an overshoot. Stay and taps on the backdrop go
 * through hide, which fades everything out and sets GONE only when the animation ends. Exit fades
 * the card and then calls leaveApp on the activity. Tap sends each click to hide or exitNow
 * according to its action code.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Native "leaving so soon?" exit-confirmation overlay. Tapping "Stay" or the
 * dim backdrop dismisses it ({@link #hide()}); tapping "Exit"
 * ({@link #exitNow()}) fades the card out and leaves the app.
 */
public class NExitDlg extends FrameLayout {

    /**
     * Used only to call leaveApp after the exit fade.
     */
    final MainActivity act;

    private final View dim;

    private final LinearLayout card;

    private final TextView icon;

    public NExitDlg(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);

        setClickable(true); // swallow touches aimed at the page underneath

        // Dim backdrop — tap to dismiss (same as "Stay").
        dim = new View(c);
        dim.setBackgroundColor(0x99000000);
        // Action 0 shares the dismiss path with Stay.
        dim.setOnClickListener(new Tap(this, 0));
        addView(dim, new LayoutParams(-1, -1));

        // Card — light gradient panel.
        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable so that taps on the card are consumed here and do not reach the backdrop's
        // dismiss listener.
        card.setClickable(true);
        card.setPadding(NUi.dp(22f), NUi.dp(26f), NUi.dp(22f), NUi.dp(20f));
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFF1DA, 0xFFFFFFFF});
        cg.setCornerRadius(NUi.dp(26f));
        card.setBackground(cg);
        card.setElevation(NUi.dp(18f));

        // Wave icon in a round badge.
        icon = NUi.tv(c, "\ud83d\udc4b", 38f, 0xFF000000, false);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable id = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFD27A, 0xFFFF8A00});
        id.setShape(GradientDrawable.OVAL);
        id.setStroke(NUi.dp(4f), 0xFFFFFFFF);
        icon.setBackground(id);
        icon.setElevation(NUi.dp(6f));
        card.addView(icon, new LinearLayout.LayoutParams(NUi.dp(76f), NUi.dp(76f)));

        TextView title = NUi.tv(c, "Leaving so soon?", 21f, 0xFF2B1D08, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = NUi.dp(14f);
        card.addView(title, tp);

        TextView msg = NUi.tv(c,
                "Your friends are still chatting.\nDo you really want to exit the app?",
                14f, 0xFF7A6A50, false);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(NUi.dp(2f), 1f);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.topMargin = NUi.dp(6f);
        mp.bottomMargin = NUi.dp(20f);
        card.addView(msg, mp);

        // [Stay] [Exit]
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView stay = NUi.tv(c, "Stay", 16f, 0xFFE0700A, true);
        stay.setGravity(Gravity.CENTER);
        GradientDrawable sg = new GradientDrawable();
        sg.setColor(0xFFFFFFFF);
        sg.setCornerRadius(NUi.dp(24f));
        sg.setStroke(NUi.dp(2f), 0xFFFFB04A);
        stay.setBackground(sg);
        stay.setOnClickListener(new Tap(this, 0));

        TextView exit = NUi.tv(c, "Exit", 16f, 0xFFFFFFFF, true);
        exit.setGravity(Gravity.CENTER);
        GradientDrawable xg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFA62B, 0xFFFF6A00});
        xg.setCornerRadius(NUi.dp(24f));
        exit.setBackground(xg);
        exit.setElevation(NUi.dp(4f));
        exit.setOnClickListener(new Tap(this, 1));

        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, NUi.dp(48f), 1f);
        bl.rightMargin = NUi.dp(6f);
        row.addView(stay, bl);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, NUi.dp(48f), 1f);
        bp.leftMargin = NUi.dp(6f);
        row.addView(exit, bp);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));

        // Centered, capped width.
        int sw = c.getResources().getDisplayMetrics().widthPixels;
        // Screen width minus 56dp, capped at 360dp.
        int w = Math.min(sw - NUi.dp(56f), NUi.dp(360f));
        LayoutParams cp = new LayoutParams(w, -2, Gravity.CENTER);
        addView(card, cp);

        // Hidden until show.
        setVisibility(GONE);
    }

    boolean showing() { return getVisibility() == VISIBLE; }

    /** Show the card. */
    void show() {
        // Ignored while visible, so a repeat call does not restart the entry animation.
        if (showing()) return;
        // Moved to the end of the parent's child order so it draws over its siblings.
        bringToFront();
        setVisibility(VISIBLE);
        // Start values are set every time because hide leaves the backdrop at 0 and the card faded
        // and scaled to 0.9.
        dim.setAlpha(0f);
        dim.animate().alpha(1f).setDuration(200).start();
        card.setAlpha(0f);
        card.setScaleX(0.8f); card.setScaleY(0.8f);
        card.setTranslationY(NUi.dp(30f));
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
            .setDuration(320).setInterpolator(new OvershootInterpolator(1.5f)).start();
        // The icon starts tilted and swings back after a 120ms delay with a strong overshoot.
        icon.setRotation(-25f);
        icon.animate().rotation(0f).setStartDelay(120).setDuration(600)
            .setInterpolator(new OvershootInterpolator(4f)).start();
    }

    /** Dismiss (Stay). */
    void hide() {
        // showing stays true during the fade, because visibility changes only in Hide when the
        // animation ends.
        if (showing() == false) return;
        dim.animate().alpha(0f).setDuration(170).start();
        card.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(170)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(new Hide(this)).start();
    }

    /** Confirm exit. Leave the app after a short fade. */
    void exitNow() {
        // Has no showing check. The card and backdrop fade over 150ms, Leave runs when the card
        // animation finishes, and the overlay is never set to GONE here.
        card.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f).setDuration(150)
            .withEndAction(new Leave(act)).start();
        dim.animate().alpha(0f).setDuration(150).start();
    }

    static class Tap implements View.OnClickListener {
        final NExitDlg d;
        final int action; // 0 = Stay / dismiss backdrop, 1 = Exit
        Tap(NExitDlg x, int a) { d = x; action = a; }
        @Override public void onClick(View v) {
            // Any action other than 1 dismisses.
            if (action == 1) d.exitNow(); else d.hide();
        }
    }

    static class Hide implements Runnable {
        final NExitDlg d;
        Hide(NExitDlg x) { d = x; }
        /**
         * Runs at the end of the hide animation.
         */
        @Override public void run() { d.setVisibility(GONE); }
    }

    static class Leave implements Runnable {
        final MainActivity act;
        Leave(MainActivity a) { act = a; }
        /**
         * Hands the actual exit to the activity.
         */
        @Override public void run() { act.leaveApp(); }
    }
}
