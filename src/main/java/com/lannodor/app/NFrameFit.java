/*
 * Sizes and places an image overlay inside a FrameLayout so its box lines up with the see-through
 * hole of a frame picture. attach creates the view with a starting percent geometry and starts the
 * image load. When an image arrives through setImageBitmap or setImageDrawable, fit or geoOf
 * measures the hole through measure, which tries flood and then radial, and apply turns the
 * percent rect into pixel margins and size. Results are kept in two static weak maps shared by all
 * instances, and views in one Link all adopt the largest rect offered to it.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.WeakHashMap;

import org.json.JSONArray;

/** ImageView that re-fits its own FrameLayout params to the transparent
    interior of the frame image it shows. Geometry is (left, top, width,
    height) in % of the frame size; a pixel flood (or, failing that, a
    radial ray scan) over a downscaled copy finds the interior. Results
    are cached per bitmap and per drawable. */
public class NFrameFit extends ImageView {
    /** Linked views share one rect: the largest offered rect (by area)
        wins and every member re-fits to it. */
    static class Link {
        /** Currently shared rect; null until a rect is offered. */
        float[] best;
        /**
         * Members are kept in join order; setLink checks contains, so a view appears at most once.
         */
        final ArrayList<NFrameFit> members = new ArrayList<>();
        /** Keeps g if there is no rect yet or g covers a larger area,
            then applies the current rect to all members. */
        void offer(NFrameFit v, float[] g) {
            if (g != null) {
                // Area is compared in percent units: a 129x129 rect (16641) replaces a 120x120 one
                // (14400). An equal area keeps the earlier rect.
                if (best == null || g[2] * g[3] > best[2] * best[3]) best = g;
            }
            // Every member re-applies even when g was null or smaller, so a view that just joined
            // picks up the existing shared rect.
            if (best != null) {
                for (int i = 0; i < members.size(); ++i) {
                    members.get(i).apply(best);
                }
            }
        }
    }
    /**
     * Null when the view is not linked. Geometry measured by fit or setImageDrawable is applied
     * directly and is not offered to the link.
     */
    Link link;
    /**
     * Joining a new link never removes the view from a previous link's members.
     */
    void setLink(Link l) { link = l; if (l != null && !l.members.contains(this)) l.members.add(this); }
    /** Joins the link and offers the given geometry to it. */
    void setLink(Link l, float[] g) { setLink(l); if (l != null) l.offer(this, g); }
    public NFrameFit(Context c, float scale, int inset) {
        super(c); this.scale = scale; this.inset = inset;
        // FIT_XY stretches the image over the whole box, so percent geometry maps directly onto
        // image pixels.
        setScaleType(ScaleType.FIT_XY);
    }
    static void attach(android.widget.FrameLayout frame, JSONArray pkgUs,
                       JSONArray geo, float scale) {
        attach(frame, pkgUs, geo, scale, null);
    }
    /** Adds a NFrameFit overlay to the frame, placed by geo (four numbers
        in %, default -14.5/-14.5/129/129), optionally joins the link,
        and loads the images listed in pkgUs. No-op when there is nothing
        to load. */
    static void attach(android.widget.FrameLayout frame, JSONArray pkgUs,
                       JSONArray geo, float scale, Link link) {
        // Returns before touching the frame, so a frame with nothing to load keeps its clipping
        // and background.
        if (frame == null || pkgUs == null || pkgUs.length() == 0) return;
        android.content.Context c = frame.getContext();
        // Clipping is turned off because the default geometry overhangs the frame: a -14.5% left
        // margin plus 129% width reaches to 114.5%.
        frame.setClipChildren(false); frame.setClipToPadding(false);
        frame.setBackground(null);
        float l, t, w, h;
        if (geo != null && geo.length() == 4) {
            // optDouble gives NaN for a missing or non-numeric entry, and casting NaN to int gives
            // 0, so such a field ends up as a zero size or margin.
            l = (float) geo.optDouble(0); t = (float) geo.optDouble(1);
            w = (float) geo.optDouble(2); h = (float) geo.optDouble(3);
        } else {
            l = -14.5f; t = -14.5f; w = 129f; h = 129f;
        }
        // With scalePx 100 the default gives a 129x129 box; the (int) cast truncates -14.5 to a
        // margin of -14.
        float scalePx = NUi.dp(scale);
        // Inset 0 keeps apply's margins on the same scale as the ones computed here.
        NFrameFit iv = new NFrameFit(c, scalePx, 0);
        iv.setScaleType(ScaleType.FIT_XY);
        android.widget.FrameLayout.LayoutParams lp =
            new android.widget.FrameLayout.LayoutParams(
                (int) (scalePx * w / 100f), (int) (scalePx * h / 100f));
        lp.leftMargin = (int) (scalePx * l / 100f);
        lp.topMargin = (int) (scalePx * t / 100f);
        frame.addView(iv, lp);
        /* Join the link before the async load so the initial geometry
           is shared right away. */
        if (link != null) iv.setLink(link, new float[]{l, t, w, h});
        String[] urls = NRoomSheets.strs(pkgUs);
        NImg.load(iv, urls, (int) (scalePx * 2));
    }
    /** Pixel offset added to the left/top margins. */
    final int inset;
    /** Pixel size that 100% of the geometry maps to. */
    final float scale;
    /**
     * Last bitmap and drawable handled, so setting the same image again does not measure or re-lay
     * out again.
     */
    private Bitmap lastBitmap;
    private Drawable lastDrawable;
    @Override public void setImageBitmap(Bitmap b) {
        super.setImageBitmap(b);
        // fit runs after super, so the image is shown even when no hole is found and the layout
        // stays as it was.
        fit(b);
    }
    /** Bitmap drawables are measured like bitmaps; other drawables are
        rendered and measured through geoOf. */
    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        // Bitmap drawables go through fit and so share the lastBitmap check and geoCache.
        if (d instanceof BitmapDrawable) {
            fit(((BitmapDrawable) d).getBitmap());
        } else if (d != null && d != lastDrawable) {
            lastDrawable = d;
            lastBitmap = null;
            float[] g = geoOf(d);
            if (g != null) apply(g);
        }
    }
    private void fit(Bitmap b) {
        // Null or the same bitmap is ignored, keeping the current layout.
        if (b == null || b == lastBitmap) return;
        lastBitmap = b;
        lastDrawable = null;
        float[] g = geoCache.get(b);
        if (g == null) {
            g = measure(b);
            // A failed measurement is not cached here, so that bitmap is measured again the next
            // time it arrives.
            if (g != null) geoCache.put(b, g);
        }
        if (g == null) return;
        apply(g);
    }
    /** Applies a geometry to our FrameLayout params, re-laying out only
        when something changed. */
    void apply(float[] g) {
        if (g == null) return;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without FrameLayout params, such as before addView, the geometry is dropped rather than
        // kept for later.
        if (!(lp instanceof android.widget.FrameLayout.LayoutParams)) return;
        android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) lp;
        // Example: width 129% with scale 200 gives round(258) = 258 px.
        int w = Math.round(g[2] * scale / 100f);
        int h = Math.round(g[3] * scale / 100f);
        /* Margins are shifted by `inset`. */
        int ml = Math.round(g[0] * scale / 100f) + inset;
        int mt = Math.round(g[1] * scale / 100f) + inset;
        // setLayoutParams only when a value differs; Link.offer re-applies to every member on each
        // offer, and this check keeps that from requesting layout for nothing.
        if (flp.width != w || flp.height != h
                || flp.leftMargin != ml || flp.topMargin != mt) {
            flp.width = w;
            flp.height = h;
            flp.leftMargin = ml;
            flp.topMargin = mt;
            setLayoutParams(flp);
        }
    }
    /** Geometry for any drawable: bitmap drawables use the bitmap cache;
        others are rendered to a scratch bitmap and cached per drawable,
        failed measurements included. */
    static float[] geoOf(Drawable d) {
        if (d == null) return null;
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b == null) return null;
            float[] g = geoCache.get(b);
            // Same lookup as fit, but lastBitmap is not updated because this method is static.
            if (g == null) { g = measure(b); if (g != null) geoCache.put(b, g); }
            return g;
        }
        // containsKey separates a cached failure (null value) from a drawable never measured.
        if (drawableGeoCache.containsKey(d)) return drawableGeoCache.get(d);
        float[] g = null;
        try {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            if (w > 0 && h > 0) {
                /* Cap the scratch bitmap at 256 px on its longer side. */
                float s = Math.min(1f, 256f / Math.max(w, h));
                w = Math.max(1, Math.round(w * s));
                h = Math.max(1, Math.round(h * s));
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas c = new android.graphics.Canvas(b);
                // The drawable's bounds are saved and restored, so rendering it here does not move
                // it wherever else it is drawn.
                Rect prev = d.copyBounds();
                d.setBounds(0, 0, w, h);
                d.draw(c);
                d.setBounds(prev);
                g = measure(b);
            }
        } catch (Throwable ignored) {}
        // Reached after any exception too, so the failure is cached as null and the drawable is
        // not rendered again.
        drawableGeoCache.put(d, g);
        return g;
    }
    static float[] measure(Bitmap b) {
        // flood is tried first; radial runs only when flood returns null.
        float[] g = flood(b);
        if (g != null) return g;
        return radial(b);
    }
    /** Fallback interior estimator: casts 72 rays from the image center
        and records, on each, the first pixel with alpha above 200. The
        35th-percentile radius, widened by 10%, sizes the hole. Works on
        a copy downscaled to at most 200 px. */
    static float[] radial(Bitmap src) {
        try {
            int W0 = src.getWidth(), H0 = src.getHeight();
            // Images under 8 px on either side give no result.
            if (W0 < 8 || H0 < 8) return null;
            float s = Math.min(1f, 200f / Math.max(W0, H0));
            int W = Math.max(1, Math.round(W0 * s));
            int H = Math.max(1, Math.round(H0 * s));
            Bitmap small = (W == W0 && H == H0)
                ? src : Bitmap.createScaledBitmap(src, W, H, true);
            int[] px = new int[W * H];
            small.getPixels(px, 0, W, 0, 0, W, H);
            float cx = W / 2f, cy = H / 2f;
            float[] hits = new float[72];
            int n = 0;
            for (int i = 0; i < 72; ++i) {
                double a = (i * 2 * Math.PI) / 72;
                float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
                // Radius runs from 2 to half the shorter side minus 1; a ray that reaches no
                // opaque pixel adds no hit.
                for (int r = 2; r <= Math.min(W, H) / 2 - 1; ++r) {
                    int px2 = Math.round(cx + dx * r);
                    int py2 = Math.round(cy + dy * r);
                    if (px2 < 0 || py2 < 0 || px2 >= W || py2 >= H) break;
                    // The unsigned shift by 24 takes the alpha byte of the ARGB pixel.
                    if ((px[py2 * W + px2] >>> 24) > 200) { hits[n++] = r; break; }
                }
            }
            /* At least 24 of the 72 rays must hit an opaque pixel. */
            if (n < 24) return null;
            Arrays.sort(hits, 0, n);
            /* 35th-percentile radius. */
            float r = hits[(int) (n * 0.35f)];
            /* Diameter, widened by 10%. */
            r *= 2f;
            r *= 1.1f;
            // Same bounds as flood: under 20% of the shorter side or over 95% of the longer side
            // is rejected.
            if (r < Math.min(W, H) * 0.2f) return null;
            if (r > Math.max(W, H) * 0.95f) return null;
            // Values are relative to the hole diameter r, so the hole spans 0–100% of the host
            // box. Example: W = H = 200, r = 100, cx = 100 gives left -50 and width 200, a 200%
            // image starting at -50%.
            return new float[]{
                (0.5f - (cx / r)) * 100f, (0.5f - (cy / r)) * 100f,
                (W / r) * 100f, (H / r) * 100f,
            };
        } catch (Throwable ignored) { return null; }
    }
    /**
     * Weak keys let an entry go once its bitmap is no longer reachable.
     */
    static final WeakHashMap<Bitmap, float[]> geoCache = new WeakHashMap<>();
    static final WeakHashMap<Bitmap, float[]> GEO = geoCache;
    /** Drawable-keyed twin of geoCache for non-bitmap drawables, so each
        distinct drawable is rendered and measured once. */
    static final WeakHashMap<Drawable, float[]> drawableGeoCache = new WeakHashMap<>();
    /** Breadth-first 4-connected flood from the center through pixels
        with alpha at most 160; the centroid and maximum radius of the
        filled region, widened by 14%, give the hole. */
    static float[] flood(Bitmap src) {
        try {
            int W0 = src.getWidth(), H0 = src.getHeight();
            if (W0 < 8 || H0 < 8) return null;
            /* Downsample to at most 160 px on the longer side. */
            float s = Math.min(1f, 160f / Math.max(W0, H0));
            int W = Math.max(1, Math.round(W0 * s));
            int H = Math.max(1, Math.round(H0 * s));
            Bitmap small = (W == W0 && H == H0)
                ? src : Bitmap.createScaledBitmap(src, W, H, true);
            int[] px = new int[W * H];
            small.getPixels(px, 0, W, 0, 0, W, H);
            int cx = W / 2, cy = H / 2;
            // Alpha above 160 at the center means the center is opaque.
            if ((px[cy * W + cx] >>> 24) > 160) {
                /* Center is opaque — step outward along the four axes
                   until a translucent pixel is found; bail if none. */
                boolean found = false;
                // Steps by 2 up to a third of the shorter side, trying right, left, down, up in
                // turn; the first translucent pixel becomes the new start.
                for (int r = 2; r < Math.min(W, H) / 3 && !found; r += 2) {
                    int[][] ds = {{r, 0}, {-r, 0}, {0, r}, {0, -r}};
                    for (int[] d : ds) {
                        int nx = cx + d[0], ny = cy + d[1];
                        if ((px[ny * W + nx] >>> 24) <= 160) {
                            cx = nx; cy = ny; found = true; break;
                        }
                    }
                }
                if (!found) return null;
            }
            // filled is set before a pixel is queued, so each pixel is queued at most once and W*H
            // slots are enough.
            boolean[] filled = new boolean[W * H];
            int[] queue = new int[W * H];
            queue[0] = cy * W + cx;
            filled[queue[0]] = true;
            long sumX = 0, sumY = 0;
            int count = 1;
            // count grows while the loop runs; the flood ends when head catches up with it.
            for (int head = 0; head < count; ++head) {
                int idx = queue[head];
                int x = idx % W, y = idx / W;
                sumX += x; sumY += y;
                /* Touched the image edge → the flood leaked outside the
                   frame; reject. */
                if (x == 0 || y == 0 || x == W - 1 || y == H - 1) return null;
                int[] nb = {idx - 1, idx + 1, idx - W, idx + W};
                for (int n : nb) {
                    if (!filled[n] && (px[n] >>> 24) <= 160) {
                        filled[n] = true;
                        queue[count++] = n;
                    }
                }
            }
            /* Reject a hole smaller than 2% of the image. */
            if (count < W * H * 0.02f) return null;
            float meanX = (float) sumX / count + 0.5f;
            float meanY = (float) sumY / count + 0.5f;
            float maxR2 = 0f;
            for (int i = 0; i < count; ++i) {
                int idx = queue[i];
                float dx = (idx % W) - meanX, dy = (idx / W) - meanY;
                float r = dx * dx + dy * dy;
                if (r > maxR2) maxR2 = r;
            }
            /* Diameter from the farthest filled pixel, widened by 14%. */
            float r = (float) Math.sqrt(maxR2) * 2f;
            r *= 1.14f;
            /* Sanity: reject below 20% of the shorter side or above 95%
               of the longer side. */
            if (r < Math.min(W, H) * 0.2f) return null;
            if (r > Math.max(W, H) * 0.95f) return null;
            // Same percent mapping as radial, centered on the flood's mean point instead of the
            // image center.
            return new float[]{
                (0.5f - (meanX / r)) * 100f,
                (0.5f - (meanY / r)) * 100f,
                (W / r) * 100f,
                (H / r) * 100f,
            };
        } catch (Throwable ignored) { return null; }
    }
}
