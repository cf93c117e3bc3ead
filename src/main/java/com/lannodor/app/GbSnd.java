/*
 * Plays short sine tones, synthesized at runtime, for named game events on one background thread.
 * play checks the enabled flag and a per-kind throttle, then queues a PlayJob on a single-thread
 * executor. The job maps the kind to one or more tone calls. Each tone builds a PCM buffer, plays
 * it on a new static AudioTrack, waits for it to finish and releases it. Because the executor has
 * one thread, queued sounds, and the tones within one sound, play one after another and never
 * overlap.
 */
package com.lannodor.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GbSnd — zero-asset game sounds. Tiny PCM tones synthesized IN MEMORY at
 * runtime (no audio files in the APK): coin / spin (throttled) / stop / win /
 * no. Everything is wrapped so a failure can never affect gameplay. Plays
 * through a game-usage, sonification-type track.
 */
final class GbSnd {

    /**
     * Read only when play is called, so jobs already queued still sound after it is turned off.
     */
    static volatile boolean enabled = true;

    private GbSnd() {}

    /**
     * Sample rate in Hz, shared by the synthesis loop and the track format; tone lengths in
     * samples are derived from it.
     */
    private static final int SR = 22050;

    // Synthesize + play off the main thread (AudioTrack write can briefly block).
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    // Throttles (spin 35ms, coin 45ms).
    private static volatile long lastCoinMs = 0, lastSpinMs = 0;

    /** kind: "coin" | "spin" | "stop" | "win" | "no". Non-blocking, never throws. */
    static void play(String kind) {
        if (!enabled || kind == null) return;
        long now = System.currentTimeMillis();
        if ("coin".equals(kind)) {
            // Example: coins at 1000 ms and 1030 ms mean the second is dropped, since 30 < 45; a
            // coin at 1046 ms plays. A dropped call does not move the timestamp.
            if (now - lastCoinMs < 45) return;
            lastCoinMs = now;
        } else if ("spin".equals(kind)) {
            if (now - lastSpinMs < 35) return;
            lastSpinMs = now;
        }
        // Other kinds are never throttled. Any failure to queue, such as a rejected task, is
        // swallowed so the caller is unaffected.
        try { EXEC.execute(new PlayJob(kind)); } catch (Throwable ignored) {}
    }

    /** Plays the tone sequence for one sound kind. */
    static final class PlayJob implements Runnable {
        final String kind;

        PlayJob(String kind) { this.kind = kind; }

        @Override public void run() {
            try {
                // Unknown kinds match no branch and play nothing. Multi-tone kinds play in
                // sequence because each tone blocks until it is done; "win" is 430 ms of tone plus
                // the per-tone waits.
                if ("coin".equals(kind))       { tone(1568, 45, 0.24f); tone(2093, 75, 0.24f); }
                else if ("spin".equals(kind))  { tone(1680, 26, 0.16f); }
                else if ("stop".equals(kind))  { tone(660, 140, 0.26f); }
                else if ("win".equals(kind))   { tone(523, 80, 0.24f); tone(659, 80, 0.26f); tone(784, 80, 0.28f); tone(1047, 190, 0.30f); }
                else if ("no".equals(kind))    { tone(220, 95, 0.20f); }
            } catch (Throwable ignored) {}
        }
    }

    /** Synthesize one sine tone block (linear env, 40-sample attack and
     *  60-sample release) and play it synchronously on this worker thread —
     *  holds the track until drained+stopped, then releases. */
    private static void tone(double freq, int ms, float vol) {
        // Sample count: for example 45 ms gives 45*22050/1000 = 992 samples. The max keeps at
        // least one sample for zero or negative ms.
        int n = Math.max(1, ms * SR / 1000);
        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) {
            // Gain rises linearly over the first 40 samples and falls over the last 60, which
            // avoids clicks at the edges; tones under 100 samples never reach full gain.
            double env = Math.min(1.0, Math.min(i / 40.0, (n - i) / 60.0));
            double s = Math.sin(2 * Math.PI * freq * i / SR) * vol * env;
            // vol times env stays within 0..1 here, so the product with Short.MAX_VALUE fits a
            // 16-bit sample.
            pcm[i] = (short) (s * Short.MAX_VALUE);
        }
        AudioTrack tr = null;
        try {
            tr = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(n * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            // Static mode needs the whole clip written before play; the buffer is n*2 bytes
            // because each mono 16-bit sample takes two bytes.
            tr.write(pcm, 0, n);
            tr.play();
            // Waits for the clip to finish, plus a margin, so the stop and release in the finally
            // do not cut it short.
            try { Thread.sleep(ms + 12); } catch (InterruptedException ignored) {}
        } catch (Throwable ignored) {
        } finally {
            if (tr != null) {
                try { tr.stop(); } catch (Throwable ignored) {}
                try { tr.release(); } catch (Throwable ignored) {}
            }
        }
    }
}
