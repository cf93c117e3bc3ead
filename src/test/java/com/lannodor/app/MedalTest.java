/*
 * The Medal job: the owner of last week's TOP 1 room in the Royal Crown race wears the TOP 1
 * medal. Their Me page's Medal row shows the medal's picture (MedalCtl.fill), and the row opens
 * the Medal page (MedalCtl.open), which shows the medal as theirs, the other two as not owned, and
 * leads on to the Royal Crown race.
 */
package com.lannodor.app;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MedalTest extends SocialBase {
    @Test
    public void lastWeeksTopRoomOwnerWearsTheMedal() throws Exception {
        User me = person("Asha");
        User fan = person("Ravi");
        // The phone's device id, bound on the server now and kept by the app's sign-in, names my room.
        String dev = "5eed5eed5eed5eed5eed5eed5eed5eed";
        ctx().getSharedPreferences("lannodor_acct", 0).edit().putString("dev", dev).commit();
        http("POST", "/api/acct/sid", new JSONObject().put("token", me.token).put("sid", dev + "-1"), null);
        String room = http("GET", "/api/users/" + me.sid, null, null).getJSONObject("user").getString("rk");
        giftLastWeek(fan, me, room, 50000);
        NMe page = meTab(me);
        until("medal on the Medal row", () -> {
            ViewGroup row = (ViewGroup) exact(page, "Medal").get(0).getParent();
            return row.getChildAt(2) instanceof ImageView;
        }, 10000);

        tapExact(page, "Medal");
        NPage pg = act.npage;
        until("medal page", () -> pg.showing() && shows(pg, "Royal Crown TOP 1"), 10000);
        assertTrue(shows(pg, "Wearing"));
        assertEquals(2, texts(pg, "Not owned").size());
        assertFalse(shows(pg, "No medals yet"));

        tapExact(pg, "👑 Royal Crown");
        until("the Royal Crown race", () -> pg.showing() && "royal".equals(pg.pg), 10000);
    }

    /** A gift received in room a week ago, as the server's gift ledger keeps it. */
    private static void giftLastWeek(User from, User to, String room, long coins) throws Exception {
        Object db = server.db;
        Method log = db.getClass().getDeclaredMethod("logGift", String.class, String.class, long.class, String.class, String.class, int.class);
        log.setAccessible(true);
        JSONObject e = (JSONObject) log.invoke(db, from.sid, to.sid, coins, room, "rose", 1);
        e.put("at", System.currentTimeMillis() - 7L * 24 * 3600 * 1000);
    }
}
