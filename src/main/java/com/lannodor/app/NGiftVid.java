/*
 * Plays an MP4 gift in a full-screen overlay using a MediaPlayer drawing into a transparent
 * TextureView, and calls act.gvEnd with the gift id when it ends. playSpec resets the options from
 * an optional JSON spec, lays out the views, releases any old player, bumps the generation, stores
 * the url as pending and fades in. surfaceReady consumes the pending url once a surface exists,
 * chooses an asset, cached file or network source, and prepares asynchronously. Prep starts
 * playback, and Done, Err or a Cut timeout call finish, which fades out before Gone releases the
 * player. Every callback captures the generation and is ignored once a newer play or a finish has
 * bumped it. dispatchDraw can fade the top and bottom edges through an alpha mask.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Full-screen MP4 gift overlay.
 *
 * Plays the video with MediaPlayer on a transparent TextureView, scaled to
 * center-crop, and reports back to the activity when it ends. An optional spec
 * can fade out the top/bottom edges ("vt", "vb", "vf"), mute ("vm"), loop ("vl")
 * or show the video inside a decorative frame ("fr").
 */
public class NGiftVid extends FrameLayout {

    final MainActivity act;
    private final TextureView tv;
    private final RoyalFrameView frameView;
    /**
     * DST_IN keeps the pixels already drawn, scaled by the mask's alpha, which turns the gradient
     * into a transparency mask.
     */
    private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MediaPlayer mp;
    private Surface surface;
    private int id = 0;
    private int generation = 0;
    /**
     * These stay 0 until the video size listener reports. fit does nothing while either is 0.
     */
    private int vw = 0;
    private int vh = 0;
    private float vt = 0f;     // top fade position (fraction of height)
    private float vb = 0f;     // bottom fade position (fraction of height)
    private float vf = 0.12f;  // fade width
    private boolean vmute = false;
    private boolean vloop = false;
    private boolean vframe = false;
    /**
     * Set by playSpec and cleared when surfaceReady consumes it, so one url starts at most one
     * player.
     */
    private String pendingUrl = null;  // url waiting for a surface
    private int durationMs = 12000;
    private int finishedGen = -1;  // generation set by the last finish

    public NGiftVid(Context ctx, MainActivity act) {
        super(ctx);
        this.act = act;
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);

        tv = new TextureView(ctx);
        tv.setSurfaceTextureListener(new SurfL(this));
        tv.setOpaque(false);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        frameView = new RoyalFrameView(ctx);
        frameView.setVisibility(GONE);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setVisibility(GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // With neither fade enabled, or the view not laid out yet, children draw normally with no
        // offscreen layer.
        if ((!(vt > 0.001f) && !(vb > 0.001f)) || w <= 0 || h <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        float fw = w;
        float fh = h;
        // The offscreen layer keeps DST_IN from touching what lies behind the overlay. Only the
        // children drawn into this layer are masked.
        int save = canvas.saveLayer(0f, 0f, fw, fh, null);
        super.dispatchDraw(canvas);
        // Alpha mask: transparent at the trimmed edges, fading into opaque.
        float topStart = Math.max(0f, vt - vf);
        float topSolid = Math.min(0.49f, vt + vf * 0.35f);
        float bottomEnd = Math.min(1f, 1f - Math.max(0f, vb - vf));
        float bottomSolid = Math.max(0.51f, 1f - (vb + vf * 0.35f));
        boolean top = vt > 0.001f;
        boolean bottom = vb > 0.001f;
        // A disabled edge gets opaque black at 0 or 1, so only the requested edge fades.
        int[] colors = {top ? 0 : 0xFF000000, 0xFF000000, 0xFF000000, bottom ? 0 : 0xFF000000};
        float[] positions = {top ? topStart : 0f, top ? topSolid : 0f,
                bottom ? bottomSolid : 1f, bottom ? bottomEnd : 1f};
        mask.setShader(new LinearGradient(0f, 0f, 0f, fh, colors, positions, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, fw, fh, mask);
        canvas.restoreToCount(save);
    }

    public void play(String url, int grantId, int maxMs) {
        playSpec(url, grantId, maxMs, null);
    }

    public void playSpec(String url, int grantId, int maxMs, String specJson) {
        vt = 0f;
        vb = 0f;
        vf = 0.12f;
        vmute = false;
        vloop = false;
        vframe = false;
        // Options always start from defaults. Values are clamped to 0–0.48 for vt and vb and
        // 0.01–0.35 for vf. The flags accept 1 or true. Invalid JSON leaves every default in
        // place.
        if (specJson != null && specJson.length() > 0) {
            try {
                JSONObject sp = new JSONObject(specJson);
                vt = (float) Math.max(0.0, Math.min(0.48, sp.optDouble("vt", 0.0)));
                vb = (float) Math.max(0.0, Math.min(0.48, sp.optDouble("vb", 0.0)));
                vf = (float) Math.max(0.01, Math.min(0.35, sp.optDouble("vf", 0.12)));
                vmute = sp.optInt("vm", 0) == 1 || sp.optBoolean("vm", false);
                vloop = sp.optInt("vl", 0) == 1 || sp.optBoolean("vl", false);
                vframe = sp.optInt("fr", 0) == 1 || sp.optBoolean("fr", false);
            } catch (Throwable ignored) {}
        }
        // Layout is applied before the old player is released and the generation bumped.
        applyFrameLayout();
        release();
        // Invalidates any pending Prep, Done, Err, Cut or Gone from the previous gift, including a
        // Gone still waiting on a fade-out.
        generation++;
        id = grantId;
        vh = 0;
        vw = 0;
        pendingUrl = url;
        durationMs = maxMs > 0 ? maxMs : 12000;
        if (act.roomDlg != null && act.roomDlg.showing()) act.roomDlg.bringToFront();
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(450).start();
        // If the surface already exists, playback starts now. Otherwise SurfL starts it when the
        // texture becomes available.
        if (tv.isAvailable()) surfaceReady(tv.getSurfaceTexture());
    }

    private void applyFrameLayout() {
        if (vframe) {
            setBackgroundColor(0x28000000);
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // Worked example: on a 1080x2400 display the frame is 950x1728. The video sits inside
            // it, shrunk by twice NUi.dp(12f) in each direction and never below 100 px.
            int frameW = Math.round(screenW * 0.88f);
            int frameH = Math.round(screenH * 0.72f);
            int inset = NUi.dp(12f) * 2;
            int videoW = Math.max(100, frameW - inset);
            int videoH = Math.max(100, frameH - inset);
            tv.setLayoutParams(new LayoutParams(videoW, videoH, Gravity.CENTER));
            tv.setOutlineProvider(new NAvatar.Clip(NUi.dp(16f)));
            tv.setClipToOutline(true);
            frameView.setLayoutParams(new LayoutParams(frameW, frameH, Gravity.CENTER));
            frameView.setVisibility(VISIBLE);
            return;
        }
        // Without a frame, the overlay goes back to a transparent background and a full-size video
        // with no clipping.
        setBackgroundColor(0);
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tv.setClipToOutline(false);
        frameView.setVisibility(GONE);
    }

    public void stopNow() {
        if (generation == finishedGen) return;
        finish(generation);
    }

    void surfaceReady(SurfaceTexture texture) {
        String url = pendingUrl;
        // The url is cleared before any work, so a later surface callback cannot start a second
        // player for the same gift.
        if (url == null || texture == null) return;
        File cached = null;
        pendingUrl = null;
        final int gen = generation;
        try {
            // A surface left from an earlier texture is released before the new one replaces it.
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
            // Only http urls are looked up in the cache. A miss leaves cached null, and the player
            // streams from the network.
            if (act.cache != null && url.startsWith("http")) {
                cached = act.cache.cachedFile(url);
            }
            if (!url.startsWith("http")) {
                // bundled asset, with or without the file:///android_asset/ prefix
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
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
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
            // safety net in case preparation never completes
            postDelayed(new Cut(this, gen), durationMs + 6000);
        } catch (Exception e) {
            finish(gen);
        }
    }

    void prepared(MediaPlayer player, int gen) {
        // Rejects a prepare callback from a player that a later play has already replaced.
        if (gen != generation || player != mp) return;
        try {
            player.start();
            // Timed from the start of playback. A looping player never reports completion, so this
            // Cut is what ends a looped gift.
            postDelayed(new Cut(this, gen), durationMs);
        } catch (Exception e) {
            finish(gen);
        }
    }

    /** Scale the texture so the video covers the view (center-crop). */
    void fit() {
        int w = tv.getWidth();
        int h = tv.getHeight();
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) return;
        float fw = w;
        float fh = h;
        // Worked example with a 1080x1920 view. A 1280x720 video gives scale = max(0.84, 2.67) =
        // 2.67, so the transform is about 3.16 by 1.0 around the center. The video keeps its
        // aspect ratio, fills the height, and its sides are cropped.
        float scale = Math.max(fw / vw, fh / vh);
        Matrix m = new Matrix();
        m.setScale(vw * scale / fw, vh * scale / fh, fw / 2f, fh / 2f);
        tv.setTransform(m);
    }

    void finish(final int gen) {
        // Same once-only pattern as in the svga overlay. The new generation stops duplicate
        // finishes, and a play during the 400 ms fade keeps Gone from hiding it.
        if (gen != generation || getVisibility() != VISIBLE) return;
        final int giftId = id;
        final int done = ++generation;
        finishedGen = done;
        animate().alpha(0f).setDuration(400).withEndAction(new Gone(this, done)).start();
        act.gvEnd(giftId);
    }

    /**
     * The player is detached but kept alive. Its surface is released because the texture behind it
     * is going away.
     */
    void surfaceGone() {
        if (mp != null) {
            try { mp.setSurface(null); } catch (Exception ignored) {}
        }
        if (surface != null) {
            try { surface.release(); } catch (Exception ignored) {}
            surface = null;
        }
    }

    /**
     * stop can throw in some player states, so each step is guarded on its own and mp is always
     * cleared.
     */
    void release() {
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }

    static class SurfL implements TextureView.SurfaceTextureListener {
        final NGiftVid owner;
        SurfL(NGiftVid owner) { this.owner = owner; }
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) { owner.surfaceReady(texture); }
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) { owner.fit(); }
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            owner.surfaceGone();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    }

    static class Size implements MediaPlayer.OnVideoSizeChangedListener {
        final NGiftVid owner;
        Size(NGiftVid owner) { this.owner = owner; }
        public void onVideoSizeChanged(MediaPlayer player, int w, int h) {
            // These callbacks may arrive before layout, in which case fit waits for a size change
            // on the texture.
            owner.vw = w;
            owner.vh = h;
            owner.fit();
        }
    }

    static class Prep implements MediaPlayer.OnPreparedListener {
        final NGiftVid owner; final int gen;
        Prep(NGiftVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void onPrepared(MediaPlayer player) { owner.prepared(player, gen); }
    }

    static class Done implements MediaPlayer.OnCompletionListener {
        final NGiftVid owner; final int gen;
        Done(NGiftVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void onCompletion(MediaPlayer player) { owner.finish(gen); }
    }

    static class Err implements MediaPlayer.OnErrorListener {
        final NGiftVid owner; final int gen;
        Err(NGiftVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public boolean onError(MediaPlayer player, int what, int extra) {
            owner.finish(gen);
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener.
            return true;
        }
    }

    static class Cut implements Runnable {
        final NGiftVid owner; final int gen;
        Cut(NGiftVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void run() { owner.finish(gen); }
    }

    static class Gone implements Runnable {
        final NGiftVid owner; final int gen;
        Gone(NGiftVid owner, int gen) { this.owner = owner; this.gen = gen; }
        public void run() {
            // Skips cleanup if a new play has started since this fade began, because release would
            // stop the new player.
            if (gen != owner.generation) return;
            owner.release();
            owner.setVisibility(GONE);
        }
    }
}
