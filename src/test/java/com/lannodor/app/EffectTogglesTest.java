/*
 * The effect switches the room honours: with entry effects on, a guest's rocket entry (#@ENT with a
 * rk_lv item) flies over the room; switched off on the settings page, the next one does not. With
 * the welcome effect switched off, a guest who enters gets the welcome line in the chat but no
 * banner.
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EffectTogglesTest extends FunRoom {
    /** Counts the times the rocket layer's entry animation comes on screen. */
    static int[] entries(final NRocketFly fly) {
        final int[] n = {0};
        final boolean[] was = {false};
        fly.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                boolean on = fly.isShown() && ((ViewGroup) fly).getChildAt(1).getVisibility() == View.VISIBLE;
                if (on && !was[0]) n[0]++;
                was[0] = on;
            }
        });
        return n;
    }

    static void say(Phone p, String body) throws Exception {
        http("POST", "/api/comments", new JSONObject().put("room", p.room).put("body", body).put("id", p.did).put("name", p.u.name), p.u.token);
    }

    @Test
    public void entryAndWelcomeEffectsFollowTheirSwitches() throws Exception {
        User a = user("Asha");
        String room = hostOwn(a);
        Phone g = phone("Gita").join(room, null);
        idle(1500);
        final int[] seen = entries(act.rocketFly);
        say(g, "#@ENT|rk_lv2|Gita");
        until("Gita's rocket entry", () -> seen[0] == 1, 6000);

        menu("effect");
        tap(act.fxPage, "Entry effects");
        tap(act.fxPage, "Welcome effect");
        press(act.fxPage, "fx:back");
        assertFalse(FxCtl.entry());
        assertFalse(FxCtl.eff());
        idle(5000);   // the first entry has flown
        say(g, "#@ENT|rk_lv2|Gita");
        final List<String> banners = EffectSettingsTest.banners(act.welcomeFx);
        phone("Hema").join(room, null);
        until("Hema's welcome line", () -> CommentsData.view().toString().contains("Hema"), 6000);
        idle(1500);
        assertEquals("no second rocket entry", 1, seen[0]);
        assertTrue("no welcome banner: " + banners, banners.isEmpty());
    }
}
