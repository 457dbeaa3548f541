package cn.talbevan.childmind;

import java.io.File;
import java.net.Socket;

/** Starts the content server's stand-in on the sample catalog (README), once per test JVM, at the app's address. */
public final class TestServer {
    private static Process process;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null || listening()) return;
        File log = new File("target/test-server.log");
        process = new ProcessBuilder("java", "stubs/server/ContentServer.java", "stubs/server/catalog/catalog.json", "8089")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        for (int i = 0; i < 200 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 8089)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
