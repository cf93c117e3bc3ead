/*
 * Test-side reach into the stand-in's state, for what only time, a payment provider or the review
 * team would do: the stand-in never marks a payment paid by itself, has no review desk for
 * customized gifts and names no admin, and a week does not pass during a test. Only tests call this.
 */
package server;

import org.json.JSONObject;

public final class TestSide {
    private TestSide() {}

    /** Marks the payment with this ref paid; the next /api/recharge/status credits its coins. */
    public static void pay(String ref) throws Exception {
        Wallet.payments.get(ref).put("status", "paid");
    }

    /** Approves a customized gift (Gift Star) as the team's review would: it goes live. */
    public static void approve(StandIn s, String key) throws Exception {
        synchronized (s.db) {
            Events.of(s.db).gstars.get(key).put("status", "live");
        }
    }

    /** Names this user ID a Hack Guard admin, as the team would in data/admin.json. */
    @SuppressWarnings("unchecked")
    public static void admin(StandIn s, String uid) throws Exception {
        s.db.data("admin");   // read into the stand-in's cache of its data files, where the list is kept
        java.lang.reflect.Field f = Db.class.getDeclaredField("dataCache");
        f.setAccessible(true);
        ((java.util.Map<String, JSONObject>) f.get(s.db)).get("admin").getJSONArray("admins").put(uid);
    }

    /** Moves every gift sent so far back by one week, as if it had been sent last week. */
    public static void giftsLastWeek(StandIn s) throws Exception {
        synchronized (s.db) {
            for (JSONObject e : s.db.giftLog) e.put("at", e.optLong("at") - 7 * 86400000L);
        }
    }

    /** Lets ms pass for the lucky bags, rocket launches and PKs so far (their open, end and grab times). */
    public static void roomFunAge(StandIn s, long ms) throws Exception {
        RoomFun.of(s.db).age(ms);
    }

    /** Puts the Room Support calendar on day d of this week (1 = Monday .. 7 = Sunday), as if it had come. */
    public static void roomSupportDay(StandIn s, int d) {
        RoomFun.of(s.db).rsDay(d);
    }
}
