/*
 * Shows the end-of-round result overlay: a custom-drawn backdrop with a three-row ranking laid on
 * top. show copies the winning tile, the player's bet and the player's win into fields, fills the
 * rows from a JSON array and pops the overlay in. RaysBannerView reads those same fields through
 * its host reference on every draw, and rotates its rays only while the win is positive. onDraw
 * and onLayout map the same 360x605 design coordinates with one scale and centring offset, so the
 * drawn rank panel and the laid-out rows stay aligned at any size. hide stops the ray ticks and
 * removes the overlay.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GbWinPopup — the RESULT popup of the game-board screen.
 *
 * <p>Two parts:
 *   <ol>
 *     <li>{@link RaysBannerView} — the whole-area dim, the win rays and
 *         title, the rank panel, and the message bar with the winning-food
 *         badge and the result sentence.</li>
 *     <li>The rank box — three rows: the three biggest players of the
 *         round (crown #1-#3, avatar, name, coin total).</li>
 *   </ol>
 * Every geometry below is stored in the popup's 360x605 design space and
 * mapped onto the popup area with one uniform scale, centred.
 */
public class GbWinPopup extends FrameLayout {

    // ---- fixed design space ----

    static final float BASE_W = 360f;
    /**
     * Design height; together with BASE_W it fixes the aspect ratio that both drawing and layout
     * fit into the view.
     */
    static final float BASE_H = 605f;

    // ======================================================================
    //  parts
    // ======================================================================

    final RaysBannerView bgView;     // dim + beam rays + panels + food badge + sentence
    /**
     * Its position comes from the manual measure and layout in onLayout, not from FrameLayout
     * gravity.
     */
    final LinearLayout topBox;       // the rank rows
    final ImageView[] crowns = new ImageView[3];
    final NAvatar[] avatars = new NAvatar[3];
    final TextView[] names = new TextView[3];
    final TextView[] coins = new TextView[3];
    /**
     * Dividers go only between rows, so three rows need two.
     */
    final View[] divs = new View[2];

    // ======================================================================
    //  state
    // ======================================================================

    int winTile = 0;
    /**
     * Set by show and read by RaysBannerView.onDraw. myBet decides whether the "did not bet"
     * sentence appears; myWin > 0 turns on the rays, the title and the win sentence.
     */
    long myBet = 0, myWin = 0;
    /**
     * True between show and hide, so show plays the pop-in only when coming from hidden.
     */
    boolean showing = false;

    public GbWinPopup(Context ctx) {
        super(ctx);
        setVisibility(GONE);

        // Never steal touches — taps pass straight through to the views underneath.
        setClickable(false);
        setFocusable(false);

        // 1) the background drawing — fills the whole area; RaysBannerView
        //    derives its panels' rects from the area.
        bgView = new RaysBannerView(ctx, this);
        // Added first so it draws underneath topBox.
        addView(bgView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // 2) the rank rows — absolutely positioned in onLayout (x 60..300,
        //    y 382..524 design).
        topBox = new LinearLayout(ctx);
        topBox.setOrientation(LinearLayout.VERTICAL);
        topBox.setGravity(Gravity.CENTER_VERTICAL);
        addView(topBox, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // Ring colour per rank index 0..2; show uses the same table, so reset rows keep their
        // colours.
        int[] rankRing = {0xFFE8A420, 0xFF3E8EE0, 0xFFD97236};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NUi.dp(10), 0, NUi.dp(10), 0);

            // the crown slot (34x28) with its number over the crown
            FrameLayout crownSlot = new FrameLayout(ctx);
            ImageView crown = new ImageView(ctx);
            crown.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The asset key is crown1..crown3 by rank; when the lookup returns null the crown view
            // stays empty and only the number shows.
            Bitmap cb = GbArt.get(ctx, "crown" + (i + 1));
            if (cb != null) crown.setImageBitmap(cb);
            crowns[i] = crown;
            crownSlot.addView(crown, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView num = new TextView(ctx);
            num.setText(String.valueOf(i + 1));
            num.setTextColor(0xFFFFFFFF);
            num.setTypeface(Typeface.DEFAULT_BOLD);
            num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            num.setShadowLayer(2f, 0f, 1f, 0xFF5A3A00);
            num.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Moves the rank number down inside the crown art.
            nlp.topMargin = NUi.dp(3);
            crownSlot.addView(num, nlp);
            row.addView(crownSlot, new LinearLayout.LayoutParams(
                    NUi.dp(34), NUi.dp(28)));

            // the round avatar (36) with its white backdrop ring
            FrameLayout aw = new FrameLayout(ctx);
            GradientDrawable ab = new GradientDrawable();
            ab.setShape(GradientDrawable.OVAL);
            ab.setColor(0xFFFFFFFF);
            aw.setBackground(ab);
            int ip = NUi.dp(2);
            aw.setPadding(ip, ip, ip, ip);
            NAvatar av = new NAvatar(ctx, 32, 16f);
            // Placeholder state; show resets each row without data to exactly this.
            av.set(null, "\uD83D\uDC64", rankRing[i], 16f);
            avatars[i] = av;
            aw.addView(av, new FrameLayout.LayoutParams(NUi.dp(32),
                    NUi.dp(32), Gravity.CENTER));
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    NUi.dp(36), NUi.dp(36));
            alp.leftMargin = NUi.dp(6);
            alp.rightMargin = NUi.dp(7);
            row.addView(aw, alp);

            TextView name = new TextView(ctx);
            name.setText("--");
            name.setTextColor(0xFFFFFFFF);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            names[i] = name;
            // Zero width with weight 1 gives the name whatever space the crown, avatar, gem and
            // coin leave, so long names ellipsize instead of pushing the coin total out.
            row.addView(name, new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 1f));

            ImageView gem = new ImageView(ctx);
            gem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap gb = GbArt.get(ctx, "gem");
            if (gb != null) gem.setImageBitmap(gb);
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                    NUi.dp(19), NUi.dp(19));
            glp.leftMargin = NUi.dp(4);
            glp.rightMargin = NUi.dp(3);
            row.addView(gem, glp);

            TextView coin = new TextView(ctx);
            coin.setText("0");
            coin.setTextColor(0xFFFFFFFF);
            coin.setTypeface(Typeface.DEFAULT_BOLD);
            coin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
            coin.setSingleLine(true);
            coins[i] = coin;
            row.addView(coin, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Height 0 with weight 1 splits the box height equally among the three rows once the
            // fixed-height dividers are taken out.
            topBox.addView(row, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1f));
            if (i < 2) {
                View div = new View(ctx);
                div.setBackgroundColor(0x28FFFFFF);
                divs[i] = div;
                // The max keeps the divider at least one pixel tall even if the dp conversion
                // rounds to zero.
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, Math.max(1, NUi.dp(1)));
                dlp.leftMargin = NUi.dp(14);
                dlp.rightMargin = NUi.dp(14);
                topBox.addView(div, dlp);
            }
        }
    }

    // ======================================================================
    //  showing
    // ======================================================================

    /** @param tops up to 3 result rows, read as {n|name, c|coins, id, av} */
    public void show(int winTile, long myBet, long myWin, JSONArray tops) {
        this.winTile = winTile;
        this.myBet = myBet;
        this.myWin = myWin;

        int[] rankRing = {0xFFE8A420, 0xFF3E8EE0, 0xFFD97236};
        for (int i = 0; i < 3; i++) {
            // Missing entries, entries past the array's end and non-object entries all give null
            // and take the reset branch, so no data from an earlier round is left behind.
            JSONObject t = (tops != null && i < tops.length())
                    ? tops.optJSONObject(i) : null;
            if (t == null) {
                names[i].setText("--");
                coins[i].setText("0");
                avatars[i].set(null, "\uD83D\uDC64", rankRing[i], 16f);
                continue;
            }
            // Key "n" wins over "name", and "Player" is the default; an empty string still gets
            // through here and is replaced two lines below.
            String nm = t.optString("n", t.optString("name", "Player"));
            // Same fallback order for the total: "c", then "coins", then 0.
            long cv = t.optLong("c", t.optLong("coins", 0));
            String id = t.optString("id", "");
            String av = t.optString("av", "");
            names[i].setText(nm.length() > 0 ? nm : "Player");
            coins[i].setText(fmtShort(cv));
            // The initial comes from the raw name, so an empty name gets the firstChar fallback
            // rather than "P".
            avatars[i].set(buildPhotoUrls(id, av), firstChar(nm),
                    rankRing[i], 16f);
        }

        boolean was = showing;
        showing = true;
        setVisibility(VISIBLE);
        // Starts or stops the ray ticks on every call, so a losing result after a winning one
        // stops the rotation.
        bgView.setAnimate(myWin > 0);
        bgView.invalidate();
        // A repeat call while visible only refreshes the content; the alpha and scale pop-in runs
        // only when coming from hidden.
        if (!was) {
            setAlpha(0f);
            setScaleX(0.88f);
            setScaleY(0.88f);
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300L)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    public void hide() {
        showing = false;
        bgView.setAnimate(false);
        // Stops an unfinished pop-in. The alpha and scale it leaves behind are reset by the next
        // show, because showing is then false.
        animate().cancel();
        setVisibility(GONE);
    }

    // ---- photo url builder: direct avatar url first, then the profile photo ----

    private static String[] buildPhotoUrls(String playerId, String av) {
        boolean direct = av != null && (av.startsWith("http://")
                || av.startsWith("https://") || av.startsWith("data:image"));
        String api = (playerId != null && playerId.length() > 0)
                ? Api.base() + "/api/profile/photo/" + Api.enc(playerId) + ".jpg?v=1" : null;
        // Array order sets preference: the direct value first, then the profile photo; the method
        // returns null when neither exists.
        if (direct && api != null) return new String[]{av, api};
        if (direct) return new String[]{av};
        if (api != null) return new String[]{api};
        return null;
    }

    private static String firstChar(String name) {
        if (name == null || name.trim().length() == 0) return "\uD83D\uDC64";
        // Trimming first means leading spaces cannot produce a blank initial.
        String s = name.trim();
        return s.substring(0, s.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /** 1.2M / 4.7K / 590 style compact money format. */
    static String fmtShort(long n) {
        // Examples: 2000000 formats as "2.0", the trailing ".0" is dropped and the result is "2M";
        // 4700 gives "4.7K".
        if (n >= 999950) {
            String s = String.format(Locale.US, "%.1f", n / 1000000.0);
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return s + "M";
        }
        if (n >= 1000) {
            String s = String.format(Locale.US, "%.1f", n / 1000.0);
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return s + "K";
        }
        // Values under 1000 print in full; negative values print as 0.
        return String.valueOf(Math.max(0, n));
    }

    // ======================================================================
    //  the background drawing
    // ======================================================================

    /**
     * Draws everything of the popup behind the rank rows:
     *  - a translucent dim over the WHOLE area;
     *  - on a win, the beam rays rotating around the banner centre and the
     *    'YOU WIN' title;
     *  - the blue rank panel behind the rows;
     *  - the blue message bar (gold border) with the winning-food badge on
     *    its left and the result sentence.
     */
    static final class RaysBannerView extends View {

        final GbWinPopup host;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.RectF rect =
                new android.graphics.RectF();

        /**
         * Current ray rotation in degrees, kept within 0..360 by stepRay.
         */
        float rayDeg = 0f;
        boolean anim = false;
        /**
         * A single Runnable instance, so removeCallbacks in setAnimate can cancel exactly the
         * pending frame.
         */
        final RayTick tick = new RayTick(this);

        RaysBannerView(Context ctx, GbWinPopup host) {
            super(ctx);
            this.host = host;
        }

        void setAnimate(boolean on) {
            anim = on;
            // Clearing any pending tick first keeps one frame chain alive; two chains would double
            // the rotation speed.
            removeCallbacks(tick);
            if (on) postOnAnimation(tick);
        }

        /** One animation frame of the ray rotation; re-posts itself while animating. */
        void stepRay() {
            if (!anim) return;
            // Advances 0.55 degrees per frame, so at 60 frames a second a full turn takes about 11
            // seconds. The wedge pattern repeats every 20 degrees, so wrapping at 360 shows no
            // jump.
            rayDeg = (rayDeg + 0.55f) % 360f;
            invalidate();
            // The chain ends when anim becomes false or when setAnimate removes the callback.
            postOnAnimation(tick);
        }

        @Override
        protected void onDraw(Canvas c) {
            int w2 = getWidth(), h2 = getHeight();
            if (w2 <= 0 || h2 <= 0) return;

            // Uniform fit: a 1080x2000 view gives min(3.0, 3.31) = 3.0, so ox = 0 and oy = (2000 -
            // 1815)/2 = 92.5, leaving equal bands above and below.
            float sc = Math.min(w2 / BASE_W, h2 / BASE_H);
            float ox = (w2 - BASE_W * sc) * 0.5f;
            float oy = (h2 - BASE_H * sc) * 0.5f;

            // ---- the backdrop: a translucent dim over the whole area ----
            paint.setShader(null);
            // One paint is shared by every section, so each section resets the shader and style
            // left by the one before.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x58090324);
            // Fills the full view, not just the design area, so the margins outside the design
            // area are dimmed too.
            c.drawRect(0, 0, w2, h2, paint);

            // Checks myWin rather than anim, so a frame drawn while not animating still matches
            // the result.
            if (host.myWin > 0) {
                // ---- beam rays around the banner (design centre 180,310,
                // radius 190, 18 wedges of 8 degrees, rotating) ----
                float bcx = ox + 180f * sc;
                float bcy = oy + 310f * sc;
                float brr = 190f * sc;
                c.save();
                c.translate(bcx, bcy);
                c.rotate(rayDeg);
                paint.setShader(new RadialGradient(0f, 0f, brr,
                        new int[]{0xAAFFF0AA, 0x55FFE070, 0x00FFE070},
                        new float[]{0f, 0.42f, 1f},
                        Shader.TileMode.CLAMP));
                // Opaque white keeps the paint's alpha from fading the gradient colours.
                paint.setColor(0xFFFFFFFF);
                for (int i = 0; i < 18; i++) {
                    rect.set(-brr, -brr, brr, brr);
                    // Wedge i starts at 20*i degrees and spans 8, filled to the centre, which
                    // gives 18 evenly spaced beams; the radial gradient fades each to transparent
                    // at the radius.
                    c.drawArc(rect, i * 20f, 8f, true, paint);
                }
                paint.setShader(null);
                // Restoring here keeps the rotation off the title, which is drawn next so it sits
                // on top of the rays.
                c.restore();

                // ---- big 'YOU WIN' display title ----
                drawYouWinTitle(c, bcx, oy + 296f * sc, sc);
            }

            // ---- the rank panel behind the rows (design x 58..302,
            // y 378..528, r 12) with its drop shadow ----
            float bx = ox + 58f * sc;
            float by = oy + 378f * sc;
            float bw = 244f * sc;
            float bh = 150f * sc;
            float br = 12f * sc;
            paint.setShader(null);
            paint.setColor(0xFF0E2370); // shadow
            // The shadow is the same rect moved 5 design units down and drawn first, so the panel
            // covers all of it except the bottom strip.
            rect.set(bx, by + 5f * sc, bx + bw, by + bh + 5f * sc);
            c.drawRoundRect(rect, br, br, paint);
            rect.set(bx, by, bx + bw, by + bh);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new LinearGradient(bx, by, bx, by + bh,
                    0xFF2B63E0, 0xFF142A8C, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, br, br, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f * sc);
            paint.setColor(0xFF7FD8FF);
            // A border stroke over the gradient fill; the style goes back to FILL right after for
            // the next section.
            c.drawRoundRect(rect, br, br, paint);
            paint.setStyle(Paint.Style.FILL);

            float sbx = ox + 45f * sc, sby = oy + 314f * sc;
            float sbw = 270f * sc, sbh = 58f * sc, sbr = 16f * sc;

            // ---- the message bar (design x 45..315, y 314..372, r 16) ----
            paint.setColor(0xFFFA8600); // shadow
            rect.set(sbx, sby + 5f * sc, sbx + sbw, sby + sbh + 5f * sc);
            c.drawRoundRect(rect, sbr, sbr, paint);
            rect.set(sbx, sby, sbx + sbw, sby + sbh);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new LinearGradient(sbx, sby, sbx, sby + sbh,
                    0xFF4A8CFF, 0xFF1D52C8, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, sbr, sbr, paint);
            paint.setShader(null);
            // inset top shine
            paint.setColor(0x45FFFFFF);
            rect.set(sbx + 6f * sc, sby + 3f * sc, sbx + sbw - 6f * sc,
                    sby + 14f * sc);
            c.drawRoundRect(rect, 8f * sc, 8f * sc, paint);
            // gold border
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f * sc);
            paint.setColor(0xFFFFD23F);
            rect.set(sbx, sby, sbx + sbw, sby + sbh);
            c.drawRoundRect(rect, sbr, sbr, paint);
            paint.setStyle(Paint.Style.FILL);

            // ---- the winning food badge (x+34, vertically centered, fit 42x40) ----
            String badgeName = (host.winTile >= 0 && host.winTile < 8)
                    ? GbStageView.FOOD_KEYS[host.winTile]
                    : (host.winTile == 8 ? "bowl" : "pizzaw");
            // badgeName maps tiles 0..7 through FOOD_KEYS and tile 8 to "bowl"; any other value,
            // negatives included, falls back to "pizzaw".
            Bitmap fb = GbArt.get(getContext(), badgeName);
            if (fb != null) {
                // Fits the bitmap inside a 42x40 design box and keeps its aspect ratio: an 84x60
                // bitmap at sc 3 gives min(126/84, 120/60) = 1.5 and draws at 126x90. Math.max
                // guards against zero-sized bitmaps.
                float foodS = Math.min(42f * sc / Math.max(1, fb.getWidth()),
                        40f * sc / Math.max(1, fb.getHeight()));
                float fw2 = fb.getWidth() * foodS, fh2 = fb.getHeight() * foodS;
                float fx = sbx + 34f * sc, fy = sby + sbh * 0.5f;
                rect.set(fx - fw2 * 0.5f, fy - fh2 * 0.5f,
                        fx + fw2 * 0.5f, fy + fh2 * 0.5f);
                c.drawBitmap(fb, null, rect, bitmapPaint);
            }

            // ---- thin divider between the badge and the text ----
            paint.setColor(0x4DFFFFFF);
            // Offset where the divider ends and the text area starts; the divider is the 2-unit
            // strip from 64 to 66.
            float avail = 66f * sc;
            c.drawRect(sbx + 64f * sc, sby + 10f * sc,
                    sbx + avail, sby + sbh - 10f * sc, paint);

            // ---- the result sentence, centered in the area right of the divider ----
            String line1 = host.myBet <= 0
                    ? "You did not bet in this round"
                    : (host.myWin > 0
                            ? "You win! +" + GbNatCtl.fmtComma(host.myWin)
                            : "Better luck next time");
            // The sentence above tests myBet first, so with no bet the "did not bet" line shows
            // even when myWin is positive.
            textPaint.setShader(null);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,
                    Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            float tsp = host.myWin > 0 ? 20f * sc : 16.5f * sc;
            textPaint.setTextSize(tsp);
            // Centre of the text area: 66 + (270 - 66)/2 = 168 design units from the bar's left
            // edge.
            float mx = sbx + avail + (sbw - avail) * 0.5f;
            float my = sby + sbh * 0.5f;
            float pad10 = 78f * sc; // keep the text clear of the food art
            // Shrinks the text in 0.8-unit steps until it fits 270 - 78 = 192 design units or the
            // size reaches about 10; at that floor the loop stops even if the text still
            // overflows.
            while (textPaint.measureText(line1) > sbw - pad10 && tsp > 10f * sc) {
                tsp -= 0.8f * sc;
                textPaint.setTextSize(tsp);
            }
            textPaint.setColor(host.myWin > 0 ? 0xFFFFF3A6 : 0xFFFFFFFF);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent puts the vertical
            // middle of the glyphs on my.
            float baseY = my - (fm.ascent + fm.descent) * 0.5f;
            c.drawText(line1, mx, baseY, textPaint);
        }

        /** "YOU WIN" display title — two offset dark outlines under a
         *  pale-to-orange gradient fill, with small stars on both sides. */
        private void drawYouWinTitle(Canvas c, float cx, float baseY, float sc) {
            // Sets every textPaint property it uses because the paint is shared with the result
            // sentence, which resets them again afterwards.
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,
                    Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(34f * sc);
            textPaint.setShader(null);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(6f * sc);
            textPaint.setColor(0xFF5A1F00);
            // Two stroked passes, moved downward, form a layered dark outline beneath the gradient
            // fill drawn last.
            c.drawText("YOU WIN", cx, baseY + 2.5f * sc, textPaint);
            textPaint.setColor(0xFF8A3E04);
            c.drawText("YOU WIN", cx, baseY + 1f * sc, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(0xFFFFFFFF);
            // The gradient runs from 28 units above the baseline to 4 below, roughly the height of
            // the 34-unit glyphs.
            textPaint.setShader(new LinearGradient(cx, baseY - 28f * sc, cx,
                    baseY + 4f * sc,
                    new int[]{0xFFFFFEF0, 0xFFFFD93A, 0xFFFF8A0C},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            c.drawText("YOU WIN", cx, baseY, textPaint);
            textPaint.setShader(null);
            // stars on both sides
            textPaint.setColor(0xFFFFEE88);
            textPaint.setTextSize(14f * sc);
            // Larger stars at ±96 and smaller, lower ones at ±108, mirrored around cx.
            c.drawText("\u2605", cx - 96f * sc, baseY - 12f * sc, textPaint);
            c.drawText("\u2605", cx + 96f * sc, baseY - 12f * sc, textPaint);
            textPaint.setTextSize(10f * sc);
            c.drawText("\u2605", cx - 108f * sc, baseY + 2f * sc, textPaint);
            c.drawText("\u2605", cx + 108f * sc, baseY + 2f * sc, textPaint);
        }
    }

    /**
     * The Runnable passed to postOnAnimation; each run advances one frame and re-posts itself
     * through stepRay.
     */
    static final class RayTick implements Runnable {
        final RaysBannerView v;
        RayTick(RaysBannerView v) { this.v = v; }
        @Override public void run() { v.stepRay(); }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super places topBox at its wrap-content size; the measure and layout below replace that
        // placement.
        super.onLayout(changed, l, t, r, b);
        int w2 = r - l, h2 = b - t;
        if (w2 <= 0 || h2 <= 0) return;
        // Uses the same scale and offsets as onDraw, so the rows land inside the drawn panel
        // (58..302, 378..528) with a 2-unit inset at each side.
        float sc = Math.min(w2 / BASE_W, h2 / BASE_H);
        float ox = (w2 - BASE_W * sc) * 0.5f;
        float oy = (h2 - BASE_H * sc) * 0.5f;
        // the rank rows: x 60..300 (w 240), y 382..524 (h 142)
        float tx = ox + 60f * sc, ty = oy + 382f * sc;
        float tw = 240f * sc, th = 142f * sc;
        // EXACTLY specs force the box to the design size, so the weighted rows split exactly th
        // among themselves.
        topBox.measure(
                MeasureSpec.makeMeasureSpec(Math.round(tw), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(th), MeasureSpec.EXACTLY));
        // Right and bottom add the rounded width and height to the rounded origin, so the laid-out
        // size equals the measured size.
        topBox.layout(Math.round(tx), Math.round(ty),
                Math.round(tx) + Math.round(tw), Math.round(ty) + Math.round(th));
    }
}
