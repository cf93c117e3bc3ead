/*
 * The room's chat: the message list placed under the seats, and the input bar that opens over the
 * bottom of the screen. apply() takes the layout that RoomViews sends (doTask 53): show, the panel
 * rect l/t/w/h in dp from the top-left of the root's content, sp (the announcement banner's height,
 * which the list leaves free at its top), jl (1 shows the "joined" welcome lines) and in (1 opens
 * the input). The open input lives on a layer added on top of the root and removed on close. relist() redraws from CommentsData.view(), reusing the row view kept for each id and
 * following the end while the reader is there. Rows show the level badge, the name (tap opens the
 * person's card) and the text; gift lines (GIFT) get the gift's picture and "[img] id" lines are
 * shown as pictures. openJ() opens the input with a prefill, a send goes through RoomSend and
 * sent() clears it.
 *
 * The view also runs the room's comment feed, which nothing else fetches: a one-second main-thread
 * tick follows RoomSend.room() and keeps one worker thread per room. The worker loads the recent
 * history from /api/comments?room=&after=0, then follows /api/comments/stream (server-sent events)
 * and falls back to polling /api/comments?after= for 30 s whenever the stream cannot be opened.
 * Every batch goes, on the main thread, to CommentsData (lines and levels), RoomSig (signals) and,
 * after the history, to GiftFx (gift effects).
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-room chat list and input, plus the room's comment feed. */
public class NRoomChat extends FrameLayout {

    /**
     * A gift line as GiftCtl sends it: "🎁 sent <gift>[ to <a ⁞ b>] × <n>[ |g=<id>]". Group 1 is
     * the gift name (older lines end it with the gift's emoji), group 2 the recipients joined by
     * " ⁞ " or null, group 3 the count per recipient and group 4 the gift id or null.
     */
    static final Pattern GIFT = Pattern.compile(
            "^\uD83C\uDF81 sent (.+?)(?: to (.+?))? \u00D7 (\\d+)(?: \\|g=(\\S*))?$");

    final MainActivity act;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final ScrollView sv;
    private final LinearLayout list;
    /** The open input: a clear layer that closes it on an outside tap, with the bar at its bottom. */
    private final FrameLayout layer;
    private final LinearLayout input;
    private final EditText et;

    /** The last layout applied, so a repeat is skipped while the view shows. */
    private String last = "";
    /** Show the welcome lines ("jl"). */
    private boolean joinLines = true;
    /** Row ids on screen, in order, and the view built for each. */
    private final ArrayList<String> shown = new ArrayList<>();
    private HashMap<String, View> rows = new HashMap<>();
    private int seq = 0;
    /** The next relist scrolls to the end even if the reader had scrolled up (own send). */
    private boolean stick = false;

    /** The feed: the room it follows, its generation, and the open stream to cut on a stop. */
    private String feedRoom = "";
    private volatile int feedGen = 0;
    private volatile HttpURLConnection feedConn = null;
    /** The one-second feed tick; it runs while the view is in a window. */
    private final FeedTick tick = new FeedTick(this);

    public NRoomChat(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);

        sv = new ScrollView(c);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(OVER_SCROLL_NEVER);
        sv.setVerticalFadingEdgeEnabled(true);
        sv.setFadingEdgeLength(NUi.dp(18));
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(NUi.dp(10), NUi.dp(4), 0, NUi.dp(6));
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        addView(sv, new LayoutParams(NUi.dp(280), NUi.dp(200), Gravity.TOP | Gravity.LEFT));

        // While the input is open it sits on a clear layer added on top of the whole root, so no
        // room view covers it; a tap on the layer outside the bar closes it.
        layer = new FrameLayout(c);
        layer.setOnClickListener(new Act(this, 0));

        input = new LinearLayout(c);
        input.setOrientation(LinearLayout.HORIZONTAL);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setBackgroundColor(0xF2161A26);
        input.setPadding(NUi.dp(8), NUi.dp(8), NUi.dp(8), NUi.dp(8));
        input.setClickable(true);
        FrameLayout photo = new FrameLayout(c);
        photo.addView(new RcImg.Icon(c), new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        photo.setOnClickListener(new Act(this, 1));
        input.addView(photo, new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(40)));
        et = new EditText(c);
        et.setHint("Say hi...");
        et.setTextSize(15);
        et.setTextColor(0xFFFFFFFF);
        et.setHintTextColor(0x88FFFFFF);
        et.setBackground(NUi.rect(0x33FFFFFF, 20));
        et.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setImeOptions(EditorInfo.IME_ACTION_SEND);
        et.setOnEditorActionListener(new Ime(this));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, NUi.dp(40), 1f);
        ep.leftMargin = NUi.dp(4);
        ep.rightMargin = NUi.dp(8);
        input.addView(et, ep);
        TextView send = NUi.tv(c, "Send", 15, 0xFF2A1A00, true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(NUi.dp(16), 0, NUi.dp(16), 0);
        send.setBackground(NUi.rect(0xFFFFC23A, 20));
        send.setOnClickListener(new Act(this, 2));
        input.addView(send, new LinearLayout.LayoutParams(-2, NUi.dp(40)));
        layer.addView(input, new LayoutParams(-1, -2, Gravity.BOTTOM));

        setVisibility(GONE);
        h.postDelayed(tick, 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        h.removeCallbacks(tick);
        h.postDelayed(tick, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        h.removeCallbacks(tick);
        feedRoom = "";
        feedGen++;
        HttpURLConnection old = feedConn;
        feedConn = null;
        if (old != null) { try { old.disconnect(); } catch (Throwable ignored) {} }
    }

    // ---- layout ----

    public void apply(String json) {
        if (json == null || (json.equals(last) && getVisibility() == VISIBLE)) return;
        last = json;
        try {
            JSONObject j = new JSONObject(json);
            if (!j.optBoolean("show", false)) { setVisibility(GONE); return; }
            float t = (float) j.optDouble("t", 0), hh = (float) j.optDouble("h", 200);
            float sp = (float) j.optDouble("sp", 0);
            // The list starts under the banner; a panel too short for that keeps at least 40 dp.
            float top = Math.min(t + sp, t + hh - 40f);
            LayoutParams lp = (LayoutParams) sv.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = NUi.dp((float) j.optDouble("l", 0));
            lp.topMargin = NUi.dp(top);
            lp.width = NUi.dp((float) Math.max(120, j.optDouble("w", 280)));
            lp.height = NUi.dp(Math.max(40f, t + hh - top));
            sv.setLayoutParams(lp);
            boolean jl = j.optInt("jl", 1) == 1;
            if (jl != joinLines) { joinLines = jl; shown.clear(); }
            setVisibility(VISIBLE);
            relist();
            if (j.optInt("in", 0) == 1 && !inputOpen()) openJ("");
        } catch (Exception e) {
            CrashLog.soft("chat.apply", e);
        }
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
        if (v != VISIBLE) closeInput();
    }

    // ---- the list ----

    /** Redraws from CommentsData.view(); unchanged ids leave the list as it is. */
    void relist() {
        JSONObject v = CommentsData.view();
        JSONArray c = v.optJSONArray("c"), ids = v.optJSONArray("ids");
        ArrayList<String> next = new ArrayList<>();
        ArrayList<JSONObject> data = new ArrayList<>();
        for (int i = 0; c != null && ids != null && i < c.length(); i++) {
            JSONObject r = c.optJSONObject(i);
            if (r == null || (!joinLines && r.optInt("s", 0) == 1)) continue;
            next.add(ids.optString(i, "x" + i));
            data.add(r);
        }
        if (next.equals(shown) && !stick) return;
        boolean atEnd = stick || list.getHeight() <= sv.getHeight()
                || sv.getScrollY() + sv.getHeight() >= list.getHeight() - NUi.dp(30);
        stick = false;
        HashMap<String, View> keep = new HashMap<>();
        list.removeAllViews();
        for (int i = 0; i < next.size(); i++) {
            String id = next.get(i);
            View row = rows.get(id);
            if (row == null || keep.containsKey(id)) row = row(data.get(i));
            keep.put(id, row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = NUi.dp(5);
            list.addView(row, lp);
        }
        rows = keep;
        shown.clear();
        shown.addAll(next);
        if (atEnd) sv.post(new ToEnd(sv, list));
    }

    /** One chat row: level, owner tag and name over the text, a gift or a picture. */
    private View row(JSONObject r) {
        Context c = getContext();
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(NUi.rect(0x40000000, 12));
        b.setPadding(NUi.dp(10), NUi.dp(6), NUi.dp(10), NUi.dp(7));
        String name = r.optString("n", "User");
        String text = r.optString("t", "");
        int lv = r.optInt("lv", 0);
        boolean host = r.optInt("h", 0) == 1;
        if (r.optInt("s", 0) == 1) {
            LinearLayout line = head(r, lv, false);
            TextView w = NUi.tv(c, "Welcome ", 13.5f, 0xFF7FE3FF, false);
            line.addView(w, 0);
            TextView nm = NUi.tv(c, name, 13.5f, 0xFFFFE08A, true);
            nm.setOnClickListener(new Person(this, r));
            line.addView(nm);
            line.addView(NUi.tv(c, " " + text, 13.5f, 0xFF7FE3FF, false));
            b.addView(line);
            return b;
        }
        LinearLayout line = head(r, lv, host);
        TextView nm = NUi.tv(c, name, 13, host ? 0xFFFFD36B : 0xFFB9C3FF, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setMaxWidth(NUi.dp(170));
        nm.setOnClickListener(new Person(this, r));
        line.addView(nm);
        b.addView(line);
        Matcher g = GIFT.matcher(text);
        if (RcImg.is(text)) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(NUi.rect(0x22FFFFFF, 8));
            iv.setOutlineProvider(new NAvatar.Clip(NUi.dp(8)));
            iv.setClipToOutline(true);
            String url = RcImg.url(text);
            NImg.load(iv, new String[]{url}, NUi.dp(140) * 2);
            iv.setOnClickListener(new RcImg.Open(url));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(NUi.dp(140), NUi.dp(140));
            ip.topMargin = NUi.dp(4);
            b.addView(iv, ip);
        } else if (g.matches()) {
            String gn = g.group(1).trim(), gid = g.group(4) == null ? "" : g.group(4);
            String[] look = GiftCtl.look(gid, gn);
            LinearLayout gl = new LinearLayout(c);
            gl.setOrientation(LinearLayout.HORIZONTAL);
            gl.setGravity(Gravity.CENTER_VERTICAL);
            String to = g.group(2) == null ? "" : " to " + g.group(2).trim();
            TextView gt = NUi.tv(c, "sent " + gn + to + " \u00D7" + g.group(3), 14, 0xFFFFC94A, false);
            gl.addView(gt, new LinearLayout.LayoutParams(-2, -2));
            if (look[0].length() > 0) {
                ImageView gi = new ImageView(c);
                gi.setScaleType(ImageView.ScaleType.FIT_CENTER);
                NImg.load(gi, new String[]{FrameKit.abs(look[0])}, NUi.dp(26) * 2);
                LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26));
                gp.leftMargin = NUi.dp(6);
                gl.addView(gi, gp);
            } else if (look[1].length() > 0) {
                gl.addView(NUi.tv(c, " " + look[1], 16, 0xFFFFFFFF, false));
            }
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
            glp.topMargin = NUi.dp(2);
            b.addView(gl, glp);
        } else {
            TextView t = NUi.tv(c, text, 14, 0xFFFFFFFF, false);
            t.setLineSpacing(0, 1.15f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.topMargin = NUi.dp(2);
            b.addView(t, tp);
        }
        return b;
    }

    /** The header line: level badge and, for the room owner, an "Owner" tag. */
    private LinearLayout head(JSONObject r, int lv, boolean host) {
        Context c = getContext();
        LinearLayout line = new LinearLayout(c);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        if (lv > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = NUi.dp(4);
            line.addView(new NLv(c, lv, 16), lp);
        }
        if (host) {
            TextView o = NUi.tv(c, "Owner", 10, 0xFF3A2600, true);
            o.setPadding(NUi.dp(5), 0, NUi.dp(5), 0);
            o.setBackground(NUi.rect(0xFFFFC94A, 6));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2);
            op.rightMargin = NUi.dp(4);
            line.addView(o, op);
        }
        return line;
    }

    /** Opens the card of the person who wrote a row, found by member id or by their ids. */
    void person(JSONObject r) {
        String wm = r.optString("wm", ""), wd = r.optString("wd", "");
        String wu = r.optString("wu", ""), wp = r.optString("wp", "");
        if (wm.length() > 0 && SeatCardCtl.openById(wm)) return;
        if (wu.length() == 0 && wp.length() == 0 && wd.length() == 0) {
            act.natToast("This person left the room");
            return;
        }
        SeatCardCtl.openPerson(r.optString("n", "User"), wu.length() > 0 ? wu : wp, wd);
    }

    // ---- input ----

    /** Opens the input with the given text, e.g. "@Name ", and brings up the keyboard. */
    void openJ(String prefill) {
        if (!RoomState.open() || act.root == null) return;
        String p = prefill == null ? "" : prefill;
        if (!inputOpen()) {
            ViewGroup old = (ViewGroup) layer.getParent();
            if (old != null) old.removeView(layer);
            act.root.addView(layer, new LayoutParams(-1, -1));
        }
        et.setText(p);
        et.setSelection(p.length());
        et.requestFocus();
        et.post(new ShowKb(et));
        h.post(new Lift(this));
    }

    /** After my own send: empty the input, close it and follow the end of the list. */
    void sent() {
        et.setText("");
        closeInput();
        stick = true;
        relist();
    }

    /** Back closes an open input; false when there was none. */
    boolean onBack() {
        if (!inputOpen()) return false;
        closeInput();
        return true;
    }

    private boolean inputOpen() { return layer != null && layer.getParent() != null; }

    private void closeInput() {
        if (!inputOpen()) return;
        // The keyboard is closed while the field is still attached, since it needs its window.
        try {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(et.getWindowToken(), 0);
        } catch (Exception ignored) {}
        et.clearFocus();
        ((ViewGroup) layer.getParent()).removeView(layer);
    }

    private void send() {
        String s = et.getText().toString().trim();
        if (s.length() == 0) return;
        RoomSend.send(s, 2, ++seq, true);
    }

    /** Keeps the open input on top of the keyboard: its bottom follows the visible window. */
    void lift() {
        if (!inputOpen()) return;
        Rect r = new Rect();
        layer.getWindowVisibleDisplayFrame(r);
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        int bottom = Math.max(0, at[1] + layer.getHeight() - r.bottom);
        LayoutParams lp = (LayoutParams) input.getLayoutParams();
        if (lp.bottomMargin != bottom) { lp.bottomMargin = bottom; input.setLayoutParams(lp); }
        h.postDelayed(new Lift(this), 120);
    }

    static final class Lift implements Runnable {
        final NRoomChat v; Lift(NRoomChat v) { this.v = v; }
        @Override public void run() { v.lift(); }
    }

    static final class ShowKb implements Runnable {
        final EditText e; ShowKb(EditText e) { this.e = e; }
        @Override public void run() {
            try {
                InputMethodManager im = (InputMethodManager) e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) im.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception ignored) {}
        }
    }

    /** 0 closes the input, 1 picks a photo, 2 sends. */
    static final class Act implements View.OnClickListener {
        final NRoomChat v; final int what;
        Act(NRoomChat v, int w) { this.v = v; what = w; }
        @Override public void onClick(View x) {
            if (what == 0) v.closeInput();
            else if (what == 1) { v.closeInput(); RcImg.pick(); }
            else v.send();
        }
    }

    static final class Ime implements TextView.OnEditorActionListener {
        final NRoomChat v; Ime(NRoomChat v) { this.v = v; }
        @Override public boolean onEditorAction(TextView t, int id, KeyEvent e) {
            if (id == EditorInfo.IME_ACTION_SEND || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && e.getAction() == KeyEvent.ACTION_DOWN)) { v.send(); return true; }
            return false;
        }
    }

    static final class Person implements View.OnClickListener {
        final NRoomChat v; final JSONObject r;
        Person(NRoomChat v, JSONObject r) { this.v = v; this.r = r; }
        @Override public void onClick(View x) { v.person(r); }
    }

    static final class ToEnd implements Runnable {
        final ScrollView s; final View content;
        ToEnd(ScrollView s, View c) { this.s = s; content = c; }
        @Override public void run() { s.scrollTo(0, Math.max(0, content.getHeight() - s.getHeight())); }
    }

    // ---- the comment feed ----

    /** Follows the current room: one worker per room, none outside a room. */
    void feedTick() {
        String room = RoomState.open() ? RoomSend.room() : "";
        if (room.equals(feedRoom)) return;
        feedRoom = room;
        int g = ++feedGen;
        HttpURLConnection old = feedConn;
        feedConn = null;
        if (old != null) { try { old.disconnect(); } catch (Throwable ignored) {} }
        if (room.length() == 0 || Api.base().length() == 0) return;
        CommentsData.clear(room);
        relist();
        Thread t = new Thread(new Feed(this, room, g), "room-comments");
        t.setDaemon(true);
        t.start();
    }

    boolean feedLive(int g) { return g == feedGen; }

    /** Main thread: one batch of comments for a room; history batches skip the gift effects. */
    void take(String room, String payload, boolean history) {
        if (!room.equals(RoomSend.room())) return;
        try {
            JSONObject o = new JSONObject(payload);
            boolean lv = CommentsData.setLv(payload);
            String lines = CommentsData.fromStream(payload);
            int added = lines == null ? 0 : CommentsData.add(room, lines);
            JSONArray all = o.optJSONArray("comments");
            if (all != null && all.length() > 0) {
                RoomSig.polled(all);
                if (!history) GiftFx.take(all);
            }
            if (added > 0 || lv) relist();
        } catch (Exception e) {
            CrashLog.soft("chat.take", e);
        }
    }

    static final class FeedTick implements Runnable {
        final NRoomChat v; FeedTick(NRoomChat v) { this.v = v; }
        @Override public void run() {
            try { v.feedTick(); } catch (Throwable t) { CrashLog.soft("chat.feed", t); }
            v.h.postDelayed(this, 1000);
        }
    }

    static final class Deliver implements Runnable {
        final NRoomChat v; final String room, payload; final boolean history;
        Deliver(NRoomChat v, String room, String payload, boolean history) {
            this.v = v; this.room = room; this.payload = payload; this.history = history;
        }
        @Override public void run() { v.take(room, payload, history); }
    }

    /** One room's feed thread: history, then the stream, polling while the stream is down. */
    static final class Feed implements Runnable {
        final NRoomChat v; final String room; final int gen;
        long after = 0;
        Feed(NRoomChat v, String room, int gen) { this.v = v; this.room = room; this.gen = gen; }

        @Override public void run() {
            boolean history = true;
            long pollUntil = 0;
            while (v.feedLive(gen)) {
                if (history || System.currentTimeMillis() < pollUntil) {
                    Api.Result r = Api.getSync("/api/comments?room=" + Api.enc(room) + "&after=" + after, 2, 8000);
                    if (r.ok && r.json != null) { hand(r.json, history); history = false; }
                    if (!history && System.currentTimeMillis() >= pollUntil) continue;
                    nap(1500);
                    continue;
                }
                if (!stream()) pollUntil = System.currentTimeMillis() + 30000;
                else nap(2000);
            }
        }

        /** Advances the watermark past the batch and passes it to the main thread. */
        void hand(JSONObject o, boolean history) {
            JSONArray a = o.optJSONArray("comments");
            if (a == null || a.length() == 0) {
                if (o.has("me") || o.has("u")) v.h.post(new Deliver(v, room, o.toString(), history));
                return;
            }
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c != null && c.optLong("id", 0) > after) after = c.optLong("id", 0);
            }
            v.h.post(new Deliver(v, room, o.toString(), history));
        }

        /**
         * Reads the event stream until it ends; true when it was open (HTTP 200). Each "data:"
         * line holds {"comments":[...]} or a single comment.
         */
        boolean stream() {
            HttpURLConnection c = null;
            boolean open = false;
            try {
                c = (HttpURLConnection) new URL(Api.base() + "/api/comments/stream?room=" + Api.enc(room)
                        + "&after=" + after).openConnection();
                AppSig.sign(c);
                c.setConnectTimeout(8000);
                c.setReadTimeout(45000);
                c.setRequestProperty("Accept", "text/event-stream");
                c.setRequestProperty("User-Agent", "VoiceRoomApp");
                if (!v.feedLive(gen)) return true;
                v.feedConn = c;
                if (c.getResponseCode() != 200) return false;
                open = true;
                CommentsData.streamStart();
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String ln;
                while (v.feedLive(gen) && (ln = br.readLine()) != null) {
                    if (!ln.startsWith("data:")) continue;
                    String d = ln.substring(5).trim();
                    if (d.length() == 0) continue;
                    try {
                        JSONObject ev = new JSONObject(d);
                        if (ev.optJSONArray("comments") == null) {
                            if (ev.optString("body", "").length() == 0) continue;
                            ev = new JSONObject().put("comments", new JSONArray().put(ev));
                        }
                        hand(ev, false);
                    } catch (Exception ignored) {}
                }
                br.close();
            } catch (Throwable t) {
                // Ends the stream; the loop reconnects or polls.
            } finally {
                if (c != null) { try { c.disconnect(); } catch (Throwable ignored) {} }
                if (v.feedConn == c) v.feedConn = null;
            }
            return open;
        }

        void nap(long ms) {
            try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
