/*
 * Keeps a fixed pool of N particles as parallel arrays indexed by slot, where a slot is live while
 * its life is above zero. The spawn methods (smoke, spark, glint, speck) each claim a slot through
 * alloc and fill in every array for it. step then advances age and motion for each live slot, and
 * a slot dies once age reaches life. drawSmoke paints only kind 0 through RocketArt.puff, and
 * drawSparks paints the other kinds, so the caller chooses whether smoke sits under or over the
 * sparks.
 */
package com.lannodor.app;

import android.graphics.Canvas;

import java.util.Random;

/**
 * Capped pool of particles: dead slots get recycled, everything is
 * struct-of-arrays float math, so there is no per-frame allocation.
 */
final class RocketPuffs {

    /**
     * Hard cap on live particles; once every slot is live, a new spawn overwrites an existing
     * particle.
     */
    static final int N = 300;

    // kind: 0 smoke puff (drawn radial-soft), 1 spark streak,
    //       2 glint star, 3 drifting speck
    final float[] x = new float[N], y = new float[N];
    final float[] vx = new float[N], vy = new float[N];
    final float[] r = new float[N], gr = new float[N]; // radius start/end
    final float[] life = new float[N], age = new float[N]; // lifetime, elapsed
    final int[] kind = new int[N];
    final int[] tint = new int[N]; // packed argb for puffs/dots

    private int cursor = 0;
    final Random rnd = new Random();

    /**
     * Only life is reset, which marks every slot dead; the other arrays keep stale values until
     * alloc hands the slot out again and the spawn method overwrites them.
     */
    void clear() { for (int i = 0; i < N; i++) life[i] = 0; }

    /**
     * Searches forward from cursor, wrapping around, for the first dead slot and moves cursor just
     * past it. For example, with cursor 298, slot 298 live and slot 299 dead, it returns 299 and
     * cursor becomes 0. If every slot is live, it returns the slot at cursor, so the particle
     * there is cut short.
     */
    private int alloc() {
        for (int k = 0; k < N; k++) {
            int i = (cursor + k) % N;
            if (life[i] <= 0) { cursor = (i + 1) % N; return i; }
        }
        int i = cursor; cursor = (cursor + 1) % N; return i; // all busy: reuse the next slot
    }

    /**
     * Uniform random value in [a, b), taken from the shared rnd.
     */
    float rf(float a, float b) { return a + rnd.nextFloat() * (b - a); }

    /** Smoke puff. */
    void smoke(float px, float py, float size, float drift, float upward, int argb) {
        int i = alloc();
        // Horizontal jitter of ±30% of size, so size 20 spreads puffs over ±6.
        x[i] = px + rf(-size * 0.3f, size * 0.3f);
        y[i] = py;
        float ang = rf(-1f, 1f);
        // The sign of upward sets the direction of both velocities, so a negative upward sends the
        // puff the other way.
        vx[i] = ang * drift * upward;
        vy[i] = rf(0.25f, 0.6f) * upward;
        // Radius grows from r to gr over the puff's life; with size 20 it starts at 7 to 12 and
        // ends at 18 to 30.
        r[i] = rf(0.35f, 0.6f) * size;
        gr[i] = size * rf(0.9f, 1.5f);
        life[i] = rf(0.9f, 1.5f);
        age[i] = 0;
        kind[i] = 0; tint[i] = argb;
    }

    /** Spark streak with gravity. */
    void spark(float px, float py, float vxIn, float vyIn, float size, int argb) {
        int i = alloc();
        x[i] = px; y[i] = py; vx[i] = vxIn; vy[i] = vyIn;
        r[i] = size; gr[i] = 0;
        life[i] = rf(0.4f, 0.9f);
        age[i] = 0;
        kind[i] = 1; tint[i] = argb;
    }

    /** Sparkle glint. */
    void glint(float px, float py, float size) {
        int i = alloc();
        x[i] = px; y[i] = py; vx[i] = 0; vy[i] = 0;
        r[i] = size; gr[i] = 0;
        life[i] = rf(0.5f, 0.9f);
        age[i] = 0;
        kind[i] = 2; tint[i] = 0xFFFFFFFF;
    }

    /** Slowly drifting speck. */
    void speck(float px, float py, float vyIn, float size, int argb) {
        int i = alloc();
        x[i] = px; y[i] = py; vx[i] = rf(-6f, 6f); vy[i] = vyIn;
        r[i] = size; gr[i] = 0;
        life[i] = rf(1.2f, 2.2f);
        age[i] = 0;
        kind[i] = 3; tint[i] = argb;
    }

    void step(float dt, float groundDesignY) {
        for (int i = 0; i < N; i++) {
            if (life[i] <= 0) continue;
            age[i] += dt;
            // On expiry the slot is marked dead before any motion, so it isn't drawn this frame
            // and alloc may reuse it.
            if (age[i] >= life[i]) { life[i] = 0; continue; }
            switch (kind[i]) {
                case 0: // puff: rise, slow, bleed outward
                    x[i] += vx[i] * dt;
                    y[i] += vy[i] * dt;
                    // y grows downward, so y past groundDesignY means below ground; a
                    // groundDesignY of 0 or less turns the clamp off.
                    if (groundDesignY > 0 && y[i] > groundDesignY) {
                        y[i] = groundDesignY; // smoke rolls along the ground
                        // Converts the downward speed into a sideways push in the direction the
                        // puff already travels, then sends it back up at 12% of that speed.
                        vx[i] += (vx[i] >= 0 ? 1 : -1) * Math.abs(vy[i]) * 0.9f;
                        vy[i] = -Math.abs(vy[i]) * 0.12f;
                    }
                    // Per-second damping scaled by dt; at dt = 1/60 it keeps about 98.5% of vx
                    // each frame.
                    vx[i] *= 1 - 0.9f * dt;
                    // Subtracting from vy accelerates the puff toward smaller y, that is, up the
                    // screen.
                    vy[i] *= 1 - 1.2f * dt; vy[i] -= 18f * dt; // lift
                    break;
                case 1: // spark: short fast streak, heavy gravity
                    x[i] += vx[i] * dt; y[i] += vy[i] * dt;
                    // Adds 160 units per second squared toward larger y, so sparks arc downward.
                    vy[i] += 160f * dt;
                    break;
                case 2: // glint: just sits and twinkles
                    break;
                case 3: // speck: plain drift
                    x[i] += vx[i] * dt; y[i] += vy[i] * dt;
                    break;
            }
        }
    }

    void drawSmoke(Canvas c, RocketArt a) {
        for (int i = 0; i < N; i++) {
            if (life[i] <= 0 || kind[i] != 0) continue;
            // f runs from 0 at spawn toward 1 at expiry.
            float f = age[i] / life[i];
            // The square root makes the puff swell fast early and slowly later; at f = 0.25 it is
            // already halfway from r to gr.
            float rad = r[i] + (gr[i] - r[i]) * (float) Math.sqrt(f);
            // Fades in over the first 15% of life, then fades out linearly; at f = 0.5 alpha is
            // 0.5, drawn at 0.45 after the 0.9 factor.
            float alpha = f < 0.15f ? f / 0.15f : (1f - f);
            a.puff(c, x[i], y[i], rad, alpha * 0.9f, tint[i]);
        }
    }

    void drawSparks(Canvas c, RocketArt a) {
        for (int i = 0; i < N; i++) {
            if (life[i] <= 0) continue;
            float f = age[i] / life[i];
            if (kind[i] == 1 || kind[i] == 3) {
                // Streaks and specks shrink to half their radius and fade to zero by expiry.
                a.dot(c, x[i], y[i], r[i] * (1f - f * 0.5f), tint[i], 1f - f);
            } else if (kind[i] == 2) {
                // sin(f·π) is 0 at spawn and expiry and 1 at mid-life, so a glint peaks at full
                // size and opacity halfway through.
                float tw = (float) Math.sin(f * Math.PI);
                a.glint(c, x[i], y[i], r[i] * (0.4f + 0.6f * tw), tw);
            }
        }
    }
}
