/*
 * The activity publishes itself through a static field so static methods can reach the running
 * screen, and it forwards each lifecycle step to the PurchaseController singleton: setup in
 * onCreate, start, resume, pause and stop in the matching callbacks, and destroy then cleanup in
 * onDestroy. The static accessors depend on onCreate having run; before that getInstance returns
 * null and getBuildVersion has no instance to work through.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.elephantgames.sitfshiddenobjects.googf2p.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Date;
import java.util.UUID;

/**
 * The game screen. It starts the parts the engine calls into: ExternalTools, billing, analytics,
 * sign-in and the in-activity loading indicator.
 */
public class NeActivity extends Activity
{
    private static final String TAG = "NeActivity";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the closing activity.
     */
    private static NeActivity sInstance = null;
    /**
     * Replaced on every onCreate; hideLoading reaches the indicator through it when called
     * statically.
     */
    private static Progressor progressor = null;
    /**
     * True between onPause and onResume; NotificationAlarmService shows notifications only then.
     */
    public static boolean isPaused = false;

    private ExternalTools externalTools;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth auth;
    private Date startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        sInstance = this;
        // Marks when this activity was created; getStartTime returns it.
        startTime = new Date();
        setContentView(R.layout.main_layout);
        externalTools = new ExternalTools(this);
        progressor = new Progressor(this, TAG, Progressor.PROGRESS_BAR);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        auth = FirebaseAuth.getInstance();
        // The analytics module is initialized with the package name and the application context
        // rather than this activity.
        DTDAnalytics.INSTANCE.initialize(getPackageName(), getApplicationContext());
        PurchaseController.getInstance().setupService(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        PurchaseController.getInstance().startUsingService();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isPaused = false;
        PurchaseController.getInstance().resumeUsingService();
    }

    @Override
    protected void onPause()
    {
        isPaused = true;
        PurchaseController.getInstance().pauseUsingService();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        PurchaseController.getInstance().stopUsingService();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        PurchaseController.getInstance().destroyUsingService();
        PurchaseController.getInstance().cleanupService();
        // A newer instance may already have replaced the field, and it must stay set when an older
        // one is destroyed.
        if (sInstance == this)
        {
            sInstance = null;
        }
        super.onDestroy();
    }

    public static NeActivity getInstance()
    {
        return sInstance;
    }

    public static String GetStore()
    {
        return PurchaseController.getStoreName();
    }

    public static int getBuildVersion()
    {
        try
        {
            // Requires an existing instance, since it works through sInstance; if the app's own
            // package is not found the result is 0.
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "getBuildVersion:" + e.getMessage());
            return 0;
        }
    }

    public static void hideLoading()
    {
        if (progressor != null)
        {
            progressor.hideLoading();
        }
    }

    /**
     * An id made on first use and kept for this install.
     */
    public String getUDID()
    {
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String udid = preferences.getString("UDID", null);
        // The first call stores a random UUID; later calls return that same value until the app's
        // data is cleared.
        if (udid == null)
        {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("UDID", udid).apply();
        }
        return udid;
    }

    public String getAndroidID()
    {
        // The system's ANDROID_ID setting for this device, read anew on each call.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Date getStartTime()
    {
        // Null until onCreate has run.
        return startTime;
    }

    public FirebaseAnalytics getAnalytics()
    {
        return firebaseAnalytics;
    }

    public FirebaseAuth getAuth()
    {
        return auth;
    }

    public ExternalTools getExternalTools()
    {
        return externalTools;
    }
}
