/*
 * Moderating a member from the person card as the room owner: Mute Mic, Ban Chat and Make
 * Admin change the room's lists, which reach the room as "#@ST" and the stand-in's /api/rooms/st
 * (the banned guest's chat is then refused there); Kick sends "#@KCK", records the kick on the
 * stand-in, and the guest's phone is kept out of the room.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ModerateMemberTest extends RoomSocialBase {
    private JSONObject st(String code) throws Exception { return http("GET", "/api/rooms/st?room=" + code, null, null); }

    @Test
    public void theOwnerMutesBansMakesAdminAndKicks() throws Exception {
        User a = user("Asha");
        hostMyRoom(a);
        String code = RoomSend.room();
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(code, null);
        until("Gita on seat 2", () -> seat("Gita") != null, 6000);
        seat("Gita").performClick();
        until("Gita's card", () -> shows(act.roomSheets, "ID:" + g.u.uid), 5000);

        tap(act.roomSheets, "Mute Mic");
        until("muted", () -> toasted("Gita muted") && shows(act.roomSheets, "Unmute Mic"), 3000);
        until("the stand-in's mute list", () -> st(code).optString("mute").contains(g.u.uid), 4000);
        until("the lists signal", () -> line(code, "#@ST|") != null, 3000);
        assertTrue(line(code, "#@ST|").getString("body").endsWith("|" + g.u.uid));

        tap(act.roomSheets, "Ban Chat");
        until("banned", () -> toasted("Gita cannot chat now") && shows(act.roomSheets, "Unban Chat"), 3000);
        until("the stand-in's ban list", () -> st(code).optString("ban").contains(g.u.uid), 4000);
        Object[] r = raw("POST", "/api/comments", new JSONObject().put("room", code).put("id", g.did).put("name", "Gita")
                .put("body", "let me talk"), g.u.token);
        assertEquals(403, r[0]);

        tap(act.roomSheets, "Make Admin");
        until("admin", () -> toasted("Gita is now an admin") && shows(act.roomSheets, "Remove Admin"), 3000);
        assertTrue(shows(act.roomSheets, "Admin"));
        until("the stand-in's admin list", () -> st(code).optString("adm").contains(g.u.uid), 4000);
        press(act.roomSheets, "st:sc:admin");   // Remove Admin: the same tap key, pressed past the room's repeat guard
        until("admin removed", () -> toasted("Gita is not an admin now"), 3000);

        tap(act.roomSheets, "Kick");
        until("kicked", () -> toasted("Gita was removed from the room for 3 hours"), 3000);
        until("the kick signal", () -> line(code, "#@KCK|") != null, 3000);
        assertTrue(line(code, "#@KCK|").getString("body").startsWith("#@KCK|" + g.u.uid + "|"));
        until("the stand-in's kick list", () -> http("GET", "/api/rooms/kicks?id=" + code, null, a.token)
                .getJSONArray("kicks").length() == 1, 4000);
        g.quiet();
        assertEquals(403, raw("POST", "/api/rooms/presence", new JSONObject().put("id", g.did).put("name", "Gita")
                .put("room", code), g.u.token)[0]);
        until("Gita off the seats", () -> seat("Gita") == null, 6000);
    }
}
