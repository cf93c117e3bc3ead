/*
 * Builds the family screens as view trees inside a caller-supplied LinearLayout, all from one JSON
 * payload. render picks a page by id, and one page builder fills the root with cards made by the
 * shared helper methods further down. Each page reads the nested family object plus top-level
 * arrays such as members, requests, top_supporters, targets, bonus and log, and falls back to
 * defaults when a key is missing. Taps go back to NFamily either as numbered actions through
 * NFamily.Tap or as page switches through fmGo, which the Go, Week and MoreTap listeners call. The
 * only shared mutable state is the static supWeek flag, while the nested View classes animate by
 * re-posting invalidates while shown.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Family UI: home, Members list, Approval, Tasks, Support board and Record.
 * Page ids: 0 home, 1 members, 2 approval, 3 tasks, 4 support, 5 record.
 */
final class FamMy {

    /**
     * Page ids that render accepts; any value other than 1 to 5, including a negative one, falls
     * through to the home page.
     */
    static final int P_HOME = 0;
    static final int P_MEMBERS = 1;
    static final int P_APPROVAL = 2;
    static final int P_TASKS = 3;
    static final int P_SUPPORT = 4;
    static final int P_LOG = 5;

    /**
     * These match the LayoutParams constants MATCH_PARENT (-1) and WRAP_CONTENT (-2), so they can
     * be passed directly as widths and heights throughout this class.
     */
    static final int M = -1; // match parent
    static final int W = -2; // wrap content
    /**
     * Shared ARGB colours: GOLD for highlighted labels and gold text, SUB for secondary text, and
     * LINE, a low-alpha white, for card strokes and divider lines.
     */
    static final int GOLD = 0xffffd25c;
    static final int SUB = 0xffc9b8ff;
    static final int LINE = 0x1fffffff;

    /**
     * Static, so it outlives a single render: Week.onClick writes it before switching to the
     * support page, and support() reads it to pick the labels, the total and the supporter array.
     * Only 0 and 1 are ever written by the shown code.
     */
    static int supWeek = 0; // support board: 0 = this week, 1 = last week

    /**
     * No instances are made; every builder is static and the views are nested classes.
     */
    private FamMy() { }

    /**
     * Converts dp to pixels through NUi; every size in this class goes through it, except inside
     * NeonFrame, which works in frame-bitmap pixels.
     */
    static int dp(float dp) { return NUi.dp(dp); }

    /**
     * The background gradient is set before the family check, so the root is painted even when the
     * payload has no family object. Views are only appended here, so a caller that re-renders must
     * clear root first or the page is duplicated.
     */
    static void render(NFamily ui, Context ctx, LinearLayout root,
                       JSONObject data, int page, int topInset) {
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff4b1a9e, 0xff2a0d5e, 0xff170838, 0xff12062e, 0xff12062e}));
        JSONObject f = data.optJSONObject("family");
        // Without a family object nothing is built, not even the top bar. That includes the record
        // page, although record() itself does not use the object.
        if (f == null) return;
        if (page == P_MEMBERS) members(ui, ctx, root, data, f, topInset);
        else if (page == P_APPROVAL) approval(ui, ctx, root, data, f, topInset);
        else if (page == P_TASKS) tasks(ui, ctx, root, data, f, topInset);
        else if (page == P_SUPPORT) support(ui, ctx, root, data, f, topInset);
        else if (page == P_LOG) record(ui, ctx, root, data, topInset);
        else home(ui, ctx, root, data, f, topInset);
    }

    // ==================== HOME ====================

    static void home(NFamily ui, Context ctx, LinearLayout root, JSONObject data, JSONObject f, int topInset) {
        // my_role defaults to -1, meaning not a member. Zero is a plain member, and 1 or above
        // unlocks the manager-only parts such as the Approval tile and the notice edit link.
        int myRole = f.optInt("my_role", -1);
        boolean joined = myRole >= 0;
        boolean manager = myRole >= 1;
        String id = f.optString("id", "");
        String name = f.optString("name", "Family");

        FrameLayout head = new FrameLayout(ctx);
        // Hero geometry in pixels: the avatar frame is a heroH square starting 40dp below the
        // inset, the info card starts right under it, and 150dp more is reserved for the card, so
        // total is the fixed height of the whole header.
        int heroH = dp(310);
        int rayTop = topInset + dp(40);
        int cardTop = rayTop + heroH;                // info card below the avatar frame
        int total = cardTop + dp(150);

        // The ray centre sits at 309/736 of the frame height below rayTop. That is where NeonFrame
        // draws its ring centre (368, 309) on its 736-unit canvas, so the rays radiate from behind
        // the avatar.
        head.addView(new Rays(ctx, heroH * 309 / 736 + rayTop),
                new FrameLayout.LayoutParams(M, total));

        // top bar (back arrow below the status bar)
        head.addView(iconBtn(ctx, "\u2039", 30, new NFamily.Tap(ui, 1, "")),
                fl(dp(48), dp(48), Gravity.START | Gravity.TOP, dp(4), topInset));
        // Only members get the overflow button. Its MoreTap listener opens the record, ranking,
        // share and leave dialog.
        if (joined) {
            head.addView(iconBtn(ctx, "\u22ef", 24, new MoreTap(ui, f)),
                    fl(dp(48), dp(48), Gravity.END | Gravity.TOP, 0, topInset));
        }

        // family avatar + neon frame on the rays
        FrameLayout avHolder = new FrameLayout(ctx);
        // The avatar is half the frame size and offset by 184 and 125 out of 736, so its centre
        // lands at (184+184, 125+184) = (368, 309), the ring centre. With heroH at 310dp the
        // avatar is 155dp across.
        int avSize = heroH * 368 / 736;
        // NAvatar is given its size in dp, so the pixel size is divided back by the display
        // density and rounded to the nearest whole dp.
        NAvatar av = new NAvatar(ctx, Math.round(avSize / ctx.getResources().getDisplayMetrics().density), -1f);
        String photo = f.optString("photo", "");
        // A URL is built only when both the photo path and Api.base() are non-empty. A value
        // starting with "http" is used as is; anything else is appended to the base.
        String avUrl = (photo.length() > 0 && Api.base().length() > 0)
                ? (photo.startsWith("http") ? photo : Api.base() + photo) : "";
        // An empty URL turns into an empty array, passed together with the upper-cased first
        // letter of the name, or "F" for an empty name.
        av.set(avUrl.length() > 0 ? new String[]{avUrl} : new String[0],
                name.length() > 0 ? name.substring(0, Character.charCount(name.codePointAt(0))).toUpperCase(Locale.US) : "F", 3, -1f);
        FrameLayout.LayoutParams avp = new FrameLayout.LayoutParams(avSize, avSize, Gravity.START | Gravity.TOP);
        avp.leftMargin = heroH * 184 / 736;
        avp.topMargin = heroH * 125 / 736;
        avHolder.addView(av, avp);
        // The overlay is the same heroH square as the holder, so NeonFrame scales its bitmap to
        // the full hero width. The level is forced to at least 1 when lv is missing or zero.
        avHolder.addView(new NeonFrame(ctx, Math.max(1, f.optInt("lv", 1))),
                new FrameLayout.LayoutParams(heroH, heroH));
        // The holder is centred horizontally, and its top margin of rayTop places the frame just
        // under the top bar area.
        head.addView(avHolder, fl(heroH, heroH, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, rayTop));

        // info card below the avatar (name -> ID -> stats)
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        GoldText nm = new GoldText(ctx);
        nm.setText(name); nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        nm.setTypeface(Typeface.DEFAULT_BOLD); nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END); nm.setGravity(Gravity.CENTER);
        nm.setShadowLayer(dp(8), 0, dp(2), 0x66ff9a2e);
        card.addView(nm, new LinearLayout.LayoutParams(M, W));

        // Tapping the ID line sends action 5 to NFamily with the family id as its argument.
        TextView idLine = NUi.tv(ctx, "ID: " + id + "  \u2398", 12, SUB, false);
        idLine.setBackground(NUi.rect(0x47000000, 12));
        idLine.setPadding(dp(10), dp(4), dp(10), dp(4));
        idLine.setOnClickListener(new NFamily.Tap(ui, 5, id));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(W, W);
        il.topMargin = dp(6); card.addView(idLine, il);

        LinearLayout stats = new LinearLayout(ctx);
        stats.setBackground(card());
        // Three equal-weight stat columns separated by thin dividers. week_coins goes through fmt,
        // so 12,345 shows as "12K". The member count is shown raw as count/max, with 1350 as the
        // fallback max.
        stats.addView(stat(ctx, f.optString("rank_label", "No.99+"), "Weekly Rank", true),
                new LinearLayout.LayoutParams(0, W, 1f));
        stats.addView(vline(ctx));
        stats.addView(stat(ctx, f.optInt("member_count", 0) + "/" + f.optInt("max_members", 1350),
                "Members", false), new LinearLayout.LayoutParams(0, W, 1f));
        stats.addView(vline(ctx));
        stats.addView(stat(ctx, fmt(f.optLong("week_coins", 0)), "This Week", true),
                new LinearLayout.LayoutParams(0, W, 1f));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(M, W);
        slp.topMargin = dp(16); slp.leftMargin = slp.rightMargin = dp(14);
        card.addView(stats, slp);
        // The card is positioned by margin inside the head frame, 4dp below cardTop, rather than
        // stacked. That is why head needs the fixed height total computed above.
        head.addView(card, fl(M, W, Gravity.TOP, 0, cardTop + dp(4)));

        root.addView(head, new LinearLayout.LayoutParams(M, total));

        // Non-members get only a Join button, which sends action 15 with the family id, in place
        // of the tiles and the sign-in card. The notice, member and supporter previews below are
        // shown to everyone.
        if (!joined) {
            TextView join = button(ctx, "Join Family", true);
            join.setOnClickListener(new NFamily.Tap(ui, 15, id));
            root.addView(join, margins(14, 10, 14, 0, dp(50)));
        } else {
            LinearLayout tiles = new LinearLayout(ctx);
            // Managers see Approval badged with pending_count, and others see Record in the same
            // slot. The Tasks badge is 1 until today's sign-in is done; a badge of 0 is not drawn.
            tiles.addView(tile(ctx, "\uD83D\uDC65", "Members", 0xff7a5cff, 0xff3a8bff, 0, new Go(ui, P_MEMBERS)), tileLp(0));
            if (manager) {
                tiles.addView(tile(ctx, "\u2705", "Approval", 0xff33d17a, 0xff0f9d78,
                        f.optInt("pending_count", 0), new Go(ui, P_APPROVAL)), tileLp(1));
            } else {
                tiles.addView(tile(ctx, "\uD83D\uDCDC", "Record", 0xff33d17a, 0xff0f9d78, 0, new Go(ui, P_LOG)), tileLp(1));
            }
            tiles.addView(tile(ctx, "\uD83C\uDF81", "Tasks", 0xffffb22c, 0xffff7a45,
                    f.optBoolean("signin_done", false) ? 0 : 1, new Go(ui, P_TASKS)), tileLp(1));
            tiles.addView(tile(ctx, "\uD83C\uDFC6", "Support", 0xffff5fa2, 0xffa046ff, 0, new Go(ui, P_SUPPORT)), tileLp(1));
            root.addView(tiles, margins(14, 4, 14, 0, W));

            // Daily Sign-in
            LinearLayout si = cardBox(ctx);
            si.addView(cardTitle(ctx, "\uD83D\uDCC5  Daily Sign-in",
                    "+" + comma(f.optLong("signin_coins", 0)) + " coins", null));
            // Once signed in, the button is dimmed and given no listener, so it cannot send action
            // 8 again from this screen.
            boolean done = f.optBoolean("signin_done", false);
            TextView siBtn = button(ctx, done ? "Signed in today \u2713" : "Sign in now", false);
            if (done) siBtn.setAlpha(0.55f); else siBtn.setOnClickListener(new NFamily.Tap(ui, 8, ""));
            si.addView(siBtn, new LinearLayout.LayoutParams(M, dp(46)));
            root.addView(si, cardLp());
        }

        // Notice
        LinearLayout no = cardBox(ctx);
        // Only managers get the Edit link, which carries the current notice text as the tap
        // argument. For others the action text is empty, so cardTitle adds nothing.
        no.addView(cardTitle(ctx, "\uD83D\uDCE3  Notice", manager ? "Edit \u270E" : "",
                manager ? new NFamily.Tap(ui, 10, f.optString("notice", "")) : null));
        String note = f.optString("notice", "");
        TextView nt = NUi.tv(ctx, note.length() > 0 ? note : "Welcome to our Family!", 14, 0xffeeeeee, false);
        nt.setLineSpacing(dp(3), 1f);
        no.addView(nt, new LinearLayout.LayoutParams(M, W));
        root.addView(no, cardLp());

        // Members preview → full list
        JSONArray members = data.optJSONArray("members");
        LinearLayout mp = cardBox(ctx);
        mp.addView(cardTitle(ctx, "\uD83D\uDC65  Members (" + f.optInt("member_count", 0) + ")", "All \u203A",
                new Go(ui, P_MEMBERS)));
        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(ctx);
        // Shows at most the first 15 entries in a horizontal strip. Null entries are skipped but
        // still count toward the 15. Each cell sends action 18 with that member's uid.
        for (int i = 0; members != null && i < Math.min(15, members.length()); i++) {
            JSONObject m = members.optJSONObject(i); if (m == null) continue;
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(FamPages.avatar(ctx, m.optString("uid", ""), 50, i),
                    new LinearLayout.LayoutParams(dp(50), dp(50)));
            TextView nam = NUi.tv(ctx, m.optString("name", ""), 11, SUB, false);
            nam.setSingleLine(true); nam.setEllipsize(TextUtils.TruncateAt.END); nam.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(dp(60), W);
            nl.topMargin = dp(5); cell.addView(nam, nl);
            cell.setOnClickListener(new NFamily.Tap(ui, 18, m.optString("uid", "")));
            row.addView(cell, new LinearLayout.LayoutParams(dp(64), W));
        }
        hsv.addView(row); mp.addView(hsv, new LinearLayout.LayoutParams(M, W));
        root.addView(mp, cardLp());

        // Top supporters preview → full board
        LinearLayout sup = cardBox(ctx);
        sup.addView(cardTitle(ctx, "\uD83C\uDFC6  Top Supporters", "More \u203A", new Go(ui, P_SUPPORT)));
        JSONArray sups = data.optJSONArray("top_supporters");
        // With no supporters an empty message is shown. Otherwise at most three rows are shown,
        // all of which get supRow's special rank glyph because their index is below 3.
        if (sups == null || sups.length() == 0) sup.addView(empty(ctx, "No gifts this week yet.\nSend gifts to push your family up!"));
        for (int i = 0; sups != null && i < Math.min(3, sups.length()); i++) sup.addView(supRow(ui, ctx, sups.optJSONObject(i), i));
        root.addView(sup, cardLp());

        // The bottom gap keeps the last card clear of the screen edge when scrolled to the end.
        root.addView(NUi.gap(ctx, dp(40)));
    }

    // ==================== MEMBERS ====================

    static void members(NFamily ui, Context ctx, LinearLayout root, JSONObject data, JSONObject f, int topInset) {
        int myRole = f.optInt("my_role", -1);
        String me = data.optString("me", "");
        // now is read from the payload in seconds when present, else taken from the device clock,
        // and each member's seen stamp is aged against it.
        long now = data.optLong("now", System.currentTimeMillis() / 1000L);
        root.addView(topBar(ui, ctx, "Family Members", topInset));

        int pending = f.optInt("pending_count", 0);
        // The join-request shortcut appears only for managers with at least one pending request.
        // Tapping anywhere on that card switches to the approval page.
        if (myRole >= 1 && pending > 0) {
            LinearLayout ap = cardBox(ctx);
            ap.setOrientation(LinearLayout.HORIZONTAL); ap.setGravity(Gravity.CENTER_VERTICAL);
            ap.addView(NUi.tv(ctx, "\u2705  Join requests", 15, Color.WHITE, true), new LinearLayout.LayoutParams(0, W, 1f));
            ap.addView(dot(ctx, pending));
            ap.setOnClickListener(new Go(ui, P_APPROVAL));
            root.addView(ap, cardLp());
        }

        JSONArray arr = data.optJSONArray("members");
        LinearLayout list = cardBox(ctx);
        // The header counts the length of the members array, not member_count, and shows it over
        // max_members.
        list.addView(cardTitle(ctx, (arr == null ? 0 : arr.length()) + " / " + f.optInt("max_members", 1350) + " members", "", null));
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i); if (m == null) continue;
            String mid = m.optString("uid", "");
            int role = m.optInt("role", 0);
            LinearLayout row = personRow(ui, ctx, m, i, i > 0);
            // This reaches into personRow's layout: child 1 of the row is the text column, and
            // child 1 of that column is the sub line holding the level pill. Changing personRow's
            // child order breaks this cast.
            LinearLayout sub = (LinearLayout) ((LinearLayout) row.getChildAt(1)).getChildAt(1);
            // The role pill is inserted at index 0, ahead of the level pill. Role 2 gets the gold
            // Leader style, any other positive role the pink Co-Leader style, and role 0 gets no
            // pill.
            if (role > 0) sub.addView(pill(ctx, role == 2 ? "\uD83D\uDC51 Leader" : "Co-Leader",
                    role == 2 ? 0xffffe58a : 0xffff5fa2, role == 2 ? 0xffffb22c : 0xffff8a5c,
                    role == 2 ? 0xff4a2300 : Color.WHITE), 0);
            long seen = m.optLong("seen", 0);
            // active() returns an empty string for a missing seen stamp, and the colour test then
            // picks SUB. Only the online label starts with the dot glyph, so only it turns green.
            String act = active(seen, now);
            TextView at = NUi.tv(ctx, act, 11, act.startsWith("\u25CF") ? 0xff5dffa0 : SUB, false);
            LinearLayout.LayoutParams atl = new LinearLayout.LayoutParams(W, W);
            atl.leftMargin = dp(6); sub.addView(at, atl);
            // The menu button never appears on the viewer's own row. A Leader (2) can act on
            // anyone below Leader, and a Co-Leader (1) only on plain members (0); for example,
            // viewer role 1 and target role 1 gives no button.
            if (!mid.equals(me) && ((myRole == 2 && role < 2) || (myRole == 1 && role == 0))) {
                TextView more = NUi.tv(ctx, "\u22ef", 18, Color.WHITE, true);
                more.setGravity(Gravity.CENTER); more.setBackground(NUi.oval(0x16ffffff));
                more.setOnClickListener(new FamPages.MemMenu(ui, mid, m.optString("name", "User"), role, myRole));
                row.addView(more, new LinearLayout.LayoutParams(dp(36), dp(36)));
            }
            list.addView(row);
        }
        root.addView(list, cardLp());
        root.addView(NUi.gap(ctx, dp(40)));
    }

    // ==================== APPROVAL ====================

    static void approval(NFamily ui, Context ctx, LinearLayout root, JSONObject data, JSONObject f, int topInset) {
        root.addView(topBar(ui, ctx, "Family Approval", topInset));
        LinearLayout note = cardBox(ctx);
        note.addView(NUi.tv(ctx, "\u23F1  Requests are removed automatically after 24 hours.", 12, SUB, false));
        root.addView(note, cardLp());
        JSONArray reqs = data.optJSONArray("requests");
        LinearLayout list = cardBox(ctx);
        // Non-managers see an explanation in place of the empty-list message. The row loop below
        // is driven only by the requests array in the payload.
        if (f.optInt("my_role", -1) < 1) list.addView(empty(ctx, "Only the Leader / Co-Leader can see join requests."));
        else if (reqs == null || reqs.length() == 0) list.addView(empty(ctx, "No join requests right now."));
        for (int i = 0; reqs != null && i < reqs.length(); i++) {
            JSONObject m = reqs.optJSONObject(i); if (m == null) continue;
            String mid = m.optString("uid", "");
            LinearLayout row = personRow(ui, ctx, m, i, i > 0);
            // Each request row gets Reject (action 20) and Agree (action 19), both carrying the
            // requester's uid. Agree reuses the gold secondary button, shrunk to 12sp.
            TextView rej = NUi.tv(ctx, "Reject", 12, Color.WHITE, true); rej.setGravity(Gravity.CENTER);
            rej.setBackground(NUi.rect(0x1affffff, 16));
            rej.setOnClickListener(new NFamily.Tap(ui, 20, mid));
            row.addView(rej, new LinearLayout.LayoutParams(dp(64), dp(32)));
            TextView ok = button(ctx, "Agree", false); ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            ok.setOnClickListener(new NFamily.Tap(ui, 19, mid));
            LinearLayout.LayoutParams okl = new LinearLayout.LayoutParams(dp(64), dp(32));
            okl.leftMargin = dp(6); row.addView(ok, okl);
            list.addView(row);
        }
        root.addView(list, cardLp());
        root.addView(NUi.gap(ctx, dp(40)));
    }

    // ==================== TASKS ====================

    static void tasks(NFamily ui, Context ctx, LinearLayout root, JSONObject data, JSONObject f, int topInset) {
        root.addView(topBar(ui, ctx, "Family Tasks", topInset));
        JSONArray lv = data.optJSONArray("levels");
        int lvl = Math.max(1, f.optInt("lv", 1));
        long exp = f.optLong("exp", 0), nextExp = f.optLong("next_exp", 0);
        // Progress is measured from the current level's start, levels[lvl-1], up to next_exp.
        // Example: lv 2, levels [0,100,500], exp 300 and next_exp 500 give (300-100)/(500-100) =
        // 0.5. A missing array or an out-of-range level starts from 0.
        long prevExp = lv != null && lvl - 1 < lv.length() ? lv.optLong(lvl - 1, 0) : 0;
        // When next_exp is not above the start, as with next_exp 0, the bar is drawn full. The
        // fraction is capped at 1 here and clamped again to 0..1 inside Bar.
        float frac = nextExp > prevExp ? Math.min(1f, (float) (exp - prevExp) / (float) (nextExp - prevExp)) : 1f;
        LinearLayout lcard = cardBox(ctx); lcard.setGravity(Gravity.CENTER_HORIZONTAL);
        lcard.addView(NUi.tv(ctx, "Family Level", 13, SUB, false));
        GoldText big = new GoldText(ctx); big.setText("Lv." + lvl);
        big.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40); big.setTypeface(Typeface.DEFAULT_BOLD);
        lcard.addView(big); lcard.addView(new Bar(ctx, frac), new LinearLayout.LayoutParams(M, dp(12)));
        // The right-hand label shows MAX whenever exp has reached or passed next_exp.
        lcard.addView(twoText(ctx, "EXP " + comma(exp), nextExp > exp ? "Next " + comma(nextExp) : "MAX"),
                new LinearLayout.LayoutParams(M, W));
        TextView e2 = NUi.tv(ctx, "Every coin of gifts sent by members = 1 Family EXP", 12, SUB, false);
        LinearLayout.LayoutParams e2l = new LinearLayout.LayoutParams(W, W); e2l.topMargin = dp(10);
        lcard.addView(e2, e2l);
        root.addView(lcard, cardLp());

        LinearLayout t = cardBox(ctx); t.addView(cardTitle(ctx, "\uD83C\uDFAF  Daily Tasks", "", null));
        TextView siAction;
        // The sign-in row ends in a green Done chip once signed in. Otherwise it shows a Go button
        // sending the same action 8 as the home sign-in button.
        if (f.optBoolean("signin_done", false)) siAction = chip(ctx, "Done", 0x265dffa0, 0xff5dffa0);
        else { siAction = button(ctx, "Go", false); siAction.setOnClickListener(new NFamily.Tap(ui, 8, "")); }
        t.addView(task(ctx, "\uD83D\uDCC5", "Daily sign-in",
                "+" + comma(f.optLong("signin_coins", 0)) + " coins \u00B7 signed " + data.optInt("signed_days", 0) + " days", siAction, false));
        long myWeek = data.optLong("my_week", 0);
        t.addView(task(ctx, "\uD83C\uDF81", "Send gifts in rooms", "You sent " + comma(myWeek) + " coins this week",
                chip(ctx, fmt(myWeek), 0x14ffffff, Color.WHITE), true));
        TextView inv = button(ctx, "Share ID", false); inv.setOnClickListener(new NFamily.Tap(ui, 3, ""));
        t.addView(task(ctx, "\uD83D\uDC65", "Invite friends to the family", "More members, faster level up", inv, true));
        root.addView(t, cardLp());

        JSONArray tg = data.optJSONArray("targets");
        int wlv = f.optInt("week_lv", 0);
        // The target is the entry for the next weekly level, clamped to the last entry. With
        // week_lv 2 and five targets it reads targets[3]; at week_lv 4 or more it stays on
        // targets[4]. Without a targets array it falls back to week_next, which defaults to 1.
        long tgt = tg != null && tg.length() > 0 ? tg.optLong(Math.min(wlv + 1, tg.length() - 1), 1) : f.optLong("week_next", 1);
        long mine = f.optLong("week_coins", 0);
        LinearLayout wb = cardBox(ctx);
        wb.addView(cardTitle(ctx, "\uD83D\uDCB0  Weekly Target", "Lv." + wlv, null));
        // The divisor is at least 1, so a zero or missing target cannot divide by zero, and
        // progress is capped at full.
        wb.addView(new Bar(ctx, Math.min(1f, (float) mine / Math.max(1, tgt))), new LinearLayout.LayoutParams(M, dp(12)));
        wb.addView(twoText(ctx, fmt(mine), fmt(tgt)), new LinearLayout.LayoutParams(M, W));
        root.addView(wb, cardLp());
        root.addView(NUi.gap(ctx, dp(40)));
    }

    // ==================== SUPPORT (full board) ====================

    static void support(NFamily ui, Context ctx, LinearLayout root, JSONObject data, JSONObject f, int topInset) {
        root.addView(topBar(ui, ctx, "Family Support", topInset));

        LinearLayout timer = cardBox(ctx); timer.setGravity(Gravity.CENTER_HORIZONTAL);
        timer.addView(NUi.tv(ctx, "Bonus is sent in", 12, SUB, false));
        long end = data.optLong("week_end_ts", 0);
        // A missing or non-positive end time becomes one day from now, so the countdown then
        // starts at 01 days.
        if (end <= 0) end = System.currentTimeMillis() / 1000L + 86400L;
        LinearLayout.LayoutParams cdl = new LinearLayout.LayoutParams(W, W); cdl.topMargin = dp(8);
        timer.addView(new Cd(ctx, end), cdl);
        LinearLayout tot = new LinearLayout(ctx); tot.setGravity(Gravity.CENTER_VERTICAL);
        tot.addView(NUi.tv(ctx, supWeek == 1 ? "Total last week  " : "Total this week  ", 13, Color.WHITE, false));
        // Last week's total is a top-level field, while this week's comes from the family object.
        // The label, the total and the supporter array all switch on the same supWeek value.
        long total = supWeek == 1 ? data.optLong("last_week_coins", 0) : f.optLong("week_coins", 0);
        GoldText tg = new GoldText(ctx); tg.setText("\uD83E\uDE99 " + comma(total));
        tg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); tg.setTypeface(Typeface.DEFAULT_BOLD);
        tot.addView(tg); LinearLayout.LayoutParams totl = new LinearLayout.LayoutParams(W, W);
        totl.topMargin = dp(12); timer.addView(tot, totl);
        root.addView(timer, cardLp());

        LinearLayout board = cardBox(ctx);
        LinearLayout seg = new LinearLayout(ctx);
        seg.setBackground(NUi.rect(0x4d000000, 22)); seg.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Each segment carries its own Week listener holding 0 or 1. The highlighted segment is
        // the one whose value equals supWeek.
        seg.addView(segBtn(ctx, "This Week", supWeek == 0, new Week(ui, 0)), new LinearLayout.LayoutParams(0, dp(36), 1f));
        seg.addView(segBtn(ctx, "Last Week", supWeek == 1, new Week(ui, 1)), new LinearLayout.LayoutParams(0, dp(36), 1f));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(M, W); sl.bottomMargin = dp(8);
        board.addView(seg, sl);
        // Unlike the home preview, the full board lists every entry; rows from index 3 on show the
        // plain rank number idx+1.
        JSONArray sups = data.optJSONArray(supWeek == 1 ? "last_week" : "top_supporters");
        if (sups == null || sups.length() == 0) board.addView(empty(ctx, "No supporters yet."));
        for (int i = 0; sups != null && i < sups.length(); i++) board.addView(supRow(ui, ctx, sups.optJSONObject(i), i));
        root.addView(board, cardLp());

        JSONArray targets = data.optJSONArray("targets");
        JSONArray bonus = data.optJSONArray("bonus");
        LinearLayout bn = cardBox(ctx); bn.addView(cardTitle(ctx, "\uD83C\uDF81  Bonus / Rules", "", null));
        bn.addView(tableRow(ctx, "Level", "Weekly target", "Bonus", true, false));
        int wlv = f.optInt("week_lv", 0);
        // Rows start at index 1, so entry 0 of targets and bonus is never listed. The table stops
        // at the shorter of the two arrays and highlights the row equal to week_lv.
        for (int i = 1; targets != null && bonus != null && i < targets.length() && i < bonus.length(); i++) {
            bn.addView(tableRow(ctx, "Lv." + i, fmt(targets.optLong(i, 0)), fmt(bonus.optLong(i, 0)), false, wlv == i));
        }
        TextView rules = NUi.tv(ctx, "\u2022 Gifts sent by family members count for the family.\n"
                + "\u2022 The week runs Monday 00:00 to Sunday 23:59 (India time).\n"
                + "\u2022 Rewards are given automatically when the week ends.", 12, SUB, false);
        rules.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(M, W); rl.topMargin = dp(10);
        bn.addView(rules, rl); root.addView(bn, cardLp());
        root.addView(NUi.gap(ctx, dp(40)));
    }

    // ==================== FAMILY RECORD ====================

    static void record(NFamily ui, Context ctx, LinearLayout root, JSONObject data, int topInset) {
        root.addView(topBar(ui, ctx, "Family Record", topInset));
        JSONArray log = data.optJSONArray("log");
        LinearLayout card = cardBox(ctx);
        if (log == null || log.length() == 0) card.addView(empty(ctx, "Nothing yet."));
        // Formats in the device's default time zone with US-locale month names. One formatter is
        // reused for every row.
        SimpleDateFormat df = new SimpleDateFormat("dd MMM, HH:mm", Locale.US);
        for (int i = 0; log != null && i < log.length(); i++) {
            JSONObject e = log.optJSONObject(i); if (e == null) continue;
            LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(10), 0, dp(10));
            // Every row after the first draws a divider along its top edge.
            if (i > 0) row.setBackground(new LineTop());
            row.addView(FamPages.avatar(ctx, e.optString("uid", ""), 36, i), new LinearLayout.LayoutParams(dp(36), dp(36)));
            LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(11), 0, 0, 0);
            String by = e.optString("by", "");
            // Joins name and act with a space, and appends " by " plus the actor only when by is
            // non-empty.
            col.addView(NUi.tv(ctx, e.optString("name", "") + " " + e.optString("act", "") + (by.length() > 0 ? " by " + by : ""), 13, 0xffeeeeee, false));
            // at is in seconds, so it is multiplied by 1000 for Date. A missing value formats as
            // the epoch.
            TextView at = NUi.tv(ctx, df.format(new Date(e.optLong("at", 0) * 1000L)), 11, SUB, false);
            at.setPadding(0, dp(3), 0, 0); col.addView(at);
            row.addView(col, new LinearLayout.LayoutParams(0, W, 1f));
            card.addView(row);
        }
        root.addView(card, cardLp());
        root.addView(NUi.gap(ctx, dp(40)));
    }

    // ==================== shared building blocks ====================

    static View topBar(NFamily ui, Context ctx, String title, int inset) {
        // Top padding equals the inset, so the 52dp row sits below the status bar. The title spans
        // the full width and the back button overlaps its left end; the back tap is action 1, the
        // same as the home header's back arrow.
        FrameLayout bar = new FrameLayout(ctx); bar.setPadding(0, inset, 0, 0);
        bar.addView(iconBtn(ctx, "\u2039", 30, new NFamily.Tap(ui, 1, "")),
                new FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView tv = NUi.tv(ctx, title, 17, Color.WHITE, true); tv.setGravity(Gravity.CENTER);
        bar.addView(tv, new FrameLayout.LayoutParams(M, dp(52), Gravity.CENTER));
        return bar;
    }

    /**
     * A text glyph used as a button. Font padding is turned off so the glyph centres in its box.
     */
    static TextView iconBtn(Context ctx, String icon, float sp, View.OnClickListener click) {
        TextView b = new TextView(ctx); b.setText(icon);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        b.setTextColor(Color.WHITE); b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false); b.setOnClickListener(click);
        return b;
    }

    /**
     * Frame params whose margins are taken as pixels, unlike margins(), which converts dp.
     */
    static FrameLayout.LayoutParams fl(int w, int h, int gravity, int x, int y) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, gravity);
        p.leftMargin = x; p.topMargin = y; return p;
    }

    /**
     * Width is always match_parent and the four margins are given in dp, while h is passed through
     * unchanged, so callers pass either a pixel height or W.
     */
    static LinearLayout.LayoutParams margins(int l, int t, int r, int b, int h) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(M, h);
        p.leftMargin = dp(l); p.topMargin = dp(t); p.rightMargin = dp(r); p.bottomMargin = dp(b);
        return p;
    }

    /**
     * Standard card spacing: 14dp at the sides and top, no bottom margin, and a wrapped height.
     */
    static LinearLayout.LayoutParams cardLp() { return margins(14, 14, 14, 0, W); }

    /**
     * A new drawable is made per call, so each view owns its background. The stroke is at least
     * 1px even where 1dp rounds down to 0.
     */
    static GradientDrawable card() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x1fffffff, 0x0dffffff});
        g.setCornerRadius(dp(18)); g.setStroke(Math.max(1, dp(1)), LINE); return g;
    }

    static LinearLayout cardBox(Context ctx) {
        LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(card()); l.setPadding(dp(14), dp(14), dp(14), dp(12));
        return l;
    }

    /**
     * The title takes all spare width. A clickable action is drawn in SUB and padded as a tap
     * target, while a non-clickable one, such as the weekly level or sign-in coins, is bold GOLD;
     * a null or empty action adds nothing.
     */
    static View cardTitle(Context ctx, String title, String action, View.OnClickListener click) {
        LinearLayout h = new LinearLayout(ctx); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, 0, 0, dp(10));
        h.addView(NUi.tv(ctx, title, 15, Color.WHITE, true), new LinearLayout.LayoutParams(0, W, 1f));
        if (action != null && action.length() > 0) {
            TextView a = NUi.tv(ctx, action, 12, click != null ? SUB : GOLD, click == null);
            if (click != null) { a.setOnClickListener(click); a.setPadding(dp(8), dp(4), 0, dp(4)); }
            h.addView(a);
        }
        return h;
    }

    /**
     * The value is GoldText when accent is set and plain white otherwise, and is single-line, so
     * long values are cut by the column width rather than wrapping.
     */
    static View stat(Context ctx, String value, String label, boolean accent) {
        LinearLayout c = new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER); c.setPadding(dp(2), dp(11), dp(2), dp(11));
        TextView v;
        if (accent) { GoldText g = new GoldText(ctx); v = g; g.setText(value); }
        else { v = new TextView(ctx); v.setText(value); v.setTextColor(Color.WHITE); }
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setSingleLine(true); v.setIncludeFontPadding(false); c.addView(v);
        TextView l = NUi.tv(ctx, label, 11, SUB, false); l.setPadding(0, dp(4), 0, 0); c.addView(l);
        return c;
    }

    /**
     * A divider of at least 1px width, inset 8dp at the top and bottom. It carries its own
     * LayoutParams, so stats.addView(view) without params keeps them.
     */
    static View vline(Context ctx) {
        View v = new View(ctx); v.setBackgroundColor(LINE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Math.max(1, dp(1)), M);
        p.topMargin = p.bottomMargin = dp(8); v.setLayoutParams(p); return v;
    }

    /**
     * Equal-weight tile slot; index 0 gets no left margin and all later ones 10dp.
     */
    static LinearLayout.LayoutParams tileLp(int idx) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, W, 1f);
        if (idx > 0) p.leftMargin = dp(10); return p;
    }

    /**
     * The icon sits on a c1-to-c2 diagonal gradient. The badge is layered over the card's
     * top-right corner only when badge is positive, and the listener is on the outer frame, so
     * taps on the badge count too.
     */
    static View tile(Context ctx, String icon, String label, int c1, int c2, int badge, View.OnClickListener click) {
        FrameLayout f = new FrameLayout(ctx);
        LinearLayout c = new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(dp(2), dp(12), dp(2), dp(10));
        c.setBackground(card());
        TextView ic = new TextView(ctx); ic.setText(icon);
        ic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21); ic.setGravity(Gravity.CENTER);
        GradientDrawable ng = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        ng.setCornerRadius(dp(14)); ic.setBackground(ng); ic.setElevation(dp(4));
        c.addView(ic, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView tv = NUi.tv(ctx, label, 12, Color.WHITE, true); tv.setPadding(0, dp(6), 0, 0);
        c.addView(tv); f.addView(c, new FrameLayout.LayoutParams(M, W));
        if (badge > 0) {
            FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(W, W, Gravity.TOP | Gravity.END);
            bl.topMargin = dp(5); bl.rightMargin = dp(8); f.addView(dot(ctx, badge), bl);
        }
        f.setOnClickListener(click); return f;
    }

    /**
     * Count badge: its minimum width of 18dp keeps single digits round, and larger counts widen
     * it.
     */
    static TextView dot(Context ctx, int n) {
        TextView t = NUi.tv(ctx, String.valueOf(n), 11, Color.WHITE, true);
        t.setGravity(Gravity.CENTER); t.setMinWidth(dp(18)); t.setPadding(dp(5), dp(2), dp(5), dp(2));
        t.setBackground(NUi.rect(0xffff4f9a, 9)); return t;
    }

    /**
     * A gold gradient label with dark text, raised by a 4dp elevation.
     */
    static TextView goldPill(Context ctx, String text, float sp) {
        TextView t = NUi.tv(ctx, text, sp, 0xff4a2300, true);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfffff3c4, 0xffffc93c, 0xffe39a1c});
        g.setCornerRadius(dp(20)); g.setStroke(Math.max(1, dp(1)), 0xfffff6d8);
        t.setBackground(g); t.setPadding(dp(14), dp(3), dp(14), dp(3));
        t.setElevation(dp(4)); return t;
    }

    /**
     * Sets its own LinearLayout params with a 5dp right margin, so callers can add it without
     * params and adjacent pills stay spaced.
     */
    static TextView pill(Context ctx, String text, int c1, int c2, int fg) {
        TextView t = NUi.tv(ctx, text, 10, fg, true);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{c1, c2});
        g.setCornerRadius(dp(9)); t.setBackground(g);
        t.setPadding(dp(7), dp(1), dp(7), dp(1));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(W, W);
        p.rightMargin = dp(5); t.setLayoutParams(p); return t;
    }

    /**
     * A primary button is white text on a pink-to-purple gradient; the other kind is dark text on
     * a gold gradient. The 26dp radius fully rounds the 32 to 50dp heights used here.
     */
    static TextView button(Context ctx, String text, boolean primary) {
        TextView b = NUi.tv(ctx, text, 15, primary ? Color.WHITE : 0xff3d1d00, true);
        b.setGravity(Gravity.CENTER);
        GradientDrawable g;
        if (primary) g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xffff5fa2, 0xffa046ff});
        else g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xfffff1b8, 0xffffc93c, 0xffe8981a});
        g.setCornerRadius(dp(26)); b.setBackground(g);
        b.setPadding(dp(12), 0, dp(12), 0); return b;
    }

    /**
     * A small rounded label whose background and text colours are set by the caller; used for the
     * Done state and the weekly coin total.
     */
    static TextView chip(Context ctx, String text, int bg, int fg) {
        TextView t = NUi.tv(ctx, text, 12, fg, true); t.setGravity(Gravity.CENTER);
        t.setBackground(NUi.rect(bg, 16)); t.setPadding(dp(12), dp(7), dp(12), dp(7)); return t;
    }

    /**
     * Only the selected segment gets a background; the other stays transparent over the segment
     * track.
     */
    static TextView segBtn(Context ctx, String text, boolean on, View.OnClickListener click) {
        TextView t = NUi.tv(ctx, text, 14, on ? 0xff3d1d00 : SUB, true); t.setGravity(Gravity.CENTER);
        if (on) {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xfffff1b8, 0xffffc93c});
            g.setCornerRadius(dp(18)); t.setBackground(g);
        }
        t.setOnClickListener(click); return t;
    }

    static final class Week implements View.OnClickListener {
        final NFamily ui; final int t;
        Week(NFamily u, int last) { ui = u; t = last; }
        /**
         * Writes the shared flag before switching, so the support page built by fmGo reads the new
         * week.
         */
        @Override public void onClick(View v) { FamMy.supWeek = t; ui.fmGo(P_SUPPORT); }
    }

    /**
     * Full-width centred message used wherever a list or board is empty.
     */
    static View empty(Context ctx, String text) {
        TextView t = NUi.tv(ctx, text, 13, SUB, false);
        t.setGravity(Gravity.CENTER); t.setPadding(0, dp(22), 0, dp(22));
        t.setLayoutParams(new LinearLayout.LayoutParams(M, W));
        return t;
    }

    /**
     * Left text takes the spare width and the right text hugs the end, for labels under progress
     * bars.
     */
    static View twoText(Context ctx, String l, String r) {
        LinearLayout h = new LinearLayout(ctx); h.setPadding(0, dp(6), 0, 0);
        h.addView(NUi.tv(ctx, l, 12, SUB, false), new LinearLayout.LayoutParams(0, W, 1f));
        h.addView(NUi.tv(ctx, r, 12, SUB, false));
        return h;
    }

    /**
     * The child order is relied on elsewhere: row = [avatar, column], column = [name, sub line],
     * and the sub line starts with the level pill. members() and supRow() index into these
     * positions. Only the avatar, not the row, sends action 18 with the uid.
     */
    static LinearLayout personRow(NFamily ui, Context ctx, JSONObject m, int idx, boolean divider) {
        String uid = m.optString("uid", "");
        LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        if (divider) row.setBackground(new LineTop());
        View av = FamPages.avatar(ctx, uid, 46, idx); av.setOnClickListener(new NFamily.Tap(ui, 18, uid));
        row.addView(av, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout c = new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(11), 0, dp(6), 0);
        TextView n = NUi.tv(ctx, m.optString("name", "User"), 15, Color.WHITE, true);
        n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(n, new LinearLayout.LayoutParams(M, W));
        LinearLayout sub = new LinearLayout(ctx); sub.setGravity(Gravity.CENTER_VERTICAL);
        sub.setPadding(0, dp(4), 0, 0);
        int clv = m.optInt("lv", 0);
        // A negative level shows as Lv.0.
        sub.addView(pill(ctx, "Lv." + Math.max(0, clv), 0xff3a8bff, 0xff7a5cff, Color.WHITE));
        c.addView(sub, new LinearLayout.LayoutParams(M, W));
        row.addView(c, new LinearLayout.LayoutParams(0, W, 1f));
        return row;
    }

    static View supRow(NFamily ui, Context ctx, JSONObject m, int idx) {
        // A null entry yields an empty View, so callers can add the result without checking.
        if (m == null) return new View(ctx);
        LinearLayout r = personRow(ui, ctx, m, idx, idx > 0);
        TextView rk;
        if (idx < 3) { rk = new TextView(ctx); rk.setText(idx == 0 ? "\uD83E\uDD47" : idx == 1 ? "\uD83E\uDD48" : "\uD83E\uDD49");
            rk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22); }
        else { rk = NUi.tv(ctx, String.valueOf(idx + 1), 16, Color.WHITE, true); }
        rk.setGravity(Gravity.CENTER);
        // The rank cell is inserted at index 0, which shifts the text column from child 1 to child
        // 2, and the cast below depends on that. Indices 0 to 2 get a glyph at 22sp; later ones
        // get the number idx+1.
        r.addView(rk, 0, new LinearLayout.LayoutParams(dp(32), W));
        ((LinearLayout) ((LinearLayout) r.getChildAt(2)).getChildAt(1))
                .addView(NUi.tv(ctx, "ID " + m.optString("uid", ""), 11, SUB, false));
        // The coin total goes through fmt, so 1500 shows as "1.5K".
        GoldText coin = new GoldText(ctx); coin.setText("\uD83E\uDE99 " + fmt(m.optLong("coins", 0)));
        coin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); coin.setTypeface(Typeface.DEFAULT_BOLD);
        r.addView(coin);
        return r;
    }

    /**
     * The action view is given a fixed 32dp height and keeps its own width.
     */
    static View task(Context ctx, String icon, String title, String sub, View action, boolean divider) {
        LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(11), 0, dp(11));
        if (divider) row.setBackground(new LineTop());
        TextView ic = new TextView(ctx); ic.setText(icon);
        ic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21); ic.setGravity(Gravity.CENTER);
        ic.setBackground(NUi.rect(0x14ffffff, 14));
        row.addView(ic, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout tt = new LinearLayout(ctx); tt.setOrientation(LinearLayout.VERTICAL);
        tt.setPadding(dp(12), 0, dp(8), 0);
        tt.addView(NUi.tv(ctx, title, 14, Color.WHITE, true));
        TextView s = NUi.tv(ctx, sub, 12, SUB, false); s.setPadding(0, dp(3), 0, 0); tt.addView(s);
        row.addView(tt, new LinearLayout.LayoutParams(0, W, 1f));
        row.addView(action, new LinearLayout.LayoutParams(W, dp(32)));
        return row;
    }

    /**
     * Column weights of 1 : 1.4 : 1 widen the target column, and the third column is always bold
     * gold. A highlighted row gets a gold-tinted rounded background instead of the divider, and
     * the header row gets neither.
     */
    static View tableRow(Context ctx, String a, String b, String c, boolean head, boolean highlight) {
        LinearLayout r = new LinearLayout(ctx); r.setPadding(0, dp(9), 0, dp(9));
        if (highlight) r.setBackground(NUi.rect(0x1fffd25c, 8));
        else if (!head) r.setBackground(new LineTop());
        int t = head ? GOLD : Color.WHITE;
        TextView ta = NUi.tv(ctx, a, 12, t, head), tb = NUi.tv(ctx, b, 12, t, head), tc = NUi.tv(ctx, c, 12, GOLD, true);
        ta.setGravity(Gravity.CENTER); tb.setGravity(Gravity.CENTER); tc.setGravity(Gravity.CENTER);
        r.addView(ta, new LinearLayout.LayoutParams(0, W, 1f));
        r.addView(tb, new LinearLayout.LayoutParams(0, W, 1.4f));
        r.addView(tc, new LinearLayout.LayoutParams(0, W, 1f));
        return r;
    }

    /**
     * Both values are in seconds, and a stamp in the future counts as 0 elapsed. Examples: 90
     * gives the online label, 600 gives "10 min ago", 7200 gives "2 h ago", and 200000 gives "2 d
     * ago".
     */
    static String active(long seen, long now) {
        if (seen <= 0) return "";
        long d = Math.max(0, now - seen);
        if (d < 180) return "\u25CF Online";
        if (d < 3600) return (d / 60) + " min ago";
        if (d < 86400) return (d / 3600) + " h ago";
        return (d / 86400) + " d ago";
    }

    /**
     * Each unit keeps one decimal below 10 of that unit and rounds to a whole number from 10 up.
     * Examples: 1,000 gives "1K", 1,500 gives "1.5K", 12,345 gives "12K", and 2,500,000 gives
     * "2.5M". Values below 1000, negatives included, print plainly.
     */
    static String fmt(long n) {
        if (n >= 1000000000L) return trim(n / 1000000000d, n >= 10000000000L) + "B";
        if (n >= 999500L) return trim(n / 1000000d, n >= 10000000L) + "M";
        if (n >= 1000L) return trim(n / 1000d, n >= 10000L) + "K";
        return String.valueOf(n);
    }

    /**
     * Formatting in the US locale guarantees a '.' separator, which the ".0" check relies on. For
     * example, 3.04 gives "3.0" and then "3".
     */
    static String trim(double v, boolean round) {
        if (round) return String.valueOf(Math.round(v));
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Groups digits with the en-IN number format. Any failure in building or using it falls back
     * to plain digits.
     */
    static String comma(long n) {
        try { return NumberFormat.getInstance(new Locale("en", "IN")).format(n); }
        catch (Throwable t) { return String.valueOf(n); }
    }

    /**
     * Switches NFamily to the stored page id through fmGo.
     */
    static final class Go implements View.OnClickListener {
        final NFamily ui; final int page;
        Go(NFamily ui, int page) { this.ui = ui; this.page = page; }
        @Override public void onClick(View v) { ui.fmGo(page); }
    }

    /**
     * Serves as both the button listener and the dialog item listener. Any exception while
     * building or showing the dialog is swallowed, so a failed show leaves the screen as it was.
     */
    static final class MoreTap implements View.OnClickListener, DialogInterface.OnClickListener {
        final NFamily ui; final JSONObject f;
        MoreTap(NFamily ui, JSONObject f) { this.ui = ui; this.f = f; }
        @Override public void onClick(View v) {
            String[] items = {"\uD83D\uDCDC  Family record", "\uD83C\uDFC6  Family ranking", "\uD83D\uDD17  Share family", "\uD83D\uDEAA  Leave family"};
            try { new AlertDialog.Builder(ui.getContext()).setItems(items, this)
                    .setNegativeButton("Cancel", null).show(); } catch (Exception ignored) { }
        }
        /**
         * which follows the order of the items array, so reordering items needs the branches
         * changed too. Item 0 opens the record page, and items 1 to 3 send actions 7, 3 and 16.
         */
        @Override public void onClick(DialogInterface d, int which) {
            if (which == 0) ui.fmGo(P_LOG);
            else if (which == 1) ui.act(7, "");
            else if (which == 2) ui.act(3, "");
            else if (which == 3) ui.act(16, "");
        }
    }

    /** Subtle top line for stacked rows. */
    static final class LineTop extends Drawable {
        private final Paint p = new Paint();
        LineTop() { p.setColor(0x14ffffff); }
        /**
         * Draws a strip at least 1px tall across the top of the bounds. setAlpha and
         * setColorFilter do nothing, so its colour is fixed.
         */
        @Override public void draw(Canvas c) { c.drawRect(getBounds().left, getBounds().top,
                getBounds().right, getBounds().top + Math.max(1, dp(1)), p); }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // ===== animated ray burst behind the hero avatar =====

    static final class Rays extends View {
        /**
         * Animation time base; every phase is computed from the uptime elapsed since construction.
         */
        private final long start = SystemClock.uptimeMillis();
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ray = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        // sparkle positions: x as a fraction of the width, y as a fraction of a 220dp band
        private final float[][] orbs = {{0.14f, 0.30f}, {0.84f, 0.22f}, {0.22f, 0.66f},
                {0.78f, 0.62f}, {0.55f, 0.08f}, {0.92f, 0.46f}, {0.07f, 0.48f}};
        /**
         * The vertical centre in pixels is supplied by home(); the horizontal centre is always
         * half the view width.
         */
        private final int cy;

        Rays(Context ctx, int cy) { super(ctx); this.cy = cy; }

        /**
         * Shaders and the wedge path depend on the width, so they are rebuilt only on size
         * changes, and onDraw just rotates the canvas. The glow reaches 140dp and the rays 260dp.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            float r = dp(260);
            glow.setShader(new RadialGradient(w / 2f, cy, dp(140),
                    new int[]{0x66c06bff, 0x29ff4fb0, 0x00ff4fb0},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            ray.setShader(new RadialGradient(w / 2f, cy, r,
                    new int[]{0x38e8c8ff, 0x1ae8c8ff, 0x00e8c8ff},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            path.reset();
            // 20 slots of 18° cover the full circle, and each wedge fills the first 7° of its
            // slot, leaving an 11° gap.
            for (int i = 0; i < 20; i++) {      // 20 wedges of 7°, every 18°
                double a1 = Math.toRadians(i * 18);
                double a2 = Math.toRadians(i * 18 + 7);
                path.moveTo(w / 2f, cy);
                path.lineTo((float) (w / 2f + Math.cos(a1) * r), (float) (cy + Math.sin(a1) * r));
                path.lineTo((float) (w / 2f + Math.cos(a2) * r), (float) (cy + Math.sin(a2) * r));
                path.close();
            }
        }

        @Override protected void onDraw(Canvas c) {
            long t = SystemClock.uptimeMillis() - start;
            int w = getWidth();
            // slow rotating light rays
            c.save();
            // One full turn every 40 s; at t = 10,000 ms the rotation is 90°.
            float rot = (t % 40000L) * 360f / 40000f;
            c.rotate(rot, w / 2f, cy);
            c.drawPath(path, ray);
            c.restore();
            c.drawCircle(w / 2f, cy, dp(140), glow);
            // pulsing sparkles
            for (int i = 0; i < orbs.length; i++) {
                // Each sparkle pulses from 0 to 1 on a 2.6 s period, offset by 0.37 of a cycle per
                // index so they peak at different times. ph scales both alpha and radius.
                float ph = 0.5f + 0.5f * (float) Math.sin(
                        (t / 2600.0 + i * 0.37) * Math.PI * 2);
                float cx = orbs[i][0] * w;
                // Sparkles fill a 220dp band that starts 90dp above the ray centre.
                float py = cy - dp(90) + orbs[i][1] * dp(220);
                star.setColor(Color.argb((int) (90 * ph), 255, 220, 140));
                c.drawCircle(cx, py, dp(7) * ph, star);
                star.setColor(Color.argb((int) (255 * ph), 255, 255, 255));
                c.drawCircle(cx, py, dp(2.5f) * ph, star);
            }
            // keep animating only while shown
            if (isShown()) postInvalidateDelayed(40);
        }
    }

    // ===== avatar frame: ring, frame bitmap, wings, moving dots, sparkles, level pill =====

    static final class NeonFrame extends View {
        // sparkle emitters (x,y on the 736px frame canvas)
        private static final float[][] HEARTS = {
                {75, 80}, {368, 100}, {660, 82}, {70, 655}, {663, 657},
                {55, 310}, {55, 515}, {683, 310}, {683, 515}, {368, 600},
                {250, 70}, {486, 70}};

        Paint glowL;
        Paint glowR;
        private final int level;
        /**
         * The bitmaps are loaded once here. The frame may be null, in which case onDraw draws
         * nothing; each wing is drawn only when present.
         */
        private final Bitmap frameBmp, wingL, wingR;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pillStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path star4 = new Path();
        private final long start = SystemClock.uptimeMillis();

        /**
         * Shader endpoints such as 180..556 for the rim and 300..436 for the pill are in
         * frame-bitmap pixels, the space onDraw scales into the view.
         */
        NeonFrame(Context ctx, int level) {
            super(ctx); this.level = level;
            frameBmp = FamHonor.bmp(ctx, "fam_frame");
            wingL = FamHonor.bmp(ctx, "fam_wing_l");
            wingR = FamHonor.bmp(ctx, "fam_wing_r");
            // gradient ring drawn behind the frame bitmap
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(7f);
            rim.setShader(new LinearGradient(180, 0, 556, 0,
                    new int[]{0xff3fa9ff, 0xffb46bff, 0xffff4fb0}, null, Shader.TileMode.CLAMP));

            // "Lv." pill
            pill.setShader(new LinearGradient(300, 0, 436, 0,
                    new int[]{0xf01a3baa, 0xf0581c8c, 0xf0b0186e}, null, Shader.TileMode.CLAMP));
            pillStroke.setStyle(Paint.Style.STROKE); pillStroke.setStrokeWidth(4f);
            pillStroke.setShader(new LinearGradient(300, 0, 436, 0,
                    new int[]{0xff7fd0ff, 0xffffffff, 0xffff8ad0}, null, Shader.TileMode.CLAMP));
            txt.setColor(Color.WHITE); txt.setTextSize(34f);
            txt.setTypeface(Typeface.DEFAULT_BOLD); txt.setTextAlign(Paint.Align.CENTER);
            txt.setShadowLayer(10f, 0, 0, 0xffff7ad9);
        }

        /** 4-pointed star built from 8 alternating outer/inner points. */
        private void starAt(Canvas c, float cx, float cy, float r, float rot, int color) {
            // Even points sit at radius r and odd ones at 0.22r, 45° apart, giving four long
            // spikes; rot turns the whole star. One Path and one Paint are reused on every call.
            star4.reset();
            for (int i = 0; i < 8; i++) {
                double a = Math.toRadians(rot + i * 45);
                float d = (i % 2 == 0) ? r : r * 0.22f;
                float x = (float) (cx + Math.cos(a) * d);
                float y = (float) (cy + Math.sin(a) * d);
                if (i == 0) star4.moveTo(x, y); else star4.lineTo(x, y);
            }
            star4.close();
            star.setColor(color);
            c.drawPath(star4, star);
        }

        @Override protected void onDraw(Canvas c) {
            // Returns before scheduling a redraw, so without a frame bitmap the view stays blank
            // and never animates.
            if (frameBmp == null) return;
            long t = SystemClock.uptimeMillis() - start;
            // One factor maps the bitmap's width to the view width and is applied to both axes, so
            // every coordinate below is in bitmap pixels. For example, a 736-wide bitmap in a
            // 368px view gives s = 0.5.
            float s = (float) getWidth() / frameBmp.getWidth();
            c.save(); c.scale(s, s);

            // === ring, then the frame bitmap on top ===
            c.drawCircle(368f, 309f, 187f, rim);
            c.drawBitmap(frameBmp, 0, 0, p);

            // === wings swinging at the bottom ===
            float flap = (float) Math.sin(t / 1700.0 * Math.PI * 2) * 6f;
            if (wingL != null) {
                c.save(); c.rotate(flap, 330f, 600f);
                c.drawBitmap(wingL, 0, 0, p); c.restore();
            }
            if (wingR != null) {
                c.save(); c.rotate(-flap, 406f, 600f);
                c.drawBitmap(wingR, 0, 0, p); c.restore();
            }

            // === dots running around a rectangular lap ===
            for (int i = 0; i < 12; i++) {
                // Twelve dots are evenly spaced on a lap of 645 top, 595 right, 645 bottom and 595
                // left, one lap every 9 s. u = 700 gives (690, 133) on the right edge, and u =
                // 1500 gives (430, 673) on the bottom edge.
                float u = ((t / 9000f + i / 12f) % 1f) * 2480f;   // one lap = 2480 px
                float dx, dy;
                if (u < 645) { dx = 45 + u; dy = 78; }
                else if (u < 1240) { dx = 690; dy = 78 + (u - 645); }
                else if (u < 1885) { dx = 690 - (u - 645 - 595); dy = 673; }
                else { dx = 45; dy = 673 - (u - 1240 - 645); }
                // blue halo on the left half, pink on the right half
                boolean lightBlue = dx < 368;
                // The halo colour follows the x coordinate alone, so a dot changes tint as it
                // crosses x = 368 on the top and bottom edges.
                dot.setColor(lightBlue ? 0x553fa9ff : 0x55ff4fb0);
                c.drawCircle(dx, dy, 14f, dot);
                dot.setColor(Color.WHITE);
                c.drawCircle(dx, dy, 4.5f, dot);
            }

            // === pulsing rotating stars around the frame ===
            for (int i = 0; i < HEARTS.length; i++) {
                // ph runs 0 to 1 on a 1.9 s period, offset 0.29 per emitter, and stars below 0.15
                // are skipped. Each star is drawn at the listed point shifted by (+18, -16): a
                // 26-unit soft layer under a 16-unit white one, spinning at t/30 degrees.
                float ph = 0.5f + 0.5f * (float) Math.sin(
                        (t / 1900.0 + i * 0.29) * Math.PI * 2);
                if (ph < 0.15f) continue;
                float hx = HEARTS[i][0] + 18f, hy = HEARTS[i][1] - 16f;
                int glow = Color.argb((int) (110 * ph), 255, 210, 250);
                float rot = (t / 30f) % 360f;
                starAt(c, hx, hy, 26f * ph, rot, glow);                 // soft glow
                starAt(c, hx, hy, 16f * ph, rot, Color.argb((int) (255 * ph), 255, 255, 255));
            }

            // === Lv. pill + twinkling star ===
            float cx = 368f, cy = 703f, pw = 68f;
            RectF r = new RectF(cx - pw, cy - 25f, cx + pw, cy + 25f);
            c.drawRoundRect(r, 25f, 25f, pill);
            c.drawRoundRect(r, 25f, 25f, pillStroke);
            c.drawText("Lv." + level, cx, cy + 12f, txt);
            float tw = 0.5f + 0.5f * (float) Math.sin(t / 1300.0 * Math.PI * 2);
            starAt(c, cx + 62f, cy - 21f, 10f + tw * 14f, 0f, Color.argb((int) (120 + tw * 135), 255, 255, 255));

            c.restore();
            // Redraws about every 33 ms while shown; once hidden, the loop stops until something
            // invalidates the view again.
            if (isShown()) postInvalidateDelayed(33);
        }
    }

    /** Gold gradient text. */
    static final class GoldText extends TextView {
        GoldText(Context ctx) {
            super(ctx); setTextColor(GOLD); setIncludeFontPadding(false);
        }
        /**
         * The vertical gradient needs the final height, so it is rebuilt on each size change. A
         * height of at least 1 avoids a zero-length gradient before layout.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            getPaint().setShader(new LinearGradient(0, 0, 0, Math.max(1, h),
                    new int[]{0xfffff3c4, GOLD, 0xffe9a024, 0xfffff0b0},
                    new float[]{0f, 0.45f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        }
    }

    /** Progress bar with a sweeping highlight. */
    static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float frac;
        private final long start = SystemClock.uptimeMillis();
        Bar(Context ctx, float f) {
            // The fraction is clamped to 0..1 here, whatever the caller passes.
            super(ctx); frac = Math.max(0f, Math.min(1f, f));
            track.setColor(0x59000000);
        }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, track);
            // Any nonzero fraction fills at least h pixels, so the rounded end stays a full
            // half-circle: w 300, h 12 and frac 0.01 give 3, raised to 12. An empty bar returns
            // before the redraw is scheduled, so it stays static.
            float fw = Math.max(frac > 0 ? h : 0, w * frac);
            if (fw <= 0) return;
            fill.setShader(new LinearGradient(0, 0, 0, h,
                    new int[]{0xfffff3c4, 0xffffc93c, 0xffe39a1c}, null, Shader.TileMode.CLAMP));
            RectF fr = new RectF(0, 0, fw, h);
            c.drawRoundRect(fr, r, r, fill);
            // sweeping white highlight
            float pos = ((SystemClock.uptimeMillis() - start) % 2000) / 2000f * (fw + dp(60)) - dp(30);
            shine.setShader(new LinearGradient(pos - dp(30), 0, pos + dp(30), 0,
                    new int[]{0x00ffffff, 0x99ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
            c.save(); c.clipRect(fr);
            c.drawRoundRect(fr, r, r, shine);
            c.restore();
            if (isShown()) postInvalidateDelayed(40);
        }
    }

    /** Countdown to a unix time in seconds that updates itself every second (used on support board). */
    static final class Cd extends LinearLayout implements Runnable {
        private final TextView[] seg = new TextView[4];
        private final long end;
        /**
         * Builds the four boxes, then calls run once so the digits are correct at once. The view
         * is not yet attached at that point, so run does not schedule itself.
         */
        Cd(Context ctx, long end) {
            super(ctx); this.end = end;
            String[] lab = {"Days", "Hours", "Mins", "Secs"};
            for (int i = 0; i < 4; i++) {
                LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0x59000000); bg.setCornerRadius(dp(12));
                bg.setStroke(Math.max(1, dp(1)), 0x59ffd25c);
                box.setBackground(bg);
                box.setPadding(dp(4), dp(7), dp(4), dp(7));
                GoldText num = new GoldText(ctx); num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                num.setTypeface(Typeface.DEFAULT_BOLD); num.setText("00");
                seg[i] = num; box.addView(num);
                TextView cap = NUi.tv(ctx, lab[i], 10, SUB, false);
                cap.setPadding(0, dp(3), 0, 0); box.addView(cap);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(54), W);
                if (i > 0) lp.leftMargin = dp(6);
                addView(box, lp);
            }
            run();
        }
        /**
         * Example: 90,061 s left gives 1 d, 1 h, 1 min and 1 s, shown as 01 01 01 01. Values below
         * 10 get a leading zero. Once the end passes, left clamps to 0 and every box shows 00
         * while it keeps ticking.
         */
        @Override public void run() {
            long left = Math.max(0, end - System.currentTimeMillis() / 1000L);
            long d = left / 86400, h = (left % 86400) / 3600, m = (left % 3600) / 60, s = left % 60;
            long[] v = {d, h, m, s};
            for (int i = 0; i < 4; i++) seg[i].setText(v[i] < 10 ? "0" + v[i] : String.valueOf(v[i]));
            // Removing first leaves at most one pending callback, even when run is entered from
            // both post and postDelayed.
            removeCallbacks(this);
            if (isAttachedToWindow()) postDelayed(this, 1000);
        }
        /**
         * Attaching restarts the one-second loop, and detaching removes it, so a detached
         * countdown holds no pending callbacks.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(this); post(this); }
        @Override protected void onDetachedFromWindow() { removeCallbacks(this); super.onDetachedFromWindow(); }
    }

    /** Gold ring with a soft glow and a rotating shine arc. */
    static final class Ring extends View {
        private final long start = SystemClock.uptimeMillis();
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gold = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ring(Context ctx) {
            super(ctx);
            gold.setStyle(Paint.Style.STROKE);
            edge.setStyle(Paint.Style.STROKE);
            dark.setStyle(Paint.Style.STROKE);
            shine.setStyle(Paint.Style.STROKE);
            shine.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * The glow is a radial band: transparent up to 70% of half the width, strongest at 82%,
         * and faded by the edge. The sweep gradient starts and ends on the same colour, so the
         * ring is continuous where the sweep wraps around.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            float cx = w / 2f, cy = h / 2f;
            glow.setShader(new RadialGradient(cx, cy, cx,
                    new int[]{0x00ffbe46, 0x00ffbe46, 0xb3ffbe46, 0x00ffbe46},
                    new float[]{0f, 0.7f, 0.82f, 1f}, Shader.TileMode.CLAMP));
            gold.setShader(new SweepGradient(cx, cy,
                    new int[]{0xfffff6d0, 0xffffcf4a, 0xffb8741a, 0xffffe9a3, 0xffe9a024,
                            0xfffff6d0, 0xff9a5a0c, GOLD, 0xfffff6d0}, null));
            gold.setStrokeWidth(dp(7));
            edge.setColor(0x8cffecaa);
            edge.setStrokeWidth(Math.max(1, dp(1.5f)));
            dark.setColor(0x8c502000);
            dark.setStrokeWidth(dp(2));
            shine.setStrokeWidth(dp(4));
        }

        /**
         * Radii are fixed in dp, not scaled to the view: the gold ring is at 62.5dp, the outer
         * edge at 70dp and the dark inner edge at 60dp. The glow alone follows the view width.
         */
        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float inner = dp(59);
            float r = dp(3.5f) + inner;
            c.drawCircle(cx, cy, getWidth() / 2f, glow);
            c.drawCircle(cx, cy, r, gold);
            c.drawCircle(cx, cy, dp(3.5f) + r + dp(4), edge);
            c.drawCircle(cx, cy, inner + dp(1), dark);
            // The shine turns once every 3.5 s. Six 6° arcs trail behind the head, with alpha
            // stepping 200, 168 and so on down to 40.
            float rot = (SystemClock.uptimeMillis() - start) % 3500L * 360f / 3500f;
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            // fading tail of short arcs behind the shine head
            for (int i = 0; i < 6; i++) {
                shine.setColor(Color.argb(200 - i * 32, 255, 255, 255));
                c.drawArc(oval, rot - i * 6, 6f, false, shine);
            }
            if (isShown()) postInvalidateDelayed(40);
        }
    }
}
