/*
 * Base of the room chat, person-card and owner-tool tests: RoomTest plus the helpers these jobs
 * share: opening the own room from Home, the shown field with a given hint, typing into it, the
 * room's chat lines as the stand-in stores them, a line posted by another phone, and a user's level
 * raised the way a real account raises it (paid recharges spent on gifts).
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

import server.TestSide;

import static org.junit.Assert.assertTrue;

public abstract class RoomSocialBase extends RoomTest {
    /** Signs u in and opens u's own room from the Home card, as its host. */
    protected void hostMyRoom(User u) throws Exception {
        launch();
        signIn(u);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
    }

    /** Signs u in and opens the room h hosts from Home, as a guest. */
    protected void joinAs(User u, Phone h) throws Exception {
        launch();
        signIn(u);
        enterFromHome(h.u.name);
        untilConnected();
    }

    /** The first shown EditText under v whose hint contains hint. */
    protected static EditText field(View v, String hint) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().contains(hint))
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }

    /** The first shown view of type c under v. */
    protected static <T extends View> T shownOf(View v, Class<T> c) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = shownOf(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    /** Types s into the shown field with this hint. */
    protected void type(View root, String hint, String s) {
        EditText e = field(root, hint);
        assertTrue("no field \"" + hint + "\" on screen", e != null);
        e.setText(s);
    }

    /** The room's stored chat lines, oldest first. */
    protected static JSONArray lines(String room) throws Exception {
        return http("GET", "/api/comments?room=" + room + "&after=0", null, null).getJSONArray("comments");
    }

    /** The newest stored line of the room whose body starts with s, or null. */
    protected static JSONObject line(String room, String s) throws Exception {
        JSONArray a = lines(room);
        for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i).optString("body").startsWith(s)) return a.getJSONObject(i);
        return null;
    }

    /** u recharges (the test marks the payments paid) and sends Castles (5,000,000 coins each) to
     *  another user, n in all, for that much EXP: 322 Castles reach level 20. */
    protected static void castles(User u, int n) throws Exception {
        User fan = user("Fan");
        long need = 5_000_000L * n, got = 0;
        while (got < need) {
            JSONObject c = http("POST", "/api/recharge/create", new JSONObject().put("pack", 5), u.token);
            TestSide.pay(c.getString("ref"));
            got += http("GET", "/api/recharge/status?ref=" + c.getString("ref"), null, u.token).getLong("coins");
        }
        for (int left = n; left > 0; left -= 999)
            http("POST", "/api/gifts/send", new JSONObject().put("gift", "castle").put("qty", Math.min(999, left))
                    .put("to", fan.sid).put("name", u.name), u.token);
    }

    /** A chat line or signal posted by p into room, as p's phone does. */
    protected static JSONObject say(Phone p, String room, String body) throws Exception {
        return http("POST", "/api/comments", new JSONObject().put("room", room).put("id", p.did).put("name", p.u.name)
                .put("body", body), p.u.token);
    }
}
