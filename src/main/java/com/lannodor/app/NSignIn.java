/*
 * Shows a modal daily sign-in reward panel over a dimmed backdrop and rebuilds it from JSON state
 * strings passed to apply. The state field "st" chooses what happens: "close" fades the panel out,
 * "res" draws the reward just claimed through drawRes, and any other value draws the seven-day
 * grid or a loading or failure note through drawMain. Every clickable element goes through Tap
 * into tap, which forwards a button key and an optional item id to SignCtl.tap, so a click never
 * changes the panel's content by itself. Endless animations started by pulse are kept in loops and
 * must be cancelled with stopLoops before body is cleared or rebuilt. The nested EntryV view
 * paints an animated pill on a canvas and schedules its own redraw while it is shown.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NSignIn extends FrameLayout {
    /**
     * Colours are packed ARGB ints; INK colours the reward message, and ORANGE is shared by the
     * title and the highlighted day count.
     */
    static final int INK = 0xff4a3714;
    /**
     * MATCH and WRAP hold the same values as LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2),
     * and serve as shorthand for every layout size below.
     */
    static final int MATCH = -1;
    static final int ORANGE = 0xfff26a12;
    static final int WRAP = -2;
    /**
     * body is the only container that is emptied and refilled on each redraw; the close button and
     * card background sit outside it and survive redraws. Hide also empties it.
     */
    final LinearLayout body;
    final MainActivity act;
    private final View dim;
    private final FrameLayout card;
    /**
     * Holds the last JSON that apply accepted, so an identical string is ignored; hide resets it
     * to empty so the same state can open the panel again.
     */
    private String last = "";
    /**
     * Holds every infinite animator started by pulse, so stopLoops can cancel them when the views
     * they drive are thrown away.
     */
    private final ArrayList<Animator> loops = new ArrayList<>();
    /** True while the exit animation started by hide is running. */
    private boolean closing;

    public NSignIn(Context ctx, MainActivity a) {
        super(ctx);
        act = a;
        // NUi.init runs before any of the NUi.dp calls below.
        NUi.init(ctx);
        // A clickable root consumes touches, so nothing beneath the overlay reacts while it is
        // visible.
        setClickable(true);
        dim = new View(ctx);
        dim.setBackgroundColor(0x99000000);
        // Tapping the dimmed backdrop sends the same "x" key as the close button.
        dim.setOnClickListener(new Tap(this, "x", null));
        addView(dim, new LayoutParams(MATCH, MATCH));

        card = new FrameLayout(ctx);
        // The card is clickable as well, so taps on it stop there instead of reaching the dim
        // view's close handler.
        card.setClickable(true);
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xffffe9b8, 0xfffffaf0, 0xfffffdf8});
        cb.setCornerRadius(NUi.dp(26));
        card.setBackground(cb);
        card.setElevation(NUi.dp(16));

        body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setClipChildren(false);
        body.setPadding(NUi.dp(14), NUi.dp(18), NUi.dp(14), NUi.dp(18));
        card.addView(body, new LayoutParams(MATCH, WRAP));

        TextView x = NUi.tv(ctx, "\u2715", 22, 0xff3a2a10, true);
        x.setGravity(Gravity.CENTER);
        x.setOnClickListener(new Tap(this, "x", null));
        LayoutParams xp = new LayoutParams(NUi.dp(44), NUi.dp(44), Gravity.TOP | Gravity.RIGHT);
        xp.topMargin = NUi.dp(8);
        xp.rightMargin = NUi.dp(8);
        card.addView(x, xp);

        int sw = ctx.getResources().getDisplayMetrics().widthPixels;
        // The card width is the screen width minus 36 dp, capped at 420 dp; if NUi.dp(36) is 108
        // px and NUi.dp(420) is 1260 px, a 1080 px wide screen gives min(972, 1260) = 972 px.
        addView(card, new LayoutParams(Math.min(sw - NUi.dp(36), NUi.dp(420)), WRAP, Gravity.CENTER));
        // Starts hidden; apply shows it the first time a state other than "close" arrives.
        setVisibility(GONE);
    }

    /**
     * Starts an endlessly repeating animation of property prop on v, running from → to and back
     * over dur ms each way. It is recorded in loops, and only stopLoops ends it. AnimLife.bind
     * also receives it.
     */
    void pulse(View v, String prop, float from, float to, long dur) {
        ObjectAnimator o = ObjectAnimator.ofFloat(v, prop, from, to);
        o.setDuration(dur);
        o.setRepeatCount(ValueAnimator.INFINITE);
        o.setRepeatMode(ValueAnimator.REVERSE);
        o.start();
        AnimLife.bind(o);
        loops.add(o);
    }

    void stopLoops() {
        // Each animator is cancelled before the list is cleared, because once cleared they can no
        // longer be reached from here.
        for (int i = 0; i < loops.size(); i = i + 1) loops.get(i).cancel();
        loops.clear();
    }

    /* a 3d-ish coin: glossy gradient orb (no letters) */
    static View coin(Context c, int dp) {
        // Builds a circular coin dp wide. The gradient centre at 35% across and 30% down puts the
        // pale highlight at the top left, fading through gold to dark orange at the rim. It
        // carries LinearLayout params, so it is meant to be added to a LinearLayout.
        View v = new View(c);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setColors(new int[]{0xfffff3a0, 0xffffc928, 0xffd98200});
        g.setGradientCenter(0.35f, 0.3f);
        g.setGradientRadius(NUi.dp(dp));
        g.setStroke(NUi.dp(1.2f), 0xffb96a00);
        v.setBackground(NUi.coinBg(c, g));
        v.setLayoutParams(new LinearLayout.LayoutParams(NUi.dp(dp), NUi.dp(dp)));
        return v;
    }

    /**
     * Handles every click key. For "go" with a view, it also plays a press effect: a shrink to 94%
     * over 80 ms, after which Back springs the view back. Every key, "go" included, is then
     * forwarded unchanged to SignCtl.tap along with its id.
     */
    void tap(String b, String id, View v) {
        if ("go".equals(b) && v != null) {
            // brief press pop on Sign in
            v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80)
                    .withEndAction(new Back(v)).start();
        }
        SignCtl.tap(b, id);
    }

    /**
     * Returns false when hidden so the caller handles back itself. Otherwise back acts like the
     * close button and sends "x" through SignCtl instead of hiding directly.
     */
    boolean onBack() {
        if (getVisibility() != VISIBLE) return false;
        tap("x", null, null);
        return true;
    }

    public void apply(String json) {
        // Null or unchanged input is ignored, so receiving the same state again neither rebuilds
        // the views nor restarts their animations.
        if (json == null || json.equals(last)) return;
        last = json;
        try {
            JSONObject o = new JSONObject(json);
            String st = o.optString("st", "");
            // "close" hides without redrawing, and the old content stays until Hide clears it.
            if (st.equals("close")) { hide(); return; }
            // Visibility is read before drawing, so the entrance animation plays only when the
            // panel opens, not when an open panel is redrawn with new data.
            boolean wasHidden = getVisibility() != VISIBLE || closing;
            if (closing) { closing = false; dim.animate().cancel(); card.animate().cancel(); }
            if (st.equals("res")) drawRes(o); else drawMain(o);
            if (wasHidden) {
                // bringToFront keeps the overlay above sibling views that were added after it.
                bringToFront();
                setVisibility(VISIBLE);
                // The backdrop fades in over 200 ms while the card grows from 85% with an
                // overshoot over 320 ms.
                dim.setAlpha(0f); dim.animate().alpha(1f).setDuration(200).start();
                card.setScaleX(0.85f); card.setScaleY(0.85f); card.setAlpha(0f);
                card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(1.4f)).start();
            }
        } catch (Exception e) { last = ""; }
    }

    void hide() {
        // The early return keeps SigninData.closed from being called again while the panel is
        // already hidden.
        if (getVisibility() != VISIBLE) return;
        last = "";
        closing = true;
        // SigninData.closed is called as the exit begins, before the 180 ms fade finishes.
        SigninData.closed();
        dim.animate().alpha(0f).setDuration(180).start();
        // Hide runs only after the fade and shrink end; it then sets GONE, stops the loops and
        // empties body.
        card.animate().scaleX(0.9f).scaleY(0.9f).alpha(0f).setDuration(180)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(new Hide(this)).start();
    }

    /* ---- layout helpers ---- */
    private void head(Context c, String t, String bal) {
        // Adds the orange title and, when bal is not null, a "My Coins" row with a small coin and
        // the balance; drawRes passes null to leave the balance out.
        TextView title = NUi.tv(c, t, 28, ORANGE, true);
        title.setShadowLayer(NUi.dp(2), 0, NUi.dp(2), 0x40c24a00);
        body.addView(title);
        if (bal != null) {
            LinearLayout b = new LinearLayout(c);
            b.setOrientation(LinearLayout.HORIZONTAL); b.setGravity(Gravity.CENTER_VERTICAL);
            b.addView(NUi.tv(c, "My Coins:  ", 16, 0xff2b1d08, true));
            b.addView(coin(c, 20));
            b.addView(NUi.tv(c, "  " + bal, 20, 0xff6b3a00, true));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP, WRAP);
            bp.topMargin = NUi.dp(6); bp.bottomMargin = NUi.dp(12);
            body.addView(b, bp);
        }
    }

    private void drawMain(JSONObject o) {
        Context c = getContext();
        // Loops are stopped before the old views are removed, so no animator keeps running on a
        // detached view.
        stopLoops(); body.removeAllViews();
        head(c, "Sign in Reward", o.optString("bal", "0"));
        String st = o.optString("st");
        // Any state other than "ok" shows only the header and one message: "fail" gets the
        // connection message, and every other state gets "Loading…".
        if (!st.equals("ok")) {
            String msg = st.equals("fail") ? "Could not load. Check your internet and try again."
                                           : "Loading\u2026";
            TextView t = NUi.tv(c, msg, 14, 0xff8a7650, true); t.setGravity(Gravity.CENTER);
            t.setPadding(0, NUi.dp(50), 0, NUi.dp(50));
            body.addView(t, new LinearLayout.LayoutParams(MATCH, WRAP)); return;
        }
        JSONArray rw = o.optJSONArray("rw");
        String myName = o.optString("name", "You");
        LinearLayout top = row(c), bot = row(c);
        // Cells are placed by array index, with the first four in the top row and the rest below.
        // The wider mega cell depends on the day field being 7, not on the index.
        for (int i = 0; rw != null && i < rw.length(); i = i + 1) {
            JSONObject it = rw.optJSONObject(i);
            // Entries that are not objects are skipped but still advance i, so a skipped first
            // entry leaves only three cells in the top row.
            if (it == null) continue;
            int day = it.optInt("day");
            boolean mega = day == 7;
            View cellV = cell(c, it, myName, mega);
            // A width of 0 with weights splits each row. With days 5, 6 and 7 below, weights 1, 1
            // and 2 give day 7 half of the bottom row, while the four top cells get a quarter
            // each.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, NUi.dp(106), mega ? 2f : 1f);
            lp.leftMargin = NUi.dp(3); lp.rightMargin = NUi.dp(3);
            (i < 4 ? top : bot).addView(cellV, lp);
        }
        body.addView(top, new LinearLayout.LayoutParams(MATCH, WRAP));
        LinearLayout.LayoutParams bt = new LinearLayout.LayoutParams(MATCH, WRAP);
        bt.topMargin = NUi.dp(6);
        body.addView(bot, bt);

        // claimed and done both default to 0 when missing.
        int claimed = o.optInt("claimed");
        int done = o.optInt("done");
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("You have signed in for ");
        // The count alone, from s0 to the current end, is coloured orange and enlarged 1.3× by two
        // spans.
        int s0 = sb.length(); sb.append(String.valueOf(done));
        sb.setSpan(new ForegroundColorSpan(ORANGE), s0, sb.length(), 0);
        sb.setSpan(new RelativeSizeSpan(1.3f), s0, sb.length(), 0);
        // The singular is used only for exactly 1, so 0 reads "0 days continuously".
        sb.append(done == 1 ? " day continuously" : " days continuously");
        TextView cont = NUi.tv(c, "", 15, 0xff2b1d08, true);
        cont.setText(sb); cont.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
        cp.topMargin = NUi.dp(10); cp.bottomMargin = NUi.dp(10);
        body.addView(cont, cp);
        // When claimed is 1, the button is grey, has no click key and does not pulse; otherwise it
        // is orange, pulses and sends "go".
        boolean done7 = claimed == 1;
        body.addView(bigBtn(c, done7 ? "Come back tomorrow" : "Sign in and get reward",
                !done7, done7 ? null : "go", null), btnLp());
    }

    private LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setClipChildren(false);                       // pulsing cells may overhang the row
        r.setPadding(0, NUi.dp(4), 0, NUi.dp(4));       // room for the pulse
        return r;
    }
    private LinearLayout.LayoutParams btnLp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, NUi.dp(46));
        p.leftMargin = NUi.dp(4); p.rightMargin = NUi.dp(4); return p;
    }
    /**
     * Builds a pill button. The orange version gets a warm gradient, elevation and a 3% scale
     * pulse of 700 ms each way, while the grey version is flat. A null key leaves it without a
     * click listener.
     */
    private View bigBtn(Context c, String s, boolean orange, String b, String id) {
        TextView t = NUi.tv(c, s, 18, 0xffffffff, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            orange ? new int[]{0xffffb52e, 0xffff8f00} : new int[]{0xffd6cdb8, 0xffc4baa3});
        g.setCornerRadius(NUi.dp(28));
        g.setStroke(NUi.dp(2), orange ? 0xffffd98a : 0xffe2daca);
        t.setBackground(g);
        t.setElevation(orange ? NUi.dp(5) : 0);
        t.setShadowLayer(NUi.dp(1.5f), 0, NUi.dp(1), orange ? 0x66a04a00 : 0x33000000);
        if (b != null) t.setOnClickListener(new Tap(this, b, id));
        if (orange) { pulse(t, "scaleX", 1f, 1.03f, 700); pulse(t, "scaleY", 1f, 1.03f, 700); }
        return t;
    }

    /* ---- cells ---- */

    /* mini portrait: avatar + a fixed transparent frame overlay */
    private View frameView(Context c, String fr, int sizeDp) {
        // Builds a portrait of the avatar at sizeDp, with an optional image loaded from fr laid
        // over it. Children are not clipped, so the overlay may spill past this container.
        FrameLayout f = new FrameLayout(c);
        f.setClipChildren(false);
        int s = NUi.dp(sizeDp);
        NAvatar av = new NAvatar(c, sizeDp, -1.0f);
        av.set(new String[]{"@me"}, "\uD83D\uDE42", 7, -1.0f);
        f.addView(av, new LayoutParams(s, s, Gravity.CENTER));
        // A null or empty fr gives the bare avatar, with no overlay and no alpha pulse.
        if (fr != null && fr.length() > 0) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // NImg.load is passed twice the avatar's pixel size.
            NImg.load(iv, new String[]{fr}, s * 2);
            // square artwork overlaid as-is: fixed offset, breathing alpha
            int fs = Math.round(s * 1.434f);            // ring larger than the avatar
            // With s = 114 px, the overlay is round(163.48) = 163 px wide and round(155.95) = 156
            // px tall, so it is slightly wider than it is tall.
            LayoutParams ivLp = new LayoutParams(fs, Math.round(s * 1.368f), Gravity.CENTER);
            ivLp.leftMargin = 0;
            f.addView(iv, ivLp);
            iv.setTranslationX(s * -0.0019999892f);     // nudge left a little
            iv.setTranslationY(s * -0.008999988f);
            pulse(iv, "alpha", 1f, 0.82f, 900);          // soft breath
        }
        return f;
    }

    /**
     * Builds one day cell from its JSON entry. "state" picks the look: "now" is the orange pulsing
     * current day, "done" is faded with a check mark, and anything else is a plain upcoming day.
     * "kind" picks the content: a frame portrait, an entry banner or live pill, or by default a
     * coin amount.
     */
    private View cell(Context c, JSONObject it, String myName, boolean mega) {
        String state = it.optString("state", "");
        boolean done = state.equals("done");
        boolean now = state.equals("now");
        FrameLayout cell = new FrameLayout(c);
        GradientDrawable bg = now
            ? new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xffffb03a, 0xffff8a00})
            : new GradientDrawable();
        // Only cells that are not current get a flat colour; the current cell keeps its diagonal
        // gradient.
        if (!now) bg.setColor(done ? 0xffebe6d8 : 0xfff2efe8);
        bg.setCornerRadius(NUi.dp(16));
        if (now) bg.setStroke(NUi.dp(2), 0xffffe6a8);
        cell.setBackground(bg);
        if (now) cell.setElevation(NUi.dp(6));

        LinearLayout body2 = new LinearLayout(c);
        body2.setOrientation(LinearLayout.VERTICAL);
        body2.setGravity(Gravity.CENTER);
        cell.addView(body2, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Kinds other than "frame" and "entry", including a missing kind, fall through to the coin
        // layout.
        String kind = it.optString("kind", "coins");
        int maincol = now ? 0xffffffff : 0xff5a3a06;
        int subCol = now ? 0xfffff3dd : 0xff8a7650;

        // The 14 dp top padding leaves room for the day tag in the corner.
        body2.setPadding(NUi.dp(3), NUi.dp(14), NUi.dp(3), NUi.dp(4));
        if (kind.equals("frame")) {
            View mf = frameView(c, it.optString("fr"), 38);
            body2.addView(mf, new LinearLayout.LayoutParams(NUi.dp(56), NUi.dp(56)));
            // badge = "Frame · Nd": the frame's duration
            int fdays = it.optInt("days", 7);
            TextView ft = NUi.tv(c, "Frame \u00B7 " + fdays + "d", 10.5f, subCol, true);
            ft.setPadding(0, NUi.dp(3), 0, 0); body2.addView(ft);
            // Bonus coins are shown only when the amount is above zero.
            if (it.optLong("coins") > 0) {
                body2.addView(NUi.tv(c, "+" + us(it.optLong("coins")), 11, maincol, true));
            }
        } else if (kind.equals("entry")) {
            String ei = it.optString("img", "");
            if (ei.length() > 0) {              // entry banner image
                ImageView eiv = new ImageView(c);
                eiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                NImg.load(eiv, new String[]{ei}, NUi.dp(120));
                body2.addView(eiv, new LinearLayout.LayoutParams(NUi.dp(88), NUi.dp(48)));
            } else {                            // no art → live animated fallback
                // Pill colours come from c1 and c2 through NRoomSheets.col, with yellow and orange
                // as the second argument for each.
                EntryV ev = new EntryV(c, it.optString("fe", "\uD83C\uDF1F"), myName,
                    NRoomSheets.col(it.optString("c1", ""), 0xffffe27a),
                    NRoomSheets.col(it.optString("c2", ""), 0xffff5a00));
                LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH, NUi.dp(42));
                ep.leftMargin = NUi.dp(8); ep.rightMargin = NUi.dp(8); body2.addView(ev, ep);
            }
            int edays = it.optInt("days", 7);
            String ename = it.optString("name", "");
            TextView et = NUi.tv(c,
                (ename.length() > 0 ? ename : "Entry") + " \u00B7 " + edays + "d", 10.5f, subCol, true);
            et.setSingleLine(true); et.setPadding(0, NUi.dp(3), 0, NUi.dp(1)); body2.addView(et);
            if (it.optLong("coins") > 0) {
                LinearLayout eco = new LinearLayout(c);
                eco.setOrientation(LinearLayout.HORIZONTAL); eco.setGravity(Gravity.CENTER_VERTICAL);
                eco.addView(coin(c, 14));
                eco.addView(NUi.tv(c, " +" + us(it.optLong("coins")), 13.5f, maincol, true));
                body2.addView(eco);
            }
        } else {
            body2.addView(coin(c, 22));
            // The amount goes through us, so any minus sign is dropped.
            TextView amt = NUi.tv(c, us(it.optLong("coins")), 14.5f, maincol, true);
            amt.setSingleLine(true); amt.setPadding(0, NUi.dp(4), 0, 0); body2.addView(amt);
            body2.addView(NUi.tv(c, "coins", 11, subCol, true));
        }
        if (done) body2.setAlpha(0.45f); // claimed days are faded

        // day badge tag (top-left)
        TextView tag = NUi.tv(c, String.valueOf(it.optInt("day")), 12.5f, 0xffffffff, true);
        tag.setGravity(Gravity.CENTER);
        GradientDrawable tb = new GradientDrawable();
        // The tag is dark orange for the current day, pale for claimed days and amber for upcoming
        // ones.
        tb.setColor(now ? 0xffc75b00 : done ? 0xfff2c27a : 0xfff59e0b);
        // Radii come as x/y pairs in the order top-left, top-right, bottom-right, bottom-left, so
        // the tag is rounded at top-left (14 dp) and bottom-right (10 dp) and square at the other
        // two corners.
        tb.setCornerRadii(new float[]{NUi.dp(14),NUi.dp(14),0,0, NUi.dp(10),NUi.dp(10),0,0});
        tag.setBackground(tb);
        // Fading applies to body2 only, so the tag and check mark stay fully opaque on claimed
        // days.
        cell.addView(tag, new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(22), Gravity.TOP | Gravity.LEFT));

        if (done) {
            TextView ck = NUi.tv(c, "\u2713", 14, 0xffffffff, true);
            ck.setGravity(Gravity.CENTER);
            ck.setBackground(NUi.oval(0xff27b46a));
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(NUi.dp(24), NUi.dp(24),
                Gravity.TOP | Gravity.RIGHT);
            cp.topMargin = NUi.dp(8); cp.rightMargin = NUi.dp(8);
            cell.addView(ck, cp);
        }
        // This 5% scale pulse is why each row adds vertical padding and turns off child clipping.
        if (now) { pulse(cell, "scaleX", 1f, 1.05f, 650); pulse(cell, "scaleY", 1f, 1.05f, 650); }
        return cell;
    }

    /* reward dialog */
    private void drawRes(JSONObject o) {
        // Replaces the body with the reward just claimed, described by the "res" object: a popping
        // frame portrait or a large entry pill, a coin amount if positive, a summary sentence and
        // buttons. A missing "res" is treated as empty, which gives "Day 0 reward", the coin
        // layout, no amount and a single "Great!" button.
        Context c = getContext();
        stopLoops(); body.removeAllViews();
        JSONObject rs = o.optJSONObject("res"); if (rs == null) rs = new JSONObject();
        head(c, "Day " + rs.optInt("day") + " reward", null);
        String kind = rs.optString("kind", "coins");
        String item = rs.optString("it", "");
        if (kind.equals("frame")) {
            // A 96 dp avatar sits in a 150 dp box, leaving room for the larger overlay, and pops
            // up from 30% scale.
            View big = frameView(c, rs.optString("fr"), 96);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(NUi.dp(150), NUi.dp(150));
            bp.topMargin = NUi.dp(18); body.addView(big, bp);
            big.setScaleX(0.3f); big.setScaleY(0.3f);
            big.animate().scaleX(1f).scaleY(1f).setDuration(520).setInterpolator(new OvershootInterpolator(2f)).start();
        } else if (kind.equals("entry")) {
            // The name is read from the outer object o, not from rs.
            EntryV ev = new EntryV(c, rs.optString("fe", "\uD83C\uDF1F"), o.optString("name", "You"),
                NRoomSheets.col(rs.optString("c1", ""), 0xffffe27a),
                NRoomSheets.col(rs.optString("c2", ""), 0xffff5a00));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH, NUi.dp(96));
            ep.topMargin = NUi.dp(16); ep.leftMargin = NUi.dp(18); ep.rightMargin = NUi.dp(18);
            body.addView(ev, ep);
        }
        long coins = rs.optLong("coins");
        if (coins > 0) {
            LinearLayout amt = new LinearLayout(c);
            amt.setOrientation(LinearLayout.HORIZONTAL); amt.setGravity(Gravity.CENTER_VERTICAL);
            amt.addView(coin(c, 32));
            amt.addView(NUi.tv(c, " +" + us(coins), 34, 0xff8a4b00, true));
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(WRAP, WRAP);
            ap.topMargin = NUi.dp(14); body.addView(amt, ap);
            // The coin row pops up from 40% scale with a stronger overshoot over 480 ms.
            amt.setScaleX(0.4f); amt.setScaleY(0.4f);
            amt.animate().scaleX(1f).scaleY(1f).setDuration(480).setInterpolator(new OvershootInterpolator(2.2f)).start();
        }
        // For example, a frame for 30 days with coins reads "Royal frame added for 30 days. Coins
        // added to your wallet."; a coins-only reward gives just the second sentence, and the coin
        // kind with zero coins leaves the message empty.
        String msg = kind.equals("frame") ? "Royal frame added for " + rs.optInt("days", 7) + " days."
                   : kind.equals("entry") ? "Entry effect added for " + rs.optInt("days", 7) + " days." : "";
        if (coins > 0) msg = msg + (msg.length() > 0 ? " " : "") + "Coins added to your wallet.";
        TextView ml = NUi.tv(c, msg, 14, INK, false); ml.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(MATCH, WRAP);
        mp.topMargin = NUi.dp(10); mp.bottomMargin = NUi.dp(16); body.addView(ml, mp);

        // Two buttons appear only for a reward other than coins that has an item id: "Later" sends
        // "back", and "Use now" sends "use" with that id. Otherwise a single "Great!" sends
        // "back".
        if (item.length() > 0 && !kind.equals("coins")) {
            LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.HORIZONTAL);
            View use = bigBtn(c, "Use now", true, "use", item);
            TextView later = NUi.tv(c, "Later", 16, 0xff6b4a10, true);
            later.setGravity(Gravity.CENTER); later.setBackground(NUi.rect(0xfff3e5c4, 28));
            later.setOnClickListener(new Tap(this, "back", null));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, NUi.dp(54), 1f);
            lp.rightMargin = NUi.dp(6); r.addView(later, lp);
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(0, NUi.dp(54), 1f);
            up.leftMargin = NUi.dp(6); r.addView(use, up);
            body.addView(r, new LinearLayout.LayoutParams(MATCH, WRAP));
        } else {
            body.addView(bigBtn(c, "Great!", true, "back", null), btnLp());
        }
    }

    /**
     * Returns the digits of the absolute value, so -250 gives "250". Math.abs(Long.MIN_VALUE)
     * overflows and stays negative, so that one value keeps its minus sign.
     */
    static String us(long n) { return String.valueOf(Math.abs(n)); }

    /** Live decorated "Name entered" pill: gradient pill + spinning hypnotic rays + sparkles. */
    static final class EntryV extends View {
        /**
         * emo and txt are fixed at construction. t0 starts the animation clock, so the entrance
         * slide plays once for each EntryV instance. pt, rr and pa are shared across every frame
         * and every drawing step, so each step resets the shader, style or path it changes.
         */
        final String emo, txt; final int c1, c2;
        final long t0 = SystemClock.uptimeMillis();
        final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rr = new RectF();
        final Path pa = new Path();
        EntryV(Context c, String emo, String name, int c1, int c2) {
            super(c); this.emo = emo; this.txt = name + " entered"; this.c1 = c1; this.c2 = c2;
        }
        @Override protected void onDraw(Canvas cv) {
            float W = getWidth(), H = getHeight(), corner = NUi.dp(10);
            // Time is measured from construction, so every frame depends only on elapsed
            // milliseconds, not on how many frames were drawn.
            long t = SystemClock.uptimeMillis() - t0;

            // dark base gradient
            rr.set(0, 0, W, H);
            pt.setShader(new LinearGradient(0, 0, 0, H, 0xff1a0f2e, 0xff07040f, Shader.TileMode.CLAMP));
            cv.drawRoundRect(rr, corner, corner, pt);
            // The shader must be cleared because pt is reused; otherwise the solid-colour fills
            // that follow would still paint the gradient.
            pt.setShader(null);

            // spinning hypnotic rays, clipped to the card
            cv.save(); pa.reset(); pa.addRoundRect(rr, corner, corner, Path.Direction.CW); cv.clipPath(pa);
            // The rays rotate about a point slightly below the middle, at 30° per second.
            float cx = W * 0.5f, cy = H * 0.55f;
            float ang = t / 1000f * 30f;                 // 30° per second
            cv.rotate(ang, cx, cy);
            // Rays use c1's RGB with alpha 0x26, about 15% opacity.
            pt.setColor(0x26000000 | (c1 & 0x00ffffff));
            float len = W; int nr = 10;
            for (int i = 0; i < nr; i = i + 1) {
                // Ten wedges start 36° (π/5) apart, each π/14 (about 12.9°) wide, and run W long
                // from the centre, so they always reach past the clip edge.
                double a1 = i * Math.PI / 5.0, a2 = a1 + Math.PI / 14;
                pa.reset(); pa.moveTo(cx, cy);
                pa.lineTo(cx + len * (float) Math.cos(a1), cy + len * (float) Math.sin(a1));
                pa.lineTo(cx + len * (float) Math.cos(a2), cy + len * (float) Math.sin(a2));
                pa.close(); cv.drawPath(pa, pt);
            }
            // restore drops both the rotation and the clip before the pill is drawn.
            cv.restore();

            // entrance slide in from the left edge
            float u = Math.min(1f, t / 500f), e = 1f - u; e = 1f - e * e * e;  // easeOutCubic
            // Over the first 500 ms, u goes from 0 to 1 and e eases out cubically. At t = 250 ms,
            // u = 0.5 and e = 1 − 0.125 = 0.875, so the pill is 0.125 W left of its resting spot
            // at 5% of W.
            float h = H * 0.48f, w = W * 0.9f;
            float cxp = W * 0.05f - (1f - e) * W, cyp = (H - h) / 2f - NUi.dp(3);
            rr.set(cxp, cyp, cxp + w, cyp + h);
            pt.setShader(new LinearGradient(cxp, 0, cxp + w, 0, c1, c2, Shader.TileMode.CLAMP));
            cv.drawRoundRect(rr, h / 2f, h / 2f, pt);
            pt.setShader(null);
            // The outline is drawn in stroke style, then the style goes back to fill for the later
            // shapes.
            pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(NUi.dp(1.5f));
            pt.setColor(0xccfff3b0); cv.drawRoundRect(rr, h / 2f, h / 2f, pt);
            pt.setStyle(Paint.Style.FILL);

            // shine sweep travelling left > right every 2.2s
            float phase = (t % 2200L) / 2200f;
            // Clipping to the pill's rounded shape keeps the shine band inside the pill.
            cv.save(); pa.reset(); pa.addRoundRect(rr, h / 2f, h / 2f, Path.Direction.CW); cv.clipPath(pa);
            int[] sh = new int[]{0x00ffffff, 0x80ffffff, 0x00ffffff};
            // The band's left edge moves from cxp − 0.3 w to cxp + 1.3 w in each 2.2 s cycle, so
            // the 0.25 w wide band starts fully left of the pill and finishes past its right end.
            float bw = w * 0.25f, bx = cxp + phase * 1.6f * w - 0.3f * w;
            pt.setShader(new LinearGradient(bx, 0, bx + bw, 0, sh, null, Shader.TileMode.CLAMP));
            cv.drawRect(bx, cyp, bx + bw, cyp + h, pt);
            pt.setShader(null);
            cv.restore();

            // emoji (gently bobbing) + name text
            float boff = (float) Math.sin(t / 300.0) * NUi.dp(1.5f);
            // The emoji is centred 0.55 h from the pill's left. Subtracting half of ascent plus
            // descent centres the glyph on the pill's midline, and the sine adds a bob of up to
            // 1.5 dp with a period of about 1.9 s (2π × 300 ms).
            pt.setTextAlign(Paint.Align.CENTER); pt.setTextSize(h * 0.62f); pt.setColor(0xff000000);
            Paint.FontMetrics fe = pt.getFontMetrics();
            cv.drawText(emo, cxp + h * 0.55f, cyp + h / 2f - (fe.ascent + fe.descent) / 2f + boff, pt);

            pt.setTextAlign(Paint.Align.LEFT); pt.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size is 42% of the pill height, capped at 15 dp.
            pt.setTextSize(Math.min(h * 0.42f, NUi.dp(15))); pt.setColor(0xffffffff);
            pt.setShadowLayer(NUi.dp(2), 0, NUi.dp(1), 0x99000000);
            TextPaint tp = new TextPaint(pt);
            // The text starts at 1.05 h and is cut with an ellipsis at w − 1.25 h, leaving 0.2 h
            // before the pill's right end.
            String t2 = TextUtils.ellipsize(txt, tp, w - h * 1.25f, TextUtils.TruncateAt.END).toString();
            Paint.FontMetrics ft = pt.getFontMetrics();
            cv.drawText(t2, cxp + h * 1.05f, cyp + h / 2f - (ft.ascent + ft.descent) / 2f, pt);
            // The shadow is cleared so the sparkles, and the next frame's shapes, are drawn
            // without it.
            pt.clearShadowLayer();

            // twinkling sparkles scattered around the pill
            for (int i = 0; i < 6; i = i + 1) {
                // tw swings between 0 and 1; a 1.3 rad phase step per sparkle makes them twinkle
                // out of step.
                float tw = (float) (0.5 + 0.5 * Math.sin(t / 220.0 + i * 1.3));
                // Sparkles sit from 0.1 W to 0.9 W in steps of 0.16 W, with even ones at 18% of
                // the height and odd ones at 86%; their radius runs from 1.5 dp to 4 dp.
                float sx = W * (0.1f + i * 0.16f), sy = H * (i % 2 == 0 ? 0.18f : 0.86f), sr = NUi.dp(1.5f + tw * 2.5f);
                // An alpha from 90 to 255 is shifted into the top byte over a pale yellow RGB.
                pt.setColor(0x00fff3b0 | ((int)(90 + tw * 165) << 24));
                // 4-point star path
                pa.reset(); pa.moveTo(sx, sy - sr); pa.quadTo(sx, sy, sx + sr, sy);
                              pa.quadTo(sx, sy, sx, sy + sr); pa.quadTo(sx, sy, sx - sr, sy);
                              pa.quadTo(sx, sy, sx, sy - sr);
                cv.drawPath(pa, pt);
            }
            // Schedules the next frame in 33 ms, about 30 frames per second, only while shown;
            // once hidden, the loop stops until something else invalidates the view.
            if (isShown()) postInvalidateDelayed(33);
        }
    }

    /**
     * Runs as the end action of the exit animation. Stopping the loops and removing the views here
     * leaves body empty for the next drawMain or drawRes.
     */
    static class Hide implements Runnable {
        final NSignIn owner;
        Hide(NSignIn o) { owner = o; }
        public void run() { owner.setVisibility(GONE); owner.stopLoops(); owner.body.removeAllViews(); }
    }

    /**
     * Runs as the end action of the press shrink and springs the view back to full scale over 160
     * ms with a strong overshoot.
     */
    static class Back implements Runnable {
        final View v;
        Back(View v2) { v = v2; }
        public void run() {
            v.animate().scaleX(1f).scaleY(1f).setDuration(160)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
        }
    }

    /**
     * Binds a fixed key and optional id to a click and passes the clicked view along, so tap can
     * animate it.
     */
    static class Tap implements OnClickListener {
        final String b, id;
        final NSignIn h;
        Tap(NSignIn x, String k, String v) { h = x; b = k; id = v; }
        public void onClick(View v) { h.tap(b, id, v); }
    }
}
