/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Levels: what a user earns by level, by the weekly Royal Crown race and by the daily sign-in.
 * - Level milestones (/api/level/claimed|claim): the levels LevelData.isReward names (2,4,...,27 and every third
 *   level from 30 to 150) pay once, the coin gift LevelData.reward computes, when the user's level (from xp, the
 *   app's curve in User.level) has reached them. Level privileges and level gifts (/api/level/priv|claim2) come
 *   from data/levels.json; a gift's items are store items granted for their days.
 * - Royal Crown (/api/royal, /api/royal/badges): rooms race Monday to Sunday (India time) on the coins received
 *   in the room plus 1000 points per different visitor; when a week is over, the owners of its TOP 1-3 rooms get that rank's rewards of data/royal.json
 *   for 7 days and a crown badge.
 * - Sign-in (/api/signin, /api/signin/claim): a 7-day cycle from data/signin.json, one claim per India-time day
 *   (a second claim answers 409); missing a day starts again at day 1.
 */
package server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Levels {
    private static final Map<Db, Levels> ALL = new WeakHashMap<>();

    final Db db;
    /** sid -> claimed milestone levels. */
    private final Map<String, Set<Integer>> claimed = new HashMap<>();
    /** sid -> claimed level-gift numbers. */
    private final Map<String, Set<Integer>> claimed2 = new HashMap<>();
    /** sid -> {day: last claim day key, streak: day of the cycle claimed then}. */
    private final Map<String, JSONObject> signin = new HashMap<>();
    /** week start ms -> winners [{rk, room, pts}] of that finished week. */
    private final Map<Long, JSONArray> royalWinners = new HashMap<>();

    private Levels(Db db) {
        this.db = db;
    }

    static Levels of(Db db) {
        synchronized (ALL) {
            Levels l = ALL.get(db);
            if (l == null) {
                l = new Levels(db);
                ALL.put(db, l);
            }
            return l;
        }
    }

    static void routes(Router r, Db db) {
        Levels l = of(db);
        r.get("/api/level/claimed", new Op(l, "claimed"));
        r.post("/api/level/claim", new Op(l, "claim"));
        r.get("/api/level/priv", new Op(l, "priv"));
        r.post("/api/level/claim2", new Op(l, "claim2"));
        r.get("/api/royal", new Op(l, "royal"));
        r.get("/api/royal/badges", new Op(l, "badges"));
        r.prefix("GET", "/api/royal/medal/", new Op(l, "medal"));
        r.get("/api/signin", new Op(l, "signin"));
        r.post("/api/signin/claim", new Op(l, "signinClaim"));
    }

    static final class Op implements Route {
        final Levels l;
        final String op;

        Op(Levels l, String op) {
            this.l = l;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(l.db).guard(q);
            switch (op) {
                case "claimed": return l.claimed(q.need());
                case "claim": return l.claim(q.need(), q.body.optInt("n"));
                case "priv": return l.priv(q.need());
                case "claim2": return l.claim2(q.need(), q.body.optInt("n"));
                case "royal": return l.royal(q);
                case "badges": return l.badges();
                case "medal": return l.medal(q);
                case "signin": return l.signin(q.need());
                default: return l.signinClaim(q.need());
            }
        }
    }

    // ---- level milestones ----

    /** LevelData.isReward: 2,4,6,8,10,12,15,18,20,22,25,27, then every multiple of 3 from 30 to 150. */
    static boolean isReward(int n) {
        for (int x : new int[]{2, 4, 6, 8, 10, 12, 15, 18, 20, 22, 25, 27}) if (x == n) return true;
        return n >= 30 && n <= 150 && n % 3 == 0;
    }

    /** LevelData.reward: 1% of the level's coin threshold, rounded to three significant digits. */
    static long reward(int n) {
        double v = User.need(Math.min(150, Math.max(1, n))) * 4800.0 / 100;
        if (v <= 0) return 0;
        double step = Math.pow(10, Math.floor(Math.log10(v)) - 2);
        return Math.round(v / step) * (long) step;
    }

    private Set<Integer> set(Map<String, Set<Integer>> m, User u) {
        Set<Integer> s = m.get(u.sid);
        if (s == null) {
            s = new HashSet<>();
            m.put(u.sid, s);
        }
        return s;
    }

    JSONObject claimed(User u) throws Exception {
        synchronized (db) {
            JSONArray a = new JSONArray();
            for (int n : new java.util.TreeSet<>(set(claimed, u))) a.put(n);
            return new JSONObject().put("ok", true).put("claimed", a);
        }
    }

    /** POST /api/level/claim {n}: {ok, coins: new balance}. */
    JSONObject claim(User u, int n) throws Exception {
        if (!isReward(n)) throw new Halt(400, "Level " + n + " has no reward");
        synchronized (db) {
            if (u.lv() < n) throw new Halt(400, "Not unlocked yet.");
            if (!set(claimed, u).add(n)) throw new Halt(409, "Level " + n + " reward already claimed");
            Wallet.give(db, u, reward(n));
            return new JSONObject().put("ok", true).put("coins", u.coins);
        }
    }

    /** GET /api/level/priv: privilege sections, and the level gifts with the caller's state for each. */
    JSONObject priv(User u) throws Exception {
        JSONObject d = db.data("levels");
        Store store = Store.of(db);
        JSONArray gifts = new JSONArray();
        JSONArray src = d.optJSONArray("gifts");
        synchronized (db) {
            int lv = u.lv();
            Set<Integer> got = set(claimed2, u);
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject g = src.getJSONObject(i);
                int n = g.optInt("lv");
                JSONArray items = new JSONArray();
                JSONArray ids = g.optJSONArray("items");
                for (int k = 0; ids != null && k < ids.length(); k++) {
                    JSONObject it = store.item(ids.getJSONObject(k).optString("id"));
                    if (it == null) continue;
                    items.put(new JSONObject().put("name", it.optString("name")).put("img", it.optString("img"))
                            .put("days", ids.getJSONObject(k).optInt("days", it.optInt("days")))
                            .put("video", 0).put("e", it.optString("emoji", "")));
                }
                gifts.put(new JSONObject().put("lv", n).put("coins", g.optLong("coins"))
                        .put("st", got.contains(n) ? "done" : lv >= n ? "ready" : "locked").put("items", items));
            }
        }
        return new JSONObject().put("ok", true).put("secs", d.optJSONArray("secs") == null ? new JSONArray() : d.optJSONArray("secs"))
                .put("gifts", gifts);
    }

    /** POST /api/level/claim2 {n}: {ok, amt, items:[names]}. */
    JSONObject claim2(User u, int n) throws Exception {
        JSONArray src = db.dataArr("levels", "gifts");
        JSONObject g = null;
        for (int i = 0; i < src.length(); i++) if (src.getJSONObject(i).optInt("lv") == n) g = src.getJSONObject(i);
        if (g == null) throw new Halt(404, "No gift for level " + n);
        Store store = Store.of(db);
        synchronized (db) {
            if (u.lv() < n) throw new Halt(400, "Reach Lv." + n + " first");
            if (!set(claimed2, u).add(n)) throw new Halt(409, "Already received");
            Wallet.give(db, u, g.optLong("coins"));
            JSONArray names = new JSONArray();
            JSONArray ids = g.optJSONArray("items");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                JSONObject ref = ids.getJSONObject(k);
                JSONObject it = store.item(ref.optString("id"));
                if (it == null) continue;
                store.grant(u, it.optString("id"), ref.optInt("days", it.optInt("days")));
                names.put(it.optString("name"));
            }
            return new JSONObject().put("ok", true).put("amt", g.optLong("coins")).put("items", names)
                    .put("diamonds", u.coins);
        }
    }

    // ---- Royal Crown ----

    /** Room points of the week starting at ws: coins of the gifts received in each room, plus 1000 for each
     *  different visitor the room had that week. */
    private Map<String, Long> race(long ws) {
        long we = Wallet.nextWeek(ws);
        Map<String, Long> m = Gifts.sum(db, null, "room", ws, we);
        m.remove("");
        synchronized (db) {
            for (Room r : db.rooms.values()) {
                Set<String> who = new HashSet<>();
                for (JSONObject v : r.visits) {
                    long at = v.optLong("at");
                    if (at >= ws && at < we) who.add(v.optString("by", v.optString("rid")));
                }
                if (!who.isEmpty()) m.put(r.code, (m.containsKey(r.code) ? m.get(r.code) : 0) + who.size() * 1000L);
            }
        }
        return m;
    }

    /** Settles every finished week not settled yet: its TOP 3 rooms' owners get the rank rewards for 7 days. */
    private void settle() throws Exception {
        long last = Wallet.weekStart(Wallet.weekStart(db.now()) - 1);
        if (royalWinners.containsKey(last)) return;
        Map<String, Long> m = race(last);
        List<String> rooms = Gifts.ranked(m);
        JSONArray win = new JSONArray();
        JSONArray rewards = db.dataArr("royal", "rewards");
        Store store = Store.of(db);
        for (int i = 0; i < Math.min(3, rooms.size()); i++) {
            String room = rooms.get(i);
            win.put(new JSONObject().put("rk", i + 1).put("room", room).put("pts", m.get(room)));
            User owner = db.byRoom(room);
            JSONObject rw = i < rewards.length() ? rewards.getJSONObject(i) : null;
            if (owner == null || rw == null) continue;
            for (String t : new String[]{"frame", "theme", "entry"}) {
                String id = rw.optString(t + "_id");
                if (id.isEmpty()) continue;
                store.grant(owner, id, 7);
                store.equipped(owner).put(t, id);
            }
        }
        royalWinners.put(last, win);
    }

    private JSONObject roomRow(String room, long pts) throws Exception {
        User o = db.byRoom(room);
        JSONObject r = new JSONObject().put("pts", pts).put("room", room);
        if (o != null) {
            String n = RoomFun.of(db).rname(room);
            r.put("n", n.isEmpty() ? "Room " + o.uid : n).put("e", o.emoji).put("uid", o.uid);
            if (o.photoVer > 0) r.put("av", db.base + "/api/profile/photo/" + o.sid + ".jpg?v=" + o.photoVer);
        } else r.put("n", room).put("e", "").put("uid", "");
        return r;
    }

    /** GET /api/royal?rid=<my room account id> */
    JSONObject royal(Req q) throws Exception {
        String rid = q.q("rid");
        User me = q.me();
        String myRoom = !rid.isEmpty() ? User.roomCode(rid) : me != null ? me.room() : "";
        synchronized (db) {
            settle();
            long now = db.now(), ws = Wallet.weekStart(now);
            JSONArray winners = new JSONArray();
            JSONArray w = royalWinners.get(Wallet.weekStart(ws - 1));
            JSONObject mine = null;
            for (int i = 0; w != null && i < w.length(); i++) {
                JSONObject x = w.getJSONObject(i);
                winners.put(roomRow(x.optString("room"), x.optLong("pts")).put("rk", x.optInt("rk")));
                if (x.optString("room").equals(myRoom))
                    mine = new JSONObject().put("rk", x.optInt("rk")).put("exp", Wallet.nextWeek(now));
            }
            Map<String, Long> m = race(ws);
            List<String> rooms = Gifts.ranked(m);
            JSONArray live = new JSONArray();
            JSONObject my = new JSONObject().put("rk", 0).put("pts", m.containsKey(myRoom) ? m.get(myRoom) : 0);
            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).equals(myRoom)) my.put("rk", i + 1);
                if (i < 20) live.put(roomRow(rooms.get(i), m.get(rooms.get(i))).put("rk", i + 1)
                        .put("me", rooms.get(i).equals(myRoom)));
            }
            JSONArray rewards = new JSONArray();
            JSONArray rw = db.dataArr("royal", "rewards");
            Store store = Store.of(db);
            for (int i = 0; i < rw.length(); i++) {
                JSONObject g = rw.getJSONObject(i);
                JSONObject o = new JSONObject().put("rk", g.optInt("rk")).put("medal", "/api/royal/medal/" + g.optInt("rk") + ".png");
                for (String t : new String[]{"frame", "theme", "entry"}) {
                    JSONObject it = store.item(g.optString(t + "_id"));
                    // the page shows picture paths; a theme or entry without one is shown by the frame-less tile
                    if (it != null) o.put(t, it.optString("img").isEmpty() ? "/api/store/img/" + it.optString("id") + ".png" : it.optString("img"));
                }
                rewards.put(o);
            }
            JSONObject out = new JSONObject().put("ok", true).put("now", now / 1000).put("end", Wallet.nextWeek(now) / 1000)
                    .put("winners", winners).put("live", live).put("me", my).put("rewards", rewards);
            if (mine != null) out.put("mine", mine);
            return out;
        }
    }

    /** GET /api/royal/badges: {b:{uid or id: rank}, m:{rank: medal url}} for last week's crowned owners. */
    JSONObject badges() throws Exception {
        synchronized (db) {
            settle();
            JSONObject b = new JSONObject(), m = new JSONObject();
            JSONArray w = royalWinners.get(Wallet.weekStart(Wallet.weekStart(db.now()) - 1));
            for (int i = 0; w != null && i < w.length(); i++) {
                JSONObject x = w.getJSONObject(i);
                User o = db.byRoom(x.optString("room"));
                if (o == null) continue;
                b.put(o.uid, x.optInt("rk"));
                b.put(o.id, x.optInt("rk"));
            }
            for (int rk = 1; rk <= 3; rk++) m.put(String.valueOf(rk), "/api/royal/medal/" + rk + ".png");
            return new JSONObject().put("ok", true).put("b", b).put("m", m);
        }
    }

    /**
     * The crown medals u holds: [{rk, img}] for the rooms of last week's TOP 1-3 that u owns, as the
     * week was settled (by /api/royal or /api/royal/badges; a profile read does not settle it).
     */
    JSONArray medals(User u) throws Exception {
        synchronized (db) {
            JSONArray out = new JSONArray();
            JSONArray w = royalWinners.get(Wallet.weekStart(Wallet.weekStart(db.now()) - 1));
            for (int i = 0; w != null && i < w.length(); i++) {
                JSONObject x = w.getJSONObject(i);
                if (db.byRoom(x.optString("room")) == u)
                    out.put(new JSONObject().put("rk", x.optInt("rk")).put("img", "/api/royal/medal/" + x.optInt("rk") + ".png"));
            }
            return out;
        }
    }

    /** GET /api/royal/medal/<rk>.png : the crown medal picture of a rank. */
    Object medal(Req q) throws Exception {
        String s = q.path.substring("/api/royal/medal/".length()).replaceAll("\\.png$", "");
        int rk;
        try {
            rk = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Res.err(404, "Not found");
        }
        if (rk < 1 || rk > 3) return Res.err(404, "Not found");
        String[][] c = {{"#ffe27a"}, {"#e8eef5"}, {"#f0b27a"}};
        return Res.bytes(Store.ring(c[rk - 1][0]), "image/png");
    }

    // ---- sign-in ----

    private JSONObject signState(User u) throws Exception {
        JSONObject s = signin.get(u.sid);
        if (s == null) {
            s = new JSONObject().put("day", "").put("streak", 0);
            signin.put(u.sid, s);
        }
        String today = Wallet.day(db.now());
        String yest = Wallet.day(Wallet.dayStart(db.now()) - 1);
        int streak = s.optInt("streak");
        boolean claimedToday = today.equals(s.optString("day"));
        if (!claimedToday && !yest.equals(s.optString("day"))) streak = 0;
        return new JSONObject().put("claimed", claimedToday).put("streak", streak).put("next", streak % 7 + 1);
    }

    /** GET /api/signin: {rewards, claimed, streak, next}. */
    JSONObject signin(User u) throws Exception {
        synchronized (db) {
            JSONObject st = signState(u);
            return st.put("ok", true).put("rewards", db.dataArr("signin", "rewards"));
        }
    }

    /** POST /api/signin/claim: {day, next, coins, item?, diamonds}; 409 when today is already claimed. */
    JSONObject signinClaim(User u) throws Exception {
        synchronized (db) {
            JSONObject st = signState(u);
            if (st.optBoolean("claimed")) throw new Halt(409, "You have already signed in today");
            int day = st.optInt("next");
            JSONObject rw = null;
            JSONArray rs = db.dataArr("signin", "rewards");
            for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).optInt("day", i + 1) == day) rw = rs.getJSONObject(i);
            JSONObject out = new JSONObject().put("ok", true).put("day", day).put("next", day % 7 + 1);
            long coins = rw == null ? 0 : rw.optLong("coins");
            Wallet.give(db, u, coins);
            out.put("coins", coins);
            JSONObject it = rw == null ? null : rw.optJSONObject("item");
            if (it != null) {
                Store.of(db).grant(u, it.optString("id"), it.optInt("days", 7));
                out.put("item", it.optString("id"));
            }
            signin.put(u.sid, new JSONObject().put("day", Wallet.day(db.now())).put("streak", day));
            return out.put("diamonds", u.coins);
        }
    }
}
