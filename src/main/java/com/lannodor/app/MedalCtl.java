/*
 * The signed-in user's medals and the Medal page. The medals are the weekly Royal Crown medals
 * that RoyalData keeps from /api/royal/badges: the owners of last week's TOP 1-3 rooms wear the
 * medal of their rank for the week. fill() writes my medal's picture into me.medalImg for the Me
 * page's Medal row. The page is a native npage model ("pg":"medal") showing the three crown
 * medals with mine marked, and a link to the Royal Crown race; its back action comes back through
 * npAct as "close". parse() is the app-wide safe integer parser and has nothing to do with medals.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** My medals: the Me-row picture, the Medal page, and the shared int parser. */
final class MedalCtl {
    private MedalCtl() {}

    private static MainActivity act;
    /** My profile ID from the last fill, used to look up my crown rank. */
    private static volatile String meId = "";
    private static boolean open = false;
    /** Every model sent to npage carries a larger j. */
    private static int seq = 0;

    static void init(MainActivity a) { act = a; }

    /**
     * Integer.parseInt on the trimmed text, with def for null, empty or malformed input. For
     * example " 12 " gives 12 and "x" gives def.
     */
    static int parse(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** My medal picture, or "" when I hold none (or the medal pictures are not loaded yet). */
    static String myImg() {
        int rk = RoyalData.rank(meId);
        return rk > 0 ? RoyalData.medal(rk) : "";
    }

    /** Writes me.medalImg (or "") from my current crown rank. */
    static void fill(JSONObject snap) {
        JSONObject me = snap == null ? null : snap.optJSONObject("me");
        if (me == null) return;
        Object id = me.opt("id");
        if (id != null) meId = String.valueOf(id);
        try { me.put("medalImg", myImg()); } catch (Exception ignored) {}
    }

    // ---- the page -------------------------------------------------------------------

    static boolean on() { return open; }
    static boolean owns(String pg) { return open && "medal".equals(pg); }
    /** Another page took the npage canvas: just forget that we are shown. */
    static void closedByOther() { open = false; }

    static void open() {
        if (act == null) return;
        open = true;
        push();
        if (RoyalData.stale()) RoyalData.refresh(new Got());
    }

    /** Badges reloaded: redraw the page and, when something changed, the Me row. */
    static final class Got implements RoyalData.Done {
        public void done(boolean changed) {
            if (changed && act != null && act.shell != null) act.shell.requestRefill();
            push();
        }
    }

    static void close() {
        open = false;
        if (act != null && act.npage != null) act.npage.apply("{\"pg\":\"\",\"j\":" + (++seq) + "}");
    }

    /** Page actions: close (back) and royal (open the Royal Crown race). */
    static boolean npAct(String a, String v, String state) {
        if ("close".equals(a) || "back".equals(a)) { close(); return true; }
        if ("royal".equals(a)) { open = false; RoyalCtl.open(); return true; }
        return false;
    }

    static void push() {
        if (!open || act == null || act.npage == null) return;
        try {
            int mine = RoyalData.rank(meId);
            JSONArray it = new JSONArray();
            it.put(new JSONObject().put("t", "sec").put("s", "My Medals"));
            if (mine > 0) {
                JSONArray one = new JSONArray().put(new JSONObject().put("img", RoyalData.medal(mine))
                        .put("e", "\uD83C\uDFC5").put("s", "Royal Crown TOP " + mine).put("sub", "This week").put("on", 1));
                it.put(new JSONObject().put("t", "tiles").put("cols", 3).put("isz", 72).put("list", one));
            } else {
                it.put(new JSONObject().put("t", "empty").put("s", "\uD83C\uDFC5\nNo medals yet"));
            }
            it.put(new JSONObject().put("t", "sec").put("s", "Royal Crown Medals"));
            JSONArray all = new JSONArray();
            for (int rk = 1; rk <= 3; rk++)
                all.put(new JSONObject().put("img", RoyalData.medal(rk)).put("e", "\uD83C\uDFC5")
                        .put("s", "TOP " + rk)
                        .put("sub", rk == mine ? "Wearing" : "Not owned").put("on", rk == mine ? 1 : 0));
            it.put(new JSONObject().put("t", "tiles").put("cols", 3).put("isz", 64).put("list", all));
            it.put(new JSONObject().put("t", "note").put("left", 1).put("s",
                    "The owners of last week's TOP 1, TOP 2 and TOP 3 rooms in the Royal Crown race wear the medal "
                  + "of their rank for 7 days. It shows on the Medal row of the Me page."));
            it.put(new JSONObject().put("t", "row").put("s", "\uD83D\uDC51 Royal Crown").put("ch", 1).put("a", "royal"));
            act.npage.apply(new JSONObject().put("pg", "medal").put("st", "page").put("title", "Medal")
                    .put("back", "close").put("items", it).put("j", ++seq).toString());
        } catch (Exception ignored) {}
    }
}
