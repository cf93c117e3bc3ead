/*
 * Stand-in for org.mediasoup.droid.Consumer from the mediasoup client library for Android: one
 * remote audio stream, whose track the stand-in speaker never plays.
 */
package org.mediasoup.droid;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;

public class Consumer {

    public interface Listener {
        void onTransportClose(Consumer consumer);
    }

    private final Listener listener;
    private final AudioTrack track = new AudioTrack();
    private boolean closed = false;

    Consumer(Listener listener) {
        this.listener = listener;
    }

    public MediaStreamTrack getTrack() { return track; }

    public void close() {
        if (closed) return;
        closed = true;
        track.dispose();
    }

    void transportClosed() {
        if (closed) return;
        close();
        if (listener != null) listener.onTransportClose(this);
    }
}
