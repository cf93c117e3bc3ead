/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Res: a reply with an explicit status: a JSON object/array (application/json), a String (text/plain),
 * a byte[] (image/jpeg, or the type given to bytes()), or an SSE stream (text/event-stream).
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

final class Res {
    final int status;
    final Object body;       // JSONObject, JSONArray, String, byte[] or null (sse)
    final SseSource sse;
    String type;             // content type

    private Res(int status, Object body, SseSource sse, String type) {
        this.status = status;
        this.body = body;
        this.sse = sse;
        this.type = type;
    }

    static Res of(int status, Object body) {
        String t;
        if (body instanceof byte[]) t = "image/jpeg";
        else if (body instanceof String) t = "text/plain; charset=utf-8";
        else t = "application/json; charset=utf-8";
        return new Res(status, body, null, t);
    }

    static Res err(int status, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", msg == null ? "error" : msg);
        } catch (JSONException ignored) { }
        return of(status, o);
    }

    static Res sse(SseSource src) {
        return new Res(200, null, src, "text/event-stream");
    }

    /** A fresh {"ok":true} to add reply keys to. */
    static JSONObject ok() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
        } catch (JSONException ignored) { }
        return o;
    }

    /** Bytes with their own content type (e.g. image/png). */
    static Res bytes(byte[] b, String type) {
        return new Res(200, b, null, type);
    }
}
