/*
 * Paints one animated circular rocket badge on a Canvas, in one of five styles chosen by frameIdx
 * and centred in a square of the given size. draw turns the cycle phase t into radians and calls
 * the helpers back to front, so later layers cover earlier ones: burst and glow, then wings or
 * laurel, the ring and its moving highlight, the top trinket, the rocket and flames, and finally
 * glints and drifting accents. All helpers share one Paint, Path, RectF and RocketArt, so each
 * sets the paint state it needs and most return it as FILL with no shader.
 */
package com.lannodor.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/*
 * The decorative rings ("frames") drawn around the rocket. Every frame is a metal
 * ring with its own ornaments, crowned with a little trinket (gem, flower, winged
 * gem, crown), with the rocket drawn inside.
 */
final class RocketFrameArt {

    /**
     * A full turn in radians; draw multiplies the cycle phase t by it, so one unit of t becomes
     * one revolution for the trigonometric helpers.
     */
    private static final double TAU = Math.PI * 2;

    // Shared rich-gold metal — rings, gem settings and leaves are drawn in this.
    static final int[] GOLD = {0xFFFFF6C2, 0xFFFFC93A, 0xFFB56A00};

    /**
     * Reused by every helper instead of allocating per stroke; its style, colour, stroke width and
     * shader carry over between calls, so a helper that depends on one of them must set it first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path, reset before each shape that is built with it.
     */
    private final Path path = new Path();
    /**
     * Scratch bounds for ovals and arcs, overwritten by each helper before use.
     */
    private final RectF rect = new RectF();
    /**
     * Supplies the per-frame palette and draws the rocket, flames, glints and dots that this class
     * positions.
     */
    private final RocketArt art = new RocketArt();

    // ---- helpers ----

    /** Soft radial glow that peaks just inside the given radius and fades out at its edge. */
    private void glow(Canvas c, float cx, float cy, float radius, int color, float alpha) {
        // The stops keep the inner 55% of the radius clear, rise to alpha*0.55 of the colour's own
        // alpha at 75%, and fade to nothing at the edge, so it reads as a halo rather than a
        // filled disc; with the 0.2 to 0.5 alpha that draw passes, the peak lies between 0.11 and
        // 0.275.
        useShader(new RadialGradient(cx, cy, radius,
                new int[]{RocketFrameArt.withAlpha(color, 0), RocketFrameArt.withAlpha(color, 0),
                        RocketFrameArt.withAlpha(color, alpha * 0.55f), RocketFrameArt.withAlpha(color, 0)},
                new float[]{0, 0.55f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, radius, paint);
        // Cleared so later solid-colour draws are not painted with this gradient.
        paint.setShader(null);
    }

    /** Soft star burst behind the rocket, slowly rotating. */
    private void rays(Canvas c, float cx, float cy, float radius, double t) {
        int count = 12;
        int save = c.save();
        // t is in radians, so t/4 turns the burst 90 degrees per animation cycle, exactly three
        // 30-degree ray steps, which makes the pattern identical at the start and end of a cycle.
        c.rotate((float) Math.toDegrees(t / 4), cx, cy);
        for (int i = 0; i < count; i++) {
            // Each ray is a thin triangle from the centre spanning TAU/40 (9 degrees) of its
            // 30-degree slot; the gradient is transparent at the centre and tip and brightest at
            // 70% of the radius.
            double a1 = (double) i * TAU / count;
            double a2 = a1 + TAU / 40;
            path.reset();
            path.moveTo(cx, cy);
            path.lineTo(cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius);
            path.lineTo(cx + (float) Math.cos(a2) * radius, cy + (float) Math.sin(a2) * radius);
            path.close();
            useShader(new RadialGradient(cx, cy, radius,
                    new int[]{0x00FFD36B, 0x00FFD36B, 0xAAFFE38A, 0x00FFD36B},
                    new float[]{0, 0.5f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            c.drawPath(path, paint);
        }
        paint.setShader(null);
        // Undoes the rotation, handing the canvas back in the caller's state.
        c.restoreToCount(save);
    }

    /** The big bright band, with a fine gold hairline at both edges. */
    private void ring(Canvas c, float cx, float cy, float innerR, float outerR, int frameIdx, RocketArt.Pal pal, double angle) {
        // midR is the stroke's centre line: a stroke of width outerR-innerR drawn on it covers
        // exactly innerR to outerR. With draw's numbers at size 400 that is innerR 108, outerR
        // 138, width 30 and midR 123.
        float midR = (innerR + outerR) / 2f, width = outerR - innerR;
        int[] body;
        // Frame 1 takes its metal from the rocket palette and frame 4 has a fixed red; every other
        // value, including 5 and any out-of-range index, uses GOLD.
        if (frameIdx == 1) {
            body = new int[]{pal.bodyLt, pal.body, pal.bodyDk};      // metal tone-matched to the body
        } else if (frameIdx == 4) {
            body = new int[]{0xFFFF9090, 0xFFE3262F, 0xFF6E0710};    // rose-red metal
        } else {
            body = GOLD;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        // The three metal tones are mirrored into five stops along the diagonal, light at both
        // corners and dark across the middle, which reads as a polished round band.
        useShader(new LinearGradient(cx - outerR, cy - outerR, cx + outerR, cy + outerR,
                new int[]{body[0], body[1], body[2], body[1], body[0]}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE);
        c.drawCircle(cx, cy, midR, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.FILL);
        // Degrees the ornaments turn over one full animation cycle.
        float spin = (float) (angle / TAU) * (frameIdx == 1 ? 30 : frameIdx == 2 ? 22.5f : frameIdx == 3 ? 360f / 14 : frameIdx == 4 ? 18 : 30);

        // Each per-cycle spin value equals 360 divided by that branch's ornament count (30 =
        // 360/12 bands, 22.5 = 360/16 studs, 360/14 buds, 18 = 360/20 studs, 30 = 360/12 studs),
        // so after one cycle every ornament lands on its neighbour's slot and the loop shows no
        // jump.
        if (frameIdx == 1) {               // a matte metal rim cut into BANDS, not beads
            int bandN = 12;                // a wide, clean, tone-matched band of matte metal (no tech shine)
            for (int i = 0; i < bandN; i++) {
                int s = c.save();
                c.rotate(spin + i * (360f / bandN), cx, cy);
                path.reset();
                // Each band is a slanted quadrilateral at the top of the ring, spanning outer to
                // inner radius inset by one pixel so it stays inside the gold hairlines; rotating
                // the canvas places the twelve copies 30 degrees apart.
                path.moveTo(cx - width * 0.35f, cy - outerR + 1);
                path.lineTo(cx + width * 0.60f, cy - outerR + 1);
                path.lineTo(cx + width * 0.25f, cy - innerR - 1);
                path.lineTo(cx - width * 0.70f, cy - innerR - 1);
                path.close();
                useShader(new LinearGradient(cx, cy - outerR, cx, cy - innerR,
                        new int[]{pal.bandLt, pal.band, pal.bandDk}, null, Shader.TileMode.CLAMP));
                c.drawPath(path, paint);
                c.restoreToCount(s);
            }
            paint.setShader(null);
        } else if (frameIdx == 2) {        // blue band with gold studs
            // A narrower stroke, 42% of the band, on the same centre line leaves the base metal
            // visible along both edges.
            paint.setStyle(Paint.Style.STROKE);
            // Pale blue → mid blue → deep blue.
            paint.setStrokeWidth(width * 0.42f);
            useShader(new LinearGradient(cx, cy - outerR, cx, cy + outerR,
                    new int[]{0xFFB0D8FF, 0xFF3D8FF2, 0xFF1A4594}, null, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, midR, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            // crisp little gold studs around the band
            int studCount = 16;
            float studR = width * 0.10f;   // decorative dots, not swallowing the rocket
            // Stud radius is 10% of the band width: at size 400 that gives 6 px studs about 48 px
            // apart around midR 123.
            studs(c, cx, cy, midR, studCount, studR, spin, GOLD);
        } else if (frameIdx == 3) {        // pink band with blossoms
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width * 0.62f);
            useShader(new LinearGradient(cx, cy - outerR, cx, cy + outerR,
                    new int[]{0xFFFFD9D2, 0xFFF6A79C, 0xFFF46CCB}, null, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, midR, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            // buds = four crossed white petals around a pink centre
            for (int i = 0; i < 14; i++) {
                // Bud centres sit on midR at 360/14-degree steps, shifted by spin.
                double a = Math.toRadians(spin + i * 360.0 / 14);
                float kx = cx + (float) Math.cos(a) * midR, ky = cy + (float) Math.sin(a) * midR;
                paint.setColor(0xEEFFFFFF);
                // An oval rotated by 180 degrees looks unchanged, so four copies at 45-degree
                // steps give eight evenly spaced petal tips around each bud.
                for (int p = 0; p < 4; p++) {
                    int ps = c.save();
                    c.rotate(p * 45f, kx, ky);
                    rect.set(kx - width * 0.05f, ky - width * 0.22f, kx + width * 0.05f, ky + width * 0.22f);
                    c.drawOval(rect, paint);
                    c.restoreToCount(ps);
                }
                // The pink centre comes after the petals so it covers their crossing point;
                // setColor takes effect because the shader was cleared before this loop.
                paint.setColor(0xFFF46CCB);
                c.drawCircle(kx, ky, width * 0.05f, paint);
            }
        } else if (frameIdx == 4) {        // pale filigree rings + gold studs
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width * 0.14f);
            paint.setColor(0xFFE8EDF5);
            // Two pale rings, each inset 18% of the band from an edge, frame the stud row on midR.
            c.drawCircle(cx, cy, innerR + width * 0.18f, paint);
            c.drawCircle(cx, cy, outerR - width * 0.18f, paint);
            paint.setStyle(Paint.Style.FILL);
            studs(c, cx, cy, midR, 20, width * 0.09f, spin, GOLD);
        } else {
            // Frame 5, and any index not matched above: twelve large studs at 30% of the band
            // width, followed by a smaller row in cooler tones.
            studs(c, cx, cy, midR, 12, width * 0.3f, spin, new int[]{0xFFFFFFFF, 0xFFFF6BC8, 0xFF8A0050});
            // Second, smaller stud row offset half a step between the first.
            studs(c, cx, cy, midR, 12, width * 0.2f, spin + 15, new int[]{0xFFFFFFFF, 0xFF7FE8FF, 0xFF1A6A9A});
        }

        // Clean high-contrast gold outline on both edges of the band.
        paint.setStyle(Paint.Style.STROKE);
        // The hairline never drops below 1.5 px so it stays visible on small badges: a 10 px band
        // gives 1.2, raised to 1.5.
        paint.setStrokeWidth(Math.max(1.5f, width * 0.12f));
        useShader(new LinearGradient(cx - outerR, cy - outerR, cx + outerR, cy + outerR, GOLD, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, innerR, paint);
        c.drawCircle(cx, cy, outerR, paint);
        paint.setShader(null);
        // Thin translucent white highlight just inside the inner gold edge.
        paint.setStrokeWidth(Math.max(1f, width * 0.04f));
        paint.setColor(0x88FFFFFF);
        c.drawCircle(cx, cy, innerR + width * 0.08f, paint);
        // Leaves the paint as FILL for the next helper.
        paint.setStyle(Paint.Style.FILL);
    }

    /** Bright beads studded around the ring (pearls / diamonds). */
    private void studs(Canvas c, float cx, float cy, float midR, int count, float r, float spin, int[] colors) {
        for (int i = 0; i < count; i++) {
            // Studs are spread evenly over 360 degrees starting at spin; in canvas coordinates 0
            // degrees is the positive x axis and angles grow clockwise.
            double a = Math.toRadians(spin + i * 360.0 / count);
            float x = cx + (float) Math.cos(a) * midR, y = cy + (float) Math.sin(a) * midR;
            // The gradient centre is shifted up and left of the stud and reaches 1.4 times its
            // radius, so colors[0] appears as an upper-left highlight; colors must hold exactly
            // three entries to match the three stop positions.
            useShader(new RadialGradient(x - r * 0.3f, y - r * 0.35f, r * 1.4f,
                    colors, new float[]{0, 0.4f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(x, y, r, paint);
        }
        paint.setShader(null);
    }

    /** Two tapering white highlights sweeping round the ring, opposite each other. */
    private void sweep(Canvas c, float cx, float cy, float innerR, float outerR, double t) {
        // Like ring, the arcs are stroked on the band's centre line.
        float midR = (innerR + outerR) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        // The round cap remains set on the shared paint after this method returns, so later
        // strokes in the same draw also get round ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
        rect.set(cx - midR, cy - midR, cx + midR, cy + midR);
        // t is in radians, so the head makes one full turn per animation cycle; subtracting 90
        // degrees starts it at the top, because canvas arc angles begin at three o'clock.
        float start = (float) Math.toDegrees(t) - 90;
        float seg = 8;
        // Six trailing segments, each 8 degrees further back but drawn 10 degrees long so
        // neighbours overlap without gaps; width falls from 0.9 to 0.3 of the band and alpha from
        // 0.38 to 0.08, giving a tapering comet.
        for (int i = 0; i < 6; i++) {
            paint.setStrokeWidth((outerR - innerR) * (0.9f - 0.12f * i));
            paint.setColor(withAlpha(0xFFFFFFFF, 0.38f - 0.06f * i));
            c.drawArc(rect, start - i * seg, seg + 2, false, paint);
        }
        // The second highlight runs 180 degrees away, shorter and dimmer: four segments with alpha
        // 0.25 down to 0.07 and width 0.6 down to 0.24 of the band.
        for (int i = 0; i < 4; i++) {
            paint.setStrokeWidth((outerR - innerR) * (0.6f - 0.12f * i));
            paint.setColor(withAlpha(0xFFFFFFFF, 0.25f - 0.06f * i));
            c.drawArc(rect, 180 + start - i * seg, seg, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    // ---- wings + wreaths ----

    /** Layered gradient feathers fanned out on both sides of the ring. */
    private void sideWings(Canvas c, float cx, float cy, float midR, float scale, double t,
                           int[] grad, int feathers, float mul) {
        // Wings flap by up to 6 degrees either way, twice per cycle.
        float flap = sine(t * 2) * 6;
        // side is -1 for one wing and +1 for the other; it mirrors both the anchor's x offset and
        // the rotation.
        for (int side = -1; side <= 1; side += 2) {
            // Feathers are painted from the last index down to 0, so the longest feather, index 0,
            // ends up on top.
            for (int i = feathers - 1; i >= 0; i--) {
                float yOff = i * scale * 0.04f;
                float fw = scale * 0.045f;
                int s = c.save();
                // Each feather is anchored at 0.88 of midR to the side and a quarter of midR above
                // centre, stepping down by 0.04 of scale per index.
                c.translate(cx + side * midR * 0.88f, cy - midR * 0.25f + yOff);
                c.rotate(side * (55f + i * 18f + flap));
                // Length shrinks by 0.025 of scale*mul per index: frame 3 (mul 1, four feathers)
                // gives 0.2, 0.175, 0.15 and 0.125 of the badge size.
                float len = scale * mul * (0.2f - i * 0.025f);
                // Each feather is an opaque gradient oval with a thin darker outline.
                rect.set(-fw / 2, -len, fw / 2, 0);
                useShader(new LinearGradient(0, -len, 0, 0, grad, null, Shader.TileMode.CLAMP));
                c.drawOval(rect, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scale * 0.003f);
                // grad needs at least three colours, because its third one, at 70% alpha, outlines
                // the feather.
                paint.setColor(withAlpha(grad[2], 0.7f));
                c.drawOval(rect, paint);
                paint.setStyle(Paint.Style.FILL);
                c.restoreToCount(s);
            }
        }
    }

    /** Golden laurel leaves swaying along both sides of the ring. */
    private void laurel(Canvas c, float cx, float cy, float midR, float scale, double t) {
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 9; i++) {
                // Nine leaves per side at 17-degree steps from 100 to 236 degrees; with y = cy +
                // sin(a)*R the first sits near the bottom of the ring and the last above its
                // centre, so the wreath climbs each side, and side mirrors x to match the two
                // halves.
                double a = Math.toRadians(100 + i * 17.0);
                // The wreath circle lies 0.03 of the badge size outside midR, just past the ring's
                // outer edge.
                float x = cx - (float) Math.cos(a) * side * (midR + scale * 0.03f);
                float y = cy + (float) Math.sin(a) * (midR + scale * 0.03f);
                // Each leaf's sway is 0.5 radians behind the previous one, so a 4-degree wave runs
                // along the wreath.
                float sway = sine(t + i * 0.5) * 4;
                int s = c.save();
                // The tilt side*(17i-20) follows the 17-degree step around the arc, so the leaves
                // lie along the wreath.
                c.rotate(side * (i * 17 - 20) + sway, x, y);
                rect.set(x - scale * 0.016f, y - scale * 0.04f, x + scale * 0.016f, y + scale * 0.04f);
                useShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, GOLD, null, Shader.TileMode.CLAMP));
                c.drawOval(rect, paint);
                c.restoreToCount(s);
            }
        }
        paint.setShader(null);
    }

    // ---- gem trinket on top ----

    private void gemTop(Canvas c, float cx, float cy, float r, int gemColor, double t, boolean ringed) {
        // small spinning petal ring
        if (ringed) {
            // Six petals turned by t/6 radians, which is 60 degrees per cycle and exactly one
            // petal step, so the rotation loops seamlessly.
            int petals = 6;
            for (int i = 0; i < petals; i++) {
                int s = c.save();
                c.rotate(i * (360f / petals) + (float) Math.toDegrees(t / 6), cx, cy);
                rect.set(cx - r * 0.35f, cy - r * 1.7f, cx + r * 0.35f, cy - r * 0.5f);
                // The gradient is vertical in the rotated canvas, so every petal gets the same
                // light tip and darker base.
                useShader(new LinearGradient(0, cy - r * 1.7f, 0, cy, new int[]{0xFFFFF6C2, 0xFFFFB64A}, null, Shader.TileMode.CLAMP));
                c.drawOval(rect, paint);
                c.restoreToCount(s);
            }
        }
        // gold setting
        useShader(new LinearGradient(cx - r * 1.2f, cy - r * 1.2f, cx + r * 1.2f, cy + r * 1.2f, GOLD, null, Shader.TileMode.CLAMP));
        // The gold disc has radius 1.2 r and the gem 0.95 r, leaving a 0.25 r gold setting visible
        // around the stone.
        c.drawCircle(cx, cy, r * 1.2f, paint);
        // gem, with a darkened opaque version of its colour at the rim
        useShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.35f, r * 1.3f,
                new int[]{0xFFFFFFFF, gemColor, withAlpha(gemColor, 1f) & ~0x808080 | 0xFF000000},
                new float[]{0, 0.45f, 1f}, Shader.TileMode.CLAMP));
        // The rim colour clears the top bit of each RGB channel and forces full alpha: for
        // 0xFFFF4A2A, red FF becomes 7F while 4A and 2A are already below 80 and stay, giving
        // 0xFF7F4A2A.
        c.drawCircle(cx, cy, r * 0.95f, paint);
        paint.setShader(null);
        // shine swings between 0 and 1 twice per cycle.
        float shine = sine(t * 2) * 0.5f + 0.5f;
        art.glint(c, cx - r * 0.35f, cy - r * 0.4f, r * 0.7f, shine);
    }

    /** Golden eight-petal flower with a pale blue centre. */
    private void flowerTop(Canvas c, float cx, float cy, float r, double t) {
        // Eight petals turned by t/8 radians, 45 degrees per cycle and one petal step, so the
        // rotation loops without a jump.
        int petals = 8;
        for (int i = 0; i < petals; i++) {
            int s = c.save();
            c.rotate(i * (360f / petals) + (float) Math.toDegrees(t / 8), cx, cy);
            path.reset();
            // Each petal is a triangle reaching from 0.55 r to 1.4 r above the centre, so its
            // inner end is hidden under the 0.62 r centre disc drawn afterwards.
            path.moveTo(cx - r * 0.3f, cy - r * 0.55f);
            path.lineTo(cx, cy - r * 1.4f);
            path.lineTo(cx + r * 0.3f, cy - r * 0.55f);
            path.close();
            useShader(new LinearGradient(0, cy - r * 1.4f, 0, cy - r * 0.5f, new int[]{0xFFFFF6C2, 0xFFFFB64A, 0xFFE07A20}, null, Shader.TileMode.CLAMP));
            c.drawPath(path, paint);
            c.restoreToCount(s);
        }
        // pale blue centre
        useShader(new RadialGradient(cx - r * 0.25f, cy - r * 0.3f, r * 0.9f,
                new int[]{0xFFFFFFFF, 0xFFD8F0FF, 0xFF6FA8E8}, new float[]{0, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 0.62f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.05f);
        paint.setColor(0x99A8C8E8);
        // Eight thin spokes at 45-degree steps cross the centre disc; unlike the petals, they do
        // not rotate.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            c.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.62f, cy + (float) Math.sin(a) * r * 0.62f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        art.glint(c, cx + r * 0.2f, cy - r * 0.25f, r * 0.8f, sine(t * 3) * 0.5f + 0.5f);
    }

    /** Golden wings raised above the ring around a gem. */
    private void wingedTop(Canvas c, float cx, float cy, float r, double t) {
        // Wings flap by up to 8 degrees either way, twice per cycle.
        float flap = sine(t * 2) * 8;
        for (int side = -1; side <= 1; side += 2) {
            // Three feathers per side, painted from the shortest (1.2 r at 14 degrees) to the
            // longest (1.9 r at 62 degrees), so the longest lies on top.
            for (int i = 2; i >= 0; i--) {
                float len = r * (1.9f - i * 0.35f);
                int s = c.save();
                c.rotate(side * (62 - i * 24f + flap), cx, cy);
                // Each feather oval starts 0.6 r above the centre and is rotated about the centre,
                // so the bases fan out around the gem drawn afterwards.
                rect.set(cx - r * 0.24f, cy - r * 0.6f - len, cx + r * 0.24f, cy - r * 0.6f);
                useShader(new LinearGradient(0, cy - r - len, 0, cy, new int[]{0xFFFFFFFF, 0xFFFFE08A, 0xFFE0A030}, null, Shader.TileMode.CLAMP));
                c.drawOval(rect, paint);
                c.restoreToCount(s);
            }
        }
        // red gem where the wings meet
        gemTop(c, cx, cy, r, 0xFFFF4A2A, t, false);
    }

    /** Golden crown with three jewels on its points. */
    private void crown(Canvas c, float cx, float cy, float scale, double t) {
        // The crown is scale wide and 0.72 scale tall, centred on (cx, cy).
        float w = scale, h = scale * 0.72f;
        path.reset();
        path.moveTo(cx - w / 2, cy + h / 2);          // base bottom-left
        path.lineTo(cx - w / 2, cy - h * 0.1f);
        path.lineTo(cx - w * 0.27f, cy + h * 0.15f);  // inner left dip
        path.lineTo(cx, cy - h / 2);                  // centre spike
        path.lineTo(cx + w * 0.27f, cy + h * 0.15f);
        path.lineTo(cx + w / 2, cy - h * 0.1f);
        path.lineTo(cx + w / 2, cy + h / 2);
        path.close();
        // GOLD runs from the top spike down to the base; the darker outline drawn next gives the
        // shape a crisp edge.
        useShader(new LinearGradient(0, cy - h / 2, 0, cy + h / 2, GOLD, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale * 0.03f);
        paint.setColor(0xFF8A5200);
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // jewels
        float[] jcx = {cx - w / 2, cx, cx + w / 2};
        // Jewels sit on the two side points and the centre spike, matching the path's vertices.
        float[] jcy = {cy - h * 0.1f, cy - h / 2, cy - h * 0.1f};
        int[] jc = {0xFF3DD8FF, 0xFFFF3D7A, 0xFF3DD8FF};
        for (int i = 0; i < 3; i++) {
            // With null positions the two colours spread evenly, white at a centre shifted
            // slightly up and left.
            useShader(new RadialGradient(jcx[i] - scale * 0.02f, jcy[i] - scale * 0.02f, scale * 0.08f,
                    new int[]{0xFFFFFFFF, jc[i]}, null, Shader.TileMode.CLAMP));
            c.drawCircle(jcx[i], jcy[i], scale * 0.065f, paint);
            // Each glint is clamped at zero, so it shows only on the positive half of each of its
            // two swings per cycle, and the 2.1-radian offsets stagger the three jewels by roughly
            // a third of a swing.
            art.glint(c, jcx[i], jcy[i], scale * 0.12f, Math.max(0, sine(t * 2 + i * 2.1)));
        }
        paint.setShader(null);
        paint.setColor(0xFFFF3D7A);
        // Solid gem on the band below centre; the shader was cleared just before, so setColor
        // applies.
        c.drawCircle(cx, cy + h * 0.22f, scale * 0.07f, paint); // band gem
    }

    // ---- booster flames ----

    private void boosterFlames(Canvas c, float cx, float cy, float midR, float s, double t, RocketArt.Pal pal) {
        for (int side = -1; side <= 1; side += 2) {
            // Boosters sit diagonally below the ring, 0.72 of midR out to each side and 0.72 of
            // midR down.
            float fx = cx + side * midR * 0.72f, fy = cy + midR * 0.72f;
            // The flicker value 1.1 ± 0.3 uses side as a phase offset, so the two boosters are 2
            // radians apart and do not pulse together.
            art.flame(c, fx, fy, s * 0.018f, s * 0.07f, (float) t, sine(t * 5 + side) * 0.3f + 1.1f, side);
        }
    }

    // ---- accents ----

    /** Tiny pink petals drifting down across the frame. */
    private void petals(Canvas c, float cx, float cy, float scale, double t) {
        int n = 6;
        for (int i = 0; i < n; i++) {
            // t is in radians here, so t/TAU counts cycles; each petal's phase runs from 0 to 1
            // once per cycle, staggered by a sixth.
            double ph = (i / (double) n + t / TAU) % 1;
            float x = cx + (float) Math.sin(i * 2.3 + TAU * ph) * scale * 0.38f;
            // Over one phase a petal falls from 0.42 of the size above centre to 0.42 below,
            // swaying sideways on a sine with a per-petal offset.
            float y = cy - scale * 0.42f + (float) ph * scale * 0.84f;
            // Alpha is sin(ph*pi), which is zero at both ends of the fall, so the jump back to the
            // top is invisible; at ph 0.5 a petal is at cy with alpha 0.85.
            float a = sine(ph * Math.PI);
            int s = c.save();
            // Even petals spin clockwise and odd ones counter-clockwise, one full turn per fall.
            c.rotate((float) (ph * 360 * (i % 2 == 0 ? 1 : -1)), x, y);
            rect.set(x - scale * 0.012f, y - scale * 0.02f, x + scale * 0.012f, y + scale * 0.02f);
            // Cleared so the pink colour is used instead of any leftover gradient.
            paint.setShader(null);
            paint.setColor(withAlpha(0xFFFF8FD8, a * 0.85f));
            c.drawOval(rect, paint);
            c.restoreToCount(s);
        }
    }

    /** Sparkle specks drifting outward around the ring. */
    private void specks(Canvas c, float cx, float cy, float scale, double t, int tint) {
        int n = 8;
        for (int i = 0; i < n; i++) {
            // Each speck's phase repeats once per cycle, offset by an eighth.
            double ph = (i / (double) n + t / TAU) % 1;
            double a = i * TAU / n + 0.2;
            // Specks move outward from 0.33 to 0.47 of the size along fixed spokes 45 degrees
            // apart, fading in and out with sin(ph*pi).
            float dist = scale * (0.33f + (float) ph * 0.14f);
            float x = cx + (float) Math.cos(a) * dist, y = cy + (float) Math.sin(a) * dist;
            art.dot(c, x, y, scale * 0.012f, tint, sine(ph * Math.PI));
        }
    }

    // ---- small math ----

    /** Sets a gradient on an opaque white paint so it draws at full strength. */
    private void useShader(Shader shader) {
        // Paint alpha scales the shader's output, so the colour is forced to opaque white first;
        // callers clear the shader before any setColor fill, because a set shader takes precedence
        // over the colour.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(shader);
    }

    private static int withAlpha(int color, float alpha) {
        // The alpha is clamped to 0..1 and multiplies the colour's existing alpha, truncating the
        // result: white at 0.38 gives 255*0.38 = 96.9, so alpha 96. RGB passes through unchanged.
        int a = (int) (((color >>> 24) & 0xFF) * Math.max(0, Math.min(1, alpha)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * A float wrapper around Math.sin, since the Canvas calls take floats.
     */
    private static float sine(double x) {
        return (float) Math.sin(x);
    }

    /**
     * Draws one frame's ring stack (glow, ornaments, ring, trinket, rocket and accents),
     * centred in a square of {@code size}.
     *
     * @param frameIdx frame style, 1 to 5
     * @param t        animation phase; one full cycle per unit
     */
    void draw(Canvas c, float size, int frameIdx, float t) {
        float s = size;
        float cx = s / 2, cy = s / 2;
        // The ring spans 0.27 to 0.345 of the size, and ring receives these as its inner and outer
        // radius; at size 400 that is 108 to 138 px around centre (200, 200). Here midR is the
        // ring's outer edge.
        float innerR = s * 0.27f, midR = s * 0.345f;
        art.use(frameIdx);
        RocketArt.Pal pal = art.pal;
        // tt is the phase in radians and is what the helpers take; the flame and rocket calls also
        // receive t scaled by 6.
        double tt = t * TAU;

        // 1. STAR BURST behind everything (frame 5).
        if (frameIdx == 5) rays(c, cx, cy, s * 0.48f, tt);
        // 2. SOFT pulsing GLOW around the band.
        glow(c, cx, cy, s * 0.47f, pal.glow, 0.35f + sine(tt * 2) * 0.15f);
        // 3. Side wings (frames 2 to 4).
        if (frameIdx == 2)
            sideWings(c, cx, cy, midR, s, tt, new int[]{0xFFEAF6FF, 0xFF8FC8FF, 0xFF2F6BD8}, 2, 0.7f);
        if (frameIdx == 3)
            sideWings(c, cx, cy, midR, s, tt, new int[]{0xFFFFE3B0, 0xFFFFA44A, 0xFFE0602A}, 4, 1.0f);
        if (frameIdx == 4)
            sideWings(c, cx, cy, midR, s, tt, new int[]{0xFFFFFFFF, 0xFFFFD36B, 0xFFE08A1A}, 4, 1.1f);
        // 4. Golden laurel (frame 5).
        if (frameIdx == 5) laurel(c, cx, cy, midR, s, tt);
        // 5. RING + sweeping highlight.
        ring(c, cx, cy, innerR, midR, frameIdx, pal, tt);
        sweep(c, cx, cy, innerR, midR, tt);
        // 6. Trinket on top.
        float topY = cy - midR;
        // Frame 1's gem sits 0.005 of the size above the ring's outer edge, the other trinkets are
        // centred on the edge itself, and the crown sits 0.03 higher.
        if (frameIdx == 1) gemTop(c, cx, topY - s * 0.0f - 0.005f * s, s * 0.050f, pal.gem, tt, false);
        // Indexes outside 1 to 5 match none of these tests, so they get no trinket, wings, laurel,
        // burst or boosters.
        if (frameIdx == 2) flowerTop(c, cx, cy - midR, s * 0.075f, tt);   // golden flower
        if (frameIdx == 3) gemTop(c, cx, cy - midR, s * 0.060f, pal.gem, tt, true);
        if (frameIdx == 4) wingedTop(c, cx, cy - midR, s * 0.065f, tt);
        if (frameIdx == 5) crown(c, cx, cy - midR - s * 0.030f, s * 0.150f, tt);
        // 7. ROCKET — bobbing gently, standing on the ring's lower edge.
        float sh = s * (frameIdx >= 4 ? 0.200f : 0.180f);
        // The rocket bobs by up to 0.6% of the size, twice per cycle; frames 4 and 5 use a rocket
        // 0.2 of the size, the others 0.18.
        float bob = sine(tt * 2) * s * 0.006f;
        // exhaust flame behind the body, centred on the exhaust nozzle.
        art.flame(c, cx, cy + midR + sh * 0.28f, sh * 0.090f, sh * 0.35f, 6f * t, 1.1f + sine(tt * 6) * 0.2f, 0f);
        // The flame is drawn first so the body covers it; restoreToCount returns the canvas to
        // this saved state whatever transforms the rocket drawing leaves behind.
        int body = c.save();
        // For size 400 and frame 1, sh is 72, so before bob the rocket is placed at y = 200 + 138
        // - 56.16 = 281.84, and its flame at y = 338 + 20.16 = 358.16.
        art.rocket(c, cx, cy + midR - sh * 0.78f + bob, sh, (float) tt, 6f * t, 1.1f, true);
        c.restoreToCount(body);
        // Boosters come after the rocket, so they draw over it.
        if (frameIdx == 4 || frameIdx == 5) boosterFlames(c, cx, cy, midR, s, tt, pal);
        // 8. GLINTS dancing on the ring.
        for (int i = 0; i < 6; i++) {
            // Glint phase runs twice per cycle, offset by a sixth per glint; size follows
            // sin(p*pi) and brightness its square, so each glint swells and vanishes smoothly.
            double p = (i / 6.0 + t * 2) % 1;
            float a = sine(p * Math.PI);
            double al = i * TAU / 6 + 0.4;
            // i % 2 * 0.03 evaluates left to right, so even glints sit 0.02 and odd ones 0.05 of
            // the size outside the ring's outer edge.
            float dist = midR + (i % 2 * 0.03f + 0.02f) * s;
            art.glint(c, cx + (float) Math.cos(al) * dist, cy + (float) Math.sin(al) * dist, s * 0.022f * a, a * a);
        }
        // 9. ACCENTS.
        if (frameIdx == 3) petals(c, cx, cy, s, tt);
        // Frames 4 and 5 draw no accents.
        if (frameIdx == 1 || frameIdx == 2)
            specks(c, cx, cy, s, tt, pal.flame);
    }
}
