/*
 * Wraps a single MainActivity.doTask call, with its code and payload, as a Runnable so it can be
 * posted and run later.
 */
package com.lannodor.app;

/** Runs one MainActivity task on the UI thread. */
public class UiTask implements Runnable {
    private final MainActivity activity;
    private final int code;
    private final String payload;

    public UiTask(MainActivity activity, int code, String payload) {
        this.activity = activity;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public void run() {
        activity.doTask(code, payload);
    }
}
