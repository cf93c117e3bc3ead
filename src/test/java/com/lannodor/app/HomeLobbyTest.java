/*
 * Browse the room lobby: signed in, Home shows my own-room card and the people I follow who
 * are live; Popular shows the support room first, then the rooms other people opened on the server
 * with their names and member counts; a room opened later shows after a pull to refresh.
 */
package com.lannodor.app;

import android.widget.ScrollView;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeLobbyTest extends HomeBase {
    @Test
    public void theLobbyShowsTheRoomsPeopleOpened() throws Exception {
        User bina = person("Bina", "devBina0001");
        openRoom(bina, "devBina0001", "Bina's Den");
        User guest = person("Guest", "devGuest0001");
        enter(guest, "devGuest0001", code(bina));
        User chandra = person("Chandra", "devChandra01");
        openRoom(chandra, "devChandra01", "Chandra's Corner");
        online(bina);
        User asha = person("Asha", "devAsha00001");
        follow(asha, bina);

        signInApp(asha);
        NHome home = home();
        until("own-room card and live follow", () -> shows(home, "Asha") && shows(home, "In: Bina's Den"), 10000);
        assertTrue(shows(home, "On Live Follows"));

        tap(home, "Popular");
        until("rooms", () -> shows(home, "Bina's Den") && shows(home, "Chandra's Corner"), 10000);
        until("support room name", () -> shows(home, "Lannodor Support Room"), 10000);
        assertTrue(shows(home, "OFFICIAL 101"));
        assertTrue(shows(around(home, "Bina's Den", 2), " 2"));
        assertTrue(shows(around(home, "Chandra's Corner", 2), " 1"));
        assertTrue(shows(home, "Ranking") && shows(home, "Club") && shows(home, "CP"));

        User dev = person("Dev", "devDev000001");
        openRoom(dev, "devDev000001", "Dev's Lounge");
        idle(2500);
        assertFalse(shows(home, "Dev's Lounge"));
        drag(find(home, ScrollView.class), 400);
        assertTrue(shows(home, "Refreshing"));
        until("the new room after a pull", () -> shows(home, "Dev's Lounge"), 10000);
    }
}
