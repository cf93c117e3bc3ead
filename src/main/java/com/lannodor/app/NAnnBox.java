/*
 * Builds and shows a dialog card with a title, a multi-line field prefilled with the current
 * announcement, and Cancel and Save buttons. Both buttons use the same Hit listener class and
 * differ only in its save flag. Save trims the text, stores it with RoomMeta.setAnn, shows a toast
 * through MainActivity.natToast, then dismisses the dialog. Cancel only dismisses it. NUi.init
 * runs before any NUi.dp or NUi.tv call. An exception anywhere while building ends show with no
 * dialog displayed.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Centred dialog for editing the room announcement.
public class NAnnBox {
    //============================= HELPERS =================================
    private static TextView btn(Context c, String t, boolean primary) {
        TextView b = NUi.tv(c, t, 16, 0xffffffff, false);
        // 17 is Gravity.CENTER, so the label is centred both horizontally and vertically.
        b.setGravity(17);
        // Primary buttons get a two-colour left-to-right gradient and others a flat fill.
        GradientDrawable g;
        if (primary) g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xffff9a3c, 0xffff7a1f});
        else {
            g = new GradientDrawable();
            g.setColor(0xff3a3556);
        }
        // The 26dp radius is more than half of the 48dp height set in show, so both ends come out
        // fully rounded.
        g.setCornerRadius(NUi.dp(26));
        b.setBackground(g);
        return b;
    }

    /**
     * It holds the activity, dialog and input, so a click can read the text, report, and close the
     * dialog.
     */
    static class Hit implements View.OnClickListener {
        final MainActivity a;
        final Dialog d;
        final EditText in;
        final boolean save;

        Hit(MainActivity a, Dialog d, EditText in, boolean save) {
            this.a = a;
            this.d = d;
            this.in = in;
            this.save = save;
        }

        public void onClick(View v) {
            if (save) {
                // Leading and trailing whitespace is removed, so input of only spaces is stored as
                // an empty string.
                RoomMeta.setAnn(in.getText().toString().trim());
                a.natToast("Announcement saved");
            }
            // Runs for both buttons, and runs after the save for Save.
            try {
                d.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    static void show(MainActivity a, String current) {
        try {
            NUi.init(a);
            final Dialog d = new Dialog(a);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(NUi.dp(18), NUi.dp(18), NUi.dp(18), NUi.dp(18));
            GradientDrawable cbg = new GradientDrawable();
            cbg.setColor(0xff1b1626);
            cbg.setCornerRadius(NUi.dp(18));
            card.setBackground(cbg);
            card.addView(NUi.tv(a, "Announcement", 17, 0xffffffff, false));
            final EditText in = new EditText(a);
            // A null current value shows an empty field.
            in.setText(current == null ? "" : current);
            in.setTextColor(0xffffffff);
            in.setTextSize(16);
            in.setMinLines(4);
            in.setGravity(Gravity.TOP | Gravity.LEFT);
            // Limits typing and pasting to 200 characters. The text was set before this filter was
            // added, so a longer current value still appears in full.
            in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            in.setPadding(NUi.dp(10), NUi.dp(10), NUi.dp(10), NUi.dp(10));
            GradientDrawable ibg = new GradientDrawable();
            ibg.setColor(0xff2b2540);
            ibg.setCornerRadius(NUi.dp(10));
            ibg.setStroke(NUi.dp(1), 0xff4a4266);
            in.setBackground(ibg);
            // Puts the cursor after the existing text, ready to append.
            in.setSelection(in.getText().length());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full card width, height that grows with
            // the lines.
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
            ip.topMargin = NUi.dp(12);
            card.addView(in, ip);
            LinearLayout btns = new LinearLayout(a);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            TextView bc = btn(a, "Cancel", false), bs = btn(a, "Save", true);
            bc.setOnClickListener(new Hit(a, d, in, false));
            bs.setOnClickListener(new Hit(a, d, in, true));
            // A zero width with weight 1 on both buttons splits the row equally, and the 10dp left
            // margin on Save makes the gap.
            LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, NUi.dp(48), 1);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(0, NUi.dp(48), 1);
            l2.leftMargin = NUi.dp(10);
            btns.addView(bc, l1);
            btns.addView(bs, l2);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = NUi.dp(14);
            card.addView(btns, bp);
            // The wrapper keeps a 20dp side inset and centres the card (17) inside the full-width
            // window.
            FrameLayout wrap = new FrameLayout(a);
            wrap.setPadding(NUi.dp(20), 0, NUi.dp(20), 0);
            wrap.addView(card, new FrameLayout.LayoutParams(-1, -2, 17));
            d.setContentView(wrap);
            Window w = d.getWindow();
            // A transparent window background lets only the rounded card show. The 0.6 dim darkens
            // the screen behind it.
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(-1, -2);
            w.setDimAmount(0.6f);
            // Opens the keyboard when the dialog appears and resizes the window so the buttons
            // stay above it.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            d.show();
        } catch (Exception ignored) {
        }
    }
}
