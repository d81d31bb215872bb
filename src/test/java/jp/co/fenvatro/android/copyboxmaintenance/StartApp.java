/*
 * Drives the launcher activity for manual use. run() finds the activity through the package
 * manager, then polls the screen on the test thread while the main looper runs the work that the
 * server and look-up threads post to it.
 */
package jp.co.fenvatro.android.copyboxmaintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

/**
 * The app's start, not a test: Robolectric plays Android, the host. It launches the manifest's
 * launcher activity, keeps the main looper running for -Dseconds (60 by default) while the firmware
 * server answers on port 50330, prints the screen's texts and toasts whenever they change, then
 * stops and destroys the activity. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void run() throws Exception
    {
        VendorServer.start();
        final Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line then
        // throws.
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved by name from the launch intent, so whichever activity the
        // manifest marks as launcher is the one started.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        final Activity activity = controller.get();
        System.out.println("Started " + launch.getComponent().getShortClassName() + "; the firmware server is on port 50330.");

        // Long.getLong reads the system property and falls back to 60 when it is unset or not a
        // number; -Dseconds=5 gives 5000 ms.
        final long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        String shown = "";
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            // Without idling, tasks posted from background threads never run, so the views would
            // never change.
            shadowOf(Looper.getMainLooper()).idle();
            final String screen = "serial=" + text(activity, R.id.editTextSerialNo)
                + " current=" + text(activity, R.id.editTextCurrentVersion)
                + " updatable=" + text(activity, R.id.editTextUpdatableVersion)
                + " latest=" + text(activity, R.id.editTextLatestVersion)
                + " | download info: " + text(activity, R.id.textViewDownloadInfo)
                + " | update info: " + text(activity, R.id.textViewUpdateInfo)
                + " | progress bar " + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "shown" : "hidden");
            // The line is printed only when something on screen changed since the last poll.
            if (!screen.equals(shown)) {
                System.out.println("Screen: " + (shown = screen));
            }
            // Comparing counts prints each new toast once. If two arrive between polls, only the
            // latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Polls about ten times a second until the deadline passes.
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        System.out.println("Stopped.");
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
