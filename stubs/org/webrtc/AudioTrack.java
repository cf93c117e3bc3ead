/*
 * Stand-in for org.webrtc.AudioTrack from the WebRTC Android library. As a local track it is fed
 * by an AudioSource that records nothing; as a remote track it is a consumer's output, which the
 * stand-in speaker never plays.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack() {}
}
