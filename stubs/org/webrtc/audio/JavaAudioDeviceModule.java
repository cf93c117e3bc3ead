/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule from the WebRTC Android library. It models a
 * device with no microphone and a speaker that plays nothing: nothing is ever recorded, so the
 * samples-ready callback is never called, and the hardware effects are reported as unavailable.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

public class JavaAudioDeviceModule implements AudioDeviceModule {

    /** One buffer of recorded PCM; the stand-in device never produces one. */
    public static class AudioSamples {
        private AudioSamples() {}
    }

    /** Called for each recorded buffer. */
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static boolean isBuiltInAcousticEchoCancelerSupported() { return false; }
    public static boolean isBuiltInNoiseSuppressorSupported() { return false; }

    public static Builder builder(Context context) { return new Builder(); }

    /** Accepts the library's settings; none of them changes a device that records nothing. */
    public static class Builder {
        Builder() {}

        public Builder setAudioSource(int audioSource) { return this; }
        public Builder setAudioAttributes(AudioAttributes attributes) { return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
        public Builder setSamplesReadyCallback(SamplesReadyCallback cb) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    private JavaAudioDeviceModule() {}
}
