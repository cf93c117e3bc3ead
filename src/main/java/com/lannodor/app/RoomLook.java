/*
 * Keeps the room's look in step with state polled once a second. A self-reposting Tick repaints
 * the background only when the JSON it builds differs from the last one applied, and it
 * rebroadcasts the equipped frame id. Incoming #@FR, #@ENTR and #@CPE messages go to frGot, entry
 * and cpe, which record frames or start SVGA and video plays through the activity. init must run
 * first: until then act is null and background passes and entry plays do nothing. Themes received
 * per room are kept in THEME under its own lock, since other threads write to it.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Re-applies the room look while in a room: the background theme, the broadcast of the
 *  equipped mic frame, and the entry / couple-entry effects of other users. */
final class RoomLook {

    private RoomLook() {}

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String bgLast = "";        // compare string: so we don't redraw
    private static MainActivity act;
    private static final HashMap<String, JSONObject> THEME = new HashMap<String, JSONObject>();

    /** starts the look tick shortly after startup. */
    static void init(MainActivity a) {
        act = a;
        // From then on Tick reposts itself every second, even after a pass throws.
        mainHandler.postDelayed(new Tick(), 1500);
    }

    /** a room's theme arrived -> force the next background pass to repaint. */
    static void theme(String rid, JSONObject t) {
        synchronized (THEME) { THEME.put(rid, t); }
        bgLast = "";
    }

    /** re-apply the background soon. */
    static void now() {
        // Any queued pass is dropped, then two are posted at 120 and 450 ms. The second repaints
        // only if the state changed in between, because bg skips identical JSON.
        mainHandler.removeCallbacks(NOW);
        mainHandler.postDelayed(NOW, 120);
        mainHandler.postDelayed(NOW, 450);
    }

    /** the equipped frame is re-sent at least this often while unchanged. */
    private static final long FR_HEAL = 60_000;
    /**
     * The last broadcast id and its time. Leaving the room clears the key, so a different or
     * non-empty id is sent at once on re-entry.
     */
    private static String frKey = ""; private static long frAt = 0;

    private static final Now NOW = new Now();

    /** runs every second: checks the background (only while in front) and the frame broadcast. */
    static final class Tick implements Runnable {
        public void run() {
            try {
                if (MainActivity.isFront) bg();
                fr();
            } catch (Throwable ignored) {}
            mainHandler.postDelayed(this, 1000);
        }
    }

    static final class Now implements Runnable { public void run() { try { bg(); } catch (Throwable ignored) {} } }

    private static String col(JSONArray c, int i, String def) {
        // Missing or non-matching entries fall back to the default, so c1 and c2 are always set
        // when a theme exists.
        String v = c != null ? c.optString(i, "") : "";
        return v.matches("^[#\\w(),.% -]{3,40}$") ? v : def;            // only safe CSS
    }

    /** owner/host: own equipped theme; everyone else: the theme received for this room. */
    private static void bg() throws Exception {
        if (act == null || act.roomBg == null) return;
        boolean on = RoomNet.inRoom();
        JSONObject o = new JSONObject().put("on", on ? 1 : 0);
        if (on) {
            JSONObject t;
            // The owner or host uses their own equipped theme. Others use the theme stored for the
            // current room, which is null until theme delivers one.
            if (RoomSend.own() || VoiceCtl.host()) t = StoreCtl.equipped("theme");
            else synchronized (THEME) { t = THEME.get(RoomSend.room()); }
            if (t != null) {
                JSONArray c = t.optJSONArray("c");                            // colors
                o.put("c1", col(c, 0, "#ffd666")).put("c2", col(c, 1, "#ff7a1f"));
                String img = FrameKit.abs(t.optString("img", ""));
                // Only https image addresses are passed on.
                if (img.startsWith("https:")) o.put("img", img);
                o.put("hearts", ((t.optString("name", "") + " " + t.optString("id", "")).toLowerCase()
                        .matches(".*(heart|love|rose|pyar|dil|valentine).*")) ? 1 : 0);   // love-themed -> the background-hearts layer
            }
        }
        String s = o.toString();
        // The whole state is compared as one string, so a change in on, colours, image or hearts
        // causes one apply and repeats cause none.
        if (!s.equals(bgLast)) { bgLast = s; act.setBgNative(act.roomBg.apply(s)); }
    }

    /** broadcasts the equipped frame id: on change, and again once FR_HEAL has passed. */
    private static void fr() {
        if (!RoomNet.inRoom()) { frKey = ""; return; }
        JSONObject f = StoreCtl.equipped("frame");
        String id = f != null ? f.optString("id", "") : "";
        long now = System.currentTimeMillis();
        // Example: the same id 30 s after the last send returns early. After 60 s, or with a new
        // id, the frame is sent again and the timer restarts.
        if (id.equals(frKey) && now - frAt < FR_HEAL) return;
        frKey = id; frAt = now;
        RoomSend.send("#@FR|" + RoomSend.rid() + "|" + id + "|" + SeatsData.youId(), 1, 0, false);
    }

    /** #@FR from another user: record the frame for both ids it carries and refresh the seats. */
    static void frGot(JSONObject m) {
        // substring(2) drops the two-character prefix. p[2] is the frame id, and p[1] and p[3] are
        // the two ids fr places around it.
        String[] p = m.optString("body", "").substring(2).split("\\|", -1);
        String id = p.length > 2 ? p[2] : "";
        JSONArray rs = new JSONArray();
        try {
            // Each id must be 8 to 64 letters, digits, underscores or hyphens, and must differ
            // from our own rid. Both ids get the same frame.
            for (String u : new String[]{ p.length > 1 ? p[1] : "", p.length > 3 ? p[3] : "" })
                if (u.matches("^[A-Za-z0-9_-]{8,64}$") && !u.equals(RoomSend.rid()))
                    rs.put(new JSONObject().put("id", u).put("fr", id));
        } catch (Exception ignored) { return; }
        // When neither id passes, nothing is recorded or refreshed.
        if (rs.length() == 0) return;
        FrameKit.seen(rs);
        if (act != null) act.seatsRefresh();
    }

    private static volatile String mineSig = "";
    private static volatile long mineAt = 0;
    /**
     * Records our own last entry body. For 180 s afterwards, entry ignores a message whose body
     * matches it.
     */
    static void mine(String sig) { mineSig = sig == null ? "" : sig; mineAt = System.currentTimeMillis(); }

    /** sequence id for overlay plays. */
    private static int pvN = 1_800_000;

    /** #@ENTR: plays the entry effect (rocket entry, SVGA or video). Returns true when it was
     *  played or dropped here, false when the caller should handle it (picture or nothing). */
    static boolean entry(JSONObject r) {
        // Bodies are compared after whitespace runs collapse to single spaces and the ends are
        // trimmed.
        if (mineSig.length() > 0 && System.currentTimeMillis() - mineAt < 180_000
                && same(r.optString("body", ""), mineSig)) return true;   // our own ENTR echoing back
        if (!FxCtl.entry()) return true;                                 // entry-fx switched OFF in Settings
        if (RoomLoading.shown()) return true;
        String did = r.optString("did", "");
        // Messages whose did equals our rid or device id are dropped.
        if (did.length() > 0 && (did.equals(RoomSend.rid()) || did.equals(RoomSend.did()))) return true;
        String[] p = r.optString("body", "").substring(2).split("\\|", -1);
        String id = p.length > 1 ? p[1] : "";
        if (id.length() == 0) return true;          // malformed - drop
        // A positive level means a rocket entry. It plays on the UI thread with p[2] passed along
        // and never reaches the image path.
        int lv = NRocketFly.entryLv(id);
        if (lv > 0) {
            if (act != null && act.rocketFly != null)
                act.runOnUiThread(new NRocketFly.PlayEntry(act.rocketFly, lv, p.length > 2 ? p[2] : ""));
            return true;
        }
        JSONObject it = StoreCtl.find(id);
        String img = it != null ? it.optString("img", "") : "";
        String key = it != null && it.optJSONObject("key") != null ? it.optJSONObject("key").toString() : "";
        if (img.length() == 0 && p.length > 3) img = p[3].trim();   // an id not in the store carries its own image path
        if (key.length() == 0 && p.length > 4 && p[4].trim().startsWith("{")) key = p[4].trim();
        // An unknown id triggers a store reload, but this message still plays from its own fields.
        if (it == null) StoreCtl.loadIfOld();
        if (img.length() > 0 && act != null) {
            String url = FrameKit.abs(img);
            // The extension match ignores case and allows a following query or fragment. SVGA
            // plays for 9 s, anything that is not a still image is played as video for 10 s, and
            // still images return false for the caller.
            if (url.matches("(?i).*\\.svga(\\?|#|$).*")) {
                act.giftSvgaPlay(url, ++pvN, 9000);
                return true;
            }
            if (!url.matches("(?i).*\\.(png|jpg|jpeg|webp|gif)(\\?|#|$).*")) {
                // An empty key is sent as an empty JSON object.
                act.entryVideoPlayKey(url, ++pvN, 10000, key.length() <= 0 ? "{}" : key);
                return true;
            }
        }
        return false;
    }
    private static boolean same(String a, String b) { return a.replaceAll("\\s+", " ").trim().equals(b.replaceAll("\\s+", " ").trim()); }

    /** #@CPE|lvl|myId|partnerId: the couple entry animation for the level, with both users'
     *  pictures, played over the room. */
    static boolean cpe(JSONObject r) {
        if (!FxCtl.entry()) return true;                // same fx gate as ENTR
        if (RoomLoading.shown()) return true;
        String did = r.optString("did", "");
        if (did.length() > 0 && did.equals(RoomSend.rid())) return true;
        String[] p = r.optString("body", "").substring(2).split("\\|", -1);   // p[1]=lvl p[2]=myId p[3]=partnerId
        int lv = p.length > 1 ? MedalCtl.parse(p[1], 0) : 0;
        // Levels below 1, including the parse default of 0, are dropped.
        if (lv < 1) return true;
        JSONObject data = CpCtl.data();
        JSONArray ls = data == null ? null : data.optJSONArray("levels");
        String entry = "";
        // If several level entries match, the last one wins.
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONObject o = ls.optJSONObject(i);
            if (o != null && o.optInt("lvl") == lv) entry = o.optString("entry", "");
        }
        // No animation for this level: when levels are not loaded yet, a load starts and false
        // hands the message to the caller. When levels are loaded, the message is dropped.
        if (entry.length() == 0) {
            if (data == null) CpCtl.load();            // levels not loaded yet
            return data != null;
        }
        // Only letters, digits, underscores and hyphens are kept from each id. An id left empty
        // gives an empty picture line.
        String a = p.length > 2 ? p[2].replaceAll("[^A-Za-z0-9_-]", "") : "";
        String b = p.length > 3 ? p[3].replaceAll("[^A-Za-z0-9_-]", "") : "";
        // The animation address and both picture addresses are joined with newlines into one
        // string for giftSvgaPlay.
        if (act != null) act.giftSvgaPlay(FrameKit.abs(entry) + "\n"
                + (a.length() > 0 ? CpCtl.phU(a) : "") + "\n"
                + (b.length() > 0 ? CpCtl.phU(b) : ""), ++pvN, 9000);
        return true;
    }

}
