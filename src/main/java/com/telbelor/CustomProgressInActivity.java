package com.telbelor;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner laid over the activity's window, centred; hidden until show(). It sits beside the
 * content view, so setting the content view again keeps it.
 */
public class CustomProgressInActivity implements IProgress
{
    private final ProgressBar progressBar;

    public CustomProgressInActivity(Activity activity, String name)
    {
        // Added to the decor view rather than the content, so setContentView does not remove it.
        progressBar = new ProgressBar(activity);
        progressBar.setContentDescription(name);
        progressBar.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void show()
    {
        // Raises it above views added to the decor after it.
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide()
    {
        progressBar.setVisibility(View.GONE);
    }
}
