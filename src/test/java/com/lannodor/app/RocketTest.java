/*
 * Rocket: gifts sent in the host's room fill its rocket; the rocket slide of the room's
 * side carousel opens the rocket page with the fill and the level's top senders, whose king bar
 * opens Rocket king. When the gifts reach Lv.1's 1,000,000 coins the rocket launches: the room
 * flies it, and once the grab opens the host's app takes its In Room share, shown on the reward
 * card and in the page's own rewards record.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import java.util.List;

import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RocketTest extends FunRoom {
    /** One frame of v drawn, as the screen draws it (the rocket show runs on its frames). */
    static void frame(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void giftsFillAndLaunchTheRocketAndTheRoomGrabsItsShare() throws Exception {
        User a = user("Asha"), g = user("Gita");
        Funds.coins(g, 4);
        String room = hostOwn(a);
        gift(g, a.sid, "rose", 400, room, "");

        RoomViews.carSet(0);   // the carousel parked on its rocket slide, as a swipe leaves it
        idle(1500);
        touch(find(act.roomSide, NRoomSide.Car.class));
        until("the rocket page", () -> act.rocketPage.showing() && shows(act.rocketPage, "Gita"), 6000);
        assertEquals(40.0, RocketCtl.pct(), 0.01);
        assertEquals(1, RocketCtl.state().getInt("lv"));
        act.rocketPage.onTap("king");
        until("Rocket king", () -> act.rocketKing.showing() && shows(act.rocketKing, "Gita") && shows(act.rocketKing, "400.0K"), 6000);
        act.rocketKing.hide();
        act.rocketPage.onTap("close");

        long before = coins(a);
        final List<String> cards = EffectSettingsTest.banners(act.rocketFly);
        gift(g, a.sid, "rose", 600, room, "");
        TestSide.roomFunAge(server, 10000);   // the 10 s countdown to the launch has passed
        until("the room flies the launch", () -> act.rocketFly.playing(), 16000);
        TestSide.roomFunAge(server, 10000);   // and the 20 s wait for the grab
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));   // the show's 12.8 s
        until("the In Room share grabbed", () -> coins(a) > before, 10000);
        idle(500);
        frame(act.rocketFly);
        until("the room's reward card", () -> cards.toString().contains("My Reward"), 6000);
        long share = coins(a) - before;
        assertTrue("the In Room share", share > 0);
        assertTrue(cards.toString(), cards.toString().contains("x" + String.format(java.util.Locale.US, "%,d", share)));
        assertEquals(2, RocketCtl.state().getInt("lv"));

        RoomViews.carSet(0);
        idle(1500);
        touch(find(act.roomSide, NRoomSide.Car.class));
        until("the rocket page again", () -> shows(act.rocketPage, "My Rewards"), 6000);
        tap(act.rocketPage, "My Rewards");
        until("my rewards", () -> shows(act.rocketPage, "In Room reward · Lv.1"), 6000);
        assertTrue(shows(act.rocketPage, "+" + NPkKing.fmt(share)));
    }
}
