/*
 * Report a user: on another user's profile the ••• menu's Report opens NReport; picking a
 * reason and Submit sends it (PeopleCtl.report -> /api/report), the app confirms it and the
 * server thanks me in my system feed.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportUserTest extends SocialBase {
    @Test
    public void aReportReachesTheServer() throws Exception {
        User me = person("Asha");
        User other = person("Kabir");
        meTab(me);
        NUserProf up = openBySearch(other);
        tapExact(up, "•••");
        tapExact(up, "Report");
        NReport rep = find(up, NReport.class);
        until("report form", () -> shown(rep) && shows(rep, "Why are you reporting this account?"), 10000);
        tapExact(rep, "Spam");
        tapExact(rep, "Submit");
        until("report confirmed", () -> "Report submitted".equals(toast()), 10000);
        assertFalse(shown(rep));
        JSONArray feed = http("GET", "/api/sys/feed?id=" + me.sid, null, null).getJSONArray("msgs");
        assertTrue(feed.toString(), feed.toString().contains("Thanks for your report about Kabir (ID " + other.uid + ")"));
        assertEquals(true, shown(up));
    }
}
