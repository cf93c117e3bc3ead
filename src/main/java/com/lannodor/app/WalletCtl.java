/*
 * Converts diamonds into coins through the server and keeps the shown coin balance in step.
 * exchange and exchangeCustom post the request through Api.post. The Done or DoneCustom callback
 * then clears the shared busy flag and either toasts the failure or folds the reply into
 * WalletData. On success it pushes the new coin total to GiftCtl and GameWeb and starts a wallet
 * refresh through the activity's shell. busy allows one exchange in flight at a time, and init
 * must supply the activity before toasts or the refresh can happen.
 */
package com.lannodor.app;

final class WalletCtl {

  // diamonds -> coins
  static final long[][] TIERS = {
    { 10000, 3300 },
    { 100000, 33000 },
    { 1000000, 330000 },
    { 10000000, 3300000 },
    { 100000000, 33000000 },
    { 1000000000, 330000000 }
  };

  /**
   * Used for toasts and the post-exchange refresh; while it is null both are skipped.
   */
  private static MainActivity act;
  /**
   * Set before a request is posted and cleared first in each callback, or when building the
   * request throws; exchange calls made in between are dropped without a toast.
   */
  private static boolean busy = false;

  private WalletCtl() {}

  static void init(MainActivity a) {
    act = a;
  }

  private static void toast(String s) {
    MainActivity a = act;
    if (a != null) a.natToast(s);
  }

  /**
   * Writes the known coin and gem balance into the report's "wal" object
   * (created if missing) and, when present, its "me" object. Figures that
   * are not known yet are left untouched.
   */
  static void fill(org.json.JSONObject rep) {
    if (rep == null) return;
    try {
      org.json.JSONObject wal = rep.optJSONObject("wal");
      if (wal == null) {
        wal = new org.json.JSONObject();
        rep.put("wal", wal);
      }
      // GiftCtl's balance wins. A negative value there means unknown, and the WalletData cache is
      // used only once it has seen a record, so an unknown balance leaves coins out instead of
      // writing 0.
      long coins = GiftCtl.balNow();
      if (coins < 0L && WalletData.hasBalance()) coins = WalletData.coins();
      if (coins >= 0L) wal.put("coins", String.valueOf(coins));
      double gems = WalletData.gems();
      // Gems are -1 until loaded, so this check keeps the placeholder out of the report; the cast
      // drops any fraction.
      if (gems >= 0.0) wal.put("gems", (long) gems);
      org.json.JSONObject me = rep.optJSONObject("me");
      if (me != null) {
        if (coins >= 0L) me.put("coins", String.valueOf(coins));
        if (gems >= 0.0) me.put("gems", (long) gems);
      }
    } catch (Exception ignored) {}
  }

  /** tier = index into TIERS. */
  static void exchange(int tier) {
    if (tier < 0 || tier >= TIERS.length || busy) return;
    double gems = WalletData.gems();
    // An unknown gem count (-1) skips this local check and leaves the decision to the server.
    if (gems >= 0 && gems < TIERS[tier][0]) {
      toast("Not enough diamonds");
      return;
    }
    busy = true;
    try {
      org.json.JSONObject body = new org.json.JSONObject();
      body.put("diamonds", TIERS[tier][0]);
      Api.post("/api/wallet/exchange", body, 0, new Done(tier));
    } catch (Exception e) {
      busy = false;
    }
  }

  /** Exchange a custom diamond amount for the given coins; minimum 100 diamonds. */
  static void exchangeCustom(long dia, long coins) {
    // A non-positive coin amount or a pending exchange returns without a toast; only the
    // 100-diamond minimum is explained to the user.
    if (dia < 100 || coins <= 0 || busy) {
      if (dia < 100) toast("Minimum 100 diamonds");
      return;
    }
    double gems = WalletData.gems();
    if (gems >= 0 && gems < dia) {
      toast("Not enough diamonds");
      return;
    }
    busy = true;
    try {
      org.json.JSONObject body = new org.json.JSONObject();
      body.put("diamonds", dia);
      Api.post("/api/wallet/exchange", body, 0, new DoneCustom(dia, coins));
    } catch (Exception e) {
      busy = false;
    }
  }

  /** Result of a custom exchange. */
  static final class DoneCustom implements Api.Callback {
    final long dia;
    final long coins;

    DoneCustom(long d, long c) {
      dia = d;
      coins = c;
    }

    @Override
    public void done(Api.Result r) {
      busy = false;
      if (r == null || !r.ok) {
        // A missing result or a transport failure gets a fixed message; otherwise the result's own
        // error text is shown, falling back to a generic one.
        String m = (r != null) ? r.error() : "";
        if (r != null && r.noNet) m = "No internet - exchange failed";
        else if (m.length() <= 0) m = "Exchange failed";
        toast(m);
        return;
      }
      org.json.JSONObject j = (r.json != null) ? r.json : new org.json.JSONObject();
      // A successful reply can still refuse the trade with ok:false; a reply without an ok key
      // counts as success.
      if (j.has("ok") && !j.optBoolean("ok", true)) {
        String m = j.optString("error", "");
        toast(m.length() > 0 ? m : "Exchange failed");
        return;
      }
      try {
        // accept returns false when the live feed owns the wallet, when the reply has no numeric
        // diamonds, or when nothing changed. In those cases the trade is booked locally from the
        // known amounts.
        if (!WalletData.accept(j)) WalletData.applyExchange(j, dia, coins);
        else WalletData.forceStale(); // let the next refresh re-read
      } catch (Exception ignored) {}
      // The reply's diamonds field is read as the coin balance, the same field accept stores as
      // coins. -1 means no figure, and then GiftCtl and GameWeb keep their values.
      long t =
        WalletData.hasBalance()
          ? WalletData.coins()
          : (j.opt("diamonds") instanceof Number
              ? j.optLong("diamonds")
              : -1);
      if (t >= 0) {
        GiftCtl.setBal(t);
        GameWeb.bal(t);
      }
      // Coins are grouped in US style, e.g. 33000 shows as +33,000 coins added.
      String msg = "+" + java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format(coins) + " coins added";
      toast(msg);
      MainActivity a = act;
      if (a != null && a.shell != null) {
        // refill first redraws from cached figures. Both booking paths above reset tried, so this
        // refresh is not held back by the EVERY_MS window, and its result goes to
        // NativeShell.Refill.
        a.shell.refill();
        WalletData.refresh(
          HomeData.myId(),
          RoomMeta.myName(),
          new NativeShell.Refill(a.shell)
        );
      }
    }
  }

  /**
   * Result of a fixed-tier exchange; t is the TIERS index that exchange checked before creating
   * this callback.
   */
  static final class Done implements Api.Callback {
    final int t;

    Done(int tr) {
      t = tr;
    }

    @Override
    public void done(Api.Result r) {
      busy = false;
      if (r == null || !r.ok) {
        String m = (r != null) ? r.error() : "";
        if (r != null && r.noNet) m = "No internet - exchange failed";
        else if (m.length() <= 0) m = "Exchange failed";
        toast(m);
        return;
      }
      org.json.JSONObject j = (r.json != null) ? r.json : new org.json.JSONObject();
      if (j.has("ok") && !j.optBoolean("ok", true)) {
        String m = j.optString("error", "");
        toast(m.length() > 0 ? m : "Exchange failed");
        return;
      }
      // Accepted replies mark the cache stale; otherwise book the trade locally.
      try {
        if (!WalletData.accept(j)) WalletData.applyExchange(j, TIERS[t][0], TIERS[t][1]);
        else WalletData.forceStale(); // let the next refresh re-read
      } catch (Exception ignored) {}
      long t2 =
        WalletData.hasBalance()
          ? WalletData.coins()
          : (j.opt("diamonds") instanceof Number
              ? j.optLong("diamonds")
              : -1);
      if (t2 >= 0) {
        // Move the page's own balance to the new total.
        GiftCtl.setBal(t2);
        GameWeb.bal(t2);
      }
      // Unlike the custom path, the tier's coin figure is printed without grouping, e.g. +3300
      // coins added.
      toast("+" + TIERS[t][1] + " coins added");
      MainActivity a = act;
      if (a != null && a.shell != null) {
        a.shell.refill();
        WalletData.refresh(
          HomeData.myId(),
          RoomMeta.myName(),
          new NativeShell.Refill(a.shell)
        );
      }
    }
  }
}
