// Stand-in for the remote configuration service that a remote configuration (config.url http://...) and RemoteTenantMappingLoader read from.
package configservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves the files of a folder on 127.0.0.1: GET /a/b answers the file a/b with an ETag of its
 * content, or 404 when there is none. The configuration is global/settings.xml; the pool
 * settings of a host are hosts/{host}.
 */
public final class ConfigurationService {
    private ConfigurationService() {
    }

    /**
     * Starts serving the folder on the port, 0 for any free one; the server's address tells which.
     */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body != null) {
                exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"");
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * {@code ConfigurationService <folder> <port>}
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
