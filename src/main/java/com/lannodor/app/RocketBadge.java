/*
 * Draws a set of game badge graphics straight onto an Android Canvas: a crest ring with feathers
 * and gems, and small icons (ribbon, crown, coin, coin stack, EXP ticket, card body, "?" glyph).
 * Every drawing method shares one fill/stroke Paint, one text Paint, one Path and one RectF, so
 * each call overwrites the others' settings and geometry. The shared state also means one instance
 * must not draw from two threads at once. Composite shapes call simpler ones: crest ends with
 * crown, coins ends with coin, coin ends with star, and exp ends with sparkle. Each nested call
 * comes after its caller is done with the shared Path.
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

/**
 * Paints the badge crest and the small UI icons (ribbon, crown, coins, star, EXP ticket, card body, "?" glyph)
 * procedurally onto a {@link Canvas}, reusing a single {@link Path}, {@link RectF} and pair of {@link Paint}s.
 */
final class RocketBadge {

    /**
     * Shared fill/stroke paint. Methods that switch it to STROKE set it back to FILL before
     * returning, and most clear the shader, so the next method can start from a filled style.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared text paint. Align, typeface, size, shader and colour are reset by each text-drawing
     * method rather than assumed from a previous call.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path rebuilt with reset() at the start of every shape, so its contents are only
     * valid until the next drawing call.
     */
    private final Path path = new Path();
    /**
     * Scratch rectangle for ovals and rounded rects; coins and exp overwrite it on every use.
     */
    private final RectF bounds = new RectF();

    /** Three-stop gradient palette (light, mid, dark) for kind 1, kind 2, or the default for any other kind. */
    static int[] tone(int kind) {
        // Any kind other than 1 or 2, including 0 or negative values, falls through to the last
        // palette. Each call returns a new array, so callers may index t[0] to t[2] freely.
        if (kind == 1) {
            return new int[]{0xFFFFF6C2, 0xFFFFC93A, 0xFFB56A00};
        }
        if (kind == 2) {
            return new int[]{0xFFF2FBFF, 0xFF9FD6F2, 0xFF3F7FA6};
        }
        return new int[]{0xFFFFE2C8, 0xFFE89A6A, 0xFF8A3D1A};
    }

    private void applyShader(Shader s) {
        // A shader is drawn with the paint's alpha, so resetting to opaque white stops a leftover
        // translucent stroke colour from fading the gradient.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(s);
    }

    /**
     * Paints the crest: a soft glow, two fans of swaying feathers, a gradient ring around a dark disc, three gems
     * along the upper-left rim, and a crown on top for kind 1.
     *
     * @param cx    centre x of the crest
     * @param cy    centre y of the crest
     * @param size  ring radius
     * @param kind  palette selector, see {@link #tone}
     * @param phase animation time driving the feather sway
     */
    void crest(Canvas c, float cx, float cy, float size, int kind, float phase) {
        int[] t = tone(kind);
        // Sway oscillates between -2.5 and 2.5 and only feeds the feather angles below.
        float sway = (float) Math.sin(2.2f * phase) * 2.5f;
        float glowR = size * 2.1f;
        int glow = t[1];
        // The glow keeps the tone's RGB and replaces only the alpha: 0x66 at the centre, 0x18 at
        // 60% of the radius, and fully transparent at 2.1 × size.
        applyShader(new RadialGradient(cx, cy, glowR,
                new int[]{glow & 0xFFFFFF | 0x66000000, glow & 0xFFFFFF | 0x18000000, glow & 0xFFFFFF},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, glowR, paint);

        // Feathers: five per side, fanned out from just below the centre and mirrored left/right.
        for (int side = -1; side <= 1; side += 2) {
            // Counting down from 4 draws the longest, least tilted feathers first, so the short
            // outer ones (i = 0) land on top.
            for (int i = 4; i >= 0; i--) {
                float featherW = size * (0.02f * i + 0.3f);
                // The save/restoreToCount pair confines the translate and rotate to this feather;
                // without it the transforms would pile up across iterations.
                int save = c.save();
                c.translate(side * size * 0.72f + cx, cy + size * 0.1f);
                // For i = 0 the angle is a fixed ±104°, with no sway. For i = 4 it is 104 − 68 =
                // 36°, plus 1.6 × sway, which moves it by up to ±4°.
                c.rotate(side * (104f - 17f * i + i * 0.4f * sway));
                // The feather is built pointing up from the local origin. Its length grows from
                // 0.95 × size (i = 0) to 1.59 × size (i = 4), and its width runs from 0.30 to 0.38
                // × size.
                float top = -(size * (0.16f * i + 0.95f));
                bounds.set(-featherW / 2f, top, featherW / 2f, 0f);
                applyShader(new LinearGradient(0, top, 0, 0, new int[]{t[0], t[1], t[2]}, new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP));
                c.drawOval(bounds, paint);
                // The shader must be cleared before the outline, or the stroke would be painted
                // with the gradient instead of the translucent dark tone.
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, size * 0.03f));
                paint.setColor(t[2] & 0xFFFFFF | 0xAA000000);
                c.drawOval(bounds, paint);
                paint.setStyle(Paint.Style.FILL);
                c.restoreToCount(save);
            }
        }

        // Ring and inner disc.
        applyShader(new LinearGradient(cx - size, cy - size, cx + size, cy + size, new int[]{t[0], t[1], t[2], t[1]},
                new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        // A disc of radius 1.12 × size covered by a dark disc of 0.98 × size leaves a gradient
        // band 0.14 × size wide.
        c.drawCircle(cx, cy, 1.12f * size, paint);
        paint.setShader(null);
        paint.setColor(0xFF2A0B5A);
        c.drawCircle(cx, cy, 0.98f * size, paint);

        // Gems along the upper-left part of the ring.
        for (int i = 0; i < 3; i++) {
            // i = 0, 1 and 2 give 225°, 270° and 315°. With screen y pointing down, that places
            // the gems at upper-left, straight up and upper-right.
            double a = (float) ((i * 0.25 + 1.25) * Math.PI);
            // A radius of 1.05 × size puts each gem centre inside the ring band, between 0.98 and
            // 1.12.
            float gx = (float) Math.cos(a) * size * 1.05f + cx;
            float gy = (float) Math.sin(a) * size * 1.05f + cy;
            float off = size * 0.03f;
            // The gradient centre sits off up and to the left of the gem, and its radius (0.12) is
            // larger than the gem's (0.1). Together these give an off-centre highlight.
            applyShader(new RadialGradient(gx - off, gy - off, 0.12f * size, new int[]{0xFFFFFFFF, 0xFFFF3D7A, 0xFF8A0030},
                    new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(gx, gy, size * 0.1f, paint);
        }
        paint.setShader(null);
        if (kind == 1) {
            // The crown always uses palette 1 and no number, sitting above the ring at 1.18 × size
            // over the centre.
            crown(c, cx, cy - 1.18f * size, 0.62f * size, 1, false);
        }
    }

    /** Notched ribbon banner centred at (x, y) with a gradient-filled bold italic label. */
    void ribbon(Canvas c, float x, float y, float w, float h, String text) {
        path.reset();
        path.moveTo(x - w / 2f, y - h / 2f);
        path.lineTo(x + w / 2f, y - h / 2f);
        // Each end of the banner is cut by a V-notch that reaches 0.3 × h inward at mid-height.
        path.lineTo(x + w / 2f - h * 0.3f, y);
        path.lineTo(x + w / 2f, y + h / 2f);
        path.lineTo(x - w / 2f, y + h / 2f);
        path.lineTo(x - w / 2f + h * 0.3f, y);
        path.close();
        applyShader(new LinearGradient(0, y - h / 2f, 0, y + h / 2f, new int[]{0xFFFF5A5A, 0xFFD0102A, 0xFF8A0018}, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(h * 0.08f);
        paint.setColor(0xFFFFD36B);
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        textPaint.setTextSize(h * 0.62f);
        textPaint.setShader(new LinearGradient(0, y - h * 0.3f, 0, y + h * 0.3f, new int[]{0xFFFFFBE0, 0xFFFFD04A}, null, Shader.TileMode.CLAMP));
        // With a text size of 0.62 × h, a baseline 0.22 × h below the centre roughly centres the
        // label in the ribbon.
        c.drawText(text, x, y + h * 0.22f, textPaint);
        textPaint.setShader(null);
    }

    /** Three-point crown with a centre jewel and side studs, optionally labelled with {@code kind}. */
    void crown(Canvas c, float x, float y, float w, int kind, boolean showNumber) {
        int[] t = tone(kind);
        // For w = 40: h = 30, the centre peak is at y − 15, the side tips at y − 4.5, the valleys
        // at x ± 10, y + 3, and the base at y + 15.
        float h = w * 0.75f;
        path.reset();
        path.moveTo(x - w / 2f, y + h / 2f);
        path.lineTo(x - w / 2f, y - h * 0.15f);
        path.lineTo(x - w * 0.25f, y + h * 0.1f);
        path.lineTo(x, y - h / 2f);
        path.lineTo(x + w * 0.25f, y + h * 0.1f);
        path.lineTo(x + w / 2f, y - h * 0.15f);
        path.lineTo(x + w / 2f, y + h / 2f);
        path.close();
        applyShader(new LinearGradient(0, y - h / 2f, 0, y + h / 2f, new int[]{t[0], t[1], t[2]}, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, w * 0.05f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(t[2]);
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF3D7A);
        // The jewel sits exactly on the centre peak and the two studs on the side tips, so
        // changing the outline points means moving these too.
        c.drawCircle(x, y - h / 2f, w * 0.07f, paint);
        paint.setColor(0xFF3DD6FF);
        c.drawCircle(x - w / 2f, y - h * 0.15f, w * 0.06f, paint);
        c.drawCircle(x + w / 2f, y - h * 0.15f, w * 0.06f, paint);
        if (showNumber) {
            textPaint.setShader(null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(h * 0.62f);
            // The number's colour follows the same three-way split as tone, with any kind other
            // than 1 or 2 taking the last value.
            textPaint.setColor(kind == 1 ? 0xFF7A3E00 : kind == 2 ? 0xFF1F4E6E : 0xFF5A2208);
            c.drawText(String.valueOf(kind), x, y + h * 0.38f, textPaint);
        }
    }

    /** Gold coin with a darker edge below, an inner ring and a centred star. */
    void coin(Canvas c, float cx, float cy, float r) {
        paint.setShader(null);
        paint.setColor(0xFFB36A00);
        // A solid disc 0.1 × r lower is drawn first, so only its bottom edge shows below the
        // gradient face as a rim.
        c.drawCircle(cx, cy + r * 0.1f, r, paint);
        applyShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, new int[]{0xFFFFF6C4, 0xFFFFCC3A, 0xFFE08F00}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.1f);
        paint.setColor(0x99B36A00);
        c.drawCircle(cx, cy, r * 0.74f, paint);
        paint.setStyle(Paint.Style.FILL);
        // The star radius of 0.48 × r keeps it inside the 0.74 × r inner ring.
        star(c, cx, cy, r * 0.48f, 0xFFFFF3B0);
    }

    /** Five-point star filled with {@code color}. */
    void star(Canvas c, float cx, float cy, float outer, int color) {
        path.reset();
        for (int i = 0; i < 10; i++) {
            // Ten vertices start straight up at −90° and step 36°. Even indices use the outer
            // radius and odd ones use 45% of it, which makes the five points.
            double a = -Math.PI / 2.0 + i * Math.PI / 5.0;
            float r = (i % 2 == 0) ? outer : outer * 0.45f;
            float px = cx + (float) Math.cos(a) * r, py = cy + (float) Math.sin(a) * r;
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.close();
        paint.setShader(null);
        paint.setColor(color);
        c.drawPath(path, paint);
    }

    /** Stack of three coin discs with a single coin in front. */
    void coins(Canvas c, float cx, float cy, float s) {
        // The y offset puts i = 2 highest and i = 0 lowest, at cy + 0.55 × s. Drawing from i = 2
        // down paints the lower discs over the upper ones.
        for (int i = 2; i >= 0; i--) {
            float y = cy + s * 0.55f - i * s * 0.28f;
            // Each disc is 2.1 × s wide and 0.64 × s tall, centred 0.35 × s left of cx so the
            // front coin can sit to the right.
            bounds.set(cx - s * 1.05f - s * 0.35f, y - s * 0.32f, cx + s * 1.05f - s * 0.35f, y + s * 0.32f);
            paint.setShader(null);
            paint.setColor(0xFFC07800);
            c.drawOval(bounds, paint);
            // The lit face is the dark oval moved up 0.1 × s, so the dark part peeking out below
            // reads as the disc's thickness.
            bounds.offset(0, -s * 0.1f);
            applyShader(new LinearGradient(bounds.left, 0, bounds.right, 0, new int[]{0xFFFFE27A, 0xFFFFC21A, 0xFFE59400}, null, Shader.TileMode.CLAMP));
            c.drawOval(bounds, paint);
        }
        paint.setShader(null);
        coin(c, cx + s * 0.45f, cy - s * 0.05f, s * 0.85f);
    }

    /** EXP ticket: rounded rectangle with two circular notches, an "Exp" label and two sparkles. */
    void exp(Canvas c, float cx, float cy, float s) {
        // The ticket is s wide and 0.52 × s tall, with nx marking its left edge and ny its
        // vertical centre.
        float w = s * 1.0f, h = s * 0.52f, ny = cy, nx = cx - w / 2f;
        float top = ny - h / 2f;
        float holeR = h * 0.16f;
        path.reset();
        bounds.set(nx, top, nx + w, top + h);
        path.addRoundRect(bounds, h * 0.08f, h * 0.08f, Path.Direction.CW);
        // A new Path is allocated on every call to hold the notch circles.
        Path holes = new Path();
        // The right notch has radius 0.16 × h and the left one 0.6 × that. Both are centred on the
        // edges, so only half of each is cut away.
        holes.addCircle(nx + w, ny, holeR, Path.Direction.CW);
        holes.addCircle(nx, ny, h * 0.16f * 0.6f, Path.Direction.CW);
        // DIFFERENCE subtracts the notch circles from the rounded rectangle, so both the fill and
        // the outline follow the cut-outs.
        path.op(holes, Path.Op.DIFFERENCE);
        applyShader(new LinearGradient(0, top, 0, top + h, new int[]{0xFFFFE58A, 0xFFFFC93C, 0xFFF0A21A}, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, s * 0.02f));
        paint.setColor(0xFFFFF4C8);
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShader(null);
        textPaint.setTextSize(h * 0.5f);
        textPaint.setColor(0xFFB8620A);
        c.drawText("Exp", cx - s * 0.05f, ny + h * 0.18f, textPaint);
        // One sparkle sits above the top-left corner and a slightly larger one below the
        // bottom-right corner.
        sparkle(c, nx + s * 0.06f, top - h * 0.22f, h * 0.2f);
        sparkle(c, nx + s * 0.98f, top + h * 1.18f, h * 0.24f);
    }

    private void sparkle(Canvas c, float cx, float cy, float r) {
        path.reset();
        // Four-point sparkle with concave sides pulled toward the centre.
        path.moveTo(cx, cy - r);
        // Every quad uses the centre as its control point, which pulls each side inward between
        // the four tips.
        path.quadTo(cx, cy, cx + r, cy);
        path.quadTo(cx, cy, cx, cy + r);
        path.quadTo(cx, cy, cx - r, cy);
        path.quadTo(cx, cy, cx, cy - r);
        path.close();
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        c.drawPath(path, paint);
    }

    /**
     * Card body with clipped top corners: vertical gradient, a centre glow (stronger when {@code fromShared}),
     * a darker bottom strip, a rim and a divider line above the strip.
     */
    void card(Canvas c, float w, float h, float r, boolean fromShared) {
        // Drawn in local coordinates with its top-left at (0, 0), so the caller positions it by
        // translating the canvas. Each top corner is cut diagonally by r.
        path.reset();
        path.moveTo(r, 0);
        path.lineTo(w - r, 0);
        path.lineTo(w, r);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.lineTo(0, r);
        path.close();
        applyShader(new LinearGradient(0, 0, 0, h, new int[]{0xFFB25BFF, 0xFF8A33EE, 0xFF7425D8}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        // The glow fades from alpha 0x66 (shared) or 0x33 to fully transparent over 0.6 × w,
        // centred at 42% of the height. It is drawn over the base gradient through the same path.
        applyShader(new RadialGradient(w / 2f, h * 0.42f, w * 0.6f, new int[]{fromShared ? 0x66FFE9FF : 0x33FFE9FF, 0x00FFE9FF}, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(0x553B0A78);
        // The strip runs from 80% of the height to 2 px inside the bottom, left and right edges.
        c.drawRect(2, h * 0.8f, w - 2, h - 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, w * 0.018f));
        paint.setColor(0xFFF0C8FF);
        c.drawPath(path, paint);
        paint.setColor(0x66FFFFFF);
        // The divider is drawn while the paint is still in stroke setup, so it uses the rim's
        // stroke width, inset 4 px at each end.
        c.drawLine(4, h * 0.8f, w - 4, h * 0.8f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Bold "?" glyph: a dark outline pass followed by a vertical-gradient fill pass. */
    void mystery(Canvas c, float x, float y, float size) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(size);
        textPaint.setShader(null);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(size * 0.08f);
        textPaint.setColor(0xFF3B0A78);
        // The outline pass runs first so the fill covers its inner half and only an outer border
        // stays visible. Both passes share the baseline y + 0.35 × size, which roughly centres the
        // glyph on y.
        c.drawText("?", x, y + size * 0.35f, textPaint);
        // Style must go back to FILL before the second pass. The leftover stroke width is then
        // ignored.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShader(new LinearGradient(0, y - size * 0.4f, 0, y + size * 0.4f,
                new int[]{0xFFFFFFFF, 0xFF8FE9FF, 0xFF3BA8FF}, null, Shader.TileMode.CLAMP));
        c.drawText("?", x, y + size * 0.35f, textPaint);
        textPaint.setShader(null);
    }
}
