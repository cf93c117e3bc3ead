/*
 * Loads the gift catalog and the user's wallet off the UI thread and reports both as one
 * JavaScript call string. pull starts a daemon Job. Job fetches the catalog on a second thread
 * while fetching the wallet itself, then waits up to 30 s for the catalog. A good catalog is saved
 * to SharedPreferences, and a failed one is replaced by the saved copy, flagged stale. init must
 * run first or nothing is saved or restored.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class GiftsData {
    static final String GIFTS = "/api/gifts";

    /**
     * This is set once by init. While it is null, saved returns null and keep does nothing.
     */
    private static SharedPreferences prefs;

    private GiftsData() {}

    static void init(Context context) {
        if (prefs == null && context != null) {
            prefs = context.getApplicationContext().getSharedPreferences("lannodor_gifts", 0);
        }
    }

    static boolean goodCatalog(JSONObject j) {
        if (j == null) return false;
        JSONArray a = j.optJSONArray("gifts");
        return a != null && a.length() > 0;
    }

    static boolean goodWallet(JSONObject j) {
        // diamonds must be a JSON number; a string such as "5" fails.
        return j != null && j.opt("diamonds") instanceof Number;
    }

    static JSONObject saved() {
        try {
            String raw = (prefs != null) ? prefs.getString("catalog", "") : "";
            // A missing or empty value, unparsable JSON, or a catalog without gifts all yield
            // null.
            if (raw.length() == 0) return null;
            JSONObject j = new JSONObject(raw);
            return goodCatalog(j) ? j : null;
        } catch (Exception e) { return null; }
    }

    private static void keep(String body) {
        try {
            if (prefs != null) prefs.edit().putString("catalog", body).apply();
        } catch (Exception e) {}
    }

    static String safeTag(String t) {
        // The tag is placed inside a double-quoted JS string, so only letters, digits and
        // underscores are kept, up to 40 characters. For example, a-b"c becomes abc.
        String s = (t == null) ? "" : t.replaceAll("[^A-Za-z0-9_]", "");
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    static String code(String tag, JSONObject cat, JSONObject wal, boolean stale) {
        String payload = "{\"a\":" + (cat == null ? "null" : cat.toString())
                + ",\"b\":" + (wal == null ? "null" : wal.toString())
                + ",\"s\":" + (stale ? 1 : 0) + "}";
        // U+2028 and U+2029 are legal inside JSON strings but end a line in older JavaScript, so
        // they are escaped before the payload is evaluated as script.
        payload = payload.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        return "window.__gsDone&&window.__gsDone(\"" + safeTag(tag) + "\"," + payload + ")";
    }

    /**
     * Nothing is returned. sink.js is called once, on the Job thread, whether or not the fetches
     * succeed.
     */
    static void pull(String tag, String share, String name, Sink sink) {
        Thread th = new Thread(new Job(tag, share, name, sink));
        th.setDaemon(true);
        th.start();
    }

    interface Sink { void js(String js); }

    private static final class Fetch implements Runnable {
        final String path;
        final int flags;
        /**
         * This is written on the catalog thread and read by Job after join, hence volatile. It
         * stays null if the fetch has not finished.
         */
        volatile Api.Result res;

        Fetch(String path, int flags) {
            this.path = path;
            this.flags = flags;
        }

        @Override
        public void run() { res = Api.getSync(path, flags, 0); }
    }

    private static final class Job implements Runnable {
        final String tag;
        final String share;
        final String name;
        final Sink sink;

        Job(String tag, String share, String name, Sink sink) {
            this.tag = tag;
            this.share = share;
            this.name = name;
            this.sink = sink;
        }

        @Override
        public void run() {
            JSONObject cat = null;
            JSONObject wal = null;
            boolean stale = false;
            try {
                String wpath = "/api/wallet?id=" + Api.enc(Api.sid())
                        + "&sh=" + Api.enc(share == null ? "" : share)
                        + "&nm=" + Api.enc(name == null ? "" : name);
                Fetch catF = new Fetch(GIFTS, 2);
                Fetch walF = new Fetch(wpath, 2);
                Thread catT = new Thread(catF);
                catT.setDaemon(true);
                catT.start();
                walF.run();
                // After 30 s Job proceeds anyway. A catalog still pending leaves res null and is
                // treated as a failure.
                catT.join(30000);
                Api.Result rc = catF.res;
                Api.Result rw = walF.res;
                if (rc != null && rc.ok && goodCatalog(rc.json)) {
                    cat = rc.json;
                    keep(rc.text);
                } else {
                    cat = saved();
                    // stale is 1 only when the saved catalog is served. With neither catalog
                    // available, a is null and s is 0.
                    stale = cat != null;
                }
                if (rw != null && rw.ok && goodWallet(rw.json)) {
                    wal = rw.json;
                    WalletData.accept(rw.json);
                }
            } catch (Exception e) {}
            sink.js(code(tag, cat, wal, stale));
        }
    }
}
