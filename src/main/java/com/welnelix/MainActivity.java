/*
 * Acts as the app's control screen for a background TvheadendService: it loads saved settings,
 * makes sure it may write to external storage, and then starts the service with those settings
 * passed as intent extras. The havewriteperm flag gates every start, so nothing runs until
 * permission is known to be granted, either at creation or in the permission callback. Lifecycle
 * callbacks call startTvheadend again on pause and on resume, which sends a fresh intent carrying
 * the current uiVisible flag. Log lines reach the TextView from the local Log method and, between
 * onStart and onStop, from broadcasts with the action "log". Backup and restore stop the service,
 * copy the app's files directory to or from Documents/tvheadend_server/config, and then start it
 * again.
 */
package com.welnelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions in askWritePermission and matched again in
     * onRequestPermissionsResult to pick out the answer to that request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAN_WRITE_SD = 9981;
    private SharedPreferences settings;
    private String cmdLineArgs = "";
    private String xmltvUrl = "";
    /**
     * restoreSettings overwrites this initial value before it is used, with a default of 0 when
     * nothing has been stored.
     */
    private int xmltvInterval = 1;
    /**
     * Set to true in onResume and false in onPause, and sent to the service with every start
     * intent.
     */
    private boolean uiVisible = false;
    private boolean enableRoot = false;
    /**
     * Every startTvheadend call returns at once until this is true; it is set either in onCreate
     * or after the user grants the permission.
     */
    private boolean havewriteperm = false;
    private TextView logView = null;
    /**
     * Created anew and registered in each onStart and unregistered in onStop, so registrations and
     * unregistrations stay paired.
     */
    private BroadcastReceiver LogReciever = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button cfgButton = findViewById(R.id.configure);
        // Focusable in touch mode so the configure button, rather than one of the EditTexts, takes
        // the initial focus.
        cfgButton.setFocusableInTouchMode(true);
        cfgButton.requestFocus();

        // Establish the view to display log info.
        logView = findViewById(R.id.LogView);
        // Lets the TextView scroll once the appended log lines are taller than the view.
        logView.setMovementMethod(new ScrollingMovementMethod());

        //get preferences
        restoreSettings();

        // setup onchange listeners for the edittext
        setListeners();

        //ask for permission
        if (askWritePermission()) {
            // We already have permission so start.
            havewriteperm = true;
            // If permission is not yet granted, the request is pending, and
            // onRequestPermissionsResult makes this start call later.
            startTvheadend();
        }

        // Move the activity to the background if this application call is coming from
        // the on boot process.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("bootRun", false)) {
                // When the activity is started at boot, the whole task goes to the background,
                // because the true argument also applies when this activity is not the task's
                // root.
                moveTaskToBack(true);
            }
            if (intent.getBooleanExtra("packageReplaced", false)) {
                Toast.makeText(this, "Relaunching tvheadend after app update...", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Called after onCreate() or after onRestart() if activity is restarted from background view of
    // stopped activity.
    @Override
    protected void onStart() {
        super.onStart();

        // Restart tvheadend if the launching intent asks for it.
        Intent intent = getIntent();
        if (intent != null) {
            // An extra that was never set reads as false, so a normal launch skips the restart.
            if (intent.getBooleanExtra("restart", false)) {
                Log("Restarting Tvheadend.");
                stopTvheadend();
                startTvheadend();
                // Once only: the intent stays with the activity when it is started again.
                intent.removeExtra("restart");
            }
        }

        // Setup broadcast receiver for log messages.
        LogReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("log") && logView != null) {
                    // Broadcast text is appended as it arrives; unlike Log, no timestamp or
                    // newline is added here.
                    logView.append(intent.getStringExtra("log"));
                }
            }
        };
        // Registering only while the activity is started means broadcasts sent while it is stopped
        // are not shown.
        registerReceiver(LogReciever, new IntentFilter("log"));
    }

    // Activity paused, log is not visible.
    @Override
    public void onPause() {
        super.onPause();

        uiVisible = false;
        // The service is not stopped here; it is sent a new start intent with uiVisible false.
        startTvheadend();
    }

    // Activity stopped, stop receiving log messages.
    @Override
    public void onStop() {
        super.onStop();

        if (LogReciever != null) {
            // The receiver is always set by the time this runs, because onStart creates and
            // registers it first.
            unregisterReceiver(LogReciever);
        }
    }

    // Activity resumed, log is visible, make sure that tvheadend is running.
    @Override
    public void onResume() {
        super.onResume();

        uiVisible = true;
        // A repeated startService reaches the running service as a new start request, so this
        // updates the visibility flag instead of starting a second instance.
        startTvheadend();

        // Empty logview.
        if (logView != null) {
            // The view is cleared on every resume, so only lines logged from then on stay visible.
            logView.setText("");
        }
    }

    // Push the back button to the background activity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Moving to the background instead of finishing keeps onDestroy, and with it the
                // stopService call, from running on the back key. Other keys return false without
                // going to the superclass.
                moveTaskToBack(true);
                return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //stop your service
        stopService(new Intent(this, TvheadendService.class));
    }

    // Create a directory for tvheadend that persists outside of the package.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CAN_WRITE_SD) {
            // Only index 0 is checked because askWritePermission requests exactly one permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Make a directory on external storage if not already exists.
                File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server");
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                havewriteperm = true;
                startTvheadend();
            } else {
                Log("Need permision to create a directory on external storage.");
            }
        }
    }

    // Start the tvheadend service.
    private void startTvheadend() {
        if (!havewriteperm) {
            return;
        }
        // Each call sends the current field values, so a change to any field takes effect on the
        // next start call.
        Intent intent = new Intent(this, TvheadendService.class);
        intent.putExtra("cmdLineArgs", cmdLineArgs);
        intent.putExtra("xmltvUrl", xmltvUrl);
        intent.putExtra("xmltvInterval", xmltvInterval);
        intent.putExtra("uiVisible", uiVisible);
        intent.putExtra("enableRoot", enableRoot);
        startService(intent);
    }

    // Stop the tvheadend service.
    private void stopTvheadend() {
        stopService(new Intent(this, TvheadendService.class));

        // Empty logview.
        if (logView != null) {
            logView.setText("");
        }
    }

    // When restart button is pressed, restart tvheadend.
    public void restartTvheadend(View view) {
        // Also called with a null view from the command-line listener; the view parameter is not
        // used.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to restart tvheadend?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log("Restarting Tvheadend...");
                        stopTvheadend();
                        startTvheadend();
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // When configure button is pressed, open the tvheadend web interface in a browser.
    public void congigTvheadend(View view) {

        // Go directly to localhost 9981.
        Uri uriUrl = Uri.parse("http://127.0.0.1:9981");
        // The address is the local host, so this opens a page served on the device itself.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        // If no app can handle the view intent, nothing happens, and startActivity cannot throw
        // ActivityNotFoundException.
        if (launchBrowser.resolveActivity(getPackageManager()) != null) {
            startActivity(launchBrowser);
        }
    }

    // When backup button is pressed, backup tvheadend configuration to an external storage.
    public void backupConfig(View view) {
        File dd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File sourceFile;
        File targetFile;
        // The method returns before stopping the service if there is no documents directory or no
        // internal config to copy.
        if (dd == null) {
            Log("Backup directory not found.");
            return;
        }
        // The whole internal files directory is the configuration tree that gets copied.
        sourceFile = new File(getFilesDir().getPath());
        if (!sourceFile.exists()) {
            Log("Configuration files not found.");
            return;
        }
        // The service stays stopped during the copy and is started again on both exit paths below.
        stopTvheadend();

        targetFile = new File(dd + "/tvheadend_server/config");

        if (targetFile.exists()) {
            // Deleting the old backup first means files that no longer exist in the current config
            // do not remain in the backup.
            deleteRecursive(targetFile);
        }

        CopyTree cp = new CopyTree();
        try
        {
            cp.copy(sourceFile, targetFile);
        }
        catch (Exception e)
        {
            Log("CopyTree: Error copying files.");
            // The service is restarted even when the copy fails partway, leaving whatever part of
            // the backup was already written.
            startTvheadend();
            return;
        }
        Log("Configuration backed up to " + targetFile.getPath());

        startTvheadend();
    }

    // Restore the tvheadend configuration to the target platform from the backup found on external storage.
    public void restoreConfig(View view) {
        // This matches the target path written by backupConfig.
        final File backupConfig = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server/config");
        if (!backupConfig.exists()) {
            Log("Backup configuration files not found.");
            return;
        }
        final File currentConfig = new File(getFilesDir().getPath());
        if (!currentConfig.exists()) {
            Log("Configuration files not found.");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Current configuration will be deleted!! Click Yes to proceed.");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stopTvheadend();
                        if (currentConfig.exists()) {
                            // This removes the files directory itself; copyDirectory recreates it
                            // with mkdirs before copying the children.
                            deleteRecursive(currentConfig);
                        }
                        CopyTree cp = new CopyTree();
                        try
                        {
                            // The delete has already happened by this point, so if the copy
                            // throws, the files directory holds only what was copied before the
                            // error.
                            cp.copy(backupConfig, currentConfig);
                        }
                        catch (Exception e)
                        {
                            Log("Error copying files.");
                            startTvheadend();
                            return;
                        }
                        Log ("Configuration restored.");
                        startTvheadend();
                    }
                });

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // When root mode button is pressed.
    public void enableRootMode(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The click has already toggled the checkbox, so isChecked gives the state the user just
        // asked for.
        final CheckBox rootMode = findViewById(R.id.rootMode);

        // Warning if state is set to checked turing on root mode.
        if (rootMode.isChecked())
        {
            builder.setMessage("By enabling root mode. SELinux will be set to permisive mode.\nSELinux is part of the Android security model.\nSELinux will effectively be turned off.\n\nClick OK to continue.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            enableRoot = true;
                            // Stored as the string "true" or "false", which restoreSettings reads
                            // back with a string comparison.
                            settings.edit().putString("enableRoot", "true").apply();

                            Log("Restarting Tvheadend...");
                            stopTvheadend();
                            startTvheadend();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "CANCEL",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling puts the checkbox back in its unchecked state, so it
                            // still matches enableRoot.
                            rootMode.setChecked(false);
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            builder.setMessage("Click OK to turn off root mode and turn on SELinux.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Set security level back to enforced.
                            try
                            {
                                // Runs setenforce 1 through su and waits for it to exit. Any
                                // exception is only logged, so root mode is still turned off below
                                // even if the command failed.
                                Process p = new ProcessBuilder("su", "-c", "setenforce 1").start();
                                p.waitFor();

                            }
                            catch (Exception e) {
                                Log(e.toString());
                            }
                            rootMode.setChecked(false);
                            enableRoot = false;
                            settings.edit().putString("enableRoot", "false").apply();

                            Log("Restarting Tvheadend...");
                            stopTvheadend();
                            startTvheadend();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "CANCEL",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling puts the check mark back, so the checkbox still matches
                            // enableRoot, which remains true.
                            rootMode.setChecked(true);
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void restoreSettings() {
        // Activity-private preferences hold all four settings, and each one is stored as a string.
        settings = getPreferences(Context.MODE_PRIVATE);
        cmdLineArgs = settings.getString("cmdLineArgs", "");
        xmltvUrl = settings.getString("xmltvUrl", "");
        // The only writer in this class is the interval listener, which stores Integer.toString of
        // a parsed int, so a stored value parses back. With nothing stored, the default "0" gives
        // an interval of 0.
        xmltvInterval = Integer.parseInt(settings.getString("xmltvInterval", "0"));
        // Any stored value other than the exact string "true" reads as false.
        enableRoot = "true".equals(settings.getString("enableRoot", "false"));

        CheckBox rootModeCheckbox = findViewById(R.id.rootMode);
        // The checkbox is set to the loaded value so that its state matches enableRoot from the
        // start.
        rootModeCheckbox.setChecked(enableRoot);
    }

    private void setListeners() {
        final EditText cmdLineArgsText = findViewById(R.id.cmdLineArgs);
        cmdLineArgsText.setText(cmdLineArgs);
        // Fires on an IME editor action such as Done. The value is saved only when the text
        // actually changed.
        cmdLineArgsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView TV, int actionId, KeyEvent event) {
                String str = TV.getText().toString();
                if (!cmdLineArgs.equals(str)) {
                    cmdLineArgs = str;
                    settings.edit().putString("cmdLineArgs", cmdLineArgs).apply();
                    Log("Saved cmd line argument: " + cmdLineArgs);
                    // A changed command line goes through the restart confirmation dialog, whereas
                    // URL and interval changes call startTvheadend directly.
                    restartTvheadend(null);
                }
                // Returning false leaves the default handling of the editor action in place.
                return false;
            }

        });

        final EditText xmltvUrlText = findViewById(R.id.xmltvUrl);
        xmltvUrlText.setText(xmltvUrl);
        xmltvUrlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView TV, int actionId, KeyEvent event) {
                String str = TV.getText().toString();
                if (!xmltvUrl.equals(str)) {
                    xmltvUrl = str;
                    settings.edit().putString("xmltvUrl", xmltvUrl).apply();
                    Log("Saved URL: " + xmltvUrl);
                    startTvheadend();
                }
                return false;
            }
        });

        final EditText xmltvIntervalText = findViewById(R.id.xmltvInterval);
        xmltvIntervalText.setText(Integer.toString(xmltvInterval));
        xmltvIntervalText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView TV, int actionId, KeyEvent event) {
                int num;
                try {
                    // If parsing fails, the field is reset to the stored interval and nothing is
                    // saved. For example, typing "abc" shows the old value again.
                    num = Integer.parseInt(TV.getText().toString());
                } catch (NumberFormatException e) {
                    // Not a number: show the interval in use again.
                    TV.setText(Integer.toString(xmltvInterval));
                    return false;
                }
                if (xmltvInterval != num) {
                    xmltvInterval = num;
                    settings.edit().putString("xmltvInterval", Integer.toString(xmltvInterval)).apply();
                    Log("Saved download interval.");
                    startTvheadend();
                }
                return false;
            }
        });
    }

    // Application needs permission to write to external storage.  The permision is checked
    // each time the application is started.
    private boolean askWritePermission() {
        // Returns true only when the permission is already held. Otherwise the request is sent,
        // and the answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CAN_WRITE_SD);
            return false;
        }
        return true;
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before the directory itself, because File.delete does not remove a
        // directory that still has entries.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Copies a file tree: copy dispatches on the source type, and copyDirectory calls back into
     * copy for each child. IOExceptions propagate to the caller.
     */
    private class CopyTree {

        // Directories are copied recursively.
        private void copy(File source, File target) throws IOException {

            if (source.isDirectory()) {
                copyDirectory(source, target);
            } else {
                // A source that is neither a directory nor a file, such as a missing path, is
                // skipped without error.
                if (source.isFile()) {
                    copyFile(source, target);
                }
            }

        }

        // Recursively copy directories and files.
        private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

            if (!targetLocation.exists()) {
                // mkdirs also creates missing parents, so the target's parent directories need not
                // exist beforehand.
                targetLocation.mkdirs();
            }

            for (String child : sourceLocation.list()) {
                // Each child keeps its name under the target, so the copied tree has the same
                // layout as the source.
                copy(new File(sourceLocation, child), new File(targetLocation, child));
            }
        }

        // Copy a single file.
        private void copyFile(File sourceLocation, File targetLocation) throws IOException {

            // Try-with-resources closes both streams even when read or write throws, and the
            // exception still reaches the caller.
            try (InputStream in = new FileInputStream(sourceLocation)) {
                try (OutputStream out = new FileOutputStream(targetLocation)) {

                    // Copy the bits from instream to outstream
                    byte[] buf = new byte[16384];
                    int len;

                    // read returns -1 at end of stream, which ends the loop; each pass writes only
                    // the len bytes actually read into the 16384-byte buffer.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                }
            }
        }
    }

    // Copy assets recursively to internal storage.
    private void copyAssets(String targetFolder, String destFolder) {
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(targetFolder);
            // AssetManager.list returns an empty array for an asset file, so an empty result is
            // treated as a single file to copy.
            if (files.length == 0) {
                copyAssetsFile(targetFolder, destFolder);
            } else {
                File dir = new File(destFolder);
                if (!dir.exists()) {
                    // mkdir creates only one level; the recursion creates each parent before its
                    // children, so this is enough.
                    dir.mkdir();
                }
                for (String file : files) {
                    // Asset paths and target paths grow by one "/name" segment each step, so the
                    // output mirrors the asset tree.
                    copyAssets(targetFolder + "/" + file, destFolder + "/" + file);
                }
            }
        } catch (IOException e) {
        }
    }

    // Copy one asset file and make it executable.
    private void copyAssetsFile(String srcFile, String destFile) {
        AssetManager assetManager = this.getAssets();

        // Exceptions from opening or copying are caught and ignored, and the file is still marked
        // executable below.
        try (InputStream in = assetManager.open(srcFile)) {
            try (OutputStream out = new FileOutputStream(destFile)) {

                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

            }
        } catch (Exception e) {
        }
        // Change to executable
        File path = new File(destFile);
        // The false argument sets the executable bit for all users, not only the owner.
        path.setExecutable(true, false);
    }

    private void Log(String message) {
        // The 24-hour time becomes a prefix, so Log("Saved URL: x") appends a line such as
        // "14:05:09 Saved URL: x" followed by a newline.
        String time = DateFormat.format("HH:mm:ss", Calendar.getInstance()).toString() + " ";
        message = time + message + "\n";


        // Messages are appended to the view only, so text logged before the view is set, or before
        // onResume clears it, is not kept.
        if (logView != null) {
            logView.append(message);
        }
    }
}
