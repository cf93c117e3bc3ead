/*
 * Draws an animated pill-shaped tag with a red gradient background, a pulsing gold coin on the
 * left, white bold text, and a light band that sweeps across periodically. onMeasure sizes the
 * width from the text so that the coin slot, the text and the right padding fit at the requested
 * height. onDraw derives both animations from the time elapsed since construction. It keeps
 * redrawing every 40 ms only while the view is shown.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

public class NSellerTag extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path clip = new Path();
    private final String text;
    private final long startTime = SystemClock.uptimeMillis();
    private final float hDp;

    public NSellerTag(Context context, float heightDp) {
        this(context, heightDp, "Seller");
    }

    public NSellerTag(Context context, float heightDp, String text) {
        super(context);
        hDp = heightDp;
        this.text = text;

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(NUi.dp(heightDp * .56f));
        textPaint.setShadowLayer(NUi.dp(1), 0, NUi.dp(.5f), 0x66000000);

        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(NUi.dp(1));
        edge.setColor(0xCCFFD36B);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = NUi.dp(hDp);
        float textWidth = textPaint.measureText(text);
        // Measure specs are ignored. The width is 0.95h for the coin slot (matching the text's
        // start x in onDraw), plus the text width, plus 0.55h of right padding; for example, h=40
        // and text=60 gives 38+60+22=120.
        setMeasuredDimension((int) (h * 0.95f + textWidth + h * .55f), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2f;
        // This is the position within a repeating 2400 ms cycle.
        long cycle = (SystemClock.uptimeMillis() - startTime) % 2400L;

        bounds.set(0, 0, w, h);
        backgroundPaint.setShader(new LinearGradient(0, 0, w, h, new int[]{0xFFFF3B5C, 0xFFE0102E, 0xFF9E0018}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, r, r, backgroundPaint);

        // Shine sweeps across the tag during the first 900 ms of each 2400 ms cycle
        if (cycle < 900) {
            // The band's centre moves from -h to w+h, so the band, which is ±h wide, starts and
            // ends fully off the tag; for example, with w=120 and h=40 at 450 ms,
            // shine=-40+200*0.5=60.
            float shine = -h + (w + h * 2f) * (cycle / 900f);
            clip.reset();
            clip.addRoundRect(bounds, r, r, Path.Direction.CW);
            canvas.save();
            // Clipping keeps the shine inside the rounded corners.
            canvas.clipPath(clip);
            shinePaint.setShader(new LinearGradient(shine - h, 0, shine + h, h, new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, shinePaint);
            canvas.restore();
        }

        // The inset is half the 1dp stroke width, so the border stays inside the view.
        bounds.inset(NUi.dp(.5f), NUi.dp(.5f));
        canvas.drawRoundRect(bounds, r, r, edge);

        // The scale swings between 0.92 and 1.08 with a period of about 1634 ms (2π×260).
        float pulse = 1f + 0.08f * (float) Math.sin((SystemClock.uptimeMillis() - startTime) / 260.0);
        float cx = h * .52f;
        float cr = h * .31f * pulse;
        coin.setShader(new LinearGradient(cx - cr, r - cr, cx + cr, r + cr, 0xFFFFF1A8, 0xFFE8A400, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, r, cr, coin);
        coin.setShader(null);
        coin.setColor(0xFFB37400);
        coin.setStyle(Paint.Style.STROKE);
        coin.setStrokeWidth(Math.max(1f, h * .06f));
        canvas.drawCircle(cx, r, cr * .62f, coin);
        // The coin paint is shared between the fill and the ring, so its style is restored to FILL
        // for the next frame's fill.
        coin.setStyle(Paint.Style.FILL);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Offsetting the baseline by half of ascent+descent centres the glyphs vertically on the
        // tag.
        canvas.drawText(text, h * .95f, r - (metrics.ascent + metrics.descent) / 2f, textPaint);

        if (isShown()) postInvalidateDelayed(40);
    }
}
