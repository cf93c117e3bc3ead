/*
 * Knows who the coin sellers are and runs the Coin Seller page. maybeLoad posts a load once 20 s
 * have passed since the last one started (like OfficialCtl); Load fetches GET /api/seller/list
 * (flag 0), whose answer lists the sellers' display IDs and, under "me", whether I am a seller and
 * my coin stock. Got swaps the seller set in whole and calls NMe.again() when something the Me
 * page shows changed. The page is a native npage model ("pg":"seller"): my stock, and a form that
 * sends coins from the stock to a user ID through POST /api/seller/send after a confirm dialog.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Coin sellers: the seller badges, my stock and the Coin Seller page. */
final class SellerCtl {
    private SellerCtl() {}

    private static MainActivity act;
    private static final Handler H = new Handler(Looper.getMainLooper());
    /** Set when a load starts, so a failed load also waits out the 20 s. */
    private static long loadAt = 0;
    /** Display IDs of every seller; replaced whole by each good answer. */
    private static volatile HashSet<String> sellers = new HashSet<String>();
    private static volatile boolean me = false;
    private static volatile long stock = 0;
    private static boolean open = false, busy = false, loaded = false;
    /** Text kept across page rebuilds: the receiver's ID and the amount. */
    private static String toKeep = "", amtKeep = "";
    /** Moves on each send, so the page redraws the amount field empty (npage keeps typed text until its "clr" moves). */
    private static int sends = 0;
    private static int seq = 0;

    static void init(MainActivity a) { act = a; }

    /** Reloads when the last load started more than 20 seconds ago. */
    static void maybeLoad() {
        if (System.currentTimeMillis() - loadAt > 20000) H.post(new Load());
    }

    static final class Load implements Runnable {
        public void run() {
            loadAt = System.currentTimeMillis();
            if (!Api.hasSession()) return;
            try { Api.get("/api/seller/list", 0, new Got()); } catch (Throwable ignored) {}
        }
    }

    /** Answer: {sellers:[uid or {uid}], me:{seller, stock}}. A failed answer keeps the old state. */
    static final class Got implements Api.Callback {
        public void done(Api.Result r) {
            if (r == null || !r.ok || r.json == null) return;
            HashSet<String> next = new HashSet<String>();
            JSONArray a = r.json.optJSONArray("sellers");
            for (int i = 0; a != null && i < a.length(); i++) {
                Object o = a.opt(i);
                String id = o instanceof JSONObject ? ((JSONObject) o).optString("uid", "") : String.valueOf(o);
                id = id.trim();
                if (id.length() > 0 && !id.equals("null")) next.add(id);
            }
            JSONObject m = r.json.optJSONObject("me");
            boolean nm = m != null && (m.optBoolean("seller", false) || m.optInt("seller", 0) == 1);
            long ns = m == null ? 0 : m.optLong("stock", 0);
            boolean changed = !next.equals(sellers) || nm != me || ns != stock;
            sellers = next; me = nm; stock = ns; loaded = true;
            if (changed) NMe.again();
            push();
        }
    }

    /** Signed out: forget the account's seller flag and stock, and load again at the next chance. */
    static void reset() {
        sellers = new HashSet<String>(); me = false; stock = 0; loaded = false; loadAt = 0;
        toKeep = ""; amtKeep = "";
    }

    static boolean isSeller(String uid) {
        if (uid == null) return false;
        uid = uid.trim();
        return uid.length() > 0 && sellers.contains(uid);
    }

    /** My own seller flag from the server, or my ID being in the seller set. */
    static boolean amSeller() {
        if (me) return true;
        JSONObject p = Account.profile();
        return p != null && isSeller(p.optString("id", ""));
    }

    static long stock() { return stock; }

    /**
     * Compact count: below 1000 as is, then K, M and B with one decimal that is dropped when it
     * is 0. For example 950 gives "950", 1500 "1.5K", 2000000 "2M".
     */
    static String shortNum(long n) {
        if (n < 0) return "-" + shortNum(-n);
        if (n >= 1000000000L) return one(n / 1e9) + "B";
        if (n >= 1000000L) return one(n / 1e6) + "M";
        if (n >= 1000L) return one(n / 1e3) + "K";
        return String.valueOf(n);
    }

    private static String one(double v) {
        String s = String.format(Locale.US, "%.1f", Math.floor(v * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    // ---- the page -------------------------------------------------------------------

    static boolean on() { return open; }
    static boolean owns(String pg) { return open && "seller".equals(pg); }
    static void closedByOther() { open = false; }

    static void open() {
        if (act == null) return;
        open = true;
        push();
        loadAt = 0;
        maybeLoad();
    }

    static void close() {
        open = false;
        if (act != null && act.npage != null) act.npage.apply("{\"pg\":\"\",\"j\":" + (++seq) + "}");
    }

    /** Actions: close (back), send (the form's button; state carries "to" and "amt"). */
    static boolean npAct(String a, String v, String state) {
        try {
            JSONObject js = new JSONObject(state == null || state.length() == 0 ? "{}" : state);
            if (js.has("to")) toKeep = js.optString("to", "").trim();
            if (js.has("amt")) amtKeep = js.optString("amt", "").trim();
        } catch (Exception ignored) {}
        if ("close".equals(a) || "back".equals(a)) { close(); return true; }
        if ("send".equals(a)) { ask(); return true; }
        return false;
    }

    /** Checks the form and asks for confirmation before sending. */
    private static void ask() {
        if (act == null || busy) return;
        String to = toKeep.replaceAll("\\D", "");
        long amt;
        try { amt = Long.parseLong(amtKeep.replaceAll("\\D", "")); } catch (Exception e) { amt = 0; }
        if (to.length() < 5) { act.natToast("Enter the user's ID"); return; }
        if (amt <= 0) { act.natToast("Enter the number of coins"); return; }
        if (amt > stock) { act.natToast("Not enough coins in your stock"); return; }
        try {
            new AlertDialog.Builder(act).setTitle("Send coins")
                    .setMessage("Send " + FamMy.comma(amt) + " coins to ID " + to + "?")
                    .setPositiveButton("Send", new Yes(to, amt))
                    .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    static final class Yes implements DialogInterface.OnClickListener {
        final String to; final long amt;
        Yes(String t, long a) { to = t; amt = a; }
        public void onClick(DialogInterface d, int w) {
            try {
                busy = true; push();
                Api.post("/api/seller/send", new JSONObject().put("to", to).put("coins", amt), 0, new Sent(to, amt));
            } catch (Exception e) { busy = false; push(); }
        }
    }

    /** Answer {ok, stock}: the new stock is taken from the reply, else reduced locally. */
    static final class Sent implements Api.Callback {
        final String to; final long amt;
        Sent(String t, long a) { to = t; amt = a; }
        public void done(Api.Result r) {
            busy = false;
            if (r != null && r.ok && (r.json == null || r.json.optBoolean("ok", true))) {
                stock = r.json != null && r.json.has("stock") ? r.json.optLong("stock", stock) : Math.max(0, stock - amt);
                amtKeep = "";
                sends++;
                if (act != null) act.natToast("Sent " + FamMy.comma(amt) + " coins to ID " + to);
                NMe.again();
            } else if (act != null) {
                String m = r == null ? "" : r.error();
                act.natToast(r != null && r.noNet ? "No internet" : (m.length() > 0 ? m : "Could not send coins"));
            }
            push();
        }
    }

    static void push() {
        if (!open || act == null || act.npage == null) return;
        try {
            JSONArray it = new JSONArray();
            it.put(new JSONObject().put("t", "note").put("s", "\uD83E\uDE99 " + FamMy.comma(stock))
                    .put("sz", 28).put("b", 1).put("c", "#ff8a00"));
            it.put(new JSONObject().put("t", "note").put("s", loaded ? "Coins in your seller stock" : "Loading…"));
            if (!amSeller() && loaded) {
                it.put(new JSONObject().put("t", "empty").put("s", "This account is not a coin seller."));
            } else {
                it.put(new JSONObject().put("t", "sec").put("s", "Send coins to a user"));
                it.put(new JSONObject().put("t", "text").put("k", "to").put("hint", "User ID")
                        .put("v", toKeep).put("num", 1).put("max", 12).put("lines", 1));
                it.put(new JSONObject().put("t", "text").put("k", "amt").put("hint", "Number of coins")
                        .put("v", amtKeep).put("num", 1).put("max", 12).put("lines", 1).put("clr", sends));
                it.put(new JSONObject().put("t", "btn").put("s", busy ? "Sending..." : "Send")
                        .put("a", "send").put("c", "#ff9a1a").put("c2", "#ff5a1a"));
                it.put(new JSONObject().put("t", "note").put("left", 1).put("s",
                        "Check the ID before sending: coins that were sent cannot be taken back."));
            }
            act.npage.apply(new JSONObject().put("pg", "seller").put("st", "page").put("title", "Coin Seller")
                    .put("back", "close").put("items", it).put("j", ++seq).toString());
        } catch (Exception ignored) {}
    }
}
