/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Room: the server-side state of one voice room, keyed by its code ("u-" + 16 hex of SHA-256 of the
 * owner's device id, or a plain code such as "101"). It holds what the owner set (name, photo, PIN lock,
 * seat count, moderation lists from /api/rooms/st, kicks), whether the owner has the room open, the live
 * presence roster (Member, one per device id, refreshed by /api/rooms/presence) and the room-membership
 * and visit records, and for the support room 101 its queue and turns. Guarded by the Db lock.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class Room {
    /** A roster entry disappears when its device has not posted presence for this long. */
    static final long MEMBER_TTL = 10_000;
    /** An open room whose owner stopped sending heartbeats/presence is taken off the list after this. */
    static final long OWNER_TTL = 45_000;

    final String code;
    String ownerDid = "";          // the room-account id that hashes to code
    String ownerSid = "";          // the owner's account, when known
    String name = "", emoji = "";
    boolean open;                  // owner has the room open (heartbeat / presence / token), false after close
    long beat;                     // last owner sign of life, ms
    String pin = "";               // 4-digit lock, "" = unlocked
    int seats = 8;                 // 8, 12 or 16
    byte[] photo;
    int photoVer;
    /** /api/rooms/st: ps (partner seat 0/1), lk (locked seats csv), adm, ban, mute (csv), cp, mp. */
    final JSONObject st = new JSONObject();
    final List<JSONObject> kicks = new ArrayList<>();       // {k, n, uid, pub, by_role, by_name, t, until}
    final Set<String> joined = new LinkedHashSet<>();       // room-account ids (rid) of joined members
    final List<JSONObject> visits = new ArrayList<>();      // {rid, by, at}
    final Map<String, Member> members = new LinkedHashMap<>(); // did -> member
    /** Room 101 only (Support): waiting guests {id, uid, name, emoji, at} and turns {.., seat, by}. */
    final List<JSONObject> queue = new ArrayList<>(), turns = new ArrayList<>();
    final Map<String, int[]> pinFails = new LinkedHashMap<>(); // caller -> {fails}
    final Map<String, Long> pinLockUntil = new LinkedHashMap<>();

    Room(String code) {
        this.code = code;
        try {
            st.put("ps", 0).put("lk", "").put("adm", "").put("ban", "").put("mute", "").put("cp", 0).put("mp", 0);
        } catch (JSONException ignored) { }
    }

    /** A room whose code is not an owner hash (e.g. the official "101") has no owner and never closes. */
    boolean ownerless() {
        return !code.matches("^u-[0-9a-f]{16}$");
    }

    boolean isOwner(String did) {
        return did != null && !did.isEmpty() && code.equals(User.roomCode(did));
    }

    /** Open and alive: listed on Home, enterable by guests. */
    boolean live(long now) {
        if (ownerless()) return true;
        return open && now - beat < OWNER_TTL;
    }

    /** Drops roster entries that stopped posting. */
    void prune(long now) {
        members.values().removeIf(m -> now - m.seen > MEMBER_TTL);
    }

    /** The locked seat numbers from st.lk. */
    Set<Integer> lockedSeats() {
        Set<Integer> out = new LinkedHashSet<>();
        for (String s : st.optString("lk", "").split(",")) {
            try {
                if (!s.trim().isEmpty()) out.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    /** The newest kick record covering any of these keys that is still running, or null. */
    JSONObject kickOf(long now, String... keys) {
        for (JSONObject k : kicks) {
            if (k.optLong("until", 0) <= now) continue;
            for (String key : keys) if (key != null && !key.isEmpty() && key.equals(k.optString("k"))) return k;
        }
        return null;
    }

    /** One device in the room's presence roster. */
    static final class Member {
        String did, id, name, emoji, sid = "";
        int seat;
        boolean speaking, mic, host;
        long seen, since;
    }
}
