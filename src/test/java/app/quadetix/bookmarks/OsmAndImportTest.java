/*
 * Drives the OsmAnd import flow end to end under Robolectric. Files are written to a temporary
 * folder and opened either directly on the import screen or as shares to the map screen. Tests
 * wait on the import model's busy flag or on started activities while idling the main looper, so
 * that posted work runs. Then they read the on-screen texts, row tints and the categories
 * BookmarkManager ends up holding.
 */
package app.quadetix.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.maplayer.SavedPlacesLayersView;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.stubs.BookmarkStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OsmAndImportTest {
  /**
   * Five waypoints. Cafe and Deli are typed Food, Pump is typed Fuel, and Home has no type, so the
   * test expects it in the "OsmAnd favourites" group. Bad has a non-numeric latitude and is the
   * one waypoint that cannot be imported. Cafe's position matches CAFE's waypoint, which makes it
   * the duplicate.
   */
  private static final String GROUPS = "<wpt lat='1' lon='2'><name>Cafe</name><type>Food</type><extensions>"
      + "<osmand:icon>restaurant</osmand:icon><osmand:color>#cc2222</osmand:color></extensions></wpt>"
      + "<wpt lat='1.5' lon='2'><name>Deli</name><type>Food</type></wpt>"
      + "<wpt lat='3' lon='4'><name>Pump</name><type>Fuel</type><extensions>"
      + "<osmand:color>#ff2222cc</osmand:color></extensions></wpt>"
      + "<wpt lat='5' lon='6'><name>Home</name></wpt><wpt lat='north' lon='6'><name>Bad</name></wpt>";
  /**
   * A plain list whose metadata name, Saved, becomes the category name the tests expect.
   */
  private static final String CAFE = "<metadata><name>Saved</name></metadata><wpt lat='1' lon='2'><name>Cafe</name></wpt>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() {
    BookmarkStore.reset();
  }

  /**
   * The creator attribute decides the outcome here: OsmAnd files go to the import screen, while
   * files from another creator are treated as plain lists.
   */
  private static String gpx(String creator, String body) {
    return "<gpx creator='" + creator + "' xmlns:osmand='https://osmand.net'>" + body + "</gpx>";
  }

  private Uri file(String name, String text) throws Exception {
    File file = folder.newFile(name);
    Files.writeString(file.toPath(), text);
    return Uri.fromFile(file);
  }

  /**
   * Polls every 10 ms for up to 5 s, idling the main looper on each pass so posted callbacks run;
   * running past the deadline fails the assertion.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue(System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
    }
  }

  /**
   * Depth-first list of a view and all its descendants, parents before children.
   */
  private static List<View> views(View view) {
    List<View> all = new ArrayList<>(List.of(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        all.addAll(views(((ViewGroup) view).getChildAt(i)));
    return all;
  }

  private static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    for (View view : views(activity.findViewById(R.id.fragment_container)))
      if (view instanceof TextView)
        texts.add(((TextView) view).getText().toString());
    return texts;
  }

  /**
   * Matches by prefix, so a row can be found by its leading words; throws AssertionError with the
   * text when nothing matches.
   */
  private static View find(Activity activity, String text) {
    for (View view : views(activity.findViewById(R.id.fragment_container)))
      if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
        return view;
    throw new AssertionError(text);
  }

  /**
   * Starts the import screen with the Uris in the "documents" extra. It then fetches the
   * activity-scoped model, the same instance the screen uses, and waits until its busy flag clears
   * before anything is checked.
   */
  private static OsmAndImportActivity open(Uri... documents) throws InterruptedException {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), OsmAndImportActivity.class)
        .putParcelableArrayListExtra("documents", new ArrayList<>(List.of(documents)));
    OsmAndImportActivity activity = Robolectric.buildActivity(OsmAndImportActivity.class, intent).setup().get();
    OsmAndImportModel model = new ViewModelProvider(activity).get(OsmAndImportModel.class);
    await(() -> !model.busy);
    return activity;
  }

  /**
   * The row's icon is the first child of the row's parent, beside the text.
   */
  private static int tint(View row) {
    return ((ImageView) ((ViewGroup) row.getParent()).getChildAt(0)).getImageTintList().getDefaultColor();
  }

  @Test
  public void importsTheTickedGroupsAndShowsThemInTheLayersPanel() throws Exception {
    var app = RuntimeEnvironment.getApplication();
    // Saves CAFE first, so the later OsmAnd file's Cafe counts as already saved.
    BookmarkManager.INSTANCE.importBookmarksFiles(app.getContentResolver(), List.of(file("saved.gpx", gpx("Other", CAFE))),
        folder.newFolder());
    var activity = open(file("favourites.gpx", gpx("OsmAnd", GROUPS)));
    assertEquals("Import from OsmAnd", activity.getSupportActionBar().getTitle());
    assertTrue(texts(activity).contains("Choose the groups to import. 1 waypoints cannot be imported."));
    // 2 places: Cafe and Deli; Cafe is the saved one. Home, having no type, lands in the OsmAnd
    // favourites group.
    View food = find(activity, "Food: 2 places, 1 already saved");
    View fuel = find(activity, "Fuel: 1 places, 0 already saved");
    find(activity, "OsmAnd favourites: 1 places, 0 already saved");
    // The six-digit #cc2222 gains full alpha, and #ff2222cc is read with alpha first, giving
    // 0xFF2222CC.
    assertEquals(0xFFCC2222, tint(food));
    assertEquals(0xFF2222CC, tint(fuel));
    // Tapping the Fuel row unticks it, so Pump is left out of the import.
    fuel.performClick();
    find(activity, "Import selected").performClick();
    // Deli and Home are imported, Cafe is skipped as a duplicate, and Bad cannot be imported.
    assertTrue(texts(activity).contains("Imported 2 places, skipped 1 duplicates and 1 waypoints that cannot be imported."));
    find(activity, "View layers").performClick();
    // View layers starts the map screen and finishes the import screen; replaying that intent on
    // MwmActivity must open the layers dialog.
    Intent back = shadowOf(activity).getNextStartedActivity();
    assertTrue(activity.isFinishing());
    Robolectric.buildActivity(MwmActivity.class, back).setup();
    ShadowLooper.idleMainLooper();
    var panel = (SavedPlacesLayersView) views(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
        .filter(view -> view instanceof SavedPlacesLayersView).findFirst().get();
    List<String> names = new ArrayList<>();
    for (BookmarkCategory category : panel.visibleRows)
      names.add(category.getName() + " " + category.getBookmarksCount());
    // Food holds 1 because Cafe was skipped, and no Fuel list exists because its group was
    // unticked.
    assertEquals(List.of("Saved 1", "Food 1", "OsmAnd favourites 1"), names);
    // Adapter position 0 is not a category, so position 2 is the second list, Food; its icon is
    // the food drawable tinted with the group's colour.
    var row = (SavedPlacesLayersView.PlaceHolder) panel.rows.findViewHolderForAdapterPosition(2);
    assertEquals("Food", row.name.getText().toString());
    assertEquals(0xFFCC2222, row.icon.getImageTintList().getDefaultColor());
    assertEquals(R.drawable.ic_bookmark_food, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void previewsEveryGpxOfABackup() throws Exception {
    // A backup with two favourites files whose creator is empty, plus an empty notes.txt. Both
    // groups are still expected in the preview, and the text entry is left out.
    File zip = folder.newFile("backup.zip");
    try (var out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String type : new String[] {"Food", "Fuel"}) {
        out.putNextEntry(new ZipEntry("favourites/" + type + ".gpx"));
        out.write(gpx("", "<wpt lat='1' lon='2'><type>" + type + "</type><extensions>"
            + "<osmand:icon>x</osmand:icon></extensions></wpt>").getBytes());
      }
      out.putNextEntry(new ZipEntry("notes.txt"));
    }
    var activity = open(Uri.fromFile(zip));
    // Clicking both rows unticks every group, so Import selected turns disabled.
    find(activity, "Food: 1 places").performClick();
    find(activity, "Fuel: 1 places").performClick();
    assertFalse(find(activity, "Import selected").isEnabled());
  }

  @Test
  public void explainsWhyFilesCannotBeImported() throws Exception {
    // Three ways to fail: a non-OsmAnd file, an OsmAnd file with no waypoints, and a file that is
    // not GPX at all; each shows its own message.
    var plain = open(file("plain.gpx", gpx("Other", CAFE)));
    assertTrue(texts(plain).contains("These files are not OsmAnd favourites or an OsmAnd backup."));
    assertTrue(texts(open(file("empty.gpx", gpx("OsmAnd", "")))).contains("The OsmAnd files hold no places to import."));
    assertTrue(texts(open(file("notes.txt", "Cafe at 1, 2"))).contains("The files could not be read."));
    find(plain, "Cancel").performClick();
    assertTrue(plain.isFinishing());
  }

  @Test
  public void sharedFilesOpenTheImportScreenOrBecomeLists() throws Exception {
    Uri osmand = file("favourites.gpx", gpx("OsmAnd", GROUPS));
    // One share carries an OsmAnd file and a plain file. Only the OsmAnd one is passed to the
    // import screen, while the plain one is loaded straight away as the list Saved.
    var intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
        new ArrayList<>(List.of(osmand, file("saved.gpx", gpx("Other", CAFE)))));
    var controller = Robolectric.buildActivity(MwmActivity.class, intent).setup();
    // The routing finishes after the activity is set up, so the test waits for the started
    // activity instead of reading it at once.
    await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
    Intent started = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(OsmAndImportActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(List.of(osmand), started.getParcelableArrayListExtra("documents"));
    assertEquals("Saved", BookmarkManager.INSTANCE.getCategories().get(0).getName());
    // A new VIEW intent reaches the running activity through onNewIntent; a file with one track
    // and no metadata name becomes a list named Walks with 0 places and 1 track.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, file("Walks.gpx", gpx("Other", "<trk/>"))));
    await(() -> BookmarkManager.INSTANCE.getCategories().size() == 2);
    BookmarkCategory walks = BookmarkManager.INSTANCE.getCategories().get(1);
    assertEquals("Walks 0 1", walks.getName() + " " + walks.getBookmarksCount() + " " + walks.getTracksCount());
    // Plain files never open the import screen.
    assertNull(shadowOf(controller.get()).peekNextStartedActivity());
  }
}
