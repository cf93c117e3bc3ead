/*
 * Builds two pieces of profile UI. photos() asks AlbumCtl which of four slots hold a photo and
 * lays out a fixed four-column row of tiles. Each tile gets its own tap listener: ViewTap for a
 * visitor, MineTap for the owner, and AddTap on the owner's first empty slot. Sticky is a colored
 * bar with a tab strip that registers on a ScrollView's tree observer and shows or hides itself as
 * the page scrolls. Callers use set() to give it a title and a threshold, and set() runs the
 * scroll check itself so the bar starts in the right state.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shared pieces for the Profile surfaces (my profile + other profile):
 *   - the photo row (tap to preview, mine: view/replace/remove/add),
 *   - the sticky top bar that appears after scrolling the page.
 */
final class ProfKit {

    /**
     * Accent color shared by the sticky bar background and the tab underline.
     */
    static final int TEAL = 0xFF1ECBA0;

    private ProfKit() {}

    /**
     * The photo section. Returns null when there is nothing to show
     * (no uid, or someone else's profile with no photos). For the owner it
     * shows one add tile. Each photo previews on tap; "mine" adds replace/remove.
     */
    static View photos(Context c,final NativeShell shell, final String uid, final boolean mine, final Runnable onChange) {
        if (uid == null || uid.length() == 0) return null;
        // The result is read only at indices 1 through 4, so a non-null array needs at least five
        // entries. A null result counts as no photos everywhere below, which still gives the owner
        // an add tile.
        final boolean[] has = AlbumCtl.slots(uid, onChange);
        int count = 0;
        for (int i = 1; has != null && i <= 4; i++) if (has[i]) count++;
        // Visitors get nothing for an empty album, so callers must handle a null view.
        if (!mine && count == 0) return null;

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(NUi.dp(14), NUi.dp(16), NUi.dp(14), NUi.dp(8));
        TextView title = NUi.tv(c, "Photos", 18, 0xFF16233B, true);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Example: photos in slots 1 and 3 give count 2 and the label 2/4.
        if (mine) head.addView(NUi.tv(c, count + "/4", 14, 0xFF9A9AA2, false));
        col.addView(head);

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(NUi.dp(10), 0, NUi.dp(10), NUi.dp(6));

        // gather existing urls in order 1..4 for "view all"
        final java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
        // Built once and shared by every visitor tile listener; its order follows slot numbers,
        // not tap order.
        for (int i = 1; has != null && i <= 4; i++) if (has[i]) urls.add(AlbumCtl.url(uid, i));

        boolean addDone = false;
        int shown = 0;
        for (int i = 1; i <= 4; i++) {
            boolean exists = (has != null && has[i]);
            // A slot gets a tile if it holds a photo, or if it is the owner's first empty slot;
            // later empty slots are skipped. Example for the owner with photos in slots 1 and 3:
            // slot 1 photo, slot 2 add tile, slot 3 photo, slot 4 skipped, so shown ends at 3.
            boolean last = exists || (mine && !addDone);
            if (!last) continue;
            FrameLayout cell = new FrameLayout(c);
            GradientDrawable cbg = new GradientDrawable();
            cbg.setColor(0xFFECECF1);
            cbg.setCornerRadius(NUi.dp(12));
            cell.setBackground(cbg);
            // Clipping to the outline makes the rounded background corners also trim the cropped
            // image.
            cell.setClipToOutline(true);
            if (exists) {
                ImageView iv = new ImageView(c);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                NImg.load(iv, new String[]{ AlbumCtl.url(uid, i) }, NUi.dp(84) * 2);
                cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                // The owner's tile opens an action dialog for this slot. A visitor's tile opens
                // the viewer starting at this photo, with the rest of the album after it.
                if (mine) cell.setOnClickListener(new MineTap(shell, uid, i, onChange));
                else cell.setOnClickListener(new ViewTap(shell, AlbumCtl.url(uid, i), urls));
            } else {
                // add tile, mine only
                cell.addView(new NIcon(c, "plus", 0xFF9A9AA2, 30),
                    new FrameLayout.LayoutParams(NUi.dp(30), NUi.dp(30), Gravity.CENTER));
                // The add tile always sits on the lowest empty slot number, so a picked photo
                // fills the first free slot.
                cell.setOnClickListener(new AddTap(i, onChange));
                addDone = true;
            }
            // Zero width with weight 1 splits the row equally among four columns, whether they are
            // tiles or spacers.
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, NUi.dp(84), 1);
            cl.leftMargin = NUi.dp(4); cl.rightMargin = NUi.dp(4);
            row.addView(cell, cl);
            shown++;
        }
        // pad empty columns so photos keep a fixed size
        for (int i = shown; i < 4; i++) {
            // Spacers use the same weight and margins as tiles. Continuing the example, the
            // owner's three tiles get one spacer, while a visitor with the same album sees two
            // tiles and two spacers.
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, NUi.dp(84), 1);
            cl.leftMargin = NUi.dp(4); cl.rightMargin = NUi.dp(4);
            row.addView(new View(c), cl);
        }
        col.addView(row);

        // The hint appears only on the owner's empty album, below the lone add tile.
        if (mine && count == 0) {
            TextView hint = NUi.tv(c, "Add up to 4 photos - everybody who opens your profile sees them", 12, 0xFF9A9AA2, false);
            hint.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(4));
            col.addView(hint);
        }
        return col;
    }

    /**
     * Each visitor tile holds its own URL plus the shared album list.
     */
    static final class ViewTap implements View.OnClickListener {
        final NativeShell shell; final String first; final java.util.ArrayList<String> all;
        ViewTap(NativeShell s, String f, java.util.ArrayList<String> a) { shell = s; first = f; all = a; }
        /**
         * Puts the tapped photo first and the others after it in slot order. Example: album [u1,
         * u2, u3] tapped on u2 gives [u2, u1, u3]. Because the filter uses equals, any other entry
         * with the same URL as the tapped one is dropped.
         */
        public void onClick(View v) {
            java.util.ArrayList<String> order = new java.util.ArrayList<String>();
            order.add(first);
            for (String u : all) if (!u.equals(first)) order.add(u);
            shell.showPhoto(order.toArray(new String[0]));
        }
    }

    /**
     * Serves both as the tile's tap listener and as the listener for the dialog it opens, so the
     * slot index and callback carry over to the chosen action.
     */
    static final class MineTap implements View.OnClickListener, android.content.DialogInterface.OnClickListener {
        final NativeShell shell; final String uid; final int index; final Runnable onChange;
        MineTap(NativeShell s, String u, int i, Runnable r) { shell = s; uid = u; index = i; onChange = r; }
        public void onClick(View v) {
            // If the dialog cannot be built or shown, the tap falls back to viewing this single
            // photo.
            try {
                new android.app.AlertDialog.Builder(v.getContext())
                    .setItems(new String[]{"View", "Replace", "Remove"}, this).show();
            } catch (Throwable t) {
                shell.showPhoto(new String[]{ AlbumCtl.url(uid, index) });
            }
        }
        /**
         * The which argument follows the item array. 0 views, 1 picks a new image into this slot,
         * and any other value removes it; both edits pass onChange on.
         */
        public void onClick(android.content.DialogInterface d, int w) {
            if (w == 0) shell.showPhoto(new String[]{ AlbumCtl.url(uid, index) });
            else if (w == 1) AlbumCtl.pick(index, onChange);
            else AlbumCtl.remove(index, onChange);
        }
    }

    /**
     * Owner's add tile; it only forwards its slot number and callback to the picker.
     */
    static final class AddTap implements View.OnClickListener {
        final int index; final Runnable onChange;
        AddTap(int i, Runnable r) { index = i; onChange = r; }
        public void onClick(View v) { AlbumCtl.pick(index, onChange); }
    }

    /**
     * Views only the first URL of its array; a null or empty array makes the tap do nothing.
     */
    static final class Preview implements View.OnClickListener {
        final NativeShell shell; final String[] urls;
        Preview(NativeShell s, String[] u) { shell = s; urls = u; }
        public void onClick(View v) {
            if (urls != null && urls.length > 0) shell.showPhoto(new String[]{ urls[0] });
        }
    }

    /**
     * The sticky top bar. Hidden at the top of the page; once the page scrolls
     * past the given offset it becomes visible. Back always works; dots only
     * render when a handler is given.
     */
    static final class Sticky extends LinearLayout implements ViewTreeObserver.OnScrollChangedListener {
        /**
         * showAfter is the scroll offset the page must pass before the bar shows. Until set() runs
         * it is 0, so any downward scroll shows the bar.
         */
        final ScrollView scroll; final TextView name; final FrameLayout bar; int showAfter = 0;
        Sticky(Context c, ScrollView s, final View.OnClickListener back, final View.OnClickListener more) {
            super(c);
            this.scroll = s;
            setOrientation(LinearLayout.VERTICAL);
            // Starts hidden; onScrollChanged is the only place that makes it visible.
            setVisibility(View.GONE);
            setElevation(NUi.dp(6));
            // Clickable so that taps on the bar's empty areas are consumed rather than reaching
            // the page underneath.
            setClickable(true);

            bar = new FrameLayout(c);
            bar.setBackgroundColor(TEAL);
            FrameLayout back0 = new FrameLayout(c);
            back0.addView(new NIcon(c, "back", 0xFFFFFFFF, 24), new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
            back0.setOnClickListener(back);
            // Back, name and dots use bottom gravity and a height of 56, so extra height that
            // set() adds to the bar stays above them.
            bar.addView(back0, new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(56), Gravity.LEFT | Gravity.BOTTOM));
            name = NUi.tv(c, "", 18, 0xFFFFFFFF, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-1, NUi.dp(56), Gravity.BOTTOM);
            // Equal side margins of 60 keep the centered name clear of the 52-wide back and dots
            // areas.
            np.leftMargin = NUi.dp(60); np.rightMargin = NUi.dp(60);
            bar.addView(name, np);
            if (more != null) {
                TextView dots = NUi.tv(c, "\u2022\u2022\u2022", 17, 0xFFFFFFFF, true);
                dots.setGravity(Gravity.CENTER);
                dots.setOnClickListener(more);
                bar.addView(dots, new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(56), Gravity.RIGHT | Gravity.BOTTOM));
            }
            addView(bar, new LayoutParams(-1, NUi.dp(56)));

            // A white "Profile" tab strip below the colored bar.
            LinearLayout tab = new LinearLayout(c);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setBackgroundColor(0xFFFFFFFF);
            tab.setPadding(NUi.dp(28), NUi.dp(10), 0, NUi.dp(8));
            tab.addView(NUi.tv(c, "Profile", 18, 0xFF16233B, true));
            View under = new View(c);
            under.setBackground(NUi.rect(TEAL, 2));
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(3));
            up.topMargin = NUi.dp(5); up.leftMargin = NUi.dp(18);
            tab.addView(under, up);
            addView(tab, new LayoutParams(-1, -2));

            // Registration happens here, so every scroll of s runs onScrollChanged on this
            // instance.
            s.getViewTreeObserver().addOnScrollChangedListener(this);
        }
        /** Sets the extra bar height, the shown name and the scroll offset after which the bar appears. */
        void set(int headerH, String nm, int min) {
            // The cast holds because bar was added with this class's own LinearLayout params.
            LayoutParams lp = (LayoutParams) bar.getLayoutParams();
            // headerH is added as given on top of NUi.dp(56).
            lp.height = NUi.dp(56) + headerH;
            bar.setLayoutParams(lp);
            name.setText(nm == null ? "" : nm);
            // The threshold never drops below NUi.dp(60), so a min of 0 or less still needs a
            // short scroll before the bar appears.
            showAfter = Math.max(NUi.dp(60), min);
            // Checked right away so that a page already scrolled past the new threshold shows the
            // bar without waiting for the next scroll.
            onScrollChanged();
        }
        public void onScrollChanged() {
            // The comparison is strict, so sitting exactly at showAfter keeps the bar hidden.
            boolean on = scroll.getScrollY() > showAfter;
            int v = on ? View.VISIBLE : View.GONE;
            // Visibility is only written when it changes, so scroll events that cross no threshold
            // make no calls.
            if (getVisibility() != v) setVisibility(v);
        }
    }
}
