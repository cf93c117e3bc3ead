/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Chat: room chat and room signals (RoomSend, CommentsData, RoomSig, GiftFx on the app side). Lines are
 * posted to /api/comments, stored per room with increasing ids and relayed by polling (after=<id>) or as
 * a server-sent event stream. Control lines ("#@..." signals such as seat locks, kicks and gift banners)
 * are stored and relayed like any other line; `host` is set when the sender's room-account id is the
 * room's owner id, which is what the app trusts host signals by. People on the room's ban list (from
 * /api/rooms/st) cannot post chat text (signals and gift lines still pass, as in the app), and nobody may
 * post more than RATE chat lines in RATE_MS (429, which the app retries). The global banner lane is the
 * room "__gbn__" plus the /api/gb list.
 */
package server;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chat {
    private Chat() { }

    static final int KEEP = 300;       // lines kept per room
    static final int MAX_BODY = 4000;
    static final long KEEPALIVE_MS = 15_000;
    /** At most RATE chat lines per sender in any RATE_MS. */
    static final int RATE = 5;
    static final long RATE_MS = 3_000;

    static void routes(Router r, Db db) {
        Map<String, ArrayDeque<Long>> sent = new HashMap<>();
        r.post("/api/comments", q -> post(db, q, sent));
        r.get("/api/comments", q -> poll(db, q));
        r.get("/api/comments/stream", q -> stream(db, q));
        r.get("/api/gb", q -> gbGet(db, q));
        r.post("/api/gb", q -> gbPost(db, q));
    }

    private static Object post(Db db, Req q, Map<String, ArrayDeque<Long>> sent) throws Exception {
        String room = q.b("room").trim();
        String body = q.b("body").trim();
        String id = q.b("id").trim();
        if (room.isEmpty()) throw new Halt(400, "Not in a room.");
        if (body.isEmpty()) throw new Halt(400, "Write something first.");
        if (body.length() > MAX_BODY) throw new Halt(400, "The message is too long.");
        User u = q.me();
        if (u == null && !id.isEmpty()) u = db.byDid(id);
        JSONObject c = new JSONObject();
        synchronized (db) {
            Room rm = db.rooms.get(room);
            if (rm != null && !body.startsWith("#@") && !body.startsWith("\uD83C\uDF81 sent")
                    && Rooms.listed(rm.st.optString("ban"), Rooms.keys(u, id)))
                throw new Halt(403, "You are banned from chatting in this room");
            if (!body.startsWith("#@") && !body.startsWith("\uD83C\uDF81 sent")) {
                // chat text only; the sender by account, else by device
                ArrayDeque<Long> t = sent.computeIfAbsent(u != null ? u.sid : id, k -> new ArrayDeque<>());
                long now = db.now();
                while (!t.isEmpty() && now - t.peekFirst() >= RATE_MS) t.pollFirst();
                if (t.size() >= RATE) throw new Halt(429, "You are sending messages too fast.");
                t.addLast(now);
            }
            String nm = q.b("name").trim();
            if (nm.isEmpty()) nm = u == null ? "User" : u.name;
            boolean host = room.matches("^u-[0-9a-f]{16}$") && !id.isEmpty() && room.equals(User.roomCode(id));
            c.put("id", db.nextId()).put("room", room).put("name", nm.length() > 40 ? nm.substring(0, 40) : nm)
                    .put("body", body).put("host", host ? 1 : 0).put("did", id).put("at", db.now());
            if (!id.isEmpty()) c.put("mid", User.roomCode(id));
            if (u != null) {
                c.put("userid", u.uid).put("uid", u.uid).put("pid", u.sid).put("by", u.sid).put("pub", u.sid)
                        .put("lv", u.lv()).put("level", u.lv());
            }
            List<JSONObject> l = db.comments.computeIfAbsent(room, k -> new ArrayList<>());
            l.add(c);
            while (l.size() > KEEP) l.remove(0);
            db.changed();
        }
        return Res.ok().put("comment", c);
    }

    /** Lines of the room with id > after (the newest 100 when after is 0). */
    static JSONArray after(Db db, String room, long after) {
        JSONArray out = new JSONArray();
        synchronized (db) {
            List<JSONObject> l = db.comments.get(room);
            if (l == null) return out;
            int from = 0;
            if (after <= 0) from = Math.max(0, l.size() - 100);
            for (int i = from; i < l.size(); i++) if (l.get(i).optLong("id") > after) out.put(l.get(i));
        }
        return out;
    }

    private static Object poll(Db db, Req q) throws Exception {
        String room = q.q("room");
        JSONArray cs = after(db, room, q.qLong("after", 0));
        JSONObject o = Res.ok().put("comments", cs);
        User me = q.me();
        if (me != null) {
            synchronized (db) {
                o.put("me", new JSONObject().put("did", me.did).put("rid", me.did).put("id", me.uid).put("lv", me.lv()));
            }
        }
        JSONObject lv = new JSONObject();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (c.has("uid") && c.optInt("lv") > 0) lv.put(c.optString("uid"), c.optInt("lv"));
        }
        return o.put("u", lv);
    }

    /** Server-sent events: {"comments":[...]} with the lines after `after` (as the poll gives them), then
     *  whenever the room has new lines; a comment line every 15 s keeps the connection open. */
    private static Object stream(Db db, Req q) {
        final String room = q.q("room");
        final long start = q.qLong("after", 0);
        return Res.sse(new SseSource() {
            public void stream(OutputStream out) throws Exception {
                long after = start;
                long lastWrite = System.currentTimeMillis();
                while (true) {
                    long ver = db.version();
                    JSONArray cs = Chat.after(db, room, after);
                    if (cs.length() > 0) {
                        after = cs.getJSONObject(cs.length() - 1).optLong("id");
                        write(out, "data: " + new JSONObject().put("comments", cs) + "\n\n");
                        lastWrite = System.currentTimeMillis();
                        continue;
                    }
                    if (System.currentTimeMillis() - lastWrite >= KEEPALIVE_MS) {
                        write(out, ": keep-alive\n\n");
                        lastWrite = System.currentTimeMillis();
                    }
                    db.await(ver, KEEPALIVE_MS);
                }
            }
        });
    }

    static void write(OutputStream out, String s) throws Exception {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---- global banner lane ----

    private static Object gbGet(Db db, Req q) throws Exception {
        long after = q.qLong("after", -1);
        JSONArray items = new JSONArray();
        long last = 0;
        synchronized (db) {
            for (JSONObject g : db.gb) {
                last = Math.max(last, g.optLong("id"));
                if (after >= 0 && g.optLong("id") > after) items.put(g);
            }
        }
        return Res.ok().put("items", items).put("last", last);
    }

    private static Object gbPost(Db db, Req q) throws Exception {
        String body = q.b("body").trim();
        if (!body.startsWith("#@GB|")) throw new Halt(400, "Only gift banners go on this lane.");
        if (body.length() > MAX_BODY) throw new Halt(400, "The banner is too long.");
        synchronized (db) {
            JSONObject g = new JSONObject().put("id", db.nextId()).put("body", body).put("at", db.now());
            db.gb.add(g);
            while (db.gb.size() > 200) db.gb.remove(0);
            db.changed();
            return Res.ok().put("id", g.optLong("id"));
        }
    }
}
