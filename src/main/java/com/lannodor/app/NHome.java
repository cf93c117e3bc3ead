/*
 * Builds the native home screen as a vertical stack: a fixed header with Mine/Popular tab buttons
 * and a search icon, a hidden refresh strip, and a scrolling feed list. bind() clears and rebuilds
 * that list from the "home" JSON whenever its fingerprint changes. The shell's top and sub strings
 * choose what is drawn, and every tap goes back through an NClick that holds the same shell. The
 * banner carousel and the pull-to-refresh listener keep mutable state on this view (banIdx,
 * banAuto, banTouching, pullY0, pulling, refreshing), and their listeners and posted runnables run
 * on the main thread. triggerRefresh asks HomeData for fresh data and EndRef hides the strip 1.4 s
 * later; new data appears only when bind() is called again.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Home: header (Mine / Popular tabs + search), the Mine card with
 * Recent / Following sub-tabs and room rows, and the Popular banner
 * carousel and room grid, with pull-to-refresh on the feed.
 */
public class NHome extends LinearLayout {

    /**
     * Shell whose top and sub strings pick the tab and sub-tab to render. The same object is
     * passed to every NClick so taps report back to it.
     */
    private final NativeShell sh;
    private final LinearLayout titles;
    private final TextView refBar; // pull prompt / "Refreshing…"
    private final ScrollView scroll;
    private final LinearLayout list;
    /**
     * Fingerprint and tab of the last render. Clearing lastFp forces the next bind() to rebuild
     * even when the data is unchanged. lastTab decides whether the scroll position is carried
     * over.
     */
    private String lastFp = "", lastTab = "";

    /** Pull-to-refresh state. */
    private float pullY0 = -1;
    /**
     * pullY0 holds the raw screen Y where the current pull started, or -1 when no pull is armed.
     * pulling is true while the strip shows a pull prompt. refreshing blocks prompts and further
     * refreshes until EndRef clears it.
     */
    private boolean pulling = false;
    private boolean refreshing = false;
    /**
     * Header bar height in dp; converted with NUi.dp when the bar is built.
     */
    static final int HEAD_H = 44;

    /**
     * Builds the fixed chrome once; the feed list stays empty until bind() fills it. The order of
     * addView calls sets the vertical order: header, refresh strip, then the scroll view.
     */
    public NHome(Context ctx, NativeShell shell) {
        super(ctx);
        // All text in this view renders at 88%.
        NUi.shrink(this, 0.88f);
        sh = shell;
        setOrientation(VERTICAL);

        // Header: tabs centered, search icon on the right.
        int nbarH = NUi.dp(HEAD_H);
        // A FrameLayout lets the centered title row span the full width while the search icon
        // overlays its right edge, so the tabs stay centered no matter how wide the icon is.
        FrameLayout nbar = new FrameLayout(ctx);
        nbar.setLayoutParams(new LayoutParams(-1, nbarH));
        titles = new LinearLayout(ctx);
        titles.setOrientation(HORIZONTAL);
        titles.setGravity(Gravity.CENTER);
        nbar.addView(titles, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        NIcon srch = new NIcon(ctx, "search", 0xFF16233B, 24);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sp.rightMargin = NUi.dp(12);
        nbar.addView(srch, sp);
        srch.setOnClickListener(new NClick(sh, 15, "srch", "1", false)); // → full search
        addView(nbar);

        // Pull-to-refresh strip: hidden until the user drags the feed down.
        refBar = NUi.tv(ctx, "", 13, 0xFF4B5563, true);
        refBar.setGravity(Gravity.CENTER);
        refBar.setBackgroundColor(0);
        refBar.setVisibility(GONE);
        addView(refBar, new LayoutParams(-1, NUi.dp(36)));

        // Feed with pull-to-refresh.
        scroll = new ScrollView(ctx);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // PullTouch always returns false, so the ScrollView still gets every event and scrolls
        // normally; the listener only watches the gesture.
        scroll.setOnTouchListener(new PullTouch(this));
        list = new LinearLayout(ctx);
        list.setOrientation(VERTICAL);
        // A wrap-content (-2) height lets the list grow past the viewport. setFillViewport
        // stretches it when the content is shorter.
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the space left below the header and the
        // strip.
        addView(scroll, new LayoutParams(-1, 0, 1));
    }

    /** Re-pulls the home feed and shows "Refreshing…" for a short while. */
    private void triggerRefresh() {
        // refreshing stays true until EndRef runs. In that window PullTouch neither shows prompts
        // nor starts a second refresh.
        refreshing = true;
        lastFp = ""; // force the next bind() to re-render
        refBar.setVisibility(VISIBLE);
        refBar.setText("Refreshing…");
        // The pull result is not awaited here: the strip hides after a fixed 1400 ms whether or
        // not data has arrived.
        HomeData.pull(true);
        postDelayed(new EndRef(this), 1400);
    }

    /**
     * The active tab gets size-24 dark text and a dark 10×3 dp underline. The inactive tab gets
     * size-20 grey text and a transparent underline of the same size, so both buttons keep the
     * same layout height.
     */
    private View tabBtn(Context ctx, String label, boolean on, NClick tap) {
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView t = NUi.tv(ctx, label, on ? 24 : 20, on ? 0xFF16233B : 0xFF6B7890, true);
        b.addView(t);
        View u = new View(ctx);
        u.setBackground(NUi.rect(on ? 0xFF16233B : 0, 2));
        LayoutParams up = new LayoutParams(NUi.dp(10), NUi.dp(3));
        up.topMargin = NUi.dp(3);
        b.addView(u, up);
        b.setPadding(NUi.dp(10), NUi.dp(4), NUi.dp(10), NUi.dp(4));
        b.setOnClickListener(tap);
        return b;
    }

    /**
     * Rebuilds the header tabs and the whole feed from d, skipping all work when the fingerprint
     * matches the last render. The Mine tab shows the own-room card, sub-tabs and rows. The
     * Popular tab shows the banners, home cards and a two-column grid.
     */
    public void bind(JSONObject d) {
        Context ctx = getContext();
        JSONObject home = d.optJSONObject("home");
        // Fingerprint covers every rendered input, but not the scroll
        // position: it's captured before each rebuild and restored after.
        String fp = sh.top + "|" + sh.sub + "|" + d.optBoolean("acct")
                + "|" + (home == null ? "" : home.toString());
        // Example: same tab, same sub, same acct flag and an identical home JSON string return
        // here. The existing views, scroll position and banner timer are left as they are.
        if (fp.equals(lastFp)) return;
        // Compared against lastTab before it is overwritten. A sub-tab switch inside Mine still
        // counts as the tab being kept, so scrollY is carried across it.
        boolean tabKept = sh.top.equals(lastTab);
        lastFp = fp;
        lastTab = sh.top;
        // Tab buttons are rebuilt every time because their on/off styling is fixed when they are
        // created.
        titles.removeAllViews();
        titles.addView(tabBtn(ctx, "Mine", sh.top.equals("Mine"), new NClick(sh, 2, "Mine", null, false)));
        titles.addView(tabBtn(ctx, "Popular", sh.top.equals("Popular"), new NClick(sh, 2, "Popular", null, false)));
        // Old banner auto-rotate timer dies with the rebuild it belonged to.
        if (banAuto != null) { removeCallbacks(banAuto); banAuto = null; }
        // Same-tab rebuilds keep scrollY; tab switches start at the top.
        final int keepY = tabKept ? scroll.getScrollY() : 0;
        // keepY is read before removeAllViews. Emptying the list shrinks the content, and the
        // ScrollView would then report a clamped position.
        list.removeAllViews();
        // With no home object the tabs are redrawn but the feed stays empty, and no scroll restore
        // or slide animation runs. lastFp is already stored, so the same input again stays blank.
        if (home == null) { return; }
        boolean mine = sh.top.equals("Mine");
        // Mine/Follow renders home.follow, Mine/Recently home.recent,
        // Popular home.popular.
        JSONArray rooms;
        if (mine) {
            list.addView(mineCard(ctx, home));
            list.addView(subTabs(ctx));
            // Any sub value other than "Follow", including the empty string, selects the recent
            // list.
            rooms = home.optJSONArray(sh.sub.equals("Follow") ? "follow" : "recent");
        } else {
            // Popular: a spacing gap, the banner carousel, the home cards,
            // then the room grid with the official 101 room first.
            list.addView(NUi.gap(ctx, 6));
            // bannerBox returns null when no slide carries an image; the carousel is then left out
            // entirely.
            View ban = bannerBox(ctx, home.optJSONArray("banners"));
            if (ban != null) { list.addView(ban); }
            list.addView(HomeCards.view(ctx, sh));
            // injectOfficial101 returns a new array with the 101 room always at index 0, followed
            // by the feed's other rooms in their original order.
            rooms = injectOfficial101(home.optJSONArray("popular"));
        }
        // The messages are tried in order. Example: Mine tab, sub "Follow", acct true, home.follow
        // present but empty, folCount 3 gives "No one you follow is online right now."
        if (rooms == null || rooms.length() == 0) {
            String emptyMsg;
            if (!mine) emptyMsg = "No one is live right now.\nTap the \"Mine\" tab above to start your own room.";
            else if (!sh.sub.equals("Follow")) emptyMsg = "No rooms yet.\nRooms you join will show up here.";
            else if (!d.optBoolean("acct")) emptyMsg = "Sign up to see your follows.";
            else if (rooms == null) emptyMsg = "Loading…"; // acct says yes but feed not in yet
            else if (home.optInt("folCount", 0) > 0) emptyMsg = "No one you follow is online right now.";
            else emptyMsg = "You don't follow anyone yet.";
            TextView e = NUi.center(ctx, emptyMsg, 17, 0xFF6B7890);
            // The Mine tab's message gets more top padding (40 dp vs 22) because it sits under the
            // card and the sub-tabs rather than under the banners.
            e.setPadding(NUi.dp(20), NUi.dp(mine ? 40 : 22), NUi.dp(20), 0);
            list.addView(e);
        } else if (!mine) {
            addRoomGrid(ctx, rooms);
            list.addView(NUi.gap(ctx, 90)); // bottom spacer
        } else {
            if (sh.sub.equals("Follow")) {
                // The Follow sub-list gets an "On Live Follows" label above the rows.
                TextView fl = NUi.tv(ctx, "On Live Follows", 13, 0xFF64748B, true);
                LayoutParams fp2 = new LayoutParams(-2, -2);
                fp2.setMargins(NUi.dp(14), NUi.dp(2), NUi.dp(10), NUi.dp(8));
                list.addView(fl, fp2);
            }
            // Null entries are skipped, but the original index i is still passed. Each row's
            // avatar index therefore matches its position in the feed, not its position among the
            // rendered rows.
            for (int i = 0; i < rooms.length(); i++) {
                final JSONObject r = rooms.optJSONObject(i);
                if (r == null) continue;
                // followUser entries render as follow rows and all others as room rows, so one
                // list can mix both kinds.
                list.addView(r.optBoolean("followUser", false)
                        ? followUserRow(ctx, r, i) : roomRow(ctx, r, i));
            }
            list.addView(NUi.gap(ctx, 90)); // bottom spacer
        }
        // For a tab switch keepY is 0, so the feed starts at the top.
        scroll.scrollTo(0, keepY); // restore the user's scroll position
        // The direction is +1 for Popular and -1 for Mine, matching the side each tab sits on in
        // the header.
        if (!tabKept) {
            // Slide in from the side of the tab that was picked.
            NUi.tabSlide(list, sh.top.equals("Popular") ? 1 : -1);
        }
    }

    /** «flag» «Lv.N» «Joined» row under a room name (omits empty parts). */
    private View badgeRow(Context ctx, String country, int lv, boolean joined) {
        // A flag element is always added: the emoji when NUi.flag gives one for a code of two or
        // more characters, otherwise the drawn FlagView. The level chip appears only when lv > 0
        // and the Joined chip only when joined is true.
        LinearLayout br = new LinearLayout(ctx);
        br.setOrientation(HORIZONTAL);
        br.setGravity(Gravity.CENTER_VERTICAL);
        br.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
        // A null code, an empty code or a one-character code skips NUi.flag and falls through to
        // the drawn flag.
        String emoji = (country != null && country.length() >= 2) ? NUi.flag(country) : "";
        if (emoji.length() > 0) {
            TextView fe = NUi.tv(ctx, emoji, 16, 0xFF16233B, false);
            LayoutParams fp = new LayoutParams(-2, -2);
            fp.rightMargin = NUi.dp(6);
            br.addView(fe, fp);
        } else {
            FlagView flag = new FlagView(ctx); // emoji-less codes show the tricolor
            LayoutParams fp = new LayoutParams(NUi.dp(20), NUi.dp(14));
            fp.rightMargin = NUi.dp(6);
            br.addView(flag, fp);
        }
        if (lv > 0) {
            TextView l = NUi.tv(ctx, "Lv." + lv, 11, 0xFFFFFFFF, true);
            l.setBackground(NUi.rect(0xFF2357BC, 8));
            l.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
            LayoutParams lp = new LayoutParams(-2, -2);
            lp.rightMargin = NUi.dp(6);
            br.addView(l, lp);
        }
        if (joined) {
            TextView j = NUi.tv(ctx, "Joined", 11, 0xFFFFFFFF, true);
            j.setBackground(NUi.rect(0xFF3B76E1, 8));
            j.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
            br.addView(j);
        }
        return br;
    }

    /** Bars icon + count column. */
    private View countCol(Context ctx, int count, boolean offline) {
        // offline only greys the bars icon; the count text is grey either way. The leading space
        // in the text separates the number from the icon.
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(HORIZONTAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(NUi.dp(8), 0, NUi.dp(2), 0);
        col.addView(new NIcon(ctx, "bars", offline ? 0xFF6B7890 : 0xFF2357BC, 15));
        col.addView(NUi.tv(ctx, " " + count, 14, 0xFF6B7890, true));
        return col;
    }

    /** Mine: the caller's own room card — avatar, name, badges, announcement, count. */
    private View mineCard(Context ctx, JSONObject h) {
        // Reads the mine* fields of the home object. Missing ones fall back to an empty name,
        // level 0 (which hides the level chip) and count 0.
        FrameLayout mc = new FrameLayout(ctx);
        mc.setBackground(NUi.rect(0xFFFFFFFF, 14));
        // Clipping to the rounded outline makes child content follow the card's 14 dp corners.
        mc.setClipToOutline(true);
        mc.setOutlineProvider(new NAvatar.Clip(NUi.dp(14)));
        LayoutParams mlp = new LayoutParams(-1, -2);
        mlp.setMargins(NUi.dp(10), NUi.dp(4), NUi.dp(10), NUi.dp(10));
        mc.setLayoutParams(mlp);
        LinearLayout mi = new LinearLayout(ctx);
        mi.setOrientation(HORIZONTAL);
        mi.setGravity(Gravity.CENTER_VERTICAL);
        mi.setPadding(NUi.dp(10), NUi.dp(10), NUi.dp(10), NUi.dp(10));
        NAvatar av = new NAvatar(ctx, 72, 12f);
        // Photo set: @room first, then minePhs and minePh, de-duped, @me last.
        JSONArray phs = h.optJSONArray("minePhs");
        // Example: minePhs ["a","b","a"] and minePh "b" give ["@room","a","b","@me"]. Empty
        // strings are dropped and first-seen order is kept.
        java.util.ArrayList<String> mvids = new java.util.ArrayList<>();
        mvids.add("@room");
        if (phs != null) {
            for (int pi = 0; pi < phs.length(); pi++) {
                String v = phs.optString(pi);
                if (v.length() > 0 && !mvids.contains(v)) mvids.add(v);
            }
        }
        String vp = h.optString("minePh");
        if (vp.length() > 0 && !mvids.contains(vp)) mvids.add(vp);
        if (!mvids.contains("@me")) mvids.add("@me");
        // The Mine card always passes index 8, unlike feed rows, which pass their list position.
        av.set(mvids.toArray(new String[0]), h.optString("mineEmoji"), 8, 12f);
        mi.addView(av);
        LinearLayout txt = new LinearLayout(ctx);
        txt.setOrientation(VERTICAL);
        txt.setPadding(NUi.dp(12), 0, 0, 0);
        TextView txName = NUi.tv(ctx, h.optString("mineName"), 18, 0xFF16233B, true);
        txName.setSingleLine(true);
        txName.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(txName);
        txt.addView(badgeRow(ctx, h.optString("mineCc", ""), h.optInt("mineLv", 0), false));
        // A missing mineAnn shows "WELCOME". An explicitly empty one shows the tap hint instead.
        String ann = h.optString("mineAnn", "WELCOME");
        TextView an2 = NUi.tv(ctx, ann.length() == 0 ? "Tap to open your room" : ann, 14, 0xFF6B7890, false);
        an2.setSingleLine(true);
        an2.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(an2);
        // A zero width with weight 1 gives the text column the leftover space. The count stays at
        // the right edge and long names ellipsize.
        mi.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        // count after the name
        mi.addView(countCol(ctx, h.optInt("mineCount", 0), false));
        mc.addView(mi, new FrameLayout.LayoutParams(-1, -2));
        mc.setOnClickListener(new NClick(sh, 5, "mine", null, true)); // own-room CTA
        return mc;
    }

    /** Recently | Follow sub-tabs. */
    private View subTabs(Context ctx) {
        // The keys sent through NClick ("Recently", "Follow") differ from the visible labels.
        // bind() compares sh.sub with the keys, so the two spellings must stay in step or no
        // sub-tab shows as selected.
        LinearLayout st = new LinearLayout(ctx);
        st.setOrientation(HORIZONTAL);
        st.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams stp = new LayoutParams(-1, -2);
        stp.setMargins(NUi.dp(10), NUi.dp(2), NUi.dp(10), NUi.dp(8));
        st.setLayoutParams(stp);
        String[] subKeys = {"Recently", "Follow"}, subLabels = {"Recent", "Following"};
        for (int si = 0; si < 2; si++) {
            boolean on = sh.sub.equals(subKeys[si]);
            TextView su = NUi.tv(ctx, subLabels[si], 14, on ? 0xFFFFFFFF : 0xFF4A5A78, true);
            su.setBackground(NUi.rect(on ? 0xFF2357BC : 0xFFE6ECF8, 18));
            su.setPadding(NUi.dp(16), NUi.dp(7), NUi.dp(16), NUi.dp(7));
            LayoutParams sup = new LayoutParams(-2, -2);
            sup.rightMargin = NUi.dp(10);
            NClick tap = new NClick(sh, 3, subKeys[si], null, false);
            su.setOnClickListener(tap);
            st.addView(su, sup);
        }
        return st;
    }

    /** Follow-tab online-follow row: bigger avatar in its own colour ring,
     *  plus an "On mic" chip for followed users who are on a mic. */
    private View followUserRow(Context ctx, JSONObject r, int idx) {
        // Builds a white card row for a followed user who is online. It has a ringed avatar, a
        // name, a one-line blurb, and a tap action taken from joinJson or fby.
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(NUi.rect(0xFFFFFFFF, 14));
        row.setPadding(NUi.dp(12), NUi.dp(10), NUi.dp(12), NUi.dp(10));
        LayoutParams rlp = new LayoutParams(-1, -2);
        rlp.setMargins(NUi.dp(10), 0, NUi.dp(10), NUi.dp(10));
        row.setLayoutParams(rlp);
        boolean onMic = r.optBoolean("onMic", false);
        // avatar well (taller when an "On mic" chip overhangs)
        FrameLayout av = new FrameLayout(ctx);
        // The ring is 60 dp. With onMic the ring is pinned to the top and the chip to the bottom
        // of a 68 dp well, so the chip overlaps the ring's lower edge instead of pushing the row
        // taller.
        av.setLayoutParams(new LinearLayout.LayoutParams(NUi.dp(64), NUi.dp(onMic ? 68 : 62)));
        FrameLayout ring = new FrameLayout(ctx);
        android.graphics.drawable.GradientDrawable rg = new android.graphics.drawable.GradientDrawable();
        rg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        rg.setColor(0xFFFFFFFF);
        rg.setStroke(NUi.dp(2.5f), 0xFF1FD19B); // follows accent
        ring.setBackground(rg);
        NAvatar av2 = new NAvatar(ctx, 53, -1f);
        JSONArray fu = r.optJSONArray("u");
        // A missing "u" array gives a zero-length array rather than null, so the loop and av2.set
        // always get an array.
        String[] us = new String[fu == null ? 0 : fu.length()];
        for (int i = 0; i < us.length; i++) us[i] = fu.optString(i);
        av2.set(us, r.optString("emoji"), idx, -1f);
        ring.addView(av2, new FrameLayout.LayoutParams(NUi.dp(53), NUi.dp(53), Gravity.CENTER));
        av.addView(ring, new FrameLayout.LayoutParams(NUi.dp(60), NUi.dp(60),
                (onMic ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.CENTER_HORIZONTAL));
        if (onMic) {
            TextView mic = NUi.tv(ctx, "On mic", 10, 0xFFFFFFFF, true);
            mic.setBackground(NUi.rect(0xFF1FD19B, 10));
            mic.setPadding(NUi.dp(8), NUi.dp(1.5f), NUi.dp(8), NUi.dp(1.5f));
            mic.setIncludeFontPadding(false);
            av.addView(mic, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        row.addView(av);
        LinearLayout txt = new LinearLayout(ctx);
        txt.setOrientation(VERTICAL);
        txt.setPadding(NUi.dp(12), 0, 0, 0);
        TextView nm = NUi.tv(ctx, r.optString("name", "User"), 17, 0xFF16233B, true);
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(nm);
        // bio → room name → "ID:"+uid → "On mic"
        String bio = r.optString("bio", "").trim();
        String rname = r.optString("roomName", "").trim();
        String uid = r.optString("uid", "").trim();
        // Example: bio empty and roomName "Chill" give "Chill". With bio, roomName and uid all
        // empty the text reads "On mic" whether or not onMic is set.
        String blurb = (bio.length() > 0) ? bio
                : (rname.length() > 0 ? rname : (uid.length() > 0 ? "ID:" + uid : "On mic"));
        TextView sub = NUi.tv(ctx, blurb, 13, 0xFF6B7890, false);
        sub.setSingleLine(true);
        sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LayoutParams sub2 = new LayoutParams(-1, -2);
        sub2.topMargin = NUi.dp(4);
        txt.addView(sub, sub2);
        row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        // Rows with a join payload join the room; otherwise fby opens the
        // user's profile/room sheet.
        String jj = r.optString("joinJson", "");
        // joinJson is passed as the payload unchanged, whereas roomRow passes the whole row
        // object. A row with neither joinJson nor fby gets no click listener.
        if (jj.length() > 0) row.setOnClickListener(new NClick(sh, 5, "join", jj, true));
        else if (r.optString("fby", "").length() > 0)
            row.setOnClickListener(new NClick(sh, 12, r.optString("fby"), null, false));
        return row;
    }

    /** One room = one card row: avatar, name 🔒, badge row, subtitle, count.
     *  Offline rows are dimmed, read "Offline", and tap through to fby
     *  instead of joining when it is set. */
    private View roomRow(Context ctx, JSONObject r, int idx) {
        // Builds a white card row for one room: avatar, name with a lock mark, badge row, status
        // line and count. Offline rows are drawn at 65% opacity.
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(NUi.rect(0xFFFFFFFF, 14));
        row.setPadding(NUi.dp(10), NUi.dp(10), NUi.dp(10), NUi.dp(10));
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.setMargins(NUi.dp(10), 0, NUi.dp(10), NUi.dp(10));
        row.setLayoutParams(lp);
        boolean off = r.optBoolean("off");
        if (off) row.setAlpha(0.65f);

        NAvatar av = new NAvatar(ctx, 72, 12f);
        JSONArray uu = r.optJSONArray("u");
        String[] us = new String[uu == null ? 0 : uu.length()];
        for (int i = 0; i < us.length; i++) us[i] = uu.optString(i);
        // The official support room shows its configured photo, falling
        // back to the server's photo endpoint.
        {
            // A room counts as official when "101" appears in id, room or rid, when
            // official_support is 1, or when the name matches the fixed support room name,
            // ignoring case.
            String offid = r.optString("id", "");
            String roomid = r.optString("room", "");
            String ridid = r.optString("rid", "");
            if ("101".equals(offid) || "101".equals(roomid) || "101".equals(ridid)
                    || r.optInt("official_support", 0) == 1
                    || "Velmora Support Room".equalsIgnoreCase(r.optString("name", ""))) {
                String bp2 = NSupport101Bar.roomPhoto();
                // The v parameter is the current time in 10-minute buckets (600000 ms). The URL,
                // and any cache keyed on it, changes at most once every ten minutes.
                if (bp2.length() == 0 && Api.base().length() > 0)
                    bp2 = Api.base() + "/api/support101/photo.jpg?v=" + (System.currentTimeMillis() / 600000);
                // When a photo is found it replaces the feed's u list entirely, so the avatar
                // shows only that photo.
                if (bp2.length() > 0) us = new String[]{ bp2 };
            }
        }
        av.set(us, r.optString("emoji"), idx, 12f);
        row.addView(av);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(VERTICAL);
        col.setPadding(NUi.dp(12), 0, 0, 0);
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = NUi.tv(ctx, r.optString("name", "Room"), 18, 0xFF16233B, true);
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
        if (r.optBoolean("locked")) {
            TextView lk = NUi.tv(ctx, " 🔒", 14, 0xFF6B7890, false);
            top.addView(lk);
        }
        col.addView(top);

        // badge row: «flag» Lv.N Joined (omits whatever the server left out)
        col.addView(badgeRow(ctx, r.optString("cc", ""), r.optInt("lv", 0), r.optBoolean("joined")));

        // "<idtxt> · Online" | announcement | "Offline"
        String ann = r.optString("ann", "");
        String idtxt = r.optString("idtxt", "");
        // Example: offline with idtxt "#42" gives "#42  ·  Offline" via sline; offline without
        // idtxt gives "Offline". Online with idtxt gives "#42  ·  Online", otherwise the
        // announcement, otherwise the default welcome text.
        String sub = off ? "Offline"
                : (idtxt.length() > 0) ? idtxt + "  ·  Online"
                : (ann.length() > 0) ? ann : "Welcome to my room!";
        String sline = (off && idtxt.length() > 0) ? idtxt + "  ·  Offline" : sub;
        TextView s = NUi.tv(ctx, sline, 14, 0xFF6B7890, false);
        s.setSingleLine(true);
        s.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(s);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));

        // offline rows read 0
        int cnt = off ? 0 : Math.max(1, r.optInt("count", 1));
        // cnt above: online rooms show at least 1 (count 0 or missing becomes 1, count 7 stays 7),
        // and offline rooms always show 0.
        row.addView(countCol(ctx, cnt, off));

        // An offline row without fby falls through to the join branch below.
        if (off && r.optString("fby", "").length() > 0) {
            // offline row → the user's profile/room sheet
            final String fw = r.optString("fby");
            row.setOnClickListener(new NClick(sh, 12, fw, null, false));
        } else {
            // The full room JSON goes out as the join payload, so every field the server sent
            // reaches the join handler.
            row.setOnClickListener(new NClick(sh, 5, "join", r.toString(), true));
        }
        return row;
    }

    // ---- Popular banner carousel ----
    // Auto-advances every 4s (banAuto, self-chaining); a fling or drag
    // changes slides and re-seeds that timer.  A plain tap fires the
    // slide's target.
    private int banIdx = 0;            // slide currently shown
    /**
     * Acts as the carousel's generation token. Each bannerBox stores its own runnable here, and a
     * queued runnable that no longer matches stops rescheduling itself.
     */
    private Runnable banAuto = null;   // self-chaining auto-sweep (null = off)
    /**
     * True between ACTION_DOWN and UP/CANCEL on the banner strip. While it is set, autoRun skips
     * advancing but keeps its 4 s chain alive.
     */
    private boolean banTouching = false;

    @Override
    protected void onDetachedFromWindow() {
        // Clearing banAuto also makes any tick that is already queued stop at its identity check.
        // Nothing restarts the timer until a later bind() builds a new carousel.
        super.onDetachedFromWindow();
        if (banAuto != null) { removeCallbacks(banAuto); banAuto = null; }
    }

    /** The swipeable banner carousel — N photos side by side, one
     *  full-width (200dp-floored) page per slide.  Dots ride the photo.
     *  null when the slide set is empty. */
    private View bannerBox(Context ctx, JSONArray slides) {
        // Slides without an img are dropped, which keeps imgs and tgts index-aligned. A slide
        // without a target gets "none", which taps ignore.
        java.util.ArrayList<String> imgs = new java.util.ArrayList<>();
        java.util.ArrayList<String> tgts = new java.util.ArrayList<>();
        if (slides != null) {
            for (int i = 0; i < slides.length(); i++) {
                JSONObject s = slides.optJSONObject(i);
                if (s != null && s.optString("img").length() > 0) {
                    imgs.add(s.optString("img"));
                    tgts.add(s.optString("target", "none"));
                }
            }
        }
        if (imgs.isEmpty()) return null;
        final int n = imgs.size();
        // banIdx is kept across rebuilds so the carousel reopens on the same slide. It resets to 0
        // when the new set is too short to contain it.
        if (banIdx >= n) banIdx = 0;
        // Example: a 1080 px wide screen where dp(20) is 60 px gives pageW 1020. The floor of
        // dp(200) applies only on very narrow displays.
        int pageW = Math.max(NUi.dp(200), getResources().getDisplayMetrics().widthPixels - NUi.dp(20));
        FrameLayout box = new FrameLayout(ctx);
        LayoutParams blp = new LayoutParams(-1, NUi.dp(116));
        blp.setMargins(NUi.dp(10), NUi.dp(2), NUi.dp(10), NUi.dp(10));
        box.setLayoutParams(blp);
        box.setClipToOutline(true);
        box.setOutlineProvider(new NAvatar.Clip(NUi.dp(14)));
        box.setBackground(NUi.rect(0xFF2B0506, 14));
        final HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        hsv.setHorizontalScrollBarEnabled(false);
        // OVER_SCROLL_NEVER kills the edge glow on the first/last slide.
        hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout strip = new LinearLayout(ctx);
        strip.setOrientation(HORIZONTAL);
        for (int i = 0; i < n; i++) {
            ImageView bi = new ImageView(ctx);
            bi.setScaleType(ImageView.ScaleType.FIT_XY); // stretch to the page
            NImg.load(bi, new String[]{ imgs.get(i) }, NUi.dp(420));
            // Every page is exactly pageW wide and the strip wraps its content, so slide i starts
            // at scrollX i × pageW.
            strip.addView(bi, new LinearLayout.LayoutParams(pageW, -1));
        }
        hsv.addView(strip, new FrameLayout.LayoutParams(-2, -1));
        box.addView(hsv, new FrameLayout.LayoutParams(-1, -1));
        final LinearLayout dots = new LinearLayout(ctx);
        dots.setOrientation(HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dlp.bottomMargin = NUi.dp(6);
        box.addView(dots, dlp);
        // Rebuilds the page dots for the current banIdx.
        final Runnable drawDots = new Runnable() { @Override public void run() {
            dots.removeAllViews();
            if (n <= 1) return;
            for (int i = 0; i < n; i++) {
                boolean on = (i == (banIdx % n));
                View d = new View(dots.getContext());
                d.setBackground(NUi.rect(on ? 0xFFFFFFFF : 0x88FFFFFF, 3));
                LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(
                        on ? NUi.dp(14) : NUi.dp(6), NUi.dp(6));
                dp2.setMargins(NUi.dp(3), 0, NUi.dp(3), 0);
                dots.addView(d, dp2);
            }
        } };
        drawDots.run();
        // Posting defers the jump until the strip has been laid out with its full width, so the
        // scroll to banIdx × pageW is not clamped against an empty child.
        hsv.post(new Runnable() { @Override public void run() { hsv.scrollTo((banIdx % n) * pageW, 0); } });
        // Gesture: a fling changes the slide; a plain tap fires the
        // slide's target; a slow drag snaps via the touch handler below.
        final GestureDetector gd = new GestureDetector(ctx,
                new GestureDetector.SimpleOnGestureListener() {
            // vx < 0 is a leftward fling and moves to the next slide. Example: banIdx 2 of 3 with
            // vx -900 gives t 3, clamped to 2. Flings never wrap, unlike the auto-sweep.
            @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                if (n <= 1) return false;
                // Slower flings, 250 px/s or less, return false and are left to the snap in the
                // touch handler.
                if (Math.abs(vx) > 250) {
                    int t = banIdx + ((vx < 0) ? 1 : -1);
                    if (t < 0) t = 0;
                    if (t >= n) t = n - 1;
                    banIdx = t;
                    hsv.smoothScrollTo(banIdx * pageW, 0);
                    drawDots.run();
                    return true;
                }
                return false;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                // The tap fires the slide in banIdx, not the one under the finger, which is the
                // same slide once the strip has snapped. An empty or "none" target does nothing.
                String t2 = tgts.get(banIdx % n);
                if (!"none".equals(t2) && t2.length() > 0)
                    new NClick(sh, 15, "ban", t2, false).onClick(hsv);
                // Returning true marks the tap as consumed, so the ACTION_UP branch below skips
                // its position snap.
                return true;
            }
        });
        // Auto-sweep: one shared runnable, self re-armed.  It moves the
        // scroll without re-laying anything.
        final Runnable autoRun = new Runnable() { @Override public void run() {
            // The n <= 1 path returns without re-posting, which ends the chain.
            if (banAuto != this || n <= 1) return; // superseded by a rebuild
            // When the strip is touched or detached, the tick does nothing but still re-arms
            // below.
            if (!banTouching && hsv.isAttachedToWindow()) {
                // Wraps around: with 3 slides, index 2 advances to 0.
                banIdx = (banIdx + 1) % n;
                hsv.smoothScrollTo(banIdx * pageW, 0);
                drawDots.run();
            }
            postDelayed(this, 4000);
        } };
        // The runnable is stored before the first post so that its identity check passes when it
        // first runs.
        banAuto = autoRun;
        if (n > 1) postDelayed(autoRun, 4000);
        hsv.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) {
                    banTouching = true;
                    // Pausing the tick keeps the sweep from moving the strip mid-drag. Disallowing
                    // intercept stops the outer vertical ScrollView from taking over a horizontal
                    // drag.
                    removeCallbacks(autoRun); // the drag owns the strip
                    if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Every event is fed to the detector so it sees the full gesture; its result
                // decides whether the snap below runs.
                boolean consumed = gd.onTouchEvent(e); // flings/taps eat the event
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    banTouching = false;
                    if (n > 1) {
                        if (!consumed) {
                            // Snap example: sx 1530 and pageW 1020 give round(1.5) = 2, so the
                            // strip settles on the third slide.
                            int sx = hsv.getScrollX();
                            int idx = Math.round((float) sx / pageW);
                            if (idx < 0) idx = 0;
                            if (idx > n - 1) idx = n - 1;
                            banIdx = idx;
                            drawDots.run();
                        }
                        // Posting lets the HorizontalScrollView finish its own handling of this UP
                        // event before the smooth scroll to the chosen page starts.
                        hsv.post(new Runnable() { @Override public void run() {
                            hsv.smoothScrollTo(banIdx * pageW, 0);
                        } });
                        // drag re-seeds the auto-timer
                        removeCallbacks(autoRun);
                        // The 4500 ms delay gives half a second more than the normal period after
                        // a touch before the sweep moves again.
                        postDelayed(autoRun, 4500);
                    }
                }
                // Returning false lets the HorizontalScrollView keep its own drag scrolling under
                // the finger.
                return false;
            }
        });
        return box;
    }

    /**
     * Popular room grid: two square cards per row, an empty cell filling
     * an odd last slot.
     */
    private void addRoomGrid(Context ctx, JSONArray rooms) {
        // Example: 5 rooms give rows for i = 0, 2 and 4. The last row holds room 4 plus an empty
        // weight-1 view, so that card stays half width. A null entry in the first slot becomes a
        // blank view.
        int n = rooms.length();
        for (int i = 0; i < n; i += 2) {
            LinearLayout rowg = new LinearLayout(ctx);
            rowg.setOrientation(HORIZONTAL);
            LayoutParams rlp = new LayoutParams(-1, -2);
            rlp.setMargins(NUi.dp(10), 0, NUi.dp(10), NUi.dp(12));
            rowg.setLayoutParams(rlp);
            JSONObject ra = rooms.optJSONObject(i);
            rowg.addView(ra != null ? roomCardSq(ctx, ra, i) : new View(ctx),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Fixed 10 dp gutter between the two columns.
            rowg.addView(new View(ctx), new LinearLayout.LayoutParams(NUi.dp(10), 1));
            JSONObject rb = (i + 1 < n) ? rooms.optJSONObject(i + 1) : null;
            if (rb != null) rowg.addView(roomCardSq(ctx, rb, i + 1),
                        new LinearLayout.LayoutParams(0, -2, 1));
            else rowg.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            list.addView(rowg);
        }
    }

    /** Square grid card: emoji/photo tile with badges and count, then flag + name. */
    private View roomCardSq(Context ctx, JSONObject r, int idx) {
        // Builds a grid card: a square tile layering the gradient, the emoji, the photo, a bottom
        // shade and the badge chips, with a name row beneath. Offline rooms are drawn at 60%
        // opacity.
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(VERTICAL);
        if (r.optBoolean("off")) card.setAlpha(0.6f);
        SquareFrame sq = new SquareFrame(ctx);
        // The gradient is chosen by idx, so neighbouring cards differ while no photo covers the
        // tile.
        sq.setBackground(NUi.grad(idx, 12f, false));
        sq.setClipToOutline(true);
        sq.setOutlineProvider(new NAvatar.Clip(NUi.dp(12)));
        // emoji underneath, photo on top once it loads
        TextView em = new TextView(ctx);
        em.setGravity(Gravity.CENTER);
        em.setTextSize(42f);
        String emoji = r.optString("emoji");
        em.setText(emoji == null || emoji.length() == 0 ? "🙂" : emoji);
        sq.addView(em, new FrameLayout.LayoutParams(-1, -1));
        ImageView ph = new ImageView(ctx);
        ph.setScaleType(ImageView.ScaleType.CENTER_CROP);
        JSONArray uu = r.optJSONArray("u");
        String[] us = new String[uu == null ? 0 : uu.length()];
        for (int i = 0; i < us.length; i++) us[i] = uu.optString(i);
        // The photo view sits above the emoji and stays transparent until an image is set, so the
        // emoji shows until then.
        NImg.load(ph, us, NUi.dp(240));
        sq.addView(ph, new FrameLayout.LayoutParams(-1, -1));
        // bottom shade behind the count
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, 0x99000000});
        // The 44 dp shade runs from transparent to about 60% black so the white count at the
        // bottom stays readable over bright photos.
        View sv = new View(ctx);
        sv.setBackground(shade);
        sq.addView(sv, new FrameLayout.LayoutParams(-1, NUi.dp(44), Gravity.BOTTOM));
        // id is checked first; rid is read only when id is missing.
        if ("101".equals(r.optString("id", r.optString("rid", "")))
                || r.optInt("official_support", 0) == 1) {
            TextView ob = NUi.tv(ctx, "OFFICIAL 101", 10.5f, 0xFF1E1B4B, true);
            GradientDrawable og = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFFFDE047, 0xFFF59E0B});
            og.setCornerRadius(NUi.dp(8));
            ob.setBackground(og);
            ob.setPadding(NUi.dp(8), NUi.dp(3), NUi.dp(8), NUi.dp(3));
            FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
            olp.setMargins(NUi.dp(7), NUi.dp(7), 0, 0);
            sq.addView(ob, olp);
        }
        if (r.optBoolean("joined")) {
            TextView jb = NUi.tv(ctx, "Joined", 11, 0xFFFFFFFF, true);
            jb.setBackground(NUi.rect(0xFF3B76E1, 8));
            jb.setPadding(NUi.dp(7), NUi.dp(2), NUi.dp(7), NUi.dp(2));
            FrameLayout.LayoutParams jlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
            jlp.setMargins(NUi.dp(7), NUi.dp(7), 0, 0);
            sq.addView(jb, jlp);
        }
        if (r.optBoolean("locked")) {
            LinearLayout lk = new LinearLayout(ctx);
            lk.setOrientation(HORIZONTAL);
            lk.setGravity(Gravity.CENTER_VERTICAL);
            lk.setBackground(NUi.rect(0xCC000000, 12));
            lk.setPadding(NUi.dp(7), NUi.dp(3), NUi.dp(8), NUi.dp(3));
            lk.addView(new NIcon(ctx, "lock", 0xFFFFD36B, 12),
                    new LinearLayout.LayoutParams(NUi.dp(12), NUi.dp(12)));
            lk.addView(NUi.tv(ctx, " Locked", 11, 0xFFFFFFFF, true));
            FrameLayout.LayoutParams klp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
            klp.setMargins(0, NUi.dp(6), NUi.dp(7), 0);
            sq.addView(lk, klp);
        }
        LinearLayout cnt = new LinearLayout(ctx);
        cnt.setOrientation(HORIZONTAL);
        cnt.setGravity(Gravity.CENTER_VERTICAL);
        cnt.addView(new NIcon(ctx, "bars", 0xFFFFFFFF, 13));
        // Offline shows "Off". Online counts are floored at 1, the same as roomRow.
        cnt.addView(NUi.tv(ctx, " " + (r.optBoolean("off") ? "Off"
                : String.valueOf(Math.max(1, r.optInt("count", 1)))), 13, 0xFFFFFFFF, true));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        clp.setMargins(0, 0, NUi.dp(8), NUi.dp(6));
        sq.addView(cnt, clp);
        card.addView(sq, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout nmRow = new LinearLayout(ctx);
        nmRow.setOrientation(HORIZONTAL);
        nmRow.setGravity(Gravity.CENTER_VERTICAL);
        nmRow.setPadding(NUi.dp(2), NUi.dp(6), NUi.dp(2), 0);
        nmRow.addView(new FlagView(ctx), new LinearLayout.LayoutParams(NUi.dp(17), NUi.dp(12)));
        TextView nm = NUi.tv(ctx, " " + r.optString("name", "Room"), 15, 0xFF2B2218, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nmRow.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(nmRow);
        // The full room JSON, including any fields injectOfficial101 added, is sent as the join
        // payload.
        card.setOnClickListener(new NClick(sh, 5, "join", r.toString(), true));
        return card;
    }

    /** Puts the official 101 room first in the Popular list (taking the
     *  feed's own entry when present), filled with the configured name
     *  and photo. */
    private static JSONArray injectOfficial101(JSONArray pop) {
        // Example: [A, R101, B] becomes [R101, A, B]. With no 101 entry a fresh object is built,
        // so the result always holds at least one room.
        JSONArray others = new JSONArray();
        JSONObject o = null;
        if (pop != null) {
            for (int i = 0; i < pop.length(); i++) {
                JSONObject r = pop.optJSONObject(i);
                if (r == null) continue;
                // If the feed carries several 101 entries, the last one is kept and the earlier
                // ones are dropped.
                if ("101".equals(r.optString("id", r.optString("rid", "")))) o = r;
                else others.put(r);
            }
        }
        if (o == null) o = new JSONObject(); // ensure the tile even if the feed didn't carry it
        // If any put throws, filling stops, but o is still placed first below.
        try {
            o.put("id", "101");
            o.put("rid", "101");
            o.put("room", "101");
            String cn = NSupport101Bar.roomName();
            // Priority: the configured name replaces the feed's name. Otherwise the feed's own
            // name is kept. Only when both are empty is the built-in default used.
            if (cn.length() > 0) { o.put("name", cn); o.put("title", cn); }
            else if (o.optString("name", "").length() == 0) { o.put("name", "Velmora"); o.put("title", "Velmora"); }
            o.put("emoji", "🛡️");
            if (o.optString("country", "").length() == 0) o.put("country", "IN");
            // A count below 1, including a missing one, becomes 1, so the tile never reads 0.
            if (o.optInt("count", 0) < 1) o.put("count", 1);
            o.put("official_support", 1);
            String bp = NSupport101Bar.roomPhoto();
            if (bp.length() == 0) {
                // Feed photo (absolute or server-relative); fallback to the photo endpoint.
                String px = o.optString("photo", o.optString("av", "")).trim();
                if (px.length() > 0) {
                    // Relative paths are appended straight after Api.base() without adding a
                    // slash. Example: "/img/x.jpg" becomes base + "/img/x.jpg".
                    bp = px.startsWith("http") ? px : (Api.base() + px);
                } else if (Api.base().length() > 0) {
                    bp = Api.base() + "/api/support101/photo.jpg?v=" + (System.currentTimeMillis() / 600000);
                }
            }
            if (bp.length() > 0) {
                o.put("photo", bp);
                o.put("av", bp);
                // u is set because roomCardSq and roomRow load avatar photos only from u.
                o.put("u", new JSONArray().put(bp));
            }
        } catch (Exception ignore) {}
        JSONArray out = new JSONArray();
        out.put(o);
        for (int i = 0; i < others.length(); i++) out.put(others.optJSONObject(i));
        return out;
    }

    /** A square FrameLayout — height tracks its resolved width. */
    static class SquareFrame extends FrameLayout {
        SquareFrame(Context c) { super(c); }
        /**
         * The width spec is passed as the height spec too. Each cell gets the width its weight
         * gives it and an equal height, so both cards in a row are the same square size.
         */
        @Override protected void onMeasure(int w, int h) {
            super.onMeasure(w, w); // width only → equal-per-row squares
        }
    }

    /**
     * "Mine" corner ribbon — custom-drawn: a red corner band at the
     * top-right with the label rotated 45° into it.
     */
    static class Ribbon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path pa = new Path();
        Ribbon(Context c) { super(c); }
        /**
         * Fills a band across the top-right corner, from 46 d to 20 d along the top edge down to
         * 20 d to 46 d on the right edge. The label is centred at (W − 16.5 d, 16.5 d) along that
         * band, and the extra 4 d lowers the baseline to centre the text.
         */
        @Override protected void onDraw(Canvas c) {
            float W = getWidth(), d = NUi.D;
            p.setColor(0xFFEF4444);
            p.setStyle(Paint.Style.FILL);
            pa.reset();
            pa.moveTo(W - 46 * d, 0);
            pa.lineTo(W - 20 * d, 0);
            pa.lineTo(W, 20 * d);
            pa.lineTo(W, 46 * d);
            pa.close();
            c.drawPath(pa, p);
            p.setColor(0xFFFFFFFF);
            p.setTextSize(11 * d);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            c.save();
            c.rotate(45f, W - 16.5f * d, 16.5f * d); // 45° clockwise
            c.drawText("Mine", W - 16.5f * d, 16.5f * d + 4 * d, p);
            c.restore();
        }
    }

    /** Drawn tricolor flag used when no flag emoji is available. */
    static class FlagView extends View {
        final Paint p = new Paint();
        FlagView(Context c) { super(c); }
        /**
         * Three equal stripes each a third of the view's height, with an outlined circle of radius
         * 0.45 × stripe height at the centre.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h3 = getHeight() / 3f;
            p.setColor(0xFFFF9933); // saffron
            c.drawRect(0, 0, w, h3, p);
            p.setColor(0xFFFFFFFF); // white
            c.drawRect(0, h3, w, h3 * 2, p);
            p.setColor(0xFF138808); // green
            c.drawRect(0, h3 * 2, w, h3 * 3, p);
            p.setColor(0xFF000080); // chakra (navy)
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            c.drawCircle(w / 2f, getHeight() / 2f, h3 * 0.45f, p);
            // The Paint is reused across draws, so its style is put back to FILL before the next
            // onDraw paints the stripes.
            p.setStyle(Paint.Style.FILL);
        }
    }

    // ---- Pull-to-refresh -------------------------------------------------

    static final class PullTouch implements OnTouchListener {
        /**
         * The view whose pull state this listener reads and writes.
         */
        final NHome h;
        PullTouch(NHome h) { this.h = h; }
        @Override public boolean onTouch(View v, MotionEvent e) {
            int act = e.getActionMasked();
            // A pull arms only when the feed is at the top; otherwise pullY0 is -1. If the user
            // later scrolls back to the top within the same gesture, the first MOVE there re-arms
            // from that point.
            if (act == MotionEvent.ACTION_DOWN) {
                // only arm when the feed is at the top
                h.pullY0 = (h.scroll.getScrollY() == 0) ? e.getRawY() : -1;
                h.pulling = false;
            } else if (act == MotionEvent.ACTION_MOVE) {
                // Any scrolled-down position cancels a pull in progress. The strip is hidden
                // unless a refresh is already showing "Refreshing…".
                if (h.scroll.getScrollY() > 0) {
                    if (h.pulling) { h.pulling = false; if (!h.refreshing) h.refBar.setVisibility(GONE); }
                    h.pullY0 = -1;
                    return false;
                }
                if (h.pullY0 < 0) h.pullY0 = e.getRawY();
                float pull = e.getRawY() - h.pullY0;
                // Hysteresis: the prompt appears past 18 dp and hides at 10 dp or less, and
                // between them it stays as it was. Example: 40 dp shows "Pull down", 70 dp shows
                // "Release", back to 15 dp leaves it, 8 dp hides it.
                if (pull > NUi.dp(18) && !h.refreshing) {
                    h.pulling = true;
                    h.refBar.setVisibility(VISIBLE);
                    h.refBar.setText(pull >= NUi.dp(62) ? "↻ Release to refresh" : "↓ Pull down to refresh");
                } else if (pull <= NUi.dp(10) && h.pulling && !h.refreshing) {
                    h.pulling = false;
                    h.refBar.setVisibility(GONE);
                }
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                if (h.pulling && !h.refreshing) {
                    // The release distance is measured from the final raw Y. Only 62 dp or more
                    // triggers a refresh; a shorter pull just hides the prompt.
                    float pull = (h.pullY0 >= 0) ? (e.getRawY() - h.pullY0) : 0;
                    h.pulling = false;
                    if (pull >= NUi.dp(62)) h.triggerRefresh();
                    else h.refBar.setVisibility(GONE);
                }
                h.pullY0 = -1;
            }
            // Never consumes the event, so the ScrollView's own scrolling and flinging run as
            // usual.
            return false;
        }
    }

    /**
     * Posted 1400 ms after triggerRefresh. Clearing refreshing lets pulls show prompts again, and
     * the strip is hidden whatever text it held.
     */
    static final class EndRef implements Runnable {
        final NHome h;
        EndRef(NHome h) { this.h = h; }
        @Override public void run() { h.refreshing = false; h.refBar.setVisibility(GONE); }
    }
}
