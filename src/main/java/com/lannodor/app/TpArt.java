/*
 * Loads PNG sprites by key from the tp_art asset folder and keeps each decoded bitmap in a static
 * map, locked on the map itself, so later calls reuse it. warm preloads the fixed key list.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Cached loader for the sprites in assets/tp_art/*.png. Never throws; returns null
 * when a sprite cannot be loaded.
 */
final class TpArt {
    private TpArt() { }

    private static final HashMap<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

    private static final String[] KEYS = {
        "chair_a", "chair_b", "chair_c", "trophy", "coin",
        "crown1", "crown2", "crown3", "speaker", "card_back"
    };

    static void warm(final Context ctx) {
        if (ctx == null) return;
        for (int i = 0; i < KEYS.length; i++) get(ctx, KEYS[i]);
    }

    static Bitmap get(Context ctx, String key) {
        if (key == null || key.length() == 0) return null;
        synchronized (CACHE) {
            Bitmap hit = CACHE.get(key);
            // A cached bitmap that has been recycled is decoded again and replaces the old entry.
            if (hit != null && !hit.isRecycled()) return hit;
            // With no context, only bitmaps that are already cached can be returned.
            if (ctx == null) return null;
            InputStream in = null;
            try {
                in = ctx.getAssets().open("tp_art/" + key + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(in);
                // Failed decodes are not cached, so they are retried on the next call.
                if (bmp != null) CACHE.put(key, bmp);
                return bmp;
            } catch (Throwable t) {
                return null;
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ig) { }
            }
        }
    }
}
