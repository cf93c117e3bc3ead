/*
 * Builds a small rounded pill for a weekly top-room rank: a tier icon next to the text Weekly TOP
 * n Room, on a tier-coloured gradient with a gold outline. The icon is bundled art, or an image
 * loaded from a URL into the same view, and it swings back and forth forever through an animator
 * passed to AnimLife.bind.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Native Royal block skins. */
public class NRoyal {

    // tier background gradients (left->right).
    private static final int[][] COL = {
        {0xFFC2123F, 0xFF5A0626},   // 1 crimson
        {0xFF7A1FB8, 0xFF3A0A5E},   // 2 purple
        {0xFF2456E0, 0xFF0B1E6B},   // 3 Blue
    };

    /**
     * Passes an empty string, which fails the http check, so the bundled tier art is always used.
     */
    static View badge(Context c, int tier) { return badge(c, tier, ""); }

    /** URL (http/https) -> loaded into the SAME icon view, so the swing centers on it. */
    static View badge(Context c, int tier, String iconUrl) {
        // Out-of-range tiers become 3, so tier 0 or 5 shows the blue TOP 3 badge.
        if (tier < 1 || tier > 3) tier = 3;
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(NUi.dp(4), NUi.dp(1.5f), NUi.dp(8), NUi.dp(1.5f));
        // Tier n uses row n-1, so tier 1 takes the first gradient.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COL[tier-1]);
        g.setCornerRadius(NUi.dp(12));
        g.setStroke(NUi.dp(1), 0xFFFFD36B);   // thin gold ring
        r.setBackground(g);

        ImageView ic = new ImageView(c); ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // remote icon when a URL is given; else the bundled rank art
        if (iconUrl != null && iconUrl.startsWith("http"))
            NImg.load(ic, new String[]{ iconUrl }, 120);
        else {
            // Loads royal/badge_top<tier>.webp. Any read or decode failure leaves the icon empty
            // while the text and swing still appear.
            try { java.io.InputStream in = c.getAssets().open("royal/badge_top" + tier + ".webp");
                  ic.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in)); in.close();
            } catch (Exception ignore) { }
        }
        r.addView(ic, new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(18)));

        TextView t = NUi.tv(c, "Weekly TOP " + tier + " Room", 9.5f, 0xFFFFF3C4, true);
        t.setSingleLine(true);
        t.setShadowLayer(NUi.dp(1.5f), 0, NUi.dp(1), 0x99000000);
        t.setPadding(NUi.dp(4), 0, 0, 0);
        r.addView(t);

        // gentle permanent back-and-forth swing on the tier icon
        android.animation.ObjectAnimator spin = android.animation.ObjectAnimator.ofFloat(ic, "rotation", -7f, 7f);
        // Swings between -7 and 7 degrees in 1.3 s and reverses on each repeat, so one full
        // back-and-forth takes 2.6 s.
        spin.setDuration(1300); spin.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        spin.setRepeatMode(android.animation.ObjectAnimator.REVERSE); spin.start();
        AnimLife.bind(spin);
        return r;
    }

}
