/*
 * Turns a coin balance into visible EXP and a level on a fixed curve, decides which levels pay a
 * one-time gift and how large it is, and keeps a per-account cache of claimed gift levels. The
 * cache is held in static fields under the class lock. init() loads it from preferences and keep()
 * writes it back after each change. sync() merges the server's claimed list into it, claim() posts
 * one claim and records it, and snap()/fill() combine balance and cache into panel JSON. Every
 * cache read first calls same(), so a new session id empties the cache before it is used.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** All level logic: the EXP curve, milestone rewards and the claimed-levels cache. */
final class LevelData {
    static final long EXP_COINS = 4800;          // 1 visible EXP = 4800 coins
    /**
     * Upper bound for the level; NEED, lvFromXp, cum and reward all clamp to it.
     */
    static final int  LV_MAX = 150;

    private LevelData() {}

    // milestone levels that pay a one-time coin gift
    private static final int[] FIRST = {2,4,6,8,10,12,15,18,20,22,25,27};

    static boolean isReward(int n) {
        for (int x : FIRST) if (x == n) return true;
        // Past the fixed list, every multiple of 3 from 30 to 150 pays: 30 and 33 pay, 31 does
        // not, and 153 fails the LV_MAX bound.
        return n >= 30 && n <= LV_MAX && n % 3 == 0;
    }

    // claimed-levels cache (per account, server is the source of truth)
    private static SharedPreferences sp;
    private static volatile String forSid = "";
    /**
     * A TreeMap, so encode() writes levels in ascending order. An empty date means the claim came
     * from the server list, not from a local claim.
     */
    private static final TreeMap<Integer, String> got = new TreeMap<>(); // level -> date
    /**
     * Levels with a claim request still outstanding; touched only under the class lock.
     */
    private static final Set<Integer> flying = new HashSet<>();
    /**
     * Time of the last sync attempt; 0 makes stale() true at once.
     */
    private static volatile long tried = 0;
    private static volatile boolean busy = false;
    static final long EVERY_MS = 60000;
    // when set, fill() puts a fresh snapshot into "lvp"
    static volatile boolean open = false;

    interface Done { void done(boolean changed); }
    interface ClaimDone {
        void done(int n, boolean ok, boolean skipped, long bal, String hint);
    }

    static void init(Context c) {
        // Only the first call with a usable context loads; later calls keep the in-memory state.
        if (sp != null || c == null) return;
        sp = c.getApplicationContext().getSharedPreferences("lannodor_level", 0);
        forSid = sp.getString("sid", "");
        // The saved sid is restored with the saved claims, so same() can tell whether they belong
        // to the current login.
        decode(sp.getString("got", ""));
    }

    // drop the cache when the account changes between logins
    private static synchronized void same() {
        String cur = Api.sid();
        // Resetting tried makes stale() true immediately, so the new account's claims get fetched
        // on the next check.
        if (!cur.equals(forSid)) {
            got.clear();
            forSid = cur;
            tried = 0;
            keep();
        }
    }

    static synchronized boolean has(int n) { same(); return got.containsKey(n); }
    static synchronized String dateOf(int n) { same(); String d = got.get(n); return d == null ? "" : d; }

    static boolean stale() {
        // Example: with tried 60001 ms ago and no sync running, this is true.
        return !busy && Api.hasSession() && System.currentTimeMillis() - tried > EVERY_MS;
    }

    // Remember earlier claims from the server.
    static void sync(final Done cb) {
        // No callback is made when skipped, so callers must not wait on cb here.
        if (busy || !Api.hasSession()) return;
        busy = true;
        tried = System.currentTimeMillis();
        final String s = Api.sid();
        Api.get("/api/level/claimed", 0, new Api.Callback() { public void done(Api.Result r) {
            busy = false;
            Object raw = (r.ok && r.json != null) ? r.json.opt("claimed") : null;
            boolean changed = false;
            // The session is captured before the request; a reply that arrives after the login
            // changed is treated like a failure and is not merged.
            if (raw instanceof JSONArray && s.equals(Api.sid())) {
                synchronized (LevelData.class) {
                    same();
                    JSONArray a = (JSONArray) raw;
                    for (int i = 0; i < a.length(); i++) {
                        int n;
                        // Non-integer entries are skipped, not treated as fatal.
                        try { n = a.getInt(i); } catch (Exception e) { continue; }
                        // Only additions count as a change. Server levels get an empty date, and
                        // local dates already cached are never overwritten.
                        if (n > 0 && !got.containsKey(n)) { got.put(n, ""); changed = true; }
                    }
                    if (changed) keep();
                }
            } else {
                // Backdates tried so the next retry comes 15 s later, not 60 s: now - 60000 +
                // 15000 is 45 s in the past.
                tried = System.currentTimeMillis() - EVERY_MS + 15000;
            }
            // Called on every reply, with changed false after a failure.
            if (cb != null) cb.done(changed);
        }});
    }

    // one claim; the flying set stops double taps while a request is out
    static void claim(final int n, final int lv, final ClaimDone cb) {
        // Wrong level or one above the player's level: refused locally without a request.
        if (!isReward(n) || lv < n) {
            if (cb != null) cb.done(n, false, false, -1, "Not unlocked yet.");
            return;
        }
        synchronized (LevelData.class) {
            same();
            // Already cached: reported as ok with skipped true and balance -1.
            if (got.containsKey(n)) { if (cb != null) cb.done(n, true, true, -1, ""); return; }
            // A second tap while a request is out returns with no callback at all.
            if (flying.contains(n)) return;
            flying.add(n);
        }
        final String s = Api.sid();
        JSONObject b = new JSONObject();
        try { b.put("n", n); } catch (Exception ig) {}
        Api.post("/api/level/claim", b, 0, new Api.Callback() { public void done(Api.Result r) {
            // Removed before the session check, so a claim interrupted by a login change does not
            // block later taps.
            synchronized (LevelData.class) { flying.remove(n); }
            if (!s.equals(Api.sid())) return;          // login changed under us
            String e = r.error();
            // A server error saying the level was already claimed still marks it claimed, reported
            // with skipped true.
            boolean already = !r.ok && e.toLowerCase().contains("already");
            if ((r.ok && r.json != null && r.json.optBoolean("ok", false)) || already) {
                Object bv = r.json == null ? null : r.json.opt("coins");
                // The balance is -1 when the reply carried no numeric coins field, including the
                // "already" path.
                long bal = (r.ok && bv instanceof Number) ? ((Number) bv).longValue() : -1;
                synchronized (LevelData.class) {
                    same();
                    // Keeps an existing date and stamps today only for a new entry.
                    if (!got.containsKey(n)) got.put(n, today());
                    keep();
                }
                if (cb != null) cb.done(n, true, already, bal, "");
            } else {
                // A no-network failure gets its own hint; otherwise the server's error text is
                // used, with a generic text when that is empty.
                String hint = r.noNet ? "No internet. Try again." :
                              (e.length() > 0 ? e : "Could not claim. Try again.");
                if (cb != null) cb.done(n, false, false, -1, hint);
            }
        }});
    }

    // level curve: cumulative EXP needed for each level
    static final long[] NEED = needTable();
    /**
     * Index 0 stays 0. L=1 gives 160 and L=2 gives 160 + 1340 = 1500, because the fraction is
     * exactly 1 there. Higher levels grow as L to the power 2.3.
     */
    private static long[] needTable() {
        long[] t = new long[LV_MAX + 1];
        for (int L = 1; L <= LV_MAX; L++)
            t[L] = (long) Math.floor(160 + 1340 * (Math.pow(L, 2.3) - 1) / (Math.pow(2, 2.3) - 1) + .5);
        return t;
    }
    /**
     * Integer division: 9599 coins is 1 EXP and 9600 is 2; a negative balance gives 0.
     */
    static long exp(long w) { return Math.max(0L, w) / EXP_COINS; }   // visible EXP from coins

    static int lvFromXp(long w) {
        long f = exp(w); int L = 0;
        while (L + 1 <= LV_MAX && NEED[L + 1] <= f) L++;
        return L;
    }
    /**
     * Converts a level's EXP threshold back to coins, e.g. cum(2) = 1500 * 4800 = 7,200,000.
     */
    static long cum(int L) { return L <= 0 ? 0 : NEED[Math.min(LV_MAX, L)] * EXP_COINS; }
    static long reward(int n) {       // the gift: nice round number in coins
        double v = NEED[Math.min(LV_MAX, Math.max(1, n))] * (double) EXP_COINS / 100;
        if (v <= 0) return 0;
        // Rounds to three significant digits. For level 2, v = 72000, floor(log10) = 4 and step =
        // 100, so the gift is 720 * 100 = 72,000 coins.
        double step = Math.pow(10, Math.floor(Math.log10(v)) - 2);
        return Math.round(v / step) * (long) step;
    }

    /** Milestone levels used for rewards/snapshot. */
    static int[] rewards() {
        // Same levels isReward() accepts, in ascending order.
        ArrayList<Integer> a = new ArrayList<>();
        for (int x : FIRST) a.add(x);
        for (int x = 30; x <= LV_MAX; x += 3) a.add(x);
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i);
        return r;
    }

    static String fmtUs(long w) { return String.format(Locale.US, "%,d", w); }

    /** One payload the level panel can be drawn from. */
    static JSONObject snap(JSONObject me) throws Exception {
        // need is the coin threshold of the next level; at LV_MAX cum clamps it to the top
        // threshold.
        long b = WalletData.xp(); int lv = lvFromXp(b);
        long a = cum(lv), need = cum(lv + 1);
        double pct = lv >= LV_MAX ? 100 : Math.min(100, Math.max(2,
                (double) (b - a) / (need - a) * 100));
        JSONObject out = new JSONObject();
        out.put("lv", lv);
        out.put("xp", exp(b));                                   // visible EXP
        out.put("need", exp(need));
        out.put("pct", pct);
        out.put("maxed", lv >= LV_MAX ? 1 : 0);
        out.put("name", me == null ? "" : me.optString("name", ""));
        out.put("srv", Api.hasSession() ? 1 : 0);
        JSONArray arr = new JSONArray();
        int done = 0;
        for (int n : rewards()) {
            // has() and dateOf() take the class lock for each call, so the list reflects the cache
            // at the time of each lookup.
            boolean g = has(n);
            if (g) done++;
            JSONObject it = new JSONObject();
            it.put("n", n);
            it.put("r", fmtUs(reward(n)));                       // gift (no cap)
            // Claimed beats level: a claimed level shows done even if the level now computed is
            // lower.
            it.put("st", g ? "done" : (lv >= n ? "ready" : "locked"));
            // A claimed entry with no stored date, such as one learned from sync(), is shown with
            // today's date.
            it.put("d", g ? (dateOf(n).length() > 0 ? dateOf(n) : today()) : "");
            arr.put(it);
        }
        out.put("rw", arr);
        out.put("done", done);
        return out;
    }

    /** changed only when it adds something we know */
    static void fill(JSONObject mine) {
        if (mine == null) return;
        try {
            // keep me's level in line with the wallet
            if (WalletData.hasBalance()) {
                JSONObject m = mine.optJSONObject("me");
                // Overwrites the level in the "me" object with the wallet-derived level whenever a
                // balance is known.
                if (m != null) m.put("lv", lvFromXp(WalletData.xp()));
            }
            // Panel open: the whole snapshot is replaced and the patch step below is skipped.
            if (open && WalletData.hasBalance()) { mine.put("lvp", snap(mine.optJSONObject("me"))); return; }
            JSONObject p = mine.optJSONObject("lvp");
            if (p == null) return;
            Object ro = p.opt("rw");
            if (!(ro instanceof JSONArray)) return;
            JSONArray a = (JSONArray) ro;
            int done = 0;
            for (int i = 0; i < a.length(); i++) {
                Object o = a.opt(i);
                if (!(o instanceof JSONObject)) continue;
                JSONObject it = (JSONObject) o;
                int n = it.optInt("n");
                // Only upgrades entries to done from the cache; it never changes one back to ready
                // or locked.
                if (has(n) && !"done".equals(it.optString("st"))) {
                    it.put("st", "done");
                    if (it.optString("d", "").length() == 0)
                        it.put("d", dateOf(n).length() > 0 ? dateOf(n) : today());
                }
                // done is recounted over all entries, including ones already marked done in the
                // payload.
                if ("done".equals(it.optString("st"))) done++;
            }
            p.put("done", done);
        } catch (Exception e) {}
    }

    static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; the result looks like yyyy/MM/dd.
        return String.format(Locale.US, "%04d/%02d/%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static synchronized void keep() {
        // Saves the sid with the claims so init() can later tell whose claims they are.
        try { if (sp != null) sp.edit().putString("sid", forSid).putString("got", encode()).apply(); }
        catch (Exception e) {}
    }
    private static String encode() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, String> e : got.entrySet()) {
            if (b.length() > 0) b.append(';');
            // Stored as level@date entries joined by ';'. A server-only claim of level 12 is
            // written as "12@".
            b.append(e.getKey()).append('@').append(e.getValue());
        }
        return b.toString();
    }
    private static void decode(String s) {
        got.clear();
        if (s == null || s.length() == 0) return;
        for (String part : s.split(";")) {
            int at = part.indexOf('@');
            try {
                // An entry without '@' is read as a level with an empty date; entries that are not
                // numbers are dropped.
                got.put(Integer.parseInt(at < 0 ? part : part.substring(0, at)),
                        at < 0 ? "" : part.substring(at + 1));
            } catch (Exception ig) {}
        }
    }

    /**
     * TEST ONLY: drop the cached level state in memory and forget the prefs
     * handle, so the next init() starts fresh. Saved prefs are left alone.
     */
    static synchronized void unloadForTest() {
        sp = null;
        got.clear();
        flying.clear();
        forSid = "";
        tried = 0;
        busy = false;
    }

    /** logout: forget this account's claims */
    static synchronized void reset() {
        got.clear(); flying.clear(); forSid = ""; tried = 0; busy = false;
        // Clearing forSid too means the next same() also treats the current session as new.
        try { if (sp != null) sp.edit().remove("sid").remove("got").apply(); } catch (Exception e) {}
    }
}
