/*
 * Builds and animates a full-screen weekly leaderboard that slides in from the right, fetches one
 * week's ranking from the server and rebuilds its whole view tree from that JSON. open() clears
 * the cached data, draws a loading state and starts a request. ResultCallback then stores the
 * reply and calls draw() again. draw() looks up rows by their "rk" field and lays out a drawn
 * header for rank 1, two podium cards for ranks 2 and 3, a list panel for the rest, and a pinned
 * bar for the current user. Head and Card23 redraw themselves on a timer only while the page is
 * visible. Every size passes through scale, so the layout is designed once at a width of 720 px.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Rocket king" page: a drawn header with a spinning starburst and
 * the rank 1 user, cards for ranks 2 and 3, the rest of the list in a
 * panel that scrolls, and a pinned "your rank" bar at the bottom.
 *
 * All drawing is plain Canvas.
 */
public class NRocketKing extends FrameLayout {

    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Supplies the insTop and insBot insets; both are read inside try blocks that fall back to 0.
     */
    final MainActivity act;
    /**
     * One badge painter is shared by the header and both podium cards, so every crest, crown and
     * ribbon is drawn through the same object.
     */
    final RocketBadge badge = new RocketBadge();

    private final LinearLayout col;   // the scrolling column
    private final FrameLayout meBar;  // pinned "your rank" bar
    private final ScrollView scrollView;

    /**
     * draw() reads this to highlight the toggle, and load() reads it to pick the query. Each
     * callback compares its own copy against it to drop answers meant for the other week.
     */
    private boolean last = false;     // false = this week, true = last week
    /**
     * Null means no answer yet. draw() then shows loading text, and rowAt() and the list loop find
     * no rows.
     */
    private JSONObject data = null;   // the week returned by the server
    /**
     * Holds 0.5 until open() measures the screen. Head, Card23 and ListBg read it while drawing,
     * so it must be set before draw() builds them.
     */
    private float scale = 0.5f;       // design px -> real px

    /**
     * Builds only the fixed frame: a scroll view holding the column that draw() refills, and the
     * bar pinned over the bottom edge.
     */
    public NRocketKing(Context ctx, MainActivity a) {
        super(ctx);
        act = a;
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1B0B3F, 0xFF2A0F5E, 0xFF1A0A3A}));
        setClickable(true); // never let a tap reach the page behind it

        scrollView = new ScrollView(ctx);
        scrollView.setVerticalScrollBarEnabled(false);
        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(col, new FrameLayout.LayoutParams(MATCH, WRAP));
        addView(scrollView, new FrameLayout.LayoutParams(MATCH, MATCH));

        meBar = new FrameLayout(ctx);
        // Added after the scroll view so it sits above the list; draw() leaves room for it with a
        // bottom margin on the list panel.
        addView(meBar, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));

        // Starts hidden; open() is the only place that makes the page visible.
        setVisibility(GONE);
    }

    /**
     * Used by the result callback and by both redraw loops; once the page is hidden, Head and
     * Card23 stop posting new frames.
     */
    boolean showing() {
        return getVisibility() == VISIBLE;
    }

    // ---------------- open / close ----------------

    void open() {
        // Design width is 720px and the page is scaled from there.
        scale = getResources().getDisplayMetrics().widthPixels / 720f;
        // Clearing the previous week makes the first draw() show loading placeholders instead of
        // stale names.
        data = null;
        setVisibility(VISIBLE);
        // Starts one screen width to the right, then slides to 0 over 260 ms. Cancelling first
        // stops a running hide(), whose end action would otherwise set the page GONE in the middle
        // of opening.
        setTranslationX(getResources().getDisplayMetrics().widthPixels);
        animate().cancel();
        animate().translationX(0).setDuration(260).setInterpolator(new DecelerateInterpolator(2)).start();
        // draw() runs before load() so the loading layout is on screen while the request is out.
        draw();
        load();
    }

    /**
     * Slides right by the page's own width over 220 ms; Gone then hides the page and resets its
     * translation.
     */
    void hide() {
        animate().cancel();
        animate().translationX(getWidth()).setDuration(220)
                .withEndAction(new Gone(this)).start();
    }

    /**
     * End action of hide(). It runs only when the slide finishes, so a cancel from open() leaves
     * the page visible.
     */
    static final class Gone implements Runnable {
        final NRocketKing page;
        Gone(NRocketKing page) { this.page = page; }
        @Override public void run() {
            page.setVisibility(GONE);
            page.setTranslationX(0);
        }
    }

    /**
     * Requests week=this or week=last with the current user's encoded id. The callback is given
     * the week at request time so the reply can be matched to it later.
     */
    private void load() {
        String q = "/api/rocket/king?week=" + (last ? "last" : "this")
                + "&id=" + Api.enc(RocketCtl.me());
        Api.get(q, 2, new ResultCallback(this, last));
    }

    /**
     * Holds the week it was asked for. A reply is ignored when the page has been hidden or the
     * user has since switched weeks, so a late answer is not drawn over the other week.
     */
    static final class ResultCallback implements Api.Callback {
        final NRocketKing page;
        final boolean last;

        ResultCallback(NRocketKing page, boolean last) {
            this.page = page;
            this.last = last;
        }

        @Override public void done(Api.Result r) {
            if (!page.showing() || page.last != last) return;
            if (r != null && r.ok && r.json != null) {
                page.data = r.json;
            } else {
                // On failure data stays null, so the redraw keeps the loading text in the header
                // and the list.
                RocketCtl.toast("Could not load Rocket king");
            }
            // Redraws in both cases, rebuilding the page from whatever data now holds.
            page.draw();
        }
    }

    // --------------- drawing helpers ---------------

    /** Design px -> real px. */
    private int px(float dp) {
        // Rounds to whole pixels. On a 1080 px wide screen scale is 1.5, so px(80) gives 120.
        return Math.round(dp * scale);
    }

    private TextView tv(String s, float sizeDp, int color, boolean bold) {
        // The 12f passed to NUi.tv is replaced on the next line by a raw pixel size. Text
        // therefore scales with the page width and not with the system font setting; for example,
        // 36 at scale 1.5 becomes 54 px.
        TextView t = NUi.tv(getContext(), s, 12f, color, bold);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp * scale);
        return t;
    }

    // rk = 1..n
    private JSONObject rowAt(int rk) {
        // Scans linearly by the "rk" field, not by list index, so the server's order does not
        // matter. The first row with that rank wins, and null is returned when data, the list or
        // the rank is missing.
        JSONArray list = data == null ? null : data.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r != null && r.optInt("rk") == rk) return r;
        }
        return null;
    }

    /** Photo URL for a row, or none when the row has no key. */
    private static String[] photo(JSONObject row) {
        // A missing or empty "k" gives an empty array, so the avatar gets no photo URL. Otherwise
        // one URL is built from Api.base() and the encoded key.
        String k = row == null ? "" : row.optString("k", "");
        if (k.length() <= 0) return new String[0];
        return new String[]{Api.base() + "/api/profile/photo/" + Api.enc(k) + ".jpg"};
    }

    /** An avatar for a row, with a fallback emoji when there is no row. */
    private NAvatar avatar(int sizePx, JSONObject row, int rank, String fallback) {
        // The pixel size is divided by the display density before it is passed, and kept at least
        // 8; 150 px at density 3 gives 50.
        float d = getResources().getDisplayMetrics().density;
        NAvatar a = new NAvatar(getContext(), Math.max(8, Math.round(sizePx / d)), -1f);
        // The fallback text is passed only when there is no row; every real row gets the same
        // fixed text.
        a.set(photo(row), row == null ? fallback : "\uD83D\uDE42", rank, -1f);
        return a;
    }

    // ---------------- layout ----------------

    void draw() {
        // Rebuilds every child of the column on each call, so it can be run again after any change
        // to data or last. New Head and Card23 views are created each time, which also restarts
        // their animation clocks.
        Context ctx = getContext();
        col.removeAllViews();
        int top = 0;
        // The top inset is added to every header margin so the controls clear the status area; any
        // failure reading it leaves 0.
        try { top = Math.max(0, act.insTop); } catch (Throwable ig) {}

        JSONObject p1 = rowAt(1);

        // ── header: drawn field + back + titles ────────────────────
        FrameLayout head = new FrameLayout(ctx);
        // The drawn field fills the whole header, and the controls are stacked over it.
        head.addView(new Head(ctx, this), new FrameLayout.LayoutParams(MATCH, MATCH));

        // back arrow
        TextView back = tv("\u2039", 64, 0xFFFFFFFF, true);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new TapAction(this, "back"));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(px(80), px(80));
        bp.topMargin = top + px(8);
        head.addView(back, bp);

        TextView title = tv("Rocket king", 36, 0xFFFFFFFF, true);
        title.setShadowLayer(px(6), 0, px(2), 0xCC000000);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL);
        tp.topMargin = top + px(26);
        head.addView(title, tp);

        // help "?"
        TextView help = tv("?", 30, 0xFFFFFFFF, true);
        help.setGravity(Gravity.CENTER);
        GradientDrawable hb = new GradientDrawable();
        hb.setShape(GradientDrawable.OVAL);
        hb.setStroke(px(3), 0xFFFFFFFF);
        help.setBackground(hb);
        help.setOnClickListener(new TapAction(this, "help"));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(px(46), px(46), Gravity.RIGHT);
        hp.topMargin = top + px(22);
        hp.rightMargin = px(24);
        head.addView(help, hp);

        // This week / Last week toggle
        LinearLayout toggle = new LinearLayout(ctx);
        toggle.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable tg = new GradientDrawable();
        tg.setCornerRadius(px(24));
        tg.setColor(0x66000000);
        toggle.setBackground(tg);
        toggle.setPadding(px(4), px(4), px(4), px(4));
        String[] names = {"This week", "Last week"};
        for (int i = 0; i < 2; i++) {
            final boolean isLast = (i == 1);
            // A button is highlighted when it names the week currently shown.
            boolean on = isLast == this.last;
            TextView b = tv(names[i], 22, on ? 0xFF4A2A00 : 0xFFE4D2FF, true);
            b.setGravity(Gravity.CENTER);
            if (on) {
                GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFFFF0A0, 0xFFFFC21A});
                pill.setCornerRadius(px(20));
                b.setBackground(pill);
            }
            b.setOnClickListener(new TapAction(this, isLast ? "last" : "this"));
            toggle.addView(b, new LinearLayout.LayoutParams(px(150), px(40)));
        }
        FrameLayout.LayoutParams tgp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL);
        tgp.topMargin = top + px(84);
        head.addView(toggle, tgp);

        // King avatar, sitting on the field
        int av = px(150);
        NAvatar kingAvatar = avatar(av, p1, 1, "\uD83D\uDC51");
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(av, av, Gravity.CENTER_HORIZONTAL);
        // Centres the avatar at top + 232 design px, the same point Head uses as the centre of its
        // rays and crest. At scale 1.5, av is 225 and the margin is top + 348 − 112.
        kp.topMargin = top + px(232) - av / 2;
        head.addView(kingAvatar, kp);

        // Three states: loading text while data is null, a no-king message when data came back
        // without a rank 1 row, and otherwise that row's name.
        TextView kingName = tv(p1 == null ? (data == null ? "Loading\u2026" : "No king yet")
                : p1.optString("n", ""), 28, 0xFFFFFFFF, true);
        kingName.setSingleLine(true);
        kingName.setEllipsize(TextUtils.TruncateAt.END);
        kingName.setMaxWidth(px(420));
        kingName.setShadowLayer(px(4), 0, px(1), 0xCC000000);
        FrameLayout.LayoutParams kn = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL);
        kn.topMargin = top + px(378);
        head.addView(kingName, kn);

        TextView kingPts = tv((p1 == null ? "0" : NPkKing.fmt(p1.optLong("pts")))
                + "  \u2605", 28, 0xFFFFE38A, true);
        kingPts.setGravity(Gravity.CENTER);
        GradientDrawable kpb = new GradientDrawable();
        kpb.setCornerRadius(px(22));
        kpb.setColor(0x66000000);
        kpb.setStroke(px(2), 0xFFFFD36B);
        kingPts.setBackground(kpb);
        kingPts.setPadding(px(28), 0, px(28), 0);
        FrameLayout.LayoutParams kpp = new FrameLayout.LayoutParams(WRAP, px(46), Gravity.CENTER_HORIZONTAL);
        kpp.topMargin = top + px(420);
        head.addView(kingPts, kpp);

        // The header height is fixed at 480 design px below the inset; the king's name and points
        // sit at 378 and 420 inside it.
        col.addView(head, new LinearLayout.LayoutParams(MATCH, top + px(480)));

        // ── ranks 2 & 3 ────────────────────────────────────────────
        LinearLayout row23 = new LinearLayout(ctx);
        row23.setOrientation(LinearLayout.HORIZONTAL);
        row23.setPadding(px(12), 0, px(12), 0);
        for (int rk = 2; rk <= 3; rk++) {
            JSONObject pr = rowAt(rk);
            FrameLayout card = new FrameLayout(ctx);
            card.addView(new Card23(ctx, this, rk), new FrameLayout.LayoutParams(MATCH, MATCH));

            int a = px(100);
            NAvatar ca = avatar(a, pr, rk, rk == 2 ? "\uD83E\uDD48" : "\uD83E\uDD49");
            FrameLayout.LayoutParams cap = new FrameLayout.LayoutParams(a, a, Gravity.CENTER_HORIZONTAL);
            // Places the avatar centre 88 design px down, where Card23 draws its crest.
            cap.topMargin = px(88) - a / 2;
            card.addView(ca, cap);

            TextView nm = tv(pr == null ? "-" : pr.optString("n", ""), 24, 0xFFFFFFFF, true);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            nm.setMaxWidth(px(280));
            FrameLayout.LayoutParams nmp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL);
            nmp.topMargin = px(168);
            card.addView(nm, nmp);

            TextView pts = tv((pr == null ? "0" : NPkKing.fmt(pr.optLong("pts"))) + " \u2605",
                    24, 0xFFFFE38A, true);
            FrameLayout.LayoutParams ptsp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL);
            ptsp.topMargin = px(202);
            card.addView(pts, ptsp);

            // Equal weights split the row in half. Only rank 3 gets a left margin, which leaves a
            // 14 px gap between the cards.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, px(250), 1);
            cp.leftMargin = (rk == 2) ? 0 : px(14);
            row23.addView(card, cp);
        }
        col.addView(row23, new LinearLayout.LayoutParams(MATCH, WRAP));

        // ── the list, ranks 4+ ─────────────────────────────────────
        LinearLayout listBox = new LinearLayout(ctx);
        listBox.setOrientation(LinearLayout.VERTICAL);
        // The 48 px top padding keeps the first row below the ribbon that ListBg draws on the
        // panel's top edge.
        listBox.setPadding(px(12), px(48), px(12), px(16));
        listBox.setBackground(new ListBg(this));

        int shown = 0;
        JSONArray list = data == null ? null : data.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            // Rows without an "rk" are skipped here too, since optInt then gives 0.
            if (r == null || r.optInt("rk") <= 3) continue; // top 3 already shown above
            listBox.addView(row(r, false));
            shown++;
        }
        // With no rows beyond rank 3, a single message fills the panel: loading text while data is
        // null, otherwise a prompt.
        if (shown == 0) {
            TextView none = tv(data == null ? "Loading\u2026"
                    : "Send gifts in any room to climb the list", 24, 0xFFD2BFF5, false);
            none.setGravity(Gravity.CENTER);
            none.setPadding(0, px(40), 0, px(40));
            listBox.addView(none, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lbp.leftMargin = px(12);
        lbp.rightMargin = px(12);
        lbp.topMargin = px(26);
        int navBar = 0; try { navBar = Math.max(0, act.insBot);} catch(Throwable e){}
        lbp.bottomMargin = px(140) + navBar; // room under the pinned bar
        col.addView(listBox, lbp);

        // The pinned bar is rebuilt last, from the same data.
        drawMe();
    }

    /** One list row: rank, avatar, name, points. */
    private View row(JSONObject r, boolean me) {
        Context ctx = getContext();
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(px(18), px(12), px(22), px(12));

        // A missing or zero rank is shown as 100+. Ranks below 10 get a leading zero, so 7 becomes
        // 07 and 12 stays 12.
        int rk = r == null ? 0 : r.optInt("rk", 0);
        String rankText = rk <= 0 ? "100+" : (rk < 10 ? "0" + rk : String.valueOf(rk));
        TextView rk2 = tv(rankText, me ? 30 : 26, 0xFFFFFFFF, true);
        // The user's own row uses larger rank text and a wider rank column.
        l.addView(rk2, new LinearLayout.LayoutParams(px(me ? 86 : 60), WRAP));

        int a = px(74);
        l.addView(avatar(a, r, rk, "\uD83D\uDE42"), new LinearLayout.LayoutParams(a, a));

        TextView nm = tv(r == null ? "" : r.optString("n", ""), 26, 0xFFFFFFFF, false);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, WRAP, 1);
        np.leftMargin = px(20);
        l.addView(nm, np);

        // List rows always show points; the user's own row hides them when points are zero or
        // missing.
        if (!me || (r != null && r.optLong("pts") > 0)) {
            TextView pt = tv(NPkKing.fmt(r == null ? 0 : r.optLong("pts")) + " \u2605",
                    26, 0xFFFFFFFF, false);
            l.addView(pt);
        }
        return l;
    }

    /** Pinned "your rank" bar at the bottom. */
    private void drawMe() {
        meBar.removeAllViews();
        // The "me" object in data supplies only rank and points. The key and name come from the
        // local user, with Me used when no name is set.
        JSONObject me = data == null ? null : data.optJSONObject("me");
        try {
            // A synthetic row lets the bar reuse row(). With no "me" object it gets rank 0, which
            // shows as 100+, and no points.
            JSONObject fake = new JSONObject();
            fake.put("rk", me == null ? 0 : me.optInt("rk", 0))
                    .put("pts", me == null ? 0 : me.optLong("pts", 0));
            fake.put("k", RocketCtl.me()).put("n", PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : "Me");
            View bar = row(fake, true);
            bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF4A1A8A, 0xFF2A0B5A}));
            int navBar = 0; try { navBar = Math.max(0, act.insBot);} catch(Throwable e){}
            meBar.setPadding(0, 0, 0, 0);
            // This padding replaces the one row() set and adds the bottom inset, so the content
            // clears the navigation area.
            bar.setPadding(px(18), px(16), px(22), px(16) + navBar);
            meBar.addView(bar, new FrameLayout.LayoutParams(MATCH, WRAP));
        } catch (Exception e) {}
    }

    // ---------------- the drawn header ----------------

    /** Gradient field, spinning rays, crest, ribbon and floating sparkles. */
    static final class Head extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final NRocketKing page;
        /**
         * Animation start time; every frame derives its angles and positions from the seconds
         * elapsed since this view was created.
         */
        private final long t0 = System.currentTimeMillis();

        Head(Context c, NRocketKing page) {
            super(c);
            this.page = page;
        }

        @Override protected void onDraw(Canvas c) {
            float s = page.scale;
            float w = getWidth(), h = getHeight();
            int top = 0;
            // Uses the same inset rule as draw(), so cy here lines up with the avatar that draw()
            // placed at top + 232 design px.
            try { top = Math.max(0, page.act.insTop); } catch (Throwable e) {}
            float t = (System.currentTimeMillis() - t0) / 1000f;

            // field
            paint.setShader(new LinearGradient(0, 0, 0, h,
                    new int[]{0xFF203A7A, 0xFF3B1F7A, 0xFF2A0F5E}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);

            // spinning starburst
            float cx = w / 2f, cy = top + 232 * s;
            // The canvas state is saved and restored so only the rays turn; the crest, ribbon and
            // sparkles are drawn upright. At 8 degrees per second, a full turn takes 45 seconds.
            int save = c.save();
            c.rotate(t * 8f, cx, cy);
            paint.setShader(new RadialGradient(cx, cy, w * 0.8f,
                    new int[]{0x66FFE9A8, 0x22FFD36B, 0x00FFD36B},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            Path wedge = new Path();
            int rays = 16;
            for (int i = 0; i < rays; i++) {
                // The 16 rays start every 22.5 degrees (π·i/8), and each is π/22 wide, about 8.2
                // degrees. All wedges go into one path and are filled with a single draw call.
                double a0 = (Math.PI * i) / (rays / 2.0);
                double a1 = a0 + (Math.PI / 22.0);
                wedge.moveTo(cx, cy);
                // Each wedge reaches one view width out from the centre, past the header edges;
                // the radial gradient has faded to clear by 0.8 of that width.
                wedge.lineTo(cx + (float) Math.cos(a0) * w, cy + (float) Math.sin(a0) * w);
                wedge.lineTo(cx + (float) Math.cos(a1) * w, cy + (float) Math.sin(a1) * w);
                wedge.close();
            }
            c.drawPath(wedge, paint);
            c.restoreToCount(save);
            paint.setShader(null);

            // crest + ribbon
            page.badge.crest(c, cx, cy, 82 * s, 1, t);
            page.badge.ribbon(c, cx, cy + 108 * s, 190 * s, 46 * s, "NO.1");

            // rising sparkles
            for (int i = 0; i < 6; i++) {
                // Each sparkle loops every 1/0.6 ≈ 1.67 seconds, offset by 0.37 of a cycle from
                // the one before. Its x is fixed per sparkle, and its y climbs 200 design px, from
                // 80 below the centre to 120 above it.
                float phase = (t * 0.6f + i * 0.37f) % 1f;
                float x = cx + (float) Math.sin(i * 2.1f) * 240f * s;
                float y = 80 * s + cy - 200 * phase * s;
                // Opacity follows a half sine over the cycle: 0 at the start and end, and full at
                // phase 0.5. The value is shifted into the alpha byte of white, so a = 1 gives
                // 0xFFFFFFFF.
                float a = (float) Math.sin(phase * Math.PI);
                paint.setShader(new RadialGradient(x, y, 10 * s,
                        new int[]{((int) (a * 255) << 24) | 0xFFFFFF, 0x00FFFFFF},
                        null, Shader.TileMode.CLAMP));
                c.drawCircle(x, y, 10 * s, paint);
            }
            paint.setShader(null);

            // About 30 frames a second while visible; once the page is hidden the loop ends,
            // because no further frame is posted.
            if (page.showing()) postInvalidateDelayed(33);
        }
    }

    /** Podium card for rank 2 or 3. */
    static final class Card23 extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rr = new RectF();
        private final NRocketKing page;
        private final long t0 = System.currentTimeMillis();
        final int rank;

        Card23(Context c, NRocketKing page, int rank) {
            super(c);
            this.page = page;
            this.rank = rank;
        }

        @Override protected void onDraw(Canvas c) {
            float s = page.scale, w = getWidth(), h = getHeight();
            // card body
            int[] body = rank == 2
                    ? new int[]{0xFF2E8BA6, 0xFF14506B, 0xFF0D3247}
                    : new int[]{0xFFC2552E, 0xFF7A2A12, 0xFF4A160A};
            // Inset by 3 design px so the 5 px stroke, which is centred on this edge, stays inside
            // the view, since half of it is 2.5.
            rr.set(3 * s, 3 * s, w - 3 * s, h - 3 * s);
            paint.setShader(new LinearGradient(0, 0, 0, h, body, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(rr, 16 * s, 16 * s, paint);
            paint.setShader(null);

            // border in the rank's tone
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5 * s);
            // The first three tone colours form the border gradient, with the second repeated at
            // the end.
            int[] bd = RocketBadge.tone(rank);
            paint.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{bd[0], bd[1], bd[2], bd[1]}, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(rr, 16 * s, 16 * s, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);

            float t = (System.currentTimeMillis() - t0) / 1000f;
            // Adding the rank to the clock offsets the two cards so their crests are out of step;
            // the crown sits 60 design px below the crest centre.
            page.badge.crest(c, w / 2f, 88 * s, 54 * s, rank, t + rank);
            page.badge.crown(c, w / 2f, 88 * s + 60 * s, 40 * s, rank, true);

            // A slower loop than the header, at about 20 frames a second.
            if (page.showing()) postInvalidateDelayed(50);
        }
    }

    /** The rounded list panel with its ribbon on the top edge. */
    static final class ListBg extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rr = new RectF();
        private final NRocketKing page;

        ListBg(NRocketKing page) { this.page = page; }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float s = page.scale;
            // The panel starts 34 design px below the bounds. The band above it holds the ribbon,
            // whose peak at y − 30 stays 4 px inside the bounds.
            rr.set(b.left + 2 * s, b.top + 34 * s, b.right - 2 * s, b.bottom - 2 * s);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    new int[]{0xFF2A0B5A, 0xFF1E0A44}, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(rr, 22 * s, 22 * s, paint);
            paint.setShader(null);

            // gold border
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * s);
            paint.setShader(new LinearGradient(b.left, 0, b.right, 0,
                    new int[]{0xFFB56A00, 0xFFFFE07A, 0xFFB56A00}, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(rr, 22 * s, 22 * s, paint);
            paint.setStyle(Paint.Style.FILL);

            // ribbon sitting on the top edge, filled with the border gradient
            float cx = (b.left + b.right) / 2f, y = b.top + 34 * s;
            Path p = new Path();
            p.moveTo(cx - 90 * s, y);
            p.quadTo(cx - 40 * s, y - 4 * s, cx - 18 * s, y - 16 * s);
            p.lineTo(cx, y - 30 * s);
            p.lineTo(cx + 18 * s, y - 16 * s);
            p.quadTo(cx + 40 * s, y - 4 * s, cx + 90 * s, y);
            p.close();
            c.drawPath(p, paint);
            paint.setShader(null);
        }

        /**
         * Alpha and colour filters are ignored. TRANSLUCENT is reported because the rounded
         * corners and the ribbon band leave pixels uncovered.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // ---------------- taps on the header ----------------

    static final class TapAction implements View.OnClickListener {
        final NRocketKing page;
        final String action;

        TapAction(NRocketKing page, String action) {
            this.page = page;
            this.action = action;
        }

        @Override public void onClick(View v) {
            if (action.equals("back")) {
                page.hide();
            } else if (action.equals("help")) {
                RocketCtl.toast("Every coin you send in any room counts. The list starts again every Monday.");
            } else if (action.equals("this") || action.equals("last")) {
                boolean want = action.equals("last");
                // Tapping the week already shown does nothing. Otherwise data is cleared and the
                // page redrawn in its loading state before the new request, whose callback carries
                // the new week.
                if (want == page.last) return;
                page.last = want;
                page.data = null;
                page.draw();
                page.load();
            }
        }
    }
}
