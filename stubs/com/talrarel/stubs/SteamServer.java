/*
 * Stand-in for the Steam store (store.steampowered.com), the Steam Web API (api.steampowered.com)
 * and the exchange-rate service (open.er-api.com), which can't be reached here: a small HTTP
 * server on 127.0.0.1 that works out each answer from the catalogue file stubs/steam-catalogue.json.
 * start() also sends the app's https requests for those three hosts to it as plain http; every
 * other host keeps the JDK's own handler. The port is kept in a System property, since the
 * handler factory is set once per JVM while each Robolectric sandbox reloads classes. The app
 * named in the System property talrarel.steamDown has its store lookups fail with 503.
 */
package com.talrarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SteamServer {
    private static final String PORT = "talrarel.steamPort";
    private static final String DOWN = "talrarel.steamDown";
    private static final List<String> HOSTS =
            Arrays.asList("store.steampowered.com", "api.steampowered.com", "open.er-api.com");
    private static JSONObject catalogue;

    private SteamServer() {
    }

    /** Starts the server and the redirect once per JVM. */
    public static synchronized void start() throws Exception {
        if (System.getProperty(PORT) != null) return;
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "steam-catalogue.json")),
                StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SteamServer::answer);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL jdkHttps = new URL("https://localhost/");
        URLStreamHandler redirect = new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) return new URL(jdkHttps, url.toString()).openConnection();
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), url.getFile())
                        .openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? redirect : null);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body;
        int status;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            body = route(exchange.getRequestURI().getPath(), query);
            status = body == null ? 404 : 200;
            String down = System.getProperty(DOWN);
            // Only an appids value equal to the named app fails, so a comma list holding it with
            // others still gets 200.
            if (down != null && down.equals(query.get("appids"))) status = 503;
        } catch (Exception error) {
            body = null;
            status = 500;
        }
        if (body == null) body = "{}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String route(String path, Map<String, String> query) throws Exception {
        switch (path) {
            case "/api/appdetails":
                return appDetails(query);
            case "/search/results/":
                return search(query);
            case "/api/featuredcategories/":
                return featured();
            case "/IUserReviewsService/GetAppReviews/v1/": {
                JSONObject game = game(String.valueOf(new JSONObject(query.get("input_json")).getLong("appid")));
                JSONObject reviews = game == null ? null : game.optJSONObject("reviews");
                return new JSONObject().put("success", 1).put("response", new JSONObject().put("query_summary",
                        new JSONObject().put("total_reviews", reviews == null ? 0 : reviews.getLong("total"))
                                .put("total_positive", reviews == null ? 0 : reviews.getLong("positive")))).toString();
            }
            case "/ISteamUserStats/GetNumberOfCurrentPlayers/v1/": {
                JSONObject game = game(query.get("appid"));
                JSONObject response = game == null || !game.has("players") ? new JSONObject().put("result", 42)
                        : new JSONObject().put("result", 1).put("player_count", game.getLong("players"));
                return new JSONObject().put("response", response).toString();
            }
            // Rates and update time are fixed catalogue values; the live service also sends fields
            // such as Unix update times.
            case "/v6/latest/USD":
                return new JSONObject().put("result", "success").put("base_code", "USD")
                        .put("time_last_update_utc", catalogue.getString("ratesUpdated"))
                        .put("rates", catalogue.getJSONObject("rates")).toString();
            default:
                return null;
        }
    }

    private static JSONObject game(String id) {
        JSONArray games = catalogue.optJSONArray("games");
        for (int i = 0; i < games.length(); i++)
            if (String.valueOf(games.optJSONObject(i).optLong("id")).equals(id)) return games.optJSONObject(i);
        return null;
    }

    /** The price row of a game in a country: null when the game is not sold there. */
    private static JSONObject price(JSONObject game, String cc) {
        JSONObject prices = game.optJSONObject("prices");
        String key = prices.has(cc) ? cc : "*";
        if (!prices.has(key)) return null;
        return prices.isNull(key) ? new JSONObject() : prices.optJSONObject(key);
    }

    private static JSONObject priceOverview(JSONObject price) throws Exception {
        if (!price.has("currency")) return null;
        long initial = price.getLong("initial");
        int discount = price.optInt("discount");
        // Steam sends both prices itself; here the final one is rounded from the discount, so
        // initial 1999 at 33% gives 1339.33, sent as 1339.
        long finalPrice = Math.round(initial * (100 - discount) / 100.0);
        return new JSONObject().put("currency", price.getString("currency")).put("initial", initial)
                .put("final", finalPrice).put("discount_percent", discount)
                .put("initial_formatted", discount == 0 ? "" : money(price.getString("currency"), initial))
                .put("final_formatted", money(price.getString("currency"), finalPrice));
    }

    private static String money(String currency, long minor) {
        // Amounts are written as the code then the number, so 1299 USD gives "USD 12.99" and SAR
        // uses "SR"; Steam writes each currency its own way, such as "$12.99".
        return String.format(Locale.US, "%s %,.2f", currency.equals("SAR") ? "SR" : currency, minor / 100.0);
    }

    private static String appDetails(Map<String, String> query) throws Exception {
        String cc = query.getOrDefault("cc", "us").toLowerCase(Locale.ROOT);
        // Only l=arabic changes the text; every other language gets the catalogue's default text,
        // where Steam translates into many languages.
        boolean arabic = "arabic".equals(query.get("l"));
        boolean priceOnly = "price_overview".equals(query.get("filters"));
        JSONObject out = new JSONObject();
        // Several appids are answered in full here even without filters=price_overview, which
        // Steam needs for a list of more than one.
        for (String id : query.getOrDefault("appids", "").split(",")) {
            JSONObject game = game(id);
            JSONObject price = game == null ? null : price(game, cc);
            if (price == null) {
                out.put(id, new JSONObject().put("success", false));
                continue;
            }
            JSONObject data = new JSONObject();
            JSONObject overview = priceOverview(price);
            if (overview != null) data.put("price_overview", overview);
            if (game.optBoolean("is_free")) data.put("is_free", true);
            if (!priceOnly) {
                JSONObject text = arabic && game.has("arabic") ? game.getJSONObject("arabic") : new JSONObject();
                JSONObject genres = text.has("genres") ? text : game;
                JSONArray genreRows = new JSONArray(), shots = new JSONArray(), movies = new JSONArray();
                // Genre ids are positions counted from 1, not Steam's fixed ids for each genre.
                for (int i = 0; i < genres.getJSONArray("genres").length(); i++)
                    genreRows.put(new JSONObject().put("id", String.valueOf(i + 1))
                            .put("description", genres.getJSONArray("genres").getString(i)));
                JSONArray screenshots = game.optJSONArray("screenshots");
                for (int i = 0; screenshots != null && i < screenshots.length(); i++)
                    shots.put(new JSONObject().put("id", i).put("path_full", screenshots.getString(i)));
                JSONArray clips = text.has("movies") ? text.getJSONArray("movies") : game.optJSONArray("movies");
                for (int i = 0; clips != null && i < clips.length(); i++) {
                    JSONObject clip = clips.getJSONObject(i);
                    JSONObject movie = new JSONObject().put("id", i).put("name", clip.getString("name"))
                            .put("thumbnail", clip.optString("thumbnail"));
                    // The same link fills both 480 and max, where Steam links separate
                    // resolutions.
                    for (String format : new String[] {"mp4", "webm"})
                        if (clip.has(format)) movie.put(format, new JSONObject()
                                .put("480", clip.getString(format)).put("max", clip.getString(format)));
                    movies.put(movie);
                }
                // coming_soon is derived: true only when the price row lacks a currency and the
                // game isn't free.
                data.put("type", "game").put("steam_appid", game.getLong("id"))
                        .put("name", text.optString("name", game.getString("name")))
                        .put("header_image", game.optString("header_image"))
                        .put("background", game.optString("background"))
                        .put("short_description", text.optString("short_description", game.optString("short_description")))
                        .put("about_the_game", text.optString("about_the_game", game.optString("about_the_game")))
                        .put("developers", game.optJSONArray("developers"))
                        .put("publishers", game.optJSONArray("publishers"))
                        .put("genres", genreRows)
                        .put("release_date", new JSONObject().put("coming_soon", overview == null && !game.optBoolean("is_free"))
                                .put("date", game.optString("release_date")))
                        .put("screenshots", shots).put("movies", movies);
            }
            out.put(id, new JSONObject().put("success", true).put("data", data));
        }
        return out.toString();
    }

    private static String search(Map<String, String> query) throws Exception {
        String cc = query.getOrDefault("cc", "us").toLowerCase(Locale.ROOT);
        String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        boolean specials = "1".equals(query.get("specials"));
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", "50"));
        JSONArray games = catalogue.getJSONArray("games");
        StringBuilder html = new StringBuilder();
        int total = 0;
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            JSONObject price = price(game, cc);
            JSONObject overview = price == null ? null : priceOverview(price);
            // A game matches only when its name contains the term, ignoring case, and results keep
            // catalogue order rather than Steam's relevance ranking.
            if (price == null || !game.getString("name").toLowerCase(Locale.ROOT).contains(term)) continue;
            if (specials && (overview == null || overview.getInt("discount_percent") == 0)) continue;
            int index = total++;
            if (index < start || index >= start + count) continue;
            String id = String.valueOf(game.getLong("id"));
            html.append("<a href=\"https://store.steampowered.com/app/").append(id)
                    .append("/\" data-ds-appid=\"").append(id).append("\" class=\"search_result_row\">")
                    .append("<div class=\"search_capsule\"><img src=\"").append(game.optString("header_image"))
                    .append("\"></div><div class=\"search_name\"><span class=\"title\">")
                    .append(game.getString("name").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</span></div><div class=\"search_price_discount_combined\">");
            if (game.optBoolean("is_free"))
                html.append("<div class=\"discount_block search_discount_block no_discount\" data-price-final=\"0\">")
                        .append("<div class=\"discount_final_price free\">Free</div></div>");
            else if (overview != null) {
                int discount = overview.getInt("discount_percent");
                html.append("<div class=\"discount_block search_discount_block").append(discount == 0 ? " no_discount" : "")
                        .append("\" data-price-final=\"").append(overview.getLong("final"))
                        .append("\" data-discount=\"").append(discount).append("\">");
                if (discount > 0) html.append("<div class=\"discount_pct\">-").append(discount).append("%</div>")
                        .append("<div class=\"discount_prices\"><div class=\"discount_original_price\">")
                        .append(overview.getString("initial_formatted")).append("</div>");
                else html.append("<div class=\"discount_prices\">");
                html.append("<div class=\"discount_final_price\">").append(overview.getString("final_formatted"))
                        .append("</div></div></div>");
            }
            html.append("</div></a>\n");
        }
        return new JSONObject().put("success", 1).put("results_html", html.toString())
                .put("total_count", total).put("start", start).toString();
    }

    private static String featured() throws Exception {
        JSONObject featured = catalogue.getJSONObject("featured"), out = new JSONObject();
        for (String section : new String[] {"top_sellers", "new_releases", "specials"}) {
            JSONArray items = new JSONArray(), ids = featured.getJSONArray(section);
            for (int i = 0; i < ids.length(); i++) {
                JSONObject game = game(String.valueOf(ids.getLong(i)));
                // Featured items carry only id, type, name and header image, without the price and
                // discount fields Steam also sends.
                if (game != null) items.put(new JSONObject().put("id", game.getLong("id")).put("type", 0)
                        .put("name", game.getString("name")).put("header_image", game.optString("header_image")));
            }
            out.put(section, new JSONObject().put("id", section).put("items", items));
        }
        return out.toString();
    }
}
