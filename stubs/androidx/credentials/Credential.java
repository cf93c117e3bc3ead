/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has one
 * Google account, named by the lannodor.google.account system property (user@example.com when unset);
 * CredentialManager answers a Sign in with Google request with an ID token for it.
 */
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    protected Credential(String type, Bundle data) { this.type = type; this.data = data; }

    public String getType() { return type; }
    public Bundle getData() { return data; }
}
