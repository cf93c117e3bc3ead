/*
 * Fetches the level-privilege payload from the server, keeps it in a static field, and builds
 * "Level Privileges" and "Level Gifts" sections into a caller's vertical layout. load sends one
 * request at a time; Got stores the answer in data and calls privReady on the NLevel, and build
 * renders whatever data holds, or nothing while it is null. Fold state lives in static fields
 * (OPEN for sections, giftsAll for gifts), so a rebuild keeps what the user opened. A Claim tap
 * posts through ClaimTap, and Claimed shows the result via privToast, refreshes store and level
 * data, and reloads the payload.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class LvPriv {
    /**
     * Written by Got when an answer arrives and read by build, which copies it into a local first
     * so one build never mixes two payloads.
     */
    static volatile JSONObject data;
    /**
     * Blocks overlapping requests; Got.done clears it on every answer, including failed or stale
     * ones.
     */
    private static boolean loading;
    /**
     * Names of privilege sections the user has unfolded, kept across rebuilds; two sections with
     * the same name share one entry.
     */
    private static final HashSet<String> OPEN = new HashSet<>();
    /**
     * One flag for the whole gift list, also kept across rebuilds.
     */
    private static boolean giftsAll = false;
    /**
     * Gift numbers whose claim request has been sent and not yet answered.
     */
    private static final HashSet<Integer> FLYING = new HashSet<>();
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private LvPriv() {}
    /**
     * Returns at once while a request is pending or without a session; the current session id goes
     * into the callback so a late answer can be matched against it.
     */
    static void load(final NLevel w) {
        if (loading || !Api.hasSession()) return;
        loading = true;
        Api.get("/api/level/priv", 0, new Got(w, Api.sid()));
    }
    /**
     * Null or empty gives "", a value starting with "http" is used as is, anything else is
     * prefixed with Api.base(): "/img/a.png" becomes base plus "/img/a.png".
     */
    static String abs(String p) {
        if (p == null || p.isEmpty()) return "";
        if (p.startsWith("http")) return p;
        return Api.base() + p;
    }
    /**
     * Appends views to loot and returns nothing; lvl is the user's level, compared with each
     * privilege's required level to mark it unlocked.
     */
    static void build(final NLevel w, final Context cx, final LinearLayout loot, final int lvl) {
        final JSONObject d = data;
        if (d == null) return;
        JSONArray secs = d.optJSONArray("secs");
        if (secs != null && secs.length() > 0) {
            loot.addView(title(cx, "Level Privileges"));
            for (int s = 0; s < secs.length(); s++) {
                JSONObject sec = secs.optJSONObject(s);
                if (sec != null) section(w, cx, loot, sec, lvl);
            }
        }
        JSONArray gifts = d.optJSONArray("gifts");
        if (gifts != null && gifts.length() > 0) {
            loot.addView(title(cx, "Level Gifts"));
            // At least 8 gifts are always visible, more if a claimable one lies further down.
            int keep = 8;
            // The cut-off is the position after the last "ready" gift: with a ready gift at index
            // 11, keep becomes 12, so gifts 0 to 11 stay visible and 12 onward are folded.
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject g = gifts.optJSONObject(i);
                if (g != null && "ready".equals(g.optString("st"))) keep = Math.max(keep, i + 1);
            }
            // Holds the cards past the cut-off; hidden unless giftsAll is set.
            LinearLayout more = new LinearLayout(cx);
            more.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject g = gifts.optJSONObject(i);
                if (g == null) continue;
                View card = giftCard(w, cx, g);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
                lp.topMargin = NUi.dp(10);
                if (i < keep) loot.addView(card, lp); else more.addView(card, lp);
            }
            // The fold button appears only when something was folded, and its label matches the
            // current giftsAll state.
            if (more.getChildCount() > 0) {
                more.setVisibility(giftsAll ? View.VISIBLE : View.GONE);
                loot.addView(more, new LinearLayout.LayoutParams(MATCH, WRAP));
                loot.addView(foldBtn(cx, giftsAll ? "Show less  \u25b4" : "View all level gifts  \u25be", new GiftsFold(more)));
            }
        }
        // Fixed 24dp spacer at the bottom of the built content.
        loot.addView(new View(cx), new LinearLayout.LayoutParams(MATCH, NUi.dp(24)));
    }
    /**
     * Skips sections with no items; the section name serves both as the header text and as the key
     * into OPEN.
     */
    private static void section(final NLevel w, final Context cx, final LinearLayout loot, JSONObject sec, final int lvl) {
        String name = sec.optString("name", "");
        JSONArray items = sec.optJSONArray("items");
        if (items == null || items.length() == 0) return;
        TextView head = NUi.tv(cx, "\u2726  " + name + "  \u2726", 15, 0xFFE9D8FF, true);
        head.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH, WRAP);
        hp.topMargin = NUi.dp(16);
        hp.bottomMargin = NUi.dp(8);
        loot.addView(head, hp);
        final boolean isOpen = OPEN.contains(name);
        final LinearLayout more = new LinearLayout(cx);
        more.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        int n = 0;
        // Rows of three cards; the first two rows stay visible, the rest go into the foldable part.
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // A new row starts at every third position, and rows starting before position 6 go to
            // loot. With 8 items, rows at 0 and 3 are visible and the row at 6 (items 6 and 7)
            // goes into more.
            if (n % 3 == 0) {
                row = new LinearLayout(cx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
                if (n > 0) rp.topMargin = NUi.dp(9);
                (n < 6 ? loot : more).addView(row, rp);
            }
            // Zero width with weight 1 makes the three cells in a row share its width equally.
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, WRAP, 1);
            if (n % 3 > 0) ip.leftMargin = NUi.dp(9);
            row.addView(privCard(cx, it, lvl), ip);
            n++;
        }
        // Pads the last row with empty weighted views so its cards keep one-third width; 8 items
        // leave two cards in the last row, so one filler is added.
        if (row != null && row.getChildCount() < 3) {
            for (int f = row.getChildCount(); f < 3; f++) {
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, NUi.dp(1), 1);
                fp.leftMargin = NUi.dp(9);
                row.addView(new View(cx), fp);
            }
        }
        if (more.getChildCount() > 0) {
            more.setVisibility(isOpen ? View.VISIBLE : View.GONE);
            loot.addView(more, new LinearLayout.LayoutParams(MATCH, WRAP));
            loot.addView(foldBtn(cx, isOpen ? "Fold  \u25b4" : "Unfold all  \u25be", new SecFold(name, more)));
        }
    }
    /**
     * A privilege counts as unlocked when lvl is at least its "lv" value, which defaults to 1.
     * Unlocked cards get a gold stroke and a green badge; locked ones get a purple stroke and
     * badge and are drawn at 0.8 alpha.
     */
    private static View privCard(final Context cx, final JSONObject it, final int lvl) {
        final int need = it.optInt("lv", 1);
        final boolean unlocked = lvl >= need;
        LinearLayout c = new LinearLayout(cx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF2C2260, 0xFF1A1440});
        bg.setCornerRadius(NUi.dp(12));
        bg.setStroke(NUi.dp(1), unlocked ? 0x88FFD24D : 0x337A6AFF);
        c.setBackground(bg);
        c.setPadding(NUi.dp(4), NUi.dp(10), NUi.dp(4), NUi.dp(8));
        c.addView(pic(cx, it, 64), new LinearLayout.LayoutParams(NUi.dp(64), NUi.dp(64)));
        TextView lb = NUi.tv(cx, "Lv." + need, 11, 0xFFFFFFFF, true);
        lb.setGravity(Gravity.CENTER);
        GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, unlocked ? new int[] {0xFF22B573, 0xFF57D98F} : new int[] {0xFF5B3FD0, 0xFF8A6CFF});
        lg.setCornerRadius(NUi.dp(9));
        lb.setBackground(lg);
        lb.setPadding(NUi.dp(10), NUi.dp(1), NUi.dp(10), NUi.dp(1));
        LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lbp.topMargin = NUi.dp(6);
        c.addView(lb, lbp);
        TextView nm = NUi.tv(cx, it.optString("name", ""), 11, 0xB3FFFFFF, false);
        nm.setGravity(Gravity.CENTER);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH, WRAP);
        np.topMargin = NUi.dp(4);
        c.addView(nm, np);
        if (!unlocked) c.setAlpha(0.8f);
        return c;
    }
    /**
     * Shows text instead of an image when "img" is empty or "video" is 1, taking it from "e" or
     * from a default chosen by the video flag. The text size is 0.55 of sizeDp, so 64 gives 35.2.
     * Otherwise the image is loaded with twice the view's pixel size.
     */
    private static View pic(Context cx, JSONObject it, int sizeDp) {
        String img = it.optString("img", "");
        if (img.length() == 0 || it.optInt("video", 0) == 1) {
            String em = it.optString("e", "");
            if (em.length() == 0) em = it.optInt("video", 0) == 1 ? "\uD83D\uDE97" : "\uD83C\uDF81";
            TextView ev = NUi.tv(cx, em, sizeDp * 0.55f, 0xFFFFFFFF, false);
            ev.setGravity(Gravity.CENTER);
            return ev;
        }
        ImageView im = new ImageView(cx);
        im.setScaleType(ImageView.ScaleType.FIT_CENTER);
        NImg.load(im, new String[] {abs(img)}, NUi.dp(sizeDp) * 2);
        return im;
    }
    /**
     * "lv" is the gift number, used in the header text and sent with the claim. "st" defaults to
     * "locked"; "done" shows a received label, "ready" shows the Claim button, and any other value
     * shows the locked label.
     */
    private static View giftCard(final NLevel w, final Context cx, final JSONObject g) {
        final int idx = g.optInt("lv");
        final String st = g.optString("st", "locked");
        LinearLayout c = new LinearLayout(cx);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF2A2058, 0xFF1A1440});
        bg.setCornerRadius(NUi.dp(14));
        bg.setStroke(NUi.dp(1), "ready".equals(st) ? 0xAAFFD24D : 0x337A6AFF);
        c.setBackground(bg);
        c.setPadding(NUi.dp(12), NUi.dp(10), NUi.dp(12), NUi.dp(10));
        LinearLayout head = new LinearLayout(cx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(NUi.tv(cx, idx + " level gifts", 14, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, WRAP, 1));
        if ("done".equals(st)) {
            head.addView(NUi.tv(cx, "\u2714 Received", 12, 0xFF57D98F, true));
        } else if ("ready".equals(st)) {
            TextView cb = NUi.tv(cx, "Claim", 13, 0xFF5A3300, true);
            cb.setGravity(Gravity.CENTER);
            GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFFB020, 0xFFFFE27A});
            cg.setCornerRadius(NUi.dp(14));
            cb.setBackground(cg);
            cb.setPadding(NUi.dp(18), NUi.dp(4), NUi.dp(18), NUi.dp(4));
            cb.setOnClickListener(new ClaimTap(w, idx));
            head.addView(cb);
        } else {
            head.addView(NUi.tv(cx, "\uD83D\uDD12 Not unlocked", 12, 0x99FFFFFF, false));
        }
        c.addView(head, new LinearLayout.LayoutParams(MATCH, WRAP));
        HorizontalScrollView hs = new HorizontalScrollView(cx);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(cx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Coins come first, as a cell with a null item and an "x" amount label.
        long coins = g.optLong("coins", 0);
        if (coins > 0) row.addView(itemCell(cx, null, "x" + coins, ""));
        JSONArray items = g.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            int days = it.optInt("days", 0);
            // A positive "days" value becomes a badge such as "7 days"; zero or missing gives no
            // badge.
            row.addView(itemCell(cx, it, it.optString("name", ""), days > 0 ? days + " days" : ""));
        }
        hs.addView(row);
        LinearLayout.LayoutParams hsp = new LinearLayout.LayoutParams(MATCH, WRAP);
        hsp.topMargin = NUi.dp(8);
        c.addView(hs, hsp);
        // Only the exact state "locked" is dimmed; an unknown state shows the locked label at full
        // alpha.
        if ("locked".equals(st)) c.setAlpha(0.85f);
        return c;
    }
    /**
     * The cell sets its own layout params, so giftCard adds it to the row without passing any.
     */
    private static View itemCell(Context cx, JSONObject it, String name, String qty) {
        LinearLayout col = new LinearLayout(cx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout slot = new FrameLayout(cx);
        GradientDrawable sb = new GradientDrawable();
        sb.setColor(0x22FFFFFF);
        sb.setCornerRadius(NUi.dp(10));
        slot.setBackground(sb);
        View art;
        // A null item stands for the coin reward.
        if (it == null) {
            TextView ev = NUi.tv(cx, "\uD83E\uDE99", 26, 0xFFFFFFFF, false);
            ev.setGravity(Gravity.CENTER);
            art = ev;
        } else {
            art = pic(cx, it, 44);
        }
        slot.addView(art, new FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.CENTER));
        // The quantity badge sits at the bottom centre of the slot and is added only when qty is
        // non-empty.
        if (qty.length() > 0) {
            TextView qb = NUi.tv(cx, qty, 9, 0xFFFFFFFF, true);
            GradientDrawable qg = new GradientDrawable();
            qg.setColor(0xFF7A4CFF);
            qg.setCornerRadius(NUi.dp(6));
            qb.setBackground(qg);
            qb.setPadding(NUi.dp(4), 0, NUi.dp(4), 0);
            slot.addView(qb, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        col.addView(slot, new LinearLayout.LayoutParams(NUi.dp(58), NUi.dp(58)));
        TextView nm = NUi.tv(cx, name, 10, 0xB3FFFFFF, false);
        nm.setGravity(Gravity.CENTER);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(nm, new LinearLayout.LayoutParams(NUi.dp(66), WRAP));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(NUi.dp(66), WRAP);
        cp.rightMargin = NUi.dp(6);
        col.setLayoutParams(cp);
        return col;
    }
    private static TextView title(Context cx, String s) {
        TextView tv = NUi.tv(cx, s, 19, 0xFFFFFFFF, true);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = NUi.dp(22);
        lp.bottomMargin = NUi.dp(4);
        tv.setLayoutParams(lp);
        return tv;
    }
    /**
     * The click listener later replaces this label, casting the clicked view to TextView, so the
     * button must stay a TextView.
     */
    private static TextView foldBtn(Context cx, String text, View.OnClickListener click) {
        TextView b = NUi.tv(cx, text, 13, 0xFFE9D8FF, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(NUi.dp(16), NUi.dp(8), NUi.dp(16), NUi.dp(8));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = NUi.dp(6);
        b.setLayoutParams(lp);
        return b;
    }
    /**
     * Answers the privilege request and carries the session id captured when it was sent.
     */
    static final class Got implements Api.Callback {
        final NLevel w;
        final String sid;
        Got(NLevel w, String sid) {
            this.w = w; this.sid = sid;
        }
        @Override
        public void done(Api.Result r) {
            // Cleared before the session check, so a stale answer still lets the next load go out.
            loading = false;
            // Ignore answers that belong to an earlier session.
            if (!sid.equals(Api.sid())) return;
            // Needs both a successful transport and "ok": true in the body; on failure the
            // previous data stays and no notice is shown.
            if (r == null || !r.ok || r.json == null || !r.json.optBoolean("ok", false)) return;
            data = r.json;
            if (w != null) w.privReady();
        }
    }
    /**
     * Toggles the section's name in OPEN, so the next build opens it to the same state.
     */
    static final class SecFold implements View.OnClickListener {
        final String name; final View more;
        SecFold(String name, View more) {
            this.name = name; this.more = more;
        }
        @Override
        public void onClick(View v) {
            boolean open = OPEN.contains(name);
            if (!open) OPEN.add(name); else OPEN.remove(name);
            // open is the state before the toggle, so an open section is hidden and relabelled
            // "Unfold all".
            more.setVisibility(open ? View.GONE : View.VISIBLE);
            ((TextView) v).setText(open ? "Unfold all  \u25be" : "Fold  \u25b4");
        }
    }
    /**
     * Flips the shared giftsAll flag and shows or hides the folded gift cards to match.
     */
    static final class GiftsFold implements View.OnClickListener {
        final View more;
        GiftsFold(View more) { this.more = more; }
        @Override
        public void onClick(View v) {
            giftsAll = !giftsAll;
            more.setVisibility(giftsAll ? View.VISIBLE : View.GONE);
            ((TextView) v).setText(giftsAll ? "Show less  \u25b4" : "View all level gifts  \u25be");
        }
    }
    /**
     * Sends a claim for one gift number and dims its button while the request runs.
     */
    static final class ClaimTap implements View.OnClickListener {
        final NLevel w; final int idx;
        ClaimTap(NLevel w, int idx) {
            this.w = w; this.idx = idx;
        }
        @Override
        public void onClick(View v) {
            // A claim for this gift is already in flight.
            if (FLYING.contains(idx)) return;
            // The number is marked and the button disabled before the request goes out; if
            // building or sending the request throws, the number is released.
            FLYING.add(idx);
            v.setEnabled(false);
            v.setAlpha(0.6f);
            try {
                Api.post("/api/level/claim2", new JSONObject().put("n", idx), 0, new Claimed(w, idx, Api.sid()));
            } catch (Exception e) {
                FLYING.remove(idx);
            }
        }
    }
    /**
     * Handles the claim answer for gift idx, checking it against the session id taken when the
     * claim was sent.
     */
    static final class Claimed implements Api.Callback {
        final NLevel w; final int idx; final String sid;
        Claimed(NLevel w, int idx, String sid) {
            this.w = w; this.idx = idx; this.sid = sid;
        }
        @Override
        public void done(Api.Result r) {
            // Released first, whatever the outcome or session, so the gift can be claimed again
            // after a rebuild.
            FLYING.remove(idx);
            if (!sid.equals(Api.sid())) return;
            if (r == null || !r.ok || r.json == null || !r.json.optBoolean("ok", false)) {
                // Shows the server's error text when there is one, otherwise a generic message,
                // then reloads so the card states follow the server.
                if (w != null) w.privToast(r != null && r.error().length() > 0 ? r.error() : "Could not claim. Try again.");
                load(w);
                return;
            }
            // Builds the reward summary: amt 100 with items ["Frame","Car"] gives "Received: 100
            // coins + Frame + Car"; nothing at all gives "Already received".
            StringBuilder sb = new StringBuilder();
            long amt = r.json.optLong("amt", 0);
            if (amt > 0) sb.append(amt).append(" coins");
            JSONArray items = r.json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                if (sb.length() > 0) sb.append(" + ");
                sb.append(items.optString(i));
            }
            if (w != null) w.privToast(sb.length() > 0 ? "Received: " + sb : "Already received");
            // Any error from the store refresh is swallowed, so the level sync and payload reload
            // still run.
            try { StoreCtl.load(); } catch (Throwable ignored) {}
            LevelData.sync(null);
            load(w);
        }
    }
}
