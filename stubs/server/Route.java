/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Route: one HTTP handler. It returns a JSONObject / JSONArray (200, application/json), a String (200,
 * text/plain), a byte[] (200, image/jpeg) or a Res for any other status or content; it throws Halt for an
 * error reply ({"ok":false,"error":...}).
 */
package server;

interface Route {
    Object handle(Req q) throws Exception;
}
