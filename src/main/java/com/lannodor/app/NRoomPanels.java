/*
 * Draws the room sheets that NRoomSheets hands on: the contribution ranking ("contrib", from
 * ContribCtl), the seat invite picker ("inv", InviteCtl), the member list ("people",
 * RoomOpen.peopleModel filled by PeopleData), the room profile ("rprof", RprofCtl), the person card
 * ("seat", SeatCardCtl) and Room Support ("rsup", RspCtl through doTask 65). Each draw replaces the
 * content of NRoomSheets' box with a sheet built from the JSON, keeping the list's scroll position
 * when the same kind is redrawn. Taps go out as the controllers' own keys through NRoomTop.Tap
 * (ct:*, iv:*, pp:*, rp:*, st:*); loading more members and adding or removing Room Support
 * partners call PeopleData and RoomSupportData directly, since no key routes them. The panel is
 * also PeopleData's listener, so the invite picker and member list redraw when the audience lands. For Room
 * Support the panel is the RoomSupportData.Ui: it opens the data scope for the sheet's room, asks
 * for the ranking period and weekly report it shows, and redraws as replies arrive.
 */
package com.lannodor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws the contrib, inv, people, rprof, seat and rsup room sheets into NRoomSheets' box. */
final class NRoomPanels implements RoomSupportData.Ui {
    /**
     * Equal to LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2), kept short here for the many
     * layout params built below.
     */
    static final int MATCH = -1, WRAP = -2;

    /**
     * Used to build every view; the same context also measures the screen height for scroller
     * caps.
     */
    private final Context ctx;
    /**
     * Passed into every NRoomTop.Tap so keys reach the activity, and used for Room Support toasts.
     */
    private final MainActivity act;
    /**
     * NRoomSheets' container; every draw and every Room Support redraw empties it and adds one new
     * sheet.
     */
    private final FrameLayout box;
    /**
     * Bound to the main looper so Room Support replies, whichever thread reports them, redraw on
     * the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /** The kind drawn last and its list, so a redraw of the same kind keeps the scroll offset. */
    private String kind = "";
    /**
     * Set only by scroller(), so it stays null for a drawn sheet without a scrolling part, and
     * then no scroll offset is kept.
     */
    private ScrollView list = null;

    /** Room Support: the sheet's model, the room whose data scope is open, and what was asked. */
    private JSONObject rsModel = null;
    /**
     * An empty value means no Room Support scope is open; openSupport compares a model's rid
     * against it to decide whether to reopen.
     */
    private String rsRid = "";
    /**
     * Holds the last load sent, as "rk:<period>" or "rp:<week>", e.g. "rk:daily"; ask() sends a
     * new load only when the wanted key differs.
     */
    private String rsAsked = "";
    /** Which weekly report the support tab shows: "this" or "last". */
    private String repWeek = "this";

    /**
     * Registers a new Moved as PeopleData's listener; Moved is static and holds no reference to
     * this panel, reaching the picker and the list through InviteCtl and RoomOpen instead.
     */
    NRoomPanels(Context c, MainActivity a, FrameLayout box) {
        ctx = c;
        act = a;
        this.box = box;
        // Runs before any sheet is built, since every builder below sizes and styles its views
        // through NUi.
        NUi.init(c);
        PeopleData.setListener(new Moved());
    }

    /**
     * True for exactly the six kinds draw() dispatches on; any other kind passed to draw() would
     * only empty the box.
     */
    static boolean handles(String kind) {
        return "contrib".equals(kind) || "inv".equals(kind) || "people".equals(kind)
                || "rprof".equals(kind) || "seat".equals(kind) || "rsup".equals(kind);
    }

    void draw(String k, JSONObject j) {
        // The offset is kept only when the same kind is redrawn: a member list scrolled to 300px
        // and redrawn after more rows land comes back at 300, while a switch from "people" to
        // "seat" starts at the top.
        int keepY = k.equals(kind) && list != null ? list.getScrollY() : 0;
        // Every kind other than rsup leaves the Room Support scope; an rsup draw keeps it open so
        // openSupport can reuse it while the room is unchanged.
        if (!"rsup".equals(k)) closeSupport();
        kind = k;
        // Cleared before building, so a sheet that has no scroller never restores into the
        // previous ScrollView, which is about to be removed.
        list = null;
        // The box only ever holds one sheet; the old one goes before the new one is added by
        // sheet().
        box.removeAllViews();
        // A malformed field throws out of the builder; the failure is logged under "panels.<kind>"
        // and whatever views were added before it stay in the box.
        try {
            if (k.equals("contrib")) drawContrib(j);
            else if (k.equals("inv")) drawInv(j);
            else if (k.equals("people")) drawPeople(j);
            else if (k.equals("rprof")) drawRprof(j);
            else if (k.equals("seat")) drawSeat(j);
            else if (k.equals("rsup")) openSupport(j);
        } catch (Exception e) {
            CrashLog.soft("panels." + k, e);
        }
        // Posted to the new list so it runs after this call returns and the new views are in
        // place; an offset of 0 needs no restore.
        if (list != null && keepY > 0) list.post(new NRoomSheets.Restore(list, keepY));
    }

    /** The sheet was hidden: forget the drawn kind and leave the Room Support scope. */
    void reset() {
        // Clearing the kind means the next draw of any kind, the same one included, starts
        // scrolled to the top.
        kind = "";
        list = null;
        // Drops the Room Support scope too, so replies that arrive after the sheet is hidden find
        // no model and draw nothing.
        closeSupport();
    }

    // ---- building blocks ----

    private TextView text(String s, float sp, int c, boolean b) { return NUi.tv(ctx, s, sp, c, b); }

    /**
     * Rows centre their children vertically so avatars, names and amounts line up whatever their
     * heights.
     */
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Plain vertical column; callers set gravity themselves where they need centring.
     */
    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * The key goes to NRoomTop.Tap unchanged, e.g. "ct:close" or "pp:row:" plus a member id; the
     * controller behind the prefix acts on it.
     */
    private void tap(View v, String key) { v.setOnClickListener(new NRoomTop.Tap(act, key)); }

    /**
     * A one-pixel, full-width divider in the given colour.
     */
    private View line(int c) {
        View v = new View(ctx);
        v.setBackgroundColor(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, 1));
        return v;
    }

    /** A bottom sheet with its top corners rounded; light or dark. */
    private LinearLayout sheet(int top, int bottom) {
        // The sheet's two colours and 20dp top radius go to NRoomSheets.topRound for its
        // background.
        LinearLayout root = vbox();
        root.setBackground(NRoomSheets.topRound(top, bottom, 20));
        // Clickable so taps on empty parts of the sheet are consumed by it rather than reaching
        // views behind it in the box.
        root.setClickable(true);
        root.setPadding(0, 0, 0, NUi.dp(10));
        // Added to the box at once with wrapping height, so the sheet is as tall as its content up
        // to the scroller's cap.
        box.addView(root, new FrameLayout.LayoutParams(MATCH, WRAP));
        return root;
    }

    /** Title centred, an optional back key on the left and a close key on the right. */
    private void title(LinearLayout root, String t, int col, String backKey, String closeKey) {
        // A FrameLayout so the title can be centred across the whole width while the keys sit over
        // its ends.
        FrameLayout bar = new FrameLayout(ctx);
        TextView tt = text(t, 18, col, true);
        tt.setGravity(Gravity.CENTER);
        tt.setSingleLine(true);
        tt.setEllipsize(TextUtils.TruncateAt.END);
        // The 48dp side padding matches the 48dp back and close keys, so a long title ellipsizes
        // before it runs under them.
        tt.setPadding(NUi.dp(48), 0, NUi.dp(48), 0);
        bar.addView(tt, new FrameLayout.LayoutParams(MATCH, NUi.dp(52), Gravity.CENTER));
        // A null back key draws none; of the sheets here only Room Support passes one.
        if (backKey != null) {
            TextView b = text("\u2039", 30, col, false);
            b.setGravity(Gravity.CENTER);
            tap(b, backKey);
            bar.addView(b, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(52), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }
        // A null close key draws none; Room Support passes null and relies on its back key.
        if (closeKey != null) {
            TextView x = text("\u2715", 18, col, false);
            x.setGravity(Gravity.CENTER);
            x.setAlpha(0.7f);
            tap(x, closeKey);
            bar.addView(x, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(52), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }
        root.addView(bar, new LinearLayout.LayoutParams(MATCH, NUi.dp(52)));
    }

    /** A scrolling list capped at the given share of the screen height; it becomes `list`. */
    private LinearLayout scroller(LinearLayout root, float frac) {
        // The cap is a share of the screen height in pixels; e.g. a 2000px screen with 0.5 gives a
        // 1000px maximum, while shorter content keeps its own height through MaxScroll.
        MaxScroll sv = new MaxScroll(ctx, (int) (ctx.getResources().getDisplayMetrics().heightPixels * frac));
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = vbox();
        sv.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        root.addView(sv, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Only the latest scroller becomes list, and that is the view draw() and redrawSupport()
        // read and restore the offset on.
        list = sv;
        return body;
    }

    /**
     * Turns a JSON array of avatar sources into the String[] that NAvatar.set takes, through
     * NRoomSheets.strs.
     */
    private static String[] strs(JSONArray a) { return NRoomSheets.strs(a); }

    /**
     * The int after the size is handed to NAvatar.set as is; callers pass a row index or a fixed
     * number.
     */
    private NAvatar avatar(JSONArray u, String e, int dp, int bg) {
        NAvatar av = new NAvatar(ctx, dp, -1f);
        av.set(strs(u), e, bg, -1f);
        return av;
    }

    /** A level badge from {t:"Lv.12"} or {t:"12"}; null when there is no level. */
    private View level(JSONObject lv, float dp) {
        // A null level object or a parsed value of 0 or below yields no view, and every caller
        // adds the badge only when it is non-null.
        int n = lv == null ? 0 : NLv.parse(lv.optString("t", ""));
        return n > 0 ? new NLv(ctx, n, dp) : null;
    }

    private TextView pill(String t, int bg, int fg) {
        TextView p = text(t, 11, fg, true);
        p.setPadding(NUi.dp(7), NUi.dp(1), NUi.dp(7), NUi.dp(1));
        p.setBackground(NUi.rect(bg, 8));
        return p;
    }

    /**
     * Wrap-sized params with a left margin; callers pass 0 for the first pill of a row so it
     * starts flush.
     */
    private static LinearLayout.LayoutParams gapL(int leftDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.leftMargin = NUi.dp(leftDp);
        return lp;
    }

    /**
     * Centred placeholder text with 36dp above and below, used for empty and loading states.
     */
    private TextView empty(String t, int col) {
        TextView e = text(t, 14, col, false);
        e.setGravity(Gravity.CENTER);
        e.setPadding(NUi.dp(20), NUi.dp(36), NUi.dp(20), NUi.dp(36));
        return e;
    }

    /**
     * The amount is shown as given after NUi.COIN_CH; callers holding numbers format them with
     * ContribCtl.fmt first.
     */
    private TextView coins(String amount, int col) {
        return text(NUi.COIN_CH + " " + amount, 14, col, true);
    }

    // ---- contrib ----

    private void drawContrib(JSONObject j) {
        // Dark sheet whose title has no back key and closes with "ct:close".
        LinearLayout root = sheet(0xFF2A1F3D, 0xFF0D0A16);
        title(root, "Contribution", 0xFFFFFFFF, null, "ct:close");
        LinearLayout tabs = hbox();
        tabs.setGravity(Gravity.CENTER);
        JSONArray ta = j.optJSONArray("tabs");
        // Each tab is {l: label, k: key, on}; a missing "tabs" array draws no tabs, and each tab
        // taps "ct:" plus its key.
        for (int i = 0; ta != null && i < ta.length(); i++) {
            JSONObject t = ta.optJSONObject(i);
            if (t == null) continue;
            boolean on = t.optInt("on", 0) == 1;
            LinearLayout col = vbox();
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.addView(text(t.optString("l", ""), 16, on ? 0xFFFFFFFF : 0xFF9A92A8, on));
            View bar = new View(ctx);
            // Inactive tabs get a transparent bar of the same 22x3dp size, so every tab keeps the
            // same height and only the active one shows an amber underline.
            bar.setBackground(NUi.rect(on ? 0xFFFFB43A : 0x00000000, 2));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(NUi.dp(22), NUi.dp(3));
            bp.topMargin = NUi.dp(4);
            col.addView(bar, bp);
            tap(col, "ct:" + t.optString("k", ""));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP, WRAP);
            cp.leftMargin = cp.rightMargin = NUi.dp(16);
            tabs.addView(col, cp);
        }
        root.addView(tabs, new LinearLayout.LayoutParams(MATCH, WRAP));
        LinearLayout info = hbox();
        info.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(16), NUi.dp(6));
        TextView per = text(j.optString("per", ""), 11.5f, 0xFF9A92A8, false);
        // The period text takes all leftover width with weight 1, pushing the total to the right
        // edge.
        info.addView(per, new LinearLayout.LayoutParams(0, WRAP, 1f));
        info.addView(coins(j.optString("tot", "0"), 0xFFFFC94A));
        root.addView(info, new LinearLayout.LayoutParams(MATCH, WRAP));

        // The ranking list is capped at half the screen height.
        LinearLayout body = scroller(root, 0.5f);
        String em = j.optString("empty", "");
        // The empty message is added whenever it is non-empty, and any top entry or rows are still
        // drawn below it.
        if (em.length() > 0) body.addView(empty(em, 0xFF9A92A8));
        JSONObject top = j.optJSONObject("top");
        // The top contributor gets a hero block: crown, a 70dp gold disc behind a 64dp avatar
        // leaving a 3dp gold edge, name with level and coins.
        if (top != null) {
            LinearLayout hero = vbox();
            hero.setGravity(Gravity.CENTER_HORIZONTAL);
            hero.setPadding(0, NUi.dp(8), 0, NUi.dp(12));
            hero.addView(text("\uD83D\uDC51", 24, 0xFFFFFFFF, false));
            FrameLayout ring = new FrameLayout(ctx);
            ring.setBackground(NUi.oval(0xFFFFC94A));
            ring.addView(avatar(top.optJSONArray("u"), top.optString("e", ""), 64, 1),
                    new FrameLayout.LayoutParams(NUi.dp(64), NUi.dp(64), Gravity.CENTER));
            hero.addView(ring, new LinearLayout.LayoutParams(NUi.dp(70), NUi.dp(70)));
            LinearLayout nl = hbox();
            nl.setGravity(Gravity.CENTER);
            nl.addView(text(top.optString("n", ""), 15, 0xFFFFFFFF, true));
            View lv = level(top.optJSONObject("lv"), 16);
            if (lv != null) nl.addView(lv, gapL(6));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(WRAP, WRAP);
            np.topMargin = NUi.dp(6);
            hero.addView(nl, np);
            hero.addView(coins(top.optString("c", "0"), 0xFFFFC94A));
            // The hero taps its "tk" key exactly as the JSON gives it, without a "ct:" prefix.
            tap(hero, top.optString("tk", ""));
            body.addView(hero, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        JSONArray rows = j.optJSONArray("rows");
        // A missing "rows" array draws no rows; null entries are skipped.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            View row = rankRow(r.optString("rk", ""), r.optJSONArray("u"), r.optString("e", ""),
                    r.optString("n", ""), r.optJSONObject("lv"), r.optString("c", ""), 0xFFFFFFFF, 0xFFFFC94A);
            tap(row, r.optString("tk", ""));
            body.addView(row);
        }
        JSONObject me = j.optJSONObject("me");
        // The viewer's own row goes into root after the scroller, so it stays pinned below the
        // list under a faint divider instead of scrolling away.
        if (me != null) {
            root.addView(line(0x22FFFFFF));
            View mine = rankRow(me.optString("rk", ""), me.optJSONArray("u"), me.optString("e", ""),
                    me.optString("n", ""), me.optJSONObject("lv"), me.optString("c", ""), 0xFFFFFFFF, 0xFFFFC94A);
            root.addView(mine);
        }
    }

    /** Rank number, avatar, name with level, and an amount on the right. */
    private View rankRow(String rk, JSONArray u, String e, String n, JSONObject lv, String amount, int fg, int amt) {
        // The rank sits in a fixed 34dp column so rank numbers line up across rows.
        LinearLayout row = hbox();
        row.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
        TextView r = text(rk, 15, fg, true);
        r.setGravity(Gravity.CENTER);
        row.addView(r, new LinearLayout.LayoutParams(NUi.dp(34), WRAP));
        row.addView(avatar(u, e, 40, 2), new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(40)));
        LinearLayout col = hbox();
        TextView nm = text(n, 15, fg, false);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        // The name is capped at 150dp and ellipsized so the level badge stays visible beside it.
        nm.setMaxWidth(NUi.dp(150));
        col.addView(nm);
        View lvv = level(lv, 15);
        if (lvv != null) col.addView(lvv, gapL(5));
        // The name column takes the leftover width, pushing the amount to the right edge.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        cp.leftMargin = NUi.dp(10);
        row.addView(col, cp);
        // An empty amount adds no coin label, so the row ends after the name.
        if (amount.length() > 0) row.addView(coins(amount, amt));
        return row;
    }

    // ---- inv ----

    private void drawInv(JSONObject j) {
        // White sheet; the title comes from the JSON, falling back to "Invite", and the close key
        // is "iv:close".
        LinearLayout root = sheet(0xFFFFFFFF, 0xFFFFFFFF);
        title(root, j.optString("title", "Invite"), 0xFF111111, null, "iv:close");
        LinearLayout body = scroller(root, 0.55f);
        JSONArray rows = j.optJSONArray("rows");
        // With no rows the sheet shows only the "empty" text, which may itself be blank, and
        // stops.
        if (rows == null || rows.length() == 0) {
            body.addView(empty(j.optString("empty", ""), 0xFF999999));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            LinearLayout row = hbox();
            row.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
            // The row index is passed as the avatar's extra argument, so it differs row by row.
            row.addView(avatar(r.optJSONArray("u"), r.optString("e", ""), 44, i), new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));
            LinearLayout col = vbox();
            TextView nm = text(r.optString("n", "User"), 15, 0xFF222222, true);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(nm);
            String sub = r.optString("sub", "");
            if (sub.length() > 0) col.addView(text(sub, 12, 0xFF999999, false));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1f);
            cp.leftMargin = NUi.dp(12);
            row.addView(col, cp);
            // sent==1 draws a grey "Invited" label with no listener; otherwise the amber "Invite"
            // taps "iv:send:" plus the row's key.
            boolean sent = r.optInt("sent", 0) == 1;
            TextView b = text(sent ? "Invited" : "Invite", 14, sent ? 0xFF999999 : 0xFF2A1A00, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(NUi.dp(16), NUi.dp(6), NUi.dp(16), NUi.dp(6));
            b.setBackground(NUi.rect(sent ? 0xFFEEEEEE : 0xFFFFC23A, 16));
            if (!sent) tap(b, "iv:send:" + r.optString("k", ""));
            row.addView(b);
            body.addView(row);
        }
    }

    // ---- people and rprof ----

    private void drawPeople(JSONObject j) {
        LinearLayout root = sheet(0xFFFFFFFF, 0xFFFFFFFF);
        title(root, j.optString("title", "Room Member"), 0xFF111111, null, "pp:close");
        // The member list is capped at 60% of the screen height.
        LinearLayout body = scroller(root, 0.6f);
        // Rows tap "pp:row:" plus the member id; a non-empty "more" adds the load-more line.
        memberRows(body, j.optJSONArray("rows"), "pp:row:", j.optString("more", ""));
    }

    /** Member rows as PeopleData builds them; each taps its key plus the member id. */
    private void memberRows(LinearLayout body, JSONArray rows, String key, String more) {
        // A missing or empty list shows a loading line; when PeopleData's audience lands, Moved
        // triggers a redraw of the open member list.
        if (rows == null || rows.length() == 0) {
            body.addView(empty("Loading members\u2026", 0xFF999999));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null) body.addView(memberRow(r, key, i));
        }
        // The load-more line calls PeopleData.more() directly through More, since no key routes
        // it.
        if (more.length() > 0) {
            TextView m = text(more, 14, 0xFF2F6FD6, false);
            m.setGravity(Gravity.CENTER);
            m.setPadding(0, NUi.dp(14), 0, NUi.dp(14));
            m.setOnClickListener(new More());
            body.addView(m, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
    }

    private View memberRow(JSONObject r, String key, int i) {
        LinearLayout row = hbox();
        row.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
        FrameLayout ring = new FrameLayout(ctx);
        // sp==1 draws a 2dp green ring; the 50dp frame leaves room for it around the 44dp avatar.
        if (r.optInt("sp", 0) == 1) {
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            g.setStroke(NUi.dp(2), 0xFF22C55E);
            ring.setBackground(g);
        }
        ring.addView(avatar(r.optJSONArray("u"), r.optString("e", ""), 44, i),
                new FrameLayout.LayoutParams(NUi.dp(44), NUi.dp(44), Gravity.CENTER));
        row.addView(ring, new LinearLayout.LayoutParams(NUi.dp(50), NUi.dp(50)));
        LinearLayout col = vbox();
        LinearLayout nl = hbox();
        TextView nm = text(r.optString("n", "User"), 15, 0xFF222222, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        // Name capped at 160dp and ellipsized so the level badge beside it stays visible.
        nm.setMaxWidth(NUi.dp(160));
        nl.addView(nm);
        View lv = level(r.optJSONObject("lv"), 15);
        if (lv != null) nl.addView(lv, gapL(5));
        col.addView(nl);
        JSONArray ch = r.optJSONArray("ch");
        if (ch != null && ch.length() > 0) {
            LinearLayout chips = hbox();
            for (int k = 0; k < ch.length(); k++) {
                JSONObject c = ch.optJSONObject(k);
                if (c == null) continue;
                String cc = c.optString("c", "");
                // Chip colours by code: "sp" green, "me" blue, "ad" orange, anything else light
                // grey; the text is grey only when the code is empty, white otherwise.
                int bg = "sp".equals(cc) ? 0xFF22C55E : "me".equals(cc) ? 0xFF2F7BFF : "ad".equals(cc) ? 0xFFFF9A2A : 0xFFF0F1F5;
                chips.addView(pill(c.optString("t", ""), bg, cc.length() == 0 ? 0xFF666666 : 0xFFFFFFFF), gapL(k == 0 ? 0 : 5));
            }
            LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(WRAP, WRAP);
            chp.topMargin = NUi.dp(4);
            col.addView(chips, chp);
        }
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        cp.leftMargin = NUi.dp(10);
        row.addView(col, cp);
        String b = r.optString("b", "");
        // The right-hand label is drawn only when non-empty, gold for "Owner" and grey for any
        // other text.
        if (b.length() > 0) row.addView(text(b, 13, "Owner".equals(b) ? 0xFFE0A100 : 0xFF888888, true));
        // The tap key is the caller's prefix plus "mid"; the same builder serves the member list
        // ("pp:row:") and the room profile ("rp:u:").
        tap(row, key + r.optString("mid", ""));
        return row;
    }

    private void drawRprof(JSONObject j) {
        LinearLayout root = sheet(0xFFFFFFFF, 0xFFFFFFFF);
        // Room profile closes with "rp:x".
        title(root, "Room Profile", 0xFF111111, null, "rp:x");
        LinearLayout body = scroller(root, 0.7f);
        LinearLayout head = hbox();
        head.setPadding(NUi.dp(18), NUi.dp(4), NUi.dp(18), NUi.dp(12));
        NAvatar av = new NAvatar(ctx, 72, 14f);
        av.set(strs(j.optJSONArray("u")), j.optString("e", ""), 0, 14f);
        head.addView(av, new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(72)));
        LinearLayout col = vbox();
        TextView nm = text(j.optString("n", "Room"), 18, 0xFF111111, true);
        nm.setMaxLines(2);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(nm);
        String id = j.optString("id", "");
        // The raw id is shown through OfficialCtl.displayId; a missing id leaves the line out.
        if (id.length() > 0) col.addView(text("ID: " + OfficialCtl.displayId(id), 13, 0xFF888888, false));
        col.addView(text("\u2764 " + j.optString("hearts", "0") + " members", 13, 0xFFFF5A7A, false));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        cp.leftMargin = NUi.dp(14);
        head.addView(col, cp);
        // own==1 shows an amber "Settings" tapping "rp:set"; otherwise an outlined red "Report"
        // tapping "rp:report".
        boolean own = j.optInt("own", 0) == 1;
        TextView act1 = text(own ? "Settings" : "Report", 14, own ? 0xFF2A1A00 : 0xFFFF5A6A, true);
        act1.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
        act1.setBackground(own ? NUi.rect(0xFFFFC23A, 16) : NRoomSheets.shape(0x00000000, 16, 0xFFFF5A6A, 1.5f));
        tap(act1, own ? "rp:set" : "rp:report");
        head.addView(act1);
        body.addView(head, new LinearLayout.LayoutParams(MATCH, WRAP));
        body.addView(line(0xFFEEEEEE));
        JSONObject ow = j.optJSONObject("owner");
        // The owner section appears only when an "owner" object is sent.
        if (ow != null) {
            body.addView(section("Owner"));
            LinearLayout orow = hbox();
            orow.setPadding(NUi.dp(16), NUi.dp(6), NUi.dp(16), NUi.dp(8));
            orow.addView(avatar(ow.optJSONArray("u"), ow.optString("e", ""), 44, 3), new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));
            TextView on = text(ow.optString("n", ""), 15, 0xFF222222, true);
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, WRAP, 1f);
            op.leftMargin = NUi.dp(10);
            orow.addView(on, op);
            orow.addView(text("Owner", 13, 0xFFE0A100, true));
            String mid = ow.optString("mid", "");
            // The owner row is tappable only with a member id, and then uses the same "rp:u:" key
            // as the member rows.
            if (mid.length() > 0) tap(orow, "rp:u:" + mid);
            body.addView(orow, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        int cnt = j.optInt("cnt", 0);
        // A positive count is appended, e.g. cnt 12 gives "Room Member (12)"; 0 or missing gives
        // the plain heading.
        body.addView(section("Room Member" + (cnt > 0 ? " (" + cnt + ")" : "")));
        memberRows(body, j.optJSONArray("rows"), "rp:u:", j.optString("more", ""));
    }

    private TextView section(String t) {
        TextView s = text(t, 14, 0xFF888888, true);
        s.setPadding(NUi.dp(16), NUi.dp(12), NUi.dp(16), NUi.dp(2));
        return s;
    }

    // ---- seat (person card) ----

    private void drawSeat(JSONObject j) {
        LinearLayout root = sheet(0xFFFFFFFF, 0xFFFFFFFF);
        FrameLayout top = new FrameLayout(ctx);
        TextView x = text("\u2715", 18, 0xFF999999, false);
        x.setGravity(Gravity.CENTER);
        // The person card closes with "sheet:close" rather than an "st:" key.
        tap(x, "sheet:close");
        top.addView(x, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(44), Gravity.RIGHT));
        JSONObject fb = j.optJSONObject("fb");
        // A follow button appears only when "fb" is sent; both states tap "st:follow", and the
        // label and colour follow fb.on.
        if (fb != null) {
            boolean on = fb.optBoolean("on", false);
            TextView f = text(on ? "Following" : "+ Follow", 13, on ? 0xFF888888 : 0xFFFFFFFF, true);
            f.setPadding(NUi.dp(12), NUi.dp(5), NUi.dp(12), NUi.dp(5));
            f.setBackground(NUi.rect(on ? 0xFFEEEEEE : 0xFFFF7A3D, 14));
            tap(f, "st:follow");
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            fp.leftMargin = NUi.dp(14);
            top.addView(f, fp);
        }
        root.addView(top, new LinearLayout.LayoutParams(MATCH, NUi.dp(44)));

        // The card body scrolls within 75% of the screen height.
        LinearLayout body = scroller(root, 0.75f);
        LinearLayout head = vbox();
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout ph = new FrameLayout(ctx);
        ph.addView(avatar(j.optJSONArray("u"), j.optString("e", ""), 76, 0),
                new FrameLayout.LayoutParams(NUi.dp(76), NUi.dp(76), Gravity.CENTER));
        // The 80dp frame is larger than the 76dp avatar so NFrameFit has room to fit the frame
        // from "fr" around it.
        NFrameFit.attach(ph, j.optJSONArray("fr"), null, 76f);
        head.addView(ph, new LinearLayout.LayoutParams(NUi.dp(80), NUi.dp(80)));
        LinearLayout nl = hbox();
        nl.setGravity(Gravity.CENTER);
        TextView nm = text(j.optString("n", "User"), 18, 0xFF111111, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setMaxWidth(NUi.dp(220));
        nl.addView(nm);
        View lv = level(j.optJSONObject("lv"), 17);
        if (lv != null) nl.addView(lv, gapL(6));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(WRAP, WRAP);
        nlp.topMargin = NUi.dp(8);
        head.addView(nl, nlp);
        JSONObject ga = j.optJSONObject("ga");
        String idl = j.optString("id", "");
        LinearLayout meta = hbox();
        meta.setGravity(Gravity.CENTER);
        // The gender pill is added only when gender or age text is non-empty.
        if (ga != null && (ga.optString("g", "").length() > 0 || ga.optString("a", "").length() > 0))
            meta.addView(NUi.genderPill(ctx, ga.optString("g", ""), ga.optString("a", "")));
        // The flag comes from the "cc" country code through NUi.flag; an empty result adds
        // nothing.
        String flag = ga == null ? "" : NUi.flag(ga.optString("cc", ""));
        if (flag.length() > 0) meta.addView(text(flag, 15, 0xFF222222, false), gapL(6));
        if (idl.length() > 0) meta.addView(text(idl, 13, 0xFF888888, false), gapL(8));
        String fol = j.optString("fol", "");
        if (fol.length() > 0) meta.addView(text(fol, 13, 0xFF888888, false), gapL(8));
        // The meta row is attached only when something went into it, so an empty row adds no 6dp
        // gap.
        if (meta.getChildCount() > 0) {
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(WRAP, WRAP);
            mp.topMargin = NUi.dp(6);
            head.addView(meta, mp);
        }
        JSONArray bd = j.optJSONArray("bd");
        if (bd != null && bd.length() > 0) {
            LinearLayout badges = hbox();
            badges.setGravity(Gravity.CENTER);
            for (int i = 0; i < bd.length(); i++) {
                JSONObject b = bd.optJSONObject(i);
                if (b == null) continue;
                String c = b.optString("c", "");
                // Badge colours by code: empty gold with dark text, "ad" orange, "sel" green,
                // "off" blue, "voff" purple, "mu" red, any other code slate grey; every non-empty
                // code gets white text.
                int bg = c.length() == 0 ? 0xFFFFC94A : "ad".equals(c) ? 0xFFFF9A2A : "sel".equals(c) ? 0xFF18C76A
                        : "off".equals(c) ? 0xFF2F7BFF : "voff".equals(c) ? 0xFF8E5BD8 : "mu".equals(c) ? 0xFFFF5A6A : 0xFF9AA3B5;
                badges.addView(pill(b.optString("t", ""), bg, c.length() == 0 ? 0xFF3A2600 : 0xFFFFFFFF), gapL(i == 0 ? 0 : 5));
            }
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP, WRAP);
            bp.topMargin = NUi.dp(8);
            head.addView(badges, bp);
        }
        JSONArray md = j.optJSONArray("md");
        // The medal row is built only when NMedalRow.has accepts the "md" array.
        if (NMedalRow.has(md)) {
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(WRAP, WRAP);
            mp.topMargin = NUi.dp(8);
            head.addView(NMedalRow.make(ctx, md, 38, 4, 8), mp);
        }
        String bio = j.optString("bio", "");
        // A non-empty bio shows up to three centred lines, then ellipsizes.
        if (bio.length() > 0) {
            TextView bt = text(bio, 13, 0xFF666666, false);
            bt.setGravity(Gravity.CENTER);
            bt.setMaxLines(3);
            bt.setEllipsize(TextUtils.TruncateAt.END);
            bt.setPadding(NUi.dp(24), NUi.dp(8), NUi.dp(24), 0);
            head.addView(bt, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        body.addView(head, new LinearLayout.LayoutParams(MATCH, WRAP));

        // Profile, chat, mention, leave and the gift button in one row.
        LinearLayout acts = hbox();
        acts.setGravity(Gravity.CENTER);
        acts.setPadding(NUi.dp(8), NUi.dp(16), NUi.dp(8), NUi.dp(8));
        JSONArray aa = j.optJSONArray("acts");
        // Every action takes an equal share of the row with weight 1; null entries are skipped.
        for (int i = 0; aa != null && i < aa.length(); i++) {
            JSONObject a = aa.optJSONObject(i);
            if (a != null) acts.addView(action(a, 0xFFF2F3F7, 0xFF333333), new LinearLayout.LayoutParams(0, WRAP, 1f));
        }
        // gf==1 appends a gift button that shares the row equally with the other actions and taps
        // "st:gift".
        if (j.optInt("gf", 0) == 1) {
            LinearLayout g = vbox();
            g.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView gi = text("\uD83C\uDF81", 22, 0xFFFFFFFF, false);
            gi.setGravity(Gravity.CENTER);
            android.graphics.drawable.GradientDrawable gg = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFC46B, 0xFFFF7A3D});
            gg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gi.setBackground(gg);
            g.addView(gi, new LinearLayout.LayoutParams(NUi.dp(46), NUi.dp(46)));
            TextView gl = text("Gift", 12, 0xFF333333, false);
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(WRAP, WRAP);
            glp.topMargin = NUi.dp(5);
            g.addView(gl, glp);
            tap(g, "st:gift");
            acts.addView(g, new LinearLayout.LayoutParams(0, WRAP, 1f));
        }
        body.addView(acts, new LinearLayout.LayoutParams(MATCH, WRAP));

        // Moderation, for those allowed: four per row.
        JSONArray ops = j.optJSONArray("own");
        // The moderation grid is drawn only when "own" holds at least one entry, under a divider.
        if (ops != null && ops.length() > 0) {
            body.addView(line(0xFFEEEEEE));
            LinearLayout row = null;
            for (int i = 0; i < ops.length(); i++) {
                JSONObject a = ops.optJSONObject(i);
                if (a == null) continue;
                // A new row starts when there is none yet or the current one holds four; e.g. six
                // actions give one row of four and one of two.
                if (row == null || row.getChildCount() == 4) {
                    row = hbox();
                    row.setPadding(NUi.dp(8), NUi.dp(10), NUi.dp(8), 0);
                    body.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
                }
                row.addView(action(a, 0xFFFFF1EC, 0xFFB4431A), new LinearLayout.LayoutParams(0, WRAP, 1f));
            }
            while (row != null && row.getChildCount() < 4) row.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1f));
        }
    }

    /** One card action: a round glyph over its label, tapping the action's key. */
    private View action(JSONObject a, int bg, int fg) {
        LinearLayout m = vbox();
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        // An explicit glyph in "i" wins; otherwise the "ic" code is mapped through glyph().
        String g = a.optString("i", "");
        if (g.length() == 0) g = glyph(a.optString("ic", ""));
        TextView ic = text(g, 20, fg, true);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(NUi.oval(bg));
        m.addView(ic, new LinearLayout.LayoutParams(NUi.dp(46), NUi.dp(46)));
        TextView t = text(a.optString("t", ""), 12, 0xFF333333, false);
        t.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
        tp.topMargin = NUi.dp(5);
        m.addView(t, tp);
        // The action taps its "k" key as given, whether it is a profile, chat or moderation
        // action.
        tap(m, a.optString("k", ""));
        return m;
    }

    private static String glyph(String ic) {
        // A fixed code-to-glyph table; an empty or unknown code falls through to a bullet.
        if ("p".equals(ic)) return "\uD83D\uDC64";
        if ("l".equals(ic)) return "\u21E9";
        if ("lock".equals(ic)) return "\uD83D\uDD12";
        if ("unlock".equals(ic)) return "\uD83D\uDD13";
        if ("mic".equals(ic)) return "\uD83C\uDF99";
        if ("micoff".equals(ic)) return "\uD83D\uDD07";
        if ("kick".equals(ic)) return "\uD83D\uDEAA";
        if ("ban".equals(ic)) return "\uD83D\uDEAB";
        if ("seatoff".equals(ic)) return "\u23CF";
        if ("admin".equals(ic)) return "\u2B50";
        if ("block".equals(ic)) return "\u26D4";
        return "\u2022";
    }

    // ---- rsup (Room Support) ----

    /** A new model from RspCtl: open the room's data scope and ask for what the tab shows. */
    private void openSupport(JSONObject j) throws Exception {
        // The model is stored first so ask() and drawSupport() read the newest tab and period.
        rsModel = j;
        String rid = j.optString("rid", "");
        // The scope is reopened only when the room changes, which also resets what was asked and
        // returns the report to this week; the same room only asks and draws. An empty rid while
        // no scope is open matches rsRid and opens nothing.
        if (!rid.equals(rsRid)) {
            rsRid = rid;
            rsAsked = "";
            repWeek = "this";
            RoomSupportData.open(rid, this);
        }
        // Asking before drawing lets the draw show cached data or a loading line for what was just
        // requested.
        ask();
        drawSupport();
    }

    /** Loads the ranking period or weekly report on screen, once per change of either. */
    private void ask() {
        // Nothing to ask for before a model has arrived or after closeSupport cleared it.
        if (rsModel == null) return;
        boolean rank = "rank".equals(rsModel.optString("tab", ""));
        // E.g. tab "rank" with rp "weekly" wants "rk:weekly"; the support tab with repWeek "last"
        // wants "rp:last"; a missing period counts as daily.
        String want = rank ? "rk:" + rsModel.optString("rp", "daily") : "rp:" + repWeek;
        // The same key is not sent twice, but switching rank, support, rank moves rsAsked through
        // "rk:daily", "rp:this", "rk:daily", so the ranking loads again.
        if (want.equals(rsAsked)) return;
        rsAsked = want;
        if (rank) RoomSupportData.loadRank(rsModel.optString("rp", "daily"));
        else RoomSupportData.loadReport(repWeek);
    }

    private void closeSupport() {
        // A no-op when nothing is open, so draw() can call it on every non-rsup draw; repWeek is
        // left as is, and openSupport resets it for a new room.
        if (rsRid.length() == 0 && rsModel == null) return;
        RoomSupportData.close(this);
        rsModel = null;
        rsRid = "";
        rsAsked = "";
    }

    /**
     * The reply may come from any thread; posting a Redraw to the main-looper handler moves the
     * view work onto the UI thread.
     */
    @Override public void changed() { h.post(new Redraw(this)); }

    /**
     * Messages from RoomSupportData go to the activity's toast, and are dropped when no activity
     * was given.
     */
    @Override public void toast(String msg) { if (act != null) act.natToast(msg); }

    void redrawSupport() {
        // Replies after another kind was drawn or the sheet was reset find kind not "rsup" or no
        // model, and draw nothing.
        if (!"rsup".equals(kind) || rsModel == null) return;
        // The offset is read before the views are removed, like draw() does for a same-kind
        // redraw.
        int keepY = list != null ? list.getScrollY() : 0;
        box.removeAllViews();
        list = null;
        try { drawSupport(); } catch (Exception e) { CrashLog.soft("panels.rsup", e); }
        if (list != null && keepY > 0) list.post(new NRoomSheets.Restore(list, keepY));
    }

    private void drawSupport() throws Exception {
        // A copy through a string round trip, so RoomSupportData.merge works on a fresh object
        // each draw and rsModel stays as RspCtl sent it.
        JSONObject m = new JSONObject(rsModel.toString());
        RoomSupportData.merge(m);
        LinearLayout root = sheet(0xFF1B2A5E, 0xFF0B1433);
        // Room Support has a back key "rsp:back" and no close key.
        title(root, "Room Support", 0xFFFFFFFF, "rsp:back", null);
        boolean rank = "rank".equals(m.optString("tab", ""));
        LinearLayout tabs = hbox();
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(0, 0, 0, NUi.dp(8));
        String[][] tt = {{"support", "Room Support"}, {"rank", "Ranking"}};
        for (String[] t : tt) {
            // A pill is on when its name matches the tab: any tab other than "rank", a missing one
            // included, highlights "Room Support".
            boolean on = rank == "rank".equals(t[0]);
            TextView b = text(t[1], 14, on ? 0xFF1B2A5E : 0xFFCFD8FF, true);
            b.setPadding(NUi.dp(16), NUi.dp(6), NUi.dp(16), NUi.dp(6));
            b.setBackground(on ? NUi.rect(0xFFFFD36B, 16) : NUi.rect(0x22FFFFFF, 16));
            // The tap goes to RspCtl as "rsp:tab:<name>"; a new model returned from there comes
            // back through openSupport.
            tap(b, "rsp:tab:" + t[0]);
            tabs.addView(b, gapL(8));
        }
        root.addView(tabs, new LinearLayout.LayoutParams(MATCH, WRAP));
        // The body scrolls within 72% of the screen, with side padding for the grouped cards.
        LinearLayout body = scroller(root, 0.72f);
        body.setPadding(NUi.dp(14), 0, NUi.dp(14), NUi.dp(8));
        if (rank) supportRank(body, m);
        else supportHome(body, m);
    }

    /** Weekly targets as numbers: "≥0.1M" is 100000, "≥2.08M" is 2080000. */
    private static double target(String s) {
        // Everything but digits, dots and M/K is stripped, then the suffix sets the multiplier:
        // "≥0.1M" becomes "0.1M", then 0.1 × 1e6 = 100000.
        String t = s.replaceAll("[^0-9.MKmk]", "");
        double mul = 1;
        if (t.endsWith("M") || t.endsWith("m")) { mul = 1e6; t = t.substring(0, t.length() - 1); }
        else if (t.endsWith("K") || t.endsWith("k")) { mul = 1e3; t = t.substring(0, t.length() - 1); }
        // An empty or unparseable target becomes Double.MAX_VALUE, so no coin total ever reaches
        // that level.
        try { return Double.parseDouble(t) * mul; } catch (Exception e) { return Double.MAX_VALUE; }
    }

    private TextView card(String t, int col) {
        TextView c = text(t, 14, col, false);
        c.setLineSpacing(0, 1.2f);
        return c;
    }

    /**
     * A translucent rounded card added to the body with a 10dp gap above; callers fill the
     * returned column.
     */
    private LinearLayout group(LinearLayout body) {
        LinearLayout b = vbox();
        b.setBackground(NUi.rect(0x1FFFFFFF, 14));
        b.setPadding(NUi.dp(14), NUi.dp(12), NUi.dp(14), NUi.dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = NUi.dp(10);
        body.addView(b, lp);
        return b;
    }

    private void supportHome(LinearLayout body, JSONObject m) {
        JSONArray tbl = m.optJSONArray("tbl");
        JSONObject d = m.optJSONObject("d");
        // This week's figure lives at d.this; until it is there the status card shows a loading or
        // error line.
        JSONObject me = d == null ? null : d.optJSONObject("this");
        LinearLayout st = group(body);
        if (me == null) {
            // A non-zero "err" turns the loading line into a failure message.
            st.addView(card(m.optInt("err", 0) != 0 ? "Could not load this room's support - try again"
                    : "Loading this week's room coins\u2026", 0xFFCFD8FF));
        } else {
            // Coins come from "coins", falling back to "c", then 0.
            double coins = me.optDouble("coins", me.optDouble("c", 0));
            int lv = 0;
            // The level is the position of the last row whose target the coins meet; with targets
            // "≥0.1M" and "≥2.08M", 150000 coins gives Lv.1.
            for (int i = 0; tbl != null && i < tbl.length(); i++) {
                JSONArray r = tbl.optJSONArray(i);
                if (r != null && coins >= target(r.optString(0, ""))) lv = i + 1;
            }
            st.addView(text("This week's Room Coins", 13, 0xFFCFD8FF, false));
            st.addView(coins(ContribCtl.fmt(coins), 0xFFFFD36B));
            st.addView(card(lv > 0 ? "Room Level: Lv." + lv : "Room Level: not reached yet", 0xFFFFFFFF));
            // Row lv is the next level's row; past the last row it is null and no "Next" line
            // shows. With 150000 coins and "≥2.08M", the gap is 2080000 - 150000 = 1930000.
            JSONArray next = tbl == null ? null : tbl.optJSONArray(lv);
            if (next != null)
                st.addView(card("Next: Lv." + (lv + 1) + " at " + next.optString(0, "").replace("\u2265", "")
                        + " (" + ContribCtl.fmt(Math.max(0, target(next.optString(0, "")) - coins)) + " to go)", 0xFFCFD8FF));
            // Shown only when the model carries "skew", which weekLeft adds to the device clock.
            if (m.has("skew")) st.addView(card("Week ends in " + weekLeft(m.optLong("skew", 0)), 0xFFCFD8FF));
        }
        // The support tab stacks status, partners, weekly report, rewards table and rules, in that
        // order.
        partners(body, m, tbl);
        report(body);
        LinearLayout tb = group(body);
        tb.addView(text("Rewards", 15, 0xFFFFFFFF, true));
        // A header of six columns; each table row shows its level number followed by its first
        // five strings, "" where a cell is missing.
        tb.addView(tableRow(new String[]{"Lv", "Room Coins", "Total", "Owner", "Partner", "Partners"}, 0xFFFFD36B, true));
        for (int i = 0; tbl != null && i < tbl.length(); i++) {
            JSONArray r = tbl.optJSONArray(i);
            if (r == null) continue;
            String[] cells = new String[6];
            cells[0] = String.valueOf(i + 1);
            for (int k = 0; k < 5; k++) cells[k + 1] = r.optString(k, "");
            tb.addView(tableRow(cells, 0xFFFFFFFF, false));
        }
        JSONArray rules = m.optJSONArray("rules");
        if (rules != null && rules.length() > 0) {
            LinearLayout rb = group(body);
            rb.addView(text("Rules", 15, 0xFFFFFFFF, true));
            for (int i = 0; i < rules.length(); i++) {
                TextView r = text("", 13, 0xFFCFD8FF, false);
                // Each rule is numbered and parsed as compact HTML, so markup in the rule text
                // shows as formatting.
                r.setText(Html.fromHtml((i + 1) + ". " + rules.optString(i, ""), Html.FROM_HTML_MODE_COMPACT));
                r.setLineSpacing(0, 1.2f);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
                rp.topMargin = NUi.dp(6);
                rb.addView(r, rp);
            }
        }
    }

    /** Time left until Monday 00:00 UTC+5:30 by the server's clock, e.g. "2d 05:12". */
    private static String weekLeft(long skew) {
        // The skew moves the device clock onto the server's clock before the week end is computed.
        long now = System.currentTimeMillis() + skew;
        // Shifting by 19800000ms, 5h30m, makes day boundaries fall at midnight UTC+5:30.
        long ist = now + 19800000L;
        long day = Math.floorDiv(ist, 86400000L);
        // Day 0 of the epoch was a Thursday, so day + 3 mod 7 counts days since Monday: Thursday
        // gives 3, Monday 0.
        long sinceMon = Math.floorMod(day + 3, 7L);
        // Next Monday's midnight in shifted time, shifted back to real milliseconds.
        long end = (day - sinceMon + 7) * 86400000L - 19800000L;
        long left = Math.max(0, end - now) / 60000L;
        // Minutes left split into days, hours and minutes; e.g. 3132 minutes gives 2 days, 252
        // minutes over, "2d 04:12".
        return (left / 1440) + "d " + ContribCtl.two((int) (left / 60 % 24)) + ":" + ContribCtl.two((int) (left % 60));
    }

    private LinearLayout tableRow(String[] cells, int col, boolean head) {
        LinearLayout r = hbox();
        r.setPadding(0, NUi.dp(5), 0, NUi.dp(5));
        // Column weights: the level column is narrowest; cells beyond six are dropped.
        float[] w = {0.6f, 1.2f, 1.4f, 1.4f, 1.2f, 1f};
        for (int i = 0; i < cells.length && i < w.length; i++) {
            TextView t = text(cells[i], head ? 11 : 11.5f, col, head);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            r.addView(t, new LinearLayout.LayoutParams(0, WRAP, w[i]));
        }
        return r;
    }

    /** Partner list; the room's owner can add partners by ID and remove them. */
    private void partners(LinearLayout body, JSONObject m, JSONArray tbl) {
        // Only the viewer whose own room id equals the open room gets remove buttons and the add
        // field.
        boolean owner = rsRid.length() > 0 && rsRid.equals(HomeData.myRid());
        JSONObject pt = m.optJSONObject("pt");
        JSONArray pl = pt == null ? null : pt.optJSONArray("list");
        LinearLayout b = group(body);
        b.addView(text("Room Partners" + (pl != null ? " (" + pl.length() + ")" : ""), 15, 0xFFFFFFFF, true));
        if (pl == null || pl.length() == 0) b.addView(card(pt == null ? "Loading\u2026" : "No partners yet", 0xFFCFD8FF));
        for (int i = 0; pl != null && i < pl.length(); i++) {
            JSONObject p = pl.optJSONObject(i);
            if (p == null) continue;
            // The id comes from "uid", falling back to "id"; without one there is no photo URL, ID
            // line or remove button.
            String uid = p.optString("uid", p.optString("id", ""));
            LinearLayout row = hbox();
            row.setPadding(0, NUi.dp(6), 0, NUi.dp(6));
            JSONArray u = new JSONArray();
            // The photo URL is built from the id; with no id the array stays empty and the avatar
            // shows the emoji.
            if (uid.length() > 0) u.put(Api.base() + "/api/profile/photo/" + Api.enc(uid) + ".jpg?v=1");
            row.addView(avatar(u, p.optString("emoji", ""), 36, i), new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
            LinearLayout col = vbox();
            col.addView(text(p.optString("name", p.optString("n", "User")), 14, 0xFFFFFFFF, true));
            if (uid.length() > 0) col.addView(text("ID " + OfficialCtl.displayId(uid), 12, 0xFFCFD8FF, false));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1f);
            cp.leftMargin = NUi.dp(10);
            row.addView(col, cp);
            if (owner && uid.length() > 0) {
                TextView rm = text("Remove", 13, 0xFFFF8A8A, true);
                rm.setPadding(NUi.dp(10), NUi.dp(4), NUi.dp(10), NUi.dp(4));
                rm.setBackground(NRoomSheets.shape(0x00000000, 12, 0xFFFF8A8A, 1f));
                // Removal calls RoomSupportData.remove directly, since no key routes it; the list
                // changes on the next reply.
                rm.setOnClickListener(new PartnerRemove(uid));
                row.addView(rm);
            }
            b.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        // Non-owners stop here and get no add field.
        if (!owner) return;
        LinearLayout add = hbox();
        add.setPadding(0, NUi.dp(8), 0, 0);
        EditText in = new EditText(ctx);
        in.setHint("Partner's Lannodor ID");
        in.setTextSize(14);
        in.setTextColor(0xFFFFFFFF);
        in.setHintTextColor(0x88FFFFFF);
        in.setSingleLine(true);
        // Numeric input only, since partners are added by numeric ID.
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setBackground(NUi.rect(0x26FFFFFF, 16));
        in.setPadding(NUi.dp(12), NUi.dp(6), NUi.dp(12), NUi.dp(6));
        add.addView(in, new LinearLayout.LayoutParams(0, NUi.dp(38), 1f));
        // The label shows an ellipsis when RoomSupportData.busy() is true at draw time and changes
        // only on a later redraw.
        TextView go = text(RoomSupportData.busy() ? "\u2026" : "Add", 14, 0xFF1B2A5E, true);
        go.setGravity(Gravity.CENTER);
        go.setPadding(NUi.dp(16), 0, NUi.dp(16), 0);
        go.setBackground(NUi.rect(0xFFFFD36B, 16));
        // PartnerAdd reads the field at tap time and hands the text as typed to
        // RoomSupportData.add.
        go.setOnClickListener(new PartnerAdd(in));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(WRAP, NUi.dp(38));
        gp.leftMargin = NUi.dp(8);
        add.addView(go, gp);
        b.addView(add, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /** This week's or last week's contributors to the room. */
    private void report(LinearLayout body) {
        LinearLayout b = group(body);
        LinearLayout head = hbox();
        head.addView(text("Weekly report", 15, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, WRAP, 1f));
        String[][] wk = {{"this", "This week"}, {"last", "Last week"}};
        for (String[] w : wk) {
            // The pill matching repWeek is highlighted; taps go to Week, which loads and redraws.
            boolean on = w[0].equals(repWeek);
            TextView t = text(w[1], 12, on ? 0xFF1B2A5E : 0xFFCFD8FF, on);
            t.setPadding(NUi.dp(10), NUi.dp(3), NUi.dp(10), NUi.dp(3));
            t.setBackground(NUi.rect(on ? 0xFFFFD36B : 0x22FFFFFF, 12));
            t.setOnClickListener(new Week(this, w[0]));
            head.addView(t, gapL(6));
        }
        b.addView(head, new LinearLayout.LayoutParams(MATCH, WRAP));
        // reportNow returns what is held for that week; null shows "Loading…", an empty list "No
        // room coins yet".
        JSONObject rep = RoomSupportData.reportNow(repWeek);
        JSONArray l = rep == null ? null : rep.optJSONArray("list");
        if (l == null || l.length() == 0) {
            b.addView(card(rep == null ? "Loading\u2026" : "No room coins yet", 0xFFCFD8FF));
            return;
        }
        for (int i = 0; i < l.length(); i++) {
            JSONObject r = l.optJSONObject(i);
            if (r == null) continue;
            LinearLayout row = hbox();
            row.setPadding(0, NUi.dp(5), 0, NUi.dp(5));
            // The rank shown is the array position plus one; null entries are skipped but still
            // use up a number.
            row.addView(text(String.valueOf(i + 1), 13, 0xFFCFD8FF, true), new LinearLayout.LayoutParams(NUi.dp(26), WRAP));
            TextView n = text(r.optString("name", r.optString("n", "User")), 14, 0xFFFFFFFF, false);
            n.setSingleLine(true);
            n.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(n, new LinearLayout.LayoutParams(0, WRAP, 1f));
            row.addView(coins(ContribCtl.fmt(r.optDouble("coins", r.optDouble("c", 0))), 0xFFFFD36B));
            b.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
    }

    private void supportRank(LinearLayout body, JSONObject m) {
        LinearLayout per = hbox();
        per.setGravity(Gravity.CENTER);
        per.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
        // A missing period counts as daily; each pill taps "rsp:rp:<period>" for RspCtl.
        String rp = m.optString("rp", "daily");
        String[][] ps = {{"daily", "Daily"}, {"weekly", "Weekly"}, {"monthly", "Monthly"}};
        for (String[] p : ps) {
            boolean on = p[0].equals(rp);
            TextView t = text(p[1], 13, on ? 0xFF1B2A5E : 0xFFCFD8FF, on);
            t.setPadding(NUi.dp(14), NUi.dp(5), NUi.dp(14), NUi.dp(5));
            t.setBackground(NUi.rect(on ? 0xFFFFD36B : 0x22FFFFFF, 14));
            tap(t, "rsp:rp:" + p[0]);
            per.addView(t, gapL(6));
        }
        body.addView(per, new LinearLayout.LayoutParams(MATCH, WRAP));
        JSONObject rk = m.optJSONObject("rk");
        JSONArray l = rk == null ? null : rk.optJSONArray("list");
        // No ranking object yet shows a loading line; an empty list shows that no rooms are
        // ranked.
        if (l == null || l.length() == 0) {
            body.addView(empty(rk == null ? "Loading\u2026" : "No rooms ranked yet", 0xFFCFD8FF));
            return;
        }
        for (int i = 0; i < l.length(); i++) {
            JSONObject r = l.optJSONObject(i);
            if (r == null) continue;
            String room = r.optString("room", r.optString("rid", ""));
            JSONArray u = new JSONArray();
            // A photo URL is built only for room ids of the form "u-" plus 16 lowercase hex
            // digits; others fall back to the emoji, a microphone by default.
            if (room.matches("^u-[0-9a-f]{16}$")) u.put(Api.base() + "/api/rooms/photo/" + Api.enc(room) + ".jpg?v=1");
            // The rank comes from "rk", or the position plus one when it is absent.
            String rank = String.valueOf(r.optInt("rk", i + 1));
            // No level object is passed, so rankRow draws no badge for rooms.
            body.addView(rankRow(rank, u, r.optString("emoji", "\uD83C\uDFA4"),
                    r.optString("name", r.optString("n", "Room")), null,
                    ContribCtl.fmt(r.optDouble("coins", r.optDouble("c", 0))), 0xFFFFFFFF, 0xFFFFD36B));
        }
    }

    // ---- listeners ----

    /** Caps a ScrollView's height; shorter content keeps its own height. */
    static final class MaxScroll extends ScrollView {
        final int max;
        MaxScroll(Context c, int max) { super(c); this.max = max; }
        @Override protected void onMeasure(int w, int hs) {
            // The height spec becomes at-most the cap while the width spec passes through, so
            // taller content scrolls inside max pixels.
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
    }

    /**
     * The audience or a looked-up ID arrived: the invite picker and the member list redraw at
     * once instead of waiting for their next refresh.
     */
    static final class Moved implements PeopleData.Listener {
        @Override public void changed() {
            // The invite picker is told on every change, whether or not it is showing.
            InviteCtl.changed();
            // The member list is rebuilt only when RoomOpen reports it open, and that rebuild is
            // posted to JAct.H rather than run in this callback.
            if (RoomOpen.peopleOpen()) JAct.H.post(new People());
        }
    }

    static final class People implements Runnable {
        /**
         * RoomOpen.people() rebuilds the member list sheet, which reaches draw() as a "people"
         * redraw that keeps its scroll.
         */
        @Override public void run() { RoomOpen.people(); }
    }

    static final class More implements View.OnClickListener {
        /**
         * Asks PeopleData for the next page; the new rows arrive through Moved.
         */
        @Override public void onClick(View v) { PeopleData.more(); }
    }

    static final class Redraw implements Runnable {
        final NRoomPanels p; Redraw(NRoomPanels p) { this.p = p; }
        /**
         * Runs on the main thread via the handler posted in changed().
         */
        @Override public void run() { p.redrawSupport(); }
    }

    static final class Week implements View.OnClickListener {
        final NRoomPanels p; final String w;
        Week(NRoomPanels p, String w) { this.p = p; this.w = w; }
        @Override public void onClick(View v) {
            // Tapping the week already shown does nothing.
            if (w.equals(p.repWeek)) return;
            p.repWeek = w;
            // The load for the new week goes out first; the redraw then shows its cached report or
            // "Loading…" until changed() brings the reply.
            p.ask();
            p.redrawSupport();
        }
    }

    static final class PartnerAdd implements View.OnClickListener {
        final EditText in; PartnerAdd(EditText in) { this.in = in; }
        /**
         * The ID field is read only when Add is tapped.
         */
        @Override public void onClick(View v) { RoomSupportData.add(in.getText().toString()); }
    }

    static final class PartnerRemove implements View.OnClickListener {
        final String uid; PartnerRemove(String uid) { this.uid = uid; }
        /**
         * Sends the partner's id for removal straight to RoomSupportData.
         */
        @Override public void onClick(View v) { RoomSupportData.remove(uid); }
    }
}
