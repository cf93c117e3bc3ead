/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Profile: profiles and people. Photo, background, album and chat-photo uploads (data URLs) and the image
 * routes that serve them; the profile card /api/users/<key> (with medals, family) and user search; follows, follow lists and
 * counts; profile visits; reports; the per-user message permission (/api/msgperm); official tags from
 * stubs/server/data/officials.json; everyone's level (/api/levels); the received-gifts wall from the gift
 * ledger; and a room's audience from its presence roster. Lists carry each person's live state (online,
 * in a room, on a mic) taken from the presence rosters.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profile {
    private Profile() { }

    static final int MAX_IMG = 3 * 1024 * 1024;

    static void routes(Router r, Db db) {
        r.get("/api/profile/wall", q -> wall(db, q));
        r.post("/api/profile/photo", q -> photo(db, q));
        r.post("/api/profile/bg", q -> bg(db, q));
        r.post("/api/gallery/album", q -> album(db, q));
        r.prefix("GET", "/api/profile/photo/", q -> photoGet(db, q));
        r.prefix("GET", "/api/gallery/bg/", q -> bgGet(db, q));
        r.prefix("GET", "/api/gallery/album/", q -> albumGet(db, q));
        r.prefix("GET", "/api/rooms/photo/", q -> roomPhotoGet(db, q));
        r.get("/api/users/search", q -> search(db, q));
        r.prefix("GET", "/api/users/", q -> user(db, q));
        r.post("/api/follow", q -> follow(db, q));
        r.get("/api/follow/list", q -> followList(db, q));
        r.get("/api/follow/counts", q -> followCounts(db, q));
        r.post("/api/visit", q -> visit(db, q));
        r.get("/api/visit/count", q -> visitCount(db, q));
        r.get("/api/visit/list", q -> visitList(db, q));
        r.post("/api/report", q -> report(db, q));
        r.get("/api/msgperm", q -> msgpermGet(db, q));
        r.post("/api/msgperm", q -> msgpermSet(db, q));
        r.get("/api/official/tags", q -> official(db));
        r.get("/api/levels", q -> levels(db));
        r.get("/api/rooms/audience", q -> audience(db, q));
    }

    // ---- shared helpers ----

    /** The user named by a path key "<key>.jpg" (the last segment without its extension). */
    static String key(Req q, int seg) {
        if (q.seg.length <= seg) return "";
        String k = q.seg[seg];
        int dot = k.lastIndexOf('.');
        return dot > 0 ? k.substring(0, dot) : k;
    }

    /** Where u is live right now: {room, name, seat, mic, host} from the presence rosters, or null. */
    static JSONObject live(Db db, User u) {
        if (u == null || u.did.isEmpty()) return null;
        long now = db.now();
        synchronized (db) {
            for (Room rm : db.rooms.values()) {
                Room.Member m = rm.members.get(u.did);
                if (m == null || now - m.seen > Room.MEMBER_TTL) continue;
                JSONObject o = new JSONObject();
                try {
                    o.put("room", rm.code).put("name", roomName(db, rm)).put("seat", m.seat)
                            .put("mic", m.mic).put("host", m.host);
                } catch (Exception ignored) { }
                return o;
            }
        }
        return null;
    }

    /** The room's shown name: what the owner set, else the owner's name, else "Room". */
    static String roomName(Db db, Room rm) {
        if (!rm.name.isEmpty()) return rm.name;
        User o = rm.ownerSid.isEmpty() ? db.byRoom(rm.code) : db.bySid(rm.ownerSid);
        return o != null && !o.name.isEmpty() ? o.name : "Room";
    }

    static int posts(Db db, User u) {
        int n = 0;
        synchronized (db) {
            for (Moments.Moment m : db.moments.values()) if (m.by.equals(u.sid)) n++;
        }
        return n;
    }

    /** One person as the people lists show them, seen by viewer (may be null). */
    static JSONObject row(Db db, User u, User viewer) throws Exception {
        long now = db.now();
        JSONObject o = new JSONObject();
        synchronized (db) {
            o.put("by", u.sid);
            o.put("pub", u.sid);
            o.put("uid", u.uid);
            o.put("name", u.name);
            o.put("emoji", u.emoji);
            o.put("av", "");
            o.put("lv", u.lv());
            o.put("bio", u.bio);
            o.put("followers", u.followers.size());
            o.put("followed", viewer != null && viewer.following.contains(u.sid));
            o.put("mine", viewer == u);
            o.put("online", u.onlineAt(now));
            o.put("fr", u.eq.containsKey("frame") ? u.eq.get("frame") : "");
            o.put("ph", u.photoVer);
        }
        JSONObject lv = live(db, u);
        o.put("in_room", lv != null);
        o.put("on_mic", lv != null && lv.optInt("seat") > 0);
        o.put("live_room", lv == null ? "" : lv.optString("room"));
        o.put("live_room_name", lv == null ? "" : lv.optString("name"));
        o.put("seat", lv == null ? 0 : lv.optInt("seat"));
        return o;
    }

    /** The user named by query "id" when given (another profile), else the caller. */
    private static User target(Db db, Req q) {
        String id = q.q("id").trim();
        if (!id.isEmpty()) {
            User u = db.byAny(id);
            if (u == null) throw new Halt(404, "User not found.");
            return u;
        }
        return q.need();
    }

    private static byte[] image(Req q, String key) {
        String s = q.b(key);
        if (s.isEmpty()) return null;
        byte[] b = Img.fromDataUrl(s);
        if (b == null) throw new Halt(400, "The picture could not be read. Try another one.");
        if (b.length > MAX_IMG) throw new Halt(413, "The picture is too large.");
        return b;
    }

    // ---- photos ----

    /** The account named by id, which must be the caller's own. */
    private static User own(Db db, Req q, String id) {
        User u = db.byAny(id);
        if (u == null) throw new Halt(404, "Unknown account.");
        User caller = q.me();
        if (caller != null && caller != u) throw new Halt(403, "You can only change your own pictures.");
        return u;
    }

    private static Object photo(Db db, Req q) throws Exception {
        String id = q.b("id").trim();
        if (!id.matches("[A-Za-z0-9_-]{1,64}")) throw new Halt(400, "Bad photo id.");
        byte[] img = image(q, "photo");
        synchronized (db) {
            if (id.contains("-rcimg")) {
                if (q.me() == null) throw new Halt(401, "Please log in again.");
                if (img == null) db.chatPhotos.remove(id);
                else db.chatPhotos.put(id, img);
                return Res.ok().put("id", id);
            }
            User u = own(db, q, id);
            u.photo = img;
            u.photoVer++;
            db.changed();
            return Res.ok().put("ph", u.photoVer);
        }
    }

    private static Object bg(Db db, Req q) throws Exception {
        User u = own(db, q, q.b("id"));
        byte[] img = image(q, "photo");
        synchronized (db) {
            u.bg = img;
            u.bgVer++;
            return Res.ok().put("bg", u.bgVer);
        }
    }

    private static Object album(Db db, Req q) throws Exception {
        User u = own(db, q, q.b("id"));
        int slot = q.body.optInt("slot", 0);
        if (slot < 1 || slot > 4) throw new Halt(400, "Album slots are 1 to 4.");
        byte[] img = image(q, "photo");
        synchronized (db) {
            u.album[slot] = img;
            u.albumVer[slot]++;
            return Res.ok().put("slot", slot).put("v", u.albumVer[slot]);
        }
    }

    private static Object photoGet(Db db, Req q) {
        String k = key(q, 3);
        synchronized (db) {
            byte[] chat = db.chatPhotos.get(k);
            if (chat != null) return Img.reply(chat);
            User u = db.byAny(k);
            return Img.reply(u == null ? null : u.photo);
        }
    }

    private static Object bgGet(Db db, Req q) {
        synchronized (db) {
            User u = db.byAny(key(q, 3));
            return Img.reply(u == null ? null : u.bg);
        }
    }

    private static Object albumGet(Db db, Req q) {
        if (q.seg.length < 5) return Res.err(404, "no image");
        int slot;
        try {
            slot = Integer.parseInt(key(q, 4));
        } catch (NumberFormatException e) {
            return Res.err(404, "no image");
        }
        synchronized (db) {
            User u = db.byAny(q.seg[3]);
            return Img.reply(u == null || slot < 1 || slot > 4 ? null : u.album[slot]);
        }
    }

    private static Object roomPhotoGet(Db db, Req q) {
        synchronized (db) {
            Room rm = db.rooms.get(key(q, 3));
            return Img.reply(rm == null ? null : rm.photo);
        }
    }

    // ---- the profile card and search ----

    private static Object user(Db db, Req q) throws Exception {
        String k = q.seg.length > 2 ? q.seg[2] : "";
        User u = db.byAny(k);
        if (u == null) throw new Halt(404, "This user does not exist.");
        User viewer = q.me();
        JSONObject o = row(db, u, viewer);
        long now = db.now();
        synchronized (db) {
            o.put("id", u.id);
            o.put("sid", u.sid);
            o.put("age", u.age);
            o.put("gender", u.gender);
            o.put("country", u.country);
            o.put("hometown", u.hometown);
            o.put("following", u.following.size());
            o.put("rk", u.room());
            o.put("bg", u.bgVer);
            o.put("entry", u.eq.containsKey("entry") ? u.eq.get("entry") : "");
            if (!u.onlineAt(now) && u.seen > 0) o.put("seen_ago", (now - u.seen) / 1000);
        }
        o.put("posts", posts(db, u));
        o.put("userid", u.uid);
        o.put("inroom", o.optBoolean("in_room"));
        o.put("medals", Levels.of(db).medals(u));
        o.put("family", Family.of(db).brief(u));
        return Res.ok().put("user", o);
    }

    private static Object search(Db db, Req q) throws Exception {
        String s = q.q("q").trim().toLowerCase();
        User viewer = q.me();
        JSONArray out = new JSONArray();
        if (s.isEmpty()) return Res.ok().put("users", out);
        List<User> hits = new ArrayList<>();
        for (User u : db.users()) {
            synchronized (db) {
                if (u.uid.equals(s) || u.sid.equals(s)) hits.add(0, u);
                else if (u.uid.startsWith(s) || u.name.toLowerCase().contains(s)) hits.add(u);
            }
        }
        for (int i = 0; i < hits.size() && i < 50; i++) out.put(row(db, hits.get(i), viewer));
        return Res.ok().put("users", out);
    }

    // ---- follows ----

    private static Object follow(Db db, Req q) throws Exception {
        User me = q.need();
        User t = db.byAny(q.b("target"));
        if (t == null) throw new Halt(404, "User not found.");
        if (t == me) throw new Halt(400, "You cannot follow yourself.");
        boolean on = q.body.optBoolean("on", true);
        synchronized (db) {
            if (on) {
                me.following.add(t.sid);
                t.followers.add(me.sid);
            } else {
                me.following.remove(t.sid);
                t.followers.remove(me.sid);
            }
            db.changed();
            return Res.ok().put("followed", on).put("followers", t.followers.size());
        }
    }

    private static Object followList(Db db, Req q) throws Exception {
        User t = target(db, q);
        User viewer = q.me();
        String kind = q.q("kind");
        JSONArray out = new JSONArray();
        if ("visitors".equals(kind)) return visitRows(db, t, viewer);
        List<String> sids;
        synchronized (db) {
            if ("followers".equals(kind)) sids = new ArrayList<>(t.followers);
            else if ("following".equals(kind)) sids = new ArrayList<>(t.following);
            else throw new Halt(400, "kind must be followers, following or visitors.");
        }
        Collections.reverse(sids); // newest first
        for (String s : sids) {
            User u = db.bySid(s);
            if (u != null) out.put(row(db, u, viewer));
        }
        return Res.ok().put("users", out);
    }

    private static Object followCounts(Db db, Req q) throws Exception {
        User t = target(db, q);
        synchronized (db) {
            return Res.ok().put("followers", t.followers.size()).put("following", t.following.size());
        }
    }

    // ---- visits ----

    private static Object visit(Db db, Req q) throws Exception {
        User me = q.need();
        User t = db.byAny(q.b("target"));
        if (t == null) throw new Halt(404, "User not found.");
        if (t == me) return Res.ok();
        synchronized (db) {
            Map<String, JSONObject> m = db.visits.get(t.sid);
            if (m == null) {
                m = new LinkedHashMap<>();
                db.visits.put(t.sid, m);
            }
            JSONObject v = m.remove(me.sid);
            if (v == null) v = new JSONObject().put("n", 0);
            v.put("n", v.optInt("n") + 1).put("at", db.now() / 1000);
            m.put(me.sid, v); // re-inserted: most recent last
        }
        return Res.ok();
    }

    private static Object visitCount(Db db, Req q) throws Exception {
        User t = target(db, q);
        int n = 0;
        synchronized (db) {
            Map<String, JSONObject> m = db.visits.get(t.sid);
            if (m != null) for (JSONObject v : m.values()) n += v.optInt("n");
        }
        return Res.ok().put("visitors", n);
    }

    private static Object visitList(Db db, Req q) throws Exception {
        return visitRows(db, target(db, q), q.me());
    }

    private static JSONObject visitRows(Db db, User t, User viewer) throws Exception {
        List<Map.Entry<String, JSONObject>> es;
        synchronized (db) {
            Map<String, JSONObject> m = db.visits.get(t.sid);
            es = m == null ? new ArrayList<>() : new ArrayList<>(m.entrySet());
        }
        Collections.reverse(es);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : es) {
            User u = db.bySid(e.getKey());
            if (u == null) continue;
            JSONObject o = row(db, u, viewer);
            o.put("at", e.getValue().optLong("at")).put("n", e.getValue().optInt("n"));
            out.put(o);
        }
        return Res.ok().put("users", out);
    }

    // ---- reports, message permission, official tags, levels ----

    /** The reporter is the caller by any identity the app sends: a report goes out with flag 1, which adds the
     *  game token to the account token, and a user who never opened a game has no game token. */
    private static Object report(Db db, Req q) throws Exception {
        User me = q.need();
        User t = db.byAny(q.b("to"));
        if (t == null) t = db.byAny(q.b("to_uid"));
        if (t == null) throw new Halt(404, "User not found.");
        String reason = q.b("reason").trim();
        if (reason.isEmpty()) throw new Halt(400, "Say what happened.");
        JSONObject o = new JSONObject();
        o.put("id", db.nextId()).put("from", me.sid).put("from_uid", me.uid).put("from_name", me.name)
                .put("to", t.sid).put("to_uid", t.uid).put("to_name", t.name)
                .put("reason", reason.length() > 500 ? reason.substring(0, 500) : reason).put("at", db.now());
        synchronized (db) {
            db.reports.add(o);
        }
        db.sysNote(me.sid, "Thanks for your report about " + t.name + " (ID " + t.uid + "). We will review it.");
        return Res.ok().put("id", o.optLong("id"));
    }

    private static Object msgpermGet(Db db, Req q) throws Exception {
        User u = db.byAny(q.q("u"));
        synchronized (db) {
            return Res.ok().put("p", u == null ? 0 : u.msgPerm);
        }
    }

    private static Object msgpermSet(Db db, Req q) throws Exception {
        User me = q.need();
        String id = q.b("id");
        if (!id.isEmpty() && db.byAny(id) != me) throw new Halt(403, "You can only change your own setting.");
        int p = q.body.optInt("p", -1);
        if (p < 0 || p > 2) throw new Halt(400, "p must be 0, 1 or 2.");
        synchronized (db) {
            me.msgPerm = p;
        }
        return Res.ok().put("p", p);
    }

    private static Object official(Db db) throws Exception {
        JSONObject tags = new JSONObject(), ids = new JSONObject(), rev = new JSONObject();
        JSONArray acc = db.dataArr("officials", "accounts");
        for (int i = 0; i < acc.length(); i++) {
            JSONObject a = acc.optJSONObject(i);
            if (a == null) continue;
            User u = db.byPhone(a.optString("phone"));
            if (u == null) continue;
            // by sid and by the numeric ID, the two keys the app looks people up by (OfficialCtl.tagOf)
            tags.put(u.sid, a.optString("tag", "official")).put(u.uid, a.optString("tag", "official"));
            String cid = a.optString("id", "");
            if (!cid.isEmpty()) {
                ids.put(u.sid, cid).put(u.uid, cid);
                rev.put(u.uid, cid);
            }
        }
        return Res.ok().put("tags", tags).put("ids", ids).put("rev", rev);
    }

    private static Object levels(Db db) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (db) {
            for (User u : db.bySid.values()) {
                int lv = u.lv();
                if (lv <= 0) continue;
                out.put(new JSONObject().put("id", u.sid).put("sh", u.uid).put("uid", u.uid).put("lv", lv));
                if (!u.did.isEmpty()) out.put(new JSONObject().put("id", u.room()).put("lv", lv));
            }
        }
        return Res.ok().put("levels", out);
    }

    // ---- the gift wall ----

    /** Received gifts from the ledger, one entry per gift id with its total count, most given first. */
    private static Object wall(Db db, Req q) throws Exception {
        User u = db.byAny(q.q("id"));
        if (u == null) u = db.byAny(q.q("sh"));
        if (u == null) u = db.byAny(q.q("rid"));
        if (u == null) throw new Halt(404, "User not found.");
        Map<String, Integer> count = new LinkedHashMap<>();
        synchronized (db) {
            for (JSONObject g : db.giftLog) {
                if (!u.sid.equals(g.optString("to"))) continue;
                String id = g.optString("gift");
                if (id.isEmpty()) continue;
                count.put(id, count.getOrDefault(id, 0) + Math.max(1, g.optInt("qty", 1)));
            }
        }
        Map<String, JSONObject> cat = new LinkedHashMap<>();
        try {
            JSONArray gs = db.dataArr("gifts", "gifts");
            for (int i = 0; i < gs.length(); i++) {
                JSONObject g = gs.optJSONObject(i);
                if (g != null) cat.put(g.optString("id"), g);
            }
        } catch (IllegalStateException noCatalogue) {
            // no gift catalogue file: entries carry the gift id only
        }
        List<Map.Entry<String, Integer>> es = new ArrayList<>(count.entrySet());
        es.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray gifts = new JSONArray();
        for (Map.Entry<String, Integer> e : es) {
            JSONObject g = cat.get(e.getKey());
            String name = g == null ? e.getKey() : g.optString("name", e.getKey());
            String img = g == null ? "" : g.optString("img", g.optString("photo", g.optString("icon", "")));
            gifts.put(new JSONObject().put("k", e.getKey()).put("n", name + " x" + e.getValue())
                    .put("u", img).put("e", g == null ? "" : g.optString("emoji", "")));
        }
        JSONArray vehicles = new JSONArray();
        synchronized (db) {
            if (u.eq.containsKey("entry") && !u.eq.get("entry").isEmpty()) vehicles.put(u.eq.get("entry"));
        }
        return Res.ok().put("gifts", gifts).put("vehicles", vehicles);
    }

    // ---- room audience ----

    private static Object audience(Db db, Req q) throws Exception {
        String code = "1".equals(q.q("own")) ? Rooms.codeOf(db, q.q("id")) : q.q("room");
        int offset = (int) Math.max(0, q.qLong("offset", 0));
        int limit = (int) Math.max(1, Math.min(200, q.qLong("limit", 50)));
        JSONArray all = Voice.roster(db, code);
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.length() && page.length() < limit; i++) page.put(all.get(i));
        return Res.ok().put("listeners", all.length()).put("members", page);
    }
}
