/*
 * Builds and refreshes a FrameLayout panel for a slot screen that shows balance, bet and win
 * counters, a winners ranking and a chest reward track. Callers write the plain fields (bal,
 * todayBet, topWins, chests and so on) and then call syncUi, updateCluster or renderChests, which
 * copy that state into the view fields. Chest chips send taps to claimChest or to a toast on act
 * through two small listener classes. The remaining helpers format numbers and build styled views,
 * and sounds are skipped while muted is true.
 */
package com.lannodor.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ToneGenerator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The final view fields must be assigned before any render method runs, because only chestTrack is
 * null-checked before use.
 */
public class L7NatSheet extends FrameLayout {

    boolean muted = false;
    boolean spinning = false, autoSpin = false;
    /**
     * todayBet drives the chest progress bar, and lastWin is shown only while it is above zero.
     */
    long bal = 0, todayWin = 0, todayBet = 0, lastWin = 0;
    /** 本日ウィナーランキング（lobby の id/sid/photo 等）。 */
    JSONArray topWins = new JSONArray();
    /** 宝箱トラック: [{tier,label,reward,unlocked,claimed}]。空なら既定の5段を出す。 */
    JSONArray chests = new JSONArray();
    /** 宝箱行のシグネチャ（変化が無ければ再構築しない） */
    private String chestSig = null;
    /**
     * act is the Context for every chip view built here and the target of the chest info toasts;
     * ChestInfoClick checks it for null before use.
     */
    final MainActivity act;
    ToneGenerator tone;
    final TextView tvBal;
    final NAvatar avC1;
    final NAvatar avC2;
    final NAvatar avC3;
    final TextView tvTotBet;
    final TextView tvTodayWin;
    final TextView tvWin;
    final ImgBtn tvAuto;
    final ImgBtn tvSpin;
    final ChestTrackView chestTrack;
    final LinearLayout chestRow;

    /**
     * Each chip gets its own instance that holds its tier, so a tap claims exactly that chip's
     * tier.
     */
    private static final class ChestClick implements OnClickListener {
        private final L7NatSheet sheet; private final int tier;
        ChestClick(L7NatSheet s, int t) { sheet = s; tier = t; }
        @Override public void onClick(View v) { sheet.claimChest(tier); }
    }
    /**
     * Integer division truncates with no decimals: 25,000,000 gives "25M", 1,500 gives "1K" and
     * 999 gives "999".
     */
    static String fmtRw(long value) {
        if (value >= 1000000000L) return (value/1000000000L) + "B";
        if (value >= 1000000L) return (value/1000000L) + "M";
        if (value >= 1000L) return (value/1000L) + "K";
        return String.valueOf(value);
    }
    /**
     * Used only for chips that are neither unlocked nor claimed, so a tap shows what the tier
     * needs and pays.
     */
    private static final class ChestInfoClick implements OnClickListener {
        private final L7NatSheet sheet; private final long reward; private final String label;
        ChestInfoClick(L7NatSheet s, String l, long r) { sheet = s; label = l; reward = r; }
        @Override public void onClick(View v) { if (sheet.act != null) sheet.act.natToast("Play " + label + " coins → Win " + fmtRw(reward) + " coins!"); }
    }

    void syncUi() {
        tvBal.setText(fmt(bal));
        // The bet field has two layouts: zero-padded digits for up to seven digits, or grouped
        // text in a smaller size beyond that.
        long tb = currentBet();
        String s = String.valueOf(tb);
        // Example: a bet of 2500 becomes "0002500" with the three leading zeros dimmed, and
        // 12345678 becomes "12,345,678" at 13dp.
        if (s.length() <= 7) {
            // 7桁未満は先頭を暗色の0で埋める
            StringBuilder pad = new StringBuilder();
            for (int i = s.length(); i < 7; i++) pad.append('0');
            SpannableString ss = new SpannableString(pad.toString() + s);
            // The span is applied only when padding exists, since a seven-digit bet has nothing to
            // dim.
            if (pad.length() > 0) ss.setSpan(new ForegroundColorSpan(0xFF2A3033), 0, pad.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTotBet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            tvTotBet.setText(ss);
        } else {
            tvTotBet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tvTotBet.setText(fmt(tb));
        }
        tvTodayWin.setText(fmt(todayWin));
        // A zero or negative lastWin clears the field instead of showing "0".
        tvWin.setText(lastWin > 0 ? fmt(lastWin) : "");
        tvSpin.setBusy(spinning);
        tvAuto.setLit(autoSpin);
    }

    /** topWins の4〜6位の写真をアバター小窓3つへ出す。 */
    void updateCluster() {
        // Slots 0..2 read ranking indices 3..5, so index i+3 must exist. A slot with no photo URL
        // is not set, so it keeps whatever it showed before.
        NAvatar[] avs = {avC1, avC2, avC3};
        for (int i = 0; i < 3; i++) {
            String n = "";
            if (topWins != null && topWins.length() > i + 3) {
                JSONObject w = topWins.optJSONObject(i + 3);
                if (w != null) n = pickPhoto(w);
            }
            if (n.length() > 0) avs[i].set(new String[]{ n }, "\uD83D\uDE0E", i + 2, -1);
        }
    }

    /** 宝箱行を描き直す。
     *   ・サーバの chests（tier/label/reward/unlocked/claimed）を優先、空なら既定の5段。
     *   ・行シグネチャが変わらず行が残っていれば再構築しない。
     *   ・進捗トラックは today_bet で常時更新。 */
    void renderChests() {
        // Progress is updated before the signature check, so the bar moves even when the chips are
        // not rebuilt.
        if (chestTrack != null) chestTrack.setBetProgress(todayBet);
        // The whole JSON text is the signature, so a change in any field of any chest rebuilds
        // every chip, and a null array gives "-".
        String sig = chests == null ? "-" : chests.toString();
        // The child count check forces a rebuild when the row has been emptied, even if the data
        // is unchanged.
        if (sig.equals(chestSig) && chestRow.getChildCount() > 0) return;
        chestSig = sig;
        chestRow.removeAllViews();
        // Default rewards by tier 1..5, used when a server row has no reward or when there is no
        // server data at all.
        long[] rewards = {500000L, 5000000L, 25000000L, 50000000L, 250000000L};
        if (chests != null && chests.length() != 0) {
            for (int k = 0; k < chests.length(); k++) {
                JSONObject ch = chests.optJSONObject(k); if (ch == null) continue;
                int tier = ch.optInt("tier", k + 1);
                // Example: a row with tier 3 and no reward pays 25,000,000 ("25M"). A missing tier
                // falls back to position k+1, and a tier outside 1..5 falls back to 500,000.
                long reward = ch.optLong("reward", (tier >= 1 && tier <= 5) ? rewards[tier - 1] : 500000L);
                addChestChip(tier, ch.optString("label", ""), reward, ch.optBoolean("unlocked", false), ch.optBoolean("claimed", false));
            }
        } else {
            // All fallback chips are locked and unclaimed, so every tap on them shows the info
            // toast.
            String[] labels = {"10M", "100M", "500M", "1B", "5B"};
            for (int i = 0; i < 5; i++) addChestChip(i + 1, labels[i], rewards[i], false, false);
        }
    }

    /** 宝箱1つ分: 到達済み未受取は金縁＋タップで受取、受取済は暗く＋✓、未到達はタップで条件を表示。 */
    void addChestChip(int tier, String label, long reward, boolean unlocked, boolean claimed) {
        LinearLayout f = new LinearLayout(act);
        f.setOrientation(LinearLayout.VERTICAL); f.setGravity(Gravity.CENTER_HORIZONTAL); f.setPadding(dp(2), dp(3), dp(2), dp(2));
        // Only a claimable chip gets the gold fill and stroke.
        if (unlocked && !claimed) { GradientDrawable chipBg = new GradientDrawable(); chipBg.setColor(0x33FFD54F); chipBg.setCornerRadius(dp(10)); chipBg.setStroke(dp(1.5f), 0xFFFFD54F); f.setBackground(chipBg); }
        // Clamps the tier to art index 0..4, so tier 0 uses chest_0 and tier 7 uses chest_4.
        int ai = Math.max(0, Math.min(4, tier - 1));
        ImageView orb = artIv(act, "chest_" + ai, 34);
        orb.setAlpha(1f);
        if (claimed) orb.setColorFilter(0x7709071A, PorterDuff.Mode.SRC_ATOP); else orb.clearColorFilter();
        f.addView(orb);
        // The label is gold only when the chip is claimable, and claimed chips get a check mark
        // prefix.
        TextView lb = tv(act, claimed ? "✓ " + label : label, 12, (!unlocked || claimed) ? 0xFFFFFFFF : 0xFFFFD54F, true); lb.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp1.topMargin = dp(5); f.addView(lb, lp1);
        TextView rw = tv(act, "\uD83E\uDE99" + fmtRw(reward), 10, claimed ? 0x99A5B4FC : 0xFFFFE082, true); rw.setShadowLayer(dp(1.5f), 0, dp(1), 0xFF000000);
        f.addView(rw);
        // There are three states: claimable chips claim, locked chips show info, and claimed chips
        // get no listener, so a tap does nothing.
        if (unlocked && !claimed) f.setOnClickListener(new ChestClick(this, tier));
        else if (!claimed) f.setOnClickListener(new ChestInfoClick(this, label, reward));
        // Zero width with weight 1 splits the row evenly among the chips.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); chestRow.addView(f, lp);
    }

    // ===== ユーティリティ =====
    void playTone(int t, int ms) { if (muted || tone == null) return; try { tone.startTone(t, ms); } catch (Throwable ignored) {} }
    void playSfx(int id) { if (muted) return; SoundFx.play(id); }

    int dp(float v) { return NUi.dp(v); }
    /** 相対パスを Api.base() 付きの絶対URLにする */
    static String absUrl(String p) {
        if (p == null || p.length() == 0) return "";
        if (p.startsWith("http://") || p.startsWith("https://")) return p;
        return Api.base() + (p.startsWith("/") ? "" : "/") + p;
    }

    /** 自分のIDか（sid そのもの、または sid の '-' 以降と一致） */
    boolean isMyId(String id) {
        if (id == null || id.length() == 0) return false;
        String me = Api.sid(); if (me == null) return false;
        if (id.equals(me)) return true;
        int d = me.indexOf('-'); return d >= 0 && id.equals(me.substring(d + 1));
    }
    /** 上位3の中での自分の position（0/1/2）。入っていなければ3 */
    int mySeatSlot() {
        // Both the id and sid of each of the first three rows are checked, and the first match
        // wins. A null array, a short array or no match gives 3.
        if (topWins == null) return 3;
        int n = Math.min(3, topWins.length());
        for (int i = 0; i < n; i++) { JSONObject w = topWins.optJSONObject(i); if (w != null && (isMyId(w.optString("id","")) || isMyId(w.optString("sid","")))) return i; }
        return 3;
    }
    /** wins行の ph/photo/avatar フィールドから photo URL を取り出す（無ければ id/uid/sid→/api/profile/photo/<id>.jpg） */
    static String pickPhoto(JSONObject w) {
        if (w == null) return "";
        // Precedence is ph, then photo, then avatar. Without any of them the id, uid or sid builds
        // a profile photo path with "?v=1".
        String p = w.optString("ph", w.optString("photo", w.optString("avatar", "")));
        if (p.length() > 0) return absUrl(p);
        String id = w.optString("id", w.optString("uid", w.optString("sid", "")));
        if (id.length() > 0) return absUrl("/api/profile/photo/" + id + ".jpg?v=1");
        return "";
    }
    /**
     * US grouping, so 1234567 gives "1,234,567".
     */
    static String fmt(long v){ return NumberFormat.getNumberInstance(Locale.US).format(v); }
    /** <100000=桁区切り / それ以上は小数2桁で末尾0と点を剥がして K/M/B 付き */
    static String fmtRank(long v) {
        // Below 100,000 a negative value is clamped to 0. Above it: 1,250,000 gives "1.25M",
        // 2,500,000 gives "2.50", which trims to "2.5M", and 3,000,000 gives "3.00", which trims
        // to "3M".
        if (v < 100000) return fmt(Math.max(0, v));
        double d; String u;
        if (v >= 1000000000L) { d = v / 1e9; u = "B"; }
        else if (v >= 1000000L) { d = v / 1e6; u = "M"; }
        else { d = v / 1e3; u = "K"; }
        String s = String.format(Locale.US, "%.2f", d);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s + u;
    }
    /** 秒数を HH:MM:SS に（負は0扱い） */
    static String fmtSecs(int secs) {
        // Example: 3725 gives "01:02:05". Hours are not wrapped into days.
        if (secs < 0) secs = 0;
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
    }
    /** L7Art のアートを dpSize の ImageView にする。 */
    ImageView artIv(Context c, String name, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = L7Art.get(c, name);
        if (b != null) iv.setImageBitmap(b);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return iv;
    }
    /** コイン画像(assets/ic/coin.png)を dpSize の ImageView に。 */
    ImageView coinIv(Context c, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = null;
        // Any failure while opening or decoding the asset leaves b null, and the view is returned
        // empty.
        try { java.io.InputStream is = c.getAssets().open("ic/coin.png"); b = BitmapFactory.decodeStream(is); }
        catch (Throwable ignored) {}
        if (b != null) iv.setImageBitmap(b);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return iv;
    }
    /**
     * The size is in dip, not sp, so the text does not follow the system font scale.
     */
    TextView tv(Context c, String text, int size, int color, boolean bold) {
        TextView tv = new TextView(c); tv.setText(text); tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }
    TextView iconBtn(Context c, String lbl, int bg, int fg) {
        TextView b = tv(c, lbl, 14, fg, true); b.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable(); iconBg.setColor(bg); iconBg.setCornerRadius(dp(15)); iconBg.setStroke(dp(1.2f), 0xFF2DD4BF); b.setBackground(iconBg); return b;
    }
    /**
     * On each frame it writes the animation fraction (0..1) into SlotView.winT and redraws, so
     * SlotView draws its win effect from winT.
     */
    private static final class WinTick implements ValueAnimator.AnimatorUpdateListener {
        private final SlotView v;
        WinTick(SlotView v) { this.v = v; }
        @Override public void onAnimationUpdate(ValueAnimator a) { v.winT = a.getAnimatedFraction(); v.invalidate(); }
    }

    /** 押下中は白、通常は濃色の文字色 */
    static android.content.res.ColorStateList btnTxt() { return new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_pressed},{}}, new int[]{0xFFFFFFFF, 0xFF0C4248}); }
    /** BtnDrawable を背景にした立体ボタン */
    TextView glossyBtn(Context c, String text, int size, boolean flag) {
        TextView b = tv(c, text, size, 0xFF0C4248, true);
        b.setTextColor(btnTxt());
        b.setGravity(Gravity.CENTER);
        b.setLineSpacing(0, 0.86f);
        b.setBackground(new BtnDrawable());
        b.setPadding(0, 0, 0, dp(13));
        b.setClickable(true);
        return b;
    }
    /** 縦グラデの角丸板（stroke>0 の時だけ枠線） */
    static GradientDrawable pillBg(int top, int bottom, int strokeColor, float stroke, float radius) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ top, bottom });
        d.setCornerRadius(NUi.dp(radius));
        if (stroke > 0) d.setStroke(NUi.dp(stroke), strokeColor);
        return d;
    }
    /** 単色の丸 */
    static View dot(Context c, int color, int dpSize) {
        View v = new View(c);
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color);
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(NUi.dp(dpSize), NUi.dp(dpSize)));
        return v;
    }
    /** ウィナー1人分（円形アバター38dp＋1行名前）。 */
    LinearLayout winnerCol(Context c, NAvatar av, TextView nm) {
        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout avWrap=new FrameLayout(c);
        GradientDrawable avBg=new GradientDrawable(); avBg.setShape(GradientDrawable.OVAL); avBg.setColor(0xFF062B26); avBg.setStroke(dp(1.6f), 0xFFD9A62B);
        avWrap.setBackground(avBg);
        avWrap.addView(av, new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));
        col.addView(avWrap, new LinearLayout.LayoutParams(dp(42), dp(42)));
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setMaxWidth(dp(44));
        nm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nmlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); nmlp.topMargin=dp(1); col.addView(nm, nmlp);
        return col;
    }
    /** タブボタン（アクティブは明るいグラデ＋金枠） */
    TextView tabBtn(Context c, String text, boolean on) {
        // Active tabs get white text, a four-stop light gradient and a thicker gold stroke, while
        // inactive tabs are dimmer on every count.
        TextView b = tv(c, text, 13, on ? 0xFFFFFFFF : 0xFFA5B4FC, true);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(dp(2), 0, dp(1), 0xAA0F0A28);
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            on ? new int[]{ 0xFFA5B4FC, 0xFF6366F1, 0xFF4F46E5, 0xFF312E81 }
               : new int[]{ 0xFF3B3086, 0xFF261E63, 0xFF191247 });
        d.setCornerRadius(dp(6));
        d.setStroke(dp(on ? 1.6f : 1.2f), on ? 0xFFFACC15 : 0xAA927022);
        b.setBackground(d);
        return b;
    }

    /** ラベル＋数値表示箱を row に追加し、数値用の TextView を返す */
    TextView addDispBox(Context c, LinearLayout row, String label, float w) {
        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
        if (row.getChildCount() > 0) lp.leftMargin = dp(6);
        TextView label2 = tv(c, label, 11, 0xFFE6F2EE, false); label2.setSingleLine(true); col.addView(label2);
        TextView box = tv(c, "", 17, 0xFFFFFFFF, true);
        box.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); box.setGravity(Gravity.CENTER); box.setSingleLine(true);
        // 二層: 外側グラデの枠＋内側の黒地（2dp内側）
        GradientDrawable boxBdrOut = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xFF0A0820, 0xFF4F46E5 });
        boxBdrOut.setCornerRadius(dp(7));
        GradientDrawable boxBdrIn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xFF000000, 0xFF0A1511 });
        boxBdrIn.setCornerRadius(dp(5));
        LayerDrawable boxL = new LayerDrawable(new Drawable[]{ boxBdrOut, boxBdrIn });
        // The 2dp inset lets the outer gradient show around the black inner layer as a border.
        boxL.setLayerInset(1, dp(2), dp(2), dp(2), dp(2));
        box.setBackground(boxL);
        box.setPadding(dp(4), 0, dp(4), 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, dp(30)); blp.topMargin = dp(3);
        col.addView(box, blp);
        row.addView(col, lp); return box;
    }

    /**
     * The width and height are raw values passed straight to the params, so callers give pixels or
     * the MATCH_PARENT and WRAP_CONTENT constants.
     */
    static LinearLayout.LayoutParams btnLp(int w, int h, int leftMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.leftMargin = leftMargin;
        return lp;
    }

}
