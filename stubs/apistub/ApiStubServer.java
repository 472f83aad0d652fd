/*
 * Stand-in for the user guide's API server (not reachable here): a small HTTP server on 127.0.0.1
 * that serves the manual in manual.json and computes every answer from it and from the marks that
 * the app posts, kept per user (the cUserId cookie) in memory. Every answer is a Pack:
 * {"code":0,"msg":"","timestamp":...,"data":...}; a request it cannot serve gets code 1 and a msg.
 * The manual's pictures are served as PNG under img/ (placeholders in img/ beside this file).
 * Run alone: java apistub.ApiStubServer [port]
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiStubServer {

    /** The path under which the API answers; the base URL is http://127.0.0.1:port + PREFIX. */
    public static final String PREFIX = "/api/manual/";
    private static final int PAGE_SIZE = 4;

    private final JsonObject manual;
    private final Map<String, JsonObject> pages = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final AtomicInteger listings = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /** What one user has posted: pages read and liked, oldest first, and the push switch. */
    private static class User {
        final List<String> footmarks = new ArrayList<>();
        final List<String> upvotes = new ArrayList<>();
        boolean pushOpened = true;
    }

    public ApiStubServer() {
        manual = JsonParser.parseReader(new InputStreamReader(
                ApiStubServer.class.getResourceAsStream("manual.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement page : manual.getAsJsonArray("pages")) {
            pages.put(page.getAsJsonObject().get("id").getAsString(), page.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStubServer stub = new ApiStubServer();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.getBaseUrl());
    }

    /** Starts on the given port, 0 for any; after stop it may start again on the same port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests other than pictures have reached the server so far. */
    public int getRequestCount() {
        return requests.get();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.startsWith("img/")) {
            try (InputStream in = ApiStubServer.class.getResourceAsStream(path)) {
                if (in != null) {
                    send(exchange, "image/png", in.readAllBytes());
                    return;
                }
            }
        }
        requests.incrementAndGet();
        if ("detail".equals(path) && pages.containsKey(params.get("id"))) {
            JsonObject page = pages.get(params.get("id"));
            send(exchange, "text/html", "<html><head><title>" + page.get("title").getAsString() + "</title></head><body>"
                    + page.get("text").getAsString() + "</body></html>");
            return;
        }
        JsonObject pack = new JsonObject();
        pack.addProperty("timestamp", System.currentTimeMillis());
        try {
            JsonElement data;
            synchronized (this) {
                data = answer(path, params, userOf(exchange));
            }
            pack.addProperty("code", 0);
            pack.addProperty("msg", "");
            pack.add("data", data);
        } catch (IllegalArgumentException e) {
            pack.addProperty("code", 1);
            pack.addProperty("msg", e.getMessage());
        }
        send(exchange, "application/json", new Gson().toJson(pack));
    }

    private JsonElement answer(String path, Map<String, String> params, User user) {
        switch (path) {
            case "indexing/root": {
                JsonArray roots = new JsonArray();
                for (JsonElement root : manual.getAsJsonArray("roots")) {
                    JsonObject r = root.getAsJsonObject();
                    roots.add(item(r.get("id").getAsString(), r.get("title").getAsString(), imageUrl(r), null, 0));
                }
                return roots;
            }
            case "indexing":
                return groups(params.get("parent"));
            case "home/feed": {
                List<JsonObject> feed = new ArrayList<>();
                for (JsonElement e : manual.getAsJsonArray("feed")) {
                    JsonObject f = e.getAsJsonObject();
                    feed.add(pageItem(f.get("contentId").getAsString(), f.get("state").getAsInt()));
                }
                return paged("feed", feed, params);
            }
            case "search/recommend":
                return recommend();
            case "search": {
                String keyword = params.get("wd");
                if (keyword == null || keyword.isEmpty()) {
                    throw new IllegalArgumentException("wd is empty");
                }
                JsonArray result = new JsonArray();
                for (String id : pages.keySet()) {
                    JsonObject page = pages.get(id);
                    if (contains(page, "title", keyword) || contains(page, "text", keyword)) {
                        result.add(pageItem(id, 0));
                    }
                }
                JsonObject search = new JsonObject();
                search.add("result", result);
                search.add("recommend", recommend());
                return search;
            }
            case "mine": {
                JsonObject mine = new JsonObject();
                mine.addProperty("upvote", String.valueOf(user.upvotes.size()));
                mine.addProperty("footmark", String.valueOf(user.footmarks.size()));
                mine.addProperty("pushOpened", user.pushOpened);
                return mine;
            }
            case "records/footmark":
                return paged("footmark", records(user.footmarks), params);
            case "records/upvote":
                return paged("upvote", records(user.upvotes), params);
            case "mark":
                mark(user, params.get("type"), params.get("param"));
                return null;
            default:
                throw new IllegalArgumentException("unknown request " + path);
        }
    }

    private void mark(User user, String type, String param) {
        if ("3".equals(type) && ("true".equals(param) || "false".equals(param))) {
            user.pushOpened = Boolean.parseBoolean(param);
        } else if (("1".equals(type) || "2".equals(type)) && pages.containsKey(param)) {
            List<String> list = "1".equals(type) ? user.footmarks : user.upvotes;
            list.remove(param);
            list.add(param);
        } else {
            throw new IllegalArgumentException("bad mark " + type + " " + param);
        }
    }

    private JsonArray groups(String parent) {
        for (JsonElement root : manual.getAsJsonArray("roots")) {
            if (root.getAsJsonObject().get("id").getAsString().equals(parent)) {
                JsonArray groups = new JsonArray();
                for (JsonElement g : root.getAsJsonObject().getAsJsonArray("groups")) {
                    JsonObject group = new JsonObject();
                    group.add("name", g.getAsJsonObject().get("name"));
                    group.add("items", dirs(g.getAsJsonObject().getAsJsonArray("items")));
                    groups.add(group);
                }
                return groups;
            }
        }
        throw new IllegalArgumentException("no topic " + parent);
    }

    /** A dir item is a page (contentId) or a folder of pages (sub). */
    private JsonArray dirs(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject d = e.getAsJsonObject();
            JsonObject dir;
            if (d.has("sub")) {
                dir = item(d.get("id").getAsString(), d.get("title").getAsString(), imageUrl(d), null, 0);
                dir.addProperty("isDir", true);
                dir.add("sub", dirs(d.getAsJsonArray("sub")));
            } else {
                dir = pageItem(d.get("contentId").getAsString(), 0);
                dir.addProperty("id", d.get("id").getAsString());
                dir.addProperty("isDir", false);
            }
            out.add(dir);
        }
        return out;
    }

    private JsonArray recommend() {
        JsonArray out = new JsonArray();
        for (JsonElement id : manual.getAsJsonArray("recommend")) {
            out.add(pageItem(id.getAsString(), 0));
        }
        return out;
    }

    /** Newest first; a record is known by its page. */
    private List<JsonObject> records(List<String> marked) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = marked.size() - 1; i >= 0; i--) {
            out.add(pageItem(marked.get(i), 0));
        }
        return out;
    }

    /**
     * pageIndex names the last page the caller holds (none for the first); the answer is the next
     * one, named by its number, or EOP when it is the last. page keys one listing.
     */
    private JsonObject paged(String name, List<JsonObject> items, Map<String, String> params) {
        String key = params.get("page");
        String index = params.get("pageIndex");
        int next = 0;
        if (key == null || key.isEmpty() || index == null || index.isEmpty()) {
            key = name + "-" + listings.incrementAndGet();
        } else if ("EOP".equals(index)) {
            next = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        } else {
            try {
                next = Integer.parseInt(index);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad pageIndex " + index);
            }
        }
        int from = Math.min(next * PAGE_SIZE, items.size());
        int to = Math.min(from + PAGE_SIZE, items.size());
        JsonArray list = new JsonArray();
        items.subList(from, to).forEach(list::add);
        JsonObject page = new JsonObject();
        page.addProperty("page", key);
        page.addProperty("pageIndex", to >= items.size() ? "EOP" : String.valueOf(next + 1));
        page.add("items", list);
        return page;
    }

    private JsonObject pageItem(String contentId, int state) {
        JsonObject page = pages.get(contentId);
        JsonObject item = item(contentId, page.get("title").getAsString(), imageUrl(page),
                page.get("desc").getAsString(), state);
        item.addProperty("contentId", contentId);
        item.addProperty("action", "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX + "detail?id=" + contentId);
        return item;
    }

    /** The absolute URL of an entry's picture, or null when the manual names none. */
    private String imageUrl(JsonObject entry) {
        return entry.has("img") ? getBaseUrl() + "img/" + entry.get("img").getAsString() : null;
    }

    private static JsonObject item(String id, String title, String img, String desc, int state) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", title);
        item.addProperty("img", img);
        item.addProperty("desc", desc);
        item.addProperty("state", state);
        return item;
    }

    private static boolean contains(JsonObject page, String field, String keyword) {
        return page.get(field).getAsString().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    private User userOf(HttpExchange exchange) {
        String id = "";
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("cUserId")) {
                        id = kv[1];
                    }
                }
            }
        }
        return users.computeIfAbsent(id, k -> new User());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
