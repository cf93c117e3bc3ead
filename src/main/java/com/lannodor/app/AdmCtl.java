/*
 * Keeps one static open flag for the Admins popup and renders it through the activity's room
 * dialog as a JSON payload of kind "adm". `init` must run first, since every entry point returns
 * early while the activity is null. `openList` checks room ownership before opening; `push`
 * rebuilds the rows from the "adm" object in `ModCtl.lists()` and renders them only while the
 * popup is open. Each row is enriched from the seat snapshot when that user is seated.
 */
package com.lannodor.app;

/** Admins popup toggle, opened from the room tools. */
final class AdmCtl {
    private AdmCtl() {}

    private static MainActivity act;
    /**
     * `push` renders only while this is true, so refreshes that arrive after `close` are dropped.
     */
    private static volatile boolean open = false;

    static void init(MainActivity a) { act = a; }
    static boolean on() { return open; }

    /** Open the Admins list popup (owner only). */
    static void openList() {
        if (act == null) return;
        if (!RoomSend.own()) { act.natToast("Only the room owner can manage admins"); return; }
        open = true;
        push();
    }

    static void close() {
        if (!open) return;
        open = false;
        // Replaces the admin payload with one whose kind is empty.
        if (act != null && act.roomDlg != null) act.roomDlg.apply("{\"kind\":\"\"}");
    }

    /**
     * Returns the first seat row where any of id, uid, did, userid or pid equals `uid`, or null if
     * the user is not seated or there is no snapshot; `uid` must be non-null.
     */
    private static org.json.JSONObject member(String uid) {
        org.json.JSONArray s = SeatsData.snapshot();
        for (int i = 0; s != null && i < s.length(); i++) {
            org.json.JSONObject m = s.optJSONObject(i);
            if (m == null) continue;
            String[] ks = {"id", "uid", "did", "userid", "pid"};
            for (String k : ks) if (uid.equals(m.optString(k, ""))) return m;
        }
        return null;
    }

    /** Current admin rows: key, name, avatars, emoji or initial. */
    static org.json.JSONArray items() {
        org.json.JSONArray out = new org.json.JSONArray();
        try {
            org.json.JSONObject pay = ModCtl.lists().optJSONObject("adm");
            java.util.Iterator<String> it = pay == null ? null : pay.keys();
            while (it != null && it.hasNext()) {
                String uid = it.next();
                Object v = pay.opt(uid);
                // A string value is the display name; a number or null falls back to the uid, e.g.
                // {"42":"Ana"} gives "Ana" but {"42":1} gives "42".
                String nm = (v instanceof Number || v == null) ? uid : String.valueOf(v);
                org.json.JSONObject m = member(uid);
                // For an unseated admin, a stub holding the uid under did, uid and id lets
                // `InviteCtl.pics` still look up pictures.
                org.json.JSONArray pf = InviteCtl.pics(m != null ? m : new org.json.JSONObject().put("did", uid).put("uid", uid).put("id", uid));
                org.json.JSONArray f3 = new org.json.JSONArray();
                for (int i = 0; i < pf.length() && i < 3; i++) f3.put(pf.opt(i));
                // Emoji comes from the seat row (default 🙂), otherwise from the name's first
                // letter upper-cased, e.g. "ana" gives "A"; an empty name gives "".
                out.put(new org.json.JSONObject().put("k", uid).put("n", nm).put("u", f3)
                    .put("e", m != null ? m.optString("emoji", "🙂") : nm.substring(0, Math.min(1, nm.length())).toUpperCase()));
            }
        } catch (Exception e) {}
        return out;
    }

    static void push() {
        if (!open || act == null || act.roomDlg == null) return;
        try {
            act.roomDlg.apply(new org.json.JSONObject()
                .put("kind", "adm").put("title", "Admin").put("items", items()).toString());
        } catch (Exception e) {}
    }

    /** Popup actions: close, back to the room tools, or remove a row. */
    static void act(String key, String val) {
        if (key.equals("close")) { close(); return; }
        // Closing first clears the flag so later pushes stop before the room tools open.
        if (key.equals("tools")) { close(); RoomMenuCtl.open(); return; }
        if (key.equals("rm")) {
            if (val != null && val.length() > 0) {
                ModCtl.removeAdmin(val);
                if (act != null) act.natToast("Admin removed");
                push();        // stay open, refresh the list
            }
        }
    }
}
