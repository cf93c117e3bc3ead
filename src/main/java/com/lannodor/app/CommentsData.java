/*
 * Keeps one room's chat buffer in static state guarded by the class lock. add() merges server
 * rows, pending() and welcome() insert local rows, and view() turns the buffer into the sheet's
 * row and id arrays. Every writer that takes a room first resets the buffer when the room differs.
 * Every trim from the front lowers cut by the same count, so cut keeps pointing at the first
 * unseen row. setLv() should run before rows are matched to the signed-in user, because mine() and
 * lvOf() read the identity and levels it stores; fromStream() reshapes a stream payload into the
 * array add() accepts.
 */
package com.lannodor.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The comment feed for one room: kept oldest-first, new rows appended
 *  at the end, capped to MAX by dropping the oldest rows. */
final class CommentsData {
    /**
     * A 301st row pushes index 0 out, so the buffer never exceeds 300 after any writer returns.
     */
    static final int MAX = 300;
    /** Rows rendered per view; the buffer keeps up to MAX. */
    static final int SHOW = 40;

    /**
     * Server rows carry an id of 0 or more; local rows use id -1 plus a "lid" key, so has() never
     * treats two local rows as duplicates.
     */
    private static final ArrayList<JSONObject> LIST = new ArrayList<>();
    /** User id to level, rebuilt by setLv() from the "u" map. */
    private static final HashMap<String, Integer> levelsById = new HashMap<>();
    /** Room this buffer belongs to, so a switch resets instead of
     *  leaking one room's chat into another. */
    private static String room = "";
    /** Index where unseen rows begin; view() starts no earlier than here. */
    private static int cut = 0;

    /** The signed-in user's own identity and level, from setLv(). Comments are
     *  matched back to the user by these, never by name. */
    private static String myDid = "", myRid = "", myId = "";
    /**
     * Compared in setLv() for change detection, and combined with GiftCtl.myLv() in lvOf().
     */
    private static int myLv = 0;

    /** Time the stream was last started. */
    private static volatile long streamAt = 0;

    /** Empties the buffer and binds it to the given room. */
    static synchronized void clear(String nextRoom) {
        // cut goes back to 0 because indexes into the old buffer mean nothing once it is emptied.
        LIST.clear(); cut = 0;
        room = nextRoom != null ? nextRoom : "";
    }

    /** Everything added after this call counts as a new message. */
    static synchronized void cut() { cut = LIST.size(); }

    /** Optimistic row shown before the server confirms it. */
    static synchronized void pending(String room, String lid, String name, String body, boolean host,
                                     String did) {
        if (room == null) room = "";
        // A room switch empties the buffer first, so the optimistic row lands in a fresh list.
        if (!room.equals(CommentsData.room)) { LIST.clear(); cut = 0; CommentsData.room = room; }
        try {
            // The "pend" flag of 1 is what dropSame() later matches on when the server copy
            // arrives.
            LIST.add(new JSONObject().put("id", -1).put("lid", lid).put("pend", 1)
                .put("name", name).put("body", body).put("host", host ? 1 : 0).put("did", did));
            // One row was added, so at most one is removed; at 301 rows with cut 10 the head goes
            // and cut becomes 9, never below 0.
            if (LIST.size() > MAX) { LIST.remove(0); cut = Math.max(0, cut - 1); }
        } catch (Exception ignore) {}
    }

    /** Removes a pending local row by its local id. */
    static synchronized boolean drop(String lid) {
        // lid must be non-null, since it is the receiver of equals; the scan runs from the tail
        // and removes only the first match.
        for (int i = LIST.size() - 1; i >= 0; i--) {
            if (lid.equals(LIST.get(i).optString("lid", ""))) {
                LIST.remove(i);
                // Only rows after i shift down, so cut drops only when it lay past i: cut 5 with i
                // 3 gives 4, while i 7 leaves 5.
                if (cut > i) cut--;
                return true;
            }
        }
        return false;
    }

    /** A comment of mine that reaches the feed. Clears the oldest matching
     *  pending row so it never renders twice - by my identity rather than name. */
    private static void dropSame(JSONObject comment) {
        // Not synchronized itself; it runs only from add(), which already holds the class lock.
        if (!mine(comment)) return;
        String body = comment.optString("body", "");
        // Pending rows are matched by body text alone and scanned from the head, so two identical
        // pending messages are cleared one per confirmed row, oldest first.
        for (int i = 0; i < LIST.size(); i++) {
            JSONObject row = LIST.get(i);
            if (row.optInt("pend", 0) == 1
                && body.equals(row.optString("body", ""))) {
                LIST.remove(i);
                if (cut > i) cut--;
                return;
            }
        }
    }

    /** A "joined" line as a local system row, capped to MAX like the rest. */
    static synchronized void welcome(String room, String name, int lv) {
        // Delegates with an empty user id, so the row's "mid" is "".
        welcome(room, name, lv, "");
    }

    static synchronized void welcome(String room, String name, int lv, String userId) {
        if (room == null) room = "";
        if (!room.equals(CommentsData.room)) { LIST.clear(); cut = 0; CommentsData.room = room; }
        try {
            JSONObject w = new JSONObject()
                .put("id", -1).put("sys", 1).put("name", name)
                .put("body", "to the room")
                .put("lid", "w" + System.nanoTime())
                .put("mid", userId == null ? "" : userId);
            // A level is stored only when positive; view() reads it straight from the row for
            // system rows instead of calling lvOf().
            if (lv > 0) w.put("lv", lv);
            LIST.add(w);
            if (LIST.size() > MAX) { LIST.remove(0); cut = Math.max(0, cut - 1); }
        } catch (Exception ignore) {}
    }

    /** Row count. */
    static synchronized int size() { return LIST.size(); }

    /** Whether a row with this id is already buffered; walks from the tail. */
    private static boolean has(long id) {
        // Overlapping polls repeat recent rows, so searching from the tail finds them soonest.
        for (int i = LIST.size() - 1; i >= 0; i--)
            if (LIST.get(i).optLong("id", -1) == id) return true;
        return false;
    }

    /** Records when the stream started. */
    static void streamStart() { streamAt = System.currentTimeMillis(); }

    /** The stream's "comments" array normalized to the poll shape (host
     *  as 0/1, only the kept keys) - or null when there's nothing to render. */
    static String fromStream(String raw) {
        // A null or malformed raw string lands in the catch and yields null.
        try {
            org.json.JSONArray src = new JSONObject(raw).optJSONArray("comments");
            if (src == null || src.length() == 0) return null;
            org.json.JSONArray outArr = new org.json.JSONArray();
            // Only these keys are copied; anything else in a stream comment is dropped, and host
            // is recomputed below.
            String[] keep = {"id", "name", "body", "did", "userid", "uid", "lv", "level", "by", "pub"};
            for (int i = 0; i < src.length(); i++) {
                JSONObject c = src.optJSONObject(i);
                if (c == null) continue;
                String body = c.optString("body", "");
                if (body.length() == 0 || body.startsWith("#@")) continue;  /** skip empty and "#@" bodies */
                JSONObject r = new JSONObject();
                for (String k : keep) if (c.has(k)) r.put(k, c.opt(k));
                // Host accepts boolean true or integer 1; "host":true gives 1, while "host":2 or a
                // missing key gives 0.
                r.put("host", (c.optBoolean("host", false) || c.optInt("host", 0) == 1) ? 1 : 0);
                outArr.put(r);
            }
            // Null rather than "[]" when every comment was filtered out, so the caller can skip
            // add() entirely.
            return outArr.length() > 0 ? outArr.toString() : null;
        } catch (Exception e) { return null; }
    }

    /** Merges rows; returns how many were new. Capped to MAX by
     *  dropping the oldest rows. */
    static synchronized int add(String room, String commentsJson) {
        if (room == null) room = "";
        if (!room.equals(CommentsData.room)) { LIST.clear(); cut = 0; CommentsData.room = room; }
        int added = 0;
        try {
            // A null string parses as an empty array and returns 0. On malformed JSON the catch
            // keeps rows appended before the failure, and they are still trimmed below.
            JSONArray arr = new JSONArray(commentsJson != null ? commentsJson : "[]");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                // Rows with no body are skipped outright and never counted.
                if (c == null || c.optString("body", "").length() == 0) continue;
                long id = c.optLong("id", -1);
                // Rows with a missing or negative id skip the duplicate check and are always
                // appended.
                if (id >= 0 && has(id)) continue;   /** already buffered */
                // The matching optimistic row is dropped before the server row is appended, so the
                // message renders once rather than twice.
                dropSame(c);
                LIST.add(c); added++;
            }
        } catch (Exception ignore) {}
        // Trimming runs once per batch: 295 rows plus 10 new gives over = 5, removing the five
        // oldest; cut 100 becomes 95, and cut 3 becomes 0.
        if (LIST.size() > MAX) {
            int over = LIST.size() - MAX;
            for (int i = 0; i < over; i++) LIST.remove(0);
            cut = Math.max(0, cut - over);
        }
        return added;
    }

    /** Reads your own identity and level from "me" and rebuilds the
     *  user-id to level map from "u". Returns true when anything changed. */
    static synchronized boolean setLv(String feedJson) {
        boolean changed = false;
        try {
            // A null feed becomes an empty object, so nothing changes and false is returned.
            JSONObject body = new JSONObject(feedJson != null ? feedJson : "{}");
            JSONObject me = body.optJSONObject("me");
            if (me != null) {
                String did = me.optString("did", ""), rid = me.optString("rid", ""),
                    id = me.optString("id", "");
                int lv = me.optInt("lv", 0);
                // changed is computed against the old values before they are overwritten on the
                // next line.
                changed = !did.equals(myDid) || !rid.equals(myRid)
                    || !id.equals(myId) || lv != myLv;
                myDid = did; myRid = rid; myId = id; myLv = lv;
            }
            JSONObject lv = body.optJSONObject("u");
            if (lv == null) return changed;
            HashMap<String, Integer> fresh = new HashMap<>();
            Iterator<String> it = lv.keys();
            while (it.hasNext()) {
                String id = it.next();
                int level = lv.optInt(id, 0);
                // Non-positive levels stay out of the new map but are still compared with the old
                // one, so a user dropping from 7 to 0 counts as a change.
                if (level > 0) fresh.put(id, level);
                Integer old = levelsById.get(id);
                if (old == null ? level > 0 : old != level) changed = true;
            }
            // A size difference alone marks a change, which catches removed users that the key
            // loop above cannot see.
            if (fresh.size() != levelsById.size()) changed = true;
            // The map is replaced only after the whole loop finishes; an exception inside the loop
            // leaves the previous map in place.
            levelsById.clear();
            levelsById.putAll(fresh);
        } catch (Exception ignore) {}
        return changed;
    }

    /** Is this comment the signed-in user's own? Decided by did/rid, with a
     *  user-id fallback - never by name. */
    private static boolean mine(JSONObject c) {
        String did = c.optString("did", "");
        // The row's did is checked against four identities: the two stored by setLv() and
        // RoomSend's rid() and did().
        if (did.length() > 0 && (did.equals(myDid) || did.equals(myRid)
                || did.equals(RoomSend.rid()) || did.equals(RoomSend.did()))) {
            return true;
        }
        String uid = c.optString("userid", "");
        if (uid.length() == 0) uid = c.optString("uid", "");
        // The user-id fallback needs a non-empty myId, so before setLv() supplies one this branch
        // matches nothing.
        return uid.length() > 0 && myId.length() > 0 && uid.equals(myId);
    }

    /** Level for a comment row: own rows use the higher of your known levels,
     *  else the row's own level, else the level map, else LvKit. */
    static int lvOf(JSONObject c) {
        if (mine(c)) {
            // Own rows take the larger of the two known levels, for example 12 and 14 give 14.
            return Math.max(myLv, GiftCtl.myLv());
        }
        int l = c.optInt("lv", 0);
        // "lv" is preferred over "level"; a row with lv 0 and level 7 yields 7.
        if (l <= 0) l = c.optInt("level", 0);
        if (l > 0) return l;
        // Keys are tried in this order, and the first with a positive map entry wins; "id" here is
        // the comment's own id, as a string.
        for (String k : new String[]{"userid", "uid", "by", "pub", "did", "id"}) {
            String id = c.optString(k, "");
            if (id.length() == 0) continue;
            Integer m = levelsById.get(id);
            if (m != null && m > 0) return m;
        }
        return LvKit.of(c);
    }

    /** A gift body naming several recipients joined by " \u205e " is split
     *  into one display line per recipient. */
    static String[] split(String body) {
        // A body without the separator is returned unchanged as a one-element array.
        if (body.indexOf(" \u205e ") < 0) return new String[] { body };
        Matcher g = NRoomChat.GIFT.matcher(body);
        // A body that contains the separator but does not fully match NRoomChat.GIFT, or has no
        // group 2, is returned whole.
        if (g.matches() && g.group(2) != null) {
            String[] names = g.group(2).split(Pattern.quote(" \u205e "));
            // Every per-recipient line shares this tail, built from groups 3 and 4, so the lines
            // differ only in the name.
            String tail = " × " + g.group(3) + (g.group(4) != null ? " |g=" + g.group(4) : "");
            String[] out = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                out[i] = "🎁 sent " + g.group(1) + " to " + names[i].trim() + tail;
            }
            return out;
        }
        return new String[] { body };
    }

    /** Rows for the sheet, oldest-first: the unseen tail, at most the
     *  newest SHOW buffer rows, and at most 50 display lines. */
    static synchronized JSONObject view() {
        JSONObject out = new JSONObject();
        JSONArray rows = new JSONArray();
        JSONArray ids = new JSONArray();
        try {
            // Start is the later of cut and size minus SHOW: with 100 rows, cut 80 gives 80 and
            // cut 20 gives 60. A cut past the end is clamped to size, so nothing shows.
            int start = Math.max(Math.min(cut, LIST.size()), LIST.size() - SHOW);
            for (int i = start; i < LIST.size(); i++) {
                JSONObject c = LIST.get(i);
                int lv = lvOf(c);
                /** Row key: the server id if set, else the local id, else
                 *  the index. Split parts get "#n" appended. */
                long idNum = c.optLong("id", -1);
                String rid = c.optString("lid", "");
                // A server id wins over the local id, so once confirmed a row is keyed by its
                // server id.
                if (idNum >= 0) rid = String.valueOf(idNum);
                else if (rid.length() <= 0) rid = "x" + i;
                String[] parts = split(c.optString("body", ""));
                for (int j = 0; j < parts.length; j++) {
                    JSONObject r = new JSONObject();
                    // Host is derived the same way as in fromStream(), so both stream and poll
                    // rows render alike.
                    r.put("h", (c.optBoolean("host", false) || c.optInt("host", 0) == 1) ? 1 : 0);
                    r.put("n", c.optString("name", ""));
                    r.put("wm", c.optString("mid", ""));
                    r.put("wd", c.optString("did", ""));
                    // "wu" falls back from userid to uid, and "wp" from pub to by.
                    r.put("wu", c.optString("userid", c.optString("uid", "")));
                    r.put("wp", c.optString("pub", c.optString("by", "")));
                    r.put("t", parts[j]);
                    // System rows show their own stored level instead of lvOf(), so a welcome row
                    // stored without a level shows none.
                    if (c.optInt("sys", 0) == 1) { r.put("s", 1); lv = c.optInt("lv", 0); }
                    if (lv > 0) r.put("lv", lv);
                    rows.put(r);
                    // The id folds in key, part and level, so a level change alters the id: server
                    // id 512 split into two parts at level 9 gives "512#0:9" and "512#1:9".
                    ids.put(rid + (parts.length > 1 ? "#" + j : "") + ":" + lv);
                }
            }
            // The cap counts display lines after splitting and removes from the front, keeping
            // rows and ids aligned index for index.
            while (rows.length() > 50) { rows.remove(0); ids.remove(0); }
            out.put("c", rows);
            out.put("ids", ids);
        } catch (Exception ignore) {}
        return out;
    }
}
