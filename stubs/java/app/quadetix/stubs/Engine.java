/*
 * Engine stand-in (see README): the state that the native map engine keeps (map centre, built
 * route, online routing settings and the status of the last build), shared by the Robolectric
 * shadows in this package, and its router. The router asks the online service through
 * ValhallaTransport when online routing is enabled and otherwise, or when that fails and offline
 * routing is allowed, joins the route points with straight legs.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.routing.OnlineRouting;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.ValhallaTransport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Engine
{
  /// Fallback reason (OnlineRouting.statusText's table) for each transport status from 2 to 5:
  /// cancelled is an unknown reason, then timeout, busy and service failure.
  private static final int[] REASONS = {0, 0, 6, 2, 3, 1};
  private static final int REASON_INVALID = 4;
  private static final int FAILURE_SERVICE = 1;

  public static double centreLat = 48.8566;
  public static double centreLon = 2.3522;
  /// The built route as flat latitude, longitude and leg triples, or null without one.
  public static double[] path;
  static boolean onlineEnabled;
  static boolean onlineOnly;
  static String endpoint = "";
  /// {1 when the route came from the online service, fallback reason, failure code}.
  static int[] status = new int[3];

  private Engine() {}

  /// Clears the route, the online routing settings and the routing controller, for tests.
  public static void reset()
  {
    RoutingController.get().cancel();
    path = null;
    onlineEnabled = onlineOnly = false;
    endpoint = "";
    status = new int[3];
  }

  static boolean configure(boolean enabled, String value, boolean only)
  {
    try
    {
      endpoint = OnlineRouting.normalizeEndpoint(value);
    }
    catch (IllegalArgumentException refused)
    {
      return false;
    }
    onlineEnabled = enabled;
    onlineOnly = only;
    return true;
  }

  static boolean buildRoute(double[] points)
  {
    status = new int[3];
    double[][] legs = onlineEnabled ? online(points) : null;
    if (legs != null)
      status[0] = 1;
    else if (onlineEnabled && onlineOnly)
    {
      status[2] = FAILURE_SERVICE;
      path = null;
      return false;
    }
    else
    {
      legs = new double[points.length / 2 - 1][];
      for (int leg = 0; leg < legs.length; ++leg)
        legs[leg] = new double[] {points[2 * leg], points[2 * leg + 1], points[2 * leg + 2],
                                  points[2 * leg + 3]};
    }
    path = trace(legs);
    return true;
  }

  /// The legs' shapes from the online service, or null with the fallback reason in status[1].
  private static double[][] online(double[] points)
  {
    final var locations = new JSONArray();
    final ValhallaTransport.Request request;
    try
    {
      for (int i = 0; i < points.length; i += 2)
        locations.put(new JSONObject().put("lat", points[i]).put("lon", points[i + 1]));
      request = ValhallaTransport.start(
          endpoint, new JSONObject().put("locations", locations).put("costing", "auto").toString());
    }
    catch (JSONException unused)
    {
      status[1] = REASON_INVALID;
      return null;
    }
    int result;
    while ((result = request.await(1000)) == 0)
      ;
    if (result != 1)
    {
      status[1] = REASONS[result];
      return null;
    }
    try
    {
      final var answer = new JSONObject(request.getBody()).getJSONObject("trip").getJSONArray("legs");
      if (answer.length() != points.length / 2 - 1)
        throw new JSONException("Leg count");
      final var legs = new double[answer.length()][];
      for (int leg = 0; leg < legs.length; ++leg)
        if ((legs[leg] = decode(answer.getJSONObject(leg).getString("shape"))).length < 4)
          throw new JSONException("Short shape");
      return legs;
    }
    catch (JSONException | RuntimeException unreadable)
    {
      status[1] = REASON_INVALID;
      return null;
    }
  }

  /// Decodes a polyline of precision 6 into flat latitude and longitude pairs.
  static double[] decode(String shape)
  {
    final List<Double> values = new ArrayList<>();
    final int[] last = new int[2];
    for (int index = 0; index < shape.length();)
      for (int axis = 0; axis < 2; ++axis)
      {
        int value = 0;
        int bits;
        int shift = 0;
        do
        {
          bits = shape.charAt(index++) - 63;
          value |= (bits & 0x1f) << shift;
          shift += 5;
        } while (bits >= 0x20);
        last[axis] += (value & 1) != 0 ? ~(value >> 1) : value >> 1;
        values.add(last[axis] / 1e6);
      }
    return values.stream().mapToDouble(Double::doubleValue).toArray();
  }

  /// Flat latitude, longitude and leg triples along the legs (each a flat latitude and longitude
  /// polyline), with a point about every kilometre; a leg's points after its first carry its index.
  private static double[] trace(double[][] legs)
  {
    final List<Double> values = new ArrayList<>(List.of(legs[0][0], legs[0][1], 0.0));
    for (int leg = 0; leg < legs.length; ++leg)
      for (int i = 2; i < legs[leg].length; i += 2)
      {
        final double lat = legs[leg][i - 2];
        final double lon = legs[leg][i - 1];
        final double dLat = legs[leg][i] - lat;
        final double dLon = legs[leg][i + 1] - lon;
        final double metres =
            Math.hypot(dLat, dLon * Math.cos(Math.toRadians(lat + dLat / 2))) * 111195;
        final int steps = Math.max(1, (int) Math.ceil(metres / 1000));
        for (int step = 1; step <= steps; ++step)
          values.addAll(List.of(lat + dLat * step / steps, lon + dLon * step / steps, (double) leg));
      }
    return values.stream().mapToDouble(Double::doubleValue).toArray();
  }
}
