/*
 * Routes G Star requests to the server and reports each result back through JAct.done using the
 * caller's sequence number. run picks a GET or POST by the request type, and a Res callback built
 * with the same seq, type and payload handles the reply. The reply handler keeps the last
 * successful unlock answer in memory and in SharedPreferences, so open() can answer offline and a
 * failed unlock can fall back to it. init must run before run so that act and sp are set; without
 * them toasts are skipped and the unlock answer is not saved.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The G Star feature, native: check access (the server decides), create a
 * gift, and reactivate or delete one.
 */
final class GstarCtl {
    private static MainActivity act;
    /**
     * Last successful unlock reply, or the one restored by init; volatile because the reply
     * callback writes it and open() reads it.
     */
    private static volatile JSONObject unlock;
    private static SharedPreferences sp;

    private GstarCtl() {}

    static void init(MainActivity a) {
        act = a;
        try {
            sp = a.getApplicationContext()
                .getSharedPreferences("lannodor_gstar", Context.MODE_PRIVATE);
            // An empty stored string means nothing was saved; a stored value that fails to parse
            // is caught below and leaves unlock null.
            String u = sp.getString("u", "");
            if (u.length() > 0) unlock = new JSONObject(u);
        } catch (Exception ignored) { unlock = null; }
    }

    /** Cached from the last unlock call. */
    static boolean open() { return unlock != null && unlock.optBoolean("open", false); }

    private static void toast(String s) {
        MainActivity a = act;
        if (a != null && s != null && s.length() > 0) a.natToast(s);
    }

    /**
     * Every path ends in one JAct.done call, either here or in Res, so the caller always gets a
     * single answer; an unknown type fails at once.
     */
    static void run(int seq, String t, JSONObject o) throws Exception {
        if (t.equals("gs.unlock")) {
            Api.get("/api/gstar/unlock", 0, new Res(seq, t, o));
            return;
        }
        if (t.equals("gs.mine")) {
            Api.get("/api/gstar/mine", 0, new Res(seq, t, o));
            return;
        }
        if (t.equals("gs.reactivate") || t.equals("gs.delete")) {
            JSONObject b = new JSONObject();
            // optString returns an empty string when the payload has no key, so the server then
            // receives an empty key.
            b.put("key", o.optString("key"));
            Api.post(t.equals("gs.delete") ? "/api/gstar/delete" : "/api/gstar/reactivate", b,
                     0, new Res(seq, t, o));
            return;
        }
        if (t.equals("gs.create")) {
            String vid = o.optString("video", "");
            // The activity's stored video is used only when the payload has none; if both are
            // empty the request is never sent and the maker is told it failed.
            if (vid.length() == 0 && act != null) vid = act.readGiftVideo();
            if (vid == null || vid.length() == 0) {
                toast("Could not read video (max 5 MB)");
                GsMakeCtl.failed();
                JAct.done(seq, false, null);
                return;
            }
            JSONObject b = new JSONObject();
            b.put("name", o.optString("name", ""));
            b.put("title", o.optString("title", ""));
            b.put("photo", o.optString("photo", ""));
            b.put("video", vid);
            // framed is sent only when the payload value is exactly 1; any other value omits the
            // field.
            if (o.optInt("framed", 0) == 1) b.put("framed", 1);
            Api.post("/api/gstar/create", b, 0, 180000, new Res(seq, t, o));
            return;
        }
        JAct.done(seq, false, null);
    }

    static final class Res implements Api.Callback {
        final int seq; final String t; final JSONObject o;
        Res(int seq, String t, JSONObject o) { this.seq = seq; this.t = t; this.o = o; }
        @Override public void done(Api.Result res) {
            // j is never null, so the opt calls below and JAct.done always get an object.
            JSONObject j = res.json != null ? res.json : new JSONObject();
            String msg = res.error();
            boolean ok = res.ok;

            // When an unlock fails but an earlier answer is cached, the caller is given that
            // answer as a success; with no cache, ok stays false and j is the error body or an
            // empty object.
            if (t.equals("gs.unlock")) {
                if (ok) {
                    unlock = j;
                    try { if (sp != null) sp.edit().putString("u", j.toString()).apply(); }
                    catch (Exception ignored) {}
                } else if (unlock != null) {
                    // failure: keep the last known answer
                    j = unlock; ok = true;
                }
            } else if (t.equals("gs.mine")) {
                // res.error() is used with length() here, so it must not return null.
                if (!ok) toast(res.noNet ? "No internet" :
                               (msg.length() > 0 ? msg : "Try again"));
            } else {
                // create / reactivate / delete may also return the wallet balance
                if (ok && j.opt("diamonds") instanceof Number)
                    GiftCtl.setBal(j.optLong("diamonds"));
                // No-internet is checked first, so it wins over any server message.
                if (res.noNet) {
                    toast("No internet");
                } else if (!ok) {
                    toast(msg.length() > 0 ? msg :
                        (t.equals("gs.delete") ? "Could not delete" :
                         (t.equals("gs.create") ? "Could not create the gift"
                                                : "Could not activate")));
                } else {
                    toast(t.equals("gs.delete") ? "Deleted" :
                        (t.equals("gs.create")
                            ? "Done! Your gift goes live after approval"
                            : "Activated for 30 days"));
                }
                // The gift maker is told the outcome on both success and failure of a create.
                if (t.equals("gs.create")) {
                    if (ok) GsMakeCtl.created(); else GsMakeCtl.failed();
                }
                if (ok) {
                    // The stored video is cleared only after a successful create, so it stays
                    // available after a failure.
                    if (t.equals("gs.create") && act != null) act.clearGiftVideo();
                    // reload the day and week event data
                    EventsData.load("day");
                    EventsData.load("week");
                }
            }
            // Reached for every reply type, so each request gets exactly one done call.
            JAct.done(seq, ok, j);
        }
    }
}
