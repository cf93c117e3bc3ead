/*
 * Part of the stand-in for the app's backend (package server).
 * StandIn: the stand-in server the app is pointed at in development and tests. An HTTP server on 127.0.0.1
 * (com.sun.net.httpserver) routes every /api/... request through a Router to the area classes, each of which
 * computes its answers from the in-memory Db; a Java-WebSocket server on a second loopback port carries the
 * voice-room signalling (Voice). Nothing is canned: the only fixed data are the catalogue files a real
 * backend starts with (stubs/server/data/). Run: java -cp target/classes:<deps> server.StandIn [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {
    public final Db db;
    private final Router router = new Router();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Voice.Ws voice;
    private static final boolean LOG = Boolean.getBoolean("standin.log");

    private StandIn(int port) throws IOException {
        db = new Db();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, port), 64);
        pool = Executors.newCachedThreadPool(new Daemons("standin-http"));
        http.setExecutor(pool);
        http.createContext("/", new Handler());
        db.base = "http://127.0.0.1:" + http.getAddress().getPort();
        voice = Voice.startWs(db);

        Acct.routes(router, db);
        Profile.routes(router, db);
        Seller.routes(router, db);
        Rooms.routes(router, db);
        Chat.routes(router, db);
        Voice.routes(router, db);
        Moments.routes(router, db);
        Dm.routes(router, db);

        Gifts.routes(router, db);
        Wallet.routes(router, db);
        Store.routes(router, db);
        Levels.routes(router, db);
        Events.routes(router, db);
        Games.routes(router, db);
        Family.routes(router, db);
        Cp.routes(router, db);
        RoomFun.routes(router, db);
        Invite.routes(router, db);
        Feedback.routes(router, db);
        Admin.routes(router, db);
        Support.routes(router, db);

        http.start();
    }

    /** Starts a stand-in on 127.0.0.1:port (0 = any free port). */
    public static StandIn start(int port) throws IOException {
        return new StandIn(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** The voice socket URL handed out by /api/token. */
    public String wsUrl() {
        return db.wsUrl;
    }

    public void stop() {
        http.stop(0);
        voice.shut();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("usage: java -cp target/classes:<deps> server.StandIn [port]"
                        + "   (port defaults to 8080; 0 picks a free port; data from ./stubs/server/data"
                        + " or -Dstandin.data=<dir>; -Dstandin.log=true logs requests)");
                System.exit(2);
            }
        }
        StandIn s = start(port);
        System.out.println(s.base());
        System.out.println("voice " + s.wsUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) {
            int status = 500;
            String what = ex.getRequestMethod() + " " + ex.getRequestURI();
            try {
                Req q = new Req(ex, db);
                Route r = router.find(q.method, q.path);
                Object out;
                if (r == null) {
                    out = router.knownPath(q.path) ? Res.err(405, "Method not allowed") : Res.err(404, "Not found");
                } else {
                    try {
                        out = r.handle(q);
                    } catch (Halt h) {
                        out = h.res();
                    } catch (Exception e) {
                        e.printStackTrace();
                        out = Res.err(500, "Server error: " + e);
                    }
                }
                status = send(ex, q.method, out);
            } catch (Throwable t) {
                // client went away mid-reply, or a malformed request
            } finally {
                if (LOG) System.err.println("[standin] " + status + " " + what);
                ex.close();
            }
        }
    }

    private static int send(HttpExchange ex, String method, Object out) throws Exception {
        Res res;
        if (out instanceof Res) res = (Res) out;
        else if (out == null) res = Res.of(200, new JSONObject().put("ok", true));
        else res = Res.of(200, out);
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (res.sse != null) {
            ex.getResponseHeaders().set("Connection", "keep-alive");
            ex.sendResponseHeaders(200, 0);
            OutputStream os = ex.getResponseBody();
            os.flush();
            try {
                res.sse.stream(os);
            } finally {
                try { os.close(); } catch (IOException ignored) { }
            }
            return 200;
        }
        byte[] b;
        Object body = res.body;
        if (body instanceof byte[]) b = (byte[]) body;
        else if (body instanceof JSONObject || body instanceof JSONArray) b = body.toString().getBytes(StandardCharsets.UTF_8);
        else b = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(res.status, -1);
            return res.status;
        }
        ex.sendResponseHeaders(res.status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
        return res.status;
    }

    static final class Daemons implements ThreadFactory {
        private final String name;
        private final AtomicInteger n = new AtomicInteger();

        Daemons(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
