package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

public class NotifExploreTest extends AppTest {
    @Test
    public void explore() throws Exception {
        User a = user("Asha"), b = user("Bina");
        long mid = http("POST", "/api/moments", new JSONObject().put("text", "My garden"), a.token).getLong("id");
        http("POST", "/api/moments/" + mid + "/like", new JSONObject().put("on", true), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "like").put("to", a.sid).put("moment", String.valueOf(mid)), b.token);
        http("POST", "/api/mcomments", new JSONObject().put("moment", String.valueOf(mid)).put("text", "Lovely roses"), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "comment").put("to", a.sid).put("moment", String.valueOf(mid)).put("text", "Lovely roses"), b.token);
        http("POST", "/api/follow", new JSONObject().put("target", a.sid).put("on", true), b.token);
        http("POST", "/api/notifs/event", new JSONObject().put("kind", "follow").put("to", a.sid), b.token);
        launch();
        signIn(a);
        tap(act.shell, "Message");
        idle(3000);
        System.out.println("=== MSG\n" + DmInboxTest.dump(act.shell));
        tap(act.shell, "Followers");
        idle(2000);
        NNotifs nn = find(act.shell, NNotifs.class);
        System.out.println("=== NOTIFS " + shown(nn) + "\n" + DmInboxTest.dump(nn));
        tap(nn, "Follow back");
        idle(2500);
        System.out.println("=== NOTIFS2\n" + DmInboxTest.dump(nn));
        System.out.println("a following: " + http("GET", "/api/follow/list?kind=following", null, a.token));
        nn.onBack();
        idle(1500);
        System.out.println("=== MSG2\n" + DmInboxTest.dump(act.shell));
    }
}
