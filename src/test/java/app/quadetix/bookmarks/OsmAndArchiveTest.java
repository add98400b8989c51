/*
 * Checks OsmAndArchive against archives built in memory. With true, read opens a zip, keeps only
 * its .gpx entries (matched without regard to case) and throws on paths that leave the folder or
 * when no entry is left; with false, the stream is taken whole.
 */
package app.quadetix.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.quadetix.sdk.bookmarks.data.OsmAndArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class OsmAndArchiveTest {
  /**
   * Each file entry holds its own name as content, so a result matches whether read returns names
   * or contents; names ending in a slash stay empty folder entries.
   */
  private static ByteArrayInputStream zip(String... names) throws IOException {
    var bytes = new ByteArrayOutputStream();
    try (var out = new ZipOutputStream(bytes)) {
      for (String name : names) {
        out.putNextEntry(new ZipEntry(name));
        if (!name.endsWith("/"))
          out.write(name.getBytes());
      }
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  @Test
  public void readsOnlyTheGpxEntriesOfABackup() throws IOException {
    assertEquals(List.of("a/One.GPX", "b.gpx"),
        OsmAndArchive.read(zip("a/", "a/One.GPX", "notes.txt", "b.gpx"), true));
    // With false the whole stream comes back as one item, even though its text starts with PK.
    assertEquals(List.of("PK plain"), OsmAndArchive.read(new ByteArrayInputStream("PK plain".getBytes()), false));
  }

  @Test
  public void refusesUnsafeEmptyOrOversizedContent() throws IOException {
    // Parent steps, an absolute path, a drive prefix and a zip holding only a non-.gpx entry each
    // throw.
    for (String name : new String[] {"../up.gpx", "a/../../up.gpx", "/root.gpx", "c:drive.gpx", "notes.txt"})
      assertThrows(name, IOException.class, () -> OsmAndArchive.read(zip(name), true));
    // The limit is inclusive: five bytes over a limit of four throw, while exactly four are read.
    assertThrows(IOException.class, () -> OsmAndArchive.readBounded(new ByteArrayInputStream(new byte[5]), 4));
    assertEquals(4, OsmAndArchive.readBounded(new ByteArrayInputStream(new byte[4]), 4).length);
  }
}
