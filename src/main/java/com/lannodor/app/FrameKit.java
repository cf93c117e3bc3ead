/*
 * Works out which avatar frame images to show for the current user and for other owners. Payloads
 * passed to seen() fill an owner-to-frame-id map that is saved in shared preferences, and me()
 * keeps the user's own frame list. of() and itemOf() map a payload to a frame id, find() turns the
 * id into a store item or builds one, and urls() turns that item into bundled-asset and remote
 * image URLs. init() should run first so that bundled assets are known and the map is restored.
 * All state is static, and most entry points synchronize on the class.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class FrameKit {
  private FrameKit() {}

  private static SharedPreferences sp;
  // owner id -> frame id, learned from payloads that carry an owner id
  private static final HashMap<String, String> frameByOwner = new HashMap<>();
  private static JSONArray myFrames = new JSONArray();
  private static long lastSavedAt = 0L;
  private static final HashSet<String> localAssets = new HashSet<>();

  /**
   * The asset listing runs on every call, before the guard, while preferences are loaded only
   * once, when sp is still null.
   */
  static synchronized void init(Context ctx) {
    try {
      String[] names = ctx.getAssets().list("frames");
      if (names != null) for (String n : names) localAssets.add("frames/" + n);
    } catch (Exception ignored) {}
    if (sp != null || ctx == null) return;
    sp = ctx.getApplicationContext().getSharedPreferences("lannodor_frc", Context.MODE_PRIVATE);
    try {
      JSONObject o = new JSONObject(sp.getString("m", "{}"));
      Iterator<String> it = o.keys();
      while (it.hasNext()) {
        String k = it.next();
        // A malformed stored value under "m" stops the restore part-way and leaves whatever was
        // already loaded.
        frameByOwner.put(k, o.optString(k, ""));
      }
    } catch (Exception ignored) {}
  }

  static synchronized void me(JSONObject d) {
    JSONObject me = d == null ? null : d.optJSONObject("me");
    JSONArray fr = me == null ? null : me.optJSONArray("fr");
    // A payload without me.fr leaves the previous list in place.
    if (fr != null) myFrames = fr;
  }

  static synchronized JSONArray mine() {
    // 1) the equipped store frame wins
    try {
      JSONObject p = StoreCtl.equipped("frame");
      JSONArray e = p == null ? null : urls(p);
      if (e != null && e.length() > 0) return e;
    } catch (Exception ignored) {}
    // 2) else the frames from the user's own profile, skipping missing local assets
    if (myFrames == null || myFrames.length() <= 0) return myFrames;
    JSONArray out = new JSONArray();
    for (int i = 0; i < myFrames.length(); i++) {
      String u = myFrames.optString(i, "");
      if (u.length() == 0) continue;
      if (u.startsWith("file:///android_asset/") && !localAssets.contains(u.substring(22))) continue;
      out.put(u);
    }
    // If every entry was filtered out, the unfiltered list is returned instead of an empty one.
    return out.length() > 0 ? out : myFrames;
  }

  // Learns each owner's frame id from payloads that carry an owner id.
  static synchronized void seen(JSONArray items) {
    if (items == null) return;
    boolean changed = false;
    for (int i = 0; i < items.length(); i++) {
      JSONObject p = items.optJSONObject(i);
      if (p == null) continue;
      String fr = p.optString("fr", "");
      // Every id key present gets the same frame id, so one item can register several owners; an
      // empty fr is stored too, and of() later treats it as no frame.
      String[] keys = {"did", "uid", "pid", "id", "userid"};
      for (String k : keys) {
        Object ov = p.opt(k);
        if (ov == null) continue;
        String uid = String.valueOf(ov);
        if (uid.length() == 0 || "null".equals(uid)) continue;
        String prev = frameByOwner.get(uid);
        if (prev == null || !prev.equals(fr)) {
          frameByOwner.put(uid, fr);
          changed = true;
        }
      }
    }
    // Beyond 3000 entries the whole map is dropped rather than trimmed, including this batch's
    // entries.
    if (changed && frameByOwner.size() > 3000) frameByOwner.clear();
    long now = System.currentTimeMillis();
    // Saves happen at most once every 5 seconds; a change inside that window stays only in memory
    // until a later changing call saves it.
    if (changed && sp != null && now - lastSavedAt > 5000) {
      lastSavedAt = now;
      try { sp.edit().putString("m", new JSONObject(frameByOwner).toString()).apply(); } catch (Exception ignored) {}
    }
  }

  static String abs(String s) {
    if (s == null || s.length() == 0) return "";
    // Absolute, data, file and protocol-relative URLs pass unchanged; "/x.png" becomes the API
    // base plus "/x.png"; anything else is returned as is.
    if (s.matches("(?i)^(https?:|data:|file:|//).*")) return s;
    return s.startsWith("/") ? Api.base() + s : s;
  }

  // Find a frame item for a given id from the store.
  static JSONObject find(String fr) {
    if (fr == null || fr.length() == 0) return null;
    try {
      JSONObject saved = StoreData.saved();
      JSONArray items = saved == null ? null : saved.optJSONArray("items");
      for (int i = 0; items != null && i < items.length(); i++) {
        JSONObject it = items.optJSONObject(i);
        if (it != null && fr.equals(it.optString("id", ""))) return it;
      }
      // Ids missing from saved store data that start with "signin_" all resolve to the same
      // bundled frame.
      if (fr.startsWith("signin_")) {
        JSONObject it = new JSONObject();
        it.put("id", fr); it.put("type", "frame");
        it.put("name", "Royal Frame"); it.put("fsrc", "frames/signin_royal.webp"); it.put("img", "");
        return it;
      }
      // CP frames are served as images by the API
      if (fr.matches("^cp_fr_\\d+$")) {
        JSONObject it = new JSONObject();
        it.put("id", fr); it.put("type", "frame"); it.put("name", "CP Frame");
        // substring(6) drops "cp_fr_", so "cp_fr_42" requests /api/cp/img/42/frame.
        it.put("img", Api.base() + "/api/cp/img/" + fr.substring(6) + "/frame");
        return it;
      }
    } catch (Exception ignored) {}
    return null;
  }

  static String local(JSONObject item) {
    String l = item.optString("fsrc", "");
    if (l.length() > 0) return l;
    // Without fsrc, the name "Gold Star!" becomes "gold_star" and the path becomes
    // "frames/gold_star.webp".
    return "frames/" + item.optString("name", "").toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "") + ".webp";
  }

  static JSONArray urls(JSONObject item) {
    JSONArray out = new JSONArray();
    if (item == null) return out;
    String local = local(item);
    // The local entry is added first, and only if the asset exists or is already an http URL; the
    // remote img follows as the second choice.
    if (localAssets.contains(local) || local.startsWith("http")) out.put(local.startsWith("http") ? local : "file:///android_asset/" + local);
    String img = abs(item.optString("img", ""));
    if (img.matches("(?i)^https?:.*")) out.put(img);
    return out;
  }

  static synchronized JSONArray of(JSONObject payload) {
    if (payload == null) return new JSONArray();
    // Returns the raw profile list, not the store-aware filtered result of mine().
    if (payload.optBoolean("mine", false)) return myFrames;
    String fr = payload.optString("fr", "");
    if (fr.length() > 0) return urls(find(fr));
    // The key order differs from seen(): "by" is checked here and "userid" is not; the first key
    // with a non-empty mapped frame wins.
    String[] keys = {"uid", "by", "id", "did", "pid"};
    for (String k : keys) {
      Object ov = payload.opt(k);
      if (ov == null) continue;
      String f = frameByOwner.get(String.valueOf(ov));
      if (f != null && f.length() > 0) return urls(find(f));
    }
    return new JSONArray();
  }

  /**
   * Resolves the same way as of() but returns the store item, with no "mine" shortcut.
   */
  static synchronized JSONObject itemOf(JSONObject payload) {
    if (payload == null) return null;
    String fr = payload.optString("fr", "");
    if (fr.length() > 0) return find(fr);
    String[] keys = {"uid", "by", "id", "did", "pid"};
    for (String k : keys) {
      Object ov = payload.opt(k);
      if (ov == null) continue;
      String f = frameByOwner.get(String.valueOf(ov));
      if (f != null && f.length() > 0) return find(f);
    }
    return null;
  }
}
