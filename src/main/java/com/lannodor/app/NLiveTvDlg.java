/*
 * Shows a bottom-sheet dialog listing live TV channels that the server returns page by page,
 * filtered by category, language and a debounced search query. All state lives in static fields,
 * so only one sheet exists at a time: open tears down any earlier sheet, builds the view tree and
 * then fetches page one. Each fetch increments a sequence counter, and the callback drops any
 * response whose sequence is no longer the latest, so rapid filter taps or typing never mix two
 * lists. Tapping a row asks VrCtl to play the channel for the room, if the user is allowed, and
 * closes the sheet. Dismissal cancels a pending search and clears the view references.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live TV browser as a native bottom sheet. Tapping a channel plays it in the room. */
final class NLiveTvDlg {

    /**
     * The private constructor prevents instances; everything is driven through the static open and
     * close.
     */
    private NLiveTvDlg() {}

    /**
     * renderLangs reads LANGS and LANG_LBL with the same index, so both arrays must keep the same
     * length and order. The LANGS value is what is sent as the lang parameter; LANG_LBL is only
     * the chip text.
     */
    private static final String[] LANGS =
            {"All", "Hindi", "Bengali", "Bhojpuri", "Punjabi", "Tamil", "Telugu", "Marathi", "Gujarati", "English", "Urdu"};
    private static final String[] LANG_LBL =
            {"\uD83C\uDF10 All Lang", "\uD83C\uDDEE\uD83C\uDDF3 Hindi", "\u09AC\u09BE\u0982\u09B2\u09BE Bengali", "Bhojpuri", "Punjabi", "Tamil", "Telugu", "Marathi", "Gujarati", "English", "Urdu"};
    /**
     * CATS pairs with CAT_LBL by index in the same way. "India" comes first and matches the
     * default curCat.
     */
    private static final String[] CATS =
            {"India", "All", "Movies", "Music", "News", "Sports", "Entertainment", "Kids", "Documentary", "Comedy", "Religious"};
    private static final String[] CAT_LBL =
            {"\uD83C\uDDEE\uD83C\uDDF3 India", "\uD83C\uDF10 All", "\uD83C\uDFAC Movies", "\uD83C\uDFB5 Music", "\uD83D\uDCF0 News", "\uD83C\uDFCF Sports", "\uD83C\uDFAD Entertainment", "\uD83E\uDDF8 Kids", "\uD83D\uDCDA Documentary", "\uD83D\uDE02 Comedy", "\uD83D\uDE4F Religious"};

    /**
     * dlg is non-null only while a sheet is built and showing. act is never cleared by close or
     * dismissal, so it can outlive the sheet.
     */
    private static Dialog dlg = null; private static MainActivity act = null;
    private static LinearLayout listBox = null; private static LinearLayout catRow = null; private static LinearLayout langRow = null;
    private static TextView countTv = null; private static TextView statusTv = null; private static TextView moreBtn = null;
    private static EditText searchEt = null; private static ScrollView listSv = null;
    /**
     * close never resets these filters, so reopening the sheet keeps the last category, language
     * and query; open writes curQuery back into the search box.
     */
    private static String curCat = "India"; private static String curLang = "All"; private static String curQuery = "";
    /**
     * reqSeq only grows and identifies the newest request. hasMore comes from the last successful
     * response and gates the "more" action.
     */
    private static String activeUrl = ""; private static int curPage = 1; private static int reqSeq = 0; private static boolean hasMore = false; private static int reqPage = 1;

    /**
     * Main-looper handler used only to debounce search typing.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable instance, so removeCallbacks can cancel a pending search before a
     * new one is scheduled or the sheet goes away.
     */
    private static final Runnable SEARCH_RUN = () -> fetch(1, true);

    /**
     * Cancels the pending search, dismisses quietly (any Throwable from dismiss is swallowed),
     * then nulls the view fields so late callbacks see them as null. dismiss also fires OnGone,
     * which clears the same fields again.
     */
    static void close() {
        handler.removeCallbacks(SEARCH_RUN);
        try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignored) {}
        dlg = null; listBox = null; catRow = null; langRow = null; countTv = null; statusTv = null; moreBtn = null; searchEt = null; listSv = null;
    }

    /**
     * Does nothing for a null or finishing activity. Otherwise it closes any existing sheet first,
     * so two sheets never share the static fields.
     */
    static void open(MainActivity a, String currentUrl) {
        if (a == null || a.isFinishing()) return;
        // activeUrl marks the channel already playing so addRow can highlight it; a null URL
        // becomes "", which never matches.
        close(); act = a; activeUrl = currentUrl == null ? "" : currentUrl; curPage = 1;
        // A full-screen, title-less theme whose window is then pinned to the bottom over a
        // translucent backdrop. ADJUST_RESIZE shrinks the sheet when the keyboard opens instead of
        // covering the search field.
        dlg = new Dialog(a, android.R.style.Theme_Black_NoTitleBar);
        Window win = dlg.getWindow();
        if (win != null) { win.setBackgroundDrawable(new ColorDrawable(0x99000000)); win.setGravity(Gravity.BOTTOM); win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }

        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1A0D36, 0xFF0E081F, 0xFF080512});
        // The radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded by 22dp.
        gd.setCornerRadii(new float[]{NUi.dp(22), NUi.dp(22), NUi.dp(22), NUi.dp(22), 0, 0, 0, 0});
        gd.setStroke(NUi.dp(1), 0x44FF3D7F); root.setBackground(gd); root.setPadding(NUi.dp(14), NUi.dp(12), NUi.dp(14), NUi.dp(14));

        View handle = new View(a); handle.setBackground(NUi.rect(0x44FFFFFF, 3));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(NUi.dp(42), NUi.dp(4)); hp.gravity = Gravity.CENTER_HORIZONTAL; hp.bottomMargin = NUi.dp(10); root.addView(handle, hp);
        LinearLayout head = new LinearLayout(a); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout hl = new LinearLayout(a); hl.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleLine = new LinearLayout(a); titleLine.setOrientation(LinearLayout.HORIZONTAL); titleLine.setGravity(Gravity.CENTER_VERTICAL); titleLine.addView(NUi.tv(a, "\uD83D\uDCFA Live TV", 18, Color.WHITE, true));
        TextView live = NUi.tv(a, "\u25CF LIVE", 9, Color.WHITE, true); GradientDrawable lbg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF1E56, 0xFFFF5E2B}); lbg.setCornerRadius(NUi.dp(8)); live.setBackground(lbg); live.setPadding(NUi.dp(6), NUi.dp(2), NUi.dp(6), NUi.dp(2));
        // The title column takes weight 1 with zero width, pushing the YouTube and close buttons
        // to the right edge. countTv shows a placeholder until the first successful response.
        LinearLayout.LayoutParams live2 = new LinearLayout.LayoutParams(-2, -2); live2.leftMargin = NUi.dp(8); titleLine.addView(live, live2); hl.addView(titleLine); countTv = NUi.tv(a, "Loading channels\u2026", 11, 0xAAFFFFFF, false); hl.addView(countTv); head.addView(hl, new LinearLayout.LayoutParams(0, -2, 1));
        // The YouTube button goes through ActClick("yt"), which closes this sheet before calling
        // VrCtl.openSmart(1).
        TextView yt = NUi.tv(a, "\u25B6 YouTube", 12, Color.WHITE, true); yt.setGravity(Gravity.CENTER); GradientDrawable ytBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF2E93, 0xFF8A2EFF}); ytBg.setCornerRadius(NUi.dp(16)); ytBg.setStroke(NUi.dp(1), 0x66FFFFFF); yt.setBackground(ytBg); yt.setPadding(NUi.dp(12), NUi.dp(6), NUi.dp(12), NUi.dp(6)); yt.setOnClickListener(new ActClick("yt")); LinearLayout.LayoutParams ytLp = new LinearLayout.LayoutParams(-2, -2); ytLp.rightMargin = NUi.dp(8); head.addView(yt, ytLp);
        TextView x = NUi.tv(a, "\u2715", 14, Color.WHITE, true); x.setGravity(Gravity.CENTER); x.setBackground(NUi.oval(0x33FFFFFF)); x.setOnClickListener(new ActClick("close")); head.addView(x, new LinearLayout.LayoutParams(NUi.dp(32), NUi.dp(32))); root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout sr = new LinearLayout(a); sr.setOrientation(LinearLayout.HORIZONTAL); sr.setGravity(Gravity.CENTER_VERTICAL); GradientDrawable sBg = new GradientDrawable(); sBg.setColor(0xFF1E123B); sBg.setCornerRadius(NUi.dp(14)); sBg.setStroke(NUi.dp(1), 0x44FFFFFF); sr.setBackground(sBg); sr.setPadding(NUi.dp(12), NUi.dp(2), NUi.dp(8), NUi.dp(2));
        // The saved query is set before the TextWatcher is attached on the next line, so restoring
        // it does not schedule a search; open's own fetch at the end already uses curQuery.
        sr.addView(NUi.tv(a, "\uD83D\uDD0D", 14, 0xAAFFFFFF, false)); searchEt = new EditText(a); searchEt.setHint("Search Live TV channel (e.g. News, Movies, Sports\u2026)"); searchEt.setHintTextColor(0x77FFFFFF); searchEt.setTextColor(Color.WHITE); searchEt.setTextSize(13); searchEt.setSingleLine(true); searchEt.setBackground(null); searchEt.setText(curQuery); searchEt.setPadding(NUi.dp(8), NUi.dp(8), NUi.dp(8), NUi.dp(8));
        searchEt.addTextChangedListener(new SearchWatch()); sr.addView(searchEt, new LinearLayout.LayoutParams(0, -2, 1)); TextView clr = NUi.tv(a, "\u2715", 12, 0xAAFFFFFF, true); clr.setGravity(Gravity.CENTER); clr.setOnClickListener(new ActClick("clear")); sr.addView(clr, new LinearLayout.LayoutParams(NUi.dp(28), NUi.dp(28))); LinearLayout.LayoutParams srL = new LinearLayout.LayoutParams(-1, -2); srL.topMargin = NUi.dp(10); root.addView(sr, srL);

        // langRow and catRow are assigned before renderLangs and renderCats run, because both
        // return early while their row is null.
        HorizontalScrollView lsc = new HorizontalScrollView(a); lsc.setHorizontalScrollBarEnabled(false); langRow = new LinearLayout(a); langRow.setOrientation(LinearLayout.HORIZONTAL); lsc.addView(langRow); LinearLayout.LayoutParams lscL = new LinearLayout.LayoutParams(-1, -2); lscL.topMargin = NUi.dp(10); root.addView(lsc, lscL); renderLangs();
        HorizontalScrollView csc = new HorizontalScrollView(a); csc.setHorizontalScrollBarEnabled(false); catRow = new LinearLayout(a); catRow.setOrientation(LinearLayout.HORIZONTAL); csc.addView(catRow); LinearLayout.LayoutParams cscL = new LinearLayout.LayoutParams(-1, -2); cscL.topMargin = NUi.dp(7); cscL.bottomMargin = NUi.dp(8); root.addView(csc, cscL); renderCats();

        // statusTv doubles as the retry control: a tap always triggers a fresh page-one fetch,
        // whatever message it shows.
        statusTv = NUi.tv(a, "Loading Live TV channels\u2026", 13, 0xCCFFFFFF, false); statusTv.setGravity(Gravity.CENTER); statusTv.setPadding(NUi.dp(12), NUi.dp(24), NUi.dp(12), NUi.dp(24)); statusTv.setOnClickListener(new ActClick("retry")); root.addView(statusTv, new LinearLayout.LayoutParams(-1, -2));
        // listBox and moreBtn share one column inside the ScrollView, so the More button sits
        // below the last row and scrolls with the list.
        listSv = new ScrollView(a); listSv.setVerticalScrollBarEnabled(false); LinearLayout inner = new LinearLayout(a); inner.setOrientation(LinearLayout.VERTICAL); listBox = new LinearLayout(a); listBox.setOrientation(LinearLayout.VERTICAL); inner.addView(listBox, new LinearLayout.LayoutParams(-1, -2));
        moreBtn = NUi.tv(a, "Load More Channels", 13, Color.WHITE, true); moreBtn.setGravity(Gravity.CENTER); GradientDrawable mb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF33205E, 0xFF231545}); mb.setCornerRadius(NUi.dp(14)); mb.setStroke(NUi.dp(1), 0x5500E5FF); moreBtn.setBackground(mb); moreBtn.setPadding(NUi.dp(16), NUi.dp(11), NUi.dp(16), NUi.dp(11)); moreBtn.setOnClickListener(new ActClick("more")); moreBtn.setVisibility(View.GONE); LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(-1, -2); moreLp.topMargin = NUi.dp(10); moreLp.bottomMargin = NUi.dp(8); inner.addView(moreBtn, moreLp);
        // Zero height with weight 1 lets the list fill the space left between the chip rows and
        // the footer tip.
        listSv.addView(inner, new FrameLayout.LayoutParams(-1, -2)); root.addView(listSv, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView tip = NUi.tv(a, "\uD83D\uDCFA Live TV plays in Video Mode only (synced for everyone in the room)", 10.5f, 0x88FFFFFF, false); tip.setGravity(Gravity.CENTER); LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-1, -2); tipLp.topMargin = NUi.dp(6); root.addView(tip, tipLp);

        // The sheet is 78% of the screen height; on a 2400px-tall display that gives
        // Math.round(1872.0) = 1872px.
        int h = Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.78f);
        // The height is applied to both the content and the window so the window really is full
        // width and h tall. The dismiss listener is attached before show so every dismissal path
        // clears state.
        dlg.setContentView(root, new ViewGroup.LayoutParams(-1, h)); if (win != null) win.setLayout(-1, h); dlg.setOnDismissListener(new OnGone());
        // fetch must come after show, because fetch returns early while the dialog is not showing.
        dlg.show(); fetch(1, true);
    }

    /**
     * Rebuilds every language chip from scratch. The selected chip is the one whose value equals
     * curLang ignoring case, and it gets the bold cyan gradient.
     */
    private static void renderLangs() {
        if (act == null || langRow == null) return; langRow.removeAllViews();
        for (int i = 0; i < LANGS.length; i++) {
            final String v = LANGS[i]; boolean sel = v.equalsIgnoreCase(curLang);
            TextView c = NUi.tv(act, LANG_LBL[i], 11.5f, sel ? 0xFF0A1024 : 0xCCFFFFFF, sel); c.setGravity(Gravity.CENTER);
            GradientDrawable bg; if (sel) { bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF00F5D4, 0xFF00BBF9}); bg.setStroke(NUi.dp(1), 0xAAFFFFFF);} else { bg = new GradientDrawable(); bg.setColor(0xFF1A1038); bg.setStroke(NUi.dp(1), 0x3300E5FF); }
            bg.setCornerRadius(NUi.dp(14)); c.setBackground(bg); c.setPadding(NUi.dp(11), NUi.dp(5), NUi.dp(11), NUi.dp(5)); c.setOnClickListener(new LangClick(v));
            // Only chips after the first get a left margin, so the row starts flush.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); if (i > 0) lp.leftMargin = NUi.dp(6); langRow.addView(c, lp);
        }
    }

    /**
     * Same rebuild as renderLangs, but for categories against curCat, with a red-orange gradient
     * for the selected chip.
     */
    private static void renderCats() {
        if (act == null || catRow == null) return; catRow.removeAllViews();
        for (int i = 0; i < CATS.length; i++) {
            final String v = CATS[i]; boolean sel = v.equalsIgnoreCase(curCat);
            TextView c = NUi.tv(act, CAT_LBL[i], 12, sel ? Color.WHITE : 0xCCFFFFFF, sel); c.setGravity(Gravity.CENTER);
            GradientDrawable bg; if (sel) { bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF1E56, 0xFFFF7A18}); bg.setStroke(NUi.dp(1), 0xAAFFFFFF);} else { bg = new GradientDrawable(); bg.setColor(0xFF211342); bg.setStroke(NUi.dp(1), 0x33FFFFFF); }
            bg.setCornerRadius(NUi.dp(16)); c.setBackground(bg); c.setPadding(NUi.dp(12), NUi.dp(6), NUi.dp(12), NUi.dp(6)); c.setOnClickListener(new CatClick(v));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); if (i > 0) lp.leftMargin = NUi.dp(7); catRow.addView(c, lp);
        }
    }

    /**
     * Returns unless the sheet is showing. ++reqSeq makes this request the newest, so earlier
     * in-flight responses are ignored. A fresh load clears the rows and shows the loading status;
     * a load-more keeps the rows and only relabels the button.
     */
    private static void fetch(int page, boolean fresh) {
        if (dlg == null || !dlg.isShowing()) return; final int seq = ++reqSeq; reqPage = page;
        if (fresh) { if (listBox != null) listBox.removeAllViews(); if (moreBtn != null) moreBtn.setVisibility(View.GONE); if (statusTv != null) { statusTv.setText("Loading Live TV channels\u2026"); statusTv.setVisibility(View.VISIBLE); } }
        else if (moreBtn != null) moreBtn.setText("Loading\u2026");
        // Sends the Api.enc-encoded category, language and query with the page number and a limit
        // of 60 per page. Example: page 1 of India/All with no query asks for page=1&limit=60 with
        // an empty q.
        Api.get("/api/vr/tv?cat=" + Api.enc(curCat) + "&lang=" + Api.enc(curLang) + "&q=" + Api.enc(curQuery) + "&page=" + page + "&limit=60", 2, 25000, new TvCb(seq, fresh));
    }

    /**
     * Remembers which request it answers and whether its items replace the list (page one) or are
     * appended to it (load-more).
     */
    static final class TvCb implements Api.Callback { final int seq; final boolean reset; TvCb(int seq, boolean reset) { this.seq = seq; this.reset = reset; }
        @Override public void done(Api.Result res) {
            // Ignore stale responses and responses after the sheet was closed
            if (seq != reqSeq || dlg == null || !dlg.isShowing() || act == null) return;
            // On failure, a fresh load turns the status line into a retry prompt. A load-more
            // keeps its rows and restores the button label while leaving it visible, so the user
            // can tap again.
            if (res == null || !res.ok || res.json == null) { if (reset && statusTv != null) { statusTv.setText("Could not load Live TV list \u2014 tap here to retry"); statusTv.setVisibility(View.VISIBLE); } if (moreBtn != null) moreBtn.setText("Load More Channels"); return; }
            curPage = reqPage;
            // A missing total shows 0, and a missing has_more counts as false, which hides the
            // More button.
            int total = res.json.optInt("total", 0); hasMore = res.json.optBoolean("has_more", false); JSONArray items = res.json.optJSONArray("items");
            // With lang All and cat News this reads "N Live Channels • News"; with Tamil it reads
            // "N Live Channels • Tamil • News".
            if (countTv != null) countTv.setText(total + " Live Channels \u2022 " + ("All".equalsIgnoreCase(curLang) ? curCat : curLang + " \u2022 " + curCat));
            // Fresh results replace whatever is in the list; load-more results are appended below
            // the existing rows.
            if (reset && listBox != null) listBox.removeAllViews();
            // An empty page on a fresh load shows a query-specific or category message. On a
            // load-more the status is left alone and the More button is simply hidden.
            if (items == null || items.length() == 0) { if (reset && statusTv != null) { statusTv.setText(curQuery.length() > 0 ? "No channels found for \"" + curQuery + "\"" : "No channels in this category"); statusTv.setVisibility(View.VISIBLE); } if (moreBtn != null) moreBtn.setVisibility(View.GONE); return; }
            if (statusTv != null) statusTv.setVisibility(View.GONE);
            // Null entries are skipped here, and addRow skips entries without a url, so fewer rows
            // than items can appear.
            for (int i = 0; i < items.length(); i++) { JSONObject ch = items.optJSONObject(i); if (ch != null) addRow(ch); }
            if (moreBtn != null) { moreBtn.setText("Load More Channels"); moreBtn.setVisibility(hasMore ? View.VISIBLE : View.GONE); }
            // Only a fresh list jumps back to the top; load-more keeps the scroll position.
            if (reset && listSv != null) listSv.scrollTo(0, 0);
        }
    }

    /**
     * Reads each field with a default and drops channels with an empty url. A row counts as active
     * only when activeUrl is non-empty and equals the channel url exactly.
     */
    private static void addRow(JSONObject ch) {
        if (act == null || listBox == null) return; String title = ch.optString("name", "Live TV"); String src = ch.optString("url", ""); String logo = ch.optString("logo", ""); String cat = ch.optString("cat", "Live"); String lang = ch.optString("lang", ""); if (src.length() == 0) return; boolean isActive = (activeUrl.length() > 0 && activeUrl.equals(src));
        LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(isActive ? 0xFF281754 : 0xFF170D30); bg.setCornerRadius(NUi.dp(14)); bg.setStroke(NUi.dp(isActive ? 1.4f : 1), isActive ? 0xFF00E5FF : 0x26FFFFFF); row.setBackground(bg); row.setPadding(NUi.dp(10), NUi.dp(9), NUi.dp(10), NUi.dp(9)); row.setOnClickListener(new ChClick(src, title, logo, cat));
        // The TV emoji is always added underneath. An ImageView is stacked over it and loaded
        // through NImg at a 64dp size only when the logo is an http or https URL.
        FrameLayout th = new FrameLayout(act); th.setBackground(NUi.rect(0xFF26184A, 10)); TextView fb = NUi.tv(act, "\uD83D\uDCFA", 18, Color.WHITE, false); fb.setGravity(Gravity.CENTER); th.addView(fb, new FrameLayout.LayoutParams(-1, -1)); if (logo.startsWith("http://") || logo.startsWith("https://")) { ImageView io = new ImageView(act); io.setScaleType(ImageView.ScaleType.FIT_CENTER); io.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3)); th.addView(io, new FrameLayout.LayoutParams(-1, -1)); NImg.load(io, new String[]{logo}, NUi.dp(64)); } row.addView(th, new LinearLayout.LayoutParams(NUi.dp(46), NUi.dp(38)));
        // The meta line shows the category alone, or "cat • lang" when a language is given,
        // followed by a fixed red LIVE marker.
        LinearLayout tcol = new LinearLayout(act); tcol.setOrientation(LinearLayout.VERTICAL); TextView tt = NUi.tv(act, title, 13.5f, Color.WHITE, true); tt.setSingleLine(true); tt.setEllipsize(TextUtils.TruncateAt.END); tcol.addView(tt); LinearLayout meta = new LinearLayout(act); meta.setOrientation(LinearLayout.HORIZONTAL); meta.setGravity(Gravity.CENTER_VERTICAL); TextView mc = NUi.tv(act, lang.length() > 0 ? cat + " \u2022 " + lang : cat, 10.5f, 0xAAFFFFFF, false); mc.setSingleLine(true); meta.addView(mc); meta.addView(NUi.tv(act, "  \u2022  \u25CF LIVE", 10, 0xFFFF5277, true)); LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-1, -2); metaLp.topMargin = NUi.dp(2); tcol.addView(meta, metaLp); LinearLayout.LayoutParams tcolLp = new LinearLayout.LayoutParams(0, -2, 1); tcolLp.leftMargin = NUi.dp(10); tcolLp.rightMargin = NUi.dp(8); row.addView(tcol, tcolLp);
        // The active row gets a cyan "▶ LIVE" pill and every other row a pink "Watch" pill. The
        // pill has no listener of its own, so taps on it reach the row's ChClick.
        TextView pb = NUi.tv(act, isActive ? "\u25B6 LIVE" : "Watch", 11.5f, isActive ? 0xFF0A1024 : Color.WHITE, true); pb.setGravity(Gravity.CENTER); GradientDrawable pbBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, isActive ? new int[]{0xFF00F5D4, 0xFF00BBF9} : new int[]{0xFFFF2E93, 0xFF9B2CFF}); pbBg.setCornerRadius(NUi.dp(14)); pb.setBackground(pbBg); pb.setPadding(NUi.dp(12), NUi.dp(6), NUi.dp(12), NUi.dp(6)); row.addView(pb, new LinearLayout.LayoutParams(-2, -2)); LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2); rLp.topMargin = NUi.dp(7); listBox.addView(row, rLp);
    }

    /**
     * Trims the text and restarts a 350 ms timer on every change, so typing "news" quickly
     * triggers one fetch 350 ms after the last key. The clear button's setText("") goes through
     * here too, so clearing reloads after the same delay.
     */
    static final class SearchWatch implements TextWatcher { @Override public void beforeTextChanged(CharSequence s, int i, int c, int a2) {} @Override public void onTextChanged(CharSequence s, int i, int b, int c) {} @Override public void afterTextChanged(Editable s) { curQuery = s == null ? "" : s.toString().trim(); handler.removeCallbacks(SEARCH_RUN); handler.postDelayed(SEARCH_RUN, 350); } }
    /**
     * Dispatches on the key string. "more" does nothing unless the last response reported
     * has_more, and it requests the page after curPage without clearing the list.
     */
    static final class ActClick implements View.OnClickListener { final String k; ActClick(String k) { this.k = k; } @Override public void onClick(View v) { if ("close".equals(k)) { close(); return; } if ("yt".equals(k)) { close(); VrCtl.openSmart(1); return; } if ("clear".equals(k)) { if (searchEt != null) searchEt.setText(""); return; } if ("retry".equals(k)) { fetch(1, true); return; } if ("more".equals(k) && hasMore) fetch(curPage + 1, false); } }
    /**
     * Tapping the already selected category does nothing. Otherwise the chips are redrawn and page
     * one is reloaded, keeping the language and query.
     */
    static final class CatClick implements View.OnClickListener { final String cat; CatClick(String c) { this.cat = c; } @Override public void onClick(View v) { if (cat.equalsIgnoreCase(curCat)) return; curCat = cat; renderCats(); fetch(1, true); } }
    static final class LangClick implements View.OnClickListener { final String lang; LangClick(String l) { this.lang = l; } @Override public void onClick(View v) { if (lang.equalsIgnoreCase(curLang)) return; curLang = lang; renderLangs(); fetch(1, true); } }
    /**
     * Users who fail VrCtl.canCtl get a toast and the sheet stays open. Otherwise the channel's
     * url, name, logo and cat go to VrCtl.playTv before the sheet closes.
     */
    static final class ChClick implements View.OnClickListener { final String url, name, logo, cat; ChClick(String url, String name, String logo, String cat) { this.url = url; this.name = name; this.logo = logo; this.cat = cat; } @Override public void onClick(View v) { if (!VrCtl.canCtl()) { if (act != null) act.natToast("Only the room owner or an admin can change Live TV"); return; } VrCtl.playTv(url, name, logo, cat); close(); } }
    /**
     * Runs on every dismissal (back press, outside tap or close) and nulls the view fields so
     * pending callbacks and clicks find no sheet. act and the filter fields are kept for the next
     * open.
     */
    static final class OnGone implements DialogInterface.OnDismissListener { @Override public void onDismiss(DialogInterface d) { if (d != dlg) return; handler.removeCallbacks(SEARCH_RUN); dlg = null; listBox = null; catRow = null; langRow = null; countTv = null; statusTv = null; moreBtn = null; searchEt = null; listSv = null; } }
}
