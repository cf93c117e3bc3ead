/*
 * Keeps two sets of chat and mic permission levels: the host's own, stored in preferences per
 * session id, and the ones received for the room currently joined. cp() and mp() choose between
 * them by whether we own the current room, and canChat and canMic gate actions on the chosen
 * level, with the host and admins always allowed. Levels are always clamped to the ranges that the
 * CHAT and MIC labels index.
 */
package com.lannodor.app;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Room chat and mic permissions.
 *
 *   cp = chat perm 0=Anyone, 1=Mic users & Admins, 2=Only Admins
 *   mp = mic perm 0=Anyone, 1=Only Admins
 */
final class RoomPerm {
    static final String[] CHAT = {"Anyone", "Mic users & Admins", "Only Admins"};
    static final String[] MIC = {"Anyone", "Only Admins"};

    private static SharedPreferences sp;

    private RoomPerm() {}

    static void init(MainActivity activity) {
        try {
            // If this fails sp stays null, and every getter then returns 0 while writes do
            // nothing.
            sp = activity.getApplicationContext().getSharedPreferences("lannodor_rperm", 0);
        } catch (Exception e) { sp = null; }
    }

    static int myCp() {
        if (sp == null) return 0;
        // The key is per session id, and the stored value is clamped, so 5 reads as 2 and -1 as 0.
        return clamp(sp.getInt("cp_" + Api.sid(), 0), 2);
    }

    static int myMp() {
        if (sp == null) return 0;
        return clamp(sp.getInt("mp_" + Api.sid(), 0), 1);
    }

    // true once perms were stored locally; restore() then leaves them alone
    static boolean mySet() {
        // Only the cp key is tested; setMine and restore always write both keys together.
        return sp != null && sp.contains("cp_" + Api.sid());
    }

    static void setMine(int cp, int mp) {
        if (sp == null) return;
        try {
            sp.edit()
                .putInt("cp_" + Api.sid(), clamp(cp, 2))
                .putInt("mp_" + Api.sid(), clamp(mp, 1))
                .apply();
        } catch (Exception e) {}
        // Runs after the write even if it threw, but is skipped when sp is null.
        ModCtl.syncServer();
    }

    // adopt the server-persisted perms unless already set locally
    static void restore(JSONObject res) {
        // Server values are adopted only when nothing is stored yet and the response has cp; a
        // missing mp defaults to 0.
        if (res == null || mySet() || sp == null) return;
        if (!res.has("cp")) return;
        try {
            sp.edit()
                .putInt("cp_" + Api.sid(), clamp(res.optInt("cp", 0), 2))
                .putInt("mp_" + Api.sid(), clamp(res.optInt("mp", 0), 1))
                .apply();
        } catch (Exception e) {}
    }

    // ---- perms of the room we are in, as received from the server ------
    private static volatile int cp = 0, mp = 0;
    /**
     * Room that the received cp and mp belong to.
     */
    private static volatile String forRoom = "";

    static void fromServer(String room, JSONObject t) {
        if (t == null) return;
        cp = clamp(t.optInt("cp", 0), 2);
        mp = clamp(t.optInt("mp", 0), 1);
        forRoom = room;
    }

    /**
     * Perms received for a different room read as 0, so chat and mic are open until the current
     * room's perms arrive.
     */
    static int cp() { return RoomSend.own() ? myCp() : (forRoom.equals(RoomSend.room()) ? cp : 0); }
    static int mp() { return RoomSend.own() ? myMp() : (forRoom.equals(RoomSend.room()) ? mp : 0); }

    // chat gate: the host + admins always chat
    static boolean canChat() {
        if (RoomSend.own() || RoomSig.amAdmin()) return true;
        int c = cp();
        if (c == 0) return true; // Anyone
        // Level 1 needs a seat number above 0.
        if (c == 1) return SeatCtl.mySeat() > 0; // Mic users & Admins: must be seated (admins handled above)
        return false; // Only Admins
    }

    static String chatWhy() {
        // Meant for a blocked chat: any level other than 1 gets the admins-only text.
        if (cp() == 1) return "Only people on the mic and admins can chat in this room";
        return "Only admins can chat in this room";
    }

    // mic gate: the host + admins always allowed
    static boolean canMic() {
        if (RoomSend.own() || RoomSig.amAdmin()) return true;
        return mp() == 0; // Only Admins blocks everyone else
    }

    private static int clamp(int v, int max) { return (v < 0) ? 0 : (v > max ? max : v); }
}
