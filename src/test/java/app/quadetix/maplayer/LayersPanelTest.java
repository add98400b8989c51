/*
 * Tests the layers panel that the map screen's Layers control opens in a bottom sheet dialog.
 * Categories are made through BookmarkManager.createCategory or real imports, and the panel is
 * then read through its status, empty text, search field and list rows. Menu choices are made by
 * invoking popup items directly. Position 0 of the list is not a category, so the first list sits
 * at position 1.
 */
package app.quadetix.maplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.bookmarks.OsmAndImportActivity;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.OsmAndImport;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.stubs.BookmarkStore;

import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayersPanelTest
{
  private MwmActivity activity;

  @Before
  public void setUp()
  {
    BookmarkStore.reset();
    activity = Robolectric.buildActivity(MwmActivity.class).setup().get();
  }

  /**
   * Names get i + 1 places and i % 2 tracks: Cafes 1 and 0, Hikes 2 and 1, Museums 3 and 0. Idling
   * runs the change notice each createCategory posts to the main thread.
   */
  private long[] categories(String... names)
  {
    long[] ids = new long[names.length];
    for (int i = 0; i < names.length; i++)
      ids[i] = BookmarkManager.INSTANCE.createCategory(names[i], i + 1, i % 2);
    ShadowLooper.idleMainLooper();
    return ids;
  }

  private SavedPlacesLayersView open()
  {
    activity.findViewById(R.id.layers).performClick();
    ShadowLooper.idleMainLooper();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The panel is the parent of the view with id recycler in the dialog.
    return (SavedPlacesLayersView) dialog.findViewById(R.id.recycler).getParent();
  }

  private static SavedPlacesLayersView.PlaceHolder row(SavedPlacesLayersView panel, int position)
  {
    // Scrolls to the row and lets a frame pass, so the list lays it out.
    panel.rows.scrollToPosition(position);
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    // Position 0 is not a category row, so position n is the n-th list.
    return (SavedPlacesLayersView.PlaceHolder) panel.rows.findViewHolderForAdapterPosition(position);
  }

  private static String text(View view)
  {
    return ((TextView) view).getText().toString();
  }

  /**
   * Invokes every item whose title matches, running its action as a tap would, then idles so
   * posted updates land.
   */
  private static void choose(String title)
  {
    for (MenuItem item : iterable(ShadowPopupMenu.getLatestPopupMenu().getMenu()))
      if (item.getTitle().toString().equals(title))
        ReflectionHelpers.callInstanceMethod(item, "invoke");
    ShadowLooper.idleMainLooper();
  }

  private static Iterable<MenuItem> iterable(android.view.Menu menu)
  {
    var items = new java.util.ArrayList<MenuItem>();
    for (int i = 0; i < menu.size(); i++)
      items.add(menu.getItem(i));
    return items;
  }

  @Test
  public void layersControlListsCategoriesWithCounts()
  {
    categories("Cafes", "Hikes", "Museums");
    SavedPlacesLayersView panel = open();
    // New categories start visible, since none is in the hidden set. With three lists, the search
    // field and the empty text both stay hidden.
    assertEquals("3 of 3 shown", text(panel.status));
    assertEquals(View.GONE, panel.searchContainer.getVisibility());
    assertEquals(View.GONE, panel.empty.getVisibility());
    var row = row(panel, 2);
    assertEquals("Hikes", text(row.name));
    // The second list, Hikes, shows 2 places and 1 track, with the singular word for one.
    assertEquals("2 places · 1 track", text(row.count));
    assertTrue(row.toggle.isChecked());
  }

  @Test
  public void iconsTakeTheListColourOrTheSecondaryTextColour()
  {
    categories("Cafes");
    // Imports one Fuel waypoint through the native import calls, committing group 0 and then
    // discarding the handle, so a coloured Fuel list sits after Cafes.
    long handle = OsmAndImport.nativePrepare(new String[] {"<gpx creator='OsmAnd' xmlns:osmand='https://osmand.net'>"
        + "<wpt lat='1' lon='2'><type>Fuel</type><extensions><osmand:color>#2222cc</osmand:color></extensions></wpt></gpx>"}, "");
    OsmAndImport.nativeCommit(handle, 0, (ok, added, duplicates) -> {});
    OsmAndImport.nativeDiscard(handle);
    SavedPlacesLayersView panel = open();
    // A list with no colour takes the secondary text colour, 0x99000000.
    assertEquals(0x99000000, row(panel, 1).icon.getImageTintList().getDefaultColor());
    var fuel = row(panel, 2);
    assertEquals("Fuel", text(fuel.name));
    assertEquals(0xFF2222CC, fuel.icon.getImageTintList().getDefaultColor());
  }

  @Test
  public void searchShowsPastSixCategoriesAndFiltersByName()
  {
    categories("Cafes", "Bars", "Wine bars", "Parks", "Shops", "Beaches", "Hotels", "Museums");
    SavedPlacesLayersView panel = open();
    assertEquals(View.VISIBLE, panel.searchContainer.getVisibility());
    // With eight lists the search shows. "BAR" matches Bars and Wine bars regardless of case, in
    // list order.
    panel.search.setText("BAR");
    ShadowLooper.idleMainLooper();
    assertEquals(2, panel.visibleRows.size());
    assertEquals("Wine bars", panel.visibleRows.get(1).getName());
    // The status counts every list, not only the filtered ones.
    assertEquals("8 of 8 shown", text(panel.status));
    panel.search.setText("zoo");
    ShadowLooper.idleMainLooper();
    assertEquals(View.VISIBLE, panel.empty.getVisibility());
    assertEquals("No lists match your search", text(panel.empty));
  }

  @Test
  public void emptyPanelSaysThereAreNoPlaces()
  {
    SavedPlacesLayersView panel = open();
    assertEquals("0 of 0 shown", text(panel.status));
    assertEquals("No saved places yet", text(panel.empty));
    assertEquals(View.VISIBLE, panel.empty.getVisibility());
  }

  @Test
  public void switchesAndMenusChangeVisibility()
  {
    long[] ids = categories("Cafes", "Hikes", "Museums");
    SavedPlacesLayersView panel = open();
    var row = row(panel, 1);
    // Tapping the first row hides Cafes, so 2 of 3 stay shown.
    row.itemView.performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(BookmarkManager.INSTANCE.isVisible(ids[0]));
    assertEquals("2 of 3 shown", text(panel.status));

    panel.findViewById(R.id.layer_options).performClick();
    choose("Show all");
    assertTrue(BookmarkManager.INSTANCE.isVisible(ids[0]));
    panel.findViewById(R.id.layer_options).performClick();
    choose("Hide all");
    assertEquals("0 of 3 shown", text(panel.status));

    // Row 3 is Museums: showing only it hides the other lists and leaves its own switch on.
    row(panel, 3).more.performClick();
    choose("Show only this list");
    assertFalse(BookmarkManager.INSTANCE.isVisible(ids[1]));
    assertTrue(BookmarkManager.INSTANCE.isVisible(ids[2]));
    assertTrue(row(panel, 3).toggle.isChecked());

    // Zoom to list makes the hidden Hikes visible again and closes the dialog.
    row(panel, 2).more.performClick();
    choose("Zoom to list");
    assertTrue(BookmarkManager.INSTANCE.isVisible(ids[1]));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void zoomMovesTheMapToTheList() throws Exception
  {
    File gpx = new File(activity.getCacheDir(), "Lakes.gpx");
    // Two waypoints at 45.5, 6 and 46.5, 7; the import runs on the test thread, so the list exists
    // before the panel opens.
    Files.writeString(gpx.toPath(), "<gpx><wpt lat=\"45.5\" lon=\"6\"/><wpt lat=\"46.5\" lon=\"7\"/></gpx>");
    BookmarkManager.INSTANCE.importBookmarksFiles(activity.getContentResolver(), List.of(Uri.fromFile(gpx)),
                                                  activity.getFilesDir());
    SavedPlacesLayersView panel = open();
    row(panel, 1).more.performClick();
    choose("Zoom to list");
    // The map centre lands midway between the waypoints, at 46 and 6.5, and the text is refreshed
    // by the dialog's dismiss listener calling updateMap.
    assertEquals("Map centre 46.00000, 6.50000", text(activity.findViewById(R.id.map)));
  }

  @Test
  public void chipsFlipTheirModes()
  {
    SavedPlacesLayersView panel = open();
    ChipGroup chips = panel.header.findViewById(R.id.layer_overlays);
    assertEquals(4, chips.getChildCount());
    // The chips follow the order in which showLayers builds its items, TRAFFIC, ISOLINES, SUBWAY,
    // OUTDOORS, so index 2 flips only SUBWAY; a second click flips it back.
    chips.getChildAt(2).performClick();
    assertTrue(Mode.SUBWAY.isEnabled(activity));
    assertFalse(Mode.TRAFFIC.isEnabled(activity));
    chips.getChildAt(2).performClick();
    assertFalse(Mode.SUBWAY.isEnabled(activity));
  }

  @Test
  public void overflowOpensImportAndManagePicker()
  {
    SavedPlacesLayersView panel = open();
    panel.findViewById(R.id.layer_options).performClick();
    choose("Import from OsmAnd");
    assertEquals(OsmAndImportActivity.class.getName(),
                 shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    panel.findViewById(R.id.layer_options).performClick();
    // Manage lists closes the dialog before the document picker launches with
    // ACTION_OPEN_DOCUMENT.
    choose("Manage lists");
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void savedLayersIntentOpensThePanel()
  {
    var launched = Robolectric.buildActivity(MwmActivity.class,
        new Intent().putExtra("show_saved_layers", true)).setup();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();
    // A new intent with the extra opens the panel again through onNewIntent, because showLayers
    // only skips when the previous dialog is still showing.
    launched.newIntent(new Intent().putExtra("show_saved_layers", true));
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }
}
