/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Halt: thrown by a Route to end the request with an error reply. The plain form becomes
 * Res.err(status, msg) = {"ok":false,"error":msg}; the JSONObject form sends that body as it is (used for
 * the game-token refusal, which also carries "need_token":true).
 */
package server;

import org.json.JSONObject;

final class Halt extends RuntimeException {
    final int status;
    final JSONObject body;

    Halt(int status, String msg) {
        super(msg);
        this.status = status;
        this.body = null;
    }

    Halt(int status, JSONObject body) {
        super(body.optString("error", "error"));
        this.status = status;
        this.body = body;
    }

    Res res() {
        return body != null ? Res.of(status, body) : Res.err(status, getMessage());
    }
}
