/*
 * Runs a voice-room client: a WebSocket carries JSON requests with numeric ids and server events,
 * and a mediasoup device on a dedicated media thread sends the local microphone and plays other
 * participants' audio. join opens the socket. On open a join request goes out, and its answer
 * starts the keep-alive, switches audio routing on, and queues media setup followed by one consume
 * job per existing producer. Socket events and all request bookkeeping run on the main looper,
 * while mediasoup objects are touched only on the media thread, which blocks on a latch while the
 * main thread carries out its requests. A generation counter, raised on every join and teardown,
 * lets late callbacks from an earlier connection recognise themselves and do nothing.
 */
package com.lannodor.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;

public class VoiceEngine {
        /**
         * The highest audioLevel in one poll must exceed this for that poll to count as loud; see
         * talkTick.
         */
        private static final double TALK_LEVEL = 0.01;
        /**
         * How long talking stays true after the last loud poll; a loud poll at 1000 ms keeps
         * talking true through 1599 ms.
         */
        private static final long TALK_HOLD_MS = 600;

    /**
     * setState, setMicInfo and onText call this on the main thread, each copying the field to a
     * local first so a concurrent release cannot null it mid-call.
     */
    public interface Listener {
                void onState(String state, String info);
                void onMic(boolean on, String info);
                void onEvent(String name, JSONObject data);
    }

        /**
         * Decides, per remote producer, whether its audio is played; hear passes it the identity
         * recorded for that producer in consIdent.
         */
        public interface Gate {
                boolean mayTalk(String senderIdentity);
        }

        /**
         * Volatile because hear reads it on the media thread; null lets every remote speaker be
         * heard.
         */
        private volatile Gate gate = null;

        public void setGate(Gate g) {
                gate = g;
        }

        /**
         * Works out whether one consumer's track should be enabled. A false speaker setting mutes
         * everything, no gate lets everyone through, and a gate that throws also lets the speaker
         * through rather than silencing them. When consIdent has no entry for the producer, the
         * gate receives null.
         */
        private boolean hear(final String pid, final boolean spk) {
                if (!spk) return false;
                final Gate g = gate;
                if (g == null) return true;
                try {
                        return g.mayTalk(consIdent.get(pid));
                } catch (Throwable t) {
                        return true;
                }
        }

        /**
         * Re-runs the gate over every current consumer on the media thread, using the present
         * speaker setting; call it after whatever the gate depends on has changed. It does nothing
         * until the first media setup has created the thread.
         */
        public void refreshGate() {
                if (mediaH != null) {
                        mediaH.post(new Runnable() {
                                public void run() { mediaSpeaker(speakerOn); }
                        });
                }
        }

        private static final String TAG = "VoiceEngine";

    /**
     * Main-thread timeout for each request. Media-thread waiters allow two seconds more, so this
     * timeout normally answers them first.
     */
    private static final long RPC_TIMEOUT_MS = 15000;
    /**
     * Keep-alive: tickLive runs every 5 s, sends a ping once nothing has arrived for 15 s, and
     * gives up if no message at all arrives within 8 s of that ping.
     */
    private static final long LIVE_TICK_MS = 5000;
    private static final long LIVE_QUIET_MS = 15000;
    private static final long LIVE_PONG_MS = 8000;
    /**
     * Close codes the server sends for the same identity connecting elsewhere and for a closed
     * room; onClosed maps each one to its own state.
     */
    private static final int  CLOSE_REPLACED = 4001;
    private static final int  CLOSE_ROOM_CLOSED = 4003;

    public static final String IDLE = "idle";
    public static final String CONNECTING = "connecting";
    public static final String CONNECTED = "connected";
    public static final String FAILED = "failed";

    private final Context ctx;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Outstanding requests keyed by id. Whichever of reply, timeout or teardown reaches finishRpc
     * first removes the entry and fires the callback; later arrivals find nothing.
     */
    private final ConcurrentHashMap<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
    private Listener listener;

        /**
         * Created on the first media start and reused for later joins. Every mediasoup and WebRTC
         * object below is created, used and closed only through jobs posted to this thread.
         */
        private HandlerThread mediaThread = null;
        private Handler mediaH = null;
        private org.mediasoup.droid.Device device = null;
        private org.mediasoup.droid.SendTransport sendTransport = null;
        private org.mediasoup.droid.Producer micProducer = null;
        private org.webrtc.AudioSource audioSource = null;
        private org.webrtc.AudioTrack micTrack = null;
        /**
         * Server id of the send transport, which produceOnServer needs when it registers the mic
         * producer.
         */
        private String sendTransportId = "";
        private org.mediasoup.droid.RecvTransport recvTransport = null;
        private String recvTransportId = "";
        /**
         * Receive transport description from the join answer. The transport itself is built by the
         * first consumeOne, and an empty string means the server offered none.
         */
        private String recvJson = "";
        /**
         * Keyed by remote producer id; only media-thread jobs touch it, so a plain HashMap is
         * enough.
         */
        private final java.util.Map<String, org.mediasoup.droid.Consumer> consumers =
                new java.util.HashMap<String, org.mediasoup.droid.Consumer>();
        /**
         * Producer id mapped to the identity given in the producer announcement, which hear hands
         * to the gate.
         */
        private final java.util.Map<String, String> consIdent =
                new java.util.HashMap<String, String>();
        /**
         * Shared by every engine in the process and built once by ensureFactory; mediaClose does
         * not dispose it.
         */
        private static org.webrtc.PeerConnectionFactory factory = null;

    private String state = IDLE;
    private WebSocket ws = null;
    /**
     * Raised by each join and by each teardown with bumpGen. Every posted job and callback carries
     * the value from its creation and returns early on a mismatch. Volatile because the media
     * thread compares it.
     */
    private volatile int gen = 0;
    /**
     * Request ids start at 1 and are assigned only by rpc on the main thread.
     */
    private int nextId = 1;

    /**
     * Time of the last incoming message, and of an unanswered ping (0 when none is outstanding);
     * both drive tickLive.
     */
    private long lastRecv = 0;
    private long pingSentAt = 0;
    private boolean liveRunning = false;
    private final Runnable liveTick = new LiveTick(this);

    private JSONObject joinResult = null;
    private String role = "";
    private String identity = "";
    private String room = "";

        /**
         * micOn is the state last reported to the listener. wantMic and speakerOn are the user's
         * choices, kept during a call hold so callHold(false) can restore them.
         */
        private volatile boolean micOn = false;
        private volatile boolean callHeld = false;
        private boolean wantMic = true;
        private boolean speakerOn = true;
        /**
         * Diagnostic text updated by the transport listeners and consumeOne, and read by diag from
         * any thread.
         */
        private volatile String dSend = "-";
        private volatile String dRecv = "-";
        private volatile String dCons = "-";
        private volatile int dProd = -1;
        private volatile String dStage = "";
        private volatile String dKeys = "";
        /**
         * Builds a one-line diagnostic suffix from the transport states, the producer count from
         * the join answer, the last consume outcome and the MixHook counters, for example "
         * [snd:connected rcv:- prod:2 cons:ok1 ...]".
         */
        public String diag(){ return " [snd:"+dSend+" rcv:"+dRecv+" prod:"+dProd+" cons:"+dCons+" mix:r"+com.lannodor.app.MixHook.dReads+"/m"+com.lannodor.app.MixHook.dMixed+"/f"+com.lannodor.app.MixHook.dFed+"/c"+com.lannodor.app.MixHook.dRec+"]"; }
        private static String whyFail(Throwable e){
                String m=e.getMessage(); String s="";
                try { StackTraceElement[] st=e.getStackTrace();
                        if (st!=null && st.length>0) s=" @"+st[0].getClassName().replaceAll("^.*\\.","")+"."+st[0].getMethodName(); } catch (Exception ignored){}
                return e.getClass().getSimpleName()+":"+(m==null?"null":shortMsg(m,110))+s;
        }
        /**
         * Turns newlines into spaces and truncates; the one-argument form below caps at 40
         * characters.
         */
        private static String shortMsg(String s,int max){ if(s==null)return ""; s=s.replace('\n',' '); return s.length()>max?s.substring(0,max):s; }
        private static String shortMsg(String s){ if(s==null)return ""; s=s.replace('\n',' '); return s.length()>40?s.substring(0,40):s; }
        private int seat = 0;

        /**
         * Clears NativeMusic.localMute so a fresh engine starts audible. A read timeout of zero
         * leaves a quiet socket open, and tickLive judges whether it is still alive instead.
         */
        public VoiceEngine(Context appCtx) {
                com.lannodor.app.NativeMusic.localMute = false;
                ctx = appCtx.getApplicationContext();
                http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                                .build();
        }

    public void setListener(Listener l) { listener = l; }
    public String getState() { return state; }
    public String getRole() { return role; }
    public String getIdentity() { return identity; }
    public String getRoom() { return room; }
    public JSONObject getJoinResult() { return joinResult; }
        public boolean isMicOn() { return micOn; }
        public boolean isSpeakerOn() { return speakerOn; }
        public int getSeat() { return seat; }
        /**
         * Number of remote consumers held now, refreshed on the media thread whenever one is
         * added, removed or all are closed.
         */
        private volatile int voices = 0;
        public int getVoices() {
                return voices;
        }
        /**
         * Whether the local user is speaking, recomputed by talkTick every 300 ms.
         */
        private volatile boolean talking = false;
        public boolean isTalking() {
                return talking;
        }
        private long lastLoud = 0;
        private static final long TALK_POLL_MS = 300;
        /**
         * Pulls every audioLevel number out of the stats text, allowing any punctuation between
         * key and value and exponent forms. "audioLevel":0.0123 yields 0.0123, and audioLevel=1e-3
         * yields 0.001.
         */
        private static final Pattern LEVEL = Pattern.compile("audioLevel\\W+([0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)");
        /**
         * Consecutive polls whose stats held no audioLevel. At 8, about 2.4 s, statsBroken is set
         * and talking then simply follows micOn.
         */
        private int noLevel = 0;
        private boolean statsBroken = false;

    /**
     * Tears down any previous connection, then raises the generation so the new socket's callbacks
     * are the current ones. closeSocket gets false because the increment right after it already
     * invalidates the old connection's callbacks. If the address or the request cannot be built,
     * the state becomes FAILED and nothing is opened.
     */
    public void join(String url, final String token, String role, String room) {
                closeSocket(false);

                final int myGen = ++gen;
        this.room = room == null ? "" : room;
        this.role = role == null ? "" : role;
        this.identity = "";
        this.joinResult = null;
        setState(CONNECTING, "");

        String full;
        try {
                        // A URL that already has a query, such as one ending in "?x=1", gets
                        // "&token=" plus the URL-encoded token; any other URL gets "?token=".
                        full = url + (url.contains("?") ? "&" : "?")
                        + "token=" + java.net.URLEncoder.encode(token, "UTF-8");
        } catch (Exception e) {
                        setState(FAILED, "bad address");
            return;
        }
                Request req;
                try {
                        req = new Request.Builder().url(full).build();
                } catch (Exception e2) {
                        setState(FAILED, "the server address is not a valid WebSocket URL");
                        return;
                }
                // The listener captures myGen and the token; the token is sent again in the join
                // request once the socket opens.
                ws = http.newWebSocket(req, new Ws(this, myGen, token));
    }

    /**
     * Unlike release, this keeps the listener and reports IDLE.
     */
    public void leave() {
        closeSocket(true);
        audioRoute(false);
        setState(IDLE, "left");
    }

    /**
     * Final teardown: drops the listener so later callbacks report nothing, and leaves the state
     * value as it was.
     */
    public void release() {
        closeSocket(true);
        audioRoute(false);
        if (mediaThread != null) {
            mediaThread.quitSafely();
            mediaThread = null;
        }
        listener = null;
    }

    /**
     * Order matters. The keep-alive stops first so it cannot ping a closing socket, and media
     * teardown is queued. Pending requests are then failed, which releases any media-thread job
     * waiting on a latch; MediaStop is queued behind that job and can only run after it returns.
     * The field is cleared before closing so rpc treats the socket as gone.
     */
    private void closeSocket(boolean bumpGen) {
                if (bumpGen) gen++;
                stopLive();
                stopMedia();
                failAllPending("closed", "the connection was closed");
                WebSocket w = ws;
        ws = null;
                if (w != null) {
                try { w.close(1000, "client closed"); } catch (Throwable ignored) {}
        }
    }

        /**
         * Records the choice even during a call hold, so it applies when the hold ends; otherwise
         * the change is made on the media thread.
         */
        public void setMic(boolean want) {
                wantMic = want;
                if (callHeld) return;
                if (mediaH != null) mediaH.post(new MicSwitch(this, want));
        }

        /**
         * NativeMusic.localMute follows the speaker at once, even during a hold; the consumer
         * tracks are switched on the media thread only when no hold is active.
         */
        public void setSpeaker(boolean want) {
                speakerOn = want;
                com.lannodor.app.NativeMusic.localMute = !want;
                if (callHeld) return;
                if (mediaH != null) mediaH.post(new SpeakerSwitch(this, want));
        }

        /**
         * A hold silences both directions without changing wantMic or speakerOn, so ending it
         * restores the user's choices. With the mic wanted and the speaker on, ending the hold
         * posts MicSwitch(true) and SpeakerSwitch(true). Repeating the current value does nothing.
         */
        void callHold(boolean hold) {
                if (hold == callHeld) return;
                callHeld = hold;
                com.lannodor.app.NativeMusic.localMute = hold || !speakerOn;
                if (mediaH != null) {
                        mediaH.post(new MicSwitch(this, !hold && wantMic));
                        mediaH.post(new SpeakerSwitch(this, !hold && speakerOn));
                }
        }

        /**
         * Re-applies the stored mic choice on the media thread, even while a call hold is active.
         */
        public void refreshMic() {
                if (mediaH != null) mediaH.post(new MicSwitch(this, wantMic));
        }

        public void setSeat(int n) {
                Log.d(TAG, "setSeat (part 6) " + n);
        }

        /**
         * Only these two roles publish a microphone; every other role just listens.
         */
        private boolean isSpeakerRole() {
                return "host".equals(role) || "cohost".equals(role);
        }

        /**
         * Runs on the main thread after a successful join. MediaStart is posted before the consume
         * jobs because the media handler runs jobs in order, so the device is loaded before
         * consumeOne checks for it. Missing router capabilities end in FAILED. A missing send
         * transport or a denied RECORD_AUDIO permission only downgrades the user to listening and
         * tells the listener why.
         */
        private void startMedia(final int myGen, JSONObject join) {
                if (mediaThread == null) {
                        mediaThread = new HandlerThread("voice-media");
                        mediaThread.start();
                        mediaH = new Handler(mediaThread.getLooper());
                }
                JSONObject t = join.optJSONObject("transports");
                JSONObject recv = t == null ? null : t.optJSONObject("recv");
                JSONObject send = t == null ? null : t.optJSONObject("send");
                JSONObject rcaps = join.optJSONObject("routerRtpCapabilities");
                if (rcaps == null) {
                        setState(FAILED, "server gave no routerRtpCapabilities");
                        return;
                }
                boolean wantSend = isSpeakerRole();
                if (wantSend && send == null) {
                        setMicInfo(false, "server gave no send transport");
                        wantSend = false;
                }
                if (wantSend && !hasMicPermission()) {
                        setMicInfo(false, "Microphone permission was denied - you are only listening.");
                        wantSend = false;
                }
                // Kept for consumeOne, which builds the receive transport when the first consumer
                // needs it.
                recvJson = recv == null ? "" : recv.toString();
                mediaH.post(new MediaStart(this, myGen, rcaps.toString(),
                                send == null ? "" : send.toString(), wantSend));
                JSONArray ps = join.optJSONArray("producers");
                if (ps != null) {
                        for (int i = 0; i < ps.length(); i++) {
                                JSONObject p = ps.optJSONObject(i);
                                if (p != null) mediaH.post(new ConsumeJob(this, myGen, p));
                        }
                }
        }

        /**
         * Server events that change media: a new producer is consumed and a closed one is
         * released, both on the media thread. Other events only reach the listener through onText.
         */
        private void handleEvent(final int myGen, String name, JSONObject data) {
                if (mediaH == null) return;
                if ("newProducer".equals(name)) {
                        mediaH.post(new ConsumeJob(this, myGen, data));
                } else if ("producerClosed".equals(name)) {
                        mediaH.post(new CloseConsumerJob(this, data.optString("producerId", "")));
                }
        }

        /**
         * Publishes this engine to AudioRoute while connected. Switching off also clears a call
         * hold, so the next connection starts without one.
         */
        private void audioRoute(boolean on) {
                com.lannodor.app.AudioRoute.engine = on ? this : null;
                if (!on) callHeld = false;
                com.lannodor.app.AudioRoute.set(ctx, on);
        }

        /**
         * Any exception from the permission check counts as denied.
         */
        private boolean hasMicPermission() {
                try {
                        return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                        == PackageManager.PERMISSION_GRANTED;
                } catch (Exception e) { return false; }
        }

        /**
         * micOn is cleared at once, so isMicOn reads false even before the media thread runs
         * mediaClose.
         */
        private void stopMedia() {
                micOn = false;
                if (mediaH != null) mediaH.post(new MediaStop(this));
        }

        /**
         * Mirrors the mic state into AudioRoute and the listener. info explains a forced change
         * and is empty for ordinary toggles.
         */
        private void setMicInfo(boolean on, String info) {
                micOn = on;
                com.lannodor.app.AudioRoute.micLive(on);
                Log.d(TAG, "mic=" + on + (info.length() == 0 ? "" : " (" + info + ")"));
                final Listener l = listener;
                if (l != null) l.onMic(on, info);
        }

        /**
         * Media-thread setup for one join. The mediasoup client is initialized once per process,
         * and the device is loaded even for listeners because consumeOne needs it. For speakers
         * the generation is checked again, since the connection may have ended while this job
         * waited. SendListener.onProduce, reached through produce, blocks on a latch until the
         * main thread gets the server's answer, so this must not run on the main thread. Any
         * exception leaves the user listening and passes the reason to the listener.
         */
        void mediaSetup(int myGen, String routerRtpCaps, String sendJson, boolean wantSend) {
                try {
                        if (!mediaInited) {
                                org.mediasoup.droid.MediasoupClient.initialize(ctx);
                                mediaInited = true;
                        }
                        try {
                                org.webrtc.voiceengine.WebRtcAudioManager
                                .setBlacklistDeviceForOpenSLESUsage(true);
                        } catch (Throwable nt) {
                                Log.d(TAG, "opensles blacklist failed: " + nt);
                        }
                        ensureFactory();
                        device = new org.mediasoup.droid.Device();
                        device.load(routerRtpCaps, ourOpts());
                        if (wantSend && myGen == gen) {
                                JSONObject sj = new JSONObject(sendJson);
                                sendTransportId = sj.optString("id");
                                ensureFactory();
                                org.mediasoup.droid.PeerConnection.Options po = new org.mediasoup.droid.PeerConnection.Options();
                                po.setFactory(factory);
                                sendTransport = device.createSendTransport(
                                        new SendListener(this, myGen),
                                        sendTransportId,
                                        sj.optJSONObject("iceParameters").toString(),
                                        sj.optJSONArray("iceCandidates").toString(),
                                        sj.optJSONObject("dtlsParameters").toString(),
                                        null, po, null);
                                audioSource = factory.createAudioSource(voiceConstraints());
                                micTrack = factory.createAudioTrack("mic", audioSource);
                                // The mic choice is held in MixHook.micMuted, while the track
                                // stays enabled whenever either the mic is wanted or
                                // MixHook.musicOn is set.
                                com.lannodor.app.MixHook.micMuted = !wantMic;
                                micTrack.setEnabled(wantMic || com.lannodor.app.MixHook.musicOn);
                                micProducer = sendTransport.produce(new ProdListener(),
                                        micTrack, null, null, null);
                                // Only a still-current connection reports the mic and starts the
                                // talking poll, with the stats counters reset.
                                if (myGen == gen) {
                                        main.post(new MicState(this, myGen, wantMic, ""));
                                        noLevel = 0; statsBroken = false;
                                        mediaH.postDelayed(new TalkTick(this, myGen), TALK_POLL_MS);
                                }
                        }
                } catch (Exception e) {
                        Log.d(TAG, "mic setup failed: " + e);
                        main.post(new MicState(this, myGen, false, "Microphone failed: " + e.getMessage() + " - you are only listening."));
                }
        }

        /**
         * Asks, as mandatory constraints on the capture source, for WebRTC's echo cancellation,
         * noise suppression, high-pass filter, automatic gain control and typing-noise detection.
         */
        private static MediaConstraints voiceConstraints() {
                MediaConstraints c = new MediaConstraints();
                c.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
                c.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
                return c;
        }

        /**
         * Builds the shared factory once. The audio device module records with speech attributes,
         * turns on the hardware echo canceller and noise suppressor only where the device reports
         * them, and counts capture buffers through RecCount. On any failure the error is logged,
         * factory stays null, and the next call tries again.
         */
        private void ensureFactory() {
                if (factory != null) return;
                try {
                        org.webrtc.PeerConnectionFactory.initialize(
                                org.webrtc.PeerConnectionFactory.InitializationOptions
                                        .builder(ctx).createInitializationOptions());
                        android.media.AudioAttributes attrs =
                                new android.media.AudioAttributes.Builder()
                                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build();
                        org.webrtc.audio.AudioDeviceModule adm =
                                org.webrtc.audio.JavaAudioDeviceModule.builder(ctx)
                                        .setAudioSource(7)        // MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                        .setAudioAttributes(attrs)
                                        .setUseHardwareAcousticEchoCanceler(
                                                org.webrtc.audio.JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                                        .setUseHardwareNoiseSuppressor(
                                                org.webrtc.audio.JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                                        .setSamplesReadyCallback(new RecCount())
                                        .createAudioDeviceModule();
                        factory = org.webrtc.PeerConnectionFactory.builder()
                                        .setAudioDeviceModule(adm)
                                        .createPeerConnectionFactory();
                } catch (Throwable t) {
                        Log.d(TAG, "factory failed: " + t);
                }
        }

        /**
         * Options carrying the shared factory, or null if it could not be built.
         */
        private static org.mediasoup.droid.PeerConnection.Options ourOpts() {
                if (factory == null) return null;
                org.mediasoup.droid.PeerConnection.Options po = new org.mediasoup.droid.PeerConnection.Options();
                po.setFactory(factory);
                return po;
        }

        /**
         * Consumes one remote audio producer on the media thread. It skips stale jobs, producers
         * without an id or not of kind audio, the user's own producer matched by identity, and
         * producers already held. The consume request is posted to the main thread while this
         * thread waits up to 17 s. On success the consumer is stored, enabled according to hear,
         * and resumed without waiting for the answer. dStage records how far it got, so a failure
         * in dCons names the step.
         */
        void consumeOne(int myGen, JSONObject p) {
                try {
                        if (myGen != gen || device == null) return;
                        String pid = p.optString("producerId", "");
                        String kind = p.optString("kind", "audio");
                        if (pid.length() == 0 || !"audio".equals(kind)) return;
                        String mine = identity;
                        String theirId = p.optString("identity", "");
                        // The own identity stays empty until the join answer sets it, so nothing
                        // is filtered out before then.
                        if (mine.length() > 0 && mine.equals(theirId)) return;
                        if (consumers.containsKey(pid)) return;
                                                dStage="recvT";
                                                // Built once per connection and reused for every
                                                // later consumer; mediaClose clears it.
                                                if (recvTransport == null) {
                                if (recvJson.length() == 0) {
                                        Log.d(TAG, "no recv transport from server");
                                        dCons="no recv transport in join answer"; return;
                                }
                                JSONObject rj = new JSONObject(recvJson);
                                                                recvTransportId = rj.optString("id");
                                                                recvTransport = device.createRecvTransport(
                                                    new RecvListener(this, myGen),
                                                    recvTransportId,
                                                    rj.optJSONObject("iceParameters").toString(),
                                                    rj.optJSONArray("iceCandidates").toString(),
                                                    rj.optJSONObject("dtlsParameters").toString(),
                                                    null, ourOpts(), null);
                                                        }
                        JSONObject params = new JSONObject();
                                        params.put("transportId", recvTransportId);
                                        params.put("producerId", pid);
                        // The device's own capabilities tell the server which codecs this client
                        // can receive.
                        JSONObject rc = new JSONObject(device.getRtpCapabilities());
                                        params.put("rtpCapabilities", rc);
                                                                                                                                                                                                        dStage="rpc"; Waiter w = new Waiter();
                        main.post(new RpcPost(this, myGen, "consume", params, w));
                        // Waits 17 s, two seconds past the main-thread timeout, so a lost reply
                        // normally shows up here as a "timeout" failure. A latch that runs out, a
                        // refusal or a missing result all take the refused branch.
                        if (w.latch.await(RPC_TIMEOUT_MS + 2000, TimeUnit.MILLISECONDS) && w.ok && w.result != null) {
                                if (myGen != gen) return;
                                JSONObject c = w.result;
                                // Records the answer's keys for the failure text in case consume
                                // throws.
                                try { StringBuilder ks=new StringBuilder(); java.util.Iterator<String> it=c.keys();
                                      while(it.hasNext()) ks.append(it.next()).append(','); dKeys=ks.toString(); } catch(Exception ignk){}
                                dStage="consume";
                                JSONObject rtp = c.optJSONObject("rtpParameters");
                                JSONObject cad = c.optJSONObject("appData");
                                // Accepts the consumer id under either "id" or "consumerId";
                                // producerId and kind fall back to the values that were requested.
                                String cid = c.optString("id", c.optString("consumerId", ""));
                                org.mediasoup.droid.Consumer cons = recvTransport.consume(
                                        new ConsListener(),
                                        cid,
                                        c.optString("producerId", pid),
                                        c.optString("kind", "audio"),
                                        (rtp == null) ? "{}" : rtp.toString(),
                                        (cad == null) ? "{}" : cad.toString());
                                consumers.put(pid, cons);
                                consIdent.put(pid, p.optString("identity", ""));
                                voices = consumers.size();
                                try {
                                        // Applies the same audibility rule as mediaSpeaker, so a
                                        // new voice follows the current speaker setting and gate
                                        // from its start.
                                        cons.getTrack().setEnabled(hear(pid, speakerOn));
                                } catch (Throwable te) {}
                                JSONObject rp = new JSONObject();
                                rp.put("consumerId", cid);
                                // A fresh Waiter that nobody awaits, so the resume result is never
                                // checked.
                                main.post(new RpcPost(this, myGen, "resumeConsumer", rp, new Waiter()));
                                                                                                                         dCons="ok"+consumers.size(); Log.d(TAG, "hearing " + p.optString("identity", "?") + " (producer " + pid + ")");
                        } else {
                               Log.d(TAG, "consume refused: " + w.code + " " + w.msg);
                               dCons="refused "+w.code+" "+shortMsg(w.msg); }
                } catch (Exception e) {
                              Log.d(TAG, "consume failed: " + e);
                              dCons="fail@"+dStage+" "+whyFail(e)+" keys="+dKeys; }
	        }

        /**
         * An unknown producer id removes nothing and only refreshes voices.
         */
        void closeConsumer(String pid) {
                org.mediasoup.droid.Consumer c = consumers.remove(pid);
                consIdent.remove(pid);
                voices = consumers.size();
                if (c != null) {
                        try { c.close(); disposeQuiet(c); } catch (Throwable ignored) {}
                }
        }

        /**
         * Applies hear to every consumer and touches a track only when its state must change. A
         * track that throws is skipped so the others are still updated.
         */
        void mediaSpeaker(boolean on) {
                for (java.util.Map.Entry<String, org.mediasoup.droid.Consumer> e :
                                consumers.entrySet()) {
                        try {
                                boolean want = hear(e.getKey(), on);
                                if (e.getValue().getTrack().enabled() != want)
                                        e.getValue().getTrack().setEnabled(want);
                        } catch (Throwable ignored) {}
                }
        }

        /**
         * Media-thread teardown in this order: consumers, the receive transport, the mic producer
         * before its send transport, then the track, the source and the device. Each step swallows
         * its own errors so one failure cannot stop the rest. All references are then cleared so
         * the next mediaSetup starts from nothing; the static factory and the media thread are
         * kept.
         */
        void mediaClose() {
                for (org.mediasoup.droid.Consumer c : consumers.values()) {

                        try { c.close(); disposeQuiet(c); } catch (Throwable ignored) {}
                }
                consumers.clear();
                consIdent.clear();
                voices = 0;
                talking = false;
                try { if (recvTransport != null) { recvTransport.close(); disposeQuiet(recvTransport); } } catch (Throwable ignored) {}
                recvTransport = null;
                try { if (micProducer != null) { micProducer.close(); disposeQuiet(micProducer); } } catch (Throwable ignored) {}
                try { if (sendTransport != null) { sendTransport.close(); disposeQuiet(sendTransport); } } catch (Throwable ignored) {}
                try { if (micTrack != null) micTrack.dispose(); } catch (Throwable ignored) {}
                try { if (audioSource != null) audioSource.dispose(); } catch (Throwable ignored) {}
                try { if (device != null) disposeQuiet(device); } catch (Throwable ignored) {}
                // Resets the MixHook mic flag that mediaSetup and mediaMic set from the mic
                // choice.
                com.lannodor.app.MixHook.micMuted = false;
                micProducer = null; sendTransport = null; micTrack = null;
                audioSource = null; device = null;
        }

        /**
         * Without a mic track, as for listeners or before setup, nothing happens and the listener
         * is not told. The report carries the current generation, so it is dropped if the
         * connection changes before it runs.
         */
        void mediaMic(boolean on) {
                if (micTrack != null) {
                        com.lannodor.app.MixHook.micMuted = !on;
                        try { micTrack.setEnabled(on || com.lannodor.app.MixHook.musicOn); } catch (Throwable ignored) {}
                        main.post(new MicState(this, gen, on, ""));
                }
        }

        /**
         * Polls the mic producer's stats every 300 ms while the connection and the producer exist,
         * and the highest audioLevel found decides loudness. If stats cannot be fetched at all, or
         * 8 polls in a row have no level, it stops using stats and talking just follows micOn.
         * When the generation changes or the producer is gone, it clears talking and stops
         * rescheduling.
         */
        void talkTick(int myGen) {
                if (myGen != gen || micProducer == null || micTrack == null) { talking = false; return; }
                long now = System.currentTimeMillis();
                double max = -1;
                if (statsBroken) {
                        talking = micOn;
                } else {
                        String st = statsOf(micProducer);
                        if (st != null) {
                                Matcher m = LEVEL.matcher(st);
                                while (m.find()) {
                                        try {
                                                double v = Double.parseDouble(m.group(1));
                                                if (v > max) max = v;
                                        } catch (Exception ig) {}
                                }
                        }
                        // null means reflection failed, so stats are abandoned at once; text with
                        // no level only counts toward the 8-poll limit.
                        if (st == null) statsBroken = true;
                        else if (max < 0) { if (++noLevel >= 8) statsBroken = true; }
                        else {
                                noLevel = 0;
                                if (max > TALK_LEVEL) lastLoud = now;
                        }
                        // Loud at 1000 ms and polled at 1500 ms gives 500 < 600, so talking is
                        // true; at 1800 ms 800 ms have passed and it turns false.
                        talking = micOn && (statsBroken || (now - lastLoud) < TALK_HOLD_MS);
                }
                if (mediaH != null) mediaH.postDelayed(new TalkTick(this, myGen), TALK_POLL_MS);
        }

        /**
         * Carries its generation, so a tick queued for an old connection ends the poll loop.
         */
        private static final class TalkTick implements Runnable {
                private final VoiceEngine engine;
                private final int myGen;
                TalkTick(VoiceEngine engine, int myGen) { this.engine = engine; this.myGen = myGen; }
                public void run() { engine.talkTick(myGen); }
        }

        /**
         * Applies a speaker setting on the media thread, where the consumers live.
         */
        private static final class SpeakerSwitch implements Runnable {
                private final VoiceEngine engine;
                private final boolean on;
                SpeakerSwitch(VoiceEngine engine, boolean on) { this.engine = engine; this.on = on; }
                public void run() { engine.mediaSpeaker(on); }
        }

        /**
         * Calls a public no-argument dispose method if the object has one; a missing method or a
         * failure is ignored.
         */
        private static void disposeQuiet(Object o) {
                try { o.getClass().getMethod("dispose").invoke(o); } catch (Throwable ignored) {}
        }

        /**
         * Returns the toString of getStats when that method exists, an empty string when it
         * returns null, and null when it cannot be called. This lets talkTick tell "no level yet"
         * apart from "no stats at all".
         */
        private static String statsOf(Object obj) {
                try {
                        Object s = obj.getClass().getMethod("getStats").invoke(obj);
                        return s == null ? "" : s.toString();
                } catch (Throwable t) {
                        return null;
                }
        }

        /**
         * Main-thread landing point for mic reports coming from the media thread; stale reports
         * are dropped.
         */
        void onMicState(int myGen, boolean on, String info) {
                if (myGen != gen) return;
                setMicInfo(on, info);
        }

        /**
         * Runs on the main thread for a media-thread waiter. A stale request is failed and its
         * latch counted down here, because Waiter.fail alone does not wake the waiting thread.
         */
        void mediaRpc(int myGen, String method, JSONObject params, Waiter w) {
        	if (myGen != gen) {
                                w.fail("old connection");
                                w.latch.countDown();
                                return;
                                }
                                rpc(method, params, w);
                                }

        /**
         * Called from SendListener.onProduce on the media thread: registers the mic with the
         * server and blocks until the producer id arrives. A parse error, 17 s without an answer,
         * or a refusal all return an empty string.
         */
        String produceOnServer(int myGen, String kind, String rtpJson, String appDataJson) {
                Waiter w = new Waiter();
                try {
                        JSONObject rtp = new JSONObject(rtpJson);
                        // Rewrites the offered Opus parameters before the server sees them.
                        patchOpus(rtp);
                        JSONObject ad = new JSONObject();
                        ad.put("source", "mic");
                        ad.put("audioQuality", "std");
                        JSONObject params = new JSONObject();
                        params.put("transportId", sendTransportId);
                        params.put("kind", kind);
                        params.put("rtpParameters", rtp);
                        params.put("appData", ad);
                        params.put("source", "mic");
                        main.post(new RpcPost(this, myGen, "produce", params, w));
                        if (!w.latch.await(RPC_TIMEOUT_MS + 2000, TimeUnit.MILLISECONDS)) return "";
                } catch (Exception e2) {
                        return "";
                }
                if (!w.ok || w.result == null) {
                        Log.d(TAG, "produce refused: " + w.code + " " + w.msg);
                        return "";
                }
                return w.result.optString("producerId", "");
        }

        /**
         * For every Opus entry, matched without regard to case, sets an average bitrate of 64000
         * and turns on DTX and in-band FEC, creating the parameters object if it is absent. An
         * error stops the loop and leaves earlier entries changed.
         */
        private static void patchOpus(JSONObject rtp) {
                try {
                        JSONArray codecs = rtp.optJSONArray("codecs");
                        if (codecs == null) return;
                        for (int i = 0; i < codecs.length(); i++) {
                                JSONObject c = codecs.optJSONObject(i);
                                if (c == null) continue;
                                if (!"audio/opus".equalsIgnoreCase(c.optString("mimeType"))) continue;
                                JSONObject pr = c.optJSONObject("parameters");
                                if (pr == null) {
                                        pr = new JSONObject();
                                        c.put("parameters", pr);
                                }
                                pr.put("maxaveragebitrate", 64000);
                                pr.put("usedtx", 1);
                                pr.put("useinbandfec", 1);
                        }
                } catch (Exception ig) {}
        }

        /**
         * Hands the local DTLS parameters for either transport to the server without waiting for
         * the reply.
         */
        void connectOnServer(int myGen, String transportId, String dtlsJson) {
                try {
                        JSONObject params = new JSONObject();
                        params.put("transportId", transportId);
                        params.put("dtlsParameters", new JSONObject(dtlsJson));
                        main.post(new RpcPost(this, myGen, "connectTransport", params, new Waiter()));
                } catch (Exception e3) {
                        Log.d(TAG, "connectTransport failed: " + e3);
                }
        }

    /**
     * Receives the outcome of one request; code and message are empty on success.
     */
    interface RpcCallback {
        void done(boolean ok, JSONObject result, String code, String message);
    }

    /**
     * Main-thread request sender. Each request gets the next id, a pending entry and a 15 s
     * timeout before it is sent, so finishRpc can find it whatever the outcome. A failed send or a
     * JSON error resolves it at once through finishRpc. With no socket the callback is told
     * "not-connected" and no id is used. An envelope looks like
     * {"id":3,"method":"ping","params":{}}.
     */
    void rpc(String method, JSONObject params, RpcCallback cb) {
        final WebSocket w = ws;
        if (w == null) {
            cb.done(false, null, "not-connected", "socket is not open");
            return;
        }
        final int id = nextId++;
        try {
            JSONObject env = new JSONObject();
            env.put("id", id);
            env.put("method", method);
            env.put("params", params == null ? new JSONObject() : params);
            Runnable timeout = new RpcTimeout(this, id, method);
            pending.put(id, new Pending(cb, timeout));
            main.postDelayed(timeout, RPC_TIMEOUT_MS);
            if (!w.send(env.toString())) {
                finishRpc(id, false, null, "not-connected", "socket is not open");
            }
        } catch (Exception e) {
            finishRpc(id, false, null, "bad-params", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Resolves a request once. The entry is removed first, so a later reply, timeout or teardown
     * for the same id finds nothing and returns. The timeout is cancelled before the callback
     * runs.
     */
    void finishRpc(int id, boolean ok, JSONObject result, String code, String message) {
        final Pending p = pending.remove(Integer.valueOf(id));
        if (p == null) return;
        main.removeCallbacks(p.timeout);
        p.cb.done(ok, result, code, message);
    }

    /**
     * Copies the ids first so finishRpc can remove entries while this loops.
     */
    private void failAllPending(String code, String message) {
        Object[] ids = pending.keySet().toArray();
        for (int i = 0; i < ids.length; i++) {
            finishRpc(((Integer) ids[i]).intValue(), false, null, code, message);
        }
    }

    /**
     * Sends the join request with the token and asks for both send and receive transports;
     * JoinDone routes the answer to onJoined.
     */
    void onOpen(int myGen, String token) {
        if (myGen != gen) return;
        lastRecv = System.currentTimeMillis();
        try {
            JSONObject params = new JSONObject();
            params.put("token", token);
            JSONArray want = new JSONArray();
            want.put("send");
            want.put("recv");
            params.put("transports", want);
            rpc("join", params, new JoinDone(this, myGen));
        } catch (Exception e) {
            setState(FAILED, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A failed join tears everything down and reports "code: message". On success the role from
     * the server replaces the requested one. CONNECTED is reported before startMedia, so a FAILED
     * caused by missing router capabilities is the state left behind.
     */
    void onJoined(int myGen, boolean ok, JSONObject result, String code, String message) {
        if (myGen != gen) return;
        if (!ok || result == null) {
            closeSocket(true);
            setState(FAILED, code + ": " + message);
            return;
        }
        joinResult = result;
        role = result.optString("role", role);
        identity = result.optString("identity", "");
        JSONArray parts = result.optJSONArray("participants");
        JSONArray prods = result.optJSONArray("producers");
        // Producer count at join time, shown by diag.
        dProd = (prods == null) ? 0 : prods.length();
        Log.d(TAG, "joined: identity=" + identity + " role=" + role
                + " participants=" + (parts == null ? 0 : parts.length())
                + " producers=" + (prods == null ? 0 : prods.length())
                + " hasRtpCaps=" + result.has("routerRtpCapabilities")
                + " hasTransports=" + result.has("transports"));
        startLive();
        audioRoute(true);
        setState(CONNECTED, "role=" + role);
        startMedia(myGen, result);

        JSONArray ice = result.optJSONArray("iceServers");
        if (ice != null && ice.length() > 0) {
             Log.d(TAG, "WARNING: server sent iceServers ("
                             + ice.length() + "), not used yet");
        }
    }

    /**
     * Any incoming text proves the socket is alive and clears an outstanding ping. A message with
     * an id is a reply, resolved through finishRpc with success or the server's error code and
     * message. A message with a non-empty event goes first to handleEvent for media, then to the
     * listener. Unparsable text, and messages with neither an id nor an event, are ignored.
     */
    void onText(int myGen, String text) {
        if (myGen != gen) return;
        lastRecv = System.currentTimeMillis();
        pingSentAt = 0;
        JSONObject msg;
        try { msg = new JSONObject(text); }
        catch (Exception parse) { return; }

        if (msg.has("id")) {
            // A missing id becomes -1, which matches no pending entry.
            int id = msg.optInt("id", -1);
            if (msg.optBoolean("ok", false)) {
                finishRpc(id, true, msg.optJSONObject("result"), "", "");
            } else {
                JSONObject err = msg.optJSONObject("error");
                finishRpc(id, false, null,
                        err != null ? err.optString("code", "error") : "error",
                        err != null ? err.optString("message", "unknown") : "unknown");
            }
            return;
        }

        String event = msg.optString("event", "");
        if (event.length() == 0) return;
        JSONObject data = msg.optJSONObject("data");
        if (data == null) data = new JSONObject();
        handleEvent(myGen, event, data);
        Listener l = listener;
        if (l != null) l.onEvent(event, data);
    }

    /**
     * Server-initiated close. 4003 counts as a normal end and returns to IDLE; 4001 and every
     * other code report FAILED with the code and reason.
     */
    void onClosed(int myGen, int code, String reason) {
        if (myGen != gen) return;
        closeSocket(true);
        audioRoute(false);
        if (code == CLOSE_REPLACED) {
            setState(FAILED, "replaced: this identity connected from somewhere else");
        } else if (code == CLOSE_ROOM_CLOSED) {
            setState(IDLE, "room-closed");
        } else {
            setState(FAILED, "socket closed (" + code + ")"
                    + (reason == null || reason.length() == 0 ? "" : " " + reason));
        }
    }

    /**
     * Transport failure from OkHttp, with the text already built by Ws.onFailure.
     */
    void onFailure(int myGen, String reason) {
        if (myGen != gen) return;
        closeSocket(true);
        audioRoute(false);
        setState(FAILED, reason);
    }

    /**
     * Removing any queued tick first makes sure only one loop runs.
     */
    private void startLive() {
        stopLive();
        liveRunning = true;
        pingSentAt = 0;
        main.postDelayed(liveTick, LIVE_TICK_MS);
    }
    private void stopLive() {
        liveRunning = false;
        main.removeCallbacks(liveTick);
    }
    /**
     * Take the last message at 0 s: ticks at 5 and 10 s do nothing, and at 15 s a ping goes out.
     * At 20 s only 5 s have passed since the ping, and at 25 s, with still no message, the socket
     * is closed as "socket-timeout". Any message in between clears pingSentAt in onText. Leaving
     * CONNECTED, or calling stopLive, ends the loop because it is then not rescheduled.
     */
    void tickLive() {
        if (!liveRunning) return;
        if (!CONNECTED.equals(state)) return;
        long now = System.currentTimeMillis();
        if (pingSentAt != 0) {
            if (now - pingSentAt >= LIVE_PONG_MS) {
                closeSocket(true);
                audioRoute(false);
                setState(FAILED, "socket-timeout");
                return;
            }
        } else if (now - lastRecv >= LIVE_QUIET_MS) {
            pingSentAt = now;
            // The reply is ignored, because onText has already cleared pingSentAt when it arrived.
            rpc("ping", null, new PingDone());
        }
        main.postDelayed(liveTick, LIVE_TICK_MS);
    }
    /**
     * Runs on the calling thread; the listener never receives null as info.
     */
    private void setState(String s, String info) {
        state = s;
        Log.d(TAG, "state=" + s + (info == null || info.length() == 0 ? "" : " (" + info + ")"));
        Listener l = listener;
        if (l != null) l.onState(s, info == null ? "" : info);
    }

    /**
     * Routes the join answer to onJoined with the generation it was sent under.
     */
    private static class JoinDone implements RpcCallback {
                private final VoiceEngine engine;
                private final int myGen;
        JoinDone(VoiceEngine engine, int myGen) { this.engine = engine; this.myGen = myGen; }
                public void done(boolean ok, JSONObject result, String code, String message) {
                        engine.onJoined(myGen, ok, result, code, message);
                }
        }

    private static class PingDone implements RpcCallback {
        public void done(boolean ok, JSONObject result, String code, String message) {
        }
    }

    /**
     * Scheduled by rpc; if it fires first, the request fails with code "timeout".
     */
    private static class RpcTimeout implements Runnable {
                private final VoiceEngine engine;
                private final int id;
                private final String method;
        RpcTimeout(VoiceEngine engine, int id, String method) { this.engine = engine; this.id = id; this.method = method; }
                public void run() {
                        engine.finishRpc(id, false, null, "timeout", method + " timed out");
        }
    }

    /**
     * Lets the media thread run a request on the main thread, where rpc and the id counter are
     * used; the Waiter receives the answer.
     */
    private static final class RpcPost implements Runnable {
                private final VoiceEngine engine;
                private final int myGen;
                private final String method;
                private final JSONObject params;
                private final Waiter w;
        RpcPost(VoiceEngine engine, int myGen, String method, JSONObject params, Waiter w) {
            this.engine = engine; this.myGen = myGen; this.method = method; this.params = params; this.w = w;
        }
                public void run() { engine.mediaRpc(myGen, method, params, w); }
    }

    /**
     * Only logs; mediaClose handles closing the producer.
     */
    private static final class ProdListener implements org.mediasoup.droid.Producer.Listener {
                public void onTransportClose(org.mediasoup.droid.Producer producer) {
                        Log.d(TAG, "mic producer: transport closed");
                }
        }

    /**
     * Bridges the send transport's callbacks to the server. onProduce blocks the media thread on
     * the produce request and returns the server's producer id, or an empty one on failure;
     * onProduceData always returns an empty id.
     */
    private static final class SendListener implements org.mediasoup.droid.SendTransport.Listener {
                private final VoiceEngine engine;
                private final int myGen;
        SendListener(VoiceEngine engine, int myGen) { this.engine = engine; this.myGen = myGen; }
                public String onProduce(org.mediasoup.droid.Transport t, String kind,
                                    String rtpParameters, String appData) {
                        return engine.produceOnServer(myGen, kind, rtpParameters, appData);
        }
                public String onProduceData(org.mediasoup.droid.Transport t, String label,
                                    String protocol, String appData,
                                    String sctpStreamParameters) {
                        return "";
        }
                public void onConnect(org.mediasoup.droid.Transport t, String dtlsParameters) {
                        engine.connectOnServer(myGen, t.getId(), dtlsParameters);
        }
                public void onConnectionStateChange(org.mediasoup.droid.Transport t, String s) {
                        Log.d(TAG, "send transport: " + s); engine.dSend = s;
        }
    }

    /**
     * Receive-side counterpart: connects through the same connectTransport request and records the
     * state for diag.
     */
    private static final class RecvListener implements org.mediasoup.droid.RecvTransport.Listener {
                private final VoiceEngine engine;
                private final int myGen;
        RecvListener(VoiceEngine engine, int myGen) { this.engine = engine; this.myGen = myGen; }
                public void onConnect(org.mediasoup.droid.Transport t, String dtlsParameters) {
                        engine.connectOnServer(myGen, t.getId(), dtlsParameters);
        }
                public void onConnectionStateChange(org.mediasoup.droid.Transport t, String s) {
                        Log.d(TAG, "recv transport: " + s); engine.dRecv = s;
        }
    }

    /**
     * Queued on the media thread for each producer listed at join or announced later.
     */
    private static final class ConsumeJob implements Runnable {
                private final VoiceEngine engine;
                private final int myGen;
                private final JSONObject p;
        ConsumeJob(VoiceEngine engine, int myGen, JSONObject p) { this.engine = engine; this.myGen = myGen; this.p = p; }
                public void run() { engine.consumeOne(myGen, p); }
    }

    private static final class CloseConsumerJob implements Runnable {
                private final VoiceEngine engine;
                private final String pid;
        CloseConsumerJob(VoiceEngine engine, String pid) { this.engine = engine; this.pid = pid; }
                public void run() { engine.closeConsumer(pid); }
    }

    /**
     * Counts capture buffers from the audio device module into MixHook.dRec for diag.
     */
    static final class RecCount implements org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback {
                public void onWebRtcAudioRecordSamplesReady(org.webrtc.audio.JavaAudioDeviceModule.AudioSamples s) {
                        com.lannodor.app.MixHook.dRec++;
        }
    }

    private static final class ConsListener implements org.mediasoup.droid.Consumer.Listener {
                public void onTransportClose(org.mediasoup.droid.Consumer consumer) {
                        Log.d(TAG, "consumer: transport closed");
        }
    }

    /**
     * Carries a mic report from the media thread to the main thread, tagged with the generation
     * that was current when it was made.
     */
    private static final class MicState implements Runnable {
                private final VoiceEngine engine;
                private final int myGen;
                private final boolean on;
                private final String info;
        MicState(VoiceEngine engine, int myGen, boolean on, String info) { this.engine = engine; this.myGen = myGen; this.on = on; this.info = info; }
                public void run() { engine.onMicState(myGen, on, info); }
    }

    private static final class MicSwitch implements Runnable {
                private final VoiceEngine engine;
                private final boolean on;
        MicSwitch(VoiceEngine engine, boolean on) { this.engine = engine; this.on = on; }
                public void run() { engine.mediaMic(on); }
    }

    private static final class MediaStop implements Runnable {
                private final VoiceEngine engine;
        MediaStop(VoiceEngine engine) { this.engine = engine; }
                public void run() { engine.mediaClose(); }
    }

    /**
     * Queued by startMedia ahead of any consume jobs.
     */
    private static final class MediaStart implements Runnable {
                private final VoiceEngine engine;
                private final int myGen;
                private final String routerCaps;
                private final String sendJson;
                private final boolean wantSend;
        MediaStart(VoiceEngine engine, int myGen, String routerCaps, String sendJson, boolean wantSend) {
            this.engine = engine; this.myGen = myGen; this.routerCaps = routerCaps;
            this.sendJson = sendJson; this.wantSend = wantSend;
        }
                public void run() { engine.mediaSetup(myGen, routerCaps, sendJson, wantSend); }
        }

    /**
     * Process-wide, so MediasoupClient.initialize runs only for the first setup of the first
     * engine.
     */
    private static boolean mediaInited = false;
    private static final class LiveTick implements Runnable {
                private final VoiceEngine engine;
        LiveTick(VoiceEngine engine) { this.engine = engine; }
                public void run() { engine.tickLive(); }
    }

    /**
     * Replays one WebSocket callback on the main thread. text holds the token for OPEN, the
     * message for TEXT, and the reason for CLOSED and FAILURE.
     */
    private static final class Ev implements Runnable {
        static final int OPEN = 0, TEXT = 1, CLOSED = 2, FAILURE = 3;
                private final VoiceEngine engine;
                private final int myGen;
                private final int kind;
                private final String text;
                private final int code;
        Ev(VoiceEngine engine, int gen, int kind, String text, int code) {
            this.engine = engine; this.myGen = gen; this.kind = kind; this.text = text; this.code = code;
        }
                public void run() {
                        if (kind == OPEN) engine.onOpen(myGen, text);
                        else if (kind == TEXT) engine.onText(myGen, text);
                        else if (kind == CLOSED) engine.onClosed(myGen, code, text);
                        else engine.onFailure(myGen, text);
        }
    }

    /**
     * Blocking callback for media-thread callers: done stores the outcome and releases the latch.
     * The fields are volatile because the media thread reads them after it wakes.
     */
    static class Waiter implements RpcCallback {
        final CountDownLatch latch = new CountDownLatch(1);
                volatile boolean ok = false;
                volatile JSONObject result = null;
                volatile String code = "";
                volatile String msg = "";
                void fail(String m){ ok=false; msg=m; }
                public void done(boolean o, JSONObject r, String c, String m) {
            ok = o; result = r; code = c; msg = m;
            latch.countDown();
        }
    }

    /**
     * Keeps the timeout runnable next to the callback so finishRpc can cancel it.
     */
    private static final class Pending {
        final RpcCallback cb;
        final Runnable timeout;
        Pending(RpcCallback cb, Runnable timeout) { this.cb = cb; this.timeout = timeout; }
    }

    /**
     * Runs on OkHttp's threads and only posts events to the main thread, each tagged with the
     * generation captured at join. All handling is therefore serialized there, and events from a
     * replaced socket are dropped.
     */
    private static final class Ws extends WebSocketListener {
                private final VoiceEngine engine;
                private final int myGen;
                private final String token;
        Ws(VoiceEngine engine, int myGen, String token) { this.engine = engine; this.myGen = myGen; this.token = token; }
        @Override public void onOpen(WebSocket w, Response r) {
            engine.main.post(new Ev(engine, myGen, Ev.OPEN, token, 0));
        }
        @Override public void onMessage(WebSocket w, String text) {
            engine.main.post(new Ev(engine, myGen, Ev.TEXT, text, 0));
        }
        /**
         * Answers the server's close handshake. A later onClosed posts a second CLOSED event,
         * which finds the generation already raised by the first one and is ignored.
         */
        @Override public void onClosing(WebSocket w, int code, String reason) {
            try { w.close(code, reason); } catch (Exception ignored) {}
            engine.main.post(new Ev(engine, myGen, Ev.CLOSED, reason, code));
        }
        @Override public void onClosed(WebSocket w, int code, String reason) {
            engine.main.post(new Ev(engine, myGen, Ev.CLOSED, reason, code));
        }
        /**
         * The throwable's message may be null, which then appears as "null" in the text.
         */
        @Override public void onFailure(WebSocket w, Throwable t, Response r) {
            engine.main.post(new Ev(engine, myGen, Ev.FAILURE,
                    "websocket failed to open or dropped: " + t.getMessage(), 0));
        }
    }
}
