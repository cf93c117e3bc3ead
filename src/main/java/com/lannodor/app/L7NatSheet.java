/*
 * A slot-machine sheet that holds the player's balance, bet ladder, jackpot pool, reel symbols and
 * payline tables. Its periodic work runs as small Runnables on a main-looper Handler: a winners
 * ticker, an auto-spin trigger, a 4-second live-state poll and a one-second jackpot countdown.
 * Each Runnable reschedules itself and stops once its guard fails, so the sheet must be open, or
 * the jackpot view shown, for a chain to continue.
 */
package com.lannodor.app;

import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class L7NatSheet extends android.widget.FrameLayout {

  private static L7NatSheet inst;

  final MainActivity act;
  final Handler uiH = new Handler(Looper.getMainLooper());
  ToneGenerator tone;
  boolean open = false, closing = false, muted = false;
  boolean spinning = false, autoSpin = false;

  long bal = 0, todayWin = 0, todayBet = 0, lastWin = 0, jpPool = 500000000L;
  int jpLeft = 0;
  /**
   * Bets step up from 1000 to 10000000, and betIdx indexes into bets, so index 0 selects 1000.
   */
  static final long[] DEFAULT_BETS = {1000,5000,10000,50000,100000,500000,1000000,5000000,10000000};
  long[] bets = DEFAULT_BETS;
  int betIdx = 0;
  JSONArray topWins = new JSONArray(), chests = new JSONArray();
  int tickerIdx = 0;
  String subMode = "";
  boolean jpYest = false;
  JSONObject cacheJpToday = null, cacheJpYest = null, cacheRec = null;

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

  final TickerRun tickerRun = new TickerRun(this);
  final AutoRun   autoRun   = new AutoRun(this);
  final JpClockRun jpClockRun = new JpClockRun(this);

  // ── Live state poll (4s) ──────────────────
  final LiveStateRun liveStateRun = new LiveStateRun(this);
  final java.util.HashMap<String, Long> prevSeatWins = new java.util.HashMap<>();
  boolean stateLoadedOnce = false;
  private String chestSig = null;

  // ── views ──
  final View dimBg;
  final android.widget.FrameLayout outerWrap;
  final android.widget.LinearLayout card;
  final android.widget.TextView tvBal, tvMyRk, tvWin1, tvWin2, tvWin3, tvOnline, tvTicker,
      tvTotBet, tvTodayWin, tvWin;
  final IconBtn tvMute;
  final ImgBtn tvAuto, tvSpin;
  final NAvatar avTop1, avTop2, avTop3, avC1, avC2, avC3;
  final SlotView slotView;
  final WinBurstView winBurst;
  final CoinFx coinFx;
  final android.widget.LinearLayout chestRow;
  final ChestTrackView chestTrack;
  final android.widget.FrameLayout subOverlay;
  final android.widget.LinearLayout subPanel, subBody;
  final android.widget.TextView subTitle, subHelpBtn, jpGlobalTag;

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
}
