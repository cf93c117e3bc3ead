/*
 * Each instance binds one op code to a target, detail and overlay flag. The last key and
 * timestamps are static, so they are shared by every instance. A click with the same op, target
 * and detail within 380 ms of the last accepted one is dropped. Any navigation op within 420 ms of
 * the last accepted navigation is dropped even if its key differs. Only accepted clicks update
 * this state, and then exactly one NativeShell or NatTap call runs.
 */
package com.lannodor.app;

import android.os.SystemClock;
import android.view.View;

/* Click listener that dispatches to a NativeShell action by op code; repeated and rapid navigation taps are debounced. */
public class NClick implements View.OnClickListener {
    /**
     * Op codes checked by the dispatch chain in onClick. Any other value passes the debounce and
     * does nothing.
     */
    static final int WEB = 0, TAB = 1, TOP = 2, SUB = 3, MOM = 4, GO = 5, TOAST = 6, WALLET = 7, CHAT = 8, PROFILE = 9, USERS = 10, PMOD = 11, UPROF = 12, LEVEL = 13, CPACT = 14, NAT = 15;
    private static long lastAt = 0L, lastNavAt = 0L;
    private static String lastKey = "";
    private final NativeShell sh;
    private final int op;
    private final String target, detail;
    private final boolean overlay;

    public NClick(NativeShell a, int o, String t, String d, boolean ov) {
        sh = a;
        op = o;
        target = t;
        detail = d;
        overlay = ov;
    }

    public void onClick(View v) {
        // Uptime does not jump when the wall clock changes, so the intervals stay reliable.
        long now = SystemClock.uptimeMillis();
        // For example op 8, target "abc" and null detail give "8|abc|". Null and empty strings
        // produce the same key.
        String k = op + "|" + (target == null ? "" : target) + "|" + (detail == null ? "" : detail);
        if (k.equals(lastKey) && now - lastAt < 380) return;
        // These ops open screens and share the longer navigation window.
        boolean nav = op == WALLET || op == CHAT || op == PROFILE || op == USERS || op == PMOD || op == UPROF || op == LEVEL || op == CPACT;
        if (nav && now - lastNavAt < 420) return;
        lastAt = now;
        lastKey = k;
        // Only navigation ops advance lastNavAt, so a toast does not block a navigation right
        // after it.
        if (nav) lastNavAt = now;
        // TAB parses target as an integer tab index, and NAT goes to NatTap with the shell instead
        // of a shell method.
        if (op == WEB) sh.webClick(target, detail, overlay);
        else if (op == TAB) sh.select(Integer.parseInt(target));
        else if (op == TOP) sh.setTop(target);
        else if (op == SUB) sh.setSub(target);
        else if (op == MOM) sh.setMom(target);
        else if (op == GO) sh.webGo(target, detail, overlay);
        else if (op == TOAST) sh.toast(target);
        else if (op == WALLET) sh.openWallet();
        else if (op == CHAT) sh.openChat(target);
        else if (op == PROFILE) sh.openProfile();
        else if (op == USERS) sh.openUsers(target);
        else if (op == PMOD) sh.openProfEdit();
        else if (op == UPROF) sh.openUserProf(target);
        else if (op == LEVEL) sh.openLevel();
        else if (op == CPACT) sh.cpAct(target, detail);
        else if (op == NAT) NatTap.run(sh, target, detail);
    }
}
