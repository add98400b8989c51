/*
 * Tests the map activity's add-stop picker against a PhotonStub search server, on a route A → B →
 * C planned afresh in setUp. The helpers build on one another: open presses add_stop and takes the
 * newest dialog. choose fills the choices dialog's text field, category spinner and distance bar,
 * then presses Search. search then polls until a result list or message dialog replaces the
 * progress dialog. RoutingController is a process-wide singleton, so every test replans in setUp
 * after Engine.reset and reads the outcome back through names().
 */
package app.quadetix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingController.RoutePoint;
import app.quadetix.sdk.util.Config;
import app.quadetix.stubs.Engine;
import app.quadetix.stubs.PhotonStub;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RouteStopPickerTest
{
  /**
   * The controller is shared by all tests and instances, so each test depends on setUp replanning
   * the route rather than on a fresh object.
   */
  private final RoutingController mRouting = RoutingController.get();
  private PhotonStub mPhoton;
  private MwmActivity mActivity;

  @Before
  public void setUp() throws Exception
  {
    Engine.reset();
    mPhoton = PhotonStub.start();
    Config.init(RuntimeEnvironment.getApplication());
    // Photon search is switched on against this run's server;
    // addsMapCentreWithoutPhotonOrSearchTerms later turns it off to take the path that needs no
    // search.
    Config.setPhoton(true, mPhoton.url());
    // A route of about 100 km: 50 km north, then 50 km east.
    mRouting.planRoute(new RoutePoint("A", 48, 2), new RoutePoint("C", 48.45, 2.68));
    // B sits at the corner between the northward and eastward segments, on leg 0, so the route
    // becomes A→B (leg 0) and B→C (leg 1).
    mRouting.addStopOnLeg("B", 48.45, 2, 0);
    mActivity = Robolectric.buildActivity(MwmActivity.class).setup().get();
  }

  @After
  public void tearDown()
  {
    mPhoton.stop();
  }

  @Test
  public void addsCafeFoundAlongTheRoute() throws Exception
  {
    // Empty text, category index 4 and 5 km (bar progress 4) must yield these seven places in this
    // order; places() keeps only the text before each item's first comma.
    final var list = search("", 4, 5).getListView();
    assertEquals(List.of("Cafe de la Place", "Cafe des Champs", "Cafe du Pont", "Station Cafe",
                         "Cafe du Carrefour", "Cafe des Vignes", "Cafe du Marche"), places(list));
    // Position 4 in the list above is "Cafe du Carrefour"; it is inserted between B and C.
    list.performItemClick(null, 4, 4);
    assertEquals("[A, B, Cafe du Carrefour, C]", names());
    // The rebuilt route reaches the cafe at the end of leg 1.
    final double[] path = Framework.nativeGetStopSearchPath();
    // The path is flat triples; a triple matches when lat, lon and third value together differ
    // from 48.47, 2.05 and 1 by less than 1e-9.
    assertTrue(IntStream.range(0, path.length / 3).anyMatch(
        i -> Math.abs(path[3 * i] - 48.47) + Math.abs(path[3 * i + 1] - 2.05) + Math.abs(path[3 * i + 2] - 1) < 1e-9));
    // After a stop is added, the add_stop button must be shown again.
    assertEquals(View.VISIBLE, mActivity.findViewById(R.id.add_stop).getVisibility());
  }

  @Test
  public void findsByNameAndReportsEmptyAndFailedSearches() throws Exception
  {
    assertEquals(List.of("Moulin Bakery"), places(search("moulin", 0, 1).getListView()));
    // A term with no match gives a message dialog instead of a list, with the route_stop_empty
    // text.
    assertEquals(mActivity.getString(R.string.route_stop_empty), message(search("Nowhere", 0, 1)));
    // Once the server is stopped, the next search must report route_stop_error rather than an
    // empty result.
    mPhoton.stop();
    assertEquals(mActivity.getString(R.string.route_stop_error), message(search("", 4, 1)));
  }

  @Test
  public void addsMapCentreWithoutPhotonOrSearchTerms() throws Exception
  {
    ((AlertDialog) open()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    choose("", 0, 5);
    Config.setPhoton(false, mPhoton.url());
    mActivity.findViewById(R.id.add_stop).performClick();
    // Three centre entries are expected: one from the neutral button, one from Search with empty
    // text and category 0, and one from add_stop with Photon off.
    assertEquals("[A, B, Map centre, Map centre, Map centre, C]", names());
  }

  @Test
  public void dropsResultsWhenTheRouteChangesDuringTheSearch() throws Exception
  {
    // choose runs only the click, so the progress dialog is up and the search is still pending
    // when the route changes.
    choose("", 4, 1);
    final var progress = ShadowDialog.getLatestDialog();
    mRouting.addStopOnLeg("D", 48.2, 2, 0);
    // Polls at most 500 times, about 20 ms each, so the wait is bounded near 10 s.
    for (int i = 0; i < 500 && progress.isShowing(); ++i)
      idle();
    assertFalse(progress.isShowing());
    // No result dialog followed, so the newest dialog is still the progress one and the stale
    // results were dropped.
    assertEquals(progress, ShadowDialog.getLatestDialog());
  }

  private String names()
  {
    // Yields the point names in route order, e.g. "[A, B, C]".
    return mRouting.getPoints().stream().map(RoutePoint::name).toList().toString();
  }

  private Dialog open()
  {
    mActivity.findViewById(R.id.add_stop).performClick();
    return ShadowDialog.getLatestDialog();
  }

  private static List<String> places(ListView list)
  {
    final List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getCount(); ++i)
      names.add(list.getItemAtPosition(i).toString().split(",")[0]);
    return names;
  }

  /// Fills in the choices dialog and presses Search.
  private void choose(String text, int category, int km)
  {
    final var choices = (AlertDialog) open();
    final var root = choices.getWindow().getDecorView();
    find(root, EditText.class).setText(text);
    find(root, Spinner.class).setSelection(category);
    // The bar is zero-based, so 1 km is progress 0 and 5 km is progress 4.
    find(root, SeekBar.class).setProgress(km - 1);
    // Lets the spinner and bar changes be handled before Search reads them.
    ShadowLooper.idleMainLooper();
    choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the click alone, so the search's answer waits for the next idle.
    ShadowLooper.shadowMainLooper().runOneTask();
  }

  /// Searches and waits for the dialog that follows the progress dialog.
  private AlertDialog search(String text, int category, int km) throws Exception
  {
    choose(text, category, km);
    final var progress = ShadowDialog.getLatestDialog();
    // Polls until a different dialog becomes the newest, up to 500 rounds.
    for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; ++i)
      idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message(AlertDialog dialog)
  {
    // Message dialogs carry no list view, which separates them from result lists.
    assertNull(dialog.getListView());
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static void idle() throws InterruptedException
  {
    // The sleep gives the server thread time to answer before the main looper drains what was
    // posted to it.
    Thread.sleep(20);
    ShadowLooper.idleMainLooper();
  }

  private static <T extends View> T find(View view, Class<T> type)
  {
    // The search is depth-first and pre-order and returns the first view of the type, or null when
    // the tree has none.
    if (type.isInstance(view))
      return type.cast(view);
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); ++i)
      {
        final T found = find(group.getChildAt(i), type);
        if (found != null)
          return found;
      }
    return null;
  }
}
