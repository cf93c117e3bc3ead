/*
 * CP: another user's CP invitation shows on the CP page (Me > CP); accepting it makes the
 * two a CP, whose card shows on the CP page, on the partner's profile (opened from the card) and
 * on my own profile; breaking up, after the confirm, ends the pair on the stand-in and the page
 * offers the invite again.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CpTest extends ClubBase {
    @Test
    public void anAcceptedInvitationMakesACpUntilTheBreakUp() throws Exception {
        User a = person("Asha"), b = person("Bina");
        http("POST", "/api/cp/invite", new JSONObject().put("to", a.uid), b.token);
        start(a);
        tapExact(act.shell, "Me");
        tapExact(act.shell, "CP");
        NCp cp = find(act.root, NCp.class);
        until("the invitation", () -> shows(cp, "CP Invitations") && shows(cp, "Bina"), 8000);
        assertTrue(shows(cp, "No CP yet"));

        tapExact(cp, "Accept");
        toastIs("\uD83D\uDC95 You and Bina are a CP now!");
        until("the pair card", () -> shows(cp, "Break up"), 8000);
        assertTrue(shows(cp, "1 Days"));
        assertTrue(shows(cp, "Bina"));
        assertFalse(shows(cp, "No CP yet"));
        assertTrue(shows(cp, "Unlocked"));
        assertEquals("Asha", http("GET", "/api/cp/of?sh=" + b.uid, null, null).getJSONObject("pair").getJSONObject("b").getString("name"));

        tapExact(cp, "Bina");
        NUserProf up = find(act.root, NUserProf.class);
        until("Bina's profile with the pair", () -> shown(up) && shows(up, "CP Center") && shows(up, "Asha"), 8000);
        // The back key's way through the shell (overlays above it may still take the key first).
        act.shell.onBack();
        until("back on the CP page", () -> shown(cp) && !shown(up), 6000);
        act.shell.onBack();
        tapExact(act.shell, "View or edit your profile");
        NProfile pf = find(act.root, NProfile.class);
        until("my profile with the pair", () -> shown(pf) && shows(pf, "CP Center") && shows(pf, "Bina"), 8000);
        act.shell.onBack();

        tapExact(act.shell, "CP");
        until("the CP page", () -> shown(cp) && shows(cp, "Break up"), 6000);
        tapExact(cp, "Break up");
        assertTrue(message().contains("All CP EXP will be lost"));
        confirm();
        toastIs("CP ended");
        until("no CP again", () -> shows(cp, "No CP yet") && shows(cp, "Invite your CP"), 8000);
        assertFalse(http("GET", "/api/cp/of?sh=" + b.uid, null, null).has("pair"));
    }
}
