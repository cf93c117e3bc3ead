/*
 * The language: the Me page's Language row opens the language page (SetCtl.open("lang"));
 * picking Hindi relabels the bottom tabs and the Me page (NMe.LANG, NMe.tr) and marks the choice,
 * Bengali does the same in Bengali, and English brings the English labels back. The choice is
 * kept for the next start.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LanguageTest extends SocialBase {
    @Test
    public void pickingALanguageRelabelsTheShell() throws Exception {
        User me = person("Asha");
        NMe page = meTab(me);
        assertEquals("English", value(page, "Language"));

        tapExact(page, "Language");
        until("language page", () -> act.npage.showing() && shows(act.npage, "हिन्दी"), 10000);
        tapExact(act.npage, "हिन्दी");
        until("Hindi labels", () -> !exact(act.shell, "होम").isEmpty() && !exact(act.shell, "मैं").isEmpty()
                && shows(page, "वॉलेट") && shows(page, "सेटिंग्स"), 10000);
        assertEquals("hi", NMe.LANG);
        assertTrue(exact(act.shell, "Home").isEmpty());
        assertEquals("✓", rowValue(act.npage, "हिन्दी"));
        assertEquals("हिन्दी", value(page, "भाषा"));

        tapExact(act.npage, "বাংলা");
        until("Bengali labels", () -> !exact(act.shell, "হোম").isEmpty() && shows(page, "ওয়ালেট"), 10000);
        assertEquals("bn", SetCtl.lang());
        assertEquals("✓", rowValue(act.npage, "বাংলা"));
        assertFalse(shows(page, "वॉलेट"));

        tapExact(act.npage, "English");
        until("English labels", () -> !exact(act.shell, "Home").isEmpty() && !exact(act.shell, "Me").isEmpty()
                && shows(page, "Wallet"), 10000);
        assertEquals("en", ctx().getSharedPreferences("lannodor_set", 0).getString("lang", ""));
    }

    /** The value at the right of a Me page row. */
    private static String value(NMe page, String row) {
        android.view.ViewGroup r = (android.view.ViewGroup) exact(page, row).get(0).getParent();
        return ((android.widget.TextView) r.getChildAt(2)).getText().toString();
    }
}
