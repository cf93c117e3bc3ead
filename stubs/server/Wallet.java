/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Wallet: the coin balance and its exchange, plus the recharge (billing) endpoints. Coins are the spendable
 * balance the app calls "diamonds" in wallet replies; gems are gift income, exchanged for coins at the rate the
 * app's WalletCtl.TIERS show (10,000 -> 3,300, i.e. 33 coins per 100 gems). Recharge packs come from
 * data/packs.json; /api/recharge/create opens a payment with a ref and a gateway URL on this server
 * (https, as the app opens only an https gateway; /pay/<ref> only says that payments are not taken here). The billing service never marks a payment paid by
 * itself: only test code may set a payment's "status" to "paid" in the public payments map, after which
 * /api/recharge/status answers paid and credits the coins once. The static helpers (take/give, the India-time
 * day/week/month keys) are shared by the other areas.
 */
package server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Wallet {
    /** India time: every daily / weekly reset in the app is keyed on it. */
    static final ZoneId IST = ZoneId.of("Asia/Kolkata");

    /** Payments by ref: {ref, pack, coins, inr, sid, status, at, credited}. Only test code sets "status" to
     *  "paid"; nothing in the server does. */
    public static final Map<String, JSONObject> payments = new ConcurrentHashMap<>();

    private static final Map<Db, Wallet> ALL = new WeakHashMap<>();

    final Db db;
    /** Credited recharges: {sid, coins, at}. Read by the recharge event, the Gift Star unlock and invites. */
    final List<JSONObject> recharges = new ArrayList<>();

    private Wallet(Db db) {
        this.db = db;
    }

    static Wallet of(Db db) {
        synchronized (ALL) {
            Wallet w = ALL.get(db);
            if (w == null) {
                w = new Wallet(db);
                ALL.put(db, w);
            }
            return w;
        }
    }

    static void routes(Router r, Db db) {
        Wallet w = of(db);
        r.get("/api/wallet", new Op(w, "wallet"));
        r.post("/api/wallet/exchange", new Op(w, "exchange"));
        r.get("/api/recharge/packs", new Op(w, "packs"));
        r.post("/api/recharge/create", new Op(w, "create"));
        r.get("/api/recharge/status", new Op(w, "status"));
        r.prefix("GET", "/pay/", new Op(w, "pay"));
    }

    static final class Op implements Route {
        final Wallet w;
        final String op;

        Op(Wallet w, String op) {
            this.w = w;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(w.db).guard(q);
            switch (op) {
                case "wallet": return w.wallet(q);
                case "exchange": return w.exchange(q);
                case "packs": return w.packs();
                case "create": return w.create(q);
                case "status": return w.status(q);
                default: return w.pay(q);
            }
        }
    }

    // ---- endpoints ----

    /** GET /api/wallet?id=<sid>&sh=&nm= : diamonds (= coins), gems, xp and today's free-gift use. */
    JSONObject wallet(Req q) throws Exception {
        User u = q.need();
        Games.of(db).settleAll();
        synchronized (db) {
            return new JSONObject().put("ok", true).put("diamonds", u.coins).put("gems", u.gems)
                    .put("xp", u.xp).put("free", Gifts.of(db).freeUsed(u));
        }
    }

    /** POST /api/wallet/exchange {diamonds:n}: n gems (at least 100, at most what is held) become n*33/100 coins. */
    JSONObject exchange(Req q) throws Exception {
        User u = q.need();
        long n = q.body.optLong("diamonds", 0);
        if (n < 100) throw new Halt(400, "Minimum 100 diamonds");
        synchronized (db) {
            if (u.gems < n) throw new Halt(400, "Not enough diamonds");
            long add = n * 33 / 100;
            u.gems -= n;
            u.coins += add;
            db.changed();
            return new JSONObject().put("ok", true).put("diamonds", u.coins).put("coins", add).put("gems", u.gems);
        }
    }

    /** GET /api/recharge/packs: the pack list of data/packs.json. */
    JSONObject packs() throws Exception {
        JSONObject d = db.data("packs");
        return new JSONObject().put("ok", true).put("on", d.optBoolean("on", false))
                .put("packs", d.optJSONArray("packs") == null ? new JSONArray() : d.optJSONArray("packs"));
    }

    /** POST /api/recharge/create {pack}: a pending payment and the gateway URL for it. */
    JSONObject create(Req q) throws Exception {
        long id = q.body.optLong("pack", 0);
        JSONObject pack = null;
        JSONArray ps = db.dataArr("packs", "packs");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            if (p != null && p.optLong("id") == id) pack = p;
        }
        if (pack == null) throw new Halt(404, "This pack is not available");
        if (!db.data("packs").optBoolean("on", false)) throw new Halt(403, "Recharge is not open");
        User u = q.me();
        String ref = db.hex(8);
        JSONObject p = new JSONObject().put("ref", ref).put("pack", id)
                .put("coins", pack.optLong("coins") + pack.optLong("bonus")).put("inr", pack.optLong("inr"))
                .put("sid", u == null ? "" : u.sid).put("status", "pending").put("at", db.now()).put("credited", false);
        payments.put(ref, p);
        return new JSONObject().put("ok", true).put("ref", ref).put("url", db.base.replaceFirst("^http:", "https:") + "/pay/" + ref);
    }

    /** GET /api/recharge/status?ref= : pending until test code marks the payment paid; then the coins are
     *  credited once. */
    JSONObject status(Req q) throws Exception {
        JSONObject p = payments.get(q.q("ref"));
        if (p == null) throw new Halt(404, "Unknown payment");
        synchronized (db) {
            String st = p.optString("status", "pending");
            if (st.startsWith("paid") && !p.optBoolean("credited", false)) {
                User u = db.bySid(p.optString("sid"));
                if (u != null) {
                    long c = p.optLong("coins");
                    u.coins += c;
                    recharges.add(new JSONObject().put("sid", u.sid).put("coins", c).put("at", db.now()));
                    p.put("credited", true);
                    Invite.of(db).onRecharge(u);
                    db.changed();
                }
            }
            return new JSONObject().put("ok", true).put("status", st).put("coins", p.optLong("coins"));
        }
    }

    /** GET /pay/<ref>: the stand-in's gateway page. */
    Object pay(Req q) {
        JSONObject p = payments.get(q.path.substring("/pay/".length()));
        if (p == null) return Res.of(404, "Unknown payment.");
        return "Payment " + p.optString("ref") + " (" + p.optLong("coins") + " coins, INR " + p.optLong("inr")
                + ")\n\nPayments are not taken on this stand-in server. The payment stays pending.\n";
    }

    // ---- shared helpers ----

    /** Coins recharged by u since ms (all time for 0). */
    long recharged(User u, long since) {
        synchronized (db) {
            long t = 0;
            for (JSONObject o : recharges)
                if (o.optString("sid").equals(u.sid) && o.optLong("at") >= since) t += o.optLong("coins");
            return t;
        }
    }

    /** Takes amt coins from u, or refuses with 402 "Not enough coins". Call with the Db locked. */
    static void take(Db db, User u, long amt) {
        if (amt < 0) throw new Halt(400, "Bad amount");
        if (u.coins < amt) throw new Halt(402, "Not enough coins");
        u.coins -= amt;
        db.changed();
    }

    /** Adds amt coins to u. Call with the Db locked. */
    static void give(Db db, User u, long amt) {
        if (amt <= 0) return;
        u.coins += amt;
        db.changed();
    }

    static ZonedDateTime ist(long ms) {
        return Instant.ofEpochMilli(ms).atZone(IST);
    }

    /** India-time day key "yyyy-MM-dd" (the key SigninData uses). */
    static String day(long ms) {
        return ist(ms).toLocalDate().toString();
    }

    /** Start of the India-time day holding ms. */
    static long dayStart(long ms) {
        return ist(ms).toLocalDate().atStartOfDay(IST).toInstant().toEpochMilli();
    }

    /** Start of the India-time week (Monday 00:00) holding ms. */
    static long weekStart(long ms) {
        LocalDate d = ist(ms).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        return d.atStartOfDay(IST).toInstant().toEpochMilli();
    }

    /** Start of the India-time month holding ms. */
    static long monthStart(long ms) {
        return ist(ms).toLocalDate().withDayOfMonth(1).atStartOfDay(IST).toInstant().toEpochMilli();
    }

    /** Start of the next India-time day / week / month after the one holding ms. */
    static long nextDay(long ms) {
        return ist(dayStart(ms)).plusDays(1).toInstant().toEpochMilli();
    }

    static long nextWeek(long ms) {
        return ist(weekStart(ms)).plusWeeks(1).toInstant().toEpochMilli();
    }

    static long nextMonth(long ms) {
        return ist(monthStart(ms)).plusMonths(1).toInstant().toEpochMilli();
    }

    /** Period start for "day"/"week"/"month" (any other value: day). */
    static long periodStart(String p, long ms) {
        if (p.startsWith("week")) return weekStart(ms);
        if (p.startsWith("month")) return monthStart(ms);
        return dayStart(ms);
    }

    static long periodEnd(String p, long ms) {
        if (p.startsWith("week")) return nextWeek(ms);
        if (p.startsWith("month")) return nextMonth(ms);
        return nextDay(ms);
    }
}
