/*
 * Robolectric tests, run on a bare Activity, for two helpers. Progressor shows and hides a loading
 * indicator, either as a dialog or as a bar, at once or after a delay. NotObbReader reads named
 * entries from a packed file that the tests write into a temporary folder. After each UI step,
 * idle() drains the main looper so that posted work runs before the assertions. The delayed-show
 * test instead polls ShadowLog, counting Progressor log lines.
 */
package com.telbelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProgressAndObbTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist for the bar variant and the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void dialogShowsAndHides()
    {
        Progressor p = new Progressor(activity, "t", Progressor.PROGRESS_DIALOG);
        p.showLoading();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog variant must produce a CustomProgressDialog, seen as the latest dialog, and
        // Progressor must also report it as shown.
        assertTrue(d instanceof CustomProgressDialog && d.isShowing() && p.isDialogShow());
        p.hideLoading();
        idle();
        assertFalse(d.isShowing() || p.isDialogShow());
    }

    @Test
    public void barVariantTogglesItsVisibility()
    {
        Progressor p = new Progressor(activity, "bar", Progressor.PROGRESS_BAR);
        p.showLoading();
        idle();
        ArrayList<View> shown = new ArrayList<>();
        // The bar is found by its content description, which must equal the text given to the
        // constructor; exactly one view may match.
        activity.getWindow().getDecorView().findViewsWithText(shown, "bar", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, shown.size());
        p.hideLoading();
        idle();
        // Hiding must set that same view to GONE.
        assertEquals(View.GONE, shown.get(0).getVisibility());
    }

    @Test
    public void delayedShowAppearsUnlessHiddenFirst() throws InterruptedException
    {
        Progressor shown = new Progressor(activity, "a", Progressor.PROGRESS_DIALOG);
        Progressor cancelled = new Progressor(activity, "b", Progressor.PROGRESS_DIALOG);
        shown.showLoadingAsync();
        cancelled.showLoadingAsync();
        // Both delayed shows start, and after 200 ms only b is hidden; a must not be showing yet,
        // so its delay must outlast this wait.
        Thread.sleep(200);
        cancelled.hideLoading();
        idle();
        assertFalse(shown.isDialogShow());
        // Two matching log lines (a and b both got that far) must appear before a is shown; only
        // one dialog may have been shown, so hiding b first must have kept it off screen.
        awaitDelayedShows(2);
        assertTrue(shown.isDialogShow());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        shown.hideLoading();
        idle();
        long start = System.currentTimeMillis();
        shown.showLoadingAsync();
        // showLoadingAsync must return within a second, so the delay may not block the calling
        // thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        // The log count runs on through the test, so the third matching line belongs to a's second
        // delayed show.
        awaitDelayedShows(3);
        assertTrue(shown.isDialogShow());
    }

    private static void awaitDelayedShows(long count) throws InterruptedException
    {
        // Sleeps 20 ms at a time for up to 3 s, draining the main looper after each sleep, until
        // count matching lines exist; a timeout returns quietly and leaves the next assertion to
        // fail.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && ShadowLog.getLogsForTag("Progressor")
                .stream().filter(l -> l.msg.startsWith("showLoadingAsync progress runOnUiThread")).count() < count; idle())
            Thread.sleep(20);
    }

    @Test
    public void assetDialogShowsTitleAndProgress()
    {
        Progressor p = new Progressor(activity, "t", Progressor.PROGRESS_DIALOG);
        p.assetProgressShow();
        p.setAssetsProgressTitle();
        idle();
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && p.isDialogShow());
        // The title alone is the message; setting progress 42 must append it on a new line, giving
        // "Loading game data\n42".
        assertEquals("Loading game data", shadowOf(d).getMessage().toString());
        p.setAssetsProgress(42);
        idle();
        assertEquals("Loading game data\n42", shadowOf(d).getMessage().toString());
        p.assetProgressHide();
        idle();
        assertFalse(d.isShowing() || p.isDialogShow());
    }

    @Test
    public void readsPackedEntryByName() throws Exception
    {
        // As written here: a name line and a size line per entry, a blank line, then the bytes
        // back to back; a.txt takes 3 bytes (abc) and b.bin the next 4 (WXYZ).
        NotObbReader r = new NotObbReader(pack("a.txt\n3\nb.bin\n4\n\nabcWXYZ"));
        assertTrue(r.exists() && r.isValid());
        assertArrayEquals("WXYZ".getBytes(), r.getInputStream("b.bin").readAllBytes());
    }

    @Test
    public void truncatedFileMissingNameAndMissingFile() throws Exception
    {
        // The header promises 3 bytes but only 2 follow, so the file must be invalid, and a name
        // that is not listed gives null.
        NotObbReader cut = new NotObbReader(pack("a.txt\n3\n\nab"));
        assertFalse(cut.isValid());
        assertNull(cut.getInputStream("b.bin"));
        // A path that was never created must count as neither existing nor valid.
        NotObbReader none = new NotObbReader(new File(tmp.getRoot(), "none").getPath());
        assertFalse(none.exists() || none.isValid());
    }

    private String pack(String content) throws Exception
    {
        return Files.writeString(tmp.newFile().toPath(), content).toString();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
