/*
 * Video mode of a voice room: a live TV channel, a YouTube video or a direct video link plays in
 * act.vrPanel above the seats. The state (on, kind, url, name, logo, cat) lives in static fields;
 * NVrPanel binds itself in its constructor, which gives this class the activity. openMenu() is the
 * "Video/Music" entry of the party menu: it offers Live TV (NLiveTvDlg), YouTube and a pasted link
 * to the room owner or an admin, and the size, full-screen and close controls once a video runs.
 * Starting or stopping a video updates the panel, asks the seats to re-layout (the big video
 * pushes a compact seat grid below it, see SeatsData) and tells the room with a "#@VR|..." signal,
 * which sig() applies on the other phones. Leaving the room stops everything.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static controller of the room's video / live TV mode. */
final class VrCtl {
    private VrCtl() {}

    static final String K_TV = "tv", K_YT = "yt", K_LINK = "link";

    private static MainActivity act;
    private static NVrPanel panel;

    /** Video mode state; kind is K_TV, K_YT or K_LINK, url the stream url or YouTube id. */
    private static boolean on = false;
    private static String kind = "", url = "", name = "", logo = "", cat = "";
    /** Big = wide panel with the seats below it; small = a corner window over the room. */
    private static boolean big = true;

    /** YouTube ids in watch, short, embed and youtu.be links. */
    private static final Pattern YT = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|embed/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    /** Called by the panel's constructor. */
    static void bind(MainActivity a, NVrPanel p) { act = a; panel = p; }

    static boolean on() { return on; }
    static String kind() { return kind; }
    static String url() { return url; }
    static String name() { return name; }
    static String logo() { return logo; }
    static String cat() { return cat; }

    /** The room owner or one of its admins may start, change or close the room's video. */
    static boolean canCtl() {
        try { return RoomSend.own() || RoomSig.amAdmin(); } catch (Throwable t) { return false; }
    }

    /** The seats render under a big video (compact grid, see SeatsData). */
    static boolean videoBig() { return on && big && panel != null && !panel.full(); }

    /** False while the video covers the room full screen or the shell covers it. */
    static boolean roomVisible() {
        if (panel != null && on && panel.full()) return false;
        try { return act == null || act.shell == null || act.shell.getVisibility() != View.VISIBLE; }
        catch (Throwable t) { return true; }
    }

    /** Seats top (dp) under the big video that starts at the top bar's bottom, topDp. */
    static float seatsTop(float topDp) {
        float h = NVrPanel.bigHeightDp(act);
        float pad = act != null && act.root != null ? act.root.getPaddingTop() / Math.max(0.5f, NUi.D) : 0f;
        return topDp + NVrPanel.GAP_DP + h + NVrPanel.GAP_DP - pad;
    }

    /** Re-runs the seat layout (video size changes, CP pairs arrived...). Any thread. */
    static void refreshSeats() {
        final MainActivity a = act;
        if (a == null) return;
        a.runOnUiThread(new Seats(a));
    }

    static final class Seats implements Runnable {
        final MainActivity a;
        Seats(MainActivity a) { this.a = a; }
        @Override public void run() {
            try { a.seatsRefresh(); } catch (Throwable t) { CrashLog.soft("vr seats", t); }
            if (panel != null) panel.place();
        }
    }

    /** The room was left: stop the video without telling anyone. */
    static void leftRoom() {
        boolean was = on;
        on = false; kind = ""; url = ""; name = ""; logo = ""; cat = "";
        big = true;
        if (panel != null) panel.post(new Stop(panel));
        if (was) refreshSeats();
    }

    static final class Stop implements Runnable {
        final NVrPanel p;
        Stop(NVrPanel p) { this.p = p; }
        @Override public void run() { p.stopNow(); }
    }

    /* ──────────────────────── menu ──────────────────────── */

    /** "Video/Music" from the party menu. */
    static void openMenu() {
        if (act == null || act.isFinishing()) return;
        if (!on && !canCtl()) { act.natToast("Only the room owner or an admin can start a video"); return; }
        String[] items;
        String[] keys;
        if (!on) {
            items = new String[]{"\uD83D\uDCFA  Live TV", "\u25B6  YouTube", "\uD83D\uDD17  Play a video link"};
            keys = new String[]{"tv", "yt", "link"};
        } else if (canCtl()) {
            items = new String[]{"\uD83D\uDCFA  Change Live TV channel", "\u25B6  Play from YouTube", "\uD83D\uDD17  Play a video link",
                    big ? "\u2199  Small window" : "\u2197  Big screen", "\u26F6  Full screen", "\u2715  Close video for everyone"};
            keys = new String[]{"tv", "yt", "link", "size", "full", "close"};
        } else {
            items = new String[]{big ? "\u2199  Small window" : "\u2197  Big screen", "\u26F6  Full screen"};
            keys = new String[]{"size", "full"};
        }
        String title = on ? "\uD83C\uDFAC " + (name.length() > 0 ? name : "Video") : "\uD83C\uDFAC Video mode";
        new AlertDialog.Builder(act).setTitle(title).setItems(items, new MenuPick(keys))
                .setNegativeButton("Cancel", null).show();
    }

    static final class MenuPick implements DialogInterface.OnClickListener {
        final String[] keys;
        MenuPick(String[] k) { keys = k; }
        @Override public void onClick(DialogInterface d, int which) {
            if (which < 0 || which >= keys.length) return;
            menu(keys[which]);
        }
    }

    static void menu(String k) {
        if (act == null) return;
        if ("tv".equals(k)) NLiveTvDlg.open(act, K_TV.equals(kind) ? url : "");
        else if ("yt".equals(k)) openSmart(1);
        else if ("link".equals(k)) openSmart(2);
        else if ("size".equals(k)) setBig(!big);
        else if ("full".equals(k)) { if (panel != null) panel.setFull(true); }
        else if ("close".equals(k)) stop(true);
    }

    /** Video size for this phone only. */
    static void setBig(boolean b) {
        if (big == b) return;
        big = b;
        refreshSeats();
    }

    /**
     * Picker dialogs: 1 = YouTube (paste a link to play it, or type words to search YouTube in
     * the panel and tap a result), anything else = paste a direct video / stream link.
     */
    static void openSmart(int which) {
        if (act == null || act.isFinishing()) return;
        if (!canCtl()) { act.natToast("Only the room owner or an admin can change the video"); return; }
        if (NSupport101Bar.isSupportRoom()) { act.natToast("YouTube / Video player is disabled in Support Room"); return; }
        final boolean yt = which == 1;
        EditText et = new EditText(act);
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        et.setHint(yt ? "Paste a YouTube link or type to search" : "https://… (.mp4 / .m3u8 or a YouTube link)");
        LinearLayout box = new LinearLayout(act);
        box.setPadding(NUi.dp(20), NUi.dp(8), NUi.dp(20), 0);
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle(yt ? "\u25B6 YouTube" : "\uD83D\uDD17 Video link")
                .setView(box)
                .setPositiveButton("Play", new SmartGo(et, yt, false))
                .setNegativeButton("Cancel", null);
        if (yt) b.setNeutralButton("Search", new SmartGo(et, true, true));
        b.show();
        et.requestFocus();
    }

    static final class SmartGo implements DialogInterface.OnClickListener {
        final EditText et; final boolean yt, search;
        SmartGo(EditText et, boolean yt, boolean search) { this.et = et; this.yt = yt; this.search = search; }
        @Override public void onClick(DialogInterface d, int which) {
            String s = et.getText() == null ? "" : et.getText().toString().trim();
            smart(s, yt, search);
        }
    }

    static void smart(String s, boolean yt, boolean search) {
        if (act == null || s.length() == 0) return;
        String id = ytId(s);
        if (id != null) { playYt(id, "YouTube"); return; }
        if (yt) {
            // words, not a link: browse YouTube results in the panel; a tapped video plays
            if (panel != null) panel.browse("https://m.youtube.com/results?search_query=" + Uri.encode(s));
            return;
        }
        if (search || !s.matches("(?i)^https?://\\S+$")) { act.natToast("Paste a full video link (https://…)"); return; }
        playTv(s, "Video", "", "Link");
    }

    /** The 11-character YouTube id in a link, or null. */
    static String ytId(String s) {
        if (s == null) return null;
        Matcher m = YT.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /* ──────────────────────── play / stop ──────────────────────── */

    /** A Live TV channel (or a direct link) for the whole room. */
    static void playTv(String u, String n, String lg, String c) {
        if (u == null || u.trim().length() == 0) return;
        if (!canCtl()) { if (act != null) act.natToast("Only the room owner or an admin can change the video"); return; }
        String k = u.matches("(?i)^https?://\\S+$") && "Link".equals(c) ? K_LINK : K_TV;
        start(k, u.trim(), n, lg, c, true);
    }

    /** A YouTube video (by id) for the whole room. */
    static void playYt(String id, String title) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) return;
        if (!canCtl()) { if (act != null) act.natToast("Only the room owner or an admin can change the video"); return; }
        start(K_YT, id, title == null || title.length() == 0 ? "YouTube" : title, "", "YouTube", true);
    }

    private static void start(String k, String u, String n, String lg, String c, boolean tell) {
        if (act == null) return;
        if (PkCtl.on()) { act.natToast("PK is running - the video can start after the PK"); return; }
        boolean was = on;
        on = true; kind = k; url = u;
        name = n == null ? "" : n; logo = lg == null ? "" : lg; cat = c == null ? "" : c;
        // Music and video do not play together (MusicCtl refuses music while video is on).
        try { if (MusicCtl.has()) MusicCtl.stop(); } catch (Throwable ignored) {}
        if (panel != null) panel.play(kind, url, name, logo, cat);
        if (!was) refreshSeats();
        if (tell) tell("1|" + kind + "|" + clean(url) + "|" + clean(name) + "|" + clean(logo) + "|" + clean(cat));
    }

    /** Closes the video; tell = let the room know (owner / admin action). */
    static void stop(boolean tell) {
        if (tell && !canCtl()) { if (act != null) act.natToast("Only the room owner or an admin can close the video"); return; }
        boolean was = on;
        on = false; kind = ""; url = ""; name = ""; logo = ""; cat = "";
        if (panel != null) panel.stopNow();
        if (was) refreshSeats();
        if (tell) tell("0");
    }

    private static String clean(String s) { return s == null ? "" : s.replace("|", "%7C").replace("\n", " "); }

    private static void tell(String rest) {
        try { RoomSend.send(RoomSig.SIG + "VR|" + rest, 2, 0, false); } catch (Throwable t) { CrashLog.soft("vr tell", t); }
    }

    /**
     * A "#@VR|1|kind|url|name|logo|cat" or "#@VR|0" signal from the room (p[0] = "VR"), already
     * checked by the caller to come from the owner or an admin. Applied here without re-sending.
     */
    static void sig(String[] p) {
        if (p == null || p.length < 2) return;
        if ("0".equals(p[1])) {
            if (on) stop(false);
            return;
        }
        if (!"1".equals(p[1]) || p.length < 4) return;
        String k = p[2], u = p[3].replace("%7C", "|");
        if (!K_TV.equals(k) && !K_YT.equals(k) && !K_LINK.equals(k)) return;
        if (K_YT.equals(k) ? !u.matches("[A-Za-z0-9_-]{11}") : !u.matches("(?i)^https?://\\S+$")) return;
        if (on && k.equals(kind) && u.equals(url)) return;
        String n = p.length > 4 ? p[4].replace("%7C", "|") : "";
        String lg = p.length > 5 ? p[5].replace("%7C", "|") : "";
        String c = p.length > 6 ? p[6].replace("%7C", "|") : "";
        start(k, u, n, lg, c, false);
    }
}
