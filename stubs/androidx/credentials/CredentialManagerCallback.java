/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has no
 * Google account, so every credential request ends in onError.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);
    void onError(E e);
}
