/*
 * Home leaderboards: the Ranking card opens the gift ranking built from what people sent on
 * the server, a row opens that sender's profile; the CP card opens the couples ranking (CP EXP from
 * gifts between partners), and a partner's avatar opens that partner's profile; the Club card shows
 * the family whose members gave most this week.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertTrue;

public class HomeRankTest extends HomeBase {
    @Test
    public void rankingsFromGiftsOpenProfiles() throws Exception {
        User bina = person("Bina", "devBina0001");
        User chandra = person("Chandra", "devChandra01");
        User dev = person("Dev", "devDev000001");
        User esha = person("Esha", "devEsha00001");
        game(bina, "/api/family/create", new JSONObject().put("name", "Night Owls"));
        couple(bina, chandra);
        couple(dev, esha);
        roses(bina, chandra, 2);
        roses(dev, esha, 1);
        signInApp(person("Asha", "devAsha00001"));
        peekClosed();
        NHome home = home();
        tap(home, "Popular");
        until("home cards", () -> shows(home, "Ranking") && !shows(around(home, "Club", 1), "🏰"), 10000);

        tap(home, "Ranking");
        until("weekly ranking", () -> dialog() != null && shows(dialog(), "Bina") && shows(dialog(), "Dev"), 10000);
        List<String> rows = all(dialog());
        assertTrue(rows.toString(), rows.indexOf("Bina") < rows.indexOf("Dev"));
        assertTrue(shows(around(dialog(), "Bina", 2), "2K"));
        assertTrue(shows(around(dialog(), "Dev", 2), "1K"));
        tap(dialog(), "Bina");
        until("Bina's profile", () -> shown(find(act.shell, NUserProf.class)) && shows(find(act.shell, NUserProf.class), "Bina"), 10000);
        assertTrue(dialog() == null);
        act.onBackPressed();
        until("back on Home", () -> !shown(find(act.shell, NUserProf.class)), 10000);

        tap(home, "CP");
        until("CP ranking", () -> dialog() != null && shows(dialog(), "Bina & Chandra"), 10000);
        assertTrue(shows(dialog(), "Dev & Esha"));
        assertTrue(shows(dialog(), "CP EXP 2,000"));
        click(tagged(dialog(), "u:" + chandra.uid));
        until("Chandra's profile", () -> shown(find(act.shell, NUserProf.class)) && shows(find(act.shell, NUserProf.class), "Chandra"), 10000);
    }

    /** a invites b to be a CP and b accepts, on the server. */
    private static void couple(User a, User b) throws Exception {
        http("POST", "/api/cp/invite", new JSONObject().put("to", b.uid), a.token);
        http("POST", "/api/cp/accept", new JSONObject().put("uid", a.uid), b.token);
    }
}
