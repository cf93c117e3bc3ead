/*
 * Supplies a FrameLayout's jackpot views and the callbacks that drive them. Three canvas-drawn
 * views cover the jackpot display: a nine-slot digit counter with a coin, a rank trophy, and a
 * title banner. Each view reads its screen density once and converts dp to pixels while drawing.
 * The listener and runnables share the sheet's fields. A tab click sets jpYest and reloads. The
 * clock decrements jpLeft once a second while the jackpot tab shows the current day. Api results
 * are posted through uiH so onJackpotDone runs on the main thread.
 */
package com.lannodor.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

public class L7NatSheet extends FrameLayout {

    /**
     * Container searched by JpClockRun for the view tagged "jp_clock"; if no such view exists, the
     * countdown keeps running but nothing is updated.
     */
    final LinearLayout subBody;
    /**
     * Main-looper handler shared by the countdown and the Api callback, so their work always runs
     * on the UI thread.
     */
    final Handler uiH = new Handler(Looper.getMainLooper());

    /**
     * JpClockRun decrements this value and stops at 0, so it never goes negative.
     */
    int jpLeft = 0;        // giay con lai (mode jackpot)
    /**
     * JpClockRun keeps rescheduling only while this equals "jackpot".
     */
    String subMode = "";   // tab dang mo
    /**
     * While true, JpClockRun stops reposting itself, so the countdown freezes on the previous
     * day's tab.
     */
    boolean jpYest = false; // tab jackpot hom qua

    /** Marquee jackpot — dong xu vang + 9 o chu so. */
    static final class JpMarqueeView extends View {
        final float dens;
        final String digits;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        Bitmap coin;
        boolean triedLoad = false;

        /**
         * The amount is frozen into digits at construction, so a new value needs a new view.
         */
        JpMarqueeView(Context c, long amount) {
            super(c);
            dens = c.getResources().getDisplayMetrics().density;
            // Negative amounts clamp to 0 and print as nine zeros; 42 becomes "000000042".
            String s = String.format(Locale.US, "%09d", Math.max(0L, amount));
            // Values wider than nine digits keep only their last nine, so 1234567890 shows as
            // "234567890"; digits therefore always has exactly nine characters.
            digits = s.length() > 9 ? s.substring(s.length() - 9) : s;
        }

        float dpToPx(float dp) {
            return dp * dens;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0f || h <= 0f) return;

            // -- vo den vien vang --
            rect.set(dpToPx(1f), dpToPx(1f), w - dpToPx(1f), h - dpToPx(1f));
            paint.setStyle(Paint.Style.FILL);
            // The shader replaces the colour's RGB, but the paint's alpha still applies, so an
            // opaque colour keeps the gradient fully opaque.
            paint.setColor(0xFF000000);
            paint.setShader(new LinearGradient(0f, 0f, 0f, h,
                    new int[]{0xFFFDE047, 0xFFF59E0B, 0xFFB45309}, new float[]{0f, 0.45f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, dpToPx(7f), dpToPx(7f), paint);
            // The shader is cleared before the next fill; otherwise the solid inner panel would
            // inherit the gradient.
            paint.setShader(null);

            float ins = dpToPx(6f);
            rect.set(ins, ins, w - ins, h - ins);
            paint.setColor(0xFF130B42);
            canvas.drawRoundRect(rect, dpToPx(4f), dpToPx(4f), paint);

            // den chay quanh tren/duoi
            for (int i = 0; i < 22; i++) {
                // The 22 bulbs are spaced evenly between 7dp and w-7dp: i=0 lands at 7dp and i=21
                // at w-7dp.
                float bx = dpToPx(7f) + (w - dpToPx(14f)) * i / 21;
                paint.setColor(0x55FEF08A);
                canvas.drawCircle(bx, dpToPx(3.3f), dpToPx(2.6f), paint);
                canvas.drawCircle(bx, h - dpToPx(3.3f), dpToPx(2.6f), paint);
                paint.setColor(0xFFFFFBEB);
                canvas.drawCircle(bx, dpToPx(3.3f), dpToPx(1.5f), paint);
                canvas.drawCircle(bx, h - dpToPx(3.3f), dpToPx(1.5f), paint);
            }
            paint.setColor(0x55FEF08A);
            canvas.drawCircle(dpToPx(3.3f), h / 2f, dpToPx(2.6f), paint);
            canvas.drawCircle(w - dpToPx(3.3f), h / 2f, dpToPx(2.6f), paint);
            paint.setColor(0xFFFFFBEB);
            canvas.drawCircle(dpToPx(3.3f), h / 2f, dpToPx(1.5f), paint);
            canvas.drawCircle(w - dpToPx(3.3f), h / 2f, dpToPx(1.5f), paint);

            // -- dong xu vang ben trai --
            if (!triedLoad) {
                // The flag is set before the attempt, so a failed decode is not retried on every
                // frame and the drawn fallback coin is used from then on.
                triedLoad = true;
                try {
                    coin = BitmapFactory.decodeStream(getContext().getAssets().open("ic/coin.png"));
                } catch (Throwable ignored) {
                }
            }
            // The coin is a square inset 8dp top and bottom; with h=56dp it is 40dp wide and
            // starts at a top of 8dp.
            float coinSize = h - dpToPx(16f);
            float coinLeft = ins + dpToPx(8f), coinTop = (h - coinSize) / 2f;
            if (coin != null) {
                rect.set(coinLeft, coinTop, coinLeft + coinSize, coinTop + coinSize);
                canvas.drawBitmap(coin, null, rect, paint);
            } else {
                float cx = coinLeft + coinSize / 2f, cy = h / 2f, r = coinSize / 2f;
                paint.setShader(new LinearGradient(0f, coinTop, 0f, coinTop + coinSize, 0xFFFFF59D, 0xFFD97706,
                        Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, r, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1.4f));
                paint.setColor(0xFF78350F);
                canvas.drawCircle(cx, cy, r, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(coinSize * 0.56f);
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Subtracting half of ascent+descent moves the baseline so the glyph's visual
                // centre sits on cy.
                canvas.drawText("$", cx, cy - (fm.ascent + fm.descent) / 2f, paint);
            }

            // -- 9 o chu so --
            float slotStart = coinLeft + coinSize + dpToPx(10f);
            // Nine slots and eight 3dp gaps share the width between slotStart and the inner right
            // edge less 6dp. At density 1 with w=300 and h=56, slotStart=64 and
            // slotW=(294-6-64-24)/9≈22.2.
            float slotW = ((w - ins) - dpToPx(6f) - slotStart - dpToPx(3f) * 8) / 9f;
            float slotH = h - dpToPx(16f), slotTop = (h - slotH) / 2f;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextSize(dpToPx(17.5f));
            Paint.FontMetrics fm = paint.getFontMetrics();
            float base = slotTop + slotH / 2f - (fm.ascent + fm.descent) / 2f;
            // so 0 o dau ve mo, tu chu so khac 0 dau tien (hoac o cuoi) tro di ve sang
            boolean leading = true;
            for (int i = 0; i < 9; i++) {
                char d = digits.charAt(i);
                // Once the first non-zero digit is reached, leading stays false, so inner zeros
                // are bright. The last slot is always bright, so "000012345" dims slots 0-3, and a
                // zero amount still shows one bright 0.
                if (d != '0' || i == 8) leading = false;
                float sx = slotStart + i * (slotW + dpToPx(3f));
                rect.set(sx, slotTop, sx + slotW, slotTop + slotH);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF0B062B);
                canvas.drawRoundRect(rect, dpToPx(3f), dpToPx(3f), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(0.8f));
                paint.setColor(0xFF372985);
                canvas.drawRoundRect(rect, dpToPx(3f), dpToPx(3f), paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(leading ? 0xFF433C7A : 0xFFFDE047);
                canvas.drawText(String.valueOf(d), sx + slotW / 2f, base, paint);
            }
        }
    }

    /** Trophy 3D — view tu ve Canvas. rank 1/2/3 -> vang/bac/dong. */
    static final class JpTrophyView extends View {
        final float dens;
        final int rank;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();

        JpTrophyView(Context c, int rank) {
            super(c);
            // Only rank 1 and rank 2 get their own palettes; any other value, including 0 or 4,
            // uses the third palette.
            this.rank = rank;
            dens = c.getResources().getDisplayMetrics().density;
        }

        float dpToPx(float dp) {
            return dp * dens;
        }

        /** Dong xu 3D — ellipse co vien. */
        void drawCoin(Canvas canvas, float cx, float cy, float radiusX, float radiusY, int c1, int c2, int dark) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, cy - radiusY, 0, cy + radiusY, c1, c2, Shader.TileMode.CLAMP));
            rect.set(cx - radiusX, cy - radiusY, cx + radiusX, cy + radiusY);
            canvas.drawOval(rect, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(0.7f));
            paint.setColor(dark);
            canvas.drawOval(rect, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0f || h <= 0f) return;
            float cx = w / 2f, cy = h / 2f - dpToPx(1f);

            // mau theo hang
            int c1 = rank == 1 ? 0xFFFFF59D : rank == 2 ? 0xFFF8FAFC : 0xFFFED7AA;
            int c2 = rank == 1 ? 0xFFD97706 : rank == 2 ? 0xFF64748B : 0xFF9A3412;
            int dark = rank == 1 ? 0xFF78350F : rank == 2 ? 0xFF334155 : 0xFF431407;

            // dong xu goc
            drawCoin(canvas, cx - dpToPx(14), cy + dpToPx(12), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx + dpToPx(14), cy + dpToPx(12), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx - dpToPx(9), cy + dpToPx(10), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx + dpToPx(9), cy + dpToPx(10), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx, cy + dpToPx(12.5f), dpToPx(6f), dpToPx(2.7f), c1, c2, dark);

            // quai cup ngoai
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2f));
            paint.setColor(c2);
            rect.set(cx - dpToPx(13), cy - dpToPx(10), cx - dpToPx(5), cy + dpToPx(1));
            // Starting at 90° and sweeping 180° clockwise traces the left half of the oval, from
            // bottom through left to top. The right handle's -90° start traces the mirror half.
            canvas.drawArc(rect, 90, 180, false, paint);
            rect.set(cx + dpToPx(5), cy - dpToPx(10), cx + dpToPx(13), cy + dpToPx(1));
            canvas.drawArc(rect, -90, 180, false, paint);

            // than cup
            paint.setStyle(Paint.Style.FILL);
            // An opaque colour is set so the following gradient is not drawn with any alpha left
            // over from the earlier stroke colour.
            paint.setColor(0xFF000000);
            paint.setShader(new LinearGradient(0, cy - dpToPx(12), 0, cy + dpToPx(6), c1, c2, Shader.TileMode.CLAMP));
            rect.set(cx - dpToPx(9.5f), cy - dpToPx(12), cx + dpToPx(9.5f), cy + dpToPx(5));
            // Unequal corner radii, 5dp across and 8dp down, round the bottom and top of the body
            // more steeply.
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(8), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(0.9f));
            paint.setColor(0xAAFFFFFF);
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(8), paint);

            // chan + de
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c2);
            canvas.drawRect(cx - dpToPx(2.2f), cy + dpToPx(4), cx + dpToPx(2.2f), cy + dpToPx(9), paint);
            rect.set(cx - dpToPx(7), cy + dpToPx(8), cx + dpToPx(7), cy + dpToPx(11.5f));
            canvas.drawRoundRect(rect, dpToPx(2), dpToPx(2), paint);

            // chu so
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(11.5f));
            paint.setColor(dark);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The rank digit is centred vertically 3dp above cy, on the upper part of the body.
            canvas.drawText(String.valueOf(rank), cx, cy - dpToPx(3) - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    /** Hang tieu de — nen toa sang + dong sao + nhan "Global" + chu "Ranking Jackpot" + ngoi sao. */
    static final class JpTitleView extends View {
        final float dens;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path star = new Path();
        final RectF rect = new RectF();

        JpTitleView(Context c) {
            super(c);
            dens = c.getResources().getDisplayMetrics().density;
        }

        float dpToPx(float dp) {
            return dp * dens;
        }

        /** Ngoi sao 4 canh. */
        void drawSp(Canvas canvas, float cx, float cy, float r) {
            // The inner vertices sit at 0.2 of the radius on the diagonals, which gives thin
            // points. The path uses whatever colour and style the paint already has.
            float inner = r * 0.2f;
            star.reset();
            star.moveTo(cx, cy - r);
            star.lineTo(cx + inner, cy - inner);
            star.lineTo(cx + r, cy);
            star.lineTo(cx + inner, cy + inner);
            star.lineTo(cx, cy + r);
            star.lineTo(cx - inner, cy + inner);
            star.lineTo(cx - r, cy);
            star.lineTo(cx - inner, cy - inner);
            star.close();
            canvas.drawPath(star, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0f || h <= 0f) return;

            // nen toa sang
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(w * 0.5f, h * 0.62f, w * 0.48f,
                    new int[]{0x446366F1, 0x001A1052}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // dong sao nen
            paint.setColor(0x28A5B4FC);
            for (int c = 0; c < 24; c++) {
                for (int r = 0; r < 6; r++) {
                    // The test is deterministic, so the same cells light up on every frame.
                    // c=0,r=0 gives 0 and is drawn; c=1,r=0 gives 2 and c=0,r=1 gives 3, so both
                    // are skipped.
                    if ((c * 7 + r * 13) % 5 < 2) {
                        float sx = dpToPx(8) + c * (w - dpToPx(16)) / 23f;
                        float sy = dpToPx(4) + r * (h - dpToPx(8)) / 5f;
                        canvas.drawCircle(sx, sy, dpToPx(0.9f), paint);
                    }
                }
            }

            // -- nhan "Global" o goc tren --
            int save = canvas.save();
            float left = dpToPx(12), top = dpToPx(2), bw = dpToPx(64), bh = dpToPx(18);
            canvas.translate(left, top);
            // A negative x-skew shifts each point left by 0.22 times its y, so the badge's bottom
            // edge moves left and the badge leans into a parallelogram.
            canvas.skew(-0.22f, 0f);
            rect.set(0f, 0f, bw, bh);
            paint.setShader(new LinearGradient(0f, 0f, 0f, bh, new int[]{0xFFFEF08A, 0xFFFACC15, 0xFFCA8A04},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(5), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(1f));
            paint.setColor(0xCCFFFFFF);
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(5), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setTextSize(dpToPx(11.5f));
            paint.setColor(0xFF451A03);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText("Global", bw / 2f, bh / 2f - (fm.ascent + fm.descent) / 2f, paint);
            canvas.restoreToCount(save);

            // -- dong chu "Ranking Jackpot" co vien + gradient --
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setTextSize(dpToPx(28.5f));
            Paint.FontMetrics fm2 = paint.getFontMetrics();
            float base = h * 0.66f - (fm2.ascent + fm2.descent) / 2f;
            String text = "Ranking Jackpot";

            // The outline is drawn first with a 5.2dp stroke and a shadow; the fill then covers
            // the inner half, so only the outer edge and shadow remain visible.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(5.2f));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFF451A03);
            paint.setShadowLayer(dpToPx(4.5f), 0f, dpToPx(2.5f), 0xDD000000);
            canvas.drawText(text, w / 2f, base, paint);
            // The shadow is cleared so the gradient fill on top does not cast a second shadow.
            paint.clearShadowLayer();

            paint.setStyle(Paint.Style.FILL);
            // The gradient runs from the top of the glyphs (base+ascent) to their bottom
            // (base+descent), so the colour stops follow the text height rather than the view
            // height.
            paint.setShader(new LinearGradient(0f, base + fm2.ascent, 0f, base + fm2.descent,
                    new int[]{0xFFFFFFFF, 0xFFFFF59D, 0xFFFACC15, 0xFFD97706},
                    new float[]{0f, 0.25f, 0.66f, 1f}, Shader.TileMode.CLAMP));
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(text, w / 2f, base, paint);
            paint.setShader(null);

            // -- sao co mau --
            paint.setColor(0xFFFFF9C4);
            drawSp(canvas, w * 0.08f, h * 0.72f, dpToPx(5f));
            drawSp(canvas, w * 0.50f, h * 0.42f, dpToPx(4.5f));
            drawSp(canvas, w * 0.92f, h * 0.56f, dpToPx(5.2f));
        }
    }

    private static final class JpTabClick implements View.OnClickListener {
        final L7NatSheet sheet;
        final boolean yes;
        JpTabClick(L7NatSheet sheet, boolean yes) { this.sheet = sheet; this.yes = yes; }
        @Override public void onClick(View v) {
            // The flag is set before loadJackpot runs, so the load can tell which day's tab was
            // chosen.
            sheet.jpYest = yes;
            sheet.loadJackpot();
        }
    }

    private static final class JpClockRun implements Runnable {
        final L7NatSheet sheet;
        JpClockRun(L7NatSheet sheet) { this.sheet = sheet; }
        @Override public void run() {
            // When this check fails, the runnable simply does not repost itself, which is how the
            // countdown stops when the user changes tab or day.
            if ("jackpot".equals(sheet.subMode) && !sheet.jpYest) {
                if (sheet.jpLeft > 0) sheet.jpLeft--;
                View c = sheet.subBody.findViewWithTag("jp_clock");
                // The text is refreshed every tick even after jpLeft reaches 0, so the clock keeps
                // showing the zero value.
                if (c instanceof TextView) ((TextView) c).setText("\uD83D\uDD52 " + fmtSecs(sheet.jpLeft));
                sheet.uiH.postDelayed(this, 1000);
            }
        }
    }

    private static final class JackpotUiRun implements Runnable {
        final L7NatSheet sheet;
        final Api.Result r;
        JackpotUiRun(L7NatSheet sheet, Api.Result r) { this.sheet = sheet; this.r = r; }
        @Override public void run() { sheet.onJackpotDone(r); }
    }

    private static final class JackpotCb implements Api.Callback {
        final L7NatSheet sheet;
        JackpotCb(L7NatSheet sheet) { this.sheet = sheet; }
        @Override public void done(final Api.Result r) {
            // done may be called on any thread; posting to the main-looper handler makes
            // onJackpotDone always run on the UI thread, after any work already queued there.
            sheet.uiH.post(new JackpotUiRun(sheet, r));
        }
    }

    private static final class ImgBtnTick implements ValueAnimator.AnimatorUpdateListener {
        final ImgBtn ib;
        ImgBtnTick(ImgBtn ib) { this.ib = ib; }
        @Override public void onAnimationUpdate(ValueAnimator va) {
            // Forwards the animator's current interpolated fraction to ib on every animation
            // frame.
            ib.tick(va.getAnimatedFraction());
        }
    }
}
