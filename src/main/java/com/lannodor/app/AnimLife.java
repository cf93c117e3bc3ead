/*
 * Keeps a registry of animators bound to views in weak maps, so neither the animators nor the
 * views are held alive by it. Pauses have two sources: `bg(true)` pauses every running animator
 * and records it in BG, and `bg(false)` resumes only those recorded ones whose view is still
 * attached. A listener per animator also pauses it on detach and resumes it on reattach unless the
 * app is in the background.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Pauses bound animators while the app is in the background or their view is
 *  detached, and resumes them on return.
 */
final class AnimLife implements android.view.View.OnAttachStateChangeListener {
    private static final WeakHashMap<Animator, WeakReference<android.view.View>> ALL =
            new WeakHashMap<Animator, WeakReference<android.view.View>>();
    /**
     * Holds only animators paused for the background, so returning leaves animators paused for any
     * other reason untouched.
     */
    private static final WeakHashMap<Animator, Boolean> BG = new WeakHashMap<Animator, Boolean>();
    /**
     * Read by `bind` and the attach listener so that animators bound or reattached in the
     * background stay paused.
     */
    private static boolean back = false;
    private final Animator a;

    private AnimLife(Animator a) { this.a = a; }

    static void bind(ObjectAnimator a) {
        try {
            if (a == null) return;
            if (a.getTarget() instanceof android.view.View) bind((android.view.View) a.getTarget(), a);
        } catch (Throwable t) {}
    }

    static void bind(android.view.View v, Animator a) {
        if (v == null || a == null) return;
        // Rebinding is ignored so one animator never gets two listeners.
        if (ALL.containsKey(a)) return;
        final WeakReference<android.view.View> ref = new WeakReference<android.view.View>(v);
        ALL.put(a, ref);
        final AnimLife l = new AnimLife(a);
        try { v.addOnAttachStateChangeListener(l); } catch (Throwable t) {}
        // The view holds the listener only while the animator runs, so ended animators are not kept.
        try {
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator an) {
                    android.view.View w = ref.get();
                    if (w != null) { w.removeOnAttachStateChangeListener(l); w.addOnAttachStateChangeListener(l); }
                }
                @Override public void onAnimationEnd(Animator an) {
                    android.view.View w = ref.get();
                    if (w != null) w.removeOnAttachStateChangeListener(l);
                }
            });
        } catch (Throwable t) {}
        // An animator bound while the app is in the background is paused immediately.
        if (back) pauseBg(a);
    }

    private static void pauseBg(Animator a) {
        try {
            if (a == null) return;
            if (a.isStarted() && !a.isPaused()) { a.pause(); BG.put(a, Boolean.TRUE); }
        } catch (Throwable t) {}
    }

    static void bg(boolean inBack) {
        back = inBack;
        if (inBack) {
            // Iterates over a copy of the keys so the weak map may change during the loop.
            for (Animator a : new java.util.ArrayList<Animator>(ALL.keySet())) pauseBg(a);
        } else {
            java.util.ArrayList<Animator> resume = new java.util.ArrayList<Animator>(BG.keySet());
            BG.clear();
            for (Animator a : resume) {
                if (a == null) continue;
                WeakReference<android.view.View> ref = ALL.get(a);
                android.view.View v = ref == null ? null : ref.get();
                // An animator whose view is detached stays paused here; its listener resumes it
                // when the view reattaches.
                try { if (v != null && v.isAttachedToWindow() && a.isPaused()) a.resume(); } catch (Throwable t) {}
            }
        }
    }

    @Override public void onViewAttachedToWindow(android.view.View v) {
        if (back) {
            try { if (a.isPaused()) BG.put(a, Boolean.TRUE); } catch (Throwable t) {}
            return;
        }
        try { if (a.isPaused()) a.resume(); } catch (Throwable t) {}
    }
    @Override public void onViewDetachedFromWindow(android.view.View v) {
        try { if (a.isStarted() && !a.isPaused()) a.pause(); } catch (Throwable t) {}
    }
}
