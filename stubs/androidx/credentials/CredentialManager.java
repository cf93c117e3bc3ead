/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has no
 * Google account, so every credential request ends in onError.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /** No account on this device can answer any option, so the callback always gets an error. */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancel,
                                   Executor executor,
                                   final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final boolean cancelled = cancel != null && cancel.isCanceled();
        executor.execute(new Runnable() {
            public void run() {
                if (cancelled) callback.onError(new androidx.credentials.exceptions.GetCredentialCancellationException("Request cancelled"));
                else callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                        "No Google account on this device"));
            }
        });
    }
}
