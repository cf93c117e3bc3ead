/*
 * Decodes each sprite on first request and keeps it in a process-wide map. The lock is held during
 * decoding, so concurrent requests for the same key decode it only once. warm() runs get() over
 * every name in KEYS on the calling thread to fill the cache ahead of use.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;

// Loads and caches the PNG sprites from assets/l7_art/.
final class L7Art {
    private L7Art() {}

    // Names of the bundled sprites, without the ".png" extension.
    static final String[] KEYS = {
        "sym_0", "sym_1", "sym_2", "sym_3", "sym_4", "sym_5", "sym_6",
        "chest_0", "chest_1", "chest_2", "chest_3", "chest_4",
        "trophy",
        "drop", "logo_777",
        "win_stamp",
        "btn_minus", "btn_plus", "btn_auto", "btn_stop", "btn_spin"
    };

    /**
     * Entries are never removed; a recycled bitmap is replaced the next time it is requested.
     */
    private static final HashMap<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

    static Bitmap get(Context c, String key) {
        if (c == null || key == null) return null;
        synchronized (CACHE) {
            Bitmap b = CACHE.get(key);
            // A recycled bitmap counts as a miss, so it is decoded again and overwrites the entry.
            if (b != null && !b.isRecycled()) return b;
            InputStream in = null;
            try {
                in = c.getAssets().open("l7_art/" + key + ".png");
                b = BitmapFactory.decodeStream(in);
                // A failed decode is not cached, so the same key is tried again on the next call.
                if (b != null) CACHE.put(key, b);
                return b;
            } catch (Throwable ignored) {
                return null;   // missing or unreadable asset
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ignored2) {}
            }
        }
    }

    static void warm(Context c) {
        if (c == null) return;
        // Missing sprites return null and are skipped without error.
        for (int i = 0; i < KEYS.length; i++) get(c, KEYS[i]);
    }
}
