/*
 * Photon stub server (see README): HTTP on 127.0.0.1 at an ephemeral port. GET /api/ searches the
 * places in stubs/photon.geojson: bbox (west,south,east,north) keeps those inside it, q those whose
 * name holds every word of it, include=osm.key.value those with that tag, and limit caps the count.
 * Each feature carries its name (name:lang when the data has one), osm_key, osm_value, osm_type and
 * osm_id.
 */
package app.quadetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the GeoJSON features once when starting, then a single loopback handler filters them on
 * every request and answers the matches in file order, up to the limit. A malformed parameter,
 * such as a non-numeric bbox or limit, gives a 400 whose body carries the exception message.
 */
public final class PhotonStub
{
  private final HttpServer server;
  private final JSONArray places;

  private PhotonStub(HttpServer server, JSONArray places)
  {
    this.server = server;
    this.places = places;
  }

  public static PhotonStub start() throws IOException, JSONException
  {
    final var places = new JSONObject(Files.readString(Path.of("stubs", "photon.geojson")))
                           .getJSONArray("features");
    final var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final var stub = new PhotonStub(server, places);
    server.createContext("/api/", stub::answer);
    server.start();
    return stub;
  }

  /// The base URL that Config's Photon endpoint takes.
  public String url()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException
  {
    final Map<String, String> query = new HashMap<>();
    final String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null)
      for (String pair : raw.split("&"))
      {
        final String[] parts = pair.split("=", 2);
        query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                  parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
    int code = 200;
    String body;
    try
    {
      final double[] box = Arrays.stream(query.getOrDefault("bbox", "-180,-90,180,90").split(","))
                               .mapToDouble(Double::parseDouble).toArray();
      final String[] words =
          query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
      final int limit = Integer.parseInt(query.getOrDefault("limit", "" + places.length()));
      final var features = new JSONArray();
      for (int index = 0; index < places.length() && features.length() < limit; ++index)
      {
        final var place = places.getJSONObject(index);
        final var properties = place.getJSONObject("properties");
        final var coordinates = place.getJSONObject("geometry").getJSONArray("coordinates");
        final double lon = coordinates.getDouble(0);
        final double lat = coordinates.getDouble(1);
        final String name =
            properties.optString("name:" + query.get("lang"), properties.optString("name"));
        boolean match = lon >= box[0] && lat >= box[1] && lon <= box[2] && lat <= box[3];
        if (query.containsKey("include"))
          match &= query.get("include").equals("osm." + properties.getString("osm_key") + "." +
                                               properties.getString("osm_value"));
        // Unlike Photon, which ranks fuzzy full-text matches, a place matches here only when its
        // lower-cased name contains every query word as a plain substring.
        for (String word : words)
          match &= name.toLowerCase(Locale.ROOT).contains(word);
        if (!match)
          continue;
        final var result = new JSONObject();
        if (!name.isEmpty())
          result.put("name", name);
        for (String key : new String[] {"osm_key", "osm_value", "osm_type", "osm_id"})
          result.put(key, properties.get(key));
        features.put(new JSONObject().put("type", "Feature")
                         .put("geometry", place.getJSONObject("geometry"))
                         .put("properties", result));
      }
      body = new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }
    catch (JSONException | RuntimeException bad)
    {
      code = 400;
      body = "{\"message\":" + JSONObject.quote(String.valueOf(bad.getMessage())) + "}";
    }
    final byte[] data = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, data.length);
    exchange.getResponseBody().write(data);
    exchange.close();
  }
}
