/*
 * Keeps an in-memory map from user id keys to levels, filled by pulling /api/levels and by put(),
 * and read by of() and byId(). pull() throttles requests and keeps only one in flight through
 * busy. got() merges the results under the class lock and afterwards runs the after callback set
 * in init() whenever an entry changed.
 */
package com.lannodor.app;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LvKit {
  /**
   * Keys are the string forms of id values; every stored level is above zero.
   */
  private static final HashMap<String, Integer> LVU = new HashMap<String, Integer>();
  private static long at = 0; private static boolean busy = false;
  private static MainActivity act = null; private static Runnable after = null;
  /** Minimum interval between level pulls once the map holds entries. */
  static final long EVERY_MS = 120000;
  private LvKit() {}
  static void init(MainActivity a, Runnable r) { act = a; after = r; }

  /** Fetch the all-user level map into memory. Debounced by EVERY_MS (20 s while the map
   *  is still empty). force=true bypasses the debounce. Gated on hasSession so a guest never polls. */
  static synchronized void pull(boolean force) {
    // busy is cleared only in got(), so a second pull waits for the first response.
    if (busy || !Api.hasSession()) return; if (Api.base().length() == 0) return;
    long now = System.currentTimeMillis();
    // With an empty map pulled 15 s ago this returns; at 25 s it pulls. Once filled, the gap is
    // 120 s.
    if (!force && now - at < (LVU.isEmpty() ? 20000 : EVERY_MS)) return;
    at = now; busy = true;
    Api.get("/api/levels", 2, new Got());
  }

  static final class Got implements Api.Callback { public void done(Api.Result r) { got(r); } }
  static void got(Api.Result r) {
    boolean changed = false;
    synchronized (LvKit.class) {
      JSONArray a = null;
      // Cleared before any early return, so a failed response still allows the next pull.
      busy = false;
      if (r != null && r.ok && r.json != null) { a = r.json.optJSONArray("levels"); } else { return; }
      if (a == null) return;
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.optJSONObject(i); if (o == null) continue;
        // Entries without a positive level are skipped, so the map never stores zero.
        int lv = o.optInt("lv", 0); if (lv <= 0) continue;
        // Index the level under each of the entry's id keys.
        for (String k : new String[]{"id", "sh", "uid"}) {
          Object v = o.opt(k); if (v == null) continue;
          String key = String.valueOf(v); if (key.length() == 0) continue;
          Integer cur = LVU.get(key);
          // changed becomes true only for a new key or a different level.
          if (cur == null || cur.intValue() != lv) { LVU.put(key, lv); changed = true; }
        }
      }
    }
    // The callback runs outside the lock.
    if (changed) {
      // Reads the callback field once and runs it outside the lock.
      Runnable r2 = after;
      if (r2 != null) r2.run();
    }
  }

  /** Stores one user's level. */
  static synchronized void put(String k, int lv) { if (k != null && lv > 0) LVU.put(k, lv); }

  /** Resolve a level from a joined-user object: its own lv/level field first, else look it
   *  up by any of its id keys in the last full map. Returns 0 when nothing is known. */
  static synchronized int of(JSONObject p) {
    if (p == null) return 0;
    // "lv" wins, then "level"; e.g. {"lv":0,"level":7} returns 7 without a lookup.
    int lv = p.optInt("lv", 0); if (lv == 0) lv = p.optInt("level", 0); if (lv > 0) return lv;
    // Key order sets precedence: the first key whose value is in the map decides.
    for (String k : new String[]{"userid", "uid", "by", "pub", "did", "id"}) {
      Object v = p.opt(k); if (v == null) continue;
      Integer h = LVU.get(String.valueOf(v)); if (h != null) return h;
    }
    return 0;
  }

  /** Resolve a level by id key only. 0 if unknown. */
  static synchronized int byId(JSONObject p) {
    // Unlike of(), ignores any level stored in the object itself.
    for (String k : new String[]{"userid", "uid", "by", "pub", "did", "id"}) {
      Object v = p.opt(k); if (v == null) continue;
      Integer h = LVU.get(String.valueOf(v)); if (h != null) return h;
    }
    return 0;
  }
}
