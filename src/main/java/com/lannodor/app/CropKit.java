/*
 * Runs a photo through the native cropper (NCrop, held as MainActivity.crop) and hands the result
 * back once. crop() gives each request a negative id and keeps its Done under that id, decodes the
 * picked photo (content/file uri, plain path or data url) on a worker thread with sampling and EXIF
 * rotation, then on the UI thread leaves the bitmap in NCrop.pending and opens NCrop with the
 * request's options; the shell is hidden while the cropper is up. NCrop reports back through
 * finish(id, dataUrl), which runs the stored Done on the UI thread ("" when cancelled or failed)
 * and shows the shell again once no crop is on screen.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/** Static bridge between the photo pickers and NCrop. */
final class CropKit {
    private CropKit() {}

    /** Receives "data:image/jpeg;base64,..." or "" when nothing was produced. */
    interface Done { void done(String dataUrl); }

    /** Longest side the source is decoded to. */
    static final int MAX_SRC = 2048;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final HashMap<Integer, Done> WAIT = new HashMap<Integer, Done>();
    private static int seq = 0;
    private static MainActivity act;

    /**
     * Opens the cropper on srcPathOrUri with a frame of the given aspect (width / height); the
     * result is outWidthPx wide, JPEG at jpegQuality (0..1), delivered once to done.
     */
    static void crop(MainActivity a, String srcPathOrUri, String title, double aspect, int outWidthPx,
                     double jpegQuality, Done done) {
        if (done == null) return;
        if (a == null) { UI.post(new Fin(done, "")); return; }
        act = a;
        int id;
        synchronized (WAIT) {
            seq = seq <= -1000000 ? -1 : seq - 1;
            id = seq;
            WAIT.put(id, done);
        }
        Thread t = new Thread(new Load(a, srcPathOrUri, title, aspect, outWidthPx, jpegQuality, id), "crop-load");
        t.setDaemon(true);
        t.start();
    }

    /** NCrop's answer for request id; the Done runs once, on the UI thread. */
    static void finish(int id, String dataUrl) {
        Done d;
        synchronized (WAIT) { d = WAIT.remove(id); }
        UI.post(new Fin(d, dataUrl == null ? "" : dataUrl));
    }

    /** Decodes a content/file uri, a path or a data url, at most MAX_SRC on the long side. */
    static Bitmap decode(Context c, String src) {
        if (src == null || src.length() == 0) return null;
        try {
            if (src.startsWith("data:")) return NImg.decodeData(src, MAX_SRC);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = open(c, src);
            if (in == null) return null;
            try { BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
            int big = Math.max(o.outWidth, o.outHeight);
            if (big <= 0) return null;
            int sample = 1;
            while (big > MAX_SRC * sample) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            in = open(c, src);
            if (in == null) return null;
            Bitmap b;
            try { b = BitmapFactory.decodeStream(in, null, d); } finally { in.close(); }
            if (b == null) return null;
            int deg = 0;
            in = open(c, src);
            if (in != null) {
                try {
                    int or = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    deg = or == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : or == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : or == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                } catch (Throwable ignored) {
                } finally { in.close(); }
            }
            if (deg != 0) {
                Matrix m = new Matrix();
                m.postRotate(deg);
                Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (r != b) b.recycle();
                b = r;
            }
            return b;
        } catch (Throwable t) { return null; }
    }

    private static InputStream open(Context c, String src) throws Exception {
        if (src.startsWith("/")) return new FileInputStream(src);
        return c.getContentResolver().openInputStream(Uri.parse(src));
    }

    /** Worker: decode, then open the cropper on the UI thread. */
    static final class Load implements Runnable {
        final MainActivity a; final String src, title; final double aspect, q; final int ow, id;
        Load(MainActivity a, String src, String title, double aspect, int ow, double q, int id) {
            this.a = a; this.src = src; this.title = title; this.aspect = aspect; this.ow = ow; this.q = q; this.id = id;
        }
        @Override public void run() {
            Bitmap b = decode(a, src);
            UI.post(new Open(this, b));
        }
    }

    static final class Open implements Runnable {
        final Load l; final Bitmap b;
        Open(Load l, Bitmap b) { this.l = l; this.b = b; }
        @Override public void run() {
            MainActivity a = l.a;
            if (b == null) {
                a.natToast("Could not open this photo");
                finish(l.id, "");
                return;
            }
            if (a.crop == null || a.isFinishing()) { finish(l.id, ""); return; }
            try {
                JSONObject o = new JSONObject();
                o.put("id", l.id);
                o.put("ar", l.aspect > 0 ? l.aspect : 1.0);
                o.put("ow", l.ow);
                o.put("q", l.q);
                o.put("title", l.title == null || l.title.length() == 0 ? "Adjust photo" : l.title);
                NCrop.pending = b;
                a.crop.open(o.toString());
                if (a.crop.showing() && a.shell != null) a.shell.setCrop(true);
            } catch (Throwable t) {
                NCrop.pending = null;
                finish(l.id, "");
            }
        }
    }

    /** Runs the Done and gives the shell back when no crop is showing any more. */
    static final class Fin implements Runnable {
        final Done d; final String url;
        Fin(Done d, String url) { this.d = d; this.url = url; }
        @Override public void run() {
            MainActivity a = act;
            if (a != null && a.shell != null && (a.crop == null || !a.crop.showing())) a.shell.setCrop(false);
            if (d == null) return;
            try { d.done(url); } catch (Throwable t) { CrashLog.soft("crop done", t); }
        }
    }
}
