/*
 * Rebuilds a seat board JSON for the page from the bridge's room dict. The board has grid seats
 * plus owner and partner seats, each marked occupied ("u"), open ("m") or locked ("l"), with
 * names, avatar URLs, speaking flags, frames, mute marks and couple rings. setMembers stores the
 * live member list and own id. build parses the bridge string, takes members and own id under the
 * class lock and hands them to fill, which sets layout keys, asks deco for overlays and writes the
 * s, on, topS and topOn arrays. Members, own id, per-id last-speaking times, the hold flag and the
 * last good output are shared across calls and guarded by the class monitor.
 */
package com.lannodor.app;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds the native seat board from the bridge's room dict and the live
// member list, keeping a short speaking hold per member.
public class SeatsData {

    /**
     * Read by topDp and by the game clip step in fill; while it is null, topDp returns 0 and no
     * top offset is written.
     */
    static volatile MainActivity act;

    /**
     * Example: speaking seen at 1000 ms and not after, so at 2100 the gap is 1100, under 1200, and
     * the seat stays lit; at 2200 the gap is exactly 1200 and it goes dark.
     */
    private static final long HOLD_MS = 1200L;

    private static final Pattern ROOMID = Pattern.compile("^u-[0-9a-f]{16}$");

    /**
     * Written by setMyMic and read by deco; while false, my own seat always gets the mute mark.
     */
    private static volatile boolean myMicOn = false;

    private static JSONArray    members   = null;
    private static String       you       = "";
    /**
     * Member id to the last time, in build's clock, its speaking flag was seen; members without an
     * id all share the "" key.
     */
    private static final HashMap<String, Long> spokeAt = new HashMap<>();
    /**
     * Set at the end of each fill: true when at least one seat was lit only by its hold and not by
     * a current speaking flag.
     */
    private static boolean      holding   = false;
    /**
     * Output of the last successful build, returned when a later build throws; cleared when
     * members go null.
     */
    private static String       lastGood  = null;
    /**
     * Lets only the first build failure reach CrashLog.soft; later failures fall back without
     * reporting.
     */
    private static boolean      softSent  = false;

    static void setMyMic(boolean on) { myMicOn = on; }

    // a null list means we left the room: forget who we are and every hold
    static synchronized void setMembers(JSONArray a, String yourId) {
        members = a;
        FrameKit.seen(a);
        RsetCtl.checkMembers(a);
        // An empty or null yourId keeps the previous own id, so later member updates need not
        // repeat it.
        if (a == null) { you = ""; spokeAt.clear(); holding = false; lastGood = null; }
        else if (yourId != null && yourId.length() > 0) you = yourId;
    }
    static synchronized boolean hasMembers() { return members != null; }

    static synchronized JSONArray snapshot() { return members; }

    // true when any member of the open room matches one of the ids, whole or
    // by either half of a dashed id
    static boolean inRoom(ArrayList<String> ids) {
        // False unless RoomState reports the room open, even if a matching member is still in the
        // last list.
        if (!RoomState.open() || ids == null || ids.isEmpty()) return false;
        JSONArray c = snapshot();
        if (c == null) return false;
        for (int i = 0; i < c.length(); i++) {
            JSONObject m = c.optJSONObject(i);
            if (m == null) continue;
            // Each member is checked under four id keys, and any one match is enough.
            String[] ks = {"id", "uid", "userid", "did"};
            for (String k : ks) {
                String v = m.optString(k, "");
                if (v.length() == 0) continue;
                if (ids.contains(v)) return true;
                // Only the first dash splits, and dash > 0 ignores a leading dash; for example
                // "abc-123" matches ids holding "abc" or "123".
                int dash = v.indexOf('-');
                if (dash > 0 && (ids.contains(v.substring(0, dash)) || ids.contains(v.substring(dash + 1)))) return true;
            }
        }
        return false;
    }

    static synchronized String youId() { return you; }

    // a member counts as speaking for HOLD_MS after the last speaking flag
    static boolean speakingNow(JSONObject m, long now) {
        String id = m.optString("id", "");
        synchronized (SeatsData.class) {
            // A current flag also refreshes the hold, so calling this has a side effect on later
            // answers for the same id.
            if (truthy(m.opt("speaking"))) { spokeAt.put(id, now); return true; }
            Long last = spokeAt.get(id);
            return last != null && (now - last) < HOLD_MS;
        }
    }
    static synchronized boolean holdPending() { return holding; }

    // bridge's room dict with the live bits folded in. Any failure midway
    // hands out last time's good result instead, or the bridge one at worst.
    static String build(String bridge, long now) {
        if (bridge == null) return null;
        try {
            JSONObject d = new JSONObject(bridge);
            // Dicts without nat 1 and show true come back unchanged and are not stored as
            // lastGood.
            if (d.optInt("nat", 0) != 1 || !d.optBoolean("show", false)) return bridge;
            JSONArray c; String me;
            // fill gets the member array and id as one consistent pair, and the lock is not held
            // while it works.
            synchronized (SeatsData.class) { c = members; me = you; }
            // With no member list every seat except my own comes out open or locked.
            fill(d, c != null ? c : new JSONArray(), me != null ? me : "", now);
            String out = d.toString();
            synchronized (SeatsData.class) { lastGood = out; }
            return out;
        } catch (Throwable e) {
            if (!softSent) { softSent = true; CrashLog.soft("seats build", e); }
            synchronized (SeatsData.class) { if (lastGood != null) return lastGood; }
            return bridge;
        }
    }

    /**
     * Examples: Boolean.FALSE, 0, 0.0, "", "0" and "false" are false; "no" and 2 are true.
     */
    private static boolean truthy(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        String s = String.valueOf(o);
        return s.length() > 0 && !"0".equals(s) && !"false".equals(s);
    }

    private static String enc(String s) {
        // URLEncoder encodes spaces as "+", which is turned into "%20" for a URL path, so "a b"
        // gives "a%20b"; on failure the raw string is used.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e){ return s; }
    }

    // placeholders shown instead of a real id
    private static boolean realId(String v) {
        return v != null && v.length() > 0 && !"Live".equals(v) && !"\u2014".equals(v);
    }

    // avatar URLs for one member, one per distinct usable id: did, uid, pid, then id
    static JSONArray photos(JSONObject m, String b) {
        JSONArray out = new JSONArray();
        // The version comes from ph, else pv, else photoVer, with 0 meaning absent and 1 the final
        // default; for example ph 0 and pv 3 give v=3.
        int v = m.optInt("ph", 0); if (v == 0) v = m.optInt("pv", 0); if (v == 0) v = m.optInt("photoVer", 0);
        if (v == 0) v = 1;
        String myId = m.optString("id", "");
        String m1 = m.optString("did", ""), m2 = m.optString("uid", ""), m3 = m.optString("pid", ""), m4 = myId;
        ArrayList<String> seen = new ArrayList<>();
        for (String c : new String[]{m1, m2, m3, m4}) {
            if (!realId(c)) continue;
            String u = b + "/api/profile/photo/" + enc(c) + ".jpg?v=" + v;
            // Dedup is by full URL, so did "x" and id "x" give one entry, in first-seen order.
            if (!seen.contains(u)){
                 seen.add(u);
                 out.put(u);
            }
        }
        return out;
    }

    // per-seat frame, mute and couple-ring overlays keyed by seat number;
    // seats 17 and 18 are owner and partner
    private static JSONObject deco(JSONArray c, String me, boolean vw, int ms, int sn, int cols, JSONObject old)
            throws Exception {
        // c is the member list, me my own id, vw lets hosts count as occupants, ms my seat, sn the
        // grid size and old the bridge's previous dec map.
        JSONObject out = new JSONObject();
        HashMap<String, Integer> seatOf = new HashMap<>();
        // Seats are visited as 1..sn then 17 and 18; for sn=8 that is 1..8, 17, 18.
        int[] order = new int[sn + 2];
        for (int k = 0; k < sn; k++) order[k] = k + 1;
        order[sn] = 17;
        order[sn + 1] = 18;
        for (int n : order) {
            JSONObject m = null;
            // My own seat never takes a listed member; its overlays come from native state only.
            if (ms != n) {
                for (int k = 0; k < c.length(); k++) {
                    JSONObject x = c.optJSONObject(k);
                    // The first member on seat n wins; hosts are skipped unless vw, and so is my
                    // own id.
                    if (x != null && x.optInt("seat", 0) == n && (vw || !truthy(x.opt("host")))
                            && !x.optString("id", "").equals(me)) {
                        m = x;
                        break;
                    }
                }
            }
            JSONObject t = new JSONObject();
            if (ms == n) {
                JSONArray fr = FrameKit.mine();
                if (fr != null && fr.length() > 0) {
                    t.put("fr", fr.optString(0, ""));
                    t.put("fru", fr);
                }
                if (RoomSig.mutedMe() || !myMicOn) t.put("mu", 1);
                // Every form of my own id maps to my seat, so a pair naming me by any of them
                // resolves.
                if (Api.sid().length() > 0) seatOf.put(Api.sid(), n);
                if (Api.did().length() > 0) seatOf.put(Api.did(), n);
                if (HomeData.myId().length() > 0) seatOf.put(HomeData.myId(), n);
                if (HomeData.myRid().length() > 0) seatOf.put(HomeData.myRid(), n);
            } else if (m != null) {
                JSONArray fr = FrameKit.of(m);
                if (fr.length() > 0) {
                    t.put("fr", fr.optString(0, ""));
                    t.put("fru", fr);
                }
                // mic defaults to 1 when missing, so only an explicit 0 mutes.
                if (RoomSig.muted(m) || m.optInt("mic", 1) == 0) t.put("mu", 1);
                // Each id and both halves of a dashed id map to the seat, so pair lookups by
                // either half can succeed.
                for (String k : new String[]{"did", "uid", "userid", "id"}) {
                    Object o = m.opt(k);
                    if (o == null) continue;
                    String v = String.valueOf(o).trim();
                    if (v.length() == 0) continue;
                    seatOf.put(v, n);
                    int dash = v.indexOf('-');
                    if (dash > 0) {
                        seatOf.put(v.substring(0, dash), n);
                        seatOf.put(v.substring(dash + 1), n);
                    }
                }
            }
            // The bridge's old overlay fills gaps: its frame is kept when none was computed, its
            // fg only while the frame string is unchanged, and its mute whenever none was
            // computed.
            JSONObject prev = old != null ? old.optJSONObject(String.valueOf(n)) : null;
            if (prev != null) {
                if (!t.has("fr") && prev.optString("fr", "").length() > 0) t.put("fr", prev.optString("fr"));
                if (t.has("fr") && prev.optJSONArray("fg") != null
                        && prev.optString("fr", "").equals(t.optString("fr"))) t.put("fg", prev.optJSONArray("fg"));
                if (!t.has("mu") && truthy(prev.opt("mu"))) t.put("mu", 1);
            }
            // Seats with nothing to draw are left out of the map.
            if (t.length() > 0) out.put(String.valueOf(n), t);
        }

        JSONArray pairs = new JSONArray();
        JSONArray net = RoomNet.pairs();
        // Network pairs come first and my own pair is appended last.
        for (int k = 0; net != null && k < net.length(); k++) pairs.put(net.opt(k));
        JSONObject mine = CpCtl.myRoomPair();
        if (mine != null) pairs.put(mine);
        for (int k = 0; k < pairs.length(); k++) {
            JSONObject p = pairs.optJSONObject(k);
            if (p == null) continue;
            String a = p.optString("a", ""), as = p.optString("as", "");
            String bId = p.optString("b", ""), bs = p.optString("bs", "");
            // Seat lookup tries the id, then the alternate, then the part after the first dash.
            Integer sa = seatOf.get(a);
            if (sa == null && as.length() > 0) sa = seatOf.get(as);
            if (sa == null && a.indexOf('-') > 0) sa = seatOf.get(a.substring(a.indexOf('-') + 1));
            Integer sb = seatOf.get(bId);
            if (sb == null && bs.length() > 0) sb = seatOf.get(bs);
            if (sb == null && bId.indexOf('-') > 0) sb = seatOf.get(bId.substring(bId.indexOf('-') + 1));
            if (sa == null || sb == null) continue;
            int lo = Math.min(sa, sb), hi = Math.max(sa, sb);
            // owner and partner always ring; other pairs only side by side in one row
            if (!(lo == 17 && hi == 18) && (hi - lo != 1 || (lo - 1) / cols != (hi - 1) / cols)) continue;
            String icon = p.optString("icon", "");
            String cr = icon.length() > 0 ? FrameKit.abs(icon)
                    : "file:///android_asset/cp/lv" + Math.max(1, Math.min(10, p.optInt("lvl", 1))) + ".webp";
            JSONObject t = out.optJSONObject(String.valueOf(lo));
            if (t == null) {
                t = new JSONObject();
                out.put(String.valueOf(lo), t);
            }
            // The ring goes on the lower seat; a later pair with the same lower seat overwrites
            // it.
            t.put("cr", cr);
        }
        // no pair info at all: keep the rings the bridge already had
        if (pairs.length() == 0) {
            // Only grid seats are carried over here, not 17 or 18.
            for (int n = 1; old != null && n <= sn; n++) {
                JSONObject prev = old.optJSONObject(String.valueOf(n));
                if (prev == null || prev.optString("cr", "").length() == 0) continue;
                JSONObject t = out.optJSONObject(String.valueOf(n));
                if (t == null) {
                    t = new JSONObject();
                    out.put(String.valueOf(n), t);
                }
                t.put("cr", prev.optString("cr"));
            }
        }
        return out;
    }

    private static float topDp() {
        // Any failure reading the view gives 0, the same as having no view.
        try { return act != null && act.roomTop != null ? act.roomTop.seatsTopDp() : 0; }
        catch (Throwable e) { return 0; }
    }

    private static void fill(JSONObject d, JSONArray c, String me, long now) throws Exception {
        // Each input prefers native state and falls back to the bridge's key.
        String b  = Api.base().length() > 0 ? Api.base() : d.optString("b", "");
        String me0 = me.length() > 0 ? me : d.optString("yu", "");
        boolean vw = RoomSend.room().length() > 0 ? !RoomSend.own() : d.optInt("vw", 0) == 1;
        // Seat count is clamped to 1..15; for example 20 gives 15 and 0 gives 1.
        int sn = Math.max(1, Math.min(RoomSend.room().length() > 0 ? SeatCtl.seats() : d.optInt("sn", 8), 15));
        int ms = SeatCtl.mySeat() > 0 ? SeatCtl.mySeat() : d.optInt("ms", 0);
        // native state wins over the bridge's mt once voice is up
        boolean mt = SeatCtl.voiceOn() ? SeatCtl.myTalk() : d.optInt("mt", 0) == 1;
        JSONObject op = new JSONObject();
        // Locks from SeatCtl become false entries, and the bridge's op is used only when no seat
        // is locked natively.
        for (int n = 1; n <= 18; n++) if (SeatCtl.locked(n)) op.put(String.valueOf(n), false);
        if (op.length() == 0 && d.optJSONObject("op") != null) op = d.optJSONObject("op");
        // Five columns for more than 8 seats except exactly 12: 8 gives 4, 10 gives 5, 12 gives 4,
        // 15 gives 5.
        int cols=sn>8&&sn!=12?5:4;
        float top = topDp();
        boolean big = VrCtl.videoBig(), pv = SeatCtl.partnerSeatOn();
        if (big) {
            // Big video uses 10, 14 or 16 cells, and sn shrinks by the top seats that are later
            // folded in, so the grid fills exactly; for example sn 8 with no partner gives total
            // 10, sn 9, plus owner makes 10.
            int      total = sn<=8?10:sn<=12?14:16, pl=6, bigCols=sn<=8?5:sn<=12?7:8;
            float      sz  = sn<=8? 38:sn<=12?32:30,ch=sn<=8? 60:sn<=12? 54:52;
            float           fs=sn<=8?10:sn<=12?9.5f:9;
            sn = total - (pv?2:1);
            d.put("cols", bigCols).put("sz", sz).put("ch", ch).put("rg",4)
                    .put("fs",fs).put("pl",pl).put("pt",0).put("thr",1);
            if (top>0) d.put("top",Math.round(VrCtl.seatsTop(top)));
            RoomLayout.seats((float)d.optDouble("top",0), total,bigCols,ch,4, 0);
            // deco runs after this, so ring row checks use bigCols in the big layout.
            cols=bigCols;
        } else {
            d.put("cols", cols).put("sz", cols == 5 ? 46 : 56).put("ch", cols == 5 ? 72 : 82).put("rg", cols == 5 ? 20 : 26)
                    .put("fs", cols == 5 ? 11.5 : 13).put("pl", 10).put("pt", 0);
            // The normal layout lifts the board 64 dp above the reported top, never below 0.
            if (top > 0) d.put("top", Math.round(Math.max(0, top - 64)));
            RoomLayout.seats((float) d.optDouble("top", 0), sn, cols, cols == 5 ? 72 : 82, cols == 5 ? 20 : 26, 78);
        }
        if (d.optInt("clip", 0) > 0) d.put("clip", RoomLayout.gameClip(act, d.optInt("clip",0)));

        // The bridge's dec map is the fallback overlay source for deco.
        JSONObject deco = deco(c, me0, vw, ms, sn, cols, d.optJSONObject("dec"));

        // my own seat's name and emoji
        JSONObject me0d = new JSONObject();
        // Name order is PeopleCtl, then RoomMeta, then the bridge's me.nm.
        String myName=PeopleCtl.myName.length()>0?PeopleCtl.myName:RoomMeta.myName();
        if (myName.length()<=0) myName=d.optJSONObject("me")==null?"":d.optJSONObject("me").optString("nm","");
        me0d.put("nm",  myName);
        // The bridge's me.e wins when me is present; otherwise PeopleCtl's emoji is used.
        me0d.put("e",   d.optJSONObject("me") == null ? PeopleCtl.myEmoji : d.optJSONObject("me").optString("e", PeopleCtl.myEmoji));

        JSONArray seats = new JSONArray();
        JSONArray on = new JSONArray();
        boolean openNow = false;
        for (int n=1; n <=sn; n++) {
            JSONObject m = null;
            for (int k=0; k< c.length(); k++) {
                JSONObject x = c.optJSONObject(k);
                if (x!= null && (x.optInt("seat", 0) == n &&
                        (vw || !truthy(x.opt("host"))) && !x.optString("id", "").equals(me0))) {
                    m = x;
                    break;
                }
            }

            JSONObject t = new JSONObject();
            t.put("n", n);
            boolean hb = false;

            if (ms == n) {
                t.put("t","u");
                t.put("nm",me0d.optString("nm",""));
                // "@me" stands in for avatar URLs on my own seat.
                JSONArray u = new JSONArray(); u.put("@me"); t.put("u",u);
                // My own lit state comes straight from mt, with no hold.
                t.put("e", me0d.optString("e", "")); hb = mt;
            } else if (m != null) {
                t.put("t", "u");
                t.put("nm", m.optString("name", ""));
                t.put("u",  photos(m,b));
                String em = m.optString("emoji", ""); t.put("e", em.length()>0?em:"🙂");
                String mid = m.optString("id", "");
                boolean spk = truthy(m.opt("speaking"));
                // Same hold rule as speakingNow; openNow is set only for seats lit by the hold,
                // not by a current flag.
                synchronized (SeatsData.class) {
                    if (spk) { spokeAt.put(mid, now); hb = true; }
                    else { Long last = spokeAt.get(mid);
                        hb = last != null && (now - last) < HOLD_MS;
                        if (hb) openNow = true; }
                }
            } else {
                // A seat is open unless op has its number with a falsy value; for example op
                // {"3":false} makes seat 3 "l".
                boolean open = op == null || !op.has(String.valueOf(n)) || truthy(op.opt(String.valueOf(n)));
                t.put("t", open ? "m" : "l");
                t.put("nm", "No." + n);
            }
            // overlays only apply to occupied seats
            JSONObject dc = deco != null ? deco.optJSONObject(String.valueOf(n)) : null;
            if (dc != null) {
                // Frame and mute need an occupant or my own seat; a ring applies to any occupied
                // seat.
                boolean u=m!=null,sel=ms==n;

                if ("u".equals(t.optString("t", ""))) {
                    if(dc.optString("fr","").length()>0 && (u||sel)) {
                        t.put("fr",dc.optString("fr","")); JSONArray fr =dc.optJSONArray("fru");
                        if (fr!=null&&fr.length()>0) t.put("fru",fr);
                        JSONArray fg = dc.optJSONArray("fg"); if (fg != null) t.put("fg",fg);
                    }
                    if (truthy(dc.opt("mu")) && (u||sel)) t.put("mu",1);
                    if (dc.optString("cr","").length()>0) t.put("cr",dc.optString("cr",""));
                }
            }
            // on stays index-aligned with s, one 0 or 1 per seat.
            on.put(hb?1:0); seats.put(t);
        }

        // owner (17) and, when enabled, partner (18) seats above the grid
        JSONArray topC = new JSONArray(), topOn = new JSONArray();
        // Seat 18 is built only while the partner seat is enabled.
        for (int pn : SeatCtl.partnerSeatOn() ? new int[]{17,18} : new int[]{17}) {
            JSONObject pm = null;
            for (int k=0; k< c.length(); k++){
                JSONObject x = c.optJSONObject(k);
                if (x!=null&&x.optInt("seat",0)==pn&&(vw||!truthy(x.opt("host")))&&!x.optString("id","").equals(me0)){
                    pm=x; break;
                }
            }
            JSONObject t=new JSONObject();
            // vip is 1 for the owner and 2 for the partner.
            t.put("n",pn);t.put("vip",pn==17?1:2);
            boolean isMine=ms==pn,hb;
            if (isMine) { t.put("t","u");t.put("nm",me0d.optString("nm",""));JSONArray u=new JSONArray();u.put("@me");t.put("u",u);t.put("e",me0d.optString("e",""));hb=mt;}
            else if (pm!=null){
                t.put("t","u");t.put("nm",pm.optString("name",""));t.put("u",photos(pm,b));
                String em=pm.optString("emoji","");t.put("e",em.length()>0?em:"🙂");
                String mid=pm.optString("id","");
                boolean spk=truthy(pm.opt("speaking"));
                synchronized(SeatsData.class){
                    if(spk){spokeAt.put(mid,now);hb=true;}
                    else{Long last=spokeAt.get(mid);hb=last!=null&&(now-last)<HOLD_MS;if(hb)openNow=true;}
                }
            } else{
                // The owner seat is always open; op locks apply only to 18.
                boolean open=pn!=18||op==null||!op.has(String.valueOf(pn))||truthy(op.opt(String.valueOf(pn)));
                t.put("t",open?"m":"l");t.put("nm",pn==17?"Owner":"Partner");hb=false;
            }
            JSONObject dc=deco!=null?deco.optJSONObject(String.valueOf(pn)):null;
            if (dc!=null){
                boolean u=pm!=null,sel=ms==pn;
                if("u".equals(t.optString("t",""))){
                    if(dc.optString("fr","").length()>0&&(u||sel)){
                        t.put("fr",dc.optString("fr",""));JSONArray fr=dc.optJSONArray("fru");if(fr!=null&&fr.length()>0)t.put("fru",fr);JSONArray fg=dc.optJSONArray("fg");if(fg!=null)t.put("fg",fg);
                    }
                    if(truthy(dc.opt("mu"))&&(u||sel))t.put("mu",1);
                    if(dc.optString("cr","").length()>0)t.put("cr",dc.optString("cr",""));
                }
            }
            topC.put(t);topOn.put(hb?1:0);
        }
        // Written after both loops, so it covers grid and top seats together.
        synchronized (SeatsData.class){holding=openNow;}
        // big video layout folds the top seats into the grid
        if (big) {
            // Top seats are appended after the grid in order, and topS and topOn are sent empty.
            int hh=topC.length();
            for (int k2=0;k2<hh;k2++){seats.put(topC.get(k2));on.put(topOn.get(k2));}
            topC=new JSONArray();topOn=new JSONArray();
        }
        d.put("s",seats);d.put("on",on);d.put("topS",topC);d.put("topOn",topOn);

        // bridge-only inputs the page doesn't need
        d.remove("nat");d.remove("ms");d.remove("mt");d.remove("vw");d.remove("sn");
        d.remove("op");d.remove("dec");d.remove("me");d.remove("b");d.remove("yu");
    }
}
