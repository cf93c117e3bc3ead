/*
 * Runs Sign in with Google through Credential Manager for MainActivity and passes the resulting ID
 * token to activity.googleTok. pick validates the client id, or falls back to activity.openGoogle,
 * and allows only one request at a time through busy. All callbacks run on the main thread through
 * onMain, which is the same thread as the Timeout. seq numbers each request so a stale timer
 * cannot clear a newer one.
 */
package com.lannodor.app;

import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class GoogleAuth implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Credential Manager delivers onResult and onError through this executor, so busy and seq are
     * only changed on the main thread.
     */
    private final Executor onMain = new Executor() {
        @Override
        public void execute(Runnable command) {
            main.post(command);
        }
    };

    private String clientId = "";
    private boolean busy = false;
    private int seq = 0;

    static final int REQ = 76;

    GoogleAuth(MainActivity activity) {
        this.activity = activity;
    }

    void pick(String cid) {
        clientId = (cid == null) ? "" : cid.trim();

        // Only ids ending in ".apps.googleusercontent.com" are used here; anything else goes
        // straight to openGoogle.
        if (!clientId.endsWith(".apps.googleusercontent.com")) {
            activity.openGoogle();
            return;
        }
        if (busy) return;
        busy = true;
        seq++;

        // The timeout is armed before the request. If it fires, busy is cleared so the user can
        // try again; a late answer is still handled by onResult.
        main.postDelayed(new Timeout(seq), 30000);

        try {
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
            CredentialManager cm = CredentialManager.create(activity);
            cm.getCredentialAsync(activity, request, new CancellationSignal(), onMain, this);
        } catch (Throwable t) {
            busy = false;
            activity.googleMsg("Google sign-in could not start: " + t);
            activity.openGoogle();
        }
    }

    void retryFresh(String cid) { pick(clientId); }
    void onResult(int requestCode, Intent data) {}

    @Override
    public void onResult(GetCredentialResponse response) {
        busy = false;
        try {
            Credential c = response.getCredential();
            String token = null;
            // Only a Google ID token credential is accepted. Any other credential type is reported
            // by name and no login follows.
            if (c instanceof CustomCredential
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(c.getData());
                token = g.getIdToken();
            }
            if (token != null && token.length() > 0) {
                activity.googleMsg("Google OK - logging in...");
                activity.googleTok(token);
            } else {
                activity.googleMsg("Google sign-in: unexpected answer (" +
                        (c == null ? "null" : c.getType()) + ")");
            }
        } catch (Throwable t) {
            activity.googleMsg("Google sign-in failed: " + t);
        }
    }

    @Override
    public void onError(GetCredentialException e) {
        busy = false;
        String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
        activity.googleMsg("Google: " + msg);
        // A user cancellation only shows the message; other errors also open the fallback.
        if (e instanceof GetCredentialCancellationException) return;
        activity.openGoogle();
    }

    private final class Timeout implements Runnable {
        final int token;
        Timeout(int token) { this.token = token; }
        @Override public void run() {
            // Only the latest still-open request is cleared. For example, if request 1 is answered
            // and request 2 has started, request 1's timer has token 1 but seq is 2, so it does
            // nothing.
            if (busy && seq == token) {
                busy = false;
                activity.googleMsg("Google did not answer (30 s). Check internet and try again.");
            }
        }
    }
}
