// Stand-in for Firebase Auth's FirebaseAuth (the sign-in service is not rebuilt): signing in
// with a Google credential reads the user from the ID token's payload. The token is a JWT
// (header.payload.signature, the payload base64url JSON with "sub", "name", "email"); its
// signature is not checked, and a token that cannot be read fails the sign-in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private volatile FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            FirebaseUser user;
            try {
                user = readUser(credential.getIdToken());
            } catch (Exception e) {
                source.setException(new IllegalArgumentException("The ID token cannot be read", e));
                return;
            }
            mCurrentUser = user;
            source.setResult(new AuthResult(user));
        });
        return source.getTask();
    }

    private static FirebaseUser readUser(String idToken) throws Exception {
        String[] parts = idToken.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a JWT: " + parts.length + " parts");
        }
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE);
        JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        String uid = claims.getString("sub");
        if (uid.isEmpty()) {
            throw new IllegalArgumentException("The token has an empty subject");
        }
        String name = claims.isNull("name") ? null : claims.getString("name");
        String email = claims.isNull("email") ? null : claims.getString("email");
        return new FirebaseUser(uid, name, email);
    }
}
