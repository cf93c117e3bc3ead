/*
 * Decides whether to interrupt a signed-in user with the onboarding modal, and saves its answers.
 * A delayed Check, queued by init or by a me payload, calls check. check records the session id in
 * triedFor, sets checking and asks Account to refresh the profile. Got then clears checking,
 * queues a shell refill and posts Show, unless the refreshed profile already has a gender and a
 * nonzero age. Show marks the modal open and hands a JSON state to UiTask; photo pushes a picked
 * photo into it; done closes it and sends one validated profile patch. The open and checking flags
 * stop a second modal or a second refresh from starting while one is active.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/* First-run onboarding. It runs only when the signed-in profile has no
   gender or age, so an existing account sees nothing here. The answers
   are saved together in a single profile update. */
final class OnbCtl {

    private OnbCtl() {}

    private static MainActivity act;
    private static final Handler H = new Handler(Looper.getMainLooper());
    /** The profile slice from the shell's `me` payload. */
    private static volatile JSONObject me = new JSONObject();
    /**
     * Set by Show before the modal is built and cleared by done or by a failed Show; while true,
     * check and Show return early.
     */
    private static volatile boolean open = false;
    private static volatile boolean checking = false;
    /**
     * Session id of the last check; once it matches the current session, me stops queueing checks,
     * so each session id triggers at most one check from me.
     */
    private static volatile String triedFor = "";
    private static final Check CHECK = new Check();

    static void init(MainActivity a) {
        act = a;
        /* Check once shortly after load. */
        H.postDelayed(CHECK, 4500L);
    }

    /** Called with the shell's me payload. */
    static void me(JSONObject me) {
        final JSONObject ch = (me == null) ? null : me.optJSONObject("me");
        if (ch == null) return;
        OnbCtl.me = ch;
        // Removing the pending CHECK before posting means a burst of me payloads ends in a single
        // check 1.5 s after the last one.
        if (need() && !open && !checking && !Api.sid().equals(triedFor)) {
            H.removeCallbacks(CHECK);
            H.postDelayed(CHECK, 1500L);
        }
    }

    static JSONObject meSnap() { return me; }

    /** Signed in with an id but missing gender or age. */
    static boolean need() {
        // The server profile wins: if it already has a gender and an age other than "0", the user
        // is not asked even when the me payload lacks them. Example: profile null and me {id:"7",
        // gender:"Male", age:"0"} gives true.
        if (!Account.loggedIn())
            return false;
        final JSONObject p = Account.profile();
        if (p != null && !p.optString("gender", "").isEmpty() && !p.optString("age", "").isEmpty()
                && !"0".equals(p.optString("age")))
            return false;
        // Without an id in the me payload the modal is not needed yet, so a later payload decides.
        if (me.optString("id", "").length() == 0)
            return false;
        return me.optString("gender", "").isEmpty() || me.optString("age", "").isEmpty()
                || "0".equals(me.optString("age"));
    }

    /** One-shot backdrop check (no-op when not needed / in-flight / done). */
    static void check() {
        if (!need() || open || checking || act == null)
            return;
        // Recorded before the refresh so that me payloads arriving in the meantime do not queue
        // another check for this session.
        triedFor = Api.sid();
        checking = true;
        // Confirm against the server before interrupting anyone with an
        // onboarding modal.
        Account.refreshProfile(new Got());
    }

    static final class Got implements Account.Done {
        @Override public void done(Account.Result r) {
            checking = false;
            // On failure checking is cleared but triedFor stays set, so me will not queue another
            // check for this session.
            if (r == null || !r.ok)
                return; // server state unknown
            // The refill is queued even when no modal follows, and both UI steps run through the
            // main-looper handler.
            H.post(new RefillUi());
            final JSONObject p = Account.profile();
            if (p != null && !p.optString("gender", "").isEmpty() && !p.optString("age", "").isEmpty()
                    && !"0".equals(p.optString("age")))
                return; // server knows the answers now: not a new user
            H.post(new Show());
        }
    }

    static final class RefillUi implements Runnable {
        @Override public void run() {
            if (act != null && act.shell != null)
                act.shell.refill();
        }
    }

    static final class Check implements Runnable {
        @Override public void run() { check(); }
    }

    static final class Show implements Runnable {
        @Override public void run() {
            // State is tested again here because the answers may have arrived between Got and this
            // run.
            if (open || !need() || act == null)
                return;
            open = true;
            try {
                // Prefills the modal from the me payload; the photo starts empty and arrives later
                // through photo, and a missing emoji or country falls back to a fixed default.
                new UiTask(act, 236, new JSONObject()
                        .put("show", 1)
                        .put("name", me.optString("name", ""))
                        .put("photo", "")
                        .put("emoji", me.optString("emoji", "").length() > 0 ? me.optString("emoji") : "\uD83D\uDE0E")
                        .put("country", me.optString("country", "").length() > 0
                                ? me.optString("country") : "IN")
                        .put("gender", me.optString("gender", ""))
                        .put("age", me.optInt("age", 0))
                        .toString()).run();
            } catch (Exception e) {
                // Reopens the gate so a later check can try again.
                open = false;
            }
        }
    }

    /** Stores the picked onboarding photo and shows it in the flow. */
    private static volatile String obPhoto = "";
    static void photo(String d) {
        obPhoto = d;
        if (act != null) {
            // Sends only the photo key, so the open modal updates that one field; failures are
            // ignored.
            try { new UiTask(act, 236, new JSONObject().put("photo", d).toString()).run(); } catch (Exception e) {}
        }
    }

    /** Transient feedback toast. */
    static void say(String msg) {
        if (act != null)
            act.natToast(msg);
    }

    /** Final save: the validated answers go into one profile update,
        and a picked photo is published. */
    static void done(JSONObject ans) {
        // Cleared first, so the flag is reset even when building or saving the patch throws, which
        // ends the method silently.
        open = false;
        try {
            final JSONObject patch = new JSONObject();
            String name = ans.optString("name", "").trim();
            // A field goes into the patch only when it is valid, so an invalid answer leaves the
            // stored value as it was; a 25-character name keeps its first 20 characters.
            if (name.length() > 20)
                name = name.substring(0, 20); // 20-char name cap
            if (name.length() > 0)
                patch.put("name", name);
            final String g = ans.optString("gender", "");
            if (g.equals("Male") || g.equals("Female"))
                patch.put("gender", g);
            final int age = ans.optInt("age", 0);
            // An age from 13 to 99 inclusive is sent as a string; 12 or 100 is dropped.
            if (age >= 13 && age <= 99)
                patch.put("age", String.valueOf(age));
            final String co = ans.optString("country", "");
            // Only exactly two uppercase ASCII letters pass, so "in" or "IND" is dropped.
            if (co.matches("^[A-Z]{2}$"))
                patch.put("country", co);
            if (obPhoto.length() > 0) {
                patch.put("photo", obPhoto);
                // Copied and cleared before publishing, so a repeated done does not send the same
                // photo again.
                final String ph = obPhoto;
                obPhoto = "";
                MyPhoto.pinMe(ph);
                PmCtl.upload(ph);
            }
            // With a null callback the save result is not observed here; the refill and the
            // welcome toast follow regardless.
            Account.saveProfile(patch, null);
            if (act != null) {
                if (act.shell != null)
                    act.shell.refill();
                act.natToast("Welcome to Quillnet!");
            }
        } catch (Exception e) {
        }
    }
}
