/*
 * Keeps the current week's crown ranks per user and the medal image per rank. Both are held as
 * JSON objects, saved under keys "b" and "m" in the "lannodor_royal" preferences and restored once
 * by init(). refresh() fetches /api/royal/badges, replaces either map whose text changed, saves
 * both and reports through Done whether anything changed. A failed fetch is made due again after
 * one minute through stale(). fill() then stamps crown fields onto user objects inside a room
 * payload.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Royal Crown rank badges, cached from /api/royal/badges:
 * b = {uid: rank 1..3}, m = {rank: medal image path}.
 */
final class RoyalData {

    private RoyalData() {}

    interface Done { void done(boolean changed); }

    private static MainActivity act;
    private static SharedPreferences sp;
    private static volatile JSONObject rankByUid = new JSONObject();
    // rank -> medal asset URL
    private static volatile JSONObject medalUrls = new JSONObject();
    /**
     * Time of the last fetch attempt, or 0 if none has been tried. put() relies on 0 to avoid
     * wiping crowns before any data exists.
     */
    private static volatile long tried = 0;
    private static volatile boolean busy = false;

    /** How long a fetch stays fresh. */
    static final long EVERY_MS = 5 * 60 * 1000L;

    static void init(Context c) {
        // Only the first call with a context loads the cache, and later calls return at once.
        if (sp != null || c == null) return;
        sp = c.getApplicationContext().getSharedPreferences("lannodor_royal", Context.MODE_PRIVATE);
        try { rankByUid = new JSONObject(sp.getString("b", "{}")); } catch (Exception e) { rankByUid = new JSONObject(); }
        try { medalUrls = new JSONObject(sp.getString("m", "{}")); } catch (Exception e) { medalUrls = new JSONObject(); }
    }

    /** 0 = no current-week rank. */
    static int rank(String uid) {
        if (uid == null || uid.length() == 0) return 0;
        // A missing uid reads as 0, and any value outside 1..3 is also reported as 0.
        int r = rankByUid.optInt(uid);
        return (r >= 1 && r <= 3) ? r : 0;
    }

    /** Absolute URL for a rank's medal, or '' if not loaded yet. */
    static String medal(int rk) {
        String raw = medalUrls.optString(String.valueOf(rk), "");
        if (raw.length() == 0) return "";
        // Absolute "http…" values pass through. Others get exactly one slash before Api.base(),
        // e.g. "img/a.webp" becomes base + "/img/a.webp".
        if (raw.startsWith("http")) return raw;
        return Api.base() + (raw.startsWith("/") ? raw : "/" + raw);
    }

    static boolean stale() { return !busy && System.currentTimeMillis() - tried > EVERY_MS; }

    static void refresh(final Done cb) {
        // A call made while a fetch is running returns without invoking cb.
        if (busy) return; busy = true; tried = System.currentTimeMillis();
        Api.get("/api/royal/badges", 2, new Api.Callback() { @Override public void done(Api.Result r) {
            RoyalData.busy = false; boolean ch = false;
            if (r.ok && r.json != null) {
                JSONObject b = r.json.optJSONObject("b"), m = r.json.optJSONObject("m");
                // The maps are compared by their text form. Only a differing map is replaced, and
                // only then are the maps saved.
                if (b != null && !b.toString().equals(rankByUid.toString())) { rankByUid = b; ch = true; }
                if (m != null && !m.toString().equals(medalUrls.toString())) { medalUrls = m; ch = true; }
                if (ch) keep();
                tellPage();
            } else tried = System.currentTimeMillis() - (EVERY_MS - 60L * 1000L);   // retry in 60s, not 5 min
            if (cb != null) cb.done(ch);
        }});
    }

    private static void keep() { try { if (sp != null) sp.edit().putString("b", rankByUid.toString()).putString("m", medalUrls.toString()).apply(); } catch (Exception ignored) {} }

    /**
     * Stamp {crown, crownImg} onto the "me" user (by id) and the "up" -> "u" user (by uid).
     */
    static void fill(JSONObject x) {
        if (x == null) return;
        try {
            JSONObject me = x.optJSONObject("me");
            if (me != null) put(me, me.optString("id", ""));
            JSONObject o = x.optJSONObject("up");
            JSONObject occ = (o == null) ? null : o.optJSONObject("u");
            if (occ != null) put(occ, occ.optString("uid", ""));
        } catch (Exception ignored) {}
    }
    private static void put(JSONObject u, String uid) throws Exception {
        int rk = rank(uid);
        if (rk == 0) {
            // Only wipe once badges have been fetched or loaded
            if (tried > 0 || rankByUid.length() > 0) { u.remove("crown"); u.remove("crownImg"); }
            return;
        }
        u.put("crown", rk);
        u.put("crownImg", medal(rk));   // '' until the medal URLs are loaded
    }

    static void bind(MainActivity a) { act = a; tellPage(); }

    /**
     * With sp set back to null, the next init() reads the preferences again.
     */
    static void unloadForTest() {
        sp = null;
        rankByUid = new JSONObject(); medalUrls = new JSONObject(); tried = 0; busy = false;
    }

    /**
     * Unlike unloadForTest, this also deletes both saved keys but keeps sp, so init() will not
     * reload them.
     */
    static void reset() {
        rankByUid = new JSONObject(); medalUrls = new JSONObject(); tried = 0; busy = false;
        try { if (sp != null) sp.edit().remove("b").remove("m").apply(); } catch (Exception ignored) {}
    }

    static void tellPage() { }
}
