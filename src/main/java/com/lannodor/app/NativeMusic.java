/*
 * Plays a device audio file, chosen by its media-store id, on a decode thread. The thread extracts
 * and decodes the file, resamples it to 48 kHz stereo and writes it to an AudioTrack, while it
 * hands a mono copy of each block to MixHook. The public controls are synchronized and mostly set
 * volatile fields that the decode loop polls. A generation counter lets each play or stop retire
 * the thread that was running before. While a track is loaded, status goes to the activity as JSON
 * every 500 ms on the main looper, and at the end of a track the next queued id is started from
 * the main thread.
 */
package com.lannodor.app;

import android.content.ContentUris;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeMusic {
    private static final String TAG = "NativeMusic";
    /**
     * All output is at this rate, so position is baseSec plus framesOut divided by 48000.
     */
    private static final int RATE = 48000;
    /**
     * The resampler reads this static flag for every frame; when set, the local track gets silence
     * but the MixHook copy keeps its SEND_VOL gain.
     */
    public static volatile boolean localMute = false;
    private static final float SEND_VOL = 0.80f;

    private final MainActivity act;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable carries the whole 500 ms chain; the ticking flag keeps startTick from
     * posting a second chain.
     */
    private final Runnable tickRun = new Tick(this);

    // Bumped on every play/stop so that a stale decoder thread notices and quits.
    private volatile int gen = 0;
    /**
     * True from play until stop, failure or the end of the queue; the tick chain and loaded()
     * depend on it.
     */
    private volatile boolean want = false;
    private volatile boolean paused = false;
    private volatile boolean ended = false;
    private volatile String err = "";
    private volatile int id = 0;
    private volatile float vol = 0.80f;
    private volatile double durSec = 0;

    /**
     * Pending seek in milliseconds, or -1 for none; the decode loop takes the value and resets it
     * to -1.
     */
    private volatile long seekReq = -1;
    /**
     * Position equals the time of the last seek plus the output frames written since that seek.
     */
    private volatile double baseSec = 0;
    private volatile long framesOut = 0;
    private boolean ticking = false;

    /**
     * Always replaced as a whole, never changed in place, so nextId reads one consistent snapshot.
     */
    private volatile int[] queue = new int[0];
    private volatile AudioTrack curAt = null;
    private volatile Thread curDecThread = null;
    /**
     * Holds the id started by skip or by queue advance; it is reported as "auto" only while it
     * still equals id.
     */
    private volatile int autoId = 0;

    public NativeMusic(MainActivity act) { this.act = act; }

    /**
     * Bumping gen makes the old decoder fail its loop check and release its own track, so the old
     * thread is not joined here; for example, gen 3 becomes 4 and the thread with g 3 exits.
     */
    public synchronized void play(int musicId) {
        gen++; int g = gen;
        id = musicId; want = true; paused = false; ended = false; err = "";
        // This keeps autoId only when the same id is replayed; skip and advance set autoId again
        // after play returns.
        if (autoId != musicId) autoId = 0;
        baseSec = 0; framesOut = 0; seekReq = -1; durSec = 0;
        MixHook.clear();
        setMix(true);
        new Thread(new Dec(this, g), "native-music").start();
        main.post(new Start(this));
    }

    /**
     * Null counts as an empty array; malformed JSON or a non-integer entry empties the queue. The
     * queue is capped at 20000 ids.
     */
    public synchronized void queue(String json) {
        int[] ids; try {
            JSONArray a = new JSONArray(json == null ? "[]" : json);
            int n = Math.min(a.length(), 20000); ids = new int[n];
            for (int i = 0; i < n; i++) ids[i] = a.getInt(i);
        } catch (Exception e) { ids = new int[0]; } queue = ids;
    }

    /**
     * Finds the first occurrence of the current id and returns the entry after it, wrapping
     * around: with queue [5,9,2] and id 2 it returns 5. It returns 0, which callers treat as no
     * next track, when the queue is empty or does not hold the id.
     */
    private int nextId() {
        int[] q = queue; if (q.length == 0) return 0;
        int cur = id, pos = -1;
        for (int i = 0; i < q.length; i++) if (q[i] == cur) { pos = i; break; }
        if (pos < 0) return 0; return q[(pos + 1) % q.length];
    }

    /**
     * Runs on the main thread from Next; if play or stop ran after finished posted this, gen
     * differs and nothing happens.
     */
    synchronized void advance(int g, int nid) {
        if (g != gen) return; play(nid); autoId = nid;
    }

    public synchronized boolean playingNow() { return want && !paused && !ended; }
    public synchronized boolean loaded() { return want || paused; }
    public synchronized int volPct() { return Math.round(vol * 100f); }

    public synchronized boolean skip() {
        int nid = nextId(); if (nid == 0) return false;
        play(nid); autoId = nid; return true;
    }

    /**
     * The track pauses at once; the decoder then sees paused and idles in 40 ms sleeps, so
     * framesOut and the reported position stop.
     */
    public synchronized void pause() {
        paused = true;
        AudioTrack a = curAt; if (a != null) try { a.pause(); } catch (Throwable ignored) {}
    }

    /**
     * Clears the flag and restarts the track at once; the decode loop also calls play on its next
     * pass if it saw the pause.
     */
    public synchronized void resume() {
        paused = false;
        AudioTrack a = curAt; if (a != null) try { a.play(); } catch (Throwable ignored) {}
    }

    /**
     * The gen bump makes the decode loop and any posted Next ignore themselves. The interrupt
     * wakes the thread from its pause sleep, and the flush drops buffered audio instead of letting
     * it drain.
     */
    public synchronized void stop() {
        gen++; want = false; paused = false;
        AudioTrack a = curAt; if (a != null) try { a.pause(); a.flush(); } catch (Throwable ignored) {}
        Thread t = curDecThread; if (t != null) try { t.interrupt(); } catch (Throwable ignored) {}
        setMix(false); MixHook.clear(); main.post(new Start(this));
    }

    /**
     * Seconds become milliseconds, with negatives clamped to 0; the decode loop applies the seek
     * on its next pass.
     */
    public synchronized void seek(int sec) {
        seekReq = Math.max(0, sec) * 1000L; if (ended) ended = false;
    }

    /**
     * Percent is clamped to 0..100; the decoder reads vol for each output buffer, so a change
     * takes effect on the next buffer.
     */
    public synchronized void vol(int pct) { vol = Math.max(0, Math.min(100, pct)) / 100f; }

    private void setMix(boolean on) { MixHook.musicOn = on; main.post(new Refresh(this)); }
    void refreshMic() { act.nvRefreshMic(); }

    /**
     * A stale generation is ignored, so an old thread's error cannot overwrite the state of a
     * newer track.
     */
    private void fail(int g, String msg) {
        if (g != gen) return; err = msg; want = false; setMix(false); main.post(new Start(this));
    }

    /**
     * With a next id, advance is posted to the main thread instead of calling play on this dying
     * thread, and want stays true, so status never shows a stop between tracks.
     */
    private void finished(int g) {
        if (g != gen) return;
        int nid = nextId();
        if (nid != 0) { main.post(new Next(this, g, nid)); return; }
        ended = true; want = false; setMix(false); main.post(new Start(this));
    }

    /**
     * Called only on the main thread, so ticking needs no lock; it reports at once and starts the
     * chain if it is not running.
     */
    void startTick() { report(); if (!ticking) { ticking = true; main.postDelayed(tickRun, 500); } }

    /**
     * After stop, failure or end, this makes one last report and then ends the chain, so a later
     * Start can restart it.
     */
    void tick() {
        report();
        if (want || paused) main.postDelayed(tickRun, 500); else ticking = false;
    }

    /**
     * Example: after a seek to 30 s with 96000 frames written, pos is 30 + 96000 / 48000 = 32.0,
     * capped at the duration when that is known.
     */
    private void report() {
        try {
            double pos = baseSec + framesOut / (double) RATE;
            if (durSec > 0 && pos > durSec) pos = durSec;
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("playing", want && !paused && !ended);
            o.put("pos", pos); o.put("dur", durSec); o.put("ended", ended);
            o.put("err", err); o.put("auto", autoId != 0 && autoId == id); o.put("vol", (double) vol);
            act.musicState(o.toString());
        } catch (Exception ignored) {}
    }

    private AudioTrack makeTrack() {
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 38400 bytes, which is 9600 stereo 16-bit frames, or 200 ms at 48 kHz.
        int buf = Math.max(min * 2, 38400);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        AudioFormat fmt = new AudioFormat.Builder()
                .setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();
        return new AudioTrack(attrs, fmt, buf, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    /**
     * The loop applies any pending seek, honours pause, feeds one compressed sample to the codec,
     * then takes one output buffer and resamples and writes it. The blocking write to the
     * stream-mode track paces the loop.
     */
    void decode(int g) {
        MediaExtractor ext = null; MediaCodec codec = null; AudioTrack at = null;
        try {
            ext = new MediaExtractor();
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            ext.setDataSource(act, uri, null);
            int track = -1; MediaFormat fmt = null; String mime = null;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                MediaFormat f = ext.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { track = i; fmt = f; mime = m; break; }
            }
            if (track < 0) { fail(g, "cannot play this file"); return; }
            ext.selectTrack(track);
            // The duration key is in microseconds.
            if (fmt.containsKey(MediaFormat.KEY_DURATION)) durSec = fmt.getLong(MediaFormat.KEY_DURATION) / 1e6;
            // These defaults apply only until the codec reports its output format.
            int rate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int channels = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(fmt, null, null, 0);
            codec.start();
            at = makeTrack();
            // Published so pause and stop can reach this thread's track and thread from other
            // threads.
            curAt = at; curDecThread = Thread.currentThread();
            at.play();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            Resampler rs = new Resampler();
            boolean eos = false, inEos = false, prevPaused = false;
            while (!eos && g == gen) {
                long sk = seekReq;
                if (sk >= 0) {
                    // Milliseconds times 1000 gives microseconds. Clearing inEos lets input resume
                    // after the end of the file was reached, and baseSec takes the requested time,
                    // not the sync frame actually reached.
                    seekReq = -1; ext.seekTo(sk * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // Flushing both the codec and the track drops audio from before the seek;
                    // resetting the resampler drops its carried frame.
                    codec.flush(); at.pause(); at.flush(); at.play(); MixHook.clear();
                    baseSec = sk / 1000.0; framesOut = 0; rs.reset(); inEos = false; prevPaused = false;
                }
                // The track is paused only on entering the paused state; an interrupt just ends
                // the sleep, and the loop then rechecks gen.
                if (paused) { if (!prevPaused) { at.pause(); prevPaused = true; }
                    try { Thread.sleep(40); } catch (InterruptedException ignored) {} continue; }
                if (prevPaused) { at.play(); prevPaused = false; }

                if (!inEos) {
                    // The 5 ms timeouts keep seek, pause and gen checks responsive.
                    int in = codec.dequeueInputBuffer(5000);
                    if (in >= 0) {
                        ByteBuffer ib = codec.getInputBuffer(in);
                        int size = ext.readSampleData(ib, 0);
                        // A negative size means the input has ended, so an empty buffer flagged as
                        // end of stream is queued.
                        if (size < 0) { codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true; }
                        else { codec.queueInputBuffer(in, 0, size, ext.getSampleTime(), 0); ext.advance(); }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(info, 5000);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nf = codec.getOutputFormat();
                    if (nf.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (nf.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIdx >= 0) {
                    // gen is checked again so a buffer decoded after a stop is not written.
                    if (info.size > 0 && g == gen) {
                        ByteBuffer ob = codec.getOutputBuffer(outIdx);
                        ob.position(info.offset); ob.limit(info.offset + info.size);
                        rs.push(ob, channels, rate, at, vol);
                        framesOut += framesOf(info.size, channels, rate);
                    }
                    // Every dequeued buffer is released, even when it was not written.
                    codec.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) eos = true;
                }
            }
            if (g == gen && eos) {
                // Gives the track's buffered tail, at least 200 ms, time to play before finally
                // flushes it.
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                finished(g);
            }
        } catch (SecurityException se) {
            fail(g, "no permission for music");
        } catch (Exception e) {
            Log.d(TAG, "decode failed: " + e);
            fail(g, "cannot play this file");
        } finally {
            // Cleared only while they still point at this thread's objects, so a newer decoder's
            // entries survive.
            if (curAt == at) curAt = null;
            if (curDecThread == Thread.currentThread()) curDecThread = null;
            MixHook.clear();
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Exception ignored) {}
            try { if (ext != null) ext.release(); } catch (Exception ignored) {}
            try { if (at != null) { try { at.pause(); at.flush(); } catch (Exception ignored) {} at.release(); } } catch (Exception ignored) {}
        }
    }

    /**
     * Bytes become 16-bit frames, scaled to 48 kHz: 4608 bytes of stereo at 44100 Hz is 1152
     * frames, or 1254 output frames.
     */
    private static long framesOf(int bytes, int channels, int rate) {
        int ch = channels < 1 ? 1 : channels;
        double inFrames = bytes / (2.0 * ch);
        int r = rate <= 0 ? RATE : rate;
        return Math.round(inFrames * RATE / r);
    }

    // Linear resampler to 48 kHz stereo; also hands a mono copy to MixHook.
    private static class Resampler {
        /**
         * Fractional read position in the current block, where index 0 holds the last frame of the
         * previous block; the leftover carries over to the next block.
         */
        double pos = 0.0;
        short prevL = 0, prevR = 0;
        short[] left = new short[0], right = new short[0];
        /**
         * These buffers only grow, so they are reused from block to block.
         */
        short[] raw = new short[0], out = new short[0], mono = new short[0];

        void reset() { pos = 0; prevL = 0; prevR = 0; }

        /**
         * Mono input is copied to both sides, and channels beyond the second are ignored; at 44100
         * Hz the step is 0.91875 input frames for each output frame.
         */
        void push(ByteBuffer src, int channels, int rate, AudioTrack at, float vol) {
            ShortBuffer sb = src.order(ByteOrder.nativeOrder()).asShortBuffer();
            int ch = channels < 1 ? 1 : channels;
            int frames = sb.remaining() / ch;
            if (frames <= 0) return;
            if (raw.length < frames * ch) raw = new short[frames * ch];
            if (left.length < frames + 1) { left = new short[frames + 1]; right = new short[frames + 1]; }
            sb.get(raw, 0, frames * ch);
            // Slot 0 holds the previous block's last frame, so interpolation spans the boundary;
            // since pos is below frames, ix + 1 is always valid.
            left[0] = prevL; right[0] = prevR;
            for (int i = 0; i < frames; i++) {
                left[i + 1] = raw[i * ch];
                right[i + 1] = ch > 1 ? raw[i * ch + 1] : raw[i * ch];
            }
            int r = rate > 0 ? rate : RATE;
            final double step = r / (double) RATE;
            // The extra 4 leaves room for rounding in the carried pos.
            int maxOut = (int) ((frames - pos) / step) + 4;
            if (out.length < maxOut * 2) { out = new short[maxOut * 2]; mono = new short[maxOut]; }
            int n = 0;
            while (pos < frames && n < maxOut) {
                int ix = (int) pos; double f = pos - ix;
                double l = left[ix] + (left[ix + 1] - left[ix]) * f;
                double rr = right[ix] + (right[ix + 1] - right[ix]) * f;
                float gain = localMute ? 0f : vol;
                out[n * 2] = clip(l * gain);
                out[n * 2 + 1] = clip(rr * gain);
                // The mono copy ignores vol and localMute and uses only SEND_VOL.
                mono[n] = clip(((l + rr) * 0.5) * SEND_VOL);
                n++; pos += step;
            }
            // Example: pos 1024.3 after a 1024-frame block becomes 0.3 for the next block.
            pos -= frames;
            prevL = left[frames]; prevR = right[frames];
            MixHook.feed(mono, 0, n);
            at.write(out, 0, n * 2);
        }

        /**
         * Saturates at the 16-bit limits; the cast truncates toward zero.
         */
        private static short clip(double v) {
            if (v > 32767) return 32767;
            if (v < -32768) return -32768;
            return (short) v;
        }
    }

    private static class Tick implements Runnable {
        private final NativeMusic music;
        Tick(NativeMusic m) { music = m; }
        public void run() { music.tick(); }
    }

    /**
     * Posted after each state change so the activity gets a report at once and the tick chain
     * runs.
     */
    private static class Start implements Runnable {
        private final NativeMusic music;
        Start(NativeMusic m) { music = m; }
        public void run() { music.startTick(); }
    }

    private static class Refresh implements Runnable {
        private final NativeMusic music;
        Refresh(NativeMusic m) { music = m; }
        public void run() { music.refreshMic(); }
    }

    /**
     * Carries the generation so advance can drop the request if play or stop ran in between.
     */
    private static class Next implements Runnable {
        private final NativeMusic music;
        private final int g;
        private final int nid;
        Next(NativeMusic m, int g, int nid) { music = m; this.g = g; this.nid = nid; }
        public void run() { music.advance(g, nid); }
    }

    /**
     * Body of the decode thread, bound to the generation it was started with.
     */
    private static class Dec implements Runnable {
        private final NativeMusic music;
        private final int g;
        Dec(NativeMusic m, int g) { music = m; this.g = g; }
        public void run() { music.decode(g); }
    }
}
