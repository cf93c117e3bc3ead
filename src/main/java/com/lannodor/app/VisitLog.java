/*
 * The room owner's visitor log. While I own the room, NativeVoice hands every roster update to
 * members(); like WelcomeCtl.members it diffs the member ids against the previous roster: a new id
 * opens a visit (who, when), an id that is gone closes it (how long they stayed), and someone back
 * within a minute continues the same visit. closed() ends every open visit at room teardown. The
 * visits are kept per account (Api.sid) in SharedPreferences, newest first, at most MAX entries
 * and 7 days. open() shows them in a full-screen dialog built like HackGuard's sheet: a summary
 * line, then one row per visit with avatar, name, level, arrival time and stay; a row opens that
 * person's profile.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Visitor log of my own room: recorded from the roster, shown as a native page. */
final class VisitLog {
    /**
     * Static-only holder: every piece of state lives in the static fields below and is shared by
     * all callers.
     */
    private VisitLog() {}

    /**
     * Enforced twice: members() keeps at most MAX - 1 older entries when it prepends a new visit,
     * and save() stops copying once MAX entries are kept.
     */
    static final int MAX = 300;
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms. save() drops a visit by its "in" time, so a visit
     * that began eight days ago is dropped even if it is still open.
     */
    static final long KEEP_MS = 7L * 24 * 3600 * 1000;
    /** Someone who leaves and comes back within this time continues the same visit. */
    static final long REJOIN_MS = 60000;

    /**
     * Set by init() and read by open(), OpenRun and Act. Until init() runs with a non-null
     * activity, open() does nothing.
     */
    private static MainActivity act;
    /**
     * Built from the application context so it outlives the activity. While it is null, loadFor()
     * returns false and save() writes nothing.
     */
    private static SharedPreferences sp;
    /** Visits for forSid, newest first: {id, pub, uid, name, e, lv, ph, did, pid, in, out}. */
    private static JSONArray log = new JSONArray();
    /**
     * Account whose log is in memory. Empty means nothing is loaded yet. The preference key is
     * "v:" + forSid.
     */
    private static String forSid = "";
    /** Member ids in the last roster. */
    private static HashSet<String> present = new HashSet<>();
    /**
     * Sheet currently on screen. Gone clears it only if the dismissed dialog is this same object,
     * so an older sheet being dismissed does not clear a newer one.
     */
    private static volatile Sheet sheet;

    /** MainActivity hands itself over at start-up (the page needs it). */
    static void init(MainActivity a) {
        act = a;
        // Only the first call with a non-null activity creates sp. Later calls just replace act.
        if (sp == null && a != null) sp = a.getApplicationContext().getSharedPreferences("visit_log", Context.MODE_PRIVATE);
    }

    /** Loads the log of the current account when the session changed (caller holds the lock). */
    private static boolean loadFor() {
        String sid = Api.sid();
        // No preferences or no session makes members(), closed() and view() do nothing, or return
        // an empty array.
        if (sp == null || sid.length() == 0) return false;
        if (sid.equals(forSid)) return true;
        forSid = sid;
        // The roster diff is per account, so switching accounts forgets who was present. Without
        // this, ids from the old account would be closed against the new account's log.
        present = new HashSet<>();
        // A missing key yields "[]". A stored string that fails to parse starts an empty log
        // rather than throwing.
        try { log = new JSONArray(sp.getString("v:" + sid, "[]")); } catch (Exception e) { log = new JSONArray(); }
        return true;
    }

    private static void save() {
        if (sp == null || forSid.length() == 0) return;
        // drop visits older than a week and cap the length
        long cut = System.currentTimeMillis() - KEEP_MS;
        JSONArray out = new JSONArray();
        // Copies in order, so the result stays newest first and keeps only the first MAX entries
        // that survive the age filter.
        for (int i = 0; i < log.length() && out.length() < MAX; i++) {
            JSONObject v = log.optJSONObject(i);
            if (v != null && v.optLong("in", 0) >= cut) out.put(v);
        }
        log = out;
        // apply() commits to memory at once and writes to disk in the background.
        sp.edit().putString("v:" + forSid, log.toString()).apply();
    }

    /** The newest visit of this member id, or null. */
    private static JSONObject last(String id) {
        // The log is newest first, so the first match is that id's most recent visit.
        for (int i = 0; i < log.length(); i++) {
            JSONObject v = log.optJSONObject(i);
            if (v != null && id.equals(v.optString("id"))) return v;
        }
        return null;
    }

    /** Roster update while I own the room; you = my own member id (not logged). */
    static synchronized void members(JSONArray roster, String you) {
        // A null roster or no session leaves present and the log untouched.
        if (roster == null || !loadFor()) return;
        long now = System.currentTimeMillis();
        HashSet<String> cur = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m == null) continue;
            String id = m.optString("id", "");
            // Empty ids and my own id are never added to cur. They never open or close a visit.
            if (id.length() == 0 || id.equals(you)) continue;
            cur.add(id);
            // Already in the previous roster: their visit is still running and needs no change.
            if (present.contains(id)) continue;
            JSONObject v = last(id);
            // Example: they left at out = 100,000 and come back at now = 150,000. The gap of
            // 50,000 ≤ 60,000, so out is reset to 0 and "in" is kept; the shown stay covers the
            // gap. At now = 170,000 the gap is 70,000, so a new visit is opened instead.
            if (v != null && v.optLong("out", 0) > 0 && now - v.optLong("out", 0) <= REJOIN_MS) {
                // back within a minute: the same visit goes on
                try { v.put("out", 0); } catch (Exception ignored) {}
            } else if (v == null || v.optLong("out", 0) > 0) {
                // Reached only when the id has no visit yet or its newest visit is closed. If the
                // newest visit is still open but the id was missing from present (for example
                // after loadFor reset present), neither branch runs and that visit simply goes on.
                try {
                    JSONObject n = new JSONObject();
                    n.put("id", id);
                    // Each field tries the first key name and falls back to the second, then to an
                    // empty value, so rosters using either naming are stored the same way.
                    n.put("pub", m.optString("pub", m.optString("by", "")));
                    n.put("uid", m.optString("userid", m.optString("uid", "")));
                    n.put("did", m.optString("did", ""));
                    n.put("pid", m.optString("pid", ""));
                    n.put("name", m.optString("name", m.optString("nm", "")));
                    n.put("e", m.optString("emoji", m.optString("e", "")));
                    n.put("ph", m.optInt("ph", m.optInt("pv", 0)));
                    int lv = 0;
                    // Any failure in LvKit leaves level 0, and row() shows no badge for 0.
                    try { lv = LvKit.of(m); } catch (Throwable ignored) {}
                    n.put("lv", lv);
                    n.put("in", now);
                    n.put("out", 0);
                    JSONArray a = new JSONArray();
                    a.put(n);
                    // Rebuilds the array with the new visit first and at most MAX - 1 older ones
                    // after it, so the log never exceeds MAX. The oldest entries fall off.
                    for (int j = 0; j < log.length() && j < MAX - 1; j++) a.put(log.opt(j));
                    log = a;
                } catch (Exception ignored) {}
            }
            // Any id not in the previous roster counts as a change, so save() runs even when only
            // the rejoin branch applied.
            changed = true;
        }
        // whoever is gone ends their visit now
        for (String id : present) {
            if (cur.contains(id)) continue;
            JSONObject v = last(id);
            if (v != null && v.optLong("out", 0) == 0) {
                try { v.put("out", now); } catch (Exception ignored) {}
                changed = true;
            }
        }
        // Replaced only after the departure loop, which still needs the old set.
        present = cur;
        // Identical rosters write nothing to preferences.
        if (changed) save();
    }

    /** Room teardown: every visit still open ends now. */
    static synchronized void closed() {
        // Even with no session, present is cleared so the next roster starts from an empty room.
        if (!loadFor()) { present = new HashSet<>(); return; }
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Closes every open entry in the whole log, not just the ids in present, so visits left
        // open by an earlier run also end here.
        for (int i = 0; i < log.length(); i++) {
            JSONObject v = log.optJSONObject(i);
            if (v != null && v.optLong("out", 0) == 0) {
                try { v.put("out", now); } catch (Exception ignored) {}
                changed = true;
            }
        }
        // Everyone in the next roster counts as arriving. Anyone closed here less than a minute
        // earlier continues the same visit through the rejoin rule.
        present = new HashSet<>();
        if (changed) save();
    }

    /** A copy of the log for the page. */
    static synchronized JSONArray view() {
        if (!loadFor()) return new JSONArray();
        // Round-tripping through a string gives the page its own objects, so drawing never reads
        // objects that members() may be changing under the lock.
        try { return new JSONArray(log.toString()); } catch (Exception e) { return new JSONArray(); }
    }

    /* ──────────────────────── page ──────────────────────── */

    /** NRoomSet's "Visit Log" row. */
    static void open() {
        // Reads the field once so the null check and the call use the same activity.
        MainActivity a = act;
        if (a == null) return;
        // A Dialog must be built and shown on the UI thread. runOnUiThread runs at once when
        // already on it and posts otherwise.
        a.runOnUiThread(new OpenRun());
    }

    static final class OpenRun implements Runnable {
        @Override public void run() {
            try {
                if (act == null || act.isFinishing()) return;
                Sheet s = new Sheet(act);
                sheet = s;
                // Shown before draw() fills the list. If either step throws, the catch clears
                // sheet so Gone's identity check has nothing stale to compare against.
                s.show();
                s.draw();
            } catch (Throwable t) { sheet = null; }
        }
    }

    private static TextView tv(Context c, String s, float sp, int col, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(col);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** "14:05" today, "Yesterday 14:05", else "03 Mar 14:05". */
    static String when(long ms) {
        Calendar now = Calendar.getInstance(), at = Calendar.getInstance();
        at.setTimeInMillis(ms);
        String hm = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(ms));
        if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR)) {
            // Day-of-year subtraction only works inside one year. A timestamp later than now gives
            // a negative d and falls through to the date form.
            int d = now.get(Calendar.DAY_OF_YEAR) - at.get(Calendar.DAY_OF_YEAR);
            if (d == 0) return "Today " + hm;
            if (d == 1) return "Yesterday " + hm;
        }
        // Handles the year boundary: a visit on 31 December plus one day lands on 1 January. If
        // that equals today, it is "Yesterday".
        at.add(Calendar.DAY_OF_YEAR, 1);
        if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR)) return "Yesterday " + hm;
        return new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(new Date(ms)) + " " + hm;
    }

    /** "45s", "12m", "1h 05m". */
    static String stay(long ms) {
        // Negative spans clamp to 0. Example: 3,900,000 ms → 3,900 s → 65 m → "1h 05m"; 45,000 ms
        // → "45s".
        long s = Math.max(0, ms / 1000);
        if (s < 60) return s + "s";
        long m = s / 60;
        if (m < 60) return m + "m";
        return (m / 60) + "h " + String.format(Locale.US, "%02d", m % 60) + "m";
    }

    /**
     * Full-screen page: the constructor builds the fixed header, status line and empty list, and
     * draw() refills the list from the log.
     */
    static final class Sheet extends Dialog {
        final LinearLayout list;
        final TextView status;

        Sheet(Context c) {
            super(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            NUi.init(c);
            LinearLayout root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFF120F1C);

            LinearLayout hdr = new LinearLayout(c);
            hdr.setOrientation(LinearLayout.HORIZONTAL);
            hdr.setGravity(Gravity.CENTER_VERTICAL);
            hdr.setPadding(NUi.dp(14), NUi.dp(34), NUi.dp(10), NUi.dp(12));
            hdr.setBackgroundColor(0xFF1E1838);
            TextView back = tv(c, "\u2190", 24, 0xFFFFFFFF, true);
            back.setPadding(NUi.dp(4), 0, NUi.dp(14), 0);
            // Act codes: 0 dismisses, 1 redraws, 2 opens a profile.
            back.setOnClickListener(new Act(this, 0, null));
            hdr.addView(back);
            hdr.addView(tv(c, "\uD83D\uDC63 Visit Log", 18, 0xFFFFFFFF, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView refresh = tv(c, "Refresh", 13, 0xFFFFFFFF, true);
            refresh.setGravity(Gravity.CENTER);
            refresh.setPadding(NUi.dp(14), NUi.dp(8), NUi.dp(14), NUi.dp(8));
            GradientDrawable rb = new GradientDrawable();
            rb.setCornerRadius(NUi.dp(16));
            rb.setColor(0xFF5B4BDB);
            refresh.setBackground(rb);
            refresh.setOnClickListener(new Act(this, 1, null));
            hdr.addView(refresh);
            root.addView(hdr);

            status = tv(c, "", 12.5f, 0xFFB9B4D0, false);
            status.setPadding(NUi.dp(14), NUi.dp(10), NUi.dp(14), NUi.dp(6));
            root.addView(status);

            ScrollView sv = new ScrollView(c);
            list = new LinearLayout(c);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(NUi.dp(10), 0, NUi.dp(10), NUi.dp(40));
            sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
            // Height 0 with weight 1 lets the scroll area take all space left under the header and
            // status line.
            root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

            setContentView(root);
            Window w = getWindow();
            // Stretches the window to match the parent in both directions and paints the same
            // background behind it.
            if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0xFF120F1C)); w.setLayout(-1, -1); }
            // Clears the static sheet reference when this page closes.
            setOnDismissListener(new Gone());
        }

        void draw() {
            Context c = getContext();
            list.removeAllViews();
            // Takes a fresh snapshot each call, so Refresh shows visits recorded since the page
            // opened.
            JSONArray v = view();
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
            // Local midnight today. Visits whose "in" is at or after it count as today.
            long today0 = day.getTimeInMillis();
            // Counts distinct ids, not visits. Example: A visits twice today and B once yesterday,
            // still open → "Today 1 visitors • 2 in 7 days • 1 in the room now".
            HashSet<String> people = new HashSet<>(), todayPeople = new HashSet<>();
            int here = 0;
            for (int i = 0; i < v.length(); i++) {
                JSONObject o = v.optJSONObject(i);
                if (o == null) continue;
                people.add(o.optString("id"));
                if (o.optLong("in", 0) >= today0) todayPeople.add(o.optString("id"));
                if (o.optLong("out", 0) == 0) here++;
            }
            status.setText("Today " + todayPeople.size() + " visitors \u2022 " + people.size()
                    + " in 7 days" + (here > 0 ? " \u2022 " + here + " in the room now" : ""));
            if (v.length() == 0) {
                TextView t = tv(c, "No visitors yet. People who enter your room while you are in it show up here.",
                        14, 0xFF8C86A6, false);
                t.setPadding(NUi.dp(6), NUi.dp(14), NUi.dp(6), NUi.dp(10));
                list.addView(t);
                return;
            }
            // one heading per day, then that day's visits
            String lastDay = "";
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM", Locale.ENGLISH);
            for (int i = 0; i < v.length(); i++) {
                JSONObject o = v.optJSONObject(i);
                if (o == null) continue;
                String d = df.format(new Date(o.optLong("in", 0)));
                if (!d.equals(lastDay)) {
                    lastDay = d;
                    TextView h = tv(c, d.toUpperCase(Locale.ENGLISH), 12.5f, 0xFFFF8FA3, true);
                    h.setPadding(NUi.dp(4), NUi.dp(16), 0, NUi.dp(2));
                    list.addView(h);
                }
                list.addView(row(c, o));
            }
        }

        View row(Context c, JSONObject o) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NUi.dp(10), NUi.dp(8), NUi.dp(12), NUi.dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(NUi.dp(10));
            bg.setColor(0xFF221E30);
            row.setBackground(bg);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
            rl.topMargin = NUi.dp(6);
            row.setLayoutParams(rl);

            String name = o.optString("name", "").trim();
            // A blank name becomes "User", so codePointAt(0) below always has a character.
            if (name.length() == 0) name = "User";
            NAvatar av = new NAvatar(c, 42, -1f);
            // Without an emoji, the avatar shows the name's first code point uppercased. charCount
            // keeps a surrogate pair whole instead of cutting it in half.
            av.set(photos(o), o.optString("e", "").length() > 0 ? o.optString("e") : name.substring(0, Character.charCount(name.codePointAt(0))).toUpperCase(),
                    Math.abs(o.optString("id").hashCode()), -1f);
            LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(NUi.dp(42), NUi.dp(42));
            al.rightMargin = NUi.dp(10);
            row.addView(av, al);

            LinearLayout info = new LinearLayout(c);
            info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout top = new LinearLayout(c);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = tv(c, name, 14.5f, 0xFFFFFFFF, true);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            // Weight 1 lets the name take the free width and ellipsize before the level badge.
            top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            int lv = o.optInt("lv", 0);
            if (lv > 0) {
                TextView l = tv(c, "Lv" + lv, 10.5f, 0xFFFFFFFF, true);
                l.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
                l.setBackground(NUi.rect(0xFF5B4BDB, 8));
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-2, -2);
                ll.leftMargin = NUi.dp(6);
                top.addView(l, ll);
            }
            info.addView(top);
            String uid = o.optString("uid", "");
            long in = o.optLong("in", 0), out = o.optLong("out", 0);
            // Example: "Today 02:05 PM • ID 12345". The ID part is left out when no uid was
            // stored.
            String line = when(in) + (uid.length() > 0 ? " \u2022 ID " + uid : "");
            info.addView(tv(c, line, 11.5f, 0xFF9C97B5, false));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            // out = 0 means the visit is still open. Otherwise the stay is out − in, which
            // includes any rejoin gap.
            TextView st = out == 0
                    ? tv(c, "\u25CF In room", 12, 0xFF3DDC97, true)
                    : tv(c, "Stayed " + stay(out - in), 12, 0xFFB9B4D0, false);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, -2);
            sl.leftMargin = NUi.dp(8);
            row.addView(st, sl);

            // Prefers the stored pub and falls back to the member id. If both are empty, Act
            // ignores the tap.
            String key = o.optString("pub", "");
            if (key.length() == 0) key = o.optString("id", "");
            row.setOnClickListener(new Act(this, 2, key));
            return row;
        }
    }

    /** Profile photo urls for a visit, the same ids SeatsData.photos tries. */
    static String[] photos(JSONObject o) {
        JSONObject m = new JSONObject();
        try {
            m.put("id", o.optString("id")).put("did", o.optString("did")).put("uid", o.optString("uid"))
                    .put("pid", o.optString("pid")).put("ph", o.optInt("ph", 0));
        } catch (Exception ignored) {}
        JSONArray a = SeatsData.photos(m, Api.base());
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out.length > 0 ? out : null;
    }

    /**
     * One listener class for all taps. The code picks the action, and key is used only for code 2.
     */
    static final class Act implements View.OnClickListener {
        final Sheet s; final int code; final String key;
        Act(Sheet s, int code, String key) { this.s = s; this.code = code; this.key = key; }
        @Override public void onClick(View v) {
            if (code == 0) { s.dismiss(); return; }
            if (code == 1) { s.draw(); return; }
            if (code == 2 && key != null && key.length() > 0) {
                // The log page is dismissed first. The profile opens only if the activity and its
                // shell exist.
                s.dismiss();
                if (act != null && act.shell != null) act.shell.openUserProfFromWeb(key);
            }
        }
    }

    static final class Gone implements DialogInterface.OnDismissListener {
        /**
         * Identity comparison: only dismissing the sheet that is currently recorded clears it.
         */
        @Override public void onDismiss(DialogInterface d) { if (sheet == d) sheet = null; }
    }
}
