/*
 * Stand-in for org.mediasoup.droid.RecvTransport from the mediasoup client library for Android.
 * consume connects the transport if needed and returns a Consumer whose track the stand-in
 * speaker never plays.
 */
package org.mediasoup.droid;

import org.json.JSONObject;

public class RecvTransport extends Transport {

    public interface Listener extends Transport.Listener {
    }

    RecvTransport(Listener listener, String id) {
        super(listener, id);
    }

    public Consumer consume(Consumer.Listener consumerListener, String id, String producerId,
            String kind, String rtpParameters, String appData) {
        if (closed) throw new IllegalStateException("transport closed");
        if (id == null || id.length() == 0) throw new IllegalArgumentException("missing consumer id");
        if (!"audio".equals(kind)) throw new IllegalArgumentException("unsupported kind: " + kind);
        try {
            new JSONObject(rtpParameters);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid rtpParameters");
        }
        connectOnce();
        Consumer c = new Consumer(consumerListener);
        children.add(c);
        return c;
    }
}
