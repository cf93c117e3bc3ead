/*
 * Keeps one process-wide cache of Room Support data (own status, partner list, three rank periods,
 * two weekly reports and a server clock offset) for the current session id and room. Each fetch
 * captures the sid and room when it starts and stores its reply only if mine() still matches;
 * keep() then persists it and tell() notifies the single registered Ui. Data lives in two
 * preference files: one holds the last-used copy restored by init(), the other holds one JSON
 * entry per "sid:rid" so that same() can restore a room seen before. init() must run before
 * anything is saved.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/*
 * Room Support cache: own status, partners, ranks and reports, saved per
 * sid and room. A reply is dropped if the sid or room changed after its
 * request started.
 */
final class RoomSupportData {

    /**
     * Callbacks for the screen showing this data: changed() asks it to redraw and toast() shows a
     * short message. tell() and say() swallow any exception thrown from either.
     */
    interface Ui { void changed(); void toast(String msg); }

    /**
     * A period's position here is its index into ranks and rankLoading and its "rk0".."rk2" key,
     * so the order must stay in step with those.
     */
    static final String[] PERIODS = {"daily", "weekly", "monthly"};

    /**
     * Time of the last saved entry for the current room, read back from its "at" field by same();
     * preload() uses it for its 30 second freshness check.
     */
    private static volatile long lastFetchMs = 0;

    private static SharedPreferences prefs;
    /**
     * Session id and room that the cached fields belong to; same() compares against these, and
     * empty means no room yet.
     */
    private static volatile String forSid = "", forRid = "";
    private static volatile JSONObject myStatus;     // /api/rs/me body
    private static volatile JSONObject partners;     // /api/rs/partners body
    /**
     * Rank replies in PERIODS order, null until loaded.
     */
    private static final JSONObject[] ranks = new JSONObject[3];
    /**
     * Server clock minus local clock in milliseconds; it is only meaningful while hasSkew is true,
     * so a real offset of zero can be told apart from no offset.
     */
    private static volatile long skewMs = 0;
    private static volatile boolean hasSkew = false;

    private static volatile Ui listener;
    /**
     * meLoading and partnersLoading stop duplicate requests; busy allows only one partner add or
     * remove at a time.
     */
    private static volatile boolean meLoading, partnersLoading, busy;
    private static final boolean[] rankLoading = new boolean[3];

    /**
     * Report replies are saved only in the per-room entries, as "rp0" and "rp1", never in the main
     * preferences.
     */
    private static final JSONObject[] rcRep = new JSONObject[2];
    /**
     * True while that report's request is in flight.
     */
    private static final boolean[] rcRepL = new boolean[2];
    /**
     * Set when a report is first requested and cleared only by open(), so each report is fetched
     * at most once per open even when the reply fails.
     */
    private static final boolean[] rcAsked = new boolean[2];

    /** Saved data per "sid:rid" key. */
    private static SharedPreferences roomPrefs;

    /**
     * Runs once: later calls return at once because prefs is already set. A null context is
     * ignored, so the cache stays empty and keep() writes nothing. A saved skew that does not
     * parse leaves hasSkew false.
     */
    static void init(Context c) {
        if (prefs != null || c == null) return;
        prefs = c.getApplicationContext().getSharedPreferences("lannodor_rsup", Context.MODE_PRIVATE);
        roomPrefs = c.getApplicationContext().getSharedPreferences("lannodor_rsup_rooms", Context.MODE_PRIVATE);
        forSid = prefs.getString("sid", "");
        forRid = prefs.getString("rid", "");
        myStatus = parse(prefs.getString("me", ""));
        partners = parse(prefs.getString("pt", ""));
        for (int i = 0; i < 3; i++) ranks[i] = parse(prefs.getString("rk" + i, ""));
        String sk = prefs.getString("skew", "");
        if (sk.length() > 0) {
            try { skewMs = Long.parseLong(sk); hasSkew = true; } catch (Exception e) { }
        }
    }

    /**
     * Null, empty or malformed text gives null, so a blank saved value restores as not loaded.
     */
    private static JSONObject parse(String s) {
        if (s == null || s.length() == 0) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /**
     * Unknown or null names map to index 0, so rankNow("yearly") returns the daily rank.
     */
    private static int idx(String p) {
        for (int i = 0; i < PERIODS.length; i++) if (PERIODS[i].equals(p)) return i;
        return 0;
    }

    /**
     * Writes the whole cache twice: as flat keys in the main preferences, with "" standing for
     * null, and as one JSON object under "sid:rid" in the room store, stamped with the save time
     * in "at". The room copy is skipped while the sid or room is empty. Any exception is
     * swallowed, leaving the in-memory data unchanged.
     */
    private static synchronized void keep() {
        try {
            if (prefs == null) return;
            prefs.edit()
                    .putString("sid", forSid).putString("rid", forRid)
                    .putString("me", myStatus == null ? "" : myStatus.toString())
                    .putString("pt", partners == null ? "" : partners.toString())
                    .putString("rk0", ranks[0] == null ? "" : ranks[0].toString())
                    .putString("rk1", ranks[1] == null ? "" : ranks[1].toString())
                    .putString("rk2", ranks[2] == null ? "" : ranks[2].toString())
                    .putString("skew", hasSkew ? String.valueOf(skewMs) : "")
                    .apply();
            if (roomPrefs != null && forSid.length() > 0 && forRid.length() > 0) {
                JSONObject j = new JSONObject();
                if (myStatus != null) j.put("me", myStatus);
                if (partners != null) j.put("pt", partners);
                for (int i = 0; i < 3; i++) {
                    if (ranks[i] != null) j.put("rk" + i, ranks[i]);
                }
                for (int i = 0; i < 2; i++) {
                    if (rcRep[i] != null) j.put("rp" + i, rcRep[i]);
                }
                if (hasSkew) j.put("skew", skewMs);
                j.put("at", System.currentTimeMillis());
                SharedPreferences.Editor ed = roomPrefs.edit().putString(forSid + ":" + forRid, j.toString());
                // Over 120 saved rooms: drop the oldest one.
                if (roomPrefs.getAll().size() > 120) {
                    String oldest = null; long at = Long.MAX_VALUE;
                    for (Map.Entry<String, ?> en : roomPrefs.getAll().entrySet()) {
                        JSONObject o = parse(String.valueOf(en.getValue()));
                        // An entry that fails to parse counts as time 0 and is picked before any
                        // stamped one; on equal times the first entry met wins because the test is
                        // strictly less.
                        long t = o == null ? 0 : o.optLong("at", 0);
                        if (t < at && !en.getKey().equals(forSid + ":" + forRid)) { at = t; oldest = en.getKey(); }
                    }
                    if (oldest != null) ed.remove(oldest);
                }
                ed.apply();
            }
        } catch (Exception e) { }
    }

    /**
     * Returns true when the sid or room differs from the cached pair and false when both match. On
     * a switch it clears every cached field, then restores the saved "sid:rid" entry if there is
     * one, including its "at" time as lastFetchMs, so a room seen before shows its old data while
     * fresh requests run.
     */
    private static synchronized boolean same(String rid) {
        String sid = Api.sid();
        if (rid == null) rid = "";
        if (sid.equals(forSid) && rid.equals(forRid)) return false;
        forSid = sid;
        forRid = rid;
        myStatus = null;
        partners = null;
        ranks[0] = ranks[1] = ranks[2] = null;
        rcRep[0] = rcRep[1] = null;
        meLoading = partnersLoading = false;
        rankLoading[0] = rankLoading[1] = rankLoading[2] = false;
        rcRepL[0] = rcRepL[1] = false;
        hasSkew = false;
        skewMs = 0;
        lastFetchMs = 0;
        if (roomPrefs != null && sid.length() > 0 && rid.length() > 0) {
            JSONObject j = parse(roomPrefs.getString(sid + ":" + rid, ""));
            if (j != null) {
                myStatus = j.optJSONObject("me");
                partners = j.optJSONObject("pt");
                // One loop fills both arrays: indexes 0 to 2 read "rk0".."rk2" and indexes 0 and 1
                // read "rp0" and "rp1"; a missing key gives null.
                for (int i = 0; i < 4; i++) {
                    if (i < 3) ranks[i] = j.optJSONObject("rk" + i);
                    if (i < 2) rcRep[i] = j.optJSONObject("rp" + i);
                }
                if (j.has("skew")) { skewMs = j.optLong("skew", 0); hasSkew = true; }
                lastFetchMs = j.optLong("at", 0);
            }
        }
        return true;
    }

    /**
     * Loads the room data in the background when the room changed, nothing
     * is cached or the cache is older than 30 seconds.
     */
    static void preload(String rid) {
        if (rid == null || rid.length() == 0 || !Api.hasSession()) return;
        // same() always runs first so the room switches. A fetch is skipped only when the room is
        // unchanged, own status is cached and the last save is at most 30000 ms old: a save 20 s
        // ago skips, one 31 s ago reloads.
        if (!same(rid) && myStatus != null
                && System.currentTimeMillis() - lastFetchMs <= 30_000) return;
        loadMe();
        loadPartners();
    }

    /** Open the room scope: switch the cache if it was another room or another sid, then load. */
    static void open(String rid, Ui ui) {
        // The listener is replaced before the room check, so even a call with no room detaches the
        // previous Ui.
        listener = ui;
        rcAsked[0] = rcAsked[1] = false;
        if (rid == null || rid.length() == 0) return;
        // The cache switches even without a session, so saved data for the room can still be
        // shown.
        same(rid);
        if (!Api.hasSession()) return;
        loadMe();
        loadPartners();
    }

    static void close(Ui ui) {
        // Only the registered Ui can clear itself, so a screen that closes late does not detach a
        // newer one.
        if (listener == ui) listener = null;
    }

    // ---- Loading ----

    static void loadRank(final String period) {
        if (!Api.hasSession() || forRid.length() == 0) return;
        final int i = idx(period);
        // One request per period at a time; the callback clears the flag whatever the result.
        if (rankLoading[i]) return;
        rankLoading[i] = true;
        final String sid = Api.sid(), rid = forRid;
        Api.get("/api/rs/rank?rid=" + Api.enc(rid) + "&p=" + PERIODS[i], 1, new Api.Callback() {
            public void done(Api.Result r) {
                rankLoading[i] = false;
                // The reply is kept only if the sid and room still match those captured at request
                // time and it has a "list" array; otherwise the cached rank stays.
                if (!mine(sid, rid) || !r.ok || r.json == null || r.json.optJSONArray("list") == null) return;
                ranks[i] = r.json;
                keep();
                tell();
            }
        });
    }

    static void loadReport(final String week) {
        if (!Api.hasSession() || forRid.length() == 0) return;
        // Any value other than "last" means this week.
        final int i = "last".equals(week) ? 1 : 0;
        if (rcRepL[i] || rcAsked[i]) return;
        rcRepL[i] = true;
        rcAsked[i] = true;
        final String sid = Api.sid(), rid = forRid;
        Api.get("/api/rs/report?rid=" + Api.enc(rid) + "&w=" + (i == 1 ? "last" : "this"), 1, new Api.Callback() {
            public void done(Api.Result r) {
                rcRepL[i] = false;
                if (!mine(sid, rid) || !r.ok || r.json == null || r.json.optJSONArray("list") == null) return;
                rcRep[i] = r.json;
                keep();
                tell();
            }
        });
    }

    /** Cached report: [0]=this week, [1]=last week. */
    static JSONObject reportNow(String week) { return rcRep["last".equals(week) ? 1 : 0]; }

    /**
     * Callers check the room first; the request uses forRid as it is at this moment.
     */
    private static void loadMe() {
        if (meLoading) return;
        meLoading = true;
        final String sid = Api.sid(), rid = forRid;
        Api.get("/api/rs/me?rid=" + Api.enc(rid), 1, new Api.Callback() {
            public void done(Api.Result r) {
                meLoading = false;
                // A body without a "this" object is not accepted as own status.
                if (!mine(sid, rid) || !r.ok || r.json == null || r.json.optJSONObject("this") == null) return;
                myStatus = r.json;
                // "now" is read as server time in seconds, possibly fractional: now = 100.25 with
                // a local clock of 100000 ms gives skewMs = 100250 - 100000 = 250.
                if (r.json.opt("now") instanceof Number) {
                    skewMs = Math.round(r.json.optDouble("now", 0) * 1000.0) - System.currentTimeMillis();
                    hasSkew = true;
                }
                keep();
                tell();
            }
        });
    }

    private static void loadPartners() {
        if (partnersLoading) return;
        partnersLoading = true;
        final String sid = Api.sid(), rid = forRid;
        Api.get("/api/rs/partners?rid=" + Api.enc(rid), 1, new Api.Callback() {
            public void done(Api.Result r) {
                partnersLoading = false;
                if (!mine(sid, rid) || !r.ok || r.json == null || r.json.optJSONArray("list") == null) return;
                partners = r.json;
                keep();
                tell();
            }
        });
    }

    /**
     * Compares the captured values with the live session id and cached room, so a reply that
     * started before a switch fails here and is dropped.
     */
    private static boolean mine(String sid, String rid) {
        return sid.equals(Api.sid()) && rid.equals(forRid);
    }

    private static void tell() {
        // The listener is read once into a local, so a close() between the check and the call
        // cannot null it.
        Ui l = listener;
        if (l != null) { try { l.changed(); } catch (Exception e) { } }
    }

    private static void say(String s) {
        Ui l = listener;
        if (l != null) { try { l.toast(s); } catch (Exception e) { } }
    }

    // ---- Adding and removing partners ----

    static boolean busy() { return busy; }

    static void add(String uid) {
        // All whitespace is removed, so "12 34" is sent as "1234"; an empty result is rejected
        // before any request.
        String id = (uid == null ? "" : uid).replaceAll("\\s", "");
        if (id.length() == 0) { say("Enter the partner's Lannodor ID"); return; }
        send("/api/rs/partner/add", id, "Partner added", "Could not add. Try again.");
    }

    static void remove(String uid) {
        String id = (uid == null ? "" : uid).replaceAll("\\s", "");
        // An empty id is ignored without a message.
        if (id.length() == 0) return;
        send("/api/rs/partner/remove", id, "Partner removed", "Could not remove. Try again.");
    }

    /**
     * While busy, further adds and removes are dropped silently. Without a game token it joins the
     * game first, and SendJoin posts afterwards.
     */
    private static void send(final String path, final String uid, final String ok, final String fail) {
        if (busy) return;
        if (!Api.hasSession() || forRid.length() == 0) { say("No internet. Try again."); return; }
        busy = true;
        final String sid = Api.sid(), rid = forRid;
        final Send s = new Send(path, uid, ok, fail, sid, rid);
        if (Api.hasGameToken()) s.post(false);
        else Api.joinGame(new SendJoin(s, false));
    }

    /**
     * One partner add or remove request. It keeps the sid and room from when it started and
     * records whether it has already retried after a token error.
     */
    private static final class Send implements Api.Callback {
        final String path, uid, okMsg, failMsg, sidAt, ridAt;
        boolean retried = false;
        Send(String path, String uid, String okMsg, String failMsg, String sidAt, String ridAt) {
            this.path = path; this.uid = uid; this.okMsg = okMsg;
            this.failMsg = failMsg; this.sidAt = sidAt; this.ridAt = ridAt;
        }
        void post(boolean again) {
            retried = again;
            JSONObject b = new JSONObject();
            try { b.put("uid", uid); b.put("rid", ridAt); } catch (Exception e) { }
            Api.post(path, b, 1, this);
        }
        public void done(Api.Result r) {
            // A token error triggers one join and repost; post(true) sets retried, so a second
            // token error goes to finish() instead of looping.
            if (r.needToken && !retried && !Api.hasGameToken() && Api.hasSession()) {
                Api.joinGame(new SendJoin(this, true));
                return;
            }
            finish(r);
        }
        void finish(Api.Result r) {
            // busy is cleared on every outcome, including replies for a room that has since
            // changed.
            busy = false;
            // Success needs a body with a "list" array, which replaces the partner list; if the
            // sid or room changed meanwhile, the reply is dropped without a toast.
            if (r.ok && r.json != null && r.json.optJSONArray("list") != null) {
                if (mine(sidAt, ridAt)) {
                    partners = r.json;
                    keep();
                    say(okMsg);
                    tell();
                }
                return;
            }
            if (r.noNet) { say("No internet. Try again."); tell(); return; }
            String e = r.error();
            // A non-empty server error text is shown instead of the fixed fail message.
            say(e.length() > 0 ? e : failMsg);
            tell();
        }
    }

    /**
     * Runs after Api.joinGame. It posts the pending request once a game token exists; otherwise it
     * ends the request with the join result, so busy is released and an error is shown.
     */
    private static final class SendJoin implements Api.Callback {
        final Send s; final boolean again;
        SendJoin(Send s, boolean again) { this.s = s; this.again = again; }
        public void done(Api.Result r) {
            if (Api.hasGameToken()) s.post(again);
            else s.finish(r);
        }
    }

    /** Adds the cached data to the given status object. */
    static void merge(JSONObject j) {
        if (j == null) return;
        try {
            if (myStatus != null) j.put("d", myStatus);
            if (partners != null) j.put("pt", partners);
            // The rank copied is the one named in the object's "rp" field, or daily when that
            // field is absent or unknown.
            JSONObject rk = ranks[idx(j.optString("rp", "daily"))];
            if (rk != null) j.put("rk", rk);
            if (hasSkew) j.put("skew", skewMs);
            if (myStatus != null) {
                // "err" is set to 0 only when own status is cached.
                j.put("err", 0);
            }
        } catch (Exception e) { }
    }

    /** Clears the in-memory state for tests. */
    static void unloadForTest() {
        // With prefs null, the next init() reads the preferences again.
        prefs = null;
        forSid = ""; forRid = "";
        myStatus = null; partners = null;
        ranks[0] = ranks[1] = ranks[2] = null;
        skewMs = 0; hasSkew = false;
        listener = null;
        meLoading = partnersLoading = busy = false;
        rankLoading[0] = rankLoading[1] = rankLoading[2] = false;
    }

    static JSONObject meNow() { return myStatus; }
    static JSONObject partnersNow() { return partners; }
    static JSONObject rankNow(String p) { return ranks[idx(p)]; }

    /** Clears the cached state and its copy in the main preferences. */
    static void reset() {
        // Only the main preferences copy is removed; per-room entries stay. With forSid empty, the
        // next same() sees a change and restores that room's saved entry.
        myStatus = null;
        partners = null;
        ranks[0] = ranks[1] = ranks[2] = null;
        hasSkew = false;
        skewMs = 0;
        forSid = ""; forRid = "";
        try {
            if (prefs != null) prefs.edit().remove("sid").remove("rid").remove("me")
                    .remove("pt").remove("rk0").remove("rk1").remove("rk2").remove("skew").apply();
        } catch (Exception e) { }
    }

    private RoomSupportData() { }
}
