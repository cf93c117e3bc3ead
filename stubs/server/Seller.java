/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Seller: the coin sellers. The seller accounts and the coin stock each one starts with come from
 * stubs/server/data/sellers.json (by the phone they sign up with). /api/seller/list names every seller by
 * their display ID (uid) and tells the caller whether they are a seller and what is left in their stock;
 * /api/seller/send moves coins from a seller's stock into another user's balance and tells that user in
 * their system feed.
 */
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Seller {
    private static final Map<Db, Seller> ALL = new WeakHashMap<>();

    final Db db;
    /** sid -> coins left in the stock; a seller's entry starts at the data file's stock. */
    private final Map<String, Long> stock = new HashMap<>();

    private Seller(Db db) {
        this.db = db;
    }

    static Seller of(Db db) {
        synchronized (ALL) {
            Seller s = ALL.get(db);
            if (s == null) {
                s = new Seller(db);
                ALL.put(db, s);
            }
            return s;
        }
    }

    static void routes(Router r, Db db) {
        Seller s = of(db);
        r.get("/api/seller/list", new Op(s, "list"));
        r.post("/api/seller/send", new Op(s, "send"));
    }

    static final class Op implements Route {
        final Seller s;
        final String op;

        Op(Seller s, String op) {
            this.s = s;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(s.db).guard(q);
            if (op.equals("list")) return s.list(q.me());
            return s.send(q.need(), q.body);
        }
    }

    /** The data file's entry for u, or null when u is not a seller. */
    private JSONObject entry(User u) {
        if (u == null) return null;
        JSONArray a = db.dataArr("sellers", "sellers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && !o.optString("phone").isEmpty() && o.optString("phone").equals(u.phone)) return o;
        }
        return null;
    }

    /** u's stock left. Call with the Db locked. */
    private long left(User u, JSONObject e) {
        Long n = stock.get(u.sid);
        return n != null ? n : Math.max(0, e.optLong("stock", 0));
    }

    /** GET /api/seller/list: {sellers:[uid], me:{seller, stock}} */
    JSONObject list(User me) throws Exception {
        JSONArray ids = new JSONArray();
        JSONArray a = db.dataArr("sellers", "sellers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            User u = o == null ? null : db.byPhone(o.optString("phone"));
            if (u != null) ids.put(u.uid);
        }
        JSONObject mine = new JSONObject().put("seller", false).put("stock", 0);
        JSONObject e = entry(me);
        if (e != null) {
            synchronized (db) {
                mine.put("seller", true).put("stock", left(me, e));
            }
        }
        return new JSONObject().put("ok", true).put("sellers", ids).put("me", mine);
    }

    /** POST /api/seller/send {to, coins}: to is the receiver's ID (or any key of theirs). */
    JSONObject send(User me, JSONObject b) throws Exception {
        JSONObject e = entry(me);
        if (e == null) throw new Halt(403, "Only coin sellers can send coins");
        User to = db.byAny(b.optString("to", ""));
        if (to == null) throw new Halt(404, "No user has this ID");
        if (to == me) throw new Halt(400, "You cannot send coins to yourself");
        long coins = b.optLong("coins", 0);
        if (coins <= 0) throw new Halt(400, "Enter the number of coins");
        synchronized (db) {
            long have = left(me, e);
            if (coins > have) throw new Halt(400, "Not enough coins in your stock");
            stock.put(me.sid, have - coins);
            Wallet.give(db, to, coins);
            db.sysNote(to.sid, "Coin seller " + me.name + " (ID " + me.uid + ") sent you " + coins + " coins.");
            return new JSONObject().put("ok", true).put("stock", have - coins);
        }
    }
}
