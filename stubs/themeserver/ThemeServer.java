/*
 * Stand-in for the theme server (which cannot be had here): a small HTTP server on loopback that
 * serves the theme and wallpaper catalogues the app's DyApiService asks for (pages, filters by tag,
 * category, colour and maker, search, top and latest lists, likes, downloads, the masters), the
 * files behind them, user creation, push-token upload, the app configuration and the Play Store
 * theme sources. Its catalogue is its own, made from word lists; every answer is computed from the
 * request and that data, and likes and downloads count up. Tests and the start run it.
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeServer {
    private static final int PAGE_SIZE = 10;
    private static final long HOUR = 3600_000L;
    private static final String[] TAGS = {"Dark", "Light", "Minimal", "Neon", "Nature", "Space", "Cute", "Classic"};
    private static final String[] COLORS = {"Red|#E53935", "Blue|#1E88E5", "Green|#43A047", "Black|#212121", "Purple|#8E24AA", "Orange|#FB8C00"};
    /** id|name; 24 (themes) and 16 (wallpapers) are the "new" categories, answered by the latest lists */
    private static final String[] THEME_CATEGORIES = {"1|Abstract", "2|Animals", "3|Cars", "4|Games", "5|Sports", "24|New"};
    private static final String[] WALLPAPER_CATEGORIES = {"1|Abstract", "2|Animals", "3|Landscape", "4|City", "16|Latest"};
    private static final String[] ADJECTIVES = {"Midnight", "Golden", "Frozen", "Electric", "Silent", "Crimson", "Lucky", "Velvet"};
    private static final String[] NOUNS = {"Ocean", "Forest", "Galaxy", "City", "Garden", "Storm", "Desert"};
    private static final String[] MAKERS = {"Aria Studio", "Pixel Forge", "Nordlicht", "Kumo Design"};

    /** One theme or wallpaper of the catalogue. */
    private static final class Item {
        int id, category, downloads, likes, views;
        String uuid, name, packageName, creator;
        int[] tags, colors;
        boolean pro;
        long updated;
    }

    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private final List<Item> themes = new ArrayList<>();
    private final List<Item> wallpapers = new ArrayList<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** The Play Store sources: their themes (as the sources list them) and when each last changed. */
    private final List<List<JSONObject>> sources = new ArrayList<>();
    private final List<Long> sourceTimes = new ArrayList<>();
    private final List<Boolean> sourceDeleted = new ArrayList<>();

    private ThemeServer() throws IOException {
        for (int i = 0; i < 30; i++) themes.add(item(i, "theme"));
        for (int i = 0; i < 24; i++) wallpapers.add(item(i + 100, "wallpaper"));
        for (int s = 0; s < 2; s++) {
            sources.add(new ArrayList<>());
            sourceTimes.add(started - (s + 1) * 24 * HOUR);
            sourceDeleted.add(false);
        }
        for (int i = 0; i < 5; i++) {
            String name = ADJECTIVES[(i + 3) % ADJECTIVES.length] + " " + NOUNS[(i + 2) % NOUNS.length];
            addToSource(i % 2, "com.welrovan.smart.theme.play" + (i + 1), name, i % 2 == 0, TAGS[i % TAGS.length], COLORS[i % COLORS.length].split("\\|")[0]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    private Item item(int i, String kind) {
        Item t = new Item();
        t.id = i + 1;
        t.name = ADJECTIVES[i % ADJECTIVES.length] + " " + NOUNS[(i / 2) % NOUNS.length];
        t.uuid = String.format(Locale.ROOT, "%010x", ((long) (kind + t.name + i).hashCode() & 0xffffffffL) * 211 + i);
        t.packageName = "com.welrovan.smart." + kind + "." + t.name.toLowerCase(Locale.ROOT).replace(' ', '_') + i;
        t.creator = MAKERS[i % MAKERS.length];
        t.tags = new int[]{i % TAGS.length + 1, (i * 3 + 1) % TAGS.length + 1};
        t.colors = new int[]{i % COLORS.length + 1};
        t.category = i % 4 + 1;
        t.downloads = (i * 37) % 500;
        t.likes = (i * 11) % 90;
        t.views = t.downloads * 3;
        t.pro = i % 4 == 0;
        t.updated = started - (i % 30) * 12 * HOUR;
        return t;
    }

    /** Starts a server on a free loopback port. */
    public static ThemeServer start() throws IOException {
        ThemeServer s = new ThemeServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private String root() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    /** What the app's theme server address (DyApiService.baseUrl) is set to. */
    public String getBaseUrl() {
        return root() + "api/";
    }

    /** What the app's file host (DyApiService.fileBaseUrl) is set to. */
    public String getFileBaseUrl() {
        return root() + "uploads/";
    }

    /** What the app's Play Store theme sources list is set to. */
    public String getPlayThemesUrl() {
        return root() + "result_main.json";
    }

    /** Lists a theme package in a Play Store source, which then counts as changed. */
    public synchronized void addToSource(int source, String packageName, String name, boolean pro, String... tags) {
        JSONObject theme;
        try {
            theme = new JSONObject().put("packageName", packageName).put("name", name).put("version", 1)
                .put("time", started).put("downloads", Math.abs(packageName.hashCode()) % 1000).put("isPro", pro ? 1 : 0)
                .put("creator", MAKERS[source % MAKERS.length])
                .put("downloadUrl", "https://play.google.com/store/apps/details?id=" + packageName)
                .put("tags", new JSONArray(tags));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sources.get(source).add(theme);
        sourceTimes.set(source, System.currentTimeMillis());
    }

    /** Marks a Play Store source deleted. */
    public synchronized void deleteSource(int source) {
        sourceDeleted.set(source, true);
        sourceTimes.set(source, System.currentTimeMillis());
    }

    /** The users created, by id, with their country. */
    public synchronized Map<String, String> getUsers() {
        return new LinkedHashMap<>(users);
    }

    /** The push tokens uploaded, by user id. */
    public synchronized Map<String, String> getTokens() {
        return new LinkedHashMap<>(tokens);
    }

    public synchronized int getThemeCount() {
        return themes.size();
    }

    /** A catalogue theme's uuid (index 0 is the newest). */
    public synchronized String getThemeUuid(int index) {
        return themes.get(index).uuid;
    }

    public synchronized String getWallpaperUuid(int index) {
        return wallpapers.get(index).uuid;
    }

    /** The likes of a theme or wallpaper. */
    public synchronized int getLikes(String uuid) {
        Item t = find(themes, uuid);
        return (t != null ? t : find(wallpapers, uuid)).likes;
    }

    /** The downloads of a theme or wallpaper. */
    public synchronized int getDownloads(String uuid) {
        Item t = find(themes, uuid);
        return (t != null ? t : find(wallpapers, uuid)).downloads;
    }

    private static Item find(List<Item> items, String key) {
        for (Item t : items) {
            if (t.uuid.equals(key) || t.packageName.equals(key) || String.valueOf(t.id).equals(key)) return t;
        }
        return null;
    }

    private static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private JSONObject json(Item t, boolean theme) throws JSONException {
        String kind = theme ? "themes" : "wallpapers";
        JSONObject o = new JSONObject().put("id", t.id).put("uuid", t.uuid).put("name", t.name).put("creator", t.creator)
                .put("thumb", root() + "uploads/thumbs/" + t.uuid + ".png")
                .put("filePath", kind + "/" + t.uuid + (theme ? ".zip" : ".jpg"))
                .put("downloads", t.downloads).put("likes", t.likes).put("views", t.views)
                .put("tags", new JSONArray(t.tags)).put("categories", new JSONArray(new int[]{t.category}))
                .put("colors", new JSONArray(t.colors))
                .put("updated_at", iso(t.updated)).put("created_at", iso(t.updated - 24 * HOUR));
        if (theme) {
            o.put("packageName", t.packageName).put("version", 1).put("isPro", t.pro ? 1 : 0)
                    .put("rating", 3 + (t.likes % 20) / 10.0).put("minSdk", 21)
                    .put("screens", new JSONArray().put(root() + "uploads/thumbs/" + t.uuid + ".png"));
        }
        return o;
    }

    private JSONObject master(boolean theme) throws JSONException {
        List<Item> items = theme ? themes : wallpapers;
        JSONObject m = new JSONObject();
        JSONArray tags = new JSONArray(), colors = new JSONArray(), categories = new JSONArray();
        for (int i = 0; i < TAGS.length; i++) {
            int id = i + 1;
            tags.put(masterRow(id, TAGS[i], items.stream().filter(t -> contains(t.tags, id)).count()));
        }
        for (int i = 0; i < COLORS.length; i++) {
            int id = i + 1;
            String[] c = COLORS[i].split("\\|");
            colors.put(masterRow(id, c[0], items.stream().filter(t -> contains(t.colors, id)).count()).put("hexCode", c[1]));
        }
        for (String row : theme ? THEME_CATEGORIES : WALLPAPER_CATEGORIES) {
            String[] c = row.split("\\|");
            int id = Integer.parseInt(c[0]);
            long count = id >= 16 ? items.stream().filter(this::isLatest).count() : items.stream().filter(t -> t.category == id).count();
            categories.put(masterRow(id, c[1], count).put("imagePath", "categories/" + id + ".png"));
        }
        return m.put("tags", tags).put("colors", colors).put("categories", categories);
    }

    private JSONObject masterRow(int id, String name, long count) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("count", count).put("status", true)
                .put("updated_at", iso(started)).put("created_at", iso(started - 30 * 24 * HOUR));
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) if (i == id) return true;
        return false;
    }

    private boolean isLatest(Item t) {
        return t.updated > System.currentTimeMillis() - 7 * 24 * HOUR;
    }

    private boolean matches(Item t, String q, boolean masters, boolean theme) {
        String query = q.toLowerCase(Locale.ROOT);
        if (t.name.toLowerCase(Locale.ROOT).contains(query) || t.creator.toLowerCase(Locale.ROOT).contains(query)) return true;
        if (!masters) return false;
        for (int id : t.tags) if (TAGS[id - 1].toLowerCase(Locale.ROOT).contains(query)) return true;
        for (int id : t.colors) if (COLORS[id - 1].toLowerCase(Locale.ROOT).startsWith(query)) return true;
        for (String row : theme ? THEME_CATEGORIES : WALLPAPER_CATEGORIES) {
            String[] c = row.split("\\|");
            if (Integer.parseInt(c[0]) == t.category && c[1].toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    /** A page of the catalogue, newest first, filtered as the request asks. */
    private JSONObject list(List<Item> items, Map<String, String> q, boolean theme) throws JSONException {
        Predicate<Item> filter = t -> true;
        if (q.containsKey("since")) {
            long since = Long.parseLong(q.get("since"));
            filter = filter.and(t -> t.updated > since);
        }
        if (q.containsKey("tag")) filter = filter.and(t -> contains(t.tags, Integer.parseInt(q.get("tag"))));
        if (q.containsKey("color")) filter = filter.and(t -> contains(t.colors, Integer.parseInt(q.get("color"))));
        if (q.containsKey("category")) filter = filter.and(t -> t.category == Integer.parseInt(q.get("category")));
        if (q.containsKey("creator")) filter = filter.and(t -> t.creator.equals(q.get("creator")));
        if (q.containsKey("latest")) filter = filter.and(this::isLatest);
        if (q.containsKey("q")) filter = filter.and(t -> matches(t, q.get("q"), q.containsKey("masters"), theme));
        List<Item> found = items.stream().filter(filter)
                .sorted(Comparator.comparingLong((Item t) -> -t.updated).thenComparingInt(t -> t.id)).collect(Collectors.toList());
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        List<Item> shown = q.containsKey("all") ? found
                : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE));
        JSONArray array = new JSONArray();
        for (Item t : shown) array.put(json(t, theme));
        return new JSONObject().put("items", array).put("page", page).put("total", found.size());
    }

    private JSONObject top(List<Item> items, boolean theme) throws JSONException {
        JSONArray array = new JSONArray();
        List<Item> best = items.stream().sorted(Comparator.comparingInt((Item t) -> -(t.downloads * 3 + t.likes * 5))
                .thenComparingInt(t -> t.id)).limit(10).collect(Collectors.toList());
        for (Item t : best) array.put(json(t, theme));
        return new JSONObject().put("items", array);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        try {
            JSONObject body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                }
            }
            if (path.startsWith("/uploads/")) {
                file(exchange, path.substring("/uploads/".length()));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(path, q, body);
            }
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String path, Map<String, String> q, JSONObject body) throws JSONException {
        boolean theme = path.startsWith("/api/themes");
        List<Item> items = theme ? themes : wallpapers;
        switch (path) {
            case "/api/themes":
            case "/api/wallpapers":
                return list(items, q, theme);
            case "/api/themes/top":
            case "/api/wallpapers/top":
                return top(items, theme);
            case "/api/themes/master":
            case "/api/wallpapers/master":
                return master(theme);
            case "/api/themes/item":
            case "/api/wallpapers/item": {
                Item t = find(items, q.getOrDefault("key", ""));
                if (t == null) return null;
                t.views++;
                return new JSONObject().put("item", json(t, theme));
            }
            case "/api/themes/like":
            case "/api/wallpapers/like": {
                Item t = find(items, q.getOrDefault("id", ""));
                if (t == null || body == null) return null;
                return new JSONObject().put("likes", ++t.likes);
            }
            case "/api/themes/download":
            case "/api/wallpapers/download": {
                Item t = find(items, q.getOrDefault("id", ""));
                if (t == null) return null;
                t.downloads++;
                return new JSONObject().put("filePath", (theme ? "themes/" : "wallpapers/") + t.uuid + (theme ? ".zip" : ".jpg"));
            }
            case "/api/users": {
                String country = body == null ? "" : body.optString("country");
                if (!country.matches("[A-Z]{2}")) throw new IllegalArgumentException("country must be an ISO code");
                String id = "u" + (users.size() + 1);
                users.put(id, country);
                return new JSONObject().put("userId", id).put("country", country);
            }
            case "/api/users/token": {
                String user = body == null ? "" : body.optString("userId");
                String token = body == null ? "" : body.optString("token");
                if (!users.containsKey(user) || token.isEmpty()) return null;
                tokens.put(user, token);
                return new JSONObject().put("ok", true);
            }
            case "/api/config":
                return config(q.getOrDefault("country", ""));
            case "/result_main.json": {
                JSONArray list = new JSONArray();
                for (int s = 0; s < sources.size(); s++) {
                    list.put(new JSONObject().put("id", s + 1).put("url", root() + "sources/" + (s + 1) + ".json")
                            .put("lastUpdateTime", sourceTimes.get(s)).put("deleted", sourceDeleted.get(s))
                            .put("count", sources.get(s).size()));
                }
                return new JSONObject().put("sources", list);
            }
            default:
                if (path.matches("/sources/\\d+\\.json")) {
                    int s = Integer.parseInt(path.replaceAll("\\D", "")) - 1;
                    if (s < 0 || s >= sources.size() || sourceDeleted.get(s)) return null;
                    return new JSONObject().put("themes", new JSONArray(sources.get(s)));
                }
                return null;
        }
    }

    /** The news feeds of the app configuration: the country's languages, English elsewhere. */
    private static JSONObject config(String country) throws JSONException {
        Map<String, String[]> languages = new HashMap<>();
        languages.put("DE", new String[]{"de|Deutsch", "en|English"});
        languages.put("FR", new String[]{"fr|Français", "en|English"});
        languages.put("IN", new String[]{"hi|हिन्दी", "en|English"});
        JSONArray langs = new JSONArray();
        for (String l : languages.getOrDefault(country, new String[]{"en|English"})) {
            String[] p = l.split("\\|");
            langs.put(new JSONObject().put("code", p[0]).put("name", p[1]));
        }
        JSONObject feed = new JSONObject().put("country", country.isEmpty() ? "ALL" : country).put("languages", langs);
        return new JSONObject().put("enable", true).put("tblRatio", 3)
                .put("cmFeeds", new JSONArray().put(feed)).put("tblFeeds", new JSONArray().put(feed));
    }

    /** Theme files (a zip with the theme's theme.json), wallpapers (JPEG) and thumbnails (PNG). */
    private void file(HttpExchange exchange, String name) throws IOException, JSONException {
        String uuid = name.replaceAll("^.*/", "").replaceAll("\\..*$", "");
        Item t;
        synchronized (this) {
            t = name.startsWith("wallpapers/") ? find(wallpapers, uuid) : find(themes, uuid);
            if (t == null && name.startsWith("thumbs/")) t = find(wallpapers, uuid);
        }
        if (t == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data;
        String type;
        if (name.startsWith("themes/")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("theme.json"));
                zip.write(json(t, true).toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            data = out.toByteArray();
            type = "application/zip";
        } else {
            boolean wallpaper = name.startsWith("wallpapers/");
            BufferedImage image = new BufferedImage(wallpaper ? 108 : 50, wallpaper ? 192 : 60, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(COLORS[t.colors[0] - 1].split("\\|")[1]).getRGB();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, y < image.getHeight() * 3 / 4 ? rgb : 0xFFFFFF);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, wallpaper ? "jpg" : "png", out);
            data = out.toByteArray();
            type = wallpaper ? "image/jpeg" : "image/png";
        }
        send(exchange, 200, type, data);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }
}
