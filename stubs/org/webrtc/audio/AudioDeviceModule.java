/*
 * Stand-in for org.webrtc.audio.AudioDeviceModule from the WebRTC Android library: the audio
 * input/output device a PeerConnectionFactory is built with.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
}
