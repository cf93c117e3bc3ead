/*
 * Routes every room-open request into one entry path: go turns a page action and its model into an
 * open descriptor (host flag, mic-id, name, emoji), and ref does the same for a bare id or code,
 * deferring it until the user is logged in and named. enter then checks, in order, for an
 * already-open room, a missing name, a kick timer and a room lock, and open starts the room and
 * schedules the delayed entry effect and, for hosts, the settings restore. The act reference set
 * by init is shared state that each entry point checks first. While a room is open, tap consumes
 * rail and sheet actions, and the exit and people flags record which native sheet is showing.
 */
package com.lannodor.app;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Room entry & lifecycle. */
final class RoomOpen {
    static final boolean ENABLED = true;

    /**
     * Each flag is set only by its open method and cleared by its close method or by
     * closedByOther; PeopleTick also clears peopleOpen when the room has closed.
     */
    private static volatile boolean exitOpen = false;
    private static volatile boolean peopleOpen = false;
    /**
     * Set while Entry is deferring behind the loading screen, so the first pass after loading ends
     * waits an extra 450ms; open resets it for each room.
     */
    private static boolean entryHeld;
    /**
     * Stays null until init, so on() is false and go, ref and pending return without doing
     * anything.
     */
    private static MainActivity act = null;

    private RoomOpen() {}

    static void init(MainActivity mainActivity) {
        act = mainActivity;
    }

    static boolean on() {
        return act != null;
    }

    /**
     * The message is dropped when no activity is registered.
     */
    private static void toast(String text) {
        MainActivity mainActivity = act;

        if (mainActivity != null) {
            mainActivity.natToast(text);
        }
    }

    // page action -> native open
    static void go(String action, String modelJson) {
        if (act == null) return;
        JSONObject open = new JSONObject();

        try {
            // The "mine" action ignores modelJson and always opens the user's own room as host,
            // with an empty room key; a blank room name falls back to myName.
            if (action.equals("mine")) {
                String mine = RoomMeta.name();

                if (mine.trim().length() == 0) mine = RoomMeta.myName();
                open.put("host", true).put("room", "").put("n", mine).put("e", PeopleCtl.myEmoji);
            } else {
                // A null model is parsed as an empty object, so every field below falls back to
                // its default.
                JSONObject model = new JSONObject(modelJson == null ? "{}" : modelJson);
                // main is accepted as boolean true or as the integer 1.
                boolean main = model.optBoolean("main", false) || model.optInt("main", 0) == 1;
                // The mic-id is "room", falling back to "id"; for example {"id":"42"} gives "42",
                // and a main room always gives "".
                String level = main ? "" : model.optString("room", model.optString("id", ""));
                if (level.length() == 0 && !main) {
                    level = model.optString("id", "");
                }
                String id = model.optString("id", model.optString("rid", ""));
                String personId = model.optString("uid", "");
                // The user's rid, own code, session id and wallet id are compared with the model's
                // room, id and uid; any non-empty match, or a main model, makes this the user's
                // own room, opened as host instead of joined.
                String my = HomeData.myRid();
                String owned = CtxCtl.ownCode(my);
                String session = Api.sid();
                String wallet = GiftCtl.WalletName.id();
                // room 101 is never treated as our own
                boolean own =
                    !"101".equals(level) && !"101".equals(id)
                        && (main
                            || (my.length() > 0 && (my.equals(level) || my.equals(id) || my.equals(personId)))
                            || (owned.length() > 0 && (owned.equals(level) || owned.equals(id)))
                            || (session.length() > 0 && (session.equals(level) || session.equals(id) || session.equals(personId)))
                            || (wallet.length() > 0 && (wallet.equals(level) || wallet.equals(id) || wallet.equals(personId))));

                // Own rooms get the same host descriptor as "mine", so keyOf returns "mine" and an
                // own room that is already open is resumed rather than re-entered.
                if (own) {
                    String mine = RoomMeta.name();

                    if (mine.trim().length() == 0) mine = RoomMeta.myName();
                    open.put("host", true).put("room", "").put("n", mine).put("e", PeopleCtl.myEmoji);
                } else {
                    // Guest descriptor: hid is empty for a main room, and ph and rph default to 1
                    // and 0.
                    open.put("host", false).put("room", level)
                        .put("n", model.optString("name", "")).put("hid", main ? "" : model.optString("id", model.optString("room", "")))
                        .put("uid", model.optString("uid", ""))
                        .put("ph", model.optInt("ph", 1)).put("rph", model.optInt("rph", 0)).put("e", model.optString("emoji", "\ud83d\ude42"));
                    // hint and locked are sent only when the page model carries a locked field,
                    // and they are then handed to the lock check.
                    if (model.has("locked")) {
                        open.put("hint", true).put("locked", model.optBoolean("locked", false));
                    }
                    // Only joined rooms go into the recent list, never the user's own.
                    HomeData.addRecent(model.toString());
                }
            }
        } catch (Exception e) {
            // Any JSON failure abandons the open without entering.
            return;
        }

        enter(open);
    }

    // identity for has-this-room checks: the mic-id, else the room name
    static String keyOf(JSONObject open) {
        // For example a host descriptor gives "mine", room "u-…" gives that mic-id, and room ""
        // with n "Room 7" gives "Room 7".
        boolean host = open.optBoolean("host", false);
        String micId = open.optString("room", "");

        if (host) return "mine";
        if (micId.length() > 0) return micId;
        return open.optString("n", "");
    }

    static void enter(JSONObject open) {
        String key = keyOf(open);

        // A matching key resumes the open room and stops; a different key exits it first, so only
        // one room is ever open.
        if (RoomState.open()) {
            if (!key.equals(RoomState.key())) {
                RoomState.exit();
            } else {
                RoomState.resume(); // re-entering
                return;
            }
        }

        // A logged-in user without a loaded profile has it fetched, and entry is retried through
        // EnterAfterProf and EnterRetry; anyone else is sent to the profile editor.
        if (!RoomGate.nameOk()) {
            if (Account.loggedIn() && Account.profile() == null) {
                Account.refreshProfile(new EnterAfterProf(open));
            } else {
                toast("Please set your name first");

                if (act.shell != null)
                    act.shell.openProfEdit();
            }
            return;
        }

        boolean host = open.optBoolean("host", false);
        // Hosts and official or V users get 0 and are never blocked; for a guest with 3 minutes
        // left the toast names 3 min and entry stops.
        long kickMinutes = (!host && !NSupport101Bar.isOfficialOrV()) ? RoomGate.kickMin(key) : 0L;

        if (kickMinutes > 0) {
            toast("You were removed from this room. Try again in " + kickMinutes + " min");
            return;
        }

        String micId = open.optString("room", "");
        // prepare runs before the lock check and runs again in Locked.done with the same
        // descriptor before open.
        RoomState.prepare(open);

        // official/V users skip the lock check
        if (!host && !NSupport101Bar.isOfficialOrV() && micId.matches("^u-[0-9a-f]{16}$")) {
            // Only mic-ids of "u-" plus 16 lowercase hex digits reach this check; Locked is
            // registered for the returned generation, and the room opens only from Locked.done.
            int gen = JAct.listen(new Locked(open));
            JAct.H.post(new JAct.Lock(gen, micId, open.optBoolean("hint", false), open.optBoolean("locked", false)));
            return;
        }

        open();
    }

    private static void open() {
        StoreCtl.loadIfOld();

        RoomState.fromPage("open");

        // play the entry effect a moment after the room opens
        entryWait = 0;
        // Resetting entryWait and entryHeld gives each opened room a fresh loading-wait budget in
        // Entry.
        entryHeld = false;
        // The entry effect first runs 1s after open, and later settings restores run 3s after.
        if (act != null)
            JAct.H.postDelayed(new Entry(), 1000L);

        // host: restore saved room settings from the server a bit later
        if (VoiceCtl.host())
            JAct.H.postDelayed(new StSync(), 3000L);
    }

    // open a room by id or code; kept as pending until logged in and named
    static void ref(String raw) {
        if (act == null)
            return;

        if (raw == null || raw.trim().length() == 0)
            return;

        // The trimmed id is what gets stored, compared and opened.
        String id = raw.trim();
        SharedPreferences sp = act.getSharedPreferences("lannodor_room", 0);

        if (!Account.loggedIn() || !RoomGate.nameOk()) {
            // Only the latest deferred id is kept, because a new one overwrites the pending key;
            // pending() replays it.
            sp.edit().putString("pending", id).apply();
            return;
        }

        // Cleared before handling, so a replayed reference runs once.
        sp.edit().remove("pending").apply();

        // own code or own room opens own room
        if (id.equals(HomeData.myRid()) || id.equals(CtxCtl.ownCode(HomeData.myRid()))) {
            // Both the rid and its own code open the user's own room through the "mine" action.
            go("mine", null);
            return;
        }

        // the room already open is resumed, not re-joined
        if (RoomState.open() && id.equals(RoomState.key())) {
            // A room that is open but not kept is left alone, and nothing else happens.
            if (RoomState.kept()) RoomState.resume();
            return;
        }

        try {
            JSONObject found = HomeData.findLive(id);
            // A live entry is copied through its JSON text so that the put calls never change
            // HomeData's object; an unknown id gets a minimal model named "Room <id>".
            JSONObject model = found != null ? new JSONObject(found.toString())
                : new JSONObject().put("id", id).put("room", id).put("name", "Room " + id).put("emoji", "\ud83d\ude42").put("ph", 1);

            // This guarantees a mic-id, so go keys the room by the id that was passed in.
            if (model.optString("room", "").length() == 0)
                model.put("room", id);

            go("join", model.toString());
        } catch (Exception e) {}
    }

    // replay a room reference deferred until login and name
    static void pending() {
        if (act == null)
            return;

        SharedPreferences sp = act.getSharedPreferences("lannodor_room", 0);
        String id = sp.getString("pending", "");

        // Replays only once both gates that ref applies now pass; otherwise the id stays stored.
        if (id.length() > 0 && Account.loggedIn() && RoomGate.nameOk())
            ref(id);
    }

    // consume room/exit rail actions; true if handled
    static boolean tap(String e) {
        if (!on() || !RoomState.open())
            return false;

        // With the exit sheet showing, close, keep and exit all close it, but only "sheet:close"
        // is reported as handled; "rx:keep" and "rx:exit" return false so other handlers also see
        // them.
        if (exitOpen && (e.equals("sheet:close") || e.equals("rx:keep") || e.equals("rx:exit"))) {
            closeExit();
            return e.equals("sheet:close");
        }
        if (peopleOpen && e.equals("sheet:close")) { closePeople(); return true; }

        if (e.equals("exit")) { openExit(); return true; }

        if (e.equals("share")) {
            act.shareImageText("Join my voice room on Lannodor & get 25,00,000 coins! " + MbCtl.shareText(), "invite_share.png");
            MbCtl.shareOne();
            return true;
        }
        if (e.equals("bar:gift")) { GiftCtl.open(); return true; }
        if (e.equals("bar:mail")) {
            act.runOnUiThread(new UiTask(act, 76, ""));
            return true;
        }

        if (e.equals("people")) { openPeople(); return true; }
        if (e.startsWith("pp:row:")) {
            // member row -> seat card (close people sheet first)
            String radId = e.substring(7);
            closePeople();
            if (!SeatCardCtl.openById(radId)) act.natToast("This person left the room");
            return true;
        }
        if (e.equals("pp:close")) { closePeople(); return true; }

        return false;
    }

    // show the Exit room sheet
    static void openExit() {
        // Without a sheet host the flag stays false, so tap won't treat later sheet actions as
        // exit actions.
        if (act.roomSheets == null)
            return;
        exitOpen = true;
        act.roomSheets.apply("{\"kind\":\"exit\",\"j\":1}");
    }
    static void closeExit() {
        // The flag is cleared even when there is no sheet host to update.
        exitOpen = false;
        if (act.roomSheets != null)
            act.roomSheets.apply("{\"kind\":\"\"}");
    }
    static boolean exitOpen() {
        return exitOpen;
    }

    static void openPeople() {
        peopleOpen = true;
        people();
        // Starts the PeopleTick refresh chain; it ends at the first tick after peopleOpen turns
        // false.
        JAct.H.postDelayed(new PeopleTick(), 1500L);
    }
    static void closePeople() {
        peopleOpen = false;
        if (act.roomSheets != null)
            act.roomSheets.apply("{\"kind\":\"\"}");
    }
    static boolean peopleOpen() {
        return peopleOpen;
    }

    // another sheet took over: mark ours closed (also stops the people poll)
    static void closedByOther() {
        // The other sheet's content is left as it is; only the flags change, so tap and PeopleTick
        // stop acting on our sheets.
        exitOpen = false;
        peopleOpen = false;
    }

    // push the "people" model to the sheet
    static void people() {
        if (act == null || act.roomSheets == null)
            return;

        try {
            JSONObject model = peopleModel();
            // peopleModel returns null on any failure, and then nothing is pushed.
            if (model != null)
                act.roomSheets.apply(model.toString());
        } catch (Exception e) {}
    }

    // the "people" sheet JSON: counts, own mic state and the me card
    static JSONObject peopleModel() {
        try {
            boolean host = VoiceCtl.host();
            JSONArray seats = SeatsData.snapshot();
            // cnt is the seat snapshot length with a floor of 1: a null or empty snapshot gives 1
            // and 4 seats give 4.
            int onMic = seats == null ? 1 : Math.max(1, seats.length());
            JSONObject meSnap = OnbCtl.meSnap();
            JSONArray users = new JSONArray().put("@me");
            JSONArray rows = new JSONArray();

            // Hosts get own 1, an empty hr and vw 0, while guests get the current room in hr and
            // vw 1; the member list holds only "@me", with rows empty.
            return new JSONObject().put("kind", "people").put("nat", 1).put("j", 1)
                .put("title", "Room Member").put("rid", HomeData.myRid()).put("own", host ? 1 : 0).put("hr", host ? "" : VoiceCtl.room())
                .put("cnt", onMic)
                .put("ms", SeatCtl.mySeat()).put("mt", SeatCtl.myTalk() ? 1 : 0).put("vw", host ? 0 : 1)
                .put("b", Api.base())
                .put("rows", rows).put("more", "")
                .put("me", new JSONObject().put("id", meSnap != null ? meSnap.optString("id", "") : "")
                    .put("nm", PeopleCtl.myName).put("e", PeopleCtl.myEmoji).put("u", users));
        } catch (Exception e) {
            // Any failure gives null, which people() skips.
            return null;
        }
    }

    // fetch-then-sync backend-persisted perms
    static final class StSync implements Runnable { public void run() {
        // Without an own code there is nothing to fetch, so local settings go straight to the
        // server.
        String ownRid = CtxCtl.ownCode(HomeData.myRid());

        if (ownRid.length() == 0) {
            ModCtl.syncServer();
            return;
        }
        Api.get("/api/rooms/st?room=" + Api.enc(ownRid), 2, new StBack());
    } }

    // restore saved perms, partner flag and seat locks; otherwise sync to the server
    static final class StBack implements Api.Callback {
        public void done(Api.Result r) {
            try {
                // RoomPerm.restore itself keeps perms that were already set locally.
                if (r != null && r.ok && r.json != null)
                    RoomPerm.restore(r.json);
                if (r != null && r.ok && r.json != null && r.json.optInt("ps", 0) == 1) {
                    SeatCtl.setPartnerFromServer(true);
                }
                String locks = r != null && r.ok && r.json != null ? r.json.optString("lk", "") : "";
                // Server seat locks are applied only when no lock is set locally, and the return
                // then skips syncServer; every other outcome, including failure or an exception,
                // ends in syncServer.
                if (locks.length() > 0 && SeatCtl.lockedList().length() == 0) {
                    SeatCtl.signalLocks(locks);
                    SeatCtl.castLocks();
                    return;
                }
            } catch (Exception e) {}
            ModCtl.syncServer();
        }
    }

    // refresh the people sheet every 1.5s while it is open
    static final class PeopleTick implements Runnable { public void run() {
        // Stops the chain and clears the flag once the sheet is closed or the room is gone.
        if (!peopleOpen || !RoomState.open()) {
            peopleOpen = false;
            return;
        }
        people();
        JAct.H.postDelayed(this, 1500L);
    } }

    // password set -> open() / nothing
    static final class Locked implements JAct.Back {
        final JSONObject o;
        Locked(JSONObject open) { o = open; }

        public void done(boolean ok, JSONObject model) {
            // A refused or failed lock check leaves the room unopened.
            if (!ok)
                return;

            // A non-empty pw from the lock result is handed to VoiceCtl before the room opens.
            if (model != null && model.optString("pw", "").length() > 0)
                VoiceCtl.password(model.optString("pw", ""));

            RoomState.prepare(o);
            open();
        }
    }

    /**
     * entryAt and entryRoom throttle the entry effect: same room within 20s plays nothing.
     */
    private static long entryAt = 0L;
    private static String entryRoom = "";
    /**
     * Counts 300ms deferrals behind the loading screen, capped at 60.
     */
    private static int entryWait = 0;

    // send the entry signal once the room is known, retrying every 500ms
    static final class EntrySend implements Runnable {
        final String s;
        int tries;

        EntrySend(String signal, int attempts) { s = signal; tries = attempts; }

        public void run() {
            // A room closed while waiting drops the signal.
            if (!RoomState.open()) return;

            // With 40 tries at 500ms the signal waits up to about 20s for a room id, then is
            // dropped.
            if (RoomSend.room().length() == 0) {
                if (tries > 0) {
                    --tries;
                    JAct.H.postDelayed(this, 500L);
                }
                return;
            }

            RoomSend.send(s, 5, 0, false);
        }
    }

    // play the equipped entry effect (rocket or asset) once per room per 20s, then broadcast it
    static final class Entry implements Runnable { public void run() {
        try {
            if (!RoomState.open()) return;
            // Waits at most 60 × 300ms = 18s behind the loading screen, then plays anyway.
            if (RoomLoading.shown() && entryWait < 60) {
                ++entryWait;
                entryHeld = true;
                JAct.H.postDelayed(this, 300L);
                return;
            }
            if (entryHeld) {
                // loading just finished; wait a little longer before playing
                entryHeld = false;
                JAct.H.postDelayed(this, 450L);
                return;
            }
            final String sig;
            String room = RoomSend.room();
            long now = System.currentTimeMillis();
            // The window is stamped before the equipped item is checked, so a room entered with no
            // entry item still starts the 20s window.
            if (now - entryAt < 20000L && room.equals(entryRoom)) return;
            entryAt = now;
            entryRoom = room;

            JSONObject eq = StoreCtl.equipped("entry");
            if (eq == null) return;
            String item = eq.optString("id", "");
            if (item.length() == 0) return;

            // rocket entries fly locally instead of playing an asset
            int rocketLv = NRocketFly.entryLv(item);
            // Rocket entries fly natively only when effects are enabled and the rocket view
            // exists.
            if (rocketLv > 0 && act != null && act.rocketFly != null && FxCtl.entry()) {
                act.rocketFly.playEntry(rocketLv, PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : RoomMeta.myName());
            }

            // Rocket entries carry an empty url, so no asset plays and the signal's url field is
            // empty.
            String url = rocketLv > 0 ? "" : eq.optString("img", "");
            JSONObject k = eq.optJSONObject("key");
            if (url.length() > 0 && act != null && FxCtl.entry()) {
                String abs0 = FrameKit.abs(url);
                // The effect id is the current millisecond time modulo 100000, which is always 0
                // to 99999.
                int fxId = (int) (System.currentTimeMillis() % 100000L);
                String fxl = abs0.toLowerCase(java.util.Locale.US);
                // .svga assets go to the SVGA player for 9000, still-image extensions play
                // nothing, and anything else is treated as video for 10000 with the key JSON.
                boolean svga0 = fxl.matches(".*\\.svga(\\?|#|$).*");
                boolean webp0 = fxl.matches(".*\\.(png|jpg|jpeg|webp|gif)(\\?|#|$).*");
                if (svga0) act.giftSvgaPlay(abs0, fxId, 9000);
                else if (!webp0) act.entryVideoPlayKey(abs0, fxId, 10000, k == null ? "{}" : k.toString());
            }

            // Fields are '|'-separated, so '|' in the name, url and key is replaced with a space
            // to keep the field count fixed; the item id is not replaced.
            sig = "#@ENT|" + item + "|" + (PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : RoomMeta.myName()).replace('|', ' ') + "|" + url.replace('|', ' ')
                + "|" + (k == null ? "{}" : k.toString()).replace('|', ' ');
            // show our own entry locally, then broadcast it
            RoomLook.mine(sig);
            // Sends at once if the room id is known, else retries up to 40 times.
            new EntrySend(sig, 40).run();
        } catch (Exception e) {}
    } }

    // account returned unnamed: try again or re-open the editor
    static final class EnterRetry implements Runnable {
        final JSONObject o;
        final boolean ok;
        EnterRetry(JSONObject open, boolean fetched) { o = open; ok = fetched; }

        public void run() {
            // Refilling the shell first lets nameOk see the profile that was just fetched.
            if (act != null && act.shell != null) act.shell.refill();
            // Named now: enter again; fetched but unnamed: open the editor; fetch failed: tell the
            // user to retry.
            if (RoomGate.nameOk()) {
                enter(o);
            } else if (ok) {
                toast("Please set your name first");
                if (act != null && act.shell != null)
                    act.shell.openProfEdit();
            } else {
                toast("Could not load profile. Try again.");
            }
        }
    }

    // logged-in but no profile: fetch it, then gate again
    static final class EnterAfterProf implements Account.Done {
        final JSONObject o;
        EnterAfterProf(JSONObject open) { o = open; }
        public void done(Account.Result r) {
            // Posted to the handler so the retry runs there rather than in the account callback.
            JAct.H.post(new EnterRetry(o, r != null && r.ok));
        }
    }
}
