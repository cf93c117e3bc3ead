/*
 * Assembles the JSON object the boot script starts from. base() builds a signed-in shell with
 * placeholder profile fields, empty home and message sections and session details taken from Api,
 * then calls me() to overlay the stored profile onto its "me" object. me() also copies the
 * resulting name and emoji into PeopleCtl's static fields, so each call refreshes that shared
 * identity. When Account reports no sign-in, me() does nothing and base() returns null; exceptions
 * are swallowed rather than propagated.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the "app shell" JSON for the boot script.
 *
 * <p>Only the shell is seeded — notifications and messages stay empty.
 *
 * <p>Built entirely from per-account data, so nothing here hardcodes a user.
 * Returns null when not signed in.
 */
final class ShellSnap {

    private ShellSnap() {}

    /**
     * Overlay the signed-in profile (name/emoji/bio/gender/country/age/fr/id) onto
     * the shell's "me" object, and mirror live identity into {@link PeopleCtl}.
     */
    static void me(JSONObject shell) {
        if (shell == null || !Account.loggedIn()) return;
        JSONObject p = Account.profile();
        if (p == null) return;
        try {
            JSONObject me = shell.optJSONObject("me");
            if (me == null) { me = new JSONObject(); shell.put("me", me); }
            // Only non-empty profile strings are written, so an empty or absent key leaves the
            // shell's existing value in place.
            for (String k : new String[]{ "name", "emoji", "bio", "gender", "country" }) {
                String v = p.optString(k, "");
                if (v.length() > 0) me.put(k, v);
            }
            String age = p.optString("birthday", "");
            // A birthday takes precedence over a stored age: with a birthday the age comes from
            // PmCtl.ageFrom, otherwise from the age field. An empty result or "0" is not written.
            age = age.length() > 0 ? PmCtl.ageFrom(age) : p.optString("age", "");
            if (age.length() > 0 && !"0".equals(age)) me.put("age", age);
            org.json.JSONArray fr = FrameKit.mine();
            // Frames and id only fill gaps; an fr array or non-empty id already in the shell is
            // kept.
            if (fr != null && fr.length() > 0 && me.optJSONArray("fr") == null) me.put("fr", fr);
            // String.valueOf turns a numeric id into its decimal text, and an absent id becomes an
            // empty string.
            String pid = p.opt("id") == null ? "" : String.valueOf(p.opt("id"));
            if (pid.length() > 0 && me.optString("id", "").length() == 0) me.put("id", pid);

            // Mirror live identity for non-shell UI.
            String nm = me.optString("name", "");
            if (nm.length() > 0) PeopleCtl.myName = nm;
            String em = me.optString("emoji", "");
            if (em.length() > 0) PeopleCtl.myEmoji = em;
        } catch (Exception ignored) { }
    }

    static JSONObject base() {
        if (!Account.loggedIn()) return null;
        try {
            JSONObject p = Account.profile();
            // No session id yet: rebuild it from the locally-stored profile/device.
            if (Api.sid().length() == 0 && p != null) {
                String did = Account.device();
                String pid = p.opt("id") == null ? "" : String.valueOf(p.opt("id"));
                String sid = Account.sidFor(did, pid, p.optString("sid", ""));
                // A rebuilt id of length 0 or 1 counts as no session, and Api is left untouched.
                if (sid.length() > 1) Api.setSession(sid, null);
            }
            JSONObject o = new JSONObject();
            // Api.sid is read after the possible setSession above, so a rebuilt session is
            // included in the shell.
            o.put("acct", true).put("tab", "Home")
             .put("base", Api.base()).put("sid", Api.sid())
             .put("did", Api.did()).put("dev", Account.device());

            // My-profile card with neutral placeholders; real values are
            // overlaid from the stored profile below.
            String nameUA = "";
            String idUA   = "";
            String emojiUA = "\uD83D\uDE0E";
            o.put("me", new JSONObject()
                .put("name", nameUA).put("id", idUA).put("emoji", emojiUA)
                .put("bio", "").put("moments", 0)
                .put("coins", "\u2026").put("gems", 0).put("lv", 0)
                .put("followers", 0).put("following", 0)
                .put("visitors", 0).put("reqs", 0)
                .put("gender", "").put("age", "").put("country", "")
                .put("lang", "en").put("langName", "English"));

            o.put("home", new JSONObject());

            // Empty thread/message lists.
            o.put("msg", new JSONObject()
                .put("nt", new JSONObject()).put("nok", 0)
                .put("sys", new org.json.JSONArray())
                .put("ms", new org.json.JSONArray()));

            o.put("unread", 0);
            // me runs last so stored profile values replace the placeholders; any exception while
            // building discards the whole shell and returns null.
            me(o);
            return o;
        } catch (Exception e) {
            return null;
        }
    }
}
