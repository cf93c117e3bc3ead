/*
 * Draws one frame of the 5.2 s rocket entry (the "rk_lv1..5" entry vehicle) onto a Canvas from a
 * stage time in seconds. NRocketFly.EntryV calls begin() once per entry and then draw() every
 * frame until 5.2 s, and it plays the launch sound at 3.9 s, which is when the rocket lifts off
 * here. The timeline: the backdrop dims and a star flashes, the rocket flies in from the lower
 * left and settles upright, hovers with exhaust sparks and smoke while a banner with the player's
 * name and the rocket level slides in, then lifts off through speed streaks while everything fades
 * out. The rocket, puffs, dots and glints come from RocketArt; the particles live in RocketPuffs.
 * Modelled on RocketShow, with a shorter timeline and no countdown, boxes or firework.
 */
package com.lannodor.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Random;

/** The rocket entry animation, driven by a stage time from 0 to {@link #END} seconds. */
final class RocketEntryShow {

    /** Timeline marks in seconds: end of the fly-in, end of the settle, lift-off, end. */
    static final float IN = 1.2f, SETTLE = 1.7f, LIFT = 3.9f, END = 5.2f;

    final RocketArt art = new RocketArt();
    final RocketPuffs fx = new RocketPuffs();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Random rnd = new Random(11);

    int lv = 1;
    String name = "";
    /** Spin angle handed to the rocket art, integrated per frame like RocketShow's yaw. */
    private float yaw = 0f;
    /** Fractional emission counters for sparks, smoke and glints. */
    private float sparkAcc = 0f, smokeAcc = 0f, glintAcc = 0f;

    // speed streaks shown from lift-off
    private static final int NSTREAK = 28;
    private final float[] stX = new float[NSTREAK], stY = new float[NSTREAK],
            stLen = new float[NSTREAK], stV = new float[NSTREAK];
    /** Size the streaks were seeded for; 0 until the first draw seeds them. */
    private float initW = 0f, initH = 0f;

    /** Starts a new entry: level clamped to 1..5, the name shown on the banner. */
    void begin(int level, String name) {
        lv = Math.max(1, Math.min(5, level));
        this.name = name == null ? "" : name.trim();
        fx.clear();
        yaw = 0f; sparkAcc = 0f; smokeAcc = 0f; glintAcc = 0f;
        initW = 0f; initH = 0f;
    }

    private void seed(float w, float h) {
        initW = w; initH = h;
        for (int i = 0; i < NSTREAK; i++) {
            stX[i] = rnd.nextFloat() * w;
            stY[i] = rnd.nextFloat() * h;
            stLen[i] = (0.12f + rnd.nextFloat() * 0.3f) * h;
            stV[i] = (1.8f + rnd.nextFloat() * 1.6f) * h;
        }
    }

    // ---- colours / easing ----------------------------------------------------

    private static int a(int c, float al) {
        int aa = (int) (((c >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, al)));
        return (aa << 24) | (c & 0xFFFFFF);
    }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
    private void shader(Shader s) { paint.setColor(0xFFFFFFFF); paint.setShader(s); }
    private static float ease(float t) { t = clamp(t, 0, 1); return t * t * (3 - 2 * t); }
    private static float easeOut(float t) { t = 1 - clamp(t, 0, 1); return 1 - t * t * t; }
    private static float jitter(float t, float amp, float seed) {
        return amp * ((float) Math.sin(t * 71 + seed) * 0.6f + (float) Math.sin(t * 113 + seed * 2.3f) * 0.3f
                + (float) Math.sin(t * 197 + seed * 4.1f) * 0.1f);
    }

    /** The level normalized to [0,1]; higher levels smoke, spark and shake more. */
    private float power() { return (lv - 1) / 4f; }

    // ---- draw ----------------------------------------------------------------

    void draw(Canvas canvas, int w, int h, float tSec, float dtSec) {
        if (w <= 0 || h <= 0) return;
        float dt = Math.max(0, Math.min(0.05f, dtSec));
        float t = tSec;
        if (Math.abs(w - initW) > 2f || Math.abs(h - initH) > 2f) seed(w, h);
        art.use(lv);
        float power = power();
        int pal = art.pal.glow;

        // global fade: in over 0.3 s, out over the last 0.6 s
        float fadeIn = clamp(t / 0.3f, 0, 1);
        float fadeOut = t > END - 0.6f ? clamp((END - t) / 0.6f, 0, 1) : 1f;
        float all = fadeIn * fadeOut;

        // backdrop: a lighter dim than the launch show, plus a glow aura in the palette colour
        paint.setShader(null);
        paint.setColor(a(0xCC080418, all * 0.6f));
        canvas.drawRect(0, 0, w, h, paint);
        float auraA = clamp((t - 0.6f) / 0.8f, 0, 1) * all;
        if (auraA > 0) {
            shader(new RadialGradient(w / 2f, h * 0.45f, Math.max(w, h) * 0.7f,
                    new int[]{a(pal, 0.45f * auraA), a(pal, 0.15f * auraA), a(pal, 0)},
                    new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
        if (t >= LIFT) streaks(canvas, w, h, dt, clamp((t - LIFT) / 0.3f, 0, 1) * fadeOut, pal);

        // rocket pose along the timeline
        float size = Math.min(w * 0.42f, h * 0.26f);
        float cx = w / 2f, hoverY = h * 0.30f;
        float arcX, arcY, lean, sc, flame, spinRate, shk = 0;
        if (t < 0.2f) {
            arcX = -w; arcY = h; lean = 40; sc = 0.25f; flame = 1.4f; spinRate = 1.2f;
        } else if (t < IN) { // fly in from the lower left
            float pr = easeOut((t - 0.2f) / (IN - 0.2f));
            float sx = w * 0.12f, groundY = h * 0.78f;
            arcX = sx + (cx - sx) * pr;
            arcY = groundY + (hoverY - size * 0.12f - groundY) * pr;
            lean = (1 - pr) * 38 + pr * 7; sc = 0.25f + pr * 0.9f; flame = 1.8f + power * 0.4f; spinRate = 2.4f;
        } else if (t < SETTLE) { // settle upright
            float pr = ease((t - IN) / (SETTLE - IN));
            arcX = cx; arcY = hoverY - size * 0.12f * (1 - pr);
            lean = (1 - pr) * 7; sc = 1.15f - pr * 0.15f; flame = 1.3f; spinRate = 1.4f;
        } else if (t < LIFT) { // hover and rumble before lift-off
            arcX = cx;
            arcY = hoverY + (float) Math.sin(2.8f * t) * size * 0.03f;
            float build = clamp((t - 2.8f) / 1.1f, 0, 1);
            shk = jitter(t, (0.002f + 0.004f * power) * w * (0.5f + build), 0);
            lean = 0; sc = 1; flame = 1.3f + build * 1.2f + power * 0.5f;
            spinRate = (1.3f + build) * (1 + power * 0.5f);
        } else { // lift-off: quadratic climb past the top edge
            float pr = (t - LIFT) / 0.9f;
            arcX = cx; arcY = hoverY - pr * pr * (h + size * 2);
            shk = jitter(t, (0.004f + 0.006f * power) * w * Math.max(0, 1 - pr), 0);
            lean = 0; sc = 1 + Math.min(pr, 1.5f) * 0.15f; flame = 3.2f + power * 0.8f; spinRate = 4f + power * 2f;
        }
        yaw += spinRate * dt * 1.35f;

        float rs = size * sc;
        float rocketX = arcX + shk, rocketY = arcY;
        float nozzleX = rocketX - (float) Math.sin(Math.toRadians(lean)) * rs * 1.05f;
        float nozzleY = rocketY + 1.05f * rs;

        // ---- exhaust sparks and smoke ----
        sparkAcc += (t < IN ? 110f : t < LIFT ? 40f : 130f) * dt * (power * 0.8f + 1);
        while (sparkAcc >= 1f) {
            sparkAcc -= 1f;
            if (t < 0.2f || t > END - 0.4f) continue;
            fx.spark(nozzleX + fx.rf(-rs * 0.08f, rs * 0.08f), nozzleY,
                    fx.rf(-rs * 0.6f, rs * 0.6f) - (t < IN ? 1.4f * rs : 0),
                    fx.rf(rs * 0.4f, rs * 1.5f), rs * fx.rf(0.01f, 0.022f), art.pal.flame);
        }
        smokeAcc += (t < IN ? 9f : t < LIFT ? 14f : 34f) * dt * (2 * power + 1);
        while (smokeAcc >= 1f) {
            smokeAcc -= 1f;
            if (t < 0.6f || t > END - 0.5f) continue;
            float ss = (power * 0.12f + 0.16f) * rs * fx.rf(0.8f, 1.3f);
            fx.smoke(nozzleX, nozzleY + rs * 0.3f * flame, ss, power * 0.5f + 1, rs * (power * 2f + 2.6f), pal);
        }
        // sparkles around the hovering rocket
        if (t > SETTLE && t < LIFT + 0.3f) {
            glintAcc += (6f + 6f * power) * dt;
            while (glintAcc >= 1f) {
                glintAcc -= 1f;
                fx.glint(cx + fx.rf(-w * 0.38f, w * 0.38f), hoverY + fx.rf(-size * 0.4f, size * 1.4f),
                        Math.min(w, h) * fx.rf(0.02f, 0.04f));
            }
        }
        fx.step(dt, 0);
        fx.drawSmoke(canvas, art);

        // backlight and body, hidden before the fly-in and once off-screen
        if (arcY > -rs * 1.6f && t >= 0.2f) {
            float glowY = arcY + rs * 0.5f, glowR = rs * 0.9f;
            shader(new RadialGradient(arcX, glowY, glowR,
                    new int[]{a(pal, 0.35f * fadeOut), a(pal, 0.1f * fadeOut), a(pal, 0)}, new float[]{0, 0.55f, 1},
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(arcX, glowY, glowR, paint);
            paint.setShader(null);
            int s2 = canvas.save();
            canvas.rotate(lean, arcX, glowY);
            art.rocket(canvas, rocketX, rocketY, rs, yaw, t, flame, lv >= 2);
            canvas.restoreToCount(s2);
        }
        fx.drawSparks(canvas, art);

        // opening star flash where the rocket appears
        if (t < 0.6f) {
            float fT = t / 0.6f;
            float k = (float) Math.sin(Math.min(1, fT * 1.3f) * Math.PI);
            star(canvas, w * 0.14f, h * 0.76f, Math.min(w, h) * 0.22f * (0.3f + k), k);
        }

        // name banner: slides up at 1.0-1.4 s and fades out with the lift-off
        float bIn = ease((t - 1.0f) / 0.4f);
        float bOut = t > LIFT + 0.2f ? clamp(1 - (t - LIFT - 0.2f) / 0.6f, 0, 1) : 1f;
        float bA = bIn * bOut * fadeOut;
        if (bA > 0.01f) banner(canvas, w, h, bA, (1 - bIn) * h * 0.06f);
    }

    // ---- speed streaks -------------------------------------------------------

    private void streaks(Canvas canvas, float w, float h, float dt, float al, int pal) {
        if (al <= 0) return;
        paint.setShader(null);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < NSTREAK; i++) {
            stY[i] += stV[i] * dt * (1 + power() * 0.8f);
            if (stY[i] - stLen[i] > h) { stY[i] = -rnd.nextFloat() * h * 0.3f; stX[i] = rnd.nextFloat() * w; }
            float lw = (i % 5 == 0 ? 0.011f : 0.005f) * w;
            shader(new LinearGradient(0, stY[i] - stLen[i], 0, stY[i],
                    new int[]{a(pal, 0), a(0xFFFFFFFF, 0.8f * al), a(pal, 0.2f * al)},
                    new float[]{0, 0.8f, 1}, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lw);
            canvas.drawLine(stX[i], stY[i] - stLen[i], stX[i], stY[i], paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    // ---- opening star --------------------------------------------------------

    private void star(Canvas canvas, float cx, float cy, float r, float al) {
        if (al <= 0.01f) return;
        shader(new RadialGradient(cx, cy, Math.max(1, r * 0.75f),
                new int[]{a(0xFFFFFFFF, al), a(0xFFBFD4FF, 0.5f * al), 0x00BFD4FF},
                new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, Math.max(1, r * 0.75f), paint);
        paint.setShader(null);
        art.glint(canvas, cx, cy, r, al);
    }

    // ---- banner --------------------------------------------------------------

    /** Rounded banner under the rocket: the player's name and "arrived by Lv N Rocket". */
    private void banner(Canvas canvas, float w, float h, float al, float dy) {
        float cy = h * 0.70f + dy;
        float bw = Math.min(w * 0.86f, h * 0.62f), bh = Math.min(w, h) * 0.17f;
        float left = (w - bw) / 2f;
        rect.set(left, cy - bh / 2f, left + bw, cy + bh / 2f);
        int pal = art.pal.glow, body = art.pal.body, dk = art.pal.bodyDk;
        // soft glow, body gradient in the rocket colours and a gold rim
        shader(new RadialGradient(w / 2f, cy, bw * 0.62f,
                new int[]{a(pal, 0.45f * al), a(pal, 0)}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(w / 2f, cy, bw * 0.62f, paint);
        shader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                new int[]{a(body, 0.95f * al), a(dk, 0.95f * al)}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, bh / 2f, bh / 2f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, bh * 0.05f));
        paint.setColor(a(0xFFFFD36B, al));
        canvas.drawRoundRect(rect, bh / 2f, bh / 2f, paint);
        paint.setStyle(Paint.Style.FILL);

        // level badge on the left
        float br = bh * 0.36f, bx = rect.left + bh * 0.5f;
        shader(new LinearGradient(bx, cy - br, bx, cy + br,
                new int[]{a(0xFFFFF6C2, al), a(0xFFF6C043, al), a(0xFFA86A00, al)}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(bx, cy, br, paint);
        paint.setShader(null);
        textPaint.setShader(null);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        textPaint.setTextSize(br * 1.05f);
        textPaint.setColor(a(0xFF5A2E00, al));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText("Lv" + lv, bx, cy - (fm.ascent + fm.descent) / 2f, textPaint);

        // name (shrunk to fit) and the caption
        float tx0 = bx + br + bh * 0.2f, tx1 = rect.right - bh * 0.4f;
        float tcx = (tx0 + tx1) / 2f, avail = Math.max(1, tx1 - tx0);
        String nm = name.length() > 0 ? name : "Someone";
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        float ts = bh * 0.34f;
        textPaint.setTextSize(ts);
        while (textPaint.measureText(nm) > avail && ts > bh * 0.18f) {
            ts -= bh * 0.02f;
            textPaint.setTextSize(ts);
        }
        if (textPaint.measureText(nm) > avail) {
            // still too wide at the smallest size: cut with an ellipsis
            int n = textPaint.breakText(nm, true, avail - textPaint.measureText("…"), null);
            nm = nm.substring(0, Math.max(1, n)) + "…";
        }
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(ts * 0.14f);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(a(0xFF2A0E40, al));
        float nameY = cy - bh * 0.04f;
        canvas.drawText(nm, tcx, nameY, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShader(new LinearGradient(0, nameY - ts, 0, nameY,
                new int[]{a(0xFFFFFDE8, al), a(0xFFFFD04A, al)}, null, Shader.TileMode.CLAMP));
        canvas.drawText(nm, tcx, nameY, textPaint);
        textPaint.setShader(null);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(bh * 0.21f);
        textPaint.setColor(a(0xFFFFFFFF, 0.92f * al));
        canvas.drawText("arrived by Lv" + lv + " Rocket", tcx, cy + bh * 0.3f, textPaint);
    }
}
