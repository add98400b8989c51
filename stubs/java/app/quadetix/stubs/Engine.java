/*
 * Engine stand-in (see README): the state that the native map engine keeps (map centre, built
 * route), shared by the Robolectric shadows in this package.
 */
package app.quadetix.stubs;

public final class Engine
{
  public static double centreLat = 48.8566;
  public static double centreLon = 2.3522;
  public static double[] path;

  private Engine() {}

  static boolean buildRoute(double[] points)
  {
    path = new double[points.length / 2 * 3];
    for (int i = 0; i < points.length / 2; ++i)
    {
      path[3 * i] = points[2 * i];
      path[3 * i + 1] = points[2 * i + 1];
      path[3 * i + 2] = Math.max(0, i - 1);
    }
    return true;
  }
}
