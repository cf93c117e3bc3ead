/*
 * Keeps a two-level cache of media fetched over HTTPS: a 24 MiB in-memory LRU of small byte
 * arrays, backed by files under vrcache, split into photos, gifts and themes. kind() sorts a URL
 * into one of those folders, or 0 for URLs that are never cached, and fileFor() names each file by
 * the SHA-1 of its URL. bytes() serves from memory, then from disk, then from bundled assets, and
 * otherwise downloads. URLs that carry cache-busting query parameters share one file keyed by the
 * stripped URL and are refreshed in the background when the full URL changes. Downloads run one at
 * a time per URL through the busy set, and trimNow() keeps the disk folders under LIMIT.
 */
package com.lannodor.app;

import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImgCache {

    /**
     * Disk budget of 1 GiB for photos, gifts and themes together, checked by trimNow(); the packed
     * folder is not counted.
     */
    static final long LIMIT = 1024L * 1024 * 1024;
    /**
     * Files at or under 512 KiB are also kept in memCache; larger ones are read from disk on every
     * call.
     */
    private static final int MAX_MEM_ITEM = 512 * 1024;
    /**
     * Downloads are refused when Content-Length exceeds 60 MiB, and they fail when the streamed
     * body passes that size.
     */
    private static final long MAX_FILE = 60L * 1024 * 1024;

    private final File photos, gifts, themes, packed;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * Holds the URLs being downloaded right now, and doubles as the monitor that waiting threads
     * block on until download() finishes.
     */
    private final HashSet<String> busy = new HashSet<String>();
    /**
     * Maps a URL that answered 404 or 410 to the time in milliseconds until which it is not
     * requested again.
     */
    private final HashMap<String, Long> missing = new HashMap<String, Long>();
    private final ByteLru memCache = new ByteLru(24L * 1024 * 1024);
    private AssetManager am;

    public void setAssets(AssetManager am) { this.am = am; }

    /**
     * Creates all four folders up front, so later writes of .part files into them can assume the
     * directory exists.
     */
    public ImgCache(File root) {
        photos = new File(root, "vrcache/photos");
        gifts = new File(root, "vrcache/gifts");
        themes = new File(root, "vrcache/themes");
        packed = new File(root, "vrcache/packed");
        themes.mkdirs(); packed.mkdirs();
        photos.mkdirs(); gifts.mkdirs();
    }

    /**
     * Returns 0 for do-not-cache, 1 for photos, 2 for gifts and media, 3 for themes; the tests run
     * in order and the first match wins. For example "/img/store/a.gif" gives 3 because the store
     * check comes before the .gif check, "/gifts/rose.svga" gives 2, "/api/gifts/send" gives 0 and
     * "/u/avatar/9" gives 1.
     */
    static int kind(Uri u) {
        if (u == null || !"https".equals(u.getScheme())) return 0;
        String p = u.getPath();
        if (p == null) return 0;
        p = p.toLowerCase(Locale.US);
        if (p.startsWith("/__music/") || p.startsWith("/voice")) return 0;
        if (p.endsWith(".html") || p.endsWith(".js") || p.endsWith(".css")) return 0;
        if (p.startsWith("/api/cp/ring/")) return 2;
        if (p.contains("/store/") && (p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".gif"))) {
            return 3;
        }
        if (p.endsWith(".gif") || p.endsWith(".svga") || p.endsWith(".mp4") || p.endsWith(".webm")
                || p.endsWith(".mp3") || p.endsWith(".ogg") || p.endsWith(".wav") || p.endsWith(".lottie") || p.endsWith(".pag")
                || p.contains("/gift") || p.contains("/tip") || p.contains("/effect")) {
            // These API paths contain "/gift" and would otherwise be cached as media, so they are
            // excluded here.
            if (p.equals("/api/gifts") || p.equals("/api/gifts/") || p.startsWith("/api/gifts/send")) return 0;
            return 2;
        }
        if (p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".bmp") || p.endsWith(".svg")
                || p.contains("/img/") || p.contains("/avatar") || p.contains("/photo")) {
            return 1;
        }
        return 0;
    }

    /**
     * The file name is the 40-character lowercase hex SHA-1 of the exact string passed in, so a
     * URL that differs by one character maps to a different file; it returns null only if hashing
     * fails.
     */
    private File fileFor(int k, String u) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(u.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) sb.append(String.format("%02x", d[i] & 0xff));
            File root = (k == 3) ? themes : (k == 2 ? gifts : photos);
            return new File(root, sb.toString());
        } catch (Exception e) { return null; }
    }

    /**
     * Scans bundle/_alias.txt on every call, where each line is a name, a space, then the asset
     * name; the first line whose text before the first space equals name wins, and any read error
     * gives null.
     */
    private String aliasFor(String name) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(am.open("bundle/_alias.txt"), "UTF-8"));
            String ln;
            try {
                while ((ln = r.readLine()) != null) {
                    int sp = ln.indexOf(' ');
                    if (sp > 0 && ln.substring(0, sp).equals(name)) return ln.substring(sp + 1).trim();
                }
            } finally { r.close(); }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Looks for a bundled copy of a cache file, matched by the same hashed name. It returns the
     * extracted copy in packed if one exists; otherwise it copies the asset from bundle/ to a
     * .part file and renames it, so a half-written copy is never picked up by the exists check. A
     * missing asset throws and yields null.
     */
    private File packedFor(File f) {
        if (f == null) return null;
        File cached = new File(packed, f.getName());
        if (cached.exists() && cached.length() > 0) return cached;
        if (am == null) return null;
        try {
            String alias = aliasFor(f.getName());
            InputStream in = am.open("bundle/" + (alias != null ? alias : f.getName()));
            File tmp = new File(cached.getPath() + ".part");
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } finally { out.close(); }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            } finally { in.close(); }
            if (tmp.renameTo(cached)) return cached;
        } catch (Exception e) {}
        return null;
    }

    private static String mimeFor(String name) {
        String l = name == null ? "" : name.toLowerCase(Locale.US);
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".webp")) return "image/webp";
        if (l.endsWith(".gif")) return "image/gif";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".mp4")) return "video/mp4";
        if (l.endsWith(".webm")) return "video/webm";
        if (l.endsWith(".mp3")) return "audio/mpeg";
        if (l.endsWith(".ogg")) return "audio/ogg";
        if (l.endsWith(".wav")) return "audio/wav";
        if (l.endsWith(".json") || l.endsWith(".lottie")) return "application/json";
        if (l.endsWith(".svga") || l.endsWith(".pag")) return "application/octet-stream";
        return "image/jpeg";
    }

    /**
     * Reads a whole file into memory, sized from its current length; any I/O error returns null
     * rather than throwing.
     */
    private byte[] readBytes(File f) {
        try {
            FileInputStream is = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) f.length());
            byte[] b = new byte[16384];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            is.close();
            return bo.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Drops the v, t, ts, _ and ver query parameters and empty segments, keeping the others in
     * order. For example "a.png?v=3&w=100" becomes "a.png?w=100" and "a.png?t=9" becomes "a.png".
     * The match is by prefix, so "t=" also catches any parameter named exactly t.
     */
    static String bare(String u) {
        if (u == null) return null;
        int q = u.indexOf('?');
        if (q < 0) return u;
        String[] kv = u.substring(q + 1).split("&");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i++) {
            String s = kv[i];
            if (s.length() == 0) continue;
            if (s.startsWith("v=") || s.startsWith("t=") || s.startsWith("ts=") || s.startsWith("_=") || s.startsWith("ver=")) continue;
            sb.append(sb.length() == 0 ? "?" : "&").append(s);
        }
        return u.substring(0, q) + sb.toString();
    }

    /**
     * Memo of the last full URL written into each key's .ver file, so bytes() does not read that
     * file on every hit.
     */
    private final HashMap<String, String> verOf = new HashMap<String, String>();
    /**
     * Time of the last scheduled refresh per key, used to throttle refreshLater().
     */
    private final HashMap<String, Long> refreshAt = new HashMap<String, Long>();

    /**
     * Returns the full URL last stored for this cache file. A missing .ver file reads as the empty
     * string, which never equals a real URL, so such files always get a refresh. The memo is wiped
     * once it holds more than 5000 entries.
     */
    private String savedVer(File f, String key) {
        synchronized (verOf) {
            if (verOf.containsKey(key)) return verOf.get(key);
        }
        byte[] b = readBytes(new File(f.getPath() + ".ver"));
        String v = b == null ? "" : new String(b);
        synchronized (verOf) {
            if (verOf.size() > 5000) verOf.clear();
            verOf.put(key, v);
        }
        return v;
    }

    /**
     * Records that file f now holds the content of URL v, both in the memo and in a .ver file
     * beside it.
     */
    void markVer(File f, String key, String v) {
        synchronized (verOf) { verOf.put(key, v); }
        try {
            FileOutputStream o = new FileOutputStream(new File(f.getPath() + ".ver"));
            o.write(v.getBytes("UTF-8")); o.close();
        } catch (Exception e) {}
    }

    /**
     * Schedules at most one refresh per key every 60 seconds; the timestamp is taken before the
     * job runs, so a failed refresh also waits out the minute.
     */
    private void refreshLater(int k, String url, String key, File f) {
        long now = System.currentTimeMillis();
        synchronized (refreshAt) {
            Long last = refreshAt.get(key);
            if (last != null && now - last < 60000L) return;
            if (refreshAt.size() > 5000) refreshAt.clear();
            refreshAt.put(key, now);
        }
        bg.execute(new VerJob(this, k, url, key, f));
    }

    static class VerJob implements Runnable {
        private final ImgCache c; private final int k; private final String u, b; private final File f;
        VerJob(ImgCache c, int k, String u, String b, File f) { this.c = c; this.k = k; this.u = u; this.b = b; this.f = f; }
        public void run() { c.verOne(k, u, b, f); }
    }

    /**
     * Downloads over the existing file; download() writes to .part and renames, so readers keep
     * the old content until the new body is complete. Only on success are the version and memory
     * copy updated.
     */
    void verOne(int k, String url, String key, File f) {
        try {
            if (download(k, url, f)) { markVer(f, key, url); memCache.put(key, readBytes(f)); }
        } catch (Exception e) {}
    }

    /**
     * Memory is checked under the full URL first. Without cache-busting parameters, the file is
     * keyed by the URL, and a bundled copy takes priority over the cache folder. With them, the
     * file is keyed by bare(url): a first fetch downloads it and records the version, while a
     * later URL with a different version returns the stale bytes at once and refreshes in the
     * background.
     */
    public byte[] bytes(String url) {
        try {
            int k = kind(Uri.parse(url));
            if (k == 0) return null;
            byte[] hot = memCache.get(url);
            if (hot != null) return hot;
            String key = bare(url);
            if (key == null || key.equals(url)) {
                File f = fileFor(k, url);
                if (f == null) return null;
                File pk = packedFor(f);
                if (pk != null) f = pk;
                if (!f.exists() || f.length() <= 0) {
                    if (isMissing(url)) return null;
                    if (!download(k, url, f)) return null;
                }
                // Touching the modification time marks the file as recently used, so trimNow(),
                // which deletes the oldest mtimes first, keeps it longer.
                f.setLastModified(System.currentTimeMillis());
                byte[] bb = readBytes(f);
                if (bb != null && bb.length <= MAX_MEM_ITEM) memCache.put(url, bb);
                return bb;
            }
            File f = fileFor(k, key);
            if (f == null) return null;
            if (!f.exists() || f.length() <= 0) {
                if (isMissing(url)) return null;
                if (!download(k, url, f)) return null;
                markVer(f, key, url);
                byte[] first = readBytes(f);
                if (first != null && first.length <= MAX_MEM_ITEM) memCache.put(key, first);
                return first;
            }
            byte[] b;
            if (!url.equals(savedVer(f, key))) refreshLater(k, url, key, f);
            b = memCache.get(key);
            if (b == null) {
                b = readBytes(f);
                if (b != null && b.length <= MAX_MEM_ITEM) memCache.put(key, b);
            }
            return b;
        } catch (Exception e) { return null; }
    }

    /**
     * Only checks the file named by the full URL; bundled copies and files stored under a stripped
     * key are not found here.
     */
    File cachedFile(String url) {
        try {
            int k = kind(Uri.parse(url));
            if (k == 0) return null;
            File f = fileFor(k, url);
            return (f != null && f.exists() && f.length() > 0) ? f : null;
        } catch (Exception e) { return null; }
    }

    private void background(int k, String url, File f) {
        synchronized (busy) { if (busy.contains(url)) return; }
        bg.execute(new BgJob(this, k, url, f));
    }

    static class BgJob implements Runnable {
        private final ImgCache c; private final int k; private final String u; private final File f;
        BgJob(ImgCache c, int k, String u, File f) { this.c = c; this.k = k; this.u = u; this.f = f; }
        public void run() { c.bgOne(k, u, f); }
    }

    void bgOne(int k, String url, File f) {
        try { if (!f.exists() || f.length() <= 0) { synchronized (busy) { if (busy.contains(url)) return; } download(k, url, f); } }
        catch (Exception e) {}
    }

    private static String sniffBytes(byte[] a, String def) {
        if (a != null && a.length >= 8 && a[4] == 'f' && a[5] == 't' && a[6] == 'y' && a[7] == 'p') return "video/mp4";
        if (a != null && a.length >= 4 && (a[0] & 0xff) == 0x1A && (a[1] & 0xff) == 0x45 && (a[2] & 0xff) == 0xDF && (a[3] & 0xff) == 0xA3) return "video/webm";
        return def;
    }

    private static String sniffMime(File f, String def) {
        try {
            FileInputStream is = new FileInputStream(f);
            byte[] h = new byte[12];
            int n = is.read(h);
            is.close();
            if (n >= 8 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') return "video/mp4";
            if (n >= 4 && (h[0] & 0xff) == 0x1A && (h[1] & 0xff) == 0x45 && (h[2] & 0xff) == 0xDF && (h[3] & 0xff) == 0xA3) return "video/webm";
            return def;
        } catch (Exception e) { return def; }
    }

    /**
     * Expired entries are removed when they are looked up, so a URL is tried again once its 10
     * minutes have passed.
     */
    private boolean isMissing(String url) {
        synchronized (missing) {
            Long until = missing.get(url);
            if (until == null) return false;
            if (until < System.currentTimeMillis()) { missing.remove(url); return false; }
            return true;
        }
    }

    /**
     * If another thread is already fetching this URL, waits up to 5 seconds on busy and reports
     * whether the file exists by then, without downloading itself. Because wait() releases the
     * monitor, the finishing thread can take it to remove the URL and notify.
     */
    private boolean download(int k, String url, File out) {
        synchronized (busy) {
            if (busy.contains(url)) {
                long end = System.currentTimeMillis() + 5000;
                long left;
                while (busy.contains(url) && (left = end - System.currentTimeMillis()) > 0) {
                    try { busy.wait(left); } catch (Exception e) { break; }
                }
                return out.exists() && out.length() > 0;
            }
            busy.add(url);
        }
        File tmp = new File(out.getPath() + ".part");
        HttpURLConnection c = null;
        boolean ok = false;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            AppSig.sign(c);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
            int rc = c.getResponseCode();
            // Remembers a not-found answer for 600000 ms, which is 10 minutes; once the map passes
            // 2000 entries it is emptied rather than trimmed.
            if (rc == 404 || rc == 410) {
                synchronized (missing) {
                    if (missing.size() > 2000) missing.clear();
                    missing.put(url, System.currentTimeMillis() + 600000L);
                }
            }
            if (rc != 200) return false;
            long clen = c.getContentLength();
            String ct = c.getContentType();
            if (clen >= 0 && clen > MAX_FILE) return false;
            // An HTML body usually means an error or login page, so it is not stored as media.
            if (ct != null && ct.toLowerCase(Locale.US).startsWith("text/html")) return false;
            InputStream is = c.getInputStream();
            OutputStream os = null;
            byte[] b = new byte[32768]; int n; long total = 0;
            try {
                os = new FileOutputStream(tmp);
            // When the body passes MAX_FILE the loop stops, and total stays above the limit, so ok
            // is false and the finally block deletes the .part file.
            while ((n = is.read(b)) > 0) { total += n; if (total > MAX_FILE) break; os.write(b, 0, n); }
            } finally { if (os != null) os.close(); is.close(); }
            ok = total > 0 && total <= MAX_FILE && tmp.renameTo(out);
            if (ok && total <= MAX_MEM_ITEM) { byte[] bb = readBytes(out); if (bb != null) memCache.put(url, bb); }
            if (ok) trimNow();
            return ok;
        } catch (Exception e) { return false; }
        finally {
            if (c != null) c.disconnect();
            if (!ok) tmp.delete();
            // Runs on every exit path, including early returns and exceptions, so waiters in the
            // branch above are always released.
            synchronized (busy) { busy.remove(url); busy.notifyAll(); }
        }
    }

    /**
     * Only the first 400 entries are considered, and only https URLs. Batches of more than 20 go
     * to the single background thread so they download one by one; smaller batches use the
     * 4-thread pool.
     */
    public void preload(String[] urls) {
        if (urls == null) return;
        boolean big = urls.length > 20;
        for (int i = 0; i < urls.length && i < 400; i++) {
            String u = urls[i];
            if (u != null && u.startsWith("https://")) {
                if (big) bg.execute(new Job(this, u));
                else pool.execute(new Job(this, u));
            }
        }
    }

    static class Job implements Runnable {
        private final ImgCache c; private final String u;
        Job(ImgCache c, String u) { this.c = c; this.u = u; }
        public void run() { c.preloadOne(u); }
    }

    /**
     * Skips URLs that are already on disk, bundled or recently not found. packedFor() also
     * extracts a bundled asset into packed as a side effect.
     */
    void preloadOne(String u) {
        try {
            int k = kind(Uri.parse(u));
            if (k == 0) return;
            File f = fileFor(k, u);
            if (f == null) return;
            if (f.exists() && f.length() > 0) return;
            if (packedFor(f) != null) return;
            if (isMissing(u)) return;
            download(k, u, f);
            trim();
        } catch (Exception e) {}
    }

    public void trim() { pool.execute(new TrimJob(this)); }

    static class TrimJob implements Runnable {
        private final ImgCache c;
        TrimJob(ImgCache c) { this.c = c; }
        public void run() { c.trimNow(); }
    }

    /**
     * Counts only finished cache files, leaving out .part and .ver, and returns early while the
     * total is at or under LIMIT.
     */
    void trimNow() {
        try {
            File[] roots = new File[]{photos, gifts, themes};
            ArrayList<File> files = new ArrayList<File>();
            long total = 0;
            for (int r = 0; r < roots.length; r++) {
                File[] kids = roots[r].listFiles();
                if (kids == null) continue;
                for (int i = 0; i < kids.length; i++) {
                    String n = kids[i].getName();
                    if (n.endsWith(".part") || n.endsWith(".ver")) continue;
                    files.add(kids[i]); total += kids[i].length();
                }
            }
            if (total <= LIMIT) return;
            int n = files.size();
            // Each sort key packs the file's mtime in the high bits and its list index in the low
            // 17 bits, so at most 131071 files can be ranked. For example, mtime 1000 and index 5
            // give 1000*131072+5; sorting ascending orders files oldest first, with ties broken by
            // index, and the mask 0x1FFFF recovers the index.
            if (n > 131071) n = 131071;
            long[] keys = new long[n];
            for (int i = 0; i < n; i++) keys[i] = (files.get(i).lastModified() * 131072L) + i;
            Arrays.sort(keys);
            // delete oldest files until the total is back under about 90% of the limit
            for (int j = 0; j < n && total > 966367642L; j++) {
                File f = files.get((int) (keys[j] & 0x1FFFF));
                long len = f.length();
                if (f.delete()) total -= len;
            }
        } catch (Exception e) {}
    }

    public void clearMem() { memCache.clear(); }

    /**
     * Deletes everything in photos, including .ver and .part files, and forgets not-found marks.
     * Gifts, themes and packed files stay.
     */
    public void clearPhotos() {
        memCache.clear();
        synchronized (missing) { missing.clear(); }
        File[] fs = photos.listFiles();
        if (fs != null) for (int i = 0; i < fs.length; i++) fs[i].delete();
    }

    public long totalBytes() {
        return size(photos) + size(gifts) + size(themes);
    }

    /**
     * Empties the three cache folders and the memory cache; extracted bundle copies in packed are
     * kept.
     */
    public void clearAll() {
        memCache.clear();
        synchronized (missing) { missing.clear(); }
        File[] roots = new File[]{photos, gifts, themes};
        for (int r = 0; r < roots.length; r++) {
            File[] fs = roots[r].listFiles();
            if (fs == null) continue;
            for (int i = 0; i < fs.length; i++) fs[i].delete();
        }
    }

    /**
     * Returns the sizes of photos, gifts and themes in whole MiB, rounded down and joined by
     * commas, for example "12,0,3". Unlike trimNow(), these sizes include .ver and .part files.
     */
    public String stats() {
        return (size(photos) / 1048576) + "," + (size(gifts) / 1048576) + "," + (size(themes) / 1048576);
    }

    private long size(File d) {
        long s = 0;
        File[] fs = d.listFiles();
        if (fs != null) for (int i = 0; i < fs.length; i++) s += fs[i].length();
        return s;
    }

    /**
     * Byte-bounded LRU whose map is in access order, so get() moves an entry to the tail and
     * eviction removes from the head, the least recently used. size always equals the sum of the
     * stored array lengths. Replacing a key first subtracts the old array, and a single value
     * larger than max is ignored rather than clearing the cache.
     */
    static final class ByteLru {
        private final long max;
        private long size = 0;
        private final LinkedHashMap<String, byte[]> map =
                new LinkedHashMap<String, byte[]>(64, 0.75f, true);
        ByteLru(long maxBytes) { max = maxBytes; }
        synchronized byte[] get(String k) { return map.get(k); }
        synchronized void clear() { map.clear(); size = 0; }
        synchronized void put(String k, byte[] v) {
            if (k == null || v == null || v.length > max) return;
            byte[] old = map.put(k, v);
            if (old != null) size -= old.length;
            size += v.length;
            while (size > max && !map.isEmpty()) {
                Iterator<Map.Entry<String, byte[]>> it = map.entrySet().iterator();
                Map.Entry<String, byte[]> e = it.next();
                size -= e.getValue().length;
                it.remove();
            }
        }
    }

    static class Lim extends FilterInputStream {
        private long left;
        Lim(InputStream in, long max) { super(in); left = max; }
        public int read() throws IOException {
            if (left <= 0) return -1;
            int r = super.read();
            if (r >= 0) left--;
            return r;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int want = (int) Math.min(len, left);
            int r = super.read(b, off, want);
            if (r > 0) left -= r;
            return r;
        }
    }
}
