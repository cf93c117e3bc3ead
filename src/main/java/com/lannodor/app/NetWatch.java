/*
 * Forwards each network that becomes available or is lost to the activity's netState: true when
 * available, false when lost.
 */
package com.lannodor.app;

import android.net.ConnectivityManager;
import android.net.Network;

// Reports network availability changes to the activity.
public class NetWatch extends ConnectivityManager.NetworkCallback {
  private final MainActivity act;
  public NetWatch(MainActivity act) { this.act = act; }
  @Override public void onAvailable(Network n) { act.netState(true); }
  @Override public void onLost(Network n) { act.netState(false); }
}
