/*
 * Keeps the user's on/off choice for tray notifications in shared preferences, checks whether the
 * system will display them, and posts or clears them. init must run once with a context before the
 * choice is saved; until then setWant only changes memory. post creates the channel on first use
 * and builds a notification whose tap opens MainActivity with the tag as the nopen extra. It also
 * records each tag so that cancelAll can later remove every notification posted since the last
 * sweep.
 */
package com.lannodor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;

/**
 * Native system notifications in the OS tray.
 *
 * Best effort throughout: calls are wrapped in try/catch and a missing
 * permission or disabled channel simply means no tray pop-up.
 */
final class PushNotif {

    static final String CHANNEL = "lannodor_msg";
    /**
     * Every notification uses this same id and only the tag tells them apart, so posting again
     * with an existing tag replaces that notification.
     */
    static final int ID = 7300;

    /** True while the app is in front. */
    static volatile boolean front = true;
    /** What the user wants. Persisted in shared preferences. */
    private static volatile boolean want = false;
    private static SharedPreferences sp;
    /** Tags we have posted and not yet cleared, so cancelAll can sweep them. */
    private static final HashSet<String> TAGS = new HashSet<String>();

    private PushNotif() {}

    static void init(Context c) {
        // Runs at most once: later calls, and calls with a null context, change nothing.
        if (sp != null || c == null) return;
        sp = c.getApplicationContext().getSharedPreferences("lannodor_push", Context.MODE_PRIVATE);
        // Stored as the string 1 or 0; anything else reads as off.
        want = "1".equals(sp.getString("want", "0"));
    }

    static boolean want() { return want; }

    static void setWant(boolean on) {
        // An unchanged value is not written again.
        if (on == want) return;
        want = on;
        try { if (sp != null) sp.edit().putString("want", on ? "1" : "0").apply(); } catch (Exception e) {}
    }

    /** True when the OS will actually show our tray notifications for this app. */
    static boolean allowed(Context c) {
        // Any exception during the checks is reported as allowed.
        try {
            // From API 33 the runtime notification permission must be granted; earlier versions
            // skip this check.
            if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !nm.areNotificationsEnabled()) return false;
        } catch (Exception e) { return true; }
        return true;
    }

    static void post(Context c, String title, String body, String tag) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // On API 26 and up the channel is created only if it is missing; an existing channel
            // keeps its current settings.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Messages & activity",
                    NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("New messages, likes, comments and followers");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            // A null tag becomes the empty string so the action, extra, request code and tray tag
            // all work. All untagged posts then share one notification.
            if (tag == null) tag = "";
            // A distinct action and request code per tag keep a separate
            // PendingIntent for each notification, so every tap carries its own nopen.
            Intent open = new Intent(c, MainActivity.class);
            open.setAction("lannodor.open." + tag);
            open.putExtra("nopen", tag);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras when the same tag is posted again;
            // FLAG_IMMUTABLE is required from API 31.
            PendingIntent pi = PendingIntent.getActivity(c, tag.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
            // An empty title falls back to the app name.
            if (title == null || title.length() == 0) title = "Lannodor";
            if (body == null) body = "";
            b.setSmallIcon(android.R.drawable.stat_notify_chat)
             .setContentTitle(title).setContentText(body)
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setAutoCancel(true).setContentIntent(pi)
             .setWhen(System.currentTimeMillis()).setShowWhen(true);
            try {
                // If the launcher drawable cannot be found or decoded, the exception is swallowed
                // and the notification goes out without a large icon.
                b.setLargeIcon(android.graphics.BitmapFactory.decodeResource(c.getResources(),
                    c.getResources().getIdentifier("ic_launcher", "drawable", c.getPackageName())));
            } catch (Exception e) {}
            if (Build.VERSION.SDK_INT < 26) {
                // Channel owns importance on O+; pre-O we set it per notification.
                b.setPriority(Notification.PRIORITY_HIGH);
                b.setDefaults(Notification.DEFAULT_ALL);
            }
            nm.notify(tag, ID, b.build());
            // The tag is recorded only after notify returns, so a failed post leaves no tag to
            // sweep.
            synchronized (TAGS) { TAGS.add(tag); }
        } catch (Exception e) { /* silent: notifications are best-effort */ }
    }

    static void cancelAll(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Tags of notifications the user already dismissed are still in the set. Cancelling
            // them is harmless, and the set is emptied either way.
            synchronized (TAGS) {
                for (String t : TAGS) { nm.cancel(t, ID); }
                TAGS.clear();
            }
        } catch (Exception e) {}
    }
}
