/*
 * Runs the invite-friends page: it loads the user's referral payload, binds a friend's invite code
 * and withdraws pending rewards. me() records the account flag and identity and starts one
 * automatic load(). Got stores the payload and, while no inviter is bound, tries a quiet bind from
 * the saved code or from one pending_ref request. All state is static, and the shared busy flag
 * allows only one bind or withdraw request at a time. push() and model() turn the payload into a
 * page description for act.invPage, and npAct() routes taps from that page back here.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Invite Friends referral page: invite code, code binding and reward withdrawal. */
final class InvCtl {
    private InvCtl() {}

    /**
     * Set by init(); every UI call checks it for null, so calls made before init() do nothing.
     */
    private static MainActivity act;
    private static SharedPreferences prefs;
    private static boolean open;
    /**
     * Replaced only by a successful load that carries a non-empty "code", so a failed load keeps
     * the previous payload.
     */
    private static JSONObject data;              // /api/invite payload
    /**
     * model() draws the My Invites tab for any value other than "get".
     */
    private static String tab = "get";           // get | my
    private static String meId = "", meName = "";
    /**
     * busy is cleared by the Bound and Paid callbacks. autoTried and askedPending are never reset
     * here, so each fires at most once per process.
     */
    private static boolean acct, busy, autoTried, askedPending;

    static void init(MainActivity a) {
        act = a;
        prefs = a.getApplicationContext().getSharedPreferences("lannodor_inv", Context.MODE_PRIVATE);
    }

    /** Takes the account flag and identity; loads the invite data once when signed in. */
    static void me(JSONObject m) {
        if (m == null) return;
        // A missing "acct" key keeps the previous flag rather than resetting it to false.
        acct = m.optBoolean("acct", acct);
        JSONObject u = m.optJSONObject("me");
        if (u != null) {
            Object id = u.opt("id");
            // String.valueOf accepts an id sent as either a number or a string.
            if (id != null) meId = String.valueOf(id);
            meName = u.optString("name", meName);
            // The first load() waits for a signed-in account, a non-empty id and an API session;
            // it then runs only once.
            if (acct && !autoTried && meId.length() > 0 && Api.hasSession()) {
                autoTried = true;
                load();
            }
        }
    }

    // ── Referral capture — persist a code until it is bound ───────────────────
    static void ref(String code) {
        code = code == null ? "" : code.trim();
        if (code.length() == 0) return;
        // The code is saved before any bind attempt, so a bind that fails or is skipped leaves it
        // for Got to retry later.
        try { prefs.edit().putString("ref", code).apply(); } catch (Exception e) {}
        // Binds quietly only for an account with no inviter yet; a null payload counts as unbound.
        if (acct && (data == null || data.optString("by", "").length() == 0)) bind(code, true);
    }

    static String refSaved() {
        try { return prefs.getString("ref", ""); } catch (Exception e) { return ""; }
    }

    // ── API ───────────────────────────────────────────────────────────────────
    static void load() {
        if (!Api.hasSession()) return;
        // The id and name are URL-encoded into the query, and the Got callback handles the reply.
        Api.get("/api/invite?sh=" + Api.enc(meId) + "&nm=" + Api.enc(meName), 0, new Got());
    }

    static void bind(String code, boolean quiet) {
        code = code == null ? "" : code.trim();
        // An empty code is reported only on a user-initiated bind; quiet binds fail silently.
        if (code.length() == 0) { if (!quiet) toast("Enter the invite code"); return; }
        // Shared with withdraw(), so a bind is dropped while any bind or withdraw is still waiting
        // for its reply.
        if (busy) return;
        // Quiet binds skip the user's own id. A manual bind sends it and lets the server's error
        // message reach the user.
        if (quiet && code.equals(meId)) return;
        busy = true;
        try {
            JSONObject b = new JSONObject();
            b.put("code", code); b.put("name", meName); b.put("sh", meId);
            Api.post("/api/invite/bind", b, 0, new Bound(quiet));
        } catch (Exception e) { busy = false; }
    }

    private static void withdraw() {
        // The check uses the last loaded payload, so a reward the server has credited since then
        // stays hidden until the next load.
        if (data == null || data.optDouble("pending", 0) <= 0) { toast("Nothing to withdraw yet"); return; }
        if (busy) return;
        busy = true;
        Api.post("/api/invite/withdraw", new JSONObject(), 0, new Paid());
    }

    private static void toast(String s) { if (act != null) act.natToast(s); }

    // ── Derived values ────────────────────────────────────────────────────────
    static String myCode() {
        // Falls back to the user's own id when no payload is loaded or it has no "code".
        String code = data == null ? meId : data.optString("code", meId);
        return code == null ? "" : code;
    }
    static String link(String code) { return Api.base() + "/invite?code=" + Api.enc(code); }

    // ── Panel lifecycle ───────────────────────────────────────────────────────
    static boolean on() { return open; }
    /**
     * Only the "inv" page belongs to this class, and only while it is open.
     */
    static boolean owns(String pg) { return open && "inv".equals(pg); }

    static void open() {
        open = true; tab = "get";
        // push() draws right away from the cached or default payload; load() then redraws through
        // Got when the reply arrives.
        push(); load();
    }
    /**
     * Only clears the flag; the page is not hidden, unlike close().
     */
    static void closedByOther() { open = false; }
    static void close() {
        open = false;
        if (act != null && act.invPage != null) act.invPage.hide();
    }

    /**
     * "info" and "bind" are handled directly; any other action goes to npAct with an empty "{}"
     * field set, so an npAct "bind" reached this way has no code.
     */
    static void tap(String act2, String v) {
        if (act2.equals("info")) { if (act != null && act.invPage != null) act.invPage.info(v); return; }
        if (act2.equals("bind")) { bind(v, false); return; }
        npAct(act2, v, "{}");
    }

    /**
     * Always returns true, even for unknown actions.
     */
    static boolean npAct(String a, String v, String field) {
        String code = data == null ? meId : data.optString("code", meId);
        if (a.equals("close")) { close(); return true; }
        if (a.equals("tab")) { tab = v; push(); return true; }
        if (a.equals("copy")) { if (act != null) act.copyText(code); toast("Invite code copied"); return true; }
        if (a.equals("share")) {
            // Invite text with link and code, shared together with the invite card image.
            String msg = "Join me on Lannodor & get 25,00,000 coins! Download here: "
                    + link(code) + " (Invite Code: " + code + ")";
            if (act != null) act.shareImageText(msg, "invite_share.png");
            return true;
        }
        if (a.equals("bind")) {
            String c = "";
            // The code is read from the page's input fields JSON; malformed JSON leaves it empty,
            // which bind() reports as "Enter the invite code".
            try { c = new JSONObject(field).optString("code", ""); } catch (Exception e) {}
            bind(c, false); return true;
        }
        if (a.equals("wd")) { withdraw(); return true; }
        return true;
    }

    /**
     * Rounds half up before printing, so 1500000.5 becomes "1500001" and 2.4 becomes "2".
     */
    static String f(double n) { return String.valueOf(Math.round(n)); }

    // ── Drawing ───────────────────────────────────────────────────────────────
    static void push() {
        if (!open || act == null || act.invPage == null) return;
        try {
            // When no payload has been loaded, a default object built from meId with zero counts
            // and an empty list is drawn instead.
            JSONObject d = data != null ? data : new JSONObject()
                    .put("code", meId).put("reward", 2500000).put("r1", 1500000).put("r2", 1000000)
                    .put("rbonus", 2500000).put("rneed", 5000000).put("pct", 5)
                    .put("days", 90).put("count", 0).put("total", 0).put("pending", 0)
                    .put("list", new JSONArray()).put("by", "");
            // Exceptions are swallowed so a drawing failure cannot reach the caller.
            act.invPage.draw(d);
        } catch (Exception e) { /* never kill the host */ }
    }

    /**
     * Builds a plain label/value row item for model().
     */
    static JSONObject row(String s, String v) throws Exception {
        return new JSONObject().put("t", "row").put("s", s).put("v", v);
    }

    static JSONObject model() throws Exception {
        // Uses its own defaults when no payload is loaded; these values differ from those in
        // push().
        JSONObject d = data != null ? data : new JSONObject()
                .put("code", meId).put("reward", 1500000).put("rbonus", 1500000).put("rneed", 3000000)
                .put("pct", 5).put("count", 0).put("total", 0).put("pending", 0)
                .put("list", new JSONArray()).put("by", "");
        JSONArray items = new JSONArray();

        // Tab strip (Get Coins / My Invites).
        JSONArray tabs = new JSONArray();
        tabs.put(new JSONObject().put("s", "Get Coins").put("a", "tab").put("v", "get").put("on", tab.equals("get") ? 1 : 0));
        tabs.put(new JSONObject().put("s", "My Invites").put("a", "tab").put("v", "my").put("on", tab.equals("my") ? 1 : 0));
        items.put(new JSONObject().put("t", "tabs").put("list", tabs));

        // Every tab value other than "get" falls through to the My Invites branch.
        if (tab.equals("get")) {
            // Hero banner and the reward rules.
            items.put(new JSONObject().put("t", "hero").put("h", 170)
                    .put("s", "Invite Friends\nTo Get Coins").put("e", "🎁").put("c", "#ffd24a"));
            items.put(new JSONObject().put("t", "sec").put("s", "Reward Rules"));
            items.put(row("Invite 1 friend", "Get " + f(d.optDouble("reward", 0)) + " 🪙"));
            items.put(row("Friend's recharge ≥ " + f(d.optDouble("rneed", 0)) + " coins",
                    "Get " + f(d.optDouble("rbonus", 0)) + " 🪙"));
            items.put(row("Friends send gifts", "Get " + d.optInt("pct", 5) + "% 🪙"));

            items.put(new JSONObject().put("t", "sec").put("s", "My invite code"));
            items.put(new JSONObject().put("t", "row").put("s", d.optString("code", meId))
                    .put("btn", new JSONObject().put("s", "Copy").put("a", "copy")));
            items.put(new JSONObject().put("t", "note")
                    .put("s", "Your friend enters this code in Me › Invite Friends"));

            items.put(new JSONObject().put("t", "btn").put("s", "🎁 Invite friends to get coins")
                    .put("a", "share").put("c", "#ff9a1a").put("c2", "#ff5a1a"));

            // A non-empty "by" means an inviter is already bound, so the code input is replaced by
            // a note naming them.
            if (d.optString("by", "").length() > 0) {
                items.put(new JSONObject().put("t", "note").put("s", "You were invited by " + d.optString("by"))
                        .put("c", "#ffd24a").put("b", 1));
            } else {
                items.put(new JSONObject().put("t", "sec").put("s", "Got an invite code?"));
                // The input is pre-filled with any referral code saved by ref(), so a captured
                // code only needs to be submitted.
                items.put(new JSONObject().put("t", "input").put("k", "code").put("hint", "Enter your friend's code")
                        .put("btn", "Submit").put("a", "bind").put("num", 1).put("max", 20).put("v", refSaved()));
            }
        } else {
            // My Invites: withdraw, stats, invitee ledger.
            double pend = d.optDouble("pending", 0);
            items.put(new JSONObject().put("t", "sec").put("s", "Coins to withdraw"));
            // The button's "on" value is 0 when something is pending and 1 when nothing is.
            items.put(new JSONObject().put("t", "row").put("s", "🪙 " + f(pend))
                    .put("btn", new JSONObject().put("s", "Withdraw").put("a", "wd").put("on", pend > 0 ? 0 : 1)));

            JSONArray stats = new JSONArray();
            stats.put(new JSONObject().put("n", f(d.optDouble("count", 0))).put("s", "Number of invitations"));
            stats.put(new JSONObject().put("n", f(d.optDouble("total", 0))).put("s", "Total coins rewarded"));
            items.put(new JSONObject().put("t", "stat").put("list", stats));

            items.put(new JSONObject().put("t", "sec").put("s", "Invited Friend's Record"));
            JSONArray list = d.optJSONArray("list");
            // An empty or missing list adds the empty-state item, and the loop below then adds
            // nothing.
            if (list == null || list.length() == 0) {
                items.put(new JSONObject().put("t", "empty")
                        .put("s", "📦\nYou haven't invited your friends yet. Go and invite them!"));
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject it = list.optJSONObject(i); if (it == null) continue;
                // "at" is read as seconds since the epoch; a missing value gives 0, which is the
                // epoch shown in the device's time zone.
                Calendar c = Calendar.getInstance(); c.setTimeInMillis(it.optLong("at", 0) * 1000L);
                // Calendar.MONTH counts from zero, hence the +1. Parts are not zero-padded, so the
                // 5th of March is shown as 5/3 followed by the year.
                String dt = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
                items.put(new JSONObject().put("t", "row").put("s", it.optString("name", "Friend"))
                        .put("sub", "ID " + it.optString("short", "") + " · " + dt)
                        .put("v", "+" + f(it.optDouble("earned", 0))));
            }
        }

        // "pg" matches owns(), and the back action "close" is routed by npAct to close().
        return new JSONObject().put("pg", "inv").put("st", "page")
                .put("title", "Invite Friends").put("back", "close")
                .put("th", new JSONObject(TH)).put("items", items);
    }

    // Invite page dark theme colours.
    static final String TH = "{\"bg\":\"#1e0f05\",\"card\":\"#3a1d0c\",\"ink\":\"#ffe9b0\","
            + "\"mute\":\"#e8c88a\",\"acc\":\"#ff8a1a\",\"head\":\"#1e0f05\",\"hink\":\"#ffe9b0\",\"line\":\"#4a2a12\"}";

    // ── callbacks ─────────────────────────────────────────────────────────────
    static final class Got implements Api.Callback {
        @Override public void done(Api.Result r) {
            // A payload is accepted only when it carries a non-empty "code".
            if (r != null && r.ok && r.json != null && r.json.optString("code", "").length() > 0) data = r.json;
            // One-time pending_ref fallback when nothing is saved locally.
            if (acct && (data == null || data.optString("by", "").length() == 0) && !busy) {
                String saved = refSaved();
                if (saved.length() > 0) bind(saved, true);
                else if (!askedPending) {
                    askedPending = true;
                    // Asked at most once per process, and only when nothing is saved locally.
                    Api.get("/api/invite/pending_ref", 0, new Pending());
                }
            }
            push();
        }
    }

    static final class Pending implements Api.Callback {
        @Override public void done(Api.Result r) {
            String code = "";
            if (r != null && r.ok && r.json != null) code = r.json.optString("code", "").trim();
            // Binds quietly, so an empty or failed reply shows nothing to the user.
            if (code.length() > 0) bind(code, true);
        }
    }

    static final class Bound implements Api.Callback {
        final boolean quiet;
        Bound(boolean q) { quiet = q; }
        @Override public void done(Api.Result r) {
            // Cleared before anything else so a later bind or withdraw can start even when the
            // reply is a failure.
            busy = false;
            if (r != null && r.ok) {
                // The saved code is removed only after a successful bind. After a failed quiet
                // bind it stays saved and Got tries it again.
                try { prefs.edit().remove("ref").apply(); } catch (Exception e) {}
                String by = r.json == null ? "" : r.json.optString("by", "");
                toast((quiet ? "Invite reward activated! Invited by " : "Done! You were invited by ")
                        + (by.length() > 0 ? by : "your friend"));
                // Reloads so "by" is filled in and the page swaps the code input for the inviter
                // note.
                load();
            } else if (!quiet) {
                String err = r == null ? "" : r.error();
                toast(err.length() > 0 ? err : "Try again");
            }
        }
    }

    static final class Paid implements Api.Callback {
        @Override public void done(Api.Result r) {
            busy = false;
            if (r != null && r.ok) {
                JSONObject j = r.json == null ? new JSONObject() : r.json;
                // The balance is updated only when "diamonds" is numeric.
                if (j.opt("diamonds") instanceof Number) GiftCtl.setBal(j.optLong("diamonds"));
                // Without a "paid" value the toast shows the pending amount from the old payload,
                // which is still loaded because load() has not returned yet.
                toast("+" + Math.round(j.optDouble("paid", data != null ? data.optDouble("pending", 0) : 0))
                        + " coins added to your wallet");
                load();
            } else {
                String err = r == null ? "" : r.error();
                toast(err.length() > 0 ? err : "Try again");
            }
        }
    }
}
