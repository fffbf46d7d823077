/*
 * Stand-in for Android's FileObserver, whose inotify thread Robolectric does not run (its own shadow
 * never reports CLOSE_WRITE or MOVED_TO): a Robolectric shadow, registered in robolectric.properties,
 * that hands on to inotify-tools' inotifywait for the watched folders. Like Android's observer
 * thread, a thread of its own calls onEvent with CLOSE_WRITE or MOVED_TO and the file name.
 */
package com.welnelix.stubs;

import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FileObserver.class)
public class ShadowFileObserver {
    @RealObject
    private FileObserver realObserver;
    private Process inotifywait;

    @Implementation
    protected void startWatching() throws IOException {
        if (inotifywait != null) {
            return;
        }
        int mask = ReflectionHelpers.getField(realObserver, "mMask");
        List<String> command = new ArrayList<>(List.of("inotifywait", "-m", "--format", "%e/%f"));
        if ((mask & FileObserver.CLOSE_WRITE) != 0) {
            command.addAll(List.of("-e", "close_write"));
        }
        if ((mask & FileObserver.MOVED_TO) != 0) {
            command.addAll(List.of("-e", "moved_to"));
        }
        for (File file : ReflectionHelpers.<List<File>>getField(realObserver, "mFiles")) {
            command.add(file.getPath());
        }
        inotifywait = new ProcessBuilder(command).start();
        // Events written after startWatching returns are reported: wait for the watches to be set up.
        BufferedReader messages = new BufferedReader(new InputStreamReader(inotifywait.getErrorStream()));
        String message;
        do {
            message = messages.readLine();
        } while (message != null && !message.startsWith("Watches established"));
        BufferedReader events = new BufferedReader(new InputStreamReader(inotifywait.getInputStream()));
        new Thread(() -> {
            try {
                for (String line = events.readLine(); line != null; line = events.readLine()) {
                    String[] event = line.split("/", 2);
                    realObserver.onEvent(event[0].startsWith("MOVED_TO") ? FileObserver.MOVED_TO : FileObserver.CLOSE_WRITE, event[1]);
                }
            } catch (IOException e) {
                // inotifywait was stopped.
            }
        }, "FileObserver").start();
    }

    @Implementation
    protected void stopWatching() {
        if (inotifywait != null) {
            inotifywait.destroy();
            inotifywait = null;
        }
    }
}
