/*
 * Effect settings and help: the room menu's Effect row opens the settings page; switching
 * the welcome message off is shown on the page and honoured by the room (a guest who enters gets
 * the welcome banner but no welcome line in the chat); the menu's help opens Player Protection.
 */
package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EffectSettingsTest extends FunRoom {
    /** The switch of the settings row labelled label. */
    static boolean switchOn(View page, String label) {
        View v = texts(page, label).get(0);
        while (!(v.getParent() instanceof ViewGroup) || find((View) v.getParent(), NFxPage.Switch.class) == null) v = (View) v.getParent();
        return find((View) v.getParent(), NFxPage.Switch.class).on;
    }

    /** The text of every banner the view shows from now on (they slide through in about 3 s). */
    static List<String> banners(ViewGroup fx) {
        final List<String> out = new ArrayList<String>();
        fx.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                StringBuilder b = new StringBuilder();
                for (TextView t : texts(child, "")) b.append(t.getText());
                out.add(b.toString().trim());
            }
            public void onChildViewRemoved(View parent, View child) {}
        });
        return out;
    }

    @Test
    public void theWelcomeMessageSwitchedOffIsHonouredByTheRoom() throws Exception {
        User a = user("Asha");
        hostOwn(a);
        menu("effect");
        assertTrue(act.fxPage.showing());
        assertTrue(shows(act.fxPage, "Effect Settings"));
        assertTrue(switchOn(act.fxPage, "Welcome message"));
        tap(act.fxPage, "Welcome message");
        idle(200);
        assertFalse(switchOn(act.fxPage, "Welcome message"));
        assertTrue(switchOn(act.fxPage, "Welcome effect"));
        assertFalse(FxCtl.msg());
        press(act.fxPage, "fx:back");
        assertFalse(act.fxPage.showing());

        final List<String> banners = banners(act.welcomeFx);
        phone("Gita").join(RoomSend.room(), null);
        until("Gita's welcome banner", () -> banners.toString().contains("Gita entered the room"), 6000);
        assertFalse("no welcome line for Gita", CommentsData.view().toString().contains("Gita"));

        menu("help");
        assertTrue(act.fxPage.showing());
        assertTrue(shows(act.fxPage, "Player Protection"));
    }
}
