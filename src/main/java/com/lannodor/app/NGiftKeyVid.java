/*
 * Plays a key-colour ("green screen") gift or entry video in a full-screen overlay and calls
 * act.gvEnd with the gift id when it ends, fails or times out. The key JSON is the "kc"/"key"
 * object GiftFx, StoreCtl and RoomLook pass on: c = the key colours ("#RRGGBB" strings), vt / vb /
 * vf = top and bottom edge fades, vm = mute, vl = loop, fr = show inside the royal frame. A
 * MediaPlayer decodes into a TextureView that is drawn at near-zero alpha, so its frames exist but
 * are not seen. Each new frame (onSurfaceTextureUpdated) is copied down to a small bitmap with
 * getBitmap, handed to one worker thread that turns pixels near a key colour transparent (chroma
 * distance with a soft edge, plus spill removal), and the finished bitmap is posted back to
 * KeyView, which draws it centre-cropped. Frames that arrive while the worker is busy are dropped.
 * Lifecycle and sources (asset, ImgCache file or url) follow NGiftVid: every callback captures the
 * generation and does nothing once a newer play or a finish has bumped it.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen key-colour video overlay (act.giftKeyVid). */
public class NGiftKeyVid extends FrameLayout {

    final MainActivity act;
    /** Decoder target; drawn at TV_ALPHA so the raw (unkeyed) video never shows. */
    private final TextureView tv;
    private final KeyView keyView;
    private final RoyalFrameView frameView;
    private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Any alpha above View's draw threshold keeps the texture layer updating. */
    private static final float TV_ALPHA = 0.01f;
    /** Longest side of the keyed frame, in pixels. */
    private static final int PROC_MAX = 480;

    private MediaPlayer mp;
    private Surface surface;
    private int id = 0;
    private int generation = 0;
    private int vw = 0, vh = 0;
    private float vt = 0f, vb = 0f, vf = 0.12f;
    private boolean vmute = false, vloop = false, vframe = false;
    private String pendingUrl = null;
    private int durationMs = 12000;

    /** Key colours as {r, g, b, cb, cr, neutral(0/1)}, set per play and read by the worker. */
    private volatile int[][] keys = new int[0][];

    /* frame pipeline: UI thread grabs into src, the worker keys into out[outIdx] */
    /** One keying thread for the process, started on first use. */
    private static Handler workH;
    private Bitmap src;
    private final Bitmap[] out = new Bitmap[2];
    private int outIdx = 0;
    private boolean busy = false;
    private int[] px = new int[0];

    public NGiftKeyVid(Context ctx, MainActivity act) {
        super(ctx);
        this.act = act;
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);

        tv = new TextureView(ctx);
        tv.setOpaque(false);
        tv.setAlpha(TV_ALPHA);
        tv.setSurfaceTextureListener(new SurfL(this));
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        keyView = new KeyView(ctx);
        addView(keyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        frameView = new RoyalFrameView(ctx);
        frameView.setVisibility(GONE);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        synchronized (NGiftKeyVid.class) {
            if (workH == null) {
                HandlerThread worker = new HandlerThread("gift-key");
                worker.start();
                workH = new Handler(worker.getLooper());
            }
        }
        setVisibility(GONE);
    }

    /** Top / bottom edge fades, same mask as NGiftVid. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if ((!(vt > 0.001f) && !(vb > 0.001f)) || w <= 0 || h <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        int save = canvas.saveLayer(0f, 0f, w, h, null);
        super.dispatchDraw(canvas);
        float topStart = Math.max(0f, vt - vf);
        float topSolid = Math.min(0.49f, vt + vf * 0.35f);
        float bottomEnd = Math.min(1f, 1f - Math.max(0f, vb - vf));
        float bottomSolid = Math.max(0.51f, 1f - (vb + vf * 0.35f));
        boolean top = vt > 0.001f, bottom = vb > 0.001f;
        int[] colors = {top ? 0 : 0xFF000000, 0xFF000000, 0xFF000000, bottom ? 0 : 0xFF000000};
        float[] pos = {top ? topStart : 0f, top ? topSolid : 0f, bottom ? bottomSolid : 1f, bottom ? bottomEnd : 1f};
        mask.setShader(new LinearGradient(0f, 0f, 0f, h, colors, pos, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, w, h, mask);
        canvas.restoreToCount(save);
    }

    /** Plays url with the key-colour spec keyJson; maxMs caps the play (0 or less → 12 s). */
    public void play(String url, int grantId, int maxMs, String keyJson) {
        vt = 0f; vb = 0f; vf = 0.12f;
        vmute = false; vloop = false; vframe = false;
        int[][] ks = new int[0][];
        if (keyJson != null && keyJson.length() > 0) {
            try {
                JSONObject sp = new JSONObject(keyJson);
                vt = (float) Math.max(0.0, Math.min(0.48, sp.optDouble("vt", 0.0)));
                vb = (float) Math.max(0.0, Math.min(0.48, sp.optDouble("vb", 0.0)));
                vf = (float) Math.max(0.01, Math.min(0.35, sp.optDouble("vf", 0.12)));
                vmute = sp.optInt("vm", 0) == 1 || sp.optBoolean("vm", false);
                vloop = sp.optInt("vl", 0) == 1 || sp.optBoolean("vl", false);
                vframe = sp.optInt("fr", 0) == 1 || sp.optBoolean("fr", false);
                ks = parseKeys(sp.optJSONArray("c"));
            } catch (Throwable ignored) {}
        }
        keys = ks;
        applyFrameLayout();
        release();
        generation++;
        id = grantId;
        vw = 0; vh = 0;
        busy = false;
        keyView.show(null);
        pendingUrl = url;
        durationMs = maxMs > 0 ? maxMs : 12000;
        if (act.roomDlg != null && act.roomDlg.showing()) act.roomDlg.bringToFront();
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(450).start();
        if (tv.isAvailable()) surfaceReady(tv.getSurfaceTexture());
    }

    public void stopNow() { finish(generation); }

    /** Key colours from "#RRGGBB" / "#AARRGGBB" / colour names / ints; bad entries are skipped. */
    static int[][] parseKeys(JSONArray c) {
        if (c == null) return new int[0][];
        java.util.ArrayList<int[]> l = new java.util.ArrayList<>();
        for (int i = 0; i < c.length(); i++) {
            int col;
            Object o = c.opt(i);
            try {
                if (o instanceof Number) col = ((Number) o).intValue();
                else {
                    String s = String.valueOf(o).trim();
                    if (s.length() == 0) continue;
                    if (!s.startsWith("#") && s.matches("[0-9a-fA-F]{6}")) s = "#" + s;
                    col = Color.parseColor(s);
                }
            } catch (Throwable t) { continue; }
            int r = (col >> 16) & 0xFF, g = (col >> 8) & 0xFF, b = col & 0xFF;
            int cb = cb(r, g, b), cr = cr(r, g, b);
            // Low-chroma keys (black, white, grey) cannot be told apart by chroma alone, so they
            // are matched by RGB distance.
            int neutral = Math.hypot(cb - 128, cr - 128) < 24 ? 1 : 0;
            l.add(new int[]{r, g, b, cb, cr, neutral});
        }
        return l.toArray(new int[0][]);
    }

    private static int cb(int r, int g, int b) { return 128 + ((-43 * r - 85 * g + 128 * b) >> 8); }
    private static int cr(int r, int g, int b) { return 128 + ((128 * r - 107 * g - 21 * b) >> 8); }

    /**
     * Makes every pixel that looks like a key colour transparent. Chromatic keys (green, blue...)
     * compare chroma directions: a pixel's (Cb, Cr) offset is split into the part along the key's
     * offset and the part across it, so darker and lighter shades of the key still match while
     * other hues do not. The score "along - 1.5 × across" turns the pixel clear from 42 % of the
     * key's chroma up and keeps it opaque below 20 %, with a soft ramp between; the key's dominant
     * channel is then pulled down to the other two on those edge pixels (spill). Neutral keys
     * (black, white, grey) use plain RGB distance instead.
     */
    static void keyOut(int[] p, int n, int[][] ks) {
        if (ks.length == 0) return;
        final float NLO = 40f, NHI = 90f;
        for (int i = 0; i < n; i++) {
            int c = p[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            float px = cb(r, g, b) - 128, py = cr(r, g, b) - 128;
            float alpha = 1f;
            int[] hit = null;
            for (int[] k : ks) {
                float a;
                if (k[5] == 1) {
                    float d = (float) Math.sqrt((r - k[0]) * (r - k[0]) + (g - k[1]) * (g - k[1]) + (b - k[2]) * (b - k[2]));
                    a = d <= NLO ? 0f : d >= NHI ? 1f : (d - NLO) / (NHI - NLO);
                } else {
                    float kx = k[3] - 128, ky = k[4] - 128;
                    float km = (float) Math.sqrt(kx * kx + ky * ky);
                    float along = (px * kx + py * ky) / km;
                    float across = Math.abs(px * ky - py * kx) / km;
                    float score = along - 1.5f * across;
                    float lo = 0.20f * km, hi = 0.42f * km;
                    a = score >= hi ? 0f : score <= lo ? 1f : (hi - score) / (hi - lo);
                }
                if (a < alpha) { alpha = a; hit = k; }
            }
            if (alpha >= 1f) continue;
            if (alpha <= 0f) { p[i] = 0; continue; }
            if (hit != null && hit[5] == 0) {
                // spill suppression on the key's strongest channel
                if (hit[1] >= hit[0] && hit[1] >= hit[2]) g = Math.min(g, Math.max(r, b));
                else if (hit[2] >= hit[0] && hit[2] >= hit[1]) b = Math.min(b, Math.max(r, g));
                else r = Math.min(r, Math.max(g, b));
            }
            int aa = Math.round(alpha * ((c >>> 24) & 0xFF));
            p[i] = (aa << 24) | (r << 16) | (g << 8) | b;
        }
    }

    private void applyFrameLayout() {
        if (vframe) {
            setBackgroundColor(0x28000000);
            int sw = getResources().getDisplayMetrics().widthPixels;
            int sh = getResources().getDisplayMetrics().heightPixels;
            int frameW = Math.round(sw * 0.88f), frameH = Math.round(sh * 0.72f);
            int inset = NUi.dp(12f) * 2;
            int videoW = Math.max(100, frameW - inset), videoH = Math.max(100, frameH - inset);
            tv.setLayoutParams(new LayoutParams(videoW, videoH, Gravity.CENTER));
            keyView.setLayoutParams(new LayoutParams(videoW, videoH, Gravity.CENTER));
            keyView.setOutlineProvider(new NAvatar.Clip(NUi.dp(16f)));
            keyView.setClipToOutline(true);
            frameView.setLayoutParams(new LayoutParams(frameW, frameH, Gravity.CENTER));
            frameView.setVisibility(VISIBLE);
            return;
        }
        setBackgroundColor(0);
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        keyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        keyView.setClipToOutline(false);
        frameView.setVisibility(GONE);
    }

    void surfaceReady(SurfaceTexture texture) {
        String url = pendingUrl;
        if (url == null || texture == null) return;
        pendingUrl = null;
        final int gen = generation;
        try {
            if (surface != null) {
                try { surface.release(); } catch (Exception ignored) {}
            }
            surface = new Surface(texture);
            MediaPlayer player = new MediaPlayer();
            mp = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            File cached = null;
            if (act.cache != null && url.startsWith("http")) cached = act.cache.cachedFile(url);
            if (!url.startsWith("http")) {
                String path = url.startsWith("file:///android_asset/") ? url.substring(22) : url;
                AssetFileDescriptor afd = getContext().getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cached != null) {
                FileInputStream in = new FileInputStream(cached);
                try {
                    player.setDataSource(in.getFD());
                } finally {
                    in.close();
                }
            } else {
                player.setDataSource(url);
            }
            player.setSurface(surface);
            float volume = vmute ? 0f : 1f;
            player.setVolume(volume, volume);
            if (vloop) player.setLooping(true);
            player.setOnPreparedListener(new Prep(this, gen));
            player.setOnCompletionListener(new Done(this, gen));
            player.setOnErrorListener(new Err(this, gen));
            player.setOnVideoSizeChangedListener(new Size(this));
            player.prepareAsync();
            postDelayed(new Cut(this, gen), durationMs + 6000);
        } catch (Exception e) {
            finish(gen);
        }
    }

    void prepared(MediaPlayer player, int gen) {
        if (gen != generation || player != mp) return;
        try {
            player.start();
            postDelayed(new Cut(this, gen), durationMs);
        } catch (Exception e) {
            finish(gen);
        }
    }

    /** A new decoded frame: grab it small and key it on the worker, unless one is in flight. */
    void frame() {
        if (busy || mp == null || getVisibility() != VISIBLE || vw <= 0 || vh <= 0) return;
        int pw, ph;
        if (vw >= vh) { pw = Math.min(PROC_MAX, vw); ph = Math.max(1, Math.round(vh * (pw / (float) vw))); }
        else { ph = Math.min(PROC_MAX, vh); pw = Math.max(1, Math.round(vw * (ph / (float) vh))); }
        try {
            if (src == null || src.getWidth() != pw || src.getHeight() != ph) {
                src = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                out[0] = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                out[1] = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                px = new int[pw * ph];
                outIdx = 0;
            }
            Bitmap got = tv.getBitmap(src);
            if (got == null) return;
            busy = true;
            workH.post(new KeyJob(this, generation, got, out[outIdx], keys));
        } catch (Throwable t) {
            busy = false;
        }
    }

    /** Worker thread: key one frame and post it to the view. */
    void keyFrame(int gen, Bitmap in, Bitmap dst, int[][] ks) {
        try {
            int w = in.getWidth(), h = in.getHeight();
            int[] p = px;
            if (p.length < w * h) p = new int[w * h];
            in.getPixels(p, 0, w, 0, 0, w, h);
            keyOut(p, w * h, ks);
            dst.setPixels(p, 0, w, 0, 0, w, h);
            post(new Shown(this, gen, dst));
        } catch (Throwable t) {
            post(new Shown(this, gen, null));
        }
    }

    /** UI thread: show the keyed frame and free the pipeline for the next one. */
    void shown(int gen, Bitmap b) {
        if (gen != generation) return;
        busy = false;
        if (b == null) return;
        keyView.show(b);
        outIdx = 1 - outIdx;
    }

    void finish(final int gen) {
        if (gen != generation || getVisibility() != VISIBLE) return;
        final int giftId = id;
        final int done = ++generation;
        animate().alpha(0f).setDuration(400).withEndAction(new Gone(this, done)).start();
        act.gvEnd(giftId);
    }

    void surfaceGone() {
        if (mp != null) {
            try { mp.setSurface(null); } catch (Exception ignored) {}
        }
        if (surface != null) {
            try { surface.release(); } catch (Exception ignored) {}
            surface = null;
        }
    }

    void release() {
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }

    /** Draws the latest keyed frame, scaled to cover the view (centre-crop). */
    static final class KeyView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix m = new Matrix();
        private Bitmap bmp;

        KeyView(Context c) { super(c); setClickable(false); setFocusable(false); }

        void show(Bitmap b) { bmp = b; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            Bitmap b = bmp;
            int w = getWidth(), h = getHeight();
            if (b == null || w <= 0 || h <= 0) return;
            float s = Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
            m.setScale(s, s);
            m.postTranslate((w - b.getWidth() * s) / 2f, (h - b.getHeight() * s) / 2f);
            c.drawBitmap(b, m, p);
        }
    }

    static class KeyJob implements Runnable {
        final NGiftKeyVid owner; final int gen; final Bitmap in, dst; final int[][] ks;
        KeyJob(NGiftKeyVid owner, int gen, Bitmap in, Bitmap dst, int[][] ks) {
            this.owner = owner; this.gen = gen; this.in = in; this.dst = dst; this.ks = ks;
        }
        public void run() { owner.keyFrame(gen, in, dst, ks); }
    }

    static class Shown implements Runnable {
        final NGiftKeyVid owner; final int gen; final Bitmap b;
        Shown(NGiftKeyVid owner, int gen, Bitmap b) { this.owner = owner; this.gen = gen; this.b = b; }
        public void run() { owner.shown(gen, b); }
    }

    static class SurfL implements TextureView.SurfaceTextureListener {
        final NGiftKeyVid owner;
        SurfL(NGiftKeyVid owner) { this.owner = owner; }
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) { owner.surfaceReady(texture); }
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {}
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            owner.surfaceGone();
            return true;
        }
        public void onSurfaceTextureUpdated(SurfaceTexture texture) { owner.frame(); }
    }

    static class Size implements MediaPlayer.OnVideoSizeChangedListener {
        final NGiftKeyVid owner;
        Size(NGiftKeyVid owner) { this.owner = owner; }
        public void onVideoSizeChanged(MediaPlayer player, int w, int h) { owner.vw = w; owner.vh = h; }
    }

    static class Prep implements MediaPlayer.OnPreparedListener {
        final NGiftKeyVid owner; final int gen;
        Prep(NGiftKeyVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void onPrepared(MediaPlayer player) { owner.prepared(player, gen); }
    }

    static class Done implements MediaPlayer.OnCompletionListener {
        final NGiftKeyVid owner; final int gen;
        Done(NGiftKeyVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void onCompletion(MediaPlayer player) { owner.finish(gen); }
    }

    static class Err implements MediaPlayer.OnErrorListener {
        final NGiftKeyVid owner; final int gen;
        Err(NGiftKeyVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public boolean onError(MediaPlayer player, int what, int extra) {
            owner.finish(gen);
            return true;
        }
    }

    static class Cut implements Runnable {
        final NGiftKeyVid owner; final int gen;
        Cut(NGiftKeyVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void run() { owner.finish(gen); }
    }

    static class Gone implements Runnable {
        final NGiftKeyVid owner; final int gen;
        Gone(NGiftKeyVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void run() {
            if (gen != owner.generation) return;
            owner.release();
            owner.keyView.show(null);
            owner.setVisibility(GONE);
        }
    }
}
