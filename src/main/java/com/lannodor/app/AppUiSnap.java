/*
 * Takes a still of everything the activity shows (room layers, effects and the shell together),
 * for the cover that stands in for the shell while it is held away. Falls back to the shell alone.
 */
package com.lannodor.app;

import android.graphics.Bitmap;

/** A snapshot of the whole visible app UI. */
final class AppUiSnap {
    private AppUiSnap() {}

    /** The activity root drawn into a bitmap, or the shell's own still; null when nothing is laid out. */
    static Bitmap of(NativeShell sh) {
        if (sh == null) return null;
        Bitmap b = sh.act != null && sh.act.root != null ? NUi.snap(sh.act.root) : null;
        return b != null ? b : NUi.snap(sh);
    }
}
