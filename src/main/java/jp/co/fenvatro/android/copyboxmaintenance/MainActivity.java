/*
 * Lets a user download an updater for a device serial and version, and serves that file to the
 * device over a small HTTP server on port 50330. Network work runs on background threads, which
 * hand results back through runOnUiThread to updateUi. updateUi rebuilds the buttons, checkbox and
 * messages from the form fields and from shared state: the static latestVersion,
 * downloadingVersions and pendingUpdates, and the server's uploadState. A version's updater must
 * be on disk before the checkbox can add the serial to pendingUpdates, and only then does the
 * server's /firmware path return the file.
 */
package jp.co.fenvatro.android.copyboxmaintenance;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.update.VersionCheckTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity
{
    /**
     * Highest version number found on the support page, or -1 until a fetch succeeds. It is
     * static, so it outlives one activity instance, and onStart only ever raises it.
     */
    public static int latestVersion = -1;
    /**
     * Version strings whose download is running. It is a plain set, so it is only touched on the
     * UI thread: added in the click handler, removed inside runOnUiThread, and read by updateUi.
     */
    public static final Set<String> downloadingVersions = new HashSet<>();
    /**
     * Maps a serial to the updater version armed for it. It is synchronized because the server
     * thread reads it while the UI thread writes it.
     */
    public static final Map<String, Integer> pendingUpdates = Collections.synchronizedMap(new HashMap<>());

    /**
     * Server started in onStart and set back to null by the stop and destroy callbacks. updateUi
     * reads its uploadState only while it is non-null.
     */
    public FirmwareServer firmwareServer = null;

    /**
     * Serial that hit the repeat-request limit. updateUi shows the too-many-failures text while
     * the serial field matches it, and arming the checkbox again clears it.
     */
    public String failedSerial = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/develop/mcbbox/support_download.shtml#history")));
            }
        });
        // Starts one background download per version and refuses a second one while the first is
        // running or after the file already exists.
        findViewById(R.id.buttonDownload).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String serial = ((TextView)findViewById(R.id.editTextSerialNo)).getText().toString();
                final String version = ((TextView)findViewById(R.id.editTextUpdatableVersion)).getText().toString();
                // The guard rejects an empty serial or version, a version whose updater file is
                // already stored, and a version already in downloadingVersions. In each case it
                // only refreshes the UI.
                if (serial.isEmpty() || version.isEmpty() || updaterFileForKey(MainActivity.this, version).exists() || downloadingVersions.contains(version)) {
                    MainActivity.this.updateUi();
                    return;
                }
                // The version is added before the thread starts, so the updateUi call that follows
                // already shows the downloading message and the progress bar.
                downloadingVersions.add(version);
                MainActivity.this.updateUi();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Any IOException from the request, the copy or the unzip becomes a
                        // failure toast instead of ending the thread.
                        boolean downloaded;
                        try {
                            downloadFirmware(MainActivity.this, serial, version);
                            downloaded = true;
                        }
                        catch (IOException e) {
                            Log.w("CopyBoxMaintenance", e);
                            downloaded = false;
                        }
                        final String message = downloaded
                            ? String.format(getText(R.string.message_downloaded).toString(), version)
                            : String.format(getText(R.string.message_download_failed).toString(), version)
                            ;

                        // The toast, the removal from downloadingVersions and the UI refresh are
                        // posted to the UI thread, which keeps every access to the plain set on
                        // one thread.
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();

                                downloadingVersions.remove(version);
                                MainActivity.this.updateUi();
                            }
                        });
                    }
                }).start();
            }
        });
        ((CheckBox)findViewById(R.id.checkBoxUpdate)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            // updateUi calls setChecked, so this listener also runs on changes made by code. When
            // updateUi unchecks the box, the pending entry for the serial now in the field is
            // removed.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                final String serial = ((TextView)findViewById(R.id.editTextSerialNo)).getText().toString();
                // The version stays -1 when the field is empty or not a number, and the guard
                // below treats that as invalid.
                int version = -1;
                try {
                    version = Integer.parseInt(((TextView)findViewById(R.id.editTextUpdatableVersion)).getText().toString());
                }
                catch (Exception e) {}

                // The checkbox is forced off and disabled when there is no serial, no valid
                // version, or no updater file for that version. The setChecked(false) call
                // re-enters this listener, which stops at this guard again.
                if (serial.isEmpty() || version <= 0 || !updaterFileForVersion(MainActivity.this, version).exists()) {
                    buttonView.setChecked(false);
                    buttonView.setEnabled(false);
                    return;
                }

                if (isChecked) {
                    // Arming a serial replaces any earlier version for it and clears the lock from
                    // too many failed requests.
                    pendingUpdates.put(serial, version);
                    failedSerial = null;
                }
                else {
                    pendingUpdates.remove(serial);
                }
            }
        });
        // Sets the first enabled and checked states before either background thread has reported.
        updateUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menuAbout:
            {
                // If the package lookup fails, the dialog shows an empty version after the label.
                String versionName = "";
                try {
                    versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
                }
                catch (PackageManager.NameNotFoundException e) {
                }

                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("Version: " + versionName)
                    .setPositiveButton("OK", null)
                    .show();
            }
            break;

        case R.id.menuClearUpdaters:
            {
                // Selects only names of the form updater-<version>.bin, which is the pattern
                // updaterFile builds, so other files in the files directory are left alone.
                final File list[] = getFilesDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.startsWith("updater-") && name.endsWith(".bin");
                    }
                });
                // listFiles returns null when the directory cannot be read, so the null check
                // skips deletion and the toast is still shown.
                if (list != null) {
                    for (File file: list) {
                        file.delete();
                    }
                }
                Toast.makeText(MainActivity.this, R.string.message_updater_removed, Toast.LENGTH_SHORT).show();

                // Every armed serial is dropped because its updater file may now be gone.
                pendingUpdates.clear();
                updateUi();
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each start creates a new server on a fixed port and starts a new fetch of the latest
     * version.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        try {
            // If the port cannot be bound, the constructor throws. The activity then reports the
            // failure and finishes, since it cannot serve files without the server.
            firmwareServer = new FirmwareServer();
            new Thread(firmwareServer).start();
        }
        catch (IOException e) {
            Log.w("CopyBoxMaintenance", e);
            Toast.makeText(MainActivity.this, R.string.message_server_failed, Toast.LENGTH_LONG).show();
            finish();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    final int fetchedLatestVersion = fetchLatestVersion(MainActivity.this);
                    // The value only rises. For example, a stored 53 stays when a later fetch
                    // returns 52, and a failed fetch (-1) leaves it unchanged.
                    if (fetchedLatestVersion > latestVersion) {
                        latestVersion = fetchedLatestVersion;
                    }
                }
                catch (IOException e) {
                    Log.w("CopyBoxMaintenance", e);
                }
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A value of 0 or less means no fetch has succeeded, so the field shows
                        // the failure placeholder and a toast.
                        if (latestVersion > 0) {
                            ((TextView)findViewById(R.id.editTextLatestVersion)).setText(Integer.toString(latestVersion));
                        }
                        else {
                            ((TextView)findViewById(R.id.editTextLatestVersion)).setText(R.string.placeholder_failed_to_get_info);
                            Toast.makeText(MainActivity.this, R.string.message_failed_to_get_info, Toast.LENGTH_LONG).show();
                        }
                        MainActivity.this.updateUi();
                    }
                });
            }
        }).start();
    }

    /**
     * Android calls onRestart before onStart, so any server still set is closed before onStart
     * binds a new one to the same port.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();

        if (firmwareServer != null) {
            try {
                // Closing the socket makes the blocked accept throw, and the run loop then ends
                // because isClosed is true.
                firmwareServer.serverSocket.close();
            }
            catch (IOException e) {
            }
        }
        firmwareServer = null;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (firmwareServer != null) {
            try {
                firmwareServer.serverSocket.close();
            }
            catch (IOException e) {
            }
        }
        firmwareServer = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (firmwareServer != null) {
            try {
                firmwareServer.serverSocket.close();
            }
            catch (IOException e) {
            }
        }
        firmwareServer = null;
    }

    /**
     * Reads the support page line by line and returns the number from the first line that starts
     * with the latest_firmware_version script assignment and parses cleanly.
     */
    public static int fetchLatestVersion(MainActivity context) throws IOException
    {
        int latestVersion = -1;
        HttpURLConnection con = (HttpURLConnection)new URL("https://www.vendor.example/develop/mcbbox/support_download.shtml").openConnection();
        // Any status other than 200 is turned into an IOException, so callers only handle one
        // failure type.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("ResponseCode: " + con.getResponseCode());
        }
        String line;
        BufferedReader buffer = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
        try {
            while ((line = buffer.readLine()) != null) {
                if (!line.startsWith("var latest_firmware_version = '")) {
                    continue;
                }
                try {
                    // The prefix and the closing quote with semicolon are removed, so var
                    // latest_firmware_version = '53'; becomes 53. A line that still fails to parse
                    // is skipped and the scan goes on.
                    latestVersion = Integer.parseInt(line
                        .replace("var latest_firmware_version = '", "")
                        .replace("';", "")
                        );
                    break;
                }
                catch (NumberFormatException e) {
                }
            }
        }
        finally {
            buffer.close();
        }
        // Returns -1 when no line matched, and onStart's check for a positive value then takes the
        // failure branch.
        return latestVersion;
    }

    /**
     * Asks the check service for the version meant for a serial and sends the current static
     * latestVersion along with it. Returns -1 when the reply is neither latest nor an integer.
     */
    public static int queryFirmwareVersion(MainActivity context, String serial) throws IOException
    {
        int newVersion = -1;
        {
            HttpURLConnection con = (HttpURLConnection)new URL("https://www.vendor.example/jd/mcbbox_firmware_check.jsp?serialno=" + URLEncoder.encode(String.valueOf(serial), "UTF-8") + "&latest=" + latestVersion).openConnection();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("ResponseCode: " + con.getResponseCode());
            }
            final StringBuilder returnBuilder = new StringBuilder();
            {
                InputStream in = con.getInputStream();
                try {
                    int ch;
                    // Each byte is appended as one char, which keeps ASCII replies such as latest
                    // or 52 intact.
                    while ((ch = in.read()) != -1) {
                        returnBuilder.append((char)ch);
                    }
                }
                finally {
                    in.close();
                }
            }
            try {
                // A reply of latest maps to the stored latestVersion, so it can be -1 if that was
                // never fetched.
                newVersion = returnBuilder.toString().equals("latest") ? latestVersion : Integer.parseInt(returnBuilder.toString());
            }
            catch (NumberFormatException e) {
            }
        }
        return newVersion;
    }

    public static void downloadFirmware(MainActivity context, String serial, String version) throws IOException
    {
        // Download the firmware and extract the updater file.

        HttpURLConnection con = (HttpURLConnection)new URL("https://www.vendor.example/develop/mcbbox/firmware/copybox_updater_51-" + version + ".zip").openConnection();
        // The Authorization header is the Base64 of the serial, a colon and the serial again, with
        // NO_WRAP so no line break ends up inside the header value.
        con.setRequestProperty("Authorization", "basic " + Base64.encodeToString((serial + ":" + serial).getBytes(), Base64.NO_WRAP));
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("ResponseCode: " + con.getResponseCode());
        }

        // One 256-byte buffer is shared by the archive copy and the entry copy, which run one
        // after the other.
        byte buffer[] = new byte[256];

        // The whole archive is first saved to a temporary file in the cache directory. The finally
        // block at the end deletes it whether extraction succeeds or fails.
        File downloaded = File.createTempFile("zupdater", null, context.getCacheDir());
        try {
            {
                {
                    InputStream in = con.getInputStream();
                    try {
                        OutputStream out = new FileOutputStream(downloaded);
                        try {
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }
                }

                boolean found = false;
                ZipEntry entry;

                final ZipInputStream zin = new ZipInputStream(new FileInputStream(downloaded));
                try {
                    // Only the first entry that matches is extracted, and the loop breaks after
                    // it. Entries that do not match are closed and skipped.
                    while ((entry = zin.getNextEntry()) != null) {
                        // Accepts a file entry whose name ends in updater.tgz or updater.tar.gz in
                        // any folder inside the archive.
                        if (!entry.isDirectory() && (entry.getName().endsWith("updater.tgz") || entry.getName().endsWith("updater.tar.gz"))) {
                            try {
                                // The entry is written to a temporary name first and then renamed.
                                // updater-<version>.bin therefore appears only once complete, and
                                // updateUi and the server test it with exists().
                                final File updaterFile = File.createTempFile("updater", null, context.getCacheDir());
                                try {
                                    {
                                        OutputStream out = new FileOutputStream(updaterFile);
                                        try {
                                            int len;
                                            while ((len = zin.read(buffer)) > 0) {
                                                out.write(buffer, 0, len);
                                            }
                                        }
                                        finally {
                                            out.close();
                                        }
                                    }

                                    // found is set only after the rename succeeds. A failed rename
                                    // throws, and the finally block removes the temporary copy.
                                    if (updaterFile.renameTo(context.updaterFile(version))) {
                                        found = true;
                                    }
                                    else {
                                        throw new IOException("rename failed.");
                                    }
                                }
                                finally {
                                    if (updaterFile.exists()) {
                                        updaterFile.delete();
                                    }
                                }
                            }
                            finally {
                                zin.closeEntry();
                            }
                            break;
                        }
                        zin.closeEntry();
                    }
                    // An archive with no matching entry ends in FileNotFoundException, which the
                    // download thread reports as a failure.
                    if (!found) {
                        throw new FileNotFoundException("updater not found in ZIP.");
                    }
                }
                finally {
                    zin.close();
                }
            }
        }
        finally {
            downloaded.delete();
        }
    }

    /**
     * Both helpers resolve to the same updater-<version>.bin path. One takes the text from the
     * form, the other an int, so a key such as 052 and the number 52 name different files.
     */
    public static File updaterFileForKey(MainActivity context, String key)
    {
        return context.updaterFile(key);
    }
    public static File updaterFileForVersion(MainActivity context, int version)
    {
        return context.updaterFile(Integer.toString(version));
    }

    /**
     * Runs a VersionCheckTask on the UI thread with the serial and version the device reported.
     * The server thread calls this for the hello path.
     */
    public static void showOnUiThread(final MainActivity context, final String serial, final int version)
    {
        context.runOnUiThread(new VersionCheckTask(context, serial, version));
    }

    /**
     * All stored updaters live in the app's files directory under updater-<version>.bin, the
     * pattern the clear-updaters menu deletes.
     */
    public final File updaterFile(String version)
    {
        return new File(getFilesDir(), "updater-" + version + ".bin");
    }

    /**
     * Recomputes every control from the form fields, the shared state and the server's upload
     * state. It runs only on the UI thread, and each background path posts to it.
     */
    public void updateUi()
    {
        // Fields that are empty or not numbers leave these at -1, and the main branch below is
        // then skipped, so both controls stay disabled.
        int currentVersionNum = -1;
        try {
            currentVersionNum = Integer.parseInt(((TextView)findViewById(R.id.editTextCurrentVersion)).getText().toString());
        }
        catch (Exception e) {
        }

        String updatableVersion = null;
        int updatableVersionNum = -1;
        try {
            updatableVersion = ((TextView)findViewById(R.id.editTextUpdatableVersion)).getText().toString();
            updatableVersionNum = Integer.parseInt(updatableVersion);
        }
        catch (Exception e) {
        }

        String downloadInfoMessage = null;
        String updateInfoMessage = null;

        boolean progressBarVisible = false;
        boolean downloadEnabled = false;
        boolean updateEnabled = false;

        if (currentVersionNum > 0 && updatableVersionNum > 0) {
            // Example: current 50 and updatable 52 lead here. With updater-52.bin on disk,
            // download is disabled and the checkbox enabled. While 52 is in downloadingVersions,
            // only the progress bar shows. Otherwise download is enabled.
            if (currentVersionNum < updatableVersionNum) {
                if (updaterFileForKey(MainActivity.this, updatableVersion).exists()) {
                    downloadInfoMessage = getString(R.string.version_message_downloaded);
                    downloadEnabled = false;
                    updateEnabled = true;
                }
                else if (downloadingVersions.contains(updatableVersion)) {
                    downloadInfoMessage = getString(R.string.version_message_downloading);
                    progressBarVisible = true;
                    downloadEnabled = false;
                    updateEnabled = false;
                }
                else {
                    downloadInfoMessage = getString(R.string.version_message_downloadable);
                    downloadEnabled = true;
                    updateEnabled = false;
                }
            }
            else {
                // With current 52 and updatable 52 against a latest of 53, no message is shown. If
                // latestVersion is still -1, any positive updatable version counts as latest.
                downloadInfoMessage = updatableVersionNum >= latestVersion ? getString(R.string.version_message_latest_latest) : null;
                downloadEnabled = false;
                updateEnabled = false;
            }
            // Always suggest to download the latest firmware.
            if (updatableVersionNum < latestVersion) {
                // This check runs whether or not an update is possible. For example, updatable 52
                // against latest 53 always adds the not-latest notice.
                updateInfoMessage = getString(R.string.version_message_nonlatest);
            }
        }

        if (firmwareServer != null) {
            // Upload progress overrides the download message set above. State 0 leaves it
            // unchanged.
            switch (firmwareServer.uploadState) {
            case 1:
                downloadInfoMessage = getString(R.string.version_message_uploading);
                progressBarVisible = true;
                break;
            case 2:
                downloadInfoMessage = getString(R.string.version_message_uploaded);
                progressBarVisible = false;
                break;
            }
        }

        findViewById(R.id.buttonDownload).setEnabled(downloadEnabled);
        findViewById(R.id.checkBoxUpdate).setEnabled(updateEnabled);

        {
            // The box is checked only when it is enabled and the serial shown is armed for the
            // very version in the field. Armed 52 with field 53 stays unchecked.
            final String serialNo = ((TextView)findViewById(R.id.editTextSerialNo)).getText().toString();
            ((CheckBox)findViewById(R.id.checkBoxUpdate)).setChecked(
                updateEnabled && pendingUpdates.containsKey(serialNo) && updatableVersionNum == pendingUpdates.get(serialNo)
                );
        }

        ((TextView)findViewById(R.id.textViewDownloadInfo)).setText(downloadInfoMessage);
        ((TextView)findViewById(R.id.textViewUpdateInfo)).setText(updateInfoMessage != null ? Html.fromHtml(updateInfoMessage) : null);
        // INVISIBLE keeps the bar's space in the layout, so the layout does not shift when it
        // toggles.
        findViewById(R.id.progressBar).setVisibility(progressBarVisible ? View.VISIBLE
            : View.INVISIBLE
            );

        // This runs last, so the lock message wins over every message set above for the serial
        // that hit the repeat limit.
        if (failedSerial != null && failedSerial.equals(((TextView)findViewById(R.id.editTextSerialNo)).getText().toString())) {
            ((TextView)findViewById(R.id.textViewDownloadInfo)).setText(R.string.message_too_many_failes);
            ((TextView)findViewById(R.id.textViewUpdateInfo)).setText(null);
        }
    }

    /**
     * Serves one HTTP request per connection on the accept loop's thread. The hello path reports a
     * device, and the firmware path streams the armed updater for a serial. It is an inner class,
     * so it reads the activity's shared maps and posts to its UI thread.
     */
    public class FirmwareServer implements Runnable
    {
        public final ServerSocket serverSocket;

        public FirmwareServer() throws IOException
        {
            {
                // The fixed port means only one server can be bound at a time, so the lifecycle
                // callbacks close the old one before a new one is made.
                serverSocket = new ServerSocket(50330);
                try {
                    serverSocket.setReuseAddress(true);
                }
                catch (SocketException e) {
                    Log.w("CopyBoxMaintenance", e);
                }
            }
        }

        /**
         * Written by the server thread and read by updateUi on the UI thread, after each change is
         * posted there.
         */
        public int uploadState = 0;     // 1: Uploading; 2: Uploaded
        /**
         * The serial and time of the last served or refused firmware request. Together they define
         * the 30-second repeat window.
         */
        public String lastSerial = null;
        public long lastRequestTime = 0;
        /**
         * Counts repeats inside that window and is reset to 0 each time a request starts a fresh
         * window.
         */
        public int failCount = 0;

        @Override
        public void run()
        {
            // The loop ends when a lifecycle callback closes the socket. Until then, each accepted
            // connection is handled fully before the next accept.
            while (!serverSocket.isClosed()) {
                // The try-with-resources block closes each client socket after its response, which
                // matches the Connection: close header.
                try (final Socket socket = serverSocket.accept()) {
                    // Only connections whose remote address equals the socket's local address are
                    // served. Others throw, and the outer catch logs them.
                    if (!socket.getLocalAddress().equals(((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress())) {
                        throw new IllegalAccessException(((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress().toString());
                    }
                    // A 15-second read timeout keeps a silent client from holding the single
                    // accept loop.
                    socket.setSoTimeout(15 * 1000);

                    final String method;
                    final String path;
                    final Map<String, String> query;
                    {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        // The request line is split on spaces into method and URI. If the client
                        // closes before sending a line, readLine returns null and the exception is
                        // caught by the outer catch.
                        String[] requestLine = reader.readLine().split(" ");
                        method = requestLine[0];

                        String uri = requestLine[1];
                        final int queryIndex = uri.indexOf('?');
                        if (queryIndex >= 0) {
                            query = new HashMap<>();
                            // Each pair is split at the first equals sign only. Entries without
                            // one are dropped, and a later duplicate key overwrites an earlier
                            // one.
                            for (String entry: uri.substring(queryIndex + 1).split("&")) {
                                String pair[] = entry.split("=", 2);
                                if (pair.length == 2) {
                                    query.put(pair[0], pair[1]);
                                }
                            }
                            uri = uri.substring(0, queryIndex);
                        }
                        else {
                            query = null;
                        }
                        path = uri;

                        // The headers are read up to the blank line and thrown away, since only
                        // the request line is used.
                        while (true) {
                            String line;
                            if ((line = reader.readLine()) == null || line.isEmpty()) {
                                break;
                            }
                        }
                    }

                    // Other methods get 405 with no body.
                    if (!method.equals("GET") && !method.equals("HEAD")) {
                        final OutputStream out = socket.getOutputStream();

                        out.write("HTTP/1.1 405 Method Not Allowed\r\n".getBytes());
                        out.write("Connection: close\r\n".getBytes());
                        out.write("\r\n".getBytes());
                    }
                    else {
                        String status = null;
                        String mime = null;
                        Object body = null;

                        String serial = null;
                        int version = -1;
                        String customCode = null;
                        if (query != null) {
                            serial = query.get("serial");
                            // A 12-character serial that starts with 0020 loses that prefix. For
                            // example, 0020ABCD1234 becomes ABCD1234, which passes the 8-character
                            // check below.
                            if (serial != null && serial.length() == 12 && serial.startsWith("0020")) {
                                serial = serial.substring(4);
                            }
                            // A missing or non-numeric version is logged and stays -1, which leads
                            // to 406.
                            try {
                                version = Integer.parseInt(query.get("version"));
                            }
                            catch (Exception e) {
                                Log.w("CopyBoxMaintenance", e);
                            }
                            customCode = query.get("customCode");
                            if (customCode == null) {
                                customCode = "";
                            }
                        }
                        // Requests without a query also end here, because serial stays null.
                        if (serial == null || serial.length() != 8 || version <= 0) {
                            status = "406 Not Acceptable";
                        }
                        else if (!"".equals(customCode)) {
                            status = "403 Forbidden";
                        }
                        else {
                            status = "200 OK";
                        }
                        // Paths are matched by suffix, so /any/prefix/hello is treated the same as
                        // /hello.
                        if (status.startsWith("200")) {
                            if (path.endsWith("/hello")) {
                                status = "200 OK";
                                mime = "text/plain";
                                // This body becomes the Content-Length and the payload written
                                // below.
                                body = "Hi, ".getBytes();

                                // Hand the device's serial and version to the main thread.
                                this.uploadState = 0;
                                showOnUiThread(MainActivity.this, serial, version);
                            }
                            else if (path.endsWith("/firmware")) {
                                // Only serials armed through the checkbox get a file. An unarmed
                                // serial gets 503.
                                final Integer pendingVersion = pendingUpdates.get(serial);
                                if (pendingVersion != null) {
                                    // A device that already reports the armed version or a newer
                                    // one gets 404. For example, armed 52 with a device at 52 gets
                                    // 404, and a device at 50 gets the file.
                                    if (pendingVersion <= version) {
                                        status = "404 Not Found";
                                        body = null;
                                    }
                                    else {
                                        final File file = updaterFileForVersion(MainActivity.this, pendingVersion);
                                        if (file.exists()) {
                                            // A different serial, or 30 seconds or more since the
                                            // last request, starts a fresh window and resets the
                                            // repeat count.
                                            if (!serial.equals(lastSerial) || System.currentTimeMillis() >= lastRequestTime + (30 * 1000)) {
                                                failCount = 0;
                                                mime = "application/octet-stream";
                                                body = file;
                                            }
                                            else {
                                                /*
                                                 * Repeated requests for the same serial within 30 seconds
                                                 * are refused after three repeats.
                                                 */
                                                if (++failCount >= 3) {
                                                    // Example with one serial: the first request is
                                                    // served with the count at 0, and requests at 10, 20
                                                    // and 25 seconds raise the count to 1, 2 and 3. The
                                                    // first two repeats are served, and the third gets
                                                    // 503.
                                                    status = "503 Service Unavailable";
                                                    body = null;

                                                    // The UI lock runs only when the count first reaches
                                                    // 3, so further repeats keep getting 503 without
                                                    // posting again.
                                                    if (failCount == 3) {
                                                        final String lockedSerial = serial;
                                                        runOnUiThread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                // Disable updating.
                                                                ((CheckBox)findViewById(R.id.checkBoxUpdate)).setChecked(false);
                                                                // Removing the pending entry means later firmware
                                                                // requests from this serial get 503 until the user
                                                                // arms it again.
                                                                pendingUpdates.remove(failedSerial = lockedSerial);

                                                                ((TextView)findViewById(R.id.textViewDownloadInfo)).setText(R.string.message_too_many_failes);
                                                                ((TextView)findViewById(R.id.textViewUpdateInfo)).setText(null);
                                                                Toast.makeText(MainActivity.this, R.string.message_too_many_failes, Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                                else {
                                                    mime = "application/octet-stream";
                                                    body = file;
                                                }
                                            }
                                            // The time is updated on served and refused requests
                                            // alike, so steady repeats keep the window open.
                                            lastSerial = serial;
                                            lastRequestTime = System.currentTimeMillis();
                                        }
                                        else {
                                            status = "503 Service Unavailable";
                                            body = null;
                                        }
                                    }
                                }
                                else {
                                    status = "503 Service Unavailable";
                                    body = null;
                                }
                            }
                            else {
                                status = "404 Not Found";
                                body = null;
                            }
                        }
                        final OutputStream out = socket.getOutputStream();

                        // The status line and Connection: close are always sent, and the other
                        // headers only when there is a body.
                        out.write(("HTTP/1.1 " + status + "\r\n").getBytes());
                        out.write("Connection: close\r\n".getBytes());
                        if (body != null) {
                            if (mime != null) {
                                out.write(("Content-Type: " + mime + "\r\n").getBytes());
                            }
                            // Content-Length comes from the byte array length or the file size.
                            // Any other body type leaves it at -1, and the header is left out.
                            long bodySize = -1;
                            if (body instanceof byte[]) {
                                bodySize = ((byte[])body).length;
                            }
                            else if (body instanceof File) {
                                bodySize = ((File)body).length();
                            }
                            if (bodySize >= 0) {
                                out.write(("Content-Length: " + bodySize + "\r\n").getBytes());
                            }
                        }
                        out.write("\r\n".getBytes());
                        // HEAD gets the same headers as GET but no body, so uploadState does not
                        // change.
                        if (method.equals("HEAD")) {
                        }
                        else if (body instanceof byte[]) {
                            out.write((byte[])body);
                        }
                        else if (body instanceof File) {
                            // Setting state 1 before streaming and posting a refresh lets the UI
                            // show uploading while the copy runs on this thread.
                            uploadState = 1;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    MainActivity.this.updateUi();
                                }
                            });

                            try {
                                InputStream in = new FileInputStream((File)body);
                                try {
                                    final byte buffer[] = new byte[256];
                                    int len;
                                    while ((len = in.read(buffer)) > 0) {
                                        out.write(buffer, 0, len);
                                    }
                                }
                                finally {
                                    in.close();
                                }
                                // State 2 is set only after the whole file has been written to the
                                // socket.
                                uploadState = 2;
                            }
                            catch (IOException e) {
                                Log.w("CopyBoxMaintenance", e);
                                // A failed copy drops the uploading label without claiming the
                                // upload finished.
                                uploadState = 0;
                            }

                            // The second refresh shows uploaded after a full copy. After a failed
                            // copy, state 0 lets the download message show again.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    MainActivity.this.updateUi();
                                }
                            });
                        }
                    }
                }
                catch (Exception e) {
                    // Once a lifecycle callback closes the socket, the exception from accept is
                    // expected and not logged.
                    if (!serverSocket.isClosed()) {
                        Log.w("CopyBoxMaintenance", e);
                    }
                }
            }
        }
    }
}
