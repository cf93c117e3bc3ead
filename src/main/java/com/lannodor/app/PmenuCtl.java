/*
 * Builds and routes the room's bottom menu sheet. model() assembles the lucky, party and item rows
 * as JSON that open() passes to the room sheets, and tap() dispatches the keys that come back from
 * that sheet. The static open flag tracks whether this sheet is showing. close() and
 * closedByOther() clear the flag, and while it is false tap() ignores every key except the opening
 * one.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The room's bottom menu sheet: lucky games, party modes and the item row
 * (Music | Store | Effect | My Items | Clean Chat). Sends a {kind:"pmenu"}
 * model to RoomSheets.apply; sheet:close dismisses it.
 */
final class PmenuCtl {
    private PmenuCtl() {}
    private static MainActivity act;

    /**
     * Each entry is key then label; the key becomes "k" in the model and comes back to tap after
     * the "pm:" prefix.
     */
    static final String[][] ITEMS = {
        {"music","Music"},{"store","Store"},{"effect","Effect"},
        {"myitems","My Items"},{"clean","Clean Chat"}};
    /**
     * Party keys get a "pg:" prefix in the model, so a Lucky Bag tap arrives as "pm:pg:luckybag".
     */
    static final String[][] PARTY = {{"luckybag","Lucky Bag"},{"pk","PK"},
        {"video","Video/Music"}};
    /**
     * volatile so a change is seen by any thread that calls isOpen.
     */
    private static volatile boolean open = false;
    /** Another sheet replaced this one. */
    static void closedByOther() { open = false; }
    static boolean isOpen() { return open; }

    static void init(MainActivity a) { act = a; }

    /** The {kind:"pmenu"} model: lucky games, party modes and the item row. */
    static String model() {
        try {
            JSONArray items = new JSONArray();
            for (String[] it : ITEMS)
                items.put(new JSONObject().put("k", it[0]).put("t", it[1]));
            JSONArray lucky = new JSONArray();
            JSONArray party = new JSONArray();
            // Lucky game keys get a "gm:" prefix, which tap uses to pass them to GameCtl.
            for (String[] g : GameCtl.LUCKY)
                lucky.put(new JSONObject().put("k", "gm:" + g[0])
                    .put("t", g[1]).put("id", g[0]));
            boolean supportRoom = NSupport101Bar.isSupportRoom();
            // Party modes depend on the current room state: no video row in the Support Room, no
            // PK while video runs, and no video while PK runs.
            for (String[] p : PARTY) {
                if (supportRoom && "video".equals(p[0])) continue;
                if ("pk".equals(p[0]) && VrCtl.on()) continue;
                if ("video".equals(p[0]) && PkCtl.on()) continue;
                party.put(new JSONObject().put("k", "pg:" + p[0])
                    .put("t", p[1]).put("id", p[0]));
            }
            return new JSONObject().put("kind", "pmenu")
                .put("lucky", lucky)
                .put("party", party)
                .put("items", items)
                .toString();
        } catch (Exception e) { return "{\"kind\":\"\"}"; }
    }

    static void open() {
        if (act == null || act.roomSheets == null) return;
        // Opening again while already open simply reapplies a fresh model.
        open = true;
        act.roomSheets.apply(model());
    }

    static void close() {
        // A second close sends nothing.
        if (!open) return;
        open = false;
        if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
    }

    /** Route a tap. bar:packet opens the menu; sheet:close dismisses; pm:*
     *  is one of the menu's own buttons. Returns true if it was handled here. */
    static boolean tap(String key) {
        // Handled whether or not the menu is showing, so it also rebuilds the model of an open
        // sheet.
        if (key.equals("bar:packet")) { open(); return true; }
        // While the menu is closed, leave every other tap to the caller.
        if (!open) return false;
        if (key.equals("sheet:close")) { close(); return true; }
        if (!key.startsWith("pm:")) return false;
        String id = key.substring(3);
        // Help is the only menu button that leaves the sheet open.
        if (id.equals("help")) { FxCtl.help(); return true; }
        close();                       // any other menu button closes the menu
        if (id.startsWith("gm:")) { GameCtl.tap(id); return true; }
        if (id.equals("pg:luckybag")) { LbCtl.openSend(); return true; }
        if (id.equals("pg:pk")) {
            // The sheet may be stale, so the model's filtering is checked again here.
            if (VrCtl.on()) {
                if (act != null) act.natToast(
                    "Video / Music is on - close the video first, then start PK");
                return true;
            }
            PkCtl.openStart(); return true;
        }
        if (id.equals("pg:video")) {
            // The video player is disabled in the Support Room.
            if (NSupport101Bar.isSupportRoom()) {
                if (act != null) act.natToast(
                    "YouTube / Video player is disabled in Support Room");
                return true;
            }
            // With both PK and video on, the video menu still opens.
            if (PkCtl.on() && !VrCtl.on()) {
                if (act != null) act.natToast(
                    "PK is running - the video can start after the PK");
                return true;
            }
            VrCtl.openMenu(); return true;
        }
        // Any other party key only shows a placeholder toast.
        if (id.startsWith("pg:")) {
            if (act != null) act.natToast("Coming soon");
            return true;
        }
        // An unknown item key matches nothing here but still counts as handled, with the menu
        // already closed.
        if (id.equals("music")) MusicCtl.tap("pm:music");
        else if (id.equals("store")) StoreCtl.open("store");
        else if (id.equals("myitems")) StoreCtl.open("myi");
        else if (id.equals("games")) GameCtl.open();
        else if (id.equals("effect")) FxCtl.open();
        else if (id.equals("clean")) clean();
        return true;
    }

    /** Clean Chat: the owner or an admin clears the room chat; anyone else
     *  only clears the chat on their own phone. */
    private static void clean() {
        if (act == null) return;
        // The owner or an admin goes through RoomMenuCtl.clear, and this code adds no toast on
        // that path.
        if (RoomSend.own() || RoomSig.amAdmin()) {
            RoomMenuCtl.clear();
        } else {
            // Wipe only this phone's view.
            CommentsData.cut();
            if (act.roomChat != null) act.roomChat.relist();
            act.natToast("Chat cleaned on your phone");
        }
    }
}
