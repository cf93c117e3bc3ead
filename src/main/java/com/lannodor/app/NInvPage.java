/*
 * Invite Friends page, held as MainActivity.invPage. It is an NPage that draws InvCtl's own page
 * model (tabs, rules, invite code, share button, code input, withdraw, stats and the invitee list)
 * and sends every tap back to InvCtl: the page actions to npAct with the input fields as JSON, and
 * the header's "Rules" button to InvCtl.tap("info", text), which answers with info(). draw() keeps
 * the payload InvCtl passes so the rules text can quote its reward figures. info() shows a modal
 * card over the page; hide() closes both.
 */
package com.lannodor.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** The invite-friends page. */
public class NInvPage extends NPage {
    private final FrameLayout infoBox;
    /** The last payload from InvCtl.push. */
    private JSONObject data = new JSONObject();

    public NInvPage(Context c, MainActivity a) {
        super(c, a);
        infoBox = new FrameLayout(c);
        infoBox.setVisibility(GONE);
        addView(infoBox, new LayoutParams(-1, -1));
    }

    /** Draws the page from InvCtl's model; d is the invite payload it was built from. */
    void draw(JSONObject d) {
        if (d != null) data = d;
        try {
            JSONObject m = InvCtl.model();
            m.put("right", new JSONObject().put("s", "Rules").put("a", "info"));
            apply(m.toString());
        } catch (Exception e) { CrashLog.soft("invpage", e); }
    }

    /** A modal text card over the page; OK or a tap outside closes it. */
    void info(String text) {
        Context c = getContext();
        infoBox.removeAllViews();
        View dim = new View(c);
        dim.setBackgroundColor(0x99000000);
        dim.setOnClickListener(new CloseInfo(this));
        infoBox.addView(dim, new LayoutParams(-1, -1));
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setBackground(NUi.rect(0xFF3A1D0C, 18));
        card.setPadding(NUi.dp(20), NUi.dp(18), NUi.dp(20), NUi.dp(16));
        TextView h = NUi.tv(c, "Rules", 18, 0xFFFFE9B0, true);
        h.setGravity(Gravity.CENTER);
        card.addView(h, new LinearLayout.LayoutParams(-1, -2));
        ScrollView sv = new ScrollView(c);
        TextView b = NUi.tv(c, text == null ? "" : text, 14, 0xFFE8C88A, false);
        b.setLineSpacing(0f, 1.3f);
        sv.addView(b, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = NUi.dp(12);
        card.addView(sv, sp);
        TextView ok = NUi.tv(c, "OK", 16, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(NUi.rect(0xFFFF8A1A, 22));
        ok.setOnClickListener(new CloseInfo(this));
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1, NUi.dp(44));
        op.topMargin = NUi.dp(16);
        card.addView(ok, op);
        // A long text is capped at 70% of the screen and scrolls inside the card.
        int maxH = Math.round(getResources().getDisplayMetrics().heightPixels * 0.7f);
        card.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels - NUi.dp(56), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        boolean tall = card.getMeasuredHeight() > maxH;
        if (tall) {
            sp.height = 0;
            sp.weight = 1f;
            sv.setLayoutParams(sp);
        }
        LayoutParams cp = new LayoutParams(-1, tall ? maxH : -2, Gravity.CENTER);
        cp.leftMargin = cp.rightMargin = NUi.dp(28);
        infoBox.addView(card, cp);
        infoBox.setVisibility(VISIBLE);
        infoBox.bringToFront();
    }

    void closeInfo() {
        infoBox.setVisibility(GONE);
        infoBox.removeAllViews();
    }

    /** Closes the info card and the page. */
    void hide() {
        closeInfo();
        hideNow();
    }

    @Override boolean onBack() {
        if (getVisibility() == VISIBLE && infoBox.getVisibility() == VISIBLE) { closeInfo(); return true; }
        return super.onBack();
    }

    /** Every action belongs to InvCtl; "info" goes through InvCtl.tap with the rules text. */
    @Override boolean route(String p, String a, String v, String state, String text) {
        if (a.equals("info")) { InvCtl.tap("info", rules()); return true; }
        return InvCtl.npAct(a, v, state);
    }

    /** This page has no other owners to notify. */
    @Override void taken(String np) {}

    @Override void typed(String k, String s) {}

    /** The reward rules, with the figures from the payload. */
    String rules() {
        JSONObject d = data;
        StringBuilder b = new StringBuilder();
        b.append("1. Share your invite code or link. When a friend joins and enters your code, you get ")
                .append(InvCtl.f(d.optDouble("reward", 0))).append(" coins.\n\n");
        b.append("2. When a friend's recharges reach ").append(InvCtl.f(d.optDouble("rneed", 0)))
                .append(" coins, you get ").append(InvCtl.f(d.optDouble("rbonus", 0))).append(" coins more.\n\n");
        b.append("3. When your friends send gifts, you get ").append(d.optInt("pct", 5)).append("% in coins");
        if (d.optInt("days", 0) > 0) b.append(" for ").append(d.optInt("days")).append(" days");
        b.append(".\n\n");
        b.append("4. Rewards wait under My Invites until you withdraw them to your wallet.");
        String by = d.optString("by", "");
        if (by.length() > 0) b.append("\n\nYou were invited by ").append(by).append(".");
        return b.toString();
    }

    static final class CloseInfo implements View.OnClickListener {
        final NInvPage p;
        CloseInfo(NInvPage p) { this.p = p; }
        @Override public void onClick(View v) { p.closeInfo(); }
    }
}
