/*
 * Stand-in for org.mediasoup.droid.PeerConnection from the mediasoup client library for Android;
 * only its Options, which carry the WebRTC factory a transport is built with, are used.
 */
package org.mediasoup.droid;

import org.webrtc.PeerConnectionFactory;

public class PeerConnection {
    private PeerConnection() {}

    public static class Options {
        PeerConnectionFactory factory;

        public void setFactory(PeerConnectionFactory factory) { this.factory = factory; }
    }
}
