/*
 * The in-room inbox: in the user's live room the bar's mail button opens the inbox sheet over the
 * room, listing the system thread and a new message; its row opens the chat, and a reply sent
 * there reaches the other phone.
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomInboxTest extends MsgAreaTest {
    @Test
    public void theRoomBarMailOpensTheInboxAndItsChat() throws Exception {
        User a = user("Asha"), b = user("Bina");
        mutual(a, b);
        launch();
        signIn(a);
        RoomOpen.go("mine", null);
        until("my room", () -> RoomState.open() && shown(act.roomBar), 8000);
        long first = dm(b, a, "Are you live?");

        View mail = barButton(act.roomBar, "bar:mail");
        assertNotNull(mail);
        mail.performClick();
        NRoomInbox inbox = act.roomInbox;
        until("the inbox sheet", () -> shown(inbox) && showsExact(inbox, "Messages") && showsExact(inbox, "Lannodor"), 5000);
        until("Bina's message", () -> shows(inbox, "Bina") && shows(inbox, "Are you live?"), 8000);
        assertFalse(shown(act.shell));

        tap(inbox, "Are you live?");
        EditText et = find(inbox, EditText.class);
        until("the chat", () -> shown(et) && shows(inbox, "Are you live?") && !showsExact(inbox, "Lannodor"), 5000);
        et.setText("Yes, come in");
        tapExact(inbox, "Send");
        until("the reply in the sheet", () -> shows(inbox, "Yes, come in"), 5000);
        until("the reply on Bina's phone", () -> {
            JSONArray m = http("GET", "/api/dm/sync?since=" + first, null, b.token).getJSONArray("msgs");
            return m.length() == 1 && m.getJSONObject(0).getString("text").equals("Yes, come in");
        }, 5000);
        assertTrue(RoomState.open());
    }

    /** The room bar's button that sends this tap key. */
    static View barButton(View v, String key) {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l instanceof NRoomTop.Tap && key.equals(((NRoomTop.Tap) l).key)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = barButton(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        return null;
    }
}
