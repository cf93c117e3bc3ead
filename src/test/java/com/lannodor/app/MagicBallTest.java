/*
 * Magic ball: a phone has sent gifts in the host's room, so 5% of their coins fill the owner's
 * bonus pool shown on the mini-orb of the room's top bar; a tap on the orb collects the pool. The
 * next tap opens the Magic Ball with the day's tasks at the first day's x5 rewards: a new follower
 * finishes "1 new follower", whose Claim pays the reward; the follower tasks' Go leads to the
 * room's people.
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagicBallTest extends FunRoom {
    /** The mini-orb: the top bar's view that opens the Magic Ball. */
    static View orb(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (shadowOf(v).getOnClickListener() instanceof NRoomTop.MbTap) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View o = orb(((ViewGroup) v).getChildAt(i));
            if (o != null) return o;
        }
        return null;
    }

    /** The progress the Magic Ball shows for the task with this id. */
    static int task(String id) throws Exception {
        JSONArray t = MbCtl.snap().getJSONArray("tasks");
        for (int i = 0; i < t.length(); i++) if (t.getJSONObject(i).getString("id").equals(id)) return t.getJSONObject(i).getInt("cur");
        return -1;
    }

    @Test
    public void theOwnerCollectsThePoolAndClaimsADailyTask() throws Exception {
        User a = user("Asha"), g = user("Gita"), h = user("Hema");
        Funds.coins(g, 2);
        launch();
        signIn(a);
        String room = RoomTest.code(http("POST", "/api/acct/me", new JSONObject().put("token", a.token), null).getJSONObject("user").getString("did"));
        http("POST", "/api/follow", new JSONObject().put("target", a.sid), h.token);
        gift(g, a.sid, "rose", 100, room, "");   // gifts sent in the room while the owner was away
        until("the own-room card", () -> shows(act.shell, "WELCOME"), 8000);
        tap(act.shell, "WELCOME");
        untilConnected();

        until("the pool on the mini-orb", () -> shows(act.roomTop, "🪙 +5K"), 8000);
        long before = coins(a);
        tap(act.roomTop, "🪙 +5K");
        until("the pool collected", () -> toasted("+5,000 coins (5% Room Bonus) collected!"), 6000);
        assertEquals(before + 5000, coins(a));

        until("the pool emptied on the orb", () -> !shows(act.roomTop, "🪙 +5K"), 6000);
        orb(act.roomTop).performClick();
        until("the Magic Ball", () -> shows(act.root, "Cumulatively obtained coin bonus") && shows(act.root, "1 new follower."), 6000);
        assertTrue(shows(act.root, "New account: all rewards x5 today!"));
        assertTrue(shows(act.root, "🪙 +150000"));
        until("the follower task finished", () -> shows(act.root, "Claim"), 6000);
        tap(act.root, "Claim");
        until("the reward claimed", () -> toasted("+1,50,000 coins claimed!") && shows(act.root, "Claimed"), 6000);
        assertEquals(before + 5000 + 150000, coins(a));

        tap(act.root, "1/10");   // "10 new followers." is under way: Go
        until("the room's people instead of the Magic Ball", () -> RoomOpen.peopleOpen() && !shows(act.root, "1 new follower."), 6000);
    }
}
