/*
 * The owner's Admins popup and room menu: two guests made admins from their cards are
 * listed under Settings > Admins; removing one updates the list, the room's lists signal and the
 * stand-in's /api/rooms/st. The popup's room tools row opens the owner menu over the settings page
 * (Number of Mic, Lock, Admin, Clear comments history); clearing empties the owner's chat and tells
 * the room with "#@CLR".
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdminsMenuTest extends RoomSocialBase {
    private void makeAdmin(String name, String uid) throws Exception {
        if (act.roomSheets.getVisibility() == android.view.View.VISIBLE) { act.back(); idle(300); }
        seat(name).performClick();
        until(name + "'s card", () -> shows(act.roomSheets, "ID:" + uid), 5000);
        tap(act.roomSheets, "Make Admin");
        until(name + " an admin", () -> toasted(name + " is now an admin"), 3000);
    }

    @Test
    public void theOwnerListsRemovesAdminsAndClearsTheChat() throws Exception {
        User a = user("Asha");
        hostMyRoom(a);
        String code = RoomSend.room();
        Phone g = phone("Gita");
        g.seat = 2;
        g.join(code, null);
        Phone k = phone("Kiran");
        k.seat = 3;
        k.join(code, null);
        until("both seated", () -> seat("Gita") != null && seat("Kiran") != null, 6000);
        makeAdmin("Gita", g.u.uid);
        makeAdmin("Kiran", k.u.uid);
        act.back();
        say(g, code, "hello everyone");
        until("Gita's line", () -> shows(act.roomChat, "hello everyone"), 5000);

        press(act.roomTop, "settings");
        until("two admins on the settings sheet", () -> shown(act.roomSet) && shows(act.roomSet, "Admins"), 3000);
        tap(act.roomSet, "Admins");
        until("the Admins popup", () -> shown(act.roomDlg) && shows(act.roomDlg, "Gita") && shows(act.roomDlg, "Kiran"), 3000);

        android.view.View minus = null;
        for (android.widget.TextView t : texts(act.roomDlg, "\u2212")) {
            android.view.ViewGroup row = (android.view.ViewGroup) t.getParent();
            if (shows(row, "Kiran")) minus = t;
        }
        minus.performClick();
        idle(300);
        assertTrue(toasted("Admin removed"));
        assertFalse(shows(act.roomDlg, "Kiran"));
        assertTrue(shows(act.roomDlg, "Gita"));
        until("the stand-in keeps only Gita", () -> g.u.uid.equals(http("GET", "/api/rooms/st?room=" + code, null, null).optString("adm")), 4000);
        until("the room told", () -> ("#@ST|" + g.u.uid + "||").equals(line(code, "#@ST|").getString("body")), 3000);

        tap(act.roomDlg, "Room tools");
        until("the owner menu", () -> shows(act.roomSheets, "Clear comments history") && shows(act.roomSheets, "Number of Mic"), 3000);
        assertFalse(shown(act.roomDlg));
        assertTrue("the menu shows over the settings page",
                act.root.indexOfChild(act.roomSheets) > act.root.indexOfChild(act.roomSet));
        tap(act.roomSheets, "Clear comments history");
        idle(300);
        assertTrue(toasted("Comments cleared"));
        assertFalse(shows(act.roomChat, "hello everyone"));
        until("the room told to clear", () -> line(code, "#@CLR|") != null, 3000);
        assertEquals(1, line(code, "#@CLR|").getInt("host"));
    }
}
