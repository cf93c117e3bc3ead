/*
 * Builds and drives a full-screen overlay for the Teen Patti table: a dimming scrim, a bottom
 * sheet holding the game stage and three leaderboard avatars, and a sub-layer that swaps in rank,
 * prize, record, rules and info screens. open() creates one static instance per activity,
 * showSheet() slides it in and hideSheet() slides it out, and the hide animation's end listener
 * finishes the close. The TpNatCtl controller owns game and ranking data and calls back through
 * the UiListener methods, which update the avatars or open sub-screens. subMode records which
 * sub-screen is showing. back(), the backdrop and every close button read it, and closeSub() is
 * the one place that resets it and stops the rank clock.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * TpNatSheet — native Teen Patti overlay.
 *
 * A FrameLayout that slides up like a bottom sheet over the activity root, with its
 * own scrim, the game stage (TpStageView), the top-3 player avatars and the
 * rank / prize / records / rules / info sub-screens. Layout uses a 360×424 design
 * space scaled onto the actual sheet size.
 */
public class TpNatSheet extends FrameLayout implements TpNatCtl.UiListener {

    /**
     * The one live overlay. open() replaces it whenever a different activity asks, after stopping
     * the old controller and detaching the old view.
     */
    private static TpNatSheet inst;
    // Default jackpot shown when the rank payload has no positive pool
    static final long JP_SEED = 50000000L;

    /**
     * Host activity; its root is the parent this overlay is added to, and its shell is used to
     * reach the wallet page.
     */
    final MainActivity act;
    /**
     * Game controller created in the constructor with the stage; start() and stop() are tied to
     * the sheet opening and closing, and it supplies the rank, history and balance fields read
     * here.
     */
    final TpNatCtl ctl;
    final TpStageView stage;
    /**
     * Main-thread handler; balance updates and the once-per-second rank clock are posted through
     * it so views are only touched on the UI thread.
     */
    final Handler uiH = new Handler(Looper.getMainLooper());

    /**
     * Full-size tappable backdrop behind the sheet; a tap closes the whole overlay through
     * CloseClick.
     */
    final View scrim;
    final FrameLayout sheet;
    /**
     * Layer stacked last in the sheet, so any sub-screen covers both the stage and the avatars; it
     * is GONE when no sub-screen is showing.
     */
    final FrameLayout subLayer;
    // top-3 rank avatars
    final NAvatar[] top3Avs = new NAvatar[3];

    /**
     * open is true from showSheet() until finishHide(); closing is true only while the slide-out
     * animation runs. Together they stop repeated open or close calls from restarting animations.
     */
    boolean open = false, closing = false;
    /**
     * Empty when the table is showing, otherwise one of "rank", "prize", "rules", "rec" or "info".
     * back() and SubBackClick treat "prize" specially so it returns to the rank screen.
     */
    String subMode = "";

    /* ── Sub-screens (Rank/Record/Rules/Info) ── */
    boolean rankYest = false;                 // false=Today true=Yesterday
    TextView rankTimerTv;                     // live 00:00:00 countdown
    /**
     * A single Runnable instance, so uiH.removeCallbacks(rankClock) can cancel any pending tick
     * before a new chain is started.
     */
    final RankClockRun rankClock = new RankClockRun(this);

    /**
     * Builds the whole view tree once: the scrim, then the sheet containing the stage, the three
     * avatars and the sub-layer, in that z-order. The controller is wired up last, after the stage
     * it drives exists. The overlay starts GONE until showSheet().
     */
    private TpNatSheet(MainActivity activity) {
        super(activity);
        this.act = activity;
        setVisibility(GONE);

        // Scrim (tap outside sheet closes)
        scrim = new View(activity);
        // The alpha byte keeps the activity visible through the dimming; showSheet() also fades
        // this view's own alpha from 0 to 1.
        scrim.setBackgroundColor(0x88080412);
        scrim.setOnClickListener(new CloseClick(this));
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // Sheet — bottom-anchored, rounded top corners.
        sheet = new FrameLayout(activity);
        // A clickable sheet absorbs taps, so touches on it never fall through to the scrim's close
        // listener.
        sheet.setClickable(true);
        GradientDrawable sd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFF3D4, 0xFFF2C98A});
        float r = NUi.dp(14);
        // Radii are given as top-left, top-right, bottom-right, bottom-left x/y pairs; only the
        // first four are non-zero, which rounds just the top corners.
        sd.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(sd);
        // Clips the stage and avatars to the background outline, so they do not paint over the
        // rounded corners.
        sheet.setClipToOutline(true);
        int sw = activity.getResources().getDisplayMetrics().widthPixels;
        int sh = activity.getResources().getDisplayMetrics().heightPixels;
        // Sheet height: the 360×424 design aspect at full width, capped at 68 % of screen height.
        int sheetW = Math.min(Math.round(sw * 1.1777778f), Math.round(sh * 0.68f));
        // Full width, the computed height, and pinned to the bottom; showSheet() slides it up from
        // below by this height.
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-1, sheetW, Gravity.BOTTOM);
        addView(sheet, slp);

        // The stage fills the sheet; the avatars and the sub-layer are added after it so they draw
        // above it.
        stage = new TpStageView(activity);
        sheet.addView(stage, new FrameLayout.LayoutParams(-1, -1));

        // Top-3 player avatars, sized to the stage scale; positioned in onLayout.
        int avDp = Math.max(30, Math.round(Math.min(sw / 360f, sheetW / 424f) * 37.5f / Math.max(0.5f, NUi.D)));
        int avPx = NUi.dp(avDp);
        for (int i = 0; i < 3; i++) {
            // Each avatar starts hidden; onTop3Updated() shows it only when the controller
            // supplies a player for that slot.
            NAvatar av = new NAvatar(activity, avDp, -1f);
            av.setVisibility(GONE);
            top3Avs[i] = av;
            sheet.addView(av, new FrameLayout.LayoutParams(avPx, avPx));
        }

        // Sub-screen layer (rank/prize/records/rules/info)
        subLayer = new FrameLayout(activity);
        // Clickable so taps on the sub-screen background do not reach the stage beneath;
        // buildCreamModal() later attaches its own click listener.
        subLayer.setVisibility(GONE);
        subLayer.setClickable(true);
        sheet.addView(subLayer, new FrameLayout.LayoutParams(-1, -1));

        // The controller is created here and keeps this sheet as its listener for the overlay's
        // lifetime; open() stops it when the overlay is replaced.
        ctl = new TpNatCtl(activity, stage);
        ctl.setUiListener(this);
    }

    /**
     * The avatars are positioned by hand after the normal layout pass, because their spots come
     * from the stage's design coordinates and not from FrameLayout gravity.
     */
    @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
        super.onLayout(ch, l, t, r, b);
        int w = sheet.getWidth(), h = sheet.getHeight();
        // Before the first measure pass the sheet has no size and the scale would be zero, so
        // placement waits for a real layout.
        if (w <= 0 || h <= 0) return;
        // Place the 3 avatars at their design-space centres, scaled and centred in the sheet.
        float sc = Math.min(w / 360f, h / 424f);
        float offX = (w - 360f * sc) * 0.5f, offY = (h - 424f * sc) * 0.5f;
        // Every avatar was given the same square size in the constructor, so the first one's width
        // stands for all three.
        int avSize = top3Avs[0].getLayoutParams().width;
        for (int i = 0; i < 3; i++) {
            int cx = Math.round(TpStageView.TOP3_CX[i] * sc + offX);
            // All three avatars share the design row at y = 122 and differ only in the x taken
            // from TpStageView.TOP3_CX.
            int cy = Math.round(122f * sc + offY);
            // The avatars are measured and laid out explicitly with EXACTLY specs, so their final
            // bounds depend only on this pass, centred on (cx, cy).
            top3Avs[i].measure(MeasureSpec.makeMeasureSpec(avSize, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(avSize, MeasureSpec.EXACTLY));
            top3Avs[i].layout(cx - avSize/2, cy - avSize/2, cx + avSize/2, cy + avSize/2);
        }
    }

    /* ──────────────────────── open / close ──────────────────────── */
    public static void open(MainActivity activity) {
        // Needs a live activity with a root container to attach to; otherwise nothing happens.
        if (activity == null || activity.root == null) return;
        if (inst == null || inst.act != activity) {
            if (inst != null) {
                // Best-effort teardown of an instance left from another activity; any exception is
                // swallowed so a new sheet is still created.
                try { inst.ctl.stop(); ViewGroup p = (ViewGroup) inst.getParent(); if (p != null) p.removeView(inst); } catch (Exception ignored) {}
            }
            inst = new TpNatSheet(activity);
            // Added full-size so the scrim covers the whole root and not just the sheet area.
            activity.root.addView(inst, new FrameLayout.LayoutParams(-1, -1));
        }
        // Raises the overlay above any views added to the root after it.
        inst.bringToFront();
        inst.showSheet();
    }

    /** Hardware BACK asks: was Teen Patti open, and did it consume this BACK?
     *  - If Teen Patti isn't open → returns false (caller should let other
     *    handlers run).
     *  - If a sub-modal is open (rank/prize/records/etc) → close just that.
     *  - Otherwise → close Teen Patti entirely. */
    public static boolean back() {
        // Returns false only when no sheet exists or it is not open, letting other BACK handlers
        // run. During a close animation open is still true, so BACK is consumed.
        if (inst == null || !inst.open) return false;
        // A non-empty subMode means a sub-screen is showing; BACK closes or steps back from it,
        // and the table stays open.
        if (inst.subMode.length() > 0) {
            // Prize came FROM Rank → back to Rank; otherwise close the sub-modal
            if ("prize".equals(inst.subMode)) inst.showRankScreen();
            else inst.closeSub();
            return true;
        }
        inst.hideSheet();
        return true;
    }

    /** Force-close game without animation. */
    public static void forceClose() {
        // Unlike hideSheet(), this skips the animation and the HideEnd callback, resetting both
        // flags and hiding the overlay at once.
        if (inst == null || !inst.open) return;
        // Clears the sub-screen first so the rank clock stops and the next open starts at the
        // table.
        inst.closeSub();
        inst.ctl.stop();
        inst.open = false; inst.closing = false;
        inst.setVisibility(GONE);
    }

    /**
     * May be called from any thread. The value is handed to the UI thread and applied there, and
     * only while the overlay is open.
     */
    public static void onBalance(long bal) {
        if (inst != null && inst.open) inst.uiH.post(new BalSyncRun(inst, bal));
    }
    /**
     * Overwrites the controller's balance with an outside value and redraws the stage.
     */
    void applyExternalBal(long bal) {
        // Negative values are dropped.
        if (bal < 0) return;
        // While the controller has pendAny or flushing set, or before ctl.lockUntil, the outside
        // value is ignored, so it cannot overwrite the balance the controller is working with.
        if (ctl.pendAny || ctl.flushing || System.currentTimeMillis() < ctl.lockUntil) return;
        ctl.bal = bal; ctl.syncStage();
    }

    /**
     * Returns early only when fully open. Calling it mid-close reverses the slide and restarts the
     * controller.
     */
    void showSheet() { if (open && !closing) return;
        closing = false; open = true;
        // Always return to the table on open (never resume a sub-page).
        // closeSub() clears subMode + listener + layer.
        closeSub();
        setVisibility(VISIBLE);
        scrim.setAlpha(0f); scrim.animate().cancel(); scrim.animate().alpha(1f).setDuration(300).start();
        // The sheet's layout height is known from construction even before it is measured, which
        // is why it is used in place of getHeight() here; the NUi.dp(460) fallback covers a
        // non-positive value.
        int sh = sheet.getLayoutParams().height; if (sh <= 0) sh = NUi.dp(460);
        // Starts the sheet fully below its resting spot so the animation slides it up by its own
        // height.
        sheet.setTranslationY(sh);
        sheet.animate().setListener(null);
        sheet.animate().cancel();
        // setListener(null) clears the HideEnd listener a previous hideSheet() left on this view's
        // animator; without it, the end of the open animation would call finishHide().
        sheet.animate().translationY(0).setDuration(460).setInterpolator(new DecelerateInterpolator(2.0f)).setListener(null).start();
        // The controller starts as the slide begins, not after it ends.
        ctl.start();
    }

    /**
     * Ignores the call when already closed or already closing, so repeated taps cannot restart the
     * animation.
     */
    void hideSheet() { if (!open || closing) return;
        // The sub-screen and the controller stop at once; only the visual slide is deferred.
        closing = true; closeSub(); ctl.stop();
        scrim.animate().cancel(); scrim.animate().alpha(0f).setDuration(320).start();
        // The measured height is used here because the sheet has been laid out by the time it can
        // be closed; the fallback matches showSheet().
        int sh = sheet.getHeight(); if (sh <= 0) sh = NUi.dp(460);
        sheet.animate().cancel();
        // The accelerating slide pairs with the decelerating slide in. HideEnd calls finishHide()
        // when it ends, which is what finally sets open back to false.
        sheet.animate().translationY(sh).setDuration(420).setInterpolator(new AccelerateInterpolator(1.6f))
            .setListener(new HideEnd(this)).start();
    }

    /**
     * The end of the close: clears both flags and hides the whole overlay, including the scrim.
     */
    void finishHide() { open = false; closing = false; setVisibility(GONE); }

    /* ──────────────────────── TpNatCtl.UiListener ─────────────────── */
    @Override public void onTop3Updated(JSONArray topPlayers, boolean fresh) {
        if (topPlayers != null) {
            // One colour per slot, passed to NAvatar.set together with the initial.
            int[] palette = {0xFFE8A420, 0xFF3E8EE0, 0xFFD96494};
            for (int i = 0; i < 3; i++) {
                JSONObject tp = i < topPlayers.length() ? topPlayers.optJSONObject(i) : null;
                if (tp == null) { top3Avs[i].setVisibility(View.GONE); continue; }
                String pid = tp.optString("id", "");
                // The name defaults to "P" when the "n" key is absent; an empty name also falls
                // back to "P" for the initial below.
                String nm = tp.optString("n", "P");
                String av = tp.optString("av", "");
                // The photo list is built from the "id" and "av" keys; see buildPhotoUrls for its
                // order and the null case.
                String[] primary = buildPhotoUrls(pid, av);
                String initial = nm.length() > 0 ? nm.substring(0, Character.charCount(nm.codePointAt(0))).toUpperCase() : "P";
                top3Avs[i].set(primary, initial, palette[i], -1f);
                top3Avs[i].setVisibility(View.VISIBLE);
            }
        } else {
            for (NAvatar t3 : top3Avs) t3.setVisibility(View.GONE);
        }
    }

    @Override public void onRoundResult(int winner, long bet, long won) {
        // A toast appears only for a positive win; the amount goes through TpNatCtl.fmtIndian
        // before display.
        if (won > 0) Toast.makeText(act, "You won +" + TpNatCtl.fmtIndian(won) + " coins!", Toast.LENGTH_SHORT).show();
    }

    /* ───────── Side actions → sub-modals (Rank/Records/Rules/Info) ───────── */
    @Override public void onOpenRank()    { showRankScreen(); }
    @Override public void onOpenRecords() { showRecordsScreen(); }
    @Override public void onOpenRules()   { showRulesScreen(); }
    @Override public void onOpenInfo()    { showInfoScreen(); }
    @Override public void onCloseGame()   { hideSheet(); }

    // Wallet chip → close the Teen Patti overlay and open the Wallet page in the shell.
    @Override public void onOpenWallet() {
        hideSheet();
        if (act != null && act.shell != null) {
            act.shell.openFromWeb("wallet", "c");
        }
    }

    // A rank payload arrived for the currently open tab — re-render it.
    @Override public void onRankLoaded(boolean yest, JSONObject payload) {
        if ("rank".equals(subMode) && rankYest == yest) renderRankScreen();
    }

    // ─────────────────────────────────────────────────────────────────────
    // TEEN PATTI SUB-MODALS
    // ─────────────────────────────────────────────────────────────────────

    /** 3D cushion: solid shadow layer offset downward, a vertical gradient body with
     *  optional stroke, and a white gloss sheen near the top. */
    private LayerDrawable make3DCushion(int fill, int s1, int s1b, int s2,
                                        int s3color, float stroke, float rDp, float shadowYDp) {
        int rad = NUi.dp(rDp), shY = NUi.dp(shadowYDp);
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(fill); shadow.setCornerRadius(rad);
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ s1, s1b, s2 }); body.setCornerRadius(rad);
        if (stroke > 0) body.setStroke(NUi.dp(stroke), s3color);
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x48FFFFFF, 0x00FFFFFF }); gloss.setCornerRadius(Math.max(2, rad - NUi.dp(2)));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{ shadow, body, gloss });
        // Insets are left, top, right, bottom: the shadow layer loses shY at the top and the body
        // loses shY at the bottom, which makes the offset.
        ld.setLayerInset(0, 0, shY, 0, 0);
        ld.setLayerInset(1, 0, 0, 0, shY);
        // Gloss sits inside the body, clear of the bottom edge.
        ld.setLayerInset(2, NUi.dp(3), NUi.dp(2), NUi.dp(3), shY+NUi.dp(12));
        return ld;
    }
    /** Reset any open sub-modal. */
    void closeSub() {
        // Cancels any pending clock tick and drops the timer view reference; tickRankClock() then
        // returns on both checks, so no tick outlives the rank screen.
        uiH.removeCallbacks(rankClock);
        rankTimerTv = null;
        // Clearing the click listener matters because buildCreamModal() sets one on the layer, and
        // the full-page rules and records screens must not close on a tap.
        subMode = ""; subLayer.setOnClickListener(null); subLayer.removeAllViews(); subLayer.setVisibility(GONE);
    }

    // ── Shared cream modal container (radius-16 cushion, brown border, shadow) ──
    private FrameLayout buildCreamModal(boolean fullH) {
        subLayer.removeAllViews();
        subLayer.setVisibility(VISIBLE);
        subLayer.setBackgroundColor(0x99120804);           // dim backdrop
        // Taps on the dim area outside the card act like the back button: prize returns to rank,
        // anything else closes.
        subLayer.setOnClickListener(new SubBackClick(this));

        FrameLayout card = new FrameLayout(act);
        // A clickable card consumes taps, so touching the card itself never reaches the backdrop's
        // close listener.
        card.setClickable(true);
        card.setBackground(make3DCushion(0xFF8C5A1C, 0xFFFFF6DE, 0xFFFAE4B6, 0xFFF2CF91, 0xFFD9A654, 2f, 16f, 5f));
        card.setElevation(NUi.dp(14));
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(-1, fullH ? -1 : -2, Gravity.CENTER);
        int sm = NUi.dp(10);
        cl.setMargins(sm, sm, sm, sm);
        subLayer.addView(card, cl);
        return card;
    }

    /** Top-right × close button, plus an optional ? button that opens the prize screen. */
    private void attachTopRightClose(FrameLayout card, boolean withPrize) {
        // × at the top-right; ? sits just to its left.
        TextView xBtn = new TextView(act);
        xBtn.setText("✕");
        xBtn.setTextColor(0xFFA0241A);
        xBtn.setTypeface(Typeface.DEFAULT_BOLD);
        xBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        xBtn.setGravity(Gravity.CENTER);
        GradientDrawable xbg = new GradientDrawable();
        xbg.setShape(GradientDrawable.OVAL); xbg.setColor(0xFFFFFAF0);
        xbg.setStroke(NUi.dp(1.5f), 0xFFD9B27A);
        xBtn.setBackground(xbg);
        xBtn.setElevation(NUi.dp(3));
        // The × shares SubBackClick with the backdrop, so from the prize screen it returns to rank
        // and not to the table.
        xBtn.setOnClickListener(new SubBackClick(this));
        FrameLayout.LayoutParams xl = new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.TOP | Gravity.END);
        xl.topMargin = NUi.dp(8); xl.rightMargin = NUi.dp(8);
        card.addView(xBtn, xl);

        // Only the rank screen passes true; the prize screen it opens passes false, so the ?
        // cannot be stacked.
        if (withPrize) {
            TextView pBtn = new TextView(act);
            pBtn.setText("?");
            pBtn.setTextColor(0xFFFFFFFF);
            pBtn.setTypeface(Typeface.DEFAULT_BOLD);
            pBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            pBtn.setGravity(Gravity.CENTER);
            GradientDrawable pbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ 0xFFE63228, 0xFFA8140E });
            pbg.setShape(GradientDrawable.OVAL); pbg.setStroke(NUi.dp(1.5f), 0xFFFFF2D8);
            pBtn.setBackground(pbg);
            pBtn.setElevation(NUi.dp(3));
            pBtn.setOnClickListener(new PrizeClick(this));
            FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.TOP | Gravity.END);
            pl.topMargin = NUi.dp(8);
            // ? sits just LEFT of × (× is at rightMargin 8, width 26 → ? needs rightMargin 8+26+5=39)
            pl.rightMargin = NUi.dp(39);
            card.addView(pBtn, pl);
        }
    }

    // ── 1) RANK screen ─────────────────────────────
    // Global badge, jackpot title + digits, reset timer, top-15 list,
    // personal summary row and Today/Yesterday tabs.
    void showRankScreen() { subMode = "rank"; renderRankScreen(); ctl.loadRank(rankYest); }

    /** (Re)paint the Rank popup from the CURRENT rankYest + cached payload.
     *  Called on open, on Today/Yesterday toggle, and when onRankLoaded fires. */
    void renderRankScreen() {
        // Cancels any tick from a previous render before a new one is posted below, so only one
        // clock chain ever runs.
        uiH.removeCallbacks(rankClock);
        FrameLayout card = buildCreamModal(true);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(NUi.dp(10), NUi.dp(8), NUi.dp(10), NUi.dp(10));
        // The column's last view keeps its natural height, while the list scroller between them
        // takes the leftover height (weight 1).
        card.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // "Global" badge with a red gradient.
        TextView globe = new TextView(act);
        globe.setText("Global");
        globe.setTextColor(0xFFFFF4D6);  // cream text
        globe.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        globe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        globe.setPadding(NUi.dp(12), NUi.dp(2), NUi.dp(12), NUi.dp(2));
        GradientDrawable gbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFD4241C, 0xFF99110B});
        gbg.setCornerRadius(NUi.dp(4));
        globe.setBackground(gbg);
        col.addView(globe, new LinearLayout.LayoutParams(-2, -2));

        // ── Title — "Ranking Jackpot" ──
        col.addView(new TpTitle3D(act), new LinearLayout.LayoutParams(-1, NUi.dp(34)));

        // ── Coin icon + one digit card per jackpot digit ──
        // Use the payload's pool when positive, else JP_SEED.
        JSONObject rp = rankYest ? ctl.rankYest : ctl.rankToday;
        // Any pool that is missing, zero or negative falls back to JP_SEED, so a missing or empty
        // payload shows 50000000. Because the first optLong already proved a positive pool, the
        // JP_SEED default in the second call never takes effect.
        long rankPool = (rp != null && rp.optLong("pool", 0) > 0) ? rp.optLong("pool", JP_SEED) : JP_SEED;
        LinearLayout beanBox = new LinearLayout(act);
        beanBox.setOrientation(LinearLayout.HORIZONTAL);
        beanBox.setGravity(Gravity.CENTER);
        beanBox.setPadding(NUi.dp(8), NUi.dp(5), NUi.dp(8), NUi.dp(9));
        // Brown 3D cushion with a gold rim
        beanBox.setBackground(make3DCushion(0xFF4A2808, 0xFF8C5B24, 0xFF6B4014, 0xFF4F2B0A, 0xFFFFD866, 2.2f, 10f, 3.5f));
        ImageView beanI = new ImageView(act);
        Bitmap bc = TpArt.get(act, "coin");
        // With no coin bitmap the ImageView is still added, keeping the 24 dp gap before the
        // digits.
        if (bc != null) beanI.setImageBitmap(bc);
        LinearLayout.LayoutParams bil = new LinearLayout.LayoutParams(NUi.dp(24), NUi.dp(24));
        bil.rightMargin = NUi.dp(6);
        beanBox.addView(beanI, bil);
        // Digit cards
        String s = String.valueOf(rankPool);
        for (int i = 0; i < s.length(); i++) {
            TextView d = new TextView(act);
            d.setText(String.valueOf(s.charAt(i)));
            d.setTextColor(0xFFFFF8E2);
            d.setTypeface(Typeface.DEFAULT_BOLD);
            d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            d.setGravity(Gravity.CENTER);
            d.setBackground(make3DCushion(0xFF281304, 0xFF694018, 0xFF4D2B0D, 0xFF381C06, 0xAAFFD875, 1f, 5f, 2.5f));
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, NUi.dp(30), 1f);
            dl.leftMargin = NUi.dp(1.5f); dl.rightMargin = NUi.dp(1.5f);
            beanBox.addView(d, dl);
        }
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, -2);
        hl.setMargins(NUi.dp(12), NUi.dp(2), NUi.dp(12), NUi.dp(4));
        col.addView(beanBox, hl);

        // ── Reset timer pill with a live clock ──
        rankTimerTv = new TextView(act);
        // Shows the countdown immediately rather than waiting a second for the first tick.
        rankTimerTv.setText(curResetCountdown());
        rankTimerTv.setTextColor(0xFFFFFFFF);
        rankTimerTv.setTypeface(Typeface.DEFAULT_BOLD);
        rankTimerTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rankTimerTv.setGravity(Gravity.CENTER);
        rankTimerTv.setPadding(NUi.dp(18), NUi.dp(2), NUi.dp(18), NUi.dp(2));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFF9E7B52); pill.setCornerRadius(NUi.dp(10));
        rankTimerTv.setBackground(pill);
        LinearLayout.LayoutParams rtLp = new LinearLayout.LayoutParams(-2, -2);
        rtLp.gravity = Gravity.CENTER_HORIZONTAL; rtLp.bottomMargin = NUi.dp(4);
        col.addView(rankTimerTv, rtLp);
        // Starts the one-second tick chain; tickRankClock() reposts itself while the rank screen
        // stays active.
        uiH.postDelayed(rankClock, 1000);

        // "The top 15 players on the leaderboard can receive..." brown note
        TextView warn = new TextView(act);
        warn.setText("The top 15 players on the leaderboard can receive a large number of coins based on the amount of coins Played.");
        warn.setTextColor(0xFF6B4218);
        warn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        warn.setGravity(Gravity.CENTER);
        warn.setPadding(NUi.dp(6), 0, NUi.dp(6), NUi.dp(5));
        col.addView(warn);

        // ── Column header — brown bar w/ Ranking / Name / Coins Play ──
        LinearLayout hdr = new LinearLayout(act);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setPadding(NUi.dp(10), NUi.dp(4), NUi.dp(10), NUi.dp(4));
        hdr.setBackgroundColor(0xFF9C7242);
        // The fixed 66 dp and 92 dp side columns with a weighted centre roughly line up with the
        // rank rows' number, name and coin cells, though the rows use their own widths.
        hdr.addView(makeColHdr("Ranking", Gravity.START),   new LinearLayout.LayoutParams(NUi.dp(66), -2));
        hdr.addView(makeColHdr("Name",    Gravity.CENTER),  new LinearLayout.LayoutParams(0, -2, 1f));
        hdr.addView(makeColHdr("Coins Play", Gravity.END),  new LinearLayout.LayoutParams(NUi.dp(92), -2));
        col.addView(hdr);

        // ── Rank list rows (top 15) ──
        ScrollView sv = new ScrollView(act);
        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
        sv.addView(list);
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Re-reads the same cached payload chosen above for the pool, so the list and the jackpot
        // always come from the same tab.
        JSONObject payload = rankYest ? ctl.rankYest : ctl.rankToday;
        JSONArray arr = payload != null ? payload.optJSONArray("list") : null;
        if (arr == null || arr.length() == 0) {
            TextView emp = new TextView(act);
            // ctl.rankLoading picks between the loading text and the empty text, so an empty
            // result after a finished load reads differently from one still in flight.
            emp.setText(ctl.rankLoading ? "Loading ranking..." : "No ranking data yet");
            emp.setTextColor(0xFF7A5226);
            emp.setGravity(Gravity.CENTER);
            emp.setPadding(0, NUi.dp(28), 0, NUi.dp(28));
            list.addView(emp);
        } else {
            // At most 15 rows. A null entry is skipped, but later rows keep their array index, so
            // the numbering follows array position and not the count shown.
            int n = Math.min(15, arr.length());
            for (int i = 0; i < n; i++) {
                JSONObject u = arr.optJSONObject(i); if (u == null) continue;
                list.addView(makeRankRow(i, u));
            }
        }

        // ── Personal rank SUMMARY row (just above Today/Yesterday) — peach, brown rim ──
        JSONObject me = payload != null ? payload.optJSONObject("me") : null;
        // A missing "me" object or rank gives 0, which is displayed as "--".
        int myRank = me != null ? me.optInt("rank", 0) : 0;
        long myCoins = me != null ? me.optLong("c", 0) : 0;
        JSONObject prof = Account.profile();
        String myName = prof != null ? prof.optString("name", "") : "";
        // Name precedence: a non-empty "n" from the payload, then the account profile's name, then
        // "You".
        if (me != null && me.optString("n", "").length() > 0) myName = me.optString("n", "You");
        else if (myName.length() <= 0) myName = "You";
        // Without a payload "me" id the avatar falls back to Api.sid().
        String myId = me != null ? me.optString("id", Api.sid()) : Api.sid();
        LinearLayout my = new LinearLayout(act);
        my.setOrientation(LinearLayout.HORIZONTAL);
        my.setGravity(Gravity.CENTER_VERTICAL);
        my.setPadding(NUi.dp(10), NUi.dp(6), NUi.dp(10), NUi.dp(9));
        my.setBackground(make3DCushion(0xFF9C7242, 0xFFFFF9E8, 0xFFF7E4BC, 0xFFEBD096, 0xFFB88846, 1.5f, 8f, 3f));
        // rank number cell
        TextView myRk = new TextView(act);
        myRk.setText(myRank > 0 ? String.valueOf(myRank) : "--");
        myRk.setTextColor(0xFF4A2508);
        myRk.setTypeface(Typeface.DEFAULT_BOLD);
        myRk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
        myRk.setGravity(Gravity.CENTER);
        my.addView(myRk, new LinearLayout.LayoutParams(NUi.dp(32), -2));
        // The empty av argument means buildPhotoUrls can only offer the id-based route for this
        // avatar.
        my.addView(makeRingAvatar(myId, "", myName, 0xFF8C6432), makeAvLp());
        TextView myN = new TextView(act);
        myN.setText(myName); myN.setTextColor(0xFF3E2008);
        myN.setTypeface(Typeface.DEFAULT_BOLD); myN.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
        myN.setSingleLine(true); myN.setEllipsize(TextUtils.TruncateAt.END);
        my.addView(myN, new LinearLayout.LayoutParams(0, -2, 1f));
        // The coin count is shown as the raw number, with no grouping, unlike the win toast.
        my.addView(makeCoinVal(String.valueOf(myCoins)));
        LinearLayout.LayoutParams mpl = new LinearLayout.LayoutParams(-1, -2);
        mpl.topMargin = NUi.dp(4); mpl.bottomMargin = NUi.dp(6);
        col.addView(my, mpl);

        // ── Today / Yesterday tabs ──
        LinearLayout tabs = new LinearLayout(act);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        TextView tToday = makeRedTab("Today", !rankYest);
        // The active tab is drawn bright by makeRedTab; tapping it again is ignored inside
        // RankTabClick.
        tToday.setOnClickListener(new RankTabClick(this, false));
        LinearLayout.LayoutParams t1l = new LinearLayout.LayoutParams(0, NUi.dp(38), 1f);
        t1l.rightMargin = NUi.dp(6); tabs.addView(tToday, t1l);
        TextView tYest = makeRedTab("Yesterday", rankYest);
        tYest.setOnClickListener(new RankTabClick(this, true));
        LinearLayout.LayoutParams t2l = new LinearLayout.LayoutParams(0, NUi.dp(38), 1f);
        t2l.leftMargin = NUi.dp(6); tabs.addView(tYest, t2l);
        col.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        // Added last so the × and ? sit on top of the column content.
        attachTopRightClose(card, true);
    }

    // Cream column header text
    private TextView makeColHdr(String t, int g) {
        TextView tv = new TextView(act);
        tv.setText(t);
        tv.setTextColor(0xFFFFF6E0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tv.setGravity(g);
        return tv;
    }

    // ONE rank row — own cushion colours for ranks 1-3, a generic cushion for 4+.
    private View makeRankRow(int row, JSONObject u) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(NUi.dp(10), NUi.dp(7), NUi.dp(10), NUi.dp(10));

        int s1, s1b, s2, s3;
        if (row == 0) { s1=0xFFB88010; s1b=0xFFFFE673; s2=0xFFFFD447; s3=0xFFF2B622; }
        else if (row == 1) { s1=0xFF3A8AC4; s1b=0xFFB4E8FF; s2=0xFF88D4FF; s3=0xFF62BCEE; }
        else if (row == 2) { s1=0xFFA65A42; s1b=0xFFFCC6B0; s2=0xFFF0A68E; s3=0xFFDE8870; }
        else { s1=0xFFC4A672; s1b=0xFFFFF9E8; s2=0xFFFAECC8; s3=0xFFF0D9A8; }
        // s1 goes in as the shadow colour and s1b → s2 → s3 form the body gradient; the stroke is
        // a translucent white rim.
        r.setBackground(make3DCushion(s1, s1b, s2, s3, 0x88FFFFFF, 1f, 8f, 3.5f));

        TextView num = new TextView(act);
        num.setText(String.valueOf(row + 1));
        num.setTypeface(Typeface.DEFAULT_BOLD);
        num.setGravity(Gravity.CENTER);
        // Top three numbers sit in a 28 dp filled circle with a white border, while later numbers
        // are plain brown text in the same 28 dp width so the columns line up.
        if (row < 3) {
            num.setTextColor(0xFFFFFFFF);
            num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            GradientDrawable cr = new GradientDrawable();
            cr.setShape(GradientDrawable.OVAL);
            cr.setColor(row == 0 ? 0xFFF2B01E : (row == 1 ? 0xFF6A8BEE : 0xFFDE8870));
            cr.setStroke(NUi.dp(2), 0xFFFFFFFF);
            num.setBackground(cr);
            r.addView(num, new LinearLayout.LayoutParams(NUi.dp(28), NUi.dp(28)));
        } else {
            num.setTextColor(0xFF4A2808);
            num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
            r.addView(num, new LinearLayout.LayoutParams(NUi.dp(28), -2));
        }

        String pid = u.optString("id", "");
        // Accepts either "n" or "name" for the display name, then "Player".
        String nm = u.optString("n", u.optString("name", "Player"));
        r.addView(makeRingAvatar(pid, u.optString("av", ""), nm, 0xFF7B95B5), makeAvLp());

        TextView nme = new TextView(act);
        nme.setText(nm);
        nme.setTextColor(0xFF2B1C0E);
        nme.setTypeface(Typeface.DEFAULT_BOLD);
        nme.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
        nme.setSingleLine(true); nme.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(nme, new LinearLayout.LayoutParams(0, -2, 1f));

        // Accepts either "c" or "coins", defaulting to 0.
        long coins = u.optLong("c", u.optLong("coins", 0));
        r.addView(makeCoinVal(String.valueOf(coins)));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.bottomMargin = NUi.dp(5);
        r.setLayoutParams(rl);
        return r;
    }

    /** Avatar inside a white ring; falls back to the name's first letter. */
    private View makeRingAvatar(String pid, String av, String nm, int borderColor) {
        FrameLayout wrap = new FrameLayout(act);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xFFFFFFFF);
        wrap.setBackground(ring);
        int bd = NUi.dp(1.5f);
        wrap.setPadding(bd, bd, bd, bd);
        NAvatar n = new NAvatar(act, 34, 17);
        // The initial is the first character upper-cased, or "P" for an empty name.
        String initial = nm.length() > 0 ? nm.substring(0, Character.charCount(nm.codePointAt(0))).toUpperCase() : "P";
        n.set(buildPhotoUrls(pid, av), initial, borderColor, 17);
        wrap.addView(n, new FrameLayout.LayoutParams(NUi.dp(34), NUi.dp(34), Gravity.CENTER));
        return wrap;
    }
    /**
     * Square 37 dp slot with 8 dp on either side, shared by the list rows and the personal row so
     * their name columns start at the same x.
     */
    private LinearLayout.LayoutParams makeAvLp() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(NUi.dp(37), NUi.dp(37));
        l.leftMargin = NUi.dp(8); l.rightMargin = NUi.dp(8);
        return l;
    }

    /** Coin-value cell — coin icon from TpArt followed by the value text. */
    private LinearLayout makeCoinVal(String text) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = new ImageView(act);
        Bitmap bc = TpArt.get(act, "coin");
        if (bc != null) ic.setImageBitmap(bc);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(18));
        il.rightMargin = NUi.dp(4);
        box.addView(ic, il);
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextColor(0xFF3E2008);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setSingleLine(true);
        box.addView(tv);
        return box;
    }

    /** Today / Yesterday tab: active = bright red cushion with white text,
     *  inactive = dark red cushion with cream text. */
    private TextView makeRedTab(String t, boolean active) {
        TextView tv = new TextView(act);
        tv.setText(t);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
        tv.setTextColor(active ? 0xFFFFFFFF : 0xFFEED8CE);
        tv.setPadding(0, 0, 0, NUi.dp(3));
        if (active) {
            // Both states use the same radius and shadow depth, so switching tabs changes only
            // colours and not the height.
            tv.setBackground(make3DCushion(0xFF6E0A06, 0xFFEA3428, 0xFFC61D14, 0xFF9C100A, 0xFFFFB28A, 1.5f, 8f, 3.5f));
        } else {
            tv.setBackground(make3DCushion(0xFF5A2A20, 0xFFC4735E, 0xFFA65542, 0xFF8A3E2E, 0x88E8B4A0, 1.2f, 8f, 3.5f));
        }
        return tv;
    }

    // ── 2) PRIZE DISTRIBUTION ──────────
    // Single cream modal. Brown title. Header "Ranking/Coin(coin)".
    // 5 rows (1st 50%, 2nd 22%, 3rd 10%, 4~9 2%, 10~15 1%) with highlighted bonus.
    // 3 bullet notes. Top-right × badge at card corner.
    void showPrizeScreen() { subMode = "prize";
        FrameLayout card = buildCreamModal(false);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(16));
        card.addView(col, new FrameLayout.LayoutParams(-1, -2));

        TextView title = new TextView(act);
        title.setText("Prize distribution");
        title.setTextColor(0xFF6B360A);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, NUi.dp(12));
        col.addView(title);

        // Table container
        LinearLayout tbl = new LinearLayout(act);
        tbl.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable tbg = new GradientDrawable();
        tbg.setColor(0xFF9C7A4E);
        tbg.setCornerRadius(NUi.dp(10));
        tbl.setBackground(tbg);
        // Header
        LinearLayout h = new LinearLayout(act);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(8));
        TextView hr = new TextView(act); hr.setText("Ranking"); hr.setTextColor(0xFFFFFFFF);
        hr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); hr.setGravity(Gravity.CENTER);
        h.addView(hr, new LinearLayout.LayoutParams(0, -2, 1f));
        // Coin (icon) header
        LinearLayout ch = new LinearLayout(act);
        ch.setOrientation(LinearLayout.HORIZONTAL);
        ch.setGravity(Gravity.CENTER);
        TextView ct = new TextView(act); ct.setText("Coin "); ct.setTextColor(0xFFFFFFFF);
        ct.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ch.addView(ct);
        ImageView ci = new ImageView(act);
        Bitmap bc = TpArt.get(act, "coin"); if (bc != null) ci.setImageBitmap(bc);
        ch.addView(ci, new LinearLayout.LayoutParams(NUi.dp(16), NUi.dp(16)));
        // The header's 1 : 1.4 weights match the rows below, so "Coin" sits over the bonus column.
        h.addView(ch, new LinearLayout.LayoutParams(0, -2, 1.4f));
        tbl.addView(h);

        // Rows
        String[][] rows = {{"1","50%"},{"2","22%"},{"3","10%"},{"4~9","2%"},{"10~15","1%"}};
        for (int i = 0; i < rows.length; i++) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(8));
            // Odd rows get a darker band so alternate rows stand out against the table background.
            if (i % 2 == 1) row.setBackgroundColor(0xFF8A683D);
            TextView rk = new TextView(act); rk.setText(rows[i][0]); rk.setTextColor(0xFFFFFFFF);
            rk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); rk.setGravity(Gravity.CENTER);
            row.addView(rk, new LinearLayout.LayoutParams(0, -2, 1f));
            // Bonus text with a bold yellow percent
            SpannableStringBuilder sb = new SpannableStringBuilder("Total bonus " + rows[i][1]);
            // The span covers only the percent at the end: "Total bonus 50%" is 15 characters and
            // "50%" is 3, so idx = 12 and characters 12–14 become bold yellow.
            int idx = sb.length() - rows[i][1].length();
            sb.setSpan(new ForegroundColorSpan(0xFFFFDE4A), idx, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), idx, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView bn = new TextView(act); bn.setText(sb); bn.setTextColor(0xFFFFFFFF);
            bn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); bn.setGravity(Gravity.CENTER);
            row.addView(bn, new LinearLayout.LayoutParams(0, -2, 1.4f));
            tbl.addView(row);
        }
        LinearLayout.LayoutParams tbllp = new LinearLayout.LayoutParams(-1, -2);
        tbllp.bottomMargin = NUi.dp(12);
        col.addView(tbl, tbllp);

        // Notes
        String[] notes = {"1. The prize money will increase after each game round.",
                "2. There are a total of 15 people in the ranking list. The list is updated at 0 o'clock every day.",
                "3. The ranking of the leaderboard depends on the amount of players' bets. The more bets, the higher the ranking and the richer the rewards."};
        for (String n : notes) {
            TextView tv = new TextView(act);
            tv.setText(n); tv.setTextColor(0xFF5A3210); tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tv.setLineSpacing(NUi.dp(2), 1f);
            tv.setPadding(0, 0, 0, NUi.dp(8));
            col.addView(tv);
        }

        attachTopRightClose(card, false);
    }

    // ── 3) RULES ──────────────────
    // Full-screen white page: amber header with back arrow + "Rules", then the
    // numbered rules with hand diagrams.
    void showRulesScreen() { subMode = "rules";
        subLayer.removeAllViews();
        subLayer.setVisibility(VISIBLE);
        subLayer.setBackgroundColor(0xFFFFFFFF);
        subLayer.setOnClickListener(null);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        subLayer.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Amber header band + white "❮" + title
        FrameLayout hdr = new FrameLayout(act);
        hdr.setBackgroundColor(0xFFFFC107);
        TextView back = new TextView(act);
        back.setText("❮"); back.setTextColor(0xFFFFFFFF); back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new SubBackClick(this));
        hdr.addView(back, new FrameLayout.LayoutParams(NUi.dp(46), NUi.dp(46), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView tt = new TextView(act);
        tt.setText("Rules"); tt.setTextColor(0xFFFFFFFF); tt.setTypeface(Typeface.DEFAULT_BOLD);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18); tt.setGravity(Gravity.CENTER);
        hdr.addView(tt, new FrameLayout.LayoutParams(-1, -1));
        root.addView(hdr, new LinearLayout.LayoutParams(-1, NUi.dp(46)));

        // Scrollable body
        ScrollView sv = new ScrollView(act);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(18));
        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Q1 body text
        TextView q1 = makeRuleTxt("1. A, B and C will each get 3 cards. The biggest hand is the winner and win 2.9x your chaal.");
        body.addView(q1);

        // Q2 — 'Hand Ranking' heading + diagram rows: Trail > Straight Flush > Flush > Straight > Pair > High Card
        body.addView(makeRuleTxt("2. Hand Ranking."));
        body.addView(makeHandDiagramRow(
            new String[]{"Trail","Straight Flush","Flush"},
            new String[]{"3 same rank cards","3 consecutive cards of same suit","3 cards of the same suit"},
            new String[][]{{"A","A","A"},{"A","K","Q"},{"A","K","J"}},
            new int[][]{{1,0,0},{0,0,0},{0,0,0}}
        ));
        body.addView(makeHandDiagramRow(
            new String[]{"Straight","Pair","High Card"},
            new String[]{"Consecutive but not same suit","2 same rank cards","Not sequence/same suit/same rank"},
            new String[][]{{"A","K","Q"},{"A","A","K"},{"A","K","J"}},
            new int[][]{{0,1,0},{0,1,1},{0,0,1}}
        ));

        // Q3 — Greatest value rules
        body.addView(makeRuleTxt("3. when in same hand, winner is decided by biggest value. A>K>Q>>10>...>3>2"));
        // Two hands of 104 dp each; both rows of codes ({3,0,3} and {0,3,0}) mix suits, so the
        // picture shows a straight beating a lower straight.
        body.addView(makeMiniCompareRow(new String[][]{{"A","K","Q"},{"4","3","2"}},
            new int[][]{{3,0,3},{0,3,0}}));

        // Q4 — Suit rules
        body.addView(makeRuleTxt("4. When in same hand and value, winner is decided by suit: ♠>♥>♣>♦"));
        // Codes 0, 1, 3, 2 draw ♠, ♥, ♣, ♦ in that order, matching the suit ranking in the text
        // above.
        body.addView(makeMiniCompareRow(new String[][]{{"A","K","Q"},{"A","K","Q"},{"A","K","Q"},{"A","K","Q"}},
            new int[][]{{0,0,0},{1,1,1},{3,3,3},{2,2,2}}));

        // Q5
        body.addView(makeRuleTxt("5. This game has nothing to do with Google or Apple Inc.(AAPL)."));
    }
    // Rule text — dark grey, regular size
    private TextView makeRuleTxt(String t) {
        TextView tv = new TextView(act);
        tv.setText(t);
        tv.setTextColor(0xFF222222);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
        tv.setLineSpacing(NUi.dp(3), 1f);
        tv.setPadding(0, NUi.dp(6), 0, NUi.dp(8));
        return tv;
    }

    /** One row of hand examples: each cell is a card diagram (ranks + suits with a red
     *  ribbon title like "Trail") and a caption below, separated by ">" arrows. */
    private LinearLayout makeHandDiagramRow(String[] titles, String[] captions, String[][] ranks, int[][] suits) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, NUi.dp(2), 0, NUi.dp(10));
        for (int i = 0; i < titles.length; i++) {
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            HandDiagramView hv = new HandDiagramView(act, ranks[i], suits[i], titles[i]);
            // Fixed diagram height so every cell has the same band height.
            cell.addView(hv, new LinearLayout.LayoutParams(-1, NUi.dp(46)));
            TextView cap = new TextView(act);
            cap.setText(captions[i]);
            cap.setTextColor(0xFF555555);
            cap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            cap.setGravity(Gravity.CENTER);
            cap.setPadding(NUi.dp(2), NUi.dp(4), NUi.dp(2), 0);
            cell.addView(cap);
            // Width 0 with weight 1 splits the row evenly between cells; the arrows take only
            // their own width.
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1f);
            row.addView(cell, cl);
            if (i < titles.length - 1) {
                TextView arr = new TextView(act);
                arr.setText(">");
                arr.setTextColor(0xFF222222);
                arr.setTypeface(Typeface.DEFAULT_BOLD);
                arr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                arr.setGravity(Gravity.CENTER);
                // The 12 dp top padding drops the arrow level with the diagrams rather than the
                // row's top edge.
                arr.setPadding(NUi.dp(3), NUi.dp(12), NUi.dp(3), 0);
                row.addView(arr, new LinearLayout.LayoutParams(-2, -2));
            }
        }
        return row;
    }
    /**
     * Draws hands without ribbons, joined by ">". Rows with more than two hands use 72 dp cards,
     * so four fit across; two hands get 104 dp.
     */
    private LinearLayout makeMiniCompareRow(String[][] rankSets, int[][] suitSets) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, NUi.dp(2), 0, NUi.dp(10));
        for (int i = 0; i < rankSets.length; i++) {
            HandDiagramView hv = new HandDiagramView(act, rankSets[i], suitSets[i], null);
            int w = NUi.dp(rankSets.length > 2 ? 72 : 104);
            row.addView(hv, new LinearLayout.LayoutParams(w, NUi.dp(42)));
            if (i < rankSets.length - 1) {
                TextView arr = new TextView(act);
                arr.setText(">");
                arr.setTextColor(0xFF222222);
                arr.setTypeface(Typeface.DEFAULT_BOLD);
                arr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                arr.setPadding(NUi.dp(4), 0, NUi.dp(4), 0);
                row.addView(arr);
            }
        }
        return row;
    }

    // Tiny drawn-card illustration used in rule explainer (up to 3 cards with rank + suit)
    private static final class HandDiagramView extends View {
        final String[] ranks; final int[] suits; final String ribbon;
        HandDiagramView(Context context, String[] r, int[] s, String ribbon) {
            super(context); this.ranks = r; this.suits = s; this.ribbon = ribbon;
        }
        static final String[] SYMS = {"♠","♥","♦","♣"};
        /**
         * Paints and the rect are reused across draws, so onDraw allocates nothing but the
         * typeface.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rc = new RectF();
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            float gap = NUi.dp(5);
            // A 1 dp inset keeps the stroke inside the view bounds.
            rc.set(NUi.dp(1), NUi.dp(1), w - NUi.dp(1), h - NUi.dp(1));
            // White rounded card with an outline
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
            c.drawRoundRect(rc, gap, gap, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(NUi.dp(1.2f)); p.setColor(0xFFC8A662);
            c.drawRoundRect(rc, gap, gap, p);

            // 3 columns, each with a rank and a suit symbol
            p.setStyle(Paint.Style.FILL);
            // The 6 dp of width left after the 3 dp side margins is split into three equal
            // columns, and each symbol is centred in its column.
            float cw = (w - NUi.dp(6)) / 3f;
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Draws at most three columns even if more ranks are given, and fewer when fewer are
            // given.
            for (int i = 0; i < 3 && i < ranks.length; i++) {
                float cx = NUi.dp(3) + cw * i + cw / 2f;
                int si = suits[i];
                boolean red = (si == 1 || si == 2);
                tp.setColor(red ? 0xFFD91E2A : 0xFF1A1E28);
                tp.setTextSize(NUi.dp(11.5f));
                c.drawText(ranks[i], cx, NUi.dp(14), tp);
                tp.setTextSize(ribbon != null ? NUi.dp(10) : NUi.dp(14));
                // Out-of-range suit codes are clamped into 0–3 so SYMS is never indexed outside
                // its bounds.
                c.drawText(SYMS[Math.max(0, Math.min(3, si))], cx, ribbon != null ? NUi.dp(25) : h - NUi.dp(8), tp);
            }
            // Red ribbon caption
            if (ribbon != null && ribbon.length() > 0) {
                // The caption band covers 46 % to 84 % of the view height, below the ribbon-mode
                // suit line at 25 dp.
                rc.set(NUi.dp(2), h * 0.46f, w - NUi.dp(2), h * 0.84f);
                p.setColor(0xFFD9262E);
                c.drawRoundRect(rc, NUi.dp(3), NUi.dp(3), p);
                tp.setColor(0xFFFFFFFF);
                // Titles longer than 10 characters, such as "Straight Flush" at 14, drop to 8.5 dp
                // to fit the cell.
                tp.setTextSize(ribbon.length() > 10 ? NUi.dp(8.5f) : NUi.dp(10));
                Paint.FontMetrics fm = tp.getFontMetrics();
                // Subtracting half of ascent+descent from the centre puts the text's visual
                // middle, not its baseline, at the band's centre.
                c.drawText(ribbon, rc.centerX(), rc.centerY() - (fm.ascent + fm.descent)/2f, tp);
            }
        }
    }

    // ── 4) RECORDS ─────────────
    // Full-screen white page with header "Record", chair A/B/C icons, then one row
    // of Win/Fail badges per round (up to 20 rounds).
    void showRecordsScreen() { subMode = "rec";
        subLayer.removeAllViews();
        subLayer.setVisibility(VISIBLE);
        subLayer.setBackgroundColor(0xFFFFFFFF);
        subLayer.setOnClickListener(null);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        subLayer.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Header — white band + dark "❮" + title + bottom border
        FrameLayout hdr = new FrameLayout(act);
        hdr.setBackgroundColor(0xFFFFFFFF);
        TextView back = new TextView(act);
        back.setText("❮"); back.setTextColor(0xFF222222); back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new SubBackClick(this));
        hdr.addView(back, new FrameLayout.LayoutParams(NUi.dp(46), NUi.dp(46), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView tt = new TextView(act);
        tt.setText("Record"); tt.setTextColor(0xFF222222); tt.setTypeface(Typeface.DEFAULT_BOLD);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.5f); tt.setGravity(Gravity.CENTER);
        hdr.addView(tt, new FrameLayout.LayoutParams(-1, -1));
        root.addView(hdr, new LinearLayout.LayoutParams(-1, NUi.dp(46)));
        // Bottom border of header
        View sep = new View(act); sep.setBackgroundColor(0x18000000);
        // The divider is at least one pixel, so it never disappears on low-density screens.
        root.addView(sep, new LinearLayout.LayoutParams(-1, Math.max(1, NUi.dp(1))));

        // Chair A/B/C icon sub-header
        LinearLayout abc = new LinearLayout(act);
        abc.setOrientation(LinearLayout.HORIZONTAL);
        abc.setGravity(Gravity.CENTER);
        abc.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(6));
        abc.setBackgroundColor(0xFFFAFAFA);
        String[] chairBg = {"chair_a", "chair_b", "chair_c"};
        for (int i = 0; i < 3; i++) {
            FrameLayout seat = new FrameLayout(act);
            ImageView si = new ImageView(act);
            si.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The seats use TpArt images; a missing bitmap leaves an empty but sized slot so the
            // three columns stay even.
            Bitmap sb = TpArt.get(act, chairBg[i]); if (sb != null) si.setImageBitmap(sb);
            seat.addView(si, new FrameLayout.LayoutParams(NUi.dp(44), NUi.dp(48), Gravity.CENTER));
            abc.addView(seat, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        root.addView(abc, new LinearLayout.LayoutParams(-1, -2));

        // Scrollable grid: one row per round, one Win/Fail badge per chair.
        ScrollView sv = new ScrollView(act);
        LinearLayout grid = new LinearLayout(act);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(NUi.dp(12), NUi.dp(6), NUi.dp(12), NUi.dp(16));
        sv.addView(grid);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Each entry is read as the index of the winning chair, 0, 1 or 2.
        JSONArray hist = ctl.lastRes;
        if (hist == null || hist.length() == 0) {
            TextView emp = new TextView(act);
            emp.setText("Loading round history...");
            emp.setTextColor(0xFF777777);
            emp.setGravity(Gravity.CENTER);
            emp.setPadding(0, NUi.dp(36), 0, NUi.dp(36));
            grid.addView(emp);
        } else {
            // Shows at most the first 20 entries, in array order.
            int total = Math.min(20, hist.length());
            for (int i = 0; i < total; i++) {
                // A missing or non-numeric entry reads as −1, and any value outside 0–2 marks all
                // three chairs as Fail.
                int win = hist.optInt(i, -1);
                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setPadding(0, NUi.dp(6), 0, NUi.dp(6));
                for (int c = 0; c < 3; c++) {
                    boolean won = c == win;
                    // 34×34 circle: red for the winning chair, grey otherwise
                    FrameLayout cell = new FrameLayout(act);
                    TextView rb = new TextView(act);
                    rb.setText(won ? "Win" : "Fail");
                    rb.setTextColor(0xFFFFFFFF);
                    rb.setTypeface(Typeface.DEFAULT_BOLD);
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
                    rb.setGravity(Gravity.CENTER);
                    GradientDrawable cg = new GradientDrawable();
                    cg.setShape(GradientDrawable.OVAL);
                    cg.setColor(won ? 0xFFE50914 : 0xFFB8B8B8);
                    rb.setBackground(cg);
                    cell.addView(rb, new FrameLayout.LayoutParams(NUi.dp(34), NUi.dp(34), Gravity.CENTER));
                    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1f);
                    row.addView(cell, cl);
                }
                grid.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
        }
    }

    // ── 5) TEEN PATTI info ────────────
    // Cream modal with top-right × at card corner and a concise rule note.
    void showInfoScreen() { subMode = "info";
        FrameLayout card = buildCreamModal(false);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(NUi.dp(18), NUi.dp(16), NUi.dp(18), NUi.dp(16));
        // Added without LayoutParams, so the card's default FrameLayout params apply.
        card.addView(col);

        TextView t = new TextView(act);
        t.setText("Teen Patti Info");
        t.setTextColor(0xFF6B360A); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17); t.setGravity(Gravity.CENTER);
        t.setPadding(0, 0, 0, NUi.dp(10));
        col.addView(t);

        TextView b = new TextView(act);
        b.setTextColor(0xFF5A3210);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
        b.setText("Select a chip (10K-1M) and tap Chair A, B, or C to place your Boot Amount. The highest 3-card hand wins 2.9x!");
        col.addView(b);

        attachTopRightClose(card, false);
    }

    // "Ranking Jackpot" title: two offset stroke layers under a gradient fill
    private static final class TpTitle3D extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        TpTitle3D(Context context) { super(context); }
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            p.setTextAlign(Paint.Align.CENTER);
            // The text size is bounded by both height and width: at 1000×100 px it is min(78, 88)
            // = 78 px, so narrow views shrink the text instead of clipping it.
            float ts = Math.min(h * 0.78f, w * 0.088f);
            p.setTextSize(ts);
            Paint.FontMetrics fm = p.getFontMetrics();
            // Offsets the baseline by half of ascent+descent so the text is vertically centred.
            float cx = w * 0.5f, cy = h * 0.5f - (fm.ascent + fm.descent) * 0.5f;
            // Engraved layered 3D shader
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND);
            // A stroke width of 18 % of the text size gives the thick outer edge. The deeper
            // stroke is shifted 8 % down and the lighter one 3 %.
            p.setStrokeWidth(ts * 0.18f); p.setColor(0xFF8C4200);
            c.drawText("Ranking Jackpot", cx, cy + ts * 0.08f, p);
            p.setColor(0xFFB86208);
            c.drawText("Ranking Jackpot", cx, cy + ts * 0.03f, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFFFFFF);
            // The gradient runs from above the glyph tops to just below the baseline, so the fill
            // shades from pale at the top to deep at the bottom.
            p.setShader(new LinearGradient(cx, cy - ts*0.75f, cx, cy + ts*0.15f,
                new int[]{0xFFFFFEF0, 0xFFFFE04A, 0xFFFFB214},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            c.drawText("Ranking Jackpot", cx, cy, p);
            // Clearing the shader leaves the Paint plain for the next draw, whose stroke passes
            // must not pick up the gradient.
            p.setShader(null);
        }
    }

    // ── RankTabClick — owner=TpNatSheet, yest=true/false ──
    private static final class RankTabClick implements OnClickListener {
        final TpNatSheet owner; final boolean yest;
        RankTabClick(TpNatSheet o, boolean y) { owner = o; yest = y; }
        @Override public void onClick(View v) {
            // Tapping the tab that is already active does nothing, avoiding a needless rebuild and
            // reload.
            if (owner.rankYest == yest) return;
            owner.rankYest = yest;
            // Repaints at once from whatever is cached for the new tab, then asks the controller
            // to load it; onRankLoaded() repaints again when the data arrives.
            owner.renderRankScreen();
            owner.ctl.loadRank(yest);
        }
    }
    // ── SubBackClick — back button inside every modal ──
    // If current submode is 'prize', reopen Rank. Otherwise close the modal entirely.
    private static final class SubBackClick implements OnClickListener {
        final TpNatSheet owner; SubBackClick(TpNatSheet o) { owner = o; }
        @Override public void onClick(View v) {
            if ("prize".equals(owner.subMode)) owner.showRankScreen();
            else owner.closeSub();
        }
    }
    // ── PrizeClick — opens the prize screen ──
    private static final class PrizeClick implements OnClickListener {
        final TpNatSheet owner; PrizeClick(TpNatSheet o) { owner = o; }
        @Override public void onClick(View v) { owner.showPrizeScreen(); }
    }
    /** Single-second countdown clock for the Rank popup timer. Reschedules itself
     *  while the Rank modal is still the active submode — auto-stops when it closes. */
    void tickRankClock() {
        if (!"rank".equals(subMode) || rankTimerTv == null) return;
        rankTimerTv.setText(curResetCountdown());
        uiH.postDelayed(rankClock, 1000);
    }
    /**
     * Static nested runnables that hold the sheet explicitly; rankClock is the single instance
     * every post and removal refers to.
     */
    private static final class RankClockRun implements Runnable {
        final TpNatSheet owner; RankClockRun(TpNatSheet o) { owner = o; }
        @Override public void run() { owner.tickRankClock(); }
    }
    /**
     * Attached to the scrim only; it runs the full animated close.
     */
    private static final class CloseClick implements OnClickListener {
        final TpNatSheet owner; CloseClick(TpNatSheet o) { owner = o; }
        @Override public void onClick(View v) { owner.hideSheet(); }
    }
    /**
     * Carries one balance value into the UI thread, where applyExternalBal() applies its own
     * checks.
     */
    private static final class BalSyncRun implements Runnable {
        final TpNatSheet owner; final long bal;
        BalSyncRun(TpNatSheet o, long b) { owner = o; bal = b; }
        @Override public void run() { owner.applyExternalBal(bal); }
    }
    /**
     * Attached only by hideSheet(); showSheet() clears it before starting the open animation.
     */
    private static final class HideEnd extends AnimatorListenerAdapter {
        final TpNatSheet owner; HideEnd(TpNatSheet o) { owner = o; }
        @Override public void onAnimationEnd(Animator animator) { owner.finishHide(); }
    }
    /** Count down to the next local midnight, as HH:MM:SS. */
    private static String curResetCountdown() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar nxt = (java.util.Calendar) now.clone();
        // Adding to DAY_OF_YEAR lets Calendar roll the month and year, so 31 December still lands
        // on 1 January.
        nxt.add(java.util.Calendar.DAY_OF_YEAR, 1);
        nxt.set(java.util.Calendar.HOUR_OF_DAY, 0);
        nxt.set(java.util.Calendar.MINUTE, 0);
        nxt.set(java.util.Calendar.SECOND, 0);
        // The millisecond field is copied unchanged from now, so the gap is whole seconds; max(0,
        // …) keeps the display from going negative.
        long ms = Math.max(0, nxt.getTimeInMillis() - now.getTimeInMillis());
        long s = ms / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", s/3600, (s%3600)/60, s%60);
    }

    /** Photo URLs to try in order: (1) a direct avatar URL (http/https/data:image),
     *  (2) the server's profile photo route for the id. Null when neither exists. */
    private static String[] buildPhotoUrls(String id, String av) {
        boolean direct = av != null && (av.startsWith("http://") || av.startsWith("https://")
                || av.startsWith("data:image"));
        // The fallback route needs a non-empty id; the id is passed through Api.enc before it goes
        // into the path.
        String route = (id != null && id.length() > 0)
            ? (Api.base() + "/api/profile/photo/" + Api.enc(id) + ".jpg?v=1")
            : null;
        // With both available the direct value comes first, e.g. {av, route}; an id of "42" with
        // an empty av yields only the route.
        if (direct && route != null) return new String[]{ av, route };
        if (direct) return new String[]{ av };
        if (route != null) return new String[]{ route };
        return null;
    }

}
