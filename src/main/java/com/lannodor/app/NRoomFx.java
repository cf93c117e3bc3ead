/*
 * Plays short-lived room animations chosen by the "t" field of a JSON event: a seat-to-seat gift
 * throw, a centred gift sticker, a banner, a lucky reveal or a rocket. Each effect adds fresh
 * views and chains animations through small named Runnables. These always end in Remove, so
 * finished views take themselves out of their parent. Removal of the oldest children before an add
 * keeps the number of live views bounded. Gift stickers go into the optional low layer when it is
 * set.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room effects layer: gift flies, the banner, the lucky-gift reveal, and the
 * rocket, each driven by a JSON event. It neither clicks nor takes focus.
 */
public class NRoomFx extends FrameLayout {

    public NRoomFx(Context c) {
        super(c);
        NUi.init(c);
        setClickable(false);
        setFocusable(false);
    }

    /// cap the number of concurrently-live animation views so a spam of gift events
    /// can't stack hundreds of views on screen. the oldest extra are dropped.
    private static final int MAX_LIVE = 6;

    // layer for overlay gifts; null falls back to this root.
    FrameLayout low;

    /** Removes the oldest child views until fewer than MAX_LIVE remain. */
    private void trim() {
        while (getChildCount() >= MAX_LIVE) removeViewAt(0);
    }

    /**
     * Unknown "t" values do nothing, and any parse or JSON error from a handler is swallowed here,
     * dropping that whole event.
     */
    public void play(String json) {
        if (json == null) return;
        try {
            JSONObject e = new JSONObject(json);
            String t = e.optString("t", "");
            if (t.equals("gift")) gift(e);
            else if (t.equals("bn")) { trim(); NGiftBanner.show(this, e); }
            else if (t.equals("rk")) rocket();
            else if (t.equals("lk")) NLuckyFx.show(this, e);
            else if (t.equals("seat")) seat(e);
        } catch (Exception ignored) {}
    }

    /** A gift flies from one seat position toward each target seat (at most nine),
     *  staggered so a big order reads as one burst. */
    private void seat(JSONObject e) throws JSONException {
        Context c = getContext();
        // Both arrays are required: if either is missing, getJSONArray throws and play discards
        // the event.
        JSONArray from = e.getJSONArray("f");
        JSONArray to = e.getJSONArray("to");
        // Positions arrive in dp as [x, y] pairs and are converted to pixels here; the targets are
        // converted the same way.
        float fx = NUi.dp((float) from.getDouble(0)), fy = NUi.dp((float) from.getDouble(1));
        String url = e.optString("ph", "");
        String glyph = e.optString("e", "\uD83C\uDF81");
        int qty = e.optInt("q", 1);
        final int dot = NUi.dp(46);
        trim();

        // At most nine targets are animated; further entries in "to" are ignored.
        for (int i = 0; i < to.length() && i < 9; i++) {
            JSONArray tt = to.getJSONArray(i);
            final float tx = NUi.dp((float) tt.getDouble(0)), ty = NUi.dp((float) tt.getDouble(1));

            // the flying item: the photo, or an emoji token
            final View fly;
            if (url.length() > 0) {
                ImageView img = new ImageView(c);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setOutlineProvider(new NAvatar.Clip(NUi.dp(12)));
                img.setClipToOutline(true);
                img.setElevation(0);
                NImg.load(img, new String[]{url}, dot * 2);
                fly = img;
            } else {
                TextView g = NUi.tv(c, glyph, 32, 0xFFFFFFFF, false);
                g.setGravity(Gravity.CENTER);
                g.setShadowLayer(NUi.dp(8), 0, NUi.dp(2), 0xAAFFC24A);
                fly = g;
            }
            // Views are pinned at the top-left and moved by translation, so subtracting half the
            // size centres the item on the source point.
            addView(fly, new LayoutParams(dot, dot, Gravity.TOP | Gravity.LEFT));
            fly.setTranslationX(fx - dot / 2f);
            fly.setTranslationY(fy - dot / 2f);
            fly.setScaleX(0.4f);
            fly.setScaleY(0.4f);

            // the quantity label rises out as it lands
            final TextView cnt;
            // A count label is created only for quantities above one; otherwise cnt stays null and
            // Land skips it.
            if (qty > 1) {
                cnt = NUi.tv(c, "\u00D7" + qty, 15, 0xFFFFE27A, true);
                cnt.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0xCC000000);
                addView(cnt, new LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));
                cnt.setAlpha(0f);
            } else cnt = null;

            // fling it on a lazy arc: a parabolic lift gives the "thrown" feel
            float dist = (float) Math.hypot(tx - fx, ty - fy);
            // Takes about 2.2ms per dp of distance, clamped to 650-1100ms. For example, 300dp
            // gives 660ms, 100dp gives 220ms raised to 650, and 600dp gives 1320ms capped at 1100.
            long dur = Math.max(650, Math.min(1100, (long) (dist / NUi.dp(1) * 2.2f)));
            ValueAnimator fa = ValueAnimator.ofFloat(0f, 1f);
            fa.setDuration(dur);
            fa.setInterpolator(new AccelerateDecelerateInterpolator());
            // The arc peaks at least 60dp above the straight path, or a quarter of the distance
            // when that is larger.
            final float lift = Math.max(NUi.dp(60), dist * 0.25f);
            fa.addUpdateListener(new Arc(fly, fx, fy, tx, ty, lift));
            // On landing the item runs Land, then Settle, then Fade, then Remove; the count label
            // runs Land's own animation, then Fade, then Remove.
            fa.addListener(new LandEnd(new Land(this, fly, cnt)));
            final ValueAnimator start = fa;
            // Each target starts 90ms after the previous one, so the ninth throw begins at 720ms.
            postDelayed(new Start(start), i * 90L);
        }
    }

    private void gift(JSONObject e) {
        Context c = getContext();
        // overlay gifts animate in the low layer when set; trim it.
        FrameLayout host = low != null ? low : this;
        while (host.getChildCount() >= MAX_LIVE) host.removeViewAt(0);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // sticker-style item: the photo in a rounded card, or the glyph
        final int cell = NUi.dp(110);
        String ph = e.optString("ph", "");
        if (ph.length() > 0) {
            ImageView img = new ImageView(c);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable card = new GradientDrawable();
            card.setColor(0x33FFFFFF);
            card.setCornerRadius(NUi.dp(24));
            img.setBackground(card);
            img.setOutlineProvider(new NAvatar.Clip(NUi.dp(24)));
            img.setClipToOutline(true);
            col.addView(img, new LinearLayout.LayoutParams(cell, cell));
            NImg.load(img, new String[]{ph}, cell * 2);
        } else {
            // no photo, so a glowing character does the work
            TextView g = NUi.tv(c, e.optString("e", "\uD83C\uDF81"), 64, 0xFFFFFFFF, false);
            g.setShadowLayer(NUi.dp(14), 0, 0, 0xCCFF283C);
            col.addView(g);
        }
        TextView txt = NUi.tv(c, e.optString("txt", ""), 14, 0xFFFFFFFF, true);
        txt.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0xCC000000);
        txt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = NUi.dp(6);
        col.addView(txt, tlp);

        // wrap the item in a stage between two sparkle layers, so a gift reads as a
        // special moment, not a bare chip.
        FrameLayout stage = new FrameLayout(c);
        stage.setClipChildren(false);
        final int st = NUi.dp(230);
        // Later children draw on top, so one sparkle layer sits behind the item and the other in
        // front of it.
        stage.addView(new NGiftBanner.Spark(c, false, false, false), new LayoutParams(st, st, Gravity.CENTER));
        stage.addView(col, new LayoutParams(-2, -2, Gravity.CENTER));
        stage.addView(new NGiftBanner.Spark(c, false, false, true), new LayoutParams(st, st, Gravity.CENTER));

        LayoutParams lp = new LayoutParams(st, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Centres the stage around 30% of the host height; if the host has not been measured yet,
        // its height is 0 and the margin is negative.
        lp.topMargin = (int) (host.getHeight() * 0.30f) - NUi.dp(50);
        stage.setMinimumHeight(st);
        host.addView(stage, lp);

        // pop in, hold, then rise and fade
        stage.setAlpha(0f); stage.setScaleX(0.6f); stage.setScaleY(0.6f); stage.setRotation(-12);
        // Pops in over 380ms; Leave then waits 1300ms, rises 70dp and fades over 550ms before
        // removal, about 2.2s in all.
        stage.animate().alpha(1f).scaleX(1.1f).scaleY(1.1f).rotation(0f)
                .setDuration(380).withEndAction(new Leave(host, stage)).start();
    }

    private void rocket() {
        Context c = getContext();
        trim();
        TextView r = NUi.tv(c, "\uD83D\uDE80", 64, 0xFFFFFFFF, false);
        r.setShadowLayer(NUi.dp(18), 0, NUi.dp(6), 0xCCFFAA28);
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        lp.rightMargin = NUi.dp(16);
        // The rocket starts 30% of this view's height above the bottom and travels up by 75% of
        // the height over 2s.
        lp.bottomMargin = (int) (getHeight() * 0.30f);
        addView(r, lp);
        // streak upward: translate, grow and fade at once, then remove.
        r.animate().translationY(-getHeight() * 0.75f).scaleX(1.7f).scaleY(1.7f).alpha(0f)
                .setDuration(2000).setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Remove(this, r)).start();
    }

    // named animation callbacks.

    static class Remove implements Runnable {
        final ViewGroup parent; final View view;
        Remove(ViewGroup parent, View view) { this.parent = parent; this.view = view; }
        /**
         * Any failure to remove, such as a view already removed by trimming, is ignored.
         */
        public void run() { try { parent.removeView(view); } catch (Exception ignored) {} }
    }

    static class Leave implements Runnable {
        final ViewGroup parent; final View view;
        Leave(ViewGroup parent, View view) { this.parent = parent; this.view = view; }
        public void run() {
            view.animate().translationY(-NUi.dp(70)).alpha(0f).setStartDelay(1300)
                    .setDuration(550).withEndAction(new Remove(parent, view)).start();
        }
    }

    /// positions the flying token along a quadratic arc each frame.
    static class Arc implements ValueAnimator.AnimatorUpdateListener {
        final View fly; final float fx, fy, tx, ty, lift;
        Arc(View fly, float fx, float fy, float tx, float ty, float lift) {
            this.fly = fly; this.fx = fx; this.fy = fy; this.tx = tx; this.ty = ty; this.lift = lift;
        }
        public void onAnimationUpdate(ValueAnimator a) {
            float p = (float) a.getAnimatedValue();
            float x = fx + (tx - fx) * p;
            // The term 4p(1-p) is 0 at both ends and 1 at p=0.5. With a 60dp lift the item is
            // raised 45dp at p=0.25 and the full 60dp at the midpoint.
            float y = fy + (ty - fy) * p - lift * 4f * p * (1f - p);
            // Uses the measured size to keep the item centred on the path; before layout the size
            // reads as 0.
            fly.setTranslationX(x - fly.getWidth() / 2f);
            fly.setTranslationY(y - fly.getHeight() / 2f);
            // Scale grows from 0.5 to 1.2 at the midpoint, then shrinks to 0.9 at p=1, the same
            // scale Settle returns to after the landing pop.
            float s = p < 0.5f ? 0.5f + 1.4f * p : 1.2f - 0.6f * (p - 0.5f);
            fly.setScaleX(s); fly.setScaleY(s);
            fly.setRotation(-25f * (1f - p));
        }
    }

    static class LandEnd extends AnimatorListenerAdapter {
        final Runnable land;
        LandEnd(Runnable land) { this.land = land; }
        /**
         * Animator also calls onAnimationEnd after a cancel, so the landing sequence and eventual
         * removal still run.
         */
        public void onAnimationEnd(Animator a) { land.run(); }
    }

    static class Land implements Runnable {
        final ViewGroup parent; final View fly; final View cnt;
        Land(ViewGroup parent, View fly, View cnt) { this.parent = parent; this.fly = fly; this.cnt = cnt; }
        public void run() {
            // landed: a quick pop, then fade out
            fly.animate().scaleX(1.25f).scaleY(1.25f).setDuration(120)
                    .withEndAction(new Settle(parent, fly)).start();
            if (cnt != null) {
                // Puts the label just right of the landed item, at 55% of its width, then lifts it
                // 8dp as it fades in.
                cnt.setAlpha(0f); cnt.setTranslationX(fly.getTranslationX() + fly.getWidth() * 0.55f);
                cnt.setTranslationY(fly.getTranslationY() - NUi.dp(4));
                cnt.animate().alpha(1f).translationYBy(-NUi.dp(8)).setDuration(260)
                        .withEndAction(new Fade(parent, cnt)).start();
            }
        }
    }

    static class Settle implements Runnable {
        final ViewGroup parent; final View fly;
        Settle(ViewGroup parent, View fly) { this.parent = parent; this.fly = fly; }
        public void run() { fly.animate().scaleX(0.9f).scaleY(0.9f).setDuration(160)
                .withEndAction(new Fade(parent, fly)).start(); }
    }

    static class Fade implements Runnable {
        final ViewGroup parent; final View v;
        Fade(ViewGroup parent, View v) { this.parent = parent; this.v = v; }
        public void run() {
            // Holds the view for 1300ms before shrinking and fading it over 380ms, then removes
            // it.
            v.animate().alpha(0f).scaleX(0.3f).scaleY(0.3f).translationYBy(-NUi.dp(10)).setStartDelay(1300)
                    .setDuration(380).withEndAction(new Remove(parent, v)).start();
        }
    }

    static class Start implements Runnable {
        final ValueAnimator a;
        Start(ValueAnimator a) { this.a = a; }
        /**
         * Posted with a per-target delay from seat, so each throw's animator starts only when its
         * turn comes.
         */
        public void run() { a.start(); }
    }
}
