/*
 * The room context's own code: the code of the room the user owns, derived from the user's room
 * id the same way ModCtl derives it for its server lists.
 */
package com.lannodor.app;

/** Own-room code lookup. */
final class CtxCtl {
    private CtxCtl() {}

    /** "u-" plus 16 hex digits for my room id; "" when the id is unknown. */
    static String ownCode(String myRid) {
        String c = ModCtl.ownRoomCode(myRid);
        return c == null ? "" : c;
    }
}
