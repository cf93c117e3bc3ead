/*
 * Stand-in for the SVGA animation library (com.opensource.svgaplayer): playback callbacks of
 * SVGAImageView. The stand-in view never plays, so they are never called.
 */
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onPause();
    void onFinished();
    void onRepeat();
    void onStep(int frame, double percentage);
}
