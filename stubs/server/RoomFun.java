/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * RoomFun: the room activities scored from gifts and coins, with the rules the app's sheets show.
 * - Rocket (/api/rocket/state|grab|record|king): each room's rocket fills with the coins of the gifts sent in the
 *   room (lucky gifts count 20%) through 5 levels (data/rocket.json); at 100% it launches 10 s later: its TOP 1-3
 *   senders of that level get their rewards at once, and everyone in the room may grab a random share of the
 *   In Room coins (20 s after the flash, while they last). After Lv.5 a new round starts with round_bonus % more
 *   rewards per round; every rocket resets at 00:00 India time. Rocket king: coins sent in rooms, by week.
 * - PK (/api/pk/start|stop|state|king): the room owner starts a 5/10/15/20 minute PK; gifts sent during it to the
 *   red or blue side (the client's "pk" on each send) score for that side (lucky 20%); the end (timer or stop)
 *   gives the result. PK king: weekly PK coins by room and by supporter; the TOP 10 are paid on Monday.
 * - Lucky bag (/api/lb/send|grab|live|rec): the sender's coins split into n random shares; it opens 60 s after
 *   sending and stays open 3 minutes; each user takes one share once; what is left goes back to the sender. One
 *   bag per room at a time.
 * - Magic ball (/api/mb/hello|fol|collect|claim): the owner's room bonus pool (5% of the coins of gifts received in
 *   the room), collected by the owner, and the daily owner tasks of data/mb.json (day1_mul times the rewards on the owner's
 *   first day).
 * - Contribution (/api/contrib) and Room Support (/api/rs/rank|report|me|partners|partner/add|remove): coins of
 *   gifts received in a room by period; Room Support levels and rewards from data/rs.json, paid on Wednesday for
 *   the week before (one reward per user per week, the largest), partners set Monday-Tuesday.
 * - Live TV (/api/vr/tv): the channel list of data/tv.json filtered by category, language and search, in pages.
 */
package server;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomFun {
    private static final Map<Db, RoomFun> ALL = new WeakHashMap<>();
    static final long WAIT_BN = 10000, GRAB_AFTER = 20000;

    final Db db;
    /** room -> rocket {day, lv, round, pts, senders:{sid:pts}} */
    private final Map<String, JSONObject> rockets = new HashMap<>();
    /** all launches, oldest first: {id, room, rname, lv, round, at, top:[{k,n,rk,coins,items}], pool, left, grabs:{sid:coins}} */
    private final List<JSONObject> launches = new ArrayList<>();
    /** sid -> rocket rewards {kind, items, lv, at, rname, coins} newest last */
    private final Map<String, List<JSONObject>> rocketMine = new HashMap<>();
    /** room -> display name the client sent */
    private final Map<String, String> roomNames = new HashMap<>();
    /** room -> pk {on, start, end, mins, red, blue, res} */
    private final Map<String, JSONObject> pks = new HashMap<>();
    /** week start -> room -> pk coins; week start -> sid -> pk coins sent */
    private final Map<Long, Map<String, Long>> pkRooms = new HashMap<>(), pkSups = new HashMap<>();
    private final Set<Long> pkPaid = new HashSet<>();
    /** week start -> sid -> coins sent in rooms (rocket king) */
    private final Map<Long, Map<String, Long>> kingWeeks = new HashMap<>();
    /** lucky bags by id */
    private final Map<Integer, JSONObject> bags = new LinkedHashMap<>();
    private int bagSeq = 0;
    /** owner sid -> magic ball {pool, total, first, claimed:{day:[ids]}, fol:{day, base:[sids]}} */
    private final Map<String, JSONObject> balls = new HashMap<>();
    /** room -> partner sids */
    private final Map<String, Set<String>> partners = new HashMap<>();
    private final Set<Long> rsPaid = new HashSet<>();
    /** Added to the clock of the Room Support calendar (partner days, Wednesday payout); set by tests only. */
    private long rsShift = 0;

    private RoomFun(Db db) {
        this.db = db;
    }

    static RoomFun of(Db db) {
        synchronized (ALL) {
            RoomFun f = ALL.get(db);
            if (f == null) {
                f = new RoomFun(db);
                ALL.put(db, f);
            }
            return f;
        }
    }

    static void routes(Router r, Db db) {
        RoomFun f = of(db);
        r.get("/api/rocket/state", new Op(f, "rkState"));
        r.post("/api/rocket/grab", new Op(f, "rkGrab"));
        r.get("/api/rocket/record", new Op(f, "rkRecord"));
        r.get("/api/rocket/king", new Op(f, "rkKing"));
        r.get("/api/pk/state", new Op(f, "pkState"));
        r.post("/api/pk/start", new Op(f, "pkStart"));
        r.post("/api/pk/stop", new Op(f, "pkStop"));
        r.get("/api/pk/king", new Op(f, "pkKing"));
        r.get("/api/lb/live", new Op(f, "lbLive"));
        r.post("/api/lb/send", new Op(f, "lbSend"));
        r.post("/api/lb/grab", new Op(f, "lbGrab"));
        r.get("/api/lb/rec", new Op(f, "lbRec"));
        r.post("/api/mb/hello", new Op(f, "mbHello"));
        r.get("/api/mb/fol", new Op(f, "mbFol"));
        r.post("/api/mb/collect", new Op(f, "mbCollect"));
        r.post("/api/mb/claim", new Op(f, "mbClaim"));
        r.get("/api/contrib", new Op(f, "contrib"));
        r.get("/api/rs/rank", new Op(f, "rsRank"));
        r.get("/api/rs/report", new Op(f, "rsReport"));
        r.get("/api/rs/me", new Op(f, "rsMe"));
        r.get("/api/rs/partners", new Op(f, "rsPartners"));
        r.post("/api/rs/partner/add", new Op(f, "rsAdd"));
        r.post("/api/rs/partner/remove", new Op(f, "rsRemove"));
        r.get("/api/vr/tv", new Op(f, "tv"));
    }

    static final class Op implements Route {
        final RoomFun f;
        final String op;

        Op(RoomFun f, String op) {
            this.f = f;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(f.db).guard(q);
            if (op.equals("tv")) return f.tv(q);
            synchronized (f.db) {
                switch (op) {
                    case "rkState": return f.rkState(q);
                    case "rkGrab": return f.rkGrab(q.need(), q.body);
                    case "rkRecord": return f.rkRecord(q);
                    case "rkKing": return f.rkKing(q);
                    case "pkState": return f.pkState(q.q("room"));
                    case "pkStart": return f.pkStart(f.caller(q), q.body);
                    case "pkStop": return f.pkStop(f.caller(q), q.body);
                    case "pkKing": return f.pkKing(q);
                    case "lbLive": return f.lbLive(q.need());
                    case "lbSend": return f.lbSend(q.need(), q.body);
                    case "lbGrab": return f.lbGrab(q.need(), q.body.optInt("bag"));
                    case "lbRec": return f.lbRec(q.need());
                    case "mbHello": return f.mbHello(q.need(), q.body.optString("did"));
                    case "mbFol": return f.mbFol(q.need());
                    case "mbCollect": return f.mbCollect(q.need());
                    case "mbClaim": return f.mbClaim(q.need(), q.body.optString("task"), q.body.optInt("cur"));
                    case "contrib": return f.contrib(q.needGame(), q.q("room"), q.q("p"));
                    case "rsRank": return f.rsRank(q.needGame(), q.q("rid"), q.q("p"));
                    case "rsReport": return f.rsReport(q.needGame(), q.q("rid"), "last".equals(q.q("w")));
                    case "rsMe": return f.rsMe(q.needGame(), q.q("rid"));
                    case "rsPartners": return f.rsPartners(q.needGame(), q.q("rid"));
                    case "rsAdd": return f.rsPartner(q.needGame(), q.body, true);
                    default: return f.rsPartner(q.needGame(), q.body, false);
                }
            }
        }
    }

    private static long n(Map<String, Long> m, String k) {
        Long v = m == null ? null : m.get(k);
        return v == null ? 0 : v;
    }

    private static void add(Map<String, Long> m, String k, long v) {
        m.put(k, n(m, k) + v);
    }

    private static Map<String, Long> week(Map<Long, Map<String, Long>> m, long ws) {
        Map<String, Long> w = m.get(ws);
        if (w == null) {
            w = new HashMap<>();
            m.put(ws, w);
        }
        return w;
    }

    /** The room's display name: the one its owner set, else the one the app last sent (rocket, PK, lucky bag),
     *  else its owner's name. */
    String rname(String room) {
        Room rm = db.rooms.get(room);
        if (rm != null && !rm.name.isEmpty()) return rm.name;
        String n = roomNames.get(room);
        if (n != null && !n.isEmpty()) return n;
        User o = db.byRoom(room);
        return o == null ? room : o.name;
    }

    /** Moves every lucky bag's, rocket launch's and PK's times back by ms, as if ms had passed (tests drive
     *  the bag's 60 s wait, the rocket's 20 s grab wait and a PK's minutes through server.TestSide). */
    void age(long ms) throws Exception {
        synchronized (db) {
            for (JSONObject pk : pks.values()) for (String k : new String[]{"start", "end"}) pk.put(k, pk.optLong(k) - ms);
            for (JSONObject b : bags.values())
                for (String k : new String[]{"at", "opens", "ends"}) b.put(k, b.optLong(k) - ms);
            for (JSONObject l : launches) l.put("at", l.optLong("at") - ms);
        }
    }

    // ==================== gifts ====================

    /** A ledger row of Gifts.send: fills the room's rocket, scores a running PK, feeds the owner's pool. */
    void onGift(JSONObject e, User from, User to) throws Exception {
        String room = e.optString("room");
        long pts = e.optLong("pts");
        if (room.isEmpty() || pts <= 0) return;
        long now = db.now();
        // rocket and rocket king
        add(week(kingWeeks, Wallet.weekStart(now)), from.sid, pts);
        fill(room, from, pts);
        // pk
        JSONObject pk = pks.get(room);
        String side = e.optString("pk");
        if (pk != null) {
            endIfDue(room, pk);
            if (pk.optBoolean("on") && (side.equals("r") || side.equals("b"))) {
                String k = side.equals("r") ? "red" : "blue";
                pk.put(k, pk.optLong(k) + pts);
                add(week(pkRooms, Wallet.weekStart(now)), room, pts);
                add(week(pkSups, Wallet.weekStart(now)), from.sid, pts);
            }
        }
        // magic ball: 5% of the room's gifts go to the owner's pool
        User owner = db.byRoom(room);
        if (owner != null) {
            JSONObject b = ball(owner);
            b.put("pool", b.optLong("pool") + pts * db.data("mb").optInt("pool_pct", 5) / 100);
        }
    }

    // ==================== rocket ====================

    private JSONObject rocket(String room) throws Exception {
        String today = Wallet.day(db.now());
        JSONObject r = rockets.get(room);
        if (r == null || !today.equals(r.optString("day"))) {
            r = new JSONObject().put("day", today).put("lv", 1).put("round", 1).put("pts", 0).put("senders", new JSONObject());
            rockets.put(room, r);
        }
        return r;
    }

    private long need(int lv) throws Exception {
        JSONArray ls = db.dataArr("rocket", "levels");
        for (int i = 0; i < ls.length(); i++) if (ls.getJSONObject(i).optInt("lv") == lv) return ls.getJSONObject(i).optLong("need");
        return Long.MAX_VALUE;
    }

    /** The rewards of a level in a round: {"1":[..], "2":[..], "3":[..], "room":[..]}, coins grown by round. */
    private JSONObject rewards(int lv, int round) throws Exception {
        JSONObject cfg = db.data("rocket");
        JSONObject src = cfg.getJSONObject("rewards").optJSONObject(String.valueOf(lv));
        JSONObject out = new JSONObject();
        double mul = 1 + cfg.optInt("round_bonus", 20) / 100.0 * (round - 1);
        for (String k : new String[]{"1", "2", "3", "room"}) {
            JSONArray a = src == null ? null : src.optJSONArray(k), o = new JSONArray();
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject it = new JSONObject(a.getJSONObject(i).toString());
                if ("coin".equals(it.optString("k"))) it.put("v", Math.round(it.optLong("v") * mul));
                o.put(it);
            }
            out.put(k, o);
        }
        return out;
    }

    private void fill(String room, User from, long pts) throws Exception {
        JSONObject r = rocket(room);
        while (pts > 0) {
            int lv = r.optInt("lv");
            long need = need(lv), have = r.optLong("pts");
            long take = Math.min(pts, need - have);
            r.put("pts", have + take);
            JSONObject s = r.getJSONObject("senders");
            s.put(from.sid, s.optLong(from.sid) + take);
            pts -= take;
            if (r.optLong("pts") >= need) {
                launch(room, r);
                int nl = lv + 1, round = r.optInt("round");
                if (nl > 5) {
                    nl = 1;
                    round++;
                }
                r.put("lv", nl).put("round", round).put("pts", 0).put("senders", new JSONObject());
            }
        }
    }

    private void launch(String room, JSONObject r) throws Exception {
        int lv = r.optInt("lv"), round = r.optInt("round");
        long now = db.now();
        JSONObject rw = rewards(lv, round);
        JSONObject s = r.getJSONObject("senders");
        Map<String, Long> m = new HashMap<>();
        for (String k : Gifts.keys(s)) m.put(k, s.optLong(k));
        List<String> who = Gifts.ranked(m);
        JSONArray top = new JSONArray();
        Store store = Store.of(db);
        String rn = rname(room);
        for (int i = 0; i < 3 && i < who.size(); i++) {
            User u = db.bySid(who.get(i));
            if (u == null) continue;
            long coins = 0;
            JSONArray names = new JSONArray();
            JSONArray its = rw.getJSONArray(String.valueOf(i + 1));
            for (int k = 0; k < its.length(); k++) {
                JSONObject it = its.getJSONObject(k);
                if ("coin".equals(it.optString("k"))) coins += it.optLong("v");
                else if (!it.optString("id").isEmpty()) {
                    store.grant(u, it.optString("id"), it.optInt("days", 3));
                    names.put(it.optString("t"));
                }
            }
            Wallet.give(db, u, coins);
            String items = join(names);
            top.put(new JSONObject().put("k", u.sid).put("n", u.name).put("rk", i + 1).put("coins", coins).put("items", items));
            mine(u).add(new JSONObject().put("kind", "top" + (i + 1)).put("items", items).put("lv", lv).put("at", now / 1000)
                    .put("rname", rn).put("coins", coins));
        }
        long pool = 0;
        JSONArray ri = rw.getJSONArray("room");
        for (int k = 0; k < ri.length(); k++) if ("coin".equals(ri.getJSONObject(k).optString("k"))) pool += ri.getJSONObject(k).optLong("v");
        launches.add(new JSONObject().put("id", room + "-" + db.nextId()).put("room", room).put("rname", rn).put("lv", lv)
                .put("round", round).put("at", now).put("top", top).put("pool", pool).put("left", pool).put("grabs", new JSONObject()));
        while (launches.size() > 500) launches.remove(0);
    }

    private static String join(JSONArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) sb.append(i > 0 ? " + " : "").append(a.optString(i));
        return sb.toString();
    }

    private List<JSONObject> mine(User u) {
        List<JSONObject> l = rocketMine.get(u.sid);
        if (l == null) {
            l = new ArrayList<>();
            rocketMine.put(u.sid, l);
        }
        return l;
    }

    private JSONArray kingList(Map<String, Long> m, String me, JSONObject meOut) throws Exception {
        JSONArray a = new JSONArray();
        List<String> who = Gifts.ranked(m);
        for (int i = 0; i < who.size(); i++) {
            if (who.get(i).equals(me)) meOut.put("rk", i + 1);
            User u = db.bySid(who.get(i));
            if (u != null && a.length() < 50) a.put(new JSONObject().put("rk", i + 1).put("k", u.sid).put("n", u.name).put("pts", m.get(who.get(i))));
        }
        meOut.put("pts", n(m, me));
        return a;
    }

    /** GET /api/rocket/state?room=&id=&rn= */
    JSONObject rkState(Req q) throws Exception {
        String room = q.q("room");
        if (!q.q("rn").isEmpty() && !room.isEmpty()) roomNames.put(room, q.q("rn"));
        User u = q.me();
        long now = db.now();
        JSONObject r = rocket(room);
        int lv = r.optInt("lv"), round = r.optInt("round");
        long need = need(lv);
        JSONArray levels = new JSONArray();
        JSONObject rewardsLv = new JSONObject();
        for (int l = 1; l <= 5; l++) {
            levels.put(new JSONObject().put("lv", l).put("need", need(l)));
            rewardsLv.put(String.valueOf(l), rewards(l, round));
        }
        JSONObject s = r.getJSONObject("senders");
        Map<String, Long> m = new HashMap<>();
        for (String k : Gifts.keys(s)) m.put(k, s.optLong(k));
        JSONObject me = new JSONObject();
        JSONArray top = kingList(m, u == null ? "" : u.sid, me);
        JSONObject kingMe = new JSONObject();
        JSONArray king = kingList(week(kingWeeks, Wallet.weekStart(now)), u == null ? "" : u.sid, kingMe);
        JSONObject out = new JSONObject().put("ok", true).put("lv", lv).put("round", round).put("pts", r.optLong("pts")).put("need", need)
                .put("pct", Math.min(100.0, r.optLong("pts") * 100.0 / need)).put("reset_in", (Wallet.nextDay(now) - now) / 1000)
                .put("levels", levels).put("rewards", rewards(lv, round)).put("rewards_lv", rewardsLv)
                .put("round_bonus", db.data("rocket").optInt("round_bonus", 20))
                .put("top", top).put("king", king).put("me", new JSONObject().put("pts", me.optLong("pts")));
        // the newest launch anywhere (flash and notice) and in this room (launch)
        for (int i = launches.size() - 1; i >= 0; i--) {
            JSONObject l = launches.get(i);
            double ago = (now - l.optLong("at")) / 1000.0;
            if (!out.has("flash") && ago <= WAIT_BN / 1000 + 2)
                out.put("flash", new JSONObject().put("lid", l.optString("id")).put("room", l.optString("room"))
                        .put("rname", l.optString("rname")).put("lv", l.optInt("lv")).put("ago", ago));
            if (!out.has("notice") && ago <= 300)
                out.put("notice", new JSONObject().put("room", l.optString("room")).put("rname", l.optString("rname"))
                        .put("t", l.optString("rname") + " launched a Lv." + l.optInt("lv") + " rocket").put("lv", l.optInt("lv")));
            if (!out.has("launch") && l.optString("room").equals(room) && ago <= 60)
                out.put("launch", new JSONObject().put("id", l.optString("id")).put("lv", l.optInt("lv"))
                        .put("round", l.optInt("round")).put("ago", ago));
            if (ago > 300) break;
        }
        return out;
    }

    /** POST /api/rocket/grab {id, room, lid, name} */
    JSONObject rkGrab(User u, JSONObject b) throws Exception {
        JSONObject l = null;
        for (JSONObject x : launches) if (x.optString("id").equals(b.optString("lid"))) l = x;
        if (l == null || !l.optString("room").equals(b.optString("room"))) throw new Halt(404, "This rocket is gone");
        long now = db.now(), open = l.optLong("at") + GRAB_AFTER;
        if (now < open) return new JSONObject().put("ok", true).put("kind", "early").put("wait", (open - now) / 1000.0);
        JSONObject out = new JSONObject().put("ok", true).put("top", l.getJSONArray("top"));
        JSONArray top = l.getJSONArray("top");
        for (int i = 0; i < top.length(); i++) {
            JSONObject t = top.getJSONObject(i);
            if (t.optString("k").equals(u.sid)) {
                out.put("kind", "top" + t.optInt("rk")).put("coins", t.optLong("coins"))
                        .put("items", t.optString("items").isEmpty() ? new JSONArray() : new JSONArray().put(t.optString("items")))
                        .put("diamonds", u.coins);
                return out.put("room_list", grabList(l));
            }
        }
        JSONObject grabs = l.getJSONObject("grabs");
        if (grabs.has(u.sid)) {
            out.put("kind", "room").put("coins", grabs.optLong(u.sid)).put("diamonds", u.coins);
        } else {
            long left = l.optLong("left");
            if (left <= 0 || now > l.optLong("at") + 5 * 60000L) {
                out.put("kind", "gone").put("coins", 0);
            } else {
                long pool = l.optLong("pool");
                long share = Math.min(left, Math.max(1, pool / 20 + (pool > 10 ? db.rand((int) Math.min(Integer.MAX_VALUE, pool / 10)) : 0)));
                l.put("left", left - share);
                grabs.put(u.sid, share);
                Wallet.give(db, u, share);
                mine(u).add(new JSONObject().put("kind", "room").put("items", "").put("lv", l.optInt("lv")).put("at", now / 1000)
                        .put("rname", l.optString("rname")).put("coins", share));
                out.put("kind", "room").put("coins", share).put("diamonds", u.coins);
            }
        }
        return out.put("items", new JSONArray()).put("room_list", grabList(l));
    }

    private JSONArray grabList(JSONObject l) throws Exception {
        JSONObject g = l.getJSONObject("grabs");
        JSONArray a = new JSONArray();
        for (String sid : Gifts.keys(g)) {
            User x = db.bySid(sid);
            if (x != null) a.put(new JSONObject().put("k", sid).put("n", x.name).put("coins", g.optLong(sid)));
        }
        return a;
    }

    /** GET /api/rocket/record?room=&id= */
    JSONObject rkRecord(Req q) throws Exception {
        String room = q.q("room");
        User u = q.me();
        JSONArray ls = new JSONArray();
        for (int i = launches.size() - 1; i >= 0 && ls.length() < 30; i--) {
            JSONObject l = launches.get(i);
            if (!l.optString("room").equals(room)) continue;
            ls.put(new JSONObject().put("top", l.getJSONArray("top")).put("round", l.optInt("round")).put("lv", l.optInt("lv"))
                    .put("at", l.optLong("at") / 1000));
        }
        JSONArray mine = new JSONArray();
        if (u != null) {
            List<JSONObject> m = mine(u);
            for (int i = m.size() - 1; i >= 0 && mine.length() < 30; i--) mine.put(m.get(i));
        }
        return new JSONObject().put("ok", true).put("launches", ls).put("mine", mine);
    }

    /** GET /api/rocket/king?week=this|last&id= */
    JSONObject rkKing(Req q) throws Exception {
        User u = q.me();
        long ws = Wallet.weekStart(db.now());
        if ("last".equals(q.q("week"))) ws = Wallet.weekStart(ws - 1);
        JSONObject me = new JSONObject().put("rk", 0);
        JSONArray list = kingList(week(kingWeeks, ws), u == null ? "" : u.sid, me);
        return new JSONObject().put("ok", true).put("list", list).put("me", me).put("end_in", (Wallet.nextWeek(db.now()) - db.now()) / 1000);
    }

    // ==================== PK ====================

    private void endIfDue(String room, JSONObject pk) throws Exception {
        if (pk.optBoolean("on") && db.now() >= pk.optLong("end")) finish(pk, pk.optLong("end"));
    }

    private void finish(JSONObject pk, long at) throws Exception {
        long red = pk.optLong("red"), blue = pk.optLong("blue");
        pk.put("on", false).put("res", new JSONObject().put("at", at / 1000).put("red", red).put("blue", blue)
                .put("win", red > blue ? "red" : blue > red ? "blue" : "draw"));
    }

    private JSONObject pkView(JSONObject pk) throws Exception {
        JSONObject o = new JSONObject().put("ok", true).put("on", pk != null && pk.optBoolean("on"));
        if (pk == null) return o.put("left", 0).put("red", 0).put("blue", 0);
        o.put("left", pk.optBoolean("on") ? Math.max(0, (pk.optLong("end") - db.now()) / 1000) : 0)
                .put("red", pk.optLong("red")).put("blue", pk.optLong("blue")).put("mins", pk.optInt("mins"));
        if (pk.has("res")) o.put("res", pk.getJSONObject("res"));
        return o;
    }

    JSONObject pkState(String room) throws Exception {
        JSONObject pk = pks.get(room);
        if (pk != null) endIfDue(room, pk);
        return pkView(pk);
    }

    /** The PK caller: the request's identity, else the owner account of the body's did (the app sends only
     *  {did, room} for these). */
    User caller(Req q) {
        User u = q.me();
        if (u == null) u = db.byDid(q.body.optString("did"));
        if (u == null) throw new Halt(401, "Please log in again.");
        return u;
    }

    /** Only the owner of the room (the user whose device id makes its code) may start or end its PK. */
    private void owner(User u, JSONObject b) {
        String room = b.optString("room");
        if (room.isEmpty() || !room.equals(u.room())) throw new Halt(403, "Only the room owner can start or end a PK");
    }

    /** POST /api/pk/start {did, room, mins, name, rname} */
    JSONObject pkStart(User u, JSONObject b) throws Exception {
        owner(u, b);
        String room = b.optString("room");
        int mins = b.optInt("mins");
        if (mins != 5 && mins != 10 && mins != 15 && mins != 20) throw new Halt(400, "PK time is 5, 10, 15 or 20 minutes");
        JSONObject pk = pks.get(room);
        if (pk != null) endIfDue(room, pk);
        if (pk != null && pk.optBoolean("on")) throw new Halt(409, "A PK is already running");
        if (!b.optString("rname").isEmpty()) roomNames.put(room, b.optString("rname"));
        long now = db.now();
        pk = new JSONObject().put("on", true).put("start", now).put("end", now + mins * 60000L).put("mins", mins)
                .put("red", 0).put("blue", 0).put("by", u.sid);
        pks.put(room, pk);
        return pkView(pk);
    }

    /** POST /api/pk/stop {did, room} */
    JSONObject pkStop(User u, JSONObject b) throws Exception {
        owner(u, b);
        JSONObject pk = pks.get(b.optString("room"));
        if (pk == null) return pkView(null);
        endIfDue(b.optString("room"), pk);
        if (pk.optBoolean("on")) finish(pk, db.now());
        return pkView(pk);
    }

    /** Pays the TOP 10 of every finished PK week (rooms: the owner; supporters: themselves). */
    private void payPk() throws Exception {
        long last = Wallet.weekStart(Wallet.weekStart(db.now()) - 1);
        if (!pkPaid.add(last)) return;
        JSONArray coins = db.data("pk").getJSONArray("coins");
        List<String> rooms = Gifts.ranked(week(pkRooms, last)), sups = Gifts.ranked(week(pkSups, last));
        for (int i = 0; i < coins.length(); i++) {
            User o = i < rooms.size() ? db.byRoom(rooms.get(i)) : null;
            if (o != null) Wallet.give(db, o, coins.getLong(i));
            User s = i < sups.size() ? db.bySid(sups.get(i)) : null;
            if (s != null) Wallet.give(db, s, coins.getLong(i));
        }
    }

    /** GET /api/pk/king?kind=room&room=<code> | kind=sup&id=<sid> */
    JSONObject pkKing(Req q) throws Exception {
        payPk();
        boolean rooms = "room".equals(q.q("kind"));
        String me = rooms ? q.q("room") : q.q("id");
        long now = db.now(), ws = Wallet.weekStart(now);
        Map<Long, Map<String, Long>> src = rooms ? pkRooms : pkSups;
        JSONObject meOut = new JSONObject().put("rk", 0);
        JSONArray live = pkList(week(src, ws), rooms, me, meOut);
        JSONArray last = pkList(week(src, Wallet.weekStart(ws - 1)), rooms, "", new JSONObject());
        JSONArray lastTop = new JSONArray();
        for (int i = 0; i < last.length() && i < 3; i++) lastTop.put(last.get(i));
        JSONArray coins = db.data("pk").getJSONArray("coins"), rewards = new JSONArray();
        for (int i = 0; i < coins.length(); i++)
            rewards.put(new JSONObject().put("rk", i + 1).put("title", "TOP " + (i + 1))
                    .put("items", new JSONArray().put(new JSONObject().put("coin", 1).put("t", coins.getLong(i) + " coins").put("st", 0))));
        return new JSONObject().put("ok", true).put("live", live).put("last", lastTop).put("me", meOut).put("rewards", rewards)
                .put("end_in", (Wallet.nextWeek(now) - now) / 1000).put("st", 1);
    }

    private JSONArray pkList(Map<String, Long> m, boolean rooms, String me, JSONObject meOut) throws Exception {
        JSONArray a = new JSONArray();
        List<String> who = Gifts.ranked(m);
        for (int i = 0; i < who.size(); i++) {
            String k = who.get(i);
            if (k.equals(me)) meOut.put("rk", i + 1);
            if (a.length() >= 50) continue;
            if (rooms) {
                User o = db.byRoom(k);
                a.put(new JSONObject().put("rk", i + 1).put("n", rname(k)).put("pts", m.get(k)).put("k", o == null ? "" : o.sid).put("room", k));
            } else {
                User u = db.bySid(k);
                if (u != null) a.put(new JSONObject().put("rk", i + 1).put("n", u.name).put("pts", m.get(k)).put("ph", u.sid).put("k", u.sid));
            }
        }
        meOut.put("pts", n(m, me));
        return a;
    }

    // ==================== lucky bag ====================

    /** Ends bags whose time is over: the unclaimed coins go back to the sender. */
    private void endBags() throws Exception {
        long now = db.now();
        for (JSONObject b : bags.values()) {
            if (b.optBoolean("done") || now < b.optLong("ends")) continue;
            b.put("done", true);
            long back = 0;
            JSONArray sh = b.getJSONArray("shares");
            for (int i = 0; i < sh.length(); i++) back += sh.getLong(i);
            b.put("back", back).put("shares", new JSONArray());
            User s = db.bySid(b.optString("sid"));
            if (s != null) Wallet.give(db, s, back);
        }
    }

    /** GET /api/lb/live?id= : every bag not ended yet, in all rooms. */
    JSONObject lbLive(User u) throws Exception {
        endBags();
        long now = db.now();
        JSONArray a = new JSONArray();
        for (JSONObject b : bags.values()) {
            if (b.optBoolean("done")) continue;
            a.put(new JSONObject().put("id", b.optInt("id")).put("room", b.optString("room")).put("name", b.optString("name"))
                    .put("rname", b.optString("rname")).put("ph", b.optString("ph")).put("coins", b.optLong("coins"))
                    .put("open_in", Math.max(0, (b.optLong("opens") - now + 999) / 1000)).put("exp_in", Math.max(0, (b.optLong("ends") - now) / 1000))
                    .put("got", b.getJSONObject("grabs").has(u.sid) ? 1 : 0));
        }
        return new JSONObject().put("ok", true).put("bags", a);
    }

    /** POST /api/lb/send {id, room, rname, name, ph, coins, n} */
    JSONObject lbSend(User u, JSONObject b) throws Exception {
        endBags();
        JSONObject cfg = db.data("lb");
        String room = b.optString("room");
        long coins = b.optLong("coins");
        int n = b.optInt("n");
        if (room.isEmpty()) throw new Halt(400, "Open a room first");
        boolean okC = false;
        JSONArray cs = cfg.getJSONArray("coins");
        for (int i = 0; i < cs.length(); i++) if (cs.getLong(i) == coins) okC = true;
        if (!okC) throw new Halt(400, "Choose an amount from the list");
        if (n < 1 || n > 100) throw new Halt(400, "1 to 100 people");
        for (JSONObject x : bags.values())
            if (!x.optBoolean("done") && x.optString("room").equals(room)) throw new Halt(409, "Only one Lucky Bag at a time in a room");
        Wallet.take(db, u, coins);
        // n random shares of at least 1 coin that add up to the bag
        long[] w = new long[n];
        long tw = 0;
        for (int i = 0; i < n; i++) {
            w[i] = 1 + db.rand(1000);
            tw += w[i];
        }
        JSONArray shares = new JSONArray();
        long rest = coins - n, given = 0;
        for (int i = 0; i < n; i++) {
            long s = 1 + (i == n - 1 ? rest - given : rest * w[i] / tw);
            if (i < n - 1) given += s - 1;
            shares.put(s);
        }
        long now = db.now();
        int id = ++bagSeq;
        bags.put(id, new JSONObject().put("id", id).put("room", room).put("rname", b.optString("rname")).put("name", b.optString("name", u.name))
                .put("ph", b.optString("ph")).put("sid", u.sid).put("coins", coins).put("n", n).put("shares", shares).put("grabs", new JSONObject())
                .put("at", now).put("opens", now + cfg.optLong("open_after", 60) * 1000).put("ends", now + (cfg.optLong("open_after", 60) + cfg.optLong("open_for", 180)) * 1000));
        if (!b.optString("rname").isEmpty()) roomNames.put(room, b.optString("rname"));
        return new JSONObject().put("ok", true).put("diamonds", u.coins).put("id", id);
    }

    private JSONArray grabsOf(JSONObject bag) throws Exception {
        JSONObject g = bag.getJSONObject("grabs");
        JSONArray a = new JSONArray();
        for (String sid : Gifts.keys(g)) {
            JSONObject x = g.getJSONObject(sid);
            a.put(new JSONObject().put("name", x.optString("n")).put("n", x.optString("n")).put("c", x.optLong("c")));
        }
        return a;
    }

    /** POST /api/lb/grab {id, bag, name} */
    JSONObject lbGrab(User u, int id) throws Exception {
        endBags();
        JSONObject b = bags.get(id);
        if (b == null) throw new Halt(404, "This Lucky Bag is gone");
        long now = db.now();
        JSONObject g = b.getJSONObject("grabs");
        if (g.has(u.sid))
            return new JSONObject().put("ok", true).put("got", g.getJSONObject(u.sid).optLong("c")).put("again", true)
                    .put("diamonds", u.coins).put("grabs", grabsOf(b));
        if (b.optBoolean("done")) throw new Halt(410, "This Lucky Bag has ended");
        if (now < b.optLong("opens")) throw new Halt(425, "The Lucky Bag opens in " + ((b.optLong("opens") - now + 999) / 1000) + " s");
        JSONArray sh = b.getJSONArray("shares");
        long got = 0;
        if (sh.length() > 0) {
            got = sh.getLong(sh.length() - 1);
            sh.remove(sh.length() - 1);
            g.put(u.sid, new JSONObject().put("n", u.name).put("c", got).put("at", now));
            Wallet.give(db, u, got);
        }
        return new JSONObject().put("ok", true).put("got", got).put("again", false).put("diamonds", u.coins).put("grabs", grabsOf(b));
    }

    /** GET /api/lb/rec?id= */
    JSONObject lbRec(User u) throws Exception {
        endBags();
        JSONArray sent = new JSONArray(), got = new JSONArray();
        List<JSONObject> all = new ArrayList<>(bags.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject b = all.get(i);
            JSONObject g = b.getJSONObject("grabs");
            if (b.optString("sid").equals(u.sid))
                sent.put(new JSONObject().put("at", b.optLong("at") / 1000).put("c", b.optLong("coins")).put("took", g.length())
                        .put("n", b.optInt("n")).put("back", b.optLong("back")));
            if (g.has(u.sid))
                got.put(new JSONObject().put("at", g.getJSONObject(u.sid).optLong("at") / 1000).put("c", g.getJSONObject(u.sid).optLong("c"))
                        .put("from", b.optString("name")));
        }
        return new JSONObject().put("ok", true).put("sent", sent).put("got", got);
    }

    // ==================== magic ball ====================

    private JSONObject ball(User owner) throws Exception {
        JSONObject b = balls.get(owner.sid);
        if (b == null) {
            b = new JSONObject().put("pool", 0).put("total", 0).put("first", Wallet.day(db.now())).put("claimed", new JSONObject());
            balls.put(owner.sid, b);
        }
        return b;
    }

    private JSONObject ballState(User u) throws Exception {
        JSONObject b = ball(u);
        String today = Wallet.day(db.now());
        boolean day1 = today.equals(b.optString("first"));
        JSONArray cl = b.getJSONObject("claimed").optJSONArray(today);
        return new JSONObject().put("ok", true).put("mul", day1 ? db.data("mb").optInt("day1_mul", 1) : 1).put("pool", b.optLong("pool")).put("total", b.optLong("total"))
                .put("day1", day1).put("day", today).put("claimed", cl == null ? new JSONArray() : cl).put("diamonds", u.coins);
    }

    /** POST /api/mb/hello {id, did}: the owner's state. */
    JSONObject mbHello(User u, String did) throws Exception {
        if (!did.isEmpty() && !User.roomCode(did).equals(u.room())) throw new Halt(403, "Only the room owner has the Magic Ball");
        folBase(u);
        return ballState(u);
    }

    /** Today's follower baseline: who followed u when the day was first seen. */
    private JSONArray folBase(User u) throws Exception {
        JSONObject b = ball(u);
        String today = Wallet.day(db.now());
        JSONObject f = b.optJSONObject("fol");
        if (f == null || !today.equals(f.optString("day"))) {
            JSONArray base = new JSONArray();
            long start = Wallet.dayStart(db.now());
            for (String sid : u.followers) {
                User x = db.bySid(sid);
                // a follower account made today counts as today's new follower even before the first look
                if (x == null || x.created < start) base.put(sid);
            }
            f = new JSONObject().put("day", today).put("base", base);
            b.put("fol", f);
        }
        return f.getJSONArray("base");
    }

    /** GET /api/mb/fol?id= : {f_today, f_new_today} */
    JSONObject mbFol(User u) throws Exception {
        JSONArray base = folBase(u);
        Set<String> old = new HashSet<>();
        for (int i = 0; i < base.length(); i++) old.add(base.getString(i));
        long start = Wallet.dayStart(db.now());
        int t = 0, nt = 0;
        for (String sid : u.followers) {
            if (old.contains(sid)) continue;
            t++;
            User x = db.bySid(sid);
            if (x != null && x.created >= start) nt++;
        }
        return new JSONObject().put("ok", true).put("f_today", t).put("f_new_today", nt);
    }

    /** POST /api/mb/collect {id}: the owner takes the pool. */
    JSONObject mbCollect(User u) throws Exception {
        JSONObject b = ball(u);
        long got = b.optLong("pool");
        if (got <= 0) throw new Halt(400, "The bonus pool is empty");
        b.put("pool", 0).put("total", b.optLong("total") + got);
        Wallet.give(db, u, got);
        return ballState(u).put("got", got);
    }

    /** POST /api/mb/claim {id, task, cur} */
    JSONObject mbClaim(User u, String task, int cur) throws Exception {
        JSONArray ts = db.dataArr("mb", "tasks");
        JSONObject t = null;
        for (int i = 0; i < ts.length(); i++) if (ts.getJSONObject(i).optString("id").equals(task)) t = ts.getJSONObject(i);
        if (t == null) throw new Halt(404, "Unknown task");
        if (cur < t.optInt("max")) throw new Halt(400, "This task is not finished yet");
        JSONObject st = ballState(u);
        JSONObject b = ball(u);
        JSONObject claimed = b.getJSONObject("claimed");
        String today = st.optString("day");
        JSONArray cl = claimed.optJSONArray(today);
        if (cl == null) {
            cl = new JSONArray();
            claimed = new JSONObject();           // only today's list is kept
            claimed.put(today, cl);
            b.put("claimed", claimed);
        }
        for (int i = 0; i < cl.length(); i++) if (cl.getString(i).equals(task)) throw new Halt(409, "Already claimed today");
        cl.put(task);
        long got = t.optLong("reward") * st.optInt("mul");
        b.put("total", b.optLong("total") + got);
        Wallet.give(db, u, got);
        return ballState(u).put("got", got);
    }

    // ==================== contribution & room support ====================

    /** GET /api/contrib?room=&p=day|week|month : senders of gifts received in the room in the period. */
    JSONObject contrib(User u, String room, String p) throws Exception {
        long now = db.now(), from = Wallet.periodStart(p, now), to = Wallet.periodEnd(p, now);
        Map<String, Long> m = Gifts.sum(db, room, "from", from, to);
        JSONArray list = new JSONArray();
        JSONObject me = new JSONObject().put("rank", 0).put("c", n(m, u.sid));
        long total = 0;
        List<String> who = Gifts.ranked(m);
        for (int i = 0; i < who.size(); i++) {
            total += m.get(who.get(i));
            if (who.get(i).equals(u.sid)) me.put("rank", i + 1);
            User x = db.bySid(who.get(i));
            if (x != null && list.length() < 50)
                list.put(new JSONObject().put("rk", i + 1).put("n", x.name).put("pid", x.uid).put("did", x.sid).put("c", m.get(who.get(i))));
        }
        return new JSONObject().put("ok", true).put("list", list).put("total", total).put("start", from / 1000)
                .put("end", (to - 1) / 1000).put("me", me);
    }

    /** The Room Support level reached by coins (0 = none) and its row. */
    private int rsLevel(long coins) throws Exception {
        JSONArray t = db.dataArr("rs", "table");
        int lv = 0;
        for (int i = 0; i < t.length(); i++) if (coins >= t.getJSONObject(i).optLong("need")) lv = i + 1;
        return lv;
    }

    private JSONObject rsRow(int lv) throws Exception {
        JSONArray t = db.dataArr("rs", "table");
        return lv <= 0 ? new JSONObject() : t.getJSONObject(lv - 1);
    }

    private long roomCoins(String room, long from, long to) {
        long t = 0;
        for (long v : Gifts.sum(db, room, "room", from, to).values()) t += v;
        return t;
    }

    /** Now on the Room Support calendar. */
    private long rsNow() {
        return db.now() + rsShift;
    }

    /** Puts the Room Support calendar on day d (1 = Monday .. 7 = Sunday) of this week at the present time of
     *  day, as if that day had come (tests drive the partner days and the Wednesday payout through TestSide). */
    void rsDay(int d) {
        synchronized (db) {
            long now = db.now(), ws = Wallet.weekStart(now);
            rsShift = ws + (d - 1) * 86400000L + (now - Wallet.dayStart(now)) - now;
        }
    }

    /** From Wednesday 00:00 on, pays last week's Room Support rewards once: each user the largest one. */
    private void payRs() throws Exception {
        long now = rsNow(), ws = Wallet.weekStart(now);
        if (now < ws + 2 * 86400000L) return;      // Wednesday
        long last = Wallet.weekStart(ws - 1);
        if (!rsPaid.add(last)) return;
        Map<String, Long> rooms = Gifts.sum(db, null, "room", last, ws);
        Map<String, Long> best = new HashMap<>();
        for (Map.Entry<String, Long> e : rooms.entrySet()) {
            int lv = rsLevel(e.getValue());
            if (lv <= 0 || e.getKey().isEmpty()) continue;
            JSONObject row = rsRow(lv);
            User o = db.byRoom(e.getKey());
            if (o != null && n(best, o.sid) < row.optLong("owner")) best.put(o.sid, row.optLong("owner"));
            Set<String> ps = partners.get(e.getKey());
            if (ps != null) for (String sid : ps) if (n(best, sid) < row.optLong("partner")) best.put(sid, row.optLong("partner"));
        }
        for (Map.Entry<String, Long> e : best.entrySet()) {
            User u = db.bySid(e.getKey());
            if (u != null) Wallet.give(db, u, e.getValue());
        }
        partners.clear();
    }

    private JSONObject rsWeek(String room, long ws) throws Exception {
        long c = roomCoins(room, ws, Wallet.nextWeek(ws));
        int lv = rsLevel(c);
        JSONObject row = rsRow(lv), next = rsRow(lv + 1 <= db.dataArr("rs", "table").length() ? lv + 1 : lv);
        return new JSONObject().put("coins", c).put("lv", lv).put("need", next.optLong("need")).put("owner_reward", row.optLong("owner"))
                .put("partner_reward", row.optLong("partner")).put("max_partners", row.optInt("partners"));
    }

    /** GET /api/rs/me?rid= */
    JSONObject rsMe(User u, String rid) throws Exception {
        payRs();
        String room = User.roomCode(rid);
        long ws = Wallet.weekStart(db.now());
        return new JSONObject().put("ok", true).put("now", db.now() / 1000.0).put("rid", rid).put("room", room)
                .put("this", rsWeek(room, ws)).put("last", rsWeek(room, Wallet.weekStart(ws - 1)))
                .put("end", Wallet.nextWeek(db.now()) / 1000).put("owner", room.equals(u.room()));
    }

    /** GET /api/rs/rank?rid=&p=daily|weekly|monthly : rooms by coins received in the period. */
    JSONObject rsRank(User u, String rid, String p) throws Exception {
        String room = User.roomCode(rid);
        long now = db.now();
        Map<String, Long> m = Gifts.sum(db, null, "room", Wallet.periodStart(p, now), Wallet.periodEnd(p, now));
        m.remove("");
        JSONArray list = new JSONArray();
        JSONObject me = new JSONObject().put("rk", 0).put("coins", n(m, room));
        List<String> rooms = Gifts.ranked(m);
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).equals(room)) me.put("rk", i + 1);
            User o = db.byRoom(rooms.get(i));
            if (list.length() < 50)
                list.put(new JSONObject().put("rk", i + 1).put("room", rooms.get(i)).put("n", rname(rooms.get(i)))
                        .put("uid", o == null ? "" : o.uid).put("k", o == null ? "" : o.sid).put("coins", m.get(rooms.get(i))));
        }
        return new JSONObject().put("ok", true).put("p", p).put("list", list).put("me", me);
    }

    /** GET /api/rs/report?rid=&w=this|last : who sent the room's coins that week. */
    JSONObject rsReport(User u, String rid, boolean last) throws Exception {
        String room = User.roomCode(rid);
        long ws = Wallet.weekStart(db.now());
        if (last) ws = Wallet.weekStart(ws - 1);
        Map<String, Long> m = Gifts.sum(db, room, "from", ws, Wallet.nextWeek(ws));
        JSONArray list = new JSONArray();
        long total = 0;
        for (String sid : Gifts.ranked(m)) {
            total += m.get(sid);
            User x = db.bySid(sid);
            if (x != null) list.put(new JSONObject().put("uid", x.uid).put("n", x.name).put("k", x.sid).put("c", m.get(sid)));
        }
        return new JSONObject().put("ok", true).put("list", list).put("total", total).put("lv", rsLevel(total))
                .put("start", ws / 1000).put("end", Wallet.nextWeek(ws) / 1000);
    }

    private boolean partnerWindow() {
        DayOfWeek d = Wallet.ist(rsNow()).getDayOfWeek();
        return d == DayOfWeek.MONDAY || d == DayOfWeek.TUESDAY;
    }

    private JSONObject partnerList(String room) throws Exception {
        JSONArray a = new JSONArray();
        Set<String> ps = partners.get(room);
        if (ps != null) for (String sid : ps) {
            User x = db.bySid(sid);
            if (x != null) a.put(new JSONObject().put("uid", x.uid).put("name", x.name).put("k", x.sid));
        }
        long ws = Wallet.weekStart(db.now());
        int max = rsRow(rsLevel(roomCoins(room, Wallet.weekStart(ws - 1), ws))).optInt("partners");
        return new JSONObject().put("ok", true).put("list", a).put("max", max).put("open", partnerWindow());
    }

    /** GET /api/rs/partners?rid= */
    JSONObject rsPartners(User u, String rid) throws Exception {
        payRs();
        return partnerList(User.roomCode(rid));
    }

    /** POST /api/rs/partner/add|remove {uid, rid}: the owner names last week's partners (Monday-Tuesday). */
    JSONObject rsPartner(User u, JSONObject b, boolean add) throws Exception {
        payRs();
        String room = User.roomCode(b.optString("rid"));
        if (!room.equals(u.room())) throw new Halt(403, "Only the room owner can set partners");
        User t = db.byAny(b.optString("uid"));
        if (t == null) throw new Halt(404, "User not found");
        Set<String> ps = partners.get(room);
        if (ps == null) {
            ps = new LinkedHashSet<>();
            partners.put(room, ps);
        }
        if (add) {
            if (!partnerWindow()) throw new Halt(403, "Partners can be set from Monday 00:00 to Tuesday 24:00");
            if (t.sid.equals(u.sid)) throw new Halt(400, "You are the owner");
            JSONObject cur = partnerList(room);
            if (ps.size() >= cur.optInt("max")) throw new Halt(409, cur.optInt("max") == 0
                    ? "Your room reached no level last week" : "At most " + cur.optInt("max") + " partners");
            ps.add(t.sid);
        } else {
            ps.remove(t.sid);
        }
        return partnerList(room);
    }

    // ==================== live TV ====================

    /** GET /api/vr/tv?cat=&lang=&q=&page=&limit= */
    JSONObject tv(Req q) throws Exception {
        JSONArray all = db.dataArr("tv", "channels");
        String cat = q.q("cat"), lang = q.q("lang"), s = q.q("q").trim().toLowerCase();
        List<JSONObject> hit = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (cat.equalsIgnoreCase("India") ? !"IN".equals(c.optString("country"))
                    : !cat.isEmpty() && !cat.equalsIgnoreCase("All") && !cat.equalsIgnoreCase(c.optString("cat"))) continue;
            if (!lang.isEmpty() && !lang.equalsIgnoreCase("All") && !lang.equalsIgnoreCase(c.optString("lang"))) continue;
            if (!s.isEmpty() && !c.optString("name").toLowerCase().contains(s)) continue;
            hit.add(c);
        }
        int limit = (int) Math.max(1, Math.min(200, q.qLong("limit", 60)));
        int page = (int) Math.max(1, q.qLong("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * limit; i < hit.size() && i < page * limit; i++) {
            JSONObject c = hit.get(i);
            items.put(new JSONObject().put("name", c.optString("name")).put("url", c.optString("url")).put("logo", c.optString("logo"))
                    .put("cat", c.optString("cat")).put("lang", c.optString("lang")));
        }
        return new JSONObject().put("ok", true).put("total", hit.size()).put("has_more", page * limit < hit.size())
                .put("page", page).put("items", items);
    }
}
