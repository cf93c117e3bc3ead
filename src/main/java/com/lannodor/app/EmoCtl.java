/*
 * Handles room emoji reactions. The bottom-bar tap router opens or closes a sheet that lists the
 * EmoAssets keys. A pick plays the animation on the sender's own seat and broadcasts a #@EMO|
 * message, and each incoming message is played on the seat it names. Frame count and duration per
 * key come from got(key, frames, dur), and play shows nothing for a key without them. The sheet
 * state and the last send time are static and read across threads.
 */
package com.lannodor.app;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/// Room emoji: taps send #@EMO| to the room, play locally, rate-limited to one per 2.5s.
final class EmoCtl {
    private EmoCtl() {}
    private static MainActivity act;
    private static final HashMap<String, int[]> META = new HashMap<>();
    /**
     * True from just before the sheet payload is applied until closeSheet or sheetClosedByOther
     * runs; tap checks it to decide whether other bar ids concern this sheet.
     */
    private static volatile boolean sheet = false;
    private static volatile long last = 0;

    static void init(MainActivity a) { act = a; }

    /// Registers an emoji's frame count and duration.
    static void got(String key, int frames, int dur) {
        if (key == null || frames <= 0) return;
        // Duration is clamped to at least 1, and registering the same key again replaces the
        // earlier entry.
        synchronized (META) { META.put(key, new int[]{frames, Math.max(1, dur)}); }
    }

    static boolean sheetOpen() { return sheet; }
    static void sheetClosedByOther() { sheet = false; }

    static void openSheet() {
        if (act == null || act.roomSheets == null) return;
        JSONArray keys = EmoAssets.keys();
        if (keys.length() == 0) return;
        // Set before apply, and reset if building or applying the payload throws; in that case no
        // panel is filled.
        sheet = true;
        try { act.roomSheets.apply(new JSONObject().put("kind", "emo").put("keys", keys).put("j", 1).toString()); }
        catch (Exception e) { sheet = false; return; }
        EmoAssets.panel(keys);
    }

    static void closeSheet() {
        if (!sheet) return;
        sheet = false;
        if (act != null && act.roomSheets != null)
            act.roomSheets.apply("{\"kind\":\"\"}");
    }

    /// Emoji opens; any other bottom-bar tab closes (mutual exclusion).
    static boolean tap(String id) {
        if (id.equals("bar:emoji")) {
            if (sheet) closeSheet(); else openSheet();
            // The tap counts as consumed only when there are emoji keys; with none, openSheet
            // returned early and the tap falls through.
            return EmoAssets.keys().length() > 0;
        }
        if (!sheet) return false;
        if (id.equals("bar:chat") || id.equals("bar:mic") || id.equals("bar:spk")) {
            closeSheet();
            return false;                                                               // not consumed
        }
        if (id.equals("sheet:close")) { closeSheet(); return true; }
        if (id.startsWith("emo:tab:")) {
            if (!id.equals("emo:tab:0") && act != null) act.natToast("Coming soon");
            return true;
        }
        return false;
    }

    static boolean okKey(String k) { return k != null && k.matches("^[a-z0-9_]+$"); }

    /// Local send: play now, then broadcast it.
    static void pick(String key) {
        if (act == null || !okKey(key)) return;
        int seat = SeatCtl.mySeat();
        if (seat <= 0) { act.natToast("Take a seat to send an emoji"); return; }
        long now = System.currentTimeMillis();
        // Rate limit example: with last at 1000 ms, a pick at 3000 is dropped because 2000 < 2500,
        // and one at 3600 goes through. Dropped picks leave last unchanged.
        if (now - last < 2500) return;
        last = now;
        play(seat, key);
        RoomSend.send("#@EMO|" + seat + "|" + key + "|" + RoomSend.rid(), 1, 0, false);
    }

    /// Received emoji ([msg, seat, key] or [msg, seat, key, sender id]); own echoes are skipped.
    static boolean got(String[] p) {
        if (p.length < 3) return true;
        // The sender already played this emoji in pick, so a message carrying this client's own
        // rid is skipped. The method always returns true, so even a malformed message counts as
        // handled.
        if (p.length > 3 && p[3].length() > 0 && p[3].equals(RoomSend.rid())) return true;
        int seat = MedalCtl.parse(p[1], 0);
        // Seats outside 1..16 and keys that fail okKey are ignored.
        if (seat >= 1 && seat <= 16 && okKey(p[2])) play(seat, p[2]);
        return true;
    }

    static void play(int seat, String key) {
        if (act == null) return;
        int[] m;
        synchronized (META) { m = META.get(key); }
        // Without metadata for the key nothing plays. With metadata and loaded assets, the emoji
        // goes straight to EmoAssets.seat. Otherwise the seat, key, frames and duration are joined
        // with | and handed to a UiTask on the UI thread.
        if (m != null && EmoAssets.has(key)) { EmoAssets.seat(seat, key, m[0], m[1]); return; }
        if (m != null)
            act.runOnUiThread(new UiTask(act, 211, seat + "|" + key + "|" + m[0] + "|" + m[1]));
    }
}
