/*
 * Runs one home-feed request at a time on a daemon worker thread, guarded by a busy flag under the
 * instance lock. The absolute URL must lie under Api.base() and pass ApiBridge.okPath(). A
 * non-empty body of at most MAX characters goes to homePush(); every other outcome, exceptions
 * included, goes to homeFail(). Both callbacks run on the worker thread.
 */
package com.lannodor.app;

/**
 * Fetches the home feed on a background thread and hands the response text
 * to {@link MainActivity#homePush(String)}, or calls {@code homeFail()} on failure.
 */
public class HomeFeed {
    /**
     * Upper bound on response length in characters (1 048 576); a longer body is treated as a
     * failure.
     */
    private static final int MAX = 1024 * 1024;
    private final MainActivity act;
    private boolean busy = false;

    public HomeFeed(MainActivity a) { act = a; }

    /** Starts a background fetch unless one is already running. */
    public void pull(final String absUrl) {
        // The check and the set happen under one lock, so two racing calls cannot both start a
        // thread. A call made while busy is dropped, not queued.
        synchronized (this) { if (busy) return; busy = true; }
        Thread t = new Thread(new Run(this, absUrl));
        t.setDaemon(true);
        t.start();
    }

    static class Run implements Runnable {
        private final HomeFeed f; private final String url;
        Run(HomeFeed f, String url) { this.f = f; this.url = url; }
        public void run() { try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Exception ignored) {} f.fetch(url); }
    }

    void fetch(String absUrl) {
        String json = null;
        try {
            // Only paths under the API base that ApiBridge allows.
            String base = Api.base();
            // A URL outside the API base yields a null path and ends in homeFail().
            String path = absUrl.startsWith(base) ? absUrl.substring(base.length()) : null;
            if (path != null && ApiBridge.okPath(path)) {
                Api.Result r = Api.getSync(path, 2, 10000);
                if (r.ok && r.text.length() > 0 && r.text.length() <= MAX) json = r.text;
            }
        } catch (Exception ignored) {}

        // busy is cleared before the callback runs, so the activity can start a new pull() from
        // inside homePush() or homeFail().
        synchronized (this) { busy = false; }
        if (json != null) act.homePush(json); else act.homeFail();
    }
}
