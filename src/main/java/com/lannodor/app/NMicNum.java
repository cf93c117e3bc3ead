/*
 * Shows a full-screen white overlay where the user picks a mic count: a large seat-grid preview at
 * the top, a scrollable row of cards (one per entry of the layout table), and a confirm button at
 * the bottom. open() loads the active count and an optional layout table from JSON, resets the
 * highlight to the active count, then calls draw(). draw() rebuilds the preview, the cards and the
 * button text from the shared fields cur, pick and ch. Tapping a card sets pick and redraws. The
 * confirm button passes a changed count to SeatCtl.useMics and hides the overlay.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Number-of-mics picker: a full-screen native overlay. The large preview of the
// picked seat layout sits at the TOP, the horizontal mic-count strip in the MIDDLE,
// the "Using" button at the BOTTOM, over a solid white backdrop.
public class NMicNum extends FrameLayout {

    /**
     * Read only in open(), for the status-bar and nav-bar insets insTop and insBot.
     */
    final MainActivity act;
    private final LinearLayout col;      // main stack
    private final FrameLayout prevHold;  // big-mic preview host (top)
    private final LinearLayout strip;    // horizontal mic-count strip
    private final TextView go;

    /**
     * cur is the count that is active when the overlay opens, and pick is the highlighted one.
     * Both start at 8, and the confirm handler compares them to decide whether anything changed.
     */
    private int cur = 8;
    private int pick = 8;
    // seat layout per mic count: [count, cols]
    private int[][] ch = {{8, 4}, {10, 5}, {12, 4}, {15, 5}};

    /**
     * Looks the count up in the table first, then falls back to a fixed rule. For example, 6 gives
     * 4, 12 gives 4 and 9 gives 5. The fallback matters because pick starts as cur from JSON,
     * which may not be listed in ch.
     */
    private int colsOf(int n) {
        for (int[] s : ch) if (s[0] == n) return s[1];
        return (n <= 8 || n == 12) ? 4 : 5;
    }

    public NMicNum(Context ctx, MainActivity m) {
        super(ctx);
        act = m;
        NUi.init(ctx);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        // Clickable with a no-op listener, so taps on empty backdrop areas never reach views
        // underneath the overlay.
        setOnClickListener(new Eat());                 // swallow taps on the backdrop

        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(-1, -1));

        // ── top bar: title + back button
        FrameLayout top = new FrameLayout(ctx);
        top.addView(NUi.tv(ctx, "Choose number of mic", 19, 0xFF222222, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView backBtn = NUi.tv(ctx, "‹", 32, 0xFF222222, false);
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setOnClickListener(new Back(this));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        bp.leftMargin = NUi.dp(6);
        top.addView(backBtn, bp);
        col.addView(top, new LinearLayout.LayoutParams(-1, NUi.dp(56)));

        // ── TOP: big-mic preview (seats for the highlighted count)
        prevHold = new FrameLayout(ctx);
        LinearLayout.LayoutParams pcp = new LinearLayout.LayoutParams(-1, NUi.dp(260));
        pcp.topMargin = NUi.dp(14);
        pcp.bottomMargin = NUi.dp(14);
        col.addView(prevHold, pcp);

        View div = new View(ctx);
        div.setBackgroundColor(0xFFEEEEEE);
        col.addView(div, new LinearLayout.LayoutParams(-1, NUi.dp(1)));

        // ── MIDDLE: horizontal scrollable strip of count cards
        HorizontalScrollView sc = new HorizontalScrollView(ctx);
        sc.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(ctx);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(16), NUi.dp(14));
        sc.addView(strip, new FrameLayout.LayoutParams(-2, -2));
        col.addView(sc, new LinearLayout.LayoutParams(-1, -2));

        // ── BOTTOM: "Using" button
        col.addView(new View(ctx), new LinearLayout.LayoutParams(1, 0, 1));    // spacer
        go = NUi.tv(ctx, "Using", 19, 0xFFFFFFFF, true);
        go.setGravity(Gravity.CENTER);
        go.setOnClickListener(new Use(this));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, NUi.dp(52));
        gp.leftMargin = NUi.dp(22); gp.rightMargin = NUi.dp(22); gp.bottomMargin = NUi.dp(22);
        col.addView(go, gp);

        // Stays hidden until open() is called.
        setVisibility(GONE);
    }

    /**
     * Discards and recreates every child view on each call. Both open() and every card tap call
     * this, so the preview, the check badge and the button always match pick.
     */
    void draw() {
        Context ctx = getContext();

        // ── big-mic preview for the current highlight
        prevHold.removeAllViews();
        // Uses colsOf rather than reading a table row, because pick may hold a count that has no
        // row in ch.
        prevHold.addView(new Mini(ctx, pick, colsOf(pick), true),
                new FrameLayout.LayoutParams(NUi.dp(150), NUi.dp(260), Gravity.CENTER_HORIZONTAL));

        // ── horizontal mic-count strip
        strip.removeAllViews();
        for (int[] s : ch) {
            final int n = s[0];
            final boolean on = (n == pick);

            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);

            // the mic graphic in a card; the selected one gets a green border
            FrameLayout fr = new FrameLayout(ctx);
            int bw = NUi.dp(2.5f);
            fr.setPadding(bw, bw, bw, bw);
            GradientDrawable fb = new GradientDrawable();
            fb.setCornerRadius(NUi.dp(12));
            // Unselected cards get a transparent stroke of the same width, so every card has the
            // same inner size and nothing shifts when the selection moves.
            fb.setStroke(bw, on ? 0xFF34C759 : 0x00000000);
            fr.setBackground(fb);
            fr.addView(new Mini(ctx, n, s[1], false), new FrameLayout.LayoutParams(-1, -1));
            // check badge on the selected one
            if (on) {
                TextView chk = NUi.tv(ctx, "✓", 14, 0xFFFFFFFF, true);
                chk.setGravity(Gravity.CENTER);
                GradientDrawable cd = new GradientDrawable(); cd.setShape(GradientDrawable.OVAL); cd.setColor(0xFF34C759);
                chk.setBackground(cd);
                FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(NUi.dp(22), NUi.dp(22), Gravity.BOTTOM | Gravity.RIGHT);
                cp.rightMargin = NUi.dp(4); cp.bottomMargin = NUi.dp(4);
                fr.addView(chk, cp);
            }
            card.addView(fr, new LinearLayout.LayoutParams(NUi.dp(78), NUi.dp(138)));

            TextView lab = NUi.tv(ctx, n + " people", 13, 0xFF444444, false);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
            lp2.topMargin = NUi.dp(6);
            card.addView(lab, lp2);

            // Each card gets its own listener that captures its count n.
            card.setOnClickListener(new Pick(this, n));
            LinearLayout.LayoutParams cpp = new LinearLayout.LayoutParams(NUi.dp(78), -2);
            cpp.rightMargin = NUi.dp(12);
            strip.addView(card, cpp);
        }

        // ── button: the already-active count shows "Using" in a lighter shade
        boolean sameAsNow = (pick == cur);
        go.setText(sameAsNow ? "Using" : "Use " + pick + " mics");
        GradientDrawable gb = new GradientDrawable();
        gb.setCornerRadius(NUi.dp(26));
        gb.setColor(sameAsNow ? 0xFFFFC766 : 0xFFFF9500);
        go.setBackground(gb);
    }

    // ── open with the current layout, starting on `cur`
    public void open(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // A missing "cur" key gives 8.
            cur = o.optInt("cur", 8);
            JSONArray a = o.optJSONArray("ch");
            // A missing or empty array keeps the previous table. A malformed entry throws before
            // ch = t, so ch stays unchanged, but cur has already been updated by then.
            if (a != null && a.length() > 0) {
                int[][] t = new int[a.length()][2];
                for (int i = 0; i < a.length(); i++) {
                    JSONArray s = a.getJSONArray(i);
                    t[i][0] = s.getInt(0); t[i][1] = s.getInt(1);
                }
                ch = t;
            }
        } catch (Exception ignored) { }
        // Every open discards any earlier unconfirmed highlight. If the JSON fails to parse at
        // all, cur keeps its previous value.
        pick = cur;
        // fill behind the status and nav bars, but pad the content clear of them
        int navInset = act.insBot;
        int top = act.insTop;
        try {
            // Negative margins stretch the overlay under the system bars. If the parent's params
            // are not FrameLayout params, the cast throws and the margins are skipped.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.topMargin = -top;
            lp.bottomMargin = -navInset;
            setLayoutParams(lp);
        } catch (Exception ignored) { }
        // Padding the inner column by the same insets keeps the title and button clear of the bars
        // while the white fill extends behind them.
        col.setPadding(0, top, 0, navInset);   // content clears status + nav bars
        draw();
        setVisibility(VISIBLE);
        // Raises the overlay above sibling views that were added after it, then fades it in from
        // fully transparent over 160 ms.
        bringToFront();
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
    }
    public boolean showing() { return getVisibility() == VISIBLE; }
    public void close() { setVisibility(GONE); }

    // ── click wiring
    static class Eat implements OnClickListener { public void onClick(View v) { } }
    static class Back implements OnClickListener {
        final NMicNum o; Back(NMicNum o) { this.o = o; }
        public void onClick(View v) { o.close(); }
    }
    static class Pick implements OnClickListener {
        final NMicNum o; final int n; Pick(NMicNum o, int n) { this.o = o; this.n = n; }
        public void onClick(View v) { o.pick = n; o.draw(); }
    }
    static class Use implements OnClickListener {
        final NMicNum o; Use(NMicNum o) { this.o = o; }
        public void onClick(View v) {
            // Leaves the overlay open when nothing changed.
            if (o.pick == o.cur) return;          // already active
            // cur is not updated here, so the next open() relies on its JSON for the new active
            // count.
            SeatCtl.useMics(o.pick);
            o.close();
        }
    }

    // ── mic-grid preview: two header dots + a grid of round seats
    static class Mini extends View {
        int n, cols; boolean big;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rr = new RectF();
        Mini(Context c, int n, int cols, boolean big) { super(c); this.n = n; this.cols = cols; this.big = big; }
        protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // Skips drawing before layout has given the view a real size.
            if (w <= 0 || h <= 0) return;
            // card: rounded radial-gradient background
            p.setStyle(Paint.Style.FILL);
            // The gradient is centred at mid-width and 70% of the height, with a radius of 0.7
            // times the longer side, so the lower middle is brightest.
            RadialGradient bg = new RadialGradient(w * 0.5f, h * 0.7f, Math.max(w, h) * 0.7f, 0xFF7A14C8, 0xFF2A0A52,
                    Shader.TileMode.CLAMP);
            p.setShader(bg);
            rr.set(0, 0, w, h);
            cv.drawRoundRect(rr, NUi.dp(10), NUi.dp(10), p);
            p.setShader(null);

            // header: two dots
            float padx = w * 0.06f;
            // The header band is the top 14% of the height, and the two dots sit inside it.
            float cardH = h * 0.14f;
            float dotD = NUi.dp(big ? 24 : 14);
            p.setColor(0x8CFFFFFF);
            float dotR = dotD / 2f;
            float cx1 = w * 0.07f + dotR;
            float cy1 = cardH / 2f + NUi.dp(big ? 6 : 3);
            cv.drawCircle(cx1, cy1, dotR, p);
            cv.drawCircle(cx1 + dotD + NUi.dp(6), cy1, dotR, p);

            // mic-seat grid
            float gw = w - padx * 2f;
            float gap = NUi.dp(3);
            // Each column cell is gw/cols wide, and a seat fills 78% of it. For example, the 150
            // dp preview has padx 9, gw 132, and with 4 columns each cell is 33 wide and each seat
            // about 25.7 wide.
            float seat = (gw / cols) * 0.78f;
            p.setColor(0x59FFFFFF);
            float r = seat / 2f;
            // The grid starts below the header band plus the dot radius and a margin, so it never
            // overlaps the dots.
            float gy = cardH + NUi.dp(2) + dotR + NUi.dp(big ? 8 : 4);
            for (int i = 0; i < n; i++) {
                // Seats fill row by row. For example, 10 seats in 5 columns make 2 full rows, and
                // 15 seats in 5 columns make 3 rows.
                int row = i / cols, col = i % cols;
                // Centres each seat horizontally within its column cell.
                float x = padx + col * (gw / cols) + (gw / cols) / 2f;
                float y = gy + row * (seat + gap) + seat / 2f;
                cv.drawCircle(x, y, r, p);
            }
        }
    }
}
