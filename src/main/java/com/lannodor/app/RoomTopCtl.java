/*
 * Builds the room card snapshot from voice, room, seat, lock and membership state held elsewhere,
 * and toggles the user's membership of the current room. fill() only copies cached values into the
 * given object. join() posts a join or leave request, and Joined records the result, shows a toast
 * and redraws the card through the activity set by init().
 */
package com.lannodor.app;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Room card data and the join/leave action for the current room.
 */
final class RoomTopCtl {

    private static MainActivity act;
    /**
     * Blocks a second join or leave while one is in flight; it is cleared in the callback, or at
     * once if building the request fails.
     */
    private static volatile boolean busy;

    private RoomTopCtl() {}

    static void init(MainActivity a) {
        act = a;
    }

    /**
     * Fills the room card snapshot. No network call here and
     * nothing waits on it.
     */
    static void fill(JSONObject o) {
        // Before voice is ready the object is left untouched.
        if (!VoiceCtl.ready()) {
            return;
        }
        // Any exception ends filling early and leaves the object partly updated.
        try {
            boolean host = VoiceCtl.host();
            String name;
            String id;
            if (host) {
                name = RoomMeta.name();
                if (name.trim().length() == 0)
                    name = RoomMeta.myName();
                JSONObject me = OnbCtl.meSnap();
                id = me != null ? me.optString("id", "") : "";
            } else {
                // A guest sees the host's name, falling back to whatever name the object already
                // holds.
                name = RoomState.hostName().length() > 0
                        ? RoomState.hostName()
                        : o.optString("name", "");
                id = RoomState.hostUid();
            }
            o.put("name", name);
            if (id.length() > 0)
                o.put("id", id);

            JSONArray seats = SeatsData.snapshot();
            if (seats != null && seats.length() > 0) {
                o.put("cnt", seats.length());
            }

            JSONArray us = new JSONArray();
            JSONArray pics = RoomState.pics();
            HashSet<String> seen = new HashSet<>();
            if (host) {
                us.put("@room");
                seen.add("@room");
            }
            // The loop stops at six entries and the host then adds "@me", so a host card can hold
            // seven: "@room", five pictures and "@me". Empty and repeated values are skipped, and
            // guests also skip "data:" pictures.
            for (int i = 0; pics != null && i < pics.length() && us.length() < 6; i++) {
                String v = pics.optString(i, "");
                if (v.length() == 0 || (!host && v.startsWith("data:")))
                    continue;
                if (seen.add(v))
                    us.put(v);
            }
            if (host && seen.add("@me"))
                us.put("@me");
            if (us.length() > 0)
                o.put("u", us);
            if (RoomState.emoji().length() > 0)
                o.put("e", RoomState.emoji());
            String tr = ContribCtl.trophyText();
            if (tr.length() > 0)
                o.put("tr", tr);

            String room = VoiceCtl.room();
            // -1 hides the join state for hosts and for rooms not starting with "u-"; otherwise 1
            // means joined and 0 not joined.
            o.put("jn", !host && room.startsWith("u-")
                    ? (HomeData.isJoined(room) ? 1 : 0) : -1);
            o.put("mbShow", host ? 1 : 0);
            if (host)
                o.put("mb", MbCtl.poolTxt());
            o.put("rid", HomeData.myRid());
            o.put("lk", host ? (LockCtl.ownLocked() ? 1 : 0)
                    : (LockCtl.lockedNow(room) ? 1 : 0));
        } catch (Exception ignore) {
        }
    }

    static void join() {
        if (act == null || busy || VoiceCtl.host())
            return;
        String room = VoiceCtl.room();
        if (!room.startsWith("u-"))
            return;
        busy = true;
        // The request goes opposite to the current state, and Joined receives the target state.
        boolean nowOn = HomeData.isJoined(room);
        try {
            Api.post(nowOn ? "/api/rs/leave" : "/api/rs/join",
                    new JSONObject()
                            .put("room", room)
                            .put("rid", HomeData.myRid()),
                    1,
                    new Joined(room, !nowOn));
        } catch (Exception e) {
            busy = false;
        }
    }

    static final class Joined implements Api.Callback {
        final String room;
        final boolean on;

        Joined(String room, boolean on) {
            this.room = room;
            this.on = on;
        }

        public void done(Api.Result r) {
            // The joined state changes only on success; on failure a no-network message, the
            // server error or a fixed message is shown.
            busy = false;
            if (r != null && r.ok) {
                HomeData.setJoined(room, on);
                act.natToast(on ? "You joined this room" : "You left this room");
                if (act.roomTop != null)
                    act.roomTop.reapply();
            } else {
                act.natToast(r != null && r.noNet
                        ? "No internet. Try again."
                        : (r != null && r.error().length() > 0
                                ? r.error() : (on ? "Could not join. Try again." : "Could not leave. Try again.")));
            }
        }
    }
}
