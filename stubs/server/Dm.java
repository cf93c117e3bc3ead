/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Dm: direct messages, notifications, the system thread and the live channel (DmStore, MsgPerm, LiveDm,
 * NotifData, NNotifs, SysChat on the app side). Messages get increasing ids; a send is refused with the
 * text the app shows when the recipient only takes messages from people they follow (msgperm 1) or from
 * mutual follows (msgperm 2). /api/live/dm is a server-sent event stream per account: a wallet frame
 * {"wal","gems","xp","v","uid"} whenever the balance changes and a {"dm":id} frame for each new message.
 * Notifications are created from the app's notification events (like, comment, follow) after checking
 * them against the stored likes, comments and follows.
 */
package server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Dm {
    private Dm() { }

    static final int PAGE = 200;
    static final int MAX_TEXT = 2000;
    static final long KEEPALIVE_MS = 15_000;
    static final long WALLET_CHECK_MS = 2_000;

    static void routes(Router r, Db db) {
        r.get("/api/dm/sync", q -> sync(db, q));
        r.post("/api/dm/send", q -> send(db, q));
        r.get("/api/live/dm", q -> live(db, q));
        r.get("/api/notifs", q -> notifs(db, q));
        r.post("/api/notifs/read", q -> read(db, q));
        r.post("/api/notifs/event", q -> event(db, q));
        r.get("/api/sys/feed", q -> sysFeed(db, q));
    }

    // ---- direct messages ----

    private static Object sync(Db db, Req q) throws Exception {
        User me = q.need();
        long since = q.qLong("since", 0);
        JSONArray out = new JSONArray();
        synchronized (db) {
            for (JSONObject m : db.dms) {
                if (m.optLong("id") <= since) continue;
                if (!me.sid.equals(m.optString("from")) && !me.sid.equals(m.optString("to"))) continue;
                out.put(m);
                if (out.length() >= PAGE) break;
            }
        }
        return Res.ok().put("me", me.sid).put("msgs", out);
    }

    /** Why `to` does not take messages from `from`, or null when it does. */
    static String refusal(User from, User to) {
        boolean theyFollow = to.following.contains(from.sid);
        boolean iFollow = from.following.contains(to.sid);
        if (to.msgPerm == 1 && !theyFollow) return "This user only gets messages from people they follow";
        if (to.msgPerm == 2 && !(theyFollow && iFollow)) return "Only people who follow each other can message this user";
        return null;
    }

    private static Object send(Db db, Req q) throws Exception {
        User me = q.need();
        User to = db.byAny(q.b("to"));
        if (to == null) throw new Halt(404, "This user does not exist.");
        if (to == me) throw new Halt(400, "You cannot message yourself.");
        String text = q.b("text").trim();
        if (text.isEmpty()) throw new Halt(400, "Write a message first.");
        if (text.length() > MAX_TEXT) throw new Halt(400, "The message is too long.");
        synchronized (db) {
            String why = refusal(me, to);
            if (why != null) throw new Halt(403, why);
            JSONObject m = new JSONObject().put("id", db.nextId()).put("from", me.sid).put("to", to.sid)
                    .put("text", text).put("at", db.now());
            db.dms.add(m);
            db.changed();
            return Res.ok().put("id", m.optLong("id")).put("at", m.optLong("at"));
        }
    }

    /** The account's live channel: wallet frames and new-message frames, comment lines as keep-alive. */
    private static Object live(Db db, Req q) {
        User me = db.byToken(q.header("X-Acct-Token").trim());
        if (me == null) me = q.need();
        final User u = me;
        return Res.sse(new SseSource() {
            public void stream(OutputStream out) throws Exception {
                long lastDm = 0;
                synchronized (db) {
                    for (JSONObject m : db.dms) lastDm = Math.max(lastDm, m.optLong("id"));
                }
                long[] wal = null;
                long v = 0;
                long lastWrite = 0;
                while (true) {
                    long ver = db.version();
                    long[] now;
                    List<Long> fresh = new ArrayList<>();
                    synchronized (db) {
                        now = new long[]{u.coins, u.gems, u.xp};
                        for (JSONObject m : db.dms) {
                            long id = m.optLong("id");
                            if (id > lastDm && u.sid.equals(m.optString("to"))) fresh.add(id);
                            lastDm = Math.max(lastDm, id);
                        }
                    }
                    if (wal == null || now[0] != wal[0] || now[1] != wal[1] || now[2] != wal[2]) {
                        wal = now;
                        v = Math.max(v + 1, System.currentTimeMillis());
                        Chat.write(out, "data: " + new JSONObject().put("wal", now[0]).put("gems", now[1])
                                .put("xp", now[2]).put("v", v).put("uid", u.sid) + "\n\n");
                        lastWrite = System.currentTimeMillis();
                    }
                    for (Long id : fresh) {
                        Chat.write(out, "data: " + new JSONObject().put("dm", id) + "\n\n");
                        lastWrite = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastWrite >= KEEPALIVE_MS) {
                        Chat.write(out, ": keep-alive\n\n");
                        lastWrite = System.currentTimeMillis();
                    }
                    // wake on any change, and every 2 s to catch balance changes made without a signal
                    db.await(ver, WALLET_CHECK_MS);
                }
            }
        });
    }

    // ---- notifications ----

    private static Object notifs(Db db, Req q) throws Exception {
        User me = q.need();
        String kind = q.q("kind");
        JSONArray out = new JSONArray();
        long read;
        synchronized (db) {
            Map<String, Long> rd = db.notifRead.get(me.sid);
            read = rd == null || !rd.containsKey(kind) ? 0 : rd.get(kind);
            for (int i = db.notifs.size() - 1; i >= 0 && out.length() < 100; i--) {
                JSONObject n = db.notifs.get(i);
                if (!me.sid.equals(n.optString("to")) || !kind.equals(n.optString("kind"))) continue;
                User by = db.bySid(n.optString("by"));
                JSONObject o = new JSONObject(n.toString());
                o.remove("to");
                if (by != null) o.put("name", by.name).put("emoji", by.emoji).put("uid", by.uid);
                out.put(o);
            }
        }
        return Res.ok().put("items", out).put("read", read);
    }

    private static Object read(Db db, Req q) throws Exception {
        User me = q.need();
        String kind = q.b("kind");
        synchronized (db) {
            long hi = 0;
            for (JSONObject n : db.notifs)
                if (me.sid.equals(n.optString("to")) && kind.equals(n.optString("kind"))) hi = Math.max(hi, n.optLong("id"));
            db.notifRead.computeIfAbsent(me.sid, k -> new HashMap<>()).put(kind, hi);
            return Res.ok().put("read", hi);
        }
    }

    /** The app reports a like, comment or follow it made; the recipient gets a notification item when
     *  the stored state backs it up (turning a like or follow off removes the item). */
    private static Object event(Db db, Req q) throws Exception {
        User me = q.need();
        User to = db.byAny(q.b("to"));
        if (to == null) throw new Halt(404, "This user does not exist.");
        if (to == me) return Res.ok().put("created", false);
        String kind = q.b("kind");
        String moment = q.b("moment");
        boolean on = q.body.optBoolean("on", true);
        synchronized (db) {
            Moments.Moment m = null;
            if (!"follow".equals(kind)) {
                if (!"like".equals(kind) && !"comment".equals(kind)) throw new Halt(400, "Unknown kind.");
                try {
                    m = db.moments.get(Long.parseLong(moment));
                } catch (NumberFormatException ignored) { }
                if (m == null || !m.by.equals(to.sid)) throw new Halt(404, "This moment was deleted.");
            }
            boolean real;
            if ("follow".equals(kind)) real = on && me.following.contains(to.sid);
            else if ("like".equals(kind)) real = on && m.likes.contains(me.sid);
            else {
                real = false;
                for (JSONObject c : db.mcomments)
                    if (c.optLong("moment") == m.id && me.sid.equals(c.optString("by"))) real = true;
            }
            if (!"comment".equals(kind)) {
                // one like / follow item per person (and moment): replace the old one
                db.notifs.removeIf(n -> kind.equals(n.optString("kind")) && to.sid.equals(n.optString("to"))
                        && me.sid.equals(n.optString("by")) && moment.equals(n.optString("moment")));
            }
            if (!real) return Res.ok().put("created", false);
            JSONObject n = new JSONObject().put("id", db.nextId()).put("kind", kind).put("to", to.sid)
                    .put("by", me.sid).put("name", me.name).put("emoji", me.emoji).put("av", "")
                    .put("text", "comment".equals(kind) ? q.b("text") : "").put("moment", moment)
                    .put("imgs", m == null ? 0 : m.imgs.size()).put("at", db.now() / 1000);
            db.notifs.add(n);
            while (db.notifs.size() > 5000) db.notifs.remove(0);
            db.changed();
            return Res.ok().put("created", true).put("id", n.optLong("id"));
        }
    }

    // ---- system thread ----

    private static Object sysFeed(Db db, Req q) throws Exception {
        User me = db.bySid(q.q("id"));
        if (me == null) me = db.byUid(q.q("sh"));
        if (me == null) me = q.me();
        if (me == null) throw new Halt(401, "Please log in again.");
        JSONArray out = new JSONArray();
        synchronized (db) {
            List<JSONObject> l = db.sysFeed.get(me.sid);
            if (l != null) for (JSONObject m : l) out.put(m);
        }
        return Res.ok().put("msgs", out);
    }
}
