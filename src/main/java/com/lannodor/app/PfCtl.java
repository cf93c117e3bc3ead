/*
 * Keeps static state for the user's own profile screen. open() marks the screen visible, resets
 * the tab and starts the moments, CP, background and gift-wall loads, and fill() later merges the
 * account profile, /me data, frames, live status, wall gifts and CP card into the view's "pf"
 * object. The background comes from an in-memory pin, a per-session JPEG in app files, a
 * preference entry or the server, and is loaded on a daemon thread. init() must run first, because
 * most paths read act and sp.
 */
package com.lannodor.app;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Own profile tab: view model fill, gift wall and profile background.
 */
final class PfCtl {
  private PfCtl() {}
  private static MainActivity act;
  private static SharedPreferences sp;
  /**
   * Gates fill() and the wall callback, so results that arrive after close() leave the view alone.
   */
  private static volatile boolean openF = false;
  private static volatile String tab = "Profile"; // Moment | Profile
  private static Api.Call wallCall;
  /**
   * Holds the raw server array across opens; fill() converts it through GiftCtl.wallGifts on every
   * pass.
   */
  private static volatile JSONArray wallGifts;

  static void init(MainActivity a) { act = a; try { sp = a.getApplicationContext().getSharedPreferences("lannodor_pfbg", 0); } catch (Exception e) { sp = null; } }
  static void open() { openF = true; tab = "Profile"; MomentsData.loadMine(); CpCtl.load(); bgPic(); loadWall(); }
  static void close() { openF = false; }
  /**
   * Any value other than "Moment", including null, falls back to "Profile".
   */
  static void tab(String t) { tab = "Moment".equals(t) ? "Moment" : "Profile"; }
  static void migrate(String nat) { }

  /** yyyy-mm-dd → dd-mm-yyyy; anything else is returned as is. */
  static String dmy(String s) {
    if (s == null) return "";
    // The regex must match the whole string, so "1990-07-15" becomes "15-07-1990" while
    // "1990-7-15" is returned unchanged.
    if (s.matches("^\\d{4}-\\d{2}-\\d{2}$")) return s.substring(8, 10) + "-" + s.substring(5, 7) + "-" + s.substring(0, 4);
    return s;
  }

  /** Fill view.pf from the account profile, falling back to /me. Blank values
   *  only overwrite keys that are not there yet. */
  static void fill(JSONObject r) {
    if (r == null || !openF) return;
    try {
      JSONObject pf = r.optJSONObject("pf");
      if (pf == null) { pf = new JSONObject(); r.put("pf", pf); }
      JSONObject me = r.optJSONObject("me");
      JSONObject p = Account.loggedIn() ? Account.profile() : null;
      pf.put("tab", tab);
      // Fields: profile-first, /me fallback.
      for (String k : new String[]{"bio", "hometown", "gender", "country"}) {
        String v = p != null ? p.optString(k, "") : "";
        if (v.length() == 0 && me != null) v = me.optString(k, "");
        // A blank value is written only when the key is missing, so an earlier non-blank value
        // survives when both sources are empty.
        if (v.length() > 0 || !pf.has(k)) pf.put(k, v);   // ensure key exists (blank placeholder)
      }
      String bd = p != null ? p.optString("birthday", "") : "";
      if (bd.length() > 0) pf.put("birthday", dmy(bd));
      else if (!pf.has("birthday")) pf.put("birthday", "");
      // Age is always rewritten: it is computed from the profile birthday when there is one,
      // otherwise it is the /me age string, or blank.
      pf.put("age", bd.length() > 0 ? PmCtl.ageFrom(bd) : (me != null ? me.optString("age", "") : ""));
      JSONArray fr = FrameKit.mine();
      if (fr != null && fr.length() > 0) pf.put("fr", fr);
      // Own-profile live badge: a room is open and it is mine.
      pf.put("live", RoomState.open() && (RoomSend.own()));
      pf.put("nm", me != null ? me.optInt("moments", 0) : 0);
      // Once pf.loaded is true it stays true, even if the moments data later reports that it is
      // not loaded.
      pf.put("loaded", MomentsData.mineLoaded() || pf.optBoolean("loaded", false));
      JSONArray g = wallGifts != null ? GiftCtl.wallGifts(wallGifts) : null;
      pf.put("gifts", g != null ? g : new JSONArray());
      pf.put("bg", bg().length() > 0);
      JSONObject cp = CpCtl.card();
      if (cp != null) pf.put("cp", cp);
    } catch (Exception ignored) {}
  }

  private static void loadWall() {
    try {
      // Cancels the previous request, so repeated opens do not leave several wall requests
      // running.
      if (wallCall != null) wallCall.cancel();
      String sid = Api.sid();
      JSONObject p = Account.loggedIn() ? Account.profile() : null;
      String id = p != null ? p.optString("id", "") : "";
      String rid = PeopleCtl.myPub != null ? PeopleCtl.myPub : "";
      // The request is skipped only when session, account id and public id are all empty.
      if (sid.length() == 0 && id.length() == 0 && rid.length() == 0) return;
      wallCall = Api.get("/api/profile/wall?id=" + Api.enc(sid) + "&sh=" + Api.enc(id) + "&rid=" + Api.enc(rid), 2, new WallCb());
    } catch (Exception ignored) {}
  }

  static final class WallCb implements Api.Callback { public void done(Api.Result r) {
    if (r == null || !r.ok || r.json == null) return;
    // The view is refilled only while the profile is open, but the gifts are stored either way for
    // the next fill.
    wallGifts = r.json.optJSONArray("gifts"); if (openF && act != null && act.shell != null) act.shell.refill();
  }}

  // ── background ──
  private static File bgFile() { try { String s = Api.sid(); if (act == null || s == null || s.length() == 0) return null; return new File(act.getFilesDir(), "bg_" + Integer.toHexString(s.hashCode()) + ".jpg"); } catch (Throwable t) { return null; } }
  private static void saveBgFile(Bitmap b) { try { File f = bgFile(); if (f == null || b == null) return; FileOutputStream os = new FileOutputStream(f); try { b.compress(Bitmap.CompressFormat.JPEG, 85, os); } finally { os.close(); } } catch (Throwable ignored) {} }

  static String bg() {
    try {
      // "@bg" signals an image available locally or known to exist; otherwise the stored
      // preference string is returned, or "" when nothing is known.
      if (NImg.pinnedGet("bg") != null) return "@bg";
      File f = bgFile(); if (f != null && f.exists()) return "@bg";
      String v = sp == null ? "" : sp.getString("b_" + Api.sid(), "");
      if (v.length() > 0) return v;
      if (sp != null && sp.getBoolean("has_" + Api.sid(), false)) return "@bg";
    } catch (Exception ignored) {}
    return "";
  }

  private static void bgPic() {
    if (act == null) return;
    Thread t = new Thread(new LoadBg());
    t.setDaemon(true);
    t.start();
  }

  /** Background load order: cached file, legacy data: pref (migrated to file), server copy. */
  static final class LoadBg implements Runnable { public void run() {
    try {
      Bitmap b = null; File f = bgFile(); if (f != null && f.exists()) b = BitmapFactory.decodeFile(f.getAbsolutePath());
      if (b == null && sp != null) {
        String v = sp.getString("b_" + Api.sid(), "");
        // A legacy data: entry is decoded, written to the file and removed from preferences, with
        // the has_ flag set, so later loads take the file path instead.
        if (v.startsWith("data:")) { b = NImg.decodeData(v, 1024); if (b != null) { saveBgFile(b); sp.edit().remove("b_" + Api.sid()).putBoolean("has_" + Api.sid(), true).apply(); } }
      }
      // The v parameter is the current minute, so the URL changes at most once a minute and a
      // freshly uploaded image is picked up.
      if (b == null && Api.hasSession()) { b = MyPhoto.fetch(Api.base() + "/api/gallery/bg/" + Api.enc(Api.sid()) + ".jpg?v=" + (System.currentTimeMillis() / 60000L)); if (b != null) saveBgFile(b); }
      // The has_ flag lets bg() report a background even before the pin or file is checked; the UI
      // update is posted to the main thread.
      if (b != null) { NImg.pin("bg", b); if (sp != null) sp.edit().putBoolean("has_" + Api.sid(), true).apply(); final MainActivity a = act; if (a != null) a.runOnUiThread(new UiTask(a, 42, null)); }
    } catch (Throwable ignored) {}
  }}

  /** Picked photo → crop (1.5) → cache + upload. */
  static void picked(String uri) {
    CropKit.crop(act, uri, "Profile background", 1.5, 720, 0.7, new BgCut());
  }

  final static class BgCut implements CropKit.Done { public void done(String j) {
    // An empty crop result means nothing was produced, so no state is changed.
    if (j.length() == 0) return;
    Bitmap b = NImg.decodeData(j, 1024);
    if (b != null) { NImg.pin("bg", b); saveBgFile(b); }
    // The local flags are set before the upload, so bg() keeps reporting a background even if the
    // upload fails.
    if (sp != null) sp.edit().remove("b_" + Api.sid()).putBoolean("has_" + Api.sid(), true).putBoolean("m_" + Api.sid(), true).apply();
    act.natToast("Background updated");
    try { Api.post("/api/profile/bg", new JSONObject().put("id", Api.sid()).put("photo", j), 2, 60000, new BgUp()); } catch (Exception ignored) {}
    if (act.shell != null) act.shell.refill();
  }}
  /**
   * No-network failures stay silent; other failures show the server error or a fallback message,
   * plus the HTTP status.
   */
  final static class BgUp implements Api.Callback { public void done(Api.Result r) { if (act == null) return; if (r == null || !r.ok) { if (r != null && !r.noNet) act.natToast((r.error().length() > 0 ? r.error() : "Background upload failed") + " (" + r.status + ")"); } else act.natToast("Background saved"); }}

  // ── profile share ──
  static void cpSend(String mode, JSONObject r) {
    MainActivity a = act; if (a == null) return;
    JSONObject me = r == null ? null : r.optJSONObject("me");
    String txt = "Be my CP on Lannodor! My ID: " + (me == null ? "" : me.optString("id", ""));
    if ("cp".equals(mode)) { a.copyText(txt); a.natToast("Copied"); return; }
    // "wa" and "fb" choose a target package; any other mode passes an empty package.
    a.shareText(txt, "wa".equals(mode) ? "com.whatsapp" : "fb".equals(mode) ? "com.facebook.katana" : "");
  }
}
