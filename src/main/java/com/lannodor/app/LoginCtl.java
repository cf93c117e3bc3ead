/*
 * Decides whether to restore the saved account or show the login screen: gate() attempts
 * Account.restore at most once per process, and Back falls back to the login screen when that
 * restore fails.
 */
package com.lannodor.app;

/** Login gate: restores a saved session once, otherwise shows the login screen. */
final class LoginCtl {
    /**
     * Set before restore starts, so later gate() calls go straight to the login screen.
     */
    private static volatile boolean restored = false;
    private static MainActivity act;
    private LoginCtl() {}

    static void init(MainActivity a) { act = a; }

    /** Restores the saved session on the first call when logged in; otherwise shows
     *  the login screen. */
    static void gate(String op) {
       if (act == null) return;
       if (Account.loggedIn() && !restored) {
           restored = true;
           Account.restore(new Back(op));
           return;
       }
       show(op);
    }

    /**
     * A null op defaults to "in\n".
     */
    static void show(String op) { if (act != null) act.runOnUiThread(new com.lannodor.app.UiTask(act, 90, op == null ? "in\n" : op)); }

    static final class Back implements Account.Done {
        final String op; Back(String o){op=o;}
        public void done(Account.Result r) {
            // A successful restore leaves the screen alone.
            if (r.ok) return;
            // Only a 401/403 (a genuinely bad session) logs out; other failures keep the saved account.
            if (r.status == 401 || r.status == 403) Account.logout();
            show(op);
        }
    }
}
