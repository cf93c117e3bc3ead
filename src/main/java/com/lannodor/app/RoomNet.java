/*
 * Runs a periodic room network loop on the main thread: init posts the first Tick after 2 s, and
 * each Tick calls step() and schedules itself again. step() works out whether a room is shown,
 * whether it is our own and its id, then reports visits, syncs or fetches room themes, sends the
 * keeper heartbeat or close, requests couple pairs and prefetches queued themes, spacing them by
 * tick-count modulo. Fields such as visited, themeFor, themeKey and cprKey remember the last value
 * handled, so requests go out only on a change. Callbacks record success or pass results on to
 * RoomLook and VrCtl.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native room network loop, ticking every 2 s (12 s in the background outside
 * a room).
 *
 *  Room keeper:   POST /api/rooms/heartbeat every 5th tick while we own the
 *                 open room; /api/rooms/close when leaving it.
 *  Room theme:    own room -> POST /api/store/room-theme, another room ->
 *                 GET its theme and hand it to RoomLook.
 *  Visits:        POST /api/rs/visit once when entering another user's room.
 *  Couple pairs:  /api/cp/room with the seated users in the room.
 */
final class RoomNet {

    private RoomNet() {}

    private static MainActivity act;
    /**
     * Bound to the main looper, so every Tick and therefore step() runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Advanced on every step, even without a session, so the modulo schedule below keeps its
     * spacing.
     */
    private static long tick = 0;
    private static boolean hbWas = false;             // Last tick was "own open room"
    private static String themeKey = "";               // last sent (room|itemId)
    private static String visited = "";                // last visited room
    private static String themeRoom = "";              // last fetched room
    private static String themeFor = "";               // room the theme was last handled for
    private static String cprKey = "";                 // last sent user list
    /**
     * Millis of the last couple-pairs request, used for the 45 s refresh.
     */
    private static long couplePairsAt = 0;

    /** Emoji sent with the heartbeat. */
    private static String emoji = "";

    static void init(MainActivity a) {
        act = a;
        mainHandler.postDelayed(new Tick(), 2000);
    }

    static void emoji(String e) {
        // Null is ignored; an empty string makes the heartbeat fall back to PeopleCtl.myEmoji.
        if (e != null) emoji = e;
    }

    /** Whether the room view is shown for a room. */
    static boolean inRoom() {
        try {
            // The room view must be visible before the room checks below count.
            if (act == null || act.roomTop == null
                || act.roomTop.getVisibility() != View.VISIBLE) return false;
            // && binds tighter than ||: true when a room id is set, or when a room is open and not
            // kept; any failure counts as not in a room.
            return RoomSend.room().length() > 0 || RoomState.open() && !RoomState.kept();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void step() {
        tick++;
        // Without a session nothing is sent, but the tick count has already advanced.
        if (!Api.hasSession()) return;
        boolean in = inRoom();
        boolean own = in && RoomSend.own();
        String room = in ? RoomSend.room() : "";

        // Report a visit once when entering another user's room.
        if (in && !room.equals(visited) && !own && room.matches("^u-.*")) {
            visited = room;
            try {
                org.json.JSONObject b = new org.json.JSONObject();
                b.put("room", room);
                b.put("rid", RoomSend.rid());
                Api.post("/api/rs/visit", b, 1, new Ignore());
            } catch (Exception ignored) {}
        }
        if (!in) visited = "";

        // Room switch: sync or fetch the theme right away.
        if (in && !room.equals(themeFor)) {
            themeFor = room;
            theme(own);
        }
        if (!in) themeFor = "";

        // Own room keeper every 5th tick (~10 s).
        if (tick % 5 == 0) {
            if (own) {
                hbWas = true;
                try {
                    org.json.JSONObject hb = new org.json.JSONObject();
                    // Room name, falling back to the own name, then "Room".
                    String n = RoomMeta.name().trim();
                    if (n.length() == 0) n = PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : "Room";
                    hb.put("id", RoomSend.rid());
                    hb.put("name", n);
                    hb.put("emoji", emoji.length() > 0 ? emoji : PeopleCtl.myEmoji);
                    Api.post("/api/rooms/heartbeat", hb, 2, new Ignore());
                } catch (Exception ignored) {}
            } else if (hbWas) {
                hbWas = false;
                try {
                    org.json.JSONObject cl = new org.json.JSONObject();
                    cl.put("id", RoomSend.rid());
                    Api.post("/api/rooms/close", cl, 2, new Ignore());
                } catch (Exception ignored) {}
            }
            // Runs again every 5th tick: for the own room it does nothing unless the theme key
            // changed, and for another room it fetches the theme again.
            if (in) theme(own);
        }

        // Couple pairs while we are in a room (change+timer in refreshCouplePairs).
        if (tick % 2 == 0 && in) refreshCouplePairs();

        // Outside a room, prefetch one queued room theme per tick.
        if (!in && tick % 1 == 0) warmOne();
    }

    private static void theme(boolean own) {
        String room = RoomSend.room();
        if (own) {
            // Own room: send the equipped theme item when it changed.
            org.json.JSONObject t = StoreCtl.equipped("theme");
            // Key such as "u-abc|t7"; themeKey is set only by ThemeSet on success, so a failed
            // post is retried on a later pass.
            String k = room + "|" + (t == null ? "" : t.optString("id"));
            if (k.equals(themeKey)) return;
            try {
                org.json.JSONObject b = new org.json.JSONObject();
                b.put("room", room);
                b.put("item", t != null ? t.optString("id") : "");
                Api.post("/api/store/room-theme", b, 0, new ThemeSet(k));
            } catch (Exception ignored) {}
        } else {
            // Another room: fetch its theme.
            themeRoom = room;
            // Room id is URL-encoded into the query; apply=true marks this as the room being
            // shown.
            Api.get("/api/store/room-theme?room=" + Api.enc(room), 2, new ThemeGot(room, true));
        }
    }

    static final class ThemeSet implements Api.Callback {
        final String k;
        ThemeSet(String k) {
            this.k = k;
        }
        @Override public void done(Api.Result r) {
            if (r != null && r.ok) themeKey = k;
        }
    }

    static final class ThemeGot implements Api.Callback {
        final String code;
        final boolean apply;
        ThemeGot(String c, boolean a) {
            code = c;
            apply = a;
        }
        @Override public void done(Api.Result r) {
            if (r == null || !r.ok || r.json == null || act == null) return;
            Object th = r.json.opt("theme");
            boolean isO = th instanceof JSONObject;
            // Precache the theme image, then hand the theme to RoomLook.
            if (isO) {
                // The image is precached only when its absolute form is an https URL.
                String mi = FrameKit.abs(((JSONObject) th).optString("img", ""));
                if (mi.startsWith("https://")) act.precache(mi);
            }
            // A missing, JSON-null or non-object theme is passed on as null.
            RoomLook.theme(code, isO ? (JSONObject) th : null);
            if (apply && code.equals(RoomSend.room())) {
                /* nothing further for the current room */
            }
        }
    }

    static final class Ignore implements Api.Callback {
        @Override public void done(Api.Result r) {
            /* visit/heartbeat/close - ignore silently */
        }
    }

    /* === Theme prefetch for other rooms === */
    /** Room -> millis of the last prefetch (120 s apart at most once). */
    private static final HashMap<String, Long> warmAt = new HashMap<>();

    /** Rooms waiting for a theme prefetch. */
    private static final ArrayList<String> warmQ = new ArrayList<>();
    /** Couple pairs of the users in the room; read from other threads. */
    private static volatile JSONArray pairs = new JSONArray();

    /** Queues up to 6 non-main rooms of a room list for theme prefetch. */
    static synchronized void warm(JSONArray rooms) {
        // The cap of 6 counts entries already queued; main rooms are skipped, and a room is not
        // queued again while waiting or within 120 s of its last prefetch, e.g. one prefetched 100
        // s ago is skipped.
        long now = System.currentTimeMillis();
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            if (warmQ.size() >= 6) break;
            JSONObject r = rooms.optJSONObject(i);
            if (r == null || r.optBoolean("main", false)) continue;
            String room = r.optString("room", "");
            if (room.length() == 0) room = String.valueOf(r.opt("id"));
            Long last = warmAt.get(room);
            if ((last == null || now - last >= 120000L) && !warmQ.contains(room)) warmQ.add(room);
        }
    }

    /**
     * Takes rooms first in, first out, one per call, and stamps warmAt when the request is sent
     * rather than when it is answered.
     */
    private static synchronized void warmOne() {
        if (warmQ.isEmpty()) return;
        String room = warmQ.remove(0);
        warmAt.put(room, System.currentTimeMillis());
        Api.get("/api/store/room-theme?room=" + Api.enc(room), 2, new ThemeGot(room, false));
    }

    private static boolean okId(String s) {
        // 8 to 64 characters of letters, digits, underscore or dash.
        return s != null && s.matches("^[A-Za-z0-9_-]{8,64}$");
    }

    /** Collects the seated users' ids and asks for their couple pairs when the
     *  list changed or after 45 s. */
    private static void refreshCouplePairs() {
        ArrayList<String> ids = new ArrayList<>();
        try {
            // Our own id is included only while we hold a seat.
            if (act != null && act.mySeatNow() > 0 && okId(Api.sid())) ids.add(Api.sid());
            JSONArray seats = SeatsData.snapshot();
            String you = SeatsData.youId();
            for (int i = 0; seats != null && i < seats.length(); i++) {
                JSONObject seat = seats.optJSONObject(i);
                if (seat == null || seat.optInt("seat", 0) <= 0) continue;
                // Skips the seat whose id equals youId; each of did, uid and userid that is valid
                // is added once.
                if (you.length() > 0 && you.equals(String.valueOf(seat.opt("id")))) continue;
                for (String idKey : new String[] {"did", "uid", "userid"}) {
                    Object v = seat.opt(idKey);
                    String id = v == null ? "" : String.valueOf(v);
                    if (okId(id) && !ids.contains(id)) ids.add(id);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the seats skips this round without touching the pairs.
            return;
        }
        // Fewer than two users cannot form a pair; the pairs are cleared only once, while a
        // previous key is still set.
        if (ids.size() < 2) {
            if (cprKey.length() > 0) {
                cprKey = "";
                tellCpr("[]");
            }
            return;
        }
        // Sorting makes the key independent of seat order, e.g. seats b then a give "a,b" either
        // way.
        Collections.sort(ids);
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        String k = joined.toString();
        long now = System.currentTimeMillis();
        // Requests on a changed user list, or after 45 s with the same list.
        if (!k.equals(cprKey) || now - couplePairsAt >= 45000L) {
            cprKey = k;
            couplePairsAt = now;
            Api.get("/api/cp/room?u=" + Api.enc(k), 2, new Cpr());
        }
    }

    /** Stores the pairs and refreshes the seats. */
    private static void tellCpr(String json) {
        try {
            // The whole array is replaced through the volatile field, so readers on other threads
            // see either the old or the new list; invalid JSON gives an empty one.
            pairs = new JSONArray(json);
        } catch (Exception e) {
            pairs = new JSONArray();
        }
        VrCtl.refreshSeats();
    }

    static JSONArray pairs() {
        return pairs;
    }

    /** Answer of /api/cp/room. */
    static final class Cpr implements Api.Callback {
        @Override public void done(Api.Result r) {
            tellCpr(
                r != null && r.ok && r.json != null ? r.json.optJSONArray("pairs") == null ? "[]" : r.json.optJSONArray("pairs").toString() : "[]");
        }
    }

    static final class Tick implements Runnable {
        @Override public void run() {
            boolean roomOn = inRoom();
            // In the background and outside a room, skip the step and tick rarely.
            if (roomOn || MainActivity.isFront) {
                try {
                    step();
                } catch (Throwable ignored) {}
            }
            // 2 s while in a room or in front, otherwise 12 s; the Tick reschedules itself even
            // when step() throws.
            mainHandler.postDelayed(this, roomOn ? 2000 : MainActivity.isFront ? 2000 : 12000);
        }
    }
}
