/*
 * Launcher screen that shows a full-screen splash and a loading dialog, then starts NeActivity
 * once storage access is settled. On API 23 and above, onStart checks read and write storage
 * permissions and either requests them or goes straight to _handleColdStart. A denial opens a
 * failure dialog whose execute(0) callback leads to the app's system settings page. onStop hides
 * the loading dialog and dismisses the splash. The splash, the Progressor and the instance
 * reference are static, so they always point at the last instance created, and only that instance
 * clears them in onDestroy.
 */
package com.telbelor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elephantgames.sitfshiddenobjects.googf2p.R;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends Activity implements AlertDialogBuilder.IClickHandler
{
    private static final String TAG = "StartActivity";
    static {
        // The native library is loaded once, when the class is initialised, before any instance
        // exists.
        System.loadLibrary("bfgCrypto");
    }
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;

    /**
     * Product ids split by whether they can be consumed: the consumable list is empty and the
     * non-consumable list holds one id.
     */
    private static List<String> _consumable_skus = Arrays.asList();
    private static List<String> _nonconsumable_skus = Arrays.asList(new String[]{"ceunlock"});

    /**
     * Static, so the Progressor and the splash point at the last activity that ran onCreate;
     * its onDestroy clears them.
     */
    private static Progressor progressor = null;

    /**
     * Set in onCreate and cleared in onDestroy only by the instance it refers to.
     */
    public static StartActivity sStartActivity = null;
    private boolean bPermissionGranted = false;
    private int sdkInt = 0;
    /**
     * bFirstStarted allows NeActivity to be started at most once per instance. bFolding records in
     * onStop whether permission was still missing, and is only logged in _handleWarmStart.
     */
    private boolean bFirstStarted = false, bFolding = false;
    private static Dialog m_Splash = null;

    /**
     * Throws NullPointerException if called before onCreate has created the splash or after
     * onDestroy.
     */
    public static void splashHide()
    {
        m_Splash.dismiss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sStartActivity = this;
        // The translucent full-screen theme lets the splash layout cover the whole screen.
        m_Splash = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        m_Splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Splash.setContentView(R.layout.main_layout);
        // onCreate already runs on the UI thread, so this runnable executes at once rather than
        // being queued.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_Splash.show();
            }
        });
        Log.d(TAG, "onCreate");
        String msg = "onCreate failed!";
        try {
            // If construction throws, the error is logged and progressor stays null, which onStop
            // checks before use.
            progressor= new Progressor(sStartActivity, "StartActivity", Progressor.PROGRESS_DIALOG);
            progressor.showLoading();
        }
        catch (Exception e) {
            if (e.getMessage() != null) {
                msg = e.getMessage();
            }
            Log.e("NE", "StartActivity - onCreate:" + msg);
        }
    }

    public void handlePushNotificationPayload(NotificationCenter.Notification notification)
    {
        // Extract the payload
        Bundle payload = (Bundle) notification.getInfo();
    }

    public StartActivity()
    {
    }

    protected void onStart()
    {
        Log.d(TAG, "onStart");
        String msg = "onStart failed!";
        try
        {
            super.onStart();
            String packageName = this.getPackageName();
            sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt);
            // Runtime permission checks apply from API 23. Below that, bPermissionGranted stays
            // false, so _handleColdStart also accepts sdkInt below M.
            if (sdkInt >= Build.VERSION_CODES.M)
            {
                // Both permissions must already be granted to skip the request.
                if (ContextCompat.checkSelfPermission(sStartActivity,
                                                      Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(sStartActivity,
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
                    bPermissionGranted = true;
                    _handleColdStart(null);
                }
                else
                {
                    Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                    // The answer arrives later in onRequestPermissionsResult, which calls
                    // _handleColdStart if access is granted.
                    ActivityCompat.requestPermissions(sStartActivity,
                            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
            else
            {
                _handleColdStart(null);
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e ("NE", "StartActivity - onStart:" + msg);
        }
    }

    protected void onResume()
    {
        Log.d(TAG, "onResume");
        String msg = "onResume failed!";
        try
        {
            super.onResume();
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e ("NE", "StartActivity - onResume:" + msg);
        }
    }

    protected void onPause()
    {
        Log.d(TAG, "onPause");
        String msg = "onPause failed!";
        try
        {
            super.onPause();
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e ("NE", "StartActivity - onPause:" + msg);
        }
    }

    private volatile boolean _bDestroyed = false;
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        String msg = "onDestroy failed!";
        try
        {
            Log.d(TAG, "On destroy - Remove observers");
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e("NE", "StartActivity - onDestroy:" + msg);
        }

        try
        {
            Log.d(TAG, "onDestroy - Destroy Activity");
            _bDestroyed = true;
            // A newer instance may already own the statics, so only the instance they point to
            // resets them.
            if (sStartActivity == this)
            {
                sStartActivity = null;
                m_Splash = null;
                progressor = null;
            }
            super.onDestroy();
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e( "NE", "StartActivity - onDestroy:" + msg );
        }

    }

    protected void onStop()
    {
        Log.d(TAG, "onStop");
        String msg = "onStop failed!";
        try
        {
            // True when the activity stops while the permission request is still unanswered or was
            // denied.
            bFolding = !bPermissionGranted;
            if (progressor != null)
            {
                progressor.hideLoading();
            }
            // Runs after hideLoading has been posted. If m_Splash is null, the exception is caught
            // below and super.onStop is not reached.
            splashHide();

            super.onStop();
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e ("NE", "StartActivity - onStop:" + msg);
        }
    }

    protected void onNewIntent(Intent i)
    {
        Log.d(TAG, "onNewIntent");
        String msg = "onNewIntent failed!";
        try
        {
            super.onNewIntent(i);
            // NeActivity is brought forward only when an instance already exists. REORDER_TO_FRONT
            // moves that existing activity to the top instead of creating a new one.
            if (NeActivity.getInstance() != null)
            {
                Intent newIntent = new Intent(this, NeActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityIfNeeded(newIntent, 0);
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e("NE" , "StartActivity - onNewIntent: " + msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
                // An empty result array, which can happen when the request is interrupted, leads
                // to neither a start nor a failure dialog.
                if (grantResults.length > 0)
                {
                    Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
                    // Only the first result, the read permission, is checked, even though two were
                    // requested.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        bPermissionGranted = true;
                        _handleColdStart(null);
                    }
                    else
                    {
                        Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");
                        // permissions[0] names the denied permission, and this activity receives
                        // the dialog's callback through execute.
                        AlertDialogBuilder.showFailedDialog(this, permissions[0], this);
                     }
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void execute(int reason)
    {
        Log.d(TAG, "execute: reason = " + reason);
        // Reason 0 opens this package's system settings page, where the user can grant the
        // permission. Other reasons do nothing.
        if (reason == 0)
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public boolean isChangingConfigurations()
    {
        return super.isChangingConfigurations();
    }

    public void _handleColdStart(NotificationCenter.Notification notification)
    {
        Log.i(TAG, "_handleColdStart");
        String msg = "_handleColdStart failed!";
        try
        {
            // The runnable starts the game screen at once on the calling thread, on the first
            // cold start only; the handler is never used.
            if ((bPermissionGranted || sdkInt < Build.VERSION_CODES.M) && !bFirstStarted)
            {
                final Handler handler = new Handler();
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity(new Intent(StartActivity.this, NeActivity.class));
                    }
                };

                runnable.run();
            }

            // Set even when the check fails, so any later call never starts NeActivity.
            bFirstStarted = true;
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                msg = e.getMessage();
            }
            Log.e("NE", "StartActivity - _handleColdStart:" + msg);
        }
    }
    public void _handleWarmStart(NotificationCenter.Notification notification)
    {
        Log.i(TAG, "_handleWarmStart bFirstStarted = " + bFirstStarted + "; bPermissionGranted = " + bPermissionGranted + "; sdkInt = " + sdkInt + "; bFolding = " + bFolding);
    }
    public void _handleMainMenu(NotificationCenter.Notification notification)
    {
        Log.d(TAG, "_handleMainMenu");
        // Delegates the move to the main menu to Callback.
        com.telbelor.Callback.goToMainMenu();
    }

    public void _handleBrandingComplete(NotificationCenter.Notification notification)
    {
        Log.d(TAG, "_handleBrandingComplete");
    }
}
