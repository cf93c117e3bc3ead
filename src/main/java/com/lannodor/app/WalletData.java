/*
 * Caches the signed-in user's coin, gem and xp figures in memory and in SharedPreferences, tied to
 * the session id they were read under. Three sources feed it: polled /api/wallet replies through
 * refresh and accept, pushed live frames through live, and local bookings through addLocal and
 * applyExchange. Every read first calls same(), which wipes the record when Api.sid() changes.
 * While a recent live frame is in charge, accept ignores polled replies. init must run first for
 * anything to persist, and each change is written back through keep.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Cached read against /api/wallet, persisted across restarts.
 *
 * "Not loaded yet" is kept apart from a real 0: the cache tracks whether
 * a balance has ever been seen for the current session, and consumers
 * ask before treating a number as true.
 */
final class WalletData {
  /**
   * Minimum gap between /api/wallet requests, measured from tried; setting tried to 0 lifts it at
   * once.
   */
  static final long EVERY_MS = 5000;
  /** Shown in place of a figure that has not been loaded yet. */
  static final String DOTS = "\u2026";

  interface Done {
    void done(boolean changed);
  }

  private static SharedPreferences sp;
  /**
   * Session id the cached figures belong to; same() compares it with Api.sid() on every read.
   */
  private static volatile String forSid = "";
  /** True once a wallet record has been seen for the current session. */
  private static volatile boolean has = false;
  private static volatile long coins = 0;
  private static volatile long xp = 0;
  // -1 = not loaded yet, distinct from a real 0
  private static volatile double gems = -1;
  private static volatile long tried = 0;
  /**
   * Set by refresh while a request is outstanding; stale() stays false meanwhile, so only one
   * fetch runs at a time.
   */
  private static volatile boolean busy = false;
  // Newest live frame version applied; older or equal versions are ignored.
  private static volatile long liveV = 0;
  // When a live frame last updated this wallet.
  private static volatile long liveAt = 0;

  private WalletData() {}

  /** Idempotent. Call once before reading anything. */
  static void init(Context ctx) {
    // Returning when sp is already set makes repeat calls harmless. A null context leaves sp null,
    // and keep then writes nothing.
    if (sp != null || ctx == null) return;
    sp = ctx.getApplicationContext().getSharedPreferences("lannodor_wallet", Context.MODE_PRIVATE);
    forSid = sp.getString("sid", "");
    try {
      // An empty stored coins value means "never seen"; a stored 0 is a real 0.
      String c = sp.getString("coins", "");
      has = c.length() > 0;
      coins = has ? Long.parseLong(c) : 0;
      // A parse failure here or just above drops into the catch, which clears every figure
      // together instead of keeping a partial record.
      xp = Long.parseLong(sp.getString("xp", "0"));
      gems = Double.parseDouble(sp.getString("gems", "-1"));
    } catch (Exception ignored) {
      has = false;
      coins = 0;
      xp = 0;
      gems = -1;
    }
  }

  // Drop the cached record when the session id no longer matches the one
  // it was saved under.
  private static synchronized void same() {
    String s = Api.sid();
    if (s.equals(forSid)) return;
    forSid = s;
    has = false;
    coins = 0;
    xp = 0;
    gems = -1;
    tried = 0;
    liveV = 0;
    liveAt = 0;
    // The wiped record is saved under the new sid, so a restart does not bring back the previous
    // session's figures.
    keep();
  }

  /** True once a wallet record has been seen for the current session. */
  static synchronized boolean hasBalance() {
    same();
    return has;
  }

  static synchronized long coins() {
    same();
    return coins;
  }

  static synchronized double gems() {
    same();
    return gems;
  }

  static synchronized long xp() {
    same();
    return xp;
  }

  /** True when no fetch is in flight and the last attempt is older than EVERY_MS. */
  static boolean stale() {
    // Example: with tried stamped 4000 ms ago this is false, and after 5001 ms it is true; tried =
    // 0 makes it true at once unless a fetch is running.
    return !busy && System.currentTimeMillis() - tried > EVERY_MS;
  }

  // Fetches /api/wallet when stale and signed in; `cb` (nullable) gets
  // whether the figures changed.
  static void refresh(String myId, String myName, final Done cb) {
    same();
    if (!stale()) return;
    if (!Api.hasSession()) return;
    // busy and tried are set only after the session check, so a signed-out call leaves both
    // untouched and the next call can try again.
    busy = true;
    tried = System.currentTimeMillis();
    Api.get(
      "/api/wallet?id=" +
        Api.enc(Api.sid()) +
        "&sh=" +
        Api.enc(myId == null ? "" : myId) +
        "&nm=" +
        Api.enc(myName == null ? "" : myName),
      2,
      new Api.Callback() {
        @Override
        public void done(Api.Result r) {
          busy = false;
          boolean ch = false;
          // A reply counts only with a numeric diamonds field. Otherwise tried is stamped again,
          // so the next attempt waits a full EVERY_MS from this failure.
          if (r.ok && r.json != null && r.json.opt("diamonds") instanceof Number) {
            ch = WalletData.accept(r.json);
          } else {
            tried = System.currentTimeMillis();
          }
          if (cb != null) cb.done(ch);
        }
      }
    );
  }

  /** How long a live frame keeps polled replies from overriding it. */
  private static final long LIVE_GRACE_MS = 180000;

  /** True while the live feed is up and has updated the wallet recently. */
  static boolean liveMaster() {
    // Example: a frame applied 100 s ago keeps control; after 180 s, or once LiveDm.up goes false,
    // polled replies apply again. liveAt 0 means no frame yet.
    return (
      LiveDm.up && System.currentTimeMillis() - liveAt < LIVE_GRACE_MS && liveAt > 0
    );
  }

  /**
   * A wallet frame pushed on the live feed. Frames for another user are
   * ignored; a versioned frame applies only if its `v` is newer than the
   * last one applied, an unversioned one always applies.
   */
  static void live(org.json.JSONObject w) {
    // The coin total arrives in wal; a frame without a numeric wal is dropped before any state is
    // touched.
    if (w == null || !(w.opt("wal") instanceof Number)) return;
    long c;
    long x;
    synchronized (WalletData.class) {
      same();
      String uid = w.optString("uid", "");
      if (uid.length() > 0 && !uid.equals(Api.sid())) return;
      long rv = w.optLong("v", 0);
      // Example: after v=7 has been applied, frames with v 5 or 7 return here and v 8 applies; a
      // frame with no v, or v 0, applies without moving liveV.
      if (rv > 0 && rv <= liveV) return;
      if (rv > 0) liveV = rv;
      liveAt = System.currentTimeMillis();
      c = Math.round(w.optDouble("wal", 0));
      // Missing gems or xp keep the cached values, so a coins-only frame does not reset them.
      double g = (w.opt("gems") instanceof Number) ? w.optDouble("gems", 0) : gems;
      x = (w.opt("xp") instanceof Number) ? Math.round(w.optDouble("xp", 0)) : xp;
      boolean ch = !has || c != coins || g != gems || x != xp;
      has = true;
      coins = c;
      gems = g;
      xp = x;
      // An unchanged frame skips the disk write and the GiftCtl sync, but liveAt was still
      // refreshed above, which extends live control.
      if (!ch) return;
      keep();
    }
    // GiftCtl is told outside the lock, using the copies c and x taken inside it.
    GiftCtl.syncBal(c, x);
  }

  /**
   * Fold one wallet record into the cache. Returns true only when a
   * figure actually changed. Ignored while the live feed is in charge.
   */
  static synchronized boolean accept(org.json.JSONObject j) {
    if (j == null || !(j.opt("diamonds") instanceof Number)) return false;
    same();
    // While the live feed is up, a polled reply must not knock it back.
    if (liveMaster()) {
      // Stamping tried makes refresh back off for EVERY_MS as well while the live feed owns the
      // wallet.
      tried = System.currentTimeMillis();
      return false;
    }
    // In wallet replies diamonds holds the coin balance; a fractional value is rounded.
    long c = Math.round(j.optDouble("diamonds", 0));
    double g = (j.opt("gems") instanceof Number) ? j.optDouble("gems", 0) : gems;
    long x = (j.opt("xp") instanceof Number) ? Math.round(j.optDouble("xp", 0)) : xp;
    tried = System.currentTimeMillis();
    boolean ch = !has || c != coins || g != gems || x != xp;
    has = true;
    coins = c;
    gems = g;
    xp = x;
    if (ch) keep();
    // Unlike live, GiftCtl is synced even when nothing changed.
    GiftCtl.syncBal(c, x);
    return ch;
  }

  /** Add coins to the cached balance; only when a balance is known and the amount is positive. */
  static synchronized void addLocal(long coins) {
    same();
    if (!has || coins <= 0) return;
    // coins here is the parameter; the cached field is reached as WalletData.coins.
    long c = Math.max(0, WalletData.coins + coins);
    WalletData.coins = c;
    keep();
  }

  /**
   * Apply an exchange result locally. A reported `diamonds` (or else
   * `coins`) figure is taken as the new balance; otherwise the granted
   * coins are added to a known balance. Gems come from the reply or are reduced by the cost.
   * The cache is then marked stale.
   */
  static synchronized void applyExchange(org.json.JSONObject j, long gemCost, long coinGain) {
    same();
    long c = coins;
    double g = gems;
    boolean known = true;
    if (j != null && j.opt("diamonds") instanceof Number) {
      // Example: a reply {diamonds: 5000} sets coins to 5000 outright, while a reply with neither
      // field turns 1000 coins plus a 3300 gain into 4300.
      c = Math.round(j.optDouble("diamonds", c));
    } else if (j != null && j.opt("coins") instanceof Number) {
      c = Math.round(j.optDouble("coins", c));
    } else if (has) {
      c = Math.max(0, coins + coinGain);
    } else {
      known = false;
    }
    if (j != null && j.opt("gems") instanceof Number) {
      g = j.optDouble("gems", g);
    } else if (gems >= 0) {
      // An unknown gem count (-1) stays unknown. Otherwise, e.g., 12000 gems less a 10000 cost
      // leave 2000, never going below 0.
      g = Math.max(0, gems - gemCost);
    }
    has = known;
    coins = c;
    gems = g;
    tried = 0; // re-verify against /api/wallet shortly
    keep();
  }

  /** Let the very next refresh re-read even inside the EVERY_MS window. */
  static synchronized void forceStale() {
    tried = 0;
  }

  // Persist the cached record.
  private static void keep() {
    try {
      SharedPreferences s = sp;
      if (s != null) {
        s.edit()
          .putString("sid", forSid)
          .putString("coins", has ? String.valueOf(coins) : "")
          .putString("xp", String.valueOf(xp))
          .putString("gems", String.valueOf(gems))
          .apply();
      }
    } catch (Exception ignored) {}
  }

  /** Fill the report's wal coins (and gems) when the field is empty or the
   *  loading glyph and a balance is known. */
  static void fill(org.json.JSONObject rep) {
    if (rep == null) return;
    try {
      org.json.JSONObject wal = rep.optJSONObject("wal");
      // Only placeholders are replaced; a figure already in the report, e.g. one written by
      // WalletCtl.fill, is kept.
      if (wal == null || !hasBalance()) return;
      String c = wal.optString("coins", "");
      if (c.length() <= 0 || DOTS.equals(c)) {
        // The fields are read directly, after hasBalance() has run same(), so they belong to the
        // current session.
        wal.put("coins", String.valueOf(coins));
        if (gems >= 0) wal.put("gems", gems);
      }
    } catch (Exception ignored) {}
  }

  /** Same as fill() for the "bal" field. */
  static void fillBal(org.json.JSONObject bag) {
    if (bag == null) return;
    try {
      String b = bag.optString("bal", "");
      if (b.length() <= 0 || DOTS.equals(b)) {
        if (hasBalance()) bag.put("bal", String.valueOf(coins));
      }
    } catch (Exception ignored) {}
  }

  /** Forget all state, including the preferences handle. For tests. */
  static void unloadForTest() {
    sp = null;
    forSid = "";
    has = false;
    coins = 0;
    xp = 0;
    gems = -1;
    tried = 0;
    busy = false;
  }

  /** Forget everything and drop the disk record. */
  static void reset() {
    // Unlike unloadForTest, sp is kept so the record can be written again. liveV and liveAt are
    // left unchanged, so a later live frame must still carry a newer version.
    has = false;
    coins = 0;
    xp = 0;
    gems = -1;
    tried = 0;
    busy = false;
    forSid = "";
    try {
      SharedPreferences s = sp;
      if (s != null) s.edit().remove("sid").remove("coins").remove("xp").remove("gems").apply();
    } catch (Exception ignored) {}
  }
}
