/*
 * Stand-in for org.mediasoup.droid.Device from the mediasoup client library for Android. load
 * takes the router's RTP capabilities and keeps the part this device can handle, which is Opus
 * audio and the audio header extensions; getRtpCapabilities returns that part as JSON, the way the
 * library reports the intersection of local and router capabilities. The transports it creates
 * check their server parameters and run the library's callbacks, but move no media.
 */
package org.mediasoup.droid;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device {
    private boolean loaded = false;
    private String caps = "";
    /** The router's Opus entry, used to build the mic producer's RTP parameters; null if none. */
    private JSONObject opus = null;

    public Device() {}

    /** Throws on a second load, before MediasoupClient.initialize, or on malformed capabilities. */
    public void load(String routerRtpCapabilities, PeerConnection.Options options) {
        if (!MediasoupClient.initialized) throw new IllegalStateException("MediasoupClient.initialize was not called");
        if (loaded) throw new IllegalStateException("device already loaded");
        try {
            JSONObject router = new JSONObject(routerRtpCapabilities);
            JSONArray rc = router.optJSONArray("codecs");
            JSONArray rx = router.optJSONArray("headerExtensions");
            JSONArray codecs = new JSONArray(), exts = new JSONArray();
            for (int i = 0; rc != null && i < rc.length(); i++) {
                JSONObject c = rc.optJSONObject(i);
                if (c == null || !"audio/opus".equalsIgnoreCase(c.optString("mimeType"))) continue;
                codecs.put(c);
                if (opus == null) opus = c;
            }
            for (int i = 0; rx != null && i < rx.length(); i++) {
                JSONObject x = rx.optJSONObject(i);
                if (x != null && "audio".equals(x.optString("kind", "audio"))) exts.put(x);
            }
            caps = new JSONObject().put("codecs", codecs).put("headerExtensions", exts).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid routerRtpCapabilities: " + e.getMessage());
        }
        loaded = true;
    }

    public String getRtpCapabilities() {
        if (!loaded) throw new IllegalStateException("device not loaded");
        return caps;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id,
            String iceParameters, String iceCandidates, String dtlsParameters,
            String sctpParameters, PeerConnection.Options options, String appData) {
        check(listener, id, iceParameters, iceCandidates, dtlsParameters);
        return new SendTransport(listener, id, opus);
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id,
            String iceParameters, String iceCandidates, String dtlsParameters,
            String sctpParameters, PeerConnection.Options options, String appData) {
        check(listener, id, iceParameters, iceCandidates, dtlsParameters);
        return new RecvTransport(listener, id);
    }

    /** The checks the library makes before building a transport. */
    private void check(Transport.Listener listener, String id, String ice, String cands, String dtls) {
        if (!loaded) throw new IllegalStateException("device not loaded");
        if (listener == null) throw new IllegalArgumentException("missing transport listener");
        if (id == null || id.length() == 0) throw new IllegalArgumentException("missing transport id");
        try {
            new JSONObject(ice);
            new JSONArray(cands);
            new JSONObject(dtls);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid transport parameters: " + e.getMessage());
        }
    }
}
