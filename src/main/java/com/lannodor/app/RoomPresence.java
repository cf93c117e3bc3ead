/*
 * Keeps this device's presence in a voice room alive by posting its seat, speaking and mic state
 * to the rooms presence endpoint and passing the returned member list to a listener. A main-thread
 * loop runs tick every 250ms and decides whether to send. A single-thread executor does each
 * blocking post, and the reply comes back to the main thread as got. A generation counter bumped
 * by start and stop lets got discard replies from an earlier session, and the busy flag keeps at
 * most one post in flight.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomPresence {
    private static final long TICK_MS = 250;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs posts in the order they were submitted, so the leave notice queued by
     * stop runs after any presence post still waiting.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable tickRun = new Tick(this, false);
    private final Runnable forceRun = new Tick(this, true);
    private final String url;
    private final String did, name, emoji, room, pw;
    private final boolean own;
    private final Listener listener;
    private volatile boolean running = false;
    /**
     * Each Send captures this value, and got ignores any reply whose generation no longer matches.
     */
    private volatile int gen = 0;
    private int seat = 0;
    private boolean speaking = false, micOn = false;
    private String lastKey = "";
    private long lastAt = 0;
    /**
     * Set when a post is queued and cleared in got, so tick never queues a second post while one
     * is still waiting for its reply.
     */
    private boolean busy = false;
    /**
     * Wall-clock time of the last 200 reply for the current generation; it stays 0 until one
     * arrives.
     */
    volatile long lastOkAt = 0L;

    public interface Listener {
        void onMembers(JSONArray members, String you, int count);
    }

    public RoomPresence(String base, String id, String nm, String em,
                        String room, boolean own, String pw, Listener l) {
        this.url = base + "/api/rooms/presence";
        this.did = id; this.name = nm; this.emoji = em; this.room = room;
        this.own = own; this.pw = pw == null ? "" : pw; this.listener = l;
    }

    public void start() {
        running = true; gen++;
        // Clearing lastKey and lastAt makes the first tick treat the state as new, and forceRun
        // sends it at once anyway.
        lastKey = ""; lastAt = 0; busy = false;
        main.removeCallbacks(tickRun);
        main.post(forceRun);
    }

    public void setSeat(int seat) {
        this.seat = seat;
        // A seat change is pushed right away through a forced tick instead of waiting for the
        // change rule.
        if (running) { main.removeCallbacks(tickRun); main.post(forceRun); }
    }

    /**
     * Speaking and mic changes are not pushed here; the next regular tick sees them through the
     * state key.
     */
    public void setSpeaking(boolean s) { this.speaking = s; }
    public void setMic(boolean m) { this.micOn = m; }

    public void stop() {
        if (!running) return;
        running = false; gen++;
        main.removeCallbacks(tickRun);
        main.removeCallbacks(forceRun);
        // send a leave notice (best-effort)
        try { io.execute(new Send(this, body(true), -1)); } catch (Exception ig) {}
        io.shutdown();
    }

    void tick(boolean force) {
        if (!running) return;
        // Each tick schedules the next one at its end, so any pending tick is removed first to
        // keep a single chain.
        main.removeCallbacks(tickRun);
        long now = System.currentTimeMillis();
        // Identical state is resent every 1.0s (1.5s for unseated, silent non-owners);
        // a state change is sent after at most 350ms.
        String key = seat + "|" + (speaking ? 1 : 0) + "|" + (micOn ? 1 : 0);
        long idle = seat > 0 || speaking || own ? 1000L : 1500L;
        boolean changed = !key.equals(lastKey) && now - lastAt > 350;
        // Example: an unseated, silent non-owner is sent at t=0. Unchanged, it is next sent at
        // t=1750, the first tick where the gap is over 1500. If it starts speaking at t=100, the
        // tick at t=250 sees a gap of only 250ms, so the send happens at t=500.
        if (!busy && (force || changed || now - lastAt > idle)) {
            lastKey = key; lastAt = now; busy = true;
            // If the executor rejects the task, busy is cleared so a later tick can try again.
            try { io.execute(new Send(this, body(false), gen)); }
            catch (Exception e) { busy = false; }
        }
        main.postDelayed(tickRun, TICK_MS);
    }

    /**
     * Serializes the current state, with leave=1 only for the final notice; any JSON failure
     * yields "{}".
     */
    private String body(boolean leave) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", did); o.put("name", name); o.put("emoji", emoji);
            o.put("room", room); o.put("own", own ? 1 : 0);
            o.put("seat", seat); o.put("speaking", speaking ? 1 : 0);
            o.put("mic", micOn ? 1 : 0); o.put("leave", leave ? 1 : 0);
            // The constructor turns a null password into an empty one, so the field is left out in
            // that case.
            if (pw.length() > 0) o.put("pw", pw);
            // Account id, only sent when signed in and well-formed.
            try {
                org.json.JSONObject me = Account.profile();
                String aid = me == null ? "" : me.optString("id", "");
                // Example: a profile id of 5 characters or one containing a dot is left out and
                // the request still goes through.
                if (aid.matches("[A-Za-z0-9_-]{8,64}")) o.put("acct", aid);
            } catch (Exception ignore) {}
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    void got(int g, int code, String text) {
        // busy is cleared before the generation check, so even a stale reply frees the send slot.
        busy = false;
        if (g != gen || !running) return;
        if (code == 200) lastOkAt = System.currentTimeMillis();
        // On a non-200 code or an empty body, lastErr keeps at most 80 characters of the body and
        // the listener is not called.
        if (code != 200 || text == null || text.length() == 0) {
            lastErr = "presence " + code + (text == null ? "" : (" " + (text.length() > 80 ? text.substring(0, 80) : text)));
            return;
        }
        lastErr = "";
        try {
            JSONObject j = new JSONObject(text);
            String se = j.optString("seat_err", "");   // seat-join failure reported by the server
            if (se.length() > 0) lastSeatErr = se;
            JSONArray members = j.optJSONArray("members");
            // A reply without a members array leaves the listener untouched; count falls back to
            // the array length.
            if (members == null) return;
            if (listener != null)
                listener.onMembers(members, j.optString("you", ""),
                        j.optInt("count", members.length()));
        } catch (Exception ignore) {}
    }

    /**
     * Static, so the last errors are shared by all instances and visible across threads.
     */
    static volatile String lastErr = "";
    static volatile String lastSeatErr = "";

    /**
     * Two instances exist per presence, a regular one and a forced one, so the handler can remove
     * each one on its own.
     */
    private static class Tick implements Runnable {
        private final RoomPresence p; private final boolean force;
        Tick(RoomPresence p, boolean force) { this.p = p; this.force = force; }
        public void run() { p.tick(force); }
    }

    /**
     * Runs on the io thread and hands the code and text back to the main thread through Got,
     * tagged with the generation taken when it was queued.
     */
    private static class Send implements Runnable {
        private final RoomPresence p; private final String body; private final int g;
        Send(RoomPresence p, String body, int g) { this.p = p; this.body = body; this.g = g; }
        public void run() {
            VoiceHttp.Res r = VoiceHttp.post(p.url, body, 8000);
            if (g < 0) return;
            p.main.post(new Got(p, g, r.code, r.text));
        }
    }

    private static class Got implements Runnable {
        private final RoomPresence p; private final int g, code; private final String text;
        Got(RoomPresence p, int g, int code, String text) {
            this.p = p; this.g = g; this.code = code; this.text = text;
        }
        public void run() { p.got(g, code, text); }
    }
}
