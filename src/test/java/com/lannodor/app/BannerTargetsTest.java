/*
 * The banner targets NatTap follows (what a banner tap hands it): a web link goes to the browser, a
 * page key opens that page, a room reference opens the room, and an unknown key or "none" opens
 * nothing.
 */
package com.lannodor.app;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BannerTargetsTest extends HomeBase {
    @Test
    public void linksPagesRoomsAndUnknownTargets() throws Exception {
        User bina = person("Bina", "devBina0001");
        openRoom(bina, "devBina0001", "Bina's Den");
        signInApp(person("Asha", "devAsha00001"));
        peekClosed();

        NatTap.run(act.shell, "ban", "https://lannodor.example/promo");
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://lannodor.example/promo", i.getDataString());

        NatTap.run(act.shell, "ban", "nowhere");
        NatTap.run(act.shell, "ban", "none");
        idle(500);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(shown(find(act.shell, NWallet.class)));
        assertTrue(shown(find(act.shell, NHome.class)));

        NatTap.run(act.shell, "ban", "wallet");
        until("wallet page", () -> shown(find(act.shell, NWallet.class)), 10000);
        act.onBackPressed();
        idle(500);

        NatTap.run(act.shell, "ban", "room:" + code(bina));
        until("Bina's room", () -> code(bina).equals(RoomState.key()) && shows(act.roomTop, "Bina's Den"), 10000);
    }
}
