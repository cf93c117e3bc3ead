/*
 * Drives one client's view of a shared, server-run round over eight tiles that cycles through bet,
 * spin and show, and mirrors it into a GbStageView's fields and texts. A one-second main-thread
 * tick counts down locally between server pulls. It also retries the join while disconnected,
 * flushes queued bets and pulls /api/greedy/state, whose snapshot applyState folds into phase,
 * round id, countdown, balance and bets. Taps add chips to a pending array and lower the balance
 * at once; flush later posts them as one batch, or tile by tile once the batch endpoint has
 * answered 404 or 405. A bet version counter and a lock deadline make state replies that overlap a
 * local bet get dropped. Entering show settles the round into a capped record list and a
 * per-IST-day winnings total kept in SharedPreferences.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Greedy controller — server-synced 8-tile Greedy room.
 * Server = one shared room (rid + phases). 3-phase: Bet -> Spin -> Show.
 * Bets are batched by default; a per-bet fallback is used when the batch API is missing.
 */
public class GbNatCtl implements GbStageView.ActionListener {

    /**
     * Callbacks to the hosting screen; every call site checks ui for null first, so the round
     * logic runs the same with no listener attached.
     */
    interface UiListener {
        /**
         * yest is true for the previous day's ranking and false for today's, matching the day
         * parameter that loadRank sent.
         */
        void onRankLoaded(boolean yest, JSONObject json); // today / yest tab
        void onHidePopup();
        /**
         * win is the winning tile index, bet the local stake total for the round, won the amount
         * credited, and top3 at most three entries cut from the server's top list.
         */
        void onShowPopup(int win, long bet, long won, JSONArray top3);
        void onOpenHelp();
        void onCloseGame();
        void onOpenWallet();
        void onOpenRank();
        void onOpenRecords();
        void onOpenInfo();
    }

    /**
     * Holds the application context rather than the one passed in, so the controller does not keep
     * a screen alive.
     */
    final Context ctx;
    final GbStageView stage;
    final SharedPreferences sp;
    /**
     * Every tick, flush timer and retry runnable is posted here, so they all run on the main
     * thread.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    UiListener ui;

    // flags
    boolean running = false;
    /**
     * Set only when the state pull after a join succeeds, and cleared when a join or that pull
     * fails. While false, bets, sync, flush and rank loading all refuse to run.
     */
    boolean connected = false;   // server join succeeded (bets will work)
    /**
     * Keeps a second join-then-state sequence from starting; every exit path of onJoinDone and
     * onProbeStateDone clears it.
     */
    boolean probing = false;
    /**
     * Allows one state pull at a time; the watchdog in onTick clears it forcibly before
     * re-probing.
     */
    boolean syncing = false;
    /**
     * True from the moment flush sends until finishFlush runs. While it is set, applyState drops
     * every snapshot except spin and show.
     */
    boolean flushing = false;
    /**
     * Once set it is never cleared, so every later flush goes tile by tile.
     */
    boolean noBatchApi = false;  // 404/405 on /bets -> legacy per-bet only

    // round state (server-authoritative)
    String phase = "bet";
    /**
     * Server round id now on screen; a different id arriving in a bet snapshot triggers a full
     * visual reset.
     */
    long rid = 0;
    /**
     * Round whose result is already in the stage history, so enterShowPhase prepends a winner at
     * most once per round.
     */
    long lastResRid = -1;
    /**
     * Seconds left in the current phase, taken from the server and counted down by one on each
     * tick between syncs.
     */
    int left = 30;
    /**
     * Winning outcome from the server's win field, with -1 meaning none known. computeLocalWin
     * treats 8 as covering tiles 0-3 and 9 as covering tiles 4-7.
     */
    int winTile = -1;
    /**
     * Payout for the current round, from the server's paid field or from the local multiplier
     * fallback; zeroed when a new bet round starts.
     */
    long lastPaid = 0;

    // balance / stats
    long bal = 0;                // ONE balance (user's single money pool)
    /**
     * Loaded from prefs on start, and restarted from zero whenever the IST date key changes.
     */
    long todayWin = 0;           // winnings accumulated today (persisted)
    String todayKey = "";        // IST date key "yyyy-MM-dd"

    // when the local show phase started
    long showAt = 0;

    // batching
    static final int FLUSH_AT = 10; // flush pending bets once the countdown reaches this
    /**
     * Chips tapped per tile but not yet sent. flush copies them into a snapshot and zeroes them,
     * so a tap made during an in-flight flush starts a fresh batch.
     */
    final long[] pend = new long[8];
    /**
     * True while pend may hold chips; the tick, stop and finishFlush read it to decide whether
     * another send is due.
     */
    boolean pendAny = false;

    // misc
    boolean showFetching = false;// a show-poll is in flight (guard against multi fetch)
    boolean rankLoading = false;

    /**
     * Each sync remembers this value and its reply is adopted only if it is unchanged. flush takes
     * the incremented value as its flushVer for the same test on its own reply.
     */
    int betVer = 0;              // bumps on every locally-placed bet; stale sync responses ignored
    int tickCount = 0;
    int stallCount = 0;          // consecutive ticks with the countdown at 0 (>=4 -> re-join)
    int badCount = 0;               // consecutive bad-status sync replies (401/403/404)
    String lastErr = "";
    /**
     * Last trimmed top list sent to the popup; during show the popup is refreshed only when the
     * server's list text differs from this.
     */
    JSONArray lastTop3 = new JSONArray();

    // rank cache (lazy)
    JSONObject rankToday = null;
    /**
     * Filled by onRankDone with the latest successful reply for each tab.
     */
    JSONObject rankYest = null;

    /**
     * Single reusable runnables, so removeCallbacks can cancel a scheduled tick or flush by
     * identity before posting it again.
     */
    final TickRun tickRun = new TickRun(this);
    final FlushRun flushRun = new FlushRun(this);

    /**
     * Static nested runnables with an explicit controller field, used instead of inner classes
     * throughout this class.
     */
    private static final class TickRun implements Runnable {
        final GbNatCtl c; TickRun(GbNatCtl c) { this.c = c; }
        @Override public void run() { c.onTick(); }
    }
    private static final class FlushRun implements Runnable {
        final GbNatCtl c; FlushRun(GbNatCtl c) { this.c = c; }
        @Override public void run() { c.flush(); }
    }

    /**
     * Registers itself as the stage's action listener and reads the saved sound and daily-win
     * preferences; no network call happens until start.
     */
    public GbNatCtl(Context ctx, GbStageView stage) {
        this.ctx = ctx.getApplicationContext();
        this.stage = stage;
        // Mode 0 is Context.MODE_PRIVATE.
        this.sp = this.ctx.getSharedPreferences("gb_nat", 0);
        stage.listener = this;
        loadPrefs();
    }

    void setUiListener(UiListener l) { ui = l; }

    // ---------- lifecycle ----------
    void start() {
        // Repeated calls while running do nothing, so a second tick chain cannot be started from
        // here.
        if (running) return;
        running = true;
        loadPrefs();

        // balance from the wallet cache, if any
        long cb = GiftCtl.balNow();
        // A negative value from GiftCtl counts as no cached balance, so WalletData is tried next;
        // if neither has one, bal keeps whatever it held before.
        if (cb < 0 && WalletData.hasBalance()) cb = WalletData.coins();
        if (cb >= 0) bal = cb;

        // Paints balance and countdown before any server reply arrives, so the hub is not empty
        // meanwhile.
        syncStageTexts();

        // join server game + pull the real current state
        probe(false);

        // Removing first guarantees a single pending tick even if one was somehow left queued.
        h.removeCallbacks(tickRun);
        h.postDelayed(tickRun, 1000);
    }

    void stop() {
        if (!running) return;
        running = false;
        showFetching = false;
        // Drops the tick, any scheduled flush and every queued retry runnable. Replies to requests
        // already sent still arrive, but the handlers that check running return early.
        h.removeCallbacksAndMessages(null);
        stage.stopSpin();
        // The flush timer was just cancelled, so chips still queued are sent now or would be lost;
        // skipped if a flush is already in flight.
        if (connected && pendAny && !flushing) flush();
    }

    // ---------- persistence ----------
    private void loadPrefs() {
        boolean s = sp.getBoolean("snd", true);
        stage.soundOn = s;
        GbSnd.enabled = s;
        todayKey = curDateKey();
        String storedKey = sp.getString("tw_day", "");
        // The stored total counts only if it was written under today's IST key; otherwise a new
        // day has begun and the total restarts.
        if (todayKey.equals(storedKey)) {
            todayWin = sp.getLong("tw_val", 0);
        } else {
            todayWin = 0;   // new IST day -> reset
        }
    }

    /**
     * Ignores zero and negative amounts. It rechecks the date so a session crossing IST midnight
     * starts a new total, and writes key and value in one edit so they cannot disagree.
     */
    private void addTodayWin(long delta) {
        if (delta <= 0) return;
        String k = curDateKey();
        if (!k.equals(todayKey)) { todayKey = k; todayWin = 0; }
        todayWin += delta;
        sp.edit().putString("tw_day", todayKey).putLong("tw_val", todayWin).apply();
        stage.todayWinText = fmtComma(todayWin);
        stage.invalidate();
    }

    // ---------- server join + state ----------
    void probe(final boolean quiet) {
        if (probing || !running) return;
        probing = true;
        Api.joinGame(6000, new JoinCb(this, quiet));
    }

    private static final class JoinCb implements Api.Callback {
        final GbNatCtl c; final boolean quiet;
        JoinCb(GbNatCtl c, boolean quiet) { this.c = c; this.quiet = quiet; }
        @Override public void done(Api.Result r) { c.onJoinDone(r, quiet); }
    }
    /**
     * On success it chains straight into a state pull, leaving probing set until that pull
     * returns.
     */
    void onJoinDone(Api.Result j, final boolean quiet) {
        if (!running) { probing = false; return; }
        if (j == null || !j.ok) {
            // could not join -> the tick loop retries quietly
            probing = false;
            connected = false;
            int st = j != null ? j.status : 0;
            lastErr = "join " + st + " " + (j != null ? j.error() : "");
            // Only a non-quiet probe reports a 403; the tick loop's retries pass quiet, so they
            // never toast.
            if (st == 403 && !quiet) showToast("Game is locked to another phone");
            return;
        }
        // joined -> pull authoritative state, adopt round
        Api.get("/api/greedy/state", 1, 6000, new ProbeStateCb(this, quiet));
    }

    private static final class ProbeStateCb implements Api.Callback {
        final GbNatCtl c; final boolean quiet;
        ProbeStateCb(GbNatCtl c, boolean quiet) { this.c = c; this.quiet = quiet; }
        @Override public void done(Api.Result r) { c.onProbeStateDone(r, quiet); }
    }
    /**
     * The only place connected becomes true. Only after that does applyState accept snapshots.
     */
    void onProbeStateDone(Api.Result r, final boolean quiet) {
        probing = false;
        if (!running) return;
        if (r == null || !r.ok || r.json == null) {
            connected = false;
            int st = r != null ? r.status : 0;
            lastErr = "state " + st + " " + (r != null ? r.error() : "");
            if ((st == 401 || st == 403 || st == 404) && !quiet) {
                // For auth-type failures on a non-quiet probe, joins once more and, on success,
                // probes again quietly. Because quiet probes never take this branch, the retry
                // cannot loop.
                Api.joinGame(6000, new RetryJoinCb(this));
            }
            return;
        }
        connected = true;
        badCount = 0;
        lastErr = "";
        applyState(r.json);
    }
    private static final class RetryJoinCb implements Api.Callback {
        final GbNatCtl c; RetryJoinCb(GbNatCtl c) { this.c = c; }
        @Override public void done(Api.Result j) { if (j != null && j.ok) c.probe(true); }
    }

    void sync(final boolean force) {
        if (!running || !connected || syncing) return;
        syncing = true;
        // Captured before the request so onStateDone can tell whether a bet was placed while the
        // pull was in flight.
        final int reqVer = betVer;
        Api.get("/api/greedy/state", 1, 6000, new StateCb(this, force, reqVer));
    }

    private static final class StateCb implements Api.Callback {
        final GbNatCtl c; final boolean force; final int reqVer;
        StateCb(GbNatCtl c, boolean force, int reqVer) { this.c = c; this.force = force; this.reqVer = reqVer; }
        @Override public void done(Api.Result r) { c.onStateDone(r, force, reqVer); }
    }
    /**
     * Clears syncing on every reply. Counts consecutive 401, 403 or 404 replies into badCount for
     * the tick watchdog, and resets the count on any good reply.
     */
    void onStateDone(Api.Result r, final boolean force, final int reqVer) {
        syncing = false;
        if (!running) return;
        if (r == null || !r.ok || r.json == null) {
            int st = r != null ? r.status : 0;
            if (st == 401 || st == 403 || st == 404) badCount++; // repeated -> watchdog re-joins
            return;
        }
        badCount = 0;
        JSONObject s = r.json;
        // Example: a sync starts at betVer 5 and the user taps, making it 6. A bet-phase reply is
        // then dropped. With force set, a spin or show reply is still adopted, because the round
        // has moved on anyway.
        String ph = s.optString("phase", "bet");
        // if the user placed bets after this sync started, ignore it (a forced sync still adopts spin/show)
        if ((force && !"bet".equals(ph)) || reqVer == betVer) applyState(s);
    }

    /**
     * Checks run in a fixed order: the lock window, pending chips, balance, the held local show,
     * then the phase branches. Each early return leaves the rest of the snapshot unapplied.
     */
    void applyState(JSONObject s) {
        if (s == null || !connected) return;
        long now = System.currentTimeMillis();
        String ph = s.optString("phase", "bet");
        long r = s.optLong("rid", 0);
        // The lock check next lets only spin and show through while a flush is in flight or within
        // 2.6 s of a tap, because a bet snapshot from then may not count the newest chips yet.
        int lf = s.optInt("left", 0);

        // locked window: while a flush is in flight or before lockUntil only spin/show get through
        if ((flushing || now < lockUntil) && !"spin".equals(ph) && !"show".equals(ph)) return;

        // With unsent chips, adopting the server's bets or balance would wipe the optimistic local
        // values, so a same-round bet snapshot only updates the countdown. A different round means
        // the chips belong to a closed round, and they are discarded.
        if (pendAny) {
            // unflushed bets for this same round -> only adopt the countdown
            if ("bet".equals(ph) && r == rid) {
                left = lf;
                syncStageTexts();
                return;
            }
            clearPending();
        }

        // Balance is applied only when present and non-negative; a missing or null field leaves
        // the local value alone.
        if (s.has("balance") && !s.isNull("balance")) {
            long b = s.optLong("balance", -1);
            if (b >= 0) setLocalBal(b);
        }

        // if a local show popup was already rolled forward, keep it until its 3.8s elapses
        if ("bet".equals(ph) && "show".equals(phase) && (now - showAt) < 3800) {
            // Example: a bet snapshot arrives 1200 ms into the local show while left is above 5.
            // Then left becomes max(1, ceil(2600/1000)) = 3 and the phase stays show until the
            // next snapshot after 3.8 s.
            long elapsed = now - showAt;
            if (left > 5) left = Math.max(1, (int) Math.ceil((3800 - elapsed) / 1000.0));
            syncStageTexts();
            return;
        }

        // A spin snapshot meeting a local spin or show keeps the local count; enterShowPhase and
        // the show branch set left themselves.
        if ("bet".equals(phase) || "bet".equals(ph)) left = lf;

        if ("bet".equals(ph)) {
            // Resets on a change of phase into bet or on a new round id, so a missed spin or show
            // still clears last round's bets and highlights.
            if (!"bet".equals(phase) || r != rid) {
                // a new bet phase arrived -> hard reset visuals
                stage.stopSpin();
                phase = "bet";
                rid = r;
                winTile = -1; lastPaid = 0;
                stage.winTile = -1; stage.hlTile = -1; stage.trailTile = -1;
                stage.showPhase = false;
                clearMyBets();
                // Takes the server's history as given and marks this round as already recorded, so
                // enterShowPhase will not prepend its winner a second time.
                applyResHistory(s.optJSONArray("res"));
                lastResRid = r;
                if (ui != null) ui.onHidePopup();
            }
            // Server bets replace myBets here; this point is reached only with no chips pending,
            // or after they were dropped.
            applyServerBets(s.optJSONObject("bets"));
        } else if ("spin".equals(ph)) {
            // A spin starts only from a local bet phase; a spin snapshot seen while already
            // spinning or showing is dropped so the animation does not restart.
            if (!"bet".equals(phase)) {
                // already past spin -> ignore to avoid double spin
            } else {
                phase = "spin";
                rid = r;
                winTile = s.optInt("win", 0);
                applyServerBets(s.optJSONObject("bets"));
                stage.showPhase = false;
                if (lf >= 1) {
                    // Hands the stage the winning tile and the server's remaining spin seconds.
                    stage.startSpin(winTile, lf);
                } else {
                    // spin phase already expiring -> go straight to show
                    enterShowPhase(s);
                }
            }
        } else if ("show".equals(ph)) {
            if (!"show".equals(phase) || r != rid) {
                if (r != rid) { winTile = -1; lastPaid = 0; }
                enterShowPhase(s);
            } else {
                left = lf;
                JSONArray top = s.optJSONArray("top");
                // Refreshes the popup only when the server's trimmed top list text differs from the
                // last one shown.
                if (top != null && top.length() > 0 && !sliceTop3(top).toString().equals(lastTop3.toString())) {
                    lastTop3 = sliceTop3(top);
                    if (ui != null) ui.onShowPopup(winTile, totalMyBets(), lastPaid, lastTop3);
                }
            }
        }
        // Snapshots that get this far may also repair a saved record; fixRecordFromState returns
        // at once unless this is a show snapshot carrying paid.
        fixRecordFromState(s);
        syncStageTexts();
    }

    /**
     * Reached from applyState, from the show poll, or from its give-up path with a null snapshot.
     * Each entry settles the round, and saveRecord's round-id check keeps repeats from adding a
     * record twice.
     */
    private void enterShowPhase(JSONObject s) {
        stage.stopSpin();
        phase = "show";
        showAt = System.currentTimeMillis();
        if (s != null) {
            rid = s.optLong("rid", rid);
            if (s.has("win")) winTile = s.optInt("win", winTile);
            lastPaid = s.optLong("paid", lastPaid);
            // Show always lasts at least 4 s on screen, defaulting to 5 when the field is missing.
            left = Math.max(4, s.optInt("left", 5));
            applyServerBets(s.optJSONObject("bets"));
            JSONArray top = s.optJSONArray("top");
            lastTop3 = (top != null) ? sliceTop3(top) : new JSONArray();
            applyResHistory(s.optJSONArray("res"));
        } else {
            left = Math.max(4, left);
        }
        // prepend the latest winner to the result history once per round
        if (winTile >= 0 && lastResRid != rid) {
            lastResRid = rid;
            int[] old = stage.resHist;
            // Example: history [3,1,6,…] and win 5 give [5,3,1,6,…], cut to eight and padded with
            // 0 if shorter. The push is skipped when the first entry already equals the winner.
            if (old == null || old.length == 0 || old[0] != winTile) {
                int[] hist = new int[8];
                hist[0] = winTile;
                for (int i = 1; i < 8; i++) {
                    hist[i] = (old != null && i - 1 < old.length) ? old[i - 1] : 0;
                }
                stage.resHist = hist;
            }
        }
        stage.showPhase = true;
        stage.winTile = winTile;
        // Only indices 0-7 are highlighted; group outcomes 8 and 9 leave no single tile lit.
        stage.hlTile = (winTile >= 0 && winTile < 8) ? winTile : -1;
        // settle: record the round and today's win for the local player
        long betTot = totalMyBets();
        // Settles on entry to show, using myBets as just set from the snapshot, and plays the win
        // sound only for a positive payout.
        long won = settleRound(betTot);
        if (won > 0) GbSnd.play("win");
        if (ui != null) ui.onShowPopup(winTile, betTot, won, lastTop3);
        syncStageTexts();
    }

    // local settlement using each winning tile's multiplier. Uses server 'paid' when
    // present; falls back to local calc so balance/records never miss.
    private long settleRound(long betTot) {
        // The server's paid wins when positive; otherwise the local multiplier sum is used, and
        // the result becomes lastPaid for the popup and for later patches.
        long paid = lastPaid;
        long calc = computeLocalWin();
        if (paid <= 0 && calc > 0) paid = calc; // fallback to local calc
        lastPaid = paid;
        // A round with no stake and no payout leaves no record and adds nothing to today's total.
        if (betTot <= 0 && paid <= 0) return 0;
        long b1 = bal;                         // already includes 'paid'
        // Example: balance after payout 1,500, paid 900, staked 300 gives a starting balance of
        // 1500 - 900 + 300 = 900, floored at 0.
        long b0 = Math.max(0, b1 - paid + betTot);
        saveRecord(rid, betTot, paid, b0, b1);
        if (paid > 0) addTodayWin(paid);
        return paid;
    }

    // locally compute winnings from per-tile multipliers if server paid isn't known yet
    private long computeLocalWin() {
        // Example: 100 staked on tile 2 with win 8 is a hit because 2 < 4, adding 100 ×
        // FOOD_MULT[2]. Tiles with no stake and unknown winners contribute nothing.
        if (winTile < 0) return 0;
        long won = 0;
        for (int i = 0; i < 8; i++) {
            long a = stage.myBets[i]; if (a <= 0) continue;
            boolean hit = (i == winTile) || (winTile == 8 && i < 4) || (winTile == 9 && i >= 4);
            if (hit) won += a * GbStageView.FOOD_MULT[i];
        }
        return won;
    }

    /**
     * Records are JSON objects in one prefs string, newest first. Any JSON or parse failure skips
     * the save silently.
     */
    private void saveRecord(long sr, long bet, long paid, long b0, long b1) {
        try {
            JSONArray arr = getRecords();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // A positive round id already on file means the round is settled, so repeated show
                // entries do not duplicate it.
                if (o != null && o.optLong("sr", -1) == sr && sr > 0) return;
            }
            // Ids come from a stored counter that only ever grows, starting one above the default
            // when none is stored yet.
            long id = sp.getLong("rec_id", 2718000L) + 1;
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("sr", sr);
            o.put("t", curIstTime());
            o.put("win", winTile);
            o.put("winC", paid);
            o.put("b0", b0);
            o.put("b1", b1);
            JSONArray bets = new JSONArray();
            for (int i = 0; i < 8; i++) {
                if (stage.myBets[i] > 0) {
                    JSONArray pair = new JSONArray();
                    pair.put(i); pair.put(stage.myBets[i]);
                    bets.put(pair);
                }
            }
            o.put("bets", bets);
            JSONArray out = new JSONArray();
            out.put(o);
            // The new record plus at most 49 older ones, so the list never exceeds 50.
            int keep = Math.min(arr.length(), 49);
            for (int i = 0; i < keep; i++) out.put(arr.get(i));
            sp.edit().putLong("rec_id", id).putString("recs", out.toString()).apply();
        } catch (Exception ignored) {}
    }

    // Repair a saved record from a fresher show snapshot: if the server reports a
    // different paid (or balance) for that round, patch the record and add the
    // missed winnings to "today win".
    private void fixRecordFromState(JSONObject s) {
        // Needs a show snapshot with a positive rid and a non-null paid; it changes at most the
        // one record for that round.
        if (s == null) return;
        if (!"show".equals(s.optString("phase", ""))) return;
        if (!s.has("paid") || s.isNull("paid")) return;
        long srv = s.optLong("rid", 0);
        long paid = s.optLong("paid", 0);
        if (srv <= 0) return;
        try {
            JSONArray arr = getRecords();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (o.optLong("sr", -1) != srv) continue;
                long oldW = o.optLong("winC", 0);
                // -1 means the snapshot has no balance, and then b1 and b0 are left as they were.
                long bal1 = s.has("balance") && !s.isNull("balance")
                        ? s.optLong("balance", -1) : -1;
                // up-to-date already -> nothing to patch
                if (oldW == paid && (bal1 < 0 || o.optLong("b1", -1) == bal1)) return;
                o.put("winC", paid);
                if (bal1 >= 0) {
                    o.put("b1", bal1);
                    // reconstruct bet total from bets, then fix b0
                    JSONArray bets = o.optJSONArray("bets");
                    long tot = 0;
                    if (bets != null) {
                        for (int j = 0; j < bets.length(); j++) {
                            JSONArray it = bets.optJSONArray(j);
                            if (it != null && it.length() >= 2) tot += it.optLong(1, 0);
                        }
                    }
                    // Example: balance 2,000, paid 500, stakes 200 give b0 = 2000 - 500 + 200 =
                    // 1,700.
                    o.put("b0", Math.max(0, bal1 - paid + tot));
                }
                sp.edit().putString("recs", arr.toString()).apply();
                // A lower server paid rewrites the record but never subtracts from today's total.
                if (paid > oldW) addTodayWin(paid - oldW); // only ADD the missed win
                if (paid > 0) lastPaid = Math.max(lastPaid, paid);
                return;
            }
        } catch (Exception ignored) {}
    }

    /**
     * A missing or unparsable string yields an empty list, so the next saveRecord starts over.
     */
    JSONArray getRecords() {
        try {
            String ss = sp.getString("recs", "[]");
            return new JSONArray(ss);
        } catch (Exception e) { return new JSONArray(); }
    }

    // ---------- tick ----------
    void onTick() {
        if (!running) return;
        // Scheduling the next tick first keeps the loop alive through every early return below.
        h.postDelayed(tickRun, 1000);
        tickCount++;

        if (!connected) {
            // offline: run a local cosmetic loop so the screen never freezes
            if (left > 0) left--;
            // Every third tick, about once every 3 s, while the countdown keeps moving locally.
            if (tickCount % 3 == 0) probe(true);   // retry connection quietly
            syncStageTexts();
            return;
        }

        // The countdown guarantees a send once FLUSH_AT is reached, even if the tap's flush timer
        // has not fired.
        if (pendAny && !flushing && "bet".equals(phase) && left <= FLUSH_AT) flush();

        if ("spin".equals(phase)) {
            // spin animation drives; onSpinDone advances to Show
            if (!stage.spinning) onSpinDone();
            return;
        }

        // ---- bet / show countdown (server-authoritative) ----
        if (left <= 0) stallCount++; else stallCount = 0;
        // watchdog: only re-discover when genuinely broken (2 bad pulls) or stall >=4.
        if (stallCount >= 4 || badCount >= 2) {
            // Both counters reset, and syncing is forced off so a pull that never answered cannot
            // block later syncs.
            stallCount = 0; badCount = 0;
            syncing = false;
            probe(true); // re-join + re-discover current room/round
            return;
        }

        if (left > 0) left--;

        // cosmetic highlight only while betting
        if ("bet".equals(phase)) {
            // Cosmetic marquee: moves the highlight one tile and one color per second, wrapping at
            // 8 and at the color table's length.
            stage.hlTile = (stage.hlTile + 1) % 8;
            stage.hlColIdx = (stage.hlColIdx + 1) % GbStageView.HL_COL.length;
        }
        syncStageTexts();

        // correct against server: every 15 ticks during bet, near show end, or when the countdown runs out
        boolean needSync = (left <= 1)
                || ("bet".equals(phase) && left > 6 && (tickCount % 15) == 0)
                || ("show".equals(phase) && left == 3);
        // Example: in bet with left 20 and tickCount 45, a pull is made. Pulls are skipped while
        // chips are queued, a flush is in flight, or the tap lock holds.
        if (needSync && !pendAny && !flushing && System.currentTimeMillis() >= lockUntil) sync(false);
    }

    // ---------- bet ----------
    @Override public void onChipTap(int chipIdx) { /* selection handled in stage */ }

    // Bet lock: after a tap, state syncs are ignored for 2.6s so neither optimistic
    // values nor stale server balances can flicker while a bet is locking.
    // Extended by each flush; otherwise it simply expires.
    long lockUntil = 0;

    /**
     * Checks run connection, phase, countdown, then funds, each refusing with a sound and toast.
     * Only a passing tap changes state.
     */
    @Override
    public void onTileTap(int tile) {
        if (tile < 0 || tile >= 8) return;
        if (!connected) {
            GbSnd.play("no");
            showToast(probing ? "Connecting to game server..." : "Game server not connected — trying again");
            if (!probing) probe(true);
            return;
        }
        if (!"bet".equals(phase)) {
            GbSnd.play("no"); showToast("Betting is closed — wait for the next round"); return;
        }
        if (left <= 0) { GbSnd.play("no"); showToast("Betting is closing — wait for the next round"); return; }
        // Chip value comes from the stage's current chip selection.
        long chip = GbStageView.CHIP_VAL[stage.chipIdx];
        if (bal < chip) { GbSnd.play("no"); showToast("Not enough coins"); return; }

        betVer++;                                // cancel any in-flight state sync response
        lockUntil = System.currentTimeMillis() + 2600;
        // Optimistic update: pending, balance and the tile's stake all move before the server
        // confirms anything.
        pend[tile] += chip; pendAny = true;
        setLocalBal(Math.max(0, bal - chip));
        stage.myBets[tile] += chip;
        stage.pressedTile = tile;               // lift NEW tile only
        GbSnd.play("coin");
        syncStageTexts();

        // batch flush - schedule before betting locks, but give the user a short
        // window first so taps do not flash while they are still choosing.
        h.removeCallbacks(flushRun);
        // Example: left 12 waits 380 ms, left 8 waits 180, left 2 waits 60. Each tap restarts the
        // timer, so quick taps merge into one batch.
        int delay = (left <= 2) ? 60 : (left <= FLUSH_AT) ? 180 : 380;
        h.postDelayed(flushRun, delay);
    }

    void flush() {
        h.removeCallbacks(flushRun);
        // Cancelling first means a direct call and a timed call cannot both send the same chips.
        if (!pendAny || flushing || !connected) return;
        final long[] snap = new long[8];
        JSONObject body = new JSONObject();
        int n = 0;
        for (int i = 0; i < 8; i++) {
            if (pend[i] > 0) {
                snap[i] = pend[i];
                pend[i] = 0;
                try { body.put(String.valueOf(i), snap[i]); } catch (Exception ignored) {}
                n++;
            }
        }
        pendAny = false;
        // pendAny can be set with nothing queued after a cleared round; that returns without
        // touching flushing.
        if (n == 0) return;
        flushing = true;
        // Incrementing betVer here also makes any state pull started before the flush stale.
        final int flushVer = ++betVer;
        lockUntil = System.currentTimeMillis() + 2600;

        if (!noBatchApi) {
            JSONObject req = new JSONObject();
            try { req.put("bets", body); } catch (Exception ignored) {}
            // Body maps tile index strings to amounts under "bets"; the snapshot travels with the
            // callback for retries.
            Api.post("/api/greedy/bets", req, 1, 10000, new BatchBetCb(this, snap, flushVer, false));
        } else {
            sendSingleNext(snap, 0, flushVer, null);
        }
    }

    private static final class BatchBetCb implements Api.Callback {
        final GbNatCtl c; final long[] snap; final int flushVer; final boolean retried;
        BatchBetCb(GbNatCtl c, long[] snap, int flushVer, boolean retried) {
            this.c = c; this.snap = snap; this.flushVer = flushVer; this.retried = retried;
        }
        @Override public void done(Api.Result r) { c.onBatchBetDone(r, snap, flushVer, retried); }
    }
    /**
     * In order: success adopts the reply, 404 or 405 switches to single bets, 401 or 403 rejoins
     * once, network or gateway errors retry once, and anything else fails.
     */
    void onBatchBetDone(Api.Result r, final long[] snap, final int flushVer, boolean retried) {
        if (r != null && r.ok) { finishFlush(r.json, null, flushVer); return; }
        int st = r != null ? r.status : 0;
        if (st == 404 || st == 405) {
            // Resends the same snapshot tile by tile; the chips are not returned to pend.
            noBatchApi = true;
            sendSingleNext(snap, 0, flushVer, null);
            return;
        }
        if ((st == 401 || st == 403) && !retried) {
            Api.joinGame(6000, new RejoinBatchCb(this, snap, flushVer));
            return;
        }
        // 0 (network error / timeout) or a temporary 5xx: retry the batch once after a short pause
        if ((st == 0 || st == 502 || st == 503 || st == 504) && !retried && "bet".equals(phase) && left > 0) {
            // Retries once after 350 ms, and only while betting is still open; the retried flag
            // stops a second retry.
            h.postDelayed(new RetryBatchRun(this, snap, flushVer), 350);
            return;
        }
        // The server's error text is used when there is one, otherwise a generic message.
        finishFlush(null, r != null && r.error().length() > 0 ? r.error() : "Bet failed", flushVer);
    }
    private static final class RejoinBatchCb implements Api.Callback {
        final GbNatCtl c; final long[] snap; final int flushVer;
        RejoinBatchCb(GbNatCtl c, long[] snap, int flushVer) {
            this.c = c; this.snap = snap; this.flushVer = flushVer;
        }
        /**
         * If the rejoin fails, the flush ends with an error, which toasts and forces a sync so the
         * balance is corrected from the server.
         */
        @Override public void done(Api.Result j) {
            if (j != null && j.ok) c.retryBatchNow(snap, flushVer);
            else c.finishFlush(null, "Bet failed", flushVer);
        }
    }
    /**
     * Rebuilds the request from the snapshot and marks it retried, so a second failure of any kind
     * goes to finishFlush.
     */
    void retryBatchNow(final long[] snap, final int flushVer) {
        JSONObject body = new JSONObject();
        for (int i = 0; i < 8; i++)
            if (snap[i] > 0) try { body.put(String.valueOf(i), snap[i]); } catch (Exception ignored) {}
        JSONObject req = new JSONObject();
        try { req.put("bets", body); } catch (Exception ignored) {}
        Api.post("/api/greedy/bets", req, 1, 10000, new BatchBetCb(this, snap, flushVer, true));
    }
    private static final class RetryBatchRun implements Runnable {
        final GbNatCtl c; final long[] snap; final int flushVer;
        RetryBatchRun(GbNatCtl c, long[] snap, int flushVer) {
            this.c = c; this.snap = snap; this.flushVer = flushVer;
        }
        @Override public void run() { c.retryBatchNow(snap, flushVer); }
    }
    // legacy fallback: send each non-zero tile sequentially
    void sendSingleNext(final long[] snap, int idx, final int flushVer, String firstErr) {
        while (idx < 8 && snap[idx] <= 0) idx++;
        // Example: snapshot with chips only on tiles 1 and 5 posts tile 1, then from its callback
        // tile 5, then finishes. A failure does not stop later tiles; only the first error is
        // kept.
        if (idx >= 8) { finishFlush(null, firstErr, flushVer); return; }
        final int i = idx;
        JSONObject body = new JSONObject();
        try { body.put("n", i); body.put("amt", snap[i]); } catch (Exception ignored) {}
        Api.post("/api/greedy/bet", body, 1, 10000, new SingleBetCb(this, snap, i, flushVer, firstErr));
    }
    private static final class SingleBetCb implements Api.Callback {
        final GbNatCtl c; final long[] snap; final int i; final int flushVer; final String firstErr;
        SingleBetCb(GbNatCtl c, long[] snap, int i, int flushVer, String firstErr) {
            this.c = c; this.snap = snap; this.i = i; this.flushVer = flushVer; this.firstErr = firstErr;
        }
        @Override public void done(Api.Result r) {
            String fe = firstErr;
            // A failure records its message only if none came before, so the later toast shows the
            // first error.
            if ((r == null || !r.ok) && fe == null) {
                fe = r != null && r.error().length() > 0 ? r.error() : "Bet failed";
            }
            c.sendSingleNext(snap, i + 1, flushVer, fe);
        }
    }

    /**
     * Always clears flushing first, so a new send can start from here or from the tick.
     */
    void finishFlush(JSONObject betRes, String err, int flushVer) {
        flushing = false;
        // a NEW flush got queued while we were in flight -> chain it (don't miss an
        // A-then-quick-B sequence). Keep the lockout alive so state can't interleave.
        if (pendAny && "bet".equals(phase)) {
            // Chips tapped during the flight get their own send 120 ms later, with the lock
            // renewed so no bet snapshot slips in between.
            lockUntil = System.currentTimeMillis() + 2600;
            h.removeCallbacks(flushRun);
            h.postDelayed(flushRun, 120);
            // A successful flight with a chained send stops here; an error still falls through so
            // the user sees it.
            if (err == null) return;
        }
        if (err != null) { GbSnd.play("no"); showToast(err); }
        // Only adopt response if no NEW local bet happened since this flush started and
        // we haven't rolled into another round.
        if (betRes != null && err == null && !pendAny && betVer == flushVer) {
            // The reply is adopted only for the same round and with a balance; a round change
            // falls through to the sync.
            long srv = betRes.optLong("rid", -1);
            if (srv == rid && betRes.has("balance") && !betRes.isNull("balance")) {
                setLocalBal(betRes.optLong("balance", bal));
                applyServerBets(betRes.optJSONObject("bets"));
                syncStageTexts();
                return;
            }
        }
        // Any other outcome asks the server for the truth; force lets a spin or show reply through
        // even if betVer moved.
        sync(true);
    }

    // ---------- spin done ----------
    @Override
    public void onSpinDone() {
        // Called by the stage when the animation ends, and by the tick while phase is spin and the
        // stage reports no spin running.
        if (!running || showFetching) return;
        showFetching = true;
        pollShowAttempt(0);
    }

    void pollShowAttempt(final int attempt) {
        if (!running) { showFetching = false; return; }
        Api.get("/api/greedy/state", 1, 6000, new ShowPollCb(this, attempt));
    }
    private static final class ShowPollCb implements Api.Callback {
        final GbNatCtl c; final int attempt;
        ShowPollCb(GbNatCtl c, int attempt) { this.c = c; this.attempt = attempt; }
        @Override public void done(Api.Result r) { c.onShowPollDone(r, attempt); }
    }
    void onShowPollDone(Api.Result r, final int attempt) {
        if (!running) { showFetching = false; return; }
        JSONObject s = (r != null && r.ok) ? r.json : null;
        // bounded retry until the server reports the show phase
        if (s != null && "show".equals(s.optString("phase", ""))) {
            showFetching = false;
            // Balance is set before enterShowPhase so settleRound reads the server's post-payout
            // balance as b1.
            if (s.has("balance") && !s.isNull("balance")) setLocalBal(s.optLong("balance", bal));
            enterShowPhase(s);
            fixRecordFromState(s);   // patch a record's winC if our local paid-calc was off
            return;
        }
        if (s != null && "bet".equals(s.optString("phase", ""))) {
            // already rolled to next round
            if (s.optLong("rid", 0) != rid) {
                showFetching = false;
                applyState(s);
                return;
            }
        }
        // Up to five retries 700 ms apart, six pulls in all.
        if (attempt < 5) {
            h.postDelayed(new ShowPollRetryRun(this, attempt + 1), 700);
            return;
        }
        // give up: best-effort show with local calc so UX never hangs
        showFetching = false;
        // Gives up by crediting the local win to the balance and showing it. s may be null, in
        // which case the round keeps its local rid and winner.
        long won = computeLocalWin();
        if (won > 0) setLocalBal(bal + won);
        lastPaid = won;
        enterShowPhase(s);
    }
    private static final class ShowPollRetryRun implements Runnable {
        final GbNatCtl c; final int n;
        ShowPollRetryRun(GbNatCtl c, int n) { this.c = c; this.n = n; }
        @Override public void run() { c.pollShowAttempt(n); }
    }

    // ---------- rank (lazy) ----------
    void loadRank(final boolean yest) {
        if (!connected || rankLoading) return;
        rankLoading = true;
        String path = "/api/greedy/rank?day=" + (yest ? "yest" : "today") + "&_=" + 1;
        Api.get(path, 1, 6000, new RankCb(this, yest));
    }
    private static final class RankCb implements Api.Callback {
        final GbNatCtl c; final boolean yest;
        RankCb(GbNatCtl c, boolean y) { this.c = c; this.yest = y; }
        @Override public void done(Api.Result r) { c.onRankDone(yest, r); }
    }
    /**
     * A failed reply clears rankLoading but leaves the cache and the UI as they were.
     */
    void onRankDone(boolean yest, final Api.Result r) {
        rankLoading = false;
        if (r == null || !r.ok || r.json == null) return;
        if (yest) rankYest = r.json; else rankToday = r.json;
        if (ui != null) ui.onRankLoaded(yest, r.json); // today / yest varies per tab
    }

    // ---------- actions ----------
    @Override public void onSoundTap() {
        // The stage has already flipped soundOn; this mirrors it to the sound player and persists
        // it for loadPrefs.
        GbSnd.enabled = stage.soundOn;
        sp.edit().putBoolean("snd", stage.soundOn).apply();
    }
    @Override public void onHelpTap() { if (ui != null) ui.onOpenHelp(); }
    @Override public void onCloseTap() { if (ui != null) ui.onCloseGame(); }
    @Override public void onRankTap() { if (ui != null) ui.onOpenRank(); }
    @Override public void onRecordsTap() { if (ui != null) ui.onOpenRecords(); }
    @Override public void onWalletTap() { if (ui != null) ui.onOpenWallet(); }
    @Override public void onInfoTap() { if (ui != null) ui.onOpenInfo(); }

    // ---------- balance / bets helpers ----------
    private void setLocalBal(long b) {
        // Clamps at zero and pushes the value into GiftCtl and WalletData; failures there leave
        // the local bal set.
        bal = Math.max(0, b);
        // keep the wallet cache in sync -> every screen shows it
        try {
            GiftCtl.setBal(bal);
            JSONObject u = new JSONObject();
            u.put("coins", bal);
            WalletData.accept(u);
        } catch (Exception ignored) {}
    }
    private void clearPending() {
        for (int i = 0; i < 8; i++) pend[i] = 0;
        pendAny = false;
    }
    private void clearMyBets() {
        for (int i = 0; i < 8; i++) stage.myBets[i] = 0;
    }
    private long totalMyBets() {
        long t = 0;
        for (int i = 0; i < 8; i++) t += stage.myBets[i];
        return t;
    }
    /**
     * Keys are tile indices as strings. Tiles absent from the map end at 0, and non-numeric or
     * out-of-range keys are ignored.
     */
    private void applyServerBets(JSONObject b) {
        clearMyBets();
        if (b == null) return;
        for (Iterator<String> it = b.keys(); it.hasNext();) {
            String k = it.next();
            try {
                int ti = Integer.parseInt(k);
                if (ti >= 0 && ti < 8) stage.myBets[ti] = b.optLong(k, 0);
            } catch (Exception ignored) {}
        }
    }
    /**
     * An empty or missing list keeps the current history; otherwise at most eight entries replace
     * it.
     */
    private void applyResHistory(JSONArray res) {
        if (res == null || res.length() == 0) return;
        int n = Math.min(8, res.length());
        int[] hist = new int[n];
        for (int i = 0; i < n; i++) hist[i] = res.optInt(i, 0);
        stage.resHist = hist;
    }
    /**
     * Keeps at most the first three entries, dropping nulls, so fewer than three may come back.
     */
    private JSONArray sliceTop3(JSONArray top) {
        JSONArray a = new JSONArray();
        if (top == null) return a;
        int n = Math.min(3, top.length());
        for (int i = 0; i < n; i++) {
            Object o = top.opt(i);
            if (o != null) a.put(o);
        }
        return a;
    }

    /**
     * Also sets showPhase from the local phase, so every call corrects the stage even if a branch
     * set it otherwise.
     */
    void syncStageTexts() {
        stage.balText = fmtComma(bal);
        stage.todayWinText = fmtComma(todayWin);
        if ("bet".equals(phase)) {
            stage.hubTop = "Bet Time";
            stage.hubBot = Math.max(0, left) + "s";
            stage.showPhase = false;
        } else if ("spin".equals(phase)) {
            stage.hubTop = "Spinning";
            stage.hubBot = "";
            stage.showPhase = false;
        } else {
            stage.hubTop = "Show Time";
            stage.hubBot = Math.max(0, left) + "s";
            stage.showPhase = true;
        }
        stage.invalidate();
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) return;
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    // ---------- utils ----------
    static String fmtComma(long n) {
        // Example: 1234567 gives "1,234,567"; negative values print as 0.
        String s = String.valueOf(n < 0 ? 0 : n);
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (i > 0 && (len - i) % 3 == 0) sb.append(',');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
    /**
     * A new formatter on each call, pinned to Asia/Kolkata so the day boundary follows IST
     * whatever the device zone.
     */
    private static String curDateKey() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date());
    }
    /**
     * Time stamp stored with each record, in the same IST zone as the day key.
     */
    private static String curIstTime() {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date());
    }
}
