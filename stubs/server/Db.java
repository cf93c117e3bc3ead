/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Db: all server state, in memory. Every method is synchronized on the Db; areas that touch several fields
 * at once lock the Db themselves (synchronized (db) { ... }). Also reads the catalogue files a real backend
 * starts with (stubs/server/data/<name>.json, or the directory in system property standin.data), and
 * carries a change counter that long-poll / SSE readers wait on (changed() / await()).
 * giftLog is the gift ledger: one {from: sid, to: sid, coins, at: ms, room: code, gift: id, qty} per gift
 * sent. The Gifts area appends to it through logGift(); home ranks, the profile gift wall and room
 * contributions read it.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Db {
    final Map<String, User> bySid = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> gameTokens = new HashMap<>();
    private final Map<String, JSONObject> dataCache = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private long seq = 1000;
    private int userSeq = 0;
    private long ver;

    /** The gift ledger: {from: sender sid, to: recipient sid, coins, at: ms, room: room code}. */
    final List<JSONObject> giftLog = new ArrayList<>();

    /** Appends one gift to the ledger: sender and recipient sids, coins spent, room code ("" outside a room),
     *  gift id and quantity. */
    synchronized JSONObject logGift(String from, String to, long coins, String room, String gift, int qty) {
        JSONObject o = new JSONObject();
        try {
            o.put("from", from).put("to", to).put("coins", coins).put("at", now())
                    .put("room", room == null ? "" : room).put("gift", gift == null ? "" : gift).put("qty", qty);
        } catch (org.json.JSONException ignored) { }
        giftLog.add(o);
        return o;
    }

    // ---- state of the account, profile, room, chat, voice, moments and message areas ----
    final Map<String, Room> rooms = new LinkedHashMap<>();                 // code -> room
    final Map<String, List<JSONObject>> comments = new HashMap<>();       // room code -> chat lines
    final List<JSONObject> gb = new ArrayList<>();                        // global banner lines {id, body, at}
    final Map<Long, Moments.Moment> moments = new LinkedHashMap<>();      // id -> moment
    final List<JSONObject> mcomments = new ArrayList<>();                 // {id, moment, by, name, text, at}
    final List<JSONObject> dms = new ArrayList<>();                       // {id, from, to, text, at}
    final List<JSONObject> notifs = new ArrayList<>();                    // {id, kind, to, by, name, ...}
    final Map<String, Map<String, Long>> notifRead = new HashMap<>();     // sid -> kind -> newest read id
    final Map<String, List<JSONObject>> sysFeed = new HashMap<>();        // sid -> [{id, ts, text}]
    final Map<String, Map<String, JSONObject>> visits = new HashMap<>();  // target sid -> visitor sid -> {at, n}
    final List<JSONObject> reports = new ArrayList<>();                   // user reports (/api/report)
    final Map<String, byte[]> chatPhotos = new HashMap<>();               // "<uid>-rcimg<ts>" -> jpeg
    final Map<String, Object[]> tickets = new HashMap<>();                // sign-in ticket -> {User, expiry ms}

    /** The room with this code, created on first use. */
    synchronized Room room(String code) {
        Room r = rooms.get(code);
        if (r == null) {
            r = new Room(code);
            rooms.put(code, r);
        }
        return r;
    }

    /** Adds a message to a user's pinned system thread (/api/sys/feed). */
    synchronized void sysNote(String sid, String text) {
        List<JSONObject> l = sysFeed.get(sid);
        if (l == null) {
            l = new ArrayList<>();
            sysFeed.put(sid, l);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("id", String.valueOf(nextId())).put("ts", now()).put("text", text);
        } catch (org.json.JSONException ignored) { }
        l.add(o);
        while (l.size() > 100) l.remove(0);
        changed();
    }

    /** Base URL of this server, "http://127.0.0.1:<port>" (set by StandIn). */
    volatile String base = "";
    /** ws:// URL of the voice socket (set by StandIn). */
    volatile String wsUrl = "";
    /** The voice signalling socket server (set by StandIn). */
    volatile Voice.Ws voice;

    long now() {
        return System.currentTimeMillis();
    }

    synchronized long nextId() {
        return ++seq;
    }

    /** n random bytes as lowercase hex. */
    synchronized String hex(int nBytes) {
        byte[] b = new byte[nBytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    synchronized int rand(int bound) {
        return rnd.nextInt(bound);
    }

    // ---- users ----

    /** A new account with its id, 6-digit uid and 16-hex sid (= pub). */
    synchronized User addUser(String phone, String pass, String name) {
        User u = new User();
        userSeq++;
        // The app shows and sends its own user id as the numeric display ID, so both are the same.
        u.uid = String.valueOf(100000 + userSeq);
        u.id = u.uid;
        // The public key is derived from the uid the way the app derives a partner's (NUserProf.pubOf).
        u.sid = User.pubOf(u.uid);
        u.phone = phone;
        u.pass = pass;
        u.name = name == null ? "" : name;
        u.created = now();
        bySid.put(u.sid, u);
        return u;
    }

    /** Issues a new 48-hex login token for u (older tokens stay valid). */
    synchronized String issueToken(User u) {
        String t = hex(24);
        tokens.put(t, u);
        u.token = t;
        return t;
    }

    synchronized String issueGameToken(User u) {
        if (!u.gameToken.isEmpty()) gameTokens.remove(u.gameToken);
        String t = hex(24);
        gameTokens.put(t, u);
        u.gameToken = t;
        return t;
    }

    synchronized User byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    synchronized User byGameToken(String token) {
        return token == null || token.isEmpty() ? null : gameTokens.get(token);
    }

    synchronized User bySid(String sid) {
        return sid == null ? null : bySid.get(sid);
    }

    synchronized User byUid(String uid) {
        if (uid == null || uid.isEmpty()) return null;
        for (User u : bySid.values()) if (uid.equals(u.uid)) return u;
        return null;
    }

    synchronized User byId(String id) {
        if (id == null || id.isEmpty()) return null;
        for (User u : bySid.values()) if (id.equals(u.id)) return u;
        return null;
    }

    synchronized User byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (User u : bySid.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    synchronized User byDid(String did) {
        if (did == null || did.isEmpty()) return null;
        for (User u : bySid.values()) if (did.equals(u.did)) return u;
        return null;
    }

    /** The owner of room code u-<16 hex> (= the user whose did hashes to it), or null. */
    synchronized User byRoom(String code) {
        if (code == null || !code.startsWith("u-")) return null;
        for (User u : bySid.values()) if (!u.did.isEmpty() && code.equals(User.roomCode(u.did))) return u;
        return null;
    }

    /** sid/pub, numeric uid, did, room code / member id, internal id, or the app's local "<dev>-<id>" sid. */
    synchronized User byAny(String key) {
        if (key == null) return null;
        key = key.trim();
        if (key.isEmpty()) return null;
        User u = bySid.get(key);
        if (u == null) u = byUid(key);
        if (u == null) u = byDid(key);
        if (u == null) u = byRoom(key);
        if (u == null) u = byId(key);
        if (u == null && key.startsWith("user-")) u = byDid(key.substring(5));
        if (u == null) {
            int dash = key.lastIndexOf('-');
            if (dash > 0) {
                u = byDid(key.substring(0, dash));
                if (u == null) u = byId(key.substring(dash + 1));
            }
        }
        return u;
    }

    synchronized Collection<User> users() {
        return new ArrayList<>(bySid.values());
    }

    // ---- change signal for SSE / long-poll readers ----

    /** Something readers may be waiting for changed (new comment, DM, wallet balance, ...). */
    synchronized void changed() {
        ver++;
        notifyAll();
    }

    synchronized long version() {
        return ver;
    }

    /** Waits up to ms for the version to move past seen; returns the current version. */
    synchronized long await(long seen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (ver == seen) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            wait(left);
        }
        return ver;
    }

    // ---- data files ----

    static File dataDir() {
        String d = System.getProperty("standin.data");
        if (d != null && !d.isEmpty()) return new File(d);
        return new File("stubs/server/data");
    }

    /** stubs/server/data/<name>.json parsed once (leading // comment lines skipped), returned as a copy. */
    synchronized JSONObject data(String name) {
        JSONObject o = dataCache.get(name);
        if (o == null) {
            File f = new File(dataDir(), name + ".json");
            try {
                StringBuilder sb = new StringBuilder();
                for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().startsWith("//")) continue;
                    sb.append(line).append('\n');
                }
                o = new JSONObject(sb.toString());
            } catch (Exception e) {
                throw new IllegalStateException("stand-in data file " + f + ": " + e.getMessage(), e);
            }
            dataCache.put(name, o);
        }
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Convenience: an array member of a data file (empty when absent). */
    JSONArray dataArr(String name, String key) {
        JSONArray a = data(name).optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
