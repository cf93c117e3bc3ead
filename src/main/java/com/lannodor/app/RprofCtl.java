/*
 * Drives the room profile sheet by building a JSON payload and passing it to act.roomSheets.apply.
 * open resets the totals, bumps the token and pushes once. It then schedules a Tick that pushes
 * again every 1.5 s and requests the totals, whose Got callback pushes once more. Both of these
 * async paths carry the token they were created with and stop once it no longer matches. tap
 * routes the sheet's events, and close clears the sheet by sending an empty kind.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room Profile. Owns the room-profile sheet: pushes the room's profile
 * payload to the room sheets, keeps it refreshed while it is open and
 * routes the sheet's taps (close, settings, report, person rows).
 */
final class RprofCtl {

    private RprofCtl() {}

    /**
     * Cleared by close and closedByOther. A pending Tick checks this flag and stops on its next
     * run.
     */
    private static volatile boolean open;
    private static MainActivity act;

    /** Every post is stamped so a panel reopened after a close cannot be fed
     *  by the previous opening's poller still sleeping on a delayed post. */
    private static int token;
    /**
     * Totals from the latest profile request; -1 means not yet known.
     */
    private static volatile long coins = -1, members = -1;

    /** Binds the activity used for the sheets and toasts. */
    static void init(MainActivity a) { act = a; }

    static boolean isOpen() { return open; }

    /** Another overlay took over - drop our flag, touch nothing. */
    static void closedByOther() { open = false; }

    /**
     * Open this room's profile over the room screen: pushes the payload,
     * starts the refresh ticker and fetches the room's totals.
     */
    static void open() {
        // init must have run first, or there is nowhere to show the sheet.
        if (act == null) return;
        open = true;
        // Every opening starts without totals - a stale number from the last
        // room must never be shown for the new one.
        coins = -1;
        members = -1;

        // Captures the new token, so this opening's Tick and Got can tell when a later open has
        // replaced it.
        final int t = ++token;
        push();
        JAct.H.postDelayed(new Tick(t), 1500);

        // Visitors also send the room they are in.
        final boolean own = RoomSend.own();
        // The room parameter is added only for visitors, and only when RoomSend.room() is
        // non-empty. An owner sends rid alone.
        Api.get("/api/rs/profile?rid=" + Api.enc(RoomSend.rid())
                + (own ? "" : (RoomSend.room().length() > 0 ? "&room=" + Api.enc(RoomSend.room()) : "")),
                1, new Got(t));
    }

    /** Re-push the payload every 1.5 s while this opening is current and the room is open. */
    static final class Tick implements Runnable {
        final int t;

        Tick(int tk) { t = tk; }

        @Override
        public void run() {
            // Any one of these conditions ends the loop for good, because the Tick reschedules
            // itself only after a push.
            if (!open || t != token || !RoomState.open()) return;
            push();
            JAct.H.postDelayed(this, 1500);
        }
    }

    /** Land the two totals; if a newer opening has started, discard them. */
    static final class Got implements Api.Callback {
        final int t;

        Got(int tk) { t = tk; }

        @Override
        public void done(Api.Result r) {
            // A failed or empty reply leaves both totals at -1. A key missing from a good reply
            // lands as 0.
            if (t != token || r == null || !r.ok || r.json == null) return;
            coins = r.json.optLong("coins", 0);
            members = r.json.optLong("members", 0);
            push();
        }
    }

    static void close() {
        // This guard stops a second close from sending the clearing payload again.
        if (!open) return;
        open = false;
        if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
    }

    /** 1.2K / 3.81M style; '-' for a negative (unknown) number. */
    static String fmt(long n) {
        if (n < 0) return "-";
        if (n < 1000) return String.valueOf(n);
        // For example, 1234 becomes 1.234, which rounds to 1.2 and gives "1.2K". 3810000 gives
        // "3.81M". 2000 becomes 2.0, which prints as "2K".
        if (n < 1000000) return trim(n / 1000.0, 1) + "K";
        if (n < 1000000000L) return trim(n / 1000000.0, 2) + "M";
        return trim(n / 1000000000.0, 2) + "B";
    }

    private static String trim(double v, int dp) {
        double m = dp == 1 ? 10.0 : 100.0;
        // Rounds to tenths when dp is 1 and to hundredths otherwise. A whole result is cast to
        // long so that no trailing ".0" appears.
        double r = Math.round(v * m) / m;
        return r == Math.floor(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    static void push() {
        // Any exception below is swallowed, so that round sends nothing and the next Tick tries
        // again.
        if (!open || act == null || act.roomSheets == null) return;
        try {
            boolean own = RoomSend.own();
            JSONObject j = new JSONObject()
                    .put("kind", "rprof")
                    .put("j", 1);

            JSONArray photos = new JSONArray();
            String name;
            String id;
            if (own) {
                // The room's own picture first, then the rest without repeating it.
                photos.put("@room");
                for (int i = 0; i < RoomState.pics().length(); i++) {
                    // Skipping entries equal to "@room" keeps it from appearing twice after the
                    // leading entry.
                    if (!"@room".equals(RoomState.pics().optString(i))) photos.put(RoomState.pics().opt(i));
                }
                name = RoomMeta.name();
                if (name.length() == 0) name = RoomMeta.myName();
                id = RoomSend.myUid();
            } else {
                // Visitors use RoomState.pics() as it is, with no leading "@room".
                photos = RoomState.pics();
                name = RoomState.hostName().length() > 0 ? RoomState.hostName() : "Room";
                id = RoomState.hostUid();
            }
            // The support room shows its own name, photo and fixed id.
            if (NSupport101Bar.isSupportRoom()) {
                // An empty support name or photo leaves the earlier value in place, but the id is
                // always replaced.
                if (NSupport101Bar.roomName().length() > 0) name = NSupport101Bar.roomName();
                if (NSupport101Bar.roomPhoto().length() > 0) photos = new JSONArray().put(NSupport101Bar.roomPhoto());
                id = "101";
            }
            j.put("u", photos)
                    .put("e", own ? RoomState.emoji() : "\uD83C\uDFA4") // 🎤
                    .put("n", name)
                    .put("id", id)
                    .put("own", own ? 1 : 0);

            // An unknown member total is sent as "0" rather than the "-" that fmt would give.
            j.put("hearts", members < 0 ? "0" : fmt(members));

            // Rows and the overflow text come from the people model, when there is one.
            JSONArray rows = new JSONArray();
            int due = 1;
            String block = "";
            JSONObject pd = RoomOpen.peopleModel();
            if (pd != null) {
                // The model count is floored at 1, so cnt is at least 1 even when there are no
                // rows.
                due = Math.max(1, pd.optInt("cnt", 1));
                JSONObject db = new JSONObject(PeopleData.build(pd.toString()));
                if (db.optJSONArray("rows") != null) rows = db.optJSONArray("rows");
                block = db.optString("more", "");
            }
            JSONObject ow = null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                // Only the first row marked "Owner" in b is used.
                if (r != null && "Owner".equals(r.optString("b"))) { ow = r; break; }
            }
            // With no Owner row, an owner entry is built from the local user or the host data, so
            // the sheet always has one.
            if (ow == null) {
                JSONArray pics = new JSONArray();
                if (own) pics.put("@me"); else pics = RoomState.pics();
                if (NSupport101Bar.isSupportRoom() && NSupport101Bar.roomPhoto().length() > 0)
                    pics = new JSONArray().put(NSupport101Bar.roomPhoto());
                ow = new JSONObject().put("n", !NSupport101Bar.isSupportRoom() && own ? PeopleCtl.myName : name)
                    .put("u", pics).put("e", own ? PeopleCtl.myEmoji : "\uD83D\uDE42")
                    .put("mid", "");
            }
            // cnt takes the larger of the model count and the row count, so it never reports fewer
            // people than the rows sent.
            j.put("owner", ow).put("rows", rows)
                    .put("cnt", Math.max(due, rows.length()))
                    .put("more", block);

            act.roomSheets.apply(j.toString());
        } catch (Exception ignored) {}
    }

    static boolean tap(String t) {
        // info is accepted even while the sheet is closed. Reopening bumps the token, which ends
        // the earlier opening's ticker.
        if (t.equals("info")) { open(); return true; } // the bar's room info card
        // Other events count only while this sheet is open. Returning false leaves them to the
        // caller.
        if (!open) return false;
        if (t.equals("rp:x") || t.equals("sheet:close")) { close(); return true; } // back/scrim = the panel's own close

        if (t.equals("rp:set")) {
            // The panel's Set hands off to the Set panel.
            close();
            RsetCtl.open();
            return true;
        }

        if (t.equals("rp:report")) { report(); return true; }
        // The id follows the five-character prefix; for example, "rp:u:42" gives "42".
        if (t.startsWith("rp:u:")) { person(t.substring(5)); return true; }

        return false;
    }

    private static void report() {
        if (act == null) return;
        if (RoomSend.own()) { act.natToast("This is your own room"); return; }
        try {
            new AlertDialog.Builder(act)
                    .setTitle("Report this room")
                    .setItems(NReport.WHY, new Why())
                    .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    /** Reports the room with the picked reason. */
    static final class Why implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface d, int i) {
            // i is the picked position in NReport.WHY, which supplies both the dialog items and
            // the reason text.
            try {
                PeopleCtl.report(new JSONObject()
                        .put("by", RoomSend.room())
                        .put("uid", RoomSend.own() ? RoomSend.myUid() : RoomState.hostUid())
                        .put("name", "Room: " + (RoomSend.own() ? RoomMeta.name()
                                : (RoomState.hostName().length() > 0 ? RoomState.hostName() : "Room"))),
                        "Room - " + NReport.WHY[i]);
            } catch (Exception ignored) {}
        }
    }

    private static void person(String who) {
        if (who.length() == 0) return;
        // Look the id up among the seats, then the audience, and open that person's seat card.
        JSONArray[] panes = { SeatsData.snapshot(), PeopleData.audience() };
        // Seats are searched before the audience, so an id found in both opens the seat entry. A
        // null list is skipped by the loop condition.
        for (int p = 0; p < panes.length; p++) {
            JSONArray a = panes[p];
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject s = a.optJSONObject(i);
                if (s != null && who.equals(s.optString("id", ""))) {
                    close();
                    SeatCardCtl.openWho(s);
                    return;
                }
            }
        }
        // Reached only when no seat or audience entry carries the id.
        if (act != null) act.natToast("This person left the room");
    }
}
