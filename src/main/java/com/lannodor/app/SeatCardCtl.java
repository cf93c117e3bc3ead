/*
 * Builds and drives a person card for a room seat or audience member, rendered as a sheet through
 * the activity's roomSheets. Each open call (openSeat, openById, openPerson, openWho) resolves a
 * JSON row and hands it to show(). show() stores it in static state, renders once via push(), and
 * starts an async profile lookup whose Found callback stores the result and renders again. model()
 * rebuilds the sheet JSON from target, self, seatNo, publicId and userInfo on every push, reading
 * room, moderation and wallet state fresh each time. tap() routes the card's action keys, handling
 * some itself and leaving the rest to the caller; init() must run first.
 */
package com.lannodor.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Seat mini-card, shown as a native sheet.
 *
 *  The card is a {kind:"seat"} sheet model handed to roomSheets.apply, like
 *  every other room sheet. The viewer's own card offers Profile / Leave the
 *  seat / Gift; a peer's card adds Chat / Mention, Follow and, for those
 *  allowed to moderate, the action row (Lock / Mute / Kick / Ban Chat /
 *  Remove / Admin / Block).
 *
 *  The person's profile is looked up asynchronously (SeatCard.find) and
 *  merged into the model when it arrives. Seat host flags may arrive as
 *  booleans, numbers or strings; truthy() accepts all of them. */
final class SeatCardCtl {
    private SeatCardCtl() {}

    /**
     * Set once by init; every open path returns false and push/close skip while it is null.
     */
    private static MainActivity act;

    /** The seat/person the card is about. */
    private static JSONObject target;
    /** True when this person is the viewer themselves (own card). */
    private static boolean self = false;
    /**
     * Set by show() clamped to 0 or more, so negative host seat values become 0; it drives the
     * seat badge, the Lock and Remove actions and Leave.
     */
    private static int seatNo   = 0;     // seat number, 0 = host / no seat

    /** The public account id of the viewed person: the viewer's own sid on
     *  the own card, otherwise filled in by the profile lookup. */
    private static String publicId = "";

    /** Async peer profile + a token so a stale lookup can't overwrite a
     *  newer card. */
    private static JSONObject userInfo = null;
    /**
     * Incremented by every show, close and closedByOther, so a Found callback holding an older
     * value is ignored.
     */
    private static int token = 0;
    /**
     * Gates push, tap and the delayed refreshes; only close and closedByOther clear it.
     */
    private static volatile boolean open = false;

    static void init(MainActivity a) { act = a; }
    static boolean isOpen() { return open; }

    /** Another module took the sheet: drop our view state without touching
     *  the current sheet. */
    static void closedByOther() { open = false; token++; }

    /** JS-like truthiness over a JSON value: null, false, numeric 0, "",
     *  "0" and "false" are false, everything else is true. */
    static boolean truthy(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String t = String.valueOf(v);
        // The string checks are case-sensitive, so "False" or " 0" count as true, while the number
        // 0.0 is false.
        return t.length() > 0 && !"0".equals(t) && !"false".equals(t);
    }

    // -- targeting --------------------------------------------------------

    /** Open for the current occupant of a seat (seat number, or <= 0 = host). */
    static boolean openSeat(int seat) {
        if (act == null) return false;
        JSONArray seats = SeatsData.snapshot();
        String youId = SeatsData.youId();
        JSONObject found = null;
        boolean mine = false;
        // The own seat is recognised without scanning: a positive seat equal to SeatCtl.mySeat(),
        // or the host slot (seat <= 0) when RoomSend.own() is true; found then stays null and
        // show() builds the own card itself.
        if (seat > 0 && seat == SeatCtl.mySeat()) mine = true;
        else if (seat <= 0 && RoomSend.own()) mine = true;
        int i = 0;
        // the viewer's own seat needs no lookup in the seats list
        if (!mine && seats != null) while (i < seats.length()) {
            JSONObject s = seats.optJSONObject(i++);
            if (s == null) continue;
            // For seat <= 0 the first row with a truthy host flag is taken, otherwise the first
            // row with that seat number; a match is also the own card when its id equals the
            // viewer's non-empty id.
            boolean match = seat <= 0 ? truthy(s.opt("host")) : s.optInt("seat", 0) == seat;
            if (match) { found = s; mine = youId.length() > 0 && youId.equals(s.optString("id", "")); break; }
        }
        // Returns false only when nobody sits there and it isn't the viewer's seat; on the own
        // path show() replaces whatever row was found.
        if (!mine && found == null) return false;
        return show(found, mine, seat);
    }

    /** Open for a specific occupant id, searching the seats then the audience. */
    static boolean openById(String id) {
        if (id == null || id.length() == 0) return false;
        // Seats are searched before the audience, so a person in both lists opens with their seat
        // row and its seat number.
        for (JSONArray arr : new JSONArray[]{ SeatsData.snapshot(), PeopleData.audience() }) {
            int i = 0;
            while (arr != null && i < arr.length()) {
                JSONObject s = arr.optJSONObject(i++);
                if (s != null && id.equals(s.optString("id", ""))) return openWho(s);
            }
        }
        return false;
    }

    /** Open for a person given by display name and ids. Resolves against the
     *  seats and audience rows; falls back to a card built from the given ids. */
    static boolean openPerson(String id, String pid, String did) {
        try {
            // The viewer is recognised when either did or pid equals Api.sid(), and the id
            // argument is used only as the display name; a null pid or did throws, which the catch
            // turns into false.
            if ((did.length() > 0 && did.equals(Api.sid())) || (pid.length() > 0 && pid.equals(Api.sid()))) {
                return openWho(new JSONObject().put("id", SeatsData.youId()).put("name", id));
            }
            for (JSONArray arr : new JSONArray[]{ SeatsData.snapshot(), PeopleData.audience() }) {
                int i = 0;
                while (arr != null && i < arr.length()) {
                    JSONObject s = arr.optJSONObject(i++);
                    if (s == null) continue;
                    // Every row key is compared against both pid and did, so any one identifier
                    // matching either input selects the row; empty row values are skipped.
                    for (String k : new String[]{ "pid", "did", "uid", "userid", "id" }) {
                        String v = s.optString(k, "");
                        if (v.length() > 0 && (v.equals(pid) || v.equals(did))) return openWho(s);
                    }
                }
            }
            // With no matching row a ghost row is built from the inputs; it has no "id", so
            // openWho treats it as a peer with seat 0.
            JSONObject ghost = new JSONObject().put("name", id).put("pid", pid).put("did", did);
            // a numeric id (5+ digits) goes in "userid", anything else in "uid"
            if (pid.matches("^\\d{5,}$")) ghost.put("userid", pid); else if (pid.length() > 0) ghost.put("uid", pid);
            return openWho(ghost);
        } catch (Exception e) { return false; }
    }

    /** Open for a seat/audience row: the own card when the row is the viewer,
     *  else the row's card; host rows use seat 0. */
    static boolean openWho(JSONObject who) {
        if (act == null || who == null) return false;
        String youId = SeatsData.youId();
        boolean mine = youId.length() > 0 && youId.equals(who.optString("id", ""));
        // Seat number: 0 for host rows, the viewer's current seat on the own card, else the row's
        // seat (0 when absent); the own card passes null so show() builds its own row.
        return show(mine ? null : who, mine, truthy(who.opt("host")) ? 0 : mine ? SeatCtl.mySeat() : who.optInt("seat", 0));
    }

    private static boolean show(JSONObject tgt, boolean mine, int no) {
        String youId = SeatsData.youId();
        if (mine) {
            try {
                // The own card is always rebuilt from PeopleCtl and the viewer's id; its host flag
                // is true only for the host slot of the viewer's own room, which pk() and the
                // Owner badge rely on.
                tgt = new JSONObject().put("name", PeopleCtl.myName).put("emoji", PeopleCtl.myEmoji)
                    .put("id", youId).put("host", RoomSend.own() && no <= 0);
            } catch (Exception e) { return false; }
        }
        // userInfo is cleared before the first push so the initial render never shows the previous
        // person's profile.
        target = tgt; self = mine; seatNo = Math.max(0, no); userInfo = null;
        // the viewer's own card carries their own public id right away
        publicId = mine ? Api.sid() : "";
        // The token is captured after incrementing so only this lookup's Found can apply; push()
        // renders the row-only card before the lookup starts.
        open = true; int tk = ++token;
        push();
        // look the person up by every identifier the card knows
        try {
            JSONArray cands = new JSONArray();
            // Candidates are the viewer's sid on the own card, otherwise uid, pid, did, id and
            // userid in that order; empty values are dropped but duplicates are kept.
            String[] ids = mine ? new String[]{ Api.sid() }
                : new String[]{ tgt.optString("uid", ""), tgt.optString("pid", ""),
                                tgt.optString("did", ""), tgt.optString("id", ""), tgt.optString("userid", "") };
            for (String c : ids)
                if (c.length() > 0) cands.put(c);
            // mid is empty on the own card; the name is sent under both "nm" and "name".
            JSONObject lookup = new JSONObject()
                .put("self", mine).put("mid", mine ? "" : mid(tgt))
                .put("nm", tgt.optString("name", "")).put("name", tgt.optString("name", ""))
                .put("cands", cands);
            // An error while building the request is swallowed, leaving the card open with row
            // data only, and show still returns true.
            SeatCard.find(JAct.listen(new Found(tk)), lookup);
        } catch (Exception ig) {}
        return true;
    }

    /**
     * Applies one lookup reply only when its token is current, the card is open and the reply has
     * a "user" object; the ok flag isn't consulted. A non-empty "pub" replaces publicId, which
     * then feeds the profile link, the second photo URL and the official tag.
     */
    static final class Found implements JAct.Back {
        final int tk;
        Found(int tk) { this.tk = tk; }
        @Override
        public void done(boolean ok, JSONObject u) {
            if (tk != token || !open || u == null) return;
            JSONObject user = u.optJSONObject("user");
            if (user == null) return;
            userInfo = user;
            if (u.optString("pub", "").length() > 0) publicId = u.optString("pub", "");
            push();
        }
    }

    /** The numeric user id of a row: "userid", else "uid" when it is numeric
     *  (5+ digits), else "". */
    static String mid(JSONObject s) {
        if (s == null) return "";
        // userid wins whatever its content; only uid must be 5+ digits, so uid "12345" gives
        // "12345" and uid "1234" gives "".
        if (s.optString("userid", "").length() > 0) return s.optString("userid", "");
        String uid = s.optString("uid", "");
        return uid.matches("^\\d{5,}$") ? uid : "";
    }

    /** The key of the viewed person used for the moderation lists: the own
     *  account id on the own card (and for the host seat in the viewer's own
     *  room), otherwise the resolved numeric uid or the row's numeric id,
     *  falling back to the row's "id". */
    static String pk(JSONObject t) {
        // Reads the static self flag rather than the row, so it is only meaningful for the card
        // show() last set up.
        if (self) {
            JSONObject me = OnbCtl.meSnap();
            String mine = me != null ? me.optString("id", "") : "";
            return mine.length() > 0 ? mine : t.optString("id", "");
        }
        // A host-flagged row in the viewer's own room maps to the viewer's account id, or "" when
        // there is no account snapshot.
        if (truthy(t.opt("host")) && RoomSend.own()) {
            JSONObject me = OnbCtl.meSnap();
            return me != null ? me.optString("id", "") : "";
        }
        // The looked-up uid is preferred only when numeric; e.g. a profile uid "abc" with row
        // userid "98765" gives "98765", and with neither the row's "id" is used.
        String uid = userInfo != null && userInfo.optString("uid", "").matches("^\\d{5,}$")
            ? userInfo.optString("uid", "") : mid(t);
        return uid.length() > 0 ? uid : t.optString("id", "");
    }

    // -- the seat/person model (kind:"seat") -------------------------------

    /** Compact count: "1.2K", "3M"; negatives show as 0. */
    static String fmt(long n) {
        // Examples: 1234 gives "1.2K", 1000000 gives "1M", 999 gives "999", and -5 gives "0".
        if (n >= 999950L) return trim(n / 1000000.0) + "M";
        if (n >= 1000L) return trim(n / 1000.0) + "K";
        return String.valueOf(Math.max(0L, n));
    }
    private static String trim(double v) {
        // Locale.US keeps a dot as the decimal separator on any device; the trailing ".0" is
        // dropped so 2000 reads "2K".
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * One action entry: k is the key later routed to tap(), i and ic carry either a glyph or a
     * short icon key, and t is the label; c is always empty here.
     */
    private static JSONObject act(String k, String i, String ic, String t) throws Exception {
        return new JSONObject().put("k", k).put("i", i).put("ic", ic).put("c", "").put("t", t);
    }

    /**
     * Rebuilds the whole sheet model on each call; JSON errors propagate and push() then skips
     * that render.
     */
    static JSONObject model() throws Exception {
        JSONObject t = target != null ? target : new JSONObject();
        String key = pk(t);
        boolean isOwner = truthy(t.opt("host"));
        JSONObject me = OnbCtl.meSnap();

        // The own card takes the first non-empty name from PeopleCtl, RoomMeta and the account
        // snapshot; a peer uses the looked-up name, else the row name, else "User".
        String name = PeopleCtl.myName.length() > 0 ? PeopleCtl.myName
            : RoomMeta.myName().length() > 0 ? RoomMeta.myName()
            : me != null ? me.optString("name", "") : "";
        if (!self && userInfo != null && userInfo.optString("name", "").length() > 0)
            name = userInfo.optString("name", "");
        else if (!self) name = t.optString("name", "User");

        // For a peer uid becomes the looked-up uid or mid(t) and may end up empty, which hides the
        // ID line and the per-uid photo.
        String uid = me != null ? me.optString("id", "") : "";
        if (uid.length() == 0) uid = GiftCtl.WalletName.id();
        if (!self && userInfo != null && userInfo.optString("uid", "").length() > 0)
            uid = userInfo.optString("uid", "");
        else if (!self) uid = mid(t);

        // photos: own -> "@me"; peer -> photo by uid, by public id, the row's
        // photos (up to 8 in total), then the profile's avatar URL
        JSONArray u = new JSONArray();
        if (self) u.put("@me");
        else {
            String base = Api.base();
            if (base.length() > 0 && uid != null && uid.length() > 0)
                u.put(base + "/api/profile/photo/" + Api.enc(uid) + ".jpg");
            if (base.length() > 0 && publicId != null && publicId.length() > 0 && !publicId.equals(uid))
                u.put(base + "/api/profile/photo/" + Api.enc(publicId) + ".jpg");
            JSONArray rowU = SeatsData.photos(t, base);
            // The cap of 8 applies while copying row photos; the profile avatar, when it starts
            // with "http", is appended after them.
            int pi = 0; while (rowU != null && pi < rowU.length() && u.length() < 8) u.put(rowU.opt(pi++));
            if (userInfo != null && userInfo.optString("av", "").startsWith("http")) u.put(userInfo.optString("av", ""));
        }
        String emoji = self ? PeopleCtl.myEmoji
            : userInfo != null && userInfo.optString("emoji", "").length() > 0 ? userInfo.optString("emoji", "")
            : t.optString("emoji", "🙂");

        // badges: Owner / Admin / Seller / Official tag / seat number / Muted
        JSONObject lists = ModCtl.lists();
        boolean mod   = RoomSig.isAdm(key);
        boolean own   = RoomSend.own();
        boolean adminOps = RoomSig.amAdmin();
        // Muted and banned state come from ModCtl's lists, keyed by the same pk() value used for
        // the admin check.
        boolean muted = lists.optJSONObject("mute") != null && lists.optJSONObject("mute").has(key);
        boolean ban   = lists.optJSONObject("ban") != null && lists.optJSONObject("ban").has(key);
        JSONArray badges = new JSONArray();
        // Owner takes precedence, so an admin who is also the owner gets only the Owner badge.
        boolean ownerBadge = isOwner || (self && RoomSend.own());
        if (ownerBadge) badges.put(new JSONObject().put("t", "Owner").put("c", ""));
        if (mod && !ownerBadge) badges.put(new JSONObject().put("t", "Admin").put("c", "ad"));
        if (SellerCtl.isSeller(uid)) badges.put(new JSONObject().put("t", "Seller").put("c", "sel"));
        OfficialCtl.maybeLoad();
        String ofTag = OfficialCtl.tagOf(uid, self ? Api.sid() : publicId);
        if (ofTag.length() > 0)
            badges.put(new JSONObject().put("t", "vofficial".equals(ofTag) ? "V Official" : "Official")
                .put("c", "vofficial".equals(ofTag) ? "voff" : "off"));
        if (seatNo > 0) badges.put(new JSONObject().put("t", "No." + seatNo).put("c", "s"));
        if (!self && muted) badges.put(new JSONObject().put("t", "Muted").put("c", "mu"));

        // A peer's level is the largest of LvKit's value and the profile's "lv" and "level";
        // anything below 1, including a missing profile, shows Lv.1.
        int lv = self ? GiftCtl.lvOf(WalletData.xp())
            : userInfo != null ? Math.max(LvKit.of(userInfo), Math.max(userInfo.optInt("lv", 0), userInfo.optInt("level", 0))) : 0;
        if (lv < 1) lv = 1;

        // followers: own -> the users count or the account snapshot; peer ->
        // the looked-up profile. -1 hides the chip.
        long fol = -1;
        if (self) {
            if (UsersData.count("followers") >= 0) fol = UsersData.count("followers");
            else if (me != null) fol = me.optLong("followers", -1);
        } else if (userInfo != null) {
            fol = userInfo.optLong("followers", -1);
        }

        JSONArray acts = new JSONArray();
        acts.put(act("st:profile", "", "p", "Profile"));
        if (!self) {
            acts.put(act("st:sc:chat", "💬", "", "Chat"));
            acts.put(act("st:sc:mention", "@", "", "Mention"));
        }
        // Leave appears only on the own card, never for the host, and only when the card's seat is
        // the viewer's current seat.
        if (self && !isOwner && SeatCtl.mySeat() > 0 && SeatCtl.mySeat() == seatNo)
            acts.put(act("st:leave", "", "l", "Leave the seat"));

        // the moderation row: never for the own card or an immune official;
        // the host is only moderated in official mode
        JSONArray ops = new JSONArray();
        boolean sc = NSupport101Bar.isSupportRoom() && NSupport101Bar.isOfficialOrV();
        String myOf = NSupport101Bar.myRole();
        // An "official" tag makes the person immune to everyone; "vofficial" is immune unless the
        // viewer's role is official, in which case ofMode opens the row even for the host.
        boolean immune = "official".equals(ofTag) || ("vofficial".equals(ofTag) && !"official".equals(myOf));
        boolean ofMode = "official".equals(myOf) && "vofficial".equals(ofTag);
        // Example: an admin viewing a non-host peer who isn't an admin gets the row; viewing
        // another admin they don't, unless they own the room or sc holds.
        if (!self && !immune && ((!isOwner && (own || (adminOps && !mod) || sc)) || ofMode)) {
            boolean sLock = seatNo > 0 && SeatCtl.locked(seatNo);
            // Lock and Remove need a seat, Make/Remove Admin is owner-only, and Block needs
            // ownership or the support-room official flag.
            if (seatNo > 0)
                ops.put(act("st:sc:lock", "", sLock ? "unlock" : "lock", sLock ? "Unlock" : "Lock"));
            ops.put(act("st:sc:mute", "", muted ? "mic" : "micoff", muted ? "Unmute Mic" : "Mute Mic"));
            ops.put(act("st:sc:kick", "", "kick", "Kick"));
            ops.put(act("st:sc:ban", "", "ban", ban ? "Unban Chat" : "Ban Chat"));
            if (seatNo > 0) ops.put(act("st:sc:seatoff", "", "seatoff", "Remove"));
            if (own) ops.put(act("st:sc:admin", "", "admin", mod ? "Remove Admin" : "Make Admin"));
            if (own || sc) ops.put(act("st:sc:block", "", "block", "Block"));
        }

        // Starts empty and is replaced by the profile's medals when present.
        JSONArray md = new JSONArray();
        JSONArray frames = new JSONArray();
        // A failing frame lookup falls back to no frames instead of failing the whole model.
        try {
            if (self) frames = FrameKit.mine();
            else if (t.optString("fr", "").length() > 0) {
                JSONObject f = FrameKit.find(t.optString("fr", ""));
                if (f != null) frames = FrameKit.urls(f);
            }
        } catch (Exception ig) {
            frames = new JSONArray();
        }

        JSONObject who = new JSONObject()
            .put("pk", key).put("nm", name).put("self", self).put("host", isOwner)
            .put("by", userInfo != null ? userInfo.optString("by", "") : "")
            .put("u", userInfo != null ? userInfo : JSONObject.NULL);
        JSONObject out = new JSONObject()
            .put("kind", "seat").put("j", 1).put("who", who)
            .put("u", u).put("e", emoji).put("fr", frames != null ? frames : new JSONArray())
            .put("n", name).put("bd", badges)
            .put("id", uid.length() > 0 ? "ID:" + OfficialCtl.displayId(uid, self ? Api.sid() : publicId) : "")
            .put("fol", fol >= 0 ? fmt(fol) + " Followers" : "")
            .put("acts", acts).put("own", ops).put("md", md);
        out.put("lv", new JSONObject().put("t", "Lv." + lv));

        if (userInfo != null) {
            // bio: "bio", else "sign", else "about", trimmed
            String bio = userInfo.optString("bio", "").trim();
            if (bio.length() == 0) bio = userInfo.optString("sign", "").trim();
            if (bio.length() == 0) bio = userInfo.optString("about", "").trim();
            if (bio.length() > 0) out.put("bio", bio);
            // medals from the looked-up profile ("md" or "medals")
            JSONArray medals = userInfo.optJSONArray("md");
            if (medals == null) medals = userInfo.optJSONArray("medals");
            if (medals != null) out.put("md", medals);
        }
        // follow button state for a peer with a known "by" id
        if (!self) {
            String by = userInfo != null ? userInfo.optString("by", "") : "";
            // fb.on mirrors HomeData's current follow state for the "by" id, which st:follow
            // toggles.
            if (by.length() > 0) out.put("fb", new JSONObject().put("on", HomeData.iFollow(by)));
        }
        // the gift action
        out.put("gf", 1);
        // the gender/age/country row
        JSONObject ga = self ? me : userInfo;
        if (ga != null)
            out.put("ga", new JSONObject()
                .put("g", ga.optString("gender", "")).put("a", ga.optString("age", ""))
                .put("cc", ga.optString("country", "")));
        return out;
    }

    /** Render / refresh the sheet from current data while open. */
    static void push() {
        // Has no effect when closed or without a sheet host, so late callbacks after close render
        // nothing.
        if (!open || act == null || act.roomSheets == null) return;
        try {
            // The same JSON string goes to ModCtl.card and then to the sheet; any exception skips
            // both.
            String js = model().toString();
            ModCtl.card(js);
            act.roomSheets.apply(js);
        } catch (Exception ig) {}
    }

    /** Dismiss the card and clear the sheet. */
    static void close() {
        if (!open) return;
        // Bumping the token voids an in-flight lookup; the empty kind clears the sheet.
        open = false; token++;
        if (act != null && act.roomSheets != null) act.roomSheets.apply("{\"kind\":\"\"}");
    }

    // -- actions (tap routing; st:* / st:sc:*) ------------------------------

    /** Handles a tap on the card; returns false when the caller should still
     *  run its own handling of the action. */
    static boolean tap(String action) {
        // Returns false while closed so the caller handles the action itself.
        if (!open) return false;
        if (action.equals("sheet:close")) { close(); return true; }

        // Profile: own profile (self) or the person's public profile (peer)
        if (action.equals("st:profile")) {
            // Dismisses the card, then opens the own profile, the peer's public profile, or a
            // toast when no public id has been resolved yet; a missing shell still consumes the
            // tap.
            boolean openSelf = self;
            String pid = publicId;
            close();
            if (act.shell == null) return true;
            if (openSelf) act.shell.openFromWeb("profile", "");
            else if (pid.length() > 0) act.shell.openUserProfFromWeb(pid);
            else act.natToast("Profile not available");
            return true;
        }
        // Leave the seat: closes the card and lets the caller do the leaving
        if (action.equals("st:leave")) { close(); return false; }

        if (action.equals("st:sc:lock")) {
            if (seatNo > 0) SeatCtl.toggleLock(seatNo);
            // The card stays open and re-renders after 150 ms via Later so the lock label shows
            // the toggled state.
            JAct.H.postDelayed(new Later(), 150);
            return true;
        }
        if (action.equals("st:sc:seatoff")) {
            // The removal key comes from pk() and is read together with the name before close();
            // with an empty key nothing is sent and no toast appears.
            String uid = target == null ? "" : pk(target);
            String tgtName = userInfo != null && userInfo.optString("name", "").length() > 0
                ? userInfo.optString("name", "") : target == null ? "" : target.optString("name", "");
            close();
            if (uid.length() > 0) {
                // An owner sends an empty sender field, an admin their admin key; e.g. an owner
                // removing 12345 sends "#@OFF|12345|".
                String fr = RoomSend.own() ? "" : RoomSig.myAdmKey();
                RoomSend.send("#@OFF|" + uid + "|" + fr, 4, 0, false);
                // in a support room an official also removes on the server
                if (NSupport101Bar.isSupportRoom() && NSupport101Bar.isOfficialOrV())
                    NSupport101Bar.kickFromServer(uid);
                if (act != null) act.natToast(tgtName + " was removed from the seat");
            }
            return true;
        }

        // Follow / Unfollow toggle
        if (action.equals("st:follow")) {
            String by = userInfo != null ? userInfo.optString("by", "") : "";
            if (by.length() > 0) {
                // Flips the state in HomeData and PeopleCtl, then re-renders so fb.on updates;
                // without a "by" id the tap is consumed and nothing changes.
                boolean now = !HomeData.iFollow(by);
                HomeData.setFollow(by, now);
                PeopleCtl.follow(by, now);
                push();
            }
            return true;
        }
        // Gift: own card -> the viewer; peer -> the seat target, completed with
        // the looked-up numeric uid and name when missing
        if (action.equals("st:gift")) {
            JSONObject to = null;
            try {
                if (self) to = GiftCtl.meJson();
                else if (target != null) {
                    // The target is copied through its JSON text, so adding userid and name leaves
                    // target itself unchanged.
                    to = new JSONObject(target.toString());
                    if (userInfo != null && userInfo.optString("uid", "").matches("^\\d{5,}$")
                        && to.optString("userid", "").length() == 0)
                        to.put("userid", userInfo.optString("uid"));
                    if (userInfo != null && to.optString("name", "").length() == 0)
                        to.put("name", userInfo.optString("name", ""));
                }
            } catch (Exception ig) {}
            close();
            // When no recipient could be built, the general gift sheet opens instead.
            if (to != null) GiftCtl.openToPerson(to); else GiftCtl.open();
            return true;
        }

        // other card actions are handled by the caller; chat/mention/kick/block
        // close the card, the rest re-render shortly after to show the new state
        if (action.startsWith("st:sc:")) {
            // Strips the 6-character "st:sc:" prefix.
            String r = action.substring(6);
            if (r.equals("mention") || r.equals("chat") || r.equals("kick") || r.equals("block")) close();
            else JAct.H.postDelayed(new Later(), 300);
        }
        // Reached for all st:sc: actions except lock and seatoff, and for unknown keys; false
        // tells the caller to carry them out.
        return false;
    }

    /**
     * Delayed refresh posted on JAct.H; it checks only open, not the token, so it renders
     * whichever card is current when it fires.
     */
    static final class Later implements Runnable {
        @Override
        public void run() { if (open) push(); }
    }
}
