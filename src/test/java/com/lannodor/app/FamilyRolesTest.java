/*
 * What each role is offered on the family pages, drawn from the stand-in's answers for a leader, a
 * co-leader, a member and an outsider of one family with a pending join request: managers get the
 * Approval tile, the notice edit and the requests; the member menu goes to the leader on everyone
 * below, to a co-leader on plain members only (removal alone), and to no plain member; an outsider
 * gets only Join Family.
 */
package com.lannodor.app;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FamilyRolesTest extends ClubBase {
    private Activity host;
    private NFamily ui;

    @Test
    public void eachRoleGetsItsOwnActions() throws Exception {
        User a = person("Asha"), b = person("Bina"), c = person("Chen"), d = person("Dev"), e = person("Esha");
        String ag = game(a), bg = game(b), cg = game(c), dg = game(d);
        String fid = fam(ag, "POST", "/api/family/create", new JSONObject().put("name", "Lotus").put("join_mode", 1))
                .getJSONObject("family").getString("id");
        for (User u : new User[]{b, c}) {
            fam(game(u), "POST", "/api/family/join", new JSONObject().put("fid", fid));
            fam(ag, "POST", "/api/family/req_act", new JSONObject().put("uid", u.uid).put("action", "approve"));
        }
        fam(ag, "POST", "/api/family/role", new JSONObject().put("uid", b.uid).put("role", 1));
        fam(game(e), "POST", "/api/family/join", new JSONObject().put("fid", fid));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new NFamily(host, null);

        JSONObject leader = fam(ag, "GET", "/api/family/me", null);
        LinearLayout home = page(leader, FamMy.P_HOME);
        assertTrue(shows(home, "Approval"));
        assertTrue(shows(home, "Edit \u270E"));
        assertFalse(shows(home, "Join Family"));
        assertEquals("Bina and Chen have menus", 2, texts(page(leader, FamMy.P_MEMBERS), "\u22ef").size());
        assertTrue(shows(page(leader, FamMy.P_APPROVAL), "Esha"));

        JSONObject co = fam(bg, "GET", "/api/family/me", null);
        home = page(co, FamMy.P_HOME);
        assertTrue(shows(home, "Approval"));
        assertTrue(shows(home, "Edit \u270E"));
        LinearLayout members = page(co, FamMy.P_MEMBERS);
        assertEquals("only Chen has a menu", 1, texts(members, "\u22ef").size());
        tapExact(members, "\u22ef");
        assertEquals("[Remove from family]", items());
        dialog().dismiss();
        assertTrue(shows(page(co, FamMy.P_APPROVAL), "Esha"));

        JSONObject member = fam(cg, "GET", "/api/family/me", null);
        home = page(member, FamMy.P_HOME);
        assertFalse(shows(home, "Approval"));
        assertTrue(shows(home, "Record"));
        assertFalse(shows(home, "Edit \u270E"));
        assertTrue(shows(home, "Sign in now"));
        assertEquals(0, texts(page(member, FamMy.P_MEMBERS), "\u22ef").size());
        LinearLayout approval = page(member, FamMy.P_APPROVAL);
        assertTrue(shows(approval, "Only the Leader / Co-Leader can see join requests."));
        assertFalse(shows(approval, "Esha"));

        JSONObject outsider = fam(dg, "GET", "/api/family/view?fid=" + fid, null);
        home = page(outsider, FamMy.P_HOME);
        assertTrue(shows(home, "Join Family"));
        assertFalse(shows(home, "Sign in now"));
        assertFalse(shows(home, "Record"));
        assertFalse(shows(home, "Approval"));
        assertEquals(0, texts(home, "\u22ef").size());
    }

    /** The FamMy page p of one answer, as NFamily draws it, laid into the host screen. */
    private LinearLayout page(JSONObject data, int p) {
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        FamMy.render(ui, host, root, data, p, 0);
        host.setContentView(root);
        return root;
    }
}
