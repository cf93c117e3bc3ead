/*
 * Caches, for the signed-in account, the recent notification ids of each kind and the list of
 * mutual-follow users, and saves both to shared preferences so counts and match rows can be shown
 * before any network answer. init loads the cache once. refresh and refreshNotifs send parallel
 * requests whose callbacks feed a Gather, which merges the answers under the class lock, saves any
 * change, hands the raw lists to NtCtl.fresh and then calls the caller's Done. Reads and refreshes
 * first call same(), so switching accounts drops the last account's data. fill then writes counts
 * and match rows into a Messages block, using the per-account seen ids kept by setSeen.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared, locally cached source for the notification data: recent notification ids per kind
 * and the mutual-follow matches. A refresh has a cooldown and never runs twice at once.
 */
final class NotifData {

    private NotifData() {}

    /**
     * The order is load-bearing: index 0..2 is also the slot in Gather.r, and it lines up with
     * NtCtl.NAMES and the pk array in fill.
     */
    static final String[] KINDS = {"comment", "like", "follow"};
    static final long GAP_MS = 20000;        // never refresh more often than every 20s
    /**
     * Cap on the list built by matchesOf; following entries after the cap is reached are not
     * examined.
     */
    static final int KEEP_MATCHES = 150;
    static final int KEEP_IDS = 200;         // ids kept per kind

    /**
     * Stays null until init gets a Context; every read and write checks it, so before init the
     * cache lives only in memory and seen reads come back empty.
     */
    private static SharedPreferences sp;
    /**
     * The account the cached ids and matches belong to, compared with Api.sid() in same().
     */
    private static volatile String forSid = "";
    // recent notification ids per kind, enough to count unread from cached lists
    private static volatile JSONArray matches = null;
    /**
     * Map from kind to a JSONArray of at most KEEP_IDS ids, built in Gather.finish; null means no
     * refresh has produced a list yet.
     */
    private static volatile JSONObject ids = null;
    /**
     * Start time of the last refresh attempt; 0 allows an immediate refresh.
     */
    private static volatile long tried = 0;
    /**
     * True from the start of a refresh until Gather.finish runs, so stale() blocks overlapping
     * refreshes.
     */
    private static volatile boolean busy = false;
    /**
     * Written only by a full refresh: true when the followers or the following answer was missing.
     */
    private static volatile boolean mFail = false;

    static void init(Context ctx) {
        // Only the first call with a non-null context takes effect. The application context keeps
        // the prefs independent of any activity.
        if (sp != null || ctx == null) return;
        sp = ctx.getApplicationContext().getSharedPreferences("lannodor_notif", Context.MODE_PRIVATE);
        forSid = sp.getString("sid", "");
        ids = parseO(sp.getString("ids", ""));
        matches = parseA(sp.getString("ms", ""));
    }

    /**
     * Null, empty or malformed text all give null, so a damaged store reads the same as no cache.
     */
    private static JSONObject parseO(String s) {
        if (s == null || s.length() == 0) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }
    private static JSONArray parseA(String s) {
        if (s == null || s.length() == 0) return null;
        try { return new JSONArray(s); } catch (Exception e) { return null; }
    }

    /** another account signed in? throw away everything that belongs to the last one */
    private static synchronized void same() {
        String cur = Api.sid();
        if (cur.equals(forSid)) return;
        forSid = cur;
        // Clearing tried lets the new account refresh at once, and keep() writes the empty state
        // so a restart does not bring back the last account's lists.
        ids = null; matches = null; tried = 0;
        keep();
    }

    private static void keep() {
        try {
            if (sp == null) return;
            // All three keys go out in one apply(), so sid, ids and matches on disk belong to the
            // same account; a null value is stored as an empty string, which parseO and parseA
            // read back as null.
            sp.edit().putString("sid", forSid)
                    .putString("ids", ids == null ? "" : ids.toString())
                    .putString("ms", matches == null ? "" : matches.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** pure — users found in both lists, skipping my own entry. No server call of its own. */
    static JSONArray matchesOf(JSONArray followers, JSONArray following) throws Exception {
        // Follower "by" values go into a set, then following entries are kept if their by is
        // non-empty, in that set and not flagged mine. Example: followers by a and b, following by
        // b and c, gives one match, b. A null list gives an empty array.
        JSONArray out = new JSONArray();
        if (followers == null || following == null) return out;
        HashSet<String> fl = new HashSet<String>();
        for (int i = 0; i < followers.length(); i++) {
            JSONObject f = followers.optJSONObject(i);
            if (f != null) fl.add(f.optString("by", ""));
        }
        for (int i = 0; i < following.length() && out.length() < KEEP_MATCHES; i++) {
            JSONObject r = following.optJSONObject(i);
            if (r == null) continue;
            String by = r.optString("by", "");
            if (by.length() == 0 || r.optBoolean("mine") || !fl.contains(by)) continue;
            JSONObject o = new JSONObject();
            o.put("by", by);
            o.put("name", r.optString("name", ""));
            // The uid may arrive as a number or a string; it is stored in string form, and as
            // empty when missing.
            o.put("uid", r.opt("uid") == null ? "" : String.valueOf(r.opt("uid")));
            o.put("emoji", r.optString("emoji", ""));
            String av = r.optString("av", "");
            // inline data: photos are not cached; only a URL to fetch is kept
            if (av.startsWith("data:")) av = "";
            o.put("av", av);
            out.put(o);
        }
        return out;
    }

    /**
     * Returns the cached array itself, not a copy; null when none is cached.
     */
    static synchronized JSONArray matchList() { same(); return matches; }
    static boolean matchFailed() { return mFail; }
    static synchronized boolean hasAny() { same(); return ids != null || matches != null; }

    /**
     * changed is true only when the ids or the matches differed from the cache and were stored.
     */
    interface Done { void done(boolean changed); }

    /** cooldown elapsed and not already going */
    static boolean stale() { return !busy && System.currentTimeMillis() - tried > GAP_MS; }

    static void refresh(final Done cb) {
        same();
        // Returns without calling cb when there is no session or the cooldown has not passed, so
        // cb only fires for a refresh that actually started.
        if (!Api.hasSession() || !stale()) return;
        // busy and tried are set together under the class lock, before any request goes out.
        synchronized (NotifData.class) { busy = true; tried = System.currentTimeMillis(); }
        final Gather g = new Gather(cb);
        // count every pending answer before any request goes out, so finish() runs exactly once
        for (int i = 0; i < 5; i++) g.add();
        // Slots 0..2 take the notification lists by kind, slot 3 the followers and slot 4 the
        // following; each One routes its answer into its own slot.
        for (int i = 0; i < KINDS.length; i++) Api.get("/api/notifs?kind=" + KINDS[i], 0, new One(g, i));
        Api.get("/api/follow/list?kind=followers", 0, new One(g, 3));
        Api.get("/api/follow/list?kind=following", 0, new One(g, 4));
    }

    /**
     * The three notification lists only — no followers/following lookup, so the matches
     * are left as they are.
     */
    static void refreshNotifs(final Done cb) {
        same();
        if (!Api.hasSession() || !stale()) return;
        synchronized (NotifData.class) { busy = true; tried = System.currentTimeMillis(); }
        final Gather g = new Gather(cb);
        // With withM false, finish leaves matches and mFail untouched, and slots 3 and 4 stay
        // null.
        g.withM = false;
        for (int i = 0; i < KINDS.length; i++) g.add();
        for (int i = 0; i < KINDS.length; i++) Api.get("/api/notifs?kind=" + KINDS[i], 0, new One(g, i));
    }

    // ── SEEN — newest seen id per kind, stored per account on the device ───────

    /** map {kind: newestSeenId} — empty when the kinds have never been compared */
    static synchronized JSONObject seenAll() {
        try {
            // The key holds the account sid. Missing prefs or bad JSON give a new empty object, so
            // callers always get a non-null map they can edit.
            String s = sp != null ? sp.getString("seen_" + Api.sid(), "") : "";
            return s.length() > 0 ? new JSONObject(s) : new JSONObject();
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * 0 when the kind was never seen, so every positive id counts as unseen.
     */
    static long seenOf(String kind) { return seenAll().optLong(kind, 0); }

    /** only ever moves forward — an old id can never make something that was read show as new again */
    static synchronized void setSeen(String kind, long newest) {
        try {
            JSONObject o = seenAll();
            // Example: with 40 stored, setSeen(kind, 35) returns without writing and setSeen(kind,
            // 52) stores 52.
            if (newest <= o.optLong(kind, 0)) return;
            o.put(kind, newest);
            if (sp != null) sp.edit().putString("seen_" + Api.sid(), o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** carries over a {kind: id} JSON record into the seen store */
    static void seenMigrate(String legacyTs) {
        try {
            JSONObject o = new JSONObject(legacyTs);
            // Each kind goes through setSeen, so migrated ids can only raise the stored value; bad
            // JSON is ignored.
            for (String k : KINDS) if (o.has(k)) setSeen(k, o.optLong(k, 0));
        } catch (Exception ignored) {}
    }

    static synchronized HashSet<String> matchSeen() {
        HashSet<String> s = new HashSet<String>();
        try {
            // Stored as a JSON array of strings under the account's key; missing prefs or bad JSON
            // give an empty set.
            JSONArray a = new JSONArray(sp != null ? sp.getString("mseen_" + Api.sid(), "[]") : "[]");
            for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
        } catch (Exception ignored) {}
        return s;
    }

    /** adds the given matches to the seen set of the current account */
    static synchronized void matchSaw(Collection<String> names) {
        try {
            HashSet<String> s = matchSeen();
            // Nothing is written when every name is already there; otherwise the whole set is
            // rewritten, in HashSet order.
            if (s.containsAll(names)) return;
            s.addAll(names);
            JSONArray a = new JSONArray();
            for (String n : s) a.put(n);
            if (sp != null) sp.edit().putString("mseen_" + Api.sid(), a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** how many in a cached id list are newer than what was seen — needs nothing but the ids */
    static int unseen(JSONArray arr, long seen) {
        // Counts only numeric entries above seen; a null array gives 0. Example: [12, 9, 5] with
        // seen 9 gives 1.
        int n = 0;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            Object v = arr.opt(i);
            if (v instanceof Number && ((Number) v).longValue() > seen) n++;
        }
        return n;
    }

    /** the user's photo URL, falling back to the profile photo endpoint */
    static String photoOf(JSONObject r) {
        String av = r.optString("av", "");
        // An inline data: photo is not used; the fallback path is built from by, and "" is
        // returned when by is empty too.
        if (av.length() > 0 && !av.startsWith("data:")) return av;
        String by = r.optString("by", "");
        return by.length() > 0 ? (Api.base() + "/api/profile/photo/" + Api.enc(by) + ".jpg?v=1") : "";
    }

    /** one match, shaped like a Messages block row */
    static JSONObject row(JSONObject r) throws Exception {
        JSONObject o = new JSONObject();
        // The id gets an "m:" prefix, and unread and when stay 0 and empty since a match has no
        // messages yet; u holds at most one photo URL.
        o.put("id", "m:" + r.optString("by", ""));
        o.put("n", r.optString("name", ""));
        o.put("last", "Say hi 👋");
        o.put("when", "");
        o.put("unread", 0);
        JSONArray u = new JSONArray();
        String av = photoOf(r);
        if (av.length() > 0) u.put(av);
        o.put("u", u);
        o.put("e", r.optString("emoji", ""));
        return o;
    }

    /**
     * Fills the Messages block in place: unread counts from the cached ids, match rows from the
     * cached match list.
     */
    static synchronized void fill(JSONObject ctx) {
        // Edits ctx in place and does nothing without a msg block.
        if (ctx == null) return;
        JSONObject msg = ctx.optJSONObject("msg");
        if (msg == null) return;
        same();
        try {
            // Unread per kind from the cached id lists; skipped unless nok is 0.
            int nok = msg.optInt("nok", 1);
            if (nok == 0 && ids != null) {
                JSONObject nt = msg.optJSONObject("nt");
                if (nt == null) { nt = new JSONObject(); msg.put("nt", nt); }
                JSONObject seenObj = msg.optJSONObject("seen");
                String[] pk = {"comments", "likes", "followers"};
                for (int i = 0; i < 3; i++) {
                    JSONArray arr = ids.optJSONArray(KINDS[i]);
                    if (arr == null) continue;            // never refreshed; keep the last good number
                    if (nt.optInt(pk[i], 0) != 0) continue;   // an existing count wins
                    // The larger of the block's seen id and the device record is used; e.g. block
                    // 30 and device 45 means only ids above 45 count.
                    long s = seenObj != null ? seenObj.optLong(KINDS[i], 0) : 0;
                    // the on-device seen record counts too
                    s = Math.max(s, seenOf(KINDS[i]));
                    nt.put(pk[i], unseen(arr, s));
                }
            }
            // Still loading or failed with no list of its own: show the cached matches.
            String st = msg.optString("st", "");
            JSONArray ms = msg.optJSONArray("ms");
            // Cached matches only replace an empty or missing list while the status is loading or
            // err, and the status then becomes ok so the rows are shown.
            if ((ms == null || ms.length() == 0)
                    && ("loading".equals(st) || "err".equals(st))
                    && matches != null && matches.length() > 0) {
                JSONArray rows = new JSONArray();
                for (int i = 0; i < matches.length(); i++) {
                    JSONObject r = matches.optJSONObject(i);
                    if (r != null) rows.put(row(r));
                }
                msg.put("ms", rows);
                msg.put("st", "ok");
            }
        } catch (Exception ignored) {}
    }

    /** tests: simulate the process dying — prefs survive, statics don't */
    static void unloadForTest() {
        // The prefs content stays, so the next init loads the saved cache again.
        sp = null;
        forSid = ""; ids = null; matches = null; tried = 0; busy = false;
    }

    /** drops the cached ids and matches, in memory and in prefs */
    static void reset() {
        // The seen and mseen records are kept. With forSid empty, the next same() treats any
        // non-empty sid as a new account.
        ids = null; matches = null; tried = 0;
        try { if (sp != null) sp.edit().remove("sid").remove("ids").remove("ms").apply(); }
        catch (Exception ignored) {}
        forSid = "";
    }

    // ── one gather: collects the answers and finishes once the last one is in ──
    private static final class Gather {
        /**
         * One slot per request index; a slot stays null when its request failed or returned no
         * json.
         */
        final JSONObject[] r = new JSONObject[5];
        /**
         * Answers still outstanding; every add() must come before the first request goes out.
         */
        int open = 0;
        boolean withM = true;
        final Done cb;
        Gather(Done cb2) { cb = cb2; }
        synchronized void add() { open++; }
        synchronized void one(int i, Api.Result res) {
            if (res != null && res.ok && res.json != null) r[i] = res.json;
            // The synchronized decrement lets exactly one caller reach 0 and run finish, still
            // holding the Gather lock.
            if (--open == 0) finish();
        }
        private void finish() {
            boolean changed = false;
            synchronized (NotifData.class) {
                try {
                    busy = false;
                    // A copy made through the JSON text, so kinds missing from this refresh keep
                    // their old lists while the kinds that answered are replaced.
                    JSONObject wasIds = ids == null ? new JSONObject() : new JSONObject(ids.toString());
                    boolean got = false;
                    for (int i = 0; i < KINDS.length; i++) {
                        if (r[i] != null && r[i].optJSONArray("items") != null) {
                            JSONArray items = r[i].optJSONArray("items");
                            JSONArray only = new JSONArray();
                            // Only the first KEEP_IDS ids in server order are kept; items without
                            // an id are skipped.
                            for (int j = 0; j < items.length() && only.length() < KEEP_IDS; j++) {
                                JSONObject o = items.optJSONObject(j);
                                if (o != null && o.has("id")) only.put(o.optLong("id"));
                            }
                            wasIds.put(KINDS[i], only);
                            got = true;
                        }
                    }
                    // Compared by JSON text; when no kind answered, ids stays as it was.
                    if (got && (ids == null || !ids.toString().equals(wasIds.toString()))) {
                        ids = wasIds; changed = true;
                    }
                    if (withM) {
                        // Both lists are needed. If one is missing the match list is marked failed
                        // but the old matches stay.
                        mFail = (r[3] == null || r[4] == null);
                    }
                    if (withM && r[3] != null && r[4] != null) {
                        JSONArray m = matchesOf(r[3].optJSONArray("users"), r[4].optJSONArray("users"));
                        if (matches == null || !matches.toString().equals(m.toString())) {
                            matches = m; changed = true;
                        }
                    }
                    if (changed) keep();
                } catch (Exception ignored) {}
            }
            // hand the same notification lists to the alert logic
            try { NtCtl.fresh(r[0], r[1], r[2]); } catch (Exception ignored) {}
            // Called after the class lock is released, on the thread that delivered the last
            // answer.
            if (cb != null) cb.done(changed);
        }
    }

    /**
     * Binds the request index, so answers arriving in any order land in the right slot.
     */
    private static final class One implements Api.Callback {
        final Gather g; final int i;
        One(Gather g, int i) { this.g = g; this.i = i; }
        public void done(Api.Result res) { g.one(i, res); }
    }
}
