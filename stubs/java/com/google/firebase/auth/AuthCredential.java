// Stand-in for Firebase Auth's AuthCredential: what a user signs in with (here a Google ID token).
package com.google.firebase.auth;

public class AuthCredential {

    private final String mProvider;
    private final String mIdToken;

    AuthCredential(String provider, String idToken) {
        mProvider = provider;
        mIdToken = idToken;
    }

    public String getProvider() {
        return mProvider;
    }

    String getIdToken() {
        return mIdToken;
    }
}
