/*
 * Holds the static state behind room admission: the user's name, taken from the saved profile or
 * from the lobby's "me" object, and per-room kick expiry times kept in SharedPreferences. join
 * runs the gates in order and resolves the bridge call identified by seq through JAct.done, with a
 * payload that names the gate that refused. init must run first, because without act no toast
 * shows and without prefs no kick is recorded or found.
 */
package com.lannodor.app;

import android.content.SharedPreferences;

import org.json.JSONObject;

/** The join admission gates, in order: name → kick cooldown for the
 *  specific room (3 h, official / V exempt) → lock handshake → join. */
final class RoomGate {
    private RoomGate() {}

    private static MainActivity act;
    /**
     * Written by me and read by nameOk, possibly from another thread, which is why the field is
     * volatile.
     */
    private static volatile String myName = "";
    // Whether the "me" object has arrived; until then the name gate lets
    // everyone through.
    private static volatile boolean known = false;
    private static SharedPreferences prefs;

    static void init(MainActivity a) {
        act = a;
        try { prefs = a.getApplicationContext().getSharedPreferences("lannodor_gate", android.content.Context.MODE_PRIVATE); }
        catch (Exception e) { prefs = null; }
    }

    /** Records the user's name for the name gate: the saved profile first,
     *  else the "me" object the lobby sends. */
    static void me(JSONObject b) {
        org.json.JSONObject pr = Account.profile();
        // A non-empty profile name wins, and the lobby object is then not read at all.
        if (pr != null) { String n = pr.optString("name", "").trim();
            if (n.length() > 0) { myName = n; known = true; return; } }
        org.json.JSONObject me = b == null ? null : b.optJSONObject("me");
        if (me != null && me.has("name")) {
            String n = me.optString("name", "").trim();
            // An empty lobby name counts as known only when a profile exists or the lobby gives an
            // id; otherwise known keeps its previous value.
            if (n.length() > 0) { myName = n; known = true; }
            else if (pr != null || me.optString("id", "").length() > 0) {
                // Empty name but a saved profile or a web id: known to have no name.
                myName = ""; known = true;
            }
        }
    }

    // ---- Kick cooldown (3 h, per room) ----
    private static String key(String room) { return "k_" + Api.sid() + "_" + room; }

    static void kicked(String room, long until) {
        if (NSupport101Bar.isOfficialOrV()) return; // official / V exempt
        // Stored as an absolute epoch time; an until that is already past, or 0, is replaced by
        // now plus 3 hours (10,800,000 ms).
        long t = until > System.currentTimeMillis() ? until : System.currentTimeMillis() + 3 * 3600000L; // default 3h if unsure
        if (prefs == null || room == null || room.length() == 0) return;
        try { prefs.edit().putLong(key(room), t).apply(); } catch (Exception ignored) {}
    }
    static long kickMin(String room) {
        if (NSupport101Bar.isOfficialOrV()) return 0;
        if (prefs == null || room == null || room.length() == 0) return 0;
        long until = 0; try { until = prefs.getLong(key(room), 0); } catch (Exception ignored) {}
        long rem = until - System.currentTimeMillis();
        // Rounds up and never reports 0 while time remains: 61,000 ms left gives 2 and 500 ms
        // gives 1.
        return rem > 0 ? Math.max(1, (long) Math.ceil(rem / 60000.0)) : 0; // minutes left
    }

    /** Parses a trimmed long, 0 on failure. */
    static long num(String s) {
        // A null or non-numeric string lands in the catch and gives 0, while " 42 " gives 42.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

    // ---- Name required ----
    /** Name gate. Native profile first, then the web hint — only
     *  trusted once it's arrived (see {@link #me}). A real guest (saved name
     *  empty/"Guest", web hint says Guest) is still stopped. */
    static boolean nameOk() {
        org.json.JSONObject pr = Account.profile();
        if (pr != null) { String n = pr.optString("name", "").trim();
            // "Guest" is matched exactly and case-sensitively and counts as having no name.
            if (n.length() > 0 && !n.equals("Guest")) return true; }
        if (!known) return true;                 // lobby state not arrived yet — don't false-nag
        String n = myName.trim();
        // Reached only when the profile gave no usable name and the lobby state has arrived.
        return n.length() > 0 && !n.equals("Guest");
    }

    private static void toast(final String m) {
        if (act != null) act.natToast(m);
    }

    /** Forwards a kick from the lobby to the server; the bridge call
     *  resolves with the reply. */
    static void kickSend(final int seq, final org.json.JSONObject b) {
        try {
            org.json.JSONObject p = new org.json.JSONObject();
            // An empty room string is sent when RoomSend.own() is true.
            p.put("room", RoomSend.own() ? "" : RoomSend.room());
            p.put("key", b.optString("key", "")); p.put("name", b.optString("name", "User"));
            // The by_ fields are sent only when present and non-empty.
            if (b.optString("by_role", "").length() > 0) p.put("by_role", b.optString("by_role", ""));
            if (b.optString("by_name", "").length() > 0) p.put("by_name", b.optString("by_name", ""));
            if (b.optString("by_id", "").length() > 0) p.put("by_id", b.optString("by_id", ""));
            // Quiet resolves seq with the server reply; a failure before this point resolves it
            // with false and null.
            Api.post("/api/rooms/kick", p, 0, new Quiet(seq));
        } catch (Exception e) { JAct.done(seq, false, null); }
    }

    /** Admission gate for a join: name, kick cooldown, then the lock
     *  handshake for u- rooms. RoomState is primed before the resolve. */
    static void join(final int seq, final org.json.JSONObject d) {
        try {
            // 1) Name first.
            if (!nameOk()) {
                toast("Please set your name first");
                // The failure payload names the gate, here {"name":1}; the kick gate sends the
                // minutes left.
                JAct.done(seq, false, new org.json.JSONObject().put("name", 1));
                return;
            }
            // 2) 3 h kick cooldown for the specific room (V/official exempt).
            boolean mine = d.optBoolean("host", false);
            // The cooldown key is "mine" for the host, else room, else n; for example
            // {"room":"","n":"abc"} is checked under "abc".
            String rk = mine ? "mine" : (d.optString("room", "").length() > 0 ? d.optString("room", "") : d.optString("n", ""));
            final long kick = (mine || NSupport101Bar.isOfficialOrV()) ? 0 : kickMin(rk);
            if (kick > 0) {
                toast("You were removed from this room. Try again in " + kick + " min");
                JAct.done(seq, false, new org.json.JSONObject().put("kick", kick));
                return;
            }
            // 3) Lock handshake (host's own room just joins).
            final String room = d.optString("room", "");
            final boolean hint = d.optBoolean("hint", false);
            final boolean locked = d.optBoolean("locked", false);
            // Only non-host rooms of "u-" followed by exactly 16 lowercase hex digits take the
            // lock handshake.
            final boolean secret = !mine && room.matches("^u-[0-9a-f]{16}$");
            // Already passed the handshake: skip it.
            final boolean kept = d.optBoolean("kept", false);
            if (secret && !kept) {
                // The room state is primed before the Lock runnable is posted, just as on the
                // direct path, and seq is passed to JAct.Lock instead of being resolved here.
                RoomState.prepare(d);
                JAct.H.post(new JAct.Lock(seq, room, hint, locked));
                return;
            }
            // Admitted.
            RoomState.prepare(d);
            // Reached for the host's own room, for rooms that don't match the secret pattern, and
            // for rooms marked kept.
            JAct.done(seq, true, new org.json.JSONObject());
        } catch (Exception e) { JAct.done(seq, false, null); }
    }

    /** Callback that resolves the bridge call without popups. */
    static final class Quiet implements Api.Callback {
        final int seq;
        Quiet(int seq) { this.seq = seq; }
        @Override
        public void done(Api.Result r) { JAct.done(seq, r.ok, r.json); }
    }
}
