/*
 * Draws rockets and scenery onto an Android Canvas from paths and gradient shaders alone. Static
 * tables hold five palettes and five designs; use() copies one into the shared des and pal fields,
 * and rocket() then draws wings, fins, boosters, flame, nozzle and hull. It orders them by the
 * cosine of each part's angle to the viewer, so a roll angle gives depth: parts facing away are
 * drawn first and the hull covers them. All drawing goes through one Paint and a few reused Path
 * and RectF fields, so each method resets what it builds and clears the shader when done, and
 * calls on one instance must not overlap. The scenery methods (pad, beam, planet, hills, glint,
 * puff, dot) are independent calls that share the same Paint.
 */
package com.lannodor.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.HashMap;

/**
 * Vector renderer for the rockets and scenery: five designs, side boosters and animated
 * flames, all drawn from paths and gradients.
 */
final class RocketArt {

    /** A rocket palette. */
    static final class Pal {
        /**
         * Hull colors: the light, mid and dark stops of the top-to-bottom ramp on the main hull
         * and booster tubes; bodyDk also tints the shadow strip under each band.
         */
        final int body, bodyDk, bodyLt;
        /**
         * Ramp for kind-0 bands and for the shield plate.
         */
        final int band, bandDk, bandLt;
        /**
         * metalDk feeds the steel fins of the first palette; flame, core and glow color the
         * exhaust and nozzle mouth; gem colors emblem gems and kind-4 gem bands.
         */
        final int metal, metalDk, flame, core, gem, glow;

        Pal(int body, int bodyDk, int bodyLt,
            int band, int bandDk, int bandLt,
            int metal, int metalDk, int flame, int core, int gem, int glow) {
            this.body = body; this.bodyDk = bodyDk; this.bodyLt = bodyLt;
            this.band = band; this.bandDk = bandDk; this.bandLt = bandLt;
            this.metal = metal; this.metalDk = metalDk; this.flame = flame;
            this.core = core; this.gem = gem; this.glow = glow;
        }
    }

    /**
     * Indexed by design number minus one. fin() and wing() compare palette identity against
     * PALS[0], PALS[2] and PALS[3], so reordering this array changes fin and wing colors too.
     */
    static final Pal[] PALS = new Pal[] {
        new Pal(0xFFEE8E2E, 0xFF8C4A0E, 0xFFFFC98A, 0xFF62C22C, 0xFF2C6A10, 0xFFC4F58A,
                0xFFE6ECF5, 0xFF6F7A8C, 0xFF7CFFB8, 0xFFF0FFF6, 0xFF27D86A, 0xFF66FFB0),
        new Pal(0xFFF2B83D, 0xFF8E5C0C, 0xFFFFEAA8, 0xFF3D8FF2, 0xFF1A4594, 0xFFB0D8FF,
                0xFFFFE08A, 0xFF9A6A10, 0xFFCFEAFF, 0xFFFFFFFF, 0xFFE8F6FF, 0xFFAFDBFF),
        new Pal(0xFFF2B83D, 0xFF8E5C0C, 0xFFFFEAA8, 0xFFF46CCB, 0xFF9A2A80, 0xFFFFC4EE,
                0xFFFFE08A, 0xFF9A6A10, 0xFFFF9ADF, 0xFFFFF0FA, 0xFFFF5FC2, 0xFFFF8FD8),
        new Pal(0xFFE3262F, 0xFF6E0710, 0xFFFF9090, 0xFFEDF1F7, 0xFF8C95A5, 0xFFFFFFFF,
                0xFFFFE08A, 0xFF9A6A10, 0xFFFF9A8A, 0xFFFFF2EE, 0xFFFF6A3A, 0xFFFF8A80),
        new Pal(0xFFF5B633, 0xFF8A5600, 0xFFFFF0B0, 0xFFD9962A, 0xFF7A4A00, 0xFFFFE6A0,
                0xFFFFE08A, 0xFF9A6A10, 0xFFFFD66B, 0xFFFFFBEA, 0xFFFFFFFF, 0xFFFFD66B),
    };

    /** One rocket design: palette, bands, emblem and booster layout. */
    static final class Design {
        /**
         * Copied into the shared pal field by use().
         */
        final Pal pal;
        /**
         * When set, kind-0 bands get a sine wave along their edges; mainBody and booster pick the
         * amplitude.
         */
        final boolean wavy;
        /**
         * Positions are fractions of rocket length, nose 0 to base 1; values past either end such
         * as -0.05 or 1.05 run beyond the hull and are trimmed by the hull clip.
         */
        final float[] bands;   // (start, end) pairs along the hull
        /**
         * One kind per band pair, so bands must hold at least 2 * kinds.length values. 0 uses the
         * palette band ramp, 1 and 4 silver, 2 lace, 3 and 5 gold; 2, 4 and 5 also get surface
         * decorations when the band is thick enough.
         */
        final int[] kinds;
        /**
         * Adds the antenna spike and ball above the nose.
         */
        final boolean spire;
        /**
         * Emblem kind on the hull; a negative value draws none.
         */
        final int emblem;
        /**
         * Adds the front shield plate.
         */
        final boolean shield;
        /**
         * Adds one three-feather wing on each side.
         */
        final boolean wings;
        /**
         * Parallel per-booster arrays: bAng is the mount angle in degrees around the long axis, bR
         * the sideways offset and bTop the booster nose height below the main nose, both as
         * fractions of rocket length. Their length sets the booster count.
         */
        final float[] bAng, bR, bTop;
        /**
         * Booster size factor, multiplied with a depth factor into each tube's length.
         */
        final float bS;
        /**
         * Draws a strut from the hull to each booster.
         */
        final boolean arms;
        /**
         * Same fraction scheme as bands, but relative to booster length.
         */
        final float[] bBands;  // (start, end) pairs along the booster tubes
        /**
         * Kind per booster band pair, with the same meaning as kinds.
         */
        final int[] bKinds;
        /**
         * Emblem kind on front-facing boosters; a negative value draws none.
         */
        final int bEmblem;

        /**
         * Arrays are stored as given, not copied, so changing one afterwards changes every rocket
         * drawn with that design.
         */
        Design(Pal pal, boolean wavy, float[] bands, int[] kinds, boolean spire, int emblem,
               boolean shield, boolean wings, float[] bAng, float[] bR, float[] bTop,
               float bS, boolean arms, float[] bBands, int[] bKinds, int bEmblem) {
            this.pal = pal; this.wavy = wavy; this.bands = bands; this.kinds = kinds;
            this.spire = spire; this.emblem = emblem; this.shield = shield; this.wings = wings;
            this.bAng = bAng; this.bR = bR; this.bTop = bTop; this.bS = bS; this.arms = arms;
            this.bBands = bBands; this.bKinds = bKinds; this.bEmblem = bEmblem;
        }
    }

    /** The five rocket designs. */
    static final Design[] DESIGNS = new Design[] {
        new Design(PALS[0], true,
            new float[] { -0.05f, 0.12f, 0.208f, 0.292f, 0.358f, 0.442f,
                          0.508f, 0.592f, 0.658f, 0.742f, 0.830f, 1.050f, 0.905f, 0.935f },
            new int[] { 0, 0, 0, 0, 0, 0, 1 }, false, 0, false, false,
            new float[] { 90f, 270f }, new float[] { 0.50f, 0.50f }, new float[] { 0.30f, 0.30f },
            1.0f, true, new float[] { -0.05f, 0.16f, 0.400f, 0.500f, 0.800f, 1.050f },
            new int[] { 0, 0, 0 }, -1),
        new Design(PALS[1], false,
            new float[] { 0.10f, 0.14f, 0.20f, 0.27f, 0.34f, 0.47f,
                          0.62f, 0.68f, 0.86f, 1.05f, 0.80f, 0.83f },
            new int[] { 0, 0, 0, 0, 0, 3 }, false, 1, true, false,
            new float[] { 90f, 270f }, new float[] { 0.50f, 0.50f }, new float[] { 0.32f, 0.32f },
            0.95f, true, new float[] { 0.12f, 0.20f, 0.360f, 0.500f, 0.800f, 1.050f },
            new int[] { 0, 0, 0 }, 1),
        new Design(PALS[2], false,
            new float[] { 0.140f, 0.180f, 0.180f, 0.400f, 0.400f,
                          0.440f, 0.700f, 0.740f, 0.860f, 0.920f },
            new int[] { 0, 2, 0, 0, 0 }, false, 1, false, true,
            new float[] { 62f, 118f, 242f, 298f }, new float[] { 0.42f, 0.46f, 0.42f, 0.46f },
            new float[] { 0.44f, 0.50f, 0.44f, 0.50f }, 0.74f, false,
            new float[] { 0.140f, 0.200f, 0.240f, 0.460f, 0.800f, 1.050f },
            new int[] { 0, 2, 0 }, -1),
        new Design(PALS[3], false,
            new float[] { -0.05f, 0.17f, 0.17f, 0.205f, 0.205f, 0.240f,
                          0.640f, 0.680f, 0.700f, 0.800f, 0.840f, 0.880f, 0.880f, 1.05f },
            new int[] { 3, 5, 1, 1, 5, 1, 3 }, true, 2, false, true,
            new float[] { 38f, 90f, 142f, 218f, 270f, 322f },
            new float[] { 0.40f, 0.50f, 0.40f, 0.40f, 0.50f, 0.40f },
            new float[] { 0.46f, 0.42f, 0.46f, 0.46f, 0.42f, 0.46f }, 0.68f, false,
            new float[] { -0.05f, 0.200f, 0.220f, 0.270f, 0.620f, 0.680f, 0.800f, 1.050f },
            new int[] { 3, 1, 1, 3 }, 2),
        new Design(PALS[4], false,
            new float[] { -0.05f, 0.150f, 0.180f, 0.240f, 0.700f, 0.800f, 0.840f, 0.880f },
            new int[] { 3, 4, 5, 3 }, true, 3, false, true,
            new float[] { 30f, 90f, 150f, 210f, 270f, 330f },
            new float[] { 0.42f, 0.50f, 0.42f, 0.42f, 0.50f, 0.42f },
            new float[] { 0.47f, 0.42f, 0.47f, 0.47f, 0.42f, 0.47f }, 0.68f, false,
            new float[] { -0.05f, 0.200f, 0.300f, 0.370f, 0.760f, 0.860f },
            new int[] { 3, 4, 5 }, -1),
    };

    static Pal pal(int design) {
        // Clamps the 1-based design number to 1..5, so 0 or less gives PALS[0] and 6 or more gives
        // PALS[4].
        return PALS[Math.max(1, Math.min(5, design)) - 1];
    }

    /**
     * Three-stop ramps, light to dark, used by band kinds, the spire, emblem spokes, booster
     * hinges and wings.
     */
    private static final int[] SILVER     = { 0xFFFFFFFF, 0xFFC9D0DC, 0xFF7C8596 };
    private static final int[] GOLD       = { 0xFFFFF3B0, 0xFFF6C043, 0xFFA86A00 };
    private static final int[] LACE       = { 0xFFFFD9D2, 0xFFF6A79C, 0xFFC0675E };

    /**
     * One paint for every draw method; each call sets the style, color and shader it needs, so
     * anything one method leaves set must be reset before the next relies on it.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt by each shape method; drop() fills it for flame() to draw next.
     */
    private final Path path = new Path();
    /**
     * mainBody and booster each rebuild it, and booster reuses it afterwards for its depth shade.
     */
    private final Path body = new Path();   // hull outline (reused across draw calls)
    /**
     * Reused for every oval and arc bound.
     */
    private final RectF rect = new RectF();

    /**
     * Current palette; use() and icon() change it, and most draw methods read it.
     */
    Pal pal = PALS[0];
    /**
     * Unit-radius dot shaders keyed by packed color; each distinct color adds one entry for the
     * life of this object.
     */
    private final HashMap<Integer, Shader> dotSh = new HashMap<>();
    /**
     * Unit-radius puff shaders keyed by tint, filled the same way as dotSh.
     */
    private final HashMap<Integer, Shader> puffSh = new HashMap<>();
    /**
     * Built on first glint() call.
     */
    private Shader glowSh = null;
    /**
     * Current design, read by rocket(), mainBody() and booster().
     */
    Design des = DESIGNS[0];

    RocketArt() {
        // Dithering smooths visible steps in the many soft gradients.
        p.setDither(true);
    }

    // --- shader helpers: a unit-radius shader drawn through a scaled canvas ----------------

    private void unit(Canvas c, float x, float y, float r, Shader sh, float a) {
        // Maps a shader built around (0,0) with radius 1 onto a circle of radius r at (x, y) by
        // moving and scaling the canvas, so one cached shader serves any size and position. a is
        // clamped to 0..1; a = 0.5 gives paint alpha 127.
        int save = c.save();
        c.translate(x, y);
        c.scale(r, r);
        // Opaque white lets the shader colors through unchanged, leaving only the paint alpha to
        // fade them.
        p.setColor(0xFFFFFFFF);
        p.setShader(sh);
        p.setAlpha((int) (255 * Math.max(0, Math.min(1, a))));
        c.drawCircle(0, 0, 1, p);
        // Canvas first, then shader and alpha, so later fills start from an opaque, shader-free
        // paint.
        c.restoreToCount(save);
        p.setShader(null);
        p.setAlpha(255);
    }

    /** Set up a shader for the following fill. */
    private void applyShader(Shader sh) {
        // Opaque white clears any alpha left by an earlier setColor, since paint alpha is applied
        // on top of the shader's colors.
        p.setColor(0xFFFFFFFF);
        p.setShader(sh);
    }

    /** Curved body profile: 0 nose..1 base, max radius at t≈0.55. */
    static float prof(float t) {
        // Returns hull half-width as a fraction of length. Nose piece: a sine rise reaching 0.30
        // at t = 0.55; for example t = 0.275 gives sin(pi/4)^0.9 ≈ 0.73, so about 0.22. Negative t
        // collapses to the nose point.
        if (t <= 0) return 0f;
        if (t < 0.55f) return 0.30f * (float) Math.pow(Math.sin(t * Math.PI / 2 / 0.55f), 0.9);
        // Shoulder: smoothstep from 0.30 down to 0.125 across 0.55..0.87, joining both neighbours
        // without a jump. Example t = 0.71: u = 0.5, smoothstep 0.5, radius 0.2125.
        if (t < 0.87f) {
            float u = (t - 0.55f) / 0.32f;
            return 0.30f + (-0.17500001f) * (u * u * (3 - 2 * u));
        }
        // Tail taper keeps going past 1 for bands that overshoot: t = 1 gives about 0.109, t =
        // 1.05 about 0.103.
        return 0.125f - (t - 0.87f) * 0.12f;
    }

    private static int withAlpha(int color, float a) {
        // Scales the existing alpha instead of replacing it, with a clamped to 0..1: alpha 0x66 at
        // 0.5 becomes 0x33, a fully opaque color at 0.55 gets 140.
        return (color & 0x00FFFFFF) | ((int) (((color >>> 24) & 0xFF) * Math.max(0, Math.min(1, a))) << 24);
    }

    // --- body silhouette ---------------------------------------------------------------

    /** Build the hull outline of a rocket with its nose at (rx, ry). */
    private void bodyPath(Path target, float rx, float ry, float sc, float squash) {
        // Traces the right edge from the nose down, then the left edge back up, 40 samples each,
        // into one closed symmetric outline. squash scales how far down the sampled length
        // reaches; every caller passes 1, covering t 0..1.
        target.reset();
        int steps = 40;
        target.moveTo(rx, ry);
        for (int i = 1; i <= steps; i++) {
            float t = i * squash / steps;
            target.lineTo(rx + prof(t) * sc, ry + t * sc);
        }
        for (int i = steps; i >= 1; i--) {
            float t = i * squash / steps;
            target.lineTo(rx - prof(t) * sc, ry + t * sc);
        }
        target.close();
    }

    /** Closed band region on the hull, wrapped around the visible curve like a decal. */
    private void bandPath(Path target, float rx, float ry, float sc, float v0, float v1,
                          float ang, float yaw, float wave) {
        // Samples the visible front half: angle a runs from -pi/2 at the left rim to pi/2 at the
        // right in 24 steps, and x follows prof(v) * sin(a) so the strip hugs the silhouette. The
        // v0 edge goes left to right, the v1 edge back, closing a ribbon.
        target.reset();
        int steps = 24;
        for (int i = 0; i <= steps; i++) {
            float a = (float) (i * Math.PI / steps - Math.PI / 2);
            // The sine term tilts the edge by roll plus a per-band phase, so waves rotate as the
            // rocket rolls; the cos(a) * 0.012 term lowers the middle so the band reads as
            // wrapping a cylinder. At a = 0, v is v0 + 0.012 plus the wave.
            float v = v0 + (float) Math.sin(a + ang + yaw) * wave + (float) Math.cos(a) * 0.012f;
            // The 1.04 factor lets the strip overshoot the silhouette; the hull clip trims the
            // excess, so no gap shows at the rims.
            float wx = prof(v) * sc * (float) Math.sin(a) * 1.04f;
            float wy = v * sc;
            if (i == 0) target.moveTo(rx + wx, ry + wy); else target.lineTo(rx + wx, ry + wy);
        }
        for (int i = steps; i >= 0; i--) {
            float a = (float) (i * Math.PI / steps - Math.PI / 2);
            float v = v1 + (float) Math.sin(a + ang + yaw) * wave + (float) Math.cos(a) * 0.012f;
            target.lineTo(rx + prof(v) * sc * (float) Math.sin(a) * 1.04f, ry + v * sc);
        }
        target.close();
    }

    // --- entities -----------------------------------------------------------------------

    /** Select the rocket design and its palette. */
    void use(int design) {
        // Same 1..5 clamp as pal(int); the palette is always taken from the design, so the two
        // never disagree.
        des = DESIGNS[Math.max(1, Math.min(5, design)) - 1];
        pal = des.pal;
    }

    /**
     * Draw a rocket with its nose at (cx, cy) and length {@code sc}. {@code ang} is the roll
     * around the long axis, {@code r} the animation clock, {@code thr} the flame throttle,
     * {@code boosters} whether the side boosters are drawn.
     */
    void rocket(Canvas c, float cx, float cy, float sc, float ang, float r, float thr, boolean boosters) {
        // Every angle below is measured from the viewer: cosine > 0 means the part faces front,
        // cosine < 0 means it is behind the hull. Back parts are drawn first and the hull paints
        // over them.
        Design d = des;
        // The three fins sit at about 0.52, 2.62 and 4.71 radians around the axis; subtracting
        // roll gives each one's angle to the viewer. At roll 0.35: 0.17 in front, and 2.27 and
        // -1.92 after wrapping, both behind.
        final float yaw = wrap(0.52f - ang);

        final float yS = wrap(2.62f - ang);
        final float yC = wrap(4.71f - ang);
        // Booster depth passes: far ones first, nearer ones over them.
        float[] ddA;
        int[] ddI;
        // With boosters off the arrays are empty and every booster loop is skipped.
        int nb = boosters ? d.bAng.length : 0;
        ddA = new float[nb];
        ddI = new int[nb];
        for (int i = 0; i < nb; i++) {
            // Degrees to radians, minus roll. Design 1 at roll 0.35: 90° gives 1.22 (cosine 0.34,
            // front) and 270° gives 4.36, wrapped to -1.92 (cosine -0.34, behind).
            ddA[i] = wrap((float) Math.toRadians(d.bAng[i]) - ang);
            ddI[i] = i;
        }
        // Orders booster indices from farthest to nearest so within each pass nearer boosters
        // paint over farther ones; ddI keeps the original index for the per-booster bR and bTop
        // lookups.
        for (int i = 1; i < nb; i++) {               // insertion sort: cos(dd) ascending
            int k = ddI[i];
            int j = i - 1;
            while (j >= 0 && Math.cos(ddA[ddI[j]]) > Math.cos(ddA[k])) { ddI[j + 1] = ddI[j]; j--; }
            ddI[j + 1] = k;
        }

        // Back pass; wing() skips whichever wing faces front.
        if (d.wings) {
            wing(c, cx, cy, sc, wrap((float) Math.PI / 2 - ang), false);
            wing(c, cx, cy, sc, wrap(-(float) Math.PI / 2 - ang), false);
        }
        // Fins behind the hull first; the >= 0 test after the hull draws the rest, so each fin is
        // drawn exactly once.
        for (int i = 0; i < 3; i++) {
            float fa = i == 0 ? yaw : (i == 1 ? yS : yC);
            if (Math.cos(fa) < 0) fin(c, cx, cy, sc, fa);
        }
        // Boosters behind the hull, farthest first.
        for (int i = 0; i < nb; i++) if (Math.cos(ddA[ddI[i]]) < 0) booster(c, cx, cy, sc, ddA[ddI[i]], ang, r, thr, ddI[i]);
        // The main flame starts at 1.045 length, just below the base; the nozzle and hull drawn
        // next hide its top edge.
        flame(c, cx, cy + sc * 1.045f, sc * 0.11f, sc * 0.36f, r, thr, 0);
        nozzle(c, cx, cy + sc * 0.985f, sc * 0.085f, sc * 0.075f);
        // Hull, bands, shield, emblem and spire cover everything drawn so far.
        mainBody(c, cx, cy, sc, ang);
        for (int i = 0; i < 3; i++) {
            float fa = i == 0 ? yaw : (i == 1 ? yS : yC);
            if (Math.cos(fa) >= 0) fin(c, cx, cy, sc, fa);
        }
        // Front pass, matching the back pass above.
        if (d.wings) {
            wing(c, cx, cy, sc, wrap((float) Math.PI / 2 - ang), true);
            wing(c, cx, cy, sc, wrap(-(float) Math.PI / 2 - ang), true);
        }
        // Front boosters last, so they overlap the hull.
        for (int i = 0; i < nb; i++) if (Math.cos(ddA[ddI[i]]) >= 0) booster(c, cx, cy, sc, ddA[ddI[i]], ang, r, thr, ddI[i]);
    }

    /** Color ramp for a band kind; kind 0 uses the palette's band colors. */
    private int[] kindCols(int kind) {
        // 1 and 4 share SILVER and 3 and 5 share GOLD; they differ only in the decorations band()
        // adds. Any other kind, 0 included, builds a fresh ramp from the current palette.
        if (kind == 1 || kind == 4) return SILVER;
        if (kind == 2) return LACE;
        if (kind == 3 || kind == 5) return GOLD;
        return new int[] { pal.bandLt, pal.band, pal.bandDk };
    }

    private void mainBody(Canvas c, float cx, float cy, float sc, float ang) {
        // Everything up to restoreToCount is clipped to the hull outline, so rectangle fills and
        // band strips only show inside the silhouette.
        Pal pp = pal;
        Design ds = des;
        // 0.30 is the largest half-width prof returns, so rectangles spanning ±sLen plus 2 px
        // cover the whole hull width.
        float sLen = sc * 0.30f;

        // Rebuilds the shared hull path at full length before clipping to it.
        bodyPath(body, cx, cy, sc, 1f);
        int sv = c.save();
        c.clipPath(body);
        p.setStyle(Paint.Style.FILL);

        // 1. light-to-dark ramp down the hull
        applyShader(new LinearGradient(0, cy, 0, cy + sc,
                new int[] { pp.bodyLt, pp.body, pp.body, pp.bodyDk },
                new float[] { 0f, 0.28f, 0.70f, 1f }, Shader.TileMode.CLAMP));
        c.drawRect(cx - sLen - 2, cy, cx + sLen + 2, cy + sc, p);

        // 2. banding faces (directional)
        for (int i = 0; i < ds.kinds.length; i++) {
            float v0 = ds.bands[2 * i], v1 = ds.bands[2 * i + 1];
            // Waves only on wavy designs and kind-0 bands: 0.012 near the nose, 0.018 near the
            // base, 0.040 between. Design 1: (-0.05, 0.12) gets 0.012, (0.208, 0.292) 0.040,
            // (0.830, 1.050) 0.018, and the kind-1 band (0.905, 0.935) none.
            float wave = ds.wavy && ds.kinds[i] == 0
                    ? (v0 < 0.15f ? 0.012f : v0 > 0.80f ? 0.018f : 0.040f) : 0;
            // i * 0.9 shifts each band's wave phase so neighbouring bands do not ripple in step.
            band(c, cx, cy, sc, v0, v1, ang, i * 0.9f, wave, ds.kinds[i], 1f);
        }
        if (ds.shield) shield(c, cx, cy, sc, ang);

        // 3. edge shading: darker toward both rims
        final int ST0 = 0x90000000, ST1 = 0x28000000, ST2 = 0x00000000;
        final int ST3 = 0x00000000, ST4 = 0x22000000, ST5 = 0xA0000000;
        applyShader(new LinearGradient(cx - sLen, 0, cx + sLen, 0,
                new int[] { ST0, ST1, ST2, ST3, ST4, ST5 },
                new float[] { 0, 0.16f, 0.34f, 0.62f, 0.82f, 1 }, Shader.TileMode.CLAMP));
        c.drawRect(cx - sLen - 2, cy, cx + sLen + 2, cy + sc, p);
        p.setShader(null);

        // 4. dark outline
        p.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the outline and the clip is still active, so only its inner
        // half shows.
        p.setStrokeWidth(sc * 0.045f);
        p.setColor(0x38000000);
        c.drawPath(body, p);
        p.setStyle(Paint.Style.FILL);

        // 5. glossy highlights
        rect.set(cx - sLen * 0.62f, cy + sc * 0.12f, cx - sLen * 0.18f, cy + sc * 0.72f);
        applyShader(new RadialGradient(rect.centerX(), rect.centerY(), rect.width() * 0.9f,
                new int[] { 0x70FFFFFF, 0x22FFFFFF, 0x00FFFFFF }, new float[] { 0, 0.5f, 1 }, Shader.TileMode.CLAMP));
        c.drawOval(rect, p);
        applyShader(new RadialGradient(cx - sLen * 0.42f, cy + sc * 0.24f, sLen * 0.26f,
                new int[] { 0xD0FFFFFF, 0x00FFFFFF }, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx - sLen * 0.42f, cy + sc * 0.24f, sLen * 0.26f, p);
        p.setShader(null);
        // Restoring first lets spire and emblem extend past the silhouette: the spire rises above
        // the nose and emblem rays can cross the rim.
        c.restoreToCount(sv);

        if (ds.spire) spire(c, cx, cy, sc);
        emblem(c, cx, cy, sc, ang, ds.emblem, 1f);
    }

    private void band(Canvas c, float cx, float cy, float sc, float v0, float v1, float ang,
                      float yaw, float wave, int kind, float face) {
        // Draws three layers into the shared path in order: a half-alpha dark strip just below v1
        // as a shadow, the gradient face from v0 to v1, and a thin white rim at v0; decorations
        // follow if allowed.
        int[] ca = kindCols(kind);
        // occlusion shadow under the band
        bandPath(path, cx, cy, sc, v1 - 0.004f, v1 + 0.012f, ang, yaw, wave);
        // The flat shadow color needs the previous fill's shader cleared.
        p.setShader(null);
        p.setColor(withAlpha(pal.bodyDk, 0.5f));
        c.drawPath(path, p);
        // the face
        bandPath(path, cx, cy, sc, v0, v1, ang, yaw, wave);
        // The ramp is widened by the wave amplitude at both ends so wavy edges stay inside it
        // instead of clamping to the end colors.
        applyShader(new LinearGradient(0, cy + v0 * sc - wave * sc, 0, cy + v1 * sc + wave * sc,
                ca, new float[] { 0, 0.45f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        // top-rim highlight that sells the curvature
        bandPath(path, cx, cy, sc, v0, v0 + 0.008f, ang, yaw, wave);
        p.setShader(null);
        p.setColor(withAlpha(0xFFFFFFFF, 0.55f));
        c.drawPath(path, p);

        // band kind decorations — skipped when disabled or the band is too thin
        if (face <= 0 || v1 - v0 < 0.025f) return;
        float vm = (v0 + v1) / 2;
        if (kind == 2) {       // flowers between two dotted rims
            // Nine flowers sized from the band height along the middle, plus rows of 18 small dots
            // just inside each edge.
            surface(c, cx, cy, sc, vm, ang, 9, (v1 - v0) * 0.38f * sc, 2, 0xE6FFFFFF);
            surface(c, cx, cy, sc, v0 + 0.018f, ang + 0.35f, 18, sc * 0.012f, 0, 0xCCFFFFFF);
            surface(c, cx, cy, sc, v1 - 0.018f, ang + 0.35f, 18, sc * 0.012f, 0, 0xCCFFFFFF);
        } else if (kind == 4) { // gems
            surface(c, cx, cy, sc, vm, ang, 14, (v1 - v0) * 0.32f * sc, 3, pal.gem);
        } else if (kind == 5) { // studs
            surface(c, cx, cy, sc, vm, ang, 18, sc * 0.016f, 1, 0xFF8A5200);
        }
    }

    private void surface(Canvas c, float cx, float cy, float sc, float v, float ang,
                         int n, float rr, int mode, int col) {
        // Places n items at even angles around the circumference at height v, e.g. n = 18 gives
        // 20° spacing. Each angle is taken relative to the viewer; cosine below 0.12 means behind
        // or nearly edge-on, and the item is skipped.
        float rad = prof(v) * sc;
        int N = n;
        for (int i = 0; i < N; i++) {
            float a = wrap((float) (Math.PI * 2 * i / N) - ang);
            float dC = (float) Math.cos(a);
            if (dC < 0.12f) continue;
            // x follows the hull radius at v; y drops by up to 0.012 of length toward the middle,
            // the same bulge bandPath gives band edges.
            float bx = cx + (float) Math.sin(a) * rad, byv = cy + (v + dC * 0.012f) * sc;
            int sv = c.save();
            c.translate(bx, byv);
            // Squeezing x by the cosine foreshortens items near the rims.
            c.scale(dC, 1);
            p.setShader(null);
            // Mode 0 is a flat dot, 1 a shaded stud, 2 a flower, any other value a shaded gem.
            if (mode == 0) { p.setColor(col); c.drawCircle(0, 0, rr, p); }
            else if (mode == 1) {
                applyShader(new RadialGradient(-rr * 0.30f, -rr * 0.35f, rr * 1.3f,
                        new int[] { 0xFFFFF6C8, 0xFFE0A030, col }, new float[] { 0, 0.4f, 1 }, Shader.TileMode.CLAMP));
                c.drawCircle(0, 0, rr, p);
            } else if (mode == 2) {
                p.setColor(col);
                // Four thin ovals 45° apart make eight petals around a centre dot.
                for (int k = 0; k < 4; k++) {
                    int sv2 = c.save();
                    c.rotate(k * 45);
                    rect.set(-rr * 0.22f, -rr, rr * 0.22f, rr);
                    c.drawOval(rect, p);
                    c.restoreToCount(sv2);
                }
                p.setColor(0xFFF6A79C);
                c.drawCircle(0, 0, rr * 0.22f, p);
            } else {
                applyShader(new RadialGradient(-rr * 0.30f, -rr * 0.35f, rr * 1.4f,
                        new int[] { 0xFFFFFFFF, mix(col, 0xFFFFFFFF, 0.4f), mix(col, 0xFF000000, 0.35f) },
                        new float[] { 0, 0.35f, 1 }, Shader.TileMode.CLAMP));
                c.drawCircle(0, 0, rr, p);
            }
            p.setShader(null);
            c.restoreToCount(sv);
        }
    }

    /** Antenna spire: gold spike with a ball at the tip. */
    private void spire(Canvas c, float cx, float cy, float sc) {
        // The spike runs from 0.02 of length below the nose to 0.05 above; the ball, centred 0.055
        // above with radius 0.018, overlaps its tip.
        path.reset();
        path.moveTo(cx - sc * 0.012f, cy + sc * 0.02f);
        path.lineTo(cx, cy - sc * 0.05f);
        path.lineTo(cx + sc * 0.012f, cy + sc * 0.02f);
        path.close();
        applyShader(new LinearGradient(cx - sc * 0.012f, 0, cx + sc * 0.012f, 0,
                GOLD, null, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        applyShader(new RadialGradient(cx - sc * 0.006f, cy - sc * 0.06f, sc * 0.025f,
                GOLD, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy - sc * 0.055f, sc * 0.018f, p);
        p.setShader(null);
    }

    /** Front shield plate, drawn only while it faces the viewer. */
    private void shield(Canvas c, float cx, float cy, float sc, float ang) {
        // The plate faces the viewer at roll 0 and turns with the rocket; a cosine of 0.1 or less
        // hides it.
        float a = wrap(-ang);
        float dC = (float) Math.cos(a);
        if (dC <= 0.1f) return;
        float v = 0.57f, rad = prof(v) * sc;
        int sv = c.save();
        // Placed at v = 0.57, just past the widest point, shifted sideways by sin(a) and pulled in
        // by 0.96 so it stays on the surface.
        c.translate(cx + rad * (float) Math.sin(a) * 0.96f, cy + v * sc);
        // Foreshortened by the cosine like surface items.
        c.scale(dC, 1);
        float w = sc * 0.12f, hgt = sc * 0.15f;
        // Five points: flat top, straight sides and a pointed bottom.
        path.reset();
        path.moveTo(-w, -hgt * 0.55f);
        path.lineTo(w, -hgt * 0.55f);
        path.lineTo(w, hgt * 0.15f);
        path.lineTo(0, hgt * 0.60f);
        path.lineTo(-w, hgt * 0.15f);
        path.close();
        applyShader(new LinearGradient(0, -hgt, 0, hgt,
                new int[] { pal.bandLt, pal.band, pal.bandDk }, new float[] { 0, 0.4f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sc * 0.01f);
        p.setColor(0xFFFFE08A);
        c.drawPath(path, p);
        p.setStyle(Paint.Style.FILL);
        c.restoreToCount(sv);
    }

    /** Side wing of three feathers; drawn only in the pass that matches its facing. */
    private void wing(Canvas c, float cx, float cy, float sc, float a, boolean front) {
        // Draws only in the pass matching the wing's facing: front false needs cosine < 0, front
        // true needs cosine >= 0, so each wing appears once per rocket() call.
        if (((float) Math.cos(a) >= 0) != front) return;
        float lx = (float) Math.sin(a);
        // Root at v = 0.42 on the hull edge, pulled 10% inward; lx = sin(a) puts the feathers on
        // the wing's side and shrinks their sideways reach as the wing turns.
        float wx = cx + prof(0.42f) * sc * lx * 0.9f, wy = cy + 0.42f * sc;
        // Palette identity picks the feather ramp: PALS[2] and PALS[3] have their own, every other
        // palette gets GOLD.
        int[] cols = pal == PALS[2] ? new int[] { 0xFFFFE3B0, 0xFFFFA44A, 0xFFE0602A }
                : pal == PALS[3] ? new int[] { 0xFFFFFFFF, 0xFFFFD36B, 0xFFE08A1A } : GOLD;
        // Shortest and steepest feather first: i = 2 gives length 0.17 at 68°, i = 0 length 0.27
        // at 20°, so the longest lands on top.
        for (int i = 2; i >= 0; i--) {
            float len = (0.27f - i * 0.05f) * sc;
            double tilt = (float) Math.toRadians(i * 24 + 20);
            float tx = lx * len * (float) Math.cos(tilt) + wx;
            float ty = wy - len * (float) Math.sin(tilt);
            float th = 0.04f * sc;
            path.reset();
            path.moveTo(wx, wy - th);
            float mx = (wx + tx) / 2;
            // Two quadratic curves from the thick root to the tip and back make a tapered feather.
            path.quadTo(mx, ty - 0.6f * th, tx, ty);
            path.quadTo(mx + lx * th, (wy + ty) / 2 + th, wx, th + wy);
            path.close();
            applyShader(new LinearGradient(wx, wy, tx, ty, cols, new float[] { 0, 0.5f, 1 }, Shader.TileMode.CLAMP));
            c.drawPath(path, p);
            if (!front) {
                p.setShader(null);
                p.setColor(withAlpha(0xFF14062E, 0.25f));
                c.drawPath(path, p);
            }
        }
        p.setShader(null);
    }

    /** Side booster: optional arm, flame, nozzle and its own banded tube. */
    private void booster(Canvas c, float cx, float cy, float sc, float dd, float ang, float clock, float thr, int index) {
        // dd is this booster's angle to the viewer; lx gives its sideways offset, cD its depth.
        Design ds = des;
        float lx = (float) Math.sin(dd), cD = (float) Math.cos(dd);
        // Depth scaling: a booster straight behind (cD = -1) gets 0.8 * bS, straight in front 1.0
        // * bS.
        float f = (0.9f + 0.1f * cD) * ds.bS;
        // bbw is the tube length and also the scale passed to the hull helpers, so each tube is a
        // small copy of the main hull shape.
        float bx = cx + ds.bR[index] * sc * lx, bbw = sc * 0.42f * f, bTop = ds.bTop[index];
        if (ds.arms) {
            // Strut from 0.20 of length off the axis to the tube centre line, a little below the
            // tube nose, capped by a gold oval hinge that narrows as |cD| falls.
            float armTip = cx + sc * 0.20f * lx, ary = cy + bTop * sc + bbw * 0.45f, alt = sc * 0.034f * f;
            path.reset();
            path.moveTo(armTip, ary - alt * 0.7f); path.lineTo(bx, ary - alt * 0.45f);
            path.lineTo(bx, ary + alt * 0.45f); path.lineTo(armTip, ary + alt * 0.9f);
            path.close();
            applyShader(new LinearGradient(0, ary - alt, 0, ary + alt,
                    new int[] { 0xFFF4F6FA, 0xFFB4BCCB, 0xFF6F7A8C }, new float[] { 0, 0.45f, 1 }, Shader.TileMode.CLAMP));
            p.setStyle(Paint.Style.FILL);
            c.drawPath(path, p);
            float hx = bx - lx * 0.10f * sc * f;
            rect.set(hx - alt * 0.50f * Math.abs(cD) - alt * 0.18f, ary - alt * 0.85f,
                    hx + alt * 0.50f * Math.abs(cD) + alt * 0.18f, ary + alt * 0.85f);
            applyShader(new LinearGradient(0, ary - alt, 0, ary + alt, GOLD, null, Shader.TileMode.CLAMP));
            c.drawOval(rect, p);
            p.setShader(null);
        }
        // Flame and nozzle go before the tube so it covers their tops; seed index + 1.7 keeps each
        // booster's flicker out of step with the main flame's seed 0.
        flame(c, bx, cy + bTop * sc + bbw * 1.04f, bbw * 0.13f, bbw * 0.75f, clock, thr, index + 1.7f);
        nozzle(c, bx, cy + bTop * sc + bbw * 0.985f, bbw * 0.09f, bbw * 0.07f);
        // Overwrites the shared hull path; mainBody rebuilds it at its own start, so draw order
        // between the two does not matter.
        bodyPath(body, bx, cy + bTop * sc, bbw, 1f);
        int sv = c.save();
        c.clipPath(body);
        float slen = bbw * 0.30f;
        applyShader(new LinearGradient(0, cy + bTop * sc, 0, cy + bTop * sc + bbw,
                new int[] { pal.bodyLt, pal.body, pal.bodyDk }, new float[] { 0, 0.35f, 1 }, Shader.TileMode.CLAMP));
        c.drawRect(bx - slen - 2, cy + bTop * sc, bx + slen + 2, cy + bTop * sc + bbw, p);
        // Band wave phase follows roll at 1.3 times and shifts by index, so tubes do not ripple
        // together.
        float r2 = ang * 1.3f + index;
        for (int i = 0; i < ds.bKinds.length; i++) {
            float v0 = ds.bBands[2 * i], v1 = ds.bBands[2 * i + 1];
            // Wavy designs use 0.04 on kind-0 bands starting between 0.2 and 0.7 and 0.015 on
            // every other band; other designs use none.
            float wave = ds.wavy && ds.bKinds[i] == 0 && v0 > 0.2f && v0 < 0.7f ? 0.04f
                    : ds.wavy ? 0.015f : 0;
            // Decorations only when the tube is longer than a quarter of the rocket. Design 4 (bS
            // 0.68): that needs f > 0.595, i.e. cD above about -0.25, so studs vanish as a booster
            // swings behind.
            band(c, bx, cy + bTop * sc, bbw, v0, v1, r2, i * 0.7f, wave, ds.bKinds[i], bbw > sc * 0.25f ? 1f : 0f);
        }
        applyShader(new LinearGradient(bx - slen, 0, bx + slen, 0,
                new int[] { 0xB0000000, 0x30000000, 0x00000000, 0x30000000, 0xC0000000 },
                new float[] { 0, 0.18f, 0.4f, 0.75f, 1 }, Shader.TileMode.CLAMP));
        c.drawRect(bx - slen - 2, cy + bTop * sc, bx + slen + 2, cy + bTop * sc + bbw, p);
        applyShader(new RadialGradient(bx - slen * 0.4f, cy + bTop * sc + bbw * 0.28f, slen * 0.4f,
                new int[] { 0xB0FFFFFF, 0x00FFFFFF }, null, Shader.TileMode.CLAMP));
        c.drawCircle(bx - slen * 0.4f, cy + bTop * sc + bbw * 0.28f, slen * 0.4f, p);
        p.setShader(null);
        c.restoreToCount(sv);
        // Passing -dd makes emblem()'s wrap(-ang) give back dd, so the emblem faces the viewer
        // along with its booster.
        if (ds.bEmblem >= 0) emblem(c, bx, cy + bTop * sc, bbw, -dd, ds.bEmblem, 0.95f);
        // Boosters behind the hull get a dark overlay of the whole tube, up to 0.35 alpha at cD =
        // -1.
        if (cD < 0) {
            p.setColor(withAlpha(0xFF14062E, -cD * 0.35f));
            c.drawPath(body, p);
        }
    }

    // --- emblems ------------------------------------------------------------------------

    private void emblem(Canvas c, float cx, float cy, float sc, float ang, int kind, float scale) {
        if (kind < 0) return; // negative kind: no emblem
        // a is the emblem's angle to the viewer; at a cosine of 0.05 or less it is around the back
        // or edge-on and skipped.
        float a = wrap(-ang), cosV = (float) Math.cos(a);
        if (cosV <= 0.05f) return;
        // kind 1 sits at v=0.40, the others at 0.445
        float v = kind == 1 ? 0.400f : 0.445f;
        // eySize, the roundel radius, is 0.088 of length times scale; every leaf, ray and gem
        // below is sized from it.
        float ex = cx + prof(v) * sc * (float) Math.sin(a) * 0.98f, eySize = sc * 0.088f * scale;
        int sv = c.save();
        c.translate(ex, cy + v * sc);
        // Squeezing x by the cosine narrows the emblem as it turns away.
        c.scale(cosV, 1);
        // Kinds 2 and 3 add two mirrored sprays (s = -1 and 1) of three leaves, drawn from 20° and
        // 1.0 eySize long up to 70° and 1.5 eySize long.
        if (kind == 2 || kind == 3) {
            for (int s = -1; s <= 1; s += 2) {
                for (int i = 2; i >= 0; i--) {
                    int sv2 = c.save();
                    c.rotate(s * (70 - i * 25f));
                    float tipY = -eySize * 0.8f - (1.5f - i * 0.25f) * eySize, baseY = -eySize * 0.8f;
                    rect.set(-eySize * 0.2f, tipY, eySize * 0.2f, baseY);
                    applyShader(new LinearGradient(0, tipY, 0, baseY,
                            new int[] { 0xFFFFFFFF, 0xFFFFE08A, 0xFFE0A030 }, null, Shader.TileMode.CLAMP));
                    c.drawOval(rect, p);
                    c.restoreToCount(sv2);
                }
            }
        }
        if (kind == 1) { // eight rays
            for (int i = 0; i < 8; i++) {
                int sv2 = c.save();
                c.rotate(i * 45);
                path.reset();
                path.moveTo(-eySize * 0.32f, -eySize * 0.6f);
                path.lineTo(0, -eySize * 1.45f);
                path.lineTo(eySize * 0.32f, -eySize * 0.6f);
                path.close();
                applyShader(new LinearGradient(0, -eySize * 1.45f, 0, -eySize * 0.6f,
                        new int[] { 0xFFFFF6C2, 0xFFFFB64A, 0xFFE07A20 }, null, Shader.TileMode.CLAMP));
                c.drawPath(path, p);
                c.restoreToCount(sv2);
            }
        }
        if (kind == 3) { // twelve thin gold spokes
            for (int i = 0; i < 12; i++) {
                int sv2 = c.save();
                // Twelve spokes 30° apart, offset 15° from vertical.
                c.rotate(i * 30 + 15);
                path.reset();
                path.moveTo(-eySize * 0.16f, -eySize * 0.9f);
                path.lineTo(0, -eySize * 1.35f);
                path.lineTo(eySize * 0.16f, -eySize * 0.9f);
                path.close();
                applyShader(new LinearGradient(0, -eySize * 1.35f, 0, -eySize * 0.9f,
                        GOLD, null, Shader.TileMode.CLAMP));
                c.drawPath(path, p);
                c.restoreToCount(sv2);
            }
        }
        // roundel: offset shadow, gold rim, then the gem
        p.setShader(null);
        p.setColor(0xFF6B3F00);
        // The shadow offset is meant in screen space; dividing by the cosine undoes the canvas
        // x-squeeze, and the 0.2 floor keeps the offset from growing without limit near edge-on.
        c.drawCircle(-(float) Math.sin(a) * 0.02f * sc / Math.max(0.2f, cosV), 0, eySize, p);
        applyShader(new LinearGradient(-eySize, -eySize, eySize, eySize,
                new int[] { 0xFFFFF6C2, 0xFFFFC93A, 0xFFB56A00, 0xFFFFE07A },
                new float[] { 0, 0.35f, 0.7f, 1 }, Shader.TileMode.CLAMP));
        c.drawCircle(0, 0, eySize, p);
        // Gem radius is 0.74 of the roundel for kind 1 and 0.62 otherwise.
        float die = eySize * (kind == 1 ? 0.74f : 0.62f);
        applyShader(new RadialGradient(-die * 0.30f, -die * 0.35f, die * 1.3f,
                new int[] { 0xFFFFFFFF, mix(pal.gem, 0xFFFFFFFF, 0.35f), pal.gem, mix(pal.gem, 0xFF000000, 0.55f) },
                new float[] { 0, 0.22f, 0.60f, 1 }, Shader.TileMode.CLAMP));
        c.drawCircle(0, 0, die, p);
        p.setShader(null);
        // engraved motif on the gem
        p.setStyle(Paint.Style.STROKE);
        // At least one unit wide so the engraving stays visible on small emblems.
        p.setStrokeWidth(Math.max(1, sc * 0.004f));
        p.setColor(kind == 1 ? 0x99A8C8E8 : 0x66FFFFFF);
        path.reset();
        // Kind 1 engraves eight radial lines and an inner circle; other kinds a diamond.
        if (kind == 1) {
            for (int i = 0; i < 8; i++) {
                double iAng = i * Math.PI / 4;
                path.moveTo(0, 0);
                path.lineTo((float) Math.cos(iAng) * die, (float) Math.sin(iAng) * die);
            }
            c.drawCircle(0, 0, die * 0.5f, p);
        } else {
            path.moveTo(0, -die); path.lineTo(die * 0.55f, 0); path.lineTo(0, die);
            path.lineTo(-die * 0.55f, 0); path.close();
        }
        c.drawPath(path, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xE6FFFFFF);
        // Specular dot at the gem's upper left, where its radial gradient is lightest.
        c.drawCircle(-die * 0.32f, -die * 0.38f, die * 0.16f, p);
        c.restoreToCount(sv);
    }

    // --- fins ---------------------------------------------------------------------------

    private void fin(Canvas c, float cx, float cy, float sc, float a) {
        // a is the fin's angle to the viewer; lx swings the fin left or right and shrinks it to a
        // sliver edge-on, while cD only thickens the rim as the fin faces straight front or back.
        float lx = (float) Math.sin(a), cD = (float) Math.cos(a);
        // The fin spans 0.86 to 1.06 of length and reaches from 0.11 to 0.185 off the axis when
        // seen fully sideways.
        float rx = sc * 0.11f, rlen = sc * 0.075f, ry1 = cy + sc * 0.86f, ry2 = cy + sc * 0.96f, ry3 = cy + sc * 1.06f;
        float thick = sc * 0.006f + sc * 0.008f * Math.abs(cD);
        path.reset();
        path.moveTo(cx + rx * lx, ry1);
        path.cubicTo(cx + (rx + rlen * 0.6f) * lx, ry1 + sc * 0.05f, cx + (rx + rlen) * lx, ry2 - sc * 0.03f, cx + (rx + rlen) * lx, ry2);
        path.lineTo(cx + (rx + rlen * 0.92f) * lx, ry3);
        path.lineTo(cx + rx * 0.8f * lx, cy + sc * 1.0f);
        path.close();
        // lx may be negative, so min and max keep the gradient running left to right across the
        // fin, padded by the stroke width.
        float fx1 = Math.min(cx + rx * lx, cx + (rx + rlen) * lx) - thick;
        float fx2 = Math.max(cx + rx * lx, cx + (rx + rlen) * lx) + thick;
        // the first palette gets steel fins, all others gold
        int[] fin = pal != PALS[0]
                ? new int[] { 0xFF9A6A10, 0xFFFFF3B0, 0xFFF6C043, 0xFF9A6A10 }
                : new int[] { pal.metalDk, 0xFFF4F6FA, 0xFFB4BCCB, pal.metalDk };
        applyShader(new LinearGradient(fx1, ry1, fx2, ry3, fin, new float[] { 0, 0.3f, 0.65f, 1 }, Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL);
        c.drawPath(path, p);
        p.setShader(null);
        // rim, lighter on the near side
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(thick);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Fins on the near side (cosine >= 0) get the lighter rim color of their set.
        p.setColor(pal != PALS[0]
                ? (cD >= 0 ? 0xFFF6C043 : 0xFF9A6A10)
                : (cD >= 0 ? 0xFFC9D0DC : pal.metalDk));
        c.drawPath(path, p);
        p.setStyle(Paint.Style.FILL);
    }

    // --- nozzle -------------------------------------------------------------------------

    private void nozzle(Canvas c, float cx, float cy, float w, float hgt) {
        // Trapezoid from 0.72w wide at the top to w at the bottom over hgt, then an elliptical
        // mouth 0.56w tall on the bottom edge, lit from the centre through the palette flame
        // color.
        path.reset();
        path.moveTo(cx - w * 0.72f, cy);
        path.lineTo(cx + w * 0.72f, cy);
        path.lineTo(cx + w, cy + hgt);
        path.lineTo(cx - w, cy + hgt);
        path.close();
        applyShader(new LinearGradient(cx - w, 0, cx + w, 0,
                new int[] { 0xFF2B2F3A, 0xFFE9EEF6, 0xFF8A93A3, 0xFF22252E },
                new float[] { 0, 0.32f, 0.62f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        rect.set(cx - w, cy + hgt - 0.28f * w, cx + w, cy + hgt + 0.28f * w);
        applyShader(new RadialGradient(cx, cy + hgt, w,
                new int[] { 0xFFFFFFFF, withAlpha(pal.flame, 1f), 0xFF1A1D26 },
                new float[] { 0, 0.5f, 1 }, Shader.TileMode.CLAMP));
        c.drawOval(rect, p);
        p.setShader(null);
    }

    // --- flame (animated) ---------------------------------------------------------------

    /** Animated flame: a soft glow, the flame body and a white-hot core. */
    void flame(Canvas c, float cx, float y0, float w, float len, float clock, float thr, float seed) {
        // A throttle of 0.01 or less draws nothing.
        if (thr <= 0.01f) return;
        Pal pp = pal;
        // Extra throttle above 1 counts at 0.75: thr = 2 gives 1.75.
        float p2 = thr > 1 ? 1f + (thr - 1f) * 0.75f : thr;   // damped growth above full throttle
        // Length flickers with two sines at unrelated rates, together at most ±21%; seed shifts
        // their phases so separate flames flicker independently.
        float fl = len * p2 * (1f + 0.13f * (float) Math.sin(clock * 37f + seed * 7f)
                + 0.08f * (float) Math.sin(clock * 61f + seed * 3f));
        // Width factor is 0.68 + 0.32 * thr with thr clamped to 0.5..3.5: thr 1 keeps w, thr 0.55
        // gives about 0.856w, and the clamp caps it at 1.8w.
        float w2 = w * (0.85f + 0.32f * Math.min(3.5f, Math.max(0.5f, thr)) - 0.17f);
        int gA = withAlpha(pp.glow, 0.55f);
        int gB = withAlpha(pp.glow, 0.18f);
        int gC = withAlpha(pp.glow, 0f);
        // 1. soft glow
        applyShader(new RadialGradient(cx, y0 + fl * 0.30f, Math.max(w2, fl * 0.60f),
                new int[] { gA, gB, gC }, new float[] { 0, 0.45f, 1 }, Shader.TileMode.CLAMP));
        c.drawCircle(cx, y0 + fl * 0.30f, Math.max(w2, fl * 0.60f), p);
        // 2. flame body
        drop(cx, y0, w2, fl);
        // drop() has just rebuilt the shared path; the core below rebuilds it again, so each fill
        // must follow its own drop() call.
        applyShader(new LinearGradient(0, y0, 0, y0 + fl,
                new int[] { withAlpha(pp.core, 0.95f), withAlpha(pp.flame, 0.9f), withAlpha(pp.flame, 0.35f), withAlpha(pp.flame, 0f) },
                new float[] { 0, 0.25f, 0.65f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        // 3. white-hot inner core
        float fl2 = fl * 0.55f;
        drop(cx, y0, w2 * 0.48f, fl2);
        applyShader(new LinearGradient(0, y0, 0, y0 + fl2,
                new int[] { 0xFFFFFFFF, withAlpha(pp.core, 0.9f), withAlpha(pp.core, 0f) },
                new float[] { 0, 0.5f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
    }

    private void drop(float cx, float y0, float w, float len) {
        // Flat top from cx - w to cx + w at y0; control points at 1.05w bow the sides out slightly
        // before they meet in a point at y0 + len.
        path.reset();
        path.moveTo(cx - w, y0);
        path.cubicTo(cx - w * 1.05f, y0 + len * 0.35f, cx - w * 0.35f, y0 + len * 0.75f, cx, y0 + len);
        path.cubicTo(cx + w * 0.35f, y0 + len * 0.75f, cx + w * 1.05f, y0 + len * 0.35f, cx + w, y0);
        path.close();
    }

    // --- misc ---------------------------------------------------------------------------

    /** Quick preview of a design; the current design is restored afterwards. */
    void icon(Canvas c, float cx, float cy, float sc, int design, float clock) {
        Design dd = des;      // shared state: restore after the call
        Pal pp = pal;
        // Fixed roll 0.35 and throttle 0.55; at that roll the first fin faces front and the other
        // two are behind.
        use(design);
        rocket(c, cx, cy, sc, 0.35f, clock, 0.55f, true);
        des = dd;
        pal = pp;
    }

    /** Launch pad: three rings, cover arc, five pulsing lights, dome and glow. */
    void pad(Canvas c, float cx, float baseY, float w, float clock, float thr) {
        // Every pad size derives from w; hh, the ellipse height, is 0.26w.
        float hh = w * 0.26f;
        // three rings
        for (int i = 2; i >= 0; i--) {
            // Rings go from the lowest and widest (i = 2: 1.18w wide, 1.39hh below baseY) up to i
            // = 0, so each higher ring overlaps the one below.
            float ry = baseY + (0.55f + i * 0.42f) * hh;
            float rx = w * (1.0f + i * 0.09f) / 2f;
            rect.set(cx - rx, ry - hh * 0.5f, cx + rx, ry + hh * 0.5f);
            applyShader(new LinearGradient(cx - rx, 0, cx + rx, 0,
                    new int[] { 0xFF5A1AA8, 0xFFB66BFF, 0xFF8A3CF0, 0xFF4A1290 },
                    new float[] { 0, 0.35f, 0.65f, 1 }, Shader.TileMode.CLAMP));
            c.drawOval(rect, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(w * 0.012f);
            p.setColor(i == 0 ? 0xFFE0B8FF : 0x99C38CFF);
            rect.set(cx - rx, ry - hh * 0.5f, cx + rx, ry + hh * 0.5f);
            // Canvas arc angles run clockwise from +x, so 10° to 170° traces the lower rim; only
            // the top ring gets the brighter edge color.
            c.drawArc(rect, 10, 160, false, p);
            p.setStyle(Paint.Style.FILL);
        }
        // cover arc
        rect.set(cx - w * 0.47f, baseY + hh * 0.38f, cx + w * 0.47f, baseY + hh * 1.02f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w * 0.012f);
        p.setColor(0xFF7FE9FF);
        c.drawArc(rect, 15, 150, false, p);
        p.setStyle(Paint.Style.FILL);
        // 5 lights, each pulsing on its own beat
        for (int i = 0; i < 5; i++) {
            // Angles from 0.12π to 0.88π in 0.19π steps spread the five lights along the lower
            // half of an ellipse centred 1.15hh below baseY.
            float ang = (float) ((i * 0.19 + 0.12) * Math.PI);
            float fxc = cx + (float) Math.cos(ang) * w * 0.53f;
            float fyc = baseY + hh * 1.15f + (float) Math.sin(ang) * hh * 0.55f;
            // Pulse stays in 0.55..1: negative sine halves clip to 0, and each light lags the
            // previous one by 0.9 rad.
            float pulse = 0.55f + 0.45f * (float) Math.max(0, Math.sin(clock * 4 - i * 0.9f));
            applyShader(new RadialGradient(fxc, fyc, w * 0.05f,
                    new int[] { withAlpha(0xFFFFFFFF, pulse), withAlpha(0xFF6FEFFF, pulse * 0.8f), 0x006FEFFF },
                    new float[] { 0, 0.35f, 1 }, Shader.TileMode.CLAMP));
            c.drawCircle(fxc, fyc, w * 0.05f, p);
        }
        // dome, inner disc and pulsing center
        rect.set(cx - w / 2, baseY - hh / 2, cx + w / 2, baseY + hh / 2);
        applyShader(new LinearGradient(0, baseY - hh / 2, 0, baseY + hh / 2,
                new int[] { 0xFFD9B3FF, 0xFF9C55F2, 0xFF6A23C4 }, null, Shader.TileMode.CLAMP));
        c.drawOval(rect, p);
        rect.set(cx - w * 0.4f, baseY - hh * 0.4f, cx + w * 0.4f, baseY + hh * 0.4f);
        applyShader(new LinearGradient(0, baseY - hh * 0.4f, 0, baseY + hh * 0.4f,
                new int[] { 0xFF5B1BB0, 0xFF8E47E8 }, null, Shader.TileMode.CLAMP));
        c.drawOval(rect, p);
        // beat swings 0.7..1.0; the centre oval's radius moves only 1.5% with it and the outer
        // glow 3%.
        float beat = (float) Math.sin(clock * 3) * 0.15f + 0.85f;
        float hr = w * 0.34f * (0.05f * beat + 0.95f);
        rect.set(cx - hr, baseY - hh * 0.34f, cx + hr, baseY + hh * 0.34f);
        applyShader(new RadialGradient(cx, baseY, hr,
                new int[] { 0xFFFFFFFF, 0xFFF2FDFF, 0xFFA9F4FF, 0xFF52C8FF },
                new float[] { 0, 0.45f, 0.8f, 1 }, Shader.TileMode.CLAMP));
        c.drawOval(rect, p);
        // outer glow, wider with throttle
        float bR = w * 0.55f * (beat * 0.1f + 0.9f) * (thr * 0.4f + 1f);
        applyShader(new RadialGradient(cx, baseY, bR,
                new int[] { 0x99D6FBFF, 0x3384E6FF, 0x0084E6FF }, new float[] { 0, 0.4f, 1 }, Shader.TileMode.CLAMP));
        c.drawCircle(cx, baseY, bR, p);
        p.setShader(null);
    }

    /** Light beam widening from (sx, sy) down to y = ex, faded by {@code a}. */
    void beam(Canvas c, float sx, float sy, float ex, float hw, float a) {
        // Alpha 0.01 or less draws nothing. The half-width grows from hw/4 at sy to hw/2 at ex,
        // and the gradient starts fully transparent at sy, so the beam fades in toward its far
        // end.
        if (a <= 0.01f) return;
        path.reset();
        path.moveTo(sx - hw * 0.25f, sy);
        path.lineTo(sx + hw * 0.25f, sy);
        path.lineTo(sx + hw * 0.5f, ex);
        path.lineTo(sx - hw * 0.5f, ex);
        path.close();
        applyShader(new LinearGradient(0, sy, 0, ex,
                new int[] { 0x0080F0FF, withAlpha(0x66BFF7FF, a), withAlpha(0x99E6FDFF, a) },
                new float[] { 0, 0.6f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
    }

    /**
     * Planet with an optional ring: rear ring arc, globe, front ring arc, all tilted by
     * {@code bank} degrees.
     */
    void planet(Canvas c, float x, float y, float r, int a, int b, boolean ring, float bank) {
        int sv = c.save();
        // Rotating about the centre tilts globe and ring together; restored at the end.
        c.rotate(bank, x, y);
        if (ring) {
            // Ring ellipse 3.8r wide and 0.9r tall, shared by both halves.
            rect.set(x - r * 1.9f, y - r * 0.45f, x + r * 1.9f, y + r * 0.45f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.22f);
            // Canvas arcs run clockwise from +x, so 180°..360° is the upper half; the globe drawn
            // next hides its middle.
            p.setColor(withAlpha(b, 0.8f));
            c.drawArc(rect, 180, 180, false, p);   // rear half, behind the globe
            p.setStyle(Paint.Style.FILL);
        }
        // Light offset to the upper left; the ramp ends at b darkened halfway toward black.
        applyShader(new RadialGradient(x - r * 0.35f, y - r * 0.4f, r * 1.4f,
                new int[] { 0xFFFFFFFF, a, b, mix(b, 0xFF000000, 0.5f) },
                new float[] { 0, 0.18f, 0.65f, 1 }, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, p);
        p.setShader(null);
        if (ring) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.22f);
            p.setColor(0xFF000000 | b);
            p.setColor(mix(b, 0xFFFFFFFF, 0.3f));
            c.drawArc(rect, 0, 180, false, p);     // front half, over the globe
            p.setStyle(Paint.Style.FILL);
        }
        c.restoreToCount(sv);
    }

    /** Two hill layers, gently drifting with the clock. */
    void hills(Canvas c, float w, float baseY, float sc, float clock) {
        // Drift is ±1% of width on a slow sine; it moves only some control points, so the outline
        // flexes rather than sliding.
        float drift = (float) Math.sin(clock * 0.4f) * w * 0.01f;
        // Back layer, filled from its crest line down to baseY + sc.
        path.reset();
        path.moveTo(0, baseY + sc * 0.35f);
        path.cubicTo(w * 0.18f + drift, baseY - sc * 0.05f, w * 0.32f, baseY + sc * 0.42f, w * 0.52f, baseY + sc * 0.18f);
        path.cubicTo(w * 0.70f, baseY - sc * 0.02f, w * 0.85f + drift, baseY + sc * 0.10f, w, baseY - sc * 0.12f);
        path.lineTo(w, baseY + sc);
        path.lineTo(0, baseY + sc);
        path.close();
        applyShader(new LinearGradient(0, baseY - sc * 0.10f, 0, baseY + sc,
                new int[] { 0xFFB98BFF, 0xFF8A45E6, 0xFF6A22C8 }, new float[] { 0, 0.35f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        // Front layer, lower and drawn over the back one; its drift moves a control point
        // vertically, in the opposite direction.
        path.reset();
        path.moveTo(0, baseY + sc * 0.60f);
        path.cubicTo(w * 0.25f, baseY + sc * 0.30f - drift, w * 0.45f, baseY + sc * 0.70f, w * 0.70f, baseY + sc * 0.45f);
        path.cubicTo(w * 0.85f, baseY + sc * 0.30f, w * 0.95f, baseY + sc * 0.45f, w, baseY + sc * 0.35f);
        path.lineTo(w, baseY + sc);
        path.lineTo(0, baseY + sc);
        path.close();
        applyShader(new LinearGradient(0, baseY + sc * 0.30f, 0, baseY + sc,
                new int[] { 0xFFD6B5FF, 0xFF9B5AF0, 0xFF7A2FD8 }, new float[] { 0, 0.3f, 1 }, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
    }

    // --- effect layers ------------------------------------------------------------------

    /** Four-point star highlight with a soft glow. */
    void glint(Canvas c, float gx, float gy, float sz, float a) {
        // Alpha 0.01 or less draws nothing.
        if (a <= 0.01f) return;
        // Built once at radius 1 around (0,0) and placed through unit() at any position and size.
        if (glowSh == null) glowSh = new RadialGradient(0, 0, 1,
                new int[] { 0xFFFFFFFF, withAlpha(0xFFFFF4C0, 0.4f), 0x00FFFFFF },
                new float[] { 0, 0.35f, 1 }, Shader.TileMode.CLAMP);
        unit(c, gx, gy, sz * 0.8f, glowSh, a);
        // unit() cleared the shader, so the star is a flat fill with alpha a.
        p.setColor(withAlpha(0xFFFFFFFF, a));
        float waist = sz * 0.09f;  // waist thickness
        path.reset();
        // Four tips 1.6sz out along the axes and four waist points 0.09sz out diagonally give thin
        // cross-shaped rays.
        path.moveTo(gx, gy - sz * 1.6f);
        path.lineTo(gx + waist, gy - waist);
        path.lineTo(gx + sz * 1.6f, gy);
        path.lineTo(gx + waist, gy + waist);
        path.lineTo(gx, gy + sz * 1.6f);
        path.lineTo(gx - waist, gy + waist);
        path.lineTo(gx - sz * 1.6f, gy);
        path.lineTo(gx - waist, gy - waist);
        path.close();
        c.drawPath(path, p);
    }

    /** Soft smoke puff; the shader is cached per tint. */
    void puff(Canvas c, float px, float py, float r, float a, int colorTint) {
        // Skips nearly transparent puffs and those of radius 0.5 or less.
        if (a <= 0.01f || r <= 0.5f) return;
        Shader sh = puffSh.get(colorTint);
        if (sh == null) {
            // Tint blended 25% at the centre and 15% at 0.55, fading out at radius 1; mix drops
            // the tint's own alpha.
            sh = new RadialGradient(0, 0, 1,
                    new int[] { withAlpha(mix(0xFFFFFFFF, colorTint, 0.25f), 0.75f),
                                withAlpha(mix(0xFFE9E4FF, colorTint, 0.15f), 0.4f),
                                0x00FFFFFF },
                    new float[] { 0, 0.55f, 1 }, Shader.TileMode.CLAMP);
            puffSh.put(colorTint, sh);
        }
        unit(c, px, py, r, sh, a);
    }

    /** Glowing dot; the shader is cached per color. */
    void dot(Canvas c, float dx, float dy, float r, int colorTint, float a) {
        if (a <= 0.01f || r <= 0.01f) return;
        Shader sh = dotSh.get(colorTint);
        if (sh == null) {
            // White centre, then the tint at 0.7 of its alpha, fully transparent at radius 1.
            sh = new RadialGradient(0, 0, 1,
                    new int[] { 0xFFFFFFFF, withAlpha(colorTint, 0.7f), withAlpha(colorTint, 0f) },
                    new float[] { 0, 0.35f, 1 }, Shader.TileMode.CLAMP);
            dotSh.put(colorTint, sh);
        }
        unit(c, dx, dy, r, sh, a);
    }

    /** Mix two packed RGBs (t=0 → a). */
    private static int mix(int a, int b, float t) {
        // Blends each channel linearly and truncates: channels 0 and 255 at t = 0.5 give 127.
        // Input alpha is ignored and the result is always opaque.
        float u = 1 - t;
        int r = (int) (((a >> 16) & 0xFF) * u + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * u + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * u + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** Wrap an angle into [-pi, pi]. */
    private static float wrap(float a) {
        while (a > Math.PI) a -= (float) (2 * Math.PI);
        while (a < -Math.PI) a += (float) (2 * Math.PI);
        // Steps by whole turns, so 4.36 comes back as about -1.92; exactly ±π is left unchanged.
        return a;
    }
}
