/*
 * The name gate in front of every room: a user still called "Guest" who opens a room from Home
 * is told to set a name and is taken to the profile editor; the room stays shut.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NameGateTest extends RoomTest {
    @Test
    public void aGuestNameMustBeSetFirst() throws Exception {
        phone("Hari").host();
        User b = user("Guest");
        launch();
        signIn(b);
        enterFromHome("Hari");
        idle(500);
        assertTrue(toasted("Please set your name first"));
        assertFalse(RoomState.open());
        assertFalse(act.nv.isActive());
        assertTrue(shown(act.shell));
        assertTrue("the profile editor is open", shown(find(act.shell, NProfEdit.class)));
    }
}
