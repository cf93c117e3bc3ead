/*
 * Maps the short keys gb, tp and l7 to the three native game sheets. Back presses, room closing
 * and balance updates are fanned out to all of them, and unknown keys are ignored.
 */
package com.lannodor.app;

/** Registry: GameCtl gives a short key, we open the matching native game panel. */
final class GameWeb {
    private static MainActivity act;

    static void init(MainActivity a) { act = a; }

    static void open(String game) {
        if (act == null || game == null) return;
        if ("gb".equals(game)) { GbNatSheet.open(act); return; }
        if ("tp".equals(game)) { TpNatSheet.open(act); return; }
        if ("l7".equals(game)) { L7NatSheet.open(act); return; }
    }

    /** Back press: true if one of the native game sheets consumed it. */
    static boolean back() {
        // Sheets are asked in a fixed order, and the first one that consumes the press stops the
        // rest.
        if (GbNatSheet.back()) return true;
        if (TpNatSheet.back()) return true;
        if (L7NatSheet.back()) return true;
        return false;
    }

    static void roomClosed() { GbNatSheet.forceClose(); TpNatSheet.forceClose(); L7NatSheet.forceClose(); }
    static void bal(long b) { GbNatSheet.onBalance(b); TpNatSheet.onBalance(b); L7NatSheet.onBalance(b); }
}
