/*
 * Caches three event-center payloads (recharge, gift-star day and gift-star week) in memory and in
 * SharedPreferences, fetches them from the API and merges copies into EvCtl's page model. Every
 * accessor, refresh and fill first runs same, which drops all caches when the session id differs
 * from the one they were fetched under. refresh starts only the sections that are neither in
 * flight nor within GAP_MS of their last start. A Gather counts the replies and reports once, and
 * each One stores a changed payload, persists it and asks EvCtl to re-push. load zeroes a
 * timestamp to force the next fetch.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/// Native data plane for the Wallet "Event center", feeding the [EvCtl] model; kept in memory +
/// SharedPreferences `lannodor_events`. Tied to the session sid: on sid change every cache is dropped.
///
/// Three fetches, tolerant - a failing fetch just leaves its section empty. Logged out -> nothing
/// is fetched.
final class EventsData {
    private EventsData() {}

    private static SharedPreferences sp;
    /**
     * The session id the cached payloads belong to; it is persisted under sid.
     */
    private static volatile String forSid = "";
    /**
     * Start times in ms of the last fetch for each section; zero means the section is fetched on
     * the next refresh.
     */
    private static volatile long tRce = 0, tDay = 0, tWeek = 0;
    private static volatile JSONObject rce = null, day = null, week = null;
    /**
     * One in-flight flag per section, so a section never has two requests running at once.
     */
    private static volatile boolean bRce = false, bDay = false, bWeek = false;

    private static MainActivity act;                 // set by bind()

    // Minimum gap between fetches of the same section; within it the cached copy is used.
    static final long GAP_MS = 20000;

    static void init(Context c) {
        // Runs only once: later calls with sp already set return without reloading the store.
        if (sp != null || c == null) return;
        sp = c.getApplicationContext().getSharedPreferences("lannodor_events", Context.MODE_PRIVATE);
        forSid = sp.getString("sid", "");
        // Empty or unparsable stored strings load as null, meaning no data for that section.
        rce = parse(sp.getString("rce", ""));
        day = parse(sp.getString("day", ""));
        week = parse(sp.getString("week", ""));
    }

    private static JSONObject parse(String v) {
        if (v == null || v.length() == 0) return null;
        try { return new JSONObject(v); } catch (Exception e) { return null; }
    }

    private static synchronized void same() {
        String s = Api.sid();
        // Same session: the caches are kept. On a different sid, every section is cleared and the
        // timestamps are zeroed so the next refresh fetches all three, and the empty state is
        // persisted with the new sid.
        if (s.equals(forSid)) return;
        forSid = s;
        rce = null; day = null; week = null;
        tRce = 0; tDay = 0; tWeek = 0;
        keep();
    }

    private static void keep() {
        // Null sections are written as empty strings, which parse turns back into null. apply
        // writes asynchronously, and any error is swallowed.
        try { if (sp != null) sp.edit()
            .putString("sid", forSid)
            .putString("rce", rce == null ? "" : rce.toString())
            .putString("day", day == null ? "" : day.toString())
            .putString("week", week == null ? "" : week.toString())
            .apply();
        } catch (Exception e) {}
    }

    // --- accessors ------------------------------------------------------------------------------
    static synchronized boolean hasRecharge() { same(); return rce != null; }
    /**
     * Both accessors run same first, so after a session change they report false until new data
     * arrives.
     */
    static synchronized boolean hasStar() { same(); return day != null || week != null; }

    /// Hook called with each successful fetch result; currently does nothing.
    static void tellPage(int which, JSONObject data) {}

    // --- fetch ----------------------------------------------------------------------------------
    interface Done { void done(boolean changed); }

    /// Fetch the reward sections that are past their gap (3 fetches at most); `done` gets
    /// whether anything changed once all have returned.
    static void refresh(final Done done) {
        same();
        // Without a session nothing is fetched, and done still receives false.
        if (!Api.hasSession()) { if (done != null) done.done(false); return; }
        final long now = System.currentTimeMillis();
        final Gather g = new Gather(done);
        // Timestamps are set when a request starts, not when it succeeds, so a failed fetch also
        // waits GAP_MS unless load clears the timestamp. Example: tRce 35000 and now 50000 give
        // 15000, which is not over 20000, so rce is skipped.
        if (!bRce && now - tRce > GAP_MS) {
            bRce = true; tRce = now; g.add();
            Api.get("/api/rce", 0, new One(0, g));
        }
        if (!bDay && now - tDay > GAP_MS) {
            bDay = true; tDay = now; g.add();
            Api.get("/api/gstar?p=day", 0, new One(1, g));
        }
        if (!bWeek && now - tWeek > GAP_MS) {
            bWeek = true; tWeek = now; g.add();
            Api.get("/api/gstar?p=week", 0, new One(2, g));
        }
        // start is called after every add; if nothing was due, done fires right here with false.
        g.start();
    }

    private static final class One implements Api.Callback {
        final int which; final Gather g; final String sid = forSid;
        One(int w, Gather gg) { which = w; g = gg; }
        @Override
        public void done(Api.Result r) {
            boolean ch = false;
            synchronized (EventsData.class) {
                // The in-flight flag is cleared for every reply, failed or not.
                if (which == 0) bRce = false; else if (which == 1) bDay = false; else bWeek = false;
                same();
                if (sid.equals(forSid) && r.ok && r.json != null && r.json.length() > 0) {
                    JSONObject old = (which == 0) ? rce : which == 1 ? day : week;
                    // Payloads are compared by their serialized text, so an identical reply is
                    // neither stored again nor triggers a re-push.
                    if (old == null || !old.toString().equals(r.json.toString())) {
                        ch = true;
                        if (which == 0) rce = r.json; else if (which == 1) day = r.json; else week = r.json;
                        keep();
                    }
                }
            }
            // These calls run after the lock is released; EvCtl.again leads back into fill, which
            // takes the class lock again.
            if (r.ok && r.json != null) tellPage(which, r.json);
            g.one(ch);
            if (ch) EvCtl.again();
        }
    }

    private static final class Gather {         // counts outstanding fetches, reports once all are back
        /**
         * open counts the requests still unanswered. started stops a reply that arrives before
         * start from reporting while more requests may still be added; start then reports if all
         * of them had already returned.
         */
        int open = 0; boolean changed = false; boolean started = false; final Done cb;
        Gather(Done c) { cb = c; }
        synchronized void add() { open++; }
        synchronized void start() {
            started = true;
            if (open == 0 && cb != null) cb.done(changed);     // nothing needed fetching
        }
        synchronized void one(boolean ch) {
            if (ch) changed = true;
            open--;
            if (open == 0 && started && cb != null) cb.done(changed);
        }
    }

    // --- build model ----------------------------------------------------------------------------
    /// Absolutise a media ref ("events/x.webp" -> API base + that; absolute URLs pass through).
    static String abs(String u) {
        if (u == null || u.length() == 0) return "";
        // The scheme test ignores case. Any other value is joined to Api.base() as it is.
        if (u.regionMatches(true, 0, "http://", 0, 7) || u.regionMatches(true, 0, "https://", 0, 8)) return u;
        return Api.base() + u;
    }

    private static void items(JSONArray a) throws Exception {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            // Adds an absolute u next to img; items without img get no u.
            if (it != null && it.optString("img", "").length() > 0) it.put("u", abs(it.optString("img", "")));
        }
    }

    /**
     * Deep copy through the JSON text, so the u and me fields added for the model never reach the
     * cached payloads.
     */
    private static JSONObject copy(JSONObject s) throws Exception { return new JSONObject(s.toString()); }

    /// Recharge page model: the /api/rce shape with absolute img URLs added.
    private static JSONObject rechargeCopy() throws Exception {
        JSONObject d = copy(rce);
        JSONArray dy = d.optJSONArray("daily");
        // Items under daily[], tiers[] and week.rewards[] get u; all other fields pass through
        // unchanged.
        if (dy != null) for (int i = 0; i < dy.length(); i++) { JSONObject x = dy.optJSONObject(i); if (x != null) items(x.optJSONArray("items")); }
        JSONArray tiers = d.optJSONArray("tiers");
        if (tiers != null) for (int i = 0; i < tiers.length(); i++) { JSONObject x = tiers.optJSONObject(i); if (x != null) items(x.optJSONArray("items")); }
        JSONObject wk = d.optJSONObject("week");
        if (wk != null) { JSONArray rw = wk.optJSONArray("rewards"); if (rw != null)
            for (int i = 0; i < rw.length(); i++) { JSONObject x = rw.optJSONObject(i); if (x != null) items(x.optJSONArray("items")); } }
        return d;
    }

    /// Gift-star page model: tab object + absolute gift img on list/last, own entries marked.
    private static JSONObject starCopy(JSONObject s) throws Exception {
        JSONObject o = copy(s);
        String me = Api.sid();
        String[] lists = {"list", "last"};
        for (String k : lists) {
            JSONArray a = o.optJSONArray(k);
            if (a == null) continue;
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it == null) continue;
                // Here u is always set, and it is empty when the entry has no img.
                it.put("u", abs(it.optString("img", "")));
                // An entry is marked me when its did equals the session id; with no session,
                // nothing is marked.
                if (me.length() > 0 && me.equals(it.optString("did", ""))) it.put("me", 1);
            }
        }
        o.remove("mine");                 // own gifts go to the "my" card instead
        return o;
    }

    /// "My customized gift" card from the own customized gifts in `mine[]`; falls back to a plain
    /// state when no live/pending one exists.
    private static void myBar(JSONObject o, JSONObject wk) throws Exception {
        JSONArray mine = wk == null ? null : wk.optJSONArray("mine");
        JSONObject live = null, pend = null;
        if (mine != null) for (int i = 0; i < mine.length(); i++) {
            JSONObject g = mine.optJSONObject(i); if (g == null) continue;
            String st = g.optString("status", "");
            // The first live gift and the first pending gift in mine[] are taken, and a live one
            // wins over a pending one.
            if (live == null && "live".equals(st)) live = g;
            if (pend == null && "pending".equals(st)) pend = g;
        }
        JSONObject m = new JSONObject();
        if (live != null) {
            double exp = live.optDouble("exp", 0.0);            // seconds
            // exp is in epoch seconds, and the remaining time is rounded up to whole days and
            // never drops below zero. Example: 1.5 days left gives ceil(1.5) = 2 days, and an
            // expired gift reads 0 days.
            long days = (long)Math.max(0, Math.ceil((exp * 1000 - System.currentTimeMillis()) / 86400000.0));
            m.put("text", "Your gift “" + live.optString("t", "") + "” · " + days + " day" + (days == 1 ? "" : "s") + " left");
            m.put("btn", "Send it").put("a", "send").put("k", live.optString("key", ""));
        } else if (pend != null) {
            m.put("text", "Your gift “" + pend.optString("t", "") + "” is waiting for approval");
            m.put("btn", "Make another").put("a", "make").put("k", "");
        } else {
            m.put("text", "You have no customized gifts yet");
            m.put("btn", "Go to unlock").put("a", "make").put("k", "");
        }
        o.put("my", m);
    }

    /// Server clock skew in seconds: data.now - local now, 0 when the server sent no time.
    private static double offOf(JSONObject d) {
        double sn = d == null ? 0 : d.optDouble("now", 0.0);
        // Example: a server now of 1000.5 s with the local clock at 1000.0 s gives 0.5. A missing
        // or non-positive now gives 0.
        return sn > 0 ? (sn - System.currentTimeMillis() / 1000.0) : 0;
    }

    /// Merge the cached reward data into an open page's model, only for the page it shows.
    static synchronized void fill(JSONObject o) {
        // Only models of an open hub are filled. same runs first, so data from an earlier session
        // is never merged.
        if (o == null || o.optInt("open", 0) != 1) return;
        same();
        try {
            String page = o.optString("page", "recharge");
            if ("gstar".equals(page)) {
                if (day != null) o.put("day", starCopy(day));
                if (week != null) o.put("week", starCopy(week));
                // When week data is present it supplies cfg, the skew and the my card; day is used
                // only when week is absent.
                JSONObject active = week != null ? week : day;
                if (active != null) {
                    if (active.optJSONObject("cfg") != null) o.put("cfg", copy(active.optJSONObject("cfg")));
                    o.put("off", offOf(active));
                    myBar(o, active);
                }
            } else {
                // On the recharge page, the whole rce copy goes under d with its skew in off.
                if (rce != null) { o.put("d", rechargeCopy()); o.put("off", offOf(rce)); }
            }
        } catch (Exception e) {}
    }

    // --- dev ---------------------------------------------------------------------------------------
    /// Test-only: reset the in-memory state (the persisted store is left as is).
    static void unloadForTest() {
        // act and the persisted store are left untouched.
        sp = null; forSid = ""; rce = null; day = null; week = null;
        tRce = 0; tDay = 0; tWeek = 0; bRce = false; bDay = false; bWeek = false;
    }

    /// Drop every cache, in memory and persisted.
    static void reset() {
        rce = null; day = null; week = null;
        // The in-flight flags are not cleared, so a request still running can store its reply
        // after the reset.
        tRce = 0; tDay = 0; tWeek = 0;
        try { if (sp != null) sp.edit().remove("sid").remove("rce").remove("day").remove("week").apply(); } catch (Exception e) {}
        // With forSid empty, the next same call under a non-empty sid counts as a new session and
        // writes the sid back.
        forSid = "";
    }

    // load() force-refreshes the given section (all sections for any other scope).
    static void load(String scope) {
        synchronized (EventsData.class) {
            // Zeroing a timestamp makes the gap test pass, but a section already in flight is
            // still not requested twice. refresh runs here with no callback.
            if ("rce".equals(scope)) tRce = 0;
            else if ("day".equals(scope)) tDay = 0;
            else if ("week".equals(scope)) tWeek = 0;
            else { tRce = 0; tDay = 0; tWeek = 0; }
        }
        refresh(null);
    }

    static void bind(MainActivity m) { act = m; }
}
