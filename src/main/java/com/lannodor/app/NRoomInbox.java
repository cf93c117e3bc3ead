/*
 * Builds a dimmed full-screen overlay with a white bottom sheet that switches between a thread
 * list and a single chat, both drawn from a JSON snapshot passed to bind. open resets state and
 * shows list mode. Tapping a row calls openThread, which swaps the views, marks the thread open
 * through DmStore and rebinds from act.shell.snap. bind then routes to renderList or renderChat
 * depending on whether openThreadId is set, and each renderer skips the rebuild when the JSON
 * string matches the last one drawn, so repeated binds of the same snapshot are cheap. backToList
 * and hideNow clear the thread and call DmStore.open(""), and sending goes to whichever of DmStore
 * or SysChat reports owning the thread id.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * NRoomInbox — native inbox bottom sheet + chat, rendered from the snapshot's "msg" / "chat" objects:
 *   list mode -> "Messages" header + system rows + DM rows
 *   chat mode -> back + name header, message bubbles, composer
 */
public class NRoomInbox extends FrameLayout {

    /**
     * Host activity; only its shell field is read, to refill and fetch the current snapshot after
     * a thread opens or when jumping straight to a chat.
     */
    final MainActivity act;
    private final LinearLayout sheet;
    private final LinearLayout header;
    private final FrameLayout backBtn;
    private final TextView headTitle;
    private final FrameLayout closeBtn;
    private final ScrollView listScroll;
    private final LinearLayout listBox;
    private final ScrollView msgScroll;
    private final LinearLayout msgBox;
    private final LinearLayout inputBar;
    private final EditText input;
    private final TextView sendBtn;

    /**
     * Empty means list mode; a non-empty id means chat mode and decides which "chat" object bind
     * accepts. bind, onBack, hideNow and sendNow all branch on its length.
     */
    private String openThreadId = "";
    /**
     * Serialized JSON of the last rendered "msg" and "chat" objects. An empty value forces the
     * next render, which is why open clears both and every thread switch clears lastChatSig.
     */
    private String lastListSig = "";
    private String lastChatSig = "";
    /**
     * Bottom inset in pixels, added on top of the input bar's base bottom padding by setInsets.
     */
    private int insBot = 0;

    public NRoomInbox(Context ctx, MainActivity activity) {
        super(ctx);
        this.act = activity;
        NUi.init(ctx);
        // The 0x73 alpha over black dims what lies behind. The overlay is clickable with CloseTap,
        // so any tap outside the sheet dismisses it.
        setBackgroundColor(0x73000000);
        setClickable(true);
        setOnClickListener(new CloseTap(this));
        // Starts hidden; bind ignores every snapshot until open makes the overlay VISIBLE.
        setVisibility(GONE);

        // Sheet height is fixed once at two-thirds of the screen height, e.g. a 2400 px tall
        // display gives a 1584 px sheet.
        int h = Math.round(ctx.getResources().getDisplayMetrics().heightPixels * 0.66f);

        sheet = new LinearLayout(ctx);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shd = new GradientDrawable();
        shd.setColor(Color.WHITE);
        float rr = NUi.dp(20);
        // The radii array holds four x/y pairs clockwise from top-left, so only the two top
        // corners are rounded and the bottom sits flush with the screen edge.
        shd.setCornerRadii(new float[]{rr, rr, rr, rr, 0, 0, 0, 0});
        sheet.setBackground(shd);
        sheet.setClickable(true);
        sheet.setOnClickListener(new NoopTap());  // swallow taps so sheet isn't the dismiss zone

        // header: [◀ back | title | ✕]
        header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(NUi.dp(10), NUi.dp(10), NUi.dp(10), NUi.dp(8));
        backBtn = new FrameLayout(ctx);
        NIcon backIc = new NIcon(ctx, "back", 0xFF333333, 20);
        backBtn.addView(backIc, new FrameLayout.LayoutParams(NUi.dp(20), NUi.dp(20), Gravity.CENTER));
        backBtn.setOnClickListener(new BackTap(this));
        // Hidden in list mode; openThread shows it and showListMode hides it again.
        backBtn.setVisibility(GONE);
        header.addView(backBtn, new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
        headTitle = NUi.tv(ctx, "Messages", 17, 0xFF222222, true);
        headTitle.setSingleLine(true);
        headTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the title take all space left between the two 36dp
        // buttons, and long names are ellipsized at the end.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = NUi.dp(6);
        header.addView(headTitle, tp);
        closeBtn = new FrameLayout(ctx);
        TextView x = NUi.tv(ctx, "✕", 17, 0xFF888888, true);
        x.setGravity(Gravity.CENTER);
        closeBtn.addView(x, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeBtn.setOnClickListener(new CloseTap(this));
        header.addView(closeBtn, new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(36)));
        sheet.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View hl = new View(ctx);
        hl.setBackgroundColor(0xFFF0F0F0);
        sheet.addView(hl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // list scroll (Messages list)
        listScroll = new ScrollView(ctx);
        listScroll.setVerticalScrollBarEnabled(false);
        listBox = new LinearLayout(ctx);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list and message scroll views share the same weight-1 slot. Exactly one is VISIBLE
        // at a time and the GONE one takes no space.
        sheet.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // message scroll (chat)
        msgScroll = new ScrollView(ctx);
        msgScroll.setVerticalScrollBarEnabled(false);
        msgScroll.setVisibility(GONE);
        msgBox = new LinearLayout(ctx);
        msgBox.setOrientation(LinearLayout.VERTICAL);
        msgBox.setPadding(NUi.dp(12), NUi.dp(10), NUi.dp(12), NUi.dp(10));
        msgScroll.addView(msgBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addView(msgScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // input bar (chat mode only)
        inputBar = new LinearLayout(ctx);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setBackgroundColor(0xFFF7F7F7);
        inputBar.setPadding(NUi.dp(10), NUi.dp(8), NUi.dp(10), NUi.dp(10));
        // Shown by openThread and renderChat only for threads that are not system threads.
        inputBar.setVisibility(GONE);
        input = new EditText(ctx);
        input.setHint("Type a message…");
        input.setHintTextColor(0xFF999999);
        input.setTextColor(0xFF222222);
        input.setTextSize(15);
        input.setSingleLine(true);
        // Only sets the keyboard's action key; no editor-action listener is attached here, so
        // sending goes through the Send button.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        GradientDrawable inShape = new GradientDrawable();
        inShape.setColor(Color.WHITE);
        inShape.setCornerRadius(NUi.dp(20));
        inShape.setStroke(1, 0xFFE2E2E2);
        input.setBackground(inShape);
        input.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        // Watch recolors the Send button on every text change.
        input.addTextChangedListener(new Watch(this));
        inputBar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sendBtn = NUi.tv(ctx, "Send", 14, 0xFFFFFFFF, true);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setPadding(NUi.dp(16), NUi.dp(9), NUi.dp(16), NUi.dp(9));
        sendBtn.setOnClickListener(new SendTap(this));
        LinearLayout.LayoutParams snp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        snp.leftMargin = NUi.dp(8);
        inputBar.addView(sendBtn, snp);
        // Paints the initial disabled-looking colour, since the input starts empty.
        updateSendBtn();
        sheet.addView(inputBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Gravity.BOTTOM anchors the fixed-height sheet to the bottom of the overlay, and the dim
        // area above it stays tappable.
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM);
        addView(sheet, sp);
    }

    /**
     * Rewrites all four paddings, so the left, top and right values must match the constructor's.
     * For example, insbot 48 px on a 3x screen gives 30 + 48 = 78 px of bottom padding.
     */
    public void setInsets(int insbot) {
        insBot = insbot;
        if (inputBar != null) inputBar.setPadding(NUi.dp(10), NUi.dp(8), NUi.dp(10), NUi.dp(10) + insBot);
    }

    /** Open the inbox in Messages-list mode. */
    public void open(JSONObject d) {
        // Clearing both signatures guarantees that bind below rebuilds the list even when the
        // snapshot equals the one shown last time the sheet was open.
        openThreadId = ""; lastListSig = ""; lastChatSig = "";
        showListMode();
        // Must come before bind, because bind returns early while the overlay is not VISIBLE.
        setVisibility(VISIBLE);
        bind(d);
        // Slide-in: the sheet starts 280dp below its resting place and animates to 0 over 200 ms.
        sheet.setTranslationY(NUi.dp(280));
        sheet.animate().translationY(0).setDuration(200).start();
    }

    /** Hide instantly (no close animation). */
    public void hideNow() {
        // A no-op when already hidden, so repeated close taps or back presses do nothing extra.
        if (getVisibility() != VISIBLE) return;
        hideKeyboard();
        if (openThreadId.length() > 0) {
            // Tells DmStore that no thread is open any more, but only when the id belongs to
            // DmStore or SysChat.
            if (DmStore.mine(openThreadId) || SysChat.mine(openThreadId)) DmStore.open("");
            openThreadId = "";
        }
        setVisibility(GONE);
    }

    /** Back button: return true if the sheet consumed it (chat→list or closed), else false. */
    public boolean onBack() {
        // Returns false only when the sheet is hidden, leaving the back press to the caller. In
        // chat mode it goes back to the list, otherwise it closes.
        if (getVisibility() != VISIBLE) return false;
        if (openThreadId.length() > 0) { backToList(); return true; }
        hideNow(); return true;
    }

    private void showListMode() {
        backBtn.setVisibility(GONE);
        headTitle.setText("Messages");
        listScroll.setVisibility(VISIBLE);
        msgScroll.setVisibility(GONE);
        inputBar.setVisibility(GONE);
    }

    void backToList() {
        hideKeyboard();
        // Releases the open thread the same way hideNow does but keeps the sheet visible. The
        // listBox rows were never removed, so the previous list reappears as it was, and
        // lastListSig is kept so an unchanged "msg" is not redrawn.
        if (DmStore.mine(openThreadId) || SysChat.mine(openThreadId)) DmStore.open("");
        openThreadId = ""; lastChatSig = "";
        showListMode();
    }

    void openThread(String id, String name) {
        // Clearing lastChatSig makes the first matching chat object render even if its JSON
        // matches an earlier thread's.
        openThreadId = id; lastChatSig = "";
        backBtn.setVisibility(VISIBLE);
        headTitle.setText((name != null && name.length() > 0) ? name : "Chat");
        listScroll.setVisibility(GONE);
        msgScroll.setVisibility(VISIBLE);
        // The id "sys" gets no composer; renderChat may later override this from the chat's own
        // "sys" flag.
        inputBar.setVisibility("sys".equals(id) ? GONE : VISIBLE);
        msgBox.removeAllViews();
        TextView load = NUi.center(getContext(), "Loading…", 13, 0xFF999999);
        load.setPadding(0, NUi.dp(20), 0, 0);
        // The placeholder stays until bind receives a "chat" object whose id equals this thread
        // id.
        msgBox.addView(load);
        // Mark the thread as open in the store, then refill and rebind the snapshot.
        if (DmStore.mine(id) || SysChat.mine(id)) {
            DmStore.open(id);
            // refill runs before bind so the snapshot can carry the newly opened thread. bind only
            // reaches renderChat if snap.chat's id matches; without a shell the placeholder
            // remains.
            if (act.shell != null) { act.shell.refill(); bind(act.shell.snap); }
        }
    }

    /** Jump straight to a chat thread: open the sheet, then open the thread — same openThread() path the rows use. */
    void openChatWith(String id, String name) {
        // open resets openThreadId, so openThread must run after it. With a null snapshot, bind
        // returns early and the list stays as it was until a later bind.
        open(act.shell != null ? act.shell.snap : null);
        openThread(id, name);
    }

    void sendNow() {
        String t = input.getText().toString().trim();
        // Blank text or no open thread leaves the input untouched.
        if (t.length() == 0 || openThreadId.length() == 0) return;
        // Cleared before dispatch; no bubble is added locally, so the message shows only when a
        // later snapshot's chat.msgs includes it.
        input.setText("");
        if (DmStore.mine(openThreadId)) DmStore.sendTo(openThreadId, t);
        else if (SysChat.mine(openThreadId)) SysChat.send(t);
    }

    void updateSendBtn() {
        // Builds a new drawable on every change: blue when the trimmed text is non-empty, pale
        // grey-blue otherwise. The button stays clickable either way, and sendNow does the blank
        // check.
        boolean has = input.getText().toString().trim().length() > 0;
        GradientDrawable sd = new GradientDrawable();
        sd.setCornerRadius(NUi.dp(20));
        sd.setColor(has ? 0xFF2E6AF6 : 0xFFC5CEE0);
        sendBtn.setBackground(sd);
    }

    private void hideKeyboard() {
        try {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the input, so this hides the keyboard that the composer
            // opened.
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /** Drive the sheet from snap.msg (list mode) or snap.chat (chat mode). */
    public void bind(JSONObject d) {
        // Snapshots are ignored while hidden or when null, so callers may push every snapshot
        // without checking state.
        if (d == null || getVisibility() != VISIBLE) return;
        if (openThreadId.length() == 0) {
            renderList(d);
        } else {
            JSONObject chat = d.optJSONObject("chat");
            // A chat object for a different id, such as a stale one from the previous thread, is
            // ignored and the current view stays.
            if (chat != null && openThreadId.equals(chat.optString("id", ""))) renderChat(chat);
        }
    }

    private void renderList(JSONObject d) {
        JSONObject m = d.optJSONObject("msg");
        if (m == null) return;
        // The signature is the whole serialized "msg" object, so any change in any field rebuilds
        // every row.
        String sig = m.toString();
        if (sig.equals(lastListSig)) return;
        lastListSig = sig;
        Context c = getContext();
        listBox.removeAllViews();
        JSONArray sys = m.optJSONArray("sys");
        // System rows always come before DM rows; null array entries are skipped.
        for (int i = 0; sys != null && i < sys.length(); i++) {
            JSONObject o = sys.optJSONObject(i);
            if (o != null) listBox.addView(rowView(c, o, true));
        }
        JSONArray ms = m.optJSONArray("ms");
        int n = 0;
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject o = ms.optJSONObject(i);
            if (o != null) { listBox.addView(rowView(c, o, false)); n++; }
        }
        // The placeholder appears only when both arrays are missing or empty; for "sys" only its
        // length is checked, while for DMs the count of non-null entries is used.
        if ((sys == null || sys.length() == 0) && n == 0) {
            TextView empty = NUi.center(c, "No messages yet", 14, 0xFF999999);
            empty.setPadding(0, NUi.dp(40), 0, 0);
            listBox.addView(empty);
        }
    }

    /** One thread row — avatar (with Online/In-Room status ring) · name +
     *  time · muted preview + unread badge. */
    private View rowView(Context c, JSONObject it, boolean sysRow) {
        // The outer vertical layout stacks the tappable line above its divider, so the divider is
        // not part of the click area.
        LinearLayout row = new LinearLayout(c);  // vertical: row + hairline divider
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = new LinearLayout(c);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(NUi.dp(16), NUi.dp(12), NUi.dp(16), NUi.dp(12));
        if (sysRow) line.setBackgroundColor(0xFFFAF7F2);  // tinted background for the system row

        // system row: bell in a colored circle; DM row: avatar with status ring
        if (sysRow) {
            FrameLayout dot = new FrameLayout(c);
            dot.setBackground(NUi.oval(0xFFF5A623));
            NIcon bell = new NIcon(c, "bell", Color.WHITE, 22);
            dot.addView(bell, new FrameLayout.LayoutParams(NUi.dp(22), NUi.dp(22), Gravity.CENTER));
            line.addView(dot, new LinearLayout.LayoutParams(NUi.dp(46), NUi.dp(46)));
        } else {
            NAvatar a = new NAvatar(c, 46, -1f);
            // Avatar is built from the "u" array and the "e" string, with 🙂 as the fallback; the
            // status ring comes from "inRoom" and "online", both defaulting to false.
            a.set(NRoomSheets.strs(it.optJSONArray("u")), it.optString("e", "🙂"), 7, -1f);
            line.addView(NUi.statusAvatar(c, a, 46, it.optBoolean("inRoom", false), it.optBoolean("online", false)));
        }

        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = NUi.tv(c, it.optString("n", "User"), 16, 0xFF222222, true);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView when = NUi.tv(c, it.optString("when", ""), 12, 0xFF999999, false);
        top.addView(when, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mid.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout prev = new LinearLayout(c);
        prev.setOrientation(LinearLayout.HORIZONTAL);
        prev.setGravity(Gravity.CENTER_VERTICAL);
        TextView pv = NUi.tv(c, it.optString("last", ""), 13.5f, 0xFF777777, false);
        pv.setSingleLine(true); pv.setEllipsize(TextUtils.TruncateAt.END);
        prev.addView(pv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        int unread = it.optInt("unread", 0);
        // No badge at zero or below, so rows without "unread" show only the preview.
        if (unread > 0) {
            // The count is capped for display: 5 shows "5", 150 shows "99+".
            TextView b = NUi.tv(c, unread > 99 ? "99+" : String.valueOf(unread), 11, Color.WHITE, true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(NUi.rect(0xFFFF5A36, 10));
            b.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = NUi.dp(6);
            prev.addView(b, bp);
        }
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = NUi.dp(3);
        mid.addView(prev, pp);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mp.leftMargin = NUi.dp(12);
        line.addView(mid, mp);

        // Id and name are captured when the row is built and passed to openThread, the same path
        // openChatWith uses.
        line.setOnClickListener(new ThreadTap(this, it.optString("id", ""), it.optString("n", "Chat")));
        row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // hairline divider, inset past the avatar
        View hair = new View(c);
        hair.setBackgroundColor(0xFFF2F2F2);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // 74dp is the 16dp row padding plus the 46dp avatar plus the 12dp text margin, so the
        // divider starts under the text column.
        hp.leftMargin = NUi.dp(74);
        row.addView(hair, hp);
        return row;
    }

    private void renderChat(JSONObject chat) {
        String sig = chat.toString();
        // Skips the rebuild when the chat JSON is unchanged; any new or edited message rebuilds
        // all bubbles.
        if (sig.equals(lastChatSig)) return;
        lastChatSig = sig;
        // The title comes from the chat object, replacing the row name set in openThread.
        headTitle.setText(chat.optString("n", "Chat"));
        boolean isSys = chat.optBoolean("sys", false);
        // Composer visibility follows the chat's "sys" flag, overriding the id-based choice made
        // in openThread.
        inputBar.setVisibility(isSys ? GONE : VISIBLE);
        Context c = getContext();
        msgBox.removeAllViews();
        JSONArray msgs = chat.optJSONArray("msgs");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            boolean me = m.optBoolean("me", false);
            LinearLayout rowI = new LinearLayout(c);
            rowI.setOrientation(LinearLayout.HORIZONTAL);
            // Own messages are right-aligned in blue with white text, and others left-aligned in
            // light grey.
            rowI.setGravity(me ? Gravity.RIGHT : Gravity.LEFT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = NUi.dp(8);
            TextView b = NUi.tv(c, m.optString("text", ""), 14.5f, me ? 0xFFFFFFFF : 0xFF222222, false);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(NUi.dp(14));
            bg.setColor(me ? 0xFF2E6AF6 : 0xFFF1F3F6);
            b.setBackground(bg);
            b.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(8));
            // Bubbles wrap at 72% of screen width, e.g. 1080 px gives round(777.6) = 778 px.
            b.setMaxWidth(Math.round(c.getResources().getDisplayMetrics().widthPixels * 0.72f));
            rowI.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            msgBox.addView(rowI, lp);
        }
        // Posted so it runs after layout measures the new bubbles; scrolling straight away would
        // stop at the old bottom.
        msgScroll.post(new Down(msgScroll));  // scroll to the newest message
    }

    /**
     * Swallows taps on the sheet so they do not reach the overlay's CloseTap.
     */
    static class NoopTap implements android.view.View.OnClickListener { public void onClick(android.view.View v) {} }
    static class CloseTap implements android.view.View.OnClickListener {
        final NRoomInbox p; CloseTap(NRoomInbox p) { this.p = p; }
        public void onClick(android.view.View v) { p.hideNow(); }
    }
    static class BackTap implements android.view.View.OnClickListener {
        final NRoomInbox p; BackTap(NRoomInbox p) { this.p = p; }
        public void onClick(android.view.View v) { p.backToList(); }
    }
    static class SendTap implements android.view.View.OnClickListener {
        final NRoomInbox p; SendTap(NRoomInbox p) { this.p = p; }
        public void onClick(android.view.View v) { p.sendNow(); }
    }
    static class ThreadTap implements android.view.View.OnClickListener {
        final NRoomInbox p; final String id; final String name;
        ThreadTap(NRoomInbox p, String id, String name) { this.p = p; this.id = id; this.name = name; }
        public void onClick(android.view.View v) { p.openThread(id, name); }
    }
    static class Watch implements android.text.TextWatcher {
        /**
         * Holds the inbox so each keystroke can recolor the Send button; only onTextChanged acts.
         */
        final NRoomInbox p; Watch(NRoomInbox p) { this.p = p; }
        public void beforeTextChanged(CharSequence s, int a, int c, int e) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) { p.updateSendBtn(); }
        public void afterTextChanged(android.text.Editable s) {}
    }
    static class Down implements Runnable { final ScrollView sv; Down(ScrollView v) { sv = v; }
        /**
         * fullScroll(FOCUS_DOWN) jumps to the bottom of the content, where the newest bubble is.
         */
        public void run() { sv.fullScroll(View.FOCUS_DOWN); } }

    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
}
