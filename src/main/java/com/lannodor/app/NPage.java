/*
 * Generic native page and bottom sheet drawn from a JSON description. Controllers (FbCtl, MomCtl,
 * MomNew, PeopleCtl, RoyalCtl, InvCtl) build the description and hand it to apply(); an empty "pg"
 * hides the view. The page key names the owner, and every tap or search keystroke goes back to that
 * owner's npAct together with the current text of the page's inputs. When a different key arrives
 * the previous owners are told through closedByOther / searchClosedByOther. The header, the search
 * box and the comment bar are rebuilt only when their own part of the description changes, and
 * text fields are kept per key across rebuilds (reset only when their "clr" counter moves), so
 * pushes that arrive while the user is typing do not reset the text or drop the keyboard. A tap on
 * a user ("ou") that no owner handles opens that profile in the shell and parks this page until
 * the profile closes. need() and ShowKb are small helpers shared with NCrop and NOnboard.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The generic JSON-driven page / sheet held as MainActivity.npage. */
public class NPage extends FrameLayout {
    final MainActivity act;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final View scrim;
    private final LinearLayout panel;
    private final FrameLayout head;
    private final FrameLayout searchRow;
    private final MaxScroll scroll;
    private final LinearLayout list;
    private final FrameLayout foot;
    private final FrameLayout barRow;
    private final Watch watch = new Watch(this);

    /** Key of the page on screen; "" while hidden. */
    String pg = "";
    private boolean sheet = false, wrap = false;
    /** Action sent for the back arrow, the scrim and the back key. */
    private String backA = "";
    /** Signatures of the parts last built; a part is rebuilt only when its signature changes. */
    private String headSig = "", itemsSig = "", footSig = "", barSig = "", searchSig = "", frameSig = "";
    /** Hidden while a user profile opened from this page is on screen. */
    private boolean parked = false;
    /** True while text is set from code, so the watchers do not report it as typing. */
    boolean quiet = false;
    private Th th = new Th();

    /** Text inputs of the current page by key, with the "clr" value each was built for. */
    private final HashMap<String, EditText> fields = new HashMap<String, EditText>();
    private final HashMap<String, Integer> clrs = new HashMap<String, Integer>();
    /** Keys in the order the inputs appear; the first one is the page's main text. */
    private final ArrayList<String> order = new ArrayList<String>();
    private EditText searchEt;
    private LinearLayout searchBox;
    private String searchK = "";
    private EditText barEt;
    private int barClr = 0;
    private String barA = "";

    private int padTop = -1, padBot = -1;

    public NPage(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);
        setClickable(true);
        scrim = new View(c);
        scrim.setBackgroundColor(0x73000000);
        scrim.setOnClickListener(new Back(this));
        addView(scrim, new LayoutParams(-1, -1));
        panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        addView(panel, new LayoutParams(-1, -1));
        head = new FrameLayout(c);
        panel.addView(head, new LinearLayout.LayoutParams(-1, -2));
        searchRow = new FrameLayout(c);
        searchRow.setPadding(NUi.dp(14), NUi.dp(4), NUi.dp(14), NUi.dp(8));
        panel.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));
        scroll = new MaxScroll(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        foot = new FrameLayout(c);
        panel.addView(foot, new LinearLayout.LayoutParams(-1, -2));
        barRow = new FrameLayout(c);
        panel.addView(barRow, new LinearLayout.LayoutParams(-1, -2));
        getViewTreeObserver().addOnGlobalLayoutListener(new Fit(this));
        setVisibility(GONE);
    }

    // ── theme ───────────────────────────────────────────────────────────────

    /** Page colours: {bg, card, ink, mute, acc, head, hink, line}; light defaults. */
    static final class Th {
        int bg = NUi.BG, card = 0xFFFFFFFF, ink = NUi.INK, mute = NUi.MUTE, acc = NUi.YEL,
            head = 0xFFFFFFFF, hink = NUi.INK, line = NUi.LINE;
        String sig = "";
        static Th of(JSONObject o) {
            Th t = new Th();
            if (o == null) return t;
            t.bg = col(o.optString("bg"), t.bg);
            t.card = col(o.optString("card"), t.card);
            t.ink = col(o.optString("ink"), t.ink);
            t.mute = col(o.optString("mute"), t.mute);
            t.acc = col(o.optString("acc"), t.acc);
            t.head = col(o.optString("head"), t.head);
            t.hink = col(o.optString("hink"), t.hink);
            t.line = col(o.optString("line"), t.line);
            t.sig = o.toString();
            return t;
        }
        /** True for a dark page, where pressed rows and inputs use light overlays. */
        boolean dark() {
            int r = (bg >> 16) & 0xFF, g = (bg >> 8) & 0xFF, b = bg & 0xFF;
            return r * 299 + g * 587 + b * 114 < 128000;
        }
    }

    /** Parses "#rrggbb"-style colours; anything unreadable gives d. */
    static int col(String s, int d) {
        if (s == null || s.length() == 0) return d;
        try { return android.graphics.Color.parseColor(s); } catch (Exception e) { return d; }
    }

    // ── public surface ──────────────────────────────────────────────────────

    /** Shows, updates or (with an empty "pg") hides the page; safe from any thread. */
    void apply(String json) {
        if (Looper.myLooper() != Looper.getMainLooper()) { ui.post(new Apply(this, json)); return; }
        JSONObject o;
        try { o = new JSONObject(json == null || json.length() == 0 ? "{}" : json); }
        catch (Exception e) { return; }
        String np = o.optString("pg", "");
        if (np.length() == 0) { hideNow(); return; }
        boolean changed = !np.equals(pg);
        if (changed) {
            taken(np);
            parked = false;
            ui.removeCallbacks(watch);
        }
        boolean anim = changed || (getVisibility() != VISIBLE && !parked);
        try { render(o, np, changed); } catch (Throwable t) { CrashLog.soft("npage " + np, t); }
        if (parked) return;
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (anim) { bringToFront(); enter(); }
    }

    boolean showing() { return getVisibility() == VISIBLE && pg.length() > 0; }

    /** Back key: sends the page's back action to its owner. */
    boolean onBack() {
        if (getVisibility() != VISIBLE || pg.length() == 0) return false;
        fire(backA.length() > 0 ? backA : "close", "");
        return true;
    }

    /** Hides at once and forgets the page, its inputs and its parked state. */
    void hideNow() {
        parked = false;
        ui.removeCallbacks(watch);
        hideKb();
        if (getVisibility() == VISIBLE) {
            if (!sheet) NUi.ghostOut(this);
            setVisibility(GONE);
        }
        pg = "";
        headSig = ""; itemsSig = ""; footSig = ""; barSig = ""; searchSig = "";
        fields.clear(); clrs.clear(); order.clear();
        searchEt = null; searchBox = null; searchK = ""; barEt = null; barA = "";
        list.removeAllViews(); head.removeAllViews(); foot.removeAllViews(); barRow.removeAllViews();
        searchRow.removeAllViews();
    }

    // ── owners ──────────────────────────────────────────────────────────────

    /**
     * Routes one action to the owner of page p. Returns false when the owner no longer holds the
     * page or does not know the action.
     */
    boolean route(String p, String a, String v, String state, String text) {
        if (p.equals("fb")) return FbCtl.owns(p) && FbCtl.npAct(a, v, state);
        if (p.equals("cmt") || p.equals("mmore")) return MomCtl.owns(p) && MomCtl.npAct(p, a, v, text);
        if (p.equals("mcomp")) return MomNew.owns(p) && MomNew.npAct(a, v, text);
        if (p.equals("usr")) return PeopleCtl.searchOn() && PeopleCtl.npAct(a, v);
        if (p.equals("royal")) return RoyalCtl.owns(p) && RoyalCtl.npAct(a);
        if (p.equals("inv")) return InvCtl.owns(p) && InvCtl.npAct(a, v, state);
        if (p.equals("set") || p.equals("lang")) return SetCtl.owns(p) && SetCtl.npAct(a, v, state);
        if (p.equals("medal")) return MedalCtl.owns(p) && MedalCtl.npAct(a, v, state);
        if (p.equals("seller")) return SellerCtl.owns(p) && SellerCtl.npAct(a, v, state);
        return false;
    }

    /** A new page key np replaces the current one: every other owner still open yields. */
    void taken(String np) {
        if (!np.equals("fb") && FbCtl.on()) FbCtl.closedByOther();
        if (MomCtl.anyOn()) MomCtl.closedByOther(np);
        if (!np.equals("mcomp") && MomNew.isOpen()) MomNew.closedByOther();
        if (!np.equals("usr") && PeopleCtl.searchOn()) PeopleCtl.searchClosedByOther();
        if (!np.equals("royal") && RoyalCtl.on()) RoyalCtl.closedByOther();
        if (pg.equals("inv") && !np.equals("inv") && InvCtl.owns("inv")) InvCtl.closedByOther();
        if (!np.equals("set") && !np.equals("lang") && SetCtl.on()) SetCtl.closedByOther();
        if (!np.equals("medal") && MedalCtl.on()) MedalCtl.closedByOther();
        if (!np.equals("seller") && SellerCtl.on()) SellerCtl.closedByOther();
    }

    /** Text typed into field k (no action yet). */
    void typed(String k, String s) {
        if (pg.equals("mcomp")) MomNew.typed(s);
    }

    /** One user action with the item value v. */
    void fire(String a, String v) {
        if (a == null || a.length() == 0) return;
        String p = pg;
        boolean done = false;
        try { done = route(p, a, v == null ? "" : v, state(), text()); }
        catch (Throwable t) { CrashLog.soft("npage " + p + ":" + a, t); }
        if (done) return;
        if (a.equals("ou")) { openUser(v); return; }
        // A back action nobody takes means the owner let go of the page: close it here.
        if (a.equals(backA) || a.equals("close") || a.equals("back")) hideNow();
    }

    /** Every input's current text by key, as a JSON object string. */
    String state() {
        JSONObject o = new JSONObject();
        try {
            for (java.util.Map.Entry<String, EditText> e : fields.entrySet())
                o.put(e.getKey(), e.getValue().getText().toString());
            if (searchEt != null && searchK.length() > 0) o.put(searchK, searchEt.getText().toString());
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** The page's main text: the comment bar if there is one, else the first input. */
    String text() {
        if (barEt != null) return barEt.getText().toString();
        for (String k : order) {
            EditText e = fields.get(k);
            if (e != null) return e.getText().toString();
        }
        return "";
    }

    /** Opens a user's profile in the shell and hides this page until it closes. */
    private void openUser(String id) {
        if (id == null || id.length() == 0 || act == null || act.shell == null) return;
        hideKb();
        parked = true;
        setVisibility(GONE);
        if (act.shell.getVisibility() == VISIBLE) act.shell.openUserProf(id);
        else act.shell.openUserProfFromWeb(id);
        ui.removeCallbacks(watch);
        ui.postDelayed(watch, 700);
    }

    // ── rendering ───────────────────────────────────────────────────────────

    private void render(JSONObject o, String np, boolean changed) {
        pg = np;
        sheet = "sheet".equals(o.optString("st", "page"));
        wrap = sheet && "wrap".equals(o.optString("h", ""));
        backA = o.optString("back", "");
        Th nt = Th.of(o.optJSONObject("th"));
        if (changed) {
            headSig = ""; itemsSig = ""; footSig = ""; barSig = ""; searchSig = "";
            fields.clear(); clrs.clear(); order.clear();
            if (searchBox != null) detach(searchBox);
            searchEt = null; searchBox = null; searchK = ""; barEt = null; barA = "";
            list.removeAllViews();
            searchRow.removeAllViews();
            foot.removeAllViews();
            foot.setVisibility(GONE);
            scroll.scrollTo(0, 0);
        }
        boolean thChanged = !nt.sig.equals(th.sig);
        th = nt;
        if (thChanged) { headSig = ""; itemsSig = ""; footSig = ""; barSig = ""; searchSig = ""; }
        frame();
        JSONObject search = o.optJSONObject("search");
        String title = o.optString("title", "");
        boolean searchInHead = !sheet && title.length() == 0 && search != null;
        String hs = (sheet ? "s" : "p") + (wrap ? "w" : "") + "|" + title + "|" + backA + "|" + o.optString("bs", "")
                + "|" + (o.optJSONObject("right") == null ? "" : o.optJSONObject("right").toString())
                + "|" + (search == null ? "" : search.optString("k") + "/" + search.optString("hint"));
        if (!hs.equals(headSig)) {
            headSig = hs;
            buildHead(title, o.optString("bs", ""), o.optJSONObject("right"), searchInHead ? search : null);
        }
        placeSearch(search, searchInHead);
        JSONArray items = o.optJSONArray("items");
        String is = items == null ? "" : items.toString();
        if (!is.equals(itemsSig)) {
            itemsSig = is;
            buildItems(items);
        }
        JSONObject f = sheet ? null : o.optJSONObject("foot");
        String fs = f == null ? "" : f.toString();
        if (!fs.equals(footSig)) { footSig = fs; buildFoot(f); }
        buildBar(o.optJSONObject("bar"));
        fitInsets();
    }

    /** Places the panel as a full page or as a bottom sheet, in the page colours. */
    private void frame() {
        String fs = (sheet ? "s" : "p") + (wrap ? "w" : "") + th.sig;
        if (fs.equals(frameSig)) return;
        frameSig = fs;
        int h = getResources().getDisplayMetrics().heightPixels;
        LayoutParams lp;
        if (sheet) {
            scrim.setVisibility(VISIBLE);
            lp = new LayoutParams(-1, wrap ? -2 : Math.round(h * 0.74f), Gravity.BOTTOM);
            GradientDrawable g = new GradientDrawable();
            g.setColor(th.card);
            float r = NUi.dp(18);
            g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            panel.setBackground(g);
            list.setBackgroundColor(0);
        } else {
            scrim.setVisibility(GONE);
            lp = new LayoutParams(-1, -1);
            panel.setBackgroundColor(th.bg);
        }
        panel.setLayoutParams(lp);
        LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        if (wrap) { sp.height = -2; sp.weight = 0; scroll.maxH = Math.round(h * 0.7f); }
        else { sp.height = 0; sp.weight = 1f; scroll.maxH = 0; }
        scroll.setLayoutParams(sp);
    }

    /** Runs the entry animation: a slide-up for sheets, a slide-in from the right for pages. */
    private void enter() {
        if (sheet) {
            scrim.setAlpha(0f);
            scrim.animate().alpha(1f).setDuration(200).start();
            panel.setTranslationY(getResources().getDisplayMetrics().heightPixels * 0.4f);
            panel.animate().translationY(0f).setDuration(240)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
        } else {
            NUi.cancelAnim(panel);
            panel.setTranslationY(0f);
            NUi.slideIn(this);
        }
    }

    private void buildHead(String title, String bs, JSONObject right, JSONObject search) {
        Context c = getContext();
        head.removeAllViews();
        if (sheet) {
            head.setBackgroundColor(0);
            if (title.length() == 0) {
                // A small grab handle stands in for the missing title.
                View h = new View(c);
                h.setBackground(NUi.rect(th.line, 3));
                FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(NUi.dp(40), NUi.dp(5), Gravity.CENTER);
                FrameLayout box = new FrameLayout(c);
                box.addView(h, hp);
                head.addView(box, new FrameLayout.LayoutParams(-1, NUi.dp(20)));
                return;
            }
            TextView t = NUi.tv(c, title, 17, th.ink, true);
            t.setGravity(Gravity.CENTER);
            head.addView(t, new FrameLayout.LayoutParams(-1, NUi.dp(52), Gravity.CENTER));
            View ln = new View(c);
            ln.setBackgroundColor(th.line);
            head.addView(ln, new FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM));
            return;
        }
        head.setBackgroundColor(th.head);
        FrameLayout bar = new FrameLayout(c);
        head.addView(bar, new FrameLayout.LayoutParams(-1, NUi.dp(54), Gravity.BOTTOM));
        View back;
        int backW;
        if (bs.length() > 0) {
            TextView b = NUi.tv(c, bs, 16, th.hink, false);
            b.setGravity(Gravity.CENTER);
            b.setPadding(NUi.dp(14), 0, NUi.dp(14), 0);
            back = b;
            backW = -2;
        } else {
            FrameLayout b = new FrameLayout(c);
            b.addView(new NIcon(c, "back", th.hink, 26), new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
            back = b;
            backW = NUi.dp(50);
        }
        back.setOnClickListener(new Back(this));
        bar.addView(back, new FrameLayout.LayoutParams(backW, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        int rightW = 0;
        if (right != null && right.optString("s", "").length() > 0) {
            boolean dis = right.optInt("dis", 0) == 1;
            TextView r = NUi.tv(c, right.optString("s"), 15, 0xFFFFFFFF, true);
            r.setGravity(Gravity.CENTER);
            r.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
            r.setBackground(NUi.rect(dis ? mix(th.acc, th.head, 0.55f) : th.acc, 16));
            if (!dis) r.setOnClickListener(new Act(this, right.optString("a", ""), right.optString("v", "")));
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rp.rightMargin = NUi.dp(12);
            bar.addView(r, rp);
            r.measure(0, 0);
            rightW = r.getMeasuredWidth() + NUi.dp(12);
        }
        if (search != null) {
            // The search box takes the title's place between back and the right button.
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-1, NUi.dp(38), Gravity.CENTER_VERTICAL);
            sp.leftMargin = backW > 0 ? backW : NUi.dp(70);
            sp.rightMargin = Math.max(NUi.dp(14), rightW + NUi.dp(6));
            FrameLayout slot = new FrameLayout(c);
            slot.setTag("search");
            bar.addView(slot, sp);
        } else if (title.length() > 0) {
            TextView t = NUi.tv(c, title, 18, th.hink, true);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1);
            tp.leftMargin = tp.rightMargin = NUi.dp(86);
            bar.addView(t, tp);
        }
        View ln = new View(c);
        ln.setBackgroundColor(th.line);
        head.addView(ln, new FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM));
    }

    /** Puts the (kept) search box in the header slot or in its own row under the header. */
    private void placeSearch(JSONObject s, boolean inHead) {
        if (s == null) {
            if (searchBox != null) detach(searchBox);
            searchBox = null; searchEt = null; searchK = ""; searchSig = "";
            searchRow.removeAllViews();
            searchRow.setVisibility(GONE);
            return;
        }
        String k = s.optString("k", "q");
        String sig = k + "|" + s.optString("hint", "");
        if (searchBox == null || !sig.equals(searchSig)) {
            searchSig = sig;
            if (searchBox != null) detach(searchBox);
            Context c = getContext();
            searchBox = new LinearLayout(c);
            searchBox.setOrientation(LinearLayout.HORIZONTAL);
            searchBox.setGravity(Gravity.CENTER_VERTICAL);
            searchBox.setPadding(NUi.dp(12), 0, NUi.dp(10), 0);
            searchBox.setBackground(NUi.rect(th.dark() ? 0x26FFFFFF : 0xFFEEF1F6, 19));
            searchBox.addView(new NIcon(c, "search", th.mute, 18), new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(18)));
            EditText e = edit(c, s.optString("hint", ""), 14);
            e.setSingleLine(true);
            e.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            e.setOnEditorActionListener(new KbDone(this));
            quiet = true;
            e.setText(s.optString("v", ""));
            quiet = false;
            e.addTextChangedListener(new Search(this));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, -1, 1f);
            ep.leftMargin = NUi.dp(8);
            searchBox.addView(e, ep);
            searchEt = e;
            searchK = k;
        }
        View slot = inHead ? head.findViewWithTag("search") : null;
        ViewGroup want = slot instanceof ViewGroup ? (ViewGroup) slot : searchRow;
        if (searchBox.getParent() != want) {
            boolean f = searchEt != null && searchEt.hasFocus();
            detach(searchBox);
            if (want == searchRow) want.addView(searchBox, new FrameLayout.LayoutParams(-1, NUi.dp(40)));
            else want.addView(searchBox, new FrameLayout.LayoutParams(-1, -1));
            if (f) searchEt.requestFocus();
        }
        searchRow.setVisibility(want == searchRow ? VISIBLE : GONE);
        searchRow.setBackgroundColor(sheet ? 0 : th.head);
    }

    private void buildItems(JSONArray items) {
        Context c = getContext();
        int keep = scroll.getScrollY();
        String focused = null;
        for (java.util.Map.Entry<String, EditText> e : fields.entrySet())
            if (e.getValue().hasFocus()) focused = e.getKey();
        HashMap<String, EditText> old = new HashMap<String, EditText>(fields);
        fields.clear();
        order.clear();
        list.removeAllViews();
        String prev = "";
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String t = it.optString("t", "");
            View v = null;
            try { v = item(c, t, it, old, prev); } catch (Throwable e) { CrashLog.soft("npage item " + t, e); }
            if (v == null) continue;
            list.addView(v);
            prev = t;
        }
        list.addView(NUi.gap(c, sheet ? 12 : 28));
        if (focused != null && fields.get(focused) != null) fields.get(focused).requestFocus();
        scroll.scrollTo(0, keep);
        scroll.post(new ScrollTo(scroll, keep));
    }

    private View item(Context c, String t, JSONObject it, HashMap<String, EditText> old, String prev) {
        if (t.equals("sec")) return sec(c, it);
        if (t.equals("row")) return row(c, it, prev.equals("row"));
        if (t.equals("note")) return note(c, it);
        if (t.equals("big")) return big(c, it);
        if (t.equals("text")) return text(c, it, old);
        if (t.equals("input")) return input(c, it, old);
        if (t.equals("grid")) return grid(c, it);
        if (t.equals("tiles")) return tiles(c, it);
        if (t.equals("tabs")) return tabs(c, it.optJSONArray("list"));
        if (t.equals("btn")) return btn(c, it);
        if (t.equals("cmt")) return cmt(c, it, prev.equals("cmt"));
        if (t.equals("user")) return user(c, it, prev.equals("user"));
        if (t.equals("empty")) return empty(c, it);
        if (t.equals("fbh")) return fbh(c, it);
        if (t.equals("fbcat")) return fbcat(c, it);
        if (t.equals("hero")) return hero(c, it);
        if (t.equals("stat")) return stat(c, it);
        return null;
    }

    // ── items ───────────────────────────────────────────────────────────────

    private View sec(Context c, JSONObject it) {
        TextView t = NUi.tv(c, it.optString("s", ""), 14, th.mute, true);
        t.setPadding(NUi.dp(16), NUi.dp(18), NUi.dp(16), NUi.dp(8));
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    private View row(Context c, JSONObject it, boolean afterRow) {
        LinearLayout r = hbox(c);
        r.setBackgroundColor(th.card);
        r.setMinimumHeight(NUi.dp(52));
        r.setPadding(NUi.dp(16), NUi.dp(11), NUi.dp(14), NUi.dp(11));
        boolean center = sheet && wrap && it.optString("sub", "").length() == 0
                && it.optString("v", "").length() == 0 && it.optJSONObject("btn") == null;
        String img = it.optString("img", "");
        if (img.length() > 0) {
            NAvatar av = new NAvatar(c, 40, -1f);
            av.set(new String[]{img}, it.optString("e", ""), Math.abs(img.hashCode()), -1f);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(40));
            ap.rightMargin = NUi.dp(12);
            r.addView(av, ap);
        }
        LinearLayout mid = vbox(c);
        int ink = it.optInt("red", 0) == 1 ? 0xFFE03131 : col(it.optString("c"), th.ink);
        TextView s = NUi.tv(c, it.optString("s", ""), center ? 16 : 15, ink, it.optInt("b", 0) == 1);
        s.setLineSpacing(0f, 1.15f);
        if (center) { s.setGravity(Gravity.CENTER); s.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); }
        mid.addView(s);
        String sub = it.optString("sub", "");
        if (sub.length() > 0) {
            TextView st = NUi.tv(c, sub, 13, th.mute, false);
            st.setLineSpacing(0f, 1.2f);
            st.setPadding(0, NUi.dp(4), 0, 0);
            mid.addView(st);
        }
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        String v = it.optString("v", "");
        if (v.length() > 0) {
            TextView vt = NUi.tv(c, v, 14, it.optInt("red", 0) == 1 ? 0xFFE03131 : th.mute, false);
            vt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            vt.setMaxWidth(NUi.dp(150));
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-2, -2);
            vp.leftMargin = NUi.dp(10);
            r.addView(vt, vp);
        }
        JSONObject b = it.optJSONObject("btn");
        if (b != null) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.leftMargin = NUi.dp(10);
            r.addView(pill(c, b), bp);
        }
        if (it.optInt("ch", 0) == 1) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(NUi.dp(16), NUi.dp(16));
            cp.leftMargin = NUi.dp(6);
            r.addView(new NIcon(c, "chev", th.mute, 16), cp);
        }
        String a = it.optString("a", "");
        if (a.length() > 0) {
            r.setOnClickListener(new Act(this, a, it.optString("av", "")));
            r.setBackground(press(th.card));
        }
        return divided(c, r, afterRow);
    }

    /** Puts a hairline above v when it follows a row of the same kind. */
    private View divided(Context c, View v, boolean line) {
        if (!line) { v.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return v; }
        LinearLayout w = vbox(c);
        w.setBackgroundColor(th.card);
        View ln = new View(c);
        ln.setBackgroundColor(th.line);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.leftMargin = NUi.dp(16);
        w.addView(ln, lp);
        w.addView(v, new LinearLayout.LayoutParams(-1, -2));
        w.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return w;
    }

    private View note(Context c, JSONObject it) {
        float sz = (float) it.optDouble("sz", 13);
        TextView t = NUi.tv(c, it.optString("s", ""), sz, col(it.optString("c"), th.mute), it.optInt("b", 0) == 1);
        t.setLineSpacing(0f, 1.25f);
        t.setGravity(it.optInt("left", 0) == 1 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
        t.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    private View big(Context c, JSONObject it) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(NUi.rect(th.card, 10));
        int h = NUi.dp(Math.max(60, it.optInt("sz", 200)));
        String img = it.optString("img", "");
        if (img.length() > 0) NImg.load(iv, new String[]{img}, Math.max(h, NUi.dp(360)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, h);
        lp.leftMargin = lp.rightMargin = NUi.dp(16);
        lp.topMargin = lp.bottomMargin = NUi.dp(8);
        iv.setLayoutParams(lp);
        return iv;
    }

    /** Returns the kept field for key k unless its clr moved; otherwise a fresh one showing v. */
    private EditText field(Context c, JSONObject it, HashMap<String, EditText> old, float sp) {
        String k = it.optString("k", "t");
        int clr = it.optInt("clr", 0);
        EditText e = old.get(k);
        Integer was = clrs.get(k);
        if (e != null && was != null && was == clr) {
            detach(e);
        } else {
            boolean reuse = e != null;
            if (!reuse) {
                e = edit(c, it.optString("hint", ""), sp);
                e.addTextChangedListener(new Typed(this, k));
            }
            quiet = true;
            e.setText(it.optString("v", ""));
            quiet = false;
            if (reuse) detach(e);
        }
        e.setHint(it.optString("hint", ""));
        int max = it.optInt("max", 0);
        e.setFilters(max > 0 ? new InputFilter[]{new InputFilter.LengthFilter(max)} : new InputFilter[0]);
        clrs.put(k, clr);
        fields.put(k, e);
        order.add(k);
        return e;
    }

    private View text(Context c, JSONObject it, HashMap<String, EditText> old) {
        EditText e = field(c, it, old, 15);
        int lines = Math.max(1, it.optInt("lines", 1));
        // The input type is only touched when it differs, so a focused field keeps its keyboard.
        int type = lines > 1 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_CLASS_TEXT;
        if (e.getInputType() != type) e.setInputType(type);
        if (lines > 1) {
            e.setMinLines(lines);
            e.setMaxLines(lines + 4);
            e.setGravity(Gravity.TOP | Gravity.LEFT);
        } else {
            e.setMaxLines(1);
            e.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        e.setBackground(NUi.rect(th.card, 10));
        e.setPadding(NUi.dp(12), NUi.dp(10), NUi.dp(12), NUi.dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = NUi.dp(14);
        lp.topMargin = lp.bottomMargin = NUi.dp(4);
        e.setLayoutParams(lp);
        return e;
    }

    private View input(Context c, JSONObject it, HashMap<String, EditText> old) {
        LinearLayout r = hbox(c);
        r.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
        EditText e = field(c, it, old, 15);
        int type = it.optInt("num", 0) == 1 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        if (e.getInputType() != type) e.setInputType(type);
        e.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        e.setBackground(NUi.rect(th.card, 10));
        e.setPadding(NUi.dp(12), 0, NUi.dp(12), 0);
        String a = it.optString("a", "");
        e.setImeOptions(EditorInfo.IME_ACTION_DONE);
        r.addView(e, new LinearLayout.LayoutParams(0, NUi.dp(44), 1f));
        if (it.optString("btn", "").length() > 0) {
            TextView b = NUi.tv(c, it.optString("btn"), 15, 0xFFFFFFFF, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(NUi.dp(18), 0, NUi.dp(18), 0);
            b.setBackground(NUi.rect(th.acc, 10));
            b.setOnClickListener(new Act(this, a, ""));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, NUi.dp(44));
            bp.leftMargin = NUi.dp(8);
            r.addView(b, bp);
        }
        r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return r;
    }

    /** Photo grid with remove badges and an add tile (the compose page). */
    private View grid(Context c, JSONObject it) {
        JSONArray imgs = it.optJSONArray("imgs");
        int n = imgs == null ? 0 : imgs.length();
        int max = it.optInt("max", 9);
        String add = it.optString("add", ""), rm = it.optString("rm", "");
        int cells = n + (add.length() > 0 && n < max ? 1 : 0);
        LinearLayout g = vbox(c);
        g.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        for (int r = 0; r < cells; r += 3) {
            LinearLayout row = hbox(c);
            for (int j = 0; j < 3; j++) {
                int i = r + j;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                cp.leftMargin = cp.rightMargin = NUi.dp(3);
                cp.topMargin = cp.bottomMargin = NUi.dp(3);
                if (i >= cells) { row.addView(new View(c), cp); continue; }
                Sq cell = new Sq(c);
                cell.setBackground(NUi.rect(th.dark() ? 0x1FFFFFFF : 0xFFE9EDF3, 8));
                if (i < n) {
                    ImageView iv = new ImageView(c);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setClipToOutline(true);
                    iv.setBackground(NUi.rect(0, 8));
                    NImg.load(iv, new String[]{imgs.optString(i, "")}, NUi.dp(120));
                    cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                    if (rm.length() > 0) {
                        TextView x = NUi.tv(c, "\u00d7", 16, 0xFFFFFFFF, true);
                        x.setGravity(Gravity.CENTER);
                        x.setBackground(NUi.oval(0x99000000));
                        x.setOnClickListener(new Act(this, rm, String.valueOf(i)));
                        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.TOP | Gravity.RIGHT);
                        xp.topMargin = xp.rightMargin = NUi.dp(4);
                        cell.addView(x, xp);
                    }
                } else {
                    cell.addView(new NIcon(c, "plus", th.mute, 30), new FrameLayout.LayoutParams(NUi.dp(30), NUi.dp(30), Gravity.CENTER));
                    cell.setOnClickListener(new Act(this, add, ""));
                }
                row.addView(cell, cp);
            }
            g.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        if (add.length() > 0) {
            TextView cnt = NUi.tv(c, n + "/" + max, 12, th.mute, false);
            cnt.setGravity(Gravity.RIGHT);
            cnt.setPadding(0, NUi.dp(2), NUi.dp(4), 0);
            g.addView(cnt, new LinearLayout.LayoutParams(-1, -2));
        }
        g.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return g;
    }

    /** Image tiles in cols columns: img or emoji, a tag, a name and a sub line; on = highlighted. */
    private View tiles(Context c, JSONObject it) {
        JSONArray l = it.optJSONArray("list");
        int n = l == null ? 0 : l.length();
        int cols = Math.max(1, it.optInt("cols", 3));
        int isz = Math.max(24, it.optInt("isz", 56));
        LinearLayout g = vbox(c);
        g.setPadding(NUi.dp(10), NUi.dp(6), NUi.dp(10), NUi.dp(6));
        for (int r = 0; r < n; r += cols) {
            LinearLayout row = hbox(c);
            row.setGravity(Gravity.TOP);
            for (int j = 0; j < cols; j++) {
                int i = r + j;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                cp.leftMargin = cp.rightMargin = NUi.dp(4);
                cp.topMargin = cp.bottomMargin = NUi.dp(4);
                JSONObject o = i < n ? l.optJSONObject(i) : null;
                if (o == null) { row.addView(new View(c), cp); continue; }
                row.addView(tile(c, o, isz), cp);
            }
            g.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        g.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return g;
    }

    private View tile(Context c, JSONObject o, int isz) {
        boolean on = o.optInt("on", 0) == 1;
        LinearLayout cell = vbox(c);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(NUi.dp(6), NUi.dp(10), NUi.dp(6), NUi.dp(10));
        GradientDrawable bg = NUi.rect(th.card, 12);
        if (on) bg.setStroke(NUi.dp(2), th.acc);
        cell.setBackground(bg);
        int sz = on ? Math.round(isz * 1.12f) : isz;
        NAvatar av = new NAvatar(c, sz, 12f);
        String img = o.optString("img", "");
        av.set(img.length() > 0 ? new String[]{img} : new String[0], o.optString("e", ""), 0, 12f);
        av.setBackground(NUi.rect(th.dark() ? 0x14FFFFFF : 0xFFF1F3F7, 12));
        cell.addView(av, new LinearLayout.LayoutParams(NUi.dp(sz), NUi.dp(sz)));
        String tag = o.optString("tag", "");
        if (tag.length() > 0) {
            TextView tg = NUi.tv(c, tag, 10, 0xFFFFFFFF, true);
            tg.setPadding(NUi.dp(7), NUi.dp(2), NUi.dp(7), NUi.dp(2));
            tg.setBackground(NUi.rect(th.acc, 8));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.topMargin = -NUi.dp(8);
            cell.addView(tg, tp);
        }
        String s = o.optString("s", "");
        if (s.length() > 0) {
            TextView st = NUi.tv(c, s, 13, th.ink, true);
            st.setGravity(Gravity.CENTER);
            st.setSingleLine(true);
            st.setEllipsize(TextUtils.TruncateAt.END);
            st.setPadding(0, NUi.dp(6), 0, 0);
            cell.addView(st, new LinearLayout.LayoutParams(-1, -2));
        }
        String sub = o.optString("sub", "");
        if (sub.length() > 0) {
            TextView su = NUi.tv(c, sub, 11, th.mute, false);
            su.setGravity(Gravity.CENTER);
            su.setLineSpacing(0f, 1.15f);
            su.setPadding(0, NUi.dp(3), 0, 0);
            cell.addView(su, new LinearLayout.LayoutParams(-1, -2));
        }
        return cell;
    }

    /** Two entries: a full-width segmented switch; more: a row of chips. */
    private View tabs(Context c, JSONArray l) {
        int n = l == null ? 0 : l.length();
        if (n == 0) return null;
        if (n <= 2) {
            LinearLayout seg = hbox(c);
            seg.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
            seg.setBackground(NUi.rect(th.dark() ? 0x1FFFFFFF : 0xFFE6EAF1, 12));
            for (int i = 0; i < n; i++) {
                JSONObject o = l.optJSONObject(i);
                if (o == null) continue;
                boolean on = o.optInt("on", 0) == 1;
                TextView t = NUi.tv(c, o.optString("s", ""), 15, on ? 0xFFFFFFFF : th.ink, on);
                t.setGravity(Gravity.CENTER);
                if (on) t.setBackground(NUi.rect(th.acc, 10));
                t.setOnClickListener(new Act(this, o.optString("a", ""), o.optString("v", "")));
                seg.addView(t, new LinearLayout.LayoutParams(0, NUi.dp(38), 1f));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.leftMargin = lp.rightMargin = NUi.dp(14);
            lp.topMargin = NUi.dp(10);
            lp.bottomMargin = NUi.dp(4);
            seg.setLayoutParams(lp);
            return seg;
        }
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = hbox(c);
        row.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(4));
        for (int i = 0; i < n; i++) {
            JSONObject o = l.optJSONObject(i);
            if (o == null) continue;
            boolean on = o.optInt("on", 0) == 1;
            TextView t = NUi.tv(c, o.optString("s", ""), 13, on ? th.acc : th.ink, on);
            t.setGravity(Gravity.CENTER);
            t.setPadding(NUi.dp(14), NUi.dp(7), NUi.dp(14), NUi.dp(7));
            GradientDrawable g = NUi.rect(on ? mix(th.acc, th.card, 0.86f) : th.card, 16);
            g.setStroke(Math.max(1, NUi.dp(1)), on ? th.acc : th.line);
            t.setBackground(g);
            t.setOnClickListener(new Act(this, o.optString("a", ""), o.optString("v", "")));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.rightMargin = NUi.dp(8);
            row.addView(t, tp);
        }
        hs.addView(row);
        hs.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return hs;
    }

    private View btn(Context c, JSONObject it) {
        TextView b = NUi.tv(c, it.optString("s", ""), 16, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        int c1 = col(it.optString("c"), th.acc), c2 = col(it.optString("c2"), c1);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{c1, c2});
        g.setCornerRadius(NUi.dp(24));
        b.setBackground(g);
        b.setOnClickListener(new Act(this, it.optString("a", ""), it.optString("v", "")));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, NUi.dp(48));
        lp.leftMargin = lp.rightMargin = NUi.dp(16);
        lp.topMargin = NUi.dp(16);
        lp.bottomMargin = NUi.dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /** One comment: letter avatar, name, time, text; author link (aa/av) and delete (da/dv). */
    private View cmt(Context c, JSONObject it, boolean afterCmt) {
        LinearLayout r = hbox(c);
        r.setGravity(Gravity.TOP);
        r.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(14), NUi.dp(10));
        String n = it.optString("n", "");
        TextView av = NUi.tv(c, it.optString("e", "?"), 16, 0xFFFFFFFF, true);
        av.setGravity(Gravity.CENTER);
        av.setBackground(NUi.grad(n.hashCode(), 0, true));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(NUi.dp(38), NUi.dp(38));
        ap.rightMargin = NUi.dp(10);
        r.addView(av, ap);
        LinearLayout mid = vbox(c);
        LinearLayout top = hbox(c);
        TextView nm = NUi.tv(c, n, 14, th.ink, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView w = NUi.tv(c, it.optString("w", ""), 12, th.mute, false);
        top.addView(w);
        mid.addView(top, new LinearLayout.LayoutParams(-1, -2));
        TextView s = NUi.tv(c, it.optString("s", ""), 15, th.ink, false);
        s.setLineSpacing(0f, 1.2f);
        s.setPadding(0, NUi.dp(4), 0, 0);
        mid.addView(s);
        String da = it.optString("da", "");
        if (da.length() > 0) {
            TextView d = NUi.tv(c, "Delete", 12, 0xFFE03131, false);
            d.setPadding(0, NUi.dp(6), NUi.dp(12), NUi.dp(2));
            d.setOnClickListener(new Act(this, da, it.optString("dv", "")));
            mid.addView(d);
        }
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        String aa = it.optString("aa", "");
        if (aa.length() > 0) {
            Act go = new Act(this, aa, it.optString("av", ""));
            av.setOnClickListener(go);
            nm.setOnClickListener(go);
        }
        return divided(c, r, afterCmt);
    }

    /** A user result: photo, name, subtitle, optional follow button. */
    private View user(Context c, JSONObject it, boolean afterUser) {
        LinearLayout r = hbox(c);
        r.setBackground(press(th.card));
        r.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(14), NUi.dp(10));
        String n = it.optString("n", "");
        NAvatar av = new NAvatar(c, 48, -1f);
        av.set(strs(it.optJSONArray("u")), it.optString("e", ""), n.hashCode(), -1f);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(NUi.dp(48), NUi.dp(48));
        ap.rightMargin = NUi.dp(12);
        r.addView(av, ap);
        LinearLayout mid = vbox(c);
        TextView nm = NUi.tv(c, n, 16, th.ink, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(nm);
        String w = it.optString("w", "");
        if (w.length() > 0) {
            TextView wt = NUi.tv(c, w, 13, th.mute, false);
            wt.setSingleLine(true);
            wt.setEllipsize(TextUtils.TruncateAt.END);
            wt.setPadding(0, NUi.dp(4), 0, 0);
            mid.addView(wt);
        }
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        JSONObject b = it.optJSONObject("btn");
        if (b != null) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.leftMargin = NUi.dp(10);
            r.addView(pill(c, b), bp);
        }
        String a = it.optString("a", ""), aa = it.optString("aa", "");
        if (a.length() > 0) r.setOnClickListener(new Act(this, a, it.optString("av", "")));
        if (aa.length() > 0) av.setOnClickListener(new Act(this, aa, it.optString("av", "")));
        return divided(c, r, afterUser);
    }

    private View empty(Context c, JSONObject it) {
        TextView t = NUi.center(c, it.optString("s", ""), 15, th.mute);
        t.setPadding(NUi.dp(24), NUi.dp(48), NUi.dp(24), NUi.dp(24));
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    /** Help-page heading with an accent bar. */
    private View fbh(Context c, JSONObject it) {
        LinearLayout r = hbox(c);
        r.setPadding(NUi.dp(16), NUi.dp(16), NUi.dp(16), NUi.dp(6));
        View bar = new View(c);
        bar.setBackground(NUi.rect(th.acc, 2));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(NUi.dp(4), NUi.dp(18));
        bp.rightMargin = NUi.dp(8);
        r.addView(bar, bp);
        r.addView(NUi.tv(c, it.optString("s", ""), 17, th.ink, true));
        r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return r;
    }

    /** One help category card: icon and name, then question rows and a "More" link. */
    private View fbcat(Context c, JSONObject it) {
        LinearLayout card = vbox(c);
        card.setBackground(NUi.rect(th.card, 14));
        card.setPadding(0, NUi.dp(6), 0, NUi.dp(6));
        LinearLayout top = hbox(c);
        top.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(6));
        String ico = it.optString("ico", "");
        if (ico.length() > 0) {
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(NUi.dp(24), NUi.dp(24));
            ip.rightMargin = NUi.dp(8);
            if (ico.startsWith("http") || ico.startsWith("file:") || ico.startsWith("data:") || ico.startsWith("/")) {
                ImageView iv = new ImageView(c);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                NImg.load(iv, new String[]{ico}, NUi.dp(48));
                top.addView(iv, ip);
            } else {
                TextView e = NUi.tv(c, ico, 18, th.ink, false);
                e.setGravity(Gravity.CENTER);
                top.addView(e, ip);
            }
        }
        top.addView(NUi.tv(c, it.optString("name", ""), 16, th.ink, true));
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));
        JSONArray rows = it.optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            String a = r.optString("a", "");
            if (r.optString("t", "").equals("row")) {
                LinearLayout q = hbox(c);
                q.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(12), NUi.dp(10));
                TextView s = NUi.tv(c, r.optString("s", ""), 14, th.ink, false);
                s.setLineSpacing(0f, 1.15f);
                q.addView(s, new LinearLayout.LayoutParams(0, -2, 1f));
                if (r.optInt("ch", 0) == 1)
                    q.addView(new NIcon(c, "chev", th.mute, 14), new LinearLayout.LayoutParams(NUi.dp(14), NUi.dp(14)));
                if (a.length() > 0) {
                    q.setBackground(press(th.card));
                    q.setOnClickListener(new Act(this, a, r.optString("av", "")));
                }
                card.addView(q, new LinearLayout.LayoutParams(-1, -2));
            } else {
                TextView m = NUi.tv(c, r.optString("s", ""), 13, th.acc, true);
                m.setGravity(Gravity.RIGHT);
                m.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(16), NUi.dp(6));
                if (a.length() > 0) m.setOnClickListener(new Act(this, a, r.optString("av", "")));
                card.addView(m, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = NUi.dp(14);
        lp.topMargin = NUi.dp(10);
        card.setLayoutParams(lp);
        return card;
    }

    /** Banner card: big text on the left, a large emoji on the right. */
    private View hero(Context c, JSONObject it) {
        FrameLayout f = new FrameLayout(c);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{mix(th.acc, 0xFF000000, 0.15f), mix(th.acc, th.bg, 0.55f)});
        g.setCornerRadius(NUi.dp(16));
        f.setBackground(g);
        TextView t = NUi.tv(c, it.optString("s", ""), 24, col(it.optString("c"), 0xFFFFFFFF), true);
        t.setLineSpacing(0f, 1.15f);
        t.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0x66000000);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tp.leftMargin = NUi.dp(20);
        tp.rightMargin = NUi.dp(110);
        f.addView(t, tp);
        String e = it.optString("e", "");
        if (e.length() > 0) {
            TextView em = NUi.tv(c, e, 64, 0xFFFFFFFF, false);
            FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ep.rightMargin = NUi.dp(20);
            f.addView(em, ep);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, NUi.dp(Math.max(80, it.optInt("h", 150))));
        lp.leftMargin = lp.rightMargin = NUi.dp(14);
        lp.topMargin = NUi.dp(12);
        f.setLayoutParams(lp);
        return f;
    }

    /** Figures side by side: a big number over a small label. */
    private View stat(Context c, JSONObject it) {
        JSONArray l = it.optJSONArray("list");
        LinearLayout r = hbox(c);
        r.setBackground(NUi.rect(th.card, 14));
        r.setPadding(0, NUi.dp(14), 0, NUi.dp(14));
        for (int i = 0; l != null && i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            if (o == null) continue;
            LinearLayout cell = vbox(c);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView n = NUi.tv(c, o.optString("n", ""), 22, th.acc, true);
            cell.addView(n);
            TextView s = NUi.tv(c, o.optString("s", ""), 12, th.mute, false);
            s.setGravity(Gravity.CENTER);
            s.setPadding(NUi.dp(4), NUi.dp(6), NUi.dp(4), 0);
            cell.addView(s, new LinearLayout.LayoutParams(-1, -2));
            r.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = NUi.dp(14);
        lp.topMargin = NUi.dp(10);
        r.setLayoutParams(lp);
        return r;
    }

    /** Small button {s, a, v, on}; on = already done (muted look), still tappable. */
    private View pill(Context c, JSONObject b) {
        boolean on = b.optInt("on", 0) == 1;
        TextView t = NUi.tv(c, b.optString("s", ""), 13, on ? th.mute : 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(NUi.dp(14), NUi.dp(7), NUi.dp(14), NUi.dp(7));
        GradientDrawable g = NUi.rect(on ? (th.dark() ? 0x26FFFFFF : 0xFFEDEFF3) : th.acc, 16);
        t.setBackground(g);
        t.setOnClickListener(new Act(this, b.optString("a", ""), b.optString("v", "")));
        return t;
    }

    /** Footer: a note and up to two buttons (cs, my). */
    private void buildFoot(JSONObject f) {
        foot.removeAllViews();
        if (f == null) { foot.setVisibility(GONE); return; }
        Context c = getContext();
        foot.setVisibility(VISIBLE);
        foot.setBackgroundColor(th.card);
        LinearLayout col = vbox(c);
        col.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(10));
        String note = f.optString("note", "");
        if (note.length() > 0) {
            TextView n = NUi.center(c, note, 13, th.mute);
            col.addView(n);
        }
        LinearLayout row = hbox(c);
        String[] keys = {"cs", "my"};
        for (String k : keys) {
            JSONObject b = f.optJSONObject(k);
            if (b == null) continue;
            TextView t = NUi.tv(c, b.optString("s", ""), 14, th.acc, true);
            t.setGravity(Gravity.CENTER);
            GradientDrawable g = NUi.rect(th.card, 20);
            g.setStroke(Math.max(1, NUi.dp(1.2f)), th.acc);
            t.setBackground(g);
            t.setOnClickListener(new Act(this, b.optString("a", ""), b.optString("v", "")));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, NUi.dp(40), 1f);
            tp.leftMargin = tp.rightMargin = NUi.dp(5);
            row.addView(t, tp);
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = NUi.dp(8);
        col.addView(row, rp);
        View ln = new View(c);
        ln.setBackgroundColor(th.line);
        foot.addView(ln, new FrameLayout.LayoutParams(-1, 1, Gravity.TOP));
        foot.addView(col, new FrameLayout.LayoutParams(-1, -2));
    }

    /** Bottom input bar {hint, max, btn, a, clr}; kept while the page stays, cleared when clr moves. */
    private void buildBar(JSONObject b) {
        if (b == null) {
            if (barEt != null || barRow.getChildCount() > 0) barRow.removeAllViews();
            barEt = null; barA = ""; barSig = "";
            barRow.setVisibility(GONE);
            return;
        }
        barRow.setVisibility(VISIBLE);
        barA = b.optString("a", "send");
        int clr = b.optInt("clr", 0);
        String sig = b.optString("hint", "") + "|" + b.optInt("max", 0) + "|" + b.optString("btn", "") + "|" + barA;
        if (barEt == null || !sig.equals(barSig)) {
            barSig = sig;
            Context c = getContext();
            String keep = barEt == null ? "" : barEt.getText().toString();
            barRow.removeAllViews();
            barRow.setBackgroundColor(th.card);
            LinearLayout r = hbox(c);
            r.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(10), NUi.dp(8));
            EditText e = edit(c, b.optString("hint", ""), 15);
            e.setSingleLine(false);
            e.setMaxLines(4);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            e.setBackground(NUi.rect(th.dark() ? 0x1FFFFFFF : 0xFFEEF1F6, 19));
            e.setPadding(NUi.dp(14), NUi.dp(9), NUi.dp(14), NUi.dp(9));
            int max = b.optInt("max", 0);
            if (max > 0) e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
            quiet = true;
            e.setText(keep);
            quiet = false;
            r.addView(e, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView s = NUi.tv(c, b.optString("btn", "Send"), 15, 0xFFFFFFFF, true);
            s.setGravity(Gravity.CENTER);
            s.setPadding(NUi.dp(16), 0, NUi.dp(16), 0);
            s.setBackground(NUi.rect(th.acc, 19));
            s.setOnClickListener(new Act(this, barA, ""));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, NUi.dp(38));
            sp.leftMargin = NUi.dp(8);
            r.addView(s, sp);
            View ln = new View(c);
            ln.setBackgroundColor(th.line);
            barRow.addView(ln, new FrameLayout.LayoutParams(-1, 1, Gravity.TOP));
            barRow.addView(r, new FrameLayout.LayoutParams(-1, -2));
            barEt = e;
            barClr = clr;
        } else if (clr != barClr) {
            barClr = clr;
            quiet = true;
            barEt.setText("");
            quiet = false;
        }
    }

    // ── insets and keyboard ─────────────────────────────────────────────────

    /** Pads for the status bar (pages) and for the navigation bar or the keyboard (both). */
    void fitInsets() {
        int[] n = need(this);
        int top = sheet ? 0 : n[0];
        int bot = Math.max(n[1], imeOverlap());
        if (top == padTop && bot == padBot) return;
        padTop = top;
        padBot = bot;
        head.setPadding(0, top, 0, 0);
        panel.setPadding(0, 0, 0, bot);
    }

    /** Height of the keyboard over this view when the window itself did not shrink for it. */
    private int imeOverlap() {
        try {
            if (!isShown()) return 0;
            Rect r = new Rect();
            getWindowVisibleDisplayFrame(r);
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            int ov = loc[1] + getHeight() - r.bottom;
            // Only a keyboard is that tall; a navigation bar under the view is covered by need().
            return ov > NUi.dp(120) ? ov : 0;
        } catch (Throwable t) { return 0; }
    }

    void hideKb() {
        try {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Throwable ignored) {}
        View f = findFocus();
        if (f != null) f.clearFocus();
    }

    /**
     * Safe-area padding a view needs: {top, bottom} in px, i.e. how far the status bar and the
     * navigation bar reach into the view's own bounds.
     */
    static int[] need(View v) {
        int top = 0, bot = 0;
        try {
            WindowInsets wi = v.getRootWindowInsets();
            if (wi != null) { top = wi.getStableInsetTop(); bot = wi.getStableInsetBottom(); }
        } catch (Throwable ignored) {}
        Context c = v.getContext();
        if (c instanceof MainActivity) {
            MainActivity a = (MainActivity) c;
            top = Math.max(top, a.insTop);
            bot = Math.max(bot, a.insBot);
        }
        try {
            // A full-screen overlay that was never laid out (GONE since it was built) has no
            // position yet; its parent, which it fills, stands in for it.
            View at = v;
            if (at.getHeight() <= 0 && at.getParent() instanceof View) at = (View) at.getParent();
            View root = v.getRootView();
            if (root != null && at.getHeight() > 0 && root.getHeight() > 0) {
                int[] loc = new int[2];
                at.getLocationInWindow(loc);
                int[] rl = new int[2];
                root.getLocationInWindow(rl);
                int y = loc[1] - rl[1];
                top = Math.max(0, top - y);
                bot = Math.max(0, bot - (root.getHeight() - (y + at.getHeight())));
            }
        } catch (Throwable ignored) {}
        return new int[]{Math.max(0, top), Math.max(0, bot)};
    }

    /** Focuses the field and raises the soft keyboard. */
    static class ShowKb implements Runnable {
        final EditText e;
        ShowKb(EditText e) { this.e = e; }
        @Override public void run() {
            try {
                if (e == null || !e.isAttachedToWindow()) return;
                e.requestFocus();
                InputMethodManager im = (InputMethodManager) e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) im.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
            } catch (Throwable ignored) {}
        }
    }

    // ── small builders ──────────────────────────────────────────────────────

    private EditText edit(Context c, String hint, float sp) {
        EditText e = new EditText(c);
        e.setHint(hint == null ? "" : hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        e.setTextColor(th.ink);
        e.setHintTextColor(th.mute);
        e.setBackground(null);
        e.setPadding(0, 0, 0, 0);
        e.setIncludeFontPadding(false);
        e.setTypeface(Typeface.DEFAULT);
        return e;
    }

    private static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Row background that darkens while pressed. */
    private android.graphics.drawable.Drawable press(int base) {
        android.graphics.drawable.StateListDrawable s = new android.graphics.drawable.StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},
                new android.graphics.drawable.ColorDrawable(mix(base, th.dark() ? 0xFFFFFFFF : 0xFF000000, 0.08f)));
        s.addState(new int[0], new android.graphics.drawable.ColorDrawable(base));
        return s;
    }

    /** Blends a toward b by t (0..1). */
    static int mix(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | (Math.round(ar + (br - ar) * t) << 16) | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    static String[] strs(JSONArray a) {
        if (a == null) return new String[0];
        ArrayList<String> l = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (s.length() > 0) l.add(s);
        }
        return l.toArray(new String[0]);
    }

    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    // ── listeners and runnables ─────────────────────────────────────────────

    static class Act implements View.OnClickListener {
        final NPage p; final String a, v;
        Act(NPage p, String a, String v) { this.p = p; this.a = a; this.v = v; }
        @Override public void onClick(View view) { p.fire(a, v); }
    }

    /** Back arrow and scrim. */
    static class Back implements View.OnClickListener {
        final NPage p;
        Back(NPage p) { this.p = p; }
        @Override public void onClick(View view) { p.fire(p.backA.length() > 0 ? p.backA : "close", ""); }
    }

    static class Apply implements Runnable {
        final NPage p; final String j;
        Apply(NPage p, String j) { this.p = p; this.j = j; }
        @Override public void run() { p.apply(j); }
    }

    /** Each keystroke in the search box goes to the owner as the search key's action. */
    static class Search implements TextWatcher {
        final NPage p;
        Search(NPage p) { this.p = p; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable e) {
            if (p.quiet || p.searchK.length() == 0) return;
            p.fire(p.searchK, e.toString());
        }
    }

    static class Typed implements TextWatcher {
        final NPage p; final String k;
        Typed(NPage p, String k) { this.p = p; this.k = k; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable e) { if (!p.quiet) p.typed(k, e.toString()); }
    }

    /** The keyboard's search / done key just closes the keyboard; results follow the typing. */
    static class KbDone implements TextView.OnEditorActionListener {
        final NPage p;
        KbDone(NPage p) { this.p = p; }
        @Override public boolean onEditorAction(TextView v, int id, KeyEvent ev) { p.hideKb(); return true; }
    }

    static class Fit implements ViewTreeObserver.OnGlobalLayoutListener {
        final NPage p;
        Fit(NPage p) { this.p = p; }
        @Override public void onGlobalLayout() { if (p.getVisibility() == VISIBLE) p.fitInsets(); }
    }

    static class ScrollTo implements Runnable {
        final ScrollView s; final int y;
        ScrollTo(ScrollView s, int y) { this.s = s; this.y = y; }
        @Override public void run() { s.scrollTo(0, y); }
    }

    /** Brings a parked page back once the profile opened from it has closed. */
    static class Watch implements Runnable {
        final NPage p;
        Watch(NPage p) { this.p = p; }
        @Override public void run() {
            if (!p.parked) return;
            if (p.act != null && p.act.shell != null && p.act.shell.uprofOpen()
                    && p.act.shell.getVisibility() == VISIBLE) {
                p.ui.postDelayed(this, 400);
                return;
            }
            p.parked = false;
            if (p.pg.length() > 0) {
                p.setVisibility(VISIBLE);
                p.bringToFront();
            }
        }
    }

    /** ScrollView that can be capped at maxH px (wrap-height sheets). */
    static class MaxScroll extends ScrollView {
        int maxH = 0;
        MaxScroll(Context c) { super(c); }
        @Override protected void onMeasure(int w, int h) {
            if (maxH > 0) h = MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST);
            super.onMeasure(w, h);
        }
    }

    /** Square cell: height follows width. */
    static class Sq extends FrameLayout {
        Sq(Context c) { super(c); }
        @Override protected void onMeasure(int w, int h) { super.onMeasure(w, w); }
    }
}
