/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Moments: the photo/text feed (MomNew, MomentsData, MomCtl, UserFeed on the app side). A moment keeps
 * its author's sid, text, up to 9 pictures (served at /api/moments/img/<id>/<k>.jpg) and the set of
 * likers; "featured" lists everyone's moments (or one author's with pub=), "following" the caller's own
 * and those of the people the caller follows, newest first. Moment comments (mcomments) are kept with
 * their moment and removed with it.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Moments {
    private Moments() { }

    static final int MAX_TEXT = 2000;
    static final int MAX_IMGS = 9;
    static final int PAGE = 100;

    /** One moment. */
    static final class Moment {
        long id;
        String by;          // author sid
        String text;
        long at;            // seconds
        List<byte[]> imgs = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();   // liker sids
    }

    static void routes(Router r, Db db) {
        r.get("/api/moments", q -> feed(db, q));
        r.post("/api/moments", q -> post(db, q));
        r.prefix("POST", "/api/moments/", q -> action(db, q));
        r.prefix("GET", "/api/moments/img/", q -> img(db, q));
        r.get("/api/mcomments/counts", q -> counts(db, q));
        r.get("/api/mcomments", q -> comments(db, q));
        r.post("/api/mcomments", q -> comment(db, q));
        r.post("/api/mcomments/delete", q -> uncomment(db, q));
    }

    private static int cc(Db db, long id) {
        int n = 0;
        for (JSONObject c : db.mcomments) if (c.optLong("moment") == id) n++;
        return n;
    }

    /** The moment as the feeds show it, seen by viewer (may be null). Call under the Db lock. */
    static JSONObject json(Db db, Moment m, User viewer) throws Exception {
        User a = db.bySid(m.by);
        return new JSONObject().put("id", m.id).put("by", m.by).put("name", a == null ? "" : a.name)
                .put("emoji", a == null ? "🙂" : a.emoji).put("av", "").put("text", m.text)
                .put("imgs", m.imgs.size()).put("at", m.at).put("mine", viewer != null && viewer.sid.equals(m.by))
                .put("followed", viewer != null && viewer.following.contains(m.by))
                .put("liked", viewer != null && m.likes.contains(viewer.sid)).put("likes", m.likes.size())
                .put("cc", cc(db, m.id)).put("lv", a == null ? 0 : a.lv()).put("uid", a == null ? "" : a.uid);
    }

    private static Object feed(Db db, Req q) throws Exception {
        User viewer = q.me();
        String tab = q.q("tab");
        String pub = q.q("pub").trim();
        String author = null;
        if (!pub.isEmpty()) {
            User a = db.byAny(pub);
            if (a == null) return Res.ok().put("moments", new JSONArray());
            author = a.sid;
        }
        if ("following".equals(tab) && viewer == null) throw new Halt(401, "Please log in again.");
        JSONArray out = new JSONArray();
        synchronized (db) {
            List<Moment> all = new ArrayList<>(db.moments.values());
            for (int i = all.size() - 1; i >= 0 && out.length() < PAGE; i--) {
                Moment m = all.get(i);
                if (author != null && !author.equals(m.by)) continue;
                if ("following".equals(tab) && !m.by.equals(viewer.sid) && !viewer.following.contains(m.by)) continue;
                out.put(json(db, m, viewer));
            }
        }
        return Res.ok().put("moments", out);
    }

    private static Object post(Db db, Req q) throws Exception {
        User u = q.me();
        if (u == null) u = db.byAny(q.b("id"));
        if (u == null) throw new Halt(401, "Please log in again.");
        String text = q.b("text").trim();
        JSONArray imgs = q.body.optJSONArray("imgs");
        int n = imgs == null ? 0 : imgs.length();
        if (text.isEmpty() && n == 0) throw new Halt(400, "Write something or add a photo.");
        if (text.length() > MAX_TEXT) throw new Halt(400, "The text is too long (" + MAX_TEXT + " characters at most).");
        if (n > MAX_IMGS) throw new Halt(400, "At most " + MAX_IMGS + " photos.");
        Moment m = new Moment();
        for (int i = 0; i < n; i++) {
            byte[] b = Img.fromDataUrl(imgs.optString(i, ""));
            if (b == null) throw new Halt(400, "Photo " + (i + 1) + " could not be read.");
            if (b.length > Profile.MAX_IMG) throw new Halt(413, "Photo " + (i + 1) + " is too large.");
            m.imgs.add(b);
        }
        synchronized (db) {
            m.id = db.nextId();
            m.by = u.sid;
            m.text = text;
            m.at = db.now() / 1000;
            db.moments.put(m.id, m);
            db.changed();
            return Res.ok().put("id", m.id).put("moment", json(db, m, u));
        }
    }

    private static Moment find(Db db, String id) {
        try {
            Moment m = db.moments.get(Long.parseLong(id));
            if (m != null) return m;
        } catch (NumberFormatException ignored) { }
        throw new Halt(404, "This moment was deleted.");
    }

    /** /api/moments/<id>/like and /api/moments/<id>/delete */
    private static Object action(Db db, Req q) throws Exception {
        if (q.seg.length != 4) throw new Halt(404, "Not found");
        User me = q.need();
        String what = q.seg[3];
        synchronized (db) {
            Moment m = find(db, q.seg[2]);
            if ("like".equals(what)) {
                boolean on = q.body.optBoolean("on", true);
                if (on) m.likes.add(me.sid);
                else m.likes.remove(me.sid);
                return Res.ok().put("liked", on).put("likes", m.likes.size());
            }
            if ("delete".equals(what)) {
                if (!m.by.equals(me.sid)) throw new Halt(403, "You can only delete your own moments.");
                db.moments.remove(m.id);
                db.mcomments.removeIf(c -> c.optLong("moment") == m.id);
                db.notifs.removeIf(x -> String.valueOf(m.id).equals(x.optString("moment")));
                return Res.ok();
            }
        }
        throw new Halt(404, "Not found");
    }

    private static Object img(Db db, Req q) {
        if (q.seg.length != 5) return Res.err(404, "no image");
        synchronized (db) {
            try {
                Moment m = db.moments.get(Long.parseLong(q.seg[3]));
                int k = Integer.parseInt(Profile.key(q, 4));
                return Img.reply(m == null || k < 0 || k >= m.imgs.size() ? null : m.imgs.get(k));
            } catch (NumberFormatException e) {
                return Res.err(404, "no image");
            }
        }
    }

    private static Object counts(Db db, Req q) throws Exception {
        JSONObject counts = new JSONObject();
        String[] ids = q.q("ids").split(",");
        synchronized (db) {
            for (int i = 0; i < ids.length && i < 60; i++) {
                String id = ids[i].trim();
                if (id.isEmpty()) continue;
                try {
                    counts.put(id, cc(db, Long.parseLong(id)));
                } catch (NumberFormatException ignored) { }
            }
        }
        return Res.ok().put("counts", counts);
    }

    private static JSONObject cjson(JSONObject c, User viewer) throws Exception {
        return new JSONObject().put("id", c.optLong("id")).put("name", c.optString("name")).put("at", c.optLong("at"))
                .put("text", c.optString("text")).put("by", c.optString("by"))
                .put("mine", viewer != null && viewer.sid.equals(c.optString("by")));
    }

    private static Object comments(Db db, Req q) throws Exception {
        User viewer = q.me();
        JSONArray out = new JSONArray();
        synchronized (db) {
            Moment m = find(db, q.q("moment"));
            for (JSONObject c : db.mcomments) if (c.optLong("moment") == m.id) out.put(cjson(c, viewer));
        }
        return Res.ok().put("comments", out);
    }

    private static Object comment(Db db, Req q) throws Exception {
        User me = q.need();
        String text = q.b("text").trim();
        if (text.isEmpty()) throw new Halt(400, "Write a comment first.");
        if (text.length() > 300) throw new Halt(400, "Comments are 300 characters at most.");
        synchronized (db) {
            Moment m = find(db, q.b("moment"));
            String nm = q.b("name").trim();
            JSONObject c = new JSONObject().put("id", db.nextId()).put("moment", m.id).put("by", me.sid)
                    .put("name", nm.isEmpty() ? me.name : nm).put("text", text).put("at", db.now() / 1000);
            db.mcomments.add(c);
            return Res.ok().put("comment", cjson(c, me));
        }
    }

    /** The comment's author or the moment's author may delete a comment. */
    private static Object uncomment(Db db, Req q) throws Exception {
        User me = q.need();
        long cid = q.body.optLong("cid", 0);
        synchronized (db) {
            for (JSONObject c : db.mcomments) {
                if (c.optLong("id") != cid) continue;
                Moment m = db.moments.get(c.optLong("moment"));
                if (!me.sid.equals(c.optString("by")) && (m == null || !me.sid.equals(m.by)))
                    throw new Halt(403, "You can only delete your own comments.");
                db.mcomments.remove(c);
                return Res.ok();
            }
        }
        throw new Halt(404, "This comment was deleted.");
    }
}
