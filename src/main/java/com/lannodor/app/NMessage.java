/*
 * Builds the Message tab (tab 2) from the snapshot's "msg" part: a title row (with a Back arrow
 * while the shell shows it as a full page, msgOver), three notification tiles with the unread
 * counters from msg.nt, then the conversation list: the pinned system thread (msg.sys) followed by
 * the DM and match rows (msg.ms), or a status line taken from msg.st. bind rebuilds only when the
 * msg part, the unread total or msgOver changed, keeping the scroll offset. Rows open the thread
 * through NClick CHAT, tiles open the notifications page of their kind, and Retry asks NotifData
 * for a fresh pull. Matches the user has not seen before get a "New" pill; they are recorded with
 * NotifData.matchSaw once the page leaves the screen, so the pill stays for the visit that showed
 * it.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Message tab: notification tiles, system thread, DMs and matches. */
public class NMessage extends LinearLayout {
    /** Tile order: the NNotifs page keys, their labels, icons and colours. */
    static final String[] KEYS = NNotifs.KEYS;
    static final String[] LABEL = {"Comments", "Likes", "Followers"};
    static final String[] ICON = {"comment", "like", "adduser"};
    static final int[] TINT = {0xFFF5A623, 0xFFFF5A7A, 0xFF2357BC};

    private final NativeShell sh;
    private final FrameLayout head;
    private final ScrollView scroll;
    private final LinearLayout list;
    /** Signature of the last drawn state; "" forces a rebuild. */
    private String sig = "";
    /** Match peers shown with the "New" pill during this visit; saved as seen on leaving. */
    private final HashSet<String> sawNew = new HashSet<String>();
    /** Uptime of the last Retry tap; an error shortly after it reads as Loading. */
    private long retryAt = 0;

    public NMessage(Context c, NativeShell shell) {
        super(c);
        NUi.shrink(this, 0.88f);
        sh = shell;
        setOrientation(VERTICAL);
        head = new FrameLayout(c);
        addView(head, new LayoutParams(-1, NUi.dp(44)));
        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        list = new LinearLayout(c);
        list.setOrientation(VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, 0, 1));
    }

    /** Leaving the screen records the new matches shown as seen. */
    @Override protected void onVisibilityChanged(View v, int visibility) {
        super.onVisibilityChanged(v, visibility);
        if (!isShown() && !sawNew.isEmpty()) {
            NotifData.matchSaw(new HashSet<String>(sawNew));
            sawNew.clear();
            sig = "";
        }
    }

    public void bind(JSONObject s) {
        if (s == null) return;
        JSONObject m = s.optJSONObject("msg");
        int unread = s.optInt("unread", 0);
        boolean retrying = android.os.SystemClock.uptimeMillis() - retryAt < NotifData.GAP_MS;
        String k = (m == null ? "" : m.toString()) + "|" + unread + "|" + sh.msgOver + "|" + NMe.LANG + "|" + retrying;
        if (k.equals(sig)) return;
        sig = k;
        Context c = getContext();
        drawHead(c, unread);
        int keep = scroll.getScrollY();
        list.removeAllViews();
        if (m == null) return;

        // Notification tiles
        JSONObject nt = m.optJSONObject("nt");
        LinearLayout tiles = new LinearLayout(c);
        tiles.setOrientation(HORIZONTAL);
        tiles.setBackground(NUi.rect(0xFFFFFFFF, 16));
        tiles.setPadding(0, NUi.dp(12), 0, NUi.dp(10));
        for (int i = 0; i < KEYS.length; i++)
            tiles.addView(tile(c, i, nt == null ? 0 : nt.optInt(KEYS[i], 0)), new LayoutParams(0, -2, 1));
        LayoutParams tp = new LayoutParams(-1, -2);
        tp.setMargins(NUi.dp(12), NUi.dp(4), NUi.dp(12), NUi.dp(12));
        list.addView(tiles, tp);

        // Conversations
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(VERTICAL);
        card.setBackground(NUi.rect(0xFFFFFFFF, 16));
        card.setClipToOutline(true);
        card.setOutlineProvider(new NAvatar.Clip(NUi.dp(16)));
        JSONArray sys = m.optJSONArray("sys");
        for (int i = 0; sys != null && i < sys.length(); i++) {
            JSONObject o = sys.optJSONObject(i);
            if (o != null) card.addView(row(c, o, true, false));
        }
        JSONArray ms = m.optJSONArray("ms");
        int n = 0;
        HashSet<String> matchIds = matchIds();
        HashSet<String> seen = matchIds.isEmpty() ? new HashSet<String>() : NotifData.matchSeen();
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject o = ms.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            String peer = id.startsWith("m:") ? id.substring(2) : "";
            boolean fresh = false;
            if (peer.length() > 0 && matchIds.contains(peer) && (sawNew.contains(peer) || !seen.contains(peer))) {
                fresh = true;
                sawNew.add(peer);
            }
            card.addView(row(c, o, false, fresh));
            n++;
        }
        if (n == 0) status(c, card, m.optString("st", ""));
        LayoutParams cp = new LayoutParams(-1, -2);
        cp.setMargins(NUi.dp(12), 0, NUi.dp(12), 0);
        list.addView(card, cp);
        list.addView(NUi.gap(c, 30));
        scroll.scrollTo(0, keep);
    }

    /** Public ids of my current matches (mutual follows). */
    private static HashSet<String> matchIds() {
        HashSet<String> out = new HashSet<String>();
        JSONArray a = NotifData.matchList();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString("by", "").length() > 0) out.add(o.optString("by", ""));
        }
        return out;
    }

    private void drawHead(Context c, int unread) {
        head.removeAllViews();
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(HORIZONTAL);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.addView(NUi.tv(c, NMe.tr("Message"), 24, 0xFF16233B, true));
        if (unread > 0) {
            TextView b = NUi.tv(c, unread > 99 ? "99+" : String.valueOf(unread), 11, Color.WHITE, true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(NUi.rect(0xFFFF5A36, 9));
            b.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
            LayoutParams bp = new LayoutParams(-2, -2);
            bp.leftMargin = NUi.dp(6);
            t.addView(b, bp);
        }
        head.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // Opened as a full page from the web: offer a way back.
        if (sh.msgOver) {
            FrameLayout back = new FrameLayout(c);
            back.addView(new NIcon(c, "back", 0xFF16233B, 24), new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
            back.setOnClickListener(new Tap(this, BACK, null));
            head.addView(back, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(44), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }
    }

    /** One notification tile: tinted icon with its unread badge, and the label. */
    private View tile(Context c, int i, int count) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout box = new FrameLayout(c);
        FrameLayout dot = new FrameLayout(c);
        dot.setBackground(NUi.oval(TINT[i]));
        dot.addView(new NIcon(c, ICON[i], Color.WHITE, 24), new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
        box.addView(dot, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.CENTER));
        if (count > 0) {
            TextView b = NUi.tv(c, count > 99 ? "99+" : String.valueOf(count), 10, Color.WHITE, true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(NUi.rect(0xFFFF3B30, 8));
            b.setPadding(NUi.dp(4), NUi.dp(1), NUi.dp(4), NUi.dp(1));
            box.addView(b, new FrameLayout.LayoutParams(-2, NUi.dp(16), Gravity.TOP | Gravity.RIGHT));
        }
        t.addView(box, new LayoutParams(NUi.dp(60), NUi.dp(50)));
        TextView l = NUi.tv(c, NMe.tr(LABEL[i]), 14, 0xFF16233B, false);
        l.setPadding(0, NUi.dp(6), 0, 0);
        t.addView(l);
        t.setOnClickListener(new Tap(this, TILE, KEYS[i]));
        return t;
    }

    /** Status line under the system row when there are no conversation rows. */
    private void status(Context c, LinearLayout card, String st) {
        String txt;
        // NotifData pulls at most every 20 s, so that long after Retry an error is still pending.
        if ("err".equals(st) && android.os.SystemClock.uptimeMillis() - retryAt < NotifData.GAP_MS) st = "loading";
        if ("loading".equals(st)) txt = "Loading…";
        else if ("err".equals(st)) txt = "Could not load messages.\nCheck your internet.";
        else if ("nosignup".equals(st)) txt = "Sign up to chat with people you follow.";
        else txt = "No messages yet.\nWhen you and someone follow each other, you can chat here.";
        TextView e = NUi.center(c, txt, 15, 0xFF6B7890);
        e.setPadding(NUi.dp(20), NUi.dp(26), NUi.dp(20), NUi.dp("err".equals(st) || "nosignup".equals(st) ? 0 : 26));
        card.addView(e);
        if ("err".equals(st) || "nosignup".equals(st)) {
            boolean err = "err".equals(st);
            TextView b = NUi.tv(c, err ? "Retry" : "Sign up", 15, 0xFFFFFFFF, true);
            b.setBackground(NUi.rect(0xFF2357BC, 16));
            b.setPadding(NUi.dp(18), NUi.dp(8), NUi.dp(18), NUi.dp(8));
            b.setOnClickListener(new Tap(this, err ? RETRY : SIGNUP, null));
            LayoutParams rp = new LayoutParams(-2, -2);
            rp.gravity = Gravity.CENTER_HORIZONTAL;
            rp.topMargin = NUi.dp(14);
            rp.bottomMargin = NUi.dp(22);
            card.addView(b, rp);
        }
    }

    /** One thread row: avatar (bell for the system thread) · name + time · preview + unread. */
    private View row(Context c, JSONObject it, boolean sysRow, boolean fresh) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(VERTICAL);
        LinearLayout line = new LinearLayout(c);
        line.setOrientation(HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(NUi.dp(14), NUi.dp(12), NUi.dp(14), NUi.dp(12));
        if (sysRow) {
            line.setBackgroundColor(0xFFFAF7F2);
            FrameLayout dot = new FrameLayout(c);
            dot.setBackground(NUi.oval(0xFFF5A623));
            dot.addView(new NIcon(c, "bell", Color.WHITE, 24), new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24), Gravity.CENTER));
            line.addView(dot, new LayoutParams(NUi.dp(50), NUi.dp(50)));
        } else {
            NAvatar a = new NAvatar(c, 50, -1f);
            a.set(NRoomSheets.strs(it.optJSONArray("u")), it.optString("e", "🙂"), 7, -1f);
            line.addView(NUi.statusAvatar(c, a, 50, it.optBoolean("inRoom", false), it.optBoolean("online", false)));
        }

        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(VERTICAL);
        LinearLayout top = new LinearLayout(c);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = NUi.tv(c, it.optString("n", ""), 17, 0xFF16233B, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(nm, new LayoutParams(0, -2, 1));
        if (fresh) {
            TextView nw = NUi.tv(c, "New", 11, Color.WHITE, true);
            nw.setBackground(NUi.rect(0xFFFF5A7A, 8));
            nw.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
            LayoutParams np = new LayoutParams(-2, -2);
            np.rightMargin = NUi.dp(6);
            top.addView(nw, np);
        }
        top.addView(NUi.tv(c, it.optString("when", ""), 12, 0xFFA8A094, false));
        mid.addView(top, new LayoutParams(-1, -2));

        LinearLayout prev = new LinearLayout(c);
        prev.setOrientation(HORIZONTAL);
        prev.setGravity(Gravity.CENTER_VERTICAL);
        TextView pv = NUi.tv(c, it.optString("last", ""), 14, 0xFF6B7890, false);
        pv.setSingleLine(true);
        pv.setEllipsize(TextUtils.TruncateAt.END);
        prev.addView(pv, new LayoutParams(0, -2, 1));
        int unread = it.optInt("unread", 0);
        if (unread > 0) {
            TextView b = NUi.tv(c, unread > 99 ? "99+" : String.valueOf(unread), 11, Color.WHITE, true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(NUi.rect(0xFFFF5A36, 10));
            b.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
            LayoutParams bp = new LayoutParams(-2, -2);
            bp.leftMargin = NUi.dp(6);
            prev.addView(b, bp);
        }
        LayoutParams pp = new LayoutParams(-1, -2);
        pp.topMargin = NUi.dp(3);
        mid.addView(prev, pp);
        LayoutParams mp = new LayoutParams(0, -2, 1);
        mp.leftMargin = NUi.dp(12);
        line.addView(mid, mp);

        String id = it.optString("id", "");
        if (id.length() > 0) line.setOnClickListener(new NClick(sh, NClick.CHAT, id, null, false));
        row.addView(line, new LayoutParams(-1, -2));
        View hair = new View(c);
        hair.setBackgroundColor(0xFFF2F2F2);
        LayoutParams hp = new LayoutParams(-1, 1);
        hp.leftMargin = NUi.dp(76);
        row.addView(hair, hp);
        return row;
    }

    static final int BACK = 0, TILE = 1, RETRY = 2, SIGNUP = 3;

    void click(int op, String arg) {
        if (op == BACK) { if (sh.msgOver) sh.closeMsgOver(); return; }
        if (op == TILE) {
            // The notifications page of this kind, on the nav stack so Back returns here.
            sh.pushNav("notifs", arg, "");
            sh.openFromWeb("notifs", arg);
            return;
        }
        if (op == RETRY) {
            retryAt = android.os.SystemClock.uptimeMillis();
            NotifData.refresh(new NativeShell.Refill(sh));
            bind(sh.snap);
            // Redraw once the retry window is over, in case the pull failed again unchanged.
            postDelayed(new Rebind(this), NotifData.GAP_MS + 100);
            return;
        }
        if (op == SIGNUP) LoginCtl.show("up\n");
    }

    /** Redraws from the shell's current snapshot while the page is shown. */
    static final class Rebind implements Runnable {
        final NMessage p;
        Rebind(NMessage p) { this.p = p; }
        @Override public void run() { if (p.isShown()) p.bind(p.sh.snap); }
    }

    static final class Tap implements View.OnClickListener {
        final NMessage p; final int op; final String arg;
        Tap(NMessage p, int op, String arg) { this.p = p; this.op = op; this.arg = arg; }
        @Override public void onClick(View v) { p.click(op, arg); }
    }
}
