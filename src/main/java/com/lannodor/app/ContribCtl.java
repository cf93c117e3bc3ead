/*
 * Drives the Contributions leaderboard sheet and the month total shown in the top bar. fetch()
 * calls /api/contrib with a Got callback, which caches good results under "room:period", refreshes
 * trTxt for month results and calls push() only if its generation still equals tok while the sheet
 * is open. model() builds the sheet JSON from the cache, and tap() routes "ct:" taps to close, a
 * tab switch or person(). init() must run first to set the activity and start the Tick loop, and
 * all state is static and shared.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONObject;

/** The Contributions sheet: Daily/Weekly/Monthly leaderboard from
 *  /api/contrib, rendered by the shared sheets bridge. This class
 *  fetches, formats, and handles close/switch-tab/open-person. */
final class ContribCtl {
    /**
     * Bound to the main looper, so Tick and its fetch calls run on the UI thread.
     */
    private static final Handler h = new Handler(Looper.getMainLooper());
    private static MainActivity act;
    private static boolean open = false;
    /**
     * Holds one of the TABS keys and forms the suffix of every CACHE and fetchedAt key.
     */
    private static String period = "day";
    /**
     * Bumped by user fetches, close() and closedByOther(); a Got renders only while its stamp
     * still equals this value.
     */
    private static int tok = 0;
    private static final HashMap<String, JSONObject> CACHE = new HashMap<>();
    private static final HashMap<String, Long> fetchedAt = new HashMap<>();

    private ContribCtl() {}

    /** Last background month fetch time, and the last good month total
     *  shown in the top bar - a failed poll keeps the old value. */
    private static long trAt = 0;
    /**
     * Volatile so that trophyText() read from another thread sees the latest formatted total.
     */
    private static volatile String trTxt = "";
    /** A user-initiated fetch failed with nothing cached, so the sheet
     *  shows "Could not load" instead of "Loading...". Reset on
     *  open/switch; the background month fetch never sets it. */
    private static boolean errNow = false;
    /** The month total for the top bar. */
    static String trophyText() { return trTxt; }

    static void init(MainActivity a) {
        act = a;
        // The first tick runs after 3s, and each Tick then reposts itself every 2s.
        h.postDelayed(new Tick(), 3000);
    }

    /** Every 2s: while in a room, fetch the month total at most every 30s. */
    static final class Tick implements Runnable {
        @Override public void run() {
            try {
                long now = System.currentTimeMillis();
                if (RoomNet.inRoom() && now - trAt > 30000L) {
                    // trAt is stamped before the request is sent, so a slow response does not
                    // cause repeat fetches on later ticks.
                    trAt = now;
                    /** Silent background month fetch. */
                    ContribCtl.fetch("month", false);
                }
                // Leaving the room resets trAt, so the first tick after rejoining fetches at once.
                if (!RoomNet.inRoom()) trAt = 0;
            } catch (Throwable ignored) {}
            // Reposting sits after the catch, so the loop survives any exception in a tick.
            h.postDelayed(this, 2000);
        }
    }

    static boolean isOpen() { return open; }

    /** Backdates trAt by 20s so the month refresh comes sooner than
     *  the regular 30s interval. */
    static void soon() { trAt = System.currentTimeMillis() - 20000L; }

    /** Compact number: below 1000 exact, above that one decimal with
     *  a K/M/B suffix (4674 to 4.7K). */
    static String fmt(double n) {
        // Thresholds are checked from largest down: 2,500,000 gives "2.5M", and 999 gives "999";
        // values under 1000 are truncated, so 12.9 gives "12".
        if (n >= 1e9) return trim(n / 1e9) + "B";
        if (n >= 999950) return trim(n / 1e6) + "M";
        if (n >= 1e3) return trim(n / 1e3) + "K";
        return String.valueOf((long) n);
    }
    static String trim(double v) {
        // Locale.US guarantees a dot decimal, so the ".0" check works; 1000 formats to "1.0", is
        // trimmed to "1" and becomes "1K".
        String s = String.format(java.util.Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Fetches a period's leaderboard for the current room.
     *  fromUser = the sheet was just opened or a tab switched: stamp a
     *  new sheet generation so the result may render. A background fetch
     *  uses -1 and only warms the cache. */
    private static void fetch(String p, boolean fromUser) {
        String room = RoomSend.room();
        // With no room or session nothing is sent and tok is not bumped, so the error state is
        // never set and an uncached sheet keeps showing "Loading...".
        if (room.length() == 0 || !Api.hasSession()) return;
        // Pre-increment gives each user fetch a new generation, so any earlier in-flight user
        // fetch stops matching tok.
        final int g = fromUser ? ++tok : -1;
        // Got captures room and period at send time, so the result is cached under what was asked
        // for even if the user has since switched.
        Api.get("/api/contrib?room=" + Api.enc(room) + "&p=" + p, 1, new Got(room, p, g));
    }

    /** Opens the sheet on the daily tab. */
    static void openSheet() {
        // push() runs before load() so cached data or "Loading..." appears immediately.
        open = true; period = "day"; errNow = false; push(); load();
    }

    private static void load() {
        String key = RoomSend.room() + ":" + period;
        /** Skip the network when this period was fetched within 30s. */
        Long fa = fetchedAt.get(key);
        // A fresh cache means no fetch and no tok bump, since push() has already rendered it;
        // fetchedAt is set only on success, so failures retry on every open.
        if (fa != null && System.currentTimeMillis() - fa <= 30000L) return;
        fetch(period, true);
    }

    static void close() {
        // Besides stopping in-flight renders, this sends an empty kind to clear the shared sheet.
        open = false; ContribCtl.tok++;
        if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
    }

    /** Another surface took the sheet: clear the flag and bump the
     *  generation so an in-flight fetch doesn't render, without
     *  clearing the shared sheet. */
    static void closedByOther() { open = false; ContribCtl.tok++; }

    /** Handles a "ct:" sheet tap; returns true when consumed. */
    static boolean tap(String v) {
        if (!open) return false;
        // v must start with "ct:"; anything shorter than three characters throws.
        String rest = v.substring(3);   /** strip ct: */
        if (rest.equals("close")) { close(); return true; }
        // MedalCtl.parse defaults to -1, for which optJSONObject gives null, so person() does
        // nothing.
        if (rest.startsWith("u:")) { person(MedalCtl.parse(rest.substring(2), -1)); return true; }
        /** switch tab */
        if (!rest.equals(period)) { period = rest; errNow = false; push(); load(); }
        return true;
    }

    /** Avatar token for a sheet row: own to "@me"; anyone else to their
     *  photo URL; none to []. */
    private static org.json.JSONArray avatars(JSONObject row) {
        org.json.JSONArray a = new org.json.JSONArray();
        String did = row.optString("did", ""), pid = row.optString("pid", "");
        // A row counts as one's own when its did equals Api.sid().
        if (did.length() > 0 && did.equals(Api.sid())) { a.put("@me"); return a; }
        // did is preferred over pid as the photo key.
        String k = did.length() > 0 ? did : pid;
        if (k.length() > 0)
            a.put(Api.base() + "/api/profile/photo/" + Api.enc(k) + ".jpg?v=1");
        return a;
    }

    /** Level medal JSON ({t}), or null when unleveled. */
    private static JSONObject levelJson(int lv) throws Exception {
        return lv > 0 ? new JSONObject().put("t", String.valueOf(lv)) : null;
    }

    /**
     * Zero-pads to two digits, so 7 gives "07".
     */
    static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /** dateText for a time in seconds or, above 1e12, in milliseconds. */
    static String dt(long at) { return dateText(at > 1000000000000L ? at / 1000L : at); }

    /** Epoch seconds to "dd/MM/yyyy HH:mm" at a fixed UTC+5:30 offset. */
    static String dateText(long sec) {
        java.util.Calendar x = java.util.Calendar.getInstance(
            java.util.TimeZone.getTimeZone("UTC"));
        // The offset is added before reading the UTC calendar's fields, so they come out in the
        // fixed offset; epoch 0 reads 01/01/1970 05:30.
        x.setTimeInMillis(sec * 1000L + 19800000L);
        return two(x.get(java.util.Calendar.DATE)) + "/"
            + two(x.get(java.util.Calendar.MONTH) + 1) + "/"
            + x.get(java.util.Calendar.YEAR) + " "
            + two(x.get(java.util.Calendar.HOUR_OF_DAY)) + ":"
            + two(x.get(java.util.Calendar.MINUTE));
    }

    /** Opens the profile card for a cached list row, closing the sheet first. */
    private static void person(int i) {
        try {
            // Index i is the one in the "ct:u:i" token model() emitted from this same cached list,
            // where 0 is the podium hero.
            JSONObject d = CACHE.get(RoomSend.room() + ":" + period);
            org.json.JSONArray a = d == null ? null : d.optJSONArray("list");
            JSONObject row = a == null ? null : a.optJSONObject(i);
            if (row != null) {
                String pid = row.optString("pid", ""), did = row.optString("did", "");
                // The sheet closes before the card opens, which also bumps tok so no pending fetch
                // redraws over the card.
                close();
                SeatCardCtl.openPerson(row.optString("n", "User"), pid, did);
            }
        } catch (Exception ignored) {}
    }

    /** JSON model the sheets bridge renders. */
    private static final String[][] TABS = {
        {"day", "Daily"}, {"week", "Weekly"}, {"month", "Monthly"}};

    static JSONObject model() throws Exception {
        JSONObject d = CACHE.get(RoomSend.room() + ":" + period);
        JSONObject m = new JSONObject().put("kind", "contrib");
        org.json.JSONArray tabs = new org.json.JSONArray();
        for (String[] t : TABS) tabs.put(new JSONObject().put("k", t[0]).put("l", t[1])
            .put("on", period.equals(t[0]) ? 1 : 0));
        m.put("tabs", tabs);
        // Without data, start and end are 0, so the period line is empty.
        long start = d == null ? 0 : d.optLong("start", 0), end = d == null ? 0 : d.optLong("end", 0);
        String per;
        if (start > 0) {
            String s = dateText(start), e = dateText(end);
            /** Daily shows only the time on the right; Weekly/Monthly
             *  keep the full range. */
            if (period.equals("day")) e = e.substring(11);
            per = "Time period: " + s + " ~ " + e;
        } else per = "";
        m.put("per", per).put("tot", fmt(d == null ? 0 : d.optDouble("total", 0)));
        org.json.JSONArray lst = d == null ? null : d.optJSONArray("list");
        org.json.JSONArray rows = new org.json.JSONArray();
        // There are three empty states: nothing cached shows loading or the error text, and a
        // cached empty list shows "No contributions yet".
        if (d == null) m.put("empty", errNow ? "Could not load - try again" : "Loading...");
        else if (lst == null || lst.length() == 0) m.put("empty", "No contributions yet");
        else {
            JSONObject top = lst.optJSONObject(0);   /** #1 = the podium hero */
            m.put("top", new JSONObject()
                /** tap token, resolved by person() */
                .put("tk", "ct:u:0")
                .put("u", avatars(top)).put("e", "\uD83D\uDE42")
                .put("n", top.optString("n", ""))
                .put("lv", levelJson(LvKit.of(new JSONObject().put("userid", top.optString("pid")).put("id", top.optString("pid")))))
                .put("c", fmt(top.optDouble("c", 0))));
            // Starts at 1 because index 0 is the hero; i stays the tap index, so tokens line up
            // with list positions even when null rows are skipped.
            for (int i = 1; i < lst.length(); i++) {
                JSONObject r = lst.optJSONObject(i);
                if (r == null) continue;
                String rk = String.valueOf(r.opt("rk"));
                rows.put(new JSONObject().put("tk", "ct:u:" + i)
                    .put("rk", rk).put("u", avatars(r)).put("e", "\uD83D\uDE42")
                    .put("cr", "♛" + rk)
                    .put("n", r.optString("n", ""))
                    .put("lv", levelJson(LvKit.of(new JSONObject().put("userid", r.optString("pid")).put("id", r.optString("pid")))))
                    .put("c", fmt(r.optDouble("c", 0))));
            }
        }
        m.put("rows", rows);
        JSONObject me = d == null ? null : d.optJSONObject("me");
        int myRk = me == null ? 0 : me.optInt("rank", 0);
        double myC = me == null ? 0 : me.optDouble("c", 0);
        /** Rank 1..99 shown as is; unknown or past 99 shows "99+". */
        String meRk = myRk > 0 ? (myRk > 99 ? "99+" : String.valueOf(myRk)) : "99+";
        String meName = PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : "Me";
        /** Past rank 50 the own contribution amount is left blank. */
        String meAmount = myRk > 50 ? "" : fmt(myC);
        m.put("me", new JSONObject()
            .put("rk", meRk)
            /** own avatar token and level from the local wallet XP */
            .put("u", new org.json.JSONArray().put("@me"))
            .put("e", PeopleCtl.myEmoji.length() > 0 ? PeopleCtl.myEmoji : "\uD83D\uDE42")
            .put("cr", "")
            .put("n", meName)
            .put("lv", levelJson(LevelData.lvFromXp(WalletData.xp()))).put("c", meAmount));
        return m;
    }

    static void push() {
        // Does nothing while the sheet is closed, before init(), or without a sheets bridge.
        if (!open || act == null || act.roomSheets == null) return;
        // An exception while building the model is swallowed, and the sheet keeps its previous
        // render.
        try { act.roomSheets.apply(model().toString()); } catch (Exception ignored) {}
    }

    /** Result of a contrib fetch for one room and period. */
    static final class Got implements Api.Callback {
        final String room, per;
        /** Generation stamped when a user-initiated fetch was sent; -1 for background. */
        final int g;
        Got(String r, String p, int gen) { room = r; per = p; g = gen; }

        @Override public void done(Api.Result r) {
            // A result counts only when ok and carrying a "list" array; anything else is treated
            // as a failure with d null.
            JSONObject d = (r != null && r.ok && r.json != null && r.json.optJSONArray("list") != null)
                ? r.json : null;
            if (d != null) {
                CACHE.put(room + ":" + per, d);
                fetchedAt.put(room + ":" + per, System.currentTimeMillis());   /** TTL clock starts on a real hit */
            }
            /** Any successful month fetch refreshes the top-bar total. */
            if (d != null && "month".equals(per))
                trTxt = fmt(d.optDouble("total", 0));
            /** Only the latest user-initiated fetch of an open sheet renders;
             *  a failure with nothing cached flags the error state. */
            if (g >= 0 && g == tok && open) {
                // The error flag is set only if this room and period has no cached entry, so after
                // a failure older cached data keeps rendering.
                if (d == null && !CACHE.containsKey(room + ":" + per)) errNow = true;
                push();
            }
        }
    }
}
