/*
 * The app's HTTP client for its backend. Every call runs on a small daemon pool and hands a Result
 * to its Callback on the main looper; the Sync variants block the calling thread instead. The base
 * URL comes from a setting (the "lannodor.api" system property, else the last configured or saved
 * value), never from a host written here. The session id (sid), device id (did) and the game
 * token live here; flags pick which identity goes with a request: 0 sends the account identity,
 * 2 sends the path as given, 1 also sends the game token from joinGame. base, sid and did are kept
 * in preferences so the foreground service can call the API without the activity.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Static HTTP client for the app's backend. */
final class Api {
    /** Setting that points the app at its backend, e.g. http://127.0.0.1:8080. */
    static final String BASE_PROP = "lannodor.api";
    /** Used when a call gives no timeout (or 0 for the Sync calls). */
    static final int TIMEOUT = 15000;
    /** Bodies are read up to this many bytes. */
    private static final int MAX_BODY = 1 << 20;

    private static volatile String base = "";
    private static volatile String sid = "";
    private static volatile String did = "";
    private static volatile String gameTok = "";
    private static SharedPreferences sp;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(6, new Daemon());

    private Api() {}

    /** One HTTP answer. ok is transport success (a 2xx with an answer). */
    static final class Result {
        boolean ok;
        int status;
        boolean noNet;
        JSONObject json;
        JSONArray arr;
        String text = "";
        boolean needToken;
        boolean stale;

        /** The server's error text, "" when none. */
        String error() {
            if (json == null) return "";
            String e = json.optString("error", "");
            return e.length() > 0 ? e : json.optString("msg", "");
        }
    }

    interface Callback { void done(Result r); }

    /** A running call. cancel() drops the connection; the callback still runs with what came back. */
    static final class Call implements Runnable {
        final String method, path; final JSONObject body; final int flags, timeout; final Callback cb;
        volatile boolean cancelled;
        volatile HttpURLConnection conn;

        Call(String method, String path, JSONObject body, int flags, int timeout, Callback cb) {
            this.method = method; this.path = path; this.body = body; this.flags = flags;
            this.timeout = timeout; this.cb = cb;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }

        public void run() {
            Result r = exec(this);
            if (cb != null) MAIN.post(new Deliver(cb, r));
        }
    }

    private static final class Deliver implements Runnable {
        final Callback cb; final Result r;
        Deliver(Callback cb, Result r) { this.cb = cb; this.r = r; }
        public void run() { cb.done(r); }
    }

    private static final class Daemon implements ThreadFactory {
        public Thread newThread(Runnable r) { Thread t = new Thread(r, "api"); t.setDaemon(true); return t; }
    }

    /** Restores the saved base, sid and did; the setting, when present, wins for the base. */
    static synchronized void init(Context c) {
        if (sp == null && c != null) {
            sp = c.getApplicationContext().getSharedPreferences("lannodor_api", Context.MODE_PRIVATE);
            if (base.length() == 0) base = sp.getString("base", "");
            if (sid.length() == 0) sid = sp.getString("sid", "");
            if (did.length() == 0) did = sp.getString("did", "");
        }
        String set = System.getProperty(BASE_PROP, "");
        if (set.length() > 0) { base = trim(set); save(); }
    }

    /** Takes base, sid and did from a pushed snapshot; the setting keeps the base. */
    static void configure(JSONObject snap) {
        if (snap == null) return;
        String b = trim(snap.optString("base", ""));
        if (System.getProperty(BASE_PROP, "").length() == 0 && b.startsWith("http")) base = b;
        String s = snap.optString("sid", "");
        if (s.length() > 0 && !s.equals(sid)) setSession(s, null);
        String d = snap.optString("did", "");
        if (d.length() > 0) did = d;
        save();
    }

    static String base() { return base; }
    static String sid() { return sid; }
    /** The device id the server knows, else the app's own. */
    static String did() { return did.length() > 0 ? did : Account.device(); }
    static boolean hasSession() { return sid.length() > 0 && base.length() > 0; }
    static boolean hasGameToken() { return gameTok.length() > 0; }

    /** A new sid drops the game token, which was bound to the old one. */
    static void setSession(String s, String gameToken) {
        String n = s == null ? "" : s;
        if (!n.equals(sid)) gameTok = "";
        sid = n;
        if (gameToken != null) gameTok = gameToken;
        save();
    }

    static void clearSession() { sid = ""; gameTok = ""; save(); }

    static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    static Call get(String path, int flags, Callback cb) { return get(path, flags, TIMEOUT, cb); }
    static Call get(String path, int flags, int timeoutMs, Callback cb) { return start("GET", path, null, flags, timeoutMs, cb); }
    static Call post(String path, JSONObject body, int flags, Callback cb) { return post(path, body, flags, TIMEOUT, cb); }
    static Call post(String path, JSONObject body, int flags, int timeoutMs, Callback cb) { return start("POST", path, body, flags, timeoutMs, cb); }

    static Result getSync(String path, int flags, int timeoutMs) { return exec(new Call("GET", path, null, flags, timeoutMs, null)); }
    static Result postSync(String path, JSONObject body, int flags, int timeoutMs) { return exec(new Call("POST", path, body, flags, timeoutMs, null)); }

    /** Joins the server's game session; the token it returns goes with every flag-1 request. */
    static void joinGame(Callback cb) { joinGame(TIMEOUT, cb); }
    static void joinGame(int timeoutMs, Callback cb) {
        JSONObject b = new JSONObject();
        try { b.put("id", sid); } catch (Exception ignored) {}
        start("POST", "/api/game/join", b, 0, timeoutMs, new Joined(cb));
    }

    private static final class Joined implements Callback {
        final Callback cb;
        final String forSid = sid;
        Joined(Callback cb) { this.cb = cb; }
        public void done(Result r) {
            String t = r.json != null ? r.json.optString("token", "") : "";
            if (r.ok && !r.stale && forSid.equals(sid) && t.length() > 0) gameTok = t;
            if (cb != null) cb.done(r);
        }
    }

    private static Call start(String method, String path, JSONObject body, int flags, int timeoutMs, Callback cb) {
        Call c = new Call(method, path, body, flags, timeoutMs > 0 ? timeoutMs : TIMEOUT, cb);
        POOL.execute(c);
        return c;
    }

    private static Result exec(Call call) {
        Result r = new Result();
        String forSid = sid;
        HttpURLConnection c = null;
        try {
            if (base.length() == 0) { r.noNet = true; return r; }
            String url = call.path.startsWith("http") ? call.path : base + call.path;
            c = (HttpURLConnection) new URL(url).openConnection();
            call.conn = c;
            AppSig.sign(c);
            int to = call.timeout > 0 ? call.timeout : TIMEOUT;
            c.setConnectTimeout(Math.min(to, 10000));
            c.setReadTimeout(to);
            c.setRequestMethod(call.method);
            c.setRequestProperty("User-Agent", "VoiceRoomApp");
            c.setRequestProperty("Accept", "application/json");
            if ((call.flags & 2) == 0 && Account.token().length() > 0) {
                c.setRequestProperty("X-Acct-Token", Account.token());
                if (sid.length() > 0) c.setRequestProperty("X-Sid", sid);
            }
            if ((call.flags & 1) != 0 && gameTok.length() > 0) c.setRequestProperty("X-Game-Token", gameTok);
            if ("POST".equals(call.method)) {
                byte[] out = (call.body == null ? "{}" : call.body.toString()).getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Not in streaming mode: a streamed POST that meets a 401 throws instead of answering.
                OutputStream os = c.getOutputStream();
                try { os.write(out); } finally { os.close(); }
            }
            r.status = c.getResponseCode();
            AppSig.read(c);
            InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            r.text = in == null ? "" : read(in);
            String t = r.text.trim();
            try {
                if (t.startsWith("{")) r.json = new JSONObject(t);
                else if (t.startsWith("[")) r.arr = new JSONArray(t);
            } catch (Exception ignored) {}
            r.ok = r.status >= 200 && r.status < 300;
            r.needToken = (call.flags & 1) != 0 && r.status == 401
                    && (r.json == null || r.json.optBoolean("need_token", true));
            if (r.needToken) gameTok = "";
        } catch (Exception e) {
            if (r.status == 0) r.noNet = true;
            r.ok = false;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
        r.stale = !forSid.equals(sid);
        return r;
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < MAX_BODY) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } finally { in.close(); }
    }

    private static String trim(String b) {
        String s = b == null ? "" : b.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static void save() {
        SharedPreferences p = sp;
        if (p != null) try { p.edit().putString("base", base).putString("sid", sid).putString("did", did).apply(); } catch (Exception ignored) {}
    }
}
