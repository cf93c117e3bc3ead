/*
 * Keeps one room's kick list in static fields guarded by the class lock. ensure() starts at most
 * one fetch at a time and refetches only after a room change or once the data is older than
 * STALE_MS. Got stores the reply and calls the listener outside the lock, so the listener can call
 * build() again. build() reads whatever is cached right now and never waits for the network.
 */
package com.lannodor.app;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

// Caches the kick list of the current room and stamps it onto "rset"
// panel JSON (count badge on the main view, rows on the kicks view).
public class KicksData {
    private static final long STALE_MS = 10 * 1000L;
    /**
     * null means not fetched yet for kicksRid; an empty array means fetched with no kicks.
     */
    private static JSONArray kicks = null;
    private static String kicksRid = "";
    /**
     * Time of the last reply, success or failure; 0 means nothing has come back for this room yet.
     */
    private static long at;
    /**
     * True while a request is in flight; it blocks further fetches, even for a different room,
     * until Got runs.
     */
    private static boolean busy;

    interface Listener { void changed(); }
    private static Listener listener;

    synchronized static void setListener(Listener l) { listener = l; }
    /**
     * Also resets busy. A reply still in flight is then dropped by Got's room check, unless its
     * room id was empty.
     */
    synchronized static void clear() { kicks = null; kicksRid = ""; at = 0; busy = false; }

    static void ensure(String rid) {
        synchronized (KicksData.class) {
            // Switching rooms discards the old list and time, so the next check below always
            // fetches for the new room.
            if (!rid.equals(kicksRid)) { kicks = null; kicksRid = rid; at = 0L; }
            // Example: a reply 4 s ago returns here, while one 12 s ago falls through and fetches
            // again.
            if (busy || (at != 0L && System.currentTimeMillis() - at < STALE_MS)) return;
            busy = true;
        }
        Api.get("/api/rooms/kicks?id=" + Api.enc(rid), 6, new Got(rid));
    }

    static class Got implements Api.Callback {
        final String rid;
        Got(String r) { rid = r; }
        public void done(Api.Result r) {
            Listener l;
            synchronized (KicksData.class) {
                // The time is stamped even on failure, so a failed fetch waits 10 s before a
                // retry. The list is replaced only by a successful reply for the same room; a
                // failure keeps the previous list.
                busy = false; if (rid.equals(kicksRid)) at = System.currentTimeMillis();
                if (rid.equals(kicksRid) && r != null && r.ok && r.json != null) {
                    JSONArray arr = r.json.optJSONArray("kicks");
                    if (arr != null) kicks = arr;
                }
                l = listener;
            }
            // Called after every reply, even when nothing changed.
            if (l != null) l.changed();
        }
    }

    // e.g. "16 Jan 03:21", in the system time zone.
    static String when(long ms) {
        String[] M = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(ms);
        // Hour and minute are zero-padded; the day of month is not, and MONTH is zero-based, which
        // is why it indexes M directly.
        int h = d.get(Calendar.HOUR_OF_DAY), mi = d.get(Calendar.MINUTE);
        return d.get(Calendar.DAY_OF_MONTH) + " " + M[d.get(Calendar.MONTH)]
                + " " + (h < 10 ? "0" : "") + h + ":" + (mi < 10 ? "0" : "") + mi;
    }

    // Returns the input unchanged unless it is an "rset" panel with nat == 1.
    // Such a panel loses its "nat"/"rid" keys and, once the kick list has been
    // fetched, gets the count ("main" view) or the rows ("kicks" view).
    static String build(String in) {
        // A cheap substring test skips JSON parsing for the common non-panel input.
        if (in == null || in.indexOf("\"rset\"") < 0) return in;
        try {
            JSONObject n = new JSONObject(in);
            if (!"rset".equals(n.optString("kind", ""))) return in;
            if (n.optInt("nat", 0) != 1) return in;
            String rid = n.optString("rid", "");
            // May start a fetch, but this call uses the current cache; new data arrives later
            // through the listener.
            if (rid.length() > 0) ensure(rid);
            JSONArray kx; synchronized (KicksData.class) { kx = kicks; }
            n.remove("nat"); n.remove("rid");
            if (kx == null) return n.toString();   // not fetched yet
            String view = n.optString("view", "main");
            if ("main".equals(view)) {
                // Empty when there are no kicks, so no badge shows; 3 kicks give "3".
                n.put("nk", kx.length() > 0 ? String.valueOf(kx.length()) : "");
            } else if ("kicks".equals(view)) {
                JSONArray lt = new JSONArray();
                for (int i = 0; i < kx.length(); i++) {
                    JSONObject k = kx.optJSONObject(i);
                    if (k == null) continue;
                    String nm = k.optString("n", "");
                    String uid = k.optString("uid", ""), pub = k.optString("pub", "");
                    String by = k.optString("by_role", ""), on = k.optString("by_name", "");
                    // With by_role "host" and by_name "Kai" the line is "Kicked by host (Kai) · "
                    // plus the time. With no by_name it is "Kicked " plus the time, and by_role is
                    // ignored.
                    String t = on.length() > 0
                            ? "Kicked by " + (by.length() > 0 ? by + " (" + on + ")" : on)
                              + " \u00b7 " + when(k.optLong("t", 0))
                            : "Kicked " + when(k.optLong("t", 0));
                    // A missing name becomes "User"; k, uid and pub are copied with "" defaults.
                    lt.put(new JSONObject().put("n", nm.length() > 0 ? nm : "User")
                            .put("t", t).put("k", k.optString("k", ""))
                            .put("uid", uid).put("pub", pub));
                }
                n.put("list", lt);
                // The empty text is set only when no rows were produced, including when every
                // entry failed to read as an object.
                n.put("empty", lt.length() == 0 ? "No one has been kicked" : "");
            }
            return n.toString();
        } catch (Exception e) { return in; }
    }
}
