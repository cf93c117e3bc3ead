/*
 * Keeps three in-memory maps loaded from /api/official/tags: the tag for each sid (only "official"
 * or "vofficial"), a custom display id for each sid, and custom ids mapped back to the original
 * ones. init schedules a first load 2s later on the main thread, and maybeLoad posts another once
 * 20s have passed since the last load started. GotTags rebuilds all three maps from each answer
 * and swaps them in whole, so readers always see a complete map. NMe.again() is called only when
 * the tags or the custom ids changed.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Loads /api/official/tags: the official tags per sid, custom display ids, and the map from
 * custom ids back to the original ones.
 */
final class OfficialCtl {
    private OfficialCtl() {}

    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Set when a load starts, not when it succeeds, so a failed load also waits out the 20
     * seconds.
     */
    private static long loadAt = 0;

    static void init(MainActivity act) {
        H.postDelayed(new Load(), 2000);
    }

    /** reloads when the last load is more than 20 seconds old */
    static void maybeLoad() {
        if (System.currentTimeMillis() - loadAt > 20000) H.post(new Load());
    }

    static final class Load implements Runnable {
        public void run() {
            loadAt = System.currentTimeMillis();
            // Throwable is caught so a failing request cannot break the main-thread Runnable.
            try { Api.get("/api/official/tags", 2, new GotTags()); } catch (Throwable ignored) {}
        }
    }

    static final class GotTags implements Api.Callback {
        public void done(Api.Result res) {
            // A failed answer keeps the previous maps.
            if (res == null || !res.ok || res.json == null) return;
            JSONObject tg = res.json.optJSONObject("tags");
            HashMap<String, String> next = new HashMap<String, String>();
            if (tg != null) {
            for (Iterator<String> it = tg.keys(); it.hasNext();) {
                String sid = it.next();
                // Values are trimmed and lowercased, e.g. " Official " becomes "official"; any
                // other value is dropped.
                String v = tg.optString(sid, "").trim().toLowerCase();
                if (sid != null && sid.length() > 0 && ("official".equals(v) || "vofficial".equals(v))) next.put(sid, v);
            }
            }
            JSONObject idObj = res.json.optJSONObject("ids");
            HashMap<String, String> nextIds = new HashMap<String, String>();
            if (idObj != null) for (Iterator<String> it = idObj.keys(); it.hasNext();) {
                String sid = it.next();
                String customId = idObj.optString(sid, "").trim();
                if (sid != null && sid.length() > 0 && customId.length() > 0) nextIds.put(sid, customId);
            }
            JSONObject revObj = res.json.optJSONObject("rev");
            HashMap<String, String> nextRev = new HashMap<String, String>();
            if (revObj != null) for (Iterator<String> it = revObj.keys(); it.hasNext();) {
                String old = it.next(); String now = revObj.optString(old, "").trim();
                if (old != null && old.length() > 0 && now.length() > 0) nextRev.put(old, now);
            }
            // A change to rev alone does not trigger NMe.again().
            boolean changed = !next.equals(tags) || !nextIds.equals(customIds);
            // Each map is a new object that is never changed after it is published; volatile makes
            // the swap visible to other threads.
            tags = next; customIds = nextIds; revIds = nextRev;
            if (changed) NMe.again();
        }
    }

    /** sid → "official" | "vofficial" */
    private static volatile HashMap<String, String> tags = new HashMap<String, String>();
    private static volatile HashMap<String, String> customIds = new HashMap<String, String>();
    private static volatile HashMap<String, String> revIds = new HashMap<String, String>();

    /** The tag for this sid as the server sent it, empty if none. */
    static String tagOf(String sid) {
        if (sid == null) return "";
        sid = sid.trim();
        if (sid.length() == 0) return "";
        String v = tags.get(sid);
        return v == null ? "" : v;
    }

    /**
     * The account's tag wins; the profile's tag is used only when the account has none.
     */
    static String tagOf(String accountId, String profileId) {
        String v = tagOf(accountId);
        return v.length() > 0 ? v : tagOf(profileId);
    }

    static String displayId(String id) {
        if (id == null) return "";
        id = id.trim();
        if (id.length() == 0) return "";
        String v = customIds.get(id);
        // Ids without a custom id come back trimmed.
        return v != null && v.length() > 0 ? v : id;
    }
    static String displayId(String profileId, String accountId) {
        // The order is profile custom id, then account custom id, then the trimmed profile id,
        // then the trimmed account id.
        if (profileId != null && profileId.trim().length() > 0) {
            String v = customIds.get(profileId.trim());
            if (v != null && v.length() > 0) return v;
        }
        if (accountId != null && accountId.trim().length() > 0) {
            String v = customIds.get(accountId.trim());
            if (v != null && v.length() > 0) return v;
        }
        return profileId != null && profileId.trim().length() > 0 ? profileId.trim() : (accountId == null ? "" : accountId.trim());
    }

    /** A custom id resolves to its original id; anything else comes back trimmed. */
    static String resolveId(String name) {
        if (name == null) return "";
        name = name.trim();
        // The lookup uses the trimmed name; with no entry or an empty one, the trimmed name is
        // returned.
        String v = revIds.get(name);
        return v != null && v.length() > 0 ? v : name;
    }
}
