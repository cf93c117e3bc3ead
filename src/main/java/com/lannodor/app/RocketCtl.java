/*
 * Tracks the rocket for the current room by polling the server once a second, and turns each
 * answer into on-screen effects. Tick runs on the main-looper Handler, calls ask, and Got stores
 * the reply in st together with the room it was fetched for. Each reply then refreshes the open
 * page, redraws the side icon for the level, handles a new launch and shows any flash banner. A
 * launch schedules StartShow for the flight and Grab to claim the reward, and Grabbed retries when
 * the server says it is early. All state is static and shared, and init must run first: until it
 * does, act is null and ask returns at once.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

final class RocketCtl {
    private RocketCtl(){}

    private static MainActivity act;
    private static SharedPreferences sp;
    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * st is only valid while stRoom equals the current room; state() returns null otherwise, so a
     * switch of room hides the old data.
     */
    private static JSONObject st = null;
    private static String stRoom = "";

    private static long lastAsk = 0;
    /**
     * Allows one request in flight: ask sets it and Got.done clears it.
     */
    private static volatile boolean busy = false;
    /**
     * Seconds from the flash to the launch start; it limits banner age and shifts the flight start
     * in launchCheck.
     */
    static final float WAIT_BN = 10;
    /**
     * Launch ids already handled, so each launch schedules its flight and grab once; the set is
     * cleared whole after 200 entries.
     */
    private static final java.util.HashSet<String> seen = new java.util.HashSet<String>();
    /**
     * Starts at 0 so the first sideIcon call always draws.
     */
    private static int iconLv = 0;
    private static final java.util.HashSet<String> bannerSeen = new java.util.HashSet<String>();

    static final String RULES =
        "1. Every room has its own rocket. Coins of the gifts sent in the room fill the rocket (Lucky gifts count 20%).\n\n" +
        "2. When the fuel tube reaches 100% the rocket launches. The TOP 1, TOP 2 and TOP 3 senders of that level get their rewards at once.\n\n" +
        "3. Everyone in the room when the rocket launches can grab the In Room reward (a random share, while it lasts).\n\n" +
        "4. There are 5 levels. After Lv.5 the next round starts - every round gives bigger rewards (Higher Round, Richer Rewards).\n\n" +
        "5. Every rocket goes back to Lv.1 and Round 1 at 00:00 (India time) - see Reset countdown.\n\n" +
        "6. Rocket king: every coin you send counts for the weekly Rocket king list (Monday ~ Sunday).";

    static void init(MainActivity activity) {
        act = activity;
        // With sp null, animOn and soundOn return true and the setters save nothing.
        try { sp = activity.getApplicationContext().getSharedPreferences("lannodor_rocket", Context.MODE_PRIVATE); }
        catch (Throwable ignored) { sp = null; }
        // Tick posts itself again every second, so each init call starts another loop.
        H.postDelayed(new Tick(), 2500);
        H.postDelayed(new FirstIcon(), 1500);
    }

    static boolean animOn() { return sp == null || sp.getBoolean("anim", true); }
    static boolean soundOn() { return sp == null || sp.getBoolean("sound", true); }
    static void setSound(boolean on) {
        if (sp != null) sp.edit().putBoolean("sound", on).apply();
        if (!on) RocketSound.stopAll();
    }
    static void setAnim(boolean on) {
        if (sp != null) sp.edit().putBoolean("anim", on).apply();
    }

    static boolean inRoom() {
        try {
            // Needs the room top bar visible and a non-empty room id; any exception counts as not
            // in a room.
            return act != null && act.roomTop != null && act.roomTop.getVisibility() == View.VISIBLE
                && RoomSend.room().length() > 0;
        } catch (Throwable e) { return false; }
    }

    static String roomName() {
        try {
            // Only the owner sends a room name; everyone else sends an empty rn.
            if (!RoomSend.own()) return "";
            String n = RoomMeta.name();
            if (n == null || n.trim().length() == 0) n = RoomMeta.myName();
            return n == null ? "" : n.trim();
        } catch (Throwable e) { return ""; }
    }

    /**
     * The session id is preferred, with RoomSend.rid() as fallback.
     */
    static String me() { return Api.sid().length() > 0 ? Api.sid() : RoomSend.rid(); }

    static JSONObject state() {
        JSONObject s = st;
        if (s == null || !stRoom.equals(RoomSend.room())) return null;
        return s;
    }

    static double pct() {
        JSONObject s = state();
        if (s == null) return 0;
        // Clamped to 0..100, so a reply of 130 gives 100 and -5 gives 0.
        return Math.max(0, Math.min(100, s.optDouble("pct", 0)));
    }

    static boolean pageOpen() {
        return act != null && act.rocketPage != null && act.rocketPage.showing();
    }
    static void open() {
        if (act == null || act.rocketPage == null) return;
        act.rocketPage.open();
        // force skips the 2-second throttle so the page fills at once.
        ask(true);
    }
    static void close() {
        if (pageOpen()) act.rocketPage.hide();
    }

    static void ask(final boolean force) {
        if (act == null || busy) return;
        final String room = RoomSend.room();
        // With the page open, the request goes out even with an empty room.
        if (room.length() == 0 && !pageOpen()) return;
        // An unforced call within 2000 ms of the last one is dropped, and the busy check drops any
        // call while one is pending.
        if (!force && System.currentTimeMillis() - lastAsk < 2000) return;
        busy = true;
        lastAsk = System.currentTimeMillis();
        Api.get("/api/rocket/state?room=" + Api.enc(room) + "&id=" + Api.enc(me())
            + "&rn=" + Api.enc(roomName()), 2, new Got(room));
    }

    static final class Got implements Api.Callback {
        final String room;
        Got(String room) { this.room = room; }
        public void done(Api.Result r) {
            // Cleared before the checks, so failed replies also free the next request.
            busy = false;
            if (r == null || !r.ok || r.json == null) return;
            // A reply for a room the user has since left is discarded.
            if (!room.equals(RoomSend.room())) return;
            st = r.json;
            stRoom = room;
            if (pageOpen()) act.rocketPage.setData(r.json);
            sideIcon(r.json.optInt("lv", 1));
            launchCheck(r.json);
            bannerCheck(r.json.optJSONObject("flash"));
        }
    }

    static void sideIcon(int lv) {
        int L = Math.max(1, Math.min(5, lv));
        if (L == iconLv || act == null) return;
        try {
            // The bitmap is twice 40x56 dp, and u is the largest unit that fits both w/1.3 and
            // h/1.45.
            int w = NUi.dp(40) * 2, h = NUi.dp(56) * 2;
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            float u = Math.min(w / 1.3f, h / 1.45f);
            new RocketArt().icon(c, w / 2f, h * 0.040f, u, L, 0.30f);
            // The bitmap is cached under "rk" before the side bar is told to show it.
            NRoomSide.ICONS.put("rk", bm);
            iconLv = L;
            if (act.roomSide != null) act.roomSide.icon("rk");
        } catch (Throwable t) { CrashLog.soft("rocket icon", t); }
    }

    static void bannerCheck(JSONObject fl) {
        if (fl == null || act == null || act.roomFx == null || !inRoom()) return;
        String lid = fl.optString("lid", "");
        String room = fl.optString("room", "");
        if (lid.length() == 0 || room.length() == 0 || bannerSeen.contains(lid)) return;
        // A missing ago becomes 99, which the age check rejects.
        double ago = fl.optDouble("ago", 99);
        // too old to announce
        if (ago > WAIT_BN + 2) return;
        // With WAIT_BN 10, a flash up to 12 s old is shown, e.g. ago 11.5 passes and 12.5 does
        // not.
        if (bannerSeen.size() >= 200) bannerSeen.clear();
        bannerSeen.add(lid);
        int lv = Math.max(1, Math.min(5, fl.optInt("lv", 1)));
        // Back-dated by ago so the banner countdown matches the server, e.g. ago 3 gives a start
        // 3000 ms in the past.
        long start = System.currentTimeMillis() - (long) (ago * 1000);
        boolean mine = room.equals(RoomSend.room());
        String sub = mine ? ("Lv." + lv + " rocket is ready - the launch starts in " + (int) WAIT_BN + " s")
                          : ("Lv." + lv + " rocket is launching, go and grab the rewards");
        try { GiftFx.rocketBanner(room, fl.optString("rname", ""), lv, sub, start, mine); }
        catch (Throwable t) { CrashLog.soft("rocket banner", t); }
    }

    private static void launchCheck(JSONObject s) {
        JSONObject l = s.optJSONObject("launch");
        if (l == null) return;
        String lid = l.optString("id", "");
        if (lid.length() == 0 || seen.contains(lid)) return;
        if (seen.size() >= 200) seen.clear();
        seen.add(lid);
        int lv = l.optInt("lv", 1);
        // A missing ago becomes 999, which rules out both the flight and the grab.
        float ago = (float) l.optDouble("ago", 999);
        // flyOld is how far into the flight we are: ago 4 gives -6 and the flight is posted for
        // 6000 ms later; ago 15 plays from 5 s in; ago 25 gives 15, past 11.8, so no flight.
        float flyOld = ago - WAIT_BN;
        boolean fly = flyOld < 11.8f && animOn() && inRoom() && act.rocketFly != null;
        if (fly) {
            if (flyOld < 0) H.postDelayed(new StartShow(RoomSend.room(), lv, l.optInt("round", 1)),
                (long) (-flyOld * 1000));
            else {
                if (pageOpen()) act.rocketPage.hide();
                act.rocketFly.play(lv, l.optInt("round", 1), flyOld);
            }
        }
        long gap;
        // The grab waits for the flight to end: ago 4 gives 17300 ms with a flight and 16300 ms
        // without, never under 300 ms, and only if ago is at most 60.
        if (fly) gap = (long) ((22.8f - ago) * 1000) - 1500;
        else gap = (long) Math.max(300, (20f - ago) * 1000 + 300);
        if (ago <= 60) H.postDelayed(new Grab(RoomSend.room(), lid, lv, fly), Math.max(300, gap));
    }

    static final class StartShow implements Runnable {
        final String room; final int lv; final int round;
        StartShow(String room, int lv, int round) {
            this.room = room; this.lv = lv; this.round = round;
        }
        public void run() {
            try {
                // Rechecked when it fires, since the user may have left the room or turned
                // animation off during the delay.
                if (act != null && act.rocketFly != null && room.equals(RoomSend.room())
                    && inRoom() && animOn()) {
                    if (pageOpen()) act.rocketPage.hide();
                    act.rocketFly.play(lv, round, 0);
                }
            } catch (Throwable t) { CrashLog.soft("rocket start", t); }
        }
    }

    static final class Grab implements Runnable {
        final String room; final String lid; final int lv; final boolean shown;
        Grab(String room, String lid, int lv, boolean shown) {
            this.room = room; this.lid = lid; this.lv = lv; this.shown = shown;
        }
        public void run() {
            // Grab is also the retry task for Grabbed, so the room is checked on every run.
            if (!room.equals(RoomSend.room())) return;
            try {
                Api.post("/api/rocket/grab", new JSONObject()
                    .put("id", me()).put("room", room).put("lid", lid)
                    .put("name", PeopleCtl.myName), 2, new Grabbed(this));
            } catch (Exception ignored) {}
        }
    }

    static final class Grabbed implements Api.Callback {
        final Grab g; final int lv; final boolean shown;
        Grabbed(Grab g) { this.g = g; lv = g.lv; shown = g.shown; }
        public void done(Api.Result r) {
            // server says it is too early: retry after the given wait
            if (r != null && r.ok && r.json != null && "early".equals(r.json.optString("kind", ""))) {
                // wait seconds plus 400 ms, clamped to 400..12000, e.g. wait 2.5 gives 2900 ms.
                long wait = (long) (r.json.optDouble("wait", 1) * 1000) + 400;
                H.postDelayed(g, Math.max(400, Math.min(12000, wait)));
                return;
            }
            if (r == null || !r.ok || r.json == null) {
                // The flight that was shown still gets its reward call, with null for the result.
                if (shown && act != null && act.rocketFly != null) act.rocketFly.reward(null, lv);
                return;
            }
            JSONObject j = r.json;
            long gain = j.optLong("coins", 0);
            if (gain > 0) try {
                // A numeric diamonds field means the reply carries the balance, applied by
                // GiftCtl.Bal; otherwise a full resync runs.
                if (j.opt("diamonds") instanceof Number) new GiftCtl.Bal(j).run();
                else new GiftCtl.Resync().run();
            } catch (Throwable ignore) {}
            // The reward shows if the flight was shown or coins were won, then a forced ask
            // refreshes the state.
            if ((shown || gain > 0) && act != null && act.rocketFly != null) act.rocketFly.reward(j, lv);
            ask(true);
        }
    }

    static void toast(final String s) { if (act != null) act.natToast(s); }

    static void goRoom(String room, String name) {
        if (room == null || room.length() == 0 || act == null) return;
        if (room.equals(RoomSend.room())) { toast("You are in this room"); return; }
        close();
        try {
            // The room id is sent as both room and id.
            RoomOpen.go("join", new JSONObject()
                .put("room", room).put("id", room).put("name", name == null ? "" : name).toString());
        } catch (Exception ignored) {}
    }

    static final class FirstIcon implements Runnable {
        /**
         * Draws the Lv.1 icon before any state arrives.
         */
        public void run() { sideIcon(1); }
    }

    static final class Tick implements Runnable {
        public void run() {
            try {
                if (pageOpen() && !RoomState.open()) close();
                // Polls while in a room or with the page open, either in the foreground or after
                // 15 s without a request; ask still applies its own throttle. With no room open
                // the stored state is cleared.
                if ((inRoom() || pageOpen())
                    && (MainActivity.isFront || System.currentTimeMillis() - lastAsk > 15000)) ask(false);
                else if (!RoomState.open()) { st = null; stRoom = ""; }
            } catch (Throwable t) { CrashLog.soft("rocket tick", t); }
            // Posted outside the try, so a tick that throws does not end the loop.
            H.postDelayed(this, 1000);
        }
    }
}
