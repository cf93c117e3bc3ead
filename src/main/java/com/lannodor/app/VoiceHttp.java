/*
 * Performs one blocking JSON POST and returns the status code and response text in a Res. Any
 * exception is folded into code 0 with empty text, so callers check the code instead of catching.
 * The connection is passed to AppSig.sign before the headers are set and to AppSig.read once the
 * status has arrived. It is disconnected in the finally block on every path.
 */
package com.lannodor.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tiny HTTP dispatcher. One call does one request, blocks on the
 * calling thread, hands back status + body. No retries, no caching -
 * the caller decides what to do with the result.
 */
final class VoiceHttp {
    private VoiceHttp() {}

    /**
     * Outcome of post. Code 0 with empty text means the request never produced a usable HTTP
     * status.
     */
    static final class Res {
        int code = 0;
        String text = "";
    }

    /** Blocking network call — never call this from the UI thread. */
    static Res post(String urlStr, String body, int timeoutMs) {
        Res res = new Res();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            com.lannodor.app.AppSig.sign(conn);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "VoiceRoomApp");
            // Send the account token when one is available.
            try {
                String t = com.lannodor.app.Account.token();
                if (t != null && t.length() > 0) conn.setRequestProperty("X-Acct-Token", t);
            } catch (Throwable ignored) {}
            byte[] out = body.getBytes("UTF-8");
            // Fixed-length streaming sends a Content-Length, so the length must be the UTF-8 byte
            // count of out, not body.length(), which counts chars.
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();
            res.code = conn.getResponseCode();
            com.lannodor.app.AppSig.read(conn);
            // For status 400 and above the body is on the error stream; getInputStream would throw
            // there, and the catch would then wipe the status code.
            InputStream is = (res.code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (is != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n, total = 0;
                // Body is capped at about 1 MiB.
                while ((n = is.read(buf)) > 0 && total < 1024 * 1024) {
                    // The cap is checked before each chunk is kept, so up to one 4096-byte read
                    // beyond 1 MiB can still end up in the body.
                    baos.write(buf, 0, n);
                    total += n;
                }
                is.close();
                res.text = baos.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any failure, even after a status was read, resets both fields, so a half-filled
            // result is never returned.
            res.code = 0;
            res.text = "";
        } finally {
            if (conn != null) conn.disconnect();
        }
        return res;
    }
}
