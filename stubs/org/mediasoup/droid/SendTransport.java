/*
 * Stand-in for org.mediasoup.droid.SendTransport from the mediasoup client library for Android.
 * produce connects the transport if needed, offers Opus RTP parameters built from the router's
 * codec through the listener's onProduce, and returns a Producer under the id the server gave. It
 * fails, as the library does, when the router has no Opus codec or the server refuses the
 * producer.
 */
package org.mediasoup.droid;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

public class SendTransport extends Transport {

    public interface Listener extends Transport.Listener {
        String onProduce(Transport transport, String kind, String rtpParameters, String appData);
        String onProduceData(Transport transport, String label, String protocol, String appData,
                String sctpStreamParameters);
    }

    private final Listener listener;
    private final JSONObject opus;

    SendTransport(Listener listener, String id, JSONObject opus) {
        super(listener, id);
        this.listener = listener;
        this.opus = opus;
    }

    public Producer produce(Producer.Listener producerListener, MediaStreamTrack track,
            List<?> encodings, String codecOptions, String appData) {
        if (closed) throw new IllegalStateException("transport closed");
        if (track == null) throw new IllegalArgumentException("missing track");
        if (opus == null) throw new IllegalStateException("the router offers no Opus codec");
        String rtp;
        try {
            JSONObject codec = new JSONObject()
                    .put("mimeType", opus.optString("mimeType", "audio/opus"))
                    .put("payloadType", opus.optInt("preferredPayloadType", 100))
                    .put("clockRate", opus.optInt("clockRate", 48000))
                    .put("channels", opus.optInt("channels", 2))
                    .put("parameters", new JSONObject().put("minptime", 10).put("useinbandfec", 1))
                    .put("rtcpFeedback", new JSONArray());
            long ssrc = new SecureRandom().nextInt() & 0xFFFFFFFFL;
            rtp = new JSONObject()
                    .put("mid", "0")
                    .put("codecs", new JSONArray().put(codec))
                    .put("headerExtensions", new JSONArray())
                    .put("encodings", new JSONArray().put(new JSONObject().put("ssrc", ssrc)))
                    .put("rtcp", new JSONObject().put("cname", Long.toHexString(ssrc)).put("reducedSize", true))
                    .toString();
        } catch (Exception e) {
            throw new IllegalStateException("could not build RTP parameters");
        }
        connectOnce();
        String pid = listener.onProduce(this, "audio", rtp, appData == null ? "{}" : appData);
        if (pid == null || pid.length() == 0) throw new IllegalStateException("the server refused the producer");
        Producer p = new Producer(producerListener);
        children.add(p);
        return p;
    }
}
