/*
 * Plans a route through a start, any stops and a finish, has the engine build it, and keeps the
 * planning, built and navigating state. Leg k runs from route point k to route point k + 1, which
 * is the leg index the engine writes into the stop search path.
 */
package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.Framework;

import java.util.ArrayList;
import java.util.List;

public final class RoutingController
{
  public record RoutePoint(String name, double lat, double lon) {}

  private static final RoutingController INSTANCE = new RoutingController();

  private final List<RoutePoint> mPoints = new ArrayList<>();
  private boolean mPlanning;
  private boolean mBuilt;
  private boolean mNavigating;
  @Nullable
  private Runnable mListener;

  private RoutingController() {}

  @NonNull
  public static RoutingController get()
  {
    return INSTANCE;
  }

  public boolean isPlanning() { return mPlanning; }

  public boolean isBuilt() { return mBuilt; }

  public boolean isNavigating() { return mNavigating; }

  @NonNull
  public List<RoutePoint> getPoints()
  {
    return new ArrayList<>(mPoints);
  }

  /// Called after every change of the route state, on the thread that made it.
  public void setListener(@Nullable Runnable listener)
  {
    mListener = listener;
  }

  /// Starts planning a route from start to finish and builds it.
  public void planRoute(@NonNull RoutePoint start, @NonNull RoutePoint finish)
  {
    mPoints.clear();
    mPoints.add(start);
    mPoints.add(finish);
    mPlanning = true;
    mNavigating = false;
    build();
  }

  /// Inserts a stop on the given leg, between its two route points, and rebuilds the route.
  public void addStopOnLeg(@NonNull String name, double lat, double lon, int leg)
  {
    if (!mPlanning)
      return;
    mPoints.add(Math.max(1, Math.min(leg + 1, mPoints.size() - 1)), new RoutePoint(name, lat, lon));
    build();
  }

  public void startNavigation()
  {
    if (mPlanning && mBuilt)
      mNavigating = true;
    notifyListener();
  }

  public void cancel()
  {
    mPoints.clear();
    mPlanning = mBuilt = mNavigating = false;
    notifyListener();
  }

  private void build()
  {
    double[] points = new double[mPoints.size() * 2];
    for (int i = 0; i < mPoints.size(); ++i)
    {
      points[2 * i] = mPoints.get(i).lat();
      points[2 * i + 1] = mPoints.get(i).lon();
    }
    mBuilt = Framework.nativeBuildRoute(points);
    notifyListener();
  }

  private void notifyListener()
  {
    if (mListener != null)
      mListener.run();
  }
}
