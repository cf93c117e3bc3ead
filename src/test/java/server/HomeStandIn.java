/*
 * Test helper on the stand-in's side, for the Home tests: moves the gifts one user sent to another
 * time, as if they had been sent then (so the day / week / month rankings can be checked without
 * waiting for the clock).
 */
package server;

import org.json.JSONObject;

public final class HomeStandIn {
    private HomeStandIn() { }

    /** Every gift the user with this sid sent now counts as sent at `at` (ms). */
    public static void sentAt(StandIn s, String fromSid, long at) throws Exception {
        synchronized (s.db) {
            for (JSONObject g : s.db.giftLog) if (fromSid.equals(g.optString("from"))) g.put("at", at);
        }
    }
}
