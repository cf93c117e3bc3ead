package com.lannodor.app;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * "Who can send me a message" on the phone: publishes this account's setting,
 * filters inbound messages by it and checks a peer's setting before sending.
 *
 * Unknown data (follow lists not loaded yet) is allowed through; only a
 * settled negative drops or blocks.
 */
final class MsgPerm {

    private MsgPerm() {}

    // A peer's published permission is cached for 5 minutes.
    private static final HashMap<String, Integer> THEIRS = new HashMap<>();
    private static final HashMap<String, Long> lastChecked = new HashMap<>();
    private static volatile String myId = "";
    private static volatile boolean told = false;

    static void me(String sid) {
        if (sid == null || sid.length() == 0) return;
        boolean same = sid.equals(myId);
        myId = sid;
        if (!same || !told) publish();
    }

    /**
     * POST /api/msgperm {id,p} so other clients can enforce this account's setting.
     */
    static void publish() {
        if (myId.length() == 0) return;
        told = true;
        try {
            Api.post("/api/msgperm", new JSONObject().put("id", myId)
                    .put("p", SetCtl.msgPerm()), 2, new Quiet());
        } catch (Exception ignored) { told = false; }
    }

    /** A failed publish is tried again by the next me(). */
    static final class Quiet implements Api.Callback { public void done(Api.Result r) { if (r == null || !r.ok) told = false; } }

    /** Should an inbound message FROM this account be rendered? Never from a user I blocked. */
    static boolean allowFrom(String from) {
        if (SetCtl.isBlocked(from)) return false;
        int p = SetCtl.msgPerm();
        if (p == 0 || from == null || from.length() == 0 || from.startsWith("sys")) return true;
        Boolean follows = UsersData.inList("following", from);
        if (follows == null) return true;       // unknown yet - fail open
        if (p == 1) return follows;             // followed by me
        Boolean mutual = UsersData.inList("followers", from);
        return follows && (mutual == null || mutual); // mutual
    }

    /**
     * Can I send to this account? Uses the peer's own published setting.
     * 1 = allowed, 0 = blocked, -1 = still loading theirs (retry runs when it
     * arrives).
     */
    static int canSend(String to, Runnable retry) {
        // Cached permission from a recent check.
        Integer t;
        synchronized (MsgPerm.class) {
            Long at = lastChecked.get(to);
            t = (at != null && System.currentTimeMillis() - at < 300_000) ? THEIRS.get(to) : null;
        }
        if (t == null) {
            Api.get("/api/msgperm?u=" + Api.enc(to), 2, new Got(to, retry));
            return -1;
        }
        if (t == 0) return 1;                    // everyone
        Boolean theyFollowMe = UsersData.inList("followers", to);
        Boolean iFollowThem = UsersData.inList("following", to);
        if (theyFollowMe == null) return 1;      // unknown - fail open
        if (t == 1) return theyFollowMe ? 1 : 0; // followed-by-them
        return (theyFollowMe && (iFollowThem == null || iFollowThem)) ? 1 : 0; // mutual
    }

    static String why(String to) {
        Integer t; synchronized (MsgPerm.class) { t = THEIRS.get(to); }
        return (t != null && t == 2)
                ? "Only people who follow each other can message this user"
                : "This user only gets messages from people they follow";
    }

    static final class Got implements Api.Callback {
        final String to; final Runnable then;
        Got(String t, Runnable then) { to = t; this.then = then; }
        @Override public void done(Api.Result r) {
            int p = (r != null && r.ok && r.json != null) ? r.json.optInt("p", 0) : 0;
            synchronized (MsgPerm.class) { THEIRS.put(to, p); lastChecked.put(to, System.currentTimeMillis()); }
            if (then != null) then.run(); // re-enter send
        }
    }
}
