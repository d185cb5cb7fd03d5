// Stand-in for the Reddit site (post listings at <permalink>.json) and its video server
// (v.redd.it DASH files, previews, gifs), served from a local folder for tests.
package app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a folder: {@code posts/<id>.json} holds a post's data object, answered as the listing
 * for any GET path containing {@code /comments/<id>} and ending with {@code .json} (unknown id:
 * 404). Any other path is a file under {@code media/} (missing: 403, as the video server answers
 * for a missing audio track). In post files {@code ${base}} is replaced by {@link #base()}.
 */
public class RedditServer {
    private static final Pattern COMMENTS = Pattern.compile("/comments/([^/.?]+)");
    private final File folder;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public RedditServer(File folder, int port) { this.folder = folder; this.port = port; }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) { throw new RuntimeException("cannot bind 127.0.0.1:" + port, e); }
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "reddit-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null; executor = null;
    }

    /** e.g. {@code http://127.0.0.1:41234}, without a trailing slash. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m = COMMENTS.matcher(path);
            if (m.find() && path.endsWith(".json")) {
                File post = new File(folder, "posts/" + m.group(1) + ".json");
                if (!post.isFile()) { send(ex, 404, "text/plain", "no such post".getBytes(StandardCharsets.UTF_8)); return; }
                String data = new String(Files.readAllBytes(post.toPath()), StandardCharsets.UTF_8).replace("${base}", base());
                String listing = "[{\"kind\":\"Listing\",\"data\":{\"children\":[{\"kind\":\"t3\",\"data\":" + data
                        + "}]}},{\"kind\":\"Listing\",\"data\":{\"children\":[]}}]";
                send(ex, 200, "application/json; charset=UTF-8", listing.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, "media" + path);
            if (!file.isFile()) {
                send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
        } finally { ex.close(); }
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
