/*
 * Job 68, family: from the Home "Club" card a user without a family lands on the family ranking,
 * searches a family, asks to join it; once its leader (another phone) approves, the user's own
 * family page shows it with the member tiles, and its member list shows both.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FamilyJoinTest extends AppTest {
    @Test
    public void aJoinRequestOnceApprovedMakesTheFamilyMine() throws Exception {
        User b = user("Bina");
        String bg = GameCalls.token(b);
        GameCalls.call(bg, "POST", "/api/family/create", new JSONObject().put("name", "Bees").put("join_mode", 1));
        User a = user("Asha");
        launch();
        signIn(a);
        tap(act.shell, "Popular");
        idle(500);
        tap(act.shell, "Club");
        NFamily f = find(act.root, NFamily.class);
        until("the family landing", () -> shows(f, "Create My Family"), 5000);

        tap(f, "\uD83D\uDD0D");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText("bee");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the search answer", () -> ShadowAlertDialog.getLatestAlertDialog() != ask, 5000);
        AlertDialog found = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(found.getWindow().getDecorView(), "Bees"));
        shadowOf(found).clickOnItem(0);
        until("the Bees page", () -> shows(f, "Bees") && shows(f, "Join Family"), 5000);

        tap(f, "Join Family");
        until("the request", () -> "Request sent - wait for approval".equals(ShadowToast.getTextOfLatestToast()), 5000);
        JSONArray reqs = GameCalls.call(bg, "GET", "/api/family/me", null).getJSONArray("requests");
        assertEquals(1, reqs.length());
        assertEquals(a.uid, reqs.getJSONObject(0).getString("uid"));
        GameCalls.call(bg, "POST", "/api/family/req_act", new JSONObject().put("uid", a.uid).put("action", "approve"));

        tap(f, "\u2039");
        until("my family", () -> shows(f, "Sign in now"), 5000);
        assertTrue(shows(f, "Bees"));
        assertTrue(shows(f, "2/1350"));
        assertFalse(shows(f, "Join Family"));
        tap(f, "\uD83D\uDC65");
        until("the members", () -> shows(f, "Family Members"), 3000);
        assertTrue(shows(f, "Bina"));
        assertTrue(shows(f, "Asha"));
        assertTrue(shows(f, "Leader"));
    }
}
