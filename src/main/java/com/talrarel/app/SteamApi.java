/*
 * Answers a fixed set of JSON routes by fetching store, review, player-count and exchange-rate
 * data over HTTP and reshaping it into compact response objects. handle picks a branch by path,
 * and every branch starts from an object carrying an "updated" timestamp. All fetches go through
 * remote, which keeps a short-lived per-URL body cache shared by all callers. Routes that need one
 * lookup per item submit lambdas to a shared four-thread pool and collect the futures in
 * submission order, so the output keeps the input order. REGIONS is built once when the class
 * loads and drives both the country list and the paging of the price comparison.
 */
package com.talrarel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SteamApi {

  /**
   * Keyed by the full request URL; each value holds the raw body and an absolute expiry time.
   * Expired entries stay in the map until the same URL is fetched again or the map is cleared.
   */
  private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
  /**
   * Shared by the games, trending and compare routes, so at most four item lookups run at the same
   * time across all concurrent requests.
   */
  private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
  /**
   * Each row is {lower-case code, Arabic name, flag emoji, English name}. The compare route pages
   * by index into this array, so its order must stay stable.
   */
  private static final String[][] REGIONS = countryList();
  private static final Object STEAMSPY_LOCK = new Object();
  /**
   * Read and written only while holding STEAMSPY_LOCK.
   */
  private static long lastSteamSpyCall = 0;

  /**
   * The TreeSet removes duplicates and sorts the codes. XK is added by hand and given fixed names
   * instead of locale display names.
   */
  private static String[][] countryList() {
    java.util.Set<String> codes = new java.util.TreeSet<>(Arrays.asList(Locale.getISOCountries()));
    codes.add("XK");
    List<String[]> rows = new java.util.ArrayList<>();
    for (String code : codes) {
      Locale region = new Locale("", code);
      String arabic = code.equals("XK") ? "كوسوفو" : region.getDisplayCountry(new Locale("ar"));
      String english = code.equals("XK") ? "Kosovo" : region.getDisplayCountry(Locale.US);
      // Shifts each upper-case letter into the Unicode regional indicator block, and a pair of
      // those renders as a flag. For "SA", 127397+83 and 127397+65 give U+1F1F8 and U+1F1E6.
      String flag = new String(Character.toChars(127397 + code.charAt(0)))
          + new String(Character.toChars(127397 + code.charAt(1)));
      rows.add(new String[] {code.toLowerCase(Locale.US), arabic, flag, english});
    }
    // Codes in this list sort first, in list order. Every other code ranks as 100, and ties among
    // those are ordered by their Arabic names using plain String.compareTo, not locale collation.
    List<String> priority = Arrays.asList("sa", "us", "gb", "tr", "br", "ae");
    rows.sort((a, b) -> {
      int ia = priority.indexOf(a[0]), ib = priority.indexOf(b[0]);
      // Covers the case where both codes are outside the priority list. If only one is outside,
      // the next line puts it after the one that is listed.
      if (ia < 0 && ib < 0) return a[1].compareTo(b[1]);
      return Integer.compare(ia < 0 ? 100 : ia, ib < 0 ? 100 : ib);
    });
    return rows.toArray(new String[0][]);
  }

  /**
   * Uses form encoding, so a space becomes '+'.
   */
  private static String enc(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8");
  }

  /**
   * The default lifetime for cached responses is five minutes.
   */
  private static JSONObject remote(String url) throws Exception {
    return remote(url, 5 * 60 * 1000);
  }

  /**
   * A cache hit is parsed again into a new JSONObject, so callers can change the result without
   * touching the cached body. On a miss it makes a GET request with 12-second connect and read
   * timeouts. Nothing is cached when the request fails, so the next call tries again.
   */
  private static JSONObject remote(String url, long ttlMillis) throws Exception {
    Entry cached = CACHE.get(url);
    if (cached != null && cached.until > System.currentTimeMillis()) return new JSONObject(cached.body);
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(12000);
    con.setReadTimeout(12000);
    con.setRequestProperty("Accept", "application/json");
    con.setRequestProperty("User-Agent", "Talrarel/1.0");
    try {
      // Any status other than 200, including redirects, is treated as a failure.
      if (con.getResponseCode() != 200) throw new IOException("upstream");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = con.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
          // The check runs before each write, so the whole body is capped at 10,000,000 bytes.
          if (out.size() + read > 10_000_000) throw new IOException("response too large");
          out.write(buffer, 0, read);
        }
      }
      String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
      // Parsing happens before the put, so a body that is not a JSON object throws and is never
      // stored.
      JSONObject parsed = new JSONObject(body);
      // When the map holds more than 400 entries, all of them are dropped at once instead of being
      // evicted one by one.
      if (CACHE.size() > 400) CACHE.clear();
      CACHE.put(url, new Entry(body, ttlMillis));
      return parsed;
    } finally {
      // Runs on both success and failure paths.
      con.disconnect();
    }
  }

  /**
   * Checks the cache first without taking the lock. Inside the lock it checks again, because
   * another thread may have stored the same URL while this one was waiting. Calls are spaced at
   * least 1000 ms apart: if the last call was at t=10,000 and now is 10,300, it sleeps 700 ms. The
   * lock is held through the sleep and the fetch, so callers queue behind each other. Results are
   * cached for 24 hours.
   */
  private static JSONObject steamSpyDetails(String appId) throws Exception {
    String url = "https://steamspy.com/api.php?request=appdetails&appid=" + appId;
    Entry cached = CACHE.get(url);
    if (cached != null && cached.until > System.currentTimeMillis()) return new JSONObject(cached.body);
    synchronized (STEAMSPY_LOCK) {
      cached = CACHE.get(url);
      if (cached != null && cached.until > System.currentTimeMillis()) return new JSONObject(cached.body);
      long wait = 1000 - (System.currentTimeMillis() - lastSteamSpyCall);
      if (wait > 0) Thread.sleep(wait);
      lastSteamSpyCall = System.currentTimeMillis();
      return remote(url, 24 * 60 * 60 * 1000);
    }
  }

  /**
   * First asks only for the price_overview field. The full record is fetched only if that answer
   * has no data, or has neither a price nor an is_free flag. Each URL is cached separately. The
   * method returns null when the full response is missing or not successful, and callers give
   * fallbacks for fields the filtered object may not have.
   */
  private static JSONObject details(String appId, String cc) throws Exception {
    String base = "https://store.steampowered.com/api/appdetails?appids=" + appId
        + "&cc=" + cc + "&l=english";
    JSONObject slim = remote(base + "&filters=price_overview").optJSONObject(appId);
    JSONObject data = slim != null && slim.optBoolean("success") ? slim.optJSONObject("data") : null;
    if (data == null || (!data.has("price_overview") && !data.optBoolean("is_free"))) {
      JSONObject full = remote(base).optJSONObject(appId);
      if (full != null && full.optBoolean("success")) data = full.optJSONObject("data");
    }
    return data;
  }

  private static String movieUrl(JSONObject container) {
    if (container == null) return "";
    for (String key : new String[] {"max", "720", "480", "source"}) {
      String value = container.optString(key, "");
      if (value.startsWith("https://")) return value;
    }
    java.util.Iterator<String> keys = container.keys();
    while (keys.hasNext()) {
      String value = container.optString(keys.next(), "");
      if (value.startsWith("https://")) return value;
    }
    return "";
  }

  /**
   * mp4 is preferred and webm is used only when mp4 has no usable URL. Entries without an https
   * video are dropped, and a non-https thumbnail is blanked.
   */
  private static JSONArray movies(JSONObject data) throws Exception {
    JSONArray result = new JSONArray();
    JSONArray source = data == null ? null : data.optJSONArray("movies");
    if (source == null) return result;
    // The limit counts raw entries, including skipped ones, so fewer than four movies can come
    // back even when more exist.
    for (int i = 0; i < Math.min(source.length(), 4); i++) {
      JSONObject movie = source.optJSONObject(i);
      if (movie == null) continue;
      String format = "mp4";
      String video = movieUrl(movie.optJSONObject("mp4"));
      if (video.isEmpty()) {
        format = "webm";
        video = movieUrl(movie.optJSONObject("webm"));
      }
      String thumbnail = movie.optString("thumbnail", "");
      if (video.startsWith("https://"))
        result.put(new JSONObject().put("name", movie.optString("name", ""))
            .put("thumbnail", thumbnail.startsWith("https://") ? thumbnail : "")
            .put("video", video).put("format", format));
    }
    return result;
  }

  /**
   * Returns null for missing data, or when the item is not free and has no price_overview. Free
   * items get a zero price labelled SAR whatever the region. Store amounts are in minor units, so
   * 5999 becomes 59.99. getString, getDouble and getInt throw if the price object lacks those
   * fields.
   */
  private static JSONObject price(JSONObject data) throws Exception {
    if (data == null) return null;
    if (data.optBoolean("is_free"))
      return new JSONObject().put("currency", "SAR").put("initial", 0)
          .put("final", 0).put("discount", 0);
    JSONObject price = data.optJSONObject("price_overview");
    if (price == null) return null;
    return new JSONObject().put("currency", price.getString("currency"))
        .put("initial", price.getDouble("initial") / 100.0)
        .put("final", price.getDouble("final") / 100.0)
        .put("discount", price.getInt("discount_percent"));
  }

  /**
   * org.json drops a key whose value is put as null, so JSONObject.NULL keeps the key in the
   * output with a null value.
   */
  private static Object nullable(Object value) {
    return value == null ? JSONObject.NULL : value;
  }

  /**
   * Defaults to offset "0" and English.
   */
  public static String handle(String path, String appId, String query) throws Exception {
    return handle(path, appId, query, "0", "english");
  }

  /**
   * Defaults the language to English.
   */
  public static String handle(String path, String appId, String query, String offset) throws Exception {
    return handle(path, appId, query, offset, "english");
  }

  /**
   * Only the stats, compare and game-details routes need an id, and it must be 1 to 10 digits, so
   * only digits are ever put into those upstream URLs. The other routes ignore appId. A path that
   * matches no branch reaches the final throw.
   */
  public static String handle(String path, String appId, String query, String offset, String language) throws Exception {
    if ((path.equals("/api/stats") || path.equals("/api/compare") || path.equals("/api/game-details"))
        && (appId == null || !appId.matches("[0-9]{1,10}")))
      throw new IllegalArgumentException("invalid id");

    // The formatter is created on every call. The XXX pattern writes the local offset, such as
    // +03:00.
    JSONObject out = new JSONObject()
        .put("updated", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.US).format(new java.util.Date()));

    // Any language other than a case-insensitive "arabic" falls back to English. The region is
    // fixed to sa, and an unusable response ends the request with an IOException.
    if (path.equals("/api/game-details")) {
      String wanted = "arabic".equalsIgnoreCase(language) ? "arabic" : "english";
      JSONObject raw = remote("https://store.steampowered.com/api/appdetails?appids="
          + appId + "&cc=sa&l=" + wanted).optJSONObject(appId);
      JSONObject data = raw != null && raw.optBoolean("success") ? raw.optJSONObject("data") : null;
      if (data == null) throw new IOException("game details unavailable");
      // The name falls back to "Steam #" plus the id, the background to background_raw, and the
      // story to detailed_description.
      out.put("id", Long.parseLong(appId)).put("name", data.optString("name", "Steam #" + appId))
          .put("headerImage", data.optString("header_image", ""))
          .put("background", data.optString("background", data.optString("background_raw", "")))
          .put("shortDescription", data.optString("short_description", ""))
          .put("story", data.optString("about_the_game", data.optString("detailed_description", "")))
          .put("price", nullable(price(data)));
      // Developer and publisher names are copied as plain strings. A missing array gives an empty
      // list.
      JSONArray developers = new JSONArray(), publishers = new JSONArray();
      JSONArray providers = data.optJSONArray("developers"); if (providers != null)
        for (int i = 0; i < providers.length(); i++) developers.put(providers.optString(i));
      providers = data.optJSONArray("publishers"); if (providers != null)
        for (int i = 0; i < providers.length(); i++) publishers.put(providers.optString(i));
      out.put("developers", developers).put("publishers", publishers);
      JSONArray genresOut = new JSONArray();
      // Keeps only each genre's description text and skips entries that are not objects.
      JSONArray genres = data.optJSONArray("genres"); if (genres != null)
        for (int i = 0; i < genres.length(); i++) { JSONObject g = genres.optJSONObject(i); if (g != null) genresOut.put(g.optString("description")); }
      out.put("genres", genresOut);
      JSONObject release = data.optJSONObject("release_date");
      out.put("releaseDate", release == null ? "" : release.optString("date", ""));
      // Takes up to 12 screenshots, using path_full before path_thumbnail, and keeps only https
      // URLs.
      JSONArray shots = new JSONArray(); JSONArray source = data.optJSONArray("screenshots");
      if (source != null) for (int i = 0; i < Math.min(source.length(), 12); i++) {
        JSONObject s = source.optJSONObject(i); if (s != null) { String u = s.optString("path_full", s.optString("path_thumbnail", "")); if (u.startsWith("https://")) shots.put(new JSONObject().put("url", u)); }
      }
      out.put("screenshots", shots);
      JSONArray movieItems = movies(data);
      // If the Arabic record has no usable movies, the English record's movies are used instead.
      // That record comes from a separately cached URL.
      if (movieItems.length() == 0 && !"english".equals(wanted)) {
        JSONObject english = remote("https://store.steampowered.com/api/appdetails?appids=" + appId + "&cc=sa&l=english").optJSONObject(appId);
        movieItems = movies(english != null && english.optBoolean("success") ? english.optJSONObject("data") : null);
      }
      out.put("movies", movieItems);
      return out.toString();
    }

    // Lists every region in REGIONS order, with the Arabic name under "name" and the English name
    // under "nameEn".
    if (path.equals("/api/countries")) {
      JSONArray countries = new JSONArray();
      for (String[] r : REGIONS)
        countries.put(new JSONObject().put("cc", r[0]).put("name", r[1])
            .put("nameEn", r[3]).put("flag", r[2]));
      return out.put("countries", countries).put("total", REGIONS.length).toString();
    }

    // The /api/games route adds specials=1 to the search. games-all and games-full-price send the
    // same query, and the full-price filter is applied after parsing. A non-numeric offset throws
    // NumberFormatException.
    if (path.equals("/api/games") || path.equals("/api/games-all")
        || path.equals("/api/games-full-price")) {
      int start = offset == null ? 0 : Integer.parseInt(offset);
      if (start < 0 || start > 1_000_000) throw new IllegalArgumentException("invalid offset");
      String term = query == null ? "" : query.trim();
      if (term.length() > 100) term = term.substring(0, 100);
      // Asks for pages of 100 results priced for the sa region.
      JSONObject search = remote("https://store.steampowered.com/search/results/?start="
          + start + "&count=100&infinite=1&json=1&cc=sa&l=english&category1=998"
          + (path.equals("/api/games") ? "&specials=1" : "") + "&sort_by=_ASC&term=" + enc(term));
      // The success field is accepted either as a boolean true or as the number 1.
      if (!search.optBoolean("success") && !(search.optInt("success") == 1))
        throw new IOException("search failed");
      String html = search.optString("results_html");
      // Each anchor with a data-ds-appid attribute is one result row. Group 1 is the id and group
      // 2 the inner HTML. DOTALL lets a row span lines, and the lazy match stops at the first
      // closing anchor.
      Matcher row = Pattern.compile("<a\\s+[^>]*data-ds-appid=\"([0-9]+)\"[^>]*>(.*?)</a>",
          Pattern.DOTALL).matcher(html);
      List<Future<JSONObject>> jobs = new java.util.ArrayList<>();
      int found = 0;
      while (row.find()) {
        // Counts every row, including ones the full-price filter removes later, because nextStart
        // moves by rows read.
        found++;
        final String id = row.group(1);
        final String block = row.group(2);
        jobs.add(POOL.submit(() -> {
          // Only five entities are decoded, and any others stay as written. Without a title span
          // the name becomes "Steam #" plus the id.
          Matcher title = Pattern.compile("<span class=\"title\">(.*?)</span>",
              Pattern.DOTALL).matcher(block);
          String name = title.find()
              ? title.group(1).replace("&amp;", "&").replace("&quot;", "\"")
              .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
              : "Steam #" + id;
          Matcher img = Pattern.compile("<img[^>]*src=\"([^\"]+)\"")
              .matcher(block);
          // Search rows carry no genres, and the price stays JSON null unless one of the cases
          // below matches.
          JSONObject item = new JSONObject().put("id", Long.parseLong(id))
              .put("name", name).put("image", img.find() ? img.group(1) : "")
              .put("genre", new JSONArray()).put("price", JSONObject.NULL);
          Matcher disc = Pattern.compile("data-discount=\"([0-9]+)\"").matcher(block);
          // The two lookaheads require both discount_final_price and free to appear in the same
          // class attribute, in either order.
          boolean free = Pattern.compile("<div\\s+class=\"(?=[^\"]*\\bdiscount_final_price\\b)(?=[^\"]*\\bfree\\b)[^\"]*\"").matcher(block).find();
              // Takes data-price-final from the first div tag whose class list contains the exact
              // token discount_block.
              String finalCents = null; Matcher blocks = Pattern.compile("<div\\b[^>]*>").matcher(block);
          while (blocks.find()) {
                String tag = blocks.group(); Matcher cls = Pattern.compile("\\bclass=\"([^\"]*)\"").matcher(tag);
                if (cls.find() && Arrays.asList(cls.group(1).split("\\s+")).contains("discount_block")) {
                  Matcher value = Pattern.compile("\\bdata-price-final=\"([0-9]+)\"").matcher(tag);
                  if (value.find()) { finalCents = value.group(1); break; }
                }
          }
          // The original price is read from display text. Everything except digits and dots is
          // stripped, so "SAR 1,299.00" becomes 1299.00.
          Matcher orig = Pattern.compile("class=\"discount_original_price\">([^<]+)</div>").matcher(block);
              boolean hasDisc = disc.find();
              int pct = hasDisc ? Integer.parseInt(disc.group(1)) : 0;
              boolean hasFinal = finalCents != null; boolean noDiscount = false;
              Matcher classes = Pattern.compile("class=\"([^\"]*discount_block[^\"]*)\"").matcher(block);
              // Marks a row as not discounted when a discount_block class list includes the
              // no_discount token.
              while (classes.find()) if (Arrays.asList(classes.group(1).split("\\s+")).contains("no_discount")) { noDiscount = true; break; }
              // Free comes first. Next is a positive discount with both a final value and original
              // text: with 50%, final 4999 and "SAR 99.98", initial is 99.98 and final is 49.99.
              // Otherwise a final value with no_discount or an explicit 0% gives equal prices. The
              // currency is labelled SAR because the search uses cc=sa.
              if (free) item.put("price", new JSONObject().put("currency", "SAR").put("initial", 0)
                  .put("final", 0).put("discount", 0));
              else if (pct > 0 && hasFinal && orig.find())
                item.put("price", new JSONObject().put("currency", "SAR")
                    .put("initial", Double.parseDouble(orig.group(1).replaceAll("[^0-9.]", "")))
                    .put("final", Long.parseLong(finalCents) / 100.0).put("discount", pct));
              else if (hasFinal && (noDiscount || (hasDisc && pct == 0))) {
                // For example, 12900 cents becomes 129.0.
                double current = Long.parseLong(finalCents) / 100.0;
                item.put("price", new JSONObject().put("currency", "SAR")
                    .put("initial", current).put("final", current)
                    .put("discount", 0));
              }
          return item;
        }));
      }
      JSONArray games = new JSONArray();
      boolean fullOnly = path.equals("/api/games-full-price");
      // Futures are read in submission order, so games keep the search order. An exception from
      // any job propagates and fails the whole request.
      for (Future<JSONObject> job : jobs) {
        JSONObject item = job.get();
        JSONObject price = item == null ? null : item.optJSONObject("price");
        // The full-price route keeps only items that have a price with a zero discount, which
        // drops items whose price stayed null.
        if (item != null && (!fullOnly || (price != null && price.optInt("discount") == 0))) games.put(item);
      }
      // With start 0, 100 rows and total_count 250, nextStart is 100 and hasMore is true. An empty
      // page always gives hasMore false.
      int nextStart = start + found, total = search.optInt("total_count");
      return out.put("games", games).put("total", total)
          .put("nextStart", nextStart).put("hasMore", found > 0 && nextStart < total).toString();
    }

    // Builds a candidate list in this order: top sellers under either key spelling, then the fixed
    // list, then new releases and specials. putIfAbsent on the LinkedHashMap keeps each id's first
    // entry and its position. Pages hold 20 titles, and the offset may be at most 1000.
    if (path.equals("/api/games-trending")) {
      int start = offset == null ? 0 : Integer.parseInt(offset);
      if (start < 0 || start > 1000) throw new IllegalArgumentException("invalid offset");
      String term = query == null ? "" : query.trim();
      if (term.length() > 100) term = term.substring(0, 100);
      JSONObject featured = remote("https://store.steampowered.com/api/featuredcategories/?cc=sa&l=english");
      LinkedHashMap<String, JSONObject> unique = new LinkedHashMap<>();
      for (String key : new String[] {"top_sellers", "topsellers"}) {
        JSONObject section = featured.optJSONObject(key);
        JSONArray items = section == null ? null : section.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.optJSONObject(i);
          // A missing type counts as 0, and entries of any other type are skipped.
          if (item == null || item.optInt("type", 0) != 0) continue;
          // A missing id reads as 0, and that id is then rejected.
          String id = String.valueOf(item.optLong("id", 0));
          if (!id.equals("0")) unique.putIfAbsent(id, item);
        }
      }
      // Fixed list of popular titles, added after the top sellers and before new releases and specials.
      String[][] popular = {{"271590","Grand Theft Auto V"},{"1174180","Red Dead Redemption 2"},{"2668510","Red Dead Redemption"},{"12210","Grand Theft Auto IV"},{"1091500","Cyberpunk 2077"},{"292030","The Witcher 3: Wild Hunt"},{"1245620","ELDEN RING"},{"990080","Hogwarts Legacy"},{"1086940","Baldur's Gate 3"},{"1593500","God of War"},{"1817070","Marvel's Spider-Man Remastered"},{"2215430","Ghost of Tsushima DIRECTOR'S CUT"},{"2358720","Black Myth: Wukong"},{"2050650","Resident Evil 4"},{"1551360","Forza Horizon 5"},{"553850","HELLDIVERS 2"},{"1771300","Kingdom Come: Deliverance II"},{"814380","Sekiro: Shadows Die Twice"},{"1627720","Lies of P"},{"1088850","Marvel's Guardians of the Galaxy"}};
      // Fixed entries carry only an id, name and type, so their image comes entirely from the
      // details lookup.
      for (String[] game : popular) { JSONObject item = new JSONObject().put("id", Long.parseLong(game[0])).put("name", game[1]).put("type", 0); unique.putIfAbsent(game[0], item); }
      // Uses the same type and id filtering as the top-seller loop.
      for (String key : new String[] {"new_releases", "specials"}) { JSONObject section = featured.optJSONObject(key); JSONArray items = section == null ? null : section.optJSONArray("items"); if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null || item.optInt("type", 0) != 0) continue; String id = String.valueOf(item.optLong("id", 0)); if (!id.equals("0")) unique.putIfAbsent(id, item); } }
      List<JSONObject> matched = new java.util.ArrayList<>();
      for (JSONObject item : unique.values()) {
        // A case-insensitive substring match using Locale.ROOT, where an empty term matches
        // everything.
        if (term.isEmpty() || item.optString("name").toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) matched.add(item);
      }
      // With 45 matches and start 40, end is 45 and hasMore is false. With a start past the end,
      // the loop does nothing and nextStart falls back to the match count.
      int end = Math.min(start + 20, matched.size());
      List<Future<JSONObject>> jobs = new java.util.ArrayList<>();
      for (int i = start; i < end; i++) {
        JSONObject source = matched.get(i);
        final String id = String.valueOf(source.optLong("id"));
        jobs.add(POOL.submit(() -> {
          // Each title's price and details are fetched on the pool for the sa region.
          JSONObject data = details(id, "sa"), price = price(data);
          // Titles without details or a price, or whose lookup fails, are dropped, so a page can
          // hold fewer than 20 items.
          // total still counts all matches.
          if (data == null || price == null) return null;
          // Genres may be objects with a description or plain strings, and both forms are turned
          // into strings.
          JSONArray genres = new JSONArray(); JSONArray sourceGenres = data.optJSONArray("genres");
          if (sourceGenres != null) for (int j = 0; j < sourceGenres.length(); j++)
            genres.put(sourceGenres.optJSONObject(j) == null ? sourceGenres.optString(j) : sourceGenres.optJSONObject(j).optString("description"));
          // The name and image fall back to the values from the featured list.
          return new JSONObject().put("id", Long.parseLong(id)).put("name", data.optString("name", source.optString("name")))
              .put("image", data.optString("header_image", source.optString("header_image")))
              .put("genre", genres).put("price", price);
        }));
      }
      JSONArray games = new JSONArray();
      // A failed lookup is skipped like a null result. An InterruptedException from get is not
      // caught here.
      for (Future<JSONObject> job : jobs) try { JSONObject item = job.get(); if (item != null) games.put(item); } catch (java.util.concurrent.ExecutionException failed) {}
      return out.put("games", games).put("total", matched.size()).put("nextStart", end).put("hasMore", end < matched.size()).toString();
    }

    // All three fields start as null so the keys are always present. Reviews and player counts are
    // fetched independently, and a failure in either leaves only its own fields null.
    if (path.equals("/api/stats")) {
      out.put("rating", JSONObject.NULL).put("reviews", JSONObject.NULL)
          .put("players", JSONObject.NULL);
      try {
        JSONObject input = new JSONObject().put("appid", Long.parseLong(appId))
            .put("languages", new JSONArray().put("all")).put("review_type", 0)
            .put("purchase_type", 1).put("num_per_page", 1);
        JSONObject reviewResponse = remote("https://api.steampowered.com/IUserReviewsService/"
            + "GetAppReviews/v1/?input_json=" + enc(input.toString()));
        JSONObject summary = reviewResponse.optJSONObject("response") == null ? null
            : reviewResponse.optJSONObject("response").optJSONObject("query_summary");
        if (summary != null) {
          // -1 stands for a missing value. 842 positive out of 1000 gives 84.2, which rounds to
          // 84. A total of 0 leaves rating null and avoids dividing by zero.
          long total = summary.optLong("total_reviews", -1), positive = summary.optLong("total_positive", -1);
          if (total >= 0) out.put("reviews", total);
          if (total > 0 && positive >= 0) out.put("rating", Math.round(positive * 100.0 / total));
        }
      } catch (Exception quiet) {}
      try {
        // getJSONObject throws when response is missing, and the catch below absorbs it. The count
        // is used only when result equals 1.
        JSONObject players = remote("https://api.steampowered.com/ISteamUserStats/"
            + "GetNumberOfCurrentPlayers/v1/?appid=" + appId).getJSONObject("response");
        if (players.optInt("result") == 1) out.put("players", players.getLong("player_count"));
      } catch (Exception quiet) {}
      return out.toString();
    }

    // Pages through REGIONS eight at a time, and the offset must be a valid index. The rates are
    // optional: without them every sar value is null. A region whose lookup throws keeps available
    // and price as null, and a region with no data gets available false.
    if (path.equals("/api/compare")) {
      int start = offset == null ? 0 : Integer.parseInt(offset);
      if (start < 0 || start >= REGIONS.length) throw new IllegalArgumentException("invalid offset");
      int end = Math.min(start + 8, REGIONS.length);
      JSONObject fx = null;
      // Fetches rates with USD as the base, cached for the default five minutes.
      try { fx = remote("https://open.er-api.com/v6/latest/USD"); } catch (Exception quiet) {}
      JSONObject rates = fx == null || !fx.optString("result").equals("success")
          ? null : fx.optJSONObject("rates");
      JSONArray rows = new JSONArray();
      List<Future<JSONObject>> jobs = new java.util.ArrayList<>();
      for (int i = start; i < end; i++) {
        final String[] region = REGIONS[i];
        jobs.add(POOL.submit(() -> {
          JSONObject result = new JSONObject().put("cc", region[0]).put("name", region[1])
              .put("nameEn", region[3]).put("flag", region[2])
              .put("available", JSONObject.NULL).put("price", JSONObject.NULL);
          try {
            JSONObject data = details(appId, region[0]);
            result.put("available", data != null).put("price", nullable(price(data)));
          } catch (Exception ignored) {}
          return result;
        }));
      }
      // Rows are collected in REGIONS order.
      for (Future<JSONObject> job : jobs) {
        JSONObject row = job.get();
        JSONObject price = row.optJSONObject("price");
        Object sar = JSONObject.NULL;
        // Converts through USD: the final price divided by that currency's rate, times the SAR
        // rate. 49.99 EUR at 0.92 with SAR at 3.75 gives about 203.76. An unknown currency reads
        // as rate 0 and leaves sar null.
        if (price != null && rates != null) {
          double rate = rates.optDouble(price.getString("currency"), 0);
          double sarRate = rates.optDouble("SAR", 0);
          if (rate > 0 && sarRate > 0) sar = price.getDouble("final") / rate * sarRate;
        }
        row.put("sar", sar);
        rows.put(row);
      }
      // fxUpdated is null when the rate fetch threw.
      return out.put("rows", rows).put("total", REGIONS.length)
          .put("nextStart", end).put("hasMore", end < REGIONS.length)
          .put("fxUpdated", fx == null ? JSONObject.NULL : fx.optString("time_last_update_utc")).toString();
    }

    throw new IllegalArgumentException("unknown route");
  }

  /**
   * until is the absolute expiry in epoch milliseconds, taken from the current time when the entry
   * is built.
   */
  private static class Entry {
    final String body; final long until;
    Entry(String body, long ttl) { this.body = body; this.until = System.currentTimeMillis() + ttl; }
  }
}
