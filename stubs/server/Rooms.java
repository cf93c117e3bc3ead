/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Rooms: Home and room settings. The Home room list is built from the rooms owners have open (room
 * heartbeat, owner presence or voice token) with their live member counts; banners come from
 * stubs/server/data/banners.json (their pictures are drawn here, one solid rectangle in each banner's first colour);
 * the Home cards and rankings are computed from the gift ledger (Db.giftLog), the Club card from this
 * week's family ranking; the support room 101's name and photo come from data/support101.json. Owners set the room's
 * PIN lock (guests check it, with a lockout after repeated wrong PINs), seat count, moderation state,
 * name and photo, and can remove people (kicks). Room membership (rs/join, rs/leave, rs/joined), visits
 * and the room profile totals are flag-1 (game token) calls.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Rooms {
    private Rooms() { }

    /** Day, week and month boundaries follow the app's clock zone (SigninData uses Asia/Kolkata). */
    static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    static final int PIN_TRIES = 5;
    static final long PIN_LOCKOUT = 5 * 60_000L;
    static final long KICK_MS = 3 * 3600_000L;
    private static final Map<String, byte[]> BANNER_PNG = new HashMap<>();

    static void routes(Router r, Db db) {
        r.get("/api/rooms", q -> list(db, q));
        r.get("/api/banners", q -> banners(db));
        r.prefix("GET", "/api/banners/img/", q -> bannerImg(db, q));
        r.get("/api/home/cards", q -> cards(db));
        r.get("/api/home/rank", q -> rank(db, q));
        r.get("/api/home/cprank", q -> cpRank(db));
        r.get("/api/support101/info", q -> support101(db));
        r.get("/api/support101/photo.jpg", q -> support101Photo(db));
        r.get("/api/rooms/lock", q -> lockGet(db, q));
        r.post("/api/rooms/lock", q -> lockSet(db, q));
        r.post("/api/rooms/lock/check", q -> lockCheck(db, q));
        r.get("/api/rooms/config", q -> configGet(db, q));
        r.post("/api/rooms/config", q -> configSet(db, q));
        r.get("/api/rooms/st", q -> stGet(db, q));
        r.post("/api/rooms/st", q -> stSet(db, q));
        r.post("/api/rooms/kick", q -> kick(db, q));
        r.get("/api/rooms/kicks", q -> kicks(db, q));
        r.post("/api/rooms/info", q -> info(db, q));
        r.post("/api/rooms/heartbeat", q -> heartbeat(db, q));
        r.post("/api/rooms/close", q -> close(db, q));
        r.get("/api/rs/joined", q -> joined(db, q));
        r.post("/api/rs/join", q -> join(db, q, true));
        r.post("/api/rs/leave", q -> join(db, q, false));
        r.post("/api/rs/visit", q -> visit(db, q));
        r.get("/api/rs/profile", q -> profile(db, q));
    }

    // ---- codes and ownership ----

    /** The room code for a room-account id, a room code, or a user's sid (-> that user's own room). */
    static String codeOf(Db db, String idOrCode) {
        String s = idOrCode == null ? "" : idOrCode.trim();
        if (s.isEmpty()) return "";
        if (s.matches("^u-[0-9a-f]{16}$")) return s;
        User u = db.bySid(s);
        if (u != null && !u.did.isEmpty()) return u.room();
        return User.roomCode(s);
    }

    /** The room the caller owns, named by body/query "id" (room-account id or sid); 403 when the
     *  signed-in caller's own room is a different one. */
    private static Room owned(Db db, Req q) {
        String id = q.arg("id");
        if (id.isEmpty()) throw new Halt(400, "Missing room id.");
        String code = codeOf(db, id);
        User me = q.me();
        if (me != null && !me.did.isEmpty() && !code.equals(me.room()) && !id.equals(me.sid))
            throw new Halt(403, "This is not your room.");
        Room rm = db.room(code);
        synchronized (db) {
            if (rm.isOwner(id)) rm.ownerDid = id;
            if (me != null && rm.ownerSid.isEmpty()) rm.ownerSid = me.sid;
        }
        return rm;
    }

    private static User owner(Db db, Room rm) {
        User u = rm.ownerSid.isEmpty() ? null : db.bySid(rm.ownerSid);
        return u != null ? u : db.byRoom(rm.code);
    }

    /** One room as the Home list shows it. */
    static JSONObject roomJson(Db db, Room rm, User viewer) throws Exception {
        long now = db.now();
        User o = owner(db, rm);
        JSONObject j = new JSONObject();
        synchronized (db) {
            rm.prune(now);
            j.put("id", rm.code).put("room", rm.code).put("name", Profile.roomName(db, rm))
                    .put("emoji", rm.emoji.isEmpty() ? (o == null ? "🙂" : o.emoji) : rm.emoji)
                    .put("count", rm.members.size()).put("main", false)
                    .put("mine", viewer != null && o == viewer).put("locked", !rm.pin.isEmpty())
                    .put("off", !rm.live(now)).put("rph", rm.photoVer).put("seats", rm.seats)
                    .put("ann", "").put("official_support", "101".equals(rm.code) ? 1 : 0);
            if (o != null) {
                j.put("uid", o.uid).put("hid", o.sid).put("ph", o.photoVer).put("lv", o.lv()).put("cc", o.country);
            } else {
                j.put("uid", "").put("lv", 0).put("cc", "");
            }
        }
        return j;
    }

    // ---- Home ----

    private static Object list(Db db, Req q) throws Exception {
        User viewer = q.me();
        long now = db.now();
        List<Room> live = new ArrayList<>();
        synchronized (db) {
            for (Room rm : db.rooms.values()) {
                rm.prune(now);
                if (rm.ownerless() ? !rm.members.isEmpty() : rm.live(now)) live.add(rm);
            }
            live.sort((a, b) -> a.members.size() != b.members.size()
                    ? b.members.size() - a.members.size() : Long.compare(b.beat, a.beat));
        }
        JSONArray out = new JSONArray();
        for (Room rm : live) out.put(roomJson(db, rm, viewer));
        return Res.ok().put("rooms", out);
    }

    private static Object banners(Db db) throws Exception {
        JSONArray src = db.dataArr("banners", "banners");
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject b = src.optJSONObject(i);
            if (b == null || b.optString("id").isEmpty()) continue;
            out.put(new JSONObject().put("img", "/api/banners/img/" + b.optString("id") + ".png")
                    .put("target", b.optString("target", "none")));
        }
        return Res.ok().put("banners", out);
    }

    /** The banner's picture: one solid rectangle in its first colour. */
    private static Object bannerImg(Db db, Req q) throws Exception {
        String id = Profile.key(q, 3);
        synchronized (BANNER_PNG) {
            byte[] png = BANNER_PNG.get(id);
            if (png != null) return Res.bytes(png, "image/png");
        }
        JSONArray src = db.dataArr("banners", "banners");
        JSONObject b = null;
        for (int i = 0; i < src.length(); i++) {
            JSONObject x = src.optJSONObject(i);
            if (x != null && id.equals(x.optString("id"))) b = x;
        }
        if (b == null) return Res.err(404, "no banner");
        System.setProperty("java.awt.headless", "true");
        int w = 960, h = 320;
        // A plain placeholder: one solid rect in the banner's own colour.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        JSONArray c = b.optJSONArray("c");
        g.setColor(Color.decode(c == null ? "#6A5CFF" : c.optString(0, "#6A5CFF")));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(im, "png", bo);
        byte[] png = bo.toByteArray();
        synchronized (BANNER_PNG) {
            BANNER_PNG.put(id, png);
        }
        return Res.bytes(png, "image/png");
    }

    /** Start of the day / week (Monday) / month, in ms. */
    static long periodStart(long now, String p) {
        ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now), ZONE).toLocalDate().atStartOfDay(ZONE);
        if (p.startsWith("week")) t = t.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        else if (p.startsWith("month")) t = t.withDayOfMonth(1);
        return t.toInstant().toEpochMilli();
    }

    /** Gift senders since `since`, by coins sent, highest first: {uid, name, score, by, emoji}. */
    static JSONArray senders(Db db, long since, int max) throws Exception {
        Map<String, Long> sum = new LinkedHashMap<>();
        synchronized (db) {
            for (JSONObject g : db.giftLog) {
                if (g.optLong("at") < since) continue;
                sum.merge(g.optString("from"), g.optLong("coins"), Long::sum);
            }
        }
        List<Map.Entry<String, Long>> es = new ArrayList<>(sum.entrySet());
        es.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Long> e : es) {
            User u = db.bySid(e.getKey());
            if (u == null || e.getValue() <= 0) continue;
            out.put(new JSONObject().put("uid", u.uid).put("name", u.name).put("emoji", u.emoji)
                    .put("by", u.sid).put("score", e.getValue()).put("lv", u.lv()));
            if (out.length() >= max) break;
        }
        return out;
    }

    /** The CP couples (from the Cp area) by their CP EXP, highest first, at most max. */
    static JSONArray pairs(Db db, int max) throws Exception {
        JSONArray all = Cp.of(db).pairs();
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length() && out.length() < max; i++) out.put(all.getJSONObject(i));
        return out;
    }

    private static Object rank(Db db, Req q) throws Exception {
        String p = q.q("p");
        if (!p.equals("day") && !p.equals("week") && !p.equals("month")) p = "day";
        return Res.ok().put("p", p).put("list", senders(db, periodStart(db.now(), p), 50));
    }

    private static Object cpRank(Db db) throws Exception {
        return Res.ok().put("list", pairs(db, 50));
    }

    private static Object cards(Db db) throws Exception {
        JSONObject o = Res.ok();
        JSONArray top = senders(db, periodStart(db.now(), "week"), 3);
        JSONArray rank = new JSONArray();
        for (int i = 0; i < top.length(); i++) rank.put(new JSONObject().put("uid", top.getJSONObject(i).optString("uid")));
        o.put("rank", rank);
        JSONArray fams;
        synchronized (db) {
            fams = Family.of(db).rank(false).getJSONArray("list");
        }
        if (fams.length() > 0) {
            JSONObject f = fams.getJSONObject(0);
            o.put("club", new JSONObject().put("fid", f.optString("id")).put("name", f.optString("name"))
                    .put("photo", f.optString("photo")).put("members", f.optJSONArray("top_members")));
        }
        JSONArray cp = pairs(db, 1);
        if (cp.length() > 0) {
            JSONObject p = cp.getJSONObject(0);
            o.put("cp", new JSONObject().put("a", new JSONObject().put("uid", p.getJSONObject("a").optString("uid")))
                    .put("b", new JSONObject().put("uid", p.getJSONObject("b").optString("uid"))));
        }
        return o;
    }

    /** The official support room's look: its name and photo from data/support101.json. */
    private static Object support101(Db db) throws Exception {
        return Res.ok().put("name", db.data("support101").optString("name", "")).put("photo", "/api/support101/photo.jpg");
    }

    /** The support room's photo: a plain placeholder, one solid square in its first colour. */
    private static Object support101Photo(Db db) throws Exception {
        JSONArray c = db.data("support101").optJSONArray("c");
        System.setProperty("java.awt.headless", "true");
        int w = 256;
        BufferedImage im = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.decode(c == null ? "#2F7BFF" : c.optString(0, "#2F7BFF")));
        g.fillRect(0, 0, w, w);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", bo);
        return Res.bytes(bo.toByteArray(), "image/jpeg");
    }

    // ---- lock ----

    private static Object lockGet(Db db, Req q) throws Exception {
        String room = q.q("room");
        Room rm;
        if (!room.isEmpty()) {
            synchronized (db) {
                rm = db.rooms.get(room);
            }
        } else {
            rm = owned(db, q);
        }
        synchronized (db) {
            return Res.ok().put("locked", rm != null && !rm.pin.isEmpty());
        }
    }

    private static Object lockSet(Db db, Req q) throws Exception {
        Room rm = owned(db, q);
        String pw = q.b("pw").trim();
        if (!pw.isEmpty() && !pw.matches("\\d{4}")) throw new Halt(400, "The password must be 4 digits.");
        synchronized (db) {
            rm.pin = pw;
            rm.pinFails.clear();
            rm.pinLockUntil.clear();
            return Res.ok().put("locked", !pw.isEmpty());
        }
    }

    private static Object lockCheck(Db db, Req q) throws Exception {
        String code = q.b("room");
        User me = q.me();
        String who = me != null ? me.sid : q.header("X-Sid");
        long now = db.now();
        synchronized (db) {
            Room rm = db.rooms.get(code);
            if (rm == null || rm.pin.isEmpty()) return Res.ok();
            Long until = rm.pinLockUntil.get(who);
            if (until != null && until > now)
                throw new Halt(429, "Too many wrong passwords. Try again in " + ((until - now) / 60_000 + 1) + " min.");
            if (rm.pin.equals(q.b("pw").trim())) {
                rm.pinFails.remove(who);
                return Res.ok();
            }
            int[] f = rm.pinFails.computeIfAbsent(who, k -> new int[1]);
            if (++f[0] >= PIN_TRIES) {
                f[0] = 0;
                rm.pinLockUntil.put(who, now + PIN_LOCKOUT);
                throw new Halt(429, "Too many wrong passwords. Try again in " + PIN_LOCKOUT / 60_000 + " min.");
            }
            throw new Halt(403, "Wrong password.");
        }
    }

    // ---- seats config and moderation state ----

    private static Object configGet(Db db, Req q) throws Exception {
        synchronized (db) {
            Room rm = db.rooms.get(q.q("room"));
            return Res.ok().put("seats", rm == null ? 8 : rm.seats);
        }
    }

    private static Object configSet(Db db, Req q) throws Exception {
        Room rm = owned(db, q);
        int n = q.body.optInt("seats", 0);
        if (n != 8 && n != 12 && n != 16) throw new Halt(400, "A room has 8, 12 or 16 mics.");
        synchronized (db) {
            rm.seats = n;
            return Res.ok().put("seats", n);
        }
    }

    private static Object stGet(Db db, Req q) throws Exception {
        synchronized (db) {
            Room rm = db.rooms.get(q.q("room"));
            JSONObject o = Res.ok();
            JSONObject st = rm == null ? new Room(q.q("room")).st : rm.st;
            for (String k : new String[]{"ps", "lk", "adm", "ban", "mute", "cp", "mp"}) o.put(k, st.opt(k));
            return o;
        }
    }

    private static Object stSet(Db db, Req q) throws Exception {
        Room rm = owned(db, q);
        JSONObject b = q.body;
        if (b.has("lk") && !b.optString("lk").matches("^(\\d{1,2}(,\\d{1,2})*)?$"))
            throw new Halt(400, "lk is a list of seat numbers.");
        if (b.has("cp") && (b.optInt("cp", -1) < 0 || b.optInt("cp", -1) > 2)) throw new Halt(400, "cp is 0, 1 or 2.");
        if (b.has("mp") && (b.optInt("mp", -1) < 0 || b.optInt("mp", -1) > 1)) throw new Halt(400, "mp is 0 or 1.");
        if (b.has("ps") && (b.optInt("ps", -1) < 0 || b.optInt("ps", -1) > 1)) throw new Halt(400, "ps is 0 or 1.");
        synchronized (db) {
            for (String k : new String[]{"lk", "adm", "ban", "mute"}) if (b.has(k)) rm.st.put(k, b.optString(k));
            for (String k : new String[]{"ps", "cp", "mp"}) if (b.has(k)) rm.st.put(k, b.optInt(k));
            JSONObject o = Res.ok();
            for (String k : new String[]{"ps", "lk", "adm", "ban", "mute", "cp", "mp"}) o.put(k, rm.st.opt(k));
            return o;
        }
    }

    // ---- kicks ----

    /** The keys a user can be named by in moderation lists: sid, uid, device id and member id. */
    static String[] keys(User u, String did) {
        String d = did != null && !did.isEmpty() ? did : (u == null ? "" : u.did);
        return new String[]{u == null ? "" : u.sid, u == null ? "" : u.uid, d, d.isEmpty() ? "" : User.roomCode(d)};
    }

    static boolean listed(String csv, String[] keys) {
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            for (String k : keys) if (s.equals(k)) return true;
        }
        return false;
    }

    private static Object kick(Db db, Req q) throws Exception {
        User me = q.need();
        String room = q.b("room").trim();
        String code = room.isEmpty() ? me.room() : room;
        if (code.isEmpty()) throw new Halt(400, "No room.");
        String key = q.b("key").trim();
        if (key.isEmpty()) throw new Halt(400, "Who should be removed?");
        long now = db.now();
        synchronized (db) {
            Room rm = db.room(code);
            boolean isOwner = code.equals(me.room());
            if (!isOwner && !listed(rm.st.optString("adm"), keys(me, null)))
                throw new Halt(403, "Only the room owner or an admin can remove people.");
            Room.Member target = null;
            for (Room.Member m : rm.members.values())
                if (key.equals(m.did) || key.equals(m.id) || (!m.sid.isEmpty() && key.equals(m.sid))) target = m;
            User tu = target != null && !target.sid.isEmpty() ? db.bySid(target.sid) : db.byAny(key);
            if (target == null && tu != null) target = rm.members.get(tu.did);
            String tdid = target != null ? target.did : (tu == null ? "" : tu.did);
            if (rm.isOwner(tdid)) throw new Halt(403, "The room owner cannot be removed.");
            JSONObject k = new JSONObject().put("k", key).put("n", q.b("name").isEmpty() ? (tu == null ? "User" : tu.name) : q.b("name"))
                    .put("uid", tu == null ? "" : tu.uid).put("pub", tu == null ? "" : tu.sid)
                    .put("by_role", q.b("by_role").isEmpty() ? (isOwner ? "host" : "admin") : q.b("by_role"))
                    .put("by_name", q.b("by_name").isEmpty() ? me.name : q.b("by_name"))
                    .put("by_id", q.b("by_id").isEmpty() ? me.uid : q.b("by_id"))
                    .put("t", now).put("until", now + KICK_MS);
            // also cover the person's other keys, so a new presence under any of them is refused
            if (!tdid.isEmpty()) k.put("did", tdid);
            rm.kicks.add(0, k);
            for (String other : keys(tu, tdid)) {
                if (other.isEmpty() || other.equals(key)) continue;
                rm.kicks.add(new JSONObject(k.toString()).put("k", other).put("alias", true));
            }
            if (target != null) rm.members.remove(target.did);
            db.changed();
            return Res.ok().put("kick", k);
        }
    }

    private static Object kicks(Db db, Req q) throws Exception {
        String code = codeOf(db, q.q("id"));
        long now = db.now();
        JSONArray out = new JSONArray();
        synchronized (db) {
            Room rm = db.rooms.get(code);
            if (rm != null) for (JSONObject k : rm.kicks)
                if (!k.optBoolean("alias") && k.optLong("until") > now) out.put(k);
        }
        return Res.ok().put("kicks", out);
    }

    // ---- room card, heartbeat, close ----

    private static Object info(Db db, Req q) throws Exception {
        Room rm = owned(db, q);
        String name = q.b("name").trim();
        if (name.length() > 40) throw new Halt(400, "The room name is too long (40 characters at most).");
        byte[] img = null;
        if (!q.b("photo").isEmpty()) {
            img = Img.fromDataUrl(q.b("photo"));
            if (img == null) throw new Halt(400, "The picture could not be read. Try another one.");
            if (img.length > Profile.MAX_IMG) throw new Halt(413, "The picture is too large.");
        }
        synchronized (db) {
            if (!name.isEmpty()) rm.name = name;
            if (img != null) {
                rm.photo = img;
                rm.photoVer++;
            }
            return Res.ok().put("name", rm.name).put("rph", rm.photoVer);
        }
    }

    /** The owner's room is open: every 10 s while it is shown. */
    private static Object heartbeat(Db db, Req q) throws Exception {
        Room rm = owned(db, q);
        synchronized (db) {
            rm.open = true;
            rm.beat = db.now();
            String n = q.b("name").trim();
            if (!n.isEmpty() && n.length() <= 40) rm.name = n;
            String e = q.b("emoji");
            if (!e.isEmpty()) rm.emoji = e.length() > 8 ? e.substring(0, 8) : e;
        }
        return Res.ok();
    }

    /** The owner left: the room goes off the list and every voice socket in it closes (4003). */
    private static Object close(Db db, Req q) throws Exception {
        Room rm = owned(db, q);
        synchronized (db) {
            rm.open = false;
            rm.members.clear();
            db.changed();
        }
        Voice.closeRoom(db, rm.code);
        return Res.ok();
    }

    // ---- room membership (flag 1) ----

    private static Object joined(Db db, Req q) throws Exception {
        q.needGame();
        String rid = q.q("rid");
        JSONArray out = new JSONArray();
        synchronized (db) {
            for (Room rm : db.rooms.values()) if (rm.joined.contains(rid)) out.put(rm.code);
        }
        return Res.ok().put("rooms", out);
    }

    private static Object join(Db db, Req q, boolean on) throws Exception {
        User me = q.needGame();
        String code = q.b("room");
        String rid = q.b("rid").isEmpty() ? me.did : q.b("rid");
        if (!code.matches("^u-[0-9a-f]{16}$")) throw new Halt(400, "Only user rooms can be joined.");
        if (rid.isEmpty()) throw new Halt(400, "Missing rid.");
        synchronized (db) {
            Room rm = db.room(code);
            if (rm.isOwner(rid)) throw new Halt(400, "This is your own room.");
            if (on) rm.joined.add(rid);
            else rm.joined.remove(rid);
            return Res.ok().put("joined", on).put("members", rm.joined.size());
        }
    }

    private static Object visit(Db db, Req q) throws Exception {
        User me = q.needGame();
        String code = q.b("room");
        if (code.isEmpty()) throw new Halt(400, "No room.");
        synchronized (db) {
            Room rm = db.room(code);
            rm.visits.add(new JSONObject().put("rid", q.b("rid")).put("by", me.sid).put("at", db.now()));
            while (rm.visits.size() > 500) rm.visits.remove(0);
        }
        return Res.ok();
    }

    /** Room profile totals: coins received in the room (gift ledger) and joined members. */
    private static Object profile(Db db, Req q) throws Exception {
        q.needGame();
        String code = !q.q("room").isEmpty() ? q.q("room") : codeOf(db, q.q("rid"));
        long coins = 0;
        int members;
        synchronized (db) {
            for (JSONObject g : db.giftLog) if (code.equals(g.optString("room"))) coins += g.optLong("coins");
            Room rm = db.rooms.get(code);
            members = rm == null ? 0 : rm.joined.size();
        }
        return Res.ok().put("coins", coins).put("members", members).put("room", code);
    }
}
