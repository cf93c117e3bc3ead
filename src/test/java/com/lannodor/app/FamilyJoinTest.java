/*
 * Family: from the Home "Club" card a user without a family lands on the family ranking,
 * which lists the family whose member sent a gift this week and shows the weekly rewards; the user
 * searches that family and asks to join it; the request reaches its leader (another phone), and once
 * the leader approves, the user's own family page shows the family with the member tiles, its
 * supporters board the gift, and its member list both members; a member's avatar there opens that member's profile.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FamilyJoinTest extends ClubBase {
    @Test
    public void aJoinRequestOnceApprovedMakesTheFamilyMine() throws Exception {
        User b = person("Bina");
        String bg = game(b);
        fam(bg, "POST", "/api/family/create", new JSONObject().put("name", "Bees").put("join_mode", 1));
        User a = person("Asha");
        fam(bg, "POST", "/api/family/signin", new JSONObject());
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "heart").put("to", a.sid), b.token);
        start(a);
        tapExact(act.shell, "Popular");
        idle(300);
        tapExact(act.shell, "Club");
        NFamily f = find(act.root, NFamily.class);
        until("the family ranking", () -> shows(f, "Create My Family") && shows(f, "Bees"), 8000);
        tapExact(f, "Reward");
        until("the weekly rewards", () -> shows(f, "1,000,000 coins a week: 50,000 coins shared"), 6000);
        tapExact(f, "This Week\nRanking");
        until("the ranking again", () -> shows(f, "Bees"), 6000);

        tapExact(f, "\uD83D\uDD0D");
        AlertDialog ask = dialog();
        answer("bee");
        until("the search answer", () -> dialog() != ask, 8000);
        assertTrue(items().contains("Bees"));
        pick(0);
        until("the Bees page", () -> shows(f, "Bees") && shows(f, "Join Family"), 8000);

        tapExact(f, "Join Family");
        toastIs("Request sent - wait for approval");
        JSONArray reqs = fam(bg, "GET", "/api/family/me", null).getJSONArray("requests");
        assertEquals(1, reqs.length());
        assertEquals(a.uid, reqs.getJSONObject(0).getString("uid"));
        fam(bg, "POST", "/api/family/req_act", new JSONObject().put("uid", a.uid).put("action", "approve"));

        tapExact(f, "\u2039");
        until("my family", () -> shows(f, "Sign in now"), 8000);
        assertTrue(shows(f, "Bees"));
        assertTrue(shows(f, "2/1350"));
        assertFalse(shows(f, "Join Family"));
        tapExact(f, "\uD83C\uDFC6");
        until("the supporters", () -> shows(f, "Family Support") && shows(f, "Bina"), 6000);
        assertTrue(shows(f, "5K"));
        tapExact(f, "\u2039");
        tapExact(f, "\uD83D\uDC65");
        until("the members", () -> shows(f, "Family Members"), 6000);
        assertTrue(shows(f, "Bina"));
        assertTrue(shows(f, "Asha"));
        assertTrue(shows(f, "Leader"));

        // A member's avatar opens that member's profile (family rows carry the numeric ID).
        View row = (View) texts(f, "Bina").get(0).getParent().getParent();
        ((ViewGroup) row).getChildAt(0).performClick();
        NUserProf up = find(act.root, NUserProf.class);
        until("Bina's profile", () -> shown(up) && shows(up, "Id: " + b.uid), 8000);
    }
}
