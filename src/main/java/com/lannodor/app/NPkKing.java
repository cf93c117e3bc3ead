/*
 * Builds a full-screen overlay that shows a weekly PK leaderboard for either rooms or supporters.
 * It has a live countdown, two podiums, ranking rows, a rewards tab and a pinned bar for the
 * current user. open() clears the cached response, draws a loading state and requests the ranking;
 * Got stores the reply with its arrival time and redraws. Every change of state (kind switch, tab
 * switch, response) rebuilds the whole column through draw(), which also restarts the TICK
 * runnable that refreshes the four countdown cells each second. kind, showRewards, data and dataAt
 * are the state shared by drawing, tapping and the tick.
 */
package com.lannodor.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** PK KING overlay: PK Room / PK Supporter switch plus Ranking / Rewards tabs. */
public class NPkKing extends android.widget.FrameLayout {

    /**
     * MATCH and WRAP carry the values of ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT
     * (-2).
     */
    static final int MATCH = -1, WRAP = -2, GOLD = 0xFFFFE04A;
    final MainActivity act;
    private final android.widget.ScrollView scroll;
    private final LinearLayout column;
    private final android.widget.FrameLayout meBar;

    /**
     * Only "room" is ever tested explicitly, so any other value takes the supporter paths for the
     * request, the avatar key and the labels.
     */
    private String kind = "sup";       // room | sup
    private boolean showRewards = false;
    /**
     * Null means loading: draw shows "Loading…", hides the me bar, and TICK shows zero.
     */
    private org.json.JSONObject data = null;   // last /api/pk/king response
    /**
     * Wall-clock milliseconds at which data arrived; TICK subtracts the seconds elapsed since then
     * from end_in.
     */
    private long dataAt = 0L;
    /**
     * Refilled with fresh views on every draw, so TICK always writes to the cells currently
     * attached.
     */
    private final android.widget.TextView[] countdownViews = new android.widget.TextView[4];
    /**
     * System-bar insets in pixels recorded by bleed(). They are used as header padding, as extra
     * tail-spacer height and as me-bar padding, and are reset to 0 if bleed fails.
     */
    private int bleedTop = 0, bleedBottom = 0;

    /** Overlay; clicks absorbed; hidden until opened. */
    public NPkKing(final android.content.Context ctx, MainActivity a) {
        super(ctx);
        act = a;
        setBackground(new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF2A0F5E, 0xFF4A1580, 0xFF2A0B4A}));
        // Being clickable makes the overlay consume touches, so views underneath cannot be tapped
        // while it is visible.
        setClickable(true);
        scroll = new android.widget.ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        column = new LinearLayout(ctx); column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));
        addView(scroll, new android.widget.FrameLayout.LayoutParams(MATCH, MATCH));
        meBar = new android.widget.FrameLayout(ctx);
        // Added after the scroll view so it draws on top of it, pinned to the bottom edge while
        // the column scrolls behind.
        addView(meBar, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        // Stays hidden until the first draw() makes it visible.
        setVisibility(GONE);
    }

    boolean showing() { return getVisibility() == VISIBLE; }
    /**
     * Removing the pending tick stops the countdown chain; TICK also returns early when the
     * overlay is not showing.
     */
    void hide() { setVisibility(GONE); removeCallbacks(TICK); }

    /** 10500 -> 10.5K, 3.4m -> 3.4M, 2.1b -> 2.1B. */
    static String fmt(long n) {
        // Thresholds are checked from largest down: 2,100,000,000 gives "2.1B", 3,400,000 gives
        // "3.4M", 10,500 gives "10.5K", while 9,999 stays "9999" because the K branch starts at
        // 10,000.
        if (n >= 1000000000L) return String.format(java.util.Locale.US, "%.1fB", n / 1e9);
        // The grouping flag never inserts a comma here, because any value of 1000M or more has
        // already taken the B branch.
        if (n >= 1000000L) return String.format(java.util.Locale.US, "%,.1fM", n / 1e6);
        if (n >= 10000L) return String.format(java.util.Locale.US, "%.1fK", n / 1e3);
        return String.valueOf(n);
    }

    /** Countdown format mm:ss. */
    static String mmss(long s) {
        // Negative input is clamped, so -5 prints "00:00".
        s = Math.max(0, s);
        // Minutes are not wrapped at 60: 125 gives "02:05" and 3700 gives "61:40".
        return (s / 60 < 10 ? "0" : "") + (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** Full-bleed: extend this overlay behind the status/nav bars and stop the two nearest
        parents from clipping it. */
    private void bleed() {
        try {
            // The insets are read from the activity on every draw, so a change in insets is picked
            // up on the next rebuild.
            bleedTop = Math.max(0, act.insTop);
            bleedBottom = Math.max(0, act.insBot);
            android.view.ViewParent v = getParent();
            // Only the parent and grandparent get clipping turned off; without this, the parts
            // pushed outside the parent's bounds by the negative margins would be cut off.
            for (int i = 0; i < 2 && v instanceof android.view.ViewGroup; i++, v = v.getParent()) {
                ((android.view.ViewGroup) v).setClipChildren(false);
                ((android.view.ViewGroup) v).setClipToPadding(false);
            }
            android.view.ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) lp;
                // The layout params are reassigned only when the margins differ, so repeated draws
                // do not request a new layout each time.
                if (flp.topMargin != -bleedTop || flp.bottomMargin != -bleedBottom) {
                    flp.topMargin = -bleedTop; flp.bottomMargin = -bleedBottom; setLayoutParams(flp);
                }
            }
        } catch (Throwable ignored) { bleedTop = 0; bleedBottom = 0; }
    }

    /**
     * Clearing data and the tab first means a stale ranking is never shown. Drawing before loading
     * makes the overlay appear at once with its loading state. kind is kept across openings.
     */
    void open() { data = null; showRewards = false; draw(); load(); }

    private void load() {
        // A room ranking is keyed by the own room code, a supporter ranking by the session id. The
        // query parameter name (room or id) follows the same choice.
        String id = kind.equals("room") ? CtxCtl.ownCode(HomeData.myRid())
                                        : Api.sid();
        // Got captures the kind at request time, so a reply for a kind the user has since switched
        // away from is ignored.
        Api.get("/api/pk/king?kind=" + kind + (kind.equals("room") ? "&room=" : "&id=")
            + Api.enc(id), 2, new Got(this, kind));
    }

    // ---- drawing ----------------------------------------------------------------

    private android.widget.TextView tv(String s, float sp, int color, boolean bold) {
        return NUi.tv(getContext(), s, sp, color, bold);
    }

    private android.graphics.drawable.GradientDrawable grad(int[] c, float rDp, int stroke, float sw) {
        android.graphics.drawable.GradientDrawable g =
            new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, c);
        g.setCornerRadius(NUi.dp(rDp));
        // A stroke is added only for a positive width; segment passes 0 so its selected pill has
        // no border.
        if (sw > 0) g.setStroke(NUi.dp(sw), stroke);
        return g;
    }

    /** Section title plate. */
    private View plate(String text) {
        android.widget.FrameLayout f = new android.widget.FrameLayout(getContext());
        android.widget.TextView t = tv(text, 19, GOLD, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(grad(new int[]{0xFFB33CE0, 0xFF6A1AB0}, 14, 0xFFF3C247, 2.5f));
        t.setPadding(NUi.dp(28), NUi.dp(8), NUi.dp(28), NUi.dp(8));
        // The plate shrinks to its text and is centered inside a full-width frame, which carries
        // the vertical margins.
        f.addView(t, new android.widget.FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = NUi.dp(18); lp.bottomMargin = NUi.dp(10);
        f.setLayoutParams(lp);
        return f;
    }

    void draw() {
        android.content.Context ctx = getContext();
        // Runs first so bleedTop and bleedBottom are current before they are used for padding and
        // spacer heights below.
        bleed();
        // Captured before the view changes, so scrolling is reset to the top only when the overlay
        // first appears.
        boolean wasHidden = (getVisibility() != VISIBLE);
        // Every draw rebuilds the column from scratch; no view is reused between states.
        column.removeAllViews();

        // header: back . PK KING . rules(?)
        android.widget.FrameLayout header = new android.widget.FrameLayout(ctx);
        // The top padding adds bleedTop so the header sits below the status bar even though the
        // overlay extends behind it.
        header.setPadding(0, bleedTop + NUi.dp(10), 0, NUi.dp(6));
        android.widget.TextView title = tv("PK KING", 38, 0xFFFFFFFF, true);
        title.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT,
            android.graphics.Typeface.BOLD_ITALIC));
        title.setShadowLayer(NUi.dp(4), 0, NUi.dp(2), 0xFFE8197A);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));
        android.widget.TextView back = tv("\u2190", 22, 0xFFFFFFFF, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(grad(new int[]{0xFFE8197A, 0xFF9A1AB0}, 22, 0xFFFFFFFF, 1.5f));
        back.setOnClickListener(new Tap(this, "back"));
        header.addView(back, new android.widget.FrameLayout.LayoutParams(NUi.dp(42), NUi.dp(42), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        android.widget.TextView helpQ = tv("?", 20, 0xFFFFFFFF, true);
        helpQ.setGravity(Gravity.CENTER);
        helpQ.setBackground(grad(new int[]{0xFF6AB8FF, 0xFF2F6BFF}, 22, 0xFFFFFFFF, 1.5f));
        helpQ.setOnClickListener(new Tap(this, "rules"));
        header.addView(helpQ, new android.widget.FrameLayout.LayoutParams(NUi.dp(42), NUi.dp(42), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(MATCH, WRAP);
        hlp.leftMargin = NUi.dp(12); hlp.rightMargin = NUi.dp(12);
        column.addView(header, hlp);

        // Falls back to an empty array when nothing is loaded or the key is missing, so the code
        // below never sees a null list.
        JSONArray live = data == null ? new JSONArray() : data.optJSONArray("live");
        if (live == null) live = new JSONArray();

        // TOP1 throne (live ranking #1, or nobody -> placeholder throne)
        JSONObject t1 = live.optJSONObject(0);
        column.addView(throne(t1, 1, true, kind.equals("room") ? "TOP1 ROOM" : "TOP1 SUPPORTER"));

        // countdown days hours minutes seconds
        LinearLayout cd = new LinearLayout(ctx); cd.setOrientation(LinearLayout.HORIZONTAL); cd.setGravity(Gravity.CENTER);
        String[] cu = new String[]{"Days", "Hours", "Minutes", "Seconds"};
        for (int i = 0; i < 4; i++) {
            LinearLayout cell = new LinearLayout(ctx); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // Every cell starts at "0"; the TICK posted at the end of draw fills in the real
            // values.
            countdownViews[i] = tv("0", 24, GOLD, true);
            countdownViews[i].setGravity(Gravity.CENTER);
            countdownViews[i].setBackground(grad(new int[]{0xFF7A2AD0, 0xFF3A0F80}, 6, 0xFFF3C247, 2f));
            cell.addView(countdownViews[i], new LinearLayout.LayoutParams(NUi.dp(56), NUi.dp(50)));
            cell.addView(tv(cu[i], 13, 0xFFE8D8FF, false));
            // Zero width with weight 1 splits the row into four equal columns.
            cd.addView(cell, new LinearLayout.LayoutParams(0, WRAP, 1f));
        }
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH, WRAP);
        clp.topMargin = NUi.dp(12); clp.leftMargin = NUi.dp(18); clp.rightMargin = NUi.dp(18);
        column.addView(cd, clp);

        // switch row: PK Room | PK Supporter
        LinearLayout sw = new LinearLayout(ctx); sw.setOrientation(LinearLayout.HORIZONTAL);
        sw.addView(kindBtn("PK Room", "room"), new LinearLayout.LayoutParams(0, NUi.dp(52), 1f));
        android.widget.TextView supBtn = kindBtn("PK Supporter", "sup");
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, NUi.dp(52), 1f); slp.leftMargin = NUi.dp(14);
        sw.addView(supBtn, slp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = NUi.dp(16); lp.leftMargin = NUi.dp(18); lp.rightMargin = NUi.dp(18);
        column.addView(sw, lp);

        // reward note, centered under the switch
        android.widget.TextView note = tv(kind.equals("room")
            ? "According to the coins the room got in PK, TOP10 rooms (owners) will receive rewards"
            : "According to the number of coins sent in PK, TOP10 will receive rewards", 14, 0xFFF0E4FF, false);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH, WRAP);
        nlp.topMargin = NUi.dp(6); nlp.leftMargin = NUi.dp(18); nlp.rightMargin = NUi.dp(18);
        column.addView(note, nlp);

        // Ranking / Rewards segmented tabs
        LinearLayout tabs = new LinearLayout(ctx); tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackground(grad(new int[]{0xFF3A0F60, 0xFF3A0F60}, 22, 0xFFF3C247, 1.5f));
        // The selected segment is derived from showRewards, so exactly one of the two tabs is
        // highlighted.
        tabs.addView(segment("Ranking", !showRewards, "rank"), new LinearLayout.LayoutParams(0, NUi.dp(44), 1f));
        tabs.addView(segment("Rewards", showRewards, "rew"), new LinearLayout.LayoutParams(0, NUi.dp(44), 1f));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH, WRAP);
        tlp.topMargin = NUi.dp(12); tlp.leftMargin = NUi.dp(60); tlp.rightMargin = NUi.dp(60);
        column.addView(tabs, tlp);

        // The loading text takes priority over both tabs while data is null.
        if (data == null) {
            android.widget.TextView loading = tv("Loading\u2026", 15, 0xFFE8D8FF, false);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(0, NUi.dp(40), 0, NUi.dp(40));
            column.addView(loading, new LinearLayout.LayoutParams(MATCH, WRAP));
        } else if (showRewards) {
            drawRewards();
        } else {
            drawRanking(live);
        }

        // tail spacer so the last row clears the "me" bar
        View tail = new View(ctx);
        // On the ranking tab the spacer is 110 dp so the last row scrolls clear of the pinned me
        // bar; the rewards tab hides that bar and only needs 30 dp. Both add bleedBottom for the
        // navigation bar.
        column.addView(tail, new LinearLayout.LayoutParams(MATCH, NUi.dp(showRewards ? 30 : 110) + bleedBottom));
        drawMe();
        // Removing any pending tick before posting keeps a single one-second chain; otherwise each
        // redraw would add another chain and the cells would update more often.
        removeCallbacks(TICK); post(TICK);
        // The view is made visible only after its content is built; scrolling is reset only on
        // first appearance.
        if (wasHidden) { setVisibility(VISIBLE); scroll.scrollTo(0, 0); }
    }

    private android.widget.TextView kindBtn(String label, String which) {
        // The button for the current kind gets the gold style and dark text; the other gets the
        // purple style.
        boolean on = kind.equals(which);
        android.widget.TextView b = tv(label, 20, on ? 0xFF5A1A00 : 0xFFE8C8FF, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(on ? grad(new int[]{0xFFFFF0A0, 0xFFFFC21A}, 8, 0xFFFFF6CF, 2)
                           : grad(new int[]{0xFF8A3CFF, 0xFF3A1AB0}, 8, 0xFFF3C247, 2));
        // Tap receives "room" or "sup", matching the values of kind.
        b.setOnClickListener(new Tap(this, which));
        return b;
    }

    private android.widget.TextView segment(String label, boolean on, final String which) {
        android.widget.TextView b = tv(label, 18, on ? 0xFF5A1A00 : 0xFFB89AD8, true);
        b.setGravity(Gravity.CENTER);
        // Only the selected segment gets a background; the unselected one shows the shared tab bar
        // behind it.
        if (on) b.setBackground(grad(new int[]{0xFFFFF0A0, 0xFFFFC21A}, 22, 0, 0));
        b.setOnClickListener(new Tap(this, which));
        return b;
    }

    /** Candidate avatar URLs for a ranking row (ph for supporters, k for rooms). */
    private String[] photo(org.json.JSONObject row) {
        if (row == null) return new String[0];
        // Rooms use the "k" field and supporters use the "ph" field, matching the keys drawMe
        // writes into its synthetic row.
        String id = row.optString(kind.equals("room") ? "k" : "ph", "");
        // An empty id gives an empty array, as does a null row.
        if (id.length() > 0) return new String[]{Api.base() + "/api/profile/photo/" + Api.enc(id) + ".jpg"};
        return new String[0];
    }

    /** Podium entry: haloed avatar + rank ribbon + name + points. big = TOP1. */
    private View throne(org.json.JSONObject who, int rank, boolean big, String badge) {
        android.content.Context ctx = getContext();
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sizes are in dp. The avatar is 10 dp smaller than the disc, so the sweep-gradient disc
        // shows as a 5 dp ring around it.
        int sz = big ? 120 : 76;
        // Rank 1 gets gold, rank 2 blue, and any other rank orange.
        int halo = rank == 1 ? 0xFFFFC21A : (rank == 2 ? 0xFF5AB8FF : 0xFFFF8A3C);
        android.widget.FrameLayout disc = new android.widget.FrameLayout(ctx);
        android.graphics.drawable.GradientDrawable dg = new android.graphics.drawable.GradientDrawable();
        dg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dg.setColors(new int[]{0xFFFF4FA3, halo, 0xFF3B7BFF});
        dg.setGradientType(android.graphics.drawable.GradientDrawable.SWEEP_GRADIENT);
        disc.setBackground(dg);
        NAvatar av = new NAvatar(ctx, sz - 10, -1f);
        // The fallback text differs depending on whether a ranking entry exists.
        av.set(photo(who), who == null ? "\uD83D\uDC51" : "\uD83D\uDE42", rank, -1f);
        disc.addView(av, new android.widget.FrameLayout.LayoutParams(NUi.dp(sz - 10), NUi.dp(sz - 10), Gravity.CENTER));
        col.addView(disc, new LinearLayout.LayoutParams(NUi.dp(sz), NUi.dp(sz)));
        // rank ribbon
        android.widget.TextView ribbon = tv(badge != null ? badge : ("TOP" + rank), big ? 13 : 11, 0xFF5A1A00, true);
        ribbon.setBackground(grad(new int[]{0xFFFFF0A0, 0xFFFFB21A}, 8, 0xFFFFF6CF, 1));
        ribbon.setPadding(NUi.dp(10), NUi.dp(1), NUi.dp(10), NUi.dp(1));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP, WRAP);
        // The negative top margin pulls the ribbon 10 dp up so it overlaps the bottom of the disc.
        rlp.topMargin = -NUi.dp(10);
        col.addView(ribbon, rlp);
        // A missing entry shows "-"; a missing "n" field shows an empty name.
        String nm = who == null ? "-" : who.optString("n", "");
        android.widget.TextView nameT = tv(nm, big ? 18 : 14, 0xFFFFFFFF, true);
        nameT.setSingleLine(true); nameT.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nameT.setMaxWidth(NUi.dp(big ? 220 : 110));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(WRAP, WRAP);
        nlp.topMargin = NUi.dp(4);
        col.addView(nameT, nlp);
        // The points line is added only for a real entry, so placeholder thrones are shorter.
        if (who != null) col.addView(tv("\u2B50 " + fmt(who.optLong("pts")),
            big ? 17 : 14, GOLD, true));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH, WRAP);
        clp.topMargin = NUi.dp(big ? 10 : 0);
        col.setLayoutParams(clp);
        return col;
    }

    /** Podium block: 1 centered/higher, 2 left, 3 right, on a panel under a title plate. */
    private View podium(JSONArray arr, String title) {
        android.content.Context ctx = getContext();
        LinearLayout block = new LinearLayout(ctx); block.setOrientation(LinearLayout.VERTICAL);
        block.addView(plate(title));
        LinearLayout panel = new LinearLayout(ctx); panel.setOrientation(LinearLayout.HORIZONTAL); panel.setGravity(Gravity.BOTTOM);
        panel.setBackground(grad(new int[]{0xFF6A1AB0, 0xFF3A1590}, 16, 0xFFF3C247, 2));
        panel.setPadding(NUi.dp(6), NUi.dp(16), NUi.dp(6), NUi.dp(16));
        // Maps each panel position to an array index: the left slot shows index 1 (rank 2), the
        // center index 0 and the right index 2.
        int[] order = new int[]{1, 0, 2};   // left = #2, center = #1, right = #3
        for (int idx = 0; idx < 3; idx++) {
            int rank = order[idx];
            // A null array or a list shorter than three yields null, and that slot draws a
            // placeholder throne.
            JSONObject who = arr == null ? null : arr.optJSONObject(rank);
            View v = throne(who, rank + 1, false, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1f);
            // Because the panel gravity is BOTTOM, the bottom margin lifts the winner above the
            // others. The 1.15 scale enlarges it visually without changing its measured size.
            if (rank == 0) { v.setScaleX(1.15f); v.setScaleY(1.15f); lp.bottomMargin = NUi.dp(14); }
            panel.addView(v, lp);
        }
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH, WRAP);
        plp.leftMargin = NUi.dp(12); plp.rightMargin = NUi.dp(12);
        block.addView(panel, plp);
        return block;
    }

    private void drawRanking(JSONArray live) {
        String kw = kind.equals("room") ? "Room" : "Supporter";
        // last week, then this week's live ranking
        column.addView(podium(data.optJSONArray("last"), "Last Week " + kw));
        column.addView(podium(live, "This Week " + kw));
        // rows from the 4th place on
        for (int i = 3; i < live.length(); i++) column.addView(row(live.optJSONObject(i), false));
        // With an empty list, both podiums for this week are placeholders and this message follows
        // them.
        if (live.length() == 0) {
            android.widget.TextView empty = tv("No PK yet this week - start a PK in your room!", 14,
                0xFFE8D8FF, false);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, NUi.dp(18), 0, NUi.dp(10));
            column.addView(empty, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
    }

    /** One ranking row: rank number | avatar | name | points. me = pinned bar. */
    private View row(org.json.JSONObject who, boolean me) {
        android.content.Context ctx = getContext();
        LinearLayout r = new LinearLayout(ctx); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(me ? grad(new int[]{0xFF9A4AE0, 0xFF5A10C0}, 22, GOLD, 2)
                           : grad(new int[]{0xFF7A3AA0, 0xFF5A2080}, 14, 0x66C9A0FF, 1));
        r.setPadding(NUi.dp(14), NUi.dp(12), NUi.dp(14), NUi.dp(12));
        // A null entry shows "-". An entry whose rk is missing or 0 shows "99+", which is how
        // drawMe shows a user with no rank.
        int rk = who == null ? 0 : who.optInt("rk", 0);
        android.widget.TextView rN = tv(who == null ? "-" : (rk > 0 ? String.valueOf(rk) : "99+"),
            17, 0xFFFFFFFF, true);
        r.addView(rN, new LinearLayout.LayoutParams(NUi.dp(44), WRAP));
        NAvatar av = new NAvatar(ctx, 52, -1f);
        av.set(photo(who), "\uD83D\uDE42", 0, -1f);
        r.addView(av, new LinearLayout.LayoutParams(NUi.dp(52), NUi.dp(52)));
        android.widget.TextView nm = tv(who == null ? "" : who.optString("n", ""), 16, 0xFFFFD36B, false);
        nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        nlp.leftMargin = NUi.dp(12);
        r.addView(nm, nlp);
        // points: star over the count
        LinearLayout pts = new LinearLayout(ctx); pts.setOrientation(LinearLayout.VERTICAL); pts.setGravity(Gravity.CENTER_HORIZONTAL);
        pts.addView(tv("\u2B50", 16, 0xFFFFFFFF, false));
        pts.addView(tv(fmt(who == null ? 0 : who.optLong("pts")), 16, 0xFFFFE9B0, false));
        r.addView(pts);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH, WRAP);
        // The pinned row drops its margins because meBar already places it at the bottom edge.
        rlp.topMargin = NUi.dp(me ? 0 : 10);
        rlp.leftMargin = NUi.dp(me ? 0 : 12); rlp.rightMargin = NUi.dp(me ? 0 : 12);
        r.setLayoutParams(rlp);
        return r;
    }

    /** Pinned "your rank" bar at the bottom (me: {rk,pts} or null). */
    private void drawMe() {
        meBar.removeAllViews();
        // The bar is hidden while loading and on the rewards tab, matching the shorter tail spacer
        // draw adds in that case.
        if (data == null || showRewards) { meBar.setVisibility(GONE); return; }
        meBar.setVisibility(VISIBLE);
        // A missing "me" object gives rank 0 and 0 points, so the bar shows "99+" and "0".
        org.json.JSONObject me = data.optJSONObject("me");
        try {
            org.json.JSONObject row = new org.json.JSONObject();
            row.put("rk", me == null ? 0 : me.optInt("rk", 0))
               .put("pts", me == null ? 0 : me.optLong("pts", 0));
            // The synthetic row uses the same avatar key photo() reads for the current kind. The
            // room name falls back to RoomMeta.myName() when it is blank, and the supporter photo
            // id falls back to HomeData.myId() when there is no session id.
            if (kind.equals("room")) row.put("k", CtxCtl.ownCode(HomeData.myRid()))
                .put("n", RoomMeta.name().trim().length() > 0 ? RoomMeta.name().trim() : RoomMeta.myName());
            else row.put("ph", Api.sid().length() > 0 ? Api.sid() : HomeData.myId())
                .put("n", PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : "Me");
            View bar = row(row, true);
            // The bottom padding equal to the navigation inset keeps the bar above the system
            // gesture area.
            meBar.setPadding(0, 0, 0, bleedBottom);   // keep clear of the gesture area
            meBar.addView(bar, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));
        } catch (Exception ignored) {}
    }

    private void drawRewards() {
        android.content.Context ctx = getContext();
        JSONArray weeks = data.optJSONArray("rewards");
        // A missing "rewards" array draws nothing between the tabs and the tail spacer; null weeks
        // are skipped.
        for (int w = 0; weeks != null && w < weeks.length(); w++) {
            JSONObject week = weeks.optJSONObject(w); if (week == null) continue;
            column.addView(plate(week.optString("title", "Rewards")));
            LinearLayout panel = new LinearLayout(ctx); panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackground(grad(new int[]{0xFF6A1A8A, 0xFF2F1A8A}, 16, 0xFFF3C247, 2));
            panel.setPadding(NUi.dp(10), NUi.dp(16), NUi.dp(10), NUi.dp(16));
            JSONArray items = week.optJSONArray("items");
            // The placeholder is shown when a week has no items, and the panel is still added
            // under the week's title plate.
            if (items == null || items.length() == 0) {
                android.widget.TextView none = tv("Rewards will be announced soon", 14, 0xFFE8D8FF, false);
                none.setGravity(Gravity.CENTER);
                panel.addView(none, new LinearLayout.LayoutParams(MATCH, WRAP));
            }
            // two rewards per row
            LinearLayout pair = null;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i); if (it == null) continue;
                // A new horizontal row starts at each even index, so five items lay out as rows of
                // 2, 2 and 1.
                if (i % 2 == 0 || pair == null) {
                    pair = new LinearLayout(ctx); pair.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH, WRAP);
                    // Only the first row has no top gap; later rows are spaced 14 dp apart.
                    plp.topMargin = NUi.dp(i == 0 ? 0 : 14);
                    panel.addView(pair, plp);
                }
                LinearLayout cell = new LinearLayout(ctx); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
                // A coin flag of 1 draws a fixed text tile instead of loading an image; any other
                // value loads "img" relative to Api.base().
                if (it.optInt("coin", 0) == 1) {
                    android.widget.TextView coin = tv("\uD83E\uDE99\uD83E\uDE99\n\uD83E\uDE99\uD83E\uDE99\uD83E\uDE99", 30, 0xFFFFFFFF, false);
                    coin.setGravity(Gravity.CENTER);
                    cell.addView(coin, new LinearLayout.LayoutParams(NUi.dp(120), NUi.dp(120)));
                } else {
                    android.widget.ImageView img = new android.widget.ImageView(ctx);
                    img.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                    // The image is requested at twice the 120 dp cell size.
                    NImg.load(img, new String[]{Api.base() + it.optString("img", "")}, NUi.dp(120) * 2);
                    cell.addView(img, new LinearLayout.LayoutParams(NUi.dp(120), NUi.dp(120)));
                }
                int st = it.optInt("st", 0);
                // st gives the number of stars; 0 or a negative value adds no star line.
                if (st > 0) {
                    StringBuilder stars = new StringBuilder();
                    for (int s = 0; s < st; s++) stars.append('\u2B50');
                    cell.addView(tv(stars.toString(), 14, 0xFFFFFFFF, false));
                }
                android.widget.TextView lab = tv(it.optString("t", ""), 15, 0xFFF0E4FF, false);
                lab.setGravity(Gravity.CENTER);
                cell.addView(lab);
                pair.addView(cell, new LinearLayout.LayoutParams(0, WRAP, 1f));
            }
            // A row holding one reward gets an invisible weighted spacer, so the lone cell keeps
            // half the width instead of stretching across.
            if (pair != null && pair.getChildCount() == 1)
                pair.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1f));   // balance a lone reward
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH, WRAP);
            plp.leftMargin = NUi.dp(12); plp.rightMargin = NUi.dp(12);
            column.addView(panel, plp);
        }
    }

    private static class Tap implements View.OnClickListener {
        final NPkKing p;
        final String what;
        Tap(NPkKing o, String w) { p = o; what = w; }
        @Override
        public void onClick(View v) {
            // Each tap target is told apart by the string passed at construction.
            if (what.equals("back")) p.hide();
            else if (what.equals("rules")) PkCtl.rules();
            else if (what.equals("room") || what.equals("sup")) {
                // Tapping the kind already shown does nothing. A new kind clears data, draws the
                // loading state and requests the new ranking.
                if (!what.equals(p.kind)) { p.kind = what; p.data = null; p.draw(); p.load(); }
            } else if (what.equals("rank")) { p.showRewards = false; p.draw(); }
            else if (what.equals("rew")) { p.showRewards = true; p.draw(); }
        }
    }

    // countdown tick
    private final Runnable TICK = new Runnable() { public void run() {
        // Returning without reposting ends the chain once the overlay is hidden.
        if (!showing()) return;
        // Remaining seconds are end_in minus the whole seconds elapsed since the reply arrived,
        // floored at 0.
        long rem = data == null ? 0 : Math.max(0, data.optLong("end_in", 0)
            - (System.currentTimeMillis() - dataAt) / 1000);
        // For end_in 90061 one second after arrival, rem is 90060, which splits into 1 day, 1
        // hour, 1 minute and 0 seconds.
        long[] parts = new long[]{rem / 86400, rem % 86400 / 3600, rem % 3600 / 60, rem % 60};
        for (int i = 0; i < 4; i++) if (countdownViews[i] != null)
            countdownViews[i].setText(i == 0 ? String.valueOf(parts[i])
                : (parts[i] < 10 ? "0" : "") + parts[i]);
        // Reposts itself every second while the overlay is showing; draw removes any pending copy
        // before posting a new one.
        postDelayed(this, 1000);
    } };

    /** Applies a ranking response if the overlay is still showing the kind it was requested for. */
    static final class Got implements Api.Callback {
        final NPkKing p;
        final String kind;
        Got(NPkKing o, String k) { p = o; kind = k; }
        @Override
        public void done(Api.Result r) {
            // A reply is dropped if the overlay was closed or the user switched kind after the
            // request was sent.
            if (!p.showing() || !kind.equals(p.kind)) return;
            // On failure data keeps its previous value, which after open or a kind switch is null,
            // so the loading text stays and a toast is shown.
            if (r == null || !r.ok || r.json == null) {
                if (p.act != null) p.act.natToast("Could not load the PK ranking");
            } else {
                // Storing the arrival time together with the data lets TICK count end_in down
                // locally without polling again.
                p.data = r.json;
                p.dataAt = System.currentTimeMillis();
            }
            // Redraws in both cases, so a success replaces the loading state and the countdown
            // restarts against the new dataAt.
            p.draw();
        }
    }
}
