/*
 * Drives the wallet event hub. open picks the recharge or gift-star page, builds a JSON model,
 * posts it to the UI thread and asks EventsData to load that page's data. When the data changes,
 * EventsData calls again, which rebuilds the model while fill merges in the cached sections. tap
 * routes page actions: it changes the static tab selections and re-pushes, or leaves the hub for
 * the royal page, the wallet, the gift box or the maker. Claims go through claim, which allows one
 * request at a time and refetches the recharge data when the reply arrives.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

/// Wallet "Event center": native model + dispatch for the Recharge Event + Customized Gift Star
/// pages. Data comes from [EventsData]; claim posts to the API.
final class EvCtl {
    private EvCtl() {}
    private static MainActivity act;

    private static volatile boolean open = false;
    /**
     * The tab choices below survive a close and reopen; open resets only the page.
     */
    private static String page = "recharge";            // recharge | gstar
    private static String rcTab = "m";                  // recharge page tab
    private static String wk     = "rank";              // weekly sub-tab
    private static String gsTab  = "day";               // gstar tab
    /**
     * Empty means no claim is in flight. It holds the scope while a request runs and is cleared in
     * the callback or when sending throws.
     */
    private static String claiming = "";                // in-flight claim scope (avoid double)

    static void init(MainActivity a) { act = a; }

    static boolean isOpen() { return open; }

    /// Open the hub at `page` ("recharge"|"gstar"), or jump to the standalone royal page, and
    /// request the data the page shows.
    static void open(String page) {
        if (act == null) return;
        if ("royal".equals(page)) { RoyalCtl.open(); return; }
        // Only recharge or rc select the recharge page; any other value, null included, selects
        // gstar. The recharge page loads only the rce section, while the empty scope refreshes all
        // three sections.
        EvCtl.page = "recharge".equals(page) || "rc".equals(page) ? "recharge" : "gstar";
        open = true;
        push();
        EventsData.load(EvCtl.page.equals("recharge") ? "rce" : "");
    }

    static void close() {
        if (!open) return;
        open = false;
        // Cleared together with open, so lastModel holds a model only while the hub is open.
        lastModel = "";
        if (act != null) act.runOnUiThread(new UiTask(act, 212, "{\"open\":0,\"j\":1}"));
    }

    /// The two event tab icons with their captions.
    static JSONArray tabs() throws Exception {
        JSONArray a = new JSONArray();
        a.put(new JSONObject().put("e", "recharge").put("img", "events/tab_recharge.webp").put("t", "Recharge Event"));
        a.put(new JSONObject().put("e", "gstar").put("img", "events/tab_gstar.webp").put("t", "Customized Gift Star"));
        return a;
    }

    static JSONObject model() {
        JSONObject o = new JSONObject();
        try {
            o.put("open", 1).put("j", 1).put("page", page).put("tabs", tabs());
            if (page.equals("gstar")) {
                // This my card is a placeholder. fill replaces it, and off, from the week or day
                // data whenever either is cached.
                o.put("tab", gsTab).put("off", 0);
                o.put("my", new JSONObject().put("text", "You have no customized gifts yet")
                     .put("btn", "Go to unlock").put("a", "make").put("k", ""));
            } else {
                o.put("tab", rcTab).put("wk", wk).put("off", 0);
                // header "me" = name from the profile plus own photo.
                JSONObject p = Account.profile();
                String n = p != null ? p.optString("name", "") : "";
                JSONArray ph = new JSONArray();
                String pid = PeopleCtl.myPub != null ? PeopleCtl.myPub : "";
                // The photo list stays empty when the own public id is unknown; the id is
                // URL-encoded into the photo path.
                if (pid.length() > 0) ph.put(Api.base() + "/api/profile/photo/" + Api.enc(pid) + ".jpg?v=1");
                o.put("me", new JSONObject().put("n", n).put("ph", ph));
            }
            // Merges the cached data for the current page. Any exception leaves a partly built
            // model instead of failing the push.
            EventsData.fill(o);
        } catch (Exception e) {}
        return o;
    }

    /// Last built model.
    static String lastModel = "";

    static void push() {
        if (!open || act == null) return;
        // The model is built on the calling thread and only the finished string is posted to the
        // UI thread.
        String m = model().toString();
        lastModel = m;
        act.runOnUiThread(new UiTask(act, 212, m));
    }

    /// Re-push the open page.
    static void again() { if (open) push(); }

    /// Page action dispatch. Returns true when consumed.
    static boolean tap(String a, String v) {
        if (!open) return false;
        // While the hub is open every action is consumed, unknown ones included, so nothing falls
        // through to other handlers.
        if (v == null) v = "";
        if (a.equals("close")) { close(); return true; }
        if (a.equals("ev")) {
            if (v.equals("royal")) { close(); RoyalCtl.open(); return true; }
            if (v.length() > 0) {
                // Unlike open, only the exact value recharge selects the recharge page here.
                page = v.equals("recharge") ? "recharge" : "gstar";
                push();
                EventsData.load(page.equals("recharge") ? "rce" : "");
            }
            return true;
        }
        if (a.equals("reload")) { EventsData.load(page.equals("recharge") ? "rce" : ""); return true; }
        if (page.equals("gstar")) {
            if (a.equals("tab")) { gsTab = v; push(); return true; }
            if (a.equals("make")) { GsMakeCtl.open(); return true; }                // in-app maker
            if (a.equals("send")) {
                // Send -> the gift-box customized section; toast if no room is open.
                if (RoomState.open()) { close(); GiftCtl.openCustom(v); }
                else toast("Open a room and send it from the gift box");
                return true;
            }
            return true;
        }
        // recharge page
        if (a.equals("tab")) { rcTab = v; push(); return true; }
        if (a.equals("wk"))  { wk = v; push(); return true; }
        if (a.equals("recharge")) {                      // Recharge CTA -> wallet
            close();
            // act is non-null here, because open only becomes true after open() has checked act.
            if (act.shell != null) act.shell.openFromWeb("wallet", "c");
            return true;
        }
        if (a.equals("claim")) { claim(v); return true; }
        return true;
    }

    /// POST /api/rce/claim {scope}.
    static void claim(final String scope) {
        // A second claim while one is in flight is ignored, as is an empty scope.
        if (claiming.length() > 0 || scope.length() == 0) return;
        claiming = scope;
        try {
            Api.post("/api/rce/claim", new JSONObject().put("scope", scope), 0, new Api.Callback() {
                @Override
                public void done(Api.Result r) {
                    claiming = "";
                    JSONObject j = r != null && r.json != null ? r.json : new JSONObject();
                    // Success needs both a successful transport result and ok:true in the body. A
                    // numeric diamonds field in the reply updates the gift balance.
                    boolean ok = r != null && r.ok && j.optBoolean("ok", false);
                    if (ok && j.opt("diamonds") instanceof Number) GiftCtl.setBal(j.optLong("diamonds"));
                    if (r != null && r.noNet) toast("No connection");
                    else toast(ok ? "🎁 Reward received!"
                        : (r != null && r.error().length() > 0 ? r.error() : "Try again"));
                    if (ok) { try { StoreCtl.load(); } catch (Exception e) {} }
                    // The data is refetched whether or not the claim succeeded, so the claimed
                    // state on the page follows the server.
                    EventsData.load("rce");                  // refetch -> claimed flips, re-push
                }
            });
        } catch (Exception e) { claiming = ""; }
    }

    private static void toast(String s) { if (act != null) act.natToast(s); }
}
