/*
 * The photo album: on my profile the add tile of the Photos section picks a photo into
 * slot 1 (AlbumCtl.pick -> pickPhotos -> /api/gallery/album), the section counts it and the server
 * serves it; the tile's Remove empties the slot again.
 */
package com.lannodor.app;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlbumTest extends SocialBase {
    @Test
    public void aPhotoGoesIntoTheAlbumAndOutAgain() throws Exception {
        User me = person("Asha");
        NMe page = meTab(me);
        tapExact(page, "Asha");
        NProfile p = find(act.shell, NProfile.class);
        until("photos section", () -> shown(p) && shows(p, "0/4"), 10000);
        String slot1 = "/api/gallery/album/" + me.sid + "/1.jpg";
        assertEquals(404, raw("GET", slot1, null, null)[0]);

        tile(p, 0).performClick();
        pickImage(600, 400, Color.RED);
        until("photo added", () -> shows(p, "1/4"), 10000);
        assertEquals("Photo added", toast());
        assertEquals(200, raw("GET", slot1, null, null)[0]);

        tile(p, 0).performClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        until("photo removed", () -> shows(p, "0/4"), 10000);
        assertEquals("Photo removed", toast());
        assertTrue(((Integer) raw("GET", slot1, null, null)[0]) != 200);
    }

    /** The i-th tile of the Photos section: the row under its "Photos" title. */
    private static View tile(NProfile p, int i) {
        TextView title = exact(p, "Photos").get(0);
        ViewGroup col = (ViewGroup) title.getParent().getParent();
        return ((ViewGroup) col.getChildAt(1)).getChildAt(i);
    }
}
