/*
 * Base of the app's tests: each test class runs in its own JVM (surefire reuseForks=false), so the
 * app's static state starts fresh. It starts the backend's stand-in on loopback, points the app at
 * it through the lannodor.api setting, starts MainActivity as the launcher would, and offers the
 * helpers the tests share: running the main looper while background calls land, finding views by
 * their text, and acting as a second user straight against the server (as another phone would).
 */
package com.lannodor.app;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandIn server;
    protected MainActivity act;

    @Before
    public void standIn() throws Exception {
        if (server == null) server = StandIn.start(0);
        System.setProperty(Api.BASE_PROP, server.base());
        // The notification permission the app asks for at sign-in stands granted, as once answered, so its
        // request is not among the activities the tests see started (NotifAlertTickTest takes it back).
        shadowOf((Application) ctx()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    protected Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** MainActivity, created, started and resumed as the launcher does. */
    protected MainActivity launch() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return act;
    }

    /** Runs the main looper for about ms of app time while background calls land. */
    protected void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    protected interface Check { boolean ok() throws Exception; }

    /** Runs the main looper until c holds; fails the test after ms. */
    protected void until(String what, Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (c.ok()) return;
            sleep(15);
        }
        assertTrue("timed out waiting for " + what, c.ok());
    }

    protected static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    // ---------------------------------------------------------------- views

    /** Every shown TextView under v whose text contains s. */
    protected static List<TextView> texts(View v, String s) {
        List<TextView> out = new ArrayList<TextView>();
        collect(v, s, out);
        return out;
    }

    private static void collect(View v, String s, List<TextView> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().toString().contains(s)) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s, out);
    }

    protected static boolean shows(View v, String s) { return !texts(v, s).isEmpty(); }

    /** Clicks the first shown view with text s, or its nearest clickable parent. */
    protected static void tap(View root, String s) {
        List<TextView> t = texts(root, s);
        assertTrue("no view shows \"" + s + "\"", !t.isEmpty());
        View v = t.get(0);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue("nothing clickable around \"" + s + "\"", v != null);
        v.performClick();
    }

    /** The shown ImageView under v that NImg loads from url, or null. */
    protected static ImageView image(View v, String url) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView && String.valueOf(v.getTag()).startsWith(url + "#")) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView x = image(((ViewGroup) v).getChildAt(i), url);
                if (x != null) return x;
            }
        return null;
    }

    /** The first child of type c under v, shown or not. */
    protected static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    protected static boolean shown(View v) { return v != null && v.isShown(); }

    // ---------------------------------------------------------------- the server, as another phone

    /** A user made straight on the server: token, sid (= pub), uid, name. */
    protected static final class User {
        String phone, pass, token, sid, uid, name;
    }

    protected static int phones = 0;

    /** Signs a new user up on the stand-in and binds a session id, as a second phone would. */
    protected static User user(String name) throws Exception {
        User u = new User();
        u.phone = "98" + String.format("%08d", (int) (System.nanoTime() % 100000000L) + (++phones));
        u.pass = "secret" + phones;
        u.name = name;
        JSONObject r = http("POST", "/api/acct/signup", new JSONObject().put("phone", u.phone).put("password", u.pass).put("name", name), null);
        u.token = r.getString("token");
        u.uid = r.getJSONObject("user").optString("uid");
        JSONObject s = http("POST", "/api/acct/sid", new JSONObject().put("token", u.token).put("sid", "0123456789abcdef0123456789abcdef-" + r.getJSONObject("user").optString("id")), null);
        u.sid = s.getString("sid");
        return u;
    }

    /** A user made on the stand-in whose profile already has a gender and an age (no onboarding for them). */
    protected static User returning(String name) throws Exception {
        User u = user(name);
        http("POST", "/api/acct/save", new JSONObject().put("token", u.token)
                .put("profile", new JSONObject().put("gender", "Female").put("age", "24")), null);
        return u;
    }

    /** Signs u in inside the app, as NLogin's own sign-in does, and waits for the shell. */
    protected void signIn(User u) throws Exception {
        final boolean[] done = {false};
        Account.login(u.phone, u.pass, new Account.Done() { public void done(Account.Result r) { done[0] = r.ok; } });
        until("sign-in", () -> done[0] && act.shell.getVisibility() == View.VISIBLE, 8000);
        find(act.root, NLogin.class).close();   // as NLogin does after its own sign-in
    }

    /** One request to the stand-in; token, when given, is sent as the account token. Fails on a non-2xx. */
    protected static JSONObject http(String method, String path, JSONObject body, String token) throws Exception {
        Object[] r = raw(method, path, body, token);
        int st = (Integer) r[0];
        assertTrue(method + " " + path + " -> " + st + " " + r[1], st >= 200 && st < 300);
        String t = (String) r[1];
        return t.trim().startsWith("{") ? new JSONObject(t) : new JSONObject();
    }

    /** {status, body} of one request to the stand-in. */
    protected static Object[] raw(String method, String path, JSONObject body, String token) throws Exception {
        return raw(method, path, body, token, null);
    }

    /** u's game token, which /api/game/join hands out for the flag-1 calls. */
    protected static String game(User u) throws Exception {
        return http("POST", "/api/game/join", new JSONObject(), u.token).getString("token");
    }

    /** {status, body} of one request with the account token and/or the game token (flag 1). */
    protected static Object[] raw(String method, String path, JSONObject body, String token, String game) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-Acct-Token", token);
        if (game != null) c.setRequestProperty("X-Game-Token", game);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
        }
        int st = c.getResponseCode();
        InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (in != null) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close(); }
        return new Object[]{st, bo.toString("UTF-8")};
    }
}
