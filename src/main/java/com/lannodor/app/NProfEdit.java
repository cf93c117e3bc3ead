/*
 * Builds a full-screen form for editing a profile: nickname, bio, hometown, birthday, gender,
 * country and a photo. bind() reads the "pm" JSON object once per opening and keeps its values
 * twice, as a baseline (the b* fields) and as working copies that the user edits. Every edit ends
 * in refresh(), which calls dirty() to compare the working copies against the baseline and styles
 * the Save pill to match. All taps go through K to click(), which opens the bottom option sheet,
 * the date picker or the photo actions; a PICK tap writes into the field chosen by pickFor. open()
 * must run before bind(), because open() resets inited and that is what lets the next bind refill
 * the form.
 */
package com.lannodor.app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;

// Full-screen profile editor: big photo at top, label rows below, and a bottom-anchored
// slide-up sheet (white, rounded top, cancel bar) for the option lists.
public class NProfEdit extends FrameLayout {
    /**
     * Each K listener carries one of these ids and click() branches on it, so a new action needs
     * its own value and its own branch there.
     */
    static final int BACK = 0, SAVE = 1, PHOTO = 2, RM = 3, HOME = 4, BDAY = 5,
            GEN = 6, PICK = 7, SHEETX = 8, NONE = 9, CTRY = 10;

    /**
     * The chosen entry is stored as hometown exactly as displayed, and showList highlights by
     * string equality. Editing an entry therefore changes both what gets saved and whether an
     * earlier saved value still shows as selected.
     */
    static final String[] HOMETOWNS = {
            "India-हिन्दी (Hindi)", "India-বাংলা (Bengali)", "India-தமிழ் (Tamil)",
            "India-తెలుగు (Telugu)", "India-मराठी (Marathi)", "India-ગુજરાતી (Gujarati)",
            "India-ਪੰਜਾਬੀ (Punjabi)", "India-ಕನ್ನಡ (Kannada)", "India-മലയാളം (Malayalam)",
            "India-\u0b13\u0b21\u0b3c\u0b3f\u0b06 (Odia)", "India-\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be (Assamese)", "India-اردو (Urdu)",
            "India-English", "Bangladesh", "Nepal", "Pakistan", "Other" };
    /**
     * As with hometowns, the displayed string itself is the stored and saved gender value.
     */
    static final String[] GENDERS = { "Male", "Female", "Other" };

    private final NativeShell sh;
    private final NAvatar av;
    private final EditText nm, bio;
    private final TextView cnt, saveBtn, rmBtn, homeV, genV, bdV, ctV;
    private final ScrollView scroll;
    private final FrameLayout sheet;
    private final LinearLayout sheetPanel;

    /**
     * inited gates the one-time form fill in bind() and keeps dirty() false until that fill has
     * run; photoOn and photoChanged mirror the "photo" and "changed" flags from the latest bind.
     */
    private boolean inited = false, photoOn = false, photoChanged = false;
    private String emoji = "";
    // current (possibly unsaved) values, and the bound snapshot to diff against for "Save" state
    private String hometown = "", birthday = "", gender = "", country = "";
    /**
     * Baseline from the first bind after open(); dirty() diffs the working values against these.
     */
    private String bName = "", bBio = "", bHome = "", bBd = "", bGen = "", bCountry = "";
    // which list the open sheet belongs to: 1 hometown, 2 gender, 3 country
    private int pickFor = 0;

    /**
     * The view tree is built once here; later calls only change its text, visibility and
     * backgrounds.
     */
    public NProfEdit(Context c, NativeShell s) {
        super(c);
        sh = s;
        setBackgroundColor(0xFFFAFAFA);
        setClickable(true); // swallow taps so the page behind doesn't get them

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(-1, -1));

        // top bar: back (left), "Profile Modify" (centered), "Save" (pill button, right)
        FrameLayout bar = new FrameLayout(c);
        FrameLayout back = new FrameLayout(c);
        back.addView(new NIcon(c, "back", 0xFF111111, 26), new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        back.setOnClickListener(new K(this, BACK, null));
        bar.addView(back, new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(56), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        bar.addView(NUi.tv(c, "Profile Modify", 20, 0xFF111111, true), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // The pill gets its background and final text colour in refresh(), not here.
        saveBtn = NUi.tv(c, "Save", 16, 0xFFFFFFFF, true);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setPadding(NUi.dp(22), NUi.dp(10), NUi.dp(22), NUi.dp(10));
        saveBtn.setOnClickListener(new K(this, SAVE, null));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sp.rightMargin = NUi.dp(14);
        bar.addView(saveBtn, sp);
        root.addView(bar, new LinearLayout.LayoutParams(-1, NUi.dp(56)));

        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        // Fill viewport makes the column stretch to the scroll view's height even when the content
        // is shorter.
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(col, new LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the height left under the 56dp bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // --- big avatar with corner pencil badge; tapping opens the photo picker ---
        LinearLayout avWrap = new LinearLayout(c);
        avWrap.setOrientation(LinearLayout.VERTICAL);
        avWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout avRow = new FrameLayout(c);
        av = new NAvatar(c, 116, -1);
        avRow.addView(av, new FrameLayout.LayoutParams(NUi.dp(116), NUi.dp(116), Gravity.CENTER));
        FrameLayout pb = new FrameLayout(c);
        GradientDrawable bd = new GradientDrawable();
        bd.setShape(GradientDrawable.OVAL);
        bd.setColor(0xFF3CCB7F);
        // The stroke uses the page background colour, so the badge appears cut out from the avatar
        // edge.
        bd.setStroke(NUi.dp(3), 0xFFFAFAFA);
        pb.setBackground(bd);
        pb.addView(new NIcon(c, "pencil", 0xFFFFFFFF, 20), new FrameLayout.LayoutParams(NUi.dp(20), NUi.dp(20), Gravity.CENTER));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(NUi.dp(36), NUi.dp(36), Gravity.RIGHT | Gravity.BOTTOM);
        bp.rightMargin = NUi.dp(2); bp.bottomMargin = NUi.dp(4);
        avRow.addView(pb, bp);
        // The whole avatar row and the caption below it both fire PHOTO.
        avRow.setOnClickListener(new K(this, PHOTO, null));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(NUi.dp(130), NUi.dp(120));
        rp.topMargin = NUi.dp(10);
        avWrap.addView(avRow, rp);
        TextView ch = NUi.tv(c, "Tap to choose a photo from your phone", 13, 0xFF8A8A8A, false);
        ch.setPadding(0, NUi.dp(10), 0, 0);
        ch.setOnClickListener(new K(this, PHOTO, null));
        avWrap.addView(ch);
        // Its visibility is set only in bind(), from the photo flag.
        rmBtn = NUi.tv(c, "Remove photo", 14, 0xFFE8413C, false);
        rmBtn.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(16), NUi.dp(10));
        rmBtn.setOnClickListener(new K(this, RM, null));
        avWrap.addView(rmBtn);
        col.addView(avWrap, new LinearLayout.LayoutParams(-1, -2));

        // --- nickname (plain field, live count) ---
        FrameLayout nameRow = new FrameLayout(c);
        nameRow.setPadding(NUi.dp(20), NUi.dp(12), NUi.dp(20), NUi.dp(8));
        LinearLayout nLeft = new LinearLayout(c);
        nLeft.setOrientation(LinearLayout.VERTICAL);
        nLeft.addView(label(c, "Nickname"));
        // The cap of 20 must match the "/20" text that refresh() writes into the counter.
        nm = field(c, "", 20);
        nm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // W calls refresh() after every edit, keeping the counter and the Save look current.
        nm.addTextChangedListener(new W(this));
        nLeft.addView(nm, new LinearLayout.LayoutParams(-1, NUi.dp(34)));
        nameRow.addView(nLeft, new FrameLayout.LayoutParams(-1, -2));
        cnt = NUi.tv(c, "0/20", 15, 0xFF999999, false);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM);
        cp.bottomMargin = NUi.dp(8);
        nameRow.addView(cnt, cp);
        col.addView(nameRow, new LinearLayout.LayoutParams(-1, -2));

        col.addView(line(c));

        // --- Bio ---
        LinearLayout bioCell = new LinearLayout(c);
        bioCell.setOrientation(LinearLayout.VERTICAL);
        bioCell.setPadding(NUi.dp(20), NUi.dp(12), NUi.dp(20), NUi.dp(8));
        bioCell.addView(label(c, "Bio"));
        // Bio is capped at 60 characters, with no counter shown.
        bio = field(c, "Tell people about yourself", 60);
        bio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        bio.addTextChangedListener(new W(this));
        bioCell.addView(bio, new LinearLayout.LayoutParams(-1, NUi.dp(34)));
        col.addView(bioCell, new LinearLayout.LayoutParams(-1, -2));

        col.addView(line(c));
        homeV = NUi.tv(c, "Not set", 19, 0xFF111111, false);
        col.addView(tapRow(c, "Hometown", homeV, true, HOME));
        col.addView(line(c));
        // Starts empty rather than "Not set", because drawRows() fills it through showDate(),
        // which returns "" when no birthday is set.
        bdV = NUi.tv(c, "", 19, 0xFF111111, false);
        col.addView(tapRow(c, "Birthday", bdV, false, BDAY));
        col.addView(line(c));
        genV = NUi.tv(c, "Not set", 19, 0xFF111111, false);
        col.addView(tapRow(c, "Gender", genV, true, GEN));
        col.addView(line(c));
        ctV = NUi.tv(c, "Not set", 19, 0xFF111111, false);
        col.addView(tapRow(c, "Country", ctV, true, CTRY));
        col.addView(line(c));
        col.addView(NUi.gap(c, 60));

        // --- option sheet (bottom slide-up): backdrop + white panel; backdrop tap closes ---
        sheet = new FrameLayout(c);
        sheet.setBackgroundColor(0x66000000);
        // Clickable, so taps on the dimmed backdrop never reach the form underneath; they close
        // the sheet through SHEETX.
        sheet.setClickable(true);
        sheet.setOnClickListener(new K(this, SHEETX, null));
        sheetPanel = new LinearLayout(c);
        sheetPanel.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so taps on empty panel space are used up here instead of reaching the
        // backdrop and closing the sheet.
        sheetPanel.setClickable(true);
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(0xFFFFFFFF);
        // The radii go in (x, y) pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded.
        sbg.setCornerRadii(new float[]{NUi.dp(20), NUi.dp(20), NUi.dp(20), NUi.dp(20), 0, 0, 0, 0});
        sheetPanel.setBackground(sbg);
        sheetPanel.setPadding(NUi.dp(16), NUi.dp(18), NUi.dp(16), NUi.dp(20));
        sheet.addView(sheetPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Stays hidden until showList() fills the panel and shows it.
        sheet.setVisibility(GONE);
        addView(sheet, new LayoutParams(-1, -1));
    }

    // dim grey caption above a row
    private TextView label(Context c, String t) {
        TextView tv = NUi.tv(c, t, 15, 0xFF8A8A8A, false);
        tv.setPadding(0, 0, 0, NUi.dp(6));
        return tv;
    }

    // a minimal single-line editable field: no background box, dark text on grey hint
    private EditText field(Context c, String hint, int max) {
        EditText e = new EditText(c);
        e.setBackground(null);
        e.setPadding(0, 0, 0, 0);
        e.setTextSize(19);
        e.setTextColor(0xFF111111);
        e.setHint(hint);
        e.setHintTextColor(0xFF9A9A9A);
        e.setSingleLine(true);
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(max) });
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setIncludeFontPadding(false);
        return e;
    }

    private View line(Context c) {
        View v = new View(c);
        v.setBackgroundColor(0xFFE6E6E6);
        // Height 1 is a raw pixel, not dp, so the divider stays hairline on every density.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return v;
    }

    // full-width row: label above, the single-line value below it, with a chevron or dropdown glyph
    private View tapRow(Context c, String title, TextView val, boolean chevron, int id) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(NUi.dp(20), NUi.dp(14), NUi.dp(20), NUi.dp(12));
        LinearLayout txt = new LinearLayout(c);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(label(c, title));
        val.setMinHeight(NUi.dp(28));
        val.setSingleLine(true);
        val.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(val);
        // Weight 1 gives the text column the remaining width, so the glyph sits at the right edge
        // and long values end in an ellipsis.
        r.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
        if (chevron) r.addView(new NIcon(c, "chev", 0xFFBBBBBB, 20), new LinearLayout.LayoutParams(NUi.dp(20), NUi.dp(20)));
        else r.addView(NUi.tv(c, "⌄", 22, 0xFF111111, false));
        r.setOnClickListener(new K(this, id, null));
        return r;
    }

    // ---- lifecycle ----
    void open() {
        // first is true only when the page was hidden, so reopening a visible page resets state
        // without replaying the slide-in.
        boolean first = getVisibility() != VISIBLE;
        // Clearing inited discards unsaved edits, because the next bind() refills every field from
        // fresh data.
        inited = false; photoOn = false; photoChanged = false;
        sheet.setVisibility(GONE);
        scroll.scrollTo(0, 0);
        setVisibility(VISIBLE);
        if (first) NUi.slideIn(this);
        // Paired with PmCtl.close() in hideNow().
        PmCtl.open(this);
    }
    void hideNow() {
        // The guard makes repeated hides do nothing, so PmCtl.close() runs once per visible
        // period.
        if (getVisibility() != VISIBLE) return;
        NUi.ghostOut(this);
        hideKeys();
        setVisibility(GONE);
        PmCtl.close();
    }
    void close() {
        hideNow();
        // Unlike hideNow(), close() also tells the shell that the "pmod" page closed.
        sh.pageClosed("pmod");
    }
    // back: close the sheet first if open, else leave the page. Returns true if handled.
    boolean onBack() {
        // Always returns true. With the sheet open, Back closes only the sheet; a second Back
        // leaves the page.
        if (sheet.getVisibility() == VISIBLE) { sheet.setVisibility(GONE); return true; }
        close();
        return true;
    }
    private void hideKeys() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Both fields also drop focus, so no cursor is left behind; any exception is
            // swallowed.
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
            nm.clearFocus(); bio.clearFocus();
        } catch (Exception ignored) {}
    }

    // "yyyy-mm-dd" → display "dd-mm-yyyy" (e.g. "25-12-2024"); empty when unset
    static String showDate(String ymd) {
        // Input of any other length gives "". The substrings take characters 8–9 as day, 5–6 as
        // month and 0–3 as year, and the separators are not checked.
        if (ymd == null || ymd.length() != 10) return "";
        return ymd.substring(8, 10) + "-" + ymd.substring(5, 7) + "-" + ymd.substring(0, 4);
    }

    // update from the given state; fills the form only on first bind (or re-open)
    void bind(JSONObject j) {
        JSONObject pm = j.optJSONObject("pm");
        // Without "pm" nothing changes, not even the photo state.
        if (pm == null) return;
        // Only the first bind after open() fills the form; later binds update just the photo, so
        // typing in progress is never overwritten.
        if (!inited) {
            inited = true;
            emoji = pm.optString("emoji");
            bName = pm.optString("name"); bBio = pm.optString("bio");
            bHome = pm.optString("hometown"); bBd = pm.optString("birthday");
            bGen = pm.optString("gender"); bCountry = pm.optString("country");
            // The working copies start equal to the baseline, so dirty() is false until the user
            // changes something.
            country = bCountry;
            hometown = bHome; birthday = bBd; gender = bGen;
            // setText fires W and so refresh(); inited is already true at this point, so the Save
            // look is computed from the loaded values.
            nm.setText(bName); nm.setSelection(nm.getText().length()); bio.setText(bBio);
            drawRows();
        }
        photoOn = pm.optBoolean("photo");
        photoChanged = pm.optBoolean("changed");
        // No photo gives an empty array, a changed photo gives only "@pm", and an unchanged one
        // gives "@pm" then "@me".
        av.set(!photoOn ? new String[0] : photoChanged ? new String[]{ "@pm" } : new String[]{ "@pm", "@me" },
               emoji, 7, -1);
        rmBtn.setVisibility(photoOn ? VISIBLE : GONE);
        // photoChanged feeds dirty(), so a new or removed photo alone can make Save look active.
        refresh();
    }

    /**
     * Called after every change to hometown, gender, birthday or country, so the Save pill updates
     * together with the rows.
     */
    private void drawRows() {
        homeV.setText(hometown.length() > 0 ? hometown : "Not set");
        genV.setText(gender.length() > 0 ? gender : "Not set");
        bdV.setText(showDate(birthday));
        // country holds a code; only the row shows the flag-and-name label.
        ctV.setText(country.length() > 0 ? ccLabel(country) : "Not set");
        refresh();
    }

    /**
     * False before the first bind and whenever the name is blank. For example, a name of "  " with
     * a new gender still leaves Save grey.
     */
    private boolean dirty() {
        if (!inited) return false;
        String n = nm.getText().toString();
        if (n.trim().length() == 0) return false;
        // The name is compared untrimmed, so adding a trailing space counts as a change.
        return photoChanged || !n.equals(bName) || !bio.getText().toString().equals(bBio)
                || !hometown.equals(bHome) || !birthday.equals(bBd) || !gender.equals(bGen)
                || !country.equals(bCountry);
    }

    // counter + the Save pill's enabled/disabled look (highlighted vs grey)
    void refresh() {
        // Counts the raw length, spaces included; the LengthFilter stops it above 20.
        cnt.setText(nm.getText().length() + "/20");
        boolean d = dirty();
        saveBtn.setBackground(NUi.rect(d ? 0xFFFFC400 : 0xFFE4E4E4, 22));
        saveBtn.setTextColor(d ? 0xFF2B2418 : 0xFFFFFFFF);
    }

    // country code → "flag name" label; falls back to the code when the name is unknown
    static String ccLabel(String code) {
        // When countryName gives an empty string, the raw code is shown instead.
        String n = NOnboard.countryName(code);
        return n.length() == 0 ? code : NUi.flag(code) + " " + n;
    }
    static String[] ccOptions() {
        // One label per CC row, with column 0 as the code, in the same order as CC.
        String[] o = new String[NOnboard.CC.length];
        for (int i = 0; i < o.length; i++) o[i] = ccLabel(NOnboard.CC[i][0]);
        return o;
    }
    /**
     * Reverses ccLabel by rebuilding each label and comparing. The first match wins, and no match
     * gives "", which drawRows shows as "Not set".
     */
    static String ccCode(String label) {
        for (int i = 0; i < NOnboard.CC.length; i++)
            if (ccLabel(NOnboard.CC[i][0]).equals(label)) return NOnboard.CC[i][0];
        return "";
    }

    private void pickDate() {
        Calendar c = Calendar.getInstance();
        // With no birthday set, the picker opens on today's month and day, 20 years back.
        int y = c.get(Calendar.YEAR) - 20, mo = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
        if (birthday.length() == 10) {           // open on the existing birthday
            // Values parsed before a failing parse are kept; for example, a good year with a bad
            // month keeps the new year and the default month and day.
            try { y = Integer.parseInt(birthday.substring(0, 4));
                  // Minus one because Calendar months are zero-based (March is 2).
                  mo = Integer.parseInt(birthday.substring(5, 7)) - 1;
                  d = Integer.parseInt(birthday.substring(8, 10)); } catch (Exception ignored) {}
        }
        // DatePickerDialog limited to 01-01-1940 .. today
        try {
            DatePickerDialog dp = new DatePickerDialog(getContext(), new D(this), y, mo, d);
            Calendar min = Calendar.getInstance();
            // Month 0 is January.
            min.set(1940, 0, 1, 0, 0, 0);
            dp.getDatePicker().setMinDate(min.getTimeInMillis());
            // The upper bound is now, so future dates can't be picked. Any failure above is
            // swallowed and no dialog appears.
            dp.getDatePicker().setMaxDate(System.currentTimeMillis());
            dp.show();
        } catch (Exception ignored) {}
    }
    void setBirthday(int y, int mo, int d) { // from the date picker
        // mo arrives zero-based from the picker, so one is added and both parts are zero-padded;
        // for example 1995, 2, 7 gives "1995-03-07".
        birthday = y + "-" + (mo + 1 < 10 ? "0" : "") + (mo + 1) + "-" + (d < 10 ? "0" : "") + d;
        drawRows();
    }

    // action sheet: title + option rows (tinted current selection) + Cancel button.
    private void showList(String title, String[] items, String current, int forF) {
        Context c = getContext();
        // Set before the sheet shows, so a later PICK knows which field to write.
        pickFor = forF;
        // The panel is rebuilt on every call, so no rows carry over from an earlier list.
        sheetPanel.removeAllViews();
        sheetPanel.addView(NUi.tv(c, title, 19, 0xFF16233B, true));
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String it : items) {
            // Selection is exact string equality, so Country must pass the label, not the code; an
            // empty current highlights nothing.
            boolean sel = it.equals(current);
            TextView row = NUi.tv(c, it, 17, sel ? 0xFF2B2418 : 0xFF333333, sel);
            row.setPadding(NUi.dp(14), NUi.dp(13), NUi.dp(14), NUi.dp(13));
            row.setBackground(NUi.rect(sel ? 0xFFFFF1C2 : 0x00000000, 12));
            // The row's own text goes to click() as val.
            row.setOnClickListener(new K(this, PICK, it));
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView sc = new ScrollView(c);
        sc.setVerticalScrollBarEnabled(false);
        sc.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Half the page height once laid out; before measurement getHeight() is 0 and 320dp is
        // used.
        int maxH = getHeight() > 0 ? (int) (getHeight() * 0.5f) : NUi.dp(320);
        // Up to six items wrap their content; more get a fixed height and scroll. So Gender (3
        // items) wraps, while Hometown (17 items) scrolls.
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(-1, items.length <= 6 ? -2 : maxH);
        scp.topMargin = NUi.dp(8);
        sheetPanel.addView(sc, scp);
        // Cancel bar, just below the list
        TextView cancel = NUi.tv(c, "Cancel", 17, 0xFF6B7890, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(NUi.rect(0xFFEFEBE4, 14));
        cancel.setPadding(0, NUi.dp(13), 0, NUi.dp(13));
        cancel.setOnClickListener(new K(this, SHEETX, null));
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(-1, -2);
        cp2.topMargin = NUi.dp(10);
        sheetPanel.addView(cancel, cp2);
        sheet.setVisibility(VISIBLE);
    }

    void click(int id, String val) {
        if (id == BACK) close();
        else if (id == SAVE) save();
        else if (id == PHOTO) { hideKeys(); sh.act.pickPm(); }
        else if (id == RM) PmCtl.removePhoto();
        else if (id == HOME) { hideKeys(); showList("Hometown", HOMETOWNS, hometown, 1); }
        else if (id == GEN) { hideKeys(); showList("Gender", GENDERS, gender, 2); }
        else if (id == BDAY) { hideKeys(); pickDate(); }
        else if (id == CTRY) { hideKeys(); showList("Country", ccOptions(), country.length() > 0 ? ccLabel(country) : "", 3); }
        else if (id == SHEETX) { sheet.setVisibility(GONE); }
        else if (id == PICK) {
            sheet.setVisibility(GONE);
            // Hometown and gender keep the displayed text, while country turns the label back into
            // its code.
            if (pickFor == 1) hometown = val;
            else if (pickFor == 2) gender = val;
            else if (pickFor == 3) country = ccCode(val);
            drawRows();
        }
    }

    private void save() {
        String n = nm.getText().toString();
        // The blank check comes first so the user gets a specific message; the name itself is
        // saved untrimmed.
        if (n.trim().length() == 0) { sh.toast("Enter a nickname"); return; }
        if (!dirty()) { sh.toast("No changes to save"); return; }
        try {
            JSONObject p = new JSONObject();
            p.put("name", n);
            p.put("bio", bio.getText().toString());
            p.put("hometown", hometown);
            p.put("birthday", birthday);
            p.put("gender", gender);
            p.put("country", country);
            hideKeys();
            // When PmCtl.save returns false, or anything throws, the page stays open with the
            // edits intact.
            if (!PmCtl.save(p)) return;
        } catch (Exception ignored) { return; }
        // The page is hidden directly and the shell is then asked to rebind.
        setVisibility(GONE);
        sh.rebind();
    }

    // ---- click routing (dispatches to this instance) ----
    static class K implements OnClickListener {
        /**
         * s is the option text for PICK and null for every other action.
         */
        final NProfEdit p; final int op; final String s;
        K(NProfEdit p, int op, String s) { this.p = p; this.op = op; this.s = s; }
        @Override public void onClick(View v) { p.click(op, s); }
    }
    // refreshes the counter and the Save pill whenever a text field changes
    static class W implements TextWatcher {
        final NProfEdit p; W(NProfEdit p) { this.p = p; }
        @Override public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
        @Override public void onTextChanged(CharSequence a, int b, int c, int d) {}
        /**
         * Only the after-change hook matters; it fires once per edit, typed or set in code.
         */
        @Override public void afterTextChanged(Editable e) { p.refresh(); }
    }
    // date choice for the Birthday row
    static class D implements DatePickerDialog.OnDateSetListener {
        final NProfEdit p; D(NProfEdit p) { this.p = p; }
        /**
         * The zero-based month is passed through unchanged; setBirthday() adds one.
         */
        @Override public void onDateSet(DatePicker view, int y, int m, int d) { p.setBirthday(y, m, d); }
    }
}
