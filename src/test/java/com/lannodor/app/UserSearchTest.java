/*
 * Search users: the Home search icon opens the people search; typing a name finds the user
 * on the server, Follow follows them there and the button turns to Following; a tap on the row opens
 * their profile.
 */
package com.lannodor.app;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UserSearchTest extends HomeBase {
    @Test
    public void findAndFollowAUser() throws Exception {
        User chandra = person("Chandra", "devChandra01");
        User asha = person("Asha", "devAsha00001");
        signInApp(asha);
        closeSignIn();

        click(icon(home(), "search"));
        until("search page", () -> shown(act.npage) && shows(act.npage, "Search a user by name or ID."), 10000);
        find(act.npage, EditText.class).setText("chan");
        until("result", () -> shows(act.npage, "Chandra") && shows(act.npage, "ID " + chandra.uid), 10000);
        assertTrue(shows(act.npage, "0 followers"));

        tap(act.npage, "Follow");
        until("following", () -> shows(act.npage, "Following") && shows(act.npage, "1 followers"), 10000);
        until("followed on the server", () -> http("GET", "/api/follow/list?kind=following", null, asha.token)
                .getJSONArray("users").toString().contains(chandra.sid), 10000);

        tap(act.npage, "Chandra");
        until("Chandra's profile", () -> shown(find(act.shell, NUserProf.class)) && shows(find(act.shell, NUserProf.class), "Chandra"), 10000);
    }
}
