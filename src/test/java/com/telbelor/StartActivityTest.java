/*
 * Robolectric tests of StartActivity, the manifest's launcher entry. On launch it must open two
 * dialogs and ask for the two storage permissions, and it must open NeActivity once storage is
 * granted. A refusal must bring up an alert that can lead to the app's settings. A relaunch must
 * bring a running NeActivity to the front. launch() starts the activity from the package's launch
 * intent, and answer() replays the permission result the prompt would deliver.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /**
     * Index 1 must be WRITE_EXTERNAL_STORAGE in the permissions the activity requests.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the manifest's MAIN/LAUNCHER entry as the launcher does. */
    private ActivityController<StartActivity> launch()
    {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry is not StartActivity.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, launcher).setup();
    }

    /** Answers the storage prompt that the launch opened. */
    private void answer(StartActivity activity, int result)
    {
        // Robolectric records the permission prompt as a started activity; taking it off the queue
        // leaves later checks seeing only what the app starts, and on a second answer it may
        // already be gone.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        if (prompt != null)
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        activity.onRequestPermissionsResult(198, STORAGE, new int[] {result, result});
    }

    @Test
    public void launchShowsSplashAndLoadingAndAsksForStorage()
    {
        StartActivity activity = launch().get();
        // Exactly two dialogs must be open right after launch.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(dialog.isShowing());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The prompt must be the only activity started, so the game does not open before storage
        // is granted.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusalExplainsAndOnlyTheSettingsChoiceOpensSettings()
    {
        StartActivity activity = launch().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative choice must start nothing; only the positive one opens the app's details
        // settings with a package: URI.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second denial must bring up the alert again.
        answer(activity, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantAtThePromptOpensTheGameOnceAndStopHidesSplashAndLoading()
    {
        ActivityController<StartActivity> controller = launch();
        StartActivity activity = controller.get();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // A grant must start NeActivity straight from the result callback.
        assertEquals(NeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, every dialog shown so far must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
        controller.start();
        // Starting again after stop must not open the game a second time.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storageAlreadyGrantedOpensTheGameWithoutAsking()
    {
        shadowOf(app).grantPermissions(STORAGE);
        StartActivity activity = launch().get();
        // When both permissions are already held, no request is made and the game opens during
        // setup.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(NeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Records what onNewIntent asks to bring to the front. */
    public static class FrontRecorder extends StartActivity
    {
        /**
         * Last intent given to startActivityIfNeeded; stays null if onNewIntent asks for nothing.
         */
        Intent front;

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode)
        {
            front = intent;
            return true;
        }
    }

    @Test
    public void launcherAgainBringsTheRunningGameToTheFront()
    {
        FrontRecorder activity = Robolectric.buildActivity(FrontRecorder.class).setup().get();
        // A NeActivity that was created and then destroyed must not count as running, so
        // onNewIntent must request nothing.
        Robolectric.buildActivity(NeActivity.class).setup().pause().stop().destroy();
        activity.onNewIntent(new Intent());
        assertNull(activity.front);

        ActivityController<NeActivity> game = Robolectric.buildActivity(NeActivity.class).setup();
        activity.onNewIntent(new Intent());
        assertEquals(NeActivity.class.getName(), activity.front.getComponent().getClassName());
        // The intent must name NeActivity and carry only FLAG_ACTIVITY_REORDER_TO_FRONT, which
        // reuses the existing instance.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, activity.front.getFlags());
        game.pause().stop().destroy();
    }

    @Test
    public void engineNotificationsReachTheirHandlers()
    {
        StartActivity activity = launch().get();
        NotificationCenter center = NotificationCenter.sharedInstance();
        NotificationCenter.NotificationID id = NotificationCenter.NotificationID.NotificationBillingInitFailed;
        // All four handlers are registered under one id, so a single post invokes each by its
        // method name.
        center.addObserver(activity, "_handleMainMenu", id, null);
        center.addObserver(activity, "_handleWarmStart", id, null);
        center.addObserver(activity, "_handleBrandingComplete", id, null);
        center.addObserver(activity, "handlePushNotificationPayload", id, null);
        center.postNotification(id, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find("Callback", "goToMainMenu"));
        assertNotNull(find("StartActivity", "_handleWarmStart bFirstStarted = false"));
        assertNotNull(find("StartActivity", "_handleBrandingComplete"));
        // No NotificationCenter line containing method.invoke may appear, which the test takes to
        // mean that every named method was found and invoked.
        assertNull(find("NotificationCenter", "method.invoke"));
    }

    /**
     * Returns the first log item of the tag whose message contains text, or null.
     */
    static ShadowLog.LogItem find(String tag, String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return item;
        return null;
    }
}
