/*
 * The ranking periods: Daily counts today's gifts, Weekly this week's (from Monday) and Monthly this
 * month's, India time; the ranking opens on Weekly and a gift from last month shows in none.
 */
package com.lannodor.app;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import org.junit.Test;

import server.HomeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RankPeriodsTest extends HomeBase {
    @Test
    public void dailyWeeklyMonthly() throws Exception {
        ZoneId ist = ZoneId.of("Asia/Kolkata");
        LocalDate today = LocalDate.now(ist);
        // Epoch milliseconds at midnight India time; a gift stamped one millisecond earlier falls
        // on yesterday.
        long dayStart = today.atStartOfDay(ist).toInstant().toEpochMilli();
        long monthStart = today.withDayOfMonth(1).atStartOfDay(ist).toInstant().toEpochMilli();
        // previousOrSame(MONDAY) returns today only when today is Monday, so this is true on
        // Tuesday through Sunday, when yesterday is still inside the Monday-based week.
        boolean yesterdayThisWeek = !today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).equals(today);
        // On the 1st, yesterday belongs to last month, so Yash must be missing from Monthly; on
        // any later day he must show.
        boolean yesterdayThisMonth = today.getDayOfMonth() > 1;

        User to = person("Chandra", "devChandra01");
        User nowSender = person("Bina", "devBina0001");
        User yesterdaySender = person("Yash", "devYash00001");
        User lastMonthSender = person("Lata", "devLata00001");
        roses(nowSender, to, 1);
        roses(yesterdaySender, to, 3);
        roses(lastMonthSender, to, 5);
        // Yash's gift is stamped just before today's start and Lata's just before the month's
        // start, so they land in yesterday and last month.
        HomeStandIn.sentAt(server, yesterdaySender.sid, dayStart - 1);
        HomeStandIn.sentAt(server, lastMonthSender.sid, monthStart - 1);

        signInApp(person("Asha", "devAsha00001"));
        peekClosed();
        NHome home = home();
        tap(home, "Popular");
        until("home cards", () -> shows(home, "Ranking"), 10000);
        tap(home, "Ranking");
        until("weekly ranking", () -> dialog() != null && shows(dialog(), "Bina"), 10000);
        // The ranking opens on Weekly, so Yash shows there only when yesterday is in this week.
        assertEquals(yesterdayThisWeek, shows(dialog(), "Yash"));
        assertFalse(shows(dialog(), "Lata"));

        tap(dialog(), "Daily");
        until("daily ranking", () -> shows(dialog(), "Bina") && !shows(dialog(), "Loading"), 10000);
        assertFalse(shows(dialog(), "Yash"));
        assertFalse(shows(dialog(), "Lata"));

        tap(dialog(), "Monthly");
        until("monthly ranking", () -> shows(dialog(), "Bina") && !shows(dialog(), "Loading"), 10000);
        assertEquals(yesterdayThisMonth, shows(dialog(), "Yash"));
        assertFalse(shows(dialog(), "Lata"));
        // Yash's 3 roses outrank Bina's 1, so his name must come first in the dialog's text.
        if (yesterdayThisMonth) assertTrue(all(dialog()).indexOf("Yash") < all(dialog()).indexOf("Bina"));
    }
}
