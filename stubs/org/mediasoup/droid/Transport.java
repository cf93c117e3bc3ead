/*
 * Stand-in for org.mediasoup.droid.Transport from the mediasoup client library for Android. As in
 * the library, the first produce or consume connects the transport: the listener's onConnect gets
 * the local DTLS parameters to hand to the server, and the connection state then reports
 * "connected". Closing tells every producer or consumer still open through onTransportClose.
 */
package org.mediasoup.droid;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Transport {

    public interface Listener {
        void onConnect(Transport transport, String dtlsParameters);
        void onConnectionStateChange(Transport transport, String connectionState);
    }

    private final String id;
    private final Listener listener;
    private boolean connected = false;
    boolean closed = false;
    /** Producers or consumers made on this transport, told when it closes. */
    final ArrayList<Object> children = new ArrayList<Object>();

    Transport(Listener listener, String id) {
        this.listener = listener;
        this.id = id;
    }

    public String getId() { return id; }

    public void close() {
        if (closed) return;
        closed = true;
        for (Object o : new ArrayList<Object>(children)) {
            if (o instanceof Producer) ((Producer) o).transportClosed();
            else if (o instanceof Consumer) ((Consumer) o).transportClosed();
        }
        children.clear();
    }

    /** Runs the connect callbacks once, on the calling thread, as the library does. */
    void connectOnce() {
        if (connected) return;
        connected = true;
        listener.onConnect(this, localDtls());
        listener.onConnectionStateChange(this, "connected");
    }

    /** Client-side DTLS parameters with a random sha-256 fingerprint. */
    private static String localDtls() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) fp.append(':');
            fp.append(String.format("%02X", b[i] & 255));
        }
        try {
            return new JSONObject().put("role", "client").put("fingerprints", new JSONArray()
                    .put(new JSONObject().put("algorithm", "sha-256").put("value", fp.toString()))).toString();
        } catch (Exception e) {
            return "{\"role\":\"client\",\"fingerprints\":[]}";
        }
    }
}
