/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Games: the game server for the three lucky games, with the timings, odds and tables the app's game sheets
 * show (data/games.json holds them).
 * - Greedy (/api/greedy/state|bets|bet|rank; game token): one shared round after another: "bet" 30 s, "spin"
 *   5 s, "show" 5 s. Each round draws one outcome: a tile 0-7 (apple, lemon, strawberry, mango x5, fish x10,
 *   burger x15, pizza x25, chicken x45) or a group (8 = the four fruits, 9 = the other four); every stake on a
 *   winning tile is paid at that tile's multiplier when the show starts.
 * - Teen Patti (/api/tp/state|bets|bet|rank; game token): rounds of "bet" 20 s, "deal" 5 s, "show" 5 s; chairs
 *   A, B, C get three cards each and the best hand (Trail > Straight Flush > Flush > Straight > Pair > High Card,
 *   then card values A high, then suits spade > heart > club > diamond) wins 2.9x its stakes.
 * - Lucky 777 (/api/l777/state|spin|chest|records|jackpot): a 3x3 slot with the 5 paylines and the paytable the
 *   sheet draws (three 7s 200x ... three cherries 1x, two cherries and any 0.6x, per line, times the bet); chests
 *   open at today's stake levels.
 * Each game keeps a daily prize pool (a seed plus a share of every stake) that is shared out to the day's top 15
 * players by coins played, 50/22/10/2x6/1x6 %, once the India-time day is over (Greedy: its ranking and prize
 * pages; Teen Patti: its rank; Lucky 777: its jackpot).
 * Outcomes are drawn from a per-server secret seed and the round number, so a round's result is fixed the moment
 * the round exists and is never sent before its spin / deal phase.
 */
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Games {
    private static final Map<Db, Games> ALL = new WeakHashMap<>();

    final Db db;
    private final long seed = new SecureRandom().nextLong();
    final Round greedy, tp;
    /** Lucky 777 state. */
    private final Map<String, JSONObject> l7Day = new HashMap<>();          // "sid|day" -> {bet, win, chests:[tiers]}
    private final Map<String, LinkedList<JSONObject>> l7Rec = new HashMap<>(); // sid -> newest-first spins
    private final Map<String, Long> l7Best = new HashMap<>();                // "day|sid" -> best single win
    private final Map<String, Long> l7Seen = new HashMap<>();                // sid -> last state poll
    private final Map<String, Long> tpSeen = new HashMap<>();
    /** Jackpot days already shared out: "tp|day", "l7|day". */
    private final Set<String> jpPaid = new HashSet<>();
    private long l7Seq = 100000;

    private Games(Db db) {
        this.db = db;
        greedy = new Round("greedy");
        tp = new Round("tp");
    }

    static Games of(Db db) {
        synchronized (ALL) {
            Games g = ALL.get(db);
            if (g == null) {
                g = new Games(db);
                ALL.put(db, g);
            }
            return g;
        }
    }

    static void routes(Router r, Db db) {
        Games g = of(db);
        r.get("/api/greedy/state", new Op(g, "gbState"));
        r.post("/api/greedy/bets", new Op(g, "gbBets"));
        r.post("/api/greedy/bet", new Op(g, "gbBet"));
        r.get("/api/greedy/rank", new Op(g, "gbRank"));
        r.get("/api/tp/state", new Op(g, "tpState"));
        r.post("/api/tp/bets", new Op(g, "tpBets"));
        r.post("/api/tp/bet", new Op(g, "tpBet"));
        r.get("/api/tp/rank", new Op(g, "tpRank"));
        r.get("/api/l777/state", new Op(g, "l7State"));
        r.post("/api/l777/spin", new Op(g, "l7Spin"));
        r.post("/api/l777/chest", new Op(g, "l7Chest"));
        r.get("/api/l777/records", new Op(g, "l7Records"));
        r.get("/api/l777/jackpot", new Op(g, "l7Jackpot"));
    }

    static final class Op implements Route {
        final Games g;
        final String op;

        Op(Games g, String op) {
            this.g = g;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(g.db).guard(q);
            switch (op) {
                case "gbState": return g.gbState(q.needGame());
                case "gbBets": return g.bets(g.greedy, q.needGame(), q.body.optJSONObject("bets"));
                case "gbBet": return g.bets(g.greedy, q.needGame(), single(q.body));
                case "gbRank": return g.gbRank(q.needGame(), "yest".equals(q.q("day")));
                case "tpState": return g.tpState(q.needGame());
                case "tpBets": return g.bets(g.tp, q.needGame(), q.body.optJSONObject("bets"));
                case "tpBet": return g.bets(g.tp, q.needGame(), single(q.body));
                case "tpRank": return g.jackpot("tp", q.needGame(), "yest".equals(q.q("day")));
                case "l7State": return g.l7State(q.need());
                case "l7Spin": return g.l7Spin(q.need(), q.body.optLong("bet"));
                case "l7Chest": return g.l7Chest(q.need(), q.body.optInt("tier"));
                case "l7Records": return g.l7Records(q.need());
                default: return g.jackpot("l7", q.need(), "yest".equals(q.q("day")));
            }
        }

        private static JSONObject single(JSONObject b) throws Exception {
            return new JSONObject().put(String.valueOf(b.optInt("n", -1)), b.optLong("amt"));
        }
    }

    /** Pays every round and jackpot that is due, so a balance read elsewhere (the wallet) already has them. */
    void settleAll() throws Exception {
        synchronized (db) {
            long now = db.now();
            greedy.settle(now);
            tp.settle(now);
            payJackpots("tp", now);
            payJackpots("l7", now);
            payJackpots("greedy", now);
        }
    }

    private JSONObject cfg(String game) throws Exception {
        return db.data("games").getJSONObject(game);
    }

    private JSONObject person(User u) throws Exception {
        JSONObject o = new JSONObject().put("id", u.sid).put("uid", u.uid).put("n", u.name.isEmpty() ? "Player" : u.name);
        if (u.photoVer > 0) o.put("av", db.base + "/api/profile/photo/" + u.sid + ".jpg?v=" + u.photoVer);
        return o;
    }

    // ==================== shared round engine (greedy, teen patti) ====================

    /** One game's rounds: stakes per round and player, settled once the round reaches its show phase. */
    final class Round {
        final String game;
        final TreeMap<Long, Map<String, long[]>> stakes = new TreeMap<>();
        final Map<Long, Map<String, Long>> paid = new HashMap<>();
        /** "day|sid" -> coins won that day; "day|sid" -> coins played that day. */
        final Map<String, Long> won = new HashMap<>(), played = new HashMap<>();
        /** Today's biggest single-round wins: {n, c, t, at}. */
        final List<JSONObject> bigWins = new ArrayList<>();
        long settledUpTo = -1;

        Round(String game) {
            this.game = game;
        }

        int[] len() throws Exception {
            JSONObject c = cfg(game);
            return game.equals("tp") ? new int[]{c.optInt("bet", 20), c.optInt("deal", 5), c.optInt("show", 5)}
                    : new int[]{c.optInt("bet", 30), c.optInt("spin", 5), c.optInt("show", 5)};
        }

        long period() throws Exception {
            int[] l = len();
            return (l[0] + l[1] + l[2]) * 1000L;
        }

        /** {rid, phase index 0..2, seconds left in the phase}. */
        long[] clock(long now) throws Exception {
            int[] l = len();
            long p = period(), rid = now / p, off = now % p;
            long b = l[0] * 1000L, s = b + l[1] * 1000L;
            if (off < b) return new long[]{rid, 0, (b - off + 999) / 1000};
            if (off < s) return new long[]{rid, 1, (s - off + 999) / 1000};
            return new long[]{rid, 2, (p - off + 999) / 1000};
        }

        /** Pays every round whose show phase has begun and that was not settled yet. Db locked. */
        void settle(long now) throws Exception {
            long[] c = clock(now);
            long last = c[1] == 2 ? c[0] : c[0] - 1;
            for (Iterator<Map.Entry<Long, Map<String, long[]>>> it = stakes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, Map<String, long[]>> e = it.next();
                long rid = e.getKey();
                if (rid > last) break;
                if (rid > settledUpTo) pay(rid, e.getValue());
                if (rid < c[0] - 3) it.remove();
            }
            settledUpTo = Math.max(settledUpTo, last);
            for (Iterator<Long> it = paid.keySet().iterator(); it.hasNext(); ) if (it.next() < c[0] - 3) it.remove();
            long today = Wallet.dayStart(now);
            bigWins.removeIf(new Before(today));
        }

        private void pay(long rid, Map<String, long[]> all) throws Exception {
            Map<String, Long> out = new HashMap<>();
            long at = rid * period();
            String day = Wallet.day(at + period() - 1);
            for (Map.Entry<String, long[]> e : all.entrySet()) {
                long w = game.equals("tp") ? tpWin(rid, e.getValue()) : gbWin(rid, e.getValue());
                if (w <= 0) continue;
                User u = db.bySid(e.getKey());
                if (u == null) continue;
                Wallet.give(db, u, w);
                out.put(e.getKey(), w);
                add(won, day + "|" + u.sid, w);
                bigWins.add(new JSONObject().put("n", u.name).put("c", w).put("id", u.sid)
                        .put("t", game.equals("tp") ? "Teen Patti" : "Greedy").put("at", at));
            }
            paid.put(rid, out);
        }

        /** Adds stakes {"i": amt} for u to the current round, or refuses. */
        JSONObject bet(User u, JSONObject bets, int slots) throws Exception {
            long now = db.now();
            settle(now);
            long[] c = clock(now);
            if (c[1] != 0) throw new Halt(409, "Betting is closed - wait for the next round");
            if (bets == null || bets.length() == 0) throw new Halt(400, "No bet");
            long[] add = new long[slots];
            long total = 0;
            for (Iterator<String> it = bets.keys(); it.hasNext(); ) {
                String k = it.next();
                int i;
                try {
                    i = Integer.parseInt(k);
                } catch (NumberFormatException e) {
                    throw new Halt(400, "Bad seat");
                }
                long a = bets.optLong(k);
                if (i < 0 || i >= slots || a <= 0) throw new Halt(400, "Bad bet");
                add[i] += a;
                total += a;
            }
            if (u.coins < total) throw new Halt(402, "Not enough coins");
            Wallet.take(db, u, total);
            Map<String, long[]> round = stakes.get(c[0]);
            if (round == null) {
                round = new HashMap<>();
                stakes.put(c[0], round);
            }
            long[] mine = round.get(u.sid);
            if (mine == null) {
                mine = new long[slots];
                round.put(u.sid, mine);
            }
            for (int i = 0; i < slots; i++) mine[i] += add[i];
            add(played, Wallet.day(now) + "|" + u.sid, total);
            return new JSONObject().put("ok", true).put("rid", c[0]).put("balance", u.coins);
        }

        long[] mine(long rid, User u) {
            Map<String, long[]> r = stakes.get(rid);
            long[] m = r == null ? null : r.get(u.sid);
            return m == null ? new long[game.equals("tp") ? 3 : 8] : m;
        }
    }

    static final class Before implements java.util.function.Predicate<JSONObject> {
        final long t;

        Before(long t) {
            this.t = t;
        }

        @Override
        public boolean test(JSONObject o) {
            return o.optLong("at") < t;
        }
    }

    private static void add(Map<String, Long> m, String k, long v) {
        Long o = m.get(k);
        m.put(k, (o == null ? 0 : o) + v);
    }

    private Random rng(String game, long rid) {
        return new Random(seed ^ (rid * 0x9E3779B97F4A7C15L) ^ game.hashCode());
    }

    /** POST bets (both games): {rid, balance, bets}; Teen Patti also {pot}. */
    JSONObject bets(Round r, User u, JSONObject bets) throws Exception {
        boolean isTp = r == tp;
        synchronized (db) {
            JSONObject out = r.bet(u, bets, isTp ? 3 : 8);
            long rid = out.optLong("rid");
            long[] m = r.mine(rid, u);
            if (isTp) {
                out.put("bets", arr(m)).put("pot", arr(pot(rid)));
            } else {
                JSONObject b = new JSONObject();
                for (int i = 0; i < 8; i++) if (m[i] > 0) b.put(String.valueOf(i), m[i]);
                out.put("bets", b);
            }
            db.changed();
            return out;
        }
    }

    private static JSONArray arr(long[] a) {
        JSONArray o = new JSONArray();
        for (long x : a) o.put(x);
        return o;
    }

    // ==================== Greedy ====================

    /** The outcome of a greedy round: 0-7 a tile, 8 the fruits (0-3), 9 the other four (4-7). */
    int gbResult(long rid) throws Exception {
        JSONArray w = cfg("greedy").getJSONArray("weights");
        int total = 0;
        for (int i = 0; i < w.length(); i++) total += w.getInt(i);
        int x = rng("greedy", rid).nextInt(total);
        for (int i = 0; i < w.length(); i++) {
            x -= w.getInt(i);
            if (x < 0) return i;
        }
        return 0;
    }

    long gbWin(long rid, long[] stake) throws Exception {
        int win = gbResult(rid);
        JSONArray mult = cfg("greedy").getJSONArray("mults");
        long w = 0;
        for (int i = 0; i < 8; i++) {
            boolean hit = i == win || (win == 8 && i < 4) || (win == 9 && i >= 4);
            if (hit && stake[i] > 0) w += stake[i] * mult.getLong(i);
        }
        return w;
    }

    /** GET /api/greedy/state */
    JSONObject gbState(User u) throws Exception {
        synchronized (db) {
            long now = db.now();
            greedy.settle(now);
            long[] c = greedy.clock(now);
            long rid = c[0];
            String ph = c[1] == 0 ? "bet" : c[1] == 1 ? "spin" : "show";
            JSONObject bets = new JSONObject();
            long[] m = greedy.mine(rid, u);
            for (int i = 0; i < 8; i++) if (m[i] > 0) bets.put(String.valueOf(i), m[i]);
            JSONArray res = new JSONArray();
            for (long k = c[1] == 0 ? rid - 1 : rid; res.length() < 8; k--) res.put(gbResult(k));
            JSONObject out = new JSONObject().put("ok", true).put("phase", ph).put("rid", rid).put("left", c[2])
                    .put("balance", u.coins).put("bets", bets).put("res", res);
            if (c[1] > 0) out.put("win", gbResult(rid));
            JSONArray top = new JSONArray();
            if (c[1] == 2) {
                Map<String, Long> p = greedy.paid.get(rid);
                long mineW = p != null && p.containsKey(u.sid) ? p.get(u.sid) : 0;
                out.put("paid", mineW);
                if (p != null) for (String sid : Gifts.ranked(p)) {
                    User x = db.bySid(sid);
                    if (x != null && top.length() < 3) top.put(person(x).put("c", p.get(sid)));
                }
            }
            return out.put("top", top);
        }
    }

    /** GET /api/greedy/rank?day=today|yest : the day's prize pool and players by coins played that day, as the
     *  sheet's ranking and prize pages show them. */
    JSONObject gbRank(User u, boolean yest) throws Exception {
        return jackpot("greedy", u, yest).put("end", Wallet.nextDay(db.now()) / 1000);
    }

    /** {list:[{rk, id, uid, n, av, c}], me:{rank, c, n, id}} from "day|sid" -> value. */
    private JSONObject board(Map<String, Long> m, String day, User u) throws Exception {
        Map<String, Long> d = new HashMap<>();
        for (Map.Entry<String, Long> e : m.entrySet())
            if (e.getKey().startsWith(day + "|")) d.put(e.getKey().substring(day.length() + 1), e.getValue());
        JSONArray list = new JSONArray();
        List<String> who = Gifts.ranked(d);
        int myRank = 0;
        for (int i = 0; i < who.size(); i++) {
            if (who.get(i).equals(u.sid)) myRank = i + 1;
            User x = db.bySid(who.get(i));
            if (x != null && list.length() < 50) list.put(person(x).put("rk", i + 1).put("c", d.get(who.get(i))));
        }
        JSONObject me = new JSONObject().put("rank", myRank).put("rk", myRank).put("c", d.containsKey(u.sid) ? d.get(u.sid) : 0)
                .put("n", u.name).put("id", u.sid);
        return new JSONObject().put("list", list).put("me", me);
    }

    // ==================== Teen Patti ====================

    /** Three hands of three [rank 2..14, suit 0..3] cards from one shuffled deck. */
    int[][][] tpHands(long rid) {
        List<int[]> deck = new ArrayList<>();
        for (int r = 2; r <= 14; r++) for (int s = 0; s < 4; s++) deck.add(new int[]{r, s});
        java.util.Collections.shuffle(deck, rng("tp", rid));
        int[][][] h = new int[3][3][];
        for (int p = 0; p < 3; p++) for (int c = 0; c < 3; c++) h[p][c] = deck.get(p * 3 + c);
        return h;
    }

    /** Suit strength: spade (0) > heart (1) > club (3) > diamond (2). */
    private static int suitRank(int s) {
        return s == 0 ? 3 : s == 1 ? 2 : s == 3 ? 1 : 0;
    }

    /** A comparable score: category, then values, then the suit of the highest card. */
    static long tpScore(int[][] h) {
        int[] v = {h[0][0], h[1][0], h[2][0]};
        Arrays.sort(v);
        boolean flush = h[0][1] == h[1][1] && h[1][1] == h[2][1];
        boolean low = v[2] == 14 && v[1] == 3 && v[0] == 2;
        boolean str = (v[2] - v[1] == 1 && v[1] - v[0] == 1) || low;
        int cat;
        int[] key;
        if (v[0] == v[2]) {
            cat = 5;
            key = new int[]{v[2], 0, 0};
        } else if (flush && str) {
            cat = 4;
            key = low ? new int[]{3, 2, 1} : new int[]{v[2], v[1], v[0]};
        } else if (flush) {
            cat = 3;
            key = new int[]{v[2], v[1], v[0]};
        } else if (str) {
            cat = 2;
            key = low ? new int[]{3, 2, 1} : new int[]{v[2], v[1], v[0]};
        } else if (v[0] == v[1] || v[1] == v[2]) {
            cat = 1;
            int pair = v[1], kick = v[0] == v[1] ? v[2] : v[0];
            key = new int[]{pair, kick, 0};
        } else {
            cat = 0;
            key = new int[]{v[2], v[1], v[0]};
        }
        int topSuit = 0;
        for (int[] c : h) if (c[0] == v[2]) topSuit = Math.max(topSuit, suitRank(c[1]));
        return ((((cat * 16L + key[0]) * 16 + key[1]) * 16 + key[2]) * 4) + topSuit;
    }

    int tpWinner(long rid) {
        int[][][] h = tpHands(rid);
        int best = 0;
        for (int p = 1; p < 3; p++) if (tpScore(h[p]) > tpScore(h[best])) best = p;
        return best;
    }

    long tpWin(long rid, long[] stake) throws Exception {
        int w = tpWinner(rid);
        return Math.round(stake[w] * cfg("tp").optDouble("payout", 2.9));
    }

    long[] pot(long rid) {
        long[] p = new long[3];
        Map<String, long[]> r = tp.stakes.get(rid);
        if (r != null) for (long[] s : r.values()) for (int i = 0; i < 3; i++) p[i] += s[i];
        return p;
    }

    /** GET /api/tp/state */
    JSONObject tpState(User u) throws Exception {
        synchronized (db) {
            long now = db.now();
            payJackpots("tp", now);
            tp.settle(now);
            tpSeen.put(u.sid, now);
            long[] c = tp.clock(now);
            long rid = c[0];
            String ph = c[1] == 0 ? "bet" : c[1] == 1 ? "deal" : "show";
            JSONObject out = new JSONObject().put("ok", true).put("phase", ph).put("rid", rid).put("left", c[2])
                    .put("balance", u.coins).put("bets", arr(tp.mine(rid, u))).put("pot", arr(pot(rid)));
            String today = Wallet.day(now);
            out.put("tw", tp.won.containsKey(today + "|" + u.sid) ? tp.won.get(today + "|" + u.sid) : 0);
            JSONArray res = new JSONArray();
            for (long k = c[1] == 2 ? rid : rid - 1; res.length() < 20; k--) res.put(tpWinner(k));
            out.put("res", res);
            List<JSONObject> big = new ArrayList<>(tp.bigWins);
            big.sort(new ByC());
            JSONArray lw = new JSONArray();
            for (int i = 0; i < big.size() && i < 10; i++)
                lw.put(new JSONObject().put("n", big.get(i).optString("n")).put("c", big.get(i).optLong("c")).put("t", big.get(i).optString("t")));
            out.put("lw", new JSONObject().put("list", lw));
            JSONArray on = new JSONArray();
            for (Map.Entry<String, Long> e : tpSeen.entrySet()) if (now - e.getValue() < 60000) on.put(e.getKey());
            out.put("on", on);
            JSONArray top = new JSONArray();
            if (c[1] > 0) {
                int[][][] h = tpHands(rid);
                JSONArray hands = new JSONArray();
                for (int p = 0; p < 3; p++) {
                    JSONArray hp = new JSONArray();
                    for (int k = 0; k < 3; k++) hp.put(new JSONArray().put(h[p][k][0]).put(h[p][k][1]));
                    hands.put(hp);
                }
                out.put("hands", hands).put("win", tpWinner(rid));
            }
            if (c[1] == 2) {
                Map<String, Long> p = tp.paid.get(rid);
                out.put("paid", p != null && p.containsKey(u.sid) ? p.get(u.sid) : 0);
                if (p != null) for (String sid : Gifts.ranked(p)) {
                    User x = db.bySid(sid);
                    if (x != null && top.length() < 6) top.put(person(x).put("c", p.get(sid)));
                }
            } else {
                Map<String, long[]> r = tp.stakes.get(rid);
                Map<String, Long> st = new HashMap<>();
                if (r != null) for (Map.Entry<String, long[]> e : r.entrySet()) st.put(e.getKey(), e.getValue()[0] + e.getValue()[1] + e.getValue()[2]);
                for (String sid : Gifts.ranked(st)) {
                    User x = db.bySid(sid);
                    if (x != null && top.length() < 6) top.put(person(x).put("c", st.get(sid)));
                }
            }
            return out.put("top", top);
        }
    }

    static final class ByC implements java.util.Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return Long.compare(b.optLong("c"), a.optLong("c"));
        }
    }

    // ==================== jackpots (Teen Patti, Lucky 777) ====================

    private Map<String, Long> playedMap(String game) {
        return game.equals("tp") ? tp.played : game.equals("greedy") ? greedy.played : l7Played;
    }

    private final Map<String, Long> l7Played = new HashMap<>();

    /** A day's pool: the seed plus pool_pct % of the coins played that day. */
    private long pool(String game, String day) throws Exception {
        JSONObject c = cfg(game.equals("l7") ? "l777" : game);
        long sum = 0;
        for (Map.Entry<String, Long> e : playedMap(game).entrySet()) if (e.getKey().startsWith(day + "|")) sum += e.getValue();
        return c.optLong("pool_seed") + sum * c.optLong("pool_pct", 1) / 100;
    }

    /** Shares out every finished day's pool not paid yet (Db locked). */
    private void payJackpots(String game, long now) throws Exception {
        String today = Wallet.day(now);
        Set<String> days = new HashSet<>();
        for (String k : playedMap(game).keySet()) days.add(k.substring(0, k.indexOf('|')));
        JSONArray pct = cfg(game.equals("l7") ? "l777" : game).getJSONArray("prize_pct");
        for (String day : days) {
            if (day.compareTo(today) >= 0 || !jpPaid.add(game + "|" + day)) continue;
            long pool = pool(game, day);
            Map<String, Long> d = new HashMap<>();
            for (Map.Entry<String, Long> e : playedMap(game).entrySet())
                if (e.getKey().startsWith(day + "|")) d.put(e.getKey().substring(day.length() + 1), e.getValue());
            List<String> who = Gifts.ranked(d);
            for (int i = 0; i < who.size() && i < pct.length(); i++) {
                User u = db.bySid(who.get(i));
                if (u != null) Wallet.give(db, u, pool * pct.getLong(i) / 100);
            }
        }
    }

    /** GET /api/tp/rank and /api/l777/jackpot ?day=today|yest : {pool, left, list:[{rk, id, n, av, ph, c}], me} */
    JSONObject jackpot(String game, User u, boolean yest) throws Exception {
        synchronized (db) {
            long now = db.now();
            payJackpots(game, now);
            String day = Wallet.day(yest ? Wallet.dayStart(now) - 1 : now);
            JSONObject out = board(playedMap(game), day, u);
            JSONArray l = out.getJSONArray("list");
            for (int i = 0; i < l.length(); i++) {
                JSONObject o = l.getJSONObject(i);
                if (o.has("av")) o.put("ph", o.optString("av"));
            }
            out.getJSONObject("me").put("rk", out.getJSONObject("me").optInt("rank"));
            return out.put("ok", true).put("pool", pool(game, day)).put("left", yest ? 0 : (Wallet.nextDay(now) - now) / 1000);
        }
    }

    // ==================== Lucky 777 ====================

    private JSONObject l7Today(User u, long now) throws Exception {
        String k = u.sid + "|" + Wallet.day(now);
        JSONObject d = l7Day.get(k);
        if (d == null) {
            d = new JSONObject().put("bet", 0).put("win", 0).put("chests", new JSONArray());
            l7Day.put(k, d);
        }
        return d;
    }

    private JSONArray chests(JSONObject today) throws Exception {
        JSONArray src = cfg("l777").getJSONArray("chests"), out = new JSONArray();
        JSONArray got = today.getJSONArray("chests");
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            boolean claimed = false;
            for (int k = 0; k < got.length(); k++) if (got.getInt(k) == c.optInt("tier")) claimed = true;
            out.put(new JSONObject().put("tier", c.optInt("tier")).put("label", c.optString("label")).put("reward", c.optLong("reward"))
                    .put("need", c.optLong("need")).put("unlocked", today.optLong("bet") >= c.optLong("need")).put("claimed", claimed));
        }
        return out;
    }

    /** GET /api/l777/state */
    JSONObject l7State(User u) throws Exception {
        JSONObject c = cfg("l777");
        synchronized (db) {
            long now = db.now();
            payJackpots("l7", now);
            l7Seen.put(u.sid, now);
            String day = Wallet.day(now);
            JSONObject t = l7Today(u, now);
            Map<String, Long> best = new HashMap<>();
            for (Map.Entry<String, Long> e : l7Best.entrySet())
                if (e.getKey().startsWith(day + "|")) best.put(e.getKey().substring(day.length() + 1), e.getValue());
            JSONArray top = new JSONArray();
            for (String sid : Gifts.ranked(best)) {
                User x = db.bySid(sid);
                if (x == null || top.length() >= 10) continue;
                JSONObject o = person(x).put("sid", x.sid).put("w", best.get(sid));
                if (o.has("av")) o.put("ph", o.optString("av"));
                top.put(o);
            }
            int online = 0;
            for (long at : l7Seen.values()) if (now - at < 60000) online++;
            JSONObject me = board(l7Played, day, u).getJSONObject("me");
            return new JSONObject().put("ok", true).put("balance", u.coins).put("today_win", t.optLong("win"))
                    .put("today_bet", t.optLong("bet")).put("jp_pool", pool("l7", day)).put("jp_left", (Wallet.nextDay(now) - now) / 1000)
                    .put("online", online).put("top_wins", top).put("chests", chests(t)).put("bets", c.getJSONArray("bets"))
                    .put("my_rank", me.optInt("rank"));
        }
    }

    /** POST /api/l777/spin {id, bet}: the grid by columns (reel by reel, top to bottom), line wins, the new figures. */
    JSONObject l7Spin(User u, long bet) throws Exception {
        JSONObject c = cfg("l777");
        JSONArray ladder = c.getJSONArray("bets");
        boolean okBet = false;
        for (int i = 0; i < ladder.length(); i++) if (ladder.getLong(i) == bet) okBet = true;
        if (!okBet) throw new Halt(400, "Choose a bet from the list");
        synchronized (db) {
            long now = db.now();
            payJackpots("l7", now);
            long old = u.coins;
            Wallet.take(db, u, bet);
            JSONArray w = c.getJSONArray("weights");
            int total = 0;
            for (int i = 0; i < w.length(); i++) total += w.getInt(i);
            int[][] g = new int[3][3];
            for (int r = 0; r < 3; r++)
                for (int k = 0; k < 3; k++) {
                    int x = db.rand(total), s = 0;
                    for (int i = 0; i < w.length(); i++) {
                        x -= w.getInt(i);
                        if (x < 0) {
                            s = i;
                            break;
                        }
                    }
                    g[r][k] = s;
                }
            JSONArray lines = c.getJSONArray("lines"), pays = c.getJSONArray("pays");
            int cherry = pays.length() - 1;
            JSONArray wins = new JSONArray();
            long win = 0;
            for (int li = 0; li < lines.length(); li++) {
                JSONArray l = lines.getJSONArray(li);
                int a = g[l.getInt(0)][l.getInt(1)], b = g[l.getInt(2)][l.getInt(3)], d = g[l.getInt(4)][l.getInt(5)];
                long pay = 0;
                int cnt = 0;
                if (a == b && b == d) {
                    pay = Math.round(bet * pays.getDouble(a));
                    cnt = 3;
                } else if (a == cherry && b == cherry) {
                    pay = Math.round(bet * c.optDouble("cherry_pair", 0.6));
                    cnt = 2;
                }
                if (pay > 0) {
                    wins.put(new JSONObject().put("line", li).put("sym", a).put("cnt", cnt).put("win", pay));
                    win += pay;
                }
            }
            Wallet.give(db, u, win);
            JSONObject t = l7Today(u, now);
            t.put("bet", t.optLong("bet") + bet).put("win", t.optLong("win") + win);
            String day = Wallet.day(now);
            add(l7Played, day + "|" + u.sid, bet);
            if (win > 0) {
                Long b0 = l7Best.get(day + "|" + u.sid);
                if (b0 == null || win > b0) l7Best.put(day + "|" + u.sid, win);
            }
            JSONArray grid = new JSONArray();
            for (int k = 0; k < 3; k++) grid.put(new JSONArray().put(g[0][k]).put(g[1][k]).put(g[2][k]));
            LinkedList<JSONObject> rec = l7Rec.get(u.sid);
            if (rec == null) {
                rec = new LinkedList<>();
                l7Rec.put(u.sid, rec);
            }
            rec.addFirst(new JSONObject().put("rid", ++l7Seq).put("bet", bet).put("win", win).put("old_bal", old)
                    .put("new_bal", u.coins).put("at", now / 1000).put("wins", wins).put("grid", grid));
            while (rec.size() > 50) rec.removeLast();
            db.changed();
            return new JSONObject().put("ok", true).put("grid", grid).put("wins", wins).put("win", win).put("balance", u.coins)
                    .put("today_win", t.optLong("win")).put("today_bet", t.optLong("bet")).put("jp_pool", pool("l7", day))
                    .put("chests", chests(t));
        }
    }

    /** POST /api/l777/chest {id, tier}: {reward, balance, chests}. */
    JSONObject l7Chest(User u, int tier) throws Exception {
        JSONArray src = cfg("l777").getJSONArray("chests");
        JSONObject c = null;
        for (int i = 0; i < src.length(); i++) if (src.getJSONObject(i).optInt("tier") == tier) c = src.getJSONObject(i);
        if (c == null) throw new Halt(404, "No such chest");
        synchronized (db) {
            JSONObject t = l7Today(u, db.now());
            JSONArray got = t.getJSONArray("chests");
            for (int k = 0; k < got.length(); k++) if (got.getInt(k) == tier) throw new Halt(409, "Already claimed today");
            if (t.optLong("bet") < c.optLong("need")) throw new Halt(400, "Play " + c.optString("label") + " today to open this chest");
            got.put(tier);
            Wallet.give(db, u, c.optLong("reward"));
            return new JSONObject().put("ok", true).put("reward", c.optLong("reward")).put("balance", u.coins).put("chests", chests(t));
        }
    }

    /** GET /api/l777/records : the caller's last 50 spins. */
    JSONObject l7Records(User u) throws Exception {
        synchronized (db) {
            JSONArray a = new JSONArray();
            LinkedList<JSONObject> rec = l7Rec.get(u.sid);
            if (rec != null) for (JSONObject o : rec) a.put(o);
            return new JSONObject().put("ok", true).put("list", a);
        }
    }
}
