/*
 * Builds the Royal Crown ranking page and keeps it live while it is open. open() draws at once
 * from the last cached response, then fetches /api/royal and starts a 1 s Tick. Tick redraws the
 * countdown and refetches once the week's end, on server time, is 5 s past. Got stores each good
 * response in memory and in the preferences key "d", and records the server-to-local clock offset.
 * It also triggers RoyalData.refresh and StoreCtl.load, then redraws. push() turns the data into a
 * list of items passed to act.npage.apply, and each apply, close included, carries a new seq
 * value.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Royal Crown page: weekly top 3 rooms, the live race, rewards and rules,
 * loaded from /api/royal and drawn as a native page.
 */
final class RoyalCtl {

    private static MainActivity act;
    private static final Handler H =
            new Handler(Looper.getMainLooper());
    private static final Tick TICK = new Tick();

    // Page theme: {bg,card,ink,mute,acc,head,hink,line}
    static final String TH = "{\"bg\":\"#14051f\",\"card\":\"#2a0c3d\",\"ink\":\"#ffffff\","
            + "\"mute\":\"#cdb3e6\",\"acc\":\"#ffc83a\",\"head\":\"#14051f\",\"hink\":\"#ffe7a3\","
            + "\"line\":\"#3a1356\"}";

    private static SharedPreferences sp;
    private static JSONObject data = null;
    private static double off = 0;          // server clock minus local clock, ms
    /**
     * busy stops a second request from starting while one is in flight, both from open() and from
     * the tick.
     */
    private static boolean open = false, busy = false;
    /**
     * Incremented on every apply, including close(), so each message sent to npage carries a
     * larger j than the one before.
     */
    private static int seq = 0;

    private RoyalCtl() {}

    /**
     * Restores the last response so the page can draw before the network answers. Unreadable text
     * leaves data null and the page shows its loading state.
     */
    static void init(MainActivity a) {
        act = a;
        try {
            sp = a.getApplicationContext().getSharedPreferences("lannodor_royal", Context.MODE_PRIVATE);
            String s = sp.getString("d", "");
            if (s.length() > 0) data = new JSONObject(s);
        } catch (Exception e) { data = null; }
    }

    static boolean on() { return open; }
    /**
     * Claims the page only while it is open and the page key is "royal".
     */
    static boolean owns(String pg) { return open && "royal".equals(pg); }
    /** Another page opened on top - stop the 1s refresh. */
    static void closedByOther() { open = false; H.removeCallbacks(TICK); }

    static void open() {
        // push runs before load, so cached data, or "Loading…" when none exists, appears without
        // waiting for the request.
        open = true; push(); load();
        H.removeCallbacks(TICK); H.postDelayed(TICK, 1000);
    }

    static void close() {
        open = false; H.removeCallbacks(TICK);
        // An empty pg with a fresh j clears the native page.
        if (act != null && act.npage != null)
            act.npage.apply("{\"pg\":\"\",\"j\":" + (++seq) + "}");
    }

    /**
     * Every action counts as handled, but only "close" changes anything.
     */
    static boolean npAct(String act2) { if (act2.equals("close")) close(); return true; }

    // ---- Data -----------------------------------------------------------------------
    static void load() {
        if (busy || !Api.hasSession()) return;
        busy = true;
        Api.get("/api/royal?rid=" + Api.enc(HomeData.myRid()), 0, new Got());
    }

    static final class Got implements Api.Callback {
        @Override
        public void done(Api.Result r) {
            // busy is cleared before anything else, so even a failed reply lets the next load run.
            busy = false;
            if (r != null && r.ok && r.json != null) {
                data = r.json;
                // "now" is in seconds. E.g. now=1000 with a local clock of 999500 ms gives
                // off=500, which later countdowns add to local time.
                off = data.optDouble("now", 0) * 1000 - System.currentTimeMillis();
                try { if (sp != null) sp.edit().putString("d", data.toString()).apply(); }
                catch (Exception ignored) {}
                RoyalData.refresh(null);
                StoreCtl.load();
            } else if (data == null && act != null && open)
                act.natToast(r != null && r.noNet ? "No internet" : "Could not load Royal Crown");
            // Redraws in every case, so the busy state and any new data show at once.
            push();
        }
    }

    static final class Tick implements Runnable {
        @Override public void run() {
            if (!open) return;
            // Week is over -> load the new week
            if (data != null && System.currentTimeMillis() + off >= data.optLong("end", 0) * 1000 + 5000
                    && !busy) load();
            push();
            H.postDelayed(this, 1000);
        }
    }

    static String left() {
        if (data == null) return "";
        // Seconds left are end minus the server-adjusted now, floored and clamped at 0. E.g. 93784
        // s gives d=1, h=2, m=3 and s=4, with the last three formatted by DmStore.two, and the day
        // part is dropped when d is 0.
        long s = Math.max(0, (long) Math.floor(data.optLong("end", 0) - (System.currentTimeMillis() + off) / 1000.0));
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60, se = s % 60;
        return (d > 0 ? d + "d " : "") + DmStore.two((int) h) + ":" + DmStore.two((int) m)
                + ":" + DmStore.two((int) se);
    }
    /**
     * Null or empty gives "". An http(s) prefix, in any case, is kept as is, and anything else is
     * treated as a path on Api.base().
     */
    static String url(String u) { return u == null ? "" : u.length() == 0 ? "" : u.matches("(?i)^https?:.*") ? u : Api.base() + u; }
    /**
     * Only values starting with http:, https: or data: (case-sensitive) count as an avatar.
     * Anything else becomes "", which callers treat as having no image.
     */
    static String av(JSONObject o) { String s = o == null ? "" : o.optString("av", ""); return s.matches("^(https?:|data:).*") ? s : ""; }
    static String asset(String p) { return "file:///android_asset/" + p; }

    // ---- The page ------------------------------------------------------------------
    static void push() {
        if (!open || act == null || act.npage == null) return;
        try {
            JSONArray it = new JSONArray();
            it.put(new JSONObject().put("t", "note")
                    .put("s", "👑 WEEKLY TOP 3 ROOMS").put("c", "#ffd24a").put("b", 1).put("sz", 20));
            it.put(new JSONObject().put("t", "note")
                    .put("s", "Last week's champions are wearing the Royal Crown").put("c", "#efdcff"));
            String dd = left();
            it.put(new JSONObject().put("t", "note")
                    .put("s", "Next crowns in " + (dd.length() > 0 ? dd : "…")).put("c", "#ffe7a3").put("b", 1));

            // 1) Last week's winners
            JSONArray tiles = new JSONArray();
            JSONArray wins = data == null ? null : data.optJSONArray("winners");
            // Tiles go out in the order 2, 1, 3 so rank 1 sits in the middle of the three columns.
            // If several winners share a rank, the inner loop keeps the last one.
            int[] order = {2, 1, 3};   // podium: 2nd, 1st, 3rd
            for (int rk : order) {
                JSONObject w = null;
                for (int i = 0; wins != null && i < wins.length(); i++) {
                    JSONObject q = wins.optJSONObject(i);
                    if (q != null && q.optInt("rk") == rk) w = q;
                }
                // A winner uses its avatar or, lacking one, the badge asset for that rank. Only
                // rank 1 is marked with on=1.
                if (w != null)
                    tiles.put(new JSONObject()
                            .put("img", av(w).length() > 0 ? av(w) : asset("royal/badge_top" + rk + ".webp"))
                            .put("e", w.optString("e", "")).put("tag", "TOP " + rk)
                            .put("s", w.optString("n", ""))
                            .put("sub", (w.optString("uid", "").length() > 0 ? "ID: " + w.optString("uid") + "\n" : "")
                                    + StoreCtl.num(w.optLong("pts", 0)))
                            .put("on", rk == 1 ? 1 : 0));
                else
                    // No winner for this rank
                    tiles.put(new JSONObject().put("img", asset("royal/badge_top" + rk + ".webp"))
                            .put("tag", "TOP " + rk).put("s", "TOP " + rk).put("sub", "Win this crown"));
            }
            it.put(new JSONObject().put("t", "tiles").put("cols", 3).put("isz", 64).put("list", tiles));

            // 2) The crown I hold, if any
            JSONObject mine = data == null ? null : data.optJSONObject("mine");
            // "exp" is read as epoch milliseconds and shown as day/month/year in the device's time
            // zone. The month gets +1 because Calendar months count from 0.
            if (mine != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mine.optLong("exp", 0));
                it.put(new JSONObject().put("t", "note")
                        .put("s", "👑 You hold the TOP " + mine.optInt("rk") + " Royal Crown until "
                                + c.get(Calendar.DAY_OF_MONTH) + "/"
                                + (c.get(Calendar.MONTH) + 1) + "/"
                                + c.get(Calendar.YEAR))
                        .put("c", "#ffd24a").put("b", 1));
            }

            // 3) This week's race
            it.put(new JSONObject().put("t", "sec").put("s", "🔥 This week's race · Room points"));
            JSONArray live = data == null ? null : data.optJSONArray("live");
            // A missing list means nothing has loaded yet, while an empty list means a loaded week
            // with no points.
            if (live == null)
                it.put(new JSONObject().put("t", "empty").put("s", "Loading…"));
            else if (live.length() == 0)
                it.put(new JSONObject().put("t", "empty").put("s", "No room has points yet this week. Be the first!"));
            else for (int i = 0; i < live.length(); i++) {
                JSONObject r = live.optJSONObject(i);
                if (r == null) continue;
                // The emoji, or the house fallback, goes into the title only when there is no
                // avatar to show.
                String a = av(r);
                it.put(new JSONObject().put("t", "row")
                        .put("img", a)
                        .put("s", "#" + r.optInt("rk") + "  " + (a.length() > 0 ? "" : (r.optString("e", "").length() > 0 ? r.optString("e") : "🏠") + " ")
                                + r.optString("n", ""))
                        .put("sub", r.optString("uid", "").length() > 0 ? "ID: " + r.optString("uid") : "")
                        .put("v", StoreCtl.num(r.optLong("pts", 0)) + (r.optBoolean("me", false) ? "  ⭐" : "")));
            }

            // My room's standing
            JSONObject me = data == null ? null : data.optJSONObject("me");
            if (me != null)
                it.put(new JSONObject().put("t", "row").put("s", "My room")
                        .put("sub", me.optInt("rk", 0) > 0 ? "Rank #" + me.optInt("rk") : "Not ranked yet")
                        .put("v", StoreCtl.num(me.optLong("pts", 0))));

            // 4) Rewards per rank
            JSONArray rw = data == null ? null : data.optJSONArray("rewards");
            // Each reward entry gives a heading for its rank plus a row of up to three item tiles,
            // skipping empty keys, and always ends with a medal tile.
            if (rw != null) {
                it.put(new JSONObject().put("t", "sec").put("s", "🎁 Rewards"));
                String[][] fks = {{"frame", "Frame"}, {"theme", "Theme"}, {"entry", "Entry"}};
                for (int i = 0; i < rw.length(); i++) {
                    JSONObject g = rw.optJSONObject(i);
                    if (g == null) continue;
                    JSONArray sub = new JSONArray();
                    for (String[] f : fks) {
                        String u = g.optString(f[0], "");
                        if (u.length() == 0) continue;
                        // Videos get an emoji instead of an image
                        boolean vid = u.matches("(?i).*\\.(mp4|webm)$");
                        sub.put(new JSONObject().put("img", vid ? "" : url(u)).put("e", vid ? "🎬" : "")
                                .put("s", f[1]));
                    }
                    // A server medal image wins, and otherwise the bundled badge for that rank is
                    // used.
                    sub.put(new JSONObject().put("img", g.optString("medal", "").length() > 0
                                    ? url(g.optString("medal")) : asset("royal/badge_top" + g.optInt("rk") + ".webp"))
                            .put("s", "Medal"));
                    it.put(new JSONObject().put("t", "note")
                            .put("s", "TOP " + g.optInt("rk")).put("c", "#ffd24a").put("b", 1).put("left", 1));
                    it.put(new JSONObject().put("t", "tiles").put("cols", 4).put("isz", 52).put("list", sub));
                }
            }

            // 5) Rules
            it.put(new JSONObject().put("t", "sec").put("s", "📜 How to win"));
            it.put(new JSONObject().put("t", "note").put("left", 1).put("c", "#efdcff").put("s",
                    "1. Every week runs from Monday 00:00 to Sunday 23:59 (India time).\n"
                  + "2. Rooms are ranked by points = coins received in the room + different visitors × 1000.\n"
                  + "3. On Monday the owners of the TOP 1, TOP 2 and TOP 3 rooms get the rewards above (frame, theme, entry, medal) for 7 days. They are put on automatically.\n"
                  + "4. The rewards cannot be bought — only won. A new race starts every week."));

            // The whole page is rebuilt and sent on every call. Any exception above drops the
            // whole update, so npage keeps the last page it was given.
            act.npage.apply(new JSONObject()
                    .put("pg", "royal").put("st", "page").put("title", "Royal Crown").put("back", "close")
                    .put("th", new JSONObject(TH))
                    .put("items", it).put("j", ++seq).toString());
        } catch (Exception ignored) {}
    }
}
