/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Voice: the voice-room side (NativeVoice, RoomPresence, VoiceEngine on the app side).
 * - POST /api/token answers a socket token, the socket URL and the role ("host" for the room owner,
 *   "cohost" for everyone else, so anyone may take a seat), after the room's lock, kick and open checks.
 * - POST /api/rooms/presence is the roster and seat channel: each device posts its state every second;
 *   members are keyed by device id, listed with id "u-" + 16 hex of SHA-256(device id) (the id the app's
 *   hearing gate computes), and a seat request is refused with seat_err "taken:k" (someone else holds
 *   it) or "cap:k" (locked, beyond the room's seat count, the owner/partner seat, or in the support
 *   room 101 taking a seat that is not the guest's turn).
 * - Ws is the signalling socket (Java-WebSocket on its own loopback port): join / connectTransport /
 *   produce / consume / resumeConsumer / ping requests get {"id","ok","result"} answers with ids made and
 *   remembered here, newProducer / producerClosed events go to the room's other sockets, a second socket
 *   with the same identity replaces the first (close 4001), and closing a room closes its sockets (4003).
 *   This stand-in carries the signalling only: it relays no audio (transports list no ICE candidates).
 */
package server;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a voice room's admission and roster over HTTP and its signalling over a WebSocket, with
 * all shared state read and changed under the Db lock. /api/token admits the device to the room
 * and stores a Session under a random token in Ws.sessions, so startWs must have run first,
 * because token writes through db.voice. A socket's join then finds that Session, by the token in
 * its params or in its URL, and adds a Peer to Ws.rooms. Later requests find their Peer by its
 * connection. Replies are built under the lock but sent after it, followed by the queued events,
 * where an entry with no connection means the replaced Peer is closed with 4001.
 */
final class Voice {
    private Voice() { }

    static final int CLOSE_REPLACED = 4001;
    static final int CLOSE_ROOM_CLOSED = 4003;

    /** Starts the signalling socket server on a free loopback port and records its URL in db.wsUrl. */
    static Ws startWs(Db db) {
        Ws ws = new Ws(db);
        ws.setDaemon(true);
        ws.setReuseAddr(true);
        ws.start();
        try {
            if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("voice socket did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        db.wsUrl = "ws://127.0.0.1:" + ws.getPort() + "/voice";
        db.voice = ws;
        return ws;
    }

    static void routes(Router r, Db db) {
        r.post("/api/token", q -> token(db, q));
        r.post("/api/rooms/presence", q -> presence(db, q));
    }

    // ---- HTTP ----

    private static String did(Req q) {
        String d = q.b("id").trim();
        if (!d.matches("[A-Za-z0-9_-]{8,64}")) throw new Halt(400, "Bad device id.");
        return d;
    }

    private static String code(Req q, String did) {
        String room = q.b("room").trim();
        if (room.isEmpty() && q.body.optInt("own", 0) == 1) room = User.roomCode(did);
        if (room.isEmpty()) throw new Halt(400, "No room.");
        return room;
    }

    private static User caller(Db db, Req q, String did) {
        User u = q.me();
        return u != null ? u : db.byDid(did);
    }

    /** Guest admission: open room, not kicked, right PIN (only asked when not already in the roster). */
    private static void admit(Db db, Room rm, User u, String did, String pw, boolean newcomer, boolean token) {
        long now = db.now();
        if (!rm.live(now)) throw new Halt(token ? 403 : 410, "This room is closed.");
        String[] keys = Rooms.keys(u, did);
        if (rm.kickOf(now, keys) != null) throw new Halt(403, "You were removed from this room.");
        if (newcomer && !rm.pin.isEmpty() && !rm.pin.equals(pw))
            throw new Halt(403, "This room is locked. Enter the password to join.");
    }

    private static Object token(Db db, Req q) throws Exception {
        String did = did(q);
        String code = code(q, did);
        User u = caller(db, q, did);
        String tok = db.hex(24);
        synchronized (db) {
            Room rm = db.room(code);
            boolean host = rm.isOwner(did);
            if (host) {
                rm.open = true;
                rm.beat = db.now();
                rm.ownerDid = did;
                if (u != null) rm.ownerSid = u.sid;
            } else {
                admit(db, rm, u, did, q.b("pw"), !rm.members.containsKey(did), true);
            }
            Session s = new Session();
            s.room = code;
            s.did = did;
            s.role = host ? "host" : "cohost";
            s.identity = (host ? "host-" : "user-") + did;
            s.name = q.b("name");
            db.voice.sessions.put(tok, s);
            return Res.ok().put("token", tok).put("wsUrl", db.wsUrl).put("role", s.role)
                    .put("room", code).put("identity", s.identity);
        }
    }

    private static Object presence(Db db, Req q) throws Exception {
        String did = did(q);
        String code = code(q, did);
        User u = caller(db, q, did);
        long now = db.now();
        JSONObject out = Res.ok();
        synchronized (db) {
            Room rm = db.room(code);
            rm.prune(now);
            boolean host = rm.isOwner(did);
            if (q.body.optInt("leave", 0) == 1) {
                rm.members.remove(did);
                db.changed();
                return out.put("members", roster(db, code)).put("you", User.roomCode(did)).put("count", rm.members.size());
            }
            Room.Member m = rm.members.get(did);
            if (host) {
                rm.open = true;
                rm.beat = now;
                rm.ownerDid = did;
                if (u != null) rm.ownerSid = u.sid;
            } else {
                admit(db, rm, u, did, q.b("pw"), m == null, false);
            }
            if (m == null) {
                m = new Room.Member();
                m.did = did;
                m.id = User.roomCode(did);
                m.since = now;
                rm.members.put(did, m);
                db.changed();
            }
            m.host = host;
            m.sid = u == null ? "" : u.sid;
            String nm = q.b("name").trim();
            m.name = nm.isEmpty() ? (u == null ? "User" : u.name) : (nm.length() > 40 ? nm.substring(0, 40) : nm);
            m.emoji = q.b("emoji").isEmpty() ? (u == null ? "🙂" : u.emoji) : q.b("emoji");
            m.speaking = q.body.optInt("speaking", 0) == 1;
            m.mic = q.body.optInt("mic", 0) == 1;
            m.seen = now;
            int k = q.body.optInt("seat", 0);
            if (k < 0 || k > 18) k = 0;
            String err = k > 0 ? seatErr(db, rm, m, k) : "";
            int was = m.seat;
            m.seat = err.isEmpty() ? k : 0;
            if (was != m.seat) db.changed();
            if (!err.isEmpty()) out.put("seat_err", err);
            return out.put("members", roster(db, code)).put("you", m.id).put("count", rm.members.size());
        }
    }

    /** "" when m may hold seat k; "cap:k" for a closed seat (in room 101 also taking a seat that is
     *  not the guest's support turn), "taken:k" when another member holds it. */
    private static String seatErr(Db db, Room rm, Room.Member m, int k) {
        if (!m.host) {
            boolean closed = k == 17
                    || (k == 18 && rm.st.optInt("ps", 0) != 1)
                    || (k <= 16 && (k > rm.seats || rm.lockedSeats().contains(k)))
                    || (Support.ROOM.equals(rm.code) && m.seat != k && !Support.seatOk(db, m.sid, k));
            if (closed) return "cap:" + k;
        }
        for (Room.Member o : rm.members.values()) {
            if (o != m && o.seat == k) return "taken:" + k;
        }
        return "";
    }

    /** The room's live roster as the app reads it: host first, then seated members by seat, then the rest. */
    static JSONArray roster(Db db, String code) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (db) {
            Room rm = db.rooms.get(code);
            if (rm == null) return out;
            rm.prune(db.now());
            List<Room.Member> ms = new ArrayList<>(rm.members.values());
            ms.sort((a, b) -> {
                if (a.host != b.host) return a.host ? -1 : 1;
                int sa = a.seat > 0 ? a.seat : 99, sb = b.seat > 0 ? b.seat : 99;
                if (sa != sb) return sa - sb;
                return Long.compare(a.since, b.since);
            });
            for (Room.Member m : ms) {
                User u = m.sid.isEmpty() ? db.byDid(m.did) : db.bySid(m.sid);
                JSONObject o = new JSONObject();
                o.put("id", m.id).put("did", m.did).put("name", m.name).put("emoji", m.emoji)
                        .put("seat", m.seat).put("host", m.host).put("speaking", m.speaking ? 1 : 0)
                        .put("mic", m.mic ? 1 : 0);
                if (u != null) {
                    o.put("uid", u.uid).put("userid", u.uid).put("pid", u.sid).put("by", u.sid)
                            .put("ph", u.photoVer).put("lv", u.lv())
                            .put("fr", u.eq.containsKey("frame") ? u.eq.get("frame") : "");
                }
                out.put(o);
            }
        }
        return out;
    }

    /** Closes every voice socket of the room with 4003 and forgets its tokens. */
    static void closeRoom(Db db, String code) {
        Ws ws = db.voice;
        if (ws == null) return;
        List<Peer> gone = new ArrayList<>();
        synchronized (db) {
            ws.sessions.values().removeIf(s -> s.room.equals(code));
            List<Peer> ps = ws.rooms.remove(code);
            if (ps != null) gone.addAll(ps);
        }
        for (Peer p : gone) p.conn.close(CLOSE_ROOM_CLOSED, "room closed");
    }

    // ---- the signalling socket ----

    /** What /api/token granted: room, device, role and socket identity. */
    static final class Session {
        String room, did, role, identity, name;
    }

    /** One joined socket. */
    static final class Peer {
        WebSocket conn;
        Session s;
        String sendId = "", recvId = "";
        final Map<String, JSONObject> producers = new LinkedHashMap<>();   // id -> {kind, rtpParameters, appData}
        final Map<String, String> consumers = new HashMap<>();             // consumer id -> producer id
        final Map<String, JSONObject> dtls = new HashMap<>();              // transport id -> dtlsParameters
    }

    static final class Ws extends WebSocketServer {
        final Db db;
        final CountDownLatch started = new CountDownLatch(1);
        final Map<String, Session> sessions = new HashMap<>();      // token -> session
        final Map<String, List<Peer>> rooms = new HashMap<>();       // room code -> joined sockets

        Ws(Db db) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.db = db;
        }

        void shut() {
            try {
                stop(500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake hs) {
            String t = "";
            try {
                String qs = new URI(hs.getResourceDescriptor()).getRawQuery();
                if (qs != null) for (String kv : qs.split("&"))
                    if (kv.startsWith("token=")) t = java.net.URLDecoder.decode(kv.substring(6), "UTF-8");
            } catch (Exception ignored) { }
            conn.setAttachment(t);   // the token from the URL; join must carry the same one
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JSONObject msg;
            try {
                msg = new JSONObject(text);
            } catch (Exception e) {
                return;
            }
            if (!msg.has("id")) return;
            Object id = msg.opt("id");
            String method = msg.optString("method");
            JSONObject p = msg.optJSONObject("params");
            if (p == null) p = new JSONObject();
            JSONObject reply = new JSONObject();
            List<Object[]> events = new ArrayList<>();   // {conn, event json}
            try {
                reply.put("id", id);
                JSONObject result;
                synchronized (db) {
                    result = handle(conn, method, p, events);
                }
                reply.put("ok", true).put("result", result);
            } catch (RpcError e) {
                try {
                    reply.put("ok", false).put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
                } catch (Exception ignored) { }
            } catch (Exception e) {
                try {
                    reply.put("ok", false).put("error", new JSONObject().put("code", "error").put("message", String.valueOf(e)));
                } catch (Exception ignored) { }
            }
            send(conn, reply.toString());
            for (Object[] ev : events) {
                if (ev[0] instanceof WebSocket) send((WebSocket) ev[0], (String) ev[1]);
                else ((Peer) ev[1]).conn.close(CLOSE_REPLACED, "replaced");
            }
        }

        private static void send(WebSocket c, String s) {
            try {
                if (c.isOpen()) c.send(s);
            } catch (Exception ignored) { }
        }

        private Peer peer(WebSocket conn) {
            for (List<Peer> ps : rooms.values()) for (Peer p : ps) if (p.conn == conn) return p;
            return null;
        }

        private JSONObject transport(String id) throws Exception {
            JSONArray fps = new JSONArray().put(new JSONObject().put("algorithm", "sha-256").put("value", fingerprint()));
            return new JSONObject().put("id", id)
                    .put("iceParameters", new JSONObject().put("usernameFragment", db.hex(8))
                            .put("password", db.hex(16)).put("iceLite", true))
                    .put("iceCandidates", new JSONArray())
                    .put("dtlsParameters", new JSONObject().put("role", "auto").put("fingerprints", fps));
        }

        /**
         * Gives 32 random bytes as upper-case hex pairs joined by colons, drawn again for every
         * transport. It is not the SHA-256 hash of any certificate, as a DTLS fingerprint is in
         * WebRTC, so a client that checked it in a handshake could not match it. connectTransport
         * only records the dtlsParameters it is sent.
         */
        private String fingerprint() {
            String h = db.hex(32).toUpperCase();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < h.length(); i += 2) {
                if (i > 0) sb.append(':');
                sb.append(h, i, i + 2);
            }
            return sb.toString();
        }

        private static String uuid() {
            return java.util.UUID.randomUUID().toString();
        }

        /** One request, under the Db lock. Events to send afterwards go into events. */
        private JSONObject handle(WebSocket conn, String method, JSONObject p, List<Object[]> events) throws Exception {
            if ("ping".equals(method)) return new JSONObject().put("pong", db.now());
            if ("join".equals(method)) return join(conn, p, events);
            Peer me = peer(conn);
            if (me == null) throw new RpcError("not-joined", "join first");
            switch (method) {
                case "connectTransport": {
                    String tid = p.optString("transportId");
                    if (!tid.equals(me.sendId) && !tid.equals(me.recvId)) throw new RpcError("no-transport", "unknown transport " + tid);
                    JSONObject d = p.optJSONObject("dtlsParameters");
                    if (d == null) throw new RpcError("bad-params", "dtlsParameters missing");
                    me.dtls.put(tid, d);
                    return new JSONObject().put("connected", true);
                }
                case "produce": {
                    if (me.sendId.isEmpty() || !me.sendId.equals(p.optString("transportId")))
                        throw new RpcError("no-transport", "not your send transport");
                    String kind = p.optString("kind", "audio");
                    if (!"audio".equals(kind)) throw new RpcError("bad-kind", "only audio is carried");
                    JSONObject rtp = p.optJSONObject("rtpParameters");
                    if (rtp == null) throw new RpcError("bad-params", "rtpParameters missing");
                    String pid = uuid();
                    JSONObject ad = p.optJSONObject("appData");
                    me.producers.put(pid, new JSONObject().put("kind", kind).put("rtpParameters", rtp)
                            .put("appData", ad == null ? new JSONObject() : ad));
                    String ev = new JSONObject().put("event", "newProducer").put("data", new JSONObject()
                            .put("producerId", pid).put("kind", kind).put("identity", me.s.identity)).toString();
                    for (Peer o : rooms.get(me.s.room)) if (o != me) events.add(new Object[]{o.conn, ev});
                    return new JSONObject().put("producerId", pid);
                }
                case "consume": {
                    if (me.recvId.isEmpty() || !me.recvId.equals(p.optString("transportId")))
                        throw new RpcError("no-transport", "not your receive transport");
                    String pid = p.optString("producerId");
                    JSONObject prod = null;
                    for (Peer o : rooms.get(me.s.room)) if (o != me && o.producers.containsKey(pid)) prod = o.producers.get(pid);
                    if (prod == null) throw new RpcError("no-producer", "producer " + pid + " is gone");
                    String cid = uuid();
                    me.consumers.put(cid, pid);
                    return new JSONObject().put("id", cid).put("producerId", pid).put("kind", prod.optString("kind"))
                            .put("rtpParameters", consumerRtp(prod.getJSONObject("rtpParameters"), p.optJSONObject("rtpCapabilities")))
                            .put("appData", prod.optJSONObject("appData"));
                }
                case "resumeConsumer": {
                    String cid = p.optString("consumerId");
                    if (!me.consumers.containsKey(cid)) throw new RpcError("no-consumer", "unknown consumer " + cid);
                    return new JSONObject().put("resumed", true);
                }
                default:
                    throw new RpcError("unknown-method", "unknown method " + method);
            }
        }

        /** The producer's codecs the consumer can receive, with a fresh SSRC. */
        private JSONObject consumerRtp(JSONObject prod, JSONObject caps) throws Exception {
            JSONArray codecs = new JSONArray();
            JSONArray pc = prod.optJSONArray("codecs");
            JSONArray cc = caps == null ? null : caps.optJSONArray("codecs");
            for (int i = 0; pc != null && i < pc.length(); i++) {
                JSONObject c = pc.optJSONObject(i);
                if (c == null) continue;
                boolean ok = cc == null;
                for (int j = 0; cc != null && j < cc.length(); j++) {
                    JSONObject x = cc.optJSONObject(j);
                    if (x != null && x.optString("mimeType").equalsIgnoreCase(c.optString("mimeType"))) ok = true;
                }
                if (ok) codecs.put(c);
            }
            if (codecs.length() == 0) throw new RpcError("unsupported", "no common codec");
            JSONObject rtcp = prod.optJSONObject("rtcp");
            return new JSONObject().put("codecs", codecs).put("headerExtensions", new JSONArray())
                    .put("encodings", new JSONArray().put(new JSONObject().put("ssrc", 100000000L + db.rand(900000000))))
                    .put("rtcp", new JSONObject().put("cname", rtcp == null ? db.hex(8) : rtcp.optString("cname", db.hex(8)))
                            .put("reducedSize", true).put("mux", true));
        }

        private JSONObject join(WebSocket conn, JSONObject p, List<Object[]> events) throws Exception {
            String tok = p.optString("token", "");
            Object urlTok = conn.getAttachment();
            if (tok.isEmpty() && urlTok instanceof String) tok = (String) urlTok;
            Session s = sessions.get(tok);
            if (s == null) throw new RpcError("bad-token", "The voice token is not valid. Join the room again.");
            if (peer(conn) != null) throw new RpcError("already-joined", "already joined");
            List<Peer> ps = rooms.computeIfAbsent(s.room, k -> new ArrayList<>());
            for (Peer o : new ArrayList<>(ps)) {
                if (o.s.identity.equals(s.identity)) {     // the same device joined again: replace it
                    ps.remove(o);
                    events.add(new Object[]{null, o});
                    for (String pid : o.producers.keySet()) {
                        String ev = new JSONObject().put("event", "producerClosed").put("data", new JSONObject().put("producerId", pid)).toString();
                        for (Peer x : ps) events.add(new Object[]{x.conn, ev});
                    }
                }
            }
            Peer me = new Peer();
            me.conn = conn;
            me.s = s;
            JSONArray want = p.optJSONArray("transports");
            boolean wantSend = false, wantRecv = false;
            for (int i = 0; want != null && i < want.length(); i++) {
                if ("send".equals(want.optString(i))) wantSend = true;
                if ("recv".equals(want.optString(i))) wantRecv = true;
            }
            JSONObject ts = new JSONObject();
            if (wantSend && ("host".equals(s.role) || "cohost".equals(s.role))) {
                me.sendId = uuid();
                ts.put("send", transport(me.sendId));
            }
            if (wantRecv) {
                me.recvId = uuid();
                ts.put("recv", transport(me.recvId));
            }
            JSONArray parts = new JSONArray(), prods = new JSONArray();
            for (Peer o : ps) {
                parts.put(new JSONObject().put("identity", o.s.identity).put("role", o.s.role).put("name", o.s.name));
                for (Map.Entry<String, JSONObject> e : o.producers.entrySet())
                    prods.put(new JSONObject().put("producerId", e.getKey()).put("kind", e.getValue().optString("kind"))
                            .put("identity", o.s.identity));
            }
            ps.add(me);
            JSONObject voice = db.data("voice");
            return new JSONObject().put("role", s.role).put("identity", s.identity).put("room", s.room)
                    .put("participants", parts).put("producers", prods)
                    .put("routerRtpCapabilities", voice.getJSONObject("routerRtpCapabilities"))
                    .put("transports", ts).put("iceServers", voice.optJSONArray("iceServers") == null
                            ? new JSONArray() : voice.getJSONArray("iceServers"));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            List<Object[]> events = new ArrayList<>();
            synchronized (db) {
                Peer me = peer(conn);
                if (me == null) return;
                List<Peer> ps = rooms.get(me.s.room);
                if (ps == null) return;
                ps.remove(me);
                try {
                    for (String pid : me.producers.keySet()) {
                        String ev = new JSONObject().put("event", "producerClosed").put("data", new JSONObject().put("producerId", pid)).toString();
                        for (Peer o : ps) events.add(new Object[]{o.conn, ev});
                    }
                } catch (Exception ignored) { }
                if (ps.isEmpty()) rooms.remove(me.s.room);
            }
            for (Object[] ev : events) send((WebSocket) ev[0], (String) ev[1]);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) started.countDown();   // failed to start: startWs reports it
        }
    }

    static final class RpcError extends Exception {
        final String code;

        RpcError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
