/*
 * Drives MainActivity as a user would, through Device: launch and allow storage, press buttons by
 * label, answer the latest dialog, and type into fields and confirm with Done. Every helper ends
 * with device.route(), so any service start or stop the screen asked for has reached the single
 * TvheadendService before anything is checked. Settings are written to the screen's preferences
 * before a launch to set its starting state, and lastStart() reads the extras of the newest
 * service start.
 */
package com.welnelix;

import static com.welnelix.Device.guideFolder;
import static com.welnelix.Device.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Device device = new Device();

    @After
    public void end() {
        device.end();
    }

    /**
     * Storage is allowed as well, so the screen gets past the permission request, makes the guide
     * folder and starts the service.
     */
    private MainActivity launch() {
        MainActivity activity = device.launch(null);
        device.answerStoragePermission(true);
        return activity;
    }

    private void press(String text) {
        ArrayList<View> found = new ArrayList<>();
        device.activity.get().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match, so the label given must find the wanted button before any other
        // view.
        found.get(0).performClick();
        device.route();
    }

    private void answer(int button) {
        // Acts on the dialog shown last; button is one of AlertDialog's BUTTON_ constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        device.route();
    }

    private void enter(int field, String text) {
        EditText editText = device.activity.get().findViewById(field);
        editText.setText(text);
        // Sends the Done action as a keyboard would after typing, then routes any restart it
        // caused.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        device.route();
    }

    private static void write(File file, String text) throws IOException {
        // Makes missing parent folders, so a file can go straight into a nested folder; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private Intent lastStart() {
        return device.started.get(device.started.size() - 1);
    }

    @Test
    public void launchStartsTvheadendWithTheSettingsAndMakesTheGuideFolder() {
        // Stored before launch, so these are the values the first start must carry.
        settings().edit().putString("cmdLineArgs", "--http_port 9982").putString("xmltvUrl", "http://localhost/guide.xml")
                .putString("xmltvInterval", "24").commit();
        launch();

        assertTrue(guideFolder().isDirectory());
        assertEquals("--http_port 9982", lastStart().getStringExtra("cmdLineArgs"));
        assertEquals("http://localhost/guide.xml", lastStart().getStringExtra("xmltvUrl"));
        // The interval is kept as the text "24" but reaches the service as the int 24.
        assertEquals(24, lastStart().getIntExtra("xmltvInterval", 0));
        assertTrue(lastStart().getBooleanExtra("uiVisible", false));
        // The lookup defaults to true, so this passes only when the extra is present and false.
        assertFalse(lastStart().getBooleanExtra("enableRoot", true));
        assertTrue(device.logView().contains("Starting Tvheadend."));
    }

    @Test
    public void refusedStoragePermissionStartsNothingUntilGranted() {
        device.launch(null);
        // Denying stops the screen from starting the service or making the folder; it only logs
        // why.
        device.answerStoragePermission(false);
        assertTrue(device.logView().contains("Need permision to create a directory on external storage."));
        assertNull(device.service);
        assertFalse(guideFolder().exists());

        // The same request is answered again, now with Allow, and the start that was held back
        // goes ahead.
        device.answerStoragePermission(true);
        assertTrue(guideFolder().isDirectory());
        assertNotNull(device.service);
    }

    @Test
    public void restartAsksAndOnlyYesStartsANewTvheadend() {
        launch();
        // Kept to compare by identity: Device.route destroys the service on a stop and builds a
        // new object on the next start.
        TvheadendService first = device.service.get();
        press("Restart");
        assertEquals("Are you sure you want to restart tvheadend?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertSame(first, device.service.get());

        press("Restart");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Yes stops and starts the service again, so a different service object is running.
        assertNotSame(first, device.service.get());
        assertTrue(device.logView().contains("Starting Tvheadend."));
    }

    @Test
    public void configureOpensTheWebInterfaceWhenABrowserIsThere() {
        launch();
        Application application = RuntimeEnvironment.getApplication();
        // Clears the launches made during start-up, so the next check sees only what Configure
        // opened.
        shadowOf(application).clearNextStartedActivities();
        press("Configure");
        // With no app able to show the page, pressing Configure opens nothing.
        assertNull(shadowOf(application).getNextStartedActivity());

        // Registers an app for exactly the VIEW intent on the web interface's address, so the
        // second press can resolve it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9981")), browser);
        press("Configure");
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:9981", opened.getDataString());
    }

    @Test
    public void backupReplacesTheOlderBackupAndRestartsTvheadend() throws IOException {
        launch();
        // Config files live in the app's files folder; the backup copies them to config under the
        // guide folder.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels"), "new");
        File backup = new File(guideFolder(), "config");
        // A file found only in the older backup shows that the backup replaces the folder instead
        // of merging into it.
        write(new File(backup, "old"), "old");
        TvheadendService first = device.service.get();

        press("Backup");
        assertEquals("new", Files.readString(new File(backup, "channels").toPath()));
        assertFalse(new File(backup, "old").exists());
        assertTrue(device.logView().contains("Configuration backed up to " + backup.getPath()));
        assertNotSame(first, device.service.get());
    }

    @Test
    public void backupRemakesTheGuideFolderAndAFailedOneRestartsTvheadendWithTheSettings() throws IOException {
        settings().edit().putString("cmdLineArgs", "--http_port 9982").commit();
        launch();
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels"), "new");
        // Replaces the guide folder with a plain file, so copying into it fails.
        guideFolder().delete();
        write(guideFolder(), "not a folder");
        press("Backup");
        assertTrue(device.logView().contains("CopyTree: Error copying files."));
        // Even after a failed backup tvheadend runs again, started with the stored command-line
        // setting.
        assertNotNull(device.service);
        assertEquals("--http_port 9982", lastStart().getStringExtra("cmdLineArgs"));

        // Once the file is removed, the next backup makes the guide folder anew and copies into
        // it.
        guideFolder().delete();
        press("Backup");
        assertTrue(new File(guideFolder(), "config/channels").isFile());
    }

    @Test
    public void restoreAsksThenReplacesTheConfigWithTheBackup() throws IOException {
        launch();
        // With no config folder under the guide folder, Restore only logs that nothing was found,
        // and no dialog is answered.
        press("Restore");
        assertTrue(device.logView().contains("Backup configuration files not found."));

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // extra exists only in the current config, so its removal shows that a restore replaces
        // the folder rather than copying over it.
        write(new File(guideFolder(), "config/channels"), "saved");
        write(new File(files, "channels"), "current");
        write(new File(files, "extra"), "current");
        TvheadendService first = device.service.get();
        press("Restore");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("saved", Files.readString(new File(files, "channels").toPath()));
        assertFalse(new File(files, "extra").exists());
        assertTrue(device.logView().contains("Configuration restored."));
        assertNotSame(first, device.service.get());
    }

    @Test
    public void rootModeIsConfirmedSavedAndKeptAcrossLaunches() {
        launch();
        CheckBox rootMode = device.activity.get().findViewById(R.id.rootMode);
        // Clicking ticks the box and asks for confirmation; No puts it back.
        rootMode.performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rootMode.isChecked());

        rootMode.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The choice is stored as the text "true" and reaches the next start as a boolean extra.
        assertEquals("true", settings().getString("enableRoot", ""));
        assertTrue(lastStart().getBooleanExtra("enableRoot", false));
        // Root detection is logged later, so the log is polled for up to 20 seconds.
        assertTrue(device.await(() -> device.logView().contains("Root detected.")));

        device.end();
        device.launch(null);
        rootMode = device.activity.get().findViewById(R.id.rootMode);
        assertTrue(rootMode.isChecked());
        rootMode.performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // No leaves the box ticked: declining undoes the change in either direction.
        assertTrue(rootMode.isChecked());

        rootMode.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("false", settings().getString("enableRoot", ""));
        assertFalse(lastStart().getBooleanExtra("enableRoot", true));
    }

    @Test
    public void settingsAreSavedAppliedAndComeBack() {
        launch();
        enter(R.id.cmdLineArgs, "--http_port 9982");
        // A new command line is confirmed in a dialog before it is used.
        answer(AlertDialog.BUTTON_POSITIVE);
        // After Yes, the log shows the new arguments as part of a longer line.
        assertTrue(device.logView().contains(" --http_port 9982 "));

        enter(R.id.xmltvUrl, "http://localhost/guide.xml");
        enter(R.id.xmltvInterval, "12");
        // The guide URL and interval need no dialog; the latest start already carries both.
        assertEquals("http://localhost/guide.xml", lastStart().getStringExtra("xmltvUrl"));
        assertEquals(12, lastStart().getIntExtra("xmltvInterval", 0));
        enter(R.id.xmltvInterval, "");
        // An empty interval is not taken: the field shows 12 again.
        assertEquals("12", ((EditText) device.activity.get().findViewById(R.id.xmltvInterval)).getText().toString());

        device.end();
        MainActivity activity = device.launch(null);
        assertEquals("--http_port 9982", ((EditText) activity.findViewById(R.id.cmdLineArgs)).getText().toString());
        assertEquals("http://localhost/guide.xml", ((EditText) activity.findViewById(R.id.xmltvUrl)).getText().toString());
        // All three values come back from the stored settings on the next launch.
        assertEquals("12", ((EditText) activity.findViewById(R.id.xmltvInterval)).getText().toString());
    }

    @Test
    public void logViewShowsLinesLiveAndReplaysTheHistoryOnReturn() {
        launch();
        assertTrue(device.logView().contains("Starting Tvheadend."));

        device.activity.pause().stop();
        device.route();
        // Going to the background and back must not repeat lines already shown or change their
        // order.
        device.activity.restart().resume();
        device.route();
        String log = device.logView();
        assertEquals(log.indexOf("Starting Tvheadend."), log.lastIndexOf("Starting Tvheadend."));
        assertTrue(log.indexOf("Building command line") < log.indexOf("Starting Tvheadend."));
    }

    @Test
    public void backKeyMovesTheAppToTheBackground() {
        MainActivity activity = launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back only moves the task to the background; the activity is not finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
