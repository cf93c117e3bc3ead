/*
 * Builds a full-screen overlay for composing a customized gift: a dimming scrim and a bottom card
 * holding a framed square preview, a video-pick button, a 20-character name field, an info line
 * and a Submit button. Every tap goes through send(), which forwards the tap name and the typed
 * name to GsMakeCtl while that controller is open. The controller's state comes back as JSON
 * through apply(), which opens or closes the card and updates the info text and busy state. A path
 * given to setVideo() plays muted and looping on a TextureView, through a MediaPlayer that is
 * created only once the surface exists.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Native customized-gift creator. Forwards taps and the typed name to
 *  GsMakeCtl and renders the state JSON it receives in apply() as a
 *  bottom card that slides up. */
public class NGsMake extends FrameLayout {

    /** The creator is open / mid-send (server says busy). Busy drives the
     *  Submit button text ("Please wait…") + dimming. */
    private boolean open = false;
    private boolean busy = false;

    /**
     * Used to clear the activity's chosen gift video whenever this overlay drops its own video on
     * close.
     */
    final MainActivity act;
    /** Still preview shown in the square when no video is playing. */
    private final ImageView prev;
    /**
     * Current player, or null when nothing plays; stopVideo() is the only place it is released.
     */
    private android.media.MediaPlayer mp = null;
    /**
     * Wraps the TextureView's SurfaceTexture. stopVideo() keeps it; it is released only when a new
     * one replaces it or the surface is destroyed.
     */
    private android.view.Surface vidSurface = null;
    /**
     * Empty means no video. onSurfReady() refuses to start a player while it is empty.
     */
    private String vidPath = "";
    /**
     * Video pixel size reported by VidSize; while either is 0, fitVideo() does nothing.
     */
    private int vw = 0, vh = 0;

    /** Decoded preview bitmap waiting to be shown by the next apply(). */
    static volatile android.graphics.Bitmap pending = null;
    /**
     * May run on any thread. It publishes through the volatile field, and apply() consumes it.
     * Null, empty or undecodable input leaves any bitmap already waiting untouched.
     */
    static void decode(String b64) {
        if (b64 == null || b64.length() == 0) { return; }
        try {
            byte[] d = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(d, 0, d.length);
            if (bm != null) { pending = bm; }
        } catch (Throwable ig) {}
    }

    private final LinearLayout box;
    private final TextureView vidView;
    private final TextView info;
    private final TextView go;
    private final EditText name;

    public NGsMake(Context c, MainActivity act) {
        super(c);
        this.act = act;
        NUi.init(c);

        // ── scrim (tap closes) ──
        View scrim = new View(c);
        // The scrim fills the whole overlay behind the card, so any tap outside the card runs the
        // close path.
        scrim.setBackgroundColor(0x99000000);
        scrim.setOnClickListener(new Act(this, "close"));
        addView(scrim, new LayoutParams(-1, -1));

        // ── bottom card, fixed gradient (slides up) ──
        box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(16), NUi.dp(18));
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4A2208, 0xFF2A1206});
        // Only the top two corners are rounded; the bottom corners sit flush with the screen edge.
        float rr = NUi.dp(18); cb.setCornerRadii(new float[]{rr, rr, rr, rr, 0, 0, 0, 0});
        cb.setStroke(NUi.dp(1.5f), 0x99FFD36B);
        box.setBackground(cb);
        // Being clickable with a do-nothing listener makes the card consume its own taps, so they
        // never reach the scrim and close it.
        box.setClickable(true);
        box.setOnClickListener(new Eat());

        // ── top bar (× only) ──
        FrameLayout top = new FrameLayout(c);
        top.addView(NUi.tv(c, "Create your Customized Gift", 20, 0xFFFFE7A3, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView xb = NUi.tv(c, "×", 26, 0xFFFFFFFF, false);
        xb.setGravity(Gravity.CENTER);
        xb.setOnClickListener(new Act(this, "close"));
        top.addView(xb, new FrameLayout.LayoutParams(NUi.dp(40), NUi.dp(40), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        box.addView(top, new LinearLayout.LayoutParams(-1, NUi.dp(40)));

        TextView sub = NUi.tv(c, "Your video in a royal gold frame — everybody can send it to you", 12.5f, 0xFFD9B98A, false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(-2, -2); subP.bottomMargin = NUi.dp(10);
        box.addView(sub, subP);

        // ── royal frame preview square ──
        final int pr = Math.min(NUi.dp(232), (int) (c.getResources().getDisplayMetrics().widthPixels * 0.6f));
        // The picked video plays inside an inner view recessed from the gold
        // ring, so the gold stays a border around it.
        final FrameLayout frameWrap = new FrameLayout(c);
        frameWrap.setBackground(vg(0xFF2A1206, 0xFF2A1206, 14));
        // Clipping to a rounded outline keeps the video and the frame inside the square's rounded
        // corners.
        frameWrap.setOutlineProvider(new NAvatar.Clip(NUi.dp(14)));
        frameWrap.setClipToOutline(true);
        // The video sits inset by this margin on every side, so it is pr minus twice the margin
        // wide. With pr 648 px and a margin of 36 px, the video is 576 px square at offset 36,36.
        final int si = NUi.dp(12);          // mat thickness
        final int innerSz = pr - si * 2;
        // Native TextureView surface + fitted MediaPlayer: the picked video
        // crop-fills the inner square, looping + muted.
        vidView = new android.view.TextureView(c);
        vidView.setSurfaceTextureListener(new VidSurf(this));
        vidView.setOutlineProvider(new NAvatar.Clip(NUi.dp(16)));
        vidView.setClipToOutline(true);   // hard round — no square corners poking out
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(innerSz, innerSz, Gravity.TOP | Gravity.LEFT);
        vlp.leftMargin = si; vlp.topMargin = si;
        // Hidden until setVideo() receives a non-empty path.
        vidView.setVisibility(View.GONE);
        frameWrap.addView(vidView, vlp);
        // The gold frame drawn over the video.
        frameLayer = new RoyalFrameView(c);
        frameLayer.setVisibility(View.GONE);
        frameWrap.addView(frameLayer, new FrameLayout.LayoutParams(pr, pr));
        // Preview-only: shown where there is no video.
        prev = new ImageView(c);
        prev.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added last, so it draws above the video and frame; setVideo() hides it whenever a video
        // is shown.
        frameWrap.addView(prev, new FrameLayout.LayoutParams(pr, pr));
        box.addView(frameWrap, new LinearLayout.LayoutParams(pr, pr));

        TextView pick = NUi.tv(c, "\uD83C\uDFAC Choose video (max 5 MB, 10s)", 14, 0xFFFFE7A3, true);
        pick.setGravity(Gravity.CENTER);
        GradientDrawable pd = vg(0xFF5A3410, 0xFF3A1C06, 12);
        pd.setStroke(NUi.dp(1.8f), 0xFFFFD36B);
        pick.setBackground(pd);
        pick.setPadding(NUi.dp(14), 0, NUi.dp(14), 0);
        pick.setOnClickListener(new Act(this, "pickvid"));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, NUi.dp(42)); pp.topMargin = NUi.dp(10);
        box.addView(pick, pp);

        name = new EditText(c);
        name.setHint("Gift name");
        name.setHintTextColor(0x99FFFFFF);
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(16);
        name.setSingleLine(true);
        // Caps the name at 20 characters as it is typed, so send() never forwards more than that.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        GradientDrawable nb = vg(0xFF2A1206, 0xFF2A1206, 12);
        nb.setStroke(NUi.dp(2), 0xFFB8862A);
        name.setBackground(nb);
        name.setPadding(NUi.dp(14), 0, NUi.dp(14), 0);
        LinearLayout.LayoutParams np2 = new LinearLayout.LayoutParams(-1, NUi.dp(44)); np2.topMargin = NUi.dp(10);
        box.addView(name, np2);

        info = NUi.tv(c, "", 12.5f, 0xFFF3DCB0, false);
        info.setGravity(Gravity.CENTER);
        info.setLineSpacing(0, 1.3f);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, -2); ip.topMargin = NUi.dp(10);
        box.addView(info, ip);

        go = NUi.tv(c, "Submit", 17, 0xFFFFFFFF, true);
        go.setGravity(Gravity.CENTER);
        go.setBackground(vg(0xFFFF8A3C, 0xFFD9480F, 24));
        go.setElevation(NUi.dp(3));
        go.setPadding(NUi.dp(44), 0, NUi.dp(44), 0);
        go.setOnClickListener(new Act(this, "create"));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, NUi.dp(48)); gp.topMargin = NUi.dp(12);
        box.addView(go, gp);

        // Gravity BOTTOM anchors the card so that the slide-up in apply() starts from below the
        // screen.
        addView(box, new LayoutParams(-1, -2, Gravity.BOTTOM));
        // Stays hidden until apply() receives state with open set to 1.
        setVisibility(GONE);
    }

    /**
     * Vertical two-colour gradient with the radius given in dp. It is shared by the card's
     * controls and the preview mat.
     */
    static GradientDrawable vg(int a, int b, float r) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{a, b});
        g.setCornerRadius(NUi.dp(r)); return g;
    }

    /** The royal-gold frame drawn over the video preview. */
    private final RoyalFrameView frameLayer;

    /** Native pick-time preview of the selected gift video. Empty = the
     *  default still preview. */
    public void setVideo(String uri) {
        // Any running player is released first, so switching videos never leaves two players on
        // the same surface.
        stopVideo();
        this.vidPath = uri == null ? "" : uri;
        if (this.vidPath.length() > 0) {
            prev.setVisibility(GONE);
            vidView.setVisibility(VISIBLE);
            frameLayer.setVisibility(VISIBLE);
            // If the surface already exists start now; otherwise the surface
            // callback starts it.
            if (vidView.isAvailable()) { onSurfReady(vidView.getSurfaceTexture()); }
        } else {
            vidView.setVisibility(GONE);
            frameLayer.setVisibility(GONE);
            prev.setVisibility(VISIBLE);
        }
    }

    private void stopVideo() {
        if (mp != null) {
            try { mp.stop(); } catch (Throwable ig) {}
            try { mp.release(); } catch (Throwable ig) {}
            mp = null;
        }
        // Only detaches the player; vidSurface is kept.
    }

    void onSurfReady(android.graphics.SurfaceTexture st) {
        // A missing path or texture means nothing to play. The surface callback can fire while no
        // video is chosen, and then this returns without creating a player.
        if (vidPath.length() == 0 || st == null) { return; }
        stopVideo();
        try {
            // Releasing the previous Surface before wrapping the texture again keeps only one live
            // Surface per player.
            if (vidSurface != null) { try { vidSurface.release(); } catch (Throwable ig) {} }
            vidSurface = new android.view.Surface(st);
            android.media.MediaPlayer np = new android.media.MediaPlayer();
            mp = np;
            np.setDataSource(vidPath);
            np.setSurface(vidSurface);
            np.setLooping(true);
            np.setVolume(0f, 0f);  // muted
            np.setOnPreparedListener(new VidPrep());
            np.setOnVideoSizeChangedListener(new VidSize(this));
            // Preparing asynchronously keeps the UI thread free. VidPrep starts playback once the
            // player is ready, and VidSize crops it once the dimensions are known.
            np.prepareAsync();
        } catch (Throwable ig) {
            // Any failure, such as an unreadable path, releases the half-built player so mp
            // returns to null.
            stopVideo();
        }
    }

    void onSurfGone() {
        stopVideo();
        // The texture is going away, so the Surface wrapping it is released too. The next
        // onSurfReady() wraps a fresh one.
        if (vidSurface != null) { try { vidSurface.release(); } catch (Throwable ig) {} vidSurface = null; }
    }

    void fitVideo() {
        int vwv = vidView.getWidth(), vhv = vidView.getHeight();
        if (vw <= 0 || vh <= 0 || vwv <= 0 || vhv <= 0) { return; }
        // Center-crop (fill) — the video scales until it covers the view and
        // the overflow crops to the edges.
        float s = Math.max(vwv / (float) vw, vhv / (float) vh);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setScale(vw * s / vwv, vh * s / vhv, vwv / 2f, vhv / 2f);
        vidView.setTransform(m);
    }

    private void hideKb() {
        try {
            android.view.inputmethod.InputMethodManager im = (android.view.inputmethod.InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) { im.hideSoftInputFromWindow(name.getWindowToken(), 0); }
        } catch (Throwable ig) {}
    }

    /**
     * Tap names are "close", "pickvid" and "create". The typed name goes along with every tap, so
     * the controller always sees the current field text.
     */
    void send(String tap) {
        if (busy && !tap.equals("close")) { return; }   // submitting: only allow Close
        hideKb();                                       // dismiss the keyboard when anything is tapped
        if (tap.equals("pick")) { setVideo(""); act.clearGiftVideo(); }
        String t = "";
        if (name.getText() != null) { t = name.getText().toString(); }
        // While the controller is open, only "close" changes local state here; every other visible
        // change waits for the controller's next apply().
        if (GsMakeCtl.isOpen()) {
            GsMakeCtl.tap(tap, t);
            if (tap.equals("close")) { open = false; setVideo(""); setVisibility(GONE); return; }
        } else if (tap.equals("close")) {
            // Controller already closed: drop the video and hide the native box.
            open = false; setVideo(""); act.clearGiftVideo(); setVisibility(GONE);
        }
    }

    public boolean showing() { return getVisibility() == View.VISIBLE; }
    public void back() { send("close"); }   // Back funnels through the same close path

    /**
     * Bad or unparsable JSON is swallowed and leaves the overlay as it was.
     */
    public void apply(String json) {
        try {
            JSONObject j = new JSONObject(json);
            // Swap in the decoded preview bitmap if one is waiting.
            android.graphics.Bitmap pb = pending; if (pb != null) { pending = null; prev.setImageBitmap(pb); }
            if (j.optInt("open", 0) != 1) {
                // Teardown runs only on a switch from open to closed, so repeated closed states do
                // not clear the activity's video again.
                if (open) {
                    open = false; hideKb(); setVideo(""); act.clearGiftVideo();   // closed natively
                }
                // Already closed must also hide.
                setVisibility(GONE); return;
            }
            boolean was = open; open = true;
            // A video still playing is dropped when the state reports none, so the preview follows
            // the controller.
            if (j.optInt("vid", 0) == 0 && vidPath.length() > 0) {
                setVideo("");   // the state no longer has a video
            }
            // The field text, preview reset and slide-in run only on a transition to open. Later
            // updates during the same open keep what the user typed.
            if (!was) {
                // Fresh open: reset the field + bring up the (empty) preview box.
                name.setText(j.optString("t", ""));
                if (pb == null && vidPath.length() == 0) { prev.setImageDrawable(null); }
                setVisibility(VISIBLE);
                bringToFront();
                // Starts 400 dp below its resting place and slides up over 220 ms.
                box.setTranslationY(NUi.dp(400));
                box.animate().translationY(0).setDuration(220).start();
            }
            // The number of days comes from "d", falling back to 30 when the key is missing.
            info.setText(Html.fromHtml("Others send it for <b>1M</b> coins · stays <b>"
                    + j.optInt("d", 30) + "</b> days.<br>Video only (max 5 MB, 10s). Our team checks every video before it goes live."));
            // While busy, send() ignores every tap except close, and the button shows the waiting
            // text at half opacity.
            busy = (j.optInt("busy", 0) == 1);
            go.setText(busy ? "Please wait…" : "Submit");
            go.setAlpha(busy ? 0.5f : 1f);
        } catch (Exception ig) {}
    }

    /**
     * Binds one tap name to a button, so all buttons share send() as their single entry point.
     */
    static class Act implements View.OnClickListener {
        final NGsMake wr; final String tap;
        Act(NGsMake w, String t) { wr = w; tap = t; }
        public void onClick(View v) { wr.send(tap); }
    }
    static class Eat implements View.OnClickListener { public void onClick(View v) {} }
    /** Surface ready → attach a MediaPlayer and start the muted loop. */
    static class VidSurf implements android.view.TextureView.SurfaceTextureListener {
        final NGsMake wr;
        VidSurf(NGsMake w) { wr = w; }
        public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture st, int w, int h) { wr.onSurfReady(st); }
        public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture st, int w, int h) { wr.fitVideo(); }
        /**
         * Returning true lets the TextureView release the SurfaceTexture itself once the player
         * and Surface are gone.
         */
        public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture st) { wr.onSurfGone(); return true; }
        public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture st) {}
    }
    static class VidPrep implements android.media.MediaPlayer.OnPreparedListener {
        /**
         * Called when prepareAsync() finishes; a failed start is ignored and leaves the player
         * silent.
         */
        public void onPrepared(android.media.MediaPlayer mp) { try { mp.start(); } catch (Throwable ig) {} }
    }
    static class VidSize implements android.media.MediaPlayer.OnVideoSizeChangedListener {
        final NGsMake wr;
        VidSize(NGsMake w) { wr = w; }
        public void onVideoSizeChanged(android.media.MediaPlayer mp, int w, int h) {
            // Stores the size on the overlay and refits the video; the resize callback on the
            // surface also calls fitVideo().
            wr.vw = w; wr.vh = h; wr.fitVideo();
        }
    }
}
