/*
 * Base of the lucky-game tests: RoomTest plus the way in to a game and the hands on its stage.
 * The app, signed in with coins bought through a paid recharge, opens its own room and starts a
 * game from the room menu's Lucky Games row, as the user does. The Greedy and Teen Patti stages
 * are drawn on a canvas, so a tap is a finger's touch at the stage's own design coordinates.
 */
package com.lannodor.app;

import android.view.MotionEvent;
import android.view.View;


import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertTrue;

public abstract class GameBase extends RoomTest {
    /** The stages redraw on every animation frame while shown; frames then come as the looper's
     *  clock passes each frame time, instead of each frame asking for the next at once. */
    @Before
    public void framesByClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** A user with a filled-in profile (so no first-run wizard) and coins from recharge pack `pack`. */
    protected static User player(String name, int pack) throws Exception {
        User u = returning(name);
        if (pack > 0) Funds.coins(u, pack);
        return u;
    }

    /** A player with coins from recharge pack `pack`, signed in, in the own room on screen. */
    protected User inMyRoom(String name, int pack) throws Exception {
        User u = player(name, pack);
        launch();
        signIn(u);
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 5000);
        tap(act.shell, "WELCOME");
        untilConnected();
        return u;
    }

    /** Opens a lucky game from the room menu (bar menu, then the game's row). */
    protected void openFromMenu(String id) throws Exception {
        press(act.roomBar, "bar:packet");
        until("the room menu", () -> keyed(act.roomSheets, "pm:gm:" + id) != null, 3000);
        press(act.roomSheets, "pm:gm:" + id);
    }

    /** The user's coins on the stand-in (its wallet, with every round due already paid). */
    protected static long coins(User u) throws Exception {
        return http("GET", "/api/wallet?id=" + u.sid, null, u.token).getLong("diamonds");
    }

    /** {status, body} of a game call as u would make it from a phone: account and game token. */
    protected static Object[] play(String method, String path, JSONObject body, User u) throws Exception {
        return raw(method, path, body, u.token, game(u));
    }

    /** A finger's tap at design point (x, y) of a stage laid out at scale s from (ox, oy). */
    protected void touchAt(View v, float x, float y, float s, float ox, float oy) {
        float px = ox + x * s, py = oy + y * s;
        long t = android.os.SystemClock.uptimeMillis();
        assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0)));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, px, py, 0));
    }
}
