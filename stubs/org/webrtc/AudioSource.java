/*
 * Stand-in for org.webrtc.AudioSource from the WebRTC Android library. The device behind it has no
 * microphone, so the source yields silence.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
