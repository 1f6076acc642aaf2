/*
 * Stand-in for the content SDK's server (by default the SDK's own host, cdn.cyratra.com), which
 * cannot be had: a small HTTP server on loopback. It serves a publisher's SDK configuration
 * (GET /config), the recommendations for a placement (GET /recommendations: organic and sponsored
 * items made from its own headlines, in the count and language asked for, none repeated within a
 * session), the items' pages (GET /item) and thumbnails (GET /thumbnail), and records the events it
 * is sent (GET or POST /events). Tests and the start run it on a free port and point the SDK at it
 * with the system property cyratra.server.url.
 */
package com.cyratra.cdn;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class CdnServer {

    private static final int DEFAULT_COUNT = 6;
    private static final int MAX_COUNT = 20;
    private static final String DEFAULT_LANGUAGE = "en";
    private static final Pattern ITEM_ID = Pattern.compile("([a-z]{2})-([os])-(\\d+)");

    private static final Map<String, String[]> HEADLINES = Map.of(
            "en", new String[]{"City opens a riverside park after ten years of planning", "Five quick dinners for busy weeknights",
                    "Local team wins the regional cup on penalties", "How to keep houseplants alive through winter",
                    "New rail line cuts the commute to the coast", "Scientists map the oldest forest in the valley",
                    "Museum brings back its night tours this summer", "What the new phone rules mean for travellers"},
            "de", new String[]{"Stadt eröffnet Park am Fluss nach zehn Jahren Planung", "Fünf schnelle Abendessen für volle Tage",
                    "Heimische Mannschaft gewinnt den Pokal im Elfmeterschießen", "So überstehen Zimmerpflanzen den Winter",
                    "Neue Bahnlinie verkürzt den Weg an die Küste", "Forscher kartieren den ältesten Wald im Tal",
                    "Museum bietet wieder Nachtführungen an", "Was die neuen Handyregeln für Reisende bedeuten"},
            "fr", new String[]{"La ville ouvre un parc au bord du fleuve", "Cinq dîners rapides pour les soirs chargés",
                    "L'équipe locale remporte la coupe aux tirs au but", "Garder ses plantes vertes en vie tout l'hiver",
                    "Une nouvelle ligne de train rapproche la côte", "Des chercheurs cartographient la plus vieille forêt",
                    "Le musée relance ses visites nocturnes", "Ce que changent les nouvelles règles pour les voyageurs"});
    private static final Map<String, String[]> OFFERS = Map.of(
            "en", new String[]{"Save on your next weekend away", "The savings account that pays monthly",
                    "Sofas made to order, delivered free", "Toys that grow with your child"},
            "de", new String[]{"Sparen beim nächsten Wochenendtrip", "Das Sparkonto mit monatlichen Zinsen",
                    "Sofas nach Maß, kostenlos geliefert", "Spielzeug, das mitwächst"},
            "fr", new String[]{"Économisez sur votre prochain week-end", "Le livret qui rapporte chaque mois",
                    "Canapés sur mesure, livrés gratuitement", "Des jouets qui grandissent avec votre enfant"});
    private static final Map<String, String[]> SOURCES = Map.of(
            "en", new String[]{"Daily Courier", "Morning Post", "City Ledger"},
            "de", new String[]{"Tagesbote", "Morgenpost am Fluss", "Stadtanzeiger"},
            "fr", new String[]{"Le Courrier", "La Gazette du Matin", "L'Écho de la Ville"});
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "en", "The full story from %s.",
            "de", "Der ganze Bericht von %s.",
            "fr", "Tout l'article de %s.");
    private static final String[] ADVERTISERS = {"Northwind Travel", "Contoso Bank", "Fabrikam Home", "Tailspin Toys"};

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Map<String, JSONObject> mPublisherConfigs = new HashMap<>();
    /** Per session and language: how many organic and sponsored items it has been served. */
    private final Map<String, int[]> mSessionCounts = new HashMap<>();
    private final List<JSONObject> mEvents = new ArrayList<>();

    private CdnServer(HttpServer server) {
        mServer = server;
        mBaseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server on a free port of the loopback address. */
    public static CdnServer start() throws IOException {
        return new CdnServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Sets a value of a publisher's configuration, over the defaults. */
    public synchronized void setConfigValue(String publisher, String key, Object value) throws JSONException {
        mPublisherConfigs.computeIfAbsent(publisher, p -> new JSONObject()).put(key, value);
    }

    /** The events received so far, in order. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(mEvents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/config":
                    if (empty(query.get("publisher"))) {
                        send(exchange, 400, "text/plain", "publisher missing");
                    } else {
                        send(exchange, 200, "application/json", config(query.get("publisher")).toString());
                    }
                    break;
                case "/recommendations":
                    recommendations(exchange, query);
                    break;
                case "/events":
                    recordEvent(exchange, query);
                    send(exchange, 204, null, (byte[]) null);
                    break;
                case "/item":
                    JSONObject item = itemFromId(query.get("id"));
                    if (item == null) {
                        send(exchange, 404, "text/plain", "no such item");
                    } else {
                        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                                + item.getString("name") + "</title></head><body><h1>" + item.getString("name") + "</h1><p>"
                                + item.getString("branding") + "</p><p>" + item.getString("description") + "</p></body></html>");
                    }
                    break;
                case "/thumbnail":
                    thumbnail(exchange, query.get("id"));
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private synchronized JSONObject config(String publisher) throws JSONException {
        JSONObject config = new JSONObject()
                .put("numberOfPreloadedWebViews", 0)
                .put("shouldEnableTemplateTest", false)
                .put("shouldEnablePreloadTest", false)
                .put("shouldEnableAllocationTesting", false)
                .put("openMLUncaughtClicksInCCTab", false);
        JSONObject overrides = mPublisherConfigs.get(publisher);
        if (overrides != null) {
            for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, overrides.get(key));
            }
        }
        return new JSONObject().put("config", config).put("global", new JSONObject().put("enableTrackingAra", "false"));
    }

    /**
     * Target type "organic" or "sponsored" gives only those items; any other ("mix") makes every
     * third item sponsored.
     */
    private void recommendations(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (empty(query.get("publisher")) || empty(query.get("placement"))) {
            send(exchange, 400, "text/plain", "publisher or placement missing");
            return;
        }
        int count = DEFAULT_COUNT;
        if (!empty(query.get("count"))) {
            try {
                count = Integer.parseInt(query.get("count"));
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (count < 1) {
                send(exchange, 400, "text/plain", "bad count");
                return;
            }
            count = Math.min(count, MAX_COUNT);
        }
        String lang = HEADLINES.containsKey(String.valueOf(query.get("lang"))) ? query.get("lang") : DEFAULT_LANGUAGE;
        String targetType = String.valueOf(query.get("targetType"));
        String session = query.get("session");

        JSONArray list = new JSONArray();
        synchronized (this) {
            int[] served = empty(session) ? new int[2] : mSessionCounts.computeIfAbsent(session + "|" + lang, s -> new int[2]);
            for (int i = 0; i < count; i++) {
                boolean sponsored = targetType.equals("sponsored") || (!targetType.equals("organic") && i % 3 == 2);
                list.put(item(lang, sponsored, served[sponsored ? 1 : 0]++));
            }
        }
        String responseId = UUID.randomUUID().toString();
        JSONObject response = new JSONObject()
                .put("id", responseId)
                .put("placement", query.get("placement"))
                .put("session", session)
                .put("lang", lang)
                .put("list", list)
                .put("events", new JSONObject().put("visible", mBaseUrl + "/events?type=visible&response=" + responseId));
        send(exchange, 200, "application/json", response.toString());
    }

    /** The n-th organic or sponsored item of a language; past the end of the headlines they come round again, numbered. */
    private JSONObject item(String lang, boolean sponsored, int n) throws JSONException {
        String[] titles = (sponsored ? OFFERS : HEADLINES).get(lang);
        String[] brands = sponsored ? ADVERTISERS : SOURCES.get(lang);
        String id = lang + (sponsored ? "-s-" : "-o-") + n;
        int round = n / titles.length;
        String branding = brands[n % brands.length];
        JSONObject item = new JSONObject()
                .put("id", id)
                .put("name", titles[n % titles.length] + (round > 0 ? " (" + (round + 1) + ")" : ""))
                .put("description", String.format(DESCRIPTIONS.get(lang), branding))
                .put("branding", branding)
                .put("thumbnail", new JSONArray().put(new JSONObject().put("url", mBaseUrl + "/thumbnail?id=" + id)))
                .put("url", mBaseUrl + "/item?id=" + id)
                .put("origin", sponsored ? "sponsored" : "organic");
        if (sponsored) {
            item.put("registerSourceUrl", mBaseUrl + "/events?type=register-source&item=" + id);
        }
        return item;
    }

    private JSONObject itemFromId(String id) throws JSONException {
        Matcher matcher = ITEM_ID.matcher(String.valueOf(id));
        if (!matcher.matches() || !HEADLINES.containsKey(matcher.group(1))) {
            return null;
        }
        return item(matcher.group(1), matcher.group(2).equals("s"), Integer.parseInt(matcher.group(3)));
    }

    /** A plain picture in a colour of the item's own. */
    private void thumbnail(HttpExchange exchange, String id) throws IOException {
        if (empty(id)) {
            send(exchange, 404, "text/plain", "no such item");
            return;
        }
        int rgb = 0x404040 + (id.hashCode() & 0x7f7f7f);
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** A GET's query, or a POST's JSON body, is recorded as the event. */
    private void recordEvent(HttpExchange exchange, Map<String, String> query) throws IOException {
        JSONObject event;
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                event = new JSONObject(body);
            } catch (JSONException e) {
                event = new JSONObject(Map.of("body", body));
            }
        } else {
            event = new JSONObject(query);
        }
        synchronized (this) {
            mEvents.add(event);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
