/*
 * Two static helpers that build and show an AlertDialog on the given activity: a permission dialog
 * whose two buttons report to a callback, and a plain message dialog with one button.
 */
package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elephantgames.sitfshiddenobjects.googf2p.R;

/**
 * The dialogs that tell the user an operation could not go on.
 */
public class AlertDialogBuilder
{
    public interface IClickHandler
    {
        /**
         * 0: the user chose to open the settings; 1: the user cancelled.
         */
        void execute(int reason);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so it closes only through a
     * button, which calls handler once with 0 or 1.
     */
    public static void showFailedDialog(Activity activity, String permission, final IClickHandler handler)
    {
        // The permission name fills the placeholder of permission_message.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title)
                .setMessage(activity.getString(R.string.permission_message, permission))
                .setCancelable(false)
                .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.execute(0);
                    }
                })
                .setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.execute(1);
                    }
                })
                .show();
    }

    /**
     * A null listener makes the button just close the dialog; this dialog can also be cancelled,
     * and nothing is reported either way.
     */
    public static void operationFailedDialog(Activity activity, String title, String message, String button)
    {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }
}
