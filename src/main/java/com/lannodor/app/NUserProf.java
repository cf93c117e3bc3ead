/*
 * Shows another user's profile as a full-screen overlay, built from the "up" entry of the shell's
 * JSON snapshot: "u" holds the profile body, "pub" its public id, "st" the load state and "list"
 * the moments. open and restore reset the per-profile state, start UserFeed for the public id and
 * then call bind. bind tears down and rebuilds the whole scrolling column (hero, sheet, bottom
 * bar) on each call, and Redraw calls it again when the photos section asks. Every tap is routed
 * through ClickTap into click(op, arg). close slides the view out, and CloseEnd then stops the
 * feed and tells the shell which page to return to.
 */
package com.lannodor.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layers are stacked by the order of addView in the constructor: scroll content, sticky header,
 * bottom bar, the More menu, then the report form. The menu and report also get extra elevation so
 * they stay above the bar.
 */
public class NUserProf extends FrameLayout {
    /**
     * Shell that supplies the shared snapshot (snap), the activity (act) and all navigation calls.
     * ClickTap and Redraw reach it through this field.
     */
    final NativeShell sh;
    private final ScrollView scroll;
    private final LinearLayout col;
    /**
     * Header pinned at the top, created with its own back and More taps. Its title and trigger
     * offset are supplied later by StickAt, once the hero has a measured height.
     */
    private final ProfKit.Sticky sticky;
    /**
     * Bottom action bar (Follow, Chat). It stays hidden while loading and on the user's own
     * profile, and its height and bottom padding are grown by bleed.
     */
    private final FrameLayout bar;
    /**
     * Full-screen dimmed scrim that holds the Report/Block pane. It starts hidden and is closed by
     * MENU_X, by Back, or by any op that acts on the pane.
     */
    private final FrameLayout menu;
    /**
     * Report form layer, shown by REPORT and hidden by closeReport, sendReport, Back or the next
     * open/restore/close.
     */
    private final NReport report;
    /**
     * Op codes passed to click through ClickTap. Only TAB, COPY, STATS, FAM and PPROF use the
     * string argument.
     */
    static final int BACK = 0, TAB = 1, FOLLOW = 2, FIND = 3, CHAT = 4, COPY = 5,
            STATS = 6, MORE = 7, REPORT = 8, MENU_X = 9, BLOCK = 10, PPROF = 11, CPC = 12, FAM = 13;

    /**
     * pub is the public id whose profile is shown. tab picks the sheet branch ("Moment" lists
     * posts, anything else shows the profile sections). uid is copied from the last bound body and
     * passed to the photos section.
     */
    private String pub = "", tab = "Profile", uid = "";
    /**
     * Compared against SystemClock.uptimeMillis in bind, so wall-clock changes do not affect the
     * 1500 ms grace window.
     */
    private long tabAt = 0L;      // background polls must not un-click tabs
    /**
     * Cleared on every open unless keepBack was set just before. keepBack is one-shot, because
     * open resets it right after checking it.
     */
    private String backPub = "";
    private boolean keepBack = false;
    /**
     * True when the profile was opened over a live room. It makes CHAT and FIND return to the
     * room, and it makes CloseEnd call hideOverRoom when the nav stack is empty.
     */
    boolean fromRoom = false;
    /**
     * Profile body and public id from the most recent bind. lastU is null until a body arrives,
     * and FOLLOW, BLOCK, STATS and sendReport all do nothing while it is null or lastPub is empty.
     */
    private JSONObject lastU = null;
    private String lastPub = "";
    /**
     * System-bar insets in pixels, captured by bleed. The hero's top padding, the live pill and
     * StickAt all read them, so bleed must run before bind.
     */
    int bleedT = 0, bleedB = 0;
    /**
     * Set for the length of the slide-out so repeated Back presses or close calls start no second
     * animation.
     */
    private boolean closing = false;

    /**
     * Builds the fixed layers once. Only the content of col and bar is rebuilt later, by bind.
     */
    public NUserProf(Context c, NativeShell shell) {
        super(c);
        sh = shell;
        setBackgroundColor(0xFFF4F3F8);
        // A clickable root consumes touches, so taps on empty areas do not reach views under the
        // overlay.
        setClickable(true);

        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // The column wraps its content height inside the scroll view, which makes the hero and
        // sheet scroll as one piece.
        scroll.addView(col, new LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, -1));
        sticky = new ProfKit.Sticky(c, scroll, new ClickTap(this, BACK, null), new ClickTap(this, MORE, null));
        // Gravity 48 is TOP, so the sticky header is pinned to the top edge over the scroll.
        addView(sticky, new LayoutParams(-1, -2, 48));

        bar = new FrameLayout(c);
        bar.setVisibility(GONE);
        // Gravity 80 is BOTTOM. The 66 dp height is only the base; bleed adds the bottom inset to
        // it.
        addView(bar, new LayoutParams(-1, NUi.dp(66), 80));

        menu = new FrameLayout(c);
        menu.setBackgroundColor(0x77000000);
        menu.setVisibility(GONE);
        menu.setElevation(NUi.dp(22));
        // Tapping the dimmed area outside the pane dismisses the menu through MENU_X.
        menu.setOnClickListener(new ClickTap(this, MENU_X, null));
        LinearLayout m = new LinearLayout(c);
        m.setOrientation(1);
        m.setBackground(NUi.rect(0xFFFFFFFF, 3));
        m.setElevation(NUi.dp(8));
        // Making the pane clickable stops taps on its padding from falling through to the scrim's
        // dismiss listener.
        m.setClickable(true);
        // "More" pane: Report over Block, split by a thin divider
        TextView mr = NUi.tv(c, "Report", 22f, 0xFF555555, false);
        mr.setPadding(NUi.dp(46), 0, NUi.dp(20), 0);
        mr.setGravity(Gravity.CENTER_VERTICAL);
        mr.setOnClickListener(new ClickTap(this, REPORT, null));
        m.addView(mr, new LinearLayout.LayoutParams(-1, NUi.dp(56)));
        View md = new View(c);
        md.setBackgroundColor(0xFFEDEDED);
        // One-pixel divider inset by the same 46/20 dp as the row text, so it lines up with the
        // labels.
        LinearLayout.LayoutParams mdp = new LinearLayout.LayoutParams(-1, 1);
        mdp.leftMargin = NUi.dp(46); mdp.rightMargin = NUi.dp(20);
        m.addView(md, mdp);
        TextView mb = NUi.tv(c, "Block", 22f, 0xFF555555, false);
        mb.setPadding(NUi.dp(46), 0, NUi.dp(20), 0);
        mb.setGravity(Gravity.CENTER_VERTICAL);
        mb.setOnClickListener(new ClickTap(this, BLOCK, null));
        m.addView(mb, new LinearLayout.LayoutParams(-1, NUi.dp(56)));
        // The pane is centred vertically with 22 dp side margins.
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        ml.leftMargin = ml.rightMargin = NUi.dp(22);
        menu.addView(m, ml);
        addView(menu, new LayoutParams(-1, -1));

        // The report layer starts hidden, with elevation 24 placing it above the menu's 22.
        report = new NReport(c, this);
        report.setVisibility(GONE);
        report.setElevation(NUi.dp(24));
        addView(report, new LayoutParams(-1, -1));
    }

    /**
     * Hides the report form without sending anything.
     */
    void closeReport() { report.setVisibility(GONE); }
    /**
     * Hides the form first, then sends the report only when a profile body has been bound. With no
     * body yet the note is dropped.
     */
    void sendReport(String note) {
        report.setVisibility(GONE);
        // If copying throws, t still points at lastU and the report is sent without the "by" tag.
        // Either way lastU itself is never changed here.
        JSONObject t = lastU;
        if (t != null) {
            try {
                // a copy of the shown user, tagged with its public id
                t = new JSONObject(lastU.toString());
                t.put("by", lastPub);
            } catch (Exception e) { }
            PeopleCtl.report(t, note);
        }
    }
    /** Extends the overlay under the system bars (unclipping up to two ancestors) and pads the bottom bar. */
    void bleed() {
        try {
            // Negative insets are clamped to 0, so the margins below never turn positive.
            bleedT = Math.max(0, sh.act.insTop);
            bleedB = Math.max(0, sh.act.insBot);
            android.view.ViewParent a = getParent();
            int up = 0;
            // Walks at most two ancestors and turns off their clipping, so the negative margins
            // let this view draw under the system bars instead of being cut off.
            while (up < 2 && a instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) a).setClipChildren(false);
                ((android.view.ViewGroup) a).setClipToPadding(false);
                a = a.getParent();
                up++;
            }
            android.view.ViewGroup.LayoutParams rawLp = getLayoutParams();
            if (rawLp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rawLp;
                // Layout params are reassigned only when a margin differs, so repeated calls from
                // open and restore do not trigger a relayout each time.
                if (lp.topMargin != -bleedT || lp.bottomMargin != -bleedB) {
                    lp.topMargin = -bleedT;
                    lp.bottomMargin = -bleedB;
                    setLayoutParams(lp);
                }
            }
            FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) bar.getLayoutParams();
            bl.height = NUi.dp(66) + bleedB;
            bar.setLayoutParams(bl);
            bar.setPadding(0, 0, 0, bleedB);
            // With clipToPadding off, the bottom padding reserves space above the gesture area
            // while content still draws through it when scrolled.
            scroll.setClipToPadding(false);
            scroll.setPadding(0, 0, 0, bleedB);
        } catch (Throwable ignored) { bleedT = 0; bleedB = 0; }
    }

    /**
     * Derives a public id from a uid: SHA-256 over a fixed prefix plus the uid, keeping the first
     * 8 bytes as 16 lowercase hex characters. A null or empty uid, or any digest or encoding
     * failure, gives "", which PPROF treats as "do nothing".
     */
    static String pubOf(String uid) {
        try {
            if (uid == null || uid.length() == 0) return "";
            java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-256");
            byte[] b = d.digest(("moment:" + uid).getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // The & 0xff keeps negative bytes from sign-extending: byte -1 becomes 255 and prints
            // "ff". %02x pads, so 10 prints "0a".
            for (int i = 0; i < 8; i++) s.append(String.format("%02x", b[i] & 0xff));
            return s.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Shows a fresh profile for p. It stops any running slide, resets the per-profile state and
     * clears the old content so the previous user is never flashed, then starts the feed and binds
     * synchronously from the current snapshot.
     */
    void open(String p, boolean fromVr) {
        NUi.cancelAnim(this);
        closing = false;
        if (!keepBack) backPub = "";
        keepBack = false;
        // Checked before setVisibility so the slide-in plays only when the view was hidden.
        // Reopening while visible just swaps the content.
        boolean anim = getVisibility() != VISIBLE;
        menu.setVisibility(GONE);
        report.setVisibility(GONE);
        pub = p;
        fromRoom = fromVr;
        tab = "Profile";
        uid = "";
        // Stamping the tab time here means a server "tab" value in the snapshot is ignored by bind
        // for the first 1500 ms.
        tabAt = android.os.SystemClock.uptimeMillis();
        col.removeAllViews();
        bar.setVisibility(GONE);
        scroll.scrollTo(0, 0);
        setVisibility(VISIBLE);
        if (anim) NUi.slideIn(this);
        // bleed runs before bind so the hero built by bind already has the current top inset in
        // its padding.
        bleed();
        // The feed is opened for p with a NativeShell.Refill bound to the shell, then
        // UserFeed.fill is given the snapshot before bind reads its "up" entry.
        UserFeed.open(p, new NativeShell.Refill(sh));
        UserFeed.fill(sh.snap);
        bind(sh.snap);
    }

    /**
     * Like open, but without the slide-in, without clearing col, the bar or the scroll position,
     * and without touching backPub or keepBack. It uses UserFeed.restore instead of UserFeed.open.
     */
    void restore(String p, boolean fromVr) {
        NUi.cancelAnim(this);
        closing = false;
        menu.setVisibility(GONE);
        report.setVisibility(GONE);
        pub = p;
        fromRoom = fromVr;
        tab = "Profile";
        uid = "";
        tabAt = android.os.SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
        bleed();
        UserFeed.restore(p, new NativeShell.Refill(sh));
        UserFeed.fill(sh.snap);
        bind(sh.snap);
    }

    /**
     * Hides at once, without animation or a nav pop, and stops the feed. The animation cancel and
     * the reset of closing happen even when already hidden, but the rest is skipped in that case.
     */
    void hideNow() {
        NUi.cancelAnim(this);
        closing = false;
        if (getVisibility() != VISIBLE) return;
        backPub = "";
        menu.setVisibility(GONE);
        report.setVisibility(GONE);
        setVisibility(GONE);
        UserFeed.close();
    }

    /**
     * Animated close. The nav entry is popped and the shell restores the page underneath before
     * the slide-out starts, so it is visible during the animation. The rest of the teardown waits
     * for CloseEnd.
     */
    void close() {
        if (closing || getVisibility() != VISIBLE) return;
        closing = true;
        // fromRoom is captured now because CloseEnd runs after the animation, when the field may
        // have changed.
        boolean wr = fromRoom;
        sh.popNav("uprof");
        sh.restoreTopBeforeHide(this);
        NUi.slideOut(this, new CloseEnd(this, wr));
    }

    /**
     * Always reports the Back press as handled. It closes the topmost layer first (report, then
     * menu) and only then the page itself. While closing, Back is swallowed.
     */
    boolean onBack() {
        if (closing) return true;
        if (report.getVisibility() == VISIBLE) { report.setVisibility(GONE); return true; }
        if (menu.getVisibility() == VISIBLE) { menu.setVisibility(GONE); return true; }
        close();
        return true;
    }

    /**
     * Dispatches one op at a time. Each branch returns, so exactly one action runs per tap, and an
     * unknown op does nothing.
     */
    void click(int op, String arg) {
        if (op == BACK) { onBack(); return; }
        if (op == PPROF) { // partner tap → that partner's own profile (push nav)
            String ppub = pubOf(arg); // partner pub derived from their uid
            // An empty hash (empty uid) or the hash of the profile already shown is ignored, so
            // tapping one's own partner entry never pushes a duplicate of this page.
            if (ppub.length() > 0 && !ppub.equals(pub)) sh.openUserProf(ppub);
            return;
        }
        if (op == MORE) { menu.setVisibility(VISIBLE); return; }
        if (op == CPC) { sh.openCp(); return; }
        if (op == FAM) { sh.openFamily(arg == null ? "" : arg); return; }
        if (op == MENU_X) { menu.setVisibility(GONE); return; }
        // Block hides the menu first, then sends nothing when no body is bound or the body is
        // flagged "mine".
        if (op == BLOCK) {
            menu.setVisibility(GONE);
            if (lastU == null || lastU.optBoolean("mine", false)) return;
            SetCtl.block(lastPub, lastU.optString("name", ""), lastU.optString("emoji", ""), lastU.optString("uid", ""));
            return;
        }
        // The form is reset before it is shown, so text from an earlier report never carries over.
        if (op == REPORT) { menu.setVisibility(GONE); report.reset(); report.setVisibility(VISIBLE); NUi.slideIn(report); return; }
        if (op == COPY) {
            if (arg == null || arg.length() <= 0) return;
            // The toast appears only when copyText reports success. An empty or null id does
            // nothing.
            if (sh.act.copyText(arg)) sh.act.natToast("ID copied");
            return;
        }
        // Tapping the current tab is ignored. Otherwise the tab is stamped, the scroll returns to
        // the top and the column is rebuilt from the current snapshot.
        if (op == TAB) {
            if (arg.equals(tab)) return;
            tab = arg;
            tabAt = android.os.SystemClock.uptimeMillis();
            scroll.scrollTo(0, 0);
            bind(sh.snap);
            return;
        }
        if (op == FOLLOW) {
            // Sends the opposite of the current "followed" flag. The button is not redrawn here,
            // only on a later bind.
            if (lastU == null || lastU.optBoolean("mine") || lastPub.length() <= 0) return;
            PeopleCtl.follow(lastPub, !lastU.optBoolean("followed"));
            return;
        }
        if (op == FIND) { // go to the user's live room
            // Leaves for the live room: clears fromRoom, lets the shell hold, and hides without
            // animation and without closing the feed.
            fromRoom = false;
            sh.hold();
            setVisibility(GONE);
            return;
        }
        if (op == STATS) { // tap Followers / Following numbers -> pushed people list
            if (lastPub == null || lastPub.length() <= 0) return;
            sh.openUsersFor(lastPub, arg);
            return;
        }
        if (op == CHAT) {
            if (fromRoom) { fromRoom = false; sh.hold(); setVisibility(GONE); return; } // room peeks go back to the room
            String target = pub; // identity captured before hideNow
            // Before switching to chat, records the user in DmStore from the snapshot body,
            // mapping its "e", "fol" and first "u" entry to emoji, followed and photo, and tagging
            // it with the current public id.
            JSONObject h = null, body = null;
            try {
                JSONObject s = sh.snap;
                h = s != null ? s.optJSONObject("up") : null;
                body = h != null ? h.optJSONObject("u") : null;
                if (body != null && target != null && target.length() > 0) {
                    JSONObject le = new JSONObject();
                    le.put("by", target);
                    le.put("name", body.optString("name", ""));
                    le.put("uid", body.optString("uid", ""));
                    le.put("emoji", body.optString("e", ""));
                    le.put("followed", body.optBoolean("fol", false));
                    JSONArray av = body.optJSONArray("u");
                    if (av != null && av.length() > 0) le.put("photo", av.optString(0, ""));
                    DmStore.addUser(le.toString());
                }
            } catch (Throwable ignored) { }
            // hide first, then open the chat page
            hideNow();
            // Switches the shell to section 2, then opens the conversation keyed by "m:" plus the
            // public id captured above.
            sh.select(2);
            sh.openChat("m:" + target);
            return;
        }
    }

    /**
     * Rebuilds the whole column from snapshot s while keeping the scroll offset. It returns with
     * nothing changed when s has no "up" entry.
     */
    void bind(JSONObject s) {
        Context c = getContext();
        JSONObject h = s.optJSONObject("up");
        if (h == null) return;
        // a just-set tab is not overwritten by stale polls
        if (android.os.SystemClock.uptimeMillis() - tabAt > 1500) {
            String st = h.optString("tab");
            if (st.equals("Profile")) tab = st;
        }
        // The offset is saved before removeAllViews and reapplied at the end, so a background
        // refresh does not jump the page back to the top.
        int scrollY = scroll.getScrollY();
        col.removeAllViews();

        JSONObject u = h.optJSONObject("u");
        lastU = u;
        lastPub = h.optString("pub", "");
        // No body yet: only a back bar and a status line are shown. "st" equal to "err" shows the
        // error text, anything else shows Loading. The bar stays hidden.
        if (u == null) {
            col.addView(topOnly(c));
            String msg = h.optString("st").equals("err") ? "Could not load this profile.\nCheck your internet." : "Loading…";
            TextView tv = NUi.center(c, msg, 16f, 0xFF6B7890);
            tv.setPadding(NUi.dp(20), NUi.dp(40), NUi.dp(20), 0);
            col.addView(tv);
            bar.setVisibility(GONE);
            return;
        }

        uid = u.optString("uid");
        View hr = hero(c, u);
        col.addView(hr);
        // Posted so the hero has been laid out and getHeight returns its real size before the
        // sticky threshold is computed.
        hr.post(new StickAt(this, hr, u.optString("name")));
        col.addView(sheet(c, u, h));
        drawBar(c, u);
        scroll.scrollTo(0, scrollY);
    }

    /** Loading / error state keeps only a back button. */
    private View topOnly(Context c) {
        FrameLayout f = new FrameLayout(c);
        f.setBackgroundColor(0xFF9A6330);
        f.addView(iconBtn(c, "back", 26, new ClickTap(this, BACK, null)),
                new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(52), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        f.setLayoutParams(new LinearLayout.LayoutParams(-1, NUi.dp(56)));
        return f;
    }

    /**
     * Centres an icon of dp size in a frame that takes the click. The caller decides the frame's
     * own size.
     */
    private View iconBtn(Context c, String name, int dp, View.OnClickListener oc) {
        FrameLayout f = new FrameLayout(c);
        NIcon ic = new NIcon(c, name, 0xFFFFFFFF, dp);
        f.addView(ic, new FrameLayout.LayoutParams(NUi.dp(dp), NUi.dp(dp), Gravity.CENTER));
        f.setOnClickListener(oc);
        return f;
    }

    /** JSONArray of strings -> String[] */
    private static String[] strs(JSONArray a) {
        // A null array gives an empty array. Entries are read with optString, so missing entries
        // become "" and non-strings become their string form.
        if (a == null) return new String[0];
        String[] r = new String[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.optString(i);
        return r;
    }

    /**
     * Builds the top block. A warm gradient is always drawn. The art is the single "bg" image when
     * present, otherwise the avatar list "av", and the scrim is added only when there is art.
     */
    private View hero(Context c, JSONObject u) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF5E3B20, 0xFF9A6330, 0xFFC98A3C }));

        String bg = u.optString("bg");
        String[] arts = bg.length() > 0 ? new String[] { bg } : strs(u.optJSONArray("av"));
        if (arts.length > 0) {
            ImageView art = new ImageView(c);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            f.addView(art, new FrameLayout.LayoutParams(-1, -1));
            NImg.load(art, arts, 720);
            // legibility fade: scrim top->bottom over the art
            View sc = new View(c);
            sc.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0x55000000, 0x22000000, 0x88000000 }));
            f.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        }
        // The hero is at least 40% of the screen height: a 2400 px tall display gives a minimum of
        // 960 px.
        f.setMinimumHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.40f));

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // The top padding adds bleedT so the nav row starts below the status bar, since bleed
        // pulled this view up under it.
        col.setPadding(NUi.dp(14), bleedT + NUi.dp(2), NUi.dp(14), NUi.dp(28));
        col.setClipToPadding(false);
        col.setClipChildren(false);
        f.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // nav row: back, and the ••• button for other users
        LinearLayout nav = new LinearLayout(c);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(iconBtn(c, "back", 24, new ClickTap(this, BACK, null)),
                new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
        // The More button is built only for other users' profiles, so Report and Block cannot be
        // reached on one's own page.
        if (!u.optBoolean("mine")) {
            nav.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
            // the ••• button opens the Report/Block pane
            TextView more = NUi.tv(c, "•••", 17f, 0xFFFFFFFF, true);
            more.setGravity(Gravity.CENTER);
            more.setOnClickListener(new ClickTap(this, MORE, null));
            nav.addView(more, new LinearLayout.LayoutParams(NUi.dp(48), NUi.dp(36)));
        }
        col.addView(nav, new LinearLayout.LayoutParams(-1, NUi.dp(36)));

        // avatar, optionally wearing a frame image
        NFrameFit.Link heroLink = new NFrameFit.Link();
        FrameLayout ah = new FrameLayout(c);
        ah.setBackground(NUi.oval(0xFFFFFFFF));
        ah.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
        NAvatar ava = new NAvatar(c, 66, -1f);
        ava.set(strs(u.optJSONArray("av")), u.optString("emoji"), 1, -1f);
        ah.addView(ava);
        // frame bounds in JSON are percentages of the avatar size
        boolean hasFr = u.optJSONArray("fr") != null && u.optJSONArray("fr").length() > 0;
        if (hasFr) {
            ah.setBackground(null);
            ah.setClipChildren(false);
            ah.setClipToPadding(false);
            col.setClipChildren(false);
            NFrameFit ff = new NFrameFit(c, NUi.dp(66), 0);
            ff.setScaleType(ImageView.ScaleType.FIT_XY);
            NImg.load(ff, strs(u.optJSONArray("fr")), NUi.dp(104) * 2);
            JSONArray fg = u.optJSONArray("fg");
            // Default frame box in percent of the avatar side: 129% wide and high, offset by
            // -14.5%, which centres it (-14.5 + 129/2 = 50).
            float fl = -14.5f, ft = -14.5f, fw = 129f, fh = 129f;
            // A custom box in "fg" is used only when it has exactly four numbers. Any other length
            // keeps the defaults.
            if (fg != null && fg.length() == 4) {
                fl = (float) fg.optDouble(0); ft = (float) fg.optDouble(1);
                fw = (float) fg.optDouble(2); fh = (float) fg.optDouble(3);
            }
            int side = NUi.dp(66);
            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(
                    (int) (side * fw / 100f), (int) (side * fh / 100f));
            frLp.leftMargin = (int) (side * fl / 100f);
            frLp.topMargin = (int) (side * ft / 100f);
            ah.addView(ff, frLp);
            ff.setLink(heroLink, new float[] { fl, ft, fw, fh });
        }
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(72));
        // A framed avatar gets 12 dp of top margin and 12 dp of left margin instead of 8, leaving
        // room for the frame drawn outside its 72 dp box.
        alp.topMargin = NUi.dp(hasFr ? 12 : 8);
        if (hasFr) { alp.leftMargin = NUi.dp(12); alp.bottomMargin = NUi.dp(4); }
        JSONObject cp = u.optJSONObject("cp");
        // With a CP partner, the plain avatar is placed into a horizontal row with the CP mark and
        // the partner instead of being added on its own.
        if (cp != null && cp.optInt("has", 0) == 1) {
            // CP row: own avatar, a pulsing CP mark, then the partner's avatar
            LinearLayout cpr = new LinearLayout(c);
            cpr.setOrientation(LinearLayout.HORIZONTAL);
            cpr.setGravity(Gravity.CENTER_VERTICAL);
            cpr.setClipChildren(false);
            col.setClipChildren(false);
            cpr.addView(ah, new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(72)));
            String cpRing = cp.optString("ring", "");
            String cpIcon = cpRing.length() == 0 ? cp.optString("icon", "") : cpRing; // ring preferred, icon as fallback
            ImageView mid;
            mid = new ImageView(c);
            mid.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NImg.load(mid, new String[] { cpIcon }, NUi.dp(160));
            LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(NUi.dp(50), NUi.dp(50));
            midLp.leftMargin = midLp.rightMargin = NUi.dp(2);
            cpr.addView(mid, midLp);
            mid.setZ(NUi.dp(12)); // CP mark stays above both avatars
            // gentle ±8% breathing
            android.animation.ObjectAnimator pop = android.animation.ObjectAnimator.ofPropertyValuesHolder(mid,
                    android.animation.PropertyValuesHolder.ofFloat("scaleX", 0.92f, 1.08f),
                    android.animation.PropertyValuesHolder.ofFloat("scaleY", 0.92f, 1.08f));
            pop.setDuration(800);
            // -1 is INFINITE, so the pulse runs until stopped. It is handed to AnimLife.bind.
            pop.setRepeatCount(-1);
            pop.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
            pop.start();
            AnimLife.bind(pop);
            // partner avatar in a pink ring, with its own frame
            FrameLayout ph = new FrameLayout(c);
            ph.setClipChildren(false);
            FrameLayout cpHead = new FrameLayout(c);
            android.graphics.drawable.GradientDrawable iconBg = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0xFFFFB6E1, 0xFFFF4FA3 });
            iconBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            iconBg.setStroke(NUi.dp(1.5f), 0xFFFFE08A);
            cpHead.setBackground(iconBg);
            cpHead.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
            NAvatar ph2 = new NAvatar(c, 66, -1f);
            ph2.set(strs(cp.optJSONArray("pu")), cp.optString("pe", "🙂"), 0, -1f);
            cpHead.addView(ph2);
            // The partner's frame is attached with the same heroLink as the user's own frame.
            NFrameFit.attach(cpHead, cp.optJSONArray("pfr"), cp.optJSONArray("pfg"), 66f, heroLink);
            ph.addView(cpHead, new FrameLayout.LayoutParams(NUi.dp(72), NUi.dp(72), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            String ppid = cp.optString("ppid", "");
            // The partner avatar becomes tappable only when a partner uid is present, and PPROF
            // hashes it into a public id.
            if (ppid.length() > 0) ph.setOnClickListener(new ClickTap(this, PPROF, ppid));
            cpr.addView(ph, new LinearLayout.LayoutParams(NUi.dp(78), NUi.dp(72)));
            // The margins meant for the lone avatar move to the whole CP row, and the avatar's own
            // params are reset to a bare 72 dp square inside the row.
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, NUi.dp(72));
            rlp.topMargin = alp.topMargin;
            rlp.bottomMargin = alp.bottomMargin;
            if (hasFr) rlp.leftMargin = alp.leftMargin;
            alp.topMargin = 0; alp.bottomMargin = 0; alp.leftMargin = 0;
            ah.setLayoutParams(new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(72)));
            col.addView(cpr, rlp);
        } else {
            col.addView(ah, alp);
        }

        // name row
        LinearLayout nm = new LinearLayout(c);
        nm.setOrientation(LinearLayout.HORIZONTAL);
        nm.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = NUi.tv(c, u.optString("name"), 21f, 0xFFFFFFFF, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        {
            // The name is capped at 42% of the shell width: 1080 px gives 453 px. Before the shell
            // is laid out its width is 0 and 150 dp is used instead.
            int sw = sh.getWidth();
            // leaves room for the badges; long names ellipsize
            name.setMaxWidth(sw > 0 ? (int) (sw * 0.42f) : NUi.dp(150));
        }
        nm.addView(name);
        int lv = u.optInt("lv");
        String aGe = u.optString("age"), gGe = u.optString("gender");
        // The gender/age pill appears when either field is non-empty.
        if (aGe.length() > 0 || gGe.length() > 0) {
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, NUi.dp(20));
            gp.leftMargin = NUi.dp(8);
            nm.addView(NUi.genderPill(c, gGe, aGe), gp);
        }
        // row order: name -> gender/age -> seller mark -> official tag -> level
        if (SellerCtl.isSeller(u.optString("uid"))) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.leftMargin = NUi.dp(6);
            nm.addView(new NSellerTag(c, 20f), sp);
        }
        String sbTag = OfficialCtl.tagOf(u.optString("uid"), u.optString("sid"));
        if (sbTag.length() > 0) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.leftMargin = NUi.dp(6);
            nm.addView(new NOfficialTag(c, 20f, sbTag), sp);
        }
        LinearLayout.LayoutParams bg0 = new LinearLayout.LayoutParams(-2, -2);
        bg0.leftMargin = NUi.dp(6);
        // The level badge always shows at least level 1, even when "lv" is missing or 0.
        nm.addView(new NLv(c, Math.max(1, lv), 20f), bg0);
        // The live pill is placed on the hero frame itself, not in the name row, and is pushed
        // down by the top inset plus 4 dp.
        if (u.optBoolean("live")) {
            // live pill: tap goes to the live room
            View lv2 = NUi.livePill(c);
            lv2.setOnClickListener(new ClickTap(this, FIND, null));
            FrameLayout.LayoutParams pp = NUi.livePillLp();
            pp.topMargin += bleedT + NUi.dp(4); // clears the top inset
            f.addView(lv2, pp);
        }
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.topMargin = NUi.dp(10);
        col.addView(nm, nlp);

        // id row + country label + last-seen pill
        String vid = u.optString("uid");
        if (vid.length() > 0) {
            LinearLayout ir = new LinearLayout(c);
            ir.setOrientation(LinearLayout.HORIZONTAL);
            ir.setGravity(Gravity.CENTER_VERTICAL);
            // The label shows OfficialCtl.displayId, but the copy button passes the raw uid in
            // vid.
            ir.addView(NUi.tv(c, "Id: " + OfficialCtl.displayId(vid, u.optString("sid")), 15f, 0xE6FFFFFF, false));
            FrameLayout cb = new FrameLayout(c);
            cb.addView(new NIcon(c, "copy", 0xE6FFFFFF, 16), new FrameLayout.LayoutParams(NUi.dp(16), NUi.dp(16), Gravity.CENTER));
            cb.setOnClickListener(new ClickTap(this, COPY, vid));
            ir.addView(cb, new LinearLayout.LayoutParams(NUi.dp(28), NUi.dp(28)));
            String ctry = u.optString("country", "");
            if (ctry.length() > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.leftMargin = NUi.dp(8);
                ir.addView(NUi.tv(c, NProfEdit.ccLabel(ctry), 14f, 0xE6FFFFFF, false), lp);
            }
            // Last-seen pill for other users only. It is skipped when the text is empty and the
            // user is not live.
            if (!u.optBoolean("mine")) {
                // live -> "Online Live", else the server's last-seen text; bright dot when online
                boolean onl = u.optBoolean("live");
                String seen = onl ? "Online Live" : u.optString("seen", "").trim();
                if (seen.length() > 0) {
                    // The pill looks online when the user is live or the text equals "Online"
                    // ignoring case, but only live makes it tappable.
                    boolean isLive = onl || "Online".equalsIgnoreCase(seen);
                    LinearLayout sp = new LinearLayout(c);
                    sp.setOrientation(LinearLayout.HORIZONTAL);
                    sp.setGravity(Gravity.CENTER_VERTICAL);
                    sp.setBackground(NUi.rect(isLive ? 0x6610B981 : 0x55000000, 12));
                    sp.setPadding(NUi.dp(7), NUi.dp(2.5f), NUi.dp(8), NUi.dp(2.5f));
                    View sd = new View(c);
                    sd.setBackground(NUi.oval(isLive ? 0xFF4ADE80 : 0xFFCBD5E1));
                    LinearLayout.LayoutParams sdp = new LinearLayout.LayoutParams(NUi.dp(6.5f), NUi.dp(6.5f));
                    sdp.rightMargin = NUi.dp(5);
                    sp.addView(sd, sdp);
                    TextView sl = NUi.tv(c, seen, 11f, isLive ? 0xFFFFFFFF : 0xE6FFFFFF, true);
                    sl.setSingleLine(true); sl.setEllipsize(TextUtils.TruncateAt.END);
                    sp.addView(sl);
                    if (onl) sp.setOnClickListener(new ClickTap(this, FIND, null)); // tap goes to the live room
                    LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-2, -2);
                    sp2.leftMargin = NUi.dp(8);
                    ir.addView(sp, sp2);
                }
            }
            LinearLayout.LayoutParams ir2 = new LinearLayout.LayoutParams(-1, -2);
            ir2.topMargin = NUi.dp(2);
            col.addView(ir, ir2);
        }

        // royal and family badge row
        LinearLayout tg = new LinearLayout(c);
        tg.setOrientation(LinearLayout.HORIZONTAL);
        tg.setGravity(Gravity.CENTER_VERTICAL);
        int crown = u.optInt("crown");
        // The royal badge is shown only for crown values 1 to 3, the family badge only when "fam"
        // has an id. With neither the row stays empty, and an empty row is not added.
        if (crown >= 1 && crown <= 3) tg.addView(NRoyal.badge(c, crown, u.optString("crownImg", "")), new LinearLayout.LayoutParams(-2, -2));
        JSONObject fam = u.optJSONObject("fam");
        if (fam != null && fam.optString("id").length() > 0) {
            // family badge: tap opens that family
            TextView fb = NUi.tv(c, "\uD83C\uDFE0 " + fam.optString("name"), 12f, 0xFFFFFFFF, true);
            fb.setSingleLine(true);
            fb.setBackground(NUi.rect(0x55000000, 12));
            fb.setPadding(NUi.dp(8), NUi.dp(2), NUi.dp(8), NUi.dp(2));
            fb.setOnClickListener(new ClickTap(this, FAM, fam.optString("id")));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
            if (tg.getChildCount() > 0) fp.leftMargin = NUi.dp(6);
            tg.addView(fb, fp);
        }
        if (tg.getChildCount() > 0) {
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.topMargin = NUi.dp(6);
            col.addView(tg, tp);
        }

        // medals row
        {
            // The medals row is added only when NMedalRow.has accepts the array, so profiles
            // without medals get no gap.
            JSONArray medals = u.optJSONArray("medals");
            if (NMedalRow.has(medals)) {
                // centered medals only; the country already sits in the ID line
                LinearLayout ml = new LinearLayout(c);
                ml.setOrientation(LinearLayout.HORIZONTAL);
                ml.setGravity(Gravity.CENTER);
                if (NMedalRow.has(medals)) {
                    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
                    mp.leftMargin = 0;
                    ml.addView(NMedalRow.make(c, medals, 38, 4, 8), mp);
                }
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
                mlp.topMargin = NUi.dp(12);
                col.addView(ml, mlp);
            }
        }

        // stats tile
        LinearLayout st = new LinearLayout(c);
        st.setOrientation(LinearLayout.HORIZONTAL);
        // Followers and Following tiles pass a data state and list name and are tappable, and the
        // Views tile passes null and is not.
        st.addView(stat(c, u.optInt("followers"), NMe.tr("Followers"), "data-upl", "followers"), new LinearLayout.LayoutParams(0, -2, 1));
        st.addView(divider(c), new LinearLayout.LayoutParams(NUi.dp(1), NUi.dp(34)));
        st.addView(stat(c, u.optInt("following"), NMe.tr("Following"), "data-upl", "following"), new LinearLayout.LayoutParams(0, -2, 1));
        st.addView(divider(c), new LinearLayout.LayoutParams(NUi.dp(1), NUi.dp(34)));
        // visitors, falling back to views
        st.addView(stat(c, u.optInt("visitors", u.optInt("views")), "Views", null, null), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(-1, -2);
        stlp.topMargin = NUi.dp(12);
        col.addView(st, stlp);
        return f;
    }

    private View divider(Context c) { View d = new View(c); d.setBackgroundColor(0x40FFFFFF); return d; }

    /**
     * Builds a number over a label. It is clickable only when dataState is non-null, and then upl
     * is passed as the STATS argument to openUsersFor.
     */
    private View stat(Context c, int n, String label, String dataState, String upl) {
        LinearLayout s = new LinearLayout(c);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
        s.addView(NUi.tv(c, String.valueOf(n), 22f, 0xFFFFFFFF, true));
        TextView l = NUi.tv(c, label, 15f, 0xD9FFFFFF, false);
        l.setPadding(0, NUi.dp(2), 0, 0);
        s.addView(l);
        if (dataState != null) {
            s.setOnClickListener(new ClickTap(this, STATS, upl));
        }
        return s;
    }

    /**
     * Builds the rounded sheet under the hero. Its -20 dp top margin pulls it over the hero's 28
     * dp bottom padding, so the rounded corners overlap the art.
     */
    private View sheet(Context c, JSONObject u, JSONObject up) {
        LinearLayout wrap = new LinearLayout(c);
        wrap.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable sgd = new android.graphics.drawable.GradientDrawable();
        sgd.setColor(0xFFF4F3F8);
        // Radii come in pairs per corner (top-left, top-right, bottom-right, bottom-left), so only
        // the top two corners are rounded.
        sgd.setCornerRadii(new float[] { NUi.dp(20), NUi.dp(20), NUi.dp(20), NUi.dp(20), 0, 0, 0, 0 });
        wrap.setBackground(sgd);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        wlp.topMargin = -NUi.dp(20);
        wrap.setLayoutParams(wlp);

        // tab strip card
        LinearLayout tabs = new LinearLayout(c);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        android.graphics.drawable.GradientDrawable tgd = new android.graphics.drawable.GradientDrawable();
        tgd.setColor(0xFFFFFFFF);
        tgd.setCornerRadii(new float[] { NUi.dp(20), NUi.dp(20), NUi.dp(20), NUi.dp(20), 0, 0, 0, 0 });
        tabs.setBackground(tgd);
        tabs.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(6));
        tabs.addView(tabBtn(c, "Profile"));
        wrap.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        // The "Moment" branch lists the post cards from "list", while any other tab value shows
        // the profile sections.
        if (tab.equals("Moment")) {
            // each item is a full moment card
            JSONArray posts = up.optJSONArray("list");
            if (posts != null && posts.length() > 0) {
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject m = posts.optJSONObject(i);
                    if (m == null) continue;
                    wrap.addView(sh.momCard(c, m, i));
                }
            } else {
                // "loaded" separates a finished empty list, which shows No moments yet, from one
                // still being fetched, which shows Loading.
                String msg = up.optBoolean("loaded") ? "No moments yet." : "Loading…";
                TextView tv = NUi.center(c, msg, 16f, 0xFF6B7890);
                tv.setPadding(NUi.dp(20), NUi.dp(40), NUi.dp(20), 0);
                wrap.addView(tv);
            }
        } else {
            String bio = u.optString("bio");
            String zone = u.optString("hometown");

            LinearLayout aboutCard = new LinearLayout(c);
            aboutCard.setOrientation(LinearLayout.VERTICAL);
            aboutCard.setBackgroundColor(0xFFFFFFFF);
            aboutCard.setPadding(0, 0, 0, NUi.dp(6));
            TextView aboutTitle = NUi.tv(c, NMe.tr("About Me"), 18f, 0xFF16233B, true);
            aboutTitle.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(10));
            aboutCard.addView(aboutTitle);
            TextView bioBox = NUi.tv(c, bio.length() > 0 ? bio : "No biography provided yet", 15f,
                    bio.length() > 0 ? 0xFF16233B : 0xFF77777F, false);
            bioBox.setGravity(Gravity.CENTER);
            bioBox.setBackground(NUi.rect(0xFFF2F2F5, 18));
            bioBox.setPadding(NUi.dp(14), NUi.dp(18), NUi.dp(14), NUi.dp(18));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
            blp.setMargins(NUi.dp(14), 0, NUi.dp(14), NUi.dp(6));
            aboutCard.addView(bioBox, blp);
            // The Hometown row is added only when the hometown is non-empty.
            if (zone.length() > 0) aboutCard.addView(infoRow(c, "Hometown", zone));
            wrap.addView(aboutCard, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout cpHead = new LinearLayout(c);
            cpHead.setOrientation(LinearLayout.HORIZONTAL);
            cpHead.setGravity(Gravity.CENTER_VERTICAL);
            cpHead.setPadding(NUi.dp(14), NUi.dp(16), NUi.dp(12), NUi.dp(8));
            TextView cpLabel = NUi.tv(c, "CP", 18f, 0xFF16233B, true);
            cpHead.addView(cpLabel, new LinearLayout.LayoutParams(0, -2, 1));
            TextView cpCenter = NUi.tv(c, "CP Center >", 14f, 0xFF9A9AA2, false);
            cpHead.addView(cpCenter);
            // The whole CP header row, not just the right-hand link, opens the CP centre.
            cpHead.setOnClickListener(new ClickTap(this, CPC, null));
            wrap.addView(cpHead, new LinearLayout.LayoutParams(-1, -2));
            JSONObject cp = u.optJSONObject("cp");
            // A 140 dp card is shown only when "cp" reports has == 1. Otherwise a one-line
            // placeholder is shown.
            if (cp != null && cp.optInt("has", 0) == 1) {
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, NUi.dp(140));
                clp.leftMargin = NUi.dp(14);
                clp.rightMargin = NUi.dp(14);
                clp.topMargin = NUi.dp(4);
                wrap.addView(cpCard(c, u, cp), clp);
            } else {
                TextView none = NUi.tv(c, "No CP yet", 13f, 0xFF6B7890, false);
                none.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(10));
                wrap.addView(none);
            }
            // ProfKit.photos may return null, in which case the section is skipped. Redraw lets it
            // trigger a rebuild of this page.
            View pg = ProfKit.photos(c, sh, uid, u.optBoolean("mine"), new Redraw(this));
            if (pg != null) wrap.addView(pg);
            String[] preview = strs(u.optJSONArray("av"));
            String emoji = u.optString("emoji");
            // Vehicles and Frames receive the avatar list and emoji for previews, and Medals and
            // Gifts do not. Only the Gift grid is flagged to show names instead of stars.
            addGridSec(c, wrap, "Vehicle", u.optJSONArray("vehicles"), false, preview, emoji);
            addGridSec(c, wrap, "Frame", u.optJSONArray("frames"), false, preview, emoji);
            addGridSec(c, wrap, "Medal", u.optJSONArray("medalsGrid"), false, null, "");
            addGridSec(c, wrap, "Gift", u.optJSONArray("gifts"), true, null, "");
        }
        wrap.addView(NUi.gap(c, 120)); // bottom bar clearance
        return wrap;
    }

    /** CP card: floating hearts, both members joined by the CP icon with the day count, and a level tab. */
    private View cpCard(Context c, JSONObject main, JSONObject cp) {
        FrameLayout card = new FrameLayout(c);
        card.setClipChildren(false);
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF8E1450, 0xFFC02A6E, 0xFFE0609A });
        cardBg.setCornerRadius(NUi.dp(18));
        cardBg.setStroke(NUi.dp(1.5f), 0xFFF2C27A);
        card.setBackground(cardBg);
        card.addView(new NProfile.CpHearts(c), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(NUi.dp(10), NUi.dp(14), NUi.dp(10), NUi.dp(6));
        row.setClipToPadding(false);
        row.setClipChildren(false);
        // shared link keeps both member frames in sync
        NFrameFit.Link cpLink = new NFrameFit.Link();
        android.view.View me = NProfile.cpPerson(c, strs(main.optJSONArray("av")), main.optString("emoji", "🙂"), main.optString("name"),
                false, main.optJSONArray("fr"), main.optJSONArray("fg"), cpLink);
        row.addView(me, new LinearLayout.LayoutParams(0, -2, 1));
        // connector between the two members: CP icon, optionally with the ring badge below it
        LinearLayout junct = new LinearLayout(c);
        junct.setOrientation(LinearLayout.VERTICAL);
        junct.setGravity(Gravity.CENTER_HORIZONTAL);
        // In this card "icon" is the large junction image and "ring" a small badge under it. The
        // hero row instead prefers "ring" and falls back to "icon".
        String ring = cp.optString("icon", "");
        if (ring.length() > 0) {
            ImageView ringIv = new ImageView(c);
            ringIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NImg.load(ringIv, new String[] { ring }, NUi.dp(200));
            String wreath = cp.optString("ring", "");
            if (wreath.length() > 0) {
                FrameLayout hs = new FrameLayout(c);
                hs.setClipChildren(false);
                hs.addView(ringIv, new FrameLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
                ImageView wreathIv = new ImageView(c);
                wreathIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                NImg.load(wreathIv, new String[] { wreath }, NUi.dp(100));
                FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(NUi.dp(34), NUi.dp(34), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                // The negative margin makes the badge hang 5 dp below the icon's box. This is
                // visible because the holder does not clip its children.
                wl.bottomMargin = -NUi.dp(5);
                hs.addView(wreathIv, wl);
                junct.addView(hs, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
            } else {
                junct.addView(ringIv, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
            }
            // The icon bobs 4 dp up and back every 1.4 s, repeating without end.
            android.animation.ObjectAnimator pop = android.animation.ObjectAnimator.ofFloat(ringIv, "translationY", 0f, -NUi.dp(4));
            pop.setDuration(1400);
            pop.setRepeatCount(-1);
            pop.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
            pop.start();
            AnimLife.bind(pop);
        } else {
            // With no icon image, an emoji heart of the same 74 dp size fills the junction.
            TextView heart = NUi.tv(c, "💞", 48f, 0xFFFFFFFF, false);
            heart.setGravity(Gravity.CENTER);
            junct.addView(heart, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
        }
        int days = cp.optInt("days", 0);
        // The count is joined to "Days" without a space: 12 shows "12Days", and a missing value
        // shows "0Days".
        TextView dp = NUi.tv(c, days + "Days", 14.5f, 0xFFFFFFFF, true);
        dp.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0x66000000);
        junct.addView(dp);
        row.addView(junct, new LinearLayout.LayoutParams(-2, -2));
        row.addView(NProfile.cpPerson(c, strs(cp.optJSONArray("pu")), cp.optString("pe", "🙂"), cp.optString("pn", ""),
                false, cp.optJSONArray("pfr"), cp.optJSONArray("pfg"), cpLink), new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row, new FrameLayout.LayoutParams(-1, -1));
        // level tab hanging from the card's top edge
        int lcv = Math.max(1, cp.optInt("lvl", 1));
        TextView lv2 = NUi.tv(c, "Lv." + lcv, 13f, 0xFF8A3A00, true);
        lv2.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFFFFE9A8, 0xFFFFB84A });
        float pr = NUi.dp(10);
        // Only the bottom corners are rounded, so the tab looks like it hangs from the card's top
        // edge.
        pill.setCornerRadii(new float[] { 0, 0, 0, 0, pr, pr, pr, pr });
        pill.setStroke(NUi.dp(1), 0xFFE08A1A);
        lv2.setBackground(pill);
        card.addView(lv2, new FrameLayout.LayoutParams(NUi.dp(74), NUi.dp(21), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        return card;
    }

    /**
     * Adds a titled grid section with four cells per row, or a None yet line when rows is null or
     * empty.
     */
    private void addGridSec(Context c, LinearLayout wrap, String title, JSONArray rows, boolean gifts,
            String[] preview, String emoji) {
        final boolean isFrame = "Frame".equals(title), canPreview = isFrame;
        final boolean isVehicle = "Vehicle".equals(title);
        LinearLayout sh2 = new LinearLayout(c);
        sh2.setOrientation(LinearLayout.HORIZONTAL);
        sh2.setGravity(Gravity.CENTER_VERTICAL);
        sh2.setPadding(NUi.dp(14), NUi.dp(16), NUi.dp(12), NUi.dp(8));
        TextView ttl = NUi.tv(c, title, 18f, 0xFF16233B, true);
        sh2.addView(ttl, new LinearLayout.LayoutParams(0, -2, 1));
        wrap.addView(sh2, new LinearLayout.LayoutParams(-1, -2));

        int n = rows == null ? 0 : rows.length();
        if (n == 0) {
            TextView none = NUi.tv(c, "None yet", 13f, 0xFF6B7890, false);
            none.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(10));
            wrap.addView(none);
            return;
        }
        final int K = 4, CELL = 76; // 4 cells per row
        // Example: 6 items give two rows, one for indices 0 to 3 and one for 4 and 5 plus two
        // blank spacers, which keep cell widths equal to those in full rows.
        for (int r = 0; r < n; r += K) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(NUi.dp(10), 0, NUi.dp(10), NUi.dp(10));
            for (int j = 0; j < K; j++) {
                int i = r + j;
                if (i >= n) { row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1)); continue; }
                JSONObject it = rows.optJSONObject(i);
                LinearLayout cell = new LinearLayout(c);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(NUi.dp(4), NUi.dp(4), NUi.dp(4), NUi.dp(4));
                final String iName = it != null ? it.optString("n", "") : "";
                FrameLayout ico = new FrameLayout(c);
                ico.setClipChildren(false);
                final String eGl = it != null ? it.optString("e", "") : "";
                final String art = it != null ? it.optString("u", "") : "";
                final String drawable2 = it != null ? it.optString("u2", "") : "";
                // The art list is [u, u2] when u2 is set, [u] when only u is set, and empty
                // otherwise. An empty list decides whether an emoji or a tap handler is used.
                final String[] artSrcs = drawable2.length() > 0 ? new String[] { art, drawable2 }
                        : (art.length() > 0 ? new String[] { art } : new String[0]);
                final String vid = it != null ? it.optString("vid", "") : "";
                // Frame cells draw the user's own avatar under the frame art, while other cells
                // without art fall back to the item's emoji, except vehicles.
                if (isFrame && preview != null && preview.length > 0) {
                    NAvatar fa = new NAvatar(c, 42, -1f);
                    fa.set(preview, emoji, 7, -1f);
                    ico.addView(fa, new FrameLayout.LayoutParams(NUi.dp(42), NUi.dp(42), Gravity.CENTER));
                } else if (!isVehicle && eGl.length() > 0 && artSrcs.length == 0) {
                    TextView emo = NUi.tv(c, eGl, 26f, 0xFF16233B, false); // emoji stands in for missing art
                    emo.setGravity(Gravity.CENTER);
                    emo.setIncludeFontPadding(false);
                    ico.addView(emo, new FrameLayout.LayoutParams(-1, -1));
                }
                ImageView img = new ImageView(c);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (isVehicle && vid.length() > 0) {
                    // show the still art first; the video thumbnail replaces it when ready
                    JSONObject vk = it != null ? it.optJSONObject("key") : null;
                    if (artSrcs.length > 0) NImg.load(img, artSrcs, NUi.dp(180));
                    NStore.loadVidThumb(sh.act, img, vid, vk != null ? vk.toString() : "");
                } else if (artSrcs.length > 0) {
                    NImg.load(img, artSrcs, NUi.dp(CELL) * 3);
                }
                ico.addView(img, new FrameLayout.LayoutParams(-1, -1));
                // Vehicle cells are 72x96 dp portrait tiles, and all others are 76 dp squares.
                cell.addView(ico, isVehicle ? new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(96))
                        : new LinearLayout.LayoutParams(NUi.dp(CELL), NUi.dp(CELL)));
                final String nm = it != null ? it.optString("n", "") : "";
                // Gifts always show the item name, and vehicles show it when non-empty. Everything
                // else shows stars.
                if (gifts || (isVehicle && nm.length() > 0)) {
                    TextView gn = NUi.tv(c, nm, gifts ? 13f : 11.5f, gifts ? 0xFF55555E : 0xFF6B7890, false);
                    gn.setGravity(Gravity.CENTER);
                    gn.setSingleLine(true);
                    gn.setEllipsize(TextUtils.TruncateAt.END);
                    cell.addView(gn);
                } else {
                    int st = it != null ? it.optInt("s", 1) : 1;
                    StringBuilder sb = new StringBuilder();
                    // The star count is clamped to 1 to 5: "s" of 0 gives one star, 9 gives five,
                    // and a missing value gives one.
                    for (int k = 0; k < Math.min(5, Math.max(1, st)); k++) sb.append('★');
                    TextView stars = NUi.tv(c, sb.toString(), 11f, 0xFFF5A800, false);
                    stars.setGravity(Gravity.CENTER);
                    cell.addView(stars);
                }
                // Tap handling in order of priority: a vehicle opens its entry, a frame with art
                // opens a frame preview, any other art opens the image viewer, and a cell without
                // art gets no tap.
                if (isVehicle && it != null) {
                    JSONObject vk = it.optJSONObject("key");
                    cell.setOnClickListener(new NProfile.EntryTap(sh, iName, vid, vk != null ? vk.toString() : "", art));
                } else if (canPreview && it != null && artSrcs.length > 0) {
                    cell.setOnClickListener(new NProfile.FrameTap(iName, artSrcs,
                            preview != null && preview.length > 0 ? preview : new String[0], emoji));
                } else if (artSrcs.length > 0) {
                    // item photo tap -> image viewer
                    cell.setOnClickListener(new ProfKit.Preview(sh, artSrcs));
                }
                row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            wrap.addView(row);
        }
    }

    /**
     * Builds one tab label. The selected tab gets dark text and a coloured 18x3 dp indicator.
     * Unselected tabs keep a transparent indicator so the height does not change.
     */
    private View tabBtn(Context c, String t) {
        boolean sel = t.equals(tab);
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        TextView label = NUi.tv(c, NMe.tr(t), 18f, sel ? 0xFF16233B : 0xFF6B7890, true);
        b.addView(label);
        View ind = new View(c);
        ind.setBackground(NUi.rect(sel ? 0xFF14C79A : 0, 2));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(3));
        il.topMargin = NUi.dp(6);
        b.addView(ind, il);
        b.setOnClickListener(new ClickTap(this, TAB, t));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = NUi.dp(22);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * A key/value row where the translated key takes a fixed 92 dp column and the value fills the
     * rest.
     */
    private View infoRow(Context c, String k, String v) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        TextView kv = NUi.tv(c, NMe.tr(k), 16f, 0xFF6B7890, false);
        r.addView(kv, new LinearLayout.LayoutParams(NUi.dp(92), -2));
        TextView vv = NUi.tv(c, v, 16f, 0xFF16233B, true);
        r.addView(vv, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    /**
     * Rebuilds the bottom bar from the body. It is hidden for one's own profile, and otherwise a
     * Follow button styled from "followed" and a Chat button share the width equally.
     */
    private void drawBar(Context c, JSONObject u) {
        bar.removeAllViews();
        if (u.optBoolean("mine")) { bar.setVisibility(GONE); return; }
        bar.setVisibility(VISIBLE);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setElevation(NUi.dp(8));
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(8));

        boolean followed = u.optBoolean("followed");
        TextView foll = NUi.tv(c, NMe.tr(followed ? "Following" : "Follow"), 17f, followed ? 0xFFA0A0A8 : 0xFF14C79A, true);
        foll.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(0xFFFFFFFF);
        gd.setCornerRadius(NUi.dp(26));
        gd.setStroke(NUi.dp(1.5f), followed ? 0xFFD3D3DA : 0xFF14C79A);
        foll.setBackground(gd);
        foll.setOnClickListener(new ClickTap(this, FOLLOW, null));
        r.addView(foll, btnLp());

        // Chat button: gradient fill, chat icon + white label
        LinearLayout chat = new LinearLayout(c);
        chat.setOrientation(LinearLayout.HORIZONTAL);
        chat.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xFF1ED6A6, 0xFF12C08E });
        bg.setCornerRadius(NUi.dp(26));
        chat.setBackground(bg);
        chat.addView(new NIcon(c, "chat", 0xFFFFFFFF, 20), new LinearLayout.LayoutParams(NUi.dp(20), NUi.dp(20)));
        TextView cl = NUi.tv(c, NMe.tr("Chat"), 17f, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams ctl = new LinearLayout.LayoutParams(-2, -2);
        ctl.leftMargin = NUi.dp(6);
        chat.addView(cl, ctl);
        chat.setOnClickListener(new ClickTap(this, CHAT, null));
        r.addView(chat, btnLp());

        bar.addView(r, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Equal-weight params with 4 dp side margins, which leaves 8 dp between the two buttons.
     */
    private LinearLayout.LayoutParams btnLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.leftMargin = lp.rightMargin = NUi.dp(4);
        return lp;
    }

    /**
     * Builds a rounded text button whose tap sends op to click.
     */
    private View barBtn(Context c, String txt, int fill, int color, int op) {
        TextView b = NUi.tv(c, txt, 16f, color, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(NUi.rect(fill, 22));
        b.setOnClickListener(new ClickTap(this, op, null));
        return b;
    }

    /**
     * Runs after the hero's layout and passes the sticky header the top inset, the user's name and
     * a trigger offset.
     */
    static final class StickAt implements Runnable {
        final NUserProf p; final View hr; final String nm;
        StickAt(NUserProf p, View hr, String nm) { this.p = p; this.hr = hr; this.nm = nm; }
        /**
         * Offset = hero height - 56 dp - top inset - 40 dp. At 3x density with a 960 px hero and a
         * 72 px inset: 960 - 168 - 72 - 120 = 600 px.
         */
        @Override public void run() { p.sticky.set(p.bleedT, nm, hr.getHeight() - NUi.dp(56) - p.bleedT - NUi.dp(40)); }
    }

    /**
     * Rebinds from the current snapshot, but only while the page is visible, so a late callback
     * after closing does not rebuild hidden content.
     */
    static final class Redraw implements Runnable {
        final NUserProf p;
        Redraw(NUserProf p) { this.p = p; }
        @Override public void run() { if (p.getVisibility() == VISIBLE) p.bind(p.sh.snap); }
    }

    /**
     * Holds an op and argument fixed when the view was built. Since bind rebuilds all views, a tap
     * always carries values from the latest bind.
     */
    static class ClickTap implements View.OnClickListener {
        final NUserProf p; final int op; final String s;
        ClickTap(NUserProf p, int op, String s) { this.p = p; this.op = op; this.s = s; }
        @Override public void onClick(View v) { p.click(op, s); }
    }

    /**
     * Teardown after the slide-out. It stops the feed and clears the menu, report and back state.
     * When opened from a room with an empty nav stack it returns to the room, otherwise it reports
     * the page closed, and fromRoom is cleared either way.
     */
    static final class CloseEnd implements Runnable {
        final NUserProf p;
        final boolean wr;
        CloseEnd(NUserProf p, boolean wr) { this.p = p; this.wr = wr; }
        @Override public void run() {
            p.closing = false; p.backPub = ""; p.menu.setVisibility(GONE); p.report.setVisibility(GONE);
            UserFeed.close();
            if (wr && p.sh.navStack.isEmpty()) { p.fromRoom = false; p.sh.hideOverRoom(); }
            else { p.fromRoom = false; p.sh.pageClosed("uprof"); }
        }
    }
}
