/*
 * Tracks whether a room is open, shown full screen or kept minimized as a floating bubble, plus
 * the host name, host uid, photos, emoji and key that describe it. prepare fills the room details
 * from a JSON object; fromPage, keep, resume and exit change the open, kept and known flags. After
 * each flag change, bubble pushes fresh bubble JSON to act.roomBubble and views posts a Views
 * runnable that tells act whether to show the room screen. init must supply the activity first;
 * with act null the flags still change but nothing on screen is updated.
 */
package com.lannodor.app;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomState {

    private RoomState() {}

    /**
     * open means a room is entered, kept means it is minimized while open, and known turns true on
     * the first open, keep or exit; until then screen() reports true.
     */
    private static volatile boolean open = false;
    private static volatile boolean kept = false;
    private static volatile boolean known = false;
    private static volatile String key = "";
    private static volatile String hName = "";
    private static volatile String hUid = "";
    private static volatile JSONArray pics = new JSONArray();
    private static volatile String emoji = "";
    private static volatile boolean hideBub;

    private static MainActivity act;

    static void init(MainActivity a) {
        act = a;
    }

    static boolean open() {
        return open;
    }

    /* Whether the room screen should be shown. */
    static boolean screen() {
        // Example: before any event known is false, so the result is true; open and kept gives
        // false; after exit open is false, so it gives false.
        return !known || (open && !kept);
    }

    private static void views() {
        if (act != null) {
            try {
                // The value of screen() is captured here, so the UI gets the state at this call,
                // not at the time the runnable runs.
                act.runOnUiThread(new Views(screen()));
            } catch (Exception e) {
            }
        }
    }

    static boolean kept() {
        return kept;
    }

    static String key() {
        return key;
    }

    static String hostName() {
        return hName;
    }

    static String hostUid() {
        return hUid;
    }

    static JSONArray pics() {
        if ("101".equals(key)) {
            /* The support room uses its own photo, cache-busted every ten minutes. */
            String ph = NSupport101Bar.roomPhoto();
            // The v parameter is the time in ten-minute steps, e.g. 1,200,000 ms gives v=2 and
            // stays 2 until 1,800,000 ms.
            if (ph.length() == 0 && Api.base().length() > 0)
                ph = Api.base() + "/api/support101/photo.jpg?v=" + (System.currentTimeMillis() / 600000L);
            if (ph.length() > 0) return new JSONArray().put(ph);
        }
        return pics;
    }

    static String emoji() {
        return emoji;
    }

    static void prepare(JSONObject o) {
        VoiceCtl.prepare(o);
        try {
            boolean host = o.optBoolean("host", false);
            emoji = o.optString("e", "");
            JSONArray p;
            if (host) {
                /* Own room: profile photos first, then room photos, then stored cards. */
                p = new JSONArray();
                // uniq drops repeated URLs, so a photo that is both a profile photo and a stored
                // card appears once; "@room" is always the first entry.
                HashSet<String> uniq = new HashSet<String>();
                p.put("@room");
                uniq.add("@room");
                if (act != null && act.shell != null) {
                    ArrayList<String> minePh = act.shell.minePhotoUrls();
                    for (int i = 0; i < minePh.size(); i++) {
                        String u = minePh.get(i);
                        if (u != null && u.length() > 0
                            && uniq.add(u)) p.put(u);
                    }
                }
                String base = Api.base();
                String[] ids = {
                    RoomSend.own() ? RoomSend.room() : "",
                    HomeData.myRid()
                };
                for (int g = 0; g < ids.length; g++) {
                    String id = ids[g];
                    if (id == null || id.length() == 0) continue;
                    // A bare 16-hex id such as "0123456789abcdef" becomes "u-0123456789abcdef";
                    // ids that already start with "u-" or don't match are used unchanged.
                    if (!id.startsWith("u-") && id.matches("^[0-9a-f]{16}$")) id = "u-" + id;
                    String u = base + "/api/rooms/photo/" + Api.enc(id) + ".jpg?v=1";
                    if (uniq.add(u)) p.put(u);
                }
                JSONObject base0 = new JSONObject();
                base0.put("room", HomeData.myRid());
                base0.put("id", HomeData.myRid());
                JSONArray cards = HomeData.photos(base0);
                for (int c = 0; c < cards.length(); c++) {
                    String u = cards.optString(c, "");
                    if (u.length() > 0 && uniq.add(u)) p.put(u);
                }
            } else {
                JSONObject cand = new JSONObject();
                cand.put("room", o.optString("room", ""));
                cand.put("id", o.optString("hid", ""));
                cand.put("uid", o.optString("uid", ""));
                if (o.has("ph")) cand.put("ph", o.opt("ph"));
                if (o.has("rph")) cand.put("rph", o.opt("rph"));
                p = HomeData.photos(cand);
            }
            // If building the list throws, pics, the host name and the key keep the previous
            // room's values, while emoji has already been replaced.
            pics = p;
            hName = o.optString("n", "");
            // The host uid stays empty for the user's own room.
            hUid = host ? "" : o.optString("uid", "");
            /* Key: "mine" for the own room, else the room id, else the host name. */
            String k = o.optString("room", "");
            if (host) k = "mine";
            else if (k.length() <= 0) k = o.optString("n", "");
            key = k;
        } catch (Exception e) {
        }
    }

    static void keep() {
        // Keeping a room that is not open only raises the page event, so kept is never set while
        // open is false.
        if (!open) {
            page("keep");
            return;
        }
        kept = true;
        known = true;
        bubble();
        views();
        page("keep");
    }

    static void resume() {
        kept = false;
        bubble();
        views();
        page("resume");
    }

    static void exit() {
        try {
            // Each controller is closed in its own try, so one failure does not stop the rest or
            // skip the state reset.
            leaveJava();
        } catch (Throwable t) {
            CrashLog.soft("exit", t);
            /* Reset the state even if leaving failed. */
            open = false;
            kept = false;
            known = true;
            try {
                bubble();
                views();
            } catch (Throwable t2) {
            }
        }
        page("exit");
    }

    private static void leaveJava() {
        try {
            AdmCtl.close();
        } catch (Throwable t) {
        }
        try {
            RspCtl.close();
        } catch (Throwable t) {
        }
        try {
            GameWeb.roomClosed();
        } catch (Throwable t) {
        }
        // The flags are cleared before bubble and views run, so bubbleJson returns show:false and
        // screen() returns false.
        open = false;
        kept = false;
        known = true;
        key = "";
        RoomSend.clearRoom();
        bubble();
        views();
        // The UI tasks need the activity, so they are skipped when init was never called.
        if (act == null) return;
        try {
            new UiTask(act, 75,"").run();
        } catch (Exception e) {
        }
        try {
            new UiTask(act, 151,"").run();
        } catch (Exception e) {
        }
        try {
            new UiTask(act, 4, null).run();
        } catch (Exception e) {
        }
    }

    static void fromPage(String s) {
        // The visibility before the change is recorded so that views is called only when screen()
        // actually flips.
        boolean was = screen();
        if ("open".equals(s)) {
            open = true;
            kept = false;
            known = true;
            bubble();
            VoiceCtl.opened();
            views();
        } else if ("keep".equals(s)) {
            if (open) {
                kept = true;
                bubble();
            }
        } else if ("resume".equals(s)) {
            kept = false;
            bubble();
        } else if ("exit".equals(s)) {
            open = false;
            kept = false;
            known = true;
            bubble();
            AdmCtl.close();
        }
        // Example: "keep" while open turns screen() from true to false and refreshes the views;
        // "resume" while not kept changes nothing here.
        if (was != screen()) {
            views();
            return;
        }
        if ("bubhide".equals(s) || "bubshow".equals(s)) {
            // hideBub changes only through these two events and is not reset on exit, so it
            // carries over to the next room.
            hideBub = "bubhide".equals(s);
            bubble();
        }
    }

    static String bubbleJson() {
        try {
            // The bubble shows only for an open, kept room that is not hidden; an empty emoji
            // falls back to a smiling face.
            if (!open || !kept || hideBub)
                return "{\"show\":false}";
            return new JSONObject()
                .put("show", true)
                .put("u", pics())
                .put("e", emoji.length() > 0 ? emoji : "\uD83D\uDE42")
                .toString();
        } catch (Exception e) {
            return "{\"show\":false}";
        }
    }

    private static void bubble() {
        if (act != null && act.roomBubble != null) {
            try {
                act.roomBubble.apply(bubbleJson());
            } catch (Exception ex) {
            }
        }
    }

    /* Page events are not forwarded anywhere. */
    private static void page(String event) {
    }

    static final class Views implements Runnable {
        final boolean on;

        Views(boolean b) {
            on = b;
        }

        public void run() {
            try {
                // act is read when the runnable runs on the UI thread, and any exception from
                // roomViews is swallowed.
                act.roomViews(on);
            } catch (Exception e) {
            }
        }
    }
}
