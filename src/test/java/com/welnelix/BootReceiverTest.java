/*
 * Checks the two broadcasts that BootReceiver handles: each test sends one, reads the activity
 * launch it asked for, then starts MainActivity from that intent through Device to see what the
 * extras make the screen and the service do.
 */
package com.welnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Device device = new Device();

    @Before
    public void storageAllowedEarlier() {
        // These tests never answer a permission request, so storage is granted up front and the
        // screen can go on to start the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void end() {
        device.end();
    }

    // Sends the broadcast as Android does, and returns the launch that it asked for.
    private Intent broadcast(String action) {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so it is idled before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    @Test
    public void bootStartsTvheadendWithTheScreenInTheBackground() {
        Intent launch = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(launch.getBooleanExtra("bootRun", false));

        MainActivity activity = device.launch(launch);
        assertNotNull(device.service);
        // bootRun sends the task to the background, yet the service has still been started.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void updateRelaunchesTvheadend() {
        Intent launch = broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(launch.getBooleanExtra("packageReplaced", false));
        assertTrue(launch.getBooleanExtra("restart", false));

        device.launch(launch);
        assertEquals("Relaunching tvheadend after app update...", ShadowToast.getTextOfLatestToast());
        // stops counts the stop requests that Device.route drained: exactly one, for the old
        // tvheadend, before the new one starts.
        assertEquals(1, device.stops);
        assertNotNull(device.service);

        // Leaving and returning to the same activity must not act on the restart extras again, so
        // the count stays at 1.
        device.activity.pause().stop();
        device.route();
        device.activity.restart().resume();
        device.route();
        assertEquals(1, device.stops);
    }
}
