/*
 * Holds the context of the room being entered and starts its voice leg. RoomState.prepare hands
 * over the open descriptor ({host, room, n, e, hid, uid, ph, rph, hint, locked}), possibly twice
 * when a lock check sits in between, and fetches the game token the room's flag-1 calls carry;
 * password stores the PIN that check accepted. When the room reports "open", opened() gives the room chat its context (RoomSend.ctx, which also feeds
 * SeatCtl) and switches the chat's comment feed to it, resets the seat state for the new room and
 * starts the activity's NativeVoice with a link built on the app's API base. closed() stops the leg and forgets the context when the room is
 * left. All state is static and read from the main thread and the view ticks; init must run first.
 */
package com.lannodor.app;

import android.net.Uri;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

/** Room-voice context: who hosts, which room, the password, and the voice leg. */
final class VoiceCtl {
    private VoiceCtl() {}

    private static final String TAG = "VoiceCtl";

    private static MainActivity act;

    /** A descriptor has been prepared and the room has not been left since. */
    private static volatile boolean prepared = false;
    /** The descriptor's host flag: true for the user's own room. */
    private static volatile boolean host = false;
    /** The descriptor's room code; "" for the user's own room. */
    private static volatile String room = "";
    /** Identity of the prepared room ("mine" or its code), so a PIN only sticks to its own room. */
    private static volatile String key = "";
    /** The 4-digit PIN accepted for the prepared room; "" when none. */
    private static volatile String pw = "";

    static void init(MainActivity a) { act = a; }

    /** Takes the open descriptor; a different room drops the stored PIN. */
    static void prepare(JSONObject open) {
        if (open == null) return;
        boolean h = open.optBoolean("host", false);
        String r = h ? "" : open.optString("room", "");
        String k = h ? "mine" : r.length() > 0 ? r : open.optString("n", "");
        if (!k.equals(key)) pw = "";
        host = h; room = r; key = k;
        prepared = true;
        // The room's membership, visit and contribution calls carry the game token (flag 1).
        if (!Api.hasGameToken()) Api.joinGame(null);
    }

    static boolean host() { return host; }

    /** The room code of a joined room; "" for the user's own room. */
    static String room() { return room; }

    /** True once a room has been prepared, until it is left. */
    static boolean ready() { return prepared; }

    /** The PIN that opened a locked room; it goes with the voice join. */
    static void password(String p) { pw = p == null ? "" : p.trim(); }

    /**
     * The room page is open: set the chat context, reset seats and start the voice leg. A leg that
     * already serves this room is left running.
     */
    static void opened() {
        if (act == null || !prepared) return;
        String code = host ? ownCode() : room;
        String rid = HomeData.myRid();
        String name = PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : RoomMeta.myName();
        String emoji = PeopleCtl.myEmoji;
        try {
            JSONObject c = new JSONObject()
                    .put("code", code).put("rid", rid).put("name", name)
                    .put("did", Api.did()).put("uid", myUid())
                    .put("own", host ? 1 : 0).put("em", host ? emoji : "");
            if (host) {
                // The owner's saved admin, ban and mute lists become the room's lists.
                JSONObject l = ModCtl.lists();
                c.put("ad", csv(l.optJSONObject("adm"))).put("bn", csv(l.optJSONObject("ban")))
                 .put("mu", csv(l.optJSONObject("mute")));
            }
            RoomSend.ctx(c.toString());
        } catch (Exception e) {
            Log.d(TAG, "room context failed: " + e);
        }
        // The chat switches its feed to the new room now, before the first presence reply can add
        // the user's own welcome line.
        if (act.roomChat != null) act.roomChat.feedTick();
        // The gift catalogue and wallet: the room's gift effects look incoming gifts up in it
        // (GiftsData.pull, the web page's feed that kept a copy, has no page here).
        new GiftCtl.Resync().run();
        SeatCtl.newRoom(host);
        start(code, rid, name, emoji);
    }

    /** The room was left: stop the voice leg and forget the context. */
    static void closed() {
        prepared = false;
        host = false; room = ""; key = ""; pw = "";
        if (act != null && act.nv != null) act.nv.stop();
    }

    /**
     * Builds the leg's link on the API base and hands it to NativeVoice, which reads name, did,
     * emoji, room, pw and mine from it and talks to the same origin.
     */
    private static void start(String code, String rid, String name, String emoji) {
        NativeVoice nv = act.nv;
        String base = Api.base();
        if (nv == null || base.length() == 0) return;
        String did = rid.matches("[A-Za-z0-9_-]{8,64}") ? rid : Api.sid();
        Uri.Builder b = Uri.parse(base + "/voice").buildUpon()
                .appendQueryParameter("name", name.trim().length() > 0 ? name.trim() : "User")
                .appendQueryParameter("did", did)
                .appendQueryParameter("emoji", emoji)
                .appendQueryParameter("room", code);
        if (pw.length() > 0) b.appendQueryParameter("pw", pw);
        if (host) b.appendQueryParameter("mine", "1");
        String link = b.build().toString();
        if (nv.sameTarget(link)) return;
        if (!nv.start(link)) {
            Log.d(TAG, "voice leg refused: " + link);
            act.natToast("Voice could not start for this room");
        }
    }

    /**
     * The user's numeric display ID (the profile's "uid", 5+ digits), "" while unknown: the key the
     * room's moderation lists and "#@LV" name people by (the profile's "id" is the account's own).
     */
    private static String myUid() {
        JSONObject p = Account.profile();
        return p != null ? p.optString("uid", "") : "";
    }

    /** The own room's code: "u-" plus the first 8 bytes of SHA-256 of the room id, in hex. */
    private static String ownCode() {
        String rid = HomeData.myRid();
        if (rid.matches("^u-[0-9a-f]{16}$")) return rid;
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(rid.getBytes("UTF-8"));
            StringBuilder h = new StringBuilder("u-");
            for (int i = 0; i < 8; i++) h.append(String.format("%02x", d[i] & 255));
            return h.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The keys of a list object joined with commas. */
    private static String csv(JSONObject o) {
        StringBuilder b = new StringBuilder();
        if (o == null) return "";
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            if (b.length() > 0) b.append(',');
            b.append(it.next());
        }
        return b.toString();
    }
}
