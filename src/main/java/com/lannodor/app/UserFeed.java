/*
 * Keeps one other user's profile open at a time. open or restore resets the shared static state,
 * paints from a small LRU cache of recent profiles, then fires a profile request and a
 * featured-moments request. The profile reply fans out to couple-card and wall requests, which
 * need its uid and rk. Each reply is written to the volatile fields, saved back to the cache and
 * reported through Done. Every callback checks that its captured key still equals cur, so close or
 * a later open makes older replies drop. fill later reads the fields and builds the page object
 * under out.up, with mom and cpShape shaping single items.
 */
package com.lannodor.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads another user's profile (basics, featured moments, couple card and
 * gift/vehicle wall), caches it and shapes it for the profile page.
 */
final class UserFeed {
    interface Done { void done(); } // called whenever a part finished loading
    /**
     * Handles of the in-flight requests, kept so close and the ask methods can cancel them before
     * a new request replaces them.
     */
    private static Api.Call profileCall;
    private static Api.Call featuredCall;
    private static Api.Call coupleCall;
    private static Api.Call wallCall;
    /**
     * Profile fields that fill copies into the page as strings; the NUMS fields are copied as
     * ints, defaulting to 0.
     */
    private static final String[] KEYS = {"name", "uid", "age", "gender", "country",
            "bio", "hometown", "emoji"};
    private static final String[] NUMS = {"followers", "following", "posts"};
    // pub of the profile currently open; "" = no page open.
    private static volatile String cur = "";
    /**
     * Parts of the open profile, volatile because network callbacks write them and fill reads
     * them; close and openInternal reset all of them.
     */
    private static volatile JSONObject user = null;
    private static volatile JSONArray moms = null;
    private static volatile boolean userErr = false;
    private static volatile String errText = "";
    private static volatile JSONObject cpJ = null;   // mapped pair card, {has...}
    private static volatile JSONArray wallG = null;  // their received gifts
    private static volatile JSONArray wallV = null;  // their vehicles grid
    /**
     * Time the user object was fetched, or the cache entry's time on a cached paint; seenText
     * measures seen_ago from it.
     */
    private static volatile long userAt = 0;
    /**
     * Viewer's own level, remembered from out.me.lv in fill; used when the own profile has no
     * level, and passed to PeopleCtl.visit.
     */
    private static volatile int myLv = 0;
    // -------- CACHE --------
    static final class CachedProf {
        JSONObject user;
        JSONArray moms;
        JSONObject cpJ;
        JSONArray wallG;
        JSONArray wallV;
        long at;
    }
    // Access-ordered LRU of the most recently opened profiles.
    static final class ProfMap extends LinkedHashMap<String, CachedProf> {
        /**
         * Access order true means get as well as put moves an entry to the newest end; once a put
         * makes 13 entries the least recently used one is evicted, keeping at most 12.
         */
        ProfMap() { super(16, 0.75f, true); }
        @Override protected boolean removeEldestEntry(Map.Entry<String, CachedProf> e) {
            return size() > 12;
        }
    }
    /**
     * LinkedHashMap is not synchronized, so every access locks on CACHE.
     */
    private static final ProfMap CACHE = new ProfMap();
    private static MainActivity act = null;

    private UserFeed() {}

    // -------- lifecycle --------
    static void clearCache() {
        synchronized (CACHE) { CACHE.clear(); }
    }

    private static void saveCache(final String pub) {
        // Skipped until the basics are in, so a cache entry always has a user; later parts
        // overwrite the same key with a fuller snapshot and a newer time.
        if (pub == null || pub.length() == 0 || user == null) return;
        final CachedProf c = new CachedProf();
        c.user = user;
        c.moms = moms;
        c.cpJ = cpJ;
        c.wallG = wallG;
        c.wallV = wallV;
        c.at = System.currentTimeMillis();
        synchronized (CACHE) { CACHE.put(pub, c); }
    }

    static void init(MainActivity a) {
        // With act still null, tellPage returns at once.
        act = a;
    }

    private static void tellPage(JSONObject u) {
        if (act == null) return;
        u.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    // -------- Follow (local) --------
    static void followed(String pub, boolean on) {
        // Matches the open profile by cur or by its by field and updates followed and the follower
        // count in place, e.g. following at 10 followers gives 11, and unfollowing never goes
        // below 0. Repeating the current state returns early so the count is not changed twice.
        // Otherwise the flag is set on every loaded moment by that author.
        JSONObject u = user;
        if (u != null && pub != null
                && (pub.equals(cur) || pub.equals(u.optString("by", "")))) {
            try {
                if (u.optBoolean("followed", false) == on) return;
                u.put("followed", on);
                u.put("followers", Math.max(0,
                        u.optInt("followers", 0) + (on ? 1 : -1)));
            } catch (Exception ignored) {}
            return;
        }
        JSONArray l = moms;
        for (int i = 0; l != null && i < l.length(); i++) {
            JSONObject m = l.optJSONObject(i);
            if (m != null && pub != null
                    && pub.equals(m.optString("by", ""))) {
                try { m.put("followed", on); } catch (Exception ignored) {}
            }
        }
    }


    // -------- READ API --------
    static JSONArray posts() {
        return moms;
    }

    /* Last-seen line for the profile; "" hides it. */
    static String seenText(JSONObject u) {
        // Own profiles show no line; an online value of true wins over any timestamp.
        if (u == null || u.optBoolean("mine", false)) return "";
        if (Boolean.TRUE.equals(u.opt("online"))) return "Online";
        long ms = 0L;
        Object sa = u.opt("seen_ago");
        // Example: seen_ago 120 on a user fetched just now gives ms 120000 before now, so s is
        // 120, m is 2 and the text is Last seen 2 min ago.
        if (sa instanceof Number && ((Number) sa).doubleValue() >= 0) {
            // seconds ago, relative to when the user object was fetched
            ms = (userAt > 0L ? userAt : System.currentTimeMillis())
                    - (long) (((Number) sa).doubleValue() * 1000.0);
        } else {
            // The first positive value among these keys wins; values below 10^12 are taken as
            // seconds, so 1700000000 becomes 1700000000000 ms.
            for (String k : new String[]{"seen", "last_seen", "lastSeen", "ls", "at"}) {
                double s = u.optDouble(k, 0);
                if (s > 0) { ms = (long) s; break; }
            }
            // seconds -> milliseconds
            if (ms > 0 && ms < 1000000000000L) ms *= 1000L;
        }
        if (ms == 0) return "";
        // Future times clamp to 0 and read as Online; under 90 seconds counts as online and over
        // seven days hides the line.
        long diff = Math.max(0, System.currentTimeMillis() - ms);
        long s = diff / 1000;
        if (s < 90) return "Online";
        if (diff > 7L * 86400000) return "";
        long m = s / 60;
        if (m < 60) return "Last seen " + m + " min ago";
        long h = m / 60;
        if (h < 24) return "Last seen " + h + (h == 1 ? " hour" : " hours") + " ago";
        long d = h / 24;
        return "Last seen " + d + (d == 1 ? " day" : " days") + " ago";
    }

    /** A profile key is exactly 16 lowercase hex digits. */
    static boolean okPub(String pub) {
        // matches needs the whole string to fit, so uppercase digits or a 17-character key fail.
        return pub != null && pub.matches("[0-9a-f]{16}");
    }

    /** Restore of a remembered open: a cache entry younger than a minute is used without refetching. */
    static void restore(String pub, final Done cb) {
        openInternal(pub, cb, true);
    }

    // -------- THE FETCH --------
    static void open(String pub, final Done cb) {
        openInternal(pub, cb, false);
    }

    /**
     * close clears the fields and cancels calls first, then cur is set so only callbacks carrying
     * this key are kept. A visit is logged only on a fresh open of a valid key that is not the
     * viewer's own. An invalid key ends in the error state without any request.
     */
    private static void openInternal(String pub, final Done cb, boolean restore) {
        close();
        final String requested = pub == null ? "" : pub;
        cur = requested;
        if (!restore && okPub(cur) && !cur.equals(PeopleCtl.myPub)) PeopleCtl.visit(cur, myLv);
        user = null;
        moms = null;
        userErr = false;
        errText = "";
        cpJ = null;
        wallG = null;
        wallV = null;
        if (!okPub(cur)) {
            userErr = true;
            errText = "User not found.";
            return;
        }
        // -------- instant paint from cache --------
        CachedProf c;
        // A hit paints the saved parts at once; a plain open still refetches, while a restore
        // stops here when the entry is under 60 seconds old. Example: an entry 45 seconds old
        // restores without requests, and one 61 seconds old refetches.
        synchronized (CACHE) { c = CACHE.get(requested); }
        if (c != null && c.user != null) {
            user = c.user;
            moms = c.moms;
            cpJ = c.cpJ;
            wallG = c.wallG;
            wallV = c.wallV;
            userAt = c.at;
            if (restore && System.currentTimeMillis() - c.at < 60_000) return;
        }
        // On success the basics are stored and cached, then the couple and wall requests start
        // with the uid and rk. On failure the error text falls back to err when the result has
        // none. cb runs in both cases.
        profileCall = Api.get("/api/users/" + Api.enc(requested), 0, new Api.Callback() {
            @Override public void done(Api.Result r) {
                if (!requested.equals(cur)) return; // a later open superseded this one
                JSONObject u = (r.ok && r.json != null)
                        ? r.json.optJSONObject("user") : null;
                if (u != null) {
                    user = u;
                    userAt = System.currentTimeMillis();
                    userErr = false;
                    saveCache(requested); // basics saved before the extras fan out
                    // Extras need the uid and rk from the user object.
                    askCp(requested, u.optString("uid", ""), cb);
                    askWall(requested, u.optString("uid", ""), u.optString("rk", ""), cb);
                    tellPage(u);
                } else {
                    userErr = true;
                    errText = r.error().isEmpty() ? "err" : r.error();
                }
                if (cb != null) cb.done();
            }
        });
        // -------- featured moments --------
        featuredCall = Api.get("/api/moments?tab=featured&pub=" + Api.enc(requested), 0,
                new Api.Callback() {
            @Override public void done(Api.Result r) {
                if (!requested.equals(cur)) return;
                Object ms = (r.ok && r.json != null)
                        ? r.json.opt("moments") : null;
                if (ms instanceof JSONArray) {
                    moms = (JSONArray) ms;
                    saveCache(requested);
                    if (cb != null) cb.done();
                }
            }
        });
    }

    static void close() {
        // A fired call's callback still runs; the requested != cur guard drops it.
        cur = "";
        if (profileCall != null) profileCall.cancel();
        if (featuredCall != null) featuredCall.cancel();
        if (coupleCall != null) coupleCall.cancel();
        if (wallCall != null) wallCall.cancel();
        profileCall = null;
        featuredCall = null;
        coupleCall = null;
        wallCall = null;
        user = null;
        moms = null;
        userErr = false;
        errText = "";
        cpJ = null;
        wallG = null;
        wallV = null;
    }

    private static void askCp(final String requested, String otherUid, final Done cb) {
        // No uid means no couple request, so cpJ stays as cached or null.
        if (otherUid == null || otherUid.length() == 0) return;
        if (coupleCall != null) coupleCall.cancel();
        coupleCall = Api.get("/api/cp/of?sh=" + Api.enc(otherUid), 0, new Api.Callback() {
            @Override public void done(Api.Result r) {
                if (!requested.equals(cur)) return;
                try {
                    JSONObject b = (r.ok && r.json != null)
                            ? r.json.optJSONObject("pair") : null;
                    // Any parse failure leaves no card; cb still runs so the page repaints.
                    cpJ = b == null ? null : cpShape(b);
                    saveCache(requested);
                } catch (Exception ignored) { cpJ = null; }
                if (cb != null) cb.done();
            }
        });
    }

    private static void askWall(final String requested, String otherUid, String otherRid,
                                final Done cb) {
        if (wallCall != null) wallCall.cancel();
        // Sent even with an empty uid or rid, which go as empty parameters; failed replies are
        // dropped without calling cb.
        wallCall = Api.get("/api/profile/wall?id=" + Api.enc(requested)
                + "&sh=" + Api.enc(otherUid == null ? "" : otherUid)
                + "&rid=" + Api.enc(otherRid == null ? "" : otherRid), 2,
                new Api.Callback() {
            @Override public void done(Api.Result r) {
                if (!requested.equals(cur) || r == null || !r.ok || r.json == null) return;
                wallG = r.json.optJSONArray("gifts");
                // The vehicles array is passed through StoreCtl.gridIds with the entry kind, and
                // that result is what fill shows for other users.
                wallV = StoreCtl.gridIds("entry", r.json.optJSONArray("vehicles"));
                saveCache(requested);
                if (cb != null) cb.done();
            }
        });
    }

    // -------- couple card --------
    // null when the pair has no partner object "b".
    static JSONObject cpShape(JSONObject b) throws Exception {
        JSONObject p = b.optJSONObject("b");
        if (p == null) return null;
        // Level is at least 1. Without an icon, the bundled asset is picked by level clamped to
        // 1..10, so lvl 14 uses lv10. Relative icon and ring paths get Api.base() prefixed.
        int lvl = Math.max(1, b.optInt("lvl", 1));
        String icon = b.optString("icon", "");
        String ring = b.optString("ring", "");
        JSONObject o = new JSONObject();
        o.put("has", 1);
        o.put("lvl", lvl);
        o.put("days", b.optInt("days", 0));
        if (icon.length() == 0) o.put("icon", "file:///android_asset/cp/lv"
                + Math.max(1, Math.min(10, lvl)) + ".webp");
        else o.put("icon", icon.startsWith("http") ? icon : Api.base() + icon);
        o.put("ring", ring.length() == 0 ? "" : (ring.startsWith("http") ? ring : Api.base() + ring));
        o.put("pn", p.optString("name", ""));
        String psh = p.optString("short", "");
        JSONArray pu = new JSONArray();
        // The partner photo list stays empty when the partner has no short id.
        if (psh.length() > 0) pu.put(Api.base() + "/api/profile/photo/" + Api.enc(psh) + ".jpg?v=1");
        o.put("pu", pu);
        o.put("pe", "\uD83D\uDE42");
        return o;
    }

    static String pub() {
        return cur;
    }

    /* Writes the open profile into out.up for the page. */
    static void fill(JSONObject out) {
        if (out == null) return;
        JSONObject me = out.optJSONObject("me");
        // Viewer level is kept only when positive, and is recorded even when no profile is open.
        if (me != null && me.optInt("lv", 0) > 0) myLv = me.optInt("lv", 0);
        if (cur.length() == 0) return; // no other profile open
        try {
            JSONObject up = out.optJSONObject("up");
            if (up == null) {
                up = new JSONObject();
                out.put("up", up);
            }
            // The same pub reuses up and its u object, so values set by earlier fills, such as
            // live, carry over.
            if (!cur.equals(up.optString("pub", ""))) {
                // A fresh page object per opened profile, keeping the selected tab.
                String savedTab = up.optString("tab", "Profile");
                up = new JSONObject();
                up.put("pub", cur);
                up.put("tab", savedTab);
                out.put("up", up);
            }
            JSONObject user = UserFeed.user;
            if (user != null) {
                JSONObject dst = up.optJSONObject("u");
                if (dst == null) {
                    dst = new JSONObject();
                    up.put("u", dst);
                }
                // Missing or JSON null values become empty strings, so the page never sees null
                // here.
                for (int i = 0; i < KEYS.length; i++) {
                    String v = user.opt(KEYS[i]) == null
                            || user.opt(KEYS[i]) == JSONObject.NULL ? "" : String.valueOf(user.opt(KEYS[i]));
                    dst.put(KEYS[i], v);
                }
                if (dst.optString("emoji", "").length() == 0) dst.put("emoji", "\uD83D\uDE42");
                // Crown medals and the family ({id, name}) are handed on as sent; absent ones drop.
                dst.put("medals", user.optJSONArray("medals"));
                dst.put("fam", user.optJSONObject("family"));
                for (int j = 0; j < NUMS.length; j++)
                    dst.put(NUMS[j], user.optInt(NUMS[j], 0));
                boolean mine = user.optBoolean("mine", false);
                dst.put("followed", user.optBoolean("followed", false));
                dst.put("mine", mine);
                // Own profile without a level falls back to the viewer's level.
                int prof = LvKit.of(user);
                // A LvKit.of result of 0 on the own profile is replaced by myLv.
                dst.put("lv", prof == 0 && mine ? myLv : prof);
                // The background URL uses rk, else uid, and only when bg is positive; bg also
                // serves as the URL's version.
                String bgRoom = user.optString("rk", "").length() > 0 ? user.optString("rk", "")
                        : user.optString("uid", "");
                int bv = user.optInt("bg", 0);
                dst.put("bg", bv > 0 && bgRoom.length() > 0
                        ? Api.base() + "/api/gallery/bg/" + Api.enc(bgRoom) + ".jpg?v=" + bv : "");
                JSONArray av = new JSONArray();
                String phv = user.opt("ph") == null ? "1" : String.valueOf(user.opt("ph"));
                String phShort = user.optString("uid", "");
                String rk = user.optString("rk", "");
                // The photo id falls back from uid to rk to the open key; ph sets the version, 1
                // when absent.
                if (phShort.length() <= 0) phShort = rk.length() > 0 ? rk : cur;
                if (phShort.length() > 0) av.put(Api.base() + "/api/profile/photo/" + Api.enc(phShort) + ".jpg?v=" + phv);
                String avInline = user.optString("av", "");
                if (avInline.startsWith("data:image") && avInline.length() < 40000)
                    av.put(avInline); // small inline avatars only
                dst.put("av", av);
                // Works on a copy, so adding by does not change the shared user object or its
                // cache entry.
                JSONObject cand = new JSONObject(user.toString());
                if (!cand.has("by")) cand.put("by", cur);
                JSONArray frameStyle = FrameKit.of(cand);
                dst.put("fr", frameStyle);
                JSONArray frameTiles = new JSONArray();
                // Only other users get a worn-frame tile; the own profile's frames are replaced
                // below by the store grid.
                JSONObject wornFrame = mine ? null : FrameKit.itemOf(cand);
                if (wornFrame != null) {
                    JSONObject frameTile = new JSONObject();
                    JSONArray fu = FrameKit.urls(wornFrame);
                    frameTile.put("n", wornFrame.optString("name", ""));
                    frameTile.put("u", fu.optString(0, ""));
                    frameTile.put("u2", fu.length() > 1 ? fu.optString(1, "") : "");
                    frameTile.put("e", "");
                    frameTile.put("s", 2);
                    frameTiles.put(frameTile);
                }
                if (!mine || !dst.has("frames")) dst.put("frames", frameTiles);
                dst.put("seen", seenText(user));
                // Live if any of the user's ids is in the home live set or a room.
                ArrayList<String> liveIds = new ArrayList<>();
                for (String k : new String[]{"rk", "uid", "by", "id"}) {
                    String id2 = user.optString(k, "");
                    if (id2.length() > 0) liveIds.add(id2);
                }
                // The open key is always checked too. The own profile is never shown live, and a
                // live flag already on dst keeps it on.
                liveIds.add(cur);
                boolean profLive = !mine && (HomeData.liveOf(liveIds) || SeatsData.inRoom(liveIds)
                        || user.optBoolean("inroom", false) || dst.optBoolean("live", false));
                dst.put("live", profLive);
                if (cpJ != null) dst.put("cp", cpJ);
                String veEntry = user.optString("entry", "");
                // Own profile shows its own entry grid. Others show the wall vehicles when
                // non-empty, else the single entry from the user object, else nothing.
                dst.put("vehicles", mine ? StoreCtl.grid("entry", null) : (wallV != null && wallV.length() > 0) ? wallV : veEntry.length() > 0 ? StoreCtl.grid("entry", veEntry) : new JSONArray());
                if (mine)
                    dst.put("frames", StoreCtl.grid("frame", null));
                dst.put("gifts", wallG != null ? GiftCtl.wallGifts(wallG) : new JSONArray());
                // st is ok once a user is loaded; otherwise it is err after a failed profile
                // reply, or loading while waiting.
                up.put("st", "ok");
            } else up.put("st", userErr ? "err" : "loading");
            // -------- moments list --------
            JSONArray moms = UserFeed.moms;
            if (moms != null) {
                JSONArray list = new JSONArray();
                String mine = me == null ? "" : me.optString("name", "");
                // At most 40 moments are shaped and non-object entries are skipped; cc from
                // MomentsData replaces the 0 that mom sets.
                for (int i = 0; i < moms.length() && i < 40; i++) {
                    Object w = moms.opt(i);
                    if (!(w instanceof JSONObject)) continue;
                    JSONObject d = mom((JSONObject) w, mine);
                    d.put("cc", MomentsData.ccOf(String.valueOf(((JSONObject) w).opt("id"))));
                    list.put(d);
                }
                up.put("list", list);
                up.put("loaded", true);
            } else {
                up.put("list", new JSONArray());
                up.put("loaded", false);
            }
        } catch (Exception ignored) {
        }
    }

    /** One server moment shaped for the page's moment row; own posts show the viewer's name. */
    static JSONObject mom(JSONObject m, String myName) throws Exception {
        JSONObject o = new JSONObject();
        String b = m.optString("by", "");
        String av = m.optString("av", "");
        // Empty or data-URI avatars become the author's photo URL, or empty when the moment has no
        // author.
        if (av.length() == 0 || av.startsWith("data:"))
            av = b.length() > 0 ? Api.base() + "/api/profile/photo/" + Api.enc(b) + ".jpg?v=1" : "";
        boolean mine = m.optBoolean("mine", false);
        o.put("id", m.opt("id"));
        o.put("by", b);
        // Own moments show the viewer name passed in by fill when there is one.
        o.put("name", mine && myName.length() > 0 ? myName : m.optString("name", ""));
        o.put("text", m.optString("text", ""));
        o.put("imgs", m.optInt("imgs"));
        o.put("at", m.opt("at"));
        o.put("mine", mine);
        o.put("followed", m.optBoolean("followed", false));
        o.put("av", av);
        o.put("emoji", m.optString("emoji", "").length() > 0 ? m.optString("emoji", "") : "\uD83D\uDE42");
        o.put("liked", m.optBoolean("liked", false));
        o.put("likes", m.optInt("likes"));
        o.put("cc", 0);
        o.put("lv", m.optInt("lv"));
        return o;
    }
}
