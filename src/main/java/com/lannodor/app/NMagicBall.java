/*
 * Builds and runs a full-screen Magic Ball panel from a JSON snapshot: a header, a coin summary
 * card, an animated orb, a hint banner and a card of task rows. open() shows the panel and passes
 * data to bind(), which skips a snapshot whose string form matches the last one and otherwise has
 * draw() rebuild the whole scroll body. Every clickable view carries a Tap holding an op and an
 * argument. act() handles close, help, closepop and noop locally and forwards every other op to
 * MbCtl.act. Looping animators for the current body are kept in anims so a rebuild or close() can
 * cancel them, while the popup lives in modal, stacked above everything else.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Magic Ball screen: a server-driven task list and coin ball.
 * Only the clicks go back, through MbCtl.
 */
public class NMagicBall extends FrameLayout {
    /**
     * Short aliases for the layout size constants, used in every LayoutParams built below.
     */
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Serves as the Context for every view built here, and its insTop pushes the header below the
     * top inset.
     */
    private final MainActivity act;
    private final ScrollView scroll;
    private final LinearLayout body;
    /**
     * Looping pulse animators for the views currently in body, which draw() and stopAnims() cancel
     * before those views are dropped.
     */
    private final ArrayList<ObjectAnimator> anims = new ArrayList<>();
    private SparkleBg sparkleBg;
    private ChestOrbView chestOrb;
    /**
     * The dim overlay of the rules popup while it is shown, else null, so back handling and
     * closePopup() know whether it is on screen.
     */
    private FrameLayout modal;
    /**
     * String form of the last snapshot drawn, which lets bind() skip identical updates; clearing
     * it forces the next bind to redraw.
     */
    private String lastKey = "";

    public NMagicBall(MainActivity a) {
        super(a);
        act = a;
        // body background: dark purple to violet gradient.
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1F084A, 0xFF3A1280, 0xFF4B18A6}));

        // sparkle particles (stars and coin emojis floating up).
        sparkleBg = new SparkleBg(a);
        // Added before the scroll view so the particles are drawn underneath the scrolling
        // content.
        addView(sparkleBg, new LayoutParams(MATCH, MATCH));

        scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        // Height is WRAP so the body grows with its rows and the ScrollView can scroll it.
        scroll.addView(body, new LayoutParams(MATCH, WRAP));
        addView(scroll, new LayoutParams(MATCH, MATCH));
    }

    /**
     * Runs the entrance only on the hidden-to-visible step, so later calls while the panel is open
     * just rebind data.
     */
    public void open(JSONObject mb) {
        if (getVisibility() != View.VISIBLE) {
            // close() stopped the orb and the row pulses, so the cached key is cleared to make the
            // next bind rebuild the body with fresh animators even if the data is unchanged.
            lastKey = "";
            setVisibility(View.VISIBLE);
            setAlpha(0f);
            setTranslationY(NUi.dp(80));
            // Slides up 80dp while fading in over 220ms, easing out.
            animate().alpha(1f).translationY(0f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
            // The sparkle layer is restarted only here, because draw() never touches it.
            sparkleBg.start();
        }
        if (mb != null) bind(mb);
    }

    /**
     * Cancels animators and removes the popup before hiding, so nothing keeps running on a hidden
     * panel.
     */
    public void close() { stopAnims(); closePopup(); setVisibility(View.GONE); }

    /**
     * Returns false while hidden so the caller can handle back itself. An open popup is closed
     * first, and only a second back press closes the whole panel.
     */
    public boolean onBack() {
        if (getVisibility() != View.VISIBLE) return false;
        if (modal != null) { closePopup(); return true; }
        act("close", "");
        return true;
    }

    private void stopAnims() {
        for (int i = 0; i < anims.size(); i++) anims.get(i).cancel();
        anims.clear();
        if (sparkleBg != null) sparkleBg.stop();
        if (chestOrb != null) { chestOrb.stop(); chestOrb = null; }
    }

    /**
     * The Tap listeners all land here. Local ops never reach MbCtl, and a null argument is sent on
     * as an empty string.
     */
    void act(String op, String arg) {
        if ("noop".equals(op)) return;
        if ("close".equals(op)) { close(); MbCtl.close(); return; }
        if ("help".equals(op)) { showRules(); return; }
        if ("closepop".equals(op)) { closePopup(); return; }
        MbCtl.act(op, arg == null ? "" : arg);
    }

    // ===================== data =====================

    public void bind(JSONObject mb) {
        if (mb == null) return;
        // The whole JSON text serves as the change key, so any field difference leads to a full
        // rebuild.
        String key = mb.toString();
        if (key.equals(lastKey)) return;
        lastKey = key;
        draw(act, mb);
    }

    private void draw(Context x, JSONObject mb) {
        // Row pulses belong to views about to be removed, so they are cancelled before
        // removeAllViews rather than left looping.
        for (int i = 0; i < anims.size(); i++) anims.get(i).cancel();
        anims.clear();
        // The current scroll offset is kept so a rebuild does not jump the user back to the top.
        int sy = scroll.getScrollY();
        body.removeAllViews();

        // A negative inset is clamped to zero, then 8dp is added. For example, an inset of 24px
        // gives 24px plus dp(8).
        int padTop = Math.max(0, act.insTop) + NUi.dp(8);

        // === header: back button, Magic Ball title, "?" ===
        LinearLayout hdr = new LinearLayout(x);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        hdr.setPadding(NUi.dp(10), padTop, NUi.dp(12), NUi.dp(6));

        FrameLayout back = new FrameLayout(x);
        back.addView(new NIcon(x, "back", 0xFFFFFFFF, 24), new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
        // The back arrow sends "close", which both hides the panel and calls MbCtl.close().
        back.setOnClickListener(new Tap(this, "close", ""));
        hdr.addView(back, new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(40)));

        TextView title = NUi.tv(x, "Magic Ball", 28, 0xFFFFDF70, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(NUi.dp(4), 0, NUi.dp(2), 0xAA802000);
        // Weight 1 with zero width lets the title take all the space between the 40dp back button
        // and the 34dp help circle.
        hdr.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));

        TextView help = NUi.tv(x, "?", 16, 0xFFFFFFFF, true);
        help.setGravity(Gravity.CENTER);
        GradientDrawable hb = new GradientDrawable();
        hb.setShape(GradientDrawable.OVAL);
        hb.setColor(0xFF4E26A8);
        hb.setStroke(NUi.dp(1.5f), 0xFF9C78FF);
        help.setBackground(hb);
        help.setOnClickListener(new Tap(this, "help", ""));
        hdr.addView(help, new LinearLayout.LayoutParams(NUi.dp(34), NUi.dp(34)));
        body.addView(hdr);

        // reward summary card
        boolean day1 = mb.optBoolean("day1", false);
        LinearLayout sum = new LinearLayout(x);
        sum.setOrientation(LinearLayout.VERTICAL);
        sum.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable sumBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC3C1688, 0xCC5620B8});
        sumBg.setCornerRadius(NUi.dp(14));
        sumBg.setStroke(NUi.dp(1.5f), 0xFFB084FF);
        sum.setBackground(sumBg);
        sum.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(16), NUi.dp(14));

        TextView totalLbl = NUi.tv(x, "+" + mb.optLong("total", 0), 30, 0xFFFFE15A, true);
        totalLbl.setGravity(Gravity.CENTER);
        totalLbl.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0x88000000);
        sum.addView(totalLbl);
        TextView sub = NUi.tv(x, "Cumulatively obtained coin bonus", 13.5f, 0xFFE6DCFF, false);
        sub.setGravity(Gravity.CENTER);
        sum.addView(sub);

        long pool = mb.optLong("pool", 0);
        // The collect button appears only for a positive pool, so a pool of 0 or less shows
        // nothing to tap.
        if (pool > 0) {
            TextView collect = NUi.tv(x, "Collect +" + pool + " Coins (5% Pool)", 13, 0xFF5A2400, true);
            GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFFFFE57F, 0xFFFFB300});
            cb.setCornerRadius(NUi.dp(16));
            collect.setBackground(cb);
            collect.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
            collect.setOnClickListener(new Tap(this, "collect", ""));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(WRAP, WRAP);
            cl.topMargin = NUi.dp(8);
            sum.addView(collect, cl);
            // Pulses between 95% and 106% scale, 900ms each way, until the next rebuild or close.
            pulseAnim(collect, 0.95f, 1.06f, 900);
        }
        // A badge is added when the snapshot sets day1, which is false by default.
        if (day1) {
            TextView d1 = NUi.tv(x, "\uD83D\uDD25 New account: all rewards x5 today!", 12, 0xFF5A2400, true);
            d1.setBackground(pillBg(0xFFFFD84D, 0xFFFFFFFF, 12, 1));
            d1.setPadding(NUi.dp(12), NUi.dp(3), NUi.dp(12), NUi.dp(3));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(WRAP, WRAP);
            cl.topMargin = NUi.dp(8);
            sum.addView(d1, cl);
        }
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH, WRAP);
        slp.setMargins(NUi.dp(42), NUi.dp(8), NUi.dp(42), NUi.dp(8));
        body.addView(sum, slp);

        // animated Magic Ball
        if (chestOrb != null) chestOrb.stop();
        // The previous orb's animator was stopped just above, and every draw creates a new orb
        // because the old one leaves with removeAllViews.
        chestOrb = new ChestOrbView(x);
        chestOrb.start();
        body.addView(chestOrb, new LinearLayout.LayoutParams(MATCH, NUi.dp(146)));

        // hint banner
        TextView hint = NUi.tv(x, "Magic Ball can help host get 5% bonus of\nroom rewarded coins", 14, 0xFFFFFFFF, true);
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x006A28D8, 0xCC742BE6, 0x006A28D8}));
        hint.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(16), NUi.dp(10));
        body.addView(hint, new LinearLayout.LayoutParams(MATCH, WRAP));

        // === tasks card ===
        LinearLayout card = new LinearLayout(x);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF47189E, 0xFF391285});
        cardBg.setCornerRadius(NUi.dp(16));
        cardBg.setStroke(NUi.dp(1.5f), 0xFFE8C670);
        card.setBackground(cardBg);
        card.setPadding(NUi.dp(10), NUi.dp(14), NUi.dp(10), NUi.dp(16));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
        cp.setMargins(NUi.dp(12), NUi.dp(14), NUi.dp(12), NUi.dp(32));

        TextView rule = NUi.tv(x, "GMT+5:30 (0:00AM - 0:00AM the next day)", 13, 0xFFE8DCFF, false);
        rule.setGravity(Gravity.CENTER);
        rule.setPadding(0, 0, 0, NUi.dp(10));
        card.addView(rule);

        // A missing tasks array counts as zero rows, leaving the card with only its rule line.
        JSONArray tasks = mb.optJSONArray("tasks");
        int n = tasks == null ? 0 : tasks.length();
        for (int i = 0; i < n; i++) {
            JSONObject t = tasks.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (t == null) continue;
            card.addView(taskRow(x, t, day1));
        }
        body.addView(card, cp);

        // Puts back the offset saved before the rebuild.
        scroll.scrollTo(0, sy);
    }

    /**
     * Builds one task row with an icon circle, title, reward line and a 92dp action button whose
     * text, colours and click op depend on the cur, max and claimed fields.
     */
    private View taskRow(Context x, JSONObject t, boolean day1) {
        LinearLayout r = new LinearLayout(x);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF531DB4);
        bg.setCornerRadius(NUi.dp(12));
        bg.setStroke(NUi.dp(1), 0xFF7B4BE0);
        r.setBackground(bg);
        r.setPadding(NUi.dp(12), NUi.dp(12), NUi.dp(12), NUi.dp(12));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
        rp.bottomMargin = NUi.dp(10);
        r.setLayoutParams(rp);

        TextView ic = NUi.tv(x, t.optString("ic", "\uD83C\uDF99\uFE0F"), 20, 0xFFFFFFFF, false);
        ic.setGravity(Gravity.CENTER);
        GradientDrawable ib = new GradientDrawable();
        ib.setShape(GradientDrawable.OVAL);
        ib.setColor(0xFF7036E0);
        ib.setStroke(NUi.dp(1.5f), 0xFFB088FF);
        ic.setBackground(ib);
        r.addView(ic, new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));

        LinearLayout txt = new LinearLayout(x);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(NUi.dp(10), 0, NUi.dp(8), 0);
        TextView name = NUi.tv(x, t.optString("title", ""), 14, 0xFFFFFFFF, false);
        txt.addView(name);
        // The reward falls back to 6000 when the task omits it.
        TextView rw = NUi.tv(x, "\uD83E\uDE99 +" + t.optLong("reward", 6000), 13.5f, 0xFFFFDF70, true);
        rw.setPadding(0, NUi.dp(5), 0, 0);
        txt.addView(rw);
        r.addView(txt, new LinearLayout.LayoutParams(0, WRAP, 1));

        int cur = t.optInt("cur", 0);
        // max is forced to at least 1, so a missing, zero or negative max still needs cur of 1 or
        // more before Claim shows.
        int mx = Math.max(1, t.optInt("max", 1));
        boolean claimed = t.optBoolean("claimed", false);
        // claimed beats progress. A claimed task with cur at or past max is never shown as
        // claimable again.
        boolean done = !claimed && cur >= mx;
        String id = t.optString("id", "");

        // Label choice: claimed gives "Claimed", cur>=max gives "Claim", a positive cur gives
        // progress such as "2/5" for cur=2 and max=5, and otherwise "Go finish".
        TextView btn = NUi.tv(x, claimed ? "Claimed" : done ? "Claim" : (cur > 0 ? (cur + "/" + mx) : "Go finish"),
                13, claimed ? 0xFF9A80CC : done ? 0xFFFFFFFF : (cur > 0 ? 0xFF7A28E0 : 0xFFFFFFFF), true);
        btn.setGravity(Gravity.CENTER);
        if (claimed) {
            btn.setBackground(pillBg(0xFF3E1880, 0xFF6B42B8, 18, 1));
        } else if (done) {
            GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFFFFB800, 0xFFFF6E00});
            gb.setCornerRadius(NUi.dp(18));
            btn.setBackground(gb);
            // Only the claimable state sends "claim" with the task id, and it is also the only
            // state that pulses.
            btn.setOnClickListener(new Tap(this, "claim", id));
            pulseAnim(btn, 0.95f, 1.06f, 900);
        } else if (cur > 0) {
            btn.setBackground(pillBg(0xFFE6D6FF, 0xFFFFFFFF, 18, 1));
            // Both in-progress and not-started rows send "go" with the task id, and they differ
            // only in look. Claimed rows get no listener.
            btn.setOnClickListener(new Tap(this, "go", id));
        } else {
            GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFFA52EFF, 0xFF7822E8});
            gb.setCornerRadius(NUi.dp(18));
            gb.setStroke(NUi.dp(1), 0xFFD28CFF);
            btn.setBackground(gb);
            btn.setOnClickListener(new Tap(this, "go", id));
        }
        btn.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        r.addView(btn, new LinearLayout.LayoutParams(NUi.dp(92), WRAP));
        return r;
    }

    /**
     * Static so it holds its panel only through the explicit owner field, and each instance fixes
     * one op and argument pair for act().
     */
    static class Tap implements View.OnClickListener {
        final NMagicBall owner; final String op, arg;
        Tap(NMagicBall o, String op, String arg) { owner = o; this.op = op; this.arg = arg; }
        public void onClick(View v) { owner.act(op, arg); }
    }

    // ===================== how-to-play popup =====================

    private void closePopup() { if (modal != null) { removeView(modal); modal = null; } }

    /**
     * Removes any existing popup first, so repeated help taps never stack overlays.
     */
    private void showRules() {
        closePopup();
        final Context x = act;
        FrameLayout dim = new FrameLayout(x);
        dim.setBackgroundColor(0xA6000000);
        // A tap on the dimmed area outside the panel closes the popup.
        dim.setOnClickListener(new Tap(this, "closepop", ""));

        LinearLayout m = new LinearLayout(x);
        m.setOrientation(LinearLayout.VERTICAL);
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable mb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF5614AD, 0xFF380C7A});
        mb.setCornerRadius(NUi.dp(20));
        mb.setStroke(NUi.dp(2), 0xFFE8C670);
        m.setBackground(mb);
        m.setPadding(NUi.dp(20), NUi.dp(22), NUi.dp(20), NUi.dp(22));
        // The panel takes its own clicks with a noop, so a tap inside it does not fall through to
        // the dim layer and close the popup.
        m.setOnClickListener(new Tap(this, "noop", ""));

        TextView h = NUi.tv(x, "How to play?", 20, 0xFFFFDF4A, true);
        h.setPadding(0, 0, 0, NUi.dp(14));
        m.addView(h);

        ScrollView sc = new ScrollView(x);
        TextView text = NUi.tv(x,
                "1. Magic Ball tasks count only in your own room - while you are in someone else's room nothing is counted.\n\n"
              + "2. Every gift sent in your room (by anyone, even when you are not there) puts 5% of its coins into your ball. "
              + "Only you, the owner, see the ball and collect it: tap the ball in your room.\n\n"
              + "3. Each task can be claimed once a day. At 12:00 AM (GMT+5:30) every task starts again from zero.\n\n"
              + "4. On the day your account is made, every task reward is 5 times bigger. From the next day the normal reward is given.\n\n"
              + "5. Coins from the ball and from tasks go straight into your wallet.\n\n"
              + "6. Using several accounts or other tricks to get rewards is not allowed; such rewards can be taken back.",
                13.5f, 0xFFF2EAFF, false);
        text.setLineSpacing(NUi.dp(3), 1f);
        sc.addView(text);
        // The rules text scrolls inside a fixed 340dp box, so the OK button stays in view on short
        // screens.
        m.addView(sc, new LinearLayout.LayoutParams(MATCH, NUi.dp(340)));

        TextView ok = NUi.tv(x, "OK", 16, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable ob = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFA52EFF, 0xFF7822E8});
        ob.setCornerRadius(NUi.dp(22));
        ob.setStroke(NUi.dp(1.5f), 0xFFDCA8FF);
        ok.setBackground(ob);
        ok.setPadding(NUi.dp(46), NUi.dp(10), NUi.dp(46), NUi.dp(10));
        ok.setOnClickListener(new Tap(this, "closepop", ""));
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(WRAP, WRAP);
        op.topMargin = NUi.dp(16);
        m.addView(ok, op);

        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER);
        dp.leftMargin = NUi.dp(22); dp.rightMargin = NUi.dp(22);
        dim.addView(m, dp);
        // Added last to this FrameLayout, so the overlay sits above the sparkles and the scroll
        // content.
        addView(dim, new LayoutParams(MATCH, MATCH));
        modal = dim;
        // The panel starts at 90% scale and transparent, then grows and fades in over 180ms.
        m.setScaleX(0.9f); m.setScaleY(0.9f); m.setAlpha(0f);
        m.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(180).start();
    }

    /** loops a small pulse on the view */
    private void pulseAnim(View v, float lo, float hi, long ms) {
        // Animates both scale axes together from lo to hi and back, forever, and records the
        // animator so redraws and close() can cancel it.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", lo, hi),
                PropertyValuesHolder.ofFloat("scaleY", lo, hi));
        a.setDuration(ms); a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE); a.start();
        AnimLife.bind(a);
        anims.add(a);
    }

    /** loops a translation bob */
    private void floatAnim(View v, float lo, float hi, long ms) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, "translationY", lo, hi);
        a.setDuration(ms); a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE); a.start();
        AnimLife.bind(a);
        anims.add(a);
    }

    /**
     * dp is the corner radius and sw the stroke width, both in dp. A stroke width of zero or less
     * gives a plain fill with no border.
     */
    private static GradientDrawable pillBg(int fill, int stroke, float dp, float sw) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(NUi.dp(dp));
        if (sw > 0) g.setStroke(NUi.dp(sw), stroke);
        return g;
    }

    // ====================================================================
    // Magic Ball animated background - small stars & coins drifting upward.
    // ====================================================================
    static class SparkleBg extends View {
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint coinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Ten dot positions as fractions of the view width and height, so the pattern scales with
         * the view size.
         */
        private final float[] sx = {0.10f, 0.22f, 0.36f, 0.52f, 0.68f, 0.84f, 0.15f, 0.78f, 0.44f, 0.90f};
        private final float[] sy = {0.08f, 0.16f, 0.12f, 0.22f, 0.14f, 0.25f, 0.34f, 0.38f, 0.45f, 0.50f};
        /**
         * Loop progress in 0 to 1, set by the animator and read by onDraw.
         */
        private float t = 0f;
        private ValueAnimator va;

        SparkleBg(Context context) {
            super(context);
            dotPaint.setColor(0xCCFFFFFF);
            coinPaint.setColor(0xCCFFD24A);
            coinPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Calls stop() first so a second start never leaves an older animator invalidating the
         * view. The animator repeats from 0 every 4.2s.
         */
        void start() {
            stop();
            va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(4200);
            va.setRepeatCount(ValueAnimator.INFINITE);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    // Each frame stores the new progress and asks for a redraw, and onDraw draws
                    // everything from t.
                    t = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            va.start();
            AnimLife.bind(this, va);
        }

        void stop() { if (va != null) { va.cancel(); va = null; } }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int iw = getWidth(), ih = getHeight();
            // Skips drawing before the view has been measured, since positions are fractions of
            // its size.
            if (iw <= 0 || ih <= 0) return;
            coinPaint.setTextSize(NUi.dp(15));
            for (int i = 0; i < sx.length; i++) {
                // Each dot is offset by 0.17 of a cycle from the one before. For example, t=0.9
                // and i=1 give p=0.07, and because sin(pπ) is zero at both ends, the jump from 1
                // back to 0 shows no visible step.
                float p = (t + i * 0.17f) % 1f;
                // alpha in / out with fade
                float a = Math.abs((float) Math.sin(p * Math.PI));
                // Alpha stays between 20% and 100% of 210. At p=0.07, sin is about 0.22, giving
                // about 79.
                int al = (int) ((a * 0.8f + 0.2f) * 210);
                dotPaint.setAlpha(al);
                // The radius swells with the same sine, from 0.6 to 1.1 times dp(2.5).
                float r = NUi.dp(2.5f) * (0.6f + 0.5f * (float) Math.sin(p * Math.PI));
                c.drawCircle(iw * sx[i], ih * sy[i], r, dotPaint);
                // Even indexes also draw a rising coin, five in all, at their dot's x but on their
                // own height track.
                if (i % 2 == 0) {
                    coinPaint.setAlpha((int) (180 * Math.sin(p * Math.PI)));
                    // Height goes from 48% of the view at p=0 up to 12% as p nears 1, and its
                    // alpha of 180·sin(pπ) is zero at both ends, so the reset back down is never
                    // seen.
                    c.drawText("🪙", iw * sx[i], ih * (0.48f - p * 0.36f), coinPaint);
                }
            }
        }
    }

    // ====================================================================
    // Magic Ball - procedurally drawn 3D-ish glowing orb with coins around it.
    // ====================================================================
    static class ChestOrbView extends View {
        /**
         * One Paint is reused for every fill layer, so each gradient layer clears its shader
         * afterwards, since a set shader would override the plain colours set later.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float phase = 0f;
        private ValueAnimator va;

        ChestOrbView(Context context) {
            super(context);
            ringPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Same guard as the sparkle layer, with one full cycle every 3s.
         */
        void start() {
            stop();
            va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(3000);
            va.setRepeatCount(ValueAnimator.INFINITE);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    phase = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            va.start();
            AnimLife.bind(this, va);
        }

        void stop() { if (va != null) { va.cancel(); va = null; } }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int iw = getWidth(), ih = getHeight();
            if (iw <= 0 || ih <= 0) return;

            float cx = iw / 2f;
            // The orb bobs ±3dp on a full sine per cycle. At phase 0.25 it sits 3dp lower, and the
            // motion stays smooth when phase wraps from 1 to 0.
            float bob = (float) Math.sin(phase * Math.PI * 2) * NUi.dp(3);
            float cy = ih * 0.48f + bob;
            // Every shape below is sized from this fixed 42dp radius, not from the view size.
            float r = NUi.dp(42);

            // outer glow halo
            paint.setShader(new RadialGradient(cx, cy, r * 1.9f,
                    0xAA9E4DFF, 0x009E4DFF, Shader.TileMode.CLAMP));
            // The halo is drawn first and fades to transparent at 1.9 times the radius, so later
            // layers cover its centre.
            c.drawCircle(cx, cy, r * 1.9f, paint);
            paint.setShader(null);

            // pedestal under the ball
            paint.setShader(new LinearGradient(cx - r * 0.6f, cy + r * 0.7f,
                    cx + r * 0.6f, cy + r * 1.15f,
                    0xFFFFE57F, 0xFFB86E00, Shader.TileMode.CLAMP));
            // The pedestal top at 0.75r overlaps the orb's lower edge, and drawing it before the
            // sphere lets the sphere hide that overlap.
            c.drawRoundRect(cx - r * 0.62f, cy + r * 0.75f, cx + r * 0.62f, cy + r * 1.1f,
                    NUi.dp(8), NUi.dp(8), paint);
            paint.setShader(null);

            // base plate (darker brown)
            paint.setColor(0xFF7A4200);
            // The plate spans 1.02r to 1.18r, wider than the pedestal, and is drawn after it so it
            // covers the pedestal's bottom edge.
            c.drawRoundRect(cx - r * 0.72f, cy + r * 1.02f, cx + r * 0.72f, cy + r * 1.18f,
                    NUi.dp(6), NUi.dp(6), paint);

            // main orb sphere (radial gradient)
            paint.setShader(new RadialGradient(cx - r * 0.25f, cy - r * 0.25f, r * 1.25f,
                    new int[]{0xFFE6B8FF, 0xFF8B3DFF, 0xFF3A0B8A, 0xFF1E0452},
                    new float[]{0f, 0.4f, 0.8f, 1f}, Shader.TileMode.CLAMP));
            // The gradient centre is offset up and left, and its 1.25r reach puts the darkest stop
            // past the rim, so the lower right looks shaded.
            c.drawCircle(cx, cy, r, paint);
            paint.setShader(null);

            // inner orb shine (center)
            paint.setShader(new RadialGradient(cx + r * 0.1f, cy + r * 0.1f, r * 0.65f,
                    0x88FF70E0, 0x00FF70E0, Shader.TileMode.CLAMP));
            // A soft shine is drawn over the sphere, offset slightly down and right and fading out
            // by 0.65r.
            c.drawCircle(cx, cy, r * 0.85f, paint);
            paint.setShader(null);

            // orbiting sparkle particles (inside)
            paint.setColor(0xEEFFFFFF);
            // Five inner sparkles are spaced 1.25 radians apart. Horizontal reach alternates
            // between 0.28r and 0.53r by i%2, and vertical reach cycles through 0.22r, 0.38r and
            // 0.54r by i%3, so their paths differ.
            for (int i = 0; i < 5; i++) {
                double a = phase * Math.PI * 2 + i * 1.25;
                float px = cx + (float) Math.cos(a) * r * (0.28f + 0.25f * (i % 2));
                float py = cy + (float) Math.sin(a) * r * (0.22f + 0.16f * (i % 3));
                c.drawCircle(px, py, NUi.dp(1.8f), paint);
            }

            // rim outline
            ringPaint.setColor(0x99F3D6FF);
            ringPaint.setStrokeWidth(NUi.dp(1.8f));
            // The stroke is inset by 1dp so the rim lies on the sphere's edge rather than outside
            // it.
            c.drawCircle(cx, cy, r - NUi.dp(1), ringPaint);

            // specular highlight (top-left)
            paint.setShader(new RadialGradient(cx - r * 0.35f, cy - r * 0.38f, r * 0.55f,
                    0xCCFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            // Save and restore keep the 25° tilt around the highlight centre from affecting the
            // coins drawn next.
            c.save();
            c.rotate(-25, cx - r * 0.35f, cy - r * 0.38f);
            c.drawOval(cx - r * 0.62f, cy - r * 0.6f, cx - r * 0.08f, cy - r * 0.18f, paint);
            c.restore();
            paint.setShader(null);

            // coins circling the orb
            paint.setColor(0xFFFFD84D);
            paint.setTextSize(NUi.dp(15));
            paint.setTextAlign(Paint.Align.CENTER);
            // Four coins sit a quarter turn apart and circle once per cycle.
            for (int i = 0; i < 4; i++) {
                double a = phase * Math.PI * 2 + i * (Math.PI / 2);
                float px = cx + (float) Math.cos(a) * (r + NUi.dp(22));
                // The horizontal radius is r+22dp but the vertical one only 0.55r, so the coins
                // trace a flattened ellipse. They are drawn last, so they always pass in front of
                // the orb.
                float py = cy + (float) Math.sin(a) * (r * 0.55f);
                c.drawText("🪙", px, py, paint);
            }
        }
    }
}
