/*
 * Marks the app's own HTTP requests. sign adds the session id and a server-corrected time stamp
 * to requests for the API host (any other URL, such as an image CDN, is left as it is); read keeps
 * the server's clock offset from the Date header of each API answer. Neither ever throws.
 */
package com.lannodor.app;

import java.net.HttpURLConnection;

/** App request headers for the API host, and the server clock offset. */
final class AppSig {
    /** Server time minus local time, in ms, from the last API answer's Date header. */
    private static volatile long skew = 0;

    private AppSig() {}

    /** Call right after openConnection, before any other header. */
    static void sign(HttpURLConnection c) {
        try {
            if (!api(c)) return;
            String s = Api.sid();
            if (s.length() > 0) c.setRequestProperty("X-Sid", s);
            c.setRequestProperty("X-Ts", String.valueOf(System.currentTimeMillis() + skew));
        } catch (Throwable ignored) {}
    }

    /** Call right after getResponseCode. */
    static void read(HttpURLConnection c) {
        try {
            if (!api(c)) return;
            long d = c.getHeaderFieldDate("Date", 0);
            if (d > 0) skew = d - System.currentTimeMillis();
        } catch (Throwable ignored) {}
    }

    private static boolean api(HttpURLConnection c) {
        String b = Api.base();
        return c != null && b.length() > 0 && c.getURL().toString().startsWith(b + "/");
    }
}
