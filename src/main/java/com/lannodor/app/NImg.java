/*
 * Shows images in ImageViews. load takes the first key that is pinned or already in memory;
 * otherwise it shows an older image for the same bare key and hands a Job to an eight-thread pool.
 * The Job gets bytes from a data: url, an asset or the network (disk cache first). It decodes them
 * with power-of-two sampling, or as a Drawable for animated GIF/WebP on API 28+, and posts the
 * result to the main handler. Every step compares the view's tag, built from the keys, so a view
 * reused for other keys ignores late results. Each shared map is guarded by its own lock.
 */
package com.lannodor.app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads images into ImageViews without blocking the main thread: sampled
// decode, an in-memory LRU cache, pinned images ("@key"), and a short-lived
// list of urls that recently failed.
public class NImg {
    // Disk cache checked before any download.
    static ImgCache disk;

    // Used for file:///android_asset/ images.
    static AssetManager am;

    // 1/6 of the heap, clamped between 28 and 64 MB.
    private static final Cache mem = new Cache((int) Math.max(28 * 1024 * 1024,
        Math.min(64 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 6)));

    // Bare key -> the last full key remembered for it; its image is shown while
    // a newer one loads.
    private static final HashMap<String, String> lastOf = new HashMap<String, String>();

    // Images held in memory under a key, referenced as "@key".
    private static final HashMap<String, Bitmap> pinned = new HashMap<String, Bitmap>();
    /**
     * Bumped on every pin change. load adds it to the tag when a pinned key wins, so the same keys
     * with a newly pinned bitmap give a different tag and redraw instead of hitting the early
     * return. It is volatile because load reads it without the pinned lock.
     */
    private static volatile int pinGen = 0;

    /**
     * Only Job runs here. Retry and Go run on the main handler, so the wait between retries never
     * occupies a worker.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(8);

    // Url -> time until which it counts as missing.
    private static final HashMap<String, Long> missing = new HashMap<String, Long>();

    // Largest download accepted.
    private static final long MAX_BYTES = 15L * 1024 * 1024;

    /**
     * Besides caching, records k as the newest full key for its bare key, which is what stale()
     * looks up later. At the 4000-entry cap the whole map is cleared rather than one entry; that
     * only loses stale fallbacks, not cached bitmaps.
     */
    static void remember(String k, Bitmap b) {
        if (k == null || b == null) return;
        mem.put(k, b);
        synchronized (lastOf) {
            if (lastOf.size() > 4000) lastOf.clear();
            lastOf.put(ImgCache.bare(k), k);
        }
    }

    // The last remembered image for the same bare key, from memory only.
    static Bitmap stale(String k) {
        // Pinned keys never get a fallback. Only memory is consulted, so this is cheap enough for
        // the main thread; if the remembered key's bitmap was since evicted from the LRU, mem.get
        // returns null.
        if (k == null || k.startsWith("@")) return null;
        String prev;
        synchronized (lastOf) {
            prev = lastOf.get(ImgCache.bare(k));
        }
        if (prev == null) return null;
        return mem.get(prev);
    }

    // True if this url failed recently. Entries expire after 10 minutes.
    static boolean isMissing(String k) {
        // A null key counts as missing, so Job skips it.
        if (k == null) return true;
        synchronized (missing) {
            Long t = missing.get(k);
            if (t == null) return false;
            // Expired entries are dropped lazily, on the first lookup after their time passes.
            if (t < System.currentTimeMillis()) { missing.remove(k); return false; }
            return true;
        }
    }

    static void markMissing(String k) {
        if (k == null) return;
        synchronized (missing) {
            // At the cap every entry is forgotten at once, so all those urls become eligible for
            // download again.
            if (missing.size() > 2000) missing.clear();
            // Stores an expiry instant, e.g. a failure at time T blocks the url until T + 600000
            // ms.
            missing.put(k, System.currentTimeMillis() + 10 * 60 * 1000);
        }
    }

    // Pins a data: url image under key, decoded near 512px; a short or empty
    // value unpins it.
    static void putData(String key, String dataUrl) {
        // Values of 30 characters or fewer are never decoded, so an empty or short value unpins
        // the key; a longer value that fails to decode also unpins it.
        Bitmap b = (dataUrl != null && dataUrl.length() > 30) ? decodeData(dataUrl, 512) : null;
        synchronized (pinned) {
            if (b == null) pinned.remove(key); else pinned.put(key, b);
            pinGen++;
        }
    }

    /**
     * A null bitmap unpins; both branches bump pinGen so views showing the key refresh.
     */
    static void pin(String key, Bitmap b) {
        synchronized (pinned) {
            if (b == null) pinned.remove(key); else pinned.put(key, b);
            pinGen++;
        }
    }

    static Bitmap pinnedGet(String key) {
        synchronized (pinned) { return pinned.get(key); }
    }

    static Bitmap decodeData(String dataUrl, int max) {
        try {
            int i = dataUrl.indexOf("base64,");
            if (i < 0) return null;
            // i + 7 skips the seven characters of "base64,". A missing marker or bad Base64 gives
            // null.
            return decodeBytes(Base64.decode(dataUrl.substring(i + 7), Base64.DEFAULT), max);
        } catch (Exception e) { return null; }
    }

    static Bitmap decodeBytes(byte[] data, int max) {
        // Catching Throwable also turns an OutOfMemoryError from a large decode into null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            // s doubles while both halved sides stay at least max. E.g. 2000x1500 with max 512:
            // 1000x750 passes, so s=2; 500x375 fails, so decoding uses s=2 and gives about
            // 1000x750.
            int s = 1;
            while (o.outWidth / (s * 2) >= max && o.outHeight / (s * 2) >= max) s *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = s;
            return BitmapFactory.decodeByteArray(data, 0, data.length, d);
        } catch (Throwable e) { return null; }
    }

    // Shows the first key that is pinned ("@key") or in memory; otherwise shows
    // the last image for it, if any, and loads in the background. max is the
    // target decode size.
    static void load(final ImageView v, final String[] keys, final int max) {
        // Clearing the tag also means no pending Job, Retry or Apply matches this view any more.
        if (keys == null || keys.length == 0) { v.setTag(null); v.setImageDrawable(null); return; }
        // Index of the first "@" key whose pinned bitmap exists, or -1. It goes into the tag so a
        // pin appearing or vanishing changes it.
        int pinAt = -1;
        for (int i = 0; i < keys.length; i++)
            if (keys[i] != null && keys[i].startsWith("@") && pinnedGet(keys[i].substring(1)) != null) { pinAt = i; break; }
        // pinGen in the tag makes a re-pinned image redraw.
        String tag = TextUtils.join("|", keys) + "#" + pinAt + (pinAt >= 0 ? ":" + pinGen : "");
        // E.g. keys {"@p","u"} with p pinned and pinGen 3 give "@p|u#0:3". The early return needs
        // a drawable too, so a view whose load failed is tried again.
        if (tag.equals(v.getTag()) && v.getDrawable() != null) return; // already showing this
        // Keys are checked in order, so a memory hit on an earlier key beats a pinned image on a
        // later one.
        for (int i = 0; i < keys.length; i++) {
            Bitmap b = keys[i] == null ? null : keys[i].startsWith("@")
                ? pinnedGet(keys[i].substring(1)) : mem.get(keys[i]);
            if (b != null) { v.setTag(tag); v.setImageBitmap(b); return; }
        }
        // Keep showing the last image for the same bare key while the new one loads.
        v.setTag(tag);
        // The tag was set before this, so the Job's results match it; the stale image is only a
        // placeholder and never cached under the new key.
        Bitmap old = null;
        for (int i = 0; i < keys.length && old == null; i++) old = stale(keys[i]);
        if (old != null) v.setImageBitmap(old); else v.setImageDrawable(null);
        // Runs even when a stale image is shown, so the newer key still loads.
        pool.execute(new Job(v, keys, tag, max));
    }

    // Raw bytes for a data: url, a bundled asset, or an http(s) url; paths
    // starting with "/" are resolved against Api.base().
    static byte[] rawFor(String key) {
        // Any exception while reading or fetching yields null, which Job treats as a possibly
        // transient failure.
        try {
            if (key.startsWith("data:")) {
                int i = key.indexOf("base64,");
                if (i < 0) return null;
                return Base64.decode(key.substring(i + 7), Base64.DEFAULT);
            }
            if (key.startsWith("file:///android_asset/")) return assetBytes(key.substring(22));
            // Only a leading slash gets Api.base() prepended; the result then needs to start with
            // "http" to be fetched.
            if (key.startsWith("/")) key = Api.base() + key;
            // Keys of any other scheme fall through to null.
            if (key.startsWith("http")) return fetchBytes(key);
        } catch (Throwable e) { }
        return null;
    }

    // GIF, or a WebP with an ANIM chunk within its first 4KB.
    static boolean animated(byte[] b) {
        // The 16-byte minimum keeps the WebP header checks at indices 8 to 11 in bounds.
        if (b == null || b.length < 16) return false;
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return true;
        if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
            && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            // Stopping at length - 4 keeps b[i + 3] in bounds; the scan begins after the 12-byte
            // RIFF/WEBP header.
            int end = Math.min(b.length - 4, 4096);
            for (int i = 12; i < end; i++)
                if (b[i] == 'A' && b[i + 1] == 'N' && b[i + 2] == 'I' && b[i + 3] == 'M') return true;
        }
        return false;
    }

    static Drawable animDrawable(byte[] bytes, int max) {
        try {
            // Needs API 28, which Job checks before calling. A failure returns null and Job falls
            // back to a static decode.
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)), new Size(max));
        } catch (Throwable e) { return null; }
    }

    // Header-decoded hook: limits the decoded size to twice max.
    static class Size implements ImageDecoder.OnHeaderDecodedListener {
        final int max;
        Size(int m) { max = m; }
        @Override
        public void onHeaderDecoded(ImageDecoder d, ImageDecoder.ImageInfo i, ImageDecoder.Source s) {
            int w = i.getSize().getWidth(), h = i.getSize().getHeight();
            // E.g. max 512 and a 3000x2000 image: 3000 > 1024, r = 1024/3000, target 1024x683.
            // Images up to twice max keep their size, and max 0 disables scaling.
            int big = Math.max(w, h);
            if (max > 0 && big > max * 2) {
                float r = (max * 2f) / big;
                d.setTargetSize(Math.max(1, Math.round(w * r)), Math.max(1, Math.round(h * r)));
            }
        }
    }

    static byte[] fetchBytes(String url) {
        // The missing list is checked before the disk cache, so a recently failed url gets no I/O
        // at all.
        if (isMissing(url)) return null;
        if (disk != null) {
            byte[] cached = disk.bytes(url);
            if (cached != null) return cached;
            // When the disk has no bytes and ImgCache.kind of the url is non-zero, the url is
            // marked missing and no request is sent.
            if (ImgCache.kind(Uri.parse(url)) != 0) { markMissing(url); return null; }
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            AppSig.sign(c);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
            // Redirects are followed, so this is the final response's code.
            int code = c.getResponseCode();
            // Not found or gone: remember it as missing.
            if (code == 404 || code == 410) { markMissing(url); return null; }
            // Other codes, and exceptions such as timeouts, return null without marking missing,
            // so Job may retry.
            if (code != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n; long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The total is checked before writing, so no more than MAX_BYTES is ever buffered.
                if (total > MAX_BYTES) { in.close(); return null; }
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) { return null;
        } finally { if (c != null) try { c.disconnect(); } catch (Exception e2) { } }
    }

    static byte[] assetBytes(String path) {
        try {
            if (am == null) return null;
            InputStream in = am.open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Throwable e) { return null; }
    }

    /**
     * Same request as fetchBytes but decodes the bytes itself, with a 6 s connect timeout, and
     * never reads or writes the missing list.
     */
    static Bitmap fetch(String url, int max) {
        if (disk != null) {
            byte[] cached = disk.bytes(url);
            if (cached != null) return decodeBytes(cached, max);
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            AppSig.sign(c);
            c.setConnectTimeout(6000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n; long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) { in.close(); return null; }
                out.write(buf, 0, n);
            }
            in.close();
            return decodeBytes(out.toByteArray(), max);
        } catch (Exception e) { return null;
        } finally { if (c != null) try { c.disconnect(); } catch (Exception e2) { } }
    }

    /**
     * Whole asset is buffered, then decoded with the same sampling as downloads; no AssetManager
     * gives null.
     */
    static Bitmap decodeAsset(String path, int max) {
        try {
            if (am == null) return null;
            InputStream in = am.open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return decodeBytes(out.toByteArray(), max);
        } catch (Throwable e) { return null; }
    }

    /**
     * tries counts earlier attempts for this tag, starting at 0 from load.
     */
    static class Job implements Runnable {
        final ImageView v; final String[] keys; final String tag; final int max; final int tries;
        Job(ImageView v, String[] keys, String tag, int max) { this(v, keys, tag, max, 0); }
        Job(ImageView v, String[] keys, String tag, int max, int tries) {
            this.v = v; this.keys = keys; this.tag = tag; this.max = max; this.tries = tries;
        }
        public void run() {
            // Run below the UI thread's priority.
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Exception e) { }
            // Set when some key produced no bitmap yet was not marked missing, e.g. a timeout or a
            // 5xx.
            boolean transient_ = false;
            for (String key : keys) {
                if (key == null || key.startsWith("@") || isMissing(key)) continue; // pinned or dead: skip
                // Checked again because another Job may have cached this key since load ran.
                Bitmap b = mem.get(key);
                boolean fresh = b == null;
                if (fresh) {
                    byte[] raw = rawFor(key);
                    // Animated images go straight to the view as a Drawable, not into the cache.
                    if (raw != null && animated(raw) && Build.VERSION.SDK_INT >= 28) {
                        Drawable ad = animDrawable(raw, max);
                        // Animated results return at once and are never remembered, so each later
                        // load decodes them again.
                        if (ad != null) { ui.post(new ApplyD(v, tag, ad)); return; }
                    }
                    b = raw != null ? decodeBytes(raw, max) : null;
                    // isMissing is asked again because fetchBytes may have just marked a 404/410,
                    // which must not cause a retry.
                    if (b != null) remember(key, b);
                    else if (!isMissing(key) && !(key.startsWith("/") && isMissing(Api.base() + key))) transient_ = true;
                }
                // The first key to yield a bitmap ends the Job; later keys are not tried.
                if (b != null) { ui.post(new Apply(v, tag, b)); return; }
            }
            // Failed without being marked missing: try again later, at most twice.
            if (transient_ && tries < 2) ui.post(new Retry(v, keys, tag, max, tries + 1));
        }
    }

    // One main-handler shot: back-off costs no worker, and a view that moved
    // on cancels itself by its tag.
    static class Retry implements Runnable {
        final ImageView v; final String[] keys; final String tag; final int max; final int tries;
        Retry(ImageView v, String[] keys, String tag, int max, int tries) {
            this.v = v; this.keys = keys; this.tag = tag; this.max = max; this.tries = tries;
        }
        public void run() {
            // Dropped if the view was given other keys while this was queued.
            if (!tag.equals(v.getTag())) return;
            // Retry 1 waits 2000 ms and retry 2 waits 5000 ms.
            ui.postDelayed(new Go(v, keys, tag, max, tries), tries == 1 ? 2000 : tries == 2 ? 5000 : 10000);
        }
    }
    static class Go implements Runnable {
        final ImageView v; final String[] keys; final String tag; final int max; final int tries;
        Go(ImageView v, String[] keys, String tag, int max, int tries) {
            this.v = v; this.keys = keys; this.tag = tag; this.max = max; this.tries = tries;
        }
        public void run() {
            // Checked again after the delay, since the view may have been reused meanwhile.
            if (!tag.equals(v.getTag())) return;
            pool.execute(new Job(v, keys, tag, max, tries));
        }
    }

    /**
     * Main-looper handler: ImageViews are only touched on the UI thread.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());

    static class Apply implements Runnable {
        final ImageView v; final String tag; final Bitmap b;
        Apply(ImageView v, String tag, Bitmap b) { this.v = v; this.tag = tag; this.b = b; }
        /**
         * A stale result for keys the view no longer shows is discarded.
         */
        public void run() { if (tag.equals(v.getTag())) v.setImageBitmap(b); }
    }
    // Shows a decoded Drawable and starts it if it is animated.
    static class ApplyD implements Runnable {
        final ImageView v; final String tag; final Drawable d;
        ApplyD(ImageView v, String tag, Drawable d) { this.v = v; this.tag = tag; this.d = d; }
        public void run() {
            if (!tag.equals(v.getTag())) return;
            v.setImageDrawable(d);
            // A repeat count of -1 loops forever.
            if (Build.VERSION.SDK_INT >= 28 && d instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) d).setRepeatCount(-1);
                ((AnimatedImageDrawable) d).start();
            }
        }
    }

    // Small LRU with a byte ceiling.
    static class Cache {
        /**
         * Access order: get moves an entry to the end, so iteration starts at the least recently
         * used.
         */
        private final LinkedHashMap<String, Bitmap> m = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
        private final int maxSize;
        private int size = 0;
        Cache(int max) { maxSize = max; }
        synchronized Bitmap get(String k) { return k == null ? null : m.get(k); }
        synchronized void put(String k, Bitmap b) {
            if (k == null || b == null) return;
            Bitmap old = m.put(k, b);
            // Replacing a key subtracts the old bitmap's bytes so size tracks only held bitmaps.
            if (old != null) size -= old.getByteCount();
            size += b.getByteCount();
            Iterator<Map.Entry<String, Bitmap>> it = m.entrySet().iterator();
            // Evicts from the eldest until under the cap. The new entry is last, so it only goes
            // when it alone exceeds the cap; a 30 MB bitmap with a 28 MB cap empties the cache to
            // size 0.
            while (size > maxSize && it.hasNext()) {
                Map.Entry<String, Bitmap> e = it.next();
                size -= e.getValue().getByteCount();
                it.remove();
            }
        }
        /**
         * Forgets bitmaps only; lastOf still names keys, whose stale() lookups then return null.
         */
        synchronized void evictAll() { m.clear(); size = 0; }
    }

    // Empties the memory cache and the list of missing urls.
    static void clearMem() { mem.evictAll(); synchronized (missing) { missing.clear(); } }
}
