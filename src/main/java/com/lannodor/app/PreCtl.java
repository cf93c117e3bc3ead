/*
 * Warms a cache of gift assets. Each pass runs go(), which needs init to have run, no pass in
 * progress and at least GAP since the last pass. While a room is open it defers itself; otherwise
 * it requests the gift catalog. Got walks the reply with collect and walk and passes the
 * newline-joined urls to MainActivity.precache. Passes are triggered on the main-thread handler by
 * init, resumed and the self-reposting Every task, and they share the last and running fields.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Precaches gift assets: shortly after launch and then every 20 minutes, it
 * fetches the gift catalog from /api/gifts, collects asset urls from it and
 * hands them to MainActivity.precache as a newline-separated list.
 * Deferred while a room is open.
 */
final class PreCtl {
    private PreCtl() {}
    private static MainActivity act;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at zero, so the first go() is always due.
     */
    private static volatile long last = 0L;          // when the last pass ran
    /**
     * Set in go just before the request, and cleared in Got.done or when go throws.
     */
    private static volatile boolean running = false; // one pass at a time

    static final long FIRST = 900L;            // first pass shortly after launch
    static final long GAP = 20 * 60 * 1000L;   // then every 20 minutes
    /**
     * Each deferral replaces the pending goTask, so at most one retry is queued.
     */
    static final long ROOM_WAIT = 20000L;      // retry delay while a room is open

    // Anything that looks like a downloadable asset by extension.
    static final Pattern ASSET = Pattern.compile(
        "\\.(png|jpe?g|webp|gif|svga|mp4|webm|mp3|json|lottie|pag)(\\?.*)?$",
        Pattern.CASE_INSENSITIVE);
    // A key hinting it holds media; its string value is taken as an asset even
    // without a file extension.
    static final Pattern KEY = Pattern.compile(
        "^(code|video|anim|animation|fx|effect)", Pattern.CASE_INSENSITIVE);
    // ...but not a web page.
    static final Pattern HTML = Pattern.compile("\\.html?(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    static void init(MainActivity a) {
        act = a;
        // The first pass, and the 20-minute repeating tick.
        handler.postDelayed(goTask, FIRST);
        // Every is a separate runnable, so removing goTask in resumed or go never cancels the
        // repeating tick.
        handler.postDelayed(new Every(), GAP);
    }

    static void resumed() {
        // Schedule a pass on return to the foreground; go() skips it if not due.
        handler.removeCallbacks(goTask);
        // Removing first keeps a single pending goTask even after several resumes.
        handler.postDelayed(goTask, 1500L);
    }

    /**
     * One shared instance, so removeCallbacks(goTask) targets exactly what was posted.
     */
    private static final Go goTask = new Go();
    static final class Go implements Runnable {
        /**
         * An exception from go resets running so later passes are not blocked.
         */
        @Override
        public void run() { try { go(); } catch (Exception e) { running = false; } }
    }
    static final class Every implements Runnable {
        @Override
        public void run() {
            try { go(); } catch (Exception e) { running = false; }
            // Re-posted after every run, whether go ran a pass, skipped or threw.
            long wait = last + GAP - System.currentTimeMillis();
            handler.postDelayed(this, wait > 0 ? wait : GAP); // keep the 20-minute cadence armed
        }
    }

    /** One pass: if due and not already running, fetch the catalog and precache. */
    static void go() {
        if (act == null || running) return;
        // Example: a call 5 minutes after the last pass returns here, while one 21 minutes after
        // proceeds.
        if (System.currentTimeMillis() - last < GAP) return;
        // Don't download while a room is open; try again later.
        if (RoomState.open()) {
            handler.removeCallbacks(goTask);
            handler.postDelayed(goTask, ROOM_WAIT);
            return;
        }
        running = true;
        // last is stamped when the request starts, so the gap counts from the start of a pass, not
        // from its completion.
        last = System.currentTimeMillis();
        Api.get("/api/gifts", 2, new Got());
    }

    static final class Got implements Api.Callback {
        @Override
        public void done(Api.Result r) {
            try {
                if (r != null && r.ok && r.json != null && act != null) {
                    String urls = join(collect(r.json, Api.base()));
                    // Nothing is handed over when no url was found.
                    if (urls.length() > 0) act.precache(urls);
                }
            } catch (Exception ignored) {}
            // Cleared in every outcome, including failed responses and exceptions above.
            running = false;
        }
    }

    /** Newline-join a url set for precache. Skips empty entries. */
    static String join(LinkedHashSet<String> urls) {
        StringBuilder s = new StringBuilder();
        for (String a : urls) {
            // Empty strings come from abs for paths it cannot resolve and are dropped here;
            // example: a, "", b joins to a, newline, b.
            if (a.length() == 0) continue;
            if (s.length() > 0) s.append('\n');
            s.append(a);
        }
        return s.toString();
    }

    /** Walk any JSON value and collect asset urls. Depth-capped and dedup'd by
     *  the set. Relative paths are resolved against `base`. */
    static LinkedHashSet<String> collect(Object root, String base) {
        // Insertion-ordered, so urls keep the order they were found in, and a url seen twice is
        // kept once.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        walk(root, out, base, 0);
        return out;
    }

    private static String abs(String v, String base) {
        // Any value starting with http, including https, counts as absolute.
        if (v.startsWith("http")) return v;                      // already absolute
        if (v.startsWith("/")) return base + v;                  // base-relative path
        return "";                                               // can't resolve - skip
    }

    private static void walk(Object node, LinkedHashSet<String> out, String base, int depth) {
        // The root is depth 0; nodes deeper than 6 levels and JSON nulls are skipped.
        if (depth > 6 || node == null || node == JSONObject.NULL) return;
        // A string value that itself looks like an asset url: take it whole.
        if (node instanceof String) {
            String s = (String) node;
            // Example: "/g/rose.png?v=2" matches by extension plus query and is made absolute
            // against base. Strings of 400 characters or more and data: URIs are ignored, and an
            // unresolvable relative string adds "", which join drops.
            if (s.length() < 400 && ASSET.matcher(s).find() && !s.startsWith("data:")) {
                out.add(abs(s, base));
            }
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) walk(a.opt(i), out, base, depth + 1);
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object child = o.opt(k);
                // A string under a media key is taken as an asset even with no
                // extension on the value.
                if (child instanceof String) {
                    String sv = (String) child;
                    // Example: key "animUrl" with value "/fx/abc" has no extension, but the key
                    // starts with anim, so the value is added; a "video" value ending in .html is
                    // not.
                    if (KEY.matcher(k).find() && sv.length() > 3 && sv.length() < 400
                            && !sv.startsWith("data:") && !HTML.matcher(sv).find()) {  // media keys only; a web page is not media
                        String u = abs(sv, base);
                        if (u.length() > 0) out.add(u);
                    }
                }
                // Every child is still walked, so a string matching both rules is visited twice
                // and the set keeps one copy; nested objects and arrays go one level deeper.
                walk(child, out, base, depth + 1);
            }
        }
    }
}
