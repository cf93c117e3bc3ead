/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Invite: referrals (numbers from data/invite.json). A user's invite code is their user ID. Binding another
 * user's code (once, never one's own, never someone the user invited) gives the inviter "reward" coins to
 * withdraw and the new user "r2" coins at once; while the binding is younger than "days" days the inviter also
 * earns "pct" % of the coins the friend spends on gifts, and "rbonus" once the friend has recharged "rneed"
 * coins. Earnings wait in "pending" until withdrawn.
 */
package server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Invite {
    private static final Map<Db, Invite> ALL = new WeakHashMap<>();

    final Db db;
    /** invitee sid -> {by: inviter sid, at, earned, rbonus: given} */
    private final Map<String, JSONObject> bound = new LinkedHashMap<>();
    /** inviter sid -> coins waiting to be withdrawn; inviter sid -> coins withdrawn in all */
    private final Map<String, Long> pending = new HashMap<>(), paid = new HashMap<>();

    private Invite(Db db) {
        this.db = db;
    }

    static Invite of(Db db) {
        synchronized (ALL) {
            Invite i = ALL.get(db);
            if (i == null) {
                i = new Invite(db);
                ALL.put(db, i);
            }
            return i;
        }
    }

    static void routes(Router r, Db db) {
        Invite i = of(db);
        r.get("/api/invite", new Op(i, "me"));
        r.get("/api/invite/pending_ref", new Op(i, "ref"));
        r.post("/api/invite/bind", new Op(i, "bind"));
        r.post("/api/invite/withdraw", new Op(i, "withdraw"));
    }

    static final class Op implements Route {
        final Invite i;
        final String op;

        Op(Invite i, String op) {
            this.i = i;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(i.db).guard(q);
            User u = q.need();
            synchronized (i.db) {
                switch (op) {
                    case "me": return i.me(u);
                    case "ref": return i.ref(u);
                    case "bind": return i.bind(u, q.body.optString("code", "").trim());
                    default: return i.withdraw(u);
                }
            }
        }
    }

    private JSONObject cfg() {
        return db.data("invite");
    }

    private static long n(Map<String, Long> m, String k) {
        Long v = m.get(k);
        return v == null ? 0 : v;
    }

    private void earn(String inviter, JSONObject b, long coins) throws Exception {
        if (coins <= 0) return;
        pending.put(inviter, n(pending, inviter) + coins);
        b.put("earned", b.optLong("earned") + coins);
        db.changed();
    }

    /** A gift sent by u: pct % for u's inviter while the binding is within its days. */
    void onGift(User u, long coins) throws Exception {
        synchronized (db) {
            JSONObject b = bound.get(u.sid);
            if (b == null || db.now() - b.optLong("at") > cfg().optInt("days", 90) * 86400000L) return;
            earn(b.optString("by"), b, coins * cfg().optInt("pct", 5) / 100);
        }
    }

    /** A recharge credited to u: the inviter's recharge bonus once u reached rneed. */
    void onRecharge(User u) throws Exception {
        synchronized (db) {
            JSONObject b = bound.get(u.sid);
            if (b == null || b.optBoolean("rbonus")) return;
            if (Wallet.of(db).recharged(u, b.optLong("at")) < cfg().optLong("rneed")) return;
            b.put("rbonus", true);
            earn(b.optString("by"), b, cfg().optLong("rbonus"));
        }
    }

    /** GET /api/invite?sh=&nm= */
    JSONObject me(User u) throws Exception {
        JSONObject c = cfg();
        JSONArray list = new JSONArray();
        long total = 0;
        for (Map.Entry<String, JSONObject> e : bound.entrySet()) {
            JSONObject b = e.getValue();
            if (!b.optString("by").equals(u.sid)) continue;
            User f = db.bySid(e.getKey());
            total += b.optLong("earned");
            if (f != null) list.put(new JSONObject().put("name", f.name).put("short", f.uid).put("at", b.optLong("at") / 1000)
                    .put("earned", b.optLong("earned")));
        }
        JSONObject mine = bound.get(u.sid);
        User by = mine == null ? null : db.bySid(mine.optString("by"));
        return new JSONObject().put("ok", true).put("code", u.uid).put("by", by == null ? "" : by.name)
                .put("reward", c.optLong("reward")).put("r1", c.optLong("reward")).put("r2", c.optLong("r2"))
                .put("rbonus", c.optLong("rbonus")).put("rneed", c.optLong("rneed")).put("pct", c.optInt("pct"))
                .put("days", c.optInt("days")).put("pending", n(pending, u.sid)).put("count", list.length())
                .put("total", total).put("paid", n(paid, u.sid)).put("list", list);
    }

    /** GET /api/invite/pending_ref : a referral waiting to be bound for this account (none on the stand-in
     *  unless the account has one recorded). */
    JSONObject ref(User u) throws Exception {
        JSONObject b = bound.get(u.sid);
        return new JSONObject().put("ok", true).put("code", "").put("bound", b != null);
    }

    /** POST /api/invite/bind {code, name, sh} */
    JSONObject bind(User u, String code) throws Exception {
        if (code.isEmpty()) throw new Halt(400, "Enter the invite code");
        User by = db.byAny(code);
        if (by == null) throw new Halt(404, "This invite code is not valid");
        if (by.sid.equals(u.sid)) throw new Halt(400, "You cannot use your own invite code");
        if (bound.containsKey(u.sid)) throw new Halt(409, "You already have an inviter");
        JSONObject theirs = bound.get(by.sid);
        if (theirs != null && theirs.optString("by").equals(u.sid)) throw new Halt(400, "You invited this user");
        JSONObject b = new JSONObject().put("by", by.sid).put("at", db.now()).put("earned", 0).put("rbonus", false);
        bound.put(u.sid, b);
        earn(by.sid, b, cfg().optLong("reward"));
        Wallet.give(db, u, cfg().optLong("r2"));
        return new JSONObject().put("ok", true).put("by", by.name).put("diamonds", u.coins);
    }

    /** POST /api/invite/withdraw {} */
    JSONObject withdraw(User u) throws Exception {
        long p = n(pending, u.sid);
        if (p <= 0) throw new Halt(400, "Nothing to withdraw yet");
        pending.put(u.sid, 0L);
        paid.put(u.sid, n(paid, u.sid) + p);
        Wallet.give(db, u, p);
        return new JSONObject().put("ok", true).put("paid", p).put("diamonds", u.coins);
    }
}
