/*
 * Drives the shared RocketScene from onDraw and reschedules the next frame while running is set
 * and the view is visible. Each frame passes the seconds since startMs, the frame delta, and
 * wall-clock milliseconds to scene.draw. A press that lifts within 12dp of where it went down
 * counts as a tap: the point is mapped into scene coordinates, hit-tested, and any non-empty
 * target goes to the Tap listener. stop ends the loop and releases the scene and its particles.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-size 2D stage: runs the shared scene at the display frame rate
 * and reports taps on marked pieces.
 */
final class RocketStage extends View {

    interface Tap { void tap(String target); }

    final RocketScene scene = new RocketScene();
    private Tap tap;
    /**
     * startMs is set once and never reset, so scene time keeps counting through stop/start gaps;
     * last holds the previous frame's uptime, or 0 before a first frame.
     */
    private long startMs = 0, last = 0;
    private boolean running = false;
    /** Top inset passed to the scene layout. */
    float topInset = 0f;

    RocketStage(Context c) {
        super(c);
        setClickable(true);
    }

    void setTap(Tap t) { tap = t; }

    void setTopInset(float px) {
        topInset = px;
        // Before the first size is known, only topInset is stored; onSizeChanged then applies it.
        if (getWidth() > 0) scene.layout(getWidth(), getHeight(), topInset);
    }

    void start() {
        if (running) return;
        running = true;
        // Clearing last makes the first frame after a restart use a 1/60 s step instead of the
        // whole time spent stopped.
        last = 0;
        if (startMs == 0) startMs = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    void stop() {
        running = false;
        scene.release();
        scene.fx.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        scene.layout(w, h, topInset);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false; // no invalidations once nobody watches
    }

    @Override
    protected void onDraw(Canvas c) {
        long now = SystemClock.uptimeMillis();
        if (startMs == 0) startMs = now;
        // For example, frames 16 ms apart give dt = 0.016.
        float dt = last == 0 ? 1f / 60f : (now - last) / 1000f;
        last = now;
        try {
            scene.draw(c, (now - startMs) / 1000f, dt, System.currentTimeMillis());
        } catch (Throwable t) {
            // The frame is still rescheduled below, so one throwing frame doesn't stop the
            // animation.
            CrashLog.soft("rocket draw", t);
        }
        // Keep animating while running and visible.
        if (running && getVisibility() == VISIBLE)
            postInvalidateOnAnimation();
    }

    private float dX, dY;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dX = e.getX();
            dY = e.getY();
            // Claiming the down event is needed to receive the matching up event.
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A tap, not a drag.
            if (Math.abs(e.getX() - dX) < NUi.dp(12)
                    && Math.abs(e.getY() - dY) < NUi.dp(12)) {
                String t = scene.hit(scene.rx(e.getX()),
                        scene.ry(e.getY()));
                // An empty string from hit means nothing tappable was under the finger.
                if (t.length() > 0 && tap != null) tap.tap(t);
            }
            return true;
        }
        return true;
    }
}
