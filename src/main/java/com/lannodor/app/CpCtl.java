/*
 * My CP (couple) data and the CP actions. load() fetches GET /api/cp/me (flag 0): my pair (the
 * same "pair" shape as /api/cp/of, plus exp), the CP levels with their reward art and entry
 * animation, the CP rings with my ring ownership (ring_own, ring_on) and the CP invitations I
 * received (inv). A good answer is kept in memory and, per session id, in the preferences; it is
 * handed to StoreCtl.setCp so the store lists rings and level rewards, and the shell is refilled.
 * Only one load runs at a time; a load asked for meanwhile runs when it ends. me() remembers who
 * I am, fill() writes the "cp" part of the snapshot that NCp draws, card() gives my profile's CP
 * card and myRoomPair() my pair for the seat rings. act() runs the links NCp's buttons send
 * through NClick.CPACT: invite, share, accept, decline, break, ring.buy, ring.use, prof, rank.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/** CP data, the CP page's snapshot part and its actions. */
final class CpCtl {
    private CpCtl() {}

    private static MainActivity act;
    private static SharedPreferences sp;
    /** The last good /api/cp/me answer for forSid; null until loaded or restored. */
    private static volatile JSONObject data = null;
    private static String forSid = "";
    private static boolean busy = false, again = false, failed = false, acting = false;
    /** My identity from the shell snapshot: profile ID, name and emoji. */
    private static String meId = "", meName = "", meEmoji = "\uD83D\uDE42";

    static void init(MainActivity a) {
        act = a;
        try {
            sp = a.getApplicationContext().getSharedPreferences("lannodor_cp", Context.MODE_PRIVATE);
        } catch (Exception e) { sp = null; }
    }

    /** A session change drops the data and restores the new session's saved copy. */
    private static synchronized void same() {
        String sid = Api.sid();
        if (sid.equals(forSid)) return;
        forSid = sid;
        data = null; failed = false;
        try {
            String s = sp == null || sid.length() == 0 ? "" : sp.getString("d_" + sid, "");
            if (s.length() > 0) data = new JSONObject(s);
        } catch (Exception ignored) { data = null; }
    }

    static void load() {
        same();
        if (!Api.hasSession()) return;
        if (busy) { again = true; return; }
        busy = true;
        Api.get("/api/cp/me", 0, new Got(forSid));
    }

    static final class Got implements Api.Callback {
        final String sid;
        Got(String s) { sid = s; }
        public void done(Api.Result r) {
            busy = false;
            if (sid.equals(Api.sid())) {
                if (r != null && r.ok && r.json != null) {
                    data = r.json; failed = false;
                    try { if (sp != null) sp.edit().putString("d_" + sid, r.json.toString()).apply(); } catch (Exception ignored) {}
                    StoreCtl.setCp(r.json);
                } else failed = true;
                refill();
            }
            if (again) { again = false; load(); }
        }
    }

    private static void refill() { if (act != null && act.shell != null) act.shell.requestRefill(); }

    /** Cached data with levels[{lvl, exp, entry, frame, bg, vehicle, icon}], or null. */
    static JSONObject data() { same(); return data; }

    private static JSONObject pair() {
        JSONObject d = data();
        JSONObject p = d == null ? null : d.optJSONObject("pair");
        return p != null && p.optJSONObject("b") != null ? p : null;
    }

    /** My profile CP card in UserFeed.cpShape form, or null without a pair. */
    static JSONObject card() {
        JSONObject p = pair();
        if (p == null) return null;
        try { return UserFeed.cpShape(p); } catch (Exception e) { return null; }
    }

    /**
     * My pair for the seat rings: a/as are my IDs, b/bs my partner's uid and short id, plus the
     * level and icon. Null without a pair.
     */
    static JSONObject myRoomPair() {
        JSONObject p = pair();
        if (p == null) return null;
        try {
            JSONObject b = p.optJSONObject("b");
            String a = meId.length() > 0 ? meId : HomeData.myId();
            return new JSONObject().put("a", a.length() > 0 ? a : Api.sid()).put("as", Api.sid())
                    .put("b", b.optString("uid", b.optString("short", ""))).put("bs", b.optString("short", ""))
                    .put("lvl", Math.max(1, p.optInt("lvl", 1))).put("icon", p.optString("icon", ""));
        } catch (Exception e) { return null; }
    }

    /** Profile photo URL for a user id. */
    static String phU(String id) {
        return Api.base() + "/api/profile/photo/" + Api.enc(id) + ".jpg?v=1";
    }

    /** Remembers my profile ID, name and emoji from the snapshot's "me". */
    static void me(JSONObject snap) {
        JSONObject m = snap == null ? null : snap.optJSONObject("me");
        if (m == null) return;
        Object id = m.opt("id");
        if (id != null) meId = String.valueOf(id);
        meName = m.optString("name", meName);
        meEmoji = m.optString("emoji", meEmoji);
    }

    /** Level icon: the server's, else the bundled one for the level (1..10). */
    static String lvIcon(String icon, int lvl) {
        return icon != null && icon.length() > 0 ? FrameKit.abs(icon)
                : "file:///android_asset/cp/lv" + Math.max(1, Math.min(10, lvl)) + ".webp";
    }

    /**
     * Writes snap.cp for NCp: st (load, ok, err), me, pair{pn, pu, puid, lvl, days, exp, next,
     * icon, ring}, levels[{lvl, exp, icon, imgs, got}], rings[{id, name, price, days, img, own,
     * on}] and inv[{uid, name, pub, av}].
     */
    static void fill(JSONObject snap) {
        if (snap == null) return;
        try {
            JSONObject d = data();
            JSONObject o = new JSONObject();
            o.put("st", d != null ? "ok" : failed ? "err" : "load");
            o.put("me", new JSONObject().put("name", meName).put("emoji", meEmoji).put("id", meId));
            JSONObject p = pair();
            JSONArray levels = d == null ? null : d.optJSONArray("levels");
            int mine = p == null ? 0 : Math.max(1, p.optInt("lvl", 1));
            if (p != null) {
                JSONObject card = UserFeed.cpShape(p);
                JSONObject b = p.optJSONObject("b");
                long next = 0;
                for (int i = 0; levels != null && i < levels.length(); i++) {
                    JSONObject l = levels.optJSONObject(i);
                    if (l != null && l.optInt("lvl") == mine + 1) next = l.optLong("exp", 0);
                }
                o.put("pair", new JSONObject().put("pn", card.optString("pn")).put("pu", card.optJSONArray("pu"))
                        .put("puid", b.optString("short", b.optString("uid", "")))
                        .put("lvl", mine).put("days", p.optInt("days", 0)).put("exp", p.optLong("exp", 0))
                        .put("next", next).put("icon", card.optString("icon")).put("ring", card.optString("ring")));
            }
            JSONArray lv = new JSONArray();
            for (int i = 0; levels != null && i < levels.length(); i++) {
                JSONObject l = levels.optJSONObject(i);
                if (l == null) continue;
                int n = l.optInt("lvl", 0);
                JSONArray imgs = new JSONArray();
                for (String k : new String[]{"frame", "bg", "vehicle"}) {
                    String u = l.optString(k, "");
                    // Video entries have no still picture to show.
                    if (u.length() > 0 && !u.matches("(?i).*\\.(mp4|webm|svga)$")) imgs.put(FrameKit.abs(u));
                }
                lv.put(new JSONObject().put("lvl", n).put("exp", l.optLong("exp", 0))
                        .put("icon", lvIcon(l.optString("icon", ""), n)).put("imgs", imgs).put("got", p != null && n <= mine ? 1 : 0));
            }
            o.put("levels", lv);
            JSONArray rg = new JSONArray();
            JSONArray rings = d == null ? null : d.optJSONArray("rings");
            JSONObject own = d == null ? null : d.optJSONObject("ring_own");
            long on = d == null ? 0 : d.optLong("ring_on", 0);
            for (int i = 0; rings != null && i < rings.length(); i++) {
                JSONObject r = rings.optJSONObject(i);
                if (r == null) continue;
                String id = String.valueOf(r.opt("id"));
                long exp = own == null ? -1 : own.optLong(id, -1);
                // An expiry of 0 means forever; a past one means no longer owned.
                boolean owned = own != null && own.has(id) && (exp == 0 || exp > System.currentTimeMillis());
                rg.put(new JSONObject().put("id", id).put("name", r.optString("name", "Ring"))
                        .put("price", r.optLong("price", 0)).put("days", r.optInt("days", 0))
                        .put("img", FrameKit.abs(r.optString("img", ""))).put("own", owned ? 1 : 0)
                        .put("on", String.valueOf(on).equals(id) && on > 0 ? 1 : 0));
            }
            o.put("rings", rg);
            JSONArray inv = new JSONArray();
            JSONArray ri = d == null ? null : d.optJSONArray("inv");
            for (int i = 0; ri != null && i < ri.length(); i++) {
                JSONObject v = ri.optJSONObject(i);
                if (v == null) continue;
                String uid = v.optString("uid", "");
                inv.put(new JSONObject().put("uid", uid).put("name", v.optString("name", "User"))
                        .put("pub", v.optString("short", uid)).put("av", uid.length() > 0 ? phU(uid) : ""));
            }
            o.put("inv", inv);
            snap.put("cp", o);
        } catch (Exception ignored) {}
    }

    // ---- actions ------------------------------------------------------------------------------

    private static void toast(String s) { if (act != null && s != null && s.length() > 0) act.natToast(s); }

    /** Runs one CP link; ownerId is the user or ring it is about. */
    static void act(String href, String ownerId) {
        if (href == null) return;
        String id = ownerId == null ? "" : ownerId.trim();
        try {
            if (href.equals("invite")) askInvite();
            else if (href.equals("share")) { if (act != null && act.shell != null) PfCtl.cpSend("", act.shell.snap); }
            else if (href.equals("accept")) post("/api/cp/accept", new JSONObject().put("uid", id), "\uD83D\uDC95 You are a CP now!");
            else if (href.equals("decline")) post("/api/cp/decline", new JSONObject().put("uid", id), "Declined");
            else if (href.equals("break")) askBreak();
            else if (href.equals("ring.buy")) askRing(id);
            else if (href.equals("ring.use")) post("/api/cp/ring/use", new JSONObject().put("ring", ringArg(id)), "0".equals(id) ? "Ring removed" : "\uD83D\uDC8D Ring in use");
            else if (href.equals("prof")) { if (id.length() > 0 && act != null && act.shell != null) act.shell.openUserProf(id); }
            else if (href.equals("rank")) { if (act != null) HomeCards.RankPage.open(act, true); }
        } catch (Exception e) { CrashLog.soft("CpCtl.act", e); }
    }

    /** Ring ids go to the server as numbers when they are numeric. */
    private static Object ringArg(String id) {
        try { return Long.parseLong(id); } catch (Exception e) { return id; }
    }

    /** Posts one CP action; a good answer toasts okMsg (or the server's msg) and reloads. */
    static void post(String path, JSONObject body, String okMsg) {
        if (acting) return;
        acting = true;
        Api.post(path, body, 0, new Done(okMsg));
    }

    static final class Done implements Api.Callback {
        final String okMsg;
        Done(String m) { okMsg = m; }
        public void done(Api.Result r) {
            acting = false;
            if (r != null && r.ok && (r.json == null || r.json.optBoolean("ok", true))) {
                String m = r.json == null ? "" : r.json.optString("msg", "");
                toast(m.length() > 0 ? m : okMsg);
                if (r.json != null && r.json.opt("diamonds") instanceof Number) GiftCtl.setBal(r.json.optLong("diamonds"));
            } else {
                String m = r == null ? "" : r.error();
                toast(r != null && r.noNet ? "No internet" : (m.length() > 0 ? m : "Try again"));
            }
            load();
        }
    }

    private static void askInvite() {
        if (act == null) return;
        EditText in = new EditText(act);
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setHint("User ID");
        int pad = NUi.dp(20);
        in.setPadding(pad, pad / 2, pad, pad / 2);
        try {
            new AlertDialog.Builder(act).setTitle(NMe.tr("Invite your CP"))
                    .setView(in)
                    .setPositiveButton(NMe.tr("Send"), new InviteYes(in))
                    .setNegativeButton(NMe.tr("Cancel"), null).show();
        } catch (Exception ignored) {}
    }

    static final class InviteYes implements DialogInterface.OnClickListener {
        final EditText in;
        InviteYes(EditText e) { in = e; }
        public void onClick(DialogInterface d, int w) {
            String to = in.getText().toString().replaceAll("\\D", "");
            if (to.length() < 5) { toast("Enter the user's ID"); return; }
            if (to.equals(meId)) { toast("You cannot invite yourself"); return; }
            try { post("/api/cp/invite", new JSONObject().put("to", to), "CP invitation sent"); } catch (Exception ignored) {}
        }
    }

    private static void askBreak() {
        if (act == null) return;
        try {
            new AlertDialog.Builder(act).setMessage("Break up with your CP? All CP EXP will be lost.")
                    .setPositiveButton("Break up", new BreakYes())
                    .setNegativeButton(NMe.tr("Cancel"), null).show();
        } catch (Exception ignored) {}
    }

    static final class BreakYes implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface d, int w) { post("/api/cp/break", new JSONObject(), "CP ended"); }
    }

    private static void askRing(String id) {
        JSONObject d = data();
        JSONArray rings = d == null ? null : d.optJSONArray("rings");
        JSONObject r = null;
        for (int i = 0; rings != null && i < rings.length(); i++) {
            JSONObject o = rings.optJSONObject(i);
            if (o != null && String.valueOf(o.opt("id")).equals(id)) r = o;
        }
        if (r == null || act == null) return;
        int days = r.optInt("days", 0);
        try {
            new AlertDialog.Builder(act).setTitle(r.optString("name", "Ring"))
                    .setMessage("Buy for " + FamMy.comma(r.optLong("price", 0)) + " coins"
                            + (days > 0 ? " (" + days + " days)" : "") + "?")
                    .setPositiveButton("Buy", new RingYes(id))
                    .setNegativeButton(NMe.tr("Cancel"), null).show();
        } catch (Exception ignored) {}
    }

    static final class RingYes implements DialogInterface.OnClickListener {
        final String id;
        RingYes(String i) { id = i; }
        public void onClick(DialogInterface d, int w) {
            try {
                post("/api/cp/ring/buy", new JSONObject().put("ring", ringArg(id)),
                        pair() != null ? "\uD83D\uDC8D Ring bought and in use!" : "\uD83D\uDC8D Ring bought! It shows when you have a CP");
            } catch (Exception ignored) {}
        }
    }
}
