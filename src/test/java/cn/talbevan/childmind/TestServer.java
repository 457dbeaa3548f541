/*
 * Makes sure a stub HTTP content server answers at the address the app calls. The URL comes from
 * the content_server_url entry of the network values resource. If nothing accepts connections
 * there, the stub runs as a child java process on that URL's port, with its output going to
 * target/test-server.log.
 */
package cn.talbevan.childmind;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the content server's stand-in on the sample catalog (README), once per test JVM, at the app's address (content_server_url). */
public final class TestServer {
    private static Process process;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        Matcher m = Pattern.compile("name=\"content_server_url\"[^>]*>([^<]+)<").matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/values_net.xml")), "UTF-8"));
        m.find();
        URI url = URI.create(m.group(1).trim());
        // The process field stops a second launch from the same JVM. The socket check also skips
        // the launch when a server started elsewhere already holds the port.
        if (process != null || listening(url)) return;
        File log = new File("target/test-server.log");
        process = new ProcessBuilder("java", "stubs/server/ContentServer.java", "stubs/server/catalog/catalog.json", String.valueOf(url.getPort()))
                .redirectErrorStream(true).redirectOutput(log).start();
        // The hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        // Polls up to 200 times with 100 ms sleeps (about 20 s), then returns even if the port
        // never opened.
        for (int i = 0; i < 200 && !listening(url); i++) Thread.sleep(100);
    }

    /**
     * A completed TCP connect counts as listening; any exception, such as a refused connection or
     * an unknown host, yields false.
     */
    private static boolean listening(URI url) {
        try (Socket s = new Socket(url.getHost(), url.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
