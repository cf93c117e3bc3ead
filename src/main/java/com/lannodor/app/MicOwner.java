/*
 * Holds the local user's mic state (seat, on or off, owner mute, time of the last switch) and
 * applies taps, seat changes, owner mutes and engine loss to it. Each change returns an R_ code or
 * a boolean that tells the caller whether the mic switched on, switched off, was refused or stayed
 * the same.
 */
package com.lannodor.app;

/**
 * Mic state of the local user: seat, whether the mic is on, and whether the
 * room owner has muted it. Free of engine/view dependencies.
 */
final class MicOwner {
    /**
     * R_SAME means nothing changed; R_NOSEAT and R_MUTED mean a refused tap or a refused
     * switch-on.
     */
    static final int R_ON = 1, R_OFF = 2, R_NOSEAT = 3, R_MUTED = 4, R_SAME = 0;

    private int seat = 0;            // local seat (0 = not on a mic)
    private boolean on = false;      // mic currently on
    private boolean ownerMuted = false; // muted by the room owner
    private long at = 0;             // time of the last on/off change

    boolean on() { return on; }
    int seat() { return seat; }
    boolean ownerMuted() { return ownerMuted; }
    long at() { return at; }

    void adoptSeat(int s) { if (s > 0) seat = s; }       // only adopts a real seat, never clears it
    void reset() { seat = 0; on = false; ownerMuted = false; at = 0; }

    /** Mic button tap. */
    int toggle(long now) {
        if (seat <= 0) return R_NOSEAT;
        // turning on is refused while owner-muted; turning off always works
        if (!on && ownerMuted) return R_MUTED;
        on = !on; at = now;
        return on ? R_ON : R_OFF;
    }

    /** Seat change for the local user. */
    int setSeat(int s, long now) {
        // A negative seat is treated as leaving the seat.
        if (s < 0) s = 0;
        seat = s;
        if (s == 0) {                                    // left the seat: mic off
            if (!on) return R_SAME;
            on = false; at = now; return R_OFF;
        }
        if (ownerMuted) {                                 // owner mute wins
            if (on) { on = false; at = now; return R_OFF; }
            return R_MUTED;
        }
        if (on) return R_SAME;
        on = true; at = now; return R_ON;                 // the only automatic switch-on
    }

    /** Owner mute flag; muting turns an active mic off. */
    boolean setOwnerMuted(boolean m, long now) {
        ownerMuted = m;
        // Unmuting never turns the mic back on; true means the mic was just turned off.
        if (m && on) { on = false; at = now; return true; }
        return false;
    }

    /** The audio engine stopped publishing: mark the mic off. No-op unless it was on. */
    boolean engineLost(long now) {
        if (!on) return false;
        on = false; at = now; return true;
    }
}
