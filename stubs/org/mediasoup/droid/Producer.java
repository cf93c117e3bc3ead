/*
 * Stand-in for org.mediasoup.droid.Producer from the mediasoup client library for Android. Its
 * stats report the microphone source as silent, because the stand-in device has no microphone.
 */
package org.mediasoup.droid;

public class Producer {

    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final Listener listener;
    private boolean closed = false;

    Producer(Listener listener) {
        this.listener = listener;
    }

    public void close() { closed = true; }

    /** The library's stats JSON, reduced to the audio source level; always 0 here. */
    public String getStats() {
        return "[{\"type\":\"media-source\",\"kind\":\"audio\",\"audioLevel\":0}]";
    }

    void transportClosed() {
        if (closed) return;
        closed = true;
        if (listener != null) listener.onTransportClose(this);
    }
}
