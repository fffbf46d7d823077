/*
 * Runs the service with the tvheadend program found through the library folder that Device sets,
 * and checks what can be seen from outside: the xmltv.sock file the program makes in the app's
 * files folder, the epgdb.txt it writes for each guide it receives, the arguments of its process
 * and the lines in the screen's log view. Tests that wait on background work let the clock run
 * with device.run(), then poll with device.await(), which gives up after about 20 seconds.
 */
package com.welnelix;

import static com.welnelix.Device.guideFolder;
import static com.welnelix.Device.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvheadendServiceTest {
    private final Device device = new Device();

    @After
    public void end() {
        device.end();
    }

    /**
     * A one-programme XMLTV document; the receiving program stores it as channel, a tab, start, a
     * tab and title, for example one, 20261216200000 +0000, News.
     */
    private static String guide(String channel, String title) {
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv><channel id=\"" + channel + "\"/>"
                + "<programme channel=\"" + channel + "\" start=\"20261216200000 +0000\"><title>" + title + "</title></programme></tv>\n";
    }

    private static File config(String name) {
        // config("") is the files folder itself, which is what tvheadend gets after -c.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    // Launches the screen, allows storage, and waits until tvheadend listens on xmltv.sock.
    private void launch() {
        device.launch(null);
        device.answerStoragePermission(true);
        assertTrue(device.await(() -> config("xmltv.sock").exists()));
    }

    private void awaitLog(String text) {
        assertTrue(text, device.await(() -> device.logView().contains(text)));
    }

    // The arguments of the running tvheadend, as the process itself has them.
    private List<String> tvheadendArguments() {
        // Read by reflection from the service's private field, under the name as it is spelled
        // there.
        Process tvheadend = ReflectionHelpers.getField(device.service.get(), "tvheadendProccess");
        return List.of(tvheadend.info().arguments().orElseThrow());
    }

    private List<String> lastArguments(int count) {
        List<String> arguments = tvheadendArguments();
        // Only the tail is compared, so the asserts do not depend on what the service puts first.
        return arguments.subList(arguments.size() - count, arguments.size());
    }

    @Test
    public void launchRunsTvheadendWithTheSettingsUntilTheServiceEnds() throws IOException {
        // An empty socket file left from before must be found and removed at start.
        write(config("xmltv.sock"), new byte[0]);
        settings().edit().putString("cmdLineArgs", "--http_port 9981 \"-u my user\"").commit();
        launch();
        assertTrue(device.logView().contains("Found and deleted orphaned xmltv.sock."));
        // -C is there because this is the first run; the quoted "-u my user" arrives as one
        // argument without its quotes.
        assertEquals(List.of("-C", "-c", config("").getPath(), "--http_port", "9981", "-u my user"), lastArguments(6));
        Process tvheadend = ReflectionHelpers.getField(device.service.get(), "tvheadendProccess");

        device.end();
        // Ending the screen stops the service, and with it the tvheadend process.
        assertFalse(tvheadend.isAlive());
    }

    @Test
    public void quotesGatherArgumentsAsTheCommentSays() {
        // Traced: a; the double space adds nothing; ab"c d"e gives abc d, then e; "" gives
        // nothing; the unclosed "f g gives f g.
        settings().edit().putString("cmdLineArgs", "a  ab\"c d\"e \"\" \"f g").commit();
        launch();
        assertEquals(List.of(config("").getPath(), "a", "abc d", "e", "f g"), lastArguments(5));
    }

    @Test
    public void androidsRestartWithoutAnIntentRelaunchesTvheadend() {
        // No screen is launched here, so the library folder is set by hand.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        ServiceController<TvheadendService> service = Robolectric.buildService(TvheadendService.class).create();
        // A null intent, as Android gives a service that it restarts by itself; tvheadend must
        // still come up and make its socket.
        service.get().onStartCommand(null, 0, 1);
        assertTrue(device.await(() -> config("xmltv.sock").exists()));
        service.destroy();
    }

    @Test
    public void defaultUserIsCreatedOnlyOnTheFirstRun() {
        launch();
        // -C is given only while accesscontrol is missing; the first run creates it, so the second
        // run goes without.
        assertTrue(tvheadendArguments().contains("-C"));
        assertTrue(config("accesscontrol").isDirectory());

        device.end();
        launch();
        assertFalse(tvheadendArguments().contains("-C"));
        assertFalse(device.logView().contains("Creating a default user"));
    }

    @Test
    public void guideFilesReachTvheadendAfterAMinuteAndWhenWritten() throws IOException {
        byte[] first = guide("one", "News").getBytes(StandardCharsets.UTF_8);
        write(new File(guideFolder(), "first.xml"), first);
        launch();
        // Files already in the folder are picked up once a minute of clock has run.
        device.run(Duration.ofMinutes(1));
        awaitLog("Transfered first.xml to Tvheadend: " + first.length + " Bytes");
        assertTrue(device.await(() -> epgHas("one\t20261216200000 +0000\tNews")));

        write(new File(guideFolder(), "second.xml"), guide("two", "Weather").getBytes(StandardCharsets.UTF_8));
        // No clock is run here: the new file is sent once it is written.
        awaitLog("Transfered second.xml to Tvheadend");
        assertTrue(device.await(() -> epgHas("Weather")));

        // Without the socket the send fails, and the log points the user at tvheadend's XMLTV
        // grabber setting.
        config("xmltv.sock").delete();
        write(new File(guideFolder(), "third.xml"), first);
        awaitLog("Is TVheadend's \"External: XMLTV\" grabber module enabled?");
    }

    @Test
    public void aGuideLongerThanTvheadendsOutputPipeIsImportedWhole() throws IOException {
        StringBuilder week = new StringBuilder("<tv>");
        // 5000 programmes make the program print 5000 lines, enough to fill a pipe that is not
        // read as it goes.
        for (int i = 0; i < 5000; i++) {
            week.append("<programme channel=\"one\" start=\"").append(i).append("\"><title>News</title></programme>");
        }
        write(new File(guideFolder(), "week.xml"), week.append("</tv>").toString().getBytes(StandardCharsets.UTF_8));
        launch();
        device.run(Duration.ofMinutes(1));
        // Finding the last programme, 4999, in epgdb.txt shows that the whole document went
        // through.
        assertTrue(device.await(() -> epgHas("one\t4999\tNews")));
    }

    private static boolean epgHas(String text) {
        try {
            // Until the first guide arrives epgdb.txt does not exist and this returns false, so
            // await keeps polling.
            return Files.readString(config("epgdb.txt").toPath()).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void gzAndZipFilesAreUnpackedAndOnlyXmlEntriesSent() throws IOException {
        byte[] gzGuide = guide("one", "News").getBytes(StandardCharsets.UTF_8);
        guideFolder().mkdirs();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(guideFolder(), "a.gz")))) {
            out.write(gzGuide);
        }
        byte[] zipGuide = guide("two", "Weather").getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(guideFolder(), "b.zip")))) {
            // A zip may hold other files; only the .xml entry may reach tvheadend, as the byte
            // count in the log shows.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("not a guide".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("guide.xml"));
            out.write(zipGuide);
        }
        launch();
        device.run(Duration.ofMinutes(1));
        // The counts are the unpacked lengths, not the sizes of the compressed files.
        awaitLog("Transfered a.gz to Tvheadend: " + gzGuide.length + " Bytes");
        awaitLog("Transfered b.zip to Tvheadend: " + zipGuide.length + " Bytes");
        assertTrue(device.await(() -> epgHas("News") && epgHas("Weather")));
    }

    @Test
    public void guideIsDownloadedWithTheUrlsCredentialsThenImported() throws IOException {
        byte[] body = guide("one", "News").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/guide.xml", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("guide") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("tv") && password.equals("secret");
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/guide.xml";
        try {
            // The credentials travel in the URL's user part, and the server accepts only tv with
            // secret.
            settings().edit().putString("xmltvUrl", url.replace("//", "//tv:secret@")).putString("xmltvInterval", "24").commit();
            launch();
            // Two minutes of clock let the first download come due.
            device.run(Duration.ofMinutes(2));
            awaitLog("Download complete: guide.xml");
            awaitLog("Transfered guide.xml to Tvheadend: " + body.length + " Bytes");

            device.run(Duration.ofMinutes(10));
            // The countdown names the URL without its credentials, and no log line may contain the
            // password.
            awaitLog("Next download of " + url + " in 0 days 23 hours 59 minutes");
            assertFalse(device.logView().contains("secret"));
        } finally {
            // Stopped in finally, so a failed assert does not leave the server bound.
            server.stop(0);
        }
    }

    @Test
    public void nothingIsDownloadedWithoutAFileNameOrAnInterval() {
        settings().edit().putString("xmltvUrl", "http://127.0.0.1:9/").putString("xmltvInterval", "24").commit();
        launch();
        device.run(Duration.ofMinutes(2));
        // A URL ending in / has no file name to save the guide under, and it is refused with this
        // message.
        awaitLog("xmltv file name not found in url.");

        // Changed before the relaunch, so the new screen starts the service with interval 0.
        settings().edit().putString("xmltvUrl", "http://127.0.0.1:9/guide.xml").putString("xmltvInterval", "0").commit();
        device.end();
        launch();
        device.run(Duration.ofMinutes(8));
        // With interval 0 no download line appears, even after eight minutes of clock.
        assertFalse(device.logView().contains("download"));
    }

    @Test
    public void kodiZap2epgGuideIsCopiedWhenNewerAndImported() throws IOException {
        File kodi = new File(Environment.getExternalStorageDirectory(),
                "Android/data/org.xbmc.kodi/files/.kodi/userdata/addon_data/script.module.zap2epg/xmltv.xml");
        write(kodi, guide("one", "News").getBytes(StandardCharsets.UTF_8));
        launch();
        device.run(Duration.ofMinutes(2));
        awaitLog("New zap2epg xmltv.xml found.");
        awaitLog("Transfered kodi_zap2epg.xml to Tvheadend");

        // Setting the time a minute ahead makes the file newer than the copy already taken.
        kodi.setLastModified(System.currentTimeMillis() + 60_000);
        device.run(Duration.ofMinutes(5));
        awaitLog("Updated zap2epg xmltv.xml found.");
    }

    @Test
    public void rootModeMakesTheTunerSymlinksThroughSu() {
        settings().edit().putString("enableRoot", "true").commit();
        launch();
        // Root mode logs its detection by the time launch returns, and the logged commands, joined
        // with ;, include the link for adapter 1's dvr1.
        assertTrue(device.logView().contains("Root detected."));
        assertTrue(device.logView().contains("; ln -s /dev/dvb1.dvr1 /dev/dvb/adapter1/dvr1\n"));
    }
}
