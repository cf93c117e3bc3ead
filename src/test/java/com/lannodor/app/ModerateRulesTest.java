/*
 * The role rules of moderation (ModCtl), met by the app as an admin of another user's room: the
 * owner's lists make the app an admin; on the host's card, another admin's card and the app's own
 * card there is no moderation row and the actions are ignored; an Official cannot be moderated; on
 * a plain member's card an admin gets Mute, Kick and Ban Chat but not Make Admin or Block, a ban
 * goes out as the admin's "#@BAN" and a kick is recorded on the stand-in as the admin's.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModerateRulesTest extends RoomSocialBase {
    private void card(String name, String uid) throws Exception {
        if (act.roomSheets.getVisibility() == android.view.View.VISIBLE) { act.back(); idle(300); }
        seat(name).performClick();
        until(name + "'s card", () -> shows(act.roomSheets, "ID:" + uid) || shows(act.roomSheets, "ID:10000"), 5000);
    }

    @Test
    public void anAdminModeratesMembersOnly() throws Exception {
        Phone h = phone("Hari");
        h.seat = SeatCtl.HOST_SEAT;
        h.host();
        Phone k = phone("Kiran");
        k.seat = 3;
        k.join(h.own, null);
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(h.own, null);
        Phone o = phone(user("Olive", "1000000001"));
        o.seat = 4;
        o.join(h.own, null);
        User b = user("Bina");
        joinAs(b, h);
        until("the seats", () -> seat("Hari") != null && seat("Gita") != null && seat("Kiran") != null && seat("Olive") != null, 6000);

        String adm = b.uid + "," + k.u.uid;
        http("POST", "/api/rooms/st", new JSONObject().put("id", h.did).put("adm", adm), h.u.token);
        say(h, h.own, "#@ST|" + adm + "||");
        until("made an admin", () -> toasted("You are now an admin"), 6000);

        card("Hari", h.u.uid);
        assertFalse(shows(act.roomSheets, "Kick"));
        assertTrue(ModCtl.tap("kick"));
        card("Kiran", k.u.uid);
        assertTrue(shows(act.roomSheets, "Admin"));
        assertFalse(shows(act.roomSheets, "Kick"));
        assertTrue(ModCtl.tap("kick"));
        assertTrue(ModCtl.tap("ban"));
        card("Olive", o.u.uid);
        assertTrue(shows(act.roomSheets, "Official"));
        assertFalse(shows(act.roomSheets, "Kick"));
        ModCtl.tap("kick");
        idle(200);
        assertTrue(toasted("Cannot moderate an Official"));
        // my own card, from my welcome line in the chat
        act.back();
        idle(300);
        for (android.widget.TextView t : texts(act.roomChat, "Bina")) if (t.getText().toString().equals("Bina")) t.performClick();
        until("my own card", () -> shows(act.roomSheets, "Bina") && shows(act.roomSheets, "Profile") && !shows(act.roomSheets, "Mention"), 4000);
        assertFalse(shows(act.roomSheets, "Kick"));
        assertTrue(ModCtl.tap("kick"));
        idle(500);
        assertNull("nothing was sent for the owner, an admin, an Official or myself", line(h.own, "#@KCK"));
        assertNull(line(h.own, "#@BAN"));

        card("Gita", g.u.uid);
        assertTrue(shows(act.roomSheets, "Mute Mic"));
        assertFalse(shows(act.roomSheets, "Make Admin"));
        assertFalse(shows(act.roomSheets, "Block"));
        tap(act.roomSheets, "Ban Chat");
        until("banned", () -> toasted("Gita cannot chat now"), 3000);
        until("the admin's ban signal", () -> line(h.own, "#@BAN|") != null, 3000);
        assertEquals("#@BAN|" + g.u.uid + "|1|" + b.uid, line(h.own, "#@BAN|").getString("body"));

        tap(act.roomSheets, "Kick");
        until("kicked", () -> toasted("Gita was removed from the room for 3 hours"), 3000);
        until("the kick on the stand-in", () -> http("GET", "/api/rooms/kicks?id=" + h.own, null, h.u.token)
                .getJSONArray("kicks").length() == 1, 4000);
        JSONObject kick = http("GET", "/api/rooms/kicks?id=" + h.own, null, h.u.token).getJSONArray("kicks").getJSONObject(0);
        assertEquals("Admin", kick.getString("by_role"));
        assertEquals("Gita", kick.getString("n"));
        assertTrue(line(h.own, "#@KCK|").getString("body").endsWith("|" + b.uid));
    }
}
