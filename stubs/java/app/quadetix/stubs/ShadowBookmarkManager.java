/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers BookmarkManager's native methods: it loads a GPX file into the bookmark store as a new
 * category and moves the map stand-in to a category's places.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.bookmarks.data.BookmarkManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

@Implements(BookmarkManager.class)
public class ShadowBookmarkManager
{
  /// Files that are not GPX are left out, as the engine only logs them.
  @Implementation
  protected static void nativeLoadBookmarksFile(String path)
  {
    File file = new File(path);
    Element gpx;
    try
    {
      gpx = BookmarkStore.parseGpx(Files.readAllBytes(file.toPath()));
    }
    catch (IOException e)
    {
      return;
    }
    if (gpx == null)
      return;
    List<BookmarkStore.Place> places = new ArrayList<>();
    for (Element wpt : BookmarkStore.children(gpx, "wpt"))
    {
      BookmarkStore.Place place = BookmarkStore.place(wpt);
      if (place != null)
        places.add(place);
    }
    List<Element> metadata = BookmarkStore.children(gpx, "metadata");
    String name = metadata.isEmpty() ? "" : BookmarkStore.childText(metadata.get(0), "name");
    if (name.isEmpty())
      name = file.getName().replaceFirst("\\.[^.]*$", "");
    long id = BookmarkManager.INSTANCE.createCategory(name, places.size(), BookmarkStore.children(gpx, "trk").size());
    BookmarkStore.places.put(id, places);
  }

  /// Centres the map on the middle of the box around the category's places.
  @Implementation
  protected static void nativeShowBookmarkCategory(long id)
  {
    List<BookmarkStore.Place> places = BookmarkStore.places.get(id);
    if (places == null || places.isEmpty())
      return;
    double south = 90, north = -90, west = 180, east = -180;
    for (BookmarkStore.Place place : places)
    {
      south = Math.min(south, place.lat);
      north = Math.max(north, place.lat);
      west = Math.min(west, place.lon);
      east = Math.max(east, place.lon);
    }
    Engine.centreLat = (south + north) / 2;
    Engine.centreLon = (west + east) / 2;
  }
}
