/*
 * Stand-in for the SVGA animation library (com.opensource.svgaplayer): replacement images keyed by
 * the animation's image names. Nothing renders them here; the map is only kept.
 */
package com.opensource.svgaplayer;

import android.graphics.Bitmap;

import java.util.HashMap;

public class SVGADynamicEntity {

    final HashMap<String, Bitmap> images = new HashMap<>();

    public void setDynamicImage(Bitmap bitmap, String forKey) {
        images.put(forKey, bitmap);
    }
}
