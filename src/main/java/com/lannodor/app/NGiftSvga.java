/*
 * Plays one .svga gift at a time in a full-screen overlay and calls act.gvEnd with the gift id
 * when it ends, fails or times out. A single generation counter ties the asynchronous pieces
 * together. play bumps it, and every callback object (Parsed, Ended, Cut, Gone, Face, SetFace)
 * captures the value at creation. Each one acts only if that value still matches, so a newer play
 * or a finish makes everything still pending from the old gift do nothing. Face downloads avatars
 * on its own thread, and SetFace posts the results back to the view's thread.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen overlay that plays a .svga gift once and reports back to the
 * activity when it ends, so gifts can play one after another.
 *
 * Spec is either the animation url alone, or the animation url on the first
 * line followed by up to two avatar urls, one per line. Each avatar url that
 * starts with "http" is fetched, cropped to a circle and set as the dynamic
 * image "touxiang{slot}" of the animation.
 */
public class NGiftSvga extends FrameLayout {

    final MainActivity act;
    private final SVGAImageView imageView;
    private SVGAParser parser;
    private int id = 0;         // id of the gift currently shown
    private int generation = 0; // bumped per gift so a stale play can't hide a newer one
    private SVGADynamicEntity dynamicEntity = null;

    public NGiftSvga(Context ctx, MainActivity act) {
        super(ctx);
        this.act = act;
        setClickable(false);
        setFocusable(false);
        imageView = new SVGAImageView(ctx, null, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLoops(1);
        imageView.setClearsAfterStop(true);
        imageView.setClickable(false);
        addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    /** Play a gift. {@code url} may be the animation url alone or "animation\navatar...". */
    public void play(final String url, final int grantId, final int fallbackMax) {
        // Pre-incrementing invalidates everything still pending from the previous gift. For
        // example, if that gift ran as generation 3, this call makes it 4, so a late Cut(3) or
        // Parsed(3) returns early.
        final int gen = ++generation;
        id = grantId;
        dynamicEntity = null;
        String parse = url;
        if (url != null && url.indexOf('\n') >= 0) {
            // For "anim\nav1\nav2" the parts are [anim, av1, av2]. The first part is always the
            // animation url, and any part beyond index 2 is ignored.
            String[] parts = url.split("\n");
            parse = parts[0];
            dynamicEntity = new SVGADynamicEntity();
            // slot k (1-based, at most 2) -> dynamic image key "touxiang{k}"
            for (int i = 1; i < parts.length && i <= 2; i++) {
                if (parts[i] == null || !parts[i].startsWith("http")) continue;
                final int slot = i;
                new Thread(new Face(this, gen, dynamicEntity, parts[i].trim(), "touxiang" + slot)).start();
            }
        }
        // A fallbackMax of zero or less falls back to 12000 ms.
        final int maxMs = fallbackMax > 0 ? fallbackMax : 12000;
        try { imageView.stopAnimation(true); } catch (Throwable ignored) {}
        if (act.roomDlg != null && act.roomDlg.showing()) act.roomDlg.bringToFront();
        setVisibility(VISIBLE);
        animate().cancel();
        setAlpha(1f);
        // safety net: never strand the queue if the SVGA callback never fires
        postDelayed(new Cut(this, gen), maxMs + 15000);
        try {
            if (parser == null) parser = new SVGAParser(getContext());
            // Decoding is asynchronous and the result comes back through Parsed. A malformed URL
            // or any other exception ends the gift at once, so the queue still gets its end
            // report.
            parser.decodeFromURL(new URL(parse), new Parsed(this, gen, maxMs), null);
        } catch (Throwable t) {
            finish(gen);
        }
    }

    void ready(SVGAVideoEntity video, final int gen, final int maxMs) {
        // A decode that finishes after a newer play, or after the overlay was hidden, is dropped.
        if (gen != generation || getVisibility() != VISIBLE) return;
        try {
            imageView.setCallback(new Ended(this, gen));
            // The same entity object is later filled by SetFace, so avatars that arrive after
            // playback has started still show up on redraw.
            if (dynamicEntity != null) imageView.setVideoItem(video, dynamicEntity);
            else imageView.setVideoItem(video);
            imageView.startAnimation();
            // This second ceiling is timed from the start of the animation. Whichever of Ended or
            // this Cut fires first ends the gift, and the other then fails the generation check.
            postDelayed(new Cut(this, gen), maxMs); // hard ceiling on the declared duration
        } catch (Throwable t) {
            finish(gen);
        }
    }

    /**
     * Ends the current gift at most once. Incrementing generation makes any other callback holding
     * the same gen return early. Gone captures the new value, so a play that starts during the 300
     * ms fade changes generation again and keeps Gone from hiding the new gift.
     */
    void finish(final int gen) {
        if (gen != generation) return;     // already finished or superseded
        if (getVisibility() != VISIBLE) return;
        final int giftId = id;
        final int done = ++generation;     // guard against double-finish
        animate().alpha(0f).setDuration(300).withEndAction(new Gone(this, done)).start();
        act.gvEnd(giftId);
    }

    /**
     * Passes the current generation so it ends whatever is showing, and does nothing while the
     * overlay is hidden.
     */
    public void stopNow() { finish(generation); }

    /* --- callbacks --- */

    static class Parsed implements SVGAParser.ParseCompletion {
        final NGiftSvga o; final int gen; final int maxMs;
        Parsed(NGiftSvga o, int g, int m) { this.o = o; this.gen = g; this.maxMs = m; }
        public void onComplete(SVGAVideoEntity video) { o.ready(video, gen, maxMs); }
        public void onError() { o.finish(gen); }
    }

    static class Ended implements SVGACallback {
        final NGiftSvga o; final int gen;
        Ended(NGiftSvga o, int g) { this.o = o; this.gen = g; }
        public void onFinished() { o.finish(gen); }
        /**
         * With loops set to 1, a repeat also means the single pass is over.
         */
        public void onRepeat() { o.finish(gen); }
        public void onPause() {}
        public void onStep(int frame, double percentage) {}
    }

    static class Cut implements Runnable {
        final NGiftSvga o; final int gen;
        Cut(NGiftSvga o, int g) { this.o = o; this.gen = g; }
        public void run() { o.finish(gen); }
    }

    static class Gone implements Runnable {
        final NGiftSvga o; final int gen;
        Gone(NGiftSvga o, int g) { this.o = o; this.gen = g; }
        public void run() {
            if (gen != o.generation) return;
            try { o.imageView.stopAnimation(true); } catch (Throwable ignored) {}
            o.setVisibility(GONE);
        }
    }

    /** Fetch an avatar image, crop it to a circle, and hand it to the entity for the
     *  given SVGA image key ("touxiang{slot}") -- runs off the main thread. */
    static class Face implements Runnable {
        final NGiftSvga o; final int gen; final SVGADynamicEntity ent;
        final String url; final String key;
        Face(NGiftSvga o, int g, SVGADynamicEntity ent, String url, String key) {
            this.o = o; this.gen = g; this.ent = ent; this.url = url; this.key = key;
        }
        public void run() {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            InputStream in = null;
            try {
                // Connect and read time out after 6 and 8 seconds. Any failure is swallowed, and
                // the animation plays without that dynamic image.
                c = (HttpURLConnection) new URL(url).openConnection();
                AppSig.sign(c);
                c.setConnectTimeout(6000);
                c.setReadTimeout(8000);
                in = c.getInputStream();
                Bitmap raw = BitmapFactory.decodeStream(in);
                if (raw != null) bmp = round(raw);
            } catch (Throwable ignored) {
            } finally {
                try { if (in != null) in.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
            }
            // Bitmaps are handed to the entity only on the view's thread, through post.
            if (bmp != null) o.post(new SetFace(o, gen, ent, bmp, key));
        }

        /** Center-crop to a square (scaled down to at most 300px) and clip it to a circle. */
        static Bitmap round(Bitmap b) {
            // Worked example: an 800x600 image gives s=600 and a crop from x=100, y=0. It is
            // scaled down to t=300 and drawn as a circle of radius 150.
            int s = Math.min(b.getWidth(), b.getHeight());
            Bitmap sq = Bitmap.createBitmap(b, (b.getWidth() - s) / 2, (b.getHeight() - s) / 2, s, s);
            final int t = Math.min(s, 300);
            if (t != s) sq = Bitmap.createScaledBitmap(sq, t, t, true);
            Bitmap out = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The output starts fully transparent, so everything outside the drawn circle stays
            // clear. CLAMP does not matter here because the circle lies inside the t-by-t square.
            p.setShader(new BitmapShader(sq, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Canvas c = new Canvas(out);
            float r = t / 2f;
            c.drawCircle(r, r, r, p);
            return out;
        }
    }

    static class SetFace implements Runnable {
        final NGiftSvga o; final int gen; final SVGADynamicEntity ent;
        final Bitmap bmp; final String key;
        SetFace(NGiftSvga o, int g, SVGADynamicEntity ent, Bitmap b, String key) {
            this.o = o; this.gen = g; this.ent = ent; this.bmp = b; this.key = key;
        }
        public void run() {
            if (gen != o.generation) return;   // gift already over / superseded
            try {
                // Updates the entity already attached to the image view, and invalidate forces a
                // redraw with the new image.
                ent.setDynamicImage(bmp, key);
                o.imageView.invalidate();
            } catch (Throwable ignored) {}
        }
    }
}
