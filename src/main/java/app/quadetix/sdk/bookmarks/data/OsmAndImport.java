/*
 * Passes OsmAnd import content to native code. nativePrepare encodes each source and the backup
 * text as UTF-8 byte arrays and gets back a handle from native code. That handle is the argument
 * to the preview, style, commit and discard calls, and commit reports its result through Callback
 * with group and POI counts.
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
    void onResult(boolean ok, int groups, int pois);
  }

  private static native long nativePrepareUtf8(byte[][] sources, byte[] backup);

  public static native String nativePreview(long handle);

  public static native int[] nativeStyle(long handle);

  public static native void nativeCommit(long handle, int style, Callback callback);

  public static native void nativeDiscard(long handle);

  public static long nativePrepare(@NonNull String[] sources, @NonNull String backup)
  {
    byte[][] bytes = new byte[sources.length][];
    for (int index = 0; index < sources.length; ++index)
      bytes[index] = sources[index].getBytes(StandardCharsets.UTF_8);
    return nativePrepareUtf8(bytes, backup.getBytes(StandardCharsets.UTF_8));
  }
}
