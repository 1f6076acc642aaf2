/*
 * Stand-in for the weather server (which cannot be had here): a small HTTP server on loopback that
 * answers the current weather and a city search in the weather server's JSON
 * shapes. Its weather comes from its own model (sun position, latitude, season, time of day and a
 * fixed pseudo-random sky per place and 3-hour slot); its places from its own city list. Units
 * (metric, imperial) are computed from the request. Tests and the start run it.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeatherServer {
    private static final String PATH = "/data/2.5/";

    /** name|country|latitude|longitude|shift from UTC in seconds; a city's id is its row number */
    private static final String[] CITIES = {
            "London|GB|51.5074|-0.1278|0", "Paris|FR|48.8566|2.3522|3600",
            "Berlin|DE|52.5200|13.4050|3600", "Bern|CH|46.9480|7.4474|3600",
            "Bergen|NO|60.3913|5.3221|3600", "Bergamo|IT|45.6983|9.6773|3600",
            "Madrid|ES|40.4168|-3.7038|3600", "Rome|IT|41.9028|12.4964|3600",
            "Oslo|NO|59.9139|10.7522|3600", "Stockholm|SE|59.3293|18.0686|3600",
            "Helsinki|FI|60.1699|24.9384|7200", "Warsaw|PL|52.2297|21.0122|3600",
            "Vienna|AT|48.2082|16.3738|3600", "Athens|GR|37.9838|23.7275|7200",
            "Istanbul|TR|41.0082|28.9784|10800", "Moscow|RU|55.7558|37.6173|10800",
            "Cairo|EG|30.0444|31.2357|7200", "Nairobi|KE|-1.2921|36.8219|10800",
            "Lagos|NG|6.5244|3.3792|3600", "Cape Town|ZA|-33.9249|18.4241|7200",
            "Dubai|AE|25.2048|55.2708|14400", "Mumbai|IN|19.0760|72.8777|19800",
            "Delhi|IN|28.7041|77.1025|19800", "Bangkok|TH|13.7563|100.5018|25200",
            "Singapore|SG|1.3521|103.8198|28800", "Beijing|CN|39.9042|116.4074|28800",
            "Seoul|KR|37.5665|126.9780|32400", "Tokyo|JP|35.6762|139.6503|32400",
            "Sydney|AU|-33.8688|151.2093|36000", "Auckland|NZ|-36.8485|174.7633|43200",
            "Honolulu|US|21.3069|-157.8583|-36000", "Los Angeles|US|34.0522|-118.2437|-28800",
            "Denver|US|39.7392|-104.9903|-25200", "Chicago|US|41.8781|-87.6298|-21600",
            "New York|US|40.7128|-74.0060|-18000", "Toronto|CA|43.6532|-79.3832|-18000",
            "Mexico City|MX|19.4326|-99.1332|-21600", "Bogota|CO|4.7110|-74.0721|-18000",
            "Lima|PE|-12.0464|-77.0428|-18000", "Sao Paulo|BR|-23.5505|-46.6333|-10800",
            "Buenos Aires|AR|-34.6037|-58.3816|-10800", "Reykjavik|IS|64.1466|-21.9426|0",
    };

    /** The sky of a place in a 3-hour slot: condition code, group, description, visibility (m). */
    private static final Object[][] SKIES = {
            {800, "Clear", "clear sky", 10000}, {801, "Clouds", "few clouds", 10000},
            {802, "Clouds", "scattered clouds", 10000}, {803, "Clouds", "broken clouds", 9000},
            {804, "Clouds", "overcast clouds", 8000}, {500, "Rain", "light rain", 6000},
            {501, "Rain", "moderate rain", 4000}, {300, "Drizzle", "light intensity drizzle", 7000},
            {701, "Mist", "mist", 1500}, {211, "Thunderstorm", "thunderstorm", 5000},
            {600, "Snow", "light snow", 3000}, {601, "Snow", "snow", 1500},
    };
    /** Upper bounds of a place's draw in [0, 100) for the first ten skies. */
    private static final int[] SKY_ODDS = {35, 50, 60, 70, 78, 86, 91, 94, 97, 100};

    private static final class Place {
        int id;
        String name, country;
        double lat, lon;
        int timezone;
    }

    private final HttpServer server;
    private final List<Place> cities = new ArrayList<>();
    private final AtomicInteger weatherRequests = new AtomicInteger();

    private WeatherServer() throws IOException {
        for (String row : CITIES) {
            String[] f = row.split("\\|");
            Place p = new Place();
            p.id = cities.size() + 1;
            p.name = f[0];
            p.country = f[1];
            p.lat = Double.parseDouble(f[2]);
            p.lon = Double.parseDouble(f[3]);
            p.timezone = Integer.parseInt(f[4]);
            cities.add(p);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
    }

    /** Starts a server on a free loopback port. */
    public static WeatherServer start() throws IOException {
        WeatherServer s = new WeatherServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app's weather base address is set to. */
    public String getBaseUrl() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + PATH;
    }

    /** How many current-weather requests were answered. */
    public int getWeatherRequests() {
        return weatherRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
        int status = 200;
        String body;
        try {
            long now = System.currentTimeMillis() / 1000;
            // No API key is asked for or checked here, unlike the real weather service, which
            // answers 401 when the appid parameter is missing or invalid.
            switch (endpoint) {
                case "weather":
                    weatherRequests.incrementAndGet();
                    // observed every 10 minutes, as weather stations report
                    body = "{" + current(place(q), now - now % 600, units(q)) + ",\"cod\":200}";
                    break;
                case "find":
                    body = find(q.getOrDefault("q", ""));
                    break;
                default:
                    throw new RequestException(404, "Internal error: not found");
            }
        } catch (RequestException e) {
            status = e.status;
            body = "{\"cod\":\"" + e.status + "\",\"message\":\"" + e.getMessage() + "\"}";
        } catch (NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong number: " + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class RequestException extends Exception {
        final int status;

        RequestException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static String units(Map<String, String> q) throws RequestException {
        // A request without units, or with units=standard, gets 400 "wrong units" in this stub,
        // unlike the real weather service, which treats missing units as standard and answers in
        // kelvin.
        String units = q.getOrDefault("units", "");
        if (!units.equals("metric") && !units.equals("imperial"))
            throw new RequestException(400, "wrong units");
        return units;
    }

    /** The place a request names: q (city[,country]), id, or lat and lon. */
    private Place place(Map<String, String> q) throws RequestException {
        if (q.containsKey("q") || q.containsKey("id")) {
            String[] name = q.getOrDefault("q", "").split(",");
            for (Place c : cities) {
                if (q.containsKey("id") ? String.valueOf(c.id).equals(q.get("id"))
                        : c.name.equalsIgnoreCase(name[0].trim()) && (name.length < 2 || c.country.equalsIgnoreCase(name[1].trim())))
                    return c;
            }
            throw new RequestException(404, "city not found");
        }
        if (!q.containsKey("lat") || !q.containsKey("lon")) throw new RequestException(400, "Nothing to geocode");
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        if (lat < -90 || lat > 90) throw new RequestException(400, "wrong latitude");
        if (lon < -180 || lon > 180) throw new RequestException(400, "wrong longitude");
        Place p = new Place();
        p.lat = Math.round(lat * 10000) / 10000.0;
        p.lon = Math.round(lon * 10000) / 10000.0;
        p.name = "";
        p.country = "";
        p.timezone = (int) Math.round(lon / 15) * 3600;
        // a point within 50 km of a listed city takes its name and clock
        Place nearest = null;
        double best = 50;
        for (Place c : cities) {
            double d = km(lat, lon, c.lat, c.lon);
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        if (nearest != null) {
            p.id = nearest.id;
            p.name = nearest.name;
            p.country = nearest.country;
            p.timezone = nearest.timezone;
        }
        return p;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Sunrise and sunset (unix seconds) of the UTC day of t at a place. */
    private static long[] sun(Place p, long t) {
        long dayStart = t - Math.floorMod(t, 86400);
        int dayOfYear = dayOfYear(t);
        double declination = -23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365);
        double cosH = -Math.tan(Math.toRadians(p.lat)) * Math.tan(Math.toRadians(declination));
        double hours = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
        double noon = 12 - p.lon / 15;
        return new long[]{dayStart + Math.round((noon - hours) * 3600), dayStart + Math.round((noon + hours) * 3600)};
    }

    private static int dayOfYear(long t) {
        return java.time.Instant.ofEpochSecond(t).atZone(java.time.ZoneOffset.UTC).getDayOfYear();
    }

    /** The JSON members of the weather at a place and time (without braces). */
    private static String current(Place p, long t, String units) {
        double celsius = celsius(p, t);
        int draw = draw(p, t);
        Object[] sky = SKIES[0];
        for (int i = 0; i < SKY_ODDS.length; i++) {
            if (draw % 100 < SKY_ODDS[i]) {
                sky = SKIES[i];
                break;
            }
        }
        int code = (Integer) sky[0];
        if (celsius <= 0 && (code == 500 || code == 501)) sky = SKIES[code == 500 ? 10 : 11];
        if (celsius < 10 && code == 211) sky = SKIES[4];
        code = (Integer) sky[0];
        celsius -= code >= 500 && code < 700 ? 2 : code >= 803 ? 1 : 0;
        int clouds = code == 800 ? 0 : code == 801 ? 20 : code == 802 ? 45 : code == 803 ? 75 : code == 701 ? 60 : 90;
        clouds = Math.min(100, clouds + (draw >> 8) % 10);
        int humidity = Math.min(100, 40 + clouds / 2 + (draw >> 12) % 10);
        double wind = 1 + ((draw >> 16) % 90) / 10.0;
        double feels = celsius;
        if (celsius <= 10 && wind > 1.3) {
            double v = Math.pow(wind * 3.6, 0.16);
            feels = 13.12 + 0.6215 * celsius - 11.37 * v + 0.3965 * celsius * v;
        } else if (celsius >= 27) {
            feels = celsius + (humidity - 40) * 0.1;
        }
        long[] sun = sun(p, t);
        // The icon is always an empty string in this stub, whereas the real weather service gives
        // an icon code for the condition and time of day.
        return String.format(Locale.ROOT,
                "\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"\"}],"
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"humidity\":%d},\"visibility\":%d,"
                        + "\"wind\":{\"speed\":%.2f},\"clouds\":{\"all\":%d},\"dt\":%d,"
                        + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"timezone\":%d,\"id\":%d,\"name\":\"%s\"",
                p.lon, p.lat, code, sky[1], sky[2], temperature(celsius, units), temperature(feels, units), humidity,
                (Integer) sky[3], units.equals("imperial") ? wind * 2.236936 : wind, clouds, t,
                p.country, sun[0], sun[1], p.timezone, p.id, p.name);
    }

    private static double temperature(double celsius, String units) {
        return units.equals("metric") ? celsius : celsius * 9 / 5 + 32;
    }

    /** The air temperature from latitude, season (by hemisphere) and the sun's hour. */
    private static double celsius(Place p, long t) {
        double mean = 28 - 0.45 * Math.abs(p.lat);
        double season = Math.cos(2 * Math.PI * (dayOfYear(t) - 200) / 365.0) * (p.lat >= 0 ? 1 : -1);
        double solarHour = Math.floorMod(t, 86400) / 3600.0 + p.lon / 15;
        double day = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        return mean + 0.22 * Math.abs(p.lat) * season + 4 * day;
    }

    /** A fixed pseudo-random number of a place and a 3-hour slot. */
    private static int draw(Place p, long t) {
        int h = (int) Math.round(p.lat * 100) * 73856093 ^ (int) Math.round(p.lon * 100) * 19349663 ^ (int) (t / 10800) * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return h & 0x7FFFFFFF;
    }

    /** Cities whose name starts with the text, then those whose name holds it or whose country is it. */
    private String find(String text) throws RequestException {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        if (needle.length() < 2) throw new RequestException(400, "search text too short");
        List<Place> found = new ArrayList<>();
        for (Place c : cities) if (c.name.toLowerCase(Locale.ROOT).startsWith(needle)) found.add(c);
        for (Place c : cities) {
            if (!found.contains(c) && (c.name.toLowerCase(Locale.ROOT).contains(needle) || c.country.equalsIgnoreCase(needle)))
                found.add(c);
        }
        StringBuilder list = new StringBuilder();
        for (Place c : found) {
            if (list.length() > 0) list.append(',');
            list.append(String.format(Locale.ROOT, "{\"id\":%d,\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"%s\"}}",
                    c.id, c.name, c.lat, c.lon, c.country));
        }
        return "{\"message\":\"like\",\"cod\":\"200\",\"count\":" + found.size() + ",\"list\":[" + list + "]}";
    }
}
