/*
 * Mixes buffered mono music into microphone reads by rewriting each read buffer in place. feed()
 * fills a fixed ring buffer from the music side. The read() wrappers call AudioRecord.read and
 * then hand the bytes to mix(). mix() resamples the ring to the record's rate and channel layout,
 * adds it to or replaces the mic samples, and consumes what it used. All ring state is shared
 * between feed() and mix() and guarded by lock.
 */
package com.lannodor.app;

import android.media.AudioRecord;

/** Mixes buffered music into the audio read from an AudioRecord by patching the read
 *  buffer in place after each read. */
public final class MixHook {
    private MixHook() {}
    public static volatile boolean musicOn = false;
    public static volatile boolean micMuted = false;
    public static volatile int dFed = 0, dReads = 0, dMixed = 0, dRec = 0;

    private static final int CAP = 48000;             // samples mono (~1 s)
    private static final short[] ring = new short[CAP];
    /**
     * rdPos is the oldest unread sample and count is how many follow it; the write slot is always
     * (rdPos + count) % CAP.
     */
    private static int rdPos = 0, count = 0;
    private static final Object lock = new Object();

    public static void clear() { synchronized (lock) { rdPos = 0; count = 0; } }

    /** Music tap: buffers mono samples, dropping the oldest when the ring is full. */
    public static void feed(short[] s, int off, int len) {
        dFed += len;
        synchronized (lock) {
            for (int i = 0; i < len; i++) {
                // When full, the oldest sample is discarded first. With count=48000 and rdPos=10,
                // rdPos becomes 11 and the new sample lands at (11+47999)%48000 = 10, the slot
                // just freed.
                if (count == CAP) { rdPos = (rdPos + 1) % CAP; count--; }
                ring[(rdPos + count) % CAP] = s[off + i];
                count++;
            }
        }
    }

    /** Reads from the record and, while music is on, mixes music into what was read. */
    public static int read(AudioRecord r, java.nio.ByteBuffer buf, int n) {
        // Negative error codes and zero reads pass through untouched, because mixing only runs
        // when got > 0.
        int got = r.read(buf, n);
        dReads++;
        if (got > 0 && musicOn) mix(r, buf, got);
        return got;
    }
    public static int read(AudioRecord r, java.nio.ByteBuffer buf, int n, int fl) {
        int got = r.read(buf, n, fl);
        dReads++;
        if (got > 0 && musicOn) mix(r, buf, got);
        return got;
    }

    /** Mixes the buffered 48 kHz mono music into the buffer at the record's own channel
     *  count and sample rate. */
    private static void mix(AudioRecord r, java.nio.ByteBuffer buf, int got) {
        int ch = 1, rate;
        // If getSampleRate throws after getChannelCount succeeded, ch keeps the real count and
        // only the rate falls back.
        try { ch = r.getChannelCount(); rate = r.getSampleRate(); } catch (Throwable t) { rate = 48000; }
        if (ch < 1) ch = 1;
        if (rate < 8000) rate = 48000;
        try {
            // Switches the caller's buffer to little-endian to match 16-bit PCM; the setting stays
            // on the buffer after return. The absolute getShort/putShort calls leave its position
            // unchanged.
            buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int n = got / (2 * ch);           // frames
            boolean mic = micMuted;
            double ratio = 48000.0 / rate;    // source(48k mono) -> record rate
            synchronized (lock) {
                // With CAP=48000 a backlog over 9600 samples is cut so that exactly 2400 (CAP/20)
                // remain, which limits how far music can lag behind the mic.
                if (count > CAP / 5) {                 // keep buffered music bounded
                    int drop = count - CAP / 20;
                    rdPos = (rdPos + drop) % CAP; count -= drop;
                }
                // At a 16000 Hz record rate, ratio is 3.0, so 320 frames need ceil(960) = 960
                // source samples and frame f takes sample 3f. Frames past avail get silence.
                int need = (int) Math.ceil(n * ratio);
                int avail = Math.min(count, need);
                for (int f = 0; f < n; f++) {
                    int si = (int) (f * ratio);         // nearest source frame (resample)
                    short mus = (si < avail) ? ring[(rdPos + si) % CAP] : 0;
                    for (int c = 0; c < ch; c++) {
                        int p = 2 * (f * ch + c);
                        // When the mic is muted the mic sample is replaced by 0, so only music is
                        // written.
                        int v = (mic ? 0 : buf.getShort(p)) + mus;
                        if (v > 32767) v = 32767; else if (v < -32768) v = -32768;
                        buf.putShort(p, (short) v);
                    }
                }
                // Only the samples actually available are consumed, even when fewer than needed
                // were mixed.
                rdPos = (rdPos + avail) % CAP; count -= avail; dMixed += avail;
            }
        } catch (Throwable ignored) {}
    }
}
