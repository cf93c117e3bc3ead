/*
 * Stand-in for the androidx.credentials library (Credential Manager, the sign-in service), which
 * no registry here serves. It holds only the members the app calls. The device it models has one
 * Google account, named by the lannodor.google.account system property (user@example.com when unset);
 * CredentialManager answers a Sign in with Google request with an ID token for it.
 */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options;

    GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public List<CredentialOption> getCredentialOptions() { return options; }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<CredentialOption>();

        public Builder addCredentialOption(CredentialOption o) { options.add(o); return this; }
        public GetCredentialRequest build() { return new GetCredentialRequest(new ArrayList<CredentialOption>(options)); }
    }
}
