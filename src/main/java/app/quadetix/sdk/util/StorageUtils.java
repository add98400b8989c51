package app.quadetix.sdk.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public final class StorageUtils
{
  private StorageUtils() {}

  /// Folder for files that are copied in only to be loaded, such as shared bookmark files.
  @NonNull
  public static String getTempPath(@NonNull Context context)
  {
    File dir = new File(context.getCacheDir(), "tmp");
    dir.mkdirs();
    return dir.getAbsolutePath() + File.separator;
  }
}
