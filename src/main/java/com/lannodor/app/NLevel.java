/*
 * Shows the player's level page as a sliding overlay built from the "lvp" object in the shell's
 * snapshot. open() resets state, slides the page in, starts syncs and binds the cached snapshot.
 * bind() rebuilds the body only when the lvp JSON text changes, and it runs build(), which lays
 * out the level card, the fifteen tier tiles and either the LvPriv section or the Coins reward
 * grid. Every endless animation goes into loops or pulses, so stopLoops() must run before each
 * rebuild and on hide. Reward rows wait in pendRows until reveal(), driven by scroll events and
 * posted runnables, animates them in as they enter the viewport.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Level page, driven by the `lvp` snapshot (LvPriv / LevelData): a level card (trophy + badge + EXP),
// a level badges grid, private benefits or Coins rewards.
public class NLevel extends FrameLayout {

    /**
     * Negative sizes passed to the layout params below follow these constants: -1 is MATCH_PARENT
     * and -2 is WRAP_CONTENT.
     */
    static final int BG = 0xFF06182A, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT, MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private final NativeShell sh; private final LinearLayout body; private final ScrollView scroll;
    /**
     * lastKey holds the lvp JSON text of the last build, and an empty key forces the next bind to
     * rebuild. fresh marks that the next build is the first since open(), which turns on the
     * entrance animations and the count-up.
     */
    private String lastKey = ""; private boolean fresh = true;
    /**
     * Only rows shown in the collapsed view on a first build are queued here. reveal() removes
     * each row once it has animated, so the list empties as the user scrolls.
     */
    private final ArrayList<View> pendRows = new ArrayList<>();  // reward rows waiting for their staged entrance
    // Infinite loops (trophy float/sway, claim pulse, stack float/sway) and border pulses,
    // cancelled on rebuild/close so no looping animation leaks.
    private final ArrayList<ObjectAnimator> loops = new ArrayList<>();
    /**
     * Current-tier border animators, kept apart from loops because they are ValueAnimators driving
     * a drawable and not ObjectAnimators on a view.
     */
    private final ArrayList<ValueAnimator> pulses = new ArrayList<>();
    // "View all" expanders: when false only the first level tiers / reward rows show.
    static boolean lvAll, rwAll;
    /**
     * Builds only the fixed frame: ambient glow, header and an empty scrolling body. All level
     * content is added later by build().
     */
    public NLevel(Context c, NativeShell shell) {
        // Being clickable makes this overlay consume touches, so taps don't fall through to the
        // views beneath it.
        super(c); sh = shell; setBackgroundColor(BG); setClickable(true);
        View ambient = new View(c);
        ambient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0D3A66, BG}));
        // The glow is a 420dp band pinned to the top (gravity 48 is Gravity.TOP) that fades from
        // blue into the page colour.
        addView(ambient, new FrameLayout.LayoutParams(-1, NUi.dp(420), 48));

        // Orientation 1 is vertical: the header sits above the scroll area.
        LinearLayout page = new LinearLayout(c); page.setOrientation(1);
        addView(page, new FrameLayout.LayoutParams(-1, -1));

        // --- Header (back + "Level") ---
        FrameLayout hdr = new FrameLayout(c);
        FrameLayout back = new FrameLayout(c);
        back.addView(new NRoomSet.Chev(c, true, -1, 2.4f),
                new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
        // Tap routes the tap through click() with A_BACK, which closes the page.
        back.setOnClickListener(new Tap(this, A_BACK, 0, null));
        hdr.addView(back, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        TextView ttl = NUi.tv(c, "Level", 19, 0xFFFFFFFF, true);
        hdr.addView(ttl, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        page.addView(hdr, new LinearLayout.LayoutParams(-1, NUi.dp(52)));

        scroll = new ScrollView(c); scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        body = new LinearLayout(c); body.setOrientation(1); body.setPadding(NUi.dp(14), 0, NUi.dp(14), NUi.dp(30));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // With height 0 and weight 1, the scroll view takes all the height left under the 52dp
        // header.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Each scroll change calls reveal(), which animates any pending reward row that has just
        // come into view.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new Scroll(this));
    }

    /**
     * Plain decimal text with no digit grouping: 12345 becomes "12345".
     */
    static String fmt(long n) { return String.valueOf(n); }

    /** Show the page (slides in). */
    void open() { fresh = true; lastKey = ""; stopLoops(); body.removeAllViews(); pendRows.clear(); scroll.scrollTo(0, 0); setVisibility(VISIBLE);
        // Starts one screen width to the right so the 260ms animation slides the page in from the
        // edge.
        setTranslationX(getResources().getDisplayMetrics().widthPixels);
        animate().translationX(0).setDuration(260).setInterpolator(new DecelerateInterpolator(2)).start();
        LevelData.open = true;
        // The page is first built from the already cached sh.snap. The LevelData sync and
        // LvPriv.load may later trigger rebinds through the shell and privReady().
        sh.refill();
        LevelData.sync(new NativeShell.Refill(sh));
        bind(sh.snap); LvPriv.load(this); }
    /** LvPriv loaded: re-bind to the live level data. */
    void privReady() { if (getVisibility() != VISIBLE) return; lastKey = ""; bind(sh.snap); }
    void privToast(String m) { sh.toast(m); }
    /** Claim a reward level via LevelData; only when the server ships rewards and a session exists. */
    void claim(int lv) {
        // The claim goes ahead only when lvp has srv == 1 and Api reports a session; otherwise it
        // returns without feedback. The player's current level from lvp is passed along with the
        // reward level.
        JSONObject l = sh.snap == null ? null : sh.snap.optJSONObject("lvp");
        if (l == null || l.optInt("srv") != 1 || !Api.hasSession()) return;
        LevelData.claim(lv, l.optInt("lv"), new Paid(this));
    }

    /**
     * Callback from LevelData through Paid. Both outcomes refill the shell so the Coins balance
     * and reward states reload. On failure it toasts the server message, or a generic one when the
     * message is null or empty.
     */
    void paid(int lv, boolean okp, boolean bypass, long cost, String err) {
        if (okp) {
            // Claimed: re-sync the Coins balance the claim just moved.
            sh.refill();
        } else {
            sh.toast(err == null || err.length() == 0 ? "Could not claim. Try again." : err);
            if (getVisibility() == VISIBLE) { lastKey = ""; bind(sh.snap); }
            sh.refill();
        }
    }
    /** Hide instantly (navigating off Level). Idempotent. */
    void hideNow() { if (getVisibility() != VISIBLE) return; animate().cancel(); setTranslationX(0); NUi.ghostOut(this); setVisibility(GONE); stopLoops(); LevelData.open = false; }
    void close() { hideNow(); sh.pageClosed("level"); }
    boolean onBack() { close(); return true; }
    /**
     * Cancels every stored loop and pulse and empties both lists. build() adds fresh ones each
     * time, so skipping this before a rebuild would leave old animators running on detached views.
     */
    private void stopLoops() { for (ObjectAnimator a : loops) a.cancel(); loops.clear(); for (ValueAnimator a : pulses) a.cancel(); pulses.clear(); }
    /** Start + keep a looping animation (reverse-repeating forever). */
    private void loop(View v, String prop, float from, float to, long dur, long delay) {
        // Each pass runs from `from` to `to` and then back again, forever. The start delay lets
        // callers offset the phase of several views.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, prop, from, to);
        a.setDuration(dur); a.setStartDelay(delay); a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE); a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start(); AnimLife.bind(a); loops.add(a);
    }

    /**
     * Action codes carried by Tap; arg is the reward level for A_CLAIM and is ignored otherwise.
     */
    static final int A_BACK = 0, A_HOW = 1, A_CLAIM = 2;
    /**
     * card is the view stored in Tap (the reward card for claims) and btn is the view actually
     * tapped. A claim disables the button right away so a second tap can't send a duplicate
     * request, then waits 650ms so the burst plays before claim() runs.
     */
    void click(int a, int arg, View card, View btn) {
        if (a == A_BACK) close();
        else if (a == A_HOW) sh.toast("Send gifts: every 4800 🪙 coins spent = 1 EXP");
        else if (a == A_CLAIM) { btn.setEnabled(false); if (card instanceof FrameLayout) burst((FrameLayout) card); postDelayed(new Claim(this, arg), 650); }
    }
    // Claim celebration: coins + stars fountain off the card centre, and the reward stack pops bigger.
    private void burst(FrameLayout card) {
        // Twelve particles, one per entry of em; the loop below reads em[i] for i from 0 to 11, so
        // the array length must stay at 12.
        Context c = getContext(); String[] em = {"🪙", "✨", "🪙", "⭐", "🪙", "✨", "🪙", "🪙", "⭐", "🪙", "✨", "🪙"};
        int w = card.getWidth(), h = card.getHeight();
        for (int i = 0; i < 12; i++) {
            final TextView p = NUi.tv(c, em[i], 15, 0xFFFFFFFF, false);
            card.addView(p, new FrameLayout.LayoutParams(-2, -2));
            // Each particle starts centred on the card, slightly below its middle (52% of the
            // height), offset by 9dp to roughly centre the glyph.
            p.setX(w / 2f - NUi.dp(9)); p.setY(h * 0.52f - NUi.dp(9));
            // The angles are evenly spaced 30° apart, so 12 particles form a full ring. The
            // distance is a random 40–74dp, and each particle also drifts 14dp upward.
            double ang = (i / 12d) * Math.PI * 2.0, dist = NUi.dp(40 + (float) (Math.random() * 34));
            p.setAlpha(1f);
            // Each particle spins randomly within ±180°, shrinks to 60% and fades out. Starts are
            // staggered by 18ms, so the last one begins at 198ms.
            p.animate().translationXBy((float) (Math.cos(ang) * dist)).translationYBy((float) (Math.sin(ang) * dist) - NUi.dp(14))
             .rotation((float) ((Math.random() - .5) * 360)).alpha(0f).scaleX(.6f).scaleY(.6f)
             .setStartDelay(i * 18L).setDuration(900).setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        // Finds the Stack that reward() tagged "stk" on this card. Cancelling first stops an
        // earlier pop from fighting this one.
        View stk = card.findViewWithTag("stk");            // reward pops out bigger
        if (stk != null) { stk.animate().cancel(); stk.setScaleX(1f); stk.setScaleY(1f);
            stk.animate().scaleX(1.25f).scaleY(1.25f).setDuration(240)
                .setInterpolator(new OvershootInterpolator(3f)).withLayer().start(); }
    }

    // Rebuild the level view from the lvp snapshot; keys on its content so it rebuilds
    // only when the level data actually changes.
    void bind(JSONObject snap) {
        // Without an lvp object the current page is left as it is.
        JSONObject l = snap == null ? null : snap.optJSONObject("lvp"); if (l == null) return;
        // The lvp JSON text is the change key: a snapshot refresh with identical level data never
        // rebuilds, so animations and scroll position stay put.
        String key = l.toString(); if (key.equals(lastKey)) return; lastKey = key;
        JSONObject me = snap.optJSONObject("me");
        // Only the first build after open() gets entrance animations; later rebuilds appear at
        // once.
        boolean first = fresh; fresh = false;
        // Read before removeAllViews, because clearing the body shrinks the content and would
        // clamp the scroll position.
        int scrollY = scroll.getScrollY();
        stopLoops(); body.removeAllViews(); pendRows.clear(); build(l, me, first);
        // A rebuild returns to the previous scroll spot and checks for visible rows on the next
        // frame. The first build waits 120ms so layout has given the rows real heights before
        // reveal() measures them.
        if (!first) { scroll.scrollTo(0, scrollY); post(new Reveal(this)); } else postDelayed(new Reveal(this), 120);
    }

    private void build(JSONObject l, JSONObject me, boolean first) {
        Context c = getContext();
        // The level is clamped to at least 1. A missing "max" defaults to 150, and only the top
        // tier's upper bound uses it.
        int lv = Math.max(1, l.optInt("lv", 1)); long xp = l.optLong("xp"), need = l.optLong("need");
        boolean maxed = l.optInt("maxed") == 1;
        int max = l.optInt("max", 150);

        // ---- 1) Level card + level badge ----
        LinearLayout card = new LinearLayout(c); card.setOrientation(0);
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF2A8FE0, 0xFF1A62B8});
        cb.setCornerRadius(NUi.dp(14)); card.setBackground(cb);
        card.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(14));
        LinearLayout nr = new LinearLayout(c); nr.setOrientation(1);
        LinearLayout nameRow = new LinearLayout(c); nameRow.setOrientation(0); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        NAvatar av = new NAvatar(c, 40, -1); av.set(new String[]{"@me"}, me == null ? "" : me.optString("emoji"), 7, -1);
        nameRow.addView(av, new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(40)));
        TextView name = NUi.tv(c, l.optString("name", me == null ? "" : me.optString("name")), 16, 0xFFFFFFFF, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, -2, 1); np.leftMargin = NUi.dp(8); nameRow.addView(name, np);
        nr.addView(nameRow, new LinearLayout.LayoutParams(-1, -2));
        // On the first build the chip starts at "0 / need" and the Count animator below counts it
        // up to xp over 1.1s. Later builds show xp directly.
        TextView chipTxt = chip(c, fmt(first ? 0 : xp) + " / " + fmt(need));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2); cp.topMargin = NUi.dp(10); nr.addView(chipTxt, cp);
        if (first && xp > 0) { ValueAnimator va = ValueAnimator.ofFloat(0, (float) xp); va.setDuration(1100);
            va.setInterpolator(new DecelerateInterpolator(1.5f));
            va.addUpdateListener(new Count(chipTxt, " / " + fmt(need)));
            va.start(); }
        LinearLayout barRow = new LinearLayout(c); barRow.setOrientation(0); barRow.setGravity(Gravity.CENTER_VERTICAL);
        // The bar's fill-in animation runs only on the first build; pct is clamped to 0–100 inside
        // Bar.set.
        Bar bar = new Bar(c); bar.set((float) l.optDouble("pct", 0), first);
        barRow.addView(bar, new LinearLayout.LayoutParams(0, NUi.dp(12), 1));
        // Labels the next level (lv + 1) at the end of the bar, or the current level once maxed.
        TextView lv2 = NUi.tv(c, "Lv." + (maxed ? lv : lv + 1), 15, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(-2, -2); b2.leftMargin = NUi.dp(8); barRow.addView(lv2, b2);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(-1, -2); brp.topMargin = NUi.dp(6); nr.addView(barRow, brp);
        // The remaining EXP is clamped at zero, so xp above need shows "Need 0" and not a negative
        // number.
        TextView sub = NUi.tv(c, maxed ? "Max level reached 🎉" :
            "Need " + fmt(Math.max(0, need - xp)) + " EXP to reach the next level", 12.5f, 0xE6FFFFFF, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = NUi.dp(6); nr.addView(sub, sp);
        // "How to upgrade?" chip: toasts the gift-coins to EXP conversion rule.
        TextView how = chip(c, "How to upgrade? \u2b06"); how.setOnClickListener(new Tap(this, A_HOW, 0, null));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2); hp.topMargin = NUi.dp(10); nr.addView(how, hp);
        card.addView(nr, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout rc = new LinearLayout(c); rc.setOrientation(1); rc.setGravity(Gravity.CENTER);
        TextView trophy = NUi.tv(c, "🏆", 54, -1, false);
        trophy.setShadowLayer(NUi.dp(6), 0, NUi.dp(4), 0x59000000);
        rc.addView(trophy);
        // loops: trophy float ~6dp + gentle sway (pivot near the bottom)
        trophy.setPivotY(NUi.dp(58) * .9f);
        loop(trophy, "translationY", 0, -NUi.dp(6), 1400, 0);
        loop(trophy, "rotation", -3, 3, 1400, 0);
        TextView badge = NUi.tv(c, "Lv." + lv, 17, 0xFF7A4A00, true);
        GradientDrawable bd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFE38A, 0xFFE6A52A});
        bd.setCornerRadius(NUi.dp(14)); badge.setBackground(bd); badge.setPadding(NUi.dp(12), NUi.dp(3), NUi.dp(12), NUi.dp(3));
        LinearLayout.LayoutParams bgp = new LinearLayout.LayoutParams(-2, -2); bgp.topMargin = NUi.dp(4); rc.addView(badge, bgp);
        // The right column is fixed at 104dp; the name column takes the rest through its weight of
        // 1.
        card.addView(rc, new LinearLayout.LayoutParams(NUi.dp(104), -1));
        LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(-1, -2); cardP.topMargin = NUi.dp(6);
        body.addView(card, cardP); if (first) enter(card, 0, 16, .92f, 500, false);

        // ---- 2) Level badges grid (15 tiers) ----
        body.addView(title(c, "Level"));
        // Index of the player's tier, compared to the loop index below to choose which tile gets
        // the highlight.
        int tier = NLv.tier(lv);
        // "View all": the last 9 tiers (levels 60 and up) hide until the expander opens.
        LinearLayout more = new LinearLayout(c); more.setOrientation(1);
        LinearLayout g = null;
        // Tiles go into rows of three. Tiles 0–5 (rows 0 and 1) go into body and tiles 6–14 go
        // into the collapsible `more` block. Only the first row gets no top gap.
        for (int i = 0; i < 15; i++) {
            int col = i % 3; if (col == 0) { g = grid(c, 9); (i < 6 ? body : more).addView(g, gridP(i == 0 ? 0 : 9)); }
            // Tier i covers levels i*10 to i*10+9, with the lower bound raised to 1 and the last
            // tier capped at max. Worked out: i=0 gives "Lv.1 ~ Lv.9", i=5 gives "Lv.50 ~ Lv.59",
            // and i=14 with the default max gives "Lv.140 ~ Lv.150".
            int a = i * 10, b = i == 14 ? max : i * 10 + 9, lo = Math.max(1, a);
            // A tier counts as unlocked once the player's level reaches its lowest level: at lv 50
            // tiers 0–5 are open.
            boolean open = lv >= lo;
            LinearLayout cl = new LinearLayout(c); cl.setOrientation(1); cl.setGravity(Gravity.CENTER_HORIZONTAL);
            GradientDrawable gd = new GradientDrawable(); gd.setColor(0x12FFFFFF); gd.setCornerRadius(NUi.dp(12));
            cl.setBackground(gd); cl.setClipToOutline(true);
            TextView range = NUi.tv(c, "Lv." + lo + " ~ Lv." + b, 11.5f, -1, false); range.setGravity(Gravity.CENTER);
            range.setBackgroundColor(0x1AFFFFFF); range.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
            cl.addView(range, new LinearLayout.LayoutParams(-1, -2));
            FrameLayout disp = new FrameLayout(c);
            disp.setPadding(0, NUi.dp(12), 0, NUi.dp(12));
            // Tiers where NLv.tier(lo) is 11 or higher draw at 23 instead of 28.
            NLv bd2 = new NLv(c, lo, NLv.tier(lo) >= 11 ? 23f : 28f);
            if (!open) bd2.setAlpha(0.92f);
            disp.addView(bd2, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            cl.addView(disp, new LinearLayout.LayoutParams(-1, -2));
            TextView tag = NUi.tv(c, open ? "Unlocked" : "🔒", 13, open ? 0xFF4AE08A : 0xFFFFFFFF, true);
            tag.setGravity(Gravity.CENTER); tag.setBackgroundColor(0x14FFFFFF); tag.setPadding(0, NUi.dp(7), 0, NUi.dp(7));
            cl.addView(tag, new LinearLayout.LayoutParams(-1, -2));
            if (i == tier) {   // current tier: pulsing border + gentle scale
                gd.setStroke(NUi.dp(1.5f), 0xFFFFD24D);
                // The border alpha animates between 255 and 90 through Pulse. The scale loops
                // below share its 1s period and 1s delay, so the border and the 3.5% grow move
                // together.
                ValueAnimator gp = ValueAnimator.ofFloat(1, 0); gp.setDuration(1000); gp.setStartDelay(1000);
                gp.setRepeatCount(ValueAnimator.INFINITE); gp.setRepeatMode(ValueAnimator.REVERSE);
                gp.addUpdateListener(new Pulse(gd, NUi.dp(1.5f)));
                gp.start(); pulses.add(gp);
                ObjectAnimator ls = ObjectAnimator.ofFloat(cl, "scaleX", 1f, 1.035f);
                ls.setDuration(1000); ls.setStartDelay(1000); ls.setRepeatCount(ValueAnimator.INFINITE); ls.setRepeatMode(ValueAnimator.REVERSE); ls.start(); loops.add(ls);
                ObjectAnimator ls2 = ObjectAnimator.ofFloat(cl, "scaleY", 1f, 1.035f);
                ls2.setDuration(1000); ls2.setStartDelay(1000); ls2.setRepeatCount(ValueAnimator.INFINITE); ls2.setRepeatMode(ValueAnimator.REVERSE); ls2.start(); loops.add(ls2);
            }
            g.addView(cl, cellP(col));
            // First-build tiles enter staggered by 60ms after a 150ms lead, so the last of the 15
            // starts at 990ms.
            if (first) enter(cl, 150 + i * 60, 16, .92f, 550, false);
        }
        // lvAll is static, so the expanded or collapsed choice survives rebuilds, reopening and
        // new instances of this page.
        more.setVisibility(lvAll ? View.VISIBLE : View.GONE);
        body.addView(more, new LinearLayout.LayoutParams(-1, -2));
        TextView expand = NUi.tv(c, lvAll ? "Show less  ▴" : "View all levels  ▾", 13.5f, 0xFFFFD24D, true);
        expand.setGravity(Gravity.CENTER); expand.setPadding(NUi.dp(18), NUi.dp(9), NUi.dp(18), NUi.dp(9));
        GradientDrawable eb = new GradientDrawable(); eb.setColor(0x14FFFFFF); eb.setCornerRadius(NUi.dp(18));
        eb.setStroke(NUi.dp(1), 0x66FFD24D); expand.setBackground(eb);
        expand.setOnClickListener(new LvMore(more, expand));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2); ep.gravity = Gravity.CENTER_HORIZONTAL; ep.topMargin = NUi.dp(12);
        body.addView(expand, ep);

        // ---- 3) Private Benefits (in-level module) ----
        if (LvPriv.data != null) {
            // Passes the raw lvp level, not the clamped lv, unless the key is missing.
            LvPriv.build(this, c, body, l.optInt("lv", lv));
        } else {
            // ---- 4) Coins reward (module) ----
            body.addView(title(c, "Coins Reward"));
            JSONArray rw = l.optJSONArray("rw"); int n = rw == null ? 0 : rw.length();
            // Each reward is {n, st, ...}; "ready" = claimable now, "done" = already claimed,
            // anything else is locked. The collapsed view shows the first two rows (6) plus every row
            // up to the last "ready" reward, so a pending reward is never hidden behind "View all".
            TextView meta = NUi.tv(c, l.optInt("done") + " / " + n + " claimed", 12, 0xB3FFFFFF, false);
            meta.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cmp = new LinearLayout.LayoutParams(-1, -2); cmp.topMargin = -NUi.dp(6); cmp.bottomMargin = NUi.dp(12);
            body.addView(meta, cmp);
            // The collapsed view shows at least two rows (6 cards) and extends to the end of the
            // row that holds the last "ready" reward. A ready item at index 7 gives (7/3+1)*3 = 9,
            // so three rows show.
            int init = 6; for (int i = 0; i < n; i++) { JSONObject it = rw.optJSONObject(i);
                if (it != null && "ready".equals(it.optString("st"))) init = Math.max(init, (i / 3 + 1) * 3); }
            LinearLayout more2 = new LinearLayout(c); more2.setOrientation(1);
            LinearLayout rg = null;
            // The column comes from the index even when an entry is null, so a null entry leaves
            // its slot empty and doesn't shift the cards after it.
            for (int i = 0; i < n; i++) { JSONObject it = rw.optJSONObject(i); int ci = i % 3;
                // Rows inside the collapsed range go into body and, on a first build, into
                // pendRows for the scroll reveal. Later rows go into the hidden more2 block and
                // are never queued, so they show without animation when expanded.
                if (ci == 0) { rg = grid(c, 10); if (i < init) { body.addView(rg, gridP(i == 0 ? 0 : 10)); if (first) pendRows.add(rg); }
                    else more2.addView(rg, gridP(10)); }
                if (it == null) continue;
                // Only queued rows start hidden through reward(..., animate), which matches the
                // queueing rule exactly, so no card stays invisible.
                rg.addView(reward(c, it, i, first && i < init), cellP(ci)); }
            // The expander is added only when some rows were left out of the collapsed view.
            if (n > init) {
                more2.setVisibility(rwAll ? View.VISIBLE : View.GONE);
                body.addView(more2, new LinearLayout.LayoutParams(-1, -2));
                TextView exp2 = NUi.tv(c, rwAll ? "Show less  ▴" : "View all rewards  ▾", 13.5f, 0xFFFFD24D, true);
                exp2.setGravity(Gravity.CENTER); exp2.setPadding(NUi.dp(18), NUi.dp(9), NUi.dp(18), NUi.dp(9));
                GradientDrawable eb2 = new GradientDrawable(); eb2.setColor(0x14FFFFFF); eb2.setCornerRadius(NUi.dp(18));
                eb2.setStroke(NUi.dp(1), 0x66FFD24D); exp2.setBackground(eb2);
                exp2.setOnClickListener(new RwMore(more2, exp2));
                LinearLayout.LayoutParams ep2 = new LinearLayout.LayoutParams(-2, -2); ep2.gravity = Gravity.CENTER_HORIZONTAL; ep2.topMargin = NUi.dp(12); ep2.bottomMargin = NUi.dp(16);
                body.addView(exp2, ep2);
            }
        }
    }

    /**
     * Builds one reward card. Status "done" shows the unlocked text from "d", "ready" shows a
     * pulsing Claim button and a Shine overlay, and any other or missing status is treated as
     * locked.
     */
    private View reward(Context c, JSONObject it, int idx, boolean animate) {
        int lvn = it.optInt("n"); String st = it.optString("st", "locked");
        boolean done = st.equals("done"), ready = st.equals("ready"), locked = !(done || ready);
        FrameLayout card = new FrameLayout(c); GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF12253D, 0xFF0B1626});
        bg.setCornerRadius(NUi.dp(12)); bg.setStroke(NUi.dp(1), 0x2478B4FF); card.setBackground(bg); card.setClipToOutline(true);
        LinearLayout col = new LinearLayout(c); col.setOrientation(1); col.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // coin pill at top
        LinearLayout pill = new LinearLayout(c); pill.setOrientation(0); pill.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF0603A, 0xFFC8301A});
        pbg.setCornerRadius(NUi.dp(14)); pbg.setStroke(NUi.dp(1), 0x8CFFC8A0); pill.setBackground(pbg);
        pill.setPadding(NUi.dp(4), NUi.dp(3), NUi.dp(9), NUi.dp(3));
        View coin = new View(c); GradientDrawable cg = new GradientDrawable(); cg.setShape(GradientDrawable.OVAL);
        // gold radial coin with a thin outline
        cg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        cg.setColors(new int[]{0xFFFFF3A0, 0xFFFFC928, 0xFFD98200});
        cg.setGradientCenter(0.35f, 0.3f); cg.setGradientRadius(NUi.dp(10));
        cg.setStroke(NUi.dp(1), 0xFFB96A00);
        // The coin drawable is passed through NUi.coinBg before it is used as the background.
        coin.setBackground(NUi.coinBg(c, cg)); pill.addView(coin, new LinearLayout.LayoutParams(NUi.dp(15), NUi.dp(15)));
        TextView pname = NUi.tv(c, it.optString("r"), 12, 0xFFFFFFFF, true); pname.setSingleLine(true);
        LinearLayout.LayoutParams pnp = new LinearLayout.LayoutParams(-2, -2); pnp.leftMargin = NUi.dp(4); pill.addView(pname, pnp);
        // locked: the pill is only dimmed, not colour-filtered like the stack
        if (locked) pill.setAlpha(0.8f); else pill.setElevation(NUi.dp(3));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2); pp.topMargin = NUi.dp(30); col.addView(pill, pp);

        // coin stack, drawn by Stack (desaturated and darkened when locked)
        Stack stk = new Stack(c, locked);
        // This tag lets burst() find the stack on the card it was given.
        stk.setTag("stk");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(NUi.dp(84), NUi.dp(80));
        sp.topMargin = -NUi.dp(2); col.addView(stk, sp);
        // unlocked stacks float ~5dp + sway, phase-shifted by index; cancelled on rebuild via stopLoops
        if (!locked) {
            // Offsets each unlocked card's float by 350ms per index, wrapped at 3s so the delay
            // stays under 3000ms: index 9 gives 3150 % 3000 = 150ms.
            long dly = idx * 350L % 3000;
            loop(stk, "translationY", 0, -NUi.dp(5), 1500, dly);
            loop(stk, "rotation", -2, 2, 1500, dly);
        }

        // bottom state band
        FrameLayout bot = new FrameLayout(c); bot.setBackgroundColor(0x12FFFFFF); bot.setMinimumHeight(NUi.dp(44));
        bot.setPadding(NUi.dp(2), NUi.dp(4), NUi.dp(2), NUi.dp(4));
        if (done) {
            TextView s = NUi.tv(c, "Unlocked:\n" + it.optString("d", ""), 12, 0xFF9BE8BD, true); s.setGravity(Gravity.CENTER); s.setLineSpacing(0, 1.15f);
            bot.addView(s, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        } else if (ready) {
            TextView s = NUi.tv(c, "Claim", 13, 0xFF5A3300, true); s.setGravity(Gravity.CENTER);
            GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFB020, 0xFFFFE27A});
            cb.setCornerRadius(NUi.dp(16)); s.setBackground(cb); s.setPadding(NUi.dp(20), NUi.dp(6), NUi.dp(20), NUi.dp(6));
            // Tap carries the reward level n and this card, so click() can burst on the card and
            // claim the right level.
            s.setElevation(NUi.dp(4)); s.setOnClickListener(new Tap(this, A_CLAIM, lvn, card)); bot.addView(s, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            loop(s, "scaleX", 1, 1.07f, 650, 0); loop(s, "scaleY", 1, 1.07f, 650, 0); // pulse
        } else {
            TextView s = NUi.tv(c, "🔒", 13, -1, false); s.setGravity(Gravity.CENTER);
            GradientDrawable cb2 = new GradientDrawable(); cb2.setColor(0x1AFFFFFF); cb2.setCornerRadius(NUi.dp(14)); cb2.setStroke(NUi.dp(1), 0x24FFFFFF);
            s.setBackground(cb2); bot.addView(s, new FrameLayout.LayoutParams(NUi.dp(64), NUi.dp(24), Gravity.CENTER));
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = NUi.dp(2); col.addView(bot, bp);

        // level pill on the top-left corner
        TextView corner = NUi.tv(c, "Lv." + lvn, 12, 0xFFD8F4FF, true);
        GradientDrawable theme = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF0D5A6A, 0xFF0F3F55});
        // The radii array is x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top-left and bottom-right corners are rounded.
        float cr = NUi.dp(12); theme.setCornerRadii(new float[]{cr, cr, 0, 0, cr, cr, 0, 0});
        corner.setBackground(theme); corner.setPadding(NUi.dp(9), NUi.dp(3), NUi.dp(14), NUi.dp(3));
        card.addView(corner, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));
        // Shine fills the whole card and is added last, so it draws on top of every other child.
        if (ready) { Shine sh = new Shine(c); card.addView(sh, new FrameLayout.LayoutParams(-1, -1)); }  // light sweep + pulsing gold rim
        // These start values are the ones reveal() passes to enter() (26dp down, 0.9 scale), so
        // the card doesn't jump when its entrance begins.
        if (animate) { card.setAlpha(0f); card.setTranslationY(NUi.dp(26)); card.setScaleX(.9f); card.setScaleY(.9f); }
        return card;
    }
    /** As each pending reward row scrolls into view, stagger its cards in upward/scale. */
    void reveal() {
        // Runs on every scroll change, so it returns early once every queued row has been shown.
        if (pendRows.isEmpty()) return;
        // Rows are positioned within body, the scroll view's only child starting at its top, so
        // scrollY plus the viewport height is the bottom edge of the visible area in the same
        // coordinates.
        int bottom = scroll.getScrollY() + scroll.getHeight();
        // Iterates backwards so remove(i) doesn't shift rows that have not been checked yet.
        for (int i = pendRows.size() - 1; i >= 0; i--) {
            View row = pendRows.get(i);
            // A row is skipped while it has no height yet (not laid out) or while less than 12% of
            // it has crossed the bottom edge. Skipped rows stay queued for the next scroll.
            if (row.getHeight() == 0 || row.getTop() + row.getHeight() * 0.12f >= bottom) continue;
            pendRows.remove(i);
            ViewGroup g = (ViewGroup) row;
            for (int c = 0; c < g.getChildCount(); c++)
                enter(g.getChildAt(c), c * 90, 26, .9f, 600, true);
        }
    }
    /**
     * Snaps the view to its start state and then animates it to rest. Spring mode overshoots,
     * which gives the reward cards a bounce; otherwise it decelerates smoothly.
     */
    private void enter(View v, long delay, float up, float from, long dur, boolean spring) {
        v.setAlpha(0f); v.setTranslationY(NUi.dp(up)); v.setScaleX(from); v.setScaleY(from);
        v.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(dur)
         .setInterpolator(spring ? new OvershootInterpolator(1.6f) : new DecelerateInterpolator(2)).start();
    }

    /** Small rounded gold-text label. */
    private TextView chip(Context c, String t) {
        TextView v = NUi.tv(c, t, 12.5f, 0xFFFFD24D, true);
        v.setBackground(NUi.rect(0x8C06182A, 12)); v.setPadding(NUi.dp(10), NUi.dp(3), NUi.dp(10), NUi.dp(3)); return v;
    }
    private TextView title(Context c, String t) {
        TextView v = NUi.tv(c, t, 19, -1, true); v.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = NUi.dp(22); p.bottomMargin = NUi.dp(12);
        v.setLayoutParams(p); return v;
    }
    /**
     * A horizontal row that stores its gap in the tag. The top gap itself is applied through
     * gridP.
     */
    private LinearLayout grid(Context c, int gapDp) { LinearLayout r = new LinearLayout(c); r.setOrientation(0); r.setTag(gapDp); return r; }
    private LinearLayout.LayoutParams gridP(int gapDp) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = NUi.dp(gapDp); return p; }
    /**
     * Zero width with weight 1 splits a row into equal columns. Columns after the first get a 9dp
     * left gap, and the -1 height keeps cells in a row equally tall.
     */
    private LinearLayout.LayoutParams cellP(int col) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1); if (col > 0) p.leftMargin = NUi.dp(9); return p; }

    /** Coins-reward coin stack: four coin discs under a big starred coin, in a 100x96 box;
     *  desaturated and darkened when locked. */
    static class Stack extends View {
        /**
         * Every coordinate in this view uses a 100x96 design box, which onDraw scales to fit.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF r = new RectF();
        final Path star = new Path(), hi = new Path();
        Stack(Context c, boolean locked) { super(c);
            // Ten x,y pairs for the star's outer and inner points around the big coin's centre
            // (36,52). The path joins them in order and closes it.
            float[] st = {36,38, 40.2f,46.6f, 49.7f,48.0f, 42.8f,54.7f, 44.4f,64.2f, 36,59.7f, 27.5f,64.2f, 29.2f,54.7f, 22.3f,48.0f, 31.8f,46.6f};
            star.moveTo(st[0], st[1]); for (int i = 2; i < st.length; i += 2) star.lineTo(st[i], st[i + 1]); star.close();
            hi.moveTo(18, 40); hi.quadTo(22, 30, 32, 28);
            // Locked stacks drop to 45% saturation and then to 70% brightness. The filter sits on
            // the view's hardware layer paint, so it applies to everything onDraw draws.
            if (locked) { ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0.45f);
                ColorMatrix s = new ColorMatrix(); s.setScale(.7f, .7f, .7f, 1f); cm.postConcat(s);
                Paint lp = new Paint(); lp.setColorFilter(new ColorMatrixColorFilter(cm)); setLayerType(LAYER_TYPE_HARDWARE, lp); } }
        @Override protected void onDraw(Canvas c) {
            // Uniform scale to fit the design box, centred on the free axis. In an 84x80dp view
            // that is min(0.84, 0.833) = 0.833 scale units.
            float s = Math.min(getWidth() / 100f, (getHeight()) / 96f);
            c.save(); c.translate((getWidth() - 100f * s) / 2f, (getHeight() - 96f * s) / 2f); c.scale(s, s);
            p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0x40000000);
            // A soft shadow ellipse under the stack, drawn first so the coins cover it.
            r.set(30, 84, 88, 94); c.drawOval(r, p);
            // Four coins drawn from the bottom up, at y = 76, 65, 54 and 43. Each later coin
            // covers the top of the one below, which gives the stacked look.
            for (int i = 0; i < 4; i++) { float y = 76 - i * 11;
                p.setStyle(Paint.Style.FILL);                   // rim slab
                p.setShader(new LinearGradient(30, 0, 86, 0, new int[]{0xFFB86A00, 0xFFFFD24D, 0xFFB86A00}, null, Shader.TileMode.CLAMP));
                // The rim is the lower half of a shifted oval plus a rectangle, so the coin looks
                // thick under its face oval.
                r.set(30, y - 1, 86, y + 19); c.drawOval(r, p);
                c.drawRect(30, y, 86, y + 9, p);
                p.setShader(new LinearGradient(0, y - 10, 0, y + 10,
                    new int[]{0xFFFFF3A0, 0xFFFFC928, 0xFFE08A00}, null, Shader.TileMode.CLAMP));
                r.set(30, y - 10, 86, y + 10); c.drawOval(r, p);
                p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f);   // outer rim
                p.setColor(0xFFC97A00);
                r.set(30, y - 10, 86, y + 10); c.drawOval(r, p);
                p.setStrokeWidth(1.2f); p.setColor(0xFFE39A10); r.set(38, y - 6.5f, 78, y + 6.5f);
                c.drawOval(r, p); }
            p.setStyle(Paint.Style.FILL);                       // the big coin in front
            // The radial highlight is offset up and to the left of the centre (36,52), so the big
            // coin looks lit from the top left.
            p.setShader(new RadialGradient(26, 43.6f, 44.8f,
                new int[]{0xFFFFF7B8, 0xFFFFC928, 0xFFD98200}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
            c.drawCircle(36, 52, 28, p);
            p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setColor(0xFFB96A00);
            c.drawCircle(36, 52, 28, p);
            p.setStrokeWidth(2.2f); p.setColor(0xFFD58A08); c.drawCircle(36, 52, 21.5f, p);
            p.setStyle(Paint.Style.FILL); p.setColor(0xFF2357BC); c.drawPath(star, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f); p.setColor(0xFFC97A00);
            p.setStrokeJoin(Paint.Join.ROUND); c.drawPath(star, p);
            // The highlight stroke is the quad curve built in the constructor, drawn last so it
            // sits over the star.
            p.setStrokeWidth(3f); p.setStrokeCap(Paint.Cap.ROUND); p.setColor(0xCCFFFBD0); c.drawPath(hi, p);
            c.restore(); } }

    /** EXP progress bar: the fill grows in over 1.2s (when animated), then a shine sweeps across it. */
    static class Bar extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF r = new RectF();
        float pct = 0; long t0; boolean anim = true;
        Bar(Context c) { super(c); }
        /**
         * pct is clamped to 0–100 and the animation clock restarts, so every set() replays the
         * growth when anim is true.
         */
        void set(float pct, boolean anim) { this.pct = Math.max(0, Math.min(100, pct)); this.anim = anim;
            t0 = SystemClock.uptimeMillis(); invalidate(); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), cr = h / 2f;
            long elapsed = SystemClock.uptimeMillis() - t0;
            // Cubic ease-out over 1.2s: at 600ms k = 0.5, so the fill is at 1 - 0.125 = 87.5% of
            // its target. With anim false, k is 0 and the fill is complete at once.
            float k = 1f - (anim ? Math.min(1f, elapsed / 1200f) : 1f), grow = 1f - k * k * k;
            p.setShader(null); p.setColor(0x9906182A); r.set(0, 0, w, h); c.drawRoundRect(r, cr, cr, p);
            // The fill width is the bar width times pct, scaled by the growth factor.
            float fw = w * pct / 100f * grow;
            // Fills of 1px or less are skipped.
            if (fw > 1) { r.set(0, 0, fw, h);
                p.setShader(new LinearGradient(0, 0, Math.max(fw, 1), 0, 0xFF17C3F0, 0xFF4AE0FF, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, cr, cr, p);
                // The shine repeats every 1.8s, timed from 1.2s after set(). Before then elapsed -
                // 1200 is negative, so Java's % gives a negative phase and the band is placed off
                // to the left.
                if (grow >= 1) { float ph = ((elapsed - 1200) % 1800) / 1800f, bw = fw * 0.4f;
                    // The band is 40% of the fill wide and moves from -0.4 to 1.3 of the fill
                    // width, starting and ending fully outside the fill.
                    float sx = -bw + ph * (1.7f * fw);
                    c.save(); c.clipRect(0, 0, fw, h);   // clip to the fill so the shine never escapes it
                    p.setShader(new LinearGradient(sx, 0, sx + bw, 0, new int[]{0x00FFFFFF, 0xB3FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    c.drawRect(sx, 0, sx + bw, h, p); c.restore(); }
                p.setShader(null); }
            // Redraws about every 33ms (about 30fps) while shown. Once hidden it stops asking for
            // redraws until something invalidates it again.
            if (isShown()) postInvalidateDelayed(33); }
    }

    /**
     * Writes the animated float, cut to a whole number, followed by a fixed suffix, so the text
     * reads "n / need" while it counts up.
     */
    static class Count implements ValueAnimator.AnimatorUpdateListener { final TextView t; final String sfx;
        Count(TextView t, String sfx) { this.t = t; this.sfx = sfx; }
        @Override public void onAnimationUpdate(ValueAnimator a) { t.setText(fmt(((Number) a.getAnimatedValue()).longValue()) + sfx); } }
    /**
     * Fixed arguments for click(): action a, argument t and view v; the tapped view is passed as
     * the button.
     */
    static class Tap implements View.OnClickListener { final NLevel n; final int a, t; final View v;
        Tap(NLevel n, int a, int t, View v) { this.n = n; this.a = a; this.t = t; this.v = v; }
        @Override public void onClick(View u) { n.click(a, t, v, u); } }
    static class Scroll implements ViewTreeObserver.OnScrollChangedListener { final NLevel n; Scroll(NLevel n) { this.n = n; }
        @Override public void onScrollChanged() { n.reveal(); } }
    static class Reveal implements Runnable { final NLevel n; Reveal(NLevel n) { this.n = n; }
        @Override public void run() { n.reveal(); } }
    /**
     * Posted 650ms after a claim tap, so the request goes out after the burst has started.
     */
    static class Claim implements Runnable { final NLevel n; final int lv; Claim(NLevel n, int lv) { this.n = n; this.lv = lv; }
        @Override public void run() { n.claim(lv); } }
    /**
     * Forwards LevelData's claim result to paid() on this page.
     */
    static class Paid implements LevelData.ClaimDone { final NLevel n; Paid(NLevel n) { this.n = n; }
        @Override public void done(int lv, boolean ok, boolean bypass, long coins, String err) { n.paid(lv, ok, bypass, coins, err); } }
    /** Overlay for a ready reward card: a diagonal light sweep (first 60% of every 2.6s) clipped to
     *  the rounded card, plus a gold rim pulsing over 1.8s. */
    static class Shine extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF r = new RectF();
        final Path clip = new Path();
        Shine(Context c) { super(c); }
        /**
         * Draws the overlay again on every frame it asks for, from the current uptime clock, so
         * the sweep and the pulse need no animator objects that stopLoops would have to cancel.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), rad = NUi.dp(12);
            long now = SystemClock.uptimeMillis();
            // A raised cosine: 0 at the start of each 1.8s cycle, 1 at 0.9s, and back to 0.
            float pulse = (float) (0.5 - 0.5 * Math.cos(((now % 1800) / 1800f) * Math.PI * 2));   // 0..1..0, 1.8s cycle
            r.set(0, 0, w, h); clip.reset(); clip.addRoundRect(r, rad, rad, Path.Direction.CW);
            c.save(); c.clipPath(clip);
            float ph = (now % 2600) / 2600f;                      // sweep pass then rest (2.6s cycle)
            // The sweep takes the first 1.56s of each 2.6s cycle; for the last 1.04s nothing is
            // drawn inside the clip.
            if (ph < 0.6f) {
                c.skew(-0.32f, 0f);                               // diagonal sweep
                // skew(-0.32, 0) moves each point left by 0.32×y, which is 0.32×h/2 at mid-height.
                // Adding that back centres the band's path. The band travels from -0.6w to +1.0w,
                // so it enters and leaves the card fully.
                float bw = w * 0.45f, sx = 0.32f * h / 2f + (-w * 0.6f + (ph / 0.6f) * (w * 1.6f));
                p.setStyle(Paint.Style.FILL);
                p.setShader(new LinearGradient(sx, 0, sx + bw, 0, new int[]{0x00FFFFFF, 0x47FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                c.drawRect(sx, 0, sx + bw, h, p); p.setShader(null);
            }
            c.restore();
            // pulsing gold rim: a stroked rounded border brightening/widening
            p.setStyle(Paint.Style.STROKE);
            // The rim widens from 1.2dp to 2.8dp and its alpha rises from 150 to 255 as pulse goes
            // from 0 to 1.
            p.setStrokeWidth(NUi.dp(1.2f) + NUi.dp(1.6f) * pulse);
            int a = 150 + (int) (105 * pulse);
            p.setColor((a << 24) | 0xFFD24D);
            // Insets by half the stroke so the whole line stays inside the view bounds and isn't
            // cut off at the edges.
            r.inset(p.getStrokeWidth() / 2f, p.getStrokeWidth() / 2f);
            c.drawRoundRect(r, rad, rad, p);
            if (isShown()) postInvalidateDelayed(33);
        } }
    static class Pulse implements ValueAnimator.AnimatorUpdateListener { final GradientDrawable gd; final int w;
        Pulse(GradientDrawable gd, int w) { this.gd = gd; this.w = w; }
        @Override public void onAnimationUpdate(ValueAnimator a) { float t = (Float) a.getAnimatedValue();
            // Maps the animated value 0–1 to a border alpha of 90–255 and keeps the gold colour
            // and width; this runs the current-tier tile's border pulse.
            gd.setStroke(w, (0xFFD24D) | (((int) (90 + 165 * t)) << 24)); } }

    /** "View all levels"/"Show less" expander tap: flips the shared view-all flag, shows/hides
     *  the tail tiers and relabels the button. */
    static class LvMore implements View.OnClickListener { final View more; final TextView t;
        LvMore(View more, TextView t) { this.more = more; this.t = t; }
        /**
         * Changes the shared static flag, so the choice also applies to the next build.
         */
        @Override public void onClick(View v) { lvAll = !lvAll;
            more.setVisibility(lvAll ? View.VISIBLE : View.GONE);
            t.setText(lvAll ? "Show less  ▴" : "View all levels  ▾"); } }
    static class RwMore implements View.OnClickListener { final View more; final TextView t;
        RwMore(View more, TextView t) { this.more = more; this.t = t; }
        /**
         * Same as LvMore but for the reward rows, using its own rwAll flag.
         */
        @Override public void onClick(View v) { rwAll = !rwAll;
            more.setVisibility(rwAll ? View.VISIBLE : View.GONE);
            t.setText(rwAll ? "Show less  ▴" : "View all rewards  ▾"); } }
}
