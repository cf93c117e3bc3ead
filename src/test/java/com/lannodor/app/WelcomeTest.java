/*
 * Welcome greetings (WelcomeCtl): a guest's own arrival is greeted in the room chat; someone
 * joining later gets a welcome line and the "entered the room" banner; someone who leaves and comes
 * back within a minute is not greeted again.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WelcomeTest extends RoomSocialBase {
    private int welcomes(String name) {
        int n = 0;
        for (android.widget.TextView t : texts(act.roomChat, name))
            if (t.getText().toString().equals(name) && shows((android.view.View) t.getParent(), "Welcome ")) n++;
        return n;
    }

    @Test
    public void arrivalsAreGreetedOnce() throws Exception {
        Phone h = phone("Hari").host();
        joinAs(user("Bina"), h);
        until("my own welcome", () -> welcomes("Bina") == 1, 5000);
        idle(1500);

        Phone g = phone("Gita").join(h.own, null);
        until("Gita welcomed in the chat", () -> welcomes("Gita") == 1, 6000);
        until("and by the banner", () -> shows(act.welcomeFx, "Gita") && shows(act.welcomeFx, " entered the room"), 3000);

        g.quiet();
        http("POST", "/api/rooms/presence", new JSONObject().put("id", g.did).put("room", h.own).put("leave", 1), g.u.token);
        until("Gita gone", () -> shows(act.roomTop, "\uD83D\uDC64 2"), 6000);
        g.join(h.own, null);
        until("Gita back", () -> shows(act.roomTop, "\uD83D\uDC64 3"), 6000);
        idle(2000);
        assertEquals(1, welcomes("Gita"));
        assertTrue(welcomes("Bina") == 1);
    }
}
