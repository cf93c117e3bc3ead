/*
 * Draws a looping preview of one rocket level: a vertical gradient sky, eight fixed stars whose
 * alpha pulses on offset sine phases, and RocketArt's rocket bobbing, tilting and flickering.
 * Every motion is a function of the seconds since construction, measured on the wall clock. The
 * view redraws itself about every 33 ms for as long as it is shown.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small live preview of a rocket level: the vector rocket from
 * {@link RocketArt} over a night-sky gradient with twinkling stars, with
 * a gentle idle bob, a slow tilt and a flickering flame.
 */
final class RocketThumb extends View {

    private final RocketArt art = new RocketArt();
    private final long start = System.currentTimeMillis();
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int level; // 1..5 — which rocket level to show

    RocketThumb(Context c, int level) {
        super(c);
        // Clamps out-of-range levels, so 0 shows level 1 and 9 shows level 5.
        this.level = Math.max(1, Math.min(5, level));
    }

    /** Which rocket level a texture id represents — 0 if it isn't one
     *  (ids look like rk_lvN_entry). */
    static int lvOf(String txId) {
        // The pattern is anchored at both ends, so "rk_lv3_entry" gives 3, while "rk_lv6_entry"
        // and "x_rk_lv3_entry" give 0.
        if (txId == null) return 0;
        Matcher m = Pattern
                .compile("^rk_lv([1-5])_entry$").matcher(txId);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    // Fixed stars (normalised x, y, size).
    private static final float[][] STARS = {
            {0.15f, 0.12f, 1.2f}, {0.82f, 0.08f, 1.0f}, {0.70f, 0.30f, 0.8f},
            {0.22f, 0.42f, 0.9f}, {0.88f, 0.55f, 1.1f}, {0.10f, 0.70f, 0.8f},
            {0.60f, 0.85f, 1.0f}, {0.35f, 0.20f, 0.7f}};

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float t = (System.currentTimeMillis() - start) / 1000f;

        // Night-sky gradient.
        p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF1B0B4A, 0xFF4A1A9A, 0xFF8E3BFF},
                null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);

        // Twinkling stars.
        for (int i = 0; i < STARS.length; i++) {
            // The i·1.7 phase offset keeps the stars from pulsing together; tw swings between 0
            // and 1.
            float tw = 0.5f + 0.5f * (float) Math.sin(t * 3f + i * 1.7f);
            // Alpha runs from 120 to 255 and is shifted into the top byte over a white colour.
            p.setColor(((int) (120 + 135 * tw)) << 24 | 0xFFFFFF);
            // Star radius scales with width plus a 1 px floor; with w = 100, size 1.2 gives 3.16
            // px.
            float sx = STARS[i][0] * w, sy = STARS[i][1] * h, sr = STARS[i][2] * w * 0.018f + 1f;
            c.drawCircle(sx, sy, sr, p);
        }

        // The rocket: build size, a gentle idle bob, and a slow side-to-side tilt.
        float buildSize = Math.min(w / 1.75f, h / 2f);
        // Grows linearly without a cap: 0.35 at t = 0 and 1.25 at t = 1.
        float build = 0.35f + 0.9f * t;
        float bob = (float) Math.sin(t * 2.2f) * h * 0.035f;
        // Saving first and restoring after the draw keeps the tilt from carrying over to the next
        // frame's background.
        int n = c.save();
        // Tilts up to ±4 degrees about a point at the horizontal centre, 45% of the way down.
        c.rotate((float) Math.sin(t * 1.3f) * 4f, w / 2f, h * 0.45f);
        art.use(level);
        art.rocket(c, w / 2f, h * 0.16f + bob, buildSize, build, t,
                1.1f + 0.25f * (float) Math.sin(t * 9f), true);
        c.restoreToCount(n);

        // Redraw at about 30 fps while shown.
        if (isShown()) postInvalidateDelayed(33);
    }
}
