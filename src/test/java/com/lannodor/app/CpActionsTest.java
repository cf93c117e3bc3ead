/*
 * The CP actions the CP page offers and the refusals they meet: an invitation to someone who
 * already has a CP is refused with the stand-in's reason, one to a free user is sent; a declined
 * invitation leaves the page; a ring without the coins is refused, bought with them it is owned
 * (worn only once put on) and "Using" takes it off again.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CpActionsTest extends ClubBase {
    @Test
    public void invitationsDeclinesAndRings() throws Exception {
        User a = person("Asha"), b = person("Bina"), c = person("Chen"), d = person("Dev"), e = person("Esha");
        http("POST", "/api/cp/invite", new JSONObject().put("to", d.uid), c.token);
        http("POST", "/api/cp/accept", new JSONObject().put("uid", c.uid), d.token);
        http("POST", "/api/cp/invite", new JSONObject().put("to", a.uid), e.token);
        start(a);
        tapExact(act.shell, "Me");
        tapExact(act.shell, "CP");
        NCp cp = find(act.root, NCp.class);
        until("the CP page", () -> shows(cp, "Invite your CP") && shows(cp, "Esha"), 8000);

        tapExact(cp, "Invite your CP");
        answer(c.uid);
        toastIs("Chen already has a CP");
        tapExact(cp, "Invite your CP");
        answer(b.uid);
        toastIs("CP invitation sent to Bina");
        JSONArray inv = http("GET", "/api/cp/me", null, b.token).getJSONArray("inv");
        assertEquals(1, inv.length());
        assertEquals(a.uid, inv.getJSONObject(0).getString("uid"));

        tapExact(cp, "Decline");
        toastIs("Declined");
        until("the invitation gone", () -> !shows(cp, "Esha"), 8000);
        assertEquals(0, http("GET", "/api/cp/me", null, a.token).getJSONArray("inv").length());

        tapExact(cp, "Buy");
        assertTrue(message().endsWith(" coins (30 days)?"));
        confirm();
        toastIs("Not enough coins");
        recharge(a, 2);
        tapExact(cp, "Buy");
        confirm();
        toastIs("\uD83D\uDC8D Ring bought! It shows when you have a CP");
        until("the ring owned", () -> shows(cp, "Use") && !shows(cp, "Using"), 8000);
        JSONObject me = http("GET", "/api/cp/me", null, a.token);
        assertTrue(me.getJSONObject("ring_own").has("1"));
        assertEquals(0, me.getLong("ring_on"));

        tapExact(cp, "Use");
        toastIs("\uD83D\uDC8D Ring in use");
        until("the ring on", () -> shows(cp, "Using"), 8000);
        assertEquals(1, http("GET", "/api/cp/me", null, a.token).getLong("ring_on"));
        tapExact(cp, "Using");
        toastIs("Ring removed");
        until("the ring off", () -> !shows(cp, "Using") && shows(cp, "Use"), 8000);
        assertEquals(0, http("GET", "/api/cp/me", null, a.token).getLong("ring_on"));
        assertFalse(shows(cp, "Break up"));
    }
}
