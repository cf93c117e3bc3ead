/*
 * Background, levels: while Home is on screen the app pulls the level of every user from
 * /api/levels (LvKit), which the room lists read; a user who sent enough gifts to reach level 1
 * is known by their uid and public key, one who has not is not.
 */
package com.lannodor.app;

import org.json.JSONObject;
import org.junit.Test;

import server.TestSide;

import static org.junit.Assert.assertEquals;

public class LevelsTest extends HomeBase {
    @Test
    public void homeLearnsTheLevelsGiftsEarned() throws Exception {
        User bina = person("Bina", "devBina0001");
        User chandra = person("Chandra", "devChandra01");
        String ref = http("POST", "/api/recharge/create", new JSONObject().put("pack", 2), bina.token).getString("ref");
        TestSide.pay(ref);
        http("GET", "/api/recharge/status?ref=" + ref, null, bina.token);
        http("POST", "/api/gifts/send", new JSONObject().put("gift", "ring").put("qty", 4).put("to", chandra.sid), bina.token);

        signInApp(person("Asha", "devAsha00001"));
        until("Bina's level", () -> LvKit.of(new JSONObject().put("uid", bina.uid)) == 1, 10000);
        assertEquals(1, LvKit.of(new JSONObject().put("by", bina.sid)));
        assertEquals(0, LvKit.of(new JSONObject().put("uid", chandra.uid)));
    }
}
