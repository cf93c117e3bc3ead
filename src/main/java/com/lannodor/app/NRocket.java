/*
 * A slide-up full-screen rocket screen. It stacks, from bottom to top, the animated stage, the
 * rewards panel, the king bar and one overlay layer. setData copies a JSON payload into the
 * stage's scene, the panel and the bar. place() maps fixed artwork coordinates onto the current
 * view size. Taps from the stage, the bar and sheet rows all come in as string ids to onTap, which
 * opens sheets in the shared layer, shows toasts or switches the viewed level. The layer holds one
 * sheet or reward card at a time, and back or hide always closes it before the screen itself
 * slides away.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Rocket screen: a full-screen overlay with
//   - the rocket stage,
//   - the rewards panel,
//   - the bottom Rocket king bar,
//   - an overlay layer for sheets (rules, settings, level info, records)
//     and the reward card.
public class NRocket extends FrameLayout {

    /**
     * Shorthands for the layout size constants, used by every LayoutParams built below.
     */
    static final int WRAP = LayoutParams.WRAP_CONTENT;
    static final int MATCH = LayoutParams.MATCH_PARENT;

    /**
     * Host activity, read for the status and navigation bar insets (insTop, insBot) and the
     * rocketKing screen.
     */
    final MainActivity act;
    final RocketStage stage;
    final RocketPanel panel;
    final KingBar bar;
    /**
     * Holds at most one overlay: sheet() and reward() both clear it before adding their own
     * content.
     */
    private final FrameLayout layer;

    /**
     * Stays null until the first setData; every reader below checks for null or falls back to
     * defaults.
     */
    private JSONObject data = null;   // last rocket payload
    /**
     * Pixels per artwork unit, set by place(); 0.5 only until the first layout pass.
     */
    private float scale = 0.5f;

    /**
     * Last non-zero size from onSizeChanged; place() always uses these, and open() treats lastW >
     * 0 as "a size is already known".
     */
    private int lastW = 0, lastH = 0;
    /**
     * Level id of the previous "lv" tap, so a second tap on the current level can open its
     * details.
     */
    private int lastLvTap = 0;
    /**
     * A single instance so removeCallbacks can cancel the pending return posted by showLvRewards.
     */
    private final Runnable backRw = new BackRw(this);
    /**
     * True from the start of a hide slide until the next open.
     */
    private boolean closing = false;

    /**
     * The order of the addView calls sets the z-order: stage at the bottom, then panel, bar, and
     * the overlay layer on top.
     */
    public NRocket(Context c, MainActivity act) {
        super(c);
        this.act = act;
        // A clickable root consumes touches, so taps on empty areas do not reach views behind the
        // overlay.
        setClickable(true);
        setClipChildren(false);

        // 1. stage with the live rocket artwork
        stage = new RocketStage(c);
        stage.setTap(new StageTap(this));
        addView(stage, new LayoutParams(MATCH, MATCH));

        // 2. rewards panel — positioned at image coords by place()
        panel = new RocketPanel(c);
        panel.setAct(new PanelAct(this));
        // 10x10 is a placeholder; place() replaces these params once the real size is known.
        addView(panel, new LayoutParams(10, 10));

        // 3. bottom king bar
        bar = new KingBar(c, this);
        bar.setOnClickListener(new Tap(this, "king"));
        addView(bar, new LayoutParams(10, 10));

        // 4. overlay layer (sheets, dialogs, settings, help)
        layer = new FrameLayout(c);
        // Kept GONE while empty so it neither draws the dim background nor takes touches.
        layer.setVisibility(GONE);
        addView(layer, new LayoutParams(MATCH, MATCH));

        setVisibility(GONE);
    }

    boolean showing() { return getVisibility() == VISIBLE; }

    /**
     * Opening while already shown is a no-op, unless a hide slide is still running. Otherwise it
     * stretches under the system bars, clears any
     * leftover overlay, loads the cached state, starts the stage and panel, and slides the whole
     * view up from below.
     */
    void open() {
        if (showing() && !closing) return;
        closing = false;
        bleed();
        setVisibility(VISIBLE);
        // Re-run the layout for the known size, because bleed() may have changed the insets since
        // the last place().
        if (lastW > 0) post(new Place(this));
        layer.removeAllViews();
        layer.setVisibility(GONE);

        JSONObject cached = RocketCtl.state();
        // Cached state goes through setData exactly like a fresh payload, so the same clamping
        // applies.
        if (cached != null) setData(cached);
        else { // no state yet: start at Lv.1, round 1
            stage.scene.lv = 1;
            stage.scene.round = 1;
            stage.scene.pct = 0;
        }
        // The animation setting is read on every open, so a change made elsewhere shows up the
        // next time the screen opens.
        stage.scene.animOn = RocketCtl.animOn();
        stage.start();
        panel.start();

        // Starts one full height below its final spot. Before the first layout getHeight() is 0,
        // so 800dp is used as the offset.
        setTranslationY(getHeight() > 0 ? getHeight() : NUi.dp(800));
        // Cancelling stops a running hide animation, and a cancelled animation does not run its
        // end action, so a pending Gone cannot hide the screen just opened.
        animate().cancel();
        animate().translationY(0).setDuration(320)
            .setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    /**
     * If an overlay is open, only the overlay closes; the screen stays. Otherwise it slides down
     * by its height, and Gone finishes the teardown.
     */
    void hide() {
        if (!showing()) return;
        if (layer.getVisibility() == VISIBLE) { closeLayer(); return; }
        closing = true;
        animate().cancel();
        animate().translationY(getHeight()).setDuration(240)
            .withEndAction(new Gone(this)).start();
    }

    /**
     * Back behaves in steps: the first press closes an open overlay, the next one slides the
     * screen away.
     */
    void back() {
        if (layer.getVisibility() == VISIBLE) closeLayer();
        else hide();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Ignores zero sizes and repeats of the same size. The posted Place runs after the current
        // layout pass, because place() sets new layout params.
        if (w > 0 && h > 0 && (w != lastW || h != lastH)) {
            lastW = w; lastH = h;
            post(new Place(this));
        }
    }

    // Extend under the status and navigation bars with negative margins and
    // let the parents draw outside their bounds.
    private void bleed() {
        try {
            int top = Math.max(0, act.insTop), bot = Math.max(0, act.insBot);
            ViewParent p = getParent();
            // Only two ancestor levels are touched: the direct parent and its parent.
            for (int i = 0; i < 2 && p instanceof ViewGroup; i++, p = p.getParent()) {
                ((ViewGroup) p).setClipChildren(false);
                ((ViewGroup) p).setClipToPadding(false);
            }
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Works only when the parent gives FrameLayout params, since LayoutParams here is
            // FrameLayout's. The params are reassigned only when a margin differs, to avoid a
            // needless relayout.
            if (lp instanceof LayoutParams) {
                LayoutParams fl = (LayoutParams) lp;
                if (fl.topMargin != -top || fl.bottomMargin != -bot) {
                    fl.topMargin = -top;
                    fl.bottomMargin = -bot;
                    setLayoutParams(fl);
                }
            }
        } catch (Throwable ignored) { }
    }

    // Lay out the stage, the rewards panel and the king bar on the
    // 720-wide artwork frame.
    private void place(int w, int h) {
        int inset = 0;
        try { inset = Math.max(0, act.insBot); } catch (Throwable ig) { }
        int ins = inset;
        // height above the navigation bar
        int ch = h - ins;
        int top = 0;
        try { top = Math.max(0, act.insTop); } catch (Throwable ig) { }
        stage.setTopInset(top);

        // the artwork frame inside the canvas
        float k = Math.min(w / 720f, ch / 1452f);
        this.scale = k;
        float ox = (w - 720f * k) / 2f;
        // Bottom-aligns the 1532-unit frame so that its bottom edge sits at ch.
        float oy = ch - 1532f * k;

        // stage keeps clear of the navigation bar
        LayoutParams sp = (LayoutParams) stage.getLayoutParams();
        // The stage fills the view but stops at the navigation bar. The king bar, placed below,
        // reaches down into that area.
        sp.bottomMargin = ins;
        stage.setLayoutParams(sp);

        // rewards panel: image (22,1100) 676x276
        LayoutParams lp = new LayoutParams(
            Math.round(676f * scale), Math.round(276f * scale));
        lp.leftMargin = Math.round(scale * 22f + ox);
        lp.topMargin = Math.round(scale * 1100f + oy);
        panel.setLayoutParams(lp);
        panel.setK(scale);

        // bottom king bar
        int by = Math.round(oy + 1380f * scale);
        LayoutParams bp = new LayoutParams(w, Math.max(1, h - by));
        bp.topMargin = by;
        bar.setLayoutParams(bp);
        // The bar needs the scale, the horizontal offset and the inset, because it draws its own
        // artwork-positioned decorations.
        bar.setK(scale, ox, ins);
    }

    // apply a parsed rocket payload to scene + panel + bar
    void setData(JSONObject d) {
        data = d;
        RocketScene s = stage.scene;
        int lv = Math.max(1, Math.min(5, d.optInt("lv", 1)));
        s.lv = lv;
        s.round = Math.max(1, d.optInt("round", 1));
        s.pct = (float) Math.max(0, Math.min(100, d.optDouble("pct", 0)));
        if (d.has("reset_in"))
            s.resetAtMs = System.currentTimeMillis()
                + d.optLong("reset_in", 0) * 1000L;
        JSONObject n = d.optJSONObject("notice");
        // The "Room: " prefix added here is stripped again by the "go" tap. A missing notice
        // blanks the texts but leaves noticeLv unchanged.
        if (n != null) {
            s.noticeRoom = n.optString("room", "");
            s.noticeName = "Room: " + n.optString("rname", "");
            s.noticeText = n.optString("t", "");
            s.noticeLv = n.optInt("lv", 1);
        } else {
            s.noticeRoom = "";
            s.noticeName = "";
            s.noticeText = "";
        }
        // While another level is being viewed (viewLv != 0), the panel keeps that level's rewards.
        // showLvRewards refreshes it from data later.
        if (s.viewLv == 0) {
            panel.set(d.optJSONObject("rewards"), d.optJSONArray("top"));
        }
        // The bar skips the rebuild itself when the list text is unchanged.
        bar.set(d.optJSONArray("king"));
    }

    // ---- stage callbacks ----

    void launch(int upToLv) {
        // With the launch show turned off, launches are ignored entirely.
        if (!RocketCtl.animOn()) return;
        stage.scene.launch(upToLv);
    }

    // the panel shows the viewed level's rewards; after 8.2s it goes back
    void showLvRewards() {
        if (data == null) return;
        int lv = stage.scene.viewLv;
        JSONObject per = null;
        JSONObject rl = data.optJSONObject("rewards_lv");
        if (lv > 0 && rl != null) per = rl.optJSONObject(String.valueOf(lv));
        panel.set(per != null ? per : data.optJSONObject("rewards"),
            lv > 0 ? null : data.optJSONArray("top"));
        // Only one return timer is ever pending, so each new level tap restarts the 8.2 s window.
        removeCallbacks(backRw);
        if (lv > 0) postDelayed(backRw, 8200);
    }

    // ---- taps ----

    void onTap(String id) {
        RocketScene s = stage.scene;
        if (id.equals("close")) { hide(); return; }
        if (id.equals("gear")) { settings(); return; }
        if (id.equals("help")) { textSheet("Rocket rules",
            "1. Every room has its own rocket. Coins of the gifts sent in the room fill the rocket (Lucky gifts count 20%).\n\n"
            + "2. When the fuel tube reaches 100% the rocket launches. The TOP 1, TOP 2 and TOP 3 senders of that level get their rewards at once.\n\n"
            + "3. Everyone in the room when the rocket launches can grab the In Room reward (a random share, while it lasts).\n\n"
            + "4. There are 5 levels. After Lv.5 the next round starts - every round gives bigger rewards (Higher Round, Richer Rewards).\n\n"
            + "5. Every rocket goes back to Lv.1 and Round 1 at 00:00 (India time) - see Reset countdown.\n\n"
            + "6. Rocket king: every coin you send counts for the weekly Rocket king list (Monday ~ Sunday)."); return; }
        if (id.equals("record")) { records(0); return; }
        if (id.equals("go")) {
            // Undoes the "Room: " prefix that setData puts on the notice name, so only the raw
            // name is passed on.
            RocketCtl.goRoom(s.noticeRoom, s.noticeName.replaceFirst("^Room: ", ""));
            return;
        }
        if (id.equals("king")) {
            if (act.rocketKing != null) act.rocketKing.open();
            return;
        }
        if (id.startsWith("lv")) {
            // Reads the single digit after "lv", so "lv3" gives 3.
            int lv = id.charAt(2) - '0';
            // Opens the details for a level that is already being viewed, or for the current level
            // when it is tapped twice in a row with nothing else viewed. Example: with s.lv=2,
            // viewLv=0 and lastLvTap=2, tapping "lv2" opens level(2).
            if (s.viewLv == lv || (lv == s.lv && s.viewLv == 0 && lastLvTap == lv)) {
                // already viewed level or second tap on the current one -> level details
                level(lv);
            } else {
                s.view(lv, System.currentTimeMillis());
                showLvRewards();
            }
            lastLvTap = lv;
            return;
        }
        if (id.equals("round")) {
            // Uses 20 when there is no payload or the key is missing. A bonus of 0 or less drops
            // the suffix from the toast.
            int bonus = data != null ? data.optInt("round_bonus", 20) : 20;
            RocketCtl.toast("Round " + s.round + (bonus > 0
                ? " - every round gives " + bonus + "% more rewards" : ""));
            return;
        }
        if (id.equals("tube") || id.equals("rocket")) {
            // No toast before the first payload. The "(you: …)" part appears only when me.pts is
            // above 0.
            if (data != null)
                RocketCtl.toast("Lv." + s.lv + ": "
                    + NPkKing.fmt(data.optLong("pts"))
                    + " / " + NPkKing.fmt(data.optLong("need")) + " coins"
                    + (data.optJSONObject("me") != null && data.optJSONObject("me").optLong("pts") > 0
                        ? "  (you: " + NPkKing.fmt(data.optJSONObject("me").optLong("pts")) + ")" : ""));
            return;
        }
    }

    /**
     * Adapts a view click to onTap with an id fixed at construction.
     */
    static final class Tap implements OnClickListener {
        final NRocket l; final String id;
        Tap(NRocket l, String id) { this.l = l; this.id = id; }
        public void onClick(View v) { l.onTap(id); }
    }

    /**
     * The same adapter for taps on the stage's own hit areas.
     */
    static final class StageTap implements RocketStage.Tap {
        final NRocket l;
        StageTap(NRocket l) { this.l = l; }
        public void tap(String id) { l.onTap(id); }
    }

    // ======================================================================
    // overlay layer
    // ======================================================================

    private TextView tv(String txt, float sp, int color, boolean bold) {
        return NUi.tv(getContext(), txt, sp, color, bold);
    }

    /**
     * Radius and stroke width are in dp, and the stroke is skipped when its width is 0 or less.
     */
    private GradientDrawable bg(int[] cols, float radius, int stroke, float strokeDp) {
        GradientDrawable d = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, cols);
        d.setCornerRadius(NUi.dp(radius));
        if (strokeDp > 0) d.setStroke(NUi.dp(strokeDp), stroke);
        return d;
    }

    /**
     * Fades the layer out, and LayerGone then hides and empties it. Cancelling first means a
     * repeated close simply restarts the fade.
     */
    void closeLayer() {
        layer.animate().cancel();
        layer.animate().alpha(0).setDuration(160).withEndAction(new LayerGone(this)).start();
    }

    // bottom sheet shell; returns the body LinearLayout
    LinearLayout sheet(String title) {
        Context c = getContext();
        layer.removeAllViews();
        layer.setBackgroundColor(0x99000000);
        layer.setOnClickListener(new CloseLayer(this));

        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClickable(true);
        box.setOnClickListener(new Eat());
        GradientDrawable bgc = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF5B1FB5, 0xFF3A148A, 0xFF2A0B6A});
        float r = NUi.dp(22);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top two corners are rounded.
        bgc.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        bgc.setStroke(NUi.dp(1.5f), 0xFFC38CFF);
        box.setBackground(bgc);
        int pad = NUi.dp(18);
        // The bottom padding includes the navigation bar inset, so the sheet's content stays above
        // it.
        box.setPadding(pad, NUi.dp(14), pad, NUi.dp(14) + Math.max(0, act.insBot));

        // header
        FrameLayout head = new FrameLayout(c);
        TextView t = tv(title, 19, 0xFFFFE38A, true);
        t.setGravity(Gravity.CENTER);
        head.addView(t, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));
        TextView x = tv("\u2715", 18, 0xFFFFFFFF, true);
        x.setGravity(Gravity.CENTER);
        x.setBackground(bg(new int[]{0x55FFFFFF, 0x33FFFFFF}, 16, 0, 0));
        x.setOnClickListener(new CloseLayer(this));
        head.addView(x, new FrameLayout.LayoutParams(NUi.dp(32), NUi.dp(32), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        box.addView(head, new LinearLayout.LayoutParams(MATCH, NUi.dp(40)));

        ScrollView sv = new ScrollView(c);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        sv.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH, WRAP);
        slp.topMargin = NUi.dp(8);
        box.addView(sv, slp);

        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
        layer.addView(box, blp);
        // Posted so that MaxH measures the box after it has been laid out with its content.
        box.post(new MaxH(box, sv, this));

        // Alpha is reset because a previous closeLayer fade leaves the layer at 0.
        layer.setAlpha(1f);
        layer.setVisibility(VISIBLE);
        box.setTranslationY(NUi.dp(420));
        box.animate().translationY(0).setDuration(280)
            .setInterpolator(new DecelerateInterpolator(2f)).start();
        return body;
    }

    void textSheet(String title, String text) {
        LinearLayout body = sheet(title);
        TextView t = tv(text, 14.5f, 0xFFF1E6FF, false);
        t.setLineSpacing(NUi.dp(2), 1f);
        body.addView(t, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /**
     * Builds a sheet row: a bold title over an optional subtitle (null or empty is skipped), with
     * an optional value on the right. Both texts are single-line and cut with an ellipsis.
     */
    private View row(String title, String sub, String value, int valCol) {
        Context c = getContext();
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        int pad = NUi.dp(12);
        r.setPadding(pad, NUi.dp(10), pad, NUi.dp(10));
        r.setBackground(bg(new int[]{0x553B0A78, 0x332A0B5A}, 12, 0x44C38CFF, 1));

        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        TextView t = tv(title, 15, 0xFFFFFFFF, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        l.addView(t);
        if (sub != null && sub.length() > 0) {
            TextView s = tv(sub, 12.5f, 0xFFD2BFF5, false);
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP, WRAP);
            slp.topMargin = NUi.dp(3);
            l.addView(s, slp);
        }
        // Width 0 with weight 1 gives the text column all the space left over, which pins the
        // value to the right edge.
        r.addView(l, new LinearLayout.LayoutParams(0, WRAP, 1f));
        if (value != null) {
            TextView v = tv(value, 15, valCol, true);
            r.addView(v);
        }
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH, WRAP);
        rl.topMargin = NUi.dp(8);
        r.setLayoutParams(rl);
        return r;
    }

    /**
     * Rebuilt from scratch on every toggle, so each row shows the current ON or OFF state.
     */
    private void settings() {
        LinearLayout body = sheet("Rocket settings");

        boolean on = RocketCtl.animOn();
        View anim = row("Launch show", "Play the rocket launch over the room",
            on ? "ON" : "OFF", on ? 0xFF4ADE80 : 0xFFFCA5A5);
        anim.setOnClickListener(new Toggle(this));
        body.addView(anim);

        boolean so = RocketCtl.soundOn();
        View snd = row("Sound", "Countdown, engines and launch sounds",
            so ? "ON" : "OFF", so ? 0xFF4ADE80 : 0xFFFCA5A5);
        snd.setOnClickListener(new SoundToggle(this));
        body.addView(snd);

        View help = row("Rules", "How the rocket works", "\u203a", 0xFFFFFFFF);
        help.setOnClickListener(new Tap(this, "help"));
        body.addView(help);
    }

    /**
     * Flips the launch-show setting, copies it into the scene right away, and redraws the sheet.
     */
    static final class Toggle implements OnClickListener {
        final NRocket l; Toggle(NRocket l) { this.l = l; }
        public void onClick(View v) {
            RocketCtl.setAnim(!RocketCtl.animOn());
            l.stage.scene.animOn = RocketCtl.animOn();
            l.settings();
        }
    }

    /**
     * Flips the sound setting; only the sheet is rebuilt, because the scene keeps no sound flag
     * here.
     */
    static final class SoundToggle implements OnClickListener {
        final NRocket l; SoundToggle(NRocket l) { this.l = l; }
        public void onClick(View v) {
            RocketCtl.setSound(!RocketCtl.soundOn());
            l.settings();
        }
    }

    /**
     * Detail sheet for one level. The needed coins come from the "levels" entry whose lv matches;
     * the last match wins and the value is 0 if none matches. With s.lv=3: Lv.2 shows "Launched
     * today ✓", Lv.3 at pct 42.7 shows "Filling now: 42%" (the int cast truncates), and Lv.5 shows
     * "Comes after Lv.4".
     */
    private void level(int lv) {
        LinearLayout body = sheet("Lv." + lv + " rocket");
        RocketScene s = stage.scene;
        // need from data
        long need = 0;
        JSONArray ls = data == null ? null : data.optJSONArray("levels");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONObject o = ls.optJSONObject(i);
            if (o != null && o.optInt("lv") == lv) need = o.optLong("need");
        }
        String status = lv < s.lv ? "Launched today \u2713"
            : lv == s.lv ? "Filling now: " + (int) s.pct + "%"
            : "Comes after Lv." + (lv - 1);
        body.addView(row("Coins to launch", status,
            NPkKing.fmt(need), 0xFFFFE38A));

        // The payload's "rewards" object is read only for the current level; every other level
        // gets a generic line.
        if (lv == s.lv && data != null) {
            JSONObject rw = data.optJSONObject("rewards");
            String[] labels = {"TOP 1", "TOP 2", "TOP 3", "In Room"};
            String[] keys = {"1", "2", "3", "room"};
            for (int i = 0; i < 4; i++) {
                JSONArray a = rw == null ? null : rw.optJSONArray(keys[i]);
                StringBuilder sb = new StringBuilder();
                for (int j = 0; a != null && j < a.length(); j++) {
                    JSONObject it = a.optJSONObject(j);
                    if (it == null) continue;
                    if (sb.length() > 0) sb.append(" + ");
                    String k = it.optString("k");
                    // A coin item reads "N coins", with "(shared)" added for the In Room row.
                    // "frame" reads "Frame <t>", and any other kind reads "Vehicle <t>". A group
                    // with no items shows "-".
                    sb.append(k.equals("coin")
                        ? NPkKing.fmt(it.optLong("v")) + " coins"
                            + (i == 3 ? " (shared)" : "")
                        : (k.equals("frame") ? "Frame " : "Vehicle ") + it.optString("t"));
                }
                body.addView(row(labels[i], sb.length() > 0 ? sb.toString() : "-", null, 0));
            }
        } else {
            body.addView(row("Rewards", "TOP 1 / 2 / 3 and In Room - bigger every round", null, 0));
        }
    }

    /**
     * The tab last requested. Responses for any other tab are dropped in RecGot.
     */
    private int recTab = 0;

    /**
     * Rebuilds the sheet for the chosen tab. The body's child 0 is the tab switch and child 1 is
     * the loading text, which RecGot replaces. Both tabs fetch the same endpoint for this room and
     * user.
     */
    void records(int tab) {
        recTab = tab;
        LinearLayout body = sheet(tab == 0 ? "Rocket records" : "My rewards");

        // tab switch: this room's launches vs my rewards
        LinearLayout tabs = new LinearLayout(getContext());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackground(bg(new int[]{0x55000000, 0x55000000}, 18, 0, 0));
        tabs.setPadding(NUi.dp(3), NUi.dp(3), NUi.dp(3), NUi.dp(3));
        String[] tn = new String[]{"This room", "My rewards"};
        for (int i = 0; i < 2; i++) {
            TextView t = tv(tn[i], 14, i == tab ? 0xFF4A2A00 : 0xFFE4D2FF, true);
            t.setGravity(Gravity.CENTER);
            if (i == tab) t.setBackground(bg(new int[]{0xFFFFF0A0, 0xFFFFC21A}, 16, 0, 0));
            t.setOnClickListener(new RecTab(this, i));
            tabs.addView(t, new LinearLayout.LayoutParams(0, NUi.dp(34), 1));
        }
        body.addView(tabs, new LinearLayout.LayoutParams(MATCH, WRAP));

        TextView status = tv("Loading\u2026", 14, 0xFFD2BFF5, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, NUi.dp(24), 0, NUi.dp(24));
        body.addView(status, new LinearLayout.LayoutParams(MATCH, WRAP));
        Api.get("/api/rocket/record?room=" + Api.enc(RoomSend.room())
            + "&id=" + Api.enc(RocketCtl.me()), 2, new RecGot(this, body, tab));
    }

    /**
     * Tapping the tab that is already active does nothing.
     */
    static final class RecTab implements OnClickListener {
        final NRocket l; final int tab;
        RecTab(NRocket l, int tab) { this.l = l; this.tab = tab; }
        public void onClick(View v) { if (tab != l.recTab) l.records(tab); }
    }

    /**
     * Fills the records sheet once the request returns. It drops the result if the screen is
     * hidden, the tab has changed since the request, or the body has no parent.
     */
    static final class RecGot implements Api.Callback {
        final NRocket l; final LinearLayout body; final int tab;
        RecGot(NRocket l, LinearLayout b, int tab) { this.l = l; this.body = b; this.tab = tab; }
        public void done(final Api.Result r) {
            if (!l.showing() || l.recTab != tab || body.getParent() == null) return;
            // remove the "Loading..." placeholder (everything after the tabs)
            while (body.getChildCount() > 1) body.removeViewAt(1);
            if (r == null || !r.ok || r.json == null) {
                body.addView(l.row("Could not load", "Check the internet and try again",
                    null, 0));
                return;
            }
            // Tab 0 lists the array "launches" and tab 1 lists "mine". A missing or empty array
            // shows a single hint row.
            JSONArray arr = r.json.optJSONArray(tab == 0 ? "launches" : "mine");
            if (arr == null || arr.length() == 0) {
                body.addView(l.row(tab == 0 ? "No launches yet" : "No rewards yet",
                    tab == 0 ? "Send gifts in this room to fill the rocket"
                        : "Be TOP 1 / 2 / 3 or be in the room when it launches", null, 0));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (tab == 0) {
                    // this room's launch and its TOP 1 sender
                    JSONArray top = o.optJSONArray("top");
                    // The first entry of "top" is shown as the TOP 1 sender, with its coins as the
                    // row value.
                    JSONObject wu = top != null && top.length() > 0
                        ? top.optJSONObject(0) : null;
                    body.addView(l.row(
                        "\uD83D\uDE80 Round " + o.optInt("round", 1) + " \u00b7 Lv." + o.optInt("lv", 1) + " launched",
                        when(o.optLong("at"))
                            + (wu != null ? "  \u00b7  TOP 1: " + wu.optString("n", "") : ""),
                        wu != null ? "+" + NPkKing.fmt(wu.optLong("coins")) : null,
                        0xFFFFE38A));
                } else {
                    String k = o.optString("kind", "");
                    // A kind such as "top2" becomes "TOP 2 reward"; any kind not starting with
                    // "top" is shown as "In Room reward".
                    String t = k.startsWith("top")
                        ? "TOP " + k.substring(3) + " reward" : "In Room reward";
                    String items = o.optString("items", "");
                    body.addView(l.row(t + " \u00b7 Lv." + o.optInt("lv", 1),
                        when(o.optLong("at"))
                            + "  \u00b7  " + o.optString("rname", "")
                            + (items.length() > 0 ? "  \u00b7  " + items : ""),
                        "+" + NPkKing.fmt(o.optLong("coins")), 0xFFFFE38A));
                }
            }
        }
    }

    /**
     * The timestamp is in seconds and is turned into ms for Date. It is formatted as "dd MMM
     * HH:mm" with US month names in the device's default time zone. A failure returns an empty
     * string.
     */
    static String when(long ts) {
        try {
            return new SimpleDateFormat("dd MMM HH:mm", Locale.US)
                .format(new Date(ts * 1000L));
        } catch (Exception e) { return ""; }
    }

    /**
     * Shows the celebration card centered on a dimmed layer. It closes on OK, on a tap outside, or
     * after 6 s. The card pops in from 40% scale with an overshoot.
     */
    void reward(String title, long coins, String sub) {
        layer.removeAllViews();
        layer.setBackgroundColor(0x88000000);
        layer.setOnClickListener(new CloseLayer(this));

        // the live celebration card (rays + spinning coin) as a full-screen
        // overlay: close on the OK button, tap outside, or auto-close after 6s
        View card = rewardCard(getContext(), title, coins, new CloseLayer(this));
        layer.addView(card, new FrameLayout.LayoutParams(NUi.dp(290), WRAP, Gravity.CENTER));

        int enterMs = 380;
        layer.setAlpha(1f);
        layer.setVisibility(VISIBLE);
        card.setScaleX(0.4f); card.setScaleY(0.4f); card.setAlpha(0f);
        card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(enterMs)
            .setInterpolator(new OvershootInterpolator(1.6f)).start();

        // auto close (only if this card is still showing)
        layer.postDelayed(new AutoClose(this, card), 6000);
    }

    // The reward celebration card — spinning rays behind, a big coin,
    // the amount and an OK button.
    static View rewardCard(Context c, String title, long coins, OnClickListener close) {
        FrameLayout card = new FrameLayout(c);
        card.setClickable(true);
        // The rays view is 230dp tall at the top, behind the card body, which starts 60dp lower so
        // the rays show above it.
        card.addView(new Rays(c), new FrameLayout.LayoutParams(MATCH, NUi.dp(230), Gravity.TOP));
        LinearLayout inner = new LinearLayout(c);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF8E37F0, 0xFF5B1FB5, 0xFF3A148A});
        cb.setCornerRadius(NUi.dp(22));
        cb.setStroke(NUi.dp(2.5f), 0xFFFFD36B);
        inner.setBackground(cb);
        inner.setPadding(NUi.dp(18), NUi.dp(18), NUi.dp(18), NUi.dp(18));
        TextView t = NUi.tv(c, title, 19, 0xFFFFE38A, true);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(NUi.dp(4), 0, NUi.dp(1), 0xAA000000);
        inner.addView(t);
        BigCoin coin = new BigCoin(c);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(NUi.dp(96), NUi.dp(96));
        ilp.topMargin = NUi.dp(10); inner.addView(coin, ilp);
        TextView amt = NUi.tv(c, "+" + String.format(Locale.US, "%,d", coins) + " coins", 24, 0xFFFFFFFF, true);
        amt.setShadowLayer(NUi.dp(6), 0, 0, 0xFFFF8BEA);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(WRAP, WRAP);
        alp.topMargin = NUi.dp(8); inner.addView(amt, alp);
        TextView ok = NUi.tv(c, "OK", 17, 0xFF4A2A00, true);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable ob = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFFF0A0, 0xFFFFC21A, 0xFFE89A00});
        ob.setCornerRadius(NUi.dp(20));
        ok.setBackground(ob);
        ok.setOnClickListener(close);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(NUi.dp(150), NUi.dp(42));
        bl.topMargin = NUi.dp(14); inner.addView(ok, bl);
        // the card starts 60dp below the top of the rays
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP);
        clp.topMargin = NUi.dp(60); card.addView(inner, clp);
        return card;
    }

    // big coin for the reward card, flipping around its vertical axis
    static final class BigCoin extends View {
        private final RocketBadge badge = new RocketBadge();
        private final long t0 = System.currentTimeMillis();
        BigCoin(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            float t = (System.currentTimeMillis() - t0) / 1000f;
            float w = getWidth(), h = getHeight();
            float flip = (float) Math.cos(t * 3.2f);
            int save = cv.save();
            cv.scale(Math.max(0.12f, Math.abs(flip)), 1f, w / 2f, h / 2f);
            badge.coin(cv, w / 2f, h / 2f, Math.min(w, h) * 0.42f);
            cv.restoreToCount(save);
            // Redraws about every 16ms while the view is shown. Once it is not shown, the loop
            // stops until something invalidates the view again.
            if (isShown()) postInvalidateDelayed(16);
        }
    }

    // slowly turning rays behind the reward card
    static final class Rays extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long t0 = System.currentTimeMillis();
        Rays(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h * 0.62f;
            float rad = Math.max(w, h) * 0.75f;
            float rot = (System.currentTimeMillis() - t0) / 1000f * 25f;
            // The gradient is rebuilt on every frame because its center and radius follow the
            // current size. It is cleared after drawing.
            p.setShader(new RadialGradient(cx, cy, rad,
                new int[]{0x99FFE38A, 0x33FFB020, 0x00FFB020},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            int save = cv.save();
            cv.rotate(rot, cx, cy);
            Path path = new Path();
            for (int i = 0; i < 12; i++) {
                double a0 = i * Math.PI / 6.0, a1 = a0 + Math.PI / 16.0;
                path.moveTo(cx, cy);
                path.lineTo((float) Math.cos(a0) * rad + cx, (float) Math.sin(a0) * rad + cy);
                path.lineTo((float) Math.cos(a1) * rad + cx, (float) Math.sin(a1) * rad + cy);
                path.close();
            }
            cv.drawPath(path, p);
            cv.restoreToCount(save);
            p.setShader(null);
            if (isShown()) postInvalidateDelayed(33);
        }
    }

    /**
     * Closes only if this exact card is still a child of the layer and the layer is visible. If a
     * sheet has since replaced the card, nothing happens.
     */
    static final class AutoClose implements Runnable {
        final NRocket l; final View card;
        AutoClose(NRocket l, View c) { this.l = l; this.card = c; }
        public void run() {
            if (card.getParent() == l.layer && l.layer.getVisibility() == VISIBLE)
                l.closeLayer();
        }
    }

    static final class BackRw implements Runnable {
        final NRocket l; BackRw(NRocket l) { this.l = l; }
        public void run() { l.showLvRewards(); }
    }

    /**
     * Runs at the end of the hide slide. It resets the translation so the next open starts clean
     * and stops the stage and panel animations.
     */
    static final class Gone implements Runnable {
        final NRocket l; Gone(NRocket l) { this.l = l; }
        public void run() {
            l.setVisibility(GONE);
            l.setTranslationY(0);
            l.stage.stop();
            l.panel.stop();
        }
    }

    /**
     * Clears the overlay and restores the alpha that the closing fade set to 0.
     */
    static final class LayerGone implements Runnable {
        final NRocket l; LayerGone(NRocket l) { this.l = l; }
        public void run() {
            l.layer.setVisibility(GONE);
            l.layer.removeAllViews();
            l.layer.setAlpha(1f);
        }
    }

    static final class CloseLayer implements OnClickListener {
        final NRocket l; CloseLayer(NRocket l) { this.l = l; }
        public void onClick(View v) { l.closeLayer(); }
    }

    /**
     * Swallows clicks on the sheet box so they do not reach the backdrop's close listener.
     */
    static final class Eat implements OnClickListener {
        public void onClick(View v) { }
    }

    /**
     * Caps the sheet at 72% of the screen height. If it is taller, the scroll view gets maxH minus
     * 80dp, which leaves room for the header and padding. Example: at 2400 px and density 3, the
     * scroll view becomes 1728-240=1488 px.
     */
    static final class MaxH implements Runnable {
        final View box; final View sv; final NRocket l;
        MaxH(View b, View s, NRocket l) { this.box = b; this.sv = s; this.l = l; }
        public void run() {
            int maxH = (int) (l.getHeight() * 0.72f);
            if (box.getHeight() > maxH) {
                ViewGroup.LayoutParams lp = sv.getLayoutParams();
                lp.height = maxH - NUi.dp(80);
                sv.setLayoutParams(lp);
            }
        }
    }

    /**
     * Reads lastW and lastH when it runs, not when it is posted, so it always lays out for the
     * latest size.
     */
    static final class Place implements Runnable {
        final NRocket l; Place(NRocket l) { this.l = l; }
        public void run() { l.place(l.lastW, l.lastH); }
    }

    /**
     * Of the panel's action ids, only "my" is handled; it opens the "My rewards" tab.
     */
    static final class PanelAct implements RocketPanel.Act {
        final NRocket l; PanelAct(NRocket l) { this.l = l; }
        public void panel(String id) { if (id.equals("my")) l.records(1); }
    }

    // ======================================================================
    // king bar
    // ======================================================================

    static final class KingBar extends FrameLayout {
        final NRocket l;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RocketBadge badge = new RocketBadge();
        private float scale = 0.5f, ox = 0;
        private int insBot = 0;
        /**
         * The last king list as JSON text; set() compares against it to skip rebuilding the
         * avatars.
         */
        private String sig = "";
        private final TextView title, sub;
        private final NAvatar[] av = new NAvatar[3];

        KingBar(Context c, NRocket l) {
            super(c);
            this.l = l;
            // Without this, a FrameLayout skips onDraw, and the gradient background would not be
            // drawn.
            setWillNotDraw(false);
            setClipChildren(false);
            title = NUi.tv(c, "Rocket king", 18, 0xFFFFD36B, true);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            addView(title);
            sub = NUi.tv(c, "last / this week", 12, 0xFFF1E6FF, false);
            addView(sub);
        }

        /**
         * Applies the artwork scale from place(). It resizes and moves the title and subtitle,
         * recreates the three avatars, and forces a refill. Example with k=1.5 and density 3: the
         * avatars are 108 px (36dp) at x = ox+564, ox+702 and ox+840, y=69.
         */
        void setK(float k, float ox, int insBot) {
            this.scale = k;
            this.ox = ox;
            this.insBot = insBot;
            float d = getResources().getDisplayMetrics().density;
            // The text size is in pixels, and the vertical gold gradient spans exactly the text
            // size, 38 artwork units.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, k * 38);
            title.getPaint().setShader(new LinearGradient(0, 0, 0, k * 38,
                new int[]{0xFFFFF6C2, 0xFFFFD04A, 0xFFF59E0B}, null, Shader.TileMode.CLAMP));
            LayoutParams lp = new LayoutParams(WRAP, WRAP);
            lp.leftMargin = Math.round(ox + k * 54);
            lp.topMargin = Math.round(k * 38);
            title.setLayoutParams(lp);

            sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, k * 22);
            LayoutParams slp = new LayoutParams(WRAP, WRAP);
            slp.leftMargin = Math.round(ox + k * 78);
            slp.topMargin = Math.round(k * 84);
            sub.setLayoutParams(slp);
            int asz = Math.round(72 * k);
            for (int i = 0; i < 3; i++) {
                if (av[i] != null) removeView(av[i]);
                // NAvatar takes its size in dp, so the pixel size is divided by the density, with
                // 8 as the minimum.
                av[i] = new NAvatar(getContext(), Math.max(8, Math.round(asz / d)), -1);
                av[i].set(new String[0], "\uD83D\uDC51", i + 1, -1);
                LayoutParams alp = new LayoutParams(asz, asz);
                alp.leftMargin = Math.round(ox + (376 + i * 92) * k);
                alp.topMargin = Math.round(46 * k);
                addView(av[i], alp);
            }
            // Clearing sig forces set() to repopulate the freshly created avatars even when the
            // list is unchanged.
            sig = "";
            set(l.data == null ? null : l.data.optJSONArray("king"));
        }

        /**
         * For each rank from 1 to 3, it takes the list entry whose "rk" equals that rank (the last
         * match wins). It shows that user's profile photo URL built from "k", or a crown
         * placeholder when no entry matches.
         */
        void set(JSONArray list) {
            String s = list == null ? "" : list.toString();
            // Skipped when the list text is unchanged and the avatars already exist; a null list
            // compares as an empty string.
            if (s.equals(sig) && av[0] != null) return;
            sig = s;
            for (int r = 0; r < 3; r++) {
                if (av[r] == null) continue;
                JSONObject w = null;
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o != null && o.optInt("rk") == r + 1) w = o;
                }
                if (w != null)
                    av[r].set(new String[]{Api.base() + "/api/profile/photo/" + Api.enc(w.optString("k", "")) + ".jpg"},
                        "\uD83D\uDE42", r + 1, -1);
                else
                    av[r].set(new String[0], "\uD83D\uDC51", r + 1, -1);
            }
        }

        /**
         * The gradient ends at the top of the navigation bar area, and CLAMP fills the inset with
         * the last color. A 6-unit white highlight then fades downward from the top edge.
         */
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), ch = getHeight();
            p.setShader(new LinearGradient(0, 0, 0, ch - insBot,
                new int[]{0xFF9B3BEB, 0xFF7E22CE, 0xFF6B21A8}, null, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, ch, p);
            p.setShader(new LinearGradient(0, 0, 0, 6 * scale,
                new int[]{0x88FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, 6 * scale, p);
            p.setShader(null);
        }

        /**
         * The colored rings are drawn before the children, so they sit behind the avatars. The
         * crowns and the right-pointing chevron at artwork (676, 82) are drawn after, on top.
         */
        @Override protected void dispatchDraw(Canvas cv) {
            float asz = 72 * scale;
            for (int i = 0; i < 3; i++) {
                float cx = ox + (376 + i * 92) * scale + asz / 2f;
                float cy = 46 * scale + asz / 2f;
                int[] t = RocketBadge.tone(i + 1);
                p.setShader(new LinearGradient(cx - asz / 2f, cy - asz / 2f,
                    cx + asz / 2f, cy + asz / 2f,
                    new int[]{t[0], t[1], t[2]}, null, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, asz / 2f + 4 * scale, p);
                p.setShader(null);
            }
            super.dispatchDraw(cv);
            for (int i = 0; i < 3; i++)
                badge.crown(cv, ox + (376 + i * 92) * scale + asz / 2f, 40 * scale, 34 * scale, i + 1, true);
            // The paint is shared with onDraw, so its style is set back to FILL after the chevron
            // strokes.
            float hx = ox + 676 * scale, hy = 82 * scale;
            p.setColor(0xFFD8B4FE);
            cv.drawCircle(hx, hy, 17 * scale, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4 * scale);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFF6B21A8);
            cv.drawLine(hx - 4 * scale, hy - 7 * scale, hx + 4 * scale, hy, p);
            cv.drawLine(hx + 4 * scale, hy, hx - 4 * scale, hy + 7 * scale, p);
            p.setStyle(Paint.Style.FILL);
        }
    }
}
