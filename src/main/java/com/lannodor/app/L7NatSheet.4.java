/*
 * Builds the content of a slot-game sheet. It fills one shared container, subBody, with one of
 * three views: spin records, a jackpot leaderboard, or a static prize-distribution table. subMode
 * says which view is showing. Records and jackpot data come from Api responses. They are kept in
 * memory fields and also saved to the "l7_cache" shared preferences, so a cached copy can be drawn
 * at once while a fresh request runs. Network callbacks are moved onto the main-thread Handler uiH
 * before any view is touched. Each render clears subBody first, except buildPrizeDist, which only
 * appends.
 */
package com.lannodor.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A FrameLayout that owns its data state, caches and timer runnable, so every tab switch and
 * response goes back to these same fields.
 */
public class L7NatSheet extends FrameLayout {
    final MainActivity act;
    final Handler uiH = new Handler(Looper.getMainLooper());

    /**
     * Fallback pool value, passed to JpMarqueeView. renderJackpot replaces it only when a payload
     * has a "pool" key, so a payload without one keeps the last known value.
     */
    long jpPool = 500000000L;
    /**
     * Value passed to fmtSecs for the clock label. Like jpPool, it keeps its old value when a
     * payload has no "left" key.
     */
    int jpLeft = 0;

    final LinearLayout subBody;
    final TextView tvMyRk;

    /**
     * Name of the view now in subBody. Responses draw only when it matches their view ("records"
     * or "jackpot"), so a late reply never overwrites another view.
     */
    String subMode = "";
    /**
     * Picks the day for the jackpot view. It chooses the cache field, the preference key and the
     * "day" query value together, so all three must always agree.
     */
    boolean jpYest = false;

    /**
     * In-memory copies of the last good payloads. They are filled from the preferences store the
     * first time one is needed, then replaced by each successful response.
     */
    JSONObject cacheJpToday = null, cacheJpYest = null;
    JSONObject cacheRec = null;

    /**
     * A single shared instance, so renderJackpot can remove it with removeCallbacks before posting
     * it again, and repeated renders never queue several copies.
     */
    final JpClockRun jpClockRun = new JpClockRun(this);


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

        JackpotCb(L7NatSheet sheet) {
            this.sheet = sheet;
        }

        /**
         * done may run on any thread Api uses, so the result is wrapped in JackpotUiRun and posted
         * to the main looper's handler, where views can be changed.
         */
        @Override public void done(final Api.Result r) {
            sheet.uiH.post(new JackpotUiRun(sheet, r));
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
     * Runs on the main thread. It looks at jpYest now, when the reply arrives, to choose which
     * cache field and preference key get the payload.
     */
    void onJackpotDone(Api.Result r) {
        if (r != null && r.ok && r.json != null) {
            if (jpYest) cacheJpYest = r.json;
            else cacheJpToday = r.json;

            saveL7Cache(jpYest ? "jp_yest" : "jp_today", r.json);

            if ("jackpot".equals(subMode)) renderJackpot(r.json);
        } else {
            // On failure, the error text replaces the content only when no cached data exists for
            // the chosen day. Otherwise the cached leaderboard stays on screen.
            JSONObject cache = jpYest ? cacheJpYest : cacheJpToday;
            if ("jackpot".equals(subMode) && cache == null) {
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
}
