/*
 * Stand-in for the SVGA animation library (com.opensource.svgaplayer): a plain ImageView with the
 * player methods NGiftSvga calls. It draws nothing of an animation; the setters keep their values
 * and stopAnimation(true) clears the image, as the library's clear-after-stop does.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    int loops;
    boolean clearsAfterStop = true;
    SVGACallback callback;
    SVGAVideoEntity video;
    SVGADynamicEntity dynamic;

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoops(int loops) { this.loops = loops; }

    public void setClearsAfterStop(boolean clear) { this.clearsAfterStop = clear; }

    public void setCallback(SVGACallback callback) { this.callback = callback; }

    public void setVideoItem(SVGAVideoEntity videoItem) { setVideoItem(videoItem, null); }

    public void setVideoItem(SVGAVideoEntity videoItem, SVGADynamicEntity dynamicItem) {
        this.video = videoItem;
        this.dynamic = dynamicItem;
    }

    public void startAnimation() {}

    public void stopAnimation(boolean clear) {
        if (clear) {
            video = null;
            dynamic = null;
            setImageDrawable(null);
        }
    }
}
