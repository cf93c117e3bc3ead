/*
 * Full-screen photo cropper overlay. open reads a JSON options string and takes the bitmap that
 * decode left in pending. Area shows that bitmap behind a fixed frame where the user pans and
 * pinches, and save cuts out the region behind the frame on a background thread. Pinch gestures
 * and the seek bar both zoom through Area.setScale, and syncBar mirrors pinch zoom back onto the
 * bar. The request id is captured when a cut starts and checked again in done, so a result that
 * belongs to an earlier request is dropped.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Native image cropper shown as a full-screen overlay. The user drags /
 * pinches the photo to frame it, then taps <b>Save</b>; the framed region is
 * resized to the requested output size and handed back as a base64 JPEG
 * data URL.
 *
 * <p>The chosen aspect ratio drives the on-screen frame, so what the user
 * sees is what is returned:
 * {@code srcRect = (-offX/(base*scale), -offY/(base*scale),
 * frame.w/(base*scale), frame.h/(base*scale))}.
 */
public class NCrop extends FrameLayout {

    /**
     * Used by Cut to get back onto the UI thread with runOnUiThread.
     */
    final MainActivity act;

    private final LinearLayout col;
    private final Area         area;
    private final SeekBar      zoom;
    private final TextView     title;

    private Bitmap   bmp;          // source photo (decoded for display)
    /**
     * Id of the current request, 0 when idle. done compares incoming results against it and passes
     * only negative ids on to CropKit.finish.
     */
    private int      id   = 0;
    private int      outWidth  = 256;
    private int      outHeight = 256;
    /**
     * Frame width divided by height, kept within 0.2..5 by open.
     */
    private float    aspect    = 1f;
    private float    quality   = 0.82f;
    /**
     * Set by save and cleared by open or done, so tapping Save again while Cut runs does nothing.
     */
    private boolean  busy      = false;

    /** Decoded source hand-off for the next {@link #open}. */
    static volatile Bitmap pending;

    public NCrop(Context c, MainActivity a) {
        super(c);
        act = a;
        NUi.init(c);

        setBackgroundColor(0xFF0D0B14); // opaque so the page underneath is hidden
        setClickable(true);
        // Empty listener on the overlay itself, so taps that miss the controls are consumed here.
        setOnClickListener(new Eat());

        col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(col, new LayoutParams(-1, -1));

        title = NUi.tv(c, "Adjust photo", 18f, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = NUi.dp(20f);
        col.addView(title, tp);

        TextView hint = NUi.tv(c, "Drag to move, zoom to fit", 13f, 0xFFB9B3CC, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
        hp.topMargin = NUi.dp(4f);
        col.addView(hint, hp);

        area = new Area(c, this);
        col.addView(area, new LinearLayout.LayoutParams(-1, 0, 1f)); // flex

        // Zoom slider (1x .. 4x). Pinching on the photo also drives it.
        LinearLayout barRow = new LinearLayout(c);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        barRow.setGravity(Gravity.CENTER_VERTICAL);
        barRow.addView(NUi.tv(c, "\u2212", 22f, 0xFFFFFFFF, false));
        zoom = new SeekBar(c);
        // Progress 0..300 maps to zoom 1 + progress/100, which is the same 1..4 range that
        // Area.setScale clamps to.
        zoom.setMax(300);
        zoom.setOnSeekBarChangeListener(new Zoom(this));
        barRow.addView(zoom, new LinearLayout.LayoutParams(0, -2, 1f));
        barRow.addView(NUi.tv(c, "+", 22f, 0xFFFFFFFF, false));
        // The slider row, and the button row below that reuses bp.width, is the screen width minus
        // 48dp, capped at 340dp.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels - NUi.dp(48f), NUi.dp(340f)), -2);
        bp.topMargin = NUi.dp(8f);
        col.addView(barRow, bp);

        // Cancel / Save
        LinearLayout btnRow = new LinearLayout(c);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = NUi.tv(c, "Cancel", 16f, 0xFFFFFFFF, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(NUi.rect(0xFF3A3452, 24f));
        cancel.setOnClickListener(new Btn(this, false));
        TextView save = NUi.tv(c, "Save", 16f, 0xFFFFFFFF, true);
        save.setGravity(Gravity.CENTER);
        GradientDrawable sg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFF9A3C, 0xFFFF6A1F});
        sg.setCornerRadius(NUi.dp(24f));
        save.setBackground(sg);
        save.setOnClickListener(new Btn(this, true));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, NUi.dp(48f), 1f);
        cl.rightMargin = NUi.dp(6f);
        btnRow.addView(cancel, cl);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, NUi.dp(48f), 1f);
        sl.leftMargin = NUi.dp(6f);
        btnRow.addView(save, sl);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(bp.width, -2);
        brp.topMargin = NUi.dp(14f);
        brp.bottomMargin = NUi.dp(18f);
        col.addView(btnRow, brp);

        // Starts hidden; open makes it visible.
        setVisibility(GONE);
    }

    /** Decodes base64 image data and holds it for the next {@link #open}. */
    static void decode(String base64) {
        // Any failure, including bad base64 or running out of memory, leaves pending null.
        // BitmapFactory also returns null for bytes it cannot decode, and in that case open ends
        // the request empty.
        try { byte[] b = Base64.decode(base64, Base64.DEFAULT); pending = BitmapFactory.decodeByteArray(b, 0, b.length); }
        catch (Throwable t) { pending = null; }
    }

    /**
     * Maps the zoom back to progress, so scale 2.5 gives 150. Zoom ignores changes it did not get
     * from the user, so this call does not loop back into setScale.
     */
    void syncBar() { zoom.setProgress(Math.round((area.scale - 1f) * 100f)); }

    /** True while the editor is on-screen. */
    public boolean showing() { return getVisibility() == VISIBLE; }

    public void open(String optsJson) {
        try {
            JSONObject o = new JSONObject(optsJson);
            // A request still on-screen is finished empty before the new one takes over.
            if (showing() && id < 0) {
                CropKit.finish(id, "");
            }
            // Missing fields fall back to their defaults. Malformed JSON makes open return from
            // the catch without showing anything.
            id = o.optInt("id", 0);
            // Aspect is "width/height"; clamp to a sane band. Width x Height the
            // output bitmap is resized to.
            aspect    = (float) Math.max(0.2, Math.min(5.0, o.optDouble("ar", 1.0)));
            outWidth  = Math.max(16, Math.min(2048, o.optInt("ow", 256)));
            // Height defaults to width divided by aspect, so ow 512 with ar 2 gives oh 256. Both
            // sides are clamped to 16..2048.
            outHeight = Math.max(16, Math.min(2048, o.optInt("oh", Math.round(outWidth / aspect))));
            quality   = (float) Math.max(0.3, Math.min(1.0, o.optDouble("q", 0.82)));
            title.setText(o.optString("title", "Adjust photo"));
        } catch (Exception e) { return; }
        // The hand-off is used only once. A second open with no new decode finds null and ends the
        // request empty.
        bmp = pending; pending = null;
        if (bmp == null) { done(id, ""); return; } // nothing to edit -> cancel

        // Reset so Save works for the new request.
        busy = false;
        // Insets are applied once the view has been laid out.
        col.setPadding(NUi.dp(16f), 0, NUi.dp(16f), 0);
        post(new Pad(this));

        // This is not a user change, so Zoom ignores it. place is what actually sets scale back to
        // 1.
        zoom.setProgress(0);
        // save and onDraw do nothing until Place has run place after layout and set ready again.
        area.ready = false;
        setVisibility(VISIBLE);
        bringToFront();

        // Posted so that place sees the laid-out size. onSizeChanged covers any later resize.
        area.post(new Place(area));
        setAlpha(0f); animate().alpha(1f).setDuration(150).start();
    }

    /** Crop the framed region out of the source, resize it, return base64. */
    void save() {
        // The ready check stops save from using frame and offsets before place has computed them.
        if (busy || bmp == null || area.ready == false) return;
        busy = true;
        // Source-rect = the part of the image behind the frame window.
        float s = area.base * area.scale;                 // display px per source px
        // Offsets are never positive, so negating them gives how far the image extends left of and
        // above the frame. For example, base 0.3 and scale 2 give s 0.6; offX -180 then gives sx
        // 300, and a 300px-wide frame gives sw 500.
        int sx = Math.round((-area.offX) / s);
        int sy = Math.round((-area.offY) / s);
        int sw = Math.round(area.frame.width()  / s);
        int sh = Math.round(area.frame.height() / s);
        // Rounding can push the rect past the bitmap. The clamps keep sx inside the image and sw
        // between 1 and the width left to the right of sx, and do the same vertically.
        sx = Math.max(0, Math.min(bmp.getWidth()  - 1, sx));
        sy = Math.max(0, Math.min(bmp.getHeight() - 1, sy));
        sw = Math.max(1, Math.min(bmp.getWidth()  - sx, sw));
        sh = Math.max(1, Math.min(bmp.getHeight() - sy, sh));
        final Rect src = new Rect(sx, sy, sx + sw, sy + sh);
        // Copied into locals so that a later open cannot change this job. A quality of 0.82
        // becomes 82.
        final int fid = id, ow = outWidth, oh = outHeight, q = Math.round(quality * 100f);
        Thread t = new Thread(new Cut(this, bmp, src, fid, ow, oh, q));
        // A daemon thread, so a running encode does not keep the process alive.
        t.setDaemon(true); t.start();
    }

    void cancel() { done(id, ""); }

    /** Hardware back key -> behave like Cancel. */
    public void back() { cancel(); }

    /**
     * Results whose id no longer matches the current request are ignored. Otherwise the overlay is
     * hidden and id, busy and bmp are reset. Only a negative id is also passed to CropKit.finish
     * with the url, which is empty on cancel or failure.
     */
    void done(int fid, String url) {
        if (fid != id) return;
        if (fid < 0) {
            id = 0; busy = false; bmp = null;
            setVisibility(GONE);
            CropKit.finish(fid, url);
            return;
        }
        id = 0; busy = false; bmp = null;
        setVisibility(GONE);
    }

    // ── Interactive viewport: pan + pinch-zoom ──────────
    static class Area extends View {
        /**
         * Area reads bmp and aspect through crop. It draws the bitmap at base*scale with its
         * top-left corner at the frame origin plus offX/offY, and touch input edits those values.
         */
        final NCrop        crop;
        final Paint        paint  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Matrix       matrix = new Matrix();
        final RectF        frame  = new RectF();   // output window (view px)
        final Path         hole   = new Path();    // off-frame area (EVEN_ODD)
        final ScaleGestureDetector sgd;

        float  base  = 1f;   // fit scale (view px per source px)
        float  scale = 1f;   // user zoom (>=1)
        float  offX  = 0f, offY  = 0f;              // image top-left, frame-relative
        /**
         * False until place has run for the current bitmap. It gates both drawing and saving.
         */
        boolean ready = false;

        // Single-finger pan bookkeeping.
        float  lastX, lastY;
        /**
         * The pointer whose movement drives the pan; -1 before the first touch.
         */
        int    activeId = -1;

        Area(Context c, NCrop cropRef) {
            super(c);
            crop = cropRef;
            sgd = new ScaleGestureDetector(c, new Pinch(this));
        }

        /** Corner radius of the frame: smaller for wide aspects, larger for square / tall ones. */
        float radius() {
            // aspect = W/H.
            float rr = crop.aspect > 1.01f ? 16f : 26f;
            return NUi.dp(rr);
        }

        /**
         * Returns early, leaving ready false, while the view has no size yet or there is no
         * bitmap.
         */
        void place() {
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0 || crop.bmp == null) return;

            float fw, fh;
            // Wide frames get more horizontal room.
            if (crop.aspect > 1f) {
                // Take aspect 2 as an example: the frame gets up to 92% of the view width or
                // 400dp, and its height is half that. If that height exceeds 90% of the view, the
                // width is shrunk to keep the ratio.
                fw = Math.min(w * 0.92f, NUi.dp(400f));
                fh = fw / crop.aspect;
                if (fh > h * 0.90f) { fh = h * 0.90f; fw = fh * crop.aspect; }
            } else {
                // Square and tall frames get up to 80% of the width or 320dp, with the same height
                // cap.
                fw = Math.min(w * 0.8f, NUi.dp(320f));
                fh = fw / crop.aspect;
                if (fh > h * 0.9f) { fh = h * 0.9f; fw = fh * crop.aspect; }
            }
            // Centres the frame in the view.
            frame.set((w - fw) / 2f, (h - fh) / 2f, (w + fw) / 2f, (h + fh) / 2f);

            // max makes the image cover the frame on both axes. A 2000x1000 photo in a 300x300
            // frame gives max(0.15, 0.3) = 0.3, so it appears 600x300 on screen.
            float fit = Math.max(fw / crop.bmp.getWidth(), fh / crop.bmp.getHeight());
            base  = fit;
            scale = 1f;
            // Centres the image on the frame. For that example offX = (300 - 600) / 2 = -150 and
            // offY = 0.
            offX  = (fw - crop.bmp.getWidth()  * base) / 2f;
            offY  = (fh - crop.bmp.getHeight() * base) / 2f;
            ready = true;

            // Off-frame wash, with a hole the same shape as the frame.
            hole.reset();
            hole.setFillType(Path.FillType.EVEN_ODD);
            hole.addRect(0, 0, w, h, Path.Direction.CW);
            // Under EVEN_ODD, the area covered by both the full rect and the round rect is left
            // unfilled, which cuts the hole out of the wash.
            hole.addRoundRect(frame, radius(), radius(), Path.Direction.CW);
            invalidate();
        }

        /** Clamp offsets so the image always covers the frame. */
        void clamp() {
            if (crop.bmp == null) return;
            float s = base * scale;
            float iw = crop.bmp.getWidth() * s;
            float ih = crop.bmp.getHeight() * s;
            // offX stays between frame width minus image width and 0. A 600px-wide image in a
            // 300px frame allows -300..0.
            offX = Math.min(0f, Math.max(frame.width()  - iw, offX));
            offY = Math.min(0f, Math.max(frame.height() - ih, offY));
        }

        void setScale(float sf, float pivotX, float pivotY) {
            // The offset update keeps the image point under the frame-relative pivot fixed. Going
            // from scale 1 to 2 at pivot 150 with offX -150 gives k 2 and offX 150 - 300*2 = -450.
            float next = Math.max(1f, Math.min(4f, sf));
            float k = next / scale;
            offX = pivotX - (pivotX - offX) * k;
            offY = pivotY - (pivotY - offY) * k;
            scale = next;
            clamp();
            invalidate();
        }

        /**
         * Any resize rebuilds the frame and resets zoom to 1.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); place(); }

        @Override protected void onDraw(Canvas canvas) {
            if (crop.bmp == null || ready == false) return;
            float s = base * scale;
            // Scale first, then translate, so the offsets are in view pixels rather than source
            // pixels.
            matrix.reset();
            matrix.postScale(s, s);
            matrix.postTranslate(frame.left + offX, frame.top + offY);
            paint.setAlpha(255);
            canvas.drawBitmap(crop.bmp, matrix, paint);

            // Dim the area outside the frame.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB30D0B14);
            canvas.drawPath(hole, paint);

            // Frame outline, lined up with the cut-out hole.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(NUi.dp(2f));
            paint.setColor(0xB3FFFFFF);
            canvas.drawRoundRect(frame, radius(), radius(), paint);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // The detector sees every event first, so pinches are tracked while the switch below
            // handles panning.
            sgd.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Index 0 is the only pointer at ACTION_DOWN.
                    activeId = e.getPointerId(0);
                    lastX = e.getX();
                    lastY = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pan only with exactly one finger and no pinch in progress.
                    if (e.getPointerCount() == 1 && sgd.isInProgress() == false) {
                        int idx = e.findPointerIndex(activeId);
                        if (idx >= 0) {
                            float x = e.getX(idx), y = e.getY(idx);
                            // Deltas are measured from the same pointer's last position and then
                            // clamped.
                            offX += x - lastX;
                            offY += y - lastY;
                            lastX = x; lastY = y;
                            clamp();
                            invalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Re-home the pan reference so lifting a finger mid-pan never snaps the image.
                    int idx = (e.getActionIndex() == 0) ? 1 : 0;
                    // On POINTER_UP the lifted pointer is still counted, so the other of the first
                    // two pointers is picked. On POINTER_DOWN pointer 0 stays the reference.
                    if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) idx = 0;
                    if (idx < e.getPointerCount()) {
                        activeId = e.getPointerId(idx);
                        lastX = e.getX(idx); lastY = e.getY(idx);
                    }
                    break;
                }
                default: break;
            }
            // Returning true claims the gesture, so MOVE and UP events keep arriving.
            return true;
        }
    }

    static class Pinch extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final Area area;
        Pinch(Area a) { super(); area = a; }
        @Override public boolean onScale(ScaleGestureDetector d) {
            // The focus is converted from view coordinates to frame-relative ones, the space
            // offX/offY use, before zooming.
            area.setScale(area.scale * d.getScaleFactor(), d.getFocusX() - area.frame.left, d.getFocusY() - area.frame.top);
            area.crop.syncBar();
            return true;
        }
    }

    static class Zoom implements SeekBar.OnSeekBarChangeListener {
        final NCrop crop;
        Zoom(NCrop c) { crop = c; }
        @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
            // Skips programmatic changes such as syncBar and the reset in open.
            if (u == false) return;
            // Slider zoom pivots on the frame centre in frame-relative coordinates.
            float cx = crop.area.frame.width() / 2f, cy = crop.area.frame.height() / 2f;
            crop.area.setScale(1f + p / 100f, cx, cy);
        }
        @Override public void onStartTrackingTouch(SeekBar b) { }
        @Override public void onStopTrackingTouch(SeekBar b)  { }
    }

    static class Btn implements View.OnClickListener {
        final NCrop crop; final boolean save;
        Btn(NCrop c, boolean s) { crop = c; save = s; }
        @Override public void onClick(View v) { if (save) crop.save(); else crop.cancel(); }
    }

    static class Eat implements View.OnClickListener {
        @Override public void onClick(View v) { /* swallow taps */ }
    }

    /** Applies the safe-area top / bottom padding once the view is laid out. */
    static class Pad implements Runnable {
        final NCrop crop;
        Pad(NCrop c) { crop = c; }
        @Override public void run() {
            // The first two entries of need are used as top and bottom padding, and the horizontal
            // padding matches what open sets.
            int[] p = NPage.need(crop);
            crop.col.setPadding(NUi.dp(16f), p[0], NUi.dp(16f), p[1]);
        }
    }

    /** Final step: resize the frame region and JPEG->base64 it, off the UI thread. */
    static class Cut implements Runnable {
        final NCrop  crop; final Bitmap src; final Rect srcRect;
        final int id, ow, oh, q;
        Cut(NCrop c, Bitmap s, Rect r, int i, int w, int h, int qq) {
            crop = c; src = s; srcRect = r; id = i; ow = w; oh = h; q = qq;
        }
        @Override public void run() {
            String url = "";
            try {
                // The source rect is scaled to fill the whole ow x oh bitmap. The white fill first
                // makes transparent source pixels come out white in the JPEG.
                Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(out);
                c.drawColor(0xFFFFFFFF);
                c.drawBitmap(src, srcRect, new Rect(0, 0, ow, oh), new Paint(Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                out.compress(Bitmap.CompressFormat.JPEG, q, bos);
                url = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            } catch (Throwable t) { url = ""; }
            // Any failure, including running out of memory, leaves url empty. done changes views,
            // so it is run on the UI thread.
            crop.act.runOnUiThread(new Back(crop, id, url));
        }
    }

    static class Back implements Runnable {
        final NCrop crop; final int id; final String url;
        Back(NCrop c, int i, String u) { crop = c; id = i; url = u; }
        /**
         * Carries the id captured at save time, so done drops the result if another request has
         * started since.
         */
        @Override public void run() { crop.done(id, url); }
    }

    static class Place implements Runnable {
        final Area a;
        Place(Area x) { a = x; }
        /**
         * Runs place once the area has been laid out.
         */
        @Override public void run() { a.place(); }
    }
}
