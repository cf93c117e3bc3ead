/*
 * Keeps per-session admin, ban and mute lists in SharedPreferences under "l_" plus the session id,
 * reloading them lazily whenever Api.sid() changes. card() records the person whose profile card
 * is open, and tap() checks the caller's role against that person before applying an action. Owner
 * changes are saved and then spread by cast() to RoomSig, the room channel and the server.
 * Non-owner bans and mutes only toggle RoomSig's runtime state and resend it. All list state
 * shares the ModCtl.class monitor, which the static synchronized methods and the explicit
 * synchronized blocks both use, so nested load() calls re-enter safely.
 */
package com.lannodor.app;

import android.content.SharedPreferences;

import org.json.JSONObject;

/** Room moderation state (admin, ban and mute lists per session) and the actions of
 *  the profile card. */
final class ModCtl {
    private ModCtl() {}
    /**
     * Set once by init(); toasts and page actions that need it are skipped while it is null.
     */
    private static MainActivity act;
    /** Persisted moderation lists per session: admins (key -> name),
     *  bans + mutes (key -> 1). */
    private static SharedPreferences prefs;
    private static JSONObject adminList = new JSONObject(), banList = new JSONObject(),
            mute = new JSONObject();
    private static volatile boolean srvLoaded = false;   // server lists seen for this session
    /**
     * Set when a pull request is sent and cleared by the callback, so at most one pull is in
     * flight.
     */
    private static volatile boolean srvPulling = false;
    /**
     * Session id whose lists are in memory; null at start, so the first load() always reads
     * storage.
     */
    private static String forSid = null;
    private static volatile String personKey = "", displayName = "", byUserId = "";   // open card's person
    private static volatile JSONObject whoInfo = null;
    private static volatile boolean self = false, host = false;
    /** Lists handed to migrate() before the session id is known; migrated on the next load. */
    private static String pending = null;

    static void init(MainActivity a) {
        act = a;
        try { prefs = a.getApplicationContext().getSharedPreferences("lannodor_mod", 0); }
        catch (Exception e) { prefs = null; }
    }

    // ---- persistence (per active session) ----
    /** Loads the stored lists for the current session id. No-op when the id is unchanged. */
    private static synchronized void load() {
        String sid = Api.sid();
        // A session change resets srvLoaded, which makes the next sync pull the server's lists
        // again for the new session.
        if (sid.equals(forSid)) return;
        forSid = sid;
        adminList = new JSONObject(); banList = new JSONObject(); mute = new JSONObject();
        srvLoaded = false; srvPulling = false;
        try {
            if (prefs != null) {
                JSONObject s = new JSONObject(prefs.getString("l_" + sid, "{}"));
                if (s.optJSONObject("adm") != null) adminList = s.optJSONObject("adm");
                if (s.optJSONObject("ban") != null) banList = s.optJSONObject("ban");
                if (s.optJSONObject("mute") != null) mute = s.optJSONObject("mute");
            }
        } catch (Exception ignored) {}
        // Buffered lists are migrated only once a non-empty id exists, after the stored lists are
        // in place.
        if (pending != null && sid.length() > 0) { String p = pending; pending = null; migrateNow(p); }
    }
    private static synchronized void save() {
        // apply() writes on a background thread.
        try { if (prefs != null) prefs.edit().putString("l_" + forSid, lists().toString())
                .putBoolean("m_" + forSid, true).apply(); } catch (Exception ignored) {}
    }
    static synchronized JSONObject lists() {
        try { return new JSONObject().put("adm", adminList).put("ban", banList).put("mute", mute); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** One-time import of old lists into the storage of the active session; buffered
     *  until the session id is known. The "m_" flag prevents a second migration. */
    static synchronized void migrate(String json) {
        if (Api.sid().length() == 0) { pending = json; return; }   // no session yet -> buffered
        load();
        migrateNow(json);
    }
    private static synchronized void migrateNow(String json) {
        try {
            // Unlike set(), keys missing from json keep their current lists instead of being
            // cleared.
            if (prefs != null && prefs.getBoolean("m_" + forSid, false)) return;   // once per session
            JSONObject s = new JSONObject(json == null ? "{}" : json);
            if (s.optJSONObject("adm") != null) adminList = s.optJSONObject("adm");
            if (s.optJSONObject("ban") != null) banList = s.optJSONObject("ban");
            if (s.optJSONObject("mute") != null) mute = s.optJSONObject("mute");
            save();
        } catch (Exception ignored) {}
    }

    /** Replaces the lists wholesale and persists them. */
    static synchronized void set(String json) {
        load();
        try {
            json = json == null ? "{}" : json;
            JSONObject s = new JSONObject(json);
            // Any key absent from json clears that list; for example {"ban":{}} wipes the admins
            // and mutes as well.
            adminList = s.optJSONObject("adm") != null ? s.optJSONObject("adm") : new JSONObject();
            banList = s.optJSONObject("ban") != null ? s.optJSONObject("ban") : new JSONObject();
            mute = s.optJSONObject("mute") != null ? s.optJSONObject("mute") : new JSONObject();
            save();
        } catch (Exception ignored) {}
    }

    // ---- card opened with {pk,nm,by,...} in "who" ----
    static void card(String json) {
        try {
            JSONObject who = new JSONObject(json).optJSONObject("who");
            // A payload without "who" keeps the previous person, so actions still target the last
            // card opened.
            if (who != null) {
                personKey = who.optString("pk", "");
                displayName = who.optString("nm", "User");
                byUserId = who.optString("by", "");   // user id (DM target), if known
                whoInfo = who;
                self = who.optBoolean("self", false);
                host = who.optBoolean("host", false);
            }
        } catch (Exception ignored) {}
    }

    /** Keys of a JSON object as a comma-separated string. */
    private static String csv(JSONObject o) {
        StringBuilder b = new StringBuilder(); java.util.Iterator<String> it = o.keys();
        // Keys come out in the JSONObject's iteration order, which need not be insertion order.
        while (it.hasNext()) { if (b.length() > 0) b.append(','); b.append(it.next()); }
        return b.toString();
    }

    private static void toast(String msg) { MainActivity a = act; if (a != null) a.natToast(msg); }

    /** Handles a card action. Returns false for unknown actions, true otherwise. */
    static boolean tap(String a) {
        if (a.equals("mention")) {                       // attach @Name to the chat input
            page("\"close\"");
            if (act != null && act.roomChat != null) act.roomChat.openJ("@" + displayName + " ");
            return true;
        }
        if (a.equals("chat")) {                          // open a direct chat
            // Chat needs the "by" user id; a person known only by key gets a toast instead.
            if (byUserId.length() == 0) { toast("Chat not available for this user"); return true; }
            try {
                // Fold in the stored profile (u) without overwriting by/name.
                JSONObject p = new JSONObject().put("by", byUserId).put("name", displayName);
                if (whoInfo != null && whoInfo.optJSONObject("u") != null) {
                    JSONObject u = whoInfo.optJSONObject("u"); java.util.Iterator<String> ks = u.keys();
                    while (ks.hasNext()) { String k = ks.next(); if (!p.has(k)) p.put(k, u.opt(k)); }
                }
                DmStore.addUser(p.toString());
                page("\"close\""); if (act != null && act.roomInbox != null) act.roomInbox.openChatWith("m:" + byUserId, displayName);
            } catch (Exception ignored) {}
            return true;
        }
        if (!a.equals("mute") && !a.equals("ban") && !a.equals("admin")
                && !a.equals("kick") && !a.equals("block")) return false;
        // Acting on yourself, on the host, or on a card with no key is silently ignored but still
        // reported as handled.
        if (self || host || personKey.length() == 0) return true;
        boolean amOwner = RoomSend.own(), amAdm = RoomSig.amAdmin();
        // The owner checks its own persisted admin list; everyone else relies on RoomSig's view of
        // admins.
        boolean isAdmTarget; synchronized (ModCtl.class) { load(); isAdmTarget = amOwner ? adminList.has(personKey) : RoomSig.isAdm(personKey); }
        String tTag = OfficialCtl.tagOf(personKey);
        String mineR = com.lannodor.app.NSupport101Bar.myRole();
        // Nobody moderates an Official; a V-Official only by an Official.
        if ("official".equals(tTag))  { toast("Cannot moderate an Official"); return true; }
        if ("vofficial".equals(tTag) && !"official".equals(mineR)) { toast("Cannot moderate a V-Official"); return true; }
        boolean officialOverV = "official".equals(mineR) && "vofficial".equals(tTag);
        boolean supBan = com.lannodor.app.NSupport101Bar.isSupportRoom()
                && com.lannodor.app.NSupport101Bar.isOfficialOrV();
        // Non-owners: admins may mute, kick or ban non-admins only.
        if (!amOwner && !supBan && !officialOverV
                && !(amAdm && !isAdmTarget && (a.equals("mute") || a.equals("kick") || a.equals("ban")))) return true;
        // JSON-quoted key and name for the page.
        String kq = JSONObject.quote(personKey), nq = JSONObject.quote(displayName);
        // Remove from the room for 3 hours (kick) or block.
        if (a.equals("kick") || a.equals("block")) {
            // Blocking needs owner or support-room rights, so an Official acting on a V-Official
            // outside those can kick but not block.
            if (a.equals("block") && !amOwner && !supBan) return true;
            // The expiry is the current time plus 3 × 3,600,000 ms = 10,800,000 ms. The last field
            // is empty for the owner and the admin key for anyone else.
            RoomSend.send("#@KCK|" + personKey + "|" + (System.currentTimeMillis() + 3*3_600_000L)
                + "|" + (amOwner ? "" : RoomSig.myAdmKey()), 2, 0, false);
            if (a.equals("block")) com.lannodor.app.RsetCtl.blocked(personKey, displayName);
            page("\"log\",\"vr_rkh\"," + kq + "," + nq);
            try { String byName = PeopleCtl.myName.length() > 0
                        ? PeopleCtl.myName
                        : GiftCtl.WalletName.name();
                    com.lannodor.app.RoomGate.kickSend(0, new JSONObject()
                        .put("key", personKey).put("name", displayName)
                        .put("by_role", amOwner ? "Owner" : "Admin")
                        .put("by_name", byName).put("by_id", GiftCtl.WalletName.id())); } catch (Exception ig) {}
            // In the support room, also record the kick/block server-side.
            if (com.lannodor.app.NSupport101Bar.isSupportRoom()
                    && (supBan || amOwner))
                com.lannodor.app.NSupport101Bar.roomBanFromServer(personKey, displayName,
                    a.equals("block") ? "block" : "kick");
            toast(displayName + (a.equals("block") ? " was blocked from the room"
                : " was removed from the room for 3 hours"));
            page("\"close\""); return true;
        }
        // Non-owner ban/mute: toggle RoomSig's runtime set and broadcast it.
        if(a.equals("ban")&&!amOwner){
            // nb is the new state, but mb below is the old state, so the two toasts test opposite
            // values.
            boolean nb = !RoomSig.isBanned(personKey); RoomSig.setBanned(personKey, nb);
            toast(displayName + (nb ? " cannot chat now" : " can chat again"));
            // Resend reads the flag back from RoomSig, so it must run after setBanned/setMuted.
            new Resend("BAN", personKey).run();
            return true;
        }
        if(a.equals("mute")&&!amOwner){
            boolean mb = RoomSig.isMuted(personKey); RoomSig.setMuted(personKey, !mb);
            toast(displayName + (mb ? " unmuted" : " muted"));
            new Resend("MUT", personKey).run();
            page("\"mu\"," + kq + "," + (mb ? "0" : "1"));
            return true;
        }
        // Owner: toggle the persisted lists, then cast them.
        if (!amOwner) return true;
        synchronized(ModCtl.class){
            try{
                if(a.equals("mute")){ if(mute.has(personKey)) mute.remove(personKey); else mute.put(personKey,1);
                    toast(displayName+(mute.has(personKey)?" muted":" unmuted")); }
                else if(a.equals("ban")){ if(banList.has(personKey)) banList.remove(personKey); else banList.put(personKey,1);
                    toast(displayName+(banList.has(personKey)?" cannot chat now":" can chat again")); }
                else { srvLoaded = true;                  // a local admin change counts as known state
                    if(adminList.has(personKey)) { adminList.remove(personKey); toast(displayName + " is not an admin now"); }
                    else { if (adminList.length() >= 30) { toast("Maximum 30 admins allowed"); return true; }   // cap — no new admin past 30
                        adminList.put(personKey, displayName); toast(displayName + " is now an admin"); }
                } save();
            }catch(Exception ignored){ return true; }
        }
        cast();
        return true;
    }

    /** Applies a ban/mute change from an admin to the owner's lists (owner only). */
    static void fromAdmin(String action, String pk, boolean on) {
        if (!RoomSend.own() || pk == null || pk.length() == 0) return;
        load();
        synchronized (ModCtl.class) {
            try {
                JSONObject set = action.equals("ban") ? banList : mute;
                // A repeated message that matches the current state causes no save or broadcast.
                // Any action other than "ban" is treated as mute.
                if (on == set.has(pk)) return;            // no-op
                if (on) set.put(pk, 1); else set.remove(pk);
            } catch (Exception e) { return; }
            save();
        }
        cast();
    }

    /** Removes an admin from the list and re-casts. */
    static void removeAdmin(String pk) {
        load();
        synchronized (ModCtl.class) {
            // An unknown key returns early and nothing is re-cast.
            if (!adminList.has(pk)) return;
            srvLoaded = true;                 // local change = known state for the pull gate
            adminList.remove(pk); save();
        }
        cast();
    }

    /** Sends the owner's lists to the room, the page and the server. */
    static void cast() {
        String adminC, banC, muteC;
        // The CSV snapshots are taken under the lock, and the network sends happen outside it.
        synchronized (ModCtl.class) { adminC = csv(adminList); banC = csv(banList); muteC = csv(mute); }
        RoomSig.ownerLists(adminC, banC, muteC);
        RoomSend.send("#@ST|" + adminC + "|" + banC + "|" + muteC, 2, 0, false);
        page("\"st\"," + lists().toString());
        syncServer();
    }
    /** Current admin count. */
    static synchronized int admCount() { load(); return adminList.length(); }

    /** Room code for a room id: kept if already "u-" + 16 hex, else "u-" + the first
     *  8 bytes of its SHA-256 in hex. */
    static String ownRoomCode(String mine){
        if(mine == null || mine.length() == 0) return "";
        // The hashed form is "u-" plus 16 hex characters, so a code passed back in is returned
        // unchanged.
        if(mine.matches("^u-[0-9a-f]{16}$")) return mine;
        try{
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(mine.getBytes("UTF-8"));
            StringBuilder h = new StringBuilder("u-");
            for(int i=0;i<8;i++) h.append(String.format("%02x", d[i] & 0xff));
            return h.toString();
        }catch(Exception e){ return ""; }
    }
    /** Fetches the server's stored lists once per session and merges them in. */
    static void pullFromServer(){
        try{
            load();
            if(!srvLoaded && !srvPulling){
                // The owner of a joined room uses that room's code; otherwise the code is derived
                // from the user's own room id.
                String rcode = (RoomSend.own() && RoomSend.room().length()>0) ? RoomSend.room() : ownRoomCode(HomeData.myRid());
                if(rcode.length()!=0){ srvPulling = true;
                    Api.get("/api/rooms/st?room="+Api.enc(rcode), 2, new PullCb(forSid)); }
            }
        }catch(Exception ignored){ srvPulling=false; }
    }
    static final class PullCb implements Api.Callback {
        /**
         * Remembers the session the pull was made for, so a reply that arrives after a session
         * switch is discarded.
         */
        final String sid0; PullCb(String s){ sid0=s; }
        @Override
        public void done(Api.Result r){
            srvPulling = false;                                   // a failed pull may be retried
            if(r==null||!r.ok||r.json==null) return;
            synchronized(ModCtl.class){
                load(); if(!sid0.equals(forSid)) return;
                srvLoaded = true;
                try{ boolean ch=false;
                    // Union merge: server entries are added, local ones never dropped.
                    for(String s:r.json.optString("adm","").split(",")) { s=s.trim(); if(s.length()>0 && !adminList.has(s)){adminList.put(s,s);ch=true;} }
                    for(String s:r.json.optString("ban","").split(",")) { s=s.trim(); if(s.length()>0 && !banList.has(s)) { banList.put(s,1); ch=true; } }
                    for(String s:r.json.optString("mute","").split(",")) { s=s.trim(); if(s.length()>0 && !mute.has(s))   { mute.put(s,1);   ch=true; } }
                    if(ch) save();
                }catch(Exception ignored){}
                // RoomSig is refreshed even when the merge added nothing.
                RoomSig.ownerLists(csv(adminList), csv(banList), csv(mute));
            }
        }
    }
    /** Pushes the lists and room settings to the server. While nothing has been loaded
     *  from the server and the lists are empty, only pulls, so an empty state does not
     *  overwrite the server's lists. */
    static void syncServer(){
        try{
            load();
            String adminC, banC, muteC;
            synchronized(ModCtl.class){ adminC=csv(adminList); banC=csv(banList); muteC=csv(mute); }
            if(!srvLoaded && adminC.length()==0 && banC.length()==0 && muteC.length()==0) { pullFromServer(); return; }
            // With non-empty local lists but no server state yet, it both starts a pull and pushes
            // the local lists.
            if(!srvLoaded) pullFromServer();
            String room=HomeData.myRid();
            // The push is keyed by the user's own room id; without one, nothing is posted.
            if(room.length()==0) return;
            org.json.JSONObject body=new org.json.JSONObject();
            body.put("id",room).put("adm",adminC).put("ban",banC).put("mute",muteC);
            body.put("lk", com.lannodor.app.SeatCtl.lockedList());
            body.put("cp", com.lannodor.app.RoomPerm.myCp());
            body.put("mp", com.lannodor.app.RoomPerm.myMp());
            body.put("ps", com.lannodor.app.SeatCtl.partnerSeatOn()?1:0);
            Api.post("/api/rooms/st", body, 2, new Quiet());
        }catch(Exception ignored){}
    }

    private static void page(String s) {}

    /** Re-sends a seat-lock list (LCK) or a ban/mute flag (BAN/MUT) for a person to the room. */
    static final class Resend implements Runnable {
        final String k, pk; Resend(String k, String pk){ this.k=k; this.pk=pk; }
        @Override
        public void run(){
            // LCK ignores pk and carries the locked-seat list, adding the admin key only for
            // non-owners. BAN and MUT send 1 or 0 from RoomSig's state at the moment run()
            // executes.
            String m = k.equals("LCK")
                ? "#@LCK|" + com.lannodor.app.SeatCtl.lockedList() + (RoomSend.own() ? "" : "|" + RoomSig.myAdmKey())
                : "#@" + k + "|" + pk + "|" + ((k.equals("BAN")?RoomSig.isBanned(pk):RoomSig.isMuted(pk))?1:0) + "|" + RoomSig.myAdmKey();
            RoomSend.send(m, 4, 0, false); }
    }
    static final class Quiet implements Api.Callback { @Override public void done(Api.Result r){} }
}
