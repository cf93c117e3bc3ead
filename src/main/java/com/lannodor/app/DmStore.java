/*
 * Keeps a per-account copy of direct-message threads, read marks, profile cards, first-seen times
 * for matches and a sync cursor, and saves them to SharedPreferences under keys suffixed with the
 * session id. A snapshot seeds an empty store through me(). A main-looper Tick then calls tick(),
 * which polls the sync endpoint; got() folds each answer in, settles pending bubbles, fetches
 * cards for unknown senders and pulls again after a full page. sendTo() adds a pending bubble that
 * sent() or a later sync settles. fill() builds the sidebar rows and the open thread into the
 * shell's payload. Every public entry point first calls loadFor(), so an account switch swaps the
 * whole state before anything else runs.
 */
package com.lannodor.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DmStore — the direct-message store for native chat.
 *
 * Per account it keeps the threads ({@code peerKey -> [{id, me, text, ts}]}, newest
 * last), the read marks, the profile cards, when each match was first seen and the
 * sync cursor ({@code since}), persisted in SharedPreferences. It is seeded from the
 * snapshot's {@code dmOld}, kept current by polling {@code /api/dm/sync}, fetches
 * unknown senders as people, records reads, and sends DMs as a local pending bubble
 * followed by MomCtl.dmSendJ.
 */
final class DmStore {
    /** Called when the store changed. */
    interface Done { void done(boolean relayout); }

    /**
     * tick() picks one of these three gaps: the live-channel gap first, then the hidden-shell gap,
     * otherwise the short one.
     */
    static final long LIVE_MS  = 60_000;   // sync gap while the live channel is up
    static final long ROOM_MS  =  6_000;   // sync gap while the shell is hidden
    static final long EVERY_MS =  3_000;   // sync gap otherwise
    /**
     * A sync answer with at least this many messages triggers an immediate second pull, and fill()
     * shows only this many of the newest messages.
     */
    static final int PAGE      = 200;      // a full page of messages
    /**
     * When a thread grows past this, got() keeps only its last 400 bubbles.
     */
    static final int KEEP_PER  = 400;      // per-peer cap
    /**
     * Used only in the failure backoff in got(), where it pushes the next sync attempt about 30
     * seconds out.
     */
    static final long KEEP_MS  = 30_000;

    // Persisted so a restart does not empty the sidebar.
    private static SharedPreferences prefs;
    /**
     * Stays empty until loadFor() sees a session id; save() writes nothing while it is empty.
     */
    private static String forSid = "";     // which account this store is for

    /**
     * Each bubble holds id, me, text and ts; a local send also carries pend=1 and sq until it is
     * settled.
     */
    private static JSONObject threads = new JSONObject();     // peerKey -> JSONArray of bubbles
    private static JSONObject readAt = new JSONObject();      // peerKey -> last-read id
    private static JSONObject users = new JSONObject();       // peerKey -> profileCard
    private static JSONObject matchAt = new JSONObject();     // peerKey -> when the match was first seen
    /**
     * The highest message id seen so far, sent as the since parameter of every sync.
     */
    private static long cursor = 0;
    private static long lastSyncMs = 0;
    /**
     * Keeps a single sync request in flight; got() clears it, and a repull sets it again.
     */
    private static boolean syncing = false;
    /**
     * Set only by me() from the snapshot's acct flag; until it is true, tick() never syncs and
     * fill() reports nosignup.
     */
    private static boolean hasAccount = false;

    /**
     * Holds "m:" plus a peer key for a DM, "sys" for the system chat, or empty; volatile because
     * openId() reads it without the lock.
     */
    private static volatile String open = "";   // the open conversation key

    /**
     * Grows by one per send, so each pending bubble has a seq that sent() can find again.
     */
    private static int sendSeq = 0;
    private static Done listener = null;
    private static MainActivity activity = null;
    private static Handler tickHandler = null;

    private DmStore() {}

    /**
     * Each call replaces the activity and the listener, but only the first call creates the
     * handler, schedules the first Tick 1.5 s later and starts LiveDm.
     */
    static void start(MainActivity act, Done l) {
        activity = act;
        listener = l;
        if (prefs == null && act != null)
            prefs = act.getApplicationContext()
                       .getSharedPreferences("lannodor_dm", android.content.Context.MODE_PRIVATE);
        if (tickHandler != null) return;
        tickHandler = new Handler(Looper.getMainLooper());
        tickHandler.postDelayed(new Tick(), 1500);
        LiveDm.start();
    }

    /**
     * Null, empty or unparsable text all give an empty object, so a damaged pref falls back to an
     * empty store.
     */
    private static JSONObject obj(String s) {
        if (s == null || s.length() == 0) return new JSONObject();
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Swaps the whole in-memory state whenever the session id changes and does nothing while it
     * stays the same; the stored values are read from keys prefixed dm:, rd:, us:, ma: and since:
     * followed by the id.
     */
    private static void loadFor() {
        String sid = Api.sid();
        if (prefs == null || sid.length() == 0) return;
        if (sid.equals(forSid)) return;
        forSid = sid;
        // These resets matter for the fields that are not reloaded from prefs: lastSyncMs forces a
        // prompt sync, and cursor is overwritten from prefs two lines below.
        cursor = 0; lastSyncMs = 0;
        syncing = false;                     // a sync for the OLD account must not gate this one
        // A conversation opened under the old account must not stay open under the new one.
        open = "";
        threads = obj(prefs.getString("dm:" + sid, ""));
        readAt  = obj(prefs.getString("rd:" + sid, ""));
        users   = obj(prefs.getString("us:" + sid, ""));
        matchAt = obj(prefs.getString("ma:" + sid, ""));
        cursor  = prefs.getLong("since:" + sid, 0);
    }

    /**
     * Writes all five values for the current account in one apply(), so they are always persisted
     * together.
     */
    private static void save() {
        try {
            if (prefs == null || forSid.length() == 0) return;
            prefs.edit()
                .putString("dm:" + forSid, threads.toString())
                .putString("rd:" + forSid, readAt.toString())
                .putString("us:" + forSid, users.toString())
                .putString("ma:" + forSid, matchAt.toString())
                .putLong("since:" + forSid, cursor)
                .apply();
        } catch (Exception ignore) {}
    }

    private static void notifyChanged() { if (listener != null) listener.done(true); }

    // --- bootstrap from the snapshot -------------------------

    /** Take the dmOld blob off a snapshot — but only FILL an empty store, so a late
     *  snapshot can not overwrite what the poller has learned. */
    static synchronized void me(JSONObject r) {
        // A null snapshot changes nothing, not even the account flag.
        if (r == null) return;
        loadFor();
        // The account flag is refreshed on every snapshot, even when the store is already filled.
        hasAccount = r.optBoolean("acct", false);
        JSONObject old = r.optJSONObject("dmOld");
        if (old == null) return;
        try {
            // The store is seeded only when it has no threads; a later snapshot leaves everything
            // untouched, including the read marks and cards.
            if (threads.length() == 0) {
                JSONObject dm = old.optJSONObject("dm");
                if (dm != null) {
                    Iterator<String> it = dm.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        JSONArray a = dm.optJSONArray(k);
                        JSONArray out = new JSONArray();
                        for (int i = 0; a != null && i < a.length(); i++) {
                            JSONObject m = a.optJSONObject(i);
                            if (m == null || m.optLong("id", 0) <= 0) continue;   // a temp bubble, never synced
                            out.put(m);
                        }
                        if (out.length() > 0) threads.put(k, out);
                    }
                }
                JSONObject rd = old.optJSONObject("rd");
                if (rd != null) {
                    Iterator<String> it = rd.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        long v = rd.optLong(k, 0);
                        // Read marks only move forward: a stored mark of 50 with a snapshot value
                        // of 40 stays 50.
                        if (v > readAt.optLong(k, 0)) readAt.put(k, v);
                    }
                }
                JSONObject u = old.optJSONObject("users");
                // Cards and match times are replaced whole by the snapshot's objects, not merged.
                if (u != null) users = u;
                JSONObject ma = old.optJSONObject("matchAt");
                if (ma != null) matchAt = ma;
                // The cursor never goes backward, so messages already synced are not requested
                // again.
                cursor = Math.max(cursor, old.optLong("since", 0));
                save();
            }
        } catch (Exception ignore) {}
    }

    // --- the poller ---------------------------------------------------------

    /** True while the shell is not showing; false if that can not be read. */
    private static boolean inRoom() {
        // A missing activity or shell counts as hidden, which selects the ROOM_MS gap; only a
        // thrown error reads as visible.
        try {
            return activity == null || activity.shell == null
                || activity.shell.getVisibility() != View.VISIBLE;
        } catch (Throwable th) {
            return false;
        }
    }

    /** Drop the sync gap so the next pass syncs at once. */
    static void nudge() {
        // Nudge runs on the main looper and clears lastSyncMs, so tick() sees the gap as passed at
        // once.
        if (tickHandler == null) return;
        tickHandler.post(new Nudge());
    }

    /** One poll pass: starts a sync once the gap has passed. */
    static synchronized void tick() {
        loadFor();
        // A sync in flight, a missing session or an account not yet flagged by a snapshot all skip
        // this pass.
        if (!hasAccount || !Api.hasSession() || syncing) return;
        long now = System.currentTimeMillis();
        // For example, with the live channel down and the shell visible the gap is 3 s, so a tick
        // 2 s after the last sync returns early.
        long gap = LiveDm.up ? LIVE_MS : (inRoom() ? ROOM_MS : EVERY_MS);
        if (now - lastSyncMs < gap) return;
        // The time is stamped before the request, so the gap counts from the start of a sync, not
        // from its answer.
        lastSyncMs = now;
        syncing = true;
        // The callback carries the current session id, so got() can drop an answer that arrives
        // after an account switch.
        Api.get("/api/dm/sync?since=" + cursor, 0, new Synced(forSid));
        // while the Messages pane is showing, refresh the matches as well
        try {
            if (activity != null && activity.shell != null && activity.shell.msgShown())
                NotifData.refresh(new Matches());
        } catch (Throwable ignore) {}
    }

    /** Fold the sync answer in. */
    static void got(String forS, Api.Result res) {
        ArrayList<String> unknownP = new ArrayList<String>();
        boolean relayout = false, repull = false;
        synchronized (DmStore.class) {
            syncing = false;
            // syncing is cleared before the account check, so a stale answer never blocks syncs
            // for the new account.
            if (!forS.equals(forSid)) return;          // account changed mid-flight
            if (res == null || !res.ok || res.json == null) {
                // back off before the next try
                lastSyncMs = System.currentTimeMillis() - (EVERY_MS - KEEP_MS);
                return;
            }
            try {
                String me = res.json.optString("me", "");
                // The answer's own id is what decides each message's direction below.
                MsgPerm.me(me);
                JSONArray ms = res.json.optJSONArray("msgs");
                for (int i = 0; ms != null && i < ms.length(); i++) {
                    JSONObject m = ms.optJSONObject(i);
                    if (m == null) continue;
                    long id = m.optLong("id", 0);
                    // A message from our id belongs to the recipient's thread; any other message
                    // belongs to its sender's.
                    boolean mine = m.optString("from", "").equals(me);
                    String peer = mine ? m.optString("to", "") : m.optString("from", "");
                    // drop senders that are not allowed
                    if (!mine && !MsgPerm.allowFrom(peer)) { cursor = Math.max(cursor, id); continue; }
                    if (peer.length() == 0) continue;
                    // The cursor advances for every message with a peer, duplicates and blocked
                    // senders included; empty peers leave it alone.
                    cursor = Math.max(cursor, id);
                    JSONArray arr = threads.optJSONArray(peer);
                    if (arr == null) { arr = new JSONArray(); threads.put(peer, arr); }
                    boolean dup = false;
                    // A message counts as a duplicate when its id is already stored, or when it is
                    // ours and settles a pending bubble.
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject have = arr.optJSONObject(j);
                        if (have == null) continue;
                        long hid = have.optLong("id", 0);
                        if (hid == id) { dup = true; break; }
                        // Pending bubbles are matched by text alone, so the first pending bubble
                        // with the same text gets the id: two pending "hi" bubbles are settled in
                        // list order.
                        if (mine && have.optInt("pend", 0) == 1
                            && have.optString("text", "").equals(m.optString("text", ""))) {
                            // OUR pending bubble came back from the server: settle it with its id
                            have.put("id", id);
                            have.put("pend", 0);
                            dup = true;
                            break;
                        }
                    }
                    if (dup) continue;
                    JSONObject rec = new JSONObject();
                    rec.put("id", id);
                    rec.put("me", mine);
                    rec.put("text", m.optString("text", ""));
                    // A message without an at time is stamped with the local clock.
                    rec.put("ts", m.optLong("at", System.currentTimeMillis()));
                    arr.put(rec);
                    // With 401 bubbles the copy starts at index 1 and keeps the newest 400, since
                    // bubbles are appended newest last.
                    if (arr.length() > KEEP_PER) {
                        JSONArray cut = new JSONArray();
                        for (int j = arr.length() - KEEP_PER; j < arr.length(); j++) cut.put(arr.opt(j));
                        threads.put(peer, cut);
                    }
                    // Each peer is queued once, and only when no card is stored and it is not in
                    // the match list.
                    if (!users.has(peer) && !unknownP.contains(peer) && !isMatch(peer))
                        unknownP.add(peer);
                    relayout = true;
                }
                if (cursor > 0) DmPoller.advanceCursor(cursor);
                if (ms != null && ms.length() >= PAGE) repull = true;
                // The open thread is marked read on every sync answer, so new messages in it never
                // count as unread.
                if (open.startsWith("m:")) {
                    String op = open.substring(2);
                    markRead(op);
                    if (op.length() > 0 && !users.has(op) && !isMatch(op))
                        Api.get("/api/users/" + Api.enc(op), 0, new Person(forS, op));
                }
                // Saves when anything was added or when the answer had messages, which covers
                // cursor moves and settled bubbles.
                if (relayout || (ms != null && ms.length() > 0)) save();
            } catch (Exception ignore) {}
        }
        // The card fetches start only after the lock is released; each Person callback checks the
        // account again.
        for (String p : unknownP)
            Api.get("/api/users/" + Api.enc(p), 0, new Person(forS, p));
        if (repull) {
            // a full page came back: pull again
            synchronized (DmStore.class) { syncing = true; }
            Api.get("/api/dm/sync?since=" + cursor, 0, new Synced(forS));
        }
        if (relayout) notifyChanged();
    }

    /**
     * The mark becomes the highest id in the thread, own messages included; pending bubbles have
     * id 0 and never raise it. It saves only when the mark moves forward.
     */
    private static void markRead(String peer) {
        try {
            JSONArray a = threads.optJSONArray(peer);
            long hi = 0;
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject m = a.optJSONObject(i);
                if (m != null) hi = Math.max(hi, m.optLong("id", 0));
            }
            if (hi > readAt.optLong(peer, 0)) { readAt.put(peer, hi); save(); }
        } catch (Exception ignore) {}
    }

    // --- the shell's calls ----------------------------------------------------

    static String openId() { return open; }

    /**
     * The thread being left and the one being opened are both marked read, so messages that
     * arrived while it was open do not count once it is closed.
     */
    static synchronized void open(String id) {
        loadFor();
        String was = open;
        if (was.startsWith("m:")) markRead(was.substring(2));
        open = (id == null) ? "" : id;
        // Opening the system chat marks it read through SysChat.
        if (open.equals("sys")) SysChat.read();
        if (open.startsWith("m:")) markRead(open.substring(2));
        notifyChanged();
    }

    /** Store a profile card under its "by" key. */
    static void addUser(String json) {
        // A card without a by key is ignored, and bad JSON is swallowed without notifying.
        try {
            JSONObject u = new JSONObject(json);
            String by = u.optString("by", "");
            if (by.length() == 0) return;
            synchronized (DmStore.class) {
                loadFor();
                JSONObject old = users.optJSONObject(by);
                // A nameless card never replaces a stored one, so a sparse fetch can not blank a
                // known name.
                if (old != null && u.optString("name", "").length() == 0) return; // never downgrade a name
                // A stored followed flag is kept when the new card does not say true, so an
                // incomplete card does not reset a follow.
                if (old != null && old.has("followed") && !u.optBoolean("followed", false))
                    u.put("followed", old.optBoolean("followed", false));
                users.put(by, u);
                save();
            }
            notifyChanged();
        } catch (Exception ignore) {}
    }

    // --- send --------------------------------

    static boolean mine(String threadKey) { return threadKey != null && threadKey.startsWith("m:"); }

    static void send(String text) {
        String t;
        // The open key is read under the lock, then the send runs against that snapshot of it.
        synchronized (DmStore.class) { t = open; }
        sendTo(t, text);
    }

    static void sendTo(String threadKey, String text) {
        String trimmed = (text == null) ? "" : text.trim();
        // Only "m:" threads accept sends, and text that trims to empty is dropped.
        if (!mine(threadKey) || trimmed.length() == 0) return;
        final String peer = threadKey.substring(2).trim();
        if (peer.length() == 0) return;
        // < 0: not now (SendLater may retry), 0: denied, otherwise send
        int ext = MsgPerm.canSend(peer, new SendLater(peer, trimmed));
        if (ext < 0) return;
        if (ext == 0) {
            MainActivity act = activity;
            if (act != null) act.natToast(MsgPerm.why(peer));
            return;
        }
        int seq;
        synchronized (DmStore.class) {
            loadFor();
            // The seq is taken under the same lock that appends the bubble, so no two bubbles
            // share one.
            seq = ++sendSeq;
            try {
                // local PENDING bubble, settled later by sent() or by the sync
                JSONArray a = threads.optJSONArray(peer);
                if (a == null) { a = new JSONArray(); threads.put(peer, a); }
                JSONObject m = new JSONObject();
                // An id of 0 marks the bubble as unsynced; me() skips such bubbles when seeding,
                // and markRead() ignores them.
                m.put("id", 0);
                m.put("me", true);
                m.put("text", trimmed);
                m.put("ts", System.currentTimeMillis());
                m.put("pend", 1);
                m.put("sq", seq);
                a.put(m);
            } catch (Exception ignore) { return; }
        }
        notifyChanged();
        // The bubble is drawn through notifyChanged() before the send starts, and sent() later
        // gets the same seq back.
        MomCtl.dmSendJ(seq, peer, trimmed);
    }

    /** The result of a send; `seq` finds the exact pending bubble. */
    static void sent(int seq, long postedId, String err) {
        // Every thread is scanned for the still-pending bubble with this seq; the scan stops at
        // the first thread that has it.
        synchronized (DmStore.class) {
            Iterator<String> it = threads.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONArray a = threads.optJSONArray(k);
                JSONArray out = new JSONArray();
                boolean hit = false;
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject m = a.optJSONObject(i);
                    if (m != null && m.optInt("sq", -1) == seq && m.optInt("pend", 0) == 1) {
                        hit = true;
                        // Success needs a postedId of zero or more and no error text; otherwise
                        // the bubble is left out of the rebuilt thread.
                        if (postedId >= 0 && (err == null || err.length() == 0)) {
                            try {
                                // An id already set by a sync that settled this bubble is kept;
                                // only an id of 0 takes postedId.
                                if (m.optLong("id", 0) == 0) m.put("id", postedId);
                                m.put("pend", 0); m.remove("sq");
                            } catch (Exception ignore) {}
                            out.put(m);
                        }
                        // posted ? kept as a plain bubble : dropped
                    } else out.put(m);
                }
                if (hit) { try { threads.put(k, out); } catch (Exception ignore) {} save(); break; }
            }
        }
        // The error text is shown as a toast whenever one is given, whether or not a pending
        // bubble was found.
        if (err != null && err.length() > 0 && activity != null) activity.natToast(err);
        notifyChanged();
    }

    // --- follow ----------------------------------------------------------------

    static void follow() {
        // Toggles following for the open DM peer only, and does nothing when no DM is open.
        final String peer;
        final boolean now;
        synchronized (DmStore.class) {
            if (!open.startsWith("m:")) return;
            peer = open.substring(2);
            JSONObject u = userFor(peer);
            // A card without a followed flag counts as followed, as fill() shows it; with no
            // card at all the current state reads as not followed, so the toggle follows.
            boolean was = u != null && u.optBoolean("followed", true);
            now = !was;
            if (u != null) {
                // The new state is stored only when a card exists, but PeopleCtl.follow is called
                // either way.
                try { u.put("followed", now); users.put(peer, u); save(); } catch (Exception ignore) {}
            }
        }
        PeopleCtl.follow(peer, now);
        notifyChanged();
    }

    // --- row building ----------------------

    private static boolean isMatch(String by) {
        // A linear scan of the match list by its by key; a null list means no match.
        JSONArray a = NotifData.matchList();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i);
            if (c != null && by.equals(c.optString("by", ""))) return true;
        }
        return false;
    }

    /**
     * For a match, returns a copy of its match card with followed set from the stored card, true
     * when none is stored; otherwise returns the stored card or null.
     */
    private static JSONObject userFor(String peer) {
        JSONArray a = NotifData.matchList();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i);
            if (c != null && peer.equals(c.optString("by", ""))) {
                JSONObject d = users.optJSONObject(peer);
                try {
                    JSONObject m = new JSONObject(c.toString());
                    // followed is false only when a stored card says false outright.
                    m.put("followed", d == null ? true : d.optBoolean("followed", true) != false);
                    return m;
                } catch (Exception ignore) { return c; }
            }
        }
        return users.optJSONObject(peer);
    }

    /**
     * Pads to two digits: 7 gives "07", 12 gives "12".
     */
    static String two(int n) { return (n < 10 ? "0" : "") + n; }
    static String dmy(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        // Calendar months count from 0, hence the +1: a March time gives "/03/".
        return two(c.get(Calendar.DAY_OF_MONTH)) + "/" + two(c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }
    static String hhmm(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    /**
     * Builds the photo list for a card: first the profile photo URL for uid, or for by when uid is
     * missing, then the av URL when it is not a data URI.
     */
    static JSONArray photos(JSONObject u) {
        JSONArray p = new JSONArray();
        if (u == null) return p;
        String av = u.optString("av", "");
        String uid = (u.opt("uid") == null) ? "" : String.valueOf(u.opt("uid"));
        String by = u.optString("by", "");
        String base = Api.base();
        // org.json turns a JSON null into the text "null", so that case also falls back to by.
        if (uid.length() <= 0 || "null".equals(uid)) uid = by;
        if (uid.length() > 0) p.put(base + "/api/profile/photo/" + Api.enc(uid) + ".jpg?v=1");
        if (av.length() > 0 && !av.startsWith("data:")) p.put(av);
        return p;
    }

    /** Per-peer unread count: own messages are always read; others are new while id > read mark. */
    private static int unreadOf(String peer) {
        // Unread messages are peer bubbles whose id is above the read mark, so with a mark of 10,
        // peer ids 9, 11 and 12 count as 2.
        JSONArray a = threads.optJSONArray(peer);
        long r = readAt.optLong(peer, 0);
        int n = 0;
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m == null || m.optBoolean("me", false)) continue;
            if (m.optLong("id", 0) > r) n++;
        }
        return n;
    }

    /**
     * The last bubble's time, or 0 for a missing or empty thread, so such peers sort after every
     * thread with messages.
     */
    private static long lastTs(String peer) {
        JSONArray a = threads.optJSONArray(peer);
        JSONObject l = (a == null || a.length() == 0) ? null : a.optJSONObject(a.length() - 1);
        return l == null ? 0 : l.optLong("ts", 0);
    }

    /**
     * Lists match peers first, then thread peers that have a stored card and either have messages
     * or are the open one; each key appears once.
     */
    private static ArrayList<String> people() {
        ArrayList<String> seen = new ArrayList<String>();
        JSONArray m = NotifData.matchList();
        for (int i = 0; m != null && i < m.length(); i++) {
            JSONObject c = m.optJSONObject(i);
            if (c == null) continue;
            String by = c.optString("by", "");
            if (by.length() == 0 || seen.contains(by)) continue;
            seen.add(by);
            // The first time a match is seen, the current time is stored for it; rowFor() shows
            // that date for an empty thread.
            if (!matchAt.has(by)) try { matchAt.put(by, System.currentTimeMillis()); save(); } catch (Exception ignore) {}
        }
        Iterator<String> it = threads.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONArray a = threads.optJSONArray(k);
            if (seen.contains(k)) continue;
            if ((a == null || a.length() <= 0) && !open.equals("m:" + k)) continue;
            if (!users.has(k)) continue;          // only peers with a known card
            seen.add(k);
        }
        // newest last message first; equal times keep their order
        ArrayList<String> sorted = new ArrayList<String>();
        // An insertion sort that places each peer before the first one with an older last message:
        // times 5, 9, 5 give 9, 5, 5, with equal times kept in input order.
        for (String p : seen) {
            long lp = lastTs(p);
            int pos = sorted.size();
            for (int i = 0; i < sorted.size(); i++)
                if (lastTs(sorted.get(i)) < lp) { pos = i; break; }
            sorted.add(pos, p);
        }
        return sorted;
    }

    /**
     * Builds one sidebar row: name, last text, date, unread count, photos, emoji and presence,
     * with empty values when no card is known.
     */
    private static JSONObject rowFor(String peer) throws Exception {
        JSONObject u = userFor(peer);
        JSONArray a = threads.optJSONArray(peer);
        JSONObject last = (a == null || a.length() == 0) ? null : a.optJSONObject(a.length() - 1);
        JSONObject row = new JSONObject();
        row.put("id", "m:" + peer);
        row.put("n", u == null ? "" : u.optString("name", ""));
        String txt;
        // An empty thread shows a fixed placeholder text instead of a last message.
        if (last == null) txt = "Say hi \uD83D\uDC4B";     // an empty thread
        else txt = last.optString("text", "").replaceAll("\\s+", " ");
        if (RcImg.is(txt)) txt = "\uD83D\uDCF7 Photo";
        row.put("last", txt);
        // An empty thread uses the match's first-seen time, or now when none was stored.
        row.put("when", dmy(last == null ? matchAt.optLong(peer, System.currentTimeMillis())
                                        : last.optLong("ts", 0)));
        // the open thread counts as read
        row.put("unread", open.equals("m:" + peer) ? 0 : unreadOf(peer));
        row.put("u", photos(u));
        row.put("e", u == null ? "" : u.optString("emoji", ""));
        // Being in a room or on the mic also makes the peer count as online.
        boolean inRoom = u != null && (u.optBoolean("in_room", false) || u.optBoolean("on_mic", false));
        boolean online = inRoom || (u != null && u.optBoolean("online", false));
        row.put("inRoom", inRoom);
        row.put("online", online);
        return row;
    }

    /** The sum of every listed peer's unread count except the open one. */
    private static int unreadAll() {
        // Goes through people(), so only peers listed in the sidebar add to the total.
        int t = 0;
        for (String peer : people())
            if (!open.equals("m:" + peer)) t += unreadOf(peer);
        return t;
    }

    /** Overlay the DM rows, the unread count and the open thread onto a payload. */
    static synchronized void fill(JSONObject p) {
        // A null payload is left alone; on any error the payload keeps whatever parts were already
        // written.
        if (p == null) return;
        loadFor();
        try {
            // unreadP keeps the count the payload came with; unread adds the DMs to it
            if (!p.has("unreadP")) p.put("unreadP", p.optInt("unread", 0));
            p.put("unread", p.optInt("unreadP", 0) + unreadAll());

            JSONObject msg = p.optJSONObject("msg");
            if (msg != null) {
                JSONArray out = new JSONArray();
                HashSet<String> uids = new HashSet<String>();
                for (String peer : people()) {
                    JSONObject u = userFor(peer);
                    String uid = (u != null && u.opt("uid") != null) ? String.valueOf(u.opt("uid")).trim() : "";
                    // Two keys with the same uid give only the first row; keys without a uid are
                    // always listed.
                    if (uid.length() > 0 && !uids.add(uid)) continue;    // same person two keys
                    out.put(rowFor(peer));
                }
                msg.put("ms", out);
                // The empty list is labelled nosignup without an account, err or loading while the
                // match list is null, and empty when it loaded with nothing to show.
                if (!hasAccount) msg.put("st", "nosignup");
                else if (out.length() > 0) msg.put("st", "ok");
                else {
                    JSONArray raw = NotifData.matchList();
                    if (raw == null) msg.put("st", NotifData.matchFailed() ? "err" : "loading");
                    else msg.put("st", "empty");
                }
            }

            if (open.startsWith("m:")) {
                String peer = open.substring(2);
                JSONObject u = userFor(peer);
                String uid = (u != null && u.opt("uid") != null) ? String.valueOf(u.opt("uid")).trim() : "";

                JSONObject chat = new JSONObject();
                chat.put("id", open);
                chat.put("n", u == null ? "" : u.optString("name", ""));
                chat.put("sys", false);
                chat.put("match", true);
                chat.put("uid", uid);
                // Without a card the chat shows as not followed; a card without the flag counts as
                // followed.
                chat.put("followed", u != null && u.optBoolean("followed", true));
                chat.put("u", photos(u));
                chat.put("e", u == null ? "" : u.optString("emoji", ""));

                // the thread merges every key with the same uid, deduped by id
                // (else timestamp/me/text)
                ArrayList<JSONObject> merged = new ArrayList<JSONObject>();
                HashSet<String> seen = new HashSet<String>();
                ArrayList<String> keys = new ArrayList<String>();
                keys.add(peer);
                // Other thread keys whose card has the same uid are merged into the open thread;
                // with no uid only the open key's thread is shown.
                if (uid.length() > 0) {
                    Iterator<String> it = threads.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        if (k == null || k.equals(peer)) continue;
                        JSONObject ku = userFor(k);
                        String ku0 = (ku != null && ku.opt("uid") != null) ? String.valueOf(ku.opt("uid")).trim() : "";
                        if (uid.equals(ku0)) keys.add(k);
                    }
                }
                for (int k = 0; k < keys.size(); k++) {
                    JSONArray a = threads.optJSONArray(keys.get(k));
                    for (int i = 0; a != null && i < a.length(); i++) {
                        JSONObject m = a.optJSONObject(i);
                        if (m == null) continue;
                        long mid = m.optLong("id", 0);
                        // Synced bubbles dedupe by id; pending ones dedupe by time, direction and
                        // text, so one message stored under two keys shows once.
                        String kk = mid > 0 ? "i:" + mid
                            : "t:" + m.optLong("ts", 0) + ":" + m.optBoolean("me", false)
                                + ":" + m.optString("text", "");
                        if (!seen.add(kk)) continue;
                        merged.add(m);
                    }
                }
                Collections.sort(merged, new ByMsgTs());
                // With 250 merged messages, start is 50 and the newest 200 are kept; with fewer
                // than 200 all are shown.
                int start = Math.max(0, merged.size() - PAGE);  // only the newest PAGE
                JSONArray msgs = new JSONArray();
                String today = dmy(System.currentTimeMillis());
                for (int i = start; i < merged.size(); i++) {
                    JSONObject m = merged.get(i);
                    long ts = m.optLong("ts", 0);
                    String d = dmy(ts);
                    JSONObject mm = new JSONObject();
                    mm.put("me", m.optBoolean("me", false));
                    mm.put("text", m.optString("text", ""));
                    // Messages from the current calendar day are labelled Today; others keep their
                    // day/month/year date.
                    mm.put("d", d.equals(today) ? "Today" : d);
                    mm.put("t", hhmm(ts));
                    msgs.put(mm);
                }
                chat.put("msgs", msgs);
                p.put("chat", chat);
            }
        } catch (Exception ignore) {}
    }

    static final class Tick implements Runnable {
        public void run() {
            // Syncs only while the activity is in front, but reschedules itself either way: every
            // 2 s in front and every 15 s in the background, for as long as the handler exists.
            if (MainActivity.isFront) {
                try { tick(); } catch (Throwable ignore) {}
            }
            // slower cadence while backgrounded
            if (tickHandler != null) tickHandler.postDelayed(this, MainActivity.isFront ? 2000 : 15000);
        }
    }

    static final class Synced implements Api.Callback {
        final String forS;
        Synced(String s) { forS = s; }
        /**
         * Passes the session id captured when the sync started, so got() can reject a stale
         * answer.
         */
        public void done(Api.Result r) { DmStore.got(this.forS, r); }
    }

    static final class Person implements Api.Callback {
        final String forS; final String cp;
        Person(String s, String p) { forS = s; cp = p; }
        public void done(Api.Result r) {
            if (r == null || !r.ok || r.json == null) return;
            JSONObject u = r.json.optJSONObject("user");
            if (u == null) return;
            synchronized (DmStore.class) {
                // A card that arrives after an account switch is dropped, so it never lands in the
                // new account's store.
                if (!forS.equals(forSid)) return;
                try {
                    // Cards returned without a by key are given the key they were fetched for,
                    // which photos() can fall back to.
                    if (!u.has("by")) u.put("by", cp);
                    users.put(cp, u);
                    save();
                } catch (Exception ignore) { return; }
            }
            notifyChanged();
        }
    }

    static final class Matches implements NotifData.Done {
        /**
         * A refreshed match list redraws only when the refresh asks for a relayout.
         */
        public void done(boolean relayout) { if (relayout) notifyChanged(); }
    }

    static final class Nudge implements Runnable {
        public void run() {
            // Clearing lastSyncMs makes any gap count as passed, but a sync already in flight
            // still blocks the tick.
            synchronized (DmStore.class) { lastSyncMs = 0; }
            try { tick(); } catch (Throwable ignore) {}
        }
    }

    static final class SendLater implements Runnable {
        final String peer; final String text;
        SendLater(String p, String t) { peer = p; text = t; }
        public void run() { DmStore.sendTo("m:" + peer, text); }
    }

    /** Oldest message first, id as the tiebreak. */
    static final class ByMsgTs implements Comparator<JSONObject> {
        /**
         * Sorts oldest first by ts, with id as the tiebreak: two bubbles at the same ts with ids 0
         * and 7 put the pending 0 first; a null compares as ts 0 and id 0.
         */
        public int compare(JSONObject a, JSONObject b) {
            long ta = a == null ? 0 : a.optLong("ts", 0);
            long tb = b == null ? 0 : b.optLong("ts", 0);
            if (ta != tb) return ta < tb ? -1 : 1;
            long ia = a == null ? 0 : a.optLong("id", 0);
            long ib = b == null ? 0 : b.optLong("id", 0);
            return ia < ib ? -1 : (ia > ib ? 1 : 0);
        }
    }
}
