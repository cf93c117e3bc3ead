/*
 * Keeps the daily sign-in reward state for the current session id and turns it into view JSON that
 * is pushed through a Sink. open and draw show a view at once (cached or "load") and fetch PATH;
 * the Loaded callback stores the reply under today's day key, hands it to the page's __sgLoaded
 * hook and redraws. claim posts to CLAIM, and Claimed marks the cached data as claimed and shows
 * the result. Every entry point calls same() first, so a new Api.sid() wipes the cache, clears the
 * flags and bumps seq. seq works as a ticket, so a background load only opens the panel if no
 * open, close or session change happened after it started.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Daily sign-in state, cached in memory and SharedPreferences only for the same session id. */
final class SigninData {
    static final String PATH = "/api/signin";
    static final String CLAIM = "/api/signin/claim";
    static final String ROYAL_FRAME = "frames/signin_royal.webp";
    /**
     * Fallback colors and emoji that look uses when neither an FX row nor a valid "c" color
     * applies.
     */
    static final String DEF_C1 = "#ffd666", DEF_C2 = "#ff7a1f", DEF_EMOJI = "🌟";

    /**
     * Set only by init; keep and reset write only when it is non-null, so nothing persists before
     * init.
     */
    private static SharedPreferences prefs;
    /**
     * Session id that data belongs to; same() compares it with Api.sid().
     */
    private static volatile String forSid = "";
    private static volatile JSONObject data;
    /**
     * Day key of the last fetch or claim; todays() returns data only while this equals today().
     */
    private static volatile String dayOf = "";
    /**
     * Last non-empty name and balance passed in, reused by the callbacks when they redraw.
     */
    private static volatile String curName = "You";
    private static volatile String curBal = "0";
    /**
     * Guards only background loads; foreground loads never set it.
     */
    private static volatile boolean loading;
    private static volatile boolean claiming;
    /**
     * Bumped on every open, close, reset and session change; a background Loaded whose ticket no
     * longer matches will not open the panel.
     */
    private static volatile int seq;
    private static volatile boolean shown;

    /**
     * js receives JavaScript statements for the page, and ui receives a view object as JSON text.
     */
    interface Sink { void js(String code); void ui(String json); }

    private SigninData() {}

    /**
     * Runs once: a second call or a null Context does nothing. Persisted data without a "rewards"
     * array is dropped.
     */
    static void init(Context c) {
        if (prefs != null || c == null) return;
        prefs = c.getApplicationContext().getSharedPreferences("lannodor_signin", Context.MODE_PRIVATE);
        forSid = prefs.getString("sid", "");
        dayOf = prefs.getString("day", "");
        data = parse(prefs.getString("data", ""));
        if (data != null && !validRewards(data)) data = null;
    }

    private static JSONObject parse(String s) { if (s == null || s.length() == 0) return null; try { return new JSONObject(s); } catch (Exception e) { return null; } }
    private static boolean validRewards(JSONObject o) { return o != null && o.optJSONArray("rewards") != null; }
    static String today() { return dayKey(System.currentTimeMillis()); }
    /**
     * Calendar months are zero-based, hence the +1; a month of 3 and a day of 5 become "03" and
     * "05".
     */
    static String dayKey(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        c.setTimeInMillis(ms);
        int m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DATE);
        return c.get(Calendar.YEAR) + "-" + (m < 10 ? "0" : "") + m + "-" + (d < 10 ? "0" : "") + d;
    }

    /**
     * On a session change, drops everything tied to the old id and persists the empty state under
     * the new sid. It is synchronized with the writes in Loaded and Claimed.
     */
    private static synchronized void same() {
        String s = Api.sid();
        if (s.equals(forSid)) return;
        forSid = s; data = null; dayOf = ""; seq++; shown = false; loading = false; claiming = false; keep();
    }
    private static void keep() {
        try { SharedPreferences p = prefs; if (p != null) p.edit().putString("sid", forSid).putString("day", dayOf).putString("data", data == null ? "" : data.toString()).apply(); } catch (Exception ignored) {}
    }
    /**
     * Data fetched on an earlier day key counts as absent, so open shows the "load" view instead
     * of stale rewards.
     */
    private static synchronized JSONObject todays() { same(); return data != null && today().equals(dayOf) ? data : null; }
    static boolean isShown() { return shown; }

    /**
     * Lowercases and strips non-alphanumerics, so "Dragon Fire" and "dragon-fire" both become
     * "dragonfire".
     */
    private static String norm(String s) { return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]+", ""); }
    /**
     * Columns are fx key, display name, emoji, first color and second color; look reads indexes 2
     * to 4.
     */
    private static final String[][] FX = {
            {"fx_crown", "Royal Crown", "👑", "#ffd666", "#a86a00"},
            {"fx_dragon", "Dragon Fire", "🐉", "#ff7a1f", "#b3001b"},
            {"fx_galaxy", "Galaxy Warp", "🌌", "#8a5cff", "#1a0a5a"},
            {"fx_thunder", "Thunder King", "⚡", "#7ad7ff", "#2a3acb"},
            {"fx_diamond", "Diamond Rain", "💎", "#6fe6ff", "#1d6fd8"},
            {"fx_phoenix", "Phoenix Rise", "🦅", "#ffb347", "#d6001c"},
            {"fx_love", "Love Storm", "💖", "#ff6fae", "#8a1a5a"},
            {"fx_palace", "Golden Palace", "🏰", "#ffe08a", "#b07800"},
            {"fx_throne", "Emperor Throne", "👑", "#ffd34d", "#7a1a00"},
            {"fx_signin", "Golden Star", "🌟", "#ffe27a", "#ff5a00"},
            {"fx_cosmos", "Universe Lord", "🪐", "#b58cff", "#0a2a6a"}
    };
    /**
     * Match order is the explicit "fx" key, then any id starting "signin_" maps to the fx_signin
     * row, then the normalized name; null if nothing matches.
     */
    private static String[] fxOf(JSONObject it) {
        String key = it.optString("fx", ""), id = it.optString("id", "");
        for (int i = 0; i < FX.length; i++) if (key.length() > 0 && FX[i][0].equals(key)) return FX[i];
        if (id.startsWith("signin_")) for (int i = 0; i < FX.length; i++) if (FX[i][0].equals("fx_signin")) return FX[i];
        String name = norm(it.optString("name", ""));
        if (name.length() > 0) for (int i = 0; i < FX.length; i++) if (norm(FX[i][1]).equals(name)) return FX[i];
        return null;
    }
    /**
     * Ids starting "signin_" always get ROYAL_FRAME. Otherwise "fsrc" is used, or a slug built
     * from the name: "Gold Ring!" gives "gold_ring_", trimmed to "gold_ring", giving
     * "frames/gold_ring.webp". A path that fails the 1–80 character pattern, contains ".." or
     * starts with "/" falls back to ROYAL_FRAME.
     */
    static String frameFile(JSONObject it) {
        String id = it.optString("id", ""); if (id.startsWith("signin_")) return ROYAL_FRAME;
        String fsrc = it.optString("fsrc", "");
        if (fsrc.length() == 0) {
            String slug = it.optString("name", "").toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
            fsrc = slug.length() == 0 ? ROYAL_FRAME : "frames/" + slug + ".webp";
        }
        return fsrc.matches("[a-z0-9_./-]{1,80}") && !fsrc.contains("..") && !fsrc.startsWith("/") ? fsrc : ROYAL_FRAME;
    }
    /**
     * Accepts "#" plus 3 to 8 hex digits; anything else, including null, yields d.
     */
    private static String col(String s, String d) { return s != null && s.matches("#[0-9a-fA-F]{3,8}") ? s : d; }

    /**
     * Builds one reward tile. With no item it stays kind "coins". Frames get "fr": FrameKit.abs of
     * img, or the bundled asset path from frameFile. Other items become "entry", keep img unless
     * it ends in a video or svga extension, and take emoji and colors from the FX row, else from
     * "e" and the "c" pair. days defaults to 7 when missing or not positive. On an exception the
     * partly filled object is returned.
     */
    static JSONObject look(int day, long coins, JSONObject it) {
        JSONObject o = new JSONObject();
        try {
            o.put("day", day); o.put("coins", coins); o.put("kind", "coins");
            if (it == null) return o;
            int days = it.optInt("days", 0); if (days <= 0) days = 7; o.put("days", days);
            o.put("name", it.optString("name", ""));
            String type = it.optString("type", ""), img = it.optString("img", "");
            if (type.equals("frame")) {
                o.put("kind", "frame"); o.put("fr", img.length() > 0 ? FrameKit.abs(img) : "file:///android_asset/" + frameFile(it)); return o;
            }
            o.put("kind", "entry");
            if (img.length() > 0 && !img.matches("(?i).*\\.(mp4|webm|mov|svga)(\\?|#|$).*")) o.put("img", FrameKit.abs(img));
            String[] fx = fxOf(it); String fe = it.optString("e", "");
            if (fx != null) fe = fx[2]; else if (fe.length() <= 0) fe = DEF_EMOJI; o.put("fe", fe);
            JSONArray c = it.optJSONArray("c");
            String c1 = fx != null ? fx[3] : col(c == null ? null : c.optString(0, ""), DEF_C1);
            String c2 = fx != null ? fx[4] : col(c == null ? null : c.optString(1, ""), DEF_C2);
            o.put("c1", c1); o.put("c2", c2);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Completed days to mark: the streak, except when today is unclaimed and next is 1, where it
     * counts as 0; claimed false, streak 7, next 1 gives 0.
     */
    static int doneOf(JSONObject d) {
        boolean claimed = d.optBoolean("claimed", false); int streak = d.optInt("streak", 0), next = d.optInt("next", 1);
        return claimed || next != 1 ? streak : 0;
    }
    /**
     * Each tile is "done" up to the done count and "now" on the unclaimed next day; streak 2, next
     * 3, unclaimed gives days 1–2 done and day 3 now. A reward without "day" uses its position
     * plus one.
     */
    static JSONObject viewOk(JSONObject d, String bal, String fb) {
        JSONObject o = new JSONObject();
        try {
            o.put("st", "ok"); o.put("bal", bal); o.put("name", fb);
            boolean claimed = d.optBoolean("claimed", false); int next = d.optInt("next", 1), done = doneOf(d);
            o.put("done", done); o.put("claimed", claimed ? 1 : 0); o.put("next", next);
            JSONArray rw = new JSONArray(); JSONArray arr = d.optJSONArray("rewards");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject r = arr.optJSONObject(i); if (r == null) continue; int day = r.optInt("day", i + 1);
                JSONObject item = look(day, r.optLong("coins", 0), r.optJSONObject("item"));
                item.put("state", day <= done ? "done" : (claimed == false && day == next ? "now" : "")); rw.put(item);
            }
            o.put("rw", rw);
        } catch (Exception ignored) {}
        return o;
    }
    private static JSONObject viewMsg(String st, String bal, String name) {
        JSONObject o = new JSONObject();
        try { o.put("st", st); o.put("bal", bal); o.put("name", name); } catch (Exception ignored) {}
        return o;
    }
    /**
     * Returns the item whose id matches; failing that, the last item for the given day; failing
     * that, a minimal item whose type is "frame" when the id contains "frame" or "royal".
     */
    static JSONObject itemFor(JSONObject d, int day, String id) {
        JSONArray arr = d == null ? null : d.optJSONArray("rewards"); JSONObject fb = null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i), it = r == null ? null : r.optJSONObject("item"); if (it == null) continue;
            if (id.length() > 0 && id.equals(it.optString("id", ""))) return it; if (r.optInt("day", 0) == day) fb = it;
        }
        if (fb != null) return fb;
        JSONObject o = new JSONObject();
        try { o.put("id", id); o.put("type", id.contains("frame") || id.contains("royal") ? "frame" : "entry"); } catch (Exception ignored) {}
        return o;
    }
    /**
     * The reply's "item" counts only when it is a string id; coins arrive as a double and are
     * rounded.
     */
    static JSONObject viewRes(JSONObject d, JSONObject r, String bal, String name) {
        JSONObject o = new JSONObject();
        try {
            int day = r.optInt("day", 0); Object iv = r.opt("item"); String it = iv instanceof String ? r.optString("item", "") : "";
            JSONObject item = look(day, Math.round(r.optDouble("coins", 0)), it.length() > 0 ? itemFor(d, day, it) : null);
            item.put("it", it);
            o.put("st", "res"); o.put("bal", bal); o.put("name", name); o.put("res", item);
        } catch (Exception ignored) {}
        return o;
    }
    /**
     * Rounds to a whole number, e.g. 12.6 becomes "13".
     */
    private static String num(double v) { return String.valueOf(Math.round(v)); }

    /**
     * A background call whose cached data for today is already claimed reports __sgPeek(0) without
     * a network call. A foreground call marks the panel shown and draws at once, then always
     * fetches.
     */
    static void open(String name, String bal, boolean background, Sink sk) {
        same(); if (name != null && name.length() > 0) curName = name; if (bal != null && bal.length() > 0) curBal = bal;
        JSONObject d = todays();
        if (background && d != null && d.optBoolean("claimed", false)) { sk.js("window.__sgPeek&&window.__sgPeek(0)"); return; }
        final int ticket = ++seq;
        if (!background) {
            shown = true;
            sk.ui((d != null ? viewOk(d, curBal, curName) : viewMsg("load", curBal, curName)).toString());
        }
        if (background) {
            // Only one background load at a time; an overlapping one reports __sgPeek(-1).
            if (loading) { sk.js("window.__sgPeek&&window.__sgPeek(-1)"); return; }
            loading = true;
        }
        Api.get(PATH, 0, new Loaded(ticket, background, sk));
    }
    /**
     * Redraws from data whatever its day key, and falls back to a foreground open when nothing is
     * cached.
     */
    static void draw(String name, String bal, Sink sk) {
        same(); if (name != null && name.length() > 0) curName = name; if (bal != null && bal.length() > 0) curBal = bal;
        JSONObject d = data; shown = true;
        if (d == null) { open(curName, curBal, false, sk); return; }
        sk.ui(viewOk(d, curBal, curName).toString());
    }

    static void claim(String name, String bal, Sink sk) {
        same(); if (name != null && name.length() > 0) curName = name; if (bal != null && bal.length() > 0) curBal = bal;
        JSONObject d = data;
        // Refuses while a claim is in flight, with no data, or when already claimed; claiming is
        // cleared only by Claimed.
        if (claiming || d == null || d.optBoolean("claimed", false)) { sk.js("window.__sgErr&&window.__sgErr(\"\")"); return; }
        claiming = true; Api.post(CLAIM, null, 0, new Claimed(sk));
    }
    /**
     * The seq bump makes a pending background load skip opening the panel.
     */
    static void closed() { seq++; shown = false; }
    /**
     * Clears memory and the persisted keys and restores the default name and balance.
     */
    static void reset() { data = null; dayOf = ""; forSid = ""; loading = false; claiming = false; shown = false; seq++; curName = "You"; curBal = "0"; try { SharedPreferences p = prefs; if (p != null) p.edit().remove("sid").remove("day").remove("data").apply(); } catch (Exception ignored) {} }
    /**
     * Also drops the prefs reference, so the next init reads storage again; stored values are left
     * in place.
     */
    static void unloadForTest() { prefs = null; data = null; dayOf = ""; forSid = ""; loading = false; claiming = false; shown = false; seq++; curName = "You"; curBal = "0"; }

    private static final class Loaded implements Api.Callback {
        final int ticket; final boolean bg; final Sink sk;
        Loaded(int t, boolean b, Sink s) { ticket = t; bg = b; sk = s; }
        /**
         * A reply is good only if ok, not stale and carrying a "rewards" array. Good replies are
         * saved under today's key and sent to __sgLoaded in every mode.
         */
        @Override public void done(Api.Result r) { if (bg) loading = false; boolean good = r.ok && !r.stale && validRewards(r.json);
            if (good) synchronized (SigninData.class) { data = r.json; dayOf = today(); keep(); }
            if (good) sk.js("window.__sgLoaded&&window.__sgLoaded(" + JSONObject.quote(r.json.toString()) + ")");
            // Background outcomes: failure gives __sgPeek(-1); already claimed or a stale ticket
            // gives __sgPeek(0); otherwise the panel opens and __sgPeek(1) is sent.
            if (bg) {
                if (!good) { sk.js("window.__sgPeek&&window.__sgPeek(-1)"); return; }
                if (r.json.optBoolean("claimed", false)) { sk.js("window.__sgPeek&&window.__sgPeek(0)"); return; }
                if (ticket != seq) { sk.js("window.__sgPeek&&window.__sgPeek(0)"); return; }
                shown = true; sk.ui(viewOk(r.json, curBal, curName).toString()); sk.js("window.__sgPeek&&window.__sgPeek(1)"); return;
            }
            // Foreground replies redraw only while the panel is shown; a failure shows "fail" only
            // when no data for today exists, so a cached view stays up.
            if (shown) {
                if (good) sk.ui(viewOk(r.json, curBal, curName).toString());
                else if (todays() == null) sk.ui(viewMsg("fail", curBal, curName).toString());
            }
        }
    }
    private static final class Claimed implements Api.Callback {
        final Sink sk; Claimed(Sink s) { sk = s; }
        /**
         * No network gives "No internet"; other failures pass the server error or a default, and
         * status 409 reopens the panel to refetch.
         */
        @Override public void done(Api.Result r) { claiming = false; if (r.noNet) { sk.js("window.__sgErr&&window.__sgErr(\"No internet\")"); return; }
            if (!r.ok) { String e = r.error(); sk.js("window.__sgErr&&window.__sgErr(" + JSONObject.quote(e.length() > 0 ? e : "Could not sign in") + ")"); if (r.status == 409) open(curName, curBal, false, sk); return; }
            JSONObject res = r.json == null ? new JSONObject() : r.json; JSONObject d;
            synchronized (SigninData.class) {
                d = data == null ? new JSONObject() : data;
                // Marks today claimed, taking the streak from the reply's "day" and next from
                // "next", keeping old values when they are absent.
                try { d.put("claimed", true); d.put("streak", res.optInt("day", d.optInt("streak", 0))); d.put("next", res.optInt("next", d.optInt("next", 1))); } catch (Exception ignored) {}
                data = d; dayOf = today(); keep();
            }
            // The balance changes only when "diamonds" is numeric.
            if (res.opt("diamonds") instanceof Number) curBal = num(res.optDouble("diamonds", 0));
            sk.js("window.__sgClaimed&&window.__sgClaimed(" + JSONObject.quote(res.toString()) + ")");
            if (shown) sk.ui(viewRes(d, res, curBal, curName).toString());
        }
    }
}
