/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Acct: accounts and sessions (Account.java on the app side). Sign-up and password login issue a 48-hex
 * login token and return the `user` object; /api/acct/sid binds the device id the app proposes and answers
 * the user's 16-hex sid; /api/acct/me and /api/acct/save read and edit the profile by token (an unknown
 * token is a 401, which logs the app out); /api/me is the 60 s heartbeat that marks the user online;
 * /api/game/join hands out the game token flag-1 requests carry. gcfg hands out the Google client id
 * (data/google.json); gtoken signs in the Google account an ID token names, when the token's audience
 * is that client id, creating the account on first use; the browser page /google answers that browser
 * sign-in is not set up; ticket sign-in accepts one-time tickets issued with issueTicket(). A refused
 * password, ticket or Google token is a 403, since a 401 means a session the server does not know.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class Acct {
    private Acct() { }

    static final long TICKET_MS = 10 * 60_000L;
    static final String NO_GOOGLE = "Google sign-in is not set up on this server.";

    static void routes(Router r, Db db) {
        r.post("/api/acct/signup", q -> signup(db, q));
        r.post("/api/acct/login", q -> login(db, q));
        r.get("/api/acct/gcfg", q -> gcfg(db));
        r.get("/google", q -> Res.of(200, "Google sign-in in the browser is not set up on this server."));
        r.post("/api/acct/gtoken", q -> google(db, q));
        r.post("/api/acct/ticket", q -> ticket(db, q));
        r.post("/api/acct/sid", q -> sid(db, q));
        r.post("/api/acct/me", q -> me(db, q));
        r.post("/api/acct/save", q -> save(db, q));
        r.post("/api/me", q -> beat(db, q));
        r.post("/api/game/join", q -> gameJoin(db, q));
    }

    /** Digits of the phone, or a 400 when it is not 10 to 15 digits. */
    private static String phone(Req q) {
        String p = q.b("phone").replaceAll("\\D", "");
        if (p.length() < 10 || p.length() > 15) throw new Halt(400, "Enter a valid mobile number.");
        return p;
    }

    private static JSONObject loginReply(Db db, User u) throws Exception {
        String t = db.issueToken(u);
        JSONObject o = Res.ok();
        o.put("token", t);
        synchronized (db) {
            o.put("user", u.json());
        }
        return o;
    }

    private static Object signup(Db db, Req q) throws Exception {
        String p = phone(q);
        String pw = q.b("password");
        String name = q.b("name").trim();
        if (name.isEmpty()) throw new Halt(400, "Enter a display name.");
        if (name.length() > 40) throw new Halt(400, "The name is too long (40 characters at most).");
        if (pw.length() < 6) throw new Halt(400, "Password must be at least 6 characters.");
        User u;
        synchronized (db) {
            if (db.byPhone(p) != null) throw new Halt(409, "This number is already registered. Log in instead.");
            u = db.addUser(p, pw, name);
        }
        return loginReply(db, u);
    }

    private static Object login(Db db, Req q) throws Exception {
        String p = phone(q);
        String pw = q.b("password");
        User u = db.byPhone(p);
        if (u == null) throw new Halt(404, "No account with this number. Sign up first.");
        // 403, not 401: a 401 is kept for a session the server does not know (the app logs out on it), and
        // the JDK's HttpURLConnection drops the body of a 401 to a streamed POST, which would lose this text.
        if (!u.pass.equals(pw)) throw new Halt(403, "Wrong password.");
        return loginReply(db, u);
    }

    /** Sign in with Google: the ID token's claims (its base64url middle part) must name this server's client
     *  id as audience, and an e-mail, which stands as the account's login name where a phone account has its
     *  number; the account is made on first use. */
    private static Object google(Db db, Req q) throws Exception {
        JSONObject c = null;
        try {
            String[] parts = q.b("id_token").trim().split("\\.");
            c = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
        String cid = db.data("google").optString("client_id", "");
        String email = c == null ? "" : c.optString("email", "").trim();
        if (email.isEmpty()) throw new Halt(403, "Google sign-in could not be read. Try again.");
        if (cid.isEmpty() || !cid.equals(c.optString("aud"))) throw new Halt(403, "This Google sign-in is for another app.");
        String name = c.optString("name", "").trim();
        User u;
        synchronized (db) {
            u = db.byPhone(email);
            if (u == null) u = db.addUser(email, "", name.isEmpty() ? email : name);
        }
        return loginReply(db, u);
    }

    /** A one-time sign-in ticket for u, valid for 10 minutes (consumed by /api/acct/ticket). */
    static String issueTicket(Db db, User u) {
        String t = db.hex(16);
        synchronized (db) {
            db.tickets.put(t, new Object[]{u, db.now() + TICKET_MS});
        }
        return t;
    }

    private static Object ticket(Db db, Req q) throws Exception {
        String t = q.b("ticket").trim();
        User u = null;
        synchronized (db) {
            Object[] v = db.tickets.remove(t);
            if (v != null && (Long) v[1] > db.now()) u = (User) v[0];
        }
        if (u == null) throw new Halt(403, "This sign-in link has expired. Log in again.");
        return loginReply(db, u);
    }

    private static User byToken(Db db, Req q) {
        User u = db.byToken(q.b("token").trim());
        if (u == null) throw new Halt(401, "Please log in again.");
        return u;
    }

    /** Binds the proposed device id ("<dev>-<user id>": the part before the last "-") and answers the sid. */
    private static Object sid(Db db, Req q) throws Exception {
        User u = byToken(db, q);
        String prop = q.b("sid");
        int dash = prop.lastIndexOf('-');
        String dev = dash > 0 ? prop.substring(0, dash) : "";
        synchronized (db) {
            if (dev.matches("[A-Za-z0-9_-]{8,64}")) {
                for (User o : db.users()) if (o != u && dev.equals(o.did)) o.did = "";
                u.did = dev;
            }
            return Res.ok().put("sid", u.sid);
        }
    }

    private static Object me(Db db, Req q) throws Exception {
        User u = byToken(db, q);
        synchronized (db) {
            return Res.ok().put("user", u.json());
        }
    }

    private static Object save(Db db, Req q) throws Exception {
        User u = byToken(db, q);
        JSONObject p = q.body.optJSONObject("profile");
        if (p == null) throw new Halt(400, "Nothing to save.");
        synchronized (db) {
            String name = p.has("name") ? p.optString("name", "").trim() : u.name;
            if (name.isEmpty()) throw new Halt(400, "Enter a display name.");
            if (name.length() > 40) throw new Halt(400, "The name is too long (40 characters at most).");
            String bday = p.has("birthday") ? p.optString("birthday", "").trim() : u.birthday;
            if (!bday.isEmpty() && !bday.matches("\\d{4}-\\d{2}-\\d{2}"))
                throw new Halt(400, "Birthday must be a date like 2000-01-31.");
            String cc = p.has("country") ? p.optString("country", "").trim() : u.country;
            if (!cc.isEmpty() && !cc.matches("[A-Z]{2}")) throw new Halt(400, "Pick a country from the list.");
            int age = p.has("age") ? p.optInt("age", u.age) : u.age;
            if (age < 0 || age > 120) throw new Halt(400, "Enter a real age.");
            String bio = p.has("bio") ? p.optString("bio", "") : u.bio;
            if (bio.length() > 300) throw new Halt(400, "The bio is too long (300 characters at most).");
            u.name = name;
            u.birthday = bday;
            u.country = cc;
            u.age = age;
            u.bio = bio;
            if (p.has("emoji")) {
                String e = p.optString("emoji", "");
                u.emoji = e.length() > 8 ? e.substring(0, 8) : e;
            }
            if (p.has("gender")) u.gender = p.optString("gender", "");
            if (p.has("hometown")) {
                String h = p.optString("hometown", "");
                u.hometown = h.length() > 60 ? h.substring(0, 60) : h;
            }
            db.changed();
            return Res.ok().put("user", u.json());
        }
    }

    /** Heartbeat: the user is online; keeps the body the app sends (uid, name, ...). */
    private static Object beat(Db db, Req q) throws Exception {
        User u = q.need();
        synchronized (db) {
            u.online = true;
            u.seen = db.now();
            u.beat = q.body;
        }
        return Res.ok().put("seen", u.seen);
    }

    /** The game token for the caller (kept until a new sid replaces the session on the app side). */
    private static Object gameJoin(Db db, Req q) throws Exception {
        User u = q.need();
        String t;
        synchronized (db) {
            t = u.gameToken.isEmpty() ? db.issueGameToken(u) : u.gameToken;
        }
        return Res.ok().put("token", t);
    }

    /** The OAuth client id the app asks Google with (data/google.json). */
    private static Object gcfg(Db db) throws Exception {
        String cid = db.data("google").optString("client_id", "");
        if (cid.isEmpty()) return Res.err(503, NO_GOOGLE);
        return Res.ok().put("client_id", cid);
    }
}
