/*
 * Runs the shell's small native taps (NClick op NAT). The target picks the action: "srch" opens
 * the people search, "ban" follows a home banner's target, "row" is the fallback for Me rows
 * keyed by their English label, "copy" copies my ID, "mr" retries the moments feed and "mv" shows
 * one moment picture full screen. A banner target is a web link (opened in the browser), a room
 * reference ("room:<code>", a u-… room code or the support room 101, opened through RoomOpen.ref)
 * or a native page key, optionally followed by ":" and an argument ("family:123"), opened through
 * openFromWeb or the page's own controller ("rank" is the Home gift ranking).
 */
package com.lannodor.app;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** Dispatcher for NClick.NAT taps. */
final class NatTap {
    private NatTap() {}

    /** Page keys that NativeShell.openFromWeb opens itself. */
    static final String[] SHELL_KEYS = {"wallet", "profile", "pmod", "users", "notifs", "level", "cp", "family", "chat", "msgs"};

    static void run(NativeShell sh, String target, String detail) {
        if (sh == null || target == null) return;
        String d = detail == null ? "" : detail;
        try {
            if (target.equals("srch")) PeopleCtl.searchOpen();
            else if (target.equals("ban")) banner(sh, d.trim());
            else if (target.equals("row")) row(sh, d);
            else if (target.equals("copy")) copyId(sh);
            else if (target.equals("mr")) MomentsData.reload(sh.momTab());
            else if (target.equals("mv")) photo(sh, d);
        } catch (Throwable t) { CrashLog.soft("NatTap." + target, t); }
    }

    /** A home banner tap; "none" and empty targets never reach here (NHome filters them). */
    static void banner(NativeShell sh, String t) {
        if (t.length() == 0 || t.equals("none")) return;
        if (t.matches("(?i)^https?://.*")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(t));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sh.act.startActivity(i);
            } catch (Exception e) { sh.toast("No app can open this link"); }
            return;
        }
        if (t.startsWith("room:")) { RoomOpen.ref(t.substring(5)); return; }
        if (t.matches("^u-[0-9a-f]{16}$") || t.equals("101")) { RoomOpen.ref(t); return; }
        int c = t.indexOf(':');
        String key = c > 0 ? t.substring(0, c) : t;
        String arg = c > 0 ? t.substring(c + 1) : "";
        for (String k : SHELL_KEYS) if (k.equals(key)) { sh.openFromWeb(key, arg); return; }
        page(sh, key, arg);
    }

    /** Banner pages owned by controllers rather than the shell; unknown keys do nothing. */
    static void page(NativeShell sh, String key, String arg) {
        if (key.equals("store")) StoreCtl.open("store");
        else if (key.equals("royal")) RoyalCtl.open();
        else if (key.equals("invite")) InvCtl.open();
        else if (key.equals("signin")) SignCtl.open();
        else if (key.equals("moments")) sh.select(1);
        else if (key.equals("rank")) HomeCards.RankPage.open(sh.act, false);
    }

    /** Me rows that NMe did not route itself, by their English label. */
    static void row(NativeShell sh, String label) {
        if (label.equals("Wallet")) sh.openWallet();
        else if (label.equals("Level")) sh.openLevel();
        else if (label.equals("CP")) sh.openCp();
        else if (label.equals("Family")) sh.openFamily("");
        else if (label.equals("Medal")) MedalCtl.open();
        else if (label.equals("Feedback")) FbCtl.open();
        else if (label.equals("Invite Friends")) InvCtl.open();
        else if (label.equals("Royal Crown")) RoyalCtl.open();
        else if (label.equals("Store")) StoreCtl.open("store");
        else if (label.equals("My Items")) StoreCtl.open("myi");
        else if (label.equals("Settings")) SetCtl.open("settings");
        else if (label.equals("Language")) SetCtl.open("lang");
        else if (label.equals("Coin Seller")) SellerCtl.open();
        else if (label.equals("Moment") || label.equals("Moments")) sh.select(1);
    }

    /** Copies the ID shown on the Me page (a custom official ID when there is one). */
    static void copyId(NativeShell sh) {
        JSONObject me = sh.snap == null ? null : sh.snap.optJSONObject("me");
        String id = OfficialCtl.displayId(me == null ? "" : me.optString("id", ""), Api.sid());
        if (id.length() == 0) return;
        if (sh.act.copyText(id)) sh.toast("ID copied");
    }

    /** "momentId:index" shows that moment picture in the shell's photo viewer. */
    static void photo(NativeShell sh, String d) {
        int c = d.lastIndexOf(':');
        String id = c > 0 ? d.substring(0, c) : d;
        int idx = c > 0 ? Math.max(0, MedalCtl.parse(d.substring(c + 1), 0)) : 0;
        if (id.length() == 0 || sh.snap == null) return;
        sh.showPhoto(new String[]{sh.base() + "/api/moments/img/" + id + "/" + idx + ".jpg"});
    }
}
