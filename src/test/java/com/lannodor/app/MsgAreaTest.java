/*
 * Base of the Message-area tests (issue 8): AppTest plus what these tests share: finding and
 * tapping the view whose text is exactly a label, the tab badge and the chat's send button; follows,
 * messages and reports made on the server as the other phones would; the tray notification posted
 * under a tag.
 */
package com.lannodor.app;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

public abstract class MsgAreaTest extends AppTest {
    /** True when a shown TextView under root has exactly the text s. */
    protected static boolean showsExact(View root, String s) {
        for (TextView t : texts(root, s)) if (t.getText().toString().equals(s)) return true;
        return false;
    }

    /** Clicks the first shown view whose text is exactly s, or its nearest clickable parent. */
    protected static void tapExact(View root, String s) {
        TextView hit = null;
        for (TextView t : texts(root, s)) if (t.getText().toString().equals(s)) { hit = t; break; }
        assertTrue("no view shows exactly \"" + s + "\"", hit != null);
        View v = hit;
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue("nothing clickable around \"" + s + "\"", v != null);
        v.performClick();
    }

    /** The unread badge on the bottom bar's Message tab (shown or not). */
    protected TextView tabBadge() {
        for (TextView t : texts(act.shell, "Message")) {
            if (!t.getText().toString().equals("Message") || !(t.getParent() instanceof ViewGroup)) continue;
            View box = ((ViewGroup) t.getParent()).getChildAt(0);
            if (box instanceof android.widget.FrameLayout) return find(box, TextView.class);
        }
        return null;
    }

    /** The send button beside a chat's message field. */
    protected static View sendButton(EditText et) {
        ViewGroup bar = (ViewGroup) et.getParent();
        return bar.getChildAt(bar.indexOfChild(et) + 1);
    }

    /** x and y follow each other, as their phones would have done. */
    protected static void mutual(User x, User y) throws Exception {
        http("POST", "/api/follow", new JSONObject().put("target", y.sid).put("on", true), x.token);
        http("POST", "/api/follow", new JSONObject().put("target", x.sid).put("on", true), y.token);
    }

    /** y sends x a direct message from its own phone. */
    protected static long dm(User from, User to, String text) throws Exception {
        return http("POST", "/api/dm/send", new JSONObject().put("to", to.sid).put("text", text), from.token).getLong("id");
    }

    /** from reports to from its own phone, which joins the game service for the token a report needs. */
    protected static void report(User from, User to, String reason) throws Exception {
        Object[] r = raw("POST", "/api/report", new JSONObject().put("to", to.sid).put("reason", reason), from.token, game(from));
        assertTrue("report -> " + r[0], (Integer) r[0] == 200);
    }

    /** True once the service's DM poll thread sleeps between passes (its first pass is done). */
    protected static boolean pollerAsleep() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("dm-poll".equals(t.getName()) && t.isAlive() && t.getState() == Thread.State.TIMED_WAITING) return true;
        return false;
    }

    /** The tray notification posted under this tag, or null. */
    protected StatusBarNotification tray(String tag) {
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) if (tag.equals(n.getTag())) return n;
        return null;
    }
}
