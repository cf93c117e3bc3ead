/*
 * Exit the app: the back key at Home (signed in, nothing open) shows the exit dialog
 * (NExitDlg); Stay closes it and the app stays; Exit leaves the app (leaveApp).
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExitAppTest extends SocialBase {
    @Test
    public void backAtHomeAsksAndExitLeaves() throws Exception {
        User me = person("Asha");
        meTab(me);
        act.onBackPressed();
        until("Home", () -> act.shell.tab == 0, 10000);
        NExitDlg dlg = find(act.root, NExitDlg.class);
        assertFalse(shown(dlg));

        act.onBackPressed();
        until("exit dialog", () -> shown(dlg) && shows(dlg, "Leaving so soon?"), 10000);
        tapExact(dlg, "Stay");
        until("dialog gone", () -> !shown(dlg), 10000);
        assertFalse(shadowOf(act).isTaskMovedToBack());
        assertTrue(shown(act.shell));

        act.onBackPressed();
        until("exit dialog again", () -> shown(dlg), 10000);
        tapExact(dlg, "Exit");
        until("left the app", () -> shadowOf(act).isTaskMovedToBack(), 10000);
        assertFalse(shown(dlg));
    }
}
