/*
 * Draws an animated rocket-launch screen onto an Android Canvas and maps taps on it to named
 * actions. All artwork is laid out in a fixed 720-wide reference space; layout() computes the
 * scale and offsets that fit it to the view, and draw() applies them each frame. draw() takes the
 * static layers from a cached bitmap rebuilt only when size or level changes, then paints the
 * animated layers on top in back-to-front order. The caller sets the public state fields (level,
 * round, percent, notice, reset time) and starts timed animations with view() and launch(), which
 * rocketAndPad advances by the frame delta.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;
import java.util.Random;

/**
 * Holds mutable drawing state and reusable Paint, Path and RectF objects, so a single instance
 * should be driven from one drawing thread.
 */
final class RocketScene {
    static final float RW = 720f;
    static final float RH = 1600f;
    static final float BAR_TOP = 1380f;
    /**
     * layout() pins this reference y to the bottom edge of the view, so content above it is kept
     * and any spare height appears above the reference top.
     */
    static final float BAR_BOT = BAR_TOP + 152f;
    static final float PANEL_TOP = BAR_BOT - 440f;

    final RocketArt art = new RocketArt();
    /**
     * A second art instance used only for level icons, so the art.use() call in rocketAndPad
     * switches the main rocket without touching the icons.
     */
    final RocketArt mini = new RocketArt();
    final RocketPuffs fx = new RocketPuffs();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Star positions, radii and twinkle phases, filled once in the constructor and read by stars()
     * every frame.
     */
    private final float[] starX = new float[46];
    private final float[] starY = new float[46];
    private final float[] starR = new float[46];
    private final float[] starP = new float[46];

    /**
     * Level the player is on; levels below it get a checkmark and it selects the rocket when no
     * preview is active.
     */
    int lv = 1;
    int round = 1;
    /**
     * Target fill percent set by the caller; shownPct chases it a little each frame so the tube
     * fill and its label glide instead of jumping.
     */
    float pct = 0f;
    float shownPct = 0f;
    /**
     * Epoch milliseconds when the countdown reaches zero; 0 shows dashes instead of digits.
     */
    long resetAtMs = 0L;
    String noticeRoom = "";
    /**
     * An empty name hides the notice strip and also disables its "go" tap area in hit().
     */
    String noticeName = "";
    String noticeText = "";
    int noticeLv = 1;
    boolean animOn = true;

    /**
     * Scale from reference units to pixels, with x0 and y0 as the pixel position of the reference
     * origin; all set by layout().
     */
    float k = 1f;
    float x0 = 0f;
    float y0 = 0f;
    float W = RW;
    float H = RH;
    /**
     * Seconds since launch() was called, or -1 when no launch is running.
     */
    float launchT = -1f;
    int launchFrom = 1;
    /**
     * Previewed level, 0 for none; it expires at viewUntil (epoch ms).
     */
    int viewLv = 0;
    long viewUntil = 0L;
    /**
     * Seconds into the 0.7 s drop-in of a newly shown rocket, or -1 when idle.
     */
    float swapT = -1f;
    /**
     * Fractional particle counters carried between frames so that low emission rates still spawn
     * whole particles at the right average rate.
     */
    float emitAcc = 0f;
    float glintAcc = 0f;
    float speckAcc = 0f;
    float yawT = 0f;
    float powerNow = 0f;
    /**
     * Top system inset in pixels; closeY is the reference y that keeps the close button just below
     * it, never above 96.
     */
    float topPx = 0f;
    float closeY = 96f;

    /**
     * Cached static layers; bakeKey records the size and levels they were drawn for, and an empty
     * key forces a rebuild.
     */
    private Bitmap bake = null;
    private String bakeKey = "";
    /**
     * Icon bitmaps indexed by level 1 to 5 (slot 0 stays empty), valid only for the scale stored
     * in iconK.
     */
    private final Bitmap[] icons = new Bitmap[6];
    private float iconK = 0f;

    RocketScene() {
        // The fixed seed gives the same star field on every run: y between 330 and 850, radius 1.5
        // to 4.7, phase 0 to about 2π.
        Random rnd = new Random(7L);
        for (int i = 0; i < starX.length; i++) {
            starX[i] = rnd.nextFloat() * RW;
            starY[i] = 330f + rnd.nextFloat() * 520f;
            starR[i] = 1.5f + rnd.nextFloat() * 3.2f;
            starP[i] = rnd.nextFloat() * 6.28f;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Choosing the current level clears the preview. The drop-in only restarts when the previewed
     * level actually changes, while every call restarts the 8 s timer; for example with lv 3,
     * view(5, t) previews level 5 until t + 8000, and a later view(3, t2) sets viewLv to 0 and
     * drops level 3's rocket back in.
     */
    void view(int targetLv, long nowMs) {
        if (targetLv == lv) {
            targetLv = 0;
        }
        if (targetLv != viewLv) {
            swapT = 0f;
        }
        viewLv = targetLv;
        viewUntil = viewLv > 0 ? nowMs + 8000L : 0L;
    }

    int shownLv() {
        return viewLv > 0 ? viewLv : lv;
    }

    /**
     * The scale fits a 720 by 1452 reference region inside the view and centres it horizontally.
     * Example: a 1080 by 2400 view gives k = min(1.5, 1.653) = 1.5, x0 = 0 and y0 = 2400 - 1532 ×
     * 1.5 = 102. Clearing bakeKey makes the next draw rebuild the cached bitmap at the new size.
     */
    void layout(float w, float h, float topInsetPx) {
        W = w;
        H = h;
        topPx = Math.max(0f, topInsetPx);
        k = Math.min(w / RW, h / 1452f);
        x0 = (w - RW * k) / 2f;
        y0 = h - BAR_BOT * k;
        // Converts a pixel position 34 scaled units plus 8 px below the inset into reference
        // units, so the close button clears the status area at any scale.
        closeY = Math.max(96f, ry(topPx + k * 34f + 8f));
        bakeKey = "";
    }

    /**
     * Reuses the last known inset when only the size changes.
     */
    void layout(float w, float h) {
        layout(w, h, topPx);
    }

    /**
     * rx and ry turn view pixels into reference units (the inverse of px and py); hit() compares
     * against reference boxes, so tap coordinates need this conversion first.
     */
    float rx(float x) {
        return (x - x0) / k;
    }

    float ry(float y) {
        return (y - y0) / k;
    }

    float px(float x) {
        return x0 + x * k;
    }

    float py(float y) {
        return y0 + y * k;
    }

    /**
     * Restarts the launch sequence even if one is already running; rocketAndPad advances launchT
     * and resets it to -1 when done.
     */
    void launch(int fromLv) {
        launchFrom = fromLv;
        launchT = 0f;
    }

    boolean launching() {
        return launchT >= 0f;
    }

    /**
     * Scales the colour's existing alpha by a factor clamped to 0..1 and keeps RGB; for example an
     * opaque colour at 0.5 gets alpha 127.
     */
    private static int withAlpha(int argb, float alpha) {
        int a = (argb >>> 24) & 0xff;
        int out = (int) (a * Math.max(0f, Math.min(1f, alpha)));
        return (out << 24) | (argb & 0x00ffffff);
    }

    /**
     * Smoothstep on a clamped input: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5 and 1 to 1, with
     * zero slope at both ends.
     */
    private static float ease(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        return c * c * (3f - 2f * c);
    }

    /**
     * Ease-out that overshoots past 1 before settling, with strength 1.9: 0 maps to 0 and 1 to 1,
     * and 0.8 gives about 1.053, which makes dropped rockets bounce slightly.
     */
    private static float backOut(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        float s = 1.9f;
        float a = c - 1f;
        return a * a * ((s + 1f) * a + s) + 1f;
    }

    /**
     * Resets the colour to opaque white because the paint's alpha scales any shader, and an alpha
     * left by an earlier draw would fade the gradient. Callers clear the shader again afterwards.
     */
    private void useShader(Shader shader) {
        paint.setColor(0xFFFFFFFF);
        paint.setShader(shader);
    }

    /**
     * Tests reference-space boxes in a fixed order and returns the first match, so where boxes
     * overlap the earlier one wins; for example the notice strip (y 345 to 415) takes taps that
     * also fall in the level column's top at y 400 to 415. An empty string means nothing was hit.
     */
    String hit(float x, float y) {
        if (inBounds(x, y, 0f, closeY - 40f, 96f, closeY + 40f)) {
            return "close";
        }
        if (inBounds(x, y, 574f, 404f, 626f, 456f)) {
            return "gear";
        }
        if (inBounds(x, y, 644f, 404f, 696f, 456f)) {
            return "help";
        }
        if (inBounds(x, y, 570f, 488f, 720f, 548f)) {
            return "record";
        }
        if (noticeName.length() > 0 && inBounds(x, y, 40f, 345f, 680f, 415f)) {
            return "go";
        }
        // Example: y = 600 gives (600 - 410) / 130 = 1.46, row 1, "lv4"; y = 405 truncates a small
        // negative to row 0, "lv5".
        if (inBounds(x, y, 0f, 400f, 128f, 1080f)) {
            // Rows run from level 5 at the top down to level 1.
            int index = Math.max(0, Math.min(4, (int) ((y - 410f) / 130f)));
            return "lv" + (5 - index);
        }
        if (inBounds(x, y, 300f, 240f, 420f, 340f)) {
            return "round";
        }
        if (inBounds(x, y, 615f, 580f, 720f, 905f)) {
            return "tube";
        }
        if (inBounds(x, y, 150f, 460f, 570f, 900f)) {
            return "rocket";
        }
        return "";
    }

    /**
     * dt is clamped to 0..0.05 s so a stalled frame cannot jump animations forward. A preview ends
     * when its time runs out or a launch starts; during a launch swapT is set to -1 because the
     * launch plays its own drop-in. The eased percent closes 4 × dt of the gap per frame, about
     * 6.4% at 60 fps.
     */
    void draw(Canvas canvas, float time, float rawDt, long nowMs) {
        float dt = Math.max(0f, Math.min(0.05f, rawDt));
        if (viewLv > 0 && (nowMs > viewUntil || launchT >= 0f)) {
            viewLv = 0;
            viewUntil = 0L;
            swapT = launchT >= 0f ? -1f : 0f;
        }
        shownPct += (pct - shownPct) * Math.min(1f, 4f * dt);
        // When the cached bitmap cannot be created, the static layers are drawn directly every
        // frame in the same order.
        boolean baked = ensureBake();
        if (baked) {
            canvas.drawBitmap(bake, 0f, 0f, null);
        } else {
            background(canvas, time);
        }
        int save = canvas.save();
        canvas.translate(x0, y0);
        canvas.scale(k, k);
        if (!baked) {
            art.hills(canvas, RW, 760f, 360f, 0f);
            title(canvas, 0f);
            buttons(canvas);
            levels(canvas, time, true);
        }
        // Everything from here on is animated or depends on closeY, so it is drawn each frame in
        // reference units on top of the static layers.
        closeBtn(canvas);
        stars(canvas, time);
        planets(canvas, time);
        art.glint(canvas, 548f, 196f, 9f, 0.5f + 0.5f * (float) Math.sin(time * 3.1f));
        roundBadge(canvas, time);
        notice(canvas, time);
        rocketAndPad(canvas, time, dt);
        tube(canvas, time);
        // Second pass of levels(), which only adds the glow, rotating arcs and bobbing icon of the
        // active row over the baked column.
        levels(canvas, time, false);
        countdown(canvas, nowMs);
        canvas.restoreToCount(save);
    }

    // Renders the static layers into a cached bitmap; false when the bitmap can't be made.
    private boolean ensureBake() {
        // The key covers everything the static layers depend on: the pixel size plus lv
        // (checkmarks) and the shown level (highlighted label and which icon is left out for the
        // animated pass).
        String key = (int) W + "x" + (int) H + "|" + lv + "|" + shownLv();
        if (bake != null && key.equals(bakeKey)) {
            return true;
        }
        try {
            // A bitmap of the same size is cleared and reused instead of being reallocated.
            if (bake != null && bake.getWidth() == (int) W && bake.getHeight() == (int) H) {
                bake.eraseColor(0);
            } else {
                // Drops the old reference first so the old bitmap is not still held while the new
                // one is allocated.
                bake = null;
                bake = Bitmap.createBitmap(Math.max(1, (int) W), Math.max(1, (int) H), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bake);
            // Static layers are drawn with time 0, so the title's bobbing terms are 0 and the
            // coins and text sit at rest in the bitmap.
            background(canvas, 0f);
            int save = canvas.save();
            canvas.translate(x0, y0);
            canvas.scale(k, k);
            art.hills(canvas, RW, 760f, 360f, 0f);
            title(canvas, 0f);
            buttons(canvas);
            levels(canvas, 0f, true);
            canvas.restoreToCount(save);
            bakeKey = key;
            return true;
        } catch (Throwable ignored) {
            bake = null;
            bakeKey = "";
            return false;
        }
    }

    /**
     * Icons are drawn once per level into bitmaps of 120 × k pixels (at least 8), with the icon at
     * reference (60, 14) and height 74; a change in scale empties the whole cache. Returns null
     * when the bitmap cannot be made.
     */
    private Bitmap icon(int level) {
        if (iconK != k) {
            for (int i = 0; i < icons.length; i++) {
                icons[i] = null;
            }
            iconK = k;
        }
        if (icons[level] != null) {
            return icons[level];
        }
        try {
            int size = Math.max(8, Math.round(k * 120f));
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(k, k);
            mini.icon(canvas, 60f, 14f, 74f, level, 0.3f);
            icons[level] = bitmap;
            return bitmap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Maps a cached icon back into place: its 120-unit square is scaled by iconHeight / 74 and
     * shifted up by the same 14 units used when it was drawn. For the notice icon of height 34 the
     * factor is about 0.459, giving a square about 55 units wide. Without a bitmap the icon is
     * drawn as vectors instead.
     */
    private void drawIcon(Canvas canvas, int level, float centerX, float top, float iconHeight) {
        Bitmap bitmap = icon(level);
        if (bitmap == null) {
            mini.icon(canvas, centerX, top, iconHeight, level, 0f);
            return;
        }
        float factor = iconHeight / 74f;
        float width = 120f * factor;
        float height = 120f * factor;
        rect.set(centerX - width / 2f, top - 14f * factor, centerX + width / 2f, top - 14f * factor + height);
        canvas.drawBitmap(bitmap, null, rect, null);
    }

    /**
     * Drops both caches; the next draw() or icon() call rebuilds what it needs.
     */
    void release() {
        bake = null;
        bakeKey = "";
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    /**
     * Drawn in pixel space over the whole view, before the reference transform is applied. The
     * gradient stops sit at the pixel positions of reference y 380, 700 and 1000, so the colour
     * bands follow the layout at any aspect ratio.
     */
    private void background(Canvas canvas, float time) {
        float shader = H;
        useShader(new LinearGradient(0f, 0f, 0f, shader,
                new int[]{0x99060418, 0xD80C0826, 0xF0130A36, 0xFF1C0C47, 0xFF3A148A},
                new float[]{0f, py(380f) / H, py(700f) / H, py(1000f) / H, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, W, H, paint);
        useShader(new RadialGradient(W / 2f, py(170f), k * RW * 0.55f,
                new int[]{0x66B23CFF, 0x22B23CFF, 0x00B23CFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(W / 2f, py(170f), k * RW * 0.55f, paint);
        paint.setShader(null);
    }

    /**
     * Each star twinkles between 35% and 100% brightness at its own phase, then is drawn at 80% of
     * that; the colour cycles through three choices by index.
     */
    private void stars(Canvas canvas, float time) {
        for (int i = 0; i < starX.length; i++) {
            float alpha = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(time * 2.2f + starP[i]));
            int color = i % 3 == 0 ? 0xFF9FD8FF : i % 3 == 1 ? 0xFFFFB8F0 : 0xFFFFFFFF;
            art.dot(canvas, starX[i], starY[i], 1.6f * starR[i], color, alpha * 0.8f);
        }
    }

    private void planets(Canvas canvas, float time) {
        // The two sides bob in opposite directions by up to 5 units.
        float bob = (float) Math.sin(time * 0.9f) * 5f;
        art.planet(canvas, 592f, 604f + bob, 22f, 0xFF9CC8FF, 0xFF3B5BFF, true, -18f);
        art.planet(canvas, 132f, 632f - bob, 15f, 0xFFFFA8E8, 0xFFC13BFF, true, 16f);
        art.dot(canvas, 150f, 760f + bob, 9f, 0xFFB65CFF, 0.9f);
        art.dot(canvas, 598f, 742f - bob, 8f, 0xFF33D6FF, 0.9f);
        art.dot(canvas, 300f, 690f, 4f, 0xFFFFFFFF, 0.6f);
    }

    /**
     * Draws a dark outline first, nudged down by 5% of the text size, then a gradient fill over
     * it; the gradient runs from 0.8 × size above the baseline to 0.1 × size below. Horizontal
     * alignment is whatever the caller set on textPaint.
     */
    private void textFx(Canvas canvas, String text, float centerX, float baseline, float size, float strokeWidth) {
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        textPaint.setTextSize(size);
        textPaint.setShader(null);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(0xFF3B0A78);
        canvas.drawText(text, centerX, baseline + size * 0.05f, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setShader(new LinearGradient(0f, baseline - size * 0.8f, 0f, baseline + size * 0.1f,
                new int[]{0xFFFFFFFF, 0xFFFFF1DE, 0xFFFFC98E},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawText(text, centerX, baseline, textPaint);
        textPaint.setShader(null);
    }

    /**
     * Draws a tilted coin: a darker oval shifted down by 0.14 × radius as the rim, the gradient
     * face at 1.24 × radius tall, then an inset ring. The rect offset is undone before the face so
     * both ovals share the same shape.
     */
    private void coin(Canvas canvas, float centerX, float centerY, float radius, float angle) {
        int save = canvas.save();
        canvas.rotate(angle, centerX, centerY);
        rect.set(centerX - radius, centerY - radius * 0.62f, centerX + radius, centerY + radius * 0.62f);
        paint.setShader(null);
        paint.setColor(0xFFB36A00);
        rect.offset(0f, radius * 0.14f);
        canvas.drawOval(rect, paint);
        rect.offset(0f, -radius * 0.14f);
        useShader(new LinearGradient(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                new int[]{0xFFFFF6C4, 0xFFFFCC3A, 0xFFE08F00}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawOval(rect, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.12f);
        paint.setColor(0x88A85A00);
        rect.inset(radius * 0.22f, radius * 0.14f);
        canvas.drawOval(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    /**
     * With time 0, as in the baked pass, bob is 0 and the layout is at rest.
     */
    private void title(Canvas canvas, float time) {
        float bob = (float) Math.sin(time * 1.6f) * 3f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
        useShader(new LinearGradient(130f, 0f, 600f, 0f,
                new int[]{0x0066F0FF, 0xFFAEF6FF, 0x8866F0FF, 0x0066F0FF},
                new float[]{0f, 0.2f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        rect.set(150f, 150f, 600f, 250f);
        canvas.drawArc(rect, 150f, 200f, false, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        coin(canvas, 152f, 122f + bob, 22f, -25f);
        coin(canvas, 606f, 170f - bob, 19f, 20f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textFx(canvas, "Higher Round,", 368f, 160f + bob * 0.3f, 50f, 9f);
        textFx(canvas, "Richer Rewards", 370f, 216f + bob * 0.3f, 52f, 9f);
    }

    /**
     * Glowing badge with the round number, four 38° arcs turning at 40° per second, and two
     * chevrons that slide 8 units every 1/1.2 s while pulsing.
     */
    private void roundBadge(Canvas canvas, float time) {
        useShader(new RadialGradient(360f, 290f, 79.8f,
                new int[]{0x88FF3DD8, 0x22FF3DD8, 0x00FF3DD8}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(360f, 290f, 79.8f, paint);
        useShader(new LinearGradient(0f, 248f, 0f, 332f, new int[]{0xFF3A0F6E, 0xFF6A1FB0}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(360f, 290f, 42f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(0xFFFF4FD8);
        canvas.drawCircle(360f, 290f, 42f, paint);

        paint.setStrokeWidth(4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        rect.set(308f, 238f, 412f, 342f);
        float rotation = time * 40f;
        for (int i = 0; i < 4; i++) {
            paint.setColor(i % 2 == 0 ? 0xFFFF8BE8 : 0xFFB05CFF);
            canvas.drawArc(rect, rotation + i * 90, 38f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Two-digit rounds and above use smaller text and a shallower baseline offset so the
        // number stays centred in the 42-unit circle.
        textPaint.setTextSize(round <= 9 ? 50f : 40f);
        textPaint.setShader(null);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(String.valueOf(round), 360f, 290f + (round > 9 ? 14f : 18f), textPaint);

        float phase = (time * 1.2f) % 1f;
        for (int i = 0; i < 2; i++) {
            float x = 438f + 16f * i + 8f * phase;
            float alpha = 0.55f + 0.45f * (float) Math.sin(time * 4f - i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(withAlpha(0xFFFFE38A, alpha));
            path.reset();
            path.moveTo(x, 279f);
            path.lineTo(x + 11f, 290f);
            path.lineTo(x, 301f);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Strip with an icon, a name, a message and a pulsing "Go" button; it draws nothing when
     * noticeName is empty, matching the "go" check in hit().
     */
    private void notice(Canvas canvas, float time) {
        if (noticeName.length() == 0) {
            return;
        }
        rect.set(48f, 352f, 672f, 410f);
        useShader(new LinearGradient(48f, 0f, 672f, 0f,
                new int[]{0xD0461488, 0xC02A0B5A, 0xD0461488}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 29f, 29f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0x99D88BFF);
        canvas.drawRoundRect(rect, 29f, 29f, paint);
        paint.setStyle(Paint.Style.FILL);

        useShader(new RadialGradient(84f, 381f, 24f, new int[]{0xFF7A3AE0, 0xFF2A0B5A}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(84f, 381f, 24f, paint);
        paint.setShader(null);
        // Clamping keeps the level inside the 1 to 5 icon slots whatever the caller stored.
        drawIcon(canvas, Math.max(1, Math.min(5, noticeLv)), 84f, 362f, 34f);

        int save = canvas.save();
        // Clips both lines of text to x 116 to 560 so the name and the scrolling message never
        // overlap the icon or the Go button.
        canvas.clipRect(116, 352, 560, 410);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(20f);
        textPaint.setShader(null);
        textPaint.setColor(0xFFFFE38A);
        canvas.drawText(noticeName, 120f, 376f, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(0xFFF1E6FF);
        textPaint.setTextSize(19f);
        String text = noticeText;
        float width = textPaint.measureText(text);
        float offset = 0f;
        // Long texts scroll as a marquee with a second copy following the first.
        if (width > 430f) {
            float gap = 60f;
            // Scrolls at 40 units per second with a period of width + 60. Example: width 500 gives
            // a 560-unit loop; when the first copy has moved 560 left, the second copy, placed 560
            // to its right, stands exactly where the first began, so the wrap is seamless.
            offset = -((time * 40f) % (width + gap));
        }
        float left = 120f + offset;
        canvas.drawText(text, left, 400f, textPaint);
        if (offset != 0f) {
            canvas.drawText(text, left + width + 60f, 400f, textPaint);
        }
        canvas.restoreToCount(save);

        // The button widens by up to 4% of 4 units on each side with a sine pulse.
        float pulse = 1f + 0.04f * (float) Math.sin(time * 5f);
        rect.set(580f - 4f * pulse, 362f, 650f + 4f * pulse, 400f);
        useShader(new LinearGradient(0f, 362f, 0f, 400f,
                new int[]{0xFFFFF0A0, 0xFFFFC21A, 0xFFE89A00}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 19f, 19f, paint);
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(22f);
        textPaint.setColor(0xFF5A2A00);
        canvas.drawText("Go", 615f, 389f, textPaint);
    }

    private void roundBtn(Canvas canvas, float centerX, float centerY) {
        useShader(new LinearGradient(0f, centerY - 24f, 0f, centerY + 24f,
                new int[]{0xFFFF7BE6, 0xFFC026D3, 0xFF8B1FD0}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, 24f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0xFFFFE3FA);
        canvas.drawCircle(centerX, centerY, 24f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Drawn every frame at closeY, the same centre hit() tests with a ±40-unit band.
     */
    private void closeBtn(Canvas canvas) {
        float y = closeY;
        paint.setShader(null);
        paint.setColor(0x66000000);
        canvas.drawCircle(42f, y, 22f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0x88FFFFFF);
        canvas.drawCircle(42f, y, 22f, paint);
        paint.setStrokeWidth(4.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFFFFFFFF);
        path.reset();
        path.moveTo(32f, y - 4f);
        path.lineTo(42f, y + 6f);
        path.lineTo(52f, y - 4f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the gear (eight small rounded squares rotated in 45° steps around a hub), the "?"
     * button and the "Record>" pill, whose tap boxes are in hit().
     */
    private void buttons(Canvas canvas) {
        roundBtn(canvas, 600f, 430f);
        paint.setColor(0xFFFFFFFF);
        for (int i = 0; i < 8; i++) {
            int save = canvas.save();
            canvas.rotate(i * 45, 600f, 430f);
            rect.set(596f, 413f, 604f, 421f);
            canvas.drawRoundRect(rect, 2f, 2f, paint);
            canvas.restoreToCount(save);
        }
        canvas.drawCircle(600f, 430f, 11f, paint);
        paint.setColor(0xFFC026D3);
        canvas.drawCircle(600f, 430f, 5f, paint);

        roundBtn(canvas, 670f, 430f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(28f);
        textPaint.setShader(null);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText("?", 670f, 440f, textPaint);

        rect.set(578f, 494f, 760f, 540f);
        useShader(new LinearGradient(578f, 0f, 720f, 0f,
                new int[]{0xFFD946EF, 0xFF9333EA}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 23f, 23f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0xFFFFD6FA);
        canvas.drawRoundRect(rect, 23f, 23f, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(23f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Record>", 602f, 525f, textPaint);
    }

    /**
     * The static pass draws the panel, every inactive icon, checkmarks on levels below lv and the
     * level labels, with the active label in gold. The animated pass draws only the active row.
     * Rows sit 130 units apart with centres from 470 (level 5) to 990 (level 1), matching the row
     * bands in hit().
     */
    private void levels(Canvas canvas, float time, boolean staticPass) {
        if (staticPass) {
            rect.set(-30f, 410f, 124f, 1080f);
            useShader(new LinearGradient(0f, 410f, 0f, 1080f,
                    new int[]{0xB0461488, 0xA02A0B5A, 0xB0461488}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, 22f, 22f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(0xAAB76BFF);
            canvas.drawRoundRect(rect, 22f, 22f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        for (int idx = 0; idx < 5; idx++) {
            int level = 5 - idx;
            float centerY = 410f + 60f + idx * 130f;
            boolean active = level == shownLv();
            if (staticPass) {
                if (!active) {
                    drawIcon(canvas, level, 57f, centerY - 50f, 74f);
                }
                if (level < lv) {
                    paint.setColor(0xCC22C55E);
                    canvas.drawCircle(98f, centerY - 44f, 11f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3.5f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(0xFFFFFFFF);
                    path.reset();
                    path.moveTo(92f, centerY - 44f);
                    path.lineTo(97f, centerY - 39f);
                    path.lineTo(105f, centerY - 49f);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                rect.set(4f, centerY + 36f, 112f, centerY + 68f);
                if (active) {
                    useShader(new LinearGradient(0f, centerY + 36f, 0f, centerY + 68f,
                            new int[]{0xFFFFF3A6, 0xFFFFC928, 0xFFF0A000}, null, Shader.TileMode.CLAMP));
                } else {
                    useShader(new LinearGradient(0f, centerY + 36f, 0f, centerY + 68f,
                            new int[]{0xFFA66BFF, 0xFF7C3AED, 0xFF5B21B6}, null, Shader.TileMode.CLAMP));
                }
                canvas.drawRoundRect(rect, 16f, 16f, paint);
                paint.setShader(null);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setTextSize(23f);
                textPaint.setColor(active ? 0xFF4A2A00 : 0xFFE9DDFF);
                canvas.drawText("Lv." + level, 58f, centerY + 60f, textPaint);
            } else if (active) {
                useShader(new RadialGradient(57f, centerY - 6f, 56f,
                        new int[]{0x8833D6FF, 0x2233D6FF, 0x0033D6FF}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(57f, centerY - 6f, 56f, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                rect.set(11f, centerY - 52f, 103f, centerY + 40f);
                float base = time * 90f;
                for (int i = 0; i < 3; i++) {
                    paint.setColor(i == 0 ? 0xFF7FF0FF : 0xAA4FC8FF);
                    canvas.drawArc(rect, base + i * 120, 70f, false, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                drawIcon(canvas, level, 57f, centerY - 50f + 3f * (float) Math.sin(time * 2.4f), 74f);
            }
        }
    }

    /**
     * Chooses the rocket's level, offset, scale and shake, then draws beam, pad, smoke, rocket
     * glow, rocket, sparks and the launch flash in that order. The drop-in after a level change
     * takes 0.7 s, starting 700 units above at 1.5 times the idle scale and settling at it with an overshoot; it
     * is paused during a launch.
     */
    private void rocketAndPad(Canvas canvas, float time, float dt) {
        float bob = 7f * (float) Math.sin(time * 2.1f);
        int drawLv = shownLv();
        float yOff = 0f;
        float scl = 1f;
        if (swapT >= 0f && launchT < 0f) {
            swapT += dt;
            float progress = Math.min(1f, swapT / 0.7f);
            yOff = (1f - backOut(progress)) * 700f;
            scl = (1.5f - 0.5f * progress) * (1f + (drawLv - 1) / 4f * 0.4f);
            if (progress >= 1f) {
                swapT = -1f;
            }
        }
        float shakeX = 0f;
        float padHeat = 0f;
        float yawSpeed = 0.9f;
        float lengthMul = 1f;
        boolean visible = true;
        // Launch phases: ignition, lift-off, hidden pause, new rocket drops in.
        if (launchT >= 0f) {
            launchT += dt;
            // The old level's rocket flies away, and the phases below switch to lv once it is
            // gone.
            drawLv = launchFrom;
            if (launchT < 1f) {
                float k = launchT / 1f;
                scl = 1f + 1.6f * ease(k);
                padHeat = k;
                shakeX = 4f * (float) Math.sin(launchT * 90f) * k;
                yawSpeed = 0.9f + 3f * k;
            } else if (launchT < 2.6f) {
                float k = (launchT - 1f) / 1.6f;
                yOff = k * k * 1150f;
                scl = 2.6f + k;
                lengthMul = 1f + 0.25f * k;
                padHeat = 1f - k;
                shakeX = 2f * (float) Math.sin(launchT * 70f) * (1f - k);
                yawSpeed = 3.9f;
            } else if (launchT < 3.3f) {
                drawLv = lv;
                visible = false;
            } else if (launchT < 4.3f) {
                float k = (launchT - 3.3f) / 1f;
                yOff = (1f - backOut(k)) * 900f;
                drawLv = lv;
                scl = (1.6f - 0.6f * k) * (1f + (lv - 1) / 4f * 0.4f);
            } else {
                drawLv = lv;
                launchT = -1f;
            }
        }
        // Power runs from 0 at level 1 to 1 at level 5. At rest it sets the idle shake amplitude
        // from 1 unit (level 1) to 6 units (level 5) and the scale from 1 to 1.4.
        float power = (drawLv - 1) / 4f;
        if (launchT < 0f && swapT < 0f) {
            shakeX = 2f * (0.5f + 2.5f * power) * ((float) Math.sin(time * 71f) * 0.6f + (float) Math.sin(time * 113f) * 0.4f);
            scl = 1f + power * 0.4f;
        }
        powerNow = power;
        // The rocket's spin phase accumulates across frames, faster during ignition and at higher
        // levels.
        yawT += dt * yawSpeed * (1.35f) * (1f + power * 0.4f);

        art.use(drawLv);
        float centerX = RW / 2f + shakeX;
        float centerY = 488f + bob - yOff;
        float length = 352f * lengthMul;

        art.beam(canvas, RW / 2f, centerY + length * 0.9f, 905f, 230f, launching() ? 0.3f : 0.55f);
        art.pad(canvas, RW / 2f, 905f, 390f, time, padHeat);
        emit(dt, centerX, centerY, length, scl, visible);
        fx.step(dt, 911f);
        fx.drawSmoke(canvas, art);
        if (visible) {
            int save = canvas.save();
            useShader(new RadialGradient(centerX, centerY + length * 0.5f, length * 0.75f,
                    new int[]{withAlpha(art.pal.glow, 0.28f), withAlpha(art.pal.glow, 0.08f), withAlpha(art.pal.glow, 0f)},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, centerY + length * 0.5f, length * 0.75f, paint);
            paint.setShader(null);
            art.rocket(canvas, centerX, centerY, length, yawT, time, scl, true);
            canvas.restoreToCount(save);
        }
        fx.drawSparks(canvas, art);
        // A white flash over the whole area peaks at 2.3 s with alpha 0.35; at 2.0 s the factor is
        // 0.4 and it reaches 0 at 2.8 s.
        if (launchT >= 0f && launchT > 2f && launchT < 2.8f) {
            float alpha = 1f - Math.abs(launchT - 2.3f) / 0.5f;
            paint.setShader(null);
            paint.setColor(withAlpha(0xFFFFFFFF, alpha * 0.35f));
            canvas.drawRect(-100f, -100f, 820f, 1700f, paint);
        }
    }

    /**
     * Spawns particles from per-frame rates using the fractional counters. Example: idle at level
     * 1 the smoke rate is 42 per second, so a 0.016 s frame adds 0.672 and a puff appears about
     * every other frame; a launch at level 5 raises the rate to 312 per second. While the rocket
     * is hidden the counters stay frozen.
     */
    private void emit(float dt, float centerX, float centerY, float length, float scl, boolean visible) {
        if (!visible) {
            return;
        }
        float smokeRate = (launching() ? 120f : 42f) * (1f + 1.6f * powerNow);
        float smokeSpeed = (launching() ? 360f : 210f) * (1f + 0.9f * powerNow);
        emitAcc += smokeRate * dt;
        int smokeColor = art.pal.glow;
        while (emitAcc >= 1f) {
            emitAcc -= 1f;
            // The nozzle moves down as the rocket grows; the 900 cap keeps smoke from spawning
            // below the pad top at 905.
            float nozzleY = centerY + 1.05f * length + 0.36f * length * scl;
            fx.smoke(centerX, Math.min(nozzleY, 900f), (34f + 10f * scl) * (1f + 0.5f * powerNow), 0.9f, smokeSpeed, smokeColor);
            if (fx.rnd.nextFloat() < 0.5f) {
                // Side puffs spread wider as the spin phase approaches a quarter turn, following
                // the rocket's apparent width.
                float side = centerX + (fx.rnd.nextBoolean() ? 1f : -1f) * 0.5f * length * (float) Math.abs(Math.sin(yawT));
                fx.smoke(side, Math.min(centerY + 0.75f * length + 0.32f * length * scl, 900f), 22f, 0.7f, smokeSpeed * 0.85f, smokeColor);
            }
            if (fx.rnd.nextFloat() < (launching() ? 0.8f : 0.25f)) {
                fx.spark(centerX + fx.rf(-12f, 12f),
                        centerY + length * 1.1f,
                        fx.rf(-120f, 120f),
                        fx.rf(40f, 160f),
                        fx.rf(3f, 6f),
                        art.pal.flame);
            }
        }

        // One glint every 1.1 s, somewhere on the rocket's upper body.
        glintAcc += dt;
        if (glintAcc > 1.1f) {
            glintAcc = 0f;
            fx.glint(centerX + fx.rf(-length * 0.32f, length * 0.32f),
                    centerY + fx.rf(length * 0.05f, length * 0.6f),
                    fx.rf(9f, 15f));
        }

        // Seven specks per second rise from around the pad regardless of launch state.
        speckAcc += dt * 7f;
        while (speckAcc >= 1f) {
            speckAcc -= 1f;
            fx.speck(360f + fx.rf(-150f, 150f), 905f + fx.rf(-10f, 20f), fx.rf(-70f, -30f), fx.rf(2.5f, 4.5f), 0xFF8FF3FF);
        }
    }

    /**
     * Glass tube filled to shownPct: the liquid surface goes from y 862 at 0% to 620 at 100%, so
     * 50% puts it at 741. Fills below 0.3% are skipped, and the liquid and bubbles are clipped to
     * the tube's rounded shape.
     */
    private void tube(Canvas canvas, float time) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(0xFFB8BFD0);
        path.reset();
        path.moveTo(666f, 892f);
        path.cubicTo(668f, 932f, 690f, 935f, 730f, 935f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);

        rect.set(634f, 612f, 682f, 872f);
        useShader(new LinearGradient(634f, 0f, 682f, 0f,
                new int[]{0x66E9D5FF, 0x22FFFFFF, 0x10FFFFFF, 0x55C9A0FF},
                new float[]{0f, 0.3f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 22f, 22f, paint);

        float clamped = Math.max(0f, Math.min(1f, shownPct / 100f));
        float surface = 862f - 242f * clamped;
        if (clamped > 0.003f) {
            int save = canvas.save();
            path.reset();
            path.addRoundRect(rect, 22f, 22f, Path.Direction.CW);
            canvas.clipPath(path);

            path.reset();
            path.moveTo(634f, surface);
            // Thirteen points across the 48-unit width form a wave 3 units high that moves over
            // time.
            for (int i = 0; i <= 12; i++) {
                float x = 634f + 48f * (i / 12f);
                float waveY = surface + 3f * (float) Math.sin(time * 5f + i * 0.9f);
                path.lineTo(x, waveY);
            }
            path.lineTo(682f, 874f);
            path.lineTo(634f, 874f);
            path.close();
            useShader(new LinearGradient(0f, surface, 0f, 862f,
                    new int[]{0xFFFF8BEA, 0xFFD946EF, 0xFF7C3AED}, new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            for (int i = 0; i < 6; i++) {
                // Each bubble rises from the bottom to the surface once every 2 s, at staggered
                // offsets, fading as it rises.
                float pos = (time * 0.5f + i * 0.17f) % 1f;
                float dropX = 644f + (i * 37 % 28) + 3f * (float) Math.sin(time * 3f + i);
                float dropY = 862f - (862f - surface) * pos;
                art.dot(canvas, dropX, dropY, 4f, 0xFFFFFFFF, 0.7f * (1f - pos));
            }
            canvas.restoreToCount(save);
        }

        paint.setShader(null);
        paint.setColor(0x55FFFFFF);
        rect.set(641f, 626f, 647f, 842f);
        canvas.drawRoundRect(rect, 3f, 3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0xCCE9D5FF);
        rect.set(634f, 612f, 682f, 872f);
        canvas.drawRoundRect(rect, 22f, 22f, paint);
        paint.setStyle(Paint.Style.FILL);

        cap(canvas, 628f, 688f, 594f, 618f, true);
        cap(canvas, 628f, 688f, 864f, 892f, false);

        String label = percentLabel();
        rect.set(640f, 826f, 716f, 866f);
        useShader(new LinearGradient(0f, 826f, 0f, 866f, new int[]{0xFF9B3BEB, 0xFF6A1AC0}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 8f, 8f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rect, 8f, 8f, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(label.length() > 4 ? 21f : 25f);
        textPaint.setShader(null);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(label, 678f, 855f, textPaint);
    }

    /**
     * The top cap adds an oval dome 10 units above the rect and then moves the body down 6 units
     * to sit under it; the bottom cap is a plain rounded block.
     */
    private void cap(Canvas canvas, float left, float right, float top, float bottom, boolean rounded) {
        rect.set(left, top, right, bottom);
        useShader(new LinearGradient(left, 0f, right, 0f,
                new int[]{0xFF6F7A8C, 0xFFFFFFFF, 0xFFB9C1CF, 0xFF5B6475},
                new float[]{0f, 0.35f, 0.65f, 1f}, Shader.TileMode.CLAMP));
        if (rounded) {
            rect.set(left + 6f, top - 10f, right - 6f, bottom);
            canvas.drawOval(rect, paint);
            rect.set(left, top + 6f, right, bottom);
        }
        canvas.drawRoundRect(rect, 8f, 8f, paint);
        paint.setShader(null);
    }

    /**
     * 99.95 and above shows "100%", values between 0 and 10 keep one decimal (4.56 gives "4.6%"),
     * and the rest are truncated (57.9 gives "57%"); Locale.US keeps the decimal point as a dot.
     */
    private String percentLabel() {
        return (shownPct >= 99.95f ? "100" : shownPct < 10f && shownPct > 0f
                ? String.format(Locale.US, "%.1f", shownPct)
                : String.valueOf((int) shownPct)) + "%";
    }

    /**
     * Splits the remaining seconds into hours, minutes and seconds; for example 3725 s shows 01 02
     * 05. Hours do not wrap, times past the reset show zeros, and an unset time shows dashes.
     */
    private void countdown(Canvas canvas, long nowMs) {
        long seconds = resetAtMs > 0L ? Math.max(0L, (resetAtMs - nowMs) / 1000L) : 0L;
        String[] glyphs = resetAtMs > 0L
                ? new String[]{two(seconds / 3600L), two(seconds / 60L % 60L), two(seconds % 60L)}
                : new String[]{"--", "--", "--"};
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(24f);
        textPaint.setShader(null);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Reset countdown:", 382f, 1072f, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 3; i++) {
            // Three boxes 50 units apart starting at x 410, with the colon midway between
            // neighbours.
            float centerX = 410f + i * 50f;
            rect.set(centerX - 20f, 1046f, centerX + 20f, 1080f);
            useShader(new LinearGradient(0f, 1046f, 0f, 1080f,
                    new int[]{0xFFA855F7, 0xFF7E22CE}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, 5f, 5f, paint);
            paint.setShader(null);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText(glyphs[i], centerX, 1072f, textPaint);
            if (i < 2) {
                canvas.drawText(":", centerX + 25f, 1070f, textPaint);
            }
        }
    }

    private static String two(long value) {
        return value < 10L ? "0" + value : String.valueOf(value);
    }

    /**
     * Edges count as inside, so a tap exactly on a shared border matches whichever box hit()
     * checks first.
     */
    private static boolean inBounds(float x, float y, float left, float top, float right, float bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
