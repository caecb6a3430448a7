// Stand-in for the vendor's servers (the dial, firmware, app-version, message-centre, weather,
// AGPS, series-adaption, upload and log APIs, the help and protection web pages, the WeChat QR
// code): a small working HTTP server on 127.0.0.1 that answers from the files of a data folder and
// from the entries a run registers. With the app's base-URL setting on (the system property
// healthday.server = this server's base URL), "https://host/path?query" arrives here as
// "/host/path?query", and the reply is, in this order: the entry registered for "host/path", or the
// file data/host/path, or that path with ".json", ".html" or ".png" added. A JSON reply with a
// "$message" key goes out as that protobuf message (ProtoReplies); "${base}" in a text reply
// becomes this server's base URL, so the links it hands out (downloads, images) lead back here. No
// reply is 404. Every request is kept, so a run can see what was uploaded.
//
// Start by hand (see the README):
//   java -cp target/classes:$(cat target/cp.txt) standin.server.VendorServer [data-dir] [port]
// In a test:
//   VendorServer server = VendorServer.start(new File(VendorServer.DEFAULT_DATA)); ... server.close();
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class VendorServer implements Closeable {
    public static final String DEFAULT_DATA = "stubs/standin/server/data";

    private static final String[] SUFFIXES = {"", ".json", ".html", ".png"};

    /** A request as the server received it. */
    public static final class Received {
        public final String method;
        public final String hostPath;
        public final String query;
        public final String contentType;
        public final byte[] body;

        Received(String method, String hostPath, String query, String contentType, byte[] body) {
            this.method = method;
            this.hostPath = hostPath;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Entry {
        final String contentType;
        final byte[] body;

        Entry(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final File dataDir;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private VendorServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "VendorServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public static VendorServer start(File dataDir) throws IOException {
        return new VendorServer(dataDir, 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Registers the reply for "host/path" (a URL without scheme and query), ahead of the data folder. */
    public void put(String hostPath, String contentType, byte[] body) {
        entries.put(hostPath, new Entry(contentType, body));
    }

    public void putJson(String hostPath, String json) {
        put(hostPath, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests received for "host/path", oldest first. */
    public List<Received> received(String hostPath) {
        List<Received> list = new ArrayList<>();
        for (Received request : received) {
            if (request.hostPath.equals(hostPath)) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String hostPath = exchange.getRequestURI().getPath().substring(1);
            byte[] requestBody;
            try (InputStream in = exchange.getRequestBody()) {
                requestBody = in.readAllBytes();
            }
            received.add(new Received(exchange.getRequestMethod(), hostPath, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), requestBody));
            Entry reply = find(hostPath);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(reply.body.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Entry find(String hostPath) throws IOException {
        Entry entry = entries.get(hostPath);
        if (entry == null && !hostPath.contains("..")) {
            for (String suffix : SUFFIXES) {
                File file = new File(dataDir, hostPath + suffix);
                if (file.isFile()) {
                    entry = new Entry(contentType(file.getName()), Files.readAllBytes(file.toPath()));
                    break;
                }
            }
        }
        if (entry == null || !(entry.contentType.startsWith("text/") || entry.contentType.startsWith("application/json"))) {
            return entry;
        }
        String text = new String(entry.body, StandardCharsets.UTF_8).replace("${base}", baseUrl());
        if (entry.contentType.startsWith("application/json")) {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject() && ((JsonObject) json).has(ProtoReplies.MESSAGE_KEY)) {
                return new Entry("application/x-protobuf", ProtoReplies.encode((JsonObject) json));
            }
        }
        return new Entry(entry.contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return name.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : DEFAULT_DATA);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        VendorServer server = new VendorServer(dataDir, port);
        System.out.println("Vendor server stand-in on " + server.baseUrl() + " serving " + dataDir.getAbsolutePath());
        System.out.println("Point the app at it with -Dhealthday.server=" + server.baseUrl());
    }
}
