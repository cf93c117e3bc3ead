/*
 * Shows my own profile as a full-screen shell overlay, laid out like NUserProf (hero, rounded
 * sheet with Profile / Moment tabs, sticky header, bottom bar) but built from the snapshot's "pf"
 * part (PfCtl.fill, plus the moments list from MomentsData.fill and the vehicle and frame grids
 * from the shell) and "me". open starts PfCtl (moments, CP, cover, gift wall) and refills; close
 * and hideNow stop it again. bind rebuilds the column only when pf, me, the tab, my counts or my
 * pinned cover / photo changed, keeping the scroll offset. The hero offers a cover change (the activity's picker hands
 * the image to PfCtl.picked), the sheet shows About Me, the CP card or a CP invite shared through
 * PfCtl.cpSend, my photos (ProfKit), vehicles, frames and gifts, and the bar opens the profile
 * editor. Every tap goes through ClickTap into click(op, arg).
 *
 * The static pieces at the bottom (CpHearts, cpPerson, EntryTap, FrameTap) are shared with
 * NUserProf.
 */
package com.lannodor.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** My profile page. */
public class NProfile extends FrameLayout {
    /**
     * Shell that owns the snapshot every bind reads (sh.snap), the activity used for insets,
     * copying, toasts and the cover picker, and the navigation calls made on close and on taps.
     */
    final NativeShell sh;
    /**
     * Fills the page. Its only child is col, which bind empties and refills, so bind has to save
     * and restore the scroll offset itself.
     */
    private final ScrollView scroll;
    private final LinearLayout col;
    /**
     * Header laid over the top of the scroll. After every hero layout, StickAt hands it the top
     * inset, my name and a scroll threshold.
     */
    private final ProfKit.Sticky sticky;
    /** Bottom bar with the Edit profile button; grown by bleed. */
    private final FrameLayout bar;

    /**
     * Operation codes that ClickTap passes into click. The arg that comes with them depends on the
     * op: the tab name for TAB, my raw ID for COPY, the list kind for STATS, the share mode for
     * SHARE, and the partner's ppid for PPROF. The values must stay distinct because click picks
     * on them one after another.
     */
    static final int BACK = 0, TAB = 1, COPY = 2, STATS = 3, COVER = 4, EDIT = 5, CPC = 6, SHARE = 7,
            LIVE = 8, POST = 9, PPROF = 10;

    /** "Profile" or "Moment"; kept here and mirrored into PfCtl.tab. */
    private String tab = "Profile";
    /** Text of everything the last build read; "" forces the next bind to rebuild. */
    private String sig = "";
    /** System-bar insets captured by bleed, as in NUserProf. */
    int bleedT = 0, bleedB = 0;
    /** Set while the slide-out runs. */
    private boolean closing = false;

    /**
     * Builds only the fixed skeleton; hero, sheet and bar contents come later from bind. Children
     * are added as scroll, sticky, bar, and a FrameLayout draws later children on top, so the
     * header and bar float over the scrolling column.
     */
    public NProfile(Context c, NativeShell shell) {
        super(c);
        sh = shell;
        setBackgroundColor(0xFFF4F3F8);
        // A clickable root consumes touches that miss every child, so taps on empty parts of the
        // overlay do not reach the page underneath.
        setClickable(true);
        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // Wrap-content height lets the column grow past the screen so the ScrollView can scroll
        // it.
        scroll.addView(col, new LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, -1));
        // No "more" handler: my own page has no Report / Block menu.
        sticky = new ProfKit.Sticky(c, scroll, new ClickTap(this, BACK, null), null);
        addView(sticky, new LayoutParams(-1, -2, Gravity.TOP));
        bar = new FrameLayout(c);
        // Stays hidden until a bind with "me" present runs drawBar.
        bar.setVisibility(GONE);
        // 66dp is the base height; bleed later adds the bottom inset to it.
        addView(bar, new LayoutParams(-1, NUi.dp(66), Gravity.BOTTOM));
    }

    /** Draw under the system bars like NUserProf; pads the bar and the scroll for the bottom inset. */
    void bleed() {
        // Everything is inside one try. If any step fails, both insets fall back to zero, so the
        // hero and topOnly then lay out as if nothing is drawn under the system bars.
        try {
            // Clamped at zero, so a negative inset can never turn into a positive margin below.
            bleedT = Math.max(0, sh.act.insTop);
            bleedB = Math.max(0, sh.act.insBot);
            android.view.ViewParent a = getParent();
            int up = 0;
            // Clipping is turned off on at most two ancestors. Without this, the parents would cut
            // off the parts of the page that the negative margins push beyond their bounds.
            while (up < 2 && a instanceof ViewGroup) {
                ((ViewGroup) a).setClipChildren(false);
                ((ViewGroup) a).setClipToPadding(false);
                a = a.getParent();
                up++;
            }
            ViewGroup.LayoutParams rawLp = getLayoutParams();
            // Only FrameLayout params carry the margins used here. Under any other parent the page
            // keeps its normal position.
            if (rawLp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rawLp;
                // setLayoutParams requests a new layout, so it is called only when a margin
                // actually differs. For example, insTop 24px and insBot 48px give margins of -24
                // and -48.
                if (lp.topMargin != -bleedT || lp.bottomMargin != -bleedB) {
                    lp.topMargin = -bleedT;
                    lp.bottomMargin = -bleedB;
                    setLayoutParams(lp);
                }
            }
            // This cast holds because the constructor added bar with FrameLayout params.
            FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) bar.getLayoutParams();
            // The bar grows by the bottom inset and pads by the same amount, so the Edit button
            // stays above the navigation bar. With a 48px inset, the bar is 66dp + 48px tall with
            // 48px of bottom padding.
            bl.height = NUi.dp(66) + bleedB;
            bar.setLayoutParams(bl);
            bar.setPadding(0, 0, 0, bleedB);
            // With clipping off, the column draws into the bottom padding while scrolling, yet its
            // end can still scroll clear of the inset.
            scroll.setClipToPadding(false);
            scroll.setPadding(0, 0, 0, bleedB);
        } catch (Throwable ignored) { bleedT = 0; bleedB = 0; }
    }

    /** Show my profile fresh on the Profile tab and start its data. */
    void open() {
        // Cancels a slide that may still be running, so a close started earlier cannot finish and
        // hide the page that is being reopened.
        NUi.cancelAnim(this);
        closing = false;
        // Slides in only when the page was hidden. Calling open again while it is already showing
        // just resets it in place.
        boolean anim = getVisibility() != VISIBLE;
        // Every open starts on the Profile tab. An empty sig and an empty col mean the previous
        // contents are never shown, even for a moment, and the bind below always rebuilds.
        tab = "Profile";
        sig = "";
        col.removeAllViews();
        bar.setVisibility(GONE);
        scroll.scrollTo(0, 0);
        setVisibility(VISIBLE);
        if (anim) NUi.slideIn(this);
        // Runs after setVisibility so that getParent and the layout params belong to the attached
        // page.
        bleed();
        PfCtl.open();
        // refill runs PfCtl.fill now that it is open, so "pf" exists for the bind below.
        sh.refill();
        // bind returns early when the page is hidden, which is why it comes after
        // setVisibility(VISIBLE).
        bind(sh.snap);
    }

    /** Hide at once without animation or nav pop. */
    void hideNow() {
        NUi.cancelAnim(this);
        closing = false;
        // The early return makes PfCtl.close run at most once per open. Unlike close, this path
        // neither pops the "profile" nav entry nor reports the page closed.
        if (getVisibility() != VISIBLE) return;
        setVisibility(GONE);
        PfCtl.close();
    }

    /** Animated close; the page underneath is shown again before the slide starts. */
    void close() {
        // closing stays true until CloseEnd runs, so repeated back presses or taps during the
        // slide start no second close.
        if (closing || getVisibility() != VISIBLE) return;
        closing = true;
        // The nav entry is popped and the page underneath is restored before the slide starts.
        // PfCtl is stopped only later, in CloseEnd, once the slide has finished.
        sh.popNav("profile");
        sh.restoreTopBeforeHide(this);
        NUi.slideOut(this, new CloseEnd(this));
    }

    boolean onBack() {
        // Always returns true, so back is consumed here. A back press during the slide-out is
        // swallowed without doing anything.
        if (closing) return true;
        close();
        return true;
    }

    void click(int op, String arg) {
        if (op == BACK) { onBack(); return; }
        if (op == TAB) {
            // A null tab or the tab already shown does nothing, which avoids a needless rebuild
            // and scroll reset.
            if (arg == null || arg.equals(tab)) return;
            tab = arg;
            // The new tab is mirrored into PfCtl before the rebuild. The view is scrolled to the
            // top, and sig is cleared so bind builds the other tab's content.
            PfCtl.tab(arg);
            scroll.scrollTo(0, 0);
            sig = "";
            bind(sh.snap);
            return;
        }
        if (op == COPY) {
            // An empty ID is ignored. The toast appears only when copyText reports success. The
            // raw ID is copied, not the displayed form built in hero.
            if (arg == null || arg.length() == 0) return;
            if (sh.act.copyText(arg)) sh.act.natToast("ID copied");
            return;
        }
        // arg is "followers", "following" or "visitors", set by stat.
        if (op == STATS) { sh.openUsers(arg); return; }
        if (op == COVER) { sh.act.pickPfBg(); return; }
        if (op == EDIT) { sh.openProfEdit(); return; }
        if (op == CPC) { sh.openCp(); return; }
        // arg is the share mode from shareRow: "wa", "fb" or "cp".
        if (op == SHARE) { PfCtl.cpSend(arg, sh.snap); return; }
        if (op == POST) { MomNew.open(); return; }
        if (op == PPROF) {
            // The partner's ppid is mapped by NUserProf.pubOf. An empty result opens nothing.
            String p = NUserProf.pubOf(arg);
            if (p.length() > 0) sh.openUserProf(p);
            return;
        }
        // Any op not handled above ends here and does nothing.
        if (op == LIVE) {
            // My room is live: leave the shell for it, bringing a minimised room back up.
            hideNow();
            sh.hold();
            if (RoomState.kept()) RoomState.resume();
        }
    }

    /** My own photo keys: the pinned photo first, then the home part's URLs. */
    private String[] mine() {
        // "@me" always comes first, so the pinned photo wins. URLs already in the list are
        // skipped. For example, URLs ["a","a","b"] give ["@me","a","b"].
        ArrayList<String> a = new ArrayList<String>();
        a.add("@me");
        for (String u : sh.minePhotoUrls()) if (!a.contains(u)) a.add(u);
        return a.toArray(new String[0]);
    }

    /**
     * A negative UsersData count is treated as "no figure yet", and the field of the same name in
     * "me" is used instead. For example, -1 with me {"followers":12} gives 12; with the field
     * missing, optInt gives 0.
     */
    private static int count(String tab, JSONObject me) {
        int n = UsersData.count(tab);
        return n >= 0 ? n : me.optInt(tab);
    }

    /** Rebuilds the column from "pf" and "me" when either (or the tab or counts) changed. */
    void bind(JSONObject s) {
        // Nothing is built while the page is hidden. open makes it visible before its own bind.
        if (s == null || getVisibility() != VISIBLE) return;
        JSONObject pf = s.optJSONObject("pf");
        JSONObject me = s.optJSONObject("me");
        // The key covers everything the build reads: both JSON parts, the tab, the three live
        // counts, the language (which changes translated labels), the top inset (which changes
        // hero padding) and the identities of the pinned images. Any difference rebuilds; an equal
        // key keeps the current views.
        String k = (pf == null ? "" : pf.toString()) + "|" + (me == null ? "" : me.toString()) + "|" + tab
                + "|" + UsersData.count("followers") + "," + UsersData.count("following") + "," + UsersData.count("visitors")
                + "|" + NMe.LANG + "|" + bleedT
                // A newly pinned cover or photo keeps the same keys, so its identity is part of it.
                + "|" + System.identityHashCode(NImg.pinnedGet("bg")) + "," + System.identityHashCode(NImg.pinnedGet("me"));
        if (k.equals(sig)) return;
        // sig is stored before building, including on the Loading path. A later bind with the same
        // still-empty data therefore returns at the check above.
        sig = k;
        Context c = getContext();
        // The offset is read before removeAllViews, because emptying the column collapses the
        // scroll range.
        int scrollY = scroll.getScrollY();
        col.removeAllViews();
        // Without "me" there is nothing to show: only a back bar and "Loading…", and the Edit bar
        // stays hidden.
        if (me == null) {
            col.addView(topOnly(c));
            TextView tv = NUi.center(c, "Loading…", 16f, 0xFF6B7890);
            tv.setPadding(NUi.dp(20), NUi.dp(40), NUi.dp(20), 0);
            col.addView(tv);
            bar.setVisibility(GONE);
            return;
        }
        // With "me" present but "pf" missing, an empty object makes every read below fall back to
        // "me" or to its defaults.
        if (pf == null) pf = new JSONObject();
        View hr = hero(c, pf, me);
        col.addView(hr);
        // Posted so the hero has been laid out and has a real height when StickAt computes the
        // header threshold.
        hr.post(new StickAt(this, hr, me.optString("name")));
        col.addView(sheet(c, pf, me));
        drawBar(c);
        // Puts back the offset saved above, so a data refresh does not jump the page to the top.
        scroll.scrollTo(0, scrollY);
    }

    private View topOnly(Context c) {
        // A minimal top used while loading: a 56dp bar plus the top inset, whose padding keeps the
        // back button below the status bar.
        FrameLayout f = new FrameLayout(c);
        f.setBackgroundColor(0xFF9A6330);
        f.setPadding(0, bleedT, 0, 0);
        f.addView(iconBtn(c, "back", 26, new ClickTap(this, BACK, null)),
                new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(52), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        f.setLayoutParams(new LinearLayout.LayoutParams(-1, NUi.dp(56) + bleedT));
        return f;
    }

    private View iconBtn(Context c, String name, int dp, View.OnClickListener oc) {
        // The white icon is centred in a plain FrameLayout. The caller's layout params set the tap
        // area, which may be larger than the icon.
        FrameLayout f = new FrameLayout(c);
        f.addView(new NIcon(c, name, 0xFFFFFFFF, dp), new FrameLayout.LayoutParams(NUi.dp(dp), NUi.dp(dp), Gravity.CENTER));
        f.setOnClickListener(oc);
        return f;
    }

    private static String[] strs(JSONArray a) {
        // A null array gives an empty array, so callers can pass the result to NAvatar.set without
        // a null check.
        if (a == null) return new String[0];
        String[] r = new String[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.optString(i);
        return r;
    }

    /** Value from pf, falling back to me. */
    private static String val(JSONObject pf, JSONObject me, String k) {
        // pf wins only when its value is non-empty. For example, pf {"bio":""} with me
        // {"bio":"Hi"} gives "Hi", and both missing gives "".
        String v = pf.optString(k, "");
        return v.length() > 0 ? v : me.optString(k, "");
    }

    private static JSONArray frameOf(JSONObject pf, JSONObject me) {
        // My frame from pf, else from me. null when neither has any entries; callers read null as
        // "no frame".
        JSONArray fr = pf.optJSONArray("fr");
        if (fr == null || fr.length() == 0) fr = me.optJSONArray("fr");
        return fr != null && fr.length() > 0 ? fr : null;
    }

    private View hero(Context c, JSONObject pf, JSONObject me) {
        // The brown gradient shows until the cover image loads, and stays when no image loads at
        // all.
        FrameLayout f = new FrameLayout(c);
        f.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF5E3B20, 0xFF9A6330, 0xFFC98A3C}));
        String[] my = mine();
        // Cover: my background when one is known ("@bg" pin or a stored URL), else my photos.
        String bgKey = pf.optBoolean("bg") ? PfCtl.bg() : "";
        // Only an "@" pin, an http URL or an absolute path counts as a usable cover. Any other key
        // falls back to my photo list, so the hero shows my own picture.
        boolean bgUsable = bgKey.startsWith("@") || bgKey.startsWith("http") || bgKey.startsWith("/");
        String[] arts = bgUsable ? new String[]{bgKey} : my;
        ImageView art = new ImageView(c);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        f.addView(art, new FrameLayout.LayoutParams(-1, -1));
        NImg.load(art, arts, 720);
        // A dark scrim over the art keeps the white nav, name and stats visible against bright
        // covers.
        View sc = new View(c);
        sc.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x55000000, 0x22000000, 0x88000000}));
        f.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        // The hero is at least 40% of the screen height. For example, 2000px gives an 800px
        // minimum.
        f.setMinimumHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.40f));

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // The top padding includes bleedT so the nav row sits below the status bar. The 28dp
        // bottom padding leaves room for the sheet, which overlaps the hero by 20dp.
        col.setPadding(NUi.dp(14), bleedT + NUi.dp(2), NUi.dp(14), NUi.dp(28));
        col.setClipToPadding(false);
        col.setClipChildren(false);
        f.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // nav row: back, and the cover button
        LinearLayout nav = new LinearLayout(c);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(iconBtn(c, "back", 24, new ClickTap(this, BACK, null)), new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
        // A weighted spacer pushes the Cover button to the right edge.
        nav.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
        LinearLayout cov = new LinearLayout(c);
        cov.setOrientation(LinearLayout.HORIZONTAL);
        cov.setGravity(Gravity.CENTER_VERTICAL);
        cov.setBackground(NUi.rect(0x55000000, 14));
        cov.setPadding(NUi.dp(10), NUi.dp(4), NUi.dp(12), NUi.dp(4));
        cov.addView(new NIcon(c, "edit", 0xFFFFFFFF, 16), new LinearLayout.LayoutParams(NUi.dp(16), NUi.dp(16)));
        TextView cl = NUi.tv(c, "Cover", 13f, 0xFFFFFFFF, true);
        cl.setPadding(NUi.dp(5), 0, 0, 0);
        cov.addView(cl);
        cov.setOnClickListener(new ClickTap(this, COVER, null));
        nav.addView(cov, new LinearLayout.LayoutParams(-2, -2));
        col.addView(nav, new LinearLayout.LayoutParams(-1, NUi.dp(36)));

        // avatar, with my frame when I wear one
        NFrameFit.Link heroLink = new NFrameFit.Link();
        FrameLayout ah = new FrameLayout(c);
        ah.setBackground(NUi.oval(0xFFFFFFFF));
        ah.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
        NAvatar ava = new NAvatar(c, 66, -1f);
        ava.set(my, me.optString("emoji"), 1, -1f);
        ah.addView(ava);
        // Tapping my avatar opens the profile editor, the same as the Edit bar.
        ah.setOnClickListener(new ClickTap(this, EDIT, null));
        JSONArray fr = frameOf(pf, me);
        boolean hasFr = fr != null;
        if (hasFr) {
            col.setClipChildren(false);
            NFrameFit.attach(ah, fr, null, 66f, heroLink);
        }
        // 72dp is the 66dp avatar plus 3dp of white ring on each side.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(72));
        // A worn frame gets extra top, left and bottom margins around the avatar box.
        alp.topMargin = NUi.dp(hasFr ? 12 : 8);
        if (hasFr) { alp.leftMargin = NUi.dp(12); alp.bottomMargin = NUi.dp(4); }
        JSONObject cp = pf.optJSONObject("cp");
        // Only has == 1 switches to the three-part row. Any other value, or no "cp" at all, places
        // my avatar alone.
        if (cp != null && cp.optInt("has", 0) == 1) {
            // CP row: my avatar, the pulsing CP mark, then my partner
            LinearLayout cpr = new LinearLayout(c);
            cpr.setOrientation(LinearLayout.HORIZONTAL);
            cpr.setGravity(Gravity.CENTER_VERTICAL);
            cpr.setClipChildren(false);
            cpr.addView(ah, new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(72)));
            String cpRing = cp.optString("ring", "");
            // The ring image is preferred over the icon. For example, ring "" with icon "x" loads
            // "x".
            String cpIcon = cpRing.length() == 0 ? cp.optString("icon", "") : cpRing;
            ImageView mid = new ImageView(c);
            mid.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NImg.load(mid, new String[]{cpIcon}, NUi.dp(160));
            LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(NUi.dp(50), NUi.dp(50));
            midLp.leftMargin = midLp.rightMargin = NUi.dp(2);
            cpr.addView(mid, midLp);
            // The raised Z draws the CP mark above both neighbouring avatars.
            mid.setZ(NUi.dp(12));
            // Scales between 0.92 and 1.08 over 800ms and reverses, repeating forever. It is
            // handed to AnimLife.bind.
            android.animation.ObjectAnimator pop = android.animation.ObjectAnimator.ofPropertyValuesHolder(mid,
                    android.animation.PropertyValuesHolder.ofFloat("scaleX", 0.92f, 1.08f),
                    android.animation.PropertyValuesHolder.ofFloat("scaleY", 0.92f, 1.08f));
            pop.setDuration(800);
            pop.setRepeatCount(-1);
            pop.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
            pop.start();
            AnimLife.bind(pop);
            FrameLayout ph = new FrameLayout(c);
            ph.setClipChildren(false);
            FrameLayout cpHead = new FrameLayout(c);
            GradientDrawable iconBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFFB6E1, 0xFFFF4FA3});
            iconBg.setShape(GradientDrawable.OVAL);
            iconBg.setStroke(NUi.dp(1.5f), 0xFFFFE08A);
            cpHead.setBackground(iconBg);
            cpHead.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
            NAvatar ph2 = new NAvatar(c, 66, -1f);
            // The partner's photos come from "pu" and the emoji from "pe", with 🙂 as the fallback.
            ph2.set(strs(cp.optJSONArray("pu")), cp.optString("pe", "🙂"), 0, -1f);
            cpHead.addView(ph2);
            NFrameFit.attach(cpHead, cp.optJSONArray("pfr"), cp.optJSONArray("pfg"), 66f, heroLink);
            ph.addView(cpHead, new FrameLayout.LayoutParams(NUi.dp(72), NUi.dp(72), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            String ppid = cp.optString("ppid", "");
            // The partner opens their profile only when a ppid is present.
            if (ppid.length() > 0) ph.setOnClickListener(new ClickTap(this, PPROF, ppid));
            cpr.addView(ph, new LinearLayout.LayoutParams(NUi.dp(78), NUi.dp(72)));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, NUi.dp(72));
            // The row copies the margins the lone avatar would have had, so the name row below
            // lines up the same way in both cases.
            rlp.topMargin = alp.topMargin;
            rlp.bottomMargin = alp.bottomMargin;
            if (hasFr) rlp.leftMargin = alp.leftMargin;
            col.addView(cpr, rlp);
        } else {
            col.addView(ah, alp);
        }

        // name row: name -> gender/age -> seller mark -> official tag -> level
        String id = me.optString("id", "");
        LinearLayout nm = new LinearLayout(c);
        nm.setOrientation(LinearLayout.HORIZONTAL);
        nm.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = NUi.tv(c, me.optString("name"), 21f, 0xFFFFFFFF, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        int sw = sh.getWidth();
        // The name is capped at 42% of the shell width, or 150dp while the shell is still
        // unmeasured (width 0). For example, 1080px gives 453px, and longer names end in an
        // ellipsis.
        name.setMaxWidth(sw > 0 ? (int) (sw * 0.42f) : NUi.dp(150));
        nm.addView(name);
        String gender = val(pf, me, "gender"), age = val(pf, me, "age");
        // The gender/age pill shows when either value is known, from pf or from me.
        if (gender.length() > 0 || age.length() > 0) {
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, NUi.dp(20));
            gp.leftMargin = NUi.dp(8);
            nm.addView(NUi.genderPill(c, gender, age), gp);
        }
        if (SellerCtl.isSeller(id)) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.leftMargin = NUi.dp(6);
            nm.addView(new NSellerTag(c, 20f), sp);
        }
        // An empty tag means no official badge.
        String otag = OfficialCtl.tagOf(id, Api.sid());
        if (otag.length() > 0) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.leftMargin = NUi.dp(6);
            nm.addView(new NOfficialTag(c, 20f, otag), sp);
        }
        LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(-2, -2);
        lvp.leftMargin = NUi.dp(6);
        // The level is shown as at least 1, so a missing or zero "lv" shows level 1.
        nm.addView(new NLv(c, Math.max(1, me.optInt("lv")), 20f), lvp);
        // The live pill goes into the hero frame itself, not into the name row. It is pushed down
        // by the inset plus 4dp, and tapping it runs the LIVE path.
        if (pf.optBoolean("live")) {
            View lp = NUi.livePill(c);
            lp.setOnClickListener(new ClickTap(this, LIVE, null));
            FrameLayout.LayoutParams pp = NUi.livePillLp();
            pp.topMargin += bleedT + NUi.dp(4);
            f.addView(lp, pp);
        }
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.topMargin = NUi.dp(10);
        col.addView(nm, nlp);

        // id row + country label
        if (id.length() > 0) {
            LinearLayout ir = new LinearLayout(c);
            ir.setOrientation(LinearLayout.HORIZONTAL);
            ir.setGravity(Gravity.CENTER_VERTICAL);
            ir.addView(NUi.tv(c, "Id: " + OfficialCtl.displayId(id, Api.sid()), 15f, 0xE6FFFFFF, false));
            FrameLayout cb = new FrameLayout(c);
            cb.addView(new NIcon(c, "copy", 0xE6FFFFFF, 16), new FrameLayout.LayoutParams(NUi.dp(16), NUi.dp(16), Gravity.CENTER));
            cb.setOnClickListener(new ClickTap(this, COPY, id));
            ir.addView(cb, new LinearLayout.LayoutParams(NUi.dp(28), NUi.dp(28)));
            String ctry = val(pf, me, "country");
            if (ctry.length() > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.leftMargin = NUi.dp(8);
                // The stored country value is shown through NProfEdit.ccLabel.
                ir.addView(NUi.tv(c, NProfEdit.ccLabel(ctry), 14f, 0xE6FFFFFF, false), lp);
            }
            LinearLayout.LayoutParams ir2 = new LinearLayout.LayoutParams(-1, -2);
            ir2.topMargin = NUi.dp(2);
            col.addView(ir, ir2);
        }

        // royal badge
        int crown = me.optInt("crown");
        // Only crown values 1 to 3 show a badge; 0, a missing value or anything higher shows
        // nothing.
        if (crown >= 1 && crown <= 3) {
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.topMargin = NUi.dp(6);
            col.addView(NRoyal.badge(c, crown, me.optString("crownImg", "")), tp);
        }

        // stats: my lists open on tap
        LinearLayout st = new LinearLayout(c);
        st.setOrientation(LinearLayout.HORIZONTAL);
        // Each stat shows count(...) and opens its own list kind when tapped.
        st.addView(stat(c, count("followers", me), NMe.tr("Followers"), "followers"), new LinearLayout.LayoutParams(0, -2, 1));
        st.addView(divider(c), new LinearLayout.LayoutParams(NUi.dp(1), NUi.dp(34)));
        st.addView(stat(c, count("following", me), NMe.tr("Following"), "following"), new LinearLayout.LayoutParams(0, -2, 1));
        st.addView(divider(c), new LinearLayout.LayoutParams(NUi.dp(1), NUi.dp(34)));
        st.addView(stat(c, count("visitors", me), NMe.tr("Visitors"), "visitors"), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(-1, -2);
        stlp.topMargin = NUi.dp(12);
        col.addView(st, stlp);
        return f;
    }

    private View divider(Context c) { View d = new View(c); d.setBackgroundColor(0x40FFFFFF); return d; }

    private View stat(Context c, int n, String label, String kind) {
        LinearLayout s = new LinearLayout(c);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
        s.addView(NUi.tv(c, String.valueOf(n), 22f, 0xFFFFFFFF, true));
        TextView l = NUi.tv(c, label, 15f, 0xD9FFFFFF, false);
        l.setPadding(0, NUi.dp(2), 0, 0);
        s.addView(l);
        s.setOnClickListener(new ClickTap(this, STATS, kind));
        return s;
    }

    private View sheet(Context c, JSONObject pf, JSONObject me) {
        // The sheet is the body below the hero: a tab strip, then either the Moment list or the
        // Profile sections, then a bottom gap.
        LinearLayout wrap = new LinearLayout(c);
        wrap.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sgd = new GradientDrawable();
        sgd.setColor(0xFFF4F3F8);
        // The radii come in pairs for top-left, top-right, bottom-right and bottom-left. Only the
        // two top corners are rounded.
        sgd.setCornerRadii(new float[]{NUi.dp(20), NUi.dp(20), NUi.dp(20), NUi.dp(20), 0, 0, 0, 0});
        wrap.setBackground(sgd);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        // The -20dp margin pulls the sheet up over the hero's bottom padding, so its rounded top
        // sits on the cover.
        wlp.topMargin = -NUi.dp(20);
        wrap.setLayoutParams(wlp);

        LinearLayout tabs = new LinearLayout(c);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable tgd = new GradientDrawable();
        tgd.setColor(0xFFFFFFFF);
        tgd.setCornerRadii(new float[]{NUi.dp(20), NUi.dp(20), NUi.dp(20), NUi.dp(20), 0, 0, 0, 0});
        tabs.setBackground(tgd);
        tabs.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(6));
        tabs.addView(tabBtn(c, "Profile", null));
        // The Moment tab gets a count badge only when "nm" is positive.
        int nmom = pf.optInt("nm", 0);
        tabs.addView(tabBtn(c, "Moment", nmom > 0 ? String.valueOf(nmom) : null));
        wrap.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        if (tab.equals("Moment")) {
            JSONArray posts = pf.optJSONArray("list");
            if (posts != null && posts.length() > 0) {
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject m = posts.optJSONObject(i);
                    // Each moment becomes a card from the shell, given its position in the list.
                    // Null entries are skipped.
                    if (m != null) wrap.addView(sh.momCard(c, m, i));
                }
            } else {
                // "loaded" tells an empty list apart from one still on its way. The Post button
                // appears only once loading has finished.
                boolean loaded = pf.optBoolean("loaded");
                TextView tv = NUi.center(c, loaded ? "No moments yet." : "Loading…", 16f, 0xFF6B7890);
                tv.setPadding(NUi.dp(20), NUi.dp(40), NUi.dp(20), 0);
                wrap.addView(tv);
                if (loaded) {
                    TextView post = NUi.tv(c, "Post a moment", 15f, 0xFFFFFFFF, true);
                    post.setBackground(NUi.rect(0xFF14C79A, 18));
                    post.setPadding(NUi.dp(18), NUi.dp(8), NUi.dp(18), NUi.dp(8));
                    post.setOnClickListener(new ClickTap(this, POST, null));
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
                    pp.gravity = Gravity.CENTER_HORIZONTAL;
                    pp.topMargin = NUi.dp(16);
                    wrap.addView(post, pp);
                }
            }
        } else {
            String bio = val(pf, me, "bio");
            LinearLayout about = new LinearLayout(c);
            about.setOrientation(LinearLayout.VERTICAL);
            about.setBackgroundColor(0xFFFFFFFF);
            about.setPadding(0, 0, 0, NUi.dp(6));
            TextView at = NUi.tv(c, NMe.tr("About Me"), 18f, 0xFF16233B, true);
            at.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(10));
            about.addView(at);
            // With no bio, a grey prompt is shown instead. Either way, tapping the box opens the
            // editor.
            TextView bioBox = NUi.tv(c, bio.length() > 0 ? bio : "Add a short bio so people get to know you", 15f,
                    bio.length() > 0 ? 0xFF16233B : 0xFF77777F, false);
            bioBox.setGravity(Gravity.CENTER);
            bioBox.setBackground(NUi.rect(0xFFF2F2F5, 18));
            bioBox.setPadding(NUi.dp(14), NUi.dp(18), NUi.dp(14), NUi.dp(18));
            bioBox.setOnClickListener(new ClickTap(this, EDIT, null));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
            blp.setMargins(NUi.dp(14), 0, NUi.dp(14), NUi.dp(6));
            about.addView(bioBox, blp);
            String zone = val(pf, me, "hometown");
            if (zone.length() > 0) about.addView(infoRow(c, "Hometown", zone));
            // The birthday is read from pf only, with no fallback to "me".
            String bd = pf.optString("birthday", "");
            if (bd.length() > 0) about.addView(infoRow(c, "Birthday", bd));
            wrap.addView(about, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout cpHead = new LinearLayout(c);
            cpHead.setOrientation(LinearLayout.HORIZONTAL);
            cpHead.setGravity(Gravity.CENTER_VERTICAL);
            cpHead.setPadding(NUi.dp(14), NUi.dp(16), NUi.dp(12), NUi.dp(8));
            cpHead.addView(NUi.tv(c, "CP", 18f, 0xFF16233B, true), new LinearLayout.LayoutParams(0, -2, 1));
            cpHead.addView(NUi.tv(c, NMe.tr("CP Center") + " >", 14f, 0xFF9A9AA2, false));
            // Tapping the CP header anywhere opens the CP centre.
            cpHead.setOnClickListener(new ClickTap(this, CPC, null));
            wrap.addView(cpHead, new LinearLayout.LayoutParams(-1, -2));
            JSONObject cp = pf.optJSONObject("cp");
            // The card and the invite share the same fixed 140dp height and margins.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, NUi.dp(140));
            clp.leftMargin = NUi.dp(14);
            clp.rightMargin = NUi.dp(14);
            clp.topMargin = NUi.dp(4);
            // The same has == 1 test as in the hero. Without a CP, the invite card and the share
            // row are shown instead.
            if (cp != null && cp.optInt("has", 0) == 1) {
                wrap.addView(cpCard(c, pf, me, cp), clp);
            } else {
                wrap.addView(cpInvite(c, pf, me), clp);
                wrap.addView(shareRow(c));
            }
            // ProfKit.photos can return null, in which case the section is left out. Redraw
            // rebuilds the page when the photos change.
            View pg = ProfKit.photos(c, sh, me.optString("id", ""), true, new Redraw(this));
            if (pg != null) wrap.addView(pg);
            // My photo list is passed to the Vehicle and Frame grids so frame cells can preview on
            // my avatar. Gifts get neither photos nor emoji.
            String[] preview = mine();
            String emoji = me.optString("emoji");
            addGridSec(c, wrap, "Vehicle", pf.optJSONArray("vehicles"), false, preview, emoji);
            addGridSec(c, wrap, "Frame", pf.optJSONArray("frames"), false, preview, emoji);
            addGridSec(c, wrap, "Gift", pf.optJSONArray("gifts"), true, null, "");
        }
        // The 120dp tail keeps the last section clear of the 66dp Edit bar.
        wrap.addView(NUi.gap(c, 120));
        return wrap;
    }

    private View tabBtn(Context c, String t, String badge) {
        // The selected tab gets dark text and a coloured underline.
        boolean sel = t.equals(tab);
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.BOTTOM);
        top.addView(NUi.tv(c, NMe.tr(t), 18f, sel ? 0xFF16233B : 0xFF6B7890, true));
        if (badge != null) {
            TextView n = NUi.tv(c, badge, 13f, 0xFF9A9AA2, false);
            n.setPadding(NUi.dp(4), 0, 0, NUi.dp(2));
            top.addView(n);
        }
        b.addView(top);
        View ind = new View(c);
        // An unselected tab keeps a transparent indicator of the same size, so switching tabs does
        // not shift the text.
        ind.setBackground(NUi.rect(sel ? 0xFF14C79A : 0, 2));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(NUi.dp(18), NUi.dp(3));
        il.topMargin = NUi.dp(6);
        b.addView(ind, il);
        b.setOnClickListener(new ClickTap(this, TAB, t));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = NUi.dp(22);
        b.setLayoutParams(lp);
        return b;
    }

    private View infoRow(Context c, String k, String v) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        // The fixed 92dp label column keeps the values of all info rows aligned.
        r.addView(NUi.tv(c, NMe.tr(k), 16f, 0xFF6B7890, false), new LinearLayout.LayoutParams(NUi.dp(92), -2));
        r.addView(NUi.tv(c, v, 16f, 0xFF16233B, true), new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    /** The pink CP card background shared by the card and the invite. */
    private static FrameLayout cpFrame(Context c) {
        // Both card kinds start from this background. CpHearts is added first, so every later
        // child draws over the hearts.
        FrameLayout card = new FrameLayout(c);
        card.setClipChildren(false);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF8E1450, 0xFFC02A6E, 0xFFE0609A});
        bg.setCornerRadius(NUi.dp(18));
        bg.setStroke(NUi.dp(1.5f), 0xFFF2C27A);
        card.setBackground(bg);
        card.addView(new CpHearts(c), new FrameLayout.LayoutParams(-1, -1));
        return card;
    }

    /** My CP card: me and my partner joined by the CP icon and the day count, level tab on top. */
    private View cpCard(Context c, JSONObject pf, JSONObject me, JSONObject cp) {
        FrameLayout card = cpFrame(c);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(NUi.dp(10), NUi.dp(14), NUi.dp(10), NUi.dp(6));
        row.setClipToPadding(false);
        row.setClipChildren(false);
        // One link is shared by my avatar and my partner's avatar on this card.
        NFrameFit.Link link = new NFrameFit.Link();
        row.addView(cpPerson(c, mine(), me.optString("emoji", "🙂"), me.optString("name"), false,
                frameOf(pf, me), null, link), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout junct = new LinearLayout(c);
        junct.setOrientation(LinearLayout.VERTICAL);
        junct.setGravity(Gravity.CENTER_HORIZONTAL);
        String icon = cp.optString("icon", "");
        // With an icon, the CP image is shown, with an optional ring image overlaid at its bottom.
        // Without one, a large emoji heart is shown.
        if (icon.length() > 0) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NImg.load(iv, new String[]{icon}, NUi.dp(200));
            String wreath = cp.optString("ring", "");
            if (wreath.length() > 0) {
                FrameLayout hs = new FrameLayout(c);
                hs.setClipChildren(false);
                hs.addView(iv, new FrameLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
                ImageView wv = new ImageView(c);
                wv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                NImg.load(wv, new String[]{wreath}, NUi.dp(100));
                FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(NUi.dp(34), NUi.dp(34), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                // The negative margin lets the ring overhang the bottom of the 74dp box. Clipping
                // is off on hs, so it stays visible.
                wl.bottomMargin = -NUi.dp(5);
                hs.addView(wv, wl);
                junct.addView(hs, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
            } else {
                junct.addView(iv, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
            }
            // Only the icon bobs, rising 4dp over 1400ms and reversing forever; the ring stays
            // still.
            android.animation.ObjectAnimator bob = android.animation.ObjectAnimator.ofFloat(iv, "translationY", 0f, -NUi.dp(4));
            bob.setDuration(1400);
            bob.setRepeatCount(-1);
            bob.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
            bob.start();
            AnimLife.bind(bob);
        } else {
            TextView heart = NUi.tv(c, "💞", 48f, 0xFFFFFFFF, false);
            heart.setGravity(Gravity.CENTER);
            junct.addView(heart, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(74)));
        }
        // The number and the word are joined with no space. For example, 30 days shows "30Days".
        TextView days = NUi.tv(c, cp.optInt("days", 0) + "Days", 14.5f, 0xFFFFFFFF, true);
        days.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0x66000000);
        junct.addView(days);
        row.addView(junct, new LinearLayout.LayoutParams(-2, -2));
        View partner = cpPerson(c, strs(cp.optJSONArray("pu")), cp.optString("pe", "🙂"), cp.optString("pn", ""),
                false, cp.optJSONArray("pfr"), cp.optJSONArray("pfg"), link);
        String ppid = cp.optString("ppid", "");
        if (ppid.length() > 0) partner.setOnClickListener(new ClickTap(this, PPROF, ppid));
        row.addView(partner, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row, new FrameLayout.LayoutParams(-1, -1));
        // The level is at least 1. For example, a missing "lvl" or 0 shows "Lv.1".
        int lcv = Math.max(1, cp.optInt("lvl", 1));
        TextView lv = NUi.tv(c, "Lv." + lcv, 13f, 0xFF8A3A00, true);
        lv.setGravity(Gravity.CENTER);
        GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFE9A8, 0xFFFFB84A});
        float pr = NUi.dp(10);
        // Only the bottom two corners are rounded, so the pill hangs from the card's top edge.
        pill.setCornerRadii(new float[]{0, 0, 0, 0, pr, pr, pr, pr});
        pill.setStroke(NUi.dp(1), 0xFFE08A1A);
        lv.setBackground(pill);
        // Added last, so the level pill draws over the row.
        card.addView(lv, new FrameLayout.LayoutParams(NUi.dp(74), NUi.dp(21), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        return card;
    }

    /** No CP yet: me next to an empty seat; tapping opens the CP centre. */
    private View cpInvite(Context c, JSONObject pf, JSONObject me) {
        FrameLayout card = cpFrame(c);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(NUi.dp(10), NUi.dp(14), NUi.dp(10), NUi.dp(6));
        row.setClipToPadding(false);
        row.setClipChildren(false);
        // A fresh link is shared by my seat and the vacant seat.
        NFrameFit.Link link = new NFrameFit.Link();
        row.addView(cpPerson(c, mine(), me.optString("emoji", "🙂"), me.optString("name"), false,
                frameOf(pf, me), null, link), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout junct = new LinearLayout(c);
        junct.setOrientation(LinearLayout.VERTICAL);
        junct.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView heart = NUi.tv(c, "💞", 40f, 0xFFFFFFFF, false);
        heart.setGravity(Gravity.CENTER);
        junct.addView(heart, new LinearLayout.LayoutParams(NUi.dp(74), NUi.dp(64)));
        TextView hint = NUi.tv(c, "No CP yet", 13f, 0xE6FFFFFF, true);
        junct.addView(hint);
        row.addView(junct, new LinearLayout.LayoutParams(-2, -2));
        // The vacant seat gets no photos or frame, so cpPerson draws the dashed "?" circle.
        row.addView(cpPerson(c, null, "", "Your CP", true, null, null, link), new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row, new FrameLayout.LayoutParams(-1, -1));
        // The whole invite card is one tap target that opens the CP centre.
        card.setOnClickListener(new ClickTap(this, CPC, null));
        return card;
    }

    /** Invite a CP: share my ID to WhatsApp or Facebook, or copy it. */
    private View shareRow(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(4));
        r.addView(NUi.tv(c, "Invite your CP", 14f, 0xFF6B7890, false), new LinearLayout.LayoutParams(0, -2, 1));
        // lab, mode and col are parallel arrays. Entry i gives the label, the SHARE arg sent to
        // click, and the button colour, so all three must keep the same order and length.
        String[] lab = {"WhatsApp", "Facebook", "Copy"};
        String[] mode = {"wa", "fb", "cp"};
        int[] col = {0xFF25D366, 0xFF1877F2, 0xFF9A9AA2};
        for (int i = 0; i < lab.length; i++) {
            TextView b = NUi.tv(c, lab[i], 13f, 0xFFFFFFFF, true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(NUi.rect(col[i], 14));
            b.setPadding(NUi.dp(10), NUi.dp(5), NUi.dp(10), NUi.dp(5));
            b.setOnClickListener(new ClickTap(this, SHARE, mode[i]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = NUi.dp(6);
            r.addView(b, lp);
        }
        return r;
    }

    /** Titled grid, four cells a row, or "None yet"; the same cells and taps as NUserProf. */
    private void addGridSec(Context c, LinearLayout wrap, String title, JSONArray rows, boolean gifts,
            String[] preview, String emoji) {
        // The section kind is chosen by comparing the title text. "Frame" and "Vehicle" change
        // both cell content and taps, and gifts is passed in separately.
        final boolean isFrame = "Frame".equals(title);
        final boolean isVehicle = "Vehicle".equals(title);
        LinearLayout hd = new LinearLayout(c);
        hd.setOrientation(LinearLayout.HORIZONTAL);
        hd.setGravity(Gravity.CENTER_VERTICAL);
        hd.setPadding(NUi.dp(14), NUi.dp(16), NUi.dp(12), NUi.dp(8));
        hd.addView(NUi.tv(c, title, 18f, 0xFF16233B, true), new LinearLayout.LayoutParams(0, -2, 1));
        wrap.addView(hd, new LinearLayout.LayoutParams(-1, -2));
        int n = rows == null ? 0 : rows.length();
        // An empty or missing array shows "None yet" and adds no rows.
        if (n == 0) {
            TextView none = NUi.tv(c, "None yet", 13f, 0xFF6B7890, false);
            none.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(10));
            wrap.addView(none);
            return;
        }
        // Four cells to a row. CELL is the square cell size in dp, which also sets the image load
        // size (CELL * 3).
        final int K = 4, CELL = 76;
        for (int r = 0; r < n; r += K) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(NUi.dp(10), 0, NUi.dp(10), NUi.dp(10));
            for (int j = 0; j < K; j++) {
                int i = r + j;
                // The last row is padded with empty weighted views so its cells keep a quarter
                // width. For example, 6 items give one row of 4, then 2 cells and 2 spacers.
                if (i >= n) { row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1)); continue; }
                JSONObject it = rows.optJSONObject(i);
                LinearLayout cell = new LinearLayout(c);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(NUi.dp(4), NUi.dp(4), NUi.dp(4), NUi.dp(4));
                String nm = it != null ? it.optString("n", "") : "";
                String eGl = it != null ? it.optString("e", "") : "";
                String art = it != null ? it.optString("u", "") : "";
                String art2 = it != null ? it.optString("u2", "") : "";
                // "u2" adds a second image after "u". "u" alone gives one image, and neither gives
                // an empty array.
                String[] arts = art2.length() > 0 ? new String[]{art, art2} : (art.length() > 0 ? new String[]{art} : new String[0]);
                String vid = it != null ? it.optString("vid", "") : "";
                FrameLayout ico = new FrameLayout(c);
                ico.setClipChildren(false);
                // A frame cell draws my avatar under the frame image when a preview list exists.
                if (isFrame && preview != null && preview.length > 0) {
                    NAvatar fa = new NAvatar(c, 42, -1f);
                    fa.set(preview, emoji, 7, -1f);
                    ico.addView(fa, new FrameLayout.LayoutParams(NUi.dp(42), NUi.dp(42), Gravity.CENTER));
                } else if (!isVehicle && eGl.length() > 0 && arts.length == 0) {
                    TextView emo = NUi.tv(c, eGl, 26f, 0xFF16233B, false);
                    emo.setGravity(Gravity.CENTER);
                    emo.setIncludeFontPadding(false);
                    ico.addView(emo, new FrameLayout.LayoutParams(-1, -1));
                }
                ImageView img = new ImageView(c);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                JSONObject vk = it != null ? it.optJSONObject("key") : null;
                // A vehicle with a "vid" first loads its still art, if any. NStore then loads a
                // thumbnail from the video, passing its key as JSON text, or "" when there is
                // none.
                if (isVehicle && vid.length() > 0) {
                    if (arts.length > 0) NImg.load(img, arts, NUi.dp(180));
                    NStore.loadVidThumb(sh.act, img, vid, vk != null ? vk.toString() : "");
                } else if (arts.length > 0) {
                    NImg.load(img, arts, NUi.dp(CELL) * 3);
                }
                ico.addView(img, new FrameLayout.LayoutParams(-1, -1));
                cell.addView(ico, isVehicle ? new LinearLayout.LayoutParams(NUi.dp(72), NUi.dp(96))
                        : new LinearLayout.LayoutParams(NUi.dp(CELL), NUi.dp(CELL)));
                // Gifts, and vehicles with a name, show the name. Every other cell shows stars
                // from "s", clamped to 1..5. For example, s=0 gives one star and s=9 gives five.
                if (gifts || (isVehicle && nm.length() > 0)) {
                    TextView gn = NUi.tv(c, nm, gifts ? 13f : 11.5f, gifts ? 0xFF55555E : 0xFF6B7890, false);
                    gn.setGravity(Gravity.CENTER);
                    gn.setSingleLine(true);
                    gn.setEllipsize(TextUtils.TruncateAt.END);
                    cell.addView(gn);
                } else {
                    int st = it != null ? it.optInt("s", 1) : 1;
                    StringBuilder sb = new StringBuilder();
                    for (int q = 0; q < Math.min(5, Math.max(1, st)); q++) sb.append('★');
                    TextView stars = NUi.tv(c, sb.toString(), 11f, 0xFFF5A800, false);
                    stars.setGravity(Gravity.CENTER);
                    cell.addView(stars);
                }
                // A vehicle plays its entry preview. A frame with art opens the frame dialog. Any
                // other cell with art opens the photo preview. A cell with none of these gets no
                // tap.
                if (isVehicle && it != null) {
                    cell.setOnClickListener(new EntryTap(sh, nm, vid, vk != null ? vk.toString() : "", art));
                } else if (isFrame && it != null && arts.length > 0) {
                    cell.setOnClickListener(new FrameTap(nm, arts, preview != null ? preview : new String[0], emoji));
                } else if (arts.length > 0) {
                    cell.setOnClickListener(new ProfKit.Preview(sh, arts));
                }
                row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            wrap.addView(row);
        }
    }

    private void drawBar(Context c) {
        // Runs on every full bind, so the old contents are cleared first.
        bar.removeAllViews();
        bar.setVisibility(VISIBLE);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setElevation(NUi.dp(8));
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
        LinearLayout edit = new LinearLayout(c);
        edit.setOrientation(LinearLayout.HORIZONTAL);
        edit.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF1ED6A6, 0xFF12C08E});
        bg.setCornerRadius(NUi.dp(26));
        edit.setBackground(bg);
        edit.addView(new NIcon(c, "edit", 0xFFFFFFFF, 20), new LinearLayout.LayoutParams(NUi.dp(20), NUi.dp(20)));
        TextView el = NUi.tv(c, "Edit profile", 17f, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-2, -2);
        elp.leftMargin = NUi.dp(6);
        edit.addView(el, elp);
        edit.setOnClickListener(new ClickTap(this, EDIT, null));
        // Weight 1 with zero width makes the Edit button fill the whole padded row.
        r.addView(edit, new LinearLayout.LayoutParams(0, -1, 1));
        bar.addView(r, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Gives the sticky header the inset, my name and the scroll offset after the hero. */
    static final class StickAt implements Runnable {
        final NProfile p; final View hr; final String nm;
        StickAt(NProfile p, View hr, String nm) { this.p = p; this.hr = hr; this.nm = nm; }
        /**
         * The third argument to set is the hero height minus the 56dp header, the top inset and
         * another 40dp. For example, with an 800px hero, 3px per dp and a 72px inset: 800 - 168 -
         * 72 - 120 = 440.
         */
        @Override public void run() { p.sticky.set(p.bleedT, nm, hr.getHeight() - NUi.dp(56) - p.bleedT - NUi.dp(40)); }
    }

    /** Photos section changed: rebuild while shown. */
    static final class Redraw implements Runnable {
        final NProfile p;
        Redraw(NProfile p) { this.p = p; }
        /**
         * While shown, clears sig so the next bind rebuilds even if the snapshot text has not
         * changed. While hidden, it does nothing.
         */
        @Override public void run() { if (p.getVisibility() == VISIBLE) { p.sig = ""; p.bind(p.sh.snap); } }
    }

    static class ClickTap implements View.OnClickListener {
        final NProfile p; final int op; final String s;
        ClickTap(NProfile p, int op, String s) { this.p = p; this.op = op; this.s = s; }
        /**
         * Every tap on this page funnels into click with the op and arg fixed when the listener
         * was made.
         */
        @Override public void onClick(View v) { p.click(op, s); }
    }

    /** After the slide-out: stop PfCtl and report the page closed. */
    static final class CloseEnd implements Runnable {
        final NProfile p;
        CloseEnd(NProfile p) { this.p = p; }
        @Override public void run() {
            // Runs once the slide-out has finished. It clears closing so a later open or close
            // works, stops PfCtl, and reports the page closed.
            p.closing = false;
            PfCtl.close();
            p.sh.pageClosed("profile");
        }
    }

    // ───────────── shared with NUserProf ─────────────

    /** Soft hearts rising through a CP card, looping while attached. Not clickable. */
    static class CpHearts extends View implements ValueAnimator.AnimatorUpdateListener {
        /**
         * The number of hearts. Each heart's phase offset is i/N, so they are evenly spread along
         * the loop.
         */
        static final int N = 9;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path heart = new Path();
        private ValueAnimator anim;
        /** Loop position, 0..1. */
        private float t = 0f;

        CpHearts(Context c) { super(c); }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The animator is created on the first attach. Detaching cancels it and sets it to
            // null, so a later attach starts a fresh one.
            if (anim == null) {
                anim = ValueAnimator.ofFloat(0f, 1f);
                // One full rise takes 6 seconds at constant speed, repeating forever.
                anim.setDuration(6000);
                anim.setRepeatCount(ValueAnimator.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                anim.addUpdateListener(this);
                anim.start();
                AnimLife.bind(this, anim);
            }
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (anim != null) { anim.cancel(); anim = null; }
        }

        @Override public void onAnimationUpdate(ValueAnimator a) {
            // Stores the loop position and redraws. onDraw computes every heart from t alone.
            t = (Float) a.getAnimatedValue();
            invalidate();
        }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // Nothing is drawn before the view has a size.
            if (w <= 0 || h <= 0) return;
            for (int i = 0; i < N; i++) {
                // Each heart runs the same rise with its own phase, column and size.
                float ph = (t + i / (float) N) % 1f;
                // Steps of 0.618 wrapped into 0..1 scatter the columns. For example, hearts 0 to 3
                // sit at 0, 0.618, 0.236 and 0.854 of the usable width.
                float col = (i * 0.618f) % 1f;
                // x stays within 6%..94% of the width, with a sine sway of up to 6dp either side.
                float x = w * (0.06f + 0.88f * col) + (float) Math.sin((ph * 2f + i) * Math.PI) * NUi.dp(6);
                // y runs from 1.08h at ph 0 to -0.08h at ph 1, so each heart starts below the card
                // and leaves above it.
                float y = h * (1.08f - ph * 1.16f);
                // Sizes cycle through 5, 8 and 11dp.
                float s = NUi.dp(5 + (i % 3) * 3);
                // Alpha follows sin(πph): 0 at both ends of the rise and 150 in the middle, so
                // hearts fade in and out.
                int alpha = (int) (150 * Math.sin(ph * Math.PI));
                // Alpha goes into the top byte over a pink RGB for even hearts and white for odd
                // ones.
                p.setColor(((alpha & 0xFF) << 24) | ((i % 2 == 0) ? 0xFFB6D9 : 0xFFFFFF));
                heart.reset();
                // Two mirrored cubic curves run from the bottom point at y + 0.35s up through the
                // two lobes and back, forming one heart.
                heart.moveTo(x, y + s * 0.35f);
                heart.cubicTo(x - s, y - s * 0.25f, x - s * 0.45f, y - s * 0.95f, x, y - s * 0.4f);
                heart.cubicTo(x + s * 0.45f, y - s * 0.95f, x + s, y - s * 0.25f, x, y + s * 0.35f);
                heart.close();
                cv.drawPath(heart, p);
            }
        }
    }

    /**
     * One member of a CP card: avatar (with frame, joined to the shared link) over the name.
     * vacant draws an empty "?" seat instead of an avatar, for a CP not found yet.
     */
    static View cpPerson(Context c, String[] photos, String emoji, String name, boolean vacant,
            JSONArray fr, JSONArray fg, NFrameFit.Link link) {
        // Clipping is off on the column and the head, so a frame larger than the 62dp head can
        // draw outside it.
        LinearLayout p = new LinearLayout(c);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setGravity(Gravity.CENTER_HORIZONTAL);
        p.setClipChildren(false);
        p.setClipToPadding(false);
        FrameLayout head = new FrameLayout(c);
        head.setClipChildren(false);
        head.setClipToPadding(false);
        head.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
        if (vacant) {
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(0x33FFFFFF);
            // The outline is dashed, 4dp on and 3dp off, to mark an empty seat.
            g.setStroke(NUi.dp(1.5f), 0xCCFFFFFF, NUi.dp(4), NUi.dp(3));
            head.setBackground(g);
            TextView q = NUi.tv(c, "?", 26f, 0xFFFFFFFF, true);
            q.setGravity(Gravity.CENTER);
            head.addView(q, new FrameLayout.LayoutParams(-1, -1));
        } else {
            head.setBackground(NUi.oval(0xFFFFFFFF));
            NAvatar av = new NAvatar(c, 56, -1f);
            // A null photo list becomes an empty array before it reaches NAvatar.
            av.set(photos == null ? new String[0] : photos, emoji, 1, -1f);
            head.addView(av);
            // No frame: attach does nothing and the white ring stays.
            NFrameFit.attach(head, fr, fg, 56f, link);
        }
        // 62dp is the 56dp avatar plus 3dp padding on each side.
        p.addView(head, new LinearLayout.LayoutParams(NUi.dp(62), NUi.dp(62)));
        TextView nm = NUi.tv(c, name == null ? "" : name, 14f, 0xFFFFFFFF, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setGravity(Gravity.CENTER);
        // Names are capped at 110dp and end in an ellipsis, so a long name cannot push the middle
        // of the card aside.
        nm.setMaxWidth(NUi.dp(110));
        nm.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0x66000000);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-2, -2);
        nl.topMargin = NUi.dp(6);
        p.addView(nm, nl);
        return p;
    }

    /** Plays a vehicle's entry effect as a preview (still art opens the photo viewer). */
    static class EntryTap implements View.OnClickListener {
        /**
         * A counter shared by every EntryTap. Each play passes the next value, starting at
         * 1,900,001.
         */
        private static int pvN = 1_900_000;
        final NativeShell sh; final String name, vid, key, art;
        EntryTap(NativeShell sh, String name, String vid, String keyJson, String art) {
            // Nulls become empty strings, so onClick needs only length checks.
            this.sh = sh; this.name = name == null ? "" : name; this.vid = vid == null ? "" : vid;
            this.key = keyJson == null ? "" : keyJson; this.art = art == null ? "" : art;
        }
        @Override public void onClick(View v) {
            String url = vid.length() > 0 ? FrameKit.abs(vid) : "";
            // With no video, or a URL ending in an image extension (any case, before "?", "#" or
            // the end, as in "a.PNG?v=2"), the still is shown. The video URL is used if present,
            // else the art, else the name as a toast; with none of these, nothing happens.
            if (url.length() == 0 || url.matches("(?i).*\\.(png|jpg|jpeg|webp|gif)(\\?|#|$).*")) {
                String still = url.length() > 0 ? url : art;
                if (still.length() > 0) sh.showPhoto(new String[]{still});
                else if (name.length() > 0) sh.toast(name);
                return;
            }
            // Playback needs the activity, so without one the tap does nothing.
            if (sh.act == null) return;
            // An .svga URL goes to the gift player with 9000. Any other URL goes to the entry
            // video player with 10000 and the key JSON, or "{}" when no key was given.
            if (url.matches("(?i).*\\.svga(\\?|#|$).*")) sh.act.giftSvgaPlay(url, ++pvN, 9000);
            else sh.act.entryVideoPlayKey(url, ++pvN, 10000, key.length() > 0 ? key : "{}");
        }
    }

    /** Shows a frame on the user's avatar in a small dialog. */
    static class FrameTap implements View.OnClickListener {
        final String name; final String[] art, avatar; final String emoji;
        FrameTap(String name, String[] art, String[] avatar, String emoji) {
            // Nulls are swapped for empty values, so the dialog can always be built.
            this.name = name == null ? "" : name; this.art = art == null ? new String[0] : art;
            this.avatar = avatar == null ? new String[0] : avatar; this.emoji = emoji == null ? "" : emoji;
        }
        @Override public void onClick(View v) {
            // Any failure while building or showing the dialog is swallowed, and no dialog
            // appears.
            try {
                Context c = v.getContext();
                final Dialog d = new Dialog(c);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout box = new LinearLayout(c);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                box.setBackground(NUi.rect(0xFFFFFFFF, 18));
                box.setPadding(NUi.dp(24), NUi.dp(22), NUi.dp(24), NUi.dp(16));
                // 100dp avatar with the frame at its default 129% box, centred in the stage.
                int a = NUi.dp(100), pad = NUi.dp(22);
                FrameLayout stage = new FrameLayout(c);
                stage.setClipChildren(false);
                stage.setClipToPadding(false);
                stage.setPadding(pad, pad, pad, pad);
                NAvatar av = new NAvatar(c, 100, -1f);
                av.set(avatar, emoji, 7, -1f);
                stage.addView(av);
                NFrameFit ff = new NFrameFit(c, a, 0);
                ff.setScaleType(ImageView.ScaleType.FIT_XY);
                // The frame is 1.29 times the avatar (129dp) and offset by -14.5dp on each side,
                // which is (129 - 100) / 2, so it stays centred. The 22dp stage padding leaves
                // room for that overhang.
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (a * 1.29f), (int) (a * 1.29f));
                fl.leftMargin = (int) (a * -0.145f);
                fl.topMargin = (int) (a * -0.145f);
                stage.addView(ff, fl);
                // The frame art is requested at twice the avatar size.
                NImg.load(ff, art, a * 2);
                // The stage is the avatar plus padding on both sides: 144dp square.
                box.addView(stage, new LinearLayout.LayoutParams(a + 2 * pad, a + 2 * pad));
                if (name.length() > 0) {
                    TextView t = NUi.tv(c, name, 17f, 0xFF16233B, true);
                    t.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
                    tl.topMargin = NUi.dp(8);
                    box.addView(t, tl);
                }
                TextView ok = NUi.tv(c, NMe.tr("OK"), 16f, 0xFFFFFFFF, true);
                ok.setGravity(Gravity.CENTER);
                ok.setBackground(NUi.rect(0xFF14C79A, 18));
                ok.setOnClickListener(new Dismiss(d));
                LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(NUi.dp(140), NUi.dp(38));
                ol.topMargin = NUi.dp(14);
                box.addView(ok, ol);
                d.setContentView(box);
                // A transparent window background lets the rounded white box show as the dialog's
                // shape.
                if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                d.show();
            } catch (Throwable ignored) {}
        }
    }

    static final class Dismiss implements View.OnClickListener {
        final Dialog d;
        Dismiss(Dialog d) { this.d = d; }
        /**
         * Errors from dismissing, such as a dialog that is already gone, are ignored.
         */
        @Override public void onClick(View v) { try { d.dismiss(); } catch (Throwable ignored) {} }
    }
}
