/*
 * Keeps the signed-in account (token, phone, device id and cached profile) in memory and in
 * private shared preferences, and runs the login, signup, token-exchange and ticket flows against
 * the server. A login reply passes from Step to bindSid, which proposes a session id. SidStep then
 * hands the server's answer to finish, which commits the account under LOCK, starts the Api
 * session and notifies the Sink. Once logged in, meSync starts a main-thread heartbeat that posts
 * the presence body and logs out on a 401. init must run first, because every preference write is
 * skipped while sp is null.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONObject;

final class Account {
    /**
     * Everything here is static, so the private constructor only stops instances from being made.
     */
    private Account() {}

    /**
     * Every public flow reports through this callback, including local validation failures, which
     * arrive via fail with ok false and an error text.
     */
    interface Done { void done(Result r); }

    /**
     * onLogin receives the login JSON built by finish or Restore; onKicked fires only after
     * checkSession has logged out on a 401.
     */
    interface Sink {
        void onLogin(String loginJson);
        void onKicked();
    }

    /**
     * fillMe copies ME_KEYS into root.me and PF_KEYS into root.pf, and only into keys the target
     * lacks or has empty.
     */
    static final String[] ME_KEYS = {"name", "emoji", "bio", "gender", "age", "country"};
    static final String[] PF_KEYS = {"bio", "hometown", "birthday", "gender", "age", "country"};
    /**
     * Not final, so the interval can be changed; each tick reads it when it reposts, so a new
     * value applies from the next reschedule.
     */
    static long BEAT_MS = 60000;
    static final int TIMEOUT = 20000;
    /**
     * After finish commits a login, configure ignores pushed phone and token values for this long,
     * and profileStale and checkSession stay idle.
     */
    static final long HOLD_MS = 20000;
    static final String E_NONET = "No internet. Check your connection and try again.";
    static final String E_SERVER = "Server error. Try again.";
    static final String E_LOGIN = "Could not log in. Try again.";
    static final String E_GOOGLE = "Google sign-in failed. Try again.";
    private static final Object LOCK = new Object();
    /**
     * An empty tok means logged out; init and configure only store a value that passes okToken.
     */
    private static volatile String tok = "";
    private static volatile String ph = "";
    private static volatile String dev = "";
    private static volatile long holdUntil = 0;
    private static SharedPreferences sp;
    /**
     * beatBody is the last presence JSON given to meSync; it is empty before meSync runs and after
     * logout, and an empty body stops both sending and the loop.
     */
    private static volatile String beatBody = "";
    /**
     * pendingSave holds the JSON of a profile save that failed on network or server errors;
     * sendBeat retries it and refreshProfile merges it again.
     */
    private static volatile String pendingSave = "";
    /**
     * beatGen is a generation counter: a heartbeat runnable whose captured gen no longer matches
     * stops at its next tick.
     */
    private static volatile int beatGen = 0;
    private static Sink sink;

    /**
     * Runs only once, because a second call or a null context returns early. A stored token that
     * fails okToken is discarded. The cached profile is read only when a token survives, and
     * unparsable profile JSON leaves prof null.
     */
    static void init(Context ctx) {
        synchronized (LOCK) {
            if (sp != null || ctx == null) return;
            sp = ctx.getApplicationContext().getSharedPreferences("lannodor_acct", Context.MODE_PRIVATE);
            String t = sp.getString("tok", "");
            tok = okToken(t) ? t : "";
            ph = sp.getString("ph", "");
            String d = sp.getString("dev", "");
            dev = okDev(d) ? d : "";
            prof = null;
            if (tok.length() > 0) {
                try {
                    String pj = sp.getString("prof", "");
                    if (pj.length() > 0) prof = new JSONObject(pj);
                } catch (Exception ignored) { prof = null; }
            }
        }
    }

    static void setSink(Sink s) { sink = s; }

    static String token() { return tok; }
    static String phone() { return ph; }
    static String device() { return dev; }
    /**
     * Both values are required, so a phone pushed with an empty or rejected token still counts as
     * logged out.
     */
    static boolean loggedIn() { return tok.length() > 0 && ph.length() > 0; }
    /**
     * A holdUntil of 0 never holds, because the current time is always larger.
     */
    static boolean holding() { return System.currentTimeMillis() < holdUntil; }

    /**
     * Applies account values pushed in c. A valid, different dev is stored even during a hold.
     * Phone and token are applied only when c has "ph" and no hold is active, and a malformed
     * non-empty token is blanked first. So a push with a good phone and a bad token stores the
     * phone with an empty token, and loggedIn stays false.
     */
    static void configure(JSONObject c) {
        if (c == null) return;
        synchronized (LOCK) {
            String d = c.optString("dev", "");
            if (okDev(d) && !d.equals(dev)) { dev = d; save(); }
            if (holding() || !c.has("ph")) return;
            String p = c.optString("ph", "");
            String t = c.optString("tok", "");
            if (!t.equals("") && !okToken(t)) t = "";
            // Identical values return here, so no preference write happens and the clear calls
            // below do not run.
            if (p.equals(ph) && t.equals(tok)) return;
            // Only a switch from one non-empty phone to a different one counts; a first login from
            // an empty phone does not trigger the clears.
            boolean acctChanged = ph.length() > 0 && !p.equals(ph);
            ph = p;
            tok = t;
            save();
            if (acctChanged) {
                prof = null;
                profTry = 0;
                pendingSave = "";
                try { if (sp != null) sp.edit().remove("prof").apply(); } catch (Exception ignored) {}
                try {
                    NImg.clearMem();
                    MyPhoto.clearMe();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Clears the account under LOCK. dev is written back unchanged, so the device id survives
     * logout.
     */
    static void logout() {
        synchronized (LOCK) {
            tok = "";
            ph = "";
            holdUntil = 0;
            prof = null;
            profTry = 0;
            beatBody = "";
            // Bumping the generation makes the running heartbeat runnable return at its next tick
            // without reposting.
            beatGen++;
            pendingSave = "";
            save();
            try { if (sp != null) sp.edit().remove("prof").apply(); } catch (Exception ignored) {}
        }
        // These calls run after the lock is released, when tok and ph are already empty.
        Api.clearSession();
        try { NImg.clearMem(); } catch (Throwable ignored) {}
        try { MyPhoto.clearMe(); } catch (Throwable ignored) {}
        // Resets the shown name to empty and the emoji to its fixed default.
        PeopleCtl.myName = "";
        PeopleCtl.myEmoji = "\uD83D\uDE42";
    }

    /**
     * beatAt is the time of the last posted beat; a timer tick skips sending if a beat went out
     * recently, for example from syncNameEverywhere.
     */
    private static volatile long beatAt = 0;
    /**
     * sessBusy stops a second session check from starting while one me request is still in flight.
     */
    private static volatile boolean sessBusy = false;

    /**
     * Accepted only while logged in and when me parses with a non-empty uid. The body is posted at
     * once, and a new loop is started whose generation retires any earlier loop, so repeated calls
     * do not stack timers.
     */
    static void meSync(String me) {
        if (!loggedIn()) return;
        try {
            if (new JSONObject(me).optString("uid", "").length() == 0) return;
            beatBody = me;
            sendBeat();
            startBeat();
        } catch (Exception ignored) {}
    }

    private static void sendBeat() {
        String ps = pendingSave;
        // saveProfile clears pendingSave before posting and sets it again only if this retry also
        // fails on network or server errors; unparsable pending JSON is dropped by the catch.
        if (ps.length() > 0) {
            try { saveProfile(new JSONObject(ps), null); }
            catch (Exception e) { pendingSave = ""; }
        }
        String body = beatBody;
        // Nothing is posted without a body, a login and an Api session id. The reply is ignored.
        if (body.length() == 0 || !loggedIn() || Api.sid().length() == 0) return;
        try {
            JSONObject o = new JSONObject(body);
            o.put("seen", System.currentTimeMillis());
            beatAt = System.currentTimeMillis();
            Api.post("/api/me", o, 0, new Api.Callback() { public void done(Api.Result r) {} });
        } catch (Exception ignored) {}
    }

    /**
     * Checks the token with me and logs out only on a 401 for the same token. No-network results
     * and all other statuses keep the session.
     */
    private static void checkSession() {
        if (!loggedIn() || holding() || sessBusy) return;
        sessBusy = true;
        final String forTok = tok;
        me(new Done() {
            public void done(Result r) {
                sessBusy = false;
                if (r.ok || r.noNet) return;
                if (r.status != 401) return;
                // forTok stops a reply about an older token from logging out an account that
                // signed in meanwhile.
                if (!forTok.equals(tok) || !loggedIn()) return;
                logout();
                Sink s = sink;
                if (s != null) s.onKicked();
            }
        });
    }

    /**
     * Schedules a self-reposting runnable on a main-looper Handler, so every tick runs on the main
     * thread.
     */
    private static void startBeat() {
        final int gen = ++beatGen;
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            public void run() {
                if (gen != beatGen || !loggedIn() || beatBody.length() == 0) return;
                // With BEAT_MS at 60000 a beat is sent only if at least 55000 ms have passed since
                // beatAt. A beat sent 10 s earlier by syncNameEverywhere therefore suppresses this
                // one.
                if (System.currentTimeMillis() - beatAt >= BEAT_MS - 5000) sendBeat();
                checkSession();
                h.postDelayed(this, BEAT_MS);
            }
        }, BEAT_MS);
    }

    /**
     * prof is the cached user JSON from the server, merged with local edits by keepSaved.
     */
    private static volatile JSONObject prof = null;
    /**
     * profTry is the time of the last refresh attempt, which profileStale compares against.
     */
    private static volatile long profTry = 0;
    /**
     * profBusy is set while a refresh request is in flight.
     */
    private static volatile boolean profBusy = false;

    static JSONObject profile() { return prof; }

    /**
     * Returns false while logged out or refreshing. Otherwise it returns true when there is no
     * profile, the name is blank, or the id is empty.
     */
    static boolean profileMissing() {
        if (!loggedIn() || profBusy) return false;
        JSONObject p = prof;
        return p == null
            || p.optString("name", "").trim().length() == 0
            || p.optString("id", "").length() == 0;
    }

    /**
     * A missing profile may be retried every 8 s. A complete one is refreshed after 300000 ms (5
     * min), but never during a login hold.
     */
    static boolean profileStale() {
        if (!loggedIn() || profBusy) return false;
        if (profileMissing()) return System.currentTimeMillis() - profTry > 8000;
        if (holding()) return false;
        return System.currentTimeMillis() - profTry > 300000;
    }

    /**
     * Logged out or already busy, cb gets a default Result with ok false and no error text. On
     * success the user is cached and persisted, and a session is started from sidFor if Api has
     * none.
     */
    static void refreshProfile(final Done cb) {
        if (!loggedIn() || profBusy) {
            if (cb != null) cb.done(new Result());
            return;
        }
        profBusy = true;
        profTry = System.currentTimeMillis();
        final String forTok = tok;
        me(new Done() {
            public void done(Result r) {
                profBusy = false;
                // A failure, a missing reply, or a reply for an older token leaves prof untouched.
                if (!r.ok || r.login == null || !forTok.equals(tok)) {
                    // Moving profTry back 240000 ms means a complete profile looks stale again
                    // after about 60 s instead of 300 s.
                    profTry = System.currentTimeMillis() - 240000;
                } else {
                    JSONObject u = r.login.optJSONObject("user");
                    if (u != null) {
                        prof = u;
                        try { if (sp != null) sp.edit().putString("prof", u.toString()).apply(); } catch (Exception ignored) {}
                        if (Api.sid().length() == 0) {
                            String s = sidFor(dev, u.optString("id", ""), u.optString("sid", ""));
                            if (s.length() > 1) Api.setSession(s, null);
                        }
                        // Unsaved edits are merged again over the fresh server copy, so the cache
                        // does not lose them.
                        String ps = pendingSave;
                        if (ps.length() > 0) {
                            try { keepSaved(new JSONObject(ps)); } catch (Exception ignored) {}
                        }
                    }
                }
                if (cb != null) cb.done(r);
            }
        });
    }

    /**
     * Fills the me object, creating it if absent, from the cached profile while logged in. Does
     * nothing when me already has an id.
     */
    static void fillMe(JSONObject root) {
        JSONObject p = prof;
        if (root == null || p == null || !loggedIn()) return;
        try {
            JSONObject me = root.optJSONObject("me");
            if (me == null) { me = new JSONObject(); root.put("me", me); }
            if (me.optString("id", "").length() > 0) return;
            fillKeys(me, p, ME_KEYS, false);
            if (p.optString("id", "").length() > 0) me.put("id", p.optString("id"));
            JSONObject pf = root.optJSONObject("pf");
            // pf is filled only if the root already contains it, and birthday is reformatted for
            // it.
            if (pf != null) fillKeys(pf, p, PF_KEYS, true);
        } catch (Exception ignored) {}
    }

    /**
     * Values are turned into strings. Missing keys, null values, empty strings and "0" are never
     * copied, so an age of 0 is left out.
     */
    private static void fillKeys(JSONObject dst, JSONObject p, String[] keys, boolean live) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            if (!p.has(k) || p.isNull(k)) continue;
            String v = String.valueOf(p.opt(k));
            // A yyyy-mm-dd value becomes dd-mm-yyyy by taking characters 8-9, then 5-6, then 0-3.
            if (live && k.equals("birthday") && v.matches("\\d{4}-\\d{2}-\\d{2}"))
                v = v.substring(8) + "-" + v.substring(5, 7) + "-" + v.substring(0, 4);
            // Existing non-empty values in dst are never overwritten.
            if (dst.optString(k, "").length() == 0 && v.length() > 0 && !v.equals("0"))
                dst.put(k, v);
        }
    }

    /**
     * Writes tok, ph and dev together with an asynchronous apply. Before init it does nothing.
     */
    private static void save() {
        if (sp == null) return;
        try { sp.edit().putString("tok", tok).putString("ph", ph).putString("dev", dev).apply(); }
        catch (Exception ignored) {}
    }

    /**
     * Accepts exactly 48 lowercase hex digits; uppercase letters or any other length are rejected.
     */
    static boolean okToken(String s) {
        if (s == null || s.length() != 48) return false;
        for (int i = 0; i < 48; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * Accepts 16 to 64 characters from letters, digits, underscore and hyphen. The 32-digit hex id
     * from newDev always passes.
     */
    static boolean okDev(String s) {
        if (s == null || s.length() < 16 || s.length() > 64) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-')) return false;
        }
        return true;
    }

    /**
     * A server-issued sid of 8 to 64 allowed characters wins; otherwise the id is built locally by
     * cand.
     */
    static String sidFor(String deviceId, String uid, String serverSid) {
        if (serverSid != null && serverSid.length() >= 8 && serverSid.length() <= 64 && okSidChars(serverSid))
            return serverSid;
        return cand(deviceId, uid);
    }

    /**
     * Drops disallowed characters from the uid, joins with a hyphen and cuts to 64 characters. A
     * 32-character device id and uid "u.42" give the device id plus "-u42", 36 characters. A null
     * uid leaves a trailing hyphen.
     */
    static String cand(String deviceId, String uid) {
        String u = uid == null ? "" : uid.replaceAll("[^A-Za-z0-9_-]", "");
        String d = deviceId == null ? "" : deviceId;
        String c = d + "-" + u;
        return c.length() > 64 ? c.substring(0, 64) : c;
    }

    private static boolean okSidChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-')) return false;
        }
        return true;
    }

    /** @return error text or "" if valid */
    static String check(boolean isSignup, String phone, String pass, String name) {
        // Only digits are counted, so a number typed with spaces, dashes or a plus sign passes if
        // it has 10 to 15 digits. For signup the name is checked first, and the 6-character
        // password minimum applies only to signup.
        String p = phone == null ? "" : phone.replaceAll("\\D", "");
        String pw = pass == null ? "" : pass;
        String nm = isSignup && name != null ? name.trim() : "";
        if (isSignup && nm.length() == 0) return "Enter a display name.";
        if (p.length() < 10 || p.length() > 15) return "Enter a valid mobile number.";
        if (pw.length() == 0) return isSignup ? "Choose a password." : "Enter your password.";
        if (isSignup && pw.length() < 6) return "Password must be at least 6 characters.";
        return "";
    }

    // ============ Login ============

    static void login(String phone, String pass, final Done cb) {
        // Validation runs before any request, so a bad entry never reaches the network. The phone
        // is sent as digits only.
        String err = check(false, phone, pass, "");
        if (err.length() > 0) { fail(cb, err); return; }
        try {
            JSONObject b = new JSONObject();
            b.put("phone", phone.replaceAll("\\D", "")).put("password", pass);
            Api.post("/api/acct/login", b, 2, TIMEOUT, new Step(1, false, cb));
        } catch (Exception e) { fail(cb, E_LOGIN); }
    }

    /**
     * isNew true is carried through Step and finish into the login JSON.
     */
    static void signup(String phone, String pass, String name, final Done cb) {
        String err = check(true, phone, pass, name);
        if (err.length() > 0) { fail(cb, err); return; }
        try {
            JSONObject b = new JSONObject();
            b.put("phone", phone.replaceAll("\\D", "")).put("password", pass).put("name", name.trim());
            Api.post("/api/acct/signup", b, 2, TIMEOUT, new Step(1, true, cb));
        } catch (Exception e) { fail(cb, E_LOGIN); }
    }

    /**
     * googleRetried is a one-shot flag. googleConfig resets it, and takeGoogleRetry returns true
     * once per configuration round.
     */
    private static boolean googleRetried = false;

    static void googleConfig(final Done cb) {
        googleRetried = false;
        Api.get("/api/acct/gcfg", 2, TIMEOUT, new GcfgStep(cb));
    }

    /**
     * A null token is sent as an empty string. Kind 2 makes Step use the Google error text and
     * report the expired flag.
     */
    static void googleToken(String idToken, final Done cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("id_token", idToken == null ? "" : idToken);
            Api.post("/api/acct/gtoken", b, 2, TIMEOUT, new Step(2, false, cb));
        } catch (Exception e) { fail(cb, E_GOOGLE); }
    }

    static boolean takeGoogleRetry() {
        if (googleRetried) return false;
        googleRetried = true;
        return true;
    }

    static void ticket(String tk, final Done cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("ticket", tk == null ? "" : tk);
            Api.post("/api/acct/ticket", b, 2, TIMEOUT, new Step(3, false, cb));
        } catch (Exception e) { fail(cb, E_LOGIN); }
    }

    /**
     * Without a token it fails locally with no request. MeStep reports ok only for a reply with ok
     * true and a user object.
     */
    static void me(final Done cb) {
        if (tok.length() == 0) { fail(cb, "Please log in again."); return; }
        try {
            JSONObject b = new JSONObject();
            b.put("token", tok);
            Api.post("/api/acct/me", b, 2, TIMEOUT, new MeStep(cb));
        } catch (Exception e) { fail(cb, E_SERVER); }
    }

    /**
     * Like finish, Restore rebuilds the login JSON and notifies the sink, but it neither binds a
     * new sid nor starts a hold.
     */
    static void restore(Done cb) {
        me(new Restore(cb));
    }

    /**
     * Server-owned fields are removed from a copy of u. The copy is merged into the cache before
     * the request, so edits show at once, and again on success. A failure on network, a 5xx or
     * status 0 for the same token queues it in pendingSave. Other failures keep the local merge
     * without a retry.
     */
    static void saveProfile(JSONObject u, final Done cb) {
        if (tok.length() == 0) { fail(cb, "Please log in again."); return; }
        try {
            pendingSave = "";
            final JSONObject sent = new JSONObject(u == null ? "{}" : u.toString());
            String[] drop = {"phone", "id", "salt", "hash", "created", "photo"};
            for (int i = 0; i < drop.length; i++) sent.remove(drop[i]);
            JSONObject b = new JSONObject();
            b.put("token", tok).put("profile", sent);
            final String forTok = tok;
            keepSaved(sent);
            Api.post("/api/acct/save", b, 2, TIMEOUT, new SaveStep(new Done() {
                public void done(Result r) {
                    if (r.ok && forTok.equals(tok)) {
                        keepSaved(sent);
                        // The queue is cleared only if it still holds this exact payload, so a
                        // newer queued edit is kept.
                        if (pendingSave.equals(sent.toString())) pendingSave = "";
                    } else if (forTok.equals(tok)
                            && (r.noNet || r.status >= 500 || r.status == 0)) {
                        pendingSave = sent.toString();
                    }
                    if (cb != null) cb.done(r);
                }
            }));
        } catch (Exception e) { fail(cb, E_SERVER); }
    }

    /**
     * Returns a copy of the cached profile only for the logged-in phone, without phone, id, salt,
     * hash, created and token. Otherwise it returns "".
     */
    static String profFor(String phone) {
        JSONObject p = prof;
        if (p == null || !loggedIn() || phone == null || !phone.equals(ph)) return "";
        try {
            JSONObject o = new JSONObject(p.toString());
            String[] drop = {"phone", "id", "salt", "hash", "created", "token"};
            for (int i = 0; i < drop.length; i++) o.remove(drop[i]);
            return o.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Seeds the cache only when no profile exists yet; malformed JSON is ignored.
     */
    static void profMigrate(String j) {
        if (prof != null || !loggedIn()) return;
        try { keepSaved(new JSONObject(j)); } catch (Exception ignored) {}
    }

    /**
     * Shallow merge: each key in in replaces the whole value in the cached copy. The result is
     * persisted, and a non-blank name is spread to the rest of the app.
     */
    private static void keepSaved(JSONObject in) {
        try {
            JSONObject merged = prof == null ? new JSONObject() : new JSONObject(prof.toString());
            Iterator<String> it = in.keys();
            while (it.hasNext()) {
                String k = it.next();
                merged.put(k, in.opt(k));
            }
            // The account phone is filled in when the merged profile lacks one.
            if (merged.optString("phone", "").length() == 0 && ph.length() > 0) merged.put("phone", ph);
            prof = merged;
            if (sp != null) sp.edit().putString("prof", merged.toString()).apply();
            String nm = in.optString("name", "").trim();
            if (nm.length() > 0) syncNameEverywhere(nm);
        } catch (Exception ignored) {}
    }

    /**
     * Pushes the trimmed name to the other components and rewrites the heartbeat body. The beat
     * sent here also resets beatAt, so the next timer tick may skip its send.
     */
    static void syncNameEverywhere(String nm) {
        if (nm == null || nm.trim().length() == 0) return;
        final String n = nm.trim();
        PeopleCtl.myName = n;
        RoomSend.setMyName(n);
        RoomMeta.setMyName(n);
        GiftCtl.me(n, GiftCtl.WalletName.id());
        try {
            String bb = beatBody;
            if (bb != null && bb.length() > 0) {
                JSONObject o = new JSONObject(bb);
                o.put("name", n);
                beatBody = o.toString();
                sendBeat();
            }
        } catch (Exception ignored) {}
    }

    /**
     * A new Result means failure with no message. status copies the status from Api.Result, and
     * fail leaves it 0.
     */
    static final class Result {
        boolean ok = false;
        boolean noNet = false;
        boolean expired = false;
        boolean notSetUp = false;
        int status = 0;
        String error = "";
        String clientId = "";
        JSONObject login = null;
    }

    /**
     * Local failures get status 0 and noNet false.
     */
    private static void fail(Done cb, String msg) {
        Result r = new Result();
        r.error = msg;
        if (cb != null) cb.done(r);
    }

    /**
     * Priority: no network, then the server's error text, then E_SERVER when there is no JSON
     * body, and otherwise the flow's default text.
     */
    private static String errText(Api.Result r, String def) {
        if (r.noNet) return E_NONET;
        String e = r.error();
        if (e.length() > 0) return e;
        return r.json == null ? E_SERVER : def;
    }

    /**
     * Reuses the stored device id if it is valid. Otherwise it generates one that is stored only
     * when finish commits. It proposes cand(device, user id) to the server, and a failure while
     * building the request still finishes the login with no server sid.
     */
    private static void bindSid(final JSONObject src, final JSONObject user, final String token,
                                final boolean isNew, final Done cb) {
        String d = dev;
        final boolean newDev = !okDev(d);
        if (newDev) d = newDev();
        final String dv = d;
        final String sid = cand(dv, user.optString("id", ""));
        try {
            JSONObject b = new JSONObject();
            b.put("token", token).put("sid", sid);
            Api.post("/api/acct/sid", b, 2, TIMEOUT,
                    new SidStep(src, user, token, isNew, dv, newDev, cb));
        } catch (Exception e) {
            finish(src, user, token, isNew, dv, newDev, "", cb);
        }
    }

    private static void finish(JSONObject src, JSONObject user, String token, boolean isNew,
                               String dv, boolean newDev, String serverSid, Done cb) {
        final Result out = new Result();
        try {
            // serverSid may be "", in which case sidFor falls back to cand.
            String sid = sidFor(dv, user.optString("id", ""), serverSid);
            if (serverSid.length() > 0 && okSidChars(serverSid)
                    && serverSid.length() >= 8 && serverSid.length() <= 64)
                user.put("sid", serverSid);
            synchronized (LOCK) {
                if (newDev) dev = dv;
                tok = token;
                ph = user.optString("phone", "");
                // The hold keeps configure from replacing the new token with older pushed values
                // for HOLD_MS.
                holdUntil = System.currentTimeMillis() + HOLD_MS;
                prof = user;
                save();
                try { if (sp != null) sp.edit().putString("prof", user.toString()).apply(); } catch (Exception ignored) {}
            }
            Api.setSession(sid, null);
            JSONObject login = new JSONObject();
            login.put("ok", true).put("token", token).put("user", user)
                .put("isNew", isNew).put("sid", sid);
            // dev is included only when this login generated it.
            if (newDev) login.put("dev", dv);
            out.ok = true;
            out.login = login;
            // Sink exceptions are caught, so cb still receives the result.
            Sink s = sink;
            if (s != null) {
                try { s.onLogin(login.toString()); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            out.ok = false;
            out.error = E_LOGIN;
        }
        if (cb != null) cb.done(out);
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex digits, high nibble first.
     */
    private static String newDev() {
        SecureRandom r = new SecureRandom();
        byte[] b = new byte[16];
        r.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit((x & 0xff) >> 4, 16))
            .append(Character.forDigit(x & 0xf, 16));
        return sb.toString();
    }

    /**
     * kind is 1 for password login and signup, 2 for the token exchange and 3 for tickets; only
     * kind 2 changes error text and the expired flag.
     */
    private static final class Step implements Api.Callback {
        final int kind; final boolean isNew; final Done cb;

        Step(int kind, boolean isNew, Done cb) {
            this.kind = kind; this.isNew = isNew; this.cb = cb;
        }

        public void done(Api.Result r) {
            Result out = new Result();
            out.status = r.status;
            out.noNet = r.noNet;
            JSONObject j = r.json;
            if (!r.ok || j == null || !j.optBoolean("ok", false)) {
                if (kind == 2 && j != null && j.optBoolean("expired", false)) out.expired = true;
                out.error = errText(r, kind == 2 ? E_GOOGLE : E_LOGIN);
                if (cb != null) cb.done(out);
                return;
            }
            JSONObject user = j.optJSONObject("user");
            String token = j.optString("token", "");
            // A reply marked ok is still rejected unless it has a user with a phone and a token
            // that passes okToken.
            if (user == null || !okToken(token) || user.optString("phone", "").length() == 0) {
                out.error = kind == 2 ? E_GOOGLE : E_LOGIN;
                if (cb != null) cb.done(out);
                return;
            }
            bindSid(j, user, token, isNew, cb);
        }
    }

    /**
     * A failed sid request is not fatal: serverSid stays "" and finish falls back to the local id.
     */
    private static final class SidStep implements Api.Callback {
        final JSONObject src, user; final Done cb; final String token, dv; final boolean isNew, newDev;

        SidStep(JSONObject src, JSONObject user, String token, boolean isNew,
                String dv, boolean newDev, Done cb) {
            this.src = src; this.user = user; this.token = token; this.isNew = isNew;
            this.dv = dv; this.newDev = newDev; this.cb = cb;
        }

        public void done(Api.Result r) {
            String serverSid = "";
            if (r.ok && r.json != null && r.json.optBoolean("ok", false))
                serverSid = r.json.optString("sid", "");
            finish(src, user, token, isNew, dv, newDev, serverSid, cb);
        }
    }

    private static final class Restore implements Done {
        final Done cb;

        Restore(Done cb) { this.cb = cb; }

        public void done(Result r) {
            if (r.ok && r.login != null) try {
                JSONObject u = r.login.optJSONObject("user");
                String sid = Api.sid();
                // An existing Api session id is kept; otherwise it is built from the stored device
                // id and the server's sid.
                if (sid.length() == 0) sid = sidFor(dev, u.optString("id", ""), u.optString("sid", ""));
                if (u.optString("sid", "").length() == 0) u.put("sid", sid);
                if (u.optString("phone", "").length() == 0) u.put("phone", ph);
                prof = u;
                try { if (sp != null) sp.edit().putString("prof", u.toString()).apply(); } catch (Exception ignored) {}
                JSONObject login = new JSONObject().put("ok", true).put("token", tok)
                    .put("user", u).put("isNew", false).put("sid", sid);
                if (okDev(dev)) login.put("dev", dev);
                r.login = login;
                Sink s = sink;
                if (s != null) s.onLogin(login.toString());
            } catch (Exception e) {
                r.ok = false;
                r.error = E_LOGIN;
            }
            if (cb != null) cb.done(r);
        }
    }

    /**
     * On success the whole reply becomes login, so callers read the user from its "user" key.
     */
    private static final class MeStep implements Api.Callback {
        final Done cb;

        MeStep(Done cb) { this.cb = cb; }

        public void done(Api.Result r) {
            Result out = new Result();
            out.status = r.status;
            out.noNet = r.noNet;
            JSONObject j = r.json;
            if (!r.ok || j == null || !j.optBoolean("ok", false) || j.optJSONObject("user") == null) {
                out.error = errText(r, "Please log in again.");
                if (cb != null) cb.done(out);
                return;
            }
            out.ok = true;
            out.login = j;
            if (cb != null) cb.done(out);
        }
    }

    private static final class GcfgStep implements Api.Callback {
        final Done cb;

        GcfgStep(Done cb) { this.cb = cb; }

        public void done(Api.Result r) {
            Result out = new Result();
            out.status = r.status;
            out.noNet = r.noNet;
            // No network is reported on its own. Any other failure or an empty client_id sets
            // notSetUp.
            if (r.noNet) {
                out.error = E_NONET;
                if (cb != null) cb.done(out);
                return;
            }
            JSONObject j = r.json;
            if (!r.ok || j == null || !j.optBoolean("ok", false)
                    || j.optString("client_id", "").length() <= 0) {
                out.notSetUp = true;
                out.error = errText(r, E_GOOGLE);
            } else {
                out.ok = true;
                out.clientId = j.optString("client_id", "");
            }
            if (cb != null) cb.done(out);
        }
    }

    private static final class SaveStep implements Api.Callback {
        final Done cb;

        SaveStep(Done cb) { this.cb = cb; }

        /**
         * Success needs both a transport-level ok and ok true in the body.
         */
        public void done(Api.Result r) {
            Result out = new Result();
            out.status = r.status;
            out.noNet = r.noNet;
            if (!r.ok || r.json == null || !r.json.optBoolean("ok", false)) {
                out.error = errText(r, "Could not save. Try again.");
                if (cb != null) cb.done(out);
                return;
            }
            out.ok = true;
            if (cb != null) cb.done(out);
        }
    }
}
