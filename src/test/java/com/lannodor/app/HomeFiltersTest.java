/*
 * The rules the Home lists rest on: rooms I joined come first in Popular and carry "Joined"; my own
 * room stays off the list while its listener count goes to my own-room card; Following lists only
 * followed people who are online or in a room; Recent shows a room I was in with its current count,
 * or as Offline once it closed.
 */
package com.lannodor.app;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeFiltersTest extends HomeBase {
    @Test
    public void joinedFirstOwnRoomApartOnlyLiveFollowsAndRecents() throws Exception {
        User bina = person("Bina", "devBina0001");
        openRoom(bina, "devBina0001", "Bina's Den");
        User chandra = person("Chandra", "devChandra01");
        openRoom(chandra, "devChandra01", "Chandra's Corner");
        User guest = person("Guest", "devGuest0001");
        enter(guest, "devGuest0001", code(chandra));
        online(bina);
        User esha = person("Esha", "devEsha00001");
        User asha = person("Asha", "devAsha00001");
        follow(asha, bina);
        follow(asha, esha);

        signInApp(asha);
        closeSignIn();
        openRoom(asha, Api.did(), "Asha's Place");
        User guest2 = person("Guest Two", "devGuest0002");
        enter(guest2, "devGuest0002", code(asha));
        join(asha, code(bina), Api.did());
        HomeData.addRecent(new JSONObject().put("id", code(chandra)).put("room", code(chandra)).put("name", "Chandra's Corner").toString());
        HomeData.addRecent(new JSONObject().put("id", "u-00000000000000aa").put("room", "u-00000000000000aa").put("name", "Old Haunt").toString());

        NHome home = home();
        tap(home, "Popular");
        until("rooms", () -> shows(home, "Bina's Den") && shows(home, "Chandra's Corner") && shows(home, "Joined"), 10000);
        List<String> order = all(home);
        assertTrue(order.toString(), order.indexOf("OFFICIAL 101") < order.indexOf("Bina's Den"));
        assertTrue(order.toString(), order.indexOf("Bina's Den") < order.indexOf("Chandra's Corner"));
        assertTrue(shows(around(home, "Bina's Den", 2), "Joined"));
        assertFalse(shows(around(home, "Chandra's Corner", 2), "Joined"));
        assertFalse(shows(home, "Asha's Place"));

        tap(home, "Mine");
        until("my room's listeners on my card", () -> shows(around(home, "WELCOME", 2), " 2"), 10000);
        until("live follow", () -> shows(home, "In: Bina's Den"), 10000);
        assertTrue(shows(home, "Bina"));
        assertFalse(shows(home, "Esha"));

        tap(home, "Recent");
        until("recent rooms", () -> shows(home, "Old Haunt"), 10000);
        assertTrue(shows(around(home, "Old Haunt", 3), "Offline"));
        assertTrue(shows(around(home, "Chandra's Corner", 3), " 2"));
        assertFalse(shows(around(home, "Chandra's Corner", 3), "Offline"));
    }
}
