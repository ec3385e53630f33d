/*
 * Manages two progress displays for one activity: a main indicator and a separate asset-loading
 * dialog. The main indicator is a CustomProgressInActivity or a CustomProgressDialog, picked in
 * the constructor, and the asset dialog is a ProgressDialog built on first show. Every show, hide
 * and update is posted to the UI thread with runOnUiThread, so callers on any thread return at
 * once. Volatile flags record what is visible, and both displays share the window's keep-screen-on
 * flag, which is cleared only when neither is showing. showLoadingAsync adds a 2000 ms delay on a
 * background thread, which hideLoading cancels by clearing a shared pending flag.
 */
package com.telbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class Progressor
{
    /**
     * Tag used for every log line written here.
     */
    private final String TAG = "Progressor";
    private Activity sActivity = null;
    private Window currentWindow = null;
    private IProgress progress = null;
    private Toast toast = null;
    private String sName = "";
    /**
     * bProgressVisible is true once a show has run on the UI thread. bProgressVisibling is true
     * while a delayed show is waiting. Both are volatile because the delay thread writes
     * bProgressVisibling while the UI thread reads it.
     */
    private volatile boolean bProgressVisible = false, bProgressVisibling = false;
    /**
     * The last delay thread is kept after it ends, so showLoadingAsync can test isAlive and decide
     * whether to start a new one.
     */
    private Thread showLoadingThread = null;

    /**
     * Any show value other than PROGRESS_BAR (1) gives the dialog, including PROGRESS_DIALOG (0).
     * The window is captured once here and reused for every flag change.
     */
    public Progressor(Activity activity, String name, int show)
    {
        Log.d(TAG, "Progressor name = " + name);
        sActivity = activity;
        sName = name;
        currentWindow = activity.getWindow();
        if (show == PROGRESS_BAR)
        {
            progress = new CustomProgressInActivity(sActivity, sName);
        }
        else
        {
            progress = new CustomProgressDialog(sActivity, sName, sActivity);
        }
        Log.d(TAG, "Progressor create end");
    }

    public static final int PROGRESS_DIALOG = 0;
    public static final int PROGRESS_BAR = 1;

    /**
     * True while the main indicator or the asset progress dialog is showing.
     */
    public boolean isDialogShow()
    {
        Log.d(TAG, "isDialogShow name = " + sName + "; bProgressVisible = " + bProgressVisible + "; bAssetsProgressVisible = " + bAssetsProgressVisible);
        return bProgressVisible || bAssetsProgressVisible;
    }
    /**
     * Reports only the main indicator, unlike isDialogShow, which also counts the asset dialog.
     */
    public boolean getBProgressVisible()
    {
        return bProgressVisible;
    }

    /**
     * Returns at once; the work runs later on the UI thread. The keep-screen-on flag is set only
     * when progress exists, and hideLoading clears it again unless the asset dialog is showing.
     */
    public void showLoading()
    {
        Log.d(TAG, "showLoading name = " + sName);
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "showLoading progress runOnUiThread bProgressVisible = " + bProgressVisible);
                // The check runs on the UI thread, so repeated calls show the indicator only once
                // until hideLoading resets the flag.
                if (!bProgressVisible)
                {
                    if (progress != null)
                    {
                        bProgressVisible = true;
                        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Log.d(TAG, "showLoading progress show");
                        progress.show();
                    }
                    if (toast != null)
                    {
                        Log.d(TAG, "showLoading toast show");
                        toast.show();
                    }
                    // Set even when progress is null, so later showLoading calls do nothing until
                    // hideLoading clears it.
                    bProgressVisible = true;
                }
                Log.d(TAG, "showLoading end");
            }
        });
    }
    /**
     * Shows the indicator after a 2000 ms delay unless hideLoading runs first. A call while a
     * delay is running or a show is pending does nothing; a later one starts a new delay thread.
     */
    public void showLoadingAsync()
    {
        Log.d(TAG, "showLoadingAsync name = " + sName + "; showLoadingThread = " + showLoadingThread);
        if (showLoadingThread == null)
        {
            showLoadingThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Log.d(TAG, "showLoadingThread starting...");
                        // Set on the delay thread before sleeping, so a hideLoading that runs
                        // during the 2000 ms clears it, and the posted runnable then returns
                        // early.
                        bProgressVisibling = true;
                        Thread.sleep(2000, 0);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only ends the delay early, and the show is still posted.
                        e.printStackTrace();
                    }
                    sActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d(TAG, "showLoadingAsync progress runOnUiThread bProgressVisibling = " + bProgressVisibling);
                            // hideLoading ran after the delay began, so the show is dropped.
                            if (!bProgressVisibling) { return; }
                            if (!bProgressVisible)
                            {
                                Log.d(TAG, "showLoadingAsync progress show");
                                bProgressVisible = true;
                                currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                // The constructor always assigns progress, so no null check is
                                // made here.
                                progress.show();
                            }
                            // Marks the delay as finished, so the next showLoadingAsync can
                            // replace the dead thread.
                            bProgressVisibling = false;
                            Log.d(TAG, "showLoadingAsync end");
                        }
                    });
                }
            });
            showLoadingThread.start();
        }
        else
        {
            // For example, once the thread has ended and its UI runnable has run, both tests pass
            // and a fresh delay starts. If the runnable is still queued, bProgressVisibling is
            // still true and the call is ignored.
            boolean bAlive = showLoadingThread.isAlive();
            Log.d(TAG, "showLoadingAsync bAlive = " + bAlive + "; bProgressVisibling = " + bProgressVisibling);
            if (!bAlive && !bProgressVisibling)
            {
                // A finished Thread cannot be started again, so a new one takes its place.
                showLoadingThread = null;
                showLoadingAsync();
            }
        }
    }

    public void hideLoading()
    {
        Log.d(TAG, "hideLoading name = " + sName);
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "hideLoading name:" + sName + " runOnUiThread bProgressVisible = " + bProgressVisible + "; bProgressVisibling = " + bProgressVisibling + " hash:" + progress.hashCode());
                // Cleared before hiding, even when nothing shows yet, so that a delayed show still
                // waiting sees the cancel.
                bProgressVisibling = false;
                if (bProgressVisible)
                {
                    if (progress != null)
                    {
                        Log.d(TAG, "hideLoading progress hide name:" + sName);
                        // The keep-screen-on flag is shared with the asset progress dialog, so it
                        // stays while that one is showing.
                        if (!bAssetsProgressVisible)
                            currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        progress.hide();

                    }
                    if (toast != null)
                    {
                        Log.d(TAG, "hideLoading toast cancel");
                        toast.cancel();
                    }
                    // Reset only inside this branch, so a hide with nothing showing leaves the
                    // state unchanged.
                    bProgressVisible = false;
                }
                Log.d(TAG, "hideLoading end");
            }
        });
    }

    /**
     * Name of the string resource that setAssetsProgressTitle looks up for the asset message.
     */
    private static final String APP_LOADING_ASSETS = "app_loading_assets";
    /**
     * Built on the first assetProgressShow and then reused. hide() is used rather than dismiss(),
     * so the same instance is shown again next time.
     */
    private ProgressDialog assetsProgress = null;
    private volatile boolean bAssetsProgressVisible = false;
    /**
     * Base message of the asset dialog. The progress setters append their value after a newline.
     */
    private String sAssetFileLoadingText = "";


    public void assetProgressShow()
    {
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "assetProgressShow runOnUiThread bAssetProgressVisible = " + bAssetsProgressVisible);
                if (!bAssetsProgressVisible)
                {
                    // Set before the dialog is built, so a second queued show sees it and does
                    // nothing.
                    bAssetsProgressVisible = true;
                    currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (assetsProgress == null)
                    {

                        assetsProgress = new ProgressDialog(sActivity);
                        assetsProgress.setMax(100);
                        assetsProgress.setCancelable(false);
                        assetsProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        assetsProgress.setIndeterminate(false);
                    }
                    assetsProgress.setMessage(sAssetFileLoadingText);
                    // Each new show starts from 0, whatever value the last run reached.
                    assetsProgress.setProgress(0);
                    assetsProgress.show();
                    Log.d(TAG, "assetProgressShow progress show end");
                }
            }
        });
    }
    public void assetProgressHide()
    {
        Log.d(TAG, "assetProgressHide");
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "assetProgressHide runOnUiThread bAssetsProgressVisible = " + bAssetsProgressVisible);
                if (bAssetsProgressVisible)
                {
                    bAssetsProgressVisible = false;
                    if (assetsProgress != null)
                    {
                        Log.d(TAG, "assetProgressHide progress hide");
                        // The keep-screen-on flag is shared with the main indicator, so it stays
                        // while that one is showing.
                        if (!bProgressVisible)
                            currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        assetsProgress.hide();
                    }
                }
            }
        });
    }
    /**
     * For example, a val of 40 sets progress to 40 of a maximum of 100 and the message to the base
     * text, a newline, then 40. Updates that arrive before the first assetProgressShow are
     * dropped, because the dialog does not exist yet.
     */
    public void setAssetsProgress(final int val)
    {
        Log.d(TAG, "setAssetsProgress val = " + val);
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (assetsProgress != null)
                {
                    assetsProgress.setProgress(val);
                    assetsProgress.setMessage(sAssetFileLoadingText + "\n" + val);
                }
            }
        });
    }
    /**
     * Changes only the message line and leaves the progress value as it is.
     */
    public void setAssetsProgress(final String val)
    {
        Log.d(TAG, "setAssetsProgress val = " + val);
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (assetsProgress != null)
                {
                    assetsProgress.setMessage(sAssetFileLoadingText + "\n" + val);
                }
            }
        });
    }
    public void setAssetsProgressTitle()
    {
        Log.d(TAG, "setAssetsProgressTitle");
        // The lookup runs on the calling thread. getIdentifier returns 0 when the resource is
        // absent, and the text is then left as it was.
        int resId = sActivity.getResources().
                getIdentifier(APP_LOADING_ASSETS, "string", sActivity.getBaseContext().getPackageName());
        if (resId > 0)
        {
            sAssetFileLoadingText = sActivity.getResources().getString(resId);
            Log.d(TAG, "setAssetsProgressTitle sAssetFileLoadingText = " + sAssetFileLoadingText);

        }
        // The dialog message is refreshed only if the dialog already exists. Otherwise
        // assetProgressShow applies the new text when it builds the dialog.
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (assetsProgress != null)
                {
                    assetsProgress.setMessage(sAssetFileLoadingText);
                }
            }
        });
    }
}
