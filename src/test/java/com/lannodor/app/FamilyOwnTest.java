/*
 * A family of one's own through the family pages: a name already taken is refused and the landing
 * stays; a new name creates the family with its leader's tiles; the daily sign-in pays once and
 * then stays done; the leader edits the notice; the record lists what happened; leaving (after the
 * confirm) takes the user back to the landing and the stand-in drops the empty family.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FamilyOwnTest extends ClubBase {
    @Test
    public void createSignInNoticeRecordAndLeave() throws Exception {
        User b = person("Bina");
        fam(game(b), "POST", "/api/family/create", new JSONObject().put("name", "Lotus"));
        User a = person("Asha");
        start(a);
        tapExact(act.shell, "Popular");
        idle(300);
        tapExact(act.shell, "Club");
        NFamily f = find(act.root, NFamily.class);
        until("the family landing", () -> shows(f, "Create My Family"), 8000);

        tapExact(f, "Create My Family");
        answer("lotus");
        toastIs("This family name is taken");
        assertTrue(shows(f, "Create My Family"));
        tapExact(f, "Create My Family");
        answer("Lily Pond");
        toastIs("Family created");
        until("my new family", () -> shows(f, "Lily Pond") && shows(f, "Sign in now"), 6000);
        assertTrue(shows(f, "Approval"));
        assertTrue(shows(f, "1/1350"));

        tapExact(f, "Sign in now");
        toastIs("+5000 coins");
        until("signed in", () -> shows(f, "Signed in today \u2713"), 6000);
        assertFalse(texts(f, "Signed in today").get(0).hasOnClickListeners());
        assertEquals(5000, http("GET", "/api/wallet", null, a.token).getLong("diamonds"));
        tapExact(f, "\uD83C\uDF81");
        until("the tasks", () -> shows(f, "Family Tasks"), 6000);
        assertTrue(shows(f, "signed 1 days"));
        assertTrue(shows(f, "Done"));
        assertTrue(texts(f, "Go").isEmpty());

        tapExact(f, "\u2039");
        tapExact(f, "Edit \u270E");
        answer("Be kind");
        toastIs("Notice updated");
        until("the notice", () -> shows(f, "Be kind"), 6000);

        tapExact(f, "\u22ef");
        pick(0);
        until("the record", () -> shows(f, "Family Record"), 6000);
        assertTrue(shows(f, "Asha changed the notice"));
        assertTrue(shows(f, "Asha created the family"));

        tapExact(f, "\u2039");
        tapExact(f, "\u22ef");
        pick(3);
        confirm();
        toastIs("You left Lily Pond");
        until("the landing again", () -> shows(f, "Create My Family"), 6000);
        assertFalse(fam(game(a), "GET", "/api/family/me", null).getBoolean("has"));
        assertEquals(0, fam(game(a), "GET", "/api/family/search?q=lily", null).getJSONArray("list").length());
    }
}
