/*
 * Runs a bottom sheet for a three-by-three reel slot game played with the shared coin balance.
 * showSheet resets flags, slides the panel up, starts delayed runnables and requests state;
 * hideSheet stops everything and slides it away. Server callbacks hand each Api.Result to a
 * runnable posted on the main-looper handler, so all view and field updates happen on the UI
 * thread. A spin sets spinning, posts a bet and waits for the reels to stop before applying the
 * new balance; while spinning is set, state loads leave the balance alone and the bet cannot
 * change. One overlay panel is reused for the jackpot, records, paytable and prize views.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class L7NatSheet extends FrameLayout {

    // --------------------------------------------------------------
    // state
    // --------------------------------------------------------------
    final Handler uiH = new Handler(Looper.getMainLooper());

    /**
     * True from showSheet until finishHide; every server result handler checks it and drops
     * responses that arrive after the sheet is gone.
     */
    boolean open = false;
    /**
     * Set only during the exit animation; it blocks a second hideSheet and lets whichever of
     * HideEnd or HideFallback runs first finish the hide, since finishHide clears it and the other
     * then does nothing.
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
    long bal = 0L, todayWin = 0L, todayBet = 0L, lastWin = 0L;
    /**
     * Shown only until the first state or spin result replaces it.
     */
    long jpPool = 500000000L;
    int jpLeft = 0;
    /**
     * onStateDone swaps in a new array instead of writing into this one.
     */
    long[] bets = L7NatSheet.DEFAULT_BETS;
    /**
     * Index into bets; currentBet clamps it into range before reading.
     */
    int betIdx = 0;
    JSONArray topWins = new JSONArray();
    JSONArray chests = new JSONArray();

    // sub panel
    String subMode = "";
    boolean jpYest = false;
    /**
     * Last records payload, seeded from loadL7Cache("rec") the first time records open, so the
     * list can show before the request returns.
     */
    JSONObject cacheRec = null;

    // realtime seat loops
    final TickerRun tickerRun = new TickerRun(this);
    final AutoRun autoRun = new AutoRun(this);
    final JpClockRun jpClockRun = new JpClockRun(this);
    final LiveStateRun liveStateRun = new LiveStateRun(this);

    // seat id -> last seen win, used to spot seats whose win just grew
    final HashMap<String, Long> prevSeatWins = new HashMap<>();
    /**
     * The first load after opening only records seat wins, so wins already on the board do not set
     * off bursts.
     */
    boolean stateLoadedOnce = false;

    // --------------------------------------------------------------
    // view refs
    // --------------------------------------------------------------
    final MainActivity act;
    final View dimBg;
    final FrameLayout outerWrap;

    final IconBtn tvMute;
    final TextView tvMyRk;

    final NAvatar avTop1;
    final TextView tvWin1;
    final NAvatar avTop2;
    final TextView tvWin2;
    final NAvatar avTop3;
    final TextView tvWin3;
    final TextView tvOnline;

    final WinBurstView winBurst;
    final SlotView slotView;
    final ImgBtn tvSpin;
    final ChestTrackView chestTrack;
    final CoinFx coinFx;

    final FrameLayout subOverlay;
    final LinearLayout subPanel;
    final TextView jpGlobalTag;
    final TextView subTitle, subHelpBtn;
    final LinearLayout subBody;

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

    private static final class HideEnd extends AnimatorListenerAdapter {
        final L7NatSheet s;
        HideEnd(L7NatSheet s) { this.s = s; }
        @Override public void onAnimationEnd(Animator a) { if (s.closing) s.finishHide(); } }

    private static final class HideFallback implements Runnable {
        final L7NatSheet s;
        HideFallback(L7NatSheet s) { this.s = s; }
        @Override public void run() { if (s.closing) s.finishHide(); } }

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
        // A failed or empty load returns without calling fetchState again, which ends the chained
        // loads.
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
        // Each successful load immediately requests the next state, so loads chain while the sheet
        // stays open.
        fetchState();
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
        // Column-major, grid[column][row]. If grid is missing or not exactly three columns every
        // cell stays 0; within a present grid, a missing column or cell becomes 6.
        int[][] grid = new int[3][3];
        JSONArray g = j.optJSONArray("grid");
        if (g != null && g.length() == 3) {
            for (int c = 0; c < 3; c++) {
                JSONArray col = g.optJSONArray(c);
                for (int rr = 0; rr < 3; rr++) grid[c][rr] = col != null ? col.optInt(rr, 6) : 6;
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
}
