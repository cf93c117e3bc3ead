/*
 * Draws a PK battle header over the room: two tinted halves behind the seats, an animated split
 * bar whose seam follows red's share of the score, star score labels, a countdown, a crown, and an
 * end button. show() fills it from the score object and the remaining time. tick() keeps the
 * countdown current and hides everything once the remaining time goes negative. place() positions
 * the pieces from RoomLayout seat metrics. While active, the bar's animation keeps itself going by
 * scheduling its own redraws.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NPkView extends FrameLayout {

    final MainActivity act;

    private final Halves halves;
    private final FrameLayout bar;
    private final PkBar3D pkBar;
    private final TextView red, blue, time, end;
    /**
     * True while a PK is displayed; tick() only updates the timer text when this is set.
     */
    private boolean on = false;

    public NPkView(Context c, MainActivity a) {
        super(c); act = a;
        halves = new Halves(c);
        // Added with zero height; place() sets the real top margin and height on every show().
        addView(halves, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        bar = new FrameLayout(c);
        // Clipping is off here and on the root so the glow, up to dp(19)×1.37 in radius around the
        // 40-high bar, and the flames can spill past the bar's bounds.
        bar.setClipChildren(false);
        bar.setClipToPadding(false);
        pkBar = new PkBar3D(c);
        bar.addView(pkBar, new LayoutParams(LayoutParams.MATCH_PARENT, NUi.dp(40), Gravity.TOP));

        red = NUi.tv(c, "★ 0", 14, 0xFFFFFFFF, true);
        red.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        red.setPadding(NUi.dp(10), 0, 0, 0);
        red.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0xAA000000);
        LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT, NUi.dp(24), Gravity.TOP | Gravity.LEFT);
        rp.topMargin = NUi.dp(8);
        bar.addView(red, rp);

        blue = NUi.tv(c, "0 ★", 14, 0xFFFFFFFF, true);
        blue.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        blue.setPadding(0, 0, NUi.dp(10), 0);
        blue.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0xAA000000);
        LayoutParams bp = new LayoutParams(LayoutParams.WRAP_CONTENT, NUi.dp(24), Gravity.TOP | Gravity.RIGHT);
        bp.topMargin = NUi.dp(8);
        bar.addView(blue, bp);

        time = NUi.tv(c, "PK 00:00", 15, 0xFFFFFFFF, true);
        time.setGravity(Gravity.CENTER);
        time.setBackground(NUi.rect(0xE6151432, 12));
        time.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(2));
        // The timer and the crown both open the king action through Act("king").
        time.setOnClickListener(new Act("king"));
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tp.topMargin = NUi.dp(28);
        bar.addView(time, tp);

        TextView crown = NUi.tv(c, "👑", 18, 0xFFFFFFFF, false);
        crown.setOnClickListener(new Act("king"));
        LayoutParams cp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cp.topMargin = NUi.dp(2);
        bar.addView(crown, cp);

        end = NUi.tv(c, "⏻", 20, 0xCCFFFFFF, false);
        end.setGravity(Gravity.CENTER);
        end.setOnClickListener(new Act("end"));
        LayoutParams ep = new LayoutParams(NUi.dp(40), NUi.dp(40), Gravity.TOP | Gravity.RIGHT);
        ep.topMargin = NUi.dp(34);
        ep.rightMargin = NUi.dp(6);
        bar.addView(end, ep);

        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, NUi.dp(78)));
        setClipChildren(false);
        setVisibility(GONE);
    }

    void show(JSONObject d, long remain) {
        // A null object hides the view and resets the bar. Scores are read with optLong, so a
        // missing key shows as 0.
        on = d != null;
        if (!on) { pkBar.setActive(false); setVisibility(GONE); return; }

        long rs = d.optLong("red");
        long bs = d.optLong("blue");
        red.setText("★ " + NPkKing.fmt(rs));
        blue.setText(NPkKing.fmt(bs) + " ★");
        pkBar.setActive(true);
        pkBar.setScores(rs, bs);
        // The end button shows only when RoomSend.own() returns true, and this is rechecked on
        // every show().
        end.setVisibility(RoomSend.own() ? VISIBLE : GONE);
        place();
        setVisibility(VISIBLE);
        // Runs tick() right away to set the timer text, so a negative remain hides the view in the
        // same call.
        tick(remain);
    }

    void tick(long remain) {
        // A negative remain hides the view once and clears on; later ticks return early until
        // show() runs again. A remain of zero still shows a time.
        if (remain < 0) {
            if (on) { on = false; pkBar.setActive(false); setVisibility(GONE); }
            return;
        }
        if (!on) return;
        time.setText("PK " + NPkKing.mmss(remain));
    }

    private void place() {
        // Falls back to 130 and 200 while seat metrics are unset (<= 0). For example, with
        // seatsTop 130 barTop is dp(100), the bar sits at dp(100)-dp(8), and the halves start at
        // dp(100) with height dp(450).
        float tT = RoomLayout.seatsTop <= 0 ? 130f : RoomLayout.seatsTop;
        float tH = RoomLayout.seatsH <= 0 ? 200f : RoomLayout.seatsH;
        int barTop = NUi.dp(tT - 30);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) bar.getLayoutParams();
        int m = barTop - NUi.dp(8);
        // Layout params are reassigned only when a value actually changes, so repeated show()
        // calls do not ask for a new layout each time.
        if (p.topMargin != m) {
            p.topMargin = m;
            bar.setLayoutParams(p);
        }

        FrameLayout.LayoutParams hp = (FrameLayout.LayoutParams) halves.getLayoutParams();
        int haH = NUi.dp(tH + 30 + 220);
        if (hp.topMargin != barTop || hp.height != haH) {
            hp.topMargin = barTop;
            hp.height = haH;
            halves.setLayoutParams(hp);
        }
    }

    /**
     * The left half fades from pink and the right half from blue; both reach full transparency at
     * the bottom, passing a 70% stop. Shaders are rebuilt on every draw to match the current
     * height.
     */
    static final class Halves extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Halves(Context c) { super(c); }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xCCE8197A, 0x88B0156A, 0x00B0156A},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(0, 0, w / 2f, h), paint);
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xCC2F6BFF, 0x881E4ACC, 0x001E4ACC},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(w / 2f, 0, w, h), paint);
            paint.setShader(null);
        }
    }

    /**
     * Animated split bar. cur eases toward target, and surge flares after a score change, then
     * decays. onDraw schedules its own next frame 40 ms later while active, so setActive(false)
     * ends the loop after one more frame.
     */
    static final class PkBar3D extends View {
        final Paint pL = new Paint(Paint.ANTI_ALIAS_FLAG), pR = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pGloss = new Paint(Paint.ANTI_ALIAS_FLAG), pRim = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG), pFire = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pBoltOuter = new Paint(Paint.ANTI_ALIAS_FLAG), pBoltCore = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pSpark = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path pathL = new Path(), pathR = new Path(), bolt1 = new Path(), bolt2 = new Path(), flame = new Path();
        boolean active = false;
        /**
         * target is red's clamped share and cur is the drawn seam position, both 0..1. surge runs
         * from 0 to 1, and phase only grows to drive the pulse and sparks.
         */
        float target = 0.5f, cur = 0.5f, surge = 0f, phase = 0f;
        /**
         * A lastR/lastB of -1 means no scores have been seen yet, so the first setScores() never
         * triggers a surge.
         */
        long lastR = -1, lastB = -1, lastT = 0;
        int lastH = 0, seed = 1337;

        PkBar3D(Context c) {
            super(c);
            pBoltOuter.setStyle(Paint.Style.STROKE); pBoltOuter.setStrokeCap(Paint.Cap.ROUND);
            pBoltOuter.setStrokeJoin(Paint.Join.ROUND); pBoltOuter.setColor(0xCCFFE066);
            pBoltCore.setStyle(Paint.Style.STROKE); pBoltCore.setStrokeCap(Paint.Cap.ROUND);
            pBoltCore.setStrokeJoin(Paint.Join.ROUND); pBoltCore.setColor(0xFFFFFFFF);
            pRim.setColor(0x55000000);
        }

        void setActive(boolean a) {
            active = a;
            // Resetting lastT on activation makes the first frame's time step count from now
            // rather than from an old frame.
            if (a) { lastT = System.currentTimeMillis(); postInvalidateDelayed(40); }
            else { lastR = -1; lastB = -1; cur = 0.5f; target = 0.5f; surge = 0f; }
        }

        void setScores(long win, long lose) {
            // win is red and lose is blue, as show() passes them. For example, 300 vs 100 gives
            // 0.75, and 1000 vs 0 gives 1.0, clamped to 0.82. When both are at or below zero the
            // seam stays centered.
            float t = (win <= 0 && lose <= 0) ? 0.5f
                : Math.max(0.18f, Math.min(0.82f, (float) win / (win + lose)));
            // A surge fires only when earlier scores exist and either side has changed.
            if (lastR >= 0 && (win != lastR || lose != lastB)) surge = 1f;
            lastR = win; lastB = lose; target = t;
            if (active) postInvalidateDelayed(40);
        }

        // Linear congruential generator, reseeded each frame so the jitter is stable within a time slot
        private float rnd() { seed = seed * 1664525 + 1013904223; return ((seed >>> 8) & 0xFFFF) / 65535f; }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            long now = System.currentTimeMillis();
            // The time step is clamped to 4–50 ms so that a stall cannot make the animation jump.
            // Before the first setActive(true), lastT is 0 and a 16 ms step is assumed.
            float dT = lastT == 0 ? 0.016f : Math.min(0.05f, Math.max(0.004f, (now - lastT) / 1000f));
            lastT = now;
            phase += dT * 7.5f;
            // Each frame closes dT×8.5 of the gap. At 40 ms, a move from 0.5 to 0.75 reaches
            // 0.585. The snap below stops an endless tiny drift.
            cur += (target - cur) * Math.min(1f, dT * 8.5f);
            if (Math.abs(target - cur) < 0.0008f) cur = target;
            // Decays at 1.4 per second, so a full surge lasts about 0.71 s.
            if (surge > 0f) surge = Math.max(0f, surge - dT * 1.4f);

            float top = NUi.dp(8), H = NUi.dp(24), bot = top + H, midY = (top + bot) * 0.5f;
            // The seam is slanted: it meets the top edge at cx+sl and the bottom edge at cx−sl.
            float sl = NUi.dp(5);
            // H does not depend on the view size, so in practice the gradients are built once, on
            // the first draw.
            if (lastH != (int) H) {
                lastH = (int) H;
                pL.setShader(new LinearGradient(0, top, 0, bot,
                    new int[]{0xFFFF66B2, 0xFFFF176B, 0xFFB80048}, new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
                pR.setShader(new LinearGradient(0, top, 0, bot,
                    new int[]{0xFF66C2FF, 0xFF1F6FFF, 0xFF0A38A8}, new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
                pGloss.setShader(new LinearGradient(0, top, 0, top + H * 0.52f,
                    new int[]{0x77FFFFFF, 0x08FFFFFF}, null, Shader.TileMode.CLAMP));
            }
            float cx = w * cur;
            float L = cx + sl, Rx = cx - sl;

            canvas.drawRect(0, bot, w, bot + NUi.dp(2.5f), pRim);

            pathL.reset();
            // L and Rx are clamped to 0..w so both polygons stay inside the view at the extremes.
            pathL.moveTo(0, top); pathL.lineTo(Math.min(w, L), top); pathL.lineTo(Math.max(0, Rx), bot); pathL.lineTo(0, bot); pathL.close();
            canvas.drawPath(pathL, pL);
            pathR.reset();
            pathR.moveTo(Math.min(w, L), top); pathR.lineTo(w, top); pathR.lineTo(w, bot); pathR.lineTo(Math.max(0, Rx), bot); pathR.close();
            canvas.drawPath(pathR, pR);
            canvas.drawRect(0, top, w, top + H * 0.46f, pGloss);

            // The pulse swings between 0.74 and 1.02, and a fresh surge adds up to 0.35. Four
            // shrinking circles stack from dim red to white.
            float pulse = 0.88f + (float) Math.sin(phase * 1.9f) * 0.14f + surge * 0.35f;
            float gr = NUi.dp(19) * pulse;
            pGlow.setColor(0x38FF2200); canvas.drawCircle(cx, midY, gr, pGlow);
            pGlow.setColor(0x78FF6600); canvas.drawCircle(cx, midY, gr * 0.68f, pGlow);
            pGlow.setColor(0xCCFFDD44); canvas.drawCircle(cx, midY, gr * 0.42f, pGlow);
            pGlow.setColor(0xF5FFFFFF); canvas.drawCircle(cx, midY, gr * 0.20f, pGlow);

            // The time slot is 55 ms, so consecutive 40 ms frames often reuse the same flame and
            // bolt shapes.
            seed = 31 + (int) (now / 55L) * 7919;
            // Even flames point up and odd ones point down; the two yellow ones are drawn over the
            // two orange ones.
            for (int i = 0; i < 4; i++) {
                float dir = (i % 2 == 0) ? -1f : 1f;
                float fx = cx + (rnd() - 0.5f) * NUi.dp(10);
                float fl = NUi.dp(10 + rnd() * 9 + surge * 6);
                float fw = NUi.dp(4.5f + rnd() * 3.5f);
                flame.reset();
                flame.moveTo(fx - fw, midY);
                flame.quadTo(fx - fw * 0.3f, midY + dir * fl * 0.65f, fx + (rnd() - 0.5f) * NUi.dp(4), midY + dir * fl);
                flame.quadTo(fx + fw * 0.3f, midY + dir * fl * 0.65f, fx + fw, midY);
                flame.close();
                pFire.setColor(i < 2 ? 0xDDFF6A00 : 0xEEFFE044);
                canvas.drawPath(flame, pFire);
            }

            // The main bolt runs from just above the seam's top end to just below its bottom end,
            // through two jittered points, and surge thickens it. A short cyan bolt then crosses
            // the center.
            float j1 = (rnd() - 0.5f) * NUi.dp(9), j2 = (rnd() - 0.5f) * NUi.dp(9);
            bolt1.reset();
            bolt1.moveTo(L + NUi.dp(2), top - NUi.dp(5));
            bolt1.lineTo(cx + j1, top + H * 0.33f);
            bolt1.lineTo(cx - j2, top + H * 0.68f);
            bolt1.lineTo(Rx - NUi.dp(2), bot + NUi.dp(5));
            pBoltOuter.setStrokeWidth(NUi.dp(4.5f + surge * 2f)); pBoltOuter.setColor(0xBBFFAA00);
            canvas.drawPath(bolt1, pBoltOuter);
            pBoltCore.setStrokeWidth(NUi.dp(2 + surge * 0.8f)); canvas.drawPath(bolt1, pBoltCore);
            bolt2.reset();
            float s = cx + (rnd() - 0.5f) * NUi.dp(6);
            bolt2.moveTo(s - NUi.dp(6), midY - NUi.dp(9));
            bolt2.lineTo(s + (rnd() - 0.5f) * NUi.dp(8), midY);
            bolt2.lineTo(s + NUi.dp(7), midY + NUi.dp(9));
            pBoltOuter.setStrokeWidth(NUi.dp(3)); pBoltOuter.setColor(0xAA00E5FF);
            canvas.drawPath(bolt2, pBoltOuter);
            pBoltCore.setStrokeWidth(NUi.dp(1.2f)); canvas.drawPath(bolt2, pBoltCore);

            for (int i = 0; i < 8; i++) {
                // Each spark's life runs from 0 to 1 and wraps, offset by 0.13 per spark, on
                // alternating sides. Alpha is 240×(1−life) in the top byte, so a life of 0.5 gives
                // 0x78.
                float life = (phase * 0.28f + i * 0.13f) % 1f, side = (i % 2 == 0) ? -1f : 1f;
                float d0 = NUi.dp((22 + surge * 14) * life + 6);
                float sy = midY + (float) Math.sin(i * 2.1f + phase) * NUi.dp(10) * life;
                float x = cx + side * d0, a = 1f - life;
                pSpark.setColor(((int) (240 * a) << 24) | (i % 3 == 0 ? 0x00FFF275 : i % 3 == 1 ? 0x00FF7B00 : 0x0080F0FF));
                canvas.drawCircle(x, sy, NUi.dp(1.6f + a * 1.6f), pSpark);
            }

            if (active) postInvalidateDelayed(40);
        }
    }

    static final class Act implements View.OnClickListener {
        final String t;
        Act(String t) { this.t = t; }
        @Override public void onClick(View v) {
            // Any tag other than "end" opens the king action.
            if (t.equals("end")) PkCtl.askStop(); else PkCtl.king();
        }
    }
}
