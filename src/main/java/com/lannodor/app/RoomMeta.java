/*
 * Keeps the room name, announcement and photo for the signed-in account in static fields backed by
 * SharedPreferences keys suffixed with the session id, so each account has its own card. Every
 * synchronized accessor and setter first calls same(), which reloads the fields whenever Api.sid()
 * changes. Setters write through save() and then, for name and photo, call sync(), which posts
 * name and photo to /api/rooms/info only when they differ from the last successful upload. The
 * Sent callback records that upload. init must run first so the store exists.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Room name, announcement and photo. Kept locally per account (so they survive
 * a relaunch) and pushed as one card to the server (/api/rooms/info).
 */
final class RoomMeta {

    private RoomMeta() {}

    /** Current value, from the local store, for the feature layer. */
    static synchronized String name() {
        // Reloads first so the value returned belongs to the current account, not the one last
        // loaded.
        same();
        return name;
    }
    /** The owner's nickname (never null) - a room name equal to it is
     *  stored as "not set". */
    private static String myName = "";
    static String myName() {
        return myName;
    }
    /** Takes the own name from the "me" object of a profile answer. */
    static void me(org.json.JSONObject me) {
        org.json.JSONObject m = me == null ? null : me.optJSONObject("me");
        // A missing "name" keeps the previous value rather than clearing it.
        if (m != null) myName = m.optString("name", myName);
    }

    /** Stores a locally set nickname. */
    static void setMyName(String n) {
        // Null or blank input is ignored; otherwise the value is stored trimmed.
        if (n != null && n.trim().length() > 0) myName = n.trim();
    }
    static synchronized String ann() {
        same();
        return ann;
    }
    static synchronized String photo() {
        same();
        return photo;
    }

    /** Sets name and photo from a JSON object {"name","photo"}. */
    static synchronized void setInfo(String json) {
        same();
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            name = o.optString("name", "");
            photo = o.optString("photo", "");
            save();
            tellPage();
            toast("Room updated");
            // Uploads the new card unless exactly this name and photo were already sent for this
            // account.
            sync(true);
            RsetCtl.push();
        } catch (Exception ignored) {}
    }

    /** New room photo - saved locally right away, then uploaded. */
    static synchronized void setPhoto(String localUrl) {
        same();
        // Null clears the photo; the new value is saved locally before the upload so it survives a
        // failed send.
        photo = localUrl == null ? "" : localUrl;
        save();
        tellPage();
        toast("Room photo updated");
        sync(true);
        MyPhoto.pinRoom(photo);
        RsetCtl.push();
        MyPhoto.refresh();
    }
    static synchronized boolean setName(String text) {
        same();
        text = text == null ? "" : text.trim();
        if (text.length() == 0) {
            toast("Enter a room name");
            return false;
        }
        // "" = not set, so the room name follows the nickname.
        name = text.equals(myName.trim()) ? "" : text;
        save();
        tellPage();
        sync(false);
        // Show the new name in the top bar and the shell.
        try {
            if (act != null) {
                if (act.roomTop != null) act.roomTop.reapply();
                if (act.shell != null) act.shell.refill();
            }
            RsetCtl.push();
        } catch (Throwable ignored) {}
        return true;
    }
    static synchronized void setAnn(String text) {
        same();
        if (text == null) text = "";
        text = text.trim();
        // Capped at 200 characters after trimming; the announcement is only stored locally and is
        // never part of the uploaded card.
        if (text.length() > 200) text = text.substring(0, 200);
        ann = text;
        save();
        tellPage();
    }

    /* === store === */

    private static MainActivity act;
    /**
     * Null until init; same() then does nothing, so the fields keep their defaults.
     */
    private static SharedPreferences sp;
    /**
     * True while a card upload is in flight, so a second sync() returns without sending.
     */
    private static boolean busy;
    private static boolean have;         // locally present at all
    private static String name = "";
    private static String ann = "";
    private static String photo = "";
    /**
     * The session id the fields were last loaded for; "" before the first load.
     */
    private static String forSid = "";

    static void init(MainActivity a) {
        act = a;
        sp = a.getApplicationContext().getSharedPreferences("lannodor_room", Context.MODE_PRIVATE);
    }

    /** Reload when the account changed. */
    private static void same() {
        String s = Api.sid();
        // Same account: the fields are already current, so nothing is read.
        if (s.equals(forSid) || sp == null) return;
        forSid = s;
        have = sp.getBoolean("have:" + s, false);
        name = sp.getString("name:" + s, "");
        photo = sp.getString("photo:" + s, "");
        ann = sp.getString("ann:" + s, "");
    }

    /** Writes the current in-memory values to disk; a failed write (e.g. a
     *  photo string too large) shows a toast. */
    private static void save() {
        // Set true even if the write below fails, so migrate() will not overwrite this account's
        // card with the server's.
        have = true;
        try {
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // catch only sees errors raised while building or applying the edit.
            sp.edit().putBoolean("have:" + forSid, true).putString("name:" + forSid, name)
                .putString("photo:" + forSid, photo).putString("ann:" + forSid, ann).apply();
        } catch (Exception e) {
            toast("Photo is too big to save");
        }
    }

    private static void toast(final String s) {
        if (act != null) act.natToast(s);
    }

    /* === server sync === */

    /** Takes the server's card when nothing is stored locally yet. */
    static synchronized void migrate(String serverJson) {
        same();
        // The server card is taken only when this account has never saved one locally, so local
        // edits always win.
        if (!have) {
            try {
                org.json.JSONObject sv = new org.json.JSONObject(serverJson == null ? "{}" : serverJson);
                name = sv.optString("name", "");
                photo = sv.optString("photo", "");
                ann = sv.optString("ann", "");
                save();
            } catch (Exception ignored) {}
        }
        tellPage();
    }

    private static String sentKey() {
        // Key made of the name and a short photo fingerprint, e.g. "Lounge|5000:" plus the photo's
        // last 40 characters; with no name and no photo it is just "|".
        return name + "|" + (photo.length() > 0 ? photo.length() + ":" + photo.substring(Math.max(0, photo.length() - 40)) : "");
    }

    /** Pushes the current card to the server when it differs from what was
     *  last sent. */
    static synchronized void sync(boolean pulse) {
        same(); // reload on account change first
        // One upload at a time, and none without a session.
        if (busy || !Api.hasSession()) return;
        String key = sentKey();
        // sent is persisted: the last state actually uploaded by this install.
        String stored = sp.getString("sent:" + forSid, null);
        if (key.equals(stored)) return; // server already holds this card
        if (key.equals("|") && stored == null) return; // empty and never sent: nothing to do
        busy = true;
        if (photo.length() > 0) toast("Uploading room photo...");
        try {
            org.json.JSONObject body = new org.json.JSONObject();
            // Uses the room id when there is one, otherwise the account's own session id.
            body.put("id", RoomSend.rid().length() > 0 ? RoomSend.rid() : Api.sid());
            body.put("name", name);
            body.put("photo", photo);
            // The callback captures the key and the account at send time, so the answer is
            // recorded for the account that was sent for even after a switch.
            Api.post("/api/rooms/info", body, 2, 60000, new Sent(key, forSid));
        } catch (Exception e) {
            // Clears the flag when the request could not be built, so a later sync can try again.
            busy = false;
        }
    }

    /** Answer of the card upload: only a successful one is remembered as
     *  sent, so a failed upload is tried again later. */
    static final class Sent implements Api.Callback {
        final String key;
        /** The account the card was sent for. */
        final String sid;
        Sent(String k, String s) {
            key = k;
            sid = s;
        }
        @Override public void done(Api.Result r) {
            synchronized (RoomMeta.class) {
                // Cleared on every answer, success or not, so the next sync can run.
                busy = false;
                if (r != null && r.ok) {
                    boolean mine = sid.equals(forSid);
                    boolean wasPhoto = mine && photo.length() > 0;
                    // The photo is now on the server: drop the local copy of the account it was sent for.
                    try { sp.edit().putString("sent:" + sid, key).remove("photo:" + sid).apply(); } catch (Exception ignored) {}
                    if (mine) photo = "";
                    if (wasPhoto) toast("Room photo uploaded and saved");
                } else if (r != null && r.noNet) {
                    toast("Room photo NOT uploaded: no internet, will retry");
                } else {
                    toast("Room photo NOT saved (" + (r != null ? r.status : 0) + ")"
                        + (r != null && r.error().length() > 0 ? ": " + r.error() : ""));
                }
            }
        }
    }

    static void tellPage() {}
}
