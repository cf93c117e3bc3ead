/*
 * Keeps follow state consistent across the native views and runs the server-backed user search
 * page. follow changes every local store and the search results at once, then posts the change;
 * Followed either reverts the same stores and shows a toast, or sends a notification event and
 * refreshes the counts. counts fetches follower, following and visitor totals on a daemon thread,
 * visit sends rate-limited profile-visit events, and report posts a user report. The search page
 * is driven by npAct actions and a 250 ms debounced request. Stale responses are discarded through
 * the sequence counter sSeq, and push renders the page as JSON for act.npage.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/* People + follow actions: the signed-in identity, follow/unfollow,
   follow counts, profile-visit heartbeats, user reports, and the
   server-backed search page. */
final class PeopleCtl {

    private PeopleCtl() {}

    private static MainActivity act;
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Filled from the me payload; myPub is compared with target ids so follow, visit and the
     * search button skip the user's own entry.
     */
    static volatile String myName = "";
    static volatile String myEmoji = "";
    static volatile String myPub = "";
    /**
     * Lets only one background counts fetch run at a time; it is cleared in the finally block of
     * Counts.
     */
    private static volatile boolean cBusy = false;
    /** Set by a counts call made while a fetch runs; that fetch then runs one more after it. */
    private static volatile boolean cAgain = false;
    /**
     * Last send time for each visit target, read and written only while holding this map's lock.
     */
    private static final HashMap<String, Long> VIS = new HashMap<>();

    // ---- server-backed search page ----
    private static boolean searchActive = false;
    private static String searchQuery = "";
    /**
     * Current results, or null when no search has completed; null versus empty decides which
     * placeholder push shows.
     */
    private static org.json.JSONArray sUsers = null;
    private static boolean sErr = false;
    private static boolean sBusy = false;
    /**
     * Incremented on every search start, clear and close; a Found response is applied only while
     * the counter still equals its own number.
     */
    private static int sSeq = 0;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending debounced search.
     */
    private static final Runnable GO = new Go();

    static void init(MainActivity a) { act = a; }

    /** me payload: identity for follow/report/visit attribution. */
    static void me(String json) {
        try {
            final JSONObject o = new JSONObject(json);
            // A missing key keeps the previous value; malformed JSON leaves all three fields
            // unchanged.
            myName = o.optString("name", myName);
            myEmoji = o.optString("emoji", myEmoji);
            myPub = o.optString("pub", myPub);
        } catch (Exception e) {
        }
    }

    private static void toast(String msg) {
        if (act != null) act.natToast(msg);
    }

    /** Script hook; intentionally a no-op. */
    private static void js(final String code) {
    }

    static final class Js implements Runnable {
        final String c;
        Js(String c) { this.c = c; }
        @Override public void run() {
        }
    }

    static void follow(String target, boolean on) {
        // A null, empty or own id is rejected before any local change is made.
        if (target == null || target.length() == 0 || target.equals(myPub))
            return; // self-follow ignored
        js("window.__followApply&&window.__followApply("
                + JSONObject.quote(target) + "," + on + ")");
        // Repaint the native home page and friends list instantly.
        MomentsData.followed(target, on);
        UsersData.followed(target, on);
        // The following count moves by one, e.g. 10 becomes 11 on follow; the rollback in Followed
        // applies the opposite step.
        UsersData.bumpFollowing(on ? 1 : -1);
        UserFeed.followed(target, on);
        HomeData.invalidateFollow();
        searchFollowed(target, on);
        try {
            final JSONObject b = new JSONObject();
            b.put("target", target);
            b.put("on", on);
            // The callback carries the target and the direction so it can revert exactly this
            // change.
            Api.post("/api/follow", b, 0, new Followed(target, on));
        } catch (Exception e) {
        }
    }

    static final class Followed implements Api.Callback {
        final String by;
        final boolean on;
        Followed(String b, boolean o) { by = b; on = o; }
        @Override public void done(Api.Result r) {
            // The rollback mirrors follow with the opposite state, and the toast names the
            // attempted action: a failed follow says Could not follow.
            if (!r.ok) {
                js("window.__followApply&&window.__followApply("
                        + JSONObject.quote(by) + "," + !on + ")");
                MomentsData.followed(by, !on);
                UsersData.followed(by, !on);
                UsersData.bumpFollowing(on ? -1 : 1);
                UserFeed.followed(by, !on);
                searchFollowed(by, !on);
                toast("Could not " + (!on ? "unfollow" : "follow"));
                return;
            }
            try {
                final JSONObject ev = new JSONObject();
                ev.put("kind", "follow");
                ev.put("to", by);
                ev.put("name", myName);
                ev.put("emoji", myEmoji);
                ev.put("on", on);
                // The notification event is fire-and-forget through Ignore.
                Api.post("/api/notifs/event", ev, 0, new Ignore());
            } catch (Exception e) {
            }
            js("try{state.momAt.Following=0}catch(e){}");
            HomeData.invalidateFollow();
            NotifData.refresh(null);
            counts(); // refresh the homepage follower/following pills
        }
    }

    static final class Ignore implements Api.Callback {
        @Override public void done(Api.Result r) {
        }
    }

    static void counts() {
        // Skipped with no session; while a fetch is running, rapid calls collapse into one more
        // fetch after it, which reads what the server holds after the latest call.
        if (!Api.hasSession())
            return;
        if (cBusy) { cAgain = true; return; }
        cBusy = true;
        final Thread t = new Thread(new Counts(), "counts");
        // A daemon thread, so a pending network call does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static final class Counts implements Runnable {
        @Override public void run() {
            try {
                final String sid = Api.enc(Api.sid());
                final Api.Result f = Api.getSync("/api/follow/counts?id=" + sid, 2, 0);
                // Without follower numbers nothing is stored; the finally block still clears
                // cBusy.
                if (!f.ok || f.json == null)
                    return;
                final long w = f.json.optLong("followers", 0);
                final long wg = f.json.optLong("following", 0);
                final Api.Result v = Api.getSync("/api/visit/count?id=" + sid, 2, 0);
                // -1 marks a failed visitor count, so the list below is allowed to replace it.
                long vis = (v.ok && v.json != null) ? v.json.optLong("visitors", 0) : -1;
                // Exact unique profile visitors represented by the home pill.
                final Api.Result uniqueVisitors = Api.getSync("/api/visit/list?id=" + sid, 2, 0);
                if (uniqueVisitors.ok && uniqueVisitors.json != null) {
                    final org.json.JSONArray users = uniqueVisitors.json.optJSONArray("users");
                    if (users != null) {
                        final HashSet<String> unique = new HashSet<>();
                        for (int index = 0; index < users.length(); ++index) {
                            final JSONObject visitor = users.optJSONObject(index);
                            if (visitor == null)
                                continue;
                            // Visitors are deduplicated by their by value, falling back to uid;
                            // entries with neither are skipped.
                            final String pub = visitor.optString("by", "");
                            final String id = pub.length() > 0 ? pub
                                    : visitor.optString("uid", "");
                            if (id.length() > 0)
                                unique.add(id);
                        }
                        // The unique count replaces the total when it is nonzero or when the total
                        // failed. Example: total 5 and visitors A, A and uid 9 give 2; total 5 and
                        // an empty list keep 5; both failing gives 0 after the max below.
                        if (unique.size() > 0 || vis < 0)
                            vis = unique.size();
                    }
                }
                // The counts are narrowed to int, and the visitor figure is clamped at zero.
                UsersData.setCounts((int) w, (int) wg, (int) Math.max(0, vis));
            } catch (Exception e) {
            } finally {
                cBusy = false;
                if (cAgain) { cAgain = false; counts(); }
            }
        }
    }

    static void visit(String target, int lv) {
        // Nothing is sent for the user's own profile, an empty target or a missing session.
        if (target == null || target.length() == 0 || target.equals(myPub) || !Api.hasSession())
            return; // no self-visits
        final long now = System.currentTimeMillis();
        synchronized (VIS) {
            final Long prev = VIS.get(target);
            // Per-target throttle: visits at 0 ms and 3000 ms send once, while one at 6000 ms
            // sends and becomes the new reference time.
            if (prev != null && now - prev < 5000L)
                return;
            VIS.put(target, now);
        }
        try {
            final JSONObject b = new JSONObject();
            b.put("target", target);
            b.put("uid", GiftCtl.WalletName.id());
            b.put("name", myName);
            b.put("emoji", myEmoji);
            b.put("lv", lv);
            Api.post("/api/visit", b, 0, new Ignore());
        } catch (Exception e) {
        }
    }

    static void report(JSONObject u, String text) {
        if (u == null)
            return;
        try {
            final JSONObject b = new JSONObject();
            b.put("to", u.optString("by"));
            b.put("to_uid", u.optString("uid", ""));
            b.put("to_name", u.optString("name", ""));
            b.put("reason", text == null ? "" : text);
            b.put("from_uid", GiftCtl.WalletName.id());
            b.put("from_name", myName);
            // The reporter's id comes from GiftCtl.WalletName, and the target's by, uid and name
            // are copied from the user object.
            Api.post("/api/report", b, 1, new Reported());
        } catch (Exception e) {
            // Only a failure while building the body reaches this toast; the outcome of the
            // request is reported by Reported.
            toast("Could not send the report. Try again");
        }
    }

    static final class Reported implements Api.Callback {
        @Override public void done(Api.Result r) {
            // A missing network is checked before ok, so it gets its own message.
            if (r.noNet) {
                toast("Could not send the report. Check your internet");
                return;
            }
            toast(r.ok ? "Report submitted"
                    : "Could not send the report. Try again");
        }
    }

    // ---- server-backed search page --------

    static boolean searchOn() { return searchActive; }

    static void searchOpen() {
        // Resets the results and bumps sSeq so that responses from an earlier search session are
        // ignored, then draws the empty prompt.
        searchActive = true;
        searchQuery = "";
        sUsers = null;
        sErr = false;
        sBusy = false;
        ++sSeq;
        push();
    }

    /** A different native page replaced the search page: stop its
        debounce/refresh cycle so late API results cannot redraw it. */
    static void searchClosedByOther() {
        // No repaint here, because another page now owns the view.
        searchActive = false;
        ++sSeq;
    }

    static boolean npAct(String a, String v) {
        // Handled actions return true; unknown actions return false to the caller.
        if (a.equals("close")) {
            searchActive = false;
            ++sSeq;
            /* push() is gated on the page being open, so repaint
               explicitly here. */
            if (act != null && act.npage != null)
                act.npage.apply("{\"pg\":\"\",\"j\":" + sSeq + "}");
            return true;
        }
        if (a.equals("q")) {
            // A null query counts as empty.
            searchQuery = (v == null) ? "" : v.trim();
            // Debounce: each keystroke cancels the pending search, so typing "a" and then "ab"
            // within 250 ms sends one request, for "ab".
            H.removeCallbacks(GO);
            if (searchQuery.length() == 0) {
                // Clearing the box bumps sSeq, so an in-flight response cannot repaint the cleared
                // list.
                ++sSeq;
                sUsers = null;
                sBusy = false;
                push();
                return true;
            }
            H.postDelayed(GO, 250);
            return true;
        }
        if (a.equals("uf")) {
            /* Toggle from the followed state in the search results;
               follow when no result carries the id. */
            boolean follow = true;
            // The last matching entry decides; an id that is not in the results gets followed.
            if (sUsers != null) {
                for (int i = 0; i < sUsers.length(); ++i) {
                    final JSONObject x = sUsers.optJSONObject(i);
                    if (x != null && x.optString("by").equals(v)) {
                        follow = !x.optBoolean("followed", false);
                    }
                }
            }
            follow(v, follow);
            return true;
        }
        return false;
    }

    static final class Go implements Runnable {
        @Override public void run() { searchNow(); }
    }

    private static void searchNow() {
        // The captured number identifies this request; any later start, clear or close makes its
        // response stale.
        final int my = ++sSeq;
        sBusy = true;
        // Loading shows only when there are no earlier results; otherwise the old list stays until
        // the response arrives.
        push();
        Api.get("/api/users/search?id=" + Api.enc(Api.sid()) + "&q="
                + Api.enc(searchQuery), 2, new Found(my));
    }

    static final class Found implements Api.Callback {
        final int my;
        Found(int m) { my = m; }
        @Override public void done(Api.Result r) {
            // A stale response, or one arriving after the page closed, is dropped without touching
            // sBusy.
            if (my != sSeq || searchActive == false)
                return;
            sBusy = false;
            if (r.ok && r.json != null) {
                final org.json.JSONArray a = r.json.optJSONArray("users");
                sUsers = (a != null) ? a : new org.json.JSONArray();
                sErr = false;
            } else {
                // Earlier results are kept on error; push shows the error only when there are
                // none.
                sErr = true;
            }
            push();
        }
    }

    private static void searchFollowed(String target, boolean on) {
        if (sUsers == null)
            return;
        for (int i = 0; i < sUsers.length(); ++i) {
            final JSONObject user = sUsers.optJSONObject(i);
            // Entries already in the wanted state are skipped, so repeating the same change does
            // not count a follower twice.
            if (user == null || !user.optString("by").equals(target)
                    || user.optBoolean("followed", false) == on)
                continue;
            try {
                user.put("followed", on);
                // The follower total moves by one and never drops below zero.
                user.put("followers", Math.max(0,
                        user.optLong("followers", 0) + (on ? 1 : -1)));
            } catch (Exception ignored) {
            }
        }
        // The repaint is posted to the main looper because this also runs from the Followed
        // callback.
        if (searchActive)
            H.post(new Push());
    }

    static final class Push implements Runnable {
        @Override public void run() { PeopleCtl.push(); }
    }

    private static String photoUrl(String id) {
        // Builds the photo URL under Api.base(), with the id URL-encoded.
        return Api.base() + "/api/profile/photo/" + Api.enc(id) + ".jpg?v=1";
    }

    /** Build the usr page JSON. */
    static void push() {
        // Renders only while the search page is open and the native page exists.
        if (!searchActive || act == null || act.npage == null) return;
        try {
            final JSONArray items = new JSONArray();
            // Placeholder order is loading, then error, then the prompt before any search, then no
            // match; results that already exist are always drawn instead.
            if (sBusy && sUsers == null) items.put(empty("Loading…"));
            else if (sErr && sUsers == null) items.put(empty("Could not reach the server.\nCheck your internet."));
            else if (sUsers == null) items.put(empty("Search a user by name or ID."));
            else if (sUsers.length() == 0) items.put(empty("No user found."));
            else {
                for (int i = 0; i < sUsers.length(); ++i) {
                    final JSONObject u = sUsers.optJSONObject(i);
                    if (u == null) continue;
                    final JSONObject it = new JSONObject();
                    it.put("t", "user");
                    final JSONArray pics = new JSONArray();
                    final String photo = u.optString("by", "");
                    final String id = u.optString("uid", "");
                    // The first photo URL uses by when set, else uid; when both exist, the uid URL
                    // is added as a second choice.
                    final String photoId = photo.length() > 0 ? photo : id;
                    if (photoId.length() > 0)
                        pics.put(photoUrl(photoId));
                    if (id.length() > 0 && photo.length() > 0)
                        pics.put(photoUrl(id));
                    it.put("u", pics);
                    final String em = u.optString("emoji", "");
                    it.put("e", em.length() > 0 ? em : "\uD83D\uDE42");
                    it.put("n", u.optString("name", ""));
                    it.put("a", "ou");
                    it.put("av", photo);
                    it.put("aa", "ou");
                    // Subtitle example: uid 42 with 7 followers gives "ID 42 · 7 followers";
                    // without a uid only the count is shown.
                    it.put("w", (id.length() > 0 ? "ID " + id + " · " : "") + u.optLong("followers", 0) + " followers");
                    // The follow button appears only for users whose by id is set and is not the
                    // user's own; its uf action and by value come back through npAct.
                    if (photo.length() > 0 && !photo.equals(myPub)) {
                        final JSONObject btn = new JSONObject();
                        final boolean fo = u.optBoolean("followed", false);
                        btn.put("s", fo ? "Following" : "Follow");
                        btn.put("on", fo ? 1 : 0);
                        btn.put("a", "uf");
                        btn.put("v", photo);
                        it.put("btn", btn);
                    }
                    items.put(it);
                }
            }
            JSONObject pg = new JSONObject();
            pg.put("pg", "usr");
            pg.put("st", "page");
            pg.put("title", "");
            // The back value and the search key q are routed back to npAct as the close and q
            // actions.
            pg.put("back", "close");
            pg.put("items", items);
            final JSONObject search = new JSONObject();
            search.put("k", "q");
            search.put("hint", "Search name or ID");
            search.put("v", searchQuery);
            pg.put("search", search);
            act.npage.apply(pg.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Builds a one-line placeholder item that is shown instead of results.
     */
    private static JSONObject empty(String s) throws Exception {
        final JSONObject it = new JSONObject();
        it.put("t", "empty");
        it.put("s", s);
        return it;
    }
}
