/*
 * Manages four numbered photo slots per user on the gallery server. `slots` returns cached
 * presence flags and refreshes them on a background thread at most every two minutes by probing
 * each slot's URL. `pick` records the target slot and callback and asks the activity for a photo;
 * the picked image comes back through `photo`, which decodes, scales and compresses it before
 * `send`, while `remove` sends an empty photo. On success `Sent` stores a new per-slot version,
 * which changes the user's own photo URLs, and updates the cached flag.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Profile gallery with 4 photo slots. */
final class AlbumCtl {
    private AlbumCtl() {}

    static final int MAX = 4;

    private static MainActivity act;
    private static SharedPreferences prefs;
    private static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /** uid -> slots(1..4) real image present. Checked from the server at runtime. */
    private static final java.util.HashMap<String, boolean[]> has = new java.util.HashMap<>();
    /**
     * Time of the last probe per uid, in milliseconds.
     */
    private static final java.util.HashMap<String, Long> lastCheck = new java.util.HashMap<>();
    /**
     * `slot` and `after` are set by `pick` or `remove` and read later by `photo` and `Sent`, so
     * only the most recent request's values are used.
     */
    private static int slot = 0;
    private static Runnable after = null;

    static void init(MainActivity a) {
        act = a;
        try { prefs = a.getApplicationContext().getSharedPreferences("lannodor_album", Context.MODE_PRIVATE); }
        catch (Exception e) { prefs = null; }
    }

    static String myUid() {
        org.json.JSONObject me = OnbCtl.meSnap();
        return me == null ? "" : me.optString("id", "");
    }

    /** Photo URL, cache-busted by a version keyed to uid AND slot. */
    static String url(String uid, int i) {
        // For the user's own uid the version is the time of the last successful upload to that
        // slot (1 before any upload), so each change gives a new URL. Otherwise it is the hour
        // number, e.g. 7,200,000 ms gives v=2, so other users' photos change URL once an hour.
        long v = (uid.equals(myUid()) && prefs != null)
            ? prefs.getLong("v" + i + "_" + uid, 1L)
            : System.currentTimeMillis() / 3600000L;
        return Api.base() + "/api/gallery/album/" + Api.enc(uid) + "/" + i + ".jpg?v=" + v;
    }

    /** Real-slot flags for `uid`. Kicks a background check; calls done() on change. */
    static synchronized boolean[] slots(String uid, final Runnable done) {
        // An empty uid gets all-false flags without a probe.
        if (uid == null || uid.length() == 0) return new boolean[MAX + 1];
        Long t = lastCheck.get(uid);
        boolean[] cur = has.get(uid);
        // The timestamp is stored before the thread starts, so repeat calls within 120000 ms (two
        // minutes) do not start a second probe.
        if (t == null || System.currentTimeMillis() - t > 120000L) {
            lastCheck.put(uid, System.currentTimeMillis());
            final String u = uid;
            Thread th = new Thread(new Runnable() { public void run() {
                boolean[] r = new boolean[MAX + 1];
                for (int i = 1; i <= MAX; i++) r[i] = real(url(u, i));
                synchronized (AlbumCtl.class) {
                    boolean[] prev = has.get(u);
                    has.put(u, r);
                    // `done` is posted to the main thread only for the first result or when a flag
                    // differs.
                    if (prev == null || !java.util.Arrays.equals(prev, r)) {
                        if (done != null) handler.post(done);
                    }
                }
            }});
            th.setDaemon(true); th.start();
        }
        // Returns the flags held before this call, null on the first call; fresh results arrive
        // through `done`.
        return cur;
    }

    /** A slot is real if the server returns a decodable image larger than 2x2 for it. */
    private static boolean real(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            AppSig.sign(c);
            c.setConnectTimeout(6000); c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "VoiceRoomApp");
            if (c.getResponseCode() != 200) return false;
            InputStream is = c.getInputStream();
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // Only the image header is read, so the size is known without decoding pixels; a body
            // that is not an image leaves the size unset and the check fails.
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeStream(is, null, o);
            is.close();
            // A 1x1 or 2x2 image counts as an empty slot.
            return o.outWidth > 2 && o.outHeight > 2;
        } catch (Throwable t) { return false; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable ig) {} }
    }

    /** Add a photo to a specific slot (1..4). */
    static void pick(int s, final Runnable after) {
        if (act == null || s < 1 || s > MAX) return;
        slot = s; AlbumCtl.after = after;
        act.pickPhotos("alb", false);
    }

    static void photo(String dataUrl) {
        if (act == null || slot < 1 || dataUrl == null) return;
        try {
            int comma = dataUrl.indexOf(',');
            // Drops a "data:...;base64," prefix up to the first comma; a string without a comma is
            // decoded whole.
            byte[] raw = Base64.decode(comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl, Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (b == null) { act.natToast("Could not read the photo"); return; }
            b = MomNew.scale(b, 800);
            send(slot, MomNew.jpeg(b, 80), "Photo added");
        } catch (Throwable t) { act.natToast("Could not read the photo"); }
    }

    /** Remove a photo from a specific slot (1..4). */
    static void remove(int s, final Runnable after) {
        if (act == null || s < 1 || s > MAX) return;
        AlbumCtl.after = after;
        // An empty photo string is the removal request; `Sent` recognises removal by this message
        // text.
        send(s, "", "Photo removed");
    }

    private static void send(int s, final String photo, final String okMsg) {
        final String me = myUid();
        // Without a profile id there is no key for the version or the flags, so nothing is sent.
        if (me.length() == 0) { act.natToast("Please wait - your profile is loading"); return; }
        act.natToast("Uploading…");
        try {
            // Sign with the login session id when there is one, else the profile id.
            String sid = Api.sid().length() > 0 ? Api.sid() : me;
            org.json.JSONObject b = new org.json.JSONObject();
            b.put("id", sid); b.put("slot", s); b.put("photo", photo == null ? "" : photo);
            Api.post("/api/gallery/album", b, 2, 60000, new Sent(me, s, okMsg));
        } catch (Exception e) { act.natToast("Upload failed"); }
    }

    static final class Sent implements Api.Callback {
        final String uid, okMsg; final int index;
        Sent(String u, int st, String o) { uid = u; index = st; okMsg = o; }
        @Override
        public void done(Api.Result r) {
            if (r != null && r.ok) {
                // Writing the upload time as the version makes `url` return a new query string for
                // this slot.
                if (prefs != null) prefs.edit().putLong("v" + index + "_" + uid, System.currentTimeMillis()).apply();
                synchronized (AlbumCtl.class) {
                    boolean[] cur = has.get(uid);
                    if (cur == null) cur = new boolean[MAX + 1];
                    // The flag comes from the message: "Photo removed" clears it and any other
                    // message sets it.
                    cur[index] = !okMsg.equals("Photo removed");
                    has.put(uid, cur);
                }
                if (act != null) act.natToast(okMsg);
                // Runs the callback stored by the most recent `pick` or `remove`.
                if (after != null) handler.post(after);
            } else if (act != null) act.natToast("Upload failed - try again");
        }
    }
}
