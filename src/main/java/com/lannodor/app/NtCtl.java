/*
 * Turns freshly fetched comment, like and follower lists into phone notifications. init stores the
 * activity and starts a main-thread Tick that repeats every EVERY ms. Each tick asks
 * NotifData.refreshNotifs for new lists, and NotifData's gather hands them to fresh(). fresh
 * compares the ids with the newest id stored for each kind and account, and posts at most one
 * notification per kind. That record lives in its own preferences under "s_" plus the sid.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone alerts for new comments, likes and followers, worked out from refreshed notification
 * lists. Polls on a fixed interval through NotifData.
 */
final class NtCtl {
    private NtCtl() {}

    /**
     * Index k matches NotifData.KINDS and picks the TXT and TITLE entries.
     */
    static final String[] NAMES = {"comments", "likes", "followers"};
    static final String[] TXT = {
            " commented on your photo",
            " liked your photo",
            " started following you"
    };
    static final String[] TITLE = {"New comment", "New like", "New follower"};

    static final long EVERY = 60_000; // poll interval
    static final long FIRST = 2200;   // delay before the first poll after launch

    /**
     * Bound to the main looper, so Tick and its repeats run on the UI thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static SharedPreferences sp;
    private static MainActivity act;
    private static final Tick TICK = new Tick();

    static void init(MainActivity activity) {
        act = activity;
        // If this fails, sp stays null: seen() returns empty and keep does nothing, so each poll
        // treats every kind as a first sighting and posts nothing.
        try { sp = activity.getApplicationContext().getSharedPreferences("lannodor_ntpush", Context.MODE_PRIVATE); } catch (Exception e) { sp = null; }
        H.postDelayed(TICK, FIRST);
    }

    /** tests can hand this a plain prefs copy */
    static void initForTest(SharedPreferences prefs) {
        sp = prefs;
    }

    private static String sid() {
        String s = Api.sid();
        // A null sid maps to "", giving the key "s_".
        return s == null ? "" : s;
    }

    static synchronized JSONObject seen() {
        try {
            String s = sp != null ? sp.getString("s_" + sid(), "") : "";
            return s.length() > 0 ? new JSONObject(s) : new JSONObject();
        } catch (Exception e) { return new JSONObject(); }
    }

    private static synchronized void keep(JSONObject o) {
        try { if (sp != null) sp.edit().putString("s_" + sid(), o.toString()).apply(); } catch (Exception ignored) {}
    }

    // Stores an older seen record under the signed-in account (or the given sid when nobody is
    // signed in), unless that account already has one.
    static synchronized void migrate(String requestedSid, String installed) {
        // Text shorter than 3 chars is ignored; the JSONObject parse throws on bad JSON and skips
        // the write, and an existing record is never overwritten.
        if (sp == null || installed == null || installed.length() < 3) return;
        String sid = sid().length() > 0 ? sid() : (requestedSid == null ? "" : requestedSid);
        try {
            if (sp.getString("s_" + sid, "").length() == 0) {
                new JSONObject(installed);
                sp.edit().putString("s_" + sid, installed).apply();
            }
        } catch (Exception ignored) {}
    }

    /** posts only in the background, with alerts switched on and the permission granted */
    private static boolean wantPost() {
        if (postForTest) return true;
        if (act == null || PushNotif.front || !SetCtl.pushOn()) return false;
        return "1".equals(act.pushPerm());
    }

    /** tests: stand in for the shade so posts can be seen without a device */
    static boolean postForTest = false;
    /**
     * Every post is recorded here, even when the real post is skipped.
     */
    static final ArrayList<String> SENT = new ArrayList<String>();

    /**
     * Given a fresh reading, decide what is new and turn it into a notification:
     *   - the first sighting of a kind records the newest id and posts nothing
     *   - several new items of one kind arrive as ONE post
     *   - every post checks wantPost() first
     */
    static void fresh(JSONObject c, JSONObject l, JSONObject f) {
        JSONObject[] now = {c, l, f};
        JSONObject have = seen();
        boolean changed = false;
        for (int k = 0; k < 3; k++) {
            if (now[k] == null) continue;
            JSONArray items = now[k].optJSONArray("items");
            if (items == null) continue;
            long head = 0;
            int n = 0;
            String first = null;
            String who = "";
            String about = "";
            try {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    long id = it.optLong("id", 0);
                    // head is the largest id in the list, in whatever order the items come.
                    if (id > head) head = id;
                }
                if (!have.has(NAMES[k])) {
                    // First time we see this kind: record the head, post nothing.
                    have.put(NAMES[k], head);
                    changed = true;
                    continue;
                }
                long got = have.optLong(NAMES[k], 0);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // Example: with 40 stored and ids 43, 41, 38, n is 2, who comes from 43 (first
                    // in list order), the text is "X and 1 more liked your photo", and 43 is
                    // stored.
                    if (it.optLong("id", 0) <= got) continue;
                    n++;
                    if (first == null) { first = NAMES[k]; who = it.optString("name", ""); about = it.optString("text", ""); }
                }
                if (n > 0) {
                    // Max keeps the record from ever moving back.
                    have.put(NAMES[k], Math.max(got, head));
                    changed = true;
                    if (who == null || who.length() == 0) who = "Someone";
                    // The comment text is added only for the comments kind, and only when a single
                    // item is new.
                    String body = k == 0 && about != null && about.length() > 0 ? ": " + about : "";
                    if (n > 1) {
                        about = who + " and " + (n - 1) + " more" + TXT[k];
                    } else {
                        about = who + TXT[k] + body;
                    }
                    // The record has already moved forward, so items that arrive while no post is
                    // wanted are never announced later.
                    if (wantPost()) {
                        if (about.length() > 300) about = about.substring(0, 300);
                        post(TITLE[k], about, "nt:" + first);
                    }
                }
            } catch (Exception ignored) {}
        }
        // One write per call, covering every kind that changed.
        if (changed) keep(have);
    }

    private static void post(String title, String text, String key) {
        SENT.add(title + "|" + text + "|" + key);
        if (act == null || postForTest) return;
        PushNotif.post(act, title, text, key);
    }

    /** one poll: refreshes the notification lists, whose result reaches fresh() */
    static void tick() {
        // Skips when the app is not in front and alerts are off; the refresh is still held back by
        // NotifData's cooldown.
        if (act == null || !PushNotif.front && !SetCtl.pushOn()) return;
        NotifData.refreshNotifs(act.shell != null
                ? new NativeShell.Refill(act.shell) : null);
    }

    static final class Tick implements Runnable {
        public void run() {
            // a failed poll must never stop the next one
            try { tick(); } catch (Exception ignored) {}
            // Reposted after every run, even a failed one.
            H.postDelayed(this, EVERY);
        }
    }
}
