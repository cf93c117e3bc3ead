/*
 * Builds the Moments screen as a fixed 44dp header row of two tabs above a scrolling list of
 * moment cards, all rebuilt from scratch on every bind(state) call. bind reads the shell's current
 * tab name (s.mom) and the "mom" object in state to choose between cards and a status message.
 * card assembles each post from its JSON, using photos for images and lvPill for the level badge.
 * Taps go either to NClick with the shell or to MTap, which hands the card's own JSON object to
 * MomCtl or PeopleCtl. Photo sizes itself from its loaded image, and Line draws each card's bottom
 * divider.
 */
package com.lannodor.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * People → Moments tab: the Following / Featured switch and the feed of moment cards.
 */
public class NMoments extends LinearLayout {
    /**
     * Shell that supplies the selected tab name, the server base URL and the screen width, and
     * that receives the NClick taps.
     */
    private final NativeShell s;
    /**
     * Both rows are cleared and refilled on every bind, so they hold no state of their own between
     * calls.
     */
    private final LinearLayout titles, list;
    private final ScrollView scroll;

    public NMoments(Context c, NativeShell s) {
        super(c);
        NUi.shrink(this, 0.88f);
        this.s = s;
        setOrientation(VERTICAL);
        titles = new LinearLayout(c); titles.setOrientation(HORIZONTAL); titles.setGravity(Gravity.CENTER);
        addView(titles, new LayoutParams(-1, NUi.dp(44)));
        scroll = new ScrollView(c); scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(true);
        list = new LinearLayout(c); list.setOrientation(VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 lets the scroll view take all the height left under the 44dp
        // tab row.
        addView(scroll, new LayoutParams(-1, 0, 1));
    }

    /**
     * The selected tab gets larger, darker text and a dark 10x3dp underline. The unselected one
     * keeps a transparent underline of the same size, so both tabs stay the same height.
     */
    private View tab(Context c, String t, boolean on) {
        LinearLayout ll = new LinearLayout(c); ll.setOrientation(VERTICAL); ll.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView tv = NUi.tv(c, t, on ? 24 : 19, on ? 0xFF16233B : 0xFF6B7890, true); ll.addView(tv);
        View uu = new View(c); uu.setBackground(NUi.rect(on ? 0xFF16233B : 0x00000000, 2));
        LayoutParams p = new LayoutParams(NUi.dp(10), NUi.dp(3)); p.topMargin = NUi.dp(3); ll.addView(uu, p);
        ll.setPadding(NUi.dp(10), NUi.dp(4), NUi.dp(10), NUi.dp(4));
        // The tab label itself is passed to NClick, so it must match the strings that bind
        // compares against s.mom.
        ll.setOnClickListener(new NClick(s, 4, t, null, false));
        return ll;
    }

    /**
     * Takes unix seconds and truncates the elapsed time to whole minutes, then hours, then days.
     * For example, 150 minutes gives h=2, so "2 hours ago", and 1500 minutes gives h=25 and dd=1,
     * so "1 day ago". A timestamp in the future gives a negative m, which reads "just now".
     */
    static String ago(long unix) {
        long m = (System.currentTimeMillis() - unix * 1000L) / 60000L;
        if (m < 1) return "just now";
        if (m < 60) return m + " min ago";
        long h = m / 60; if (h < 24) return h + (h == 1 ? " hour ago" : " hours ago");
        long dd = h / 24; return dd + (dd == 1 ? " day ago" : " days ago");
    }

    public void bind(JSONObject state) {
        Context c = getContext();
        titles.removeAllViews();
        // Rebuilding the tabs on each bind makes the highlighted tab follow s.mom.
        titles.addView(tab(c, "Following", s.mom.equals("Following")));
        titles.addView(tab(c, "Featured", s.mom.equals("Featured")));

        JSONObject res = state.optJSONObject("mom");
        // The offset is read before the list is cleared, because emptying the content clamps the
        // scroll position to zero.
        int keep = scroll.getScrollY();
        list.removeAllViews();
        // When state has no "mom" object, the list is left empty with no message.
        if (res != null) {
            String st = res.optString("st");
            if (st.equals("ok")) {
                JSONArray arr = res.optJSONArray("list");
                // A missing "list" array still produces the trailing spacer and restores the
                // scroll position.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    if (m != null) list.addView(card(c, m, i));
                }
                // Trailing spacer, so the last card can scroll up past the bottom edge.
                list.addView(NUi.gap(c, 90));
                // The saved offset is restored only on the "ok" path; status messages always start
                // at the top.
                scroll.scrollTo(0, keep);
            } else {
                // Any status other than "ok", "loading" or "err", including an empty one, counts
                // as an empty feed, and the message depends on the selected tab.
                String txt = st.equals("loading") ? "Loading…"
                        : st.equals("err") ? "Could not load moments.\nCheck your internet."
                        : (s.mom.equals("Following") ? "Moments you and your follows post will show up here."
                            : "No moments yet. Tap the pencil to post the first one.");
                TextView e = NUi.center(c, txt, 17, 0xFF6B7890);
                e.setPadding(NUi.dp(20), NUi.dp(22), NUi.dp(20), 0);
                list.addView(e);
                // A Retry link is added only after a load error.
                if (st.equals("err")) {
                    TextView r = NUi.tv(c, "Retry", 16, 0xFF2357BC, true); r.setGravity(Gravity.CENTER);
                    r.setLayoutParams(new ViewGroup.LayoutParams(-1, -2)); r.setPadding(0, NUi.dp(18), 0, 0);
                    r.setOnClickListener(new NClick(s, 15, "mr", "1", false));
                    list.addView(r);
                }
            }
        }
    }

    View card(Context c, JSONObject m, int i) {
        // The id may be any JSON type; it is turned into a string for the image URLs and the
        // viewer arguments.
        String id = String.valueOf(m.opt("id"));
        String by = m.optString("by");
        boolean mine = m.optBoolean("mine");
        LinearLayout card = new LinearLayout(c); card.setOrientation(VERTICAL);
        card.setPadding(0, NUi.dp(14), 0, NUi.dp(12));
        card.setBackground(new Line());
        LayoutParams lp = new LayoutParams(-1, -2); lp.setMargins(NUi.dp(14), 0, NUi.dp(14), 0);
        card.setLayoutParams(lp);

        // head: avatar + name + follow/Following + ⋯
        LinearLayout head = new LinearLayout(c); head.setOrientation(HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // 1) identity — takes the remaining width; the name ellipsizes
        LinearLayout who = new LinearLayout(c); who.setOrientation(HORIZONTAL); who.setGravity(Gravity.CENTER_VERTICAL);
        NAvatar av = new NAvatar(c, 40, -1);
        String ip = m.optString("av");
        // Own posts pass "@me" as the avatar source. Other posts pass their "av" value, or an
        // empty array when it is blank, and the emoji is also handed to the avatar.
        av.set(mine ? new String[]{"@me"} : (ip.length() > 0 ? new String[]{ip} : new String[]{}), m.optString("emoji"), 1, -1);
        who.addView(av);
        LinearLayout nm = new LinearLayout(c); nm.setOrientation(VERTICAL); nm.setPadding(NUi.dp(10), 0, 0, 0);
        LinearLayout nr = new LinearLayout(c); nr.setOrientation(HORIZONTAL); nr.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = NUi.tv(c, m.optString("name"), 16, 0xFF16233B, true); name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nr.addView(name);
        // The level pill appears only for levels above zero.
        int lv = m.optInt("lv"); if (lv > 0) nr.addView(lvPill(c, lv));
        nm.addView(nr);
        TextView ag = NUi.tv(c, ago(m.optLong("at")), 13, 0xFF6B7890, false); ag.setPadding(0, NUi.dp(3), 0, 0); nm.addView(ag);
        who.addView(nm);
        // tapping the identity block opens the poster
        who.setOnClickListener(new NClick(s, 12, by, null, false));
        head.addView(who, new LayoutParams(0, -2, 1));   // weight 1 → takes free space, can shrink
        // 2) Follow/Following — hidden on own posts
        if (!mine) {
            // The "followed" flag picks both the label and the style: a grey pill for Following,
            // an orange gradient for Follow.
            boolean fol = m.optBoolean("followed");
            TextView fb = NUi.tv(c, fol ? "Following" : "Follow", 15, fol ? 0xFF6B7890 : 0xFFFFFFFF, false);
            if (fol) fb.setBackground(NUi.rect(0xFFEAE6DF, 18));   // grey pill
            else { android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFC928, 0xFFFFA90A});
                g.setCornerRadius(NUi.dp(18)); fb.setBackground(g); }
            fb.setPadding(NUi.dp(18), NUi.dp(7), NUi.dp(18), NUi.dp(7));
            // Kind 3 toggles the follow, sending the inverse of the card's current "followed"
            // value.
            fb.setOnClickListener(new MTap(3, m));
            head.addView(fb);
        }
        // 3) ⋯ menu
        TextView dots = NUi.tv(c, "⋯", 22, 0xFF6B7890, true); dots.setPadding(NUi.dp(12), 0, NUi.dp(4), 0);
        dots.setOnClickListener(new MTap(2, m));
        head.addView(dots);
        card.addView(head);

        // text
        String text = m.optString("text");
        if (text.length() > 0) {
            TextView tv = NUi.tv(c, text, 15, 0xFF3A3226, false); tv.setLineSpacing(0, 1.15f);
            tv.setPadding(0, NUi.dp(10), 0, 0); card.addView(tv);
        }
        // images
        int imgs = m.optInt("imgs");
        // imgs is a count, and the images are fetched by index from 0 to imgs-1.
        if (imgs > 0) card.addView(photos(c, id, imgs));

        // actions: ❤ n   💬 n
        LinearLayout act = new LinearLayout(c); act.setOrientation(HORIZONTAL); act.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        act.setPadding(0, NUi.dp(8), 0, 0);
        boolean liked = m.optBoolean("liked");
        LinearLayout he = new LinearLayout(c); he.setOrientation(HORIZONTAL); he.setGravity(Gravity.CENTER_VERTICAL);
        he.setPadding(NUi.dp(8), NUi.dp(4), NUi.dp(18), NUi.dp(4));
        // When "liked" is set, both the icon and the count turn blue.
        he.addView(new NIcon(c, "like", liked ? 0xFF2357BC : 0xFF6B7890, 20));
        he.addView(NUi.tv(c, "  " + m.optInt("likes"), 15, liked ? 0xFF2357BC : 0xFF6B7890, false));
        he.setOnClickListener(new MTap(0, m));
        act.addView(he);
        LinearLayout cm = new LinearLayout(c); cm.setOrientation(HORIZONTAL); cm.setGravity(Gravity.CENTER_VERTICAL);
        cm.setPadding(NUi.dp(4), NUi.dp(4), NUi.dp(4), NUi.dp(4));
        cm.addView(new NIcon(c, "comment", 0xFF6B7890, 20));
        cm.addView(NUi.tv(c, "  " + m.optInt("cc"), 15, 0xFF6B7890, false));
        cm.setOnClickListener(new MTap(1, m));
        act.addView(cm);
        card.addView(act);
        return card;
    }

    private View lvPill(Context c, int lv) {
        NLv b = new NLv(c, lv, 18);
        LayoutParams lp = new LayoutParams(-2, -2); lp.leftMargin = NUi.dp(6); b.setLayoutParams(lp);
        return b;
    }

    private View photos(Context c, String id, int imgs) {
        // Every image URL has the form base/api/moments/img/<id>/<index>.jpg.
        String base = s.base() + "/api/moments/img/" + id + "/";
        // A single image uses Photo, which follows the image's aspect ratio and is decoded with a
        // 900 cap. Several images go into a square grid with a 400 cap.
        if (imgs == 1) {
            Photo iv = new Photo(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(NUi.rect(0xFFEFEBE4, 6)); iv.setClipToOutline(true);
            iv.setOutlineProvider(new NAvatar.Clip(NUi.dp(6)));
            LayoutParams lp = new LayoutParams(-1, -2); lp.gravity = Gravity.LEFT; lp.topMargin = NUi.dp(10);
            iv.setLayoutParams(lp);
            NImg.load(iv, new String[]{base + "0.jpg"}, 900);   // decode size cap
            iv.setOnClickListener(new NClick(s, 15, "mv", id + ":0", false));
            return iv;
        }
        LinearLayout col = new LinearLayout(c); col.setOrientation(VERTICAL);
        LayoutParams colLp = new LayoutParams(-1, -2); colLp.topMargin = NUi.dp(10); col.setLayoutParams(colLp);
        // Three cells share the shell width minus 36dp. If the result is under 60dp, as when the
        // shell has not been measured yet (width 0 gives a negative value), 100dp is used instead.
        int cell = (s.getWidth() - NUi.dp(36)) / 3; if (cell < NUi.dp(60)) cell = NUi.dp(100);
        // Rounds up to whole rows: 4 images give 2 rows, the second holding one cell.
        int rows = (imgs + 2) / 3;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(c); row.setOrientation(HORIZONTAL);
            for (int k = 0; k < 3; k++) {
                // Stops filling the last, partial row once every image has a cell.
                int idx = r * 3 + k; if (idx >= imgs) break;
                ImageView iv = new ImageView(c);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(NUi.rect(0xFFEFEBE4, 6)); iv.setClipToOutline(true);
                iv.setOutlineProvider(new NAvatar.Clip(NUi.dp(6)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, cell);
                // Only the first two cells in a row get a right gap, so the third sits flush.
                lp.rightMargin = (k < 2 ? NUi.dp(4) : 0); lp.bottomMargin = NUi.dp(4);
                row.addView(iv, lp);
                NImg.load(iv, new String[]{base + idx + ".jpg"}, 400);
                // The viewer argument is "id:index", matching the URL index of the tapped cell.
                iv.setOnClickListener(new NClick(s, 15, "mv", id + ":" + idx, false));
            }
            col.addView(row);
        }
        return col;
    }

    /** Sizes itself to the image's own aspect ratio: at most 80% of the available width
        and at most 190dp high. */
    static class Photo extends ImageView {
        Photo(Context c) { super(c); }

        /**
         * Ignores the height spec and derives both sizes from the width spec and the image ratio.
         * Example with density 2: a 1000x500 image gives r=0.5 and maxW=1000, so w=min(800,
         * 380/0.5=760)=760 and the height is 380, which is the 190dp cap. Because w is never more
         * than dp(190)/r, w*r never exceeds 190dp.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int maxW = View.MeasureSpec.getSize(wSpec);
            float r = 1f;   // h/w ratio; square until the image tells us otherwise
            android.graphics.drawable.Drawable d = getDrawable();
            if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
                r = (float) d.getIntrinsicHeight() / d.getIntrinsicWidth();
            // A 1:5 tall image (r=5) is clamped to 2.3, and a very wide one to 0.5.
            r = Math.max(0.5f, Math.min(2.3f, r));                       // keep very tall/wide sane
            float w = Math.min(maxW * 0.8f, NUi.dp(190) / r);            // width .8, height ≤190dp
            setMeasuredDimension(Math.round(w), Math.round(w * r));
        }

        @Override public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
            super.setImageDrawable(drawable);
            // The measured size depends on the drawable, so a newly set image forces a new measure
            // pass.
            requestLayout();     // re-measure once the image is known
        }
        @Override public void setImageBitmap(android.graphics.Bitmap bm) { super.setImageBitmap(bm); requestLayout(); }
    }

    static class Line extends android.graphics.drawable.Drawable {
        final android.graphics.Paint p = new android.graphics.Paint();
        Line() { p.setColor(0x16000000); }
        @Override public void draw(android.graphics.Canvas c) {
            android.graphics.Rect r = getBounds();
            // Draws a line two thirds of a dp thick, and at least 1px, along the bottom edge of
            // the card.
            c.drawRect(r.left, r.bottom - Math.max(1, NUi.dp(1) * 2 / 3), r.right, r.bottom, p);
        }
        /**
         * Alpha and color filters are ignored; the paint color is always the one set in the
         * constructor.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    static class MTap implements View.OnClickListener {
        final int w; final JSONObject m;
        MTap(int which, JSONObject mm) { w = which; m = mm; }
        public void onClick(View v) {
            // Kind 0 likes, 1 opens comments, 2 opens the more menu, and any other value toggles
            // the follow. Each receives the same JSON object the card was built from.
            if (w == 0) MomCtl.like(m);
            else if (w == 1) MomCtl.comments(m);
            else if (w == 2) MomCtl.more(m);
            else PeopleCtl.follow(m.optString("by"), !m.optBoolean("followed", false));   // card Follow/Following
        }
    }
}
