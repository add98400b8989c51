/*
 * Tests OnlineRouting and ValhallaTransport against a ValhallaStub server that the tests can make
 * slow, busy or stopped. nativeConfigure switches online routing on with the server's endpoint;
 * plan() then builds A→C through the controller. statusText reports the outcome: a preview, a
 * fallback with its reason, or a failure. The transport tests read the status codes that
 * Request.await returns: 0 while the request is pending, 1 for a route, 2 after cancel and 4 for a
 * 429 reply.
 */
package app.quadetix.sdk.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.R;
import app.quadetix.sdk.routing.RoutingController.RoutePoint;
import app.quadetix.stubs.Engine;
import app.quadetix.stubs.ValhallaStub;

import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineRoutingTest
{
  /**
   * A request body holding the same two endpoints that plan() uses.
   */
  private static final String BODY = "{\"locations\":[{\"lat\":48,\"lon\":2},{\"lat\":48.45,\"lon\":2.68}]}";
  private final Context mContext = RuntimeEnvironment.getApplication();
  private final RoutingController mRouting = RoutingController.get();
  private ValhallaStub mValhalla;

  @Before
  public void setUp() throws Exception
  {
    Engine.reset();
    mValhalla = ValhallaStub.start();
  }

  @After
  public void tearDown()
  {
    mValhalla.stop();
  }

  @Test
  public void normalizesEndpoints()
  {
    // A trailing slash gets "route" appended, and a last segment of "status" is replaced by
    // "route".
    assertEquals("https://routing.example/v1/route",
                 OnlineRouting.normalizeEndpoint("https://routing.example/v1/"));
    assertEquals("https://routing.example/v1/route",
                 OnlineRouting.normalizeEndpoint("https://routing.example/v1/status"));
    // Both a plain-http endpoint and one with a query string are refused with
    // IllegalArgumentException.
    for (String refused : new String[] {"http://routing.example/route", "https://routing.example/route?key=1"})
      assertThrows(IllegalArgumentException.class, () -> OnlineRouting.normalizeEndpoint(refused));
  }

  @Test
  public void buildsTheRouteThroughTheOnlineService()
  {
    // The call returns true when it accepts the endpoint.
    assertTrue(OnlineRouting.nativeConfigure(true, mValhalla.endpoint(), false));
    plan();
    assertTrue(mRouting.isBuilt());
    assertEquals(mContext.getString(R.string.online_route_preview), OnlineRouting.statusText(mContext));
    // The service's route turns at 48.45, 2, where a straight leg would not pass.
    final double[] path = Framework.nativeGetStopSearchPath();
    // Only lat and lon are compared here; the third value of each triple is ignored.
    assertTrue(IntStream.range(0, path.length / 3)
                   .anyMatch(i -> Math.abs(path[3 * i] - 48.45) + Math.abs(path[3 * i + 1] - 2) < 1e-9));
  }

  @Test
  public void fallsBackWhenTheServiceIsBusyOrStopped()
  {
    OnlineRouting.nativeConfigure(true, mValhalla.endpoint(), false);
    // The server answers with status 503; the route is still built, and the status names the busy
    // reason.
    mValhalla.busy = 503;
    plan();
    assertTrue(mRouting.isBuilt());
    assertEquals(fallback(R.string.online_route_reason_busy), OnlineRouting.statusText(mContext));
    // With the server gone, the route is again built without it, but the reason changes to the
    // service one.
    mValhalla.stop();
    plan();
    assertTrue(mRouting.isBuilt());
    assertEquals(fallback(R.string.online_route_reason_service), OnlineRouting.statusText(mContext));
  }

  @Test
  public void onlineOnlyFailsAndSaysSoWhileNavigating()
  {
    // The third argument is true in the only test that expects the route to stay unbuilt when the
    // service fails.
    OnlineRouting.nativeConfigure(true, mValhalla.endpoint(), true);
    plan();
    mRouting.startNavigation();
    mValhalla.stop();
    // Adding a stop while navigating forces a rebuild, and the rebuild fails because the server is
    // stopped.
    mRouting.addStopOnLeg("B", 48.2, 2, 0);
    assertFalse(mRouting.isBuilt());
    final String failed = mContext.getString(R.string.online_route_service_failed);
    // During navigation the rebuild-failed line comes first, then the service failure, joined by a
    // newline.
    assertEquals(mContext.getString(R.string.online_route_rebuild_failed) + "\n" + failed,
                 OnlineRouting.statusText(mContext));
    mRouting.cancel();
    plan();
    // Outside navigation only the service failure line is shown.
    assertEquals(failed, OnlineRouting.statusText(mContext));
  }

  @Test
  public void transportAnswersBodyCancelAndBusy() throws Exception
  {
    final var request = ValhallaTransport.start(mValhalla.endpoint(), BODY);
    assertEquals(1, finish(request));
    // The returned trip has one leg for the body's two locations.
    assertEquals(1, new JSONObject(request.getBody()).getJSONObject("trip").getJSONArray("legs").length());
    final var cancelled = ValhallaTransport.start(mValhalla.endpoint(), BODY);
    // Cancelling before completion makes await return 2.
    cancelled.cancel();
    assertEquals(2, finish(cancelled));
    // A route that takes the service more than a second still arrives within the deadline.
    mValhalla.delay = 1500;
    // A delay of 1500 ms makes await(1000) time out with 0 at least once, so finish loops again
    // before it gets 1.
    assertEquals(1, finish(ValhallaTransport.start(mValhalla.endpoint(), BODY)));
    mValhalla.delay = 0;
    // The delay is cleared first, so the 4 comes from the 429 reply and not from a timeout.
    mValhalla.busy = 429;
    assertEquals(4, finish(ValhallaTransport.start(mValhalla.endpoint(), BODY)));
  }

  private void plan()
  {
    mRouting.planRoute(new RoutePoint("A", 48, 2), new RoutePoint("C", 48.45, 2.68));
  }

  private String fallback(int reason)
  {
    return mContext.getString(R.string.online_route_fallback, mContext.getString(reason));
  }

  private static int finish(ValhallaTransport.Request request)
  {
    int status;
    // Each await waits up to 1000 ms and returns 0 while the request is pending; the loop has no
    // overall limit.
    while ((status = request.await(1000)) == 0)
      ;
    return status;
  }
}
