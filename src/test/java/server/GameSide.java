/*
 * Test-side reach into the stand-in's game tables (data/games.json), for what a test cannot wait
 * for or leave to chance: shorter round phases, or outcome weights that make one outcome certain.
 * The stand-in then runs its rounds from these values as it does from the file's. Only tests call
 * this.
 */
package server;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class GameSide {
    private GameSide() {}

    /** Overwrites the given keys of one game's table ("greedy", "tp", "l777") on this stand-in. */
    @SuppressWarnings("unchecked")
    public static void set(StandIn s, String game, JSONObject values) throws Exception {
        JSONObject all = s.db.data("games");
        JSONObject g = all.getJSONObject(game);
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            g.put(k, values.get(k));
        }
        Field f = Db.class.getDeclaredField("dataCache");
        f.setAccessible(true);
        synchronized (s.db) {
            ((Map<String, JSONObject>) f.get(s.db)).put("games", all);
        }
    }
}
