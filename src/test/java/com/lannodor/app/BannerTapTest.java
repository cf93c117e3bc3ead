/*
 * Banner tap: the Popular carousel shows the stand-in's banners; tapping the first one (no
 * target) opens nothing, a swipe moves to the sign-in banner whose tap opens the daily sign-in
 * card, and the next one opens the gift ranking.
 */
package com.lannodor.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BannerTapTest extends HomeBase {
    @Test
    public void aBannerTapOpensWhatItNames() throws Exception {
        signInApp(person("Asha", "devAsha00001"));
        peekClosed();
        NHome home = home();
        tap(home, "Popular");
        until("banners", () -> find(home, HorizontalScrollView.class) != null, 10000);
        HorizontalScrollView strip = find(home, HorizontalScrollView.class);

        touch(strip, 0);
        idle(800);
        assertFalse(shown(act.signin));
        assertNull(dialog());

        touch(strip, -600);
        idle(600);
        touch(strip, 0);
        until("sign-in card", () -> shown(act.signin) && shows(act.signin, "Sign in Reward"), 10000);
        SignCtl.tap("x", "");
        idle(800);

        touch(strip, -600);
        idle(600);
        touch(strip, 0);
        until("ranking", () -> dialog() != null && shows(dialog(), "Weekly"), 10000);
        assertTrue(shows(dialog(), "Ranking"));
    }

    /** A tap (dx 0) or a fast swipe of dx pixels on the carousel. */
    private static void touch(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = 400, y = 60;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0) for (int i = 1; i <= 3; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, MotionEvent.ACTION_MOVE, x + dx * i / 3, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + (dx != 0 ? 50 : 60), MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
