/*
 * The info pages: from Settings, About Us, Contact Us, Term of Service, Privacy Policy
 * and Community Policy each open their text page over Settings (FxCtl.openInfo -> fxPage.info);
 * the back key closes the text page and leaves Settings open.
 */
package com.lannodor.app;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class InfoPagesTest extends SocialBase {
    @Test
    public void eachInfoRowOpensItsPageOverSettings() throws Exception {
        User me = person("Asha");
        NMe page = meTab(me);
        tapExact(page, "Settings");
        until("settings", () -> act.npage.showing() && shows(act.npage, "Community Policy"), 10000);
        String[][] pages = {{"About Us", "About Vocalia"}, {"Contact Us", "Contact & Support"},
                {"Term of Service", "Vocalia Terms of Service"}, {"Privacy Policy", "Vocalia Privacy Policy"},
                {"Community Policy", "Vocalia Community Policy"}};
        for (String[] p : pages) {
            tapExact(act.npage, p[0]);
            until(p[0] + " page", () -> act.fxPage.showing() && shows(act.fxPage, p[1]), 10000);
            act.onBackPressed();
            until(p[0] + " closed", () -> !act.fxPage.showing(), 10000);
            assertTrue(act.npage.showing() && shows(act.npage, "Push Notification"));
        }
    }
}
