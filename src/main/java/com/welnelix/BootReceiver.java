package com.welnelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Launches MainActivity, and with it tvheadend, when the device has booted or the app was updated.
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = new Intent(context, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // MainActivity moves itself to the background.
            launch.putExtra("bootRun", true);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Relaunch tvheadend from the updated app.
            launch.putExtra("packageReplaced", true);
            launch.putExtra("restart", true);
        }
        context.startActivity(launch);
    }
}
