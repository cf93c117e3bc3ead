/*
 * Sizes the frame and both children to the same square of size dp, and stacks the image above the
 * emoji so a loaded picture covers it. The emoji text size is 0.42 of size, for example 40 gives a
 * 40dp square and 16.8 text. The clip radius is fixed in the constructor and shared by Clip and
 * the software path in draw. set only changes the background, emoji and image.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

// Clipped avatar: an emoji on a coloured background with an optional image on top.
// A negative radius gives a circle, otherwise a rounded square. Hardware-accelerated
// drawing clips through the outline provider; software drawing clips with a Path.
public class NAvatar extends FrameLayout {
    private final int px;
    private final Path swClip = new Path();
    private final TextView emo;
    private final ImageView img;
    private int swR = -1;

    public NAvatar(Context c, int size, float radiusDp) {
        super(c);
        // Pixel edge length used for the frame, both children and the image load size.
        px = NUi.dp(size);
        setLayoutParams(new LayoutParams(px, px));
        emo = new TextView(c);
        emo.setGravity(Gravity.CENTER);
        emo.setTextSize(size * 0.42f);
        emo.setIncludeFontPadding(false);
        addView(emo, new LayoutParams(px, px));
        img = new ImageView(c);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(img, new LayoutParams(px, px));
        // Any negative radius is stored as -1, which both clip paths read as a circle.
        swR = (radiusDp < 0) ? -1 : NUi.dp(radiusDp);
        setOutlineProvider(new Clip(swR));
        setClipToOutline(true);
    }

    public void draw(Canvas cv) {
        // The software clip is skipped on accelerated canvases, where the outline clips, and
        // before layout, while the width is still 0.
        if (cv.isHardwareAccelerated() || getWidth() <= 0) {
            super.draw(cv);
            return;
        }
        // The path is rebuilt on every draw from the current size, so a resize is picked up.
        swClip.reset();
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        if (swR < 0) {
            swClip.addOval(r, Path.Direction.CW);
        } else {
            swClip.addRoundRect(r, (float) swR, (float) swR, Path.Direction.CW);
        }
        // Saving and restoring to this count keeps the clip from affecting whatever draws after
        // the avatar.
        int s = cv.save();
        cv.clipPath(swClip);
        super.draw(cv);
        cv.restoreToCount(s);
    }

    public void set(String[] urls, String e, int bg, float radiusDp) {
        // This radius only shapes the background. The clip keeps the constructor's radius.
        setBackground(NUi.grad(bg, radiusDp, radiusDp < 0));
        // A null or empty emoji falls back to a default smiley.
        emo.setText(e == null || e.length() == 0 ? "🙂" : e);
        // Passes twice the pixel edge length to NImg.load.
        NImg.load(img, urls, px * 2);
    }

    // Outline used for clipping: circle for r < 0, else rounded rect.
    static class Clip extends ViewOutlineProvider {
        final int r;

        Clip(int rd) {
            r = rd;
        }

        /**
         * The outline is computed from the view's current size every time it is requested.
         */
        public void getOutline(View view, Outline ol) {
            if (r < 0) ol.setOval(0, 0, view.getWidth(), view.getHeight());
            else ol.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
        }
    }
}
