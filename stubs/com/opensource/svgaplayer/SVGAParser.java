/*
 * Stand-in for the SVGA animation library (com.opensource.svgaplayer), which is not part of this
 * build. SVGAParser parses nothing: every decode reports failure through
 * ParseCompletion.onError on the main looper, so NGiftSvga ends the gift (act.gvEnd) and the
 * effect queue moves on to its other paths.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class SVGAParser {

    /** Result of a decode. Only onError is ever called by this stand-in. */
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);
        void onError();
    }

    /** Playback notification of the real library; accepted and ignored here. */
    public interface PlayCallback {
        void onPlay(java.util.List<java.io.File> files);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {}

    /** Reports failure asynchronously, as the library delivers its results on the main thread. */
    public void decodeFromURL(URL url, ParseCompletion callback, PlayCallback playCallback) {
        if (callback != null) main.post(new Fail(callback));
    }

    static class Fail implements Runnable {
        final ParseCompletion cb;
        Fail(ParseCompletion cb) { this.cb = cb; }
        public void run() { cb.onError(); }
    }
}
