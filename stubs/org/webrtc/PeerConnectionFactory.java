/*
 * Stand-in for org.webrtc.PeerConnectionFactory from the WebRTC Android library: the process-wide
 * initialisation and a builder that takes the audio device module. The factory makes silent audio
 * sources and local audio tracks; no native code and no peer connections are involved.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized = false;

    /** Options passed to initialize. */
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            Builder() {}

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Must run once before a factory is built, as in the library. */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule adm) { return this; }

        /** Fails like the library when initialize has not run. */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }
}
