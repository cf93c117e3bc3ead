/*
 * Caps how many bytes can be read from the wrapped stream. Once the budget is used up, reads
 * report end of stream.
 */
package com.lannodor.app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/// wrapper that stops reading after N bytes
public class LimitedStream extends FilterInputStream {
    private long left;
    public LimitedStream(InputStream in, long n) { super(in); left = n; }
    public int read() throws IOException {
        if (left <= 0) return -1;
        int b = super.read(); if (b >= 0) left--; return b;
    }
    public int read(byte[] buf, int off, int len) throws IOException {
        if (left <= 0) return -1;
        // len is clamped to the bytes left, so one call never overshoots the cap.
        int n = super.read(buf, off, (int) Math.min((long) len, left));
        if (n > 0) left -= n; return n;
    }
    /**
     * Mark and reset would replay bytes already subtracted from left.
     */
    public boolean markSupported() { return false; }
}
