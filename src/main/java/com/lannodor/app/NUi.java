/*
 * Builds the app's views and drawables in code and animates them. init must run first so dp
 * converts with the screen density, and almost every builder below depends on dp. Coin and gem
 * emoji in labels are replaced by bitmap icons: tv swaps them in when the label is created and
 * attaches IconWatch, which posts IconFix to redo the swap after later text changes. The slide and
 * ghost animations add temporary ImageView snapshots to the root FrameLayout and hand them to
 * Gone, which removes them and recycles their bitmaps. shrink registers a Shrink listener that
 * calls walk to scale each TextView once, tracked in SMALL.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared UI helpers: theme colors, drawables, text views and view animations.
 */
public class NUi {
    // Theme colors.
    static final int INK = 0xFF16233B, MUTE = 0xFF6B7890, YEL = 0xFF2357BC, ORG = 0xFF2357BC, BG = 0xFFF4F6FA, LINE = 0xFFE3E8F2;
    // Avatar gradients (start,end).
    static final String[] GRADS = {
            "#e0a0b0,#8a5560",  "#d9a07a,#6b3f2a",
            "#c9b8a8,#7a6a5a",  "#e08a8a,#b03a3a",
            "#8ac0e8,#4a7ab0",  "#e8a0c8,#a04a80",
            "#a8c890,#4a7a3a",  "#d8b060,#8a6a20",
            "#9a9ad8,#4a4a9a", };
    /**
     * Density factor used by dp. It stays 1 until init runs, so before that dp returns raw pixel
     * values.
     */
    static float D = 1f;

    /**
     * Must be called with a Context before any view is built. A later call overwrites D, and every
     * dp value after it uses the new density.
     */
    static void init(Context c) { D = c.getResources().getDisplayMetrics().density; }

    /**
     * Rounds to the nearest pixel. With D = 2.75, dp(12) = (int)(33 + 0.5) = 33 and dp(2.6f) =
     * (int)(7.15 + 0.5) = 7.
     */
    static int dp(float v) { return (int) (v * D + 0.5f); }

    /**
     * Decoded once and shared by every caller. Each stays null until its decode succeeds.
     */
    private static Bitmap coinB, gemB;
    /**
     * Counts decode attempts so that a missing asset isn't read again on every call.
     */
    private static int iconTries = 0;
    // Text views already scaled by walk(), so each is scaled at most once.
    private static final java.util.WeakHashMap < TextView, Boolean > SMALL = new java.util.WeakHashMap < TextView, Boolean > ();
    /**
     * Each of these is a surrogate pair two chars long, and the scan in icons depends on that
     * length.
     */
    static final String COIN_CH = "\uD83E\uDE99", GEM_CH = "\uD83D\uDC8E"; // coin, gem

    /** Lazily decodes the coin/gem icons from assets; retries on later calls
     *  up to a fixed number of attempts. */
    static void loadIcons() {
        // Both icons are already decoded, so there is nothing to do.
        if (coinB != null && gemB != null) return;
        // Caps the work at 41 attempts in total. After that a missing icon stays null, and callers
        // keep the emoji or their fallback.
        if (iconTries > 40) return;
        iconTries++;
        try {
            // Each icon is retried on its own, so one missing asset doesn't block the other.
            if (coinB == null) {
                byte[] d = NImg.assetBytes("ic/coin.png");
                if (d != null) coinB = BitmapFactory.decodeByteArray(d, 0, d.length);
            }
            if (gemB == null) {
                byte[] d = NImg.assetBytes("ic/gem.png");
                if (d != null) gemB = BitmapFactory.decodeByteArray(d, 0, d.length);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null while decoding has not succeeded.
     */
    static Bitmap coinBmp() { loadIcons(); return coinB; }

    static Bitmap gemBmp() { loadIcons(); return gemB; }

    /** Coin drawable (icon or fallback). */
    static Drawable coinBg(Context c, Drawable fb) {
        // The fb argument keeps a drawable in place when the coin asset couldn't be decoded. Each
        // call wraps the shared bitmap in a new BitmapDrawable.
        Bitmap b = coinBmp();
        return b != null ? new BitmapDrawable(c.getResources(), b) : fb;
    }

    /**
     * Works the same way as coinBg, but for the gem icon.
     */
    static Drawable gemBg(Context c, Drawable fb) {
        Bitmap b = gemBmp();
        return b != null ? new BitmapDrawable(c.getResources(), b) : fb;
    }

    /** Replaces coin/gem emoji in text with image spans of the icon bitmaps.
     *  Returns the input itself when it has no such emoji or no icon is loaded. */
    static CharSequence icons(CharSequence cs, float textPx) {
        if (cs == null || cs.length() == 0) return cs;
        String s = cs.toString();
        // This cheap check comes first, so plain text is returned without copying it or triggering
        // a decode.
        if (s.indexOf(COIN_CH) < 0 && s.indexOf(GEM_CH) < 0) return cs;
        loadIcons();
        if (coinB == null && gemB == null) return cs; // keep emoji until decoded
        SpannableStringBuilder b = new SpannableStringBuilder(cs);
        // With textPx 40 the icon is 46 px. Text of 5 px gives round(5.75) = 6, which is raised to
        // the 8 px minimum.
        int px = Math.max(8, Math.round(textPx * 1.15f)); // slightly larger than the text
        // Compares two chars at a time because each emoji is a surrogate pair. A match consumes
        // both chars, otherwise the scan advances by one.
        for (int i = 0; i + 1 < s.length();) {
            String two = s.substring(i, i + 2);
            // If only one bitmap is loaded, the other emoji stays as plain text.
            Bitmap bm = two.equals(COIN_CH) ? coinB : two.equals(GEM_CH) ? gemB : null;
            if (bm != null) {
                Drawable d = new BitmapDrawable(Resources.getSystem(), bm);
                d.setBounds(0, 0, px, px);
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
                // ALIGN_BOTTOM lines the icon's bottom up with the bottom of the line.
                b.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += 2;
                continue;
            }
            i++;
        }
        return b;
    }

    /**
     * Tells whether icons were already applied, so that IconWatch and IconFix don't redo the swap.
     */
    static boolean hasIconSpans(CharSequence cs) {
        return cs instanceof Spanned && ((Spanned) cs).getSpans(0, cs.length(), ImageSpan.class).length > 0;
    }

    /** Wrap-content label with localized text; coin/gem emoji are shown as
     *  icons, also after later text changes. */
    static TextView tv(Context c, String s, float sp, int col, boolean bold) {
        TextView t = new TextView(c);
        // Localize the label through the runtime lookup.
        t.setText(s == null ? "" : NMe.tr(s));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(col);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Without font padding, the heights of pills and labels follow the text size closely.
        t.setIncludeFontPadding(false);
        t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Swap coin/gem emoji for the icons; must never throw here.
        try {
            CharSequence cur = t.getText();
            // icons returns the same object when nothing changed, so the identity check skips a
            // redundant setText.
            CharSequence sw = icons(cur, t.getTextSize());
            if (sw != cur) t.setText(sw);
            // The watcher is attached after the initial swap, so only later text changes reach it.
            t.addTextChangedListener(new IconWatch(t));
        } catch (Throwable __e) {}
        return t;
    }

    /**
     * Builds a solid rounded rectangle. The radius r is in dp and converted here, so callers pass
     * dp rather than pixels.
     */
    static GradientDrawable rect(int col, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(col);
        g.setCornerRadius(dp(r));
        return g;
    }

    /** Flat solid circle. */
    static GradientDrawable oval(int col) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(col);
        return g;
    }

    /** Gradient (start->end corner to corner) rounded rect or oval. */
    static GradientDrawable grad(int idx, float r, boolean oval) {
        // Maps any int to a palette entry. For example, idx 11 gives entry 2 and idx -4 gives
        // entry 4.
        int i = Math.abs(idx) % GRADS.length;
        // Each palette entry holds a start and end color separated by a comma, and both are parsed
        // with Color.parseColor.
        String[] p = GRADS[i].split(",");
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.parseColor(p[0]), Color.parseColor(p[1])
        });
        // An oval ignores r. A rounded rect uses r, in dp.
        if (oval) g.setShape(GradientDrawable.OVAL);
        else g.setCornerRadius(dp(r));
        return g;
    }

    // Kill any running animation and reset the transient motion properties.
    static void cancelAnim(View v) {
        // Accepts null so callers can pass a view that may not exist yet.
        if (v == null) return;
        v.animate().cancel();
        // Restores the rest state that the other animations here end in, so a view interrupted
        // mid-animation isn't left offset, faded or scaled.
        v.setTranslationX(0f);
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
    }

    /** Slide a panel IN from the right. */
    static void slideIn(final View v) {
        if (v == null) return;
        int w = v.getWidth();
        // Before the first layout the width is 0. The screen width is used instead so the panel
        // still starts fully off-screen.
        if (w <= 0) w = v.getResources().getDisplayMetrics().widthPixels;
        int off = w;
        v.animate().cancel();
        // These values are set before the animation starts, so the first frame already shows the
        // panel off to the right rather than at rest.
        v.setTranslationX(off);
        v.setAlpha(0.94f);
        // withLayer draws the view through a hardware layer for the length of the animation.
        v.animate().translationX(0f).alpha(1f).setDuration(250).setInterpolator(new DecelerateInterpolator(2f)).withLayer().start();
    }

    /** Slide a panel OUT to the right, THEN hide + reset.*/
    static void slideOut(final View v, final Runnable onDone) {
        // A null view still runs onDone, so the caller's follow-up step is not skipped.
        if (v == null) {
            if (onDone != null) onDone.run();
            return;
        }
        int w = v.getWidth();
        if (w <= 0) w = v.getResources().getDisplayMetrics().widthPixels;
        // A view that is already hidden, or has no width, is hidden and reset at once, and onDone
        // runs synchronously.
        if (w <= 0 || v.getVisibility() != View.VISIBLE) {
            cancelAnim(v);
            v.setVisibility(View.GONE);
            if (onDone != null) onDone.run();
            return;
        }
        v.animate().cancel();
        // The end action is SlideOutEnd, which hides and resets the panel once it is off-screen
        // and then runs onDone.
        v.animate()
                .translationX(w).alpha(0.88f)
                .setDuration(220).setInterpolator(new DecelerateInterpolator(2f))
                .withLayer().withEndAction(new SlideOutEnd(v, onDone)).start();
    }

    /** Gentle fade+scale pop when entering a page. */
    static void roomEnter(final View v) {
        if (v == null) return;
        v.animate().cancel();
        v.setAlpha(0f);
        v.setScaleX(0.97f);
        v.setScaleY(0.97f);
        // Goes from invisible at 97% scale to fully shown at full size over 260 ms.
        v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(260).setInterpolator(new DecelerateInterpolator(2f))
                .withLayer().start();
    }

    /** Directional push when switching tabs; dir picks the side it comes from. */
    static void tabSlide(final View v, int dir) {
        if (v == null) return;
        v.animate().cancel();
        // dir is a signed multiplier. A value of 1 starts the view 22dp to the right, -1 starts it
        // 22dp to the left, and larger values push it further.
        v.setTranslationX(dir * NUi.dp(22));
        v.setAlpha(0.6f);
        v.animate().translationX(0f).alpha(1f)
                .setDuration(200).setInterpolator(new DecelerateInterpolator(2f))
                .withLayer().start();
    }

    /** Bitmap ghost of (v) sliding off, then removed. Does nothing when (v)
     *  has no size, isn't shown or the root isn't a FrameLayout. */
    static void ghostOut(final View v) {
        try {
            int w = v.getWidth(), h = v.getHeight();
            // A zero size leaves nothing to snapshot, since createBitmap rejects it, and a hidden
            // view leaves nothing to draw.
            if (w <= 0 || h <= 0 || !v.isShown()) return;
            View rv = v.getRootView();
            if (!(rv instanceof FrameLayout)) return;
            final FrameLayout overlay = (FrameLayout) rv;
            // This snapshot is handed to Gone, which recycles it when the slide ends.
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            final ImageView g = new ImageView(v.getContext());
            g.setImageBitmap(b);
            // The raised elevation keeps the ghost drawn above the root's other children.
            g.setElevation(NUi.dp(24));
            // Window coordinates become the margins, placing the ghost over the view's spot
            // because the overlay is the root view itself.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = loc[0];
            lp.topMargin = loc[1];
            overlay.addView(g, lp);
            g.animate().translationX(w).alpha(0.86f)
                    .setDuration(220).setInterpolator(new DecelerateInterpolator(2f))
                    .withLayer().withEndAction(new Gone(overlay, g, b)).start();
        } catch (Throwable ignored) {}
    }

    // Snapshot of a view, or null when it has no size or isn't shown.
    static Bitmap snap(View v) {
        try {
            int w = v.getWidth(), h = v.getHeight();
            // Uses the same guards as ghostOut. The caller owns the returned bitmap, for example
            // to pass it to slideInOver.
            if (w <= 0 || h <= 0 || !v.isShown()) return null;
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            return b;
        } catch (Throwable ignored) { return null; }
    }

    /** (v) glides in from the right over the frozen snapshot (bm), which
     *  drifts left and is removed and recycled at the end. Does nothing when
     *  (bm) is null or the root isn't a FrameLayout; on failure (v) is reset
     *  to rest. */
    static void slideInOver(final View v, final Bitmap bm) {
        try {
            View rv = v.getRootView();
            if (!(rv instanceof FrameLayout)) return;
            // bm is null when snap failed, so the slide is skipped and v stays where it is.
            if (bm == null) return;
            final FrameLayout overlay = (FrameLayout) rv;
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            final ImageView g = new ImageView(v.getContext());
            g.setImageBitmap(bm);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight(), Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = loc[0];
            lp.topMargin = loc[1];
            overlay.addView(g, 0, lp); // UNDER the panel
            int w = v.getWidth();
            v.animate().cancel();
            // v starts one width to the right. With w = 1080 the panel moves from 1080 to 0 while
            // the snapshot drifts to -270.
            v.setTranslationX(w);
            v.animate().translationX(0f).setDuration(460).setInterpolator(new DecelerateInterpolator(2.2f))
                    .withEndAction(new Gone(overlay, g, bm)).start();
            g.animate().translationX(-w * 0.25f).setDuration(460).setInterpolator(new DecelerateInterpolator(2.2f))
                    .withEndAction(new Gone(overlay, g, bm)).start();
        } catch (Throwable ignored) {
            try { v.setTranslationX(0f);
            } catch (Throwable __e) {} // never leave a half-slid panel
        }
    }
    // LIVE pill: orange gradient capsule with a blinking white dot and label.

    static View livePill(Context c) {
        LinearLayout pill = new LinearLayout(c);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                0xFFFF9500, 0xFFFF5E3A
        });
        pg.setCornerRadius(dp(12));
        pill.setBackground(pg);
        pill.setPadding(dp(8), dp(3), dp(10), dp(3));

        View dot = new View(c);
        dot.setBackground(oval(0xFFFFFFFF));
        pill.addView(dot, new LinearLayout.LayoutParams(dp(7), dp(7)));

        // Alpha swings between 1 and 0.25 and reverses every 650 ms, so one full blink takes 1.3
        // s.
        ObjectAnimator blink = ObjectAnimator.ofFloat(dot, "alpha", 1f, 0.25f);
        blink.setDuration(650);
        blink.setRepeatCount(ObjectAnimator.INFINITE);
        blink.setRepeatMode(ObjectAnimator.REVERSE);
        blink.start();
        // Register the looping blink with AnimLife.
        AnimLife.bind(blink);

        // Built through tv, so "LIVE" goes through NMe.tr like any other label.
        TextView lbl = tv(c, "LIVE", 12, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(5);
        pill.addView(lbl, lp);
        return pill;
    }

    static FrameLayout.LayoutParams livePillLp() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Pins the pill to the top-right corner of a FrameLayout parent.
        lp.topMargin = dp(62);
        lp.rightMargin = dp(18);
        return lp;
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    /**
     * A zero width with a weight lets LinearLayout share the row's spare width by weight.
     */
    static LinearLayout.LayoutParams lpw(float wt) { return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, wt); }

    static View gap(Context c, int hDp) {
        View v = new View(c);
        // Builds a spacer of fixed height for a vertical LinearLayout, given a 1 px width.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(hDp)));
        return v;
    }

    // Center-aligned, full-width TextView that wraps.
    static TextView center(Context c, String s, float sp, int col) {
        // Built through tv, so it gets translation and icon swapping as well.
        TextView t = tv(c, s, sp, col, false);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0f, 1.15f);
        // Replaces tv's wrap-content params so the centered gravity applies across the full width.
        t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    /** Light blue (top) -> BG (bottom) header gradient. */
    static GradientDrawable headerGrad() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFFD6E4FA, BG });
    }

    /** Scales the text size of every TextView under root by (scale), once
     *  per view; re-checks after each layout pass. */
    static void shrink(ViewGroup root, final float scale) {
        // One Shrink serves both listeners. A layout pass marks it dirty, and the next pre-draw
        // does the walk.
        final Shrink s = new Shrink(root, scale);
        root.getViewTreeObserver().addOnGlobalLayoutListener(s);
        root.getViewTreeObserver().addOnPreDrawListener(s);
    }

    /** Walk tree; scale each TextView not yet scaled. Returns true if any
     *  view was changed. */
    private static boolean walk(View v, float scale) {
        boolean did = false;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // SMALL holds its keys weakly, so discarded views aren't kept alive. A view's presence
            // in it is what stops it from being scaled twice.
            if (!SMALL.containsKey(t)) {
                SMALL.put(t, Boolean.TRUE);
                // getTextSize is in pixels, so the new size is set in pixels to apply the scale
                // exactly once. For example, 40 px at scale 0.9 becomes 36 px.
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * scale);
                did = true;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recurses into the children, and the result is true if any descendant changed.
            for (int i = 0, n = g.getChildCount(); i < n; i++) did |= walk(g.getChildAt(i), scale);
        }
        return did;
    }

    /** Gender pill ("♂ label" / "♀ label"): blue / pink gradient capsule,
     *  white bold glyph + label. Other -> neutral gray. */
    static TextView genderPill(Context c, String gender, String label) {
        // Only the exact strings "Male" and "Female" match. Anything else, including null, gets no
        // glyph and the gray gradient.
        final boolean male = "Male".equals(gender), fem = "Female".equals(gender);
        String g = male ? "♂" : fem ? "♀" : ""; // ♂ / ♀
        // A space goes in only between a glyph and a non-blank label. "Male" with label " x "
        // gives "♂ x", while no gender gives just "x".
        String txt = g + (g.length() > 0 && label != null && label.trim().length() > 0 ? " " : "") + (label == null ? "" : label.trim());
        TextView pill = tv(c, txt, 12f, 0xFFFFFFFF, true);
        GradientDrawable g2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, male ? new int[] {
                0xFF5AB8FF, 0xFF2F86F6
        } : fem ? new int[] {
                0xFFFF8FC0, 0xFFFF4F93
        } : new int[] {
                0xFFB7AFA3, 0xFF9A9186
        });
        g2.setCornerRadius(dp(10));
        pill.setBackground(g2);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(8), dp(2), dp(8), dp(2));
        return pill;
    }

    /** Two-letter country code → regional-indicator flag emoji; "" for anything else. */
    static String flag(String n) {
        if (n == null || n.length() != 2) return "";
        // Lowercase input is accepted, so "us" becomes "US".
        n = n.toUpperCase(java.util.Locale.ROOT);
        char a = n.charAt(0), b = n.charAt(1);
        if (a < 'A' || a > 'Z' || b < 'A' || b > 'Z') return "";
        int o = 0x1F1E6 - 'A'; // 127397
        // Each letter is shifted into the regional indicator range, so 'A' maps to U+1F1E6 and 'U'
        // to U+1F1FA. A pair of these renders as a flag.
        return new String(Character.toChars(a + o)) + new String(Character.toChars(b + o));
    }

    /** Avatar with either a rotating gradient ring (hasRing) or, without the
     *  ring, an optional green presence dot. */
    static FrameLayout statusAvatar(Context c, NAvatar av, int sizeDp, boolean hasRing, boolean small) {
        FrameLayout f = new FrameLayout(c);
        int px = dp(sizeDp);
        if (hasRing) {
            // The ring is 6dp wider than the avatar, which leaves 3dp on each side. For example,
            // sizeDp 40 gives a 46dp ring.
            int ringPx = dp(sizeDp + 6); // thin ~3px band
            f.addView(new LiveRing(c), new FrameLayout.LayoutParams(ringPx, ringPx, Gravity.CENTER));
            f.addView(av, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
            // The container's own params assume a LinearLayout parent.
            f.setLayoutParams(new LinearLayout.LayoutParams(ringPx, ringPx));
            return f;
        }
        f.addView(av, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        if (small) { // green presence dot, bottom-right, white ring
            View dot = new View(c);
            GradientDrawable dg = new GradientDrawable();
            dg.setShape(GradientDrawable.OVAL);
            dg.setColor(0xFF22C55E);
            dg.setStroke(dp(2), 0xFFFFFFFF);
            dot.setBackground(dg);
            int d = dp(13);
            f.addView(dot, new FrameLayout.LayoutParams(d, d, Gravity.RIGHT | Gravity.BOTTOM));
        }
        f.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return f;
    }

    /** Sweep-gradient ring that slowly rotates around the avatar while attached. */
    static final class LiveRing extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        /**
         * Created on attach and dropped on detach, so a detached ring holds no running animator.
         */
        private android.animation.ObjectAnimator anim;

        LiveRing(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
            // The stroke is centered on the oval and reaches 1.3dp to each side of it, so the
            // 1.5dp inset in onDraw keeps it inside the view.
            p.setStrokeWidth(dp(2.6f));
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        @Override protected void onSizeChanged(int w, int h, int ol, int ot) {
            super.onSizeChanged(w, h, ol, ot);
            if (w <= 0 || h <= 0) return;
            // The shader's center depends on the view size, so it is rebuilt on every size change.
            p.setShader(new SweepGradient(w / 2f, h / 2f,
                    new int[] {
                            0xFF059669, 0xFF22C55E, 0xFF86EFAC, 0xFF10B981, 0xFF059669
            }, null)); // SweepGradient ends where it starts -> loops
        }
        @Override protected void onDraw(Canvas cv) {
            float inset = dp(1.5f);
            r.set(inset, inset, getWidth() - inset, getHeight() - inset);
            cv.drawOval(r, p);
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (anim == null) {
                // One slow, endless rotation of the gradient.
                anim = android.animation.ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
                anim.setDuration(1800);
                anim.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
                anim.setInterpolator(new android.view.animation.LinearInterpolator());
            }
            // Rotating the whole view turns the drawn gradient. Because anim is nulled on detach,
            // a reattached ring gets a new animator.
            if (!anim.isStarted()) anim.start();
        }
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (anim != null) {
                // Cancelling stops a detached view from animating, and the null forces a new
                // animator on the next attach.
                anim.cancel();
                anim = null;
            }
        }
    }

    /** Removes a temporary overlay view and recycles its bitmap. */
    static class Gone implements Runnable {
        final ViewGroup o;
        final View g;
        final Bitmap b;

        Gone(ViewGroup o, View g, Bitmap b) {
            this.o = o;
            this.g = g;
            this.b = b;
        }
        /**
         * Each step is guarded on its own, so one failure doesn't skip removal or recycling.
         * Clearing the drawable first means the view no longer draws the bitmap once it is
         * recycled.
         */
        @Override public void run() {
            try {
                if (g instanceof ImageView) ((ImageView) g).setImageDrawable(null);
            } catch (Exception ignored) {}
            try {
                o.removeView(g);
            } catch (Exception ignored) {}
            try {
                if (b != null && !b.isRecycled()) b.recycle();
            } catch (Exception ignored) {}
        }
    }

    /** When a label's text changes to contain coin/gem emoji without icon
     *  spans, swaps in the icons one frame later. Guarded against re-entry. */
    static class IconWatch implements android.text.TextWatcher {
        final TextView t;
        /**
         * True while IconFix sets the text, so that setText doesn't schedule another fix.
         */
        boolean busy = false;

        IconWatch(TextView t) { this.t = t; }
        @Override public void onTextChanged(CharSequence c, int s, int b, int count) {
            if (busy || c == null || hasIconSpans(c)) return;
            String s2 = c.toString();
            if (s2.indexOf(COIN_CH) < 0 && s2.indexOf(GEM_CH) < 0) return;
            // The swap is deferred to the view's message queue rather than made inside the text
            // change callback itself.
            t.post(new IconFix(this));
        }
        @Override public void afterTextChanged(android.text.Editable e) {}
        @Override public void beforeTextChanged(CharSequence c, int s, int a, int b) {}
    }

    static class IconFix implements Runnable {
        final IconWatch c;

        IconFix(IconWatch c) { this.c = c; }
        @Override public void run() {
            CharSequence cur = c.t.getText();
            // The text may already have received icons between the post and this run.
            if (hasIconSpans(cur)) return;
            CharSequence sw = icons(cur, c.t.getTextSize());
            if (sw != cur) {
                c.busy = true;
                try {
                    c.t.setText(sw);
                } catch (Throwable ignored) {}
                c.busy = false;
            }
        }
    }

    static class Shrink implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener {
        final ViewGroup root;
        final float scale;
        /**
         * Starts true so the first pre-draw scans the tree even before any layout pass.
         */
        boolean dirty = true;

        Shrink(ViewGroup r, float s) {
            root = r;
            scale = s;
        }
        @Override public void onGlobalLayout() { dirty = true; }
        @Override public boolean onPreDraw() {
            // Returning true lets the frame draw. Only a walk that changed sizes cancels it.
            if (!dirty) return true;
            dirty = false;
            // Skip this frame when sizes changed so the next one is laid out anew.
            return !walk(root, scale);
        }
    }

    /** Hides and resets the view when a slide-out finishes, then runs onDone. */
    static final class SlideOutEnd implements Runnable {
        final View v;
        final Runnable onDone;

        SlideOutEnd(View view, Runnable done) {
            v = view;
            onDone = done;
        }
        @Override public void run() {
            // The view is hidden before its translation is reset, so the panel never shows at rest
            // for a frame.
            v.setVisibility(View.GONE);
            v.setTranslationX(0f);
            v.setAlpha(1f);
            if (onDone != null) onDone.run();
        }
    }
}
