/*
 * The official support room "101". Statically it answers who is in charge there (the user's
 * Official or V-Official tag), whether it is the user's turn and on which guest seat (5 to 8), and
 * the room's custom name and photo; it also supplies the raised card background the room header
 * uses. As a view it is the "Join Support" pill that sits over the empty middle of the room bar in
 * room 101, where the message field is hidden: a guest joins the support queue with it, sees the
 * wait, then takes the seat an Official assigned. Officials get the queue and an inspector of the
 * room's members from the header buttons. A one-second main-thread tick, started by init, keeps the
 * pill placed, polls the queue every 3 s while in the room, pushes the queue size to the header and
 * re-themes the backdrop when the room changes. Server calls go to /api/support101/ (info, queue,
 * join, leave, accept, done, kick, ban).
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Support room 101: roles, queue turns, custom look, and the Join Support pill. */
public class NSupport101Bar extends FrameLayout {

    static final String ROOM = "101";
    /** Guest seats an Official can hand out; seats 1 to 4 are for Officials. */
    static final int FIRST_SEAT = 5, LAST_SEAT = 8;

    private static MainActivity act;
    private static NSupport101Bar bar;
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final Tick TICK = new Tick();

    /** Custom name and photo from /api/support101/info; "" until set. */
    private static volatile String name = "", photo = "";
    private static volatile long infoAt = 0;

    /** The last queue answer: waiting entries and assigned turns. */
    private static volatile JSONArray queue = new JSONArray(), turns = new JSONArray();
    /** True once a queue answer arrived for this visit of the room. */
    private static volatile boolean queueKnown = false;
    private static long queueAt = 0;
    private static boolean busy = false;
    /** The support-room state seen by the last tick, to notice entering and leaving. */
    private static boolean wasIn = false;

    private final TextView pill;

    private NSupport101Bar(Context c) {
        super(c);
        NUi.init(c);
        pill = NUi.tv(c, "Join Support", 15, 0xFFFFFFFF, true);
        pill.setGravity(Gravity.CENTER);
        pill.setSingleLine(true);
        pill.setEllipsize(android.text.TextUtils.TruncateAt.END);
        pill.setPadding(NUi.dp(18), 0, NUi.dp(18), 0);
        pill.setBackground(card3d(0xFF3B82F6, 0xFF1D4ED8, 0xCCBFDBFE, 20));
        pill.setOnClickListener(new PillTap());
        addView(pill, new LayoutParams(LayoutParams.WRAP_CONTENT, NUi.dp(40), Gravity.CENTER));
        setVisibility(GONE);
    }

    /** Keeps the activity, loads the room's name and photo for Home's 101 tile and starts the tick
     *  that places the pill and polls the queue. */
    static void init(MainActivity a) {
        if (bar != null && act != a) {
            if (bar.getParent() instanceof ViewGroup) ((ViewGroup) bar.getParent()).removeView(bar);
            bar = null;
        }
        act = a;
        info();
        H.removeCallbacks(TICK);
        H.postDelayed(TICK, 1000);
    }

    // ---- facade ----

    /** The room on screen is the support room. */
    static boolean isSupportRoom() {
        return ROOM.equals(RoomState.key()) && RoomState.open();
    }

    /** "official", "vofficial" or "" for the signed-in user. */
    static String myRole() {
        OfficialCtl.maybeLoad();
        return OfficialCtl.tagOf(Api.sid(), myUid());
    }

    static boolean isOfficialOrV() { return myRole().length() > 0; }

    /** An Official has assigned this user a guest seat. */
    static boolean isMyTurn() { return myAssignedSeat() > 0; }

    /** The guest seat (5 to 8) assigned to this user, or 0. */
    static int myAssignedSeat() {
        JSONObject t = find(turns, Api.sid());
        int s = t == null ? 0 : t.optInt("seat", 0);
        return s >= FIRST_SEAT && s <= LAST_SEAT ? s : 0;
    }

    /** The custom room name, "" when none. */
    static String roomName() { info(); return name; }

    /** The custom room photo URL, "" when none. */
    static String roomPhoto() { info(); return photo; }

    /**
     * A raised card: a top-to-bottom gradient face with an edge-coloured rim, over a darker lip
     * 2 dp lower that reads as its side.
     */
    static Drawable card3d(int top, int bottom, int edge, int radiusDp) {
        float r = NUi.dp(radiusDp);
        GradientDrawable lip = new GradientDrawable();
        lip.setColor(darker(bottom));
        lip.setCornerRadius(r);
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        face.setCornerRadius(r);
        face.setStroke(Math.max(1, NUi.dp(1)), edge);
        LayerDrawable d = new LayerDrawable(new Drawable[]{lip, face});
        d.setLayerInset(0, 0, NUi.dp(2), 0, 0);
        d.setLayerInset(1, 0, 0, 0, NUi.dp(2));
        return d;
    }

    /** Officials: the waiting queue and assigned turns, each with its actions. */
    static void openQueue() {
        if (act == null) return;
        if (!isSupportRoom() || !isOfficialOrV()) { act.natToast("Only Officials can manage the support queue"); return; }
        ArrayList<JSONObject> rows = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < turns.length(); i++) {
            JSONObject t = turns.optJSONObject(i);
            if (t == null) continue;
            rows.add(t);
            labels.add("Seat " + t.optInt("seat", 0) + " · " + who(t));
        }
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject q = queue.optJSONObject(i);
            if (q == null) continue;
            rows.add(q);
            long at = q.optLong("at", 0);
            labels.add("#" + (i + 1) + " · " + who(q) + (at > 0 ? " · waiting " + Math.max(0, (now - at) / 60) + " min" : ""));
        }
        if (rows.isEmpty()) { act.natToast("Nobody is waiting for support"); return; }
        try {
            new AlertDialog.Builder(act).setTitle("Support queue (" + queue.length() + ")")
                    .setItems(labels.toArray(new String[0]), new QueuePick(rows))
                    .setNegativeButton("Close", null).show();
        } catch (Exception ignored) {}
    }

    /** Officials: everyone in the room with seat and ID; a pick opens that person's card. */
    static void openInspector() {
        if (act == null) return;
        if (!isOfficialOrV()) return;
        ArrayList<JSONObject> rows = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        JSONArray[] srcs = {SeatsData.snapshot(), PeopleData.audience()};
        for (JSONArray src : srcs) {
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject m = src.optJSONObject(i);
                if (m == null) continue;
                String id = m.optString("id", "");
                if (id.length() == 0 || seen.contains(id)) continue;
                seen.add(id);
                int seat = m.optInt("seat", 0);
                boolean h = SeatCardCtl.truthy(m.opt("host"));
                String uid = SeatCardCtl.mid(m);
                rows.add(m);
                labels.add((h ? "Host" : seat > 0 ? "No." + seat : "Audience") + " · "
                        + m.optString("name", "User") + (uid.length() > 0 ? " · ID " + OfficialCtl.displayId(uid) : ""));
            }
        }
        if (rows.isEmpty()) { act.natToast("Nobody is in this room yet"); return; }
        try {
            new AlertDialog.Builder(act).setTitle("Room members (" + rows.size() + ")")
                    .setItems(labels.toArray(new String[0]), new InspectPick(rows))
                    .setNegativeButton("Close", null).show();
        } catch (Exception ignored) {}
    }

    /** Removes a person's support turn on the server after an Official took them off a seat. */
    static void kickFromServer(String uid) {
        if (uid == null || uid.length() == 0) return;
        try {
            Api.post("/api/support101/kick", new JSONObject().put("uid", uid).put("by", Api.sid()), 2, new Refresh());
        } catch (Exception ignored) {}
    }

    /** Records a kick ("kick") or block ("block") from the support room on the server. */
    static void roomBanFromServer(String key, String who, String kind) {
        if (key == null || key.length() == 0) return;
        try {
            Api.post("/api/support101/ban", new JSONObject().put("key", key).put("name", who == null ? "" : who)
                    .put("kind", "block".equals(kind) ? "block" : "kick").put("by", Api.sid()), 2, new Refresh());
        } catch (Exception ignored) {}
    }

    // ---- helpers ----

    private static String myUid() {
        JSONObject me = OnbCtl.meSnap();
        return me != null ? me.optString("id", "") : "";
    }

    private static String who(JSONObject o) {
        String n = o.optString("name", "User");
        String uid = o.optString("uid", "");
        return n + (uid.length() > 0 ? " (ID " + OfficialCtl.displayId(uid) + ")" : "");
    }

    private static JSONObject find(JSONArray a, String id) {
        if (id == null || id.length() == 0) return null;
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id", ""))) return o;
        }
        return null;
    }

    /** My 1-based place in the waiting queue, or 0. */
    private static int myPlace() {
        String me = Api.sid();
        for (int i = 0; me.length() > 0 && i < queue.length(); i++) {
            JSONObject o = queue.optJSONObject(i);
            if (o != null && me.equals(o.optString("id", ""))) return i + 1;
        }
        return 0;
    }

    private static int darker(int c) {
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        return (c & 0xFF000000) | ((r * 6 / 10) << 16) | ((g * 6 / 10) << 8) | (b * 6 / 10);
    }

    /** Loads the custom name and photo at most every 5 minutes. */
    private static void info() {
        long now = System.currentTimeMillis();
        if (Api.base().length() == 0 || now - infoAt < 300000L) return;
        infoAt = now;
        Api.get("/api/support101/info", 2, new InfoGot());
    }

    private static void pollQueue() {
        if (busy || Api.base().length() == 0) return;
        busy = true;
        queueAt = System.currentTimeMillis();
        Api.get("/api/support101/queue", 2, new QueueGot());
    }

    private static void post(String path, JSONObject body) {
        Api.post(path, body, 2, new Refresh());
    }

    // ---- the pill ----

    /** Places the pill over the middle of the room bar and sets its text; hides it elsewhere. */
    private void place(boolean in) {
        View rb = act.roomBar;
        boolean show = in && !isOfficialOrV() && rb != null && rb.getVisibility() == VISIBLE
                && rb.getHeight() > 0 && !RoomState.kept();
        if (!show) { if (getVisibility() != GONE) setVisibility(GONE); return; }
        ViewGroup.LayoutParams p = getLayoutParams();
        if (p instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams f = (FrameLayout.LayoutParams) p;
            int mid = rb.getTop() + rb.getPaddingTop() + (rb.getHeight() - rb.getPaddingTop() - rb.getPaddingBottom()) / 2;
            int top = mid - NUi.dp(20) - act.root.getPaddingTop();
            if (f.topMargin != top || f.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                f.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                f.topMargin = top;
                setLayoutParams(f);
            }
        }
        // The pill must leave the speaker, mic and menu circles on both sides of the bar free.
        pill.setMaxWidth(Math.max(NUi.dp(120), rb.getWidth() - NUi.dp(200)));
        int seat = myAssignedSeat(), place = myPlace();
        String t;
        if (seat > 0 && SeatCtl.mySeat() == seat) t = "Leave support";
        else if (seat > 0) t = "Your turn - take seat " + seat;
        else if (place > 0) t = "Waiting #" + place + " · Cancel";
        else t = "Join Support";
        if (!t.contentEquals(pill.getText())) pill.setText(t);
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
    }

    /** One pill tap, by state: join, cancel, take the seat, or leave. */
    static void tapped() {
        if (act == null || !isSupportRoom()) return;
        int seat = myAssignedSeat();
        try {
            if (seat > 0 && SeatCtl.mySeat() == seat) {
                SeatCtl.leave();
                post("/api/support101/done", new JSONObject().put("id", Api.sid()).put("by", Api.sid()));
            } else if (seat > 0) {
                SeatCtl.sit(seat);
            } else if (myPlace() > 0) {
                post("/api/support101/leave", new JSONObject().put("id", Api.sid()));
                act.natToast("You left the support queue");
            } else {
                String nm = PeopleCtl.myName.length() > 0 ? PeopleCtl.myName : RoomMeta.myName();
                post("/api/support101/join", new JSONObject().put("id", Api.sid()).put("uid", myUid())
                        .put("name", nm).put("emoji", PeopleCtl.myEmoji));
                act.natToast("You joined the support queue - an Official will call you");
            }
        } catch (Exception ignored) {}
    }

    /** Runs every second: room change, pill placement, queue poll and turn end. */
    static void tick() {
        if (act == null) return;
        // The pill goes right above the room bar, so sheets and dialogs added later cover it.
        int at = act.root != null && act.roomBar != null ? act.root.indexOfChild(act.roomBar) : -1;
        if (bar == null && at >= 0) {
            bar = new NSupport101Bar(act);
            act.root.addView(bar, at + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    NUi.dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        boolean in = isSupportRoom();
        if (in != wasIn) {
            // Leaving while still queued gives the place up.
            if (!in && myPlace() > 0) {
                try { post("/api/support101/leave", new JSONObject().put("id", Api.sid())); } catch (Exception ignored) {}
            }
            wasIn = in;
            queueKnown = false;
            if (!in) { queue = new JSONArray(); turns = new JSONArray(); }
            if (act.roomBg != null) act.roomBg.syncSupportTheme();
            if (act.roomTop != null) act.roomTop.setQueueCount(0);
            if (in) pollQueue();
        }
        if (in && System.currentTimeMillis() - queueAt > 3000) pollQueue();
        if (bar != null) bar.place(in);
    }

    /** The queue answer just landed: header count and, for guests, the end of a turn. */
    static void queueChanged() {
        if (act == null || !isSupportRoom()) return;
        if (act.roomTop != null) act.roomTop.setQueueCount(queue.length());
        int mine = SeatCtl.mySeat();
        if (queueKnown && !isOfficialOrV() && mine >= FIRST_SEAT && mine <= LAST_SEAT && myAssignedSeat() != mine) {
            SeatCtl.leave();
            act.natToast("Your support turn has ended");
        }
        if (bar != null) bar.place(true);
    }

    static final class Tick implements Runnable {
        @Override public void run() {
            try { tick(); } catch (Throwable t) { CrashLog.soft("support101", t); }
            H.postDelayed(this, 1000);
        }
    }

    static final class PillTap implements View.OnClickListener {
        @Override public void onClick(View v) { tapped(); }
    }

    static final class InfoGot implements Api.Callback {
        @Override public void done(Api.Result r) {
            if (r == null || !r.ok || r.json == null) return;
            name = r.json.optString("name", "").trim();
            String ph = r.json.optString("photo", "").trim();
            if (ph.startsWith("/")) ph = Api.base() + ph;
            photo = ph.startsWith("http") ? ph : "";
        }
    }

    static final class QueueGot implements Api.Callback {
        @Override public void done(Api.Result r) {
            busy = false;
            if (r == null || !r.ok || r.json == null) return;
            JSONArray q = r.json.optJSONArray("queue"), t = r.json.optJSONArray("turns");
            queue = q == null ? new JSONArray() : q;
            turns = t == null ? new JSONArray() : t;
            queueChanged();
            queueKnown = true;
        }
    }

    /** After any queue change: show the server's error, then poll again at once. */
    static final class Refresh implements Api.Callback {
        @Override public void done(Api.Result r) {
            if (r != null && !r.ok && act != null && r.error().length() > 0) act.natToast(r.error());
            if (isSupportRoom()) { queueAt = 0; pollQueue(); }
        }
    }

    /** A queue row picked by an Official: assign a free guest seat, end a turn, or remove. */
    static final class QueuePick implements DialogInterface.OnClickListener {
        final ArrayList<JSONObject> rows;
        QueuePick(ArrayList<JSONObject> r) { rows = r; }
        @Override public void onClick(DialogInterface d, int i) {
            if (i < 0 || i >= rows.size() || act == null) return;
            JSONObject o = rows.get(i);
            String id = o.optString("id", "");
            ArrayList<String> opts = new ArrayList<>();
            ArrayList<Integer> seats = new ArrayList<>();
            if (o.has("seat")) {
                opts.add("End this turn");
                seats.add(0);
            } else {
                for (int s = FIRST_SEAT; s <= LAST_SEAT; s++) {
                    if (SeatCtl.takenBy(s) == null && !seatGiven(s)) {
                        opts.add("Accept to seat " + s);
                        seats.add(s);
                    }
                }
                opts.add("Remove from queue");
                seats.add(-1);
            }
            try {
                new AlertDialog.Builder(act).setTitle(who(o))
                        .setItems(opts.toArray(new String[0]), new QueueAct(id, seats))
                        .setNegativeButton("Cancel", null).show();
            } catch (Exception ignored) {}
        }
    }

    private static boolean seatGiven(int s) {
        for (int i = 0; i < turns.length(); i++) {
            JSONObject t = turns.optJSONObject(i);
            if (t != null && t.optInt("seat", 0) == s) return true;
        }
        return false;
    }

    /** Sends the Official's choice: seat > 0 accepts, 0 ends a turn, -1 removes from the queue. */
    static final class QueueAct implements DialogInterface.OnClickListener {
        final String id; final ArrayList<Integer> seats;
        QueueAct(String id, ArrayList<Integer> s) { this.id = id; seats = s; }
        @Override public void onClick(DialogInterface d, int i) {
            if (i < 0 || i >= seats.size()) return;
            int s = seats.get(i);
            try {
                JSONObject b = new JSONObject().put("id", id).put("by", Api.sid());
                if (s > 0) post("/api/support101/accept", b.put("seat", s));
                else if (s == 0) post("/api/support101/done", b);
                else post("/api/support101/leave", b);
            } catch (Exception ignored) {}
        }
    }

    static final class InspectPick implements DialogInterface.OnClickListener {
        final ArrayList<JSONObject> rows;
        InspectPick(ArrayList<JSONObject> r) { rows = r; }
        @Override public void onClick(DialogInterface d, int i) {
            if (i >= 0 && i < rows.size()) SeatCardCtl.openWho(rows.get(i));
        }
    }
}
