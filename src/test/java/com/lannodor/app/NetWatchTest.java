/*
 * NetWatch: MainActivity registers it for the default network; a lost network tells the user.
 */
package com.lannodor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetWatchTest extends MsgAreaTest {
    @Test
    public void aLostNetworkIsTold() throws Exception {
        launch();
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        int n = 0;
        // Only NetWatch instances are counted, so other registered callbacks don't affect the
        // check; a count of exactly one means launching registered NetWatch once, not twice.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            if (cb instanceof NetWatch) n++;
        assertEquals(1, n);
        // The same Network object is passed first to onAvailable and then to onLost, so the loss
        // matches a network that was reported available.
        Network net = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(net);
        idle(100);
        // A null toast also passes, since nothing may have been shown yet; the check fails only if
        // the lost-network text appears after onAvailable.
        assertTrue(ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().equals("No internet connection"));
        // Every registered callback receives onLost, not just NetWatch, as onAvailable did above.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(net);
        idle(100);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
