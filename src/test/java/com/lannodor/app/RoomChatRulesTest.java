/*
 * The rules room chat rests on, met by a guest: photos need level 20; a chat ban from the owner is
 * told on screen and the stand-in refuses the guest's line, which leaves the chat again; a line
 * refused as too fast (429) stays on screen as pending and lands once on a later try; the owner's
 * chat permission "Mic users & Admins" keeps an unseated guest quiet until they take a seat, and
 * "Only Admins" keeps even a seated guest quiet until the owner makes them an admin; only the
 * owner's "#@CLR" clears the chat.
 */
package com.lannodor.app;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomChatRulesTest extends RoomSocialBase {
    /** Runs what is due on the main looper for ms of real time without moving its clock. */
    private void hold(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); sleep(10); }
    }

    private void write(String s) throws Exception {
        press(act.roomBar, "bar:chat");
        type(act.root, "Say hi", s);
        tap(act.root, "Send");
    }

    private int count(String room, String body) throws Exception {
        int n = 0;
        org.json.JSONArray a = lines(room);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("body").equals(body)) n++;
        return n;
    }

    @Test
    public void banTooFastAndChatPermission() throws Exception {
        Phone h = phone("Hari").host();
        User b = user("Bina");
        joinAs(b, h);

        // photos from level 20 only
        press(act.roomBar, "bar:chat");
        ((android.view.View) shownOf(act.root, RcImg.Icon.class).getParent()).performClick();
        idle(200);
        assertTrue(toasted("You can send photos from Lv.20 (your level: Lv.1)"));
        assertNull(shadowOf(act).getNextStartedActivityForResult());

        // a chat ban: told, and the stand-in refuses the line
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("ban", b.uid), h.u.token);
        say(h, h.own, "#@ST||" + b.uid + "|");
        until("the ban told", () -> toasted("The owner stopped your chat"), 6000);
        write("am I banned");
        until("refused", () -> toasted("You are banned from chatting in this room"), 4000);
        until("the line taken out again", () -> !shows(act.roomChat, "am I banned"), 2000);
        assertNull(line(h.own, "am I banned"));
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("ban", ""), h.u.token);
        say(h, h.own, "#@ST|||");

        // too fast: five lines from Bina's other phone fill her window; the app's line waits
        press(act.roomBar, "bar:chat");
        for (int i = 1; i <= 5; i++)
            http("POST", "/api/comments", new JSONObject().put("room", h.own).put("id", HomeData.myRid()).put("name", "Bina")
                    .put("body", "quick " + i), b.token);
        type(act.root, "Say hi", "one more");
        tap(act.root, "Send");
        hold(3300);
        assertTrue("pending while it is retried", shows(act.roomChat, "one more"));
        assertNull(line(h.own, "one more"));
        idle(1500);
        until("the retried line stored", () -> line(h.own, "one more") != null, 4000);
        idle(500);
        assertEquals(1, count(h.own, "one more"));
        assertEquals(1, texts(act.roomChat, "one more").size());
        assertFalse(toasted("too fast"));

        // Mic users & Admins
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("cp", 1), h.u.token);
        until("the room's chat permission", () -> RoomPerm.cp() == 1, 8000);
        write("from the floor");
        idle(300);
        assertTrue(toasted("Only people on the mic and admins can chat in this room"));
        assertFalse(shows(act.roomChat, "from the floor"));
        seat("No.3").performClick();
        until("Bina on seat 3", () -> act.mySeatNow() == 3, 4000);
        write("from the mic");
        until("the seated guest's line", () -> shows(act.roomChat, "from the mic") && line(h.own, "from the mic") != null, 4000);

        // Only Admins
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("cp", 2), h.u.token);
        until("admins only", () -> RoomPerm.cp() == 2, 8000);
        write("still here");
        idle(300);
        assertTrue(toasted("Only admins can chat in this room"));
        assertNull(line(h.own, "still here"));
        say(h, h.own, "#@ST|" + b.uid + "||");
        until("made an admin", () -> toasted("You are now an admin"), 6000);
        write("as an admin");
        until("the admin's line", () -> line(h.own, "as an admin") != null && shows(act.roomChat, "as an admin"), 4000);

        // clearing: a guest's "#@CLR" is ignored, the owner's clears the chat on every phone
        Phone g = phone("Gita").join(h.own, null);
        say(g, h.own, "#@CLR|" + System.currentTimeMillis());
        idle(2000);
        assertTrue(shows(act.roomChat, "as an admin"));
        say(h, h.own, "#@CLR|" + System.currentTimeMillis());
        until("the chat cleared", () -> !shows(act.roomChat, "as an admin"), 5000);
    }
}
