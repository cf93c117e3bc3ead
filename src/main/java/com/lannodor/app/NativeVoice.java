/*
 * Runs one voice room leg at a time, from an https link to teardown. start resets all leg state
 * and starts a RoomPresence member feed and a VoiceEngine. It then waits for the mic permission or
 * fetches a token on a daemon thread; the answer comes back to the main looper through onToken,
 * which joins the engine. Each presence roster goes through onMembers, which re-derives the seat
 * via SeatOwner, the mic via MicOwner, and readiness. A 250 ms tick on the main handler drives
 * readiness, speaking state and the JSON state pushed to the activity. joinGen stamps every token
 * request, so answers from a superseded or closed leg are dropped.
 */
package com.lannodor.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Native voice room session: token join, presence, seat and mic ownership, with the live state
// pushed straight into the UI.
public class NativeVoice implements VoiceEngine.Listener, RoomPresence.Listener, VoiceEngine.Gate {

  private static final String TAG = "NativeVoice";
  /**
   * When this runs out, permRun calls onMicPermission(false), which connects anyway without the
   * permission.
   */
  private static final long PERM_WAIT_MS = 25000;   // leave the prompt alone for this long
  private static final long TICK_MS      = 250;
  private static final long BEAT_MS      = 8000;
  /**
   * Indexed by retry and clamped to the last entry, so the fifth failure and every later one wait
   * 10 s; retry goes back to 0 once the engine reports connected.
   */
  private static final long[] BACKOFF    = {2000, 3000, 5000, 8000, 10000}; // reconnect delays

  private final MainActivity act;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * All four are Tick instances that differ only in the int that picks the method to run; stopNow
   * cancels them through these same references.
   */
  private final Runnable tickRun = new Tick(0), reconnectRun = new Tick(1),
                         beatRun = new Tick(2), permRun = new Tick(3);

  /**
   * Created fresh in start for each leg, used only for the owner's close post, and shut down in
   * stopNow.
   */
  private ExecutorService io = null;
  private VoiceEngine engine = null;
  private RoomPresence pres = null;           // join + member list

  /**
   * stopping stays true after stopNow until the next start, so engine callbacks that arrive late
   * return early.
   */
  private boolean active = false, stopping = false, connected = false, ready = false;
  private long startedAt = 0;                 // when THIS room's leg began - readiness only counts presence newer than it
  private int pendK = 0;                      // a seat tapped while loading, taken on readiness
  private boolean loadTold = false;           // the not-loading toast is per leg, not per session
  private boolean waitPerm = false;           // parked until RECORD_AUDIO is granted
  private boolean fresh = false;              // every join but the first must say fresh so the server replaces us
  private int retry = 0;
  /**
   * Bumped by doConnect and stopNow; onToken ignores any answer whose generation no longer
   * matches.
   */
  private volatile int joinGen = 0;

  // The active leg.
  private String key = "", base = "", did = "", name = "", emoji = "", room = "", pw = "";
  private boolean own = false;

  private final SeatOwner seatOwner = new SeatOwner();
  /**
   * lastIds, lastSeats and lastHosts are parallel: one index is one roster entry. seatSit checks
   * them without waiting for a new roster.
   */
  private String[] lastIds = new String[0];      // the newest roster
  private int[] lastSeats = new int[0];
  private boolean[] lastHosts = new boolean[0];  // which entries carry the host marker
  private String lastYou = "";

  // ---- state, pushed straight into the UI's live store ----
  private final MicOwner mic = new MicOwner();
  private boolean talk = false;
  private String role = "", status = "Connecting…", you = "";
  /**
   * Volatile because mayTalk reads it outside the main handler's flow; it is always replaced as a
   * whole, never edited in place.
   */
  private volatile JSONArray members = new JSONArray(); // the presence roster
  private int count = 0;
  private String lastJson = "";
  private long lastPushAt = 0;
  /**
   * Cleared completely once it grows past 500 entries; lookups then rebuild it.
   */
  private final java.util.HashMap<String, String> pkey = new java.util.HashMap<>(); // did -> hashed presence id

  public NativeVoice(MainActivity act) { this.act = act; }

  int mySeat() { return seatOwner.seat(); }
  String statusText() { return status; }
  public boolean isActive() { return active; }
  /**
   * Only did, room and mine are compared, so a link that differs just in name, emoji or pw counts
   * as the same target.
   */
  public boolean sameTarget(String s) { return active && key.equals(keyOf(Uri.parse(s))); }

  private static String nz(String s) { return s == null ? "" : s; }

  // did|room|mine - identifies one room leg
  private static String keyOf(Uri uri) {
    // Example: did=abcdefgh, room=r1, mine=1 gives "abcdefgh|r1|1". Missing parameters become
    // empty strings, and any mine value other than "1" gives 0.
    return nz(uri.getQueryParameter("did")) + "|" + nz(uri.getQueryParameter("room")) + "|"
        + ("1".equals(uri.getQueryParameter("mine")) ? 1 : 0);
  }

  // Opens a room leg from an https link (or an http one on the configured API origin) carrying
  // name, did, emoji, room, pw and mine.
  public boolean start(String s) {
    Uri uri;
    try { uri = Uri.parse(s); } catch (Exception e) { return false; }
    boolean apiHttp = "http".equals(uri == null ? null : uri.getScheme()) && Api.base().length() > 0 && s.startsWith(Api.base() + "/");
    if (uri == null || !("https".equals(uri.getScheme()) || apiHttp) || uri.getHost() == null) return false;
    String nm = nz(uri.getQueryParameter("name")).trim();
    String d = nz(uri.getQueryParameter("did"));
    // Rejected links return false before anything changes, so a bad link never disturbs the
    // current leg.
    if (nm.length() == 0 || !d.matches("[A-Za-z0-9_-]{8,64}")) return false;
    // The old leg is stopped before any field is overwritten, so its close post still uses its own
    // base, did and own.
    if (active) stopNow();
    base = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    did = d;
    // The name is cut to 40 UTF-16 units and the emoji to 8.
    name = nm.length() > 40 ? nm.substring(0, 40) : nm;
    String em = nz(uri.getQueryParameter("emoji"));
    emoji = em.length() > 8 ? em.substring(0, 8) : em;
    room = nz(uri.getQueryParameter("room"));
    pw = nz(uri.getQueryParameter("pw"));
    own = "1".equals(uri.getQueryParameter("mine"));
    key = keyOf(uri);
    active = true; stopping = false; connected = false; fresh = false; retry = 0;
    seatOwner.reset(); mic.reset();
    ready = false; pendK = 0; loadTold = false;
    startedAt = System.currentTimeMillis();
    RoomLoading.show(act);
    talk = false; role = ""; status = "Connecting…";
    members = new JSONArray(); you = "";
    SeatsData.setMembers(null, "");
    count = 0; lastJson = ""; lastPushAt = 0;
    // New executor, engine and presence on every leg, since stopNow shut down and nulled the
    // previous ones.
    io = Executors.newSingleThreadExecutor();
    engine = new VoiceEngine(act);
    engine.setListener(this);
    engine.setGate(this);
    engine.setMic(false);
    pres = new RoomPresence(base, did, name, emoji, room, own, pw, this);
    pres.start();
    // Removing before posting makes sure a restarted leg never runs two tick loops at once.
    main.removeCallbacks(tickRun);
    main.post(tickRun);
    // Without RECORD_AUDIO the leg parks: waitPerm is set, the prompt is requested, and permRun is
    // the timeout. Whichever of the two comes first connects, once.
    if (!hasMic()) { waitPerm = true; act.askMicNative(); main.postDelayed(permRun, PERM_WAIT_MS); }
    else doConnect();
    return true;
  }

  // Presence id of a device id: "u-" plus the first 8 bytes of its SHA-256, cached.
  private String presKey(String did) {
    String hit = pkey.get(did);
    if (hit != null) return hit;
    String h = "";
    try {
      byte[] dg = java.security.MessageDigest.getInstance("SHA-256").digest(did.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder("u-");
      // 8 bytes give 16 hex digits. The & 255 makes each byte unsigned, so -1 prints as "ff".
      for (int i = 0; i < 8; i++) sb.append(String.format("%02x", dg[i] & 255));
      h = sb.toString();
    } catch (Exception e) { h = ""; }
    // A failed digest caches and returns "" like any other result.
    if (pkey.size() > 500) pkey.clear();
    pkey.put(did, h);
    return h;
  }
  // Speaker gate, re-derived from the newest roster: host ids always talk, listed members only
  // while seated and not muted, peers missing from a non-empty roster never.
  @Override public synchronized boolean mayTalk(String id) {
    // Ids that carry no identity are let through.
    if (id == null || id.length() == 0) return true;
    if (id.startsWith("host-")) return true;
    JSONArray m = members;
    if (m == null || m.length() == 0) return true;         // no roster yet - let everyone through
    // The "user-" prefix is stripped before hashing, so "user-X" and "X" map to the same presence
    // id as the roster.
    String u = presKey(id.startsWith("user-") ? id.substring(5) : id);
    for (int i = 0; i < m.length(); i++) {
      JSONObject mb = m.optJSONObject(i);
      if (mb == null || !u.equals(mb.optString("id", ""))) continue;
      Object host = mb.opt("host");
      // The host marker counts as Boolean true or as a value whose string is "1" or "true", the
      // same test seatDecide uses.
      if (host != null && (Boolean.TRUE.equals(host)
          || "1".equals(String.valueOf(host)) || "true".equals(String.valueOf(host)))) return true;
      // The first matching entry decides: it may talk only with seat above 0 and not muted.
      return mb.optInt("seat", 0) > 0 && !RoomSig.muted(mb);
    }
    return false;                                          // a peer the server does not list does not talk
  }
  void refreshMic() { if (engine != null) engine.refreshMic(); }

  public void stop() {
    if (active) stopNow();
  }

  // Drop every live reference to the closing room.
  private void stopNow() {
    // stopping is set first so that onState and onMic callbacks fired by leave and release below
    // return early. onMembers checks only active, which is already false.
    active = false; stopping = true;
    SeatsData.setMembers(null, "");
    PeopleData.clear();
    KicksData.clear();
    WelcomeCtl.reset();
    VisitLog.closed();
    VrCtl.leftRoom();
    RcImg.leftRoom();
    act.runOnUiThread(new UiTask(act, 151, ""));
    act.seatsRefresh();                          // the native grid drops the old room's roster too
    // Invalidates any token request still in flight, so its TokenDone does nothing.
    joinGen++;
    main.removeCallbacks(tickRun); main.removeCallbacks(reconnectRun);
    main.removeCallbacks(beatRun); main.removeCallbacks(permRun);
    act.nativeMusicStop();
    // Each teardown step has its own try, so a throw in one does not skip the later cleanup.
    try { if (pres != null) { pres.stop(); pres = null; } } catch (Throwable e) {}
    try {
      if (engine != null) { engine.leave(); engine.release(); engine = null; }
    } catch (Throwable e) { engine = null; }
    if (own) { // best-effort close of our own room
      try {
        // Queued before shutdown below; ExecutorService.shutdown still runs tasks already
        // submitted, so the close post goes out.
        if (io != null) io.execute(new Post(base + "/api/rooms/close", idJson()));
      } catch (Throwable e) {}
    }
    try { if (io != null) { io.shutdown(); io = null; } } catch (Throwable e) { io = null; }
    connected = false; waitPerm = false; talk = false;
    mic.reset(); seatOwner.reset();
    ready = false; pendK = 0; RoomLoading.hide(); act.roomBarVoiceOff();
  }

  private boolean hasMic() { return act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
      == android.content.pm.PackageManager.PERMISSION_GRANTED; }

  // Back from the runtime prompt (or its timeout) - connect either way.
  public void onMicPermission(boolean granted) {
    // waitPerm is cleared here, so whichever comes second, the prompt result or the timeout,
    // returns early; the pending timeout is also removed.
    if (!active || !waitPerm) return;
    waitPerm = false; main.removeCallbacks(permRun); doConnect();
  }

  public void seatSit(int k) {
    if (!active || k <= 0) return;
    // Before the room is ready only the latest tap is kept in pendK; checkReady passes it to
    // SeatCtl.tap.
    if (!ready) { pendK = k; act.doTask(95, "Room loading, please wait…"); return; }   // taken once the room has loaded
    for (int i = 0; i < lastSeats.length; i++) {         // client guard from the newest roster
      // A seat counts as taken when a roster entry other than us holds it. For the owner, a host
      // entry on the seat does not block.
      if (lastSeats[i] == k && !lastIds[i].equals(lastYou) && !(own && lastHosts[i])) { act.doTask(95, "Seat taken by someone else"); return; }
    }
    seatOwner.sit(k, System.currentTimeMillis());
    seatApplied(true);
  }

  public void seatLeave() {
    if (!active) return;
    seatOwner.leave(System.currentTimeMillis());
    seatApplied(true);
  }

  public void seat(int disp) { if (disp > 0) seatSit(disp); else seatLeave(); }

  /**
   * Sends the seat to presence, lets MicOwner re-decide the mic (case 4 brings the owner-muted
   * notice), then applies the mic and pushes state.
   */
  private void seatApplied(boolean send) {
    int nd = seatOwner.seat();
    if (send && pres != null) pres.setSeat(nd);
    int muteCase = mic.setSeat(nd, System.currentTimeMillis()); // the seat change re-decides the mic
    if (muteCase == 4) act.doTask(95, "The owner muted your mic");
    applyMic();
    pushState();
  }

  /**
   * Snapshots the roster into parallel arrays and lets SeatOwner compare it to our seat. Result 0
   * changes nothing. Result 4 only hands the seat to MicOwner, without sending it to presence.
   * Results 1 and 3 bring the taken notice, and every nonzero result except 4 goes through
   * seatApplied.
   */
  private void seatDecide(JSONArray m) {
    if (m == null) return;
    int n = m.length();
    String[] ids = new String[n]; int[] seats = new int[n]; boolean[] hosts = new boolean[n];
    for (int i = 0; i < n; i++) {
      JSONObject o = m.optJSONObject(i);
      ids[i] = o == null ? "" : o.optString("id", "");
      seats[i] = o == null ? 0 : o.optInt("seat", 0);
      Object hv = o == null ? null : o.opt("host"); // truthy host marker
      hosts[i] = hv != null && (Boolean.TRUE.equals(hv) || "1".equals(String.valueOf(hv)) || "true".equals(String.valueOf(hv)));
    }
    lastIds = ids; lastSeats = seats; lastHosts = hosts;
    lastYou = you != null ? you : "";
    int out = seatOwner.onMembers(ids, seats, hosts, you, !own, System.currentTimeMillis());
    if (out == 0) return;                        // no seat change about us
    if (out == 4) { mic.adoptSeat(seatOwner.seat()); return; }
    if (out == 1 || out == 3) act.doTask(95, "Seat taken by someone else");
    seatApplied(true);
  }

  public void micToggle() {
    if (!active || engine == null) return;
    // Results 3 and 4 are refusals that leave the engine untouched. Result 1 means the mic went
    // on; any other result reports it muted.
    int o = mic.toggle(System.currentTimeMillis());
    if (o == 3) { act.doTask(95, "Take a seat first, then the mic will turn on"); return; }
    if (o == 4) { act.doTask(95, "The owner muted you"); return; }
    applyMic();
    act.doTask(95, o == 1 ? "Mic on — others can hear you" : "Mic muted");
    pushState();
  }

  boolean ownerMutedNow() { return mic.ownerMuted(); }
  public void micMuted(boolean muted) {            // the owner's mute of us
    if (!active) return;
    boolean before = mic.ownerMuted();
    // When the owner's mute forced the mic off, engine and presence are updated. State is pushed
    // on a forced change or when the owner-mute flag flipped.
    boolean forced = mic.setOwnerMuted(muted, System.currentTimeMillis());
    if (forced) { applyMic(); act.doTask(95, "The owner muted your mic"); }
    if (forced || before != muted) pushState();
  }
  // Only toggles when the requested state differs from the current one.
  public void mic(boolean on) { if (active && engine != null && on != mic.on()) micToggle(); }

  /**
   * The only place that copies MicOwner's decision to the engine, presence and SeatsData, so all
   * three agree.
   */
  private void applyMic() {
    if (engine != null) engine.setMic(mic.on());
    if (pres != null) pres.setMic(mic.on());
    SeatsData.setMyMic(mic.on());
  }

  public void speakerToggle() {
    if (!active || engine == null) return;
    boolean next = !engine.isSpeakerOn();
    engine.setSpeaker(next);
    act.doTask(95, next ? "Speaker on" : "Speaker off");
    pushState();
  }
  public void speaker(boolean on) { if (engine != null && on != engine.isSpeakerOn()) speakerToggle(); }

  private String idJson() { // {id,name,emoji}
    try {
      JSONObject o = new JSONObject();
      o.put("id", did); o.put("name", name); o.put("emoji", emoji);
      return o.toString();
    } catch (Exception e) { return "{}"; }
  }

  // Fetch a voice token off the main thread; the answer comes back through onToken.
  private void doConnect() {
    if (!active || engine == null || io == null) return;
    // A second doConnect before the first answers makes the first answer stale.
    int g = ++joinGen;
    status = "Connecting…";
    final String jb;
    try {
      JSONObject o = new JSONObject();
      o.put("id", did); o.put("name", name); o.put("room", room);
      o.put("own", own ? 1 : 0); o.put("fresh", fresh ? 1 : 0);
      if (pw.length() > 0) o.put("pw", pw);
      jb = o.toString();
    } catch (Exception e) { return; }
    // The first request of a leg carries fresh 0; every later one, including reconnects, carries
    // 1.
    fresh = true;
    // A daemon thread keeps the blocking token post off the main thread; TokenJob hands the result
    // back to main.
    Thread t = new Thread(new TokenJob(g, base + "/api/token", jb));
    t.setDaemon(true);
    t.start();
  }

    private static class Post implements Runnable {
      private final String u, b;
      Post(String u, String b) { this.u = u; this.b = b; }
      /**
       * 8 s timeout; the result is not read.
       */
      public void run() { VoiceHttp.post(u, b, 8000); }
    }

  void onToken(int g, int code, String body) {
    if (g != joinGen || !active || engine == null) return;
    JSONObject j = null;
    try { j = new JSONObject(body); } catch (Exception e) {}
    String tok = j == null ? "" : j.optString("token", "");
    String ws = j == null ? "" : j.optString("wsUrl", "");
    // Joining needs a 200 and both token and wsUrl; the reply's room wins over ours when present.
    if (code == 200 && tok.length() != 0 && ws.length() != 0) {
      role = j.optString("role", "");
      engine.join(ws, tok, role, j.optString("room", room));
      return;
    }
    String err = j == null ? "" : j.optString("error", "");
    // Code 0 is shown as having no connection; otherwise the server's error text is preferred over
    // the generic message.
    status = code == 0 ? "No connection. Trying again…"
        : err.length() > 0 ? err : "Could not join the voice call (" + code + ").";
    Log.d(TAG, "token failed: " + code + " " + err);
    // For 400 and 403 the status keeps the error and no reconnect is scheduled.
    if (code == 403 || code == 400) return;                  // retrying cannot help
    scheduleReconnect();
  }

  private void scheduleReconnect() {
    if (!active) return;
    // Example: retry 0 waits 2 s, retry 1 waits 3 s, retry 7 waits 10 s.
    long ms = BACKOFF[Math.min(retry, BACKOFF.length - 1)];
    retry++;
    // Removing first keeps at most one reconnect pending.
    main.removeCallbacks(reconnectRun);
    main.postDelayed(reconnectRun, ms);
  }

  // ---- engine callbacks ----
  @Override public void onState(String s, String d) {
    if (!active || stopping) return;
    if ("connected".equals(s)) {
      // The role is re-read from the engine on connect; host and cohost get the speaking status
      // text.
      connected = true; retry = 0; role = engine == null ? role : engine.getRole();
      status = ("host".equals(role) || "cohost".equals(role))
          ? "You can speak. Others can hear you." : "Connected. You are listening.";
    } else if ("connecting".equals(s)) {
      connected = false; status = "Connecting…";
    } else if ("failed".equals(s)) {
      connected = false;
      // A detail starting with "replaced" ends the leg's reconnects.
      if (d != null && d.startsWith("replaced")) {
        status = "You joined this room from another device."; // terminal, no reconnect
      } else { status = "Reconnecting…"; scheduleReconnect(); }
    } else if ("idle".equals(s)) {
      connected = false;
      // Any other idle detail keeps the previous status text.
      if ("room-closed".equals(d)) status = "The room was closed.";
    }
    pushState();
  }
  @Override public void onMic(boolean on, String err) {
    if (!active || stopping) return;
    if (err != null && err.length() > 0) act.doTask(95, err);
    // Only an error together with the mic going off counts as the engine losing the mic.
    if (!on && err != null && err.length() > 0) mic.engineLost(System.currentTimeMillis());
    pushState();
  }
  @Override public void onMembers(JSONArray arr, String selfId, int c) {
    if (!active) return;
    // An empty selfId keeps the last known you.
    members = arr;
    if (selfId != null && selfId.length() > 0) you = selfId;
    count = c;
    // seatDecide needs the new roster and you first. seatRefused may then give up the seat, and
    // checkReady runs last against the fresh roster.
    seatDecide(arr);
    seatRefused();
    SeatsData.setMembers(arr, you);
    WelcomeCtl.members(arr, you);
    if (own) VisitLog.members(arr, you);          // the owner's record of who came
    act.seatsRefresh();                           // repaint the grid even if the drawer is shut
    pushState();
    checkReady();
  }
  @Override public void onEvent(String name, JSONObject d) {}

  // Ready = presence answered for this leg, we are in the roster, seat config and status known,
  // and voice connected - each with a grace window; after 12 s ready anyway.
  private void checkReady() {
    if (!active || ready) return;
    long sinceStart = System.currentTimeMillis() - startedAt;
    // lastOkAt at or after startedAt means presence answered during this leg, or since the last
    // reload; older answers don't count.
    if (pres != null && pres.lastOkAt >= startedAt) {               // the room answered - for this leg
      boolean me = false;
      try { JSONArray ma = members; if (ma != null && you != null && you.length() > 0)
        for (int i = 0; i < ma.length(); i++) { JSONObject o = ma.optJSONObject(i);
          if (o != null && you.equals(o.optString("id", ""))) { me = true; break; } } } catch (Exception e) {}
      boolean cfgOk = SeatCtl.cfgKnown || sinceStart > 8000;
      boolean stOk = RoomSig.stKnown() || sinceStart > 9000;
      // Example: at 3 s, listed, config and status known and connected gives ready. At 7 s the
      // same without a connection is also ready, because connected is waived after 6 s. Never
      // before 2.5 s. The 12 s fallback applies only once presence has answered.
      if ((me && cfgOk && stOk && (connected || sinceStart > 6000) && sinceStart >= 2500) || sinceStart > 12000) {
        ready = true; RoomLoading.hide();
        // pendK is cleared before SeatCtl.tap so the tapped seat is taken once.
        if (pendK > 0) { int k = pendK; pendK = 0; SeatCtl.tap(k); } // the seat tapped while loading
        pushState();
      }
    } else if (sinceStart > 12000 && !loadTold) { // not loading - told once per leg, with the reason
      loadTold = true;
      String err = RoomPresence.lastErr;
      act.doTask(95, err != null && err.length() > 0 ? "Room not loading: " + err : "Room not loading - check your internet");
    }
  }

  // The server refused our seat ("reason:seat") - leave it and say why.
  private void seatRefused() {
    String se = RoomPresence.lastSeatErr;
    if (se == null || se.length() == 0) return;
    // Cleared before parsing, so each refusal is handled once even if it can't be parsed.
    RoomPresence.lastSeatErr = "";
    int kk;
    // Example: "cap:3" gives 3. Without a colon the whole string is parsed, which fails for "cap"
    // and returns.
    try { kk = Integer.parseInt(se.substring(se.indexOf(':') + 1)); } catch (Exception e) { return; }
    // Acts only if we still hold the refused seat.
    if (kk <= 0 || seatOwner.seat() != kk) return;
    seatOwner.leave(System.currentTimeMillis());
    act.doTask(95, se.startsWith("cap") ? "This seat is closed"
        : se.startsWith("drop") ? "Connection was lost - take your seat again" : "Seat taken by someone else");
    seatApplied(true);
  }

  boolean micOnNow() { return active && connected && engine != null && engine.isMicOn(); }
  boolean talkingNow() { return active && talk; }

  // ---- 250 ms tick: readiness, speaking state, gate refresh and push ----
  private int gateN = 0;
  void tick() {
    if (!active) return;
    if (!ready) {
      checkReady();
      if (RoomLoading.shown() && (RoomState.kept() || !RoomState.open())) RoomLoading.hide();
    } else if (pres != null && pres.lastOkAt > 0
        && System.currentTimeMillis() - pres.lastOkAt > 10000) reload();     // presence went silent
    // engine is non-null here because micOnNow checks it first and && stops before isTalking.
    boolean nowTalk = micOnNow() && engine.isTalking();
    if (nowTalk != talk) { talk = nowTalk; }
    if (pres != null) pres.setSpeaking(talk);
    // refreshGate runs on every other tick, every 500 ms.
    if (engine != null && (++gateN % 2 == 0)) engine.refreshGate();      // every other tick
    pushState();
    // The tick reschedules itself; stopNow's removeCallbacks ends the loop, and the active check
    // stops a run already queued.
    main.postDelayed(tickRun, TICK_MS);
  }

  void beat() {}

  // Presence was lost: drop our seat and show the loading screen again until the room answers.
  private void reload() {
    loadTold = false; ready = false; pendK = 0; startedAt = System.currentTimeMillis();
    // The seat is left with the new startedAt time and sent to presence through seatApplied.
    if (seatOwner.seat() > 0) { seatOwner.leave(startedAt); seatApplied(true); }
    if (RoomState.open() && !RoomState.kept()) RoomLoading.show(act);
    act.doTask(95, "Connection lost - loading the room again…");
  }

  // Push the live state to the UI when it changed, or at least every 4 s.
  private void pushState() {
    // Nothing is pushed before an engine exists or after stop.
    if (!active || engine == null) return;
    try {
      JSONObject o = new JSONObject();
      o.put("ready", true);
      o.put("muted", !connected || !engine.isMicOn());
      o.put("joined", connected);
      // The engine's diag() text is appended to the status.
      o.put("status", status + (engine != null ? engine.diag() : ""));
      o.put("voices", engine.getVoices());
      o.put("members", members);
      o.put("count", count);
      o.put("you", you);
      o.put("talk", talk);
      o.put("seat", seatOwner.seat());
      o.put("pend", seatOwner.pend());
      o.put("spk", engine.isSpeakerOn());
      o.put("mic", mic.on());
      o.put("mm", mic.ownerMuted());
      String js = o.toString();
      long now = System.currentTimeMillis();
      // The whole JSON string is compared. Unchanged state is still re-sent when more than 4 s
      // have passed, so a quiet room pushes about every 4 s across 250 ms ticks.
      if (!js.equals(lastJson) || now - lastPushAt > 4000) {
        lastJson = js;
        lastPushAt = now;
        act.roomBarVoice(mic.on(), engine.isSpeakerOn());
        act.liveState(js);
      }
    } catch (Exception e) {}
  }

  private final class TokenJob implements Runnable {
      private final int g; private final String u, b;
      TokenJob(int g, String u, String b) { this.g = g; this.u = u; this.b = b; }
      /**
       * Runs on the daemon thread with a 15 s timeout and posts code and text back to main with
       * the generation it started with.
       */
      public void run() { VoiceHttp.Res r = VoiceHttp.post(u, b, 15000); main.post(new TokenDone(g, r.code, r.text)); }
    }
    private final class TokenDone implements Runnable {
      private final int g, c; private final String t;
      TokenDone(int g, int c, String t) { this.g = g; this.c = c; this.t = t; }
      public void run() { onToken(g, c, t); }
    }

    // One scheduler for the tick, reconnect, beat and permission timeout.
    private final class Tick implements Runnable {
      /**
       * 0 runs the tick, 1 reconnects via doConnect, 2 runs beat, and any other value is the
       * permission timeout, treated as denied.
       */
      private final int what;
      Tick(int w) { what = w; }
      public void run() {
        if (what == 0) tick();
        else if (what == 1) doConnect();
        else if (what == 2) beat();
        else onMicPermission(false);
      }
    }
}
