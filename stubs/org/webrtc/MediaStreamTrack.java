/*
 * Stand-in for org.webrtc.MediaStreamTrack from the WebRTC Android library. A track here carries
 * no media: it keeps only its enabled flag and whether it was disposed.
 */
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;
    private volatile boolean disposed = false;

    MediaStreamTrack() {}

    public boolean enabled() { return enabled; }

    /** Returns false once the track is disposed, as the library does for a dead track. */
    public boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        return true;
    }

    public void dispose() { disposed = true; }
}
