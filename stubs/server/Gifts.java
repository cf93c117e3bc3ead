/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Gifts: the gift catalogue (data/gifts.json plus the approved Customized Gift Stars of the Events area) and
 * gift sending. A paid gift moves price*qty coins from the sender (who also gains that much EXP) to the
 * receiver's gems; a free gift is limited per India-time day by its "limit"; a lucky gift rolls one multiplier
 * per gift from the table in gifts.json and pays multiplier*price back to the sender, while the receiver and the
 * room games count only a fifth of its coins (the app's PK and rocket rules: "Lucky gifts count 20%"). Every send
 * is appended to db.giftLog and handed to the areas that score gifts (rocket, PK, magic ball, family, CP,
 * invites). Also answers the Customized Gift Star unlock check (/api/gstar/unlock) and serves the gifts'
 * stage effects (/api/gifts/fx/<file>, from data/fx/).
 */
package server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Gifts {
    private static final Map<Db, Gifts> ALL = new WeakHashMap<>();

    final Db db;
    /** sid -> {day, used:{giftId:n}} for free gifts. */
    private final Map<String, JSONObject> free = new HashMap<>();

    private Gifts(Db db) {
        this.db = db;
    }

    static Gifts of(Db db) {
        synchronized (ALL) {
            Gifts g = ALL.get(db);
            if (g == null) {
                g = new Gifts(db);
                ALL.put(db, g);
            }
            return g;
        }
    }

    static void routes(Router r, Db db) {
        Gifts g = of(db);
        r.get("/api/gifts", new Op(g, "list"));
        r.post("/api/gifts/send", new Op(g, "send"));
        r.get("/api/gstar/unlock", new Op(g, "unlock"));
        r.prefix("GET", "/api/gifts/fx/", new Op(g, "fx"));
    }

    static final class Op implements Route {
        final Gifts g;
        final String op;

        Op(Gifts g, String op) {
            this.g = g;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(g.db).guard(q);
            switch (op) {
                case "list": return g.list();
                case "send": return g.send(q);
                case "fx": return g.fx(q.path.substring("/api/gifts/fx/".length()));
                default: return Events.of(g.db).unlock(q.need());
            }
        }
    }

    /** GET /api/gifts: the catalogue. */
    JSONObject list() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = db.dataArr("gifts", "gifts");
        for (int i = 0; i < a.length(); i++) out.put(a.get(i));
        JSONArray cg = Events.of(db).customGifts();
        for (int i = 0; i < cg.length(); i++) out.put(cg.get(i));
        return new JSONObject().put("ok", true).put("gifts", out);
    }

    /** GET /api/gifts/fx/<file>: a gift's stage effect from data/fx/. */
    Object fx(String name) throws Exception {
        java.io.File f = new java.io.File(new java.io.File(Db.dataDir(), "fx"), name);
        if (!name.matches("[A-Za-z0-9_-]+\\.[a-z0-9]+") || !f.isFile()) return Res.err(404, "Not found");
        return Res.bytes(java.nio.file.Files.readAllBytes(f.toPath()), "application/octet-stream");
    }

    /** The catalogue entry for an id, or null. */
    JSONObject find(String id) throws Exception {
        JSONArray a = list().getJSONArray("gifts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject g = a.getJSONObject(i);
            if (g.optString("id").equals(id)) return g;
        }
        return null;
    }

    /** Today's free-gift use of u: {giftId: n}. Call with or without the Db lock. */
    JSONObject freeUsed(User u) throws Exception {
        synchronized (db) {
            JSONObject f = free.get(u.sid);
            String today = Wallet.day(db.now());
            if (f == null || !today.equals(f.optString("day"))) {
                f = new JSONObject().put("day", today).put("used", new JSONObject());
                free.put(u.sid, f);
            }
            return f.getJSONObject("used");
        }
    }

    /** The user a send is for: to_userid, to_uid, to, then to_did. */
    private User recipient(JSONObject b) {
        for (String k : new String[]{"to_userid", "to_uid", "to", "to_did"}) {
            User u = db.byAny(b.optString(k, ""));
            if (u != null) return u;
        }
        return null;
    }

    /** POST /api/gifts/send {id, gift, qty, name, room, taps?, pk?, pkph?, to, to_name, to_uid?, to_did?, to_userid?} */
    JSONObject send(Req q) throws Exception {
        User me = q.need();
        JSONObject b = q.body;
        JSONObject g = find(b.optString("gift"));
        if (g == null) throw new Halt(404, "This gift is no longer available");
        int qty = b.optInt("qty", 1);
        if (qty < 1 || qty > 999) throw new Halt(400, "Quantity must be 1 to 999");
        User to = recipient(b);
        if (to == null) throw new Halt(404, "User not found");
        String room = b.optString("room", "");
        String tab = g.optString("tab");
        long price = g.optLong("price", 0);
        boolean lucky = "lucky".equals(tab);
        synchronized (db) {
            JSONObject out = new JSONObject().put("ok", true);
            long cost = price * qty;
            if (price <= 0) {
                int limit = g.optInt("limit", 0);
                JSONObject used = freeUsed(me);
                int n = used.optInt(g.optString("id"), 0);
                if (n + qty > limit)
                    throw new Halt(400, limit - n <= 0 ? "Today's free " + g.optString("name") + " are used up"
                            : "Only " + (limit - n) + " free " + g.optString("name") + " left today");
                used.put(g.optString("id"), n + qty);
            } else {
                Wallet.take(db, me, cost);
                me.xp += cost;
            }
            // what the receiver and the room games count: a fifth of a lucky gift
            long pts = lucky ? cost / 5 : cost;
            to.gems += pts;
            if (lucky) {
                JSONObject lk = roll(qty, price);
                Wallet.give(db, me, lk.optLong("win"));
                out.put("lucky", lk);
            }
            JSONObject e = db.logGift(me.sid, to.sid, cost, room, g.optString("id"), qty);
            e.put("pts", pts).put("lucky", lucky).put("pk", b.optString("pk", ""));
            RoomFun.of(db).onGift(e, me, to);
            Family.of(db).onGift(me, cost);
            Cp.of(db).onGift(me, to, cost);
            Invite.of(db).onGift(me, cost);
            db.changed();
            return out.put("diamonds", me.coins).put("xp", me.xp).put("free", freeUsed(me));
        }
    }

    /** One roll per lucky gift on the table of gifts.json: {win, best, per, rolls:[positive multipliers]}. */
    private JSONObject roll(int qty, long price) throws Exception {
        JSONObject t = db.data("gifts").getJSONObject("lucky");
        JSONArray mults = t.getJSONArray("mults"), weights = t.getJSONArray("weights");
        int total = 0;
        for (int i = 0; i < weights.length(); i++) total += weights.getInt(i);
        JSONArray rolls = new JSONArray();
        long sum = 0;
        int best = 0;
        for (int k = 0; k < qty; k++) {
            int x = db.rand(total), m = 0;
            for (int i = 0; i < weights.length(); i++) {
                x -= weights.getInt(i);
                if (x < 0) {
                    m = mults.getInt(i);
                    break;
                }
            }
            if (m > 0) {
                rolls.put(m);
                sum += m;
                best = Math.max(best, m);
            }
        }
        return new JSONObject().put("win", sum * price).put("best", best).put("per", price).put("rolls", rolls);
    }

    // ---- ledger sums shared by the room, ranking and family areas ----

    /** Sum of "coins" of ledger rows accepted by the filter, grouped by the given row key. */
    static Map<String, Long> sum(Db db, String room, String keyField, long from, long to) {
        Map<String, Long> m = new HashMap<>();
        synchronized (db) {
            for (JSONObject e : db.giftLog) {
                long at = e.optLong("at");
                if (at < from || at >= to) continue;
                if (room != null && !room.equals(e.optString("room"))) continue;
                if (e.optLong("coins") <= 0) continue;
                String k = e.optString(keyField);
                Long v = m.get(k);
                m.put(k, (v == null ? 0 : v) + e.optLong("coins"));
            }
        }
        return m;
    }

    /** The keys of m ordered by value, highest first. */
    static java.util.List<String> ranked(Map<String, Long> m) {
        java.util.List<String> keys = new java.util.ArrayList<>(m.keySet());
        keys.sort(new ByValue(m));
        return keys;
    }

    static final class ByValue implements java.util.Comparator<String> {
        final Map<String, Long> m;

        ByValue(Map<String, Long> m) {
            this.m = m;
        }

        @Override
        public int compare(String a, String b) {
            return Long.compare(m.get(b), m.get(a));
        }
    }

    /** Keys of a JSONObject as a list. */
    static java.util.List<String> keys(JSONObject o) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }
}
