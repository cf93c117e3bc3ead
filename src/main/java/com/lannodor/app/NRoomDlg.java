/*
 * Shows one modal card at a time over a dimmed backdrop, rebuilt from a JSON state object handed
 * to apply(): a four-digit PIN keypad, an admin list sheet, an invite list sheet, a text-entry
 * card or a yes/no card. apply() compares the incoming kind and a signature string with the
 * current kind and lockSig to choose between a full rebuild, an in-place keypad update, or nothing
 * at all. Every tap, including one on the backdrop, becomes an (action, payload) pair through
 * send(). The card and the PIN views live in shared fields that removeCards() and hideNow() clear.
 * Insets saved by setInsets() are read each time a card is built.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app-skinned dialog overlay: PIN lock, admin list, invite list, text entry and yes/no cards. User actions go through send(). */
public class NRoomDlg extends android.widget.FrameLayout {
    // kind: "lock" (PIN keypad), "adm" (admin list), "inv" (invite list), "txt" (enter text), "ask" (yes/no)
    private String kind = "", lockSig = "";
    final MainActivity act;
    /**
     * Latest system-bar insets from setInsets(). Cards built later read them: the centered cards
     * use them as margins, and the list sheets use the bottom one as a spacer height.
     */
    private int insBot = 0; private int insTop = 0;
    // Lock state
    private android.widget.EditText pin; private TextView[] boxes; private TextView err;
    /**
     * shakeN and clrN hold the last "sh" and "clr" counters seen. updateLock() shakes or clears
     * only when a counter changes, so resending the same state does not repeat the effect.
     */
    private android.widget.LinearLayout pinRow; private int shakeN = 0, clrN = 0;
    // Card views
    private android.widget.LinearLayout card; private final View dim;

    /**
     * The root is clickable, so taps that miss the card stop here and never reach views behind it.
     * dim stays as the permanent first child, and a tap on it sends "close". The overlay starts
     * GONE and is raised with elevation so it draws above its siblings.
     */
    public NRoomDlg(Context c, MainActivity a) {
        super(c); act = a; com.lannodor.app.NUi.init(c);
        setClickable(true);
        dim = new View(c);
        dim.setBackgroundColor(0x8C000000);
        dim.setOnClickListener(new ActionTapListener(this, "close", ""));
        addView(dim, new LayoutParams(-1, -1));
        setVisibility(GONE);
        setElevation(com.lannodor.app.NUi.dp(40));
    }

    /**
     * Only the centered lock, txt and ask cards take insets as margins, so only they update live.
     * The adm and inv sheets fix insBot in a spacer when built and pick up new insets only on
     * their next rebuild.
     */
    void setInsets(int top, int bot) {
        insBot = bot; insTop = top;
        if ((kind.equals("lock") || kind.equals("txt") || kind.equals("ask")) && card != null) {
            // A card added by this class normally carries FrameLayout params. The instanceof check
            // skips the update if it does not.
            LayoutParams p = (card.getLayoutParams() instanceof LayoutParams) ? (LayoutParams) card.getLayoutParams() : null;
            // Layout params are reassigned only when a margin actually differs, which avoids a
            // relayout on repeated calls with the same insets.
            if (p != null && (p.bottomMargin != bot || p.topMargin != top)) {
                p.bottomMargin = bot; p.topMargin = top; card.setLayoutParams(p);
            }
        }
    }

    /**
     * During hideNow()'s fade-out the view is still VISIBLE but kind is already empty, so this
     * reports false as soon as hiding starts.
     */
    boolean showing() { return getVisibility() == VISIBLE && kind.length() > 0; }

    void send(String action, String payload) {
        // LockCtl is asked first, then AdmCtl. The first one whose on() returns true receives the
        // action and the method returns at once.
        if (com.lannodor.app.LockCtl.on()) { com.lannodor.app.LockCtl.act(action, payload); return; }
        if (com.lannodor.app.AdmCtl.on())  { com.lannodor.app.AdmCtl.act(action, payload);  return; }
    }

    /**
     * Walks backward so that removing by index never shifts a child that has not been visited yet.
     * Every child except dim is removed. Nulling the PIN view references turns drawPin, shake,
     * focusPin and hideKb into no-ops until a new card sets them.
     */
    void removeCards() {
        for (int i = getChildCount()-1; i >= 0; i--) if (getChildAt(i) != dim) removeViewAt(i);
        card = null; pin = null; boxes = null; err = null; pinRow = null;
    }

    // ---- Apply dialog state from JSON ----
    public void apply(String json) {
        try {
            // A null argument parses as "{}", which has no kind and so hides the dialog. Any parse
            // or build exception is swallowed by the catch below, leaving the visible state as it
            // was.
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            String nk = o.optString("kind", "");
            if (nk.length() == 0) { hideNow(); return; }
            if (nk.equals("lock")) {
                // The lock signature joins title, msg, ok label and the un flag, for example
                // "Locked|Enter PIN|OK|0". The err, sh and clr keys are left out on purpose, so
                // changing only them goes to updateLock() and keeps the digits already typed.
                // Changing un forces a rebuild that adds or drops the Unlock button.
                String sig = o.optString("title") + "|" + o.optString("msg") + "|" + o.optString("ok") + "|" + o.optInt("un", 0);
                // The card != null check forces a rebuild whenever the views were torn down, even
                // if the signature matches.
                if (kind.equals("lock") && sig.equals(lockSig) && card != null) { updateLock(o); return; }
                lockSig = sig; removeCards(); kind = nk; buildLock(o);
            } else if (nk.equals("adm")) {
                // Admin and invite lists are always rebuilt from the new items. The slide-in runs
                // only when arriving from another kind, so refreshing an open list does not replay
                // it.
                boolean fresh = !kind.equals("adm"); removeCards(); kind = nk; buildAdm(o, fresh);
            } else if (nk.equals("inv")) {
                boolean fresh = !kind.equals("inv"); removeCards(); kind = nk; buildInv(o, fresh);
            } else if (nk.equals("txt") || nk.equals("ask")) {
                // The text and ask signature is kind|title|val, and it shares lockSig with the
                // lock card. The kind check below keeps them apart. An identical repeat returns
                // before touching anything, so text the user is typing is not reset to val.
                String sig = nk + "|" + o.optString("title") + "|" + o.optString("val");
                if (kind.equals(nk) && sig.equals(lockSig) && card != null) return;
                lockSig = sig; removeCards(); kind = nk; buildCard(o, nk.equals("txt"));
            } else { hideNow(); return; }
            // The backdrop fades in only when the overlay goes from hidden to shown. When it is
            // already shown, bringToFront keeps it above any siblings added since.
            if (getVisibility() != VISIBLE) {
                bringToFront(); setVisibility(VISIBLE);
                dim.setAlpha(0f); dim.animate().alpha(1f).setDuration(200).start();
            } else {
                bringToFront();
                dim.animate().alpha(1f).setDuration(200).start();
            }
        } catch (Exception e) { }
    }

    /**
     * Returns early if already hidden. kind is cleared before the fade starts, and Gone checks it
     * when the fade ends, so an apply() that sets a new kind during the fade keeps its card. The
     * keyboard is hidden first, while pin still has a window token.
     */
    void hideNow() {
        if (kind.length() == 0 && getVisibility() != VISIBLE) return;
        kind = ""; lockSig = ""; hideKb();
        dim.animate().alpha(0f).setDuration(160).start();
        // With a card, teardown waits for the 160 ms fade to end. Without one, it happens at once.
        if (card != null) card.animate().alpha(0f).setDuration(160).setInterpolator(new DecelerateInterpolator()).withEndAction(new Gone(this)).start();
        else { removeCards(); setVisibility(GONE); }
    }

    // ============ Admin list (white bottom sheet, list + remove) ============
    private void buildAdm(JSONObject o, boolean animate) {
        // Builds the admin sheet top to bottom: header, divider, scrolling rows, a tools row, and
        // an inset spacer. It then docks the sheet at the bottom.
        Context c = getContext();
        android.widget.LinearLayout sheet = new android.widget.LinearLayout(c);
        sheet.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The sheet is clickable so taps inside it are not passed to the backdrop's close handler.
        sheet.setClickable(true);
        { float r = com.lannodor.app.NUi.dp(22); GradientDrawable g = new GradientDrawable(); g.setColor(0xFFFFFFFF);
          // Corner radii come in x/y pairs clockwise from top-left. Only the two top corners are
          // rounded because the sheet sits flush with the bottom edge.
          g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0}); sheet.setBackground(g); }

        FrameLayout head = new FrameLayout(c);
        TextView t = com.lannodor.app.NUi.tv(c, o.optString("title", "Admin"), 19, 0xFF222222, false);
        t.setGravity(Gravity.CENTER); head.addView(t, new LayoutParams(-1, -1));
        TextView x = com.lannodor.app.NUi.tv(c, "✕", 20, 0xFF333333, false); x.setGravity(Gravity.CENTER);
        x.setOnClickListener(new ActionTapListener(this, "close", ""));
        // The close glyph is a 52dp-wide target anchored right, laid over the full-width centered
        // title.
        head.addView(x, new LayoutParams(com.lannodor.app.NUi.dp(52), -1, Gravity.RIGHT));
        sheet.addView(head, new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(56)));
        sheet.addView(line(c));

        android.widget.LinearLayout rows = new android.widget.LinearLayout(c);
        rows.setOrientation(android.widget.LinearLayout.VERTICAL);
        // A missing "items" array counts as empty and shows the placeholder text instead of rows.
        JSONArray items = o.optJSONArray("items"); int n = items == null ? 0 : items.length();
        if (n == 0) {
            TextView e = com.lannodor.app.NUi.tv(c, "No admins yet.\nTap a person's photo in the room > Make admin.", 14, 0xFF999999, false);
            e.setGravity(Gravity.CENTER); e.setPadding(com.lannodor.app.NUi.dp(16), com.lannodor.app.NUi.dp(26), com.lannodor.app.NUi.dp(16), com.lannodor.app.NUi.dp(26));
            rows.addView(e, new android.widget.LinearLayout.LayoutParams(-1, -2));
        }
        for (int i = 0; i < n; i++) {
            // Entries that are not objects are skipped. They still count in n, so the list height
            // below reserves room for them.
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            android.widget.LinearLayout row = new android.widget.LinearLayout(c);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(com.lannodor.app.NUi.dp(16), 0, com.lannodor.app.NUi.dp(14), 0);
            NAvatar av = new NAvatar(c, 50, -1f); av.set(NRoomSheets.strs(it.optJSONArray("u")), it.optString("e", "🙂"), 0, -1f);
            GradientDrawable rg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF6A7BE0, 0xFF3A3A9A});
            rg.setShape(GradientDrawable.OVAL); av.setBackground(rg);
            row.addView(av, new android.widget.LinearLayout.LayoutParams(com.lannodor.app.NUi.dp(50), com.lannodor.app.NUi.dp(50)));
            TextView nm = com.lannodor.app.NUi.tv(c, it.optString("n", ""), 17, 0xFF222222, false);
            nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            android.widget.LinearLayout.LayoutParams nlp = new android.widget.LinearLayout.LayoutParams(0, -2, 1f); nlp.leftMargin = com.lannodor.app.NUi.dp(14);
            row.addView(nm, nlp);
            TextView rm = com.lannodor.app.NUi.tv(c, "−", 22, 0xFFFFFFFF, true); rm.setGravity(Gravity.CENTER); rm.setIncludeFontPadding(false);
            // The remove button sends "rm" with the item's "k" value, or "" if the key is absent.
            rm.setBackground(com.lannodor.app.NUi.oval(0xFFF0443A)); rm.setOnClickListener(new ActionTapListener(this, "rm", it.optString("k", "")));
            row.addView(rm, new android.widget.LinearLayout.LayoutParams(com.lannodor.app.NUi.dp(34), com.lannodor.app.NUi.dp(34)));
            rows.addView(row, new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(72)));
            rows.addView(line(c));
        }
        ScrollView sv = new ScrollView(c); sv.addView(rows);
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
        // Each row is 72dp plus a 1px divider, capped at 55% of the screen height. For example, 3
        // admins at density 2 give 3 × (144 + 1) = 435px, which is well under the 1100px cap on a
        // 2000px screen. An empty list gets a fixed 100dp.
        int listH = Math.min(maxH, n == 0 ? com.lannodor.app.NUi.dp(100) : n * (com.lannodor.app.NUi.dp(72) + 1));
        sheet.addView(sv, new android.widget.LinearLayout.LayoutParams(-1, listH));

        // Room tools row
        TextView tools = com.lannodor.app.NUi.tv(c, o.optString("tools", "Room tools (live page, server address)"), 14, 0xFF888888, false);
        tools.setGravity(Gravity.CENTER);
        tools.setOnClickListener(new ActionTapListener(this, "tools", ""));
        sheet.addView(tools, new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(56)));

        View spacer = new View(c);
        // Holds the bottom inset as of build time, so the tools row sits above the navigation bar.
        sheet.addView(spacer, new android.widget.LinearLayout.LayoutParams(-1, insBot));

        // Stored in card so hideNow() fades this sheet. setInsets() ignores it because kind is
        // "adm".
        card = sheet;
        addView(sheet, new LayoutParams(-1, -2, Gravity.BOTTOM));
        // Slides up from 420dp below into place, only when animate is true.
        if (animate) { sheet.setTranslationY(com.lannodor.app.NUi.dp(420)); sheet.animate().translationY(0).setDuration(260).setInterpolator(new DecelerateInterpolator(1.6f)).start(); }
    }

    /**
     * Mirrors buildAdm with a few changes: 48dp avatars, 70dp rows, an optional id subtitle, a
     * per-row Invite button, no tools row, and 10dp of extra bottom padding past the inset.
     */
    private void buildInv(JSONObject o, boolean animate) {
        Context c = getContext();
        android.widget.LinearLayout sheet = new android.widget.LinearLayout(c);
        sheet.setOrientation(android.widget.LinearLayout.VERTICAL);
        sheet.setClickable(true);
        { float r = com.lannodor.app.NUi.dp(22); GradientDrawable g = new GradientDrawable(); g.setColor(0xFFFFFFFF);
          g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0}); sheet.setBackground(g); }

        FrameLayout head = new FrameLayout(c);
        TextView t = com.lannodor.app.NUi.tv(c, o.optString("title", "Invite"), 19, 0xFF222222, false);
        t.setGravity(Gravity.CENTER); head.addView(t, new LayoutParams(-1, -1));
        TextView x = com.lannodor.app.NUi.tv(c, "✕", 20, 0xFF333333, false); x.setGravity(Gravity.CENTER);
        x.setOnClickListener(new ActionTapListener(this, "close", ""));
        head.addView(x, new LayoutParams(com.lannodor.app.NUi.dp(52), -1, Gravity.RIGHT));
        sheet.addView(head, new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(56)));
        sheet.addView(line(c));

        android.widget.LinearLayout rows = new android.widget.LinearLayout(c);
        rows.setOrientation(android.widget.LinearLayout.VERTICAL);
        JSONArray items = o.optJSONArray("items"); int n = items == null ? 0 : items.length();
        if (n == 0) {
            TextView e = com.lannodor.app.NUi.tv(c, "Nobody is waiting in the room right now.", 14, 0xFF999999, false);
            e.setGravity(Gravity.CENTER); e.setPadding(com.lannodor.app.NUi.dp(16), com.lannodor.app.NUi.dp(26), com.lannodor.app.NUi.dp(16), com.lannodor.app.NUi.dp(26));
            rows.addView(e, new android.widget.LinearLayout.LayoutParams(-1, -2));
        }
        for (int i = 0; i < n; i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            android.widget.LinearLayout row = new android.widget.LinearLayout(c);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(com.lannodor.app.NUi.dp(16), 0, com.lannodor.app.NUi.dp(14), 0);
            NAvatar av = new NAvatar(c, 48, -1f); av.set(NRoomSheets.strs(it.optJSONArray("u")), it.optString("e", "🙂"), 0, -1f);
            GradientDrawable rg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF6A7BE0, 0xFF3A3A9A});
            rg.setShape(GradientDrawable.OVAL); av.setBackground(rg);
            row.addView(av, new android.widget.LinearLayout.LayoutParams(com.lannodor.app.NUi.dp(48), com.lannodor.app.NUi.dp(48)));

            android.widget.LinearLayout mid = new android.widget.LinearLayout(c);
            mid.setOrientation(android.widget.LinearLayout.VERTICAL);
            TextView nm = com.lannodor.app.NUi.tv(c, it.optString("n", ""), 16, 0xFF222222, false);
            nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            mid.addView(nm);
            String idTxt = it.optString("id", "");
            // The id subtitle is added only when non-empty. The row height stays fixed at 70dp
            // either way.
            if (idTxt.length() > 0) {
                TextView sub = com.lannodor.app.NUi.tv(c, idTxt, 12, 0xFF999999, false);
                mid.addView(sub);
            }
            android.widget.LinearLayout.LayoutParams mlp = new android.widget.LinearLayout.LayoutParams(0, -2, 1f); mlp.leftMargin = com.lannodor.app.NUi.dp(12);
            row.addView(mid, mlp);

            // "s" equal to 1 marks someone already invited. Their button is grey and has no click
            // listener, so it cannot send again. Otherwise an orange button sends "inv" with the
            // item's "k".
            boolean sent = it.optInt("s", 0) == 1;
            TextView act = com.lannodor.app.NUi.tv(c, sent ? "Invited" : "Invite", 14, sent ? 0xFF999999 : 0xFFFFFFFF, true);
            act.setGravity(Gravity.CENTER);
            if (!sent) {
                GradientDrawable go = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFA63D, 0xFFF07A1A});
                go.setCornerRadius(com.lannodor.app.NUi.dp(16)); act.setBackground(go);
                act.setOnClickListener(new ActionTapListener(this, "inv", it.optString("k", "")));
            } else {
                act.setBackground(com.lannodor.app.NUi.rect(0xFFF0F0F4, 16));
            }
            act.setPadding(com.lannodor.app.NUi.dp(16), 0, com.lannodor.app.NUi.dp(16), 0);
            row.addView(act, new android.widget.LinearLayout.LayoutParams(-2, com.lannodor.app.NUi.dp(32)));

            rows.addView(row, new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(70)));
            rows.addView(line(c));
        }
        ScrollView sv = new ScrollView(c); sv.addView(rows);
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
        // The same height rule as the admin list, using 70dp rows: n × (70dp + 1px), capped at 55%
        // of the screen height.
        int listH = Math.min(maxH, n == 0 ? com.lannodor.app.NUi.dp(100) : n * (com.lannodor.app.NUi.dp(70) + 1));
        sheet.addView(sv, new android.widget.LinearLayout.LayoutParams(-1, listH));

        View spacer = new View(c);
        sheet.addView(spacer, new android.widget.LinearLayout.LayoutParams(-1, insBot + com.lannodor.app.NUi.dp(10)));

        card = sheet;
        addView(sheet, new LayoutParams(-1, -2, Gravity.BOTTOM));
        if (animate) { sheet.setTranslationY(com.lannodor.app.NUi.dp(420)); sheet.animate().translationY(0).setDuration(260).setInterpolator(new DecelerateInterpolator(1.6f)).start(); }
    }

    // ============ ENTER TEXT / ASK YES-NO (centered light card) ============
    private void buildCard(JSONObject o, boolean enterText) {
        // The local card shadows the field until this.card is assigned after the views are built.
        Context c = getContext();
        android.widget.LinearLayout card = new android.widget.LinearLayout(c);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setClickable(true);
        card.setPadding(com.lannodor.app.NUi.dp(20), com.lannodor.app.NUi.dp(22), com.lannodor.app.NUi.dp(20), com.lannodor.app.NUi.dp(18));
        card.setBackground(com.lannodor.app.NUi.rect(0xFFFFFFFF, 24));
        card.setElevation(com.lannodor.app.NUi.dp(16));

        TextView title = com.lannodor.app.NUi.tv(c, o.optString("title"), 18, 0xFF222222, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, new android.widget.LinearLayout.LayoutParams(-1, -2));

        if (enterText) {
            // Reuses the pin field for the text box, so TxtOk, focusPin and hideKb work on it. No
            // Watch is attached, and boxes is null, so drawPin does nothing here.
            pin = new android.widget.EditText(c);
            pin.setSingleLine(true);
            pin.setTextSize(16); pin.setTextColor(0xFF222222);
            pin.setHint(o.optString("hint", ""));
            // The length limit comes from "max", default 24, and is clamped to at least 1, so 0 or
            // a negative value allows one character.
            pin.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(Math.max(1, o.optInt("max", 24))) });
            pin.setText(o.optString("val", ""));
            // Puts the caret after any prefilled "val" text.
            pin.setSelection(pin.getText().length());
            GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(com.lannodor.app.NUi.dp(12)); bg.setColor(0xFFF8F8FB);
            bg.setStroke(com.lannodor.app.NUi.dp(2), 0xFF93B4F2); pin.setBackground(bg); pin.setPadding(com.lannodor.app.NUi.dp(14), 0, com.lannodor.app.NUi.dp(14), 0);
            android.widget.LinearLayout.LayoutParams ip = new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(50)); ip.topMargin = com.lannodor.app.NUi.dp(14);
            card.addView(pin, ip);
        }

        android.widget.LinearLayout row = new android.widget.LinearLayout(c);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        TextView no = btn(c, o.optString("no", "Cancel"), 0);
        // Cancel sends "txno" for text entry or "askno" for the yes/no card, always with an empty
        // payload.
        no.setOnClickListener(new ActionTapListener(this, enterText ? "txno" : "askno", ""));
        TextView yes = btn(c, o.optString(enterText ? "ok" : "yes", "OK"), 1);
        // For text entry the confirm label reads "ok" and TxtOk sends "txok" with the typed text.
        // For the yes/no card it reads "yes" and sends "askyes" with an empty payload.
        yes.setOnClickListener(enterText ? new TxtOk(this) : new ActionTapListener(this, "askyes", ""));
        android.widget.LinearLayout.LayoutParams lp1 = new android.widget.LinearLayout.LayoutParams(0, com.lannodor.app.NUi.dp(50), 1); lp1.rightMargin = com.lannodor.app.NUi.dp(5);
        row.addView(no, lp1);
        android.widget.LinearLayout.LayoutParams lp2 = new android.widget.LinearLayout.LayoutParams(0, com.lannodor.app.NUi.dp(50), 1); lp2.leftMargin = com.lannodor.app.NUi.dp(5);
        row.addView(yes, lp2);
        android.widget.LinearLayout.LayoutParams lp3 = new android.widget.LinearLayout.LayoutParams(-1, -2); lp3.topMargin = com.lannodor.app.NUi.dp(18);
        card.addView(row, lp3);

        this.card = card;
        // The width is the screen width less 48dp, at most 340dp. For example, at 1080px and
        // density 3: 1080 − 144 = 936, which is under 1020, so the card is 936px wide.
        int cw = Math.min(getResources().getDisplayMetrics().widthPixels - com.lannodor.app.NUi.dp(48), com.lannodor.app.NUi.dp(340));
        LayoutParams lp = new LayoutParams(cw, -2, Gravity.CENTER);
        // Inset margins keep the centered card in the area between the system bars. setInsets()
        // updates them while the card is shown.
        lp.topMargin = insTop; lp.bottomMargin = insBot;
        addView(card, lp);
        card.setAlpha(0f); card.setScaleX(0.9f); card.setScaleY(0.9f);
        card.animate().alpha(1f).scaleX(1).scaleY(1).setDuration(240).setInterpolator(new OvershootInterpolator(1.3f)).start();
        // After 220 ms, focusPin() focuses the text box and requests the soft keyboard.
        if (enterText) postDelayed(new ShowKeyboardTask(this), 220);
    }

    private View line(Context c) { View v = new View(c); v.setBackgroundColor(0xFFEDEDED);
        v.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 1)); return v; }

    // ---- Build the keypad card ----
    private void buildLock(JSONObject o) {
        // Builds the keypad card: a lock badge, title, message, four digit boxes driven by a
        // hidden EditText, an error line, Cancel/OK buttons and an optional Unlock button.
        Context c = getContext();
        android.widget.LinearLayout card = new android.widget.LinearLayout(c);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setClickable(true);                       // swallow taps on the card itself
        card.setPadding(com.lannodor.app.NUi.dp(20), com.lannodor.app.NUi.dp(26), com.lannodor.app.NUi.dp(20), com.lannodor.app.NUi.dp(18));
        card.setBackground(com.lannodor.app.NUi.rect(0xFFFFFFFF, 24));
        card.setElevation(com.lannodor.app.NUi.dp(16));

        // Gradient lock badge
        TextView lockIcon = com.lannodor.app.NUi.tv(c, "🔒", 30, 0xFF000000, false);
        lockIcon.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFB347, 0xFFF07A1A});
        badge.setShape(GradientDrawable.OVAL); lockIcon.setBackground(badge); lockIcon.setElevation(com.lannodor.app.NUi.dp(6));
        card.addView(lockIcon, new android.widget.LinearLayout.LayoutParams(com.lannodor.app.NUi.dp(64), com.lannodor.app.NUi.dp(64)));

        TextView title = com.lannodor.app.NUi.tv(c, o.optString("title"), 20, 0xFF222222, true);
        title.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams tp = new android.widget.LinearLayout.LayoutParams(-1, -2); tp.topMargin = com.lannodor.app.NUi.dp(10);
        card.addView(title, tp);

        TextView msg = com.lannodor.app.NUi.tv(c, o.optString("msg"), 13.5f, 0xFF888888, false);
        msg.setGravity(Gravity.CENTER); msg.setLineSpacing(com.lannodor.app.NUi.dp(2), 1);
        android.widget.LinearLayout.LayoutParams mp = new android.widget.LinearLayout.LayoutParams(-1, -2); mp.topMargin = com.lannodor.app.NUi.dp(4); mp.bottomMargin = com.lannodor.app.NUi.dp(14);
        card.addView(msg, mp);

        // Hidden EditText receives digits (number keypad), drives the boxes.
        pin = new android.widget.EditText(c);
        // Number-password input opens a digit keypad.
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The four-character limit matches the four boxes, so drawPin never sees more characters
        // than there are boxes.
        pin.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(4) });
        // The EditText is kept almost fully transparent, with clear text and no cursor, yet it
        // still takes focus and receives keystrokes. Only the boxes show the digits.
        pin.setBackground(null); pin.setTextColor(0x00000000); pin.setCursorVisible(false); pin.setAlpha(0.01f);
        // Redraws the boxes after every edit, including the programmatic clear in updateLock().
        pin.addTextChangedListener(new Watch(this));
        FrameLayout pinArea = new FrameLayout(c);
        pinArea.addView(pin, new LayoutParams(-1, com.lannodor.app.NUi.dp(60)));
        pinRow = new android.widget.LinearLayout(c); pinRow.setOrientation(android.widget.LinearLayout.HORIZONTAL); pinRow.setGravity(Gravity.CENTER);
        boxes = new TextView[4];
        for (int i = 0; i < 4; i++) { TextView b = com.lannodor.app.NUi.tv(c, "", 28, 0xFF2357BC, true); b.setGravity(Gravity.CENTER); boxes[i] = b;
            android.widget.LinearLayout.LayoutParams bp = new android.widget.LinearLayout.LayoutParams(com.lannodor.app.NUi.dp(54), com.lannodor.app.NUi.dp(60)); bp.leftMargin = com.lannodor.app.NUi.dp(5); bp.rightMargin = com.lannodor.app.NUi.dp(5); pinRow.addView(b, bp); }
        // pinRow is added after pin in the same frame, so it draws on top and gets the taps.
        // Tapping it calls focusPin() to refocus the hidden field and reopen the keyboard.
        pinRow.setOnClickListener(new Focus(this));
        pinArea.addView(pinRow, new LayoutParams(-1, com.lannodor.app.NUi.dp(60)));
        card.addView(pinArea, new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(60)));

        err = com.lannodor.app.NUi.tv(c, "", 13, 0xFFDD3333, false); err.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams ep = new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(26)); ep.topMargin = com.lannodor.app.NUi.dp(4);
        card.addView(err, ep);

        // Buttons
        android.widget.LinearLayout row = new android.widget.LinearLayout(c); row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        TextView no = btn(c, o.optString("no", "Cancel"), 0);
        no.setOnClickListener(new ActionTapListener(this, "lkno", ""));
        TextView ok = btn(c, o.optString("ok", "OK"), 1);
        // OK sends "lkok" with the digits typed so far, which may be fewer than four.
        ok.setOnClickListener(new LockOkListener(this));
        android.widget.LinearLayout.LayoutParams lp1 = new android.widget.LinearLayout.LayoutParams(0, com.lannodor.app.NUi.dp(50), 1); lp1.rightMargin = com.lannodor.app.NUi.dp(5);
        row.addView(no, lp1);
        android.widget.LinearLayout.LayoutParams lp2 = new android.widget.LinearLayout.LayoutParams(0, com.lannodor.app.NUi.dp(50), 1); lp2.leftMargin = com.lannodor.app.NUi.dp(5);
        row.addView(ok, lp2);
        card.addView(row, new android.widget.LinearLayout.LayoutParams(-1, -2));
        // The Unlock button exists only when "un" is 1, and it sends "lkun".
        if (o.optInt("un", 0) == 1) {
            TextView un = btn(c, "🔓 Unlock", 2);
            un.setOnClickListener(new ActionTapListener(this, "lkun", ""));
            android.widget.LinearLayout.LayoutParams up = new android.widget.LinearLayout.LayoutParams(-1, com.lannodor.app.NUi.dp(50)); up.topMargin = com.lannodor.app.NUi.dp(12);
            card.addView(un, up);
        }

        this.card = card;
        int cw = Math.min(getResources().getDisplayMetrics().widthPixels - com.lannodor.app.NUi.dp(48), com.lannodor.app.NUi.dp(340));
        LayoutParams lp = new LayoutParams(cw, -2, Gravity.CENTER);
        lp.topMargin = insTop; lp.bottomMargin = insBot;
        addView(card, lp);
        // Starts slightly smaller, lower and transparent, then springs into place with overshoot
        // over 260 ms.
        card.setAlpha(0f); card.setScaleX(0.9f); card.setScaleY(0.9f); card.setTranslationY(com.lannodor.app.NUi.dp(14));
        card.animate().alpha(1f).scaleX(1).scaleY(1).translationY(0).setDuration(260).setInterpolator(new OvershootInterpolator(1.3f)).start();

        // The counters are seeded from the first state, so a later updateLock() carrying the same
        // values neither shakes nor clears.
        shakeN = o.optInt("sh", 0); clrN = o.optInt("clr", 0);
        err.setText(o.optString("err", "")); drawPin();
        postDelayed(new ShowKeyboardTask(this), 220);
    }

    /**
     * kindStyle 0 gives a light grey button with dark text, 1 an orange gradient, and any other
     * value the red gradient meant for Unlock.
     */
    private TextView btn(Context c, String text, int kindStyle) {
        // 0=cancel(light) 1=ok(gradient) 2=unlock(gradient red)
        TextView b = com.lannodor.app.NUi.tv(c, text, 16, kindStyle == 0 ? 0xFF555555 : 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        if (kindStyle == 0) { b.setBackground(com.lannodor.app.NUi.rect(0xFFF0F0F4, 25)); }
        else {
            int a = (kindStyle == 1) ? 0xFFFFA63D : 0xFFFF6B6B, m = (kindStyle == 1) ? 0xFFF07A1A : 0xFFE03131;
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a, m}); g.setCornerRadius(com.lannodor.app.NUi.dp(25)); b.setBackground(g); b.setElevation(com.lannodor.app.NUi.dp(3));
        }
        return b;
    }

    /**
     * The error line is always overwritten, so an absent "err" clears it. Setting empty text on
     * pin fires Watch, which redraws the now-empty boxes.
     */
    private void updateLock(JSONObject o) {
        if (err != null) err.setText(o.optString("err", ""));
        int cn = o.optInt("clr", 0);
        if (cn != clrN) { clrN = cn; if (pin != null) pin.setText(""); }
        int sn = o.optInt("sh", 0);
        // Shakes once per change of "sh", whether the counter goes up or down.
        if (sn != shakeN) { shakeN = sn; shake(); }
    }

    /**
     * Keyframes run 0, −8, +8, −6, +6, 0 dp over 350 ms, ending back at the resting position.
     */
    private void shake() {
        if (pinRow == null) return;
        ObjectAnimator a = ObjectAnimator.ofFloat(pinRow, "translationX", 0, -com.lannodor.app.NUi.dp(8), com.lannodor.app.NUi.dp(8), -com.lannodor.app.NUi.dp(6), com.lannodor.app.NUi.dp(6), 0);
        a.setDuration(350); a.start();
    }

    /**
     * Box i shows the i-th typed character. The highlighted box is min(length, 3) and only while
     * pin is focused. For example, "12" highlights box 2, while "1234" keeps box 3 highlighted.
     * Filled boxes get a warm fill and a light-blue stroke, and empty ones stay grey. A fresh
     * drawable is made per box on every call.
     */
    void drawPin() {
        if (pin == null || boxes == null) return;
        String s = pin.getText().toString();
        boolean focused = pin.hasFocus();
        for (int i = 0; i < 4; i++) {
            boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
            boolean cur = focused && (i == Math.min(s.length(), 3));
            GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(com.lannodor.app.NUi.dp(14));
            bg.setColor(i < s.length() ? 0xFFFFF5EA : 0xFFF8F8FB);
            bg.setStroke(com.lannodor.app.NUi.dp(2), cur ? 0xFF2357BC : i < s.length() ? 0xFF93B4F2 : 0xFFE8E8EE);
            boxes[i].setBackground(bg);
        }
    }

    /**
     * Passes flag 1 (SHOW_IMPLICIT) to showSoftInput, then redraws the boxes so the focus
     * highlight appears. Failures from the input manager are ignored.
     */
    void focusPin() { if (pin == null) return; pin.requestFocus();
        try { InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if (m != null) m.showSoftInput(pin, 1); } catch (Exception e) { }
        drawPin(); }
    /**
     * Uses pin's window token. Does nothing for the list sheets, where pin stays null.
     */
    void hideKb() { try { if (pin != null) { InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if (m != null) m.hideSoftInputFromWindow(pin.getWindowToken(), 0); } } catch (Exception e) { } }

    /**
     * Sends whatever the text box holds at tap time, or "" if the views were already torn down.
     */
    static class TxtOk implements android.view.View.OnClickListener { final NRoomDlg owner; TxtOk(NRoomDlg owner) { this.owner = owner; } @Override public void onClick(android.view.View v) { owner.send("txok", owner.pin == null ? "" : owner.pin.getText().toString()); } }
    static class LockOkListener implements android.view.View.OnClickListener { final NRoomDlg owner; LockOkListener(NRoomDlg owner) { this.owner = owner; } @Override public void onClick(android.view.View v) { owner.send("lkok", owner.pin == null ? "" : owner.pin.getText().toString()); } }
    /**
     * Runs when the fade-out ends and tears down only if kind is still empty. A card shown by
     * apply() during the fade is left alone.
     */
    static class Gone implements Runnable { final NRoomDlg owner; Gone(NRoomDlg owner) { this.owner = owner; } @Override public void run() { if (owner.kind.length() == 0) { owner.removeCards(); owner.setVisibility(GONE); } } }
    static class Watch implements TextWatcher {
        final NRoomDlg owner; Watch(NRoomDlg owner) { this.owner = owner; }
        public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
        public void onTextChanged(CharSequence s, int a, int b, int c) { }
        /**
         * Only the after-change callback is used, so the boxes reflect the final text of each
         * edit.
         */
        public void afterTextChanged(Editable e) { owner.drawPin(); }
    }
    /**
     * Binds one fixed action and payload at build time, so every tap on that view sends the same
     * pair through send().
     */
    static class ActionTapListener implements android.view.View.OnClickListener {
        final NRoomDlg owner; final String action, value;
        ActionTapListener(NRoomDlg owner, String action, String value) { this.owner = owner; this.action = action; this.value = value; }
        @Override public void onClick(android.view.View v) { owner.send(action, value); }
    }
    /**
     * Posted after a card is built, so focusing and showing the keyboard happen once the card is
     * attached.
     */
    static class ShowKeyboardTask implements Runnable { final NRoomDlg owner; ShowKeyboardTask(NRoomDlg owner) { this.owner = owner; } @Override public void run() { owner.focusPin(); } }
    static class Focus implements android.view.View.OnClickListener { final NRoomDlg owner; Focus(NRoomDlg owner) { this.owner = owner; } @Override public void onClick(android.view.View v) { owner.focusPin(); } }
}
