// Stand-in for Firebase's FirebaseApp: holds the default app of the process and its options.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public final class FirebaseApp {

    private static final String TAG = "FirebaseApp";

    private static FirebaseApp sDefaultApp;

    private final Context mContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context, FirebaseOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    // Returns the default app, setting it up first from the app's string resources
    // (google_api_key, google_app_id, project_id, gcm_defaultSenderId) when there is none yet.
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp != null) {
            return sDefaultApp;
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(readString(context, "google_api_key"))
                .setApplicationId(readString(context, "google_app_id"))
                .setProjectId(readString(context, "project_id"))
                .setGcmSenderId(readString(context, "gcm_defaultSenderId"))
                .build();
        return initializeApp(context, options);
    }

    // Sets up the default app with these options; there can be only one default app.
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("FirebaseOptions must not be null");
        }
        if (sDefaultApp != null) {
            throw new IllegalStateException("The default FirebaseApp already exists");
        }
        Log.d(TAG, "initializeApp projectId=" + options.getProjectId());
        sDefaultApp = new FirebaseApp(context.getApplicationContext(), options);
        return sDefaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefaultApp;
    }

    private static String readString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }
}
