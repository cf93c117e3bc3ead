package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomSig {

    static final String SIG = "#@";
    private static MainActivity act;

    private RoomSig() {}

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String room = "";
    private static long after = 0L;
    private static boolean primed = false;
    private static HashSet<String> adm = new HashSet<String>();
    private static HashSet<String> ban = new HashSet<String>();
    private static HashSet<String> mute = new HashSet<String>();
    private static String meId = "";
    private static volatile long stAt = 0L;
    private static volatile String stRoom = "";
    private static volatile String stGotRoom = "";

    static void init(MainActivity a) {
        act = a;
    }

    static void me(JSONObject data) {
        JSONObject m = data == null ? null : data.optJSONObject("me");
        if (m != null && m.opt("id") != null) meId = String.valueOf(m.opt("id"));
    }

    static void stream(String arr) {
        try {
            JSONArray a = new JSONObject(arr).optJSONArray("comments");
            if (a != null) mainHandler.post(new Take(a));
        } catch (Exception e) {
        }
    }

    static void polled(JSONArray a) {
        if (a != null) mainHandler.post(new Take(a));
    }

    private static HashSet<String> set(String s) {
        HashSet<String> h = new HashSet<String>();
        String[] p = (s == null ? "" : s).split(",");
        for (String x : p) {
            if (x.length() > 0) h.add(x);
        }
        return h;
    }

    private static boolean isMe(String k) {
        if (k == null || k.length() == 0) return false;
        return meId.length() > 0 && k.equals(meId)
            || k.equals(SeatsData.youId())
            || k.equals(RoomSend.rid())
            || k.equals(RoomSend.did())
            || k.equals(RoomSend.myUid());
    }

    static boolean amAdmin() {
        for (String k : adm) if (isMe(k)) return true;
        return false;
    }

    static boolean isAdm(String k) {
        return adm.contains(k);
    }

    static JSONObject admJson() {
        JSONObject j = new JSONObject();
        try {
            for (String k : adm) j.put(k, k);
        } catch (Exception e) {
        }
        return j;
    }

    static boolean isMuted(String k) {
        return mute.contains(k);
    }

    static boolean isBanned(String k) {
        return ban.contains(k);
    }

    static void setBanned(String k, boolean b) {
        if (b) ban.add(k);
        else ban.remove(k);
    }

    static void setMuted(String k, boolean b) {
        if (b) mute.add(k);
        else mute.remove(k);
    }

    static String myAdmKey() {
        for (String k : adm) if (isMe(k)) return k;
        return meId.length() > 0 ? meId : SeatsData.youId();
    }

    static boolean inBan() {
        for (String k : ban) if (isMe(k)) return true;
        return false;
    }

    private static boolean ownerKey(String k) {
        if (RoomSend.own() && isMe(k)) return true;
        JSONArray a = SeatsData.snapshot();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s == null || !s.optBoolean("host", false)) continue;
            String[] ids = { "pid", "userid", "uid", "did", "id" };
            for (String id : ids) {
                if (k.equals(String.valueOf(s.opt(id)))) return true;
            }
        }
        return false;
    }

    private static String q(String s) {
        return JSONObject.quote(s == null ? "" : s);
    }

    private static String csv(HashSet<String> h) {
        StringBuilder b = new StringBuilder();
        for (String s : h) {
            if (b.length() > 0) b.append(',');
            b.append(s);
        }
        return b.toString();
    }

    static void take(JSONArray comments) throws Exception {
        String cur = RoomSend.room();
        if (!cur.equals(room)) {
            room = cur;
            after = 0L;
            primed = false;
            adm.clear();
            ban.clear();
            mute.clear();
        }
        if (cur.length() == 0) return;
        JSONObject st = null;
        JSONObject lk = null;
        JSONObject mu = null;
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.optJSONObject(i);
            if (c == null) continue;
            long id = c.optLong("id", 0L);
            if (id <= after) continue;
            after = id;
            String body = c.optString("body", "");
            if (!body.startsWith(SIG)) continue;
            String[] p = body.substring(SIG.length()).split("\\|", -1);
            String t = p[0];
            if (t.equals("LV")) {
                if (p.length > 2 && p[1].matches("^\\d{5,}$")) {
                    LvKit.put(p[1], MedalCtl.parse(p[2], 0));
                }
            } else if (t.equals("FR")) {
                RoomLook.frGot(c);
                page("\"FR\"," + c.toString());
            } else if (t.equals("LCK")) {
                lk = c;
            } else if (t.equals("MUS")) {
                mu = c;
            } else if (t.equals("ST")) {
                st = c;
            } else if (primed) {
                if (t.equals("MBC")) {
                    /* Chime only when the signal came from someone else. */
                    if (act != null
                        && (p.length <= 1 || !p[1].equals(RoomSend.rid())))
                        act.runOnUiThread(new MainActivity.MbSound(act));
                } else if (t.equals("ENT") && RoomLook.entry(c)) {
                    /* Handled by RoomLook. */
                } else if (t.equals("CPE") && RoomLook.cpe(c)) {
                } else if (t.equals("EMO") && EmoCtl.got(p)) {
                } else if (t.equals("ENT") || t.equals("CPE") || t.equals("EMO")) {
                    page(q(t) + "," + c.toString());
                } else {
                    handle(c, p, true);
                }
            }
        }
        if (st != null) handle(st, st.optString("body").substring(SIG.length()).split("\\|", -1), true);
        if (lk != null) handle(lk, lk.optString("body").substring(SIG.length()).split("\\|", -1), true);
        if (mu != null) handle(mu, mu.optString("body").substring(SIG.length()).split("\\|", -1), true);
        primed = true;
    }

    private static String at(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    private static void handle(JSONObject c, String[] p, boolean flag) {
        handle(c, p, flag, false);
    }

    private static void handle(JSONObject c, String[] p, boolean flag, boolean trusted) {
        boolean host = trusted || c.optBoolean("host", false) || c.optInt("host", 0) == 1;
        String t = p[0];
        if (!host) {
            String target = t.equals("LCK") || t.equals("OFF") ? at(p, 2) : t.equals("KCK") || t.equals("MUT") || t.equals("BAN") ? at(p, 3) : "";
            if (target.length() == 0 || !adm.contains(target)) return;
        }
        boolean own = RoomSend.own();
        if (t.equals("LCK")) {
            if (!own || !host) {
                SeatCtl.signalLocks(at(p, 1));
                if (own) ModCtl.syncServer();
                page("\"LCK\"," + q(at(p, 1)));
            }
        } else if (t.equals("KCK")) {
            if (own) {
                if (at(p, 3).length() > 0 && !isMe(at(p, 1))) page("\"KLOG\"," + q(at(p, 1)));
            } else if (isMe(at(p, 1)) && (host || !amAdmin())) {
                RoomGate.kicked(RoomSend.own() ? "mine" : RoomSend.room(), RoomGate.num(at(p, 2)));
                if (act != null) act.natToast("You were removed from the room for 3 hours");
                RoomState.exit();
            }
        } else if (t.equals("MUT")) {
            String key = at(p, 1);
            if (host || !adm.contains(key) && !ownerKey(key)) {
                if ("1".equals(at(p, 2))) mute.add(key); else mute.remove(key);
                if (own) ModCtl.fromAdmin("mute", key, "1".equals(at(p, 2)));
                if (act != null) act.muteSync();
            }
        } else if (t.equals("OFF")) {
            String key = at(p, 1);
            if (!own && !ownerKey(key) && isMe(key) && (host || !amAdmin()) && SeatCtl.mySeat() > 0) {
                SeatCtl.leave();
                if (act != null) act.natToast("You were removed from the seat");
            }
        } else if (t.equals("BAN")) {
            String key = at(p, 1);
            if (!adm.contains(key) && !ownerKey(key)) {
                boolean on = "1".equals(at(p, 2));
                boolean was = inBan();
                if (on) ban.add(key); else ban.remove(key);
                if (own) ModCtl.fromAdmin("ban", key, on);
                if (act != null && !was && inBan()) act.natToast("Your chat was stopped in this room");
            }
        } else if (t.equals("MUS")) {
            if (!own) page("\"MUS\"," + ("1".equals(at(p, 1)) ? "1" : "0"));
        } else if (t.equals("ST")) {
            if (!own) {
                boolean wasA = amAdmin();
                boolean wasB = inBan();
                adm = set(at(p, 1));
                ban = set(at(p, 2));
                mute = set(at(p, 3));
                if (act != null) {
                    if (!wasA && amAdmin()) act.natToast("You are now an admin");
                    else if (wasA && !amAdmin()) act.natToast("Your admin was removed");
                    if (!wasB && inBan()) act.natToast("The owner stopped your chat");
                }
                if (act != null) act.muteSync();
            }
        } else if (t.equals("VR")) {
            if (!own) VrCtl.sig(p);
        } else if (t.equals("CLR")) {
            if (flag) {
                CommentsData.cut();
                if (act != null && act.roomChat != null) act.roomChat.relist();
                page("\"CLR\"");
            }
        } else if (t.equals("INV")) {
            if (flag) {
                String me = SeatsData.youId();
                if (me.length() > 0 && at(p, 1).equals(me) && (act == null || act.mySeatNow() <= 0)) InviteCtl.invited(MedalCtl.parse(at(p, 2), 0), at(p, 3));
            }
        }
    }

    static boolean stKnown() {
        try {
            if (RoomSend.own() || VoiceCtl.host()) return true;
            String cur = RoomSend.room();
            if (!cur.matches("^u-[0-9a-f]{16}$")) return true;
            if (!cur.equals(stGotRoom)) serverPoll();
            return cur.equals(stGotRoom);
        } catch (Exception e) {
            return true;
        }
    }

    static void serverPoll() {
        try {
            if (RoomSend.own() || VoiceCtl.host()) return;
            String rm = RoomSend.room();
            if (!rm.matches("^u-[0-9a-f]{16}$")) return;
            long t = System.currentTimeMillis();
            if (rm.equals(stRoom) && t - stAt < 5000) return;
            stRoom = rm;
            stAt = t;
            Api.get("/api/rooms/st?room=" + Api.enc(rm), 2, new StGot(rm));
        } catch (Exception e) {
        }
    }

    private static boolean sameList(String a, String b) {
        return set(a).equals(set(b));
    }

    private static String csvSorted(String s, HashSet<String> fallback) {
        return set(s).equals(fallback) ? csv(fallback) : s + "\u0000";
    }

    static boolean muted(JSONObject s) {
        if (s == null) return false;
        for (String id : new String[] { "pid", "userid", "uid", "did", "id" }) {
            Object o = s.opt(id);
            if (o != null && mute.contains(String.valueOf(o))) return true;
        }
        return false;
    }

    static boolean mutedMe() {
        for (String k : mute) if (isMe(k)) return true;
        return false;
    }

    static void ownerLists(String a, String b, String m) {
        adm = set(a);
        ban = set(b);
        mute = set(m);
    }

    /* Page events are not forwarded anywhere. */
    private static void page(String args) {
    }

    static final class StGot implements Api.Callback {
        final String code;

        StGot(String c) {
            code = c;
        }

        public void done(Api.Result r) {
            if (r == null || !r.ok || r.json == null || !r.json.optBoolean("ok", false)) return;
            if (!code.equals(RoomSend.room()) || RoomSend.own()) return;
            stGotRoom = code;
            SeatCtl.setPartnerFromServer(r.json.optInt("ps", 0) == 1);
            RoomPerm.fromServer(code, r.json);
            String lk = r.json.optString("lk", "");
            if (r.json.has("lk") && !sameList(lk, SeatCtl.lockedList())) SeatCtl.signalLocks(lk);
            String a = r.json.optString("adm", "");
            String b = r.json.optString("ban", "");
            String m = r.json.optString("mute", "");
            if (!csv(adm).equals(csvSorted(a, adm))
                || !csv(ban).equals(csvSorted(b, ban))
                || !csv(mute).equals(csvSorted(m, mute))) {
                handle(new JSONObject(), ("ST|" + a + "|" + b + "|" + m).split("\\|", -1), false, true);
            }
        }
    }

    static final class Take implements Runnable {
        final JSONArray array;

        Take(JSONArray a) {
            array = a;
        }

        public void run() {
            try {
                take(array);
            } catch (Exception e) {
            }
        }
    }
}
