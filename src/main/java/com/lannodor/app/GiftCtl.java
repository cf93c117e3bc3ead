/*
 * Drives the native gift sheet. Catalog, balance, experience, tab, selection, quantity and
 * recipients live in static state, and model() renders them as JSON for the page to paint. Catalog
 * and wallet data come from saved copies and background pulls and are normalised by takeCatalog
 * and takeWallet. Every change ends in push(), which re-renders only while the sheet is open.
 * send() debits the balance locally and grows a pending Batch; a delayed flush hands the batch to
 * a thread that serialises batches on one lock. Results come back through the main-thread Handler
 * to settle the balance, announce the gift to the room, show banners and play lucky wins.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// The native gift sheet: Java builds the model, the page only paints it.

final class GiftCtl {
    private GiftCtl() {}

    /**
     * Set once by init. push, close, open, toast and askId all return early while it is still
     * null.
     */
    private static MainActivity act;

    /**
     * Sender threads and server callbacks post here so that balance and sheet updates run on the
     * main thread. The Handler also carries the delayed FLUSH, the lucky STEP and the deferred
     * lucky tail.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void init(MainActivity a) { act = a; }

    /** Sets a known balance and repaints. */
    static void setBal(long b) {
        // Unlike syncBal, this overwrites the balance even while sends are pending, and it
        // repaints directly instead of posting.
        bal = b;
        balOk = true;
        pageBal();
        push();
    }

    /**
     * Accepts a reported balance and experience. While sends are pending,
     * the local debit wins over the reported balance.
     */
    static void syncBal(long b, long experience) {
        // A reported balance is ignored while any batch is in flight or any local debit is
        // unsettled; otherwise it would undo the optimistic debit. DoneBatch applies the server
        // figure once both counters are zero.
        if (inFlight == 0 && pendingCost == 0) bal = b;
        // A negative experience means none was reported and leaves xp unchanged.
        if (experience >= 0L) xp = upXp(experience);
        balOk = true;
        // The repaint is posted so that it always runs on the main thread, whichever thread
        // reported the balance.
        mainHandler.post(new SyncBalUi());
    }

    /**
     * Experience never runs backwards within one session; a new session
     * takes the reported value as it is.
     */
    private static long xp = 0;
    /**
     * The session id that xp belongs to. When Api.sid() differs from it, upXp adopts the reported
     * value and records the new id.
     */
    private static String xpSid = "";
    /**
     * Example: with xp 5000 in the same session, a report of 4800 keeps 5000; after a session
     * change, a report of 300 becomes 300.
     */
    static long upXp(long reported) {
        String sid = Api.sid();
        if (!sid.equals(xpSid)) { xpSid = sid; return reported; }
        return Math.max(xp, reported);
    }

    /** Balance if known, else -1 */
    static long balNow() { return balOk ? bal : -1; }

    static boolean isOpen() { return open; }

    // Tab order + label.
    static final String[][] TABS = {
        {"paid", "Gifts"}, {"lucky", "Lucky"}, {"custom", "Custom"},
        {"event", "Event"}, {"country", "Country"}
    };
    /**
     * banner() compares price times delivered count against this, so a send of 5000 coins times
     * 200 qualifies exactly.
     */
    static final long GFB_MIN = 1000000;   // gift battle banner threshold
    static final long LV_K = 12000000;
    /**
     * At or above this level the bar is full and its text reads Max level.
     */
    static final int LV_MAX = 150;
    static final int WAIT = 600;

    /**
     * Makes a server-relative path absolute against Api.base(). http(s) URLs pass through
     * unchanged, and null or empty input becomes empty. Example: 'img/a.png' and '/img/a.png' both
     * become base + '/img/a.png'.
     */
    private static String abs(String u) {
        if (u == null || u.length() == 0) return "";
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        return Api.base() + (u.startsWith("/") ? "" : "/") + u;
    }

    // -- state ----------------------------------------------------------
    private static boolean open;
    /**
     * The current tab key. A tap can set any value, and a key with no list in CAT renders as an
     * empty grid.
     */
    private static String tab = "paid";
    /**
     * The selected gift id, resolved through find() across every tab. An unknown id leaves Send
     * disabled and makes send() return.
     */
    private static String sel = "";
    /**
     * Quantity per tap. It resets to 1 on open, on a tab change and on pick. The presets allow 1,
     * 7, 17, 77 and 777, and +/- keeps it within 1..999.
     */
    private static int qty = 1;
    /**
     * While this is true, toKeys is ignored and chosen() returns every recipient.
     */
    private static boolean toAll = true;              // gift everyone by default
    /**
     * Keys from key() of hand-picked recipients, used only when toAll is false. Keys of people who
     * have left simply match nobody.
     */
    private static final ArrayList<String> toKeys = new ArrayList<>();
    /**
     * Catalog rows per tab key: the TABS keys plus royal and free. takeCatalog rebuilds them all,
     * and CgDone replaces only the custom list.
     */
    private static final HashMap<String, JSONArray> CAT = new HashMap<>();
    /**
     * Set once takeCatalog has accepted a non-empty gift list. Until then, readers first try
     * GiftsData.saved().
     */
    private static boolean catOk;
    private static long bal;
    /** Optimistic balance debits that have not yet been settled by the server. */
    private static long pendingCost;
    /** Gift batches currently being sent. */
    private static int inFlight;
    /**
     * Replaced wholesale by wallet replies and send replies. send() also bumps it locally for free
     * gifts so the next tap sees the use.
     */
    private static JSONObject used = new JSONObject();   // today's free gifts spent, id -> qty
    /** Resolved numeric user ids, keyed by display key ("" = not found). */
    private static final HashMap<String, String> IDS = new HashMap<>();

    // Custom-gift maker tile: locked until the server reports it open.
    private static boolean cgOpen = false;
    /**
     * Unlock figures from /api/gstar/unlock. cgNeed appears in the locked tile label. cgAt is the
     * time of the last unlock request, which sync() uses to throttle the next one.
     */
    private static long cgNeed = 200000000, cgHave = 0L, cgAt = 0;

    // -- sheet ----------------------------------------------------------

    static synchronized String model() throws Exception {
        // Built under the class lock, so a concurrent takeCatalog or CgDone cannot swap the lists
        // mid-render. Top-level keys: to (recipients), lv (level bar), tabs, g (gift grid), bal,
        // qty and can.
        JSONObject m = new JSONObject();
        m.put("kind", "gift");
        m.put("tab", tab);

        ArrayList<JSONObject> rp = recips();
        ArrayList<JSONObject> chosen = chosen();
        // Picking every recipient one by one also counts as everyone. An empty room is never all
        // unless toAll is set.
        boolean all = toAll || (rp.size() > 0 && chosen.size() == rp.size());
        JSONArray to = new JSONArray();
        String base = Api.base();
        for (JSONObject x : rp) {
            JSONObject o = new JSONObject();
            String k = key(x);
            o.put("k", k);
            o.put("on", all || toKeys.contains(k) ? 1 : 0);
            // Added recipients carry a prepared _ph photo list; seated people get theirs from
            // SeatsData.
            o.put("u", x.optJSONArray("_ph") != null ? x.optJSONArray("_ph") : SeatsData.photos(x, base));
            String emoji = x.optString("emoji", "");
            o.put("e", emoji.length() > 0 ? emoji : "\uD83D\uDE42");
            // Badge: added recipients show Me or ID, the host a star, and everyone else their seat
            // number.
            o.put("b", x.optInt("_x", 0) == 1
                ? (x.optInt("_me", 0) == 1 ? "Me" : "ID")
                : (truthy(x.opt("host")) ? "\u2605" : String.valueOf(x.optInt("seat", 0))));
            to.put(o);
        }
        m.put("to", to);
        m.put("addid", 1);   // "+ID" is always offered
        m.put("all", all ? 1 : 0);

        // -- the level bar ---------------------------------------------------
        int lv = lvOf(xp);
        long cur = lvCum(lv);
        long nxt = lvCum(lv + 1);
        // Progress within the current level, clamped to 2..100 so that a fresh level still shows a
        // sliver. Example: cur 1000, nxt 3000 and xp 1500 give 25.0; xp 1000 gives 2.
        double pct = lv >= LV_MAX ? 100
                   : Math.min(100, Math.max(2, (xp - cur) * 100.0 / Math.max(1, nxt - cur)));
        JSONObject lvo = new JSONObject();
        lvo.put("n", "Lv." + lv);
        // Rounded to one decimal, so 33.333 becomes 33.3.
        lvo.put("pct", Math.round(pct * 10) / 10.0);
        lvo.put("t", lv >= LV_MAX ? "Max level"
            : inr(Math.max(0, LevelData.exp(nxt) - LevelData.exp(xp))) + " EXP to Lv." + (lv + 1));
        m.put("lv", lvo);

        JSONArray tabs = new JSONArray();
        for (String[] t : TABS) {
            JSONObject o = new JSONObject();
            o.put("t", t[0]); o.put("l", t[1]); o.put("on", t[0].equals(tab) ? 1 : 0);
            o.put("fr", 0);
            tabs.put(o);
        }
        m.put("tabs", tabs);
        // TABS has no royal entry, so this flag is 1 only when a tap value set the tab to royal.
        m.put("royal", tab.equals("royal") ? 1 : 0);

        JSONArray src = CAT.get(tab);
        JSONArray g = new JSONArray();
        JSONObject sg = find(sel);
        if (src != null) for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.optJSONObject(i);
            if (s == null) continue;
            long pr = s.optLong("p", 0);
            // Paid gifts always count as available. Free ones use today's remaining count, so a
            // free gift that is used up is sent as disabled.
            int left = pr == 0 ? left(s) : 1;
            JSONObject o = new JSONObject();
            o.put("id", s.optString("id"));
            o.put("n", s.optString("n"));
            String ph = s.optString("ph", "");
            // A picture replaces the emoji: when ph is set, e is sent empty.
            o.put("e", ph.length() > 0 ? "" : s.optString("e", ""));
            if (ph.length() > 0) o.put("ph", ph);
            o.put("on", sg != null && s.optString("id").equals(sg.optString("id")) ? 1 : 0);
            o.put("dis", left < 1 ? 1 : 0);
            o.put("c1", s.optString("c1")); o.put("c2", s.optString("c2"));
            boolean makerNow = s.optInt("cgmk", 0) == 1;   // custom-gift maker tile
            o.put("free", (!makerNow && pr == 0) ? 1 : 0);
            // The maker tile shows its lbl text in place of a price; other gifts show FREE or a
            // coin amount grouped by inr.
            o.put("pr", makerNow ? s.optString("lbl", "")
                      : (pr == 0 ? "FREE" : ("\uD83E\uDE99 " + inr(pr))));
            // only a free gift with a daily limit shows a left/limit count
            if (pr == 0 && s.optInt("lim", 0) > 0) {
                o.put("tag", left + "/" + s.optInt("lim")); o.put("tf", 1);
            } else if (pr > 0 && s.optString("tag", "").length() > 0) {
                o.put("tag", s.optString("tag")); o.put("tf", 0);
            }
            g.put(o);
        }
        m.put("g", g);

        m.put("bal", balOk ? inr(bal) : "\u2026");   // never a made-up zero before it is known
        m.put("qty", qty);

        // Send is enabled only when every chosen recipient can be covered.
        boolean can = false;
        if (sg != null && sg.optInt("cgmk", 0) == 0 && chosen.size() > 0) {
            long p = sg.optLong("p", 0);
            // Free gifts need quantity times recipients uses left; paid ones need price times
            // quantity times recipients in the balance. Example: price 100, qty 7 and 3 chosen
            // need at least 2100.
            can = p == 0 ? (left(sg) >= qty * chosen.size()) : (bal >= p * qty * chosen.size());
        }
        m.put("can", can ? 1 : 0);
        return m.toString();
    }

    /** Re-renders the sheet if it is open */
    static void push() {
        if (!open || act == null || act.roomSheets == null) return;
        // Errors while building or applying the model are swallowed, so a failed render is
        // silently skipped.
        try { act.roomSheets.apply(model()); } catch (Exception ignored) {}
    }

    static void close() {
        if (open) {
            open = false;
            flush();   // a pending batch still sends on close
            // An empty kind clears the page's sheet. closedByOther skips this step so the sheet
            // that took over stays.
            if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
        }
    }

    /** Another sheet took the page: close without clearing it. */
    static void closedByOther() { if (open) { open = false; flush(); } }

    // -- loading --------------------------------------------------------

    private static boolean balOk = false;
    /**
     * volatile because CatWarm clears it outside the class lock while wallGifts reads it under the
     * lock.
     */
    private static volatile boolean catWarming = false;

    /**
     * Resolves gift chat entries (k = gift id, n = name, u = picture, e = emoji)
     * against the catalog, at most 60 entries.
     */
    static synchronized JSONArray wallGifts(JSONArray chats) {
        // The saved catalog fills in first. Only if that also fails does one background /api/gifts
        // fetch start, guarded by catWarming so that repeated calls do not pile up requests.
        if (!catOk) takeCatalog(GiftsData.saved());
        if (!catOk && !catWarming) {
            catWarming = true;
            try {
                Api.get("/api/gifts", 2, new CatWarm());
            } catch (Throwable ignored) { catWarming = false; }
        }

        JSONArray out = new JSONArray();
        if (chats == null) return out;
        // Starts from the all-gifts maps, which also hold gifts whose tab has no list. Tab rows
        // then overwrite by id, while for names the first one seen wins.
        HashMap<String, JSONObject> byId = new HashMap<>(ALL_ID);
        HashMap<String, JSONObject> byName = new HashMap<>(ALL_NM);
        for (Map.Entry<String, JSONArray> entry : CAT.entrySet()) {
            JSONArray list = entry.getValue();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject j = list.optJSONObject(i);
                if (j == null) continue;
                String id = j.optString("id", "").trim();
                String name = j.optString("n", "").trim().toLowerCase(Locale.US);
                if (id.length() > 0) {
                    byId.put(id, j);
                    byId.put(id.toLowerCase(Locale.US), j);
                }
                if (name.length() > 0 && !byName.containsKey(name)) byName.put(name, j);
            }
        }
        try {
            // Output is capped at 60 entries. Null chat entries are skipped and do not count.
            for (int i = 0; i < chats.length() && out.length() < 60; i++) {
                JSONObject c = chats.optJSONObject(i);
                if (c == null) continue;
                String key = c.optString("k", "").trim();
                String name = c.optString("n", "").trim();
                // Drops a trailing quantity suffix before matching by name. Example: 'Rose x 3'
                // and 'Rose×3' both become 'rose'.
                String normalized = name.replaceAll("\\s*[\\u00D7xX]\\s*\\d+$", "")
                    .trim().toLowerCase(Locale.US);
                // Match order is exact key, then lower-cased key, then normalised name. An
                // unmatched entry falls back to its own u picture and a default emoji.
                JSONObject gift = byId.get(key);
                if (gift == null && key.length() > 0) gift = byId.get(key.toLowerCase(Locale.US));
                if (gift == null && normalized.length() > 0) gift = byName.get(normalized);
                String photo = gift == null ? "" : gift.optString("ph", "");
                if (photo.length() == 0) photo = abs(c.optString("u", ""));
                String emoji = c.optString("e", "");
                if (emoji.length() == 0 && gift != null) emoji = gift.optString("e", "");
                if (emoji.length() == 0) emoji = "\uD83C\uDF81";
                JSONObject g = new JSONObject();
                // A chat entry without a name takes the catalog name, or 'Gift' when unmatched.
                if (name.length() <= 0) name = gift == null ? "Gift" : gift.optString("n", "Gift");
                g.put("n", name);
                g.put("u", photo);
                g.put("e", emoji);
                out.put(g);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static synchronized JSONArray profileGifts() {
        if (!catOk) takeCatalog(GiftsData.saved());
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        // Every catalog entry once, known tabs first, never the maker tile; at most 120.
        try {
            for (String tabName : new String[] {"paid", "lucky", "event", "custom", "royal", "free"}) {
                JSONArray list = CAT.get(tabName);
                for (int i = 0; list != null && i < list.length() && out.length() < 120; i++) {
                    JSONObject s = list.optJSONObject(i);
                    if (s == null || s.optInt("cgmk", 0) == 1) continue;
                    String id = s.optString("id", "");
                    if (id.length() == 0 || !seen.add(id)) continue;
                    JSONObject o = new JSONObject();
                    o.put("n", s.optString("n", ""));
                    o.put("u", s.optString("ph", ""));
                    o.put("e", s.optString("e", "").length() > 0 ? s.optString("e") : "\uD83C\uDF81");
                    out.put(o);
                }
            }
            // The second pass adds tabs missing from the list above, in practice country. Ids
            // already emitted are skipped through seen, and the 120 cap still applies.
            for (Map.Entry<String, JSONArray> entry : CAT.entrySet()) {
                JSONArray list = entry.getValue();
                for (int i = 0; list != null && i < list.length() && out.length() < 120; i++) {
                    JSONObject s = list.optJSONObject(i);
                    if (s == null || s.optInt("cgmk", 0) == 1) continue;
                    String id = s.optString("id", "");
                    if (id.length() == 0 || !seen.add(id)) continue;
                    JSONObject o = new JSONObject();
                    o.put("n", s.optString("n", ""));
                    o.put("u", s.optString("ph", ""));
                    o.put("e", s.optString("e", "").length() > 0 ? s.optString("e") : "\uD83C\uDF81");
                    out.put(o);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Builds tabs and lookups from an /api/gifts catalog. */
    static synchronized void takeCatalog(JSONObject d) {
        // A null or empty gift list leaves the current catalog untouched, so a bad reply never
        // blanks the sheet.
        if (d == null) return;
        JSONArray all = d.optJSONArray("gifts");
        if (all == null || all.length() == 0) return;
        // From here on, every tab list and both lookup maps are rebuilt from scratch.
        CAT.clear();
        ALL_ID.clear(); ALL_NM.clear();   // rebuilt below from this catalog
        for (String[] t : TABS) CAT.put(t[0], new JSONArray());
        // royal and free get lists even though TABS has no button for them. A gift with any other
        // tab is only indexed in ALL_ID and ALL_NM.
        CAT.put("royal", new JSONArray());
        CAT.put("free", new JSONArray());
        // The maker tile always leads the Custom tab.
        CAT.get("custom").put(cgTile());

        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.optJSONObject(i);
            if (g == null) continue;
            String gid = g.optString("id", "");
            String tabName = g.optString("tab", "");
            // a "paid" gift with a cg_ id belongs on the Custom tab
            if (tabName.equals("paid") && gid.startsWith("cg_")) tabName = "custom";

            try {
                // The lookup picture is photo, else img, else icon; the tab row below uses photo
                // only.
                String gph = abs(g.optString("photo", ""));
                if (gph.length() == 0) gph = abs(g.optString("img", ""));
                if (gph.length() == 0) gph = abs(g.optString("icon", ""));
                String gnm = g.optString("name", "").trim();
                JSONObject gobj = new JSONObject()
                    .put("id", gid).put("n", gnm)
                    .put("e", g.optString("emoji", "")).put("ph", gph);
                if (gid.length() > 0) {
                    // Indexed under both the exact and the lower-cased id, so chat keys with
                    // different case still resolve.
                    ALL_ID.put(gid, gobj);
                    ALL_ID.put(gid.toLowerCase(Locale.US), gobj);
                }
                if (gnm.length() > 0) ALL_NM.put(gnm.toLowerCase(Locale.US), gobj);
            } catch (Exception ignored) {}
            JSONArray bucket = CAT.get(tabName);
            if (bucket == null) continue;   // unknown tab
            try {
                JSONObject o = new JSONObject();
                o.put("id", gid);
                o.put("n", g.optString("name", ""));
                o.put("e", g.optString("emoji", ""));
                o.put("p", g.optLong("price", 0));
                o.put("c1", g.optString("c1", "#444"));
                o.put("c2", g.optString("c2", "#222"));
                o.put("lim", g.optInt("limit", 0));
                o.put("tag", g.optString("tag", ""));
                o.put("big", tabName.equals("royal") ? 1 : 0);
                o.put("ph", abs(g.optString("photo", "")));
                // a custom-tab or cg_/gs_ gift gets fr:1 in its key object
                boolean isCg = tabName.equals("custom")
                    || gid.startsWith("cg_") || gid.startsWith("gs_")
                    || gid.startsWith("CG_") || gid.startsWith("GS_");
                o.put("sv", abs(g.optString("svga", "")));
                // the effect video: `code`, else whatever field holds one
                String src = g.optString("code", "");
                o.put("cd", src.length() > 0 ? abs(src) : vidOf(g));

                // the key object is kept only when it carries something
                JSONObject keyObj = g.optJSONObject("key");
                JSONObject stampKc = null;
                // A key object counts only when it has a non-empty c list, a positive vt or vb, or
                // a truthy vm, vl or fr.
                boolean hasKey = keyObj != null && (
                      (keyObj.optJSONArray("c") != null && keyObj.optJSONArray("c").length() > 0)
                      || keyObj.optDouble("vt", 0) > 0 || keyObj.optDouble("vb", 0) > 0
                      || truthy(keyObj.opt("vm")) || truthy(keyObj.opt("vl"))
                      || truthy(keyObj.opt("fr")));
                // Copied through toString, so setting fr below never alters the reply's own
                // object.
                stampKc = hasKey ? new JSONObject(keyObj.toString()) : null;
                if (isCg) {
                    if (stampKc == null) stampKc = new JSONObject();
                    stampKc.put("fr", 1);
                }
                if (stampKc != null) o.put("kc", stampKc);
                bucket.put(o);
            } catch (Exception ignored) {}
        }
        // catOk is set even if every row was skipped, as long as the list itself was non-empty.
        catOk = true;
        if (act != null && act.shell != null) {
            // The shell refresh is posted so that it runs on the UI thread whichever thread called
            // takeCatalog.
            act.runOnUiThread(new RefillShell(act));
        }
        // Re-checks tab and selection against the new lists.
        fixSel();
    }

    /** A gift's effect video under whatever field name it was given */
    private static String vidOf(JSONObject g) {
        // Keys are copied first so that both passes walk the same snapshot.
        Iterator<String> it = g.keys();
        ArrayList<String> keys = new ArrayList<>();
        while (it.hasNext()) keys.add(it.next());
        // first any value that is a video file
        for (String k : keys) {
            Object v = g.opt(k);
            if (!(v instanceof String)) continue;
            String s = (String) v;
            // Pass one takes any string value under 600 characters ending in a video extension,
            // optionally followed by a query. Example: 'fx/a.MP4?v=2' matches after lower-casing.
            if (s.length() < 600 && s.toLowerCase(Locale.US).matches(".*\\.(mp4|webm|mov|m4v)(\\?.*)?$")) {
                return abs(s);
            }
        }
        // then a field whose name suggests a video, that is not an image
        for (String k : keys) {
            Object v = g.opt(k);
            if (!(v instanceof String)) continue;
            String kl = k.toLowerCase(Locale.US), s = (String) v;
            // Pass two takes a field named like video, anim, fx, effect, file, url or src whose
            // value is 4..599 characters and not an image path. Example: url 'fx/a.json' is
            // returned, while url 'a.png' is not.
            if (kl.matches("^(video|anim|animation|fx|effect|file|url|src).*") && s.length() > 3 && s.length() < 600
                    && !s.toLowerCase(Locale.US).matches(".*\\.(png|jpe?g|webp|gif|svg)(\\?.*)?$")) {
                return abs(s);
            }
        }
        return "";
    }

    /** The custom-gift maker tile on the Custom tab. */
    private static JSONObject cgTile() {
        JSONObject o = new JSONObject();
        try {
            // tap() checks this fixed id to open the studio instead of selecting.
            o.put("id", "__cgmk");
            o.put("n", "Custom Gift");
            o.put("e", cgOpen ? "\u2728" : "\uD83D\uDD12");
            // A non-zero price keeps the grid from treating the tile as a free gift with a daily
            // count.
            o.put("p", 1);
            o.put("c1", "#7a5af8");
            o.put("c2", "#2a1d6a");
            o.put("cgmk", 1);
            // Example: with the default cgNeed the locked label ends in 'Recharge 200.0M'.
            o.put("lbl", cgOpen ? "Create yours" : ("\uD83D\uDD12 Recharge " + shortN(cgNeed)));
        } catch (Exception ignored) {}
        return o;
    }

    /** Balance, today's used free gifts and experience from a wallet reply. */
    static synchronized void takeWallet(JSONObject msg) {
        // A reply without a numeric diamonds field is ignored completely, including its free and
        // xp parts.
        if (msg == null || !(msg.opt("diamonds") instanceof Number)) return;
        long b = msg.optLong("diamonds", 0);
        // while sends are pending the local debit stays
        if (inFlight == 0 && pendingCost == 0) bal = b;
        JSONObject f = msg.optJSONObject("free");
        // Replaces today's free-use counts. A reply without a free object resets the counts to
        // none used.
        used = f != null ? f : new JSONObject();
        if (msg.opt("xp") instanceof Number) xp = upXp(msg.optLong("xp", 0));
        balOk = true;
    }

    /** Keeps a valid tab and selection so opening never shows an empty sheet */
    private static void fixSel() {
        JSONArray a = CAT.get(tab);
        // fall back to the first non-empty tab
        if (a == null || a.length() == 0) {
            // Example: if paid is empty after a catalog load, the sheet lands on lucky when that
            // tab has rows.
            for (String[] t : TABS) { JSONArray x = CAT.get(t[0]); if (x != null && x.length() > 0) { tab = t[0]; a = x; break; } }
        }
        // If the selection is unknown everywhere, or not on the current tab, it moves to that
        // tab's first row, which on Custom is the maker tile.
        if (a != null && find(sel) == null && a.length() > 0) sel = a.optJSONObject(0).optString("id", "");
        if (a != null && a.length() > 0 && !inList(a, sel)) sel = a.optJSONObject(0).optString("id", "");
    }

    private static boolean inList(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s != null && s.optString("id").equals(id)) return true;
        }
        return false;
    }

    /**
     * A linear search over every tab; the first row with the id wins, and no match gives null.
     */
    static synchronized JSONObject find(String id) {
        for (JSONArray a : CAT.values())
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.optJSONObject(i);
                if (s != null && s.optString("id").equals(id)) return s;
            }
        return null;
    }

    /**
     * A gift counts as lucky when a row with its id sits in the lucky tab's list.
     */
    private static boolean isLucky(JSONObject g) {
        JSONArray arr = CAT.get("lucky");
        return g != null && arr != null && inList(arr, g.optString("id"));
    }

    // Free uses left today; 999 when the gift has no limit.
    private static int left(JSONObject g) {
        int n = g.optInt("lim", 0);
        if (n <= 0) return 999;
        // Example: lim 5 with 3 used today leaves 2; over-use clamps to 0.
        return Math.max(0, n - used.optInt(g.optString("id"), 0));
    }

    private static void sync() {
        // one background pull brings catalog + wallet
        Thread t = new Thread(new Pull(), "gift-sync");
        // Daemon, so a pending pull never keeps the process alive.
        t.setDaemon(true);
        t.start();
        // maker unlock state, at most once per 15s
        if (System.currentTimeMillis() - cgAt > 15000) {
            cgAt = System.currentTimeMillis();
            // The CgDone callback rebuilds the maker tile. Tapping the Custom tab resets cgAt so
            // that this request goes out at once.
            Api.get("/api/gstar/unlock?id=" + Api.enc(Api.sid()), 2, new CgDone());
        }
    }

    // -- sending --------------------------------------------------------
    private static boolean truthy(Object v) {
        // Loose truth test for server fields. Null, false, zero, empty, '0' and 'false' are false;
        // any other value, such as 'yes' or 2, is true.
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = String.valueOf(v);
        return s.length() > 0 && !s.equals("0") && !s.equals("false");
    }

    static boolean isHost(JSONObject x) {
        return truthy(x.opt("host"));
    }

    /** Picture and emoji of a gift by id, else by name: {ph, e}. */
    static synchronized String[] look(String giftId, String giftName) {
        // Fallback order: exact id, exact name, then a case-insensitive trimmed name scan. No
        // match gives two empty strings.
        if (!catOk) takeCatalog(GiftsData.saved());
        JSONObject it = findById(giftId);
        if (it == null && giftName != null) it = findByName(giftName);
        if (it == null && giftName != null) {
            for (JSONArray arr : CAT.values()) {
                for (int i = 0; arr != null && i < arr.length() && it == null; i++) {
                    JSONObject j = arr.optJSONObject(i);
                    if (j != null && giftName.equalsIgnoreCase(j.optString("n").trim())) it = j;
                }
            }
        }
        return it == null ? new String[] { "", "" } : new String[] { it.optString("ph", ""), it.optString("e", "") };
    }

    /** The catalog row for an exact gift id, or null. */
    static synchronized JSONObject findById(String giftId) {
        if (giftId == null || giftId.length() == 0) return null;
        for (JSONArray arr : CAT.values())
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                if (j != null && giftId.equals(j.optString("id"))) return j;
            }
        return null;
    }

    /** The catalog row for a gift by its exact display name (case-sensitive). */
    static synchronized JSONObject findByName(String giftName) {
        if (giftName == null) return null;
        for (JSONArray arr : CAT.values())
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                if (j != null && giftName.equals(j.optString("n"))) return j;
            }
        return null;
    }

    /** A person's key: the first non-empty of id, uid, did, name. */
    static String key(JSONObject x) {
        // Example: {uid:'u9', name:'Ann'} gives 'u9'. A row with none of the four fields gives '',
        // which equals the key of every other keyless row.
        String[] keys = {"id", "uid", "did", "name"};
        for (String k : keys) {
            String v = x.optString(k, "");
            if (v.length() > 0) return v;
        }
        return "";
    }

    // The people a gift can go to: host and seated people except me, host
    // first then by seat, followed by explicitly added recipients.
    static ArrayList<JSONObject> recips() {
        ArrayList<JSONObject> rp = new ArrayList<>();
        // A null snapshot is treated as an empty room.
        JSONArray ss = SeatsData.snapshot();
        String me = SeatsData.youId();
        if (ss == null) ss = new JSONArray();
        for (int i = 0; i < ss.length(); i++) {
            JSONObject x = ss.optJSONObject(i);
            if (x == null) continue;
            // My own seat is skipped only when my id is known.
            if (me.length() > 0 && x.optString("id", "").equals(me)) continue;
            if (!truthy(x.opt("host")) && x.optInt("seat", 0) <= 0) continue;   // empty slot
            rp.add(x);
        }
        // Host first, then seat order.
        for (int i = 1; i < rp.size(); i++) {
            JSONObject x = rp.get(i);
            int j = i - 1;
            // Insertion sort using before(). It is stable, so equal seats keep snapshot order.
            // Example: seat 3, host, seat 1 become host, 1, 3.
            while (j >= 0 && before(x, rp.get(j))) { rp.set(j + 1, rp.get(j)); j--; }
            rp.set(j + 1, x);
        }
        // Extra recipients belong to one room; they are dropped when the room changes.
        if (!RoomSend.room().equals(extraRoom)) { EXTRA.clear(); extraRoom = RoomSend.room(); }
        for (JSONObject x : EXTRA) {
            String k = key(x);
            boolean dup = false;
            // An added person who is also seated is listed once, as the seated row.
            for (JSONObject r : rp) if (key(r).equals(k)) { dup = true; break; }
            if (!dup) rp.add(x);
        }
        return rp;
    }

    private static boolean before(JSONObject a, JSONObject b) {
        boolean ha = truthy(a.opt("host")), hb = truthy(b.opt("host"));
        // Host status decides first; otherwise the lower seat number comes first.
        if (ha != hb) return ha;
        return a.optInt("seat", 0) < b.optInt("seat", 0);
    }

    static ArrayList<JSONObject> chosen() {
        ArrayList<JSONObject> rp = recips();
        // Otherwise the recipients are filtered by toKeys, keeping recipient order.
        if (toAll) return rp;
        ArrayList<JSONObject> out = new ArrayList<>();
        for (JSONObject x : rp) if (toKeys.contains(key(x))) out.add(x);
        return out;
    }

    /**
     * The numeric user id to send to: userid, a numeric uid, a cached lookup,
     * or a /api/users lookup by uid, pid, did or id. Blocks; call off the UI thread.
     */
    private static String idOf(JSONObject m) {
        // Resolution stops at the first hit: the userid field, a uid of five or more digits, the
        // IDS cache, then one blocking lookup for each non-empty field.
        String userid = m.optString("userid", "");
        if (userid.length() > 0) return userid;
        String uid = m.optString("uid", "");
        if (uid.matches("^\\d{5,}$")) return uid;
        String k = key(m);
        // IDS is shared by the parallel One threads, so every read and write holds its lock.
        synchronized (IDS) {
            String known = IDS.get(k);
            if (known != null) return known;
        }
        String[] tries = {m.optString("uid", ""), m.optString("pid", ""), m.optString("did", ""),
                m.optString("id", "")};
        for (String t : tries) {
            if (t.length() == 0) continue;
            try {
                Api.Result r = Api.getSync("/api/users/" + Api.enc(t) + "?id=" + Api.enc(Api.sid()), 2, 0);
                JSONObject u = r.ok && r.json != null ? r.json.optJSONObject("user") : null;
                if (u != null && u.optString("uid", "").length() > 0) {
                    synchronized (IDS) {
                        IDS.put(k, u.optString("uid"));
                    }
                    return u.optString("uid");
                }
            } catch (Exception ignored) {}
        }
        // A failed lookup is cached as ''. Later sends to the same key then skip the network, and
        // wireOne falls back to the row's id.
        synchronized (IDS) {
            IDS.put(k, "");
            return "";
        }
    }

    /**
     * Every catalog gift by exact id, by lower-cased id and by lower-cased name, including gifts
     * whose tab has no list. Only takeCatalog fills these maps.
     */
    private static final HashMap<String, JSONObject> ALL_ID = new HashMap<>();
    private static final HashMap<String, JSONObject> ALL_NM = new HashMap<>();

    static int myLv() {
        // Falls back to WalletData when xp is not positive. Returns 0 when neither source has
        // positive experience.
        long x = xp > 0 ? xp : (WalletData.hasBalance() ? WalletData.xp() : 0);
        return x > 0 ? lvOf(x) : 0;
    }

    static int lvOf(long v) { return LevelData.lvFromXp(v); }
    static long lvCum(int l) { return LevelData.cum(l); }

    /** Indian digit grouping: 12,34,567 */
    static String inr(long v) {
        // Example: 1234567 splits into head '567' and tail '1234'. The loop moves ',34' into sb,
        // leaving '12', which gives '12,34,567'. -1500 gives '-1,500'.
        boolean neg = v < 0;
        String s = String.valueOf(Math.abs(v));
        if (s.length() > 3) {
            String head = s.substring(s.length() - 3), tail = s.substring(0, s.length() - 3);
            StringBuilder sb = new StringBuilder();
            while (tail.length() > 2) { sb.insert(0, "," + tail.substring(tail.length() - 2)); tail = tail.substring(0, tail.length() - 2); }
            s = tail + sb + "," + head;
        }
        return (neg ? "-" : "") + s;
    }

    /** Millions as "1.2M", everything smaller through inr(). */
    static String shortN(long v) {
        // Rounded to one decimal of millions. Example: 1234567 / 100000 = 12.35, rounded to 12,
        // then / 10 gives '1.2M'.
        if (v >= 1000000) return (Math.round(v / 100000.0) / 10.0) + "M";
        return inr(v);
    }

    // -- opening --------------------------------------------------------

    static void open() {
        if (act == null) return;
        // Every open starts fresh with quantity 1, everyone selected and added recipients dropped;
        // tab and selection carry over from before.
        open = true;
        qty = 1;
        toAll = true;   // a fresh open defaults to everyone
        toKeys.clear();
        EXTRA.clear();
        if (!catOk) takeCatalog(GiftsData.saved());
        // Before any wallet reply, the cached WalletData figures stand in, so a balance shows at
        // once.
        if (!balOk && WalletData.hasBalance()) { bal = WalletData.coins(); xp = WalletData.xp(); balOk = true; }
        fixSel();
        // The sheet paints from cached data first; sync() then pulls a fresh catalog and wallet
        // and repaints through Took.
        push();
        sync();
    }

    /** Opens with one person pre-selected. */
    static void openTo(String key) {
        // open() has already pushed once with everyone selected; the second push narrows the sheet
        // to this person.
        open();
        if (key == null || key.length() == 0) return;
        toAll = false;
        toKeys.clear(); toKeys.add(key);
        push();
    }

    /** Opens on the Custom tab with a tile already picked. */
    static void openCustom(String selId) {
        // The tab is set before open() so that the selection check runs against Custom. An unknown
        // selId still leaves Send disabled.
        tab = "custom";
        open();
        if (selId == null || selId.length() <= 0) return;
        sel = selId; qty = 1;
        push();
    }

    // Recipients added by ID (or "Me"), at most 6, tied to one room.
    private static final ArrayList<JSONObject> EXTRA = new ArrayList<>();
    /**
     * The room id EXTRA was built for. recips() clears EXTRA when RoomSend.room() differs.
     */
    private static String extraRoom = "";

    static void openToPerson(JSONObject x) {
        if (x == null) { open(); return; }
        String k = key(x);
        // Someone already seated is picked directly; only a person who is not on a seat becomes an
        // extra recipient.
        for (JSONObject r : recips())
            if (r.optInt("_x", 0) == 0 && key(r).equals(k)) { openTo(k); return; }
        open();
        addExtra(x);
        toAll = false; toKeys.clear(); toKeys.add(key(x));
        push();
    }

    private static void addExtra(JSONObject x) {
        try {
            // Works on a copy, so the caller's object is never tagged.
            JSONObject n = new JSONObject(x.toString());
            n.put("_x", 1);   // tag: not from the live seat snapshot
            String meId = SeatsData.youId();
            boolean me = n.optInt("_me", 0) == 1
                || (meId.length() > 0 && meId.equals(n.optString("id", "")));
            if (me) n.put("_me", 1);
            if (n.optJSONArray("_ph") == null) {
                JSONArray ps = new JSONArray();
                // My own row gets '@me' first. A profile photo URL by userid follows, then live
                // photos until the list holds 6.
                if (me) ps.put("@me");
                String base = Api.base();
                String uid = n.optString("userid", "");
                if (uid.length() > 0 && base.length() > 0)
                    ps.put(base + "/api/profile/photo/" + Api.enc(uid) + ".jpg");
                JSONArray live = SeatsData.photos(n, base);
                for (int i = 0; live != null && i < live.length() && ps.length() < 6; i++) ps.put(live.opt(i));
                n.put("_ph", ps);
            }
            String k = key(n);
            // Re-adding a person moves them to the end; beyond 6, the oldest added are dropped.
            for (int i = EXTRA.size() - 1; i >= 0; i--) if (key(EXTRA.get(i)).equals(k)) EXTRA.remove(i);
            EXTRA.add(n);
            while (EXTRA.size() > 6) EXTRA.remove(0);
            extraRoom = RoomSend.room();
        } catch (Exception ignored) {}
    }

    static JSONObject meJson() {
        JSONObject o = new JSONObject();
        try {
            JSONObject me = OnbCtl.meSnap();
            String uid = me != null ? me.optString("id", "") : "";
            if (uid.length() == 0) uid = WalletName.id();
            // the key `me` sits under in recips()
            String rkey = SeatsData.youId();
            // Example: with no seat id and no account id, the key becomes 'me'.
            if (rkey.length() <= 0) rkey = uid.length() > 0 ? uid : "me";
            o.put("id", rkey);
            // userid is set only for an id of five or more digits, which idOf then uses directly.
            if (uid.matches("^\\d{5,}$")) o.put("userid", uid);
            o.put("name", PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : WalletName.name());
            o.put("_me", 1);
        } catch (Exception ignored) {}
        return o;
    }

    // A plain dialog asking for a numeric ID, or "Me".
    private static void askId() {
        if (act == null) return;
        try {
            EditText et = new EditText(act);
            et.setHint("Vexamo ID (numbers)");
            et.setSingleLine(true);
            et.setInputType(2);   // number
            FrameLayout box = new FrameLayout(act);
            box.setPadding(NUi.dp(18.0F), NUi.dp(8.0F), NUi.dp(18.0F), 0);
            box.addView(et, new FrameLayout.LayoutParams(-1, -2));
            // Find looks the typed ID up through IdOk and IdGot; Me adds my own row through IdMe.
            new AlertDialog.Builder(act).setTitle("Send gift to an ID").setView(box)
                .setPositiveButton("Find", new IdOk(et)).setNeutralButton("Me", new IdMe())
                .setNegativeButton("Cancel", null).show();
        } catch (Throwable ignored) {}
    }

    private static void pickExtra(JSONObject x) {
        // With the sheet closed, this opens it focused on the person instead.
        if (!open) { openToPerson(x); return; }
        addExtra(x);
        toAll = false; toKeys.clear(); toKeys.add(key(x));
        push();
        toast((x.optInt("_me", 0) == 1) ? "Gift to yourself"
            : ("Gift to " + x.optString("name", "User") + " (ID " + x.optString("userid", "") + ")"));
    }

    /** Hands the pending batch to a sender thread. */
    static void flush() {
        // The timed flush is cancelled so the same batch is never handed off twice.
        mainHandler.removeCallbacks(FLUSH);
        Batch b = cur;
        // cur is cleared before the thread starts, so later taps build a new batch.
        cur = null;
        if (b == null) return;
        // Raised here and lowered by the DoneBatch that the sender posts back. While it is above
        // zero, reported balances are ignored.
        inFlight++;
        new Thread(new Wire(b), "gift-send").start();
    }

    private static final Runnable FLUSH = new Flush();

    static void send() {
        // Runs once per Send tap: checks stock or coins, grows the pending batch, debits locally
        // and schedules the flush.
        JSONObject g = find(sel);
        if (g == null || g.optInt("cgmk", 0) == 1) return;

        ArrayList<JSONObject> rp = chosen();
        if (rp.size() == 0) {
            // nobody here at all vs. nobody picked
            toast(recips().size() == 0
                ? "Nobody on a seat - tap +ID to gift anybody"
                : "Select who to gift");
            return;
        }

        // a different gift or recipient set is never merged into the pending batch
        String key = batchKey(g, rp);
        if (cur != null && !cur.key.equals(key)) flush();

        // need counts only this tap, per recipient, since earlier pending taps are already debited
        // from the balance and free uses. Example: a tap of 7 and 3 people give 21 units; at price
        // 50 the balance must hold 1050.
        int pending = qty;
        int need = pending * rp.size();
        long pr = g.optLong("p", 0);
        if (pr == 0) {
            int left = left(g);
            if (left < need) {
                toast(left > 0
                    ? "Only " + left + " free " + g.optString("n") + " left today"
                    : "Today's free " + g.optString("n") + " are used up \u2014 come back tomorrow");
                return;
            }
        } else {
            if (bal < need * pr) { toast("Not enough coins \u2014 please recharge"); return; }
        }

        // a lucky batch keeps one per-tap quantity
        boolean lk = isLucky(g);
        // A lucky batch with a different per-tap quantity is sent first, so each batch carries a
        // single per value.
        if (lk && cur != null && cur.per != qty) flush();

        // t0 marks the first tap; the lucky flush delay is measured from it.
        if (cur == null) { cur = new Batch(); cur.key = key; cur.g = g; cur.rcp = rp; cur.per = qty; cur.lk = lk; cur.t0 = System.currentTimeMillis(); }
        long spend = pr * qty * rp.size();
        cur.qty += qty; cur.taps++; cur.cost += spend;
        bal -= spend;        // optimistic; the server's balance is applied later
        pendingCost += spend;
        if (pr == 0) {
            // Free uses are counted locally at once, so the next tap's left() check sees them
            // before any server reply.
            try { used.put(g.optString("id"), used.optInt(g.optString("id"), 0) + (qty * rp.size())); }
            catch (Exception ignored) {}
        }
        mainHandler.removeCallbacks(FLUSH);
        // Every tap restarts the wait: 600 ms for normal gifts. A lucky batch gets 750 ms per
        // recipient since its first tap, capped at 600 and floored at 0. Example: 1 recipient and
        // 500 ms elapsed give 250 ms.
        mainHandler.postDelayed(FLUSH, cur.lk ? Math.max(0, Math.min(WAIT,
            rp.size() * 750L - (System.currentTimeMillis() - cur.t0))) : WAIT);

        // The fly animation plays on every tap, before anything is sent.
        fly(g, qty, rp);

        pageBal();
        push();
    }

    static void tap(String id) {
        // Ids look like 'x:action:value' and the first part is unused. The split limit of 3 keeps
        // colons inside the value. Example: 'g:pick:cg_a:b' gives action pick and value 'cg_a:b'.
        String[] p = id.split(":", 3);
        String action = p.length > 1 ? p[1] : "";
        String val = p.length > 2 ? p[2] : "";

        if (action.equals("tab")) {
            tab = val;
            qty = 1;
            // land on the new tab's first gift
            JSONArray a = CAT.get(val);
            // The selection always jumps to the new tab's first gift, or to empty when that tab
            // has no list.
            sel = (a != null && a.length() > 0) ? a.optJSONObject(0).optString("id", "") : "";
            // the Custom tab re-checks the maker unlock state now
            if (tab.equals("custom")) cgAt = 0;
            push();
            if (tab.equals("custom")) sync();
            return;
        }
        if (action.equals("pick")) {
            // the maker tile opens the studio instead of selecting
            if (val.equals("__cgmk")) {
                // Closing first also flushes any pending batch.
                close();
                EvCtl.open("gstar");
                return;
            }
            sel = val;
            qty = 1;
            push();
            return;
        }
        if (action.equals("addid")) { askId(); return; }
        if (action.equals("all")) { toAll = true; toKeys.clear(); push(); return; }
        if (action.equals("to")) {
            // The first tap while on "everyone" picks just that person; later
            // taps toggle, and picking every recipient goes back to "everyone".
            ArrayList<JSONObject> rp = recips();
            if (toAll) { toAll = false; toKeys.clear(); toKeys.add(val); }
            else {
                if (toKeys.contains(val)) toKeys.remove(val);
                else toKeys.add(val);
                // Example: with recipients A, B and C, and A and B picked, tapping C makes three
                // of three and switches back to everyone.
                if (toKeys.size() > 0 && toKeys.size() == rp.size()) { toAll = true; toKeys.clear(); }
            }
            push();
            return;
        }
        if (action.equals("qset")) {
            try {
                int n = Integer.parseInt(val);
                // Only the five preset quantities are accepted; any other number, or a non-number,
                // is ignored.
                if (n == 1 || n == 7 || n == 17 || n == 77 || n == 777) { qty = n; push(); return; }
            } catch (Exception ignored) {}
            return;
        }
        if (action.equals("qsel")) {
            // steps 1 -> 7 -> 17 -> 77 -> 777 -> 1
            int[] steps = {1, 7, 17, 77, 777};
            // A quantity outside the list, such as 3 from the +/- buttons, leaves i at 5, so the
            // next value is steps[1] = 7.
            int i = 0; while (i < steps.length && steps[i] != qty) i++;
            qty = steps[(i + 1) % steps.length];
            push(); return;
        }
        if (action.equals("up")) { qty = Math.min(999, qty + 1); push(); return; }
        if (action.equals("dn")) { qty = Math.max(1, qty - 1); push(); return; }
        if (action.equals("recharge")) {
            close();
            if (act != null && act.shell != null) act.shell.openFromWeb("wallet", "c");
            return;
        }
        if (action.equals("send")) { send(); return; }
    }

    /** A batch is locked to its gift and its ordered recipient keys. */
    private static String batchKey(JSONObject g, ArrayList<JSONObject> rp) {
        // Example: gift rose to keys a and b gives 'rose|a,b,'. The same people in another order
        // make a different key and start a new batch.
        StringBuilder sb = new StringBuilder(g.optString("id")).append("|");
        for (JSONObject r : rp) sb.append(r == null ? "-" : key(r)).append(",");
        return sb.toString();
    }

    /**
     * POSTs /api/gifts/send per recipient, in chunks (down to 99 after a
     * rejected larger chunk). Stops at the first failure.
     * Returns {recipients sent, lucky win, best multiplier, rolls, server balance or -1}.
     */
    static Object[] wireOne(Batch b) {
        // Chunks for one recipient go out in turn, and the next recipient is tried only after
        // every chunk for the previous one succeeded.
        JSONArray rolls = new JSONArray();
        String myName = WalletName.name();
        String myRoom = RoomSend.room();
        long newBal = -1;
        int sent = 0; long win = 0; int best = 0;
        recipients:
        for (JSONObject m : b.rcp) {
            // q is what remains for this recipient. left caps the chunk size and starts at the
            // whole quantity.
            int q = b.qty, left = q;
            while (q > 0) {
                int n = Math.min(left, q);
                try {
                    JSONObject req = new JSONObject();
                    req.put("id", Api.sid());
                    req.put("gift", b.g.optString("id")); req.put("qty", n);
                    req.put("name", myName);
                    req.put("room", myRoom);
                    // a lucky batch of several taps carries the tap count
                    if (b.lk && b.taps > 1 && n == b.qty) req.put("taps", b.taps);
                    // PK attribution: the recipient's side and the sender token
                    if (m != null && PkCtl.on()) {
                        String side = PkCtl.sideOf(m);
                        // pkph falls back to RoomSend.rid() when there is no session id.
                        if (side.length() > 0) { req.put("pk", side); req.put("pkph", Api.sid().length() > 0 ? Api.sid() : RoomSend.rid()); }
                    }
                    if (m != null) {
                        String to = idOf(m);
                        // The resolved numeric id is preferred; otherwise the row's raw id is
                        // sent.
                        req.put("to", to.length() > 0 ? to : m.optString("id"));
                        req.put("to_name", m.optString("name", ""));
                        if (m.optString("uid", "").length() > 0) req.put("to_uid", m.optString("uid"));
                        if (m.optString("did", "").length() > 0) req.put("to_did", m.optString("did"));
                        if (m.optString("userid", "").length() > 0) req.put("to_userid", m.optString("userid"));
                    }
                    Api.Result r = Api.postSync("/api/gifts/send", req, 2, 0);
                    // Network loss ends the whole batch, so the remaining recipients are not tried
                    // and sent keeps the count reached so far.
                    if (r.noNet) { toast("No internet - gift not sent"); break recipients; }
                    if (!r.ok) {
                        // A rejected chunk above 99 is retried at 99. Example: 777 is rejected,
                        // then 99 goes out seven times (693) and a final 84.
                        if (n > 99) { left = 99; continue; }
                        String err = r.error();
                        if (err.length() <= 0) err = "Gift not sent";
                        toast(err);
                        break recipients;
                    }
                    // apply the balance from each reply right away
                    JSONObject rM = r.json != null ? r.json : new JSONObject();
                    // The last numeric balance seen is returned to the caller; each reply is also
                    // applied at once through Bal.
                    if (rM.opt("diamonds") instanceof Number) newBal = rM.optLong("diamonds");
                    mainHandler.post(new Bal(rM));
                    JSONObject lk = rM.optJSONObject("lucky");
                    if (lk == null) { q -= n; continue; }
                    win += lk.optLong("win", 0);
                    best = Math.max(best, lk.optInt("best", 0));
                    long per = lk.optLong("per", 0);
                    JSONArray arr = lk.optJSONArray("rolls");
                    JSONArray row = new JSONArray();
                    // Each positive roll multiplier e becomes [e, e × per]. Without a roll list, a
                    // single [best, win] pair stands in when both are positive. Example: rolls [0,
                    // 3, 10] with per 20 give [3,60] and [10,200].
                    if (arr != null && per > 0) for (int i = 0; i < arr.length(); i++) {
                        int e = arr.optInt(i, 0);
                        if (e > 0) { JSONArray t = new JSONArray(); t.put(e); t.put((long) e * per); row.put(t); }
                    } else if (lk.optInt("best", 0) > 0 && lk.optLong("win", 0) > 0) {
                        JSONArray t = new JSONArray(); t.put(lk.optInt("best")); t.put(lk.optLong("win")); row.put(t);
                    }
                    for (int i = 0; i < row.length(); i++) rolls.put(row.opt(i));
                    if (row.length() > 0) mainHandler.post(new LuckyShow(myName, row));
                    q -= n;
                } catch (Exception e) { toast("No internet - gift not sent"); break recipients; }
            }
            // Reached only when the inner loop ran down to zero, so sent counts fully delivered
            // recipients, in order.
            sent++;
            // MbCtl receives price × qty and the key of each recipient. A failure there is logged
            // and never stops the batch.
            try { long ga = b.g.optLong("p", 0) * b.qty; if (ga > 0) MbCtl.onGift(ga, m == null ? "" : key(m)); } catch (Throwable mt) { CrashLog.soft("mb gift", mt); }
        }
        return new Object[] { Integer.valueOf(sent), Long.valueOf(win), Integer.valueOf(best), rolls, Long.valueOf(newBal) };
    }

    /** Off the UI thread: one parallel sender per recipient. */
    static void wire(Batch b) {
        // A single recipient goes through wireAll. With more, each recipient gets its own thread,
        // so one slow recipient does not hold up the others.
        if (b.rcp.size() <= 1) { wireAll(b); return; }
        // The level before the send; After compares it with the new level to detect a level-up.
        int lv0 = lvOf(xp);
        String myName = WalletName.name();
        String myRoom = RoomSend.room();
        ArrayList<One> arms = new ArrayList<>();
        ArrayList<Thread> ts = new ArrayList<>();
        for (JSONObject m : b.rcp) {
            One o = new One(b, m, myName, myRoom);
            arms.add(o);
            Thread t = new Thread(o, "gift-one");
            ts.add(t);
            t.start();
        }
        for (Thread t : ts)
            try { t.join(30000); } catch (InterruptedException ignored) {}
        ArrayList<JSONObject> ok = new ArrayList<>();
        JSONArray rolls = new JSONArray();
        long win = 0; int best = 0, n = 0; long newBal = -1;
        for (One o : arms) {
            // The lowest balance any reply reported is taken, whether or not that recipient
            // succeeded.
            if (o.srvBal >= 0 && (newBal < 0 || o.srvBal < newBal)) newBal = o.srvBal;
            if (!o.ok) continue;
            ok.add(o.m);
            n++;
            win += o.win;
            best = Math.max(best, o.best);
            for (int i = 0; i < o.r.length(); i++) rolls.put(o.r.opt(i));
        }
        final int sent = n;
        final int fLv0 = lv0;
        // DoneBatch always settles this batch's cost. Resync refetches catalog and wallet when
        // anyone was missed. With no successes, only the sheet is redrawn.
        mainHandler.post(new DoneBatch(b.cost, newBal));
        if (sent < b.rcp.size()) mainHandler.post(new Resync());
        if (sent == 0) { mainHandler.post(new Redraw()); return; }
        mainHandler.post(new After(b.g, b.qty * sent, ok, fLv0, b.lk, win, best, rolls));
    }

    /** Off the UI thread: the recipients in order, stopping at the first failure. */
    static void wireAll(Batch b) {
        int lv0 = lvOf(xp);
        Object[] res = wireOne(b);
        int sent = (Integer) res[0];
        mainHandler.post(new DoneBatch(b.cost, (Long) res[4]));
        if (sent < b.rcp.size()) mainHandler.post(new Resync());
        if (sent == 0) { mainHandler.post(new Redraw()); return; }
        // Because wireOne stops at the first failure, the first sent recipients are exactly the
        // ones delivered.
        ArrayList<JSONObject> got = new ArrayList<>(b.rcp.subList(0, sent));
        mainHandler.post(new After(b.g, b.qty * sent, got, lv0, b.lk, (Long) res[1], (Integer) res[2],
            (JSONArray) res[3]));
    }

    /**
     * Nothing is sent to the page until a balance is known.
     */
    static void pageBal() { if (act != null && balOk) GameWeb.bal(bal); }

    // -- applying what the server said ---------------------------------

    private static JSONObject lkG;
    private static int lkTot;
    private static ArrayList<JSONObject> lkGot;
    private static long lkWinAll;      // combined lucky win since the last tail()
    private static int lkBestAll;
    private static JSONArray lkRAll = new JSONArray();

    private static final Runnable LKGO = new LkGo();

    static void lkDeferGo() {
        mainHandler.removeCallbacks(LKGO);
        // The state is taken and cleared before tail runs, so a later After starts a fresh hold.
        JSONObject g = lkG; int tot = lkTot; ArrayList<JSONObject> got = lkGot;
        lkG = null; lkTot = 0; lkGot = null;
        if (g != null) tail(g, tot, got);
    }

    private static String clean(String s, int cap) {
        // Strips the pipe and line breaks, which would split the pipe-delimited tokens, then caps
        // the length.
        s = s == null ? "" : s.replace("|", "").replace("\r", "").replace("\n", "");
        return s.length() > cap ? s.substring(0, cap) : s;
    }

    static void tail(JSONObject g, int tot, ArrayList<JSONObject> got) {
        long pr = g.optLong("p", 0);
        String gName = g.optString("n"), icon = g.optString("e");
        // names are joined with " \u205e " and stripped of it; a blank name becomes "User"
        String to = "";
        int nGot = 0;
        if (got != null) for (JSONObject m : got) {
            if (m == null) continue;
            String nm = clean(m.optString("name", "User"), 20).replace(" \u205e ".trim(), "").trim();
            if (nm.length() == 0) nm = "User";
            to += (to.length() > 0 ? " \u205e " : "") + nm;
            nGot++;
        }
        // Quantity per person is tot divided by the number of recipients, at least 1. Example: tot
        // 14 to 2 people gives × 7.
        int each = nGot > 0 ? Math.max(1, tot / nGot) : tot;
        // The trailing |g= part carries the gift id along with the room message.
        RoomSend.send("\uD83C\uDF81 sent " + clean(gName, 30) + (to.length() > 0 ? " to " + to : "") + " \u00D7 " + each + " |g=" + clean(g.optString("id"), 40), 4, 0, false);
        if (pr > 0) banner(g, tot, got);
        // the combined lucky result, once per completed send
        if (pr > 0 && lkWinAll > 0) {
            long sigW = lkWinAll; int sigB = lkBestAll; JSONArray sigR = lkRAll;
            // Totals are reset before sending, so a later batch never repeats this win.
            lkWinAll = 0; lkBestAll = 0; lkRAll = new JSONArray();
            RoomSend.send(lkSig(sigW, sigB, sigR), 4, 0, false);
            // A best multiplier of 50 or more also shows a lucky banner locally and sends a #@GB
            // token to the room.
            if (sigB >= 50) {
                // A random base-36 id for the banner token.
                String gid = Long.toString((long)(Math.random() * 2176782335L), 36);
                String did = "lucky:" + g.optString("id");
                showBanner(did, icon, sigB, sigW, "", "");
                RoomSend.send("#@GB|" + gid + "|" + clean(RoomSend.rid(), 64) + "|" + clean(WalletName.name(), 24) + "|" + clean("Lucky \u00D7" + sigB, 30) + "|" + clean(icon, 8) + "|" + clean(did, 40) + "|" + sigB + "|" + sigW + "||", 4, 0, false);
            }
        } else { lkWinAll = 0; lkBestAll = 0; lkRAll = new JSONArray(); }
    }

    /**
     * The #@LK token: room, sender, best multiplier and win. When every roll
     * is the same multiple of its multiplier, that multiple and the newest
     * (at most 80) roll multipliers follow, kept within 295 characters.
     */
    static String lkSig(long win, int best, JSONArray arr) {
        String sig = "#@LK|" + clean(RoomSend.rid(), 64) + "|" + clean(WalletName.name(), 24)
            + "|" + best + "|" + win;
        double mult = 0;
        if (arr.length() > 0) {
            JSONArray last = arr.optJSONArray(arr.length() - 1);
            // mult comes from the newest roll: its win divided by its multiplier.
            if (last != null && last.optLong(0, 0) > 0) mult = last.optLong(1, 0) / (double) last.optLong(0, 1);
        }
        if (mult <= 0) return sig;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray r = arr.optJSONArray(i);
            // If any roll differs from round(multiplier × mult), only the short token is returned.
            if (r == null || r.optLong(1, 0) != Math.round(r.optLong(0, 0) * mult)) return sig;
        }
        // Example: rolls [2,200] and [5,500] give mult 100 and the tail '|100|2.5'.
        StringBuilder sb = new StringBuilder(sig).append("|").append((long) mult).append("|");
        int budget = 295;
        int length = sb.length();
        int start = Math.max(0, arr.length() - 80);
        boolean first = true;
        for (int i = start; i < arr.length(); i++) {
            String item = String.valueOf(arr.optJSONArray(i).optLong(0, 0));
            // Items stop once the next one would push past 295 characters; the count includes one
            // separator per item.
            if (item.length() + length + 1 > budget) break;
            if (!first) sb.append(".");
            sb.append(item);
            length += item.length() + 1;
            first = false;
        }
        return sb.toString();
    }

    /**
     * Gift battle banner for a send worth at least GFB_MIN coins: shown
     * locally, sent to the room and posted to the global lanes.
     */
    static void banner(JSONObject g, int got, ArrayList<JSONObject> to) {
        long total = g.optLong("p", 0) * got;
        if (total >= GFB_MIN) {
            JSONObject m0 = (to != null && to.size() > 0) ? to.get(0) : null;
            String tid = m0 != null
                ? firstOf(m0, "did", "uid", "id") : "";
            // Several recipients show as 'N people', but the target id is still the first
            // recipient's.
            String tnm = m0 != null ? (to.size() > 1 ? to.size() + " people" : m0.optString("name", "")) : "";
            String gid = Long.toString((long)(Math.random() * 2176782335L), 36);
            // only a single recipient is passed to the local banner
            String pktid = (to != null && to.size() == 1) ? tid : "";
            showBanner(g.optString("id"), g.optString("e"), got, total, pktid, tnm, gid);
            // Outside a room, the token's room id falls back to HomeData's.
            String rid = RoomSend.room().length() > 0 ? RoomSend.room() : HomeData.myRid();
            String hname = RoomSend.own()
                ? (RoomMeta.name().trim().length() > 0 ? RoomMeta.name().trim() : RoomMeta.myName())
                : RoomState.hostName();
            String tok = "#@GB|" + gid + "|" + clean(RoomSend.rid(), 64) + "|"
                + clean(WalletName.name(), 24) + "|" + clean(g.optString("n"), 30)
                + "|" + clean(g.optString("e"), 8) + "|" + clean(g.optString("id"), 40)
                + "|" + got + "|" + total + "|" + clean(tid, 64) + "|" + clean(tnm, 24)
                + "|" + clean(rid, 64) + "|" + clean(hname, 32);
            RoomSend.send(tok, 4, 0, false);
            try {
                String fromRid = RoomSend.rid();
                // The global post id is built from the sender's room id. 'gb-global00' is used
                // when there is none or the result is shorter than 8 characters.
                String gbId = fromRid.length() > 0 ? clean("gb-" + fromRid, 64) : "gb-global00";
                JSONObject bd = new JSONObject();
                bd.put("id", gbId.length() >= 8 ? gbId : "gb-global00");
                bd.put("name", WalletName.name());
                bd.put("room", "__gbn__");
                bd.put("own", 0);
                bd.put("body", tok);
                // Retries up to 5 times on failure.
                new GlobalPost(bd, 5).send();
                JSONObject mb = new JSONObject();
                mb.put("body", tok);
                Api.post("/api/gb", mb, 2, new GbQuiet());
            } catch (Exception ignored) { /* cosmetic; never blocks the gift */ }
        }
    }

    /** The first non-empty of three fields. */
    private static String firstOf(JSONObject m, String a, String b, String c) {
        String v = m.optString(a, ""); if (v.length() == 0) v = m.optString(b, "");
        if (v.length() == 0) v = m.optString(c, "");
        return v;
    }

    /** Shows the battle banner locally. */
    private static void showBanner(String gid, String ge, long n, long v, String gh2, String gn2) {
        showBanner(gid, ge, n, v, gh2, gn2, "");
    }
    /** As above; a non-empty banner id is marked seen first. */
    private static void showBanner(String gid, String ge, long n, long v, String gh2, String gn2, String from) {
        if (from.length() > 0) GiftFx.seen(from);
        GiftFx.banner(RoomSend.rid(), WalletName.name(), gid, ge, n, v, gh2, gn2);
    }

    static void fly(JSONObject g, int qty, ArrayList<JSONObject> got) {
        GiftFx.fly(g, qty, got, null);
    }

    private static void toast(String m) { if (act != null) act.natToast(m); }

    /**
     * Sets the sender name and account id that every send and token reads; null becomes empty.
     */
    static void me(String me, String uid) {
        WalletName.nm = me == null ? "" : me;
        WalletName.uid = uid == null ? "" : uid;
    }

    /**
     * Runs one batch on its own thread. The SEND lock makes the next batch wait until this one has
     * posted all its results.
     */
    static final class Wire implements Runnable {
        final Batch batch;

        Wire(Batch batch) {
            this.batch = batch;
        }

        @Override public void run() {
            synchronized (SEND) {          // batches never overlap
                wire(batch);
            }
        }
    }
    private static final Object SEND = new Object();
    private static Batch cur;

    static final class WalletName {
        /**
         * volatile so that sender threads see values written by me().
         */
        static volatile String nm = "";
        static volatile String uid = "";

        static String name() { return nm; }
        static String id() { return uid; }
    }

    /**
     * Applies one pull's catalog and wallet on the main thread. stale means the wallet request
     * gave nothing usable.
     */
    static final class Took implements Runnable {
        final JSONObject g;
        final JSONObject wal;
        final boolean stale;

        Took(JSONObject g, JSONObject wal, boolean stale) {
            this.g = g;
            this.wal = wal;
            this.stale = stale;
        }

        @Override public void run() {
            takeCatalog(g);
            if (!stale) takeWallet(wal);   // no wallet reply: keep the local balance
            pageBal();
            push();
        }
    }

    static final class SyncBalUi implements Runnable {
        @Override public void run() {
            pageBal();
            push();
        }
    }

    private static final class RefillShell implements Runnable {
        final MainActivity activity;

        RefillShell(MainActivity activity) {
            this.activity = activity;
        }

        @Override public void run() {
            try {
                if (activity != null && activity.shell != null) activity.shell.refill();
            } catch (Throwable ignored) {}
        }
    }

    // Rebuilds the maker tile from /api/gstar/unlock.
    static final class CgDone implements Api.Callback {
        /**
         * A failed reply keeps the last unlock state, and a missing need keeps its previous value.
         */
        @Override public void done(Api.Result r) {
            if (!r.ok || r.json == null) return;
            cgNeed = r.json.optLong("need", cgNeed);
            cgHave = r.json.optLong("have", 0);
            cgOpen = r.json.optBoolean("open", false);
            // Takes the same class lock as model() and takeCatalog, so the custom list is swapped
            // as a whole.
            synchronized (GiftCtl.class) {
                JSONArray cu = CAT.get("custom");
                if (cu != null) {
                    // A fresh tile leads, and any old tile is filtered out of the remaining rows.
                    JSONArray n = new JSONArray(); n.put(cgTile());
                    for (int i = 0; i < cu.length(); i++) {
                        JSONObject s = cu.optJSONObject(i);
                        if (s != null && s.optInt("cgmk", 0) == 0) n.put(s);
                    }
                    CAT.put("custom", n);
                }
            }
            if (open && tab.equals("custom")) push();
        }
    }

    private static final class CatWarm implements Api.Callback {
        @Override public void done(Api.Result r) {
            // Cleared even on failure, so the next wallGifts call can try again.
            catWarming = false;
            if (r == null || !r.ok || !GiftsData.goodCatalog(r.json)) return;
            takeCatalog(r.json);
        }
    }
    /**
     * Filled by send() before flush hands it off; the sender threads only read it, and One builds
     * its own copy.
     */
    static final class Batch {
        JSONObject g;
        String key;                       // ordered target-set key; change => flush instead of coalescing
        ArrayList<JSONObject> rcp;
        int per;                         // per-tap qty of a lucky batch
        boolean lk;
        /**
         * Time of the first tap.
         */
        long t0;
        /**
         * qty sums the per-tap quantities; taps counts the Send taps merged into the batch.
         */
        int qty = 0, taps = 0;
        /**
         * Coins debited locally for this batch; DoneBatch subtracts them from pendingCost.
         */
        long cost = 0;
    }
    static final class Flush implements Runnable { @Override public void run() { flush(); } }

    static final class DoneBatch implements Runnable {
        final long cost;
        final long srvBal;

        DoneBatch(long cost, long srvBal) {
            this.cost = cost;
            this.srvBal = srvBal;
        }

        @Override public void run() {
            // Counters are clamped at zero. The server balance is applied only when this was the
            // last pending batch. Example: with two batches in flight, the first to finish leaves
            // the local figure in place.
            inFlight = Math.max(0, inFlight - 1);
            pendingCost = Math.max(0, pendingCost - cost);
            if (srvBal >= 0 && inFlight == 0 && pendingCost == 0) bal = srvBal;
            balOk = true;
            pageBal();
            push();
        }
    }

    static final class Resync implements Runnable { @Override public void run() { sync(); } }
    static final class Redraw implements Runnable { @Override public void run() { push(); } }

    /**
     * Runs on the gift-sync thread. The saved catalog stands in when /api/gifts fails, and any
     * exception leaves g or ws null.
     */
    static final class Pull implements Runnable {
        @Override public void run() {
            JSONObject g = null, ws = null;
            try {
                Api.Result r = Api.getSync("/api/gifts", 2, 0);
                if (r.ok && GiftsData.goodCatalog(r.json)) {
                    g = r.json;
                } else {
                    g = GiftsData.saved();
                }

                r = Api.getSync("/api/wallet?id=" + Api.enc(Api.sid())
                    + "&sh=" + Api.enc(WalletName.id()) + "&nm=" + Api.enc(WalletName.name()), 2, 0);
                if (r.ok && GiftsData.goodWallet(r.json)) {
                    ws = r.json;
                    WalletData.accept(r.json);
                }
            } catch (Exception ignored) {}
            final JSONObject g2 = g, w2 = ws;
            // ws == null marks the wallet as stale, so Took keeps the local balance.
            mainHandler.post(new Took(g2, w2, ws == null));
        }
    }

    static final class Page implements Runnable {
        final String js;

        Page(String js) {
            this.js = js;
        }

        @Override public void run() {
        }
    }

    /**
     * Sends to one recipient on its own thread. wire reads the result fields after join.
     */
    static final class One implements Runnable {
        final Batch b;
        final JSONObject m;
        final String myName, myRoom;
        volatile boolean ok = false;
        volatile long win = 0; volatile int best = 0; volatile long srvBal = -1;
        final JSONArray r = new JSONArray();

        One(Batch b, JSONObject m, String myName, String myRoom) {
            this.b = b;
            this.m = m;
            this.myName = myName;
            this.myRoom = myRoom;
        }

        @Override public void run() {
            // a copy of the batch with this one recipient
            Batch alone = new Batch();
            alone.key = b.key; alone.g = b.g; alone.per = b.per; alone.lk = b.lk;
            alone.t0 = b.t0; alone.qty = b.qty; alone.taps = b.taps;
            alone.rcp = new ArrayList<>(); alone.rcp.add(m);
            Object[] res = wireOne(alone);
            // ok is set only when wireOne delivered the full quantity to this recipient.
            ok = ((Integer) res[0]) > 0;
            win = ((Long) res[1]); best = ((Integer) res[2]); srvBal = ((Long) res[4]);
            JSONArray rr = (JSONArray) res[3];
            for (int i = 0; i < rr.length(); i++) r.put(rr.opt(i));
        }
    }

    static final class LuckyShow implements Runnable {
        final String n;
        final JSONArray won;

        LuckyShow(String n, JSONArray won) {
            this.n = n;
            this.won = won;
        }

        @Override public void run() {
            Lucky.play(n, won);
        }
    }

    // Plays lucky wins one by one (at most 60 queued).
    static final class Lucky {
        /**
         * Queue of [name, multiplier, win] entries, touched only from runnables on the main
         * Handler.
         */
        static final ArrayList<Object[]> Q = new ArrayList<>();
        static boolean busy = false;
        static String keyN = "";
        static int cnt = 0;
        static long tot = 0;
        static long last = 0;
        static final Runnable STEP = new Step();

        static void play(String n, JSONArray won) {
            if (won == null) return;
            for (int i = 0; i < won.length(); i++) {
                JSONArray p = won.optJSONArray(i);
                if (p == null) continue;
                long x = p.optLong(0, 0), w = p.optLong(1, 0);
                if (x > 0 && w > 0) Q.add(new Object[]{n == null ? "" : n, Long.valueOf(x), Long.valueOf(w)});
            }
            while (Q.size() > 60) Q.remove(0);
            if (!busy) step();
        }

        static void step() {
            if (Q.isEmpty()) { busy = false; return; }
            busy = true;
            Object[] e = Q.remove(0);
            String n2 = (String) e[0];
            long x = ((Long) e[1]);
            long w = ((Long) e[2]);
            long now = System.currentTimeMillis();
            // The running total restarts for a new sender or after a 2 s gap. Example: wins of 60
            // and 200 within 2 s show tot 260 and cnt 2.
            if (!n2.equals(keyN) || now - last > 2000) { keyN = n2; cnt = 0; tot = 0; }
            cnt++; tot += w; last = now;
            try {
                JSONObject q = new JSONObject();
                q.put("t", "lk"); q.put("n", n2); q.put("x", x); q.put("w", w);
                q.put("tot", tot); q.put("cnt", cnt);
                if (act != null && act.roomFx != null) act.roomFx.play(q.toString());
            } catch (Exception ignored) {}
            // Multipliers of 25 or more stay up 1.1 s. Others take 320 ms, or 160 ms when more
            // than 6 are waiting.
            mainHandler.postDelayed(STEP, x >= 25 ? 1100 : (Q.size() > 6 ? 160 : 320));
        }

        static final class Step implements Runnable {
            @Override public void run() { step(); }
        }
    }

    static final class LkGo implements Runnable {
        @Override public void run() {
            lkDeferGo();
        }
    }

    // -- the ID flow ----------------------------------------------------

    static final class IdOk implements DialogInterface.OnClickListener {
        final EditText et;

        IdOk(EditText et) {
            this.et = et;
        }

        @Override public void onClick(DialogInterface d, int what) {
            String id = et.getText() == null ? "" : et.getText().toString().trim();
            // Accepts only 5 to 12 digits.
            if (!id.matches("^\\d{5,12}$")) { toast("Type a Vexamo ID (numbers only)"); return; }
            toast("Finding " + id + "\u2026");
            Api.get("/api/users/" + Api.enc(id) + "?id=" + Api.enc(Api.sid()), 2, new IdGot(id));
        }
    }

    static final class IdMe implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface d, int what) { pickExtra(meJson()); }
    }

    static final class IdGot implements Api.Callback {
        final String id;

        IdGot(String id) {
            this.id = id;
        }

        @Override public void done(Api.Result r) {
            JSONObject u = (r != null && r.ok && r.json != null) ? r.json.optJSONObject("user") : null;
            String uid = u != null ? u.optString("uid", "") : "";
            // Found means the user object has a uid of five or more digits.
            if (!uid.matches("^\\d{5,}$")) {
                toast(r != null && r.noNet ? "No internet - try again" : ("ID " + id + " not found"));
                return;
            }
            try {
                // my own ID becomes the "Me" entry
                JSONObject meS = OnbCtl.meSnap();
                String meU = meS != null ? meS.optString("id", "") : WalletName.id();
                if (uid.equals(meU) || uid.equals(WalletName.id())) { pickExtra(meJson()); return; }
                JSONObject ro = new JSONObject()
                    .put("id", uid).put("userid", uid)
                    .put("name", u.optString("name", "User"))
                    .put("emoji", u.optString("emoji", ""));
                JSONArray ph = new JSONArray();
                // The profile photo URL comes first, then the av link when it starts with http.
                if (Api.base().length() > 0) ph.put(Api.base() + "/api/profile/photo/" + Api.enc(uid) + ".jpg");
                if (u.optString("av", "").startsWith("http")) ph.put(u.optString("av", ""));
                ro.put("_ph", ph);
                pickExtra(ro);
            } catch (Exception e) { toast("ID " + id + " not found"); }
        }
    }

    // -- global posts -----------------------------------------------------

    /**
     * Posts to /api/comments, retrying up to <code>left</code> more times on
     * failure: 2.6s after a 429, else 1.5s.
     */
    static final class GlobalPost implements Api.Callback, Runnable {
        final JSONObject body;
        /**
         * Retries remaining; each failed reply uses one.
         */
        int left;

        GlobalPost(JSONObject body, int retries) {
            this.body = body;
            left = retries;
        }

        void send() {
            Api.post("/api/comments", body, 2, this);
        }

        @Override public void run() {
            send();
        }

        @Override public void done(Api.Result r) {
            if (r == null || !r.ok) {
                if (left <= 0) return;
                left--;
                // Example: with 5 retries, a 429 waits 2.6 s and any other failure 1.5 s before
                // posting again; a success ends the chain.
                mainHandler.postDelayed(this, (r != null && r.status == 429) ? 2600 : 1500);
            }
        }
    }

    static final class GbQuiet implements Api.Callback {
        @Override public void done(Api.Result r) {}
    }

    // A server reply: balance (unless sends are pending), used free gifts, experience.
    static final class Bal implements Runnable {
        final JSONObject j;

        Bal(JSONObject j) {
            this.j = j;
        }

        @Override public void run() {
            // Runs on the main thread and applies the same pending-send rule as syncBal.
            if (j.opt("diamonds") instanceof Number && inFlight == 0 && pendingCost == 0) bal = j.optLong("diamonds");
            JSONObject f = j.optJSONObject("free");
            // Unlike takeWallet, a reply without free keeps the current counts.
            if (f != null) used = f;
            if (j.opt("xp") instanceof Number) xp = upXp(j.optLong("xp"));
            balOk = true;
            try { WalletData.accept(j); } catch (Exception ignored) {}
            pageBal();
            push();
        }
    }

    // After a batch: level-up token, lucky totals, and the room message (lucky ones held back 700ms to merge).
    static final class After implements Runnable {
        final JSONObject g;
        final int tot;
        final ArrayList<JSONObject> got;
        final int lv0;
        final boolean lk;
        final long win;
        final int best;
        final JSONArray r;

        After(JSONObject g, int tot, ArrayList<JSONObject> got, int lv0, boolean lk, long win, int best, JSONArray r) {
            this.g = g;
            this.tot = tot;
            this.got = got;
            this.lv0 = lv0;
            this.lk = lk;
            this.win = win;
            this.best = best;
            this.r = r;
        }

        /**
         * Runs on the main thread once per batch with at least one delivery.
         */
        @Override public void run() {
            long pr = g.optLong("p", 0);
            ContribCtl.soon();
            // Lucky totals accumulate across batches until tail() sends and resets them.
            lkWinAll += win;
            lkBestAll = Math.max(lkBestAll, best);
            for (int i = 0; i < r.length(); i++) lkRAll.put(r.opt(i));
            // A paid batch that changed the level sends a #@LV token with the new level.
            if (pr > 0 && lvOf(xp) != lv0) {
                RoomSend.send("#@LV|" + WalletName.id() + "|" + lvOf(xp), 0, 0, false);
            }
            if (lk && pr > 0) {
                // A lucky batch of a different gift releases the held one first. The same gift
                // adds its quantity and restarts the 700 ms wait. Example: three quick lucky
                // batches of 7 end in one room message with a total of 21.
                if (lkG != null && !lkG.optString("id").equals(g.optString("id"))) lkDeferGo();
                lkG = g;
                lkTot += tot;
                lkGot = got;
                mainHandler.removeCallbacks(LKGO);
                mainHandler.postDelayed(LKGO, 700);
                push();
                return;
            }
            tail(g, tot, got);
            push();
        }
    }
}
