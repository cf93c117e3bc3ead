/*
 * Drives a room-password card in two modes: "own", where the room owner sets, changes or clears a
 * 4-digit password, and "ask", where a guest must give it before joining. Each flow stores the
 * caller's sequence number, reads the lock state from the server, renders the card through show()
 * and ends in answer(), which completes the pending JAct request for that sequence. All state is
 * static and shared, so only one flow runs at a time, and busy blocks overlapping posts.
 * Separately, a repeating Tick polls the seat config of rooms this user does not own, and cfgPush
 * sends the owner's seat count.
 */
package com.lannodor.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Room lock: the owner sets a 4-digit password, guests enter it to join. Also syncs
 *  the room's seat config with the server. */
final class LockCtl {
    /**
     * Bound to the main looper, so Tick and every reschedule run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static MainActivity act; private static SharedPreferences sp;
    /**
     * An empty mode means no card is showing; seq is the request id that answer() completes.
     */
    private static String mode = ""; private static int seq = 0; private static String room = "";
    private static boolean locked = false, busy = false, hintLocked = false, roomLocked = false;
    /**
     * The counters only grow and go out with every render as "sh" and "clr"; clearCount rises only
     * on failures passed clear=true, such as a rejected guest password.
     */
    private static int failCount = 0, clearCount = 0; private static String error = "";
    /**
     * cfgAt holds the time of the last config poll; setting it to zero makes the next Tick poll at
     * once.
     */
    private static long cfgAt = 0; private static int cfgCount = 0;
    private LockCtl() {}

    /**
     * Must run before own() or ask(), which read sp without a null check; the first Tick fires
     * after 4 s.
     */
    static void init(MainActivity a) { act = a; sp = a.getApplicationContext().getSharedPreferences("lannodor_lock", 0);
        mainHandler.postDelayed(new Tick(), 4000); }

    static boolean on() { return mode != null && mode.length() > 0; }
    /** True if the given room is the one last checked and it is locked. */
    static boolean lockedNow(String roomCode) {
        return roomCode != null && roomCode.length() > 0 && roomCode.equals(room) && roomLocked;
    }
    static void cfgNow() { cfgAt = 0; }
    /** True when this user's room is stored as locked. */
    static boolean ownLocked() { try { return sp != null && sp.getBoolean("own", false); } catch (Exception e) { return false; } }
    /**
     * Renders the cached lock flag at once, then OwnState replaces it with the server's answer and
     * re-renders if the card is still in own mode.
     */
    static void own(int q) { seq = q; mode = "own"; error = ""; failCount = 0; clearCount = 0;
        locked = sp.getBoolean("own", false); show();
        // Uses the room id from RoomSend, falling back to the session id when that is empty.
        String me = RoomSend.rid().length() > 0 ? RoomSend.rid() : Api.sid();
        // Refresh state from the server so the card reflects reality.
        Api.get("/api/rooms/lock?id=" + Api.enc(me), 2, new OwnState()); }

    /**
     * An empty pw clears the lock. busy is reset by the Set callback, or here if building the
     * request throws.
     */
    private static void setPw(String pw) {
        if (busy) return; busy = true;
        try { org.json.JSONObject j = new org.json.JSONObject();
            String me = RoomSend.rid().length() > 0 ? RoomSend.rid() : Api.sid();
            j.put("id", me); j.put("pw", pw);
            Api.post("/api/rooms/lock", j, 2, new Set(pw)); } catch (Exception e) { busy = false; }
    }

    static void ask(int q, String roomId, boolean entered, boolean lockedField) {
        seq = q; room = roomId == null ? "" : roomId; error = ""; failCount = 0; clearCount = 0;
        // A room id that is not "u-" plus 16 lowercase hex digits is allowed straight away with no
        // request, e.g. "abc" passes.
        if (!room.matches("^u-[0-9a-f]{16}$")) { answer(true, ""); return; }
        hintLocked = entered && lockedField; // used only when the state request fails
        Api.get("/api/rooms/lock?room=" + Api.enc(room), 2, new GuestState());
    }
    private static void afterState() {
        if (!locked) { answer(true, ""); return; }
        // Saved passwords are kept per room under "pw:" plus the room id.
        String saved = sp.getString("pw:" + room, ""); // this exact room only
        // The saved password is tried without showing a card; if it fails, Checked opens the ask
        // card.
        if (saved.length() > 0) { check(saved, true); return; }
        mode = "ask"; show();
    }
    private static void check(String pw, boolean saved) {
        if (busy) return; busy = true;
        try { org.json.JSONObject j = new org.json.JSONObject(); j.put("room", room); j.put("pw", pw);
            Api.post("/api/rooms/lock/check", j, 2, new Checked(pw, saved)); } catch (Exception e) { busy = false; }
    }

    /**
     * "un" is 1 only when the owner's room is locked, which is the only case where unlocking is
     * offered.
     */
    private static void show() { if (act == null || act.roomDlg == null) return;
        try { org.json.JSONObject o = new org.json.JSONObject(); o.put("kind", "lock");
            if (mode.equals("own")) {
                o.put("title", locked ? "Room is locked" : "Lock your room");
                o.put("msg", (locked ? "Only people with the password can enter. Enter a new 4-digit password to change it." : "Set a 4-digit password. Only people who know it can enter."));
                o.put("ok", locked ? "Change" : "Lock room"); o.put("no", "Cancel"); o.put("un", locked ? 1 : 0);
            } else {
                o.put("title", "This room is locked"); o.put("msg", "Enter the 4-digit password to join.");
                o.put("ok", "Join room"); o.put("no", "Cancel"); o.put("un", 0);
            }
            o.put("err", error); o.put("sh", failCount); o.put("clr", clearCount);
            act.roomDlg.apply(o.toString()); } catch (Exception e) {} }

    /**
     * Records the message, bumps the counters and re-renders so the card shows the error.
     */
    private static void fail(String msg, boolean clear) { error = msg; failCount++; if (clear) clearCount++; show(); }
    private static void hideCard() { mode = ""; if (act != null && act.roomDlg != null) act.roomDlg.apply("{\"kind\":\"\"}"); }
    private static void end(boolean go, String pw) { hideCard(); answer(go, pw); }
    /**
     * The JAct result carries "pw" only when pw is non-null, and the native field is filled only
     * on success.
     */
    private static void answer(boolean go, String pw) {
        // Fill the native password field and hand the password back to the page.
        if (go && pw != null) VoiceCtl.password(pw);
        try { org.json.JSONObject o = new org.json.JSONObject(); if (pw != null) o.put("pw", pw);
            JAct.done(seq, go, o); } catch (Exception e) { JAct.done(seq, go, null); } }

    /**
     * "lkun" does nothing outside own mode. "lkok" input is trimmed and must be exactly four
     * digits, so " 1234 " is accepted while "123" fails with no network call.
     */
    static void act(String a, String v) {
        if (a.equals("lkno") || a.equals("close")) { end(false, null); return; }
        if (a.equals("lkun")) { if (mode.equals("own")) { setPw(""); } return; }
        if (!a.equals("lkok")) return;
        String pw = v == null ? "" : v.trim();
        if (!pw.matches("^\\d{4}$")) { fail("Enter exactly 4 digits.", false); return; }
        if (mode.equals("own")) { setPw(pw); return; }
        // Entering/joining: check against the server.
        check(pw, false);
    }

    /** Sends this room's seat count to the server. */
    static void cfgPush(int n) {
        try { org.json.JSONObject j = new org.json.JSONObject(); j.put("id", RoomSend.rid()); j.put("seats", n);
            Api.post("/api/rooms/config", j, 2, new CfgSet()); } catch (Exception e) {} }

    static final class OwnState implements Api.Callback { public void done(Api.Result r) {
        // A failed request keeps the cached flag; the card re-renders either way.
        if (r != null && r.ok) { if (r.json != null) { locked = r.json.optBoolean("locked", false); sp.edit().putBoolean("own", locked).apply(); } }
        if (mode.equals("own")) show(); } }
    static final class GuestState implements Api.Callback { public void done(Api.Result r) {
        // If the request fails, the hint from ask() decides whether the room counts as locked.
        locked = (r != null && r.ok && r.json != null) ? r.json.optBoolean("locked", false) : hintLocked;
        roomLocked = locked;
        afterState(); } }
    static final class Set implements Api.Callback { final String pw; Set(String p) { pw = p; } public void done(Api.Result r) { busy = false;
        // On success the stored own flag follows whether pw was empty, the card closes and the
        // result goes back without a password.
        if (r != null && r.ok) { sp.edit().putBoolean("own", pw.length() > 0).apply(); end(true, null);
            if (act != null) act.natToast(pw.length() > 0 ? "Room locked" : "Room unlocked"); return; }
        String m = r == null ? "" : r.error();
        // Message priority: no network, then the server's error text, then a generic message.
        if (r != null && r.noNet) m = "No internet. Try again."; else if (m.length() <= 0) m = "Could not save. Check the internet.";
        fail(m, false); } }
    static final class Checked implements Api.Callback { final String pw; final boolean saved;
        Checked(String p, boolean s) { pw = p; saved = s; }
        public void done(Api.Result r) { busy = false; boolean ok = r != null && r.ok && r.json != null && r.json.optBoolean("ok", false);
        // A network failure other than a 429 lockout counts as no internet.
        boolean noNet = r == null || (r.noNet && r.status != 429);
        // A password the server accepts is saved for this room, so the next ask() can pass it
        // silently.
        if (ok) { sp.edit().putString("pw:" + room, pw).apply(); if (mode.length() > 0) hideCard(); answer(true, pw); return; }
        // A rejected saved password opens the ask card without bumping the counters; after a
        // network failure the error is left blank.
        if (saved) { mode = "ask"; error = (noNet ? "" : "Wrong password. Try again."); show(); return; }
        fail(noNet ? "No internet. Try again." : "Wrong password. Try again.", !noNet); } }
    /** Reports the outcome of a seat config push. */
    static final class CfgSet implements Api.Callback { public void done(Api.Result r) {
        // Nothing is reported without an activity or a result.
        if (act == null || r == null) return;
        if (r.noNet) act.natToast("No internet - others will see the change later");
        else if (!r.ok) act.natToast(r.error().length() > 0 ? r.error() : "Could not update seats"); } }
    /** Applies a polled server config if still in the same room. */
    static final class CfgGot implements Api.Callback { final String code; CfgGot(String c) { code = c; }
        public void done(Api.Result r) {
        // Results are dropped if the user has moved to another room since the poll started.
        if (r == null || !r.ok || r.json == null || !code.equals(RoomSend.room())) return;
        int s = r.json.optInt("seats", 0);
        // cfgKnown is set even when the server reports no seat count.
        SeatCtl.cfgKnown = true; if (s > 0) SeatCtl.serverSeats(s); } }

    /** Polls the server config of a room this user does not own. */
    static final class Tick implements Runnable { public void run() {
        try { long now = System.currentTimeMillis();
            // Runs every 2 s but polls at most once per 10 s, only while in a room this user does
            // not own; errors are swallowed so the reschedule always happens.
            if (RoomNet.inRoom() && !RoomSend.own() && now - cfgAt > 10000) {
                cfgAt = now;
                Api.get("/api/rooms/config?room=" + Api.enc(RoomSend.room()), 2, new CfgGot(RoomSend.room())); }
        } catch (Throwable t) {} mainHandler.postDelayed(this, 2000); } }
}
