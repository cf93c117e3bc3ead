/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Store: avatar frames, room themes and entry effects from data/store.json. Buying takes the price and owns the
 * item for its days (0 = forever; buying an owned item again extends it); items marked "sale":false are only
 * won (sign-in, level, royal and rocket rewards, granted by those areas through grant()). Equipping needs an
 * unexpired item of that type; the room theme is set by the room's owner and read by everyone in the room.
 * Frame pictures are drawn on request (/api/store/img/<id>.png) from the item's two colours.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    private static final Map<Db, Store> ALL = new WeakHashMap<>();

    final Db db;
    /** sid -> {itemId: expiry ms, 0 = forever}. */
    private final Map<String, JSONObject> owned = new HashMap<>();
    /** sid -> {type: itemId}. */
    private final Map<String, JSONObject> equipped = new HashMap<>();
    /** room code -> theme item id. */
    private final Map<String, String> roomTheme = new HashMap<>();

    private Store(Db db) {
        this.db = db;
    }

    static Store of(Db db) {
        synchronized (ALL) {
            Store s = ALL.get(db);
            if (s == null) {
                s = new Store(db);
                ALL.put(db, s);
            }
            return s;
        }
    }

    static void routes(Router r, Db db) {
        Store s = of(db);
        r.get("/api/store", new Op(s, "list"));
        r.post("/api/store/buy", new Op(s, "buy"));
        r.post("/api/store/equip", new Op(s, "equip"));
        r.get("/api/store/room-theme", new Op(s, "theme"));
        r.post("/api/store/room-theme", new Op(s, "setTheme"));
        r.prefix("GET", "/api/store/img/", new Op(s, "img"));
    }

    static final class Op implements Route {
        final Store s;
        final String op;

        Op(Store s, String op) {
            this.s = s;
            this.op = op;
        }

        @Override
        public Object handle(Req q) throws Exception {
            Admin.of(s.db).guard(q);
            switch (op) {
                case "list": return s.list(q);
                case "buy": return s.buy(q);
                case "equip": return s.equip(q);
                case "theme": return s.theme(q);
                case "setTheme": return s.setTheme(q);
                default: return s.img(q);
            }
        }
    }

    /** The store.json items, pictures pointed at this server. */
    JSONArray items() throws Exception {
        JSONArray a = db.dataArr("store", "items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.getJSONObject(i);
            if ("frame".equals(it.optString("type")) && it.optString("img").isEmpty())
                it.put("img", "/api/store/img/" + it.optString("id") + ".png");
        }
        return a;
    }

    JSONObject item(String id) throws Exception {
        JSONArray a = items();
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    /** u's unexpired items {id: expiry ms or 0}. Call with the Db locked. */
    JSONObject owned(User u) throws Exception {
        JSONObject o = owned.get(u.sid);
        if (o == null) {
            o = new JSONObject();
            owned.put(u.sid, o);
        }
        long now = db.now();
        for (String k : Gifts.keys(o)) {
            long exp = o.optLong(k);
            if (exp > 0 && exp <= now) o.remove(k);
        }
        return o;
    }

    /** u's equipped items {type: id}, dropping any that expired. Call with the Db locked. */
    JSONObject equipped(User u) throws Exception {
        JSONObject e = equipped.get(u.sid);
        if (e == null) {
            e = new JSONObject();
            equipped.put(u.sid, e);
        }
        JSONObject own = owned(u);
        for (String k : Gifts.keys(e)) if (!own.has(e.optString(k))) e.remove(k);
        return e;
    }

    /** Gives u an item for days (0 = forever), extending an unexpired one; returns the new expiry. */
    long grant(User u, String id, int days) throws Exception {
        synchronized (db) {
            JSONObject own = owned(u);
            long now = db.now();
            long exp;
            if (days <= 0) exp = 0;
            else if (own.has(id) && own.optLong(id) == 0) exp = 0;
            else exp = Math.max(now, own.optLong(id, now)) + days * 86400000L;
            own.put(id, exp);
            return exp;
        }
    }

    /**
     * GET /api/store?id=<sid> : items, what the caller owns and wears. The app hides won items by id
     * (signin_, royal_, rce_) unless owned; other won items (level and rocket rewards) are listed
     * only to their owners.
     */
    JSONObject list(Req q) throws Exception {
        JSONObject out = new JSONObject().put("ok", true);
        User u = q.me();
        synchronized (db) {
            JSONObject own = u == null ? new JSONObject() : owned(u);
            JSONArray all = items(), shown = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject it = all.getJSONObject(i);
                String id = it.optString("id");
                if (!it.optBoolean("sale", true) && !id.matches("^(signin|royal|rce)_.*") && !own.has(id)) continue;
                shown.put(it);
            }
            out.put("items", shown);
            out.put("owned", own);
            out.put("eq", u == null ? new JSONObject() : equipped(u));
        }
        return out;
    }

    /** POST /api/store/buy {item} */
    JSONObject buy(Req q) throws Exception {
        User u = q.need();
        JSONObject it = item(q.body.optString("item"));
        if (it == null) throw new Halt(404, "This item is not in the store");
        if (!it.optBoolean("sale", true) || it.optLong("price", 0) <= 0)
            throw new Halt(400, "This item cannot be bought. " + it.optString("how", "It is a reward."));
        synchronized (db) {
            Wallet.take(db, u, it.optLong("price"));
            long exp = grant(u, it.optString("id"), it.optInt("days", 0));
            return new JSONObject().put("ok", true).put("diamonds", u.coins).put("exp", exp);
        }
    }

    /** POST /api/store/equip {type, item or ""} */
    JSONObject equip(Req q) throws Exception {
        User u = q.need();
        String type = q.body.optString("type"), id = q.body.optString("item");
        synchronized (db) {
            JSONObject eq = equipped(u);
            if (id.isEmpty()) eq.remove(type);
            else {
                JSONObject it = item(id);
                if (it == null || !it.optString("type").equals(type)) throw new Halt(404, "Unknown item");
                if (!owned(u).has(id)) throw new Halt(403, "You do not own this item");
                eq.put(type, id);
            }
            return new JSONObject().put("ok", true).put("eq", eq);
        }
    }

    /** GET /api/store/room-theme?room=<code> : {theme:{id, name, img, c} or null} */
    JSONObject theme(Req q) throws Exception {
        String room = q.q("room");
        synchronized (db) {
            String id = roomTheme.get(room);
            User owner = db.byRoom(room);
            JSONObject it = id == null ? null : item(id);
            // an owner whose theme expired shows no theme
            if (it != null && (owner == null || !owned(owner).has(id))) it = null;
            JSONObject t = it == null ? null : new JSONObject().put("id", id).put("name", it.optString("name"))
                    .put("img", it.optString("img")).put("c", it.optJSONArray("c") == null ? new JSONArray() : it.optJSONArray("c"));
            return new JSONObject().put("ok", true).put("theme", t == null ? JSONObject.NULL : t);
        }
    }

    /** POST /api/store/room-theme {room, item or ""}: the owner's theme for their room. */
    JSONObject setTheme(Req q) throws Exception {
        User u = q.need();
        String room = q.body.optString("room");
        String id = q.body.optString("item");
        synchronized (db) {
            if (room.isEmpty()) room = u.room();
            if (room.isEmpty() || !room.equals(u.room())) throw new Halt(403, "Only the room owner can set the theme");
            if (id.isEmpty()) {
                roomTheme.remove(room);
                equipped(u).remove("theme");
            } else {
                JSONObject it = item(id);
                if (it == null || !"theme".equals(it.optString("type"))) throw new Halt(404, "Unknown theme");
                if (!owned(u).has(id)) throw new Halt(403, "You do not own this theme");
                roomTheme.put(room, id);
                equipped(u).put("theme", id);
            }
            return new JSONObject().put("ok", true);
        }
    }

    /** GET /api/store/img/<id>.png : a ring in the frame's colours. */
    Object img(Req q) throws Exception {
        String id = q.path.substring("/api/store/img/".length()).replaceAll("\\.png$", "");
        JSONObject it = item(id);
        if (it == null) return Res.err(404, "Not found");
        JSONArray c = it.optJSONArray("c");
        return Res.bytes(ring(c == null ? "#ffd666" : c.optString(0, "#ffd666")), "image/png");
    }

    /** A plain placeholder frame picture: one solid ring in colour c on a transparent 256 px PNG. */
    static byte[] ring(String c) throws Exception {
        int n = 256;
        BufferedImage bi = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.decode(c));
        g.setStroke(new BasicStroke(22f));
        g.drawOval(14, 14, n - 28, n - 28);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bo);
        return bo.toByteArray();
    }
}
