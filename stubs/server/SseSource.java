/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * SseSource: the body of a text/event-stream reply. stream() runs on the server thread that took the request
 * and writes "data: ...\n\n" frames until the client goes away (a write then throws and the stream ends).
 */
package server;

interface SseSource {
    void stream(java.io.OutputStream out) throws Exception;
}
