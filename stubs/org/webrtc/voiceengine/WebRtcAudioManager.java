/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioManager from the WebRTC Android library. The
 * stand-in device never uses OpenSL ES, so the blacklist switch changes nothing.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private WebRtcAudioManager() {}

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {}
}
