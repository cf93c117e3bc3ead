/*
 * The search rules: an empty query shows the prompt and sends nothing (even after a query that was
 * typed and cleared within the 250 ms debounce), a query with no match says so, and Follow on a
 * followed user unfollows.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UserSearchRulesTest extends HomeBase {
    @Test
    public void emptyQueriesSendNothingAndFollowToggles() throws Exception {
        User chandra = person("Chandra", "devChandra01");
        User asha = person("Asha", "devAsha00001");
        follow(asha, chandra);
        signInApp(asha);
        closeSignIn();
        click(icon(home(), "search"));
        EditText box = find(act.npage, EditText.class);

        box.setText("chan");
        box.setText("   ");
        idle(1200);
        assertTrue(shows(act.npage, "Search a user by name or ID."));
        assertFalse(shows(act.npage, "Chandra"));
        assertFalse(shows(act.npage, "No user found."));

        box.setText("zzqx");
        until("no match", () -> shows(act.npage, "No user found."), 10000);

        box.setText("chan");
        until("followed result", () -> shows(act.npage, "Chandra") && shows(act.npage, "Following"), 10000);
        box.setText("");
        idle(600);
        assertTrue(shows(act.npage, "Search a user by name or ID."));
        assertFalse(shows(act.npage, "Chandra"));

        box.setText("chan");
        until("followed result again", () -> shows(act.npage, "Following"), 10000);
        tap(act.npage, "Following");
        until("unfollowed", () -> shows(act.npage, "Follow") && !shows(act.npage, "Following"), 10000);
        until("unfollowed on the server", () -> !http("GET", "/api/follow/list?kind=following", null, asha.token)
                .getJSONArray("users").toString().contains(chandra.sid), 10000);
    }
}
