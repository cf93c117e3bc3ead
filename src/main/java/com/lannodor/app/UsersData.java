/*
 * Holds the state of one open people list, per-tab counts and per-tab id sets, and turns the open
 * list into JSON for the UI. Opening a list bumps a sequence number, shows any cached rows at
 * once, and sends a request. Its Got reply is accepted only if no other list was opened or closed
 * since. Accepted rows replace the open list and go into a 12-entry LRU cache; for own lists they
 * also feed the counts. Counts and id sets belong to the current Api.sid() and are cleared when it
 * changes. Every change ends by notifying the Refill callback set in init.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// A user list shown in the people sheet: followers, following or visitors,
// either of the current account or of another profile. The avatar of each row
// is picked in tiers:
//   1) uid present  -> "/api/profile/photo/<uid>.jpg?v=1&t=<10-min bucket>"
//   2) by present   -> same photo endpoint keyed by by
//   3) otherwise    -> avatar carried inside the item (av3)
// Levels come from LvKit.
final class UsersData {

    // Freshness window for a cached list restored on recreate.
    static final long TTL = 45_000;
    /**
     * Upper bound on the rows emitted by fill; rows after the 150th stay in users but are never
     * rendered.
     */
    static final int KEEP = 150;

    /**
     * Set by init; every notifying path reads it first and skips the call while it is null.
     */
    private static NativeShell.Refill cb;
    private static String mode = "";      // followers/following/visitors
    private static String myPub = "";     // own id, marks the own row
    private static JSONArray users;       // rows of the open list
    private static String curKey = "";    // mine+mode+target currently visible
    /**
     * True only when a request failed while no rows were available; a failure over cached rows
     * keeps those rows shown.
     */
    private static boolean err;
    /**
     * Generation counter bumped by every open and close. Example: opening followers gives seq 1,
     * then opening following gives seq 2, so the late followers reply carrying 1 is dropped.
     */
    private static int seq;

    /**
     * Keyed like curKey, for example "abc|followers" for another profile or "|followers" for the
     * own list; guarded by its own monitor, not the class lock.
     */
    private static final ListMap CACHE = new ListMap();

    // Counts per tab, valid for the session in cntSid.
    private static final java.util.HashMap<String, Integer> CNT = new java.util.HashMap<>();
    private static String cntSid = "";
    /**
     * Time of the last count refresh; countsTick skips while less than 60 s have passed, and 0
     * forces the next tick to run.
     */
    private static long cntAt;
    // Identity sets per tab, built from the by/uid/id/pub fields of the rows;
    // reset whenever the session changes.
    private static final java.util.HashMap<String, java.util.HashSet<String>> SETS = new java.util.HashMap<>();
    // Own level learned from the server's `me` field (set by me()).
    private static int myLv;

    private UsersData() {}

    static void init(NativeShell.Refill n) { cb = n; }

    // -1 means no count is known yet for that tab/session.
    static synchronized int count(String tab) {
        String sid = Api.sid();
        // A new session id wipes the previous account's counts and id sets before the lookup, so
        // count never returns a number from another session.
        if (!cntSid.equals(sid)) { CNT.clear(); SETS.clear(); cntSid = sid; }
        Integer n = CNT.get(tab);
        return n == null ? -1 : n;
    }

    // Stores the row count of a loaded list and the set of ids of its rows.
    static synchronized void setCount(String tab, JSONArray src) {
        if (src == null) return;
        String sid = Api.sid();
        if (!cntSid.equals(sid)) { CNT.clear(); SETS.clear(); cntSid = sid; }
        CNT.put(tab, src.length());
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.optJSONObject(i);
            if (it == null) continue;
            // A row may identify a user through any of these fields; every non-empty value is
            // added, so one row can contribute several ids.
            String[] keys = { "by", "uid", "id", "pub" };
            for (String k : keys) {
                String v = it.optString(k, "");
                if (v.length() > 0) ids.add(v);
            }
        }
        SETS.put(tab, ids);
    }

    // Membership in a loaded list, null when no set is known for the tab in
    // the current session.
    static synchronized Boolean inList(String tab, String pub) {
        String sid = Api.sid();
        // Unlike count, a session mismatch clears nothing here; it only reports the set as
        // unknown.
        if (!cntSid.equals(sid)) return null;
        java.util.HashSet<String> ids = SETS.get(tab);
        return ids == null ? null : Boolean.valueOf(ids.contains(pub));
    }

    // Counts delivered by the server elsewhere; negative values are ignored.
    static void setCounts(int followers, int following, int visitors) {
        synchronized (UsersData.class) {
            String sid = Api.sid();
            if (!cntSid.equals(sid)) { CNT.clear(); SETS.clear(); cntSid = sid; }
            if (followers >= 0) CNT.put("followers", followers);
            if (following >= 0) CNT.put("following", following);
            if (visitors >= 0) CNT.put("visitors", visitors);
            cntAt = System.currentTimeMillis();
        }
        // The notification is posted to the main looper after the lock is released, so the
        // callback does not run inside this method's lock.
        if (cb != null) new Handler(Looper.getMainLooper()).post(new NotifyCb());
    }

    // Local correction of the following count after a follow/unfollow.
    static void bumpFollowing(int d) {
        synchronized (UsersData.class) {
            String sid = Api.sid();
            if (!cntSid.equals(sid)) { CNT.clear(); SETS.clear(); cntSid = sid; }
            Integer n = CNT.get("following");
            // Only a known count is corrected, and it is clamped at 0: a count of 0 with d = -1
            // stays 0, and an unknown count stays unknown.
            if (n != null) CNT.put("following", Math.max(0, n.intValue() + d));
            // Force the next countsTick to refresh.
            cntAt = 0;
        }
        if (cb != null) new Handler(Looper.getMainLooper()).post(new NotifyCb());
    }

    // Refreshes the three tab counts at most once per 60 seconds.
    static void countsTick() {
        if (!Api.hasSession() || System.currentTimeMillis() - cntAt < 60_000) return;
        // The timestamp is set before the requests go out, so ticks during the next 60 s send no
        // duplicates while replies are pending.
        cntAt = System.currentTimeMillis();
        final String[] tabs = { "followers", "following", "visitors" };
        for (String tab : tabs) {
            // Visitors have their own endpoint; the other tabs pass their name as kind.
            String path = "visitors".equals(tab)
                ? "/api/visit/list" : "/api/follow/list?kind=" + tab;
            Api.get(path, 0, new CntGot(tab));
        }
    }

    // Takes the own id from PeopleCtl and the own level from `me.lv`.
    static synchronized void me(JSONObject r) {
        String p = PeopleCtl.myPub;
        if (p != null && p.length() > 0) myPub = p;
        JSONObject m = r == null ? null : r.optJSONObject("me");
        // A missing or non-positive lv keeps the level learned earlier.
        if (m != null && m.optInt("lv", 0) > 0) myLv = m.optInt("lv", 0);
    }

    // Restore the mine/tab/target snapshot; a fresh cached list is shown
    // without a new request.
    static void restore(String target, String tab) {
        // A null or empty target both select the own list.
        if (target == null || target.length() == 0) openInternal("", tab, true);
        else openInternal(target, tab, true);
    }

    static void open(String mode) { openInternal("", mode, false); }

    // Opens the list of another profile, or the own list when target is empty.
    static void openFor(String target, String mode) {
        if (target == null || target.length() == 0) open(mode);
        else openInternal(target, mode, false);
    }

    private static void openInternal(String target, String mode, boolean fromRestore) {
        boolean mine = target == null || target.length() == 0;
        String key = (mine ? "" : target) + "|" + (mode == null ? "" : mode);
        CachedList hit;
        synchronized (CACHE) { hit = CACHE.get(key); }
        int rid;
        synchronized (UsersData.class) {
            UsersData.mode = mode == null ? "" : mode;
            curKey = key;
            // Cached rows, if any, are shown at once; otherwise users is null and fill reports
            // loading.
            users = hit == null ? null : hit.items;
            err = false;
            rid = ++seq;
        }
        // Only a restore with a cached list younger than TTL skips the network. A list cached 30 s
        // ago is reused as is, while one cached 50 s ago is shown and fetched again.
        if (fromRestore && hit != null && System.currentTimeMillis() - hit.at < TTL) {
            NativeShell.Refill r = cb;
            if (r != null) r.done(true);
            return;
        }
        // The own visitors list uses the visit endpoint; lists of another profile always go
        // through follow/list with the target as id, visitors included.
        String path = mine
            ? ("visitors".equals(mode) ? "/api/visit/list"
                : ("/api/follow/list?kind=" + Api.enc(mode)))
            : ("/api/follow/list?kind=" + Api.enc(mode) + "&id=" + Api.enc(target));
        Api.get(path, mine ? 0 : 2, new Got(rid, mine, key));
        NativeShell.Refill r = cb;
        if (r != null) r.done(true); // loading state or cached rows
    }

    static synchronized void close() {
        // An empty mode makes fill emit nothing.
        mode = ""; curKey = ""; users = null; ++seq; // late responses drop silently
    }

    // Local flip of the follow state and follower count of the matching rows
    // in the open list.
    static synchronized void followed(String id, boolean on) {
        if (users == null || id == null) return;
        for (int i = 0; i < users.length(); i++) {
            JSONObject it = users.optJSONObject(i);
            // Rows are matched on by only, so a row identified just by uid is not updated.
            if (it == null || !id.equals(it.optString("by", ""))) continue;
            // Rows already in the requested state are skipped, so repeated calls do not change the
            // count twice.
            if (it.optBoolean("followed", false) == on) continue;
            try {
                it.put("followed", on);
                int n = it.optInt("followers", 0) + (on ? 1 : -1);
                it.put("followers", Math.max(0, n));
            } catch (Exception ignored) {}
        }
        NativeShell.Refill r = cb;
        if (r != null) r.done(true);
    }

    // Photo endpoint with the time bucket described in the header.
    static String photo(String id, long t) {
        // t is the bucket computed in fill; the URL stays the same within a bucket and changes
        // when the bucket advances.
        return Api.base() + "/api/profile/photo/" + Api.enc(id) + ".jpg?v=1&t=" + t;
    }

    // Response of a list request; dropped when another list was opened since.
    static final class Got implements Api.Callback {
        final int seq; final boolean mine; final String key;
        Got(int s, boolean m, String k) { seq = s; mine = m; key = k; }
        @Override public void done(Api.Result r) {
            synchronized (UsersData.class) {
                if (seq != UsersData.seq) return;
                JSONArray a = r == null || !r.ok || r.json == null ? null
                    : r.json.optJSONArray("users");
                // A failed reply keeps rows already shown, for example cached ones, and sets err
                // only when there is nothing to show.
                if (a == null) { if (users == null) err = true; }
                else {
                    users = a;
                    err = false;
                    // Only own lists update counts and id sets; mode still equals the requested
                    // mode here because seq matched.
                    if (mine) setCount(mode, a);
                    synchronized (CACHE) {
                        CACHE.put(key, new CachedList(a, System.currentTimeMillis()));
                    }
                }
            }
            NativeShell.Refill r2 = cb;
            if (r2 != null) r2.done(true);
        }
    }

    static final class CntGot implements Api.Callback {
        final String tab; CntGot(String t) { tab = t; }
        @Override public void done(Api.Result r) {
            JSONArray a = r == null || !r.ok || r.json == null ? null
                : r.json.optJSONArray("users");
            if (a == null) return;
            // old is read before setCount, so the callback fires only when the count really
            // changed, including a change from unknown (-1) to 0.
            int old = count(tab);
            setCount(tab, a);
            if (old != a.length() && cb != null) cb.done(true);
        }
    }

    static synchronized void fill(JSONObject out) {
        // Nothing is written while no list is open.
        if (out == null || mode.length() == 0) return;
        try {
            JSONObject u = new JSONObject();
            u.put("mode", mode);
            // The order of checks matters: err wins over everything, then null rows mean loading,
            // and an empty array means empty.
            String st = err ? "err"
                : (users == null ? "loading" : (users.length() > 0 ? "ok" : "empty"));
            u.put("st", st);
            JSONArray list = new JSONArray();
            // 10-min time bucket for the photo URLs (see header).
            long t = System.currentTimeMillis() / (10 * 60 * 1000);
            boolean visit = "visitors".equals(mode);
            for (int i = 0; users != null && i < users.length() && i < KEEP; i++) {
                JSONObject it = users.optJSONObject(i);
                if (it == null) continue;
                String by = it.optString("by", "");
                Object uo = it.opt("uid");
                String uid = uo == null ? "" : String.valueOf(uo);
                // A JSON null uid would become the text "null" through String.valueOf and would
                // then be used as an id.
                if ("null".equals(uid)) uid = "";
                // Avatar tiers (see header).
                String av3 = it.optString("av", "");
                // Inline avatars of 30000 characters or more are dropped and treated as absent.
                if (av3.length() >= 30000) av3 = "";
                // With uid "7" and by "x", av uses "7" and av2 uses "x". With only by set, av uses
                // by and av2 is empty.
                String av = uid.length() > 0 ? photo(uid, t)
                    : (by.length() > 0 ? photo(by, t) : av3);
                // Second photo keyed by `by` when it differs from uid.
                String av2 = uid.length() > 0 && by.length() > 0
                    && !by.equals(uid) ? photo(by, t) : "";
                boolean isMe = by.length() > 0 && by.equals(myPub);
                // Visitors: LvKit.byId first, then the row's own lv/level.
                int lv;
                if (visit) {
                    lv = LvKit.byId(it);
                    if (lv == 0) lv = it.optInt("lv", it.optInt("level", 0));
                } else {
                    lv = LvKit.of(it);
                }
                // Own row falls back to the level from the server's `me`.
                if (lv == 0 && isMe) lv = myLv;
                JSONObject o = new JSONObject();
                o.put("by", by);
                o.put("name", it.optString("name", ""));
                o.put("uid", uid);
                o.put("lv", lv);
                o.put("at", it.optLong("at", 0));
                // The repeat count is at least 1, even when the row carries 0 or a negative value.
                o.put("n", Math.max(1, it.optInt("n", 1)));
                o.put("av", av);
                o.put("av2", av2);
                o.put("av3", av3);
                // Default emoji when the row has none.
                o.put("emoji", it.optString("emoji", "").length() > 0
                    ? it.optString("emoji", "") : "🙂");
                o.put("followed", it.optBoolean("followed", false));
                o.put("followers", it.optInt("followers", 0));
                o.put("mine", isMe);
                // The row is copied through its text form, so adding mine for FrameKit leaves the
                // stored row unchanged.
                JSONObject relation = new JSONObject(it.toString());
                relation.put("mine", isMe);
                o.put("fr", FrameKit.of(relation));
                list.put(o);
            }
            u.put("list", list);
            out.put("us", u);
        } catch (Exception ignored) {}
    }

    /**
     * Reads cb when it runs on the main thread, not when it is posted.
     */
    static final class NotifyCb implements Runnable {
        @Override public void run() { if (cb != null) cb.done(true); }
    }

    /**
     * Rows plus the time they were stored; restore compares that time against TTL.
     */
    static final class CachedList {
        final JSONArray items; final long at;
        CachedList(JSONArray i, long a) { items = i; at = a; }
    }

    static final class ListMap extends LinkedHashMap<String, CachedList> {
        /**
         * Access order true makes every get count as a use, so once a 13th key is added the least
         * recently used list is evicted.
         */
        ListMap() { super(16, 0.75f, true); }
        @Override protected boolean removeEldestEntry(Map.Entry<String, CachedList> e) {
            return size() > 12;
        }
    }
}
