/*
 * Loads OsmAnd import text into memory without writing anything to disk. The input is either a
 * single plain document or the GPX entries of a ZIP backup. read chooses the mode and passes every
 * stream to readBounded, which caps its size. In ZIP mode one byte budget is shared by all
 * entries, so the limit of 32 MiB applies to the whole archive, not to each entry.
 */
package app.quadetix.sdk.bookmarks.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Reads bounded OsmAnd backup archives. It never extracts ZIP entries to disk.
public abstract class OsmAndArchive
{
  private static final int MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;
  private static final int MAX_ENTRIES = 256;

  public static List<String> read(InputStream input, boolean backup) throws IOException
  {
    List<String> sources = new ArrayList<>();
    // This budget shrinks after each entry: if the first entry took 30 MiB, the next entry may
    // hold at most 2 MiB before readBounded throws.
    int remaining = MAX_ARCHIVE_BYTES;
    if (!backup)
    {
      sources.add(new String(readBounded(input, remaining), StandardCharsets.UTF_8));
      return sources;
    }

    try (ZipInputStream zip = new ZipInputStream(input))
    {
      int entries = 0;
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null)
      {
        if (++entries > MAX_ENTRIES)
          throw new IOException("Too many ZIP entries");
        String name = entry.getName().replace('\\', '/');
        if (name.startsWith("/") || name.contains(":") || List.of(name.split("/")).contains(".."))
          throw new IOException("Unsafe ZIP path");
        // Directory and non-GPX entries are read as well, so they also use up the shared budget
        // even though their content is dropped.
        byte[] content = readBounded(zip, remaining);
        remaining -= content.length;
        if (!entry.isDirectory() && name.toLowerCase(Locale.ROOT).endsWith(".gpx"))
          sources.add(new String(content, StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    if (sources.isEmpty())
      throw new IOException("No GPX files in backup");
    return sources;
  }

  public static byte[] readBounded(InputStream input, int limit) throws IOException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int bytes;
    while ((bytes = input.read(buffer)) != -1)
    {
      // The check runs before the write, so the buffer never grows past limit; with a limit of 0,
      // any non-empty read throws.
      if (bytes > limit - output.size())
        throw new IOException("Backup exceeds 32 MiB");
      output.write(buffer, 0, bytes);
    }
    return output.toByteArray();
  }
}
