/*
 * Engine stand-in (see README): the native engine's bookmark store, shared by the bookmark and
 * OsmAnd import shadows. It keeps the places of each category, the style of each imported
 * category and the OsmAnd imports that are prepared but not yet committed, and reads GPX text.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.bookmarks.data.BookmarkManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public final class BookmarkStore
{
  /// One stored or importable waypoint.
  static final class Place
  {
    final String name;
    final double lat;
    final double lon;

    Place(String name, double lat, double lon)
    {
      this.name = name;
      this.lat = lat;
      this.lon = lon;
    }
  }

  static final Map<Long, List<Place>> places = new ConcurrentHashMap<>();
  static final Map<Long, int[]> styles = new ConcurrentHashMap<>();
  static final Map<Long, ShadowOsmAndImport.Prepared> imports = new ConcurrentHashMap<>();

  private BookmarkStore() {}

  /// Empties the store and BookmarkManager's Java state, so a test starts with no categories.
  public static void reset()
  {
    places.clear();
    styles.clear();
    imports.clear();
    BookmarkManager manager = BookmarkManager.INSTANCE;
    synchronized (manager)
    {
      ReflectionHelpers.<Collection<?>>getField(manager, "mCategories").clear();
      ReflectionHelpers.<Collection<?>>getField(manager, "mHidden").clear();
      ReflectionHelpers.<Collection<?>>getField(manager, "mListeners").clear();
      ReflectionHelpers.setField(manager, "mNextId", 1L);
      ReflectionHelpers.setField(manager, "mAsyncLoading", false);
    }
  }

  /// True when a place with this name and these coordinates is stored in any category.
  static boolean isStored(Place place)
  {
    if (place.name.isEmpty())
      return false;
    for (List<Place> stored : places.values())
      for (Place other : stored)
        if (other.name.equals(place.name) && Math.abs(other.lat - place.lat) < 1e-7
            && Math.abs(other.lon - place.lon) < 1e-7)
          return true;
    return false;
  }

  /// The root of a GPX document, or null when the text is not GPX.
  static Element parseGpx(byte[] text)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Errors are thrown, not printed.
      builder.setErrorHandler(new DefaultHandler());
      Element root = builder.parse(new ByteArrayInputStream(text)).getDocumentElement();
      return "gpx".equals(root.getLocalName()) ? root : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  static List<Element> children(Element parent, String localName)
  {
    List<Element> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && localName.equals(node.getLocalName()))
        result.add((Element)node);
    return result;
  }

  /// The trimmed text of the first child with this name, or "" when there is none.
  static String childText(Element parent, String localName)
  {
    List<Element> found = children(parent, localName);
    return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
  }

  /// The waypoint as a place, or null when its coordinates are missing or out of range.
  static Place place(Element wpt)
  {
    try
    {
      double lat = Double.parseDouble(wpt.getAttribute("lat"));
      double lon = Double.parseDouble(wpt.getAttribute("lon"));
      if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180))
        return null;
      return new Place(childText(wpt, "name"), lat, lon);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}
