/*
 * Stand-in for Google Identity's googleid library (the Sign in with Google option and its token
 * credential), which no registry here serves. Only the members the app and the CredentialManager
 * stand-in call; the token itself is made by that stand-in.
 */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;

    GetSignInWithGoogleOption(String serverClientId) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
        this.serverClientId = serverClientId;
    }

    public String getServerClientId() { return serverClientId; }

    public static final class Builder {
        private final String serverClientId;

        public Builder(String serverClientId) { this.serverClientId = serverClientId; }
        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(serverClientId); }
    }
}
