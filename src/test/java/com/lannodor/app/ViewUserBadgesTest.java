/*
 * View another user: the badges of the other user's profile. Kabir owned last week's TOP 1
 * room in the Royal Crown race and leads the family Bees; his profile (NUserProf + UserFeed, opened
 * through the Home search) shows his crown medal in the medals row (NMedalRow) and a family badge,
 * and tapping the badge opens the Bees family page.
 */
package com.lannodor.app;

import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;


public class ViewUserBadgesTest extends SocialBase {
    @Test
    public void theirCrownMedalAndFamilyBadgeShow() throws Exception {
        User me = person("Asha");
        User fan = person("Mira");
        User other = person("Kabir");
        ClubBase.fam(ClubBase.game(other), "POST", "/api/family/create", new JSONObject().put("name", "Bees"));
        // Kabir's phone names his room; a gift received there a week ago makes it last week's TOP 1.
        http("POST", "/api/acct/sid", new JSONObject().put("token", other.token).put("sid", "beadbeadbeadbeadbeadbeadbeadbead-1"), null);
        String room = http("GET", "/api/users/" + other.sid, null, null).getJSONObject("user").getString("rk");
        Funds.coins(fan, 2);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "car").put("qty", 1).put("to", other.sid)
                .put("room", room).put("name", fan.name), fan.token);
        TestSide.giftsLastWeek(server);
        meTab(me);
        until("the crown ranks", () -> RoyalData.rank(other.uid) == 1, 10000);

        NUserProf up = openBySearch(other);
        String medal = server.base() + "/api/royal/medal/1.png";
        until("his crown medal", () -> {
            ImageView iv = image(up, medal);
            return iv != null && iv.getDrawable() != null;
        }, 10000);
        until("his family badge", () -> !exact(up, "\uD83C\uDFE0 Bees").isEmpty(), 10000);

        tapExact(up, "\uD83C\uDFE0 Bees");
        NFamily f = find(act.root, NFamily.class);
        until("the Bees page", () -> shown(f) && shows(f, "Bees") && shows(f, "Join Family"), 10000);
    }
}
