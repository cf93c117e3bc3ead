/*
 * Base of the room tests: AppTest plus a second phone in a voice room. A Phone is a user made
 * straight on the server with a device id of its own; it opens its own room or joins another as
 * the app's voice leg would (voice token, presence every second, room heartbeat), so the stand-in
 * sees it as a live member while the app runs the other side.
 */
package com.lannodor.app;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public abstract class RoomTest extends AppTest {
    private static int devs = 0;
    private final List<Phone> mine = new ArrayList<Phone>();

    @Before
    public void micAllowed() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void phonesOff() {
        for (Phone p : mine) p.quiet();
    }

    /** As AppTest's, and a failure also names the toasts shown so far. */
    @Override
    protected void until(String what, Check c, long ms) throws Exception {
        try {
            super.until(what, c, ms);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; toasts " + toasts() + "; seat " + act.mySeatNow() + ", voice " + act.voiceStatus());
        }
    }

    /** "u-" + the first 8 bytes of SHA-256(s) in hex: a room code and a presence member id. */
    static String code(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder b = new StringBuilder("u-");
        for (int i = 0; i < 8; i++) b.append(String.format("%02x", d[i] & 255));
        return b.toString();
    }

    /** A second phone: a server-made user bound to a device id of its own. */
    protected Phone phone(String name) throws Exception {
        return phone(user(name));
    }

    /** A user signed up with this phone number (e.g. an Official's, data/officials.json). */
    protected static User user(String name, String phoneNo) throws Exception {
        User u = new User();
        u.phone = phoneNo;
        u.pass = "secret" + (++phones);
        u.name = name;
        JSONObject r = http("POST", "/api/acct/signup", new JSONObject().put("phone", u.phone).put("password", u.pass).put("name", name), null);
        u.token = r.getString("token");
        u.uid = r.getJSONObject("user").optString("uid");
        u.sid = r.getJSONObject("user").optString("sid");
        return u;
    }

    /** The phone of a user made already. */
    protected Phone phone(User u) throws Exception {
        Phone p = new Phone();
        p.u = u;
        p.did = String.format("phone%011d", ++devs) + Long.toHexString(System.nanoTime());
        http("POST", "/api/acct/sid", new JSONObject().put("token", p.u.token).put("sid", p.did + "-1"), null);
        p.own = code(p.did);
        mine.add(p);
        return p;
    }

    /** Another phone in a room: posts presence every second from its own thread while in. */
    protected static final class Phone {
        User u;
        String did, own, room = "", voiceToken = "", wsUrl = "";
        boolean host;
        volatile int seat, mic;
        volatile JSONObject last = new JSONObject();
        private volatile Thread beat;

        /** Opens its own room as the owner's phone does: voice token, presence, heartbeat. */
        Phone host() throws Exception {
            host = true;
            room = "";
            JSONObject t = http("POST", "/api/token", new JSONObject().put("id", did).put("name", u.name).put("room", "").put("own", 1), u.token);
            voiceToken = t.getString("token");
            wsUrl = t.getString("wsUrl");
            http("POST", "/api/rooms/heartbeat", new JSONObject().put("id", did).put("name", u.name), u.token);
            presence();
            keep();
            return this;
        }

        /** Joins a room by code as a guest's phone: presence first, then every second. */
        Phone join(String code, String pw) throws Exception {
            host = false;
            room = code;
            JSONObject b = new JSONObject().put("id", did).put("name", u.name).put("room", code).put("own", 0);
            if (pw != null) b.put("pw", pw);
            last = http("POST", "/api/rooms/presence", b, u.token);
            keep();
            return this;
        }

        /** One presence post with the current seat and mic; the reply is kept in last. */
        JSONObject presence() throws Exception {
            JSONObject b = new JSONObject().put("id", did).put("name", u.name).put("room", room)
                    .put("own", host ? 1 : 0).put("seat", seat).put("mic", mic);
            last = http("POST", "/api/rooms/presence", b, u.token);
            return last;
        }

        private void keep() {
            if (beat != null) return;
            Thread t = new Thread(new Runnable() { public void run() {
                while (beat == Thread.currentThread()) {
                    try { presence(); if (host) http("POST", "/api/rooms/heartbeat", new JSONObject().put("id", did), u.token); }
                    catch (Throwable ignored) {}
                    sleep(1000);
                }
            } });
            t.setDaemon(true);
            beat = t;
            t.start();
        }

        void quiet() { beat = null; }

        /** The member entry with id mid in the last presence reply, or null. */
        JSONObject member(String mid) {
            JSONArray m = last.optJSONArray("members");
            for (int i = 0; m != null && i < m.length(); i++)
                if (mid.equals(m.optJSONObject(i).optString("id"))) return m.optJSONObject(i);
            return null;
        }
    }

    /** The support room 101's name on Home: the stand-in's, else the app's own default. */
    protected static String supportName() throws Exception {
        Object[] r = raw("GET", "/api/support101/info", null, null);
        String n = (Integer) r[0] == 200 ? new JSONObject((String) r[1]).optString("name", "") : "";
        return n.length() > 0 ? n : "Velmora";
    }

    /** Opens the support room 101 from its Home tile (under the stand-in's name or the app's default). */
    protected void enterSupport() throws Exception {
        String n = supportName();
        tap(act.shell, "Popular");
        until("the support room on Home", () -> shows(act.shell, n) || shows(act.shell, "Velmora"), 8000);
        tap(act.shell, shows(act.shell, n) ? n : "Velmora");
    }

    /** The app's own presence member id ("u-" + hash of the device id its voice leg uses). */
    protected static String myMemberId() throws Exception { return code(HomeData.myRid()); }

    /** Every toast shown so far, oldest first. */
    protected static List<String> toasts() throws Exception {
        List<String> out = new ArrayList<String>();
        java.lang.reflect.Field f = ShadowToast.class.getDeclaredField("text");
        f.setAccessible(true);
        for (android.widget.Toast t : shadowOf((Application) RuntimeEnvironment.getApplication()).getShownToasts()) {
            Object s = f.get(Shadow.extract(t));
            out.add(s == null ? "" : s.toString());
        }
        return out;
    }

    protected static boolean toasted(String s) throws Exception {
        for (String t : toasts()) if (t.contains(s)) return true;
        return false;
    }

    // ---------------------------------------------------------------- the room on screen

    /** Signs u in and opens the room whose Home row shows name (Popular tab). */
    protected void enterFromHome(String name) throws Exception {
        tap(act.shell, "Popular");
        until(name + "'s room on Home", () -> shows(act.shell, name), 8000);
        tap(act.shell, name);
    }

    /** Waits until the room screen is up and its voice leg has joined the socket. */
    protected void untilConnected() throws Exception {
        until("the room on screen", () -> shown(act.roomTop) && RoomState.open(), 6000);
        until("voice connected", () -> !RoomLoading.shown() && act.voiceStatus().startsWith("You can speak"), 8000);
    }

    /** The first shown view under root whose click listener is NRoomTop.Tap with this key. */
    protected static View keyed(View root, String key) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        View.OnClickListener l = shadowOf(root).getOnClickListener();
        if (l instanceof NRoomTop.Tap && key.equals(((NRoomTop.Tap) l).key)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = keyed(((ViewGroup) root).getChildAt(i), key);
                if (v != null) return v;
            }
        return null;
    }

    /** Clicks the shown control with this tap key (e.g. "exit", "bar:mic") under root; the room's
     *  taps drop a repeat of the same key within 320 ms of uptime, so that much passes first. */
    protected void press(View root, String key) {
        View v = keyed(root, key);
        assertTrue("no control \"" + key + "\" on screen", v != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        v.performClick();
        idle(400);
    }

    /** The seat cell whose label is exactly label ("No.3", "Owner", a name). */
    protected View seat(String label) {
        for (TextView t : texts(act.roomSeats, label)) {
            if (!label.equals(t.getText().toString())) continue;
            View v = t;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) return v;
        }
        return null;
    }

    /** The icon a seat cell shows ("lock", "mic"), "" for a person's avatar, null without such a cell. */
    protected String seatIcon(String label) throws Exception {
        View c = seat(label);
        if (c == null) return null;
        NIcon i = find(c, NIcon.class);
        if (i == null || !i.isShown()) return "";
        java.lang.reflect.Field f = NIcon.class.getDeclaredField("name");
        f.setAccessible(true);
        return (String) f.get(i);
    }

    /** The colour an NIcon is painted with. */
    protected static int color(NIcon i) throws Exception {
        java.lang.reflect.Field f = NIcon.class.getDeclaredField("color");
        f.setAccessible(true);
        return (Integer) f.get(i);
    }

    /** The lock badge on the room header's avatar is showing. */
    protected boolean headerLocked() throws Exception {
        java.lang.reflect.Field f = NRoomTop.class.getDeclaredField("lockB");
        f.setAccessible(true);
        return shown((View) f.get(act.roomTop));
    }

    /** A finger's tap on v (down and up at its centre). */
    protected void touch(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** A finger's tap at window point (x, y), dispatched through the window as the screen would;
     *  the room's repeat guard (320 ms) passes first. */
    protected void finger(float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        long t = android.os.SystemClock.uptimeMillis();
        View w = act.getWindow().getDecorView();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    /** A finger's tap through the window on the middle of v. */
    protected void finger(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        finger(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A GET as u with u's game token (the flag-1 calls: rs/joined, rs/profile). */
    protected static JSONObject game(User u, String path) throws Exception {
        Object[] r = raw("GET", path, null, u.token, game(u));
        assertTrue(path + " -> " + r[0], (Integer) r[0] == 200);
        return new JSONObject((String) r[1]);
    }
}
