/*
 * Plays one gift sound at a time through a single MediaPlayer that is only touched on the main
 * looper. play and stop post StartTask and StopTask, which call start and halt there. start
 * replaces any current player and picks a source: a cached file for http urls, the url itself, or
 * an app asset. Every listener carries the generation it was created with. prepared and finished
 * drop callbacks whose generation no longer matches, so a replaced or stopped player can never
 * start or tear down its successor.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;

public class GiftSound {
    private final ImgCache cache;
    private Context ctx = null;
    /**
     * Posting to this handler keeps start, halt and the listener callbacks on one thread, so
     * player and generation need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player = null;
    /**
     * Bumped by every halt. Listeners compare their captured copy against it to tell a live player
     * from a stale one.
     */
    private int generation = 0;

    public GiftSound(ImgCache cache) { this.cache = cache; }

    public void setContext(Context ctx) { this.ctx = ctx; }

    public void play(String url, int volumePercent) {
        this.handler.post(new StartTask(this, url, volumePercent));
    }

    public void stop() {
        this.handler.post(new StopTask(this));
    }

    static class StartTask implements Runnable {
        private final GiftSound owner;
        private final String url;
        private final int volumePercent;

        StartTask(GiftSound owner, String url, int volumePercent) {
            this.owner = owner;
            this.url = url;
            this.volumePercent = volumePercent;
        }

        @Override
        public void run() { owner.start(url, volumePercent); }
    }

    /**
     * The generation is increased even when there is no player, which invalidates any callback
     * still pending. Errors from stop or release are swallowed so the field is always cleared.
     */
    void halt() {
        this.generation++;
        if (this.player != null) {
            try { this.player.stop(); } catch (Exception e) {}
            try { this.player.release(); } catch (Exception e) {}
            this.player = null;
        }
    }

    static class StopTask implements Runnable {
        private final GiftSound owner;

        StopTask(GiftSound owner) {
            this.owner = owner;
        }

        @Override
        public void run() { owner.halt(); }
    }

    void start(String url, int volume) {
        // Halting first keeps at most one player alive, and gen is read after that bump. For
        // example, play A makes it 1, then play B makes it 2, so A's late onPrepared is ignored.
        halt();
        final int gen = this.generation;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());

            File cached = null;
            // The cache is consulted only for http urls. A null result falls through to streaming
            // the url directly.
            if (this.cache != null && url.startsWith("http")) cached = this.cache.cachedFile(url);

            // Without a context, a non-http url is also passed straight to setDataSource, since
            // assets cannot be opened.
            if (url.startsWith("http") || this.ctx == null) {
                if (cached != null) {
                    FileInputStream fis = new FileInputStream(cached);
                    try {
                        mp.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else {
                    mp.setDataSource(url);
                }
            } else {
                String assetName = url;
                if (assetName.startsWith("file:///android_asset/")) {
                    assetName = assetName.substring("file:///android_asset/".length());
                }
                AssetFileDescriptor afd = this.ctx.getAssets().openFd(assetName);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }

            // The volume is clamped to 0..100 and scaled to gain, so 150 gives 1.0, -5 gives 0.0
            // and 40 gives 0.4.
            int v = volume;
            if (v < 0) v = 0;
            if (v > 100) v = 100;
            float gain = ((float) v) / 100.0f;
            mp.setVolume(gain, gain);

            mp.setOnPreparedListener(new Prepared(this, gen));
            mp.setOnCompletionListener(new Done(this, gen));
            mp.setOnErrorListener(new Failed(this, gen));

            // The player is stored before prepareAsync so the mp == player check in prepared
            // succeeds.
            this.player = mp;
            mp.prepareAsync();
        } catch (Exception e) {
            // On any setup failure the new player is released and halt clears the field and bumps
            // the generation.
            if (mp != null) try { mp.release(); } catch (Exception e2) {}
            halt();
        }
    }

    static class Prepared implements MediaPlayer.OnPreparedListener {
        private final GiftSound owner;
        private final int generation;

        Prepared(GiftSound owner, int generation) {
            this.owner = owner;
            this.generation = generation;
        }

        @Override
        public void onPrepared(MediaPlayer mp) { owner.prepared(mp, generation); }
    }

    void prepared(MediaPlayer mp, int gen) {
        // Both checks must pass: the generation still current and this exact player still
        // installed.
        if (gen != this.generation || mp != this.player) return;
        try { mp.start(); } catch (Exception e) { halt(); }
    }

    static class Done implements MediaPlayer.OnCompletionListener {
        private final GiftSound owner;
        private final int generation;

        Done(GiftSound owner, int generation) {
            this.owner = owner;
            this.generation = generation;
        }

        @Override
        public void onCompletion(MediaPlayer mp) { owner.finished(generation); }
    }

    static class Failed implements MediaPlayer.OnErrorListener {
        private final GiftSound owner;
        private final int generation;

        Failed(GiftSound owner, int generation) {
            this.owner = owner;
            this.generation = generation;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            owner.finished(generation);
            // Returning true marks the error as handled, and finished has already released the
            // player.
            return true;
        }
    }

    void finished(int gen) {
        if (gen != this.generation) return;
        halt();
    }
}
