/*
 * Builds and drives a full-screen one-to-one chat view: a header, a scrolling message list and an
 * input panel stacked in one vertical column. open() resets per-thread state and paints the header
 * from the shell snapshot through seed(). bind() then repaints the header and bubbles whenever the
 * snapshot's "chat" object for the current id changes its signature. Every tap is routed through
 * ActionTap into click(), which dispatches on the op constants. Outgoing text goes to DmStore or
 * SysChat depending on which one claims the thread id.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native one-to-one Messages thread.
 *
 * Layout:
 *  • Header: « back · avatar + name + Official / status · Follow pill
 *  • Quick replies (only with a matched stranger while the thread is empty)
 *  • Bubbles — theirs white left, mine yellow right
 *  • Input bar: 😊 · photo · rounded field · send
 */
public class NChat extends FrameLayout {

    /**
     * Op codes carried by ActionTap into click(); each tappable view is built with one of them
     * plus an optional string argument.
     */
    static final int BACK = 0, SEND = 1, EMO = 2, PICK = 3, QUICK = 4, FOLLOW = 5, HIDEEMO = 6,
            PROF = 7, PHOTO = 8;

    /**
     * Twenty-four entries that the constructor lays out eight per row, giving three rows of 44dp
     * in the emoji panel.
     */
    static final String[] EMOJI = {"😀","😂","🥰","😍","😘","😎","🤩","😭","😅","🙏",
            "👍","👏","🔥","❤️","💔","🎉","🎁","🌹","😇","🤗","😜","🙈","💯","✨"};
    /**
     * Chip texts for the quick-reply strip; a chip's own text is what QUICK sends, so editing an
     * entry changes the message that is sent.
     */
    static final String[] QR = {
            "हाय", "हेलो",
            "हे! मैं आपके साथ दोस्ती करना चाहता/चाहती हूँ।"
    };

    /**
     * Shell that supplies the snapshot read by seed(), the profile opener, page-closed notices and
     * the activity used for toasts.
     */
    private final NativeShell sh;
    /**
     * Current thread id; bind() ignores any chat object whose id differs, and hideNow() clears it
     * to "".
     */
    private String id = "";
    /**
     * Signature of the last rendered chat object, built in bind(); open() resets it so the first
     * bind for a new thread always renders.
     */
    private String sig = "";
    /**
     * Message count at the last renderList(), used to decide when to scroll to the bottom.
     */
    private int shown = 0;

    private final FrameLayout head;
    private final ScrollView scroll; private final LinearLayout list, inputBox;
    private final HorizontalScrollView quickScroll; private final LinearLayout quick;
    private final LinearLayout bar, emoPanel;
    private final EditText et; private final TextView roBar; private final FrameLayout sendBtn;
    private final NIcon sendIcon;

    /**
     * Builds the whole view tree once; later renders only rebuild the header children and the
     * message list, never these containers.
     */
    public NChat(Context c, NativeShell sh) {
        super(c);
        NUi.shrink(this, 0.88f);
        this.sh = sh;
        setBackgroundColor(0xFFF4F6FA);
        // A clickable root consumes touches, so taps on empty areas of the chat do not fall
        // through to views beneath it.
        setClickable(true);

        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(-1, -1));

        /* Header (white) */
        head = new FrameLayout(c);
        head.setBackgroundColor(0xFFFFFFFF);
        col.addView(head, new LinearLayout.LayoutParams(-1, NUi.dp(56)));

        /* Messages */
        scroll = new ScrollView(c); scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(c); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(NUi.dp(12), NUi.dp(10), NUi.dp(12), NUi.dp(14));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the message list take whatever height the 56dp header
        // and the wrap-content input panel leave.
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        /* Input panel (white) */
        inputBox = new LinearLayout(c); inputBox.setOrientation(LinearLayout.VERTICAL);
        inputBox.setBackgroundColor(0xFFFFFFFF);
        inputBox.setPadding(NUi.dp(10), NUi.dp(8), NUi.dp(10), NUi.dp(8));
        // Input panel children in order: quick-reply strip, input row, read-only notice, emoji
        // grid; renderHead() toggles which of these show.
        col.addView(inputBox, new LinearLayout.LayoutParams(-1, -2));

        // Quick replies
        quickScroll = new HorizontalScrollView(c);
        quickScroll.setHorizontalScrollBarEnabled(false);
        quick = new LinearLayout(c); quick.setOrientation(LinearLayout.HORIZONTAL);
        quickScroll.addView(quick, new FrameLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-1, -2);
        qlp.bottomMargin = NUi.dp(8);
        inputBox.addView(quickScroll, qlp);
        // One chip per QR entry, each with an ActionTap capturing its own text as the argument.
        for (int i = 0; i < QR.length; i++) {
            final String txt = QR[i];
            TextView chip = NUi.tv(c, QR[i], 14, 0xFF16233B, false);
            chip.setBackground(NUi.rect(0xFFF1EEE8, 16));
            chip.setPadding(NUi.dp(12), NUi.dp(7), NUi.dp(12), NUi.dp(7));
            chip.setOnClickListener(new ActionTap(this, QUICK, txt));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
            cl.rightMargin = NUi.dp(8); quick.addView(chip, cl);
        }

        /* Input row: 😊 · photo · [rounded field + send] */
        bar = new LinearLayout(c); bar.setOrientation(LinearLayout.HORIZONTAL);
        // Bottom gravity keeps the icons and send button aligned with the field's last line as it
        // grows up to four lines.
        bar.setGravity(Gravity.BOTTOM);

        TextView face = NUi.tv(c, "😊", 24, 0xFF6B7890, false);
        face.setGravity(Gravity.CENTER);
        face.setOnClickListener(new ActionTap(this, EMO, null));
        bar.addView(face, new LinearLayout.LayoutParams(NUi.dp(38), NUi.dp(40)));

        FrameLayout imgBtn = new FrameLayout(c);
        imgBtn.addView(new RcImg.Icon(c, 0xFF5A6577),
                new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        imgBtn.setOnClickListener(new ActionTap(this, PHOTO, null));
        bar.addView(imgBtn, new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(40)));

        et = new EditText(c);
        et.setHint("Type a message");
        et.setTextSize(16); et.setTextColor(0xFF16233B); et.setHintTextColor(0xFFB5ACA0);
        et.setBackground(NUi.rect(0xFFF1EEE8, 20));
        et.setPadding(NUi.dp(15), NUi.dp(9), NUi.dp(15), NUi.dp(9));
        et.setIncludeFontPadding(false); et.setMaxLines(4); et.setMinHeight(NUi.dp(40));
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Every text change recolors the send button through updateSend().
        et.addTextChangedListener(new InputWatcher(this));
        // Tapping the field closes the emoji grid so the keyboard and grid are not both shown.
        et.setOnClickListener(new ActionTap(this, HIDEEMO, null));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, -2, 1);
        ep.leftMargin = NUi.dp(4); ep.rightMargin = NUi.dp(8);
        bar.addView(et, ep);

        sendBtn = new FrameLayout(c);
        sendBtn.setBackground(NUi.oval(0xFFE5E0D6));
        sendIcon = new NIcon(c, "send", 0xFFFFFFFF, 22);
        sendBtn.addView(sendIcon,
                new FrameLayout.LayoutParams(NUi.dp(22), NUi.dp(22), Gravity.CENTER));
        // Send reads, trims and clears the field in click(); the button itself holds no text.
        sendBtn.setOnClickListener(new ActionTap(this, SEND, null));
        bar.addView(sendBtn, new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(40)));

        inputBox.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        // Official / read-only notice shown instead of the composer.
        roBar = NUi.center(c, "You can't reply to this account.", 14, 0xFF6B7890);
        roBar.setPadding(0, NUi.dp(6), 0, NUi.dp(6));
        // Read-only notice starts visible and is switched against the input row by renderHead() on
        // every header paint.
        inputBox.addView(roBar);

        /* Emoji grid (hidden until 😊) */
        emoPanel = new LinearLayout(c); emoPanel.setOrientation(LinearLayout.VERTICAL);
        emoPanel.setVisibility(GONE);
        // Starts null but is always assigned before use, because i = 0 satisfies i % 8 == 0 and a
        // new row is created at 0, 8 and 16.
        LinearLayout erow = null;
        for (int i = 0; i < EMOJI.length; i++) {
            if (i % 8 == 0) {
                erow = new LinearLayout(c); erow.setOrientation(LinearLayout.HORIZONTAL);
                emoPanel.addView(erow, new LinearLayout.LayoutParams(-1, NUi.dp(44)));
            }
            TextView ev = NUi.tv(c, EMOJI[i], 24, 0xFF16233B, false);
            ev.setGravity(Gravity.CENTER);
            ev.setOnClickListener(new ActionTap(this, PICK, EMOJI[i]));
            // Zero width with weight 1 splits each row into eight equal cells.
            erow.addView(ev, new LinearLayout.LayoutParams(0, -1, 1));
        }
        LinearLayout.LayoutParams epl = new LinearLayout.LayoutParams(-1, -2);
        epl.topMargin = NUi.dp(6);
        // Added last, so the emoji grid opens below the input row inside the same panel.
        inputBox.addView(emoPanel, epl);
    }

    /* ---------------------------------- API ---------------------------------- */

    void open(String threadId) {
        // Sampled before setVisibility so the slide-in runs only when the chat was hidden, not
        // when switching threads while it is already open.
        boolean wasHidden = getVisibility() != VISIBLE;
        // Resetting sig and shown forces the next bind() to repaint and scroll to the bottom even
        // if the new thread's data matches the old signature.
        id = threadId; sig = ""; shown = 0; cur = null; et.setText("");
        emoPanel.setVisibility(GONE);
        list.removeAllViews();
        // Header is painted from the snapshot right away; the message list stays empty until
        // bind() receives a matching chat object.
        seed(sh.snap);
        setVisibility(VISIBLE);
        if (wasHidden) NUi.slideIn(this);
        // Paired with DmStore.open("") in hideNow(), which tells DmStore which thread is open or
        // that none is.
        DmStore.open(threadId);
    }

    private JSONObject cur = null;

    /** Paints the header right away from the shell snapshot. */
    private void seed(JSONObject s) {
        try {
            JSONObject msg = s.optJSONObject("msg");
            if (msg == null) return;
            // Index 0 holds "sys" entries and index 1 holds "ms" entries, so t == 0 marks an
            // official thread and t == 1 a matched one in the header data.
            JSONArray[] all = new JSONArray[] { msg.optJSONArray("sys"), msg.optJSONArray("ms") };
            for (int t = 0; t < all.length; t++) {
                JSONArray arr = all[t];
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject x = arr.optJSONObject(i);
                    if (x != null && id.equals(x.optString("id"))) {
                        JSONObject d = new JSONObject();
                        d.put("id", id); d.put("n", x.optString("n"));
                        d.put("sys", t == 0); d.put("match", t == 1);
                        d.put("u", x.optJSONArray("u")); d.put("e", x.optString("e"));
                        // Empty message list because only the header is painted here; bubbles come
                        // from renderList() via bind().
                        d.put("msgs", new JSONArray());
                        // The first entry whose id matches wins, so a "sys" entry takes precedence
                        // over an "ms" entry with the same id.
                        renderHead(d); return;
                    }
                }
            }
        } catch (Exception e) { /* keep current header */ }
    }

    void hideNow() {
        // Already hidden means nothing to do, so repeated calls do not re-run the exit animation
        // or reset DmStore.
        if (getVisibility() != VISIBLE) return;
        NUi.ghostOut(this);
        hideKeyboard();
        // Clearing id makes later bind() calls skip the chat object until open() sets a new id.
        setVisibility(GONE); id = ""; DmStore.open("");
    }
    /**
     * Notifies the shell only on an explicit close, not on hideNow() alone.
     */
    void close() { hideNow(); sh.pageClosed("chat"); }
    boolean onBack() {
        // Back first closes the emoji grid and only closes the page on a second press; it always
        // reports the event as handled.
        if (emoPanel.getVisibility() == VISIBLE) { emoPanel.setVisibility(GONE); return true; }
        close(); return true;
    }

    private void hideKeyboard() {
        try {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding uses this view's window token, so it works whichever child holds focus.
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception e) { /* ignore */ }
    }

    void click(int op, String arg) {
        // Dispatches on op; each branch returns, and an unknown op falls through doing nothing.
        if (op == BACK) { onBack(); return; }
        if (op == HIDEEMO) { emoPanel.setVisibility(GONE); return; }
        if (op == EMO) {
            boolean open = emoPanel.getVisibility() != VISIBLE;
            // Keyboard is hidden only when opening the grid, so the two don't stack; closing
            // leaves the keyboard as it was.
            if (open) hideKeyboard();
            emoPanel.setVisibility(open ? VISIBLE : GONE);
            // Posted so the scroll runs after the panel's height change has been laid out, keeping
            // the last bubble in view.
            scroll.post(new Down(scroll));
            return;
        }
        if (op == PICK) {
            // getSelectionStart() returns -1 with no cursor, so the clamp inserts at the start
            // instead of throwing.
            int at = Math.max(0, et.getSelectionStart());
            et.getText().insert(at, arg);
            return;
        }
        if (op == SEND) {
            String t = et.getText().toString().trim();
            // Whitespace-only input sends nothing and is left in the field.
            if (t.length() == 0) return;
            send(t); et.setText("");
            return;
        }
        // Quick replies send the chip text directly and leave the field untouched.
        if (op == QUICK) { send(arg); return; }
        if (op == PROF) {
            // Tap the other user's name/photo → their profile. DM threads key
            // the user as "m:<uid>".
            String t = id == null ? "" : id;
            // Worked case: id "m:42" yields uid "42"; ids without the "m:" prefix yield "" and
            // open nothing.
            String uid = t.startsWith("m:") ? t.substring(2) : "";
            if (uid.length() > 0) sh.openUserProf(uid);
            return;
        }
        if (op == PHOTO) {
            // Photos only in DM threads.
            if (DmStore.mine(id)) { emoPanel.setVisibility(GONE); hideKeyboard(); RcImg.pickDm(); }
            return;
        }
        if (op == FOLLOW) {
            // Only DM threads have a user to follow.
            if (DmStore.mine(id)) DmStore.follow();
            return;
        }
    }

    /**
     * Copies a bubble's text to the system clipboard and confirms with a toast.
     */
    void copyText(String t) {
        try {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            // A null clipboard service skips the copy, but the toast still shows whenever the
            // shell and activity are present.
            if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("chat", t));
            if (sh != null && sh.act != null) sh.act.natToast("Copied");
        } catch (Throwable ignore) { /* never crash the chat over a copy */ }
    }

    private void send(String text) {
        // DmStore is asked first; if neither store claims the id, the text is dropped.
        if (DmStore.mine(id)) DmStore.sendTo(id, text);
        else if (SysChat.mine(id)) SysChat.send(text);
    }

    /** Tints the send button while the field has text. */
    void updateSend() {
        // Trimmed, so spaces alone keep the button in its idle color.
        boolean active = et.getText().toString().trim().length() > 0;
        sendBtn.setBackground(NUi.oval(active ? 0xFF2357BC : 0xFFE5E0D6));
    }

    /* ---------------------------------- render ---------------------------------- */

    void bind(JSONObject s) {
        // Only the "chat" object for the open thread is rendered; snapshots for other threads
        // return early.
        JSONObject c = s.optJSONObject("chat");
        if (c == null || !id.equals(c.optString("id"))) return;
        JSONArray msgs = c.optJSONArray("msgs");
        int n = msgs == null ? 0 : msgs.length();
        // Last message identity is its text joined with its time; an empty thread contributes "".
        String last = n == 0 ? "" : msgs.optJSONObject(n - 1).optString("text")
                + msgs.optJSONObject(n - 1).optString("t");
        // Example key "Ana|false|3|hello10:02|42"; presence flags are not part of it, so a change
        // only in online or inRoom does not redraw the header.
        String k = c.optString("n") + "|" + c.optBoolean("followed") + "|"
                + n + "|" + last + "|" + c.optString("uid");
        // Same signature means nothing visible changed, so both the header rebuild and the list
        // rebuild are skipped.
        if (k.equals(sig)) return;
        sig = k; cur = c;
        // Header first, since renderHead() decides input-panel visibility before the list sets the
        // quick-reply strip.
        renderHead(c); renderList(c);
    }

    private void renderHead(JSONObject c) {
        Context cx = getContext();
        // Header children are rebuilt from scratch on every render, so no view from a previous
        // thread survives.
        head.removeAllViews();
        boolean sys = c.optBoolean("sys");
        boolean match = c.optBoolean("match");

        NIcon back = new NIcon(cx, "chev", 0xFF16233B, 26);
        // A chevron turned 180 degrees serves as the back arrow.
        back.setRotation(180); // « back
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        bl.leftMargin = NUi.dp(8);
        head.addView(back, bl);

        LinearLayout info = new LinearLayout(cx); info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        // 40dp left padding leaves room for the 26dp arrow at an 8dp margin.
        info.setPadding(NUi.dp(40), 0, NUi.dp(10), 0);

        // Official threads get a gradient circle with a bell instead of a photo and are not
        // tappable for a profile.
        if (sys) {
            FrameLayout av = new FrameLayout(cx);
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] { 0xFFFFB020, 0xFFF58A00 });
            g.setShape(GradientDrawable.OVAL);
            av.setBackground(g);
            NIcon bell = new NIcon(cx, "bell", 0xFFFFFFFF, 20);
            av.addView(bell, new FrameLayout.LayoutParams(NUi.dp(20), NUi.dp(20), Gravity.CENTER));
            info.addView(av, new LinearLayout.LayoutParams(NUi.dp(38), NUi.dp(38)));
        } else {
            NAvatar av = new NAvatar(cx, 38, -1);
            av.set(urls(c.optJSONArray("u")), c.optString("e"), 7, -1f);
            // Presence flags default to false when absent, giving a plain avatar.
            View wrapped = NUi.statusAvatar(cx, av, 38,
                    c.optBoolean("inRoom", false), c.optBoolean("online", false));
            // Tapping the avatar opens the other user's profile.
            wrapped.setOnClickListener(new ActionTap(this, PROF, null));
            info.addView(wrapped);
        }

        LinearLayout meta = new LinearLayout(cx); meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(NUi.dp(10), 0, NUi.dp(8), 0);
        TextView nm = NUi.tv(cx, c.optString("n"), 16.5f, 0xFF16233B, true);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(nm);
        // Official account shows a label; DM threads show presence.
        if (sys) {
            TextView sub = NUi.tv(cx, "Official", 12, 0xFF6B7890, false);
            sub.setPadding(0, NUi.dp(1), 0, 0);
            meta.addView(sub);
        } else {
            boolean inRoom = c.optBoolean("inRoom", false);
            boolean online = c.optBoolean("online", false);
            String presence;
            // In Room outranks Online; otherwise the "seen" text is used, and an empty one adds no
            // status line.
            if (inRoom) presence = "● In Room";
            else if (online) presence = "● Online";
            else presence = c.optString("seen", "");
            if (presence.length() > 0) {
                boolean live = inRoom || online;
                int inRoomColor = 0xFF0EA5E9, onlineColor = 0xFF16A34A;
                // Colour follows the same precedence, and the final flag, set true for the name
                // line, is true only for a live state.
                TextView st = NUi.tv(cx, presence, 11.5f,
                        inRoom ? inRoomColor : (online ? onlineColor : 0xFF6B7890),
                        live);
                st.setPadding(0, NUi.dp(1), 0, 0);
                meta.addView(st);
            }
        }
        // Name/status is tappable → other user's profile (not shown for System).
        if (!sys) meta.setOnClickListener(new ActionTap(this, PROF, null));
        info.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));

        // Follow pill appears only in matched threads; its label and colours follow "followed".
        if (match) {
            boolean f = c.optBoolean("followed");
            TextView fb = NUi.tv(cx, f ? "Following" : "Follow", 14,
                    f ? 0xFF6B7890 : 0xFF16233B, true);
            fb.setBackground(NUi.rect(f ? 0xFFE6ECF8 : 0xFF2357BC, 15));
            fb.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
            fb.setOnClickListener(new ActionTap(this, FOLLOW, null));
            info.addView(fb);
        }
        head.addView(info, new FrameLayout.LayoutParams(-1, -1));
        // invisible back hit target over the « arrow
        View hit = new View(cx);
        hit.setOnClickListener(new ActionTap(this, BACK, null));
        // Added after the info row so this 46dp strip sits on top and takes taps over the arrow
        // before the avatar does.
        head.addView(hit, new FrameLayout.LayoutParams(NUi.dp(46), -1, Gravity.LEFT));

        inputBox.setVisibility(VISIBLE);
        // Official threads swap the input row for the read-only notice and force the emoji grid
        // shut.
        bar.setVisibility(sys ? GONE : VISIBLE);
        roBar.setVisibility(sys ? VISIBLE : GONE);
        if (sys) emoPanel.setVisibility(GONE);
    }

    private static String[] urls(JSONArray a) {
        // A null array yields an empty one rather than null.
        int n = a == null ? 0 : a.length();
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = a.optString(i);
        return r;
    }

    private void renderList(JSONObject c) {
        Context cx = getContext();
        list.removeAllViews();
        boolean sys = c.optBoolean("sys");
        boolean match = c.optBoolean("match");
        JSONArray msgs = c.optJSONArray("msgs");
        int n = msgs == null ? 0 : msgs.length();
        // On a 1080 px wide screen where dp(28) is 84 px, this gives 853 − 84 = 769 px as the
        // widest bubble text.
        int bubbleMax = (int) (getResources().getDisplayMetrics().widthPixels * 0.79f) - NUi.dp(28);

        // New matched stranger — profile card + welcome line, like a fresh DM.
        if (match) {
            // Matched threads always start with a tappable profile card and welcome line above any
            // messages.
            LinearLayout card = new LinearLayout(cx);
            card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackground(NUi.rect(0xFFFFFFFF, 16));
            card.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(14));
            card.setOnClickListener(new ActionTap(this, PROF, null));
            NAvatar ca = new NAvatar(cx, 54, -1);
            ca.set(urls(c.optJSONArray("u")), c.optString("e"), 7, -1f);
            card.addView(ca);
            LinearLayout cm = new LinearLayout(cx); cm.setOrientation(LinearLayout.VERTICAL);
            cm.setPadding(NUi.dp(12), 0, 0, 0);
            cm.addView(NUi.tv(cx, c.optString("n"), 17, 0xFF16233B, true));
            String uid = c.optString("uid");
            if (uid.length() > 0) {
                TextView idv = NUi.tv(cx, "ID " + uid, 13, 0xFF6B7890, false);
                idv.setPadding(0, NUi.dp(3), 0, 0);
                cm.addView(idv);
            }
            card.addView(cm);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
            cl.topMargin = NUi.dp(4); cl.bottomMargin = NUi.dp(6);
            list.addView(card, cl);

            TextView hi = NUi.center(cx,
                    "You can meet more friends and chat with them on Voice Room, I hope you can find interesting souls!",
                    13, 0xFF6B7890);
            hi.setPadding(NUi.dp(16), NUi.dp(6), NUi.dp(16), NUi.dp(10));
            list.addView(hi);
        }

        // Tracks the previous separator so consecutive messages with the same "d" share one;
        // messages with an empty "d" leave it unchanged.
        String lastDay = "";
        for (int i = 0; i < n; i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            // date separator
            String d = m.optString("d");
            if (d.length() > 0 && !d.equals(lastDay)) {
                TextView dv = NUi.tv(cx, d, 12, 0xFF6B7890, false);
                dv.setBackground(NUi.rect(0xFFE9E5DC, 10));
                dv.setPadding(NUi.dp(11), NUi.dp(3), NUi.dp(11), NUi.dp(3));
                LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-2, -2);
                dl.gravity = Gravity.CENTER_HORIZONTAL; dl.topMargin = NUi.dp(6); dl.bottomMargin = NUi.dp(2);
                list.addView(dv, dl);
                lastDay = d;
            }
            boolean me = m.optBoolean("me");
            LinearLayout b = new LinearLayout(cx); b.setOrientation(LinearLayout.VERTICAL);
            // per-corner radius: [TL,TL,TR,TR,BR,BR,BL,BL]
            float R = NUi.dp(16), r2 = NUi.dp(5);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(me ? 0xFFFFD24D : 0xFFFFFFFF);
            // Corner radii go in pairs TL, TR, BR, BL: mine shrink bottom-right, theirs
            // bottom-left, and official incoming bubbles stay evenly rounded.
            if (sys && !me) bg.setCornerRadius(NUi.dp(14));
            else if (me) bg.setCornerRadii(new float[] { R, R, R, R, r2, r2, R, R });
            else bg.setCornerRadii(new float[] { R, R, R, R, R, R, r2, r2 });
            b.setBackground(bg);
            b.setPadding(NUi.dp(13), NUi.dp(9), NUi.dp(13), NUi.dp(9));

            String text = m.optString("text", "");
            // Message text that RcImg recognises becomes a fixed 180×210dp image; anything else
            // becomes a text bubble.
            if (RcImg.is(text)) {
                final String u = RcImg.url(text);
                ImageView img = new ImageView(cx);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackground(NUi.rect(0x22000000, 12));
                img.setClipToOutline(true);
                img.setOutlineProvider(new NAvatar.Clip(NUi.dp(12)));
                // Requested at twice 220dp to stay sharp in the smaller frame.
                NImg.load(img, new String[] { u }, NUi.dp(220) * 2);
                img.setOnClickListener(new RcImg.Open(u));
                b.addView(img, new LinearLayout.LayoutParams(NUi.dp(180), NUi.dp(210)));
            } else {
                TextView body = NUi.tv(cx, text, 15.5f, 0xFF16233B, false);
                body.setLineSpacing(0, 1.12f);
                // Official incoming bubbles are full width, so only other bubbles get the width
                // cap.
                if (!sys || me) body.setMaxWidth(bubbleMax);
                b.addView(body);
                // Tap a text bubble → Copy popup.
                if (text.length() > 0) b.setOnClickListener(new CopyTap(this, text));
            }
            String t = m.optString("t");
            // Time label is optional and right-aligned under the content.
            if (t.length() > 0) {
                TextView tm = NUi.tv(cx, t, 11, 0xFF6B7890, false);
                LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
                tl.gravity = Gravity.RIGHT; tl.topMargin = NUi.dp(3);
                b.addView(tm, tl);
            }
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    sys && !me ? -1 : -2, -2);
            lp2.gravity = me ? Gravity.RIGHT : Gravity.LEFT;
            lp2.topMargin = NUi.dp(7);
            list.addView(b, lp2);
        }
        // Quick replies only while a matched thread is empty.
        quickScroll.setVisibility(match && n == 0 ? VISIBLE : GONE);
        // Stick to bottom on first load of a thread and when the count changes.
        if (n != shown || shown == 0) scroll.post(new Down(scroll));
        // Remembered so a later render with the same count skips the scroll unless the thread was
        // empty.
        shown = n;
    }

    /**
     * Recolours the send button on each change; the before and after callbacks are unused.
     */
    static class InputWatcher implements android.text.TextWatcher {
        final NChat v;
        InputWatcher(NChat v) { this.v = v; }
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) { v.updateSend(); }
        public void afterTextChanged(android.text.Editable s) {}
    }

    /**
     * Scrolls to the very bottom when run; always posted so it sees the finished layout.
     */
    static class Down implements Runnable {
        final ScrollView s;
        Down(ScrollView s) { this.s = s; }
        public void run() { s.fullScroll(View.FOCUS_DOWN); }
    }

    /**
     * Holds one op and argument and hands them to click(), so every tappable view shares one
     * dispatcher.
     */
    static class ActionTap implements View.OnClickListener {
        final NChat v; final int op; final String arg;
        ActionTap(NChat v, int op, String arg) { this.v = v; this.op = op; this.arg = arg; }
        public void onClick(View x) { v.click(op, arg); }
    }

    /** Tap on a text bubble → small Copy popup; falls back to a direct copy. */
    static final class CopyTap implements View.OnClickListener {
        final NChat v; final String t;
        CopyTap(NChat v, String t) { this.v = v; this.t = t; }
        /**
         * Shows a one-item menu whose choice copies; if building or showing the menu throws, the
         * text is copied directly.
         */
        @Override public void onClick(View x) {
            try {
                android.widget.PopupMenu pm = new android.widget.PopupMenu(x.getContext(), x);
                pm.getMenu().add(0, 1, 0, "Copy");
                pm.setOnMenuItemClickListener(new CopyPick(v, t));
                pm.show();
            } catch (Throwable t2) { v.copyText(t); } // popup unsupported → direct copy
        }
    }

    /**
     * Any pick in the menu copies, since it has only the one item, and reports the click handled.
     */
    static final class CopyPick implements android.widget.PopupMenu.OnMenuItemClickListener {
        final NChat v; final String t;
        CopyPick(NChat v, String t) { this.v = v; this.t = t; }
        @Override public boolean onMenuItemClick(android.view.MenuItem i) { v.copyText(t); return true; }
    }
}
