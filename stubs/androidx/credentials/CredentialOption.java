/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has one
 * Google account, named by the lannodor.google.account system property (user@example.com when unset);
 * CredentialManager answers a Sign in with Google request with an ID token for it.
 */
package androidx.credentials;

public abstract class CredentialOption {
    private final String type;

    protected CredentialOption(String type) { this.type = type; }

    public String getType() { return type; }
}
