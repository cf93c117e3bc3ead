/*
 * Starts a foreground service on every start command: it creates the channel, builds a
 * notification that reopens MainActivity, promotes the service to the foreground, takes the wake
 * lock, and starts DmPoller with a PollSink. The wake lock is created once per instance and
 * acquired again on each start. onDestroy undoes the poller and the lock. PollSink is the bridge
 * that turns poller output into PushNotif notifications, gated by whether the app is in front and
 * whether notifications are allowed.
 */
package com.lannodor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// Foreground service kept while a room is live: shows an ongoing
// notification, holds a partial wake lock and runs the message poller.
// Any failure while starting stops the service.
public class KeepAliveService extends Service {
    /**
     * Channel id shared by the channel created below and the Notification.Builder on API 26+.
     */
    private static final String CH = "voiceroom_live";
    private PowerManager.WakeLock wl;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int sid) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating one that already exists again leaves it as
            // it is.
            if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CH,
                        "Voice Room live", NotificationManager.IMPORTANCE_LOW));
            }
            Intent open = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward instead of
            // stacking a new instance.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CH) : new Notification.Builder(this);
            nb.setContentTitle("Voice Room")
                    .setContentText("Room is live - tap to return")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentIntent(pi).setOngoing(true);
            Notification n = nb.build();
            // From API 30, the microphone type lets the service keep microphone access while the
            // app is in the background.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1, n);
            }
            if (wl == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "voiceroom:live");
                    // Without reference counting, repeated onStartCommand calls do not stack
                    // holds; each acquire restarts the timeout, and one release frees the lock.
                    wl.setReferenceCounted(false);
                }
            }
            // held for at most 6 hours
            if (wl != null) wl.acquire(21600000L);
            // message notifications are polled while the room is live
            Api.init(this);
            PushNotif.init(this);
            DmPoller.init(this);
            DmPoller.start(new PollSink(getApplicationContext()));
        } catch (Exception e) { stopSelf(); }
        // If the system kills the process, the service is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the poller before releasing the wake lock the poller ran under.
        DmPoller.stop();
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) { }
        super.onDestroy();
    }

    // Posts poller results as notifications while the app is not in front.
    static class PollSink implements DmPoller.Sink {
        private final Context c;
        /**
         * Built with the application context, so the sink does not keep a reference to the
         * service.
         */
        PollSink(Context ctx) { c = ctx; }
        @Override
        public boolean canShow() {
            // A notification is shown only when the app is not in front, notifications are wanted,
            // and posting them is allowed.
            return !PushNotif.front && PushNotif.want() && PushNotif.allowed(c);
        }
        @Override
        public void show(String title, String text, String key) {
            PushNotif.post(c, title, text, key);
        }
    }
}
