/*
 * Shows a lucky-gift win on the room effects layer: a short-lived pill with the multiplier ("x25"),
 * the winner's name and the coins won, plus a combo line with the running total when one sender
 * wins several times in a row. GiftCtl feeds it one win at a time ({t:"lk", n, x, w, tot, cnt})
 * through NRoomFx.play. A new win from the same sender while the pill is still up updates that
 * pill in place and pulses it; otherwise a new pill is added (after NRoomFx-style trimming) and any
 * older lucky pill is removed. Each pill pops in, holds, then rises and fades and removes itself
 * through NRoomFx.Remove. A per-pill generation number makes a pending fade from an earlier win
 * do nothing once the pill has been refreshed.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Lucky-gift win pill for the room effects layer. */
final class NLuckyFx {
    private NLuckyFx() {}

    /** Same bound as NRoomFx.MAX_LIVE: the oldest children go before a new pill is added. */
    private static final int MAX_LIVE = 6;
    /** How long a pill stays fully visible after its last update. */
    private static final long HOLD_MS = 1400;

    /** Views and state of one pill, kept in the pill's tag. */
    static final class Pill {
        final LinearLayout box;
        final TextView mul, name, won, combo;
        String sender = "";
        int gen = 0;
        Pill(LinearLayout box, TextView mul, TextView name, TextView won, TextView combo) {
            this.box = box; this.mul = mul; this.name = name; this.won = won; this.combo = combo;
        }
    }

    /** e = {t:"lk", n: sender name, x: multiplier, w: coins won, tot: running total, cnt: wins in the run}. */
    static void show(NRoomFx fx, JSONObject e) {
        if (fx == null || e == null) return;
        long x = e.optLong("x", 0), w = e.optLong("w", 0);
        if (x <= 0 || w <= 0) return;
        String n = e.optString("n", "");
        long tot = Math.max(w, e.optLong("tot", w));
        int cnt = Math.max(1, e.optInt("cnt", 1));

        // Reuse the pill still on screen for the same sender; drop any other lucky pill.
        Pill p = null;
        for (int i = fx.getChildCount() - 1; i >= 0; i--) {
            View v = fx.getChildAt(i);
            if (!(v.getTag() instanceof Pill)) continue;
            Pill q = (Pill) v.getTag();
            if (p == null && q.sender.equals(n) && v.getAlpha() > 0.2f) p = q;
            else fx.removeViewAt(i);
        }
        boolean fresh = p == null;
        if (fresh) {
            while (fx.getChildCount() >= MAX_LIVE) fx.removeViewAt(0);
            p = build(fx.getContext());
            p.sender = n;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Around 38 % of the layer height; before the first layout the height is 0, so a
            // fixed offset keeps the pill off the top bar.
            lp.topMargin = Math.max(NUi.dp(120), (int) (fx.getHeight() * 0.38f));
            fx.addView(p.box, lp);
        }
        fill(p, n, x, w, tot, cnt);

        final int gen = ++p.gen;
        View b = p.box;
        // Cancelling drops a pending fade (its end action does not run); start delay and
        // interpolator stick to a view's animator, so every step below sets both.
        b.animate().cancel();
        b.setTranslationY(0f);
        if (fresh) {
            b.setAlpha(0f); b.setScaleX(0.5f); b.setScaleY(0.5f);
            b.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(1.6f))
                    .withEndAction(new Hold(fx, p, gen)).start();
        } else {
            // A refresh pops the pill, then settles back before the hold starts again.
            b.setAlpha(1f);
            b.animate().scaleX(1.14f).scaleY(1.14f).setStartDelay(0).setDuration(110)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Settle(fx, p, gen)).start();
        }
    }

    private static Pill build(Context c) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(18), NUi.dp(8));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE6A3123A, 0xE6D8431C, 0xE6F29A12});
        bg.setCornerRadius(NUi.dp(30));
        bg.setStroke(NUi.dp(1.5f), 0xFFFFE27A);
        box.setBackground(bg);
        box.setClickable(false);

        TextView mul = new TextView(c);
        mul.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        mul.setTextColor(0xFFFFF3A6);
        mul.setShadowLayer(NUi.dp(6), 0, NUi.dp(1), 0xCCFF6A00);
        mul.setIncludeFontPadding(false);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-2, -2);
        ml.rightMargin = NUi.dp(10);
        box.addView(mul, ml);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView name = NUi.tv(c, "", 12, 0xFFFFFFFF, true);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setMaxWidth(NUi.dp(170));
        col.addView(name);
        TextView won = NUi.tv(c, "", 16, 0xFFFFE27A, true);
        won.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0xAA000000);
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-2, -2);
        wl.topMargin = NUi.dp(2);
        col.addView(won, wl);
        TextView combo = NUi.tv(c, "", 11, 0xFFFFFFFF, false);
        combo.setVisibility(View.GONE);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
        cl.topMargin = NUi.dp(2);
        col.addView(combo, cl);
        box.addView(col);

        Pill p = new Pill(box, mul, name, won, combo);
        box.setTag(p);
        return p;
    }

    private static void fill(Pill p, String n, long x, long w, long tot, int cnt) {
        p.mul.setText("x" + x);
        // Big multipliers get a bigger, brighter number.
        p.mul.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, x >= 100 ? 34 : x >= 25 ? 30 : 26);
        p.mul.setTextColor(x >= 25 ? 0xFFFFF3A6 : 0xFFFFFFFF);
        p.name.setText((n.length() > 0 ? n : "Someone") + " won");
        p.won.setText("+" + fmt(w) + " " + NUi.COIN_CH);
        if (cnt > 1) {
            p.combo.setText("Combo ×" + cnt + "  ·  total +" + fmt(tot));
            p.combo.setVisibility(View.VISIBLE);
        } else {
            p.combo.setVisibility(View.GONE);
        }
    }

    private static String fmt(long v) { return String.format(Locale.US, "%,d", v); }

    /** After the pop-in or a refresh: hold, then rise and fade away unless refreshed meanwhile. */
    static final class Hold implements Runnable {
        final NRoomFx fx; final Pill p; final int gen;
        Hold(NRoomFx fx, Pill p, int gen) { this.fx = fx; this.p = p; this.gen = gen; }
        public void run() {
            if (gen != p.gen) return;
            p.box.animate().translationY(-NUi.dp(60)).alpha(0f).setStartDelay(HOLD_MS)
                    .setDuration(520).setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Gone(fx, p, gen)).start();
        }
    }

    static final class Settle implements Runnable {
        final NRoomFx fx; final Pill p; final int gen;
        Settle(NRoomFx fx, Pill p, int gen) { this.fx = fx; this.p = p; this.gen = gen; }
        public void run() {
            if (gen != p.gen) return;
            p.box.animate().scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(140)
                    .withEndAction(new Hold(fx, p, gen)).start();
        }
    }

    /** Removes the pill through NRoomFx.Remove, unless a newer win took it over. */
    static final class Gone implements Runnable {
        final NRoomFx fx; final Pill p; final int gen;
        Gone(NRoomFx fx, Pill p, int gen) { this.fx = fx; this.p = p; this.gen = gen; }
        public void run() {
            if (gen != p.gen) return;
            new NRoomFx.Remove(fx, p.box).run();
        }
    }
}
