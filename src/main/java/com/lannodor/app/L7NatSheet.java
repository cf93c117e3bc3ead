/*
 * A slot-machine sheet that holds the player's balance, bet ladder, jackpot pool, reel symbols and
 * payline tables. Its periodic work runs as small Runnables on a main-looper Handler: a winners
 * ticker, an auto-spin trigger, a 4-second live-state poll and a one-second jackpot countdown.
 * Each Runnable reschedules itself and stops once its guard fails, so the sheet must be open, or
 * the jackpot view shown, for a chain to continue.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slot game sheet.
 *
 * A FrameLayout that owns its data state, caches and timer runnable, so every tab switch and
 * response goes back to these same fields.
 *
 * The final view fields must be assigned before any render method runs, because only chestTrack is
 * null-checked before use.
 */
public class L7NatSheet extends FrameLayout {

    // --------------------------------------------------------------
    // state
    // --------------------------------------------------------------
    /**
     * The one live sheet, shared by every static entry point. It is replaced only when open is
     * called with a different activity, and each entry point does nothing while it is null.
     */
    private static L7NatSheet inst;

    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread. forceClose
     * drops everything still queued here.
     *
     * Main-looper handler shared by the countdown and the Api callback, so their work always runs
     * on the UI thread. Work posted here, such as chest results from ChestCb, runs on the UI
     * thread whatever thread delivered it.
     */
    final Handler uiH = new Handler(Looper.getMainLooper());

    /**
     * True from showSheet until finishHide; every server result handler checks it and drops
     * responses that arrive after the sheet is gone.
     *
     * open gates back and onBalance, which both do nothing while it is false. While spinning is
     * true, onBalance ignores every update.
     *
     * AutoRun reads open, spinning and autoSpin together, and a spin starts only when open and
     * autoSpin are true and spinning is false.
     */
    boolean open = false;
    /**
     * Set only during the exit animation; it blocks a second hideSheet and lets whichever of
     * HideEnd or HideFallback runs first finish the hide, since finishHide clears it and the other
     * then does nothing.
     *
     * Checked by HideEnd and HideFallback before they call finishHide, so neither finishes a hide
     * unless a close is in progress.
     */
    boolean closing = false;
    // sound on/off, persisted in prefs so it stays across opens
    boolean muted = false;

    // game flow
    boolean spinning = false;
    /**
     * When set, onSpinSettled schedules autoRun for another spin; a failed spin, a low balance or
     * closing the sheet clears it.
     */
    boolean autoSpin = false;
    /**
     * bal is the last balance accepted through onBalance. Only values of zero or more are ever
     * stored there.
     *
     * todayBet drives the chest progress bar, and lastWin is shown only while it is above zero.
     */
    long bal = 0L, todayWin = 0L, todayBet = 0L, lastWin = 0L;
    /**
     * Shown only until the first state or spin result replaces it.
     *
     * Fallback pool value, passed to JpMarqueeView. renderJackpot replaces it only when a payload
     * has a "pool" key, so a payload without one keeps the last known value.
     */
    long jpPool = 500000000L;
    /**
     * Value passed to fmtSecs for the clock label. Like jpPool, it keeps its old value when a
     * payload has no "left" key.
     *
     * JpClockRun decrements this value and stops at 0, so it never goes negative.
     */
    int jpLeft = 0;        // giay con lai (mode jackpot)
    /**
     * Bets step up from 1000 to 10000000, and betIdx indexes into bets, so index 0 selects 1000.
     */
    static final long[] DEFAULT_BETS = {1000,5000,10000,50000,100000,500000,1000000,5000000,10000000};
    /**
     * onStateDone swaps in a new array instead of writing into this one.
     */
    long[] bets = L7NatSheet.DEFAULT_BETS;
    /**
     * Index into bets; currentBet clamps it into range before reading.
     */
    int betIdx = 0;
    /** 本日ウィナーランキング（lobby の id/sid/photo 等）。 */
    JSONArray topWins = new JSONArray();
    /** 宝箱トラック: [{tier,label,reward,unlocked,claimed}]。空なら既定の5段を出す。 */
    JSONArray chests = new JSONArray();
    int tickerIdx = 0;

    // sub panel
    /**
     * Name of the sub-page on screen, or empty when none is shown. back() checks its length, and
     * the mode strings passed to openSub here are "help", "records", "jackpot" and "prize".
     *
     * Responses draw only when it matches their view ("records" or "jackpot"), so a late reply
     * never overwrites another view. JpClockRun keeps rescheduling only while this equals
     * "jackpot".
     */
    String subMode = "";   // tab dang mo
    /**
     * Picks the day for the jackpot view. It chooses the cache field, the preference key and the
     * "day" query value together, so all three must always agree.
     *
     * While true, JpClockRun stops reposting itself, so the countdown freezes on the previous
     * day's tab.
     */
    boolean jpYest = false; // tab jackpot hom qua

    /**
     * In-memory copies of the last good payloads. They are filled from the preferences store the
     * first time one is needed, then replaced by each successful response.
     */
    JSONObject cacheJpToday = null, cacheJpYest = null;
    /**
     * Last records payload, seeded from loadL7Cache("rec") the first time records open, so the
     * list can show before the request returns.
     */
    JSONObject cacheRec = null;

    static final String[] SYM_EMO = {"7","🔔","💎","🍉","🍇","🥭","🍒"};
    // 5 paylines, each as (row, column) pairs
    static final int[][] LINES = {
        {1,0,1,1,1,2}, {0,0,0,1,0,2}, {2,0,2,1,2,2},
        {0,0,1,1,2,2}, {2,0,1,1,0,2}
    };
    /**
     * Colour i draws payline i of LINES. Each payline holds three (row, column) cells, so
     * {0,0,1,1,2,2} is the diagonal from top-left to bottom-right.
     */
    static final int[] LINE_COLS = {0xFFFFD54F, 0xFF40E0D0, 0xFFFF6EC7, 0xFF7CFC00, 0xFFFF8C00};

    // realtime seat loops
    final TickerRun tickerRun = new TickerRun(this);
    final AutoRun autoRun = new AutoRun(this);
    /**
     * A single shared instance, so renderJackpot can remove it with removeCallbacks before posting
     * it again, and repeated renders never queue several copies.
     */
    final JpClockRun jpClockRun = new JpClockRun(this);

    // ── Live state poll (4s) ──────────────────
    final LiveStateRun liveStateRun = new LiveStateRun(this);
    // seat id -> last seen win, used to spot seats whose win just grew
    final HashMap<String, Long> prevSeatWins = new HashMap<>();
    /**
     * The first load after opening only records seat wins, so wins already on the board do not set
     * off bursts.
     */
    boolean stateLoadedOnce = false;
    /** 宝箱行のシグネチャ（変化が無ければ再構築しない） */
    private String chestSig = null;

    // --------------------------------------------------------------
    // view refs
    // --------------------------------------------------------------
    /**
     * act is the Context for every chip view built here and the target of the chest info toasts;
     * ChestInfoClick checks it for null before use.
     */
    final MainActivity act;
    /**
     * Null when the ToneGenerator constructor threw, so any code that plays a tone must check for
     * null first.
     */
    ToneGenerator tone;

    final View            dimBg;
    final FrameLayout     outerWrap;
    final LinearLayout    card;
    final TextView        tvBal;
    final IconBtn         tvMute;
    final TextView        tvMyRk;
    final NAvatar         avTop1;
    final TextView        tvWin1;
    final NAvatar         avTop2;
    final TextView        tvWin2;
    final NAvatar         avTop3;
    final TextView        tvWin3;
    /**
     * Three small avatars drawn as an overlapping cluster above the online count.
     */
    final NAvatar         avC1, avC2, avC3;
    final TextView        tvOnline;
    final TextView        tvTicker;
    final WinBurstView    winBurst;
    final SlotView        slotView;
    final TextView        tvTotBet, tvTodayWin, tvWin;
    final ImgBtn          tvAuto;
    final ImgBtn          tvSpin;
    final ChestTrackView  chestTrack;
    final LinearLayout    chestRow;

    final CoinFx          coinFx;
    final FrameLayout     subOverlay;
    final LinearLayout    subPanel;
    final TextView        jpGlobalTag;
    final TextView        subTitle;
    final TextView        subHelpBtn;
    /**
     * Container searched by JpClockRun for the view tagged "jp_clock"; if no such view exists, the
     * countdown keeps running but nothing is updated.
     */
    final LinearLayout    subBody;

    /*
     * Builds and runs a full-screen slot-machine sheet that sits on top of the activity's root view.
     * The constructor builds the whole view tree once: a dimmed backdrop, a cabinet card with a header
     * bar, a winners and online board, the reels, three readout boxes, the bet and spin buttons, and a
     * chest tray. Above these it adds a coin-effect layer and a sub-panel overlay for the help,
     * records, jackpot and prize pages. Every click is handled by a small static listener that holds
     * the sheet and calls one of its methods. The static entry points open, back, forceClose and
     * onBalance all act on the single shared instance and its flags.
     */

    /**
     * Private, so instances are created only through open(). The sheet starts GONE and clickable,
     * so while it is shown, touches do not fall through to the views behind it.
     */
    private L7NatSheet(final MainActivity activity) {
        super(activity);
        this.act = activity;
        this.setVisibility(GONE);
        this.setClickable(true);

        // Uses volume 65 on the music stream. Any failure leaves tone null, so a missing tone
        // generator does not stop the sheet from being built.
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 65); }
        catch (Throwable t) { tone = null; }
        // The art and sound helpers are initialised before any of the views below are created.
        L7Art.warm(activity);
        SoundFx.init(activity);

        // ── BG tối ──
        dimBg = new View(activity);
        // Alpha 0x77 gives a half-transparent black over the app. A tap on this area closes the
        // sheet.
        dimBg.setBackgroundColor(0x77000000);
        dimBg.setOnClickListener(new CloseClick(this));
        addView(dimBg, new FrameLayout.LayoutParams(-1, -1));

        // Clickable so that taps on the card are consumed here and never reach dimBg, which would
        // close the sheet. Clipping is turned off so the header can draw above the card's top
        // edge.
        outerWrap = new FrameLayout(activity);
        outerWrap.setClickable(true);
        outerWrap.setClipChildren(false);
        outerWrap.setClipToPadding(false);
        // Holds the cabinet body on top and the chest tray below it.
        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);

        LinearLayout cabBody = new LinearLayout(activity);
        cabBody.setOrientation(LinearLayout.VERTICAL);
        cabBody.setBackground(new CabinetDrawable());
        cabBody.setPadding(dp(16), dp(22), dp(16), dp(10));
        card.addView(cabBody, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(8), 0, dp(10), 0);

        // Balance badge (pill)
        LinearLayout balPill = new LinearLayout(activity);
        balPill.setOrientation(LinearLayout.HORIZONTAL);
        balPill.setGravity(Gravity.CENTER_VERTICAL);
        balPill.setPadding(dp(2), dp(2), dp(12), dp(2));
        balPill.setBackground(pillBg(0xFF252063, 0xFF141140, 0xFF6366F1, 1.8f, 17));

        TextView dicon = tv(activity, "$", 14, 0xFF7A4A00, true);
        dicon.setGravity(Gravity.CENTER);
        GradientDrawable dc = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xFFFFE680, 0xFFF0A818 });
        dc.setShape(GradientDrawable.OVAL);
        dc.setStroke(dp(1.5f), 0xFFC77F0A);
        dicon.setBackground(dc);
        balPill.addView(dicon, new LinearLayout.LayoutParams(dp(26), dp(26)));

        tvBal = tv(activity, "0", 15, 0xFFFFFFFF, true);
        tvBal.setGravity(Gravity.CENTER);
        tvBal.setSingleLine(true);
        tvBal.setMinWidth(dp(74));
        balPill.addView(tvBal, new LinearLayout.LayoutParams(-2, -2));
        head.addView(balPill, new LinearLayout.LayoutParams(-2, dp(30)));

        // This help button (icon 5) and the rules button (icon 3) both open the same "help" page.
        IconBtn helpBtn = new IconBtn(activity, 5);
        helpBtn.setOnClickListener(new SubOpenClick(this, "help"));
        head.addView(helpBtn, btnLp(dp(24), dp(24), dp(8)));
        // A spacer with zero width and weight 1 takes up the free space, which pushes the
        // remaining header buttons to the right edge.
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        IconBtn recordsBtn = new IconBtn(activity, 0);
        recordsBtn.setOnClickListener(new SubOpenClick(this, "records"));
        head.addView(recordsBtn, btnLp(dp(32), dp(32), dp(5)));

        tvMute = new IconBtn(activity, 1);
        tvMute.setOnClickListener(new MuteClick(this));
        head.addView(tvMute, btnLp(dp(32), dp(32), dp(5)));

        IconBtn rules = new IconBtn(activity, 3);
        rules.setOnClickListener(new SubOpenClick(this, "help"));
        head.addView(rules, btnLp(dp(32), dp(32), dp(5)));

        IconBtn x = new IconBtn(activity, 4);
        x.setOnClickListener(new CloseClick(this));
        head.addView(x, btnLp(dp(32), dp(32), dp(5)));

        LinearLayout winnersRow = new LinearLayout(activity);
        winnersRow.setOrientation(LinearLayout.HORIZONTAL);
        winnersRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams winnersRowLp = new LinearLayout.LayoutParams(-1, -2);
        // Column with a trophy and the player's rank, which shows "99+" until it is updated.
        // Tapping the column opens the jackpot page.
        LinearLayout lift = new LinearLayout(activity);
        lift.setOrientation(LinearLayout.VERTICAL);
        lift.setGravity(Gravity.CENTER);
        lift.addView(artIv(activity, "trophy", 40));
        tvMyRk = tv(activity, "99+", 12, 0xFFFFFFFF, true);
        tvMyRk.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        LinearLayout.LayoutParams lpRk = new LinearLayout.LayoutParams(-2, -2);
        lpRk.topMargin = dp(1);
        lift.addView(tvMyRk, lpRk);
        lift.setOnClickListener(new SubOpenClick(this, "jackpot"));
        winnersRow.addView(lift, new LinearLayout.LayoutParams(dp(50), -2));

        LinearLayout leader = new LinearLayout(activity);
        leader.setOrientation(LinearLayout.HORIZONTAL);
        leader.setGravity(Gravity.CENTER_VERTICAL);
        leader.setPadding(dp(5), dp(5), dp(5), dp(5));
        leader.setBackground(pillBg(0xFF1B154E, 0xFF120D38, 0xFF6B46A8, 1.2f, 5));

        // The three leader columns each have weight 1, and the online column has 1.45, for a total
        // of 4.45. Each leader column gets about 22% of the board width and the online column
        // about 33%.
        avTop1 = new NAvatar(activity, 38, -1);
        avTop1.set(null, "👑", 0, -1);
        tvWin1 = tv(activity, "Player", 9, 0xFFE9D5FF, false);
        leader.addView(winnerCol(activity, avTop1, tvWin1), new LinearLayout.LayoutParams(0, -2, 1));

        avTop2 = new NAvatar(activity, 38, -1);
        avTop2.set(null, "⭐", 1, -1);
        tvWin2 = tv(activity, "Player", 9, 0xFFE9D5FF, false);
        leader.addView(winnerCol(activity, avTop2, tvWin2), new LinearLayout.LayoutParams(0, -2, 1));

        avTop3 = new NAvatar(activity, 38, -1);
        avTop3.set(null, "🔥", 2, -1);
        tvWin3 = tv(activity, "Player", 9, 0xFFE9D5FF, false);
        leader.addView(winnerCol(activity, avTop3, tvWin3), new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout online = new LinearLayout(activity);
        online.setOrientation(LinearLayout.VERTICAL);
        online.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout cluster = new LinearLayout(activity);
        cluster.setOrientation(LinearLayout.HORIZONTAL);
        cluster.setGravity(Gravity.CENTER_VERTICAL);

        avC1 = new NAvatar(activity, 22, -1);
        avC1.set(null, "😎", 2, -1);
        
        avC2 = new NAvatar(activity, 22, -1);
        avC2.set(null, "🤩", 3, -1);
        
        avC3 = new NAvatar(activity, 22, -1);
        avC3.set(null, "🙂", 4, -1);
        
        cluster.addView(avC1, new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout.LayoutParams lpC2 = new LinearLayout.LayoutParams(dp(22), dp(22));
        // A -6dp margin on a 22dp avatar makes each one overlap the previous by 6dp. The four
        // circles together span 4×22 − 3×6 = 70dp.
        lpC2.leftMargin = -dp(6); // chồng lấn
        cluster.addView(avC2, lpC2);
        
        LinearLayout.LayoutParams lpC3 = new LinearLayout.LayoutParams(dp(22), dp(22));
        lpC3.leftMargin = -dp(6); // chồng lấn
        cluster.addView(avC3, lpC3);
        
        TextView plus = tv(activity, "•••", 8, 0xFF4B5563, true);
        plus.setGravity(Gravity.CENTER);
        GradientDrawable pc = new GradientDrawable(); pc.setShape(GradientDrawable.OVAL); pc.setColor(0xFFE5E7EB);
        plus.setBackground(pc);
        LinearLayout.LayoutParams lpPlus = new LinearLayout.LayoutParams(dp(22), dp(22));
        lpPlus.leftMargin = -dp(6);
        cluster.addView(plus, lpPlus);

        online.addView(cluster);
        tvOnline = tv(activity, "Online: 120", 11, 0xFFFFFFFF, false);
        tvOnline.setGravity(Gravity.CENTER);
        tvOnline.setSingleLine(true);
        LinearLayout.LayoutParams lpOn = new LinearLayout.LayoutParams(-2, -2);
        lpOn.topMargin = dp(4);
        online.addView(tvOnline, lpOn);

        LinearLayout.LayoutParams lpO = new LinearLayout.LayoutParams(0, -2, 1.45f);
        lpO.leftMargin = dp(2);
        leader.addView(online, lpO);

        tvTicker = tv(activity, "", 10, 0xFFFFFFFF, false);
        // Stacks the WinBurstView at full size over the leaderboard. Clipping is off so the burst
        // can draw past the board's edges.
        FrameLayout boardWrap = new FrameLayout(activity);
        boardWrap.setClipChildren(false);
        boardWrap.setClipToPadding(false);
        boardWrap.addView(leader, new FrameLayout.LayoutParams(-1, -2));
        winBurst = new WinBurstView(activity);
        boardWrap.addView(winBurst, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(0, -2, 1);
        lpB.leftMargin = dp(8);
        winnersRow.addView(boardWrap, lpB);
        cabBody.addView(winnersRow, winnersRowLp);

        // The reels get a reference to this sheet and a fixed height of 214dp.
        slotView = new SlotView(activity, this);
        LinearLayout.LayoutParams sLP = new LinearLayout.LayoutParams(-1, dp(214));
        sLP.topMargin = dp(8);
        cabBody.addView(slotView, sLP);

        LinearLayout dispRow = new LinearLayout(activity);
        dispRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpDR = new LinearLayout.LayoutParams(-1, -2);
        lpDR.topMargin = dp(6);
        lpDR.leftMargin = dp(2);
        lpDR.rightMargin = dp(2);
        // The weights are 1.65, 2.27 and 2.0, for a total of 5.92. TOTAL BET gets about 28% of the
        // row, TODAY'S WIN about 38% and WIN about 34%.
        tvTotBet = addDispBox(activity, dispRow, "TOTAL BET", 1.65f);
        tvTodayWin = addDispBox(activity, dispRow, "TODAY'S WIN", 2.27f);
        tvWin = addDispBox(activity, dispRow, "WIN", 2.0f);

        // These two boxes are restyled after addDispBox to bold italic at 20dp, so their values
        // stand out from the total bet.
        tvTodayWin.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        tvTodayWin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tvTodayWin.setTextColor(0xFFFFB300);
        
        tvWin.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        tvWin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tvWin.setTextColor(0xFFFFD54F);
        cabBody.addView(dispRow, lpDR);

        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setClipChildren(false);
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(-1, dp(48));
        lpA.topMargin = dp(8);
        // The weights are 1.68, 1.68, 2.02 and 3.23, for a total of 8.61. The spin button gets
        // 3.23 / 8.61 ≈ 37.5% of the 48dp-high row.
        ImgBtn minus = new ImgBtn(activity, "btn_minus", null);
        minus.setOnClickListener(new BetStepClick(this, -1));
        actionRow.addView(minus, new LinearLayout.LayoutParams(0, -1, 1.68f));

        ImgBtn plus2 = new ImgBtn(activity, "btn_plus", null);
        plus2.setOnClickListener(new BetStepClick(this, 1));
        actionRow.addView(plus2, new LinearLayout.LayoutParams(0, -1, 1.68f));

        // Unlike the other action buttons, this one is given a second image name, "btn_stop".
        tvAuto = new ImgBtn(activity, "btn_auto", "btn_stop");
        tvAuto.setOnClickListener(new AutoClick(this));
        actionRow.addView(tvAuto, new LinearLayout.LayoutParams(0, -1, 2.02f));

        tvSpin = new ImgBtn(activity, "btn_spin", null);
        tvSpin.setOnClickListener(new SpinClick(this));
        actionRow.addView(tvSpin, new LinearLayout.LayoutParams(0, -1, 3.23f));
        
        cabBody.addView(actionRow, lpA);

        LinearLayout trayCol = new LinearLayout(activity);
        trayCol.setOrientation(LinearLayout.VERTICAL);
        trayCol.setBackground(new TrayDrawable());
        trayCol.setPadding(dp(10), dp(12), dp(10), dp(12));

        FrameLayout trayWrap = new FrameLayout(activity);
        trayWrap.setBackground(pillBg(0x55120D38, 0x551B1450, 0xFF5B3A9E, 1.0f, 10));
        trayWrap.setPadding(dp(6), dp(4), dp(6), dp(6));

        // Added before chestRow in the same FrameLayout, so the row draws on top of the track. The
        // track is 16dp high and sits 18dp down from the top.
        chestTrack = new ChestTrackView(activity);
        FrameLayout.LayoutParams ctLp = new FrameLayout.LayoutParams(-1, dp(16));
        ctLp.topMargin = dp(18);
        ctLp.leftMargin = dp(4);
        ctLp.rightMargin = dp(4);
        trayWrap.addView(chestTrack, ctLp);

        chestRow = new LinearLayout(activity);
        chestRow.setOrientation(LinearLayout.HORIZONTAL);
        chestRow.setPadding(0, dp(2), 0, 0);
        
        trayWrap.addView(chestRow, new FrameLayout.LayoutParams(-1, -2));
        trayCol.addView(trayWrap, new LinearLayout.LayoutParams(-1, -2));

        card.addView(trayCol, new LinearLayout.LayoutParams(-1, -2));

        // The card starts 17dp down while the 34dp header is pinned to the top. Half of the
        // header, 17 of its 34dp, therefore hangs above the card's top edge.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2);
        clp.topMargin = dp(17);
        outerWrap.addView(card, clp);

        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-1, dp(34), Gravity.TOP);
        outerWrap.addView(head, hp);

        // Bottom gravity anchors the cabinet to the bottom of the screen. Everything above it
        // shows the dimmed backdrop.
        FrameLayout.LayoutParams wrapLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        addView(outerWrap, wrapLp);

        // Added after outerWrap and covering the whole sheet, so the coin effects draw above the
        // cabinet.
        coinFx = new CoinFx(activity);
        addView(coinFx, new FrameLayout.LayoutParams(-1, -1));

        // ── SUB PANEL (help / records / jackpot / prize) ──
        subOverlay = new FrameLayout(activity);
        // This overlay is added last, so it covers both the cabinet and the coin layer. It uses a
        // darker alpha, 0xCC, than the main backdrop. A tap outside subPanel, which is itself
        // clickable, goes to SubCloseClick.
        subOverlay.setBackgroundColor(0xCC000000);
        subOverlay.setVisibility(GONE);
        subOverlay.setClickable(true);
        subOverlay.setOnClickListener(new SubCloseClick(this));

        subPanel = new LinearLayout(activity);
        subPanel.setOrientation(LinearLayout.VERTICAL);
        subPanel.setClickable(true);
        GradientDrawable spd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFF282068, 0xFF181247, 0xFF0E0A2E });
        spd.setCornerRadius(dp(16));
        spd.setStroke(dp(2.5f), 0xFFEAB308);
        subPanel.setBackground(spd);
        subPanel.setPadding(dp(14), dp(12), dp(14), dp(14));
        LinearLayout shead = new LinearLayout(activity);
        shead.setOrientation(LinearLayout.HORIZONTAL);
        shead.setGravity(Gravity.CENTER_VERTICAL);

        jpGlobalTag = tv(activity, "Global", 13, 0xFF422006, true);
        jpGlobalTag.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        jpGlobalTag.setPadding(dp(12), dp(3), dp(12), dp(3));
        GradientDrawable tgd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xFFFEF08A, 0xFFEAB308 });
        tgd.setCornerRadius(dp(6));
        tgd.setStroke(dp(1), 0xFFFFFFFF);
        jpGlobalTag.setBackground(tgd);
        // The Global tag and the "?" button start hidden. The "?" button opens the "prize" page.
        jpGlobalTag.setVisibility(GONE);
        shead.addView(jpGlobalTag, new LinearLayout.LayoutParams(-2, -2));

        subTitle = tv(activity, "", 16, 0xFFFFFFFF, true);
        shead.addView(subTitle, new LinearLayout.LayoutParams(0, -2, 1));

        subHelpBtn = iconBtn(activity, "?", 0xFF1D4ED8, 0xFFFFFFFF);
        subHelpBtn.setVisibility(GONE);
        subHelpBtn.setOnClickListener(new SubOpenClick(this, "prize"));
        shead.addView(subHelpBtn, btnLp(dp(28), dp(28), dp(6)));

        TextView subX = iconBtn(activity, "\u2715", 0xFF1D4ED8, 0xFFFFFFFF);
        subX.setOnClickListener(new SubCloseClick(this));
        shead.addView(subX, btnLp(dp(28), dp(28), dp(6)));
        subPanel.addView(shead);

        ScrollView ss = new ScrollView(activity);
        subBody = new LinearLayout(activity);
        subBody.setOrientation(LinearLayout.VERTICAL);
        ss.addView(subBody, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the ScrollView fill whatever height the panel has left
        // below its header.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1);
        slp.topMargin = dp(8);
        subPanel.addView(ss, slp);

        // Computed once here as 74% of the screen height; for example, a 2000px screen gives a
        // 1480px panel.
        int subH = (int)(act.getResources().getDisplayMetrics().heightPixels * 0.74f);
        FrameLayout.LayoutParams spLP = new FrameLayout.LayoutParams(-1, subH, Gravity.CENTER);
        spLP.leftMargin = dp(14);
        spLP.rightMargin = dp(14);
        subOverlay.addView(subPanel, spLP);

        addView(subOverlay, new FrameLayout.LayoutParams(-1, -1));
        // Called last, after every field has been assigned.
        renderChests();
    }

    /**
     * Does nothing without an activity or a root view. The existing sheet is reused for the same
     * activity. For a different activity, the old sheet's loops are stopped and it is detached,
     * with any error ignored, before a new full-size sheet is added to the new root. bringToFront
     * keeps the sheet above views added to the root after it.
     */
    public static void open(MainActivity activity) {
        if (activity == null || activity.root == null) return;
        if (inst == null || inst.act != activity) {
            if (inst != null) {
                try {
                    inst.stopLoops();
                    if (inst.tone != null) inst.tone.release();
                    ViewGroup vg = (ViewGroup) inst.getParent();
                    if (vg != null) vg.removeView(inst);
                } catch (Throwable ignore) {}
            }
            inst = new L7NatSheet(activity);
            activity.root.addView(inst, new FrameLayout.LayoutParams(-1, -1));
        }
        inst.bringToFront();
        inst.showSheet();
    }

    /**
     * Returns false when no sheet is open, leaving the back press to the caller. Otherwise it
     * consumes the press: it steps back from the prize page to jackpot, closes any other sub-page,
     * or hides the sheet when no sub-page is shown.
     */
    public static boolean back() {
        if (inst == null || !inst.open) return false;
        if (inst.subMode.length() > 0) {
            // prize quay về jackpot
            if ("prize".equals(inst.subMode)) inst.openSub("jackpot");
            else inst.closeSub();
        } else inst.hideSheet();
        return true;
    }

    /**
     * Tears the sheet down at once. The flags are cleared, the loops stopped and every pending uiH
     * callback removed, including queued SyncUiRun posts. The reel and chest effects are then
     * reset, and the sheet ends up GONE. inst is kept, so a later open() with the same activity
     * reuses it.
     */
    public static void forceClose() {
        if (inst == null) return;
        inst.autoSpin = false;
        inst.spinning = false;
        inst.closing = false;
        inst.stopLoops();
        inst.uiH.removeCallbacksAndMessages(null);
        inst.slotView.stopError();
        inst.slotView.setAmbientActive(false);
        inst.chestTrack.setAmbientActive(false);
        inst.coinFx.clear();
        inst.closeSub();
        inst.open = false;
        inst.setVisibility(GONE);
    }

    /**
     * Ignored when there is no sheet, it is closed or a spin is running, and negative values are
     * dropped. For example, onBalance(500) stores 500 right away, while the display is updated
     * later on the main thread by the posted syncUi.
     */
    public static void onBalance(long c) {
        if (inst == null || !inst.open || inst.spinning) return;
        if (c >= 0) { inst.bal = c; inst.uiH.post(new SyncUiRun(inst)); }
    }

    /**
     * Runnable posted on uiH so that syncUi runs on the main thread and not on the caller's
     * thread.
     */
    private static final class SyncUiRun implements Runnable {
        private final L7NatSheet sheet;

        SyncUiRun(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void run() {
            sheet.syncUi();
        }
    }

    /**
     * One listener class serves every button that opens a sub-page. Each instance keeps the mode
     * string it was given when created.
     */
    private static final class SubOpenClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;
        private final String mode;

        SubOpenClick(L7NatSheet sheet, String mode) {
            this.sheet = sheet;
            this.mode = mode;
        }

        @Override
        public void onClick(android.view.View v) {
            sheet.openSub(mode);
        }
    }

    /**
     * Shared by a tap on the dark overlay and by the ✕ button, and it follows the same rule as
     * back(). From the prize page, both step back to the jackpot page; from any other page, they
     * close the panel.
     */
    private static final class SubCloseClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;

        SubCloseClick(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void onClick(android.view.View v) {
            // prize quay về jackpot
            if ("prize".equals(sheet.subMode)) {
                sheet.openSub("jackpot");
                return;
            }
            sheet.closeSub();
        }
    }

    private static final class SpinClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;

        SpinClick(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void onClick(android.view.View v) {
            sheet.doSpin();
        }
    }

    private static final class MuteClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;

        MuteClick(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void onClick(android.view.View v) {
            sheet.toggleMute();
        }
    }

    private static final class CloseClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;

        CloseClick(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void onClick(android.view.View v) {
            sheet.hideSheet();
        }
    }

    /**
     * Delta is -1 for the minus button and +1 for the plus button. Any limit on the bet is left to
     * stepBet.
     */
    private static final class BetStepClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;
        private final int delta;

        BetStepClick(L7NatSheet sheet, int delta) {
            this.sheet = sheet;
            this.delta = delta;
        }

        @Override
        public void onClick(android.view.View v) {
            sheet.stepBet(delta);
        }
    }

    private static final class AutoClick implements android.view.View.OnClickListener {
        private final L7NatSheet sheet;

        AutoClick(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void onClick(android.view.View v) {
            sheet.toggleAuto();
        }
    }

    /*
     * Runs a bottom sheet for a three-by-three reel slot game played with the shared coin balance.
     * showSheet resets flags, slides the panel up, starts delayed runnables and requests state;
     * hideSheet stops everything and slides it away. Server callbacks hand each Api.Result to a
     * runnable posted on the main-looper handler, so all view and field updates happen on the UI
     * thread. A spin sets spinning, posts a bet and waits for the reels to stop before applying the
     * new balance; while spinning is set, state loads leave the balance alone and the bet cannot
     * change. One overlay panel is reused for the jackpot, records, paytable and prize views.
     */

    // api callbacks hop onto the ui thread before touching views
    private static final class StateCb implements Api.Callback { final L7NatSheet s;
        StateCb(L7NatSheet s) { this.s = s; }
        @Override public void done(Api.Result r) { s.uiH.post(new StateUiRun(s, r)); } }
    private static final class SpinCb implements Api.Callback { final L7NatSheet s;
        SpinCb(L7NatSheet s) { this.s = s; }
        @Override public void done(Api.Result r) { s.uiH.post(new SpinUiRun(s, r)); } }
    private static final class ChestCb implements Api.Callback { final L7NatSheet s;
        ChestCb(L7NatSheet s) { this.s = s; }
        @Override public void done(Api.Result r) { s.uiH.post(new ChestUiRun(s, r)); } }
    private static final class RecordsCb implements Api.Callback { final L7NatSheet s;
        RecordsCb(L7NatSheet s) { this.s = s; }
        @Override public void done(Api.Result r) { s.uiH.post(new RecordsUiRun(s, r)); } }

    private static final class TickerRun implements Runnable {
        final L7NatSheet s; TickerRun(L7NatSheet s) { this.s = s; }
        @Override public void run() {
            if (!s.open) return;
            if (s.topWins != null && s.topWins.length() > 0) {
                // The modulo wraps the ticker round the list. With 3 entries and tickerIdx 4, index 1 is
                // shown.
                int i = s.tickerIdx % s.topWins.length();
                JSONObject w = s.topWins.optJSONObject(i); s.tickerIdx++;
                if (w != null) {
                    long amt = w.optLong("w", 0);
                    s.tvTicker.setText("\uD83C\uDFC6 " + w.optString("n", "Player") + " won " + fmt(amt));
                }
            }
            // Rescheduling happens even when topWins is empty, so the ticker starts showing entries as
            // soon as some arrive.
            s.uiH.postDelayed(this, 2600);
        }
    }

    private static final class AutoRun implements Runnable {
        final L7NatSheet s; AutoRun(L7NatSheet s) { this.s = s; }
        /**
         * Checks the shared flags each time it runs, so it does nothing once the sheet is closed,
         * auto mode is off, or a spin is already in progress.
         */
        @Override public void run() {
            // AutoRun never reschedules itself, so each auto spin needs a fresh post. It also does
            // nothing while a spin is still running.
            if (s.open && s.autoSpin && !s.spinning) s.doSpin();
        }
    }

    private static final class LiveStateRun implements Runnable {
        final L7NatSheet s; LiveStateRun(L7NatSheet s) { this.s = s; }
        @Override public void run() {
            if (!s.open) return;
            s.fetchState();
            // While today's jackpot view is shown, also poll the jackpot endpoint
            if ("jackpot".equals(s.subMode) && !s.jpYest)
                com.lannodor.app.Api.get("/api/l777/jackpot?day=today", 0, 6000, new JackpotCb(s));
            // The chain of polls ends only at the open check, after the sheet closes.
            s.uiH.postDelayed(this, 4000);
        }
    }

    private static final class JpClockRun implements Runnable {
        final L7NatSheet s; JpClockRun(L7NatSheet s) { this.s = s; }
        @Override public void run() {
            // Leaving the jackpot view or switching to yesterday ends the countdown chain. jpLeft stops
            // at 0 and never goes negative.
            if (!"jackpot".equals(s.subMode) || s.jpYest) return;
            if (s.jpLeft > 0) s.jpLeft--;
            // The clock is found by its tag on every tick, so whichever view carries "jp_clock" gets the
            // update.
            View v = s.subBody.findViewWithTag("jp_clock");
            if (v instanceof TextView) ((TextView) v).setText("🕒 " + fmtSecs(s.jpLeft));
            s.uiH.postDelayed(this, 1000);
        }
    }

    // ==========================================================================================
    // open/close
    // ==========================================================================================
    void showSheet() {
        // closing is cleared before the old exit animation is cancelled, so a HideEnd fired by
        // that cancel finds closing false and leaves the sheet open.
        open = true; closing = false;
        spinning = false; autoSpin = false; lastWin = 0;
        // Drops everything still queued from an earlier session, including a pending HideFallback
        // and stale result runnables.
        uiH.removeCallbacksAndMessages(null);
        slotView.stopError();
        // load sound setting, apply to the shared manager right away
        {
            // Same prefs file and key that toggleMute writes, so the choice survives reopening.
            android.content.SharedPreferences sp = act.getSharedPreferences("l7_cache", Context.MODE_PRIVATE);
            muted = sp.getBoolean("l7_muted", false);
            SoundFx.muted = muted;
            tvMute.setKind(muted ? 2 : 1);
        }
        slotView.setAmbientActive(true);
        chestTrack.setAmbientActive(true);
        // With prevSeatWins emptied, the first state load after opening seeds it instead of
        // comparing.
        stateLoadedOnce = false;
        prevSeatWins.clear();
        setVisibility(VISIBLE);

        dimBg.setAlpha(0f);
        dimBg.animate().cancel();
        dimBg.animate().alpha(1f).setDuration(300).start();

        // slide the panel up from the bottom; if it hasn't measured yet, give it a rough start so no jump
        int h = outerWrap.getHeight();
        // Before the first layout the height is 0; the 520dp guess keeps the panel offscreen
        // instead of snapping into view.
        if (h <= 0) h = dp(520);
        outerWrap.setTranslationY(h);
        outerWrap.animate().cancel();
        outerWrap.animate().translationY(0).setDuration(460)
                .setInterpolator(new DecelerateInterpolator(2.0f)).setListener(null).start();

        // Shows the locally known balance at once; the state load overwrites it when it arrives.
        bal = GiftCtl.balNow();
        syncUi();
        fetchState();
        // ambient ticker + live state poll
        uiH.removeCallbacks(tickerRun);
        uiH.postDelayed(tickerRun, 2500);

        uiH.removeCallbacks(liveStateRun);
        uiH.postDelayed(liveStateRun, 4000);
    }

    void hideSheet() {
        if (!open || closing) return;
        closing = true;
        autoSpin = false; spinning = false; stopLoops();
        // Clears result runnables as well as the loops, so a late spin or state result never lands
        // once closing has begun.
        uiH.removeCallbacksAndMessages(null);
        slotView.stopError();
        slotView.setAmbientActive(false);
        chestTrack.setAmbientActive(false);
        coinFx.clear();
        closeSub();

        dimBg.animate().cancel();
        dimBg.animate().alpha(0f).setDuration(320).start();

        int h = outerWrap.getHeight();
        if (h <= 0) h = dp(520);
        outerWrap.animate().cancel();
        outerWrap.animate().translationY(h).setDuration(420)
                .setInterpolator(new AccelerateInterpolator(1.6f))
                .setListener(new HideEnd(this)).start();

        // fallback in case the animation end never arrives
        uiH.postDelayed(new HideFallback(this), 480);
    }

    void finishHide() { open = false; closing = false; setVisibility(GONE); }

    void stopLoops() {
        uiH.removeCallbacks(tickerRun);
        uiH.removeCallbacks(autoRun);
        uiH.removeCallbacks(jpClockRun);
        uiH.removeCallbacks(liveStateRun);
    }

    // ==========================================================================================
    // state load
    // ==========================================================================================
    void fetchState() { Api.get("/api/l777/state", 0, 6000, new StateCb(this)); }

    void onStateDone(Api.Result r) {
        if (!open) return;
        // A failed or empty load returns here, and the live poll keeps running.
        if (r == null || !r.ok || r.json == null) return;
        JSONObject j = r.json;
        // if we're waiting on a spin result, don't touch the balance so it doesn't flip on you
        if (!spinning) {
            bal = j.optLong("balance", bal);
            todayWin = j.optLong("today_win", todayWin);
            todayBet = j.optLong("today_bet", todayBet);
        }
        // Jackpot figures come from the server on every load, even mid-spin, since no spin result
        // is pending for them.
        jpPool = j.optLong("jp_pool", jpPool);
        jpLeft = j.optInt("jp_left", jpLeft);

        // 120 is shown when the server omits the online count.
        tvOnline.setText("Online: " + j.optInt("online", 120));

        JSONArray tw = j.optJSONArray("top_wins");
        // The first three entries fill the podium; an avatar changes only when pickPhoto returns a
        // non-empty photo, otherwise the previous image stays.
        if (tw != null) {
            topWins = tw;
            if (tw.length() > 0) { JSONObject o = tw.optJSONObject(0);
                if (o != null) { tvWin1.setText(o.optString("n", "Top1"));
                    String ph = pickPhoto(o); if (ph.length() > 0) avTop1.set(new String[]{ph}, "\ud83d\udc51", 0, -1); } }
            if (tw.length() > 1) { JSONObject o = tw.optJSONObject(1);
                if (o != null) { tvWin2.setText(o.optString("n", "Top2"));
                    String ph = pickPhoto(o); if (ph.length() > 0) avTop2.set(new String[]{ph}, "\u2b50", 1, -1); } }
            if (tw.length() > 2) { JSONObject o = tw.optJSONObject(2);
                if (o != null) { tvWin3.setText(o.optString("n", "Top3"));
                    String ph = pickPhoto(o); if (ph.length() > 0) avTop3.set(new String[]{ph}, "\ud83d\udd25", 2, -1); } }
        }

        JSONArray ch = j.optJSONArray("chests");
        if (ch != null) chests = ch;
        // take the server's bet list; keep the chosen bet if it is still there, else reset when out of range
        JSONArray serverBets = j.optJSONArray("bets");
        if (serverBets != null && serverBets.length() > 0) {
            long oldBet = currentBet();
            long[] nb = new long[serverBets.length()];
            int oldIdx = -1;
            // Example: bets [100,500,1000] with betIdx 1 gives oldBet 500; a new list [200,500]
            // finds 500 at 1 and keeps it; a new list [200,300] finds nothing, and betIdx 1 stays
            // because it is in range, so the bet quietly becomes 300.
            for (int i = 0; i < nb.length; i++) {
                // An entry that cannot be read as a number becomes 100.
                nb[i] = serverBets.optLong(i, 100);
                if (nb[i] == oldBet) oldIdx = i;
            }
            bets = nb;
            if (oldIdx >= 0) betIdx = oldIdx;
            else if (betIdx >= bets.length) betIdx = 0;
        }
        int myRank = j.optInt("my_rank", 0);
        // A rank of 0, a negative value or anything over 99 is shown as "99+".
        tvMyRk.setText(myRank < 1 || myRank > 99 ? "99+" : String.valueOf(myRank));

        // detect new wins: any other seat whose w exceeds the last seen value gets a win burst
        if (stateLoadedOnce && tw != null && winBurst != null) {
            // Only the first four top-win entries can burst, each on the slot matching its
            // position.
            int cap = Math.min(4, tw.length());
            for (int i = 0; i < cap; i++) {
                JSONObject o = tw.optJSONObject(i);
                if (o == null) continue;
                // Seats are keyed by id, falling back to the display name when id is missing.
                String sid = o.optString("id", o.optString("n", ""));
                long w = o.optLong("w", 0);
                Long prev = prevSeatWins.get(sid);
                // Example: prev 500 and w 800 triggers a burst; the next poll still reporting 800
                // does not, and a seat seen for the first time triggers as long as w is above 0.
                if (w > 0 && (prev == null || w > prev.longValue())) {
                    // Both id fields are checked against the player; the player's own burst comes
                    // from onSpinSettled instead.
                    if (!isMyId(o.optString("id", "")) && !isMyId(o.optString("sid", ""))) {
                        winBurst.trigger(i < 3 ? i : 3, w);
                    }
                }
            }
        }
        // Every entry is recorded, not just the first four, and the map only empties on showSheet.
        if (tw != null) {
            for (int i = 0; i < tw.length(); i++) {
                JSONObject o = tw.optJSONObject(i);
                if (o == null) continue;
                String sid = o.optString("id", o.optString("n", ""));
                prevSeatWins.put(sid, o.optLong("w", 0));
            }
        }
        stateLoadedOnce = true;

        updateCluster();
        GiftCtl.setBal(bal);
        syncUi();
        renderChests();
        // Each successful load restarts the 4-second live poll, so only one poll chain runs while
        // the sheet stays open.
        uiH.removeCallbacks(liveStateRun);
        uiH.postDelayed(liveStateRun, 4000);
    }

    // ==========================================================================================
    // bet control
    // ==========================================================================================
    long currentBet() {
        // 10000 is used when no bet list exists; out-of-range indexes are clamped and written
        // back.
        if (bets == null || bets.length == 0) return 10000;
        if (betIdx < 0) betIdx = 0;
        if (betIdx >= bets.length) betIdx = bets.length - 1;
        return bets[betIdx];
    }

    void stepBet(int dir) {
        if (spinning) return;
        if (bets == null || bets.length == 0) return;
        // Wraps around in both directions: with 5 bets, betIdx 0 and dir -1 gives (0-1+5)%5 = 4.
        betIdx = (betIdx + dir + bets.length) % bets.length;
        playTone(24, 40);
        syncUi();
    }

    // ==========================================================================================
    // spin
    // ==========================================================================================
    void toggleAuto() {
        // Switching on starts a spin at once if idle; switching off lets a running spin finish but
        // stops the follow-up from being scheduled.
        autoSpin = !autoSpin;
        syncUi();
        if (autoSpin && !spinning) doSpin();
    }

    // flip sound, save it
    void toggleMute() {
        muted = !muted;
        SoundFx.muted = muted;
        // A failed save is ignored; the sound and icon still change for this session.
        try {
            act.getSharedPreferences("l7_cache", Context.MODE_PRIVATE)
                    .edit().putBoolean("l7_muted", muted).apply();
        } catch (Throwable ig) {}
        tvMute.setKind(muted ? 2 : 1);
    }

    void doSpin() {
        if (!open || spinning) return;
        long bet = currentBet();
        // Checked against the local balance, so a stale value can let the request through and
        // leave the server to refuse it.
        if (bal < bet) {
            autoSpin = false; syncUi();
            Toast.makeText(act, "Not enough coins", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the request so state loads hold the balance and stepBet is refused until the
        // reels settle.
        spinning = true;
        lastWin = 0;
        syncUi();
        slotView.startSpin();
        playSfx(1);

        try {
            JSONObject body = new JSONObject();
            body.put("id", Api.sid());
            body.put("bet", bet);
            Api.post("/api/l777/spin", body, 0, 10000, new SpinCb(this));
        } catch (Throwable e) {
            // If building or sending the request throws, the reels are stopped and both spin flags
            // cleared so the player can try again.
            spinning = false; autoSpin = false; slotView.stopError(); syncUi();
        }
    }

    void onSpinDone(Api.Result r) {
        // Reels and flags are reset even when closed, so reopening never starts stuck in a spin.
        if (!open) { spinning = false; autoSpin = false; slotView.stopError(); return; }
        if (r == null || !r.ok || r.json == null) {
            spinning = false; autoSpin = false; slotView.stopError();
            String m = "Spin failed";
            // The server's own error text replaces the generic message when one is present.
            if (r != null && r.error() != null && r.error().length() > 0) m = r.error();
            Toast.makeText(act, m, Toast.LENGTH_SHORT).show();
            syncUi();
            return;
        }
        JSONObject j = r.json;
        // The reply's grid is column-major, grid[column][row]; it is copied into the [row][column]
        // order finishSpin takes. If grid is missing or not exactly three columns every cell stays
        // 0; within a present grid, a missing column or cell becomes 6.
        int[][] grid = new int[3][3];
        JSONArray g = j.optJSONArray("grid");
        if (g != null && g.length() == 3) {
            for (int c = 0; c < 3; c++) {
                JSONArray col = g.optJSONArray(c);
                for (int rr = 0; rr < 3; rr++) grid[rr][c] = col != null ? col.optInt(rr, 6) : 6;
            }
        }
        JSONArray wins = j.optJSONArray("wins");
        long win = j.optLong("win", 0);
        long newBal = j.optLong("balance", bal);
        long newTW = j.optLong("today_win", todayWin);
        long newTB = j.optLong("today_bet", todayBet);
        long newJP = j.optLong("jp_pool", jpPool);
        JSONArray chestsNew = j.optJSONArray("chests");

        // wait for the reels to finish, then apply the result, so it doesn't flash at the start
        slotView.finishSpin(grid, wins, win, currentBet(),
                new SpinSettledRun(this, newBal, newTW, newTB, newJP, chestsNew, win));
    }

    private static final class SpinSettledRun implements Runnable {
        final L7NatSheet s; final long newBal, newTW, newTB, newJP, win;
        final JSONArray chestsNew;
        SpinSettledRun(L7NatSheet s, long nb, long tw, long tb, long jp, JSONArray ch, long w) {
            this.s = s; newBal = nb; newTW = tw; newTB = tb; newJP = jp; chestsNew = ch; win = w;
        }
        @Override public void run() { s.onSpinSettled(newBal, newTW, newTB, newJP, chestsNew, win); }
    }

    void onSpinSettled(long newBal, long newTW, long newTB, long newJP, JSONArray chestsNew, long win) {
        // spinning is cleared here on success, not when the response arrives, which keeps state
        // loads off the balance for the whole animation.
        spinning = false;
        bal = newBal; todayWin = newTW; todayBet = newTB; jpPool = newJP; lastWin = win;
        if (chestsNew != null) chests = chestsNew;

        GiftCtl.setBal(bal);
        syncUi();
        renderChests();

        if (win > 0) {
            // flash my own seat right away
            if (winBurst != null) winBurst.trigger(mySeatSlot(), win);
            // flash the spin button + coin shower over the slot
            tvSpin.flashWin();
            coinFx.win(win, currentBet(), slotView);
            // win sound picked by the win/bet multiplier
            long bet = currentBet();
            // Example: bet 1000 and win 25000 give 25, playing sound 7; with a bet of 0 the
            // multiplier is taken as 1 and sound 5 plays.
            float mult = bet > 0 ? (float) win / (float) bet : 1f;
            if (mult >= 100f) {
                playSfx(8);
            } else if (mult >= 20f) {
                playSfx(7);
            } else if (mult >= 3f) {
                playSfx(6);
            } else {
                playSfx(5);
            }
        }

        if (autoSpin && open) {
            // Removed first so only one autoRun is ever queued.
            uiH.removeCallbacks(autoRun);
            // Example with bet 1000: no win waits 450ms, a 2000 win waits 2500ms, a 3000 win
            // (three times the bet) waits 3400ms.
            long delay = 450;
            if (win > 0) {
                long bet = currentBet();
                // give bigger wins more time before the next auto spin
                delay = (bet > 0 && win >= bet * 3) ? 3400 : 2500;
            }
            uiH.postDelayed(autoRun, delay);
        }
    }

    // ==========================================================================================
    // chest
    // ==========================================================================================
    void claimChest(int idx) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", Api.sid());
            // The card index is sent as the chest tier.
            body.put("tier", idx);
            Api.post("/api/l777/chest", body, 0, 20000, new ChestCb(this));
        } catch (Throwable ig) {}
    }

    void onChestDone(Api.Result r) {
        // A null result is dropped silently, unlike a server refusal which shows a toast.
        if (!open || r == null) return;
        if (!r.ok || r.json == null) {
            String m = "Cannot claim yet";
            if (r.error() != null && r.error().length() > 0) m = r.error();
            Toast.makeText(act, m, Toast.LENGTH_SHORT).show();
            return;
        }
        // reward is used only for the toast; the new balance comes from the server's balance
        // field.
        long reward = r.json.optLong("reward", 0);
        bal = r.json.optLong("balance", bal);
        JSONArray ch = r.json.optJSONArray("chests");
        if (ch != null) chests = ch;

        GiftCtl.setBal(bal);
        playSfx(9);
        Toast.makeText(act, "+" + fmt(reward) + " coins claimed!", Toast.LENGTH_SHORT).show();
        syncUi();
        renderChests();
    }

    // ==========================================================================================
    // sub panels (jackpot / records / prize / help)
    // ==========================================================================================
    void openSub(String mode) {
        subMode = mode;
        subOverlay.setVisibility(VISIBLE);
        subOverlay.bringToFront(); // keep the overlay above the rest of the sheet
        subBody.removeAllViews();
        // The jackpot countdown is stopped on every open, so it only runs if the jackpot path
        // starts it again.
        uiH.removeCallbacks(jpClockRun);

        // jackpot gets its own theme, the rest keep the dark look
        boolean jp = "jackpot".equals(mode);
        subHelpBtn.setVisibility(jp ? VISIBLE : GONE);
        jpGlobalTag.setVisibility(GONE);
        // Other modes set their title below; an unrecognised mode keeps the previous title over an
        // empty body.
        if (jp) subTitle.setText("");
        GradientDrawable.Orientation orient = GradientDrawable.Orientation.TOP_BOTTOM;
        GradientDrawable bg = new GradientDrawable(orient,
                jp ? new int[]{0xFF3E2FA0, 0xFF2B1C75, 0xFF1A1052} : new int[]{0xFF282068, 0xFF181247, 0xFF0E0A2E});
        bg.setCornerRadius(dp(16)); bg.setStroke(jp ? dp(1.8f) : dp(2.5f), jp ? 0xFF6366F1 : 0xFFEAB308);
        subPanel.setBackground(bg);
        // records stretches to 72% of the screen height, the rest wrap their content
        boolean stretch = "records".equals(mode);
        android.view.ViewGroup.LayoutParams lp = subPanel.getLayoutParams();
        if (lp != null) {
            // Example: a 2400px tall screen gives a 1728px records panel.
            int tall = (int)(act.getResources().getDisplayMetrics().heightPixels * 0.72f);
            lp.height = stretch ? tall : ViewGroup.LayoutParams.WRAP_CONTENT;
            subPanel.setLayoutParams(lp);
        }
        // when stretched, let the scroll area take the remaining space
        View scroll = (View) subBody.getParent();
        if (scroll != null && scroll.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams slp = (LinearLayout.LayoutParams) scroll.getLayoutParams();
            // Height 0 with weight 1 makes the scroll area fill whatever the stretched panel has
            // left below the title.
            slp.height = stretch ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            slp.weight = stretch ? 1f : 0f;
            scroll.setLayoutParams(slp);
        }

        if ("help".equals(mode)) { subTitle.setText("Classic Slot - 5 Lines"); buildPaytable(); return; }
        if ("records".equals(mode)) { subTitle.setText("Game records");
            if (cacheRec == null) cacheRec = loadL7Cache("rec");
            // Cached records show at once and the request below refreshes them through RecordsCb.
            if (cacheRec != null) renderRecords(cacheRec);
            else subBody.addView(tv(act, "Loading...", 13, 0xFFD1FAE5, false));
            Api.get("/api/l777/records", 0, 6000, new RecordsCb(this)); return; }
        // Always starts on the current jackpot view rather than yesterday's.
        if (jp) { jpYest = false; loadJackpot(); return; }
        if ("prize".equals(mode)) { subTitle.setText("Prize distribution"); buildPrizeDist(); }
    }

    /**
     * Also stops the jackpot countdown so it does not keep ticking behind a closed overlay.
     */
    void closeSub() { subMode = ""; uiH.removeCallbacks(jpClockRun);
        subOverlay.setVisibility(GONE); }

    // paytable: lines diagram on top, then 4 rows of 2 cards - symbol icons + payout for the current bet
    void buildPaytable() {
        MainActivity ctx = act;
        // Payouts are worked out from the bet at build time and do not follow later bet changes
        // while the panel is open.
        long bet = currentBet();

        // 5-line diagram on top, bet line beside it
        LinearLayout hero = new LinearLayout(ctx);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable heroBg = new GradientDrawable();
        heroBg.setColor(0xFF063B2C); heroBg.setCornerRadius(dp(10));
        hero.setBackground(heroBg);

        hero.addView(new LinesDiagramView(ctx), new LinearLayout.LayoutParams(dp(92), dp(58)));

        LinearLayout heroR = new LinearLayout(ctx);
        heroR.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hrlp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        hrlp2.leftMargin = dp(12);
        heroR.addView(tv(ctx, "Classic Slot", 17, 0xFFFFFFFF, true));
        heroR.addView(tv(ctx, "5 Lines  (Bet: " + fmt(bet) + ")", 13, 0xFFA7F3D0, false));
        hero.addView(heroR, hrlp2);
        subBody.addView(hero);

        // row symbol (top -> bottom) and its payout multiplier
        final int[] rowSym = {0, 1, 2, 3, 4, 5, 6, 6};
        final double[] rowMs = {200, 60, 20, 10, 6, 3, 1, 0.6};
        for (int i = 0; i < rowSym.length; i += 2) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = dp(8);
            row.addView(payCard(ctx, rowSym[i], Math.round(bet * rowMs[i]), false),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout.LayoutParams rlpR = new LinearLayout.LayoutParams(0, -2, 1f);
            rlpR.leftMargin = dp(8);
            // True only for the eighth card (i = 6), which shows two symbols plus "ANY".
            boolean foot = (i + 1 == rowSym.length - 1); // last card shows the 2-symbol "any" combo
            row.addView(payCard(ctx, rowSym[i + 1], Math.round(bet * rowMs[i + 1]), foot), rlpR);
            subBody.addView(row, rlp);
        }
    }

    // one paytable card: 3 symbols (or 2 + "ANY") and the payout
    LinearLayout payCard(Context ctx, int sym, long pay, boolean any) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF074936, 0xFF032A1F});
        bg.setCornerRadius(dp(10)); bg.setStroke(dp(1.2f), 0xFF1F7A60);
        card.setBackground(bg);

        LinearLayout syms = new LinearLayout(ctx);
        syms.setOrientation(LinearLayout.HORIZONTAL);
        syms.setGravity(Gravity.CENTER_VERTICAL);
        int nSym = any ? 2 : 3;
        for (int k = 0; k < nSym; k++) syms.addView(artIv(ctx, "sym_" + sym, 23));
        if (any) syms.addView(tv(ctx, " ANY", 10, 0xFFA7F3D0, true));
        card.addView(syms, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView tv = tv(ctx, "= " + fmt(pay), 12, 0xFFFDE047, true);
        // Style 1 is Typeface.BOLD, so the payout is bold monospace and the digits line up between
        // cards.
        tv.setTypeface(Typeface.MONOSPACE, 1);
        card.addView(tv);
        return card;
    }

    /*
     * Builds the content of a slot-game sheet. It fills one shared container, subBody, with one of
     * three views: spin records, a jackpot leaderboard, or a static prize-distribution table. subMode
     * says which view is showing. Records and jackpot data come from Api responses. They are kept in
     * memory fields and also saved to the "l7_cache" shared preferences, so a cached copy can be drawn
     * at once while a fresh request runs. Network callbacks are moved onto the main-thread Handler uiH
     * before any view is touched. Each render clears subBody first, except buildPrizeDist, which only
     * appends.
     */

    /**
     * Click handler for the Today and Yesterday buttons. It holds a reference to the sheet instead
     * of being an inner class, and always reloads for the day it was built with.
     */
    private static final class JpTabClick implements OnClickListener {
        final L7NatSheet sheet;
        final boolean yes;

        JpTabClick(L7NatSheet sheet, boolean yes) {
            this.sheet = sheet;
            this.yes = yes;
        }

        @Override public void onClick(View v) {
            sheet.jpYest = yes;
            sheet.loadJackpot();
        }
    }

    /**
     * Api callback for jackpot requests. It does no view work itself and only hands the result to
     * the main thread.
     */
    private static final class JackpotCb implements Api.Callback {
        final L7NatSheet sheet;
        final boolean yest;

        JackpotCb(L7NatSheet sheet) {
            this.sheet = sheet;
            this.yest = sheet.jpYest;
        }

        /**
         * done may run on any thread Api uses, so the result is wrapped in JackpotUiRun and posted
         * to the main looper's handler, where views can be changed.
         */
        @Override public void done(final Api.Result r) {
            sheet.uiH.post(new JackpotUiRun(sheet, r, yest));
        }
    }

    /**
     * Reads a cached JSON object saved by saveL7Cache. A missing key gives null. So does any
     * stored text of two characters or fewer, such as "{}". Parse errors are caught, so a damaged
     * entry also gives null instead of throwing.
     */
    JSONObject loadL7Cache(String key) {
        try {
            String s = act.getSharedPreferences("l7_cache", 0).getString(key, "");
            if (s == null || s.length() <= 2) return null;
            return new JSONObject(s);
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Saves the payload as text with apply(), which writes in the background. A null payload is
     * ignored, so an existing entry is never cleared by a failed response.
     */
    void saveL7Cache(String key, JSONObject j) {
        if (j == null) return;
        try {
            act.getSharedPreferences("l7_cache", 0).edit().putString(key, j.toString()).apply();
        } catch (Throwable ignore) {}
    }

    /**
     * A successful records response always updates the memory and disk caches, but it is drawn
     * only while the records view is showing.
     */
    void onRecordsDone(Api.Result r) {
        if (r != null && r.ok && r.json != null) {
            cacheRec = r.json;
            saveL7Cache("rec", r.json);
            if ("records".equals(subMode)) renderRecords(r.json);
        } else if ("records".equals(subMode) && cacheRec == null) {
            subBody.removeAllViews();
            subBody.addView(tv(act, "Failed to load records.", 13, 0xFFFCA5A5, false));
        }
    }

    /**
     * Draws one card per entry in "list". Null entries are skipped without a placeholder. An empty
     * or absent list shows a single message instead.
     */
    void renderRecords(JSONObject d) {
        subBody.removeAllViews();
        JSONArray list = d.optJSONArray("list");
        if (list == null || list.length() == 0) {
            subBody.addView(tv(act, "No spin records yet.", 13, 0xFFD1FAE5, false));
            return;
        }
        // One formatter is made per render and reused for every row. It uses Locale.US so the
        // digits and layout do not change with the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.optJSONObject(i);
            if (it == null) continue;

            long rid = it.optLong("rid", 0L);
            long bet = it.optLong("bet", 0L);
            long win = it.optLong("win", 0L);
            long ob = it.optLong("old_bal", 0L);
            long nb = it.optLong("new_bal", 0L);
            // "at" is taken as seconds and turned into milliseconds for Date. For example,
            // 1700000000 becomes 1700000000000 ms. A missing value gives 0, which formats as the
            // epoch start in the device time zone.
            long at = it.optLong("at", 0L) * 1000L;
            JSONArray wins = it.optJSONArray("wins");

            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            GradientDrawable cbg = new GradientDrawable();
            cbg.setColor(0xFF063D2E);
            cbg.setCornerRadius(dp(10));
            // Cards with a positive win get a different border colour from losing cards. The same
            // test, win > 0, also picks the win-coins text colour and adds the WIN badge below.
            cbg.setStroke(dp(1), win > 0 ? 0xFFD4AF37 : 0xFF145339);
            card.setBackground(cbg);

            LinearLayout top = new LinearLayout(act);
            top.setOrientation(LinearLayout.HORIZONTAL);
            TextView tvRid = tv(act, String.valueOf(rid), 12, 0xFF5EEAD4, false);
            tvRid.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            top.addView(tvRid);
            top.addView(tv(act, sdf.format(new Date(at)), 11, 0xFF5EEAD4, false));
            card.addView(top);

            if (wins != null && wins.length() > 0) {
                LinearLayout winLine = new LinearLayout(act);
                winLine.setOrientation(LinearLayout.HORIZONTAL);
                winLine.setGravity(Gravity.CENTER_VERTICAL);
                winLine.addView(tv(act, "Win: ", 11, 0xFFA7F3D0, true));

                for (int k = 0; k < wins.length(); k++) {
                    JSONObject wv = wins.optJSONObject(k);
                    if (wv == null) continue;

                    // The symbol index is clamped to 0..6 before it builds the "sym_N" art name. A
                    // value of 9 becomes 6, -2 becomes 0, and a missing value defaults to 6.
                    int sym = Math.max(0, Math.min(6, wv.optInt("sym", 6)));
                    // A missing count defaults to 3. The loop below draws that many copies of the
                    // symbol, so a count of 0 or less adds no icons for that entry.
                    int cnt = wv.optInt("cnt", 3);

                    // Each win entry adds cnt icons to the same row. For example, wins
                    // [{sym:2,cnt:3},{sym:5,cnt:4}] put seven icons after "Win: ".
                    for (int t = 0; t < cnt; t++) {
                        ImageView miniIv = artIv(act, "sym_" + sym, 18);
                        winLine.addView(miniIv);
                    }
                }

                LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                wl.topMargin = dp(4);
                card.addView(winLine, wl);
            }

            LinearLayout money = new LinearLayout(act);
            money.setOrientation(LinearLayout.HORIZONTAL);
            money.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            mlp.topMargin = dp(4);

            LinearLayout bets = new LinearLayout(act);
            bets.setOrientation(LinearLayout.VERTICAL);
            bets.addView(tv(act, "Bet: " + "\uD83E\uDE99" + " " + fmt(bet), 12, 0xFFFFFFFF, true));
            bets.addView(tv(act, "Win coins: " + "\uD83E\uDE99" + " " + fmt(win), 12, win > 0 ? 0xFFFFD54F : 0xFFA7F3D0, true));
            bets.addView(tv(act, "Coin Balance: " + "\uD83E\uDE99" + " " + fmt(ob) + " -> " + fmt(nb), 11, 0xFFD1FAE5, false));
            // The text column takes weight 1, so the fixed 56x30 dp WIN badge, when present, sits
            // at the right edge.
            money.addView(bets, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // The badge is added only for winning spins and turned -10 degrees. Losing spins show
            // only the three text lines.
            if (win > 0) {
                TextView win5 = tv(act, "WIN", 13, 0xFFFFD54F, true);
                win5.setGravity(Gravity.CENTER);
                GradientDrawable wbg = new GradientDrawable();
                wbg.setColor(0x33FFD54F);
                wbg.setCornerRadius(dp(6));
                wbg.setStroke(dp(2), 0xFFFFD54F);
                win5.setBackground(wbg);
                win5.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(30)));
                win5.setRotation(-10f);
                money.addView(win5);
            }

            card.addView(money, mlp);

            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cp.topMargin = dp(6);
            subBody.addView(card, cp);
        }
    }

    /**
     * Draws the cached data for the chosen day first, or a loading message if there is none. It
     * then always asks the server for fresh data, which onJackpotDone handles through JackpotCb.
     */
    void loadJackpot() {
        String key = jpYest ? "jp_yest" : "jp_today";
        JSONObject cache = jpYest ? cacheJpYest : cacheJpToday;

        // The preferences store is read only when the memory field is empty. After that, memory is
        // used, even if the result was null and the disk is read again next time.
        if (cache == null) {
            cache = loadL7Cache(key);
            if (jpYest) cacheJpYest = cache;
            else cacheJpToday = cache;
        }

        if (cache != null) renderJackpot(cache);
        else {
            subBody.removeAllViews();
            subBody.addView(tv(act, "Loading Jackpot...", 13, 0xFFD1FAE5, false));
        }

        // The request goes out whether or not a cache was drawn. The cached screen is redrawn when
        // the response arrives, if the jackpot view is still showing.
        Api.get("/api/l777/jackpot?day=" + (jpYest ? "yest" : "today"), 0, 6000, new JackpotCb(this));
    }

    /**
     * Runs on the main thread. yest is the day the request asked for (jpYest when it was sent); it
     * chooses the cache field and preference key, and the reply is drawn only while that day is
     * still the one shown.
     */
    private void onJackpotDone(Api.Result r, boolean yest) {
        if (r != null && r.ok && r.json != null) {
            if (yest) cacheJpYest = r.json;
            else cacheJpToday = r.json;

            saveL7Cache(yest ? "jp_yest" : "jp_today", r.json);

            if ("jackpot".equals(subMode) && yest == jpYest) renderJackpot(r.json);
        } else {
            // On failure, the error text replaces the content only when no cached data exists for
            // the chosen day. Otherwise the cached leaderboard stays on screen.
            JSONObject cache = yest ? cacheJpYest : cacheJpToday;
            if ("jackpot".equals(subMode) && yest == jpYest && cache == null) {
                subBody.removeAllViews();
                subBody.addView(tv(act, "Failed to load jackpot.", 13, 0xFFFCA5A5, false));
            }
        }
    }

    /**
     * Rebuilds the whole jackpot view from a payload: title, marquee, clock, note, the scrolling
     * top list, the caller's own row if "me" is present, and the day tabs. It also updates jpPool,
     * jpLeft and tvMyRk as it goes.
     */
    void renderJackpot(JSONObject d) {
        subBody.removeAllViews();
        // These two keys are read before the marquee and clock are built, because both use the
        // updated fields.
        jpPool = d.optLong("pool", jpPool);
        jpLeft = d.optInt("left", jpLeft);

        JpTitleView title = new JpTitleView(act);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(56)
        );
        // The negative top margin pulls the title 24 dp up, into the space above the container.
        tp.topMargin = -dp(24);
        tp.bottomMargin = dp(4);
        subBody.addView(title, tp);

        JpMarqueeView mq = new JpMarqueeView(act, jpPool);
        LinearLayout.LayoutParams mq2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48)
        );
        subBody.addView(mq, mq2);

        // Yesterday's view shows a fixed label in place of a countdown. Only today's view shows
        // the formatted jpLeft, and only today's view schedules jpClockRun at the end.
        TextView clock = tv(
                act,
                jpYest ? "Yesterday Ranking" : "\uD83D\uDD52 " + fmtSecs(jpLeft),
                12,
                0xFF4ADE80,
                true
        );
        clock.setGravity(Gravity.CENTER);
        clock.setTag("jp_clock");
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(0xFF19114E);
        cb.setCornerRadius(dp(14));
        cb.setStroke(dp(1), 0xFF4C3D99);
        clock.setBackground(cb);
        clock.setPadding(dp(24), dp(3), dp(24), dp(3));

        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cl.gravity = Gravity.CENTER_HORIZONTAL;
        cl.topMargin = dp(7);
        subBody.addView(clock, cl);

        TextView note = tv(
                act,
                "The top 15 players on the leaderboard will receive gold coins based on the Jackpot amount.",
                11,
                0xFFF3F4F6,
                false
        );
        note.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nl.topMargin = dp(6);
        subBody.addView(note, nl);

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(6), dp(6), dp(6), dp(8));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(0x44100938);
        cbg.setCornerRadius(dp(10));
        cbg.setStroke(dp(1), 0x446366F1);
        card.setBackground(cbg);

        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setPadding(dp(4), dp(2), dp(8), dp(5));

        TextView th = tv(act, "Ranking", 11, 0xFFC4B5FD, true);
        th.setGravity(Gravity.CENTER);
        head.addView(th, new LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.WRAP_CONTENT));

        th = tv(act, "Name", 11, 0xFFC4B5FD, true);
        th.setGravity(Gravity.CENTER);
        head.addView(th, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        th = tv(act, "Coins Play", 11, 0xFFC4B5FD, true);
        th.setGravity(Gravity.CENTER);
        head.addView(th, new LinearLayout.LayoutParams(dp(96), LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(head);

        ScrollView sv = new ScrollView(act);
        LinearLayout inner = new LinearLayout(act);
        inner.setOrientation(LinearLayout.VERTICAL);
        sv.addView(inner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        JSONArray list = d.optJSONArray("list");
        if (list == null || list.length() == 0) {
            inner.addView(tv(act, "No players ranked yet.", 13, 0xFFC4B5FD, false));
        } else {
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.optJSONObject(i);
                if (p == null) continue;

                // The rank falls back to the list position plus one when "rk" is missing. It then
                // picks the row colours, the trophy or number cell, and the avatar argument.
                int rk = p.optInt("rk", i + 1);
                String name = p.optString("n", "Player");
                String photo = pickPhoto(p);
                long coins = p.optLong("c", 0);

                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(4), dp(5), dp(8), dp(5));

                int c1, c2;
                if (rk == 1) {
                    c1 = 0xFFFDE047;
                    c2 = 0xFFFACC15;
                } else if (rk == 2) {
                    c1 = 0xFFBAE6FD;
                    c2 = 0xFF7DD3FC;
                } else if (rk == 3) {
                    c1 = 0xFFFED7AA;
                    c2 = 0xFFFDBA74;
                } else {
                    c1 = 0xFF2E2375;
                    c2 = 0xFF1E1654;
                }

                // Dark text on the light top-3 rows, white text elsewhere
                int txt = rk <= 3 ? 0xFF1E1B4B : 0xFFFFFFFF;

                GradientDrawable rbg = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{c1, c2}
                );
                rbg.setCornerRadius(dp(6));
                if (rk > 3) rbg.setStroke(dp(0.8f), 0xFF4C3D99);
                row.setBackground(rbg);

                // The top three get a JpTrophyView in the same 52 dp column that other ranks fill
                // with a plain number, so the names stay lined up.
                if (rk <= 3) {
                    JpTrophyView badge = new JpTrophyView(act, rk);
                    row.addView(badge, new LinearLayout.LayoutParams(dp(52), dp(34)));
                } else {
                    TextView rk5 = tv(act, String.valueOf(rk), 13, 0xFFFDE047, true);
                    rk5.setGravity(Gravity.CENTER);
                    row.addView(rk5, new LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                NAvatar av = new NAvatar(act, 28, -1f);
                // A blank photo string passes null in place of an array. The last argument is rk %
                // 4, so rank 5 gives 1 and rank 8 gives 0.
                av.set(photo.length() > 0 ? new String[]{photo} : null, "\uD83D\uDE42", rk % 4, -1f);

                LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(dp(28), dp(28));
                la.leftMargin = dp(2);
                la.rightMargin = dp(8);
                row.addView(av, la);

                TextView nm = tv(act, name, 12, txt, true);
                nm.setSingleLine(true);
                nm.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(nm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                View divider = new View(act);
                divider.setBackgroundColor(rk <= 3 ? 0x28000000 : 0x33FFFFFF);
                LinearLayout.LayoutParams vdl = new LinearLayout.LayoutParams(dp(1), dp(18));
                vdl.leftMargin = dp(6);
                vdl.rightMargin = dp(6);
                row.addView(divider, vdl);

                ImageView ci = coinIv(act, 15);
                LinearLayout.LayoutParams cil = new LinearLayout.LayoutParams(dp(15), dp(15));
                cil.rightMargin = dp(4);
                row.addView(ci, cil);

                TextView cv = tv(act, fmtRank(coins), 12, txt, true);
                cv.setSingleLine(true);
                cv.setGravity(Gravity.END);
                row.addView(cv, new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Only rows after the first get a 5 dp gap, so the list starts flush with the card
                // padding.
                if (i > 0) rl.topMargin = dp(5);
                inner.addView(row, rl);
            }
        }

        // More than three entries fixes the scroll area at 142 dp, so longer lists scroll inside
        // the card. Three or fewer let it wrap its rows. The count includes null entries skipped
        // above.
        int svH = list != null && list.length() > 3 ? dp(142) : LinearLayout.LayoutParams.WRAP_CONTENT;
        card.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                svH
        ));

        LinearLayout.LayoutParams ca = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ca.topMargin = dp(6);
        subBody.addView(card, ca);

        JSONObject me = d.optJSONObject("me");
        if (me != null) {
            int myRank = me.optInt("rk", 0);
            long myCoin = me.optLong("c", 0);
            // Ranks 1 to 99 show as a number. Zero, which is the default when "rk" is missing,
            // negatives, and 100 or more all show "99+".
            String rkStr = myRank > 0 && myRank <= 99 ? String.valueOf(myRank) : "99+";

            // The header rank view tvMyRk shows only today's standing. Yesterday's rank appears in
            // the row below but never replaces it.
            if (!jpYest) tvMyRk.setText(rkStr);

            LinearLayout meRow = new LinearLayout(act);
            meRow.setOrientation(LinearLayout.HORIZONTAL);
            meRow.setGravity(Gravity.CENTER_VERTICAL);
            meRow.setPadding(dp(10), dp(7), dp(10), dp(7));

            GradientDrawable mbg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF4F46E5, 0xFFE0E7FF, 0xFF4338CA}
            );
            mbg.setCornerRadius(dp(8));
            mbg.setStroke(dp(1.5f), 0xFFFACC15);
            meRow.setBackground(mbg);

            TextView rk6 = tv(act, rkStr, 15, 0xFFFFFFFF, true);
            rk6.setShadowLayer(dp(2), 0, dp(1), 0xFF1E1B4B);
            meRow.addView(rk6, new LinearLayout.LayoutParams(dp(44), LinearLayout.LayoutParams.WRAP_CONTENT));

            NAvatar ma = new NAvatar(act, 28, -1f);
            String pu = pickPhoto(me);
            // The caller's own avatar always gets 0 as its third argument, where leaderboard rows
            // use rk % 4.
            ma.set(pu.length() > 0 ? new String[]{pu} : null, "\uD83D\uDE42", 0, -1f);

            LinearLayout.LayoutParams mal = new LinearLayout.LayoutParams(dp(28), dp(28));
            mal.rightMargin = dp(8);
            meRow.addView(ma, mal);

            TextView mn = tv(act, me.optString("n", "You"), 12, 0xFF1E1B4B, true);
            mn.setSingleLine(true);
            mn.setEllipsize(TextUtils.TruncateAt.END);
            meRow.addView(mn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            View vdv = new View(act);
            vdv.setBackgroundColor(0x28000000);
            LinearLayout.LayoutParams vd = new LinearLayout.LayoutParams(dp(1), dp(18));
            vd.leftMargin = dp(6);
            vd.rightMargin = dp(6);
            meRow.addView(vdv, vd);

            ImageView mc = coinIv(act, 15);
            LinearLayout.LayoutParams mcl = new LinearLayout.LayoutParams(dp(15), dp(15));
            mcl.rightMargin = dp(4);
            meRow.addView(mc, mcl);

            TextView mcv = tv(act, fmtRank(myCoin), 13, 0xFF1E1B4B, true);
            mcv.setSingleLine(true);
            mcv.setGravity(Gravity.END);
            meRow.addView(mcv, new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams ml2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            ml2.topMargin = dp(7);
            subBody.addView(meRow, ml2);
        }

        LinearLayout tab = new LinearLayout(act);
        tab.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(36)
        );
        tl.topMargin = dp(8);

        // The button for the current day is built as selected. Each button reloads through
        // JpTabClick, which fetches again even if that day is already showing.
        TextView b1 = tabBtn(act, "Today", !jpYest);
        b1.setOnClickListener(new JpTabClick(this, false));
        tab.addView(b1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        TextView b2 = tabBtn(act, "Yesterday", jpYest);
        b2.setOnClickListener(new JpTabClick(this, true));
        LinearLayout.LayoutParams b2l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        b2l.leftMargin = dp(10);
        tab.addView(b2, b2l);

        subBody.addView(tab, tl);

        // The countdown runs only for today. Removing any pending post first keeps one tick
        // scheduled at a time, however often today's view is redrawn.
        if (!jpYest) {
            uiH.removeCallbacks(jpClockRun);
            uiH.postDelayed(jpClockRun, 1000);
        }
    }

    /**
     * Appends a fixed table of rank ranges and shares, plus three rule notes, to subBody. It does
     * not clear subBody first, so anything already in it stays above the table.
     */
    void buildPrizeDist() {
        String[][] rows = {
                {"1", "Total bonus 50%"},
                {"2", "Total bonus 22%"},
                {"3", "Total bonus 10%"},
                {"4~9", "Total bonus 2%"},
                {"10~15", "Total bonus 1%"}
        };

        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setPadding(dp(10), dp(6), dp(10), dp(6));
        head.addView(tv(act, "Ranking", 13, 0xFF5EEAD4, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(tv(act, "Bonus \uD83E\uDE99", 13, 0xFF5EEAD4, true));
        subBody.addView(head);

        // The loop bound 5 must match the number of rows in the rows array. Changing one without
        // the other either drops rows or throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 5; i++) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));

            GradientDrawable bg = new GradientDrawable();
            // Rows switch between two background colours by index, starting with the darker one at
            // index 0.
            bg.setColor(i % 2 == 1 ? 0xFF0A4E3B : 0xFF063D2E);
            bg.setCornerRadius(dp(6));
            row.setBackground(bg);

            row.addView(tv(act, rows[i][0], 13, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(tv(act, rows[i][1], 13, 0xFFFDE047, true));
            subBody.addView(row);
        }

        String[] notes = {
                "1. The prize money will increase after each game round.",
                "2. There are a total of 15 people in the ranking list. The list is updated at 0 o'clock every day.",
                "3. The ranking of the leaderboard depends on the amount of players' Coins Played. The more Coins Played in the game, the higher the ranking and the richer the rewards."
        };

        // Each note gets full width and an 8 dp top margin, so the notes stack under the table one
        // per paragraph.
        for (String note : notes) {
            TextView tv = tv(act, note, 12, 0xFFE5E7EB, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.topMargin = dp(8);
            subBody.addView(tv, lp);
        }
    }

    /*
     * Builds and refreshes a FrameLayout panel for a slot screen that shows balance, bet and win
     * counters, a winners ranking and a chest reward track. Callers write the plain fields (bal,
     * todayBet, topWins, chests and so on) and then call syncUi, updateCluster or renderChests, which
     * copy that state into the view fields. Chest chips send taps to claimChest or to a toast on act
     * through two small listener classes. The remaining helpers format numbers and build styled views,
     * and sounds are skipped while muted is true.
     */

    /**
     * Each chip gets its own instance that holds its tier, so a tap claims exactly that chip's
     * tier.
     */
    private static final class ChestClick implements OnClickListener {
        private final L7NatSheet sheet; private final int tier;
        ChestClick(L7NatSheet s, int t) { sheet = s; tier = t; }
        @Override public void onClick(View v) { sheet.claimChest(tier); }
    }
    /**
     * Integer division truncates with no decimals: 25,000,000 gives "25M", 1,500 gives "1K" and
     * 999 gives "999".
     */
    static String fmtRw(long value) {
        if (value >= 1000000000L) return (value/1000000000L) + "B";
        if (value >= 1000000L) return (value/1000000L) + "M";
        if (value >= 1000L) return (value/1000L) + "K";
        return String.valueOf(value);
    }
    /**
     * Used only for chips that are neither unlocked nor claimed, so a tap shows what the tier
     * needs and pays.
     */
    private static final class ChestInfoClick implements OnClickListener {
        private final L7NatSheet sheet; private final long reward; private final String label;
        ChestInfoClick(L7NatSheet s, String l, long r) { sheet = s; label = l; reward = r; }
        @Override public void onClick(View v) { if (sheet.act != null) sheet.act.natToast("Play " + label + " coins → Win " + fmtRw(reward) + " coins!"); }
    }

    void syncUi() {
        tvBal.setText(fmt(bal));
        // The bet field has two layouts: zero-padded digits for up to seven digits, or grouped
        // text in a smaller size beyond that.
        long tb = currentBet();
        String s = String.valueOf(tb);
        // Example: a bet of 2500 becomes "0002500" with the three leading zeros dimmed, and
        // 12345678 becomes "12,345,678" at 13dp.
        if (s.length() <= 7) {
            // 7桁未満は先頭を暗色の0で埋める
            StringBuilder pad = new StringBuilder();
            for (int i = s.length(); i < 7; i++) pad.append('0');
            SpannableString ss = new SpannableString(pad.toString() + s);
            // The span is applied only when padding exists, since a seven-digit bet has nothing to
            // dim.
            if (pad.length() > 0) ss.setSpan(new ForegroundColorSpan(0xFF2A3033), 0, pad.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTotBet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            tvTotBet.setText(ss);
        } else {
            tvTotBet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tvTotBet.setText(fmt(tb));
        }
        tvTodayWin.setText(fmt(todayWin));
        // A zero or negative lastWin clears the field instead of showing "0".
        tvWin.setText(lastWin > 0 ? fmt(lastWin) : "");
        tvSpin.setBusy(spinning);
        tvAuto.setLit(autoSpin);
    }

    /** topWins の4〜6位の写真をアバター小窓3つへ出す。 */
    void updateCluster() {
        // Slots 0..2 read ranking indices 3..5, so index i+3 must exist. A slot with no photo URL
        // is not set, so it keeps whatever it showed before.
        NAvatar[] avs = {avC1, avC2, avC3};
        for (int i = 0; i < 3; i++) {
            String n = "";
            if (topWins != null && topWins.length() > i + 3) {
                JSONObject w = topWins.optJSONObject(i + 3);
                if (w != null) n = pickPhoto(w);
            }
            if (n.length() > 0) avs[i].set(new String[]{ n }, "\uD83D\uDE0E", i + 2, -1);
        }
    }

    /** 宝箱行を描き直す。
     *   ・サーバの chests（tier/label/reward/unlocked/claimed）を優先、空なら既定の5段。
     *   ・行シグネチャが変わらず行が残っていれば再構築しない。
     *   ・進捗トラックは today_bet で常時更新。 */
    void renderChests() {
        // Progress is updated before the signature check, so the bar moves even when the chips are
        // not rebuilt.
        if (chestTrack != null) chestTrack.setBetProgress(todayBet);
        // The whole JSON text is the signature, so a change in any field of any chest rebuilds
        // every chip, and a null array gives "-".
        String sig = chests == null ? "-" : chests.toString();
        // The child count check forces a rebuild when the row has been emptied, even if the data
        // is unchanged.
        if (sig.equals(chestSig) && chestRow.getChildCount() > 0) return;
        chestSig = sig;
        chestRow.removeAllViews();
        // Default rewards by tier 1..5, used when a server row has no reward or when there is no
        // server data at all.
        long[] rewards = {500000L, 5000000L, 25000000L, 50000000L, 250000000L};
        if (chests != null && chests.length() != 0) {
            for (int k = 0; k < chests.length(); k++) {
                JSONObject ch = chests.optJSONObject(k); if (ch == null) continue;
                int tier = ch.optInt("tier", k + 1);
                // Example: a row with tier 3 and no reward pays 25,000,000 ("25M"). A missing tier
                // falls back to position k+1, and a tier outside 1..5 falls back to 500,000.
                long reward = ch.optLong("reward", (tier >= 1 && tier <= 5) ? rewards[tier - 1] : 500000L);
                addChestChip(tier, ch.optString("label", ""), reward, ch.optBoolean("unlocked", false), ch.optBoolean("claimed", false));
            }
        } else {
            // All fallback chips are locked and unclaimed, so every tap on them shows the info
            // toast.
            String[] labels = {"10M", "100M", "500M", "1B", "5B"};
            for (int i = 0; i < 5; i++) addChestChip(i + 1, labels[i], rewards[i], false, false);
        }
    }

    /** 宝箱1つ分: 到達済み未受取は金縁＋タップで受取、受取済は暗く＋✓、未到達はタップで条件を表示。 */
    void addChestChip(int tier, String label, long reward, boolean unlocked, boolean claimed) {
        LinearLayout f = new LinearLayout(act);
        f.setOrientation(LinearLayout.VERTICAL); f.setGravity(Gravity.CENTER_HORIZONTAL); f.setPadding(dp(2), dp(3), dp(2), dp(2));
        // Only a claimable chip gets the gold fill and stroke.
        if (unlocked && !claimed) { GradientDrawable chipBg = new GradientDrawable(); chipBg.setColor(0x33FFD54F); chipBg.setCornerRadius(dp(10)); chipBg.setStroke(dp(1.5f), 0xFFFFD54F); f.setBackground(chipBg); }
        // Clamps the tier to art index 0..4, so tier 0 uses chest_0 and tier 7 uses chest_4.
        int ai = Math.max(0, Math.min(4, tier - 1));
        ImageView orb = artIv(act, "chest_" + ai, 34);
        orb.setAlpha(1f);
        if (claimed) orb.setColorFilter(0x7709071A, PorterDuff.Mode.SRC_ATOP); else orb.clearColorFilter();
        f.addView(orb);
        // The label is gold only when the chip is claimable, and claimed chips get a check mark
        // prefix.
        TextView lb = tv(act, claimed ? "✓ " + label : label, 12, (!unlocked || claimed) ? 0xFFFFFFFF : 0xFFFFD54F, true); lb.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp1.topMargin = dp(5); f.addView(lb, lp1);
        TextView rw = tv(act, "\uD83E\uDE99" + fmtRw(reward), 10, claimed ? 0x99A5B4FC : 0xFFFFE082, true); rw.setShadowLayer(dp(1.5f), 0, dp(1), 0xFF000000);
        f.addView(rw);
        // There are three states: claimable chips claim, locked chips show info, and claimed chips
        // get no listener, so a tap does nothing.
        if (unlocked && !claimed) f.setOnClickListener(new ChestClick(this, tier));
        else if (!claimed) f.setOnClickListener(new ChestInfoClick(this, label, reward));
        // Zero width with weight 1 splits the row evenly among the chips.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); chestRow.addView(f, lp);
    }

    // ===== ユーティリティ =====
    void playTone(int t, int ms) { if (muted || tone == null) return; try { tone.startTone(t, ms); } catch (Throwable ignored) {} }
    void playSfx(int id) { if (muted) return; SoundFx.play(id); }

    int dp(float v) { return NUi.dp(v); }
    /** 相対パスを Api.base() 付きの絶対URLにする */
    static String absUrl(String p) {
        if (p == null || p.length() == 0) return "";
        if (p.startsWith("http://") || p.startsWith("https://")) return p;
        return Api.base() + (p.startsWith("/") ? "" : "/") + p;
    }

    /** 自分のIDか（sid そのもの、または sid の '-' 以降と一致） */
    boolean isMyId(String id) {
        if (id == null || id.length() == 0) return false;
        String me = Api.sid(); if (me == null) return false;
        if (id.equals(me)) return true;
        int d = me.indexOf('-'); return d >= 0 && id.equals(me.substring(d + 1));
    }
    /** 上位3の中での自分の position（0/1/2）。入っていなければ3 */
    int mySeatSlot() {
        // Both the id and sid of each of the first three rows are checked, and the first match
        // wins. A null array, a short array or no match gives 3.
        if (topWins == null) return 3;
        int n = Math.min(3, topWins.length());
        for (int i = 0; i < n; i++) { JSONObject w = topWins.optJSONObject(i); if (w != null && (isMyId(w.optString("id","")) || isMyId(w.optString("sid","")))) return i; }
        return 3;
    }
    /** wins行の ph/photo/avatar フィールドから photo URL を取り出す（無ければ id/uid/sid→/api/profile/photo/<id>.jpg） */
    static String pickPhoto(JSONObject w) {
        if (w == null) return "";
        // Precedence is ph, then photo, then avatar. Without any of them the id, uid or sid builds
        // a profile photo path with "?v=1".
        String p = w.optString("ph", w.optString("photo", w.optString("avatar", "")));
        if (p.length() > 0) return absUrl(p);
        String id = w.optString("id", w.optString("uid", w.optString("sid", "")));
        if (id.length() > 0) return absUrl("/api/profile/photo/" + id + ".jpg?v=1");
        return "";
    }
    /**
     * US grouping, so 1234567 gives "1,234,567".
     */
    static String fmt(long v){ return NumberFormat.getNumberInstance(Locale.US).format(v); }
    /** <100000=桁区切り / それ以上は小数2桁で末尾0と点を剥がして K/M/B 付き */
    static String fmtRank(long v) {
        // Below 100,000 a negative value is clamped to 0. Above it: 1,250,000 gives "1.25M",
        // 2,500,000 gives "2.50", which trims to "2.5M", and 3,000,000 gives "3.00", which trims
        // to "3M".
        if (v < 100000) return fmt(Math.max(0, v));
        double d; String u;
        if (v >= 1000000000L) { d = v / 1e9; u = "B"; }
        else if (v >= 1000000L) { d = v / 1e6; u = "M"; }
        else { d = v / 1e3; u = "K"; }
        String s = String.format(Locale.US, "%.2f", d);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s + u;
    }
    /** 秒数を HH:MM:SS に（負は0扱い） */
    static String fmtSecs(int secs) {
        // Example: 3725 gives "01:02:05". Hours are not wrapped into days.
        if (secs < 0) secs = 0;
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
    }
    /** L7Art のアートを dpSize の ImageView にする。 */
    ImageView artIv(Context c, String name, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = L7Art.get(c, name);
        if (b != null) iv.setImageBitmap(b);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return iv;
    }
    /** コイン画像(assets/ic/coin.png)を dpSize の ImageView に。 */
    ImageView coinIv(Context c, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = null;
        // Any failure while opening or decoding the asset leaves b null, and the view is returned
        // empty.
        try { b = CoinFx.loadCoin(c); }
        catch (Throwable ignored) {}
        if (b != null) iv.setImageBitmap(b);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return iv;
    }
    /**
     * The size is in dip, not sp, so the text does not follow the system font scale.
     */
    TextView tv(Context c, String text, int size, int color, boolean bold) {
        TextView tv = new TextView(c); tv.setText(text); tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }
    TextView iconBtn(Context c, String lbl, int bg, int fg) {
        TextView b = tv(c, lbl, 14, fg, true); b.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable(); iconBg.setColor(bg); iconBg.setCornerRadius(dp(15)); iconBg.setStroke(dp(1.2f), 0xFF2DD4BF); b.setBackground(iconBg); return b;
    }

    /** 押下中は白、通常は濃色の文字色 */
    static android.content.res.ColorStateList btnTxt() { return new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_pressed},{}}, new int[]{0xFFFFFFFF, 0xFF0C4248}); }
    /** BtnDrawable を背景にした立体ボタン */
    TextView glossyBtn(Context c, String text, int size, boolean flag) {
        TextView b = tv(c, text, size, 0xFF0C4248, true);
        b.setTextColor(btnTxt());
        b.setGravity(Gravity.CENTER);
        b.setLineSpacing(0, 0.86f);
        b.setBackground(new BtnDrawable());
        b.setPadding(0, 0, 0, dp(13));
        b.setClickable(true);
        return b;
    }
    /** 縦グラデの角丸板（stroke>0 の時だけ枠線） */
    static GradientDrawable pillBg(int top, int bottom, int strokeColor, float stroke, float radius) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ top, bottom });
        d.setCornerRadius(NUi.dp(radius));
        if (stroke > 0) d.setStroke(NUi.dp(stroke), strokeColor);
        return d;
    }
    /** 単色の丸 */
    static View dot(Context c, int color, int dpSize) {
        View v = new View(c);
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color);
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(NUi.dp(dpSize), NUi.dp(dpSize)));
        return v;
    }
    /** ウィナー1人分（円形アバター38dp＋1行名前）。 */
    LinearLayout winnerCol(Context c, NAvatar av, TextView nm) {
        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout avWrap=new FrameLayout(c);
        GradientDrawable avBg=new GradientDrawable(); avBg.setShape(GradientDrawable.OVAL); avBg.setColor(0xFF062B26); avBg.setStroke(dp(1.6f), 0xFFD9A62B);
        avWrap.setBackground(avBg);
        avWrap.addView(av, new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));
        col.addView(avWrap, new LinearLayout.LayoutParams(dp(42), dp(42)));
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setMaxWidth(dp(44));
        nm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nmlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); nmlp.topMargin=dp(1); col.addView(nm, nmlp);
        return col;
    }
    /** タブボタン（アクティブは明るいグラデ＋金枠） */
    TextView tabBtn(Context c, String text, boolean on) {
        // Active tabs get white text, a four-stop light gradient and a thicker gold stroke, while
        // inactive tabs are dimmer on every count.
        TextView b = tv(c, text, 13, on ? 0xFFFFFFFF : 0xFFA5B4FC, true);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(dp(2), 0, dp(1), 0xAA0F0A28);
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            on ? new int[]{ 0xFFA5B4FC, 0xFF6366F1, 0xFF4F46E5, 0xFF312E81 }
               : new int[]{ 0xFF3B3086, 0xFF261E63, 0xFF191247 });
        d.setCornerRadius(dp(6));
        d.setStroke(dp(on ? 1.6f : 1.2f), on ? 0xFFFACC15 : 0xAA927022);
        b.setBackground(d);
        return b;
    }

    /** ラベル＋数値表示箱を row に追加し、数値用の TextView を返す */
    TextView addDispBox(Context c, LinearLayout row, String label, float w) {
        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
        if (row.getChildCount() > 0) lp.leftMargin = dp(6);
        TextView label2 = tv(c, label, 11, 0xFFE6F2EE, false); label2.setSingleLine(true); col.addView(label2);
        TextView box = tv(c, "", 17, 0xFFFFFFFF, true);
        box.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); box.setGravity(Gravity.CENTER); box.setSingleLine(true);
        // 二層: 外側グラデの枠＋内側の黒地（2dp内側）
        GradientDrawable boxBdrOut = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xFF0A0820, 0xFF4F46E5 });
        boxBdrOut.setCornerRadius(dp(7));
        GradientDrawable boxBdrIn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xFF000000, 0xFF0A1511 });
        boxBdrIn.setCornerRadius(dp(5));
        LayerDrawable boxL = new LayerDrawable(new Drawable[]{ boxBdrOut, boxBdrIn });
        // The 2dp inset lets the outer gradient show around the black inner layer as a border.
        boxL.setLayerInset(1, dp(2), dp(2), dp(2), dp(2));
        box.setBackground(boxL);
        box.setPadding(dp(4), 0, dp(4), 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, dp(30)); blp.topMargin = dp(3);
        col.addView(box, blp);
        row.addView(col, lp); return box;
    }

    /**
     * The width and height are raw values passed straight to the params, so callers give pixels or
     * the MATCH_PARENT and WRAP_CONTENT constants.
     */
    static LinearLayout.LayoutParams btnLp(int w, int h, int leftMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.leftMargin = leftMargin;
        return lp;
    }

    /** Coin burst with the won amount, drawn above one of four slot positions. */
    static final class WinBurstView extends View{
        static final int SLOTS=3;
        ValueAnimator anim;
        final boolean[] active=new boolean[SLOTS]; final float[] t=new float[SLOTS]; final String[] txt=new String[SLOTS]; final int[] targetSlot=new int[SLOTS];
        final Paint pTxt=new Paint(Paint.ANTI_ALIAS_FLAG), pCoin=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        final Matrix mx=new Matrix(); final Random rnd=new Random(); long last=0; final float dens; Bitmap coinBmp;
        WinBurstView(Context c){super(c); dens=c.getResources().getDisplayMetrics().density; coinBmp=CoinFx.loadCoin(c);
            pTxt.setTextAlign(Paint.Align.CENTER); pTxt.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD)); }
        @Override protected void onMeasure(int ws,int hs){setMeasuredDimension(MeasureSpec.getMode(ws)==MeasureSpec.EXACTLY?MeasureSpec.getSize(ws):0,
            MeasureSpec.getMode(hs)==MeasureSpec.EXACTLY?MeasureSpec.getSize(hs):0);}
        void trigger(int slot,long amt){int idx=-1; for(int i=0;i<SLOTS;i++) if(!active[i]){idx=i;break;} if(idx<0) idx=0;
            active[idx]=true; t[idx]=0f; targetSlot[idx]=Math.max(0,Math.min(3,slot)); txt[idx]="+"+L7NatSheet.fmt(amt); ensureAnim(); }
        void ensureAnim(){ if(anim!=null) return; last=0; anim=ValueAnimator.ofFloat(0f,1f); anim.setDuration(1000); anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator()); anim.addUpdateListener(new WinBurstTick(this)); anim.start(); }
        void stopAnim(){ if(anim!=null){anim.cancel(); anim=null;} }
        void tick(){ long now=SystemClock.uptimeMillis(); float dt=last==0?.016f:Math.min(.05f,(now-last)/1000f); last=now;
            boolean any=false; for(int i=0;i<SLOTS;i++) if(active[i]){ t[i]+=dt/1.75f; if(t[i]>=1f) active[i]=false; else any=true; } if(!any) stopAnim(); invalidate(); }
        @Override protected void onDetachedFromWindow(){stopAnim(); super.onDetachedFromWindow();}
        @Override protected void onDraw(Canvas cv){ float w=getWidth(),h=getHeight(); if(w<=0||h<=0) return;
            for(int i=0;i<SLOTS;i++){ if(!active[i]||txt[i]==null) continue; float u=t[i];
                // fade in over the first 15%, fade out over the last 30%
                float env=u<.15f?u/.15f:(u>.7f?(1f-u)/.3f:1f); if(env<=.01f) continue;
                int a=(int)(Math.max(0,Math.min(1,env))*255); float cx=((new float[]{.13f,.34f,.55f,.82f})[targetSlot[i]])*w, cy=.46f*h-18f*u*dens;
                for(int n=0;n<10;n++){ double ang=-0.25132741228718347-n*0.29321531433504733+(n%2==0?.15:-.15); float rad=(26f*u+10f)*dens;
                    float x=(float)Math.cos(ang)*rad+cx, y=(float)Math.sin(ang)*rad+cy-6f*dens;
                    if(coinBmp!=null){ float s=(n%3*2.5f+10f)*dens*(1f-.25f*u); float flip=Math.abs((float)Math.cos(u*10f+n))*.6f+.4f;
                        float sx=(s/coinBmp.getWidth())*flip, sy=(s/coinBmp.getHeight());
                        mx.reset(); mx.postTranslate(-coinBmp.getWidth()/2f,-coinBmp.getHeight()/2f); mx.postScale(sx,sy); mx.postRotate(u*240f+n*40f); mx.postTranslate(x,y);
                        pCoin.setAlpha(a); cv.drawBitmap(coinBmp,mx,pCoin); }
                    else { pCoin.setColor((a<<24)|0xFFD54F); cv.drawCircle(x,y,dens*3f*(1f-u*.3f),pCoin); } }
                pTxt.setTextSize(dens*12.5f); pTxt.setShadowLayer(2.5f*dens,0,dens*1.2f,a<<24); pTxt.setColor((a<<24)|0xFFD54F);
                cv.drawText(txt[i],cx,cy,pTxt); pTxt.clearShadowLayer(); }
        }
    }

    private static final class WinBurstTick implements ValueAnimator.AnimatorUpdateListener {
        final WinBurstView v; WinBurstTick(WinBurstView v){ this.v=v; }
        @Override public void onAnimationUpdate(ValueAnimator a){ v.tick(); }
    }

    /** Card tray: vertical dark gradient, dark top rim and a thin light rule below it. */
    static final class TrayDrawable extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c) {
            Rect b = getBounds(); float w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            float rim = NUi.dp(1);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, h, new int[]{0xFF1E1954, 0xFF130F3A, 0xFF0C0929},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);
            p.setColor(0xFF041A22); c.drawRect(0, 0, w, rim * 3f, p);
            p.setColor(0x33FFFFFF); c.drawRect(0, rim * 3f, w, rim * 4f, p);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    static final class SoundFx {
        static final int SFX_SPIN = 1, SFX_STOP0 = 2, SFX_STOP1 = 3, SFX_STOP2 = 4,
                SFX_WIN = 5, SFX_BIG = 6, SFX_MEGA = 7, SFX_SUPER = 8, SFX_CHEST = 9;
        private static final int[] IDS = new int[10];
        private static SoundPool pool;
        private static File dir;
        static volatile boolean muted;
        static final int SR = 22050;

        static synchronized void init(Context ctx) {
            if (pool != null || ctx == null) return;
            try {
                dir = ctx.getCacheDir();
                pool = new SoundPool.Builder().setMaxStreams(4)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
                Thread t = new Thread(new Prep()); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); t.start();
            } catch (Throwable ignored) { pool = null; }
        }

        /** Writes each effect to the cache dir once and loads it into the pool. */
        private static final class Prep implements Runnable { @Override public void run() {
            for (int i = 1; i < IDS.length; i++) {
                try {
                    File f = new File(dir, "" + i + ".wav");
                    if (!f.exists() || f.length() < 100) writeWav(f, synth(i));
                    SoundPool p = pool;
                    if (p != null) IDS[i] = p.load(f.getPath(), 1);
                } catch (Throwable ignored) {} } } }

        static void play(int id) {
            SoundPool p = pool;
            if (muted || p == null || id < 1 || id >= IDS.length || IDS[id] == 0) return;
            try { p.play(IDS[id], 1f, 1f, 1, 0, 1f); } catch (Throwable ignored) {}
        }

        private static void writeWav(File f, short[] p) throws IOException {
            int dl = p.length * 2; ByteBuffer b = ByteBuffer.allocate(44 + dl).order(ByteOrder.LITTLE_ENDIAN);
            b.put(new byte[]{'R','I','F','F'}); b.putInt(36 + dl); b.put(new byte[]{'W','A','V','E'}); b.put(new byte[]{'f','m','t',' '});
            b.putInt(16); b.putShort((short) 1); b.putShort((short) 1); b.putInt(SR); b.putInt(SR * 2); b.putShort((short) 2); b.putShort((short) 16);
            b.put(new byte[]{'d','a','t','a'}); b.putInt(dl); for (short s : p) b.putShort(s);
            File tmp = new File(f.getPath() + ".tmp"); FileOutputStream os = new FileOutputStream(tmp);
            try { os.write(b.array()); } finally { os.close(); } if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        }

        static short[] synth(int id) {
            if (id == SFX_SPIN) { int n = 3675; short[] s = new short[n];
                for (int i = 0; i < n; i++) { double t = i / (double) SR, e = Math.exp(-t * 16.0);
                    double f = 320 + 420 * (i / (double) n);
                    s[i] = (short)(e * (Math.sin(2*Math.PI*f*t)*.55 + Math.sin(2*Math.PI*2*f*t)*.25 ) * 18000); } return s; }
            if (id >= SFX_STOP0 && id <= SFX_STOP2) { int n = 2004; short[] s = new short[n];
                double f = 155 + 24 * (id - SFX_STOP0);
                for (int i = 0; i < n; i++) { double t = i / (double) SR, e = Math.exp(-t * 36.0);
                    s[i] = (short)(20000 * ((Math.sin(2*Math.PI*f*t)*.7 + Math.sin(2*Math.PI*f*2.1*t)*.3) * e)); } return s; }
            if (id == SFX_WIN) return seq(new double[]{1046.5, 1318.5, 1568.0}, .09, .28, false);
            if (id == SFX_CHEST) return seq(new double[]{784.0, 987.8, 1174.7, 1568.0}, .09, .35, true);
            if (id == SFX_BIG) return seq(new double[]{523.25, 659.25, 783.99, 1046.5, 1318.5}, .11, .50, true);
            if (id == SFX_MEGA) return seq(new double[]{523.25, 659.25, 783.99, 1046.5, 783.99, 1046.5, 1318.5, 1567.98}, .10, .65, true);
            return seq(new double[]{523.25, 587.33, 659.25, 783.99, 880.0, 1046.5, 1318.5, 1567.98, 2093.0}, .115, .9, true);
        }

        static short[] seq(double[] f, double eachSec, double lastSec, boolean shimmer) {
            int total = (int)((f.length * eachSec + lastSec) * SR);
            short[] out = new short[total]; double[] acc = new double[total];
            for (int n = 0; n < f.length; n++) { int off = (int)(n * eachSec * SR);
                double freq = f[n];
                int len = (int)((n == f.length - 1 ? lastSec : 2.2 * eachSec) * SR);
                for (int i = 0; i < len && off + i < total; i++) { double t = i / (double) SR;
                    double a = Math.min(1, t / .008) * Math.exp(-t * (n == f.length - 1 ? 3.2 : 8.5));
                    double v = .6*Math.sin(2*Math.PI*freq*t) + .28*Math.sin(2*Math.PI*freq*2*t) + .12*Math.sin(2*Math.PI*freq*3*t);
                    if (shimmer && n == f.length - 1) v += .35*Math.sin(2*Math.PI*freq*.5*t) + .25*Math.sin(2*Math.PI*freq*.75*t);
                    acc[off + i] += v * a; } }
            for (int i = 0; i < total; i++) { double s = acc[i] * 14000; if (s > 32000) s = 32000; if (s < -32000) s = -32000; out[i] = (short) s; }
            return out;
        }
    }

    private static final class SpinUiRun implements Runnable { final L7NatSheet sheet; final Api.Result res; SpinUiRun(L7NatSheet s,Api.Result r){sheet=s;res=r;} @Override public void run(){ sheet.onSpinDone(res); } }
    private static final class StateUiRun implements Runnable { final L7NatSheet sheet; final Api.Result res; StateUiRun(L7NatSheet s,Api.Result r){sheet=s;res=r;} @Override public void run(){ sheet.onStateDone(res); } }
    private static final class RecordsUiRun implements Runnable { final L7NatSheet sheet; final Api.Result res; RecordsUiRun(L7NatSheet s,Api.Result r){sheet=s;res=r;} @Override public void run(){ sheet.onRecordsDone(res); } }

    /*
     * Drives and paints a 3x3 reel slot machine inside a FrameLayout. startSpin starts a long animator
     * whose ticks call onTick, which scrolls every spinning column. When a result arrives, finishSpin
     * copies the final symbols into target and posts three staggered column stops through the sheet's
     * handler. The last stop chains a finalize step that stores the win data and starts the plaque and
     * pulse animators. The small listener and Runnable classes each hold only a SlotView reference and
     * forward animator ticks or delayed posts to its methods, and calc caches geometry and shaders
     * until the view size changes.
     */

    // ============================================================
    // Slot view (3x3 reels)
    // ============================================================
    /** Reel view of the slot machine. */
    static final class SlotView extends View {
        /**
         * Holds the symbol ids currently drawn, indexed [row][column] with row 0 on top; target
         * holds the symbols each column snaps to when it is stopped.
         */
        final int[][] grid = {{1,1,1},{0,0,0},{4,4,4}};
        final int[][] target = {{1,1,1},{0,0,0},{4,4,4}};
        ValueAnimator anim, settleAnim, pulseAnim, winAnim, starAnim;
        /**
         * Per-column id that enters at the top on that column's next one-row scroll step.
         */
        final int[] nextTop = {3,5,6};
        final boolean[] colSpin = {false,false,false};
        /**
         * colOff is the fraction of a row a spinning column has scrolled, kept in 0..1 by onTick;
         * settle is a per-column bounce amount that decays to zero after a stop.
         */
        final float[] colOff = {0,0,0};
        final float[] settle = {0,0,0};
        /**
         * Starting at -1 guarantees the first calc call never matches and always computes the
         * layout.
         */
        float cw=-1,chh=-1;
        float wx0,wx1,wy0,wy1,rw,rowH,pw,bx0,bx1,by0,by1;
        final Shader[] reelSh = new Shader[3], reelHi = new Shader[3], pilSh = new Shader[4];
        Shader frameSh, vShade;
        final Path path = new Path();
        JSONArray winLines = null;
        long winAmt = 0, winBet = 100;
        boolean spinning=false;
        float pulse=1f, winT=1f; // 1=hidden, 0=start of burst -> back to 1 (pop-in/pop-out plaque)
        long lastSpinMs = 0; // last onTick timestamp, for a frame-time-scaled reel scroll speed
        // Reusable paints so drawing doesn't allocate new Paint objects every frame.
        final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint p7 = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Random rnd = new Random();
        final L7NatSheet sheet;
        final Paint pTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pBmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rf = new RectF();
        final RectF rf2 = new RectF();
        final Rect srcR = new Rect();
        /**
         * Symbol art sym_0..sym_6 from L7Art; a null entry is drawn from SYM_EMO instead.
         */
        final Bitmap[] bm = new Bitmap[7];
        float starWave = 0f;
        final float dens;

        SlotView(Context ctx, L7NatSheet s) {
            super(ctx);
            this.sheet = s;
            dens = ctx.getResources().getDisplayMetrics().density;
            pTxt.setTextAlign(Paint.Align.CENTER);
            p7.setTextAlign(Paint.Align.CENTER); p7.setTypeface(Typeface.DEFAULT_BOLD);
            for (int i = 0; i < bm.length; i++) bm[i] = L7Art.get(ctx, "sym_" + i);
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        float d(float dp) { return dp * dens; }
        float cellX(int c) { return wx0 + pw * (c + 1) + c * rw + rw / 2f; }
        float cellY(int r) { return wy0 + (r + 0.5f) * rowH; }

        /**
         * Lays out an outer frame, an inner window inset from it, and three reels separated by
         * four pillars, so each reel width is (window width - 4*pw)/3; reel i starts after i+1
         * pillars and i reels, and each row is a third of the window height.
         */
        void calc(float W, float H){
            // The early return means gradients are allocated once per size rather than on every
            // draw.
            if(W==cw && H==chh) return;
            cw=W; chh=H;
            bx0=d(11); bx1=W-d(11); by0=d(2); by1=H-d(2);
            float fw=d(6); wx0=bx0+fw; wx1=bx1-fw; wy0=by0+fw; wy1=by1-fw;
            pw=d(9); rw=(wx1-wx0-pw*4)/3f; rowH=(wy1-wy0)/3f;
            // Per-reel body shading and edge highlights
            for(int i=0;i<3;i++){
                float x0=wx0+pw*(i+1)+rw*i;
                reelSh[i]=new LinearGradient(x0,0,x0+rw,0,new int[]{0xFF4D449B,0xFF6D65BD,0xFF8A84D2,0xFF837DCB,0xFF6259B2,0xFF494094},new float[]{0f,.16f,.42f,.65f,.86f,1f},Shader.TileMode.CLAMP);
                reelHi[i]=new LinearGradient(x0,0,x0+rw,0,new int[]{0x380B0722,0x0C0B0722,0x00000000,0x00000000,0x0C0B0722,0x3A0B0722},new float[]{0f,.12f,.28f,.72f,.88f,1f},Shader.TileMode.CLAMP);
            }
            // All four pillar shaders are identical and span the window's full height.
            for(int i=0;i<4;i++) pilSh[i]=new LinearGradient(0,wy0,0,wy1,new int[]{0xFF180732,0xFF4A1278,0xFF86198F,0xFF581C87,0xFF2E0B52,0xFF180732},new float[]{0f,.18f,.36f,.58f,.84f,1f},Shader.TileMode.CLAMP);
            frameSh=new LinearGradient(0,by0,0,by1,new int[]{0xFF5B21B6,0xFF3B0764,0xFF1E1B4B,0xFF312E81,0xFF0F0A28},new float[]{0f,.22f,.52f,.8f,1f},Shader.TileMode.CLAMP);
            // Darkens the top and bottom of the window and stays fully clear between 24% and 76%
            // of its height.
            vShade=new LinearGradient(0,wy0,0,wy1,new int[]{0xDC080518,0x6A130D36,0x1A130D36,0x00000000,0x00000000,0x1A130D36,0x6A130D36,0xDC080518},new float[]{0f,.06f,.13f,.24f,.76f,.87f,.94f,1f},Shader.TileMode.CLAMP);
        }

        void startSpin(){
            // Clears the previous result, the plaque and the pulse so stale win visuals never
            // overlap a new spin; seeding lastSpinMs gives the first tick a real frame time.
            spinning=true; lastSpinMs=android.os.SystemClock.uptimeMillis(); winLines=null;winAmt=0;if(winAnim!=null){winAnim.cancel();winAnim=null;}winT=1f;stopPulse();
            colSpin[2]=colSpin[1]=colSpin[0]=true;
            settle[2]=settle[1]=settle[0]=0;
            // Long-running driver; each tick advances the reels by real frame time (see onTick).
            if(anim!=null) anim.cancel();
            // The animated value is never read, since onTick measures its own time; if no stop
            // arrives within 15 s the animator ends, ticks cease and the reels freeze where they
            // are.
            anim=ValueAnimator.ofFloat(0,1000);
            anim.setDuration(15000);
            anim.addUpdateListener(new SpinTick(this));
            anim.start();
        }
        /**
         * Abandons a spin with no result: columns halt at offset 0 showing whatever grid holds,
         * with no settle bounce, sound or finalize step.
         */
        void stopError(){
            spinning=false;
            colSpin[2]=colSpin[1]=colSpin[0]=false;
            colOff[2]=colOff[1]=colOff[0]=0;
            if(anim!=null) anim.cancel();
            invalidate();
        }
        /**
         * stx must be at least 3x3 in [row][column] order. Columns stop 420, 740 and 1080 ms after
         * this call, and only the last stop carries the finalize step, so done runs after all
         * three reels have landed.
         */
        void finishSpin(int[][] stx, JSONArray wins, long win, long bet, Runnable done){
            for(int r=0;r<3;r++) for(int c=0;c<3;c++) target[r][c]=stx[r][c];
            // staggered reel stop
            sheet.uiH.postDelayed(new StopColRun(this,0,null), 420);
            sheet.uiH.postDelayed(new StopColRun(this,1,null), 740);
            sheet.uiH.postDelayed(new StopColRun(this,2, new FinalizeSpinRun(this, wins, win, bet, done)), 1080);
        }
        void onTick(){
            // Scale scroll speed to real time since the last tick, capped so a
            // stalled frame can't lurch the reels a huge step.
            long now = android.os.SystemClock.uptimeMillis();
            // A 16 ms gap gives dt 0.016 and a step of 0.288 rows; a 200 ms stall is clamped to
            // 0.05, or 0.9 rows. A zero lastSpinMs falls back to one 60 fps frame.
            float dt = lastSpinMs == 0 ? 0.016f : Math.min(0.05f, Math.max(0.002f, (now - lastSpinMs) / 1000f));
            lastSpinMs = now;
            final float SPEED = 18f; // reel scroll speed, symbols/sec
            float step = dt * SPEED;
            for(int c=0;c<3;c++){
                if(!colSpin[c]) continue;
                colOff[c]+=step;
                // Since colOff stays below 1 and a step is at most 0.9 rows, this loop shifts a
                // column at most once per tick.
                while(colOff[c]>=1f){
                    colOff[c]-=1f;
                    // Moves the column down one row: the bottom symbol is dropped and nextTop
                    // enters at the top.
                    grid[2][c]=grid[1][c]; grid[1][c]=grid[0][c]; grid[0][c]=nextTop[c];
                    // The advance is 1+c plus 0..2, never a multiple of 7, so ids stay in 0..6 and
                    // never repeat back to back in a column; for example column 2 with nextTop 5
                    // and a random 1 gives (5+1+2+1)%7 = 2.
                    nextTop[c]=(nextTop[c]+1+c+rnd.nextInt(3))%7;
                }
            }
            invalidate();
        }
        /**
         * Snaps the column to its target symbols, starts its bounce and sound, then runs done
         * synchronously on the same call.
         */
        void stopCol(int c, Runnable done){
            colSpin[c]=false; colOff[c]=0;
            for(int r=0;r<3;r++) grid[r][c]=target[r][c];
            // Starting bounce amount, shrunk each settle tick until it is zeroed.
            settle[c]=0.14f;
            startSettle();
            sheet.playSfx(c+2);
            invalidate();
            if(done!=null) done.run();
        }
        void startSettle(){
            // One settle animator serves all columns; a column stopped while it runs has its
            // settle value decayed by the same ticks instead of starting a new animator.
            if(settleAnim!=null && settleAnim.isRunning()) return;
            settleAnim=ValueAnimator.ofFloat(0,1f);
            settleAnim.setDuration(700);
            settleAnim.addUpdateListener(new SettleTick(this));
            settleAnim.start();
        }
        void onSettleTick(){
            for(int i=0;i<3;i++){
                if(settle[i]>0){
                    // From 0.14, sixteen ticks at a factor of 0.8 bring the value to about 0.0039,
                    // below the cutoff, and it is then set to exactly zero.
                    settle[i]*=0.80f;
                    if(settle[i]<0.004f) settle[i]=0;
                }
            }
            invalidate();
        }
        void startPulse(){
            stopPulse();
            pulseAnim=ValueAnimator.ofFloat(0,1f);
            pulseAnim.setDuration(600);
            // Seven repeats in REVERSE mode give eight 600 ms passes, 4.8 s in all, with pulse
            // swinging between 0 and 1.
            pulseAnim.setRepeatCount(7);
            pulseAnim.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnim.addUpdateListener(new PulseTick(this));
            pulseAnim.start();
        }
        void stopPulse(){
            if(pulseAnim!=null){ pulseAnim.cancel(); pulseAnim=null; }
            // 1 is the resting pulse value also restored when a new spin begins.
            pulse=1f;
        }
        // Slow looping ambient sparkle; redraws are throttled and skipped while
        // spinning, since the spin loop already redraws every frame.
        void setAmbientActive(boolean active){
            if(active){
                if(starAnim==null){
                    // Sweeps 0..6 linearly every 2400 ms and restarts forever; StarTick copies the
                    // value into starWave.
                    starAnim=ValueAnimator.ofFloat(0,6f);
                    starAnim.setDuration(2400);
                    starAnim.setInterpolator(new LinearInterpolator());
                    starAnim.setRepeatCount(ValueAnimator.INFINITE);
                    starAnim.setRepeatMode(ValueAnimator.RESTART);
                    starAnim.addUpdateListener(new StarTick(this));
                    starAnim.start();
                }
            } else if(starAnim!=null){
                starAnim.cancel();
                starAnim=null;
            }
        }
        @Override protected void onAttachedToWindow(){
            super.onAttachedToWindow();
            // The ambient animator is recreated on attach only while the sheet is open.
            if(sheet.open) setAmbientActive(true);
        }
        @Override protected void onDetachedFromWindow(){
            super.onDetachedFromWindow();
            // Cancels every animator so none keep ticking a detached view; starAnim is also nulled
            // so a later setAmbientActive(true) builds a new one.
            if(anim!=null) anim.cancel();
            if(settleAnim!=null) settleAnim.cancel();
            if(pulseAnim!=null) pulseAnim.cancel();
            if(winAnim!=null) winAnim.cancel();
            if(starAnim!=null){ starAnim.cancel(); starAnim=null; }
        }

        /** Runs the one-shot win plaque animation (winT goes 0 -> 1). */
        void startWinAnim(){
            if(winAnim!=null) winAnim.cancel();
            // Setting winT to 0 shows the plaque at once; WinTick then carries it back to 1 over
            // 3.8 s.
            winT=0f;
            winAnim=ValueAnimator.ofFloat(0,1f);
            winAnim.setDuration(3800);
            winAnim.addUpdateListener(new WinTick(this));
            winAnim.start();
        }

        // ── One-shot win plaque: pops in big, lingers, then flies up + fades ──
        void drawWinPlaque(Canvas g, float W, float H){
            // The plaque phases on t: pop-in until 0.12, hold until 0.76, then fade and shrink.
            float t = winT;
            float scale, alpha;
            // u runs from -1 to 0: at t=0 the scale is 0, at t=0.06 it is 1 - 0.275 + 0.3 = 1.025
            // for the overshoot, and at t=0.12 it is 1; alpha reaches 1 at t=0.08.
            if(t < 0.12f){ // pop-in with a slight overshoot
                float u = t/0.12f - 1f;
                scale = 1f + 2.2f*u*u*u + 1.2f*u*u;
                alpha = Math.min(1f, t/0.08f);
            } else if(t < 0.76f){ // hold — gentle breathing
                scale = 1f + (float)Math.sin(t*24f)*0.03f;
                alpha = 1f;
            } else { // fade + shrink out
                float u = (t - 0.76f)/0.24f;
                scale = 1f - 0.12f*u;
                alpha = 1f - u;
            }
            // At rest winT is 1, so alpha is 0 and nothing is drawn; t=0 also returns here since
            // scale is 0.
            if(scale < 0.05f || alpha <= 0.01f) return;

            // count the shown amount up quickly
            float cu = 1f - Math.min(1f, t/0.34f);
            long shown = (long)(winAmt * (1f - cu*cu));
            // Tiers by multiple of the bet: a win of 500 on a bet of 100 gives 5, which is big but
            // not mega; a zero bet counts as 1, so no tier.
            float mult = winBet>0 ? (float)winAmt/winBet : 1f;
            boolean big = mult>=3f, mega = mult>=20f, super_ = mult>=100f;

            // drifts upward over time
            float rise = -d(18)*t;
            // A layer is saved only while fading, so the whole plaque fades as one image rather
            // than each overlapping part separately.
            boolean layered = alpha < 0.99f;
            int saveLayer = -1;
            if(layered) saveLayer = g.saveLayerAlpha(0,0,W,H,(int)(alpha*255));
            int sc = g.save();
            // After this every coordinate is relative to the plaque centre, lifted by the rise.
            g.translate(W/2f, H/2f + rise);
            g.scale(scale, scale);

            // Rotating starburst behind big wins.
            if(big){
                float sr = Math.min(W,H) * (super_ ? 0.66f : 0.54f);
                int glow = super_ ? 0x48FF4500 : mega ? 0x43FF9800 : 0x36FFD54F;
                pFill.setShader(null); pFill.setStyle(Paint.Style.FILL); pFill.setColor(glow);
                // Twelve rays 30 degrees apart, each 14 degrees wide, turn 95 degrees over the
                // whole animation.
                float rot = t*95f;
                int rays = 12;
                for(int i=0;i<rays;i++){
                    float base = 30f*i + rot;
                    double a0 = Math.toRadians(base - 7f);
                    double a1 = Math.toRadians(base + 7f);
                    path.reset(); path.moveTo(0,0);
                    path.lineTo((float)Math.cos(a0)*sr, (float)Math.sin(a0)*sr);
                    path.lineTo((float)Math.cos(a1)*sr, (float)Math.sin(a1)*sr);
                    path.close();
                    g.drawPath(path, pFill);
                }
            }

            // Title, then amount; the coin is anchored to the measured amount width.
            String title = super_?"★ SUPER WIN ★":mega?"★ MEGA WIN ★":"★ BIG WIN ★";
            if(big){
                p7.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                float tf2 = d(super_?18:16);
                p7.setTextSize(tf2); p7.setStyle(Paint.Style.STROKE); p7.setStrokeWidth(d(4));
                p7.setColor(super_?0xFF7F1D1D:0xFF5C2D00);
                p7.setShadowLayer(d(4),0,d(2),0xCC000000);
                g.drawText(title, 0, -d(22), p7);
                p7.setStyle(Paint.Style.FILL); p7.setColor(super_?0xFFFFEA00:0xFFFFD54F); p7.clearShadowLayer();
                g.drawText(title, 0, -d(22), p7);
            }

            String amtTxt = "+" + fmt(shown);
            float afs = d(super_?36:mega?33:big?30:27);
            p7.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            p7.setTextSize(afs);
            android.graphics.Paint.FontMetrics fm = p7.getFontMetrics();
            // Subtracting half of ascent+descent centres the glyphs vertically on the target line;
            // big wins shift down to leave room for the title.
            float textY = (big?d(14):0) - (fm.ascent+fm.descent)/2f;

            // Outline as a separate pass so it never muddies the fill gradient.
            p7.setStyle(Paint.Style.STROKE); p7.setStrokeWidth(d(5.5f));
            p7.setStrokeJoin(Paint.Join.ROUND); p7.setColor(0xFF4A2500);
            p7.setShadowLayer(d(5),0,d(3),0xDD000000);
            g.drawText(amtTxt, d(10), textY, p7);

            p7.setStyle(Paint.Style.FILL); p7.clearShadowLayer();
            // The fill gradient spans the glyph box from ascent to descent at this baseline; the
            // opaque white colour keeps the gradient at full alpha.
            p7.setShader(new LinearGradient(0, textY+fm.ascent, 0, textY+fm.descent,
                new int[]{0xFFFFFFFF,0xFFFFEE75,0xFFFFB300,0xFFE67E00},
                new float[]{0,.28f,.72f,1f}, Shader.TileMode.CLAMP));
            p7.setColor(0xFFFFFFFF);
            g.drawText(amtTxt, d(10), textY, p7);
            // Clearing the shader before later text keeps the coin glyph a flat colour.
            p7.setShader(null);
            float measuredW = p7.measureText(amtTxt);

            // Coin placed to the left of the amount, with a drop shadow
            float cx = d(10) - measuredW/2f - d(16), cy = big?d(14):0, crr = d(11);
            pFill.setShader(null); pFill.setStyle(Paint.Style.FILL);
            pFill.setColor(0xAA000000);
            // The dark circle drawn slightly lower acts as the coin's drop shadow.
            g.drawCircle(cx,cy+d(2),crr,pFill);
            Shader coinSh = new LinearGradient(0,cy-crr,0,cy+crr,0xFFFFF3A0,0xFFD98200,Shader.TileMode.CLAMP);
            pFill.setShader(coinSh); pFill.setColor(0xFFFFFFFF);
            g.drawCircle(cx,cy,crr,pFill);
            pFill.setShader(null);
            pStroke.setStyle(Paint.Style.STROKE); pStroke.setStrokeWidth(d(1.6f)); pStroke.setColor(0xFF78350F);
            g.drawCircle(cx,cy,crr,pStroke);
            p7.setTypeface(Typeface.DEFAULT_BOLD); p7.setTextSize(d(13));
            p7.setColor(0xFF78350F);
            android.graphics.Paint.FontMetrics fm2 = p7.getFontMetrics();
            // The same ascent/descent offset centres the symbol vertically on the coin.
            g.drawText("$", cx, cy-(fm2.ascent+fm2.descent)/2f, p7);

            // ── Sparkles orbiting the plaque on an ellipse (big wins) ──
            if(big){
                // The ellipse is at least a fixed width and grows with long amounts so sparkles
                // clear the text.
                float tgtX = Math.max(d(95), measuredW * 0.65f);
                float tgtY = d(38);
                int nc = 8;
                for(int i=0;i<nc;i++){
                    // 0.7854 is a quarter turn in radians split into eight, so the sparkles are
                    // evenly spaced and sweep 4.5 radians over the animation.
                    double ang = t*4.5f + i*0.7854f;
                    float px = (float)Math.cos(ang)*tgtX, py = (float)Math.sin(ang)*tgtY;
                    float br = d((float)Math.sin(t*20f+i)*2.5f + 3.5f);
                    pFill.setColor(i%2==0?0xFFFFFFFF:0xFFFFE066);
                    // The oscillating radius is clamped to a minimum so no sparkle vanishes.
                    g.drawCircle(px,py,Math.max(d(1.5f),br),pFill);
                }
            }
            // The inner save is restored before the alpha layer, reversing the order they were
            // pushed.
            g.restoreToCount(sc);
            if(layered) g.restoreToCount(saveLayer);
        }

        /**
         * Paints the frame, the pillars and reels, the symbols (a spinning column slides down by
         * colOff rows with nextTop entering above row 0; a stopped one sits settle rows low and
         * rises back as settle decays), the window shade, the winning paylines, the ambient
         * sparkles and, last, the win plaque.
         */
        @Override protected void onDraw(Canvas g){
            float W=getWidth(), H=getHeight();
            if(W<=0 || H<=0) return;
            calc(W,H);
            // outer frame
            rf.set(bx0,by0,bx1,by1);
            pFill.setStyle(Paint.Style.FILL); pFill.setColor(0xFF000000); pFill.setShader(frameSh);
            g.drawRoundRect(rf,d(10),d(10),pFill);
            pFill.setShader(null);
            pStroke.setStyle(Paint.Style.STROKE); pStroke.setStrokeWidth(d(1.5f)); pStroke.setColor(0xFFA78BFA);
            g.drawRoundRect(rf,d(10),d(10),pStroke);
            // window backing, then the four pillars beside and between the reels
            rf2.set(wx0,wy0,wx1,wy1);
            pFill.setColor(0xFF0B0722);
            g.drawRect(rf2,pFill);
            for(int i=0;i<4;i++){
                float x0=wx0+i*(pw+rw);
                pFill.setShader(pilSh[i]);
                g.drawRect(x0,wy0,x0+pw,wy1,pFill);
            }
            pFill.setShader(null);
            float sym=Math.min(rw,rowH)*0.78f;
            for(int c=0;c<3;c++){
                float x0=wx0+pw*(c+1)+rw*c;
                pFill.setShader(reelSh[c]);
                g.drawRect(x0,wy0,x0+rw,wy1,pFill);
                pFill.setShader(null);
                int sc=g.save();
                g.clipRect(x0,wy0,x0+rw,wy1);
                float off=(colSpin[c]?colOff[c]:settle[c])*rowH;
                if(colSpin[c]) drawSym(g,nextTop[c],cellX(c),cellY(-1)+off,sym);
                for(int r=0;r<3;r++) drawSym(g,grid[r][c],cellX(c),cellY(r)+off,winCell(r,c)?sym*(1f+0.10f*pulse):sym);
                g.restoreToCount(sc);
                pFill.setShader(reelHi[c]);
                g.drawRect(x0,wy0,x0+rw,wy1,pFill);
                pFill.setShader(null);
            }
            pFill.setShader(vShade);
            g.drawRect(rf2,pFill);
            pFill.setShader(null);
            if(!spinning) drawWinLines(g);
            drawStars(g);
            drawWinPlaque(g,W,H);
        }

        /** One symbol centred on (cx, cy): its L7Art bitmap at size s, or its SYM_EMO glyph. */
        void drawSym(Canvas g, int id, float cx, float cy, float s){
            if(id<0 || id>6) id=6;
            Bitmap b=bm[id];
            if(b!=null){
                srcR.set(0,0,b.getWidth(),b.getHeight());
                rf.set(cx-s/2f,cy-s/2f,cx+s/2f,cy+s/2f);
                g.drawBitmap(b,srcR,rf,pBmp);
            } else {
                pTxt.setTextSize(s*0.72f);
                pTxt.setTypeface(id==0?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
                pTxt.setColor(id==0?0xFFEF4444:0xFFFFFFFF);
                Paint.FontMetrics fm=pTxt.getFontMetrics();
                g.drawText(SYM_EMO[id],cx,cy-(fm.ascent+fm.descent)/2f,pTxt);
            }
        }

        /** Payline of win entry i (an object with "line", or a bare number), or -1. */
        int winLine(int i){
            JSONObject o=winLines.optJSONObject(i);
            int l=o!=null?o.optInt("line",-1):winLines.optInt(i,-1);
            return l>=0 && l<LINES.length ? l : -1;
        }
        /** Cells of the line that pay, counted from the left reel ("cnt", 3 when absent). */
        int winCnt(int i){
            JSONObject o=winLines.optJSONObject(i);
            return o!=null?Math.max(1,Math.min(3,o.optInt("cnt",3))):3;
        }
        /** True when (r, c) is a paying cell of any win line of the last spin. */
        boolean winCell(int r, int c){
            if(spinning || winLines==null) return false;
            for(int i=0;i<winLines.length();i++){
                int l=winLine(i), n=l<0?0:winCnt(i);
                for(int k=0;k<n;k++) if(LINES[l][k*2]==r && LINES[l][k*2+1]==c) return true;
            }
            return false;
        }

        /**
         * Draws each winning payline across the window in its LINE_COLS colour and frames its
         * paying cells; pulse (swinging 0..1 while the pulse animator runs) sets the brightness.
         */
        void drawWinLines(Canvas g){
            if(winLines==null) return;
            int a=(int)(120+135*pulse);
            pLine.setStyle(Paint.Style.STROKE);
            pLine.setStrokeCap(Paint.Cap.ROUND); pLine.setStrokeJoin(Paint.Join.ROUND);
            for(int i=0;i<winLines.length();i++){
                int l=winLine(i);
                if(l<0) continue;
                int col=LINE_COLS[l]&0x00FFFFFF;
                path.reset();
                path.moveTo(wx0+d(2),cellY(LINES[l][0]));
                for(int k=0;k<3;k++) path.lineTo(cellX(LINES[l][k*2+1]),cellY(LINES[l][k*2]));
                path.lineTo(wx1-d(2),cellY(LINES[l][4]));
                pLine.setStrokeWidth(d(7)); pLine.setColor(((a/3)<<24)|col);
                g.drawPath(path,pLine);
                pLine.setStrokeWidth(d(3)); pLine.setColor((a<<24)|col);
                g.drawPath(path,pLine);
                pLine.setStrokeWidth(d(2));
                for(int k=0, n=winCnt(i);k<n;k++){
                    float x=cellX(LINES[l][k*2+1]), y=cellY(LINES[l][k*2]);
                    rf.set(x-rw/2f+d(3),y-rowH/2f+d(3),x+rw/2f-d(3),y+rowH/2f-d(3));
                    g.drawRoundRect(rf,d(6),d(6),pLine);
                }
            }
        }

        /**
         * Six four-pointed twinkles on the frame; starWave (0..6, looping) lights them one after
         * another round the frame.
         */
        void drawStars(Canvas g){
            float mx=(bx0+bx1)/2f;
            float[] sx={bx0+d(5),mx,bx1-d(5),bx1-d(5),mx,bx0+d(5)};
            float[] sy={by0+d(4),by0+d(3),by0+d(4),by1-d(4),by1-d(3),by1-d(4)};
            pFill.setShader(null); pFill.setStyle(Paint.Style.FILL);
            for(int i=0;i<6;i++){
                float dd=Math.abs(starWave-i); dd=Math.min(dd,6f-dd);
                float k=1f-dd;
                if(k<=0f) continue;
                float r=d(1.5f+3f*k), w=r*0.22f, x=sx[i], y=sy[i];
                path.reset();
                path.moveTo(x,y-r); path.lineTo(x+w,y-w); path.lineTo(x+r,y); path.lineTo(x+w,y+w);
                path.lineTo(x,y+r); path.lineTo(x-w,y+w); path.lineTo(x-r,y); path.lineTo(x-w,y-w);
                path.close();
                pFill.setColor(((int)(k*230)<<24)|0xFFF9C4);
                g.drawPath(path,pFill);
            }
        }
    }

    /**
     * Posted with a delay; next goes to stopCol, which runs it only after the column has landed.
     */
    private static final class StopColRun implements Runnable {
        final SlotView slotView;
        final int c;
        final Runnable next;
        StopColRun(SlotView slotView, int c, Runnable next){ this.slotView=slotView; this.c=c; this.next=next; }
        @Override public void run(){ slotView.stopCol(c, next); }
    }

    private static final class StarTick implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Time of the last forwarded tick, kept per listener for throttling.
         */
        long last = 0L;
        final SlotView slotView;
        StarTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){
            long now = SystemClock.uptimeMillis();
            // throttle ambient redraws to roughly 20fps
            if(now - last >= 48L){
                last = now;
                slotView.starWave = (Float) a.getAnimatedValue();
                // While spinning the spin loop already redraws, so only starWave is updated.
                if(!slotView.spinning) slotView.invalidate();
            }
        }
    }

    /**
     * Ignores the animated value; timing comes from onTick's own clock.
     */
    private static final class SpinTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        SpinTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.onTick(); }
    }

    private static final class SettleTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        SettleTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.onSettleTick(); }
    }

    private static final class PulseTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        PulseTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.pulse=(Float) a.getAnimatedValue(); slotView.invalidate(); }
    }

    /**
     * Runs after the third column stops: ends the spin driver, stores results, starts the plaque
     * only for a positive win and the pulse only for a non-empty win line list, then calls onDone.
     */
    private static final class FinalizeSpinRun implements Runnable {
        final SlotView slotView;
        final JSONArray wins;
        final long win;
        final long bet;
        final Runnable onDone;
        FinalizeSpinRun(SlotView slotView, JSONArray wins, long win, long bet, Runnable onDone){
            this.slotView=slotView; this.wins=wins; this.win=win; this.bet=bet; this.onDone=onDone;
        }
        @Override public void run(){
            slotView.spinning=false;
            if(slotView.anim!=null) slotView.anim.cancel();
            slotView.winLines=wins;
            slotView.winAmt=win;
            slotView.winBet=bet;
            if(win>0) slotView.startWinAnim();
            if(wins!=null && wins.length()>0) slotView.startPulse();
            slotView.invalidate();
            if(onDone!=null) onDone.run();
        }
    }

    /**
     * On each frame it writes the animation fraction (0..1) into SlotView.winT and redraws, so
     * SlotView draws its win effect from winT.
     */
    private static final class WinTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        WinTick(SlotView slotView){ this.slotView=slotView; }
        /**
         * Uses the animated fraction, so winT always runs 0..1 whatever the value range.
         */
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.winT=a.getAnimatedFraction(); slotView.invalidate(); }
    }

    /**
     * Small 3x3 grid for the paytable header with the five paylines of LINES drawn over it in
     * their LINE_COLS colours.
     */
    static final class LinesDiagramView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rf = new RectF();
        final Path path = new Path();
        final float dens;
        LinesDiagramView(Context c){ super(c); dens = c.getResources().getDisplayMetrics().density; }
        @Override protected void onDraw(Canvas g){
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float pad = 2f * dens, cw = (w - pad * 2f) / 3f, ch = (h - pad * 2f) / 3f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0B5A44);
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
                rf.set(pad + c * cw + dens, pad + r * ch + dens, pad + (c + 1) * cw - dens, pad + (r + 1) * ch - dens);
                g.drawRoundRect(rf, 3f * dens, 3f * dens, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f * dens);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            for (int i = 0; i < LINES.length; i++) {
                path.reset();
                for (int k = 0; k < 3; k++) {
                    float x = pad + (LINES[i][k * 2 + 1] + 0.5f) * cw, y = pad + (LINES[i][k * 2] + 0.5f) * ch;
                    if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                p.setColor(LINE_COLS[i]);
                g.drawPath(path, p);
            }
        }
    }

    /*
     * Supplies a FrameLayout's jackpot views and the callbacks that drive them. Three canvas-drawn
     * views cover the jackpot display: a nine-slot digit counter with a coin, a rank trophy, and a
     * title banner. Each view reads its screen density once and converts dp to pixels while drawing.
     * The listener and runnables share the sheet's fields. A tab click sets jpYest and reloads. The
     * clock decrements jpLeft once a second while the jackpot tab shows the current day. Api results
     * are posted through uiH so onJackpotDone runs on the main thread.
     */

    /** Marquee jackpot — dong xu vang + 9 o chu so. */
    static final class JpMarqueeView extends View {
        final float dens;
        final String digits;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        Bitmap coin;
        boolean triedLoad = false;

        /**
         * The amount is frozen into digits at construction, so a new value needs a new view.
         */
        JpMarqueeView(Context c, long amount) {
            super(c);
            dens = c.getResources().getDisplayMetrics().density;
            // Negative amounts clamp to 0 and print as nine zeros; 42 becomes "000000042".
            String s = String.format(Locale.US, "%09d", Math.max(0L, amount));
            // Values wider than nine digits keep only their last nine, so 1234567890 shows as
            // "234567890"; digits therefore always has exactly nine characters.
            digits = s.length() > 9 ? s.substring(s.length() - 9) : s;
        }

        float dpToPx(float dp) {
            return dp * dens;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0f || h <= 0f) return;

            // -- vo den vien vang --
            rect.set(dpToPx(1f), dpToPx(1f), w - dpToPx(1f), h - dpToPx(1f));
            paint.setStyle(Paint.Style.FILL);
            // The shader replaces the colour's RGB, but the paint's alpha still applies, so an
            // opaque colour keeps the gradient fully opaque.
            paint.setColor(0xFF000000);
            paint.setShader(new LinearGradient(0f, 0f, 0f, h,
                    new int[]{0xFFFDE047, 0xFFF59E0B, 0xFFB45309}, new float[]{0f, 0.45f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, dpToPx(7f), dpToPx(7f), paint);
            // The shader is cleared before the next fill; otherwise the solid inner panel would
            // inherit the gradient.
            paint.setShader(null);

            float ins = dpToPx(6f);
            rect.set(ins, ins, w - ins, h - ins);
            paint.setColor(0xFF130B42);
            canvas.drawRoundRect(rect, dpToPx(4f), dpToPx(4f), paint);

            // den chay quanh tren/duoi
            for (int i = 0; i < 22; i++) {
                // The 22 bulbs are spaced evenly between 7dp and w-7dp: i=0 lands at 7dp and i=21
                // at w-7dp.
                float bx = dpToPx(7f) + (w - dpToPx(14f)) * i / 21;
                paint.setColor(0x55FEF08A);
                canvas.drawCircle(bx, dpToPx(3.3f), dpToPx(2.6f), paint);
                canvas.drawCircle(bx, h - dpToPx(3.3f), dpToPx(2.6f), paint);
                paint.setColor(0xFFFFFBEB);
                canvas.drawCircle(bx, dpToPx(3.3f), dpToPx(1.5f), paint);
                canvas.drawCircle(bx, h - dpToPx(3.3f), dpToPx(1.5f), paint);
            }
            paint.setColor(0x55FEF08A);
            canvas.drawCircle(dpToPx(3.3f), h / 2f, dpToPx(2.6f), paint);
            canvas.drawCircle(w - dpToPx(3.3f), h / 2f, dpToPx(2.6f), paint);
            paint.setColor(0xFFFFFBEB);
            canvas.drawCircle(dpToPx(3.3f), h / 2f, dpToPx(1.5f), paint);
            canvas.drawCircle(w - dpToPx(3.3f), h / 2f, dpToPx(1.5f), paint);

            // -- dong xu vang ben trai --
            if (!triedLoad) {
                // The flag is set before the attempt, so a failed decode is not retried on every
                // frame and the drawn fallback coin is used from then on.
                triedLoad = true;
                try {
                    coin = CoinFx.loadCoin(getContext());
                } catch (Throwable ignored) {
                }
            }
            // The coin is a square inset 8dp top and bottom; with h=56dp it is 40dp wide and
            // starts at a top of 8dp.
            float coinSize = h - dpToPx(16f);
            float coinLeft = ins + dpToPx(8f), coinTop = (h - coinSize) / 2f;
            if (coin != null) {
                rect.set(coinLeft, coinTop, coinLeft + coinSize, coinTop + coinSize);
                canvas.drawBitmap(coin, null, rect, paint);
            } else {
                float cx = coinLeft + coinSize / 2f, cy = h / 2f, r = coinSize / 2f;
                paint.setShader(new LinearGradient(0f, coinTop, 0f, coinTop + coinSize, 0xFFFFF59D, 0xFFD97706,
                        Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, r, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1.4f));
                paint.setColor(0xFF78350F);
                canvas.drawCircle(cx, cy, r, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(coinSize * 0.56f);
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Subtracting half of ascent+descent moves the baseline so the glyph's visual
                // centre sits on cy.
                canvas.drawText("$", cx, cy - (fm.ascent + fm.descent) / 2f, paint);
            }

            // -- 9 o chu so --
            float slotStart = coinLeft + coinSize + dpToPx(10f);
            // Nine slots and eight 3dp gaps share the width between slotStart and the inner right
            // edge less 6dp. At density 1 with w=300 and h=56, slotStart=64 and
            // slotW=(294-6-64-24)/9≈22.2.
            float slotW = ((w - ins) - dpToPx(6f) - slotStart - dpToPx(3f) * 8) / 9f;
            float slotH = h - dpToPx(16f), slotTop = (h - slotH) / 2f;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextSize(dpToPx(17.5f));
            Paint.FontMetrics fm = paint.getFontMetrics();
            float base = slotTop + slotH / 2f - (fm.ascent + fm.descent) / 2f;
            // so 0 o dau ve mo, tu chu so khac 0 dau tien (hoac o cuoi) tro di ve sang
            boolean leading = true;
            for (int i = 0; i < 9; i++) {
                char d = digits.charAt(i);
                // Once the first non-zero digit is reached, leading stays false, so inner zeros
                // are bright. The last slot is always bright, so "000012345" dims slots 0-3, and a
                // zero amount still shows one bright 0.
                if (d != '0' || i == 8) leading = false;
                float sx = slotStart + i * (slotW + dpToPx(3f));
                rect.set(sx, slotTop, sx + slotW, slotTop + slotH);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF0B062B);
                canvas.drawRoundRect(rect, dpToPx(3f), dpToPx(3f), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(0.8f));
                paint.setColor(0xFF372985);
                canvas.drawRoundRect(rect, dpToPx(3f), dpToPx(3f), paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(leading ? 0xFF433C7A : 0xFFFDE047);
                canvas.drawText(String.valueOf(d), sx + slotW / 2f, base, paint);
            }
        }
    }

    /** Trophy 3D — view tu ve Canvas. rank 1/2/3 -> vang/bac/dong. */
    static final class JpTrophyView extends View {
        final float dens;
        final int rank;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();

        JpTrophyView(Context c, int rank) {
            super(c);
            // Only rank 1 and rank 2 get their own palettes; any other value, including 0 or 4,
            // uses the third palette.
            this.rank = rank;
            dens = c.getResources().getDisplayMetrics().density;
        }

        float dpToPx(float dp) {
            return dp * dens;
        }

        /** Dong xu 3D — ellipse co vien. */
        void drawCoin(Canvas canvas, float cx, float cy, float radiusX, float radiusY, int c1, int c2, int dark) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, cy - radiusY, 0, cy + radiusY, c1, c2, Shader.TileMode.CLAMP));
            rect.set(cx - radiusX, cy - radiusY, cx + radiusX, cy + radiusY);
            canvas.drawOval(rect, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(0.7f));
            paint.setColor(dark);
            canvas.drawOval(rect, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0f || h <= 0f) return;
            float cx = w / 2f, cy = h / 2f - dpToPx(1f);

            // mau theo hang
            int c1 = rank == 1 ? 0xFFFFF59D : rank == 2 ? 0xFFF8FAFC : 0xFFFED7AA;
            int c2 = rank == 1 ? 0xFFD97706 : rank == 2 ? 0xFF64748B : 0xFF9A3412;
            int dark = rank == 1 ? 0xFF78350F : rank == 2 ? 0xFF334155 : 0xFF431407;

            // dong xu goc
            drawCoin(canvas, cx - dpToPx(14), cy + dpToPx(12), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx + dpToPx(14), cy + dpToPx(12), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx - dpToPx(9), cy + dpToPx(10), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx + dpToPx(9), cy + dpToPx(10), dpToPx(5.5f), dpToPx(2.6f), c1, c2, dark);
            drawCoin(canvas, cx, cy + dpToPx(12.5f), dpToPx(6f), dpToPx(2.7f), c1, c2, dark);

            // quai cup ngoai
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2f));
            paint.setColor(c2);
            rect.set(cx - dpToPx(13), cy - dpToPx(10), cx - dpToPx(5), cy + dpToPx(1));
            // Starting at 90° and sweeping 180° clockwise traces the left half of the oval, from
            // bottom through left to top. The right handle's -90° start traces the mirror half.
            canvas.drawArc(rect, 90, 180, false, paint);
            rect.set(cx + dpToPx(5), cy - dpToPx(10), cx + dpToPx(13), cy + dpToPx(1));
            canvas.drawArc(rect, -90, 180, false, paint);

            // than cup
            paint.setStyle(Paint.Style.FILL);
            // An opaque colour is set so the following gradient is not drawn with any alpha left
            // over from the earlier stroke colour.
            paint.setColor(0xFF000000);
            paint.setShader(new LinearGradient(0, cy - dpToPx(12), 0, cy + dpToPx(6), c1, c2, Shader.TileMode.CLAMP));
            rect.set(cx - dpToPx(9.5f), cy - dpToPx(12), cx + dpToPx(9.5f), cy + dpToPx(5));
            // Unequal corner radii, 5dp across and 8dp down, round the bottom and top of the body
            // more steeply.
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(8), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(0.9f));
            paint.setColor(0xAAFFFFFF);
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(8), paint);

            // chan + de
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c2);
            canvas.drawRect(cx - dpToPx(2.2f), cy + dpToPx(4), cx + dpToPx(2.2f), cy + dpToPx(9), paint);
            rect.set(cx - dpToPx(7), cy + dpToPx(8), cx + dpToPx(7), cy + dpToPx(11.5f));
            canvas.drawRoundRect(rect, dpToPx(2), dpToPx(2), paint);

            // chu so
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(11.5f));
            paint.setColor(dark);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The rank digit is centred vertically 3dp above cy, on the upper part of the body.
            canvas.drawText(String.valueOf(rank), cx, cy - dpToPx(3) - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    /** Hang tieu de — nen toa sang + dong sao + nhan "Global" + chu "Ranking Jackpot" + ngoi sao. */
    static final class JpTitleView extends View {
        final float dens;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path star = new Path();
        final RectF rect = new RectF();

        JpTitleView(Context c) {
            super(c);
            dens = c.getResources().getDisplayMetrics().density;
        }

        float dpToPx(float dp) {
            return dp * dens;
        }

        /** Ngoi sao 4 canh. */
        void drawSp(Canvas canvas, float cx, float cy, float r) {
            // The inner vertices sit at 0.2 of the radius on the diagonals, which gives thin
            // points. The path uses whatever colour and style the paint already has.
            float inner = r * 0.2f;
            star.reset();
            star.moveTo(cx, cy - r);
            star.lineTo(cx + inner, cy - inner);
            star.lineTo(cx + r, cy);
            star.lineTo(cx + inner, cy + inner);
            star.lineTo(cx, cy + r);
            star.lineTo(cx - inner, cy + inner);
            star.lineTo(cx - r, cy);
            star.lineTo(cx - inner, cy - inner);
            star.close();
            canvas.drawPath(star, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0f || h <= 0f) return;

            // nen toa sang
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(w * 0.5f, h * 0.62f, w * 0.48f,
                    new int[]{0x446366F1, 0x001A1052}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // dong sao nen
            paint.setColor(0x28A5B4FC);
            for (int c = 0; c < 24; c++) {
                for (int r = 0; r < 6; r++) {
                    // The test is deterministic, so the same cells light up on every frame.
                    // c=0,r=0 gives 0 and is drawn; c=1,r=0 gives 2 and c=0,r=1 gives 3, so both
                    // are skipped.
                    if ((c * 7 + r * 13) % 5 < 2) {
                        float sx = dpToPx(8) + c * (w - dpToPx(16)) / 23f;
                        float sy = dpToPx(4) + r * (h - dpToPx(8)) / 5f;
                        canvas.drawCircle(sx, sy, dpToPx(0.9f), paint);
                    }
                }
            }

            // -- nhan "Global" o goc tren --
            int save = canvas.save();
            float left = dpToPx(12), top = dpToPx(2), bw = dpToPx(64), bh = dpToPx(18);
            canvas.translate(left, top);
            // A negative x-skew shifts each point left by 0.22 times its y, so the badge's bottom
            // edge moves left and the badge leans into a parallelogram.
            canvas.skew(-0.22f, 0f);
            rect.set(0f, 0f, bw, bh);
            paint.setShader(new LinearGradient(0f, 0f, 0f, bh, new int[]{0xFFFEF08A, 0xFFFACC15, 0xFFCA8A04},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(5), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(1f));
            paint.setColor(0xCCFFFFFF);
            canvas.drawRoundRect(rect, dpToPx(5), dpToPx(5), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setTextSize(dpToPx(11.5f));
            paint.setColor(0xFF451A03);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText("Global", bw / 2f, bh / 2f - (fm.ascent + fm.descent) / 2f, paint);
            canvas.restoreToCount(save);

            // -- dong chu "Ranking Jackpot" co vien + gradient --
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setTextSize(dpToPx(28.5f));
            Paint.FontMetrics fm2 = paint.getFontMetrics();
            float base = h * 0.66f - (fm2.ascent + fm2.descent) / 2f;
            String text = "Ranking Jackpot";

            // The outline is drawn first with a 5.2dp stroke and a shadow; the fill then covers
            // the inner half, so only the outer edge and shadow remain visible.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(5.2f));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFF451A03);
            paint.setShadowLayer(dpToPx(4.5f), 0f, dpToPx(2.5f), 0xDD000000);
            canvas.drawText(text, w / 2f, base, paint);
            // The shadow is cleared so the gradient fill on top does not cast a second shadow.
            paint.clearShadowLayer();

            paint.setStyle(Paint.Style.FILL);
            // The gradient runs from the top of the glyphs (base+ascent) to their bottom
            // (base+descent), so the colour stops follow the text height rather than the view
            // height.
            paint.setShader(new LinearGradient(0f, base + fm2.ascent, 0f, base + fm2.descent,
                    new int[]{0xFFFFFFFF, 0xFFFFF59D, 0xFFFACC15, 0xFFD97706},
                    new float[]{0f, 0.25f, 0.66f, 1f}, Shader.TileMode.CLAMP));
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(text, w / 2f, base, paint);
            paint.setShader(null);

            // -- sao co mau --
            paint.setColor(0xFFFFF9C4);
            drawSp(canvas, w * 0.08f, h * 0.72f, dpToPx(5f));
            drawSp(canvas, w * 0.50f, h * 0.42f, dpToPx(4.5f));
            drawSp(canvas, w * 0.92f, h * 0.56f, dpToPx(5.2f));
        }
    }

    private static final class JackpotUiRun implements Runnable {
        final L7NatSheet sheet;
        final Api.Result r;
        final boolean yest;
        JackpotUiRun(L7NatSheet sheet, Api.Result r, boolean yest) { this.sheet = sheet; this.r = r; this.yest = yest; }
        @Override public void run() { sheet.onJackpotDone(r, yest); }
    }

    /*
     * Draws two kinds of arcade-style controls using only Canvas calls, with no image assets: a
     * rectangular keycap button and a small round icon button, both nested in a FrameLayout that adds
     * nothing of its own. For the keycap, a repeating ValueAnimator passes each frame's fraction into
     * tick, which eases the press, decays the release and win flashes, and invalidates so onDraw
     * repaints from those fields. Touch events only set targets, and the animator produces the motion,
     * so a keycap animates only while it is attached and visible. The icon button has no animator; it
     * repaints directly on touch and picks its glyph from an integer kind.
     */

    /* =======================================================================
     *  INNER CLASSES : all assets are 100% generated with Canvas
     * ======================================================================= */

    /**
     * Modern arcade button, generated entirely in code.
     * Dark glass body, thin bezel, colour reflection inside the body,
     * vertical highlight, drifting shine band, glowing LED ring,
     * bold label with depth. Stays lit while holding the
     * "lit" role; emits a busy shimmer while a function is running.
     */
    static final class ImgBtn extends View {
        final Paint   pBmp  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        /**
         * Shared by every shape pass in onDraw; each pass sets its own style, colour and shader
         * first, because state left by the previous pass would otherwise carry over.
         */
        final Paint   pFx   = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint   pTxt  = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * dst is the keycap rectangle for the current frame; rg is scratch space that each pass
         * overwrites, so its contents are only valid within one pass.
         */
        final RectF   dst = new RectF(), rg = new RectF();
        /**
         * Reused across frames and reset before every rebuild, so onDraw allocates no new paths.
         */
        final Path    clip = new Path(), band = new Path(), star = new Path();
        final Matrix  mx = new Matrix();
        /**
         * bandSh is the cached sweep gradient, and bandW is the band width it was built for; the
         * shader is rebuilt only when that width changes.
         */
        Shader  bandSh;
        float   bandW = -1;

        /**
         * dens is the display density, read once, which d() uses to turn dp into pixels.
         */
        final String keyA, keyB;     final float dens;
        boolean lit = false;         // role is ON / stop mode
        boolean busy = false;        // function running, autoplay
        /**
         * Null whenever the clock is stopped; startAnim and stopAnim rely on this to avoid running
         * two animators.
         */
        ValueAnimator anim;

        /* interactive state : kept separate from the idle animation so that
           animated AND static (pre-set !) controls both react to presses */
        float press = 0, pressTarget = 0;  // physical press, eased both ways
        float flash = 0;                   // settle flash after a release
        float winFlash = 0f;               // big-win celebration flash (0..1 decay)
        float phase = 0;                   // idle animation clock

        /**
         * Starts a gold celebration glow at full strength; only tick decays it, so it fades only
         * while the animator is running.
         */
        void flashWin(){ winFlash = 1f; invalidate(); }

        ImgBtn(Context c, String a, String b){
            super(c);
            keyA = a; keyB = b;
            dens = c.getResources().getDisplayMetrics().density;
            setClickable(true);
        }
        /**
         * Converts dp to pixels; at density 2, d(2.5f) returns 5.
         */
        float d(float dp){ return dp * dens; }

        /**
         * flash is set only when the state actually changes, so calling setLit(true) again does
         * not replay the shine sweep.
         */
        void setLit(boolean v){
            if (v != lit) { lit = v; flash = 1f; invalidate(); }
        }

        /**
         * Only repaints; onDraw reads busy to triple the pulse rate, run repeated shine sweeps and
         * raise the glow floor.
         */
        void setBusy(boolean v){
            if (v != busy) { busy = v; invalidate(); }
        }

        /** 0 -> 1 repeating clock : controls the sheen timing and breath. */
        void startAnim(){
            if (anim != null) return;
            anim = ValueAnimator.ofFloat(0f, 1f);
            // One 2.8 s cycle maps phase from 0 to 1 and then repeats; onDraw scales phase by 3
            // while busy.
            anim.setDuration(2800);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            // The holder class forwards each frame's fraction to tick.
            anim.addUpdateListener(new ImgBtnTick(this));
            anim.start();
        }
        void stopAnim(){
            if (anim != null) { anim.cancel(); anim = null; }
        }

        /**
         * Runs once per animator frame, so easing speed depends on frame rate; pressing from 0 to
         * 1 gives press 0.38, then about 0.62, then 0.76, and so on. Starting from 1, flash takes
         * about 44 frames to fall below 0.01, and winFlash takes about 75.
         */
        void tick(float f){
            phase = f;
            press += (pressTarget - press) * 0.38f;       // eased press motion
            // Snaps press to its target once it is close, so the geometric easing ends at an exact
            // value instead of approaching it forever.
            if (Math.abs(pressTarget - press) < 0.01f) press = pressTarget;
            flash *= 0.90f;                               // settle-flash decay
            if (flash < 0.01f) flash = 0f;
            winFlash *= 0.94f;
            if (winFlash < 0.01f) winFlash = 0f;
            invalidate();
        }

        @Override protected void onAttachedToWindow(){
            super.onAttachedToWindow();
            // Starts the clock only when visible; a hidden button stays idle until
            // onVisibilityChanged reports VISIBLE.
            if (getVisibility() == View.VISIBLE) startAnim();
        }
        @Override protected void onDetachedFromWindow(){ stopAnim(); super.onDetachedFromWindow(); }
        @Override protected void onVisibilityChanged(View changed, int vis){
            super.onVisibilityChanged(changed, vis);
            // The isAttachedToWindow check stops a visibility change that happens before
            // attachment from starting an animator that onDetachedFromWindow would never see.
            if (vis == View.VISIBLE && isAttachedToWindow()) startAnim(); else stopAnim();
        }
        @Override public boolean onTouchEvent(MotionEvent e){
            int ac = e.getActionMasked();
            // Press on down and release on up with a settle flash that drives one shine sweep;
            // cancel releases without a flash.
            if (ac == MotionEvent.ACTION_DOWN)      { pressTarget = 1f; performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }
            else if (ac == MotionEvent.ACTION_UP)   { pressTarget = 0f; flash = 1f; }
            else if (ac == MotionEvent.ACTION_CANCEL){ pressTarget = 0f; }
            // Delegating keeps the normal click handling the constructor enabled with
            // setClickable.
            return super.onTouchEvent(e);
        }

        /** Procedural four-pointed starburst with a hot white core. */
        void drawGlint(android.graphics.Canvas cv, float cx, float cy, float big, int a){
            // Skips glints that would be invisible or smaller than a pixel.
            if (a <= 0 || big < 1f) return;
            // w is the half-width of the star's waist; with big = 10 px the four points narrow to
            // joints 1.6 px from the centre.
            float w = big * 0.16f;
            star.reset();
            star.moveTo(cx, cy - big); star.lineTo(cx + w, cy - w); star.lineTo(cx + big, cy);
            star.lineTo(cx + w, cy + w); star.lineTo(cx, cy + big); star.lineTo(cx - w, cy + w);
            star.lineTo(cx - big, cy); star.lineTo(cx - w, cy - w); star.close();
            pFx.setShader(null);
            pFx.setStyle(Paint.Style.FILL);
            // a goes into the alpha byte and must stay within 0..255; onDraw passes 255*k with k
            // at most 1.
            pFx.setColor((a << 24) | 0x00FFFFFF);
            cv.drawPath(star, pFx);
            // A faint core circle at one third of the star's alpha softens its centre.
            pFx.setColor(((a / 3) << 24) | 0x009FFBFF);
            cv.drawCircle(cx, cy, big * 0.55f, pFx);
        }

        /** Sparkle anchors : normalized x,y and timing offset. */
        static final float[][] GLINT = {
            {0.06f, 0.50f, 0.00f}, {0.94f, 0.50f, 0.33f},
            {0.50f, 0.05f, 0.66f}, {0.50f, 0.95f, 0.17f},
            {0.10f, 0.14f, 0.50f}, {0.90f, 0.86f, 0.83f}
        };

        @Override protected void onDraw(android.graphics.Canvas cv){
            float w = getWidth(), h = getHeight();
            // A view with zero width or height draws nothing.
            if (w <= 0 || h <= 0) return;

            float mB  = d(2.5f);                  // side bezel
            float mT  = d(3.0f);                  // top lip
            float lift = d(4.2f);                 // rest position above the shelf
            // At density 1 and h = 48, body = 48 - 6 - 4.2 = 37.8 px, which leaves room for the
            // top lip and the travel below.
            float body = h - mT * 2 - lift;       // resting keycap height
            float bodyW = w - mB * 2;

            /* ---- the key physically travels down onto the shelf ---------- */
            float cx = w / 2f;
            // At full press sc = 0.975, so the keycap shrinks by 2.5 percent each way.
            float sc = 1f - 0.025f * press;       // slight squeeze under the thumb
            float kw = bodyW * sc, kh = body * sc;
            // At full press the cap moves down 0.85 * 4.2 = 3.57 dp toward the shelf.
            float shift = lift * press * 0.85f;   // displacement amount
            float cyB = mT + body / 2f + shift;   // centre of the moving keycap
            dst.set(cx - kw / 2f, cyB - kh / 2f, cx + kw / 2f, cyB + kh / 2f);
            float rad = d(3.5f);

            /* ---- light target ------------------------------------------ */
            float cycle = (float) Math.sin(phase * 6.2831855f * (busy ? 3f : 1f)) * 0.5f + 0.5f;
            // Adds the press, release flash and win flash, capped at 1; lit or busy then raise it
            // to at least 0.72, so held roles keep glowing.
            float target = Math.min(1f, press + flash + winFlash);
            if (lit || busy) target = Math.max(target, 0.72f);
            // Holds RGB with a zero alpha byte, so each pass can OR in its own alpha; lit red
            // takes priority over win gold, and gold shows only while winFlash is above 0.10.
            int COL = lit ? 0x00EF4444
                    : (winFlash > 0.10f ? 0x00FACC15   // celebration gold
                    : 0x0038BDF8);                     // ready electric blue

            /* ---- 1 . underglow : coloured halo around the whole keycap -- */
            pFx.setShader(null);
            // The halo is skipped when the light level is nearly zero.
            if (target > 0.05f) {
                pFx.setStyle(Paint.Style.STROKE);
                pFx.setStrokeWidth(d(1.6f));
                // Four rings, each 1 dp further out and dimmer; at target 1 their alphas are 107,
                // 84, 61 and 38.
                for (int i = 0; i < 4; i++) {
                    float spread = d(1.0f) * (i + 1);
                    int a = (int)((0.42f - i * 0.09f) * target * 255f);
                    if (a <= 0) continue;
                    // The clamp keeps the alpha from overflowing into the colour bytes.
                    pFx.setColor((Math.min(255, a) << 24) | COL);
                    rg.set(dst.left - spread, dst.top - spread, dst.right + spread, dst.bottom + spread);
                    cv.drawRoundRect(rg, rad + spread, rad + spread, pFx);
                }
            }

            /* ---- 2 . solid drop shadow snug under the rest position ---- */
            pFx.setStyle(Paint.Style.FILL);
            pFx.setColor(0x66000000);
            // The shadow starts rad above the cap's bottom, so its rounded top is hidden under the
            // face; its reach below is lift, shrinking to a quarter of that at full press.
            rg.set(dst.left + d(0.5f), dst.bottom - rad,
                   dst.right - d(0.5f),
                   dst.bottom + lift * (1f - press * 0.75f) + d(1.5f));
            cv.drawRoundRect(rg, rad, rad, pFx);

            /* ---- 3 . bottom face (2.5D depth) : kept shallow on purpose - */
            float side = lift * (1f - press * 0.8f); // vanishes as the key lands
            // The depth face is skipped when its visible height is 0.6 dp or less.
            if (side > d(0.6f)) {
                // Starts above the cap's bottom so the face drawn next covers its top edge.
                rg.set(dst.left, dst.bottom - rad - d(1f), dst.right, dst.bottom + side);
                pFx.setColor(0xFF000000);
                // A new gradient is allocated each frame; red when lit, bright blue once target
                // exceeds 0.2, otherwise dim blue.
                pFx.setShader(new LinearGradient(0, rg.top, 0, rg.bottom,
                    (lit) ? new int[]{0xFFDC2626, 0xFF7F1D1D}
                    : (target > 0.2f) ? new int[]{0xFF38BDF8, 0xFF0369A1}
                    : new int[]{0xAA1E40AF, 0xCC0F172A},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                cv.drawRoundRect(rg, rad, rad, pFx);
                // Clears the shader so the next fill is not painted with this gradient.
                pFx.setShader(null);
            }

            /* ---- 4 . dark glass face : tinted SLIGHTLY for reflection --- */
            pFx.setStyle(Paint.Style.FILL);
            // An opaque paint colour lets the shader's own per-stop alpha set the tint.
            pFx.setColor(0xFF000000);             // opaque base
            if (lit)
                pFx.setShader(new LinearGradient(0, dst.top, 0, dst.bottom,
                    new int[]{0xBB7F1D1D, 0x99EF4444, 0xCC450A0A}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            else
                pFx.setShader(new LinearGradient(0, dst.top, 0, dst.bottom,
                    new int[]{0x661E3A8A, 0x442563EB, 0x770B1128}, new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
            cv.drawRoundRect(dst, rad, rad, pFx);
            pFx.setShader(null);

            /* from here on : everything stays INSIDE the glass */
            int sv = cv.save();
            // The clip has the same rounded shape as the face, so the reflection, highlight and
            // band drawn as plain rectangles or paths never spill past the corners.
            clip.reset(); clip.addRoundRect(dst, rad, rad, Path.Direction.CW);
            cv.clipPath(clip);

            /* body reflection / glow : STRONGER than the edges, because the
               cap picks up colour from the LED instead of staying grey */
            if (target > 0.02f || cycle > 0f) {
                // With cycle 0.5 and target 0, inner = 0.19; with target 0.72 it becomes about
                // 0.81, so the lit glow is strong and the idle glow only breathes.
                float inner = cycle * 0.10f + 0.14f + 0.86f * target;
                inner = Math.min(1f, inner);
                pFx.setStyle(Paint.Style.FILL);
                pFx.setColor(0xFF000000);
                // Centred on the moving cap, the gradient fades from a pale core through COL at 55
                // percent to transparent, with a radius of 0.65 of the larger cap side.
                pFx.setShader(new RadialGradient(cx, cyB, Math.max(kw, kh) * 0.65f,
                    new int[]{((int)(inner * 205)) << 24 | (lit ? 0x00FCA5A5 : 0x007DD3FC),
                              ((int)(inner * 95)) << 24 | COL, 0},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                cv.drawRect(dst, pFx);
                pFx.setShader(null);
            }

            /* ---- 5 . arcade highlight : upper half, vertical ----------- */
            rg.set(dst.left, dst.top, dst.right, dst.top + kh * 0.48f);
            pFx.setColor(0xFF000000);
            pFx.setShader(new LinearGradient(0, rg.top, 0, rg.bottom,
                new int[]{0x58FFFFFF, 0x1EFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            cv.drawRect(rg, pFx);
            pFx.setShader(null);

            /* ---- 6 . shine band : spaced sweeps, gentle alpha ---------- */
            float tt;                              // 0..1 sweep progress
            // While busy, each animator cycle gives three sweeps.
            if (busy) tt = (phase * 3f) % 1f;      // three quick passes
            else {                                  // one pass on highlight
                // flash falls from 1 toward 0 after a release or a lit change, so tt rises from 0
                // toward 1 and the band crosses the cap once.
                float since = 1f - flash;           // 0..1 since release
                tt = since;
            }
            // The band is drawn only while busy or while the settle flash is above 0.04.
            if (busy || flash > 0.04f) {
                float ew = kw * 0.34f;
                // Rebuilding only when the width changes avoids allocating a shader every frame.
                if (bandSh == null || ew != bandW) {
                    bandW = ew;
                    bandSh = new LinearGradient(0, 0, ew, 0,
                        new int[]{0x00FFFFFF, 0xAAFFFFFF, 0x00FFFFFF},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                }
                // At tt = 0 the band's right edge sits at dst.left, and at tt = 1 bx is dst.right
                // + 0.4*kh, so every sweep starts and ends fully off the cap.
                float bx = dst.left - ew - kh * 0.4f + (kw + ew + kh * 0.8f) * tt;
                // The gradient spans 0..ew, so translating it by bx lines it up with the band's
                // left edge.
                mx.setTranslate(bx, 0);
                bandSh.setLocalMatrix(mx);
                pFx.setStyle(Paint.Style.FILL);
                pFx.setShader(bandSh);
                pFx.setColor(0xFFFFFFFF);
                band.reset();
                // Shifting the top edge right by sk turns the band into a slanted parallelogram.
                float sk = kh * 0.4f;
                band.moveTo(bx + sk, dst.top); band.lineTo(bx + sk + ew, dst.top);
                band.lineTo(bx + ew, dst.bottom); band.lineTo(bx, dst.bottom); band.close();
                cv.drawPath(band, pFx);
                pFx.setShader(null);
            }

            // Removes the clip, so the LED ring and label can draw on the cap's edge.
            cv.restoreToCount(sv);

            /* ---- the LED : bright when live, dead glass when off ------ */
            pFx.setStyle(Paint.Style.STROKE);
            pFx.setStrokeWidth(d(1.15f));
            // The ring brightens once target passes 0.3: pink when lit, otherwise pale blue.
            pFx.setColor(target > 0.3f ? (lit ? 0xFFFCA5A5 : 0xFFE0F2FE) : 0x997DD3FC);
            cv.drawRoundRect(dst, rad, rad, pFx);
            // inner "machined cap" accent line
            pFx.setStrokeWidth(d(0.9f));
            pFx.setColor(0xCCFFFFFF);
            cv.drawLine(dst.left + rad, dst.top + d(0.9f), dst.right - rad, dst.top + d(0.9f), pFx);

            /* ---- label : deep shadow + shine, never flat -------------- */
            pTxt.setTextAlign(Paint.Align.CENTER);
            // Bold typeface is looked up again every frame.
            pTxt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            float tx = dst.centerX();
            float ty = dst.centerY();
            // The bet buttons draw a small BET caption above a larger sign instead of a single
            // word.
            if ("btn_minus".equals(keyA) || "btn_plus".equals(keyA)) {
                String big = "btn_minus".equals(keyA) ? "\u2212" : "+"; // math minus sign
                pTxt.setLetterSpacing(0.03f);
                // "BET" caption : both buttons share the exact same cap height
                pTxt.setTextSize(d(10f));
                pTxt.setColor(0xBB020617);
                // The dark copy sits 0.8 dp below the white one, which gives a drop shadow.
                cv.drawText("BET", tx, ty - d(1.8f), pTxt);
                pTxt.setColor(0xFFFFFFFF);
                cv.drawText("BET", tx, ty - d(2.6f), pTxt);
                pTxt.setTextSize(d(14.5f));
                // The sign's shadow is drawn 0.8 dp lower, at 11.8 dp.
                float by = ty + d(11.0f);    // lower point
                pTxt.setColor(0xBB020617);
                cv.drawText(big, tx, ty + d(11.8f), pTxt);
                pTxt.setColor(0xFFFFFFFF);
                cv.drawText(big, tx, by, pTxt);
            } else {
                // STOP appears only when lit and keyB is non-null; otherwise btn_spin shows SPIN
                // and every other key shows AUTO.
                String label = (lit && keyB != null) ? "STOP" : ("btn_spin".equals(keyA) ? "SPIN" : "AUTO");
                pTxt.setLetterSpacing("btn_spin".equals(keyA) ? 0.08f : 0.03f);
                pTxt.setTextSize(d("btn_spin".equals(keyA) ? 18.5f : 13.5f));
                Paint.FontMetrics fm = pTxt.getFontMetrics();
                // ascent is negative and descent positive, so subtracting half their sum centres
                // the glyph box on ty; with ascent -17 and descent 4.5 the baseline is ty + 6.25.
                float baseline = ty - (fm.ascent + fm.descent) / 2f;
                pTxt.setColor(0xBB020617);
                cv.drawText(label, tx, baseline + d(1.0f), pTxt);               // soft drop shadow
                pTxt.setColor(0xFFFFFFFF);
                cv.drawText(label, tx, baseline, pTxt);
            }

            /* ---- sparkles : brief glints around the keycap rim ---------- */
            for (int d = 0; d < GLINT.length; d++) {
                // Each glint has its own offset; the doubled rate gives two bright lobes per
                // cycle, or six while busy.
                float cyc = (float) Math.sin((phase * (busy ? 3f : 1f) * 2f + GLINT[d][2]) * 6.2831855f);
                // The negative half of each sine is skipped, so every glint is dark half the time.
                if (cyc <= 0f) continue;               // most cycles stay dark
                // Cubing sharpens the peak; the light level scales brightness from 0.15 when idle
                // up to 1.
                float k = cyc * cyc * cyc * (0.15f + target * 0.85f);
                // The loop index d does not hide the method d(), because Java keeps method and
                // variable names apart; glint size runs from 0.45 to 1 times 6.5 dp.
                drawGlint(cv, dst.left + GLINT[d][0] * kw,
                              dst.top  + GLINT[d][1] * kh,
                              d(6.5f) * (0.45f + 0.55f * k), (int)(255 * k));
            }
        }
    }

    /** Tiny holder so the animator listener can reach the button. */
    private static final class ImgBtnTick implements ValueAnimator.AnimatorUpdateListener {
        final ImgBtn b;
        ImgBtnTick(ImgBtn b){ this.b = b; }
        /**
         * getAnimatedFraction repeats 0..1 on each cycle of the infinite animator.
         */
        @Override public void onAnimationUpdate(ValueAnimator a){ b.tick(a.getAnimatedFraction()); }
    }

    /* =======================================================================
     *  ARCADE ICON BUTTONS (Clock / Sound / Mute / Help / Close / Info)
     * ======================================================================= */

    /** Small circular glass button with a clean line icon. */
    static final class IconBtn extends View {
        static final int K_CLOCK = 0, K_SOUND = 1, K_MUTE = 2, K_HELP = 3,
                         K_CLOSE = 4, K_INFO = 5;
        /**
         * Selects which glyph onDraw paints; any value not otherwise matched falls through to the
         * question-mark branch.
         */
        int kind;
        /**
         * True between down and up or cancel; it shifts the whole button down by one unit and
         * brightens the rim.
         */
        boolean down = false;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final RectF rf = new RectF();

        IconBtn(Context c, int kind){ super(c); this.kind = kind; setClickable(true); }

        /**
         * Lets a caller swap glyphs in place, for example between sound and mute.
         */
        void setKind(int k){ kind = k; invalidate(); }

        @Override public boolean onTouchEvent(MotionEvent e){
            int ac = e.getActionMasked();
            if (ac == MotionEvent.ACTION_DOWN)      { down = true; invalidate(); }
            else if (ac == MotionEvent.ACTION_UP ||
                     ac == MotionEvent.ACTION_CANCEL){ down = false; invalidate(); }
            return super.onTouchEvent(e);
        }

        @Override protected void onDraw(android.graphics.Canvas cv){
            super.onDraw(cv);
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float sh = NUi.dp(1f);                // 1dp unit, also the press offset
            // Pressing moves the whole button down by one unit instead of scaling it.
            float cx = w / 2f, cy = h / 2f + (down ? sh : 0);
            float r  = Math.min(w, h) / 2f;
            // The face is inset half a unit from the bounds, so the rim strokes stay inside the
            // view.
            float face = r - sh * 0.5f;
            boolean info = (kind == K_INFO);      // solid icons = paper key

            /* keycap body */
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            // The info key is a gold filled disc with a single thin rim; every other kind uses the
            // dark disc with two rims.
            if (info) {
                p.setShader(new LinearGradient(0, cy - face, 0, cy + face,
                    0xFFFFE9A0, 0xFFE3A62A, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, face, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sh);
                p.setColor(0xFFB97C10);                     // top catch-light rim
                cv.drawCircle(cx, cy, face - sh * 0.5f, p);
            } else {
                p.setShader(new LinearGradient(0, cy - face, 0, cy + face,
                    0xFF2B2778, 0xFF151245, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, face, p);
                p.setShader(null);
                // A two-unit rim inset one unit; a thinner dark ring two units further in adds
                // depth.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sh * 2f);
                p.setColor(down ? 0xFFBAE6FD : 0xFF60A5FA);   // catch-light / shadow rim
                cv.drawCircle(cx, cy, face - sh, p);
                p.setStrokeWidth(sh); p.setColor(0x66000000); // bottom shadow rim
                cv.drawCircle(cx, cy, face - sh * 3f, p);
            }

            /* icon strokes / glyphs : dark ink on the solid paper key */
            float g = face * 0.52f;                 // glyph radius
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width grows with the face but never drops below 1.8 units, so small buttons
            // keep visible lines.
            p.setStrokeWidth(Math.max(sh * 1.8f, face * 0.15f));
            // Dark ink on the gold info key, white on the dark keys.
            p.setColor(info ? 0xFF5B3A06 : 0xFFFFFFFF);

            if (kind == K_CLOCK) {
                // A circle with two hands from the centre, one straight up and one toward the
                // lower right.
                cv.drawCircle(cx, cy, g * 1.05f, p);
                cv.drawLine(cx, cy, cx, cy - g * 0.62f, p);
                cv.drawLine(cx, cy, cx + g * 0.48f, cy + g * 0.20f, p);
            } else if (kind == K_SOUND || kind == K_MUTE) {
                // speaker cone
                p.setStyle(Paint.Style.FILL);
                // The cone is a filled six-point outline: a narrow box on the left that widens to
                // full height at cx.
                path.reset();
                path.moveTo(cx - g * 0.95f, cy - g * 0.32f);
                path.lineTo(cx - g * 0.50f, cy - g * 0.32f);
                path.lineTo(cx,             cy - g * 0.78f);
                path.lineTo(cx,             cy + g * 0.78f);
                path.lineTo(cx - g * 0.50f, cy + g * 0.32f);
                path.lineTo(cx - g * 0.95f, cy + g * 0.32f);
                path.close();
                cv.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE);
                if (kind == K_SOUND) {
                    // waves
                    rf.set(cx - g * 0.05f - g*0.5f, cy - g*0.5f, cx - g*0.05f + g*0.5f, cy + g*0.5f);
                    // Android measures angles clockwise from 3 o'clock, so -48..+48 degrees draws
                    // right-facing waves, and the two radii nest.
                    cv.drawArc(rf, -48f, 96f, false, p);
                    rf.set(cx - g * 0.05f - g*0.98f, cy - g*0.98f, cx - g*0.05f + g*0.98f, cy + g*0.98f);
                    cv.drawArc(rf, -48f, 96f, false, p);
                } else {
                    // strike-through = muted
                    float x0 = cx + g * 0.32f, x1 = cx + g * 0.98f;
                    float ya = cy - g * 0.30f, yb = cy + g * 0.30f;
                    // Two crossing lines to the right of the cone take the place of the waves.
                    cv.drawLine(x0, ya, x1, yb, p);
                    cv.drawLine(x1, ya, x0, yb, p);
                }
            } else if (kind == K_CLOSE) {             // round close button
                // Both diagonals span 0.7 of the glyph radius from the centre.
                float k = g * 0.70f;
                cv.drawLine(cx - k, cy - k, cx + k, cy + k, p);
                cv.drawLine(cx + k, cy - k, cx - k, cy + k, p);
            } else {                                  // K_HELP / K_INFO
                // big bold "i" on the solid pill so its shape reads at a
                // glance (not a small italic i)
                p.setStyle(Paint.Style.FILL);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(info
                    ? Typeface.create(Typeface.SERIF, Typeface.BOLD)
                    : Typeface.DEFAULT_BOLD);
                // The info glyph is slightly smaller because its serif face differs from the
                // default bold.
                p.setTextSize(face * (info ? 1.30f : 1.40f));
                Paint.FontMetrics fm = p.getFontMetrics();
                // Subtracting half of ascent plus descent centres the glyph vertically on cy, as
                // in the keycap label.
                cv.drawText(info ? "i" : "?", cx,
                    cy - (fm.ascent + fm.descent) / 2f, p);
            }
        }
    }

    /*
     * Holds the effect views and listener glue for a bottom sheet built on FrameLayout. CoinFx keeps a
     * fixed pool of coin particles, runs their physics on a repeating animator and draws them.
     * ChestTrackView turns a bet into a piecewise-linear fill and animates a sheen and a pulsing knob.
     * The small static classes send clicks, API callbacks and animator events back to the sheet, and
     * chest results are posted through uiH so onChestDone runs on the main thread. Closing is gated by
     * the closing flag, which both the animator end listener and the fallback runnable check before
     * calling finishHide.
     */

    // Finishes the hide if the close animation never reports its end.
    private static final class HideFallback implements Runnable {
        final L7NatSheet sheet;
        HideFallback(L7NatSheet s) { sheet = s; }
        public void run() { if (sheet.closing) sheet.finishHide(); }
    }

    /**
     * Android also calls onAnimationEnd after a cancel, so the closing check is what keeps a
     * cancelled close from finishing the hide.
     */
    private static final class HideEnd extends AnimatorListenerAdapter {
        final L7NatSheet sheet;
        HideEnd(L7NatSheet s) { sheet = s; }
        @Override public void onAnimationEnd(Animator animator) { if (sheet.closing) sheet.finishHide(); }
    }

    /**
     * The animated value is ignored; the animator only serves as a per-frame clock that drives
     * tick().
     */
    private static final class CoinTick implements ValueAnimator.AnimatorUpdateListener {
        final CoinFx fx;
        CoinTick(CoinFx f) { fx = f; }
        public void onAnimationUpdate(ValueAnimator a) { fx.tick(); }
    }

    /**
     * Particles live in parallel arrays indexed by slot, with alive marking the slots in use; the
     * pool never grows past MAX.
     */
    static final class CoinFx extends View {
        static final int MAX = 130;

        final float[] posX = new float[MAX];
        final float[] posY = new float[MAX];
        final float[] velX = new float[MAX];
        final float[] velY = new float[MAX];
        final float[] flip = new float[MAX];
        final float[] flipSpeed = new float[MAX];
        final float[] zRot = new float[MAX];
        final float[] zSpeed = new float[MAX];
        final float[] size = new float[MAX];
        /**
         * Seconds left before a particle starts moving or is drawn; tick counts it down.
         */
        final float[] delay = new float[MAX];
        final float[] grav = new float[MAX];
        final boolean[] alive = new boolean[MAX];

        final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final Matrix matrix = new Matrix();
        final RectF rect = new RectF();
        final Random rnd = new Random();

        Bitmap coin;
        ValueAnimator anim;
        /**
         * Uptime in ms of the previous tick; 0 means the next tick is the first, so it uses a
         * fixed 16 ms step.
         */
        long last = 0;
        final float dens;

        /**
         * Returns null if the asset cannot be opened or decoded; onDraw then draws plain ovals
         * instead of the bitmap.
         */
        static Bitmap loadCoin(Context ctx) {
            InputStream in = null;
            try { in = ctx.getAssets().open("ic/coin.png"); return BitmapFactory.decodeStream(in); }
            catch (Throwable t) { return null; }
            finally { try { if (in != null) in.close(); } catch (Throwable ignore) {} }
        }

        CoinFx(Context ctx) {
            super(ctx);
            dens = ctx.getResources().getDisplayMetrics().density;
            coin = loadCoin(ctx);
        }

        /**
         * Takes the first free slot by a linear scan and silently drops the coin if all MAX are
         * alive. Spin values are random: flip phase 0 to about 2π, flip speed 6 to 15 rad/s, tilt
         * ±30°, tilt speed ±120°/s.
         */
        void spawn(float x, float y, float vx, float vy, float delaySec, float sizePx, float g) {
            int slot = -1;
            for (int i = 0; i < MAX; i++) { if (!alive[i]) { slot = i; break; } }
            if (slot < 0) return;
            alive[slot] = true; posX[slot]=x; posY[slot]=y; velX[slot]=vx; velY[slot]=vy;
            delay[slot]=delaySec; size[slot]=sizePx; grav[slot]=g;
            flip[slot] = rnd.nextFloat() * 6.28f;
            flipSpeed[slot] = 6f + rnd.nextFloat() * 9f;
            zRot[slot] = (rnd.nextFloat() - 0.5f) * 60f;
            zSpeed[slot] = (rnd.nextFloat() - 0.5f) * 240f;
        }

        /**
         * Does nothing until the view has been laid out. With a slot view, the burst origin is
         * that view's centre, converted from window coordinates into this view's coordinates.
         */
        void win(long winAmount, long betAmount, View slot) {
            int cw = getWidth(); int ch = getHeight(); if (cw <= 0 || ch <= 0) return;
            float originX = cw / 2f; float originY = ch * 0.60f;
            if (slot != null) {
                int[] loc = new int[2]; int[] my = new int[2];
                slot.getLocationInWindow(loc); getLocationInWindow(my);
                originX = loc[0] - my[0] + slot.getWidth() / 2f;
                originY = loc[1] - my[1] + slot.getHeight() / 2f;
            }
            // Example: win 500 on bet 100 gives mult 5, so the third tier applies (40 burst, 36
            // rain). A zero bet counts as mult 1. At the top tier, 72+64 spawns exceed the 130
            // slots, so spawn drops the rest.
            float mult = betAmount > 0 ? (float) winAmount / (float) betAmount : 1f;
            int burst, rain; float delayMax;
            if (mult >= 100f) { burst = 72; rain = 64; delayMax = 2.8f; }
            else if (mult >= 20f) { burst = 56; rain = 50; delayMax = 2.4f; }
            else if (mult >= 3f) { burst = 40; rain = 36; delayMax = 1.9f; }
            else { burst = 14; rain = 10; delayMax = 1.2f; }

            for (int i = 0; i < burst; i++) {
                // Angles from -170° to -10° give a negative sine, so in y-down screen space every
                // burst coin starts moving upward, fanned left and right.
                float angleDeg = -170f + rnd.nextFloat() * 160f;
                double rad = Math.toRadians(angleDeg);
                float speed = (380f + rnd.nextFloat() * 540f) * dens;
                // For mult ≥ 3, the second half of the burst waits 0.45 to 0.8 s and forms a
                // second wave; the other coins start within 0.18 s.
                boolean shortLife = mult >= 3f && i >= burst / 2;
                float d = shortLife ? (0.45f + rnd.nextFloat() * 0.35f) : (rnd.nextFloat() * 0.18f);
                spawn(originX + (rnd.nextFloat() - 0.5f) * 70f * dens, originY, (float) Math.cos(rad) * speed, (float) Math.sin(rad) * speed, d, (20f + rnd.nextFloat() * 15f) * dens, 1500f * dens);
            }
            for (int i = 0; i < rain; i++) {
                // Rain starts 30 dp above the top edge, drifts sideways by up to ±40 dp/s, falls
                // at 120 to 340 dp/s, and uses lighter gravity than the burst.
                spawn(rnd.nextFloat() * cw, -30f * dens, (rnd.nextFloat() - 0.5f) * 80f * dens, (120f + rnd.nextFloat() * 220f) * dens, 0.15f + rnd.nextFloat() * delayMax, (18f + rnd.nextFloat() * 14f) * dens, 900f * dens);
            }
            // A no-op while the animator is already running, so coins from repeated wins join the
            // same loop.
            ensureAnim();
        }

        void clear() { for (int i = 0; i < MAX; i++) alive[i] = false; stopAnim(); invalidate(); }
        void ensureAnim() {
            // Resetting last makes the first frame use the fixed step instead of a gap measured
            // from an older run.
            if (anim != null) return; last = 0;
            anim = ValueAnimator.ofFloat(0f, 1f); anim.setDuration(1000); anim.setRepeatCount(ValueAnimator.INFINITE); anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new CoinTick(this));
            anim.start();
        }
        void stopAnim() { if (anim != null) { anim.cancel(); anim = null; } }

        void tick() {
            long now = SystemClock.uptimeMillis();
            // The step is capped at 40 ms, so a 100 ms stall advances coins by only 0.04 s instead
            // of letting them jump.
            float dt = last == 0 ? 0.016f : Math.min(0.04f, (now - last) / 1000f); last = now;
            // groundCap limits falling speed to 1250 dp/s.
            int h = getHeight(), liveCount = 0; float groundCap = 1250f * dens;
            for (int i = 0; i < MAX; i++) {
                if (!alive[i]) continue; liveCount++;
                // Delayed coins still count as live but do not move; any leftover below zero only
                // lets them move on the next tick.
                if (delay[i] > 0) { delay[i] -= dt; continue; }
                velY[i] += grav[i] * dt; if (velY[i] > groundCap) velY[i] = groundCap;
                posX[i] += velX[i] * dt; posY[i] += velY[i] * dt; flip[i] += flipSpeed[i] * dt; zRot[i] += zSpeed[i] * dt;
                // A coin dies once its y has passed the bottom edge by two coin sizes.
                if (posY[i] > h + size[i] * 2f) alive[i] = false;
            }
            // liveCount is taken before culling, so the animator stops on the first tick that
            // finds no coin alive, one frame after the last coin dies.
            if (liveCount == 0) stopAnim(); invalidate();
        }

        @Override protected void onDetachedFromWindow() { stopAnim(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            for (int i = 0; i < MAX; i++) {
                if (!alive[i] || delay[i] > 0) continue;
                // |cos(flip)| squeezes the width to fake a 3D flip. The floor of 0.14 keeps an
                // edge-on coin visible, and below 0.3 the coin is drawn slightly transparent.
                float pseudo = Math.abs((float) Math.cos(flip[i])); if (pseudo < 0.14f) pseudo = 0.14f;
                if (coin != null) {
                    // Width is scaled to the target size times the squeeze and height to the size
                    // alone. The matrix centres the bitmap on the origin, scales, rotates by zRot
                    // and then moves it to the coin's position; that order keeps rotation about
                    // the coin's centre.
                    float sw = size[i] / coin.getWidth() * pseudo; float sh = size[i] / coin.getHeight();
                    matrix.reset(); matrix.postTranslate(-coin.getWidth() / 2f, -coin.getHeight() / 2f); matrix.postScale(sw, sh); matrix.postRotate(zRot[i]); matrix.postTranslate(posX[i], posY[i]);
                    bmpPaint.setAlpha(pseudo < 0.3f ? 200 : 255); canvas.drawBitmap(coin, matrix, bmpPaint);
                } else {
                    // The fallback oval uses the same squeeze on its horizontal radius, with a
                    // gold fill and a darker outline.
                    float rx = size[i] / 2f * pseudo; float ry = size[i] / 2f;
                    rect.set(posX[i] - rx, posY[i] - ry, posX[i] + rx, posY[i] + ry);
                    fallbackPaint.setStyle(Paint.Style.FILL); fallbackPaint.setColor(0xFFFFC21A); canvas.drawOval(rect, fallbackPaint);
                    fallbackPaint.setStyle(Paint.Style.STROKE); fallbackPaint.setStrokeWidth(1.5f * dens); fallbackPaint.setColor(0xFFC77F0A); canvas.drawOval(rect, fallbackPaint);
                }
            }
        }
    }

    // Yellow track that fills as the bet rises; the ambient animation drives
    // the sheen and the knob pulse.
    static final class ChestTrackView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        final Path clipP = new Path();
        /**
         * Fraction of the width that is filled, from 0 to 1.
         */
        float progress = 0.03f;
        float animT = 0f;          // 0..1 animation phase
        ValueAnimator anim;

        ChestTrackView(Context c) { super(c); }

        /**
         * Idempotent: turning it on while running or off while stopped changes nothing.
         */
        void setAmbientActive(boolean on) {
            if (on) {
                if (anim == null) {
                    anim = ValueAnimator.ofFloat(0f, 1f);
                    anim.setDuration(2200);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(ValueAnimator.INFINITE);
                    anim.setRepeatMode(ValueAnimator.RESTART);
                    anim.addUpdateListener(new ChestTick(this));
                    anim.start();
                }
            } else {
                if (anim != null) { anim.cancel(); anim = null; }
            }
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); }
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The animator is dropped here, so the ambient effect stays off after reattaching
            // until setAmbientActive(true) is called again.
            if (anim != null) { anim.cancel(); anim = null; }
        }
        /**
         * Maps the bet onto fixed thresholds by linear interpolation inside each band. Example:
         * 300,000,000 lies halfway between 100M and 500M, giving 0.30+0.20×0.5 = 0.40. A bet of 5M
         * gives 0.025+0.075×0.5 = 0.0625, a bet ≤ 0 gives 0.025, and anything ≥ 5e9 fills fully.
         */
        void setBetProgress(long bet) {
            long[] t = {10000000L, 100000000L, 500000000L, 1000000000L, 5000000000L};
            float[] p = {0.10f, 0.30f, 0.50f, 0.70f, 0.92f};
            float target = 0.025f;
            if (bet > 0) {
                if (bet < t[0]) target = 0.025f + (p[0] - 0.025f) * ((float) bet / (float) t[0]);
                else if (bet >= t[4]) target = 1.0f;
                else {
                    target = p[0];
                    // The bands cover t[0] up to t[4] without gaps, so any bet that reaches this
                    // branch matches one band.
                    for (int i = 0; i < 4; i++) {
                        if (bet >= t[i] && bet < t[i + 1]) {
                            float f = (float) (bet - t[i]) / (float) (t[i + 1] - t[i]);
                            target = p[i] + (p[i + 1] - p[i]) * f; break;
                        }
                    }
                }
            }
            // Changes of 0.002 or less are ignored, so tiny bet changes do not trigger a redraw.
            if (Math.abs(target - progress) > 0.002f) { progress = target; invalidate(); }
        }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float u = NUi.dp(1f);
            // The track is 10 dp tall and vertically centred, and cap is half its height, so the
            // rounded ends are full semicircles.
            float cy = h / 2f, capH = 10f * u, cap = capH / 2f, top = cy - cap, bot = cy + capH / 2f;

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x66000000);
            rect.set(0, top + 1.8f * u, w, bot + 2.2f * u);
            canvas.drawRoundRect(rect, cap, cap, paint);

            rect.set(0, top, w, bot);
            paint.setShader(new LinearGradient(0, top, 0, bot, new int[]{0xFF0A1430, 0xFF28427D, 0xFF0C122B, 0xFF162552, 0xFF345799}, new float[]{0f, 0.22f, 0.52f, 0.80f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, cap, cap, paint);
            paint.setShader(null);

            // A minimum of 11 dp keeps the rounded fill and the knob visible at tiny progress, and
            // the fill is clamped to the width.
            float fill = Math.max(11f * u, progress * w);
            if (fill > w) fill = w;
            float innerPad = 1.2f * u, fillTop = top + innerPad, fillBot = bot - innerPad, r = (fillBot - fillTop) / 2f;

            // soft static glow behind the fill
            paint.setColor(0x3AFACC15);
            float glow = 1.6f * u;
            rect.set(0, top - glow, fill + 1.5f * u, bot + glow);
            canvas.drawRoundRect(rect, cap + glow, cap + glow, paint);

            // Clipping to the rounded fill keeps the gradient and the sheen inside it;
            // restoreToCount undoes the clip before the outline is drawn.
            int checkpoint = canvas.save();
            clipP.reset();
            rect.set(u, fillTop, fill, fillBot);
            clipP.addRoundRect(rect, r, r, Path.Direction.CW);
            canvas.clipPath(clipP);

            paint.setShader(new LinearGradient(0, fillTop, 0, fillBot, new int[]{0xFFFFFBEB, 0xFFFDE047, 0xFFF59E0B, 0xFFB45309}, new float[]{0f, 0.28f, 0.70f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(u, fillTop, fill, fillBot, paint);
            paint.setShader(null);

            float sheenW = Math.max(18f * u, fill * 0.45f);
            // The sheen runs from fully left of the fill at animT 0 to past its end at 1. Example:
            // fill 200 with sheenW 90 sweeps x from -90 to 236.
            float sheenX = -sheenW + (sheenW * 1.4f + fill) * animT;
            paint.setShader(new LinearGradient(sheenX, 0, sheenX + sheenW, 0, new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(u, fillTop, fill, fillBot, paint);
            paint.setShader(null);
            canvas.restoreToCount(checkpoint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(0.9f * u);
            paint.setColor(0x55C4B5FD);
            float hy = top + 1.4f * u;
            canvas.drawLine(cap, hy, w - cap, hy, paint);
            paint.setStrokeWidth(u);
            paint.setColor(0xFF4F46E5);
            rect.set(0, top, w, bot);
            canvas.drawRoundRect(rect, cap, cap, paint);

            // The knob sits slightly inside the end of the fill, so it stays over the coloured
            // part.
            float knobX = fill - r * 0.85f;       // fill-end knob only
            float cx = knobX;
            float pulse = 0.5f + 0.5f * (float) Math.sin(animT * Math.PI * 2);   // gentle yellow pulse
            paint.setStyle(Paint.Style.FILL);
            // The aura alpha moves between 65 and 140 with the pulse; shifting it into the top
            // byte and OR-ing in the RGB gives an ARGB colour.
            int aura = (int) (65 + 75 * pulse);
            paint.setColor((aura << 24) | 0xFEF08A);
            canvas.drawCircle(cx, cy, (4.2f + 1.8f * pulse) * u, paint);
            float echo = animT;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.1f * u);
            // Each cycle the ring grows from 2.4 to 6.8 dp while its alpha fades from 170 to 0.
            paint.setColor(((int) (170 * (1f - echo)) << 24) | 0xFFFFFF);
            canvas.drawCircle(cx, cy, (2.4f + 4.4f * echo) * u, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, (2.3f + 0.4f * pulse) * u, paint);
        }
    }

    /**
     * last starts at 0, so the first update always redraws.
     */
    private static final class ChestTick implements ValueAnimator.AnimatorUpdateListener {
        final ChestTrackView v; long last = 0L;
        ChestTick(ChestTrackView v) { this.v = v; }
        public void onAnimationUpdate(ValueAnimator a) {
            long now = SystemClock.uptimeMillis();
            // Updates less than 48 ms apart are skipped, which keeps redraws to about 20 per
            // second.
            if (now - last < 48) return;   // ~20fps cap
            last = now;
            v.animT = (Float) a.getAnimatedValue();
            v.invalidate();
        }
    }

    private static final class ChestUiRun implements Runnable {
        final L7NatSheet sheet; final Api.Result result;
        ChestUiRun(L7NatSheet s, Api.Result r) { sheet = s; result = r; }
        public void run() { sheet.onChestDone(result); }
    }

    /*
     * Draws a themed frame and push buttons for a FrameLayout, and forwards taps to the host through
     * small listener classes. CabinetDrawable paints a cabinet whose top corners are rounded, with
     * side walls, bands and rivets. BtnDrawable paints a button whose face looks different when idle,
     * lit or pressed. BetStepClick, AutoClick and AutoRun each keep a reference to the host and call
     * its stepBet, toggleAuto and doSpin methods. The open, spinning and autoSpin flags are shared
     * state, and AutoRun checks them before it starts a spin.
     */

    /**
     * Draws from the size of its bounds only, and every shape starts at the canvas origin. The
     * Paint, RectF and Path are reused on each draw, so each step resets the path and sets the
     * shader or colour it needs.
     */
    static final class CabinetDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectF = new RectF();
        final Path path = new Path();

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            // d is the value NUi.dp(1) returns. Every size below is a multiple of it, so the
            // cabinet scales with it.
            float d = NUi.dp(1);
            float radius = 12 * d;
            float wall = 7 * d;

            path.reset();
            rectF.set(0, 0, w, h);
            // In the radii array the top-left and top-right pairs are radius and the bottom pairs
            // are zero, so only the top corners are rounded and the bottom edge stays square.
            path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,0,0,0,0}, Path.Direction.CW);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF120E36);
            canvas.drawPath(path, paint);

            float inset = 3 * d;
            // The panel gradient starts at inset rather than 0, so its first colour lines up with
            // the top edge of the inner panel.
            paint.setShader(new LinearGradient(0, inset, 0, h,
                new int[]{0xFF2E2878, 0xFF211C5C, 0xFF171345},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            path.reset();
            // The inner panel sits inset from the top and inside both walls but reaches the full
            // height h. For example, with d = 1 and w = 300, it spans x from 10 to 290.
            rectF.set(wall + inset, inset, w - wall - inset, h);
            // The corner radius shrinks by the inset so the inner curve stays parallel to the
            // outer one: 12d - 3d = 9d.
            float innerR = radius - inset;
            path.addRoundRect(rectF, new float[]{innerR,innerR,innerR,innerR,0,0,0,0}, Path.Direction.CW);
            canvas.drawPath(path, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * d);
            paint.setColor(0xFF7C3AED);
            // Reuses the inner panel path from the fill so the stroke outlines exactly the
            // gradient area.
            canvas.drawPath(path, paint);

            // Side panels
            int saved = canvas.save();
            path.reset();
            rectF.set(0, 0, w, h);
            path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,0,0,0,0}, Path.Direction.CW);
            // Clipping to the outer rounded shape trims the square wall strips at the top corners.
            canvas.clipPath(path);

            paint.setStyle(Paint.Style.FILL);
            // The gradient runs across the wall's width, bright in the middle and dark at both
            // edges. The right wall uses the same colours shifted to x from w - wall to w.
            paint.setShader(new LinearGradient(0, 0, wall, 0,
                new int[]{0xFF1E1B4B, 0xFF4338CA, 0xFF818CF8, 0xFF4338CA, 0xFF1E1B4B},
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            rectF.set(0, 0, wall, h);
            canvas.drawRect(rectF, paint);
            paint.setShader(new LinearGradient(w - wall, 0, w, 0,
                new int[]{0xFF1E1B4B, 0xFF4338CA, 0xFF818CF8, 0xFF4338CA, 0xFF1E1B4B},
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            rectF.set(w - wall, 0, w, h);
            canvas.drawRect(rectF, paint);
            paint.setShader(null);

            paint.setColor(0xFF0E0A2A);
            // These strips and the ones below start at 0.45 of the radius rather than at 0, so
            // they stay clear of the rounded top corners.
            canvas.drawRect(wall, radius * 0.45f, wall + inset, h, paint);
            canvas.drawRect(w - wall - inset, radius * 0.45f, w - wall, h, paint);
            paint.setColor(0x44C084FC);
            // Each side gets three layers: a dark seam, a translucent band from 1.5d to 6.5d past
            // the wall, and a narrow opaque line from 2.8d to 4.4d inside that band.
            canvas.drawRect(wall + d * 1.5f, radius * 0.45f, wall + 6.5f * d, h, paint);
            canvas.drawRect(w - wall - 6.5f * d, radius * 0.45f, w - wall - d * 1.5f, h, paint);
            paint.setColor(0xFFE879F9);
            canvas.drawRect(wall + 2.8f * d, radius * 0.45f, wall + 4.4f * d, h, paint);
            canvas.drawRect(w - wall - 4.4f * d, radius * 0.45f, w - wall - 2.8f * d, h, paint);
            // Restoring removes the clip so the header section can start a fresh save and clip.
            canvas.restoreToCount(saved);

            // Header chrome
            saved = canvas.save();
            path.reset();
            rectF.set(0, 0, w, h);
            path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,0,0,0,0}, Path.Direction.CW);
            canvas.clipPath(path);

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, h * 0.5f,
                new int[]{0x30FFFFFF, 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            // The sheen fades from translucent white to clear over the top half and stops 4.5d
            // inside each wall.
            canvas.drawRect(wall + 4.5f * d, 0, w - wall - 4.5f * d, h * 0.5f, paint);

            // Top band
            paint.setShader(new LinearGradient(0, 0, 0, 6 * d,
                new int[]{0xFF818CF8, 0xFF4F46E5, 0xFF1E1B4B}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, 6 * d, paint);

            // Bottom band
            paint.setShader(new LinearGradient(0, h - 9 * d, 0, h - 2 * d,
                new int[]{0xFF4F46E5, 0xFF818CF8, 0xFF1E1B4B}, new float[]{0f, 0.3f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, h - 9 * d, w, h - 2 * d, paint);
            paint.setShader(null);

            // Dark line under the top band, light line at the top edge
            paint.setColor(0x99000000);
            canvas.drawRect(0, 6 * d, w, 7.2f * d, paint);
            paint.setColor(0x77FFFFFF);
            canvas.drawRect(0, 0.6f * d, w, 1.4f * d, paint);

            // Side rivets
            float rivetSpacing = 30 * d;
            float rivetStart = 26 * d;
            // Rivet rows start at 26d and repeat every 30d while y stays below h - 14d. For h =
            // 120d that gives rows at 26d, 56d and 86d, and the next row at 116d is skipped.
            for (float y = rivetStart; y < h - 14 * d; y += rivetSpacing) {
                for (int side = 0; side < 2; side++) {
                    // Each rivet is centred on its wall: wall / 2 from the left edge or from the
                    // right edge.
                    float cx = side == 0 ? wall / 2f : w - wall / 2f;
                    paint.setColor(0xFF4A3000);
                    // Three circles per rivet: a dark base, a smaller gold disc, and a small white
                    // dot shifted up and left as a highlight.
                    canvas.drawCircle(cx, y, 2.5f * d, paint);
                    paint.setColor(0xFFF2C94C);
                    canvas.drawCircle(cx, y, 1.8f * d, paint);
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(cx - 0.5f * d, y - 0.5f * d, 0.6f * d, paint);
                }
            }

            canvas.restoreToCount(saved);

            // Bottom outer fold
            paint.setColor(0xFF03140F);
            // Drawn after the restore, so the bottom strip is not clipped and covers the full
            // width along the square bottom edge.
            canvas.drawRect(0, h - 2 * d, w, h, paint);
        }

    }

    /**
     * All sizes scale from the height: dp is h / 50. The frame stays fixed at the bottom while the
     * body and face move down when pressed. Pressed changes through drawable state and lit through
     * setLit, and both trigger invalidateSelf only when the value actually changes.
     */
    static final class BtnDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectFrame = new RectF();
        final RectF rectBody = new RectF();
        final Path borderPath = new Path();
        boolean pressed = false;
        boolean lit = false;

        /**
         * Setting the colour to opaque black first means the paint's alpha does not dim the
         * shader, so gradients draw at their own alpha.
         */
        void setFillShader(Shader shader) {
            paint.setColor(0xFF000000);
            paint.setShader(shader);
        }

        void setLit(boolean on) {
            if (on != lit) { lit = on; invalidateSelf(); }
        }

        /**
         * Must return true so the host view passes pressed state into onStateChange.
         */
        @Override public boolean isStateful() { return true; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * Pressed is rebuilt from scratch on every state set, so a state array without
         * state_pressed clears it. Returning true only on a change tells the caller a redraw is
         * needed.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean wasPressed = pressed;
            pressed = false;
            for (int s : states) {
                if (s == android.R.attr.state_pressed) { pressed = true; break; }
            }
            if (pressed != wasPressed) { invalidateSelf(); return true; }
            return false;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            // For a 50 px tall button dp is 1, so every number below reads as pixels at that
            // height.
            float dp = h / 50f;
            float rr = 7 * dp;
            // Pressing moves both the top and the bottom of the body down by 2dp. With dp = 1, the
            // body spans 2.5 to 42 when idle and 4.5 to 44 when pressed, while the frame stays at
            // 33 to 50.
            float pDrop = pressed ? 2 * dp : 0;
            // height of the darker band at the bottom of the body
            float depth = pressed ? 6 * dp : 7.5f * dp;
            float in = 2.5f * dp;
            float bodyTop = in + pDrop;
            float bodyBottom = h - 8 * dp + pDrop;
            float bodyLeft = in;
            float bodyRight = w - in;
            // The glow rings and glow highlights appear when the button is pressed or lit. Pressed
            // takes priority over lit for the colours.
            boolean glow = pressed || lit;

            // outer frame
            rectFrame.set(0.3f*dp, h - 17*dp, w - 0.3f*dp, h);
            paint.setStyle(Paint.Style.FILL);
            setFillShader(new LinearGradient(0, rectFrame.top, 0, rectFrame.bottom,
                new int[]{0xFF1B2A30, 0xFF0A1418, 0xFF020608}, new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectFrame, rr, rr, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(0x26FFFFFF);
            rectFrame.set(dp, h - 16.4f*dp, w - dp, h - 0.6f*dp);
            canvas.drawRoundRect(rectFrame, 6.5f*dp, 6.5f*dp, paint);

            // Draws three rings spreading out from the body edge, each one wider and fainter than
            // the last.
            if (glow) {
                // These colours leave the alpha byte at zero, and the loop below ORs each ring's
                // own alpha into it.
                int on = pressed ? 0x00FF2A22 : 0x0008D4D1;
                for (int i = 0; i < 3; i++) {
                    float off = (i + 0.2f) * dp;
                    paint.setStrokeWidth((i * 0.2f + 1.4f) * dp);
                    // Alpha is (3 - i) * 34 + 20, which gives 122, 88 and 54 for rings 0, 1 and 2,
                    // so the outer rings fade.
                    paint.setColor(on | (((3 - i) * 34 + 20) << 24));
                    rectFrame.set(bodyLeft - off, bodyTop - off, bodyRight + off, bodyBottom + off);
                    canvas.drawRoundRect(rectFrame, (i + 7f) * dp, (i + 7f) * dp, paint);
                }
            }

            // inner rect
            rectBody.set(in, bodyTop, w - in, bodyBottom);

            // inner rect gradient
            paint.setStyle(Paint.Style.FILL);
            setFillShader(new LinearGradient(0, bodyTop, 0, bodyBottom,
                new int[]{0xFF21B3A8, 0xFF0C8279, 0xFF086C66}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectBody, rr, rr, paint);
            paint.setShader(null);

            // clip to the body
            int saved = canvas.save();
            borderPath.reset();
            borderPath.addRoundRect(rectBody, rr, rr, Path.Direction.CW);
            // The clip keeps the darker band and the bottom line inside the rounded body corners.
            canvas.clipPath(borderPath);
            // The band is depth tall above bodyBottom. With dp = 1, it starts at 34.5 when idle
            // and at 38 when pressed.
            float bandTop = bodyBottom - depth;
            rectFrame.set(in, bandTop - dp, w - in, bodyBottom);

            // Texture band
            setFillShader(new LinearGradient(0, rectFrame.top, 0, rectFrame.bottom,
                new int[]{0xFF0E8E84, 0xFF0B8077, 0xFF076C65}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(rectFrame, paint);
            paint.setShader(null);

            paint.setColor(0x55003F3A);
            canvas.drawRect(bodyLeft, bandTop - dp, bodyRight, bandTop - dp*0.2f, paint);

            // Bottom outline band
            paint.setColor(0x6637D9CB);
            canvas.drawRect(bodyLeft, bodyBottom - 1.2f*dp, bodyRight, bodyBottom, paint);
            canvas.restoreToCount(saved);

            // Rim
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f*dp);
            paint.setColor(0xAA4FE7DB);
            rectFrame.set(bodyLeft + 0.6f*dp, bodyTop + 0.6f*dp, bodyRight - 0.6f*dp, bodyBottom - 0.6f*dp);
            canvas.drawRoundRect(rectFrame, 6.4f*dp, 6.4f*dp, paint);

            // Rivets
            paint.setStyle(Paint.Style.FILL);
            float rivetY = bodyBottom - depth * 0.5f - 0.6f*dp;
            int rivetColor = pressed ? 0x00FF4A3A : 0x00D2FF8C;
            // Buttons wider than 1.8 times their height get three rivets at 0.2, 0.5 and 0.8 of
            // the width. Narrower ones get two, at 0.27 and 0.72.
            int rivetCount = w > h * 1.8f ? 3 : 2;
            for (int i = 0; i < rivetCount; i++) {
                float x = rivetCount == 2
                    ? (i == 0 ? w * 0.27f : w * 0.72f)
                    : w * (0.2f + i * 0.3f);
                // The same hue is drawn twice: a faint wide halo with alpha 0x4D and a small core
                // with alpha 0xE6.
                paint.setColor(rivetColor | 0x4D000000);
                canvas.drawCircle(x, rivetY, 2.6f * dp, paint);
                paint.setColor(rivetColor | 0xE6000000);
                canvas.drawCircle(x, rivetY, 1f * dp, paint);
            }

            // Face
            float face = 4 * dp;
            float fl = bodyLeft + face;
            float fr = bodyRight - face;
            float ft = bodyTop + 2.8f*dp;
            // The face sits 2.8dp below the body top and ends 0.6dp above the band, so it shifts
            // down together with the body when pressed.
            float fb = bandTop - 0.6f*dp;
            rectFrame.set(fl, ft, fr, fb);

            int[] baseC;
            int strokeC;
            // The checks run in this order: pressed colours win over lit, and lit wins over idle
            // grey.
            if (pressed) {
                baseC = new int[]{0xFFFF8A70, 0xFFEC3023, 0xFFD2150C};
                strokeC = 0xFF9A1008;
            } else if (lit) {
                baseC = new int[]{0xFFFFEA1A, 0xFFFFD90A, 0xFFFFB210};
                strokeC = 0xFFF0600C;
            } else {
                baseC = new int[]{0xFF959998, 0xFF9B9D9B, 0xFF878B8F};
                strokeC = 0xFF0F5F5A;
            }

            paint.setStyle(Paint.Style.FILL);
            setFillShader(new LinearGradient(0, ft, 0, fb,
                baseC, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectFrame, 5 * dp, 5 * dp, paint);
            paint.setShader(null);

            // Inner face stroke
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f*dp);
            paint.setColor(strokeC);
            canvas.drawRoundRect(rectFrame, 5 * dp, 5 * dp, paint);

            // When the button glows, three inset rings replace the top shade. When it is idle, a
            // dark gradient across the top gives the face depth instead.
            if (glow) {
                int glowC = pressed ? 0x00FFB4A4 : 0x00FFF6A8;
                int[] rA = new int[]{0x66, 0x38, 0x1A};
                for (int i = 0; i < 3; i++) {
                    float R = (i * 1.3f + 1.6f) * dp;
                    paint.setStrokeWidth(1.4f * dp);
                    paint.setColor((rA[i] << 24) | glowC);
                    rectBody.set(fl + R, ft + R, fr - R, fb - R);
                    // The ring corner radius shrinks as the ring moves inward, and it never goes
                    // below 1. With dp = 1, ring 2 sits 4.2 in, so 5 - 4.2 = 0.8, which is raised
                    // to 1.
                    canvas.drawRoundRect(rectBody, Math.max(1f, 5 * dp - R), Math.max(1f, 5 * dp - R), paint);
                }
            } else {
                // Top shade
                paint.setStyle(Paint.Style.FILL);
                rectBody.set(fl + 1.2f * dp, ft + 1.2f * dp, fr - 1.2f * dp, ft + 6 * dp);
                setFillShader(new LinearGradient(0, rectBody.top, 0, rectBody.bottom,
                    new int[]{0x30000000, 0x00000000}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(rectBody, paint);
                paint.setShader(null);
            }

            // Face highlight
            paint.setStyle(Paint.Style.FILL);
            // The highlight covers the top 42% of the face height and is drawn in every state, on
            // top of either the glow rings or the shade.
            rectBody.set(fl + 1.2f * dp, ft + 1.2f * dp, fr - 1.2f * dp, ft + (fb - ft) * 0.42f);
            setFillShader(new LinearGradient(0, rectBody.top, 0, rectBody.bottom,
                new int[]{0x30FFFFFF, 0x04FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rectBody, face, face, paint);
            paint.setShader(null);
        }

    }

}
