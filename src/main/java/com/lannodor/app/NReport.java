/*
 * Builds a full-screen report page with a top bar holding a back control and title, a hint line,
 * one row per WHY entry with a ring on its right, and a Submit pill. The only state is the chosen
 * index `pick`. Row clicks set it through Pick, and paint() then redraws every ring and the Submit
 * pill from it. Back and Submit hand off to the owning NUserProf through closeReport and
 * sendReport, and Submit does nothing until a row has been chosen.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * App-styled report page: 7 reasons with single-select rings, Submit pill.
 */
public class NReport extends FrameLayout {

    /**
     * Owning page that receives the close and send calls from the listeners below.
     */
    final NUserProf page;
    /**
     * Holds one ring per WHY entry at the same index, so paint() can restyle them by position.
     */
    private final TextView[] rings;
    private final TextView submit;
    /**
     * Index into WHY and rings. A value of -1 means nothing is chosen, which greys Submit and
     * makes send() return early.
     */
    private int pick = -1;

    /**
     * Order sets row order and the index each Pick listener carries, and the chosen string itself
     * is what sendReport receives.
     */
    static final String[] WHY = {
            "Abuse", "Including minors", "Porn", "Bloody",
            "Bullying or harassment", "Fraud", "Spam"
    };

    public NReport(Context context, NUserProf page) {
        super(context);
        this.page = page;
        setBackgroundColor(0xFFF6F6F6);
        // Being clickable lets the page consume taps on its empty background instead of passing
        // them to views underneath.
        setClickable(true);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        addView(body, new LayoutParams(-1, -1));

        FrameLayout bar = new FrameLayout(context);
        bar.setBackgroundColor(Color.WHITE);
        FrameLayout back = new FrameLayout(context);
        back.addView(new NIcon(context, "back", 0xFF16233B, 26),
                new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        back.setOnClickListener(new Back(this));
        bar.addView(back, new FrameLayout.LayoutParams(NUi.dp(56), NUi.dp(56), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        bar.addView(NUi.tv(context, "Report", 21, 0xFF16233B, false),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        body.addView(bar, new LinearLayout.LayoutParams(-1, NUi.dp(56)));

        TextView hint = NUi.tv(context, "Why are you reporting this account?", 17, 0xFFB4BDB7, false);
        hint.setBackgroundColor(0xFFF0F4F1);
        hint.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(16), NUi.dp(14));
        body.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout reasons = new LinearLayout(context);
        reasons.setOrientation(LinearLayout.VERTICAL);
        reasons.setBackgroundColor(Color.WHITE);
        rings = new TextView[WHY.length];
        for (int i = 0; i < WHY.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NUi.dp(16), 0, NUi.dp(16), 0);
            TextView name = NUi.tv(context, WHY[i], 18, 0xFF2F2F2F, false);
            // Zero width with weight 1 lets the label take all leftover width, which pushes the
            // fixed 26dp ring to the right edge.
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView ring = NUi.tv(context, "", 15, Color.WHITE, true);
            ring.setGravity(Gravity.CENTER);
            rings[i] = ring;
            row.addView(ring, new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26)));
            // The whole row is the tap target, and each listener keeps its own index from this
            // pass of the loop.
            row.setOnClickListener(new Pick(this, i));
            reasons.addView(row, new LinearLayout.LayoutParams(-1, NUi.dp(58)));
            // Separators go only between rows, so seven reasons get six lines.
            if (i < WHY.length - 1) {
                View sep = new View(context);
                sep.setBackgroundColor(0xFFEFEFEF);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 1);
                sp.leftMargin = NUi.dp(16);
                sp.rightMargin = NUi.dp(16);
                reasons.addView(sep, sp);
            }
        }
        body.addView(reasons, new LinearLayout.LayoutParams(-1, -2));
        // This zero-height spacer with weight 1 absorbs spare vertical space and pins Submit to
        // the bottom.
        body.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1));

        submit = NUi.tv(context, "Submit", 19, Color.WHITE, false);
        submit.setGravity(Gravity.CENTER);
        submit.setOnClickListener(new Send(this));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, NUi.dp(52));
        sp.leftMargin = NUi.dp(36);
        sp.rightMargin = NUi.dp(36);
        sp.bottomMargin = NUi.dp(34);
        body.addView(submit, sp);

        // Rings have no background until painted, so this first pass with pick at -1 draws all
        // empty rings and a greyed Submit.
        paint();
    }

    /**
     * Clears the choice and repaints, which leaves Submit greyed until a row is picked again.
     */
    void reset() {
        pick = -1;
        paint();
    }

    /**
     * There is no bounds check and no toggle-off. Indexes come only from Pick, and tapping the
     * chosen row again keeps it chosen.
     */
    void pick(int i) {
        pick = i;
        paint();
    }

    /**
     * Every ring gets a fresh drawable on each call. For example, with pick 2 the third ring turns
     * yellow with a check, the others are white with a grey outline, and Submit becomes yellow
     * with dark text.
     */
    private void paint() {
        for (int i = 0; i < rings.length; i++) {
            TextView ring = rings[i];
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            if (i == pick) {
                g.setColor(0xFFFFC400);
                g.setStroke(NUi.dp(1.5f), 0xFFFFC400);
                ring.setText("\u2713");
            } else {
                g.setColor(Color.WHITE);
                g.setStroke(NUi.dp(1), 0xFFCFCFCF);
                ring.setText("");
            }
            ring.setBackground(g);
        }
        // Submit keeps its listener in both states, so only its look follows pick and the real
        // gate is in send().
        submit.setBackground(NUi.rect(pick >= 0 ? 0xFFFFC400 : 0xFFCCCCCC, 30));
        submit.setTextColor(pick >= 0 ? 0xFF16233B : Color.WHITE);
    }

    void send() {
        if (pick < 0) return;
        page.sendReport(WHY[pick]);
    }

    /**
     * Closing goes through the page. pick is left unchanged here.
     */
    static class Back implements View.OnClickListener {
        final NReport report;

        Back(NReport report) {
            this.report = report;
        }

        @Override public void onClick(View v) {
            report.page.closeReport();
        }
    }

    static class Pick implements View.OnClickListener {
        final NReport report;
        final int index;

        Pick(NReport report, int index) {
            this.report = report;
            this.index = index;
        }

        @Override public void onClick(View v) {
            report.pick(index);
        }
    }

    /**
     * Forwards to send(), which ignores the tap while nothing is chosen.
     */
    static class Send implements View.OnClickListener {
        final NReport report;

        Send(NReport report) {
            this.report = report;
        }

        @Override public void onClick(View v) {
            report.send();
        }
    }
}
