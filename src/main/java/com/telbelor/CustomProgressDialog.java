package com.telbelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner in a dialog of its own that the user cannot cancel. hide() keeps the dialog, so a
 * later show() reuses it.
 */
public class CustomProgressDialog extends Dialog implements IProgress
{
    public CustomProgressDialog(Context context, String name, Activity owner)
    {
        super(context);
        // Ties the dialog to this activity even when context is another one.
        setOwnerActivity(owner);
        // Back does not dismiss it, and neither does a touch outside.
        setCancelable(false);
        ProgressBar progressBar = new ProgressBar(context);
        // Gives the spinner a name for accessibility services.
        progressBar.setContentDescription(name);
        setContentView(progressBar);
    }
}
