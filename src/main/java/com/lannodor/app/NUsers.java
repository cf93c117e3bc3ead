/*
 * Shows a followers / following / visitors list as a full-screen shell overlay. open, openFor and
 * restore remember the owner ("" = my own lists) and the tab, start the matching UsersData load
 * and paint from the snapshot at once; UsersData then reports through the shell's Refill, and the
 * shell calls bind when the "us" part changed. bind draws snap.us only when its mode is the tab
 * shown here (a stale list of another tab shows Loading), and rebuilds the rows only when the
 * part's text changed. Rows open the user's profile; the Follow button goes through PeopleCtl,
 * which flips the row in UsersData right away. Switching tabs replaces the top "users" nav entry,
 * so Back and restore return to the tab last shown.
 */
package com.lannodor.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** People list page: Followers / Following (/ Visitors for my own lists). */
public class NUsers extends FrameLayout {
    static final String[] TABS = {"followers", "following", "visitors"};
    static final String[] TITLE = {"Followers", "Following", "Visitors"};

    private final NativeShell sh;
    private final TextView title;
    private final LinearLayout tabs;
    private final ScrollView scroll;
    private final LinearLayout list;
    /** Whose lists are shown ("" = mine) and which tab. */
    private String owner = "", tab = "followers";
    /** Text of the "us" part last drawn; "" forces the next bind to draw. */
    private String sig = "";

    public NUsers(Context c, NativeShell shell) {
        super(c);
        NUi.shrink(this, 0.88f);
        sh = shell;
        setBackgroundColor(0xFFF2F0EC);
        setClickable(true);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(-1, -1));

        FrameLayout head = new FrameLayout(c);
        head.setBackgroundColor(0xFFFFFFFF);
        FrameLayout back = new FrameLayout(c);
        back.addView(new NIcon(c, "back", 0xFF16233B, 26), new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        back.setOnClickListener(new Tap(this, BACK, null));
        head.addView(back, new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(56), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        title = NUi.tv(c, "", 21, 0xFF16233B, true);
        head.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        col.addView(head, new LinearLayout.LayoutParams(-1, NUi.dp(56)));

        tabs = new LinearLayout(c);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER);
        tabs.setBackgroundColor(0xFFFFFFFF);
        tabs.setPadding(0, 0, 0, NUi.dp(6));
        col.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, NUi.dp(8), 0, 0);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private static String norm(String t) {
        for (String k : TABS) if (k.equals(t)) return t;
        return "followers";
    }

    /** My own list on a tab (default followers). */
    void open(String t) {
        show(t, "", true);
        UsersData.open(tab);
        paint();
    }

    /** Another user's list (owner = public id); an empty owner means my own. */
    void openFor(String o, String t) {
        show(t, o, true);
        UsersData.openFor(owner, tab);
        paint();
    }

    /** Shown again from the nav stack: no slide, a fresh cached list is reused. */
    void restore(String o, String t) {
        String ow = o == null ? "" : o;
        // Still showing this very list (a page above it closed): keep rows and scroll position.
        if (getVisibility() == VISIBLE && ow.equals(owner) && norm(t).equals(tab)) {
            NUi.cancelAnim(this);
            UsersData.restore(owner, tab);
            paint();
            return;
        }
        show(t, o, false);
        UsersData.restore(owner, tab);
        paint();
    }

    private void show(String t, String o, boolean anim) {
        NUi.cancelAnim(this);
        boolean wasHidden = getVisibility() != VISIBLE;
        owner = o == null ? "" : o;
        tab = norm(t);
        // Another user's visitors are not listed; fall back to followers.
        if (owner.length() > 0 && "visitors".equals(tab)) tab = "followers";
        sig = "";
        list.removeAllViews();
        scroll.scrollTo(0, 0);
        drawHead();
        setVisibility(VISIBLE);
        if (anim && wasHidden) NUi.slideIn(this);
    }

    /** Writes the new list state into the snapshot and draws it. */
    private void paint() {
        if (sh.snap != null) UsersData.fill(sh.snap);
        bind(sh.snap);
    }

    private void drawHead() {
        Context c = getContext();
        title.setText(NMe.tr(TITLE[idx(tab)]));
        tabs.removeAllViews();
        int n = owner.length() > 0 ? 2 : 3;
        for (int i = 0; i < n; i++) {
            boolean on = TABS[i].equals(tab);
            LinearLayout b = new LinearLayout(c);
            b.setOrientation(LinearLayout.VERTICAL);
            b.setGravity(Gravity.CENTER_HORIZONTAL);
            b.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), 0);
            b.addView(NUi.tv(c, NMe.tr(TITLE[i]), on ? 17 : 16, on ? 0xFF16233B : 0xFF6B7890, on));
            View u = new View(c);
            u.setBackground(NUi.rect(on ? 0xFF2357BC : 0, 2));
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(3));
            up.topMargin = NUi.dp(5);
            b.addView(u, up);
            b.setOnClickListener(new Tap(this, TAB, TABS[i]));
            tabs.addView(b);
        }
    }

    private static int idx(String t) {
        for (int i = 0; i < TABS.length; i++) if (TABS[i].equals(t)) return i;
        return 0;
    }

    void bind(JSONObject snap) {
        if (getVisibility() != VISIBLE) return;
        JSONObject us = snap == null ? null : snap.optJSONObject("us");
        // A list of another tab (still in the snapshot from before) is not shown.
        if (us != null && !tab.equals(us.optString("mode", ""))) us = null;
        String s = us == null ? "-" : us.toString();
        if (s.equals(sig)) return;
        sig = s;
        Context c = getContext();
        int keep = scroll.getScrollY();
        list.removeAllViews();
        String st = us == null ? "loading" : us.optString("st", "loading");
        if ("err".equals(st)) {
            list.addView(msg(c, "Could not load.\nCheck your internet."));
            TextView retry = NUi.tv(c, "Retry", 15, 0xFFFFFFFF, true);
            retry.setBackground(NUi.rect(0xFF2357BC, 16));
            retry.setPadding(NUi.dp(18), NUi.dp(8), NUi.dp(18), NUi.dp(8));
            retry.setOnClickListener(new Tap(this, RETRY, null));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            rp.gravity = Gravity.CENTER_HORIZONTAL;
            rp.topMargin = NUi.dp(16);
            list.addView(retry, rp);
            return;
        }
        JSONArray rows = us == null ? null : us.optJSONArray("list");
        if ("loading".equals(st) && (rows == null || rows.length() == 0)) { list.addView(msg(c, "Loading…")); return; }
        if (rows == null || rows.length() == 0) { list.addView(msg(c, empty())); return; }
        boolean visit = "visitors".equals(tab);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null) list.addView(row(c, o, visit));
        }
        list.addView(NUi.gap(c, 30));
        scroll.scrollTo(0, keep);
    }

    private String empty() {
        boolean mine = owner.length() == 0;
        if ("visitors".equals(tab)) return "No visitors yet.\nPeople who open your profile show up here.";
        if ("following".equals(tab)) return mine ? "You are not following anyone yet." : "Not following anyone yet.";
        return mine ? "No followers yet.\nWhen someone follows you, they will show up here." : "No followers yet.";
    }

    private View msg(Context c, String s) {
        TextView t = NUi.center(c, s, 16, 0xFF6B7890);
        t.setPadding(NUi.dp(20), NUi.dp(40), NUi.dp(20), 0);
        return t;
    }

    /** Profile id to open for a row: its public id, else one derived from its uid. */
    static String pubOfRow(JSONObject o) {
        String by = o.optString("by", "");
        if (by.length() > 0) return by;
        return NUserProf.pubOf(o.optString("uid", ""));
    }

    private View row(Context c, JSONObject o, boolean visit) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundColor(0xFFFFFFFF);
        r.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(12), NUi.dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = NUi.dp(1);
        r.setLayoutParams(lp);

        // Avatar: photo tiers av, av2, av3 (first that loads), with the user's frame on top.
        FrameLayout ah = new FrameLayout(c);
        ah.setClipChildren(false);
        ah.setClipToPadding(false);
        NAvatar av = new NAvatar(c, 48, -1f);
        av.set(photos(o), o.optString("emoji", "🙂"), 1, -1f);
        ah.addView(av);
        NFrameFit.attach(ah, o.optJSONArray("fr"), null, 48f);
        r.addView(ah, new LinearLayout.LayoutParams(NUi.dp(48), NUi.dp(48)));

        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(NUi.dp(12), 0, NUi.dp(8), 0);
        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = NUi.tv(c, o.optString("name", ""), 16, 0xFF16233B, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(nm, new LinearLayout.LayoutParams(-2, -2, 0));
        int lv = o.optInt("lv", 0);
        if (lv > 0) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.leftMargin = NUi.dp(6);
            top.addView(new NLv(c, lv, 18f), bp);
        }
        mid.addView(top);
        String sub;
        if (visit) {
            long at = o.optLong("at", 0);
            // Visit times may come in seconds or milliseconds.
            if (at > 100000000000L) at = at / 1000L;
            int n = o.optInt("n", 1);
            sub = (at > 0 ? MomCtl.ago(at) : "") + (n > 1 ? (at > 0 ? " · " : "") + n + " visits" : "");
        } else {
            int f = o.optInt("followers", 0);
            sub = f + (f == 1 ? " follower" : " followers");
        }
        if (sub.length() > 0) {
            TextView s2 = NUi.tv(c, sub, 13, 0xFFA8A094, false);
            s2.setPadding(0, NUi.dp(3), 0, 0);
            mid.addView(s2);
        }
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));

        final String pub = pubOfRow(o);
        String by = o.optString("by", "");
        if (!o.optBoolean("mine", false) && by.length() > 0 && !by.equals(PeopleCtl.myPub)) {
            boolean f = o.optBoolean("followed", false);
            TextView fb = NUi.tv(c, NMe.tr(f ? "Following" : "Follow"), 14, f ? 0xFF6B7890 : 0xFFFFFFFF, true);
            fb.setBackground(NUi.rect(f ? 0xFFEFEBE4 : 0xFF2357BC, 16));
            fb.setPadding(NUi.dp(14), NUi.dp(7), NUi.dp(14), NUi.dp(7));
            fb.setOnClickListener(new Follow(by, !f));
            r.addView(fb);
        }
        if (pub.length() > 0) r.setOnClickListener(new NClick(sh, NClick.UPROF, pub, null, false));
        return r;
    }

    private static String[] photos(JSONObject o) {
        java.util.ArrayList<String> a = new java.util.ArrayList<String>();
        for (String k : new String[]{"av", "av2", "av3"}) {
            String u = o.optString(k, "");
            if (u.length() > 0 && !a.contains(u)) a.add(u);
        }
        return a.toArray(new String[0]);
    }

    static final int BACK = 0, TAB = 1, RETRY = 2;

    void click(int op, String arg) {
        if (op == BACK) { close(); return; }
        if (op == TAB) {
            if (arg == null || arg.equals(tab)) return;
            // Keep the nav entry in step, so Back/restore come back to this tab.
            if (!sh.navStack.isEmpty() && "users".equals(sh.navStack.get(sh.navStack.size() - 1).type)) {
                sh.popNav("users");
                sh.pushNav("users", arg, owner);
            }
            show(arg, owner, false);
            UsersData.openFor(owner, tab);
            paint();
            return;
        }
        if (op == RETRY) {
            sig = "";
            UsersData.openFor(owner, tab);
            paint();
        }
    }

    /** Hide at once and stop the list. Idempotent. */
    void hideNow() {
        if (getVisibility() != VISIBLE) return;
        NUi.ghostOut(this);
        setVisibility(GONE);
        UsersData.close();
        sig = "";
    }

    void close() { hideNow(); sh.pageClosed("users"); }

    boolean onBack() { close(); return true; }

    static final class Tap implements View.OnClickListener {
        final NUsers p; final int op; final String arg;
        Tap(NUsers p, int op, String arg) { this.p = p; this.op = op; this.arg = arg; }
        @Override public void onClick(View v) { p.click(op, arg); }
    }

    /** Follow / unfollow one row; PeopleCtl flips the row in UsersData at once. */
    static final class Follow implements View.OnClickListener {
        final String by; final boolean on;
        Follow(String b, boolean o) { by = b; on = o; }
        @Override public void onClick(View v) { PeopleCtl.follow(by, on); }
    }
}
