package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the launcher's news service, which cannot be had: a small HTTP server on loopback.
 * From its own stories, places and terms it answers the news pages of a language for a country
 * (GET /news), the country's trending searches (GET /trends), the report reasons (GET
 * /report/reasons) and report intake (POST /report), the app's configuration for a country (GET
 * /config: the feed's markets and languages, the content ratio and the game link), and the stories'
 * pages and pictures. Tests and the start run it on a free port and point the app at it with
 * MobiTechInterface.setBaseUrl.
 */
public final class NewsServer {
    private static final int STORIES = 45;
    private static final int MINUTES_APART = 37;
    private static final int TRENDS = 8;
    private static final Pattern STORY_ID = Pattern.compile("([a-z]{2})-([A-Z]{0,3})-(\\d+)");

    private static final Map<String, String> LANGUAGE_NAMES = Map.of("en", "English", "de", "Deutsch", "fr", "Français", "hi", "हिन्दी");
    /** The countries the feed serves, with their languages; elsewhere the feed is off. */
    private static final Map<String, String[]> MARKETS = Map.of("US", new String[]{"en"}, "GB", new String[]{"en"},
            "IN", new String[]{"en", "hi"}, "DE", new String[]{"de", "en"}, "FR", new String[]{"fr", "en"});
    /** The languages the content SDK's server has items in. */
    private static final String[] SDK_LANGUAGES = {"en", "de", "fr"};
    private static final Map<String, String> PLACES = Map.of("US", "Denver", "GB", "Leeds", "IN", "Pune", "DE", "Leipzig", "FR", "Lyon");
    private static final Map<String, String[]> STORY_LINES = Map.of(
            "en", new String[]{"%s opens its new riverside library", "Heavy rain expected in %s this weekend", "%s council votes on cheaper buses",
                    "Local bakery in %s wins national prize", "%s marathon draws record crowd", "New bike lanes planned across %s",
                    "Schools in %s add coding classes", "Old cinema in %s reopens its doors", "Farmers market returns to %s"},
            "de", new String[]{"%s eröffnet neue Bibliothek am Fluss", "Starkregen in %s am Wochenende erwartet", "Stadtrat in %s stimmt über günstigere Busse ab",
                    "Bäckerei aus %s gewinnt Bundespreis", "Marathon in %s mit Rekordbeteiligung", "Neue Radwege für %s geplant",
                    "Schulen in %s bieten Programmierkurse an", "Altes Kino in %s öffnet wieder", "Bauernmarkt kehrt nach %s zurück"},
            "fr", new String[]{"%s inaugure sa nouvelle médiathèque", "Fortes pluies attendues à %s ce week-end", "Le conseil de %s vote des bus moins chers",
                    "Une boulangerie de %s primée", "Le marathon de %s bat son record", "De nouvelles pistes cyclables à %s",
                    "Les écoles de %s ajoutent le code", "Le vieux cinéma de %s rouvre", "Le marché paysan revient à %s"},
            "hi", new String[]{"%s में नई लाइब्रेरी खुली", "%s में सप्ताहांत पर भारी बारिश की संभावना", "%s में सस्ती बसों पर मतदान",
                    "%s की बेकरी को राष्ट्रीय पुरस्कार", "%s मैराथन में रिकॉर्ड भीड़", "%s में नई साइकिल लेन",
                    "%s के स्कूलों में कोडिंग कक्षाएं", "%s का पुराना सिनेमा फिर खुला", "%s में किसान बाजार लौटा"});
    private static final Map<String, String> PARTS = Map.of("en", " (part %d)", "de", " (Teil %d)", "fr", " (partie %d)", "hi", " (भाग %d)");
    private static final Map<String, String> SUMMARIES = Map.of("en", "What %s readers need to know today.", "de", "Was Leser in %s heute wissen müssen.",
            "fr", "Ce que les lecteurs de %s doivent savoir.", "hi", "%s के पाठकों के लिए आज की खबर।");
    private static final Map<String, String[]> CATEGORIES = Map.of("en", new String[]{"Local", "Weather", "Politics", "Food", "Sport"},
            "de", new String[]{"Lokales", "Wetter", "Politik", "Essen", "Sport"}, "fr", new String[]{"Local", "Météo", "Politique", "Cuisine", "Sport"},
            "hi", new String[]{"स्थानीय", "मौसम", "राजनीति", "खाना", "खेल"});
    private static final String[] SOURCES = {"City Herald", "Evening Star", "Valley Times"};
    private static final String[] TREND_TERMS = {"weather %s", "%s traffic today", "football scores", "%s events this weekend",
            "best restaurants in %s", "train times", "election results live coverage", "%s concert tickets", "exchange rates", "%s job fair"};
    private static final Map<String, String[]> REASONS = Map.of(
            "en", new String[]{"Misleading", "Offensive", "Spam", "Wrong category", "Other"},
            "de", new String[]{"Irreführend", "Beleidigend", "Spam", "Falsche Kategorie", "Anderes"},
            "fr", new String[]{"Trompeur", "Choquant", "Spam", "Mauvaise catégorie", "Autre"});

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final long mStartTime = System.currentTimeMillis();
    private final List<JSONObject> mReports = new ArrayList<>();
    private volatile boolean mFailing;

    private NewsServer(HttpServer server) {
        mServer = server;
        mBaseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server on a free port of the loopback address. */
    public static NewsServer start() throws IOException {
        return new NewsServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** While failing, every request is answered 503, as a service that is down. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    /** The reports received so far, in order. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(mReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (mFailing) {
                send(exchange, 503, "text/plain", "service unavailable");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String country = query.getOrDefault("country", "").toUpperCase(Locale.ROOT);
            switch (exchange.getRequestURI().getPath()) {
                case "/news":
                    news(exchange, query.getOrDefault("lang", ""), country, query);
                    break;
                case "/trends":
                    send(exchange, 200, "application/json", trends(country).toString());
                    break;
                case "/report/reasons":
                    send(exchange, 200, "application/json", reasons(query.getOrDefault("lang", "")).toString());
                    break;
                case "/report":
                    report(exchange);
                    break;
                case "/config":
                    send(exchange, 200, "application/json", config(country).toString());
                    break;
                case "/article":
                    article(exchange, query.get("id"));
                    break;
                case "/image":
                    picture(exchange, String.valueOf(query.get("id")));
                    break;
                case "/logo":
                    picture(exchange, "logo" + query.get("source"));
                    break;
                case "/gamezop":
                    send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Games</title></head>"
                            + "<body><h1>Games for " + place(country) + "</h1></body></html>");
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private static String place(String country) {
        return PLACES.getOrDefault(country, "the capital");
    }

    private void news(HttpExchange exchange, String lang, String country, Map<String, String> query) throws IOException, JSONException {
        if (!STORY_LINES.containsKey(lang)) {
            send(exchange, 404, "text/plain", "no news in " + lang);
            return;
        }
        int page, size;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "0"));
            size = Integer.parseInt(query.getOrDefault("size", "10"));
        } catch (NumberFormatException e) {
            page = size = -1;
        }
        if (page < 0 || size < 1) {
            send(exchange, 400, "text/plain", "bad page or size");
            return;
        }
        JSONArray list = new JSONArray();
        for (int n = page * size; n < Math.min(STORIES, (page + 1) * size); n++) list.put(story(lang, country, n));
        send(exchange, 200, "application/json", new JSONObject().put("page", page)
                .put("hasMore", (page + 1) * size < STORIES).put("news", list).toString());
    }

    /** The n-th story of a language for a country, n * 37 minutes older than the server's start. */
    private JSONObject story(String lang, String country, int n) throws JSONException {
        String[] lines = STORY_LINES.get(lang);
        String heading = String.format(lines[n % lines.length], place(country))
                + (n < lines.length ? "" : String.format(PARTS.get(lang), n / lines.length + 1));
        String id = lang + "-" + country + "-" + n;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return new JSONObject().put("id", id).put("heading", heading).put("title", heading)
                .put("subHeadline", String.format(SUMMARIES.get(lang), place(country)))
                .put("newsTime", iso.format(new Date(mStartTime - n * MINUTES_APART * 60000L)))
                .put("sourceName", SOURCES[n % SOURCES.length]).put("categoryName", CATEGORIES.get(lang)[n % CATEGORIES.get(lang).length])
                .put("logoUrl", mBaseUrl + "logo?source=" + (n % SOURCES.length)).put("imageUrl", mBaseUrl + "image?id=" + id)
                .put("url", mBaseUrl + "article?id=" + id);
    }

    /** The country's terms, a different choice each day of the year. */
    private static JSONArray trends(String country) {
        JSONArray terms = new JSONArray();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        for (int i = 0; i < TRENDS; i++) {
            terms.put(String.format(TREND_TERMS[(day + i) % TREND_TERMS.length], place(country)));
        }
        return terms;
    }

    private static JSONArray reasons(String lang) throws JSONException {
        String[] names = REASONS.getOrDefault(lang, REASONS.get("en"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length; i++) list.put(new JSONObject().put("id", i + 1).put("name", names[i]));
        return list;
    }

    /** Takes a report of a known story with a known reason. */
    private void report(HttpExchange exchange) throws IOException, JSONException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", "not JSON");
            return;
        }
        Matcher story = STORY_ID.matcher(body.optString("newsId"));
        int reason = body.optInt("reasonId", 0);
        if (!story.matches() || Integer.parseInt(story.group(3)) >= STORIES || reason < 1 || reason > REASONS.get("en").length) {
            send(exchange, 400, "text/plain", "unknown story or reason");
            return;
        }
        int number;
        synchronized (this) {
            mReports.add(body);
            number = mReports.size();
        }
        send(exchange, 200, "application/json", new JSONObject().put("status", "received").put("report", number).toString());
    }

    private JSONObject config(String country) throws JSONException {
        String[] languages = MARKETS.get(country);
        JSONArray cmFeeds = new JSONArray();
        if (languages != null) cmFeeds.put(new JSONObject().put("country", country).put("languages", languageList(languages)));
        JSONArray tblFeeds = new JSONArray().put(new JSONObject().put("country", "ALL").put("languages", languageList(SDK_LANGUAGES)));
        return new JSONObject().put("enable", languages != null).put("tblRatio", 3).put("cmFeeds", cmFeeds)
                .put("tblFeeds", tblFeeds).put("gameUrl", mBaseUrl + "gamezop?country=" + country);
    }

    private static JSONArray languageList(String[] codes) throws JSONException {
        JSONArray list = new JSONArray();
        for (String code : codes) list.put(new JSONObject().put("code", code).put("name", LANGUAGE_NAMES.get(code)));
        return list;
    }

    private void article(HttpExchange exchange, String id) throws IOException, JSONException {
        Matcher matcher = STORY_ID.matcher(String.valueOf(id));
        if (!matcher.matches() || !STORY_LINES.containsKey(matcher.group(1)) || Integer.parseInt(matcher.group(3)) >= STORIES) {
            send(exchange, 404, "text/plain", "no such story");
            return;
        }
        JSONObject story = story(matcher.group(1), matcher.group(2), Integer.parseInt(matcher.group(3)));
        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + story.getString("heading") + "</title></head><body><h1>" + story.getString("heading") + "</h1><p>"
                + story.getString("subHeadline") + "</p></body></html>");
    }

    /** A plain picture in a colour of its own. */
    private static void picture(HttpExchange exchange, String key) throws IOException {
        int rgb = 0x404040 + (key.hashCode() & 0x7f7f7f);
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
