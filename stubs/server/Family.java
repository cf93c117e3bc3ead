/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Family: clubs of users (all endpoints need the game token, as the app sends them with flag 1). Roles are
 * 2 leader, 1 co-leader, 0 member (my_role -1: not a member). A family's EXP is the coins of the gifts its members
 * send (1 coin = 1 EXP, levels from data/family.json); its weekly coins (Monday to Sunday, India time) climb the
 * weekly target levels, and when the week is over the bonus of the level reached is shared among that week's
 * supporters in proportion to their coins. Joining is direct for an open family (join_mode 0) and a request for
 * one that needs approval (join_mode 1); requests older than 24 hours disappear. Leader and co-leaders approve or
 * reject, the leader names co-leaders, and managers remove members below them. Each action answers the caller's
 * family state, which the app adopts directly.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Family {
    private static final Map<Db, Family> ALL = new WeakHashMap<>();

    final Db db;
    private final Map<String, Fam> fams = new LinkedHashMap<>();
    /** sid -> fid of the family the user belongs to. */
    private final Map<String, String> memberOf = new HashMap<>();
    private int seq = 1000;

    /** One family. Member keys are user sids. */
    static final class Fam {
        String id, name, notice = "";
        byte[] photo;
        int joinMode, joinLv;
        long exp, created;
        final Map<String, Integer> role = new LinkedHashMap<>();
        final Map<String, Long> joined = new HashMap<>();
        final Map<String, Long> requests = new LinkedHashMap<>();
        /** week start ms -> sid -> coins sent. */
        final Map<Long, Map<String, Long>> week = new HashMap<>();
        /** sid -> day keys signed in. */
        final Map<String, List<String>> signed = new HashMap<>();
        final List<JSONObject> log = new ArrayList<>();
        long paidWeek = -1;
    }

    private Family(Db db) {
        this.db = db;
    }

    static Family of(Db db) {
        synchronized (ALL) {
            Family f = ALL.get(db);
            if (f == null) {
                f = new Family(db);
                ALL.put(db, f);
            }
            return f;
        }
    }

    static void routes(Router r, Db db) {
        Family f = of(db);
        r.get("/api/family/me", new Op(f, "me"));
        r.get("/api/family/view", new Op(f, "view"));
        r.get("/api/family/rank", new Op(f, "rank"));
        r.get("/api/family/search", new Op(f, "search"));
        for (String a : new String[]{"create", "join", "leave", "signin", "notice", "req_act", "role", "kick"})
            r.post("/api/family/" + a, new Op(f, a));
        r.prefix("GET", "/api/family/photo/", new Op(f, "photo"));
    }

    static final class Op implements Route {
        final Family f;
        final String op;

        Op(Family f, String op) {
            this.f = f;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(f.db).guard(q);
            if (op.equals("photo")) return f.photo(q);
            User u = q.needGame();
            synchronized (f.db) {
                f.payWeeks();
                switch (op) {
                    case "me": return f.state(u, f.memberOf.get(u.sid));
                    case "view": return f.state(u, q.q("fid"));
                    case "rank": return f.rank("last".equals(q.q("p")));
                    case "search": return f.search(q.q("q"));
                    case "create": return f.create(u, q.body);
                    case "join": return f.join(u, q.body.optString("fid"));
                    case "leave": return f.leave(u);
                    case "signin": return f.signin(u);
                    case "notice": return f.notice(u, q.body.optString("notice"));
                    case "req_act": return f.reqAct(u, q.body.optString("uid"), q.body.optString("action"));
                    case "role": return f.setRole(u, q.body.optString("uid"), q.body.optInt("role"));
                    default: return f.kick(u, q.body.optString("uid"));
                }
            }
        }
    }

    // ---- hooks ----

    /** A gift sent by u: family EXP and weekly coins. */
    void onGift(User u, long coins) {
        if (coins <= 0) return;
        synchronized (db) {
            Fam f = fams.get(memberOf.get(u.sid));
            if (f == null) return;
            f.exp += coins;
            Map<String, Long> w = weekOf(f, Wallet.weekStart(db.now()));
            w.put(u.sid, (w.containsKey(u.sid) ? w.get(u.sid) : 0) + coins);
        }
    }

    /** The family u belongs to as a profile shows it: {id, name}, or null. */
    JSONObject brief(User u) throws Exception {
        synchronized (db) {
            Fam f = fams.get(memberOf.get(u.sid));
            return f == null ? null : new JSONObject().put("id", f.id).put("name", f.name);
        }
    }

    // ---- helpers ----

    private JSONObject cfg() {
        return db.data("family");
    }

    private Map<String, Long> weekOf(Fam f, long ws) {
        Map<String, Long> w = f.week.get(ws);
        if (w == null) {
            w = new HashMap<>();
            f.week.put(ws, w);
        }
        return w;
    }

    private static long total(Map<String, Long> w) {
        long t = 0;
        for (long v : w.values()) t += v;
        return t;
    }

    private int level(Fam f) throws Exception {
        JSONArray lv = cfg().getJSONArray("levels");
        int l = 1;
        for (int i = 0; i < lv.length(); i++) if (f.exp >= lv.getLong(i)) l = i + 1;
        return l;
    }

    private int weekLv(long coins) throws Exception {
        JSONArray t = cfg().getJSONArray("targets");
        int l = 0;
        for (int i = 1; i < t.length(); i++) if (coins >= t.getLong(i)) l = i;
        return l;
    }

    /** Shares the bonus of every finished week among its supporters. Db locked. */
    private void payWeeks() throws Exception {
        long last = Wallet.weekStart(Wallet.weekStart(db.now()) - 1);
        JSONArray bonus = cfg().getJSONArray("bonus");
        for (Fam f : fams.values()) {
            if (f.paidWeek >= last) continue;
            for (Map.Entry<Long, Map<String, Long>> e : f.week.entrySet()) {
                if (e.getKey() > last || e.getKey() <= f.paidWeek) continue;
                long tot = total(e.getValue());
                int wl = weekLv(tot);
                long b = wl < bonus.length() ? bonus.getLong(wl) : 0;
                if (b <= 0 || tot <= 0) continue;
                for (Map.Entry<String, Long> s : e.getValue().entrySet()) {
                    User u = db.bySid(s.getKey());
                    if (u != null) Wallet.give(db, u, b * s.getValue() / tot);
                }
                f.log.add(entry("", "The family", "reached weekly Lv." + wl + " and shared " + b + " coins", ""));
            }
            f.paidWeek = last;
        }
    }

    private JSONObject entry(String uid, String name, String act, String by) {
        try {
            return new JSONObject().put("uid", uid).put("name", name).put("act", act).put("by", by).put("at", db.now() / 1000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(Fam f, User u, String act, User by) {
        f.log.add(entry(u.uid, u.name, act, by == null ? "" : by.name));
    }

    private Fam mine(User u) {
        Fam f = fams.get(memberOf.get(u.sid));
        if (f == null) throw new Halt(404, "You are not in a family");
        return f;
    }

    private User target(String uid) {
        User t = db.byAny(uid);
        if (t == null) throw new Halt(404, "User not found");
        return t;
    }

    private JSONObject userRow(User x) throws Exception {
        return new JSONObject().put("uid", x.uid).put("name", x.name).put("lv", x.lv()).put("seen", x.seen / 1000);
    }

    private String rankLabel(Fam f) {
        List<String> ids = order(Wallet.weekStart(db.now()));
        int i = ids.indexOf(f.id);
        return i < 0 || i >= 99 ? "No.99+" : "No." + (i + 1);
    }

    /** Family ids by their coins in the week starting ws, highest first (families with coins only). */
    private List<String> order(long ws) {
        Map<String, Long> m = new HashMap<>();
        for (Fam f : fams.values()) {
            Map<String, Long> w = f.week.get(ws);
            long t = w == null ? 0 : total(w);
            if (t > 0) m.put(f.id, t);
        }
        return Gifts.ranked(m);
    }

    private JSONArray supporters(Fam f, long ws) throws Exception {
        Map<String, Long> w = f.week.get(ws);
        JSONArray a = new JSONArray();
        if (w == null) return a;
        for (String sid : Gifts.ranked(w)) {
            User x = db.bySid(sid);
            if (x != null) a.put(userRow(x).put("coins", w.get(sid)));
        }
        return a;
    }

    /** The summary row of a family (rank and search lists). */
    private JSONObject brief(Fam f, long ws) throws Exception {
        Map<String, Long> w = f.week.get(ws);
        String leader = "";
        for (Map.Entry<String, Integer> e : f.role.entrySet()) if (e.getValue() == 2) leader = e.getKey();
        User l = db.bySid(leader);
        JSONArray top = new JSONArray();
        for (String sid : f.role.keySet()) {
            User x = db.bySid(sid);
            if (x != null && top.length() < 5) top.put(new JSONObject().put("uid", x.uid));
        }
        JSONArray fans = supporters(f, ws);
        JSONArray gifters = new JSONArray();
        for (int i = 0; i < fans.length() && i < 5; i++) gifters.put(new JSONObject().put("uid", fans.getJSONObject(i).optString("uid")));
        return new JSONObject().put("id", f.id).put("name", f.name).put("notice", f.notice)
                .put("photo", f.photo == null ? "" : "/api/family/photo/" + f.id + ".jpg").put("lv", level(f))
                .put("member_count", f.role.size()).put("leader_uid", l == null ? "" : l.uid)
                .put("coins", w == null ? 0 : total(w)).put("week_coins", w == null ? 0 : total(w))
                .put("top_members", top).put("top_gifters", gifters).put("join_mode", f.joinMode).put("join_lv", f.joinLv);
    }

    /** The page state of family fid as u sees it; {has:false} for no family. */
    JSONObject state(User u, String fid) throws Exception {
        long now = db.now();
        JSONObject out = new JSONObject().put("ok", true).put("me", u.uid).put("now", now / 1000);
        Fam f = fid == null ? null : fams.get(fid);
        if (f == null) {
            if (fid != null && !fid.isEmpty() && !fid.equals(memberOf.get(u.sid))) throw new Halt(404, "Family not found");
            String req = "";
            for (Fam x : fams.values()) if (x.requests.containsKey(u.sid)) req = x.id;
            return out.put("has", false).put("pending_fid", req);
        }
        JSONObject c = cfg();
        f.requests.entrySet().removeIf(new Old(now - 86400000L));
        long ws = Wallet.weekStart(now), lws = Wallet.weekStart(ws - 1);
        Map<String, Long> w = weekOf(f, ws);
        long wc = total(w);
        int lv = level(f), wl = weekLv(wc);
        JSONArray levels = c.getJSONArray("levels"), targets = c.getJSONArray("targets");
        boolean member = f.id.equals(memberOf.get(u.sid));
        int myRole = member ? f.role.get(u.sid) : -1;
        String today = Wallet.day(now);
        List<String> signed = f.signed.get(u.sid);
        JSONObject fam = brief(f, ws).put("exp", f.exp).put("next_exp", lv < levels.length() ? levels.getLong(lv) : 0)
                .put("my_role", myRole).put("max_members", c.optInt("max_members", 1350))
                .put("week_lv", wl).put("week_next", wl + 1 < targets.length() ? targets.getLong(wl + 1) : targets.getLong(targets.length() - 1))
                .put("rank_label", rankLabel(f)).put("pending_count", myRole >= 1 ? f.requests.size() : 0)
                .put("signin_done", signed != null && signed.contains(today)).put("signin_coins", c.optLong("signin_coins"));
        out.put("has", true).put("family", fam);
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Integer> e : f.role.entrySet()) {
            User x = db.bySid(e.getKey());
            if (x != null) members.put(userRow(x).put("role", e.getValue()).put("coins", w.containsKey(x.sid) ? w.get(x.sid) : 0));
        }
        JSONArray reqs = new JSONArray();
        if (myRole >= 1) for (Map.Entry<String, Long> e : f.requests.entrySet()) {
            User x = db.bySid(e.getKey());
            if (x != null) reqs.put(userRow(x).put("at", e.getValue() / 1000));
        }
        JSONArray log = new JSONArray();
        for (int i = f.log.size() - 1; i >= 0 && log.length() < 100; i--) log.put(f.log.get(i));
        Map<String, Long> lw = f.week.get(lws);
        return out.put("members", members).put("requests", reqs).put("top_supporters", supporters(f, ws))
                .put("last_week", supporters(f, lws)).put("last_week_coins", lw == null ? 0 : total(lw))
                .put("levels", levels).put("targets", targets).put("bonus", c.getJSONArray("bonus")).put("log", log)
                .put("my_week", w.containsKey(u.sid) ? w.get(u.sid) : 0).put("signed_days", signed == null ? 0 : signed.size())
                .put("week_end_ts", Wallet.nextWeek(now) / 1000);
    }

    static final class Old implements java.util.function.Predicate<Map.Entry<String, Long>> {
        final long before;

        Old(long before) {
            this.before = before;
        }

        @Override
        public boolean test(Map.Entry<String, Long> e) {
            return e.getValue() < before;
        }
    }

    /**
     * GET /api/family/rank?p=this|last : {list:[brief...]} by weekly coins, the end of this week (s) and
     * the weekly rewards: per weekly level, its coins target and the bonus its supporters share.
     */
    JSONObject rank(boolean last) throws Exception {
        long ws = Wallet.weekStart(db.now());
        if (last) ws = Wallet.weekStart(ws - 1);
        JSONArray a = new JSONArray();
        List<String> ids = order(ws);
        for (int i = 0; i < ids.size() && i < 50; i++) a.put(brief(fams.get(ids.get(i)), ws).put("rk", i + 1));
        JSONArray t = cfg().getJSONArray("targets"), b = cfg().getJSONArray("bonus"), rw = new JSONArray();
        for (int i = 1; i < t.length() && i < b.length(); i++)
            rw.put(new JSONObject().put("label", "Lv." + i).put("text", String.format(java.util.Locale.US,
                    "%,d coins a week: %,d coins shared", t.getLong(i), b.getLong(i))));
        return new JSONObject().put("ok", true).put("p", last ? "last" : "this").put("list", a)
                .put("end", Wallet.nextWeek(db.now()) / 1000).put("rewards", rw);
    }

    /** GET /api/family/search?q= : families whose name or id contains q (all, newest first, when q is empty). */
    JSONObject search(String q) throws Exception {
        String s = q.trim().toLowerCase();
        long ws = Wallet.weekStart(db.now());
        JSONArray a = new JSONArray();
        List<Fam> all = new ArrayList<>(fams.values());
        for (int i = all.size() - 1; i >= 0 && a.length() < 50; i--) {
            Fam f = all.get(i);
            if (s.isEmpty() || f.name.toLowerCase().contains(s) || f.id.equals(s)) a.put(brief(f, ws));
        }
        return new JSONObject().put("ok", true).put("list", a);
    }

    JSONObject create(User u, JSONObject b) throws Exception {
        if (memberOf.containsKey(u.sid)) throw new Halt(409, "Leave your family first");
        String name = b.optString("name", "").trim();
        if (name.isEmpty() || name.length() > 20) throw new Halt(400, "The family name must be 1 to 20 characters");
        for (Fam f : fams.values()) if (f.name.equalsIgnoreCase(name)) throw new Halt(409, "This family name is taken");
        long cost = cfg().optLong("create_cost");
        Wallet.take(db, u, cost);
        Fam f = new Fam();
        f.id = String.valueOf(++seq);
        f.name = name;
        f.notice = b.optString("notice", "").trim();
        f.photo = Img.fromDataUrl(b.optString("photo", ""));
        f.joinMode = b.optInt("join_mode", 0);
        f.joinLv = b.optInt("join_lv", 0);
        f.created = db.now();
        fams.put(f.id, f);
        add(f, u, 2);
        log(f, u, "created the family", null);
        return state(u, f.id).put("msg", "Family created").put("diamonds", u.coins);
    }

    private void add(Fam f, User u, int role) {
        f.role.put(u.sid, role);
        f.joined.put(u.sid, db.now());
        memberOf.put(u.sid, f.id);
        for (Fam x : fams.values()) x.requests.remove(u.sid);
    }

    JSONObject join(User u, String fid) throws Exception {
        if (memberOf.containsKey(u.sid)) throw new Halt(409, "You are already in a family");
        Fam f = fams.get(fid);
        if (f == null) throw new Halt(404, "Family not found");
        if (u.lv() < f.joinLv) throw new Halt(403, "This family needs Lv." + f.joinLv);
        if (f.role.size() >= cfg().optInt("max_members", 1350)) throw new Halt(409, "This family is full");
        if (f.joinMode == 0) {
            add(f, u, 0);
            log(f, u, "joined the family", null);
            return state(u, f.id).put("msg", "Welcome to " + f.name);
        }
        for (Fam x : fams.values()) x.requests.remove(u.sid);
        f.requests.put(u.sid, db.now());
        return state(u, f.id).put("msg", "Request sent - wait for approval");
    }

    JSONObject leave(User u) throws Exception {
        Fam f = mine(u);
        int r = f.role.remove(u.sid);
        memberOf.remove(u.sid);
        log(f, u, "left the family", null);
        if (f.role.isEmpty()) {
            fams.remove(f.id);
        } else if (r == 2) {
            // the leadership passes to a co-leader, else to the longest member
            String next = null;
            for (Map.Entry<String, Integer> e : f.role.entrySet()) if (e.getValue() == 1 && next == null) next = e.getKey();
            if (next == null) next = f.role.keySet().iterator().next();
            f.role.put(next, 2);
            User n = db.bySid(next);
            if (n != null) log(f, n, "became the Leader", null);
        }
        return state(u, null).put("msg", "You left " + f.name);
    }

    JSONObject signin(User u) throws Exception {
        Fam f = mine(u);
        String today = Wallet.day(db.now());
        List<String> s = f.signed.get(u.sid);
        if (s == null) {
            s = new ArrayList<>();
            f.signed.put(u.sid, s);
        }
        if (s.contains(today)) throw new Halt(409, "Already signed in today");
        s.add(today);
        long c = cfg().optLong("signin_coins");
        Wallet.give(db, u, c);
        return state(u, f.id).put("msg", "+" + c + " coins").put("diamonds", u.coins);
    }

    JSONObject notice(User u, String notice) throws Exception {
        Fam f = mine(u);
        if (f.role.get(u.sid) < 1) throw new Halt(403, "Only the Leader / Co-Leader can change the notice");
        if (notice.length() > 200) throw new Halt(400, "The notice is too long");
        f.notice = notice.trim();
        log(f, u, "changed the notice", null);
        return state(u, f.id).put("msg", "Notice updated");
    }

    JSONObject reqAct(User u, String uid, String action) throws Exception {
        Fam f = mine(u);
        if (f.role.get(u.sid) < 1) throw new Halt(403, "Only the Leader / Co-Leader can review requests");
        User t = target(uid);
        if (!f.requests.containsKey(t.sid)) throw new Halt(404, "This request is gone");
        f.requests.remove(t.sid);
        boolean ok = action.matches("(?i)approve|accept|agree|yes|ok|1");
        if (ok) {
            if (memberOf.containsKey(t.sid)) return state(u, f.id).put("msg", t.name + " is already in a family");
            add(f, t, 0);
            log(f, t, "joined the family", u);
            return state(u, f.id).put("msg", t.name + " joined");
        }
        return state(u, f.id).put("msg", "Request rejected");
    }

    JSONObject setRole(User u, String uid, int role) throws Exception {
        Fam f = mine(u);
        if (f.role.get(u.sid) != 2) throw new Halt(403, "Only the Leader can change roles");
        User t = target(uid);
        if (!f.role.containsKey(t.sid) || t.sid.equals(u.sid)) throw new Halt(404, "Not a member");
        if (role != 0 && role != 1) throw new Halt(400, "Bad role");
        if (role == 1) {
            int n = 0;
            for (int r : f.role.values()) if (r == 1) n++;
            if (n >= cfg().optInt("max_coleaders", 5) && f.role.get(t.sid) != 1) throw new Halt(409, "There are already " + n + " Co-Leaders");
        }
        f.role.put(t.sid, role);
        log(f, t, role == 1 ? "became a Co-Leader" : "is no longer a Co-Leader", u);
        return state(u, f.id).put("msg", "Done");
    }

    JSONObject kick(User u, String uid) throws Exception {
        Fam f = mine(u);
        User t = target(uid);
        Integer tr = f.role.get(t.sid);
        int mr = f.role.get(u.sid);
        if (tr == null) throw new Halt(404, "Not a member");
        if (mr < 1 || tr >= mr || (mr == 1 && tr != 0)) throw new Halt(403, "You cannot remove this member");
        f.role.remove(t.sid);
        memberOf.remove(t.sid);
        log(f, t, "was removed", u);
        return state(u, f.id).put("msg", t.name + " was removed");
    }

    /** GET /api/family/photo/<fid>.jpg */
    Object photo(Req q) {
        String id = q.path.substring("/api/family/photo/".length()).replaceAll("\\.jpg$", "");
        byte[] b;
        synchronized (db) {
            Fam f = fams.get(id);
            b = f == null ? null : f.photo;
        }
        return Img.reply(b);
    }
}
