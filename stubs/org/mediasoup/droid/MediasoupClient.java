/*
 * Stand-in for org.mediasoup.droid.MediasoupClient from the mediasoup client library for Android:
 * the one-time process initialisation that must run before a Device is loaded.
 */
package org.mediasoup.droid;

import android.content.Context;

public class MediasoupClient {
    static volatile boolean initialized = false;

    private MediasoupClient() {}

    public static void initialize(Context context) {
        initialized = true;
    }
}
