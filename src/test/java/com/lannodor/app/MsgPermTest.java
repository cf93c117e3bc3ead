/*
 * Who may message me: the user picks "People I follow" under Me > Settings > Messages Permission;
 * the app publishes it and the server then refuses a message from someone the user does not
 * follow. The other way round, a message to someone whose own setting refuses it is blocked in the
 * chat with the toast the code shows, and nothing is sent.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MsgPermTest extends MsgAreaTest {
    static final String ONLY_FOLLOWED = "This user only gets messages from people they follow";

    @Test
    public void mySettingIsPublishedAndTheirsBlocksMyMessage() throws Exception {
        User a = user("Asha"), b = user("Bina"), c = user("Chandra");
        http("POST", "/api/msgperm", new JSONObject().put("id", c.sid).put("p", 1), c.token);
        launch();
        signIn(a);

        tapExact(act.shell, "Me");
        until("the Settings row", () -> shows(act.shell, "Settings"), 5000);
        tapExact(act.shell, "Settings");
        until("the Settings page", () -> shows(act.npage, "Messages Permission"), 5000);
        tap(act.npage, "Messages Permission");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(1);
        until("the setting on the server", () -> http("GET", "/api/msgperm?u=" + a.sid, null, b.token).optInt("p") == 1, 5000);
        until("the page shows it", () -> shows(act.npage, "People I follow"), 3000);
        Object[] r = raw("POST", "/api/dm/send", new JSONObject().put("to", a.sid).put("text", "Hi Asha"), b.token);
        assertEquals(403, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains(ONLY_FOLLOWED));
        act.onBackPressed();

        act.shell.openUserProf(c.sid);
        NUserProf prof = find(act.shell, NUserProf.class);
        until("Chandra's profile", () -> shown(prof) && shows(prof, "Chandra") && shows(prof, "Chat"), 8000);
        tap(prof, "Chat");
        NChat chat = find(act.shell, NChat.class);
        until("the chat with Chandra", () -> shown(chat) && shows(chat, "Chandra"), 5000);
        EditText et = find(chat, EditText.class);
        et.setText("Hello Chandra");
        sendButton(et).performClick();
        until("the refusal", () -> ONLY_FOLLOWED.equals(ShadowToast.getTextOfLatestToast()), 5000);
        idle(500);
        assertFalse(shows(chat, "Hello Chandra"));
        assertEquals(0, http("GET", "/api/dm/sync?since=0", null, c.token).getJSONArray("msgs").length());
    }
}
