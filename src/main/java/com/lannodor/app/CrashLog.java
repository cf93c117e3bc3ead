/*
 * Logs errors that the app survives (a failed draw, a bad tap payload) without stopping the
 * caller. soft never throws, so it is safe inside draw loops and tap dispatch.
 */
package com.lannodor.app;

import android.util.Log;

/** Non-fatal error log. */
final class CrashLog {
    private CrashLog() {}

    static void soft(String where, Throwable t) {
        try { Log.w("Lannodor", "soft: " + where, t); } catch (Throwable ignored) {}
    }
}
