/*
 * The voice leg on the stand-in's signalling socket, seen from the host's phone, which joins the
 * same socket itself: the guest's app joins the room and publishes its microphone (newProducer
 * under the guest's identity); the host's phone publishes too and the guest's app consumes it (one
 * voice heard); the guest's mic button switches its microphone; leaving the room closes the
 * guest's producer (producerClosed).
 */
package com.lannodor.app;

import java.net.URI;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VoiceSocketTest extends RoomTest {
    /** The host phone's socket: everything it receives, in order. */
    static final class Sock extends WebSocketClient {
        final CopyOnWriteArrayList<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();
        Sock(String url) throws Exception { super(new URI(url)); }
        public void onOpen(ServerHandshake h) {}
        public void onMessage(String m) { try { got.add(new JSONObject(m)); } catch (Exception ignored) {} }
        public void onClose(int c, String r, boolean remote) {}
        public void onError(Exception e) {}

        JSONObject reply(int id) {
            for (JSONObject o : got) if (o.optInt("id", -1) == id) return o;
            return null;
        }

        /** The data of the first event of this name whose data field k is v, or null. */
        JSONObject event(String name, String k, String v) {
            for (JSONObject o : got)
                if (name.equals(o.optString("event")) && v.equals(o.optJSONObject("data").optString(k))) return o.optJSONObject("data");
            return null;
        }

        void rpc(int id, String method, JSONObject params) throws Exception {
            send(new JSONObject().put("id", id).put("method", method).put("params", params).toString());
        }
    }

    @Test
    public void theGuestPublishesConsumesAndLeavesOnTheSocket() throws Exception {
        Phone h = phone("Hari").host();
        Sock s = new Sock(h.wsUrl + "?token=" + h.voiceToken);
        assertTrue(s.connectBlocking());
        s.rpc(1, "join", new JSONObject().put("token", h.voiceToken).put("transports", new JSONArray().put("send").put("recv")));
        until("the host on the socket", () -> s.reply(1) != null, 4000);
        assertTrue(s.reply(1).getBoolean("ok"));

        User b = user("Bina");
        launch();
        signIn(b);
        enterFromHome("Hari");
        untilConnected();
        String me = "user-" + HomeData.myRid();
        until("the guest's microphone published", () -> s.event("newProducer", "identity", me) != null, 6000);
        String guestProducer = s.event("newProducer", "identity", me).getString("producerId");
        VoiceEngine eng = engine();
        assertFalse(eng.isMicOn());

        seat("No.2").performClick();
        until("mic on with the seat", () -> eng.isMicOn(), 5000);
        press(act.roomBar, "bar:mic");
        until("mic off", () -> !eng.isMicOn(), 4000);

        String send = s.reply(1).getJSONObject("result").getJSONObject("transports").getJSONObject("send").getString("id");
        s.rpc(2, "connectTransport", new JSONObject().put("transportId", send)
                .put("dtlsParameters", new JSONObject().put("role", "client").put("fingerprints", new JSONArray())));
        s.rpc(3, "produce", new JSONObject().put("transportId", send).put("kind", "audio")
                .put("rtpParameters", new JSONObject().put("codecs", new JSONArray().put(new JSONObject()
                        .put("mimeType", "audio/opus").put("payloadType", 100).put("clockRate", 48000).put("channels", 2)))));
        until("the host's voice heard by the guest", () -> eng.getVoices() == 1, 6000);
        assertTrue(s.reply(3).getBoolean("ok"));

        press(act.roomTop, "exit");
        tap(act.roomSheets, "Exit");
        until("the guest's producer closed", () -> s.event("producerClosed", "producerId", guestProducer) != null, 5000);
        assertEquals(1, s.got.stream().filter(o -> "newProducer".equals(o.optString("event"))).count());
        s.close();
    }

    private VoiceEngine engine() throws Exception {
        java.lang.reflect.Field f = NativeVoice.class.getDeclaredField("engine");
        f.setAccessible(true);
        return (VoiceEngine) f.get(act.nv);
    }
}
