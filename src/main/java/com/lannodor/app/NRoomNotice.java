/*
 * Shows a room notice box and an announcement block, with a label, an edit pen and the text,
 * stacked vertically. Content, colours, widths and placement all come from JSON strings passed to
 * apply, and the same string applied twice is ignored. The pen opens the "ann" action through
 * NRoomTop.Tap and appears only when the payload allows editing. The notice box starts hidden and
 * shows only while the payload gives it text.
 */
package com.lannodor.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NRoomNotice extends LinearLayout {

    final MainActivity act;
    private final TextView notice;
    private final LinearLayout annRow;
    private final TextView annLbl, pen, annTx;
    private String last = "";

    public NRoomNotice(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);

        setOrientation(VERTICAL);

        notice = NUi.tv(c, "", 12, 0xFF27E0E8, false);
        dip(notice, 12);
        notice.setLineSpacing(0, 1.35f);
        notice.setBackground(NUi.rect(0x52000000, 12));
        notice.setPadding(NUi.dp(10), NUi.dp(7), NUi.dp(10), NUi.dp(7));
        addView(notice, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        notice.setVisibility(GONE);

        annRow = new LinearLayout(c);
        annRow.setOrientation(HORIZONTAL);
        annRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams alp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        alp.topMargin = 0;
        addView(annRow, alp);

        annLbl = NUi.tv(c, "Announcement:", 14, 0xFFFFFFFF, false);
        dip(annLbl, 14);
        annLbl.setLineSpacing(0, 1.4f);
        annRow.addView(annLbl);

        pen = NUi.tv(c, "✎", 14, 0xFFFFFFFF, false);
        dip(pen, 14);
        pen.setPadding(NUi.dp(8), NUi.dp(6), NUi.dp(14), NUi.dp(6));
        pen.setVisibility(GONE);
        pen.setOnClickListener(new NRoomTop.Tap(act, "ann"));
        LayoutParams plp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Negative vertical margins let the pen's larger tap padding overlap the row without
        // making the row taller.
        plp.topMargin = NUi.dp(-6);
        plp.bottomMargin = NUi.dp(-6);
        annRow.addView(pen, plp);

        annTx = NUi.tv(c, "", 14, 0xFFFFFFFF, false);
        dip(annTx, 14);
        annTx.setLineSpacing(0, 1.4f);
        LayoutParams atlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        atlp.topMargin = NUi.dp(4);
        addView(annTx, atlp);
    }

    private static void dip(TextView t, float size) {
        // Sizes are set in dip, not sp, so the text ignores the system font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void apply(String json) {
        if (json == null || json.equals(last)) return;
        last = json;
        try {
            JSONObject j = new JSONObject(json);
            if (!j.optBoolean("show", false)) { setVisibility(GONE); return; }

            // RoomLayout.notice gets the parsed payload before placement values are read from it.
            RoomLayout.notice(act, j);
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams f = (FrameLayout.LayoutParams) lp;
                f.gravity = Gravity.TOP | Gravity.LEFT;
                f.leftMargin   = NUi.dp((float) j.optDouble("l", 14));
                f.topMargin    = NUi.dp((float) j.optDouble("t", 0));
                // The panel width is "aw" dp with a floor of 60, and 300 when missing. The same
                // value caps the announcement text width.
                f.width        = NUi.dp((float) Math.max(j.optDouble("aw", 300), 60));
                setLayoutParams(f);
            }

            notice.setText(j.optString("n", ""));
            notice.setVisibility(notice.length() > 0 ? VISIBLE : GONE);
            // OR-ing 0xFF000000 forces full opacity, so payload colours are plain RGB values like
            // 0x27E0E8.
            notice.setTextColor(j.optInt("nc", 0x27E0E8) | 0xFF000000);
            notice.setMaxWidth(NUi.dp((float) j.optDouble("nw", 260)));
            // Equal min and max widths fix the notice at "nw" dp, which is 260 when missing.
            notice.setMinWidth(NUi.dp((float) j.optDouble("nw", 260)));

            int ac = j.optInt("ac", 0xFFFFFF) | 0xFF000000;
            annLbl.setTextColor(ac);
            pen.setTextColor(ac);
            annTx.setTextColor(ac);

            // The edit pen shows only when "ed" is exactly 1.
            pen.setVisibility(j.optInt("ed", 0) == 1 ? VISIBLE : GONE);
            annTx.setText(j.optString("a", ""));
            annTx.setMaxWidth(NUi.dp((float) Math.max(j.optDouble("aw", 300), 60)));

            setVisibility(VISIBLE);
        } catch (Exception ignored) {}
    }
}
