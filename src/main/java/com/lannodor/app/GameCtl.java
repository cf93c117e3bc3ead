/*
 * Builds the JSON model for the room game sheet, tracks whether that sheet is open, and turns taps
 * on the bar, the sheet and its game rows into calls on roomSheets and GameWeb. The open flag is
 * the only state, and closedByOther must reset it when another sheet replaces this one.
 */
package com.lannodor.app;

/** Native room-games sheet: the bottom bar's Game button opens a sheet listing
 *  games grouped by category — Lucky games and Board games. Data-driven: adding
 *  a game = one row below. */
final class GameCtl {

    /** Lucky games: [id, name]. Each opens its native game sheet through GameWeb. */
    static final String[][] LUCKY = {
        {"greedy",    "Greedy Baby"},
        {"teenpatti", "Teen Patti"},
        {"lucky777",  "Lucky 777"},
    };

    /** Box count sent with each section of the sheet model. */
    static final int LUCKY_BOXES = 8;
    static final int BOARD_BOXES = 4;

    private GameCtl() {}

    private static MainActivity act;
    /**
     * volatile makes each write visible to reads on other threads. Only open, close and
     * closedByOther change it.
     */
    private static volatile boolean open = false;

    static void init(MainActivity a) { act = a; }
    static boolean isOpen() { return open; }

    /** Called when another sheet takes over, so back() stays accurate. */
    static void closedByOther() { open = false; }

    /** BottomSheets model: Lucky Games section, then an empty Board Games section. */
    static String model() {
        try {
            org.json.JSONArray lucky = new org.json.JSONArray();
            for (String[] g : LUCKY)
                lucky.put(new org.json.JSONObject().put("id", g[0]).put("name", g[1]));
            org.json.JSONArray secs = new org.json.JSONArray();
            // Each section is an object with t, q, n and it. Lucky gets q 1, n 8 and one id/name
            // row per LUCKY entry; Board gets q 0, n 4 and no rows.
            secs.put(new org.json.JSONObject().put("t", "Lucky Games").put("q", 1).put("n", LUCKY_BOXES).put("it", lucky));
            secs.put(new org.json.JSONObject().put("t", "Board Games").put("q", 0).put("n", BOARD_BOXES).put("it", new org.json.JSONArray()));
            return new org.json.JSONObject().put("kind", "game").put("sec", secs).toString();
        } catch (Exception e) { return "{\"kind\":\"\"}"; }
    }

    static void open() {
        if (act == null || act.roomSheets == null) return;
        open = true;
        act.roomSheets.apply(model());
    }

    static void close() {
        // Does nothing when the sheet is not open, so a repeated close sends nothing to
        // roomSheets.
        if (!open) return;
        open = false;
        if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
    }

    /** Returns true if the tag was claimed. */
    static boolean tap(String tag) {
        if (tag.equals("bar:game")) { open(); return true; }
        // sheet:close is claimed only while this sheet is open, so it stays unclaimed otherwise.
        if (tag.equals("sheet:close") && open) { close(); return true; }
        if (!tag.startsWith("gm:")) return false;
        // Example: gm:teenpatti gives the id teenpatti, which maps to the key tp below.
        final String id = tag.substring(3);
        // The game sheet closes before the game panel opens. Even when act is null, the tag still
        // counts as claimed.
        close();
        if (act == null) return true;
        if (id.equals("greedy")) GameWeb.open("gb");
        else if (id.equals("teenpatti")) GameWeb.open("tp");
        else if (id.equals("lucky777")) GameWeb.open("l7");
        else act.natToast("Coming soon");
        return true;
    }
}
