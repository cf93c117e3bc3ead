/*
 * Loads item bitmaps by key from the gb_art asset folder and keeps them in a shared map, so each
 * one decodes once. warm preloads every key in KEYS.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;

/** Greedy Baby item art, loaded from assets/gb_art/<key>.png and cached. */
final class GbArt {
    private GbArt() {}

    static final String[] KEYS = {
        "apple","lemon","strawberry","mango","fish","burger","pizza","chicken",
        "bowl","pizzaw","baby","gem","trophy","crown1","crown2","crown3"
    };

    private static final HashMap<String, Bitmap> CACHE = new HashMap<>();

    static Bitmap get(Context c, String k) {
        if (c == null || k == null) return null;
        // The whole lookup and decode runs under the map's lock, so two callers never decode the
        // same key at once.
        synchronized (CACHE) {
            Bitmap b = CACHE.get(k);
            if (b != null && !b.isRecycled()) return b;
            InputStream in = null;
            try {
                in = c.getAssets().open("gb_art/" + k + ".png");
                Bitmap d = BitmapFactory.decodeStream(in);
                // Failed decodes are not cached, so the next call tries again. A recycled cached
                // entry is also reloaded.
                if (d != null) CACHE.put(k, d);
                return d;
            } catch (Throwable t) {
                return null;
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ignored) {}
            }
        }
    }

    static void warm(Context c) { if (c == null) return; for (String k : KEYS) get(c, k); }
}
