/*
 * Builds a row of three equal-width tappable cards from one cached JSON object shared by every
 * caller. view() records the shell, draws the row at once from whatever is cached (or from an
 * empty object), and calls load() when the cache is missing or more than 60 000 ms old. The Got
 * callback stores the new object and redraws the row if it still exists. Tapping the Club card
 * goes through the shell. The other two cards open RankPage, a full-screen dialog that fetches its
 * own list and rebuilds its body on each response.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three native home cards: Ranking (top-3 avatar podium), Club (family) and
 * CP (best couple). Data comes from one /api/home/cards call, reloaded when older
 * than 60 s. Tapping Ranking or CP opens a native ranking dialog (with
 * Daily/Weekly/Monthly tabs for Ranking); Club opens the Family page.
 */
final class HomeCards {

    static final int GOLD = 0xFFFFC93C, SILVER = 0xFFB9D7F5, BRONZE = 0xFFF0A27A;
    static final int M = -1, W = -2;

    /**
     * Held weakly so the static field does not keep a discarded row (and its Context) alive; Got
     * redraws only if the row is still reachable.
     */
    private static WeakReference<LinearLayout> rowRef;
    /**
     * Last successful response, kept across calls to view(); null until the first one arrives, and
     * a failed reload leaves the old value in place.
     */
    private static JSONObject data;
    private static long loadedAt;
    /**
     * Set by load() and cleared in Got.done() whether the call succeeded or not, so only one
     * request is in flight at a time.
     */
    private static boolean loading;
    /**
     * Set on every view() call; Tap and RankPage read it and do nothing when it is still null.
     */
    private static NativeShell shell;

    private HomeCards() {}

    static int dp(float v) { return NUi.dp(v); }

    /** Compact count ("1.2K", "3.5L", "2Cr"). */
    static String formatCount(long n) {
        // Each branch scales to one decimal and strips a trailing ".0". For example, 1234 gives
        // "1.2K", 150000 gives "1.5L", and 10000000 gives "1.0Cr", which becomes "1Cr". Values
        // below 1000, including negatives, are printed as they are.
        if (n >= 10000000L) return String.format(Locale.US, "%.1fCr", n / 1e7).replace(".0Cr", "Cr");
        if (n >= 100000L) return String.format(Locale.US, "%.1fL", n / 1e5).replace(".0L", "L");
        if (n >= 1000L) return String.format(Locale.US, "%.1fK", n / 1e3).replace(".0K", "K");
        return String.valueOf(n);
    }

    static View view(Context c, NativeShell s) {
        shell = s;
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(10), dp(10), dp(10), dp(4));
        rowRef = new WeakReference<>(row);
        fill(row);
        // The row is returned already filled from the cache, so a fresh fetch only triggers a
        // second fill() when Got.done() runs.
        if (data == null || System.currentTimeMillis() - loadedAt > 60000) load();
        return row;
    }

    static void load() {
        if (loading) return; loading = true;
        Api.get("/api/home/cards", 6, new Got());
    }

    static final class Got implements Api.Callback {
        public void done(Api.Result r) {
            loading = false;
            // On a failed or empty result the cache and its timestamp are left unchanged, so the
            // next view() tries again.
            if (r == null || !r.ok || r.json == null) return;
            data = r.json; loadedAt = System.currentTimeMillis();
            LinearLayout row = rowRef == null ? null : rowRef.get();
            if (row != null) fill(row);
        }
    }

    static void fill(LinearLayout row) {
        Context c = row.getContext();
        // Views are rebuilt from scratch on every call, so calling it twice (once from the cache,
        // once after the response) never duplicates cards.
        row.removeAllViews();
        // The empty fallback makes the opt* lookups return null, so each card draws its
        // placeholder faces instead of failing.
        JSONObject d = data != null ? data : new JSONObject();
        row.addView(card(c, "Ranking", 0xFFFF8A1E, 0xFFFFC93C,
                rankFaces(c, d.optJSONArray("rank")), new Tap(CARD_RANK)),
                cardParams(0));
        row.addView(card(c, "Club", 0xFF2F7BFF, 0xFF62B6FF,
                clubFaces(c, d.optJSONObject("club")), new Tap(CARD_CLUB)), cardParams(1));
        row.addView(card(c, "CP", 0xFFFF3F86, 0xFFFF8AB8,
                cpFaces(c, d.optJSONObject("cp")), new Tap(CARD_CP)), cardParams(1));
    }

    private static final int CARD_RANK = 1, CARD_CLUB = 2, CARD_CP = 3;

    static LinearLayout.LayoutParams cardParams(int position) {
        // Width 0 with weight 1 splits the row evenly among the three cards; only cards after the
        // first get the 8 dp gap.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(104), 1);
        if (position > 0) p.leftMargin = dp(8);
        return p;
    }

    static final class Tap implements View.OnClickListener {
        final int kind;
        Tap(int k) { kind = k; }
        public void onClick(View v) {
            // The Club card opens the family page with an empty argument; Ranking and CP share
            // RankPage, and the CP flag picks its mode.
            if (kind == CARD_CLUB) { if (shell != null) shell.openFamily(""); }
            else RankPage.open(v.getContext(), kind == CARD_CP);
        }
    }

    // ---------------- card shell ----------------

    static View card(Context c, String title, int c1, int c2, View faces,
                             View.OnClickListener click) {
        // A rounded diagonal gradient, with a translucent band laid over the top 46 dp, the title
        // pinned top-left, and the faces view pinned bottom-centre.
        FrameLayout f = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        bg.setCornerRadius(dp(14));
        f.setBackground(bg);
        f.setElevation(dp(2));
        // top overlay
        View top = new View(c);
        GradientDrawable gr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x33FFFFFF, 0x00FFFFFF});
        gr.setCornerRadius(dp(14));
        top.setBackground(gr);
        // -1 is MATCH_PARENT, so the overlay spans the full card width.
        f.addView(top, new FrameLayout.LayoutParams(M, dp(46)));
        TextView t = NUi.tv(c, title, 16, 0xFFFFFFFF, true);
        t.setShadowLayer(dp(2), 0, dp(1), 0x40000000);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(W, W, Gravity.START | Gravity.TOP);
        tp.leftMargin = dp(10); tp.topMargin = dp(8);
        f.addView(t, tp);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(W, W, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        fp.bottomMargin = dp(6);
        f.addView(faces, fp);
        f.setOnClickListener(click);
        return f;
    }

    /** "Medal" — circular avatar ring with an optional label pill below it. */
    static View medal(Context c, String uid, int size, int ring, String label, int i) {
        // The ring is size dp square. The avatar is size-6 with a 3 dp top margin, so it sits
        // centred inside the ring. For size 40 the avatar is 34 dp, starting at 3 dp.
        FrameLayout wrap = new FrameLayout(c);
        View ringView = new View(c);
        GradientDrawable rg = new GradientDrawable(); rg.setShape(GradientDrawable.OVAL);
        rg.setColor(0x33FFFFFF); rg.setStroke(dp(2.5f), ring);
        ringView.setBackground(rg);
        wrap.addView(ringView, new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // With an empty uid only the empty ring is drawn, which is how missing podium or couple
        // entries appear.
        if (uid != null && uid.length() > 0) {
            NAvatar av = FamPages.avatar(c, uid, size - 6, i);
            FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(dp(size - 6), dp(size - 6),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            ap.topMargin = dp(3);
            wrap.addView(av, ap);
        }
        if (label != null) {
            // Label text is dark only when the ring colour equals GOLD; every other ring gets
            // white text.
            TextView pill = NUi.tv(c, label, 8.5f, ring == GOLD ? 0xFF5A2D00 : 0xFFFFFFFF, true);
            pill.setGravity(Gravity.CENTER);
            GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{lighter(ring), ring});
            pg.setCornerRadius(dp(6)); pg.setStroke(dp(1), 0xCCFFFFFF);
            pill.setBackground(pg);
            pill.setPadding(dp(4), 0, dp(4), 0);
            FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(W, dp(12), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // A top margin of size-7 lets the 12 dp pill overlap the bottom of the ring. For size
            // 40 it spans 33–45 dp, inside the 47 dp (size+7) wrap.
            pp.topMargin = dp(size - 7);
            wrap.addView(pill, pp);
        }
        // LinearLayout params are set here, so the result must go into a LinearLayout. rankFaces
        // casts them to adjust margins, and rows add medals without passing params.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(dp(size + 4), dp(size + 7)));
        return wrap;
    }

    static int lighter(int c) {
        // Each channel is raised by 60 and clamped at 255, and alpha is forced opaque. For
        // example, 0xFFF0A27A gives r=min(255,300)=255, g=162+60=222, b=122+60=182, so 0xFFFFDEB6.
        int r = Math.min(255, ((c >> 16) & 0xff) + 60);
        int g = Math.min(255, ((c >> 8) & 0xff) + 60);
        int b = Math.min(255, (c & 0xff) + 60);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static View rankFaces(Context c, JSONArray list) {
        LinearLayout r = new LinearLayout(c);
        // Bottom gravity lines up the bottom edges, so the taller first-place medal stands above
        // the two others like a podium.
        r.setGravity(Gravity.BOTTOM);
        // Entries beyond the list length fall back to an empty uid, which draws an empty ring.
        String a1 = list != null && list.length() > 0 ? list.optJSONObject(0).optString("uid", "") : "";
        String a2 = list != null && list.length() > 1 ? list.optJSONObject(1).optString("uid", "") : "";
        String a3 = list != null && list.length() > 2 ? list.optJSONObject(2).optString("uid", "") : "";
        // Added in the order second, first, third, so the first-place medal is in the middle.
        r.addView(medal(c, a2, 32, SILVER, "TOP2", 1));
        View top = medal(c, a1, 40, GOLD, "TOP1", 0);
        LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) top.getLayoutParams();
        // Negative side margins make the centre medal overlap its neighbours slightly.
        tp.leftMargin = -dp(4); tp.rightMargin = -dp(4);
        r.addView(top);
        r.addView(medal(c, a3, 32, BRONZE, "TOP3", 2));
        return r;
    }

    static View clubFaces(Context c, JSONObject club) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // Without a non-empty "fid" the card shows a single emoji placeholder in place of the club
        // avatar.
        if (club == null || club.optString("fid", "").length() == 0) {
            TextView home = NUi.tv(c, "🏰", 30, 0xFFFFFFFF, false);
            r.addView(home);
            return r;
        }
        FrameLayout av = new FrameLayout(c);
        NAvatar nav = new NAvatar(c, 38, 10);
        String ph = club.optString("photo", ""), nm = club.optString("name", "F");
        // An image URL is built only when both the photo path and Api.base() are non-empty.
        // Otherwise an empty array is passed. The fallback text is the first character of "name",
        // or "F" if the name is empty.
        nav.set(ph.length() > 0 && Api.base().length() > 0 ? new String[]{Api.base() + ph} : new String[0],
                nm.length() > 0 ? nm.substring(0, Character.charCount(nm.codePointAt(0))) : "F", 4, 10);
        GradientDrawable rg = new GradientDrawable();
        rg.setCornerRadius(dp(12)); rg.setStroke(dp(2.5f), GOLD);
        av.setBackground(rg); av.setPadding(dp(2), dp(2), dp(2), dp(2));
        av.addView(nav, new FrameLayout.LayoutParams(dp(38), dp(38)));
        r.addView(av, new LinearLayout.LayoutParams(dp(42), dp(42)));
        JSONArray members = club.optJSONArray("members");
        // At most three member avatars are shown, however many the array holds.
        for (int i = 0; members != null && i < members.length() && i < 3; i++) {
            String uid = members.optJSONObject(i).optString("uid", "");
            NAvatar a = FamPages.avatar(c, uid, 26, i);
            FrameLayout b = new FrameLayout(c);
            GradientDrawable ming = new GradientDrawable(); ming.setShape(GradientDrawable.OVAL);
            ming.setStroke(dp(1.5f), 0xFFFFFFFF); b.setBackground(ming);
            b.setPadding(dp(1), dp(1), dp(1), dp(1));
            b.addView(a, new FrameLayout.LayoutParams(dp(26), dp(26)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
            // Only the first member gets a positive gap after the club avatar; each later one is
            // pulled 8 dp left to overlap the previous one.
            lp.leftMargin = i == 0 ? dp(3) : -dp(8);
            r.addView(b, lp);
        }
        return r;
    }

    static View cpFaces(Context c, JSONObject cp) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // Each partner falls back to an empty uid when the object or either sub-object is missing,
        // giving an empty ring.
        String a = cp == null || cp.optJSONObject("a") == null ? "" : cp.optJSONObject("a").optString("uid", "");
        String b = cp == null || cp.optJSONObject("b") == null ? "" : cp.optJSONObject("b").optString("uid", "");
        // Both partners use the same ring colour and the same "TOP1" label; the last argument (0
        // and 1) is what tells the two avatars apart.
        r.addView(medal(c, a, 34, 0xFFFFD6E8, "TOP1", 0));
        TextView heart = NUi.tv(c, "💖", 17, 0xFFFFFFFF, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(W, W);
        // Negative side margins tuck the heart between the two medals, and the bottom margin lifts
        // it above the label pills.
        hp.leftMargin = -dp(2); hp.rightMargin = -dp(2); hp.bottomMargin = dp(6);
        r.addView(heart, hp);
        r.addView(medal(c, b, 34, 0xFFFFD6E8, "TOP1", 1));
        return r;
    }

    // ---------------- native rank page -------

    /** Full-screen ranking dialog: Daily/Weekly/Monthly tabs over the list from
     *  /api/home/rank, or the CP list from /api/home/cprank in CP mode. */
    static final class RankPage implements Api.Callback, View.OnClickListener {
        /**
         * Built, shown and loaded entirely inside the constructor; nothing keeps a reference to
         * the instance apart from the views' listeners and the pending callback.
         */
        final Dialog dlg;
        final LinearLayout body, tabs;
        final boolean cp;
        /**
         * Query key for the rank endpoint; it starts at "week" and is changed only by tapping a
         * tab.
         */
        String period = "week";
        /** Counts load() calls; only the response to the latest one is drawn. */
        int seq;

        RankPage(Context c, boolean cpMode) {
            cp = cpMode;
            dlg = new Dialog(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LinearLayout page = new LinearLayout(c);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(0xFFF6F3FB);
            FrameLayout head = new FrameLayout(c);
            head.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    cp ? new int[]{0xFFFF3F86, 0xFFFF8AB8} : new int[]{0xFFFF8A1E, 0xFFFFC93C}));
            head.setPadding(0, dp(28), 0, dp(10));
            TextView back = NUi.tv(c, "\u2039", 30, 0xFFFFFFFF, false);
            back.setGravity(Gravity.CENTER);
            back.setOnClickListener(this);
            head.addView(back, new FrameLayout.LayoutParams(dp(52), dp(44), Gravity.START | Gravity.TOP));
            TextView title = NUi.tv(c, cp ? "CP Ranking" : "Ranking", 19, 0xFFFFFFFF, true);
            title.setGravity(Gravity.CENTER);
            head.addView(title, new FrameLayout.LayoutParams(M, dp(44), Gravity.TOP));
            tabs = new LinearLayout(c);
            tabs.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(M, dp(36), Gravity.TOP);
            tlp.topMargin = dp(48);
            // The tabs container is always created, but it is attached only outside CP mode.
            // drawTabs() also returns early in CP mode.
            if (!cp) head.addView(tabs, tlp);   // period tabs only outside CP mode
            page.addView(head, new LinearLayout.LayoutParams(M, W));
            ScrollView scroll = new ScrollView(c);
            body = new LinearLayout(c);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(12), dp(12), dp(12), dp(30));
            scroll.addView(body, new FrameLayout.LayoutParams(M, W));
            // Height 0 with weight 1 gives the scrolling list all the height left below the
            // header.
            page.addView(scroll, new LinearLayout.LayoutParams(M, 0, 1));
            dlg.setContentView(page);
            // Tabs are drawn before load() so the selected period is highlighted while the list is
            // still loading.
            drawTabs();
            dlg.show();
            load();
        }

        /**
         * Any Throwable during construction, including from showing the dialog, is swallowed, so
         * the tap then does nothing.
         */
        static void open(Context c, boolean cpMode) { try { new RankPage(c, cpMode); } catch (Throwable ignored) {} }

        void drawTabs() {
            if (cp) return;                       // CP mode has no period tabs
            Context c = tabs.getContext();
            tabs.removeAllViews();
            String[] keys = {"day", "week", "month"},
                    labels = {"Daily", "Weekly", "Monthly"};
            for (int i = 0; i < keys.length; i++) {
                // A tab is drawn as selected when its key equals period. The key is also stored as
                // the tag that onClick() reads.
                boolean on = keys[i].equals(period);
                TextView t = NUi.tv(c, labels[i], 14, on ? 0xFFFF7A00 : 0xFFFFFFFF, true);
                t.setGravity(Gravity.CENTER);
                t.setBackground(NUi.rect(on ? 0xFFFFFFFF : 0x33FFFFFF, 16));
                t.setPadding(dp(16), 0, dp(16), 0);
                t.setTag(keys[i]);
                t.setOnClickListener(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W, dp(30));
                lp.leftMargin = lp.rightMargin = dp(4);
                tabs.addView(t, lp);
            }
        }

        void load() {
            body.removeAllViews();
            // A loading placeholder replaces the old list until done() clears the body.
            body.addView(NUi.center(body.getContext(), "Loading\u2026", 14, 0xFF999999));
            // CP mode ignores period and always asks for the same list; otherwise the period key
            // goes in the query string.
            final int s = ++seq;
            Api.get(cp ? "/api/home/cprank" : "/api/home/rank?p=" + period, 2, new Api.Callback() {
                public void done(Api.Result r) { if (s == seq) RankPage.this.done(r); }
            });
        }

        public void onClick(View v) {
            Object t = v.getTag();
            // Three kinds of tap reach here: user rows and medals tagged "u:" plus an uid, period
            // tabs tagged with a bare key, and the untagged back arrow, which dismisses the
            // dialog.
            if (t instanceof String) {
                String tag = (String) t;
                if (tag.startsWith("u:")) {              // tapped a user -> the user's profile
                    dlg.dismiss();
                    // The profile page opens by public key, derived from the uid as for partners.
                    if (shell != null) shell.openUserProf(NUserProf.pubOf(tag.substring(2)));
                    return;
                }
                // Any other string tag is taken as a period: the tabs are redrawn with the new
                // selection and the list is fetched again.
                period = tag; drawTabs(); load();
            } else dlg.dismiss();
        }

        public void done(Api.Result r) {
            Context c = body.getContext();
            body.removeAllViews();
            // A failed call, a missing body or a missing "list" key all lead to the empty branch
            // below.
            JSONArray list = r != null && r.ok && r.json != null ? r.json.optJSONArray("list") : null;
            if (list == null || list.length() == 0) {
                TextView empty = NUi.center(c,
                        r != null && r.ok ? "No one yet. Be the first!" : "Could not load. Try again.",
                        14, 0xFF999999);
                empty.setPadding(0, dp(40), 0, 0);
                body.addView(empty);
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.optJSONObject(i);
                // Null entries are skipped but still use up their index, so rank numbers and
                // highlights follow list position.
                if (it != null) body.addView(cp ? cpRow(c, it, i) : userRow(c, it, i));
            }
        }

        /** Leading slot: a medal emoji for the top three, the bare rank number below. */
        View rankNo(Context c, int i) {
            // Indices 0–2 get a medal glyph; from index 3 on, the 1-based number is shown, so
            // index 3 shows "4".
            if (i < 3) {
                TextView medal = NUi.tv(c, i == 0 ? "\uD83E\uDD47" : i == 1 ? "\uD83E\uDD48" : "\uD83E\uDD49", 22, 0xFF000000, false);
                medal.setGravity(Gravity.CENTER);
                return medal;
            }
            TextView no = NUi.tv(c, String.valueOf(i + 1), 15, 0xFF888888, true);
            no.setGravity(Gravity.CENTER);
            return no;
        }

        LinearLayout rowBox(Context c, int i) {
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(10), dp(12), dp(10));
            GradientDrawable b = new GradientDrawable();
            // Only the first three rows get a tinted background, one per rank; all others are
            // white.
            b.setColor(i < 3 ? (i == 0 ? 0xFFFFF4D6 : i == 1 ? 0xFFEFF5FF : 0xFFFFEFE6) : 0xFFFFFFFF);
            b.setCornerRadius(dp(14));
            row.setBackground(b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(M, W);
            lp.bottomMargin = dp(8);
            // The params are set on the row itself so that done() can add it without passing any.
            row.setLayoutParams(lp);
            row.addView(rankNo(c, i), new LinearLayout.LayoutParams(dp(36), W));
            return row;
        }

        View userRow(Context c, JSONObject it, int i) {
            LinearLayout row = rowBox(c, i);
            String uid = it.optString("uid", "");
            // First place gets a 52 dp medal and the rest 44 dp. Ring colours follow the top-three
            // constants, then a shared default. Passing a null label means no pill.
            row.addView(medal(c, uid, i == 0 ? 52 : 44, i == 0 ? GOLD : i == 1 ? SILVER
                    : i == 2 ? BRONZE : 0xFFE5E0F0, null, i));
            LinearLayout mid = new LinearLayout(c);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setPadding(dp(10), 0, dp(6), 0);
            TextView name = NUi.tv(c, it.optString("name", "User"), 15, 0xFF222222, true);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            mid.addView(name, new LinearLayout.LayoutParams(M, W));
            TextView idv = NUi.tv(c, "ID " + uid, 12, 0xFF999999, false);
            idv.setPadding(0, dp(3), 0, 0);
            mid.addView(idv);
            row.addView(mid, new LinearLayout.LayoutParams(0, W, 1));
            // The score is shortened with formatCount, for example 1234 shows as "1.2K".
            row.addView(NUi.tv(c, "\uD83E\uDE99 " + formatCount(it.optLong("score", 0)), 14, 0xFFFF7A00, true));
            // Tapping anywhere in the row opens this user's profile through onClick().
            row.setTag("u:" + uid);
            row.setOnClickListener(this);
            return row;
        }

        View cpRow(Context c, JSONObject it, int i) {
            LinearLayout row = rowBox(c, i);
            JSONObject a = it.optJSONObject("a"), b = it.optJSONObject("b");
            String ua = a == null ? "" : a.optString("uid", ""), ub = b == null ? "" : b.optString("uid", "");
            // Each partner's medal carries its own "u:" tag, so either one opens that person's
            // profile. The row itself has no click listener.
            View am = medal(c, ua, 42, 0xFFFF8AB8, null, i);
            am.setTag("u:" + ua); am.setOnClickListener(this); row.addView(am);
            row.addView(NUi.tv(c, "\uD83D\uDC96", 16, 0xFF000000, false));
            // i+1 is passed for the second partner so its avatar argument differs from the first
            // partner's.
            View bm = medal(c, ub, 42, 0xFFFF8AB8, null, i + 1);
            bm.setTag("u:" + ub); bm.setOnClickListener(this); row.addView(bm);
            LinearLayout mid = new LinearLayout(c);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setPadding(dp(8), 0, dp(6), 0);
            // Names are joined with " & " even when one or both are missing, for example "Ann & ".
            TextView names = NUi.tv(c, (a == null ? "" : a.optString("name", ""))
                    + " & " + (b == null ? "" : b.optString("name", "")), 14, 0xFF222222, true);
            names.setSingleLine(true); names.setEllipsize(TextUtils.TruncateAt.END);
            mid.addView(names, new LinearLayout.LayoutParams(M, W));
            // Uses the en-IN locale's grouping, so an exp of 1234567 is shown as "12,34,567".
            TextView exp = NUi.tv(c, "CP EXP " + NumberFormat.getInstance(new Locale("en", "IN"))
                    .format(it.optLong("exp", 0)), 12, 0xFFFF3F86, true);
            exp.setPadding(0, dp(3), 0, 0);
            mid.addView(exp);
            row.addView(mid, new LinearLayout.LayoutParams(0, W, 1));
            return row;
        }
    }
}
