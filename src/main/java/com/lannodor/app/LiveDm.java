/*
 * Runs a single background thread that holds a server-sent event stream open while a login token
 * exists. Wallet events go to WalletData, and any other data line triggers DmStore.nudge().
 * Failures and disconnects loop back with a backoff.
 */
package com.lannodor.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One always-live event stream. The server sends wallet/new-chat updates here,
 * so the badge moves right away. The reader keeps trying forever with a
 * growing pause (max 30s) and resets it after a good connect. While logged
 * out it idles and checks again every 10s.
 */
final class LiveDm {
    private LiveDm() {}

    /**
     * True only while a stream is open and being read; set false on logout and after every
     * disconnect.
     */
    static volatile boolean up = false;
    private static volatile Thread worker;

    /** safe to call often; only one worker runs */
    static synchronized void start() {
        // A worker that is still alive is reused, so repeated calls never start a second reader.
        if (worker != null && worker.isAlive()) return;
        Thread t = new Thread(new Run(), "live-dm");
        // Daemon, so this endless loop never keeps the process alive by itself.
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ig) {}
    }

    static final class Run implements Runnable {
        public void run() {
            // the reader mostly waits, so it runs at background priority
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Throwable ig) {}
            int fails = 0;
            while (true) {
                String token = "";
                try { token = Account.token(); } catch (Throwable ig) {}
                // The logged-out path skips the backoff and does not count as a failure.
                if (token == null || token.length() == 0) {
                    // logged out: idle cheaply
                    up = false;
                    sleep(10000);
                    continue;
                }
                HttpURLConnection c = null;
                try {
                    URL u = new URL(Api.base() + "/api/live/dm");
                    c = (HttpURLConnection) u.openConnection();
                    AppSig.sign(c);
                    // connect fast; the read blocks until there's data
                    c.setConnectTimeout(8000);
                    // If no line arrives within 45 s, readLine throws. That counts as a failure
                    // and the stream is reopened.
                    c.setReadTimeout(45000);
                    c.setRequestProperty("Accept", "text/event-stream");
                    c.setRequestProperty("User-Agent", "VoiceRoomApp");
                    c.setRequestProperty("X-Acct-Token", token);
                    int code = c.getResponseCode();
                    AppSig.read(c);
                    // A non-200 status goes through the catch like any other error, so it
                    // increases fails.
                    if (code != 200) throw new IOException("http " + code);
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    up = true;
                    fails = 0;                 // good connect resets backoff
                    DmStore.nudge();  // catch any message we missed while dark
                    String ln;
                    while ((ln = r.readLine()) != null) {
                        // Only "data:" lines are used; other event-stream lines, such as blank
                        // separators, are ignored.
                        if (!ln.startsWith("data:")) continue;
                        String js = ln.substring(5).trim();
                        // wallet pushes go to WalletData; any other event means new messages
                        if (js.indexOf("\"wal\"") >= 0) {
                            try { WalletData.live(new JSONObject(js)); } catch (Throwable ig) {}
                            continue;
                        }
                        DmStore.nudge();
                    }
                    r.close();
                } catch (Throwable e) {
                    fails++;
                } finally {
                    up = false;
                    if (c != null) { try { c.disconnect(); } catch (Throwable ig) {} }
                }
                // pause before retrying: 0.5s after a clean end, else doubling up to 30s
                long wait = fails == 0 ? 500 : Math.min(30000L, 1000L << Math.min(fails, 5));
                sleep(wait);
            }
        }
    }
}
