/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Feedback: "Help and feedback". A user submits a category, a message (1 to 1000 characters), a contact and an
 * optional photo; the list of their own feedback shows each one's status ("Pending" until the support team
 * answers; the stand-in has no support desk, so the reply stays empty) and its photo is served at
 * /api/feedback/img/<id>.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Feedback {
    private static final Map<Db, Feedback> ALL = new WeakHashMap<>();

    final Db db;
    /** {id, sid, cat, msg, contact, status, reply, at}, oldest first. */
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<Long, byte[]> imgs = new HashMap<>();

    private Feedback(Db db) {
        this.db = db;
    }

    static Feedback of(Db db) {
        synchronized (ALL) {
            Feedback f = ALL.get(db);
            if (f == null) {
                f = new Feedback(db);
                ALL.put(db, f);
            }
            return f;
        }
    }

    static void routes(Router r, Db db) {
        Feedback f = of(db);
        r.post("/api/feedback/submit", new Op(f, "submit"));
        r.get("/api/feedback/my", new Op(f, "my"));
        r.prefix("GET", "/api/feedback/img/", new Op(f, "img"));
    }

    static final class Op implements Route {
        final Feedback f;
        final String op;

        Op(Feedback f, String op) {
            this.f = f;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(f.db).guard(q);
            switch (op) {
                case "submit": return f.submit(q.need(), q.body);
                case "my": return f.my(q.need());
                default: return f.img(q);
            }
        }
    }

    /** POST /api/feedback/submit {sh, name, cat, msg, contact, img} */
    JSONObject submit(User u, JSONObject b) throws Exception {
        String msg = b.optString("msg", "").trim();
        if (msg.isEmpty()) throw new Halt(400, "Please describe the problem");
        if (msg.length() > 1000) throw new Halt(400, "Please keep it under 1000 characters");
        byte[] img = Img.fromDataUrl(b.optString("img", ""));
        synchronized (db) {
            long id = db.nextId();
            items.add(new JSONObject().put("id", id).put("sid", u.sid).put("cat", b.optString("cat", "Other"))
                    .put("msg", msg).put("contact", b.optString("contact", "")).put("status", "Pending").put("reply", "")
                    .put("at", db.now() / 1000));
            if (img != null) imgs.put(id, img);
            return new JSONObject().put("ok", true).put("id", id);
        }
    }

    /** GET /api/feedback/my : the caller's feedback, newest first. */
    JSONObject my(User u) throws Exception {
        synchronized (db) {
            JSONArray a = new JSONArray();
            for (int i = items.size() - 1; i >= 0; i--) {
                JSONObject o = items.get(i);
                if (!o.optString("sid").equals(u.sid)) continue;
                a.put(new JSONObject().put("id", o.optLong("id")).put("cat", o.optString("cat")).put("status", o.optString("status"))
                        .put("msg", o.optString("msg")).put("has_img", imgs.containsKey(o.optLong("id")))
                        .put("reply", o.optString("reply")).put("at", o.optLong("at")));
            }
            return new JSONObject().put("ok", true).put("list", a);
        }
    }

    /** GET /api/feedback/img/<id> */
    Object img(Req q) {
        long id;
        try {
            id = Long.parseLong(q.path.substring("/api/feedback/img/".length()).replaceAll("\\.jpg$", ""));
        } catch (NumberFormatException e) {
            return Res.err(404, "Not found");
        }
        byte[] b;
        synchronized (db) {
            b = imgs.get(id);
        }
        return Img.reply(b);
    }
}
