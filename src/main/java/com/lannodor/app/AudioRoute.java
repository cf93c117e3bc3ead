/*
 * Routes the phone's audio for a live voice leg. VoiceEngine switches it on once it has joined and
 * off on every teardown: on puts the audio manager in communication mode with the loudspeaker on
 * and takes audio focus, off gives focus back and restores the mode and speaker setting found when
 * it was switched on. While routed, a transient focus loss (a phone call, another app's call)
 * puts the connected engine on call hold, and regaining focus lifts the hold. micLive mirrors the
 * engine's mic state, clearing a system microphone mute left behind by another app when the mic
 * goes live. Every method runs on the main thread, where VoiceEngine and the focus callbacks run.
 */
package com.lannodor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Audio mode, speaker and focus for the voice room. */
final class AudioRoute {
    private AudioRoute() {}

    private static final String TAG = "AudioRoute";

    /** The engine that is connected now, set by VoiceEngine while it is routed; null otherwise. */
    static volatile VoiceEngine engine = null;

    private static AudioManager am = null;
    private static AudioFocusRequest focus = null;
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final Focus LISTENER = new Focus();

    /** True between set(ctx, true) and set(ctx, false). */
    private static boolean on = false;
    /** The mic state last reported by the engine. */
    private static volatile boolean live = false;
    /** Mode and speaker setting found when routing was switched on, restored when it goes off. */
    private static int oldMode = AudioManager.MODE_NORMAL;
    private static boolean oldSpeaker = false;

    /** Switches voice routing on or off; repeating the current state does nothing. */
    static void set(Context ctx, boolean want) {
        if (want == on) return;
        try {
            if (am == null && ctx != null)
                am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            on = want;
            if (want) {
                oldMode = am.getMode();
                oldSpeaker = am.isSpeakerphoneOn();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(true);
                if (live) am.setMicrophoneMute(false);
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(LISTENER, H)
                        .build();
                int r = am.requestAudioFocus(focus);
                // Starting during a phone call: the request fails, so the leg starts on hold and
                // the focus gain that follows the call lifts it.
                if (r == AudioManager.AUDIOFOCUS_REQUEST_FAILED) hold(true);
            } else {
                if (focus != null) am.abandonAudioFocusRequest(focus);
                focus = null;
                am.setSpeakerphoneOn(oldSpeaker);
                am.setMode(oldMode == AudioManager.MODE_IN_COMMUNICATION ? AudioManager.MODE_NORMAL : oldMode);
            }
        } catch (Throwable t) {
            Log.d(TAG, "route " + want + " failed: " + t);
        }
    }

    /** Mirrors the engine's mic; a live mic must not be held silent by a stale system mute. */
    static void micLive(boolean now) {
        live = now;
        if (!now || !on || am == null) return;
        try {
            if (am.isMicrophoneMute()) am.setMicrophoneMute(false);
        } catch (Throwable t) {
            Log.d(TAG, "mic unmute failed: " + t);
        }
    }

    /** Holds or releases the connected engine; without one there is nothing to hold. */
    private static void hold(boolean h) {
        VoiceEngine e = engine;
        if (e != null) e.callHold(h);
    }

    /**
     * A transient loss (a phone call, another app's call or a voice assistant) holds both
     * directions, and the gain that follows it ends the hold. A permanent loss (another app playing
     * media) and a loss that only asks to duck keep the room going, since no gain would come back to
     * end a hold.
     */
    static final class Focus implements AudioManager.OnAudioFocusChangeListener {
        @Override public void onAudioFocusChange(int change) {
            if (!on) return;
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) hold(true);
            else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                hold(false);
                // A call leaves the mode at normal when it ends, so communication mode is taken
                // back.
                try {
                    if (am != null && am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        am.setSpeakerphoneOn(true);
                    }
                } catch (Throwable t) {
                    Log.d(TAG, "re-route failed: " + t);
                }
            }
        }
    }
}
