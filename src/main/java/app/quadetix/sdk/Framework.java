/*
 * Entry points of the native map engine. The engine keeps the map viewport and the built route;
 * here it is the engine stand-in in stubs/ (see README).
 */
package app.quadetix.sdk;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public final class Framework
{
  private Framework() {}

  /// The built route as flat triples of latitude, longitude and leg index, or null without one.
  @Nullable
  public static native double[] nativeGetStopSearchPath();

  /// Builds a route through the points, given as flat latitude and longitude pairs.
  public static native boolean nativeBuildRoute(@NonNull double[] points);

  /// The centre of the map viewport as latitude and longitude.
  @NonNull
  public static native double[] nativeGetScreenRectCenter();
}
