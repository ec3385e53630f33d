// Stand-in for Firebase's FirebaseApp: holds the default app of the process.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {

    private static final String TAG = "FirebaseApp";

    private static FirebaseApp sDefaultApp;

    private FirebaseApp() {
    }

    // Returns the default app, setting it up with no ids when there is none yet.
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp != null) {
            return sDefaultApp;
        }
        // Firebase reads the default options from resources and gives null when there are none;
        // this stub uses empty options instead.
        return initializeApp(context, new FirebaseOptions.Builder().build());
    }

    // Sets up the default app with these options; there can be only one default app.
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (sDefaultApp != null) {
            throw new IllegalStateException("The default FirebaseApp already exists");
        }
        Log.d(TAG, "initializeApp projectId=" + options.getProjectId());
        sDefaultApp = new FirebaseApp();
        return sDefaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefaultApp;
    }
}
