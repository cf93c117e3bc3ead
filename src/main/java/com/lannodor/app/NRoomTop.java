/*
 * Builds the room header as two stacked rows and updates it from a JSON snapshot. The first row
 * holds the host pill (avatar, name, members line and join button), the inspector shortcut and
 * three icon buttons. The second row holds the trophy pill, the queue button and the mini-orb with
 * its MB tag. apply() parses the snapshot, hides everything when "show" is false, and otherwise
 * refreshes texts, visibility and animations. Every button forwards a string key to Tap, which
 * routes it to the first handler that claims it. The dp getters report where the trophy pill and
 * the avatar ended up, so they give useful values only after layout.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native room header bar: host avatar (+lock) / room name (opens the room info
 * sheet) / members line (opens the people view) / join button, the inspector
 * shortcut, 3 icon buttons (settings / share / exit), and below them the trophy
 * pill, the queue button and the mini-orb with its MB tag. Every button routes
 * through {@link Tap}.
 */
public class NRoomTop extends LinearLayout {
    /**
     * The last JSON string given to apply(); a repeat of the same string is ignored, and reapply()
     * clears this field to force a rerun.
     */
    private String last = "";
    private final TextView trophy, queue101Btn, mbTag, name, sub, join;
    private final NAvatar av;
    private View lockB;
    private final FrameLayout inspect101Box;
    private final LinearLayout mbWrap;
    private final MiniOrbView miniOrb;
    private final ObjectAnimator mbFloat;
    private final LinearLayout row;
    final MainActivity act;

    public NRoomTop(Context c, MainActivity a) {
        super(c); this.act = a;
        NUi.init(c); setOrientation(VERTICAL);
        row = new LinearLayout(c); row.setOrientation(HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        // The 34dp top inset holds only until apply() runs with a snapshot whose "show" is true.
        row.setPadding(NUi.dp(12), NUi.dp(34), NUi.dp(12), 0);   // default top inset; apply() overrides it from "pt"
        addView(row, new LayoutParams(-1, -2));

        // host + name in one rounded translucent pill
        LinearLayout hp = new LinearLayout(c); hp.setOrientation(HORIZONTAL); hp.setGravity(Gravity.CENTER_VERTICAL);
        hp.setBackground(NUi.rect(0x61000000, 26));
        hp.setPadding(NUi.dp(5), NUi.dp(5), NUi.dp(16), NUi.dp(5));
        row.addView(hp, new LinearLayout.LayoutParams(-2, -2));
        av = new NAvatar(c, 44, 11f);
        LinearLayout.LayoutParams avlp = new LinearLayout.LayoutParams(NUi.dp(44), NUi.dp(44));
        avlp.rightMargin = NUi.dp(9);
        hp.addView(av, avlp);
        av.setOnClickListener(new Tap(a, "info"));       // tap avatar or name → room info sheet
        // The badge is added as a child of the avatar with FrameLayout params, pinned to the
        // avatar's lower right corner. It stays hidden until a snapshot sets "lk" to 1.
        lockB = lockBadge(c); av.addView(lockB, new FrameLayout.LayoutParams(NUi.dp(20), NUi.dp(20), Gravity.RIGHT | Gravity.BOTTOM));
        lockB.setVisibility(View.GONE);
        LinearLayout nm = new LinearLayout(c); nm.setOrientation(VERTICAL);
        hp.addView(nm, new LinearLayout.LayoutParams(-2, -2));
        name = NUi.tv(c, "", 15, 0xFFFFFFFF, true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        // cap the title so a long room name can't squeeze out the rest of the row
        int maxName = (int) (c.getResources().getDisplayMetrics().widthPixels * 0.62f) - NUi.dp(74);
        name.setMaxWidth(Math.max(NUi.dp(80), maxName));
        nm.addView(name);
        name.setOnClickListener(new Tap(a, "info"));     // tap avatar or name → room info sheet
        sub = NUi.tv(c, "", 13, 0xFFC9CFDC, false); sub.setSingleLine(true);
        sub.setPadding(0, NUi.dp(3), NUi.dp(10), NUi.dp(3));   // bigger tap target
        nm.addView(sub);
        sub.setOnClickListener(new Tap(a, "people"));    // tappable members line → people view
        // '+' inside the same pill as the avatar + name
        join = NUi.tv(c, "+", 21, 0xFFFFFFFF, true); join.setGravity(Gravity.CENTER); join.setVisibility(View.GONE);
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(NUi.dp(28), NUi.dp(28));
        // The negative right margin pulls the 28dp button into the pill's 16dp right padding, so
        // the pill does not grow by the full button width.
        jlp.leftMargin = NUi.dp(2); jlp.rightMargin = NUi.dp(-6);   // tighten the trailing pill padding
        hp.addView(join, jlp); join.setOnClickListener(new Tap(a, "join"));

        // The spacer has weight 1, so it takes the free width and pushes the inspector and icon
        // buttons to the right end of the row.
        row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));   // spacer
        // inspector shortcut; apply() shows it only to officials / V
        FrameLayout inspectBtnWrap = new FrameLayout(c);
        TextView inspect101Btn = NUi.tv(c, "\ud83d\udd0d", 17, 0xFFFFFFFF, true);
        inspect101Btn.setGravity(Gravity.CENTER);
        inspectBtnWrap.setBackground(NUi.rect(0x4D000000, 18));
        inspectBtnWrap.addView(inspect101Btn, new FrameLayout.LayoutParams(NUi.dp(32), NUi.dp(32), Gravity.CENTER));
        inspectBtnWrap.setOnClickListener(new Tap(a, "inspect101"));
        inspectBtnWrap.setVisibility(View.GONE);
        this.inspect101Box = inspectBtnWrap;
        LinearLayout.LayoutParams ocp = new LinearLayout.LayoutParams(NUi.dp(34), NUi.dp(34));
        ocp.rightMargin = NUi.dp(4);
        row.addView(inspectBtnWrap, ocp);
        // 3 icon buttons with 38dp hitboxes
        String[] ic = {"gear", "share", "power"};
        String[] ks = {"settings", "share", "exit"};
        for (int i = 0; i < 3; i++) {
            FrameLayout b = new FrameLayout(c);
            b.addView(new NIcon(c, ic[i], 0xFFFFFFFF, 27), new FrameLayout.LayoutParams(NUi.dp(27), NUi.dp(27), Gravity.CENTER));
            b.setOnClickListener(new Tap(a, ks[i]));
            // Each hitbox is wider and taller than the 27dp icon centred in it.
            row.addView(b, new LinearLayout.LayoutParams(NUi.dp(38), NUi.dp(40)));
        }
        // fan leaderboard pill → trophy sheet
        trophy = NUi.tv(c, "\ud83c\udfc6 0 \u203a", 14.5f, 0xFFFFFFFF, true);
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(0x4D000000); float tr = NUi.dp(13);   // square left corners, rounded right
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the right-hand corners are rounded.
        tb.setCornerRadii(new float[]{0, 0, tr, tr, tr, tr, 0, 0});
        trophy.setBackground(tb);
        trophy.setPadding(NUi.dp(7), NUi.dp(2), NUi.dp(10), NUi.dp(2));

        // second row: trophy on the left, queue button + mini-orb on the right
        LinearLayout trRow = new LinearLayout(c);
        trRow.setOrientation(HORIZONTAL); trRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trRowlp = new LinearLayout.LayoutParams(-1, -2);
        trRowlp.topMargin = NUi.dp(2);
        trRow.addView(trophy, new LinearLayout.LayoutParams(-2, -2));
        trophy.setOnClickListener(new Tap(a, "trophy"));
        trRow.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));   // spacer → pushes the orb to the right end

        // mini-orb + MB balance tag; tap opens the MB sheet
        mbWrap = new LinearLayout(c);
        mbWrap.setOrientation(VERTICAL); mbWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        miniOrb = new MiniOrbView(c);
        mbWrap.addView(miniOrb, new LinearLayout.LayoutParams(NUi.dp(42), NUi.dp(42)));
        mbTag = NUi.tv(c, "\ud83e\ude99 0", 9.5f, 0xFFFFFFFF, true);
        GradientDrawable mt = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF5D1BB8, 0xFFA43CFF});
        mt.setCornerRadius(NUi.dp(10)); mt.setStroke(NUi.dp(1), 0xFFF5D87A);
        mbTag.setBackground(mt); mbTag.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
        LinearLayout.LayoutParams mtlp = new LinearLayout.LayoutParams(-2, -2);
        // The negative top margin makes the tag overlap the orb's lower edge by 5dp.
        mtlp.topMargin = -NUi.dp(5);   // float the tag up over the orb's bottom edge
        mbTag.setVisibility(View.GONE);
        mbWrap.addView(mbTag, mtlp);
        // The wrapper takes the click, so a tap on either the orb or the tag opens the MB sheet.
        mbWrap.setOnClickListener(new MbTap(a));
        // gentle float (translationY ±2dp, 1.5s)
        mbFloat = ObjectAnimator.ofFloat(mbWrap, "translationY", -NUi.dp(2), NUi.dp(2));
        mbFloat.setDuration(1500); mbFloat.setRepeatCount(ObjectAnimator.INFINITE);
        mbFloat.setRepeatMode(ObjectAnimator.REVERSE);
        AnimLife.bind(mbFloat);
        LinearLayout.LayoutParams mwlp = new LinearLayout.LayoutParams(-2, -2);
        mwlp.rightMargin = NUi.dp(14); mwlp.topMargin = NUi.dp(14);
        // let the orb spill past the row bounds
        trRow.setClipChildren(false); trRow.setClipToPadding(false);
        // Turning clipping off on both this view and the second row lets the floating orb and the
        // offset tag draw past their parents' bounds.
        setClipChildren(false); setClipToPadding(false);
        // queue button; hidden unless support room + official/V
        queue101Btn = NUi.tv(c, "\ud83d\udccb 0", 12, 0xFFFFFFFF, true);
        queue101Btn.setGravity(Gravity.CENTER);
        queue101Btn.setPadding(NUi.dp(11), NUi.dp(5), NUi.dp(11), NUi.dp(5));
        queue101Btn.setBackground(NSupport101Bar.card3d(0xFF1E293B, 0xFF0B1120, 0x8838BDF8, 16));
        queue101Btn.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0xAA000000);
        queue101Btn.setElevation(NUi.dp(6));
        queue101Btn.setVisibility(View.GONE);
        queue101Btn.setOnClickListener(new Tap(a, "queue101"));
        LinearLayout.LayoutParams qlp2 = new LinearLayout.LayoutParams(-2, -2);
        qlp2.rightMargin = NUi.dp(10); qlp2.topMargin = NUi.dp(4);
        // The queue button is added before mbWrap, so it sits just left of the orb at the right
        // end of the second row.
        trRow.addView(queue101Btn, qlp2);
        trRow.addView(mbWrap, mwlp);
        addView(trRow, trRowlp);
    }

    /** Bottom edge of the trophy pill in dp (parent coords); 0 while hidden or not laid out. */
    float seatsTopDp() {
        try {
            if (getVisibility() == View.VISIBLE && trophy.getHeight() != 0) {
                View tp = (View) trophy.getParent();
                return (getTop() + tp.getTop() + trophy.getBottom()) / NUi.D;
            }
        } catch (Exception e) {}
        return 0f;
    }

    /** Top edge of the trophy pill in dp (parent coords); 0 while hidden or not laid out. */
    float trophyTopDp() {
        try {
            if (getVisibility() == View.VISIBLE && trophy.getHeight() != 0) {
                View tp = (View) trophy.getParent();
                // Same sum as seatsTopDp, but it uses the pill's top edge, so the difference
                // between the two results is the pill's height in dp.
                return (getTop() + tp.getTop() + trophy.getTop()) / NUi.D;
            }
        } catch (Exception e) {}
        return 0f;
    }

    /** Right edge of the trophy pill in dp (parent coords); 0 before layout. */
    float trophyRightDp() {
        float right;
        float density;
        try {
            // Unlike the two getters above, this one does not check whether the header is visible;
            // it gives 0 only while the pill has no width.
            if (trophy.getWidth() == 0) return 0f;
            View tp = (View) trophy.getParent();
            // The left offsets add up the same way as the vertical ones: the header in its parent,
            // the row in the header, and the pill's right edge in the row.
            right = getLeft() + tp.getLeft() + trophy.getRight();
            density = NUi.D;
        } catch (Exception e) {
            return 0f;
        }
        return right / density;
    }

    /**
     * Center of the host avatar in window coordinates, or null until it is
     * shown and laid out.
     */
    int[] hostCenter() {
        // The result is null while the avatar is missing, hidden anywhere up its parent chain, or
        // still unmeasured, so callers must handle null.
        if (av == null || !av.isShown() || av.getWidth() == 0) return null;
        int[] xy = new int[2];
        av.getLocationInWindow(xy);
        // Example: the avatar is at window position (24, 96) and is 132px square, so the centre is
        // (24 + 66, 96 + 66) = (90, 162).
        return new int[]{xy[0] + av.getWidth() / 2, xy[1] + av.getHeight() / 2};
    }

    /** Round lock badge pinned to the host-avatar corner. */
    static View lockBadge(Context cx) {
        FrameLayout f = new FrameLayout(cx);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0xE6000000); d.setStroke(NUi.dp(1), 0xFFFFD36B);
        f.setBackground(d);
        f.addView(new NIcon(cx, "lock", 0xFFFFFFFF, 12), new FrameLayout.LayoutParams(NUi.dp(12), NUi.dp(12), Gravity.CENTER));
        return f;
    }

    /**
     * reapply() clears last before calling apply(), so the same snapshot is not dropped as a
     * duplicate and the role-based visibility is worked out again. Nothing runs if no snapshot has
     * been stored yet.
     */
    void reapply() { String l = last; last = null; if (l != null) apply(l); }

    public void setQueueCount(int n) {   // push the live queue count
        if (queue101Btn == null) return;
        // only support rooms, and only for officials / V
        queue101Btn.setVisibility(NSupport101Bar.isSupportRoom() && NSupport101Bar.isOfficialOrV() ? View.VISIBLE : View.GONE);
        // A negative count shows as 0; for example, n = -3 displays 0 with the dim card, because
        // only n > 0 picks the bright one.
        queue101Btn.setText("\ud83d\udccb " + Math.max(0, n));
        queue101Btn.setBackground(n > 0
                ? NSupport101Bar.card3d(0xFF0EA5E9, 0xFF0369A1, 0xCCBAE6FD, 16)   // someone queued → brighter card
                : NSupport101Bar.card3d(0xFF1E293B, 0xFF0B1120, 0x8838BDF8, 16)); // empty queue → dim card
    }

    public void apply(String js) {
        // last is set before parsing, so a string that fails to parse is also remembered, and
        // resending it has no effect until reapply() or a different string arrives.
        if (js == null || js.equals(last)) return; last = js;
        try {
            JSONObject r = new JSONObject(js);
            // A missing or false "show" hides the header and stops both the orb's and the
            // wrapper's animators. It returns before any text is touched, so the old content stays
            // behind the hidden view.
            if (!r.optBoolean("show", false)) {
                setVisibility(View.GONE);
                if (miniOrb != null) miniOrb.setActive(false);
                if (mbFloat != null && mbFloat.isStarted()) mbFloat.cancel();
                return;
            }
            // mirror the room identity to RoomTopCtl
            RoomTopCtl.fill(r);
            // preload this room's support data
            { String _rid = r.optString("rid", ""); if (_rid.length() > 0) RoomSupportData.preload(_rid); }
            // "pt" is read as a dp value, with 34 as the default, and replaces the constructor's
            // top inset; the other three paddings stay the same.
            row.setPadding(NUi.dp(12), NUi.dp((float) r.optDouble("pt", 34)), NUi.dp(12), 0);
            String nm = r.optString("name", "");
            // support room → show its custom name
            {
                boolean on = NSupport101Bar.isSupportRoom();
                // In a support room with a non-empty custom name, that name replaces the
                // snapshot's "name"; otherwise the snapshot value is used, and it may be empty.
                if (on && NSupport101Bar.roomName().length() > 0) nm = NSupport101Bar.roomName();
            }
            name.setText(nm);
            String rid = r.optString("id", ""); String disp = OfficialCtl.displayId(rid);
            // Example: an id that displayId turns into "123" with "cnt" 5 gives "ID:123" followed
            // by the count 5. An empty display id gives "Live now" instead, and a missing "cnt"
            // counts as 1.
            sub.setText((disp.length() > 0 ? "ID:" + disp : "Live now") + "  \uD83D\uDC64 " + r.optInt("cnt", 1));
            trophy.setText("\ud83c\udfc6 " + r.optString("tr", "0") + " \u203a");
            // the mini-orb follows the MB show flag; its tag shows the balance
            boolean mbShow = r.optInt("mbShow", 1) == 1;
            if (mbWrap != null) mbWrap.setVisibility(mbShow ? View.VISIBLE : View.GONE);
            if (miniOrb != null) miniOrb.setActive(mbShow);
            // float only while the orb is showing
            if (mbFloat != null) {
                // The isStarted checks make repeated snapshots idempotent: a running animator is
                // not restarted and a stopped one is not cancelled again.
                if (mbShow) { if (!mbFloat.isStarted()) mbFloat.start(); }
                else if (mbFloat.isStarted()) mbFloat.cancel();
            }
            String mbv = r.optString("mb", "0");
            // The tag is hidden both for the literal "0" and for an empty string; any other text,
            // such as "0.0", is shown as it is.
            if ("0".equals(mbv) || mbv.length() == 0) { mbTag.setVisibility(View.GONE); }
            else { mbTag.setText("\ud83e\ude99 " + mbv); mbTag.setVisibility(View.VISIBLE); }
            int jn = r.optInt("jn", -1);
            // "jn" works as a three-way switch: missing or negative hides the button, 1 shows the
            // joined tick, and any other value of 0 or more shows the orange plus.
            if (jn < 0) join.setVisibility(View.GONE);
            else { join.setVisibility(View.VISIBLE); join.setText(jn == 1 ? "\u2713" : "+");
                // joined: smaller ✓ on a soft pill; not joined: bigger + on orange
                join.setTextSize(jn == 1 ? 16 : 21);
                join.setBackground(jn == 1 ? NUi.oval(0x47FFFFFF) : NUi.oval(0xFFFF8A1F)); }
            JSONArray u = r.optJSONArray("u"); int un = u == null ? 0 : u.length();
            // The "u" array is copied into a plain String array, with "" in place of non-string or
            // missing entries; a missing array gives a zero-length one.
            String[] uu = new String[un]; for (int i = 0; i < un; i++) uu[i] = u.optString(i, "");
            // support room → host pill shows the room's custom photo
            {
                String ph0 = "";
                if (NSupport101Bar.isSupportRoom()) { ph0 = NSupport101Bar.roomPhoto(); }
                // A non-empty custom photo for a support room replaces the whole list with that
                // single entry.
                if (ph0.length() > 0) uu = new String[]{ph0};
            }
            av.set(uu, r.optString("e", ""), 0, 11f);
            OfficialCtl.maybeLoad();
            // inspector only for officials / V; queue only in support rooms for them
            if (inspect101Box != null) inspect101Box.setVisibility(NSupport101Bar.isOfficialOrV() ? View.VISIBLE : View.GONE);
            if (queue101Btn != null) queue101Btn.setVisibility(NSupport101Bar.isSupportRoom() && NSupport101Bar.isOfficialOrV() ? View.VISIBLE : View.GONE);
            // bringToFront moves the badge to the end of the avatar's child order, so it draws
            // above whatever av.set has just put into the avatar.
            if (lockB != null) { lockB.setVisibility(r.optInt("lk", 0) == 1 ? View.VISIBLE : View.GONE); lockB.bringToFront(); }
            // The header is made visible only at the end. If any earlier step throws, the catch
            // leaves the visibility as it was.
            setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    /** One tap handler for every room-top button → the real host actions. */
    static class Tap implements View.OnClickListener {
        final String key; final MainActivity a;
        Tap(MainActivity a, String k) { this.a = a; this.key = k; }
        /** last handled (key, time): the same key again within 320ms is dropped */
        private static long lastAt; private static String lastK = "";
        @Override public void onClick(View v) {
            long now = SystemClock.uptimeMillis();
            if (key != null && key.equals(lastK) && now - lastAt < 320L) return;   // double dispatch — drop the copy
            lastAt = now; lastK = key == null ? "" : key;
            // Any throwable from a handler is caught and logged with the key, so a failing handler
            // does not break the click dispatch.
            try { go(); } catch (Throwable e) { CrashLog.soft("tap " + key, e); }
        }
        /**
         * Routing goes by first match. Each controller's tap() returns true when it has handled
         * the key, and a key that nothing claims is silently ignored. The order matters: for
         * example, "sheet:close" closes the seat menu if it is open, otherwise the invite sheet if
         * it is open, and only then the gift panel.
         */
        void go() {
            if (SeatCtl.menuOpen()) {                        // seat manage menu intercepts first
                // The substring drops the three-character "sm:" prefix; for example, "sm:mute"
                // reaches SeatCtl.menuTap as "mute".
                if (key.startsWith("sm:")) { SeatCtl.menuTap(key.substring(3)); return; }
                if (key.equals("sheet:close")) { SeatCtl.closeMenu(); return; }
            }
            if (SeatCardCtl.tap(key)) return;
            if (key.equals("join")) { RoomTopCtl.join(); return; }
            if (key.equals("inspect101")) { NSupport101Bar.openInspector(); return; }
            if (key.equals("queue101"))   { NSupport101Bar.openQueue(); return; }
            if (RoomOpen.tap(key)) return;
            if (key.equals("ann")) {                 // announcement — owner only
                // The announcement is handed to the activity's UI thread as task 62; users who do
                // not own the room get a toast and nothing else.
                if (RoomSend.own()) a.runOnUiThread(new UiTask(a, 62, RoomMeta.ann()));
                else a.natToast("Only the room owner can edit the announcement");
                return;
            }
            if (RprofCtl.tap(key)) return;
            if (RsetCtl.tap(key)) return;
            if (MusicCtl.tap(key)) return;
            if (GameCtl.tap(key)) return;
            if (RoomMenuCtl.tap(key)) return;
            if (PmenuCtl.tap(key)) return;
            if (FxCtl.tap(key)) return;
            if (RspCtl.tap(key)) return;
            if (key.equals("menu:rs:admin")) { AdmCtl.openList(); return; }
            if (key.startsWith("iv:")) { InviteCtl.tap(key); return; }
            if (key.equals("sheet:close") && InviteCtl.isOpen()) { InviteCtl.close(); return; }
            if (key.equals("sheet:close") && ContribCtl.isOpen()) { ContribCtl.close(); return; }
            if (key.equals("sheet:close") && RspCtl.isOpen()) { RspCtl.close(); return; }
            // The prefix is six characters long, so "st:sc:x" passes "x" to ModCtl. If ModCtl
            // returns false, routing continues to the later checks.
            if (key.startsWith("st:sc:") && ModCtl.tap(key.substring(6))) return;
            if (EmoCtl.tap(key)) return;
            // The nine-character prefix "emo:pick:" is stripped before the pick. This check runs
            // only after EmoCtl.tap has declined the full key.
            if (key.startsWith("emo:pick:")) { EmoCtl.pick(key.substring(9)); return; }
            if (key.equals("bar:chat") && a.roomChat != null) { a.roomChat.openJ(""); return; }
            if (key.equals("bar:mic")) { a.micToggle(); return; }
            if (key.equals("bar:spk")) { a.speakerToggle(); return; }
            if (key.equals("st:leave")) { SeatCtl.leave(); return; }
            if (key.equals("rx:keep")) { RoomState.keep(); return; }
            if (key.equals("rx:exit")) { RoomState.exit(); return; }
            // The "sto:" and "ct:" keys fall through when their controller returns false, like the
            // other prefixed checks in this method.
            if (key.startsWith("sto:") && StoreCtl.tap(key)) return;
            if (key.equals("trophy")) { ContribCtl.openSheet(); return; }
            if (key.startsWith("ct:") && ContribCtl.tap(key)) return;
            // Gift keys are handled only while the gift panel is open; otherwise they fall off the
            // end of the method.
            if (GiftCtl.isOpen()) {                    // gift panel
                if (key.startsWith("gp:")) { GiftCtl.tap(key); return; }
                if (key.equals("sheet:close")) { GiftCtl.close(); return; }
            }
        }
    }

    /** Mini-orb tap → the MB sheet. */
    static class MbTap implements View.OnClickListener {
        final MainActivity a; MbTap(MainActivity a) { this.a = a; }
        /**
         * The click ignores the view and the stored activity, and always opens the same sheet.
         */
        @Override public void onClick(View v) { MbCtl.open(); }
    }

    /** Tiny canvas-drawn orb: pulsing halo, glass body, core, ring, orbiting dots,
     *  rim and specular highlight. Shaders are cached per size. */
    static class MiniOrbView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint st = new Paint(Paint.ANTI_ALIAS_FLAG);  // ring strokes (reused — no alloc per draw)
        /**
         * sw and sh record the size the shaders were built for; a new size triggers a rebuild on
         * the next draw.
         */
        private Shader shGlass, shCore, shRefl, shHalo, shSpec; private int sw = 0, sh = 0;
        private final ValueAnimator anim;
        private float phase = 0f; private long lastDraw = 0L;
        MiniOrbView(Context c) {
            super(c);
            st.setStyle(Paint.Style.STROKE);
            // The phase runs from 0 to 1 over 3.2s and then restarts, so every cycle-based effect
            // in onDraw repeats with that period.
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(3200L);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.addUpdateListener(new MiniOrbTick(this));
            AnimLife.bind(this, anim);
        }
        void onTick(float v) { phase = v; long n = SystemClock.uptimeMillis();
            // The throttle limits redraws to about 20 per second; animator ticks that arrive in
            // between only update the phase.
            if (n - lastDraw >= 48L) { lastDraw = n; invalidate(); } }   // redraw at most every 48ms
        void setActive(boolean on) {               // pause when hidden
            if (on) { if (!anim.isStarted()) anim.start(); } else if (anim.isStarted()) anim.cancel();
        }
        /**
         * Detaching cancels the animator, and only setActive(true) starts it again.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (anim.isStarted()) anim.cancel(); }
        private void rebuildShaders(int w, int h) {
            // r is 40% of the smaller side. For a 126px-square view, r = 50.4 and the halo radius
            // is 61.5, so the halo still fits inside the 63px half-width.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.4f;
            shHalo = new RadialGradient(cx, cy, r * 1.22f, 0x66C77DFF, 0x00C77DFF, Shader.TileMode.CLAMP);
            float lx = cx - r * 0.25f, ly = cy - r * 0.3f;   // light source up-left of center
            shGlass = new RadialGradient(lx, ly, r * 1.25f,
                new int[]{0xFFF4D9FF, 0xFFB46CFF, 0xFF6B2BD6, 0xFF3A137E}, new float[]{0f, 0.35f, 0.78f, 1f}, Shader.TileMode.CLAMP);
            // The core gradient ends at 0.42r, but the core is drawn with radius 0.5r; CLAMP fills
            // the outer band with the last, fully transparent stop.
            shCore = new RadialGradient(cx, cy + r * 0.05f, r * 0.42f,
                new int[]{0xFFFFF6C2, 0xFFFFC93A, 0x00FFB000}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            shSpec = new RadialGradient(cx - r * 0.38f, cy - r * 0.42f, r * 0.5f,
                0xEEFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            sw = w; sh = h;
        }
        @Override protected void onDraw(Canvas cv) { super.onDraw(cv);
            int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            // Shaders depend only on size, so they are built on the first draw and after a resize,
            // not every frame.
            if (sw != w || sh != h) rebuildShaders(w, h);
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.4f;
            // pulse follows a sine over the cycle: phase 0 gives 0.5, 0.25 gives 1 and 0.75 gives
            // 0. The halo alpha therefore moves between 170 and 255, and the core alpha between
            // 150 and 255.
            float pulse = 0.5f + 0.5f * (float) Math.sin(phase * Math.PI * 2);
            p.setShader(shHalo); p.setAlpha((int) (170 + 85 * pulse)); cv.drawCircle(cx, cy, r * 1.22f, p);
            // The alpha is reset before the next circle, because the Paint is shared and would
            // keep the halo's alpha.
            p.setAlpha(255);
            p.setShader(shGlass); cv.drawCircle(cx, cy, r, p);
            p.setShader(shCore); p.setAlpha((int) (150 + 105 * pulse)); cv.drawCircle(cx, cy + r * 0.05f, r * 0.5f, p); p.setAlpha(255);
            p.setShader(null); p.setColor(0xFFFFD34A); cv.drawCircle(cx, cy + r * 0.05f, r * 0.2f, p);
            // inner ring
            p.setColor(0xFFB77A00); st.setColor(0xFFB77A00); st.setStrokeWidth(Math.max(1f, r * 0.05f));
            cv.drawCircle(cx, cy + r * 0.05f, r * 0.13f, st);
            // 4 dots orbiting on an ellipse
            p.setColor(0xEEFFFFFF);
            // 1.5708 radians is a quarter turn, so the four dots stay evenly spaced while they go
            // around once per cycle. The ellipse's half-axes are 0.62r across and 0.5r down, and
            // even and odd dots get different sizes.
            for (int i = 0; i < 4; i++) { double a = phase * Math.PI * 2 + i * 1.5708; cv.drawCircle(cx + (float) Math.cos(a) * r * 0.62f, cy + (float) Math.sin(a) * r * 0.5f, NUi.dp(i % 2 == 0 ? 1.6f : 1.1f), p); }
            // outer rim + upper-left specular ellipse
            st.setColor(0xCCF6E2FF); st.setStrokeWidth(NUi.dp(1.3f));
            cv.drawCircle(cx, cy, r - NUi.dp(0.7f), st);
            // save and restore limit the 30-degree rotation to the highlight oval. The shader is
            // then cleared, so the next frame starts from a known Paint state.
            p.setShader(shSpec); cv.save();
            cv.rotate(-30f, cx - r * 0.38f, cy - r * 0.42f);
            cv.drawOval(cx - r * 0.66f, cy - r * 0.62f, cx - r * 0.12f, cy - r * 0.22f, p);
            cv.restore(); p.setShader(null);
        }
    }

    /** Feeds the animator's phase into the mini-orb. */
    static class MiniOrbTick implements ValueAnimator.AnimatorUpdateListener {
        final MiniOrbView v;
        MiniOrbTick(MiniOrbView v) { this.v = v; }
        /**
         * The animator runs from 0f to 1f, so its animated value is a Float, and the cast passes
         * it straight into the orb's phase.
         */
        @Override public void onAnimationUpdate(ValueAnimator animator) { v.onTick((Float) animator.getAnimatedValue()); }
    }
}
