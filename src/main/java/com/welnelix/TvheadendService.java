/*
 * Keeps a tvheadend native binary running as a child process behind a foreground notification and
 * feeds it XMLTV guide data over its xmltv.sock Unix socket. onStartCommand reads its settings
 * from each start intent, builds the command line and launches the process once. onCreate arms two
 * handler timers and a file observer on the Documents/tvheadend_server folder. downloadXmltv
 * copies a Kodi zap2epg file and fetches the configured URL into that folder. Any .xml, .gz or
 * .zip file finished there makes the observer call updateEpg, which streams all such files to the
 * socket, while Log keeps a timestamped history and broadcasts lines while a UI is visible.
 */
package com.welnelix;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Runs TVheadend as a foreground service.
public class TvheadendService extends Service {
    /**
     * Points at the app's private files directory, which is passed to tvheadend with -c and is
     * where the xmltv.sock socket and the accesscontrol folder are looked for.
     */
    private File configDir = null;
    /**
     * Null until a launch succeeds; onStartCommand only launches while this is null, so repeated
     * start intents do not start a second process.
     */
    private Process tvheadendProccess;
    /**
     * Copied from every start intent; isRooted returns false at once unless this is true.
     */
    private Boolean enableRoot = false;
    private String xmltvUrl = "";
    /**
     * Update interval in hours, since xmltvOutOfDate multiplies it by 60*60*1000; 0 turns
     * auto-download off.
     */
    private int xmltvInterval;
    /**
     * Static, so the value outlives a single service instance within the process; Log broadcasts
     * only while it is true.
     */
    private static boolean uiVisible;
    /**
     * Holds the history that is replayed when a UI becomes visible, sized to 200 entries in
     * onCreate.
     */
    private LogBuffer logBuffer;

    // Watch for xmltv updates from Kodi with ZAP2epg addon or other file updates.
    private final FileObserver xmltvWatcher = new FileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server", FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
        @Override
        public void onEvent(int i, String s) {
            // The name is relative to the watched folder and may be null; any matching file
            // triggers a resend of the whole folder. FileObserver delivers events on its own
            // thread, so updateEpg can run off the main thread here.
            if (s != null && (s.endsWith(".xml") || s.endsWith(".gz") || s.endsWith(".zip")))
                updateEpg();
        }
    };

    /**
     * Created while the service is constructed, so its runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * First posted 2 minutes after onCreate; every return path of downloadXmltv reposts it, so it
     * keeps running as a self-rescheduling loop.
     */
    private final Runnable DownloadXmltvTimer = new Runnable() {
        @Override
        public void run() {
            downloadXmltv();
        }
    };
    /**
     * Posted once from onCreate and never reposted, so later imports come only from the file
     * observer.
     */
    private final Runnable updateEpgTimer = new Runnable() {
        @Override
        public void run() {
            // Off the main thread, as the observer's imports are, since whole files go to the socket.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    updateEpg();
                }
            });
        }
    };

    /**
     * Binding is refused; the service is driven only by start intents.
     */
    @Override
    // -----------------------------------------------------------------------------
    public IBinder onBind(Intent intent) {throw new UnsupportedOperationException("Not yet implemented");}

    @Override
    // -----------------------------------------------------------------------------
    // Initialize this service, its log buffer, and start the timers.
    public void onCreate() {
        logBuffer = new LogBuffer(200);
        Notification notification = new NotificationCompat.Builder(this).setContentText("TVheadend Server").setSmallIcon(R.drawable.notify).setOngoing(true).build();
        // The fixed id ties this notification to the service, and stopForeground(true) in
        // onDestroy removes it.
        startForeground(99819982, notification);
        configDir = new File(getFilesDir().getPath());
        // Watching starts before any timer fires, so even the first download or copy triggers an
        // import.
        xmltvWatcher.startWatching();
        // The import runs a minute before the first download check, so files already in the folder
        // reach tvheadend before new ones arrive.
        handler.postDelayed(DownloadXmltvTimer, 2 * 60 * 1000); // 2 minutes
        handler.postDelayed(updateEpgTimer, 60 * 1000); // 1 minute
    }

    @Override
    // -----------------------------------------------------------------------------
    // runs tvheadend server
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are re-read on every start intent, but the tvheadend process is launched only
        // the first time. Android restarts a sticky service with no intent once its process was
        // killed: tvheadend is launched again without the screen's settings until it sends them.
        if (intent == null) intent = new Intent().putExtra("cmdLineArgs", "").putExtra("xmltvUrl", "");
        enableRoot = intent.getBooleanExtra("enableRoot", false);
        boolean newUiVisible = intent.getBooleanExtra("uiVisible", false);
        // Only the hidden-to-visible change replays the buffer, as one broadcast; while the UI
        // stays visible Log already sends each new line, so replaying again would show lines
        // twice.
        if(newUiVisible && !uiVisible) {
            uiVisible = true;
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<logBuffer.numEntries();i++) {
                sb.append(logBuffer.readEntry(i));
            }
            if(sb.length()>0) {
                sendBroadcast(new Intent("log").putExtra("log", sb.toString()));
            }
        } else {
            uiVisible = newUiVisible;
        }
        String cmdLineArgs = intent.getStringExtra("cmdLineArgs");
        xmltvUrl = intent.getStringExtra("xmltvUrl");
        xmltvInterval = intent.getIntExtra("xmltvInterval", 0);

        // Start Tvheadend if it is not already running
        if (tvheadendProccess == null) {
            ArrayList<String> commands = new ArrayList<String>();

            // Delete old socket if one exists. Needed in case of a crash.
            File xmltvSocket = new File(configDir + "/xmltv.sock");
            // delete() returns false when there is no file, so the message appears only when one
            // was actually removed.
            if (xmltvSocket.delete()) Log("Found and deleted orphaned xmltv.sock.");

            // If device is rooted create symlinks in /dev/dvb for USB tuners
            if (isRooted()) {
                Log("Root detected.");
                createSymlinks();
            }

            // Build tvheadend command line
            Log("Building command line to launch tvheadend.");
            commands.add(getApplicationInfo().nativeLibraryDir + "/libtvheadend.so");
            // The check runs at every launch, so -C keeps being passed until
            // configDir/accesscontrol exists.
            if (!new File(configDir + "/accesscontrol").exists()) { // No accesscontrol files exist so must be first run.
                Log("Creating a default user with no username-password.");
                commands.add("-C"); // Create a default TVheadend user with no username or password.
            }
            commands.add("-c"); // TVheadend config dir
            commands.add(configDir.getPath());

            // Add arguments in cmdLineArgs to command line and support quoted args
            StringBuilder stringBuilder = new StringBuilder();
            // Splits on spaces, while a double quote gathers everything up to the next quote, or
            // to the end if none, into the current token. For --http_port 9981 "-u my user" the
            // tokens are --http_port, 9981 and -u my user. Text right before a quote joins it, so
            // ab"c d" gives abc d; text right after a closing quote starts a new token, and ""
            // adds nothing.
            for (int i = 0; i < cmdLineArgs.length(); i++) {
                char c = cmdLineArgs.charAt(i);
                if (c == ' ') {
                    if (stringBuilder.length() > 0) {
                        commands.add(stringBuilder.toString());
                        stringBuilder = new StringBuilder();
                    }
                    continue;
                } else if (c == '"') {
                    // This loop advances the shared index i, so after the closing quote the outer
                    // i++ resumes just past it.
                    for (i = i + 1; i < cmdLineArgs.length(); i++) {
                        c = cmdLineArgs.charAt(i);
                        if (c == '"') {
                            break;
                        } else {
                            stringBuilder.append(c);
                        }
                    }
                    if (stringBuilder.length() > 0) {
                        commands.add(stringBuilder.toString());
                        stringBuilder = new StringBuilder();
                    }
                } else {
                    stringBuilder.append(c);
                }
            }
            if (stringBuilder.length() > 0) {
                commands.add(stringBuilder.toString());
            }

            // Print command line to the log for review
            stringBuilder = new StringBuilder();
            // Each argument is followed by a space, so arguments that contain spaces cannot be
            // told apart in this log line.
            for (int i = 0; i < commands.size(); i++) {
                stringBuilder.append(commands.get(i)).append(" ");
            }
            Log(stringBuilder.toString());

            // Build the tvheadend process and launch it
            try {
                ProcessBuilder pb = new ProcessBuilder(commands).redirectErrorStream(true);
                Map<String, String> env = pb.environment();
                // Appending the native library directory lets the child process find other
                // executables shipped there by name.
                env.put("PATH", env.get("PATH") + ":" + getApplicationInfo().nativeLibraryDir);
                Log("Added " + getApplicationInfo().nativeLibraryDir + " to PATH envirornment variable.");
                Log("Starting Tvheadend.");
                // If start throws, the field stays null, so the next start intent tries the launch
                // again.
                tvheadendProccess = pb.start();
                // Read and drop tvheadend's output, so that a full pipe never stops the server.
                final InputStream tvheadendOutput = tvheadendProccess.getInputStream();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] buffer = new byte[16384];
                        try {
                            while (tvheadendOutput.read(buffer) != -1) {
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log("Error starting Tvheadend" + e.toString());
            }
            Log("Guide data import will begin in 2 minutes.");
        }
        // START_STICKY asks Android to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    // -----------------------------------------------------------------------------
    // Stop Tvheadend, stop timers, and stop service
    public void onDestroy() {
        super.onDestroy();
        if (tvheadendProccess != null) {
            try {
                // destroy signals the process and waitFor blocks until it has exited; if waitFor
                // is interrupted, the field is not cleared.
                tvheadendProccess.destroy();
                tvheadendProccess.waitFor();
                tvheadendProccess = null;
            } catch (Exception e) {
                Log(e.toString());
            }
        }
        // Without removing both runnables, the self-rescheduling download loop would keep firing
        // after the service has ended.
        handler.removeCallbacks(DownloadXmltvTimer);
        handler.removeCallbacks(updateEpgTimer);
        xmltvWatcher.stopWatching();
        stopForeground(true);
    }

    // -----------------------------------------------------------------------------
    // Update Tvheadend with any XMLTV file(s) in the /Documents/tvheadend_server
    // directory.
    private void updateEpg() {

        // Collect the XMLTV files; if there are none return.
        File xmltvDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server");
        File[] xmltvFiles = xmltvDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.endsWith(".xml") || name.endsWith(".gz") || name.endsWith(".zip"));
            }
        });
        if (xmltvFiles == null) return; // Directory missing or unreadable.
        if (xmltvFiles.length > 0) {
            File xmltvSocket = new File(configDir + "/xmltv.sock");
            // Check if the socket exists then return if it doesn't. Note: it will
            // only exist if Tvheadend is running and setup to use the XMLTV import
            // module.
            if (!xmltvSocket.exists()) {
                Log("Unable to send xmltv data to TVheadend. Is TVheadend's \"External: XMLTV\" grabber module enabled?");
                return;
            }

            // Process each xmltv file in xmltvDir and write it to tvheadend in "chunks" while counting the bytes transfered
            for (int i = 0; i < xmltvFiles.length; i++) {

                File xmltvFile = xmltvFiles[i];
                String fileName = xmltvFile.getName();
                double totalBytes = 0;

                // Each file gets its own connection, closed together with the file stream when the
                // try block ends, so every file reaches the socket as a separate stream; resources
                // close in reverse order.
                try (LocalSocket tvhSocket = new LocalSocket(); OutputStream tvhOutputStream = tvhSocket.getOutputStream(); FileInputStream fileInputStream = new FileInputStream(xmltvFile)) {
                    // Open a connection to the socket if it isn't currently connected
                    if (!tvhSocket.isConnected()) {
                        // The FILESYSTEM namespace addresses the socket by its path inside
                        // configDir rather than by an abstract name.
                        tvhSocket.connect(new LocalSocketAddress(xmltvSocket.getPath(), LocalSocketAddress.Namespace.FILESYSTEM));
                    }

                    int bytesRead;
                    byte[] buffer = new byte[16384];
                    Log("Writing " + fileName + " to Tvheadend xmltv.sock");

                    // If the file is uncompressed send it to the socket
                    if (fileName.endsWith(".xml")) {
                        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                            tvhOutputStream.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                        }
                    // If the file is .gz extract it and send it to the socket
                    } else if (fileName.endsWith(".gz")) {
                        try (GZIPInputStream zipInputStream = new GZIPInputStream(fileInputStream)) {
                            while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                                tvhOutputStream.write(buffer, 0, bytesRead);
                                totalBytes += bytesRead;
                            }
                        }
                    // If the file is .zip extract it and send it to the socket
                    } else if (fileName.endsWith(".zip")) {
                        try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                            ZipEntry zipEntry = zipInputStream.getNextEntry();
                            while (zipEntry != null) {
                                // Only entries named *.xml are streamed. read returns -1 at the
                                // end of the current entry, and all xml entries of one archive go
                                // back to back on the same connection.
                                if (zipEntry.getName().endsWith(".xml")) {
                                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                                        tvhOutputStream.write(buffer, 0, bytesRead);
                                        totalBytes += bytesRead;
                                    }
                                }
                                zipEntry = zipInputStream.getNextEntry();
                            }
                        }
                    }
                // Catch write to xmltv.sock errors
                } catch (Exception e) {
                    Log("Error writing xmltv data to socket. " + e.toString());
                }

                // Log the results of writing the xmltv to xmltv.sock
                if (totalBytes > 0) {
                    String msg = "Transfered " + fileName + " to Tvheadend: ";
                    if (totalBytes >= 1024 * 1024)
                        msg += String.format(Locale.ENGLISH, "%,.2f", (totalBytes / (1024 * 1024))) + " MB";
                    else
                        msg += String.format(Locale.ENGLISH, "%,.0f", totalBytes) + " Bytes";
                    Log(msg);
                } else {
                    Log("Error writing " + fileName + " to tvheadend socket.");
                }

                // The check follows the send, so indices 0 through 11 are handled and at most 12
                // files go out per call.
                if (i > 10) break;
            }
        }
    }

    // -----------------------------------------------------------------------------
    // Downloads url and saves it to /Documents/tvheadend_server.
    private void downloadXmltv() {

        // Check for a xmltv update from the zap2epg Kodi addon and copy it to /Documents/tvheadend_server.
        File kodiZap2it = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/org.xbmc.kodi/files/.kodi/userdata/addon_data/script.module.zap2epg/xmltv.xml");
        if (kodiZap2it.exists()) {
            // The copy lands inside the watched folder, so its CLOSE_WRITE event makes the
            // observer import it.
            File shieldZap2it = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server/kodi_zap2epg.xml");
            if (shieldZap2it.exists()) {
                // The copy's timestamp is the time it was made, so the Kodi file is copied again
                // only once it is rewritten after the last copy.
                if (kodiZap2it.lastModified() > shieldZap2it.lastModified()) {
                    Log("Updated zap2epg xmltv.xml found. Copying to /Documents/tvheadend_server.");
                    copyFile(kodiZap2it, shieldZap2it);
                }
            } else {
                Log("New zap2epg xmltv.xml found. Copying to /Documents/tvheadend_server.");
                copyFile(kodiZap2it, shieldZap2it);
            }
        }

        // Every branch below reposts this runnable before returning, so the check loop never stops
        // while the service lives.
        if (xmltvInterval == 0 || xmltvUrl.isEmpty()) {
            // Auto-download is not enabled. Try again in 5 minutes.
            handler.postDelayed(DownloadXmltvTimer, 5 * 60 * 1000);
            return;
        }

        // Strip xmltv file name from the URL
        String fileName = xmltvUrl.substring(xmltvUrl.lastIndexOf("/") + 1);
        if (fileName.isEmpty()) {
            // File name not found in URL. Try again in 5 minutes.
            Log("xmltv file name not found in url.");
            handler.postDelayed(DownloadXmltvTimer, 5 * 60 * 1000);
            return;
        }

        // Check the timestamp on the XMLTV file downloaded from this url and wait until it
        // falls outside of the update interval to download it.
        long outOfDate = xmltvOutOfDate();
        // Example: xmltvInterval 24 gives 86,400,000 ms, and a file written 2 hours (7,200,000 ms)
        // ago leaves 79,200,000 ms, so the next check is posted 22 hours ahead. A stale file (0 or
        // less) or a missing file (-1) falls through to a download.
        if (outOfDate > 0) {
            // XMLTV file match the URL and are not outside of the update interval
            // Wait and check again in the required time.
            handler.postDelayed(DownloadXmltvTimer, outOfDate);
            // The regex removes everything from // up to the last @, which keeps user:password out
            // of the log.
            Log("Next download of " + xmltvUrl.replaceAll("//.*@", "//") + " in " + toDate(outOfDate));
            return;
        } else {
            // Download the XMLTV file and check again in 10 minutes.
            handler.postDelayed(DownloadXmltvTimer, 10 * 60 * 1000);
        }

        // Visit the url, download the xmltv data, and save the file to the download directory.
        Uri xmltvUri = Uri.parse(xmltvUrl);
        // Download from non-FTP urls
        if (!xmltvUrl.startsWith("ftp://")) {
            // Extract the username and password from the url
            String userInfo = xmltvUri.getUserInfo();
            // For non-FTP URLs, user:password is moved out of the URL into a process-wide default
            // Authenticator, which the connection asks when the server demands credentials. FTP
            // URLs keep them inline.
            if (userInfo != null) {
                xmltvUri = Uri.parse(xmltvUrl.replaceAll("//.*@", "//"));
                final String[] unamePass = userInfo.split(":");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(unamePass[0], unamePass[1].toCharArray());
                    }
                });
            }
        }
        URL url;
        try {
            // Convert the uri to a url
            url = new URL(xmltvUri.toString());
        } catch (Exception e) {
            // Invalid url. The next check is already scheduled.
            Log(e.toString());
            return;
        }
        // The download is saved under the URL's file name and overwrites any earlier copy. Closing
        // the finished file triggers the observer's import.
        final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server/" + fileName;

        // AsyncTask.execute runs the network read on a background thread, so downloadXmltv returns
        // before any data arrives.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log("Starting download: " + String.valueOf(url).replaceAll("//.*@", "//"));
                try (DataInputStream dataInputStream = new DataInputStream(url.openStream()); FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath))) {
                    byte[] buffer = new byte[16384];
                    int length;
                    double totalBytes = 0;
                    while ((length = dataInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                        totalBytes += length;
                    }
                    fileOutputStream.flush();

                    String msg = "Download complete: " + fileName + " ";
                    if (totalBytes >= 1024 * 1024) {
                        // Uses the device locale, unlike the English format in updateEpg, so
                        // separators follow the device settings.
                        msg += String.format(Locale.getDefault(), "%,.2f", (totalBytes / (1024 * 1024))) + " MB";
                    } else {
                        msg += String.format(Locale.getDefault(), "%,.0f", totalBytes) + " Bytes";
                    }
                    Log(msg);
                } catch (Exception e) {
                    Log(xmltvUrl.replaceAll("//.*@", "//") + " Download failed. " + e.toString());
                }

                // Delete the file if it is empty.
                File file = new File(filePath);
                if (file.length() == 0) file.delete();
            }
        });
    }

    // -----------------------------------------------------------------------------
    // Checks whether root is enabled and "su" can run a command successfully.
    private boolean isRooted() {
        // Returns true only when root is enabled and su -c "ls /dev" exits with 0. An exception
        // from starting su counts as not rooted.
        if (!enableRoot) return false;
        try {
            ProcessBuilder pb = new ProcessBuilder("su", "-c", "ls /dev");
            Process process = pb.start();
            // waitFor blocks the caller, so onStartCommand waits for su before launching
            // tvheadend.
            process.waitFor();
            int exitVal = process.exitValue();
            if (exitVal == 0) return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    } // -----------------------------------------------------------------------------

    // -----------------------------------------------------------------------------
    // Creates symlinks for USB tuners to device locations Tvheadend expects.
    private void createSymlinks() {
        ArrayList<String> com = new ArrayList<String>();
        String dev[] = {"frontend", "demux", "dvr"};
        int adapters = 2;

        // Build symlink commands
        Log("Building command line for USB tuner symlinks.");
        com.add("su");
        com.add("-c");
        StringBuilder cmd = new StringBuilder();
        cmd.append("setenforce 0");
        cmd.append("; chmod 755 /dev");
        cmd.append("; chmod 777 /dev/dvb*");
        cmd.append("; mkdir -m 755 /dev/dvb");
        // All steps go into one su -c string joined by "; ", so each runs even if an earlier one
        // fails, such as mkdir on a folder that exists. Two adapters, two indices and three device
        // names make 12 links; the first is /dev/dvb0.frontend0 linked as
        // /dev/dvb/adapter0/frontend0.
        for (int i = 0; i < adapters; i++) {
            cmd.append("; mkdir -m 755 /dev/dvb/adapter" + i);
            for (int j = 0; j < 2; j++) {
                for (String d : dev) {
                    cmd.append("; ln -s /dev/dvb" + i + "." + d + j + " /dev/dvb/adapter" + i + "/" + d + j);
                }
            }
        }
        com.add(cmd.toString());

        // Log symlink commands
        for (int i = 0; i < com.size(); i++) {
            Log(com.get(i));
        }

        // Run commands
        try {
            ProcessBuilder pb = new ProcessBuilder(com);
            Process process = pb.start();
            // Only an exception is logged; the exit status of su is not looked at.
            process.waitFor();
        } catch (Exception e) {
            Log(e.toString());
        }
    } // -----------------------------------------------------------------------------

    // -----------------------------------------------------------------------------
    // Returns the milliseconds left until the xmltv file downloaded from url falls
    // outside the update interval. Positive value means the file is still current.
    // Returns -1 if the file doesn't exist and 0 if auto-download is off or no file name is found.
    private long xmltvOutOfDate() {
        // The same guards downloadXmltv applies before calling this, so 0 is only a fallback.
        if (xmltvInterval == 0 || xmltvUrl.isEmpty())
            return 0;
        String fileName = xmltvUrl.substring(xmltvUrl.lastIndexOf("/") + 1); // strip xmltv file name from url
        if (fileName.isEmpty()) return 0; // Filename not found. Update will fail.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/tvheadend_server/" + fileName);
        if (!file.exists()) return -1; // File not found. Update it.
        Calendar rightNow = Calendar.getInstance();
        final long rightNowMill = rightNow.getTimeInMillis();
        // Hours times 3,600,000 gives the interval in ms; subtracting the time since the file was
        // last modified leaves the remaining wait.
        long xmltvIntervalMillis = xmltvInterval * 60 * 60 * 1000;
        return xmltvIntervalMillis - (rightNowMill - file.lastModified());
    } // -----------------------------------------------------------------------------

    // -----------------------------------------------------------------------------
    // Convert milliseconds to a nice readable time string.
    private String toDate(long mills) {
        // Example: 79,200,000 ms gives 1,320 minutes, so 0 minutes, 22 hours and 0 days, returned
        // as "0 days 22 hours 0 minutes ". Leftover seconds are dropped.
        long totalMinutes = mills / (60 * 1000);
        int min = (int) totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        int hour = (int) totalHours % 24;
        int days = (int) (totalHours / 24);
        return days + " days " + hour + " hours " + min + " minutes ";
    } // -----------------------------------------------------------------------------

    // -----------------------------------------------------------------------------
    // Copies Src file to Dest file.
    private void copyFile(File src, File dst) {
        // Overwrites dst. An error partway leaves a partial destination that is only logged.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        } catch (Exception e) {
            Log("Error copying " + src.getName() + " to " + dst.getName() + " " + e.toString());
        }
    } // -----------------------------------------------------------------------------

    // -----------------------------------------------------------------------------
    // Add a line to the log.
    private void Log(String entry) {
        // Every entry starts with an HH:mm:ss stamp and ends with a newline, so the replay in
        // onStartCommand can simply concatenate entries.
        String newLine = DateFormat.format("HH:mm:ss",Calendar.getInstance()).toString() + " ";
        newLine += entry + "\n";
        // A line logged before onCreate has created the buffer is left out of the history but can
        // still be broadcast.
        if(logBuffer!=null) logBuffer.addEntry(newLine);
        // Only send the broadcast if the UI is visible
        if(uiVisible) {
            // Uses the same "log" action and extra as the replay in onStartCommand, so one
            // receiver handles both.
            Intent intent = new Intent("log");
            intent.putExtra("log",newLine);
            sendBroadcast(intent);
        }
    } // -----------------------------------------------------------------------------
}
