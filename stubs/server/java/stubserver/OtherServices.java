/*
 * Stand-ins for the app's smaller remote services:
 * - the analytics log endpoint (GET /?events...): records each query string it is sent;
 * - the purchases API (GET /api/v2/androidpublisher/...): a billing stand-in that always answers
 *   unpaid (payment pending, already expired, not renewing);
 * - web share and app links (POST /generate with the share's JSON): answers {url, uuid}, and the
 *   link (/share/UUID) shows the JSON that was shared;
 * - Instagram's sign-in (GET /oauth/authorize): a sign-in stand-in that sends the web view on to
 *   redirect_uri with a code, and the redirect target (/ig/access_token) that answers a token;
 * - the asset CDN (default profile tab icons /a/t/default/NAME.png, sticker images
 *   /stickers/PACK/1000/NAME.png and their previews /PACK/preview/NAME.png): answers each with
 *   one of the shipped images.
 */
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class OtherServices {
    final List<String> analyticsLog = new CopyOnWriteArrayList<>();
    private final Map<String, String> shares = new ConcurrentHashMap<>();
    private final StubServer server;

    OtherServices(StubServer server) {
        this.server = server;
    }

    boolean handle(StubServer.Req req) throws IOException {
        if (req.is("GET", "/") && req.ex.getRequestURI().getRawQuery() != null) {
            analyticsLog.add(req.ex.getRequestURI().getRawQuery());
            req.send(200, "text/plain", "OK");
            return true;
        }
        if (req.method.equals("GET") && req.path.startsWith("/api/v2/androidpublisher/")) {
            req.json(Json.obj("autoRenewing", false, "paymentState", 0, "purchaseType", 0,
                    "startTimeMillis", 0L, "expiryTimeMillis", 0L));
            return true;
        }
        if (req.is("POST", "/generate")) {
            String uuid = UUID.randomUUID().toString();
            shares.put(uuid, req.bodyText());
            req.json(Json.obj("url", server.baseUrl() + "/share/" + uuid, "uuid", uuid));
            return true;
        }
        if (req.method.equals("GET") && req.path.startsWith("/share/")) {
            String shared = shares.get(req.path.substring(7));
            if (shared == null) req.send(404, "text/plain", "No such share");
            else req.send(200, "application/json; charset=utf-8", shared);
            return true;
        }
        if (req.is("GET", "/oauth/authorize") || req.is("GET", "/oauth/authorize/")) {
            String redirect = req.query.get("redirect_uri");
            if (redirect == null) {
                req.send(400, "text/plain", "No redirect_uri");
                return true;
            }
            req.ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                    + "code=stub-code-" + UUID.randomUUID());
            req.send(302, null, (byte[]) null);
            return true;
        }
        if (req.path.equals("/ig/access_token")) {
            req.json(Json.obj("access_token", "stub-token-" + req.query.getOrDefault("code", "none")));
            return true;
        }
        if (req.isGet() && req.path.endsWith(".png") && (req.path.startsWith("/a/t/default/")
                || req.path.startsWith("/stickers/") || req.path.matches("/[^/]+/preview/[^/]+"))) {
            byte[] image = server.imageSearch.imageBytes(req.path.startsWith("/a/") ? "/images/avatar.png" : "/images/flower.png");
            req.send(200, "image/png", image);
            return true;
        }
        return false;
    }
}
