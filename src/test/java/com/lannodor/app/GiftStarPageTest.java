/*
 * The page calls the Gift Star and recharge-event jobs (63, 64) rest on, made through the web
 * bridge (Lannodor.act) as the page makes them; JAct routes "gs.*" to GstarCtl and "rce.claim" to
 * the stand-in, and each answer comes back to the page's callback. Before any recharge the unlock
 * check is closed and a claim is refused with how much is missing; after 240,000,000 coins the
 * unlock is open, a daily tier pays once and its second claim is refused. The user's gift shows in
 * "mine"; it cannot be reactivated while it waits for approval nor while it is live, and delete
 * removes it. No page is loaded in this build, so the test keeps the scripts the app hands its web
 * view and reads each callback from them.
 *
 * The gift prefetch (PreCtl) rests on collecting the effect files from the catalogue: the SVGA
 * gift's file and a live Gift Star's video come out as absolute URLs on the API base.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GiftStarPageTest extends GiftBase {
    private int calls = 0;

    /** Keeps every script the app hands its web view, where the page would run it. */
    static final class Page extends android.webkit.WebView {
        final java.util.List<String> ran = new java.util.concurrent.CopyOnWriteArrayList<String>();
        Page(android.content.Context c) { super(c); }
        @Override public void evaluateJavascript(String script, android.webkit.ValueCallback<String> cb) { ran.add(script); }
    }

    /** One bridge call; returns {ok, json} as the page's callback gets them. */
    private JSONObject call(Page page, String action, JSONObject args) throws Exception {
        final String cb = "__t" + (++calls);
        new MainActivity.Bridge(act).act(action, args.toString(), cb);
        final String head = "window." + cb + "&&window." + cb + "(";
        final String[] js = {null};
        until("the answer to " + action, () -> {
            for (String s : page.ran) if (s.startsWith(head)) js[0] = s;
            return js[0] != null;
        }, 6000);
        String in = js[0].substring(head.length(), js[0].length() - 1);
        int comma = in.indexOf(',');
        String body = in.substring(comma + 1);
        return new JSONObject().put("ok", Boolean.parseBoolean(in.substring(0, comma)))
                .put("json", "null".equals(body) ? new JSONObject() : new JSONObject(body));
    }

    @Test
    public void thePrefetchFindsTheEffectFiles() throws Exception {
        String key = star(user("Hari"), "Hari Star");
        java.util.LinkedHashSet<String> urls = PreCtl.collect(http("GET", "/api/gifts", null, null), server.base());
        assertTrue(urls.toString(), urls.contains(server.base() + "/api/gifts/fx/lion.svga"));
        assertTrue(urls.toString(), urls.contains(server.base() + "/api/gstar/vid/" + key + ".mp4"));
    }

    @Test
    public void unlockClaimsAndTheGiftsLifeThroughTheBridge() throws Exception {
        User b = user("Bina");
        launch();
        signIn(b);
        Page page = new Page(act);
        act.web = page;

        JSONObject u = call(page, "gs.unlock", new JSONObject());
        assertTrue(u.getBoolean("ok"));
        assertFalse(u.getJSONObject("json").getBoolean("open"));
        assertEquals(200000000L, u.getJSONObject("json").getLong("need"));
        assertFalse(call(page, "rce.claim", new JSONObject().put("scope", "d:0")).getBoolean("ok"));
        assertTrue(toasted("Recharge 100000 more coins to claim"));

        long coins = 0;
        for (int i = 0; i < 4; i++) coins += Funds.coins(b, 5);
        assertTrue(call(page, "gs.unlock", new JSONObject()).getJSONObject("json").getBoolean("open"));
        JSONObject c = call(page, "rce.claim", new JSONObject().put("scope", "d:0"));
        assertTrue(c.getBoolean("ok"));
        assertEquals(coins + 10000, c.getJSONObject("json").getLong("diamonds"));
        assertTrue(toasted("\uD83C\uDF81 Reward received!"));
        assertFalse(call(page, "rce.claim", new JSONObject().put("scope", "d:0")).getBoolean("ok"));
        assertTrue(toasted("Already claimed"));
        assertEquals(coins + 10000, wallet(b).getLong("diamonds"));

        String video = "data:video/mp4;base64," + android.util.Base64.encodeToString("v".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        String key = http("POST", "/api/gstar/create", new JSONObject().put("name", "Bina").put("title", "Bina Star")
                .put("video", video), b.token).getString("key");
        JSONObject m = call(page, "gs.mine", new JSONObject());
        assertTrue(m.getBoolean("ok"));
        assertEquals("pending", m.getJSONObject("json").getJSONArray("list").getJSONObject(0).getString("status"));
        assertFalse(call(page, "gs.reactivate", new JSONObject().put("key", key)).getBoolean("ok"));
        assertTrue(toasted("This gift is still waiting for approval"));
        TestSide.approve(server, key);
        assertFalse(call(page, "gs.reactivate", new JSONObject().put("key", key)).getBoolean("ok"));
        assertTrue(toasted("This gift is already active"));
        assertTrue(call(page, "gs.delete", new JSONObject().put("key", key)).getBoolean("ok"));
        assertTrue(toasted("Deleted"));
        assertEquals(0, call(page, "gs.mine", new JSONObject()).getJSONObject("json").getJSONArray("list").length());
    }
}
