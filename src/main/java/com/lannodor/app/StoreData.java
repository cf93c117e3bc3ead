/*
 * Fetches the store listing for the current session on a daemon thread and reports it to the page
 * through one __stDone call. When there is no session or the fetch fails, it falls back to the
 * last good reply saved for the same session id. init must run before anything is saved or read.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Store — ONLINE ONLY last-good same-ID cache for offline fallback. */
final class StoreData {
    private static SharedPreferences prefs;
    private StoreData() {}
    static void init(Context c) { if (prefs == null && c != null) prefs = c.getApplicationContext().getSharedPreferences("lannodor_store", Context.MODE_PRIVATE); }
    static boolean good(JSONObject j) { return j != null && j.optJSONArray("items") != null; }
    /**
     * Returns the saved listing only for a non-empty sid equal to the stored one and with an
     * "items" array; any parse error gives null.
     */
    static JSONObject saved() { try { SharedPreferences p = prefs; if (p == null) return null; String sid = Api.sid(); if (sid.length() == 0 || !sid.equals(p.getString("sid", ""))) return null; String s = p.getString("text", ""); if (s.length() == 0) return null; JSONObject j = new JSONObject(s); return good(j) ? j : null; } catch (Exception e) { return null; } }
    private static void keep(String s) { try { SharedPreferences p = prefs; if (p != null) p.edit().putString("sid", Api.sid()).putString("text", s).apply(); } catch (Exception ignored) {} }
    static void reset() { try { SharedPreferences p = prefs; if (p != null) p.edit().remove("sid").remove("text").apply(); } catch (Exception ignored) {} }
    static String code(String tag, JSONObject items, boolean cache) {
        // "a" holds the listing or null and "s" is 1 for a cached copy; U+2028 and U+2029 are
        // escaped because older JavaScript treats them as line ends inside strings.
        String j = "{\"a\":" + (items == null ? "null" : items.toString()) + ",\"s\":" + (cache ? 1 : 0) + "}"; j = j.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        return "window.__stDone&&window.__stDone(\"" + GiftsData.safeTag(tag) + "\"," + j + ")";
    }
    static void pull(String tag, Sink sk) { Thread th = new Thread(new Job(tag, sk)); th.setDaemon(true); th.start(); }

    interface Sink { void js(String code); }
    private static final class Job implements Runnable {
        final String tag; final Sink sk; Job(String t, Sink s) { tag = t; sk = s; }
        @Override public void run() { JSONObject items = null; boolean fromCache = false; try {
            // Only a fresh ok reply with an "items" array replaces the saved copy, stored as raw
            // text.
            if (Api.hasSession()) { Api.Result r = Api.getSync("/api/store?id=" + Api.enc(Api.sid()), 2, 0); if (r != null && r.ok && good(r.json)) { items = r.json; keep(r.text); } }
            // The exception is caught before sk.js, so the page always gets exactly one callback,
            // with "a" null when nothing is available.
            if (items == null) { items = saved(); fromCache = items != null; }
        } catch (Exception ignored) {} sk.js(code(tag, items, fromCache)); }
    }
}
