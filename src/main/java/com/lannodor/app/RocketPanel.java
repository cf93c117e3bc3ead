/*
 * Shows a panel drawn in a 676×276 design space, scaled by setK. In card mode it shows a
 * horizontally scrolling row of reward cards for the selected tab; in podium mode it shows three
 * ranked seats. set() supplies the rewards object and the ranking array, and build() recreates
 * both the cards and the podium whenever the data, the tab or the scale changes. After start(),
 * the Flip runnable on the main-thread handler alternates the modes unless a recent click pushed
 * holdTill ahead; turn() flips the outgoing view away and Swap flips the other one in. Nested
 * views draw through the shared badge and read the panel's scale, mode and live fields, so all
 * calls belong on the main thread.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class RocketPanel extends FrameLayout {

    /**
     * Receives "my" when the My Rewards tab is tapped; no other key is sent through it here.
     */
    interface Act { void panel(String key); }
    static final String[] TABS = {"Top1", "Top2", "Top3", "In Room"};
    /**
     * Parallel to TABS: build reads rewards.optJSONArray(KEYS[sel]), so the fourth tab "In Room"
     * reads the "room" list.
     */
    static final String[] KEYS = {"1", "2", "3", "room"};
    /**
     * Every coordinate given to place and px is in these units; with scale 0.5 the pod becomes
     * 338×138 px.
     */
    static final float PW = 676f, PH = 276f;
    private Act listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    final RocketBadge badge = new RocketBadge();
    private float scale = 0.5f;
    private final TextView[] tabs = new TextView[4];
    private final TextView myTab;
    private final View line;
    private final HorizontalScrollView hs;
    private final LinearLayout row;
    private final FrameLayout pod;
    /**
     * sel indexes TABS and KEYS (0..3); mode 0 shows the card row and mode 1 shows the podium.
     */
    private int sel = 0, mode = 0;
    /**
     * Wall-clock milliseconds before which Flip will not auto-turn; clicks push it 12 or 15
     * seconds ahead.
     */
    private long holdTill = 0;
    private JSONObject rewards = null;
    private JSONArray top = null;
    /**
     * The two JSON strings joined, so set can skip rebuilding when identical data arrives again.
     */
    private String sig = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Flip flip = new Flip(this);
    /**
     * Gates both the Flip loop and the Crest redraw loop; only start and stop change it.
     */
    private boolean live = false;

    /**
     * Builds the view tree once without positions; nothing is sized until setK calls place. Click
     * keys are "my", "t0".."t3" and "pod".
     */
    RocketPanel(Context c) {
        super(c);
        // Without setWillNotDraw(false) the FrameLayout would skip onDraw and the panel background
        // would not be painted.
        setWillNotDraw(false);
        setClipChildren(false);
        myTab = text("My Rewards", 0xFF3B0A78, true);
        myTab.setGravity(Gravity.CENTER);
        myTab.setSingleLine(true);
        myTab.setEllipsize(TextUtils.TruncateAt.END);
        myTab.setOnClickListener(new Click(this, "my"));
        addView(myTab);
        for (int i = 0; i < 4; i++) {
            tabs[i] = text(TABS[i], 0xFFE4D2FF, false);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(new Click(this, "t" + i));
            addView(tabs[i]);
        }
        line = new View(c);
        addView(line);
        hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setOverScrollMode(OVER_SCROLL_NEVER);
        row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(row, new FrameLayout.LayoutParams(-2, -1));
        addView(hs);
        pod = new FrameLayout(c);
        pod.setVisibility(GONE);
        pod.setClipChildren(false);
        pod.setOnClickListener(new Click(this, "pod"));
        addView(pod);
    }

    void setAct(Act a) { listener = a; }
    private TextView text(String s, int color, boolean bold) {
        TextView t = NUi.tv(getContext(), s, 12, color, bold); t.setIncludeFontPadding(false); return t;
    }
    /**
     * Rounds design units to pixels, e.g. at scale 0.5 px(136) = 68 and px(1.5f) = 1.
     */
    private int px(float v) { return Math.round(v * scale); }
    private void place(View v, float x, float y, float w, float h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(w), px(h));
        lp.leftMargin = px(x); lp.topMargin = px(y); v.setLayoutParams(lp);
    }
    /**
     * Also compares myTab's width with px(136), so the first call lays everything out even when k
     * equals the default 0.5, because no such LayoutParams exist yet.
     */
    void setK(float k) {
        // Skip the relayout when this scale is already applied.
        if (Math.abs(k - scale) < 0.0001f && getChildCount() > 0
                && myTab.getLayoutParams() instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) myTab.getLayoutParams()).width == px(136)) return;
        scale = k;
        place(myTab, 16, 12, 136, 42); myTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        // Tab centres in design units; tab 3 is 110 wide, so its left edge is 540 − 55 = 485.
        float[] cx = {278, 362, 446, 540};
        for (int i = 0; i < 4; i++) {
            float w = i == 3 ? 110f : 80f; place(tabs[i], cx[i] - w / 2f, 22, w, 40);
            tabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (i == sel ? 25 : 23) * scale);
        }
        // Giving the row at least the viewport width lets CENTER_HORIZONTAL centre a short list of
        // cards.
        place(hs, 22, 80, 632, 190); row.setMinimumWidth(px(632)); row.setGravity(Gravity.CENTER_HORIZONTAL);
        place(pod, 0, 0, PW, PH);
        // build runs after the scale changes so that card and podium sizes use the new px values.
        styleTabs(); build();
    }
    private void styleTabs() {
        for (int i = 0; i < 4; i++) {
            // A tab is highlighted only in card mode; in podium mode all four stay plain.
            boolean sl = i == sel && mode == 0;
            tabs[i].setTextColor(sl ? 0xFFFFE38A : 0xFFE4D2FF);
            tabs[i].setTypeface(sl ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); tabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (sl ? 25 : 23) * scale);
        }
        // A 34-unit underline centred under the selected tab, e.g. for sel 0 its left edge is 278
        // − 17 = 261.
        float[] cx = {278, 362, 446, 540}; place(line, cx[sel] - 17, 62, 34, 5);
        GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFFE38A, 0xFFFFB020});
        pill.setCornerRadius(px(3)); line.setBackground(pill); line.setVisibility(mode == 0 ? VISIBLE : INVISIBLE);
    }
    void set(JSONObject r, JSONArray t) {
        // A null argument and an empty one give the same string; a first set(null, null) yields
        // "|", which differs from the initial "", so it still builds once.
        String s = (r == null ? "" : r.toString()) + "|" + (t != null ? t.toString() : ""); if (s.equals(sig)) return;
        sig = s; rewards = r; top = t; build();
    }
    /**
     * Removing pending callbacks first keeps repeated start calls from running two Flip loops; the
     * first flip comes after 6 seconds.
     */
    void start() { live = true; mainHandler.removeCallbacks(flip); mainHandler.postDelayed(flip, 6000); }
    void stop() { live = false; mainHandler.removeCallbacks(flip); }
    /**
     * mode changes only in Swap when the 220 ms animation ends, so a second call during the
     * animation sees the old mode and restarts the same view's animation.
     */
    void turn(final int to) {
        if (to == mode) return;
        final View v = mode == 0 ? hs : pod;
        v.animate().cancel();
        v.animate().rotationX(90).alpha(0).setDuration(220).withEndAction(new Swap(this, to)).start();
    }
    private void showMode() {
        hs.setVisibility(mode == 0 ? VISIBLE : GONE); pod.setVisibility(mode == 1 ? VISIBLE : GONE);
        myTab.setVisibility(mode == 0 ? VISIBLE : INVISIBLE);
        for (TextView t : tabs) t.setVisibility(mode == 0 ? VISIBLE : INVISIBLE);
        // Force the pod children to redraw after the visibility change.
        for (int i = 0; i < pod.getChildCount(); i++) pod.getChildAt(i).invalidate();
        invalidate();
    }
    /**
     * Rebuilds one card per object in the selected list, skipping non-object entries, with "k"
     * defaulting to "coin". An image comes from "asset" first, then a Ride for an entry with lv >
     * 0, then "img" resolved against Api.base().
     */
    private void build() {
        if (scale <= 0) return; row.removeAllViews();
        JSONArray arr = rewards == null ? null : rewards.optJSONArray(KEYS[sel]); Context ctx = getContext();
        int n = arr == null ? 0 : arr.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue; String k = o.optString("k", "coin");
            Card card = new Card(ctx, this, k, o.optString("t", ""),
                sel == 3 && (k.equals("frame") || k.equals("entry")) ? "Lucky" : "");
            addCard(card);
            if (o.optString("asset", "").length() > 0) {
                ImageView iv = new ImageView(ctx); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(128), px(128), Gravity.CENTER_HORIZONTAL | Gravity.TOP); lp.topMargin = px(8);
                card.addView(iv, lp); NImg.load(iv, new String[] {"file:///android_asset/" + o.optString("asset")}, px(160));
            }
            else if (o.optString("k", "").equals("entry") && o.optInt("lv", 0) > 0) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(120), px(132), Gravity.CENTER_HORIZONTAL | Gravity.TOP); lp.topMargin = px(6);
                // The default of 1 never applies here, because this branch needs lv > 0.
                card.addView(new Ride(ctx, o.optInt("lv", 1)), lp);
            } else if (o.optString("img", "").length() > 0) {
                ImageView iv = new ImageView(ctx); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(112), px(112), Gravity.CENTER_HORIZONTAL | Gravity.TOP); lp.topMargin = px(16);
                card.addView(iv, lp); NImg.load(iv, new String[] {Api.base() + o.optString("img")}, px(140));
            }
        }
        // "Loading…" shows while no rewards object has arrived; otherwise the selected list is
        // empty or missing.
        if (row.getChildCount() == 0) {
            TextView msg = text(rewards == null ? "Loading…" : "Rewards are being set", 0xFFE4D2FF, false);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale); msg.setGravity(Gravity.CENTER); row.addView(msg, new LinearLayout.LayoutParams(px(620), -1));
        }
        buildPod();
    }
    private void addCard(Card c) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(150), px(180));
        lp.leftMargin = px(8); lp.rightMargin = px(8); lp.topMargin = px(4); row.addView(c, lp);
    }
    /**
     * Lays out rank 1 at centre x 338 with a larger radius (r 48, y 112), and ranks 2 and 3 at 118
     * and 558 (r 40, y 128). For each rank, the last ranking entry whose "rk" matches is used. A
     * missing rank shows "Empty seat", "****" and a rocket placeholder.
     */
    private void buildPod() {
        pod.removeAllViews(); Context ctx = getContext(); float[] cx = {338, 118, 558}; int[] rk = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            JSONObject e = null; for (int j = 0; top != null && j < top.length(); j++) {
                JSONObject o = top.optJSONObject(j); if (o != null && o.optInt("rk") == rk[i]) e = o;
            }
            boolean hero = i == 0;
            float r = hero ? 48 : 40, y = hero ? 112 : 128, name = hero ? 26 : 22;
            TextView t = text("TOP" + rk[i], 0xFFFFE38A, true); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, name * scale); t.setGravity(Gravity.CENTER);
            t.setShadowLayer(px(4), 0, px(1), 0xCC3B0A78);
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(px(160), px(34)); tlp.leftMargin = px(cx[i] - 80); tlp.topMargin = px(hero ? 8 : 28);
            pod.addView(t, tlp);
            Crest crest = new Crest(ctx, this, rk[i], r);
            // The crest box is 5r × 3.2r centred on (cx, y); for rank 1 that is 240 × 153.6 units
            // with its left edge at 218.
            FrameLayout.LayoutParams crlp = new FrameLayout.LayoutParams(px(r * 5), px(r * 3.2f)); crlp.leftMargin = px(cx[i] - r * 2.5f); crlp.topMargin = px(y - r * 1.6f);
            pod.addView(crest, crlp);
            float dpr = getResources().getDisplayMetrics().density; int av = px(r * 1.9f);
            // NAvatar takes its size in dp, so pixels are divided by density, with a minimum of 8.
            // E.g. rank 1 at scale 0.5: av = round(45.6) = 46 px, which is 23 at density 2.
            NAvatar a = new NAvatar(ctx, Math.max(8, Math.round(av / dpr)), -1f);
            if (e != null) a.set(new String[] {Api.base() + "/api/profile/photo/" + Api.enc(e.optString("k", "")) + ".jpg"}, "🙂", rk[i], -1f);
            else a.set(new String[0], "🚀", rk[i], -1f);
            FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(av, av); alp.leftMargin = px(cx[i]) - av / 2; alp.topMargin = px(y) - av / 2;
            pod.addView(a, alp);
            TextView nm = text(e == null ? "Empty seat" : e.optString("n", ""), 0xFFFFFFFF, true);
            nm.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19 * scale); nm.setGravity(Gravity.CENTER); nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setPadding(px(10), 0, px(10), 0);
            GradientDrawable ng = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFE27BFF, 0xFFB04CF5});
            ng.setCornerRadius(px(14)); nm.setBackground(ng);
            // The name pill sits 18 units below the avatar's bottom (y + r); for rank 1 its top is
            // 178, and the points row below it is at 212.
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(px(150), px(28)); nlp.leftMargin = px(cx[i] - 75); nlp.topMargin = px(18 + (y + r));
            pod.addView(nm, nlp);
            LinearLayout rw = new LinearLayout(ctx); rw.setOrientation(LinearLayout.HORIZONTAL); rw.setGravity(Gravity.CENTER);
            TextView pts = text(e == null ? "****" : NPkKing.fmt(e.optLong("pts")), 0xFFFFFFFF, false); pts.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19 * scale); rw.addView(pts);
            CoinV c = new CoinV(ctx, this); LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(px(26), px(26)); clp.leftMargin = px(6); rw.addView(c, clp);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(px(160), px(28)); rlp.leftMargin = px(cx[i] - 80); rlp.topMargin = px(y + r + 52);
            pod.addView(rw, rlp);
        }
    }
    /**
     * The outline has diagonal top corners of r = px(26) and square bottom corners. Between 39%
     * and 61% of the width, its top edge rises px(10) above the view. It is filled with a vertical
     * gradient and then stroked.
     */
    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), r = px(26);
        path.reset(); path.moveTo(r, 0); path.lineTo(w * 0.36f, 0); path.lineTo(w * 0.39f, -px(10)); path.lineTo(w * 0.61f, -px(10));
        path.lineTo(w * 0.64f, 0); path.lineTo(w - r, 0); path.lineTo(w, r); path.lineTo(w, h); path.lineTo(0, h); path.lineTo(0, r); path.close();
        paint.setColor(0xFFFFFFFF); paint.setShader(new LinearGradient(0, 0, 0, h, new int[] {0xFFB46BFF, 0xFF8E37F0, 0xFF9A40F5}, new float[] {0, 0.5f, 1}, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); c.drawPath(path, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2f, px(4))); paint.setColor(0xFFEBC4FF); c.drawPath(path, paint);
        // The inner line is the same path shifted by 8 and scaled. Horizontally it spans 8 to w −
        // 8; vertically (h − 8)/h·h + 8 = h, so its bottom meets the outer edge.
        paint.setStrokeWidth(Math.max(1f, px(1.5f))); paint.setColor(0x88FFFFFF); c.save(); c.translate(px(8), px(8)); c.scale((w - px(16)) / w, (h - px(8)) / h); c.drawPath(path, paint); c.restore();
        // A light box behind myTab, drawn only in card mode, when myTab is visible.
        paint.setStyle(Paint.Style.FILL); if (mode == 0) { paint.setColor(0xFFDCC2FF); c.drawRoundRect(new RectF(px(12), px(10), px(156), px(58)), px(8), px(8), paint); }
    }
    /**
     * Time is seconds modulo 100 s, offset by rank so the three crests animate out of phase.
     * Redraws every 40 ms only while the podium is showing and the panel is live.
     */
    static final class Crest extends View {
        final RocketPanel pan; final int rank; final float r;
        Crest(Context c, RocketPanel p, int rank, float r) { super(c); pan = p; this.rank = rank; this.r = r; }
        @Override protected void onDraw(Canvas c) {
            float t = (System.currentTimeMillis() % 100000) / 1000f;
            pan.badge.crest(c, getWidth() / 2f, getHeight() / 2f, r * pan.scale, rank, t + rank);
            if (pan.mode == 1 && pan.live) postInvalidateDelayed(40);
        }
    }
    /**
     * Time counts from creation, and the rocket bobs vertically with a sine of that time. It keeps
     * redrawing at 33 ms while the view is shown.
     */
    static final class Ride extends View {
        final RocketArt art = new RocketArt(); final long t0 = System.currentTimeMillis(); final int lv;
        Ride(Context c, int l) { super(c); lv = l; }
        @Override protected void onDraw(Canvas c) {
            float t = (System.currentTimeMillis() - t0) / 1000f, w = getWidth(), h = getHeight();
            // The rocket width fits both limits: no more than width/1.3 and no more than
            // height/1.25.
            float rw = Math.min(w / 1.3f, h / 1.25f); art.use(lv);
            art.rocket(c, w / 2f, h * 0.04f + (float) Math.sin(t * 1.6f) * h * 0.015f, rw, t * 0.8f + 0.35f, t, 0, true);
            if (isShown()) postInvalidateDelayed(33);
        }
    }
    static final class CoinV extends View {
        final RocketPanel pan; CoinV(Context c, RocketPanel p) { super(c); pan = p; }
        /**
         * The coin radius is 42% of the smaller side, so it fits a non-square view.
         */
        @Override protected void onDraw(Canvas c) { pan.badge.coin(c, getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) * 0.42f); }
    }
    /**
     * Draws its background through badge.card, passing false for frame and entry kinds. It paints
     * artwork itself only for coin, exp and mystery; other kinds show only their child image. The
     * pill is drawn from y = −10·s, above the card's top edge.
     */
    static final class Card extends FrameLayout {
        final RocketPanel pan; final String kind, label, pill; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Card(Context c, RocketPanel p, String k, String l, String pl) { super(c); pan = p; kind = k; label = l; pill = pl; setWillNotDraw(false); setClipChildren(false); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), s = pan.scale;
            pan.badge.card(c, w, h, s * 22f, !kind.equals("frame") && !kind.equals("entry"));
            if (kind.equals("coin")) pan.badge.coins(c, w / 2f, h * 0.40f, 36 * s);
            else if (kind.equals("exp")) pan.badge.exp(c, w / 2f, h * 0.40f, w * 0.72f);
            else if (kind.equals("mystery")) pan.badge.mystery(c, w / 2f, h * 0.42f, 96 * s);
            p.setTextAlign(Paint.Align.CENTER); p.setTypeface(Typeface.DEFAULT); p.setTextSize(19 * s); p.setColor(0xFFFFFFFF);
            c.drawText(label, w / 2f, h * 0.94f, p);
            if (pill.length() > 0) {
                RectF rr = new RectF(w * 0.18f, -10 * s, w * 0.82f, 18 * s); p.setShader(new LinearGradient(0, rr.top, 0, rr.bottom, new int[] {0xFFA5F3FF, 0xFF38BDF8}, null, Shader.TileMode.CLAMP));
                c.drawRoundRect(rr, 14 * s, 14 * s, p); p.setShader(null); p.setTextSize(16 * s); p.setColor(0xFFFFFFFF); c.drawText(pill, w / 2f, 10 * s, p);
            }
        }
    }
    /**
     * The digit after "t" gives the tab index 0..3. A pod tap returns to card mode with a
     * 12-second hold. A tab tap holds for 15 seconds, and re-tapping the current tab in card mode
     * only extends the hold.
     */
    static final class Click implements OnClickListener {
        final RocketPanel p; final String k; Click(RocketPanel panel, String key) { p = panel; k = key; }
        @Override public void onClick(View v) {
            if (k.equals("my")) { if (p.listener != null) p.listener.panel("my"); return; }
            if (k.equals("pod")) { p.holdTill = System.currentTimeMillis() + 12000; p.turn(0); return; }
            if (!k.startsWith("t")) return; int s = k.charAt(1) - '0'; p.holdTill = System.currentTimeMillis() + 15000;
            if (s != p.sel || p.mode != 0) {
                // Switches immediately without the flip animation, resets the row scroll and
                // rebuilds for the new tab.
                p.sel = s; p.mode = 0; p.showMode(); p.styleTabs(); p.build(); NUi.tabSlide(p.hs, 1);
            }
        }
    }
    static final class Flip implements Runnable {
        final RocketPanel p; Flip(RocketPanel panel) { p = panel; }
        /**
         * The delay is read before Swap changes mode, so it uses the mode being left. After
         * flipping to the podium, the next check comes 6000 ms later; after flipping back, it
         * comes 4500 ms later. It always reposts while live, even when the hold blocked the turn.
         */
        @Override public void run() { if (!p.live) return; if (System.currentTimeMillis() >= p.holdTill) p.turn(p.mode == 0 ? 1 : 0); p.mainHandler.postDelayed(this, p.mode == 0 ? 6000 : 4500); }
    }
    /**
     * Restores the outgoing view's rotation and alpha so it is normal when shown again. It then
     * applies the new mode and flips the incoming view from −90° to 0 over 260 ms.
     */
    static final class Swap implements Runnable {
        final RocketPanel p; final int to; Swap(RocketPanel panel, int target) { p = panel; to = target; }
        @Override public void run() {
            View v = p.mode == 0 ? p.hs : p.pod;
            v.setRotationX(0); v.setAlpha(1); p.mode = to; p.showMode(); p.styleTabs();
            v = to == 0 ? p.hs : p.pod;
            v.setRotationX(-90); v.setAlpha(0); v.animate().rotationX(0).alpha(1).setDuration(260).start();
        }
    }
}
