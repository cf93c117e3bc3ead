/*
 * Shows a draggable floating bubble with the room's avatars, driven by JSON payloads passed to
 * apply. The first visible payload places it at a saved spot from the "vr_bub" preferences, or in
 * the default bottom-right corner. A touch sequence then works one of two ways. Moves past the
 * touch slop drag it and save its final margins. Anything shorter counts as a tap, which calls
 * RoomState.resume(). Every position goes through clamp, which keeps it inside the parent, so the
 * view must sit in a FrameLayout parent to move at all.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The minimised room bubble, a floating avatar cluster of who is in the room. Drag it
 * around; tap it to bring the room back up. It hides itself when the payload says so.
 */
public class NRoomBubble extends FrameLayout {
    /**
     * Used only to open the "vr_bub" preferences, which hold the saved position.
     */
    final MainActivity act;
    static final int SIZE = 56;
    private final NAvatar avatar;
    /**
     * Holds the last payload string applied, so that an identical payload repeated later is
     * skipped without being parsed again.
     */
    private String last = "";
    /**
     * Touch slop in pixels: movement below this is still treated as a tap, not a drag.
     */
    private final int slop;
    /**
     * The down coordinates are raw screen positions, and startL/startT are the margins at touch
     * down; a drag adds the raw delta to the start margins.
     */
    private float downX, downY, startL, startT;
    private boolean moved = false;

    public NRoomBubble(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        setClickable(true);
        setElevation(NUi.dp(6));

        // white disc with an orange ring so the bubble reads over any wallpaper
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xFFFFFFFF);
        ring.setStroke(NUi.dp(3), 0xFFFF9500);
        View r = new View(c);
        r.setBackground(ring);
        addView(r, new LayoutParams(NUi.dp(SIZE), NUi.dp(SIZE)));

        // The avatar is 6dp smaller than the 56dp disc and centred, so 3dp of the white disc and
        // its 3dp ring stay visible on each side.
        avatar = new NAvatar(c, SIZE - 6, -1f);
        addView(avatar, new LayoutParams(NUi.dp(SIZE - 6), NUi.dp(SIZE - 6), Gravity.CENTER));

        TextView live = NUi.tv(c, "LIVE", 10, 0xFFFFFFFF, true);
        live.setGravity(Gravity.CENTER);
        live.setBackground(NUi.rect(0xFFFF9500, 9));
        live.setPadding(NUi.dp(7), NUi.dp(1), NUi.dp(7), NUi.dp(1));
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The negative margin hangs the badge 6dp below the disc, which shows only because child
        // clipping is turned off below.
        lp.bottomMargin = -NUi.dp(6);
        addView(live, lp);

        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Returns null when the bubble is detached or its parent is not a FrameLayout, and every
     * caller then does nothing.
     */
    private FrameLayout.LayoutParams frameParams() {
        ViewGroup.LayoutParams p = getLayoutParams();
        return p instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) p : null;
    }

    /** Anchor to the saved spot, or the default bottom-right corner if never moved. */
    private void place() {
        FrameLayout.LayoutParams p = frameParams();
        if (p == null) return;
        SharedPreferences sp = act.getSharedPreferences("vr_bub", 0);
        p.width = NUi.dp(SIZE);
        p.height = NUi.dp(SIZE);
        // The "x" key exists only after a drag has saved a position, so its presence chooses
        // between the saved spot and the default corner.
        if (sp.contains("x")) {
            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.leftMargin = sp.getInt("x", 0);
            p.topMargin = sp.getInt("y", 0);
            // A saved spot can lie outside a smaller parent, for example after rotation, so it is
            // pulled back inside.
            clamp(p);
        } else {
            p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            p.rightMargin = NUi.dp(10);
            p.bottomMargin = NUi.dp(150);
        }
        setLayoutParams(p);
    }

    /**
     * Keeps at least 4dp of margin at the left, right and bottom and 40dp at the top. For example,
     * with 3px per dp in a 1080px-wide parent, maxX = 1080 - 168 - 12 = 900, so a leftMargin of
     * 1000 becomes 900. It skips the check if the parent is not yet laid out.
     */
    private void clamp(FrameLayout.LayoutParams p) {
        View parent = (View) getParent();
        if (parent == null || parent.getWidth() == 0) return;
        int maxX = parent.getWidth() - NUi.dp(SIZE) - NUi.dp(4);
        int maxY = parent.getHeight() - NUi.dp(SIZE) - NUi.dp(4);
        p.leftMargin = Math.max(NUi.dp(4), Math.min(maxX, p.leftMargin));
        p.topMargin = Math.max(NUi.dp(40), Math.min(maxY, p.topMargin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        FrameLayout.LayoutParams p = frameParams();
        if (p == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                moved = false;
                // re-anchor to an explicit top-left so dragging can move it freely
                if ((p.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    p.gravity = Gravity.TOP | Gravity.LEFT;
                    p.leftMargin = getLeft();
                    p.topMargin = getTop();
                    p.rightMargin = 0;
                    p.bottomMargin = 0;
                    setLayoutParams(p);
                }
                startL = p.leftMargin;
                startT = p.topMargin;
                // Stops a scrolling parent from taking the gesture once the drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                setAlpha(0.9f);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                // Once the slop is crossed the gesture stays a drag even if it returns near the
                // start. For example, with a slop of 24, dx=10 and dy=15 sum to 25 and start
                // dragging.
                if (moved || Math.abs(dx) + Math.abs(dy) >= slop) {
                    moved = true;
                    p.leftMargin = (int) (startL + dx);
                    p.topMargin = (int) (startT + dy);
                    clamp(p);
                    setLayoutParams(p);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                // A cancelled gesture only restores alpha: it neither saves a position nor counts
                // as a tap.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (moved) {
                        // Saves the clamped margins, which place() reads back the next time the
                        // bubble appears.
                        act.getSharedPreferences("vr_bub", 0).edit()
                                .putInt("x", p.leftMargin).putInt("y", p.topMargin).apply();
                    } else {
                        RoomState.resume();   // a tap brings the room back up
                    }
                }
                return true;
        }
        return true;
    }

    /** Applies a JSON payload: hide when "show" is false, else show and refresh the avatars. */
    public void apply(String json) {
        // The payload is recorded before parsing, so a malformed payload, or one that hides the
        // bubble, is also skipped when repeated.
        if (json == null || json.equals(last)) return;
        last = json;
        try {
            JSONObject o = new JSONObject(json);
            if (!o.optBoolean("show", false)) { setVisibility(GONE); return; }
            JSONArray ur = o.optJSONArray("u");
            // A missing "u" array gives zero URLs, and non-string entries become empty strings.
            String[] urls = new String[ur == null ? 0 : ur.length()];
            for (int i = 0; i < urls.length; i++) urls[i] = ur.optString(i, "");
            avatar.set(urls, o.optString("e", ""), 0, -1f);
            // The position is applied only when the bubble changes from hidden to visible, so
            // avatar refreshes never move a bubble the user has placed.
            if (getVisibility() != VISIBLE) { setVisibility(VISIBLE); place(); }
            bringToFront();
        } catch (Exception ignored) {}
    }
}
