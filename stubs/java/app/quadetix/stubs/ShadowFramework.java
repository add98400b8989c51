/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers Framework's native methods from Engine's state.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.Framework;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Framework.class)
public class ShadowFramework
{
  @Implementation
  protected static double[] nativeGetScreenRectCenter()
  {
    return new double[] {Engine.centreLat, Engine.centreLon};
  }

  @Implementation
  protected static double[] nativeGetStopSearchPath()
  {
    return Engine.path == null ? null : Engine.path.clone();
  }

  @Implementation
  protected static boolean nativeBuildRoute(double[] points)
  {
    return Engine.buildRoute(points);
  }
}
