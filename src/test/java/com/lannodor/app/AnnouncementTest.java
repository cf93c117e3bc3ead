/*
 * Editing the announcement: the owner's room notice shows the room welcome with a pen;
 * the pen opens the announcement box (code 62) with the current text, Save stores the new text
 * (RoomMeta, kept on the phone) and the notice under the seats shows it; reopening the box starts
 * from it.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnnouncementTest extends RoomSocialBase {
    @Test
    public void theOwnerEditsTheAnnouncement() throws Exception {
        hostMyRoom(user("Asha"));
        until("the room welcome", () -> shows(act.root, "Welcome to the room!") && shows(act.root, "\u270E"), 4000);

        tap(act.root, "\u270E");
        idle(200);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText in = find(d.getWindow().getDecorView(), EditText.class);
        assertEquals("", in.getText().toString());
        in.setText("Music night at 9");
        tap(d.getWindow().getDecorView(), "Save");
        idle(300);
        assertTrue(toasted("Announcement saved"));
        assertFalse(d.isShowing());
        assertEquals("Music night at 9", RoomMeta.ann());
        until("the new announcement under the seats", () -> shows(act.root, "Music night at 9"), 3000);
        assertFalse(shows(act.root, "Welcome to the room!"));

        tap(act.root, "\u270E");
        idle(200);
        assertEquals("Music night at 9", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }
}
