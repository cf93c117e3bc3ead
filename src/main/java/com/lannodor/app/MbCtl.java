/*
 * Tracks the room owner's daily bonus tasks, mirrors the server's pool, total, multiplier and
 * claimed list, and sends hello, claim and collect requests. init stores the activity and
 * preferences and starts a main-thread tick every 10 seconds. tick, onGift, prog and the follower
 * callback each load today's per-account state, raise counters in its "cur" map and save it under
 * the class lock, then push a new snapshot to the dialog while it is shown. Server replies pass
 * through Got, which refreshes the mirror through take, clears busy, shows a toast and pushes
 * again.
 */
package com.lannodor.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room bonus task engine: daily task progress, the room bonus pool and the
 * claim/collect requests to the server.
 *
 * Per-day progress resets at 00:00 IST; total and pool carry over into a new day.
 */
final class MbCtl {
    private MbCtl() {}

    /**
     * Used for toasts, sharing and UI posts; null until init, and every use checks for that.
     */
    private static MainActivity act;

    static void init(MainActivity a) {
        act = a;
        // If the preferences cannot be opened, sp stays null: load then starts fresh every time,
        // save writes nothing and d1 returns the current time.
        try { sp = a.getApplicationContext().getSharedPreferences("lannodor_mb", 0); }
        catch (Exception e) { sp = null; }
        // Tick reposts itself after each run, so each call to init starts another tick chain.
        H.postDelayed(TICK, EVERY);
    }
    /** Test hook: injects the SharedPreferences without an Android Context. */
    static void initForTest(SharedPreferences p) { sp = p; }

    static boolean shown()  { return shown; }
    /**
     * A positive nowForTest pins the day key and the first-seen time; hello, poolTxt and tick read
     * System.currentTimeMillis directly and ignore it.
     */
    static long    now()    { return nowForTest > 0 ? nowForTest : System.currentTimeMillis(); }
    static final long DAY = 86400000L;
    /**
     * 5 h 30 min in ms: 5.5 × 3,600,000 = 19,800,000.
     */
    static final long IST = 19800000L;
    /** Test hook: fixed clock in ms; 0 uses the system clock. */
    static long nowForTest = 0L;

    /**
     * push does nothing while this is false.
     */
    private static volatile boolean shown = false;
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final Tick TICK = new Tick();
    /**
     * tick adds a fixed 10 seconds per run to the mic counters, so those counters match real time
     * only while this stays 10,000 ms.
     */
    static final long EVERY = 10000L;

    /** Signed-in account id, or "0" when there is none. */
    private static String sid() { String s = Api.sid(); return (s == null || s.length() == 0) ? "0" : s; }

    /** The day key in India Standard Time (UTC+5:30). */
    static String today() { return day(now()); }

    /** The IST day key of the instant t. */
    static String day(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Shifting the instant by IST and formatting it in UTC gives the IST calendar date
        // whatever the device zone is; for example, 18:45 UTC is 00:15 IST, so the key already
        // names the next day.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t + IST));
    }

    // ---- first-seen time per account, stored on first call ----
    private static SharedPreferences sp;
    /**
     * Keyed "d1_" plus the account id; the first call stores the current time and later calls
     * return that stored value.
     */
    private static long d1() {
        if (sp == null) return now();
        String k = "d1_" + sid();
        long ts = sp.getLong(k, 0);
        if (ts <= 0) { ts = now(); sp.edit().putLong(k, ts).apply(); }
        return ts;
    }
    /**
     * True only after a server reply has been taken and that reply set day1.
     */
    static boolean day1() { return sKnown && sDay1; }

    // ---- server state mirror (pool/total/mul/day1/claimed) ----
    private static volatile long sPool = 0, sTotal = 0;
    private static volatile int sMul = 1;
    private static volatile boolean sDay1 = false;
    private static volatile boolean sKnown = false;
    private static volatile String sDay = "";
    /**
     * Task ids the server reports as claimed; it is rebuilt in take and read in claimedNow, always
     * under its own lock.
     */
    private static final HashSet<String> SCL = new HashSet<String>();
    private static void take(JSONObject j) {
        // Replies without "mul" are ignored, so only full state replies replace the mirror; in
        // such a reply a missing pool or total reads as 0.
        if (j == null || !j.has("mul")) return;
        sPool = j.optLong("pool", 0); sTotal = j.optLong("total", 0);
        // The multiplier is floored at 1, so a reward is never scaled to zero or below.
        sMul = Math.max(1, j.optInt("mul", 1)); sDay1 = j.optBoolean("day1", false);
        sDay = j.optString("day", ""); sKnown = true;
        synchronized (SCL) {
            // The set is replaced rather than merged, so a task missing from the reply counts as
            // unclaimed.
            SCL.clear();
            JSONArray c = j.optJSONArray("claimed");
            for (int i = 0; c != null && i < c.length(); i++) SCL.add(c.optString(i));
        }
        if (j.opt("diamonds") instanceof Number) {      // the response may carry the wallet balance
            try { WalletData.accept(new JSONObject().put("diamonds", j.optLong("diamonds"))); } catch (Exception ig) {}
            GiftCtl.setBal(j.optLong("diamonds"));
        }
    }

    /** Registers this room with the server and refreshes follower progress. */
    static void hello() {
        String id = Api.sid(), did = HomeData.myRid();
        // Without both a signed-in id and a room id nothing is sent and helloAt keeps its old
        // value, so tick and poolTxt try again on their next call.
        if (id == null || id.length() == 0 || did.length() == 0) return;
        helloAt = System.currentTimeMillis();     // stamped so the 30s re-register checks wait
        // Got(0) only refreshes the mirror and the UI; a failed hello shows no toast.
        try { Api.post("/api/mb/hello", new JSONObject().put("id", id).put("did", did), 2, new Got(0)); } catch (Exception e) { }
        // GotFol raises the follower tasks from the counts in this reply.
        try { Api.get("/api/mb/fol?id=" + Api.enc(id), 2, new GotFol()); } catch (Exception e) { }
    }

    // ================= STATE (SharedPreferences, per account) =================
    /** Fresh day state; total and pool carry over from the previous state. */
    private static JSONObject fresh(JSONObject prev) throws Exception {
        JSONObject s = new JSONObject();
        s.put("d", today());
        s.put("total",  prev != null ? prev.optLong("total", 0) : 0);
        s.put("pool",   prev != null ? prev.optLong("pool", 0) : 0);
        // The second counters and the cur, claimed and seen maps restart empty each day.
        s.put("micSec", 0); s.put("m3Sec", 0);
        s.put("cur", new JSONObject());
        s.put("claimed", new JSONObject());
        s.put("seen", new JSONObject());
        // e5d2 counts today's entering users only after a day before with at least 5 of them
        JSONObject pc = prev == null ? null : prev.optJSONObject("cur");
        s.put("y5", pc != null && pc.optInt("e10", 0) >= max("e5d2")
                && day(now() - DAY).equals(prev.optString("d", "")));
        return s;
    }
    /** Today's state; a missing or previous-day state starts fresh. */
    static synchronized JSONObject load() {
        JSONObject s = null;
        try {
            // State is stored per account under "st_" plus the account id, or "0", so switching
            // accounts switches state.
            String raw = sp != null ? sp.getString("st_" + sid(), "") : "";
            if (raw.length() > 0) s = new JSONObject(raw);
        } catch (Exception e) { }
        try {
            // A stored day that differs from today's IST key starts a fresh day that carries only
            // total and pool; unparsable text loses those too.
            if (s == null || !today().equals(s.optString("d", ""))) return fresh(s);
            // Empty maps are added where they are missing, so callers can read cur, claimed and
            // seen without null checks.
            if (s.optJSONObject("cur") == null) s.put("cur", new JSONObject());
            if (s.optJSONObject("claimed") == null) s.put("claimed", new JSONObject());
            if (s.optJSONObject("seen") == null) s.put("seen", new JSONObject());
            return s;
        } catch (Exception e) { return new JSONObject(); }
    }
    static synchronized void save(JSONObject s) {
        // The key uses the account at save time, so a sign-in between load and save stores the
        // state under the new account.
        try { if (sp != null) sp.edit().putString("st_" + sid(), s.toString()).apply(); }
        catch (Exception e) { }
    }
    /**
     * Stores a guest's saved state and first-seen time under the current key (the signed-in
     * id, else the given guest id or "0"), each only where nothing is stored there yet.
     */
    static synchronized void migrate(String gid, String gState, long gD1) {
        if (sp == null) return;
        String g;
        // With a signed-in id, the guest id is ignored and the signed-in account's keys are used.
        if (Api.sid() != null && Api.sid().length() > 0) g = sid();
        else g = (gid != null && gid.length() > 0) ? gid : "0";
        try {
            SharedPreferences.Editor e = sp.edit();
            // Length over 2 skips an empty "{}" snapshot; a state already stored under the key is
            // never overwritten.
            if (gState != null && gState.length() > 2
                    && sp.getString("st_" + g, "").length() == 0) {
                new JSONObject(gState);          // rejects a malformed snapshot
                e.putString("st_" + g, gState);
            }
            // The first-seen time is copied only when it is positive and none is stored.
            if (gD1 > 0 && sp.getLong("d1_" + g, 0) <= 0) e.putLong("d1_" + g, gD1);
            // A parse failure throws before apply, so then neither value is written.
            e.apply();
        } catch (Exception ignore) { }
    }
    /**
     * Returns the target count from column 4 of T, or 0 for an unknown id.
     */
    static int max(String id) { for (String[] t : T) if (t[0].equals(id)) return Integer.parseInt(t[4]); return 0; }

    // ================= TRACKER =================
    // [0]id [1]icon [2]title [3]base reward [4]max
    static final String[][] T = {
        {"inv1","\uD83C\uDF99\uFE0F","Successfully invited 1 user on mic.","30000","1"},
        {"inv10","\uD83C\uDF99\uFE0F","Successfully invited 10 users on mic.","120000","10"},
        {"inv3n","\uD83D\uDE0A","Successfully invited 3 new users on mic.","120000","3"},
        {"g1","\uD83C\uDF81","Send gift once.","30000","1"},
        {"g10","\uD83C\uDF81","Send gifts for 10 times.","120000","10"},
        {"g3n","\uD83C\uDF81","Send gifts to 3 new users.","120000","3"},
        {"g5u","\uD83C\uDF81","5 users send gifts in the room.","300000","5"},
        {"g3nu","\uD83C\uDF81","3 new users send gifts in the room.","300000","3"},
        {"f1","\uD83D\uDC64","1 new follower.","30000","1"},
        {"f10","\uD83D\uDE0A","10 new followers.","120000","10"},
        {"f3n","\uD83D\uDE0A","3 new followers from new users.","120000","3"},
        {"wa","➡️","Successfully shared room link to WhatsApp.","120000","1"},
        {"fb","➡️","Successfully shared room link to Facebook.","120000","1"},
        {"e10","\uD83D\uDC64","10 users enter the room.","30000","10"},
        {"e3n","\uD83D\uDC64","3 new users enter the room.","120000","3"},
        {"e5d2","\uD83D\uDC64","More than 5 users enter your room for 2 consecutive days.","300000","5"},
        {"m3_1","\uD83C\uDF99\uFE0F","3 users on mic at the same time for 1 minute.","30000","1"},
        {"m3_10","\uD83C\uDF99\uFE0F","3 users on mic at the same time for 10 minutes.","120000","10"},
        {"m3n_5","\uD83C\uDF99\uFE0F","3 new users on mic at the same time for 5 minutes.","300000","5"},
        {"mic10","\uD83C\uDF99\uFE0F","On mic for 10 minutes","30000","10"},
        {"mic30","\uD83C\uDF99\uFE0F","On mic for 30 minutes","120000","30"},
        {"mic60","\uD83C\uDF99\uFE0F","On mic for 60 minutes","300000","60"}
    };
    /** Tasks advanced by each gift. */
    static final String[] GIFT = {"g1","g10","g3n","g5u","g3nu"};

    /**
     * Each task's reward is the base reward times the multiplier, e.g. 120000 × 2 = 240000;
     * progress is capped at max, so a counter past the target shows as complete.
     */
    static JSONObject snap() {
        JSONObject o = new JSONObject();
        try {
            JSONObject s = load(), cur = s.optJSONObject("cur"), cl = s.optJSONObject("claimed");
            boolean d1 = day1();
            int mul = sKnown ? sMul : 1;       // 1 until the server has reported its multiplier
            JSONArray arr = new JSONArray();
            for (String[] t : T) {
                int max = Integer.parseInt(t[4]);
                arr.put(new JSONObject()
                    .put("id", t[0]).put("ic", t[1]).put("title", t[2])
                    .put("reward", (long) mul * Long.parseLong(t[3]))
                    .put("cur", Math.min(max, cur.optInt(t[0], 0))).put("max", max)
                    .put("claimed", claimedNow(t[0], cl)));
            }
            // total and pool come from the server mirror, not from the local state.
            o.put("total", sTotal).put("pool", sPool).put("day1", d1).put("tasks", arr);
        } catch (Exception e) { }
        return o;
    }
    /** The server's claimed list when it is known for the current day, else the local claimed map. */
    private static boolean claimedNow(String id, JSONObject lsLocal) {
        // The server list is used only when its day equals today's IST key; after midnight the
        // local map is used until a new reply arrives.
        if (sKnown && today().equals(sDay)) {
            synchronized (SCL) { return SCL.contains(id); }
        }
        return lsLocal != null && lsLocal.optInt(id, 0) == 1;
    }

    /** Pool label such as "+1.5K"; re-registers the owner when the last hello is over 30s old. */
    static String poolTxt() {
        if (System.currentTimeMillis() - helloAt > 30000 && RoomSend.own()) hello();
        long v = sPool;
        // Examples: 1500 gives "1.5" and "+1.5K"; 2000 gives "2.0", trimmed to "+2K"; 999 gives
        // "+999"; 0 or less gives "0".
        if (v >= 1000) {
            double k = v / 1000.0;
            String s = String.format(Locale.US, "%.1f", k);
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return "+" + s + "K";
        }
        return v > 0 ? "+" + v : "0";
    }
    /** Indian-style digit grouping, e.g. 12,45,231. */
    static String fmt(long n) {
        String s = String.valueOf(n);
        if (s.length() <= 3) return s;
        String last3 = s.substring(s.length() - 3), rest = s.substring(0, s.length() - 3), out = "";
        // Peels two digits at a time from the right: 12345231 gives last3 "231" and rest "12345",
        // then ",45" leaves "123", then ",23,45" leaves "1", giving "1,23,45,231".
        while (rest.length() > 2) { out = "," + rest.substring(rest.length() - 2) + out; rest = rest.substring(0, rest.length() - 2); }
        return rest + out + "," + last3;
    }


    // ================= Claim / Collect =================
    private static volatile boolean busy = false;

    /**
     * Builds the full snapshot on the caller's thread and hands its JSON to a UI task with code
     * 70; nothing is built while the dialog is hidden.
     */
    private static void push() { if (act != null && shown) act.runOnUiThread(new UiTask(act, 70, snap().toString())); }
    private static void credit(long amt, String sound) { if (amt <= 0) return; WalletData.addLocal(amt); }
    private static void toast(final String m) { if (act != null) act.natToast(m); }

    /** Only the room owner may open; a filled pool is collected straight away. */
    static void open() {
        if (!RoomSend.own()) return;
        // With a positive pool the dialog does not open and the tap collects instead.
        if (sPool > 0) { collect(); return; }
        // push shows local state at once; hello refreshes the mirror, and Got pushes again when
        // the reply arrives.
        shown = true; hello(); push();
    }
    /** Requests the pool payout; returns the expected amount, or 0 when nothing was sent. */
    static long collect() {
        // busy is shared with claim, so at most one collect or claim is in flight until Got clears
        // it.
        if (busy || sPool <= 0) return 0;
        String id = Api.sid();
        if (id == null || id.length() == 0) return 0;
        // The return value is the mirrored pool at send time; the toast shows the server's "got"
        // instead.
        busy = true; long got = sPool;
        try { Api.post("/api/mb/collect", new JSONObject().put("id", id), 2, new Got(1)); }
        catch (Exception e) { busy = false; got = 0; }
        return got;
    }

    // ================= LIVE TASK PROGRESS =================

    /**
     * A gift in the owner's room, sent by the owner to the recipient key "to", advances the gift
     * tasks: every gift counts for g1 and g10, a recipient first gifted today for g3n, and the
     * owner, as one gifting user first seen today, for g5u and g3nu.
     */
    static void onGift(long total, String to) {
        // Each call adds at most 1 to each gift task, whatever the total.
        if (!RoomSend.own()) return;
        // The class lock serialises this load, change and save with tick, prog and GotFol, so
        // their updates do not overwrite each other.
        synchronized (MbCtl.class) {
            JSONObject s = load();
            try {
                JSONObject cur = s.optJSONObject("cur"), seen = s.optJSONObject("seen");
                // the seen map's "g>" keys hold today's recipients and "g<" the owner as a sender
                boolean newTo = seen.optInt("g>" + to, 0) != 1, newMe = seen.optInt("g<", 0) != 1;
                seen.put("g>" + to, 1).put("g<", 1);
                for (String g : GIFT)
                    if (g.equals("g3n") ? newTo : g.endsWith("u") ? newMe : true) cur.put(g, cur.optInt(g, 0) + 1);
            } catch (Exception e) { return; }
            save(s);
        }
        top(); push();
    }

    /** Adds n (at least 1) to a task's progress. */
    static void prog(String id, int n) {
        synchronized (MbCtl.class) {
            JSONObject s = load();
            try {
                JSONObject cur = s.optJSONObject("cur");
                // n of 0 or less counts as 1; progress is not capped here, and snap caps it only
                // for display.
                cur.put(id, cur.optInt(id, 0) + (n > 0 ? n : 1));
            } catch (Exception e) { return; }
            save(s);
        }
        push();
    }

    /** A share counts for WhatsApp first, then Facebook. */
    static void shareOne() {
        JSONObject cur = load().optJSONObject("cur");
        if (cur == null) return;
        // Each call advances at most one share task; once both are at 1, further shares add
        // nothing.
        if (cur.optInt("wa", 0) < 1) prog("wa", 1);
        else if (cur.optInt("fb", 0) < 1) prog("fb", 1);
    }
    /** Invite text with the room link. */
    static String shareText() {
        String rid = HomeData.myRid(), rname = RoomMeta.myName(), host = HomeData.myId();
        // The room parameter is added only when a room id exists; the id is encoded with Api.enc.
        String link = InvCtl.link(host) + (rid.length() > 0 ? "&room=" + Api.enc(rid) : "");
        return "Join my room" + (rname.length() > 0 ? " \u201c" + rname + "\u201d" : "") + " on Voxhaven!"
            + (rid.length() > 0 ? " Room ID: " + rid : "") + " — Tap to join / download: " + link;
    }
    static void close() { shown = false; }

    /** All dialog actions route here. */
    static void act(String a, String arg) {
        if (a.equals("close"))        { shown = false; return; }
        if (a.equals("collect"))      { collect(); return; }
        if (a.equals("claim"))        { claim(arg); return; }
        // go takes the user to where a task can be done.
        if (a.equals("go")) {
            // share tasks open the share sheet and keep the dialog up
            if (arg.equals("wa") || arg.equals("fb")) {
                // The target app is chosen by package name, and the task gains 1 as soon as the
                // sheet is requested.
                if (act != null) act.shareText(shareText(), arg.equals("wa") ? "com.whatsapp" : "com.facebook.katana");
                prog(arg, 1);
                return;
            }
            shown = false;
            // Uses the same UI code 70 as snapshots, but with a close payload.
            if (act != null) act.runOnUiThread(new UiTask(act, 70, "{\"close\":1}")); // close the dialog
            // Prefix routing: g… ids open the gift panel, f… ids post UI code 357, inv… ids open
            // the share sheet, and other ids (e…, m…, mic…) only close the dialog; "fb" never
            // reaches the f branch because the share branch above returns first.
            if (arg.startsWith("g"))        { GiftCtl.open(); }                 // gift tasks → gift panel
            else if (arg.startsWith("f")) { if (act != null) act.runOnUiThread(new UiTask(act, 357, "")); }  // follower tasks
            else if (arg.startsWith("inv")) {                                    // invite tasks → share sheet
                if (act != null) act.shareText(shareText(), "");
                // An invite task gains 1 as soon as the sheet is requested.
                MbCtl.prog(arg, 1);
            }
        }
    }
    /** Claims one finished task from the server. */
    static void claim(String id) {
        if (busy) return;
        int curVal;
        synchronized (MbCtl.class) {
            JSONObject s = load(); String[] t = null;
            // A linear search in which the last matching row wins; an unknown id leaves t null.
            for (String[] tt : T) if (tt[0].equals(id)) t = tt;
            JSONObject cur = s.optJSONObject("cur"), cl = s.optJSONObject("claimed");
            // Unknown, already claimed or unfinished tasks are refused; for example, g10 at 9 of
            // 10 is refused, while 10 or more is sent.
            if (t == null || cur == null || claimedNow(id, cl) || cur.optInt(id, 0) < Integer.parseInt(t[4])) return;
            // The raw counter, uncapped, goes into the request.
            curVal = cur.optInt(id, 0);
        }
        // The lock has already been released, so the network call runs without holding it.
        String did = Api.sid();
        if (did == null || did.length() == 0) return;   // no claim without a signed-in id
        busy = true;
        try { Api.post("/api/mb/claim", new JSONObject().put("id", did).put("task", id).put("cur", curVal), 2, new Got(2)); }
        catch (Exception e) { busy = false; }
    }

    // ================= IN-ROOM TASKS =================
    private static volatile long helloAt = 0;            // time of the last hello
    /**
     * Runs every 10s for the room owner: counts minutes on mic, users seen in the room
     * for the first time today, and minutes with at least 3 users seated.
     */
    static void tick() {
        // Counters grow only while an activity exists, the room is open and the user owns it.
        if (act == null || !RoomState.open() || !RoomSend.own()) return;
        if (System.currentTimeMillis() - helloAt > 30000) hello();
        boolean changed = false;
        synchronized (MbCtl.class) {
            JSONObject s = load();
            try {
                JSONObject cur = s.optJSONObject("cur"), seen = s.optJSONObject("seen");
                int mySeat = SeatCtl.mySeat();
                // Mic time counts only when the user holds a seat and the activity reports the mic
                // live.
                boolean onMic = (mySeat > 0 && act.myMicNow());
                if (onMic) {
                    // Minutes are floored: 590 s gives 9, and 600 s gives 10 for all three mic
                    // tasks, so mic10 completes first and mic60 at 60 minutes.
                    s.put("micSec", s.optLong("micSec", 0) + 10);
                    long min = s.optLong("micSec", 0) / 60;
                    cur.put("mic10", min); cur.put("mic30", min); cur.put("mic60", min);
                    changed = true;
                }
                // An empty mine matches no row as the local user.
                JSONArray seats = SeatsData.snapshot(); String mine = SeatsData.youId();
                int nDistinct = 0; boolean amInRoster = false;   // seated rows; whether I am seated in the snapshot
                for (int i = 0; seats != null && i < seats.length(); i++) {
                    JSONObject seat = seats.optJSONObject(i); if (seat == null) continue;
                    // A row's user id is "uid", falling back to "id".
                    String uid = seat.optString("uid", seat.optString("id", ""));
                    boolean meRow = mine.length() > 0 && (mine.equals(seat.optString("id", "")) || mine.equals(uid));
                    // Rows with seat 0 still count as users in the room, but not as seated.
                    if (seat.optInt("seat", 0) > 0) {
                        nDistinct++;
                        if (meRow) amInRoster = true;
                    }
                    // A user first seen today adds 1 to the entry tasks (to e5d2 only after such a
                    // day before); the seen map, which resets with the day, keeps later ticks from
                    // counting them again.
                    if (!meRow && uid.length() > 0 && seen.optInt(uid, 0) != 1) {
                        seen.put(uid, 1);
                        cur.put("e10", cur.optInt("e10", 0) + 1);
                        cur.put("e3n", cur.optInt("e3n", 0) + 1);
                        if (s.optBoolean("y5")) cur.put("e5d2", cur.optInt("e5d2", 0) + 1);
                        changed = true;
                    }
                }
                // count myself when seated locally but not seated in the snapshot
                int seated = (mySeat > 0 && !amInRoster) ? nDistinct + 1 : nDistinct;
                // With 3 or more seated, 10 s are added; 6 such ticks make 60 s, which is 1 minute
                // for m3_1, m3_10 and m3n_5.
                if (seated >= 3) {
                    s.put("m3Sec", s.optLong("m3Sec", 0) + 10); changed = true;
                    long min = s.optLong("m3Sec", 0) / 60;
                    cur.put("m3_1", min); cur.put("m3_10", min); cur.put("m3n_5", min);
                }
            } catch (Exception e) { return; }
            // Saving only on change avoids a write every 10 seconds when nothing moved.
            if (changed) save(s);
        }
        if (changed) push();
    }

    private static void top() {}

    /**
     * Exceptions from tick are swallowed, so the repost always happens and the loop keeps running
     * on the main thread.
     */
    static final class Tick implements Runnable { @Override public void run() { try { tick(); } catch (Exception e) { } H.postDelayed(this, EVERY); } }
    static final class Got implements Api.Callback {
        final int kind;                 // 0 hello, 1 collect, 2 claim
        Got(int k) { kind = k; }
        @Override public void done(Api.Result r) {
            // Cleared only by claim and collect replies; a hello reply leaves it set.
            if (kind != 0) busy = false;
            // Any JSON body, even from a failed request, refreshes the mirror when it carries
            // "mul".
            if (r != null && r.json != null) take(r.json);
            if (kind != 0 && r != null) {
                // Success needs ok and a positive "got"; a zero payout shows no toast.
                if (r.ok && r.json != null && r.json.optLong("got", 0) > 0) {
                    long got = r.json.optLong("got", 0);
                    // For example, got 125000 shows "+1,25,000 coins claimed!".
                    toast("+" + fmt(got) + (kind == 1 ? " coins (5% Room Bonus) collected!" : " coins claimed!"));
                    if (act != null) {
                        if (kind == 1) {
                            act.runOnUiThread(new MainActivity.MbSound(act));        // collect sound
                            // The room message puts the room id and the amount after the "#@MBC"
                            // tag, separated by '|'.
                            RoomSend.send("#@MBC|" + RoomSend.rid() + "|" + got, 2, 0, false);   // announce the collect in the room
                        } else act.playCoinSound();
                    }
                }
                else if (r.noNet) toast("No internet. Try again.");
                else if (r.error().length() > 0) toast(r.error());
            }
            // Refreshes the room top bar on the UI thread after every reply.
            if (act != null && act.roomTop != null) act.runOnUiThread(new Reapply());
            push();
        }
    }

    /** Reapplies the room top bar on the UI thread. */
    static final class Reapply implements Runnable { @Override public void run() { try { if (act != null && act.roomTop != null) act.roomTop.reapply(); } catch (Throwable t) { } } }
    /** Follower progress from the server (f_today / f_new_today). */
    static final class GotFol implements Api.Callback {
        @Override public void done(Api.Result r) {
            if (r == null || !r.ok || r.json == null) return;
            int fT = r.json.optInt("f_today", 0), fNT = r.json.optInt("f_new_today", 0);
            // Returns without any change when both counts are zero or less.
            if (fT <= 0 && fNT <= 0) return;
            boolean changed = false;
            synchronized (MbCtl.class) {
                JSONObject s = load();
                boolean failed = false;
                try {
                    // Returning here, inside the lock, skips both save and push.
                    JSONObject cur = s.optJSONObject("cur"); if (cur == null) return;
                    // Each task takes the server count capped at its max, and only when that count
                    // is higher; f_today 4 sets f1 to 1 and f10 to 4.
                    if (fT > cur.optInt("f1", 0))  { cur.put("f1",  Math.min(1, fT)); changed = true; }
                    if (fT > cur.optInt("f10", 0)) { cur.put("f10", Math.min(10, fT)); changed = true; }
                    if (fNT > cur.optInt("f3n", 0)){ cur.put("f3n", Math.min(3, fNT)); changed = true; }
                } catch (Exception e) { failed = true; }
                if (changed && !failed) save(s);
            }
            if (changed) push();
        }
    }
}
