/*
 * Renders a room's seat area from a JSON snapshot. apply passes the raw text to SeatsData.build
 * and compares the result with the last one. It then either rebuilds every row and cell, or only
 * moves the view, swaps changed avatar photos and refreshes speaking states. Per-slot arrays hold
 * the ripple, avatar, ring and photo signature of each cell, indexed 0..15 for grid seats and
 * 16..17 for the top row; discN and emoV are indexed by seat number instead. emoFrames or emoStrip
 * must fill the shared EMOF cache before emoPlay runs, because a missing key plays nothing.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room seat grid: optional top row (up to 2 seats) plus up to 16 regular seats,
 * with speaking ripples, frames, crowns, badges and emote overlays.
 */
public class NRoomSeats extends LinearLayout {
    // Emote frame cache: key -> frames cut from a vertical sprite sheet.
    static final HashMap<String, Bitmap[]> EMOF = new HashMap<>();

    /**
     * Supplies the root view that emote overlays are added to; when it or its root is null,
     * emoPlay falls back to this view's parent.
     */
    final MainActivity act;
    /**
     * Last structural signature built. A different signature forces build; an equal one takes the
     * cheap moveTop plus updatePhotos path.
     */
    private String layoutSigLast = "";
    /**
     * Number of grid seats in the current layout, capped at 16. It bounds the speaking-state loop
     * in apply and the photo loop in updatePhotos.
     */
    private int cnt = 0;
    /**
     * Sized 20 so the grid slots 0..15 and top slots 16..17 share one index space; build nulls
     * every entry before re-creating cells.
     */
    private final Ripple[] ripA = new Ripple[20];
    private final NAvatar[] avA = new NAvatar[20];
    /**
     * Per-slot JSON text of the last photo list given to the avatar. updatePhotos reloads a photo
     * only when this text changes.
     */
    private final String[] usig = new String[20];
    private final GradientDrawable[] ringBg = new GradientDrawable[20];
    /**
     * Idle ring stroke color per slot. setOn restores it when a seat stops speaking.
     */
    private final int[] ringBase = new int[20];
    private int ringW = 2;
    private final View[] discN = new View[20];          // seat disc by seat number - emote anchor
    private final ImageView[] emoV = new ImageView[20]; // running emote overlay by seat number
    /**
     * Raw JSON from the last apply, replayed by again() while SeatsData still reports a pending
     * hold.
     */
    private String lastRaw = null;
    /**
     * Output of SeatsData.build last rendered. An identical result while visible skips all view
     * work; it is reset to empty when the area is hidden so the next snapshot re-renders.
     */
    private String lastBuilt = "";
    /**
     * A single Runnable instance so removeCallbacks can cancel an earlier scheduled retry before a
     * new one is posted.
     */
    private final Runnable again = new Again(this);
    /**
     * Set from "thr" == 1 on each build. It switches to the chair backdrop, smaller top-row cells
     * and a width guess based on columns.
     */
    private boolean tightMode = false;
    /**
     * Column count and side padding (dp) of the current build, read by cellWidthGuess to estimate
     * a cell's width before layout.
     */
    private int curCols = 4;
    private float curPl = 10.0f;

    /**
     * Seat backdrop drawn behind the disc in tight mode: a rounded backrest, two arm rests and a
     * front cushion, all sized as fractions of the view.
     */
    static final class Chair extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectF = new RectF();
        Chair(Context c) { super(c); }
        /**
         * Every part is placed as a fraction of the view's own width and height, so the chair
         * scales with the layout params set in cell.
         */
        @Override protected void onDraw(Canvas canvas) {
            final float width = getWidth();
            final float height = getHeight();
            final float radius = width * 0.16f;
            // The shader is replaced before each shape, and cleared at the end so the shared Paint
            // does not keep the last gradient.
            paint.setShader(new LinearGradient(0, 0, 0, height, 0xFFD8263F, 0xFF7E0C1E, Shader.TileMode.CLAMP));
            rectF.set(width * 0.14f, 0, width * 0.86f, height * 0.8f);
            canvas.drawRoundRect(rectF, radius, radius, paint);
            paint.setShader(new LinearGradient(0, height * 0.5f, 0, height, 0xFFB8162E, 0xFF5E0814, Shader.TileMode.CLAMP));
            rectF.set(0, height * 0.42f, width * 0.2f, height);
            canvas.drawRoundRect(rectF, radius * 0.7f, radius * 0.7f, paint);
            rectF.set(width * 0.8f, height * 0.42f, width, height);
            canvas.drawRoundRect(rectF, radius * 0.7f, radius * 0.7f, paint);
            paint.setShader(new LinearGradient(0, height * 0.7f, 0, height, 0xFFE33A52, 0xFF8E1024, Shader.TileMode.CLAMP));
            rectF.set(width * 0.12f, height * 0.72f, width * 0.88f, height);
            canvas.drawRoundRect(rectF, radius * 0.8f, radius * 0.8f, paint);
            paint.setShader(null);
        }
    }

    /**
     * Clipping is turned off so ripples, frames, crowns and badges that sit outside their cells
     * stay visible.
     */
    public NRoomSeats(Context context, MainActivity activity) {
        super(context);
        act = activity;
        NUi.init(context);
        setOrientation(VERTICAL);
        setClipChildren(false); setClipToPadding(false);
    }

    // Cut a vertical sprite sheet into equal-height frames and cache them under id.
    static void emoFrames(String id, Bitmap sheet, int frames) {
        // Returns without caching on a null sheet or a frame count below 1; the cache keeps
        // whatever the id held before.
        if (sheet == null || frames < 1) return;
        try {
            // Integer division drops leftover rows. For example, a 1000 px tall sheet with 3
            // frames gives 333 px frames, and the last pixel row is never used.
            final int fh = sheet.getHeight() / frames;
            if (fh < 1) return;
            final Bitmap[] out = new Bitmap[frames];
            for (int i = 0; i < frames; i++) {
                out[i] = Bitmap.createBitmap(sheet, 0, i * fh, sheet.getWidth(), fh);
            }
            // All reads and writes of EMOF take its lock, so frames can be cached from a thread
            // other than the one playing them.
            synchronized (EMOF) { EMOF.put(id, out); }
        } catch (Throwable ig) { /* bozuk sheet - sessiz geç */ }
    }
    /**
     * Same slicing as emoFrames, but first decodes the sheet from Base64 text. Decode failures and
     * undecodable images are swallowed and leave the cache unchanged.
     */
    static void emoStrip(String id, String b64, int frames) {
        try {
            final byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            final Bitmap sheet = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (sheet == null || frames < 1) return;
            final int fh = sheet.getHeight() / frames;
            if (fh < 1) return;
            final Bitmap[] out = new Bitmap[frames];
            for (int i = 0; i < frames; i++) out[i] = Bitmap.createBitmap(sheet, 0, i * fh, sheet.getWidth(), fh);
            synchronized (EMOF) { EMOF.put(id, out); }
        } catch (Throwable ig) { /* bozuk strip - sessiz geç */ }
    }

    public void clearEmo() {
        // Starts at 1 because emoV is indexed by seat number and emoPlay rejects seat 0.
        for (int i = 1; i < emoV.length; i++) if (emoV[i] != null) { new EmoRm(emoV[i]).run(); emoV[i] = null; }
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
        if (v != VISIBLE) clearEmo();
    }

    /** emoA = "seat|key|durationMs|repeat"; plays the cached frames over the seat disc. */
    public void emoPlay(String emoA) {
        try {
            // A malformed string or a non-numeric field throws inside the try and is swallowed, so
            // a bad message plays nothing.
            if (!VrCtl.roomVisible() || getVisibility() != VISIBLE) return;
            final String[] p = emoA.split("\\|");
            final int seatN = Integer.parseInt(p[0]);
            final int durationMs = Integer.parseInt(p[2]);
            final int repeat = Math.max(1, Integer.parseInt(p[3]));
            // Seat numbers 1..19 match the range cell uses when it fills discN.
            if (seatN < 1 || seatN > 19) return;
            Bitmap[] pack;
            synchronized (EMOF) { pack = EMOF.get(p[1]); }
            if (pack == null || pack.length == 0) return;
            // discN can hold discs from an earlier build that were removed; isShown is false for
            // those, so a stale entry is rejected here.
            final View seat = discN[seatN];
            if (seat == null || !seat.isShown() || seat.getWidth() == 0) return;
            // Only one emote per seat: a running overlay is stopped and removed before the new one
            // is added.
            if (emoV[seatN] != null) { new EmoRm(emoV[seatN]).run(); emoV[seatN] = null; }
            final ViewGroup root = (act != null && act.root != null) ? act.root : (ViewGroup) getParent();
            if (root == null) return;
            final int[] rc = new int[2], mp = new int[2];
            seat.getLocationInWindow(rc); root.getLocationInWindow(mp);
            // The overlay is 1.5 times the disc width, and its height keeps the frame's aspect
            // ratio. For example, a 100 px disc with 200x240 frames gives 150x180.
            final int ww = Math.round(seat.getWidth() * 1.5f);
            final int hh = Math.round((float) (pack[0].getHeight() * ww) / pack[0].getWidth());
            final AnimationDrawable ad = new AnimationDrawable();
            // Splits the total duration evenly over the frames, with at least 20 ms each. For
            // example, 1200 ms over 8 frames gives 150 ms per frame.
            final int per = Math.max(20, durationMs / pack.length);
            for (int i = 0; i < pack.length; i++)
                ad.addFrame(new BitmapDrawable(getResources(), pack[i]), per);
            // The animation loops; the repeat count only decides when EmoOut ends it.
            ad.setOneShot(false);
            final ImageView emo = new ImageView(getContext());
            emo.setImageDrawable(ad); emo.setClickable(false);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ww, hh);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Converts the disc's window position into a margin inside the root. It subtracts the
            // root's own window position and padding, then centers the overlay on the disc.
            lp.leftMargin = rc[0] - mp[0] - root.getPaddingLeft() + seat.getWidth() / 2 - ww / 2;
            lp.topMargin = rc[1] - mp[1] - root.getPaddingTop() + seat.getHeight() / 2 - hh / 2;
            // overlay goes directly above this view in the root
            final int nins = root.indexOfChild(this);
            // Falls back to the end of the root when this view is not a direct child of it.
            root.addView(emo, nins >= 0 ? nins + 1 : root.getChildCount(), lp);
            emoV[seatN] = emo;
            ad.start();
            // The fade starts 250 ms before the loops end, so the 250 ms fade finishes on time;
            // the wait is at least 600 ms. For example, 1200 ms with repeat 2 waits 2150 ms.
            emo.postDelayed(new EmoOut(emo), Math.max(600, (long) durationMs * repeat - 250));
        } catch (Throwable ig) { }
    }

    /** Center of seat n (1..16) in window coordinates; null if that seat is not shown. */
    int[] seatCenter(int n) {
        // Only grid seat numbers qualify, even though discN also stores top-row discs up to 19.
        if (n < 1 || n > 16) return null;
        View s = discN[n];
        if (s == null || !s.isShown() || s.getWidth() == 0) return null;
        int[] rc = new int[2];
        s.getLocationInWindow(rc);
        return new int[]{rc[0] + s.getWidth() / 2, rc[1] + s.getHeight() / 2};
    }

    /**
     * Retry hook posted by apply: it drops any other queued retry, then re-runs the last raw JSON
     * while the view is visible.
     */
    void again() {
        removeCallbacks(again);
        if (lastRaw != null && getVisibility() == VISIBLE) {
            apply(lastRaw);
        }
    }

    // Signature of everything that needs a full rebuild when it changes.
    private static String structSig(JSONObject o) {
        // Covers the layout numbers plus each seat's number, type, name, frame, mute, badge and
        // crown. It leaves out "top", "u" and "on", so moving the view, changing a photo or
        // changing speaking state never forces a rebuild.
        StringBuilder b = new StringBuilder(256);
        b.append(o.optInt("cols", 4)).append('|').append(o.optInt("sz", 0)).append('|').append(o.optInt("ch", 0))
         .append('|').append(o.optInt("rg", 0)).append('|').append(o.optDouble("fs", 0))
         .append('|').append(o.optDouble("pl", 0)).append('|').append(o.optDouble("pt", 0));
        // A null slot still adds a ';' so that shifting seats within the array changes the
        // signature.
        JSONArray S = o.optJSONArray("s");
        if (S != null) {
            b.append('#').append(S.length());
            for (int i = 0; i < S.length(); i++) {
                JSONObject c = S.optJSONObject(i);
                if (c == null) { b.append(';'); continue; }
                b.append(';').append(c.optInt("n", 0)).append(',').append(c.optString("t", "")).append(',').append(c.optString("nm", "")).append(',').append(c.optString("e", "")).append(',').append(c.optString("fr", "")).append(',').append(c.optInt("mu", 0)).append(',').append(c.optString("gb", "")).append(',').append(c.optString("gc", "")).append(',').append(c.optString("cr", ""));
                JSONArray fg = c.optJSONArray("fg");
                if (fg != null) b.append(',').append(fg.toString());
            }
        }
        return b.toString();
    }

    /**
     * Crown pulse animators of the current cells, cancelled by stopCpAnims before each rebuild and
     * on detach.
     */
    private final ArrayList<ObjectAnimator> cpAnims = new ArrayList<>();

    /**
     * Entry point for new seat data: renders it, then schedules a 300 ms retry while SeatsData
     * reports members with a pending hold.
     */
    public void apply(String j) {
        if (j == null) return;
        lastRaw = j;
        // The current wall-clock time is passed in, so the same raw input can build differently
        // later, which is why again() replays it.
        final String bu = SeatsData.build(j, System.currentTimeMillis());
        // An unchanged build only short-circuits while visible; a hidden view with the same data
        // is still re-rendered and shown.
        if (bu != null && bu.equals(lastBuilt) && getVisibility() == VISIBLE) {
            removeCallbacks(again);
            if (SeatsData.hasMembers() && SeatsData.holdPending()) postDelayed(again, 300);
            return;
        }
        try {
            final JSONObject o = new JSONObject(bu);
            // A missing or false "show" hides the area and clears lastBuilt, so the same data
            // arriving later is not skipped.
            if (!o.optBoolean("show", false)) {
                lastBuilt = "";
                removeCallbacks(again);
                setVisibility(GONE);
                return;
            }
                // Recorded before the views are touched; an exception below is caught, and the
                // catch clears it again.
                lastBuilt = bu;
                final JSONArray on = o.optJSONArray("on");
                final JSONArray tsA = o.optJSONArray("topS");
                // The top-row array is appended in full, so any change in it, including photos,
                // rebuilds the layout.
                final String sig = structSig(o) + "|T:" + (tsA != null ? tsA.toString() : "");
                // A different signature rebuilds everything; otherwise only the top margin and
                // changed photos are updated on the existing cells.
                if (!sig.equals(layoutSigLast)) {
                    layoutSigLast = sig;
                    build(o);
                } else {
                    moveTop(o);
                    updatePhotos(o);
                }
                // Speaking flags are positional: entry n of "on" drives grid slot n, and a missing
                // entry counts as silent.
                for (int n = 0; n < cnt; n++) setOn(n, on != null && on.optInt(n, 0) == 1);
                final JSONArray tOn = o.optJSONArray("topOn");
                // Top-row flags map to slots 16 and 17 and are capped at two, matching the top-row
                // cells built.
                if (tOn != null) for (int s = 0; s < tOn.length() && s < 2; s++) setOn(16 + s, tOn.optInt(s, 0) == 1);
                // Runs on every render, so a changed "clip" or "top" takes effect without a
                // rebuild.
                applyClip(o);
                setVisibility(VISIBLE);
            removeCallbacks(again);
            if (SeatsData.hasMembers() && SeatsData.holdPending()) postDelayed(again, 300);
        } catch (Exception ignore) { lastBuilt = ""; layoutSigLast = ""; }
    }

    // "clip" > 0: limit the view height to (clip - top) dp and clip drawing below it.
    private void applyClip(JSONObject o) {
        // Only acts when the parent is a FrameLayout, matching moveTop and build.
        final ViewGroup.LayoutParams _lp = getLayoutParams();
        if (!(_lp instanceof FrameLayout.LayoutParams)) return;
        final int clipPx = o.optInt("clip", 0);
        int targetH = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (clipPx > 0) {
            // The visible height is clip minus the top offset, in dp, and at least 1 px. For
            // example, clip 300 with top 120 gives NUi.dp(180).
            targetH = Math.max(1, NUi.dp((float) (clipPx - o.optDouble("top", 120))));
        }
        if (_lp.height != targetH) {
            _lp.height = targetH;
            setLayoutParams(_lp);
        }
        if (clipPx > 0) {
            // The huge left, right and top bounds clip only below targetH, so badges and ripples
            // that reach above the cells still draw.
            setClipBounds(new Rect(-10000, -10000, 10000, targetH));
        } else {
            setClipBounds(null);
        }
    }

    /**
     * Moves the view vertically by the "top" value in dp, which defaults to 120.
     */
    private void moveTop(JSONObject o) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
        final int newTop = NUi.dp((float) o.optDouble("top", 120));
        // Changes of 2 dp or less are ignored to avoid a relayout for tiny shifts.
        if (Math.abs(flp.topMargin - newTop) > NUi.dp(2)) {
            flp.topMargin = newTop;
            setLayoutParams(flp);
        }
    }

    // Reload avatars whose photo list changed, without rebuilding the layout.
    private void updatePhotos(JSONObject o) {
        // Walks grid slots, then top slots, in the same order and indexes as build used, so JSON
        // entry i matches avA[i].
        final JSONArray S = o.optJSONArray("s");
        if (S == null) return;
        for (int i = 0; i < cnt && i < 16 && i < S.length(); i++) {
            final NAvatar a = avA[i];
            if (a == null) continue;
            final JSONObject j = S.optJSONObject(i);
            if (j == null) continue;
            final JSONArray uA = j.optJSONArray("u");
            final String sig = (uA == null) ? "" : uA.toString();
            // Compares the JSON text of the photo list, so even a reordered list counts as a
            // change.
            if (sig.equals(usig[i])) continue;
            usig[i] = sig;
            setPhoto(a, j);
        }
        final JSONArray tS = o.optJSONArray("topS");
        // Top-row entries live at slots 16 and 17; at most two are checked.
        for (int s = 0; tS != null && s < tS.length() && s < 2; s++) {
            final NAvatar a = avA[16 + s];
            if (a == null) continue;
            final JSONObject j = tS.optJSONObject(s);
            if (j == null) continue;
            final JSONArray uA = j.optJSONArray("u");
            final String sig = (uA == null) ? "" : uA.toString();
            if (sig.equals(usig[16 + s])) continue;
            usig[16 + s] = sig;
            setPhoto(a, j);
        }
    }

    /**
     * Loads the photo list and "e" into the avatar, and puts an oval gradient placeholder behind
     * it.
     */
    private static void setPhoto(NAvatar a, JSONObject j) {
        final JSONArray uA = j.optJSONArray("u");
        final int m = (uA == null) ? 0 : uA.length();
        final String[] u = new String[m];
        // A null entry in "u" becomes an empty string, so the array always has one slot per JSON
        // entry.
        for (int k = 0; k < m; k++) u[k] = uA.optString(k, "");
        a.set(u, j.optString("e", ""), 0, -1f);
        final GradientDrawable ph = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[]{0xFFD8B090, 0xFF6A4A3A});
        ph.setShape(GradientDrawable.OVAL);
        a.setBackground(ph);
    }

    /** Speaking state: ripple on/off and ring color. */
    private void setOn(int i, boolean on) {
        // Slots without a cell keep null entries, so this is a no-op for empty slots or indexes
        // beyond the current layout.
        if (ripA[i] != null) ripA[i].set(on);
        // Speaking seats get one fixed stroke color; silent seats go back to the idle color chosen
        // in cell.
        if (ringBg[i] != null) ringBg[i].setStroke(NUi.dp(1.5f), on ? 0xFF37E8A0 : ringBase[i]);
    }

    /**
     * Each cancel is guarded so one failing animator cannot stop the others from being cancelled.
     */
    private void stopCpAnims() {
        for (int j = 0; j < cpAnims.size(); j++) {
            try { cpAnims.get(j).cancel(); } catch (Throwable ignore) {}
        }
        cpAnims.clear();
    }
    /**
     * Cancels the endless crown pulses so they stop running once the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() { stopCpAnims(); super.onDetachedFromWindow(); }

    /** Full rebuild: optional top row, then the seat grid. */
    private void build(JSONObject o) throws Exception {
        // Old crown animators are cancelled before their views are removed, and the per-slot
        // arrays are cleared so setOn and updatePhotos never reach removed views.
        final Context c = getContext();
        stopCpAnims();
        removeAllViews();
        for (int j = 0; j < 20; j++) { ripA[j] = null; ringBg[j] = null; avA[j] = null; usig[j] = null; }
        final ViewGroup.LayoutParams _rlp = getLayoutParams();
        if (_rlp instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) _rlp;
            // Sets the top margin directly, so a rebuild always lands at the new "top" without the
            // 2 dp tolerance moveTop uses.
            flp.topMargin = NUi.dp((float) o.optDouble("top", 120));
            setLayoutParams(flp);
        }
        // Columns are at least 1, which keeps the row division below from dividing by zero.
        final int cols = Math.max(1, o.optInt("cols", 4));
        tightMode = (o.optInt("thr", 0) == 1);
        // The column count is also written into PkCtl.cols as shared static state.
        curCols = cols; curPl = (float) o.optDouble("pl", 10.0); PkCtl.cols = cols;
        // Missing size values default by column count: five columns get smaller discs, cells, row
        // gaps and fonts than any other count.
        final float sz = (float) o.optDouble("sz", cols == 5 ? 46 : 56);
        final float ch = (float) o.optDouble("ch", cols == 5 ? 72 : 82);
        final float rg = (float) o.optDouble("rg", cols == 5 ? 14 : 16);
        final float fs = (float) o.optDouble("fs", cols == 5 ? 11.5 : 13);
        setPadding(NUi.dp((float) o.optDouble("pl", 10)), NUi.dp((float) o.optDouble("pt", 10)),
            NUi.dp((float) o.optDouble("pl", 10)), 0);

        final JSONArray rtA = o.optJSONArray("topS");
        // The top row is centered and holds at most two fixed-width cells, using slots 16 and 17.
        if (rtA != null && rtA.length() > 0) {
            final LinearLayout rowT = new LinearLayout(c);
            rowT.setOrientation(HORIZONTAL); rowT.setGravity(Gravity.CENTER_HORIZONTAL);
            rowT.setClipChildren(false);
            final int slotsT = Math.min(rtA.length(), 2);
            // In tight mode the top disc is capped at 40 dp and the cell is 22 dp taller than the
            // disc; otherwise it is a fixed 52 dp disc in a 74 dp cell.
            final float szT = tightMode ? Math.min(sz, 40f) : 52f;
            final float chT = tightMode ? szT + 22f : 74f;
            final float fsT = tightMode ? 10.5f : 12f;
            final int cellW = tightMode ? NUi.dp(74) : NUi.dp(88);
            final int cellGapTop = tightMode ? NUi.dp(14) : NUi.dp(18);
            for (int s = 0; s < slotsT; s++) {
                final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(cellW, NUi.dp(chT));
                if (s > 0) p.leftMargin = cellGapTop;
                rowT.addView(cell(c, 16 + s, rtA.getJSONObject(s), szT, chT, fsT), p);
            }
            final LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, NUi.dp(chT));
            rp.bottomMargin = NUi.dp(4); addView(rowT, rp);
        }
        final JSONArray S = o.optJSONArray("s");
        // Seats past 16 in "s" are dropped, since only slots 0..15 belong to the grid.
        cnt = (S == null) ? 0 : Math.min(S.length(), 16);
        // Ceiling division. For example, 10 seats in 4 columns give 3 rows, and the last row gets
        // 2 seats plus 2 placeholders.
        final int rows = (cnt + cols - 1) / cols;
        for (int r = 0; r < rows; r++) {
            final LinearLayout row = new LinearLayout(c);
            row.setOrientation(HORIZONTAL); row.setClipChildren(false);
            final LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, NUi.dp(ch));
            if (r > 0) rp.topMargin = NUi.dp(rg);
            addView(row, rp);
            for (int cIdx = 0; cIdx < cols; cIdx++) {
                final int i = r * cols + cIdx;
                // Every cell has weight 1 and zero width, so the columns split the row width
                // evenly.
                final LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, NUi.dp(ch), 1f);
                if (i < cnt) {
                    row.addView(cell(c, i, S.getJSONObject(i), sz, ch, fs), cp);
                } else {
                    // Empty columns still take a share, so a short last row stays aligned with the
                    // rows above.
                    row.addView(new View(c), cp);             // boş kolon placeholder
                }
            }
        }
    }

    /** One seat cell: ripple, disc (avatar or lock/mic icon), ring, mute badge, frame, name, crown, badge. */
    private View cell(Context c, final int i, JSONObject j, float sz, float ch, float fs) {
        // "t" selects the disc content: "u" shows an avatar, "l" a lock icon, anything else a mic
        // icon.
        final String t = j.optString("t", "m");
        // The seat number defaults to the slot index plus 1. It is what a tap reports and what
        // discN and emotes use.
        final int num = j.optInt("n", i + 1);
        final FrameLayout cell = new FrameLayout(c); cell.setClipChildren(false);
        // A tap reports the seat number, not the slot index.
        cell.setOnClickListener(new SeatTap(act, num));

        // The chair is added first so it draws beneath everything else in the cell; it starts 0.10
        // of the disc above the cell top.
        if (tightMode) {
            final View chair = new Chair(c);
            final FrameLayout.LayoutParams cphp = new FrameLayout.LayoutParams(
                NUi.dp(sz * 1.42f), NUi.dp(sz * 1.18f), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            cphp.topMargin = NUi.dp(-sz * 0.10f); cell.addView(chair, cphp);
        }
        // The ripple view is 48 dp larger than the disc and offset up by 24 dp, so its center
        // matches the disc center. Its base radius equals the disc radius, so the rings grow from
        // the disc edge.
        final Ripple rip = new Ripple(c, NUi.dp(sz) / 2f);
        ripA[i] = rip;
        final FrameLayout.LayoutParams rfp = new FrameLayout.LayoutParams(
            NUi.dp(sz + 48), NUi.dp(sz + 48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        rfp.topMargin = NUi.dp(-24); cell.addView(rip, rfp);

        final FrameLayout disc = new FrameLayout(c);
        cell.addView(disc, new FrameLayout.LayoutParams(
            NUi.dp(sz), NUi.dp(sz), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Overwrites any earlier disc stored for the same number.
        if (num >= 1 && num <= 19) discN[num] = disc;

        // Avatar seats also record their photo signature here, so the first updatePhotos after a
        // build does not reload unchanged photos.
        if ("u".equals(t)) {
            final NAvatar av = new NAvatar(c, (int) sz, -1f);
            final JSONArray uA = j.optJSONArray("u");
            avA[i] = av; usig[i] = (uA == null) ? "" : uA.toString();
            setPhoto(av, j);
            disc.addView(av, new FrameLayout.LayoutParams(NUi.dp(sz), NUi.dp(sz)));
            // Avatar seats get a fully transparent idle ring, so the ring only shows while the
            // seat is speaking.
            ringBase[i] = 0x00FFFFFF;
        } else {
            disc.setBackground(NUi.oval(0x42FFFFFF));
            final NIcon ic = new NIcon(c, "l".equals(t) ? "lock" : "mic", 0xFFFFFFFF, (int) (sz * 0.5f));
            disc.addView(ic, new FrameLayout.LayoutParams(NUi.dp(sz * 0.5f), NUi.dp(sz * 0.5f), Gravity.CENTER));
            final int vip = j.optInt("vip", 0);
            // "vip" 1 and 2 pick their own idle ring colors; any other value gets a translucent
            // white ring.
            ringBase[i] = vip == 1 ? 0xDDFFD86A : (vip == 2 ? 0xDDFF85C0 : 0x80FFFFFF);
        }
        final View ring = new View(c);
        final GradientDrawable rg = new GradientDrawable();
        rg.setShape(GradientDrawable.OVAL); rg.setColor(0x00000000);
        // The ring is a stroked oval laid over the disc, and the drawable is kept so setOn can
        // restroke it in place.
        rg.setStroke(NUi.dp(1.5f), ringBase[i]); ringBg[i] = rg; ring.setBackground(rg);
        disc.addView(ring, new FrameLayout.LayoutParams(-1, -1));

        if (j.optInt("mu", 0) == 1) {
            final TextView mu = NUi.tv(c, "\uD83D\uDD07", 10, 0xFFFFFFFF, false);
            mu.setGravity(Gravity.CENTER); mu.setIncludeFontPadding(false);
            final GradientDrawable mbg = new GradientDrawable();
            mbg.setShape(GradientDrawable.OVAL); mbg.setColor(0xFFE03131);
            mbg.setStroke(NUi.dp(1.5f), 0xFFFFFFFF); mu.setBackground(mbg);
            final int ms = NUi.dp(20);
            final FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(ms, ms, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // With centered gravity, the left margin shifts the badge right by 0.36 of the disc,
            // and its bottom sits 2 dp below the disc.
            mlp.topMargin = NUi.dp(sz) - ms + NUi.dp(2); mlp.leftMargin = NUi.dp(sz * 0.36f);
            cell.addView(mu, mlp); mu.setTranslationZ(NUi.dp(1));       // ring üstünde
        }

        final String fr = j.optString("fr", "");
        float fBot = 0;   // frame bottom in px, used to place the name below it
        if (fr.length() > 0) {
            // "fg" = frame geometry in percent of the disc size: left, top, width, height
            final SeatFrameImg fv = new SeatFrameImg(c, cell, sz, -16.5f);
            fv.setScaleType(ImageView.ScaleType.FIT_XY);
            float fpx = -16.5f, fpy = -16.5f, fdx = 133, fdy = 133;
            final JSONArray fg = j.optJSONArray("fg");
            // A custom geometry is used only when "fg" has exactly four values; otherwise the
            // frame spans 133% of the disc, starting 16.5% above and to the left.
            if (fg != null && fg.length() == 4) { fpx = (float) fg.optDouble(0); fpy = (float) fg.optDouble(1); fdx = (float) fg.optDouble(2); fdy = (float) fg.optDouble(3); }
            final float szpx = NUi.dp(sz);
            final FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                (int) (szpx * fdx / 100f), (int) (szpx * fdy / 100f), Gravity.TOP | Gravity.LEFT);
            // The disc is centered in the cell, so the frame's left edge adds half the guessed
            // extra cell width. FrameFix corrects this once the real width is known.
            fp.leftMargin = (int) (szpx * fpx / 100f + (cellWidthGuess(c, sz) - szpx) / 2f); fp.topMargin = (int) (szpx * fpy / 100f);
            fv.setLayoutParams(fp);
            // fBot is the frame's bottom edge in px. For example, with NUi.dp(sz) = 112 and the
            // defaults, 112 * 116.5 / 100 gives about 130.
            fBot = szpx * (fpy + fdy) / 100f;
            final JSONArray fuA = j.optJSONArray("fru");
            final String[] frU;
            // "fru" lists image sources for the frame; when it is missing or empty, the single
            // "fr" value is used.
            if (fuA != null && fuA.length() > 0) {
                frU = new String[fuA.length()];
                for (int fi = 0; fi < frU.length; fi++) frU[fi] = fuA.optString(fi, "");
            } else frU = new String[]{fr};
            NImg.load(fv, frU, 512);
            cell.addView(fv);
            frameFix(cell, fv, sz, fpx, fpy, fdx, fdy);
        }

        final TextView nm = NUi.tv(c, j.optString("nm", ""), fs, 0xFFFFFFFF, false);
        nm.setGravity(Gravity.CENTER); nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setShadowLayer(NUi.dp(3), 0, NUi.dp(1), 0x8C000000);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, NUi.dp(17), Gravity.TOP);
        // The name sits 9 dp above the frame bottom but is clamped between 7 and 22 dp below the
        // disc. For example, 112 px discs at 2 px per dp give 126 px, then 112 px, and the result
        // stays 126.
        lp.topMargin = Math.min(Math.max(NUi.dp(sz + 7), (int) fBot - NUi.dp(9)), NUi.dp(sz + 22));
        lp.leftMargin = NUi.dp(2); lp.rightMargin = NUi.dp(2);
        cell.addView(nm, lp);

        final String crU = j.optString("cr", "");
        if (crU.length() > 0) {
            final ImageView crv = new ImageView(c);
            crv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final int crSz = NUi.dp(sz * 0.66f);
            final FrameLayout.LayoutParams crLp = new FrameLayout.LayoutParams(crSz, crSz,
                Gravity.TOP | Gravity.RIGHT);
            // The negative right margin lets half the crown stick out past the cell's right edge,
            // with its center level with the disc center.
            crLp.rightMargin = -crSz / 2;
            crLp.topMargin = NUi.dp(sz / 2f) - crSz / 2;
            cell.addView(crv, crLp);
            NImg.load(crv, new String[]{crU}, 256);
            // Raising the whole cell keeps the overhanging crown drawn above neighbouring cells.
            cell.setTranslationZ(NUi.dp(2));
            // endless pulse of the crown
            final ObjectAnimator cpA = ObjectAnimator.ofPropertyValuesHolder(crv,
                PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.1f),
                PropertyValuesHolder.ofFloat("translationY", NUi.dp(2), -NUi.dp(2)));
            // One 900 ms swing from small to large, reversed forever, so a full pulse takes 1800
            // ms.
            cpA.setDuration(900);
            cpA.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            cpA.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            // Kept in cpAnims so the next build or a detach can cancel it; otherwise it would keep
            // running after the cell is gone.
            cpAnims.add(cpA);
            cpA.start();
            AnimLife.bind(cpA);
        }

        final String gb = j.optString("gb", "");
        if (gb.length() > 0) {
            // "gc" equal to "l" picks the alternate badge text color; any other value, including
            // the default "w", picks the first one.
            final TextView gv = NUi.tv(c, gb, 14, "l".equals(j.optString("gc", "w")) ? 0xFFFF8F8F : 0xFFFFE14D, true);
            gv.setGravity(Gravity.CENTER); gv.setBackground(NUi.rect(0x9E000000, 10));
            gv.setPadding(NUi.dp(8), 0, NUi.dp(8), 0);
            final FrameLayout.LayoutParams gvl = new FrameLayout.LayoutParams(-2, NUi.dp(18), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The badge sits 20 dp above the cell top and relies on clipping being off to be
            // visible.
            gvl.topMargin = NUi.dp(-20); cell.addView(gv, gvl);
        }
        return cell;
    }

    /** Re-centers the frame horizontally once the cell's real width is known. */
    private void frameFix(final FrameLayout cell, final ImageView fv, final float sz, final float fpx, final float fpy, final float fdx, final float fdy) {
        // The listener runs on every layout of the cell, including later size changes, not just
        // the first layout.
        cell.addOnLayoutChangeListener(new FrameFix(fv, sz, fpx));
    }
    /** Estimated cell width before layout. */
    private float cellWidthGuess(Context c, float sz) {
        // In tight mode the estimate is the screen width minus both side paddings, divided by the
        // columns; otherwise it is a quarter of the screen width.
        return tightMode ? (c.getResources().getDisplayMetrics().widthPixels - NUi.dp(curPl) * 2f) / Math.max(1, curCols)
                         : c.getResources().getDisplayMetrics().widthPixels / 4f;
    }

    /** Frame image that re-places itself from the measured geometry of the loaded image. */
    static class SeatFrameImg extends ImageView {
        /**
         * curL is the frame's left offset in percent of the disc. FrameFix reads it so that
         * re-centering keeps the measured offset rather than the initial one.
         */
        final FrameLayout cell; final float sz; float curL;
        private Drawable lastDrawable; private Bitmap lastBitmap;
        SeatFrameImg(Context c, FrameLayout cell, float sz, float startLeft) { super(c); this.cell = cell; this.sz = sz; this.curL = startLeft; }
        /**
         * Both image entry points feed the placement, so the frame fits whichever way the loader
         * delivers the image.
         */
        @Override public void setImageBitmap(Bitmap bm) { super.setImageBitmap(bm); fit(bm); }
        @Override public void setImageDrawable(Drawable d) { super.setImageDrawable(d);
            if (d instanceof BitmapDrawable) { fit(((BitmapDrawable) d).getBitmap()); return; }
            // Non-bitmap drawables use geometry from NFrameFit.geoOf. lastDrawable skips placing
            // the same drawable twice.
            if (d != null && d != lastDrawable) { lastDrawable = d; lastBitmap = null; place(NFrameFit.geoOf(d)); }
        }
        private void fit(Bitmap bm) {
            // Measured geometry is cached in NFrameFit.GEO per bitmap, so each bitmap is measured
            // once; a null measurement leaves the layout unchanged.
            if (bm == null || bm == lastBitmap) return; lastBitmap = bm; lastDrawable = null; float[] g = NFrameFit.GEO.get(bm);
            if (g == null) { g = NFrameFit.measure(bm); if (g != null) NFrameFit.GEO.put(bm, g); }       place(g);
        }
        // g = left, top, width, height in percent of the disc size
        private void place(float[] g) {
            if (g == null) return;
            curL = g[0];
            final float szpx = NUi.dp(sz);
            final ViewGroup.LayoutParams lp = getLayoutParams();
            if (!(lp instanceof FrameLayout.LayoutParams)) return;
            final FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) lp;
            // Before the cell is laid out its width is taken as the disc width, which makes the
            // centering term zero until FrameFix runs.
            final int cw0 = cell.getWidth(); final int cw = (cw0 <= 0) ? (int) szpx : cw0;
            fp.width = Math.round(szpx * g[2] / 100f); fp.height = Math.round(szpx * g[3] / 100f);
            // Same formula as the initial placement in cell: the left offset in percent of the
            // disc plus half the extra cell width beyond the disc.
            fp.leftMargin = Math.round(szpx * g[0] / 100f + (cw - szpx) / 2f);
            fp.topMargin = Math.round(szpx * g[1] / 100f);
            setLayoutParams(fp);
        }
    }

    /**
     * Re-centers the frame each time its cell is laid out, using the cell's real width.
     */
    static class FrameFix implements OnLayoutChangeListener {
        final ImageView fv; final float sz; final float fpx; FrameFix(ImageView fv, float sz, float fpx) { this.fv = fv; this.sz = sz; this.fpx = fpx; }
        @Override public void onLayoutChange(View cell, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
            // The cell width comes from the new bounds; a zero width is ignored.
            final int cw = r - l; if (cw <= 0) return; final float szpx = NUi.dp(sz);
            final ViewGroup.LayoutParams lp = fv.getLayoutParams(); if (!(lp instanceof FrameLayout.LayoutParams)) return;
            final FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) lp;
            // Uses the measured left offset from SeatFrameImg when available, and the JSON offset
            // otherwise.
            final int nl = (int) (szpx * (fv instanceof SeatFrameImg ? ((SeatFrameImg) fv).curL : fpx) / 100f + (cw - szpx) / 2f);
            if (fp.leftMargin != nl) { fp.leftMargin = nl; fv.setLayoutParams(fp); }
        }
    }

    /**
     * Forwards the posted retry to again(); it is created once per view so removeCallbacks can
     * find it.
     */
    static class Again implements Runnable {
        final NRoomSeats o; Again(NRoomSeats seats) { o = seats; }
        @Override public void run() { o.again(); }
    }

    static class SeatTap implements View.OnClickListener {
        final MainActivity activity; final int n;
        SeatTap(MainActivity activity, int n) { this.activity = activity; this.n = n; }
        /**
         * Only the seat number is passed on; the stored activity is not used by this listener.
         */
        @Override public void onClick(View view) { SeatCtl.tap(n); }
    }

    /** Two expanding, fading rings around a speaking seat. */
    static final class Ripple extends View {
        /**
         * r is the disc radius in px; both rings start at this edge.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float r; private boolean on = false;
        Ripple(Context c, float radius) { super(c); r = radius; p.setStyle(Paint.Style.FILL); }

        void set(boolean b) { if (b == on) return; on = b; invalidate(); }
        @Override protected void onDraw(Canvas cv) {
            if (!on) return;
            // t goes from 0 to 1 every 1300 ms, driven by the clock rather than an animator, so
            // every speaking seat pulses in step.
            final float t = (SystemClock.uptimeMillis() % 1300) / 1300f;
            final float cx = getWidth() / 2f, cy = getHeight() / 2f, d = NUi.dp(1);
            // The outer ring grows to 24 dp past the disc while its alpha falls from 0x59 to 0.
            // For example, at t = 0.5 it is 12 dp out with alpha 0x2C.
            p.setColor((int) (0x59 * (1f - t)) << 24 | 0x37E8A0); cv.drawCircle(cx, cy, r + 24 * d * t, p);
            p.setColor((int) (0x8C * (1f - t)) << 24 | 0x37E8A0); cv.drawCircle(cx, cy, r + 12 * d * t, p);
            // Asks for another frame only while on, so the loop stops by itself once set(false)
            // triggers a final draw that returns early.
            postInvalidateOnAnimation();
        }
    }

    /** Stops the emote animation and removes its overlay. */
    static final class EmoRm implements Runnable {
        /**
         * Stopping the AnimationDrawable first halts frame switching before the view is detached.
         */
        final ImageView v; EmoRm(ImageView vv) { v = vv; }
        public void run() { try { if (v.getDrawable() instanceof AnimationDrawable) ((AnimationDrawable) v.getDrawable()).stop(); } catch (Throwable ig) { }
            // A view that has no parent is skipped, so running this twice on the same overlay is
            // harmless.
            final ViewGroup p = (ViewGroup) v.getParent(); if (p != null) p.removeView(v); }
    }

    /** Fades the emote overlay out, then removes it. */
    static final class EmoOut implements Runnable {
        /**
         * Scheduled by emoPlay after the overlay's loops have run.
         */
        final ImageView v; EmoOut(ImageView vv) { v = vv; }
        /**
         * If the fade cannot start, the overlay is removed at once so it is never left on screen.
         */
        public void run() { try { v.animate().alpha(0f).setDuration(250).withEndAction(new EmoRm(v)).start(); } catch (Throwable ig) { new EmoRm(v).run(); } }
    }
}
