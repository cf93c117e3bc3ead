/*
 * Turns a "people" JSON payload into the member list the UI shows. build checks the payload and
 * asks ensure to refresh the audience cache, then fill merges the connected peers from
 * SeatsData.snapshot with the cached audience into ordered rows. The cache fields are static state
 * guarded by the class lock. Network replies land in got, which updates the cache, notifies the
 * single Listener and replays a more() request that arrived while a fetch was busy. Ids that can't
 * be shown yet are looked up in the background through IdAsk into IDS, and the listener is told so
 * that a later build shows them.
 */
package com.lannodor.app;

/** Builds the People list (seated members first, then listeners) and keeps the cached room
 *  audience (refreshed at most every 8 s) along with id, level and admin lookups. */
public class PeopleData {

    interface Listener { void changed(); }
    /**
     * Only one listener is kept; setListener replaces it, and both got and IdAsk read it under the
     * class lock before calling it.
     */
    private static Listener listener;
    static synchronized void setListener(Listener l) { listener = l; }

    /** a copy of the cached audience rows. */
    static synchronized org.json.JSONArray audience() {
        // The copy is made by serializing and reparsing, so callers never hold the cached array
        // itself; if parsing fails they get an empty array.
        try { return new org.json.JSONArray(aud.toString()); } catch (Exception e) { return new org.json.JSONArray(); }
    }

    static synchronized void clear() {
        // Resetting audKey to "" makes any reply still in flight fail the key check in got,
        // because real keys always contain "|".
        aud = new org.json.JSONArray(); listeners = 0;
        audKey = ""; audAt = 0; busy = false; ctxPath = ""; pendingMore = false;
    }

    // ── audience cache ──
    private static org.json.JSONArray aud = new org.json.JSONArray();
    private static int listeners = 0;
    /**
     * audKey is "rid|own|hr" for the room the cache belongs to; audAt is the time of the last
     * successful fetch, and 0 means never.
     */
    private static String audKey = ""; private static long audAt = 0;
    private static final long STALE_MS = 8000L;
    /**
     * busy allows only one audience request at a time; pendingMore records a more() call made
     * while busy so that got can replay it.
     */
    private static boolean busy = false; private static String ctxPath = ""; private static boolean pendingMore = false;

    /**
     * For example null, false, 0, 0.0, "", "0" and "false" are false, while "1", "no" and "true"
     * are true.
     */
    private static boolean truthy(Object o) {                 // loose truthiness over JSON values
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        String s = String.valueOf(o); return s.length() > 0 && !"0".equals(s) && !"false".equals(s);
    }

    /**
     * With own set, hr is ignored: ("abc", true, "x", 0, 50) gives the id, then
     * "&own=1&offset=0&limit=50".
     */
    static String audUrl(String id, boolean own, String hr, int offset, int limit) {
        return "/api/rooms/audience?id=" + Api.enc(id) + (own ? "&own=1" : "&room=" + Api.enc(hr)) +
            "&offset=" + offset + "&limit=" + limit;
    }

    /** resets the cache on a room change and fires the audience request once the cache is 8 s stale. */
    static void ensure(String rid, boolean own, String hr) {
        String k = rid + "|" + (own ? 1 : 0) + "|" + hr;
        final String path;
        synchronized (PeopleData.class) {
            // A room change empties the cache and zeroes audAt, so the freshness check below
            // cannot skip the first fetch for the new room.
            if (!k.equals(audKey)) { aud = new org.json.JSONArray(); listeners = 0; audAt = 0; audKey = k; }
            if (busy) return;
            if (System.currentTimeMillis() - audAt < STALE_MS && audAt != 0) return;
            // The refresh reloads from offset 0 as many rows as are already held, clamped to
            // 50..200: 0 rows gives 50, 120 gives 120 and 350 gives 200.
            busy = true; path = ctxPath = audUrl(rid, own, hr, 0, Math.min(200, Math.max(50, aud.length())));
        }
        final String kk = k;
        // The request is sent outside the lock; kk lets got discard a reply that arrives after the
        // room has changed.
        Api.get(path, 2, new Api.Callback() { public void done(Api.Result r) { got(kk, r, false); } });
    }

    /** next 50 audience rows past what's loaded. */
    static void more() {
        final String kk; final String ctx;
        synchronized (PeopleData.class) {
            // While busy, or before any ensure, the request is only marked and not dropped; got
            // replays it after the current reply.
            if (busy || audKey.length() == 0) { pendingMore = true; return; }
            kk = audKey;
            // The -1 limit keeps an empty trailing hr, so "r|1|" still splits into three parts and
            // p[1] "1" means own.
            String[] p = kk.split("\\|", -1);
            // The page starts at the loaded count: with 120 rows held this asks for offset 120
            // with limit 50.
            int offset = aud.length(); busy = true;
            ctx = audUrl(p[0], "1".equals(p[1]), p.length > 2 ? p[2] : "", offset, 50);
        }
        Api.get(ctx, 2, new Api.Callback() { public void done(Api.Result r) { got(kk, r, true); } });
    }

    private static void got(String kk, Api.Result r, boolean append) {
        Listener l; boolean retry;
        synchronized (PeopleData.class) {
            // busy is cleared for every reply, even a failed or stale one, so later ensure or more
            // calls can fire again.
            busy = false;
            if (kk.equals(audKey) && r != null && r.ok && r.json != null && truthy(r.json.opt("ok"))) {
                listeners = r.json.optInt("listeners", 0);
                audAt = System.currentTimeMillis();
                org.json.JSONArray list = r.json.optJSONArray("members"); if (list == null) list = new org.json.JSONArray();
                if (append) {
                    java.util.HashSet<String> ids = new java.util.HashSet<>();
                    // Rows without an id all count as "", so once one such row is held, further
                    // id-less rows are not appended.
                    for (int i = 0; i < aud.length(); i++) { org.json.JSONObject m = aud.optJSONObject(i); if (m != null) ids.add(m.optString("id", "")); }
                    for (int i = 0; i < list.length(); i++) { org.json.JSONObject m = list.optJSONObject(i); if (m != null && !ids.contains(m.optString("id", ""))) aud.put(m); }
                } else aud = list;
            } else if (r != null && !r.ok) audAt = System.currentTimeMillis() - (STALE_MS - 2000); // backoff
            // The listener and the replayed more() run after the lock is released, so more() takes
            // the lock again on its own.
            retry = pendingMore; pendingMore = false; l = listener;
        }
        if (l != null) l.changed();
        if (retry) more();
    }

    // ── id / level / admin lookups ──
    /** the member's shown id: for self, or for the host unless ownerOrSelf is set, the caller's
     *  meId; otherwise the member's own user id, a numeric uid, or the resolved ids map. */
    private static String ppId(org.json.JSONObject v, boolean self, boolean ownerOrSelf, String meId, org.json.JSONObject ids) {
        if (!self && (!truthy(v.opt("host")) || ownerOrSelf)) {
            String id = v.optString("userid", "");       if (id.length() > 0) return id;
            // A uid is used only if it is all digits and at least five long: "12345" qualifies,
            // "1234" and "u12345" do not.
            String uid = v.optString("uid", "");         if (uid.matches("^\\d{5,}$")) return uid;
            // An empty result here is what makes row start a background lookup for this member.
            String k = key(v); return ids != null ? ids.optString(k, "") : "";
        }
        return meId;
    }
    private static String key(org.json.JSONObject v) {   // first non-empty of id, uid, did, name
        String[] order = { "id", "uid", "did", "name" };
        for (String p : order) { String s = v.optString(p, ""); if (s.length() > 0) return s; }
        return "";
    }
    private static int levelOf(org.json.JSONObject v, boolean self, int mlv, org.json.JSONObject lvu) {
        if (self) return mlv;
        // Self takes the caller's mlv; otherwise lv, then level, and 0 means no level is known
        // yet.
        int lv = v.optInt("lv", 0); if (lv == 0) lv = v.optInt("level", 0);
        if (lv == 0 && lvu != null) {                     // level map, keyed by any of these ids
            String[] ks = { "userid", "uid", "by", "pub", "did", "id" };
            // Keys are tried in the listed order; a key mapped to 0 lets the search go on to the
            // next key.
            for (String k : ks) { String s = v.optString(k, ""); if (s.length() > 0 && lvu.has(s)) { lv = lvu.optInt(s, 0); if (lv > 0) break; } }
        }
        return lv;
    }

    static String build(String jsonText) {
        // Any text that isn't a complete people payload with nat 1, including unparseable text,
        // comes back exactly as given.
        if (jsonText == null || jsonText.indexOf("\"people\"") < 0) return jsonText;   // cheap reject
        try {
            org.json.JSONObject d = new org.json.JSONObject(jsonText);
            if (!"people".equals(d.optString("kind", "")) || d.optInt("nat", 0) != 1) return jsonText;
            String rid = d.optString("rid", "");
            // The fetch is asynchronous, so this build uses whatever the cache holds now; the
            // listener call after the reply lets the caller build again.
            if (rid.length() > 0) ensure(rid, d.optInt("own", 0) == 1, d.optString("hr", ""));
            org.json.JSONArray swarm = SeatsData.snapshot();
            if (swarm == null) return jsonText;          // nothing to map from yet
            fill(d, swarm);
            return d.toString();
        } catch (Exception e) { return jsonText; }
    }

    private static void fill(org.json.JSONObject d, org.json.JSONArray swarm) throws Exception {
        String YOU_ID = SeatsData.youId();
        boolean vw = d.optInt("vw", 0) == 1;
        int my = d.optInt("ms", 0), mlv = d.optInt("mlv", 0), mt = d.optInt("mt", 0);
        boolean meSpk = mt == 1;
        org.json.JSONObject me = d.optJSONObject("me");
        org.json.JSONObject ids = idsAll(d.optJSONObject("ids"));
        org.json.JSONObject adm = admJava(d.optJSONObject("adm"));
        org.json.JSONObject lvu = d.optJSONObject("lvu");
        String meId = me != null ? me.optString("id", "") : "";
        String base = d.optString("b", Api.base());

        // Split the connected peers into the seated (host or a seat number) and the listeners.
        java.util.ArrayList<org.json.JSONObject> swarmList = new java.util.ArrayList<>();
        for (int i = 0; i < swarm.length(); i++) { org.json.JSONObject s = swarm.optJSONObject(i); if (s != null) swarmList.add(s); }
        if (swarmList.isEmpty()) return;                  // nothing connected yet

        int[] seat = new int[swarmList.size()];
        for (int i = 0; i < swarmList.size(); i++) {
            org.json.JSONObject s = swarmList.get(i);
            // The caller's own seat comes from the payload's ms, not from its own swarm entry.
            seat[i] = YOU_ID.length() > 0 && s.optString("id", "").equals(YOU_ID) ? my : s.optInt("seat", 0);
        }
        java.util.ArrayList<org.json.JSONObject> seated = new java.util.ArrayList<>();
        java.util.ArrayList<org.json.JSONObject> listeners = new java.util.ArrayList<>();
        java.util.HashSet<String> swarmIds = new java.util.HashSet<>();
        for (int i = 0; i < swarmList.size(); i++) {
            org.json.JSONObject s = swarmList.get(i);
            swarmIds.add(s.optString("id", ""));
            // The host counts as seated even with seat 0.
            if (truthy(s.opt("host")) || seat[i] > 0) seated.add(s); else listeners.add(s);
        }
        int[] seatBy = new int[seated.size()];            // seat number for each seated entry
        // indexOf finds the same object that was taken from swarmList, giving back its seat
        // number.
        for (int i = 0; i < seated.size(); i++) seatBy[i] = seat[swarmList.indexOf(seated.get(i))];
        java.util.ArrayList<Integer> order = new java.util.ArrayList<>();
        for (int i = 0; i < seated.size(); i++) order.add(i);
        final java.util.ArrayList<org.json.JSONObject> sArr2 = seated; final int[] seatA2 = seatBy;
        // Indices are sorted host first, then by ascending seat: seats 3, host and 1 give the
        // order host, 1, 3.
        java.util.Collections.sort(order, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                boolean aH = truthy(sArr2.get(a).opt("host")), bH = truthy(sArr2.get(b).opt("host"));
                if (aH != bH) return bH ? 1 : -1;        // host first
                return seatA2[a] - seatA2[b];
            }
        });

        // the cached audience adds the listeners not already connected; seated or host rows are skipped.
        org.json.JSONArray audArr; int heardCount;
        // Only the array reference and count are taken under the lock; the loops below read that
        // array without holding it.
        synchronized (PeopleData.class) { audArr = aud; heardCount = PeopleData.listeners; }
        java.util.HashSet<String> audIds = new java.util.HashSet<>();
        for (int i = 0; i < audArr.length(); i++) { org.json.JSONObject a = audArr.optJSONObject(i); if (a != null) audIds.add(a.optString("id", "")); }
        // Despite its name this holds every connected id, seated or not, so audience rows for any
        // connected peer are not listed twice.
        java.util.HashSet<String> seatedIds = new java.util.HashSet<>(swarmIds);
        int shownFromAud = 0;
        // Counts connected listeners that the audience doesn't contain; they are shown but are not
        // part of the loaded audience.
        for (int i = 0; i < listeners.size(); i++) if (!audIds.contains(listeners.get(i).optString("id", ""))) shownFromAud++;
        for (int i = 0; i < audArr.length(); i++) {
            org.json.JSONObject a = audArr.optJSONObject(i); if (a == null) continue;
            if (seatedIds.contains(a.optString("id", "")) || truthy(a.opt("host")) || a.optInt("seat", 0) > 0) continue;
            listeners.add(a);
        }
        // For example 300 heard, 120 loaded and 5 connected-only listeners leave 175 to load, and
        // the result never goes below 0.
        int remaining = Math.max(0, heardCount - audArr.length() - shownFromAud);

        org.json.JSONArray out = new org.json.JSONArray();
        final long now = System.currentTimeMillis();
        for (int i = 0; i < order.size(); i++) {
            org.json.JSONObject v = seated.get(order.get(i)); int sn = seatBy[order.get(i)];
            String lbl = truthy(v.opt("host")) ? "Owner" : "No." + sn;
            // The host's row has onSeat false even though it is listed among the seated rows.
            out.put(row(v, lbl, !truthy(v.opt("host")), YOU_ID, vw, me, meId, ids, adm, lvu, mlv, base, now, meSpk));
        }
        for (int i = 0; i < listeners.size(); i++) out.put(row(listeners.get(i), "", false, YOU_ID, vw, me, meId, ids, adm, lvu, mlv, base, now, meSpk));
        int cnt = d.optInt("cnt", 0);
        // The count appears only when it is above 1: cnt 5 gives "Room Member (5)" and 1 gives
        // "Room Member".
        d.put("title", "Room Member" + (cnt > 1 ? " (" + cnt + ")" : ""));
        d.put("rows", out); d.put("more", remaining > 0 ? "Load more (" + remaining + ")" : "");
        // The input-only fields are removed, so the returned payload carries the display fields
        // and keeps the other keys, such as kind.
        for (String k : new String[]{ "nat", "rid", "own", "hr", "cnt", "ms", "mt", "me", "ids", "adm", "lvu", "mlv", "vw", "b" }) d.remove(k);
    }

    /** the given ids map merged with the resolved ids cache; cached entries win. */
    private static org.json.JSONObject idsAll(org.json.JSONObject bulk) {
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            // Bulk entries are copied first, so any IDS entry with the same key overwrites them;
            // an exception leaves whatever was copied so far.
            if (bulk != null) { java.util.Iterator<String> it = bulk.keys(); while (it.hasNext()) { String k = it.next(); o.put(k, bulk.opt(k)); } }
            synchronized (IDS) {
                java.util.Iterator<String> it = IDS.keys();
                while (it.hasNext()) { String k = it.next(); o.put(k, IDS.opt(k)); }
            }
        } catch (Exception e) {}
        return o;
    }
    /** the admin map: the owner's mod lists or the room signal's, falling back to the given one. */
    private static org.json.JSONObject admJava(org.json.JSONObject bulk) {
        try {
            // The owner's own mod lists are used when RoomSend.own() is set; otherwise the admin
            // map comes from the room signal.
            org.json.JSONObject own = RoomSend.own() ? ModCtl.lists().optJSONObject("adm") : RoomSig.admJson();
            // An empty map is used only when no bulk map was given; otherwise the given one wins.
            if (own != null && (own.length() > 0 || bulk == null)) return own;
        } catch (Exception e) {}
        return bulk;
    }

    // background id resolution; each member key is tried once.
    private static final org.json.JSONObject IDS = new org.json.JSONObject();
    /**
     * TRIED is never cleared, not even by clear(), so a key whose lookup failed is not looked up
     * again.
     */
    private static final java.util.HashSet<String> TRIED = new java.util.HashSet<>();

    private static void resolve(org.json.JSONObject v) {
        final String k = key(v); if (k.length() == 0) return;
        // The check and the mark happen together under the IDS lock, so overlapping builds start
        // at most one lookup per key.
        synchronized (IDS) { if (TRIED.contains(k) || IDS.has(k)) return; TRIED.add(k); }
        java.util.ArrayList<String> cands = new java.util.ArrayList<>();   // every distinct handle, in order
        String[] fields = { "uid", "pid", "did", "id" };
        // The candidates are uid, pid, did and id in that order, with repeated values dropped.
        for (String f : fields) { String s = v.optString(f, ""); if (s.length() > 0 && !cands.contains(s)) cands.add(s); }
        if (!cands.isEmpty()) new IdAsk(k, cands).next();
    }
    /** tries each candidate handle until one resolves to a user with a uid. */
    static final class IdAsk implements Api.Callback {
        final String k; final java.util.ArrayList<String> cands; int i = 0;
        IdAsk(String k, java.util.ArrayList<String> cands) { this.k = k; this.cands = cands; }
        /**
         * Each call moves to the next candidate; when all are used up it stops silently and the
         * key stays marked as tried.
         */
        void next() { if (i >= cands.size()) return; Api.get("/api/users/" + Api.enc(cands.get(i++)), 0, this); }
        public void done(Api.Result r) {
            org.json.JSONObject u = (r != null && r.ok && r.json != null) ? r.json.optJSONObject("user") : null;
            String uid = u != null ? u.optString("uid", "") : "";
            if (uid.length() == 0) { next(); return; }                 // try the next candidate
            // The result is stored under key(v), the same key ppId reads through the merged map
            // from idsAll.
            synchronized (IDS) { try { IDS.put(k, uid); } catch (Exception e) {} }
            Listener l; synchronized (PeopleData.class) { l = listener; }
            if (l != null) l.changed();
        }
    }

    /** one People row for a member. */
    private static org.json.JSONObject row(org.json.JSONObject v, String label, boolean onSeat,
            String YOU_ID, boolean vw, org.json.JSONObject me, String meId, org.json.JSONObject ids,
            org.json.JSONObject adm, org.json.JSONObject lvu, int mlv, String base, long now, boolean meSpk) throws Exception {
        // The non-empty check keeps an unknown YOU_ID from matching every peer that has no id.
        boolean isMe = YOU_ID.length() > 0 && v.optString("id", "").equals(YOU_ID);
        // vw is passed as ownerOrSelf, so when set even the host shows its own id instead of meId.
        String pid = ppId(v, isMe, vw, meId, ids);
        if (pid.length() == 0 && !isMe) resolve(v);      // resolve in background so the next build shows the id
        // Without a shown id, the row falls back to the connection id for its key and for the
        // admin lookup below.
        String memberKey = pid.length() > 0 ? pid : v.optString("id", "");
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("k", memberKey);
        o.put("mid", v.optString("id", ""));
        String name = isMe && me != null && me.optString("nm", "").length() > 0 ? me.optString("nm", "") : v.optString("name", "");
        o.put("n", name.length() > 0 ? name : "User");
        // LvKit.of is used only when neither the row nor lvu gives a level for another member.
        int lv = levelOf(v, isMe, mlv, lvu); if (lv == 0 && !isMe) lv = LvKit.of(v);
        if (lv > 0) o.put("lv", new org.json.JSONObject().put("t", "Lv." + lv));
        o.put("b", label);                                // seat label ("Owner", "No.n" or empty)
        o.put("bs", onSeat ? 1 : 0);
        // The caller's photos come from me.u when present; everyone else's come from
        // SeatsData.photos with the payload's base.
        o.put("u", isMe && me != null && me.optJSONArray("u") != null ? me.optJSONArray("u") : SeatsData.photos(v, base));
        String emoji = isMe && me != null ? me.optString("e", "") : v.optString("emoji", "");
        o.put("e", emoji.length() > 0 ? emoji : "\uD83D\uDE42");
        boolean spk = isMe ? meSpk : SeatsData.speakingNow(v, now);
        o.put("sp", spk ? 1 : 0);
        org.json.JSONArray chips = new org.json.JSONArray();
        if (pid.length() > 0) chips.put(new org.json.JSONObject().put("t", "ID " + pid).put("c", ""));
        if (spk) chips.put(new org.json.JSONObject().put("t", "Speaking").put("c", "sp"));
        if (isMe) chips.put(new org.json.JSONObject().put("t", "You").put("c", "me"));
        // The admin map is looked up by memberKey, so it must be keyed by the shown id or, failing
        // that, by the connection id.
        if (adm != null && truthy(adm.opt(memberKey))) chips.put(new org.json.JSONObject().put("t", "Admin").put("c", "ad"));
        o.put("ch", chips);
        return o;
    }
}
