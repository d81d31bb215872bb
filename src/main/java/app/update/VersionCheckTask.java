/*
 * Shows a copy box's serial number and current version in MainActivity's fields, then looks up its
 * updatable firmware version on a worker thread and writes the result back on the UI thread. run()
 * touches views directly, so it must run on the UI thread. It shares the activity's failedSerial
 * and three text fields with other tasks, and skips the lookup when the same box and version are
 * already shown.
 */
package app.update;

import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import jp.co.fenvatro.android.copyboxmaintenance.MainActivity;
import jp.co.fenvatro.android.copyboxmaintenance.R;

public class VersionCheckTask implements Runnable {
    public final MainActivity activity;
    public final String serialNo;
    public final int currentVersion;

    public VersionCheckTask(final MainActivity activity, final String serialNo, final int currentVersion) {
        this.activity = activity;
        this.serialNo = serialNo;
        this.currentVersion = currentVersion;
    }

    @Override
    public void run() {
        // Reads failedSerial once into a local, so the null check and the equals test see the same
        // value.
        final String failedSerialNo = activity.failedSerial;
        // A different serial lifts the too-many-failures lock. The same serial keeps it.
        if (failedSerialNo != null && !failedSerialNo.equals(serialNo)) {
            activity.failedSerial = null;
        }

        final String currentVersionStr = Integer.toString(currentVersion);
        // For example, if the fields already show serial "A1" and version "12" and this task
        // carries A1 and 12, nothing is cleared and no query starts.
        if (((TextView) this.activity.findViewById(R.id.editTextSerialNo)).getText().toString().equals(serialNo)
                && ((TextView) this.activity.findViewById(R.id.editTextCurrentVersion)).getText().toString().equals(currentVersionStr)) {
            activity.updateUi();
            return;
        }
        ((EditText) this.activity.findViewById(R.id.editTextSerialNo)).setText(serialNo);
        ((EditText) this.activity.findViewById(R.id.editTextCurrentVersion)).setText(currentVersionStr);
        ((EditText) this.activity.findViewById(R.id.editTextUpdatableVersion)).setText("");
        // Refreshes the UI after the updatable field is emptied, before any lookup result arrives.
        activity.updateUi();

        // Look up the updatable version off the UI thread, then show the result on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks, which is why it runs here rather than on the UI thread.
                    final int updatableVersion = MainActivity.queryFirmwareVersion(VersionCheckTask.this.activity, VersionCheckTask.this.serialNo);

                    VersionCheckTask.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A later task may show another box by now; this result belongs to
                            // serialNo only.
                            if (!((TextView) VersionCheckTask.this.activity.findViewById(R.id.editTextSerialNo)).getText().toString().equals(VersionCheckTask.this.serialNo)) {
                                return;
                            }
                            // Zero or a negative value counts as failure and shows the placeholder
                            // without calling updateUi.
                            if (updatableVersion > 0) {
                                ((EditText) VersionCheckTask.this.activity.findViewById(R.id.editTextUpdatableVersion)).setText(Integer.toString(updatableVersion));
                                // Only a successful lookup refreshes the UI.
                                VersionCheckTask.this.activity.updateUi();
                            } else {
                                ((EditText) VersionCheckTask.this.activity.findViewById(R.id.editTextUpdatableVersion)).setText(R.string.placeholder_failed_to_get_info);
                            }
                        }
                    });
                } catch (final IOException e) {
                    // On IOException the updatable field keeps its empty text, with no placeholder
                    // and no UI refresh.
                    Log.w("CopyBoxMaintenance", e);
                }
            }
        }).start();
    }
}
