/*
 * Stand-in for the config server (GET/HEAD .../v3/android/studioapp/conf.json) and the banner
 * server that the config names (settings.goprobanner_pro.url). It serves data/conf.json, the
 * project's plain working config, with "$BASE" replaced by the stand-in's base URL. Headers:
 * config_id (a hash of the file) and geoip_country. A request whose config_id query is the
 * current id gets 204 (HEAD) or 304 (GET); otherwise 200. Banners: a placement request
 * (?placement=NAME, or the banner's own path .../id/NAME) is answered with data/banners/NAME.html
 * when that file exists, with Banner-Id NAME and an Etag of its contents, and with 204 otherwise.
 * Pages (the web and hackathon tabs' urls, /pages/NAME): data/pages/NAME with "$BASE" and each
 * "$PARAM" of the request's query replaced by their values; 404 when there is no such file.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

final class ConfigServer {
    static final String CONFIG_PATH = "/v3/android/studioapp/conf.json";
    static final String BANNER_PATH = "/banners/placement";
    static final String PAGE_PATH = "/pages/";

    private final StubServer server;

    ConfigServer(StubServer server) {
        this.server = server;
    }

    /** The served config text, read on each request so that a test may change the file. */
    String configText() throws IOException {
        String text = new String(Files.readAllBytes(server.dataDir.toPath().resolve("conf.json")), StandardCharsets.UTF_8);
        return text.replace("$BASE", server.baseUrl());
    }

    static String configId(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return "stub-" + Long.toHexString(crc.getValue());
    }

    boolean handle(StubServer.Req req) throws IOException {
        if (req.path.startsWith(BANNER_PATH)) {
            String name = req.path.startsWith(BANNER_PATH + "/id/") ? req.path.substring(BANNER_PATH.length() + 4) : req.query.get("placement");
            java.io.File page = new java.io.File(server.dataDir, "banners/" + name + ".html");
            if (name == null || name.contains("/") || !page.isFile()) {
                req.send(204, null, (byte[]) null);
                return true;
            }
            byte[] bytes = Files.readAllBytes(page.toPath());
            req.ex.getResponseHeaders().set("Banner-Id", name);
            req.ex.getResponseHeaders().set("Etag", configId(new String(bytes, StandardCharsets.UTF_8)));
            req.send(200, "text/html; charset=utf-8", bytes);
            return true;
        }
        if (req.isGet() && req.path.startsWith(PAGE_PATH)) {
            java.io.File page = new java.io.File(server.dataDir, "pages/" + req.path.substring(PAGE_PATH.length()));
            if (req.path.contains("..") || !page.isFile()) {
                req.send(404, "text/plain", "No such page");
                return true;
            }
            String text = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).replace("$BASE", server.baseUrl());
            for (java.util.Map.Entry<String, String> param : req.query.entrySet()) {
                text = text.replace("$" + param.getKey(), param.getValue());
            }
            req.send(200, "text/html; charset=utf-8", text);
            return true;
        }
        if (!req.path.endsWith(CONFIG_PATH)) return false;
        String text = configText();
        String id = configId(text);
        req.ex.getResponseHeaders().set("config_id", id);
        req.ex.getResponseHeaders().set("geoip_country", "US");
        boolean head = "HEAD".equalsIgnoreCase(req.method);
        if (id.equals(req.query.get("config_id"))) {
            req.send(head ? 204 : 304, null, (byte[]) null);
        } else {
            req.send(200, "application/json; charset=utf-8", text);
        }
        return true;
    }
}
