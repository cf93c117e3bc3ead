/*
 * Builds and runs a full-screen slot-machine sheet that sits on top of the activity's root view.
 * The constructor builds the whole view tree once: a dimmed backdrop, a cabinet card with a header
 * bar, a winners and online board, the reels, three readout boxes, the bet and spin buttons, and a
 * chest tray. Above these it adds a coin-effect layer and a sub-panel overlay for the help,
 * records, jackpot and prize pages. Every click is handled by a small static listener that holds
 * the sheet and calls one of its methods. The static entry points open, back, forceClose and
 * onBalance all act on the single shared instance and its flags.
 */
package com.lannodor.app;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class L7NatSheet extends FrameLayout {

    /**
     * The one live sheet, shared by every static entry point. It is replaced only when open is
     * called with a different activity, and each entry point does nothing while it is null.
     */
    private static L7NatSheet inst;

    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread. forceClose
     * drops everything still queued here.
     */
    final Handler uiH = new Handler(Looper.getMainLooper());
    /**
     * open gates back and onBalance, which both do nothing while it is false. While spinning is
     * true, onBalance ignores every update.
     */
    boolean open = false, closing = false, spinning = false, autoSpin = false;

    /**
     * Last balance accepted through onBalance. Only values of zero or more are ever stored here.
     */
    long bal = 0;
    /**
     * Name of the sub-page on screen, or empty when none is shown. back() checks its length, and
     * the mode strings passed to openSub here are "help", "records", "jackpot" and "prize".
     */
    String subMode = "";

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
    final LinearLayout    subBody;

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

}
