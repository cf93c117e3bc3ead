/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Img: the app uploads every picture as a JSON string "data:image/jpeg;base64,...". fromDataUrl turns it back
 * into the image bytes that the image routes later serve; "" (the app's "delete") or anything that is not
 * valid base64 gives null.
 */
package server;

import java.util.Base64;

final class Img {
    private Img() { }

    static byte[] fromDataUrl(String dataUrl) {
        if (dataUrl == null) return null;
        String s = dataUrl.trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("data:")) {
            int comma = s.indexOf(',');
            if (comma < 0) return null;
            String head = s.substring(0, comma);
            if (!head.endsWith(";base64")) return null;
            s = s.substring(comma + 1);
        }
        try {
            byte[] b = Base64.getMimeDecoder().decode(s);
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** image/png for PNG bytes, image/webp for WebP, image/gif for GIF, else image/jpeg. */
    static String type(byte[] b) {
        if (b != null && b.length > 12) {
            if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
            if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E') return "image/webp";
            if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        }
        return "image/jpeg";
    }

    /** The reply for an image route: the bytes with their type, or 404 when there is no image. */
    static Object reply(byte[] b) {
        if (b == null) return Res.err(404, "no image");
        return Res.bytes(b, type(b));
    }
}
