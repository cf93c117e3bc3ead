/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has no
 * Google account, so every credential request ends in onError.
 */
package androidx.credentials;

public abstract class CredentialOption {
    private final String type;

    protected CredentialOption(String type) { this.type = type; }

    public String getType() { return type; }
}
