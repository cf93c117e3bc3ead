/*
 * Base of the gift, gift-effect and event tests: RoomTest plus what these jobs share: entering a
 * room hosted by another phone, the gift sheet from the room bar, a user's wallet on the stand-in,
 * and another phone's gift as it sends one (the send, then its chat line and signals).
 *
 * The gift banners and stage effects redraw on every frame for as long as they show. Robolectric's
 * default choreographer runs each frame at once and moves the clock on by itself, so such a view
 * would keep the main looper from ever going idle; the tests here pause it, and frames then come
 * every frame delay of looper time as idle() and until() move it on.
 */
package com.lannodor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import server.TestSide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public abstract class GiftBase extends RoomTest {
    @Before
    public void framesOnTheLooper() {
        ShadowChoreographer.setPaused(true);
    }

    /** Signs u in and opens the room h hosts from Home, as a guest. */
    protected void joinAs(User u, Phone h) throws Exception {
        launch();
        signIn(u);
        enterFromHome(h.u.name);
        untilConnected();
    }

    /** Signs u in and opens u's own room from the Home card, as its host. */
    protected void hostMyRoom(User u) throws Exception {
        launch();
        signIn(u);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
    }

    /** The bar's gift button opens the gift sheet with its catalogue and balance. */
    protected void openGifts() throws Exception {
        press(act.roomBar, "bar:gift");
        until("the gift sheet", () -> shows(act.roomSheets, "Send") && shows(act.roomSheets, "Recharge>")
                && !shows(act.roomSheets, "\u2026"), 6000);
    }

    /** Taps the quantity picker of the open sheet and the row for q in its popup. */
    protected void quantity(int q) {
        tap(act.roomSheets, "\u25B4");
        idle(200);
        PopupWindow pw = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the quantity popup", pw != null && pw.isShowing());
        View col = pw.getContentView();
        exact(col, "\u00D7" + q).performClick();
        idle(200);
    }

    /** The first shown TextView under v whose whole text is s, or null. */
    protected static android.widget.TextView exact(View v, String s) {
        for (android.widget.TextView t : texts(v, s)) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    /** Taps the Gift Star maker's "Choose video" and answers the video picker it starts with a
     *  file of these bytes. */
    protected void pickVideo(String file, byte[] bytes) {
        tap(act.root, "Choose video");
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertTrue("the video picker", pick != null && Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction())
                && "video/*".equals(pick.intent.getType()));
        Uri vid = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMovies%2F" + file);
        shadowOf(act.getContentResolver()).registerInputStream(vid, new ByteArrayInputStream(bytes));
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(vid));
        idle(500);
    }

    /** The first EditText under v whose hint is hint, shown or not. */
    protected static EditText field(View v, String hint) {
        if (v instanceof EditText && ((EditText) v).getHint() != null && hint.equals(((EditText) v).getHint().toString()))
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }

    /** u's wallet on the stand-in: {diamonds (coins), gems, xp, free}. */
    protected static JSONObject wallet(User u) throws Exception {
        return http("GET", "/api/wallet?id=" + u.sid, null, u.token);
    }

    /** The newest stored line of room whose body starts with s, or null. */
    protected static JSONObject line(String room, String s) throws Exception {
        org.json.JSONArray a = http("GET", "/api/comments?room=" + room + "&after=0", null, null).getJSONArray("comments");
        for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i).optString("body").startsWith(s)) return a.getJSONObject(i);
        return null;
    }

    /** A chat line or signal p's phone posts into room. */
    protected static JSONObject say(Phone p, String room, String body) throws Exception {
        return http("POST", "/api/comments", new JSONObject().put("room", room).put("id", p.did).put("name", p.u.name)
                .put("body", body), p.u.token);
    }

    /** u recharges enough to unlock the Gift Star (200,000,000 coins in all) and has one made and
     *  approved with this title; returns its key, which is also its id in the gift catalogue. */
    protected static String star(User u, String title) throws Exception {
        for (int i = 0; i < 4; i++) Funds.coins(u, 5);
        String video = "data:video/mp4;base64," + android.util.Base64.encodeToString(("video of " + title).getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        String key = http("POST", "/api/gstar/create", new JSONObject().put("name", u.name).put("title", title)
                .put("video", video).put("framed", 1), u.token).getString("key");
        TestSide.approve(server, key);
        return key;
    }

    /** p sends qty of gift to u in room as its phone does: the send, then the gift line. */
    protected static JSONObject give(Phone p, String room, String gift, String giftName, int qty, User to) throws Exception {
        JSONObject r = http("POST", "/api/gifts/send", new JSONObject().put("id", p.did).put("gift", gift).put("qty", qty)
                .put("name", p.u.name).put("room", room).put("to", to.uid).put("to_name", to.name), p.u.token);
        say(p, room, "\uD83C\uDF81 sent " + giftName + " to " + to.name + " \u00D7 " + qty + " |g=" + gift);
        return r;
    }
}
