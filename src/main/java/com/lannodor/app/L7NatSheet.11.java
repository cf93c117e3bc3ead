/*
 * Draws a themed frame and push buttons for a FrameLayout, and forwards taps to the host through
 * small listener classes. CabinetDrawable paints a cabinet whose top corners are rounded, with
 * side walls, bands and rivets. BtnDrawable paints a button whose face looks different when idle,
 * lit or pressed. BetStepClick, AutoClick and AutoRun each keep a reference to the host and call
 * its stepBet, toggleAuto and doSpin methods. The open, spinning and autoSpin flags are shared
 * state, and AutoRun checks them before it starts a spin.
 */
package com.lannodor.app;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class L7NatSheet extends FrameLayout {

    /**
     * AutoRun reads these three flags together, and a spin starts only when open and autoSpin are
     * true and spinning is false.
     */
    boolean open = false;
    boolean spinning = false;
    boolean autoSpin = false;

    /**
     * Draws from the size of its bounds only, and every shape starts at the canvas origin. The
     * Paint, RectF and Path are reused on each draw, so each step resets the path and sets the
     * shader or colour it needs.
     */
    static final class CabinetDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectF = new RectF();
        final Path path = new Path();

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            // d is the value NUi.dp(1) returns. Every size below is a multiple of it, so the
            // cabinet scales with it.
            float d = NUi.dp(1);
            float radius = 12 * d;
            float wall = 7 * d;

            path.reset();
            rectF.set(0, 0, w, h);
            // In the radii array the top-left and top-right pairs are radius and the bottom pairs
            // are zero, so only the top corners are rounded and the bottom edge stays square.
            path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,0,0,0,0}, Path.Direction.CW);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF120E36);
            canvas.drawPath(path, paint);

            float inset = 3 * d;
            // The panel gradient starts at inset rather than 0, so its first colour lines up with
            // the top edge of the inner panel.
            paint.setShader(new LinearGradient(0, inset, 0, h,
                new int[]{0xFF2E2878, 0xFF211C5C, 0xFF171345},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            path.reset();
            // The inner panel sits inset from the top and inside both walls but reaches the full
            // height h. For example, with d = 1 and w = 300, it spans x from 10 to 290.
            rectF.set(wall + inset, inset, w - wall - inset, h);
            // The corner radius shrinks by the inset so the inner curve stays parallel to the
            // outer one: 12d - 3d = 9d.
            float innerR = radius - inset;
            path.addRoundRect(rectF, new float[]{innerR,innerR,innerR,innerR,0,0,0,0}, Path.Direction.CW);
            canvas.drawPath(path, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * d);
            paint.setColor(0xFF7C3AED);
            // Reuses the inner panel path from the fill so the stroke outlines exactly the
            // gradient area.
            canvas.drawPath(path, paint);

            // Side panels
            int saved = canvas.save();
            path.reset();
            rectF.set(0, 0, w, h);
            path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,0,0,0,0}, Path.Direction.CW);
            // Clipping to the outer rounded shape trims the square wall strips at the top corners.
            canvas.clipPath(path);

            paint.setStyle(Paint.Style.FILL);
            // The gradient runs across the wall's width, bright in the middle and dark at both
            // edges. The right wall uses the same colours shifted to x from w - wall to w.
            paint.setShader(new LinearGradient(0, 0, wall, 0,
                new int[]{0xFF1E1B4B, 0xFF4338CA, 0xFF818CF8, 0xFF4338CA, 0xFF1E1B4B},
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            rectF.set(0, 0, wall, h);
            canvas.drawRect(rectF, paint);
            paint.setShader(new LinearGradient(w - wall, 0, w, 0,
                new int[]{0xFF1E1B4B, 0xFF4338CA, 0xFF818CF8, 0xFF4338CA, 0xFF1E1B4B},
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            rectF.set(w - wall, 0, w, h);
            canvas.drawRect(rectF, paint);
            paint.setShader(null);

            paint.setColor(0xFF0E0A2A);
            // These strips and the ones below start at 0.45 of the radius rather than at 0, so
            // they stay clear of the rounded top corners.
            canvas.drawRect(wall, radius * 0.45f, wall + inset, h, paint);
            canvas.drawRect(w - wall - inset, radius * 0.45f, w - wall, h, paint);
            paint.setColor(0x44C084FC);
            // Each side gets three layers: a dark seam, a translucent band from 1.5d to 6.5d past
            // the wall, and a narrow opaque line from 2.8d to 4.4d inside that band.
            canvas.drawRect(wall + d * 1.5f, radius * 0.45f, wall + 6.5f * d, h, paint);
            canvas.drawRect(w - wall - 6.5f * d, radius * 0.45f, w - wall - d * 1.5f, h, paint);
            paint.setColor(0xFFE879F9);
            canvas.drawRect(wall + 2.8f * d, radius * 0.45f, wall + 4.4f * d, h, paint);
            canvas.drawRect(w - wall - 4.4f * d, radius * 0.45f, w - wall - 2.8f * d, h, paint);
            // Restoring removes the clip so the header section can start a fresh save and clip.
            canvas.restoreToCount(saved);

            // Header chrome
            saved = canvas.save();
            path.reset();
            rectF.set(0, 0, w, h);
            path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,0,0,0,0}, Path.Direction.CW);
            canvas.clipPath(path);

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, h * 0.5f,
                new int[]{0x30FFFFFF, 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            // The sheen fades from translucent white to clear over the top half and stops 4.5d
            // inside each wall.
            canvas.drawRect(wall + 4.5f * d, 0, w - wall - 4.5f * d, h * 0.5f, paint);

            // Top band
            paint.setShader(new LinearGradient(0, 0, 0, 6 * d,
                new int[]{0xFF818CF8, 0xFF4F46E5, 0xFF1E1B4B}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, 6 * d, paint);

            // Bottom band
            paint.setShader(new LinearGradient(0, h - 9 * d, 0, h - 2 * d,
                new int[]{0xFF4F46E5, 0xFF818CF8, 0xFF1E1B4B}, new float[]{0f, 0.3f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, h - 9 * d, w, h - 2 * d, paint);
            paint.setShader(null);

            // Dark line under the top band, light line at the top edge
            paint.setColor(0x99000000);
            canvas.drawRect(0, 6 * d, w, 7.2f * d, paint);
            paint.setColor(0x77FFFFFF);
            canvas.drawRect(0, 0.6f * d, w, 1.4f * d, paint);

            // Side rivets
            float rivetSpacing = 30 * d;
            float rivetStart = 26 * d;
            // Rivet rows start at 26d and repeat every 30d while y stays below h - 14d. For h =
            // 120d that gives rows at 26d, 56d and 86d, and the next row at 116d is skipped.
            for (float y = rivetStart; y < h - 14 * d; y += rivetSpacing) {
                for (int side = 0; side < 2; side++) {
                    // Each rivet is centred on its wall: wall / 2 from the left edge or from the
                    // right edge.
                    float cx = side == 0 ? wall / 2f : w - wall / 2f;
                    paint.setColor(0xFF4A3000);
                    // Three circles per rivet: a dark base, a smaller gold disc, and a small white
                    // dot shifted up and left as a highlight.
                    canvas.drawCircle(cx, y, 2.5f * d, paint);
                    paint.setColor(0xFFF2C94C);
                    canvas.drawCircle(cx, y, 1.8f * d, paint);
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(cx - 0.5f * d, y - 0.5f * d, 0.6f * d, paint);
                }
            }

            canvas.restoreToCount(saved);

            // Bottom outer fold
            paint.setColor(0xFF03140F);
            // Drawn after the restore, so the bottom strip is not clipped and covers the full
            // width along the square bottom edge.
            canvas.drawRect(0, h - 2 * d, w, h, paint);
        }

    }

    /**
     * All sizes scale from the height: dp is h / 50. The frame stays fixed at the bottom while the
     * body and face move down when pressed. Pressed changes through drawable state and lit through
     * setLit, and both trigger invalidateSelf only when the value actually changes.
     */
    static final class BtnDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectFrame = new RectF();
        final RectF rectBody = new RectF();
        final Path borderPath = new Path();
        boolean pressed = false;
        boolean lit = false;

        /**
         * Setting the colour to opaque black first means the paint's alpha does not dim the
         * shader, so gradients draw at their own alpha.
         */
        void setFillShader(Shader shader) {
            paint.setColor(0xFF000000);
            paint.setShader(shader);
        }

        void setLit(boolean on) {
            if (on != lit) { lit = on; invalidateSelf(); }
        }

        /**
         * Must return true so the host view passes pressed state into onStateChange.
         */
        @Override public boolean isStateful() { return true; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * Pressed is rebuilt from scratch on every state set, so a state array without
         * state_pressed clears it. Returning true only on a change tells the caller a redraw is
         * needed.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean wasPressed = pressed;
            pressed = false;
            for (int s : states) {
                if (s == android.R.attr.state_pressed) { pressed = true; break; }
            }
            if (pressed != wasPressed) { invalidateSelf(); return true; }
            return false;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            // For a 50 px tall button dp is 1, so every number below reads as pixels at that
            // height.
            float dp = h / 50f;
            float rr = 7 * dp;
            // Pressing moves both the top and the bottom of the body down by 2dp. With dp = 1, the
            // body spans 2.5 to 42 when idle and 4.5 to 44 when pressed, while the frame stays at
            // 33 to 50.
            float pDrop = pressed ? 2 * dp : 0;
            // height of the darker band at the bottom of the body
            float depth = pressed ? 6 * dp : 7.5f * dp;
            float in = 2.5f * dp;
            float bodyTop = in + pDrop;
            float bodyBottom = h - 8 * dp + pDrop;
            float bodyLeft = in;
            float bodyRight = w - in;
            // The glow rings and glow highlights appear when the button is pressed or lit. Pressed
            // takes priority over lit for the colours.
            boolean glow = pressed || lit;

            // outer frame
            rectFrame.set(0.3f*dp, h - 17*dp, w - 0.3f*dp, h);
            paint.setStyle(Paint.Style.FILL);
            setFillShader(new LinearGradient(0, rectFrame.top, 0, rectFrame.bottom,
                new int[]{0xFF1B2A30, 0xFF0A1418, 0xFF020608}, new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectFrame, rr, rr, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(0x26FFFFFF);
            rectFrame.set(dp, h - 16.4f*dp, w - dp, h - 0.6f*dp);
            canvas.drawRoundRect(rectFrame, 6.5f*dp, 6.5f*dp, paint);

            // Draws three rings spreading out from the body edge, each one wider and fainter than
            // the last.
            if (glow) {
                // These colours leave the alpha byte at zero, and the loop below ORs each ring's
                // own alpha into it.
                int on = pressed ? 0x00FF2A22 : 0x0008D4D1;
                for (int i = 0; i < 3; i++) {
                    float off = (i + 0.2f) * dp;
                    paint.setStrokeWidth((i * 0.2f + 1.4f) * dp);
                    // Alpha is (3 - i) * 34 + 20, which gives 122, 88 and 54 for rings 0, 1 and 2,
                    // so the outer rings fade.
                    paint.setColor(on | (((3 - i) * 34 + 20) << 24));
                    rectFrame.set(bodyLeft - off, bodyTop - off, bodyRight + off, bodyBottom + off);
                    canvas.drawRoundRect(rectFrame, (i + 7f) * dp, (i + 7f) * dp, paint);
                }
            }

            // inner rect
            rectBody.set(in, bodyTop, w - in, bodyBottom);

            // inner rect gradient
            paint.setStyle(Paint.Style.FILL);
            setFillShader(new LinearGradient(0, bodyTop, 0, bodyBottom,
                new int[]{0xFF21B3A8, 0xFF0C8279, 0xFF086C66}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectBody, rr, rr, paint);
            paint.setShader(null);

            // clip to the body
            int saved = canvas.save();
            borderPath.reset();
            borderPath.addRoundRect(rectBody, rr, rr, Path.Direction.CW);
            // The clip keeps the darker band and the bottom line inside the rounded body corners.
            canvas.clipPath(borderPath);
            // The band is depth tall above bodyBottom. With dp = 1, it starts at 34.5 when idle
            // and at 38 when pressed.
            float bandTop = bodyBottom - depth;
            rectFrame.set(in, bandTop - dp, w - in, bodyBottom);

            // Texture band
            setFillShader(new LinearGradient(0, rectFrame.top, 0, rectFrame.bottom,
                new int[]{0xFF0E8E84, 0xFF0B8077, 0xFF076C65}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(rectFrame, paint);
            paint.setShader(null);

            paint.setColor(0x55003F3A);
            canvas.drawRect(bodyLeft, bandTop - dp, bodyRight, bandTop - dp*0.2f, paint);

            // Bottom outline band
            paint.setColor(0x6637D9CB);
            canvas.drawRect(bodyLeft, bodyBottom - 1.2f*dp, bodyRight, bodyBottom, paint);
            canvas.restoreToCount(saved);

            // Rim
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f*dp);
            paint.setColor(0xAA4FE7DB);
            rectFrame.set(bodyLeft + 0.6f*dp, bodyTop + 0.6f*dp, bodyRight - 0.6f*dp, bodyBottom - 0.6f*dp);
            canvas.drawRoundRect(rectFrame, 6.4f*dp, 6.4f*dp, paint);

            // Rivets
            paint.setStyle(Paint.Style.FILL);
            float rivetY = bodyBottom - depth * 0.5f - 0.6f*dp;
            int rivetColor = pressed ? 0x00FF4A3A : 0x00D2FF8C;
            // Buttons wider than 1.8 times their height get three rivets at 0.2, 0.5 and 0.8 of
            // the width. Narrower ones get two, at 0.27 and 0.72.
            int rivetCount = w > h * 1.8f ? 3 : 2;
            for (int i = 0; i < rivetCount; i++) {
                float x = rivetCount == 2
                    ? (i == 0 ? w * 0.27f : w * 0.72f)
                    : w * (0.2f + i * 0.3f);
                // The same hue is drawn twice: a faint wide halo with alpha 0x4D and a small core
                // with alpha 0xE6.
                paint.setColor(rivetColor | 0x4D000000);
                canvas.drawCircle(x, rivetY, 2.6f * dp, paint);
                paint.setColor(rivetColor | 0xE6000000);
                canvas.drawCircle(x, rivetY, 1f * dp, paint);
            }

            // Face
            float face = 4 * dp;
            float fl = bodyLeft + face;
            float fr = bodyRight - face;
            float ft = bodyTop + 2.8f*dp;
            // The face sits 2.8dp below the body top and ends 0.6dp above the band, so it shifts
            // down together with the body when pressed.
            float fb = bandTop - 0.6f*dp;
            rectFrame.set(fl, ft, fr, fb);

            int[] baseC;
            int strokeC;
            // The checks run in this order: pressed colours win over lit, and lit wins over idle
            // grey.
            if (pressed) {
                baseC = new int[]{0xFFFF8A70, 0xFFEC3023, 0xFFD2150C};
                strokeC = 0xFF9A1008;
            } else if (lit) {
                baseC = new int[]{0xFFFFEA1A, 0xFFFFD90A, 0xFFFFB210};
                strokeC = 0xFFF0600C;
            } else {
                baseC = new int[]{0xFF959998, 0xFF9B9D9B, 0xFF878B8F};
                strokeC = 0xFF0F5F5A;
            }

            paint.setStyle(Paint.Style.FILL);
            setFillShader(new LinearGradient(0, ft, 0, fb,
                baseC, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectFrame, 5 * dp, 5 * dp, paint);
            paint.setShader(null);

            // Inner face stroke
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f*dp);
            paint.setColor(strokeC);
            canvas.drawRoundRect(rectFrame, 5 * dp, 5 * dp, paint);

            // When the button glows, three inset rings replace the top shade. When it is idle, a
            // dark gradient across the top gives the face depth instead.
            if (glow) {
                int glowC = pressed ? 0x00FFB4A4 : 0x00FFF6A8;
                int[] rA = new int[]{0x66, 0x38, 0x1A};
                for (int i = 0; i < 3; i++) {
                    float R = (i * 1.3f + 1.6f) * dp;
                    paint.setStrokeWidth(1.4f * dp);
                    paint.setColor((rA[i] << 24) | glowC);
                    rectBody.set(fl + R, ft + R, fr - R, fb - R);
                    // The ring corner radius shrinks as the ring moves inward, and it never goes
                    // below 1. With dp = 1, ring 2 sits 4.2 in, so 5 - 4.2 = 0.8, which is raised
                    // to 1.
                    canvas.drawRoundRect(rectBody, Math.max(1f, 5 * dp - R), Math.max(1f, 5 * dp - R), paint);
                }
            } else {
                // Top shade
                paint.setStyle(Paint.Style.FILL);
                rectBody.set(fl + 1.2f * dp, ft + 1.2f * dp, fr - 1.2f * dp, ft + 6 * dp);
                setFillShader(new LinearGradient(0, rectBody.top, 0, rectBody.bottom,
                    new int[]{0x30000000, 0x00000000}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(rectBody, paint);
                paint.setShader(null);
            }

            // Face highlight
            paint.setStyle(Paint.Style.FILL);
            // The highlight covers the top 42% of the face height and is drawn in every state, on
            // top of either the glow rings or the shade.
            rectBody.set(fl + 1.2f * dp, ft + 1.2f * dp, fr - 1.2f * dp, ft + (fb - ft) * 0.42f);
            setFillShader(new LinearGradient(0, rectBody.top, 0, rectBody.bottom,
                new int[]{0x30FFFFFF, 0x04FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectBody, face, face, paint);
            paint.setShader(null);
        }

    }

    /**
     * Each instance carries a fixed delta and passes it to stepBet on every click.
     */
    private static final class BetStepClick implements OnClickListener {
        final L7NatSheet host;
        final int delta;
        BetStepClick(L7NatSheet host, int delta) { this.host = host; this.delta = delta; }
        @Override public void onClick(View v) { host.stepBet(delta); }
    }

    private static final class AutoRun implements Runnable {
        final L7NatSheet host;
        AutoRun(L7NatSheet h) { host = h; }
        /**
         * Checks the shared flags each time it runs, so it does nothing once the sheet is closed,
         * auto mode is off, or a spin is already in progress.
         */
        @Override public void run() { if (host.open && host.autoSpin && !host.spinning) host.doSpin(); }
    }

    /**
     * Every click calls toggleAuto on the host.
     */
    private static final class AutoClick implements OnClickListener {
        final L7NatSheet host;
        AutoClick(L7NatSheet h) { host = h; }
        @Override public void onClick(View v) { host.toggleAuto(); }
    }

}
