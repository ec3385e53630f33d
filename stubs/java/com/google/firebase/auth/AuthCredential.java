// Stand-in for Firebase Auth's AuthCredential: what a user signs in with (here a Google ID token).
package com.google.firebase.auth;

public class AuthCredential {

    private final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }

    String getIdToken() {
        return mIdToken;
    }
}
