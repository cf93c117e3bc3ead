/*
 * Turns successive room member lists into join announcements. members runs under the class lock,
 * compares the new id set with the previous one and decides who counts as newly arrived. It posts
 * one Show task per arrival to the main thread. Show then checks that the room is still current
 * and adds a welcome comment and effect as FxCtl allows. All diff state is static and shared, so
 * reset or a room change starts a new baseline.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "X joined" welcome: diffs the synced room-member list by user id and
 * posts join comments and effects on the main thread.
 *
 * The first observation of a room is a baseline and produces no message.
 * Someone seen entering or leaving within the last 60s is not announced
 * again. The user's own entrance is announced once per room (meDone).
 */
final class WelcomeCtl {

  private static MainActivity act;
  private static final Handler H = new Handler(Looper.getMainLooper());

  private static String room = "";
  private static HashSet<String> prev = new HashSet<>();
  private static final HashMap<String, Long> AT = new HashMap<>(); // user id -> last time seen entering or leaving
  /**
   * True until the first sync of a room is processed; members present then are recorded without
   * messages.
   */
  private static boolean base = true;
  private static boolean meDone = false;
  private static long lastAt = 0; // time of the last member sync

  private WelcomeCtl() {}

  static void init(MainActivity a) {
    act = a;
  }

  /** Next sync re-baselines silently. */
  static synchronized void reset() {
    room = "";
    prev = new HashSet<String>();
    AT.clear();
    base = true;
    meDone = false;
  }

  // `mems` holds member objects with at least "id" and "name".
  static synchronized void members(JSONArray mems, String myId) {
    String code = RoomSend.room();
    if (code.length() == 0 || mems == null) return;
    // Example: a sync 130 s after the previous one re-baselines even in the same room, so everyone
    // present is treated as already there, and meDone is cleared too.
    if (!code.equals(room) || System.currentTimeMillis() - lastAt > 120000) {
      // Different room, or no sync for over two minutes: re-baseline.
      room = code; prev = new HashSet<String>(); AT.clear(); base = true; meDone = false;
    }
    lastAt = System.currentTimeMillis();
    long now = System.currentTimeMillis();
    HashSet<String> cur = new HashSet<String>();
    ArrayList<JSONObject> joined = new ArrayList<JSONObject>();
    for (int i = 0; i < mems.length(); i++) {
      JSONObject p = mems.optJSONObject(i);
      if (p == null) continue;
      String id = p.optString("id", "");
      if (id.length() == 0) continue;
      cur.add(id);
      if (prev.contains(id)) continue;
      Long last = AT.get(id);
      // Own id is checked before base, so the user's own entrance is announced even on the
      // baseline sync.
      if (myId != null && myId.equals(id)) {
        // Own entrance is announced only once per room.
        if (!meDone) { meDone = true; joined.add(p); }
      } else if (base) {
        // first observation of the room: no message
      } else if (last != null && now - last <= 60000) {
        // seen within the last 60s: no message
      } else {
        joined.add(p);
      }
    }
    // Stamp everyone present and everyone who left.
    for (String id : cur) AT.put(id, now);
    // Leavers are stamped as well, so someone who leaves and returns within 60 s is not announced
    // again.
    for (String id : prev) if (!cur.contains(id)) AT.put(id, now);
    // Bound the map size.
    if (AT.size() > 3000) AT.clear();
    prev = cur;
    base = false;
    for (JSONObject p : joined) {
      // For the user's own entry prefer the profile name.
      String nm;
      if (myId != null && myId.equals(p.optString("id", "")) && com.lannodor.app.PeopleCtl.myName.length() > 0)
        nm = com.lannodor.app.PeopleCtl.myName;
      else
        nm = p.optString("name", "");
      if (nm.trim().length() == 0) nm = "User";
      int lv = 0;
      try { lv = com.lannodor.app.LvKit.of(p); } catch (Throwable ignored) {}
      // Show gets plain values plus the room code captured here, so a message queued before the
      // user changes room is dropped when it runs.
      H.post(new Show(code, nm, lv, p.optString("id", "")));
    }
  }

  static final class Show implements Runnable {
    final String code, name;
    final int lv;
    // member id of the arriving user
    final String mid;

    Show(String c, String n, int l, String id) {
      code = c;
      name = n;
      lv = l;
      mid = id;
    }

    public void run() {
      try {
        if (act == null || !code.equals(RoomSend.room())) return;
        // The comment and the effect are switched separately, and the chat list is relisted only
        // when a comment was added.
        if (FxCtl.msg()) {
          CommentsData.welcome(code, name, lv, mid);
          if (act.roomChat != null) act.roomChat.relist();
        }
        if (FxCtl.eff() && act.welcomeFx != null) act.welcomeFx.show(name, lv);
      } catch (Throwable ignored) {}
    }
  }
}
