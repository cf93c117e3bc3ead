/*
 * Polls for new direct messages while KeepAliveService runs, so a message that arrives while the
 * app is in the background still shows a tray notification. start() runs one daemon thread that
 * wakes every POLL_MS and, when the sink can show notifications (the app is not in front and
 * notifications are allowed), calls /api/dm/sync?since=<cursor> synchronously. Each incoming
 * message (from != the account's own key, allowed by MsgPerm) becomes Sink.show(title, text,
 * "m:<peer>"), one notification per sender carrying the newest text; MainActivity opens that chat
 * from the tag. The cursor is the highest message id seen, kept per session id in preferences;
 * DmStore pushes its own cursor through advanceCursor, so messages already seen in the app while
 * it is in front are never notified. The very first poll for an account with no cursor only
 * records the cursor.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background DM poller behind the foreground service's notifications. */
final class DmPoller {
    private DmPoller() {}

    /** Where the service shows what the poller finds. */
    interface Sink {
        boolean canShow();
        void show(String title, String text, String key);
    }

    /** Time between polls while notifications can be shown. */
    static final long POLL_MS = 15000;
    /** Same page size as DmStore: a full page means more are waiting. */
    private static final int PAGE = 200;
    /** At most this many pages are pulled in one pass. */
    private static final int MAX_PAGES = 5;

    private static Context app;
    private static SharedPreferences sp;
    private static volatile Sink sink;
    private static Thread thread;
    /** Cursor for the session id in curSid; reloaded from prefs when the session changes. */
    private static long cursor = 0;
    private static String curSid = "";
    /** The session whose first pass (the seeding one) has run; later passes may notify. */
    private static String seeded = "";

    static synchronized void init(Context c) {
        if (c == null || app != null) return;
        app = c.getApplicationContext();
        sp = app.getSharedPreferences("lannodor_dmpoll", Context.MODE_PRIVATE);
    }

    /** Starts the poll thread (once) and points it at this sink. */
    static synchronized void start(Sink s) {
        sink = s;
        if (thread != null && thread.isAlive()) return;
        Thread t = new Thread(new Loop(), "dm-poll");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stops the poll thread; a poll in flight finishes but shows nothing. */
    static synchronized void stop() {
        sink = null;
        if (thread != null) thread.interrupt();
        thread = null;
    }

    /** DmStore saw messages up to this id in the app: never notify them. Its syncs in the
     *  background (a LiveDm nudge) do not count: those messages are still news for the tray. */
    static void advanceCursor(long c) {
        if (!PushNotif.front) return;
        synchronized (DmPoller.class) {
            String sid = Api.sid();
            if (sid.length() == 0) return;
            loadFor(sid);
            if (c > cursor) { cursor = c; save(); }
        }
    }

    /** Switches the in-memory cursor to this session id (caller holds the class lock). */
    private static void loadFor(String sid) {
        if (sid.equals(curSid)) return;
        curSid = sid;
        cursor = sp != null ? sp.getLong("c:" + sid, 0) : 0;
        // Nothing of our own yet: start from the cursor DmStore saved for this account.
        if (cursor <= 0 && app != null) {
            try {
                cursor = app.getSharedPreferences("lannodor_dm", Context.MODE_PRIVATE).getLong("since:" + sid, 0);
            } catch (Throwable ignored) {}
        }
    }

    private static void save() {
        if (sp != null && curSid.length() > 0) sp.edit().putLong("c:" + curSid, cursor).apply();
    }

    static final class Loop implements Runnable {
        @Override public void run() {
            while (true) {
                synchronized (DmPoller.class) { if (thread != Thread.currentThread()) return; }
                try { pass(); } catch (Throwable t) { CrashLog.soft("dm poll", t); }
                try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** One poll pass, on the poll thread. */
    static void pass() {
        Sink s = sink;
        if (s == null || !Api.hasSession()) return;
        String sid = Api.sid();
        long since;
        boolean seed;
        synchronized (DmPoller.class) {
            loadFor(sid);
            since = cursor;
            seed = cursor <= 0 && !sid.equals(seeded);
        }
        // In front, DmStore syncs and advances the cursor itself, so the poller stays quiet; only
        // its seeding pass runs, so that an account with no messages yet gets its first one told.
        if (!seed && !s.canShow()) return;
        // newest text per sender, in arrival order
        LinkedHashMap<String, String> latest = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        long top = since;
        for (int page = 0; page < MAX_PAGES; page++) {
            Api.Result r = Api.getSync("/api/dm/sync?since=" + top, 0, 15000);
            if (r == null || !r.ok || r.json == null) break;
            if (!sid.equals(Api.sid())) return;        // account changed mid-flight
            String me = r.json.optString("me", "");
            JSONArray ms = r.json.optJSONArray("msgs");
            int n = ms != null ? ms.length() : 0;
            for (int i = 0; i < n; i++) {
                JSONObject m = ms.optJSONObject(i);
                if (m == null) continue;
                long id = m.optLong("id", 0);
                if (id <= top && top > 0) continue;
                top = Math.max(top, id);
                String from = m.optString("from", "");
                if (from.length() == 0 || from.equals(me)) continue;
                if (!allowed(from)) continue;
                String text = m.optString("text", "").replaceAll("\\s+", " ").trim();
                if (RcImg.is(text)) text = "\uD83D\uDCF7 Photo";
                if (text.length() == 0) continue;
                latest.remove(from);
                latest.put(from, text);
                Integer k = counts.get(from);
                counts.put(from, k == null ? 1 : k + 1);
            }
            if (n < PAGE) break;
        }
        synchronized (DmPoller.class) {
            if (!sid.equals(curSid)) return;
            if (top > cursor) { cursor = top; save(); }
            seeded = sid;
        }
        // A first pass for an account only seeds the cursor: old history is not news.
        if (seed) return;
        s = sink;
        if (s == null || !s.canShow()) return;
        for (Map.Entry<String, String> e : latest.entrySet()) {
            String from = e.getKey();
            int k = counts.get(from);
            String title = nameOf(sid, from);
            if (k > 1) title = title + " (" + k + ")";
            s.show(title, e.getValue(), "m:" + from);
        }
    }

    /** MsgPerm decides which senders may reach me; any failure lets the message through. */
    private static boolean allowed(String from) {
        try { return MsgPerm.allowFrom(from); } catch (Throwable t) { return true; }
    }

    /** Sender's name from the profile cards DmStore keeps for this account or from the match list,
     *  else a generic title. */
    private static String nameOf(String sid, String peer) {
        try {
            if (app != null) {
                SharedPreferences dm = app.getSharedPreferences("lannodor_dm", Context.MODE_PRIVATE);
                String us = dm.getString("us:" + sid, "");
                if (us.length() > 0) {
                    JSONObject u = new JSONObject(us).optJSONObject(peer);
                    String n = u != null ? u.optString("name", "").trim() : "";
                    if (n.length() > 0) return n;
                }
            }
            // DmStore keeps no card for a match (a mutual follow): its name is in NotifData's list.
            JSONArray ms = NotifData.matchList();
            for (int i = 0; ms != null && i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i);
                String n = m == null ? "" : m.optString("name", "").trim();
                if (n.length() > 0 && peer.equals(m.optString("by"))) return n;
            }
        } catch (Throwable ignored) {}
        return "New message";
    }
}
