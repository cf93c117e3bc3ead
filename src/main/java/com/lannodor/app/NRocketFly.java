/*
 * Runs a full-screen overlay that shows three things: a timed rocket launch show, a shorter rocket
 * entry animation, and a reward card built from a JSON object. Show and EntryV redraw every
 * animation frame from elapsed uptime. When they finish or fail, they hand control back through
 * showEnded or maybeHide. A reward that arrives while the show is visible is parked in pending and
 * shown by showEnded. The layer hides itself only when the show, the entry and the card are all
 * gone. A card closes from either button or after a 15-second timer; the timer acts only if that
 * card is still current.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Полноэкранный слой ракеты: шоу запуска ({@link #play}), анимация входа ({@link #playEntry})
 * и карточка награды ({@link #reward}).
 *
 * Звук идёт через {@link RocketSound}.
 */
public class NRocketFly extends FrameLayout {

    final MainActivity act;
    private final Show show;
    private final EntryV entry;
    /**
     * Holds the scrim, which is the root of the current card, or null; Auto compares against it by
     * identity to tell whether its card is still the one shown.
     */
    private View card = null;        // показанная карточка награды
    /**
     * Reward data held back while the show is visible; showEnded consumes it together with
     * pendingLv.
     */
    private JSONObject pending = null;
    private int pendingLv = 1;

    public NRocketFly(Context ctx, MainActivity activity) {
        super(ctx);
        act = activity;
        setClickable(false); // касания проходят сквозь слой
        // Show is added before entry, so entry draws above it, and cards added later draw above
        // both; both start GONE, so playing() is false until Show.begin runs.
        show = new Show(ctx, this);
        show.setVisibility(View.GONE);
        addView(show, new LayoutParams(MATCH, MATCH));
        entry = new EntryV(ctx, this);
        entry.setVisibility(View.GONE);
        addView(entry, new LayoutParams(MATCH, MATCH));
        RocketSound.init(ctx);
    }

    /**
     * The show's visibility is the only running flag: Show.begin sets it VISIBLE and showEnded
     * sets it GONE.
     */
    boolean playing() { return show.getVisibility() == View.VISIBLE; }

    /** Шоу ракеты с начала. */
    void play(int lv, int seed) {
        play(lv, seed, 0f);
    }

    /** Шоу ракеты; {@code resumeAt} — с какой секунды продолжить. */
    void play(int lv, int seed, float resumeAt) {
        // Starting a show fades any visible card and forgets a parked one, so a card from an
        // earlier launch never pops up after this show.
        dropCard();
        pending = null;
        setVisibility(View.VISIBLE);
        // Show.begin clamps resumeAt, so out-of-range values are safe here.
        show.begin(lv, seed, resumeAt);
    }

    /** Карточка награды: после шоу, если оно идёт, иначе сразу. */
    void reward(final JSONObject data, final int lv) {
        // While the show runs, the latest call wins: a second reward overwrites both the parked
        // data and its level.
        if (playing()) {
            pending = data;
            pendingLv = lv;
        } else {
            showCard(data, lv);
        }
    }

    void showEnded() {
        // The show is hidden first so that playing() is already false for showCard and maybeHide
        // below.
        show.setVisibility(View.GONE);
        RocketSound.stopAll();
        JSONObject next = pending;
        if (next != null) {
            // Pending is cleared before building the card, so a later showEnded cannot show the
            // same reward twice.
            pending = null;
            showCard(next, pendingLv);
        } else {
            maybeHide();
        }
    }

    void maybeHide() {
        // The card field is nulled as soon as its fade starts, and Remove calls this again after
        // the fade, so the layer hides only once the card view is really gone.
        if (card == null && !playing() && entry.getVisibility() != View.VISIBLE)
            setVisibility(View.GONE);
    }

    /** Анимация входа с ракетой уровня {@code lv} и именем игрока. */
    void playEntry(int lv, String name) {
        // A call during the show is dropped rather than queued; a call during a running entry
        // restarts it through begin.
        if (playing()) return;            // шоу важнее входа
        setVisibility(View.VISIBLE);
        entry.begin(lv, name);
        RocketSound.play("whoosh", 0.9f);
    }

    /** {@code rk_lv1..5} -> уровень 1..5, иначе 0. */
    static int entryLv(String cap) {
        // Only the character at index 5 is read: "rk_lv3" gives 3, "rk_lv7" and "rk_lv" give 0,
        // and "rk_lv12" gives 1.
        if (cap == null || !cap.startsWith("rk_lv") || cap.length() < 6) return 0;
        int c = cap.charAt(5) - '0';
        return c >= 1 && c <= 5 ? c : 0;
    }

    // ── помощники карточки ───────────────────────────────────────────────

    /** Плашка с нарисованной монетой и подписью. */
    private View pill(String text) {
        LinearLayout p = new LinearLayout(getContext());
        p.setOrientation(LinearLayout.HORIZONTAL);
        p.setGravity(Gravity.CENTER);
        p.setPadding(dp(6), dp(3), dp(8), dp(3));
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFB25BFF, 0xFF7425D8});
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), 0xFFF0C8FF);
        p.setBackground(bg);
        // The coin is an 18dp square at the left of the pill, with the label 4dp to its right.
        p.addView(new Coin(getContext()), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView t = tv(text, 12.5f, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.leftMargin = dp(4); // отступ от монеты
        p.addView(t, lp);
        return p;
    }

    /** Строка списка: аватар (с короной при {@code rank} > 0), имя, подпись и плашка справа.
     *  {@code bets} == null — строка без подписи. */
    private View row(String buyer, String name, String bets, int rank, String badge) {
        // buyer is the key that photo() turns into an avatar URL; a positive rank adds a crown and
        // makes the avatar cell 48dp tall instead of 38dp.
        Context cx = getContext();
        LinearLayout lay = new LinearLayout(cx);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        lay.setGravity(Gravity.CENTER_VERTICAL);
        lay.setPadding(0, dp(6), 0, dp(6));

        FrameLayout av = new FrameLayout(cx);
        NAvatar ca = new NAvatar(cx, 36, -1f);
        // A negative rank is passed to the avatar as 0.
        ca.set(photo(buyer), "🙂", Math.max(0, rank), -1f);
        av.addView(ca, new LayoutParams(dp(36), dp(36), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        if (rank > 0) {
            // The crown sits at the top of the taller cell while the avatar is pinned to the
            // bottom, so the two do not overlap.
            av.addView(new Crown(cx, rank), new LayoutParams(dp(22), dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        lay.addView(av, new LinearLayout.LayoutParams(dp(40), dp(rank > 0 ? 48 : 38)));

        LinearLayout col = new LinearLayout(cx);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView nm = tv(name, 13.5f, 0xFFFFFFFF, true);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(nm);
        if (bets != null) col.addView(tv(bets, 12f, 0xFFFFE38A, true));
        // Zero width with weight 1 gives the name column all the leftover width, which keeps the
        // pill at the right edge and lets long names ellipsize.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, WRAP, 1);
        clp.leftMargin = dp(8); // от аватарки до имени
        lay.addView(col, clp);

        if (badge != null) lay.addView(pill(badge));
        return lay;
    }

    /** Карточка награды: монеты, текст о доле, список топа и игроков в комнате. */
    void showCard(final JSONObject data, final int lv) {
        Context ctx = getContext();
        // Any previous card starts fading first, so card only ever refers to one live card.
        dropCard();
        setVisibility(View.VISIBLE);
        FrameLayout scrim = new FrameLayout(ctx);
        scrim.setBackgroundColor(0x99000000);
        scrim.setClickable(true); // перехватывает касания под карточкой

        FrameLayout panel = new FrameLayout(ctx);
        panel.setClipChildren(false);

        // тело карточки
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF8E37F0, 0xFF6A1FCF, 0xFF5212A8});
        gd.setCornerRadius(dp(18));
        gd.setStroke(dp(3), 0xFFE7B8FF);
        body.setBackground(gd);
        body.setPadding(dp(16), dp(46), dp(16), dp(16)); // сверху место под подарок

        TextView title = tv("My Reward", 20, 0xFFFFFFFF, true);
        title.setShadowLayer(dp(4), 0, dp(1), 0xAA3B0A78);
        body.addView(title);

        // A null data object still gives a card: coins 0, kind empty and null arrays produce "x0",
        // the "Be in the room" line and an empty list.
        long coins = data == null ? 0 : data.optLong("coins", 0);

        // плашка с монетой под заголовком
        String kind = data == null ? "" : data.optString("kind", "");
        LinearLayout pad = new LinearLayout(ctx);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable pgd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFB25BFF, 0xFF7425D8});
        pgd.setCornerRadius(dp(10));
        pgd.setStroke(dp(1.5f), 0xFFF0C8FF);
        pad.setBackground(pgd);
        pad.setPadding(dp(10), dp(6), dp(10), dp(6));
        pad.addView(new Coin(ctx), new LinearLayout.LayoutParams(dp(40), dp(40)));
        // Coins use US grouping, so 12345 shows as "x12,345"; zero or negative shows "x0".
        pad.addView(tv(coins > 0
                ? "x" + String.format(Locale.US, "%,d", coins) : "x0", 13, 0xFFFFFFFF, true));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(WRAP, WRAP);
        plp.topMargin = dp(8);
        body.addView(pad, plp);

        // текст о доле награды
        String line;
        // Everything after "top" in kind is used as the place: kind "top2" with lv 3 gives "You
        // are TOP 2 of the Lv.3 rocket!"; with no coins, "gone" picks the all-taken text.
        if (coins > 0)
            line = kind.startsWith("top")
                    ? "You are TOP " + kind.substring(3) + " of the Lv." + lv + " rocket!"
                    : "You grabbed the In Room reward!";
        else
            line = kind.equals("gone") ? "The In Room rewards were all taken"
                    : "Be in the room when it launches next time";
        JSONArray items = data == null ? null : data.optJSONArray("items");
        // Items are added only with positive coins; data is non-null here because items came from
        // it. For items ["A","B"], this adds "\n+ A  ·  B", plus "🎉 Lucky!" if frame or entry is
        // true.
        if (coins > 0 && items != null && items.length() > 0) {
            StringBuilder sb = new StringBuilder(line).append("\n+ ");
            for (int i = 0; i < items.length(); i++) {
                if (i > 0) sb.append("  ·  ");
                sb.append(items.optString(i));
            }
            if (data.optBoolean("frame", false) || data.optBoolean("entry", false))
                sb.append("  🎉 Lucky!");
            line = sb.toString();
        }
        TextView how = tv(line, 12.5f, 0xFFFFE38A, false);
        how.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(WRAP, WRAP);
        hp.topMargin = dp(6);
        body.addView(how, hp);

        // прокручиваемый список: топ и игроки в комнате
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new LayoutParams(MATCH, WRAP));
        JSONArray top = data == null ? null : data.optJSONArray("top");
        // Entries that are not objects are skipped; a missing "rk" falls back to the position plus
        // one, so the first row ranks 1 and gets a crown.
        for (int i = 0; top != null && i < top.length(); i++) {
            JSONObject r = top.optJSONObject(i);
            if (r == null) continue;
            String its = r.optString("items", "");
            // For rk 1 with items "Frame", the subtitle reads "TOP1  ·  Frame" and the pill shows
            // the row's own coins.
            list.addView(row(r.optString("k"), r.optString("n", ""),
                    "TOP" + r.optInt("rk", i + 1)
                            + (its.length() > 0 ? "  ·  " + its : ""),
                    r.optInt("rk", i + 1), "x" + String.format(Locale.US, "%,d", r.optLong("coins"))));
        }
        // игроки в комнате
        JSONArray roomL = data == null ? null : data.optJSONArray("room_list");
        // The "In Room" header is added only when there is at least one room entry; room rows have
        // no subtitle and rank 0, so they get no crown.
        if (roomL != null && roomL.length() > 0) {
            TextView in = tv("In Room", 13, 0xFFD8B4FE, true);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(WRAP, WRAP);
            ip.topMargin = dp(6);
            list.addView(in, ip);
            for (int i = 0; i < roomL.length(); i++) {
                JSONObject r = roomL.optJSONObject(i);
                if (r == null) continue;
                list.addView(row(r.optString("k"), r.optString("n", ""), null, 0,
                        "x" + String.format(Locale.US, "%,d", r.optLong("coins"))));
            }
        }
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH, WRAP);
        sp.topMargin = dp(10);
        body.addView(scroll, sp);

        // одна кнопка
        TextView ok = tv("Happy to accept", 15, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable ogd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFC77DFF, 0xFF8B2BE8});
        ogd.setCornerRadius(dp(20));
        ogd.setStroke(dp(2), 0xFFFFFFFF);
        ok.setBackground(ogd);
        // The button and the corner cross share Close, which fades the card out through dropCard.
        ok.setOnClickListener(new Close(this));
        LinearLayout.LayoutParams ok2 = new LinearLayout.LayoutParams(dp(190), dp(42));
        ok2.topMargin = dp(12);
        body.addView(ok, ok2);
        FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP);
        // The gift view is 96dp tall and the body starts 58dp down, so the gift overlaps the
        // body's top edge; the 46dp top padding puts the title at 104dp, just below the gift.
        bparams.topMargin = dp(58); // место под подарок
        panel.addView(body, bparams);

        // подарок над карточкой
        GiftTop gift = new GiftTop(ctx);
        panel.addView(gift, new FrameLayout.LayoutParams(dp(200), dp(96), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // крестик закрытия справа сверху
        TextView closeX = tv("✕", 15f, 0xFFFFFFFF, true);
        closeX.setGravity(Gravity.CENTER);
        GradientDrawable xbg = new GradientDrawable();
        xbg.setCornerRadius(dp(8));
        xbg.setColor(0xFFC084FC);
        closeX.setBackground(xbg);
        closeX.setOnClickListener(new Close(this));
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(
                dp(30), dp(26), Gravity.TOP | Gravity.RIGHT);
        // 64dp places the cross 6dp below the body's top edge at 58dp, inside the card's border.
        xp.topMargin = dp(64);
        xp.rightMargin = dp(8);
        panel.addView(closeX, xp);

        scrim.addView(panel, new FrameLayout.LayoutParams(dp(300), WRAP, Gravity.CENTER));
        addView(scrim, new LayoutParams(MATCH, MATCH));
        // The scrim, not the panel, is stored, so dropCard fades and removes the dimmed backdrop
        // together with the card.
        card = scrim;
        // The panel grows from half size and full transparency to normal over 380 ms, overshooting
        // slightly before settling.
        panel.setScaleX(0.5f);
        panel.setScaleY(0.5f);
        panel.setAlpha(0f);
        panel.animate().scaleX(1f).scaleY(1f).alpha(1f)
             .setDuration(380L).setInterpolator(new OvershootInterpolator(1.5f)).start();
        // высота списка не больше 36% высоты слоя
        scroll.post(new MaxH(scroll, this));
        RocketSound.play("reward", 1f);
        // After 15 s the card is dropped only if it is still this scrim; if it was closed or
        // replaced, the timer does nothing.
        postDelayed(new Auto(this, scrim), 15_000L);
    }

    /** Плавно убирает карточку награды. */
    void dropCard() {
        // The card field is cleared before the fade, so repeated calls and the timer become
        // no-ops; the view stays attached until Remove runs at the fade's end.
        View c = card;
        if (c == null) return;
        card = null;
        c.animate().alpha(0f).setDuration(180L).withEndAction(new Remove(this, c)).start();
    }

    /** Три нарисованные коробки подарка над карточкой. */
    static final class GiftTop extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        GiftTop(Context ctx) { super(ctx); }

        private void box(Canvas c, float cx, float bottom, float size) {
            // Each box is size wide and 0.8 of size tall, with its bottom at the given line.
            RectF r = new RectF(cx - size / 2f, bottom - size * 0.8f, cx + size / 2f, bottom);
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    new int[]{0xFFC77DFF, 0xFF8B2BE8, 0xFF5B1FB5}, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, size * 0.06f, size * 0.06f, p);
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    new int[]{0xFFFFF3B0, 0xFFF6C043, 0xFFA86A00}, null, Shader.TileMode.CLAMP));
            // A vertical ribbon 0.16 of size wide crosses the lid band, which is 0.18 tall and
            // sticks out 0.04 on each side; the two ovals above the top form the bow.
            c.drawRect(cx - size * 0.08f, r.top, cx + size * 0.08f, r.bottom, p);
            c.drawRect(r.left - size * 0.04f, r.top, r.right + size * 0.04f, r.top + size * 0.18f, p);
            RectF b = new RectF(cx - size * 0.38f, r.top - size * 0.3f, cx, r.top + size * 0.02f);
            c.drawOval(b, p);
            b.set(cx, r.top - size * 0.3f, cx + size * 0.38f, r.top + size * 0.02f);
            c.drawOval(b, p);
            // The Paint is shared by all boxes and redraws, so its shader is cleared after each
            // box.
            p.setShader(null);
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The boxes sit at 98% of the height; the side boxes are 62% of the height and the
            // middle one 80%. In the 96dp view that is about 59.5dp and 76.8dp. The middle box is
            // drawn last so it covers both sides.
            float bt = h * 0.98f, sm = h * 0.62f, big = h * 0.8f;
            box(c, w * 0.25f, bt, sm);  // левая
            box(c, w * 0.75f, bt, sm);  // правая
            box(c, w * 0.5f, bt, big);  // средняя, крупнее
        }
    }

    /** Анимация входа с ракетой. */
    static final class EntryV extends View {
        final RocketEntryShow entryShow = new RocketEntryShow();
        /**
         * t0 is the start uptime, last is the previous frame time with 0 meaning no frame yet, and
         * roar records whether the launch sound already played.
         */
        private long t0 = 0;
        private long last = 0;
        private boolean roar = false;
        final NRocketFly host;

        EntryV(Context ctx, NRocketFly h) { super(ctx); host = h; }

        void begin(int lv, String name) {
            entryShow.begin(lv, name);
            t0 = SystemClock.uptimeMillis();
            last = 0;
            roar = false;
            setVisibility(View.VISIBLE);
            postInvalidateOnAnimation();
        }

        @Override protected void onDraw(Canvas c) {
            long now = SystemClock.uptimeMillis();
            float t = (now - t0) / 1000f;
            // The first frame steps 1/60 s; later steps use the real gap capped at 0.05 s, so a
            // 200 ms stall advances the animation by only 50 ms.
            float dt = last == 0 ? 1 / 60f : Math.min(0.05f, (now - last) / 1000f);
            last = now;
            if (!roar && t > 3.9f) { // звук старта
                // The flag makes the launch sound play once per entry, on the first frame after
                // 3.9 s.
                roar = true;
                RocketSound.play("launch", 0.7f);
            }
            // After 5.2 s the entry hides itself and lets the host decide whether the whole layer
            // can go.
            if (t > 5.2f) {
                setVisibility(View.GONE);
                host.maybeHide();
                return;
            }
            try {
                entryShow.draw(c, getWidth(), getHeight(), t, dt);
            } catch (Throwable x) {
                CrashLog.soft("rocket entry", x);
                setVisibility(View.GONE);
                host.maybeHide();
                return;
            }
            // Each frame schedules the next one, so the loop stops as soon as a frame returns
            // early.
            postInvalidateOnAnimation();
        }
    }

    /** Корона места в топе, рисует {@link RocketBadge}. */
    static final class Crown extends View {
        private final RocketBadge badge = new RocketBadge();
        final int rank;

        Crown(Context ctx, int rank) { super(ctx); this.rank = rank; }

        @Override protected void onDraw(Canvas c) {
            // The crown is centred and drawn at 90% of the view width.
            badge.crown(c, getWidth() / 2f, getHeight() / 2f, getWidth() * 0.9f, rank, false);
        }
    }

    /** Нарисованная монета. */
    static final class Coin extends View {
        private final RocketBadge badge = new RocketBadge();

        Coin(Context ctx) { super(ctx); }

        @Override protected void onDraw(Canvas c) {
            // The radius is 42% of the shorter side, so the coin fills 84% of the view.
            badge.coin(c, getWidth() / 2f, getHeight() / 2f,
                    Math.min(getWidth(), getHeight()) * 0.42f);
        }
    }

    static final class Show extends View {
        final RocketShow rocketShow = new RocketShow();
        final NRocketFly host;
        private long t0 = 0;
        private long last = 0;
        private float lastT = -1f;

        Show(Context ctx, NRocketFly h) { super(ctx); host = h; }

        /**
         * Width and height are at least 1, so the show gets a positive size even when the view has
         * not been laid out yet.
         */
        void begin(int lv, int seed, float resumeAt) {
            rocketShow.begin(lv, seed, Math.max(1, getWidth()), Math.max(1, getHeight()));
            // resumeAt is clamped to 0..12.3 s, so at least half a second plays before the 12.8 s
            // end: 20 becomes 12.3 and -3 becomes 0.
            float from = Math.max(0f, Math.min(12.3f, resumeAt));
            t0 = SystemClock.uptimeMillis() - (long) (from * 1000f); // внутренний t продолжает с from
            last = 0;
            // lastT starts just below the resume point, so the first cue query covers the span
            // from there to the first frame time.
            lastT = from - 0.01f;
            setVisibility(View.VISIBLE);
            postInvalidateOnAnimation();
        }

        @Override protected void onDraw(Canvas c) {
            long now = SystemClock.uptimeMillis();
            float t = (now - t0) / 1000f;
            float dt = last == 0 ? 1 / 60f : Math.min(0.05f, (now - last) / 1000f);
            last = now;
            // Cues are looked up for the span between the previous and current frame times; an
            // empty string means there is nothing to play.
            String cue = RocketShow.cue(lastT, t);
            lastT = t;
            if (cue.length() > 0) RocketSound.cue(cue);
            // Past 12.8 s the show ends: showEnded hides it, stops the sounds and shows any parked
            // reward.
            if (t > 12.8f) {
                host.showEnded();
                return;
            }
            try {
                rocketShow.draw(c, getWidth(), getHeight(), t, dt);
            } catch (Throwable x) {
                CrashLog.soft("rocket show", x);
                host.showEnded();
                return;
            }
            postInvalidateOnAnimation();
        }
    }

    private TextView tv(String s, float sp, int color, boolean bold) { return NUi.tv(getContext(), s, sp, color, bold); }

    /** URL фото профиля по ключу; без ключа — пустой массив. */
    private static String[] photo(String race) {
        // A null or empty key gives an empty array, so the avatar gets no photo URL.
        if (race == null || race.length() == 0) return new String[0];
        // The key is encoded with Api.enc before it goes into the photo path.
        return new String[]{Api.base() + "/api/profile/photo/" + Api.enc(race) + ".jpg"};
    }

    private int dp(float v) { return NUi.dp(v); }

    static final class Close implements OnClickListener {
        final NRocketFly host;
        Close(NRocketFly h) { host = h; }
        @Override public void onClick(View v) { host.dropCard(); }
    }

    static final class Auto implements Runnable {
        final NRocketFly host;
        final View scrim;
        Auto(NRocketFly h, View s) { host = h; scrim = s; }
        @Override public void run() {
            // The identity check keeps an old timer from closing a newer card shown after it was
            // scheduled.
            if (host.card == scrim) host.dropCard();
        }
    }

    /** Ограничивает высоту списка 36% высоты слоя. */
    static final class MaxH implements Runnable {
        final View v;
        final NRocketFly host;

        MaxH(View v, NRocketFly h) { this.v = v; host = h; }

        @Override public void run() {
            // The cap is 36% of the layer height, so a 2000 px layer allows 720 px; a taller list
            // is fixed at 720 and scrolls, while a shorter one keeps its wrap height.
            int cap = (int) (host.getHeight() * 0.36f);
            if (v.getHeight() > cap) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = cap;
                v.setLayoutParams(lp);
            }
        }
    }

    /** Удаляет погашенную карточку и при необходимости скрывает слой. */
    static final class Remove implements Runnable {
        final NRocketFly host;
        final View c;
        Remove(NRocketFly h, View c) { host = h; this.c = c; }
        @Override public void run() {
            // The faded card is detached first, so the maybeHide call that follows can hide the
            // layer.
            host.removeView(c);
            host.maybeHide();
        }
    }

    /** Отложенный запуск анимации входа. */
    static final class PlayEntry implements Runnable {
        final NRocketFly host;
        final int lv;
        final String name;

        PlayEntry(NRocketFly h, int lv, String name) { host = h; this.lv = lv; this.name = name; }

        /**
         * When this runs, playEntry still checks playing(), so an entry scheduled before a show
         * starts is dropped.
         */
        @Override public void run() { host.playEntry(lv, name); }
    }

    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
}
