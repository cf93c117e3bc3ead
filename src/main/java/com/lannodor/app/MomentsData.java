/*
 * Caches two moment feeds (Following and Featured), the signed-in user's own moments and a map of
 * comment counts for one session, and persists both feeds in SharedPreferences. init() restores
 * the stored copy. same() wipes everything whenever Api.sid() no longer matches the cached
 * session. refresh() fetches a tab, throttled by GAP_MS and a per-tab busy flag, and its One
 * callback stores payloads that differ, starts comment-count and image prefetch work, and notifies
 * a Done. Tick polls on the main looper, change() and followed() patch cached moment objects in
 * place, and fill() maps the cache into render JSON; shared state is guarded by the class lock.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone-side cache of the Moments feed (Following and Featured tabs), kept in
 * memory and in SharedPreferences so the native feed can be painted at once
 * and refreshed in the background.
 */
final class MomentsData {

    /** Minimum gap between two refreshes of the same tab. */
    static final long GAP_MS = 15_000L;
    /**
     * Tick refreshes the shown tab once its last refresh began more than this long ago (60 s);
     * refresh() still applies the GAP_MS and busy checks.
     */
    static final long POLL_MS = 60_000L;
    /**
     * Cap on how many moments per list are prefetched and rendered: only the first 40 entries are
     * used.
     */
    static final int KEEP = 40;

    /**
     * From One the argument is true when the stored feed changed or the fetch failed, and false
     * for an identical payload; the counts, own-moments, change and followed paths always pass
     * true.
     */
    interface Done { void done(boolean busyCleared); }

    /**
     * Comment counts keyed by the moment id as a string; fill() lets them override the payload's
     * "cc", and same() clears them on a session change.
     */
    private static final HashMap<String, Integer> ccCache = new HashMap<>();

    /**
     * Session id the cached feeds belong to, compared with Api.sid() in same() and persisted under
     * "sid".
     */
    private static volatile String forSid = "";
    private static volatile JSONObject followingJson, featuredJson;
    /**
     * Set when a refresh starts, not when it completes; zero makes the tab stale at once.
     */
    private static volatile long timeFollowing, timeFeatured;
    /**
     * True while a request for that tab is in flight; stale() returns false meanwhile, so each tab
     * has at most one request outstanding.
     */
    private static volatile boolean busyFollowing, busyFeatured;
    /**
     * True when the last completed fetch for the tab failed or lacked a "moments" array; fill()
     * then reports "err" instead of "loading" when nothing is cached.
     */
    private static volatile boolean errorFollowing, errorFeatured;

    private static SharedPreferences prefs;
    /**
     * Re-render hook set by start(), used by reload(), Tick, Counted, Mine, change() and
     * followed().
     */
    private static Done all = null;
    private static MainActivity act = null;

    /* Own moments are cached too; mineSeq drops stale out-of-order completions. */
    private static JSONArray mineArr = null;
    /**
     * Each loadMine() increments this and Mine drops any response whose number is no longer
     * current, so after two overlapping loads only the second one is applied.
     */
    private static int mineSeq = 0;

    private MomentsData() {}

    /**
     * Activity and callback are replaced on every call, but the handler and the first Tick (1.2 s
     * later) are created only once.
     */
    static void start(MainActivity a, Done cb) {
        act = a;
        all = cb;
        if (handler != null) return;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Tick(), 1200);
    }

    /**
     * Zeroing the tab's timestamp lets stale() pass the GAP_MS check; the refresh is still skipped
     * without a session or while that tab is busy.
     */
    static void reload(String shown) {
        synchronized (MomentsData.class) {
            if (isFollowing(shown)) timeFollowing = 0;
            else timeFeatured = 0;
        }
        refresh(shown, all);
    }

    /**
     * Runs once, since prefs stays set afterwards. Timestamps are not restored, so the first
     * refresh after a restore is not throttled.
     */
    static void init(Context ctx) {
        if (prefs != null || ctx == null) return;
        prefs = ctx.getApplicationContext().getSharedPreferences("lannodor_moments", Context.MODE_PRIVATE);
        forSid = prefs.getString("sid", "");
        followingJson = parse(prefs.getString("fol", ""));
        featuredJson = parse(prefs.getString("feat", ""));
    }

    /**
     * An empty, null or malformed stored string yields null instead of throwing.
     */
    private static JSONObject parse(String s) {
        if (s == null || s.length() == 0) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /**
     * Called before each read and refresh. On a session change it drops feeds, timestamps, error
     * flags, counts and own moments, then persists the empties under the new sid; busy flags are
     * left alone so an in-flight request still clears its own.
     */
    private static synchronized void same() {
        String sid = Api.sid();
        if (sid.equals(forSid)) return;
        forSid = sid;
        followingJson = null; featuredJson = null;
        timeFollowing = 0; timeFeatured = 0;
        errorFollowing = false; errorFeatured = false;
        ccCache.clear(); mineArr = null;
        keep();
    }

    /**
     * Writes the sid and both feeds as JSON text, with null stored as ""; own moments and counts
     * are not persisted, and write errors are swallowed.
     */
    private static void keep() {
        try {
            if (prefs != null) prefs.edit().putString("sid", forSid)
                    .putString("fol", followingJson == null ? "" : followingJson.toString())
                    .putString("feat", featuredJson == null ? "" : featuredJson.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Anything but exactly "Featured", including null, counts as the Following tab.
     */
    static boolean isFollowing(String shown) {
        return !"Featured".equals(shown);
    }

    static synchronized boolean has(String shown) {
        same();
        return (isFollowing(shown) ? followingJson : featuredJson) != null;
    }
    /**
     * For example {"moments":[]} is good, while {} or a "moments" value that is not an array is
     * not.
     */
    static boolean good(JSONObject data) { return data != null && data.optJSONArray("moments") != null; }

    /**
     * A tab whose refresh started at t is not stale at t+10 s, is stale at t+16 s, and is never
     * stale while its request is busy.
     */
    static synchronized boolean stale(String shown) {
        same();
        if (isFollowing(shown))
            return !busyFollowing && (System.currentTimeMillis() - timeFollowing > GAP_MS);
        return !busyFeatured && (System.currentTimeMillis() - timeFeatured > GAP_MS);
    }

    /**
     * same() comes first so a session switch zeroes the timestamps before stale() reads them. Busy
     * and the timestamp are set before the request is sent, so an immediate second call stops at
     * stale().
     */
    static void refresh(String shown, Done cb) {
        same();
        if (!Api.hasSession()) return;
        if (!stale(shown)) return;
        final boolean following = isFollowing(shown);
        synchronized (MomentsData.class) {
            if (following) { busyFollowing = true; timeFollowing = System.currentTimeMillis(); }
            else { busyFeatured = true; timeFeatured = System.currentTimeMillis(); }
        }
        Api.get("/api/moments?tab=" + (following ? "following" : "featured"), 0, new One(following, cb));
    }

    /**
     * The sid is captured when refresh() builds the callback, after same() has run, and marks
     * which session the response belongs to.
     */
    private static final class One implements Api.Callback {
        final boolean following; final Done callback;
        final String sid = forSid;
        One(boolean f, Done c) { following = f; callback = c; }
        @Override public void done(Api.Result r) {
            boolean changed = false;
            synchronized (MomentsData.class) {
                // Cleared before the session check so the early return below cannot leave the tab
                // stuck busy.
                if (following) busyFollowing = false; else busyFeatured = false;
                same();
                // A response for an older session is dropped without setting error flags, storing
                // data or calling the callback.
                if (!sid.equals(forSid)) return;
                if (following) errorFollowing = (r == null || !r.ok || !good(r.json));
                else errorFeatured = (r == null || !r.ok || !good(r.json));
                if (r != null && r.ok && good(r.json)) {
                    // Counts and precache run on every good response, even when the payload is
                    // unchanged.
                    counts(r.json.optJSONArray("moments"));
                    precache(r.json.optJSONArray("moments"));
                    JSONObject old = following ? followingJson : featuredJson;
                    // Cache (and count a change) only when the payload actually differs.
                    if (old == null || !old.toString().equals(r.json.toString())) {
                        if (following) followingJson = r.json; else featuredJson = r.json;
                        keep();
                        changed = true;
                    }
                }
            }
            // Called outside the lock.
            if (callback != null) callback.done(changed || (following ? errorFollowing : errorFeatured));
        }
    }

    /**
     * Hand the post images (up to 9 per moment) and https avatars of the first
     * moments to the activity for prefetching.
     */
    private static void precache(JSONArray list) {
        // Without an activity from start() nothing is prefetched.
        if (list == null || act == null) return;
        StringBuilder sb = new StringBuilder();
        String b = Api.base();
        for (int i = 0; i < list.length() && i < KEEP; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            // For example imgs=12 gives 9 URLs, base/api/moments/img/<id>/0.jpg through 8.jpg; a
            // zero or negative count adds none.
            int imgs = Math.min(o.optInt("imgs", 0), 9);
            for (int k = 0; k < imgs; k++) {
                sb.append(b).append("/api/moments/img/").append(o.opt("id"))
                  .append('/').append(k).append(".jpg\n");
            }
            String av = o.optString("av", "");
            // Only https avatars are queued; empty, data: or http values are skipped.
            if (av.startsWith("https://")) sb.append(av).append('\n');
        }
        if (sb.length() > 0) {
            // The activity receives one newline-separated list of URLs, and anything it throws is
            // ignored.
            try { act.precache(sb.toString()); } catch (Throwable ignored) {}
        }
    }

    /**
     * Fetch the comment counts for up to 60 moments; re-render when they change.
     */
    private static void counts(JSONArray list) {
        if (list == null || list.length() == 0) return;
        StringBuilder ids = new StringBuilder();
        // At most the first 60 entries; entries without an id are skipped, and each id is
        // URL-encoded and comma-joined.
        for (int i = 0; i < list.length() && i < 60; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || o.opt("id") == null) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(Api.enc(String.valueOf(o.opt("id"))));
        }
        if (ids.length() == 0) return;
        Api.get("/api/mcomments/counts?ids=" + ids, 2, new Counted());
    }

    private static final class Counted implements Api.Callback {
        @Override public void done(Api.Result r) {
            // On any failure the cached counts are left untouched.
            if (r == null || !r.ok || r.json == null) return;
            JSONObject cs = r.json.optJSONObject("counts");
            if (cs == null) return;
            boolean any = false;
            synchronized (MomentsData.class) {
                for (Iterator<String> it = cs.keys(); it.hasNext(); ) {
                    String id = it.next();
                    int n = cs.optInt(id, 0);
                    Integer old = ccCache.get(id);
                    // A new id or a differing value marks a change; ids missing from the response
                    // keep their old counts.
                    if (old == null || old != n) { ccCache.put(id, n); any = true; }
                }
            }
            // At most one re-render per response, and only when some count changed.
            if (any && all != null) all.done(true);
        }
    }

    /**
     * Returns 0 for an unknown id, so a missing count and a zero count look the same.
     */
    static synchronized int ccOf(String id) { Integer v = ccCache.get(id); return v == null ? 0 : v; }

    static synchronized boolean mineLoaded() { return mineArr != null; }

    /**
     * Load the signed-in user's own moments.
     */
    static void loadMine() {
        // Needs the user's own id from PeopleCtl.myPub and a live session; otherwise nothing is
        // requested.
        final String my = PeopleCtl.myPub == null ? "" : PeopleCtl.myPub;
        if (my.length() == 0 || !Api.hasSession()) return;
        final int seq;
        synchronized (MomentsData.class) { seq = ++mineSeq; }
        Api.get("/api/moments?tab=featured&pub=" + Api.enc(my), 0, new Mine(seq));
    }

    private static final class Mine implements Api.Callback {
        final int seq; Mine(int s) { seq = s; }
        @Override public void done(Api.Result r) {
            synchronized (MomentsData.class) {
                if (seq != mineSeq) return;
                JSONArray a = (r != null && r.ok && r.json != null)
                        ? r.json.optJSONArray("moments") : null;
                // On failure the previous list is kept, or an empty array if there was none, so
                // mineLoaded() turns true even after a failed first load.
                mineArr = a != null ? a
                        : (mineArr != null ? mineArr : new JSONArray());
                counts(a);
            }
            // Runs for every current response, whether it succeeded or failed.
            if (all != null) all.done(true);
        }
    }

    /**
     * Apply a local change to every cached copy of a moment (Following,
     * Featured, own moments and posts), then re-render.
     *  - "like"   : optimistic -> liked=value, likes+-1 when the flag flips
     *  - "likeok" : server confirmed -> liked=value, likes=n (when n >= 0)
     *  - "cc"     : comment count = n
     *  - "del"    : removed from the cached feeds
     */
    static void change(String a, String id, boolean value, long n) {
        // "likeok" passes n+1 so that 0 keeps meaning optimistic: n=5 gives 6, which each() stores
        // as likes=5, and n=-1 gives -1, which sets only liked. "cc" updates only ccCache, clamped
        // at 0. Unknown actions change nothing but still persist and notify.
        synchronized (MomentsData.class) {
            if ("like".equals(a)) each(id, "liked", value, 0);
            else if ("likeok".equals(a)) each(id, "liked", value, n >= 0 ? (int) n + 1 : -1);
            else if ("cc".equals(a)) ccCache.put(id, (int) Math.max(0, n));
            else if ("del".equals(a)) {
                // Ids are compared as strings via String.valueOf, so a numeric 42 matches "42";
                // each cached root receives a rebuilt array without the deleted moment.
                for (JSONObject root : new JSONObject[]{ followingJson, featuredJson }) {
                    JSONArray list = root == null ? null : root.optJSONArray("moments");
                    if (list == null) continue;
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject m = list.optJSONObject(i);
                        if (m != null && !String.valueOf(m.opt("id")).equals(id)) out.put(m);
                    }
                    try { root.put("moments", out); } catch (Exception ignored) {}
                }
                // UserFeed posts are not filtered here; only the two feeds and own moments are.
                if (mineArr != null) {
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < mineArr.length(); i++) {
                        JSONObject m = mineArr.optJSONObject(i);
                        if (m != null && !String.valueOf(m.opt("id")).equals(id)) out.put(m);
                    }
                    mineArr = out;
                }
            }
            // Runs for every action, so like edits made in place by each() are persisted as well.
            keep();
        }
        if (all != null) all.done(true);
    }

    /**
     * The first two arrays are the live ones inside the cached roots, so edits made through them
     * land in the cache; any entry may be null.
     */
    private static JSONArray[] lists() {
        return new JSONArray[]{ followingJson == null ? null : followingJson.optJSONArray("moments"),
                                featuredJson == null ? null : featuredJson.optJSONArray("moments"),
                                mineArr, UserFeed.posts() };
    }

    /**
     * Only the "liked" field is handled. A moment that appears in several lists is updated in each
     * of them.
     */
    private static void each(String id, String field, Object v, int setTo) {
        for (JSONArray list : lists()) {
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i);
                if (m == null || !String.valueOf(m.opt("id")).equals(id)) continue;
                try {
                    if ("liked".equals(field)) {
                        boolean now = Boolean.TRUE.equals(v);
                        if (setTo == 0) {
                            // With likes=3 and liked=false, liking gives liked=true and likes=4;
                            // if liked is already true nothing changes, and unliking at 0 stays at
                            // 0.
                            int likes = Math.max(0, m.optInt("likes", 0) + (now ? 1 : -1));
                            if (m.optBoolean("liked", false) != now) {
                                m.put("liked", now); m.put("likes", likes);
                            }
                        } else { m.put("liked", now); if (setTo > 0) m.put("likes", setTo - 1); }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Flip the follow flag in every cached copy at once: each feed array
     * (Following/Featured/own/posts) is walked by author id.
     */
    static void followed(String by, boolean isFollowed) {
        // Every moment whose "by" equals the author is flagged across all four lists. Nothing is
        // persisted here; the edited feed objects are written out the next time keep() runs.
        if (by == null) return;
        synchronized (MomentsData.class) {
            for (JSONArray list : lists()) {
                if (list == null) continue;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject m = list.optJSONObject(i);
                    if (m != null && by.equals(m.optString("by", ""))) {
                        try { m.put("followed", isFollowed); } catch (Exception ignored) {}
                    }
                }
            }
        }
        if (all != null) all.done(true);
    }

    /** Maps a server moment to a row of the native feed list. */
    static JSONObject map(JSONObject m, String myName, int lv) throws Exception {
        // Builds a new row object and leaves m unchanged; put failures propagate to the caller.
        JSONObject o = new JSONObject();
        boolean mine = m.optBoolean("mine", false);
        // Missing or inline (data:) avatars fall back to the author's photo endpoint.
        String by = m.optString("by", "");
        String av = m.optString("av", "");
        // For example by="abc" with no usable avatar gives base/api/profile/photo/abc.jpg?v=1;
        // with no author the avatar is "".
        if ("".equals(av) || av.startsWith("data:")) {
            av = by.length() > 0
                    ? Api.base() + "/api/profile/photo/" + Api.enc(by) + ".jpg?v=1"
                    : "";
        }
        // Own moments show the caller's name when one is given.
        o.put("id", m.opt("id")); o.put("by", by); o.put("name", mine && myName.length() > 0 ? myName : m.optString("name", ""));
        o.put("text", m.optString("text", ""));
        o.put("imgs", m.optInt("imgs", 0)); o.put("at", m.optLong("at", 0));
        o.put("mine", mine); o.put("followed", m.optBoolean("followed", false));
        o.put("av", av);
        // A missing or empty emoji both fall back to the default.
        o.put("emoji", m.optString("emoji", "\uD83D\uDE42").length() > 0 ? m.optString("emoji", "\uD83D\uDE42") : "\uD83D\uDE42");
        o.put("liked", m.optBoolean("liked", false));
        o.put("likes", m.optInt("likes", 0));
        o.put("cc", m.optInt("cc", 0));
        // Own posts use my level; other authors carry "lv" or, failing that, "level".
        o.put("lv", mine ? lv : m.optInt("lv", m.optInt("level", 0)));
        return o;
    }

    /**
     * Fills the "pf" and "mom" sections of the render data in place; either may be absent and is
     * then skipped.
     */
    static synchronized void fill(JSONObject data) {
        if (data == null) return;
        // Own moments for the profile panel.
        JSONObject pf = data.optJSONObject("pf");
        if (pf != null) {
            try {
                JSONObject meP = data.optJSONObject("me");
                String myName = meP == null ? "" : meP.optString("name", "");
                int mlv = meP == null ? 0 : meP.optInt("lv", 0);
                JSONArray mfeed = new JSONArray();
                // Own moments are mapped from mineArr as it stands; while it is null the list is
                // empty and "loaded" is false.
                for (int i = 0; mineArr != null && i < mineArr.length() && i < KEEP; i++) {
                    JSONObject m = mineArr.optJSONObject(i); if (m == null) continue;
                    JSONObject o = map(m, myName, mlv);
                    Integer cc = ccCache.get(String.valueOf(m.opt("id")));
                    if (cc != null) o.put("cc", cc);
                    mfeed.put(o);
                }
                pf.put("list", mfeed);
                pf.put("loaded", mineArr != null);
            } catch (Exception ignored) {}
        }
        JSONObject mom = data.optJSONObject("mom");
        if (mom == null) return;
        // The session check happens only before the feed section, after the profile list has
        // already been built.
        same();
        try {
            // A missing tab is treated as Following.
            String shown = mom.optString("tab", "Following");
            JSONObject root = isFollowing(shown) ? followingJson : featuredJson;
            boolean err = isFollowing(shown) ? errorFollowing : errorFeatured;
            JSONArray arr = root == null ? null : root.optJSONArray("moments");
            // With nothing cached the list is empty and the status is "err" after a failed fetch,
            // otherwise "loading".
            if (arr == null) {
                mom.put("list", new JSONArray());
                mom.put("st", err ? "err" : "loading");
                return;
            }
            JSONObject meP = data.optJSONObject("me");
            String myName = meP == null ? "" : meP.optString("name", "");
            int mlv = meP == null ? 0 : meP.optInt("lv", 0);
            JSONArray feedArr = new JSONArray();
            for (int i = 0; i < arr.length() && i < KEEP; i++) {
                JSONObject m = arr.optJSONObject(i); if (m == null) continue;
                JSONObject o = map(m, myName, mlv);
                // Use the already-shown count unless a fresh count has been fetched.
                Integer cc = ccCache.get(String.valueOf(m.opt("id")));
                if (cc != null) o.put("cc", cc);
                feedArr.put(o);
            }
            mom.put("list", feedArr);
            // A cached array whose entries are all unusable also yields "empty".
            mom.put("st", feedArr.length() > 0 ? "ok" : "empty");
        } catch (Exception ignored) {}
    }

    /**
     * Clearing prefs lets init() run again; error flags, counts, own moments and the handler are
     * not reset.
     */
    static void unloadForTest() {
        prefs = null; forSid = ""; followingJson = null; featuredJson = null;
        timeFollowing = 0; timeFeatured = 0; busyFollowing = false; busyFeatured = false;
    }

    /**
     * The stored keys are removed and forSid is cleared last, so the next same() call wipes the
     * remaining state whenever Api.sid() differs from it.
     */
    static void reset() {
        followingJson = null; featuredJson = null;
        timeFollowing = 0; timeFeatured = 0;
        try { if (prefs != null) prefs.edit().remove("sid").remove("fol").remove("feat").apply(); }
        catch (Exception ignored) {}
        forSid = "";
    }

    /**
     * Created once in start(); Tick then reposts itself indefinitely.
     */
    private static Handler handler = null;
    static final class Tick implements Runnable {
        @Override public void run() {
            if (MainActivity.isFront) {
                try {
                    // A null tab means the feed is not on screen; in that case only Following is
                    // warmed, and only when nothing is cached for it.
                    String shown = act != null && act.shell != null ? act.shell.momShown() : null;
                    if (shown != null) {
                        long asOf = isFollowing(shown) ? timeFollowing : timeFeatured;
                        // Refreshes when the last start is older than POLL_MS or the tab has no
                        // cache; refresh() still enforces GAP_MS and busy.
                        if (System.currentTimeMillis() - asOf > POLL_MS || !has(shown)) {
                            refresh(shown, all);
                        }
                    } else if (!has("Following") && Api.hasSession()) {
                        refresh("Following", all);
                    }
                } catch (Throwable ignored) {}
            }
            // The next tick runs 2 s later in the foreground and 15 s later otherwise, so the
            // shown tab refreshes within about 2 s of its 60 s poll interval elapsing.
            if (handler != null) handler.postDelayed(this, MainActivity.isFront ? 2000L : 15000L);
        }
    }
}
