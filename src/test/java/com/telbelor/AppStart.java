/*
 * Walks the app's start and prints what each screen shows. It resolves the launcher activity from
 * the package manager and sets it up. It then grants the permissions that activity last asked for
 * through onRequestPermissionsResult. Next it builds whatever activity that answer started, idles
 * the main looper so posted work runs, prints that activity and tears it down. show prints the
 * activity class, its decor view tree and the dialogs still showing, and print walks the views
 * depth first with growing indent.
 */
package com.telbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: launches the manifest's launcher entry under Robolectric, answers the
 * storage prompt as a user would, opens the game screen it starts and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is known only at run time, so it is loaded by name; this unchecked
        // cast is why the method suppresses warnings.
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> start = Robolectric.buildActivity(launcherClass, launcher).setup();
        show(start.get());
        String[] asked = shadowOf(start.get()).getLastRequestedPermission().requestedPermissions;
        System.out.println("permission prompt: " + String.join(", ", asked) + " -> allow");
        // The grant array has two entries, matching a prompt that asks for two permissions.
        start.get().onRequestPermissionsResult(198, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        Class<? extends Activity> gameClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The launcher is paused and stopped before the next screen is set up, as happens when a
        // new activity covers it.
        start.pause().stop();
        ActivityController<? extends Activity> game = Robolectric.buildActivity(gameClass, next).setup();
        // Runs the work the game screen posted during setup, so the printed tree includes it.
        shadowOf(Looper.getMainLooper()).idle();
        show(game.get());
        game.pause().stop().destroy();
    }

    private static void show(Activity activity)
    {
        System.out.println("activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        // The shown-dialog list also keeps dialogs dismissed later, so only those still showing
        // are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                System.out.println("  dialog: " + dialog.getClass().getSimpleName());
    }

    private static void print(View view, String indent)
    {
        // Both INVISIBLE and GONE views are marked hidden.
        System.out.println(indent + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
