/*
 * Shows the wallet as a full-screen shell overlay: a white header with Back, a balance card with
 * the coin and diamond figures, the coin recharge packs and the diamond-to-coin exchange. The
 * balance comes from the snapshot's "wal" part (WalletCtl.fill / WalletData.fill), with "me" as a
 * fallback, and shows WalletData.DOTS until a figure is known; bind only rewrites those texts and
 * the tier shading, so it is cheap to call on every refill. The pack grid is built by RcPacks.view
 * into rcBox and rebuilt whenever RcPacks calls rcRefresh. Exchanges go through WalletCtl: a tier
 * tile asks for confirmation and calls exchange(tier); the custom row converts a typed diamond
 * amount at the tier rate and calls exchangeCustom. Both report back with toasts and refill the
 * shell themselves.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Wallet page: balance, recharge packs and diamond exchange. */
public class NWallet extends FrameLayout {
    private final NativeShell sh;
    private final ScrollView scroll;
    /** Holder for the RcPacks grid; emptied and refilled by rcRefresh. */
    private final LinearLayout rcBox;
    /** Balance figures, rewritten by bind. */
    private final TextView coinsTv, gemsTv;
    /** One tile per WalletCtl.TIERS entry, shaded by bind when the balance cannot cover it. */
    private final View[] tierTiles = new View[WalletCtl.TIERS.length];
    /** Custom exchange: typed diamonds and the coins they convert to. */
    private final EditText diaEt;
    private final TextView coinOut;
    /** Last known diamond balance; -1 while unknown. */
    private long gemsNow = -1;

    public NWallet(Context c, NativeShell shell) {
        super(c);
        NUi.shrink(this, 0.88f);
        sh = shell;
        setBackgroundColor(0xFFF4F6FA);
        // A clickable root keeps taps from reaching the pages underneath.
        setClickable(true);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(-1, -1));

        // Header: back + title
        FrameLayout head = new FrameLayout(c);
        head.setBackgroundColor(0xFFFFFFFF);
        FrameLayout back = new FrameLayout(c);
        back.addView(new NIcon(c, "back", 0xFF16233B, 26), new FrameLayout.LayoutParams(NUi.dp(26), NUi.dp(26), Gravity.CENTER));
        back.setOnClickListener(new Tap(this, BACK, 0));
        head.addView(back, new FrameLayout.LayoutParams(NUi.dp(52), NUi.dp(56), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        head.addView(NUi.tv(c, NMe.tr("Wallet"), 21, 0xFF16233B, true), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        col.addView(head, new LinearLayout.LayoutParams(-1, NUi.dp(56)));

        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, NUi.dp(12), 0, NUi.dp(30));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Balance card: coins on the left, diamonds on the right.
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF3B76E1, 0xFF2357BC});
        cg.setCornerRadius(NUi.dp(18));
        card.setBackground(cg);
        card.setPadding(NUi.dp(8), NUi.dp(18), NUi.dp(8), NUi.dp(18));
        coinsTv = NUi.tv(c, WalletData.DOTS, 24, 0xFFFFFFFF, true);
        gemsTv = NUi.tv(c, WalletData.DOTS, 24, 0xFFFFFFFF, true);
        card.addView(balance(c, NUi.coinBg(c, NUi.oval(0xFFFFB22C)), "Coins", coinsTv), new LinearLayout.LayoutParams(0, -2, 1));
        View div = new View(c);
        div.setBackgroundColor(0x40FFFFFF);
        card.addView(div, new LinearLayout.LayoutParams(NUi.dp(1), -1));
        card.addView(balance(c, NUi.gemBg(c, NUi.oval(0xFF8AD8FF)), "Diamonds", gemsTv), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(NUi.dp(12), 0, NUi.dp(12), NUi.dp(4));
        body.addView(card, clp);

        // Recharge packs
        body.addView(section(c, NMe.tr("Recharge"), null));
        LinearLayout rc = whiteCard(c);
        rcBox = new LinearLayout(c);
        rcBox.setOrientation(LinearLayout.VERTICAL);
        rc.addView(rcBox, new LinearLayout.LayoutParams(-1, -2));
        body.addView(rc);

        // Exchange: fixed tiers, two per row
        body.addView(section(c, "Exchange", "Turn your diamonds 💎 into coins 🪙"));
        LinearLayout ex = whiteCard(c);
        ex.setPadding(NUi.dp(10), NUi.dp(6), NUi.dp(10), NUi.dp(12));
        LinearLayout row = null;
        for (int i = 0; i < WalletCtl.TIERS.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(c);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = NUi.dp(8);
                ex.addView(row, rp);
            }
            View t = tier(c, i);
            tierTiles[i] = t;
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, NUi.dp(74), 1);
            if (i % 2 == 1) tp.leftMargin = NUi.dp(9);
            row.addView(t, tp);
        }
        // An odd tier count leaves a blank cell so tile widths stay equal.
        if (WalletCtl.TIERS.length % 2 == 1 && row != null) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, NUi.dp(74), 1);
            sp.leftMargin = NUi.dp(9);
            row.addView(new View(c), sp);
        }

        // Custom amount: diamonds field, live coin preview, exchange button.
        TextView ct = NUi.tv(c, "Custom amount (min 100 💎)", 14, 0xFF6B7890, true);
        ct.setPadding(NUi.dp(2), NUi.dp(16), 0, NUi.dp(6));
        ex.addView(ct);
        LinearLayout cr = new LinearLayout(c);
        cr.setOrientation(LinearLayout.HORIZONTAL);
        cr.setGravity(Gravity.CENTER_VERTICAL);
        diaEt = new EditText(c);
        diaEt.setHint("Diamonds");
        diaEt.setTextSize(16);
        diaEt.setTextColor(0xFF16233B);
        diaEt.setHintTextColor(0xFFB5ACA0);
        diaEt.setSingleLine(true);
        diaEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Ten digits cover the largest tier; more would overflow the coin maths.
        diaEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        diaEt.setBackground(NUi.rect(0xFFF1EEE8, 20));
        diaEt.setPadding(NUi.dp(15), NUi.dp(9), NUi.dp(15), NUi.dp(9));
        diaEt.addTextChangedListener(new DiaWatch(this));
        cr.addView(diaEt, new LinearLayout.LayoutParams(0, NUi.dp(42), 1));
        coinOut = NUi.tv(c, "= 0 🪙", 15, 0xFF16233B, true);
        coinOut.setPadding(NUi.dp(10), 0, NUi.dp(10), 0);
        cr.addView(coinOut);
        TextView go = NUi.tv(c, "Exchange", 15, 0xFFFFFFFF, true);
        go.setGravity(Gravity.CENTER);
        go.setBackground(NUi.rect(0xFF2357BC, 20));
        go.setPadding(NUi.dp(16), 0, NUi.dp(16), 0);
        go.setOnClickListener(new Tap(this, CUSTOM, 0));
        cr.addView(go, new LinearLayout.LayoutParams(-2, NUi.dp(42)));
        ex.addView(cr, new LinearLayout.LayoutParams(-1, -2));
        TextView rate = NUi.tv(c, "Rate: " + RcPacks.n(WalletCtl.TIERS[0][0]) + " 💎 = " + RcPacks.n(WalletCtl.TIERS[0][1]) + " 🪙", 12, 0xFF999999, false);
        rate.setPadding(NUi.dp(2), NUi.dp(8), 0, 0);
        ex.addView(rate);
        body.addView(ex);
    }

    /** One half of the balance card: icon, figure, label. */
    private View balance(Context c, android.graphics.drawable.Drawable icon, String label, TextView fig) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        View ic = new View(c);
        ic.setBackground(icon);
        b.addView(ic, new LinearLayout.LayoutParams(NUi.dp(30), NUi.dp(30)));
        fig.setSingleLine(true);
        fig.setPadding(0, NUi.dp(6), 0, 0);
        b.addView(fig);
        TextView l = NUi.tv(c, label, 14, 0xD9FFFFFF, false);
        l.setPadding(0, NUi.dp(2), 0, 0);
        b.addView(l);
        return b;
    }

    /** Section title with an optional grey subtitle. */
    private View section(Context c, String title, String sub) {
        LinearLayout s = new LinearLayout(c);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setPadding(NUi.dp(16), NUi.dp(18), NUi.dp(16), NUi.dp(8));
        s.addView(NUi.tv(c, title, 18, 0xFF16233B, true));
        if (sub != null) {
            TextView st = NUi.tv(c, sub, 13, 0xFF6B7890, false);
            st.setPadding(0, NUi.dp(2), 0, 0);
            s.addView(st);
        }
        return s;
    }

    private LinearLayout whiteCard(Context c) {
        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setBackground(NUi.rect(0xFFFFFFFF, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(NUi.dp(12), 0, NUi.dp(12), 0);
        w.setLayoutParams(lp);
        return w;
    }

    /** Tier tile: "💎 10,000" over "→ 🪙 3,300". */
    private View tier(Context c, int i) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF0F7FF, 0xFFDDEBFF});
        g.setCornerRadius(NUi.dp(12));
        g.setStroke(NUi.dp(1), 0xFFB9D3FA);
        t.setBackground(g);
        t.addView(NUi.tv(c, "💎 " + RcPacks.n(WalletCtl.TIERS[i][0]), 15, 0xFF16233B, true));
        TextView to = NUi.tv(c, "→ 🪙 " + RcPacks.n(WalletCtl.TIERS[i][1]), 14, 0xFFB35A00, true);
        to.setPadding(0, NUi.dp(4), 0, 0);
        t.addView(to);
        t.setOnClickListener(new Tap(this, TIER, i));
        return t;
    }

    /** Show the page (slides in when it was hidden) and build the recharge grid. */
    void open() {
        boolean anim = getVisibility() != VISIBLE;
        NUi.cancelAnim(this);
        diaEt.setText("");
        scroll.scrollTo(0, 0);
        rcRefresh();
        setVisibility(VISIBLE);
        if (anim) NUi.slideIn(this);
        bind(sh.snap);
    }

    /** Rewrites the balance figures from the snapshot; the layout stays. */
    void bind(JSONObject snap) {
        if (snap == null) return;
        JSONObject wal = snap.optJSONObject("wal");
        JSONObject me = snap.optJSONObject("me");
        String coins = wal != null ? wal.optString("coins", "") : "";
        if (coins.length() == 0 && me != null) coins = me.optString("coins", "");
        coinsTv.setText(fig(coins));
        long gems = -1;
        if (wal != null && wal.has("gems")) gems = wal.optLong("gems", -1);
        else if (WalletData.gems() >= 0) gems = (long) WalletData.gems();
        gemsNow = gems;
        gemsTv.setText(gems >= 0 ? RcPacks.n(gems) : WalletData.DOTS);
        // Tiers the known balance cannot cover are dimmed; they stay tappable, and WalletCtl
        // explains the shortfall.
        for (int i = 0; i < tierTiles.length; i++)
            if (tierTiles[i] != null) tierTiles[i].setAlpha(gems >= 0 && gems < WalletCtl.TIERS[i][0] ? 0.5f : 1f);
    }

    /** A numeric balance gets digit grouping; anything else (DOTS, "") shows as loading. */
    private static String fig(String s) {
        if (s == null || s.length() == 0) return WalletData.DOTS;
        try { return RcPacks.n(Long.parseLong(s.trim())); } catch (Exception e) { return s; }
    }

    /** Coins a custom diamond amount converts to, at the first tier's rate. */
    static long coinsFor(long dia) {
        if (dia <= 0) return 0;
        return dia * WalletCtl.TIERS[0][1] / WalletCtl.TIERS[0][0];
    }

    private long typed() {
        try { return Long.parseLong(diaEt.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    void typedChanged() { coinOut.setText("= " + RcPacks.n(coinsFor(typed())) + " 🪙"); }

    /** RcPacks: the pack list changed, rebuild the grid. */
    void rcRefresh() {
        rcBox.removeAllViews();
        rcBox.addView(RcPacks.view(getContext(), this), new LinearLayout.LayoutParams(-1, -2));
    }

    void rcToast(String s) { sh.toast(s); }

    /** RcPacks: a payment went through, pull the new balance now. */
    void rcPaid() { sh.syncWalletNow(); sh.refill(); }

    static final int BACK = 0, TIER = 1, CUSTOM = 2;

    void click(int op, int arg) {
        if (op == BACK) { close(); return; }
        if (op == TIER) {
            if (arg < 0 || arg >= WalletCtl.TIERS.length) return;
            if (gemsNow >= 0 && gemsNow < WalletCtl.TIERS[arg][0]) { sh.toast("Not enough diamonds"); return; }
            try {
                ConfirmTier ok = new ConfirmTier(arg);
                new android.app.AlertDialog.Builder(getContext())
                        .setMessage("Exchange " + RcPacks.n(WalletCtl.TIERS[arg][0]) + " diamonds for "
                                + RcPacks.n(WalletCtl.TIERS[arg][1]) + " coins?")
                        .setPositiveButton("Exchange", ok)
                        .setNegativeButton(NMe.tr("Cancel"), null).show();
            } catch (Throwable t) { WalletCtl.exchange(arg); }
            return;
        }
        if (op == CUSTOM) {
            long dia = typed();
            hideKb();
            WalletCtl.exchangeCustom(dia, coinsFor(dia));
            if (dia >= 100) diaEt.setText("");
        }
    }

    private void hideKb() {
        try {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(diaEt.getWindowToken(), 0);
            diaEt.clearFocus();
        } catch (Throwable ignored) {}
    }

    /** Hide at once (navigating away). Idempotent. */
    void hideNow() {
        if (getVisibility() != VISIBLE) return;
        hideKb();
        NUi.ghostOut(this);
        setVisibility(GONE);
    }

    void close() { hideNow(); sh.pageClosed("wallet"); }

    boolean onBack() { close(); return true; }

    static final class Tap implements View.OnClickListener {
        final NWallet w; final int op, arg;
        Tap(NWallet w, int op, int arg) { this.w = w; this.op = op; this.arg = arg; }
        @Override public void onClick(View v) { w.click(op, arg); }
    }

    /** Dialog "Exchange" button for one tier. */
    static final class ConfirmTier implements DialogInterface.OnClickListener {
        final int tier;
        ConfirmTier(int t) { tier = t; }
        @Override public void onClick(DialogInterface d, int which) { WalletCtl.exchange(tier); }
    }

    /** Keeps the coin preview in step with the typed diamonds. */
    static final class DiaWatch implements TextWatcher {
        final NWallet w;
        DiaWatch(NWallet w) { this.w = w; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable e) { w.typedChanged(); }
    }
}
