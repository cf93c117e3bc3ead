/*
 * Draws two kinds of arcade-style controls using only Canvas calls, with no image assets: a
 * rectangular keycap button and a small round icon button, both nested in a FrameLayout that adds
 * nothing of its own. For the keycap, a repeating ValueAnimator passes each frame's fraction into
 * tick, which eases the press, decays the release and win flashes, and invalidates so onDraw
 * repaints from those fields. Touch events only set targets, and the animator produces the motion,
 * so a keycap animates only while it is attached and visible. The icon button has no animator; it
 * repaints directly on touch and picks its glyph from an integer kind.
 */
package com.lannodor.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class L7NatSheet extends FrameLayout {

    /* =======================================================================
     *  INNER CLASSES : all assets are 100% generated with Canvas
     * ======================================================================= */

    /**
     * Modern arcade button, generated entirely in code.
     * Dark glass body, thin bezel, colour reflection inside the body,
     * vertical highlight, drifting shine band, glowing LED ring,
     * bold label with depth. Stays lit while holding the
     * "lit" role; emits a busy shimmer while a function is running.
     */
    static final class ImgBtn extends View {
        final Paint   pBmp  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        /**
         * Shared by every shape pass in onDraw; each pass sets its own style, colour and shader
         * first, because state left by the previous pass would otherwise carry over.
         */
        final Paint   pFx   = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint   pTxt  = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * dst is the keycap rectangle for the current frame; rg is scratch space that each pass
         * overwrites, so its contents are only valid within one pass.
         */
        final RectF   dst = new RectF(), rg = new RectF();
        /**
         * Reused across frames and reset before every rebuild, so onDraw allocates no new paths.
         */
        final Path    clip = new Path(), band = new Path(), star = new Path();
        final Matrix  mx = new Matrix();
        /**
         * bandSh is the cached sweep gradient, and bandW is the band width it was built for; the
         * shader is rebuilt only when that width changes.
         */
        Shader  bandSh;
        float   bandW = -1;

        /**
         * dens is the display density, read once, which d() uses to turn dp into pixels.
         */
        final String keyA, keyB;     final float dens;
        boolean lit = false;         // role is ON / stop mode
        boolean busy = false;        // function running, autoplay
        /**
         * Null whenever the clock is stopped; startAnim and stopAnim rely on this to avoid running
         * two animators.
         */
        ValueAnimator anim;

        /* interactive state : kept separate from the idle animation so that
           animated AND static (pre-set !) controls both react to presses */
        float press = 0, pressTarget = 0;  // physical press, eased both ways
        float flash = 0;                   // settle flash after a release
        float winFlash = 0f;               // big-win celebration flash (0..1 decay)
        float phase = 0;                   // idle animation clock

        /**
         * Starts a gold celebration glow at full strength; only tick decays it, so it fades only
         * while the animator is running.
         */
        void flashWin(){ winFlash = 1f; invalidate(); }

        ImgBtn(Context c, String a, String b){
            super(c);
            keyA = a; keyB = b;
            dens = c.getResources().getDisplayMetrics().density;
            setClickable(true);
        }
        /**
         * Converts dp to pixels; at density 2, d(2.5f) returns 5.
         */
        float d(float dp){ return dp * dens; }

        /**
         * flash is set only when the state actually changes, so calling setLit(true) again does
         * not replay the shine sweep.
         */
        void setLit(boolean v){
            if (v != lit) { lit = v; flash = 1f; invalidate(); }
        }

        /**
         * Only repaints; onDraw reads busy to triple the pulse rate, run repeated shine sweeps and
         * raise the glow floor.
         */
        void setBusy(boolean v){
            if (v != busy) { busy = v; invalidate(); }
        }

        /** 0 -> 1 repeating clock : controls the sheen timing and breath. */
        void startAnim(){
            if (anim != null) return;
            anim = ValueAnimator.ofFloat(0f, 1f);
            // One 2.8 s cycle maps phase from 0 to 1 and then repeats; onDraw scales phase by 3
            // while busy.
            anim.setDuration(2800);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            // The holder class forwards each frame's fraction to tick.
            anim.addUpdateListener(new ImgBtnTick(this));
            anim.start();
        }
        void stopAnim(){
            if (anim != null) { anim.cancel(); anim = null; }
        }

        /**
         * Runs once per animator frame, so easing speed depends on frame rate; pressing from 0 to
         * 1 gives press 0.38, then about 0.62, then 0.76, and so on. Starting from 1, flash takes
         * about 44 frames to fall below 0.01, and winFlash takes about 75.
         */
        void tick(float f){
            phase = f;
            press += (pressTarget - press) * 0.38f;       // eased press motion
            // Snaps press to its target once it is close, so the geometric easing ends at an exact
            // value instead of approaching it forever.
            if (Math.abs(pressTarget - press) < 0.01f) press = pressTarget;
            flash *= 0.90f;                               // settle-flash decay
            if (flash < 0.01f) flash = 0f;
            winFlash *= 0.94f;
            if (winFlash < 0.01f) winFlash = 0f;
            invalidate();
        }

        @Override protected void onAttachedToWindow(){
            super.onAttachedToWindow();
            // Starts the clock only when visible; a hidden button stays idle until
            // onVisibilityChanged reports VISIBLE.
            if (getVisibility() == View.VISIBLE) startAnim();
        }
        @Override protected void onDetachedFromWindow(){ stopAnim(); super.onDetachedFromWindow(); }
        @Override protected void onVisibilityChanged(View changed, int vis){
            super.onVisibilityChanged(changed, vis);
            // The isAttachedToWindow check stops a visibility change that happens before
            // attachment from starting an animator that onDetachedFromWindow would never see.
            if (vis == View.VISIBLE && isAttachedToWindow()) startAnim(); else stopAnim();
        }
        @Override public boolean onTouchEvent(MotionEvent e){
            int ac = e.getActionMasked();
            // Press on down and release on up with a settle flash that drives one shine sweep;
            // cancel releases without a flash.
            if (ac == MotionEvent.ACTION_DOWN)      { pressTarget = 1f; performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }
            else if (ac == MotionEvent.ACTION_UP)   { pressTarget = 0f; flash = 1f; }
            else if (ac == MotionEvent.ACTION_CANCEL){ pressTarget = 0f; }
            // Delegating keeps the normal click handling the constructor enabled with
            // setClickable.
            return super.onTouchEvent(e);
        }

        /** Procedural four-pointed starburst with a hot white core. */
        void drawGlint(android.graphics.Canvas cv, float cx, float cy, float big, int a){
            // Skips glints that would be invisible or smaller than a pixel.
            if (a <= 0 || big < 1f) return;
            // w is the half-width of the star's waist; with big = 10 px the four points narrow to
            // joints 1.6 px from the centre.
            float w = big * 0.16f;
            star.reset();
            star.moveTo(cx, cy - big); star.lineTo(cx + w, cy - w); star.lineTo(cx + big, cy);
            star.lineTo(cx + w, cy + w); star.lineTo(cx, cy + big); star.lineTo(cx - w, cy + w);
            star.lineTo(cx - big, cy); star.lineTo(cx - w, cy - w); star.close();
            pFx.setShader(null);
            pFx.setStyle(Paint.Style.FILL);
            // a goes into the alpha byte and must stay within 0..255; onDraw passes 255*k with k
            // at most 1.
            pFx.setColor((a << 24) | 0x00FFFFFF);
            cv.drawPath(star, pFx);
            // A faint core circle at one third of the star's alpha softens its centre.
            pFx.setColor(((a / 3) << 24) | 0x009FFBFF);
            cv.drawCircle(cx, cy, big * 0.55f, pFx);
        }

        /** Sparkle anchors : normalized x,y and timing offset. */
        static final float[][] GLINT = {
            {0.06f, 0.50f, 0.00f}, {0.94f, 0.50f, 0.33f},
            {0.50f, 0.05f, 0.66f}, {0.50f, 0.95f, 0.17f},
            {0.10f, 0.14f, 0.50f}, {0.90f, 0.86f, 0.83f}
        };

        @Override protected void onDraw(android.graphics.Canvas cv){
            float w = getWidth(), h = getHeight();
            // A view with zero width or height draws nothing.
            if (w <= 0 || h <= 0) return;

            float mB  = d(2.5f);                  // side bezel
            float mT  = d(3.0f);                  // top lip
            float lift = d(4.2f);                 // rest position above the shelf
            // At density 1 and h = 48, body = 48 - 6 - 4.2 = 37.8 px, which leaves room for the
            // top lip and the travel below.
            float body = h - mT * 2 - lift;       // resting keycap height
            float bodyW = w - mB * 2;

            /* ---- the key physically travels down onto the shelf ---------- */
            float cx = w / 2f;
            // At full press sc = 0.975, so the keycap shrinks by 2.5 percent each way.
            float sc = 1f - 0.025f * press;       // slight squeeze under the thumb
            float kw = bodyW * sc, kh = body * sc;
            // At full press the cap moves down 0.85 * 4.2 = 3.57 dp toward the shelf.
            float shift = lift * press * 0.85f;   // displacement amount
            float cyB = mT + body / 2f + shift;   // centre of the moving keycap
            dst.set(cx - kw / 2f, cyB - kh / 2f, cx + kw / 2f, cyB + kh / 2f);
            float rad = d(3.5f);

            /* ---- light target ------------------------------------------ */
            float cycle = (float) Math.sin(phase * 6.2831855f * (busy ? 3f : 1f)) * 0.5f + 0.5f;
            // Adds the press, release flash and win flash, capped at 1; lit or busy then raise it
            // to at least 0.72, so held roles keep glowing.
            float target = Math.min(1f, press + flash + winFlash);
            if (lit || busy) target = Math.max(target, 0.72f);
            // Holds RGB with a zero alpha byte, so each pass can OR in its own alpha; lit red
            // takes priority over win gold, and gold shows only while winFlash is above 0.10.
            int COL = lit ? 0x00EF4444
                    : (winFlash > 0.10f ? 0x00FACC15   // celebration gold
                    : 0x0038BDF8);                     // ready electric blue

            /* ---- 1 . underglow : coloured halo around the whole keycap -- */
            pFx.setShader(null);
            // The halo is skipped when the light level is nearly zero.
            if (target > 0.05f) {
                pFx.setStyle(Paint.Style.STROKE);
                pFx.setStrokeWidth(d(1.6f));
                // Four rings, each 1 dp further out and dimmer; at target 1 their alphas are 107,
                // 84, 61 and 38.
                for (int i = 0; i < 4; i++) {
                    float spread = d(1.0f) * (i + 1);
                    int a = (int)((0.42f - i * 0.09f) * target * 255f);
                    if (a <= 0) continue;
                    // The clamp keeps the alpha from overflowing into the colour bytes.
                    pFx.setColor((Math.min(255, a) << 24) | COL);
                    rg.set(dst.left - spread, dst.top - spread, dst.right + spread, dst.bottom + spread);
                    cv.drawRoundRect(rg, rad + spread, rad + spread, pFx);
                }
            }

            /* ---- 2 . solid drop shadow snug under the rest position ---- */
            pFx.setStyle(Paint.Style.FILL);
            pFx.setColor(0x66000000);
            // The shadow starts rad above the cap's bottom, so its rounded top is hidden under the
            // face; its reach below is lift, shrinking to a quarter of that at full press.
            rg.set(dst.left + d(0.5f), dst.bottom - rad,
                   dst.right - d(0.5f),
                   dst.bottom + lift * (1f - press * 0.75f) + d(1.5f));
            cv.drawRoundRect(rg, rad, rad, pFx);

            /* ---- 3 . bottom face (2.5D depth) : kept shallow on purpose - */
            float side = lift * (1f - press * 0.8f); // vanishes as the key lands
            // The depth face is skipped when its visible height is 0.6 dp or less.
            if (side > d(0.6f)) {
                // Starts above the cap's bottom so the face drawn next covers its top edge.
                rg.set(dst.left, dst.bottom - rad - d(1f), dst.right, dst.bottom + side);
                pFx.setColor(0xFF000000);
                // A new gradient is allocated each frame; red when lit, bright blue once target
                // exceeds 0.2, otherwise dim blue.
                pFx.setShader(new LinearGradient(0, rg.top, 0, rg.bottom,
                    (lit) ? new int[]{0xFFDC2626, 0xFF7F1D1D}
                    : (target > 0.2f) ? new int[]{0xFF38BDF8, 0xFF0369A1}
                    : new int[]{0xAA1E40AF, 0xCC0F172A},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                cv.drawRoundRect(rg, rad, rad, pFx);
                // Clears the shader so the next fill is not painted with this gradient.
                pFx.setShader(null);
            }

            /* ---- 4 . dark glass face : tinted SLIGHTLY for reflection --- */
            pFx.setStyle(Paint.Style.FILL);
            // An opaque paint colour lets the shader's own per-stop alpha set the tint.
            pFx.setColor(0xFF000000);             // opaque base
            if (lit)
                pFx.setShader(new LinearGradient(0, dst.top, 0, dst.bottom,
                    new int[]{0xBB7F1D1D, 0x99EF4444, 0xCC450A0A}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            else
                pFx.setShader(new LinearGradient(0, dst.top, 0, dst.bottom,
                    new int[]{0x661E3A8A, 0x442563EB, 0x770B1128}, new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
            cv.drawRoundRect(dst, rad, rad, pFx);
            pFx.setShader(null);

            /* from here on : everything stays INSIDE the glass */
            int sv = cv.save();
            // The clip has the same rounded shape as the face, so the reflection, highlight and
            // band drawn as plain rectangles or paths never spill past the corners.
            clip.reset(); clip.addRoundRect(dst, rad, rad, Path.Direction.CW);
            cv.clipPath(clip);

            /* body reflection / glow : STRONGER than the edges, because the
               cap picks up colour from the LED instead of staying grey */
            if (target > 0.02f || cycle > 0f) {
                // With cycle 0.5 and target 0, inner = 0.19; with target 0.72 it becomes about
                // 0.81, so the lit glow is strong and the idle glow only breathes.
                float inner = cycle * 0.10f + 0.14f + 0.86f * target;
                inner = Math.min(1f, inner);
                pFx.setStyle(Paint.Style.FILL);
                pFx.setColor(0xFF000000);
                // Centred on the moving cap, the gradient fades from a pale core through COL at 55
                // percent to transparent, with a radius of 0.65 of the larger cap side.
                pFx.setShader(new RadialGradient(cx, cyB, Math.max(kw, kh) * 0.65f,
                    new int[]{((int)(inner * 205)) << 24 | (lit ? 0x00FCA5A5 : 0x007DD3FC),
                              ((int)(inner * 95)) << 24 | COL, 0},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                cv.drawRect(dst, pFx);
                pFx.setShader(null);
            }

            /* ---- 5 . arcade highlight : upper half, vertical ----------- */
            rg.set(dst.left, dst.top, dst.right, dst.top + kh * 0.48f);
            pFx.setColor(0xFF000000);
            pFx.setShader(new LinearGradient(0, rg.top, 0, rg.bottom,
                new int[]{0x58FFFFFF, 0x1EFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            cv.drawRect(rg, pFx);
            pFx.setShader(null);

            /* ---- 6 . shine band : spaced sweeps, gentle alpha ---------- */
            float tt;                              // 0..1 sweep progress
            // While busy, each animator cycle gives three sweeps.
            if (busy) tt = (phase * 3f) % 1f;      // three quick passes
            else {                                  // one pass on highlight
                // flash falls from 1 toward 0 after a release or a lit change, so tt rises from 0
                // toward 1 and the band crosses the cap once.
                float since = 1f - flash;           // 0..1 since release
                tt = since;
            }
            // The band is drawn only while busy or while the settle flash is above 0.04.
            if (busy || flash > 0.04f) {
                float ew = kw * 0.34f;
                // Rebuilding only when the width changes avoids allocating a shader every frame.
                if (bandSh == null || ew != bandW) {
                    bandW = ew;
                    bandSh = new LinearGradient(0, 0, ew, 0,
                        new int[]{0x00FFFFFF, 0xAAFFFFFF, 0x00FFFFFF},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                }
                // At tt = 0 the band's right edge sits at dst.left, and at tt = 1 bx is dst.right
                // + 0.4*kh, so every sweep starts and ends fully off the cap.
                float bx = dst.left - ew - kh * 0.4f + (kw + ew + kh * 0.8f) * tt;
                // The gradient spans 0..ew, so translating it by bx lines it up with the band's
                // left edge.
                mx.setTranslate(bx, 0);
                bandSh.setLocalMatrix(mx);
                pFx.setStyle(Paint.Style.FILL);
                pFx.setShader(bandSh);
                pFx.setColor(0xFFFFFFFF);
                band.reset();
                // Shifting the top edge right by sk turns the band into a slanted parallelogram.
                float sk = kh * 0.4f;
                band.moveTo(bx + sk, dst.top); band.lineTo(bx + sk + ew, dst.top);
                band.lineTo(bx + ew, dst.bottom); band.lineTo(bx, dst.bottom); band.close();
                cv.drawPath(band, pFx);
                pFx.setShader(null);
            }

            // Removes the clip, so the LED ring and label can draw on the cap's edge.
            cv.restoreToCount(sv);

            /* ---- the LED : bright when live, dead glass when off ------ */
            pFx.setStyle(Paint.Style.STROKE);
            pFx.setStrokeWidth(d(1.15f));
            // The ring brightens once target passes 0.3: pink when lit, otherwise pale blue.
            pFx.setColor(target > 0.3f ? (lit ? 0xFFFCA5A5 : 0xFFE0F2FE) : 0x997DD3FC);
            cv.drawRoundRect(dst, rad, rad, pFx);
            // inner "machined cap" accent line
            pFx.setStrokeWidth(d(0.9f));
            pFx.setColor(0xCCFFFFFF);
            cv.drawLine(dst.left + rad, dst.top + d(0.9f), dst.right - rad, dst.top + d(0.9f), pFx);

            /* ---- label : deep shadow + shine, never flat -------------- */
            pTxt.setTextAlign(Paint.Align.CENTER);
            // Bold typeface is looked up again every frame.
            pTxt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            float tx = dst.centerX();
            float ty = dst.centerY();
            // The bet buttons draw a small BET caption above a larger sign instead of a single
            // word.
            if ("btn_minus".equals(keyA) || "btn_plus".equals(keyA)) {
                String big = "btn_minus".equals(keyA) ? "\u2212" : "+"; // math minus sign
                pTxt.setLetterSpacing(0.03f);
                // "BET" caption : both buttons share the exact same cap height
                pTxt.setTextSize(d(10f));
                pTxt.setColor(0xBB020617);
                // The dark copy sits 0.8 dp below the white one, which gives a drop shadow.
                cv.drawText("BET", tx, ty - d(1.8f), pTxt);
                pTxt.setColor(0xFFFFFFFF);
                cv.drawText("BET", tx, ty - d(2.6f), pTxt);
                pTxt.setTextSize(d(14.5f));
                // The sign's shadow is drawn 0.8 dp lower, at 11.8 dp.
                float by = ty + d(11.0f);    // lower point
                pTxt.setColor(0xBB020617);
                cv.drawText(big, tx, ty + d(11.8f), pTxt);
                pTxt.setColor(0xFFFFFFFF);
                cv.drawText(big, tx, by, pTxt);
            } else {
                // STOP appears only when lit and keyB is non-null; otherwise btn_spin shows SPIN
                // and every other key shows AUTO.
                String label = (lit && keyB != null) ? "STOP" : ("btn_spin".equals(keyA) ? "SPIN" : "AUTO");
                pTxt.setLetterSpacing("btn_spin".equals(keyA) ? 0.08f : 0.03f);
                pTxt.setTextSize(d("btn_spin".equals(keyA) ? 18.5f : 13.5f));
                Paint.FontMetrics fm = pTxt.getFontMetrics();
                // ascent is negative and descent positive, so subtracting half their sum centres
                // the glyph box on ty; with ascent -17 and descent 4.5 the baseline is ty + 6.25.
                float baseline = ty - (fm.ascent + fm.descent) / 2f;
                pTxt.setColor(0xBB020617);
                cv.drawText(label, tx, baseline + d(1.0f), pTxt);               // soft drop shadow
                pTxt.setColor(0xFFFFFFFF);
                cv.drawText(label, tx, baseline, pTxt);
            }

            /* ---- sparkles : brief glints around the keycap rim ---------- */
            for (int d = 0; d < GLINT.length; d++) {
                // Each glint has its own offset; the doubled rate gives two bright lobes per
                // cycle, or six while busy.
                float cyc = (float) Math.sin((phase * (busy ? 3f : 1f) * 2f + GLINT[d][2]) * 6.2831855f);
                // The negative half of each sine is skipped, so every glint is dark half the time.
                if (cyc <= 0f) continue;               // most cycles stay dark
                // Cubing sharpens the peak; the light level scales brightness from 0.15 when idle
                // up to 1.
                float k = cyc * cyc * cyc * (0.15f + target * 0.85f);
                // The loop index d does not hide the method d(), because Java keeps method and
                // variable names apart; glint size runs from 0.45 to 1 times 6.5 dp.
                drawGlint(cv, dst.left + GLINT[d][0] * kw,
                              dst.top  + GLINT[d][1] * kh,
                              d(6.5f) * (0.45f + 0.55f * k), (int)(255 * k));
            }
        }
    }

    /** Tiny holder so the animator listener can reach the button. */
    private static final class ImgBtnTick implements ValueAnimator.AnimatorUpdateListener {
        final ImgBtn b;
        ImgBtnTick(ImgBtn b){ this.b = b; }
        /**
         * getAnimatedFraction repeats 0..1 on each cycle of the infinite animator.
         */
        @Override public void onAnimationUpdate(ValueAnimator a){ b.tick(a.getAnimatedFraction()); }
    }

    /* =======================================================================
     *  ARCADE ICON BUTTONS (Clock / Sound / Mute / Help / Close / Info)
     * ======================================================================= */

    /** Small circular glass button with a clean line icon. */
    static final class IconBtn extends View {
        static final int K_CLOCK = 0, K_SOUND = 1, K_MUTE = 2, K_HELP = 3,
                         K_CLOSE = 4, K_INFO = 5;
        /**
         * Selects which glyph onDraw paints; any value not otherwise matched falls through to the
         * question-mark branch.
         */
        int kind;
        /**
         * True between down and up or cancel; it shifts the whole button down by one unit and
         * brightens the rim.
         */
        boolean down = false;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final RectF rf = new RectF();

        IconBtn(Context c, int kind){ super(c); this.kind = kind; setClickable(true); }

        /**
         * Lets a caller swap glyphs in place, for example between sound and mute.
         */
        void setKind(int k){ kind = k; invalidate(); }

        @Override public boolean onTouchEvent(MotionEvent e){
            int ac = e.getActionMasked();
            if (ac == MotionEvent.ACTION_DOWN)      { down = true; invalidate(); }
            else if (ac == MotionEvent.ACTION_UP ||
                     ac == MotionEvent.ACTION_CANCEL){ down = false; invalidate(); }
            return super.onTouchEvent(e);
        }

        @Override protected void onDraw(android.graphics.Canvas cv){
            super.onDraw(cv);
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float sh = NUi.dp(1f);                // 1dp unit, also the press offset
            // Pressing moves the whole button down by one unit instead of scaling it.
            float cx = w / 2f, cy = h / 2f + (down ? sh : 0);
            float r  = Math.min(w, h) / 2f;
            // The face is inset half a unit from the bounds, so the rim strokes stay inside the
            // view.
            float face = r - sh * 0.5f;
            boolean info = (kind == K_INFO);      // solid icons = paper key

            /* keycap body */
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            // The info key is a gold filled disc with a single thin rim; every other kind uses the
            // dark disc with two rims.
            if (info) {
                p.setShader(new LinearGradient(0, cy - face, 0, cy + face,
                    0xFFFFE9A0, 0xFFE3A62A, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, face, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sh);
                p.setColor(0xFFB97C10);                     // top catch-light rim
                cv.drawCircle(cx, cy, face - sh * 0.5f, p);
            } else {
                p.setShader(new LinearGradient(0, cy - face, 0, cy + face,
                    0xFF2B2778, 0xFF151245, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, face, p);
                p.setShader(null);
                // A two-unit rim inset one unit; a thinner dark ring two units further in adds
                // depth.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sh * 2f);
                p.setColor(down ? 0xFFBAE6FD : 0xFF60A5FA);   // catch-light / shadow rim
                cv.drawCircle(cx, cy, face - sh, p);
                p.setStrokeWidth(sh); p.setColor(0x66000000); // bottom shadow rim
                cv.drawCircle(cx, cy, face - sh * 3f, p);
            }

            /* icon strokes / glyphs : dark ink on the solid paper key */
            float g = face * 0.52f;                 // glyph radius
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width grows with the face but never drops below 1.8 units, so small buttons
            // keep visible lines.
            p.setStrokeWidth(Math.max(sh * 1.8f, face * 0.15f));
            // Dark ink on the gold info key, white on the dark keys.
            p.setColor(info ? 0xFF5B3A06 : 0xFFFFFFFF);

            if (kind == K_CLOCK) {
                // A circle with two hands from the centre, one straight up and one toward the
                // lower right.
                cv.drawCircle(cx, cy, g * 1.05f, p);
                cv.drawLine(cx, cy, cx, cy - g * 0.62f, p);
                cv.drawLine(cx, cy, cx + g * 0.48f, cy + g * 0.20f, p);
            } else if (kind == K_SOUND || kind == K_MUTE) {
                // speaker cone
                p.setStyle(Paint.Style.FILL);
                // The cone is a filled six-point outline: a narrow box on the left that widens to
                // full height at cx.
                path.reset();
                path.moveTo(cx - g * 0.95f, cy - g * 0.32f);
                path.lineTo(cx - g * 0.50f, cy - g * 0.32f);
                path.lineTo(cx,             cy - g * 0.78f);
                path.lineTo(cx,             cy + g * 0.78f);
                path.lineTo(cx - g * 0.50f, cy + g * 0.32f);
                path.lineTo(cx - g * 0.95f, cy + g * 0.32f);
                path.close();
                cv.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE);
                if (kind == K_SOUND) {
                    // waves
                    rf.set(cx - g * 0.05f - g*0.5f, cy - g*0.5f, cx - g*0.05f + g*0.5f, cy + g*0.5f);
                    // Android measures angles clockwise from 3 o'clock, so -48..+48 degrees draws
                    // right-facing waves, and the two radii nest.
                    cv.drawArc(rf, -48f, 96f, false, p);
                    rf.set(cx - g * 0.05f - g*0.98f, cy - g*0.98f, cx - g*0.05f + g*0.98f, cy + g*0.98f);
                    cv.drawArc(rf, -48f, 96f, false, p);
                } else {
                    // strike-through = muted
                    float x0 = cx + g * 0.32f, x1 = cx + g * 0.98f;
                    float ya = cy - g * 0.30f, yb = cy + g * 0.30f;
                    // Two crossing lines to the right of the cone take the place of the waves.
                    cv.drawLine(x0, ya, x1, yb, p);
                    cv.drawLine(x1, ya, x0, yb, p);
                }
            } else if (kind == K_CLOSE) {             // round close button
                // Both diagonals span 0.7 of the glyph radius from the centre.
                float k = g * 0.70f;
                cv.drawLine(cx - k, cy - k, cx + k, cy + k, p);
                cv.drawLine(cx + k, cy - k, cx - k, cy + k, p);
            } else {                                  // K_HELP / K_INFO
                // big bold "i" on the solid pill so its shape reads at a
                // glance (not a small italic i)
                p.setStyle(Paint.Style.FILL);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(info
                    ? Typeface.create(Typeface.SERIF, Typeface.BOLD)
                    : Typeface.DEFAULT_BOLD);
                // The info glyph is slightly smaller because its serif face differs from the
                // default bold.
                p.setTextSize(face * (info ? 1.30f : 1.40f));
                Paint.FontMetrics fm = p.getFontMetrics();
                // Subtracting half of ascent plus descent centres the glyph vertically on cy, as
                // in the keycap label.
                cv.drawText(info ? "i" : "?", cx,
                    cy - (fm.ascent + fm.descent) / 2f, p);
            }
        }
    }
}
