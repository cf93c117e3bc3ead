/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Events: the wallet's event centre.
 * - Recharge event (/api/rce, /api/rce/claim): tiers of data/rce.json reached by the coins a user recharged today
 *   ("d:<i>") and this month ("m:<i>") are claimed once each for their coins and store items; the week's
 *   recharge ranking pays its rank rewards automatically when the week (India time) is over.
 * - Customized Gift Star (/api/gstar?p=, /api/gstar/create|mine|delete|reactivate, and the unlock check that
 *   the Gifts area routes): a user who recharged data/gstar.json "need" coins may submit a video gift. It waits
 *   for the team's review ("pending"; the stand-in has no review desk, so only test code sets a gift's "status"
 *   to "live" in the gstars map); a live gift is in the gift catalogue under its key ("cg_<hex>": the app's
 *   "Send it" hands the key to the gift box as the gift's id) for "days" days, can be
 *   reactivated for as long again when it expires, and the day / week rankings count the coins it was sent for.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Events {
    private static final Map<Db, Events> ALL = new WeakHashMap<>();

    final Db db;
    /** Customized gifts by key: {key, sid, name, t, framed, status: pending|live|expired, at, exp(ms)}. Test code
     *  approves one by setting its "status" to "live". */
    final Map<String, JSONObject> gstars = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>(), videos = new HashMap<>();
    /** Claimed recharge-event scopes: "sid|d:<i>|<day>" and "sid|m:<i>|<month start>". */
    private final Set<String> rceClaimed = new HashSet<>();
    /** Weeks (start ms) whose recharge ranking was paid. */
    private final Set<Long> rcePaid = new HashSet<>();

    private Events(Db db) {
        this.db = db;
    }

    static Events of(Db db) {
        synchronized (ALL) {
            Events e = ALL.get(db);
            if (e == null) {
                e = new Events(db);
                ALL.put(db, e);
            }
            return e;
        }
    }

    static void routes(Router r, Db db) {
        Events e = of(db);
        r.get("/api/rce", new Op(e, "rce"));
        r.post("/api/rce/claim", new Op(e, "rceClaim"));
        r.get("/api/gstar", new Op(e, "gstar"));
        r.get("/api/gstar/mine", new Op(e, "mine"));
        r.post("/api/gstar/create", new Op(e, "create"));
        r.post("/api/gstar/delete", new Op(e, "delete"));
        r.post("/api/gstar/reactivate", new Op(e, "reactivate"));
        r.prefix("GET", "/api/gstar/img/", new Op(e, "img"));
        r.prefix("GET", "/api/gstar/vid/", new Op(e, "vid"));
    }

    static final class Op implements Route {
        final Events e;
        final String op;

        Op(Events e, String op) {
            this.e = e;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(e.db).guard(q);
            switch (op) {
                case "rce": return e.rce(q.need());
                case "rceClaim": return e.rceClaim(q.need(), q.body.optString("scope"));
                case "gstar": return e.gstar(q.need(), q.q("p"));
                case "mine": return new JSONObject().put("ok", true).put("list", e.mine(q.need()));
                case "create": return e.create(q.need(), q.body);
                case "delete": return e.delete(q.need(), q.body.optString("key"));
                case "reactivate": return e.reactivate(q.need(), q.body.optString("key"));
                case "img": return e.media(q, "/api/gstar/img/", e.photos, "image/jpeg");
                default: return e.media(q, "/api/gstar/vid/", e.videos, "video/mp4");
            }
        }
    }

    // ---- recharge event ----

    /** Store items of a reward row, as the page shows them: {id, name, img, days, e}. */
    private JSONArray items(JSONArray refs) throws Exception {
        JSONArray out = new JSONArray();
        Store store = Store.of(db);
        for (int i = 0; refs != null && i < refs.length(); i++) {
            JSONObject it = store.item(refs.getJSONObject(i).optString("id"));
            if (it == null) continue;
            out.put(new JSONObject().put("id", it.optString("id")).put("name", it.optString("name"))
                    .put("img", it.optString("img")).put("e", it.optString("emoji", ""))
                    .put("days", refs.getJSONObject(i).optInt("days", it.optInt("days"))));
        }
        return out;
    }

    private JSONArray tiers(User u, JSONArray src, String kind, long have, String period) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject t = src.getJSONObject(i);
            String scope = kind + ":" + i;
            boolean claimed = rceClaimed.contains(u.sid + "|" + scope + "|" + period);
            out.put(new JSONObject().put("scope", scope).put("need", t.optLong("need")).put("got", Math.min(have, t.optLong("need")))
                    .put("coins", t.optLong("coins")).put("items", items(t.optJSONArray("items")))
                    .put("claimed", claimed).put("can", !claimed && have >= t.optLong("need")));
        }
        return out;
    }

    /** Pays every finished week's recharge ranking not paid yet. */
    private void payWeeks() throws Exception {
        long last = Wallet.weekStart(Wallet.weekStart(db.now()) - 1);
        if (rcePaid.contains(last)) return;
        rcePaid.add(last);
        Map<String, Long> m = weekRecharge(last);
        List<String> who = Gifts.ranked(m);
        JSONArray rw = db.data("rce").getJSONObject("week").getJSONArray("rewards");
        for (int i = 0; i < who.size() && i < rw.length(); i++) {
            User u = db.bySid(who.get(i));
            if (u == null) continue;
            JSONObject r = rw.getJSONObject(i);
            Wallet.give(db, u, r.optLong("coins"));
            JSONArray it = r.optJSONArray("items");
            for (int k = 0; it != null && k < it.length(); k++)
                Store.of(db).grant(u, it.getJSONObject(k).optString("id"), it.getJSONObject(k).optInt("days", 7));
        }
    }

    private Map<String, Long> weekRecharge(long ws) {
        Map<String, Long> m = new HashMap<>();
        long we = Wallet.nextWeek(ws);
        for (JSONObject o : Wallet.of(db).recharges) {
            long at = o.optLong("at");
            if (at < ws || at >= we) continue;
            String k = o.optString("sid");
            m.put(k, (m.containsKey(k) ? m.get(k) : 0) + o.optLong("coins"));
        }
        return m;
    }

    /** GET /api/rce */
    JSONObject rce(User u) throws Exception {
        JSONObject d = db.data("rce");
        Wallet w = Wallet.of(db);
        synchronized (db) {
            payWeeks();
            long now = db.now();
            long today = w.recharged(u, Wallet.dayStart(now)), month = w.recharged(u, Wallet.monthStart(now));
            JSONObject out = new JSONObject().put("ok", true).put("now", now / 1000).put("today", today).put("month", month)
                    .put("daily", tiers(u, d.optJSONArray("daily"), "d", today, Wallet.day(now)))
                    .put("tiers", tiers(u, d.optJSONArray("tiers"), "m", month, String.valueOf(Wallet.monthStart(now))));
            long ws = Wallet.weekStart(now);
            Map<String, Long> m = weekRecharge(ws);
            List<String> who = Gifts.ranked(m);
            JSONArray rank = new JSONArray();
            JSONObject me = new JSONObject().put("rk", 0).put("c", m.containsKey(u.sid) ? m.get(u.sid) : 0);
            for (int i = 0; i < who.size(); i++) {
                if (who.get(i).equals(u.sid)) me.put("rk", i + 1);
                User x = db.bySid(who.get(i));
                if (i < 20 && x != null)
                    rank.put(new JSONObject().put("rk", i + 1).put("n", x.name).put("uid", x.uid).put("id", x.sid).put("c", m.get(who.get(i))));
            }
            JSONArray rewards = new JSONArray();
            JSONArray rw = d.getJSONObject("week").getJSONArray("rewards");
            for (int i = 0; i < rw.length(); i++)
                rewards.put(new JSONObject().put("rk", i + 1).put("coins", rw.getJSONObject(i).optLong("coins"))
                        .put("items", items(rw.getJSONObject(i).optJSONArray("items"))));
            out.put("week", new JSONObject().put("end", Wallet.nextWeek(now) / 1000).put("rank", rank).put("me", me).put("rewards", rewards));
            return out;
        }
    }

    /** POST /api/rce/claim {scope: "d:<i>" | "m:<i>"}: {ok, diamonds}. */
    JSONObject rceClaim(User u, String scope) throws Exception {
        JSONObject d = db.data("rce");
        String[] p = scope.split(":");
        if (p.length != 2 || !(p[0].equals("d") || p[0].equals("m"))) throw new Halt(400, "Unknown reward");
        int i;
        try {
            i = Integer.parseInt(p[1]);
        } catch (NumberFormatException e) {
            throw new Halt(400, "Unknown reward");
        }
        JSONArray src = d.optJSONArray(p[0].equals("d") ? "daily" : "tiers");
        if (src == null || i < 0 || i >= src.length()) throw new Halt(400, "Unknown reward");
        JSONObject t = src.getJSONObject(i);
        Wallet w = Wallet.of(db);
        synchronized (db) {
            long now = db.now();
            long have = p[0].equals("d") ? w.recharged(u, Wallet.dayStart(now)) : w.recharged(u, Wallet.monthStart(now));
            String key = u.sid + "|" + scope + "|" + (p[0].equals("d") ? Wallet.day(now) : String.valueOf(Wallet.monthStart(now)));
            if (rceClaimed.contains(key)) throw new Halt(409, "Already claimed");
            if (have < t.optLong("need")) throw new Halt(400, "Recharge " + (t.optLong("need") - have) + " more coins to claim");
            rceClaimed.add(key);
            Wallet.give(db, u, t.optLong("coins"));
            JSONArray it = t.optJSONArray("items");
            for (int k = 0; it != null && k < it.length(); k++)
                Store.of(db).grant(u, it.getJSONObject(k).optString("id"), it.getJSONObject(k).optInt("days", 7));
            return new JSONObject().put("ok", true).put("diamonds", u.coins);
        }
    }

    // ---- Customized Gift Star ----

    /** Marks live gifts whose time ran out as expired (a live gift without an expiry starts its days now). */
    private void age() throws Exception {
        long now = db.now();
        int days = db.data("gstar").optInt("days", 30);
        for (JSONObject g : gstars.values()) {
            if (!"live".equals(g.optString("status"))) continue;
            if (g.optLong("exp") <= 0) g.put("exp", now + days * 86400000L);
            else if (g.optLong("exp") <= now) g.put("status", "expired");
        }
    }

    /** The unlock check: {open, need, have} where have is what u recharged in all. */
    JSONObject unlock(User u) throws Exception {
        long need = db.data("gstar").optLong("need");
        long have = Wallet.of(db).recharged(u, 0);
        return new JSONObject().put("ok", true).put("open", have >= need).put("need", need).put("have", have);
    }

    /** Live customized gifts as catalogue entries (tab "custom", id = key). */
    JSONArray customGifts() throws Exception {
        JSONObject cfg = db.data("gstar");
        JSONArray out = new JSONArray();
        synchronized (db) {
            age();
            for (JSONObject g : gstars.values()) {
                if (!"live".equals(g.optString("status"))) continue;
                String k = g.optString("key");
                JSONObject o = new JSONObject().put("id", k).put("name", g.optString("t")).put("emoji", "\uD83C\uDF1F")
                        .put("tab", "custom").put("price", cfg.optLong("price")).put("c1", "#ffd666").put("c2", "#ff7a1f")
                        .put("code", "/api/gstar/vid/" + k + ".mp4");
                if (photos.containsKey(k)) o.put("photo", "/api/gstar/img/" + k + ".jpg");
                if (g.optBoolean("framed")) o.put("key", new JSONObject().put("fr", 1));
                out.put(o);
            }
        }
        return out;
    }

    private JSONObject row(JSONObject g) throws Exception {
        String k = g.optString("key");
        return new JSONObject().put("key", k).put("t", g.optString("t")).put("n", g.optString("name"))
                .put("status", g.optString("status")).put("exp", g.optLong("exp") / 1000).put("at", g.optLong("at") / 1000)
                .put("img", photos.containsKey(k) ? "/api/gstar/img/" + k + ".jpg" : "");
    }

    JSONArray mine(User u) throws Exception {
        synchronized (db) {
            age();
            JSONArray a = new JSONArray();
            for (JSONObject g : gstars.values()) if (g.optString("sid").equals(u.sid)) a.put(row(g));
            return a;
        }
    }

    /** Ranking of customized gifts by the coins they were sent for in [from, to). */
    private JSONArray ranking(long from, long to) throws Exception {
        Map<String, Long> m = Gifts.sum(db, null, "gift", from, to);
        List<String> ids = new ArrayList<>();
        for (String k : Gifts.ranked(m)) if (gstars.containsKey(k)) ids.add(k);
        JSONArray a = new JSONArray();
        for (int i = 0; i < ids.size() && i < 50; i++) {
            JSONObject g = gstars.get(ids.get(i));
            User by = db.bySid(g.optString("sid"));
            a.put(row(g).put("rk", i + 1).put("did", g.optString("sid")).put("c", m.get(ids.get(i)))
                    .put("uid", by == null ? "" : by.uid));
        }
        return a;
    }

    /** GET /api/gstar?p=day|week */
    JSONObject gstar(User u, String p) throws Exception {
        JSONObject cfg = db.data("gstar");
        boolean week = "week".equals(p);
        synchronized (db) {
            age();
            long now = db.now();
            long from = week ? Wallet.weekStart(now) : Wallet.dayStart(now);
            long to = week ? Wallet.nextWeek(now) : Wallet.nextDay(now);
            long prev = week ? Wallet.weekStart(from - 1) : Wallet.dayStart(from - 1);
            return new JSONObject().put("ok", true).put("now", now / 1000).put("end", to / 1000)
                    .put("cfg", new JSONObject().put("need", cfg.optLong("need")).put("price", cfg.optLong("price")).put("days", cfg.optInt("days")))
                    .put("list", ranking(from, to)).put("last", ranking(prev, from)).put("mine", mine(u));
        }
    }

    /** POST /api/gstar/create {name, title, photo, video, framed} */
    JSONObject create(User u, JSONObject b) throws Exception {
        if (!unlock(u).optBoolean("open")) throw new Halt(403, "Recharge " + db.data("gstar").optLong("need") + " coins to unlock customized gifts");
        String title = b.optString("title", "").trim();
        if (title.isEmpty() || title.length() > 20) throw new Halt(400, "Give the gift a name (up to 20 letters)");
        byte[] vid = Img.fromDataUrl(b.optString("video", ""));
        if (vid == null) throw new Halt(400, "Could not read the video");
        if (vid.length > 5 * 1024 * 1024) throw new Halt(413, "The video is larger than 5 MB");
        byte[] ph = Img.fromDataUrl(b.optString("photo", ""));
        synchronized (db) {
            for (JSONObject g : gstars.values())
                if (g.optString("sid").equals(u.sid) && "pending".equals(g.optString("status")))
                    throw new Halt(409, "Your last gift is still waiting for approval");
            String key = "cg_" + db.hex(6);
            gstars.put(key, new JSONObject().put("key", key).put("sid", u.sid).put("name", b.optString("name", u.name))
                    .put("t", title).put("framed", b.optInt("framed", 0) == 1).put("status", "pending")
                    .put("at", db.now()).put("exp", 0));
            videos.put(key, vid);
            if (ph != null) photos.put(key, ph);
            return new JSONObject().put("ok", true).put("key", key).put("diamonds", u.coins);
        }
    }

    private JSONObject own(User u, String key) {
        JSONObject g = gstars.get(key);
        if (g == null || !g.optString("sid").equals(u.sid)) throw new Halt(404, "Gift not found");
        return g;
    }

    JSONObject delete(User u, String key) throws Exception {
        synchronized (db) {
            own(u, key);
            gstars.remove(key);
            photos.remove(key);
            videos.remove(key);
            return new JSONObject().put("ok", true).put("diamonds", u.coins);
        }
    }

    /** POST /api/gstar/reactivate {key}: an expired gift is live again for the configured days. */
    JSONObject reactivate(User u, String key) throws Exception {
        int days = db.data("gstar").optInt("days", 30);
        synchronized (db) {
            age();
            JSONObject g = own(u, key);
            String st = g.optString("status");
            if ("pending".equals(st)) throw new Halt(400, "This gift is still waiting for approval");
            if ("live".equals(st)) throw new Halt(400, "This gift is already active");
            g.put("status", "live").put("exp", db.now() + days * 86400000L);
            return new JSONObject().put("ok", true).put("diamonds", u.coins);
        }
    }

    /** GET /api/gstar/img/<key>.jpg and /api/gstar/vid/<key>.mp4 */
    Object media(Req q, String prefix, Map<String, byte[]> m, String type) {
        String k = q.path.substring(prefix.length()).replaceAll("\\.[a-z0-9]+$", "");
        byte[] b;
        synchronized (db) {
            b = m.get(k);
        }
        if (b == null) return Res.err(404, "Not found");
        return Res.bytes(b, "image/jpeg".equals(type) ? Img.type(b) : type);
    }
}
