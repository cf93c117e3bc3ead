/*
 * Builds a full-screen local-music page with a tab strip, a search box, a song count, a recycled
 * song list and a now-playing bar with a seek control. apply() takes JSON snapshots: "music"
 * snapshots refresh the page state and the song arrays, and "mp" snapshots go to progress(), which
 * updates only playback position and play state. setSongs() fills parallel arrays, and refilter()
 * turns the search text into the `view` index array that Adapter reads to draw rows. Listeners
 * share this object's fields: Seek sets `dragging`, which stops snapshots from moving the thumb.
 * User actions leave as "mu:*" command strings, through send() or NRoomTop.Tap.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

// Local-music player page built from native widgets (ListView recycles, so long song lists scroll smoothly).
// It paints {"kind":"music",...} snapshots and sends one "mu:*" command per action through MusicCtl.
public class NMusic extends FrameLayout {

    /**
     * Short aliases for the two layout-size constants, used throughout the view building.
     */
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT, MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int YELLOW = 0xFF2357BC, DARK = 0xFF1C1C1C, TAB_TXT = 0xFF2357BC;
    static final int ORANGE = 0xFF2357BC, ORANGE_TXT = 0xFF2357BC;
    /**
     * The owning activity; statusH() reads its insTop, and it is handed to every NRoomTop.Tap
     * click handler.
     */
    final MainActivity act;

    /**
     * Root vertical column; setInsets assumes its first child is the top band, so the constructor
     * must keep adding that band first.
     */
    private final LinearLayout col;
    private final TextView tabLocal, tabRecent, countTv, msgTv, retry, barTitle, posTv, durTv;
    private final EditText search;
    private final ListView list;
    /**
     * Holds a reference back to this page, so it always reads the current arrays and nView rather
     * than a copy.
     */
    private final Adapter adapter = new Adapter(this);
    private final LinearLayout msgBox, bar;
    private final Glyph barGlyph;
    private final SeekBar seek;
    /**
     * Dark strip laid over the bottom inset band; it is shown together with the now-playing bar so
     * the bar's colour reaches the screen edge.
     */
    private final View fill;

    // Song data (parallel arrays + a precomputed lowercase key for fast instant filtering).
    long[] ids = new long[0]; String[] titles = new String[0], artists = new String[0], keys = new String[0];
    /**
     * `view` holds indexes into the song arrays for rows that pass the filter; only the first
     * nView entries are valid. `count` is the number of parsed songs, which can be below the array
     * length when entries were skipped.
     */
    int[] view = new int[0]; int nView = 0; private int count = 0;
    /**
     * curId 0 means no current song; `dragging` is true while the user holds the seek thumb.
     */
    long curId = 0; boolean playing = false, loaded = false, denied = false, dragging = false;
    /**
     * Last known duration, in the seconds that fmt() formats; it also sets the seek bar maximum.
     */
    int dur = 0;
    /**
     * `last` is the most recent "music" snapshot text, kept to skip identical repeats; hide()
     * clears it so the same snapshot can reopen the page. `empty` is the message shown when no
     * rows match.
     */
    String tab = "local", empty = "", last = "";
    /**
     * Insets last passed to setInsets; the layout itself reads act.insTop through statusH().
     */
    int insTop = 0, insBot = 0;

    /**
     * Creates every child once, in a fixed order: top band, search row, count line, list area,
     * then the bar. The column is focusable in touch mode so hideKb() can pull focus away from the
     * search field.
     */
    public NMusic(Context ctx, MainActivity a) {
        super(ctx); act = a;
        NUi.init(ctx);
        setBackgroundColor(0xFFFFFFFF); setClickable(true);
        col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL); col.setFocusableInTouchMode(true);
        addView(col, new LayoutParams(MATCH, MATCH));
        // Dark strip over the bottom inset band; the column is padded by the same height in setInsets.
        fill = new View(ctx); fill.setBackgroundColor(0xFF1C1C1C); fill.setVisibility(GONE);
        // Starts at zero height; setInsets gives it the bottom inset height.
        addView(fill, new LayoutParams(MATCH, 0, Gravity.BOTTOM));

        // ── Top band: tabs and Back pinned to its bottom ──
        FrameLayout aw = new FrameLayout(ctx); aw.setBackgroundColor(ORANGE);
        LinearLayout tabs = new LinearLayout(ctx); tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabLocal  = tabView(ctx, "Local",     "mu:tab:local");
        tabRecent = tabView(ctx, "Play List", "mu:tab:recent");
        tabs.addView(tabLocal, new LinearLayout.LayoutParams(WRAP, NUi.dp(36)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(WRAP, NUi.dp(36));
        rp.leftMargin = NUi.dp(6); tabs.addView(tabRecent, rp);
        LayoutParams trp = new LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        trp.bottomMargin = NUi.dp(10); aw.addView(tabs, trp);
        FrameLayout back = new FrameLayout(ctx);
        back.addView(new Glyph(ctx, Glyph.BACK, 0xFFFFFFFF), new LayoutParams(NUi.dp(28), NUi.dp(28), Gravity.CENTER));
        back.setOnClickListener(new NRoomTop.Tap(act, "mu:back"));
        LayoutParams bp = new LayoutParams(NUi.dp(44), NUi.dp(44), Gravity.BOTTOM | Gravity.LEFT);
        bp.leftMargin = NUi.dp(4); bp.bottomMargin = NUi.dp(7); aw.addView(back, bp);
        // Header height is taken from the insets known at construction and recomputed in setInsets
        // when they change.
        col.addView(aw, new LinearLayout.LayoutParams(MATCH, headH()));

        // ── Search box ──
        LinearLayout sRow = new LinearLayout(ctx); sRow.setOrientation(LinearLayout.HORIZONTAL);
        sRow.setGravity(Gravity.CENTER_VERTICAL); sRow.setBackground(NUi.rect(0xFFF0F0F0, 21)); sRow.setPadding(NUi.dp(14), 0, NUi.dp(14), 0);
        Glyph mag = new Glyph(ctx, Glyph.SEARCH, 0xFF999999);
        sRow.addView(mag, new LinearLayout.LayoutParams(NUi.dp(24), NUi.dp(24)));
        search = new EditText(ctx); search.setHint("Search music"); search.setHintTextColor(0xFF999999);
        search.setTextColor(0xFF222222); search.setTextSize(16); search.setSingleLine(true); search.setBackground(null);
        search.setPadding(NUi.dp(8), 0, 0, 0); search.setInputType(android.text.InputType.TYPE_CLASS_TEXT); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Filtering is live: every edit to the search text runs refilter().
        search.addTextChangedListener(new Watch(this));
        // The keyboard search action only hides the keyboard; it does not filter again.
        search.setOnEditorActionListener(new Act(this));
        sRow.addView(search, new LinearLayout.LayoutParams(0, MATCH, 1));
        LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(MATCH, NUi.dp(42));
        srp.setMargins(NUi.dp(14), NUi.dp(12), NUi.dp(14), NUi.dp(4)); col.addView(sRow, srp);

        // ── Count line ──
        countTv = NUi.tv(ctx, "", 15, 0xFF888888, false);
        countTv.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(6));
        col.addView(countTv, new LinearLayout.LayoutParams(MATCH, WRAP));

        // ── List + message overlay ──
        FrameLayout mid = new FrameLayout(ctx);
        // The list is the only scrolling part, and its rows are recycled by Adapter.getView.
        list = new ListView(ctx); list.setVerticalScrollBarEnabled(false);
        list.setDivider(new ColorDrawable(0xFFEEEEEE)); list.setDividerHeight(1); list.setSelector(new ColorDrawable(0x14000000));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemTap(this));
        mid.addView(list, new LayoutParams(MATCH, MATCH));
        msgBox = new LinearLayout(ctx); msgBox.setOrientation(LinearLayout.VERTICAL);
        msgBox.setGravity(Gravity.CENTER_HORIZONTAL); msgBox.setPadding(NUi.dp(24), NUi.dp(50), NUi.dp(24), NUi.dp(20));
        msgTv = NUi.center(ctx, "", 15, 0xFF999999); msgBox.addView(msgTv);
        retry = NUi.tv(ctx, "Try again", 16, 0xFFFFFFFF, true); retry.setGravity(Gravity.CENTER);
        retry.setBackground(NUi.rect(ORANGE, 21)); retry.setPadding(NUi.dp(26), 0, NUi.dp(26), 0);
        retry.setOnClickListener(new NRoomTop.Tap(act, "mu:retry"));
        LinearLayout.LayoutParams rbp = new LinearLayout.LayoutParams(WRAP, NUi.dp(42)); rbp.topMargin = NUi.dp(14);
        msgBox.addView(retry, rbp); msgBox.setVisibility(GONE);
        mid.addView(msgBox, new LayoutParams(MATCH, WRAP, Gravity.TOP));
        // Zero height with weight 1 makes the list area take whatever height the header, search
        // row, count line and bar leave over.
        col.addView(mid, new LinearLayout.LayoutParams(MATCH, 0, 1));

        // ── Bottom now-playing bar: play/pause button, title and a seek bar under it ──
        bar = new LinearLayout(ctx); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF1C1C1C); bar.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(16), NUi.dp(10));
        FrameLayout pb = new FrameLayout(ctx); pb.setBackground(NUi.oval(ORANGE));
        barGlyph = new Glyph(ctx, Glyph.PLAY, 0xFFFFFFFF);
        pb.addView(barGlyph, new FrameLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));
        pb.setOnClickListener(new NRoomTop.Tap(act, "mu:toggle"));
        bar.addView(pb, new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44)));
        LinearLayout info = new LinearLayout(ctx); info.setOrientation(LinearLayout.VERTICAL);
        barTitle = NUi.tv(ctx, "", 14, 0xFFFFFFFF, false); barTitle.setSingleLine(true); barTitle.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(barTitle, new LinearLayout.LayoutParams(MATCH, WRAP));
        LinearLayout sk = new LinearLayout(ctx); sk.setOrientation(LinearLayout.HORIZONTAL); sk.setGravity(Gravity.CENTER_VERTICAL);
        posTv = NUi.tv(ctx, "00:00", 13, 0xFFDDDDDD, false); sk.addView(posTv, new LinearLayout.LayoutParams(WRAP, WRAP));
        // A maximum of 1 keeps the bar valid until a real duration arrives.
        seek = new SeekBar(ctx); seek.setMax(1); seek.setPadding(NUi.dp(10), 0, NUi.dp(10), 0);
        seek.setProgressTintList(ColorStateList.valueOf(ORANGE)); seek.setThumbTintList(ColorStateList.valueOf(ORANGE));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF555555));
        seek.setOnSeekBarChangeListener(new Seek(this));
        sk.addView(seek, new LinearLayout.LayoutParams(0, NUi.dp(24), 1));
        durTv = NUi.tv(ctx, "00:00", 13, 0xFFDDDDDD, false); sk.addView(durTv, new LinearLayout.LayoutParams(WRAP, WRAP));
        LinearLayout.LayoutParams skp = new LinearLayout.LayoutParams(MATCH, WRAP); skp.topMargin = NUi.dp(4); info.addView(sk, skp);
        LinearLayout.LayoutParams infop = new LinearLayout.LayoutParams(0, WRAP, 1); infop.leftMargin = NUi.dp(12);
        bar.addView(info, infop);
        // The bar stays hidden until a snapshot names a nonzero current song.
        bar.setVisibility(GONE); col.addView(bar, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Paints the initial "local" tab selection.
        styleTabs();
    }

    /**
     * Builds one tab label whose click sends its fixed "mu:tab:*" command.
     */
    private TextView tabView(Context ctx, String label, String tag) {
        TextView t = NUi.tv(ctx, label, 17, 0xFFFFFFFF, false); t.setGravity(Gravity.CENTER);
        t.setMinWidth(NUi.dp(112));
        t.setPadding(NUi.dp(18), 0, NUi.dp(18), 0);
        t.setOnClickListener(new NRoomTop.Tap(act, tag)); return t;
    }

    /**
     * Any tab value other than "recent" highlights Local, so an unknown tab still leaves one tab
     * selected.
     */
    private void styleTabs() {
        boolean recent = tab.equals("recent");
        tabLocal.setBackground(recent ? null : NUi.rect(0xFFFFFFFF, 18));
        tabLocal.setTextColor(recent ? 0xFFFFFFFF : ORANGE_TXT);
        tabRecent.setBackground(recent ? NUi.rect(0xFFFFFFFF, 18) : null);
        tabRecent.setTextColor(recent ? ORANGE_TXT : 0xFFFFFFFF);
    }

    /**
     * Uses the activity's top inset if it has one, then the system status-bar dimension, and
     * finally 30 dp if neither is available.
     */
    private int statusH() {
        if (act.insTop > 0) return act.insTop;
        try {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Exception ignored) {}
        return NUi.dp(30);
    }
    /**
     * Header height is the status area plus a 54 dp band, so the tabs and Back button sit below
     * the status bar.
     */
    private int headH() { return statusH() + NUi.dp(54); }

    /**
     * Padding the column by the bottom inset keeps content above the system band while `fill`
     * covers that band. Sizes are written back only when they differ, to avoid extra layout
     * passes. Any failure is swallowed.
     */
    void setInsets(int top, int bottom) {
        insTop = top; insBot = bottom;
        try {
            col.setPadding(0, 0, 0, bottom);
            LayoutParams flp = (LayoutParams) fill.getLayoutParams();
            if (flp.height != bottom) { flp.height = bottom; fill.setLayoutParams(flp); }
            View head = col.getChildAt(0); ViewGroup.LayoutParams hlp = head.getLayoutParams();
            int hh = headH(); if (hlp.height != hh) { hlp.height = hh; head.setLayoutParams(hlp); }
        } catch (Exception ignored) {}
    }

    // ── Commands out ──
    void send(String qs) { MusicCtl.tap(qs); }
    /**
     * Maps a list position through `view` to a song id. For example, with view = [0, 3, 5],
     * position 2 sends the id stored at ids[5]. Positions outside 0..nView-1 are ignored.
     */
    void songAt(int i) { if (i < 0 || i >= nView) return; hideKb(); send("mu:song:" + ids[view[i]]); }

    /**
     * Toast failures are swallowed so a notice never interrupts the caller.
     */
    void toast(String m) { try { Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {} }
    /**
     * After hiding the soft keyboard, focus moves to the column so the search field stops holding
     * the cursor.
     */
    void hideKb() { try {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    } catch (Exception ignored) {}
    try { col.requestFocus(); } catch (Exception ignored) {} }

    // ── In / out ──
    private void hide() { last = ""; if (getVisibility() == GONE) return; hideKb(); NUi.ghostOut(this); setVisibility(GONE); search.setText(""); }

    // Applies a JSON snapshot: {"kind":"music",...} for the page, {"kind":"mp",...} for playback progress.
    public void apply(String json) {
        // A null snapshot is ignored.
        if (json == null) return;
        // While MusicCtl reports the page open, only snapshots flagged "j":1 are applied.
        if (MusicCtl.isOpen() && json.indexOf("\"j\":1") < 0) return;
        try {
            // A missing kind becomes "", which falls into the non-music branch below and closes
            // the page.
            JSONObject r = new JSONObject(json); String kind = r.optString("kind", "");
            // Playback progress only: update the bar and seek without rebuilding the list.
            if (kind.equals("mp")) { progress(r); return; }
            // Identical snapshot text is dropped before any parsing work or view refresh.
            if (json.equals(last)) return; last = json;
            if (!kind.equals("music")) { hide(); return; }                     // not local-music mode → close the page
            tab = r.optString("tab", "local");
            loaded = r.optInt("loaded", 0) == 1; denied = r.optInt("denied", 0) == 1;
            empty = r.optString("empty", "No songs found on this phone.");
            JSONArray l = r.optJSONArray("l");
            // With no "l" array, the current song list and filter stay as they are.
            if (l != null) setSongs(l);
            long cur = r.optLong("cur", 0); boolean pl = r.optInt("pl", 0) == 1; int d = r.optInt("dur", 0);
            // Must be computed before curId is overwritten on the next line.
            boolean curChanged = cur != curId;
            curId = cur; playing = pl; barGlyph.setKind(pl ? Glyph.PAUSE : Glyph.PLAY);
            // The bar and the inset strip are shown or hidden together, based only on whether a
            // current song exists.
            boolean hasCur = cur != 0; bar.setVisibility(hasCur ? VISIBLE : GONE); fill.setVisibility(hasCur ? VISIBLE : GONE);
            barTitle.setText(r.optString("ct", ""));
            // A zero duration still leaves a maximum of 1, so the seek bar is never given a zero
            // range.
            if (d != dur || curChanged) { dur = d; seek.setMax(Math.max(1, d)); durTv.setText(fmt(d)); }
            // A new song restarts the thumb at 00:00, unless the user is dragging, in which case
            // their position is left alone.
            if (curChanged && !dragging) { seek.setProgress(0); posTv.setText(fmt(0)); }
            // Refreshing the adapter redraws every row, so the highlight and the pause glyph
            // follow curId and `playing`.
            styleTabs(); adapter.notifyDataSetChanged(); showState();
            // The slide-in runs only when the page goes from hidden to visible; later snapshots
            // refresh it in place.
            if (getVisibility() != VISIBLE) { setVisibility(VISIBLE); NUi.slideIn(this); col.requestFocus(); }
        } catch (Exception ignored) {}
    }

    // Live no-flicker playback update: progress + play-state only. `dur` is needed to clamp the seek thumb.
    private void progress(JSONObject r) {
        // Progress snapshots are ignored while the page is hidden.
        if (getVisibility() != VISIBLE) return;
        int d = r.optInt("dur", 0), pos = r.optInt("pos", 0); boolean pl = r.optInt("pl", 0) == 1;
        // Rows are redrawn only when the play state flips, because the current row's glyph shows
        // pause or play.
        if (pl != playing) { playing = pl; barGlyph.setKind(pl ? Glyph.PAUSE : Glyph.PLAY); adapter.notifyDataSetChanged(); }
        // Duration can change mid-song, so the seek range and the duration label follow it here as
        // well.
        if (d != dur) { dur = d; seek.setMax(Math.max(1, d)); durTv.setText(fmt(d)); }
        // The thumb is clamped to the duration, but the label shows the raw position. For example,
        // pos 185 with dur 180 puts the thumb at 180 and the label at 03:05. While dragging, the
        // user's thumb wins.
        if (!dragging) { seek.setProgress(Math.min(pos, Math.max(1, d))); posTv.setText(fmt(pos)); }
    }

    private void setSongs(JSONArray l) {
        // `k` counts only entries that are arrays. With five entries and one null, `count` becomes
        // 4 and the last array slots stay unused. Missing fields default to id 0, title "Song" and
        // an empty artist.
        int n = l.length(); long[] i2 = new long[n]; String[] t2 = new String[n], a2 = new String[n], k2 = new String[n]; int k = 0;
        for (int i = 0; i < n; i++) { JSONArray it = l.optJSONArray(i); if (it == null) continue;
            i2[k] = it.optLong(0, 0); t2[k] = it.optString(1, "Song"); a2[k] = it.optString(2, "");
            // The search key is the title, a space and the artist, lowercased, so a query can
            // match either field or span both, as in "song artist".
            k2[k] = (t2[k] + " " + a2[k]).toLowerCase(); k++; }
        // The new arrays replace the old ones all at once, and the filter is reapplied so the
        // current search text still applies.
        ids = i2; titles = t2; artists = a2; keys = k2; count = k; refilter();
    }

    /**
     * Trims and lowercases the query, then keeps each song whose key contains it. An empty query
     * keeps every song, so typing " Rock " matches any key containing "rock".
     */
    void refilter() {
        String q = search.getText().toString().trim().toLowerCase();
        // Sized to `count` because at most every song can match; `n` ends as the number of
        // matches.
        int[] v = new int[count]; int n = 0;
        for (int i = 0; i < count; i++) if (q.length() == 0 || keys[i].indexOf(q) >= 0) v[n++] = i;
        view = v; nView = n; adapter.notifyDataSetChanged(); showState();
    }

    /**
     * Messages take precedence in this order: loading, then permission denied (with the retry
     * button), then no matches. The message box is hidden when none applies.
     */
    private void showState() {
        String msg = ""; boolean showRetry = false;
        if (!loaded) msg = "Loading songs…";
        else if (denied) { msg = "Permission is needed to play songs.\nGo to Phone Settings > Apps > Voice Room > Permissions > Music and audio and allow it."; showRetry = true; }
        else if (nView == 0) msg = empty;
        // The count line stays blank while loading or when permission is denied.
        countTv.setText(loaded && !denied ? nView + " songs" : "");
        msgTv.setText(msg); retry.setVisibility(showRetry ? VISIBLE : GONE);
        msgBox.setVisibility(msg.length() > 0 ? VISIBLE : GONE);
    }

    /**
     * Negative input clamps to 0 and gives "00:00". 65 gives "01:05". 3725 gives hours 1, minutes
     * 2, seconds 5, so "01:02:05". Ten hours or more are not zero-padded: 36000 gives "10:00:00".
     */
    static String fmt(int s) {
        int h = Math.max(0, s) / 3600, m = (Math.max(0, s) % 3600) / 60, sec = Math.max(0, s) % 60;
        String mm = (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
        return h > 0 ? ((h >= 10 ? "" : "0") + h + ":" + mm) : mm;
    }

    // ── Drawn icon: play triangle, pause bars, search lens, back chevron or next ──
    static class Glyph extends View {
        /**
         * Icon kinds; BACK is drawn by the final else branch, so any other value also draws the
         * chevron.
         */
        static final int PLAY = 0, PAUSE = 1, SEARCH = 2, BACK = 3, NEXT = 4;
        final int color; int kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Path path = new Path();
        /**
         * The colour is fixed at construction; only the kind can change later.
         */
        Glyph(Context ctx, int kind, int color) { super(ctx); this.kind = kind; this.color = color;
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * Redraws only when the kind actually changes, which keeps frequent play-state updates
         * cheap.
         */
        void setKind(int k) { if (kind != k) { kind = k; invalidate(); } }
        @Override protected void onDraw(Canvas c) {
            // All coordinates are fractions of the view's current width and height, so each icon
            // scales to whatever size it is given.
            float w = getWidth(), h = getHeight(); paint.setColor(color);
            if (kind == PLAY) { paint.setStyle(Paint.Style.FILL); path.reset(); path.moveTo(w * .38f, h * .24f); path.lineTo(w * .76f, h * .50f); path.lineTo(w * .38f, h * .76f); path.close(); c.drawPath(path, paint); }
            else if (kind == PAUSE) { paint.setStyle(Paint.Style.FILL);
                float top = h * .25f, bot = h * .75f;
                c.drawRect(w * .31f, top, w * .44f, bot, paint);
                c.drawRect(w * .56f, top, w * .69f, bot, paint); }
            else if (kind == NEXT) {   // solid triangle + bar (distinct from BACK's stroked chevron)
                paint.setStyle(Paint.Style.FILL);
                path.reset(); path.moveTo(w * .25f, h * .17f); path.lineTo(w * .67f, h * .50f); path.lineTo(w * .25f, h * .83f); path.close();
                c.drawPath(path, paint);
                c.drawRect(w * .71f, h * .17f, w * .83f, h * .83f, paint); }
            else if (kind == SEARCH) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(NUi.dp(2));
                c.drawCircle(w * .45f, h * .45f, w * .26f, paint); c.drawLine(w * .65f, h * .65f, w * .84f, h * .84f, paint); }
            else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(NUi.dp(2.6f));
                path.reset(); path.moveTo(w * .62f, h * .24f); path.lineTo(w * .36f, h * .50f); path.lineTo(w * .62f, h * .76f);
                c.drawPath(path, paint); }
        }
    }

    // ── Custom rows ──
    static class Row extends LinearLayout {
        /**
         * List row: title and artist stacked on the left, a round play/pause badge on the right.
         */
        final TextView titleTv, artistTv; final Glyph glyph;
        Row(Context ctx) { super(ctx); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8)); setMinimumHeight(NUi.dp(58));
            LinearLayout info = new LinearLayout(ctx); info.setOrientation(VERTICAL);
            titleTv = NUi.tv(ctx, "", 15, 0xFF222222, false); titleTv.setTypeface(Typeface.create("sans-serif-medium", 0));
            titleTv.setSingleLine(true); titleTv.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(titleTv, new LinearLayout.LayoutParams(MATCH, WRAP));
            artistTv = NUi.tv(ctx, "", 12.5f, 0xFF9A9A9A, false); artistTv.setSingleLine(true); artistTv.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(MATCH, WRAP); ap.topMargin = NUi.dp(3);
            info.addView(artistTv, ap);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, WRAP, 1); ip.rightMargin = NUi.dp(12);
            addView(info, ip);
            FrameLayout bList = new FrameLayout(ctx); bList.setBackground(NUi.oval(ORANGE));
            glyph = new Glyph(ctx, Glyph.PLAY, 0xFFFFFFFF);
            bList.addView(glyph, new FrameLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
            addView(bList, new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
        }
    }
    /**
     * The row count is the filtered count nView; the item id is simply the row position.
     */
    static class Adapter extends BaseAdapter {
        final NMusic s; Adapter(NMusic x) { s = x; }
        @Override public int getCount() { return s.nView; }
        @Override public Object getItem(int p) { return null; }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View cv, ViewGroup parent) {
            // Reuses a recycled row when it is a Row, and builds a new one only otherwise.
            Row row = (cv instanceof Row) ? (Row) cv : new Row(parent.getContext());
            // An out-of-range position returns the row without binding it.
            if (p < 0 || p >= s.nView) return row;
            int i = s.view[p];
            // The current song gets the accent title colour, and its badge shows pause only while
            // playing.
            boolean now = s.ids[i] == s.curId;
            row.titleTv.setText(s.titles[i]); row.titleTv.setTextColor(now ? ORANGE : 0xFF222222);
            // The artist line is collapsed when empty, so a title-only row is not padded by a
            // blank line.
            row.artistTv.setText(s.artists[i]); row.artistTv.setVisibility(s.artists[i].length() > 0 ? VISIBLE : GONE);
            row.glyph.setKind(now && s.playing ? Glyph.PAUSE : Glyph.PLAY);
            return row;
        }
    }
    static class ItemTap implements AdapterView.OnItemClickListener {
        final NMusic s; ItemTap(NMusic x) { s = x; }
        /**
         * The position passed in is a list position; songAt maps it through the filter.
         */
        @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) { s.songAt(pos); }
    }
    static class Watch implements TextWatcher {
        final NMusic s; Watch(NMusic x) { s = x; }
        @Override public void beforeTextChanged(CharSequence c, int a, int b2, int d) {}
        @Override public void onTextChanged(CharSequence c, int a, int b2, int d) {}
        /**
         * Refilters after each edit, once the text is final.
         */
        @Override public void afterTextChanged(Editable e) { s.refilter(); }
    }
    static class Act implements TextView.OnEditorActionListener {
        final NMusic s; Act(NMusic x) { s = x; }
        /**
         * Consumes every editor action and only hides the keyboard, since filtering has already
         * happened while typing.
         */
        @Override public boolean onEditorAction(TextView v, int a, KeyEvent e) { s.hideKb(); return true; }
    }
    /**
     * While dragging, only the position label follows the finger. A single "mu:seek:" command with
     * the final progress is sent on release, and `dragging` keeps incoming snapshots from moving
     * the thumb in the meantime.
     */
    static class Seek implements SeekBar.OnSeekBarChangeListener {
        final NMusic s; Seek(NMusic x) { s = x; }
        @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) { if (fromUser) s.posTv.setText(fmt(p)); }
        @Override public void onStartTrackingTouch(SeekBar b) { s.dragging = true; }
        @Override public void onStopTrackingTouch(SeekBar b) { s.dragging = false; s.send("mu:seek:" + b.getProgress()); }
    }
}
