/*
 * Drives the daily sign-in card. init starts a self-rescheduling Tick on the main looper that
 * opens the card in peek mode when its conditions hold, while tap and open handle explicit
 * presses. SigninData reports back through Sink, whose js strings are script calls such as
 * window.__sgPeek(...). These are parsed here to clear the busy flag, disarm pending, shelve won
 * frame or entry items in StoreCtl, update the GiftCtl balance or show an error toast. All state
 * is in static fields shared by these paths, and act stays null until init runs, so UI updates and
 * toasts are skipped before then.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily sign-in: auto-peek loop, claim, and equipping won items via
 * {@link StoreCtl}.
 */
final class SignCtl {
    private SignCtl() {}
    private static MainActivity act;
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * pending starts true so the first eligible tick peeks; busy stops a second peek from starting
     * while one is outstanding.
     */
    private static boolean pending = true;
    private static boolean busy = false;
    private static boolean acct = false;
    private static long lastTry = 0L;
    private static String day = "";
    private static String name = "You";

    /** Start the daily auto-peek loop. */
    static void init(MainActivity a) {
        act = a;
        day = SigninData.today();
        H.postDelayed(new Tick(), 5000);
    }

    /** Apply the account bits ("acct" flag and "me" name) from a shell object. */
    static void me(JSONObject s) {
        if (s == null) return;
        // A missing acct key keeps the current flag rather than resetting it.
        acct = s.optBoolean("acct", acct);
        JSONObject me = s.optJSONObject("me");
        if (me != null && me.optString("name", "").length() > 0) name = me.optString("name");
    }

    /** App resumed — arm a fresh peek so the pop fires on return. */
    static void resumed() { pending = true; }

    /** Tidy coin balance for the UI. */
    static String bal() {
        long b = GiftCtl.balNow();
        // A negative GiftCtl balance is treated as unknown and replaced by the wallet's coins when
        // it has a balance; the result is clamped at zero, e.g. -1 with no wallet balance gives
        // "0".
        if (b < 0 && WalletData.hasBalance()) b = WalletData.coins();
        return String.valueOf(Math.max(0, b));
    }

    // ── Page bridge: first argument of a "fn(arg)" script call ──
    private static String arg(String call) {
        int o = call.indexOf('('), c = call.lastIndexOf(')');
        if (o < 0 || c <= o) return "";
        String raw = call.substring(o + 1, c).trim();
        // The text between the first '(' and last ')' is wrapped in brackets and parsed as a JSON
        // array, so fn("oops") yields oops and an object argument yields its JSON text. Missing
        // parentheses or unparsable text give an empty string.
        try { return new org.json.JSONArray("[" + raw + "]").optString(0, ""); }
        catch (Exception e) { return ""; }
    }

    private static void toast(String m) {
        if (act != null) act.natToast(m);
    }

    // Collects frame/entry item rewards and hands them to the store shelf.
    private static void sideLoaded(String payload) throws Exception {
        JSONObject j = new JSONObject(payload);
        org.json.JSONArray rw = j.optJSONArray("rewards");
        org.json.JSONArray out = new org.json.JSONArray();
        for (int i = 0; rw != null && i < rw.length(); i++) {
            JSONObject r = rw.optJSONObject(i);
            JSONObject item = (r == null) ? null : r.optJSONObject("item");
            // Rewards without an item id are skipped, and only frame and entry types reach the
            // shelf; a missing name defaults by type, missing days to 7, and each entry is priced
            // 0.
            if (item == null || item.optString("id", "").length() == 0) continue;
            String type = item.optString("type", "");
            if (!(type.equals("frame") || type.equals("entry"))) continue;
            JSONObject g = new JSONObject();
            g.put("id", item.optString("id"));
            g.put("type", type);
            g.put("name", item.optString("name",
                    type.equals("frame") ? "Royal Frame" : "Golden Star"));
            g.put("days", item.optInt("days", 7));
            g.put("price", 0);
            g.put("loc", 1);
            out.put(g);
        }
        if (out.length() > 0) StoreCtl.sgAdd(out.toString());
    }

    private static void sideClaimed(String payload) throws Exception {
        JSONObject j = new JSONObject(payload);
        // The balance is set only when diamonds is numeric, so a missing or text value leaves
        // GiftCtl unchanged.
        if (j.opt("diamonds") instanceof Number) GiftCtl.setBal(j.optLong("diamonds"));
        String got = j.optString("item", "");
        if (got.length() > 0) {
            // exp goes through String.valueOf on the raw value, so an absent exp arrives as the
            // text "null".
            StoreCtl.gotItem(got, String.valueOf(j.opt("exp")));
        }
        // Clearing pending stops Tick from peeking again until resumed() or a day change re-arms
        // it.
        pending = false; // claimed
    }

    // ── UI buttons ──
    static boolean tap(String action, String extra) {
        if ("x".equals(action)) { if (act != null && act.signin != null) act.signin.hide(); return true; }
        if ("go".equals(action)) { SigninData.claim(name, bal(), new Sink(false)); return true; }
        if ("back".equals(action)) { SigninData.draw(name, bal(), new Sink(false)); return true; }
        if ("use".equals(action)) { StoreCtl.equipId(extra, true); toast("Now in use"); if (act != null && act.signin != null) act.signin.hide(); return true; }
        // Unknown actions return false, reporting that nothing was handled.
        return false;
    }

    static void open() { SigninData.open(name, bal(), false, new Sink(false)); }

    // ── Every 3 s: re-arm on a day flip, and auto-peek the card when armed,
    // signed in, on the home surface, not in a room, not already shown, and
    // at least 15 s after the last try. The busy flag frees itself after 25 s. ──
    static final class Tick implements Runnable { @Override public void run() {
        try {
            String today = SigninData.today();
            // Comparing with the stored day re-arms the peek on a date change, even after an
            // earlier claim.
            if (!today.equals(day)) { day = today; pending = true; }
            long now = System.currentTimeMillis();
            boolean homeShown = act != null && act.shell != null && act.shell.homeShown();
            if (pending && !busy && acct && homeShown && !RoomNet.inRoom()
                    && !SigninData.isShown() && now - lastTry > 15000) {
                lastTry = now;
                busy = true;
                SigninData.open(name, bal(), true, new Sink(true));
                // Free clears busy after 25 s in case no __sgPeek callback arrives; lastTry is not
                // reset, so the 15 s gap still applies.
                H.postDelayed(new Free(), 25000);
            }
        } catch (Throwable ignore) { }
        // Rescheduling sits after the catch, so a failing tick never stops the loop.
        H.postDelayed(this, 3000);
    } }

    static final class Free implements Runnable { @Override public void run() { busy = false; } }

    static final class Sink implements SigninData.Sink {
        final boolean peek;
        Sink(boolean peek) { this.peek = peek; }
        @Override public void ui(String html) {
            // The HTML goes to UiTask through runOnUiThread, so rendering happens on the UI thread
            // whichever thread calls ui.
            if (act != null) act.runOnUiThread(new UiTask(act, 72, html));
        }
        @Override public void js(String js) {
            try {
                if (js.startsWith("window.__sgPeek")) {
                    busy = false;
                    // Only a peek result containing (0) or (1) disarms; any other result keeps
                    // pending set, so a later tick retries once 15 s have passed since the last
                    // try.
                    if (js.contains("(0)") || js.contains("(1)")) pending = false;
                    // stop re-popping until a resume or day flip re-arms it
                } else if (js.startsWith("window.__sgLoaded")) {
                    sideLoaded(arg(js));
                } else if (js.startsWith("window.__sgClaimed")) {
                    sideClaimed(arg(js));
                } else if (js.startsWith("window.__sgErr")) {
                    String e = arg(js);
                    if (e.length() > 0) toast(e);
                }
            } catch (Exception ignore) { }
        }
    }
}
