/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * User: one account. Public mutable fields guarded by the Db lock. id is the internal id (the app's user.id),
 * uid the numeric display ID, sid the 16-hex session id that is also the public key ("by"/"pub") everywhere,
 * did the device id the app last bound (its room code is roomCode(did)). json() is the `user` object the app
 * reads after login and from /api/acct/me.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class User {
    String id;
    String uid;
    String sid;
    String phone, pass, token;
    String gameToken = "";
    String did = "";
    String name = "", emoji = "🙂", bio = "", gender = "", country = "", birthday = "", hometown = "";
    int age;
    long coins;
    long gems;
    long xp;
    byte[] photo, bg;
    byte[][] album = new byte[5][];
    int photoVer, bgVer;
    int[] albumVer = new int[5];
    Set<String> following = new LinkedHashSet<>();
    Set<String> followers = new LinkedHashSet<>();
    boolean online;
    long seen;
    long created;
    int msgPerm;                 // 0 everyone, 1 people they follow, 2 mutual follows (/api/msgperm)
    JSONObject beat = new JSONObject();   // last /api/me heartbeat body
    /** Equipped store items by type ("frame", "theme", "entry") -> item id; shown on profiles and seats. */
    final java.util.Map<String, String> eq = new java.util.HashMap<>();

    /** The `user` object the app reads. */
    JSONObject json() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("uid", uid);
            o.put("sid", sid);
            o.put("by", sid);
            o.put("pub", sid);
            o.put("phone", phone == null ? "" : phone);
            o.put("name", name);
            o.put("emoji", emoji);
            o.put("bio", bio);
            o.put("gender", gender);
            o.put("age", age);
            o.put("country", country);
            o.put("birthday", birthday);
            o.put("hometown", hometown);
            o.put("ph", photoVer);
            o.put("bg", bgVer);
            o.put("rk", did.isEmpty() ? "" : roomCode(did));
            o.put("did", did);
            o.put("created", created);
            o.put("lv", lv());
        } catch (JSONException ignored) { }
        return o;
    }

    /** The level for an EXP balance counted in coins, on the app's curve (LevelData: one visible EXP per
     *  4800 coins, level L needs floor(160 + 1340 (L^2.3 - 1) / (2^2.3 - 1) + .5) visible EXP, max 150). */
    static int level(long xpCoins) {
        long f = Math.max(0L, xpCoins) / 4800L;
        int lv = 0;
        while (lv < 150 && need(lv + 1) <= f) lv++;
        return lv;
    }

    /** Visible EXP needed for level L. */
    static long need(int lv) {
        return (long) Math.floor(160 + 1340 * (Math.pow(lv, 2.3) - 1) / (Math.pow(2, 2.3) - 1) + .5);
    }

    /** Online: a heartbeat (/api/me) in the last 150 s. */
    boolean onlineAt(long now) {
        return online && now - seen < 150_000;
    }

    int lv() {
        return level(xp);
    }

    /** "u-" + the first 8 bytes of SHA-256(did) as lowercase hex. */
    static String roomCode(String did) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest((did == null ? "" : did).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("u-");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** This user's own room code ("" before a device id is bound). */
    String room() {
        return did.isEmpty() ? "" : roomCode(did);
    }

    /** First 8 bytes of SHA-256("moment:" + uid), as 16 lowercase hex digits. */
    static String pubOf(String uid) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(("moment:" + uid).getBytes("UTF-8"));
            StringBuilder h = new StringBuilder();
            for (int i = 0; i < 8; i++) h.append(String.format("%02x", d[i] & 0xff));
            return h.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
