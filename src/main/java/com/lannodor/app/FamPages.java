/*
 * Builds the two native family pages from one JSON snapshot: a member list, and a join-request
 * list with approve and reject buttons. render() is the entry point: it adds a top bar, then one
 * row per array entry, then a colored tail gap, all to the caller's column. Member rows, request
 * rows and the top bar share the avatar, level pill and role badge helpers. Taps are sent back to
 * NFamily either through NFamily.Tap with an action code and uid, or through ui.act from the
 * member menu; the Record button reads the "log" array from the same snapshot when tapped.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家族模块中"成员 / 申请"两个原生页面的渲染。
 */
final class FamPages {
    /**
     * Any pageIdx other than PAGE_APPROVAL falls through to the member page in render.
     */
    static final int PAGE_MEMBERS = 1, PAGE_APPROVAL = 2;

    private FamPages() {}

    /**
     * Shorthands for the layout-param size constants, used throughout the row builders.
     */
    static final int W = ViewGroup.LayoutParams.WRAP_CONTENT, M = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Returns false and adds nothing when data or its "family" object is missing, so the caller
     * can tell nothing was drawn; otherwise it appends views to col and returns true.
     */
    static boolean render(NFamily ui, Context ctx, LinearLayout col, int pageIdx, JSONObject data, int topPad) {
        if (data == null || data.optJSONObject("family") == null) return false;
        col.setBackgroundColor(Color.WHITE);
        // A missing my_role gives -1, which fails every role check below, so no member menus
        // appear and the approval page shows the "Only the Leader" text.
        int myRole = data.optJSONObject("family").optInt("my_role", -1);
        // "now" is in seconds; without it the device clock, divided down to seconds, is used so
        // activeText compares like units.
        long now = data.optLong("now", System.currentTimeMillis() / 1000L);
        col.addView(topBar(ui, ctx, pageIdx == PAGE_APPROVAL ? "Family Approval" : "Family Member", data, topPad));

        if (pageIdx == PAGE_APPROVAL) {
            TextView tip = NUi.tv(ctx, "If it is not reviewed within 24 hours, it will disappear", 13, 0xFF8B6B4A, false);
            tip.setGravity(Gravity.CENTER); tip.setBackgroundColor(0xFFFDF1DC);
            tip.setPadding(NUi.dp(12), NUi.dp(9), NUi.dp(12), NUi.dp(9));
            col.addView(tip, new LinearLayout.LayoutParams(M, W));
            JSONArray reqs = data.optJSONArray("requests");
            if (reqs == null || reqs.length() == 0) {
                // The empty text depends on the viewer's role: 1 or 2 sees "No join requests",
                // anything lower sees the restriction message.
                col.addView(empty(ctx, myRole >= 1 ? "No join requests" : "Only the Leader / Co-Leader can see join requests"));
            } else {
                for (int i = 0; i < reqs.length(); i++) {
                    // Null entries are skipped, but i still advances, so the avatar index passed
                    // on can have gaps.
                    JSONObject r = reqs.optJSONObject(i); if (r == null) continue;
                    col.addView(reqRow(ui, ctx, r, i));
                }
            }
            col.addView(gap(ctx, 0xFFEFEFEF, 600));   // 尾部底色
        } else {
            JSONArray ms = data.optJSONArray("members");
            // A missing members array leaves the list empty, but the tail gap below is still
            // added.
            for (int i = 0; ms != null && i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i); if (m == null) continue;
                col.addView(memRow(ui, ctx, m, i, myRole, now));
            }
            col.addView(gap(ctx, 0xFFF7F7F7, 400));   // 尾部 gap
        }
        return true;
    }

    /** 尾部 gap，带底色 */
    static View gap(Context ctx, int color, int h) {
        // The height h is passed through NUi.dp, so callers pass 600 or 400 in the same units as
        // the other sizes here.
        View v = new View(ctx); v.setBackgroundColor(color);
        v.setLayoutParams(new LinearLayout.LayoutParams(M, NUi.dp(h)));
        return v;
    }

    /** 空状态 */
    static View empty(Context ctx, String text) {
        // Vertical padding of 60 on both sides centres the message in a tall white block.
        TextView tv = NUi.tv(ctx, text, 14, 0xFF9CA3AF, false);
        tv.setGravity(Gravity.CENTER); tv.setPadding(0, NUi.dp(60), 0, NUi.dp(60)); tv.setBackgroundColor(Color.WHITE);
        return tv;
    }

    /**
     * Returns a vertical wrapper holding the bar and a 1-unit divider beneath it, rather than the
     * bar alone.
     */
    static View topBar(NFamily ui, Context ctx, String title, JSONObject data, int topPad) {
        FrameLayout bar = new FrameLayout(ctx); bar.setBackgroundColor(Color.WHITE);
        // topPad is applied as top padding on the bar only, so the back button, title and Record
        // button keep their 56-tall row below it.
        bar.setPadding(0, topPad, 0, 0);   // 顶部留白
        FrameLayout back = new FrameLayout(ctx);
        back.addView(new NIcon(ctx, "back", 0xFF222222, 22), new FrameLayout.LayoutParams(NUi.dp(22), NUi.dp(22), Gravity.CENTER));
        // The back area sends action code 1 with an empty uid to NFamily.Tap.
        back.setOnClickListener(new NFamily.Tap(ui, 1, ""));
        bar.addView(back, new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(56), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView t = NUi.tv(ctx, title, 19, 0xFF111111, true); t.setGravity(Gravity.CENTER);
        // The title spans the full width and is centred, so it stays centred no matter how wide
        // the Record button is; the back and Record views are added over it.
        bar.addView(t, new FrameLayout.LayoutParams(M, NUi.dp(56), Gravity.CENTER));
        TextView rec = NUi.tv(ctx, "Record", 15, 0xFF444444, false); rec.setGravity(Gravity.CENTER); rec.setPadding(NUi.dp(14), 0, NUi.dp(16), 0);
        // RecordTap keeps the whole data object and builds the log text only when tapped.
        rec.setOnClickListener(new RecordTap(ctx, data));
        bar.addView(rec, new FrameLayout.LayoutParams(W, NUi.dp(56), Gravity.END | Gravity.CENTER_VERTICAL));
        // 底部分割线
        LinearLayout root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(M, W));
        View div = new View(ctx); div.setBackgroundColor(0xFFEDEDED);
        root.addView(div, new LinearLayout.LayoutParams(M, NUi.dp(1)));
        return root;
    }

    static TextView lvPill(Context ctx, int lv) {
        // Levels fall into bands of 20: 100 and above, 80–99, 60–79, 40–79's lower half 40–59,
        // 20–39, and below 20, each with its own two-color gradient; for example lv 85 takes the
        // second gradient.
        int[] grad = lv >= 100 ? new int[]{0xFFF59E0B, 0xFFA855F7} : lv >= 80 ? new int[]{0xFFEC4899, 0xFF9D174D} : lv >= 60 ? new int[]{0xFFA855F7, 0xFF6D28D9}
                : lv >= 40 ? new int[]{0xFF3B82F6, 0xFF1D4ED8} : lv >= 20 ? new int[]{0xFF22C3A6, 0xFF1D7FD8} : new int[]{0xFF34D399, 0xFF0E9F8A};
        // Negative levels are shown as Lv.0.
        TextView t = NUi.tv(ctx, "\u25c6 Lv." + Math.max(0, lv), 12.5f, 0xFFFFFFFF, true);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, grad); g.setCornerRadius(NUi.dp(11));
        t.setBackground(g); t.setPadding(NUi.dp(8), NUi.dp(2), NUi.dp(10), NUi.dp(2));
        return t;
    }

    static TextView roleBadge(Context ctx, int role) {
        // Role 0 or below returns null, and callers must check for it; role 2 is shown as Leader
        // and any other positive role as Co-Leader.
        if (role <= 0) return null;
        String txt = role == 2 ? "\ud83d\udc51 Leader" : "\ud83d\udc64 Co-Leader";
        TextView t = NUi.tv(ctx, txt, 11.5f, role == 2 ? 0xFF5B3A00 : 0xFFFFFFFF, true);
        GradientDrawable g = new GradientDrawable(); g.setColor(role == 2 ? 0xFFFFD84D : 0xFF1CC79A);
        g.setCornerRadius(NUi.dp(11)); t.setBackground(g); t.setPadding(NUi.dp(8), NUi.dp(2), NUi.dp(9), NUi.dp(2));
        return t;
    }

    /**
     * Both times are in seconds; a last value of 0 or less means never seen and shares the
     * over-30-days text.
     */
    static String activeText(long last, long now) {
        if (last <= 0) return "Not activated for more than 30 days";
        // Clamping to 0 makes a last time later than now count as online.
        long d = Math.max(0, now - last);
        if (d < 300) return "\u25cf Online";
        if (d < 3600) return "Last active time:" + (d / 60) + "minutes ago";
        if (d < 86400) return "Last active time:" + (d / 3600) + "hours ago";
        // 2592000 is 30 × 86400; for example d = 7200 gives "2hours ago", and d = 200000 gives
        // 200000 / 86400 = 2 "days ago".
        if (d < 2592000) return "Last active time:" + (d / 86400) + "days ago";
        return "Not activated for more than 30 days";
    }

    /** 头像：有 UID 且有服务地址时加载头像，否则只显示占位表情 */
    static NAvatar avatar(Context ctx, String uid, int dp, int idx) {
        // uid must not be null here; both callers get it from optString with an empty default.
        NAvatar av = new NAvatar(ctx, dp, -1f);
        // With an empty uid or an empty Api.base() the URL array is empty, so only the emoji
        // placeholder is set.
        String[] urls = (uid.length() > 0 && Api.base().length() > 0)
                ? new String[]{ Api.base() + "/api/profile/photo/" + Api.enc(uid) + ".jpg" } : new String[0];
        av.set(urls, "\ud83d\ude0a", idx, -1f); return av;
    }

    static View memRow(NFamily ui, Context ctx, JSONObject m, int idx, int myRole, long now) {
        String uid = m.optString("uid", ""); int role = m.optInt("role", 0);
        LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE); row.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(8), NUi.dp(14));

        // 头像（58dp）
        NAvatar av = avatar(ctx, uid, 58, idx); final String fuid = uid;
        // Tapping the avatar sends action code 18 with the member's uid.
        av.setOnClickListener(new NFamily.Tap(ui, 18, fuid));
        row.addView(av, new LinearLayout.LayoutParams(NUi.dp(58), NUi.dp(58)));

        // 中间：姓名+角色 / 等级 / 活跃
        LinearLayout mid = new LinearLayout(ctx); mid.setOrientation(LinearLayout.VERTICAL); mid.setPadding(NUi.dp(14), 0, NUi.dp(6), 0);
        LinearLayout nameRow = new LinearLayout(ctx); nameRow.setOrientation(LinearLayout.HORIZONTAL); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = NUi.tv(ctx, m.optString("name", "User"), 17, 0xFF111111, false); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(name, new LinearLayout.LayoutParams(0, W, 1f));
        TextView badge = roleBadge(ctx, role);
        // When a badge is shown, the name loses its weight and wraps its content, capped at 150,
        // so the badge sits right after the name instead of being pushed to the far end.
        if (badge != null) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W, W); lp.leftMargin = NUi.dp(8); nameRow.addView(badge, lp); ((LinearLayout.LayoutParams) name.getLayoutParams()).weight = 0; name.getLayoutParams().width = W; name.setMaxWidth(NUi.dp(150)); }
        mid.addView(nameRow, new LinearLayout.LayoutParams(M, W));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(W, W); glp.topMargin = NUi.dp(5); mid.addView(lvPill(ctx, m.optInt("lv", 0)), glp);
        // The online state is detected by the bullet prefix that activeText puts on its online
        // text, and the text is then replaced with a version that has wider spacing.
        String on = activeText(m.optLong("seen", 0), now); boolean isOn = on.startsWith("\u25cf");
        TextView act = NUi.tv(ctx, on, 13.5f, isOn ? 0xFF16A34A : 0xFF9A9A9A, false);
        if (isOn) act.setText("\u25cf  Online");
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(W, W); alp.topMargin = NUi.dp(6); mid.addView(act, alp);
        row.addView(mid, new LinearLayout.LayoutParams(0, W, 1f));

        // 三点菜单（48dp）：组长可管理非组长成员，副组长只可管理普通成员
        if ((myRole == 2 && role < 2) || (myRole == 1 && role == 0)) {
            TextView more = NUi.tv(ctx, "\u2022\u2022\u2022", 18, 0xFF333333, true); more.setGravity(Gravity.CENTER);
            final MemMenu mm = new MemMenu(ui, uid, m.optString("name", "User"), role, myRole);
            more.setOnClickListener(mm);
            row.addView(more, new LinearLayout.LayoutParams(NUi.dp(48), NUi.dp(48)));
        }

        LinearLayout wrap = new LinearLayout(ctx); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(row, new LinearLayout.LayoutParams(M, W));
        View div = new View(ctx); div.setBackgroundColor(0xFFEFEFEF);
        // The divider height is 1 raw pixel, not passed through NUi.dp.
        wrap.addView(div, new LinearLayout.LayoutParams(M, 1));
        return wrap;
    }

    /** 成员操作菜单（AlertDialog 列表） */
    static final class MemMenu implements View.OnClickListener, DialogInterface.OnClickListener {
        /**
         * acts is rebuilt on every view click and then read by the dialog callback, so both
         * callbacks must run in that order.
         */
        final NFamily ui; final String uid, name; final int myRole, role; String[] acts = new String[0];
        MemMenu(NFamily ui, String uid, String name, int role, int myRole) { this.ui = ui; this.uid = uid; this.name = name; this.role = role; this.myRole = myRole; }
        @Override
        public void onClick(View v) {
            if (myRole == 2) {
                // A Leader gets a toggle whose label depends on whether the target is already
                // Co-Leader (role 1), plus removal; anyone else gets removal only.
                acts = new String[]{ role == 1 ? "Remove Co-Leader" : "Make Co-Leader", "Remove from family" };
            } else {
                acts = new String[]{ "Remove from family" };
            }
            try {
                new AlertDialog.Builder(ui.getContext()).setTitle(name).setItems(acts, this).setNegativeButton("Cancel", null).show();
            } catch (Exception ignore) {}
        }
        @Override
        public void onClick(DialogInterface d, int w) {
            // Out-of-range indexes are ignored; the dialog's buttons pass negative values.
            if (w < 0 || w >= acts.length) return;
            String a = acts[w];
            // The choice is matched on its label, not its position, so the order of acts can
            // change; any label other than the two Co-Leader ones sends code 23.
            if (a.equals("Make Co-Leader")) ui.act(21, uid);
            else if (a.equals("Remove Co-Leader")) ui.act(22, uid);
            else ui.act(23, uid);
        }
    }

    /** 记录弹窗 */
    static final class RecordTap implements View.OnClickListener {
        final Context ctx; final JSONObject data;
        RecordTap(Context ctx, JSONObject d) { this.ctx = ctx; this.data = d; }
        @Override
        public void onClick(View v) {
            // A null data object or a missing "log" array leads to the "No records yet." text.
            JSONArray log = data != null ? data.optJSONArray("log") : null;
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat f = new SimpleDateFormat("dd/MM HH:mm", Locale.US);
            for (int i = 0; log != null && i < log.length(); i++) {
                JSONObject h = log.optJSONObject(i); if (h == null) continue;
                // "at" is in seconds, so it is multiplied by 1000 for Date; a missing value
                // formats as the epoch in the device's time zone.
                sb.append(f.format(new Date(h.optLong("at", 0) * 1000L)))
                  .append("  ").append(h.optString("name", "")).append(" ").append(h.optString("act", ""));
                String by = h.optString("by", "");
                // The "(by ...)" suffix is added only when "by" is non-empty.
                if (by.length() > 0) sb.append(" (by ").append(by).append(")");
                sb.append("\n");
            }
            if (sb.length() == 0) sb.append("No records yet.");
            // If building or showing the dialog throws, the tap does nothing.
            try { new AlertDialog.Builder(ctx).setTitle("Record").setMessage(sb.toString()).setPositiveButton("OK", null).show(); } catch (Exception ignore) {}
        }
    }

    static View reqRow(NFamily ui, Context ctx, JSONObject r, int idx) {
        String uid = r.optString("uid", "");
        LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL); card.setBackgroundColor(Color.WHITE);
        card.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(14), NUi.dp(12));

        LinearLayout top = new LinearLayout(ctx); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        NAvatar av = avatar(ctx, uid, 54, idx); final String fuid = uid;
        av.setOnClickListener(new NFamily.Tap(ui, 18, fuid));
        top.addView(av, new LinearLayout.LayoutParams(NUi.dp(54), NUi.dp(54)));

        LinearLayout mid = new LinearLayout(ctx); mid.setOrientation(LinearLayout.VERTICAL); mid.setPadding(NUi.dp(14), 0, 0, 0);
        LinearLayout nameRow = new LinearLayout(ctx); nameRow.setOrientation(LinearLayout.HORIZONTAL); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = NUi.tv(ctx, r.optString("name", "User"), 15, 0xFF222222, false); name.setSingleLine(true);
        name.setMaxWidth(NUi.dp(170)); name.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(name);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(W, W); glp.leftMargin = NUi.dp(6);
        nameRow.addView(lvPill(ctx, r.optInt("lv", 0)), glp);
        mid.addView(nameRow);
        // The request time is "at" in seconds, formatted with the year, unlike the shorter
        // record-log format.
        TextView time = NUi.tv(ctx, new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(r.optLong("at", 0) * 1000L)), 13, 0xFF9A9A9A, false);
        time.setPadding(0, NUi.dp(4), 0, 0); mid.addView(time);
        top.addView(mid, new LinearLayout.LayoutParams(0, W, 1f));
        card.addView(top, new LinearLayout.LayoutParams(M, W));

        // 底行：Reject / Agree
        LinearLayout btns = new LinearLayout(ctx); btns.setOrientation(LinearLayout.HORIZONTAL); btns.setGravity(Gravity.END);
        TextView rej = NUi.tv(ctx, "Reject", 15, 0xFF555555, false); rej.setGravity(Gravity.CENTER);
        GradientDrawable rb = new GradientDrawable(); rb.setColor(Color.WHITE); rb.setStroke(NUi.dp(1), 0xFFBBBBBB); rb.setCornerRadius(NUi.dp(18));
        // Reject sends action code 20 and Agree sends code 19, both with the requester's uid.
        rej.setBackground(rb); rej.setOnClickListener(new NFamily.Tap(ui, 20, uid));
        btns.addView(rej, new LinearLayout.LayoutParams(NUi.dp(92), NUi.dp(36)));
        TextView ag = NUi.tv(ctx, "Agree", 15, 0xFFFFFFFF, false); ag.setGravity(Gravity.CENTER);
        GradientDrawable ab = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF2ED8B0, 0xFF18C99A}); ab.setCornerRadius(NUi.dp(18));
        ag.setBackground(ab); ag.setOnClickListener(new NFamily.Tap(ui, 19, uid));
        // The 18 left margin spaces Agree from Reject; the row's end gravity keeps both buttons
        // right-aligned.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(NUi.dp(92), NUi.dp(36)); alp.leftMargin = NUi.dp(18);
        btns.addView(ag, alp);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(M, W); blp.topMargin = NUi.dp(8);
        card.addView(btns, blp);

        LinearLayout wrap = new LinearLayout(ctx); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(card, new LinearLayout.LayoutParams(M, W));
        View div = new View(ctx); div.setBackgroundColor(0xFFE6E6E6);
        wrap.addView(div, new LinearLayout.LayoutParams(M, 1));
        return wrap;
    }
}
