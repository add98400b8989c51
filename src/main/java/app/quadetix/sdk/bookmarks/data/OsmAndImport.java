/*
 * Passes OsmAnd import content to native code. nativePrepare encodes each source and the name for
 * ungrouped places as UTF-8 byte arrays and gets back a handle from native code. That handle is
 * the argument to the preview, commit and discard calls, while style takes a category id. commit
 * reports its result through Callback with the counts of places added and of duplicates.
 */
package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

/// Native owner for OsmAnd import content.
public abstract class OsmAndImport
{
  @Keep
  public interface Callback
  {
    @Keep
    void onResult(boolean ok, int added, int duplicates);
  }

  private static native long nativePrepareUtf8(byte[][] sources, byte[] ungrouped);

  public static native String nativePreview(long handle);

  public static native int[] nativeStyle(long categoryId);

  public static native void nativeCommit(long handle, int group, Callback callback);

  public static native void nativeDiscard(long handle);

  public static long nativePrepare(@NonNull String[] sources, @NonNull String ungrouped)
  {
    byte[][] bytes = new byte[sources.length][];
    for (int index = 0; index < sources.length; ++index)
      bytes[index] = sources[index].getBytes(StandardCharsets.UTF_8);
    return nativePrepareUtf8(bytes, ungrouped.getBytes(StandardCharsets.UTF_8));
  }
}
