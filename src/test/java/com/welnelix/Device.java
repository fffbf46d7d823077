package com.welnelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start. Robolectric stands in for the device and this class does Android's part: the package
 * manager's nativeLibraryDir (stubs/, where libtvheadend.so lies), the user's answer to the storage
 * permission, and running each service intent that the app starts or stops on one real
 * TvheadendService. Run it with: mvn -B test -Dtest=Device
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    ActivityController<MainActivity> activity;
    ServiceController<TvheadendService> service;
    final List<Intent> started = new ArrayList<>();
    int stops;

    @Test
    public void start() {
        launch(null);
        answerStoragePermission(true);
        run(Duration.ofMinutes(3));
        System.out.println(logView());
        end();
    }

    MainActivity launch(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        route();
        return activity.get();
    }

    // As a user tapping Allow or Deny on the permission request, if the app asked.
    void answerStoragePermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
        route();
    }

    // Delivers what is due on the main thread, then the services that the app stopped and started.
    void route() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (application.getNextStoppedService() != null) {
            stops++;
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(TvheadendService.class, intent).create();
            }
            started.add(intent);
            service.withIntent(intent).startCommand(0, started.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the app's clock run, giving its background threads time to do their work as it goes.
    void run(Duration time) {
        for (long second = 0; second < time.getSeconds(); second += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            route();
            pause(20);
        }
    }

    // Waits up to 20 seconds, as a user watching the screen, until the condition holds.
    boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            route();
            pause(50);
        }
        return condition.getAsBoolean();
    }

    // The screen's settings, as MainActivity keeps them.
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    static File guideFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "tvheadend_server");
    }

    String logView() {
        return ((TextView) activity.get().findViewById(R.id.LogView)).getText().toString();
    }

    void end() {
        if (activity != null) {
            activity.pause();
            route();
            activity.stop().destroy();
            route();
            activity = null;
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
