/*
 * Lets the user add a route stop found near the current route. A dialog collects an optional text
 * query, a category and a search radius. A background thread then splits the built route into
 * chunks by travelled distance and queries a Photon server once per padded bounding box. Each
 * returned place is projected onto its nearest route segment within the radius, deduplicated and
 * listed by distance along the route; picking one adds it as a stop on that segment's leg. The
 * path snapshot, radius and query text are instance state shared by the dialog, the worker thread
 * and the callbacks, and current() checks that the snapshot still matches the live route.
 */
package app.quadetix.routing;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.Config;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class RouteStopPicker
{
  /**
   * One search hit: leg is the leg index of the matched segment's end point, along is metres from
   * the route start to the projected point, and offset is metres from the place to that point.
   */
  public record Place(String name, double lat, double lon, int leg, double along, double offset)
  {
  }

  /**
   * Spinner entry k above zero filters by TAGS[k - 1] as an OSM key.value pair; entry 0 means no
   * category filter.
   */
  public static final String[] TAGS = {"amenity.fuel",          "tourism.hostel", "amenity.restaurant",
                                       "amenity.cafe",          "amenity.charging_station",
                                       "amenity.toilets"};
  public final Activity activity;
  // Flat route points: latitude, longitude and leg index for each point.
  public final double[] path;
  public final String[] labels;
  /**
   * Search radius in kilometres; the seek bar keeps it between 1 and 100.
   */
  public int maxKm = 1;
  /**
   * Set on the UI thread when Search is pressed and read later by query() on the worker thread.
   */
  public String queryText = "";

  public RouteStopPicker(Activity activity, double[] path)
  {
    this.activity = activity;
    this.path = path;
    labels = activity.getResources().getStringArray(R.array.route_stop_choices);
  }

  public static void show(Activity activity, Runnable plain)
  {
    final var path = Framework.nativeGetStopSearchPath();
    // Fewer than 6 doubles means fewer than two points, so there is no segment to search along;
    // the plain add-stop action runs instead.
    if (!Config.isPhotonEnabled() || path == null || path.length < 6)
    {
      plain.run();
      return;
    }
    new RouteStopPicker(activity, path).showChoices(plain);
  }

  public void showChoices(Runnable plain)
  {
    final var content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels, so a density of 2.0 gives 40 px of padding.
    final int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
    content.setPadding(pad, 0, pad, pad);

    final var query = new EditText(activity);
    query.setSingleLine();
    query.setHint(R.string.route_stop_query);
    content.addView(query);

    final var category = new Spinner(activity);
    category.setAdapter(
        new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
    content.addView(category);

    final var distance = new TextView(activity);
    distance.setText(activity.getString(R.string.route_stop_radius, maxKm));
    content.addView(distance);
    final var seek = new SeekBar(activity);
    // Radius from 1 to 100 km.
    seek.setMax(99);
    seek.setContentDescription(distance.getText());
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
        // Progress runs 0..99, so progress 0 gives 1 km and progress 99 gives 100 km.
        maxKm = progress + 1;
        distance.setText(activity.getString(R.string.route_stop_radius, maxKm));
        seek.setContentDescription(distance.getText());
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar)
      {}

      @Override
      public void onStopTrackingTouch(SeekBar bar)
      {}
    });
    content.addView(seek);

    final var scroll = new ScrollView(activity);
    scroll.addView(content);

    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.placepage_add_stop)
        .setView(scroll)
        .setNeutralButton(R.string.route_stop_location,
                          (dialog, which)
                              -> { plain.run(); })
        .setPositiveButton(R.string.search,
                           (dialog, which)
                               -> {
                             queryText = query.getText().toString().trim();
                             final int selected = category.getSelectedItemPosition();
                             // With no text and no category there is nothing to filter on, so the
                             // plain action runs instead of a search.
                             if (queryText.isEmpty() && selected == 0)
                               plain.run();
                             else
                               search(selected);
                           })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  // Approximate length in meters of the segment ending at the given point offset.
  public double segmentLength(int offset)
  {
    // The offset is the latitude slot of the segment's end point and offset - 3 is the previous
    // point, so the offset must be at least 3. Longitude degrees are scaled by the cosine of the
    // mean latitude and both axes are multiplied by 111195 metres per degree; two points 0.01
    // degrees of latitude apart give about 1112 m.
    final double meanLatitude = (path[offset] + path[offset - 3]) / 2;
    final double longitudeScale = Math.cos(Math.toRadians(meanLatitude));
    return Math.hypot(path[offset] - path[offset - 3],
                      deltaLon(path[offset + 1] - path[offset - 2]) * longitudeScale) *
           111195;
  }

  public void search(int category)
  {
    final var progress = new MaterialAlertDialogBuilder(activity)
                             .setTitle(labels[category])
                             .setMessage(R.string.route_stop_searching)
                             .setNegativeButton(android.R.string.cancel, null)
                             .show();
    final var cancelled = new AtomicBoolean();
    // Dismissing the progress dialog, whether by Cancel or otherwise, stops the worker before its
    // next chunk; a request already in flight still runs to its end.
    progress.setOnDismissListener(dialog -> cancelled.set(true));
    final var base = Config.getPhotonEndpoint();
    new Thread(() -> {
      final var results = new ArrayList<Place>();
      var success = false;
      try
      {
        final int points = path.length / 3;
        // travelled[i] is the cumulative distance in metres from the first point to point i, so
        // travelled[0] stays 0.
        final var travelled = new double[points];
        for (int index = 1; index < points; ++index)
          travelled[index] = travelled[index - 1] + segmentLength(index * 3);
        final double target = Math.max(10_000, maxKm * 2_000);
        // Chunks cover at least 10 km or twice the radius, and at least an eighth of the route. A
        // 200 km route with a 5 km radius gets a 25 km window, so about eight queries.
        final double window = Math.max(target, travelled[points - 1] / 8);
        final var unique = new HashMap<String, Place>();
        int start = 0;
        // Split the route into chunks and query each chunk's bounding box.
        for (int end = 1; end < points; ++end)
        {
          if (cancelled.get())
            return;
          // A chunk closes once it spans the window or reaches the last point. The next chunk
          // starts at this end point, so neighbouring boxes share a point and the route has no
          // gaps.
          if (travelled[end] - travelled[start] < window && end != points - 1)
            continue;
          searchBounds(base, category, start * 3, end * 3, travelled, unique);
          start = end;
        }
        // The map holds one entry per place key across all chunks, so places in overlapping boxes
        // appear once.
        results.addAll(unique.values());
        results.sort(Comparator.comparingDouble(Place::along));
        success = true;
      }
      catch (Exception error)
      {
        // Any failure, including a timeout or an oversized response, ends the whole search, and
        // the error message is shown.
        Log.w("RouteStops", "Place search failed", error);
      }
      final boolean finalSuccess = success;
      activity.runOnUiThread(() -> {
        // If the progress dialog is no longer showing, the user has already dismissed it, so no
        // result is shown.
        if (activity.isFinishing() || activity.isDestroyed() || !progress.isShowing())
          return;
        progress.dismiss();
        // If the route was rebuilt or planning ended during the search, the legs and distances no
        // longer match, so the results are dropped.
        if (!current())
          return;
        final var builder = new MaterialAlertDialogBuilder(activity).setTitle(labels[category]);
        if (!finalSuccess || results.isEmpty())
          builder.setMessage(finalSuccess ? R.string.route_stop_empty : R.string.route_stop_error)
              .setPositiveButton(android.R.string.ok, null);
        else
        {
          final var choices = new String[results.size()];
          for (int index = 0; index < choices.length; ++index)
            choices[index] =
                activity.getString(R.string.route_stop_result, results.get(index).name,
                                   results.get(index).offset / 1000,
                                   results.get(index).along / 1000);
          builder.setItems(choices,
                           (dialog, which)
                               -> {
                             var place = results.get(which);
                             // Checked again on tap because the route can change while the list is
                             // open.
                             if (current())
                               RoutingController.get().addStopOnLeg(place.name, place.lat, place.lon,
                                                                   place.leg);
                           });
        }
        builder.show();
      });
    }, "RouteStopSearch")
        .start();
  }

  public void searchBounds(String base, int category, int start, int end, double[] travelled,
                           Map<String, Place> unique) throws IOException, JSONException
  {
    final double startLon = path[start + 1];
    double minimumLon = startLon;
    double maximumLon = minimumLon;
    double minimumLat = path[start];
    double maximumLat = minimumLat;
    for (int offset = start; offset <= end; offset += 3)
    {
      // Longitudes are unwrapped relative to the first point to handle the antimeridian.
      final double longitude = startLon + deltaLon(path[offset + 1] - startLon);
      minimumLon = Math.min(minimumLon, longitude);
      maximumLon = Math.max(maximumLon, longitude);
      minimumLat = Math.min(minimumLat, path[offset]);
      maximumLat = Math.max(maximumLat, path[offset]);
    }
    // Pads the box by the radius: 1 km is about 0.009 degrees of latitude, clamped to the poles.
    final double deltaLatitude = maxKm * 1_000 / 111195.;
    final double south = Math.max(-90, minimumLat - deltaLatitude);
    final double north = Math.min(90, maximumLat + deltaLatitude);
    // Longitude degrees shrink toward the poles, so the padding uses the box's most poleward
    // latitude and is wide enough at every row. Near a pole the cosine nears zero and the box
    // widens past 360 degrees.
    final double latitude = Math.max(Math.abs(south), Math.abs(north));
    final double deltaLongitude = maxKm * 1_000 / (111195 * Math.cos(Math.toRadians(latitude)));
    final double west = minimumLon - deltaLongitude;
    final double east = maximumLon + deltaLongitude;
    // A box spanning the whole globe becomes a single world-wide query.
    if (east - west >= 360)
      query(base, category, -180, south, 180, north, travelled, unique);
    else
    {
      query(base, category, Math.max(-180, west), south, Math.min(180, east), north, travelled,
            unique);
      // A box crossing the antimeridian is split: with west at -185, the main query covers -180 to
      // east and this one covers 175 to 180.
      if (west < -180)
        query(base, category, west + 360, south, 180, north, travelled, unique);
      if (east > 180)
        query(base, category, -180, south, east - 360, north, travelled, unique);
    }
  }

  public boolean current()
  {
    // Array equality compares the stored snapshot with a fresh copy from the native side, so any
    // route change makes this false.
    return RoutingController.get().isPlanning() && RoutingController.get().isBuilt() &&
           Arrays.equals(path, Framework.nativeGetStopSearchPath());
  }

  public void query(String base, int category, double west, double south, double east,
                    double north, double[] travelled, Map<String, Place> places)
      throws IOException, JSONException
  {
    // Trailing slashes are stripped so the base always gets exactly one slash before api/.
    final var uri = Uri.parse(base.replaceAll("/+$", "") + "/api/")
                        .buildUpon()
                        .appendQueryParameter("bbox", west + "," + south + "," + east + "," + north)
                        .appendQueryParameter("limit", "100")
                        .appendQueryParameter("lang", Locale.getDefault().getLanguage());
    if (!queryText.isEmpty())
      uri.appendQueryParameter("q", queryText);
    if (category != 0)
      uri.appendQueryParameter("include", "osm." + TAGS[category - 1]);

    final var connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    try (var reader = new BufferedReader(
             new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
    {
      final var response = new StringBuilder();
      final var buffer = new char[8192];
      int read;
      while ((read = reader.read(buffer)) != -1)
      {
        // Responses over 2,000,000 characters abort with an IOException, which fails the whole
        // search.
        if (response.length() + read > 2_000_000)
          throw new IOException("Response too large");
        response.append(buffer, 0, read);
      }
      final var features = new JSONObject(response.toString()).getJSONArray("features");
      for (int index = 0; index < features.length(); ++index)
      {
        final var feature = features.getJSONObject(index);
        final var properties = feature.getJSONObject("properties");
        // The include parameter is also checked locally, so only features whose key and value
        // exactly match the selected tag are kept.
        if (category != 0 &&
            !TAGS[category - 1].equals(properties.optString("osm_key") + "." +
                                       properties.optString("osm_value")))
          continue;
        final var coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
        // GeoJSON coordinates are ordered longitude first, then latitude.
        final double latitude = coordinates.getDouble(1);
        final double longitude = coordinates.getDouble(0);
        // The OSM type and id identify the place when present; otherwise its coordinates and name
        // act as the key.
        final var key =
            properties.has("osm_id")
                ? properties.optString("osm_type") + ":" + properties.getString("osm_id")
                : latitude + "," + longitude + "," + properties.optString("name");
        // The first hit for a key wins. The projection below covers the whole path, so a repeat
        // from another chunk would give the same result.
        if (places.containsKey(key))
          continue;

        // Find the nearest route segment within the radius, projecting the place onto it.
        Place best = null;
        double offset = maxKm * 1_000.;
        final double longitudeScale = Math.cos(Math.toRadians(latitude));
        // Each step treats the segment from point - 3 to point as a vector in local metres, with
        // its start as the origin.
        for (int point = 3; point < path.length; point += 3)
        {
          final double pathX = deltaLon(path[point + 1] - path[point - 2]) * longitudeScale *
                               111195;
          final double pathY = (path[point] - path[point - 3]) * 111195;
          final double placeX = deltaLon(longitude - path[point - 2]) * longitudeScale * 111195;
          final double placeY = (latitude - path[point - 3]) * 111195;
          final double length = pathX * pathX + pathY * pathY;
          // The place is projected onto the segment and the fraction is clamped to 0..1, so the
          // nearest point never leaves the segment. A zero-length segment uses its start point.
          double fraction =
              length == 0 ? 0 : Math.max(0, Math.min(1, (placeX * pathX + placeY * pathY) / length));
          final double distance = Math.hypot(placeX - pathX * fraction, placeY - pathY * fraction);
          // Segments beyond the radius are skipped, which drops rectangle-corner hits. A later
          // segment replaces the best only if it is strictly closer, so ties keep the earlier
          // segment.
          if (distance > maxKm * 1_000 || best != null && distance >= offset)
            continue;
          offset = distance;
          best = new Place(properties.optString("name", labels[category]), latitude, longitude,
                           (int) path[point + 2],
                           travelled[point / 3 - 1] +
                               (travelled[point / 3] - travelled[point / 3 - 1]) * fraction,
                           offset);
        }
        // A place with no segment within the radius is not added.
        if (best != null)
          places.put(key, best);
      }
    }
    finally
    {
      connection.disconnect();
    }
  }

  // Normalizes a longitude difference to the range [-180, 180).
  public static double deltaLon(double x)
  {
    // Holds for inputs above -540, which covers any difference of two valid longitudes. Example:
    // 350 becomes 890 % 360 - 180 = -10, and -190 becomes 170.
    return (x + 540) % 360 - 180;
  }
}
