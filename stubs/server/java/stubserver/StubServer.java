/*
 * Stand-in for the app's remote servers, for tests and local runs: one loopback HTTP server
 * (JDK only, com.sun.net.httpserver) that answers what the client calls on the config server,
 * the photo-processing server and its upload host, the compositions social API with similar
 * search, the image search API, web share, banners, the analytics log, the purchases API and
 * Instagram's sign-in. Each area is in its own class; this one starts the server and routes.
 *
 * The client is pointed at it by the system property "server.base.url"
 * (com.velvador.photostudio.utils.network.ServerHosts), set to baseUrl().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    /** The client's setting: the base URL every named server host is sent to. */
    public static final String CLIENT_PROPERTY = "server.base.url";

    private final HttpServer server;
    private final String baseUrl;
    final File dataDir;
    final ConfigServer config;
    final ProcessingServer processing;
    final SocialApi social;
    final ImageSearch imageSearch;
    final OtherServices other;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        config = new ConfigServer(this);
        processing = new ProcessingServer(this);
        social = new SocialApi(this);
        imageSearch = new ImageSearch(this);
        other = new OtherServices(this);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port), serving the files of dataDir (null = found). */
    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir != null ? dataDir : findDataDir());
    }

    /** Starts on any free loopback port and points the client at it (sets CLIENT_PROPERTY). */
    public static StubServer start() throws IOException {
        StubServer s = start(0, null);
        System.setProperty(CLIENT_PROPERTY, s.baseUrl());
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, null);
        System.out.println(s.baseUrl());
        System.out.println("Run the client with -D" + CLIENT_PROPERTY + "=" + s.baseUrl());
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** The query strings the analytics log endpoint was sent, oldest first. */
    public List<String> analyticsLog() {
        return other.analyticsLog;
    }

    /** The data folder: -Dstubserver.data, else stubs/server/data from the working folder up. */
    static File findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (data.isDirectory()) return data;
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req req = new Req(ex);
        try {
            if (!(config.handle(req) || processing.handle(req) || imageSearch.handle(req)
                    || other.handle(req) || social.handle(req))) {
                req.send(404, "text/plain", "Not found: " + req.method + " " + req.path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            req.send(500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** One request: method, path, query and (for form posts) form fields, and its answer. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        private Map<String, String> form;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The url-encoded form fields of the body. */
        Map<String, String> form() {
            if (form == null) form = parseForm(bodyText());
            return form;
        }

        /** A query parameter, else a form field. */
        String param(String name) {
            String v = query.get(name);
            return v != null ? v : form().get(name);
        }

        /** GET, or HEAD (answered alike, without the body). */
        boolean isGet() {
            return method.equals("GET") || method.equals("HEAD");
        }

        boolean is(String m, String p) {
            return method.equalsIgnoreCase(m) && path.equals(p);
        }

        void send(int code, String type, String text) throws IOException {
            send(code, type, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean noBody = bytes == null || bytes.length == 0 || code == 204 || code == 304 || "HEAD".equalsIgnoreCase(method);
            ex.sendResponseHeaders(code, noBody ? -1 : bytes.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        void json(Object value) throws IOException {
            send(200, "application/json; charset=utf-8", Json.write(value));
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

}
