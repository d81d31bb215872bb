package jp.co.fenvatro.android.copyboxmaintenance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import app.update.VersionCheckTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

/**
 * The app under Robolectric, with the vendor's stand-in and real requests to port 50330. In the
 * stand-in's data, box 12345678 may take 42, the newest; 23456789 may take 41; 34567890 none.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Kept so close() and the stop/start test can move the activity through its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() throws Exception
    {
        // start() returns at once when a server is already running, so calling it before every
        // test starts the HTTPS server only once.
        VendorServer.start();
        // pendingUpdates is static; it is cleared so no box is queued when a test begins, because
        // several tests put entries in it directly.
        MainActivity.pendingUpdates.clear();
        // Robolectric's setup() runs create, start, resume and makes the activity visible, so the
        // firmware server is listening when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The latest version comes from a background look-up; waiting for it here means no test
        // starts with an empty field.
        waitFor(() -> !text(R.id.editTextLatestVersion).isEmpty());
    }

    @After
    public void close() throws Exception
    {
        // Destroying the activity closes the firmware server; a server still bound to 50330 would
        // keep the next test's activity from binding that port.
        controller.pause().stop().destroy();
        waitFor(() -> !listening());
    }

    @Test
    public void opensWithTheLatestVersion()
    {
        assertNotNull(activity.getSupportActionBar());
        assertEquals("42", text(R.id.editTextLatestVersion));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // No box has said hello yet, so there is nothing to download and the button starts
        // disabled.
        assertFalse(activity.findViewById(R.id.buttonDownload).isEnabled());
    }

    @Test
    public void infoOpensTheFirmwareHistory()
    {
        activity.findViewById(R.id.buttonInfo).performClick();
        // getNextStartedActivity gives null when the click started nothing, and the next line
        // would then throw.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.vendor.example/develop/mcbbox/support_download.shtml#history", intent.getDataString());
    }

    @Test
    public void helloShowsTheBoxAndItsUpdatableVersion() throws Exception
    {
        // The hello reply comes back before the version look-up ends, so hello() then waits for
        // the updatable field to fill.
        assertTrue(request("GET /hello?serial=12345678&version=3").endsWith("\r\n\r\nHi, "));
        hello("12345678", 3, "42");
        assertEquals("12345678", text(R.id.editTextSerialNo));
        assertEquals("3", text(R.id.editTextCurrentVersion));
        assertEquals(activity.getString(R.string.version_message_downloadable), text(R.id.textViewDownloadInfo));
    }

    @Test
    public void downloadKeepsTheUpdater() throws Exception
    {
        hello("12345678", 3, "42");
        activity.findViewById(R.id.buttonDownload).performClick();
        // The download runs off the main thread and posts its toast, so the looper must be pumped
        // until the toast appears.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Updater 42 downloaded.", ShadowToast.getTextOfLatestToast());
        // The file holds exactly the bytes of the ZIP's updater entry, unpacked from the archive.
        assertEquals("copy box updater for firmware 42", new String(Files.readAllBytes(activity.updaterFile("42").toPath())));
        assertEquals(activity.getString(R.string.version_message_downloaded), text(R.id.textViewDownloadInfo));
        assertTrue(activity.findViewById(R.id.checkBoxUpdate).isEnabled());
    }

    @Test
    public void downloadFailuresLeaveNoFile() throws Exception
    {
        // Version 40's ZIP holds no updater; version 99 is not held (404).
        for (String version: new String[] {"40", "99"}) {
            // Called directly on the test thread, downloadFirmware throws instead of reporting the
            // failure on screen.
            assertThrows(IOException.class, () -> MainActivity.downloadFirmware(activity, "12345678", version));
            assertFalse(activity.updaterFile(version).exists());
        }
        // An empty cache directory shows that no partial download or temporary file was left
        // behind either.
        assertArrayEquals(new File[0], activity.getCacheDir().listFiles());
    }

    @Test
    public void updateBoxQueuesAndDrops() throws Exception
    {
        final CheckBox update = activity.findViewById(R.id.checkBoxUpdate);
        hello("12345678", 3, "42");
        // No updater file yet: the box is forced off and disabled.
        update.setChecked(true);
        assertFalse(update.isChecked());
        assertFalse(update.isEnabled());

        writeUpdater("42");
        // Writing the file does not change the screen. updateUi checks for the file again and
        // enables the box.
        activity.updateUi();
        update.setChecked(true);
        // A checked box queues the serial with the updatable version as an Integer.
        assertEquals(Integer.valueOf(42), MainActivity.pendingUpdates.get("12345678"));
        update.setChecked(false);
        assertTrue(MainActivity.pendingUpdates.isEmpty());

        // failedSerial marks a box that was locked out after repeated fetches. Checking the box
        // again lifts that lock.
        activity.failedSerial = "12345678";
        update.setChecked(true);
        assertNull(activity.failedSerial);
    }

    @Test
    public void boxFetchesTheQueuedFirmware() throws Exception
    {
        writeUpdater("42");
        hello("12345678", 3, "42");
        ((CheckBox)activity.findViewById(R.id.checkBoxUpdate)).setChecked(true);
        // The box's fetch gets the updater file's content as the body. The status then moves to
        // uploaded on the main thread.
        assertTrue(request("GET /firmware?serial=12345678&version=3").endsWith("\r\n\r\nupdater 42"));
        waitFor(() -> text(R.id.textViewDownloadInfo).equals(activity.getString(R.string.version_message_uploaded)));
        assertEquals(activity.getString(R.string.version_message_uploaded), text(R.id.textViewDownloadInfo));
    }

    @Test
    public void aboutShowsTheVersionName()
    {
        chooseMenuItem(R.id.menuAbout);
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // The About dialog shows the app's versionName.
        assertEquals("Version: 1.0", ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void clearUpdatersDeletesOnlyUpdaters() throws Exception
    {
        writeUpdater("41");
        writeUpdater("42");
        // This file sits in the same folder under a name updaterFile does not produce, so it must
        // survive the clearing.
        final File other = new File(activity.getFilesDir(), "updater-42.txt");
        Files.write(other.toPath(), new byte[1]);
        // This queued update must be dropped along with the updaters, since nothing could be
        // served for it.
        MainActivity.pendingUpdates.put("12345678", 42);
        chooseMenuItem(R.id.menuClearUpdaters);
        assertFalse(activity.updaterFile("41").exists());
        assertFalse(activity.updaterFile("42").exists());
        assertTrue(other.exists());
        assertTrue(MainActivity.pendingUpdates.isEmpty());
        assertEquals(activity.getString(R.string.message_updater_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppingClosesTheServerAndStartingOpensIt() throws Exception
    {
        // Stopping without destroying must close the server. The next line waits until connections
        // are refused.
        controller.pause().stop();
        waitFor(() -> !listening());
        assertFalse(listening());
        // Restarting and resuming reopens the server on the same port.
        controller.restart().resume();
        assertTrue(request("GET /hello?serial=12345678&version=3").startsWith("HTTP/1.1 200 OK"));
    }

    @Test
    public void serverChecksRequests() throws Exception
    {
        // Only GET and HEAD are served; any other method gets 405.
        assertTrue(request("POST /hello?serial=12345678&version=3").startsWith("HTTP/1.1 405"));
        final String head = request("HEAD /hello?serial=12345678&version=3");
        // HEAD reports the 4-byte length of the GET body ("Hi, ") but sends no body.
        assertTrue(head.startsWith("HTTP/1.1 200") && head.contains("Content-Length: 4\r\n") && head.endsWith("\r\n\r\n"));
        // A missing serial, a 7-digit serial or a missing version all give 406.
        assertTrue(request("GET /hello").startsWith("HTTP/1.1 406"));
        assertTrue(request("GET /hello?serial=1234567&version=3").startsWith("HTTP/1.1 406"));
        assertTrue(request("GET /hello?serial=12345678").startsWith("HTTP/1.1 406"));
        // A customCode parameter is refused with 403, while 404 is kept for unknown paths.
        assertTrue(request("GET /hello?serial=12345678&version=3&customCode=x").startsWith("HTTP/1.1 403"));
        assertTrue(request("GET /other?serial=12345678&version=3").startsWith("HTTP/1.1 404"));
        // A 12-digit serial is accepted and shown on screen as 12345678.
        assertTrue(request("GET /hello?serial=002012345678&version=3").startsWith("HTTP/1.1 200"));
        waitFor(() -> text(R.id.editTextSerialNo).equals("12345678"));
        assertEquals("12345678", text(R.id.editTextSerialNo));
        // A peer from another address gets no reply.
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 50330, InetAddress.getByName("127.0.0.2"), 0)) {
            socket.getOutputStream().write("GET /hello?serial=12345678&version=3 HTTP/1.1\r\n\r\n".getBytes());
            assertEquals(0, socket.getInputStream().readAllBytes().length);
        }
    }

    @Test
    public void firmwareIsRefusedWhenNotDueAndAfterThreeRepeats() throws Exception
    {
        final String fetch = "GET /firmware?serial=12345678&version=3";
        // With nothing queued the box is told 503.
        assertTrue(request(fetch).startsWith("HTTP/1.1 503"));
        MainActivity.pendingUpdates.put("12345678", 42);
        // A box already at the queued version 42 gets 404.
        assertTrue(request("GET /firmware?serial=12345678&version=42").startsWith("HTTP/1.1 404"));
        // The queued version has no updater file yet, so the server answers 503.
        assertTrue(request(fetch).startsWith("HTTP/1.1 503"));

        writeUpdater("42");
        ((TextView)activity.findViewById(R.id.editTextSerialNo)).setText("12345678");
        // The same fetch is served three times. The fourth is refused, which locks the box.
        for (int i = 0; i < 3; i++) {
            assertTrue(request(fetch).startsWith("HTTP/1.1 200"));
        }
        assertTrue(request(fetch).startsWith("HTTP/1.1 503"));
        // failedSerial is set by a task posted to the main looper, hence the wait.
        waitFor(() -> "12345678".equals(activity.failedSerial));
        assertFalse(MainActivity.pendingUpdates.containsKey("12345678"));
        assertEquals(activity.getString(R.string.message_too_many_failes), text(R.id.textViewDownloadInfo));
        assertEquals(activity.getString(R.string.message_too_many_failes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateUiStatusTexts() throws Exception
    {
        ((TextView)activity.findViewById(R.id.editTextSerialNo)).setText("12345678");
        ((TextView)activity.findViewById(R.id.editTextCurrentVersion)).setText("3");
        ((TextView)activity.findViewById(R.id.editTextUpdatableVersion)).setText("42");
        // downloadingVersions is static and read only while updateUi runs, so removing the version
        // right after leaves the views in their downloading state without leaking into later calls
        // or tests.
        MainActivity.downloadingVersions.add("42");
        activity.updateUi();
        MainActivity.downloadingVersions.remove("42");
        assertEquals(activity.getString(R.string.version_message_downloading), text(R.id.textViewDownloadInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        writeUpdater("42");
        activity.updateUi();
        assertEquals(activity.getString(R.string.version_message_downloaded), text(R.id.textViewDownloadInfo));
        // The update hint stays empty when the updatable version is the latest.
        assertEquals("", text(R.id.textViewUpdateInfo));

        ((TextView)activity.findViewById(R.id.editTextCurrentVersion)).setText("42");
        activity.updateUi();
        // Current and updatable are both 42, the latest, which gives the latest_latest message.
        assertEquals(activity.getString(R.string.version_message_latest_latest), text(R.id.textViewDownloadInfo));

        ((TextView)activity.findViewById(R.id.editTextCurrentVersion)).setText("3");
        ((TextView)activity.findViewById(R.id.editTextUpdatableVersion)).setText("41");
        // Updatable 41 is below the latest 42, so after this update another one is due, and the
        // hint says so.
        activity.updateUi();
        assertEquals(activity.getString(R.string.version_message_downloadable), text(R.id.textViewDownloadInfo));
        assertEquals("A newer firmware exists. Update again after this one.", text(R.id.textViewUpdateInfo));

        activity.failedSerial = "12345678";
        // A lock on the box shown outranks every other status and blanks the hint.
        activity.updateUi();
        assertEquals(activity.getString(R.string.message_too_many_failes), text(R.id.textViewDownloadInfo));
        assertEquals("", text(R.id.textViewUpdateInfo));
    }

    @Test
    public void versionCheckTaskRules() throws Exception
    {
        hello("12345678", 3, "42");
        // The same box again only refreshes the views: no new look-up clears the field.
        ((TextView)activity.findViewById(R.id.editTextUpdatableVersion)).setText("41");
        // run() is called on the test thread. The serial and version repeat the last hello, so the
        // views are refreshed and no look-up starts.
        new VersionCheckTask(activity, "12345678", 3).run();
        assertEquals("41", text(R.id.editTextUpdatableVersion));

        // Another box drops the lock; the vendor's "none" shows the placeholder.
        activity.failedSerial = "12345678";
        new VersionCheckTask(activity, "34567890", 3).run();
        // The lock is dropped at once, before any look-up result arrives.
        assertNull(activity.failedSerial);
        waitFor(() -> !text(R.id.editTextUpdatableVersion).isEmpty());
        assertEquals(activity.getString(R.string.placeholder_failed_to_get_info), text(R.id.editTextUpdatableVersion));

        // A look-up that ends after the next box is shown leaves that box's field alone.
        new VersionCheckTask(activity, "23456789", 3).run();
        // Pump the looper once, then sleep until it holds a task again, which is the 23456789
        // look-up posting its result; the wait gives up after 200 × 50 ms.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        // Switching to 12345678 clears the updatable field. runOneTask then runs the stale
        // 23456789 result, which must not write 41 into it.
        new VersionCheckTask(activity, "12345678", 3).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("", text(R.id.editTextUpdatableVersion));
        waitFor(() -> text(R.id.editTextUpdatableVersion).equals("42"));

        // "latest" from the vendor maps to the latest version.
        assertEquals(42, MainActivity.queryFirmwareVersion(activity, "12345678"));
    }

    /**
     * waitFor does not fail on timeout, so the assertion after it is what reports a look-up that
     * never gave the expected version.
     */
    private void hello(String serial, int version, String expectedUpdatable) throws Exception
    {
        request("GET /hello?serial=" + serial + "&version=" + version);
        waitFor(() -> text(R.id.editTextUpdatableVersion).equals(expectedUpdatable));
        assertEquals(expectedUpdatable, text(R.id.editTextUpdatableVersion));
    }

    /** Picks an item of the options menu as the activity inflates it. */
    private void chooseMenuItem(int id)
    {
        // onCreateOptionsMenu inflates the real menu into this builder. findItem returns null for
        // an id the menu lacks, which then makes the selection call throw.
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private void writeUpdater(String version) throws IOException
    {
        // Puts an updater in place without a download. Its content "updater 42" is what the
        // firmware request returns.
        Files.write(activity.updaterFile(version).toPath(), ("updater " + version).getBytes());
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 200 rounds of 50 ms bound the wait at about ten seconds. On timeout it simply returns,
        // so callers assert afterwards.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** The kernel lets go of the port only once the server thread has left accept(). */
    private static boolean listening()
    {
        // A connect that succeeds shows the port is accepting; the connection is closed again at
        // once.
        try (Socket socket = new Socket("127.0.0.1", 50330)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    private static String request(String requestLine) throws IOException
    {
        try (Socket socket = new Socket("127.0.0.1", 50330)) {
            // Only a Host header is sent. readAllBytes returns once the server closes the
            // connection, so the status line, headers and body come back as one string.
            socket.getOutputStream().write((requestLine + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }
}
