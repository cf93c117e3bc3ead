/*
 * Holds the effect views and listener glue for a bottom sheet built on FrameLayout. CoinFx keeps a
 * fixed pool of coin particles, runs their physics on a repeating animator and draws them.
 * ChestTrackView turns a bet into a piecewise-linear fill and animates a sheen and a pulsing knob.
 * The small static classes send clicks, API callbacks and animator events back to the sheet, and
 * chest results are posted through uiH so onChestDone runs on the main thread. Closing is gated by
 * the closing flag, which both the animator end listener and the fallback runnable check before
 * calling finishHide.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONArray;

public class L7NatSheet extends FrameLayout {
    final MainActivity act;
    /**
     * Bound to the main looper, so work posted here, such as chest results from ChestCb, runs on
     * the UI thread whatever thread delivered it.
     */
    final Handler uiH = new Handler(Looper.getMainLooper());
    /**
     * Checked by HideEnd and HideFallback before they call finishHide, so neither finishes a hide
     * unless a close is in progress.
     */
    boolean closing = false;
    boolean spinning = false;

    // Finishes the hide if the close animation never reports its end.
    private static final class HideFallback implements Runnable {
        final L7NatSheet sheet;
        HideFallback(L7NatSheet s) { sheet = s; }
        public void run() { if (sheet.closing) sheet.finishHide(); }
    }

    /**
     * Android also calls onAnimationEnd after a cancel, so the closing check is what keeps a
     * cancelled close from finishing the hide.
     */
    private static final class HideEnd extends AnimatorListenerAdapter {
        final L7NatSheet sheet;
        HideEnd(L7NatSheet s) { sheet = s; }
        @Override public void onAnimationEnd(Animator animator) { if (sheet.closing) sheet.finishHide(); }
    }

    /**
     * The animated value is ignored; the animator only serves as a per-frame clock that drives
     * tick().
     */
    private static final class CoinTick implements ValueAnimator.AnimatorUpdateListener {
        final CoinFx fx;
        CoinTick(CoinFx f) { fx = f; }
        public void onAnimationUpdate(ValueAnimator a) { fx.tick(); }
    }

    /**
     * Particles live in parallel arrays indexed by slot, with alive marking the slots in use; the
     * pool never grows past MAX.
     */
    static final class CoinFx extends View {
        static final int MAX = 130;

        final float[] posX = new float[MAX];
        final float[] posY = new float[MAX];
        final float[] velX = new float[MAX];
        final float[] velY = new float[MAX];
        final float[] flip = new float[MAX];
        final float[] flipSpeed = new float[MAX];
        final float[] zRot = new float[MAX];
        final float[] zSpeed = new float[MAX];
        final float[] size = new float[MAX];
        /**
         * Seconds left before a particle starts moving or is drawn; tick counts it down.
         */
        final float[] delay = new float[MAX];
        final float[] grav = new float[MAX];
        final boolean[] alive = new boolean[MAX];

        final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final Matrix matrix = new Matrix();
        final RectF rect = new RectF();
        final Random rnd = new Random();

        Bitmap coin;
        ValueAnimator anim;
        /**
         * Uptime in ms of the previous tick; 0 means the next tick is the first, so it uses a
         * fixed 16 ms step.
         */
        long last = 0;
        final float dens;

        /**
         * Returns null if the asset cannot be opened or decoded; onDraw then draws plain ovals
         * instead of the bitmap.
         */
        static Bitmap loadCoin(Context ctx) {
            InputStream in = null;
            try { in = ctx.getAssets().open("ic/coin.png"); return BitmapFactory.decodeStream(in); }
            catch (Throwable t) { return null; }
            finally { try { if (in != null) in.close(); } catch (Throwable ignore) {} }
        }

        CoinFx(Context ctx) {
            super(ctx);
            dens = ctx.getResources().getDisplayMetrics().density;
            coin = loadCoin(ctx);
        }

        /**
         * Takes the first free slot by a linear scan and silently drops the coin if all MAX are
         * alive. Spin values are random: flip phase 0 to about 2π, flip speed 6 to 15 rad/s, tilt
         * ±30°, tilt speed ±120°/s.
         */
        void spawn(float x, float y, float vx, float vy, float delaySec, float sizePx, float g) {
            int slot = -1;
            for (int i = 0; i < MAX; i++) { if (!alive[i]) { slot = i; break; } }
            if (slot < 0) return;
            alive[slot] = true; posX[slot]=x; posY[slot]=y; velX[slot]=vx; velY[slot]=vy;
            delay[slot]=delaySec; size[slot]=sizePx; grav[slot]=g;
            flip[slot] = rnd.nextFloat() * 6.28f;
            flipSpeed[slot] = 6f + rnd.nextFloat() * 9f;
            zRot[slot] = (rnd.nextFloat() - 0.5f) * 60f;
            zSpeed[slot] = (rnd.nextFloat() - 0.5f) * 240f;
        }

        /**
         * Does nothing until the view has been laid out. With a slot view, the burst origin is
         * that view's centre, converted from window coordinates into this view's coordinates.
         */
        void win(long winAmount, long betAmount, View slot) {
            int cw = getWidth(); int ch = getHeight(); if (cw <= 0 || ch <= 0) return;
            float originX = cw / 2f; float originY = ch * 0.60f;
            if (slot != null) {
                int[] loc = new int[2]; int[] my = new int[2];
                slot.getLocationInWindow(loc); getLocationInWindow(my);
                originX = loc[0] - my[0] + slot.getWidth() / 2f;
                originY = loc[1] - my[1] + slot.getHeight() / 2f;
            }
            // Example: win 500 on bet 100 gives mult 5, so the third tier applies (40 burst, 36
            // rain). A zero bet counts as mult 1. At the top tier, 72+64 spawns exceed the 130
            // slots, so spawn drops the rest.
            float mult = betAmount > 0 ? (float) winAmount / (float) betAmount : 1f;
            int burst, rain; float delayMax;
            if (mult >= 100f) { burst = 72; rain = 64; delayMax = 2.8f; }
            else if (mult >= 20f) { burst = 56; rain = 50; delayMax = 2.4f; }
            else if (mult >= 3f) { burst = 40; rain = 36; delayMax = 1.9f; }
            else { burst = 14; rain = 10; delayMax = 1.2f; }

            for (int i = 0; i < burst; i++) {
                // Angles from -170° to -10° give a negative sine, so in y-down screen space every
                // burst coin starts moving upward, fanned left and right.
                float angleDeg = -170f + rnd.nextFloat() * 160f;
                double rad = Math.toRadians(angleDeg);
                float speed = (380f + rnd.nextFloat() * 540f) * dens;
                // For mult ≥ 3, the second half of the burst waits 0.45 to 0.8 s and forms a
                // second wave; the other coins start within 0.18 s.
                boolean shortLife = mult >= 3f && i >= burst / 2;
                float d = shortLife ? (0.45f + rnd.nextFloat() * 0.35f) : (rnd.nextFloat() * 0.18f);
                spawn(originX + (rnd.nextFloat() - 0.5f) * 70f * dens, originY, (float) Math.cos(rad) * speed, (float) Math.sin(rad) * speed, d, (20f + rnd.nextFloat() * 15f) * dens, 1500f * dens);
            }
            for (int i = 0; i < rain; i++) {
                // Rain starts 30 dp above the top edge, drifts sideways by up to ±40 dp/s, falls
                // at 120 to 340 dp/s, and uses lighter gravity than the burst.
                spawn(rnd.nextFloat() * cw, -30f * dens, (rnd.nextFloat() - 0.5f) * 80f * dens, (120f + rnd.nextFloat() * 220f) * dens, 0.15f + rnd.nextFloat() * delayMax, (18f + rnd.nextFloat() * 14f) * dens, 900f * dens);
            }
            // A no-op while the animator is already running, so coins from repeated wins join the
            // same loop.
            ensureAnim();
        }

        void clear() { for (int i = 0; i < MAX; i++) alive[i] = false; stopAnim(); invalidate(); }
        void ensureAnim() {
            // Resetting last makes the first frame use the fixed step instead of a gap measured
            // from an older run.
            if (anim != null) return; last = 0;
            anim = ValueAnimator.ofFloat(0f, 1f); anim.setDuration(1000); anim.setRepeatCount(ValueAnimator.INFINITE); anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new CoinTick(this));
            anim.start();
        }
        void stopAnim() { if (anim != null) { anim.cancel(); anim = null; } }

        void tick() {
            long now = SystemClock.uptimeMillis();
            // The step is capped at 40 ms, so a 100 ms stall advances coins by only 0.04 s instead
            // of letting them jump.
            float dt = last == 0 ? 0.016f : Math.min(0.04f, (now - last) / 1000f); last = now;
            // groundCap limits falling speed to 1250 dp/s.
            int h = getHeight(), liveCount = 0; float groundCap = 1250f * dens;
            for (int i = 0; i < MAX; i++) {
                if (!alive[i]) continue; liveCount++;
                // Delayed coins still count as live but do not move; any leftover below zero only
                // lets them move on the next tick.
                if (delay[i] > 0) { delay[i] -= dt; continue; }
                velY[i] += grav[i] * dt; if (velY[i] > groundCap) velY[i] = groundCap;
                posX[i] += velX[i] * dt; posY[i] += velY[i] * dt; flip[i] += flipSpeed[i] * dt; zRot[i] += zSpeed[i] * dt;
                // A coin dies once its y has passed the bottom edge by two coin sizes.
                if (posY[i] > h + size[i] * 2f) alive[i] = false;
            }
            // liveCount is taken before culling, so the animator stops on the first tick that
            // finds no coin alive, one frame after the last coin dies.
            if (liveCount == 0) stopAnim(); invalidate();
        }

        @Override protected void onDetachedFromWindow() { stopAnim(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            for (int i = 0; i < MAX; i++) {
                if (!alive[i] || delay[i] > 0) continue;
                // |cos(flip)| squeezes the width to fake a 3D flip. The floor of 0.14 keeps an
                // edge-on coin visible, and below 0.3 the coin is drawn slightly transparent.
                float pseudo = Math.abs((float) Math.cos(flip[i])); if (pseudo < 0.14f) pseudo = 0.14f;
                if (coin != null) {
                    // Width is scaled to the target size times the squeeze and height to the size
                    // alone. The matrix centres the bitmap on the origin, scales, rotates by zRot
                    // and then moves it to the coin's position; that order keeps rotation about
                    // the coin's centre.
                    float sw = size[i] / coin.getWidth() * pseudo; float sh = size[i] / coin.getHeight();
                    matrix.reset(); matrix.postTranslate(-coin.getWidth() / 2f, -coin.getHeight() / 2f); matrix.postScale(sw, sh); matrix.postRotate(zRot[i]); matrix.postTranslate(posX[i], posY[i]);
                    bmpPaint.setAlpha(pseudo < 0.3f ? 200 : 255); canvas.drawBitmap(coin, matrix, bmpPaint);
                } else {
                    // The fallback oval uses the same squeeze on its horizontal radius, with a
                    // gold fill and a darker outline.
                    float rx = size[i] / 2f * pseudo; float ry = size[i] / 2f;
                    rect.set(posX[i] - rx, posY[i] - ry, posX[i] + rx, posY[i] + ry);
                    fallbackPaint.setStyle(Paint.Style.FILL); fallbackPaint.setColor(0xFFFFC21A); canvas.drawOval(rect, fallbackPaint);
                    fallbackPaint.setStyle(Paint.Style.STROKE); fallbackPaint.setStrokeWidth(1.5f * dens); fallbackPaint.setColor(0xFFC77F0A); canvas.drawOval(rect, fallbackPaint);
                }
            }
        }
    }

    // Yellow track that fills as the bet rises; the ambient animation drives
    // the sheen and the knob pulse.
    static final class ChestTrackView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        final Path clipP = new Path();
        /**
         * Fraction of the width that is filled, from 0 to 1.
         */
        float progress = 0.03f;
        float animT = 0f;          // 0..1 animation phase
        ValueAnimator anim;

        ChestTrackView(Context c) { super(c); }

        /**
         * Idempotent: turning it on while running or off while stopped changes nothing.
         */
        void setAmbientActive(boolean on) {
            if (on) {
                if (anim == null) {
                    anim = ValueAnimator.ofFloat(0f, 1f);
                    anim.setDuration(2200);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(ValueAnimator.INFINITE);
                    anim.setRepeatMode(ValueAnimator.RESTART);
                    anim.addUpdateListener(new ChestTick(this));
                    anim.start();
                }
            } else {
                if (anim != null) { anim.cancel(); anim = null; }
            }
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); }
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The animator is dropped here, so the ambient effect stays off after reattaching
            // until setAmbientActive(true) is called again.
            if (anim != null) { anim.cancel(); anim = null; }
        }
        /**
         * Maps the bet onto fixed thresholds by linear interpolation inside each band. Example:
         * 300,000,000 lies halfway between 100M and 500M, giving 0.30+0.20×0.5 = 0.40. A bet of 5M
         * gives 0.025+0.075×0.5 = 0.0625, a bet ≤ 0 gives 0.025, and anything ≥ 5e9 fills fully.
         */
        void setBetProgress(long bet) {
            long[] t = {10000000L, 100000000L, 500000000L, 1000000000L, 5000000000L};
            float[] p = {0.10f, 0.30f, 0.50f, 0.70f, 0.92f};
            float target = 0.025f;
            if (bet > 0) {
                if (bet < t[0]) target = 0.025f + (p[0] - 0.025f) * ((float) bet / (float) t[0]);
                else if (bet >= t[4]) target = 1.0f;
                else {
                    target = p[0];
                    // The bands cover t[0] up to t[4] without gaps, so any bet that reaches this
                    // branch matches one band.
                    for (int i = 0; i < 4; i++) {
                        if (bet >= t[i] && bet < t[i + 1]) {
                            float f = (float) (bet - t[i]) / (float) (t[i + 1] - t[i]);
                            target = p[i] + (p[i + 1] - p[i]) * f; break;
                        }
                    }
                }
            }
            // Changes of 0.002 or less are ignored, so tiny bet changes do not trigger a redraw.
            if (Math.abs(target - progress) > 0.002f) { progress = target; invalidate(); }
        }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float u = NUi.dp(1f);
            // The track is 10 dp tall and vertically centred, and cap is half its height, so the
            // rounded ends are full semicircles.
            float cy = h / 2f, capH = 10f * u, cap = capH / 2f, top = cy - cap, bot = cy + capH / 2f;

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x66000000);
            rect.set(0, top + 1.8f * u, w, bot + 2.2f * u);
            canvas.drawRoundRect(rect, cap, cap, paint);

            rect.set(0, top, w, bot);
            paint.setShader(new LinearGradient(0, top, 0, bot, new int[]{0xFF0A1430, 0xFF28427D, 0xFF0C122B, 0xFF162552, 0xFF345799}, new float[]{0f, 0.22f, 0.52f, 0.80f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, cap, cap, paint);
            paint.setShader(null);

            // A minimum of 11 dp keeps the rounded fill and the knob visible at tiny progress, and
            // the fill is clamped to the width.
            float fill = Math.max(11f * u, progress * w);
            if (fill > w) fill = w;
            float innerPad = 1.2f * u, fillTop = top + innerPad, fillBot = bot - innerPad, r = (fillBot - fillTop) / 2f;

            // soft static glow behind the fill
            paint.setColor(0x3AFACC15);
            float glow = 1.6f * u;
            rect.set(0, top - glow, fill + 1.5f * u, bot + glow);
            canvas.drawRoundRect(rect, cap + glow, cap + glow, paint);

            // Clipping to the rounded fill keeps the gradient and the sheen inside it;
            // restoreToCount undoes the clip before the outline is drawn.
            int checkpoint = canvas.save();
            clipP.reset();
            rect.set(u, fillTop, fill, fillBot);
            clipP.addRoundRect(rect, r, r, Path.Direction.CW);
            canvas.clipPath(clipP);

            paint.setShader(new LinearGradient(0, fillTop, 0, fillBot, new int[]{0xFFFFFBEB, 0xFFFDE047, 0xFFF59E0B, 0xFFB45309}, new float[]{0f, 0.28f, 0.70f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(u, fillTop, fill, fillBot, paint);
            paint.setShader(null);

            float sheenW = Math.max(18f * u, fill * 0.45f);
            // The sheen runs from fully left of the fill at animT 0 to past its end at 1. Example:
            // fill 200 with sheenW 90 sweeps x from -90 to 236.
            float sheenX = -sheenW + (sheenW * 1.4f + fill) * animT;
            paint.setShader(new LinearGradient(sheenX, 0, sheenX + sheenW, 0, new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(u, fillTop, fill, fillBot, paint);
            paint.setShader(null);
            canvas.restoreToCount(checkpoint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(0.9f * u);
            paint.setColor(0x55C4B5FD);
            float hy = top + 1.4f * u;
            canvas.drawLine(cap, hy, w - cap, hy, paint);
            paint.setStrokeWidth(u);
            paint.setColor(0xFF4F46E5);
            rect.set(0, top, w, bot);
            canvas.drawRoundRect(rect, cap, cap, paint);

            // The knob sits slightly inside the end of the fill, so it stays over the coloured
            // part.
            float knobX = fill - r * 0.85f;       // fill-end knob only
            float cx = knobX;
            float pulse = 0.5f + 0.5f * (float) Math.sin(animT * Math.PI * 2);   // gentle yellow pulse
            paint.setStyle(Paint.Style.FILL);
            // The aura alpha moves between 65 and 140 with the pulse; shifting it into the top
            // byte and OR-ing in the RGB gives an ARGB colour.
            int aura = (int) (65 + 75 * pulse);
            paint.setColor((aura << 24) | 0xFEF08A);
            canvas.drawCircle(cx, cy, (4.2f + 1.8f * pulse) * u, paint);
            float echo = animT;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.1f * u);
            // Each cycle the ring grows from 2.4 to 6.8 dp while its alpha fades from 170 to 0.
            paint.setColor(((int) (170 * (1f - echo)) << 24) | 0xFFFFFF);
            canvas.drawCircle(cx, cy, (2.4f + 4.4f * echo) * u, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, (2.3f + 0.4f * pulse) * u, paint);
        }
    }

    /**
     * last starts at 0, so the first update always redraws.
     */
    private static final class ChestTick implements ValueAnimator.AnimatorUpdateListener {
        final ChestTrackView v; long last = 0L;
        ChestTick(ChestTrackView v) { this.v = v; }
        public void onAnimationUpdate(ValueAnimator a) {
            long now = SystemClock.uptimeMillis();
            // Updates less than 48 ms apart are skipped, which keeps redraws to about 20 per
            // second.
            if (now - last < 48) return;   // ~20fps cap
            last = now;
            v.animT = (Float) a.getAnimatedValue();
            v.invalidate();
        }
    }

    private static final class ChestInfoClick implements View.OnClickListener {
        final L7NatSheet sheet; final String label; final long reward;
        ChestInfoClick(L7NatSheet s, String l, long r) { sheet = s; label = l; reward = r; }
        /**
         * Does nothing if the sheet has no activity; otherwise it shows the chest's label and
         * formatted reward in a toast.
         */
        public void onClick(View v) { if (sheet.act != null) sheet.act.natToast("Play " + label + " coins → Win " + L7NatSheet.fmtRw(reward) + " coins!"); }
    }

    private static final class ChestClick implements View.OnClickListener {
        final L7NatSheet sheet; final int tier;
        ChestClick(L7NatSheet s, int t) { sheet = s; tier = t; }
        public void onClick(View v) { sheet.claimChest(tier); }
    }
    /**
     * done may run off the main thread, so the result is posted through uiH rather than handled
     * here.
     */
    private static final class ChestCb implements Api.Callback {
        final L7NatSheet sheet;
        ChestCb(L7NatSheet s) { sheet = s; }
        public void done(final Api.Result r) { sheet.uiH.post(new ChestUiRun(sheet, r)); }
    }
    private static final class ChestUiRun implements Runnable {
        final L7NatSheet sheet; final Api.Result result;
        ChestUiRun(L7NatSheet s, Api.Result r) { sheet = s; result = r; }
        public void run() { sheet.onChestDone(result); }
    }

    private static final class CloseClick implements View.OnClickListener {
        final L7NatSheet sheet;
        CloseClick(L7NatSheet s) { sheet = s; }
        public void onClick(View v) { sheet.hideSheet(); }
    }

    private static final class FinalizeSpinRun implements Runnable {
        final SlotView slotView; final JSONArray wins; final long win, bet; final Runnable onDone;
        FinalizeSpinRun(SlotView s, JSONArray wins, long win, long bet, Runnable onDone) { this.slotView = s; this.wins = wins; this.win = win; this.bet = bet; this.onDone = onDone; }
        /**
         * Marks the spin over and cancels its animator before storing the win lines and amounts.
         * The win animation starts only when something was won, and the pulse only when there are
         * win lines. onDone runs last, so the caller sees the final state.
         */
        public void run() { slotView.spinning = false; if (slotView.anim != null) slotView.anim.cancel(); slotView.winLines = wins; slotView.winAmt = win; slotView.winBet = bet; if (win > 0) slotView.startWinAnim(); if (wins != null && wins.length() > 0) slotView.startPulse(); slotView.invalidate(); if (onDone != null) onDone.run(); }
    }
}
