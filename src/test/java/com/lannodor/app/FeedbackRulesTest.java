/*
 * The rules under help and feedback: a search with no matching question says so, and a feedback
 * with no description (spaces only) is refused with the app's toast and never reaches the server.
 */
package com.lannodor.app;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeedbackRulesTest extends AppTest {
    @Test
    public void noMatchAndAnEmptyDescriptionAreRefused() throws Exception {
        User u = user("Hari");
        launch();
        signIn(u);
        act.shell.select(3);
        idle(300);
        tap(act.shell, "Feedback");
        NPage p = act.npage;
        until("the FAQ", () -> shown(p) && shows(p, "Account & Sign in"), 10000);

        FeedbackTest.field(p, "Search keywords to find answers").setText("zzqx");
        idle(200);
        assertTrue(shows(p, "No matching questions found."));

        tap(p, "Customer Service");
        idle(200);
        FeedbackTest.field(p, "Enter your problem").setText("   ");
        tap(p, "Submit");
        idle(300);
        assertEquals("Please describe your problem.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, http("GET", "/api/feedback/my", null, u.token).getJSONArray("list").length());
    }
}
