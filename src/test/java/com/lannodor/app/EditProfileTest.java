/*
 * Edit profile: from my profile page the editor (NProfEdit + PmCtl) refuses an empty
 * nickname with the code's own message, saves a new nickname, bio and gender to the server, and
 * the new values show on the Me page and on my profile; a new photo picked and cropped there is
 * uploaded as my profile photo.
 */
package com.lannodor.app;

import android.graphics.Color;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditProfileTest extends SocialBase {
    @Test
    public void theEditorSavesMyNewValuesAndPhoto() throws Exception {
        User me = person("Asha");
        NMe page = meTab(me);
        tapExact(page, "Asha");
        NProfile p = find(act.shell, NProfile.class);
        until("my profile", () -> shown(p) && shows(p, "Edit profile"), 10000);
        tapExact(p, "Edit profile");
        NProfEdit ed = find(act.shell, NProfEdit.class);
        until("editor", () -> shown(ed) && find(ed, EditText.class).getText().toString().equals("Asha"), 10000);
        EditText name = find(ed, EditText.class);

        name.setText("  ");
        tapExact(ed, "Save");
        idle(200);
        assertEquals("Enter a nickname", toast());
        assertTrue(shown(ed));

        name.setText("Asha Rani");
        EditText bio = edits(ed).get(1);
        bio.setText("Tea and long walks");
        tapExact(ed, "Gender");
        tapExact(ed, "Male");
        tapExact(ed, "Save");
        until("saved on the server", () -> {
            JSONObject u = http("GET", "/api/users/" + me.sid, null, null).getJSONObject("user");
            return u.getString("name").equals("Asha Rani") && u.getString("bio").equals("Tea and long walks")
                    && u.getString("gender").equals("Male");
        }, 10000);
        assertEquals("Profile saved", toast());
        until("my profile shows the new values", () -> !shown(ed) && shows(p, "Asha Rani") && shows(p, "Tea and long walks"), 10000);

        tapExact(p, "Edit profile");
        until("editor again", () -> shown(ed) && shows(ed, "Tap to choose a photo from your phone"), 10000);
        tapExact(ed, "Tap to choose a photo from your phone");
        pickImage(400, 400, Color.GREEN);
        cropSave();
        until("photo uploaded", () -> "Photo saved".equals(toast()), 10000);
        assertEquals(200, raw("GET", "/api/profile/photo/" + me.sid + ".jpg", null, null)[0]);

        ed.onBack();
        p.onBack();
        until("Me page with the new name", () -> !shown(p) && shows(page, "Asha Rani") && shows(page, "Tea and long walks"), 10000);
    }
}
