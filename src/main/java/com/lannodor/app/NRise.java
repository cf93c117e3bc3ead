/*
 * Draws PARTICLE_COUNT glyphs that rise from below the view to above it, each swaying and tilting.
 * Per-particle parameters are drawn once from a fixed-seed Random. Each frame's positions come
 * only from those parameters and the seconds since construction, so nothing is updated between
 * frames. onDraw requests the next frame for as long as the view is shown.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * Decorative emoji particles floating up from the bottom with a gentle sway
 * and rotation; keeps redrawing itself while shown.
 */
public class NRise extends View {

    /**
     * These code points are turned into strings once, in the constructor.
     */
    static final int[] GLYPH = {
        0x1F4AC, 0x1F3A4, 0x1F497, 0x1F3A7, 0x2B50,
        0x1F3B2, 0x1F3B5, 0x1F381, 0x1F44D, 0x1F50A
    };
    /**
     * There are more particles than glyphs, so particles 10 to 13 reuse the first four glyphs
     * through i % glyphs.length.
     */
    static final int PARTICLE_COUNT = 14;

    final String[] glyphs = new String[GLYPH.length];
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fraction of the width, from 0.06 to 0.94.
     */
    final float[] x = new float[PARTICLE_COUNT];
    /**
     * Rises per second, from 0.035 to 0.075, so one pass takes roughly 13 to 29 seconds.
     */
    final float[] speed = new float[PARTICLE_COUNT];
    /**
     * Offset in [0,1) that staggers where each particle starts along its rise.
     */
    final float[] phase = new float[PARTICLE_COUNT];
    final float[] size = new float[PARTICLE_COUNT];
    final float[] swayPhase = new float[PARTICLE_COUNT];
    final long startTime = SystemClock.uptimeMillis();

    NRise(Context context) {
        super(context);
        for (int i = 0; i < GLYPH.length; i++) glyphs[i] = new String(Character.toChars(GLYPH[i]));
        // A fixed seed gives every instance the same layout.
        Random random = new Random(7);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            x[i] = 0.06f + random.nextFloat() * 0.88f;
            speed[i] = 0.035f + random.nextFloat() * 0.04f;
            phase[i] = random.nextFloat();
            size[i] = 26f + random.nextFloat() * 22f;
            swayPhase[i] = random.nextFloat() * 6.28f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float time = (SystemClock.uptimeMillis() - startTime) / 1000f;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            float pxSize = NUi.dp(size[i]); // field is DP, canvas is px
            float t = (speed[i] * time + phase[i]) % 1f;
            // At t 0 the glyph sits one size below the bottom, and at t 1 one size above the top,
            // so it enters and leaves fully off screen. With height 1000, a size of 60 and t 0.5,
            // y is 1060 - 1120 * 0.5 = 500.
            float y = height + pxSize - (height + pxSize * 2f) * t;
            float px = x[i] * width + (float) Math.sin(swayPhase[i] + time * 0.9f) * NUi.dp(14f);
            // fades in and out over the rise, peaking at 30% of full alpha
            paint.setAlpha((int) ((float) Math.sin(t * Math.PI) * 76.5f));
            paint.setTextSize(pxSize);
            canvas.save();
            // Tilt runs at a different rate than the sway, and save/restore keeps each rotation
            // from carrying over to the next glyph.
            canvas.rotate((float) Math.sin(swayPhase[i] + time * 0.7f) * 14f, px, y);
            canvas.drawText(glyphs[i % glyphs.length], px, y, paint);
            canvas.restore();
        }
        // Frames keep being requested only while the view is shown. Once it is hidden the loop
        // stops until something draws it again.
        if (isShown()) postInvalidateOnAnimation();
    }
}
