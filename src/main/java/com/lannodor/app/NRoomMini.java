/*
 * Builds a floating mini music player panel: a title row with stop and hide buttons, and a control
 * row with mute, a volume slider, play/pause, next and a list button. State arrives as JSON
 * strings through apply, which places the panel, fills the title, play glyph and volume, and shows
 * or hides it. Stop, toggle, next and mute taps, plus slider moves, go through java, which drives
 * the NativeMusic player from MainActivity and reports each change back through MusicCtl.fromMini.
 * Hide and list taps go to NRoomTop.Tap instead. The dragging and lastSent fields are shared with
 * the Vol listener so slider echoes and tiny moves are dropped.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

public class NRoomMini extends LinearLayout {

    final MainActivity act;
    private final TextView title;
    private final NIcon volIc;
    private final SeekBar vol;
    private final NMusic.Glyph playG;

    /**
     * Raw payload last applied; apply returns early when the same string arrives again.
     */
    private String last = "";
    /**
     * True while the user holds the slider thumb, so incoming volume values don't move it under
     * their finger.
     */
    boolean dragging = false;
    /**
     * Last slider value forwarded to java; starting at -100 means the first user move is never
     * within 2 of it and always goes through.
     */
    int lastSent = -100;

    /**
     * Volume restored on unmute. It is only set to values above 0, and 80 is used until a real
     * level is recorded.
     */
    private int volBefore = 80;

    static final int ORANGE = 0xFFFFB000;
    static final int WRAP = LayoutParams.WRAP_CONTENT;
    static final int MATCH = LayoutParams.MATCH_PARENT;

    public NRoomMini(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);

        setOrientation(VERTICAL);
        setBackground(NUi.rect(0xEB0E0E10, 6));
        setPadding(NUi.dp(10), NUi.dp(5), NUi.dp(10), NUi.dp(4));
        setClickable(true);                    // block taps on the page behind

        // ── Row 1 : close · song title · hide ──────────────────────────────
        LinearLayout r1 = new LinearLayout(c);
        r1.setOrientation(HORIZONTAL);
        r1.setGravity(Gravity.CENTER_VERTICAL);

        r1.addView(btn(c, new NIcon(c, "power", 0xFFFFFFFF, 20), "mi:stop"),
                new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26)));

        title = NUi.tv(c, "", 14, 0xFFFFFFFF, false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        tlp.leftMargin = NUi.dp(8); tlp.rightMargin = NUi.dp(8);
        r1.addView(title, tlp);

        r1.addView(btn(c, new NIcon(c, "hide", 0xFFFFFFFF, 20), "mi:hide"),
                new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26)));
        // Both rows take weight 1 with zero height, so they split the panel height equally.
        addView(r1, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        // ── Row 2 : volume · play · next · list ────────────────────────────
        LinearLayout r2 = new LinearLayout(c);
        r2.setOrientation(HORIZONTAL);
        r2.setGravity(Gravity.CENTER_VERTICAL);

        volIc = new NIcon(c, "spk", 0xFFFFFFFF, 20);
        r2.addView(btn(c, volIc, "mi:mute"),
                new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26)));

        vol = new SeekBar(c);
        vol.setMax(100);
        vol.setPadding(NUi.dp(8), 0, NUi.dp(8), 0);
        vol.setProgressTintList(ColorStateList.valueOf(ORANGE));
        vol.setThumbTintList(ColorStateList.valueOf(ORANGE));
        vol.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF666666));
        vol.setOnSeekBarChangeListener(new Vol(this));
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, NUi.dp(26), 1f);
        vlp.leftMargin = NUi.dp(6); vlp.rightMargin = NUi.dp(6);
        r2.addView(vol, vlp);

        // Kind 0 is shown while paused and kind 1 while playing, matching what toggle and apply
        // set.
        playG = new NMusic.Glyph(c, 0, 0xFFFFFFFF);
        r2.addView(btn(c, playG, "mi:toggle"),
                new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26)));

        NMusic.Glyph nx = new NMusic.Glyph(c, 4, 0xFFFFFFFF);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26));
        nlp.leftMargin = NUi.dp(6);
        r2.addView(btn(c, nx, "mi:next"), nlp);

        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(NUi.dp(26), NUi.dp(26));
        ulp.leftMargin = NUi.dp(6);
        r2.addView(btn(c, new NIcon(c, "list", 0xFFFFFFFF, 20), "mi:open"), ulp);
        addView(r2, new LinearLayout.LayoutParams(MATCH, 0, 1f));
    }

    // player controls, handled directly on the native player
    void java(String a, int v) {
        NativeMusic nm = act.nmusic();
        if (a.equals("toggle")) {
            // nothing to toggle until a track is loaded
            if (!nm.loaded()) return;
            boolean playing = nm.playingNow();
            if (playing) nm.pause(); else nm.resume();
            // Shows the state after the switch: if it was playing, it is now paused, so kind 0.
            playG.setKind(playing ? 0 : 1);
            // Reports the new state, 1 for playing and 0 for paused.
            tell("toggle", !playing ? 1 : 0);
        } else if (a.equals("next")) {
            // next track, else MusicCtl.next()
            if (!nm.skip()) { MusicCtl.next(); return; }
            playG.setKind(1);
            tell("next", 0);
        } else if (a.equals("stop")) {
            nm.stop();
            // Stop also hides the panel until a later apply with show=true.
            setVisibility(GONE);
            tell("stop", 0);
        } else if (a.equals("mute")) {                  // speaker: toggles 0
            int cur = nm.volPct();
            // For example, at cur=60 the result is 0 and volBefore becomes 60. A second tap sees
            // cur=0 and restores 60.
            int next = cur > 0 ? 0 : (volBefore > 0 ? volBefore : 80);
            if (cur > 0) volBefore = cur;
            nm.vol(next);
            // A muted level dims the speaker icon to partly transparent white.
            volIc.set("spk", next <= 0 ? 0x99FFFFFF : 0xFFFFFFFF);
            if (!dragging) vol.setProgress(next);
            tell("vol", next);
        } else if (a.equals("vol")) {
            // Clamps to 0..100 before the value reaches the player. For example, 130 becomes 100
            // and -5 becomes 0.
            int nv = Math.max(0, Math.min(100, v));
            if (nv > 0) volBefore = nv;
            nm.vol(nv);
            volIc.set("spk", nv <= 0 ? 0x99FFFFFF : 0xFFFFFFFF);
            tell("vol", nv);
        }
    }

    private void tell(String a, int v) { MusicCtl.fromMini(a, v); }

    private FrameLayout btn(Context c, View v, String action) {
        FrameLayout f = new FrameLayout(c);
        f.addView(v, new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        // These four act directly on the player; other actions go through NRoomTop.Tap.
        if (action.equals("mi:toggle") || action.equals("mi:next")
                || action.equals("mi:stop") || action.equals("mi:mute")) {
            f.setOnClickListener(new CommandTap(this, action.substring(3)));
        } else {
            f.setOnClickListener(new NRoomTop.Tap(act, action));
        }
        return f;
    }

    // ── Positioning ──────────────────────────────────────────────────────────

    private void place(org.json.JSONArray r) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Only works inside a FrameLayout parent, since margins and gravity are set as absolute
        // offsets from the top-left.
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        // The array needs x, y, width and height in dp, in that order.
        if (r == null || r.length() < 4) return;
        FrameLayout.LayoutParams f = (FrameLayout.LayoutParams) lp;
        f.gravity = Gravity.TOP | Gravity.LEFT;
        f.leftMargin   = NUi.dp((float) r.optDouble(0, 0));
        f.topMargin    = NUi.dp((float) r.optDouble(1, 0));
        // A missing or non-positive width falls back to 300 dp, and height falls back to 84 dp the
        // same way.
        f.width        = NUi.dp((float) (r.optDouble(2, 300) > 0 ? r.optDouble(2, 300) : 300));
        f.height       = NUi.dp((float) (r.optDouble(3, 84)  > 0 ? r.optDouble(3, 84)  : 84));
        setLayoutParams(f);
    }

    static class CommandTap implements View.OnClickListener {

        final NRoomMini mini;
        final String action;

        CommandTap(NRoomMini mini, String action) { this.mini = mini; this.action = action; }

        @Override
        public void onClick(View v) { mini.java(action, 0); }
    }

    static class Vol implements SeekBar.OnSeekBarChangeListener {

        final NRoomMini mini;

        Vol(NRoomMini mini) { this.mini = mini; }

        @Override
        public void onProgressChanged(SeekBar sb, int v, boolean fromUser) {
            // Drops programmatic changes and moves of under 2 from the last sent value, but always
            // sends 0 and 100. For example, with lastSent 50, a move to 51 is dropped and 52 is
            // sent.
            if (!fromUser || (Math.abs(v - mini.lastSent) < 2 && v != 0 && v != 100)) return;
            mini.lastSent = v;
            mini.java("vol", v);
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) { mini.dragging = true; }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            mini.dragging = false;
            mini.lastSent = sb.getProgress();
            // On release, the final position is always sent, even if the throttle skipped it
            // during the drag.
            mini.java("vol", sb.getProgress());
        }
    }

    public void apply(String json) {
        if (json == null || json.equals(last)) return;
        last = json;
        try {
            JSONObject j = new JSONObject(json);
            // A payload without show=true hides the panel and leaves the title and controls as
            // they were.
            if (!j.optBoolean("show", false)) { setVisibility(GONE); return; }

            // Placement comes from the saved room layout, falling back to the payload.
            org.json.JSONArray r = RoomLayout.mini(act);
            place(r != null ? r : j.optJSONArray("r"));
            title.setText(j.optString("t", ""));
            // Only pl==1 selects the playing glyph; any other value shows paused.
            playG.setKind(j.optInt("pl", 0) == 1 ? 1 : 0);
            // A missing volume defaults to 80. The icon dims at 0 or below, and the slider gets
            // the value clamped to 0..100.
            int vp = j.optInt("vol", 80);
            volIc.set("spk", vp > 0 ? 0xFFFFFFFF : 0x99FFFFFF);
            if (!dragging) vol.setProgress(Math.max(0, Math.min(100, vp)));
            setVisibility(VISIBLE);
        } catch (Exception ignored) {}
    }
}
