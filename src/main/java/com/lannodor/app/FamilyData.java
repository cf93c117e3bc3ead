/*
 * Holds the family screen's state in static volatile fields and fills it from HTTP calls. load
 * fetches either the user's own family (empty id) or another family by id. loadRank and search
 * fill their own result fields, and the write actions post a body and then refresh. Every reply
 * lands in a callback class that updates the shared fields and then calls the registered Ui's
 * changed or toast. init must run first so the own-family JSON can be restored from and saved to
 * SharedPreferences; busy allows one write action at a time and loading one load at a time.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lannodor family data controller: owns family state and the family API calls,
 * and reports changes to the registered {@link Ui}.
 */
final class FamilyData {
    /**
     * Receiver for callback results; changed means the values returned by current, rank or
     * searchResults may have been replaced.
     */
    interface Ui {
        void changed();
        void toast(String text);
    }

    private static volatile Ui ui;
    private static volatile JSONObject data;
    private static volatile JSONObject rankData;
    private static volatile JSONArray searchList;
    /**
     * Empty means the user's own family, otherwise the id of the family being viewed; LoadCb and
     * saveMe both compare against it at callback time.
     */
    private static volatile String curFid = "";
    /**
     * Time of the last successful load or state-bearing action, used by load's 8-second reuse
     * window.
     */
    private static volatile long lastMs;
    private static volatile boolean loading;
    /**
     * Set by each write action and cleared in ActCb or when building the body throws; while set,
     * further write actions are ignored.
     */
    private static volatile boolean busy;
    private static SharedPreferences sp;

    private FamilyData() {}

    static void setUi(Ui ui) { FamilyData.ui = ui; }

    static JSONObject current() { return data; }

    static JSONObject rank() { return rankData; }

    static JSONArray searchResults() { return searchList; }

    static String viewingFid() { return curFid; }
    static boolean isLoading() { return loading; }
    static boolean isBusy() { return busy; }

    /**
     * Runs only once: later calls return because sp is already set. A saved string that does not
     * parse leaves data null instead of failing startup.
     */
    static void init(Context ctx) {
        if (sp != null || ctx == null) return;
        sp = ctx.getApplicationContext()
                .getSharedPreferences("lannodor_family", Context.MODE_PRIVATE);
        String saved = sp.getString("me", "");
        if (saved.length() > 0) {
            try { data = new JSONObject(saved); }
            catch (Exception ignored) { data = null; }
        }
    }

    static void load(String fid, boolean force) {
        // curFid is overwritten before the loading check so that a LoadCb for an earlier id sees a
        // mismatch and drops its result.
        curFid = fid == null ? "" : fid.trim();
        long now = System.currentTimeMillis();
        final String requested = curFid;
        // The network is skipped only when not forced, data exists, the own family is requested
        // and under 8000 ms have passed. For example, load("", false) 5 s after a success just
        // notifies, while load("", true) always requests.
        if (!force && data != null && requested.length() == 0 && now - lastMs < 8000) {
            notifyUi();
            return;
        }
        if (loading) return;
        loading = true;
        String url = requested.length() > 0
                ? "/api/family/view?fid=" + Api.enc(requested)
                : "/api/family/me";
        Api.get(url, 1, new LoadCb(requested));
    }

    static void loadRank() { loadRank("this"); }

    /**
     * Null falls back to "this"; there is no guard, so every call sends a request.
     */
    static void loadRank(String period) {
        String p = period == null ? "this" : period;
        Api.get("/api/family/rank?p=" + Api.enc(p), 1, new RankCb(++rankSeq));
    }
    /** Counts loadRank calls; only the reply to the latest one is kept. */
    private static int rankSeq;

    static void search(String q) {
        if (q == null) q = "";
        Api.get("/api/family/search?q=" + Api.enc(q.trim()), 1, new SearchCb());
    }

    static void create(String name, String notice) {
        create(name, notice, "", 0, 0);
    }

    /**
     * The photo key is left out when empty. busy is released here only if building the body
     * throws; otherwise ActCb releases it.
     */
    static void create(String name, String notice, String photo, int joinMode, int joinLv) {
        if (busy) return;
        busy = true;
        try {
            JSONObject body = new JSONObject();
            body.put("name", name == null ? "" : name.trim());
            body.put("notice", notice == null ? "" : notice.trim());
            if (photo != null && photo.length() > 0) body.put("photo", photo);
            body.put("join_mode", joinMode);
            body.put("join_lv", joinLv);
            Api.post("/api/family/create", body, 1, new ActCb(true));
        } catch (Exception e) {
            busy = false;
            toast("Could not create family");
        }
    }

    static void join(String fid) {
        if (busy) return;
        busy = true;
        try {
            JSONObject body = new JSONObject();
            body.put("fid", fid == null ? "" : fid.trim());
            Api.post("/api/family/join", body, 1, new ActCb(true));
        } catch (Exception e) {
            busy = false;
            toast("Could not join family");
        }
    }

    /**
     * Sends an empty JSON body; the reply's handling is the same as for every other action.
     */
    static void leave() {
        if (busy) return;
        busy = true;
        Api.post("/api/family/leave", new JSONObject(), 1, new ActCb(true));
    }

    static void signIn() {
        if (busy) return;
        busy = true;
        Api.post("/api/family/signin", new JSONObject(), 1, new ActCb(true));
    }

    static void updateNotice(String notice) {
        if (busy) return;
        busy = true;
        try {
            JSONObject body = new JSONObject();
            body.put("notice", notice == null ? "" : notice.trim());
            Api.post("/api/family/notice", body, 1, new ActCb(true));
        } catch (Exception e) {
            busy = false;
            toast("Could not update notice");
        }
    }

    /**
     * Unlike create and join, a failure while building the body releases busy without any toast.
     */
    static void actRequest(String uid, String action) {
        if (busy) return;
        busy = true;
        try {
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            body.put("action", action);
            Api.post("/api/family/req_act", body, 1, new ActCb(true));
        } catch (Exception e) { busy = false; }
    }

    static void setRole(String uid, int role) {
        if (busy) return;
        busy = true;
        try {
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            body.put("role", role);
            Api.post("/api/family/role", body, 1, new ActCb(true));
        } catch (Exception e) { busy = false; }
    }

    static void kick(String uid) {
        if (busy) return;
        busy = true;
        try {
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            Api.post("/api/family/kick", body, 1, new ActCb(true));
        } catch (Exception e) { busy = false; }
    }

    private static void saveMe(JSONObject json) {
        // Persists only while curFid is empty, so a viewed family's data never replaces the stored
        // own family.
        if (json == null || curFid.length() > 0 || sp == null) return;
        sp.edit().putString("me", json.toString()).apply();
    }

    private static void notifyUi() {
        // The volatile field is read once into a local so the null check and the call use the same
        // receiver.
        Ui u = ui;
        if (u != null) u.changed();
    }

    private static void toast(String text) {
        // Null or empty text is dropped, so callers can pass an optional server message directly.
        if (text == null || text.length() == 0) return;
        Ui u = ui;
        if (u != null) u.toast(text);
    }

    private static final class RankCb implements Api.Callback {
        final int seq;
        RankCb(int s) { seq = s; }
        public void done(Api.Result r) {
            // A failed or superseded reply keeps the previous rankData and sends no notification.
            if (seq == rankSeq && r != null && r.ok && r.json != null) {
                rankData = r.json;
                notifyUi();
            }
        }
    }

    private static final class SearchCb implements Api.Callback {
        public void done(Api.Result r) {
            if (r != null && r.ok && r.json != null) {
                // searchList becomes null when the reply has no "list" array.
                searchList = r.json.optJSONArray("list");
                notifyUi();
            }
        }
    }

    private static final class LoadCb implements Api.Callback {
        final String fid;
        LoadCb(String fid) { this.fid = fid; }
        public void done(Api.Result r) {
            // Cleared before the stale check so a later load can start even when this result is
            // discarded.
            loading = false;
            // The user moved to another family, or back to their own, after this request was sent.
            if (!fid.equals(curFid)) return; // stale view screen
            if (r != null && r.ok && r.json != null) {
                data = r.json;
                lastMs = System.currentTimeMillis();
                saveMe(data);
                notifyUi();
            } else if (r != null && r.error().length() > 0) {
                toast(r.error());
                notifyUi();
            } else {
                notifyUi();
            }
        }
    }

    private static final class ActCb implements Api.Callback {
        final boolean reload;
        ActCb(boolean reload) { this.reload = reload; }
        public void done(Api.Result r) {
            // Cleared first so that every exit, including the failure return, releases the action
            // lock.
            busy = false;
            if (r == null || !r.ok || r.json == null) {
                toast(r != null && r.error().length() > 0 ? r.error() : "Action failed");
                return;
            }
            String msg = r.json.optString("msg", "");
            if (msg.length() > 0) toast(msg);
            // A reply carrying "family" or "has" is taken as full family state and replaces data
            // without another request. Otherwise a forced load of the current id refreshes it,
            // bypassing the 8-second window.
            if (r.json.has("family") || r.json.has("has")) {
                data  = r.json;
                lastMs = System.currentTimeMillis();
                saveMe(data);
                notifyUi();
            } else if (reload) {
                load(curFid, true);
            }
        }
    }
}
