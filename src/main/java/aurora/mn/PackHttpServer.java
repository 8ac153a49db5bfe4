/*
 * Runs a JDK HttpServer that answers one path, named after the pack file, with that file's current
 * bytes. start binds and begins serving. stop shuts the server down and clears the field, so
 * isRunning turns false and start can be called again.
 */
package aurora.mn;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves pack.zip at /pack.zip, the path of the default public-url, for clients to download.
 */
public class PackHttpServer {

    private final AuroraPackReload plugin;
    private final File packZip;
    private HttpServer server;

    public PackHttpServer(AuroraPackReload plugin, File packZip) {
        this.plugin = plugin;
        this.packZip = packZip;
    }

    public boolean start(String bindAddress, int port) {
        try {
            // A backlog of 0 lets the system choose its default queue length; a port already in
            // use ends up in the catch below.
            server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not start the pack HTTP server on " + bindAddress + ":" + port
                    + " - " + e.getMessage());
            return false;
        }
        // The path comes from the file name, so pack.zip is served at /pack.zip.
        server.createContext("/" + packZip.getName(), this::handle);
        server.start();
        plugin.getLogger().info("Serving pack.zip on " + bindAddress + ":" + port + ".");
        return true;
    }

    public boolean isRunning() {
        return server != null;
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes at once, without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!packZip.isFile()) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Read at each request, so the pack of the latest reload is served without a restart.
            byte[] bytes = Files.readAllBytes(packZip.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }
}
