/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Admin: the Hack Guard (/api/hg/list|block|unblock). Only an admin may use it: the request's "tok" must be the
 * admin token of data/admin.json, or the login token of an account whose user ID or phone that file lists.
 * guard(q) watches the requests of the areas that call it: a caller whose User-Agent is not the app's
 * ("VoiceRoomApp") is recorded as caught (by IP, with the accounts it used and the paths it called), except a
 * GET of a picture or effect file (FILES: the app's image loaders send a browser's User-Agent), and a
 * blocked account or IP is refused with 403. refused(q) marks a caught caller that an Official-only route
 * (Support's) refused, which the list answers as "refused": 1. Blocks are by user ID ("id") or by IP ("ip");
 * a typed target without a kind is an IP when it looks like one, else a user ID.
 */
package server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Admin {
    private static final Map<Db, Admin> ALL = new WeakHashMap<>();

    final Db db;
    /** ip -> {ip, n, last(ms), ua, used:set, paths:set} */
    private final Map<String, JSONObject> hits = new LinkedHashMap<>();
    private final Map<String, Set<String>> used = new LinkedHashMap<>(), paths = new LinkedHashMap<>();
    /** key -> {k, kind, label, at(s)} */
    private final Map<String, JSONObject> blocks = new LinkedHashMap<>();
    /** The picture and effect files, which the app's image loaders fetch without the app's User-Agent. */
    private static final String FILES = "/api/(store/img|cp/img|gstar/img|gstar/vid|feedback/img|family/photo|gifts/fx|royal/medal)/.*";
    /** Requests already looked at (guard may be reached twice for one request). */
    private final Set<Req> checked = Collections.newSetFromMap(new WeakHashMap<Req, Boolean>());

    private Admin(Db db) {
        this.db = db;
    }

    static Admin of(Db db) {
        synchronized (ALL) {
            Admin a = ALL.get(db);
            if (a == null) {
                a = new Admin(db);
                ALL.put(db, a);
            }
            return a;
        }
    }

    static void routes(Router r, Db db) {
        Admin a = of(db);
        r.post("/api/hg/list", new Op(a, "list"));
        r.post("/api/hg/block", new Op(a, "block"));
        r.post("/api/hg/unblock", new Op(a, "unblock"));
    }

    static final class Op implements Route {
        final Admin a;
        final String op;

        Op(Admin a, String op) {
            this.a = a;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            a.auth(q.body.optString("tok", ""));
            synchronized (a.db) {
                switch (op) {
                    case "list": return a.list();
                    case "block": return a.block(q.body.optString("target", "").trim(), q.body.optString("kind", ""));
                    default: return a.unblock(q.body.optString("target", "").trim());
                }
            }
        }
    }

    private void auth(String tok) {
        JSONObject c = db.data("admin");
        if (!tok.isEmpty() && tok.equals(c.optString("token"))) return;
        User u = db.byToken(tok);
        JSONArray admins = c.optJSONArray("admins");
        for (int i = 0; u != null && admins != null && i < admins.length(); i++) {
            String k = admins.optString(i);
            if (k.equals(u.uid) || k.equals(u.phone)) return;
        }
        throw new Halt(403, "Not allowed");
    }

    private static String ip(Req q) {
        String f = q.header("X-Forwarded-For").trim();
        if (!f.isEmpty()) return f.split(",")[0].trim();
        return "127.0.0.1";          // the stand-in only listens on loopback
    }

    /** Records callers from outside the app and refuses blocked accounts and IPs. */
    void guard(Req q) {
        synchronized (db) {
            if (!checked.add(q)) return;
            String ip = ip(q);
            User u = q.me();
            if (blocks.containsKey("ip:" + ip)) throw new Halt(403, "Access blocked");
            if (u != null && blocks.containsKey("id:" + u.uid)) throw new Halt(403, "This account is blocked");
            String ua = q.header("User-Agent");
            if (ua.startsWith("VoiceRoomApp") || "GET".equals(q.method) && q.path.matches(FILES)) return;
            try {
                JSONObject h = hits.get(ip);
                if (h == null) {
                    h = new JSONObject().put("ip", ip).put("n", 0);
                    hits.put(ip, h);
                    used.put(ip, new LinkedHashSet<String>());
                    paths.put(ip, new LinkedHashSet<String>());
                }
                h.put("n", h.optInt("n") + 1).put("last", db.now()).put("ua", ua);
                if (u != null) used.get(ip).add(u.uid);
                if (paths.get(ip).size() < 50) paths.get(ip).add(q.method + " " + q.path);
            } catch (Exception ignored) { }
        }
    }

    /** An Official-only route refused this caller: a caught outside caller is marked as having tried. */
    void refused(Req q) {
        guard(q);
        synchronized (db) {
            JSONObject h = q.header("User-Agent").startsWith("VoiceRoomApp") ? null : hits.get(ip(q));
            try {
                if (h != null) h.put("refused", 1);
            } catch (Exception ignored) { }
        }
    }

    /** POST /api/hg/list {tok} */
    JSONObject list() throws Exception {
        JSONArray hs = new JSONArray();
        for (JSONObject h : hits.values()) {
            String ip = h.optString("ip");
            JSONArray same = new JSONArray(), us = new JSONArray(), ps = new JSONArray();
            for (String uid : used.get(ip)) {
                User x = db.byUid(uid);
                same.put(new JSONObject().put("id", uid).put("name", x == null ? "" : x.name).put("blocked", blocks.containsKey("id:" + uid)));
                us.put(uid);
            }
            for (String p : paths.get(ip)) ps.put(p);
            hs.put(new JSONObject().put("ip", ip).put("n", h.optInt("n")).put("last", h.optLong("last") / 1000).put("refused", h.optInt("refused"))
                    .put("blocked", blocks.containsKey("ip:" + ip)).put("same", same).put("used", us).put("paths", ps)
                    .put("ua", h.optString("ua")));
        }
        JSONArray bs = new JSONArray();
        for (JSONObject b : blocks.values()) bs.put(b);
        return new JSONObject().put("ok", true).put("hits", hs).put("blocks", bs);
    }

    /** POST /api/hg/block {tok, target, kind} */
    JSONObject block(String target, String kind) throws Exception {
        if (target.isEmpty()) throw new Halt(400, "Type an ID first");
        if (kind.isEmpty()) kind = target.matches("[0-9a-fA-F:.]+") && (target.contains(".") || target.contains(":")) ? "ip" : "id";
        String label = target;
        if (kind.equals("id")) {
            User u = db.byAny(target);
            if (u == null) throw new Halt(404, "No user with ID " + target);
            target = u.uid;
            label = u.name;
        } else if (!kind.equals("ip")) throw new Halt(400, "Unknown kind");
        blocks.put(kind + ":" + target, new JSONObject().put("k", target).put("kind", kind).put("label", label).put("at", db.now() / 1000));
        return new JSONObject().put("ok", true).put("msg", "Blocked " + (kind.equals("ip") ? "IP " : "ID ") + target);
    }

    /** POST /api/hg/unblock {tok, target} */
    JSONObject unblock(String target) throws Exception {
        if (blocks.remove("ip:" + target) == null && blocks.remove("id:" + target) == null) {
            User u = db.byAny(target);
            if (u == null || blocks.remove("id:" + u.uid) == null) throw new Halt(404, "Not blocked");
        }
        return new JSONObject().put("ok", true).put("msg", "Unblocked " + target);
    }
}
