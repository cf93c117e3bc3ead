/*
 * Paints a decorative frame over the whole view and ignores clicks and focus. onDraw first strokes
 * five rounded rectangles that share one centre line, inset by half of NUi.dp(12). It then draws
 * ornaments centred on that same line: one at each corner, one in the middle of the top and bottom
 * edges, and one in the middle of the left and right edges. Two reusable paints and one RectF are
 * reset before each shape. build caches the gradient shaders for the current size.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Decorative royal frame: a layered gold rounded-rect border with corner
 * diamonds, ruby gems on the top and bottom edges and small side diamonds.
 * Shaders are rebuilt whenever the view size changes.
 */
public class RoyalFrameView extends View {

    /**
     * Stroke paint shared by every outline. Its style is set to STROKE once at the top of onDraw
     * and never changed, so each later use only swaps the shader, colour and width.
     */
    private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint for solid interiors; its style is set to FILL before each ornament group.
     */
    private Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private RectF rect = new RectF();
    private LinearGradient goldG, bevelG;
    private RadialGradient rubyG, glowG;
    /**
     * Size the current shaders were built for. Both start at zero, so the first frame that has a
     * size always builds.
     */
    private int cw = 0, ch = 0;

    public RoyalFrameView(Context c) {
        super(c);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * goldG runs diagonally across the whole view and bevelG runs top to bottom, so both depend on
     * w and h. rubyG is centred on the origin because it is only used after the canvas has been
     * translated onto a gem.
     */
    private void build(int w, int h) {
        goldG = new LinearGradient(0, 0, w, h,
            new int[]{0xFFFFF8D2, 0xFFFFD24A, 0xFFB86E00, 0xFFFFEA8A, 0xFF9C5400},
            new float[]{0f, .24f, .52f, .78f, 1f}, Shader.TileMode.CLAMP);
        bevelG = new LinearGradient(0, 0, 0, h,
            new int[]{0xFFFFFBE0, 0xFFD99418, 0xFF783C00, 0xFFE8B43C},
            new float[]{0f, .35f, .7f, 1f}, Shader.TileMode.CLAMP);
        rubyG = new RadialGradient(0, 0, NUi.dp(10),
            new int[]{0xFFFFB8D4, 0xFFE11D48, 0xFF6B0018},
            new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
        glowG = new RadialGradient(w / 2f, h / 2f, Math.max(w, h) * .6f,
            new int[]{0x00FFD24A, 0x26FFD24A}, new float[]{.7f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Nothing is drawn before layout gives the view a size, and a zero size would also give
        // degenerate gradients.
        if (w <= 0 || h <= 0) return;
        if (cw != w || ch != h || goldG == null) { cw = w; ch = h; build(w, h); }

        final float band = NUi.dp(12);
        final float arc = NUi.dp(20);
        final float half = band * .5f;

        // soft translucent gold glow band
        p.setStyle(Paint.Style.STROKE);
        // A shader takes precedence over the paint colour, so it is cleared before every
        // solid-colour stroke.
        p.setShader(null);
        p.setColor(0x38FFD24A);
        p.setStrokeWidth(NUi.dp(18));
        // The three bands share this rectangle, so the wider strokes drawn first show as edges
        // around the narrower ones drawn after them.
        rect.set(half, half, w - half, h - half);
        c.drawRoundRect(rect, arc, arc, p);

        // dark band under the plate
        p.setColor(0xE62E1205);
        p.setStrokeWidth(NUi.dp(13));
        rect.set(half, half, w - half, h - half);
        c.drawRoundRect(rect, arc, arc, p);

        // gold plate
        p.setShader(goldG);
        p.setStrokeWidth(NUi.dp(8.5f));
        rect.set(half, half, w - half, h - half);
        c.drawRoundRect(rect, arc, arc, p);

        // thin dark rim just outside the plate
        p.setShader(null);
        p.setColor(0xFF6B3400);
        p.setStrokeWidth(NUi.dp(1.5f));
        // The rectangle is pushed out by NUi.dp(4.2f) and the corner radius grows by NUi.dp(3), so
        // the rim follows the outer curve of the plate.
        rect.set(half - NUi.dp(4.2f), half - NUi.dp(4.2f),
                 w - half + NUi.dp(4.2f), h - half + NUi.dp(4.2f));
        c.drawRoundRect(rect, arc + NUi.dp(3), arc + NUi.dp(3), p);

        // inner gold bevel
        p.setShader(bevelG);
        p.setStrokeWidth(NUi.dp(1.8f));
        rect.set(half + NUi.dp(5.2f), half + NUi.dp(5.2f),
                 w - half - NUi.dp(5.2f), h - half - NUi.dp(5.2f));
        // The radius shrinks with the inset but is floored at 4, so it can never reach zero or go
        // negative.
        c.drawRoundRect(rect, Math.max(4, arc - NUi.dp(4)), Math.max(4, arc - NUi.dp(4)), p);

        // four rotated gold corner diamonds centred on the band's corners
        float[][] corners = { {half, half}, {w - half, half}, {half, h - half}, {w - half, h - half} };
        float s = NUi.dp(6.5f);
        for (float[] cor : corners) {
            c.save();
            c.translate(cor[0], cor[1]);
            // A square rotated by 45 degrees becomes a diamond standing on its point.
            c.rotate(45);
            fill.setStyle(Paint.Style.FILL);
            // Shaders follow the canvas matrix, so goldG here samples near its own start rather
            // than at the corner's position in the view.
            fill.setShader(goldG);
            rect.set(-s, -s, s, s);
            c.drawRoundRect(rect, NUi.dp(1.5f), NUi.dp(1.5f), fill);
            p.setShader(null);
            p.setColor(0xFF6B3400);
            p.setStrokeWidth(NUi.dp(1.2f));
            c.drawRoundRect(rect, NUi.dp(1.5f), NUi.dp(1.5f), p);
            fill.setShader(null);
            fill.setColor(0xFFFFFBE6);
            c.drawCircle(0, 0, NUi.dp(2.2f), fill);
            // save and restore around each ornament keep its translate and rotate from piling up
            // across loop passes.
            c.restore();
        }

        // ruby relief gems on the top and bottom edges
        for (float y : new float[] { half, h - half }) {
            c.save();
            c.translate(w / 2f, y);
            fill.setStyle(Paint.Style.FILL);
            fill.setShader(goldG);
            // The gold bar is drawn before the rotation, so it lies flat along the edge and the
            // ruby diamond is painted over its centre.
            rect.set(-NUi.dp(26), -NUi.dp(3.5f), NUi.dp(26), NUi.dp(3.5f));
            c.drawRoundRect(rect, NUi.dp(3.5f), NUi.dp(3.5f), fill);
            p.setShader(null);
            p.setColor(0xFF6B3400);
            p.setStrokeWidth(NUi.dp(1.2f));
            c.drawRoundRect(rect, NUi.dp(3.5f), NUi.dp(3.5f), p);
            c.rotate(45);
            float gs = NUi.dp(7.5f);
            rect.set(-gs, -gs, gs, gs);
            // rubyG is centred at the origin, and the translate has placed the origin on the gem
            // centre.
            fill.setShader(rubyG);
            c.drawRoundRect(rect, NUi.dp(2), NUi.dp(2), fill);
            p.setShader(goldG);
            p.setStrokeWidth(NUi.dp(2.2f));
            c.drawRoundRect(rect, NUi.dp(2), NUi.dp(2), p);
            c.restore();
        }

        // small green side diamonds on left/right
        float sd = NUi.dp(5.5f);
        for (float x : new float[] { half, w - half }) {
            c.save();
            // These use the same save, translate and rotate pattern, placed at mid-height on the
            // left and right band lines.
            c.translate(x, h / 2f);
            c.rotate(45);
            rect.set(-sd, -sd, sd, sd);
            fill.setShader(null);
            fill.setColor(0xFF18B37A);
            c.drawRoundRect(rect, NUi.dp(1.5f), NUi.dp(1.5f), fill);
            p.setShader(goldG);
            p.setStrokeWidth(NUi.dp(2.0f));
            c.drawRoundRect(rect, NUi.dp(1.5f), NUi.dp(1.5f), p);
            c.restore();
        }
    }
}
