/*
 * Draws a whole betting-wheel game screen onto a Canvas in a fixed 360 by 605 design space, and
 * maps touches in that same space to listener callbacks. onDraw recomputes scale and offsets, then
 * a fixed sequence of draw helpers paints the layers back to front. All helpers share one Paint,
 * one text Paint, one RectF and one Path, so each one sets style and shader before drawing and
 * mostly resets them afterwards. Model fields such as myBets, hlTile, winTile, chipIdx and resHist
 * are set by callers or by the spin and touch code and read on the next frame. Three reusable
 * Runnables drive the chip spin loop, the stepped wheel highlight and the end-of-spin callback.
 * The touch handler reuses the scale and offsets from the last draw.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Custom Canvas renderer for the game stage: top bar, wheel with 8 food cards,
 * mid band, chip tray and result strip. Artwork bitmaps come from GbArt.
 *
 * Design space is 360 x 605, scaled to fit and anchored to the bottom.
 */
public class GbStageView extends View {

    /**
     * Receives every user action the view recognizes. onTouchEvent calls every method except
     * onSpinDone, which SpinDoneJob calls after a spin settles. Nothing is called while listener
     * is null, but chip selection still updates the view.
     */
    interface ActionListener {
        void onTileTap(int slot);

        void onChipTap(int chip);

        void onSpinDone();

        void onWalletTap();

        void onRankTap();

        void onRecordsTap();

        void onInfoTap();

        void onHelpTap();

        void onSoundTap();

        void onCloseTap();
    }

    /**
     * Design-space width and height. Every layout coordinate and every touch hit box in this class
     * uses these units until sx, sy or box scales it to pixels.
     */
    static final float BASE_W = 360f;
    static final float BASE_H = 605f;

    // top-left corners of the 8 food cards around the wheel
    static final float[][] TILE_POS = {
            {140, 50}, {235, 80}, {264, 173}, {235, 267},
            {140, 296}, {45, 267}, {16, 173}, {45, 80},
    };
    /**
     * Art keys for the 8 cards, indexed like TILE_POS, FOOD_MULT and myBets. The result strip also
     * uses them to map result codes 0 to 7 to art.
     */
    static final String[] FOOD_KEYS = {
            "apple", "lemon", "strawberry", "mango",
            "fish", "burger", "pizza", "chicken",
    };
    /**
     * Multipliers printed as "x" plus the value in each card's bottom band; here they are only
     * displayed.
     */
    static final int[] FOOD_MULT = {5, 5, 5, 5, 10, 15, 25, 45};
    // chip values, labels and face colors
    static final long[] CHIP_VAL = {5000, 50000, 250000, 500000, 2500000, 5000000, 25000000};
    /**
     * Labels printed on each chip, parallel to CHIP_VAL, CHIP_C1 and CHIP_C2. Labels of 4 or more
     * characters get a smaller font in drawCasinoChip.
     */
    static final String[] CHIP_LBL = {"5K", "50K", "250K", "500K", "2.5M", "5M", "25M"};
    /**
     * Light end of each chip's radial gradients, one entry per chip value.
     */
    static final int[] CHIP_C1 = {0xFF1EC0D2, 0xFF28B947, 0xFF3A88FA, 0xFFFA8B1B,
            0xFFE63329, 0xFFA34CE6, 0xFFEAB01E};
    /**
     * Dark color per chip, used for the extruded edge, the gradient ends, the inner ring and the
     * label outline.
     */
    static final int[] CHIP_C2 = {0xFF0A6674, 0xFF106A26, 0xFF1348AA, 0xFFB04A04,
            0xFF8F120C, 0xFF56188E, 0xFF8C5604};
    /**
     * Highlight colors cycled once per spin step through hlColIdx. Every lookup takes the index
     * modulo the array length.
     */
    static final int[] HL_COL = {0xFF2EA8FF, 0xFFFF2E4C, 0xFF26E865, 0xFFFFD92E};

    /**
     * Shared fill and stroke paint. Each draw helper sets its own color, style and shader, and
     * most return it to FILL with a null shader so the next helper starts from a known state.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the art when it is scaled into design-space boxes.
     */
    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle filled by box. Each box call overwrites it, so a helper must finish using
     * rect before calling box again.
     */
    final RectF rect = new RectF();
    /**
     * Scratch path reused for the rays, legs, speaker icon and clip shapes. Each use starts with
     * reset.
     */
    final Path path = new Path();

    /**
     * Pixels per design unit, recomputed at the start of every onDraw. onTouchEvent divides by it,
     * so before the first draw touches map one to one.
     */
    float scale = 1f;
    /**
     * Pixel position of the design origin: the horizontal centering margin here, and the
     * bottom-anchoring margin in offsetY.
     */
    float offsetX = 0f;
    float offsetY = 0f;

    /* ── model ── */
    final long[] myBets = new long[8];
    /**
     * Card currently lit by the spin, or -1 for none. drawFoodCards enlarges it and rings it, and
     * stepChipAnim keeps redrawing while it is set.
     */
    int hlTile = -1;
    /**
     * Card lit one step before hlTile, drawn with a weaker glow. It is -1 when there is none and
     * is always -1 after the final spin step.
     */
    int trailTile = -1;
    /**
     * Winning selection shown while showPhase is set. Values 0 to 7 name a single card; 8 lights
     * cards 0 to 3 and 9 lights cards 4 to 7.
     */
    int winTile = -1;
    /**
     * Card under the finger since ACTION_DOWN, drawn shrunk to 95 percent. Up and cancel clear it.
     */
    int pressedTile = -1;
    /**
     * Index into CHIP_VAL of the selected chip. That chip spins continuously and is drawn larger
     * and on top of the others.
     */
    int chipIdx = 3;
    /**
     * Scroll offset of the chip row in design units, clamped to 0 through 110. The 110 is 6 gaps
     * of 63, plus 92, minus the 360 design width.
     */
    float chipScrollG = 63f; // chips start scrolled one pitch in
    /**
     * Result codes shown left to right in the result strip; slot 0 gets the New tag. Codes 0 to 7
     * map to card art, 8 to the bowl, and any other value to the pizza art.
     */
    int[] resHist = {0, 1, 3, 2, 1, 3, 6, 1};
    /**
     * When true, drawFoodCards colors the winning cards blue and dims the rest, and the chip loop
     * keeps redrawing.
     */
    boolean showPhase = false;
    int hlColIdx = 0;
    boolean spinning = false;
    /**
     * Uptime in milliseconds when the current spin began. stepSpin measures elapsed time from this
     * value.
     */
    long spinStartMs = 0;
    /**
     * Start time in milliseconds of each spin step, measured from spinStartMs and never
     * decreasing. Its length is the total number of steps.
     */
    long[] spinCum = new long[0];
    /**
     * Card lit by step 0. Step n lights (spinStartIdx + n) % 8.
     */
    int spinStartIdx = 0;
    /**
     * Index of the last step already shown; -1 until the first step fires.
     */
    int spinCurStep = -1;
    /**
     * Runnables are created once and reused, so removeCallbacks can cancel exactly the instances
     * that were posted.
     */
    final SpinFrame spinFrame = new SpinFrame(this);
    final SpinDoneJob spinDoneJob = new SpinDoneJob(this);

    /* ── live chip spin: per-chip angle + per-chip angular velocity (°/frame) ── */
    final float[] chipAng = new float[CHIP_VAL.length];
    /**
     * Extra degrees per frame added to each chip's angle. A tap sets it to 16, and stepChipAnim
     * decays it.
     */
    final float[] chipVel = new float[CHIP_VAL.length];
    final ChipAnim chipAnim = new ChipAnim(this);
    /**
     * True while the frame loop is scheduled. It keeps the loop from being posted twice and stops
     * it once the view detaches.
     */
    boolean chipAnimOn = false;
    float ledPhase = 0f;
    /**
     * Copied from hlColIdx on each step, so the trail card glows in the previous step's color.
     */
    int trailColIdx = 0; // 이전 칸 은은한 잔상색

    /* drag state */
    boolean dragChip = false;
    boolean chipMoved = false;
    float downX = 0f;
    float downY = 0f;
    float startScrollG = 0f;

    /* text */
    String balText = "9,636,148";
    /**
     * Amount shown in the TODAY'S WIN panel. drawMidBand shrinks its font as it gets longer.
     */
    String todayWinText = "50,42,50,000";
    /**
     * Two lines printed on the center hub: the upper one smaller, the lower one larger.
     */
    String hubTop = "Bet Time";
    String hubBot = "29s";

    ActionListener listener;
    /**
     * Chooses the speaker icon variant. Tapping the sound button flips it.
     */
    boolean soundOn = true;

    public GbStageView(Context context) {
        super(context);
        // GbArt receives the context here, before any draw helper asks GbArt.get for bitmaps.
        GbArt.warm(context);
    }

    /* ───── live chip spin loop ───── */
    @Override
    protected void onAttachedToWindow() {
        // Starts the per-frame chip loop when the view gains a window. The flag check keeps a
        // reattach from starting a second loop in parallel.
        super.onAttachedToWindow();
        if (!chipAnimOn) {
            chipAnimOn = true;
            postOnAnimation(chipAnim);
        }
    }

    /**
     * Clearing the flag makes an already dispatched stepChipAnim return without reposting, and
     * removeCallbacks drops any pending frame, so the loop ends once the view detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        chipAnimOn = false;
        removeCallbacks(chipAnim);
        super.onDetachedFromWindow();
    }

    /**
     * Runs one frame of the chip spin loop and reposts itself while chipAnimOn is set. The
     * selected chip turns 0.75 degrees per frame plus its velocity; other chips move only while
     * their velocity exceeds 0.08. Velocity shrinks by a factor of 0.935 each frame and drops to 0
     * at or below 0.08. A tap's 16 therefore dies out after about 79 frames and adds roughly 16 /
     * 0.065, about 246 degrees, in total.
     */
    void stepChipAnim() {
        if (!chipAnimOn) return;
        boolean active = false;
        for (int i = 0; i < chipAng.length; i++) {
            float v = chipVel[i];
            if (i == chipIdx) {
                // selected chip: always live — steady spin + momentum on top
                chipAng[i] = (chipAng[i] + 0.75f + v) % 360f;
                active = true;
            } else if (Math.abs(v) > 0.08f) {
                chipAng[i] = (chipAng[i] + v) % 360f;
                active = true;
            }
            // Decay applies to every chip, selected or not, so a tap's burst fades on top of the
            // selected chip's steady spin.
            if (Math.abs(v) > 0.08f) {
                chipVel[i] = v * 0.935f;
            } else {
                chipVel[i] = 0f;
            }
        }
        // Advances ledPhase by 0.16 per frame and wraps it at 16, a cycle of 100 frames.
        ledPhase = (ledPhase + 0.16f) % 16f;
        // Redraws only when something animates. Because the selected chip always counts as active,
        // this means every frame while chipIdx is a valid index.
        if (active || hlTile >= 0 || showPhase) invalidate();
        // Reposted unconditionally, so the loop runs for as long as the view stays attached.
        postOnAnimation(chipAnim);
    }

    /**
     * Static holder that forwards to stepChipAnim. A single instance is created with the view and
     * reused for every post and removeCallbacks.
     */
    static final class ChipAnim implements Runnable {
        final GbStageView view;

        ChipAnim(GbStageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.stepChipAnim();
        }
    }

    /* ─────────────────── coordinate helpers ─────────────────── */

    private float sx(float baseX) {
        return offsetX + baseX * scale;
    }

    /**
     * Maps a design-space y to pixels with offsetY; sx does the same for x with offsetX.
     */
    private float sy(float baseY) {
        return offsetY + baseY * scale;
    }

    /**
     * Sets rect to a design-space box given by its top-left corner and size, converted to pixels.
     */
    private void box(float bx, float by, float bw, float bh) {
        rect.set(sx(bx), sy(by), sx(bx + bw), sy(by + bh));
    }

    /**
     * Fits the design space into the view, then paints the layers back to front. For a 1080 by
     * 2200 view, scale = min(3.0, 3.64) = 3, offsetX = 0 and offsetY = 2200 - 1815 = 385. A
     * zero-sized view draws nothing and keeps the previous scale.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        scale = Math.min(w / BASE_W, h / BASE_H);
        // bottom-anchored
        offsetX = (w - BASE_W * scale) * 0.5f;
        // Bottom anchoring puts any spare vertical space above the design, never below it.
        offsetY = h - BASE_H * scale;
        // Order matters: the wheel base and spokes go under the cards, the top bar comes after the
        // chips, and the hub comes last so it covers the spoke ends at the wheel center.
        drawBackground(canvas);
        drawWheelBase(canvas);
        drawFoodCards(canvas);
        drawMidBand(canvas);
        drawChipsAndResult(canvas);
        drawTopBar(canvas);
        drawCenterHub(canvas);
    }

    /* ─────────────────── background ─────────────────── */

    private void drawBackground(Canvas canvas) {
        // Fills the design area with a vertical three-stop gradient, then adds light rays, a
        // center glow and a top-edge sheen. All of it is clipped to the design area so nothing
        // spills into the letterbox margins.
        box(0, 0, BASE_W, BASE_H);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                new int[]{0xFF6A46DD, 0xFF4A2CB8, 0xFF2A1678},
                new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
        paint.setShader(null);

        float cx = sx(BASE_W * 0.5f);
        float cy = sy(218);
        // Ray length is the design diagonal in pixels, so every wedge reaches past the corners
        // from any center inside the area.
        float r = (float) Math.hypot(BASE_W * scale, BASE_H * scale);
        // 방사형 광선 (conic 근사 — 20가닥 쐐기)
        canvas.save();
        canvas.clipRect(rect);
        paint.setColor(0x0EFFFFFF);
        // Each of the 20 wedges covers half of its 18-degree sector, giving 9-degree light wedges
        // that alternate with 9-degree gaps.
        int rays = 20;
        for (int i = 0; i < rays; i++) {
            double a0 = i * (Math.PI * 2 / rays);
            double a1 = a0 + Math.PI / rays;
            path.reset();
            path.moveTo(cx, cy);
            path.lineTo((float) (cx + Math.cos(a0) * r), (float) (cy + Math.sin(a0) * r));
            path.lineTo((float) (cx + Math.cos(a1) * r), (float) (cy + Math.sin(a1) * r));
            path.close();
            canvas.drawPath(path, paint);
        }
        paint.setColor(0xFFFFFFFF);
        // Radial glow centered on the ray origin, with a radius of 0.52 of the design width,
        // fading to transparent.
        paint.setShader(new RadialGradient(cx, cy, BASE_W * scale * 0.52f,
                0x42FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, BASE_W * scale * 0.52f, paint);
        paint.setShader(null);
        // top highlight sheen
        paint.setColor(0x59FFFFFF);
        canvas.drawRect(rect.left, rect.top, rect.right, rect.top + 2 * scale, paint);
        canvas.restore();
    }

    /* ─────────────────── top bar + left trophy ─────────────────── */

    private void drawTopBar(Canvas canvas) {
        // Draws the balance pill, the plus, info, sound, help and close buttons, the trophy with
        // its badge, and the clock button. The hit boxes in onTouchEvent sit over these same
        // design coordinates.
        Context context = getContext();
        // shadow
        box(11, 17, 128, 18);
        // The shadow copy is 3 units lower than the body, so its lower edge shows as a darker lip.
        paint.setColor(0xFF0B4A66);
        canvas.drawRoundRect(rect, 9 * scale, 9 * scale, paint);
        // body gradient
        box(11, 14, 128, 18);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFF3CC6DC, 0xFF17789E, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 9 * scale, 9 * scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(0x99FFFFFF);
        canvas.drawRoundRect(rect, 9 * scale, 9 * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        // gem + balance
        Bitmap gem = GbArt.get(context, "gem");
        // Missing art is skipped without error, and the rest of the bar still draws.
        if (gem != null) {
            box(8, 8, 25, 25);
            canvas.drawBitmap(gem, null, rect, bitmapPaint);
        }
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Font shrinks with balance length: 12.2 up to 9 characters, 11.2 up to 11, otherwise
        // 10.2. The default "9,636,148" has 9 characters and gets 12.2.
        float bf = balText.length() <= 9 ? 12.2f : balText.length() <= 11 ? 11.2f : 10.2f;
        textPaint.setTextSize(bf * scale);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centers the glyphs
        // vertically on the design y. The same formula centers every label below.
        canvas.drawText(balText, sx(35), sy(23) - (fm.ascent + fm.descent) / 2f, textPaint);

        // + button
        drawCircleBtn(canvas, 141.5f, 23f, 10.5f,
                0xFFFFE566, 0xFFFFC107, 0xFFA86600, 2f);
        textPaint.setColor(0xFF1B6F93);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15f * scale);
        Paint.FontMetrics pm = textPaint.getFontMetrics();
        canvas.drawText("+", sx(141.5f), sy(23f) - (pm.ascent + pm.descent) / 2f, textPaint);

        // info (i)
        paint.setColor(0xFFFFFFFF);
        // The info button is a plain white disc, without drawCircleBtn's shadow and gloss.
        canvas.drawCircle(sx(165), sy(22), 7f * scale, paint);
        textPaint.setColor(0xFF4A2CB8);
        textPaint.setTextSize(10.5f * scale);
        Paint.FontMetrics im = textPaint.getFontMetrics();
        canvas.drawText("i", sx(165), sy(22) - (im.ascent + im.descent) / 2f, textPaint);

        // 사운드
        drawCircleBtn(canvas, 271.5f, 22.5f, 14.5f,
                0xFF68E6FF, 0xFF1FB0D6, 0xFF0B6A8C, 2.5f);
        // The icon is drawn at the sound button's center, and its variant follows soundOn.
        drawSpeakerIcon(canvas, sx(271.5f), sy(22.5f), 8.5f * scale, soundOn);

        // HELP
        drawCircleBtn(canvas, 306.5f, 22.5f, 14.5f,
                0xFF68E6FF, 0xFF1FB0D6, 0xFF0B6A8C, 2.5f);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(17.5f * scale);
        Paint.FontMetrics hm = textPaint.getFontMetrics();
        canvas.drawText("?", sx(306.5f), sy(22.5f) - (hm.ascent + hm.descent) / 2f, textPaint);

        // 닫기 X
        drawCircleBtn(canvas, 338.5f, 22.5f, 14.5f,
                0xFFFF7A6B, 0xFFD91E26, 0xFF7A0A0E, 2.5f);
        // The close cross is two round-capped diagonals reaching 5.5 units from the center along
        // each axis.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.6f * scale);
        paint.setColor(0xFFFFFFFF);
        float cx = sx(338.5f);
        float cy = sy(22.5f);
        float xo = 5.5f * scale;
        canvas.drawLine(cx - xo, cy - xo, cx + xo, cy + xo, paint);
        canvas.drawLine(cx + xo, cy - xo, cx - xo, cy + xo, paint);
        paint.setStyle(Paint.Style.FILL);

        // left trophy
        Bitmap trophy = GbArt.get(context, "trophy");
        if (trophy != null) {
            box(8, 50, 38, 36);
            canvas.drawBitmap(trophy, null, rect, bitmapPaint);
        }
        // "99+" badge
        box(7, 84, 38, 15);
        // The badge straddles the bottom edge of the trophy art, which ends at y 86.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFFFFA63A, 0xFFE2641A, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 7.5f * scale, 7.5f * scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(0xFFFFE0B0);
        canvas.drawRoundRect(rect, 7.5f * scale, 7.5f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(10f * scale);
        Paint.FontMetrics vm = textPaint.getFontMetrics();
        canvas.drawText("99+", sx(26), sy(91.5f) - (vm.ascent + vm.descent) / 2f, textPaint);
        // clock button
        drawCircleBtn(canvas, 337f, 64f, 15f,
                0xFF33207A, 0xFF1A0F4D, 0x66000000, 2f);
        // Clock face over a dark button: a circle, a vertical hand from the center upward, and a
        // shorter hand down to the right.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(0xFFFFFFFF);
        float tx = sx(337);
        float ty = sy(64);
        canvas.drawCircle(tx, ty, 7.2f * scale, paint);
        canvas.drawLine(tx, ty - 4.2f * scale, tx, ty, paint);
        canvas.drawLine(tx, ty, tx + 3.2f * scale, ty + 2f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /* ─────────────────── glossy round button ─────────────────── */

    private void drawCircleBtn(Canvas canvas, float bcx, float bcy, float br,
                               int topColor, int bottomColor, int shadowColor, float sw) {
        // Paints a glossy round button from a design-space center and radius in five layers. These
        // are a soft drop shadow, a colored shadow offset downward, a radial-gradient body lit
        // from the upper left, a translucent oval highlight in the upper half, and a white rim of
        // width sw. It leaves the paint in FILL style with no shader.
        float cx = sx(bcx);
        float cy = sy(bcy);
        float r = br * scale;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x55000000);
        canvas.drawCircle(cx, cy + 4.2f * scale, r + 0.8f * scale, paint);
        paint.setColor(shadowColor);
        canvas.drawCircle(cx, cy + 2.8f * scale, r, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new RadialGradient(cx - 0.25f * r, cy - 0.35f * r, 1.35f * r,
                topColor, bottomColor, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
        // glossy top highlight
        paint.setColor(0x66FFFFFF);
        canvas.drawOval(new RectF(cx - 0.62f * r, cy - 0.82f * r, cx + 0.62f * r, cy - 0.16f * r), paint);
        // rim
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw * scale);
        paint.setColor(0xFFFFFFFF);
        // The rim radius is pulled in by 0.3 of the stroke width so most of the stroke falls
        // inside the body.
        canvas.drawCircle(cx, cy, r - sw * 0.3f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /* ─────────────────── speaker icon (flat white) ─────────────────── */

    private void drawSpeakerIcon(Canvas canvas, float cx, float cy, float u, boolean on) {
        // Works in pixel coordinates the caller has already converted. u is the pixel size unit,
        // so every point is a fraction of u around the center.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // speaker body as a filled polygon
        path.reset();
        path.moveTo(cx - 0.85f * u, cy - 0.35f * u);
        path.lineTo(cx - 0.42f * u, cy - 0.35f * u);
        path.lineTo(cx + 0.05f * u, cy - 0.78f * u);
        path.lineTo(cx + 0.05f * u, cy + 0.78f * u);
        path.lineTo(cx - 0.42f * u, cy + 0.35f * u);
        path.lineTo(cx - 0.85f * u, cy + 0.35f * u);
        path.close();
        canvas.drawPath(path, paint);
        // wave when on, cross when muted
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2f * scale);
        // The arc sweeps 100 degrees centered on 0 degrees, which points right, away from the
        // cone.
        if (on) {
            rect.set(cx + 0.05f * u, cy - 0.42f * u, cx + 0.55f * u, cy + 0.42f * u);
            canvas.drawArc(rect, -50f, 100f, false, paint);
        } else {
            canvas.drawLine(cx + 0.28f * u, cy - 0.36f * u, cx + 0.78f * u, cy + 0.36f * u, paint);
            canvas.drawLine(cx + 0.78f * u, cy - 0.36f * u, cx + 0.28f * u, cy + 0.36f * u, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /* ─────────────────── spin wheel base ─────────────────── */

    private void drawWheelBase(Canvas canvas) {
        // Draws everything behind the cards: a warm halo around the wheel center, two support legs
        // down to the design bottom, and 8 spokes from the center to each card center with a bead
        // halfway.
        float wcx = sx(180);
        float wcy = sy(214);
        // soft 헤일로
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new RadialGradient(wcx, wcy, 150 * scale,
                0x80FFE9A0, 0x00FFE9A0, Shader.TileMode.CLAMP));
        canvas.drawCircle(wcx, wcy, 150 * scale, paint);
        paint.setShader(null);
        // two support legs
        int postA = 0xFF8F5A1E;
        int cap = 0xFFD9A05A;
        paint.setColor(0xF2FFFFFF);
        // One horizontal gradient spans both legs from x 112 to 248: dark at the outer edges,
        // lighter in the middle.
        paint.setShader(new LinearGradient(sx(112), 0, sx(248), 0,
                new int[]{postA, cap, postA},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        // Each leg is a quadrilateral from the wheel down to y 605, the design bottom. The two
        // legs mirror each other about x 180.
        path.reset();
        path.moveTo(sx(150), sy(300));
        path.lineTo(sx(112), sy(605));
        path.lineTo(sx(170), sy(605));
        path.lineTo(sx(194), sy(355));
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(sx(210), sy(300));
        path.lineTo(sx(248), sy(605));
        path.lineTo(sx(190), sy(605));
        path.lineTo(sx(166), sy(355));
        path.close();
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * scale);
        paint.setColor(0x995A3410);
        canvas.drawLine(sx(150), sy(300), sx(112), sy(605), paint);
        canvas.drawLine(sx(210), sy(300), sx(248), sy(605), paint);

        // 8 spokes from the hub to the cards, each with a bead at its midpoint
        paint.setStrokeCap(Paint.Cap.ROUND);
        // TILE_POS holds the top-left corners of 80-unit cards, so adding 40 aims each spoke at a
        // card center.
        for (int i = 0; i < 8; i++) {
            float tx = sx(TILE_POS[i][0] + 40);
            float ty = sy(TILE_POS[i][1] + 40);
            // The bead sits at the pixel midpoint between the wheel center and the card center.
            float mx = (wcx + tx) * 0.5f;
            float my = (wcy + ty) * 0.5f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(11f * scale);
            paint.setColor(0xFF6B3D12);
            // Each spoke is three strokes: a dark 11-unit base shifted down as a shadow, a 9-unit
            // gradient body, and a thin light line shifted up as a highlight.
            canvas.drawLine(wcx, sy(217), tx, ty + 3f * scale, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new LinearGradient(wcx, wcy - 120 * scale, wcx, wcy + 120 * scale,
                    0xFFE2A85A, 0xFFA8681F, Shader.TileMode.CLAMP));
            paint.setStrokeWidth(9f * scale);
            canvas.drawLine(wcx, wcy, tx, ty, paint);
            paint.setShader(null);
            paint.setStrokeWidth(2f * scale);
            paint.setColor(0xB3E0A85A);
            canvas.drawLine(wcx, sy(212), tx, ty - 2f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF6B3D12);
            canvas.drawCircle(mx, my + 2f * scale, 6f * scale, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new RadialGradient(mx - 2 * scale, my - 2 * scale, 7.5f * scale,
                    new int[]{0xFFFFF0A0, 0xFFFFD24A, 0xFFE08E00},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(mx, my, 5.5f * scale, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * scale);
            paint.setColor(0xFF8A5210);
            canvas.drawCircle(mx, my, 5.5f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /* ─────────────────── center hub ─────────────────── */

    private void drawCenterHub(Canvas canvas) {
        // Paints the red hub with its metal ring, the baby sticker and the two hub text lines. It
        // runs last in onDraw so it covers the inner spoke ends.
        float hcx = sx(180);
        float hcy = sy(214);
        float hr = 55 * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(hcx, hcy + 10 * scale, hr + 2 * scale, paint);
        paint.setColor(0xFF8A5608);
        canvas.drawCircle(hcx, hcy + 6 * scale, hr, paint);
        // metal ring
        paint.setColor(0xFFFFFFFF);
        // A sweep gradient with four alternating stops gives the ring two light and two dark bands
        // around its circumference.
        paint.setShader(new SweepGradient(hcx, hcy,
                new int[]{0xFFF6C24A, 0xFFC98A1A, 0xFFF6C24A, 0xFFC98A1A, 0xFFF6C24A},
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}));
        canvas.drawCircle(hcx, hcy, hr, paint);
        paint.setShader(null);
        // inner face
        float faceR = 51 * scale;
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new RadialGradient(hcx, hcy - 0.56f * faceR, 1.45f * faceR,
                new int[]{0xFFFF9D92, 0xFFE7383C, 0xFFB31224},
                new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(hcx, hcy, faceR, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * scale);
        paint.setColor(0xFFFFC6BC);
        canvas.drawCircle(hcx, hcy, faceR - 1.5f * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        // baby sticker
        Bitmap baby = GbArt.get(getContext(), "baby");
        if (baby != null) {
            box(156, 166, 48, 36);
            canvas.drawBitmap(baby, null, rect, bitmapPaint);
        }

        // text
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // A dark red drop shadow 2 units below lifts the white text off the red face.
        textPaint.setShadowLayer(2 * scale, 0, 2 * scale, 0xB3780014);
        textPaint.setTextSize(16f * scale);
        canvas.drawText(hubTop, hcx, sy(217), textPaint);
        textPaint.setTextSize(26f * scale);
        canvas.drawText(hubBot, hcx, sy(244), textPaint);
        // The shadow is cleared because textPaint is shared; otherwise every later label would
        // draw with it.
        textPaint.setShadowLayer(0, 0, 0, 0);
    }

    /* ─────────────────── food cards + multiplier + bet pill ─────────────────── */

    private void drawFoodCards(Canvas canvas) {
        // Draws the 8 cards in index order, each inside its own canvas save, so press, highlight
        // and trail scaling apply to the whole card. Each card is layered as glow, two shadows,
        // body, clipped multiplier band, stroke, rings, art, multiplier text, dimming and bet
        // pill.
        Context context = getContext();
        float br = 10 * scale; // card corner radius
        for (int i = 0; i < 8; i++) {
            float cx = TILE_POS[i][0];
            float cy = TILE_POS[i][1];
            // The winning test matches startSpin's group codes: 8 covers cards 0 to 3 and 9 covers
            // cards 4 to 7.
            boolean isWinning = showPhase
                    && (winTile == i || (winTile == 8 && i < 4) || (winTile == 9 && i >= 4));
            boolean dimmed = showPhase && !isWinning;
            boolean isHl = hlTile == i;
            boolean isTrail = trailTile == i;

            box(cx, cy, 80, 80);
            // pressed / highlighted / trail: scale the card about its center
            canvas.save();
            // Only one scale applies, in priority order: pressed shrinks to 95 percent, then
            // highlight grows to 106 percent, then trail to 102 percent.
            if (pressedTile == i) {
                canvas.scale(0.95f, 0.95f, rect.centerX(), rect.centerY());
            } else if (isHl) {
                canvas.scale(1.06f, 1.06f, rect.centerX(), rect.centerY());
            } else if (isTrail) {
                canvas.scale(1.02f, 1.02f, rect.centerX(), rect.centerY());
            }
            // Winning cards get a fixed blue; other cards follow the current step's hlColIdx.
            int hlCol = isWinning ? 0xFF38C8FF : HL_COL[hlColIdx % HL_COL.length];

            // glow around the highlighted / winning card
            if (isHl || isWinning) {
                drawCardLightSpill(canvas, rect, hlCol, 1.0f);
            } else if (isTrail) {
                // 잔광 페이드
                drawCardLightSpill(canvas, rect, HL_COL[trailColIdx % HL_COL.length], 0.45f);
            }

            // drop shadow
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x55000000);
            canvas.drawRoundRect(new RectF(rect.left, rect.top + 8 * scale, rect.right,
                    rect.bottom + 8 * scale), br, br, paint);
            // A second shadow 5 units down reads as the card's thick edge: blue for winners,
            // orange otherwise.
            paint.setColor(isWinning ? 0xFF1D5AA8 : 0xFFB4600A);
            canvas.drawRoundRect(new RectF(rect.left, rect.top + 5 * scale, rect.right,
                    rect.bottom + 5 * scale), br, br, paint);
            // body gradient
            paint.setColor(0xFFFFFFFF);
            if (isWinning) {
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                        new int[]{0xFFCDF0FF, 0xFF6CC0F7, 0xFF3A8FE0},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            } else {
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                        new int[]{0xFFFFF6B0, 0xFFFFE054, 0xFFFFBD22},
                        new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
            }
            canvas.drawRoundRect(rect, br, br, paint);
            paint.setShader(null);

            // bottom band (multiplier), clipped to the rounded card
            canvas.save();
            // The band is clipped to the card's rounded outline so its corners follow the card's
            // bottom radius. The nested save and restore remove only this clip.
            path.reset();
            path.addRoundRect(rect, br, br, Path.Direction.CW);
            canvas.clipPath(path);
            // The band is 27.2 units of the 80-unit card. bandY is reused below to center the
            // multiplier text.
            float bandY = rect.bottom - 27.2f * scale;
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new LinearGradient(rect.left, bandY, rect.left, rect.bottom,
                    isWinning ? 0xFF3F9BF0 : 0xFFFFB92E,
                    isWinning ? 0xFF1F62C0 : 0xFFF08400, Shader.TileMode.CLAMP));
            canvas.drawRect(rect.left, bandY, rect.right, rect.bottom, paint);
            paint.setShader(null);
            paint.setColor(0x8CFFFFFF);
            canvas.drawRect(rect.left, bandY, rect.right, bandY + 1.5f * scale, paint);
            canvas.restore();

            // inner stroke
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * scale);
            // Stroke color is pale blue-white for winners, the step color for the highlighted
            // card, and pale yellow otherwise.
            paint.setColor(isWinning ? 0xFFE8F8FF : isHl ? hlCol : 0xFFFFF0A0);
            canvas.drawRoundRect(rect, br, br, paint);
            paint.setStyle(Paint.Style.FILL);

            // highlight ring, or a faint trail ring
            if (isHl || isWinning) {
                drawCard3DLights(canvas, rect, br, hlCol);
            } else if (isTrail) {
                int trColor = HL_COL[trailColIdx % HL_COL.length];
                // The trail ring uses the trail color at alpha 0x88 and sits 1.5 units outside the
                // card.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.5f * scale);
                paint.setColor((trColor & 0x00FFFFFF) | 0x88000000); // 잔상
                RectF tr = new RectF(rect.left - 1.5f * scale, rect.top - 1.5f * scale,
                        rect.right + 1.5f * scale, rect.bottom + 1.5f * scale);
                canvas.drawRoundRect(tr, br + 1.5f * scale, br + 1.5f * scale, paint);
                paint.setStyle(Paint.Style.FILL);
            }

            // food art fitted inside the card above the band
            Bitmap food = GbArt.get(context, FOOD_KEYS[i]);
            // Art is scaled uniformly to fit 62 by 48 units and centered 28 units below the card
            // top. A 200 by 100 bitmap gets k = min(62/200, 48/100) times scale, which is 0.31
            // times scale, and draws 62 by 31 units. The max(1, ...) keeps a zero-sized bitmap
            // from causing a division by zero.
            if (food != null) {
                float cap = 62f * scale; // width cap
                float capH = 48f * scale; // height cap
                float fw = (float) food.getWidth();
                float fh = (float) food.getHeight();
                float k = Math.min(cap / Math.max(1f, fw), capH / Math.max(1f, fh));
                float dw = fw * k;
                float dh = fh * k;
                float ccx = rect.centerX();
                float ccy = rect.top + 28f * scale;
                canvas.drawBitmap(food, null,
                        new RectF(ccx - dw * 0.5f, ccy - dh * 0.5f, ccx + dw * 0.5f, ccy + dh * 0.5f),
                        bitmapPaint);
            }

            // multiplier: dark stroke under a white fill, centered in the band
            String mtxt = "x" + FOOD_MULT[i];
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(19.5f * scale);
            Paint.FontMetrics mm = textPaint.getFontMetrics();
            // The baseline centers the text vertically between bandY and the card bottom.
            float mty = (bandY + rect.bottom) * 0.5f - (mm.ascent + mm.descent) * 0.5f;
            // The text is drawn twice in the same spot, a 3.2-unit dark stroke first and then the
            // white fill, leaving a dark outline.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(3.2f * scale);
            textPaint.setColor(isWinning ? 0xFF0C2F6E : 0xFF6A2C00);
            canvas.drawText(mtxt, rect.centerX(), mty, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText(mtxt, rect.centerX(), mty, textPaint);

            // dim the non-winning cards
            if (dimmed) {
                // Dimming comes after the art and text so it darkens the whole card, but before
                // the bet pill so the bet stays readable.
                paint.setColor(0x94000000);
                canvas.drawRoundRect(rect, br, br, paint);
            }

            // bet amount pill on the top edge
            long myBet = myBets[i];
            // The pill appears only for a positive bet on this card.
            if (myBet > 0) {
                String betStr;
                // Formatting examples: 2,500,000 prints "2.5M"; 5,000,000 formats as "5.0M" and
                // the replace turns it into "5M"; 250,000 prints "250K"; 1,500 prints "1K" because
                // integer division drops the remainder. Amounts below 1,000 print as they are.
                if (myBet >= 1000000) {
                    betStr = String.format(Locale.US, "%.1fM", myBet / 1000000.0).replace(".0M", "M");
                } else if (myBet >= 1000) {
                    betStr = (myBet / 1000) + "K";
                } else {
                    betStr = String.valueOf(myBet);
                }
                String amt = "Bet  " + betStr;
                textPaint.setTextSize(10.2f * scale);
                // Pill width is the measured text plus 18 units of padding, never less than 66
                // units. The pill starts 5 units above the card top, so it overlaps the edge.
                float pw = Math.max(66f * scale, textPaint.measureText(amt) + 18f * scale);
                float ph = 16f * scale;
                RectF pr = new RectF(rect.centerX() - pw * 0.5f, rect.top - 5f * scale,
                        rect.centerX() + pw * 0.5f, rect.top - 5f * scale + ph);
                paint.setColor(0xFFFFFFFF);
                paint.setShader(new LinearGradient(pr.left, pr.top, pr.left, pr.bottom,
                        0xFF2FD6C0, 0xFF0F9D94, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(pr, ph * 0.5f, ph * 0.5f, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f * scale);
                paint.setColor(0xFFBFF8EF);
                canvas.drawRoundRect(pr, ph * 0.5f, ph * 0.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFCA28);
                canvas.drawCircle(pr.left + 26f * scale, pr.centerY(), 4.5f * scale, paint);
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics am = textPaint.getFontMetrics();
                canvas.drawText("Bet    " + betStr, pr.centerX(), pr.centerY() - (am.ascent + am.descent) * 0.5f, textPaint);
            }
            // Matches the save before the per-card scale, so the next card starts unscaled.
            canvas.restore();
        }
    }

    /* Soft glow around a card: stacked translucent rounded rects growing outward,
       plus two bright rings when drawn at (near) full intensity. */

    private void drawCardLightSpill(Canvas canvas, RectF r, int color, float intensity) {
        // Builds the glow from seven translucent rounded rects, from 15 units out down to 1.8
        // units, each more opaque than the last, so the overlap forms a gradient toward the card
        // edge. Intensity scales every alpha, capped at 255. For the trail at 0.45, the innermost
        // 0xC8 (200) becomes 90.
        int rgb = color & 0x00FFFFFF;
        float cr = 10 * scale;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        float[] stretch = {15f, 12f, 9.5f, 7.2f, 5.2f, 3.4f, 1.8f};
        int[] palpha = {0x10, 0x1C, 0x2C, 0x44, 0x66, 0x94, 0xC8};
        for (int i = 0; i < stretch.length; i++) {
            float s = stretch[i] * scale;
            int a = Math.min(255, Math.round(palpha[i] * intensity));
            paint.setColor((a << 24) | rgb);
            RectF g = new RectF(r.left - s, r.top - s, r.right + s, r.bottom + s);
            canvas.drawRoundRect(g, cr + s * 0.65f, cr + s * 0.65f, paint);
        }
        // The two white rings appear only above 0.7 intensity, so a full highlight gets them and a
        // 0.45 trail does not.
        if (intensity > 0.7f) {
            float s = 4.2f * scale;
            float t = 2.2f * scale;
            paint.setColor(0x55FFFFFF);
            RectF o = new RectF(r.left - s, r.top - s, r.right + s, r.bottom + s);
            canvas.drawRoundRect(o, cr + 3 * scale, cr + 3 * scale, paint);
            paint.setColor(0xAAFFFFFF);
            RectF ih = new RectF(r.left - t, r.top - t, r.right + t, r.bottom + t);
            canvas.drawRoundRect(ih, cr + 1.5f * scale, cr + 1.5f * scale, paint);
        }
    }

    /**
     * Rings a highlighted or winning card: a 4.5-unit stroke in the given color at alpha 0xCC just
     * outside the card, then a near-opaque 2.2-unit white stroke on the card edge.
     */
    private void drawCard3DLights(Canvas canvas, RectF r, float br, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        RectF halo = new RectF(r.left - 1.5f * scale, r.top - 1.5f * scale,
                r.right + 1.5f * scale, r.bottom + 1.5f * scale);
        paint.setStrokeWidth(4.5f * scale);
        paint.setColor((color & 0x00FFFFFF) | 0xCC000000);
        canvas.drawRoundRect(halo, br + 1.5f * scale, br + 1.5f * scale, paint);
        paint.setStrokeWidth(2.2f * scale);
        paint.setColor(0xF5FFFFFF);
        canvas.drawRoundRect(r, br, br, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /* ─────────────────── mid band: tab icons + TODAY'S WIN + hint ─────────────────── */

    private void drawMidBand(Canvas canvas) {
        // Draws, between the wheel and the chip tray, the two tab icons with their pills, the
        // TODAY'S WIN panel and the instruction pill.
        Context context = getContext();
        // left: bowl + "Fruit" pill
        Bitmap bowl = GbArt.get(context, "bowl");
        if (bowl != null) {
            box(8, 344, 54, 54);
            canvas.drawBitmap(bowl, null, rect, bitmapPaint);
        }
        drawBluePill(canvas, 6, 389, 58, 20, "Fruit");
        // right: pizza + "Pizza" pill
        Bitmap pizzaw = GbArt.get(context, "pizzaw");
        if (pizzaw != null) {
            box(296, 344, 54, 54);
            canvas.drawBitmap(pizzaw, null, rect, bitmapPaint);
        }
        drawBluePill(canvas, 296, 389, 58, 20, "Pizza");

        // TODAY'S WIN panel
        box(72, 387, 216, 26);
        paint.setColor(0x55000000);
        canvas.drawRoundRect(rect, 13f * scale, 13f * scale, paint);
        box(72, 384, 216, 26);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFF3E2682, 0xFF21114D, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 13f * scale, 13f * scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(0xFFFFD54F);
        canvas.drawRoundRect(rect, 13f * scale, 13f * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        // label and amount centered together; amount shrinks as it gets longer
        float amt = todayWinText.length() <= 9 ? 14f : todayWinText.length() <= 12 ? 12.5f : 11f;
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11.5f * scale);
        // Each part is measured at its own size so label and amount can be centered as one run.
        // The size is set again before each draw because measureText uses the current size.
        float label1w = textPaint.measureText("TODAY'S WIN  ");
        textPaint.setTextSize(amt * scale);
        float label2w = textPaint.measureText(todayWinText);
        // The run starts at the panel center minus half the combined width. The amount begins
        // right after the label's measured width, trailing spaces included.
        float startX = rect.centerX() - 0.5f * (label1w + label2w);
        textPaint.setTextSize(11.5f * scale);
        textPaint.setColor(0xFFFFFFFF);
        Paint.FontMetrics t1 = textPaint.getFontMetrics();
        canvas.drawText("TODAY'S WIN  ", startX, rect.centerY() - (t1.ascent + t1.descent) * 0.5f, textPaint);
        textPaint.setTextSize(amt * scale);
        textPaint.setColor(0xFFFFD54F);
        Paint.FontMetrics t2 = textPaint.getFontMetrics();
        canvas.drawText(todayWinText, startX + label1w,
                rect.centerY() - (t2.ascent + t2.descent) * 0.5f, textPaint);

        drawTealPill(canvas, 30, 414, 300, 24,
                "Choose the wager amount -> Choose food", 13f);
    }

    /**
     * Shared layout for the tab pills: a dark copy 2.5 units lower, the gradient body and a light
     * rim, with a corner radius of half the height so the ends are fully round. The label is
     * centered in the body.
     */
    private void drawBluePill(Canvas canvas, float bx, float by, float bw, float bh, String label) {
        box(bx, by + 2.5f, bw, bh);
        paint.setColor(0x55000000);
        canvas.drawRoundRect(rect, 0.5f * bh * scale, 0.5f * bh * scale, paint);
        box(bx, by, bw, bh);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFF5AB8FF, 0xFF2D86E6, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 0.5f * bh * scale, 0.5f * bh * scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * scale);
        paint.setColor(0xFFBFE3FF);
        canvas.drawRoundRect(rect, 0.5f * bh * scale, 0.5f * bh * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(12.5f * scale);
        Paint.FontMetrics lm = textPaint.getFontMetrics();
        canvas.drawText(label, rect.centerX(), rect.centerY() - (lm.ascent + lm.descent) * 0.5f, textPaint);
    }

    /* teal pill with a dark label */
    void drawTealPill(Canvas canvas, float bx, float by, float bw, float bh,
                      String label, float fontSize) {
        // Built like drawBluePill but with a teal palette, an opaque shadow 3 units lower and a
        // font size the caller chooses. It draws the instruction line and the Result label.
        box(bx, by + 3f, bw, bh);
        paint.setColor(0xFF0A7C80);
        canvas.drawRoundRect(rect, 0.5f * bh * scale, 0.5f * bh * scale, paint);
        box(bx, by, bw, bh);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFF5FF3E0, 0xFF2FD1C0, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 0.5f * bh * scale, 0.5f * bh * scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * scale);
        paint.setColor(0xFFC8FFF6);
        canvas.drawRoundRect(rect, 0.5f * bh * scale, 0.5f * bh * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFF0B4A52);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(fontSize * scale);
        Paint.FontMetrics pm = textPaint.getFontMetrics();
        canvas.drawText(label, rect.centerX(), rect.centerY() - (pm.ascent + pm.descent) * 0.5f, textPaint);
    }

    /* ─────────────────── chip tray + result strip ─────────────────── */

    private void drawChipsAndResult(Canvas canvas) {
        // Draws the chip tray, the scrolling chip row clipped to the tray area, the Result label,
        // and the deck of 8 result slots.
        Context context = getContext();
        // chip tray
        drawChipTray3D(canvas, 10, 442, 340, 72, 18);

        // horizontally scrollable chips
        box(14, 434, 332, 88);
        canvas.save();
        canvas.clipRect(rect);
        float pitch = 63f;
        // With 7 chips at a pitch of 63, the row spans 6 * 63 + 92 = 470 units, 110 more than the
        // 360 width, so chipMaxG is 110. The max(0, ...) keeps the limit from going negative.
        float chipMaxG = Math.max(0f, (CHIP_VAL.length - 1) * pitch + 92f - 360f);
        // Clamping here, during drawing, keeps the row in range whatever value chipScrollG holds.
        if (chipScrollG < 0f) chipScrollG = 0f;
        if (chipScrollG > chipMaxG) chipScrollG = chipMaxG;
        for (int pass = 0; pass < 2; pass++) {
            // pass 0 = unselected chips, pass 1 = selected chip, drawn last so it stays on top
            for (int ci = 0; ci < CHIP_VAL.length; ci++) {
                boolean sel = chipIdx == ci;
                if (pass == 0 && sel) continue;
                if (pass == 1 && !sel) continue;
                // Chip centers start at design x 46 and step by 63. At the initial scroll of 63,
                // chip 0 sits at -17, partly clipped, and chip 3 sits at 172.
                float gx = 46 + ci * pitch - chipScrollG;
                float cxI = sx(gx);
                float cyI = sy(478);
                // Chips whose center lies more than 36 units outside the clip are skipped. Chips
                // partly inside are drawn and clipped.
                if (cxI < rect.left - 36 * scale || cxI > rect.right + 36 * scale) continue;
                // The selected chip's radius is 29, against 24.8 for the rest.
                float r = sel ? 29f * scale : 24.8f * scale;
                drawCasinoChip(canvas, cxI, cyI, r, ci, sel);
            }
        }
        canvas.restore();
        drawTealPill(canvas, 122, 519, 116, 20, "Result", 12.5f);

        // result deck + 8 result slots
        drawBlueBox3D(canvas, 10, 541, 340, 60, 14);
        // Slots start at x 18 and step by 41, so the 8 cards, each 37 wide, end at 342, inside the
        // deck that spans 10 to 350.
        for (int slot = 0; slot < 8; slot++) {
            float bx = 18 + slot * 41f;
            // mini card
            box(bx, 552.5f, 37, 42);
            paint.setColor(0xFF2F78AD);
            canvas.drawRoundRect(rect, 7 * scale, 7 * scale, paint);
            box(bx, 550, 37, 42);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                    0xFFD6F2FF, 0xFF7CC6F2, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, 7 * scale, 7 * scale, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * scale);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rect, 7 * scale, 7 * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            // A null or short resHist shows code 0 art in the missing slots.
            int code = resHist != null && slot < resHist.length ? resHist[slot] : 0;
            // Negative codes and codes above 8 fall through to the pizza art, the same as code 9.
            String key = code >= 0 && code < 8 ? FOOD_KEYS[code] : (code == 8 ? "bowl" : "pizzaw");
            Bitmap art = GbArt.get(context, key);
            if (art != null) {
                // Art fits 31 by 34 units centered in the 37 by 42 card, with the same uniform
                // scaling and zero-size guard as the food cards.
                float fs = Math.min(31f * scale / Math.max(1f, art.getWidth()),
                        34f * scale / Math.max(1f, art.getHeight()));
                float dw = art.getWidth() * fs;
                float dh = art.getHeight() * fs;
                canvas.drawBitmap(art, null, new RectF(rect.centerX() - dw * 0.5f,
                        rect.centerY() - dh * 0.5f, rect.centerX() + dw * 0.5f,
                        rect.centerY() + dh * 0.5f), bitmapPaint);
            }
            // first result slot NEW tag
            if (slot == 0) {
                // The tag overhangs the first slot's top-left corner by 2 units to the left and 7
                // units up.
                RectF nt = new RectF(rect.left - 2 * scale, rect.top - 7 * scale,
                        rect.left + 28 * scale, rect.top + 6 * scale);
                paint.setColor(0xFFFFC107);
                canvas.drawRoundRect(nt, 4 * scale, 4 * scale, paint);
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(8.5f * scale);
                Paint.FontMetrics nm = textPaint.getFontMetrics();
                canvas.drawText("New", nt.centerX(), nt.centerY() - (nm.ascent + nm.descent) * 0.5f, textPaint);
            }
        }
    }

    /* ── blue 3-D box: offset shadow + gradient + stroke ── */
    private void drawBlueBox3D(Canvas canvas, float bx, float by, float bw, float bh, float br) {
        // Panel drawn as a dark copy 5 units lower, a vertical blue gradient, and a 3.5-unit light
        // rim. br is in design units.
        float r = br * scale;
        box(bx, by + 5f, bw, bh);
        paint.setColor(0xFF0E2370);
        canvas.drawRoundRect(rect, r, r, paint);
        box(bx, by, bw, bh);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFF3A78F0, 0xFF1B3FAE, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f * scale);
        paint.setColor(0xFF8FB2FF);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Tray drawn as a shadow 4.5 units below, a three-stop gradient body, a dark inner line inset
     * by 3.5 units, and a thick light gradient rim on the outer edge.
     */
    private void drawChipTray3D(Canvas canvas, float bx, float by, float bw, float bh, float br) {
        float r = br * scale;
        box(bx, by + 4.5f, bw, bh);
        paint.setShader(null);
        paint.setColor(0x80071248);
        canvas.drawRoundRect(rect, r, r, paint);
        box(bx, by, bw, bh);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                new int[]{0xFF2E70EE, 0xFF1E50C8, 0xFF133696},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setShader(null);
        box(bx + 3.5f, by + 3.5f, bw - 7f, bh - 7f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(0x55081B66);
        // The inner corner radius is the outer radius minus 3 units, but never below 4 pixels.
        canvas.drawRoundRect(rect, Math.max(4f, r - scale * 3f), Math.max(4f, r - scale * 3f), paint);
        box(bx, by, bw, bh);
        paint.setStrokeWidth(4.2f * scale);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFFA6CEFF, 0xFF75A8F8, Shader.TileMode.CLAMP));
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /* ── casino chip: shadow, optional selection halo, extruded edge, color rim with
       12 white edge marks rotating at the chip's own angle, inner face, gloss and label ── */
    private void drawCasinoChip(Canvas canvas, float cx, float cy, float r, int ci, boolean sel) {
        // Paints one chip at a pixel center and radius, back to front: shadow, halo when selected,
        // edge offset downward, gradient rim, 12 rotating white marks, inner rings and face,
        // gloss, and label. Only the edge marks and the faint rim circle rotate by chipAng[ci], so
        // the spin shows while the face and label stay upright.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x68050E36);
        // The selected chip's shadow is 2 units wider to match its halo.
        canvas.drawCircle(cx, cy + 5.2f * scale, r + (sel ? 2.6f * scale : 0.6f * scale), paint);
        if (sel) {
            // selection halo
            paint.setColor(0xFFC4820C);
            canvas.drawCircle(cx, cy + 2.2f * scale, r + 3.6f * scale, paint);
            paint.setColor(0xFFFFF3A8);
            canvas.drawCircle(cx, cy, r + 3.1f * scale, paint);
        }
        // extruded edge
        paint.setColor(CHIP_C2[ci]);
        canvas.drawCircle(cx, cy + 3.4f * scale, r, paint);
        // color rim
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new RadialGradient(cx - 0.25f * r, cy - 0.3f * r, 1.35f * r,
                CHIP_C1[ci], CHIP_C2[ci], Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
        // 12 edge marks rotating at the chip's own angle
        float ang = chipAng[ci];
        canvas.save();
        canvas.rotate(ang, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.21f);
        paint.setColor(0xFFFFFFFF);
        float sr = r * 0.885f;
        RectF sec = new RectF(cx - sr, cy - sr, cx + sr, cy + sr);
        // Marks start at 8 degrees and repeat every 30 degrees, each 12.5 degrees long. They lie
        // on a circle at 0.885 of the radius, with a stroke 0.21 of the radius wide.
        for (int i = 0; i < 12; i++) {
            canvas.drawArc(sec, i * 30f + 8f, 12.5f, false, paint);
        }
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx, cy, r - 0.6f * scale, paint);
        // The rotation is restored before the face, so the face, gloss and label draw unrotated.
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        // inner face
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, r * 0.76f, paint);
        paint.setColor(CHIP_C2[ci]);
        canvas.drawCircle(cx, cy, r * 0.7f, paint);
        float ir = r * 0.675f;
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new RadialGradient(cx - 0.28f * ir, cy - 0.36f * ir, 1.45f * ir,
                CHIP_C1[ci], CHIP_C2[ci], Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, ir, paint);
        paint.setShader(null);
        // gloss highlight, clipped to the face circle
        canvas.save();
        // The gloss oval covers the upper face and is clipped to 94 percent of the face radius so
        // it stays off the ring.
        path.reset();
        path.addCircle(cx, cy, ir * 0.94f, Path.Direction.CW);
        canvas.clipPath(path);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(cx, cy - ir, cx, cy + ir * 0.08f,
                0x80FFFFFF, 0x0CFFFFFF, Shader.TileMode.CLAMP));
        canvas.drawOval(new RectF(cx - ir * 1.05f, cy - ir * 1.12f, cx + ir * 1.05f, cy + ir * 0.04f), paint);
        paint.setShader(null);
        canvas.restore();
        // label — bold white over a chip-colored outline
        String lbl = CHIP_LBL[ci];
        textPaint.setShader(null);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Labels of 4 or more characters, such as "2.5M" and "250K", get 12, or 14.2 when
        // selected. Shorter labels get 14.5, or 17.2 when selected.
        float tsz = lbl.length() >= 4 ? (sel ? 14.2f : 12f) : (sel ? 17.2f : 14.5f);
        textPaint.setTextSize(tsz * scale);
        Paint.FontMetrics lm = textPaint.getFontMetrics();
        float ty = cy - (lm.ascent + lm.descent) * 0.5f;
        // The outline is drawn twice in the dark chip color, once 1.5 units lower for depth and
        // once in place, and the white fill goes on top.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(3.4f * scale);
        textPaint.setColor(CHIP_C2[ci]);
        canvas.drawText(lbl, cx, ty + 1.5f * scale, textPaint);
        textPaint.setStrokeWidth(2.5f * scale);
        canvas.drawText(lbl, cx, ty, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(lbl, cx, ty, textPaint);
    }

    /* ─────────────────── roulette deceleration animation ─────────────────── */

    void startSpin(int w, int delaySec) {
        // Plans a stepped highlight run that ends on card w, and starts it on the next animation
        // frame. The run has fastCnt equal steps of fastMs, then tailN steps whose gaps grow with
        // the cube of their position, scaled to fill tailMs. For delaySec 5: total = min(4500,
        // 4650) = 4500, fastMs is 52, tailMs is 2430, tailN is 15, and fastCnt = round(2070 / 52)
        // = 40.
        stopSpin();
        spinning = true;
        int target = w;
        // Group results 8 and 9 are resolved to a single card using the low 2 bits of
        // System.nanoTime: 8 gives a card from 0 to 3, and 9 a card from 4 to 7.
        if (target >= 8) {
            // 8 = any card of the first half, 9 = any card of the second half
            long r = System.nanoTime() & 3;
            target = w == 8 ? (int) r : (int) r + 4;
        }
        // Duration is the delay minus 350 ms, kept between 1800 and 4500 ms. For example, delaySec
        // 2 gives 1650, which is raised to 1800.
        long total = Math.max(1800, Math.min(4500, delaySec * 1000L - 350));
        double fastMs = total >= 3200 ? 52 : 45;
        double tailMs = Math.round(total * 0.54);
        int tailN = total >= 3200 ? 15 : 11;
        // There are always at least 16 fast steps. For the 1800 ms case, fastMs is 45, tailMs is
        // 972, and round(828 / 45) gives 18.
        int fastCnt = (int) Math.max(16, Math.round((total - tailMs) / fastMs));
        double[] w2 = new double[tailN];
        double wSum = 0;
        for (int i = 0; i < tailN; i++) {
            double x = i / (double) (tailN - 1);
            // Gaps grow from fastMs at the first tail step to fastMs + 260 at the last. scl
            // rescales them so the whole tail adds up to tailMs.
            w2[i] = fastMs + 260 * x * x * x;
            wSum += w2[i];
        }
        double scl = tailMs / wSum;
        // The run starts on the card after the one currently lit, or on card 0 when nothing is
        // lit.
        int curTile = hlTile >= 0 && hlTile < 8 ? hlTile + 1 : 0;
        curTile = curTile % 8;
        spinStartIdx = curTile;
        // extra fast steps so the last step lands on the target
        int rem = ((target - (spinStartIdx + fastCnt + tailN - 1)) % 8 + 8) % 8;
        // rem pads the fast phase so the final step, index steps + tailN - 1, lands on the target.
        // With start 0, fastCnt 40, tailN 15 and target 3: (3 - 54) % 8 is -3 in Java, and adding
        // 8 then taking % 8 gives rem 5. That makes 60 steps, and step 59 lights card 59 % 8 = 3.
        // The double modulo keeps rem between 0 and 7 despite Java's negative remainders.
        int steps = fastCnt + rem;
        // t grows by one more gap after the last step, but only step start times are stored, so
        // the run ends when the final step starts.
        spinCum = new long[steps + tailN];
        double t = 0;
        for (int i = 0; i < steps; i++) {
            spinCum[i] = Math.round(t);
            t += fastMs;
        }
        for (int i = 0; i < tailN; i++) {
            spinCum[steps + i] = Math.round(t);
            t += w2[i] * scl;
        }
        spinCurStep = -1;
        trailTile = -1;
        // Uptime is used because it does not jump when the wall clock changes, so the step timing
        // holds.
        spinStartMs = SystemClock.uptimeMillis();
        postOnAnimation(spinFrame);
    }

    /**
     * Cancels any pending frame and done callback, so a new spin never receives an onSpinDone left
     * over from an earlier one. hlTile and the other model fields keep their values.
     */
    void stopSpin() {
        spinning = false;
        removeCallbacks(spinFrame);
        removeCallbacks(spinDoneJob);
    }

    /**
     * Advances by elapsed time, not by frame count, so a late frame catches up several steps and
     * shows only the last one. Each step moves hlTile forward one card, makes the previous card
     * the trail, and advances the color.
     */
    void stepSpin() {
        if (!spinning) {
            return;
        }
        long el = SystemClock.uptimeMillis() - spinStartMs;
        int total = spinCum.length;
        boolean changed = false;
        // A step fires once elapsed time reaches its start time. The spinCurStep + 1 < total check
        // keeps the index in range.
        while (spinCurStep + 1 < total && el >= spinCum[spinCurStep + 1]) {
            spinCurStep++;
            int idx = (spinStartIdx + spinCurStep) % 8;
            // The trail is cleared on the final step, so the card where the spin stops stands
            // alone.
            trailTile = spinCurStep < total - 1 ? hlTile : -1;
            trailColIdx = hlColIdx; // 직전 컬러를 잔광으로
            hlTile = idx;
            hlColIdx = (hlColIdx + 1) % HL_COL.length;
            changed = true;
        }
        // The spin sound and the redraw happen once per frame, however many steps that frame took.
        if (changed) {
            GbSnd.play("spin");
            invalidate();
        }
        // After the last step the loop stops posting frames, and the listener gets onSpinDone 260
        // ms later through spinDoneJob.
        if (spinCurStep >= total - 1) {
            spinning = false;
            trailTile = -1;
            invalidate();
            GbSnd.play("stop");
            postDelayed(spinDoneJob, 260);
        } else {
            postOnAnimation(spinFrame);
        }
    }

    /**
     * Forwards frames to stepSpin. It is held as a single instance so stopSpin can remove it.
     */
    static final class SpinFrame implements Runnable {
        final GbStageView view;

        SpinFrame(GbStageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.stepSpin();
        }
    }

    /**
     * Checks for a listener when it runs, not when the spin started.
     */
    static final class SpinDoneJob implements Runnable {
        final GbStageView view;

        SpinDoneJob(GbStageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            if (view.listener != null) {
                view.listener.onSpinDone();
            }
        }
    }

    /* ─────────────────── touch dispatch ─────────────────── */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Guards the division that converts pixels to design units.
        if (scale <= 0f) {
            return false;
        }
        // Converts the touch point to design units, the inverse of sx and sy using the last drawn
        // scale and offsets.
        float bxPt = (event.getX() - offsetX) / scale;
        float byPt = (event.getY() - offsetY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down records the start point and the current scroll, and marks a card as pressed
                // if the finger lands on one. Returning true makes the view receive the move and
                // up events that follow.
                downX = event.getX();
                downY = event.getY();
                // The tray, from y 442 to 514, lies below every card, and the cards end at y 376.
                // A down therefore starts either a chip drag or a card press, never both.
                dragChip = inBox(bxPt, byPt, 10, 442, 340, 72); // chip tray: drag OR tap
                chipMoved = false;
                startScrollG = chipScrollG;
                pressedTile = -1;
                for (int i = 0; i < 8; i++) {
                    if (inBox(bxPt, byPt, TILE_POS[i][0], TILE_POS[i][1], 80, 80)) {
                        pressedTile = i;
                        invalidate();
                        break;
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragChip) {
                    float ddx = event.getX() - downX;
                    // Movement beyond 6 design units, measured in pixels as 6 * scale, turns the
                    // gesture from a tap into a scroll.
                    if (Math.abs(ddx) > 6 * scale) {
                        chipMoved = true;
                    }
                    float maxG = Math.max(0f, (CHIP_VAL.length - 1) * 63f + 92f - 360f);
                    // Dragging right scrolls back toward the first chip. ddx is divided by scale
                    // to convert it to design units, and the result is clamped to 0 through 110.
                    chipScrollG = Math.max(0f, Math.min(maxG, startScrollG - ddx / scale));
                    invalidate();
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                // The press highlight is cleared on every up, before deciding what the tap hit.
                int pressed = pressedTile;
                pressedTile = -1;
                invalidate();
                if (dragChip) {
                    dragChip = false;
                    if (!chipMoved) {
                        int sel = -1;
                        // A tap selects the chip whose center is horizontally closest, within 33
                        // units; height is checked only by the down landing in the tray. With
                        // scroll 63 the centers are -17, 46, 109 and 172, so a tap at x 100 picks
                        // chip 2, which is 9 units away.
                        float bestDist = 33f; // tap radius around a chip center
                        for (int i = 0; i < CHIP_VAL.length; i++) {
                            float ccx = 46 + i * 63f - chipScrollG;
                            float dd = Math.abs(bxPt - ccx);
                            if (dd < bestDist) {
                                bestDist = dd;
                                sel = i;
                            }
                        }
                        if (sel >= 0) {
                            chipIdx = sel;
                            // The tap sets a velocity of 16 degrees per frame, which stepChipAnim
                            // then decays, giving a short burst of faster spin.
                            chipVel[sel] = 16f; // tap puff
                            GbSnd.play("coin");
                            invalidate();
                            if (listener != null) {
                                listener.onChipTap(sel);
                            }
                        }
                    }
                    return true;
                }
                // Without a listener, card and button taps are consumed and ignored; only chip
                // selection above still works.
                if (listener == null) {
                    return true;
                }
                // A card tap counts only if the finger lifts inside the same card it pressed, so
                // sliding off the card cancels it.
                if (pressed >= 0 && inBox(bxPt, byPt, TILE_POS[pressed][0], TILE_POS[pressed][1], 80, 80)) {
                    listener.onTileTap(pressed);
                    return true;
                }
                // top bar controls
                if (inBox(bxPt, byPt, 320, 4, 38, 38)) { // 닫기 X
                    listener.onCloseTap();
                    return true;
                }
                // The help box overlaps the close box from x 320 to 322. Close is checked first,
                // so it wins there.
                if (inBox(bxPt, byPt, 288, 4, 34, 38)) { // HELP ?
                    listener.onHelpTap();
                    return true;
                }
                if (inBox(bxPt, byPt, 253, 4, 34, 38)) { // 사운드
                    // The icon flips here, before the listener receives onSoundTap.
                    soundOn = !soundOn;
                    invalidate();
                    listener.onSoundTap();
                    return true;
                }
                if (inBox(bxPt, byPt, 318, 45, 38, 38)) { // 시계 = 베팅내역
                    listener.onRecordsTap();
                    return true;
                }
                if (inBox(bxPt, byPt, 2, 46, 52, 56)) { // 트로피 = 랭크
                    listener.onRankTap();
                    return true;
                }
                // Checked before the wallet pill, whose box overlaps this one from x 152 to 154,
                // so taps there open info.
                if (inBox(bxPt, byPt, 152, 10, 26, 26)) { // info (i)
                    listener.onInfoTap();
                    return true;
                }
                if (inBox(bxPt, byPt, 6, 6, 148, 32)) { // wallet pill
                    listener.onWalletTap();
                    return true;
                }
                // Taps that hit nothing are still consumed.
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends a drag without selecting a chip and clears any press. chipScrollG
                // keeps whatever position the drag reached.
                dragChip = false;
                if (pressedTile >= 0) {
                    pressedTile = -1;
                    invalidate();
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Hit test in design units, inclusive on every edge. A point on a shared border matches
     * whichever box is checked first.
     */
    private boolean inBox(float px, float py, float bx, float by, float bw, float bh) {
        return px >= bx && px <= bx + bw && py >= by && py <= by + bh;
    }
}
