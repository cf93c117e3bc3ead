/*
 * The CP centre page, a sliding shell overlay drawn from the snapshot's "cp" part that CpCtl.fill
 * writes. open() slides it in, asks CpCtl for fresh data and binds the cached snapshot; bind()
 * rebuilds the body only when the cp JSON text changed and keeps the scroll offset. The body shows
 * my pair card with the level and EXP bar (or, without a CP, the invite buttons and the
 * invitations I received), the CP levels with their rewards, and the CP rings. Every button sends
 * an NClick CPACT with a link and the user or ring it concerns; the shell hands those to
 * CpCtl.act, which confirms, posts and reloads.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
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

/** CP centre: my pair, invitations, CP levels and CP rings. */
public class NCp extends FrameLayout {
    /**
     * Colours are packed ARGB ints. BG also ends the ambient gradient below, so the pink wash
     * fades into the page background with no visible edge.
     */
    static final int BG = 0xFFFFF3F7, INK = 0xFF16233B, MUTE = 0xFF6B7890, PINK = 0xFFFF3F86;
    /**
     * The shell that hosts this page: open() refills and reads its snapshot, close() reports to
     * it, and every NClick built by act() targets it.
     */
    private final NativeShell sh;
    private final ScrollView scroll;
    private final LinearLayout body;
    /** The cp JSON text of the last build; "" forces the next bind to rebuild. */
    private String lastKey = "";

    /**
     * Builds the fixed frame once: an ambient gradient layer, then a vertical page holding a 52dp
     * header and a scroll view that fills the rest. Later changes only replace body's children,
     * through bind.
     */
    public NCp(Context c, NativeShell shell) {
        super(c);
        sh = shell;
        setBackgroundColor(BG);
        // Consumes touches so nothing below reacts.
        setClickable(true);
        // Added before the page layer, so the FrameLayout draws it underneath. It covers only the
        // top 260dp, and BG shows below that.
        View ambient = new View(c);
        ambient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFD3E4, BG}));
        addView(ambient, new FrameLayout.LayoutParams(-1, NUi.dp(260), Gravity.TOP));
        LinearLayout page = new LinearLayout(c);
        page.setOrientation(LinearLayout.VERTICAL);
        addView(page, new FrameLayout.LayoutParams(-1, -1));
        // The back target and the title share one FrameLayout, so the title stays centred on the
        // full width whatever the 48dp back box takes on the left.
        FrameLayout hdr = new FrameLayout(c);
        FrameLayout back = new FrameLayout(c);
        back.addView(new NRoomSet.Chev(c, true, INK, 2.4f),
                new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
        back.setOnClickListener(new Back(this));
        hdr.addView(back, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        hdr.addView(NUi.tv(c, "CP Center", 19, INK, true), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        page.addView(hdr, new LinearLayout.LayoutParams(-1, NUi.dp(52)));
        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(NUi.dp(14), 0, NUi.dp(14), NUi.dp(30));
        // A width of -1 is MATCH_PARENT and a height of -2 is WRAP_CONTENT, so body can grow
        // taller than the screen and scroll.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 gives the scroll view all the height the 52dp header leaves.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    }

    /**
     * Goes through close() rather than hideNow(), so the shell also hears that the "cp" page
     * closed.
     */
    static final class Back implements View.OnClickListener {
        final NCp p; Back(NCp p) { this.p = p; }
        public void onClick(View v) { p.close(); }
    }

    /**
     * Attached only to the error placeholder in build. It only asks CpCtl to load again, and
     * nothing is redrawn here.
     */
    static final class Retry implements View.OnClickListener {
        public void onClick(View v) { CpCtl.load(); }
    }

    /** Show the page (slides in) and refresh the CP data. */
    void open() {
        // Clearing lastKey along with body keeps the two consistent. Without it, an unchanged cp
        // text would make bind return early and leave the emptied page blank.
        lastKey = "";
        body.removeAllViews();
        // Each opening starts at the top. bind reapplies the current offset, so the first build
        // also lands at 0.
        scroll.scrollTo(0, 0);
        setVisibility(VISIBLE);
        NUi.slideIn(this);
        // The load starts before the cached snapshot is bound. The page first shows whatever
        // sh.snap already holds, or the Loading placeholder, and fresher data can only arrive
        // through a later bind.
        CpCtl.load();
        // Runs before the bind below, which reads sh.snap right after.
        sh.refill();
        bind(sh.snap);
    }

    /** Hide at once (navigating away). Idempotent. */
    void hideNow() {
        // The early return makes repeated calls harmless and avoids touching animation state on a
        // page that is already hidden.
        if (getVisibility() != VISIBLE) return;
        // Cancelling a running slide keeps it from moving the page after it is hidden. The
        // translation is zeroed so a cancelled slide leaves no offset behind.
        animate().cancel();
        setTranslationX(0);
        NUi.ghostOut(this);
        setVisibility(GONE);
    }

    /**
     * Unlike hideNow, this also tells the shell the "cp" page is closed.
     */
    void close() { hideNow(); sh.pageClosed("cp"); }

    /**
     * Always consumes the back press, so back never passes through this page while it handles it.
     */
    boolean onBack() { close(); return true; }

    /**
     * Rebuilds only when the cp object's JSON text differs from the last build. For example, a
     * refreshed snapshot with an identical cp costs one toString and compare and keeps the
     * existing views. A missing cp part leaves the current views untouched.
     */
    void bind(JSONObject snap) {
        JSONObject cp = snap == null ? null : snap.optJSONObject("cp");
        if (cp == null) return;
        String key = cp.toString();
        if (key.equals(lastKey)) return;
        lastKey = key;
        // The offset is read before clearing and restored after building, so a data refresh does
        // not jump the user back to the top.
        int y = scroll.getScrollY();
        body.removeAllViews();
        // A failed build is logged and keeps whatever rows were already added. lastKey is already
        // set, so the same cp text is not retried until it changes or open() clears the key.
        try { build(getContext(), cp); } catch (Exception e) { CrashLog.soft("NCp.build", e); }
        scroll.scrollTo(0, y);
    }

    /**
     * Every button's click handler: an NClick of kind CPACT carrying the link name and the user or
     * ring id it concerns. The trailing false is passed as is.
     */
    private NClick act(String href, String id) { return new NClick(sh, NClick.CPACT, href, id, false); }

    /**
     * Appends sections in a fixed order: the placeholder, or else the pair card or no-CP card
     * (plus invitations only when there is no pair), then levels, then rings.
     */
    private void build(Context c, JSONObject cp) {
        JSONObject pair = cp.optJSONObject("pair");
        JSONArray levels = cp.optJSONArray("levels");
        JSONArray rings = cp.optJSONArray("rings");
        // A missing "st" counts as "load".
        String st = cp.optString("st", "load");
        // The placeholder appears only with no pair, no levels and st other than "ok".
        // {"st":"err"} gives the tappable error text and {} gives "Loading…". With {"st":"ok"} the
        // no-CP card is built instead.
        if (pair == null && (levels == null || levels.length() == 0) && !st.equals("ok")) {
            TextView t = NUi.center(c, st.equals("err") ? "Could not load CP.\nTap to try again." : "Loading…", 16, MUTE);
            t.setPadding(0, NUi.dp(60), 0, NUi.dp(60));
            if (st.equals("err")) t.setOnClickListener(new Retry());
            body.addView(t);
            return;
        }
        // "me" may be absent; pairCard then uses the default emoji and an empty name.
        if (pair != null) body.addView(pairCard(c, cp.optJSONObject("me"), pair), cardLp(8));
        else {
            body.addView(noCp(c), cardLp(8));
            JSONArray inv = cp.optJSONArray("inv");
            if (inv != null && inv.length() > 0) {
                body.addView(sec(c, "CP Invitations"));
                LinearLayout box = box(c);
                for (int i = 0; i < inv.length(); i++) {
                    JSONObject v = inv.optJSONObject(i);
                    // The index decides the divider (rows after the first) and is the avatar seed.
                    // A null entry is skipped but still uses up its index.
                    if (v != null) box.addView(invRow(c, v, i));
                }
                body.addView(box, cardLp(0));
            }
        }
        if (levels != null && levels.length() > 0) {
            body.addView(sec(c, "CP Levels"));
            LinearLayout box = box(c);
            for (int i = 0; i < levels.length(); i++) {
                JSONObject l = levels.optJSONObject(i);
                // i > 0 puts dividers between rows but not above the first one.
                if (l != null) box.addView(levelRow(c, l, i > 0));
            }
            body.addView(box, cardLp(0));
        }
        if (rings != null && rings.length() > 0) {
            body.addView(sec(c, "CP Rings"));
            LinearLayout grid = new LinearLayout(c);
            grid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = null;
            // Three tiles per row. A new row starts when none exists yet or the current one holds
            // 3 children, so seven rings give rows of 3, 3 and 1; null entries are skipped without
            // taking a slot.
            for (int i = 0; i < rings.length(); i++) {
                JSONObject r = rings.optJSONObject(i);
                if (r == null) continue;
                if (row == null || row.getChildCount() == 3) {
                    row = new LinearLayout(c);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                    rp.bottomMargin = NUi.dp(8);
                    grid.addView(row, rp);
                }
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
                // The margin goes only between tiles, so each row's outer edges line up with the
                // cards above.
                if (row.getChildCount() > 0) tp.leftMargin = NUi.dp(8);
                row.addView(ringTile(c, r), tp);
            }
            // Pads a short last row so its tiles keep a third of the width.
            while (row != null && row.getChildCount() < 3) {
                // A 1px-tall spacer with weight 1 and the same 8dp margin takes a tile's share. A
                // last row of one ring gets two spacers, so that tile stays a third wide.
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, 1, 1f);
                tp.leftMargin = NUi.dp(8);
                row.addView(new View(c), tp);
            }
            body.addView(grid, cardLp(0));
            // Added only when the rings array is non-empty, under the grid.
            TextView n = NUi.tv(c, "A ring in use shows on your CP card and on the seats while you and your CP sit side by side.", 12, MUTE, false);
            n.setPadding(NUi.dp(4), NUi.dp(2), NUi.dp(4), 0);
            body.addView(n);
        }
    }

    // ---- building blocks -------------------------------------------------------------------

    private static LinearLayout.LayoutParams cardLp(int topDp) {
        // The card spans the full width (-1) and wraps its height (-2). topDp goes through NUi.dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = NUi.dp(topDp);
        return p;
    }

    /**
     * The white rounded container shared by the invitation and level lists. Its rows supply their
     * own vertical padding and dividers.
     */
    private static LinearLayout box(Context c) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(NUi.rect(0xFFFFFFFF, 16));
        b.setPadding(NUi.dp(14), NUi.dp(4), NUi.dp(14), NUi.dp(4));
        return b;
    }

    /**
     * The 20dp top padding separates each heading from the card before it.
     */
    private static TextView sec(Context c, String s) {
        TextView t = NUi.tv(c, s, 17, INK, true);
        t.setPadding(NUi.dp(4), NUi.dp(20), 0, NUi.dp(10));
        return t;
    }

    /** A pill button; primary ones are pink, the others white with a pink border. */
    private static TextView button(Context c, String s, boolean primary) {
        // Primary buttons have white text on a pink gradient, and secondary ones pink text on
        // white with a pink border.
        TextView b = NUi.tv(c, s, 14, primary ? 0xFFFFFFFF : PINK, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(NUi.dp(14), 0, NUi.dp(14), 0);
        GradientDrawable g;
        if (primary) g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF3F86, 0xFFFF8AB8});
        else { g = new GradientDrawable(); g.setColor(0xFFFFFFFF); g.setStroke(Math.max(1, NUi.dp(1)), PINK); }
        // Every button gets an 18dp corner radius, which makes the pill shape at the heights used
        // here (30 to 42dp).
        g.setCornerRadius(NUi.dp(18));
        b.setBackground(g);
        return b;
    }

    /**
     * The avatar sits in a white circle: 62 for the avatar plus 3dp padding each side fills the
     * 68dp box. Below it is a white single-line name cut with an ellipsis. seed is passed straight
     * to NAvatar.set.
     */
    private static View person(Context c, String[] urls, String emoji, String name, int seed) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout ring = new FrameLayout(c);
        ring.setBackground(NUi.oval(0xFFFFFFFF));
        ring.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
        NAvatar av = new NAvatar(c, 62, -1f);
        av.set(urls, emoji, seed, -1f);
        ring.addView(av);
        col.addView(ring, new LinearLayout.LayoutParams(NUi.dp(68), NUi.dp(68)));
        TextView n = NUi.tv(c, name, 14, 0xFFFFFFFF, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        n.setGravity(Gravity.CENTER);
        n.setPadding(0, NUi.dp(6), 0, 0);
        col.addView(n, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    /**
     * Three columns: me on the left, the pair icon and day count in the middle, and the partner on
     * the right. Below them are the level pill with the EXP text, the EXP bar, and the ranking and
     * break-up buttons.
     */
    private View pairCard(Context c, JSONObject me, JSONObject p) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF8E1450, 0xFFC02A6E, 0xFFE0609A});
        bg.setCornerRadius(NUi.dp(18));
        bg.setStroke(NUi.dp(1.5f), 0xFFF2C27A);
        card.setBackground(bg);
        card.setPadding(NUi.dp(12), NUi.dp(16), NUi.dp(12), NUi.dp(14));
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // My avatar gets the single url "@me" as is. The emoji and name fall back when me or its
        // fields are absent.
        row.addView(person(c, new String[]{"@me"}, me == null ? "\uD83D\uDE42" : me.optString("emoji", "\uD83D\uDE42"),
                me == null ? "" : me.optString("name", ""), 7), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setGravity(Gravity.CENTER_HORIZONTAL);
        String icon = p.optString("icon", "");
        // Without an icon URL, a heart emoji in the same 64dp box keeps the middle column the same
        // size.
        if (icon.length() > 0) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NImg.load(iv, new String[]{icon}, NUi.dp(160));
            mid.addView(iv, new LinearLayout.LayoutParams(NUi.dp(64), NUi.dp(64)));
        } else {
            TextView h = NUi.tv(c, "\uD83D\uDC9E", 40, 0xFFFFFFFF, false);
            h.setGravity(Gravity.CENTER);
            mid.addView(h, new LinearLayout.LayoutParams(NUi.dp(64), NUi.dp(64)));
        }
        mid.addView(NUi.tv(c, p.optInt("days", 0) + " Days", 14, 0xFFFFFFFF, true));
        row.addView(mid, new LinearLayout.LayoutParams(-2, -2));
        JSONArray pu = p.optJSONArray("pu");
        // Partner picture URLs come from "pu". A missing array gives an empty list, and a missing
        // entry becomes "".
        String[] urls = new String[pu == null ? 0 : pu.length()];
        for (int i = 0; i < urls.length; i++) urls[i] = pu.optString(i, "");
        View partner = person(c, urls, "\uD83D\uDE42", p.optString("pn", ""), 3);
        // Tapping the partner opens a profile by "puid". The Break up button sends the same puid.
        partner.setOnClickListener(act("prof", p.optString("puid", "")));
        row.addView(partner, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(row);

        // Clamped so a missing, 0 or negative "lvl" reads "Lv.1".
        int lvl = Math.max(1, p.optInt("lvl", 1));
        long exp = p.optLong("exp", 0), next = p.optLong("next", 0);
        LinearLayout lv = new LinearLayout(c);
        lv.setGravity(Gravity.CENTER_VERTICAL);
        lv.setPadding(0, NUi.dp(14), 0, NUi.dp(6));
        TextView pill = NUi.tv(c, "Lv." + lvl, 13, 0xFF8A3A00, true);
        pill.setPadding(NUi.dp(10), NUi.dp(2), NUi.dp(10), NUi.dp(2));
        GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFE9A8, 0xFFFFB84A});
        pg.setCornerRadius(NUi.dp(10));
        pill.setBackground(pg);
        lv.addView(pill);
        // Progress shows as "exp / next" only while next is greater than exp. Otherwise it shows
        // MAX, for example exp 3000 with next 3000, or next missing (0).
        TextView ex = NUi.tv(c, "CP EXP " + FamMy.comma(exp) + (next > exp ? " / " + FamMy.comma(next) : "  MAX"), 12, 0xFFFFE7F0, false);
        ex.setPadding(NUi.dp(10), 0, 0, 0);
        lv.addView(ex, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(lv);
        // The fraction is exp/next capped at 1, so exp 1200 with next 3000 fills 0.4. With next 0
        // the bar is drawn full, matching the MAX label.
        card.addView(new FamMy.Bar(c, next > 0 ? Math.min(1f, (float) exp / (float) next) : 1f),
                new LinearLayout.LayoutParams(-1, NUi.dp(10)));

        LinearLayout btns = new LinearLayout(c);
        btns.setPadding(0, NUi.dp(14), 0, 0);
        // Both buttons take equal halves through weight 1, with 10dp between them.
        TextView rank = button(c, "CP Ranking", false);
        rank.setOnClickListener(act("rank", ""));
        btns.addView(rank, new LinearLayout.LayoutParams(0, NUi.dp(36), 1f));
        TextView brk = button(c, "Break up", false);
        brk.setOnClickListener(act("break", p.optString("puid", "")));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, NUi.dp(36), 1f);
        bp.leftMargin = NUi.dp(10);
        btns.addView(brk, bp);
        card.addView(btns);
        return card;
    }

    /**
     * Shown instead of the pair card. Its invite, share and ranking buttons send CPACT links with
     * an empty id, so CpCtl decides the target.
     */
    private View noCp(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(NUi.rect(0xFFFFFFFF, 18));
        card.setPadding(NUi.dp(16), NUi.dp(20), NUi.dp(16), NUi.dp(16));
        card.addView(NUi.tv(c, "\uD83D\uDC9E", 44, 0xFF000000, false));
        TextView t = NUi.tv(c, "No CP yet", 18, INK, true);
        t.setPadding(0, NUi.dp(8), 0, NUi.dp(4));
        card.addView(t);
        card.addView(NUi.center(c, "Invite someone by their ID. When they accept, you become a CP and unlock the CP level rewards.", 13, MUTE));
        TextView inv = button(c, "Invite your CP", true);
        inv.setOnClickListener(act("invite", ""));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, NUi.dp(42));
        ip.topMargin = NUi.dp(16);
        card.addView(inv, ip);
        LinearLayout btns = new LinearLayout(c);
        btns.setPadding(0, NUi.dp(10), 0, 0);
        TextView share = button(c, "Share", false);
        share.setOnClickListener(act("share", ""));
        btns.addView(share, new LinearLayout.LayoutParams(0, NUi.dp(36), 1f));
        TextView rank = button(c, "CP Ranking", false);
        rank.setOnClickListener(act("rank", ""));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, NUi.dp(36), 1f);
        rp.leftMargin = NUi.dp(10);
        btns.addView(rank, rp);
        card.addView(btns, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * The avatar opens a profile by "pub" when present, else by uid. Decline and Accept always
     * send uid. i sets the divider and the avatar seed.
     */
    private View invRow(Context c, JSONObject v, int i) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, NUi.dp(10), 0, NUi.dp(10));
        if (i > 0) row.setBackground(new NMe.DividerBg());
        String uid = v.optString("uid", "");
        NAvatar av = new NAvatar(c, 44, -1f);
        String u = v.optString("av", "");
        // An empty "av" passes an empty url list, leaving only the emoji and seed.
        av.set(u.length() > 0 ? new String[]{u} : new String[0], "\uD83D\uDE42", i, -1f);
        av.setOnClickListener(act("prof", v.optString("pub", uid)));
        row.addView(av, new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(NUi.dp(10), 0, NUi.dp(6), 0);
        TextView n = NUi.tv(c, v.optString("name", "User"), 15, INK, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(n);
        TextView id = NUi.tv(c, "ID " + uid, 12, MUTE, false);
        id.setPadding(0, NUi.dp(3), 0, 0);
        col.addView(id);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView no = button(c, "Decline", false);
        no.setOnClickListener(act("decline", uid));
        row.addView(no, new LinearLayout.LayoutParams(-2, NUi.dp(32)));
        TextView yes = button(c, "Accept", true);
        yes.setOnClickListener(act("accept", uid));
        LinearLayout.LayoutParams yp = new LinearLayout.LayoutParams(-2, NUi.dp(32));
        yp.leftMargin = NUi.dp(6);
        row.addView(yes, yp);
        return row;
    }

    /**
     * A level counts as reached only when "got" is exactly 1. Otherwise its icon is dimmed to 45%
     * and its chip reads a grey Locked instead of a green Unlocked.
     */
    private View levelRow(Context c, JSONObject l, boolean divider) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, NUi.dp(10), 0, NUi.dp(10));
        if (divider) row.setBackground(new NMe.DividerBg());
        boolean got = l.optInt("got", 0) == 1;
        ImageView ic = new ImageView(c);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        NImg.load(ic, new String[]{l.optString("icon", "")}, NUi.dp(96));
        if (!got) ic.setAlpha(0.45f);
        row.addView(ic, new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(NUi.dp(10), 0, NUi.dp(6), 0);
        col.addView(NUi.tv(c, "Lv." + l.optInt("lvl", 0), 15, INK, true));
        TextView need = NUi.tv(c, "CP EXP " + FamMy.comma(l.optLong("exp", 0)), 12, MUTE, false);
        need.setPadding(0, NUi.dp(3), 0, 0);
        col.addView(need);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        JSONArray imgs = l.optJSONArray("imgs");
        // Shows at most the first three reward pictures, each 36dp and clipped to 8dp corners. A
        // missing "imgs" array shows none.
        for (int i = 0; imgs != null && i < imgs.length() && i < 3; i++) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(NUi.rect(0xFFF4EEF2, 8));
            iv.setClipToOutline(true);
            iv.setOutlineProvider(new NAvatar.Clip(NUi.dp(8)));
            NImg.load(iv, new String[]{imgs.optString(i, "")}, NUi.dp(80));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36));
            lp.rightMargin = NUi.dp(6);
            row.addView(iv, lp);
        }
        TextView chip = NUi.tv(c, got ? "Unlocked" : "Locked", 11, got ? 0xFF16A34A : MUTE, true);
        chip.setPadding(NUi.dp(8), NUi.dp(4), NUi.dp(8), NUi.dp(4));
        // Low-alpha fills (0x20 green, 0x14 black) tint the chip behind its text rather than cover
        // it.
        chip.setBackground(NUi.rect(got ? 0x2016A34A : 0x14000000, 10));
        row.addView(chip);
        return row;
    }

    /**
     * One ring in a third-width grid cell: its picture, name, price and a single action button.
     */
    private View ringTile(Context c, JSONObject r) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setBackground(NUi.rect(0xFFFFFFFF, 14));
        t.setPadding(NUi.dp(6), NUi.dp(10), NUi.dp(6), NUi.dp(10));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        NImg.load(iv, new String[]{r.optString("img", "")}, NUi.dp(120));
        t.addView(iv, new LinearLayout.LayoutParams(NUi.dp(56), NUi.dp(56)));
        TextView n = NUi.tv(c, r.optString("name", "Ring"), 13, INK, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        n.setPadding(0, NUi.dp(6), 0, 0);
        t.addView(n);
        int days = r.optInt("days", 0);
        // The days suffix appears only for days > 0: days 30 adds " / 30d" after the FamMy.fmt
        // price, and days 0 adds nothing.
        TextView pr = NUi.tv(c, "\uD83E\uDE99 " + FamMy.fmt(r.optLong("price", 0)) + (days > 0 ? " / " + days + "d" : ""), 11, MUTE, false);
        pr.setPadding(0, NUi.dp(3), 0, NUi.dp(8));
        t.addView(pr);
        String id = r.optString("id", "");
        boolean own = r.optInt("own", 0) == 1, on = r.optInt("on", 0) == 1;
        // on is checked before own, giving Using, then Use, then Buy. The pink primary style
        // depends only on !own, so only rings not owned look primary.
        TextView b = button(c, on ? "Using" : own ? "Use" : "Buy", !own);
        // "Using" takes the ring off again (ring 0).
        b.setOnClickListener(on ? act("ring.use", "0") : own ? act("ring.use", id) : act("ring.buy", id));
        t.addView(b, new LinearLayout.LayoutParams(-1, NUi.dp(30)));
        return t;
    }
}
