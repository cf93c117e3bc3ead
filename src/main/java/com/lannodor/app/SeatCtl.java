/*
 * Keeps the room's seat state in static fields shared by the activity, page context and server
 * signals: the mic count (8, 12 or 16), per-seat locks, owner/admin flags and the partner seat
 * toggle. init must run first so the count and partner state can be saved per room id in shared
 * preferences. newRoom then resets state and sets javaSeats, after which page contexts no longer
 * overwrite the count or locks. Taps go through tap, which sits, opens a seat card or opens the
 * owner/admin menu; menu choices change locks and send them out through castLocks.
 */
package com.lannodor.app;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Seat state, seat locks and the seat context menu. The activity draws it. */
final class SeatCtl {
    private SeatCtl(){}
    /**
     * Both numbers lie past the 16 mic seats, which is why LOCK has 19 slots.
     */
    static final int HOST_SEAT = 17, PARTNER_SEAT = 18;

    private static MainActivity act;

    private static SharedPreferences sp;      // remember seat count per room (client)
    static void init(MainActivity a) {
        act = a;
        // If preferences can't be opened, sp stays null and every read falls back: saved() gives 8
        // and hasSaved() gives false.
        try { sp = a.getApplicationContext().getSharedPreferences("lannodor_seats", 0); } catch (Exception e) { sp = null; }
    }
    /** True once a seat count was saved for this room. */
    static boolean hasSaved() { try { return sp != null && sp.getInt("n_" + Api.sid(), 0) > 0; } catch (Exception e) { return false; } }
    /**
     * Only 8, 12 or 16 is stored, under a key built from the room id, so each room keeps its own
     * count.
     */
    static void saveSeats(int m) { try { if (sp != null && (m==8||m==12||m==16)) sp.edit().putInt("n_" + Api.sid(), m).apply(); } catch (Exception e) {} }
    /**
     * Any other stored value, for example 10, reads back as 8.
     */
    private static int saved() { try { int n = sp == null ? 8 : sp.getInt("n_" + Api.sid(), 8); return (n==12||n==16) ? n : 8; } catch (Exception e) { return 8; } }

    /**
     * javaSeats is only ever set to true, in newRoom; once it is set, ctx stops taking the seat
     * count and locks from the page.
     */
    static volatile boolean cfgKnown = true; private static volatile boolean javaSeats = false;
    private static volatile String admKey = "";
    /** Page admin flag or room admin. */
    static boolean isAdm() {
        try { return adm || RoomSig.amAdmin(); } catch (Throwable e) { return adm; }
    }
    private static volatile boolean own=false, adm=false, partnerOn=false;
    private static volatile int seatN = 8;
    private static volatile int pageSeat = 0;
    /**
     * Indexed directly by seat number, with slot 0 unused by the lock paths; every read and write
     * holds this array's monitor.
     */
    private static final boolean[] LOCK = new boolean[19]; // 1..18
    private static boolean locksFromPage = true;

    // Entering a new room: reset page-derived state; locks are cleared when the room config is unknown.
    static void newRoom(boolean known) {
        // own follows known, so a room with a known config is treated as owned until a page
        // context says otherwise.
        javaSeats = true; adm = false; admKey=""; cfgKnown = known; if (!known) LockCtl.cfgNow();
        locksFromPage = false; own = known;
        // A saved count other than 8 is pushed at once, so a room saved at 12 comes back with 12
        // mics.
        if (known) { seatN = saved(); if (seatN != 8) LockCtl.cfgPush(seatN); }
        else { seatN = 8; synchronized (LOCK){ for (int i=0;i<=18;i++) LOCK[i]=false; } }
        tellPage();
    }
    // Seat count from the server; ignored for the owner.
    static void serverSeats(int n) {
        // The owner's own choice wins over the server; invalid counts and unchanged counts return
        // early.
        if (own || !(n==8||n==12||n==16) || n == seatN) return;
        seatN = n; if (mySeat() > n) leave(); tellPage();
    }

    // Locks from a signal: comma-separated seat numbers 1..16.
    static void signalLocks(String lk) {
        boolean[] next=new boolean[17];
        // Entries that are not numbers or fall outside 1..16 are skipped, so "3, x,20" locks only
        // seat 3; null or empty input unlocks every mic seat.
        for (String p : (lk==null?"":lk).split(",")) { try { int n=Integer.parseInt(p.trim()); if (n>=1&&n<=16) next[n]=true; } catch (Exception ignored) {} }
        // Only slots 0..16 are copied, so the locks on seats 17 and 18 stay as they were.
        synchronized(LOCK){ System.arraycopy(next,0,LOCK,0,17); } if (act!=null) act.seatsRefresh();
        int me=mySeat(); // If I'm ON the mic and that seat just got locked by the owner, force me off.
        // The owner and the voice host are never forced off here; anyone else on a newly locked
        // seat leaves it.
        if (!own && !VoiceCtl.host() && me>0 && locked(me) && act!=null) { leave(); act.natToast("This seat was locked by the owner"); }
    }

    // ── Owner sets the mic count, saves it and pushes it. ──
    static void useMics(int n) {
        if (act==null||!own||!(n==8||n==12||n==16)) return;
        // A seat above the new count is vacated before the new count is pushed.
        seatN=n; saveSeats(n); if (mySeat()>n) leave(); LockCtl.cfgPush(n); act.natToast(n+" mics in use"); tellPage(); act.seatsRefresh();
    }

    // ── Page context: owner/admin flags, seat count, my seat and locks ──
    static void ctx(JSONObject d) {
        own = d.optInt("own",0)==1; adm = d.optInt("adm",0)==1; admKey = d.optString("ak","");
        // The page's count is clamped to 1..16 and is used only before newRoom has run.
        if (!javaSeats) seatN = Math.max(1, Math.min(16, d.optInt("sn",8)));
        pageSeat = d.optInt("seat",0);
        // Page locks apply only while locksFromPage is true and javaSeats is false, and newRoom
        // turns both off; unlike signalLocks, this accepts seats 1..18.
        if (d.has("lk") && locksFromPage && !javaSeats) { boolean[] n=new boolean[19]; for (String p : d.optString("lk","").split(",")) { try { int v=Integer.parseInt(p.trim()); if (v>=1&&v<=18) n[v]=true; } catch (Exception ignored) {} } synchronized(LOCK){ System.arraycopy(n,0,LOCK,0,19); } }
    }
    static boolean locked(int seat){ synchronized(LOCK){ return seat>=1 && seat<=18 && LOCK[seat]; } }
    static int seats(){ return seatN; }
    // ── Top Partner Seat (Lv.50+). ──
    static boolean partnerSeatOn() {
        // The owner reads the saved per-room state.
        if (RoomSend.own() && sp != null) return sp.getBoolean("ps_" + Api.sid(), partnerOn);
        return partnerOn;
    }
    // Partner seat state from the server; the owner also saves it.
    static void setPartnerFromServer(boolean on) {
        // Returns early when nothing changed, so the redraw and the preference write happen only
        // on a real change.
        if (partnerOn == on) return; partnerOn = on;
        if (RoomSend.own()) { if (sp != null) sp.edit().putBoolean("ps_" + Api.sid(), on).apply(); }
        if (act!=null && act.roomSeats!=null) act.roomSeats.again();
    }
    // Owner toggles the partner seat, saves it and syncs it.
    static void togglePartner() {
        if (act==null || !RoomSend.own()) return;
        // The level is floored at 1, so the toast never shows zero or a negative level.
        int lv = Math.max(1, GiftCtl.myLv());
        if (lv < 50) { act.natToast("Top Partner Seat unlocks at Lv.50 (Your level: Lv." + lv + ")"); return; }
        // Flips the value from partnerSeatOn, which for the owner reads the saved state rather
        // than the field.
        boolean cur = partnerSeatOn(); partnerOn = !cur;
        if (sp != null) sp.edit().putBoolean("ps_" + Api.sid(), partnerOn).apply();
        // Sync to the server, as for locks.
        ModCtl.syncServer();
        if (act!=null && act.roomSeats!=null) act.roomSeats.again();
        RsetCtl.push();
        act.natToast("Top Partner Seat " + (partnerOn ? "ON" : "OFF"));
    }

    static boolean myTalk(){ return act!=null && act.myTalkNow(); } // my mic is live
    static boolean voiceOn(){ return act!=null && act.mySeatNow()>=0; }     // I'm in any seat
    /**
     * The activity's seat is used when it is 0 or more; a negative value falls back to the seat
     * the page reported.
     */
    static int mySeat(){ int v=act!=null?act.mySeatNow():-1; return v>=0?v:pageSeat; }

    // Accepts any non-empty, non-zero, non-"false" value.
    private static boolean truthy(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        // Numbers count as true unless they equal zero, so 0.0 is false.
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = String.valueOf(v);
        // Strings such as "1" or "yes" are true, while "", "0" and "false" are false; "False" is
        // true because the comparison is case-sensitive.
        return s.length() > 0 && !s.equals("0") && !s.equals("false");
    }

    // Is a seat occupied by someone else? Reads the seat panel's row snapshot; for the owner the
    // host row doesn't count, and my own row never counts.
    static JSONObject takenBy(int seat){ JSONArray rows = SeatsData.snapshot(); String me = SeatsData.youId(); if (rows==null) return null;
        boolean meHost = own;
        for (int i=0;i<rows.length();i++){ JSONObject u=rows.optJSONObject(i); if(u==null) continue; if(u.optInt("seat",0)!=seat) continue;
            if (meHost && truthy(u.opt("host"))) continue;
            // Rows with my id are skipped unless youId is empty; the first matching row is
            // returned.
            if (me.length()>0 && u.optString("id","").equals(me)) continue; return u; }
        return null;
    }

    /** Tap a mic seat. */
    static void tap(int seat) {
        if (act==null) return;
        // Seat 0 stands for the host area here.
        if (seat==0 && own && mySeat()>0){ leave(); return; }    // owner tapping the host seat leaves the mic
        // A non-positive seat, my own seat or a seat someone else holds opens the seat card
        // instead of sitting.
        if (seat<=0 || seat==mySeat() || takenBy(seat)!=null){ SeatCardCtl.openSeat(seat); return; }
        // Only the owner, or an official or V user in a support room, may take the host seat.
        if (seat==HOST_SEAT){ if (!(own || (NSupport101Bar.isSupportRoom() && NSupport101Bar.isOfficialOrV()))) { act.natToast("Only the room owner can sit on the Host seat"); return; } sit(HOST_SEAT); return; }
        // Owner/admin gets the admin menu on ANY empty seat (so they can lock/unlock the seat they
        // aren't on). Regular audience sits directly unless locked.
        if (own || isAdm()) { openMenu(seat); return; }
        // Reads the lock under the monitor, the same as every other access.
        boolean lk; synchronized (LOCK) { lk = LOCK[seat]; }
        if (lk) act.natToast("This seat is locked");
        else if (!RoomPerm.canMic()) act.natToast("Only admins can take the mic in this room");
        else sit(seat);
    }
    /**
     * In a support room, a non-owner who is not official may take only seats 5..8, and only the
     * seat assigned on their turn; seat 3 is rejected by the range check before the turn check
     * runs.
     */
    static void sit(int seat){ if(act==null) return; if (NSupport101Bar.isSupportRoom() && !own && !NSupport101Bar.isOfficialOrV()) { if (seat<5 || seat>8) { act.natToast("Seats 1-4 are reserved for Official / V-Official"); return; } if (!(NSupport101Bar.isMyTurn() && seat==NSupport101Bar.myAssignedSeat())) { act.natToast("Tap Join Support and wait for Official to accept you"); return; } } act.seatSit(seat); }
    static void leave(){ if(act==null) return; int s=mySeat(); if(s>0){ act.seatLeave(); act.natToast("You left seat "+s); } }

    // ── seat context menu (owner + admins) ──
    private static boolean menu=false; private static int menuK;
    static boolean menuOpen(){ return menu; }
    /** Open the seat menu for a seat and push it to the sheet overlay. */
    static void openMenu(int k){ menu=true; menuK=k; push(); }
    /** (Re)build the sheet when the menu is open; a no-op until the overlay exists. */
    private static void push(){
        // Nothing is built while the menu is closed or before the sheet overlay exists.
        if(!menu || act==null || act.roomSheets==null) return;
        try{
            // Labels follow the seat's current lock, so a locked seat offers Unlock and Unlock
            // All.
            boolean isLk; synchronized(LOCK){ isLk=LOCK[menuK]; }
            JSONObject m=new JSONObject(); m.put("kind","smenu");
            JSONArray it=new JSONArray();
            it.put(item("lock", isLk?"Unlock":"Lock"));
            it.put(item("all",  isLk?"Unlock All":"Lock All"));
            it.put(item("mic",  own?"On mic":"Sit here"));
            if(own || isAdm()) it.put(item("invite","Invite")); // owner AND seat-admins can invite
            // The sheet gets JSON with kind "smenu" and items of the form {k,t}; the k of a tapped
            // row comes back to menuTap.
            m.put("items", it); act.roomSheets.apply(m.toString());
        }catch(Exception ignored){}
    }
    private static JSONObject item(String k, String t) throws Exception { JSONObject o=new JSONObject(); o.put("k",k); o.put("t",t); return o; }
    /** Close the seat menu sheet. */
    static void closeMenu(){ if(!menu) return; menu=false; if (act!=null && act.roomSheets!=null) act.roomSheets.apply("{\"kind\":\"\"}"); }
    /** Another menu replaced ours: just drop the flag. */
    static void closedByOther(){ menu=false; }

    /** A row of the seat menu sheet was tapped. */
    static void menuTap(String k){
        // Acts on the seat the menu was opened for.
        int seat = menuK;
        if (k.equals("lock")) {
            // The read and the flip happen in one monitor section, so a concurrent change can't
            // slip between them.
            boolean was; synchronized (LOCK) { was = LOCK[seat]; LOCK[seat] = !was; }
            closeMenu(); castLocks(); act.natToast("Seat " + seat + (was ? " unlocked" : " locked"));
        } else if (k.equals("all")) {
            // My own seat counts as filled, because takenBy skips my row.
            int bc = mySeat(); boolean[] filled = new boolean[17];
            for (int i = 1; i <= 16; i++) filled[i] = (i == bc) || takenBy(i) != null;
            boolean was;
            synchronized (LOCK) {
                was = LOCK[seat];
                // The tapped seat's lock sets the direction. If it was locked, seats 1..16 all
                // unlock; otherwise every empty seat locks and every filled seat unlocks. For
                // example, if seats 1 and 5 are filled, every seat except those two locks.
                for (int i = 1; i <= 16; i++) LOCK[i] = !was && !filled[i];
            }
            closeMenu(); castLocks(); act.natToast(was ? "All seats unlocked" : "All empty seats locked");
        } else if (k.equals("mic")) {
            closeMenu(); boolean was = false;
            // The check and the unlock happen together under the monitor; locks are sent only if
            // the seat was actually locked.
            synchronized (LOCK) { was = LOCK[seat]; if (was) LOCK[seat] = false; } // owner = unlock + sit, atomically
            if (was) castLocks(); sit(seat);
        } else if (k.equals("invite")) { closeMenu(); InviteCtl.open(seat); }
    }

    /** Toggle one seat's lock (1..16). Owner and admins only. */
    static void toggleLock(int k) {
        // Only mic seats 1..16 can be toggled; the host and partner seats are excluded.
        if (k < 1 || k > 16 || act == null) return;
        if (!(own || isAdm())) return;
        boolean was; synchronized (LOCK) { was = LOCK[k]; LOCK[k] = !was; }
        castLocks();
        act.natToast("Seat " + k + (was ? " unlocked" : " locked"));
    }
    /**
     * Lists only seats up to the current count, so with 8 mics a lock on seat 12 is left out; the
     * output looks like "2,5".
     */
    static String lockedList(){ StringBuilder sb=new StringBuilder(); synchronized(LOCK){ for (int i=1;i<=seatN;i++) if (LOCK[i]){ if(sb.length()>0) sb.append(","); sb.append(i);} } return sb.toString(); }
    /** Refresh the seats and send the locks; the owner also syncs the server. */
    static void castLocks(){ lockedList(); if(act!=null) act.seatsRefresh(); if(own){ new ModCtl.Resend("LCK","").run(); ModCtl.syncServer(); } else if(isAdm()) new ModCtl.Resend("LCK","").run(); }

    private static void tellPage() {}

    // ── seat anchors for the overlay ──
    /** Seat center relative to the effects view, in dp: "h" = host seat, otherwise a seat number. */
    static float[] point(String id) {
        if (act == null) return null;
        int[] p = null;
        try {
            // "h" means the host seat; any other id is parsed as a seat number, and a non-numeric
            // id throws, is caught and yields null.
            if ("h".equals(id)) p = act.roomTop != null ? act.roomTop.hostCenter() : null;
            else {
                int seat = Integer.parseInt(id);
                p = act.roomSeats != null ? act.roomSeats.seatCenter(seat) : null;
            }
        } catch (Exception ignored) {}
        if (p == null || act.roomFx == null) return null;
        int[] w = new int[2]; act.roomFx.getLocationInWindow(w);
        float d = act.getResources().getDisplayMetrics().density;
        // Converts window pixels to dp relative to the effects view: a seat at x=540 px with the
        // view at 0 and density 3 gives 180 dp.
        return new float[]{(p[0] - w[0]) / d, (p[1] - w[1]) / d};
    }

    /** The seat key I occupy ("h" = host seat for the owner, "1".."16" = mic seat); "0" when not on a seat. */
    static String mySeatKey() {
        int s = mySeat();
        if (s > 0) return String.valueOf(s);
        // An owner with no mic seat is treated as holding the host seat.
        if (own) return "h";
        return "0";
    }
}
