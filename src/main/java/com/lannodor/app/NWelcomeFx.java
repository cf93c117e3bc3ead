/*
 * Welcome banners for people entering the room, held as MainActivity.welcomeFx. show() queues
 * one arrival (at most QMAX waiting, later ones are dropped) and plays the queue one banner at a
 * time: the banner, coloured by the level tier and carrying the level badge and the name, slides
 * in from the right just under the seats, holds, then slides out to the left and removes itself
 * before the next one starts. The view never takes touches and is GONE while idle; clear() stops
 * the current banner and forgets the queue.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Queued "X entered the room" banners. */
public class NWelcomeFx extends FrameLayout {
    final MainActivity act;
    static final int QMAX = 8;
    static final long IN_MS = 420, HOLD_MS = 2200, OUT_MS = 380;
    private final ArrayList<Item> queue = new ArrayList<Item>();
    /** The banner on screen, or null. */
    private View cur;
    /** Bumped by clear() so runnables from a cleared banner do nothing. */
    int gen = 0;

    static final class Item {
        final String name; final int lv;
        Item(String n, int l) { name = n; lv = l; }
    }

    public NWelcomeFx(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);
        setClickable(false);
        setFocusable(false);
        setClipChildren(false);
        setVisibility(GONE);
    }

    /** Queues a banner for name at level lv. */
    void show(String name, int lv) {
        if (name == null || name.trim().length() == 0) return;
        if (queue.size() >= QMAX) return;
        queue.add(new Item(name.trim(), lv));
        if (cur == null) next();
    }

    /** Drops the banner on screen and everything queued. */
    void clear() {
        gen++;
        queue.clear();
        if (cur != null) {
            cur.animate().cancel();
            removeView(cur);
            cur = null;
        }
        setVisibility(GONE);
    }

    /** Starts the next queued banner, or goes idle. */
    void next() {
        if (cur != null) { removeView(cur); cur = null; }
        if (queue.isEmpty()) { setVisibility(GONE); return; }
        Item it = queue.remove(0);
        setVisibility(VISIBLE);
        View b = banner(getContext(), it);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, NUi.dp(40), Gravity.LEFT | Gravity.TOP);
        lp.leftMargin = NUi.dp(8);
        lp.topMargin = top();
        addView(b, lp);
        cur = b;
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        b.setTranslationX(w);
        b.animate().translationX(0f).setDuration(IN_MS).setInterpolator(new DecelerateInterpolator(2f))
                .withEndAction(new Hold(this, gen, b)).start();
    }

    /** Just under the seat block when it is known, else a little above the middle. */
    private int top() {
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        float seatsEnd = RoomLayout.seatsTop + RoomLayout.seatsH;
        if (RoomLayout.seatsH > 0 && seatsEnd > 0) {
            int y = NUi.dp(seatsEnd + 6);
            if (y < h - NUi.dp(160)) return y;
        }
        return Math.round(h * 0.42f);
    }

    private View banner(Context c, Item it) {
        int tier = NLv.tier(Math.max(1, it.lv));
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(NUi.dp(6), 0, NUi.dp(16), 0);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE6000000 | (NLv.TIER_STROKES[tier] & 0xFFFFFF), 0xB3000000 | (NLv.TIER_FILLS[tier] & 0xFFFFFF), 0x00000000 | (NLv.TIER_FILLS[tier] & 0xFFFFFF)});
        g.setCornerRadius(NUi.dp(20));
        b.setBackground(g);
        if (it.lv > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = NUi.dp(6);
            b.addView(new NLv(c, it.lv, 18), lp);
        } else {
            TextView e = NUi.tv(c, "\uD83C\uDF89", 18, 0xFFFFFFFF, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = NUi.dp(4);
            lp.rightMargin = NUi.dp(6);
            b.addView(e, lp);
        }
        TextView n = NUi.tv(c, it.name, 15, 0xFFFFFFFF, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        n.setMaxWidth(NUi.dp(150));
        n.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0x80000000);
        b.addView(n);
        TextView t = NUi.tv(c, " entered the room", 14, 0xFFFFF3C4, false);
        t.setSingleLine(true);
        t.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0x80000000);
        b.addView(t);
        return b;
    }

    /** End of the slide-in: wait, then slide out. */
    static final class Hold implements Runnable {
        final NWelcomeFx f; final int g; final View v;
        Hold(NWelcomeFx f, int g, View v) { this.f = f; this.g = g; this.v = v; }
        @Override public void run() {
            if (g != f.gen || v != f.cur) return;
            f.postDelayed(new Out(f, g, v), HOLD_MS);
        }
    }

    static final class Out implements Runnable {
        final NWelcomeFx f; final int g; final View v;
        Out(NWelcomeFx f, int g, View v) { this.f = f; this.g = g; this.v = v; }
        @Override public void run() {
            if (g != f.gen || v != f.cur) return;
            v.animate().translationX(-v.getWidth() - NUi.dp(20)).alpha(0f).setDuration(OUT_MS)
                    .setInterpolator(new AccelerateInterpolator()).withEndAction(new Done(f, g, v)).start();
        }
    }

    static final class Done implements Runnable {
        final NWelcomeFx f; final int g; final View v;
        Done(NWelcomeFx f, int g, View v) { this.f = f; this.g = g; this.v = v; }
        @Override public void run() {
            if (g != f.gen || v != f.cur) return;
            f.next();
        }
    }
}
