// Stand-in for the tvheadend server (a host program: not rebuilt here), run by libtvheadend.so.
// -C creates the default user (the folder <config>/accesscontrol), -c names the config folder, and
// any other argument is printed. While it runs it listens on <config>/xmltv.sock as tvheadend's
// "External: XMLTV" grabber does: each connection carries one XMLTV document, whose programmes
// (channel, start and title) are saved in <config>/epgdb.txt and logged on stdout, as tvheadend logs
// its work. SIGTERM removes the socket and ends it.
import java.io.File;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Tvheadend {
    public static void main(String[] args) throws Exception {
        File config = null;
        boolean createUser = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-C")) {
                createUser = true;
            } else if (args[i].equals("-c") && i + 1 < args.length) {
                config = new File(args[++i]);
            } else {
                System.out.println("tvheadend: argument " + args[i]);
            }
        }
        if (createUser) {
            System.out.println("tvheadend: creating the default user");
            new File(config, "accesscontrol").mkdirs();
        }
        Path socket = new File(config, "xmltv.sock").toPath();
        Files.deleteIfExists(socket);
        // Robolectric's folders are longer than a socket address may be: bind through a short link.
        Path link = Files.createSymbolicLink(Files.createTempDirectory("tvh").resolve("config"), config.toPath());
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(link.resolve("xmltv.sock")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            socket.toFile().delete();
            link.toFile().delete();
            link.getParent().toFile().delete();
        }));

        Path epg = new File(config, "epgdb.txt").toPath();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        while (true) {
            try (SocketChannel client = server.accept(); InputStream in = Channels.newInputStream(client)) {
                NodeList programmes = factory.newDocumentBuilder().parse(in).getElementsByTagName("programme");
                Set<String> saved = new LinkedHashSet<>(Files.exists(epg) ? Files.readAllLines(epg) : Set.of());
                for (int i = 0; i < programmes.getLength(); i++) {
                    Element programme = (Element) programmes.item(i);
                    NodeList title = programme.getElementsByTagName("title");
                    String line = programme.getAttribute("channel") + "\t" + programme.getAttribute("start") + "\t"
                            + (title.getLength() > 0 ? title.item(0).getTextContent() : "");
                    saved.add(line);
                    System.out.println("tvheadend: xmltv: " + line);
                }
                Files.write(epg, saved);
                System.out.println("tvheadend: xmltv: " + programmes.getLength() + " programmes imported");
            } catch (Exception e) {
                System.out.println("tvheadend: xmltv: " + e);
            }
        }
    }
}
