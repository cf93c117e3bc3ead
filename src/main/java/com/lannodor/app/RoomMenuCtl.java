/*
 * Builds the owner's room settings menu as JSON for the room sheet view and routes its taps. open
 * refuses non-owners, sends rows keyed rs:<key> and sets the open flag. tap handles menu:rs: taps
 * only while the menu is open. It closes the sheet before running the chosen command and checks
 * ownership again. init must set the static act first, or open, micNum and clear do nothing.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** The owner's room settings menu sheet and its commands (mic count, lock, admins,
 *  clear comments). */
final class RoomMenuCtl {

    private RoomMenuCtl() {}

    /** menu rows: key, icon, title. */
    static final String[][] OPTS = {
        {"mic",   "\uD83C\uDFA4", "Number of Mic"},
        {"lock",  "\uD83D\uDD12", "Lock"},
        {"admin", "\uD83D\uDC64", "Admin"},
        {"clear", "\uD83E\uDDFA", "Clear comments history"}
    };

    private static MainActivity act;
    /** whether this menu sheet is currently up. */
    private static volatile boolean open = false;

    static void init(MainActivity a) { act = a; }

    static boolean isOpen() { return open; }

    /** another sheet took over: the menu is down. */
    static void closedByOther() { open = false; }

    static void open() {
        if (act == null) return;
        if (!RoomSend.own()) { act.natToast("Only the room owner can change room settings"); return; }
        try {
            JSONArray rows = new JSONArray();
            for (String[] o : OPTS)
                rows.put(new JSONObject().put("k", "rs:" + o[0]).put("i", o[1]).put("t", o[2]).put("s", ""));
            JSONObject cfg = new JSONObject().put("kind", "menu").put("center", 1).put("title", "")
                .put("rows", rows)
                .put("x", new JSONObject().put("k", "rs:cancel").put("t", "Cancel"));
            // open is set before the sheet is applied, and a JSON failure clears it again.
            open = true;
            if (act.roomSheets != null) act.roomSheets.apply(cfg.toString());
        } catch (Exception ignored) { open = false; }
    }

    static void close() {
        if (open) {
            open = false;
            if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");   // empty kind = tear the sheet down
        }
    }

    /** handles a sheet tap; returns true when consumed. */
    static boolean tap(String s) {
        // The settings tap is consumed even while this menu is closed.
        if (s.equals("settings")) { RsetCtl.open(); return true; }
        if (!open) return false;
        if (s.equals("sheet:close")) { close(); return true; }
        if (!s.startsWith("menu:rs:")) return false;
        // menu:rs: is eight characters long, so menu:rs:lock yields lock.
        String a = s.substring(8);
        close();                                                    // the menu goes down before the follow-on
        if (act == null || a.equals("cancel")) return true;
        // Ownership is checked again at tap time, not only when the sheet was opened.
        if (!RoomSend.own()) { act.natToast("Only the room owner can do this"); return true; }
        if (a.equals("mic"))        micNum();
        else if (a.equals("lock"))  LockCtl.own(0);
        else if (a.equals("admin")) AdmCtl.openList();
        else if (a.equals("clear")) clear();
        else act.natToast("This is coming soon");
        return true;
    }

    /** Number of Mic picker: {cur, ch=[[seats, value]...]} for 8/12/16 seats. */
    static void micNum() {
        if (act == null) return;
        try {
            JSONArray ch = new JSONArray();
            int[] ok = {8, 12, 16};
            // Each seat count is paired with a value: 8 and 12 get 4, and 16 gets 5. The payload,
            // with the current seat count as cur, is handed to the UI thread as task 230.
            for (int n : ok) ch.put(new JSONArray().put(n).put(n > 8 && n != 12 ? 5 : 4));
            act.runOnUiThread(new UiTask(act, 230,
                new JSONObject().put("cur", SeatCtl.seats()).put("ch", ch).toString()));
        } catch (Exception ignored) {}
    }

    /** clears the local comments and tells the room to clear too. */
    static void clear() {
        if (act == null) return;
        // Local history is cut and the chat list redrawn before #@CLR, stamped with the current
        // time, is sent to the room.
        CommentsData.cut();
        if (act.roomChat != null) act.roomChat.relist();
        RoomSend.send("#@CLR|" + System.currentTimeMillis(), 2, 0, false);
        act.natToast("Comments cleared");
    }
}
