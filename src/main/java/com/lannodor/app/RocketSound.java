/*
 * Plays the rocket sound cues through one static SoundPool, loading each name in NAMES from an
 * .ogg file under rocket/ in the assets at init. Each name maps to a loaded sound id in ids, and a
 * missing id makes play a no-op. The looping "rumble" is tracked by its stream id so a later cue
 * can stop it. The RocketCtl.soundOn check happens at play time, not at load time.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Tiny SoundPool wrapper for the rocket sound cues. Gated by
 * RocketCtl.soundOn(); every call swallows failures.
 */
final class RocketSound {
    private RocketSound() {}

    private static SoundPool pool;
    private static final HashMap<String, Integer> ids = new HashMap<>();
    private static int rumbleStream = 0;

    static final String[] NAMES = {"sparkle", "whoosh", "tick", "tick_go",
            "ring", "rumble", "launch", "boom", "reward"};

    static void init(Context c) {
        // Makes init idempotent, so clips are loaded only once per process.
        if (pool != null) return;
        try {
            pool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            for (String n : NAMES) {
                // Each clip gets its own try, so one missing file only drops that name from ids.
                try {
                    AssetFileDescriptor afd = c.getAssets().openFd("rocket/" + n + ".ogg");
                    ids.put(n, pool.load(afd, 1));
                    afd.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable t) {
            // If the pool itself fails to build, pool stays null and every other method returns
            // early.
            pool = null;
        }
    }

    /** Maps a cue name to a clip; "rumble" starts the loop, "launch" stops it. */
    static void cue(String cue) {
        if (cue == null || cue.length() == 0) return;
        // "go" is an alias for the "tick_go" clip.
        if (cue.equals("go")) cue = "tick_go";
        if (cue.equals("rumble")) { loop(true); return; }
        if (cue.equals("launch")) loop(false);
        // "launch" first stops the rumble loop, then falls through and plays its own clip; "tick"
        // plays at 70% volume.
        play(cue, cue.equals("tick") ? 0.7f : 1f);
    }

    static void play(String name, float vol) {
        if (pool == null || !RocketCtl.soundOn()) return;
        Integer id = ids.get(name);
        if (id == null) return;
        // Priority 1, loop count 0 (play once), normal rate.
        try { pool.play(id, vol, vol, 1, 0, 1f); } catch (Throwable ignored) {}
    }

    static void loop(boolean on) {
        if (pool == null) return;
        try {
            // Always stops the current loop first, so at most one rumble stream exists and
            // loop(true) restarts it.
            if (rumbleStream != 0) { pool.stop(rumbleStream); rumbleStream = 0; }
            if (on && RocketCtl.soundOn()) {
                Integer id = ids.get("rumble");
                if (id != null)
                    rumbleStream = pool.play(id, 0.8f, 0.8f, 1, -1, 1f);
            }
        } catch (Throwable ignored) { rumbleStream = 0; }
    }

    /**
     * Stops only the rumble loop; one-shot clips already playing run to their end.
     */
    static void stopAll() {
        loop(false);
    }
}
