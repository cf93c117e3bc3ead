/*
 * A family leader's work through the family pages: the Approval tile counts the join requests,
 * Agree takes a requester in and Reject drops the other; on the member list the leader (and no one
 * on their own row) gets the member menu, names a Co-Leader, then removes that member after the
 * confirm. The stand-in's family follows each step.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FamilyLeaderTest extends ClubBase {
    @Test
    public void theLeaderReviewsRequestsAndManagesMembers() throws Exception {
        User a = person("Asha"), b = person("Bina"), c = person("Chen");
        String ag = game(a), bg = game(b), cg = game(c);
        String fid = fam(ag, "POST", "/api/family/create", new JSONObject().put("name", "Lotus").put("join_mode", 1))
                .getJSONObject("family").getString("id");
        fam(bg, "POST", "/api/family/join", new JSONObject().put("fid", fid));
        fam(cg, "POST", "/api/family/join", new JSONObject().put("fid", fid));
        start(a);
        tapExact(act.shell, "Popular");
        idle(300);
        tapExact(act.shell, "Club");
        NFamily f = find(act.root, NFamily.class);
        until("my family", () -> shows(f, "Lotus") && shows(f, "Approval"), 8000);
        assertTrue("the Approval tile counts two requests", texts(f, "2").stream().anyMatch(t -> t.getText().toString().equals("2")));

        tapExact(f, "\u2705");
        until("the requests", () -> shows(f, "Family Approval") && shows(f, "Chen"), 6000);
        texts(f, "Agree").get(0).performClick();
        toastIs("Bina joined");
        until("Chen's request alone", () -> !shows(f, "Bina") && shows(f, "Chen"), 6000);
        tapExact(f, "Reject");
        toastIs("Request rejected");
        until("no requests", () -> shows(f, "No join requests right now."), 6000);
        assertEquals(fid, fam(bg, "GET", "/api/family/me", null).getJSONObject("family").getString("id"));
        JSONObject chen = fam(cg, "GET", "/api/family/me", null);
        assertFalse(chen.getBoolean("has"));
        assertEquals("", chen.getString("pending_fid"));

        tapExact(f, "\u2039");
        tapExact(f, "\uD83D\uDC65");
        until("the members", () -> shows(f, "2 / 1350 members"), 6000);
        assertEquals("one member menu, on Bina's row", 1, texts(f, "\u22ef").size());
        tapExact(f, "\u22ef");
        assertEquals("[Make Co-Leader][Remove from family]", items());
        pick(0);
        toastIs("Done");
        until("Bina as Co-Leader", () -> shows(f, "Co-Leader"), 6000);
        assertEquals(1, memberRole(bg));

        tapExact(f, "\u22ef");
        assertEquals("[Remove Co-Leader][Remove from family]", items());
        pick(1);
        confirm();
        toastIs("Bina was removed");
        until("Bina gone", () -> shows(f, "1 / 1350 members") && !shows(f, "Bina"), 6000);
        assertFalse(fam(bg, "GET", "/api/family/me", null).getBoolean("has"));
    }

    /** The role b holds in its family, from its own view. */
    private static int memberRole(String bg) throws Exception {
        return fam(bg, "GET", "/api/family/me", null).getJSONObject("family").getInt("my_role");
    }
}
