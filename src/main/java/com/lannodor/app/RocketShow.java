/*
 * Draws one frame of a timed rocket launch show onto an Android Canvas from a stage time running
 * from 0 to END seconds. draw() is the single entry point: it picks the rocket's pose for the
 * current time window, feeds exhaust sparks and smoke into the particle system, and paints layers
 * back to front. Those layers are the backdrop, the glow and streaks, the rings, the smoke, the
 * rocket, the sparks, the gift boxes, the firework, the opening star and the countdown. begin()
 * must run before the first draw because it seeds the streaks and resets the per-show flags. cue()
 * is a stateless helper that maps a time step to a sound cue name.
 */
package com.lannodor.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Random;

/**
 * RocketShow — the launch show on the canvas. The rocket itself and the puffs/dots
 * come from {@link RocketArt}; this draws the staged motion, the exhaust sparks and
 * smoke, shockwave rings, speed streaks, gift boxes, the firework and the countdown.
 * Driven by a stage time in seconds from 0 to {@link #END}; all motion is scaled by
 * the frame time dt (seconds).
 */
final class RocketShow {

    /** Timeline marks in seconds: countdown start, lift-off and end of the show. */
    static final float LIFT = 10.0f, END = 12.8f, COUNT0 = 1.0f;

    /**
     * Supplies the palette (pal.glow, pal.flame) and the rocket, puff and dot drawing; draw()
     * calls use(lv) every frame before anything reads the palette.
     */
    final RocketArt art = new RocketArt();
    /**
     * Particle store: spark() and smoke() add particles, step() advances them, and
     * drawSmoke()/drawSparks() paint them; its rf() and rnd also serve as random sources here.
     */
    final RocketPuffs fx = new RocketPuffs();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Fixed seed, and begin() never resets it, so the streak and box layouts depend on how many
     * values earlier shows have drawn from it.
     */
    private final Random rnd = new Random(5);

    // level / round
    int lv = 1;
    int round = 1;
    /**
     * Spin angle handed to the rocket art; it is accumulated per frame, so a new spin rate changes
     * how fast it turns without jumping the angle.
     */
    private float yaw = 0f;        // spin, integrated so spin-rate changes don't jump
    /**
     * Fractional emission counters: each frame adds rate × dt, and every whole unit emits one
     * particle, so low rates still emit every few frames.
     */
    private float sparkAcc = 0f, smokeAcc = 0f;

    // speed streaks (sky effect in flight)
    private static final int NSTREAK = 40;
    /**
     * Per-streak x, head y, length and fall speed in px/s, all seeded in begin() relative to the
     * current size.
     */
    private final float[] stX = new float[NSTREAK], stY = new float[NSTREAK],
            stLen = new float[NSTREAK], stV = new float[NSTREAK];
    // gift boxes thrown up from below the screen
    private static final int NBOX = 22;
    /**
     * Per-box position, velocity, rotation and spin in degrees and degrees/s, and size, filled
     * once when boxes() first passes 9.8 s.
     */
    private final float[] bx = new float[NBOX], by = new float[NBOX], bvx = new float[NBOX],
            bvy = new float[NBOX], rot = new float[NBOX], rotv = new float[NBOX],
            sz = new float[NBOX];
    private final int[] kind = new int[NBOX];
    /**
     * One-shot guards so the box throw and the firework spark burst each happen once per begin().
     */
    private boolean boxesOn = false, burst = false;
    /**
     * Width the streaks were seeded for; draw() compares it against the live width to detect a
     * resize.
     */
    private float initW = 0f;

    /**
     * Clamps the level to 1..5 and clears all per-show state, so it can be called again to restart
     * a show or reseed after a resize.
     */
    void begin(int level, int round, float w, float h) {
        lv = Math.max(1, Math.min(5, level));
        this.round = round;
        fx.clear();
        yaw = 0f; sparkAcc = 0f; smokeAcc = 0f;
        boxesOn = false; burst = false;
        initW = w;
        for (int i = 0; i < NSTREAK; i++) {
            stX[i] = rnd.nextFloat() * w;
            stY[i] = rnd.nextFloat() * h;
            stLen[i] = (0.15f + rnd.nextFloat() * 0.35f) * h;
            stV[i] = (1.6f + rnd.nextFloat() * 1.8f) * h;
        }
    }

    // ---- colours / easing ----------------------------------------------------

    private static int a(int c, float al) {
        // Scales the colour's existing alpha rather than replacing it, e.g. alpha 0xE6 (230) with
        // al 0.5 gives 115; al is clamped to [0,1].
        int aa = (int) (((c >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, al)));
        return (aa << 24) | (c & 0xFFFFFF);
    }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
    /**
     * Sets opaque white under the shader so the gradient's own alpha decides coverage; callers
     * reset the shader to null afterwards.
     */
    private void shader(Shader s) { paint.setColor(0xFFFFFFFF); paint.setShader(s); }

    // ---- public draw ---------------------------------------------------------

    /** The level chosen for this show, normalized to [0,1]. */
    float power() { return (lv - 1) / 4f; }

    /** Cue name for a timeline mark crossed between prevT and curT, or "". */
    static String cue(float prevT, float curT) {
        // Checks the marks in a fixed order and returns only the first one crossed, so a step
        // spanning several marks reports the earliest. Ticks fall at 1 through 8 s and "go" at 9
        // s.
        if (prevT < 0 && curT >= 0) return "sparkle";
        if (prevT < 0.4f && curT >= 0.4f) return "whoosh";
        for (int i = 0; i < 9; i++) {
            float v = COUNT0 + i;
            if (prevT < v && curT >= v) return i == 8 ? "go" : "tick";
        }
        if ((prevT < 3 && curT >= 3) || (prevT < 3.8f && curT >= 3.8f)) return "ring";
        if (prevT < 4.5f && curT >= 4.5f) return "rumble";
        if (prevT < LIFT && curT >= LIFT) return "launch";
        if (prevT < LIFT + 1 && curT >= LIFT + 1) return "boom";
        return "";
    }

    /**
     * dt is clamped to [0, 0.05] s, so a long stall moves particles, streaks and boxes at most 50
     * ms' worth in one frame.
     */
    void draw(Canvas canvas, float w, float h, float stageT, float dt) {
        dt = Math.max(0, Math.min(0.05f, dt));
        // A width change of more than 2 px reruns begin(), which also clears particles and the box
        // and burst flags.
        if (Math.abs(w - initW) > 2f) begin(lv, round, w, h); // size changed: re-seed
        art.use(lv);
        float power = power();

        // screen shake: only at higher power, from 4.5 s until shortly after lift-off
        float shake = 0;
        // power is above 0.4 only for level 3 and up. At level 5 with w = 1000 this gives (1 −
        // 0.4) × 1000 × 0.012 = 7.2 px, or 11.52 px after 8 s.
        if (stageT > 4.5f && stageT < 11.2f) {
            shake = Math.max(0, power - 0.4f) * w * 0.012f * (stageT > 8 ? 1.6f : 1f);
        }
        // Everything up to the restore is drawn inside the shake translation; the countdown is
        // drawn after the restore, so it stays still.
        int save = canvas.save();
        if (shake > 0) {
            canvas.translate(jitter(stageT, shake, 1f), jitter(stageT, shake * 0.8f, 7f));
        }

        int pal = art.pal.glow;
        // Global fade-out over the last 1.4 s, e.g. at 12.1 s (12.8 − 12.1) / 1.4 = 0.5.
        float figured = stageT > END - 1.4f ? clamp((END - stageT) / 1.4f, 0, 1) : 1f;

        // backdrop dimming fades in at the start; the glow aura fades in at 4.5 s and out after lift-off
        float warm = clamp(stageT / 0.35f, 0, 1);
        // Ramps 0→1 between 4.5 and 5.5 s, holds until LIFT + 0.8, then falls to 0 by LIFT + 2.0.
        float duskA;
        if (stageT < 4.5f) duskA = 0;
        else if (stageT < 5.5f) duskA = stageT - 4.5f;
        else if (stageT < LIFT + 0.8f) duskA = 1;
        else duskA = clamp(1 - (stageT - LIFT - 0.8f) / 1.2f, 0, 1);

        // backdrop, then the glow aura and speed streaks
        paint.setShader(null);
        paint.setColor(a(0xE6080418, warm * figured * 0.85f));
        canvas.drawRect(0, 0, w, h, paint);
        if (duskA > 0) {
            shader(new RadialGradient(w / 2f, h * 0.5f, Math.max(w, h) * 0.75f,
                    new int[]{a(pal, 0.55f * duskA * figured), a(pal, 0.22f * duskA * figured),
                            a(pal, 0.05f * duskA * figured)}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
            streaks(canvas, w, h, dt, duskA * figured, pal);
        }

        // rocket geometry along the arc
        float size = Math.min(w * 0.7f, h * 0.36f);
        float arcX, arcY, lean, sc, flame, spinRate, shks, tdy;
        float priceY = h * 0.3f, cx = w / 2f;
        // Before 0.4 s the rocket is parked off-screen at (−w, h) and the body is not drawn; the
        // stage values only matter once the later windows start.
        if (stageT < 0.4f) {
            arcX = -w; arcY = h; lean = 40; sc = 0.2f; flame = 1.3f; spinRate = 1.2f; shks = 0; tdy = 0;
        } else if (stageT < 1.6f) { // fly in from the lower left
            // Each window ends where the next begins: the fly-in finishes at scale 1.25, lean 8°
            // and 0.15·size above priceY, which are exactly the settle phase's starting values.
            float pr = easeOut((stageT - 0.4f) / 1.2f);
            float startX = w * 0.18f, groundY = h * 0.7f;
            arcX = startX + (cx - startX) * pr;
            arcY = groundY + (priceY - size * 0.15f - groundY) * pr;
            shks = jitter(stageT, 0.003f * w * (power * 2 + 1), 0); tdy = 0;
            lean = (1 - pr) * 40 + pr * 8; sc = 0.22f + pr * 1.03f; flame = 1.8f + power * 0.5f; spinRate = 2.4f;
        } else if (stageT < 2.4f) { // settle upright
            // Smoothstep takes the scale 1.25→1, the lean 8°→0 and the height up to priceY.
            float pr = ease((stageT - 1.6f) / 0.8f);
            arcX = cx; lean = (1 - pr) * 8; sc = 1.25f - pr * 0.25f; flame = 1.3f; spinRate = 1.2f;
            arcY = priceY - size * 0.15f * (1 - pr); shks = 0; tdy = 0;
        } else if (stageT < LIFT) { // hover and rumble through the countdown
            // Bobs by ±3% of size. The shake multiplier is 0.6 before 4.5 s, 1 until 8 s, then
            // rises linearly to 2.2 at 10 s.
            arcX = cx; arcY = priceY + (float) Math.sin(2.6f * stageT) * size * 0.03f;
            float amp = (0.0075f * power + 0.0025f) * w
                    * (stageT < 4.5f ? 0.6f : stageT < 8 ? 1f : clamp((stageT - 8) / 2, 0, 1) * 1.2f + 1f);
            shks = jitter(stageT, amp, 0); tdy = jitter(stageT, amp * 0.6f, 3.3f);
            lean = 0; sc = 1; flame = 1.3f + clamp((stageT - 4.5f) / 3f, 0, 1) * 1.2f + power * 0.6f;
            spinRate = (stageT > 4.5f ? 1.8f : 1.2f) * (1 + power * 0.5f);
        } else { // lift-off
            // Quadratic climb: at pr = 1 (11.1 s) the rocket is h + 2·size above priceY, well past
            // the top edge.
            float pr = (stageT - LIFT) / 1.1f;
            arcX = cx; arcY = priceY - pr * pr * (h + size * 2);
            shks = jitter(stageT, (0.01f * power + 0.004f) * w * Math.max(0, 1 - pr), 0); tdy = 0;
            lean = 0; sc = 1 + pr * 0.2f; flame = 3.4f + power * 0.8f; spinRate = 4.0f + power * 2.0f;
        }
        // The 1.35 factor is a constant gain on every stage's spin rate.
        yaw += spinRate * dt * 1.35f;

        // shockwave rings below the rocket
        float ringCY = priceY + size * 1.05f;
        // Each ring lives 1.4 s after its start time; levels 3 and 5 add a third and a fourth
        // ring.
        ring(canvas, arcX, ringCY, w, stageT - 3.0f);
        ring(canvas, arcX, ringCY, w, stageT - 3.8f);
        if (lv >= 3) ring(canvas, arcX, ringCY, w, stageT - 4.6f);
        if (lv >= 5) ring(canvas, arcX, ringCY, w, stageT - 5.4f);

        // ---- exhaust: sparks out of the nozzle, smoke puffs behind it -----------
        float rs = size * sc;
        // Emission rate is highest during the fly-in and after lift-off, scaled by up to 1.8× at
        // full power, e.g. 45 × 0.05 × 1.8 ≈ 4 sparks per 50 ms frame at level 5 while hovering.
        sparkAcc += (stageT < 1.6f ? 120f : stageT < LIFT ? 45f : 140f) * dt * (power * 0.8f + 1);
        float rocketX = arcX + shks;
        // The nozzle sits 1.05·rs below the body, shifted sideways by sin(lean) so it follows the
        // tilt.
        float nozzleX = rocketX - (float) Math.sin(Math.toRadians(lean)) * rs * 1.05f;
        float rocketY = arcY + tdy;
        float nozzleY = rocketY + 1.05f * rs;
        while (sparkAcc >= 1f) {
            sparkAcc -= 1f;
            // Outside 0.4–11.2 s the loop stops emitting; during the fly-in the sparks get an
            // extra leftward push of 1.5·rs.
            if (stageT < 0.4f || stageT > 11.2f) continue;
            fx.spark(nozzleX + fx.rf(-rs * 0.08f, rs * 0.08f), nozzleY,
                    fx.rf(-rs * 0.6f, rs * 0.6f) - (stageT < 1.6f ? 1.5f * rs : 0),
                    fx.rf(rs * 0.4f, rs * 1.6f), rs * fx.rf(0.01f, 0.022f), art.pal.flame);
        }
        // Smoke rate grows up to 4× with power.
        smokeAcc += (stageT < 1.6f ? 10f : stageT < LIFT ? 16f : 40f) * dt * (3 * power + 1);
        while (smokeAcc >= 1f) {
            smokeAcc -= 1f;
            if (stageT < 1f || stageT > 11f) continue;
            float smokeSize = (power * 0.14f + 0.16f) * rs * fx.rf(0.8f, 1.3f);
            float smokeReach = rs * (power * 2.8f + 3.2f);
            fx.smoke(nozzleX, nozzleY + rs * 0.3f * flame, smokeSize, power * 0.5f + 1, smokeReach, pal);
            // Chance of a side puff runs from 50% at level 1 to 90% at level 5.
            if (fx.rnd.nextFloat() < power * 0.4f + 0.5f) {
                // an extra puff off to one side
                float side = fx.rnd.nextBoolean() ? 1f : -1f;
                fx.smoke(nozzleX + side * rs * fx.rf(0.3f, 0.5f), 0.85f * rs + rocketY + 0.25f * rs * flame,
                        smokeSize * 0.7f, 1.2f, smokeReach * 0.9f, pal);
            }
        }
        // Particles are stepped once per frame here. Smoke is painted before the body so it sits
        // behind the rocket, and sparks are painted after it so they sit in front.
        fx.step(dt, 0);
        fx.drawSmoke(canvas, art);

        // soft backlight behind the body, then the body itself; hidden before the intro and once off-screen
        if (arcY > -rs * 1.6f && stageT >= 0.4f) {
            // The body is skipped once arcY is more than 1.6·rs above the top edge.
            float glowY = arcY + rs * 0.5f, glowR = rs * 0.9f;
            shader(new RadialGradient(arcX, glowY, glowR,
                    new int[]{a(pal, 0.35f), a(pal, 0.1f), a(pal, 0)}, new float[]{0, 0.55f, 1},
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(arcX, glowY, glowR, paint); paint.setShader(null);
            int s2 = canvas.save();
            // Lean and wobble both pivot on the glow centre, so the backlight stays behind the
            // tilted body.
            canvas.rotate(lean, arcX, glowY);
            // Wobble of up to 1.2° at full power, applied only while hovering (2.4 s to LIFT).
            canvas.rotate(jitter(stageT, power * 1.2f * ((stageT > 2.4f && stageT < LIFT) ? 1 : 0), 5), arcX, glowY);
            art.rocket(canvas, rocketX, rocketY, rs, yaw, stageT, flame, true);
            canvas.restoreToCount(s2);
        }

        fx.drawSparks(canvas, art);

        // gift boxes and the closing firework
        boxes(canvas, w, h, stageT, dt);
        // The firework radius and alpha are computed from the time since 11 s, and it stops
        // drawing at 12.6 s.
        if (stageT >= 11 && stageT < 12.6f) {
            firework(canvas, cx, h * 0.42f, Math.min(w, h) * 0.42f, stageT - 11);
        }
        // Fires once per show: 70 sparks in random directions with an upward bias of 0.2·speed,
        // every third one using the first of the two colours.
        if (stageT >= 11 && !burst) {
            burst = true;
            for (int i = 0; i < 70; i++) {
                double ang = rnd.nextFloat() * Math.PI * 2;
                float sp = Math.min(w, h) * (0.4f + rnd.nextFloat() * 0.9f);
                fx.spark(cx, h * 0.42f, (float) Math.cos(ang) * sp,
                        (float) Math.sin(ang) * sp - sp * 0.2f, Math.min(w, h) * (0.006f + rnd.nextFloat() * 0.01f),
                        i % 3 == 0 ? 0xFFFFFFFF : 0xFFFFD36B);
            }
        }

        // opening star flash
        if (stageT < 0.75f) {
            float fT = stageT / 0.75f;
            // sin(min(1, 1.3·fT)·π) peaks near fT ≈ 0.38 (about 0.29 s) and reaches 0 at fT ≈
            // 0.77. From then on star() returns early, so the flash ends before 0.6 s.
            star(canvas, w * 0.5f, h * 0.58f, Math.min(w, h) * 0.32f * (0.3f + (float) Math.sin(Math.min(1, fT * 1.3f) * Math.PI)),
                    (float) Math.sin(Math.min(1, fT * 1.3f) * Math.PI), fT * 40);
        }
        // Restores the state saved before the shake translation.
        canvas.restoreToCount(save);
        if (stageT >= 0.7f && stageT < LIFT + 0.4f) countdown(canvas, w, h, stageT);
    }

    // ---- speed streaks -------------------------------------------------------

    private void streaks(Canvas canvas, float w, float h, float dt, float a, int pal) {
        paint.setShader(null); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < NSTREAK; i++) {
            // Heads fall at stV × (1 + 0.8·power) px/s.
            stY[i] += stV[i] * dt * (1 + power() * 0.8f);
            // Once the tail passes the bottom, the streak restarts up to 0.3·h above the top at a
            // new x.
            if (stY[i] - stLen[i] > h) { stY[i] = -rnd.nextFloat() * h * 0.3f; stX[i] = rnd.nextFloat() * w; }
            // Every fifth streak is drawn wider than the rest.
            float lw = (i % 5 == 0 ? 0.012f : 0.005f) * w;
            shader(new LinearGradient(0, stY[i] - stLen[i], 0, stY[i],
                    new int[]{a(pal, 0), a(0xFFFFFFFF, 0.85f * a), a(pal, 0.2f * a)},
                    new float[]{0, 0.8f, 1}, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(lw);
            canvas.drawLine(stX[i], stY[i] - stLen[i], stX[i], stY[i], paint);
        }
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        for (int side = 0; side < 2; side++) { // soft light bars at both edges
            float cxs = side == 0 ? w * 0.08f : w * 0.92f;
            shader(new LinearGradient(cxs - w * 0.07f, 0, cxs + w * 0.07f, 0,
                    new int[]{a(pal, 0), a(0xFFFFFFFF, 0.55f * a), a(pal, 0)}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(cxs - w * 0.07f, 0, cxs + w * 0.07f, h, paint);
        }
        paint.setShader(null);
    }

    // ---- energy rings --------------------------------------------------------

    private void ring(Canvas canvas, float cx, float cy, float w, float localT) {
        // Outside its 1.4 s life a ring draws nothing, so calls with negative localT are harmless.
        if (localT < 0 || localT > 1.4f) return;
        // Radius eases from 0.18w out to 0.78w; the vertical radius is 26% of it, giving a flat
        // ellipse.
        float t = localT / 1.4f, rr = w * (0.18f + easeOut(t) * 0.6f), ry = rr * 0.26f;
        float fade = 1 - t;
        // a flattened ellipse of puffs; the lower half is brighter
        for (int s = 0; s < 72; s++) {
            double ant = s * Math.PI * 2 / 72;
            float ax = cx + (float) Math.cos(ant) * rr, ay = cy + (float) Math.sin(ant) * ry;
            // With y pointing down, sin(ant) > 0 is the lower half, drawn at full strength; the
            // upper half is drawn at 65%.
            art.puff(canvas, ax, ay, w * (0.045f + t * 0.035f), fade * (Math.sin(ant) > 0 ? 1f : 0.65f), 0xFFFFFFFF);
        }
    }

    // ---- gift boxes ----------------------------------------------------------

    private void boxes(Canvas canvas, float w, float h, float stageT, float dt) {
        // Boxes start 5–30% below the bottom edge with an upward speed of 0.9–1.6·h/s.
        if (stageT >= 9.8f && !boxesOn) {
            boxesOn = true;
            for (int i = 0; i < NBOX; i++) {
                bx[i] = (0.05f + rnd.nextFloat() * 0.9f) * w;
                by[i] = (1.05f + rnd.nextFloat() * 0.25f) * h;
                bvx[i] = (rnd.nextFloat() - 0.5f) * w * 0.5f;
                // With gravity at 1.1·h/s², a box launched at 1.2·h/s peaks about 1.09 s later,
                // about 0.65·h higher.
                bvy[i] = -h * (0.9f + rnd.nextFloat() * 0.7f);
                rot[i] = rnd.nextFloat() * 360; rotv[i] = (rnd.nextFloat() - 0.5f) * 300;
                sz[i] = (0.07f + rnd.nextFloat() * 0.08f) * w;
                kind[i] = i % 3;
            }
        }
        // Boxes are moved and drawn only until 12.2 s, fading out over the last 0.8 s.
        if (boxesOn && stageT <= 12.2f) {
            float fade = stageT > 11.4f ? clamp((12.2f - stageT) / 0.8f, 0, 1) : 1f;
            for (int i = 0; i < NBOX; i++) {
                // Plain Euler steps: the position uses the old velocity, then gravity is added.
                bx[i] += bvx[i] * dt; by[i] += bvy[i] * dt; bvy[i] += h * 1.1f * dt; rot[i] += rotv[i] * dt;
                box(canvas, bx[i], by[i], sz[i], rot[i], kind[i], fade);
            }
        }
    }

    private void box(Canvas canvas, float x, float y, float s, float r, int kind, float a) {
        int save = canvas.save(); canvas.rotate(r, x, y);
        // kind (i % 3) picks one of three ribbon and body colour pairs.
        int ribbon = kind == 0 ? 0xFFFF8FB8 : kind == 1 ? 0xFFFFD36B : 0xFFFFF4F8;
        int body = kind == 0 ? 0xFFE8457E : kind == 1 ? 0xFFD98A1A : 0xFFF2B8CF;
        paint.setShader(null);
        float bw = s, bh = s;
        rect.set(x - bw / 2, y - bh / 2, x + bw / 2, y + bh / 2);
        paint.setColor(a(body, a)); canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, paint);
        // diagonal stripes clipped to the box
        int sc = canvas.save(); canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
        paint.setColor(a(ribbon, a));
        // Seven slanted bands spaced 0.3·s apart, each longer than the box, so the clip keeps only
        // the part inside it.
        for (int cc = -3; cc < 4; cc++) {
            path.reset();
            float sx = x - s + cc * s * 0.3f;
            float ex = x + s + cc * s * 0.3f;
            path.moveTo(sx, y + s); path.lineTo(sx + s * 0.14f, y + s);
            path.lineTo(ex + s * 0.14f, y - s);
            path.lineTo(ex, y - s); path.close();
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(sc);
        // ribbon cross and bow
        paint.setColor(a(kind == 1 ? 0xFFE8457E : 0xFFFFC93A, a));
        canvas.drawRect(x - s * 0.08f, y - s / 2, x + s * 0.08f, y + s / 2, paint);
        canvas.drawRect(x - s / 2, y - s * 0.08f, x + s / 2, y + s * 0.08f, paint);
        // The two bow ovals span y − 0.72s to y − 0.46s and so straddle the top edge at y − 0.5s.
        rect.set(x - s * 0.3f, y - s * 0.72f, x, y - s * 0.46f); canvas.drawOval(rect, paint);
        rect.set(x, y - s * 0.72f, x + s * 0.3f, y - s * 0.46f); canvas.drawOval(rect, paint);
        canvas.restoreToCount(save);
    }

    // ---- firework ------------------------------------------------------------

    private void firework(Canvas canvas, float cx, float cy, float max, float localT) {
        // The radius reaches max within 0.5 s, while the alpha fades over 1.6 s.
        float t = clamp(localT / 1.6f, 0, 1), r = max * easeOut(Math.min(1, localT / 0.5f)), al = 1 - t;
        // The radius is kept at least 1 because RadialGradient rejects a radius of zero, which r
        // is at localT = 0.
        shader(new RadialGradient(cx, cy, Math.max(1, r), new int[]{
                a(0xFFFFFFFF, al), a(0xFFFFF1B0, 0.7f * al), a(0xFFFFB020, 0.25f * al), 0x00FFB020}, new float[]{0, 0.25f, 0.6f, 1}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, Math.max(1, r), paint); paint.setShader(null);
        // 36 evenly spaced dots ride just inside the growing edge.
        for (int i = 0; i < 36; i++) {
            double ang = i * Math.PI * 2 / 36;
            art.dot(canvas, cx + (float) Math.cos(ang) * r * 0.92f, cy + (float) Math.sin(ang) * r * 0.92f,
                    max * 0.06f, 0xFFFFD36B, al);
        }
    }

    // ---- opening star and countdown -----------------------------------------

    private void star(Canvas canvas, float cx, float cy, float r, float a, float rot) {
        // Below 1% alpha nothing is drawn.
        if (a <= 0.01f) return;
        shader(new RadialGradient(cx, cy, r * 0.75f, new int[]{a(0xFFFFFFFF, a), a(0xFFBFD4FF, 0.5f * a), 0x00BFD4FF},
                new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP)); canvas.drawCircle(cx, cy, r * 0.75f, paint);
        paint.setShader(null); int s = canvas.save(); canvas.rotate(rot, cx, cy);
        paint.setColor(a(0xFFFFFFFF, a)); float k = r * 0.12f;
        // An eight-point outline alternating between tips at r and inner corners at 0.12·r gives a
        // four-pointed star.
        path.reset(); path.moveTo(cx, cy - r); path.lineTo(cx + k, cy - k); path.lineTo(cx + r, cy);
        path.lineTo(cx + k, cy + k); path.lineTo(cx, cy + r); path.lineTo(cx - k, cy + k);
        path.lineTo(cx - r, cy); path.lineTo(cx - k, cy - k); path.close(); canvas.drawPath(path, paint);
        canvas.restoreToCount(s);
    }

    private void countdown(Canvas canvas, float w, float h, float stageT) {
        // Counts 9 at 1.0 s down to 1 at 9.x s; at LIFT the raw value 0 is clamped to 1 for the
        // last 0.4 s of fade.
        int num = Math.max(1, Math.min(9, 9 - (int) Math.floor(stageT - COUNT0)));
        float t = stageT - COUNT0 - (float) Math.floor(stageT - COUNT0);
        // Fades in over 0.7–1.0 s and out over LIFT to LIFT + 0.4.
        float ca = 1f * clamp((stageT - 0.7f) / 0.3f, 0, 1) * (stageT > LIFT ? clamp((LIFT + 0.4f - stageT) / 0.4f, 0, 1) : 1f);
        // t is the fraction of the current second, so the number starts each tick at 1.25× scale
        // and is back near 1.1× after 0.1 s.
        float bump = 1 + (float) Math.exp(-t * 9) * 0.25f;
        float cx = w / 2, cy = h * 0.10f, cs = Math.min(w, h) * 0.11f;
        // gold laurel leaves on both sides of the number
        int[] gold = {a(0xFFFFF6C2, ca), a(0xFFF6C043, ca), a(0xFFA86A00, ca)};
        // i = −1 and 1 mirror seven leaves per side, placed from 100° to 232° around the number.
        for (int i = -1; i <= 1; i += 2) {
            for (int p = 0; p < 7; p++) {
                double ang = Math.toRadians(p * 22 + 100);
                float wx = cx + (float) Math.cos(ang) * i * -cs * 1.05f, wy = cy + (float) Math.sin(ang) * cs * 1.05f;
                int s = canvas.save(); canvas.rotate(i * (p * 22 + 10), wx, wy);
                rect.set(wx - cs * 0.13f, wy - cs * 0.3f, wx + cs * 0.13f, wy + cs * 0.3f);
                shader(new LinearGradient(wx - cs * 0.13f, wy - cs * 0.3f, wx + cs * 0.13f, wy + cs * 0.3f, gold, null, Shader.TileMode.CLAMP));
                canvas.drawOval(rect, paint); canvas.restoreToCount(s);
            }
        }
        paint.setShader(null);
        // gold crown above the number
        float crownW = cs * 0.7f, crownH = cs * 0.42f, crownTop = cy - cs * 1.35f;
        // The crown outline runs base, shoulders, notches and a single centre peak.
        float baseY = crownTop + crownH, shoulderY = crownTop + 0.2f * crownH, notchY = crownH * 0.55f + crownTop;
        path.reset(); path.moveTo(cx - crownW / 2, baseY); path.lineTo(cx - crownW / 2, shoulderY);
        path.lineTo(cx - crownW / 4, notchY); path.lineTo(cx, crownTop); path.lineTo(cx + crownW / 4, notchY);
        path.lineTo(cx + crownW / 2, shoulderY); path.lineTo(cx + crownW / 2, baseY); path.close();
        shader(new LinearGradient(0, crownTop, 0, baseY, gold, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        // soft glow behind the number
        shader(new RadialGradient(cx, cy, cs * 1.4f, new int[]{a(0xAAFFD36B, 0.7f * ca), a(0x00FFD36B, 0)},
                null, Shader.TileMode.CLAMP)); canvas.drawCircle(cx, cy, cs * 1.4f, paint); paint.setShader(null);
        // the number: dark outline, then a gold gradient fill; it pops on each tick
        int s2 = canvas.save(); canvas.scale(bump, bump, cx, cy);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        textPaint.setTextSize(cs * 1.9f); textPaint.setShader(null);
        textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeWidth(cs * 0.16f); textPaint.setStrokeJoin(Paint.Join.ROUND);
        // The text is drawn twice: a dark stroke first, then a gradient fill over it, with the
        // baseline shifted 0.66·cs down to centre the digit.
        textPaint.setColor(a(0xFF5A2E00, ca)); canvas.drawText(String.valueOf(num), cx, cy + cs * 0.66f, textPaint);
        textPaint.setStyle(Paint.Style.FILL); textPaint.setColor(0xFFFFFFFF);
        textPaint.setShader(new LinearGradient(0, cy - cs * 0.7f, 0, cy + cs * 0.7f, new int[]{a(0xFFFFFDE8, ca), a(0xFFFFD04A, ca), a(0xFFC77A00, ca)}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
        canvas.drawText(String.valueOf(num), cx, cy + cs * 0.66f, textPaint); textPaint.setShader(null);
        canvas.restoreToCount(s2);
    }

    // ---- easing / jitter helpers ---------------------------------------------

    private static float ease(float t) { t = clamp(t, 0, 1); return t * t * (3 - 2 * t); }
    /**
     * Cubic ease-out, 1 − (1 − t)³, clamped to [0,1]; ease above is smoothstep.
     */
    private static float easeOut(float t) { t = 1 - clamp(t, 0, 1); return 1 - t * t * t; }
    /**
     * Deterministic shake built from three sines with weights 0.6/0.3/0.1, so |result| ≤ amp and
     * the same t always gives the same offset; seed decorrelates the axes.
     */
    private static float jitter(float t, float amp, float seed) {
        return amp * ((float) Math.sin(t * 71 + seed) * 0.6f + (float) Math.sin(t * 113 + seed * 2.3f) * 0.3f
                + (float) Math.sin(t * 197 + seed * 4.1f) * 0.1f);
    }
}
