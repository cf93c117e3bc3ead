/*
 * Builds an admin screen in code that shows clients caught calling the app's actions from outside
 * it, the accounts seen on the same IP, and the block list. open() posts to the UI thread, which
 * creates a full-screen Sheet dialog, remembers it in the static sheet field and loads
 * /api/hg/list; Got draws the reply. Every button is an Act whose numeric code selects close,
 * refresh, typed block, block, unblock or copy. Block and unblock post to the server, and Done
 * toasts the answer and reloads the sheet if one is still open. Gone clears sheet on dismiss so
 * that later replies no longer reload a closed dialog. init must run first, since every entry
 * point returns early while act is null.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hack Guard, native: lists who was caught using the app's actions from
 * outside the app, the accounts seen on the same IP, and the block list.
 * An ID or an IP can be blocked or unblocked from here.
 */
final class HackGuard {
    private static MainActivity act;
    /**
     * Dialog currently on screen, or null; volatile because the UI thread sets it and Api
     * callbacks read it.
     */
    private static volatile Sheet sheet;

    private HackGuard() {}

    static void init(MainActivity a) { act = a; }

    /**
     * Every request carries the account token under "tok"; if adding it fails, an empty body is
     * sent.
     */
    private static JSONObject body() {
        JSONObject b = new JSONObject();
        try { b.put("tok", Account.token()); } catch (Exception ignored) {}
        return b;
    }

    // Blocks an ID or IP; kind tells which.
    static void block(String key, String kind) {
        // Blank keys are ignored; the target is trimmed before sending, and a null kind is sent as
        // an empty string.
        if (act == null || key == null || key.trim().length() == 0) return;
        try {
            JSONObject b = body();
            b.put("target", key.trim());
            b.put("kind", kind == null ? "" : kind);
            // Done(true) reloads the open list after the server answers, so the change shows
            // without a manual refresh.
            Api.post("/api/hg/block", b, 2, new Done(true));
        } catch (Exception ignored) {}
    }

    static void unblock(String key) {
        // Unlike block, the key is neither trimmed nor checked for blanks, only for empty.
        if (act == null || key == null || key.length() == 0) return;
        try {
            Api.post("/api/hg/unblock", body().put("target", key), 2,
                     new Done(true));
        } catch (Exception ignored) {}
    }

    static void open() {
        MainActivity a = act;
        if (a == null) return;
        // Dialogs and views must be created on the UI thread, so the sheet is built in OpenRun.
        a.runOnUiThread(new OpenRun());
    }

    static final class OpenRun implements Runnable { @Override public void run() {
        try {
            // sheet is set before load() so that a fast reply can find it; any failure while
            // building clears it again.
            Sheet s = new Sheet(act);
            sheet = s;
            s.show();
            s.load();
        } catch (Throwable t) { sheet = null; }
    } }

    static final class Done implements Api.Callback {
        final boolean reload;
        Done(boolean reload) { this.reload = reload; }
        /**
         * The toast prefers the server's "msg", then its "error", then a generic text: success
         * gives "Done", status 0 gives "No internet", and for example status 500 gives "Failed
         * (500)".
         */
        @Override public void done(Api.Result res) {
            String msg = "";
            if (res != null && res.json != null)
                msg = res.json.optString("msg", res.json.optString("error", ""));
            if (msg.length() == 0)
                msg = res != null && res.ok ? "Done"
                    : (res != null && res.status == 0 ? "No internet"
                       : "Failed (" + (res == null ? 0 : res.status) + ")");
            MainActivity a = act;
            if (a != null) a.natToast(msg);
            Sheet s = sheet;
            if (reload && s != null) s.load();
        }
    }

    /**
     * Converts epoch seconds to a local date and time in English month names; zero or negative
     * gives an empty string, and 1.5 seconds becomes 1500 ms before formatting.
     */
    private static String tm(double sec) {
        if (sec <= 0) return "";
        return new SimpleDateFormat("dd MMM hh:mm:ss a", Locale.ENGLISH)
            .format(new Date((long) (sec * 1000)));
    }

    /**
     * Any error here is swallowed, in which case no "Copied" toast is shown.
     */
    private static void copy(String s) {
        try {
            ClipboardManager cm = (ClipboardManager)
                act.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("id", s));
            if (act != null) act.natToast("Copied " + s);
        } catch (Throwable ignored) {}
    }

    private static View head(Context c, String s) {
        TextView t = tv(c, s, 12.5f, 0xFFFF8FA3, true);
        t.setPadding(NUi.dp(4), NUi.dp(18), 0, NUi.dp(2));
        return t;
    }

    private static View empty(Context c, String s) {
        TextView t = tv(c, s, 14, 0xFF8C86A6, false);
        t.setPadding(NUi.dp(6), NUi.dp(10), 0, NUi.dp(10));
        return t;
    }

    private static TextView tv(Context c, String s, float sp, int col, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(col);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static TextView btn(Context c, String s, int col) {
        TextView t = tv(c, s, 13, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
        GradientDrawable r = new GradientDrawable();
        r.setCornerRadius(NUi.dp(16));
        r.setColor(col);
        t.setBackground(r);
        return t;
    }

    static final class Sheet extends Dialog {
        final LinearLayout list;
        final TextView status;
        final EditText box;

        Sheet(Context c) {
            // Full-screen theme with no title bar; the window is also forced to match the parent
            // below.
            super(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Runs before any NUi.dp call in this constructor.
            NUi.init(c);

            LinearLayout root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFF120F1C);

            // header row: back, title, refresh
            LinearLayout hdr = new LinearLayout(c);
            hdr.setOrientation(LinearLayout.HORIZONTAL);
            hdr.setGravity(Gravity.CENTER_VERTICAL);
            hdr.setPadding(NUi.dp(14), NUi.dp(34), NUi.dp(10), NUi.dp(12));
            hdr.setBackgroundColor(0xFF2A1420);
            TextView back = tv(c, "\u2190", 24, 0xFFFFFFFF, true);
            back.setPadding(NUi.dp(4), 0, NUi.dp(14), 0);
            // Act codes used on this screen: 0 closes, 1 reloads, 2 blocks the typed text, 3
            // blocks a "kind:target" key, 4 unblocks a bare key, 5 copies the key.
            back.setOnClickListener(new Act(this, 0, ""));
            hdr.addView(back);
            TextView t = tv(c, "\uD83D\uDEE1 Hack Guard", 18, 0xFFFFFFFF, true);
            hdr.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView refresh = btn(c, "Refresh", 0xFF5B4BDB);
            refresh.setOnClickListener(new Act(this, 1, ""));
            hdr.addView(refresh);
            root.addView(hdr);

            // block-by-type row
            LinearLayout type = new LinearLayout(c);
            type.setOrientation(LinearLayout.HORIZONTAL);
            type.setGravity(Gravity.CENTER_VERTICAL);
            type.setPadding(NUi.dp(12), NUi.dp(12), NUi.dp(12), NUi.dp(6));
            box = new EditText(c);
            box.setHint("Type ID or IP to block");
            box.setSingleLine(true);
            box.setTextColor(0xFFFFFFFF);
            box.setHintTextColor(0xFF8C86A6);
            box.setTextSize(16);
            box.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(NUi.dp(12));
            bg.setColor(0xFF231E33);
            bg.setStroke(NUi.dp(1), 0xFF4A4266);
            box.setBackground(bg);
            type.addView(box, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView go = btn(c, "BLOCK", 0xFFD42A48);
            go.setTextSize(15);
            go.setOnClickListener(new Act(this, 2, ""));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gp.leftMargin = NUi.dp(8);
            type.addView(go, gp);
            root.addView(type);

            status = tv(c, "Loading\u2026", 12.5f, 0xFFB9B4D0, false);
            status.setPadding(NUi.dp(14), NUi.dp(2), NUi.dp(14), NUi.dp(6));
            root.addView(status);

            ScrollView sv = new ScrollView(c);
            list = new LinearLayout(c);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(NUi.dp(10), 0, NUi.dp(10), NUi.dp(40));
            sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
            // Zero height with weight 1 lets the scroll view take all the space left below the
            // header, input and status rows.
            root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

            setContentView(root);
            Window w = getWindow();
            if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0xFF120F1C));
                             w.setLayout(-1, -1); }
            // Clearing the static sheet on dismiss stops Done from reloading a dialog that is
            // gone.
            setOnDismissListener(new Gone());
        }

        /**
         * Safe to call again while a load is pending; each reply goes through Got, and the last
         * one drawn wins.
         */
        void load() {
            status.setText("Loading\u2026");
            Api.post("/api/hg/list", body(), 2, new Got(this));
        }

        /**
         * The box is cleared before the request, and the typed value is sent with an empty kind,
         * leaving the server to decide whether it is an ID or an IP.
         */
        void typedBlock() {
            String v = box.getText().toString().trim();
            if (v.length() == 0) { act.natToast("Type an ID first"); return; }
            box.setText("");
            block(v, "");
        }

        /**
         * Rebuilds the whole list from one reply; a missing "hits" or "blocks" array counts as
         * zero and shows its empty-state text.
         */
        void draw(JSONObject j) {
            Context c = getContext();
            list.removeAllViews();
            JSONArray hits = j.optJSONArray("hits");
            JSONArray blocks = j.optJSONArray("blocks");
            int nh = hits == null ? 0 : hits.length();
            int nb = blocks == null ? 0 : blocks.length();
            status.setText("Caught " + nh + " \u2022 Blocked " + nb
                + "   (red = used outside the app)");

            list.addView(head(c, "CAUGHT (browser / outside the app)"));
            if (nh == 0) list.addView(empty(c, "Nobody caught yet."));
            for (int i = 0; i < nh; i++) {
                JSONObject e = hits.optJSONObject(i);
                if (e != null) list.addView(hitCard(c, e));
            }

            list.addView(head(c, "BLOCKED"));
            if (nb == 0) list.addView(empty(c, "Nothing blocked."));
            for (int i = 0; i < nb; i++) {
                JSONObject b = blocks.optJSONObject(i);
                if (b != null) list.addView(blockRow(c, b));
            }
        }

        View hitCard(Context c, JSONObject e) {
            // Unblocked hits get a red card and a "Block IP" button; blocked ones get muted
            // colours and an "Unblock" button.
            boolean blocked = e.optBoolean("blocked", false);
            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(NUi.dp(12), NUi.dp(10), NUi.dp(12), NUi.dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(NUi.dp(12));
            bg.setColor(blocked ? 0xFF2A2533 : 0xFF3A1622);
            bg.setStroke(NUi.dp(1.5f), blocked ? 0xFF4A4560 : 0xFFFF4D6A);
            card.setBackground(bg);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
            clp.topMargin = NUi.dp(8);
            card.setLayoutParams(clp);

            String ip = e.optString("ip", "");
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView ipT = tv(c, "IP  " + ip, 16, 0xFFFFFFFF, true);
            ipT.setOnClickListener(new Act(this, 5, ip));
            row.addView(ipT, new LinearLayout.LayoutParams(0, -2, 1));
            TextView blk = blocked
                ? btnAct(c, "Unblock", 0xFF5D5872, 4, ip)
                : btnAct(c, "Block IP", 0xFFD42A48, 3, "ip:" + ip);
            row.addView(blk);
            card.addView(row);

            // For example n 3, refused 1 and no "last" gives "3 times • last • tried Official
            // actions (stopped)", because tm returns an empty string for 0.
            card.addView(tv(c, e.optInt("n") + " times \u2022 last "
                + tm(e.optDouble("last", 0))
                + (e.optInt("refused") == 1 ? " \u2022 tried Official actions (stopped)" : ""),
                12, 0xFFFFB0BD, false));

            JSONArray same = e.optJSONArray("same");
            card.addView(tv(c, "Accounts using this IP:", 12.5f, 0xFFB9B4D0, true));
            if (same == null || same.length() == 0)
                card.addView(tv(c, "  none seen yet", 13, 0xFF8C86A6, false));
            // The null check in the loop condition lets the loop skip entirely when "same" is
            // missing.
            for (int i = 0; same != null && i < same.length(); i++) {
                JSONObject s = same.optJSONObject(i);
                if (s == null) continue;
                LinearLayout r2 = new LinearLayout(c);
                r2.setOrientation(LinearLayout.HORIZONTAL);
                r2.setGravity(Gravity.CENTER_VERTICAL);
                r2.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
                String id = s.optString("id", "");
                TextView sid = tv(c, "ID " + id + "  " + s.optString("name", ""), 15, 0xFF7FE3FF, true);
                sid.setOnClickListener(new Act(this, 5, id));
                r2.addView(sid, new LinearLayout.LayoutParams(0, -2, 1));
                r2.addView(s.optBoolean("blocked", false)
                    ? btnAct(c, "Unblock", 0xFF5D5872, 4, id)
                    : btnAct(c, "Block", 0xFFD42A48, 3, "id:" + id));
                card.addView(r2);
            }

            JSONArray used = e.optJSONArray("used");
            if (used != null && used.length() > 0) {
                StringBuilder sb = new StringBuilder("IDs it typed: ");
                for (int i = 0; i < used.length(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(used.optString(i));
                }
                card.addView(tv(c, sb.toString(), 12.5f, 0xFFFFD45A, false));
            }
            JSONArray things = e.optJSONArray("paths");
            if (things != null && things.length() > 0) {
                StringBuilder sb = new StringBuilder("Did: ");
                for (int i = 0; i < things.length(); i++) {
                    // Each path after the first starts on a new, indented line.
                    if (i > 0) sb.append("\n      ");
                    sb.append(things.optString(i));
                }
                card.addView(tv(c, sb.toString(), 11.5f, 0xFFA9A4C2, false));
            }
            String ua = e.optString("ua", "");
            if (ua.length() > 0)
                card.addView(tv(c, ua, 10.5f, 0xFF7C7794, false));
            return card;
        }

        View blockRow(Context c, JSONObject b) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(NUi.dp(10));
            bg.setColor(0xFF221E30);
            row.setBackground(bg);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
            clp.topMargin = NUi.dp(6);
            row.setLayoutParams(clp);

            LinearLayout info = new LinearLayout(c);
            info.setOrientation(LinearLayout.VERTICAL);
            String k = b.optString("k", "");
            String kind = b.optString("kind", "");
            // Prefix from kind: "ip" shows "IP ", "dev" shows "Phone ", and anything else,
            // including a missing kind, shows "ID ".
            String pre = "ip".equals(kind) ? "IP " : ("dev".equals(kind) ? "Phone " : "ID ");
            info.addView(tv(c, pre + k, 14, 0xFFFFFFFF, true));
            String lab = b.optString("label", "");
            // The label is shown only when it is non-empty and differs from the key, followed by a
            // bullet and the block time.
            info.addView(tv(c, (lab.length() > 0 && !lab.equals(k) ? lab + " \u2022 " : "")
                + tm(b.optDouble("at", 0)), 11.5f, 0xFF9C97B5, false));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(btnAct(c, "Unblock", 0xFF5D5872, 4, k));
            return row;
        }

        TextView btnAct(Context c, String s, int col, int code, String key) {
            TextView t = btn(c, s, col);
            t.setOnClickListener(new Act(this, code, key));
            return t;
        }
    }

    static final class Act implements View.OnClickListener {
        final Sheet s; final int code; final String key;
        Act(Sheet s, int code, String key) { this.s = s; this.code = code; this.key = key; }
        @Override public void onClick(View v) {
            if (code == 0) { s.dismiss(); return; }
            if (code == 1) { s.load(); return; }
            if (code == 2) { s.typedBlock(); return; }
            if (code == 3) {
                // key is "kind:target"
                int c = key.indexOf(':');
                // Splits at the first colon, so "id:42" gives kind "id" and target "42"; the keys
                // built in hitCard always contain a colon.
                block(key.substring(c + 1), key.substring(0, c)); return;
            }
            if (code == 4) { unblock(key); return; }
            if (code == 5) copy(key);
        }
    }

    static final class Got implements Api.Callback {
        final Sheet s;
        Got(Sheet s) { this.s = s; }
        @Override public void done(Api.Result res) {
            // A reply that arrives after the sheet was closed is dropped.
            if (!s.isShowing()) return;
            // A draw needs both a successful HTTP result and "ok": true in the JSON; anything else
            // only updates the status line.
            if (res != null && res.ok && res.json != null
                    && res.json.optBoolean("ok", false)) { s.draw(res.json); return; }
            String err = "";
            if (res != null && res.json != null) err = res.json.optString("error", "");
            // Status falls back the same way as Done: the server error, then "No internet" for
            // status 0, then "Could not load (status)".
            s.status.setText(err.length() > 0 ? err
                : (res != null && res.status == 0 ? "No internet"
                   : "Could not load (" + (res != null ? res.status : 0) + ")"));
        }
    }

    static final class Gone implements DialogInterface.OnDismissListener {
        /**
         * Clearing sheet stops Done from reloading this dialog after it is closed.
         */
        @Override public void onDismiss(DialogInterface d) { if (sheet == d) sheet = null; }
    }
}
