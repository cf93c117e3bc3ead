/*
 * Draws a complete betting table in a fixed 360 by 424 base layout and turns touches back into
 * that layout to report taps to a listener. onDraw recomputes a uniform scale and centring
 * offsets, then paints the layers back to front through shared Paint, RectF and Path objects, so
 * each drawing step sets the style, shader and alignment it needs. Game state lives in plain
 * fields (bets, labels, card ranks and suits, timer, balance and ticker text) that outside code
 * updates before the view is invalidated. A self-reposting Runnable, started on attach and stopped
 * on detach, advances chip spin, the staggered three-seat card flip and thrown chips, and asks for
 * a redraw while anything moves. startFlip, spawnFlyChip, spawnOtherFly and resetCards are the
 * calls that change animated state.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Native Teen Patti stage, drawn in a 360x424 base coordinate space that is
 * scaled and centred to fit the view.
 */
public class TpStageView extends View {

    /**
     * Every layout constant, hit box and flying-chip coordinate below is in these base units; unit
     * maps one base unit to pixels.
     */
    static final float BASE_W = 360f;
    static final float BASE_H = 424f;
    /**
     * Capacity of the ring buffer of thrown chips; a nineteenth throw before the first one ends
     * reuses slot 0.
     */
    static final int   MAX_FLY = 18;

    /**
     * Base-space x centres of the three leaderboard avatars, paired by index with TOP3_RING,
     * top3Names and top3Wins.
     */
    static final float[] TOP3_CX = {46f, 113f, 180f};
    static final int[]   TOP3_RING = {0xFFFFC21F, 0xFF68C2FF, 0xFFFF7BB8};
    /**
     * Base-space x centres of the three seats; these values place cards, pots, buttons, chair art,
     * seat hit boxes and thrown-chip targets, so changing one moves all of them together.
     */
    static final float[] SEAT_CX  = {60f, 180f, 300f};
    static final String[] CHAIR_KEYS = {"chair_a", "chair_b", "chair_c"};

    /**
     * The five chips share one index across CHIP_VAL, CHIP_LBL, CHIP_C1, CHIP_C2, CHIP_CX, chipAng
     * and chipVel, so all these arrays must keep the same length.
     */
    static final long[]   CHIP_VAL = {50000L, 250000L, 500000L, 2500000L, 5000000L};
    static final String[] CHIP_LBL = {"50K", "250K", "500K", "2.5M", "5M"};
    static final int[]    CHIP_C1  = {0xFF2D6CE6, 0xFF8F3BE0, 0xFFE842A2, 0xFFE62B3E, 0xFFF58B1C};
    static final int[]    CHIP_C2  = {0xFF143C94, 0xFF4F168A, 0xFF941862, 0xFF8F0E1B, 0xFFA64F06};
    /**
     * Centres sit 44 units apart and onTouchEvent accepts 21 units either side, so windows such as
     * 131..173 and 175..217 never overlap.
     */
    static final float[] CHIP_CX  = {152f, 196f, 240f, 284f, 328f};

    /**
     * Callbacks are raised only on ACTION_UP; chip and seat indices passed are 0-based indices
     * into the layout arrays.
     */
    interface ActionListener {
        void onChipTap(int idx); void onSeatTap(int seat);
        void onWalletTap(); void onRankTap(); void onRulesTap(); void onRecordsTap(); void onCloseTap(); void onInfoTap();
    }
    /**
     * May be null: a chip tap still changes the selection locally, while every other tap is
     * consumed without effect.
     */
    ActionListener listener;

    /**
     * paint, textPaint, rect and path are shared by every draw helper; each helper sets its own
     * style, shader, alignment and shadow and clears shaders and shadows after use so the next
     * helper does not inherit them.
     */
    final Paint       paint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint       bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint       textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF       rect        = new RectF();
    final Path        path        = new Path();

    /**
     * Recomputed at the start of each onDraw and read by onTouchEvent to map touches back into
     * base units; before the first draw they give the identity mapping.
     */
    float unit = 1f, ox = 0f, oy = 0f;

    /**
     * Ticker pieces are drawn end to end in the order name, the fixed word win, amount, coin,
     * tail.
     */
    String   tickerWinner = "No.1 Lucky Tiger";
    String   tickerAmt    = "3,30,99,000";
    String   tickerTail   = " at 10:14:30, Join it and win 2.9x";
    /**
     * Right-aligned at base x 139 inside the Today's Win banner.
     */
    String   todayWinText = "1,77,00,000";
    /**
     * One entry per place; a null or empty name draws as a dash and an empty win string draws
     * nothing.
     */
    final String[] top3Names = {"-", "-", "-"};
    final String[] top3Wins  = {"", "", ""};
    /**
     * Drawn bold after the Online caption, with the pair centred on base x 273.
     */
    int      onlineCount  = 3182;

    /**
     * Per-seat totals shown as Pot and You in the seat boxes, shortened by fmtShortTp.
     */
    final long[] potBets = {0, 0, 0};
    final long[] myBets  = {0, 0, 0};

    /**
     * Shown on the centre dial only while showPhase is false; negative values display as 0.
     */
    int  timerVal   = 19;
    /**
     * True from startFlip until resetCards; it swaps the dial for the SHOW badge and enables flip
     * progress, hand labels and the winner highlight.
     */
    boolean showPhase   = false;
    /**
     * -1 means no winner; any value outside 0..2 matches no seat.
     */
    int  winSeat    = -1;
    /**
     * Seat under the current ACTION_DOWN, or -1; while set, that seat's button face is drawn 1.5
     * units lower.
     */
    int  pressedSeat = -1;

    /**
     * Drawn under a seat's cards once that seat's flip passes 0.95; empty strings draw nothing.
     */
    final String[] handLabels = {"", "", ""};

    /**
     * Indexed [seat][card]. A rank of 2 or more draws a face, with 11..14 printed as J, Q, K, A;
     * resetCards stores 0 so only backs are drawn.
     */
    final int[][]   cardRanks = new int[3][3];
    final int[][]   cardSuits = new int[3][3];
    /**
     * Per-seat flip progress from 0 to 1; the three cards of a seat share one value, so each index
     * counts a seat rather than a single card.
     */
    final float[]   flipProg  = {0f, 0f, 0f};
    boolean         flipping       = false;
    /**
     * uptimeMillis taken in startFlip; stepAnim measures all flip progress from this one
     * timestamp.
     */
    long            flipStartMs    = 0L;
    /** Number of cards whose flip has started (0..3). */
    int             flipSoundStage = 0;

    /**
     * Indexed by suit value; drawCardFace clamps suit into 0..3 and draws suits 1 and 2 in the red
     * colour.
     */
    static final String[] SUIT_SYM = {"\u2660", "\u2665", "\u2666", "\u2663"};

    /**
     * Drawn as given beside the wallet coin in the bottom bar.
     */
    String       balText  = "15,098";

    /**
     * Selected chip; only a chip tap changes it, and that always stores an index in 0..4.
     */
    int            chipIdx = 0;
    /**
     * Rotation in degrees and spin speed per chip; stepAnim advances both and drawTpChip rotates a
     * chip's edge marks by chipAng.
     */
    final float[]  chipAng = new float[5];
    final float[]  chipVel = new float[5];
    final TpChipAnim chipAnim = new TpChipAnim(this);
    /**
     * Guards the frame loop: stepAnim returns without reposting once this is false.
     */
    boolean        animOn   = false;

    /**
     * Per-slot start and end points in base units, chip colour index and start time; a flyT0 of 0
     * marks a free slot. flyPtr is the next slot to write and wraps at MAX_FLY.
     */
    final float[]  flyX0 = new float[MAX_FLY], flyY0 = new float[MAX_FLY];
    final float[]  flyX1 = new float[MAX_FLY], flyY1 = new float[MAX_FLY];
    final int[]    flyCol = new int[MAX_FLY];
    final long[]   flyT0  = new long[MAX_FLY];
    int            flyPtr = 0;

    /**
     * Calls TpArt.warm with the context before any draw asks TpArt for bitmaps.
     */
    public TpStageView(Context c) { super(c); TpArt.warm(c); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag stops a second attach from starting a duplicate callback chain.
        if (!animOn) { animOn = true; postOnAnimation(chipAnim); }
    }
    @Override protected void onDetachedFromWindow() {
        // Clearing animOn first means a callback that still runs returns early instead of posting
        // itself again.
        animOn = false; removeCallbacks(chipAnim);
        super.onDetachedFromWindow();
    }

    /**
     * One animation frame, run by TpChipAnim on each display frame: it turns the chips, recomputes
     * flip progress from elapsed time and looks for chips still in flight, invalidates only if
     * something is moving, then reposts itself.
     */
    void stepAnim() {
        if (!animOn) return;
        boolean again = false;
        for (int i = 0; i < chipAng.length; i++) {
            float v = chipVel[i];
            // The selected chip turns 0.75 degrees per frame plus its tap spin; others turn only
            // while their spin exceeds 0.08. Because chipIdx always names one of the chips, again
            // is set on every frame.
            if (i == chipIdx) { chipAng[i] = (chipAng[i] + 0.75f + v) % 360f; again = true; }
            else if (Math.abs(v) > 0.08f) { chipAng[i] = (chipAng[i] + v) % 360f; again = true; }
            // Spin decays by 6.5 percent a frame and snaps to 0 below 0.08; a tap's 16 drops under
            // the threshold after about 79 frames, since 16 times 0.935 to the 79th is about
            // 0.079.
            chipVel[i] = Math.abs(v) > 0.08f ? v * 0.935f : 0f;
        }
        if (flipping) {
            long elapsed = SystemClock.uptimeMillis() - flipStartMs;
            boolean allDone = true;
            for (int i = 0; i < 3; i++) {
                // Seat i starts at i times 440 ms and takes 400 ms, so the whole flip lasts 1280
                // ms. At 600 ms seat 0 is done, seat 1 is at 160/400 = 0.4 and seat 2 is still at
                // 0.
                long t = i * 440L; // 400ms flip + 40ms gap
                if (elapsed >= t) {
                    // Only grows, reaching i+1 once seat i's flip has begun and staying there for
                    // the rest of the flip.
                    if (flipSoundStage <= i) flipSoundStage = i + 1;
                    float p = Math.min(1f, (elapsed - t) / 400f);
                    flipProg[i] = p;
                    if (p < 1f) allDone = false;
                } else { flipProg[i] = 0f; allDone = false; }
            }
            // flipping ends only when all three seats reach 1, which the WIN badge waits for;
            // again stays true on this last frame so the finished state is drawn.
            if (allDone) flipping = false;
            again = true;
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < MAX_FLY; i++) {
            // Keeps frames coming while any chip was thrown within the last 400 ms.
            if (flyT0[i] > 0 && (now - flyT0[i]) < 400) { again = true; break; }
        }
        if (again) invalidate();
        // Reposted even when nothing moved, so spins and throws started later are picked up
        // without restarting the loop.
        postOnAnimation(chipAnim);
    }

    // ── Coordinate helpers ────────────────────────────────────────────────────
    private float x(float dx) { return ox + dx * unit; }
    /**
     * x and y map a base coordinate to pixels: with unit 2 and oy 76, base y 212 lands at pixel
     * 500.
     */
    private float y(float dy) { return oy + dy * unit; }
    /**
     * Writes into the shared rect, so each call overwrites the last one; callers must draw with
     * rect before the next box call.
     */
    private void  box(float l, float t, float w, float h) {
        rect.set(x(l), y(t), x(l + w), y(t + h));
    }

    // ── Main draw ─────────────────────────────────────────────────────────────
    @Override protected void onDraw(Canvas canvas) {
        int vw = getWidth(), vh = getHeight();
        if (vw <= 0 || vh <= 0) return;
        // A uniform scale keeps the 360 by 424 proportions and the spare axis is centred. A 720 by
        // 1000 view gives unit = min(2, 2.358) = 2, ox = 0 and oy = (1000 - 848) / 2 = 76.
        unit = Math.min(vw / BASE_W, vh / BASE_H);
        ox   = (vw - BASE_W * unit) * 0.5f;
        oy   = (vh - BASE_H * unit) * 0.5f;
        // Painted back to front; flying chips come last so they pass over the table and the bottom
        // bar.
        drawBackground(canvas);
        drawTopTicker(canvas);
        drawHeaderBar(canvas);
        drawTop3BootStrip(canvas);
        drawPokerTable(canvas);
        drawBottomBar(canvas);
        drawFlyingChips(canvas);
    }

    // ── Background ────────────────────────────────────────────────────────────
    private void drawBackground(Canvas c) {
        box(0, 0, BASE_W, BASE_H);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
        // Vertical three-stop gradient over the whole base area; the shader is removed right after
        // because paint is shared.
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                new int[]{0xFFFFF3D4, 0xFFFCE4B8, 0xFFF2C98A},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(rect, paint); paint.setShader(null);
    }

    // ── Top ticker ────────────────────────────────────────────────────────────
    private void drawTopTicker(Canvas c) {
        Context ctx = getContext();
        // Strip across the top 18 units, with a 1-unit rule centred on its bottom edge.
        box(0f, 0f, BASE_W, 18f);
        paint.setColor(0xFFFFF7E3); c.drawRect(rect, paint);
        paint.setColor(0xFFDDBB84);
        c.drawRect(x(0f), y(17.5f), x(BASE_W), y(18.5f), paint);

        Bitmap sp = TpArt.get(ctx, "speaker");
        if (sp != null) { box(10f, 3f, 12f, 12f); c.drawBitmap(sp, null, rect, bitmapPaint); }

        // All runs share one baseline; tx advances by each run's measured width so the mixed
        // typefaces sit end to end.
        float tx = x(26f), ty = y(12.2f);
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTextSize(8.4f * unit);
        textPaint.setStyle(Paint.Style.FILL);

        // Winner name (bold)
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(0xFF6B2AD6);
        c.drawText(tickerWinner, tx, ty, textPaint);
        // The measured width includes a trailing space, which gives the gap before the next run.
        tx += textPaint.measureText(tickerWinner + " ");

        // "win" — regular
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(0xFF5C3A16);
        c.drawText("win", tx, ty, textPaint);
        tx += textPaint.measureText("win ");

        // Amount (bold)
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(0xFF6B2AD6);
        c.drawText(tickerAmt, tx, ty, textPaint);
        tx += textPaint.measureText(tickerAmt) + 3f * unit;

        // Coin icon
        Bitmap coin = TpArt.get(ctx, "coin");
        // When the coin bitmap is missing, both the icon and its 10-unit advance are skipped, so
        // the tail closes up to the amount.
        if (coin != null) {
            c.drawBitmap(coin, null, new RectF(tx, y(4.5f), tx + 9f * unit, y(13.5f)), bitmapPaint);
            tx += 10f * unit;
        }
        // Tail text
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(0xFF5C3A16);
        c.drawText(tickerTail, tx, ty, textPaint);
    }

    // ── Header bar ────────────────────────────────────────────────────────────
    private void drawHeaderBar(Canvas c) {
        Context ctx = getContext();
        paint.setStyle(Paint.Style.FILL);

        // Ribbon ends, left and right
        paint.setColor(0xFF6E0818);
        // Two notched ribbon tails behind the badge, mirror images about x 180; the inward points
        // at x 119 and 241 form the notches.
        path.reset();
        path.moveTo(x(114f),y(21f)); path.lineTo(x(126f),y(21f));
        path.lineTo(x(126f),y(37f)); path.lineTo(x(114f),y(37f)); path.lineTo(x(119f),y(29f));
        path.close(); c.drawPath(path, paint);
        path.reset();
        path.moveTo(x(246f),y(21f)); path.lineTo(x(234f),y(21f));
        path.lineTo(x(234f),y(37f)); path.lineTo(x(246f),y(37f)); path.lineTo(x(241f),y(29f));
        path.close(); c.drawPath(path, paint);

        // "Teen Patti" badge with gradient + shadow
        box(122f, 21f, 116f, 20f);
        // A darker copy 2 units lower serves as the drop shadow for the gradient badge drawn over
        // it.
        paint.setColor(0xFF5E0714); c.drawRoundRect(rect, 6f*unit, 6f*unit, paint);
        box(122f, 19f, 116f, 19f);
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                new int[]{0xFFE63946, 0xFFB81428, 0xFF8A0B1B}, new float[]{0f,.55f,1f}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, 6f*unit, 6f*unit, paint); paint.setShader(null);
        paint.setColor(0x45FFFFFF);
        // Translucent strip across the top of the badge as a highlight.
        c.drawRoundRect(new RectF(rect.left+4f*unit, rect.top+1.5f*unit, rect.right-4f*unit, rect.top+6.5f*unit), 3f*unit, 3f*unit, paint);

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(12.2f*unit);
        textPaint.setShadowLayer(2f*unit, 0, 1f*unit, 0xAA4A000C);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting half of ascent plus descent (ascent is negative) moves the baseline so the
        // glyphs sit centred on rect's middle; the same formula centres every label in this view.
        c.drawText("Teen Patti", rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);
        // The shadow is cleared at once, otherwise all later text would draw with it.
        textPaint.setShadowLayer(0,0,0,0);

        // Trophy — free-floating
        Bitmap trophy = TpArt.get(ctx, "trophy");
        if (trophy != null) { box(9f, 22f, 34f, 34f); c.drawBitmap(trophy, null, rect, bitmapPaint); }

        // 99+ badge
        box(10f, 49f, 32f, 12f);
        paint.setColor(0xFFAD5500);
        // Shadow copy 1.2 units lower, then the gradient pill on top.
        c.drawRoundRect(new RectF(rect.left, rect.top+1.2f*unit, rect.right, rect.bottom+1.2f*unit), 6f*unit,6f*unit,paint);
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                0xFFF39C2A, 0xFFD96E0C, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, 6f*unit,6f*unit,paint); paint.setShader(null);
        textPaint.setColor(Color.WHITE); textPaint.setTextSize(8.5f*unit);
        fm = textPaint.getFontMetrics();
        c.drawText("99+", rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);

        // Today's Win banner
        box(12f, 65.5f, 134f, 18f);
        paint.setColor(0xFF7B4A14);
        c.drawRoundRect(rect, 9f*unit,9f*unit,paint);
        // The banner face sits 1.5 units above its dark copy.
        box(12f, 64f, 134f, 18f);
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top,
                new int[]{0xFFC79B62, 0xFFB07E42, 0xFF96642B}, new float[]{0f,.5f,1f}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, 9f*unit,9f*unit,paint); paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9.2f*unit); textPaint.setColor(0xFFFFF8E8);
        fm = textPaint.getFontMetrics();
        // Caption and amount share one centred baseline: the caption starts at x 20 and the amount
        // right-aligns at x 139.
        float cty = rect.centerY()-(fm.ascent+fm.descent)*0.5f;
        c.drawText("Today's Win", x(20f), cty, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(0xFFFFE47A);
        c.drawText(todayWinText, x(139f), cty, textPaint);

        // Three round buttons at x 288, 315 and 342; each icon is drawn after its button because
        // the button fills its whole circle. onTouchEvent maps them to records, rules and close.
        drawTop3DBtn(c, 288f, 36f, 10.5f); drawClockIcon(c, x(288f), y(36f), 5.6f*unit);
        drawTop3DBtn(c, 315f, 36f, 10.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(12f*unit); textPaint.setColor(Color.WHITE);
        fm = textPaint.getFontMetrics();
        c.drawText("?", x(315f), y(36f)-(fm.ascent+fm.descent)*0.5f, textPaint);
        drawTop3DBtn(c, 342f, 36f, 10.5f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f*unit);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(Color.WHITE);
        // Two crossed strokes reaching 4.2 units from the centre form the third button's icon.
        float cr = 4.2f*unit, cxb = x(342f), cyb = y(36f);
        c.drawLine(cxb-cr, cyb-cr, cxb+cr, cyb+cr, paint);
        c.drawLine(cxb+cr, cyb-cr, cxb-cr, cyb+cr, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Layered round button: a soft shadow, a dark base 1.4 units lower, a radial-gradient face lit
     * from the upper left, a highlight oval and a light ring. It returns with FILL style and no
     * shader so callers can draw at once.
     */
    private void drawTop3DBtn(Canvas c, float cx, float cy, float r) {
        float px = x(cx), py = y(cy), pr = r * unit;
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x45000000); c.drawCircle(px,py+2.4f*unit,pr,paint);
        paint.setColor(0xFF7A1822); c.drawCircle(px,py+1.4f*unit,pr,paint);
        paint.setColor(Color.WHITE);
        paint.setShader(new RadialGradient(px-.25f*pr, py-.35f*pr, 1.3f*pr, 0xFFD94A52,0xFF9E1F28,Shader.TileMode.CLAMP));
        c.drawCircle(px, py, pr, paint); paint.setShader(null);
        paint.setColor(0x50FFFFFF);
        c.drawOval(new RectF(px-.55f*pr, py-.78f*pr, px+.55f*pr, py-.15f*pr), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f*unit); paint.setColor(0xFFFFF5E6);
        c.drawCircle(px,py,pr-0.5f*unit,paint); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Circle with two hands in stroke style; r is already in pixels, unlike the base-unit radius
     * of drawTop3DBtn.
     */
    private void drawClockIcon(Canvas c, float cx, float cy, float r) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f*unit);
        paint.setColor(Color.WHITE);
        c.drawCircle(cx,cy,r,paint);
        c.drawLine(cx,cy,cx,cy-0.58f*r,paint);
        c.drawLine(cx,cy,cx+0.45f*r,cy+0.3f*r,paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // ── Top-3 boot strip ──────────────────────────────────────────────────────
    private void drawTop3BootStrip(Canvas c) {
        Context ctx = getContext();
        // Centre line of the Top 3 caption; the two short rules either side sit on it.
        float stripY = y(87f);

        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x559B6E3A);
        c.drawRect(x(20f),stripY,x(106f),stripY+unit,paint);
        c.drawRect(x(254f),stripY,x(340f),stripY+unit,paint);

        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(8.8f*unit); textPaint.setColor(0xFF9C7242);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        c.drawText("Top 3 Boot List In This Round", x(180f), stripY-(fm.ascent+fm.descent)*0.5f, textPaint);

        // Avatar radius in pixels, 19.5 base units.
        float av = 39f*0.5f*unit;
        for (int s = 0; s < 3; s++) {
            float cx = TOP3_CX[s], pcx = x(cx), acy = y(122f);
            // Crown art keyed crown1 to crown3 by place; skipped when TpArt returns null.
            Bitmap crown = TpArt.get(ctx, "crown" + (s+1));
            if (crown != null) { box(cx-9.5f, 93.5f, 19f, 11f); c.drawBitmap(crown, null, rect, bitmapPaint); }

            // Avatar stack: shadow, a place-coloured ring 2.2 units wider, white rim, filled disc,
            // then a head circle and half-disc shoulders as a simple figure.
            paint.setColor(0x38000000); c.drawCircle(pcx, acy+2.2f*unit, av+2.2f*unit, paint);
            paint.setColor(TOP3_RING[s]); c.drawCircle(pcx, acy, av+2.2f*unit, paint);
            paint.setColor(Color.WHITE); c.drawCircle(pcx, acy, av, paint);
            paint.setColor(0xFFB5C4DC); c.drawCircle(pcx, acy, av-1.5f*unit, paint);
            paint.setColor(0xFFEAF0FA);
            c.drawCircle(pcx, acy-4f*unit, 6.2f*unit, paint);
            c.drawArc(new RectF(pcx-12f*unit, acy+3f*unit, pcx+12f*unit, acy+22f*unit), 180f,180f,true,paint);

            box(cx-14f, 139.5f, 28f, 10f);
            paint.setColor(Color.WHITE);
            paint.setShader(new LinearGradient(rect.left,rect.top,rect.left,rect.bottom,
                    0xFFF25C2A, 0xFFC92A14, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, 5.2f*unit,5.2f*unit,paint); paint.setShader(null);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextSize(7.4f*unit); fm = textPaint.getFontMetrics();
            c.drawText("No."+(s+1), rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);

            // Null or empty names show as a dash; names over 10 characters keep 9 plus two dots,
            // so a 12-character name becomes 11.
            String n = (top3Names[s]!=null && top3Names[s].length()>0) ? top3Names[s] : "-";
            if (n.length()>10) n = n.substring(0,9)+"..";
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(8.0f*unit); textPaint.setColor(0xFF7A5226);
            c.drawText(n, pcx, y(157.5f), textPaint);

            String wn = top3Wins[s];
            // The win line is drawn only when set, leaving the space under the name empty
            // otherwise.
            if (wn!=null && wn.length()>0) {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textPaint.setTextSize(7.6f*unit); textPaint.setColor(0xFFC84010);
                c.drawText(top3Wins[s], pcx, y(166f), textPaint);
            }
        }

        // Right side: three overlapping avatars 14 units apart from x 252, then a fourth disc at x
        // 294 with three dots.
        float gcy = y(120f), ar = 11.5f*unit;
        for (int i = 0; i < 3; i++) {
            float pcx = x(252f+i*14f);
            paint.setColor(Color.WHITE); c.drawCircle(pcx, gcy, ar+1.2f*unit, paint);
            paint.setColor(0xFFAEC0DC); c.drawCircle(pcx, gcy, ar, paint);
            paint.setColor(0xFFEAF0FA);
            c.drawCircle(pcx, gcy-2.4f*unit, 3.6f*unit, paint);
            c.drawArc(new RectF(pcx-7f*unit, gcy+2f*unit, pcx+7f*unit, gcy+13f*unit), 180f,180f,true,paint);
        }
        float px = x(294f);
        paint.setColor(Color.WHITE); c.drawCircle(px, gcy, ar+1.2f*unit, paint);
        paint.setColor(0xFFFFF5DF); c.drawCircle(px, gcy, ar, paint);
        paint.setColor(0xFF9C7242);
        for (int d = -1; d<=1; d++) c.drawCircle(px+d*4.2f*unit, gcy, 1.5f*unit, paint);

        // Caption and count use different typefaces, so each width is measured in its own face
        // before the pair is centred on x 273 and drawn left-aligned end to end.
        String ct = String.valueOf(onlineCount);
        textPaint.setTextSize(9.2f*unit);
        textPaint.setTypeface(Typeface.DEFAULT);
        float w1 = textPaint.measureText("Online:");
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        float w2 = textPaint.measureText(ct);
        float sx = x(273f) - (w1+w2)*0.5f;
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(0xFF9C7242); c.drawText("Online:", sx, y(142f), textPaint);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(0xFF6B3E12); c.drawText(ct, sx+w1, y(142f), textPaint);
    }

    // ── Poker table ───────────────────────────────────────────────────────────
    private void drawPokerTable(Canvas c) {
        Context ctx = getContext();
        // The rim oval runs from -34 to 394, past the 0..360 base width, so its curved ends fall
        // beyond the sides of the base area.
        RectF table = new RectF(x(-34f), y(160f), x(394f), y(370f));

        paint.setStyle(Paint.Style.FILL); paint.setColor(0x505E2E08);
        c.drawOval(new RectF(table.left, table.top+3.5f*unit, table.right, table.bottom+3.5f*unit), paint);

        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(table.left,table.top,table.left,table.bottom,
                new int[]{0xFFE6AC4E,0xFFB86C1E,0xFF7D3F0C}, new float[]{0f,.5f,1f}, Shader.TileMode.CLAMP));
        c.drawOval(table, paint); paint.setShader(null);

        // The felt sits 6 units inside the rim, lit by a radial gradient centred at base (180,
        // 245).
        RectF felt = new RectF(x(-28f), y(165f), x(388f), y(364f));
        paint.setColor(Color.WHITE);
        paint.setShader(new RadialGradient(x(180f), y(245f), 200f*unit,
                new int[]{0xFF4AD27C,0xFF28A458,0xFF16743D}, new float[]{0f,.58f,1f}, Shader.TileMode.CLAMP));
        c.drawOval(felt, paint); paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f*unit);
        paint.setColor(0x38FFF4C8);
        c.drawOval(new RectF(felt.left+8f*unit, felt.top+6f*unit, felt.right-8f*unit, felt.bottom-6f*unit), paint);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(0x28FFFFFF);
        // Faint lines across the felt at y 209 and 327.
        c.drawRect(x(22f),y(209f),x(338f),y(210f),paint);
        c.drawRect(x(22f),y(327f),x(338f),y(328f),paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(20f*unit); textPaint.setColor(0x220A4A24);
        // Low-alpha watermark text.
        c.drawText("T E E N   P A T T I", x(180f), y(306f), textPaint);

        // Fetched once for all nine cards; when null, backs are skipped and only each card's
        // shadow shows.
        Bitmap cbArt = TpArt.get(ctx, "card_back");

        for (int s = 0; s < 3; s++) {
            float seatX = SEAT_CX[s];
            // Winner styling applies only in the show phase, so a leftover winSeat has no effect
            // after resetCards.
            boolean isWinner = showPhase && winSeat == s;

            if (isWinner) {
                paint.setColor(0x66FFE868);
                c.drawRoundRect(new RectF(x(seatX-52f),y(186f),x(seatX+52f),y(358f)),14f*unit,14f*unit,paint);
            }

            // Outside the show phase progress is forced to 0, so every card shows a full-width
            // back.
            float prog = showPhase ? flipProg[s] : 0f;
            boolean showFace = prog >= 0.5f;
            // The first half shrinks the back from full width to nothing and the second grows the
            // face back out: prog 0.25 gives a back at half width, prog 0.75 a face at half width.
            // The 0.04 floor stops the card collapsing to zero width at prog 0.5.
            float scaleX = Math.max(0.04f, showFace ? (prog-0.5f)*2f : (1f-prog*2f));

            for (int ci = 0; ci < 3; ci++) {
                // Cards step 26 units across and are 28 wide, so neighbours overlap by 2 units.
                box(seatX-40f+ci*26f, 191f, 28f, 38f);
                // Scaling about each card's own centre squeezes it in place; restore undoes it
                // before the next card.
                c.save(); c.scale(scaleX, 1f, rect.centerX(), rect.centerY());
                paint.setColor(0x45000000);
                c.drawRoundRect(new RectF(rect.left+1.2f*unit,rect.top+2.2f*unit,
                                rect.right+1.2f*unit,rect.bottom+2.2f*unit),4f*unit,4f*unit,paint);
                int rank = cardRanks[s][ci];
                // Ranks below 2, such as the 0 left by resetCards, keep the back even past
                // mid-flip.
                if (showFace && rank >= 2) {
                    drawCardFace(c, rect, rank, cardSuits[s][ci]);
                } else {
                    if (cbArt!=null) c.drawBitmap(cbArt, null, rect, bitmapPaint);
                }
                c.restore();
            }

            // The label waits until the seat's flip is nearly done; the winner gets the warm
            // gradient with dark text, other seats red with white.
            if (showPhase && prog >= 0.95f) {
                String lbl = handLabels[s];
                if (lbl!=null && lbl.length()>0) {
                    box(seatX-36f, 222f, 72f, 13f);
                    paint.setColor(Color.WHITE);
                    paint.setShader(new LinearGradient(rect.left,rect.top,rect.left,rect.bottom,
                            isWinner?0xFFFFD84D:0xFFE0303E, isWinner?0xFFE08E08:0xFF8C0D18,
                            Shader.TileMode.CLAMP));
                    c.drawRoundRect(rect, 6.5f*unit,6.5f*unit,paint); paint.setShader(null);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    textPaint.setTextSize(8.2f*unit); textPaint.setColor(isWinner?0xFF4A1E00:Color.WHITE);
                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                    c.drawText(handLabels[s], rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);
                }
            }

            Bitmap ch = TpArt.get(ctx, CHAIR_KEYS[s]);
            if (ch != null) { box(seatX-22f, 235f, 44f, 48f); c.drawBitmap(ch, null, rect, bitmapPaint); }

            // Shown only after every seat finishes flipping, not as soon as the winning seat alone
            // is done.
            if (isWinner && !flipping) {
                box(seatX-26f, 269f, 52f, 15f);
                paint.setColor(0xFF8C4600);
                c.drawRoundRect(new RectF(rect.left,rect.top+1.5f*unit,rect.right,rect.bottom+1.5f*unit),7.5f*unit,7.5f*unit,paint);
                paint.setColor(Color.WHITE);
                paint.setShader(new LinearGradient(rect.left,rect.top,rect.left,rect.bottom,
                        0xFFFFF28C, 0xFFFFAE14, Shader.TileMode.CLAMP));
                c.drawRoundRect(rect, 7.5f*unit,7.5f*unit,paint); paint.setShader(null);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textPaint.setTextSize(9.5f*unit); textPaint.setColor(0xFF5A1E00);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                c.drawText("\u2605 WIN \u2605", rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);
            }

            // Pot box 56 units wide centred on the seat, with its shadow copy 1.5 units lower.
            float potX = seatX - 28f;
            box(potX, 290.5f, 56f, 39f);
            paint.setColor(0x45000000);
            c.drawRoundRect(rect, 6f*unit,6f*unit,paint);
            box(potX, 289f, 56f, 39f);
            paint.setColor(0xFFFFF7E2);
            c.drawRoundRect(rect, 6f*unit,6f*unit,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.4f*unit);
            paint.setColor(0xFFE0B46C);
            c.drawRoundRect(rect, 6f*unit,6f*unit,paint);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(8.8f*unit);
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setColor(0xFF6B4218);
            // Both lines are shortened by fmtShortTp, so 150,000 shows as 1.5L.
            c.drawText("Pot:"+fmtShortTp(potBets[s]), x(seatX), y(304f), textPaint);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setColor(0xFF8A2814);
            c.drawText("You:"+fmtShortTp(myBets[s]), x(seatX), y(320f), textPaint);

            boolean pressed = pressedSeat==s;
            // While pressed, the button face drops 1.5 units onto its dark base.
            float py = pressed ? 1.5f : 0f;
            box(seatX-32f, 337f, 64f, 19f);
            paint.setColor(0xFF5A060E);
            c.drawRoundRect(rect, 9.5f*unit,9.5f*unit,paint);
            box(seatX-32f, 335f+py, 64f, 19f);
            paint.setColor(Color.WHITE);
            paint.setShader(new LinearGradient(rect.left,rect.top,rect.left,rect.bottom,
                    new int[]{0xFFE63946,0xFFB81424,0xFF8A0A16}, new float[]{0f,.55f,1f}, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, 9.5f*unit,9.5f*unit,paint); paint.setShader(null);
            paint.setColor(0x45FFFFFF);
            c.drawRoundRect(new RectF(rect.left+4f*unit,rect.top+1.5f*unit,rect.right-4f*unit,rect.top+6.5f*unit),4f*unit,4f*unit,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.3f*unit);
            paint.setColor(0xFFFFF2DF);
            c.drawRoundRect(rect, 9.5f*unit,9.5f*unit,paint);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextSize(8.4f*unit);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            c.drawText("Boot Amount", rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);
        }

        // Centre badge: a SHOW pill during the show phase, otherwise the round countdown dial.
        if (showPhase) {
            box(146f,165f,68f,20f);
            paint.setColor(0x55000000);
            c.drawRoundRect(new RectF(rect.left,rect.top+2f*unit,rect.right,rect.bottom+2f*unit),10f*unit,10f*unit,paint);
            paint.setColor(0xFFFFD84D);
            c.drawRoundRect(new RectF(rect.left-1.5f*unit,rect.top-1.5f*unit,rect.right+1.5f*unit,rect.bottom+1.5f*unit),11f*unit,11f*unit,paint);
            paint.setColor(Color.WHITE);
            paint.setShader(new LinearGradient(rect.left,rect.top,rect.left,rect.bottom,0xFF9C54FF,0xFF43119E,Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, 10f*unit,10f*unit,paint); paint.setShader(null);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(11.5f*unit);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            c.drawText("SHOW", rect.centerX(), rect.centerY()-(fm.ascent+fm.descent)*0.5f, textPaint);
        } else {
            float bx=x(180f), by=y(176f), br=21f*unit;
            paint.setColor(0x55000000); c.drawCircle(bx,by+3f*unit,br+2f*unit,paint);
            paint.setColor(0xFF9E6208); c.drawCircle(bx,by+1.8f*unit,br+1.6f*unit,paint);
            paint.setColor(0xFFFFD84D); c.drawCircle(bx,by,br+1.6f*unit,paint);
            paint.setColor(Color.WHITE); c.drawCircle(bx,by,br-1.5f*unit,paint);
            paint.setShader(new RadialGradient(bx-0.25f*br,by-0.35f*br,1.3f*br,
                    new int[]{0xFF9C54FF,0xFF6B2AD8,0xFF43119E},new float[]{0f,.55f,1f},Shader.TileMode.CLAMP));
            c.drawCircle(bx,by,br-3.2f*unit,paint); paint.setShader(null);
            paint.setColor(0x42FFFFFF);
            c.drawOval(new RectF(bx-0.58f*br,by-0.78f*br,bx+0.58f*br,by-0.14f*br),paint);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(18f*unit);
            textPaint.setShadowLayer(2.5f*unit,0,1.5f*unit,0xAA24045A);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Negative timer values display as 0.
            c.drawText(String.valueOf(Math.max(0,timerVal)),bx,by-(fm.ascent+fm.descent)*0.5f,textPaint);
            textPaint.setShadowLayer(0,0,0,0);
        }
    }

    // ── Card face ─────────────────────────────────────────────────────────────
    private void drawCardFace(Canvas c, RectF box, int rank, int suit) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
        c.drawRoundRect(box, 4f*unit,4f*unit,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.1f*unit);
        paint.setColor(0xFFD6B478);
        c.drawRoundRect(box, 4f*unit,4f*unit,paint);
        paint.setStyle(Paint.Style.FILL);
        // Suits 1 and 2 draw red, 0 and 3 dark.
        boolean red = (suit==1||suit==2);
        int col = red ? 0xFFD91E2A : 0xFF1A1E28;
        // 11 to 14 print as J, Q, K, A; other ranks print their number, so 10 takes two
        // characters.
        String r2 = rank==14 ? "A" : rank==13 ? "K" : rank==12 ? "Q" : rank==11 ? "J" : String.valueOf(rank);
        // Clamped so any suit value picks one of the four symbols instead of indexing outside the
        // array.
        String s2 = SUIT_SYM[Math.max(0,Math.min(3,suit))];
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(9.5f*unit); textPaint.setColor(col);
        // Rank and small suit stack in the top-left corner; a large suit sits near the bottom, 3
        // units right of centre.
        c.drawText(r2, box.left+3f*unit, box.top+10.5f*unit, textPaint);
        textPaint.setTextSize(8.5f*unit);
        c.drawText(s2, box.left+3f*unit, box.top+19f*unit, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(15.5f*unit);
        c.drawText(s2, box.centerX()+3f*unit, box.bottom-5.5f*unit, textPaint);
    }

    // ── Card flip ────────────────────────────────────────────────────────────
    void startFlip(int[][] ranks, int[][] suits, String[] labels, int winSeat) {
        // Copies what the caller supplies and fills gaps: missing or short arrays give rank 2 and
        // suit 0, so every card still shows a face, and missing labels become empty strings that
        // draw nothing.
        for (int s = 0; s < 3; s++) {
            for (int c = 0; c < 3; c++) {
                cardRanks[s][c] = (ranks  != null && s < ranks.length  && c < ranks[s].length)  ? ranks[s][c]  : 2;
                cardSuits[s][c] = (suits  != null && s < suits.length  && c < suits[s].length)  ? suits[s][c]  : 0;
            }
            handLabels[s] = (labels != null && s < labels.length && labels[s]!=null) ? labels[s] : "";
            flipProg[s] = 0f;
        }
        // winSeat is stored as given; a value outside 0..2 highlights no seat.
        this.winSeat = winSeat; showPhase = true; flipping = true;
        flipSoundStage = 0;
        // Flip timing starts here; stepAnim derives all three seats' progress from this one
        // timestamp.
        flipStartMs = SystemClock.uptimeMillis();
        invalidate();
    }

    void spawnFlyChip(int seat, int chipIdx) {
        // Seats outside 0..2 are ignored.
        if (seat<0||seat>2) return;
        // Takes the next ring slot, overwriting any chip still in it.
        int i=flyPtr; flyPtr=(flyPtr+1)%MAX_FLY;
        // Clamped so any index picks one of the five chips.
        int ci = Math.max(0,Math.min(CHIP_CX.length-1,chipIdx));
        // Starts at the chosen chip in the bottom bar.
        flyX0[i]=CHIP_CX[ci]; flyY0[i]=398f;
        // The target is the seat centre shifted by -10, 0 or +10 units across and 0 or 10 units
        // down, chosen from the slot index, so successive chips spread out instead of stacking.
        flyX1[i]=SEAT_CX[seat]+(i%3-1)*10f;
        flyY1[i]=262f+(i%2)*10f;
        flyCol[i]=ci; flyT0[i]=SystemClock.uptimeMillis();
        invalidate();
    }

    void spawnOtherFly(int seat) {
        if (seat<0||seat>2) return;
        int i=flyPtr; flyPtr=(flyPtr+1)%MAX_FLY;
        // Chips from other players start at base (272, 122), among the stacked avatars, with
        // colour cycling by slot: slot 7 uses colour 2.
        flyX0[i]=272f; flyY0[i]=122f;
        flyX1[i]=SEAT_CX[seat]+(i%3-1)*12f;
        flyY1[i]=264f+(i%2)*8f;
        flyCol[i]=i%CHIP_C1.length;
        flyT0[i]=SystemClock.uptimeMillis();
        invalidate();
    }

    private void drawFlyingChips(Canvas c) {
        long now = SystemClock.uptimeMillis();
        for (int i=0;i<MAX_FLY;i++) {
            if (flyT0[i]<=0) continue;
            long dt=now-flyT0[i];
            // After 380 ms the slot is freed by zeroing flyT0.
            if (dt>=380) { flyT0[i]=0; continue; }
            // ep = 1 - (1 - p) squared eases out: at p = 0.5 the chip has covered 75 percent of
            // the way.
            float p=dt/380f, ep=1f-(1f-p)*(1f-p);
            float fx=flyX0[i]+(flyX1[i]-flyX0[i])*ep;
            // The -112 p (1 - p) term lifts the path into an arc, highest at p = 0.5 by 28 units.
            // A chip going from y 398 to 262 is then at 398 - 136 times 0.75 - 28 = 268.
            float fy=flyY0[i]+(flyY1[i]-flyY0[i])*ep+(-112f)*p*(1f-p);
            // The radius shrinks from 11.5 to 11.5 times 0.65, about 7.5 units, over the flight.
            float sc=(1f-p*0.35f)*11.5f*unit;
            int ci=flyCol[i];
            float px=x(fx),py=y(fy);
            paint.setShader(null); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x55000000); c.drawCircle(px,py+2f*unit,sc,paint);
            paint.setColor(CHIP_C1[ci]); c.drawCircle(px,py,sc,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f*unit);
            paint.setColor(Color.WHITE); c.drawCircle(px,py,sc*0.72f,paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Ranks go to 0, so faces stay hidden until the next startFlip fills them.
     */
    void resetCards() {
        showPhase=false; flipping=false; winSeat=-1;
        for (int s=0;s<3;s++) {
            flipProg[s]=0f; handLabels[s]="";
            for (int c=0;c<3;c++){cardRanks[s][c]=0;cardSuits[s][c]=0;}
        }
        invalidate();
    }

    /**
     * Shortens a count in steps of 1e7, 1e5 and 1e3 with one decimal: 10,000,000 gives 1Cr,
     * 2,500,000 gives 25L and 50,000 gives 50K. Below 1,000 the number prints as is, and negatives
     * print 0.
     */
    static String fmtShortTp(long n) {
        if (n>=10_000_000) return trimDecTp(n/1e7)+"Cr";
        if (n>= 100_000)   return trimDecTp(n/1e5)+"L";
        if (n>=    1_000)  return trimDecTp(n/1e3)+"K";
        return String.valueOf(Math.max(0,n));
    }
    private static String trimDecTp(double v) {
        // Locale.US fixes the decimal point; a trailing .0 is cut, so 25.0 becomes 25.
        String s = String.format(java.util.Locale.US,"%.1f",v);
        return s.endsWith(".0") ? s.substring(0,s.length()-2) : s;
    }

    // ── Bottom bar ────────────────────────────────────────────────────────────
    private void drawBottomBar(Canvas c) {
        Context ctx = getContext();
        // The bar fills base y 374 to 424, with a light rule along its top edge.
        box(0f, 374f, BASE_W, 50f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(rect.left,rect.top,rect.left,rect.bottom,
                new int[]{0xFFF4B662, 0xFFE69130, 0xFFD07516},
                new float[]{0f,.5f,1f}, Shader.TileMode.CLAMP));
        c.drawRect(rect, paint); paint.setShader(null);
        paint.setColor(0x66FFF4D0);
        c.drawRect(x(0f),y(374f),x(BASE_W),y(375.5f),paint);

        // Info icon: a ring with an exclamation mark, whose tap box spans x 4 to 34.
        float iCx=x(20f), iCy=y(398f), iR=10f*unit;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f*unit);
        paint.setColor(0xFFFFF8E6);
        c.drawCircle(iCx,iCy,iR,paint);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(13f*unit); textPaint.setColor(Color.WHITE);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        c.drawText("!",iCx,iCy-(fm.ascent+fm.descent)*0.5f,textPaint);

        // Wallet pill at x 36 to 118 holding the coin and balText; the wallet tap box 35 to 123
        // covers it.
        box(36f, 386f, 82f, 24f);
        paint.setColor(0x558A4A08);
        c.drawRoundRect(rect, 12f*unit,12f*unit,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f*unit);
        paint.setColor(0x88FFF0C4);
        c.drawRoundRect(rect, 12f*unit,12f*unit,paint);
        paint.setStyle(Paint.Style.FILL);

        Bitmap coin = TpArt.get(ctx, "coin");
        if (coin!=null) { box(41f,390f,16f,16f); c.drawBitmap(coin,null,rect,bitmapPaint); }

        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTextSize(10.5f*unit);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); textPaint.setColor(Color.WHITE);
        fm = textPaint.getFontMetrics();
        c.drawText(balText, x(61f), y(398f)-(fm.ascent+fm.descent)*0.5f, textPaint);

        float ccy=y(398f);
        for (int i=0;i<CHIP_VAL.length;i++) {
            boolean sel = chipIdx==i;
            // The selected chip is drawn 18.2 units in radius instead of 16.4, with a highlight
            // frame behind it.
            float ccx=x(CHIP_CX[i]), cr=(sel?18.2f:16.4f)*unit;
            if (sel) {
                box(CHIP_CX[i]-21f, 376.5f, 42f, 43f);
                paint.setColor(0x45FFE878);
                c.drawRoundRect(rect, 6f*unit,6f*unit,paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f*unit);
                paint.setColor(0xFFFFEE7A);
                c.drawRoundRect(rect, 6f*unit,6f*unit,paint);
                paint.setStyle(Paint.Style.FILL);
            }
            drawTpChip(c, ccx, ccy, cr, i, sel);
        }
    }

    private void drawTpChip(Canvas c, float cx, float cy, float r, int idx, boolean sel) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        // A shadow and a dark rim 2.2 units lower give the chip depth before the gradient face.
        paint.setColor(0x583E1A00); c.drawCircle(cx,cy+3.2f*unit,r,paint);
        paint.setColor(CHIP_C2[idx]); c.drawCircle(cx,cy+2.2f*unit,r,paint);
        paint.setColor(Color.WHITE);
        paint.setShader(new RadialGradient(cx-0.25f*r,cy-0.30f*r,1.35f*r,CHIP_C1[idx],CHIP_C2[idx],Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,r,paint); paint.setShader(null);

        // Only the twelve edge marks rotate with chipAng; the face and label stay upright.
        c.save(); c.rotate(chipAng[idx],cx,cy);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.22f*r); paint.setColor(Color.WHITE);
        float sr=0.88f*r;
        RectF er = new RectF(cx-sr,cy-sr,cx+sr,cy+sr);
        // Twelve arcs of 12.5 degrees, one every 30 degrees starting at 8 degrees.
        for (int s=0;s<12;s++) c.drawArc(er,s*30f+8f,12.5f,false,paint);
        c.restore();

        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
        c.drawCircle(cx,cy,0.74f*r,paint);
        float Ir=0.66f*r;
        paint.setColor(Color.WHITE);
        paint.setShader(new RadialGradient(cx-0.25f*Ir,cy-0.35f*Ir,1.4f*Ir,CHIP_C1[idx],CHIP_C2[idx],Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,Ir,paint); paint.setShader(null);
        paint.setColor(0x55FFFFFF);
        c.drawOval(new RectF(cx-0.65f*Ir,cy-0.82f*Ir,cx+0.65f*Ir,cy-0.05f*Ir),paint);

        String lbl = CHIP_LBL[idx];
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Four-character labels such as 2.5M use smaller text so they fit the inner disc.
        float ts = lbl.length()>=4 ? (sel?9.4f:8.4f) : (sel?11.2f:10.0f);
        textPaint.setTextSize(ts*unit);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float ty=cy-(fm.ascent+fm.descent)*0.5f;
        // A dark stroke 0.8 units lower, then a white fill on top, outlines the label.
        textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeWidth(2.2f*unit);
        textPaint.setColor(CHIP_C2[idx]);
        c.drawText(lbl,cx,ty+0.8f*unit,textPaint);
        textPaint.setStyle(Paint.Style.FILL); textPaint.setColor(Color.WHITE);
        c.drawText(lbl,cx,ty,textPaint);
    }

    // ── Touch ─────────────────────────────────────────────────────────────────
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Guards the division into base units below.
        if (unit<=0) return false;
        // Undoes the onDraw mapping: with unit 2, ox 0 and oy 76, a touch at (400, 576) becomes
        // base (200, 250), inside seat 1's box 124..236.
        float bx=(event.getX()-ox)/unit, by=(event.getY()-oy)/unit;
        int action=event.getActionMasked();
        // Only a press on a seat is remembered; returning true claims the gesture so that
        // ACTION_UP is delivered here.
        if (action==MotionEvent.ACTION_DOWN) {
            pressedSeat=-1;
            for (int s=0;s<3;s++) {
                if (inBox(bx,by,SEAT_CX[s]-56f,188f,112f,172f)) {
                    pressedSeat=s; invalidate(); break;
                }
            }
            return true;
        }
        if (action==MotionEvent.ACTION_UP) {
            // The press is cleared first, so every release redraws the button raised whatever it
            // hits.
            int pressed=pressedSeat; pressedSeat=-1; invalidate();
            // The whole bottom bar consumes releases; chip taps work even without a listener,
            // while info and wallet need one.
            if (by>=372f && by<=BASE_H) {
                for (int i=0;i<CHIP_CX.length;i++) {
                    if (Math.abs(bx-CHIP_CX[i])<=21f) {
                        // A tap selects the chip and sets its spin to 16, which stepAnim then
                        // decays.
                        chipIdx=i; chipVel[i]=16f; invalidate();
                        if (listener!=null) listener.onChipTap(i); return true;
                    }
                }
                if (inBox(bx,by,4f,378f,30f,40f)) {
                    if (listener!=null) listener.onInfoTap(); return true;
                }
                if (inBox(bx,by,35f,380f,88f,36f)) {
                    if (listener!=null) listener.onWalletTap(); return true;
                }
                // Releases elsewhere in the bar do nothing but are still consumed.
                return true;
            }
            if (listener==null) return true;
            // A seat tap needs both press and release inside the same seat's box, so sliding off
            // the seat cancels it.
            if (pressed>=0 && inBox(bx,by,SEAT_CX[pressed]-56f,188f,112f,172f)) {
                listener.onSeatTap(pressed); return true;
            }
            // Header boxes overlap by a unit (close 328..358 with rules 301..329, rules with
            // records 274..302); checking in this order gives the overlap to the rightmost button.
            // The rank box covers the trophy area.
            if (inBox(bx,by,328f,20f,30f,34f)) { listener.onCloseTap(); return true; }
            if (inBox(bx,by,301f,20f,28f,34f)) { listener.onRulesTap(); return true; }
            if (inBox(bx,by,274f,20f,28f,34f)) { listener.onRecordsTap(); return true; }
            if (inBox(bx,by,4f,18f,46f,46f))   { listener.onRankTap(); return true; }
            return true;
        }
        // Cancel only drops the press highlight; no callback fires.
        if (action==MotionEvent.ACTION_CANCEL && pressedSeat>=0) {
            pressedSeat=-1; invalidate();
        }
        // Other actions fall through to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Inclusive on all four edges, in base units.
     */
    private boolean inBox(float bx,float by,float l,float t,float w,float h){
        return bx>=l && bx<=l+w && by>=t && by<=t+h;
    }

    /**
     * Runnable posted with postOnAnimation; each run is one stepAnim call, which reposts this same
     * instance.
     */
    static final class TpChipAnim implements Runnable {
        final TpStageView v;
        TpChipAnim(TpStageView view){v=view;}
        @Override public void run(){v.stepAnim();}
    }
}
