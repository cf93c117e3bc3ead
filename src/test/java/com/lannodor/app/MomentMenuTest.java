/*
 * The moment menu: on my own moment it offers Delete, which removes the moment from the
 * server and the feed; on someone else's it offers Report, which thanks me and leaves the moment.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MomentMenuTest extends MomentsBase {
    @Test
    public void deleteMineReportAnothers() throws Exception {
        User a = user("Asha"), b = user("Bina");
        http("POST", "/api/follow", new JSONObject().put("target", b.sid).put("on", true), a.token);
        long mine = post(a, "Typo in this one");
        long hers = post(b, "Bina's garden");

        openMoments(a);
        until("the feed", () -> card("Typo in this one") != null && card("Bina's garden") != null, 8000);
        NPage page = act.npage;

        tap(card("Typo in this one"), "⋯");
        idle(100);
        assertTrue(shown(page));
        assertFalse(shows(page, "Report"));
        tap(page, "Delete");
        until("deleted", () -> "Deleted".equals(ShadowToast.getTextOfLatestToast()), 8000);
        idle(100);
        assertFalse(shown(page));
        assertNull(card("Typo in this one"));
        assertNull(stored(b, mine));

        tap(card("Bina's garden"), "⋯");
        idle(100);
        assertFalse(shows(page, "Delete"));
        tap(page, "Report");
        idle(100);
        assertTrue("Thanks, we will review it".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(page));
        assertNotNull(card("Bina's garden"));
        assertNotNull(stored(a, hers));
    }
}
