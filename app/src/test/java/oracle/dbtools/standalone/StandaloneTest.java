/*
 * Starts the command-line program's standalone server from a temporary configuration folder and
 * checks it over real HTTP. configure writes the settings file, which names the port, the bind
 * address and a static folder that holds hello.txt. freePort picks an unused port, and get keeps
 * retrying until the server listens. The first test fetches a static file and a 404 page, then
 * interrupts the server thread and expects exit code 0. The second test holds the port open, so
 * startup fails with exit code 1 and the port-in-use message.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Main;
import oracle.dbtools.conf.ConfigurationMap;

class StandaloneTest {
    @TempDir
    Path dir;

    private int configure(int port) throws Exception {
        Files.createDirectories(dir.resolve("static"));
        Files.writeString(dir.resolve("static/hello.txt"), "hello");
        // The settings go under conf/global, inside the folder that --config later points at.
        ConfigurationMap.empty().modify().add("jetty.port", Integer.toString(port)).add("standalone.binds", "127.0.0.1")
            .add("standalone.static.path", dir.resolve("static").toString()).build().write(dir.resolve("conf/global/settings.xml"));
        return port;
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket closes on return, so the port
     * is only likely to stay free.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static HttpResponse<String> get(int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        // A refused connection means the server is not listening yet: there are up to 102 tries,
        // 100 ms apart (about ten seconds), before the last error is thrown.
        for (int attempt = 0;; attempt++) {
            try {
                return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            } catch (java.net.ConnectException e) {
                if (attempt > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void servesTheApplicationAndStaticFilesOnTheLegacyNamedPortUntilStopped() throws Exception {
        int port = configure(freePort());
        // The exit code is kept in an array so the lambda can store it; -1 remains if run never
        // returns.
        int[] exit = { -1 };
        Thread server = new Thread(() -> exit[0] = Main.run(System.out, System.err, "--config", dir.resolve("conf").toString(), "standalone"));
        server.start();
        try {
            // Static files are served under /i, so /i/hello.txt reads static/hello.txt.
            assertEquals("hello", get(port, "/i/hello.txt").body());
            HttpResponse<String> missing = get(port, "/dbtools/missing");
            assertEquals(404, missing.statusCode());
            assertTrue(missing.body().contains("Request ID"), missing.body());
        } finally {
            // Interrupting the thread is what stops the server here; join waits up to ten seconds
            // before exit[0] is checked.
            server.interrupt();
            server.join(10000);
        }
        assertEquals(0, exit[0]);
    }

    @Test
    void aPortInUseIsReported() throws Exception {
        // Keeping this socket open holds the port, so the server cannot bind it.
        try (ServerSocket taken = new ServerSocket(0)) {
            configure(taken.getLocalPort());
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            assertEquals(1, Main.run(System.out, new PrintStream(err, true), "--config", dir.resolve("conf").toString(), "standalone"));
            assertTrue(err.toString().contains(StandaloneMessages.format(StandaloneMessages.ERR_PORT_IN_USE, Integer.toString(taken.getLocalPort()))), err.toString());
        }
    }
}
