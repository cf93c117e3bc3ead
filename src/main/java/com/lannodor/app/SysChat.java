/*
 * Keeps the pinned system thread: a local log of at most 100 entries, stored in shared preferences
 * under keys ending in the account scope, plus the latest server feed held in memory. Every entry
 * point calls same() first, so a change of Api.sid() swaps in that account's log and unread count
 * and clears the feed before anything is read or written. push and send append through add, pull
 * requests the feed and FeedCb stores it, and fill merges both lists into the host's message data
 * for the thread list and the open chat. A migration that arrives before sign-in is parked and
 * applied by same() once an id exists.
 */
package com.lannodor.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Lannodor" system conversation: the server feed (/api/sys/feed) merged with the
 * user's own locally stored notes, shown as a pinned "sys" thread in the Message tab.
 * The local log is persisted per account scope.
 */
final class SysChat {
    private SysChat() { }

    /**
     * Set by init and used only to post shell refills to the UI thread, so refills are skipped
     * until init has run.
     */
    private static MainActivity act;
    /**
     * Null if init never ran or failed; every read and write checks it, so the class then keeps
     * its state in memory only.
     */
    private static SharedPreferences sp;
    private static String forSid;                 // account scope the local cache belongs to
    private static JSONArray list = new JSONArray(); // [{text,ts,me?}] local cache
    /**
     * Counts incoming entries added while the sys thread was not open, and is persisted under u_
     * plus the scope.
     */
    private static int unread = 0;
    /**
     * Set before a feed request and cleared by FeedCb.done or by a failing pull, so only one
     * request is in flight; pull reads it without the class lock.
     */
    private static volatile boolean pulling = false;
    /**
     * Time of the last issued pull; zero means none yet in this scope, which makes fill start one.
     */
    private static long pulledAt = 0L;
    private static JSONArray srvList = new JSONArray(); // latest {msgs} from the feed
    private static String pending = null;         // migration payload parked until a user is signed in

    static void init(MainActivity host) {
        act = host;
        try { sp = host.getApplicationContext().getSharedPreferences("lannodor_sys", MainActivity.MODE_PRIVATE); }
        catch (Exception t) { sp = null; }
    }

    /**
     * True only for the thread id "sys", so callers can route that id here.
     */
    static boolean mine(String id) { return "sys".equals(id); }

    /** Switch the local cache to the account scope when the signed-in user changes. */
    private static synchronized void same() {
        // The early return on an unchanged scope keeps this cheap enough to call at the start of
        // every entry point.
        String s = Api.sid();
        if (s.equals(forSid)) return;
        forSid = s;
        // Resets everything first, so a failed load below leaves an empty scope instead of the
        // previous account's data.
        list = new JSONArray();
        srvList = new JSONArray();
        unread = 0;
        pulledAt = 0L;
        try {
            if (sp != null) {
                list = new JSONArray(sp.getString("l_" + s, "[]"));
                unread = (int) sp.getLong("u_" + s, 0L);
            }
        } catch (Exception t) { list = new JSONArray(); }
        // A migration parked before sign-in: adopt it into this account, once.
        if (pending != null && s.length() > 0) { String p = pending; pending = null; migrateNow(p); }
    }

    /**
     * Saves the log, the unread count and the migration marker together under the current scope
     * and swallows storage errors; because every save sets m_, an account that has stored anything
     * here is never migrated afterwards.
     */
    private static synchronized void keep() {
        try {
            if (sp != null) sp.edit()
                    .putString("l_" + forSid, list.toString())
                    .putLong("u_" + forSid, unread)
                    .putBoolean("m_" + forSid, true)
                    .apply();
        } catch (Exception t) { }
    }

    /**
     * Migrate an older thread ({sys:[…],sent:[…]}) into the local cache once per account.
     */
    static synchronized void migrate(final String json) {
        // Only the latest parked payload is kept; a second call before sign-in replaces the first.
        if (Api.sid().length() == 0) { pending = json; return; } // no account yet — adopt at sign-in
        same();
        migrateNow(json);
    }

    private static synchronized void migrateNow(String json) {
        try {
            // The m_ marker makes migration run once per scope; migration replaces the local log
            // rather than merging into it.
            if (sp != null && sp.getBoolean("m_" + forSid, false)) return;
            JSONObject lm = new JSONObject(json == null ? "{}" : json);
            ArrayList<JSONObject> all = new ArrayList<JSONObject>();
            JSONArray sy = lm.optJSONArray("sys");
            JSONArray se = lm.optJSONArray("sent");
            // Entries without text are dropped, and a missing ts becomes 0, which sorts them
            // first.
            for (int i = 0; sy != null && i < sy.length(); i++) { JSONObject m = sy.optJSONObject(i); if (m != null && m.optString("text").length() > 0) all.add(new JSONObject().put("text", m.optString("text")).put("ts", m.optLong("ts", 0))); }
            for (int i = 0; se != null && i < se.length(); i++) { JSONObject m = se.optJSONObject(i); if (m != null && m.optString("text").length() > 0) all.add(new JSONObject().put("text", m.optString("text")).put("ts", m.optLong("ts", 0)).put("me", true)); }
            Collections.sort(all, new ByTs());
            list = new JSONArray();
            // Keeps the newest 100: with 130 entries, i starts at 30, so entries 30 through 129
            // survive.
            for (int i = Math.max(0, all.size() - 100); i < all.size(); i++) list.put(all.get(i));
            // Even with nothing to migrate, stamp the marker so migrate never runs again.
            keep();
        } catch (Exception t) { }
    }

    /** Append one entry to the local log, bound it, bump unread (if not read), persist, refresh. */
    private static void add(String text, boolean me) {
        // Holding the class lock across the scope check, append, trim and save stops a scope
        // switch from writing one account's entry under another's keys; the refill is posted after
        // the lock is released.
        synchronized (SysChat.class) {
            same();
            try {
                JSONObject m = new JSONObject().put("text", text).put("ts", System.currentTimeMillis());
                if (me) m.put("me", true);
                list.put(m);
                // Trims from the front to the newest 100: at 101 entries the copy starts at index
                // 1.
                if (list.length() > 100) { JSONArray t = new JSONArray(); for (int i = list.length() - 100; i < list.length(); i++) t.put(list.opt(i)); list = t; }
                // Own messages, and messages that arrive while the sys thread is open, never raise
                // the badge.
                if (!me && !DmStore.openId().equals("sys")) unread++;
                keep();
            } catch (Exception ign) { return; }
        }
        // Not reached on an exception, because the catch returns first.
        if (act != null && act.shell != null) act.runOnUiThread(new Runnable() { public void run() { try { act.shell.refill(); } catch (Exception e) { } } });
    }

    /**
     * Null or blank text is ignored, and text is stored trimmed.
     */
    static void push(String text) { if (text == null || text.trim().length() == 0) return; add(text.trim(), false); } // incoming
    static void send(String text) { if (text == null || text.trim().length() == 0) return; add(text.trim(), true); }  // mine

    /**
     * Reports zero while the thread is open without clearing the stored count; read() clears it.
     */
    static synchronized int unread() { same(); return DmStore.openId().equals("sys") ? 0 : unread; }

    /**
     * Clears and saves the count only if it changed, then forces a feed pull past the 30 s
     * throttle.
     */
    static synchronized void read() { same(); if (unread != 0) { unread = 0; keep(); } pull(true); }

    /** Refresh the server feed. Throttled to once per 30s; `force` bypasses the throttle. */
    static void pull(boolean force) {
        try {
            same();
            long now = System.currentTimeMillis();
            // With pulledAt 10000 and now 35000, only 25 s have passed, so an unforced pull
            // returns here; at 40000 it goes ahead.
            if (pulling || (!force && now - pulledAt < 30000)) return;
            final String sid = Api.sid();
            final String sh = GiftCtl.WalletName.id();
            if (sid.length() == 0 && sh.length() == 0) return; // nothing to address the feed by
            // Both are set before the request, so a call made during the request, or within 30 s
            // of it, is refused.
            pulling = true;
            pulledAt = now;
            // The callback records the scope the pull was issued for; an exception while issuing
            // the request resets pulling in the catch.
            Api.get("/api/sys/feed?id=" + Api.enc(sid) + "&sh=" + Api.enc(sh), 2, new FeedCb(forSid));
        } catch (Exception t) { pulling = false; }
    }

    /** Merge feed + local log into the Message tab as the first pinned "sys" thread. */
    static void fill(JSONObject data) {
        if (data == null) return;
        try {
            JSONArray local; JSONArray srv; int pin;
            // Snapshots the scope's lists and badge count under the lock; pin is zero while the
            // thread is open.
            synchronized (SysChat.class) { same(); local = list; srv = srvList; pin = unread(); }

            // No pull yet in this account scope: start one.
            if (pulledAt == 0 && Api.hasSession()) pull(false);

            ArrayList<JSONObject> m = new ArrayList<JSONObject>();
            HashSet<String> seen = new HashSet<String>();
            for (int i = 0; srv != null && i < srv.length(); i++) {
                JSONObject s = srv.optJSONObject(i); if (s == null) continue;
                // Server entries are deduplicated by id, falling back to ts|text when there is no
                // id; they are added before local entries, so a server entry wins when both have
                // the same key.
                if (seen.add(s.optString("id", s.optLong("ts") + "|" + s.optString("text")))) m.add(s);
            }
            for (int i = 0; local != null && i < local.length(); i++) {
                JSONObject s = local.optJSONObject(i); if (s == null) continue;
                // Local entries carry no id — key by content so duplicates collapse into one bubble.
                if (seen.add(s.optLong("ts") + "|" + s.optString("text"))) m.add(s);
            }
            // The merged list is then ordered by ts and cut to the newest 100, as in add.
            Collections.sort(m, new ByTs());
            JSONArray all = new JSONArray();
            for (int i = Math.max(0, m.size() - 100); i < m.size(); i++) all.put(m.get(i));
            JSONObject latest = all.length() > 0 ? all.optJSONObject(all.length() - 1) : null;
            String today = DmStore.dmy(System.currentTimeMillis());

            JSONObject msgs = data.optJSONObject("msg");
            if (msgs != null) {
                // The preview shows hh:mm when the latest entry is from today and the date
                // otherwise; it is empty when there are no entries, and the preview text then
                // falls back to WELCOME.
                String when = latest == null ? "" : (DmStore.dmy(latest.optLong("ts")).equals(today) ? DmStore.hhmm(latest.optLong("ts")) : DmStore.dmy(latest.optLong("ts")));
                // Runs of whitespace, line breaks included, collapse to one space so the preview
                // stays on one line; own messages get a prefix.
                String last = latest == null ? WELCOME : (latest.optBoolean("me", false) ? "You: " : "") + latest.optString("text").replaceAll("\\s+", " ");
                JSONArray pl = new JSONArray().put(new JSONObject().put("id", "sys").put("n", "Lannodor").put("last", last).put("when", when).put("unread", pin).put("u", new JSONArray()).put("e", ""));
                msgs.put("sys", pl);
            }
            int oi = data.optInt("unreadP", 0);
            // Swaps the part of the total named by unreadP for this thread's count: unread 7,
            // unreadP 2 and pin 3 give 8, and a negative difference is floored at 0.
            data.put("unread", Math.max(0, data.optInt("unread", 0) - oi) + pin);

            if (DmStore.openId().equals("sys")) {
                JSONArray msgJ = new JSONArray();
                // The welcome text always leads the open chat, ahead of all merged entries.
                msgJ.put(new JSONObject().put("me", false).put("text", WELCOME).put("d", "Today").put("t", ""));
                for (int i = 0; i < all.length(); i++) { JSONObject x = all.optJSONObject(i); if (x == null) continue; String day = DmStore.dmy(x.optLong("ts")); msgJ.put(new JSONObject().put("me", x.optBoolean("me", false)).put("text", x.optString("text")).put("d", day.equals(today) ? "Today" : day).put("t", DmStore.hhmm(x.optLong("ts")))); }
                data.put("chat", new JSONObject().put("id", "sys").put("n", "Lannodor").put("sys", true).put("match", false).put("uid", "").put("followed", false).put("u", new JSONArray()).put("e", "").put("msgs", msgJ));
            }
        } catch (Exception t) { }
    }

    static final String WELCOME = "Welcome to Lannodor! Set your name in Me > profile, open your room from Home > Mine, or join someone who is live.";

    static final class ByTs implements java.util.Comparator<JSONObject> {
        /**
         * A missing ts counts as 0, so such entries sort first; Collections.sort is stable, so
         * entries with equal stamps keep their insertion order.
         */
        public int compare(JSONObject a, JSONObject b) { return Long.compare(a.optLong("ts"), b.optLong("ts")); }
    }

    /** Adopt the pulled feed, then re-merge on the UI thread. */
    static final class FeedCb implements Api.Callback {
        // The account scope this pull was issued for. If the user has since switched or
        // logged out, the feed is dropped instead of being cached under the new account.
        final String sid0;
        FeedCb(String sid0) { this.sid0 = sid0; }
        public void done(Api.Result res) {
            // Cleared first, so a failed or empty response still lets the next pull run.
            pulling = false;
            if (res == null || !res.ok || res.json == null) return;
            JSONArray msgs = res.json.optJSONArray("msgs");
            if (msgs == null) return;
            // same() runs first so that an account switch since the request is detected; the new
            // feed replaces srvList whole.
            synchronized (SysChat.class) { same(); if (!sid0.equals(forSid)) return; srvList = msgs; }
            if (act != null && act.shell != null) act.runOnUiThread(new Runnable() { public void run() { try { act.shell.refill(); } catch (Exception t) { } } });
        }
    }
}
