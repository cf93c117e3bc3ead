/*
 * Computes screen rectangles in CSS px for the room's native panels and writes them as JSON for
 * the caller to place. The seats renderer must call seats first. It stores the seat block's top
 * and height, and the bottom of the first eight seats, in shared static fields. chat and notice
 * return false until those values are positive. Every other placement is anchored to the measured
 * room bar through bar, so the results change once the bar is laid out and again when the keyboard
 * opens.
 */
package com.lannodor.app;

import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout math for the native room panels (chat, notice, side column, mini player, game crop).
 * All values are CSS px derived from the measured native bar and the recorded seats block.
 */
final class RoomLayout {

    private RoomLayout() {}

    /** Record the 8-seat block's bottom + full seats block, mirrored from the native seats renderer. */
    static void seats(float top, int count, int per, float seatH, float gapV) { seats(top, count, per, seatH, gapV, 0f); }

    /**
     * The row count is ceil(count / per). Example: count 10 with per 4 gives two rows for the
     * first eight seats, so seat8Bottom = top + extra + 2*seatH + gapV. It gives three rows in
     * all, so seatsH = extra + 3*seatH + 2*gapV.
     */
    static void seats(float top, int count, int per, float seatH, float gapV, float extra) {
        // A count of zero or less is treated as one seat, so both heights always cover at least
        // one row.
        int n  = Math.max(1, count);
        int n8 = Math.min(8, n);
        int rows8 = (n8 + per - 1) / per;
        seat8Bottom = top + extra + rows8 * seatH + (rows8 - 1) * gapV;
        // save the FULL seats-block height (all rows) so the chat/notice layout can stack
        // below the seats for any seat count
        seatsTop = top;
        seatsH = extra + ((n + per - 1) / per) * seatH + ((n + per - 1) / per - 1) * gapV;
    }

    /**
     * A zero or unset density falls back to 1, so the divisions in bar never divide by zero.
     */
    private static float scale() { return NUi.D > 0 ? NUi.D : 1f; }

    /**
     * Written by seats and read by the layout methods, so they are volatile. Zero means nothing
     * has been recorded yet.
     */
    static volatile float seat8Bottom, seatsTop, seatsH = 0f;

    /** {width,top,bottom} of the native bar in CSS px (null until measured). */
    private static float[] bar(MainActivity act) {
        // Every caller treats null as not ready and places nothing.
        if (act == null || act.roomBar == null || act.roomBar.getWidth() == 0 || act.roomBar.getHeight() == 0) return null;
        // Device px are divided by the density. Both edges get the same keyboard offset, so the
        // bar keeps its height and only its position moves.
        float d = scale(), off = act.imeH / d;                // when the keyboard is up the bar sits above it
        return new float[]{ act.roomBar.getWidth() / d, act.roomBar.getTop() / d + off, act.roomBar.getBottom() / d + off };
    }

    /** Banner height (CSS px) for the announcement text at 14px, wrapping each line by its
     *  measured width inside the given panel width. */
    static float annH(String txt, float width) {
        Paint p = new Paint(); p.setTextSize(14f * scale());
        // Text is measured in device px, so the wrap width is scaled too. 28 px of padding comes
        // off the panel width, with at least 40 px kept.
        float w = Math.max(40f, width - 28f) * scale();
        // Empty or null text is measured as the word Love, so the banner always has at least one
        // line.
        String t = (txt == null || txt.length() == 0) ? "Love" : txt;
        int lines = 0;
        for (String ln : t.split("\n", -1)) lines += Math.max(1, (int) Math.ceil(p.measureText(ln) / w));
        return lines * 19.6f + 23.6f;
    }

    static final String WELCOME = "Welcome to the room! \uD83C\uDF89 Be kind, talk politely and enjoy your time here. No abuse, ads or fake official news - please report anything wrong.";
    /** Banner text: the owner's saved note, else the room welcome. */
    static String annText() {
        // Non-owners get WELCOME whatever note is saved.
        if (!RoomSend.own()) return WELCOME;   // only the owner sees their own note here
        String a = RoomMeta.ann();
        // A blank note, or the text Love that annH measures for empty input, also falls back to
        // WELCOME.
        return (a.trim().length() > 0 && !a.trim().equals("Love")) ? a : WELCOME;
    }

    /** Chat panel rect: from below the seats block down to the bar, with the announcement
     *  banner's height as the top spacing. */
    static boolean chat(MainActivity act, JSONObject r) {
        float[] b = bar(act);
        if (b == null || seatsTop <= 0 || seatsH <= 0) return false;
        try {
            // below the rendered seats block (any seat count) down to the bar
            float top = seatsTop + seatsH;
            // Room runs from the seats' bottom to 4 px above the bar, minus the root's top padding
            // in CSS px. Example: bar top 700, padding 24 device px at density 2 (12 CSS px) and
            // seats ending at 400 give h = 284.
            float h = (b[1] - act.root.getPaddingTop() / scale() - 4f) - top;
            if (h < 60f) return false;                        // nothing left to draw in
            // The panel leaves 76 px free on the right. sp is the banner height for the current
            // text plus 44 px. A JSON failure midway can leave r partly filled while false is
            // returned.
            r.put("l", 0).put("t", Math.round(top)).put("w", Math.round(b[0] - 76f)).put("h", Math.round(h))
             .put("sp", Math.round(annH(annText(), b[0]) + 36f + 8f));
            return true;
        } catch (Exception e) { return false; }
    }

    /** Notice data: placed right under the rendered seats block; ed=1 when the owner may edit it. */
    static boolean notice(MainActivity act, JSONObject r) {
        float[] b = bar(act);
        if (b == null || seatsTop <= 0 || seatsH <= 0) return false;
        try {
            // The notice is inset 14 px and sits 18 px below the full seats block. ed is 1 only
            // for the owner.
            r.put("l", 14).put("t", Math.round(seatsTop + seatsH + 18f))
             .put("a", annText()).put("ed", RoomSend.own() ? 1 : 0);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Top offset (CSS px) of the game view: the bar's bottom minus a 360:605 portrait height
     *  scaled by the bar width (capped at 480). Returns webH unchanged when unmeasured. */
    static int gameClip(MainActivity act, int webH) {
        float[] b = bar(act);
        // Example: a bar 400 wide with bottom 800 scales 605 to about 672, giving an offset of
        // 128. A 600-wide bar is capped at 480, and a portrait taller than the bar's bottom clamps
        // the offset to 0.
        if (b == null || webH <= 0) return webH;
        float w = Math.min(b[0], 480f), cw = w / 360f, ch = 605f * cw;   // portrait aspect
        return Math.round(b[2] - Math.min(ch, b[2]));
    }

    /**
     * Packs x, y, width and height as rounded integers in that order; every rect-valued key in
     * side uses this layout.
     */
    private static JSONArray rect(float x, float y, float w, float h) {
        JSONArray a = new JSONArray();
        a.put(Math.round(x));
        a.put(Math.round(y));
        a.put(Math.round(w));
        a.put(Math.round(h));
        return a;
    }

    /** `rs` (settings) + `ry` (arrow) + `car` + `mu` (music) rects and the `mv`/`spin` flags,
     *  anchored to the real bar. */
    static boolean side(MainActivity act, JSONObject out) {
        float[] b = bar(act);
        if (b == null) return false;
        try {
            float w = b[0], bh = b[1];
            // The settings rect is the reference: the arrow is placed from its left edge, width
            // and top.
            float[] rs = new float[]{w - 66f, bh - 181f, 54f, 67f};
            out.put("rs", rect(rs[0], rs[1], rs[2], rs[3]))
               .put("car", rect(w - 70f, bh - 110f, 58f, 84f))
               .put("mu", rect(w - 124f, bh - 100f, 40f, 40f));
            float ryTop = rs[1] - 76 - 8;                           // just above the settings button
            float ryW = 57f, ryH = 76f;                             // ideal; height shortens when seats are close
            // The arrow shrinks only when seat rows are recorded and its default top comes within
            // 4 px of the first eight seats. Example: bar top 700 puts settings at 519 and the
            // arrow at 435. With seat8Bottom 450 the arrow gets height 57, width 43 and top 454.
            if (seat8Bottom > 0 && ryTop < seat8Bottom + 4) {        // would touch the seats -> fill the band
                // The height is floored at 44 px, and the width is three quarters of the height.
                ryH = Math.max(44f, (rs[1] - 8) - (seat8Bottom + 4));
                ryW = Math.round(ryH * 0.75f);
                ryTop = rs[1] - ryH - 8;
            }
            // The arrow is centred horizontally on the settings button.
            if (ryH >= 44f)
                out.put("ry", rect(Math.round(rs[0] + rs[2] / 2f - ryW / 2f), ryTop, ryW, ryH));
            else out.remove("ry");
            // mv is 1 only when both MusicCtl.has and MusicCtl.miniOff hold. spin mirrors
            // MusicCtl.playing.
            boolean mv = MusicCtl.has() && MusicCtl.miniOff();
            out.put("mv", mv ? 1 : 0).put("spin", MusicCtl.playing() ? 1 : 0);
            return true;
        } catch (Exception e) { return false; }
    }

    /** `mini` player rect: x=16, top = barBottom-140-61, width = min(66% of bar width, 278), height 61. */
    static JSONArray mini(MainActivity act) {
        float[] b = bar(act);
        if (b == null) return null;
        JSONArray a = new JSONArray();
        // The top is 201 px above the bar's bottom, so the player follows the keyboard offset
        // applied in bar.
        a.put(16).put(Math.round(b[2] - 140f - 61f))
         .put(Math.round(Math.min(b[0] * 0.66f, 278f))).put(61);
        return a;
    }
}
