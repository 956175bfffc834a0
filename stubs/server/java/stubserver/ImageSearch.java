/*
 * Stand-in for the image search API (GET images/search, GET tags) over the small image set that
 * ships with the stand-in: data/images/*.png, with their tags in data/images/index.txt (one
 * image a line: file name, then its tags). The images themselves are served from /images/NAME,
 * which the config's previews use too.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ImageSearch {
    private final StubServer server;

    ImageSearch(StubServer server) {
        this.server = server;
    }

    private Path imageDir() {
        return server.dataDir.toPath().resolve("images");
    }

    /** Image file name to its tags, in the order of index.txt. */
    Map<String, List<String>> index() throws IOException {
        Map<String, List<String>> index = new LinkedHashMap<>();
        for (String line : Files.readAllLines(imageDir().resolve("index.txt"), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2 || words[0].startsWith("#")) continue;
            index.put(words[0], List.of(words).subList(1, words.length));
        }
        return index;
    }

    /** The bytes of a shipped image by its path (/images/NAME), or null. */
    byte[] imageBytes(String path) throws IOException {
        if (!path.startsWith("/images/")) return null;
        String name = path.substring(8);
        if (name.contains("/") || name.contains("..")) return null;
        Path file = imageDir().resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    boolean handle(StubServer.Req req) throws IOException {
        if (req.isGet() && req.path.startsWith("/images/") && !req.path.equals("/images/search")) {
            byte[] bytes = imageBytes(req.path);
            if (bytes == null) req.send(404, "text/plain", "No such image");
            else req.send(200, "image/png", bytes);
            return true;
        }
        if (req.is("GET", "/images/search")) {
            String q = req.query.getOrDefault("q", "").toLowerCase(Locale.US).trim();
            int count = parseInt(req.query.get("count"), 20);
            int offset = parseInt(req.query.get("offset"), 0);
            List<Object> found = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : index().entrySet()) {
                boolean match = q.isEmpty() || e.getKey().toLowerCase(Locale.US).contains(q);
                for (String tag : e.getValue()) match |= tag.toLowerCase(Locale.US).contains(q);
                if (!match) continue;
                String url = server.baseUrl() + "/images/" + e.getKey();
                found.add(Json.obj("contentUrl", url, "thumbnailUrl", url, "accentColor", "808080"));
            }
            List<Object> page = found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()));
            int next = offset + page.size();
            req.json(Json.obj("value", new ArrayList<>(page), "nextOffset", next));
            return true;
        }
        if (req.is("GET", "/tags")) {
            Set<String> tags = new LinkedHashSet<>();
            for (List<String> t : index().values()) tags.addAll(t);
            List<Object> list = new ArrayList<>();
            for (String tag : tags) list.add(Json.obj("tag", tag));
            req.json(list);
            return true;
        }
        return false;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
