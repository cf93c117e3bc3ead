/*
 * The app's start (not a test): `mvn -q -Pstart test` starts the backend's stand-in on loopback,
 * points the app at it through the lannodor.api setting, starts MainActivity under Robolectric
 * with native graphics, lets the main looper run for a few seconds of app time and saves a
 * picture of the screen to target/start.png.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIn server = StandIn.start(Integer.getInteger("standin.port", 0));
        System.setProperty(Api.BASE_PROP, server.base());
        System.out.println("stand-in server: " + server.base());
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View v = act.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth() > 0 ? v.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight() > 0 ? v.getHeight() : 1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File out = new File("target/start.png");
        FileOutputStream os = new FileOutputStream(out);
        try { b.compress(Bitmap.CompressFormat.PNG, 100, os); } finally { os.close(); }
        System.out.println("screen saved to " + out.getAbsolutePath());
        server.stop();
    }
}
