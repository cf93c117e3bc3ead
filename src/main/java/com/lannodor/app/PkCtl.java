/*
 * Mirrors the server's group PK state for the open room and drives the PK view and dialogs from
 * it. init starts two main-looper runnables that reschedule themselves: Poll fetches the state and
 * hands it to Got, which passes it to take, and Tick refreshes the countdown on the PK view. take
 * stores the JSON, the time it arrived and its room in shared static fields, and on, left and side
 * read those fields to decide whether a PK runs and which group a seat belongs to. The start sheet
 * is built by view and rebuilt by redraw. Its buttons route through Btn to start, askStop, rules
 * and king, and start and stop post to the server and feed the reply back through take.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

// Group PK: reads the server's PK state for the open room, draws the running
// PK, shows the start / end screen, the rules, the ranking and the result.
final class PkCtl {
    /**
     * All members are static, so no instance is ever made.
     */
    private PkCtl() {}

    /**
     * Shown by rules() through fxPage.info; the minutes named in rule 5 are the same as MINS.
     */
    static final String RULES =
            "1. Users are divided into two groups - the Red group (left seats) and the Blue group (right seats).\n\n"
       + "2. The score of a seat is the coins of the gifts it receives during the PK. Lucky gifts count 20% of their coins. The group with the higher score wins.\n\n"
       + "3. If a user leaves the seats during the PK, gifts to them do not count for any group.\n\n"
       + "4. If a user moves to a seat of the other group during the PK, the new gifts count for the new group.\n\n"
       + "5. Only the room owner can start or end a PK. PK time: 5, 10, 15 or 20 minutes.\n\n"
       + "6. PK King: every coin sent in a PK counts for the weekly PK Supporter and PK Room ranking. The TOP 10 get rewards every Monday.";
    // The minute choices: 5/10/15/20 min
    static final int[] MINS = {5, 10, 15, 20};

    /**
     * The activity that every view, dialog and toast is built on; it is null until init runs, and
     * each entry point checks for that.
     */
    private static MainActivity act;
    /**
     * Poll and Tick are posted here, so they run on the main thread and may touch views directly.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    // Seats per row
    static volatile int cols = 4;

    /**
     * Must be called once with the activity. Each runnable reposts itself, so a second call would
     * start a second Poll and Tick chain and double the polling. The first poll comes after 3s and
     * the first tick after 1s.
     */
    static void init(MainActivity activity) {
        act = activity;
        uiHandler.postDelayed(new Poll(), 3000);
        uiHandler.postDelayed(new Tick(), 1000);
    }

    /**
     * The reschedule sits outside the try, so an exception in the request or in the view never
     * breaks the chain. It keeps polling even outside a room.
     */
    static final class Poll implements Runnable { public void run() {
        try {
            if (inRoom()) {
                // The room is captured now and given to Got, so a reply that arrives after the
                // user switched rooms is dropped there.
                final String room = RoomSend.room();
                Api.get("/api/pk/state?room=" + Api.enc(room), 2,
                        new Got(room));
            } else if (st != null) {
                // Left the room - hide the PK view
                st = null;
                // Clearing st also makes on() false, so Poll falls back to 4s and Tick to 5s.
                if (act != null && act.pkView != null) act.pkView.show(null, 0);
            }
        } catch (Throwable ignored) {
        }
        // 2s while a PK runs, 4s otherwise
        uiHandler.postDelayed(this, on() ? 2000 : 4000);
    } }

    /**
     * on() is read once per run so the view update and the next delay agree. When no PK runs, -1
     * is passed instead of seconds. When the app is in the background and no PK runs, the view is
     * left alone but the chain still reposts.
     */
    static final class Tick implements Runnable { public void run() {
        final boolean live = on();
        // The PK timer moves every second while a PK runs and the app is in
        // front; otherwise it is refreshed every 5s
        if (MainActivity.isFront || live) {
            try {
                if (act != null && act.pkView != null)
                    act.pkView.tick(live ? left() : -1);
            } catch (Throwable ignored) {
            }
        }
        uiHandler.postDelayed(this, (live && MainActivity.isFront)
                ? 1000 : 5000);
    } }

    /**
     * The room counts as open only when roomTop is visible and RoomSend.room() is non-empty. Any
     * exception while reading them counts as not in a room.
     */
    private static boolean inRoom() {
        try {
            return act != null && act.roomTop != null
                    && act.roomTop.getVisibility() == View.VISIBLE
                    && RoomSend.room().length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== state =========================================================
    private static JSONObject st = null;
    /**
     * Wall-clock milliseconds when st was stored; left() subtracts the time since then from the
     * server's "left".
     */
    private static long stAt = 0;
    /**
     * on() requires this to equal the current room, so a state left over from an earlier room
     * never shows as running.
     */
    private static String stRoom = "";
    /**
     * The "at" of the last result handled, per room. Every poll repeats the result, and one whose
     * "at" equals its room's entry is ignored, so each result pops up once. A result with "at" 0
     * or missing is never shown.
     */
    private static final Map<String, Long> shownBy = new HashMap<>();
    // The room we last saw a live PK in - so that one can announce its result
    private static String seenOn = "";

    /**
     * The local countdown also ends the PK at zero, even before the next poll reports it.
     */
    static boolean on() {
        return st != null && st.optBoolean("on", false)
                && stRoom.equals(RoomSend.room()) && left() > 0;
    }

    // The running PK's seconds - counted down on the phone too, so the clock
    // moves between polls.
    static long left() {
        if (st == null) return 0;
        // Example: the server said 300 at stAt and 42900 ms have passed; integer division gives
        // 42, so 258 is returned. After 300s it clamps at 0.
        long l = st.optLong("left", 0)
                - (System.currentTimeMillis() - stAt) / 1000;
        return Math.max(0, l);
    }

    // Which side a seat (by number) is on with the current cols: "r" = red,
    // "b" = blue, "" = no PK.
    static String side(int seat) {
        // Seat numbers start at 1, so a seat of 0 or below gives "" just like no PK.
        if (seat < 1 || !on()) return "";
        final int c = Math.max(1, cols);
        // Example with cols 4: seats 1, 2, 5 and 6 land in columns 0 and 1, below 4/2, so red;
        // seats 3, 4, 7 and 8 are blue. With cols 5, c/2 is 2, so the middle column is blue. The
        // max(1, …) keeps a cols of 0 from dividing by zero.
        final int col = (seat - 1) % c;
        return col < c / 2 ? "r" : "b";
    }

    // The side a user is on by its seat; for yourself the local seat is used.
    static String sideOf(JSONObject u) {
        if (u == null) return "";
        // A missing "seat" reads as 0, which side maps to "". An empty youId never matches, and
        // then only the JSON seat is used.
        int s = u.optInt("seat", 0);
        final String me = SeatsData.youId();
        if (me.length() > 0 && me.equals(u.optString("id", ""))) s = SeatCtl.mySeat();
        return side(s);
    }

    /**
     * The state and its timestamp are stored before show, so the seconds handed to pkView come
     * from the fresh "left". The view gets the state only when "on" is true; otherwise null hides
     * it.
     */
    private static void take(String room, JSONObject s) {
        st = s;
        stAt = System.currentTimeMillis();
        stRoom = room;
        if (act != null && act.pkView != null)
            act.pkView.show(s.optBoolean("on", false) ? s : null, left());
        // seenOn is updated before the result check, so a reply that is still on and already
        // carries a result can show it.
        if (s.optBoolean("on", false)) seenOn = room;
        final JSONObject res = s.optJSONObject("res");
        final Long seenAt = shownBy.get(room);
        if (res != null && res.optLong("at", 0) != (seenAt == null ? 0 : seenAt)) {
            // shownBy is updated before the room check. A result from a room where the PK was
            // never seen live is therefore marked handled and never shown later.
            shownBy.put(room, res.optLong("at", 0));
            // The result is only shown in the room where the PK was seen running
            if (!room.equals(seenOn)) return;
            result(res);
        }
    }

    private static void result(JSONObject r) {
        // Dropped when no room is open; shownBy is already updated, so it is not retried.
        if (act == null || !inRoom()) return;
        try {
            // Only "red" and "blue" pick a winner headline; any other value, including a missing
            // one, reads as a draw.
            final String win = r.optString("win");
            final android.app.Dialog d = new android.app.Dialog(act);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout l = new LinearLayout(act);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER_HORIZONTAL);
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF2E8A, 0xFF7A3CFF, 0xFF2F7BFF});
            bg.setCornerRadius(NUi.dp(22));
            bg.setStroke(NUi.dp(2), 0xFFFFD36B); // gold border
            l.setBackground(bg);
            l.setPadding(NUi.dp(20), NUi.dp(20), NUi.dp(20), NUi.dp(18));
            l.addView(NUi.tv(act, "PK Result", 22, 0xFFFFE04A, true));
            // Who won
            String head = win.equals("red") ? "🏆 Red group wins!"
                    : win.equals("blue") ? "🏆 Blue group wins!" : "🤝 It's a draw!";
            TextView hd = NUi.tv(act, head, 20, 0xFFFFFFFF, true);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
            hp.topMargin = NUi.dp(12);
            l.addView(hd, hp);
            // The final points - red against blue
            LinearLayout score = new LinearLayout(act);
            score.setOrientation(LinearLayout.HORIZONTAL);
            score.setGravity(Gravity.CENTER);
            // optLong makes a missing total show as 0.
            TextView rs = NUi.tv(act, "★ " + NPkKing.fmt(r.optLong("red")),
                    18, 0xFFFFFFFF, true);
            rs.setBackground(NUi.rect(0xFFE8197A, 16));
            rs.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
            TextView bs = NUi.tv(act, NPkKing.fmt(r.optLong("blue")) + " ★",
                    18, 0xFFFFFFFF, true);
            bs.setBackground(NUi.rect(0xFF2F7BFF, 16));
            bs.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
            score.addView(rs);
            score.addView(NUi.tv(act, "  VS  ", 16, 0xFFFFE04A, true));
            score.addView(bs);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.topMargin = NUi.dp(14);
            l.addView(score, sp);
            TextView ok = NUi.tv(act, "OK", 17, 0xFF5A1A6A, true);
            ok.setGravity(Gravity.CENTER);
            ok.setBackground(NUi.rect(0xFFFFD84A, 24));
            ok.setPadding(0, NUi.dp(10), 0, NUi.dp(10));
            ok.setOnClickListener(new LbCtl.Shut(d));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1, -2);
            op.topMargin = NUi.dp(18);
            l.addView(ok, op);
            d.setContentView(l);
            if (d.getWindow() != null)
                d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            d.show();
            // The width is set after show to 84% of the screen, e.g. 1080 px gives 907 (907.2
            // truncated).
            if (d.getWindow() != null)
                d.getWindow().setLayout(
                        (int) (act.getResources().getDisplayMetrics().widthPixels * 0.84f), -2);
        } catch (Throwable ignored) {
        }
    }

    // ===== the PK screen =================================================
    private static Dialog dlg = null;
    /**
     * An index into MINS, not minutes. It defaults to 0 (5 min) and keeps its value between
     * openings of the sheet.
     */
    private static int pick = 0; // the minutes choice

    /**
     * Needs only a room id, not ownership: non-owners see the sheet with a grey Send and a note.
     * The window is transparent, bottom-anchored and full width.
     */
    static void openStart() {
        if (act == null) return;
        if (RoomSend.room().length() == 0) {
            act.natToast("Open a room first");
            return;
        }
        try {
            dlg = new Dialog(act);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(view());
            Window w = dlg.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(0x00000000));
                w.setGravity(Gravity.BOTTOM);
                w.setLayout(-1, -2);
            }
            dlg.show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the whole sheet from pick, busy and on(). It does nothing while the sheet is
     * closed, so start can call it at any time.
     */
    private static void redraw() {
        try {
            if (dlg != null && dlg.isShowing()) dlg.setContentView(view());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Two branches on on(): with no PK it shows the minute buttons and Send; with a PK running it
     * shows the remaining time and, for owners only, End PK. That time is a snapshot taken when
     * the view is built and changes only on redraw.
     */
    private static View view() {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF3D7F, 0xFF8A3CFF, 0xFF2F6BFF});
        float tr = NUi.dp(24);
        // The radii go in corner pairs from top-left clockwise, so only the top corners are
        // rounded and the sheet sits flush on the bottom edge.
        bg.setCornerRadii(new float[]{tr, tr, tr, tr, 0, 0, 0, 0});
        root.setBackground(bg);
        root.setPadding(NUi.dp(14), NUi.dp(14), NUi.dp(14), NUi.dp(0));
        // Header - the ranking button, the title and the rules button
        FrameLayout head = new FrameLayout(act);
        TextView king = NUi.tv(act, "Ranking >", 14, 0xFFFFFFFF, false);
        king.setBackground(NUi.rect(0x66000000, 16));
        king.setPadding(NUi.dp(12), NUi.dp(5), NUi.dp(12), NUi.dp(5));
        king.setOnClickListener(new Btn("king", 0));
        head.addView(king, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        head.addView(NUi.tv(act, "Group PK", 24, 0xFFFFF04A, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // "?" opens the rules
        TextView rb = NUi.tv(act, "?", 16, 0xFFFFFFFF, true);
        rb.setGravity(Gravity.CENTER);
        rb.setBackground(NRoomSheets.shape(0x00000000, 14, 0xFFFFFFFF, 2));
        rb.setOnClickListener(new Btn("rules", 0));
        head.addView(rb, new FrameLayout.LayoutParams(NUi.dp(28), NUi.dp(28),
                Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        root.addView(head, new LinearLayout.LayoutParams(-1, NUi.dp(44)));
        // The white card with the start UI
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(0xFFFFFFFF);
        float cr = NUi.dp(18);
        cbg.setCornerRadii(new float[]{cr, cr, cr, cr, 0, 0, 0, 0});
        card.setBackground(cbg);
        card.setPadding(NUi.dp(18), NUi.dp(18), NUi.dp(18), NUi.dp(28));
        if (!on()) {
            card.addView(NUi.tv(act, "PK time", 18, 0xFF4A1E00, true));
            // The minute buttons - 5/10/15/20 min
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < MINS.length; i++) {
                // Each button's Btn carries its index, and a click on it redraws the row with the
                // new selection.
                final boolean sel = i == pick;
                TextView b = NUi.tv(act, "" + MINS[i] + " min", 16,
                        sel ? 0xFFFFFFFF : 0xFF4A1E00, true);
                b.setGravity(Gravity.CENTER);
                b.setBackground(NUi.rect(sel ? 0xFFF5285A : 0xFFFFECEE, 22));
                b.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(10));
                b.setOnClickListener(new Btn("m", i));
                // Width 0 with weight 1 shares the row equally among the buttons; the last one has
                // no right margin.
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1);
                bp.rightMargin = NUi.dp(i < MINS.length - 1 ? 8 : 0);
                row.addView(b, bp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = NUi.dp(12);
            card.addView(row, rp);
            if (!RoomSend.own()) {
                TextView nn = NUi.tv(act, "Only the room owner can start a PK.", 14, 0xFF999999, false);
                LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-2, -2);
                np.topMargin = NUi.dp(14);
                card.addView(nn, np);
            }
            // Shows "Starting…" while the request is in flight; start() also ignores clicks while
            // busy.
            TextView send = NUi.tv(act, busy ? "Starting…" : "Send", 20, 0xFFFFFFFF, true);
            send.setGravity(Gravity.CENTER);
            // Non-owners still get a clickable button, and start() turns them away with a toast.
            send.setBackground(NUi.rect(RoomSend.own() ? 0xFFF5285A : 0xFFCCCCCC, 26));
            send.setPadding(0, NUi.dp(12), 0, NUi.dp(12));
            send.setOnClickListener(new Btn("start", 0));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.topMargin = NUi.dp(26);
            sp.leftMargin = NUi.dp(30);
            sp.rightMargin = NUi.dp(30);
            card.addView(send, sp);
        } else {
            card.addView(NUi.tv(act, "A PK is running: "
                    + NPkKing.mmss(left()) + " left",
                    17, 0xFF4A1E00, true));
            if (RoomSend.own()) {
                TextView stop = NUi.tv(act, "End PK", 20, 0xFFFFFFFF, true);
                stop.setGravity(Gravity.CENTER);
                stop.setBackground(NUi.rect(0xFF555A6A, 26));
                stop.setPadding(0, NUi.dp(12), 0, NUi.dp(12));
                stop.setOnClickListener(new Btn("stop", 0));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
                tp.topMargin = NUi.dp(22);
                tp.leftMargin = NUi.dp(30);
                tp.rightMargin = NUi.dp(30);
                card.addView(stop, tp);
            }
        }
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = NUi.dp(8);
        root.addView(card, cp);
        return root;
    }

    /**
     * One listener class for every button, dispatching on the action string; i is only used for
     * "m".
     */
    static final class Btn implements View.OnClickListener {
        final String action;
        final int i;
        Btn(String action, int i) {
            this.action = action;
            this.i = i;
        }
        @Override
        public void onClick(View v) {
            if (action.equals("m")) {
                pick = i;
                redraw();
            } else if (action.equals("rules")) rules();
            else if (action.equals("king")) {
                // Ranking closes the start sheet before opening; rules leave it open.
                shut();
                king();
            } else if (action.equals("start")) start();
            else if (action.equals("stop")) askStop();
        }
    }

    static void rules() {
        if (act != null && act.fxPage != null) act.fxPage.info("Group PK rules", "Group PK", RULES);
    }

    static void king() {
        if (act != null && act.pkKing != null) act.pkKing.open();
    }

    /**
     * Errors from dismiss are ignored and dlg is cleared, so redraw does nothing until openStart
     * builds a new sheet.
     */
    private static void shut() {
        try {
            if (dlg != null) dlg.dismiss();
        } catch (Throwable ignored) {
        }
        dlg = null;
    }

    /**
     * Set by start and cleared in Started.done or when sending fails, so a second tap cannot send
     * a second start.
     */
    private static volatile boolean busy = false;

    private static void start() {
        // The checks run in order: a request in flight, ownership, then video or music.
        if (busy || act == null) return;
        if (!RoomSend.own()) {
            act.natToast("Only the room owner can start a PK");
            return;
        }
        // A PK cannot start while video or music is on
        if (VrCtl.on()) {
            act.natToast("Video / Music is on - close the video first, then start PK");
            return;
        }
        busy = true;
        redraw();
        try {
            // A blank room name falls back to the user's own name. The starter's name prefers
            // PeopleCtl.myName.
            final String rn = RoomMeta.name().trim().length() > 0
                    ? RoomMeta.name().trim() : RoomMeta.myName();
            final String me = PeopleCtl.myName.length() > 0 ? PeopleCtl.myName
                    : RoomMeta.myName();
            // The same room id goes in the body and to Started, so the reply is stored under the
            // room the PK was started in.
            Api.post("/api/pk/start", new JSONObject()
                    .put("did", HomeData.myRid()).put("room", RoomSend.room())
                    .put("mins", MINS[pick]).put("name", me).put("rname", rn),
                    2, new Started(RoomSend.room(), me));
        } catch (Exception e) {
            // If building the JSON or posting throws, busy is reset and the sheet redrawn so Send
            // works again.
            busy = false;
            redraw();
        }
    }

    static void askStop() {
        // Only owners get the confirmation; for others nothing happens. A null Cancel listener
        // just closes the dialog.
        if (act == null || !RoomSend.own()) return;
        try {
            new AlertDialog.Builder(act)
                    .setMessage("End the PK now?")
                    .setPositiveButton("End PK", new StopYes())
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles the start reply. busy is cleared first, even if the activity is gone.
     */
    static final class Started implements Api.Callback {
        final String room, nm;
        Started(String r, String n) { room = r; nm = n; }
        public void done(Api.Result res) {
            busy = false;
            if (act == null) return;
            // On failure the sheet stays open and the redraw turns "Starting…" back into Send. The
            // toast shows the server's error when it has one, else a generic message.
            if (res == null || !res.ok || res.json == null) {
                redraw();
                act.natToast(res != null && res.error().length() > 0
                        ? res.error() : "Could not start - try again");
                return;
            }
            // On success the sheet closes, and the reply becomes the state at once through take
            // without waiting for a poll. Only then is the start message sent to the room.
            shut();
            take(room, res.json);
            // Announce the start in the room
            RoomSend.send("⚔️ The PK mode was started by " + nm, 4, 0, false);
        }
    }

    /**
     * The sheet closes before the request. The reply goes through Got, the same path as a poll, so
     * the end shows at once and any result in it can pop up.
     */
    static final class StopYes implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface d, int w) {
            shut();
            try {
                Api.post("/api/pk/stop", new JSONObject()
                        .put("did", HomeData.myRid()).put("room", RoomSend.room()),
                        2, new Got(RoomSend.room()));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shared by Poll and StopYes. A failed or empty reply leaves the old state untouched, so the
     * countdown keeps running locally until a good poll arrives.
     */
    static final class Got implements Api.Callback {
        final String room;
        Got(String r) { room = r; }
        public void done(Api.Result res) {
            if (res == null || !res.ok || res.json == null) return;
            if (!room.equals(RoomSend.room())) return;   // a later room's state wins
            take(room, res.json);
        }
    }
}
