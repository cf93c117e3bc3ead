/*
 * Builds a side column for the room screen out of four children placed by absolute margins: a Room
 * Support button, a four-slide game carousel, a round note button and a swipeable event card. The
 * apply method reads a JSON payload that places each child from its [l,t,w,h] dp array, picks the
 * carousel slide, fills the rocket charge bar and starts or stops the note spin. An apply call
 * with the same string as the previous call does nothing. Icon bitmaps live in the shared static
 * ICONS map, which is filled from bundled assets or by decode, and icon copies one cached bitmap
 * into its view. The event cards cycle on a main-thread Handler timer, which touches pause and
 * swipes re-arm.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NRoomSide extends FrameLayout {

    /**
     * Static and concurrent, so bitmaps put by decode are shared by every instance, and the
     * constructor reuses a cached entry instead of reading the asset again.
     */
    static final ConcurrentHashMap<String, Bitmap> ICONS = new ConcurrentHashMap<>();
    /**
     * When true, showIdx never settles on slide 0, the rocket, and moves to a neighbouring slide
     * instead.
     */
    static boolean HIDE_RK = false;

    private static final long FLIP_MS = 4500L;   // re-arm delay after a touch or swipe
    private static final long START_MS = 4000L;  // first auto-flip delay

    /**
     * A null slot is passed over by flip, fling and drag alike, and showCard returns early on one,
     * so an empty slot is never shown.
     */
    final Drawable[] cards = new Drawable[3];
    /**
     * CardTap reads this at tap time to pick the page to open.
     */
    int cardIdx = 0;
    /**
     * Bound to the main looper, so flipper and the card view changes it makes always run on the UI
     * thread.
     */
    private final Handler cardH = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks(flipper) cancels whichever flip is pending before a
     * new one is posted.
     */
    private final CardFlip flipper = new CardFlip(this);
    final MainActivity act;
    private final LinearLayout rspPanel;
    private final ImageView rspImg;
    private final Car car;
    private final FrameLayout muPanel;
    private final NIcon muIcon;
    private final ImageView cardView;

    /**
     * Every child starts at the top-left with a default size, and apply later moves and resizes
     * it. NUi.init(c) is called before any other NUi helper below.
     */
    public NRoomSide(Context c, final MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);

        // Room Support panel (rsp icon + label).
        rspPanel = new LinearLayout(c);
        rspPanel.setOrientation(LinearLayout.VERTICAL);
        rspPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        rspImg = new ImageView(c); rspImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rspPanel.addView(rspImg, new LinearLayout.LayoutParams(NUi.dp(46), NUi.dp(46)));
        TextView rspTxt = NUi.tv(c, "Room Support", 9, 0xFFFFE9A6, true);
        rspTxt.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 9f);
        rspTxt.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0xB3000000);
        rspTxt.setSingleLine(true);
        rspTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rt.topMargin = NUi.dp(1);
        rspPanel.addView(rspTxt, rt);
        rspPanel.setOnClickListener(new NRoomTop.Tap(a, "rsp"));
        // 54x60 dp is also the fallback size apply gives applyLayout for the rs array.
        addView(rspPanel, new FrameLayout.LayoutParams(NUi.dp(54), NUi.dp(60), Gravity.TOP|Gravity.LEFT));

        // 4-game arcade carousel
        car = new Car(c, a);
        // 58x84 dp matches the fallback apply uses for the car array.
        addView(car, new FrameLayout.LayoutParams(NUi.dp(58), NUi.dp(84), Gravity.TOP|Gravity.LEFT));

        // "mu" button with a note icon.
        muPanel = new FrameLayout(c);
        GradientDrawable md = new GradientDrawable();
        md.setShape(GradientDrawable.OVAL);
        md.setColor(0x8C14141E);
        md.setStroke(NUi.dp(1.5f), 0xFFE8E8E8);
        muPanel.setBackground(md);
        muIcon = new NIcon(c, "note", 0xFFFFFFFF, 21);
        muPanel.addView(muIcon, new FrameLayout.LayoutParams(NUi.dp(21), NUi.dp(21), Gravity.CENTER));
        muPanel.setOnClickListener(new NRoomTop.Tap(a, "mu"));
        // 40x40 dp matches the fallback apply uses for the mu array.
        addView(muPanel, new FrameLayout.LayoutParams(NUi.dp(40), NUi.dp(40), Gravity.TOP|Gravity.LEFT));

        // Event/promo cards: swipe to change, tap to open.
        cardView = new ImageView(c);
        cardView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Stays hidden until a payload carries an ry array.
        cardView.setVisibility(GONE);
        cards[0] = card(c, "events/card_gstar.webp");
        // The slot is left empty, so the timer and swipes skip it, while CardTap still maps index
        // 1 to RoyalCtl.
        cards[1] = null;          // royal slot
        cards[2] = card(c, "events/card_recharge.webp");
        final android.view.GestureDetector ryGd = new android.view.GestureDetector(c,
                new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onFling(android.view.MotionEvent d, android.view.MotionEvent m,
                                             float vx, float vy) {
                int dir = vx < 0 ? 1 : -1;       // fling left -> next, right -> prev
                // Adding cards.length before the modulo keeps the index non-negative: with cardIdx
                // 0 and dir -1, (0 - 1 + 3) % 3 = 2.
                int n = (cardIdx + dir + cards.length) % cards.length;
                // Walks at most cards.length steps in the same direction past null slots. Going
                // forward from 0, slot 1 is null, so n becomes 2.
                for (int i = 0; i < cards.length && cards[n] == null;
                     i++, n = (n + dir + cards.length) % cards.length) {}
                // If every other slot is null, the walk ends back on cardIdx and the card stays as
                // it is.
                if (n != cardIdx && cards[n] != null) { cardIdx = n; showCard(); }
                cardH.removeCallbacks(flipper);
                // Restarts the countdown at FLIP_MS, so the card just chosen gets a full interval
                // before the next automatic flip.
                cardH.postDelayed(flipper, FLIP_MS);
                return true;
            }
            @Override public boolean onSingleTapUp(android.view.MotionEvent e) {
                // Runs the same routing a click would, using the current cardIdx.
                new CardTap(NRoomSide.this).onClick(cardView);   // tap -> card page
                cardH.removeCallbacks(flipper);
                cardH.postDelayed(flipper, FLIP_MS);
                return true;
            }
        });
        cardView.setOnTouchListener(new android.view.View.OnTouchListener() {
            // X position at ACTION_DOWN, kept by this listener between events of one gesture.
            float sx = 0;
            @Override public boolean onTouch(android.view.View v,
                                             android.view.MotionEvent e) {
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    sx = e.getX();
                    cardH.removeCallbacks(flipper);      // pause the card flip while touched
                    // The timer is paused for the whole touch, and the parent is asked not to
                    // intercept the rest of the gesture, so a horizontal drag keeps reaching this
                    // listener.
                    if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // let the detector classify tap vs fling, then honour any real swipe we see
                boolean consumed = ryGd.onTouchEvent(e);
                // This handles an up or cancel that neither onFling nor onSingleTapUp consumed,
                // such as a slow drag. A drag of more than 18 dp still changes the card, using the
                // same null-skipping walk as onFling.
                if (!consumed && (e.getActionMasked() == android.view.MotionEvent.ACTION_UP
                        || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL)) {
                    float dx = e.getX() - sx;
                    if (Math.abs(dx) > NUi.dp(18)) {
                        int dir = dx < 0 ? 1 : -1;
                        int n = (cardIdx + dir + cards.length) % cards.length;
                        for (int i = 0; i < cards.length && cards[n] == null;
                             i++, n = (n + dir + cards.length) % cards.length) {}
                        if (n != cardIdx && cards[n] != null) { cardIdx = n; showCard(); }
                    }
                    cardH.removeCallbacks(flipper);
                    // Re-arms here because ACTION_DOWN removed the pending flip, whether or not
                    // the drag changed the card.
                    cardH.postDelayed(flipper, FLIP_MS);
                }
                // Always consumes, so the card view receives every event of the gesture.
                return true;
            }
        });
        showCard();
        // Shows cards[0] first. The first automatic flip comes after START_MS, and each later one
        // re-posts itself from flip.
        cardH.postDelayed(flipper, START_MS);
        addView(cardView, new FrameLayout.LayoutParams(NUi.dp(60), NUi.dp(80),
                Gravity.TOP|Gravity.LEFT));

        // load any bundled icons already cached (first paint before any apply)
        for (String k : new String[]{"rsp","rk","gb","tp","l7"}) {
            // A key already in ICONS is applied at once. Otherwise the bitmap is read from
            // sideic/<key>.png and cached, and a missing or undecodable file leaves the view
            // empty.
            if (ICONS.containsKey(k)) icon(k); else {
                try {
                    java.io.InputStream in = c.getAssets().open("sideic/" + k + ".png");
                    android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
                    in.close();
                    if (b != null) { ICONS.put(k, b); icon(k); }
                } catch (Exception ignore) { }
            }
        }
    }

    // Position a view from a [l,t,w,h] dp array; non-positive sizes fall back to the defaults.
    private static void applyLayout(View v, JSONArray a, int w, int h) {
        // Margins default to 0. For example, [10,20,0,70] with w 54 gives a left margin of 10 dp,
        // a top margin of 20 dp, a width of 54 dp and a height of 70 dp.
        ViewGroup.LayoutParams lp0 = v.getLayoutParams();
        // Does nothing unless the view already has FrameLayout params and the array has at least
        // four entries.
        if (!(lp0 instanceof FrameLayout.LayoutParams) || a == null || a.length() < 4) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lp0;
        // Forced to TOP|LEFT so the margins always measure from the top-left corner.
        lp.gravity = Gravity.TOP|Gravity.LEFT;
        lp.leftMargin = NUi.dp((float) a.optDouble(0, 0));
        lp.topMargin = NUi.dp((float) a.optDouble(1, 0));
        double pw = a.optDouble(2, w), ph = a.optDouble(3, h);
        lp.width = NUi.dp(pw > 0 ? (float) pw : w);
        lp.height = NUi.dp(ph > 0 ? (float) ph : h);
        v.setLayoutParams(lp);
    }

    // Grow the touch box sideways (centred) and to at least 62dp tall.
    private static void widen(View v, int extraDp) {
        ViewGroup.LayoutParams lp0 = v.getLayoutParams();
        if (!(lp0 instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lp0;
        // Half of the extra comes off the left margin, so the box grows equally on both sides.
        // With extraDp 26 the box moves 13 dp left and gets 26 dp wider, and a 60 dp height
        // becomes 62 dp. The params are changed in place, so apply calls this after applyLayout,
        // which resets the margin and width first.
        int extra = NUi.dp(extraDp);
        lp.leftMargin -= extra / 2;
        lp.width += extra;
        lp.height = Math.max(lp.height, NUi.dp(62));
        v.setLayoutParams(lp);
    }

    // Asset -> drawable; animated on API 28+, plain bitmap below.
    static Drawable card(Context c, String path) {
        // Returns null on any open or decode failure, which leaves that card slot empty, so the
        // flippers skip it.
        try {
            if (Build.VERSION.SDK_INT >= 28)
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(c.getAssets(), path));
            InputStream in = c.getAssets().open(path);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            if (b == null) return null;
            return new BitmapDrawable(c.getResources(), b);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Restarts AnimatedImageDrawable playback every time a card is shown, then runs a 260 ms
     * fade-in and grow from 35% alpha and 92% scale. A null slot keeps the previous image.
     */
    void showCard() {
        Drawable d = cards[cardIdx];
        if (d == null) return;
        cardView.setImageDrawable(d);
        if (Build.VERSION.SDK_INT >= 28 && d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) d).start();
        cardView.setAlpha(0.35f); cardView.setScaleX(0.92f); cardView.setScaleY(0.92f);
        cardView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).start();
    }

    // advance to the next non-empty card and re-arm the timer
    void flip() {
        // Steps forward past null slots. With cards {A, null, B}, cardIdx 0 goes through 1, which
        // is null, to 2, and from 2 it wraps to 0. It always posts itself again, so the cycle runs
        // until a touch removes the callback.
        int n = (cardIdx + 1) % cards.length;
        for (int i = 0; i < cards.length && cards[n] == null; i++) n = (n + 1) % cards.length;
        if (n != cardIdx && cards[n] != null) { cardIdx = n; showCard(); }
        cardH.postDelayed(flipper, 4000L);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        cardH.removeCallbacks(flipper);
        cardH.postDelayed(flipper, START_MS);
    }

    @Override protected void onDetachedFromWindow() {
        cardH.removeCallbacks(flipper);
        super.onDetachedFromWindow();
    }

    /**
     * Only fills the cache, and icon(key) must be called to show the bitmap. Bad base64 or
     * undecodable bytes leave any existing entry under that key unchanged.
     */
    static void decode(String key, String b64) {
        try {
            byte[] bs = Base64.decode(b64, Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(bs, 0, bs.length);
            if (b != null) ICONS.put(key, b);
        } catch (Exception ignore) { }
    }


    /**
     * One carousel page: a vertical column centred horizontally.
     */
    private static class Slide extends LinearLayout {
        Slide(Context c) { super(c); setOrientation(VERTICAL); setGravity(Gravity.CENTER_HORIZONTAL); }
    }


    /**
     * Four full-size slides stacked on top of each other. Only slide cur has the visible pose, and
     * the others are transparent, shifted 34 dp right and at 70% scale. A horizontal swipe changes
     * the slide, and a small tap opens the game for the current slide.
     */
    static class Car extends FrameLayout {
        final Slide[] slides = new Slide[4];      // 0 rk 1 greedy 2 teen 3 l7
        int cur = 0; boolean down = false; float downX, downY;
        final android.widget.FrameLayout barTrack; final android.view.View barFill;
        final ImageView rocketIcon, greedyBabyIcon, teenPattiIcon, luckyIcon;
        final MainActivity act;

        Car(Context c, MainActivity a) {
            super(c); this.act = a; setClickable(true);
            // The -1,-1 params are MATCH_PARENT, so all slides overlap and only their pose shows
            // which one is visible.
            for (int i = 0; i < 4; i++) { slides[i] = new Slide(c); addView(slides[i], new FrameLayout.LayoutParams(-1,-1)); }

            // rocket: art + charge bar under
            rocketIcon = new ImageView(c); rocketIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams ra = new LinearLayout.LayoutParams(NUi.dp(40), NUi.dp(56));
            ra.topMargin = NUi.dp(6); slides[0].addView(rocketIcon, ra);
            barTrack = new android.widget.FrameLayout(c);
            // slim translucent white track; fill is a yellow-to-orange gradient from the left.
            barTrack.setBackground(NUi.rect(0x47FFFFFF, 3));
            barFill = new android.view.View(c);
            android.graphics.drawable.GradientDrawable fd = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFD45A, 0xFFFF8A1F});
            fd.setCornerRadius(NUi.dp(3)); barFill.setBackground(fd);
            // Starts at zero width, and setPct sets the width later.
            barTrack.addView(barFill, new android.widget.FrameLayout.LayoutParams(0,-1));
            LinearLayout.LayoutParams ba = new LinearLayout.LayoutParams(NUi.dp(36), NUi.dp(5));
            ba.topMargin = NUi.dp(2); slides[0].addView(barTrack, ba);

            // greedy, teen patti, lucky 777: icon + title
            greedyBabyIcon = new ImageView(c); teenPattiIcon = new ImageView(c); luckyIcon = new ImageView(c);
            ImageView[] gi = {greedyBabyIcon, teenPattiIcon, luckyIcon};
            String[] gl = {"Greedy Baby","Teen Patti","Lucky 777"};
            for (int i = 0; i < 3; i++) {
                gi[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams ga = new LinearLayout.LayoutParams(NUi.dp(48), NUi.dp(48));
                ga.topMargin = NUi.dp(6); slides[i+1].addView(gi[i], ga);
                TextView gt = NUi.tv(c, gl[i], 9, -1, true);
                gt.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 9f);
                gt.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0xCC000000);
                LinearLayout.LayoutParams gta = new LinearLayout.LayoutParams(-2,-2); gta.topMargin = NUi.dp(3);
                slides[i+1].addView(gt, gta);
            }
            // Slides 1 to 3 start hidden, while slide 0 keeps its default visible pose to match
            // cur = 0.
            for (int i = 1; i < 4; i++) place(slides[i], false);
        }

        // alpha / slide / scale pose. translate is in dp (converted to px via NUi.dp).
        static void place(android.view.View v, boolean vis) {
            // vis true is the resting pose of the shown slide, and vis false is the hidden pose
            // that an incoming slide animates from.
            v.setAlpha(vis ? 1f : 0f);
            v.setTranslationX(vis ? 0 : NUi.dp(34));
            v.setScaleX(vis ? 1f : 0.7f);
            v.setScaleY(vis ? 1f : 0.7f);
        }

        void showIdx(int want, boolean anim) {
            // Wraps any index into 0..3, including negative ones: want -1 gives ((-1 % 4) + 4) % 4
            // = 3.
            int n = ((want % 4) + 4) % 4;
            // When the Rocket is hidden, slide past it.
            if (NRoomSide.HIDE_RK && n == 0) n = (cur == 1) ? 2 : (cur == 2 ? 3 : 1);
            if (n == cur) return;
            final Slide out = slides[cur], in = slides[n]; cur = n;
            // Without animation, every slide snaps straight to its final pose.
            if (!anim) { for (int i = 0; i < 4; i++) place(slides[i], i == n); return; }

            // incoming slides in from the right and grows while the outgoing slides
            // out to the left and shrinks, ~400 ms.
            in.animate().cancel(); out.animate().cancel();
            in.setAlpha(0f); in.setTranslationX(NUi.dp(34)); in.setScaleX(0.7f); in.setScaleY(0.7f);
            in.animate().alpha(1f).translationX(0).scaleX(1f).scaleY(1f)
              .setDuration(400).start();
            out.animate().alpha(0f).translationX(-NUi.dp(34)).scaleX(0.7f).scaleY(0.7f)
               .setDuration(400).start();
            // A third slide still animating from an earlier change is snapped hidden, so only two
            // slides are ever in motion.
            for (int i = 0; i < 4; i++) if (slides[i] != in && slides[i] != out) place(slides[i], false);
        }

        /**
         * Clamps to 0..100 and sets the fill width to that share of the 36 dp track, so 50 gives
         * 18 dp.
         */
        void setPct(float pct) {
            android.view.ViewGroup.LayoutParams lp = barFill.getLayoutParams();
            float p = Math.max(0f, Math.min(100f, pct));
            lp.width = (int) (NUi.dp(36) * p / 100f); barFill.setLayoutParams(lp);
        }

        // current key for tap routing
        String keyNow() { return cur == 0 ? "rk" : cur == 1 ? "greedy" : cur == 2 ? "tp" : "l7"; }

        /**
         * ACTION_DOWN returns true to receive the rest of the gesture. On ACTION_UP, a horizontal
         * move over 24 dp that exceeds the vertical move changes the slide. A move under 10 dp
         * both ways is a tap, which opens the current game, where key greedy opens GameWeb with
         * gb. Anything in between only snaps the slide back.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down = true; downX = e.getX(); downY = e.getY();
                    RoomViews.holdCar();              // hold the carousel while a finger is on it
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (!down) return false;
                    float dx = e.getX()-downX, dy = e.getY()-downY;
                    // Moves the slide by half of the finger's horizontal travel.
                    slides[cur].setTranslationX(dx * 0.5f);   // follow the finger a little
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!down) return false;
                    down = false; float dx = e.getX()-downX, dy = e.getY()-downY;
                    // Both up and cancel spring the slide back over 120 ms, but only ACTION_UP can
                    // change the slide or open a game.
                    slides[cur].animate().translationX(0).setDuration(120).start();
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (Math.abs(dx) > NUi.dp(24) && Math.abs(dx) > Math.abs(dy)) {
                            showIdx(cur + (dx < 0 ? 1 : -1), true);   // swipe = next / previous slide
                            // Called after showIdx, so the index it reports is the one after any
                            // HIDE_RK skip.
                            RoomViews.carSet(cur);                    // report the new slide
                        } else if (Math.abs(dx) < NUi.dp(10) && Math.abs(dy) < NUi.dp(10)) {
                            String k = keyNow();
                            if      (k.equals("rk")) RocketCtl.open();
                            else if (k.equals("greedy")) GameWeb.open("gb");
                            else if (k.equals("tp")) GameWeb.open("tp");
                            else if (k.equals("l7")) GameWeb.open("l7");
                        }
                    }
                    return true;
                }
            }
            // other actions are only taken while a gesture is in progress
            return down;
        }
    }

    /** Last applied payload; an identical payload is skipped. */
    private String last = "";

    /** Payload:
     *  {"show":bool,"rs":[l,t,w,h],"car":[...],"mu":[...],"ry":[...],"idx":0,
     *   "pct":0,"mv":1,"spin":0} */
    public void apply(String json) {
        // The raw string is compared, so the same content with different key order or spacing is
        // applied again. last is set before parsing, so a string that fails to parse is also
        // ignored if it comes again.
        if (json == null || json.equals(last)) return;   // identical payload -> nothing to do
        last = json;
        try {
            // The argument is parsed as a JSON object.
            JSONObject p = new JSONObject(json);
            boolean show = p.optBoolean("show", false);
            // A hidden payload only hides the whole column and stops the spin. Child positions
            // stay as they were.
            if (!show) { setVisibility(GONE); stopSpin(); return; }

            RoomLayout.side(act, p);

            // position each part from its [l,t,w,h] array
            applyLayout(rspPanel, p.optJSONArray("rs"), 54, 60);
            // wider and taller touch box so the Room Support column stays easy to press
            widen(rspPanel, 26);
            // The car and mu parts fall back to their constructor sizes and, unlike rspPanel, are
            // not widened.
            applyLayout(car, p.optJSONArray("car"),58, 84);
            applyLayout(muPanel, p.optJSONArray("mu"), 40, 40);
            JSONArray ry = p.optJSONArray("ry");
            // Whether the ry array is present alone decides if the event card is shown.
            if (ry != null) {
                applyLayout(cardView, ry, 60,80);
                cardView.setVisibility(VISIBLE);
            } else cardView.setVisibility(GONE);
            // Animates only when both the carousel and this column are visible, so a change made
            // while hidden snaps into place.
            car.showIdx(p.optInt("idx",0), car.getVisibility()==VISIBLE && getVisibility()==VISIBLE);
            car.setPct((float)p.optDouble("pct",0));
            // mv defaults to 1, so the note button is shown unless the payload sends another
            // value.
            muPanel.setVisibility(p.optInt("mv",1)==1 ? VISIBLE : GONE);
            if (p.optInt("spin",0)==1) startSpin(); else stopSpin();

            // Refresh icons already cached.
            for (String k: new String[]{"rsp","rk","gb","tp"}) icon(k);
            // Any exception from a malformed payload skips the rest of the update, including this
            // line.
            setVisibility(VISIBLE);
        } catch (Exception ignored) {}
    }

    /** Apply cached icons (keys: rsp, rk, gb, tp, l7). */
    public void icon(String key) {
        // Keys with no cached bitmap, and unknown keys, are ignored.
        android.graphics.Bitmap b = ICONS.get(key); if (b == null) return;
        if ("rsp".equals(key))           rspImg.setImageBitmap(b);       // Room Support glyph
        else if ("rk".equals(key))       car.rocketIcon.setImageBitmap(b);
        else if ("gb".equals(key))       car.greedyBabyIcon.setImageBitmap(b);
        else if ("tp".equals(key))       car.teenPattiIcon.setImageBitmap(b);
        else if ("l7".equals(key))       car.luckyIcon.setImageBitmap(b);
    }

    // spin FX on the note icon, driven by spin:1 in the payload. Kept lifecycle-bound via AnimLife.
    private android.animation.ObjectAnimator spinAnim;

    /**
     * The note is recoloured amber on every call, but the animator is built only once, so repeated
     * spin:1 payloads do not stack animators. It turns a full circle every 2.4 s at constant
     * speed, forever.
     */
    private void startSpin() {
        muIcon.set("note", 0xFFFFB020);                // spinning -> amber note
        if (spinAnim != null) return;
        spinAnim = android.animation.ObjectAnimator.ofFloat(muIcon, "rotation", 0f, 360f);
        spinAnim.setDuration(2400); spinAnim.setInterpolator(new android.view.animation.LinearInterpolator());
        spinAnim.setRepeatCount(android.animation.ObjectAnimator.INFINITE); spinAnim.start();
        AnimLife.bind(spinAnim);
    }

    /**
     * Cancelling leaves the icon at its last angle, so the rotation is reset to 0. Clearing the
     * reference makes the next startSpin build a fresh animator.
     */
    private void stopSpin() {
        muIcon.set("note", 0xFFFFFFFF);              // white note
        if (spinAnim != null) { spinAnim.cancel(); spinAnim = null; muIcon.setRotation(0f); }
    }

    // ======================================================================
    //  Card flipper — 4s timer; fade-in; swipe/tap pause-and-resume.
    // ======================================================================


    static class CardFlip implements Runnable {
        /**
         * Lets the Handler call flip on its owner, and is the single Runnable that is posted and
         * removed.
         */
        final NRoomSide s;
        CardFlip(NRoomSide s) { this.s = s; }
        @Override
        public void run() { s.flip(); }
    }

    /** Tap -> open the page for the shown card. */
    static class CardTap implements View.OnClickListener {
        final NRoomSide s;
        CardTap(NRoomSide s) { this.s = s; }
        @Override
        public void onClick(View v) {
            // Index 1 opens RoyalCtl, 0 opens EvCtl with gstar, and any other index opens it with
            // recharge.
            if (s.cardIdx == 1)
                RoyalCtl.open();   // Royal Room
            else
                EvCtl.open(s.cardIdx == 0 ? "gstar" : "recharge");
        }
    }

}
