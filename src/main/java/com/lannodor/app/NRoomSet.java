/*
 * Shows a full-screen room settings sheet built from pushed payloads. apply turns the raw text
 * into JSON with KicksData.build and draws only payloads whose kind is "rset"; any other kind
 * hides the sheet. The "view" field picks the main menu (drawMain) or a person list (drawList)
 * under a shared header. Most rows forward a key through NRoomTop.Tap. Name and announcement rows
 * open an edit dialog (ask, then AskOk, then sendText), and Visit Log and Hack Guard open their
 * own pages. The fields last, lastRaw, curView and sv carry state between renders, and drawMain
 * fills nameNow and annNow for the dialog.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native Room Settings sheet. Rows emit "rs:*" keys through NRoomTop.Tap; a few rows open native handlers. */
public class NRoomSet extends FrameLayout {
    final MainActivity act;
    private final LinearLayout col;
    private ScrollView sv;
    /**
     * last holds the JSON of the last render so identical builds are skipped, and reapply nulls it
     * to force a rebuild. lastRaw keeps the raw payload for again and reapply. curView is the
     * drawn sub-view, and it is empty while hidden.
     */
    private String last = "", curView = "", lastRaw = null;
    /**
     * Only drawMain assigns these, and ask uses them as the dialog's starting text, so both stay
     * empty until a main view has been drawn.
     */
    private String nameNow = "", annNow = "";

    /**
     * ARGB colours; MATCH and WRAP equal the LayoutParams MATCH_PARENT (-1) and WRAP_CONTENT (-2)
     * values.
     */
    static final int PAGE = 0xFFF7F7F7, LINE = 0xFFEDEDED, GAP = 0xFFF2F2F2, YELLOW = 0xFF2357BC, MATCH = -1, WRAP = -2;

    public NRoomSet(Context ctx, MainActivity a) {
        super(ctx);
        act = a;
        // NUi is initialised before any NUi.dp call below or in the drawing helpers.
        NUi.init(ctx);
        setBackgroundColor(PAGE);
        // A clickable frame consumes touches, so taps on empty parts of the sheet do not reach
        // views underneath.
        setClickable(true);
        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private int statusH() {
        // A positive inset from the activity wins; otherwise the system status_bar_height
        // dimension is used, and 30dp is the fallback when it is missing or the lookup throws.
        if (act.insTop > 0) return act.insTop;
        try {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Exception e) {}
        return NUi.dp(30);
    }

    private TextView tv(String s, float sp, int color, boolean bold) {
        return NUi.tv(getContext(), s, sp, color, bold);
    }

    private void tap(View v, final String key) {
        v.setOnClickListener(new NRoomTop.Tap(act, key));
    }

    void toast(String s) {
        try { Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show(); } catch (Exception e) {}
    }

    /** Saves the edited name or announcement on-device (RoomMeta), then pushes it via RsetCtl. */
    void sendText(final String kind, String txt) {
        // The text is trimmed first, so a name of only spaces counts as empty and is rejected
        // before anything is stored; an empty announcement is accepted and stored as "".
        String t = txt == null ? "" : txt.trim();
        if (kind.equals("name") && t.length() == 0) { toast("Enter a room name"); return; }
        if ("name".equals(kind)) RoomMeta.setName(t); else if ("ann".equals(kind)) RoomMeta.setAnn(t);
        RsetCtl.push();
        toast(kind.equals("name") ? "Room name updated" : "Announcement saved");
    }

    private void hide() {
        // Returns early when already hidden and cleared, so repeated non-"rset" payloads do no
        // work.
        if (getVisibility() == GONE && curView.length() == 0) return;
        if (getVisibility() == VISIBLE) NUi.ghostOut(this);
        setVisibility(GONE);
        curView = "";
        // Clearing sv makes the next apply see no scroll view, so a reopened sheet starts at the
        // top.
        col.removeAllViews();
        sv = null;
    }

    /** Re-renders the last payload if the sheet is showing. */
    void again() { if (lastRaw != null && getVisibility() == VISIBLE) apply(lastRaw); }

    /** Forces a fresh build from the same payload, even if it has not changed. */
    void reapply() { last = null; if (lastRaw != null && getVisibility() == VISIBLE) apply(lastRaw); }

    public void apply(String raw) {
        if (raw == null) return;
        // while the settings controller is open, only pushes pinned "j":1 are taken
        if (RsetCtl.isOpen() && raw.indexOf("\"j\":1") < 0) return;
        // lastRaw is stored before the duplicate check, so again and reapply always replay the
        // newest payload even when it built the same JSON.
        lastRaw = raw;
        String json = KicksData.build(raw);
        if (json.equals(last)) return;
        last = json;
        try {
            final JSONObject e = new JSONObject(json);
            if (!"rset".equals(e.optString("kind", ""))) { hide(); return; }

            final String view = e.optString("view", "main");
            // keep the list scroll position only when re-rendering the SAME sub-view
            final int keep = (sv != null && view.equals(curView)) ? sv.getScrollY() : 0;
            // Captured before the rebuild so the slide-in runs only when the sheet appears, not on
            // every refresh.
            final boolean wasHidden = getVisibility() != VISIBLE;

            col.removeAllViews();
            sv = null;
            curView = view;

            col.addView(header(e.optString("title", "Settings")));
            // Any view other than "main" draws a list; only "blocked" turns on unblock buttons,
            // and every other name gets the plain list.
            if (view.equals("main")) drawMain(e);
            else drawList(e, view.equals("blocked"));

            // Posted so the scroll is restored after the new content has been laid out; a saved
            // offset of 0 needs no restore.
            if (sv != null && keep > 0) sv.post(new NRoomSheets.Restore(sv, keep));
            if (wasHidden) {
                setVisibility(VISIBLE);
                NUi.slideIn(this);
            }
        } catch (Exception ex) {}
    }

    // ===== header: centered title over back chevron + 1px hairline =====
    private View header(String title) {
        FrameLayout bar = new FrameLayout(getContext());
        bar.setBackgroundColor(0xFFFFFFFF);

        TextView txt = tv(title, 19, 0xFF222222, false);
        txt.setSingleLine(true);
        txt.setEllipsize(TextUtils.TruncateAt.END);
        txt.setGravity(Gravity.CENTER);
        // Title and back button are pinned to the bottom of the bar, so the extra status-bar
        // height stays empty above them.
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tp.bottomMargin = NUi.dp(14);
        bar.addView(txt, tp);

        // back button: a custom-drawn two-stroke chevron
        FrameLayout back = new FrameLayout(getContext());
        // A 26dp chevron sits centred in a 46dp frame, which gives the back action a larger touch
        // area.
        back.addView(new Chev(getContext(), true, 0xFF333333, 2.4f), new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        tap(back, "rs:back");
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(NUi.dp(46), NUi.dp(46), Gravity.BOTTOM | Gravity.LEFT);
        bp.leftMargin = NUi.dp(6);
        bp.bottomMargin = NUi.dp(4);
        bar.addView(back, bp);

        View rule = new View(getContext());
        rule.setBackgroundColor(LINE);
        // The hairline is 1 raw pixel rather than 1dp, so it stays thin on every density.
        bar.addView(rule, new FrameLayout.LayoutParams(MATCH, 1, Gravity.BOTTOM));
        // Bar height is the status bar plus 52dp; for example 72px plus 156px at density 3 gives
        // 228px.
        int h = statusH() + NUi.dp(52);
        bar.setLayoutParams(new LinearLayout.LayoutParams(MATCH, h));
        return bar;
    }

    // ===== primitives =====
    private View gap() {
        // A 14dp grey band that separates groups of rows, while hline draws a 1px divider inside a
        // group.
        View g = new View(getContext());
        g.setBackgroundColor(GAP);
        g.setLayoutParams(new LinearLayout.LayoutParams(MATCH, NUi.dp(14)));
        return g;
    }

    private View hline() {
        View r = new View(getContext());
        r.setBackgroundColor(LINE);
        r.setLayoutParams(new LinearLayout.LayoutParams(MATCH, 1));
        return r;
    }

    /** A nav row: title | optional value text / custom accessory | chevron. The row taps to `key`. */
    private LinearLayout row(String title, String value, View accessory, String key) {
        Context c = getContext();
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundColor(0xFFFFFFFF);
        r.setPadding(NUi.dp(16), 0, NUi.dp(12), 0);
        r.setMinimumHeight(NUi.dp(56));

        TextView t = tv(title, 16.5f, 0xFF222222, false);
        t.setSingleLine(true);
        r.addView(t, new LinearLayout.LayoutParams(WRAP, WRAP));

        View spacer = new View(c);
        // A zero-width spacer with weight 1 takes the free space and pushes value, accessory and
        // chevron to the right edge.
        r.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));

        if (accessory != null) {
            r.addView(accessory);
        } else if (value != null && value.length() > 0) {
            TextView v = tv(value, 15f, 0xFF9A9A9A, false);
            v.setSingleLine(true);
            v.setEllipsize(TextUtils.TruncateAt.END);
            // Value text is capped at 40% of the screen width; on a 1080px screen it ellipsizes
            // past 432px.
            v.setMaxWidth((int) (c.getResources().getDisplayMetrics().widthPixels * 0.40f));
            r.addView(v, new LinearLayout.LayoutParams(WRAP, WRAP));
        }
        if (!(accessory instanceof Toggle)) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(NUi.dp(22), NUi.dp(22));
            cp.leftMargin = NUi.dp(2);
            r.addView(new Chev(c, false, 0xFFC4C4C4, 2.0f), cp);
        }
        r.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        // Name, Announcement, Visit Log and Hack Guard open native handlers; other rows emit their key.
        if (key.equals("rs:rname")) r.setOnClickListener(new AskTap(this, "name"));
        else if (key.equals("rs:ann")) r.setOnClickListener(new AskTap(this, "ann"));
        else if (key.equals("rs:vlog")) r.setOnClickListener(new VlogTap());
        else if (key.equals("rs:hg")) r.setOnClickListener(new HgTap());
        else tap(r, key);
        return r;
    }

    private void drawMain(JSONObject e) {
        Context c = getContext();
        ScrollView s = new ScrollView(c);
        s.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        s.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Height 0 with weight 1 lets the scroll view fill what is left below the header.
        col.addView(s, new LinearLayout.LayoutParams(MATCH, 0, 1));
        // Stored so the next apply of the same view can read and restore its scroll offset.
        sv = s;

        // Profile row with the room avatar as accessory
        NAvatar av = new NAvatar(c, 50, 4f);
        // The avatar takes its URLs from the "u" array and its fallback text from "e".
        av.set(NRoomSheets.strs(e.optJSONArray("u")), e.optString("e", ""), 0, 4f);
        LinearLayout profRow = row("Profile", null, av, "rs:profile");
        profRow.setMinimumHeight(NUi.dp(74));
        body.addView(profRow);
        body.addView(hline());
        body.addView(row("Room Name", e.optString("n", ""), null, "rs:rname"));
        body.addView(hline());
        body.addView(row("Announcement", e.optString("ann", ""), null, "rs:ann"));
        body.addView(gap());
        body.addView(row("Who Can Send Room Chat", e.optString("cp", "Anyone"), null, "rs:cp"));
        body.addView(hline());
        body.addView(row("Who Can Take The Mic", e.optString("mp", "Anyone"), null, "rs:mp"));
        body.addView(hline());
        body.addView(row("Number of Mic", e.optString("mic", ""), null, "rs:mic"));
        body.addView(hline());
        body.addView(row("Top Partner Seat (Lv.50)", e.optString("ps", "Lv.50"), null, "rs:partner"));
        body.addView(hline());
        body.addView(row("Room Password", e.optString("pw", ""), null, "rs:pw"));
        body.addView(hline());
        body.addView(row("Room Theme", e.optString("th", ""), null, "rs:theme"));
        body.addView(hline());
        body.addView(row("Admins", e.optString("na", ""), null, "rs:admins"));
        body.addView(gap());
        body.addView(row("Blocked List", e.optString("nb", "0"), null, "rs:blocked"));
        body.addView(hline());
        body.addView(row("Kick History", e.optString("nk", ""), null, "rs:kicks"));
        body.addView(hline());
        body.addView(row("Visit Log", null, null, "rs:vlog"));
        body.addView(hline());
        body.addView(row("Hack Guard", null, null, "rs:hg"));
        body.addView(hline());

        nameNow = e.optString("n", "");
        // The dialog prefills the announcement from "annEdit", while the row shows "ann", so the
        // edit text can differ from the displayed text.
        annNow = e.optString("annEdit", "");
    }

    private void drawList(JSONObject e, boolean blocked) {
        Context c = getContext();
        ScrollView s = new ScrollView(c);
        s.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        s.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        col.addView(s, new LinearLayout.LayoutParams(MATCH, 0, 1));
        sv = s;

        JSONArray list = e.optJSONArray("list");
        // A missing or empty list shows one centred message, from the payload's "empty" field or a
        // default for the mode, and returns without dividers.
        if (list == null || list.length() == 0) {
            TextView t = tv(e.optString("empty", blocked ? "No blocked people" : "No one has been kicked"), 16f, 0xFF999999, false);
            t.setGravity(Gravity.CENTER);
            t.setBackgroundColor(0xFFFFFFFF);
            t.setPadding(NUi.dp(20), NUi.dp(60), NUi.dp(20), NUi.dp(60));
            t.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
            body.addView(t);
            return;
        }
        for (int j = 0; j < list.length(); j++) {
            JSONObject b = list.optJSONObject(j);
            // Entries that are not JSON objects are skipped, so the dividers follow only the rows
            // that were drawn.
            if (b == null) continue;
            body.addView(person(b, blocked));
            body.addView(hline());
        }
    }

    private View person(JSONObject b, boolean blocked) {
        Context c = getContext();
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundColor(0xFFFFFFFF);
        r.setPadding(NUi.dp(16), NUi.dp(10), NUi.dp(16), NUi.dp(10));
        r.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));

        final String n = b.optString("n", "User");
        final String uid = b.optString("uid", "").trim();
        final String pub = b.optString("pub", "").trim();
        // The photo key prefers uid, then pub, then "k"; for example uid "" and pub "abc" give
        // "abc".
        final String k = uid.isEmpty() ? (pub.isEmpty() ? b.optString("k", "").trim() : pub) : uid;
        // The profile tap depends only on pub, so a row whose photo key came from uid or "k" is
        // not tappable.
        final boolean canProfile = pub.length() > 0;

        NAvatar av = new NAvatar(c, 46, -1f);
        String api0 = Api.base();
        // A URL is built only when both the API base and the key are non-empty; otherwise the
        // empty array leaves the avatar showing the emoji fallback.
        String[] urls = api0.length() > 0 && k.length() > 0
                ? new String[]{api0 + "/api/profile/photo/" + Api.enc(k) + ".jpg"} : new String[0];
        av.set(urls, "\uD83D\uDE42", 7, -1f);
        r.addView(av, new LinearLayout.LayoutParams(NUi.dp(46), NUi.dp(46)));

        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(LinearLayout.VERTICAL);
        TextView nv = tv(n, 16f, 0xFF222222, true);
        nv.setSingleLine(true);
        nv.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(nv);
        // The ID line appears only when a uid is present.
        if (uid.length() > 0) {
            TextView idv = tv("ID: " + uid, 12f, 0xFF6B7280, false);
            LinearLayout.LayoutParams idlp = new LinearLayout.LayoutParams(WRAP, WRAP);
            idlp.topMargin = NUi.dp(2);
            mid.addView(idv, idlp);
        }
        TextView sub = tv(b.optString("t", ""), 12.5f, 0xFF8A8A8A, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP, WRAP);
        sp.topMargin = NUi.dp(2);
        mid.addView(sub, sp);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, WRAP, 1);
        mp.leftMargin = NUi.dp(12);
        r.addView(mid, mp);

        // tapping the row opens the person's profile when a public id is known
        if (canProfile) r.setOnClickListener(new ProfTap(act, pub));

        if (blocked) {
            TextView un = tv("Unblock", 14f, 0xFFFFFFFF, false);
            un.setGravity(Gravity.CENTER);
            un.setBackground(NUi.rect(YELLOW, 18));
            un.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
            // The unblock key uses the raw "k" field, not the resolved photo key, and becomes
            // "rs:unblock:" with nothing after it when "k" is absent.
            tap(un, "rs:unblock:" + b.optString("k", ""));
            r.addView(un, new LinearLayout.LayoutParams(WRAP, WRAP));
        }
        return r;
    }

    // ===== Name / Announcement edit popup (single-line / multiline) =====
    void ask(final String kind) {
        try {
            final boolean nm = kind.equals("name");
            Context c = getContext();
            final EditText et = new EditText(c);
            et.setText(nm ? nameNow : annNow);
            et.setTextSize(16);
            // The length filter is set after setText, so it limits later edits and does not
            // shorten the prefilled text.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nm ? 24 : 200)});
            if (nm) {
                et.setSingleLine(true);
            } else {
                et.setMinLines(3);
                et.setGravity(Gravity.TOP | Gravity.LEFT);
            }
            // Places the cursor after the prefilled text so typing continues at the end.
            et.setSelection(et.getText().length());
            FrameLayout wrap = new FrameLayout(c);
            wrap.setPadding(NUi.dp(20), NUi.dp(8), NUi.dp(20), 0);
            wrap.addView(et, new FrameLayout.LayoutParams(MATCH, WRAP));
            // The dialog is built on the activity rather than this view's context.
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(nm ? "Room Name" : "Announcement");
            b.setView(wrap);
            b.setPositiveButton("OK", new AskOk(this, kind, et));
            b.setNegativeButton("Cancel", null);
            AlertDialog dlg = b.create();
            // Asks for the keyboard to show as soon as the dialog opens.
            dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.show();
        } catch (Exception ex) {}
    }

    /** drawn left / right chevron — a two-stroke path instead of a font glyph */
    static class Chev extends View {
        /**
         * One class draws both directions: left points back for the header, and right marks row
         * navigation.
         */
        final boolean left;
        final int color;
        final float strokeDp;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();

        Chev(Context c, boolean left, int color, float strokeDp) {
            super(c);
            this.left = left;
            this.color = color;
            this.strokeDp = strokeDp;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            p.setColor(color);
            // Stroke width is converted from dp on each draw, so the constructor needs no density.
            p.setStrokeWidth(NUi.dp(strokeDp));
            // ends and tip are inset from the box edges by 28% of the width
            float e = w * 0.28f;
            path.reset();
            if (left) {
                path.moveTo(w - e, e * 0.9f);
                path.lineTo(e, h / 2f);
                path.lineTo(w - e, h - e * 0.9f);
            } else {
                path.moveTo(e, e * 0.9f);
                path.lineTo(w - e, h / 2f);
                path.lineTo(e, h - e * 0.9f);
            }
            canvas.drawPath(path, p);
        }
    }

    /** Toggle pill: green ON / light-grey OFF with a white disc. */
    static class Toggle extends View {
        /**
         * The state is fixed at construction, so showing a change means building a new Toggle.
         */
        final boolean on;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Toggle(Context c, boolean on) {
            super(c);
            this.on = on;
            // The toggle sets its own 50x30dp layout params, which row keeps when it adds it as
            // the accessory.
            setLayoutParams(new LinearLayout.LayoutParams(NUi.dp(50), NUi.dp(30)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The corner radius is half the height, so the ends are fully round.
            float r = h / 2f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? 0xFF19C2B8 : 0xFFDCE0E2);
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            p.setColor(0xFFFFFFFF);
            // At 50x30dp and density 2, r is 30 and the knob radius is 24; the knob centre is at x
            // 70 when on and x 30 when off.
            float cx = on ? w - r : r;
            canvas.drawCircle(cx, r, r - NUi.dp(3), p);
        }
    }

    /** Visit Log row: opens the native VisitLog page. */
    static class VlogTap implements View.OnClickListener {
        public void onClick(View v) { VisitLog.open(); }
    }

    /** Hack Guard row: opens the native HackGuard page. */
    static class HgTap implements View.OnClickListener {
        public void onClick(View v) { HackGuard.open(); }
    }

    /** Opens the profile of the person with the given public id. */
    final static class ProfTap implements View.OnClickListener {
        final MainActivity act;
        final String pub;
        ProfTap(MainActivity a, String p) { act = a; pub = p; }
        public void onClick(View v) {
            try {
                // Does nothing unless the activity, its shell and a non-empty public id are all
                // present; any error from the shell is swallowed.
                if (act != null && act.shell != null && pub.length() > 0) act.shell.openUserProfFromWeb(pub);
            } catch (Throwable t) {}
        }
    }

    static class AskTap implements View.OnClickListener {
        /**
         * Opens the edit dialog for the given kind on the owning sheet.
         */
        final NRoomSet o; final String kind;
        AskTap(NRoomSet o, String kind) { this.o = o; this.kind = kind; }
        public void onClick(View v) { o.ask(kind); }
    }

    /**
     * Reads the edit text only when OK is pressed and passes it to sendText, which trims and
     * validates it.
     */
    static class AskOk implements DialogInterface.OnClickListener {
        final NRoomSet o; final String kind; final EditText et;
        AskOk(NRoomSet o, String kind, EditText et) { this.o = o; this.kind = kind; this.et = et; }
        public void onClick(DialogInterface d, int w) { o.sendText(kind, et.getText().toString()); }
    }
}
