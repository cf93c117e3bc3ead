/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has one
 * Google account, named by the lannodor.google.account system property (user@example.com when unset);
 * CredentialManager answers a Sign in with Google request with an ID token for it.
 */
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    static final String ACCOUNT_PROP = "lannodor.google.account";

    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /** A Sign in with Google option with a client id gets the device account's ID token; anything else an error. */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancel,
                                   Executor executor,
                                   final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final boolean cancelled = cancel != null && cancel.isCanceled();
        String cid = "";
        for (CredentialOption o : request.getCredentialOptions())
            if (o instanceof GetSignInWithGoogleOption) cid = ((GetSignInWithGoogleOption) o).getServerClientId();
        final String token = cid == null || cid.isEmpty() ? null : idToken(System.getProperty(ACCOUNT_PROP, "user@example.com"), cid);
        executor.execute(new Runnable() {
            public void run() {
                if (cancelled) callback.onError(new androidx.credentials.exceptions.GetCredentialCancellationException("Request cancelled"));
                else if (token == null) callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                        "No credential for this request"));
                else {
                    Bundle data = new Bundle();
                    data.putString(GoogleIdTokenCredential.KEY_ID_TOKEN, token);
                    callback.onResult(new GetCredentialResponse(
                            new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
                }
            }
        });
    }

    /** An unsigned token in the ID token's three-part form: header.claims. (base64url JSON), for this account and client. */
    private static String idToken(String account, String cid) {
        try {
            JSONObject claims = new JSONObject().put("aud", cid).put("sub", account).put("email", account)
                    .put("name", account.contains("@") ? account.substring(0, account.indexOf('@')) : account);
            Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
            return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (Exception e) {
            return null;
        }
    }
}
