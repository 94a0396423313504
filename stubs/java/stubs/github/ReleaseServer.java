// Stand-in for GitHub (not the real service): serves tags and release files from a folder, on
// 127.0.0.1, for /mip addon install and update.
package stubs.github;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a folder laid out as {@code <folder>/<owner>/<repo>/<tag>/<File>.jar}:
 * {@code GET /repos/{owner}/{repo}/tags} answers the tag folders as {@code [{"name": tag}, ...]}
 * and {@code GET /{owner}/{repo}/releases/download/{tag}/{file}} answers the file's bytes.
 */
public final class ReleaseServer {
    private final Path folder;
    private final HttpServer server;

    /**
     * Starts serving the folder on 127.0.0.1.
     *
     * @param folder the releases folder
     * @param port the port, 0 for any free one
     * @throws IOException when the port can't be bound
     */
    public ReleaseServer(Path folder, int port) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @return the base URL, e.g. http://127.0.0.1:8080
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops serving.
     */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = null;
        if (parts.length == 4 && parts[0].equals("repos") && parts[3].equals("tags")) {
            Path repo = folder.resolve(parts[1]).resolve(parts[2]);
            if (Files.isDirectory(repo)) {
                try (Stream<Path> tags = Files.list(repo)) {
                    List<Map<String, String>> names = tags.filter(Files::isDirectory)
                            .map(tag -> Map.of("name", tag.getFileName().toString())).toList();
                    body = new Gson().toJson(names).getBytes(StandardCharsets.UTF_8);
                }
            }
        } else if (parts.length == 6 && parts[2].equals("releases") && parts[3].equals("download")) {
            Path file = folder.resolve(parts[0]).resolve(parts[1]).resolve(parts[4]).resolve(parts[5]);
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Serves the folder given as first argument (default {@code releases}) on the port given as
     * second argument (default 8080) until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        ReleaseServer releases = new ReleaseServer(new File(args.length > 0 ? args[0] : "releases").toPath(),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + releases.folder.toAbsolutePath() + " at " + releases.getBaseUrl());
    }
}
