/*
 * Requests the app's /api routes through AppHost.get, which fails on any status other than 200,
 * and checks the JSON against the Steam catalogue the tests run with. It covers the sale,
 * full-catalogue, full-price and trending lists with paging and search, plus details with language
 * fallback, review and player stats, and regional prices converted to riyals. It also checks the
 * countries list and the 502 given for bad input. One test clears SteamApi's static CACHE by
 * reflection so a simulated outage is fetched rather than served from the cache.
 */
package com.talrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue routes, answered from the Steam stand-in's catalogue (stubs/steam-catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class SteamTest {
    private AppHost app;

    @Before public void launch() throws Exception {
        app = AppHost.launch();
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject(app.get(path));
    }

    /**
     * Joins the values of one key with commas, such as "1091500,2000020", so a single assertion
     * checks both membership and order.
     */
    private static String ids(JSONArray games, String key) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < games.length(); i++) ids.append(i == 0 ? "" : ",").append(games.getJSONObject(i).get(key));
        return ids.toString();
    }

    @Test public void gameListsComeFromTheStoreSearch() throws Exception {
        JSONObject sale = get("/api/games");
        // /api/games holds only discounted games. The first price is SAR 199.0 down to 99.5, a 50
        // percent discount.
        assertEquals("1091500,2000020", ids(sale.getJSONArray("games"), "id"));
        JSONObject price = sale.getJSONArray("games").getJSONObject(0).getJSONObject("price");
        assertEquals("SAR 199.0 99.5 50", price.getString("currency") + " " + price.getDouble("initial")
                + " " + price.getDouble("final") + " " + price.getInt("discount"));

        // start=2 skips the first two of six games and returns four. nextStart is 2 + 4 = 6, which
        // equals total, so hasMore is false.
        JSONObject all = get("/api/games-all?start=2");
        assertEquals("570,2000010,2000020,2000030", ids(all.getJSONArray("games"), "id"));
        // A free game has a price with final 0, while a game with no price has null.
        assertEquals(0, all.getJSONArray("games").getJSONObject(0).getJSONObject("price").getDouble("final"), 0);
        assertTrue(all.getJSONArray("games").getJSONObject(1).isNull("price"));
        assertEquals(6, all.getInt("nextStart"));
        assertEquals(6, all.getInt("total"));
        assertFalse(all.getBoolean("hasMore"));
        // The query is trimmed and matched without regard to case, and total counts only the
        // matches.
        JSONObject searched = get("/api/games-all?q=%20neon%20");
        assertEquals("Neon Drift & Friends", searched.getJSONArray("games").getJSONObject(0).getString("name"));
        assertEquals(1, searched.getInt("total"));

        // The full-price list holds the games with no discount, in catalogue order.
        assertEquals("1245620,570,2000030", ids(get("/api/games-full-price").getJSONArray("games"), "id"));
    }

    @Test public void trendingPagesTheFeaturedAndFixedListsByTwenty() throws Exception {
        JSONObject first = get("/api/games-trending");
        assertEquals("1091500,2000020,1245620", ids(first.getJSONArray("games"), "id"));
        // Paging steps through 23 featured and fixed entries, 20 at a time. nextStart moves by 20
        // whatever number of entries yield a game, so the first page shows only three games.
        assertEquals(23, first.getInt("total"));
        assertEquals(20, first.getInt("nextStart"));
        assertTrue(first.getBoolean("hasMore"));
        JSONObject last = get("/api/games-trending?start=20");
        // start=20 covers the last three entries. Only 2000030 resolves, and 20 + 3 reaches 23, so
        // hasMore is false.
        assertEquals("2000030", ids(last.getJSONArray("games"), "id"));
        assertFalse(last.getBoolean("hasMore"));
        // "RING" matches the name regardless of case, and total counts the one match.
        JSONObject ring = get("/api/games-trending?q=RING");
        assertEquals("ELDEN RING", ids(ring.getJSONArray("games"), "name"));
        assertEquals(1, ring.getInt("total"));

        Field cache = SteamApi.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // With lookups for 1245620 made to fail, that game drops out of the page but total stays
        // 23. One failing id does not fail the whole list.
        System.setProperty("talrarel.steamDown", "1245620");
        try {
            JSONObject outage = get("/api/games-trending");
            assertEquals("1091500,2000020", ids(outage.getJSONArray("games"), "id"));
            assertEquals(23, outage.getInt("total"));
        } finally {
            // Cleared in finally so that later tests see the catalogue working.
            System.clearProperty("talrarel.steamDown");
        }
    }

    @Test public void detailsFollowTheLanguageAndFallBackToEnglishVideos() throws Exception {
        // Arabic text is used for the story, genres and name where it exists, while the movie
        // falls back to the English entry's video.
        JSONObject arabic = get("/api/game-details?id=1091500&lang=arabic");
        assertEquals("كن مرتزقًا في مدينة عملاقة مهووسة بالقوة.", arabic.getString("story"));
        assertEquals("تقمص الأدوار", arabic.getJSONArray("genres").getString(0));
        assertEquals("https://cdn.steam.invalid/apps/1091500/trailer_max.mp4",
                arabic.getJSONArray("movies").getJSONObject(0).getString("video"));
        assertEquals(2, arabic.getJSONArray("screenshots").length());
        assertEquals("CD PROJEKT RED", arabic.getJSONArray("developers").getString(0));
        assertEquals("10 Dec, 2020", arabic.getString("releaseDate"));

        // A game with its own Arabic entry gets a localized name and movie title.
        JSONObject own = get("/api/game-details?id=2000020&lang=arabic");
        assertEquals("قافلة الصحراء", own.getString("name"));
        assertEquals("العرض الدعائي", own.getJSONArray("movies").getJSONObject(0).getString("name"));
        // An unsupported language falls back to English text.
        JSONObject english = get("/api/game-details?id=1245620&lang=french");
        assertEquals("Rise, Tarnished, and become an Elden Lord.", english.getString("shortDescription"));
        assertEquals("webm", english.getJSONArray("movies").getJSONObject(0).getString("format"));
    }

    @Test public void statsAnswerWhatTheyCan() throws Exception {
        // Complete stats carry a rating, review count and player count. When players are unknown,
        // the field is null.
        JSONObject full = get("/api/stats?id=1091500");
        assertEquals(87, full.getInt("rating"));
        assertEquals(1000, full.getInt("reviews"));
        assertEquals(23456, full.getInt("players"));
        JSONObject partial = get("/api/stats?id=2000020");
        assertEquals(90, partial.getInt("rating"));
        assertTrue(partial.isNull("players"));
        JSONObject none = get("/api/stats?id=2000010");
        // With no reviews, the count is 0 but the rating is null, not 0.
        assertEquals(0, none.getInt("reviews"));
        assertTrue(none.isNull("rating"));
    }

    @Test public void compareConvertsEachRegionToRiyals() throws Exception {
        // Rows follow a fixed country order starting with sa. Each sar value converts through
        // dollars: 25 in gb becomes 25 / 0.79 × 3.75 ≈ 118.67, while sa's 99.5 stays as it is.
        JSONObject page = get("/api/compare?id=1091500");
        JSONArray rows = page.getJSONArray("rows");
        assertEquals("sa,us,gb,tr,br,ae,is,az", ids(rows, "cc"));
        assertEquals(99.5, rows.getJSONObject(0).getDouble("sar"), 1e-9);
        assertEquals(25.0 / 0.79 * 3.75, rows.getJSONObject(2).getDouble("sar"), 1e-9);
        assertEquals("BRL", rows.getJSONObject(4).getJSONObject("price").getString("currency"));
        assertEquals("Tue, 15 Dec 2026 00:02:31 +0000", page.getString("fxUpdated"));
        // The first page holds eight countries and more remain.
        assertTrue(page.getBoolean("hasMore"));

        // A region without the game is marked unavailable, with a null sar.
        JSONArray regional = get("/api/compare?id=2000020").getJSONArray("rows");
        assertFalse(regional.getJSONObject(1).getBoolean("available"));
        assertTrue(regional.getJSONObject(1).isNull("sar"));
        assertTrue(regional.getJSONObject(5).getBoolean("available"));

        JSONObject countries = get("/api/countries");
        assertEquals(countries.getInt("total"), countries.getJSONArray("countries").length());
        assertEquals("🇸🇦", countries.getJSONArray("countries").getJSONObject(0).getString("flag"));
        // Starting two before the total returns the last two rows, with hasMore false.
        JSONObject end = get("/api/compare?id=1091500&start=" + (countries.getInt("total") - 2));
        assertEquals(2, end.getJSONArray("rows").length());
        assertFalse(end.getBoolean("hasMore"));
    }

    /**
     * A non-numeric, missing or unknown id, a negative, non-numeric or over-1000 start, and an
     * unknown route all answer 502.
     */
    @Test public void badRequestsAndUpstreamFailuresAnswer502() throws Exception {
        for (String path : new String[] {"/api/stats?id=12a", "/api/game-details", "/api/compare?id=1&start=-1",
                "/api/games?start=x", "/api/games-trending?start=1001", "/api/nothing", "/api/game-details?id=999"})
            assertEquals(path, 502, app.request(path).getStatusCode());
    }
}
