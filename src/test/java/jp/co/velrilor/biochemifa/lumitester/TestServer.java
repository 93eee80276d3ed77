package jp.co.velrilor.biochemifa.lumitester;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the server stand-in (stubs/server/LumiServer.java) on 127.0.0.1:8080, the app's server setting, for the
 * tests of the jobs that talk to the server. Start it in @BeforeClass and stop it in @AfterClass.
 */
public final class TestServer {
    private static Process process;

    private TestServer() {
    }

    /** Starts a fresh server (no data), optionally with a notices file, and waits until it listens. */
    public static void start(String... args) throws IOException, InterruptedException {
        // Stops any earlier run first, so the new server starts with no data and port 8080 is
        // free.
        stop();
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/server/LumiServer.java", "8080"));
        command.addAll(List.of(args));
        // Stderr goes into the same log. redirectOutput(File) truncates it, so console() only
        // shows output since this start.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/test-server.log")).start();
        // 200 tries 100 ms apart: about 20 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            // The first accepted connection means the server listens; the socket is closed at
            // once.
            try (Socket ignored = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the server stand-in did not start; see target/test-server.log");
    }

    public static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waits for the process to end so the port is released before a following start().
            process.waitFor();
            process = null;
        }
    }

    /** What the server printed so far (new and reissued passwords stand in for mails there). */
    public static String console() throws IOException {
        // Decoded with the platform default charset.
        return new String(java.nio.file.Files.readAllBytes(new File("target/test-server.log").toPath()));
    }
}
