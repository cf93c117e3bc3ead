/*
 * Routes actions requested by the page by name and answers each one through a callback parked
 * under a negative sequence id. An id comes from listen(), which stores the Back in pendingBacks.
 * run() then posts to the API with a Res callback, schedules a dialog or lock prompt on the main
 * looper, or hands the request to another controller. Every path handled here ends in done(seq,
 * ...), which removes the parked callback and runs it on the main thread. init() must be called
 * first, because toasts and dialogs need the stored activity.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONObject;

// Dispatcher for actions requested by the page. Server-backed actions post
// to the API and report the result back through the parked callback; some
// results also show a toast. Also owns the confirm dialogs for "cp.break"
// and "ask".
final class JAct {
    private JAct() {}

    /**
     * Stays null until init(); while null, toast() shows nothing and AskDialog fails the request
     * at once.
     */
    private static MainActivity act;
    static void init(MainActivity a) { act = a; }

    /**
     * Null or empty text is dropped, so Res can pass an okMsg default of "" to show no toast on
     * success.
     */
    private static void toast(String s) {
        if (act != null && s != null && s.length() > 0) act.natToast(s);
    }

    /**
     * Callbacks, dialogs and lock prompts are posted here so they run on the UI thread whatever
     * thread calls done() or run().
     */
    static final Handler H = new Handler(Looper.getMainLooper());

    interface Back { void done(boolean ok, JSONObject json); }

    // seq (negative) -> parked callback; answered by done().
    private static final HashMap<Integer, Back> pendingBacks = new HashMap<Integer, Back>();
    /**
     * Next id to hand out: the first listen() returns -1 and the next returns -2. After -1000000
     * is handed out, jseq becomes -1000001 and resets to -1, so every id falls in -1..-1000000.
     */
    private static int jseq = -1;

    /**
     * Takes the id and stores the callback under the same lock, so concurrent callers never get
     * the same id.
     */
    static int listen(Back b) {
        synchronized (pendingBacks) {
            int id = jseq;
            jseq--;
            if (jseq < -1000000) jseq = -1;   // wrap around, stays negative
            pendingBacks.put(Integer.valueOf(id), b);
            return id;
        }
    }

    /**
     * The removal makes each id answer at most once; a second done() for the same seq finds
     * nothing and returns. The callback is posted rather than run inline, so callers on worker
     * threads never touch UI code directly.
     */
    static void done(final int seq, final boolean ok, final JSONObject json) {
        if (seq >= 0) return;
        Back b;
        synchronized (pendingBacks) { b = pendingBacks.remove(Integer.valueOf(seq)); }
        if (b == null) return;
        H.post(new Call(b, ok, json));
    }

    static final class Call implements Runnable {
        final Back b; final boolean ok; final JSONObject json;
        Call(Back b, boolean ok, JSONObject json) { this.b = b; this.ok = ok; this.json = json; }
        public void run() {
            // Exceptions from the callback are swallowed so they cannot escape into the main
            // looper.
            try { b.done(ok, json); } catch (Exception ignored) { }
        }
    }

    /**
     * A null argsJson becomes "{}", and unparseable JSON becomes an empty object, so the opt
     * getters below fall back to "" or false. Any exception while building a request, and any
     * unknown action, answers the seq with ok=false.
     */
    static void run(final int seq, final String action, String argsJson) {
        JSONObject a;
        try { a = new JSONObject(argsJson == null ? "{}" : argsJson); }
        catch (Exception e) { a = new JSONObject(); }
        try {
            // Only "item" is sent, but the whole args object goes into Res as opts so its "loc"
            // flag can be read when the reply arrives.
            if (action.equals("store.buy")) {
                JSONObject b = new JSONObject();
                b.put("item", a.optString("item"));
                Api.post("/api/store/buy", b, 0, new Res(seq, action, a));
            } else if (action.equals("store.equip")) {
                JSONObject b = new JSONObject();
                b.put("type", a.optString("type"));
                b.put("item", a.optString("item"));
                Api.post("/api/store/equip", b, 0, new Res(seq, action, a));
            } else if (action.equals("store.theme")) {
                JSONObject b = new JSONObject();
                b.put("room", a.optString("room"));
                b.put("item", a.optString("item"));
                Api.post("/api/store/room-theme", b, 0, new Res(seq, action, a));
            } else if (action.equals("cp")) {
                String path = a.optString("path");
                // only endpoints under /api/cp/ may be hit; any "id" in the body is dropped
                if (!path.startsWith("/api/cp/")) { done(seq, false, null); return; }
                JSONObject b = a.optJSONObject("body");
                if (b == null) b = new JSONObject();
                b.remove("id");
                Api.post(path, b, 0, new Res(seq, action, a));
            } else if (action.equals("cp.break")) {
                // confirm first; the break itself is posted from the dialog's positive button
                H.post(new AskDialog(seq, a));
            } else if (action.equals("ask")) {
                // AskDialog tells the two kinds apart only by ask == 1, which picks the caller's
                // text and YesPlain over the break confirm.
                a.put("ask", 1);
                H.post(new AskDialog(seq, a));
            } else if (action.equals("room.lockown")) {
                // A null room makes Lock.run() choose LockCtl.own; hint and locked are unused on
                // that path.
                H.post(new Lock(seq, null, false, false));
            } else if (action.equals("room.lock")) {
                H.post(new Lock(seq, a.optString("room"),
                        a.optBoolean("hint", false),
                        a.optBoolean("locked", false)));
            } else if (action.equals("user.find")) {
                // The seq and the parsed args are handed on unchanged.
                SeatCard.find(seq, a);
            } else if (action.equals("room.kick")) {
                RoomGate.kickSend(seq, a);
            } else if (action.equals("room.join")) {
                // not supported: always answered as failed
                done(seq, false, null);
            } else if (action.startsWith("gs.")) {
                GstarCtl.run(seq, action, a);
            } else if (action.equals("rce.claim")) {
                JSONObject b = new JSONObject();
                b.put("scope", a.optString("scope"));
                Api.post("/api/rce/claim", b, 0, new Res(seq, action, a));
            } else {
                done(seq, false, null);
            }
        } catch (Exception e) {
            done(seq, false, null);
        }
    }

    /**
     * Turns an Api.Result into an optional toast and always into exactly one done() for its seq;
     * opts is the page's args, or the okMsg holder built by Yes.
     */
    static final class Res implements Api.Callback {
        final int seq; final String kind; final JSONObject opts;
        Res(int s, String k, JSONObject o) { seq = s; kind = k; opts = o; }
        public void done(Api.Result r) {
            // A missing body becomes an empty object, so the opt calls below and the Back callback
            // never see null here.
            JSONObject json = (r.json != null) ? r.json : new JSONObject();
            // a claim only counts as successful when the server body also says ok
            boolean ok = r.ok && (!kind.equals("rce.claim") || json.optBoolean("ok", false));
            // The balance is updated only on success and only for a numeric value:
            // {"diamonds":120} calls setBal(120), while the string "120" is skipped.
            if (ok && json.opt("diamonds") instanceof Number) {
                GiftCtl.setBal(json.optLong("diamonds"));
            }
            String msg = r.error();
            if (kind.equals("store.buy")) {
                if (r.noNet) toast("No internet");
                else if (!ok) {
                    // With the page's "loc" flag set, a 404 or 400 gets a fixed store message
                    // instead of the server error.
                    if (opts.optBoolean("loc", false)
                            && (r.status == 404 || r.status == 400)) {
                        msg = "This entry is not in the server store yet";
                    } else if (msg.length() <= 0) msg = "Could not buy";
                    toast(msg);
                } else {
                    toast("Bought!");
                }
            } else if (kind.equals("cp") || kind.equals("cp.break")) {
                if (!ok) {
                    if (r.noNet) msg = "No internet"; else if (msg.length() <= 0) msg = "Try again";
                    toast(msg);
                } else {
                    toast(opts.optString("okMsg", ""));
                }
            } else if (kind.equals("rce.claim")) {
                if (r.noNet) toast("No connection");
                else if (!ok) {
                    if (msg.length() <= 0) msg = "Try again";
                    toast(msg);
                } else {
                    toast("\uD83C\uDF81 Reward received!");
                }
            }
            // Reached for every kind, including store.equip, store.theme and cp.break, so the page
            // is answered even when no toast was shown.
            JAct.done(seq, ok, json);
        }
    }

    // Two-button confirm. With "ask" set it shows the caller's text and button
    // word and just answers; otherwise it is the CP break confirm.
    static final class AskDialog implements Runnable {
        final int seq; final JSONObject opts;
        AskDialog(int s, JSONObject o) { seq = s; opts = o; }
        public void run() {
            if (act == null) { done(seq, false, null); return; }
            try {
                boolean ask = opts.optInt("ask", 0) == 1;
                // Cancel and back/outside dismissal both answer false. Only one of the two
                // listeners fires for a given dismissal, and done() would ignore a second answer
                // anyway.
                new AlertDialog.Builder(act)
                        .setMessage(ask ? opts.optString("text", "Are you sure?")
                        : "Break up with your CP? All CP EXP will be lost.")
                        .setPositiveButton(ask ? opts.optString("yes", "OK") : "Break up", ask ? new YesPlain(seq) : new Yes(seq))
                        .setNegativeButton("Cancel", new CancelClick(seq))
                        .setOnCancelListener(new CancelDismiss(seq))
                        .show();
            } catch (Exception e) { done(seq, false, null); }
        }
    }

    /**
     * The confirmed break posts an empty body. Its reply goes through Res as "cp.break" with okMsg
     * "CP ended", so the same toast and done() logic applies.
     */
    static final class Yes implements DialogInterface.OnClickListener {
        final int seq;
        Yes(int s) { seq = s; }
        public void onClick(DialogInterface d, int w) {
            try {
                JSONObject j = new JSONObject();
                j.put("okMsg", "CP ended");
                Api.post("/api/cp/break", new JSONObject(), 0, new Res(seq, "cp.break", j));
            } catch (Exception e) { done(seq, false, null); }
        }
    }
    static final class YesPlain implements DialogInterface.OnClickListener {
        final int seq;
        YesPlain(int s) { seq = s; }
        /**
         * Plain confirm carries no data: ok=true with a null json.
         */
        public void onClick(DialogInterface d, int w) { done(seq, true, null); }
    }
    static final class CancelClick implements DialogInterface.OnClickListener {
        final int seq;
        CancelClick(int s) { seq = s; }
        public void onClick(DialogInterface d, int w) { done(seq, false, null); }
    }
    static final class CancelDismiss implements DialogInterface.OnCancelListener {
        final int seq;
        CancelDismiss(int s) { seq = s; }
        public void onCancel(DialogInterface d) { done(seq, false, null); }
    }

    static final class Lock implements Runnable {
        final int seq; final String room; final boolean hint, locked;
        Lock(int s, String r, boolean hi, boolean lo) { seq = s; room = r; hint = hi; locked = lo; }
        /**
         * Runs on the main thread because run() posts it to H.
         */
        public void run() {
            if (room == null) LockCtl.own(seq);
            else LockCtl.ask(seq, room, hint, locked);
        }
    }
}
