// Stand-in for the recorder's report server, a remote service (see the class comment for what it
// does and its API).
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the recorder's report server (a remote service that cannot be had here): an HTTP
 * server on loopback that the recorder (com.soltefen.mobile.Glassbox) talks to.
 * <ul>
 * <li>{@code GET <url>/config?appId=...} answers the JSON configuration it was given (a file, or
 * {@code {}}); the app ids asked for are kept.</li>
 * <li>{@code POST <url>/events} takes one event as JSON, stores it and prints one line:
 * {@code server event <trigger> [<gesture>] screen=<screen> target=<class#id> masked=[(l,t,r,b) ...] snapshot=<file>}.
 * A base64 PNG under {@code snapshot} is saved as a file; the stored event then holds its path
 * under {@code snapshotFile}.</li>
 * </ul>
 * API for the host harness and tests: {@link #ReportServer(File)} (or
 * {@link #ReportServer(String, File, PrintStream)}), {@link #getUrl()},
 * {@link #setConfig(String)}, {@link #getEvents()}, {@link #getEvents(String)},
 * {@link #getConfigRequests()}, {@link #close()}.
 */
public class ReportServer implements Closeable {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final File snapshotDir;
    private final PrintStream out;
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> configRequests = Collections.synchronizedList(new ArrayList<>());
    private volatile String config;
    private int snapshotCount;

    public ReportServer(String config, File snapshotDir, PrintStream out) throws IOException {
        this.config = config == null ? "{}" : config;
        this.snapshotDir = snapshotDir;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", this::handleConfig);
        server.createContext("/events", this::handleEvents);
        server.start();
    }

    /**
     * A server answering the configuration in the file (or {} when null), saving snapshots in a
     * new temporary directory and printing to standard output.
     */
    public ReportServer(File configFile) throws IOException {
        this(configFile == null ? null : new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8),
                Files.createTempDirectory("report-snapshots").toFile(), System.out);
    }

    /**
     * The base URL, e.g. http://127.0.0.1:40123 (loopback, the port chosen by the system).
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void setConfig(String json) {
        config = json == null ? "{}" : json;
    }

    /**
     * Every event received so far, in arrival order, as parsed JSON (numbers are Doubles).
     */
    public List<Map<String, Object>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * The events received with the given trigger.
     */
    public List<Map<String, Object>> getEvents(String trigger) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> event : getEvents()) {
            if (trigger.equals(event.get("trigger"))) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * The appId of every configuration request so far.
     */
    public List<String> getConfigRequests() {
        synchronized (configRequests) {
            return new ArrayList<>(configRequests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        configRequests.add(queryParam(exchange.getRequestURI().getRawQuery(), "appId"));
        reply(exchange, 200, config);
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        Map<String, Object> event;
        try {
            event = GSON.fromJson(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() { }.getType());
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"not JSON\"}");
            return;
        }
        if (event == null) {
            reply(exchange, 400, "{\"error\":\"empty event\"}");
            return;
        }
        Object snapshot = event.get("snapshot");
        if (snapshot instanceof String) {
            event.put("snapshotFile", saveSnapshot((String) snapshot));
        }
        events.add(event);
        out.println("server event " + event.get("trigger") + (event.get("gesture") != null ? " " + event.get("gesture") : "") + " screen=" + event.get("screen")
                + " target=" + describeTarget(event.get("target")) + " masked=" + describeRects(event.get("maskedRects"))
                + " snapshot=" + event.get("snapshotFile"));
        reply(exchange, 200, "{\"received\":" + events.size() + "}");
    }

    private synchronized String saveSnapshot(String base64) throws IOException {
        File file = new File(snapshotDir, "snapshot-" + (++snapshotCount) + ".png");
        Files.write(file.toPath(), Base64.getDecoder().decode(base64));
        return file.getPath();
    }

    private static String describeTarget(Object target) {
        if (!(target instanceof Map)) {
            return "none";
        }
        Map<?, ?> map = (Map<?, ?>) target;
        Object id = map.get("id");
        return map.get("class") + (id != null ? "#" + id : "");
    }

    private static String describeRects(Object rects) {
        if (!(rects instanceof List)) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Object rect : (List<?>) rects) {
            if (sb.length() > 1) {
                sb.append(' ');
            }
            if (rect instanceof List) {
                List<String> values = new ArrayList<>();
                for (Object v : (List<?>) rect) {
                    values.add(v instanceof Number ? String.valueOf(((Number) v).intValue()) : String.valueOf(v));
                }
                sb.append('(').append(String.join(",", values)).append(')');
            }
        }
        return sb.append(']').toString();
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
