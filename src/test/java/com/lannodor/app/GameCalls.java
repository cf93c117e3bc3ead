/*
 * Calls a second phone makes to the stand-in's game-token endpoints (the family ones, flag 1): it
 * fetches the user's game token once, then sends it as X-Game-Token.
 */
package com.lannodor.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

final class GameCalls {
    private GameCalls() {}

    /** u's game token, as /api/game/join hands it out. */
    static String token(AppTest.User u) throws Exception {
        return AppTest.http("POST", "/api/game/join", new JSONObject(), u.token).getString("token");
    }

    /** One flag-1 request as u; fails on a non-2xx. */
    static JSONObject call(String gameToken, String method, String path, JSONObject body) throws Exception {
        Object[] r = raw(gameToken, method, path, body);
        assertTrue(method + " " + path + " -> " + r[0] + " " + r[1], (Integer) r[0] >= 200 && (Integer) r[0] < 300);
        return new JSONObject((String) r[1]);
    }

    /** {status, body} of one flag-1 request. */
    static Object[] raw(String gameToken, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTest.server.base() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Game-Token", gameToken);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
        }
        int st = c.getResponseCode();
        InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (in != null) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close(); }
        return new Object[]{st, bo.toString("UTF-8")};
    }
}
