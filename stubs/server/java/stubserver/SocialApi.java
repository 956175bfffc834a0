/*
 * Stand-in for the compositions social API (client/CompositionAPI: feeds, docs, comments, likes,
 * bookmarks, follows, users, me, search, auth, push token, abuse) under /api/v1/, and for the
 * similar search (/api/v1/search/similar: the docs whose first photo's mean colour is nearest
 * the sent photo's come first). A working replacement with an in-memory store: a doc,
 * a comment, a like or a follow made through the client shows in the feeds and lists that
 * follow. Sign-in (auth, new-auth) takes any provider token and answers the same user for the
 * same token; the Access-Token header names the signed-in user. JSON keys are snake_case, as
 * the client's Gson reads them.
 */
package stubserver;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

final class SocialApi {
    private static final String PREFIX = "/api/v1/";
    private static final int PAGE = 20;

    private final StubServer server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByProviderToken = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new LinkedHashMap<>();
    private final Map<Long, Doc> docs = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private int nextId = 1;

    private static final class User {
        int uid;
        String name;
        String pushToken;
        final Set<Integer> following = new LinkedHashSet<>();
    }

    private static final class Doc {
        long id;
        int uid;
        long parentId;
        Map<String, Object> data;
        final Set<Integer> likes = new LinkedHashSet<>();
        final Set<Integer> bookmarks = new LinkedHashSet<>();
        final Map<Integer, Comment> comments = new LinkedHashMap<>();
    }

    private static final class Comment {
        int id;
        long docId;
        int uid;
        String text;
        Integer parentId;
    }

    private static final class Activity {
        long id;
        String type;
        int actor;
        int owner;
        long docId;
        Integer commentId;
    }

    @SuppressWarnings("unchecked")
    SocialApi(StubServer server) {
        this.server = server;
        // Two docs by a sample user, so that the feeds show something before anyone posts: each
        // one step of an effect in the stand-in's config, its original as the content.
        User demo = newUser("Sample User");
        List<Object> effects;
        try {
            effects = (List<Object>) Json.parseObject(server.config.configText()).get("effects");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Object o : effects.subList(0, Math.min(2, effects.size()))) {
            Map<String, Object> effect = (Map<String, Object>) o;
            Map<String, Object> original = (Map<String, Object>) effect.get("original");
            Map<String, Object> result = (Map<String, Object>) effect.get("result");
            Doc d = new Doc();
            d.id = nextId++;
            d.uid = demo.uid;
            d.data = Json.obj("result_url", result.get("url"), "result_size", result.get("size"),
                    "description", "#sample " + ((Map<String, Object>) effect.get("title")).get("en"),
                    "content", new ArrayList<>(List.of(Json.obj("original_url", original.get("url"), "url", original.get("url")))),
                    "steps", new ArrayList<>(List.of(Json.obj("type", "template", "id", effect.get("id")))));
            docs.put(d.id, d);
        }
    }

    private User newUser(String name) {
        User u = new User();
        u.uid = nextId++;
        u.name = name;
        users.put(u.uid, u);
        return u;
    }

    @SuppressWarnings("unchecked")
    synchronized boolean handle(StubServer.Req req) throws IOException {
        if (!req.path.startsWith(PREFIX)) return false;
        String[] p = req.path.substring(PREFIX.length()).split("/");
        String m = req.method;
        User me = usersByToken.get(req.header("Access-Token"));
        Long offset = req.query.containsKey("offset_id") ? Long.valueOf(req.query.get("offset_id")) : null;
        String route = p[0] + (p.length > 1 ? "/" + p[1] : "");

        // ---- sign-in and feeds open to everyone
        if (m.equals("POST") && (route.equals("auth") || route.equals("new-auth"))) {
            String key = req.param("provider") + ":" + req.param("provider_token");
            User u = usersByProviderToken.get(key);
            if (u == null) {
                u = newUser("User " + nextId);
                usersByProviderToken.put(key, u);
            }
            String token = "stub-token-" + u.uid + "-" + nextId++;
            usersByToken.put(token, u);
            req.json(Json.obj("token", token, "me", user(u, u)));
            return true;
        }
        if (m.equals("GET")) {
            switch (route) {
                case "feed":
                    req.json(Json.obj("feed", page(byRecent(d -> true), offset, me), "type", "recent"));
                    return true;
                case "feed/teaser":
                    List<Object> all = page(byRecent(d -> true), null, me);
                    req.json(new ArrayList<>(all.subList(0, Math.min(5, all.size()))));
                    return true;
                case "feed/recent":
                case "feed/trending":
                    req.json(page(byRecent(d -> true), offset, me));
                    return true;
                case "feed/best":
                    req.json(page(byLikes(byRecent(d -> true)), offset, me));
                    return true;
                case "feed/children": {
                    Doc self = docs.get(Long.valueOf(p[2]));
                    if (self == null) return notFound(req);
                    req.json(Json.obj("original_author", user(users.get(self.uid), me), "self", doc(self, me),
                            "feed", page(byRecent(d -> d.parentId == self.id), offset, me)));
                    return true;
                }
                case "community-effects":
                    req.json(new ArrayList<>());
                    return true;
                case "search/feed":
                    String q = req.query.getOrDefault("q", "").toLowerCase(Locale.US);
                    List<Doc> found = byRecent(d -> String.valueOf(d.data.get("description")).toLowerCase(Locale.US).contains(q));
                    req.json(page(p.length > 2 && p[2].equals("best") ? byLikes(found) : found, offset, me));
                    return true;
                case "search/trending":
                case "search/best":
                    req.json(tags(""));
                    return true;
                case "search/hints":
                    req.json(tags(req.query.getOrDefault("q", "")));
                    return true;
                case "search/batch": {
                    List<Object> list = new ArrayList<>();
                    for (String id : req.query.getOrDefault("ids", "").split(",")) {
                        Doc d = id.trim().isEmpty() ? null : docs.get(Long.valueOf(id.trim()));
                        if (d != null) list.add(doc(d, me));
                    }
                    req.json(list);
                    return true;
                }
                default:
                    break;
            }
            if (p[0].equals("template") && p.length == 3) {
                long templateId = Long.parseLong(p[1]);
                req.json(page(byRecent(d -> usesTemplate(d, templateId)), offset, me));
                return true;
            }
            if (p[0].equals("user") && p.length >= 2) {
                User u = users.get(Integer.valueOf(p[1]));
                if (u == null) return notFound(req);
                return userLists(req, u, p.length > 2 ? p[2] : "", me, offset);
            }
            if (p[0].equals("doc") && p.length == 2) {
                Doc d = docs.get(Long.valueOf(p[1]));
                if (d == null) return notFound(req);
                req.json(doc(d, me));
                return true;
            }
            if (p[0].equals("doc") && p.length == 3 && p[2].equals("comments")) {
                Doc d = docs.get(Long.valueOf(p[1]));
                if (d == null) return notFound(req);
                List<Object> list = new ArrayList<>();
                for (Comment c : d.comments.values()) {
                    if (offset == null || c.id < offset) list.add(comment(c, me));
                }
                req.json(Json.obj("comment_owner", null, "comments", list));
                return true;
            }
            if (p[0].equals("doc") && p.length == 4 && p[2].equals("comment")) {
                Doc d = docs.get(Long.valueOf(p[1]));
                Comment c = d == null ? null : d.comments.get(Integer.valueOf(p[3]));
                if (c == null) return notFound(req);
                req.json(comment(c, me));
                return true;
            }
        }
        if (m.equals("POST") && req.path.equals(PREFIX + "search/similar")) {
            req.json(page(bySimilarity(req.form().get("content_url"), req.form().get("crop")), null, me));
            return true;
        }

        // ---- everything else is for a signed-in user
        if (me == null) {
            req.send(401, "application/json", "{\"error\":\"Not signed in\"}");
            return true;
        }
        if (m.equals("GET") && p[0].equals("me")) {
            if (p.length == 1) return userLists(req, me, "", me, offset);
            switch (p[1]) {
                case "feed":
                case "followers":
                case "following":
                case "effects":
                    return userLists(req, me, p[1], me, offset);
                case "collection":
                    req.json(page(byRecent(d -> d.bookmarks.contains(me.uid)), offset, me));
                    return true;
                case "activities": {
                    List<Object> list = new ArrayList<>();
                    for (int i = activities.size() - 1; i >= 0; i--) {
                        Activity a = activities.get(i);
                        if (a.owner != me.uid || (offset != null && a.id >= offset)) continue;
                        Doc d = docs.get(a.docId);
                        Comment c = d == null || a.commentId == null ? null : d.comments.get(a.commentId);
                        list.add(Json.obj("id", a.id, "type", a.type, "user", user(users.get(a.actor), me),
                                "doc", d == null ? null : doc(d, me), "comment", c == null ? null : comment(c, me), "is_new", true));
                        if (list.size() == PAGE) break;
                    }
                    req.json(list);
                    return true;
                }
                default:
                    return notFound(req);
            }
        }
        if (m.equals("POST") && req.path.equals(PREFIX + "me/push_token")) {
            me.pushToken = req.param("push_token");
            return ok(req);
        }
        if (m.equals("POST") && req.path.equals(PREFIX + "doc")) {
            Map<String, Object> data = snake(Json.parseObject(req.form().get("data")));
            // The client sends each photo as url; it is answered as the content's original too.
            if (data.get("content") instanceof List) {
                for (Object c : (List<Object>) data.get("content")) {
                    if (c instanceof Map) ((Map<String, Object>) c).putIfAbsent("original_url", ((Map<String, Object>) c).get("url"));
                }
            }
            Doc d = new Doc();
            d.id = nextId++;
            d.uid = me.uid;
            Object parent = data.get("parent_id");
            d.parentId = parent instanceof Number ? ((Number) parent).longValue() : 0;
            d.data = data;
            docs.put(d.id, d);
            if (docs.containsKey(d.parentId)) addActivity("repost", me, docs.get(d.parentId), null);
            req.json(doc(d, me));
            return true;
        }
        if (p[0].equals("user") && p.length == 3 && m.equals("POST")) {
            User u = users.get(Integer.valueOf(p[1]));
            if (u == null) return notFound(req);
            if (p[2].equals("follow") && u != me) me.following.add(u.uid);
            if (p[2].equals("unfollow")) me.following.remove(u.uid);
            return ok(req); // follow, unfollow and abuse
        }
        if (p[0].equals("doc") && p.length >= 2) {
            Doc d = docs.get(Long.valueOf(p[1]));
            if (d == null) return notFound(req);
            if (p.length == 2 && m.equals("PUT")) {
                if (d.uid != me.uid) return forbidden(req);
                d.data.put("description", Json.parseObject(req.form().get("data")).get("description"));
                return ok(req);
            }
            if (p.length == 2 && m.equals("DELETE")) {
                if (d.uid != me.uid) return forbidden(req);
                docs.remove(d.id);
                return ok(req);
            }
            if (p.length == 3 && m.equals("POST")) {
                switch (p[2]) {
                    case "like":
                        if (d.likes.add(me.uid)) addActivity("like", me, d, null);
                        return ok(req);
                    case "unlike":
                        d.likes.remove(me.uid);
                        return ok(req);
                    case "bookmark":
                        d.bookmarks.add(me.uid);
                        return ok(req);
                    case "unbookmark":
                        d.bookmarks.remove(me.uid);
                        return ok(req);
                    case "abuse":
                        return ok(req);
                    case "comment": {
                        Comment c = new Comment();
                        c.id = nextId++;
                        c.docId = d.id;
                        c.uid = me.uid;
                        c.text = req.form().get("text");
                        String parentId = req.form().get("parent_id");
                        c.parentId = parentId == null ? null : Integer.valueOf(parentId);
                        d.comments.put(c.id, c);
                        addActivity("new_comment", me, d, c.id);
                        return ok(req);
                    }
                    default:
                        return notFound(req);
                }
            }
            if (p.length >= 4 && p[2].equals("comment")) {
                Comment c = d.comments.get(Integer.valueOf(p[3]));
                if (c == null) return notFound(req);
                if (m.equals("DELETE")) {
                    if (c.uid != me.uid && d.uid != me.uid) return forbidden(req);
                    d.comments.remove(c.id);
                }
                return ok(req); // delete, abuse
            }
        }
        return notFound(req);
    }

    /** user/ID, user/ID/feed, effects, following, followers (and the same under me/). */
    private boolean userLists(StubServer.Req req, User u, String what, User viewer, Long offset) throws IOException {
        switch (what) {
            case "": {
                List<Doc> own = byRecent(d -> d.uid == u.uid);
                int likes = 0;
                for (Doc d : own) likes += d.likes.size();
                req.json(Json.obj("user", user(u, viewer), "sum_docs", own.size(), "sum_likes", likes,
                        "new_likes", 0, "new_followers", 0, "feed", page(own, null, viewer)));
                return true;
            }
            case "feed":
                req.json(page(byRecent(d -> d.uid == u.uid), offset, viewer));
                return true;
            case "effects":
                req.json(new ArrayList<>());
                return true;
            case "following":
            case "followers": {
                List<Object> list = new ArrayList<>();
                for (User other : users.values()) {
                    boolean in = what.equals("following") ? u.following.contains(other.uid) : other.following.contains(u.uid);
                    if (in && (offset == null || other.uid > offset)) list.add(user(other, viewer));
                }
                req.json(list);
                return true;
            }
            default:
                return notFound(req);
        }
    }

    private void addActivity(String type, User actor, Doc doc, Integer commentId) {
        if (doc.uid == actor.uid) return;
        Activity a = new Activity();
        a.id = nextId++;
        a.type = type;
        a.actor = actor.uid;
        a.owner = doc.uid;
        a.docId = doc.id;
        a.commentId = commentId;
        activities.add(a);
    }

    /**
     * The docs nearest first to the first sent photo, inside its crop (unit coordinates): by the
     * distance of the mean colour of each doc's first photo from the photo's; the newest first
     * among equals, and docs without a readable photo last.
     */
    @SuppressWarnings("unchecked")
    private List<Doc> bySimilarity(String urlsJson, String cropJson) throws IOException {
        List<Object> urls = urlsJson == null ? List.of() : (List<Object>) Json.parse(urlsJson);
        Map<String, Object> crop = cropJson == null || cropJson.equals("null") ? null : Json.parseObject(cropJson);
        int[] photo = urls.isEmpty() ? null : meanColor(server.processing.imageAt(String.valueOf(urls.get(0))), crop);
        List<Doc> list = byRecent(d -> true);
        if (photo == null) return list;
        Map<Long, Integer> distance = new LinkedHashMap<>();
        for (Doc d : list) {
            Object content = d.data.get("content");
            Object first = content instanceof List && !((List<Object>) content).isEmpty() ? ((List<Object>) content).get(0) : null;
            int[] mean = first instanceof Map ? meanColor(server.processing.imageAt(String.valueOf(((Map<String, Object>) first).get("original_url"))), null) : null;
            distance.put(d.id, mean == null ? Integer.MAX_VALUE
                    : Math.abs(mean[0] - photo[0]) + Math.abs(mean[1] - photo[1]) + Math.abs(mean[2] - photo[2]));
        }
        list.sort(Comparator.comparingInt((Doc d) -> distance.get(d.id)));
        return list;
    }

    /** The mean red, green and blue of the image, inside the crop when one is given; null when unreadable. */
    private static int[] meanColor(byte[] bytes, Map<String, Object> crop) throws IOException {
        BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) return null;
        int w = image.getWidth(), h = image.getHeight();
        int x0 = 0, y0 = 0, x1 = w, y1 = h;
        if (crop != null) {
            x0 = Math.max(0, (int) (((Number) crop.get("left")).floatValue() * w));
            y0 = Math.max(0, (int) (((Number) crop.get("top")).floatValue() * h));
            x1 = Math.min(w, Math.max(x0 + 1, (int) (((Number) crop.get("right")).floatValue() * w)));
            y1 = Math.min(h, Math.max(y0 + 1, (int) (((Number) crop.get("bottom")).floatValue() * h)));
        }
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++, n++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xFF;
                g += (rgb >> 8) & 0xFF;
                b += rgb & 0xFF;
            }
        }
        return n == 0 ? null : new int[]{(int) (r / n), (int) (g / n), (int) (b / n)};
    }

    private List<Doc> byRecent(Predicate<Doc> filter) {
        List<Doc> list = new ArrayList<>();
        for (Doc d : docs.values()) if (filter.test(d)) list.add(d);
        list.sort(Comparator.comparingLong((Doc d) -> d.id).reversed());
        return list;
    }

    private static List<Doc> byLikes(List<Doc> list) {
        list.sort(Comparator.comparingInt((Doc d) -> d.likes.size()).reversed());
        return list;
    }

    /** One page of the ordered docs: those after the doc offsetId (all when null). */
    private List<Object> page(List<Doc> ordered, Long offsetId, User viewer) {
        int start = 0;
        if (offsetId != null) {
            for (int i = 0; i < ordered.size(); i++) {
                if (ordered.get(i).id == offsetId) start = i + 1;
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = start; i < ordered.size() && list.size() < PAGE; i++) list.add(doc(ordered.get(i), viewer));
        return list;
    }

    @SuppressWarnings("unchecked")
    private static boolean usesTemplate(Doc d, long templateId) {
        Object steps = d.data.get("steps");
        if (!(steps instanceof List)) return false;
        for (Object s : (List<Object>) steps) {
            if (s instanceof Map && "template".equals(((Map<String, Object>) s).get("type"))
                    && ((Map<String, Object>) s).get("id") instanceof Number
                    && ((Number) ((Map<String, Object>) s).get("id")).longValue() == templateId) {
                return true;
            }
        }
        return false;
    }

    /** The words of the docs' descriptions that start with prefix, with how many docs have each. */
    private List<Object> tags(String prefix) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Doc d : docs.values()) {
            Set<String> words = new LinkedHashSet<>();
            for (String w : String.valueOf(d.data.get("description")).toLowerCase(Locale.US).split("[^\\p{L}\\p{N}_]+")) {
                if (w.length() >= 3 && w.startsWith(prefix.toLowerCase(Locale.US).replace("#", ""))) words.add(w);
            }
            for (String w : words) counts.merge(w, 1, Integer::sum);
        }
        List<Object> list = new ArrayList<>();
        counts.forEach((term, n) -> list.add(Json.obj("term", term, "amount_results", n)));
        return list;
    }

    private Map<String, Object> doc(Doc d, User viewer) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.data.entrySet()) {
            json.put(e.getKey(), e.getValue() instanceof String
                    ? ((String) e.getValue()).replace("$BASE", server.baseUrl()) : e.getValue());
        }
        int children = 0;
        for (Doc other : docs.values()) if (other.parentId == d.id) children++;
        long original = d.id;
        for (Doc p = docs.get(d.parentId); p != null; p = docs.get(p.parentId)) original = p.id;
        String link = server.baseUrl() + PREFIX + "doc/" + d.id;
        json.put("id", d.id);
        json.put("parent_id", d.parentId);
        json.put("original_id", original);
        json.put("user", user(users.get(d.uid), viewer));
        json.put("me", Json.obj("is_owner", viewer != null && viewer.uid == d.uid,
                "liked", viewer != null && d.likes.contains(viewer.uid),
                "bookmarked", viewer != null && d.bookmarks.contains(viewer.uid)));
        json.put("likes", d.likes.size());
        json.put("amount_comments", d.comments.size());
        json.put("amount_children", children);
        json.put("share_url", link);
        json.put("children_url", link);
        return json;
    }

    private Map<String, Object> user(User u, User viewer) {
        int followers = 0;
        int likes = 0;
        for (User other : users.values()) if (other.following.contains(u.uid)) followers++;
        for (Doc d : docs.values()) if (d.uid == u.uid) likes += d.likes.size();
        return Json.obj("uid", u.uid, "name", u.name, "first_name", u.name, "last_name", "",
                "profile_picture", server.baseUrl() + "/images/avatar.png",
                "share_url", server.baseUrl() + PREFIX + "user/" + u.uid,
                "followers", followers, "following", u.following.size(), "likes", likes,
                "is_new", false, "community_effects", false,
                "me", Json.obj("is_owner", viewer == u,
                        "is_followed", viewer != null && viewer.following.contains(u.uid),
                        "is_following", viewer != null && u.following.contains(viewer.uid)));
    }

    private Map<String, Object> comment(Comment c, User viewer) {
        User author = users.get(c.uid);
        Doc d = docs.get(c.docId);
        Comment parent = c.parentId == null || d == null ? null : d.comments.get(c.parentId);
        return Json.obj("id", c.id, "text", c.text, "doc_id", c.docId, "user", user(author, viewer),
                "parent", parent == null ? null : comment(parent, viewer),
                "me", Json.obj("is_owner", viewer == author),
                "text_with_author_name", author.name + " " + c.text);
    }

    /** The client posts docs with plain Gson (camelCase); they are kept and answered in snake_case. */
    @SuppressWarnings("unchecked")
    private static <T> T snake(T value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US), snake(e.getValue()));
            }
            return (T) out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) out.add(snake(o));
            return (T) out;
        }
        return value;
    }

    private static boolean ok(StubServer.Req req) throws IOException {
        req.send(200, "application/json", "");
        return true;
    }

    private static boolean notFound(StubServer.Req req) throws IOException {
        req.send(404, "application/json", "{\"error\":\"Not found\"}");
        return true;
    }

    private static boolean forbidden(StubServer.Req req) throws IOException {
        req.send(403, "application/json", "{\"error\":\"Not yours\"}");
        return true;
    }
}
