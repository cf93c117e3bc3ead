/*
 * Stand-in for Google Identity's googleid library (the Sign in with Google option and its token
 * credential), which no registry here serves. Only the members the app and the CredentialManager
 * stand-in call; the token itself is made by that stand-in.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String KEY_ID_TOKEN = "id_token";

    GoogleIdTokenCredential(Bundle data) { super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data); }

    /** Reads the credential data a CustomCredential of this type carries. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data == null || data.getString(KEY_ID_TOKEN) == null) throw new IllegalArgumentException("not a Google ID token");
        return new GoogleIdTokenCredential(data);
    }

    public String getIdToken() { return getData().getString(KEY_ID_TOKEN); }
}
