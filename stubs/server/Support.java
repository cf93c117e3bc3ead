/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Support: the support queue of the official support room "101" (NSupport101Bar on the app side; the
 * room's name and photo, /api/support101/info, are Home's). A guest joins the waiting queue (or leaves
 * it); an Official or V-Official (the tags of data/officials.json, as /api/official/tags hands them
 * out) accepts a queued guest to a guest seat 5..8, which makes a turn, ends a turn (done), takes a person's turn or place
 * away (kick) or keeps a person out of the room (ban: a kick record on room 101, three hours for "kick",
 * for good for "block"). The app names itself by its sid: "id" for the guest, "by" for the Official.
 * Presence in room 101 asks seatOk before a seat is taken: Officials may sit on seats 1..8, a guest
 * only on the seat of their own turn (a guest whose turn ended leaves the seat on the app's side).
 */
package server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Support {
    private Support() { }

    static final String ROOM = "101";
    static final int FIRST_SEAT = 5, LAST_SEAT = 8;

    static void routes(Router r, Db db) {
        r.get("/api/support101/queue", q -> queue(db));
        r.post("/api/support101/join", q -> join(db, q));
        r.post("/api/support101/leave", q -> leave(db, q));
        r.post("/api/support101/accept", q -> accept(db, q));
        r.post("/api/support101/done", q -> done(db, q));
        r.post("/api/support101/kick", q -> kick(db, q));
        r.post("/api/support101/ban", q -> ban(db, q));
    }

    /** "official", "vofficial" or "" for a user, from data/officials.json. */
    static String tag(Db db, User u) {
        if (u == null) return "";
        JSONArray acc = db.dataArr("officials", "accounts");
        for (int i = 0; i < acc.length(); i++) {
            JSONObject a = acc.optJSONObject(i);
            if (a != null && a.optString("phone").equals(u.phone)) return a.optString("tag", "official");
        }
        return "";
    }

    /** Whether the user with this sid may hold seat k of room 101. */
    static boolean seatOk(Db db, String sid, int k) {
        User u = db.bySid(sid);
        if (!tag(db, u).isEmpty()) return k >= 1 && k <= 8;
        JSONObject t = find(db.room(ROOM).turns, sid);
        return t != null && t.optInt("seat") == k;
    }

    private static JSONObject find(List<JSONObject> l, String id) {
        for (JSONObject o : l) if (o.optString("id").equals(id)) return o;
        return null;
    }

    private static User person(Db db, Req q, String key) {
        User u = db.bySid(q.b(key).trim());
        if (u == null) throw new Halt(401, "Please log in again.");
        return u;
    }

    private static User official(Db db, Req q) {
        User u = person(db, q, "by");
        if (tag(db, u).isEmpty()) {
            Admin.of(db).refused(q);
            throw new Halt(403, "Only Officials can manage the support queue");
        }
        return u;
    }

    private static Object queue(Db db) throws Exception {
        synchronized (db) {
            Room rm = db.room(ROOM);
            return Res.ok().put("queue", new JSONArray(rm.queue.toString())).put("turns", new JSONArray(rm.turns.toString()));
        }
    }

    private static Object join(Db db, Req q) throws Exception {
        User u = person(db, q, "id");
        synchronized (db) {
            List<JSONObject> queue = db.room(ROOM).queue;
            if (find(db.room(ROOM).turns, u.sid) != null) throw new Halt(409, "It is already your turn.");
            if (find(queue, u.sid) == null) {
                String nm = q.b("name").trim();
                queue.add(new JSONObject().put("id", u.sid).put("uid", u.uid)
                        .put("name", nm.isEmpty() ? u.name : nm)
                        .put("emoji", q.b("emoji").isEmpty() ? u.emoji : q.b("emoji"))
                        .put("at", db.now() / 1000));
            }
            return Res.ok().put("place", queue.indexOf(find(queue, u.sid)) + 1);
        }
    }

    /** A guest leaves the queue; an Official may take anyone out of it. */
    private static Object leave(Db db, Req q) throws Exception {
        String id = q.b("id").trim();
        if (!q.b("by").isEmpty()) official(db, q);
        else person(db, q, "id");
        synchronized (db) {
            List<JSONObject> queue = db.room(ROOM).queue;
            queue.remove(find(queue, id));
            return Res.ok();
        }
    }

    private static Object accept(Db db, Req q) throws Exception {
        User by = official(db, q);
        String id = q.b("id").trim();
        int seat = q.body.optInt("seat", 0);
        if (seat < FIRST_SEAT || seat > LAST_SEAT) throw new Halt(400, "Guests sit on seats 5 to 8.");
        synchronized (db) {
            List<JSONObject> queue = db.room(ROOM).queue, turns = db.room(ROOM).turns;
            JSONObject w = find(queue, id);
            if (w == null) throw new Halt(404, "This person is no longer waiting.");
            for (JSONObject t : turns) if (t.optInt("seat") == seat) throw new Halt(409, "Seat " + seat + " is already given.");
            queue.remove(w);
            turns.add(new JSONObject(w.toString()).put("seat", seat).put("at", db.now() / 1000).put("by", by.sid));
            return Res.ok();
        }
    }

    /** Ends a turn: the guest's own, or anyone's for an Official. */
    private static Object done(Db db, Req q) throws Exception {
        String id = q.b("id").trim();
        User by = person(db, q, "by");
        if (!by.sid.equals(id)) official(db, q);
        synchronized (db) {
            List<JSONObject> turns = db.room(ROOM).turns;
            turns.remove(find(turns, id));
            return Res.ok();
        }
    }

    /** An Official took someone off a seat: their turn and place go. */
    private static Object kick(Db db, Req q) throws Exception {
        official(db, q);
        String key = q.b("uid").trim();
        synchronized (db) {
            List<JSONObject> queue = db.room(ROOM).queue, turns = db.room(ROOM).turns;
            queue.removeIf(o -> key.equals(o.optString("uid")) || key.equals(o.optString("id")));
            turns.removeIf(o -> key.equals(o.optString("uid")) || key.equals(o.optString("id")));
            return Res.ok();
        }
    }

    /** An Official keeps someone out of room 101: a kick record on it (3 h, or for good for "block"). */
    private static Object ban(Db db, Req q) throws Exception {
        User by = official(db, q);
        String key = q.b("key").trim();
        if (key.isEmpty()) throw new Halt(400, "Who should be removed?");
        boolean block = "block".equals(q.b("kind"));
        long now = db.now();
        synchronized (db) {
            Room rm = db.room(ROOM);
            User tu = db.byAny(key);
            JSONObject k = new JSONObject().put("k", key).put("n", q.b("name").isEmpty() ? (tu == null ? "User" : tu.name) : q.b("name"))
                    .put("uid", tu == null ? "" : tu.uid).put("pub", tu == null ? "" : tu.sid)
                    .put("by_role", tag(db, by)).put("by_name", by.name).put("by_id", by.uid)
                    .put("t", now).put("until", block ? Long.MAX_VALUE : now + Rooms.KICK_MS);
            rm.kicks.add(0, k);
            for (String other : Rooms.keys(tu, tu == null ? "" : tu.did)) {
                if (!other.isEmpty() && !other.equals(key)) rm.kicks.add(new JSONObject(k.toString()).put("k", other).put("alias", true));
            }
            if (tu != null) {
                rm.members.remove(tu.did);
                rm.queue.removeIf(o -> tu.sid.equals(o.optString("id")));
                rm.turns.removeIf(o -> tu.sid.equals(o.optString("id")));
            }
            db.changed();
            return Res.ok();
        }
    }
}
