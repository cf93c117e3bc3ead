/*
 * Draws an animated level badge: a rounded pill with a tier emblem and the text "Lv.N", gaining
 * more layered effects at each tier of ten levels. The static Painter does all geometry and
 * drawing from a level and a height, so the same code serves both the standalone NLv view and the
 * inline Span inside text. Both hosts keep animating by calling postInvalidateDelayed(33) from
 * their draw pass while the painter reports animated(), but only while attached and shown. Every
 * frame reads SystemClock.uptimeMillis, so no animation state is kept between draws.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** Level badge: a pill whose flair scales with the level tier. Higher tiers add a glow, wings,
 *  a crown, sparkles and shooting stars, all self-animating. */
public class NLv extends View {
    // fill and stroke colors per tier (a tier every 10 levels, 15 tiers)
    static final int[] TIER_FILLS = {0xFF34E58A, 0xFF3FB4FF, 0xFFB57CFF, 0xFFFFD23A, 0xFFFFA22E,
            0xFFFF4A3D, 0xFF1FE07A, 0xFF4A9CFF, 0xFFC45CFF, 0xFFFFB22A, 0xFFFFE04A, 0xFF22F0B0,
            0xFFFF4FA8, 0xFF22EEFF, 0xFFFFE24A};
    /**
     * Indexed by the same tier as TIER_FILLS; the plaque gradients run from the fill color to this
     * one.
     */
    static final int[] TIER_STROKES = {0xFF0FA860, 0xFF2266F0, 0xFF6A35F0, 0xFF2FB83A, 0xFFF0541A,
            0xFFC81E1E, 0xFF0A9A48, 0xFF7A3CFF, 0xFFFF9A1A, 0xFFF02A2A, 0xFF9A4CFF, 0xFF1A6CFF,
            0xFF8A2CFF, 0xFF1A50FF, 0xFFFF3A2A};
    // emoji symbol for each tier; also the key for the tier's diamond sprite
    static final String[] TIER_ICONS = {"\ud83c\udf31", "\ud83d\udca0", "\ud83d\udd2e", "\ud83c\udfc5", "\ud83d\udc51",
            "\ud83d\udd25", "\ud83c\udf1f", "\u2b50", "\ud83e\udd84", "\ud83d\udc32", "\ud83d\udc8e", "\ud83d\udc9a",
            "\ud83d\ude80", "\u2744\ufe0f", "\ud83d\udd31"};

    // diamond sprites by tier, loaded lazily from the assets lvd/d0..d14.png
    static final Bitmap[] DIAMOND_CACHE = new Bitmap[15];
    /**
     * Shared by every badge; bitmap filtering keeps the sprite smooth when it is scaled to the
     * emblem rect.
     */
    static final Paint DIAMOND_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Returns the cached sprite for a tier and decodes it on first use; a tier outside 0..14 gives
     * null. A missing asset or a failed decode leaves the slot null, so the load is tried again on
     * the next call.
     */
    static Bitmap loadDiaBitmap(int tier) {
        if (tier < 0 || tier >= DIAMOND_CACHE.length) return null;
        if (DIAMOND_CACHE[tier] == null) {
            try {
                byte[] b = NImg.assetBytes("lvd/d" + tier + ".png");
                if (b != null) DIAMOND_CACHE[tier] = BitmapFactory.decodeByteArray(b, 0, b.length);
            } catch (Throwable ignored) {}
        }
        return DIAMOND_CACHE[tier];
    }
    /** Draw the diamond for `symbol` centered at (cx,cy) with half-size `s`; false → caller falls back to text. */
    static boolean drawDia(Canvas c, String symbol, float cx, float cy, float s) {
        // Finds the tier by matching the symbol against TIER_ICONS. No match leaves -1, which
        // loadDiaBitmap turns into null, so the method returns false.
        int tier = -1;
        for (int i = 0; i < TIER_ICONS.length; i++) if (TIER_ICONS[i].equals(symbol)) { tier = i; break; }
        Bitmap b = loadDiaBitmap(tier);
        if (b == null) return false;
        // The target square is 2s wide, and a null source rect stretches the whole bitmap to fill
        // it.
        c.drawBitmap(b, null, new RectF(cx - s, cy - s, cx + s, cy + s), DIAMOND_PAINT);
        return true;
    }

    /**
     * Integer division puts levels 0..9 in tier 0, 10..19 in tier 1, and so on. Levels of 140 and
     * up clamp to 14, and negative levels clamp to 0.
     */
    static int tier(int level) { return Math.min(14, Math.max(0, level / 10)); }

    /** parse a level int out of arbitrary text (e.g. "Const 42" → 42). */
    static int parse(String s) {
        if (s == null) return 0;
        int n = 0; boolean have = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') { n = n * 10 + (c - '0'); have = true; if (n > 100000) return n; }
            else if (have) break;
        }
        return n;
    }

    /**
     * Holds all per-level state and does the drawing; the view only adds padding around it.
     */
    private final Painter p = new Painter();
    private boolean attached = false;
    /**
     * Rounded-up copies of the painter's padding, so effects that spill past the pill (glow,
     * wings, crown) stay inside the view's bounds.
     */
    private int padX, padT, padB;

    /**
     * Inflation from XML always starts at level 1 with a 22dp height; the attribute set is not
     * read.
     */
    public NLv(Context ctx, AttributeSet a) { this(ctx, 1, 22); }
    public NLv(Context ctx, int level, float dp) {
        super(ctx);
        p.set(Math.max(1, level), NUi.dp(dp));
        padX = (int) Math.ceil(p.padX());
        padT = (int) Math.ceil(p.padTop());
        padB = (int) Math.ceil(p.padBot());
        setWillNotDraw(false);
    }
    public void setLevel(int level) {
        // Passing p.h() keeps the current pixel height: h() is h0 * scale and set() recomputes
        // scale as h / 22, so scale is unchanged.
        p.set(Math.max(1, level), p.h());
        // Padding depends on the tier and the width depends on the text length, so this requests
        // both a new layout and a redraw.
        padX = (int) Math.ceil(p.padX()); padT = (int) Math.ceil(p.padTop()); padB = (int) Math.ceil(p.padBot());
        requestLayout(); invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Ignores the measure specs and always reports the painter's exact size plus padding. For
        // example, level 35 (tier 3) at scale 1 has padX = ceil(4.5) = 5, so the width is 35 +
        // text width + 10.
        setMeasuredDimension((int) Math.ceil(p.w() + padX * 2), (int) Math.ceil(p.h() + padT + padB));
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; invalidate(); }
    @Override protected void onDetachedFromWindow() { attached = false; super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas c) {
        // The painter takes a left edge and a vertical center; the center lies midway between the
        // top and bottom padding.
        p.draw(c, padX, padT + (getHeight() - padT - padB) / 2f);
        // Schedules about 30 frames a second, only from tier 2 up and only while attached and
        // visible, so a static low-tier badge draws once and stops.
        if (attached && p.animated() && isShown()) postInvalidateDelayed(33);
    }

    /* ---- the painter ---- */
    static final class Painter {
        /**
         * Pixels per design unit: all geometry is written for a pill 22 units high and multiplied
         * by this.
         */
        float scale;
        int level, tier, fillHex, strokeHex, effects;
        /**
         * Set only by Span; it suppresses the crown and the extra top room the crown needs.
         */
        boolean inline;
        /**
         * These objects are reused on every frame. draw, star, wing and crown all change this
         * paint's shader, style and color, so each step sets what it needs before drawing.
         */
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rRect = new RectF();
        Path clip = new Path();
        Path tmp = new Path();
        Matrix mat = new Matrix();
        /**
         * Output of onRim: the x and y of the last computed rim point.
         */
        float[] pt = new float[2];

        /**
         * Must run before any measuring or drawing, because w(), the padding methods and draw all
         * read the tier, colors, icon and text set here.
         */
        void set(int level, float h) {
            this.level = level; this.tier = NLv.tier(level);
            this.fillHex = TIER_FILLS[tier]; this.strokeHex = TIER_STROKES[tier]; this.icon = TIER_ICONS[tier];
            this.txt = "Lv." + level; this.effects = NLv.effectCount(tier);
            this.scale = h / 22f;
        }
        String icon;
        /**
         * Base size in design units: 35 units of fixed width for the emblem and margins, plus the
         * measured text.
         */
        float w0 = 35f, h0 = 22f;
        String txt;
        float h() { return h0 * scale; }
        // measure text width first so w() can be exact
        float textW() { paint.setShader(null); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(12.5f * scale); return paint.measureText(txt); }
        float w() { return w0 * scale + textW(); }
        // dynamic-extra side padding + vertical headroom/footroom (for crown, aura etc.)
        float padX() { return tier >= 11 ? (tier >= 13 ? 13f : 11f) * scale : (tier >= 3 ? 4.5f * scale : 0f); }
        /**
         * Only the crown needs the larger top room, so an inline badge at tier 13 or above falls
         * back to the 4.5-unit margin used from tier 3.
         */
        float padTop() { return (!inline && tier >= 13) ? 10f * scale : (tier >= 3 ? 4.5f * scale : 0f); }
        float padBot() { return tier >= 3 ? 4.5f * scale : 0f; }
        /**
         * Tiers 0 and 1 have no time-based effect, so their hosts stop redrawing.
         */
        boolean animated() { return tier >= 2; }

        /**
         * A smooth pulse that starts at 0 and peaks at 1 halfway through each period. With period
         * 2400 and time 600, the phase is pi/2, giving 0.5 - 0.5*cos(pi/2) = 0.5.
         */
        static float wave(long now, float period) { return (float) (0.5 - 0.5 * Math.cos((now % (long) period) / period * Math.PI * 2)); }

        // point along the rounded-rect perimeter at fraction r
        void onRim(float x, float y, float w, float h, float r) {
            // Walks the outline clockwise from the left end of the top edge: top straight, right
            // cap, bottom straight, left cap. Each straight is w - h long, which is never negative
            // because the pill is always wider than it is tall.
            float rad = h / 2f, straight = w - h, arc = (float) Math.PI * rad;
            // Wraps r into [0,1) even when it is negative, so trailing sparkle offsets below zero
            // still land on the rim. For example, r = -0.25 maps to 0.75 of the total length.
            float total = 2 * straight + 2 * arc, d = (((r % 1) + 1) % 1) * total;
            if (d < straight) { pt[0] = x + rad + d; pt[1] = y; return; }
            d -= straight;
            // The angle starts at -pi/2, the top of the right cap, and grows clockwise in screen
            // coordinates toward the bottom.
            if (d < arc) { double a = -Math.PI / 2 + d / rad; pt[0] = x + w - rad + rad * (float) Math.cos(a); pt[1] = y + rad + rad * (float) Math.sin(a); return; }
            d -= arc;
            if (d < straight) { pt[0] = x + w - rad - d; pt[1] = y + h; return; }
            d -= straight;
            // The left cap starts at pi/2, its bottom, and sweeps back up to where the walk began.
            double a = Math.PI / 2 + d / rad; pt[0] = x + rad + rad * (float) Math.cos(a); pt[1] = y + rad + rad * (float) Math.sin(a);
        }

        /**
         * Draws a four-pointed sparkle: each side is a quadratic curve pulled toward the center,
         * which makes the sides concave; s is the arm length.
         */
        void star(Canvas c, float cx, float cy, float s, int hex) {
            paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(hex);
            tmp.reset();
            tmp.moveTo(cx, cy - s); tmp.quadTo(cx, cy, cx + s, cy); tmp.quadTo(cx, cy, cx, cy + s);
            tmp.quadTo(cx, cy, cx - s, cy); tmp.quadTo(cx, cy, cx, cy - s);
            c.drawPath(tmp, paint);
        }

        /**
         * Draws one three-layer wing at the pill edge. dir -1 mirrors it to the left, and flap
         * from 0 to 1 moves the rotation from -8 to -24 degrees.
         */
        void wing(Canvas c, float x, float cy, int dir, float flap) {
            float h = h0 * scale, len = (tier >= 13 ? 15f : 12f) * scale;
            c.save(); c.translate(x, cy); c.scale(dir, 1); c.rotate(-8 - 16 * flap);
            paint.setStyle(Paint.Style.FILL);
            // Layer 0 has scale 1 and is drawn last, so it lies on top. Each layer further back is
            // 22 percent shorter and sits lower.
            for (int layer = 2; layer >= 0; layer--) {
                float s = 1 - 0.22f * layer, L = len * s;
                float span = -h * 0.18f + layer * h * 0.17f;
                tmp.reset(); tmp.moveTo(0, span);
                tmp.cubicTo(L * 0.4f, span - h * 0.32f, L * 0.85f, span - h * 0.30f, L, span - h * 0.12f);
                tmp.cubicTo(L * 0.70f, span + h * 0.02f, L * 0.35f, span + h * 0.12f, 0, span + h * 0.16f);
                tmp.close();
                // Only the front layer ends in the tier fill color; the back layers end in a fixed
                // darker gold.
                paint.setShader(new LinearGradient(0, 0, L, 0, new int[]{0xFFFFF6C8, 0xFFFFD34A, layer == 0 ? fillHex : 0xFFE09A10},
                        null, Shader.TileMode.CLAMP));
                c.drawPath(tmp, paint);
            }
            paint.setShader(null); c.restore();
        }

        /**
         * The outline has base corners, two outer tips that overhang the base slightly, two inner
         * valleys and a central peak; s scales the whole crown.
         */
        void crown(Canvas c, float cx, float baseY, float s) {
            float cw = 13 * scale * s, ch = 8 * scale * s, x0 = cx - cw / 2, top = baseY - ch;
            tmp.reset(); tmp.moveTo(x0, baseY);
            tmp.lineTo(x0 - 0.05f * cw, top + 0.15f * ch);
            tmp.lineTo(x0 + 0.27f * cw, top + 0.55f * ch);
            tmp.lineTo(cx, top - 0.05f * ch);
            tmp.lineTo(x0 + 0.73f * cw, top + 0.55f * ch);
            tmp.lineTo(x0 + 1.05f * cw, top + 0.15f * ch);
            tmp.lineTo(x0 + cw, baseY); tmp.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, top, 0, baseY, 0xFFFFCDA0, 0xFFE8A000, Shader.TileMode.CLAMP));
            c.drawPath(tmp, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.8f * scale); paint.setColor(0xFFA86800);
            c.drawPath(tmp, paint); paint.setStyle(Paint.Style.FILL);
            // Jewels sit on the central peak and on the two outer tips.
            paint.setColor(0xFFFF3A6A); c.drawCircle(cx, top + 0.08f * ch, 1.3f * scale * s, paint);
            paint.setColor(0xFF3AD0FF);
            c.drawCircle(x0 + 0.02f * cw, top + 0.20f * ch, 1.0f * scale * s, paint);
            c.drawCircle(x0 + 0.98f * cw, top + 0.20f * ch, 1.0f * scale * s, paint);
        }

        void draw(Canvas c, float x, float cy) {
            // The corner radius is half the height, so both ends are full semicircles.
            float w = w(), h = h0 * scale, r = h / 2f, top = cy - h / 2f;
            // breathe shortens the animation periods by 4.5 percent per tier above 3. At tier 14
            // it is 1 - 0.045*11 = 0.505, so effects run about twice as fast as at tier 3.
            long time = SystemClock.uptimeMillis(); float breathe = 1 - 0.045f * Math.max(0, tier - 3);
            rRect.set(x, top, x + w, top + h);

            // ---- rotating rainbow aura ring (top tiers) ----
            if (tier >= 13) {
                // The ring drifts out and back by up to 1.5 units every 1.2 s, while its colors
                // turn a full circle every 2.4 s.
                float spread = 3.5f * scale + 1.5f * scale * wave(time, 1200);
                float angle = (time % 2400L) / 2400f * 360f;
                float acx = x + w / 2f;
                SweepGradient sg = new SweepGradient(acx, cy, new int[]{0xCCFF3A6A, 0xCCFFD84A, 0xCC3AFF9A,
                        0xCC3AD0FF, 0xCCB04AFF, 0xCCFF3A6A}, null);
                // Rotating the shader's local matrix about the pill center spins the colors
                // without moving the ring.
                mat.reset(); mat.setRotate(angle, acx, cy); sg.setLocalMatrix(mat);
                paint.setShader(sg); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.2f * scale);
                float out = spread * 0.6f;
                c.drawRoundRect(x - out, top - out, x + w + out, top + h + out, r + out, r + out, paint);
                paint.setShader(null); paint.setStyle(Paint.Style.FILL);
            }
            float m;
            // Soft glow: four nested pills drawn from the widest (i=4) inward, each translucent,
            // so the overlaps build up toward the pill.
            if (tier >= 3) {
                m = wave(time, 2400 * breathe);
                float heat = Math.max(0, tier - 3) * 0.12f;
                int edge = tier >= 7 ? 0xFFFFD24A : fillHex;
                paint.setShader(null); paint.setStyle(Paint.Style.FILL);
                for (int i = 4; i >= 1; i--) {
                    float grow = (0.8f + 1.6f * m) * i * scale;
                    // Alpha falls with the ring index and rises with the pulse m and the tier
                    // heat. At tier 3 with m = 1 and i = 1 it is 160/1.5 = 106; the min caps it at
                    // 255 for higher tiers. Inner rings use the fill color and outer rings use
                    // edge.
                    paint.setColor((i <= 2 ? fillHex : edge) & 0x00FFFFFF
                            | (Math.min(255, (int) ((70 + 90 * m) * (1 + heat) / (i + 0.5f)))) << 24);
                    c.drawRoundRect(x - grow, top - grow, x + w + grow, top + h + grow, r + grow, r + grow, paint);
                }
            } else m = 0f;
            if (tier >= 11) { // wings
                // Both wings share one flap value so they beat in step; the top tiers flap faster.
                float flap = wave(time, tier >= 13 ? 700 : 950);
                // The wings are drawn before the plaque, so the pill covers their roots.
                wing(c, x + 3 * scale, cy, -1, flap); wing(c, x + w - 3 * scale, cy, 1, flap);
            }

            // ---- plaque ----
            paint.setStyle(Paint.Style.FILL);
            if (tier >= 5) {
                // A repeating gradient 2w wide, shifted left by flow * 2w over each period, makes
                // the fill colors scroll across the pill.
                float flowPeriod = 3200 * breathe;
                float flow = (time % (long) flowPeriod) / flowPeriod;
                LinearGradient lg = new LinearGradient(0, 0, w * 2, 0, new int[]{fillHex, strokeHex, fillHex}, null, Shader.TileMode.REPEAT);
                mat.reset(); mat.setTranslate(x - flow * 2 * w, 0); lg.setLocalMatrix(mat);
                paint.setShader(lg);
            } else paint.setShader(new LinearGradient(x, 0, x + w, 0, fillHex, strokeHex, Shader.TileMode.CLAMP));
            c.drawRoundRect(rRect, r, r, paint); paint.setShader(null);
            // Gloss: a white-to-clear fade over the top half only, drawn as a slightly inset
            // rounded rect.
            paint.setShader(new LinearGradient(0, top, 0, cy, tier >= 7 ? 0x70FFFFFF : 0x48FFFFFF, 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(x + 2 * scale, top + 1 * scale, x + w - 2 * scale, cy, r, r, paint);
            paint.setShader(null);

            // ---- sweeping light band ----
            if (tier >= 2) {
                float period = 3200 * breathe, phase = (time % (long) period) / period;
                // The band shows only in the second half of each period, which leaves a pause
                // between sweeps.
                if (phase > 0.5f) {
                    float p = (phase - 0.5f) / 0.5f, bw = w * 0.4f;
                    // The band moves from 0.7w left of the pill to 1.3w past its left edge as p
                    // goes from 0 to 1. The + 0.36 * cy term cancels the shift that the -0.36 skew
                    // applies at height cy, so the band stays centered on the pill.
                    float sx = x + (-0.7f + p * 2) * w + 0.36f * cy;
                    int mid = tier >= 9 ? 0xEEFFFFFF : 0xCCFFFFFF;
                    // The save and restore keep the clip and skew from affecting later drawing.
                    c.save(); clip.reset(); clip.addRoundRect(rRect, r, r, Path.Direction.CW);
                    c.clipPath(clip); c.skew(-0.36f, 0);
                    paint.setShader(new LinearGradient(sx, 0, sx + bw, 0,
                            new int[]{0x00FFFFFF, mid, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    c.drawRect(sx, top, sx + bw, top + h, paint); paint.setShader(null);
                    c.restore();
                }
            }

            // ---- hairline rim ----
            paint.setStyle(Paint.Style.STROKE);
            // The inset is half the 1.5-unit rim stroke, which keeps that stroke inside the pill
            // edge.
            float inset = 0.75f * scale;
            if (tier >= 7) { // rainbow prism rim
                paint.setStrokeWidth(1.8f * scale);
                LinearGradient rg = new LinearGradient(0, 0, w, 0, new int[]{0xFFFFF6C8, 0xFFE0A010,
                        0xFFFFE680, 0xFFB87400, 0xFFFFF6C8}, null, Shader.TileMode.REPEAT);
                // Scrolls the repeating gold bands by one full width every 2 s.
                mat.reset(); mat.setTranslate(x + ((time % 2000L) / 2000f) * w, 0); rg.setLocalMatrix(mat);
                paint.setShader(rg);
            } else { paint.setStrokeWidth(1.5f * scale);
                // From tier 3 the rim's alpha pulses with the glow, from 180 at m = 0 to 255 at m
                // = 1; lower tiers use a fixed alpha of 180.
                paint.setColor(tier >= 3 ? (int) (180 + 75 * m) << 24 | 0xFFFFFF : 0xB4FFFFFF); }
            c.drawRoundRect(x + inset, top + inset, x + w - inset, top + h - inset, r - inset, r - inset, paint);
            paint.setShader(null); paint.setStyle(Paint.Style.FILL);

            // ---- orbiting sparkle ring ----
            if (tier >= 9) for (int s2 = 0; s2 < (tier >= 12 ? 2 : 1); s2++) {
                // Tier 12 and up adds a second sparkle half a lap behind the first.
                float period2 = tier >= 13 ? 1500 : 2200;
                float pos = ((time % (long) period2) / period2) + s2 * 0.5f;
                // Seven dots trail behind the head, each 1.2 percent of the perimeter further back
                // and smaller and fainter, down to alpha 39. Drawing from the tail first puts the
                // bright head (i = 0) on top.
                for (int i = 6; i >= 0; i--) {
                    onRim(x + inset, top + inset, w - 2 * inset, h - 2 * inset, pos - i * 0.012f);
                    paint.setColor(255 - i * 36 << 24 | (i == 0 ? 0xFFFFFF : 0xFFE27A));
                    c.drawCircle(pt[0], pt[1], (1.9f - 0.2f * i) * scale, paint);
                }
            }

            // ---- themed emblem: the tier's diamond; glow + bob at high tiers ----
            float ix = x + 4 * scale + 8.5f * scale, iy = cy;
            float bob = 0f, swell = 1f;
            // From tier 5 the emblem bobs up by as much as 1.5 units and grows by as much as 12
            // percent.
            if (tier >= 5) { float bb = wave(time, 1600 * breathe); bob = -1.5f * scale * bb; swell = 1f + 0.12f * bb; }
            if (tier >= 7) {
                paint.setColor(0xFFFFD24A);
                // A gold disc 1.1 units wider than the white one is drawn first and shows as a
                // ring around the emblem.
                c.drawCircle(ix, iy + bob, 8.5f * scale * swell + 1.1f * scale, paint);
            }
            paint.setColor(0xFFFFFFFF);
            c.drawCircle(ix, iy + bob, 8.5f * scale * swell, paint);
            paint.setTypeface(Typeface.DEFAULT); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(11 * scale * swell);
            paint.setColor(0xFF000000);
            // Font metrics are read after the text size is set, so the fallback text centers on
            // the emblem.
            Paint.FontMetrics fmIcon = paint.getFontMetrics();
            // The sprite is drawn 20 percent larger than the white disc; the text icon is used
            // only when no sprite loads.
            if (!drawDia(c, icon, ix, iy + bob, 8.5f * scale * swell * 1.2f))
                c.drawText(icon, ix, iy + bob - (fmIcon.ascent + fmIcon.descent) / 2, paint);
            // The crown bobs up and down by as much as 1.5 units each second above the emblem.
            if (tier >= 13 && !inline) {
                float br = wave(time, 1000) * 1.5f;
                crown(c, ix, top + 1.5f * scale - br * scale, tier >= 14 ? 1.1f : 1f);
            }

            // ---- level text: drawn crisp, left-aligned after the emblem ----
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(12.5f * scale);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The text starts at 25 units, just past the emblem disc centered at 12.5 units with
            // an 8.5-unit radius. Subtracting half of ascent + descent centers the glyphs on cy.
            float textCx = x + 25 * scale, textCy = cy - (fm.ascent + fm.descent) / 2;
            if (tier >= 9) {
                // legendary glyph: a gold gradient fill + a soft shadow
                paint.setShadowLayer(1.5f * scale, 0, 0.6f * scale, 0x88000000);
                paint.setShader(new LinearGradient(0, top + 4 * scale, 0, top + h - 4 * scale,
                        0xFFFFFFFF, 0xFFFFE9A0, Shader.TileMode.CLAMP));
                c.drawText(txt, textCx, textCy, paint);
                paint.setShader(null); paint.clearShadowLayer();
            } else {
                paint.setColor(0xFFFFFFFF);
                c.drawText(txt, textCx, textCy, paint);
            }

            // ---- twinkling stars ----
            if (tier >= 7) for (int s3 = 0; s3 < tier - 5; s3++) {
                // There are tier - 5 stars, from 2 at tier 7 up to 9 at tier 14, each with its own
                // phase offset of 2.1 radians.
                float tw = (float) (0.5 + 0.5 * Math.sin(time / (260.0 * breathe) + s3 * 2.1));
                // Stars dimmer than 0.35 are skipped, which leaves gaps between twinkles.
                if (tw < 0.35f) continue;
                // A fixed spread: for star 0, (0*0.37 + 0.13) mod 1 = 0.13, so it sits at 0.25 +
                // 0.7*0.13 = 0.341 of the width. Even stars sit on the top edge and odd stars on
                // the bottom.
                float sx = x + w * (0.25f + 0.7f * (((s3 * 0.37f + 0.13f) % 1f)));
                float sy = (s3 % 2 == 0) ? top + 1.5f * scale : top + h - 1.5f * scale;
                star(c, sx, sy, (1.2f + 2.6f * tw) * scale, 0xFFF6C8 | (int) (tw * 255) << 24);
            }
            // ---- shooting stars across the plaque ----
            if (tier >= 12) for (int s4 = 0; s4 < 5; s4++) {
                float period3 = 1800 + s4 * 230f;
                // Each of the five stars has its own period and a 517 ms offset, so they do not
                // rise together.
                float ph = ((time + s4 * 517L) % (long) period3) / period3;
                float sx = x + w * (0.15f + 0.17f * s4) + (float) Math.sin(ph * 6.28 + s4) * 2f * scale;
                // Each star rises from 0.8h down the pill to 6 units above its top over one
                // period, fading and shrinking as it goes.
                float sy = top + 0.8f * h - ph * (h + 6 * scale);
                paint.setColor((int) (230 * (1 - ph)) << 24 | 0xFFE27A);
                c.drawCircle(sx, sy, (1.1f + 0.6f * (1 - ph)) * scale, paint);
            }

        }
    }

    /**
     * Maps a tier to a count from 0 to 4, which Painter.set stores in effects.
     */
    static int effectCount(int tier) { return tier >= 12 ? 4 : tier >= 9 ? 3 : tier >= 6 ? 2 : tier >= 3 ? 1 : 0; }

    /** Inline span that draws a self-animating level badge in place. */
    static class Span extends ReplacementSpan {
        /**
         * Each span owns its painter, so every badge keeps its own level and size.
         */
        final Painter p = new Painter();
        /**
         * Marked inline, so it never draws the crown or reserves room for it.
         */
        Span(int level, float h) { p.inline = true; p.set(Math.max(1, level), h); }
        @Override public int getSize(Paint pa, CharSequence t, int s, int e, Paint.FontMetricsInt fm) {
            // Reserves side padding for the glow and wings. fm is left unchanged, so the span
            // keeps the text's line height.
            return (int) Math.ceil(p.w() + p.padX() * 2);
        }
        @Override public void draw(Canvas c, CharSequence t, int s, int e, float x, int top, int y, int bottom, Paint pa) {
            // Centered between the line's top and bottom, and shifted right by the padding
            // reserved in getSize.
            p.draw(c, x + p.padX(), (top + bottom) / 2f);
        }
    }

    /** TextView that self-animates when it contains {@link Span} badges. */
    static class AnimText extends TextView {
        private boolean attached = false;
        AnimText(Context ctx) { super(ctx); }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; }
        @Override protected void onDetachedFromWindow() { attached = false; super.onDetachedFromWindow(); }
        /**
         * A span has no view of its own to invalidate, so the hosting TextView checks its spans
         * each frame and keeps redrawing while any of them animates.
         */
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (attached && isShown()) {
                CharSequence txt = getText();
                // Stops at the first animated span, because one scheduled redraw repaints every
                // span.
                if (txt instanceof Spanned) for (Span s : ((Spanned) txt).getSpans(0, txt.length(), Span.class))
                    if (s.p.animated()) { postInvalidateDelayed(33); break; }
            }
        }
    }
}
