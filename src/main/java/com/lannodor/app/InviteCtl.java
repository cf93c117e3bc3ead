/*
 * Shows a sheet listing people who can be invited to an empty mic seat, and sends invites from it
 * over the room channel. pool() merges the seat snapshot with the audience, and push() turns the
 * result into rows that mark who has already been invited. SENT is cleared on each open() and
 * stops a user from being invited twice to the same seat. changed() redraws on the UI thread when
 * room data moves. invited() handles the other side: an incoming invite becomes a dialog whose
 * Accept takes the seat.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Who to invite?" picker for an empty mic seat. The host sends the
 * "#@INV|…" signal over the room channel; an incoming invite is offered
 * to the invitee as an accept dialog that takes the seat (SeatCtl.sit).
 *
 * Candidates are the seated and audience users minus the host, users
 * already on a seat, and the user themselves.
 */
final class InviteCtl {
    private InviteCtl() {}

    private static MainActivity act;
    // Read and written from more than one thread.
    private static volatile boolean open;
    /**
     * The seat number given to open(); it is used in the sheet title and in every invite sent
     * until the next open().
     */
    private static int seat;
    /**
     * Ids invited since the last open(). It is touched only inside synchronized (SENT) blocks.
     */
    private static final HashSet<String> SENT = new HashSet<>();
    /**
     * The candidate list from the last push().
     */
    private static JSONArray list = new JSONArray();
    /**
     * A single shared Runnable, so changed() allocates nothing per redraw.
     */
    private static final Redraw REDRAW = new Redraw();

    static void init(MainActivity a) { act = a; }
    static boolean isOpen() { return open; }
    static void closedByOther() { open = false; }

    static void open(int seatId) {
        if (act == null) return;
        open = true; seat = seatId;
        // Starts a fresh invite session, so users invited to an earlier seat can be invited again.
        synchronized (SENT) { SENT.clear(); }
        // The third argument is empty when the user owns the room and the room value otherwise.
        PeopleData.ensure(RoomSend.rid(), RoomSend.own(),
                RoomSend.own() ? "" : RoomSend.room());
        push();
    }

    static void close() {
        if (!open) return;
        open = false;
        // An empty sheet kind is applied to the shared surface.
        if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
    }

    static void changed() {
        // Skipped while closed. Otherwise push() is posted to the UI thread, so callers on other
        // threads can trigger a redraw.
        if (open && act != null) act.runOnUiThread(REDRAW);
    }

    /**
     * A loose boolean for mixed JSON values: null, false, 0, "", "0" and "false" are false. Any
     * other string, such as "no", is true.
     */
    private static boolean truthy(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = String.valueOf(v);
        return s.length() > 0 && !s.equals("0") && !s.equals("false");
    }

    /** Invite candidates from the seat snapshot and the audience, deduplicated by id. */
    static JSONArray pool() {
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        String me = SeatsData.youId();
        // Seats come first, so a user present in both sources is judged by their seat-snapshot
        // entry.
        JSONArray[] srcs = {SeatsData.snapshot(), PeopleData.audience()};
        for (JSONArray src : srcs) {
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject a = src.optJSONObject(i);
                if (a == null) continue;
                String id = a.optString("id", "");
                // The id is marked as seen before the filters below, so an excluded first copy
                // also hides any later copy of the same user.
                if (id.length() == 0 || !seen.add(id)) continue;
                // Skips hosts, the user themselves, and anyone with a seat number above zero.
                if (truthy(a.opt("host")) || id.equals(me) || a.optInt("seat", 0) > 0) continue;
                out.put(a);
            }
        }
        return out;
    }

    /** The shown ID: the "userid", else a "uid" of at least five digits. */
    static String idOf(JSONObject a) {
        String tid = a.optString("userid", "");
        if (tid.length() > 0) return tid;
        String vid = a.optString("uid", "");
        // A "uid" counts only if it is all digits and at least five long: "12345" is shown, while
        // "1234" and "a12345" give "".
        return vid.matches("^\\d{5,}$") ? vid : "";
    }

    /** Profile photo URLs for uid, pid, did then id, deduplicated. */
    static JSONArray pics(JSONObject a) {
        JSONArray out = new JSONArray();
        // The photo version comes from "ph" and defaults to 1, so every URL gets a "v" parameter.
        String v = String.valueOf(a.opt("ph") != null ? a.opt("ph") : 1);
        String[] keys = {"uid", "pid", "did", "id"};
        HashSet<String> seen = new HashSet<>();
        for (String k : keys) {
            String idv = a.optString(k, "");
            if (idv.length() == 0) continue;
            String url = Api.base() + "/api/profile/photo/" + Api.enc(idv) + ".jpg?v=" + v;
            // When two keys hold the same value, for example uid and id both equal to 42, only one
            // URL is added.
            if (seen.add(url)) out.put(url);
        }
        return out;
    }

    /** Paints the sheet DTO onto the shared sheet surface. */
    static void push() {
        if (!open || act == null || act.roomSheets == null) return;
        try {
            // The pool is rebuilt on every draw, so people who joined, left or took a seat appear
            // correctly.
            list = pool();
            JSONArray rows = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.optJSONObject(i);
                String pid = idOf(a);
                // The read is synchronized because tap() and open() change SENT.
                boolean sent; synchronized (SENT) { sent = SENT.contains(a.optString("id")); }
                rows.put(new JSONObject().put("k", a.optString("id")).put("n", a.optString("name", "User"))
                    .put("sub", pid.length() > 0 ? "ID: " + pid : "").put("u", pics(a))
                    .put("e", a.optString("emoji", "🙂")).put("sent", sent ? 1 : 0));
            }
            JSONObject sheet = new JSONObject().put("kind", "inv")
                .put("title", "Invite to No." + seat).put("rows", rows)
                .put("empty", "Nobody is waiting in the room right now.");
            act.roomSheets.apply(sheet.toString());
        } catch (Exception ignore) {}
    }

    /** Routes a tapped "iv:" action id. */
    static void tap(String id) {
        if (id.equals("iv:close")) { close(); return; }
        if (!id.startsWith("iv:send:")) return;
        // Skips the 8-character "iv:send:" prefix, so "iv:send:abc" gives "abc".
        String uid = id.substring(8);
        // Checking and adding inside one lock means repeated taps send only one invite per user
        // per open().
        synchronized (SENT) { if (SENT.contains(uid)) return; SENT.add(uid); }
        String name = "user";
        JSONArray pool = pool();
        // If the user has left the pool, the name stays "user"; if several entries match, the last
        // one wins.
        for (int i = 0; i < pool.length(); i++) {
            JSONObject a = pool.optJSONObject(i);
            if (a != null && uid.equals(a.optString("id"))) name = a.optString("name", "user");
        }
        String myName = RoomSend.myName();
        // Invite signal: target id, seat and sender name.
        RoomSend.send("#@INV|" + uid + "|" + seat + "|" + (myName.length() > 0 ? myName : "Host"),
                2, 0, false);
        if (act != null) {
            act.natToast("Invite sent to " + name);
            // Mission progress for sending invites.
            MbCtl.prog("inv1", 1); MbCtl.prog("inv10", 1); MbCtl.prog("inv3n", 1);
        }
        // Redraws so the invited row now shows sent = 1.
        push();
    }

    /** An incoming invite to a seat, offered as an accept/decline dialog. */
    static void invited(int invSeat, String host) {
        // Seats outside 1 to 16 are ignored.
        if (act == null || invSeat < 1 || invSeat > 16) return;
        // The dialog must be built on the UI thread; a missing host name becomes "Host".
        act.runOnUiThread(new Ask(invSeat, host == null || host.length() == 0 ? "Host" : host));
    }

    static final class Ask implements Runnable {
        final int s; final String h;
        Ask(int s, String h) { this.s = s; this.h = h; }
        /**
         * Errors while showing the dialog are swallowed. Decline has no listener and only
         * dismisses.
         */
        @Override public void run() {
            try {
                new AlertDialog.Builder(act)
                    .setMessage(h + " invited you to mic No." + s)
                    .setPositiveButton("Accept", new Yes(s))
                    .setNegativeButton("Decline", null).show();
            } catch (Exception ignore) {}
        }
    }

    static final class Yes implements DialogInterface.OnClickListener {
        final int s; Yes(int s) { this.s = s; }
        @Override public void onClick(DialogInterface d, int w) {
            // The seat is checked again at click time because it may have been taken after the
            // invite arrived.
            if (SeatCtl.takenBy(s) != null) { act.natToast("That seat is taken now"); return; }
            SeatCtl.sit(s);
        }
    }

    /**
     * Lets changed() post push() to the UI thread.
     */
    static final class Redraw implements Runnable {
        @Override public void run() { push(); }
    }
}
