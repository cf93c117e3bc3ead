/*
 * Api against a loopback HTTP server the test starts: requests carry the session id, answers come
 * back as Results on the main looper, and an error status comes back not ok with its text.
 */
package com.lannodor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ApiTest extends AppTest {
    private HttpServer http;
    /**
     * Slots filled by Echo on the server thread and read by the tests: [0] the method and request
     * URI, [1] the X-Sid header, [2] the request body as UTF-8; each request overwrites all three.
     */
    private final String[] seen = new String[3];

    @Before
    public void loopback() throws Exception {
        // Port 0 binds a free loopback port, so parallel or repeated runs don't collide; the real
        // port is read back on the next lines.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        http.createContext("/", new Echo(seen));
        http.start();
        System.setProperty(Api.BASE_PROP, "http://127.0.0.1:" + http.getAddress().getPort());
        Api.init(ctx());
        Api.setSession("s1d0123456789abc", null);
    }

    @After
    public void stop() { http.stop(0); }

    static final class Echo implements HttpHandler {
        final String[] seen;
        Echo(String[] s) { seen = s; }
        public void handle(HttpExchange ex) throws java.io.IOException {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            seen[0] = ex.getRequestMethod() + " " + ex.getRequestURI();
            seen[1] = ex.getRequestHeaders().getFirst("X-Sid");
            seen[2] = bo.toString("UTF-8");
            boolean bad = ex.getRequestURI().getPath().equals("/api/bad");
            // Only /api/bad fails, with a 404 and an error text; any other path answers ok with n
            // set to the body's length, e.g. the POST body {"k":"v"} has 9 characters, so n is 9.
            byte[] out = (bad ? "{\"ok\":false,\"error\":\"No such thing\"}" : "{\"ok\":true,\"n\":" + seen[2].length() + "}").getBytes("UTF-8");
            ex.sendResponseHeaders(bad ? 404 : 200, out.length);
            OutputStream os = ex.getResponseBody(); os.write(out); os.close();
        }
    }

    @Test
    public void getAndPostCarryTheSessionAndComeBackAsResults() throws Exception {
        final Api.Result[] got = new Api.Result[1];
        Api.get("/api/x?a=" + Api.enc("a b"), 0, new Api.Callback() { public void done(Api.Result r) { got[0] = r; } });
        until("get", () -> got[0] != null, 5000);
        assertTrue(got[0].ok);
        // Api.enc turns the space into '+', so "a b" arrives as a=a+b in the query string.
        assertEquals("GET /api/x?a=a+b", seen[0]);
        assertEquals("s1d0123456789abc", seen[1]);

        got[0] = null;
        Api.post("/api/y", new JSONObject().put("k", "v"), 2, new Api.Callback() { public void done(Api.Result r) { got[0] = r; } });
        until("post", () -> got[0] != null, 5000);
        assertTrue(got[0].ok);
        assertEquals("POST /api/y", seen[0]);
        assertEquals("{\"k\":\"v\"}", seen[2]);
        // The reply's n matches the body length the server saw, showing the JSON answer was parsed
        // into Result.json.
        assertEquals(seen[2].length(), got[0].json.getInt("n"));
    }

    @Test
    public void anErrorStatusIsNotOkAndCarriesTheServersText() throws Exception {
        Api.Result r = Api.getSync("/api/bad", 2, 0);
        assertFalse(r.ok);
        assertFalse(r.noNet);
        assertEquals(404, r.status);
        assertEquals("No such thing", r.error());
    }

    @Test
    public void noServerIsNoNet() throws Exception {
        // With the server stopped the connection fails outright, which Api reports as noNet with
        // an empty error rather than as a status.
        http.stop(0);
        Api.Result r = Api.getSync("/api/x", 2, 2000);
        assertFalse(r.ok);
        assertTrue(r.noNet);
        assertEquals("", r.error());
    }
}
