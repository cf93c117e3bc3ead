/*
 * Serves the room emoji that ship with the app. Each emoji is one vertical sprite strip in the
 * assets folder "emo", named "<key>@<frames>@<frameMs>.png" (the same name@frames@ms form the emoji
 * sheet uses), for example "emo/laugh@12@80.png". The folder is listed once, on first use: every
 * valid key is registered with EmoCtl.got together with its frame count and the length of one loop
 * (frames x frameMs). panel decodes strips for the emoji sheet into the NRoomSheets caches and
 * refreshes each cell as it lands; seat cuts a strip into NRoomSeats' frame cache and plays it over
 * a seat. Decoding runs on one daemon worker; views are only touched on the main thread. init must
 * run first, because the asset manager and the room views come from the activity.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;

/** The bundled emoji sprite strips (assets/emo). */
final class EmoAssets {
    private EmoAssets() {}

    /** Asset folder holding the strips. */
    static final String DIR = "emo";
    /** About how long one seat emoji stays up; short loops are repeated to fill it. */
    private static final int SEAT_MS = 2400;

    private static MainActivity act;
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(new Daemon());

    /** key -> {frames, frameMs, asset file name}; filled once by index(). */
    private static final HashMap<String, Object[]> INDEX = new HashMap<>();
    private static final ArrayList<String> ORDER = new ArrayList<>();
    private static boolean listed = false;
    /** Keys already decoded into the emoji sheet's caches, and into the seat frame cache. */
    private static final HashSet<String> SHEET = new HashSet<>();
    private static final HashSet<String> SEAT = new HashSet<>();

    static void init(MainActivity a) { act = a; }

    /** Lists assets/emo once and registers every valid strip with EmoCtl. */
    private static synchronized void index() {
        if (listed || act == null) return;
        listed = true;
        String[] names;
        try { names = act.getAssets().list(DIR); } catch (Exception e) { names = null; }
        if (names == null) return;
        for (String f : names) {
            int dot = f.lastIndexOf('.');
            String[] p = (dot > 0 ? f.substring(0, dot) : f).split("@");
            if (p.length != 3 || !EmoCtl.okKey(p[0])) continue;
            int frames = num(p[1]), ms = num(p[2]);
            if (frames < 1 || ms < 1 || INDEX.containsKey(p[0])) continue;
            INDEX.put(p[0], new Object[]{frames, ms, f});
            ORDER.add(p[0]);
            EmoCtl.got(p[0], frames, frames * ms);
        }
        Collections.sort(ORDER);
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** The bundled keys in name order; empty when there are none. */
    static JSONArray keys() {
        index();
        JSONArray a = new JSONArray();
        synchronized (EmoAssets.class) { for (String k : ORDER) a.put(k); }
        return a;
    }

    /** Whether this key's strip ships with the app. */
    static boolean has(String key) {
        index();
        synchronized (EmoAssets.class) { return key != null && INDEX.containsKey(key); }
    }

    private static synchronized Object[] meta(String key) { return INDEX.get(key); }

    /** Reads one strip from the assets; null when it is missing or not an image. */
    private static Bitmap strip(String file) {
        InputStream in = null;
        try {
            in = act.getAssets().open(DIR + "/" + file);
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    /** Fills the emoji sheet's icons for these keys; cells update as each strip is decoded. */
    static void panel(JSONArray keys) {
        if (act == null || keys == null) return;
        index();
        for (int i = 0; i < keys.length(); i++) {
            String k = keys.optString(i, "");
            Object[] m = meta(k);
            if (m == null) continue;
            boolean done;
            synchronized (EmoAssets.class) { done = SHEET.contains(k); }
            if (done) H.post(new Icon(k));
            else IO.execute(new SheetJob(k, m));
        }
    }

    /** Plays a bundled emoji over a seat; the strip is cut into frames first if needed. */
    static void seat(int seat, String key, int frames, int durMs) {
        if (act == null || seat < 1) return;
        Object[] m = meta(key);
        if (m == null) return;
        int n = frames > 0 ? frames : (Integer) m[0];
        int loop = durMs > 0 ? durMs : n * (Integer) m[1];
        // For example a 960 ms loop plays 3 times (about 2.9 s) and a 3 s loop once.
        int repeat = Math.max(1, Math.min(4, Math.round(SEAT_MS / (float) loop)));
        String play = seat + "|" + key + "|" + loop + "|" + repeat;
        boolean ready;
        synchronized (EmoAssets.class) { ready = SEAT.contains(key); }
        if (ready) H.post(new Play(play));
        else IO.execute(new SeatJob(key, (String) m[2], n, play));
    }

    /** Decodes a strip into NRoomSheets.EMO/EMOA/EMOMS, then refreshes its cell. */
    static final class SheetJob implements Runnable {
        final String key; final Object[] m;
        SheetJob(String k, Object[] meta) { key = k; m = meta; }
        @Override public void run() {
            Bitmap b = strip((String) m[2]);
            if (b == null) return;
            NRoomSheets.emoBitmap(key, b, (Integer) m[0], (Integer) m[1]);
            synchronized (EmoAssets.class) { SHEET.add(key); }
            H.post(new Icon(key));
        }
    }

    /** Cuts a strip into NRoomSeats.EMOF, then plays it. */
    static final class SeatJob implements Runnable {
        final String key, file, play; final int frames;
        SeatJob(String k, String f, int n, String p) { key = k; file = f; frames = n; play = p; }
        @Override public void run() {
            Bitmap b = strip(file);
            if (b == null) return;
            NRoomSeats.emoFrames(key, b, frames);
            synchronized (EmoAssets.class) { SEAT.add(key); }
            H.post(new Play(play));
        }
    }

    static final class Icon implements Runnable {
        final String key; Icon(String k) { key = k; }
        @Override public void run() { if (act != null && act.roomSheets != null) act.roomSheets.emoIcon(key); }
    }

    /** "seat|key|loopMs|repeat", the form NRoomSeats.emoPlay reads. */
    static final class Play implements Runnable {
        final String what; Play(String w) { what = w; }
        @Override public void run() { if (act != null && act.roomSeats != null) act.roomSeats.emoPlay(what); }
    }

    static final class Daemon implements ThreadFactory {
        @Override public Thread newThread(Runnable r) { Thread t = new Thread(r, "emo-assets"); t.setDaemon(true); return t; }
    }
}
