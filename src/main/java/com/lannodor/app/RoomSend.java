/*
 * Keeps the active room's chat context as static state and sends chat messages for it. ctx loads
 * the room code, ids, name, ownership and ban flag from JSON and passes parts on to the gift,
 * seat, home, emoji and signal helpers. send runs the checks and adds a local entry, and post
 * issues the API call. Done handles the reply: it retries rate-limited posts through Again, and on
 * success inserts the server's comment if the room is unchanged. A completion signal goes through
 * done only for positive sequence numbers, and list refreshes run on the main thread through
 * Relist.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends room chat to /api/comments. Regular messages get an optimistic pending entry that is
 *  dropped on failure and replaced by the acknowledged comment on success. Sig payloads (#@...)
 *  post silently without a pending entry. */
final class RoomSend {
    /**
     * Bodies with this prefix skip the ban check, the chat-permission check and the local pending
     * entry.
     */
    static final String SIG = "#@";
    private static MainActivity act;
    /**
     * Empty strings mean no value; send treats a room as active when either code or rid is
     * non-empty.
     */
    private static volatile String code = "", rid = "", name = "", did = "", uid = "";
    private static volatile boolean ban = false;

    /**
     * 1 marks the room owner; any other value counts as not owner.
     */
    private static volatile int own = 0;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RoomSend() {}

    static void init(MainActivity a) { act = a; }

    /**
     * A null input is parsed as an empty object and missing keys fall back to empty or 0. A
     * malformed string changes nothing, because parsing fails before any field is assigned.
     */
    static void ctx(String json) {
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            code = o.optString("code", "");
            rid = o.optString("rid", "");
            name = o.optString("name", "");
            did = o.optString("did", "");
            uid = o.optString("uid", "");
            own = o.optInt("own", 0);
            // Either form bans: {"ban":1} and {"ban":true} both set it.
            ban = o.optInt("ban",0)==1 || o.optBoolean("ban",false);
            GiftCtl.me(name, o.optString("uid", ""));
            
            SeatCtl.ctx(o);
        if (own == 1) com.lannodor.app.HomeData.ownRoom(code);
            RoomNet.emoji(o.optString("em",""));
            // owner only: admin, ban and mute lists
            if (own == 1) RoomSig.ownerLists(o.optString("ad",""), o.optString("bn",""), o.optString("mu",""));
        } catch (Exception ignore) {}
    }

    static String room() { return code; }
    /** Forget the active room. */
    static void clearRoom() { code = ""; rid = ""; own = 0; }
    static boolean own() { return own == 1; }
    static String rid() { return rid; }
    static String myName() { return name; }
    /**
     * Blank or whitespace-only names are ignored; other names are stored trimmed.
     */
    static void setMyName(String n) { if (n != null && n.trim().length() > 0) name = n.trim(); }
    static String myUid() { return uid; }
    static String did() { return did; }
    static boolean isSig(String s) { return s != null && s.startsWith(SIG); }

    /**
     * seq identifies the caller's request in done. notifySent marks an interactive send, which
     * also goes through the chat-permission check and triggers sent() on the first relist.
     */
    static void send(String raw, final int retries, final int seq, final boolean notifySent) {
        String body = raw == null ? "" : raw.trim();
        // Input that is only whitespace fails right away with done(seq, false).
        if (body.length() == 0) { done(seq, false); return; }
        // Sig payloads and gift notices bypass the ban check.
        if (!isSig(body) && !body.startsWith("\uD83C\uDF81 sent")) {
            if (ban) { toast("You are banned from chatting in this room"); done(seq,false); return; }
        }
        if (notifySent && !isSig(body) && !RoomPerm.canChat()) { toast(RoomPerm.chatWhy()); done(seq,false); return; }
        if (code.length() == 0 && rid.length() == 0) { done(seq, false); return; }  // not in a room
        // optimistic pending entry right away (sig sends show none)
        String lid = ""; // pending-comment id: added before the post, dropped on failure
        if (!isSig(body)) {
            // nanoTime gives each send its own pending id within the process, such as "p" followed
            // by the nanosecond count.
            lid = "p" + System.nanoTime();
            // The pending entry's author id prefers rid and falls back to did.
            CommentsData.pending(code, lid, name, body, own == 1, rid.length() > 0 ? rid : did);
            mainHandler.post(new Relist(notifySent));
        }
        post(body, retries, seq, notifySent, lid);
    }

    private static void post(final String body, final int retries, final int seq, final boolean notifySent, final String lid) {
        JSONObject b = new JSONObject();
        try { b.put("id", rid); b.put("name", name); b.put("room", code); b.put("own", own); b.put("body", body); }
        catch (Exception e) { done(seq, false); return; }
        // Done records the room code at posting time as roomAt, so the reply can tell whether the
        // user has since switched rooms.
        Api.post("/api/comments", b, 2, new Done(body, retries, seq, notifySent, code, lid));
    }

    static final class Done implements Api.Callback {
        final String text; final int retries, seq; final boolean notifySent; final String roomAt, lid;
        Done(String t, int r, int s, boolean n, String room, String lid){ text = t; retries = r; seq = s; notifySent = n; roomAt = room; this.lid = lid; }
        private void drop() { if (lid.length() > 0 && CommentsData.drop(lid)) mainHandler.post(new Relist(false)); }
        public void done(Api.Result r) {
            // With no network the pending entry is dropped and failure is reported with no retry.
            if (r.noNet) { drop(); toast("No internet - comment not sent"); RoomSend.done(seq, false); return; }
            if (!r.ok) {
                // Example: with retries=2, a 429 is retried after 1200ms with 1 retry left, then
                // 0; a third 429 drops the entry. lid is passed along, so the pending entry stays
                // through the retries.
                if (r.status == 429 && retries > 0) { mainHandler.postDelayed(new Again(text, retries - 1, seq, notifySent, lid), 1200); return; }
                drop();
                String em = r.error(); toast(em.length() > 0 ? em : "Comment not sent");
                RoomSend.done(seq, false); return;
            }
            // On success the pending entry is removed whether or not the server returns a comment.
            drop(); // remove the pending entry
            // Insert the acknowledged comment locally if we are still in the same room.
            JSONObject c = r.json == null ? null : r.json.optJSONObject("comment");
            // Sig bodies and replies that arrive after a room switch are not inserted.
            if (c != null && !isSig(c.optString("body","")) && roomAt.equals(code)) {
                try {
                    JSONArray arr = new JSONArray();
                    JSONObject o = new JSONObject();
                    // Only these fields are copied; anything else in the server comment is
                    // dropped.
                    String[] fs = {"id","name","body","host","did","userid","uid","lv","level","by","pub"};
                    for (String f : fs) { if (c.has(f)) o.put(f, c.get(f)); }
                    // normalize host to 0/1
                    if (o.has("host")) o.put("host", (c.optBoolean("host", false) || c.optInt("host",0)==1) ? 1 : 0);
                    arr.put(o);
                    CommentsData.add(roomAt, arr.toString());
                    mainHandler.post(new Relist(false));
                } catch (Exception ig) {}
            }
            // Success is reported even when the insert was skipped or failed.
            RoomSend.done(seq, true);
        }
    }

    private static void done(int seq, boolean ok) {
        // A sequence number of 0 or less means the caller wants no completion signal.
        if (seq <= 0 || act == null) return;
        final String s = "window.__rcDone&&window.__rcDone(" + seq + "," + (ok ? "true" : "false") + ")";
        mainHandler.post(new Js(s));
    }

    /**
     * Reads act once, so the null check and the call use the same instance.
     */
    private static void toast(String m) { MainActivity a = act; if (a != null) a.natToast(m); }

    static final class Relist implements Runnable {
        final boolean notifySent; Relist(boolean n){ notifySent = n; }
        /**
         * Does nothing until init has set the activity and its roomChat exists.
         */
        public void run() { if (act != null && act.roomChat != null) { act.roomChat.relist(); if (notifySent) act.roomChat.sent(); } }
    }

    static final class Js implements Runnable {
        final String js; Js(String j){ js = j; }
        public void run() {
            // Intentionally a no-op.
        }
    }

    static final class Again implements Runnable {
        final String text; final int retries, seq; final boolean notifySent; final String lid;
        Again(String t, int r, int s, boolean n, String l){ text = t; retries = r; seq = s; notifySent = n; lid = l; }
        /**
         * Posts again with the same lid, so the pending entry made by send is reused, not
         * duplicated.
         */
        public void run() { post(text, retries, seq, notifySent, lid); }
    }
}
