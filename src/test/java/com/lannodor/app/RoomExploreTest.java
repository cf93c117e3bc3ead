package com.lannodor.app;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class RoomExploreTest extends AppTest {
    @Test
    public void explore() throws Exception {
        User a = user("Asha");
        launch();
        signIn(a);
        RoomOpen.go("mine", null);
        idle(4000);
        System.out.println("=== open=" + RoomState.open() + " kept=" + RoomState.kept() + " bar=" + act.roomBar.getVisibility() + " shell=" + act.shell.getVisibility());
        Intent svc = shadowOf(act.getApplication()).getNextStartedService();
        System.out.println("=== svc=" + svc);
        RoomOpen.tap("bar:mail");
        idle(1500);
        System.out.println("=== inbox=" + act.roomInbox.getVisibility() + "\n" + DmInboxTest.dump(act.roomInbox));
    }
}
