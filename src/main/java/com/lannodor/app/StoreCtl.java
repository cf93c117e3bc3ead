/*
 * Keeps per-session store state (owned items with expiries, equipped items, signin rewards and CP
 * data) in SharedPreferences and builds a store and inventory overlay from it. init supplies the
 * activity and preferences, and every entry point first calls same(), which reloads that state
 * whenever Api.sid() changes. items() merges server items, signin items, and CP rings and level
 * rewards into one list; ownAll() and eqAll() overlay CP-derived ownership on it. load() pulls the
 * server store, and AfterStore merges the reply with locally kept CP, signin and ring entries,
 * then saves and re-pushes. The overlay is opened with open(), driven by tap() codes, and rendered
 * by push() from model() into act.roomStore.
 */
package com.lannodor.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native store and inventory overlay.
 */
final class StoreCtl {

    /** Store tabs: {type, title}. */
    static final String[][] TABS = {
            {"frame", "Frame"}, {"theme", "Theme"}, {"entry", "Entry"}, {"ring", "CP Ring"},
    };

    /** {key, name, emoji, topColor, bottomColor}. */
    static final String[][] FX = {
            {"fx_crown", "Royal Crown", "👑", "#ffd666", "#a86a00"},
            {"fx_dragon", "Dragon Fire", "🐉", "#ff7a1f", "#b3001b"},
            {"fx_galaxy", "Galaxy Warp", "🌌", "#8a5cff", "#1a0a5a"},
            {"fx_thunder", "Thunder King", "⚡", "#7ad7ff", "#2a3acb"},
            {"fx_diamond", "Diamond Rain", "💎", "#6fe6ff", "#1d6fd8"},
            {"fx_phoenix", "Phoenix Rise", "🦅", "#ffb347", "#d6001c"},
            {"fx_love", "Love Storm", "💖", "#ff6fae", "#8a1a5a"},
            {"fx_palace", "Golden Palace", "🏰", "#ffe08a", "#b07800"},
            {"fx_throne", "Emperor Throne", "🪑", "#ffd34d", "#7a1a00"},
            {"fx_signin", "Golden Star", "🌟", "#ffe27a", "#ff5a00"},
            {"fx_cosmos", "Universe Lord", "🪐", "#b58cff", "#0a2a6a"},
    };

    /**
     * Only static members are used; the class is never instantiated.
     */
    private StoreCtl() {
    }

    /**
     * Set by init; every UI call checks it for null, so calls made before init change state but
     * show nothing.
     */
    private static MainActivity act;
    /**
     * Delivers store replies and the delayed re-show to the main thread, where the overlay and
     * activity are touched.
     */
    private static final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Session id whose state is currently loaded. same() compares Api.sid() against it, and save()
     * writes nothing while it is empty.
     */
    private static String forSid = "";
    /**
     * Server items of type frame, theme or entry only, rebuilt by srvFrom from StoreData.saved();
     * not stored under the per-session keys.
     */
    private static JSONArray srvItems = new JSONArray();
    /**
     * Signin items added by sgAdd or migrate, persisted under "sg:" plus the session id.
     */
    private static JSONArray sgItems = new JSONArray();
    /**
     * CP data set by setCp; rings, pair, levels, ring_own and ring_on are read from it. Null
     * suppresses every ring and CP-level item and drops their ownership.
     */
    private static JSONObject cpd = null;
    /**
     * Item id to expiry in epoch milliseconds; 0 means owned forever, as owned() reads it.
     */
    private static JSONObject own = new JSONObject();
    /**
     * Type (frame, theme, entry) to the equipped item id; the ring slot is taken from cpd instead.
     */
    private static JSONObject eq = new JSONObject();
    /**
     * True once state was saved for this session; migrate only imports page state while it is
     * false.
     */
    private static boolean have = false;
    /**
     * Empty when the overlay is closed, otherwise "store" or "myi" (the inventory view).
     */
    private static String kind = "";
    /**
     * Selected tab in the store view; myTab below is the one for the inventory view.
     */
    private static String tab = "frame";
    private static String myTab = "frame";
    /**
     * Id of the item shown in the detail panel, or null for none; resolved through find() on each
     * render.
     */
    private static String sel = null;
    /**
     * Blocks a second purchase until Bought runs or building the request fails.
     */
    private static boolean busy = false;
    /**
     * Epoch milliseconds until which push() sends an empty kind so a preview can play
     * unobstructed.
     */
    private static long hideUntil = 0L;
    /**
     * Each preview gets the next number from this counter as its play id.
     */
    private static int pvN = 1_500_000;

    /**
     * Time of the last load(); volatile because loadIfOld reads it without the class lock.
     */
    private static volatile long loadAt = 0L;
    /**
     * Must run before state can persist: until then sp is null, so same() falls back to empty
     * defaults and save() writes nothing.
     */
    static void init(MainActivity m) {
        act = m;
        sp = m.getApplicationContext()
                .getSharedPreferences("lannodor_storectl", android.content.Context.MODE_PRIVATE);
    }

    // ---------- state ----------
    private static SharedPreferences sp = null;

    /**
     * Malformed stored text yields an empty object, so corrupt preferences never throw; parseArray
     * below does the same for arrays.
     */
    private static JSONObject parseObject(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Does nothing while the session id is unchanged. Example: moving from session "a" to "b"
     * reads every "…:b" key; moving back to "a" rereads "a" from preferences, so unsaved in-memory
     * changes never cross sessions.
     */
    private static void same() {
        String sid = Api.sid();
        if (sid.equals(forSid)) return;
        forSid = sid;
        // Restore everything saved for this session.
        if (sp != null) {
            // A session with nothing saved gets have false, empty maps and no signin items, which
            // lets migrate import the page's copy.
            have = sp.getBoolean("have:" + sid, false);
            own = parseObject(sp.getString("own:" + sid, "{}"));
            eq = parseObject(sp.getString("eq:" + sid, "{}"));
            sgItems = parseArray(sp.getString("sg:" + sid, "[]"));
            String cs = sp.getString("cp:" + sid, "");
            // An empty stored string means no CP data, matching save() writing "" for a null cpd.
            cpd = cs.length() > 0 ? parseObject(cs) : null;
        } else {
            have = false;
            own = new JSONObject();
            eq = new JSONObject();
            sgItems = new JSONArray();
            cpd = null;
        }
        // Cleared before reading the cached server reply so the previous session's items do not
        // linger; if StoreData.saved() is null the list stays empty until AfterStore runs.
        srvItems = new JSONArray();
        JSONObject sv = StoreData.saved();
        if (sv != null) srvFrom(sv);
    }

    /**
     * Marks have true even when nothing is written (no preferences yet or no session id), so a
     * later migrate in this process will not import. apply() writes asynchronously.
     */
    private static void save() {
        have = true;
        try {
            if (sp != null && forSid.length() > 0) {
                sp.edit().putBoolean("have:" + forSid, true).putString("own:" + forSid, own.toString()).putString("eq:" + forSid, eq.toString()).putString("sg:" + forSid, sgItems.toString()).putString("cp:" + forSid, cpd == null ? "" : cpd.toString()).apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the server store's frame, theme and entry items.
     */
    private static void srvFrom(JSONObject j) {
        JSONArray a = j.optJSONArray("items");
        JSONArray xs = new JSONArray();
        // Null-safe walk; entries without an id and types other than frame, theme and entry are
        // dropped, because rings come only from cpd.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || it.optString("id", "").length() == 0) continue;
            String t = it.optString("type", "");
            if (t.equals("frame") || t.equals("theme") || t.equals("entry")) xs.put(it);
        }
        srvItems = xs;
    }

    // ---------- migration from the page, only when nothing is saved yet ----------
    static synchronized void migrate(String ownJson, String eqJson, String sgJson) {
        // The page's copy is adopted only on the first sync for a session; otherwise it is
        // ignored, but the page is still told the state and a server load starts.
        same();
        if (!have) {
            own = parseObject(ownJson);
            eq = parseObject(eqJson);
            sgItems = parseArray(sgJson);
            save();
        }
        tellPage();
        load();
    }

    // ---------- signin items ----------
    static synchronized void sgAdd(String json) {
        // Parses a JSON array of items; unparseable input adds nothing but still saves and
        // re-renders.
        same();
        JSONArray add = parseArray(json);
        for (int i = 0; i < add.length(); i++) {
            JSONObject it = add.optJSONObject(i);
            if (it == null) continue;
            String id = it.optString("id", "");
            if (id.length() == 0) continue;
            // Skip items already in the store, except signin rewards.
            if (find(id) != null && !id.startsWith("signin_")) continue;
            // Checks by id against signin items already kept. Items put earlier in this same call
            // count too, so a repeated id inside one batch is kept once.
            boolean dup = false;
            for (int k = 0; k < sgItems.length(); k++) {
                JSONObject x = sgItems.optJSONObject(k);
                if (x != null && id.equals(x.optString("id"))) dup = true;
            }
            if (!dup) sgItems.put(it);
        }
        // Persist, inform the page and re-render the overlay so new rewards appear at once.
        save();
        tellPage();
        push();
    }

    /**
     * Maps a store entry to an effect key.
     */
    static String fxKey(JSONObject it) {
        // Only entries map to an effect. Matches either the fx key or the name with case and
        // non-alphanumerics removed, e.g. name "Dragon-Fire!" becomes "dragonfire", which equals
        // the normalized "Dragon Fire" and returns "fx_dragon".
        if (it == null || !"entry".equals(it.optString("type"))) return null;
        String fx = it.optString("fx", "");
        String name = it.optString("name", "").toLowerCase().replaceAll("[^a-z0-9]+", "");
        for (String[] e : FX) {
            if (e[0].equals(fx) || e[1].toLowerCase().replaceAll("[^a-z0-9]+", "").equals(name)) return e[0];
        }
        return null;
    }

    /**
     * Gives signin rewards their bundled frame or star effect.
     */
    private static void sgFix(JSONObject it) throws Exception {
        // Only ids starting with "signin_" are changed. Frames always get the bundled asset and
        // lose any img; entries get the signin effect, emoji and colors only when they have no
        // image of their own.
        if (!it.optString("id", "").startsWith("signin_")) return;
        if (it.optString("type").equals("frame")) {
            it.put("fsrc", "frames/signin_royal.webp");
            it.put("img", "");
        } else if (it.optString("type").equals("entry") && it.optString("img", "").length() == 0) {
            it.put("fx", "fx_signin");
            it.put("e", "\uD83C\uDF1F");
            it.put("c", new JSONArray().put("#ffe27a").put("#ff5a00"));
        }
    }

    /**
     * Makes a CP level asset path absolute through FrameKit.abs.
     */
    private static String cpAbs(String raw) {
        return FrameKit.abs(raw);
    }

    // ---------- the model the page shows ----------
    static synchronized JSONArray items() {
        // Order is server items, signin items, CP rings, then CP level rewards. The seen map
        // dedups only the first two by id, so a server item beats a signin item with the same id;
        // each is copied through toString so sgFix never alters the stored lists.
        same();
        JSONArray out = new JSONArray();
        HashMap<String, Boolean> seen = new HashMap<>();
        try {
            for (JSONArray src : new JSONArray[]{srvItems, sgItems}) {
                for (int i = 0; i < src.length(); i++) {
                    JSONObject s = src.optJSONObject(i);
                    if (s == null) continue;
                    // Items with exactly this name are never listed.
                    if ("Golden Streak".equals(s.optString("name"))) continue;
                    if (seen.containsKey(s.optString("id"))) continue;
                    JSONObject it = new JSONObject(s.toString());
                    sgFix(it);
                    seen.put(it.optString("id"), true);
                    out.put(it);
                }
            }
            if (cpd != null) {
                JSONArray rings = cpd.optJSONArray("rings");
                for (int i = 0; rings != null && i < rings.length(); i++) {
                    JSONObject r = rings.optJSONObject(i);
                    if (r == null) continue;
                    JSONObject it = new JSONObject();
                    // The "ring_" prefix keeps ring ids apart from store ids and is the same
                    // prefix ownAll and eqAll use; rid keeps the raw id for the buy and use
                    // requests.
                    it.put("id", "ring_" + r.opt("id"));
                    it.put("rid", r.opt("id"));
                    it.put("type", "ring");
                    it.put("name", r.optString("name", ""));
                    it.put("price", r.optLong("price", 0));
                    it.put("days", r.optInt("days", 0));
                    it.put("img", r.optString("img", ""));
                    out.put(it);
                }
                JSONObject pair = cpd.optJSONObject("pair");
                JSONArray levels = cpd.optJSONArray("levels");
                if (pair != null && levels != null) {
                    // Pair level is at least 1, and levels above it are skipped. Example: lvl 3
                    // yields levels 1 to 3, each adding up to three free items such as cp_fr_2,
                    // cp_th_2 and cp_en_2.
                    int mine = Math.max(1, pair.optInt("lvl", 1));
                    for (int i = 0; i < levels.length(); i++) {
                        JSONObject l = levels.optJSONObject(i);
                        if (l == null || l.optInt("lvl", 0) > mine) continue;
                        int n = l.optInt("lvl", 0);
                        if (l.optString("frame", "").length() > 0)
                            out.put(cpIt("cp_fr_" + n, "frame", "CP Lv." + n + " Frame", cpAbs(l.optString("frame"))));
                        if (l.optString("bg", "").length() > 0)
                            out.put(cpIt("cp_th_" + n, "theme", "CP Lv." + n + " Theme", cpAbs(l.optString("bg"))));
                        // The vehicle asset is preferred, with entry as the fallback.
                        String veh = l.optString("vehicle", l.optString("entry", ""));
                        if (veh.length() > 0)
                            out.put(cpIt("cp_en_" + n, "entry", "CP Lv." + n + " Vehicle", cpAbs(veh)));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // If anything throws, the items built so far are returned.
        return out;
    }

    /**
     * CP level rewards are free and never expire; cp=1 is what ownAll uses to mark them owned.
     */
    private static JSONObject cpIt(String id, String type, String name, String img) throws Exception {
        JSONObject it = new JSONObject();
        it.put("id", id);
        it.put("type", type);
        it.put("name", name);
        it.put("price", 0);
        it.put("days", 0);
        it.put("img", img);
        it.put("cp", 1);
        return it;
    }

    /**
     * Effective ownership: local entries minus ring_ and cp_ keys, which are instead derived from
     * cpd (ring expiries from ring_own, every CP level item as forever). With no cpd those
     * prefixed items count as not owned.
     */
    private static JSONObject ownAll() {
        JSONObject adm = new JSONObject();
        try {
            for (Iterator<String> it = own.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.matches("^(ring_|cp_(fr|th|en)_).*")) continue;
                adm.put(k, own.opt(k));
            }
            if (cpd != null) {
                JSONObject ro = cpd.optJSONObject("ring_own");
                if (ro != null) {
                    for (Iterator<String> it = ro.keys(); it.hasNext(); ) {
                        String ri = it.next();
                        adm.put("ring_" + ri, ro.optLong(ri, 0));
                    }
                }
                JSONArray mine = items();
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject m = mine.optJSONObject(i);
                    if (m == null || m.optInt("cp", 0) != 1) continue;
                    adm.put(m.optString("id"), 0);
                }
            }
        } catch (Exception ignored) {
        }
        return adm;
    }

    /**
     * The ring slot never comes from the local map; only a positive cpd ring_on fills it, e.g.
     * ring_on 12 gives "ring_12".
     */
    private static JSONObject eqAll() {
        JSONObject adm = new JSONObject();
        try {
            for (Iterator<String> it = eq.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.equals("ring")) continue;
                adm.put(k, eq.opt(k));
            }
            if (cpd != null) {
                long r = cpd.optLong("ring_on", 0);
                if (r > 0) adm.put("ring", "ring_" + r);
            }
        } catch (Exception ignored) {
        }
        return adm;
    }

    /**
     * Rebuilds the merged list on every call and scans it linearly; an unknown or null id gives
     * null.
     */
    static JSONObject find(String id) {
        if (id == null) return null;
        JSONArray a = items();
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && id.equals(it.optString("id"))) return it;
        }
        return null;
    }

    /**
     * Zero expiry means forever; a past expiry or an id missing from the effective map gives
     * false.
     */
    static boolean owned(String id) {
        JSONObject adm = ownAll();
        if (id == null || !adm.has(id)) return false;
        long exp = adm.optLong(id, 0);
        return exp == 0 || exp > System.currentTimeMillis();
    }

    /**
     * equipped type.
     */
    static JSONObject equipped(String type) {
        // An equipped id counts only while the item is still listed and owned, so an expired or
        // vanished item yields null.
        JSONObject adm = eqAll();
        String id = adm.optString(type, "");
        if (id.length() == 0) return null;
        JSONObject it = find(id);
        return (it != null && owned(id)) ? it : null;
    }

    /**
     * Resolves grid cells to display tiles, at most 16, skipping repeated ids.
     */
    static synchronized JSONArray gridIds(String type, JSONArray grid) {
        // Empty-id cells are never deduplicated; known ids resolve to the store item, others keep
        // the cell's own fields.
        JSONArray out = new JSONArray();
        if (grid == null || grid.length() == 0) return out;
        HashSet<String> seen = new HashSet<>();
        try {
            // Stops after 16 tiles, counting unresolved cells too.
            for (int i = 0; i < grid.length() && out.length() < 16; i++) {
                JSONObject cell = grid.optJSONObject(i);
                if (cell == null) continue;
                String id = cell.optString("id", "");
                if (id.length() > 0 && !seen.add(id)) continue;
                JSONObject it = id.length() > 0 ? find(id) : null;
                JSONObject tile = new JSONObject();
                if (it != null) {
                    tile.put("id", it.optString("id", id));
                    tile.put("n", it.optString("name", cell.optString("n", "")));
                    String img = FrameKit.abs(it.optString("img", ""));
                    String poster = FrameKit.abs(it.optString("thumb", it.optString("cover", it.optString("icon", ""))));
                    // Detects video or svga files even with a query or fragment, e.g. "a.mp4?x=1"
                    // matches, so such files are never used as the still poster.
                    boolean media = img.matches("(?i).*\\.(mp4|webm|mov|svga)(\\?|#|$).*");
                    // Without a thumb, cover or icon, a still image doubles as its own poster; a
                    // video gets an empty poster and plays only through vid.
                    if (poster.length() <= 0) poster = media ? "" : img;
                    tile.put("u", poster);
                    tile.put("vid", img);
                    if (it.optJSONObject("key") != null) tile.put("key", it.optJSONObject("key"));
                    // Falls back to a fixed emoji when the item has none.
                    tile.put("e", it.optString("emoji", "").length() > 0 ? it.optString("emoji") : "\uD83C\uDFCE\uFE0F");
                } else {
                    tile.put("id", id);
                    tile.put("n", cell.optString("n", ""));
                    String u = FrameKit.abs(cell.optString("u", ""));
                    String vid = FrameKit.abs(cell.optString("vid", ""));
                    // For an unknown cell a video URL is blanked as poster, and vid falls back to
                    // u when the cell has no vid.
                    tile.put("u", u.matches("(?i).*\\.(mp4|webm|mov|svga)(\\?|#|$).*") ? "" : u);
                    tile.put("vid", vid.length() > 0 ? vid : u);
                    tile.put("e", "\uD83C\uDFCE\uFE0F");
                }
                out.put(tile);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Tiles of the given type: owned ones, or the single item matching gift by id or name.
     */
    static synchronized JSONArray grid(String type, String gift) {
        // With gift set, returns the first item of the type whose id or name equals it, owned or
        // not; otherwise lists owned items, at most 32.
        JSONArray out = new JSONArray();
        try {
            JSONArray mine = items();
            for (int i = 0; i < mine.length() && out.length() < 32; i++) {
                JSONObject it = mine.optJSONObject(i);
                if (it == null || !type.equals(it.optString("type"))) continue;
                if (gift != null
                        ? !(gift.equals(it.optString("id")) || gift.equals(it.optString("name")))
                        : !owned(it.optString("id"))) continue;
                JSONObject tile = new JSONObject();
                tile.put("id", it.optString("id", ""));
                tile.put("n", it.optString("name", ""));
                // Frames take their first two URLs from FrameKit.urls as u and u2 and carry no
                // emoji.
                if (type.equals("frame")) {
                    JSONArray u = FrameKit.urls(it);
                    tile.put("u", u.optString(0, ""));
                    tile.put("u2", u.length() > 1 ? u.optString(1, "") : "");
                    tile.put("e", "");
                } else {
                    String img = FrameKit.abs(it.optString("img", ""));
                    String poster = FrameKit.abs(it.optString("thumb", it.optString("cover", it.optString("icon", ""))));
                    boolean media = img.matches("(?i).*\\.(mp4|webm|mov|svga)(\\?|#|$).*");
                    if (poster.length() <= 0) poster = media ? "" : img;
                    tile.put("u", poster);
                    tile.put("vid", img);
                    if (it.optJSONObject("key") != null) tile.put("key", it.optJSONObject("key"));
                    tile.put("e", it.optString("emoji", "").length() > 0 ? it.optString("emoji") : "\uD83C\uDFCE\uFE0F");
                }
                tile.put("s", 2);
                out.put(tile);
                if (gift != null) break;
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Reloads when the last load is over a minute old and a session exists.
     */
    static void loadIfOld() {
        // Example: last load at 0 ms and now at 61,000 ms exceeds the 60,000 ms limit, so load
        // runs if a session exists.
        if (System.currentTimeMillis() - loadAt > 60_000L && Api.hasSession()) load();
    }

    // ---------- server sync ----------
    static void load() {
        // Stamped before the request so repeated calls within a minute do not start another pull
        // while one is pending.
        loadAt = System.currentTimeMillis();
        // CP data is reloaded separately by CpCtl.
        StoreData.pull("", new Got());
        CpCtl.load();
    }

    static final class Got implements StoreData.Sink {
        public void js(String s) {
            // The payload is ignored; AfterStore rereads the cached reply from StoreData.saved()
            // on the main thread.
            mainHandler.post(new AfterStore());
        }
    }

    static final class AfterStore implements Runnable {
        public void run() {
            // Uses the same monitor as the synchronized static methods, so the merge cannot
            // interleave with items() or sgAdd.
            synchronized (StoreCtl.class) {
                same();
                JSONObject sv = StoreData.saved();
                // Local own and eq are replaced only when the reply has items and some survive
                // srvFrom; an empty server list leaves local state untouched.
                if (sv != null && sv.optJSONArray("items") != null) {
                    srvFrom(sv);
                    if (srvItems.length() > 0) {
                        JSONObject o = sv.optJSONObject("owned");
                        JSONObject e = sv.optJSONObject("eq");
                        if (o == null) o = new JSONObject();
                        if (e == null) e = new JSONObject();
                        try {
                            // The server's owned map is the base; local CP, signin and ring
                            // entries that the server lacks are carried over.
                            for (Iterator<String> it = own.keys(); it.hasNext(); ) {
                                String k = it.next();
                                if (k.matches("^(cp_(fr|th|en)_|signin_|ring_).*") && !o.has(k))
                                    o.put(k, own.opt(k));
                            }
                            // Local choices win for CP, signin and ring ids, or when the server
                            // has nothing equipped for that type. Example: local frame "cp_fr_2"
                            // and server frame "f9" keeps "cp_fr_2" and adds it to owned as
                            // forever if missing; ring ids are not added because ownAll derives
                            // them.
                            for (String t : new String[]{"frame", "theme", "entry", "ring"}) {
                                String k = eq.optString(t, "");
                                if (k.length() > 0 && (k.matches("^(cp_(fr|th|en)_|signin_|ring_).*") || e.optString(t, "").length() == 0)) {
                                    e.put(t, k);
                                    if (k.matches("^(cp_(fr|th|en)_|signin_).*") && !o.has(k))
                                        o.put(k, 0);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        own = o;
                        eq = e;
                        save();
                    }
                }
            }
            // Runs after the lock is released; these calls re-enter the synchronized methods on
            // their own.
            precache();
            tellPage();
            push();
            try {
                // Refreshes the activity's shell and seats so newly equipped items appear outside
                // the overlay too.
                if (act != null && act.shell != null) act.shell.refill();
                if (act != null) act.seatsRefresh();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replacing cpd changes which ring and CP-level items exist and which count as owned; page
     * update and re-render happen outside the lock.
     */
    static void setCp(JSONObject d) {
        synchronized (StoreCtl.class) {
            same();
            cpd = d;
            save();
        }
        tellPage();
        push();
    }


    /**
     * Hands the https image URLs of all items to the activity for precaching.
     */
    private static void precache() {
        // Only absolute https image URLs are passed, joined with newlines.
        try {
            JSONArray a = items();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                String u = it == null ? "" : FrameKit.abs(it.optString("img", ""));
                if (u.startsWith("https://")) s.append(u).append('\n');
            }
            if (s.length() > 0 && act != null) act.precache(s.toString());
        } catch (Exception ignored) {
        }
    }

    // ---------- build the model + my state ----------
    static void tellPage() {
        if (act == null) return;
        try {
            JSONObject ev = new JSONObject();
            ev.put("items", items());
            ev.put("own", ownAll());
            ev.put("eq", eqAll());
            long d = GiftCtl.balNow();
            if (d >= 0) ev.put("dia", d);
        } catch (Exception ignored) {
        }
    }

    // ---------- the overlay ----------
    static boolean on() {
        // The overlay counts as open whenever kind is non-empty.
        return kind.length() > 0;
    }

    /**
     * Clears the selection and any preview hide, keeps the last store tab (empty becomes frame),
     * renders cached data at once, then reloads, and the reply re-renders.
     */
    static void open(String k) {
        kind = k;
        sel = null;
        hideUntil = 0;
        if (k.equals("store")) tab = tab.length() == 0 ? "frame" : tab;
        push();
        load();       // fresh items + my stuff; re-pushes when the reply lands
    }

    /**
     * Sets the inventory tab before opening the "myi" view.
     */
    static void openMy(String t) {
        myTab = t;
        open("myi");
    }

    /**
     * Sends an empty kind so the overlay hides; the chosen tabs are kept for the next open.
     */
    static void close() {
        kind = "";
        sel = null;
        hideUntil = 0;
        if (act != null && act.roomStore != null) act.roomStore.apply("{\"kind\":\"\"}");
    }

    /**
     * First back clears the detail panel; the second closes the overlay.
     */
    static void back() {
        if (sel != null) {
            sel = null;
            push();
        } else close();
    }

    /**
     * Handles "sto:name[:arg]" taps from the overlay.
     */
    static boolean tap(String code) {
        // Returns false when the overlay is closed or the code is not "sto:", so the caller can
        // handle it. Example: "sto:pick:fx_1" gives name "pick" and arg "fx_1"; "sto:back" gives
        // arg "". The local act shadows the activity field here.
        if (!on() || code == null || !code.startsWith("sto:")) return false;
        String act = code.substring(4);
        int c = act.indexOf(':');
        String name = c < 0 ? act : act.substring(0, c);
        String arg = c < 0 ? "" : act.substring(c + 1);
        boolean my = kind.equals("myi");
        // Resolved from the selection before the action, so play, buy, use and off work on the
        // item already shown in the detail panel.
        JSONObject it = sel == null ? null : find(sel);

        // Closing needs no re-render, so it returns before push().
        if (name.equals("back")) {
            close();
            return true;
        }
        if (name.equals("tab")) {
            // Each view keeps its own tab, and switching tabs drops the selection.
            if (my) myTab = arg;
            else tab = arg;
            sel = null;
        } else if (name.equals("pick")) sel = arg;
        else if (name.equals("close")) sel = null;
        else if (name.equals("play")) {
            if (it != null) play(it);
        } else if (name.equals("buy")) {
            if (it != null) buy(it);
        } else if (name.equals("use")) {
            if (it != null) {
                equip(it, true);
                if (my) toast("Now using " + it.optString("name", "item"));
            }
        } else if (name.equals("off")) {
            if (it != null) equip(it, false);
        }
        // Every other name, recognized or not, re-renders and reports the tap handled.
        push();
        return true;
    }

    /**
     * Entry point from outside the overlay; an unknown id does nothing and nothing is re-rendered.
     */
    static void equipId(String id, boolean on) {
        JSONObject it = find(id);
        if (it != null) {
            equip(it, on);
            push();
        }
    }

    static void buyId(String id) {
        JSONObject it = find(id);
        if (it != null) {
            buy(it);
            push();
        }
    }

    /**
     * The expiry is parsed as a double and truncated, so "1.7e12" works; unparseable text leaves
     * 0, meaning forever. A server load follows to reconcile.
     */
    static void gotItem(String id, String exp) {
        synchronized (StoreCtl.class) {
            same();
            long ms = 0;
            try {
                ms = (long) Double.parseDouble(exp);
            } catch (Exception ignored) {
            }
            try {
                own.put(id, ms);
                save();
            } catch (Exception ignored) {
            }
        }
        load();
    }

    private static void toast(String s) {
        if (act != null) act.natToast(s);
    }

    /**
     * Plays the item's preview, hides the overlay meanwhile and brings it back shortly after.
     */
    private static void play(JSONObject it) {
        // With an image, plays it through the activity with the item's key JSON (or "{}"). Without
        // one, it shows a toast and stops when the room shell is visible; otherwise the overlay is
        // hidden too.
        String img = it.optString("img", "");
        if (img.length() > 0 && act != null) {
            JSONObject key = it.optJSONObject("key");
            act.giftVideoPlayKey(FrameKit.abs(img), ++pvN, 10000, key == null ? "{}" : key.toString());
        } else {
            if (act != null && act.shell != null && act.shell.getVisibility() == View.VISIBLE) {
                toast("This effect shows inside a room");
                return;
            }
        }
        // Hidden for 4300 ms and re-shown at 4400 ms, so hideUntil has passed when Back runs and
        // push() renders the model again.
        hideUntil = System.currentTimeMillis() + 4300;
        mainHandler.postDelayed(new Back(), 4400);
    }

    static final class Back implements Runnable {
        public void run() {
            // Re-renders only if the overlay was not closed during the preview.
            if (on()) push();
        }
    }

    private static void buy(JSONObject it) {
        // Rings are bought by their raw rid through the CP ring endpoint, everything else by item
        // id.
        if (busy) return;
        busy = true;
        try {
            if ("ring".equals(it.optString("type"))) {
                JSONObject b = new JSONObject();
                b.put("ring", it.opt("rid"));
                Api.post("/api/cp/ring/buy", b, 0, new Bought(it, true));
            } else {
                JSONObject b = new JSONObject();
                b.put("item", it.optString("id"));
                Api.post("/api/store/buy", b, 0, new Bought(it, false));
            }
        } catch (Exception e) {
            // If building the request throws, the flag is cleared so the next tap can try again.
            busy = false;
        }
    }

    static final class Bought implements Api.Callback {
        final JSONObject it;
        final boolean ring;

        Bought(JSONObject i, boolean r) {
            it = i;
            ring = r;
        }

        public void done(Api.Result r) {
            // Cleared first so every path, failure included, allows another purchase.
            busy = false;
            JSONObject j = r.json != null ? r.json : new JSONObject();
            if (!r.ok) {
                String m = r.error();
                // Message priority: no network, then a local entry the server rejects with 404 or
                // 400, then the server's error, then a generic message.
                if (r.noNet) m = "No internet";
                else if (it.optBoolean("loc", false) && (r.status == 404 || r.status == 400))
                    m = "This entry is not in the server store yet";
                else if (m.length() <= 0) m = "Could not buy";
                toast(m);
                push();
                return;
            }
            // The balance is updated only when the reply carries a numeric diamonds value.
            if (j.opt("diamonds") instanceof Number) GiftCtl.setBal(j.optLong("diamonds"));
            // Ring ownership is not written locally; CpCtl.load refreshes cpd, from which ownAll
            // derives it.
            if (ring) {
                boolean wear = cpd != null && cpd.optJSONObject("pair") != null;
                toast(wear ? "\uD83D\uDC8D Ring bought and in use!" : "\uD83D\uDC8D Ring bought! It shows when you have a CP");
                CpCtl.load();
                return;
            }
            toast("Bought!");
            synchronized (StoreCtl.class) {
                try {
                    // A numeric server exp wins; otherwise days from now, e.g. 7 days gives now +
                    // 604,800,000 ms; 0 days gives 0, meaning forever.
                    long exp = j.opt("exp") instanceof Number ? j.optLong("exp")
                            : (it.optInt("days", 0) > 0 ? System.currentTimeMillis() + (long) it.optInt("days") * 86400000L : 0);
                    own.put(it.optString("id"), exp);
                    save();
                } catch (Exception ignored) {
                }
            }
            equip(it, true);       // buying wears it
            push();
        }
    }

    /**
     * Rings go through the CP ring endpoint (rid, or 0 to remove) and show up via cpd. Other types
     * update eq and save before telling the server, whose reply is ignored, so the local choice
     * shows at once.
     */
    private static void equip(JSONObject it, boolean on) {
        String type = it.optString("type");
        try {
            if (type.equals("ring")) {
                JSONObject b = new JSONObject();
                b.put("ring", on ? it.opt("rid") : 0);
                Api.post("/api/cp/ring/use", b, 0, new RingUsed(on));
            } else {
                synchronized (StoreCtl.class) {
                    if (on) eq.put(type, it.optString("id"));
                    else eq.remove(type);
                    save();
                }
                JSONObject b = new JSONObject();
                b.put("type", type);
                b.put("item", on ? it.optString("id") : "");
                Api.post("/api/store/equip", b, 0, new Ignore());
            }
        } catch (Exception ignored) {
        }
        tellPage();
    }

    /**
     * Formats a number "Lakh" style (100000 -> 1 Lakh).
     */
    static String num(long n) {
        // Rounds to one decimal of a lakh: 150000 gives "1.5 Lakh", 100000 gives "1 Lakh", 1234567
        // gives "12.3 Lakh", and 99999 stays "99999".
        if (n >= 100000) {
            double r = Math.round(n / 100000.0 * 10) / 10.0;
            return (r == Math.floor(r) ? "" + (long) r : "" + r) + " Lakh";
        }
        return "" + n;
    }

    /**
     * Days are rounded up with a minimum of 1, e.g. 36 hours left gives "2 days left"; an expiry
     * of 0 or absent reads "Forever".
     */
    private static String dayLeft(String id) {
        long exp = ownAll().optLong(id, 0);
        if (exp > 0) {
            long d = Math.max(1, (long) Math.ceil((exp - System.currentTimeMillis()) / 86400000.0));
            return d + " day" + (d > 1 ? "s" : "") + " left";
        }
        return "Forever";
    }

    /**
     * Accepts 3 to 40 characters of #, word characters, parentheses, commas, dots, percent, spaces
     * or hyphens, e.g. "#ffd666" or "rgb(1,2,3)"; anything else yields the fallback.
     */
    private static String col(JSONArray cs, int i, String fall) {
        String s = cs != null ? cs.optString(i, "") : "";
        return s.matches("^[#\\w(),.% -]{3,40}$") ? s : fall;
    }

    /**
     * Colors and emoji come from the item when present, otherwise from the FX entry of its effect
     * key. Frames list their local asset URL first, then any http(s) image.
     */
    private static JSONObject itemJson(JSONObject it, boolean mine) throws Exception {
        JSONArray c = it.optJSONArray("c");
        String fx = fxKey(it);
        if (c == null && fx != null)
            for (String[] e : FX) if (e[0].equals(fx)) c = new JSONArray().put(e[3]).put(e[4]);
        String e = it.optString("e", "");
        if (e.length() == 0 && fx != null) for (String[] x : FX) if (x[0].equals(fx)) e = x[2];
        JSONArray u = new JSONArray();
        if (it.optString("type").equals("frame")) u.put("file:///android_asset/" + FrameKit.local(it));
        String img = FrameKit.abs(it.optString("img", ""));
        if (img.matches("(?i)^https?:.*")) u.put(img);
        JSONObject eqd = equipped(it.optString("type"));
        boolean use = eqd != null && eqd.optString("id").equals(it.optString("id"));

        long price = it.optLong("price", 0);
        int days = it.optInt("days", 0);
        JSONObject o = new JSONObject();
        o.put("id", it.optString("id"));
        o.put("n", it.optString("name", ""));
        o.put("t", it.optString("type"));
        o.put("u", u);
        o.put("c0", col(c, 0, "#ffd666"));
        o.put("c1", col(c, 1, "#ff7a1f"));
        o.put("e", e);
        o.put("img", it.optString("img", "").length() > 0 ? 1 : 0);
        o.put("use", use ? 1 : 0);
        o.put("own", owned(it.optString("id")) ? 1 : 0);
        o.put("fx", fx != null ? 1 : 0);
        JSONObject key = it.optJSONObject("key");
        if (key != null) o.put("key", key.toString());
        // The inventory view shows remaining time and no price; the store shows the formatted
        // price or "Free", the duration, and a coin flag for paid items.
        o.put("pr", mine ? dayLeft(it.optString("id")) : (price > 0 ? num(price) : "Free"));
        o.put("dy", mine ? "" : (days > 0 ? days + " days" : "Forever"));
        o.put("coin", mine ? 0 : (price > 0 ? 1 : 0));
        return o;
    }

    static final class RingUsed implements Api.Callback {
        final boolean on;

        RingUsed(boolean o) {
            on = o;
        }

        /**
         * CP data is reloaded either way so ring_on matches the server.
         */
        public void done(Api.Result r) {
            if (r.ok) toast(on ? "\uD83D\uDC8D Ring in use" : "Ring removed");
            else toast(r.noNet ? "No internet" : (r.error().length() > 0 ? r.error() : "Try again"));
            CpCtl.load();
        }
    }

    /**
     * fire-and-forget equip call.
     */
    static final class Ignore implements Api.Callback {
        /**
         * Equip results are not checked; the local choice already applied stays in place.
         */
        public void done(Api.Result r) {
        }
    }

    /**
     * The store overlay model.
     */
    static synchronized JSONObject model() throws Exception {
        // The inventory view counts owned items per tab, lists only owned items of myTab, and
        // shows a selection only while it is owned.
        boolean my = kind.equals("myi");
        JSONArray mine = items();
        JSONObject d = new JSONObject();
        JSONArray tabs = new JSONArray();
        JSONArray its = new JSONArray();
        if (my) {
            int cnt = 0;
            for (String[] t : TABS) {
                int n = 0;
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject it = mine.optJSONObject(i);
                    if (it != null && it.optString("type").equals(t[0]) && owned(it.optString("id"))) n++;
                }
                cnt += n;
                JSONObject to = new JSONObject();
                to.put("k", t[0]);
                to.put("t", t[1]);
                to.put("n", n);
                tabs.put(to);
            }
            for (int i = 0; i < mine.length(); i++) {
                JSONObject it = mine.optJSONObject(i);
                if (it != null && it.optString("type").equals(myTab) && owned(it.optString("id")))
                    its.put(itemJson(it, true));
            }
            d.put("kind", "myi");
            d.put("tab", myTab);
            d.put("cnt", cnt);
            d.put("tabs", tabs);
            d.put("items", its);
            JSONObject s = sel == null ? null : find(sel);
            if (s != null && owned(s.optString("id"))) {
                JSONObject so = itemJson(s, true);
                so.put("meta", dayLeft(s.optString("id")));
                so.put("btn", so.optInt("use") == 1 ? "off" : "use");
                d.put("sel", so);
            }
        } else {
            for (String[] t : TABS) {
                JSONObject to = new JSONObject();
                to.put("k", t[0]);
                to.put("t", t[1]);
                tabs.put(to);
            }
            for (int i = 0; i < mine.length(); i++) {
                JSONObject it = mine.optJSONObject(i);
                if (it == null || !it.optString("type").equals(tab)) continue;
                // signin/royal/rce items are only listed when owned
                String iid = it.optString("id");
                // Ids starting with signin_, royal_ or rce_ are hidden from the store unless
                // owned.
                if (iid.matches("^(signin|royal|rce)_.*") && !owned(iid)) continue;
                its.put(itemJson(it, false));
            }
            long bal = GiftCtl.balNow();
            d.put("kind", "store");
            d.put("tab", tab);
            // Balance from GiftCtl when known, possibly overwritten by WalletData.fillBal; if
            // still empty a placeholder is shown.
            d.put("bal", bal >= 0 ? String.valueOf(bal) : "");
            d.put("tabs", tabs);
            d.put("items", its);
            WalletData.fillBal(d);
            if (d.optString("bal", "").length() == 0) d.put("bal", "\u2026");
            JSONObject s = sel == null ? null : find(sel);
            if (s != null) {
                JSONObject so = itemJson(s, false);
                boolean mown = owned(s.optString("id"));
                // Remaining time is appended only for owned items with an expiry; forever items
                // show just their duration.
                String left = mown && ownAll().optLong(s.optString("id"), 0) > 0 ? " \u00b7 " + dayLeft(s.optString("id")) : "";
                so.put("meta", (s.optInt("days", 0) > 0 ? s.optInt("days") + " days" : "Forever") + left);
                // Not owned offers buy; owned offers off when equipped, else use.
                so.put("btn", mown ? (so.optInt("use") == 1 ? "off" : "use") : "buy");
                so.put("price", s.optLong("price", 0) > 0 ? num(s.optLong("price")) : "");
                d.put("sel", so);
            }
        }
        return d;
    }

    static void push() {
        // Nothing is rendered while closed or before the activity and overlay exist.
        if (!on() || act == null || act.roomStore == null) return;
        try {
            if (System.currentTimeMillis() < hideUntil) {
                act.roomStore.apply("{\"kind\":\"\"}");     // hidden while a preview plays
                return;
            }
            // Render errors are swallowed, leaving the previous overlay content on screen.
            act.roomStore.apply(model().toString());
        } catch (Exception ignored) {
        }
    }
}
