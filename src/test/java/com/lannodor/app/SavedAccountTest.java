/*
 * The app's start with a saved account and its shell snapshot: the shell shows at once, and the
 * saved session, which the server still knows, is kept.
 */
package com.lannodor.app;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SavedAccountTest extends AppTest {
    @Test
    public void withASavedAccountTheShellShows() throws Exception {
        User u = user("Asha");
        Context c = ctx();
        c.getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE).edit()
                .putString("tok", u.token).putString("ph", u.phone).commit();
        c.getSharedPreferences("lannodor_shell", 0).edit()
                .putString("snap", new JSONObject().put("acct", true).put("tab", "Home").put("sid", u.sid).toString()).commit();
        launch();
        assertEquals(View.VISIBLE, act.shell.getVisibility());
        idle(1500);
        assertTrue(Account.loggedIn());
        assertFalse(shown(find(act.root, NLogin.class)));
        assertTrue(shown(act.shell));
    }
}
