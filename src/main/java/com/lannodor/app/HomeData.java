/*
 * Keeps the home lobby model in static fields and keeps it current with a self-rescheduling poll
 * loop. init creates the preferences and posts a Tick on the main looper; each Tick calls pull,
 * which starts up to four asynchronous GETs guarded by busy flags and last-request timestamps.
 * Each Got routes its result to got, which merges the data under the class lock and saves it, then
 * notifies the activity and the Done callback outside the lock. fill later writes this state into
 * a home payload. Most entry points call same first, so any change of session id clears all
 * per-user state before it is read or written.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native model of the home lobby: live rooms, recent rooms, joined set, follow list and banners, polled from the server and merged into the home payload. */
final class HomeData {
    /**
     * Receives done(true) from got whenever a poll result changed the model; the shown code never
     * passes false.
     */
    interface Done { void done(boolean ok); }

    /**
     * Poll intervals in milliseconds; pull uses FOL_MS (15 s) for the follow list and BAN_MS
     * (300000 ms, five minutes) for banners.
     */
    static final long ROOMS_MS = 8000, JOINED_MS = 60_000, FOL_MS = 15_000, BAN_MS = 5 * 60_000;
    /**
     * One week in milliseconds, 604800000; recents older than now minus WEEK are dropped in
     * addRecent and hidden in fill.
     */
    static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    /** Room keys that belong to this user. Persisted per session. Used to strip own rooms from the lists. */
    private static HashSet<String> myKeys = new HashSet<>();

    /** Recently joined rooms, persisted per session. */
    private static JSONArray recents = new JSONArray();

    // ---- per-session state (prefs are keyed by the session id) ----

    private static String forSid = "";

    /**
     * Created once in init; until then save does nothing and same reloads no saved sets.
     */
    private static SharedPreferences prefs;

    /**
     * Replaced wholesale by rooms and never mutated in place, so a reference read under the lock
     * stays one consistent list.
     */
    private static JSONArray live = new JSONArray();        // /api/rooms minus mine, cached in ram

    /**
     * Set by rooms to at least 1 when my room is listed, else 0; fill uses it only when the
     * payload has no nonzero mineCount.
     */
    private static int mineCount = 0;                        // listener count of my own room in /api/rooms

    /**
     * Replaced by joinedOf, edited by setJoined; saved under "jn:<sid>" as a JSON array.
     */
    private static HashSet<String> joined = new HashSet<>();          // keys of joined rooms

    /**
     * Null means not loaded yet, which fill reports as JSON null rather than an empty follow list.
     */
    private static HashSet<String> folUids = null;           // uids of followed users (null = not loaded yet)

    private static JSONArray folUsers = new JSONArray();     // followed users from /api/follow/list

    /**
     * Overrides from taps; folOf clears them all as soon as a fetched list differs from the last
     * one.
     */
    private static final HashMap<String, Boolean> folNow = new HashMap<>();  // optimistic follow flips

    /**
     * Not scoped to a session: saved under the plain key "ban" and not cleared by same.
     */
    private static JSONArray banners = null;                 // banner slides

    /**
     * Start time of the last request of each kind; 0 makes the next pull fetch that kind.
     */
    private static long roomsAt = 0, joinedAt = 0, folAt = 0, banAt = 0;

    /**
     * Set when a request starts and cleared in got, so at most one request of each kind is in
     * flight.
     */
    private static boolean roomsBusy = false, joinedBusy = false, folBusy = false, banBusy = false;

    /**
     * Filled by me from the init payload; isMine and fill use them to recognise my own rooms.
     */
    private static String meId = "", dev = "", rid = "";

    /**
     * The follow list is only fetched while this is true.
     */
    private static boolean acct = false;

    private static Done callback = null;

    private static MainActivity act = null;

    private static Handler handler = null;

    private static Tick tick = null;

    /**
     * Only static members; never instantiated.
     */
    private HomeData() {}

    /** Follow state for a user: optimistic override first, then the last fetched list. Empty uid is never followed. */
    static synchronized boolean iFollow(String uid) {
        // The optimistic flip wins; otherwise the uid is matched against each fetched user's "by"
        // field, so a list [{by:"7"}] makes iFollow("7") true.
        if (uid == null || uid.length() == 0) return false;
        Boolean o = folNow.get(uid);
        if (o != null) return o;
        for (int i = 0; i < folUsers.length(); i++) {
            JSONObject fu = folUsers.optJSONObject(i);
            if (fu != null && uid.equals(fu.optString("by", ""))) return true;
        }
        return false;
    }

    /** Optimistic flip from a tap; the next follow list refetch reconciles it. */
    static synchronized void setFollow(String uid, boolean on) {
        // Stays in force until folOf sees a changed list and clears all flips.
        folNow.put(uid, on);
    }

    /** Makes the next pull round refetch the follow list. */
    static void invalidateFollow() { folAt = 0; }

    /** Room id for mine-checks and the joined set: server device id, else the app device id. */
    static String myRid() { return rid.length() > 0 ? rid : Api.did(); }

    static String myId() { return meId; }

    /**
     * Later calls only swap the activity; the prefs null check makes loading and the Tick start
     * happen once per process.
     */
    static void init(MainActivity a) {
        if (a == null) return;
        act = a;
        if (prefs == null) {
            prefs = a.getApplicationContext().getSharedPreferences("lannodor_home", Context.MODE_PRIVATE);
            // Cached banners are loaded so fill has slides before the first network reply.
            JSONArray b = parseA(prefs.getString("ban", ""));
            if (b != null) banners = b;
            handler = new Handler(Looper.getMainLooper());
            // Tick reposts itself, so this single post starts the endless loop.
            handler.postDelayed(tick = new Tick(), 800);   // first pull shortly after start
        }
    }

    /**
     * Holds one callback; a new one replaces the previous.
     */
    static void onDone(Done d) { callback = d; }

    /**
     * Returns null for empty or malformed text, so callers keep their current defaults.
     */
    private static JSONArray parseA(String s) {
        if (s == null || s.length() == 0) return null;
        try { return new JSONArray(s); } catch (Exception e) { return null; }
    }

    /** Session scoping: when the session id changes, all per-user state is reset and that session's saved sets are reloaded, so two accounts never mix. */
    private static void same() {
        // forSid starts as "", so an empty session id on the first call leaves everything as it
        // is.
        String sid = Api.sid();
        if (sid.equals(forSid)) return;
        forSid = sid;
        live = new JSONArray();
        mineCount = 0;
        folUids = null;
        folUsers = new JSONArray();
        joined = new HashSet<>();
        myKeys = new HashSet<>();
        recents = new JSONArray();
        // banAt is left alone because banners are shared by all sessions.
        roomsAt = 0; joinedAt = 0; folAt = 0;   // a new user refreshes everything once
        // With no session id, nothing is reloaded and the sets stay empty.
        if (prefs != null && sid.length() != 0) {
            JSONArray r = parseA(prefs.getString("rec:" + sid, ""));
            if (r != null) recents = r;
            JSONArray jn = parseA(prefs.getString("jn:" + sid, ""));
            if (jn != null) for (int i = 0; i < jn.length(); i++) joined.add(jn.optString(i, ""));
            JSONArray mk = parseA(prefs.getString("mk:" + sid, ""));
            if (mk != null) for (int i = 0; i < mk.length(); i++) myKeys.add(mk.optString(i, ""));
        }
    }

    /**
     * Writes under "<slot>:<sid>", e.g. "rec:abc"; skipped without a session, and write errors are
     * swallowed.
     */
    private static void save(String slot, JSONArray a) {
        try {
            if (prefs != null && forSid.length() > 0)
                prefs.edit().putString(slot + ":" + forSid, a.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * HashSet order is unspecified, so the array order can differ between calls for the same set.
     */
    private static JSONArray arr(HashSet<String> s) {
        JSONArray a = new JSONArray();
        for (String x : s) a.put(x);
        return a;
    }

    /** Reads my ids and own room keys from a home/init payload; own rooms are dropped from the recent list. */
    static synchronized void me(JSONObject o) {
        // Null payload is ignored; otherwise the session is checked before any state is touched.
        if (o == null) return;
        same();
        acct = o.optBoolean("acct", false);
        JSONObject me = o.optJSONObject("me");
        // A numeric id is turned into a string; a payload without "me" keeps the previous meId.
        if (me != null) meId = me.opt("id") == null ? "" : String.valueOf(me.opt("id"));
        // Missing fields keep the previous dev and rid.
        dev = o.optString("dev", dev);
        rid = o.optString("did", rid);
        JSONObject hm = o.optJSONObject("home");
        boolean dirty = false;
        JSONArray mk = hm == null ? null : hm.optJSONArray("mk");
        for (int i = 0; mk != null && i < mk.length(); i++) {
            String k = mk.optString(i, "");
            // add returns true only for a new non-empty key, so repeated keys cause no save.
            if (k.length() > 0 && myKeys.add(k)) dirty = true;
        }
        if (dirty) {
            save("mk", arr(myKeys));
            // A newly known key may match entries already in the recent list, so they are purged.
            dropMine();
        }

        // Seed the recent rooms from the server when none are stored locally.
        JSONArray rc = hm == null ? null : hm.optJSONArray("rc");
        // Seeding happens only after init, only when no recents are stored, and takes at most 100
        // non-own entries in server order.
        if (rc != null && act != null && recents.length() == 0 && rc.length() > 0) {
            JSONArray n = new JSONArray();
            for (int i = 0; i < rc.length() && n.length() < 100; i++) {
                JSONObject po = rc.optJSONObject(i);
                if (po != null && !isMine(po)) n.put(po);
            }
            recents = n;
            save("rec", n);
        }
    }

    /** Registers a key as one of my rooms. Own keys only grow, are persisted, and matching recents are dropped. */
    static synchronized void ownRoom(String key) {
        // Empty or null keys are ignored.
        if (key == null || key.length() == 0) return;
        same();
        // Keys are never removed here; only a session change clears them.
        if (myKeys.add(key)) {
            save("mk", arr(myKeys));
            dropMine();
        }
    }

    /** My room by key / hid / linked account id / app device id. */
    static boolean isMine(JSONObject r) {
        // The main room is never mine; a server "mine" flag decides at once.
        if (r == null || r.optBoolean("main", false)) return false;
        if (r.optBoolean("mine", false)) return true;
        // A copy, so the ids added below never leak into myKeys or get saved.
        HashSet<String> mine = new HashSet<>(myKeys);
        String sid = Api.sid();
        if (meId.length() > 0) mine.add(meId);
        if (dev.length() > 0) { mine.add(dev); mine.add("u-" + dev); }
        if (sid.length() > 0) { mine.add(sid); mine.add("u-" + sid); }
        // exact match, or a value containing one of my keys of at least 16 chars
        String[] ks = {"id", "room", "uid", "did", "sid", "userid", "hid", "pub"};
        for (String k : ks) {
            Object v = r.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v);
            if (s.length() == 0) continue;
            if (mine.contains(s)) return true;
            // Substring matching applies only to ids of 16+ chars, e.g. dev "0123456789abcdef"
            // matches a uid "u-0123456789abcdef"; shorter ids must match exactly.
            for (String x : mine) if (x.length() >= 16 && s.contains(x)) return true;
        }
        return false;
    }

    /**
     * Saves only when at least one entry was removed.
     */
    private static void dropMine() {
        JSONArray n = new JSONArray();
        for (int i = 0; i < recents.length(); i++) {
            JSONObject r = recents.optJSONObject(i);
            if (r != null && !isMine(r)) n.put(r);
        }
        if (n.length() != recents.length()) {
            recents = n;
            save("rec", n);
        }
    }

    /** Identity key of a room: "main", else room, else id, else name. */
    static String rk(JSONObject r) {
        // Example: {room:"", id:42} gives "42"; a room with none of these gives "", which callers
        // treat as unusable.
        if (r.optBoolean("main", false)) return "main";
        String k = r.optString("room", "");
        if (k.length() == 0) k = r.optString("id", "");
        if (k.length() == 0) k = r.optString("name", "");
        return k;
    }

    /**
     * Matches the key against either id or room; the key must not be null.
     */
    static synchronized JSONObject findLive(String key) {
        for (int i = 0; live != null && i < live.length(); i++) {
            JSONObject r = live.optJSONObject(i);
            if (r != null && (key.equals(r.optString("id", "")) || key.equals(r.optString("room", "")))) return r;
        }
        return null;
    }

    /** Puts a normalized copy of a just joined room at the head of the recent list, dropping its older copy and entries older than a week. Own rooms are never recent. */
    static synchronized void addRecent(String json) {
        JSONObject r;
        // Malformed JSON is ignored.
        try { r = new JSONObject(json); } catch (Exception e) { return; }
        same();
        if (isMine(r)) return;
        String key = rk(r);
        // Rooms with no identity key cannot be deduplicated and are skipped.
        if (key.length() == 0) return;
        try {
            long now = System.currentTimeMillis();
            long old = now - WEEK;
            JSONObject fresh = new JSONObject();
            fresh.put("main", r.optBoolean("main", false));
            // Only these fields are kept; lv falls back to "level" and cc to "country".
            fresh.put("id", r.opt("id") == null ? "" : r.opt("id"));
            fresh.put("uid", r.opt("uid") == null ? "" : String.valueOf(r.opt("uid")));
            if (r.has("hid")) fresh.put("hid", r.opt("hid"));
            fresh.put("room", r.optString("room", ""));
            fresh.put("name", r.optString("name", "Room"));
            fresh.put("emoji", r.optString("emoji", "\uD83D\uDE42"));
            if (r.has("ph")) fresh.put("ph", r.opt("ph"));
            fresh.put("rph", r.opt("rph") == null ? 0 : r.opt("rph"));
            fresh.put("lv", r.optInt("lv", r.optInt("level", 0)));
            fresh.put("cc", r.optString("cc", r.optString("country", "")));
            // The join time drives the week cutoff for this entry later.
            fresh.put("at", now);
            JSONArray n = new JSONArray();
            n.put(fresh);
            // The cap of 100 includes the fresh entry, so at most 99 older entries follow it,
            // newest first.
            for (int i = 0; i < recents.length() && n.length() < 100; i++) {
                JSONObject p = recents.optJSONObject(i);
                // Older copies of the same room are dropped, so each key appears once.
                if (p == null || rk(p).equals(key)) continue;
                // Entries with no "at" count as 0 and are dropped here, though fill still shows
                // them.
                if (p.optLong("at", 0) < old) continue;
                n.put(p);
            }
            recents = n;
            save("rec", n);
        } catch (Exception e) {}
    }

    private static boolean onHome() {
        // Any failure while asking the shell counts as not shown.
        try { return act != null && act.shell != null && act.shell.homeShown(); }
        catch (Throwable t) { return false; }
    }

    static synchronized void pull(boolean force) {
        same();
        // Nothing is requested without a session and a base URL.
        if (!Api.hasSession() || Api.base().length() == 0) return;
        long now = System.currentTimeMillis();
        boolean home = onHome();                // rooms, joined and follow load only while home is shown
        // Rooms load on force, on the first pull, or every 10 s while the list is empty; once a
        // non-empty list exists, only a forced pull refetches it.
        if (home && !roomsBusy && (force || roomsAt == 0
                || (live.length() == 0 && now - roomsAt >= 10000))) {
            roomsBusy = true;
            roomsAt = now;
            Api.get("/api/rooms", 2, 10000, new Got(0));
        }
        // Needs a room id; after one success it refetches only on force, or after a failure resets
        // joinedAt.
        if (home && !joinedBusy && rid.length() > 0 && (force || joinedAt == 0)) {
            joinedBusy = true;
            joinedAt = now;
            Api.get("/api/rs/joined?rid=" + Api.enc(rid), 1, new Got(1));
        }
        // Needs an account; refetched every FOL_MS, or sooner after invalidateFollow or a failure.
        if (home && acct && !folBusy && (force || folAt == 0 || now - folAt >= FOL_MS)) {
            folBusy = true;
            folAt = now;
            Api.get("/api/follow/list?kind=following", 0, new Got(2));
        }
        // Banners are polled whether or not home is shown.
        if (!banBusy && now - banAt >= BAN_MS) {
            banBusy = true;
            banAt = now;
            Api.get("/api/banners", 2, new Got(3));
        }
    }

    /**
     * State changes happen under the class lock; activity calls and the Done callback run after it
     * is released.
     */
    static void got(int kind, Api.Result r) {
        boolean changed;
        synchronized (HomeData.class) {
            changed = false;
            try {
                if (kind == 0) {
                    roomsBusy = false;
                    // A failure inside rooms throws and is swallowed below; roomsBusy is already
                    // cleared, and roomsAt stays set.
                    if (r.ok) changed = rooms(r);
                } else if (kind == 1) {
                    joinedBusy = false;
                    if (r.ok && !r.stale && r.json != null) changed = joinedOf(r.json.optJSONArray("rooms"));
                    else if (!r.ok) joinedAt = 0;
                } else if (kind == 2) {
                    folBusy = false;
                    if (r.ok && !r.stale && r.json != null) changed = folOf(r.json.optJSONArray("users"));
                    else folAt = 0;
                } else if (kind == 3) {
                    banBusy = false;
                    // On failure banAt is set so that now minus banAt is 270000 ms, which makes
                    // banners due again after 30 s instead of five minutes.
                    if (r.ok && r.json != null) changed = banOf(r.json.optJSONArray("banners"));
                    else if (!r.ok) banAt = System.currentTimeMillis() - (BAN_MS - 30_000);  // retry sooner
                }
            } catch (Exception e) {}
        }

        // The raw room reply goes to the activity only if it is at most 1048576 characters long.
        if (kind == 0 && r.ok && act != null && r.text.length() <= 1048576) act.homeTell(r.text);

        if (kind == 0 && r.ok) {
            JSONArray snapshot;
            synchronized (HomeData.class) {
                // Only the reference is taken under the lock; warming works on that list.
                snapshot = live;
            }
            RoomNet.warm(snapshot);
        }
        if (kind == 1 && changed && act != null) {
            String joinedJson;
            synchronized (HomeData.class) {
                // The set is serialized under the lock so a concurrent setJoined cannot change it
                // mid-iteration.
                joinedJson = arr(joined).toString();
            }
            act.homeJoinedPush(joinedJson);
        }
        if (changed) {
            // The callback is read once so a concurrent onDone cannot swap it between check and
            // call.
            Done d = callback;
            if (d != null) d.done(true);
        }
    }

    private static boolean rooms(Api.Result r) throws Exception {
        // Accepts either a top-level array or an object with a "rooms" array.
        JSONArray raw = r.arr != null ? r.arr : (r.json == null ? null : r.json.optJSONArray("rooms"));
        if (raw == null) return false;
        JSONArray n = new JSONArray();
        int mine = 0;
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.optJSONObject(i);
            if (item == null) continue;
            // My own room is removed from the list and only its listener count is kept, at least
            // 1.
            if (isMine(item)) mine = Math.max(1, item.optInt("count", 1));
            else n.put(item);
        }

        // Comparing serialized text catches any field change, not only new or removed rooms.
        boolean changed = mine != mineCount || !n.toString().equals(live.toString());
        mineCount = mine;
        live = n;
        // copy fresh photo versions of live rooms into their recent entries
        boolean recentChanged = false;
        // Copies newer photo versions from live rooms into matching recents, e.g. live ph 5
        // replaces a stored ph 3.
        for (int i = 0; i < n.length(); i++) {
            JSONObject lr = n.optJSONObject(i);
            if (lr == null || !lr.has("ph")) continue;
            String key = rk(lr);
            for (int j = 0; j < recents.length(); j++) {
                JSONObject rr = recents.optJSONObject(j);
                if (rr == null || !rk(rr).equals(key)) continue;
                if (!String.valueOf(lr.opt("ph")).equals(String.valueOf(rr.opt("ph")))) {
                    rr.put("ph", lr.opt("ph"));
                    recentChanged = true;
                }
            }
        }
        // Updated recents are saved and reported as a change even when the live list itself is
        // unchanged.
        if (recentChanged) {
            save("rec", recents);
            return true;
        }
        return changed;
    }

    private static boolean joinedOf(JSONArray a) {
        if (a == null) return false;
        HashSet<String> n = new HashSet<>();
        // Elements are turned into strings, so the number 5 and the string "5" give the same key.
        for (int i = 0; i < a.length(); i++) n.add(String.valueOf(a.opt(i)));
        // An unchanged set returns early with no save and no re-render.
        if (n.equals(joined)) return false;  // steady state: no saves, no re-renders
        joined = n;
        save("jn", arr(n));
        return true;
    }

    /** Local joined state; updated immediately on open/leave, confirmed by the server poll. */
    static synchronized boolean isJoined(String rid) {
        same();
        return rid != null && joined.contains(rid);
    }

    static synchronized void setJoined(String rid, boolean on) {
        same();
        if (rid == null || rid.length() == 0) return;
        boolean changed = on ? joined.add(rid) : joined.remove(rid);
        if (changed) save("jn", arr(joined));
    }

    private static boolean folOf(JSONArray a) {
        if (a == null) return false;
        HashSet<String> n = new HashSet<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject u = a.optJSONObject(i);
            if (u == null) continue;
            Object v = u.opt("uid");
            if (v != null && v != JSONObject.NULL && String.valueOf(v).length() > 0) n.add(String.valueOf(v));
        }
        // Counts as unchanged only when a list was loaded before, the uid set is equal and the raw
        // JSON is identical.
        boolean same = folUids != null && n.equals(folUids) && a.toString().equals(folUsers.toString());
        folUsers = a;
        synchronized (HomeData.class) {
            // a changed list replaces the optimistic flips
            if (!same) folNow.clear();
        }

        if (same) return false;

        folUids = n;
        return true;
    }

    private static boolean banOf(JSONArray a) throws Exception {
        if (a == null) return false;
        JSONArray n = new JSONArray();
        String base = Api.base();
        for (int i = 0; i < a.length(); i++) {
            JSONObject b = a.optJSONObject(i);
            if (b == null) continue;
            String img = b.optString("img", "");
            JSONObject o = new JSONObject();
            // A relative image path gets the base URL prepended, e.g. "/b/1.jpg" becomes base +
            // "/b/1.jpg"; http and https URLs are kept.
            o.put("img", img.matches("(?i)^https?:.*") ? img : base + img);
            o.put("target", b.optString("target", "none"));
            n.put(o);
        }
        // Identical slides cause no save and no change report.
        if (banners != null && n.toString().equals(banners.toString())) return false;
        banners = n;
        // Saving errors, including prefs not yet created, are swallowed.
        try { prefs.edit().putString("ban", n.toString()).apply(); } catch (Exception e) {}
        return true;
    }

    static boolean jn(JSONObject r) {
        String k = r.optString("room", "");
        // Falls back to the id as a string; a missing id gives "null", which matches no normal
        // key.
        if (k.length() == 0) k = String.valueOf(r.opt("id"));
        return joined.contains(k);
    }

    /** Photo URLs for a room card: support room photo, room photo (u-<16hex> rooms), then host profile photos; at most 4. */
    static JSONArray photos(JSONObject r) {
        JSONArray u = new JSONArray();
        String base = Api.base();
        Object pvv = r.opt("ph");
        // An empty, "0" or "false" photo version falls back to the "pv" field.
        if (pvv == null || "".equals(String.valueOf(pvv)) || "0".equals(String.valueOf(pvv))
                || "false".equals(String.valueOf(pvv))) pvv = r.opt("pv");
        // With no usable version, 1 is used in the cache-busting query.
        Object pv = pvv != null && !"".equals(String.valueOf(pvv)) ? pvv : 1;
        String uid = null;
        for (String c : new String[] { r.optString("room", ""), String.valueOf(r.opt("id")) }) {
            // A room photo applies only to room or id values of the form "u-" plus 16 lowercase
            // hex digits.
            if (c != null && c.matches("^u-[0-9a-f]{16}$")) { uid = c; break; }
        }
        HashSet<String> seen = new HashSet<>();
        // The support photo is added for id, room or rid "101", an official_support flag of 1, or
        // a matching name.
        if ("101".equals(String.valueOf(r.opt("id"))) || "101".equals(r.optString("room", ""))
                || "101".equals(r.optString("rid", "")) || r.optInt("official_support", 0) == 1
                || "Lannodor Support Room".equalsIgnoreCase(r.optString("name", ""))) {
            String support = NSupport101Bar.roomPhoto();
            if (support.length() == 0 && base.length() > 0)
                support = base + "/api/support101/photo.jpg?v=" + (System.currentTimeMillis() / 600000);
            if (support.length() > 0 && seen.add(support)) u.put(support);
        }
        if (uid != null) {
            Object rph = r.opt("rph");
            // A nonzero room photo version rph is preferred over the profile version.
            String roomUrl = base + "/api/rooms/photo/" + uid + ".jpg?v="
                    + (rph != null && !"0".equals(String.valueOf(rph)) && !"".equals(String.valueOf(rph))
                        ? String.valueOf(rph) : String.valueOf(pv));
            if (seen.add(roomUrl)) u.put(roomUrl);
        }
        // Each identifying field gives a profile photo URL; placeholder values are skipped, and
        // seen removes duplicate URLs.
        for (String k : new String[] { "uid", "id", "hid", "room" }) {
            Object v = r.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v).trim();
            if (s.length() == 0 || s.equals("Live") || s.equals("—") || s.equals("null")) continue;
            String url = base + "/api/profile/photo/" + Api.enc(s) + ".jpg?v=" + pv;
            if (seen.add(url)) u.put(url);
        }
        JSONArray a = new JSONArray();
        // At most four URLs are kept, in the order support, room photo, then profile photos.
        for (int i = 0; i < u.length() && i < 4; i++) a.put(u.opt(i));
        return a;
    }

    /**
     * Builds the card object for one room; main rooms are never marked joined and get no photo
     * URLs.
     */
    static JSONObject rm(JSONObject r) throws Exception {
        JSONObject o = new JSONObject();
        boolean main = r.optBoolean("main", false);
        o.put("id", r.opt("id") == null ? "" : r.opt("id"));
        o.put("room", r.optString("room", ""));
        o.put("name", r.optString("name", "Room"));
        o.put("emoji", r.optString("emoji", ""));
        if (r.has("ph")) o.put("ph", r.opt("ph"));
        if (r.has("rph")) o.put("rph", r.opt("rph"));   // room photo version
        o.put("uid", r.opt("uid") == null ? "" : String.valueOf(r.opt("uid")));
        if (r.has("hid")) o.put("hid", r.opt("hid"));
        o.put("main", main);
        o.put("count", r.optInt("count", 0));
        o.put("locked", r.optBoolean("locked", false));
        o.put("off", r.optBoolean("off", false));
        o.put("joined", !main && jn(r));
        o.put("lv", r.optInt("lv", r.optInt("level", 0)));
        o.put("cc", r.optString("cc", r.optString("country", "")));
        o.put("ann", r.optString("ann", r.optString("announcement", "")));
        o.put("u", main ? new JSONArray() : photos(r));
        return o;
    }

    /** True if any of these ids names an open, non-main live room. */
    static synchronized boolean liveOf(List<String> ids) {
        for (int i = 0; i < live.length(); i++) {
            JSONObject r = live.optJSONObject(i);
            // Main and closed rooms never count as live.
            if (r == null || r.optBoolean("main", false) || r.optBoolean("off", false)) continue;
            String[] ks = {"id", "room", "hid"};
            for (String k : ks) {
                Object v = r.opt(k);
                // Values are compared as strings, so a numeric id 12 matches "12".
                if (v != null && ids.contains(String.valueOf(v))) return true;
            }
        }
        return false;
    }

    private static JSONObject liveOf(String key) {
        for (int i = 0; i < live.length(); i++) {
            JSONObject r = live.optJSONObject(i);
            // Looks up by rk, the same key that recents use.
            if (r != null && rk(r).equals(key)) return r;
        }
        return null;
    }

    /** Merges the native home state into a home payload in place: popular and recent rooms, follow list (JSON null while not loaded), banners and own-room data. */
    static synchronized void fill(JSONObject home) {
        // Null payloads are ignored; any failure below leaves the payload partly filled.
        if (home == null) return;
        same();
        try {
            JSONObject h = home.optJSONObject("home");
            // A missing "home" object is created so the sections below always have a target.
            if (h == null) { h = new JSONObject(); home.put("home", h); }
            // joined rooms first, then the rest, each in server order
            JSONArray pop = new JSONArray();
            JSONArray plain = new JSONArray();
            // Joined rooms come first, then the rest, each keeping server order.
            for (int i = 0; i < live.length(); i++) {
                JSONObject r = live.optJSONObject(i);
                if (r == null) continue;
                if (jn(r)) pop.put(rm(r));
                else plain.put(rm(r));
            }
            for (int i = 0; i < plain.length(); i++) pop.put(plain.opt(i));
            h.put("popular", pop);
            long now = System.currentTimeMillis();
            long old = now - WEEK;
            JSONArray recent = new JSONArray();
            for (int i = 0; i < recents.length(); i++) {
                JSONObject rr = recents.optJSONObject(i);
                if (rr == null || isMine(rr)) continue;
                // Entries without "at" are kept here, unlike in addRecent.
                if (rr.optLong("at", 0) > 0 && rr.optLong("at", 0) < old) continue;
                // Copied through its text so the live merge never changes the stored recent entry.
                JSONObject item = new JSONObject(rr.toString());
                JSONObject lv = liveOf(rk(rr));
                // Every live field overrides the stored one, so count, name and photo are current.
                if (lv != null) {
                    Iterator<String> it = lv.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        item.put(k, lv.opt(k));
                    }
                } else {
                    // A recent room that is not live is shown closed with no listeners.
                    item.put("off", true);
                    item.put("count", 0);
                }
                recent.put(rm(item));
            }
            h.put("recent", recent);

            if (folUids == null) {
                // JSON null tells the page the follow list is not loaded yet, which differs from
                // an empty list.
                h.put("follow", JSONObject.NULL);
            } else {
                JSONArray fol = new JSONArray();
                String base = Api.base();
                for (int i = 0; i < folUsers.length(); i++) {
                    JSONObject fu = folUsers.optJSONObject(i);
                    if (fu == null) continue;
                    boolean onMic = fu.optBoolean("on_mic", false);
                    boolean room = onMic || fu.optBoolean("in_room", false);
                    boolean online = fu.optBoolean("online", false);
                    // Followed users who are neither online nor in a room are left out.
                    if (!room && !online) continue;
                    String liveRid = fu.optString("live_room", "");
                    String uid = fu.opt("uid") == null ? "" : String.valueOf(fu.opt("uid"));
                    String by = fu.optString("by", "");
                    JSONObject o = new JSONObject();
                    o.put("followUser", true);
                    o.put("onMic", onMic);
                    o.put("name", fu.optString("name", "User"));
                    o.put("emoji", fu.optString("emoji", ""));
                    o.put("uid", uid);
                    o.put("fby", by);
                    o.put("seat", fu.optInt("seat", 0));
                    o.put("bio", fu.optString("bio", ""));
                    o.put("roomName", fu.optString("live_room_name", ""));
                    JSONArray u = new JSONArray();
                    // The photo uid falls back to the "by" field when uid is empty.
                    String photoUid = uid.length() > 0 ? uid : by;
                    if (base.length() > 0 && photoUid.length() > 0)
                        u.put(base + "/api/profile/photo/" + Api.enc(photoUid) + ".jpg");
                    o.put("u", u);
                    if (liveRid.length() > 0) {
                        // The live room counts as mine by stored key or by the "u-" forms of dev
                        // and session id.
                        boolean mine = myKeys.contains(liveRid)
                            || (dev.length() > 0 && ("u-" + dev).equals(liveRid))
                            || (Api.sid().length() > 0 && ("u-" + Api.sid()).equals(liveRid));
                        JSONObject jr = null;
                        JSONObject lr = liveOf(liveRid);
                        // A live room gives a full card and an "In: " label; my own room gives a
                        // minimal "My Room" card; otherwise a card is built from the follow entry.
                        if (lr != null) { jr = rm(lr); String rn = lr.optString("name", ""); if (rn.length() > 0) o.put("roomName", "In: " + rn); }
                        else if (mine) { o.put("roomName", "In your room"); jr = new JSONObject(); jr.put("id", liveRid); jr.put("room", liveRid); jr.put("name", "My Room"); jr.put("main", "main".equals(liveRid)); }
                        else {
                            jr = new JSONObject();
                            jr.put("id", liveRid);
                            jr.put("room", liveRid);
                            String rn = fu.optString("live_room_name", "");
                            jr.put("name", rn.length() > 0 ? rn : "Live Room");
                            jr.put("main", "main".equals(liveRid));
                        }
                        // Joining data travels as a JSON string, not a nested object.
                        o.put("joinJson", jr.toString());
                    } else o.put("roomName", "Online");
                    fol.put(o);
                }
                h.put("follow", fol);
                // Counts all followed users, including those left out of the list above.
                h.put("folCount", folUsers.length());
            }
            h.put("banners", banners == null ? new JSONArray() : banners);

            // Own-room header: native profile values first, falling back to /api/home; empty values never overwrite.
            if (h.optInt("mineCount", 0) == 0) h.put("mineCount", mineCount);
            // Own-room values: RoomMeta's name wins over the payload name, and blank values never
            // overwrite.
            JSONObject me = home.optJSONObject("me");
            String mineName = RoomMeta.name();
            if (mineName == null || mineName.trim().length() == 0)
                mineName = me == null ? "" : me.optString("name", "");
            if (mineName != null && mineName.trim().length() > 0) h.put("mineName", mineName.trim());
            String mineCc = me == null ? "" : me.optString("country", "");
            if (mineCc.length() > 0) h.put("mineCc", mineCc);
            String mineEmoji = me == null ? "" : me.optString("emoji", "");
            if (mineEmoji.length() > 0 && h.optString("mineEmoji", "").length() == 0)
                h.put("mineEmoji", mineEmoji);

            // A known wallet balance decides the level; otherwise keep /api/home's value.
            int mineLv = WalletData.hasBalance() ? LevelData.lvFromXp(WalletData.xp())
                : (me == null ? 0 : me.optInt("lv", 0));
            // A known wallet balance gives the level from its XP; a level of 0 is never written.
            if (mineLv > 0) h.put("mineLv", mineLv);
            String mineAnn = RoomMeta.ann();
            if (mineAnn != null && mineAnn.trim().length() > 0) h.put("mineAnn", mineAnn.trim());
            JSONArray softPhotos = h.optJSONArray("minePhs");
            // Own-room photo URLs are built only when the payload has none.
            if (softPhotos == null || softPhotos.length() == 0) {
                JSONArray phs = new JSONArray();
                String base = Api.base();
                if (base.length() > 0) {
                    // The current room counts only when RoomSend reports it as mine.
                    String currentUid = RoomSend.own() ? RoomSend.room() : "";
                    String claimedRid = rid;
                    HashSet<String> seen = new HashSet<>();
                    for (String candidate : new String[] { currentUid, claimedRid }) {
                        if (candidate == null || candidate.length() == 0) continue;
                        String url = base + "/api/rooms/photo/" + Api.enc(candidate) + ".jpg";
                        if (seen.add(url)) phs.put(url);
                        // An unprefixed id of 16+ chars also tries "u-" plus its first 16 chars,
                        // e.g. "abcdef0123456789xy" gives "u-abcdef0123456789".
                        if (!candidate.startsWith("u-") && candidate.length() >= 16) {
                            String prefixed = base + "/api/rooms/photo/" + Api.enc("u-" + candidate.substring(0, 16)) + ".jpg";
                            if (seen.add(prefixed)) phs.put(prefixed);
                        }
                    }
                }
                if (phs.length() > 0) h.put("minePhs", phs);
            }
            // The key list and recent seed were used by me and are removed from the payload.
            h.remove("mk");
            h.remove("rc");
        } catch (Exception ignore) {}
    }

    /**
     * kind picks the branch in got: 0 rooms, 1 joined, 2 follow list, 3 banners.
     */
    static final class Got implements Api.Callback {
        final int kind;

        Got(int k) {
            kind = k;
        }

        @Override
        public void done(Api.Result r) {
            got(kind, r);
        }
    }

    static final class Tick implements Runnable {
        @Override
        public void run() {
            // Polls only while the activity is in front; every Throwable is caught so the loop
            // keeps going.
            if (MainActivity.isFront) {
                try { pull(false); } catch (Throwable t) {}
                try { LvKit.pull(false); } catch (Throwable t) {}
            }
            // Reposts itself every 2 s in front and every 15 s in the background, so pull's own
            // checks decide what gets fetched.
            if (handler != null) handler.postDelayed(this, MainActivity.isFront ? 2000 : 15000);
        }
    }

}
