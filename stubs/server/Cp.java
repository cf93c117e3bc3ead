/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Cp: couples. A user invites another by user ID (/api/cp/invite); the invited user accepts or declines
 * (/api/cp/accept|decline), and an accepted invitation pairs the two when neither has a CP yet. Gifts between
 * the partners are the pair's CP EXP (1 coin = 1 EXP); the levels of data/cp.json unlock the CP frames
 * (/api/cp/img/<n>/frame). Breaking up (/api/cp/break) ends the pair and its EXP. CP rings (data/cp.json) are
 * bought for their days and put on or off; a ring bought while paired is put on at once. GET /api/cp/me is the
 * CpCtl load (pair, levels, rings, ring_own, ring_on, inv); /api/cp/of and /api/cp/room give the pair cards and
 * the seat rings. pairs() lists every pair for the home CP ranking.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Cp {
    private static final Map<Db, Cp> ALL = new WeakHashMap<>();

    final Db db;
    /** sid -> pair {a, b (sids), exp, at}; both partners map to the same object. */
    private final Map<String, JSONObject> pairOf = new HashMap<>();
    /** invited sid -> (inviter sid -> ms). */
    private final Map<String, Map<String, Long>> invites = new HashMap<>();
    /** sid -> {ringId: expiry ms, 0 = forever}. */
    private final Map<String, JSONObject> ringOwn = new HashMap<>();
    /** sid -> ring worn (0 none). */
    private final Map<String, Long> ringOn = new HashMap<>();

    private Cp(Db db) {
        this.db = db;
    }

    static Cp of(Db db) {
        synchronized (ALL) {
            Cp c = ALL.get(db);
            if (c == null) {
                c = new Cp(db);
                ALL.put(db, c);
            }
            return c;
        }
    }

    static void routes(Router r, Db db) {
        Cp c = of(db);
        r.get("/api/cp/me", new Op(c, "me"));
        r.get("/api/cp/of", new Op(c, "of"));
        r.get("/api/cp/room", new Op(c, "room"));
        r.post("/api/cp/invite", new Op(c, "invite"));
        r.post("/api/cp/accept", new Op(c, "accept"));
        r.post("/api/cp/decline", new Op(c, "decline"));
        r.post("/api/cp/break", new Op(c, "break"));
        r.post("/api/cp/ring/buy", new Op(c, "ringBuy"));
        r.post("/api/cp/ring/use", new Op(c, "ringUse"));
        r.prefix("GET", "/api/cp/img/", new Op(c, "img"));
    }

    static final class Op implements Route {
        final Cp c;
        final String op;

        Op(Cp c, String op) {
            this.c = c;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(c.db).guard(q);
            switch (op) {
                case "img": return c.img(q);
                case "room": return c.room(q.q("u"));
                case "of": return c.of(q.q("sh"));
                default: break;
            }
            User u = q.need();
            synchronized (c.db) {
                switch (op) {
                    case "me": return c.me(u);
                    case "invite": return c.invite(u, q.body.optString("to"));
                    case "accept": return c.accept(u, q.body.optString("uid"));
                    case "decline": return c.decline(u, q.body.optString("uid"));
                    case "break": return c.breakUp(u);
                    case "ringBuy": return c.ringBuy(u, q.body.optLong("ring"));
                    default: return c.ringUse(u, q.body.optLong("ring"));
                }
            }
        }
    }

    // ---- hooks and shared views ----

    /** A gift from one partner to the other is CP EXP. */
    void onGift(User from, User to, long coins) {
        synchronized (db) {
            JSONObject p = pairOf.get(from.sid);
            if (p != null && p == pairOf.get(to.sid) && !from.sid.equals(to.sid)) {
                try {
                    p.put("exp", p.optLong("exp") + coins);
                } catch (Exception ignored) { }
            }
        }
    }

    /** Every pair {a:{uid, name, sid}, b:{uid, name, sid}, exp, lvl}, highest EXP first (home CP ranking). */
    JSONArray pairs() throws Exception {
        synchronized (db) {
            List<JSONObject> ps = new ArrayList<>();
            for (JSONObject p : pairOf.values()) if (!ps.contains(p)) ps.add(p);
            ps.sort(new ByExp());
            JSONArray out = new JSONArray();
            for (JSONObject p : ps) {
                User a = db.bySid(p.optString("a")), b = db.bySid(p.optString("b"));
                if (a == null || b == null) continue;
                out.put(new JSONObject().put("a", who(a)).put("b", who(b)).put("exp", p.optLong("exp")).put("lvl", level(p.optLong("exp"))));
            }
            return out;
        }
    }

    static final class ByExp implements java.util.Comparator<JSONObject> {
        @Override
        public int compare(JSONObject x, JSONObject y) {
            return Long.compare(y.optLong("exp"), x.optLong("exp"));
        }
    }

    private static JSONObject who(User u) throws Exception {
        return new JSONObject().put("uid", u.uid).put("name", u.name).put("sid", u.sid);
    }

    private int level(long exp) throws Exception {
        JSONArray lv = db.dataArr("cp", "levels");
        int l = 1;
        for (int i = 0; i < lv.length(); i++) if (exp >= lv.getJSONObject(i).optLong("exp")) l = lv.getJSONObject(i).optInt("lvl");
        return l;
    }

    private JSONObject ownOf(User u) throws Exception {
        JSONObject o = ringOwn.get(u.sid);
        if (o == null) {
            o = new JSONObject();
            ringOwn.put(u.sid, o);
        }
        long now = db.now();
        for (String k : Gifts.keys(o)) if (o.optLong(k) > 0 && o.optLong(k) <= now) o.remove(k);
        Long on = ringOn.get(u.sid);
        if (on != null && on > 0 && !o.has(String.valueOf(on))) ringOn.remove(u.sid);
        return o;
    }

    private JSONObject ring(long id) throws Exception {
        JSONArray rs = db.dataArr("cp", "rings");
        for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).optLong("id") == id) return rs.getJSONObject(i);
        return null;
    }

    /** The pair card of u's pair as u's side sees it: {b:{name, short, uid}, lvl, days, exp, icon, ring}, or null. */
    private JSONObject card(User u) throws Exception {
        JSONObject p = pairOf.get(u.sid);
        if (p == null) return null;
        User b = db.bySid(p.optString("a").equals(u.sid) ? p.optString("b") : p.optString("a"));
        if (b == null) return null;
        int lvl = level(p.optLong("exp"));
        ownOf(u);
        Long on = ringOn.get(u.sid);
        JSONObject rg = on == null || on <= 0 ? null : ring(on);
        return new JSONObject().put("b", new JSONObject().put("name", b.name).put("short", b.sid).put("uid", b.uid))
                .put("lvl", lvl).put("days", (db.now() - p.optLong("at")) / 86400000L + 1).put("exp", p.optLong("exp"))
                .put("icon", "/api/cp/img/" + lvl + "/icon").put("ring", rg == null ? "" : rg.optString("img"));
    }

    // ---- endpoints ----

    /** GET /api/cp/me */
    JSONObject me(User u) throws Exception {
        JSONObject out = new JSONObject().put("ok", true);
        JSONObject card = card(u);
        if (card != null) out.put("pair", card);
        out.put("levels", db.dataArr("cp", "levels")).put("rings", db.dataArr("cp", "rings"))
                .put("ring_own", ownOf(u)).put("ring_on", ringOn.containsKey(u.sid) ? ringOn.get(u.sid) : 0);
        JSONArray inv = new JSONArray();
        Map<String, Long> in = invites.get(u.sid);
        if (in != null) for (String sid : in.keySet()) {
            User x = db.bySid(sid);
            if (x != null) inv.put(new JSONObject().put("uid", x.uid).put("short", x.sid).put("name", x.name).put("at", in.get(sid) / 1000));
        }
        return out.put("inv", inv);
    }

    /** GET /api/cp/of?sh=<uid> : {pair} of that user, or no pair. */
    JSONObject of(String sh) throws Exception {
        User u = db.byAny(sh);
        JSONObject out = new JSONObject().put("ok", true);
        synchronized (db) {
            JSONObject c = u == null ? null : card(u);
            if (c != null) out.put("pair", c);
        }
        return out;
    }

    /** GET /api/cp/room?u=<ids,sorted> : the pairs whose partners are both in the list. */
    JSONObject room(String ids) throws Exception {
        Map<String, String> keyOf = new LinkedHashMap<>();
        for (String k : ids.split(",")) {
            User u = db.byAny(k);
            if (u != null && !keyOf.containsKey(u.sid)) keyOf.put(u.sid, k.trim());
        }
        JSONArray pairs = new JSONArray();
        synchronized (db) {
            List<JSONObject> seen = new ArrayList<>();
            for (String sid : keyOf.keySet()) {
                JSONObject p = pairOf.get(sid);
                if (p == null || seen.contains(p)) continue;
                String other = p.optString("a").equals(sid) ? p.optString("b") : p.optString("a");
                if (!keyOf.containsKey(other)) continue;
                seen.add(p);
                User a = db.bySid(sid), b = db.bySid(other);
                int lvl = level(p.optLong("exp"));
                pairs.put(new JSONObject().put("a", keyOf.get(sid)).put("as", a.uid).put("b", keyOf.get(other)).put("bs", b.uid)
                        .put("lvl", lvl).put("icon", "/api/cp/img/" + lvl + "/icon"));
            }
        }
        return new JSONObject().put("ok", true).put("pairs", pairs);
    }

    /** POST /api/cp/invite {to: user ID} */
    JSONObject invite(User u, String to) throws Exception {
        User t = db.byAny(to);
        if (t == null) throw new Halt(404, "User not found");
        if (t.sid.equals(u.sid)) throw new Halt(400, "You cannot invite yourself");
        if (pairOf.containsKey(u.sid)) throw new Halt(409, "You already have a CP");
        if (pairOf.containsKey(t.sid)) throw new Halt(409, t.name + " already has a CP");
        Map<String, Long> in = invites.get(t.sid);
        if (in == null) {
            in = new LinkedHashMap<>();
            invites.put(t.sid, in);
        }
        in.put(u.sid, db.now());
        db.changed();
        return new JSONObject().put("ok", true).put("msg", "CP invitation sent to " + t.name);
    }

    /** POST /api/cp/accept {uid of the inviter} */
    JSONObject accept(User u, String uid) throws Exception {
        User t = db.byAny(uid);
        Map<String, Long> in = invites.get(u.sid);
        if (t == null || in == null || !in.containsKey(t.sid)) throw new Halt(404, "This invitation is gone");
        in.remove(t.sid);
        if (pairOf.containsKey(u.sid)) throw new Halt(409, "You already have a CP");
        if (pairOf.containsKey(t.sid)) throw new Halt(409, t.name + " already has a CP");
        JSONObject p = new JSONObject().put("a", t.sid).put("b", u.sid).put("exp", 0).put("at", db.now());
        pairOf.put(t.sid, p);
        pairOf.put(u.sid, p);
        invites.remove(u.sid);
        invites.remove(t.sid);
        db.changed();
        return new JSONObject().put("ok", true).put("msg", "\uD83D\uDC95 You and " + t.name + " are a CP now!");
    }

    /** POST /api/cp/decline {uid of the inviter} */
    JSONObject decline(User u, String uid) throws Exception {
        User t = db.byAny(uid);
        Map<String, Long> in = invites.get(u.sid);
        if (t != null && in != null) in.remove(t.sid);
        return new JSONObject().put("ok", true);
    }

    /** POST /api/cp/break */
    JSONObject breakUp(User u) throws Exception {
        JSONObject p = pairOf.get(u.sid);
        if (p == null) throw new Halt(404, "You have no CP");
        pairOf.remove(p.optString("a"));
        pairOf.remove(p.optString("b"));
        db.changed();
        return new JSONObject().put("ok", true);
    }

    /** POST /api/cp/ring/buy {ring} */
    JSONObject ringBuy(User u, long id) throws Exception {
        JSONObject r = ring(id);
        if (r == null) throw new Halt(404, "Unknown ring");
        Wallet.take(db, u, r.optLong("price"));
        JSONObject own = ownOf(u);
        String k = String.valueOf(id);
        long now = db.now();
        int days = r.optInt("days");
        long exp = days <= 0 || (own.has(k) && own.optLong(k) == 0) ? 0 : Math.max(now, own.optLong(k, now)) + days * 86400000L;
        own.put(k, exp);
        if (pairOf.containsKey(u.sid)) ringOn.put(u.sid, id);
        return new JSONObject().put("ok", true).put("diamonds", u.coins).put("exp", exp);
    }

    /** POST /api/cp/ring/use {ring: id or 0} */
    JSONObject ringUse(User u, long id) throws Exception {
        if (id == 0) {
            ringOn.remove(u.sid);
            return new JSONObject().put("ok", true);
        }
        if (!ownOf(u).has(String.valueOf(id))) throw new Halt(403, "You do not own this ring");
        ringOn.put(u.sid, id);
        return new JSONObject().put("ok", true);
    }

    /** GET /api/cp/img/<n>/frame (level frame), /api/cp/img/<n>/icon (level badge), /api/cp/img/ring/<id> */
    Object img(Req q) throws Exception {
        String[] s = q.path.substring("/api/cp/img/".length()).split("/");
        if (s.length != 2) return Res.err(404, "Not found");
        if (s[0].equals("ring")) {
            JSONObject r;
            try {
                r = ring(Long.parseLong(s[1].replaceAll("\\.png$", "")));
            } catch (NumberFormatException e) {
                r = null;
            }
            if (r == null) return Res.err(404, "Not found");
            return Res.bytes(Store.ring(r.optString("c1", "#ffd666")), "image/png");
        }
        int n;
        try {
            n = Integer.parseInt(s[0]);
        } catch (NumberFormatException e) {
            return Res.err(404, "Not found");
        }
        if (n < 1 || n > db.dataArr("cp", "levels").length()) return Res.err(404, "Not found");
        if (s[1].equals("frame")) return Res.bytes(Store.ring(String.format("#%06x", Color.getHSBColor(0.95f - 0.07f * Math.min(10, n), 0.6f, 1f).getRGB() & 0xffffff)), "image/png");
        if (s[1].equals("icon")) return Res.bytes(heart(n), "image/png");
        return Res.err(404, "Not found");
    }

    /** A plain placeholder level icon: one solid 128 px circle, its colour stepping with the level. */
    private static byte[] heart(int n) throws Exception {
        int w = 128;
        BufferedImage bi = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.getHSBColor(0.95f - 0.07f * Math.min(10, n), 0.75f, 0.9f));
        g.fillOval(0, 0, w, w);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bo);
        return bo.toByteArray();
    }
}
