/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Req: one request as the Routes see it: method, path (no query), URL-decoded query parameters, the JSON body
 * (never null), headers, the path split into segments, and the calling user. The caller is found from the
 * identity the app's Api sends: X-Acct-Token (login token), else X-Sid (sid), else X-Game-Token (game token),
 * else a query/body "id" or "sid" naming a user's sid or device id.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Req {
    final String method, path;
    final JSONObject body;
    final String raw;          // body text as sent ("" when none)
    final String[] seg;
    final Db db;
    private final Map<String, String> query = new HashMap<>();
    private final HttpExchange ex;

    Req(HttpExchange ex, Db db) throws IOException {
        this.ex = ex;
        this.db = db;
        this.method = ex.getRequestMethod().toUpperCase();
        String p = ex.getRequestURI().getRawPath();
        this.path = p == null || p.isEmpty() ? "/" : decode(p.replace("+", "%2B"));
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) {
            for (String kv : rq.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = decode(eq < 0 ? kv : kv.substring(0, eq));
                String v = eq < 0 ? "" : decode(kv.substring(eq + 1));
                if (!query.containsKey(k)) query.put(k, v);
            }
        }
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        this.seg = parts.toArray(new String[0]);
        this.raw = readAll(ex.getRequestBody());
        JSONObject b = null;
        String t = raw.trim();
        if (t.startsWith("{")) {
            try { b = new JSONObject(t); } catch (JSONException ignored) { }
        }
        this.body = b != null ? b : new JSONObject();
    }

    /** Test-side constructor (no exchange): method, path with optional query, JSON body. */
    Req(Db db, String method, String pathAndQuery, JSONObject body) {
        this.ex = null;
        this.db = db;
        this.method = method;
        int qi = pathAndQuery.indexOf('?');
        this.path = qi < 0 ? pathAndQuery : pathAndQuery.substring(0, qi);
        if (qi >= 0) {
            for (String kv : pathAndQuery.substring(qi + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (kv.isEmpty()) continue;
                query.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        }
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        this.seg = parts.toArray(new String[0]);
        this.body = body == null ? new JSONObject() : body;
        this.raw = this.body.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Query parameter, "" when absent. */
    String q(String k) {
        String v = query.get(k);
        return v == null ? "" : v;
    }

    boolean has(String k) {
        return query.containsKey(k);
    }

    long qLong(String k, long def) {
        String v = q(k).trim();
        if (v.isEmpty()) return def;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Body string value, "" when absent (numbers are given as their text). */
    String b(String k) {
        Object v = body.opt(k);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    /** Query value, else body value. */
    String arg(String k) {
        String v = q(k);
        return v.isEmpty() ? b(k) : v;
    }

    String header(String k) {
        if (ex == null) return "";
        String v = ex.getRequestHeaders().getFirst(k);
        return v == null ? "" : v;
    }

    /** The caller, or null. */
    User me() {
        String t = header("X-Acct-Token").trim();
        if (!t.isEmpty()) {
            User u = db.byToken(t);
            if (u != null) return u;
        }
        String s = header("X-Sid").trim();
        if (!s.isEmpty()) {
            User u = db.bySid(s);
            if (u != null) return u;
        }
        String g = header("X-Game-Token").trim();
        if (!g.isEmpty()) {
            User u = db.byGameToken(g);
            if (u != null) return u;
        }
        for (String k : new String[]{"id", "sid"}) {
            String v = arg(k);
            if (v.isEmpty()) continue;
            User u = db.bySid(v);
            if (u == null) u = db.byDid(v);
            if (u != null) return u;
        }
        return null;
    }

    /** The caller, or a 401 "Please log in again." */
    User need() {
        User u = me();
        if (u == null) throw new Halt(401, "Please log in again.");
        return u;
    }

    /** The caller of a game-token (flag 1) endpoint: the user bound to X-Game-Token, else 401
     *  {"ok":false,"error":"game token","need_token":true}. */
    User needGame() {
        User u = db.byGameToken(header("X-Game-Token").trim());
        if (u == null) {
            JSONObject o = new JSONObject();
            try {
                o.put("ok", false).put("error", "game token").put("need_token", true);
            } catch (JSONException ignored) { }
            throw new Halt(401, o);
        }
        return u;
    }
}
