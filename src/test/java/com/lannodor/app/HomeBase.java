/*
 * What the Home tests share on top of AppTest: people made straight on the stand-in with a profile
 * complete enough to skip onboarding and their own device id (so each can own a room), other phones
 * that keep their rooms open (owner presence every second, as the app's voice leg does), the app
 * signed in on the Home tab, and finders for views that carry no text (icons by name, the latest
 * dialog).
 */
package com.lannodor.app;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

abstract class HomeBase extends AppTest {
    /** {user, device id, room code or "" for the owner's own room} posting presence every second. */
    private final List<Object[]> present = new CopyOnWriteArrayList<Object[]>();
    private volatile boolean stopped = false;
    private Thread phones;

    @After
    public void stopPhones() { stopped = true; }

    /** A user with gender and age set (no onboarding) who bound device id dev. */
    protected static User person(String name, String dev) throws Exception {
        User u = user(name);
        http("POST", "/api/acct/save", new JSONObject().put("token", u.token)
                .put("profile", new JSONObject().put("gender", "female").put("age", 24)), null);
        http("POST", "/api/acct/sid", new JSONObject().put("token", u.token).put("sid", dev + "-x"), null);
        return u;
    }

    /** u opens their own room, named roomName, from device dev and keeps it open. */
    protected void openRoom(User u, String dev, String roomName) throws Exception {
        presence(u, dev, "");
        http("POST", "/api/rooms/heartbeat", new JSONObject().put("id", u.sid).put("name", roomName), u.token);
        keep(u, dev, "");
    }

    /** u (on device dev) sits in the room with this code and stays. */
    protected void enter(User u, String dev, String code) throws Exception {
        presence(u, dev, code);
        keep(u, dev, code);
    }

    /** The room code of u's own room (device dev). */
    protected static String code(User u) throws Exception {
        return http("POST", "/api/acct/me", new JSONObject().put("token", u.token), null).getJSONObject("user").getString("rk");
    }

    /** u's app says it is online (the account heartbeat). */
    protected static void online(User u) throws Exception { http("POST", "/api/me", new JSONObject(), u.token); }

    /** u becomes a member of the room with this code; rid is u's device. */
    protected static void join(User u, String code, String rid) throws Exception {
        game(u, "/api/rs/join", new JSONObject().put("room", code).put("rid", rid));
    }

    /** A flag-1 call as u's phone makes it: with the game token /api/game/join hands out. */
    protected static void game(User u, String path, JSONObject body) throws Exception {
        Object[] r = raw("POST", path, body, null, game(u));
        assertTrue(path + " -> " + r[0], (Integer) r[0] == 200);
    }

    /** who claims today's sign-in reward (coins to spend) and sends qty roses to whom. */
    protected static void roses(User who, User whom, int qty) throws Exception {
        raw("POST", "/api/signin/claim", new JSONObject(), who.token);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "rose").put("qty", qty).put("to", whom.sid), who.token);
    }

    /** The first view under v (shown or not) whose tag equals tag. */
    protected static View tagged(View v, Object tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = tagged(((ViewGroup) v).getChildAt(i), tag);
            if (r != null) return r;
        }
        return null;
    }

    protected static void follow(User who, User whom) throws Exception {
        http("POST", "/api/follow", new JSONObject().put("target", whom.sid).put("on", true), who.token);
    }

    private static void presence(User u, String dev, String code) throws Exception {
        JSONObject b = new JSONObject().put("id", dev).put("name", u.name);
        if (code.length() == 0) b.put("own", 1); else b.put("room", code);
        http("POST", "/api/rooms/presence", b, u.token);
    }

    private synchronized void keep(User u, String dev, String code) {
        present.add(new Object[]{u, dev, code});
        if (phones != null) return;
        phones = new Thread(new Runnable() { public void run() {
            while (!stopped) {
                for (Object[] p : present) {
                    try {
                        presence((User) p[0], (String) p[1], (String) p[2]);
                        if (((String) p[2]).length() == 0) http("POST", "/api/rooms/heartbeat", new JSONObject().put("id", ((User) p[0]).sid), ((User) p[0]).token);
                    } catch (Throwable ignored) {}
                }
                sleep(1000);
            }
        } }, "phones");
        phones.setDaemon(true);
        phones.start();
    }

    /** Starts the app, signs u in through the account and lands on Home (the sign-in page closes as NLogin does). */
    protected void signInApp(User u) throws Exception {
        launch();
        signIn(u);
        find(act.root, NLogin.class).close();
        idle(300);
    }

    protected NHome home() { return find(act.shell, NHome.class); }

    /** The Home sign-in reward card, when it pops up by itself, is closed as its ✕ does. */
    protected void closeSignIn() {
        if (shown(act.signin)) SignCtl.tap("x", "");
        idle(200);
    }

    /** Waits for the sign-in card's own first pop-up on Home (once a day, unclaimed) and closes it. */
    protected void peekClosed() throws Exception {
        until("the sign-in card's own pop-up", () -> shown(act.signin) && shows(act.signin, "Sign in Reward"), 12000);
        SignCtl.tap("x", "");
        idle(800);
    }

    /** The NIcon drawn as name under v (shown or not). */
    protected static View icon(View v, String name) throws Exception {
        if (v instanceof NIcon) {
            Field f = NIcon.class.getDeclaredField("name");
            f.setAccessible(true);
            if (name.equals(f.get(v))) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = icon(((ViewGroup) v).getChildAt(i), name);
            if (r != null) return r;
        }
        return null;
    }

    /** Clicks v or its nearest clickable parent. */
    protected static void click(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue("nothing clickable", v != null);
        v.performClick();
    }

    /** Clicks the first shown view whose whole text is s (or its nearest clickable parent). */
    protected static void tapLabel(View root, String s) {
        for (TextView t : texts(root, s)) if (t.getText().toString().trim().equals(s)) { click(t); return; }
        assertTrue("no view reads \"" + s + "\"", false);
    }

    /** The content of the dialog shown last, or null. */
    protected static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** The shown texts under v, in drawing order. */
    protected static List<String> all(View v) {
        List<String> out = new ArrayList<String>();
        for (TextView t : texts(v, "")) if (t.getText().length() > 0) out.add(t.getText().toString().trim());
        return out;
    }

    /** The nearest parent of the view showing s that also holds the text part. */
    protected static View around(View root, String s, int up) {
        List<TextView> t = texts(root, s);
        assertTrue("no view shows \"" + s + "\"", !t.isEmpty());
        View v = t.get(0);
        for (int i = 0; i < up && v.getParent() instanceof View; i++) v = (View) v.getParent();
        return v;
    }

    /** A finger drag of dy pixels down from the top edge of v (above any card), as a pull to refresh. */
    protected static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 100, y = 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
