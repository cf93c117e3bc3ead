/*
 * Drives the room screen's native views from a main-thread loop. screen(true) sets the page
 * background, applies RoomLook and starts a single Tick that calls push() every 400 ms, and
 * screen(false) stops it and resets the shared state. push() builds one JSON message per view id
 * and hands it to UiTask only when its text differs from the copy in LAST. It then refreshes
 * seats, photo, server signals and mute state, and warns once if the seats stay empty. init() must
 * run first, because every entry point returns early while act is null.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Pushes the native room views (top bar, seats, bar, side, notice, chat, mini player)
 * on a fixed tick while the room screen is showing.
 */
final class RoomViews {

    static final boolean ENABLED = true;
    /** Tick period, ms. */
    static final long EVERY = 400L;

    private static MainActivity act;
    private static final Handler H =
            new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks(TICK) can find and drop any copy already queued on
     * H.
     */
    private static final Tick TICK = new Tick();

    final static int TOP = 47, SEATS = 48, BAR = 49, NOTICE = 50, SIDE = 51, CHAT = 53,
            MINI = 60;

    // view id -> last JSON sent, so each view is only written when its content changes.
    private static final HashMap<Integer, String> LAST = new HashMap<>();
    /**
     * Tick checks this flag first, so a run that was already queued when screen(false) cleared it
     * stops without posting again.
     */
    private static boolean running = false;

    private RoomViews() {}

    static void init(MainActivity a) { act = a; }

    /** Clears the send cache so the next push re-sends every view even if unchanged. */
    static void again() { LAST.clear(); }

    static boolean on() { return act != null; }

    static void screen(boolean on) {
        if (!on()) return;
        if (on) {
            // Room screen: navy page background, then the room's own look on top of it
            act.applyPageBg("#0A0E1A");
            RoomLook.now();
            if (!running) { running = true;
                // Only one loop can start, because of the running check, and the queue is emptied
                // before the post so no stray copy runs alongside it.
                H.removeCallbacks(TICK); H.post(TICK); }
        } else {
            // Clearing LAST makes the next visit resend every view, and the empty-seat timer
            // restarts with a warning allowed again.
            running = false; H.removeCallbacks(TICK); LAST.clear();
            noMemSince = 0; noMemTold = false;
            // Leaving the room: light page background again, and idle the shell
            act.applyPageBg("#F4F6FA");
            if (RoomOpen.on() && act.shell != null) act.shell.setIdle(true);
        }
    }

    private static void send(int id, JSONObject msg) {
        String s = msg.toString();
        // The match is on the whole string, so a view whose JSON is text-equal to the last one
        // sent is skipped entirely.
        if (s.equals(LAST.get(id))) return;   // unchanged, don't queue another message
        LAST.put(id, s);
        new UiTask(act, id, s).run();
    }

    /** Build every view and send the ones that changed. */
    static void push() throws Exception {
        // Nothing is built or sent while the room isn't open or RoomState.kept() is true.
        if (act == null || !RoomState.open() || RoomState.kept()) return;

        JSONObject top = new JSONObject()
                .put("show", true).put("j", 1).put("pt", 6);
        RoomTopCtl.fill(top);
        send(TOP, top);

        send(SEATS, new JSONObject().put("show", true).put("j", 1).put("nat", 1).put("b", Api.base())
          .put("me", new JSONObject().put("nm", PeopleCtl.myName).put("e", PeopleCtl.myEmoji))
          .put("dec", new JSONObject()));

        send(BAR, new JSONObject().put("show", true).put("j", 1)
                .put("h", 58).put("pl", 8).put("pr", 8).put("pt", 8).put("pb", 6));

        // Side, notice and chat are only sent when RoomLayout could place them
        JSONObject sd = new JSONObject().put("show", true).put("j", 1)
                .put("idx", carIdx()).put("pct", RocketCtl.pct());
        // When RoomLayout declines, nothing is sent and LAST keeps the previous message, so a
        // later identical one is still skipped.
        if (RoomLayout.side(act, sd)) send(SIDE, sd);
        JSONObject ns = new JSONObject().put("show", true).put("j", 1);
        if (RoomLayout.notice(act, ns)) send(NOTICE, ns);
        JSONObject ts = new JSONObject().put("show", true).put("j", 1)
                .put("in", 0).put("jl", 1);
        if (RoomLayout.chat(act, ts)) send(CHAT, ts);
        send(MINI, mini());

        if (act.roomBar != null) act.roomBar.seatVis();

        act.seatsRefresh();

        MyPhoto.ensure();
        RoomSig.serverPoll();

        act.muteSync();

        // Tell the user once if the seats stay empty for more than 12s
        if (SeatsData.hasMembers()) { noMemSince = 0; return; }
        if (noMemSince == 0) { noMemSince = System.currentTimeMillis(); return; }
        if (noMemTold || System.currentTimeMillis() - noMemSince <= 12000) return;
        noMemTold = true;
        act.natToast("Seats not loading - " + act.voiceStatus());
    }

    private static long noMemSince = 0; private static boolean noMemTold = false;

    /** Hold the rocket on its current tab for 6s. */
    private static long carHold = 0, carBase = 0; private static int carAt = 1;
    static void holdCar() { carHold = System.currentTimeMillis() + 6000; }
    /** Park the rocket on a tab, counting from now. */
    static void carSet(int i) { carAt = i; carBase = System.currentTimeMillis();
        holdCar(); }
    /**
     * Current rocket tab: held right after a set, else advancing one tab every 4s.
     * HIDE_RK: only tabs 1 and 2 are used.
     */
    static int carIdx() {
        long now = System.currentTimeMillis();
        if (now < carHold) return carAt;
        // Counting starts when the hold ends. E.g. carAt=1 and hold ending at T give over=2 at
        // T+8000, which yields tab 1 with HIDE_RK ((0+2)%2+1) and tab 0 without it ((1+2)%3). The
        // HIDE_RK branch only gives 1 or 2, and the other branch gives 0 to 2.
        long base = Math.max(carBase, carHold);
        int over = (int)((now - base) / 4000);
        return NRoomSide.HIDE_RK
                ? Math.max(0, (carAt - 1 + over) % 2) + 1 : Math.max(0, (carAt + over) % 3);
    }

    /** Mini player: shown while music is loaded, its page is closed and the mini isn't turned off. */
    static JSONObject mini() throws Exception {
        JSONObject m = new JSONObject().put("j", 1);
        // The mini view is always sent, with show=false when hidden, so it turns off after having
        // been shown.
        if (!MusicCtl.has() || MusicCtl.isOpen() || MusicCtl.miniOff()) return m.put("show", false);
        return m.put("show", true)
                .put("t", MusicCtl.title())
                .put("pl", MusicCtl.playing() ? 1 : 0)
                .put("vol", MusicCtl.vol());
    }

    static final class Tick implements Runnable {
        @Override public void run() {
            if (!running) return;
            // Exceptions are swallowed so a failing push never stops the loop from rescheduling.
            try { push(); } catch (Exception ignored) {}
            try {
                // Wake the shell while the room and its top bar are visible (0 = View.VISIBLE)
                if (RoomOpen.on() && act.shell != null && act.shell.getVisibility() == 0
                        && act.roomTop != null && act.roomTop.getVisibility() == 0
                        && RoomState.open() && !RoomState.kept())
                    act.shell.setIdle(false);
            } catch (Exception ignored) {}
            H.postDelayed(this, EVERY);
        }
    }
}
