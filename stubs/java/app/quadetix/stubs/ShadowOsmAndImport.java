/*
 * Engine stand-in (see README): the native map engine is not rebuilt. This Robolectric shadow
 * answers OsmAndImport's native methods: it reads OsmAnd GPX text into groups of waypoints by
 * type, previews them against the bookmark store, commits a group as a new category and keeps
 * the category's colour and icon.
 */
package app.quadetix.stubs;

import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.Icon;
import app.quadetix.sdk.bookmarks.data.OsmAndImport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Implements(OsmAndImport.class)
public class ShadowOsmAndImport
{
  /// Icon types by words of the OsmAnd icon name; other names get the default icon.
  private static final String[][] ICON_WORDS = {{}, {"food", "restaurant", "cafe"}, {"fuel", "charging"},
                                                {"hotel", "hostel"}, {"nature", "park", "tree"}, {"shop", "market"}};
  private static final AtomicLong sNextHandle = new AtomicLong(1);

  /// The waypoints of one type; the first waypoint that has an icon or colour gives it.
  static final class Group
  {
    final String name;
    final List<BookmarkStore.Place> places = new ArrayList<>();
    String icon = "";
    String color = "";

    Group(String name)
    {
      this.name = name;
    }
  }

  /// A prepared import: its groups in the order their types first appear.
  static final class Prepared
  {
    final Map<String, Group> groups = new LinkedHashMap<>();
    int skipped;
  }

  /// Returns a handle, -2 when a source is GPX but not OsmAnd, or -1 when it is not GPX.
  @Implementation
  protected static long nativePrepareUtf8(byte[][] sources, byte[] ungrouped)
  {
    Prepared prepared = new Prepared();
    for (byte[] source : sources)
    {
      Element gpx = BookmarkStore.parseGpx(source);
      if (gpx == null)
        return -1;
      if (!gpx.getAttribute("creator").toLowerCase(Locale.ROOT).contains("osmand") && !hasOsmandElement(gpx))
        return -2;
      for (Element wpt : BookmarkStore.children(gpx, "wpt"))
      {
        BookmarkStore.Place place = BookmarkStore.place(wpt);
        if (place == null)
        {
          prepared.skipped++;
          continue;
        }
        String type = BookmarkStore.childText(wpt, "type");
        Group group = prepared.groups.computeIfAbsent(
            type.isEmpty() ? new String(ungrouped, StandardCharsets.UTF_8) : type, Group::new);
        group.places.add(place);
        for (Element extensions : BookmarkStore.children(wpt, "extensions"))
          for (Node node = extensions.getFirstChild(); node != null; node = node.getNextSibling())
          {
            if (!isOsmand(node))
              continue;
            if (group.icon.isEmpty() && "icon".equals(node.getLocalName()))
              group.icon = node.getTextContent().trim();
            if (group.color.isEmpty() && "color".equals(node.getLocalName()))
              group.color = node.getTextContent().trim();
          }
      }
    }
    long handle = sNextHandle.getAndIncrement();
    BookmarkStore.imports.put(handle, prepared);
    return handle;
  }

  @Implementation
  protected static String nativePreview(long handle) throws JSONException
  {
    Prepared prepared = BookmarkStore.imports.get(handle);
    if (prepared == null)
      return null;
    JSONArray groups = new JSONArray();
    for (Group group : prepared.groups.values())
    {
      int duplicates = 0;
      for (BookmarkStore.Place place : group.places)
        if (BookmarkStore.isStored(place))
          duplicates++;
      groups.put(new JSONObject().put("name", group.name).put("count", group.places.size())
                     .put("duplicates", duplicates).put("icon", iconType(group.icon)).put("argb", argb(group.color)));
    }
    return new JSONObject().put("groups", groups).put("skipped", prepared.skipped).toString();
  }

  /// The colour and icon type of a category; {0, 0} when it keeps no style.
  @Implementation
  protected static int[] nativeStyle(long categoryId)
  {
    return BookmarkStore.styles.getOrDefault(categoryId, new int[2]).clone();
  }

  /// Stores the group's waypoints that are not stored yet as a new category.
  @Implementation
  protected static void nativeCommit(long handle, int groupIndex, OsmAndImport.Callback callback)
  {
    Prepared prepared = BookmarkStore.imports.get(handle);
    if (prepared == null || groupIndex < 0 || groupIndex >= prepared.groups.size())
    {
      callback.onResult(false, 0, 0);
      return;
    }
    Group group = new ArrayList<>(prepared.groups.values()).get(groupIndex);
    List<BookmarkStore.Place> fresh = new ArrayList<>();
    for (BookmarkStore.Place place : group.places)
      if (!BookmarkStore.isStored(place))
        fresh.add(place);
    if (!fresh.isEmpty())
    {
      long id = BookmarkManager.INSTANCE.createCategory(group.name, fresh.size(), 0);
      BookmarkStore.places.put(id, fresh);
      BookmarkStore.styles.put(id, new int[] {argb(group.color), iconType(group.icon)});
    }
    callback.onResult(true, fresh.size(), group.places.size() - fresh.size());
  }

  @Implementation
  protected static void nativeDiscard(long handle)
  {
    BookmarkStore.imports.remove(handle);
  }

  private static boolean isOsmand(Node node)
  {
    return node.getNamespaceURI() != null && node.getNamespaceURI().toLowerCase(Locale.ROOT).contains("osmand");
  }

  private static boolean hasOsmandElement(Element gpx)
  {
    NodeList all = gpx.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (isOsmand(all.item(i)))
        return true;
    return false;
  }

  private static int iconType(String name)
  {
    String lower = name.toLowerCase(Locale.ROOT);
    for (int type = Icon.TYPE_FOOD; type <= Icon.TYPE_SHOP; type++)
      for (String word : ICON_WORDS[type])
        if (lower.contains(word))
          return type;
    return Icon.TYPE_DEFAULT;
  }

  /// "#RRGGBB" (opaque) or "#AARRGGBB" as an argb int; 0 when there is no such colour.
  private static int argb(String color)
  {
    String hex = color.startsWith("#") ? color.substring(1) : color;
    try
    {
      if (hex.length() == 6)
        return 0xFF000000 | Integer.parseInt(hex, 16);
      if (hex.length() == 8)
        return (int)Long.parseLong(hex, 16);
    }
    catch (NumberFormatException e)
    {
      // Not a colour: no colour.
    }
    return 0;
  }
}
